package android.databinding;

/**
 * Written by hand in place of the class the data-binding compiler generates, which this build
 * does not run: ViewDataBinding reads the app's minimum SDK from it. Bindings are made by their
 * own inflate methods, not through a mapper.
 */
class DataBinderMapper
{
    /**
     * Must match the app's minimum SDK, because ViewDataBinding reads that value from here.
     */
    static final int TARGET_MIN_SDK = 21;
}
