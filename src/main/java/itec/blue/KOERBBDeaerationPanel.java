/*
 * Shows an actuator test screen for the engine given to setEngine. A combo box lists the tasks of
 * the engine's KOERBBDeaerationFeature. A card panel swaps in the control that matches the
 * selected test's control type: nothing, a digital radio pair, an on/off radio pair or a
 * duty-cycle slider. setEngine stores the engine and feature and queues updateUIState on the event
 * thread, which refills the combo box and sets what is enabled. Pressing start turns the chosen
 * control into a duty cycle and runs the test on a new thread; the shared task listener or the
 * failure path then re-enables the button.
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
import itec.v.elec.engine.feature.KOERBBDeaerationFeature;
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

import org.apache.log4j.Logger;

/**
 * This class describes the actuator test panel view. The user is requested to
 * specify the actuator and operation to control and to set the control state.
 * Then the test start when the user press the Start Test button.
 */
public class KOERBBDeaerationPanel extends JPanel implements
                                 com.torriza.serviceframework.sessions.Element.Provider<KOERBBDeaerationPanel>, SEngineConsumer {
    /**
     * Resource bundle lookup for every visible text in the panel; some keys take an argument that
     * msg fills into the message.
     */
    private static final Messages   messages          = Messages.getMessages(Resources.class);
    /**
     * Action commands of the "on" and "off" radio buttons; the start handler compares the stored
     * selection with onValue to choose the duty cycle.
     */
    private static final String onValue = "on";
    private static final String offValue = "off";
    private static final Logger     logger            = Logger.getLogger(KOERBBDeaerationPanel.class);
    /**
     * Created once by getTaskListener, so addListener and removeListener always receive the same
     * instance.
     */
    private STask.Listener            taskListener;
    /**
     * Describes the panel in the context of a current session hierarchy.
     */
    static public class IDTElement extends Panel<KOERBBDeaerationPanel> {
        public IDTElement() {
        }
        
        public IDTElement(KOERBBDeaerationPanel panel) {
            super(panel);
        }
        
        @Override
        public KOERBBDeaerationPanel allocate() {
            KOERBBDeaerationPanel panel = super.allocate();
            return panel;
        }
    }
    
    /**
     * Lazily builds the single listener. Only completed() acts, and only for
     * J1939SEngineActuatorTst tasks: it re-enables start, detaches the listener and stops the
     * test's timer.
     */
    private STask.Listener getTaskListener() {
        if (taskListener == null) {
            taskListener = new STask.Listener() {
                public void update(STask task) {
                }
                
                public void resultsGathered(STask task) {
                }
                
                // Synchronized on the one listener instance, so completions of different tests are
                // handled one at a time.
                public synchronized void completed(STask task) {
                	if (task instanceof J1939SEngineActuatorTst) {
                		J1939SEngineActuatorTst test = (J1939SEngineActuatorTst) task;
                		getStartButton().setEnabled(true);
                        // Detaching here matches the add made just before execute() in the start
                        // handler, so a finished test stops notifying this panel.
                        test.removeListener(getTaskListener());
                        test.getTimer().stop();
                        logger.info("Stop Timer: Test ID:" + test.getId());
                	}
                }
            };
        }
        return taskListener;
    }
    
    @Override
    public Element<KOERBBDeaerationPanel> getElement() {
        // Each call wraps this panel in a new IDTElement.
        return new IDTElement(this);
    }
    
    MapK<Integer, STask>            tasks              = new HashMapK<Integer, STask>();
    private JButton                 startButton        = null;
    private JLabel                  actuatorLabel      = null;
    private JLabel                  nonSupportedEngineLabel = null;
    private JPanel                  cardPanel          = null;
    private JComboBox<TaskItem>     actuatorComboBox   = null;
    /**
     * Last engine passed to setEngine; null means no engine, which updateUIState reports as not
     * detected.
     */
    private SEngine engine;
    /**
     * Created disabled; updateUIState and the combo listener later enable it from the selected
     * task's isActive state.
     */
    private JButton getStartButton() {
        if (startButton == null) {
            startButton = new JButton();
            startButton.setText(messages.msg("ActuatorTstPanel.start_test"));
            startButton.setEnabled(false);
                startButton.addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent arg0) {
                        // The selected TaskItem supplies the task; tasks of any other type than
                        // J1939SEngineActuatorTst are ignored by this handler.
                        STask task = ((KOERBBDeaerationPanel.TaskItem)getActuatorComboBox().getSelectedItem()).getTask();
                        if (task instanceof J1939SEngineActuatorTst) {
                            final J1939SEngineActuatorTst test = (J1939SEngineActuatorTst) task;
                            // Disabled before the test runs so the same test cannot be started
                            // twice. It is enabled again by completed(), by a start that fails or by
                            // a new selection.
                            getStartButton().setEnabled(false);
                            // Each control type maps to a duty cycle: ANALOG uses the slider value
                            // (5 to 95), DIGITAL sends 95 for on and 5 for off, ONOFF sends 1 for
                            // on and 0 for off, and NONE sets nothing. For example, a digital test
                            // with "off" chosen starts with duty cycle 5.
                            if (test.getControlType() == J1939SEngineActuatorTst.ControlType.ANALOG) {
                                test.setDutyCycle(getSlider().getValue());
                            } else if (test.getControlType() == J1939SEngineActuatorTst.ControlType.DIGITAL) {
                                if (onValue.equals(getSelectedDigitalState())) {
                                    test.setDutyCycle(95);
                                } else {
                                    test.setDutyCycle(5);
                                }
                            } else if (test.getControlType() == J1939SEngineActuatorTst.ControlType.ONOFF) {
                            	if (onValue.equals(getSelectedOnOffState())) {
                                    test.setDutyCycle(1);
                                } else {					
                                    test.setDutyCycle(0);
                                }
                            }
                            // execute() returns a response only when it finishes, so it is called
                            // on a new thread to keep the event thread free while the test starts.
                            new Thread() {
                            	public void run() {
                            		// Attached before execute() so that a completion reported
                            		// during the run reaches completed().
                            		test.addListener(getTaskListener());
                            		SResponse result = test.execute();
                            		// The completion listener stays attached only when execute()
                            		// returns a non-null successful response.
                            		if (result == null || !result.isSuccess()) {
                            			test.removeListener(getTaskListener());
                            			// Re-enabling is queued on the event thread because this
                            			// code runs on the worker thread.
                            			SwingUtilities.invokeLater(new Runnable() {
                            				public void run() {
                            					getStartButton().setEnabled(true);
                            				}
                            			});
                            		}
                            	};
                            }.start();
                        }
                        
                    }
                });
        }
        return startButton;
    }
    
    /**
     * This method initializes jLabel
     * @return javax.swing.JLabel
     */
    private JLabel getJLabel() {
        // Label beside the actuator combo box in row 0 of the layout.
        if (actuatorLabel == null) {
            actuatorLabel = new JLabel();
            actuatorLabel.setText(messages.msg("ActuatorTstPanel.actuator"));
            actuatorLabel.setName("jLabel");
        }
        return actuatorLabel;
    }
    
    /**
     * Cards of the CardLayout in getJPanel, one per control type, each named after its ControlType
     * so that showCard can pick it by name().
     */
    private JPanel controlNonePanel = null;
    private JPanel controlAnalogPanel = null;
    private JPanel controlDigitalPanel = null;
    private JPanel controlOnOffPanel = null;
                    
    private JSlider slider = null;
    private JLabel sliderLabel = null;
      
    /**
     * Feature found on the current engine, or null when there is no engine or the engine lacks
     * KOERBBDeaerationFeature; updateUIState lists tasks only when it is non-null.
     */
    private KOERBBDeaerationFeature actuatorFeature = null;  
    
    /**
     * Builds the components before registering with BlueConsumerManager, so the panel is complete
     * when engine updates begin.
     */
    public KOERBBDeaerationPanel() {
        initialize();
        // Register as a consumer to receive engine updates.
            BlueConsumerManager.registerBlueConsumer(this);
    }
    
    /**
     * This method initializes this
     * @return void
     */
    private void initialize() {
        // Layout rows: row 0 holds the label and combo box, row 1 holds the card panel spanning
        // both columns, and row 3 holds the start button spanning both columns.
        Insets insets = new Insets(5, 5, 5, 5);
        GridBagConstraints gbcLabel = new GridBagConstraints();
        gbcLabel.gridx = 0;
        gbcLabel.gridy = 0;
        gbcLabel.insets = insets;
        gbcLabel.anchor = GridBagConstraints.EAST;
        gbcLabel.weightx = 1.0D;
        
        GridBagConstraints gbcCombo = new GridBagConstraints();
        gbcCombo.gridx = 1;
        gbcCombo.gridy = 0;
        gbcCombo.insets = insets;
        gbcCombo.anchor = GridBagConstraints.WEST;
        gbcCombo.weightx = 1.0D;
        
        // A weighty of 100, while the other added rows have none, gives the card row all extra
        // height when the panel grows.
        GridBagConstraints gbcPanel = new GridBagConstraints();
        gbcPanel.gridx = 0;
        gbcPanel.weightx = 100;
        gbcPanel.weighty = 100;
        gbcPanel.anchor = GridBagConstraints.NORTH;
        gbcPanel.gridy = 1;
        gbcPanel.gridwidth = 2;
        gbcPanel.insets = insets;

        GridBagConstraints gbcStartBtn = new GridBagConstraints();
        gbcStartBtn.gridx = 0;
        gbcStartBtn.gridy = 3;
        gbcStartBtn.gridwidth = 2;
        gbcStartBtn.insets = insets;
        gbcPanel.anchor = GridBagConstraints.CENTER;
        
        GridBagConstraints timerPanel = new GridBagConstraints();
        timerPanel.gridx = 0;
        timerPanel.weightx = 100;
        timerPanel.weighty = 100;
        timerPanel.anchor = GridBagConstraints.NORTH;
        timerPanel.gridy = 2;
        timerPanel.gridwidth = 2;
        timerPanel.insets = insets;
        
        setSize(200, 220);
        setLayout(new GridBagLayout());
        setName("ActuatorTestPanel");
        add(getJLabel(), gbcLabel);
        add(getActuatorComboBox(), gbcCombo);
        add(getJPanel(), gbcPanel);
        // Shows the NONE card and records it as currentControl before any task is selected.
        showCard(J1939SEngineActuatorTst.ControlType.NONE);
        add(getStartButton(), gbcStartBtn);
    }
    
    /**
     * This method initializes the label shown when the engine is not supported
     *
     * @return javax.swing.JLabel
     */
    
    private JLabel getNonSupportedEngineLbl(){
        // Its text is set by updateUIState, naming the engine's description or a not-detected
        // message.
        if (nonSupportedEngineLabel == null) {
            nonSupportedEngineLabel = new JLabel();
            nonSupportedEngineLabel.setFont(new Font("Dialog", Font.BOLD, 18));
        }
        return nonSupportedEngineLabel;
    }
                    
    /**
     * Card for the NONE control type; it holds only the unsupported-engine label.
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
     * Two grouped radio buttons, "on" (selected at start) and "off", with action commands onValue
     * and offValue; both share getDigitalListener, which records the command.
     */
    private JPanel getControlDigitalPanel() {
        if (controlDigitalPanel == null) {
            // radio button group
            ButtonGroup group = new ButtonGroup();
            // first item
            GridBagConstraints gbc1 = new GridBagConstraints();
            gbc1.gridx = 0;
            gbc1.gridy = 1;
            // second item
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.gridy = 2;
            // panel
            controlDigitalPanel = new JPanel();
            controlDigitalPanel.setLayout(new GridBagLayout());
            controlDigitalPanel.setName(J1939SEngineActuatorTst.ControlType.DIGITAL.name());
            // buttons
            JRadioButton button = new JRadioButton(messages.msg("ActuatorTstPanel.digital_on_label"), true);
            button.setActionCommand(onValue);
            button.addActionListener(getDigitalListener());
            controlDigitalPanel.add(button, gbc1);
            group.add(button);
            button = new JRadioButton(messages.msg("ActuatorTstPanel.digital_off_label"));
            button.setActionCommand(offValue);
            button.addActionListener(getDigitalListener());
            controlDigitalPanel.add(button, gbc2);
            group.add(button);
        }
        return controlDigitalPanel;
    }
    
    private ActionListener digitalListener = null;

    /**
     * Starts as onValue to match the preselected "on" button; it is not reset when another task is
     * chosen, so the last choice carries over.
     */
    private String selectedDigitalState = onValue;
    
    private String getSelectedDigitalState() {
        return selectedDigitalState;
    }
    
    private ActionListener getDigitalListener() {
        if (digitalListener == null) {
            digitalListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectedDigitalState = e.getActionCommand();
                }
            };
        }
        return digitalListener;
    }
    
    /**
     * Queued with invokeLater so the Swing changes run on the event thread, whichever thread calls
     * setEngine.
     */
    private void updateUIState() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Clearing first makes each engine change rebuild the list from the feature.
                // Adding into the empty list selects the first task, which fires the combo
                // listener and shows that task's card.
                getActuatorComboBox().removeAllItems();
                if (getEngine() != null && getActuatorFeature() != null) {
                    for (STask task : getEngineTasks()) {
                        getActuatorComboBox().addItem(new TaskItem(task));
                    }
                    getActuatorComboBox().setEnabled(true);
                    Object selected = getActuatorComboBox().getSelectedItem();
                    // Start is disabled only when a selected task is already active; for example,
                    // a running test left selected keeps the button off.
                    getStartButton().setEnabled(!(selected instanceof TaskItem) || !((TaskItem) selected).getTask().isActive());
                } else {
                	// A missing engine and an engine without the feature get different wording in
                	// the same unsupported-engine message.
                	if(getEngine() == null){
                		getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", messages.msg("ActuatorTstPanel.engine_not_detected")));
                	}else{
                		getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", getEngine().getDataEngine().getDescription()));
                	}
                    getActuatorComboBox().setEnabled(false);
                    getStartButton().setEnabled(false);
                }
            }
        });
    }
    
    /**
     * This method creates initializes the control panel with the analog control
     *
     * @return javax.swing.JPanel
     */
    private JPanel getControlAnalogPanel() {
        // Duty-cycle label, slider and value label laid out west to east with a 5-pixel gap.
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
     * This method creates initializes the control panel with the on/off control
     *
     * @return javax.swing.JPanel
     */
    private JPanel getControlOnOffPanel() {
        // Same layout as the digital card, but its state goes to selectedOnOffState, which the
        // start handler turns into 1 or 0 rather than 95 or 5.
        if (controlOnOffPanel == null) {
            // radio button group
            ButtonGroup group = new ButtonGroup();
            // first item
            GridBagConstraints gbc1 = new GridBagConstraints();
            gbc1.gridx = 0;
            gbc1.gridy = 1;
            // second item
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 0;
            gbc2.gridy = 2;
            // panel
            controlOnOffPanel = new JPanel();
            controlOnOffPanel.setLayout(new GridBagLayout());
            controlOnOffPanel.setName(J1939SEngineActuatorTst.ControlType.ONOFF.name());
            // buttons
            JRadioButton button = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_on_label"), true);
            button.setActionCommand(onValue);
            button.addActionListener(getOnOffListener());
            controlOnOffPanel.add(button, gbc1);
            group.add(button);
            button = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_off_label"));
            button.setActionCommand(offValue);
            button.addActionListener(getOnOffListener());
            controlOnOffPanel.add(button, gbc2);
            group.add(button);
        }
        return controlOnOffPanel;
    }
    
    private ActionListener onOffListener = null;

    /**
     * Begins as onValue to match the preselected "on" button, and keeps the last choice across
     * task changes.
     */
    private String selectedOnOffState = onValue;
    
    private String getSelectedOnOffState() {
        return selectedOnOffState;
    }
    
    private ActionListener getOnOffListener() {
        if (onOffListener == null) {
            onOffListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    selectedOnOffState = e.getActionCommand();
                }
            };
        }
        return onOffListener;
    }
    
    /**
     * This method initializes the slider
     * @return javax.swing.JSlider
     */
    private JSlider getSlider() {
        if (slider == null) {
            // Horizontal slider from 5 to 95 starting at 95, so an analog test never gets a duty
            // cycle outside that range.
            slider = new JSlider(0, 5, 95, 95);
            slider.setMajorTickSpacing(10);
            slider.setMinorTickSpacing(5);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
                slider.addChangeListener(new javax.swing.event.ChangeListener() {
                    public void stateChanged(javax.swing.event.ChangeEvent arg0) {
                        // Keeps the number beside the slider equal to the value the start handler
                        // will send.
                        getSliderLabel().setText(Integer.toString(getSlider().getValue()));
                    }
                });
        }
        return slider;
    }
    
    /**
     * This method initializes the slider label
     * @return javax.swing.JLabel
     */
    private JLabel getSliderLabel() {
        if (sliderLabel == null) {
            sliderLabel = new JLabel();
            // Starts with the slider's initial value, 95.
            sliderLabel.setText(Integer.toString(getSlider().getValue()));
        }
        return sliderLabel;
    }
    
    /*
     * Integration methods 
     */
    public void setEngine (SEngine newEngine) {
        // Stores the engine, then either takes its KOERBBDeaerationFeature or clears the feature
        // when the engine is null or lacks it, and refreshes the view.
        engine = newEngine;
        if (newEngine != null && newEngine.getFeature(KOERBBDeaerationFeature.class) != null) {
            setActuatorFeature(newEngine.getFeature(KOERBBDeaerationFeature.class));
        } else {
            setActuatorFeature(null);
        }
        updateUIState();
    }
    
    public SEngine getEngine () {
        return engine;
    }
    	
    private JPanel getJPanel() {
        // Cards are added under their panel names, which are the ControlType names that showCard
        // passes to CardLayout.show. The NONE card is added first, so it is the one visible at
        // start.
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
     * Assumes a non-null feature; updateUIState calls it only after checking getActuatorFeature().
     */
    protected STask[] getEngineTasks() {
        return getActuatorFeature().getEngineTasks();
    }
    
    /**
     * Starts disabled and non-editable; updateUIState enables it once tasks are listed.
     */
    private JComboBox<TaskItem> getActuatorComboBox() {
        if (actuatorComboBox == null) {
            actuatorComboBox = new JComboBox<TaskItem>();
            actuatorComboBox.setEditable(false);
            actuatorComboBox.setEnabled(false);
            actuatorComboBox.addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    // A null selection, as when the list is empty, shows the NONE card that
                    // carries the unsupported-engine message.
                    if(getActuatorComboBox().getSelectedItem() instanceof TaskItem) {
                        STask task = ((TaskItem)getActuatorComboBox().getSelectedItem()).getTask();
                        // Only J1939SEngineActuatorTst tasks change the card, while the start
                        // button follows the task's isActive state for any task type.
                        if (task instanceof J1939SEngineActuatorTst) {
                            showCard(((J1939SEngineActuatorTst)task).getControlType());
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
    
    private KOERBBDeaerationFeature getActuatorFeature() {
        return actuatorFeature;
    }
    
    private void setActuatorFeature(KOERBBDeaerationFeature actuatorFeature) {
        this.actuatorFeature = actuatorFeature;
    }
    
    /**
     * Wraps a task so that the combo box displays its getName() through toString().
     */
    private static class TaskItem {
        private STask task;
        
        TaskItem(STask task){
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
     * Last card shown; null until initialize shows NONE.
     */
    private J1939SEngineActuatorTst.ControlType currentControl = null;
    
    /**
     * Ignores null and skips the CardLayout call when the requested card is already showing.
     */
    private void showCard(J1939SEngineActuatorTst.ControlType controls) {
        // checks whether the controls needs to change
        if(controls != null && currentControl != controls){
            ((CardLayout)getJPanel().getLayout()).show(getJPanel(), controls.name());
            currentControl = controls;
        }
    }
}
