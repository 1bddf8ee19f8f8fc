/*
 * Checks that WacProcessor keeps the requests it cannot send. setUp starts a local site server,
 * builds a processor on a temporary store and writes two requests with the static store helper,
 * which WacListPanelTest also uses. The test stops the server before processing, so every send
 * fails. The extra file, which is not a request, is left out of the count but stays in the store.
 */
package com.torriza.vei.blue.wac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import itec.util.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SiteServer;

/** A request the site does not take stays in the store (WacListPanelTest sends them). */
public class WacProcessorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File store;
	File site;
	HttpServer server;
	WacProcessor processor;
	/**
	 * A listener that ignores progress and never cancels.
	 */
	final ProgressListener listener = new ProgressListener() {
		public void setRange(double min, double max) {
		}

		public void setProgress(String taskName, double value) {
		}

		public boolean isCanceled() {
			return false;
		}
	};

	/** Writes the request ID, of the vehicle ending in N, made by LOGIN. */
	static void store(File folder, String id, int n, String login) throws IOException {
		// Creates the folder, because the store path under the temporary root does not exist yet.
		folder.mkdirs();
		// N sets the timestamp's day, the VIN's last digit, the chassis and engine serial numbers,
		// and the last digit of the new calibration, so each request's report can be told apart.
		Files.writeString(new File(folder, id + ".xml").toPath(), "<wac><timestamp>2024-03-0" + n + "T10:15:00</timestamp><wac>WAC-" + id + "</wac>"
				+ "<user><login>" + login + "</login><dealerAccount>D100</dealerAccount><dealerLocation>North</dealerLocation></user>"
				+ "<vehicle><vin>1TRZ00000000000" + n + "</vin><chassis>CH-" + n + "</chassis><mileage>12345</mileage><engineSerialNumber>ESN-" + n + "</engineSerialNumber></vehicle>"
				+ "<updateInfo><toolId>TOOL-7</toolId><start>2024-03-01T09:00:00</start><end>2024-03-01T09:20:00</end></updateInfo>"
				+ "<module><moduleType>ECM</moduleType><calibrationType>Engine</calibrationType><status>OK</status><oldCalibration>CAL-100</oldCalibration><newCalibration>CAL-20" + n + "</newCalibration></module>"
				+ "<keyStroke><timestamp>2024-03-01T09:01:00</timestamp><keyStrokeType>KEY_ON</keyStrokeType></keyStroke></wac>");
	}

	@Before
	public void setUp() throws IOException {
		store = new File(tmp.getRoot(), "store/wac");
		site = tmp.newFolder("site");
		server = SiteServer.start(site, 0);
		processor = new WacProcessor(store, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/blue/"));
		store(store, "1001", 1, "ann");
		store(store, "1002", 2, "bob");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void aFailedSendKeepsTheRequest() throws IOException {
		// Stopping the server first makes every send fail.
		server.stop(0);
		Files.writeString(new File(store, "1003.xml").toPath(), "not a request");
		try {
			processor.process(listener);
			fail("the site is down");
		} catch (IOException e) {
			// Only the two real requests are counted; the file that is not a request is not among
			// them.
			assertEquals("2 of 2 WAC requests not sent", e.getMessage());
		}
		assertEquals(2, processor.getRequests().size());
		// Nothing is deleted: the two requests and the other file all stay.
		assertEquals(3, store.list().length);
		// The site's wac folder was never created, so nothing arrived.
		assertFalse(new File(site, "wac").exists());
	}
}
