package itec.v;

import com.torriza.vei.blue.Resources;

import itec.util.Messages;
import itec.v.elec.engine.nav.ITorrizaParameter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * One renderer serves every cell, and each call replaces the stored parameter, so the field holds
 * whichever row was rendered last; the dialog acts on the parameter it is given.
 */
public class PasswordRenderer implements TableCellRenderer {

    private ITorrizaParameter torrizaParameter;

    public ITorrizaParameter getTorrizaParameter() {
        return torrizaParameter;
    }

    public void setITorrizaParameter(ITorrizaParameter torrizaParameter) {
        this.torrizaParameter = torrizaParameter;
    }

    /**
     * Builds a new dialog on each call, for the given parameter.
     */
    private Component getPasswordDialog(ITorrizaParameter parameter) {
        final JDialog dialog = new JDialog();
        PasswordPanel comp = new PasswordPanel(parameter.getDataEngineParameter(), parameter.getEngine(), new PasswordPanel.Listener() {
			public void closeDialog() {
				if(dialog != null) {
					dialog.setVisible(false);
				}
			}});
        // Closing through the window frame disposes the dialog, while closeDialog from the panel
        // only hides it.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.add(comp);
        dialog.setSize(comp.getMaximumSize());
        dialog.setResizable(false);
        dialog.setModal(true);
        dialog.setTitle(Messages.getMessages(Resources.class).msg("PasswordPanel."
                + "program"));
        // Places the dialog 260 px left of and 100 px above screen centre; on 1920x1080 that gives
        // (700, 440).
        int x = (Toolkit.getDefaultToolkit().getScreenSize().width / 2) - 260;
        int y = (Toolkit.getDefaultToolkit().getScreenSize().height / 2) - 100;
        dialog.setLocation(x, y);
        return dialog;
    }

    public void displayInDialog(final ITorrizaParameter parameter,
            final Container container) {
        // Deferred to the event thread so the click handler returns before the modal dialog starts
        // blocking.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getPasswordDialog(parameter).setVisible(true);
            }
        });
    }

    JButton tableButton = null;

    private JButton buildTableButton(final ITorrizaParameter parameter,
            final Container container) {
        // Created once, so later calls return the same button; a click acts on the row rendered
        // last, the one the button stands in.
        if (tableButton == null) {
            tableButton = new JButton();
            tableButton.setText(Messages.getMessages(Resources.class).msg(
                    "Global.set"));
            tableButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    displayInDialog(getTorrizaParameter(), container);
                }
            });
        }
        return tableButton;
    }

    /**
     * {@inheritDoc}
     * 
     * @see
     * javax.swing.table.TableCellRenderer#getTableCellRendererComponent(javax.
     * swing.JTable, java.lang.Object, boolean, boolean, int, int)
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell value must be an ITorrizaParameter or this cast throws.
        setITorrizaParameter((ITorrizaParameter) value);
        return buildTableButton(getTorrizaParameter(), table.getParent());
    }
}
