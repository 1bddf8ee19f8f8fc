/*
 * Clicking the item runs chooseDevice, which lists the installed devices in a dialog. When an
 * adapter has been set, it reconnects the adapter to the chosen device and then stores that choice
 * under keyClass. Call setKeyClass before setAdapter, since setAdapter reads the stored default
 * for whatever key class is current.
 */
package itec.util.adapter;

import com.torriza.vei.adapter.Resources;

import itec.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Menu item that lets the user pick one of the installed RP1210A devices and connects the
 * adapter to it. The choice is remembered as the default device of the key class, and is set on
 * the adapter when the adapter is given.
 */
public class RP1210AMenuItem extends JMenuItem {
	private static final long serialVersionUID = 1L;
	private static final Messages msg = Messages.getMessages(Resources.class);

	/**
	 * Until setKeyClass is called, choices are stored under this class.
	 */
	private Class<?> keyClass = RP1210AMenuItem.class;
	private RP1210A adapter;

	public RP1210AMenuItem() {
		super(msg.msg("RP1210AMenuItem.text"));
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseDevice();
			}
		});
	}

	public void setKeyClass(Class<?> keyClass) {
		this.keyClass = keyClass;
	}

	public void setAdapter(RP1210A adapter) {
		this.adapter = adapter;
		RP1210ADevice device = RP1210ADevice.getDefaultDevice(keyClass, false);
		// Only a non-null default is applied; otherwise the adapter keeps the device it already
		// has.
		if (device != null) adapter.setDevice(device);
	}

	private void chooseDevice() {
		RP1210ADevice[] devices = RP1210ADevice.getDevices();
		if (devices == null || devices.length == 0) {
			JOptionPane.showMessageDialog(this, msg.msg("RP1210AMenuItem.no_device"), msg.msg("RP1210AMenuItem.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The stored default is preselected in the dialog.
		RP1210ADevice current = RP1210ADevice.getDefaultDevice(keyClass, true);
		RP1210ADevice device = (RP1210ADevice) JOptionPane.showInputDialog(this, msg.msg("RP1210AMenuItem.choose"), msg.msg("RP1210AMenuItem.title"),
				JOptionPane.QUESTION_MESSAGE, null, devices, current);
		// Cancelling the dialog gives null. Without an adapter the choice is neither applied nor
		// stored.
		if (device == null || adapter == null) return;
		try {
			adapter.disconnect();
			adapter.setDevice(device);
			adapter.connect();
			// The default is stored only after connect succeeds, so a device that fails to connect
			// is not remembered.
			RP1210ADevice.setDefaultDevice(keyClass, device);
		} catch (BusException e) {
			// The message shows both the chosen device and the exception text.
			JOptionPane.showMessageDialog(this, msg.msg("RP1210AMenuItem.connect_failed", device, e.getMessage()), msg.msg("RP1210AMenuItem.title"),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
