/*
 * Holds one lazily made instance that keeps the globals chosen for recording, in the order they
 * were added, and shows the message that ends a recording. getSnapshotsPath is static and stands
 * apart from that state: it finds the snapshots folder under the main window's store and makes it
 * when needed.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.Messages;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Keeps the globals that recordings take in (the watched signals) and the folder where snapshots
 * and reports are written: the folder snapshots in the program's store.
 */
public class SSignalRecorder {

	private static final Logger log = Logger.getLogger(SSignalRecorder.class);
	private static final Messages messages = Messages.getMessages(Resources.class);
	private static SSignalRecorder instance;

	/**
	 * The synchronized wrapper lets add and remove come from any thread. The linked set keeps the
	 * order of addition and ignores a global that is already in it.
	 */
	private final Set<SGlobal> recordingGlobals = Collections.synchronizedSet(new LinkedHashSet<SGlobal>());

	/**
	 * Synchronized so that two threads calling at once cannot each make an instance.
	 */
	public static synchronized SSignalRecorder getInstance() {
		if (instance == null) {
			instance = new SSignalRecorder();
		}
		return instance;
	}

	/** @return the snapshots folder, made when missing */
	public static String getSnapshotsPath() {
		File folder = new File(Blue.getInstance().getStore(), "snapshots");
		// When the folder cannot be made this is only logged, and the path is still returned.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			log.warn("Unable to create " + folder);
		}
		return folder.getPath();
	}

	public void addRecordingGlobal(SGlobal global) {
		recordingGlobals.add(global);
	}

	public void removeRecordingGlobal(SGlobal global) {
		recordingGlobals.remove(global);
	}

	/** Tells the user where the recording or report was written. */
	public void displayRecordingFinishedMessage(String path) {
		// The dialog is modal and centred on the main window.
		JOptionPane.showMessageDialog(Blue.getInstance(), messages.msg("SSignalRecorder.recording_finished", path),
				messages.msg("SSignalRecorder.recording_finished_title"), JOptionPane.INFORMATION_MESSAGE);
	}
}
