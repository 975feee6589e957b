/*
 * Extracts track metadata for an asset off the main thread and delivers it to a MetadataListener.
 */
package com.lanrivel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an opened asset, closes its descriptor and hands the tags to the listener on
 * the main thread; null when they cannot be read. Nothing is called back after cancel().
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataListener listener;

    AssetInfoTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... fds) {
        // Only the first descriptor is used.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset's bytes out of the file that holds it.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (Exception e) {
            // Any failure, including unreadable media, yields null.
            return null;
        } finally {
            // The retriever and the descriptor are freed on success and failure alike.
            try {
                retriever.release();
                fd.close();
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
