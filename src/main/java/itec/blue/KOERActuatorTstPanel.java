/*
 * A Swing panel for running actuator tests while the engine is running. The user picks a test from
 * the engine's KOERActuatorFeature, sets a drive level on a card that matches the test's control
 * type, and starts or stops the test. setEngine stores the engine, looks up the feature and has
 * updateUIState refill the combo box on the event dispatch thread. A combo selection swaps the
 * card, and the start button turns the card's state into a duty cycle and runs the test on a
 * background thread. The shared task listener enables the buttons again when the test completes.
 * Components are built lazily by their getters on first call.
 */
package itec.blue;

import com.torriza.serviceframework.sessions.Element;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.SResponse;

import itec.blue.session.Panel;
import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.Messages;
import itec.v.elec.STask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.KOERActuatorFeature;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Also acts as an SEngineConsumer, so the engine it works against arrives through setEngine rather
 * than the constructor.
 */
public class KOERActuatorTstPanel extends JPanel implements Element.Provider<KOERActuatorTstPanel>, SEngineConsumer {

    /**
     * Localized text for every label and button comes from the bundle tied to the Resources class.
     */
    private static final Messages messages = Messages.getMessages(Resources.class);
    /**
     * These two strings are the action commands of the radio buttons and the values held in
     * digitalState and onOffState. The start button compares against ON_VALUE to choose the duty
     * cycle.
     */
    private static final String ON_VALUE = "on";
    private static final String OFF_VALUE = "off";
    private static final Logger LOGGER = Logger.getLogger(KOERActuatorTstPanel.class);
    /**
     * Created once by getTaskListener. Adding and removing this listener relies on it being the
     * same object each time.
     */
    private STask.Listener taskListener;

    /**
     * Session element that wraps this panel; getElement hands out a new one on each call.
     */
    public static class IDTElement extends Panel<KOERActuatorTstPanel> {

        public IDTElement() {

        }

        public IDTElement(KOERActuatorTstPanel o) {
            super(o);
        }


        /**
         * Adds nothing to the superclass allocation and only returns the panel it produces.
         */
        @Override
        public KOERActuatorTstPanel allocate() {
            KOERActuatorTstPanel panel = super.allocate();
            return panel;
        }
    }

    /**
     * Builds the listener on first use and then returns that same instance. This is why
     * removeListener in completed and in the start thread detaches exactly the listener that was
     * attached before execute().
     */
    private STask.Listener getTaskListener() {
        if (taskListener == null) {
            taskListener = new STask.Listener() {
                @Override
                public void update(STask task) {

                }

                @Override
                public void resultsGathered(STask task) {

                }

                // Reacts only to J1939 actuator tests. It enables both buttons, detaches itself so
                // later runs don't notify this panel twice, and stops the test's timer, logging
                // the test id.
                @Override
                public synchronized void completed(STask task) {
                    if(task instanceof J1939SEngineActuatorTst) {
                        J1939SEngineActuatorTst test = (J1939SEngineActuatorTst)task;
                        getStartButton().setEnabled(true);
                        getStopButton().setEnabled(true);
                        test.removeListener(getTaskListener());
                        test.getTimer().stop();
                        LOGGER.info("Stop Timer: Test ID:" + test.getId());

                    }
                }
            };
        }
        return taskListener;
    }

    @Override
    public Element<KOERActuatorTstPanel> getElement() {
        return new IDTElement(this);
    }

    MapK<Integer, STask> taskMap = new HashMapK<Integer, STask>();

    /**
     * The start button is created disabled. updateUIState and the combo listener enable it once an
     * inactive test is selected.
     */
    private JButton getStartButton() {
        if (startButton == null) {
            startButton = new JButton();
            startButton.setText(messages.msg("ActuatorTstPanel.start_test"));
            startButton.setEnabled(false);
            startButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent arg0) {
                    // The selected item is expected to be a TaskItem. Tasks that are not J1939
                    // actuator tests are ignored, and the button stays as it is.
                    final STask task = ((TaskItem) getKOERActuatorComboBox().getSelectedItem()).getTask();
                    if (task instanceof J1939SEngineActuatorTst) {
                        // Disabling the button before the run stops a second click from starting
                        // the same test again while it is still executing.
                        getStartButton().setEnabled(false);
                        final J1939SEngineActuatorTst test = (J1939SEngineActuatorTst) task;
                        // The control type sets the duty cycle. ANALOG passes the slider value, 5
                        // to 95. DIGITAL sends 95 for on and 5 for off. ONOFF sends 1 for on and 0
                        // for off. For example, an analog test with the slider at 45 is run with
                        // duty cycle 45. A NONE test keeps whatever duty cycle it had.
                        if (test.getControlType() == J1939SEngineActuatorTst.ControlType.ANALOG) {
                            test.setDutyCycle(getSlider().getValue());
                        } else if (test.getControlType() == J1939SEngineActuatorTst.ControlType.DIGITAL) {
                            if (ON_VALUE.equals(getSelectedDigitalState())) {
                                test.setDutyCycle(95);
                            } else {
                                test.setDutyCycle(5);
                            }
                        } else if (test.getControlType() == J1939SEngineActuatorTst.ControlType.ONOFF) {
                            if (ON_VALUE.equals(getSelectedOnOffState())) {
                                test.setDutyCycle(1);
                            } else {
                                test.setDutyCycle(0);
                            }
                        }

                        // execute() runs on its own thread so the event dispatch thread is not
                        // blocked. The completion listener is attached before the run and
                        // detached again unless a non-null successful response comes back; then
                        // the start button is enabled again.
                        new Thread() {
                            @Override
                            public void run() {
                                test.addListener(getTaskListener());
                                SResponse response = test.execute();
                                if (response == null || !response.isSuccess()) {
                                    test.removeListener(getTaskListener());
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            getStartButton().setEnabled(true);
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }
            });
        }
        return startButton;
    }

    /**
     * Stop is delegated to the engine as a whole, so it does not depend on which test is selected.
     * The button starts enabled, but updateUIState disables it when no feature is available.
     */
    private JButton getStopButton() {
        if (stopButton == null) {
            stopButton = new JButton();
            stopButton.setText(messages.msg("ActuatorTstPanel.stop_test"));
            stopButton.setEnabled(true);
            stopButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent arg0) {
                    getEngine().stopTests(false);
                }
            });
        }
        return stopButton;
    }

    private JLabel getJLabel() {
        if (actuatorLabel == null) {
            actuatorLabel = new JLabel();
            actuatorLabel.setText(messages.msg("ActuatorTstPanel.actuator"));
            actuatorLabel.setName("jLabel");
        }
        return actuatorLabel;
    }

    /**
     * Lazily created components, each filled in the first time its getter is called.
     */
    private JPanel controlNonePanel = null;
    private JPanel controlAnalogPanel = null;
    private JPanel controlDigitalPanel = null;
    private JPanel controlOnOffPanel = null;
    private JSlider slider = null;
    private JLabel sliderLabel = null;
    private JLabel actuatorLabel = null;
    private JLabel nonSupportedEngineLabel = null;

    /**
     * Holds one card per control type, keyed by the ControlType name.
     */
    private JPanel cardPanel = null;

    private JComboBox actuatorComboBox = null;
    private SEngine engine;
    private JButton startButton = null;
    private JButton stopButton = null;
    private KOERActuatorFeature actuatorFeature = null;

    /**
     * Registration happens only after initialize has built the component tree.
     */
    public KOERActuatorTstPanel() {
        super();
        initialize();
        BlueConsumerManager.registerBlueConsumer(this);
    }

    /**
     * Layout rows: row 0 has the label (right-aligned) and the combo box (left-aligned). Row 2 has
     * the card panel across both columns with weights of 100, so it takes the spare space. Rows 3
     * and 4 hold the start and stop buttons. Row 1 is left empty.
     */
    private void initialize() {

        Insets mainPanelInsets = new Insets(5, 5, 5, 5);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.insets = mainPanelInsets;
        gridBagConstraints11.anchor = GridBagConstraints.EAST;
        gridBagConstraints11.weightx = 1.0;

        GridBagConstraints gridBagConstraints22 = new GridBagConstraints();
        gridBagConstraints22.gridx = 1;
        gridBagConstraints22.gridy = 0;
        gridBagConstraints22.insets = mainPanelInsets;
        gridBagConstraints22.anchor = GridBagConstraints.WEST;
        gridBagConstraints22.weightx = 1.0;

        GridBagConstraints gridBagConstraints33 = new GridBagConstraints();
        gridBagConstraints33.gridx = 0;
        gridBagConstraints33.weightx = 100.0D;
        gridBagConstraints33.weighty = 100D;
        gridBagConstraints33.anchor = GridBagConstraints.NORTH;
        gridBagConstraints33.gridy = 2;
        gridBagConstraints33.gridwidth = 2;
        gridBagConstraints33.insets = mainPanelInsets;

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.insets = mainPanelInsets;
        gridBagConstraints33.anchor = GridBagConstraints.CENTER;

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 4;
        gridBagConstraints3.gridwidth = 2;
        gridBagConstraints3.insets = mainPanelInsets;

        this.setSize(200, 220);
        this.setLayout(new GridBagLayout());
        this.setName("ActuatorTestPanel");

        this.add(getJLabel(), gridBagConstraints11);
        this.add(getKOERActuatorComboBox(), gridBagConstraints22);
        this.add(getJPanel(), gridBagConstraints33);
        // Starts on the NONE card and records NONE in controlType, so later calls can tell when
        // the card really changes.
        showCard(J1939SEngineActuatorTst.ControlType.NONE);

        this.add(getStartButton(), gridBagConstraints2);
        this.add(getStopButton(), gridBagConstraints3);
    }

    /**
     * Shown on the NONE card. updateUIState sets its text to explain why no tests are available.
     */
    private JLabel getNonSupportedEngineLbl() {
        if (nonSupportedEngineLabel == null) {
            nonSupportedEngineLabel = new JLabel();
            nonSupportedEngineLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 18));
        }
        return nonSupportedEngineLabel;
    }

    /**
     * Each card's component name equals its ControlType name. getJPanel uses that name as the
     * CardLayout key and showCard looks it up by enum name, so the two must stay equal.
     */
    private JPanel getControlNonePanel() {
        if (controlNonePanel == null) {
            controlNonePanel = new JPanel();
            controlNonePanel.setLayout(new GridBagLayout());
            controlNonePanel.setName(J1939SEngineActuatorTst.ControlType.NONE.name());
            controlNonePanel.add(getNonSupportedEngineLbl());
        }
        return controlNonePanel;
    }

    /**
     * Two radio buttons in one ButtonGroup, so exactly one stays selected. "On" starts selected,
     * which matches the initial digitalState. Both share one listener that copies the clicked
     * button's action command into digitalState.
     */
    private JPanel getControlDigitalPanel() {
        if (controlDigitalPanel == null) {

            ButtonGroup group = new ButtonGroup();

            GridBagConstraints constraints1 = new GridBagConstraints();
            constraints1.gridx = 0;
            constraints1.gridy = 1;

            GridBagConstraints constraints2 = new GridBagConstraints();
            constraints2.gridx = 0;
            constraints2.gridy = 2;

            controlDigitalPanel = new JPanel();
            controlDigitalPanel.setLayout(new GridBagLayout());
            controlDigitalPanel.setName(J1939SEngineActuatorTst.ControlType.DIGITAL.name());

            JRadioButton button = new JRadioButton(messages.msg("ActuatorTstPanel.digital_on_label"), true);
            button.setActionCommand(ON_VALUE);
            button.addActionListener(getDigitalListener());
            controlDigitalPanel.add(button, constraints1);
            group.add(button);

            button = new JRadioButton(messages.msg("ActuatorTstPanel.digital_off_label"));
            button.setActionCommand(OFF_VALUE);
            button.addActionListener(getDigitalListener());
            controlDigitalPanel.add(button, constraints2);
            group.add(button);
        }
        return controlDigitalPanel;
    }

    private ActionListener digitalListener = null;
    /**
     * Starts at ON_VALUE to match the preselected radio button. It changes only when a button
     * fires an action.
     */
    private String digitalState = ON_VALUE;

    private String getSelectedDigitalState() {
        return digitalState;
    }

    private ActionListener getDigitalListener() {
        if (digitalListener == null) {
            digitalListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    digitalState = e.getActionCommand();
                }
            };
        }
        return digitalListener;
    }

     /**
      * Runs the refresh on the event dispatch thread, because setEngine may be called from another
      * thread.
      */
     private void updateUIState() {
         SwingUtilities.invokeLater(
                 new Runnable() {
                     @Override
                     public void run() {
                         // Clearing and refilling the combo box changes its selection. The combo's
                         // own action listener turns that change into the matching card and
                         // start-button state.
                         getKOERActuatorComboBox().removeAllItems();
                         if ((getEngine() != null) && (getKOERActuatorFeature() != null)) {
                             for (STask task : getEngineTasks()) {
                                 getKOERActuatorComboBox().addItem(new TaskItem(task));
                             }
                             getKOERActuatorComboBox().setEnabled(true);
                             Object selected = getKOERActuatorComboBox().getSelectedItem();
                             // Start is enabled unless the selected task is already active. With
                             // no TaskItem selected, for example when the feature returns no
                             // tasks, the expression is true.
                             getStartButton().setEnabled(!(selected instanceof TaskItem) || !((TaskItem) selected).getTask().isActive());
                             getStopButton().setEnabled(true);
                         } else {
                             // Without a feature, all three controls are disabled. The label names
                             // either a missing engine or the detected engine's description.
                             if (getEngine() == null) {
                                 getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", messages.msg("ActuatorTstPanel.engine_not_detected")));
                             } else {
                                 getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", getEngine().getDataEngine().getDescription()));
                             }
                             getKOERActuatorComboBox().setEnabled(false);
                             getStartButton().setEnabled(false);
                             getStopButton().setEnabled(false);
                         }
                     }
                 }
                    );
    }

    /**
     * Analog card: a caption, the duty-cycle slider and a label that echoes the slider's current
     * value.
     */
    private JPanel getControlAnalogPanel() {
        if (controlAnalogPanel == null) {
            controlAnalogPanel = new JPanel();
            controlAnalogPanel.setLayout(new BorderLayout());
            controlAnalogPanel.setName(J1939SEngineActuatorTst.ControlType.ANALOG.name());
            JPanel sub = new JPanel();
            BorderLayout subLayout = new BorderLayout();
            subLayout.setHgap(5);
            sub.setLayout(subLayout);
            controlAnalogPanel.add(sub, BorderLayout.CENTER);
            sub.add(new JLabel(messages.msg("ActuatorTstPanel.duty_cycle")), BorderLayout.WEST);
            sub.add(getSlider(), BorderLayout.CENTER);
            sub.add(getSliderLabel(), BorderLayout.EAST);
        }

        return controlAnalogPanel;
    }

    /**
     * Same structure as the digital card, but clicks update onOffState. The start button reads
     * onOffState for ONOFF tests.
     */
    private JPanel getControlOnOffPanel() {
        if (controlOnOffPanel == null) {

            ButtonGroup group = new ButtonGroup();

            GridBagConstraints constraints1 = new GridBagConstraints();
            constraints1.gridx = 0;
            constraints1.gridy = 1;

            GridBagConstraints constraints2 = new GridBagConstraints();
            constraints2.gridx = 0;
            constraints2.gridy = 2;

            controlOnOffPanel = new JPanel();
            controlOnOffPanel.setLayout(new GridBagLayout());
            controlOnOffPanel.setName(J1939SEngineActuatorTst.ControlType.ONOFF.name());

            JRadioButton button = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_on_label"), true);
            button.setActionCommand(ON_VALUE);
            button.addActionListener(getOnOffListener());
            controlOnOffPanel.add(button, constraints1);
            group.add(button);

            button = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_off_label"));
            button.setActionCommand(OFF_VALUE);
            button.addActionListener(getOnOffListener());
            controlOnOffPanel.add(button, constraints2);
            group.add(button);
        }
        return controlOnOffPanel;
    }

    private ActionListener onOffListener = null;
    /**
     * Starts at ON_VALUE to match the preselected "on" button of the on/off card.
     */
    private String onOffState = ON_VALUE;

    private String getSelectedOnOffState() {
        return onOffState;
    }

    private ActionListener getOnOffListener() {
        if (onOffListener == null) {
            onOffListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    onOffState = e.getActionCommand();
                }
            };
        }
        return onOffListener;
    }


    /**
     * A horizontal slider (orientation 0) from 5 to 95 that starts at 95. Ticks every 5 and labels
     * every 10. Each change rewrites the value label, so moving to 35 shows "35".
     */
    private JSlider getSlider() {
        if (slider == null) {
            slider = new JSlider(0, 5, 95, 95);
            slider.setMajorTickSpacing(10);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            slider.addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(ChangeEvent arg0) {
                    getSliderLabel().setText(Integer.toString(getSlider().getValue()));
                }

            });
        }
        return slider;
    }

    private JLabel getSliderLabel() {
        if (sliderLabel == null) {
            sliderLabel = new JLabel();
            // The slider already exists here, so the label starts with its initial value of 95.
            sliderLabel.setText(Integer.toString(getSlider().getValue()));
        }
        return sliderLabel;
    }

    /**
     * Any engine, including null, resets the feature. An engine without KOERActuatorFeature leaves
     * the feature null, and updateUIState then disables the controls.
     */
    @Override
    public void setEngine(SEngine e) {
        engine = e;
        if ((e != null) && (e.getFeature(KOERActuatorFeature.class) != null)) {
            setActuatorFeature(e.getFeature(KOERActuatorFeature.class));
        } else {
            setActuatorFeature(null);
        }
        updateUIState();
    }

    public SEngine getEngine() {
        return engine;
    }

    /**
     * Adds all four cards once, each under its own component name, so showCard can switch between
     * them by ControlType name.
     */
    private JPanel getJPanel() {
        if (cardPanel == null) {
            cardPanel = new JPanel();
            cardPanel.setLayout(new CardLayout());
            cardPanel.setName("jPanel");
            cardPanel.add(getControlNonePanel(), getControlNonePanel().getName());
            cardPanel.add(getControlDigitalPanel(), getControlDigitalPanel().getName());
            cardPanel.add(getControlAnalogPanel(), getControlAnalogPanel().getName());
            cardPanel.add(getControlOnOffPanel(), getControlOnOffPanel().getName());
        }
        return cardPanel;
    }

    /**
     * Requires a non-null feature. updateUIState only calls it after checking for one.
     */
    protected STask[] getEngineTasks() {
        return getKOERActuatorFeature().getEngineTasks();
    }

    /**
     * Created disabled. The listener shows the card for the selected J1939 test's control type and
     * enables start only if that task isn't active. A selection that is not a TaskItem, such as
     * null after the list is cleared, shows the NONE card. A task of another type leaves the
     * current card in place.
     */
    private JComboBox getKOERActuatorComboBox() {
        if (actuatorComboBox == null) {
            actuatorComboBox = new JComboBox();
            actuatorComboBox.setEditable(false);
            actuatorComboBox.setEnabled(false);
            actuatorComboBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (getKOERActuatorComboBox().getSelectedItem() instanceof TaskItem) {
                        STask task = ((TaskItem) getKOERActuatorComboBox().getSelectedItem()).getTask();
                        if (task instanceof J1939SEngineActuatorTst) {
                            showCard(((J1939SEngineActuatorTst) task).getControlType());
                        }
                        getStartButton().setEnabled(!task.isActive());
                    } else {
                        showCard(J1939SEngineActuatorTst.ControlType.NONE);
                    }
                }
            });
        }
        return actuatorComboBox;
    }

    private KOERActuatorFeature getKOERActuatorFeature() {
        return actuatorFeature;
    }

    private void setActuatorFeature(KOERActuatorFeature actuatorFeature) {
        this.actuatorFeature = actuatorFeature;
    }

    /**
     * Wraps a task so the combo box displays the task's name through toString while the task
     * itself stays reachable.
     */
    private static class TaskItem {
        private STask task;

        TaskItem(STask task) {
            this.task = task;
        }

        public String toString() {
            return getTask().getName();
        }

        public STask getTask() {
            return task;
        }
    }

    /**
     * The last card shown, used by showCard to skip repeat switches. It stays null until the first
     * showCard call.
     */
    private J1939SEngineActuatorTst.ControlType controlType = null;

    /**
     * Null types and the card already showing are ignored. For example, selecting two ANALOG tests
     * in a row switches cards only for the first.
     */
    private void showCard(J1939SEngineActuatorTst.ControlType controls) {
        if ((controls != null) && (controlType != controls)) {
            ((CardLayout) getJPanel().getLayout()).show(getJPanel(), controls.name());
            controlType = controls;
        }
    }


}
