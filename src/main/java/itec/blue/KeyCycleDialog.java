/*
 * Modal dialog that walks the user through a key cycle. keyCycle shows a key-off prompt on red and
 * waits until the KeyCycleMonitorFeature reports the key off. If asked, it then shows a key-on
 * prompt on yellow until the monitor reports the key on. Each step polls the monitor on a
 * SwingWorker while setVisible(true) holds the caller, and the worker's done() hides the dialog to
 * release it.
 */
package itec.blue;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.torriza.vei.blue.Resources;

import itec.util.Messages;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

/**
 * Dialog that is used to instruct the user when key cycle is required.
 */
public class KeyCycleDialog extends JDialog implements KeyCycleMonitorFeature.CanCycleKey {
    private static final Logger logger = Logger.getLogger(KeyCycleDialog.class);

    private static final Messages messages = Messages.getMessages(Resources.class);

    private final KeyCycleMonitorFeature keyCycleMonitor;

    private final JLabel statusLabel = new JLabel(messages.msg("KeyCycleDialog.cycle_key"));

    public KeyCycleDialog (KeyCycleMonitorFeature keyCycleMonitorFeature, Window owner) {
        super(owner, messages.msg("KeyCycleDialog.cycle_key"), Dialog.ModalityType.APPLICATION_MODAL);
        // A null monitor fails here with NullPointerException rather than later in the polling
        // loop.
        keyCycleMonitor = Preconditions.checkNotNull(keyCycleMonitorFeature);
        // Closing is ignored, so the dialog goes away only when the expected key state is seen or
        // the check fails.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        contentPanel.add(statusLabel, BorderLayout.NORTH);

        setContentPane(contentPanel);
    }

    @Override
    public void keyCycle (boolean keyBackOn) {
        // Key off
        keyCycle(false, messages.msg("KeyCycleDialog.key_off"));

        if (keyBackOn) {
            // Key on
            keyCycle(true, messages.msg("KeyCycleDialog.key_on"));
        }
    }

    /**
     * Runs one step. The worker must be started before setVisible(true), because for this
     * application-modal dialog that call does not return until done() hides it.
     */
    private void keyCycle (final boolean keyState, String message) {
        statusLabel.setText(message);

        getContentPane().setBackground(keyState ? Color.YELLOW : Color.RED);

        pack();
        setLocationRelativeTo(getOwner());

        SwingWorker<Void, Void> keyStateChecker = new SwingWorker<Void, Void>() {
            protected Void waitForKeyState () throws Exception {
                // Checks every 500 ms until isKeyOn() equals the wanted state; for key off, it
                // loops while the monitor still reports true.
                while (keyState != keyCycleMonitor.isKeyOn()) {
                    Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
                }

                return null;
            }

            @Override
            protected void done () {
                try {
                    get();
                } catch (Throwable t) {
                    logger.error("Error while performing key cycle.", t);
                    JOptionPane.showMessageDialog(getParent(),
                                                  messages.msg("KeyCycleDialog.error_during_key_cycle", t.getMessage()),
                                                  messages.msg("KeyCycleDialog.cycle_key"),
                                                  JOptionPane.ERROR_MESSAGE);
                } finally {
                    setVisible(false);
                }
            }

            @Override
            protected Void doInBackground () throws Exception {
                return waitForKeyState();
            }
        };
        keyStateChecker.execute();

        setVisible(true);
    }
}
