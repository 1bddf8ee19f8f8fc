package itec.v;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.blue.BlueConsumerManager;
import itec.blue.SEngineConsumer;
import itec.swing.SpringUtilities;
import itec.util.Messages;
import itec.v.elec.engine.DataEngineParameter;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.ITorrizaEngine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SpringLayout;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class PasswordPanel extends JPanel implements SEngineConsumer {
 
	private static final int PANEL_WIDTH = 365;
    private static final Messages messages = Messages.getMessages(Resources.class);
    private static final char MASK_CHAR = '\u2022';
    private static final char CLEAR_CHAR = '\u0000';    
    private JCheckBox showPasswordBox = null;
    private final String PLACEHOLDER = "AAAAAAAA";

    private ITorrizaEngine engine;
    private JLabel errorLabel;
    private KeyListener keyListener = null;
    private Listener listener;
    private JPasswordField newPasswordField = null;
    private JPasswordField confirmPasswordField = null;
    private JButton okButton = null;
    private DataEngineParameter dataEngineParameter;
    private SParameter passwordParameter;

    private DataEngineParameter getDataEngineParameter() {
    	return this.dataEngineParameter;
    }
    
    public PasswordPanel(DataEngineParameter dataEngineParameter, ITorrizaEngine engine, Listener listener) {
    	this.engine = engine;
    	this.dataEngineParameter = dataEngineParameter;
    	this.listener = listener;

    	refreshState();
    	buildPanel();
 
        BlueConsumerManager.registerBlueConsumer(this);
    }
  
    private void cleanUp() {
    	BlueConsumerManager.instance().unregisterAsConsumer(this);
        listener.closeDialog();
    }

    private JPanel getButtonsPanel() {
    	JPanel p = new JPanel(new SpringLayout());
    	p.add(getCheckBox());
    	p.add(getOkButton());    	

    	p.setMaximumSize(new Dimension(PANEL_WIDTH, 120));
    	
    	SpringUtilities.makeCompactGrid(p, 1, 2, 55, 0, 0, 0);

    	return p;
    }
    
    private JCheckBox getCheckBox() {
    	if (showPasswordBox == null) {
    		showPasswordBox = new JCheckBox();
    		showPasswordBox.addActionListener(getCheckBoxAction());
    		showPasswordBox.setText(messages.msg("PasswordPanel.show_password"));
    	}
		return showPasswordBox;
    }
    
    private ActionListener getCheckBoxAction() {        
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (getCheckBox().isSelected()) {
                	getNewPasswordField().setEchoChar(CLEAR_CHAR);
                	getConfirmPasswordField().setEchoChar(CLEAR_CHAR);                		
                } else {
                	getNewPasswordField().setEchoChar(MASK_CHAR);
                	getConfirmPasswordField().setEchoChar(MASK_CHAR);
                }
            }
        };
    }

    public ITorrizaEngine getEngine() {
    	return engine;
    }

    private Component getErrorTextLabel() {
    	if(errorLabel == null) {
    		errorLabel = new JLabel(messages.msg("PasswordPanel.no_match"));
    		errorLabel.setForeground(Color.RED);
    		errorLabel.setVisible(true);
    	}
    	return errorLabel;
    }
    
    private JPanel getFieldsPanel() {
    	JPanel p = new JPanel(new SpringLayout());
        p.add(new JLabel(messages.msg("PasswordPanel.enter_new")));
        p.add(getNewPasswordField());
        p.add(new JLabel(messages.msg("PasswordPanel.reenter")));
        p.add(getConfirmPasswordField());
        p.setMaximumSize(new Dimension(PANEL_WIDTH - 10, 100));
        SpringUtilities.makeCompactGrid(p, 2, 2, 0, 0, 50, 5);

        return p;
    }

    private JPanel getInfoText() {
    	String name = getPasswordParameter() != null ? getPasswordParameter().getName() : "NULL";
        JPanel jp = new JPanel(new SpringLayout());
        jp.add(new JLabel(messages.msg("PasswordPanel.enter_value", name)));
        jp.add(new JLabel(messages.msg("PasswordPanel.match")));
        jp.setMaximumSize(new Dimension(PANEL_WIDTH, 100));
        SpringUtilities.makeCompactGrid(jp, jp.getComponentCount(), 1, 0, 0, 0, 0);
    	return jp;
    }

    private KeyListener getKeyListener() {
    	if(keyListener == null) {
    		keyListener = new KeyListener() {
    			public void keyPressed(KeyEvent e) {
    			}
    			public void keyReleased(KeyEvent e) {
    				updateButtons();
    			}
    			public void keyTyped(KeyEvent e) {
    				if(e.getKeyChar() == KeyEvent.VK_ESCAPE) {
    					listener.closeDialog();
    				}
    				if(e.getKeyChar() == KeyEvent.VK_ENTER) {
    					if(getOkButton().isEnabled()) { 
    						getOkButton().doClick();
    					}
    				}
    			}
    		};
    	}
    	return keyListener;
    }
    
    private JPasswordField getNewPasswordField() {
    	if(newPasswordField == null) {
    		newPasswordField = new JPasswordField();
    		newPasswordField.addKeyListener(getKeyListener());
    		newPasswordField.setEchoChar(MASK_CHAR);
    		newPasswordField.setDocument(new MaxLengthDocument(8));
    		newPasswordField.setText(PLACEHOLDER);
    	}
    	return newPasswordField;
    }

    private JPasswordField getConfirmPasswordField() {
    	if(confirmPasswordField == null) {
    		confirmPasswordField = new JPasswordField();
    		confirmPasswordField.addKeyListener(getKeyListener());
    		confirmPasswordField.setEchoChar(MASK_CHAR);
    		confirmPasswordField.setDocument(new MaxLengthDocument(8));
    		confirmPasswordField.setText(PLACEHOLDER);
    	}
    	return confirmPasswordField;
    }
    
    private ActionListener getProgramAction() {
    	return new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			getPasswordParameter().setValue(String.valueOf(getNewPasswordField().getPassword()));
    			cleanUp();
    		}
    	};
    }    

    public SParameter getPasswordParameter() {
    	return passwordParameter;
    }
    
    private JButton getOkButton() {
        if (okButton == null) {
        	okButton = new JButton();
        	okButton.setText(messages.msg("Global.OK"));
        	okButton.setMaximumSize(new Dimension(36, 20));
        	okButton.addActionListener(getProgramAction());
        	okButton.setEnabled(false);
        }

        return okButton;
    }
    
    private void buildPanel() {
    	clean();
    	setLayout(new SpringLayout());
    	add(getInfoText());
    	add(getFieldsPanel());
    	add(getErrorTextLabel());
        add(getButtonsPanel());


    	setMaximumSize(new Dimension(PANEL_WIDTH, 200));
    	SpringUtilities.makeCompactGrid(this, 4, 1, 10, 10, 0, 5);
    }
     
    private void clean() {
    	removeAll();
    	newPasswordField = null;
    	confirmPasswordField = null;
    	okButton = null;
    }
    
    private boolean matching() {
    	String password0 = String.valueOf(getNewPasswordField().getPassword());
    	String password1 = String.valueOf(getConfirmPasswordField().getPassword());
    	return password0.equals(password1) && !password0.equals(PLACEHOLDER);
    }

	@Override
	public void setEngine(SEngine engine) {
		if(engine != null && engine instanceof ITorrizaEngine) {
			this.engine = (ITorrizaEngine)engine;
			refreshState();
			buildPanel();
		} else if(engine != null){
			throw new IllegalStateException("Non-torriza engine");
		} else {
			this.engine = null;
		}
	}

    public void refreshState() {
    	if(getEngine() != null && getDataEngineParameter() != null) {
    		DataEngineParameter dataEngineParam = getDataEngineParameter();
    		this.passwordParameter = getEngine().findSParameter(dataEngineParam.getBlock(), dataEngineParam.getLevel());
    	} else {
    		this.passwordParameter = null;
    	}
    	updateButtons();
    }

    private void updateButtons() {
    	if(matching()) {
    		getOkButton().setEnabled(true);
    		getErrorTextLabel().setVisible(false);
    	} else {
    		getOkButton().setEnabled(false);
    		getErrorTextLabel().setVisible(true);
    	}
    }
    
    private class MaxLengthDocument extends PlainDocument {
    	
    	private int maxLength = 10;
    	
    	public MaxLengthDocument(int max) {
    		super();
    		this.maxLength = max;
    	}

    	@Override
    	public void insertString(int offs, String str, AttributeSet attrSet)
    	        throws BadLocationException {

    	    	if (getLength() + str.length() > maxLength) {
    	    	    str = str.substring(0, maxLength - getLength());
    	    	}
    	    	super.insertString(offs, str, attrSet);
    	
    	}
    }

	public interface Listener {
    	public void closeDialog();
    }
}
