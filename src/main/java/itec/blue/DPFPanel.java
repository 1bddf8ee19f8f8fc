/*
 * Shows a service form for a diesel particulate filter's serial number and date, or a message card
 * when the engine is missing or lacks DPFFeature; setEngine picks the card and binds the two text
 * fields to the feature's parameters. A caret listener marks each field dirty when its text
 * differs from the stored value and has the required length, and enables the button when either
 * field is dirty. The button starts a background thread that copies the texts into the parameters
 * and programs them through SParameters.programParameterLoop under a progress monitor, then
 * refreshes the fields. The constructor builds the components before it registers the panel with
 * BlueConsumerManager.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.util.ServiceMaxxLogger;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.swing.BlueProgressListenerMonitor;
import itec.swing.OffCenterLayout;
import itec.swing.UpdatingParameterTextField;
import itec.util.Messages;
import itec.v.elec.SParameters;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.DPFFeature;
import itec.v.elec.engine.nav.j1939.tasks.J1939SEngineActuatorTst;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

@SuppressWarnings("serial")
public class DPFPanel extends JPanel implements SEngineConsumer {

	/**
	 * Shared by every instance for looking up the panel's display texts.
	 */
	private static Messages messages = Messages.getMessages(Resources.class);

	/**
	 * Only setEngine assigns this, and only for a non-null engine, so passing null keeps the
	 * previous engine here while the controls are disabled.
	 */
	private SEngine engine;

	private UpdatingParameterTextField serialTextField = null;

	private UpdatingParameterTextField cidateTextField = null;

	private JButton btnServiced = null;

	private JPanel dpfServicePnlContent = null;

	private static final String UNSUPPORTED_PANEL_NAME = "unsupportedPanel";

	/**
	 * Serves both as the container's component name and as its card key, because initialize adds
	 * the container under getName() and setEngine shows this key.
	 */
	private static final String DPF_PANEL_NAME = "DPF Panel";

	private JPanel dpfContainer;

	private JLabel serialLabel = null;

	private JLabel cidateLabel = null;

	/**
	 * initialize runs before registration because setEngine casts getLayout() to CardLayout, which
	 * initialize installs.
	 */
	public DPFPanel() {
		ServiceMaxxLogger.usageMessage(DPF_PANEL_NAME + " " + DPFPanel.class);
		initialize();
		BlueConsumerManager.registerBlueConsumer(this);
	}

	private JButton getBtnServiced() {
		if (btnServiced == null) {
			btnServiced = new JButton();
			btnServiced.setText(messages.msg("DPFPanel.button"));
			btnServiced.setEnabled(true);
			btnServiced.setBounds(new Rectangle(50, 180, 200, 26));
			btnServiced.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent arg0) {
					// With no engine yet, a click does nothing.
					if (getEngine() != null) {
						// Programming runs on its own thread so the click handler returns without
						// waiting for the parameter loop.
						new Thread(getClass().getName() + "Program Parameters") {
							@Override
							public void run() {

								SParameter dateParam = (SParameter) getTextFieldCIDate().getGlobal();
								String serialText = getTextFieldSerial().getText();

								SParameter serialParam = (SParameter) getTextFieldSerial().getGlobal();

								String dateText = getTextFieldCIDate().getText();

								// When both texts already equal the stored values there is nothing
								// to program, so the fields are unlocked, their dirty flags
								// cleared and a message shown.
								if (dateText.equals(dateParam.getValue()) && serialText.equals(serialParam.getValue())) {
									getTextFieldSerial().setEditable(true);
									getTextFieldCIDate().setEditable(true);
									getTextFieldSerial().setDirty(false);
									getTextFieldCIDate().setDirty(false);
									String dlgMessage = messages.msg("DPFPanel.parameters_unchanged");
									JOptionPane.showMessageDialog(DPFPanel.this, dlgMessage);
								} else {
									// The new texts go into the parameters first; the fields are
									// then locked and the button disabled so nothing can be edited
									// while programming runs.
									dateParam.setValue(dateText);
									serialParam.setValue(serialText);
									getTextFieldSerial().setEditable(false);
									getTextFieldCIDate().setEditable(false);
									getBtnServiced().setEnabled(false);

									// The list holds the feature's date parameter followed by its
									// serial parameter.
									List<SParameter> paramList = new ArrayList<SParameter>();

									paramList.add(engine.getFeature(DPFFeature.class).getDateParameter());
									paramList.add(engine.getFeature(DPFFeature.class).getSerialParameter());

									BlueProgressListenerMonitor pl = new BlueProgressListenerMonitor(DPFPanel.this,
											messages.msg("Global.programming_parameters"));

									// This call runs on the current thread, and the monitor is
									// closed once it returns.
									SParameters.programParameterLoop(getEngine(), paramList, DPFPanel.this, true, pl);
									pl.close();

									getTextFieldSerial().setEditable(true);
									getTextFieldCIDate().setEditable(true);
									getTextFieldSerial().setDirty(false);
									getTextFieldCIDate().setDirty(false);

									// forceUpdate refreshes both fields after programming; the
									// button stays disabled until a later caret change marks a
									// field dirty again.
									getTextFieldSerial().forceUpdate();
									getTextFieldCIDate().forceUpdate();
									getBtnServiced().setEnabled(false);
								}

							}
						}.start();
					}
				}
			});
		}
		return btnServiced;
	}

	private JPanel getDPFContainer() {
		if (dpfContainer == null) {
			dpfContainer = new JPanel();
			dpfContainer.setName(DPF_PANEL_NAME);
			// The fixed-size content panel sits inside this container, which uses OffCenterLayout.
			dpfContainer.setLayout(new OffCenterLayout());

			dpfContainer.add(getDpfServicePnlContent());

		}
		return dpfContainer;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getDpfServicePnlContent() {
		if (dpfServicePnlContent == null) {
			cidateLabel = new JLabel();
			cidateLabel.setBounds(new Rectangle(27, 120, 167, 16));
			cidateLabel.setText(messages.msg("DPFPanel.cidate_label"));
			serialLabel = new JLabel();
			serialLabel.setBounds(new Rectangle(27, 90, 107, 16));
			serialLabel.setText(messages.msg("DPFPanel.serial_label"));
			dpfServicePnlContent = new JPanel();
			// With a null layout the children use the absolute bounds set in their getters, and
			// the 400x300 size is copied into the preferred size so the outer layout has a size to
			// work with.
			dpfServicePnlContent.setLayout(null);
			dpfServicePnlContent.setSize(new Dimension(400, 300));
			dpfServicePnlContent.add(getTextFieldCIDate(), null);
			dpfServicePnlContent.add(getTextFieldSerial(), null);
			dpfServicePnlContent.add(getBtnServiced(), null);
			dpfServicePnlContent.add(serialLabel, null);
			dpfServicePnlContent.add(cidateLabel, null);

			dpfServicePnlContent.setPreferredSize(dpfServicePnlContent.getSize());

		}
		return dpfServicePnlContent;
	}

	public SEngine getEngine() {
		return engine;
	}

	private UpdatingParameterTextField getTextFieldCIDate() {
		if (cidateTextField == null) {
			// The field starts with no parameter; setEngine binds one, and until then the caret
			// listener leaves its dirty flag unchanged.
			cidateTextField = new UpdatingParameterTextField(null);
			cidateTextField.setColumns(12);
			cidateTextField.setBounds(new Rectangle(210, 115, 136, 20));
			cidateTextField.setParameter(null);
			// getCaretListner returns a new listener on each call, so each field gets its own
			// instance.
			cidateTextField.addCaretListener(getCaretListner());
		}
		return cidateTextField;
	}

	private UpdatingParameterTextField getTextFieldSerial() {
		if (serialTextField == null) {
			serialTextField = new UpdatingParameterTextField(null);
			serialTextField.setColumns(12);
			serialTextField.setBounds(new Rectangle(210, 85, 136, 20));
			serialTextField.setParameter(null);
			serialTextField.addCaretListener(getCaretListner());
		}
		return serialTextField;
	}

	private void initialize() {
		// Two cards: the DPF form and the message panel, with the message panel shown first.
		setLayout(new CardLayout());
		this.add(getDPFContainer(), getDPFContainer().getName());
		// This card is keyed by UNSUPPORTED_PANEL_NAME even though its component name is
		// ControlType.NONE.
		this.add(getControlNonePanel(), UNSUPPORTED_PANEL_NAME);
		((CardLayout) getLayout()).show(this, UNSUPPORTED_PANEL_NAME);
	}

	private JLabel nonSupportedEngineLbl = null;
	private JPanel controlNonePanel = null;

	private JLabel getNonSupportedEngineLbl() {
		if (nonSupportedEngineLbl == null) {
			nonSupportedEngineLbl = new JLabel();
			nonSupportedEngineLbl.setFont(new Font("Dialog", Font.BOLD, 18));
		}
		return nonSupportedEngineLbl;
	}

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
	 * True only when an engine is held and it provides a DPFFeature.
	 */
	private boolean checkDPFFeature() {
		return (getEngine() != null && getEngine().getFeature(DPFFeature.class) != null);
	}

	@Override
	public void setEngine(SEngine newEngine) {
		if (newEngine == null) {
			// The not-detected text is placed inside the non-supported message.
			getNonSupportedEngineLbl().setText(messages.msg("DPFPanel.non_supported_engine", messages.msg("DPFPanel.engine_not_detected")));
			((CardLayout) getLayout()).show(this, UNSUPPORTED_PANEL_NAME);
			getTextFieldCIDate().setEditable(false);
			getTextFieldSerial().setEditable(false);
			getBtnServiced().setEnabled(false);
			return;
		} else {
			// The engine is stored before the check because checkDPFFeature reads it through
			// getEngine.
			engine = newEngine;
			if (checkDPFFeature()) {
				DPFFeature feature = getEngine().getFeature(DPFFeature.class);
				getNonSupportedEngineLbl().setText("");
				// The button starts disabled on each new engine; it becomes enabled only through a
				// caret change.
				getBtnServiced().setEnabled(false);
				getTextFieldSerial().setEditable(true);
				getTextFieldCIDate().setEditable(true);
				((CardLayout) getLayout()).show(this, DPF_PANEL_NAME);
				getTextFieldSerial().setParameter(feature.getSerialParameter());
				getTextFieldCIDate().setParameter(feature.getDateParameter());
			} else {
				// For an engine without the feature, its description appears in the message.
				getNonSupportedEngineLbl().setText(messages.msg("DPFPanel.non_supported_engine", getEngine().getDataEngine().getDescription()));
				((CardLayout) getLayout()).show(this, UNSUPPORTED_PANEL_NAME);
				getTextFieldCIDate().setEditable(false);
				getTextFieldSerial().setEditable(false);
				getBtnServiced().setEnabled(false);
			}
		}
	}

	private CaretListener getCaretListner() {
		return new CaretListener() {

			@Override
			public void caretUpdate(CaretEvent evt) {

				// Every field holding this listener is an UpdatingParameterTextField, so the cast
				// matches the source.
				UpdatingParameterTextField src = (UpdatingParameterTextField) evt.getSource();
				SParameter param = (SParameter) src.getGlobal();
				if (param != null) {
					String pending = null;
					pending = src.getText();
					src.setDirty(computeDirty(param, pending));
				}

				// The button state is recomputed on every caret move, including for a field with
				// no bound parameter.
				getBtnServiced().setEnabled(getTextFieldCIDate().isDirty() || getTextFieldSerial().isDirty());
			}

			// Dirty only when the text differs from the parameter value and has the expected length
			private boolean computeDirty(SParameter param, String pending) {
				// Example: a date value differing from the stored one, such as "12345678", is
				// dirty because its length is 8; "1234567" is not. A serial needs exactly 15
				// characters. For a parameter matching neither, len stays 0, so only an empty text
				// differing from the value counts as dirty.
				boolean ret = false;
				ret = !pending.equals(param.getValue());
				int len = 0;
				if (param.equals(engine.getFeature(DPFFeature.class).getDateParameter())) {
					len = 8;
				}

				if (param.equals(engine.getFeature(DPFFeature.class).getSerialParameter())) {
					len = 15;
				}
				ret &= (pending.length() == len);
				return ret;
			}
		};
	}

}
