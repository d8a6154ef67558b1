/*
 * Runs in the background with the stream URI as its only parameter. doInBackground builds the
 * status URL on the stream's host, fetches the page and parses it. It also stores streamUri and an
 * error code in fields that onPostExecute reads on the main thread to call the listener. A null
 * result means failure, and errorCode says which kind.
 */
package com.gallabex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream ({@code execute(streamUri)}): reads the status page
 * /7.html from the stream's host and port and parses it into a {@link ShoutcastInfo}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The server answered, but its page does not hold the statistics. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the page not read. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered with a status other than 200, e.g. 404. */
    public static final int ERROR_HTTP_STATUS = -3;

    /**
     * Used both as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * Receives the outcome of the fetch, on the main thread. A failed fetch is reported to
     * {@link #onFetchFailed} first and then, so that the track info still shows,
     * {@link #onInfoReceived} gets {@link ShoutcastInfo#empty()}.
     */
    public interface Listener {
        void onInfoReceived(ShoutcastInfo info);

        /**
         * @param streamUri the stream whose status page failed; a screen keeps it so that this
         *                  stream is not queried again
         * @param code      one of the ERROR_ codes
         */
        void onFetchFailed(String streamUri, int code);
    }

    private final Listener listener;
    private String streamUri;
    private int errorCode;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // Only the protocol, host and port are kept: a stream at port 8000 with path /live
            // gives the same host and port with path /7.html. A URL with no port passes -1, which
            // means the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the audio instead of the page to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200, including a redirect the connection did not follow, is
            // ERROR_HTTP_STATUS and its body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            ShoutcastInfo info = ShoutcastInfo.parse(read(connection.getInputStream()));
            if (info == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return info;
        } catch (IOException | IllegalArgumentException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8, whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // errorCode was written in doInBackground. AsyncTask makes that write visible here on the
        // main thread.
        if (info == null) {
            listener.onFetchFailed(streamUri, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoReceived(info);
    }
}
