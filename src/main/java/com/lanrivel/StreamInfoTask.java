/*
 * doInBackground fetches the status page, reading at most 4096 bytes, and either returns a
 * StationInfo or records errorText and errorCode and returns null. onPostExecute reads those
 * fields to choose which listener calls to make. The listener gets exactly one onStationInfo per
 * run, preceded by onError on failure.
 */
package com.lanrivel;

import android.text.Html;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the plain status page (/7.html) of the stream server on a stream's host and port. On
 * success the listener gets the parsed StationInfo; on failure it gets onError(text, code), then
 * StationInfo.empty(). Codes: -1 the page is not a status line (text: the body), -2 no answer
 * (text: the exception message), -3 an HTTP error status (text: the body or status line).
 * Nothing is called back after cancel().
 */
class StreamInfoTask extends InfoTask<String, StationInfo> {

    interface StationInfoListener {

        void onStationInfo(StationInfo info);

        void onError(String text, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    /**
     * A longer reply is cut at this size. A status line beyond it fails to parse and yields code
     * -1.
     */
    private static final int MAX_BYTES = 4096;
    // Such servers answer other agents with the audio stream instead of the page.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    private final StationInfoListener listener;
    /**
     * These fields are written in doInBackground and read in onPostExecute, so they only mean
     * something when the result is null.
     */
    private String errorText;
    private int errorCode;

    StreamInfoTask(final StationInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(final String... uris) {
        String body;
        try {
            // Example: http://h:8000/;stream.mp3 -> http://h:8000/7.html
            URL stream = new URL(uris[0]);
            // Only protocol, host and port are kept. A stream URL without a port gives getPort()
            // -1, which makes the page URL use the protocol's default port.
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                int status = connection.getResponseCode();
                // Any status but 200 reads the error stream instead, which can be null and then
                // leaves the body empty.
                InputStream in = status == HttpURLConnection.HTTP_OK
                        ? connection.getInputStream() : connection.getErrorStream();
                byte[] buffer = new byte[MAX_BYTES];
                int length = 0;
                if (in != null) {
                    try {
                        int n;
                        // The loop stops when the buffer is full or the stream ends. Checking
                        // length first keeps the requested count above zero.
                        while (length < buffer.length
                                && (n = in.read(buffer, length, buffer.length - length)) != -1) {
                            length += n;
                        }
                    } finally {
                        in.close();
                    }
                }
                body = new String(buffer, 0, length, StandardCharsets.UTF_8);
                if (status != HttpURLConnection.HTTP_OK) {
                    // With an empty body, header field 0, the HTTP status line, becomes the error
                    // text.
                    errorText = body.length() > 0 ? body : connection.getHeaderField(0);
                    errorCode = -3;
                    return null;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // A malformed uri, a missing argument, a timeout or a refused connection all end here
            // as code -2. The text is null when the exception has no message.
            errorText = e.getMessage();
            errorCode = -2;
            return null;
        }

        // <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE</body></html>; the title
        // may itself hold commas.
        String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new StationInfo(Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // not a status line
            }
        }
        // Fewer than seven fields, or any field among the first six that isn't an integer, ends
        // here with the body as the error text.
        errorText = body;
        errorCode = -1;
        return null;
    }

    @Override
    protected void onPostExecute(final StationInfo info) {
        if (info == null) {
            listener.onError(errorText, errorCode);
            // Failure is reported twice, so a listener that only handles onStationInfo still gets
            // called, and it can spot the failure by comparing with StationInfo.empty().
            listener.onStationInfo(StationInfo.empty());
        } else {
            listener.onStationInfo(info);
        }
    }
}
