/*
 * Runs as a MetadataTask on a live stream's URL: it fetches the server's statistics page, strips
 * its markup, splits the comma-separated line and fills a TrackMetadata with the song title as its
 * description and the six numbers as listener counts, status and bitrate. A non-OK response, a
 * line with fewer than seven fields, an unreadable number or an I/O failure each give
 * TrackMetadata.empty().
 */
package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its statistics page, /7.html, whose body is the line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class RemoteMetadataTask extends MetadataTask<String>
{
    RemoteMetadataTask(MetadataAdapter adapter) {
        super(adapter);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        try {
            // Resolving the absolute path "/7.html" against the stream URL keeps the stream's
            // scheme, host and port but replaces its path and query.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackMetadata.empty();
                }
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                // Reading stops at the end of the stream or once the task is cancelled, and a
                // partial body then goes through the same parsing.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            } finally {
                connection.disconnect();
            }
            // Markup is stripped first, and the limit of 7 leaves any commas of the song title in
            // the last field, e.g. "3,1,9,50,20,128,Song, Part 2" gives the title "Song, Part 2".
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length < 7) {
                return TrackMetadata.empty();
            }
            TrackMetadata metadata = new TrackMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.onlineStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (IOException | NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
} // class RemoteMetadataTask
