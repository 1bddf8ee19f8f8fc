/*
 * Builds a fixed 320 by 90 window, centred on screen, with the message above a bar that runs from
 * 0 to 100. updateProgress writes the log line at once on the caller's thread. It queues the label
 * and bar change on the Swing event thread, which applies queued changes in the order they were
 * made.
 */
package com.torriza.vei.quebec.swing;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * A small window that shows a message above a progress bar. It may be updated
 * from any thread; each message is logged as well.
 */
public class ProgressNotifier extends JFrame {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(ProgressNotifier.class);

	/**
	 * A single space gives the label one line's height before the first message arrives.
	 */
	private final JLabel message = new JLabel(" ");
	private final JProgressBar progressBar = new JProgressBar(0, 100);

	public ProgressNotifier() {
		super("Update");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(message, BorderLayout.CENTER);
		panel.add(progressBar, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(320, 90);
		setLocationRelativeTo(null);
	}

	/**
	 * Shows a message and how far the work has gone.
	 * 
	 * @param text
	 *            the message
	 * @param percent
	 *            0 to 100
	 */
	public void updateProgress(final String text, final int percent) {
		logger.info(text);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				message.setText(text);
				// The bar's model clamps a percent outside 0 to 100 to the nearer end.
				progressBar.setValue(percent);
			}
		});
	}

	/**
	 * Returns the bar itself, so any change made through it belongs on the Swing event thread.
	 */
	public JProgressBar getProgressBar() {
		return progressBar;
	}
}
