/*
 * Helpers for the window tests. startBlue writes a users file, starts SiteServer on a free port,
 * points the program's properties at it, registers the simulator engine, builds Blue on the event
 * thread and answers the sign-in dialog. waitFor is the single polling loop that waitForWindow,
 * waitForOptionPane and answer build on, and find walks a component tree depth-first.
 */
package itec.blue;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import itec.permissions.SignInDialog;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.nav.j1939.specific.J1939SimEngine;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import standin.SiteServer;

/** What the window tests do as a user would: start the program, find dialogs and answer them. */
public class Screens {

	/** Starts the program against a stand-in site, signed in as a user of data level 100. */
	static HttpServer startBlue(File folder) throws Exception {
		File site = new File(folder, "site");
		site.mkdirs();
		Files.writeString(new File(site, "users.properties").toPath(),
				"user.tech=tech\nuser.tech.roles=Engineering\nrole.Engineering=ENGINE:100\n");
		// Port 0 lets the system choose a free port, read back from getAddress for the URL.
		HttpServer server = SiteServer.start(site, 0);
		System.setProperty("ServiceFramework.defaulturl", "http://127.0.0.1:" + server.getAddress().getPort() + "/blue/");
		System.setProperty("store", new File(folder, "store").getPath());
		registerSimulator();
		BlueConsumerManager.instance();
		// invokeAndWait returns once Blue is constructed; SignInDialog.answer then polls for the
		// sign-in dialog it shows.
		SwingUtilities.invokeAndWait(() -> new Blue());
		SignInDialog.answer("tech", "tech");
		waitFor(() -> Blue.getInstance().isShowing());
		return server;
	}

	/** j1939SIM is an engine type the user may choose. */
	static void registerSimulator() {
		System.setProperty("denim.memory", "true");
		// An IllegalStateException from registering is swallowed, so calling this again in the
		// same JVM does not fail.
		try {
			Engines.registerImplementation(Engines.j1939SIM, J1939SimEngine.class);
		} catch (IllegalStateException registeredAlready) {
		}
	}

	/**
	 * Polls up to 300 times with 50 ms sleeps, about 15 seconds, then checks once more, so a
	 * timeout ends in an AssertionError rather than a silent return.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Collects the showing windows of the type, leaving out Blue's main window, and returns the
	 * last one listed by Window.getWindows.
	 */
	static <T extends Window> T waitForWindow(Class<T> type) throws InterruptedException {
		List<T> found = new ArrayList<T>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && w != Blue.getInstance())
					found.add(type.cast(w));
			return !found.isEmpty();
		});
		return found.get(found.size() - 1);
	}

	/** @return the option pane showing, once one shows */
	static JOptionPane waitForOptionPane() throws InterruptedException {
		List<JOptionPane> found = new ArrayList<JOptionPane>();
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					found.addAll(find(w, JOptionPane.class));
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Answers the option pane showing and returns its message. */
	static String answer(Object value) throws Exception {
		// The message is read before the pane is answered, while it is still showing.
		JOptionPane pane = waitForOptionPane();
		String message = String.valueOf(pane.getMessage());
		// Setting the value is what a button press does; it closes the pane's dialog, and the wait
		// below confirms that.
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		waitFor(() -> !pane.isShowing());
		return message;
	}

	/**
	 * Parents are listed before their children, and matches nested inside other matches are
	 * included.
	 */
	public static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}
}
