package itec.swing;

import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A text field that shows the value of a global and follows it as it changes, until the user's
 * edit makes the field dirty. A global whose value is not known yet is asked for it again each
 * second, as a read may go unanswered.
 */
public class UpdatingParameterTextField extends JTextField
{
	private static final long serialVersionUID = 1L;

	private SGlobal global;

	private boolean dirty;

	private final IGlobal.Listener listener = new IGlobal.Listener()
	{
		public void update(IGlobal g)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (!dirty)
						forceUpdate();
				}
			});
		}
	};

	private final Timer poll = new Timer(1000, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (!dirty && global != null && global.getValue() != null)
				forceUpdate();
		}
	});

	/**
	 * @param global the global shown, or null for none
	 */
	public UpdatingParameterTextField(SGlobal global)
	{
		setGlobal(global);
	}

	/**
	 * Shows the parameter, or nothing for null, as a clean field.
	 */
	public void setParameter(SParameter parameter)
	{
		setGlobal(parameter);
	}

	private void setGlobal(SGlobal newGlobal)
	{
		if (global != null)
			global.removeChangeListener(listener);
		global = newGlobal;
		if (global != null && isDisplayable())
			global.addChangeListener(listener);
		dirty = false;
		forceUpdate();
	}

	/** Shown, the field follows its global, taking up a value that came while it was not. */
	@Override
	public void addNotify()
	{
		super.addNotify();
		if (global != null)
		{
			global.addChangeListener(listener);
			if (!dirty)
				forceUpdate();
			else if (global.getValue() == null)
				poll.start();
		}
	}

	/** Taken off the screen, the field lets go of its global and stops asking for its value. */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		poll.stop();
		if (global != null)
			global.removeChangeListener(listener);
	}

	public SGlobal getGlobal()
	{
		return global;
	}

	/** @return whether the text is an edit not yet taken into the global */
	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	/**
	 * Shows the global's value, dropping any edit; empty while the value is not known, and then
	 * asked for each second while the field is on the screen.
	 */
	public void forceUpdate()
	{
		Object value = global == null ? null : global.getValue();
		setText(value == null ? "" : value.toString());
		if (value == null && global != null && isDisplayable())
			poll.start();
		else
			poll.stop();
	}
}
