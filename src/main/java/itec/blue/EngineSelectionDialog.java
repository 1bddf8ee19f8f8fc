/*
 * Builds its list once, in the constructor, from every Engines constant that passes three filters,
 * and shows it in a single-selection list. OK stores the selected type and closes the dialog;
 * Cancel only closes it. A caller shows the modal dialog, then reads getSelectedEngine once
 * setVisible returns. isImplemented is shared with PicklistPanel, so both offer the same types.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.util.ApplicationPackage;
import itec.util.Messages;
import itec.v.elec.engine.Engines;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lets the user pick the type of engine to work with: the engine types that have an
 * implementation and that the user's access level reaches, with or without the simulated ones.
 */
public class EngineSelectionDialog extends JDialog {

    private static final long serialVersionUID = 1L;
    private static final Messages messages = Messages.getMessages(Resources.class);

    private Engines selectedEngine;

    public EngineSelectionDialog(JFrame owner, boolean includeSimulated, ApplicationPackage licensePackage,
            int accessLevel) {
        // The true argument makes the dialog modal. The licence package's w text is passed to the
        // title message.
        super(owner, messages.msg("EngineSelectionDialog.title", licensePackage.w), true);
        List<Engines> engines = new ArrayList<Engines>();
        for (Engines e : Engines.values()) {
            // A type is listed when it has an implementation, its required level is at most
            // accessLevel, and it is not simulated unless includeSimulated is set. Example: a type
            // needing level 2 appears for accessLevel 2 or 3 but not for 1.
            if (isImplemented(e) && e.getAccessLevel().getLevel() <= accessLevel
                    && (includeSimulated || !e.getDataEngine().isSimulated())) {
                engines.add(e);
            }
        }
        final JList<Engines> list = new JList<Engines>(engines.toArray(new Engines[engines.size()]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JButton ok = new JButton(messages.msg("Global.OK"));
        ok.addActionListener(e -> {
            // OK with no row selected stores null, the same result as Cancel.
            selectedEngine = list.getSelectedValue();
            dispose();
        });
        JButton cancel = new JButton(messages.msg("Global.cancel"));
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the dialog activates OK.
        getRootPane().setDefaultButton(ok);
        setSize(300, 400);
        setLocationRelativeTo(owner);
    }

    static boolean isImplemented(Engines e) {
        // getImplementation throws IllegalStateException for a type that was never registered;
        // that case counts as not implemented.
        try {
            return e.getImplementation() != null;
        } catch (IllegalStateException notRegistered) {
            return false;
        }
    }

    /** @return the engine type chosen, or null when the dialog was cancelled */
    public Engines getSelectedEngine() {
        return selectedEngine;
    }
}
