/*
 * Scrapes a route index page for route links, then in a five-thread pool fetches each route page
 * and pulls out the KML file URL set in its "var kmlurl" script, then in a second pool downloads
 * each KML file and prints its MD5 hex digest. The two phases run strictly in order:
 * shutdownAndAwaitTermination drains the crawl pool before any checksum task is submitted. Failed
 * crawls and downloads yield null or empty strings that are logged or skipped rather than stopping
 * the run; a failure to read or parse the index ends the process with exit code -1.
 */
package com.solbero.oldscanner;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class KMLScanner {

	public static final String	BASE_URL_RUTASJAL			= "http://www.rutasjalisco.gob.mx";
	public static final String	ALL_ROUTES_LIST_URL			= "/lista-completa-de-rutas/";

	public static final int		NUMBER_OF_CONCURRENT_THREADS	= 5;
	/**
	 * TERMINATION_THREAD_TIMEOUT is in seconds and applies to each of the two waits per pool, so a
	 * stuck phase can hold main for up to two minutes.
	 */
	public static final int		TERMINATION_THREAD_TIMEOUT	= 60;

	/**
	 * Waits up to 60 seconds for running tasks, then interrupts them, cancels the queued ones (so
	 * that get() on their futures ends) and waits up to 60 more; if they still run, only a warning
	 * is logged.
	 */
	public static void shutdownAndAwaitTermination(ExecutorService pool) {
		pool.shutdown(); // Disable new tasks from being submitted
		try {
			// Wait a while for existing tasks to terminate
			if (!pool.awaitTermination(TERMINATION_THREAD_TIMEOUT, TimeUnit.SECONDS)) {
				// Cancel currently executing tasks, and the queued ones that never start
				for (Runnable task : pool.shutdownNow())
					((Future<?>) task).cancel(false);
				// Wait a while for tasks to respond to being cancelled
				if (!pool.awaitTermination(TERMINATION_THREAD_TIMEOUT, TimeUnit.SECONDS))
					Logger.getLogger(KMLScanner.class.getName()).log(Level.WARNING, "Pool did not terminate");
			}
		}
		catch (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pool.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) {
		List<String> rutas = new ArrayList<String>();

		try {
			URLReader reader = new URLReader(BASE_URL_RUTASJAL + ALL_ROUTES_LIST_URL);
			// substringBetween returns null when the table markers are missing; substringsBetween
			// then returns null too, and reading its length throws, which the catch below turns
			// into exit code -1.
			String html = StringUtils.substringBetween(reader.read().toString(), "<table class=\"blog\" cellpadding=\"0\" cellspacing=\"0\">", "</table>");

			String[] listElements = StringUtils.substringsBetween(html, "<li>", "</li>");
			for (int i = 0; i < listElements.length; i++) {
				String uri = StringUtils.substringBetween(listElements[i], "href=\"", "\"");
				System.out.println(uri);
				rutas.add(uri);
			}
		}
		catch (Exception e) {
			Logger.getLogger(KMLScanner.class.getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
			System.exit(-1);
		}

		ExecutorService threadPool = Executors.newFixedThreadPool(NUMBER_OF_CONCURRENT_THREADS);
		// Futures sit in a HashSet, so later phases visit routes in no fixed order and the printed
		// checksums do not follow the index order.
		Set<Future<String>> urls = new HashSet<Future<String>>();
		for (String route : rutas) {
			Future<String> url = threadPool.submit(new KMLURlCrawler(BASE_URL_RUTASJAL + route));
			urls.add(url);
		}

		// All crawls finish, time out or are cancelled before checksums start, so get() below
		// does not wait on tasks that never started.
		shutdownAndAwaitTermination(threadPool);

		ExecutorService checksumThreadPool = Executors.newFixedThreadPool(NUMBER_OF_CONCURRENT_THREADS);
		Set<Future<String>> checksums = new HashSet<Future<String>>();
		for (Future<String> urlfuture : urls) {
			try {
				String url = urlfuture.get();
				// Crawl results that are null (no kmlurl marker) or empty (IOException) are
				// skipped, so only found URLs are checksummed.
				if (StringUtils.isNotEmpty(url)) {
					Future<String> checksumFuture = checksumThreadPool.submit(new KMLChecksummer(url));
					checksums.add(checksumFuture);
				}
			}
			catch (InterruptedException e) {
				Logger.getLogger(KMLScanner.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
			catch (ExecutionException | CancellationException e) {
				Logger.getLogger(KMLScanner.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}

		shutdownAndAwaitTermination(checksumThreadPool);

		// A download that failed still yields an empty string here, printed as a blank line.
		for (Future<String> checksumFuture : checksums) {
			try {
				String checksum = checksumFuture.get();
				System.out.println(checksum);
			}
			catch (InterruptedException e) {
				Logger.getLogger(KMLScanner.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
			catch (ExecutionException | CancellationException e) {
				Logger.getLogger(KMLScanner.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
	}

	static class KMLURlCrawler implements Callable<String> {

		String	url;

		public KMLURlCrawler(String url) {
			this.url = url;
		}

		@Override
		public String call() {
			try {
				URLReader reader = new URLReader(url);
				String html = reader.read().toString();
				// A page without the marker gives null, which isEmpty treats as empty; that null
				// is returned to main as is.
				String kmlUrl = StringUtils.substringBetween(html, "var kmlurl = '", "'");
				if (StringUtils.isEmpty(kmlUrl)) {
					System.out.println("KML Url not found in: " + url);
				}
				return kmlUrl;
			}
			catch (IOException e) {
				// MalformedURLException is an IOException, so a bad route URL rejected by the
				// URLReader constructor also lands here.
				Logger.getLogger(KMLScanner.class.getName()).log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
			return "";
		}
	}

	static class KMLChecksummer implements Callable<String> {

		String	url;

		public KMLChecksummer(String url) {
			this.url = url;
		}

		@Override
		public String call() {
			InputStream is = null;
			try {
				is = new URL(url).openStream();
				// md5Hex reads the stream to its end, so the whole KML file is downloaded; the
				// finally block closes it on every path.
				String checksum = DigestUtils.md5Hex(is);
				return checksum;
			}
			catch (MalformedURLException mue) {
				mue.printStackTrace();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			finally {
				try {
					if (is != null)
						is.close();
				}
				catch (Exception e) {
				}
			}
			return "";
		}
	}
}
