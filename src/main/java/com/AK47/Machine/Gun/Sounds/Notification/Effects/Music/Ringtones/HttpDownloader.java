/*
 * The request is sent, then the status and content type are checked before any bytes are written.
 * The body is streamed into a ".part" file beside the target, and the listener gets the total and
 * periodic progress and can stop the copy. Only a complete, unstopped copy is renamed to the
 * target; the connection is closed and the part file deleted on every exit.
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP.
 */
final class HttpDownloader
{
    interface DownloadListener
    {
        /**
         * Bytes between two progress reports.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * The file is written under a temporary name and takes its own name only when complete, so a
     * failed or stopped download leaves no file behind. An HTTP error status or a content type in
     * unacceptableMimeTypes throws IOException.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Asking for the code sends the request, so the Accept header must be set before this.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing type becomes "" and is still
            // checked against the set.
            String mimeType = (contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US));
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // An unknown length of -1 is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File folder = toFile.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    total += n;
                    // With a buffer size of 65536 and full 8192-byte reads, progress is reported
                    // every eighth read; reported holds the total at the last report.
                    if (total - reported >= listener.getBufferSize()) {
                        reported = total;
                        stopped = listener.onProgress(total);
                    }
                }
                // A final report, so the listener sees the full total even for files smaller than
                // one step; returning true here still discards the file.
                if (!stopped) {
                    stopped = listener.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            // A stopped download returns normally, without an exception and without a file.
            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the part file is gone and this does nothing; otherwise it
            // removes the partial data.
            partFile.delete();
        }
    }
} // class HttpDownloader
