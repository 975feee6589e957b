/*
 * Fetches a track's tags on an AsyncTask worker. doInBackground opens a MediaMetadataRetriever on
 * the single uri, builds a TrackInfo from it and always releases the retriever afterwards.
 * onPostExecute then passes the result, or null after any failure, to the listener on the main
 * thread.
 */
package com.lanrivel;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a file by uri (a remote track over http(s), or a local path) and hands them
 * to the listener on the main thread; null when they cannot be read. Nothing is called back
 * after cancel().
 */
class MetadataFetchTask extends InfoTask<String, TrackInfo> {

    private final MetadataListener listener;

    MetadataFetchTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Network uris go through the overload that takes a header map, here an empty one;
            // anything else is opened as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (Exception e) {
            // Any exception, whether from a bad data source or from building the TrackInfo,
            // becomes a null result instead of reaching the AsyncTask.
            return null;
        } finally {
            try {
                // Runs after failures too; an exception thrown here is swallowed, because an
                // exception escaping a finally block would replace the value being returned.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
