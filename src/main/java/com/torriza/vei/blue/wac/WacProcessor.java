/*
 * Sends the WAC requests stored as XML files in one folder to a site, and removes each file the
 * site accepted. getRequests lists and unmarshals the files. process walks that list, posting each
 * file's bytes with send and deleting the file, and gathers the failures into one exception at the
 * end. The shared instance takes its folder and site from Blue.
 */
package com.torriza.vei.blue.wac;

import itec.blue.Blue;
import itec.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DataBindingException;
import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

/**
 * The WAC requests waiting to be sent: one XML file each (a {@link WacDataFile}), named by the
 * request's id, in the folder wac of the program's store. Processing posts each file to
 * <site>wac.jsp?id=ID and deletes the ones the site took; the others stay for the next time.
 */
public class WacProcessor {
	private static final Logger log = Logger.getLogger(WacProcessor.class);
	private static final String SUFFIX = ".xml";

	/**
	 * Package-private and not final, so code in this package can set the instance that getInstance
	 * returns.
	 */
	static WacProcessor instance;

	private final File folder;
	private final URL site;

	/**
	 * The processor of the running program's store and site.
	 */
	public static synchronized WacProcessor getInstance() {
		if (instance == null)
			instance = new WacProcessor(new File(Blue.getInstance().getStore(), "wac"), Blue.getInstance().getSite());
		return instance;
	}

	WacProcessor(File folder, URL site) {
		this.folder = folder;
		this.site = site;
	}

	/**
	 * The stored requests in the order of their ids. A file that cannot be read is logged and
	 * left out, and stays where it is.
	 */
	public List<WacRequest> getRequests() {
		List<WacRequest> requests = new ArrayList<WacRequest>();
		// listFiles returns null when the folder does not exist or cannot be read; that case gives
		// an empty list.
		File[] files = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (files == null)
			return requests;
		// All the files share the folder, so they sort by file name and the ids compare as text:
		// 10.xml comes before 9.xml.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			try {
				// The id is the file name without .xml; for example, 123.xml gives 123.
				requests.add(new WacRequest(name.substring(0, name.length() - SUFFIX.length()), JAXB.unmarshal(file, WacDataFile.class)));
			} catch (DataBindingException e) {
				log.warn("Unreadable WAC request " + file, e);
			}
		}
		return requests;
	}

	public void delete(WacRequest request) {
		File file = getFile(request);
		if (!file.delete())
			log.warn("Unable to delete " + file);
	}

	/**
	 * Sends each stored request to the site, until the listener is cancelled, and deletes the
	 * sent ones.
	 *
	 * @throws IOException when a request could not be sent; the others have been sent
	 */
	public void process(ProgressListener pl) throws IOException {
		List<WacRequest> requests = getRequests();
		pl.setRange(0, requests.size());
		IOException failure = null;
		int failed = 0;
		// A cancel stops before the next request; requests not reached stay on disk and are not
		// counted as failed.
		for (int i = 0; i < requests.size() && !pl.isCanceled(); i++) {
			WacRequest request = requests.get(i);
			pl.setProgress(request.getId(), i);
			try {
				// delete runs only after send returned normally, that is after HTTP 200. A file
				// that cannot be deleted is only logged, stays in the folder and is sent again
				// next time.
				send(request);
				delete(request);
			} catch (IOException e) {
				log.error("Failed to send WAC request " + request.getId(), e);
				// Only the last failure is kept as the cause, but the count covers all of them, as
				// in "2 of 5 WAC requests not sent".
				failure = e;
				failed++;
			}
		}
		pl.setProgress(null, requests.size());
		if (failure != null)
			throw new IOException(failed + " of " + requests.size() + " WAC requests not sent", failure);
	}

	private void send(WacRequest request) throws IOException {
		URL url = new URL(site, "wac.jsp?id=" + URLEncoder.encode(request.getId(), StandardCharsets.UTF_8));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml");
		try (OutputStream out = conn.getOutputStream()) {
			Files.copy(getFile(request).toPath(), out);
		}
		// Any status other than 200, other 2xx codes included, counts as a failure.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(url + " answered " + conn.getResponseCode());
		log.info("Sent WAC request " + request.getId());
	}

	private File getFile(WacRequest request) {
		return new File(folder, request.getId() + SUFFIX);
	}
}
