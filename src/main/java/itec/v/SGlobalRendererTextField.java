/*
 * Shows one global's value in a text field, filling it in once the value arrives. init picks a
 * write-only or read-error message first, and otherwise calls updateLabel. While the value is
 * null, updateLabel starts a 100 ms timer that calls updateLabel again and shows a growing row of
 * dots. Once a value is present, it stops the timer, writes the formatted text and calls
 * listener.globalLoaded.
 */
package itec.v;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.util.Messages;

import java.awt.Color;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class SGlobalRendererTextField extends JTextField {
	private static final Messages messages = Messages.getMessages(Resources.class);
	private SGlobal global = null;
	private boolean showUnit = false;
	private Listener listener;
	private char[] limboChars;
	private Timer timer;

	public SGlobalRendererTextField(SGlobal global, boolean showUOM, Listener listener) {
		this.setShowUnit(showUOM);
		this.listener = listener;
		// With a null global, init is never run, so the field stays blank.
		if (global != null) {
			this.global = global;
			this.init();
			super.repaint();
		}
	}

	private String getDisplayText() {
		return isShowUnit() ? GlobalRenderer.getDisplayStringWithUOM(global) : GlobalRenderer.getDisplayString(global);
	}

	public void init() {
		this.setBorder(new EmptyBorder(new Insets(2, 5, 2, 5)));
		// These checks run before the value is read, so a write-only parameter or a read error
		// shows its message in red and no polling starts.
		if (global instanceof SParameter) {
			if (((SParameter)global).isWriteOnly()) {
				setWriteOnlyText();
				return;
			}
		}
		if (global.isReadError()) {
			setErrorText();
			return;
		}
		this.updateLabel();
	}

	private String getLimboText() {
		if (limboChars == null) {
			limboChars = new char[12];
			Arrays.fill(limboChars, '.');
		}
		// The dot count steps every 100 ms and wraps at the array length: at 1234567 ms, 12345 %
		// 12 = 9, so nine dots show.
		int v = (int)(System.currentTimeMillis() / 100 % limboChars.length);
		return new String(limboChars, 0, v);
	}
	
	public void setErrorText() {
		String str = global.getReadErrorMessage();
		this.setText(str);
		this.setForeground(Color.red);
		this.setToolTipText(str);
	}

	public void setWriteOnlyText() {
		String str = messages.msg("GlobalRenderer.write_only");
		this.setText(str);
		this.setForeground(Color.red);
		this.setToolTipText(str);
	}


	private void populate() {
		Object v = global.getCachedValue();
		IValueInfo vi = global == null ? null : global.getValueInfo();
		if (v != null && vi != null) {
			if (vi.getValidator() instanceof BooleanValidator) {
			}
		}
		String  str = getDisplayText() == null ? null : getDisplayText();
		// The colour comes from comparing the display text, ignoring case, against the localized
		// not-available and error messages.
		if (messages.msg("GlobalRenderer.not_available").equalsIgnoreCase(str)) {
			this.setForeground(SystemColor.textInactiveText);
		} else if (messages.msg("GlobalRenderer.error").equalsIgnoreCase(str)) {
			this.setForeground(Color.red);
		} else {
			this.setForeground(SystemColor.textText);
		}
		this.setText(str);
		this.setToolTipText(str);
	}

	public void updateLabel() {
		if (global != null) {
			// A null value restarts polling, and each timer tick comes back here until a value
			// appears.
			if(global.getValue() == null) {
				loading();
			} else {
				this.getTimer().stop();
				populate();
				listener.globalLoaded();
			}
		}
	}

	private void loading() {
		this.getTimer().start();
		this.setText(getLimboText());
		this.setToolTipText(messages.msg("GlobalRenderer.querying"));
		this.setForeground(Color.black);
	}

	public boolean isShowUnit() {
		return showUnit;
	}

	public void setShowUnit(boolean showUnit) {
		this.showUnit = showUnit;
	}

	/**
	 * The timer is created once and reused, so repeated start and stop calls act on the same
	 * timer.
	 */
	private synchronized Timer getTimer() {
		if(timer == null) {
			timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateLabel();
				}
			});
		}
		return timer;
	}
	
	public interface Listener {
		public void globalLoaded();
	}

}
