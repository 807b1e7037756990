/*
 * URLReader reads a file: URL line by line and joins the lines with the platform line separator,
 * so the file's CRLF comes back as line.separator, with one added after the last line too.
 */
package com.solbero.oldscanner;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class URLReaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheTextAtAUrlLineByLine() throws Exception {
		File file = tmp.newFile("page.html");
		Files.write(file.toPath(), "<ul>\r\n<li>ruta</li>".getBytes("UTF-8"));
		String sep = System.getProperty("line.separator");
		assertEquals("<ul>" + sep + "<li>ruta</li>" + sep, new URLReader(file.toURI().toURL().toString()).read().toString());
	}
}
