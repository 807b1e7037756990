/*
 * Deprecated line reader whose only constructor always throws, and whose read methods and
 * doGetRequest throw UnsupportedOperationException; read_old fetches a URL's text with 15-second
 * connect and read timeouts.
 */
package com.solbero.app.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.OkHttpClient;

@Deprecated
public class URLReader {
	private String url;
    private int _timeout = 15000;
    private OkHttpClient client = null;

    private URLReader(String url) throws Exception {
        throw new IllegalArgumentException("Cannot use this constructor");
    }

    public StringBuilder read(boolean useHttps) throws IOException {
        throw new UnsupportedOperationException("Not implemented.");
    }

    public StringBuilder read() throws IOException {
        throw new UnsupportedOperationException("Not implemented.");
    }

	/**
	 * Reads the response line by line and appends the platform line separator after each line, the
	 * last included, so the server's own line endings are replaced. Errors from connecting or
	 * reading propagate; only an error while closing the reader is swallowed.
	 */
	public StringBuilder read_old() throws IOException
	{
		// Initial capacity is 38801 characters; longer responses still grow the builder.
		StringBuilder sb = new StringBuilder(38801);
		BufferedReader reader = null;

        URL location;
		try
		{
            location = new URL(url);
            URLConnection conn = location.openConnection();
            conn.setConnectTimeout(_timeout);
            conn.setReadTimeout(_timeout);

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append(System.getProperty("line.separator"));
			}
		}
		finally
		{
			if (reader != null){
                try {
                    reader.close();
                } catch ( Exception e ) {
                }
            }
		}
		return sb;
	}

    /**
     * Returns the value used for both the connect and read timeouts, in milliseconds.
     */
    public int getTimeout() {
        return _timeout;
    }

    private String doGetRequest(String url, boolean useHttps) throws IOException {
        throw new UnsupportedOperationException("Not implemented.");
    }
}
