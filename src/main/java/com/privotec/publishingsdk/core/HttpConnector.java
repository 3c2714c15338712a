/*
 * Sends one POST per call over HttpURLConnection and reads the answer as UTF-8 text. Error answers
 * come back as a status code with a body, not as a failure.
 */
package com.privotec.publishingsdk.core;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpConnector
{
    private final static String TAG = HttpConnector.class.getSimpleName();

    /**
     * POSTs the body to the url.
     * @return the status code and the body of the answer, null when the server can't be reached
     */
    public Pair<Integer, String> postData(String url, String body, int timeoutMs, boolean isJson)
    {
        if (!url.contains("://"))
        {
            url = "https://" + url;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // The same limit applies both to connecting and to each read.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", isJson ? "application/json" : "text/plain");
            // The output stream is closed before getResponseCode, so the whole body has been sent
            // before the answer is read.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream. That stream can be null, and
            // then the body is "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            if (in != null)
            {
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte pieces until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    answer.write(buffer, 0, n);
                }
                in.close();
            }
            // Any status code is returned here, 500 included. Null comes back only when an
            // IOException happens along the way.
            return new Pair<>(code, answer.toString("UTF-8"));
        }
        catch (IOException e)
        {
            Log.d(TAG, "postData failed for " + url + " - " + e.getMessage());
            return null;
        }
        finally
        {
            // Runs on success and on failure, so the connection is always released.
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
