/*
 * Reads a URL's full text into a StringBuilder.
 */
package com.solbero.oldscanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class URLReader {
	
	private URL _url;
	
	public URLReader(String url) throws MalformedURLException
	{
		// Parsing here makes a malformed address fail at construction rather than in read().
		_url = new URL(url);
	}

	// Read all the text returned by the server
	public StringBuilder read() throws IOException
	{
		StringBuilder sb = new StringBuilder(77603);
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(_url.openStream()));

			String line;
			// Each line, the last included, gets the platform line separator appended, replacing
			// the server's own line endings.
			while ((line = reader.readLine()) != null)
			{
				sb.append(line);
				sb.append(System.getProperty("line.separator"));
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
		return sb;
	}
}
