/*
 * An IntentService that downloads a URI to a file and reports each stage as local broadcasts:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each broadcast copies the request's
 * extras. Download requests are queued by onStartCommand and run one at a time in onHandleIntent,
 * which stores the current URI and timestamp in fields. A CANCEL intent is acted on at once in
 * onStartCommand. It compares itself against those fields and sets the volatile cancelled flags,
 * which the running ProgressListener reports back through onProgress. broadcastManager must exist
 * before any request is handled, so onCreate sets it up.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
	extends IntentService
{
	/**
	 * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each download so that a cancel can reach the listener of the transfer in
	 * progress.
	 */
	ProgressListener listener;
	
	LocalBroadcastManager broadcastManager;
	/**
	 * URI and timestamp of the request being handled; onStartCommand matches incoming cancel
	 * requests against them.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	

	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	
	/**
	 * @param originalIntent Intent to be duplicated into any broadcast Intents
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		
		// Returns the target file on success, or the existing file untouched when overwrite is
		// false. It returns null if either argument is null or an IOException occurred; in the
		// IOException case an ERROR broadcast has already been sent.
		File downloadedFile = null;
		
		if ((fromUri != null) && (toPath != null)) {
		
			File file = new File(toPath);

			// For a directory target, the name comes from the URI, so a URI ending in /shot.mp3
			// saves as shot.mp3 inside it. The IllegalArgumentException is not caught here.
			if (file.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					file = new File(file, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}

			// Returns early without taking the Wi-Fi lock or sending DOWNLOADING; onHandleIntent
			// still reports this file as DOWNLOADED.
			if (!overwrite && file.exists()) {
				return file;
			}

			WifiManager.WifiLock wifilock = null;
			try {
				wifilock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "SoundApp-FileDownloader");
				if (wifilock != null) {
					// Not reference counted, so the single release in the finally block frees the
					// lock however often acquire ran.
					wifilock.setReferenceCounted(false);
					// Ignore errors attempting to acquire the WiFi lock.
					try {
						wifilock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				String reportedToPath = file.getAbsolutePath();
				
				Intent broadcastIntent = new Intent();
		   		broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
		   		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		   		if (originalIntent != null) {
		   			broadcastIntent.putExtras(originalIntent.getExtras());
		   		}
		   		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		   		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", reportedToPath);
				broadcastManager.sendBroadcast(broadcastIntent);

		   		// Tell the progress listener what to include in progress broadcasts
				this.listener = new ProgressListener(fromUri, new Intent(originalIntent));
				
				HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
				// Reached only when download returns without throwing, so an exception leaves the
				// result null.
				downloadedFile = file;

			} catch (IOException ioe) {
				ioe.printStackTrace();
				broadcastError(fromUri, ioe.getMessage(), originalIntent);
			} finally {
				// Runs on both success and failure, so the lock never outlives this download.
				if ((wifilock != null) && wifilock.isHeld()) {
					wifilock.release();
				}
			}
			
		}
		
		return downloadedFile;
	}
	
	
	private void broadcastCancelled(final String fromUri, final Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		if (originalIntent != null) {
   			broadcastIntent.putExtras(originalIntent.getExtras());
   		}
		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastError(final String fromUri, final String errorMessage, final Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		if (originalIntent != null) {
   			broadcastIntent.putExtras(originalIntent.getExtras());
   		}
		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager; nothing is broadcast before onCreate has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	
	@Override
	public void onDestroy()
	{
		// Call global cancellation in to stop any current download, no matter which request it belongs to
		cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel requests were handled in onStartCommand and are no downloads.
		if ("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in fields rather than locals so that cancel requests arriving on the main thread
		// can compare against them.
		sourceUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
		// With no OVERWRITE extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", true);
		
		if ((sourceUri == null) || (toPath == null)) {
			// The ERROR broadcast carries whatever URI was given, possibly null.
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
		} else {
			File downloadedFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			
			// A cancel wins over a finished file: CANCELLED is sent instead of DOWNLOADED even
			// when downloadedFile is non-null.
			if (cancelled) {
				broadcastCancelled(sourceUri, intent);
			} else {
				// Null here means an ERROR was already broadcast inside downloadFile, so nothing
				// more is sent.
				if (downloadedFile != null) {
					// Broadcast a completed download message to anyone who cares
					String fromUri = sourceUri;
					String toFilename = downloadedFile.getAbsolutePath();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			   		if (intent != null) {
			   			broadcastIntent.putExtras(intent.getExtras());
			   		}
					broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", toFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
	} // FileDownloader.onHandleIntent()

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ((action != null) && action.equals("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
				
				// Ignore cancel requests that are older than the current download
				boolean valid = true;
				// A zero on either side skips the check. Otherwise a cancel stamped 100 is ignored
				// while the current download is stamped 200, but one stamped 200 or later is kept.
				if ((cancelTimestamp != 0) && (timestamp != 0)) {
					if (cancelTimestamp < timestamp)
					{
						valid = false;
					}
				}
				// Only honor cancel request if it's valid based on the FROM_URI and TIMESTAMP values
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(sourceUri) && valid)) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					// The broadcast reports the current sourceUri, not the URI from the cancel
					// intent. stopSelf then leads to onDestroy, which sets the flags again.
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		// Cancel intents still reach the super call, so they are also queued to onHandleIntent,
		// which skips them.
		return super.onStartCommand(intent, flags, startId);
	} // FileDownloader.onStartCommand()
	
	
	final class ProgressListener
		implements HttpDownloader.DownloadListener
	{
		/**
		 * Set from outside on cancellation; onProgress returns it so the downloader learns of the
		 * cancellation.
		 */
		volatile boolean cancelled;
		private String fromUri;
		private Intent requestIntent;
		/**
		 * Zero until setTotalBytes is called, so the buffer size falls back to the 2 MB floor.
		 */
		private long totalBytes;
		
		
		ProgressListener(String fromUri, Intent requestIntent) {
			
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}
		
		
		@Override
		public final int getBufferSize()
		{
			// A 100 MB total gives 5 MB, while 10 MB gives 0.5 MB and so uses the 2 MB floor. The
			// int cast truncates any fraction.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);  // Pick up the greater of 5% or 2MB
		}
		
		
		@Override
		public final boolean onProgress(long currentBytes)
		{
			// Once cancelled, no further PROGRESS broadcasts are sent, and every call returns
			// true.
			if (!cancelled) {
				broadcastProgress(fromUri, currentBytes, totalBytes, requestIntent);
			}
			return cancelled;
		} // FileDownloader.ProgressListener.onProgress
		
		
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		} // FileDownloader.ProgressListener.setTotalBytes
		
		
		private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent requestIntent) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	   		if (requestIntent != null) {
	   			broadcastIntent.putExtras(requestIntent.getExtras());
	   		}
	   		broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
			broadcastIntent.putExtra("com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
			broadcastManager.sendBroadcast(broadcastIntent);
		} // FileDownloader.ProgressListener.broadcastProgress
		
	} // FileDownloader.ProgressListener
	
} // public class FileDownloader
