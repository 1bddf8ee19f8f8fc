/*
 * Checks that a message text is shown only once per store folder. After a dialog with the text has
 * been shown and disposed, a new dialog with the same text has no messages unless it is asked to
 * show seen ones. A different text counts as new.
 */
package com.torriza.serviceframework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessagesDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MessagesDialog dialog(File store, String text, boolean showSeen) {
		return new MessagesDialog(null, "News", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), false,
				store, "ann", showSeen);
	}

	@Test
	public void textIsShownOnceUnlessAskedFor() throws Exception {
		File store = tmp.newFolder();
		MessagesDialog d = dialog(store, "Server down on Sunday.", false);
		assertTrue(d.hasMessages());
		d.setVisible(true);
		d.dispose();
		assertFalse(dialog(store, "Server down on Sunday.", false).hasMessages());
		assertTrue(dialog(store, "Server down on Sunday.", true).hasMessages());
		assertTrue(dialog(store, "Server back up.", false).hasMessages());
		// A text of only whitespace gives no messages, even when seen ones are asked for.
		assertFalse(dialog(store, " \n", true).hasMessages());
	}
}
