package com.mivorio.dev127586.app330167;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, <stream URL>/7.html, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. When the page can't
 * be had, the listener first gets onError with the stream URL and a code (-1: the server did not answer; -3: it
 * answered with an error or with a page that isn't a status page), then StreamInfo.empty().
 */
final class StreamStatusTask extends TrackInfoTask<String, StreamInfo> {

    /** Called on the main thread. */
    interface DownloadListener {

        void onStreamInfo(StreamInfo info);

        void onError(String url, int code);
    }

    static final int NO_ANSWER = -1;
    static final int ERROR_ANSWER = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadListener listener;
    private String url;
    private int error;

    StreamStatusTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.endsWith("/") ? url + "7.html" : url + "/7.html")
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StreamInfo info = null;
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                info = parse(read(connection.getInputStream()));
            if (info != null)
                return info;
            error = ERROR_ANSWER;
        }
        catch (IOException e) {
            error = NO_ANSWER;
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
        return StreamInfo.empty();
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (error != 0)
            listener.onError(url, error);
        listener.onStreamInfo(info);
    }

    /**
     * The status in a 7.html page, or null when the page is not one. The song title is the rest of the body, commas
     * and all.
     */
    static StreamInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }
}
