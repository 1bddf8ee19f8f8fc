/*
 * A dialog that shows a text once per user until the text changes. The constructor reads the whole
 * stream as UTF-8, picks HTML or plain display and fixes the per-user file under the store folder.
 * hasMessages compares the text with that file, and showing the dialog writes the text into it, so
 * hasMessages answers for the text as it stood when the dialog was last shown.
 */
package com.torriza.serviceframework;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Shows the messages text of the program's site to the user. The text last shown to each user is
 * kept in the store, so the same text is not shown twice unless asked for.
 */
public class MessagesDialog extends JDialog {
	private static final Logger logger = Logger.getLogger(MessagesDialog.class);

	private final String text;

	private final File seenFile;

	private final boolean showSeen;

	/**
	 * @param messages the text, plain or starting with &lt;html&gt;, in UTF-8; read and closed here
	 * @param store the folder that keeps the text last shown
	 * @param user whose text it is
	 * @param showSeen show the text even when the user has seen it
	 */
	public MessagesDialog(Frame owner, String title, InputStream messages, boolean modal, File store, String user,
			boolean showSeen) {
		super(owner, title, modal);
		this.text = read(messages);
		// The user name goes into the file name as given, so a user named op gets messages-op.txt
		// in the store.
		this.seenFile = new File(store, "messages-" + user + ".txt");
		this.showSeen = showSeen;
		// Leading blanks and case are ignored, so text starting with "  <HTML>" also shows as
		// HTML.
		JEditorPane pane = new JEditorPane(text.trim().toLowerCase().startsWith("<html") ? "text/html" : "text/plain",
				text);
		pane.setEditable(false);
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(ok);
		getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(500, 400);
		setLocationRelativeTo(owner);
	}

	private static String read(InputStream in) {
		try {
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			// A read failure leaves an empty text, which hasMessages reports as nothing to show.
			logger.warn("Failed to read the messages.", e);
			return "";
		}
	}

	/**
	 * @return true if there is text to show: any text when seen text is shown, otherwise text
	 *         that differs from the text last shown
	 */
	public boolean hasMessages() {
		if (text.trim().length() == 0)
			return false;
		if (showSeen)
			return true;
		try {
			// An exact comparison: any change, even of whitespace, counts as new text.
			return !seenFile.exists() || !text.equals(new String(Files.readAllBytes(seenFile.toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e) {
			logger.warn("Failed to read " + seenFile, e);
			// When the record cannot be read, the text is shown rather than hidden.
			return true;
		}
	}

	/**
	 * Showing the text marks it as seen.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible)
			try {
				// Written before super.setVisible, which does not return until a modal dialog
				// closes, so the text is marked seen even then. A failed write still shows the
				// dialog.
				Files.write(seenFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException e) {
				logger.warn("Failed to write " + seenFile, e);
			}
		super.setVisible(visible);
	}
}
