/*
 * Swing panel that lets a user pick one of the engine's actuator tasks, set its parameters and run
 * it. setEngine stores the engine and its ActuatorFeature, then updateUIState refills the combo
 * box on the event thread with the feature's tasks. When there is no engine or no feature, it
 * shows a message card and disables the controls instead. Picking an item switches a CardLayout to
 * the card named after the task's control type. The start button copies the timer slider and the
 * card's value into the task, then runs it on a background thread, and one shared task listener
 * re-enables the button when the test completes.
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
import itec.v.elec.engine.feature.ActuatorFeature;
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
 * Panel for running J1939 engine actuator tests.
 */
@SuppressWarnings("serial")
public class ActuatorTstPanel extends javax.swing.JPanel implements Element.Provider<ActuatorTstPanel>, SEngineConsumer
{

	/**
	 * Every label, button text and message in the panel is looked up by key through this one
	 * bundle.
	 */
	private static final Messages messages = Messages.getMessages(Resources.class);
	
	/**
	 * Action commands of the on and off radio buttons in both the digital and the on/off cards;
	 * the start button compares the stored command with ON to choose the duty cycle.
	 */
	private static final String ON = "on";
	private static final String OFF = "off";
	
	private static final Logger logger = org.apache.log4j.Logger.getLogger(ActuatorTstPanel.class);
	
	/**
	 * Built lazily once and shared by every test this panel starts, so the addListener and
	 * removeListener calls all pass the same instance.
	 */
	private STask.Listener taskListener;
	
	/**
	 * Session element that restores this panel.
	 */
	public static class IDTElement extends Panel<ActuatorTstPanel>
	{
		public IDTElement()
		{
		}

		/**
		 * Binds the session element to an existing panel; the no-argument constructor leaves that
		 * to the Panel base class.
		 */
		public IDTElement(ActuatorTstPanel midTestPanel)
		{
			super(midTestPanel);
		}

		@Override
		public ActuatorTstPanel allocate()
		{
			ActuatorTstPanel actuatorTestPanel = super.allocate();
			return actuatorTestPanel;
		}
	}
	
	/**
	 * This method manages the listener for task.
	 * @return the listener that re-enables the start button when a test completes
	 */
	private STask.Listener getTaskListener(){
		// Lazy creation keeps a single listener instance for the panel's whole life.
		if (taskListener == null){
			taskListener = new STask.Listener(){

				public void update(STask task){
				}

				public void resultsGathered(STask task){
				}
				
				// Only J1939SEngineActuatorTst tasks are handled: the start button comes back, the
				// shared listener is detached (the start button attaches it again on the next run)
				// and the task's timer is stopped.
				public synchronized void completed(STask task){
					if (task instanceof J1939SEngineActuatorTst){
						J1939SEngineActuatorTst t = (J1939SEngineActuatorTst)task;
						getStartButton().setEnabled(true);
						t.removeListener(taskListener);
						t.getTimer().stop();
						logger.info("Stop Timer: Test ID:" + t.getId());
					}
				}
				
			};
		}
		return taskListener;
	}

	/**
	 * Returns the session element for this panel.
	 */
	@Override
	public Element<ActuatorTstPanel> getElement()
	{
		// Each call wraps this same panel in a new IDTElement.
		return new IDTElement(this);
	}
	
	MapK<Integer, STask> tasksById = new HashMapK<Integer, STask>();
	
	/**
	 * This method initializes startButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getStartButton()
	{
		// The button starts disabled; updateUIState and the combo box listener enable it once a
		// task is listed and not active.
		if (startButton == null){
			startButton = new JButton();
			startButton.setText(messages.msg("ActuatorTstPanel.start_test"));
			startButton.setEnabled(false);
			startButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Reads the task behind the selected combo item; a task of any other type
					// leaves the button and task untouched.
					final STask task = ((TaskItem) getActuatorComboBox().getSelectedItem()).getTask();
				
					if (task instanceof J1939SEngineActuatorTst){
						final J1939SEngineActuatorTst t = (J1939SEngineActuatorTst) task;
						// Disabled before the run starts so a second click cannot launch the same
						// test twice; it is re-enabled by the task listener's completed callback,
						// or when the test does not start.
						getStartButton().setEnabled(false);
						// The time offset always comes from the timer slider (0 to 15). The duty
						// cycle depends on the control type: ANALOG takes the slider value, e.g.
						// 45 gives setDutyCycle(45). DIGITAL sends 95 for on and 5 for off, ONOFF
						// sends 1 or 0. NONE sets no duty cycle.
						t.setTimeOffset(getSliderTime().getValue());
						if(t.getControlType() == J1939SEngineActuatorTst.ControlType.ANALOG){
							t.setDutyCycle(getSlider().getValue());
						}else if(t.getControlType() == J1939SEngineActuatorTst.ControlType.DIGITAL){
							if(ON.equals(getSelectedDigitalState()))
								t.setDutyCycle(95);
							else
								t.setDutyCycle(5);
						}else if(t.getControlType() == J1939SEngineActuatorTst.ControlType.ONOFF){
							if(ON.equals(getSelectedOnOffState()))
								t.setDutyCycle(1);
							else
								t.setDutyCycle(0);
						}
						
						// The test runs off the Swing event thread so the GUI stays responsive
						// while it executes. The completion listener is attached before the run,
						// so a test that ends at once is heard, and detached again when the test
						// does not start.
						new Thread(){
							public void run(){
								t.addListener(getTaskListener());
								// execute blocks this background thread; a null or unsuccessful
								// response counts as a test that did not start.
								SResponse response = t.execute();
								if (response == null || !response.isSuccess()){
									t.removeListener(getTaskListener());
									// The re-enable is queued on the Swing event thread because
									// this code runs on the worker thread.
									SwingUtilities.invokeLater(new Runnable(){
										public void run(){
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
	 * This method initializes jLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel()
	{
		if (actuatorLabel == null)
		{
			actuatorLabel = new JLabel();
			actuatorLabel.setText(messages.msg("ActuatorTstPanel.actuator"));
			actuatorLabel.setName("jLabel");
		}
		return actuatorLabel;
	}

	/**
	 * One card per control type; each is named after its ControlType so showCard can select it by
	 * name.
	 */
	private JPanel nonePanel = null;
	private JPanel analogPanel = null;
	private JPanel digitalPanel = null;
	private JPanel onOffPanel = null;

	private JSlider dutyCycleSlider = null;
	private JLabel dutyCycleLabel = null;
	private JLabel actuatorLabel = null;
	private JLabel nonSupportedLabel = null;
	
	private JPanel cardPanel = null;
	private JComboBox actuatorComboBox = null;
	/**
	 * Set only through setEngine; null when no engine is connected.
	 */
	private SEngine engine;
	private JButton startButton = null;
	/**
	 * Null when there is no engine or the engine lacks the feature; getEngineTasks needs it
	 * non-null.
	 */
	private ActuatorFeature actuatorFeature = null;
	private JSlider timerSlider = null;
	private JLabel timerLabel = null;
	
	/**
	 * This is the default constructor
	 */
	public ActuatorTstPanel()
	{
		super();
		// Components are built before the panel registers itself as an engine consumer.
		initialize();
		BlueConsumerManager.registerBlueConsumer(this);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize()
	{
		// Grid rows: 0 holds the label and combo box, 1 the card panel across both columns, 2 the
		// timer panel, 3 the start button; rows 1 and 2 carry weight 100 and take the spare space.
		Insets insets = new Insets(5, 5, 5, 5);
		GridBagConstraints actuatorLabelC = new GridBagConstraints();
		actuatorLabelC.gridx = 0;
		actuatorLabelC.gridy = 0;
		actuatorLabelC.insets = insets;
		actuatorLabelC.anchor = GridBagConstraints.EAST;
		actuatorLabelC.weightx = 1;
		

		GridBagConstraints actuatorComboBoxC = new GridBagConstraints();
		actuatorComboBoxC.gridx = 1;
		actuatorComboBoxC.gridy = 0;
		actuatorComboBoxC.insets = insets;
		actuatorComboBoxC.anchor = GridBagConstraints.WEST;
		actuatorComboBoxC.weightx = 1;

		GridBagConstraints jPanelC = new GridBagConstraints();
		jPanelC.gridx = 0;
		jPanelC.weightx = 100;
		jPanelC.weighty = 100;
		jPanelC.anchor = GridBagConstraints.NORTH;
		jPanelC.gridy = 1;
		jPanelC.gridwidth = 2;
		jPanelC.insets = insets;

		GridBagConstraints startButtonC = new GridBagConstraints();
		startButtonC.gridx = 0;
		startButtonC.gridy = 3;
		startButtonC.gridwidth = 2;
		startButtonC.insets = insets;
		jPanelC.anchor = GridBagConstraints.CENTER;
		
		
		GridBagConstraints timerPanel = new GridBagConstraints();
		timerPanel.gridx = 0;
		timerPanel.weightx = 100;
		timerPanel.weighty = 100;
		timerPanel.anchor = GridBagConstraints.NORTH;
		timerPanel.gridy = 2;
		timerPanel.gridwidth = 2;
		timerPanel.insets = insets;
		
		this.setSize(200, 220);
		this.setLayout(new GridBagLayout());
		this.setName("ActuatorTestPanel");
		this.add(getJLabel(), actuatorLabelC);
		this.add(getActuatorComboBox(), actuatorComboBoxC);
		this.add(getJPanel(), jPanelC);
		this.add(getTimerOffSetPanel(), timerPanel);

		// Starts on the NONE card, which also records it as currentCard.
		showCard(J1939SEngineActuatorTst.ControlType.NONE);
		
		this.add(getStartButton(), startButtonC);
		
	}
	
	JPanel timerPanel = null;
	
	/**
	 * Timer row: caption on the left, slider in the centre, live value on the right.
	 */
	private JPanel getTimerOffSetPanel(){
		
		if(timerPanel == null){
			timerPanel = new JPanel();
			timerPanel.setLayout(new BorderLayout());
			timerPanel.setName(J1939SEngineActuatorTst.ControlType.ANALOG.name());
			JPanel sub=new JPanel();
			BorderLayout subLayout = new BorderLayout();
			subLayout.setHgap(5);
			sub.setLayout(subLayout);
			timerPanel.add(sub, BorderLayout.CENTER);
			sub.add(new JLabel(messages.msg("KOERActuatorTstPanel.timer")), BorderLayout.WEST);
			sub.add(getSliderTime(), BorderLayout.CENTER);
			sub.add(getSliderLabelTime(), BorderLayout.EAST);
			

		}
		return timerPanel;
	}
	
	private JLabel getSliderLabelTime(){
		if (timerLabel == null)
		{
			timerLabel = new JLabel();
			// Shows the slider's starting value, 0.
			timerLabel.setText(Integer.toString(getSliderTime().getValue()));
		}
		return timerLabel;
	}
	
	private JSlider getSliderTime()
	{
		if (timerSlider == null)
		{
			// Horizontal slider from 0 to 15 starting at 0; major ticks every 5 put labels at 0,
			// 5, 10 and 15.
			timerSlider = new JSlider(0,0 , 15, 0);
			timerSlider.setMajorTickSpacing(5);
			timerSlider.setPaintTicks(true);
			timerSlider.setPaintLabels(true);
			timerSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					// Keeps the value label equal to the slider's value as it moves.
					getSliderLabelTime().setText(Integer.toString(getSliderTime().getValue()));
				}
			});
		}
		return timerSlider;
	}

	
	
	private JLabel getNonSupportedEngineLbl()
	{

		if (nonSupportedLabel == null)
		{

			// The text stays empty until updateUIState writes the not-supported message.
			nonSupportedLabel = new JLabel();
			
			nonSupportedLabel.setFont(new java.awt.Font("Dialog", Font.BOLD, 18));


		}
		
		return nonSupportedLabel;
	}
	
	

	/**
	 * This method initializes nonePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getControlNonePanel()
	{
		if (nonePanel == null)
		{
			nonePanel = new JPanel();
			// A GridBagLayout with one default-constrained child centres the message label.
			nonePanel.setLayout(new GridBagLayout());
			nonePanel.setName(J1939SEngineActuatorTst.ControlType.NONE.name());
			nonePanel.add(getNonSupportedEngineLbl());
			
		}
		return nonePanel;
	}
	
	/**
	 * This method initializes digitalPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getControlDigitalPanel()
	{
		if (digitalPanel == null){
			
			// The group makes on and off exclusive; on is preselected, matching the ON default of
			// selectedDigitalState.
			ButtonGroup group = new ButtonGroup();
			
			GridBagConstraints ongbc = new GridBagConstraints();
			ongbc.gridx = 0;
			ongbc.gridy = 1;
			
			GridBagConstraints offgbc = new GridBagConstraints();
			offgbc.gridx = 0;
			offgbc.gridy = 2;
			
			
			digitalPanel = new JPanel();
			digitalPanel.setLayout(new GridBagLayout());
			
			digitalPanel.setName(J1939SEngineActuatorTst.ControlType.DIGITAL.name());
			JRadioButton onRadioBtn = new JRadioButton(messages.msg("ActuatorTstPanel.digital_on_label"), true );
			onRadioBtn.setActionCommand(ON);
			onRadioBtn.addActionListener(getDigitalListener());
			digitalPanel.add(onRadioBtn,ongbc );
			group.add(onRadioBtn);

			
			JRadioButton offRadioBtn = new JRadioButton(messages.msg("ActuatorTstPanel.digital_off_label"));
			offRadioBtn.setActionCommand(OFF);
			offRadioBtn.addActionListener(getDigitalListener());
			digitalPanel.add(offRadioBtn, offgbc);
			group.add(offRadioBtn);
			
		}
		return digitalPanel;
	}

	private ActionListener digitalListener = null;
	/**
	 * Default matches the preselected on button; the value lasts across task switches, so every
	 * digital task shares it.
	 */
	private String selectedDigitalState = ON; 
	
	private String getSelectedDigitalState() {
		return selectedDigitalState;
	}
	
	/**
	 * Returns the listener that records the selected digital state.
	 * 
	 * @return ActionListener
	 */
	private ActionListener getDigitalListener()
	{
		if (digitalListener == null)
		{
			digitalListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Stores ON or OFF, the action command of the clicked radio button.
					selectedDigitalState = e.getActionCommand();
				}
			};
		}
		return digitalListener;
	}
	
	private void updateUIState(){
		// The widget changes run later on the Swing event thread, not inside the caller of
		// updateUIState.
		SwingUtilities.invokeLater(new Runnable(){

			public void run(){
				// Clearing empties the selection and adding the first task selects it, so the
				// combo box listener switches the card to match.
				getActuatorComboBox().removeAllItems();
				// No engine gives a "not detected" message, an engine without the feature gives
				// its description; either way the combo box and start button are disabled.
				if ((getEngine() == null) || (getActuatorFeature() == null)){
					if (getEngine() == null)
						getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", messages.msg("ActuatorTstPanel.engine_not_detected")) );
					else
						getNonSupportedEngineLbl().setText(messages.msg("ActuatorTstPanel.non_supported_engine", getEngine().getDataEngine().getDescription()));
					
					getActuatorComboBox().setEnabled(false);
					getStartButton().setEnabled(false);
					}
				else{
					for (STask task : getEngineTasks()){
						getActuatorComboBox().addItem(new TaskItem(task));
					}
					getActuatorComboBox().setEnabled(true);
					Object selected = getActuatorComboBox().getSelectedItem();
					// Start is enabled unless the selected task is already active; with an empty
					// task list nothing is selected and the expression is true.
					getStartButton().setEnabled(!(selected instanceof TaskItem) || !((TaskItem) selected).getTask().isActive());
					}
			}
		});
	}
	
	/**
	 * This method initializes analogPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getControlAnalogPanel()
	{
		if (analogPanel == null){
			analogPanel = new JPanel();
			analogPanel.setLayout(new BorderLayout());
			// Analog card: duty cycle caption, slider and live value label in one row.
			analogPanel.setName(J1939SEngineActuatorTst.ControlType.ANALOG.name());
			JPanel sub=new JPanel();
			BorderLayout subLayout = new BorderLayout();
			subLayout.setHgap(5);
			sub.setLayout(subLayout);
			analogPanel.add(sub, BorderLayout.CENTER);
			sub.add(new JLabel(messages.msg("ActuatorTstPanel.duty_cycle")), BorderLayout.WEST);
			sub.add(getSlider(), BorderLayout.CENTER);
			sub.add(getSliderLabel(), BorderLayout.EAST);
		}
		return analogPanel;
	}
	
	/**
	 * This method initializes onOffPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getControlOnOffPanel()
	{
		if (onOffPanel == null){
			
			// Same layout as the digital card, but with its own listener and stored state.
			ButtonGroup group = new ButtonGroup();
			
			GridBagConstraints ongbc = new GridBagConstraints();
			ongbc.gridx = 0;
			ongbc.gridy = 1;
			
			GridBagConstraints offgbc = new GridBagConstraints();
			offgbc.gridx = 0;
			offgbc.gridy = 2;
			
			
			onOffPanel = new JPanel();
			onOffPanel.setLayout(new GridBagLayout());
			
			onOffPanel.setName(J1939SEngineActuatorTst.ControlType.ONOFF.name());

			JRadioButton onRadioBtn = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_on_label"), true );
			onRadioBtn.setActionCommand(ON);
			onRadioBtn.addActionListener(getOnOffListener());
			onOffPanel.add(onRadioBtn,ongbc );
			group.add(onRadioBtn);

			
			JRadioButton offRadioBtn = new JRadioButton(messages.msg("ActuatorTstPanel.onoff_off_label"));
			offRadioBtn.setActionCommand(OFF);
			offRadioBtn.addActionListener(getOnOffListener());
			onOffPanel.add(offRadioBtn, offgbc);
			group.add(offRadioBtn);

		}
		return onOffPanel;
	}

	private ActionListener onOffListener = null;
	/**
	 * Default matches the preselected on button of the on/off card.
	 */
	private String selectedOnOffState = ON;
	
	private String getSelectedOnOffState() {
		return selectedOnOffState;
	}
	
	/**
	 * Returns the listener that records the selected on/off state.
	 * 
	 * @return ActionListener
	 */
	private ActionListener getOnOffListener()
	{
		if (onOffListener == null)
		{
			onOffListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					selectedOnOffState = e.getActionCommand();
				}
			};
		}
		return onOffListener;
	}
	
	private JSlider getSlider()
	{
		if (dutyCycleSlider == null)
		{
			// Horizontal slider from 5 to 95 starting at 95, so an analog duty cycle stays within
			// 5 to 95. Major ticks every 10 put labels at 5, 15, and so on up to 95.
			dutyCycleSlider = new JSlider(0,5 , 95, 95);
			dutyCycleSlider.setMajorTickSpacing(10);
			dutyCycleSlider.setMinorTickSpacing(5);
			dutyCycleSlider.setPaintTicks(true);
			dutyCycleSlider.setPaintLabels(true);
			dutyCycleSlider.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					getSliderLabel().setText(Integer.toString(getSlider().getValue()));
				}
			});
		}
		return dutyCycleSlider;
	}

	private JLabel getSliderLabel()
	{
		if (dutyCycleLabel == null)
		{
			dutyCycleLabel = new JLabel();
			dutyCycleLabel.setText(Integer.toString(getSlider().getValue()));
		}
		return dutyCycleLabel;
	}

	@Override
	public void setEngine(SEngine e)
	{
		engine = e;
		// A null engine and an engine without the feature both clear the feature before the UI
		// refresh.
		if ((e == null) || (e.getFeature(ActuatorFeature.class) == null)){
			setActuatorFeature(null);
		}else{
			setActuatorFeature(e.getFeature(ActuatorFeature.class));
		}
		updateUIState();
	}

	public SEngine getEngine()
	{
		return engine;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel()
	{
		if (cardPanel == null)
		{
			cardPanel = new JPanel();
			cardPanel.setLayout(new CardLayout());
			cardPanel.setName("jPanel");
			// Each card is added under its own name, the key showCard passes to CardLayout.show.
			cardPanel.add(getControlNonePanel(), getControlNonePanel().getName());
			cardPanel.add(getControlDigitalPanel(), getControlDigitalPanel().getName());
			cardPanel.add(getControlAnalogPanel(), getControlAnalogPanel().getName());
			cardPanel.add(getControlOnOffPanel(), getControlOnOffPanel().getName());
		}
		return cardPanel;
	}
	
	/**
	 * Assumes a non-null feature; updateUIState calls it only after checking that.
	 */
	protected STask[] getEngineTasks(){
		return getActuatorFeature().getEngineTasks();
	}


	/**
	 * This method initializes jComboBox
	 * 
	 * @return javax.swing.JComboBox
	 */
	private JComboBox getActuatorComboBox()
	{
		if (actuatorComboBox == null)
		{
			actuatorComboBox = new JComboBox();
			actuatorComboBox.setEditable(false);
			actuatorComboBox.setEnabled(false);
			// Fires on each selection change, including those caused by removeAllItems and
			// addItem.
			actuatorComboBox.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// A TaskItem selection shows its control-type card and enables start unless
					// the task is active; anything else, such as null after clearing, shows NONE.
					if (getActuatorComboBox().getSelectedItem() instanceof TaskItem){
						STask task = ((TaskItem)getActuatorComboBox().getSelectedItem()).getTask();
						if (task instanceof J1939SEngineActuatorTst){
							showCard(((J1939SEngineActuatorTst)task).getControlType());
						}
						getStartButton().setEnabled(!task.isActive());
					}else{
						showCard(J1939SEngineActuatorTst.ControlType.NONE);
					}
				}
			});
		}
		return actuatorComboBox;
	}
	
	private ActuatorFeature getActuatorFeature(){
		return actuatorFeature;
	}
	
	private void setActuatorFeature(ActuatorFeature actuatorFeature){
		this.actuatorFeature = actuatorFeature;
	}
	
	/**
	 * The combo box shows each item through toString, which is the task's name.
	 */
	private static class TaskItem{
		private STask task;
		
		TaskItem(STask task){
			this.task = task;
		}
		
		public String toString(){
			return getTask().getName();
		}

		/**
		 * @return the wrapped task
		 */
		public STask getTask() {
			return task;
		}
	}

	/**
	 * Last card shown; null until the first showCard.
	 */
	private J1939SEngineActuatorTst.ControlType currentCard = null;

	private void showCard(J1939SEngineActuatorTst.ControlType controls)
	{
		// Skips null and repeat requests; selecting two analog tasks in a row switches the card
		// only once.
		if ((controls != null) && (currentCard != controls) ){
			((java.awt.CardLayout) getJPanel().getLayout()).show(getJPanel(), controls.name());
			currentCard = controls;
		}
	}

}
