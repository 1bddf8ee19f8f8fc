/*
 * Runs entirely on the main thread. It sets up log4j's basic console logging, then shows the
 * window on the Swing event thread and waits until that is done. Only after that does it start the
 * update.
 */
package com.torriza.vei.quebec;

import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

import com.torriza.vei.quebec.swing.ProgressNotifier;
import com.torriza.vei.quebec.updater.Updater;

/**
 * Starts the launcher updater: shows the progress window, brings the program
 * up to date with the site that launcher.qnlp in the working folder names, and
 * closes the window a few seconds after.
 */
public class Launcher {

	private static final long CLOSE_DELAY = 3000;

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		final ProgressNotifier progress = new ProgressNotifier();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				progress.setVisible(true);
			}
		});
		// The update runs on the main thread and blocks until it returns. An exception thrown here
		// leaves main before the delay and before the dispose.
		new Updater(progress).run();
		Thread.sleep(CLOSE_DELAY);
		progress.dispose();
	}
}
