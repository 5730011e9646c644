package android.databinding;

/**
 * Written by hand in place of the class the data-binding compiler generates, which this build
 * does not run. The app has no binding adapters, so the component has no members.
 */
public interface DataBindingComponent
{
}
