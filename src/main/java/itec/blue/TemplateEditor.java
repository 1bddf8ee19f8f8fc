/*
 * Provides a modal dialog for building, editing, saving and loading signed parameter templates,
 * each holding parameter values, free-text notes, an optional password lock and the engine types
 * it applies to. Parameters arrive by drag and drop from a picklist panel. When a connected engine
 * matches the picklist's selected type, their live values are read on a worker thread first;
 * otherwise cached or default values are used. Edits, note changes and deletions set a dirty flag
 * that enables saving and triggers a save prompt before New, Open or close. Loading replaces the
 * template and rebuilds the table through updateUI, while Apply and Program push the table's
 * values into the connected engine.
 */
package itec.blue;

import com.torriza.io.SignedObj;
import com.torriza.serviceframework.ServiceFramework;
import com.torriza.swing.SafeOptionPane;
import com.torriza.vehicle.elec.DSParameter;
import com.torriza.vehicle.elec.VParameter;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.SResponse;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.swing.BlueProgressListenerMonitor;
import itec.swing.FileExtensionFilter;
import itec.swing.ImageManipulation;
import itec.swing.SortedTable;
import itec.util.Messages;
import itec.util.ProgressListener;
import itec.v.AccessLevel;
import itec.v.GlobalEditor;
import itec.v.GlobalRenderer;
import itec.v.elec.DParameter;
import itec.v.elec.engine.DEngine;
import itec.v.elec.engine.DataEngineParameter;
import itec.v.elec.engine.EngineType;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.ITorrizaEngine;
import itec.v.elec.engine.nav.ITorrizaParameter;
import itec.v.elec.engine.nav.odx.SODXSParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Acts as the picklist's destination, an engine consumer and the table's sort listener. Most Swing
 * parts are built lazily by their getters, so fields stay null until first asked for and code
 * should use the getters rather than the fields.
 */
public class TemplateEditor extends JDialog implements PicklistPanel.PicklistDestination, SEngineConsumer, SortedTable.SortListener {
	
	/**
	 * saveFile and loadFile use the same constant, so the signature written on save is the one
	 * checked on load.
	 */
	private static final String SIGNING_KEY = "boo"; //this key is used to sign the template and check that the contents haven't been altered
    /**
     * Used by scale(); for example, a 1920x1080 screen gives a 1728x972 dialog.
     */
    private static final double SCALE_FACTOR = 0.9;                                //does our best to fit the dialog inside different screen sizes
	static final Messages messages = Messages.getMessages(Resources.class);		   //resource handler
	private static final Logger log = Logger.getLogger(TemplateEditor.class);      //logger

	private static final Border emptyBorder = BorderFactory.createEmptyBorder();   //border for normal state
	private static final Border highlightBorder = BorderFactory.createLineBorder(Color.blue, 2);  //border when user drags something over the table
	private static final Border paddingBorder = BorderFactory.createEmptyBorder(5,5,5,5); //5px padding around border for buttons
	
	/**
	 * The lock and unlock icons are swapped on the lock button to show whether the current
	 * template is password locked.
	 */
	private static final ImageIcon lockIcon = GraphicManager.getIcon("iconex/computer_network_security/32x32/shadow/lock");
	private static final ImageIcon unlockIcon = GraphicManager.getIcon("iconex/computer_network_security/32x32/shadow/lock_open");
	private static final ImageIcon saveIcon = GraphicManager.getIcon("iconex/basic_foundation/32x32/shadow/floppy_disk");
	private static final ImageIcon openIcon = GraphicManager.getIcon("iconex/basic_foundation/32x32/shadow/folder_document");
	private static final ImageIcon newIcon = GraphicManager.getIcon("iconex/basic_foundation/32x32/shadow/document_plain_new");
	private static final ImageIcon saveAsIcon = GraphicManager.getIcon("iconex/basic_foundation/32x32/shadow/save_as");
	private static final ImageIcon closeIcon = GraphicManager.getIcon("iconex/basic_foundation/32x32/shadow/window_delete");

	/**
	 * Each component field from here on stays null until its getter first builds it.
	 */
	private JMenuBar menuBar = null;
	private JMenu fileMenu = null;
	private JMenuItem newMenuItem = null;
	private JMenuItem openMenuItem = null;
	private JMenuItem saveMenuItem = null;
	private JMenuItem saveAsMenuItem = null;
	private JMenuItem lockMenuItem = null;
	private JMenuItem closeMenuItem = null;
	
	private JPanel contentPanel = null;
    private JToolBar toolBar = null;
    private JFileChooser fileChooser = null;

    private JPanel templateEditPanel = null;
    private JSplitPane mainEditorSplit = null;
	private JSplitPane dataSplitPane = null;
    
    /**
     * True when the table, notes or password differ from what was last saved or loaded. Change it
     * only through setDirty, so the save button, save menu item and Apply/Program buttons stay in
     * step with it.
     */
    private boolean dirty = false;
    /**
     * Appended by promptSaveAsDialog when the chosen name lacks it; the chooser's filter uses the
     * same literal.
     */
    private static final String TEMPLATE_FILE_EXTENSION = ".template";
    /**
     * Preferences key under which setFile stores the absolute path of the last file opened or
     * saved; getFileChooser reads it as its start location.
     */
    private static final String TEMPLATE_HOME_KEY = "TEMPLATE_HOME";
    /**
     * getTemplate creates an empty template on demand, so after setTemplate(null) the field stays
     * null only until the next getTemplate call.
     */
    private Template template = null;
    /**
     * Null for a template that has never been saved; Save then goes through the save-as dialog
     * instead.
     */
    private File file = null;
    /**
     * Pixel size passed to getScaledIcon for menu items and for the small icon of shared actions.
     */
    private static final int ICON_SIZE = 24;
    /**
     * Each of these actions is kept so the menu item and the toolbar button share one instance
     * with the same name, tooltip and icons.
     */
    private Action newFileAction;
    private Action openFileAction;
    
    /**
     * The dialog is modal over the given frame. Its title starts with the new-template name, and
     * initialize builds the whole interface before the editor registers itself with the consumer
     * manager.
     */
    public TemplateEditor(JFrame parent){
		super(parent, true);
        setTitle(messages.msg("TemplateEditor.template_title",messages.msg("TemplateEditor.new_template")));
		initialize();
        BlueConsumerManager.registerBlueConsumer(this);
	}

    /**
     * Handles both the window's close box and the Close menu item. Cancel returns at once, keeping
     * the dialog open with its changes. Yes saves first. Any other answer, such as No or closing
     * the prompt, discards the changes and disposes the dialog.
     */
    private void windowClosing() {
        //check if dirty and want to save
        if(isDirty()){
            int choice = JOptionPane.showConfirmDialog(this, messages.msg("TemplateEditor.save_before_close"));
            switch(choice){
                case JOptionPane.CANCEL_OPTION:return; //keeps dialog open, still dirty
                case JOptionPane.YES_OPTION: //to get here the file must be dirty, deal with null file
                    // A template that has never been saved has no file, so Yes goes through
                    // save-as. saveFile clears dirty only when the write succeeds, which is how
                    // the following check detects a cancelled or failed save-as.
                    if(getFile()==null) {
                        promptSaveAsDialog();
                        if(isDirty()) return; //save as cancelled, keeps dialog open
                        dispose();
                    } else {
                        saveFile(getFile());
                        dispose();
                    }break;
                default: dispose();
            }
        }else{
            dispose();
        }
        // Reached only on the paths that have already disposed the dialog.
        dirty = false;
    }

    /**
     * @param side value to scale
     * @return     a scaled value. USE THIS WHENEVER WORKING WITH SCREEN SIZES!!!
     */
	private int scale(double side){
		// The cast truncates toward zero; for example, 1366 * 0.9 = 1229.4 gives 1229.
		return (int)(side*SCALE_FACTOR);
	}

	private void initialize() {
		// The size is set before centring, so setLocationRelativeTo(null) centres the final 90% by
		// 90% window on the screen.
		final Dimension scrnSize = Toolkit.getDefaultToolkit().getScreenSize();
		setSize(new Dimension(scale(scrnSize.getWidth()), scale(scrnSize.getHeight())));
		setLocationRelativeTo(null);
		setIconImage(GraphicManager.getIcon("iconex/basic_foundation/24x24/plain/document_edit").getImage());
		// Building the content panel constructs, through the lazy getters, every component,
		// including the table, the picklist and the notes area.
		setContentPane(getContentPanel());
		setJMenuBar(getJMenuBar());
		// Without DO_NOTHING_ON_CLOSE, the dialog's default close action would hide it before the
		// unsaved-changes prompt could keep it open, so closing is routed to windowClosing
		// instead.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                TemplateEditor.this.windowClosing();
            }
        });
        // Starts clean, which disables the save controls and evaluates the Apply and Program
        // buttons.
        setDirty(false);
	}
	
	/**
	 * Overrides the dialog's own getter, so it returns the lazily built bar even before
	 * setJMenuBar has been called.
	 */
	public JMenuBar getJMenuBar() {
		if (menuBar == null) {
			menuBar = new JMenuBar();
			menuBar.add(getJMenu());
		}
		return menuBar;
	}
	
	/**
	 * Items are grouped as New/Open, Save/Save As, the password lock and Close, with separators
	 * between the groups.
	 */
	private JMenu getJMenu() {
		if (fileMenu == null) {
			fileMenu = new JMenu();
			fileMenu.setText(messages.msg("Global.file"));
			fileMenu.add(getNewMenuItem());
			fileMenu.add(getOpenMenuItem());
			fileMenu.addSeparator();
			fileMenu.add(getSaveMenuItem());
			fileMenu.add(getSaveAsMenuItem());
			fileMenu.addSeparator();
            fileMenu.add(getLockMenuItem());
            fileMenu.addSeparator();
			fileMenu.add(getCloseMenuItem());
		}
		return fileMenu;
	}
	
	private JMenuItem getNewMenuItem() {
		if (newMenuItem == null) {
			newMenuItem = new JMenuItem();
            newMenuItem.setAction(getNewFileAction());
		}
		return newMenuItem;
	}

    /**
     * The menu item draws the scaled SMALL_ICON, while the toolbar button, which hides its text,
     * uses the full-size LARGE_ICON_KEY icon.
     */
    private Action getNewFileAction(){
        if(newFileAction==null){
            newFileAction = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    newTemplate();
                }
            };
            newFileAction.putValue(Action.NAME, messages.msg("TemplateEditor.new"));
            newFileAction.putValue(Action.SHORT_DESCRIPTION, messages.msg("TemplateEditor.create_file"));
            newFileAction.putValue(Action.SMALL_ICON, ImageManipulation.getScaledIcon(newIcon,ICON_SIZE));
            newFileAction.putValue(Action.LARGE_ICON_KEY, newIcon);
        }
        return newFileAction;
    }

    /**
     * Does nothing if the user cancels the unsaved-changes prompt. setTemplate(null) clears the
     * engine types and runs updateUI, which at once creates an empty template through getTemplate.
     * The table and notes end up empty, the lock controls show unlocked, and setFile(null)
     * restores the new-template title.
     */
    public void newTemplate() {
        if(dirtyTemplateCheck()){
            setTemplate(null);
            getSupportedEngines().clear();
            getLockButton().setEnabled(true);
            getLockButton().setIcon(unlockIcon);
            getLockMenuItem().setEnabled(true);
            setFile(null);
        }
    }
//----------------------------------------------------------------------

    enum ParameterType {
        TORRIZA,
        MWM,
        ODX;

        /**
         * Returns a separate array, so a caller may change it without affecting other callers.
         */
        public static ParameterType[] copyValues() {
            return values().clone();
        }

        /**
         * Converts from an enum name to an Enum instance
         * @param name the name of a ParameterType
         * @return the enum containing the specified name
         * @throws java.lang.IllegalArgumentException if name specifies an enum that is not defined by this enum
         * @see #name()
         */
        public static ParameterType fromName(final String name) {
            // The match is exact and case-sensitive, so "ODX" works but "odx" throws. A null name
            // throws NullPointerException.
            return Enum.valueOf(ParameterType.class, name);
        }

    }

    /**
     * The two interface checks run in order, so a parameter matching both is classed by the first.
     * Anything matching neither falls back to MWM, and so does null, because instanceof is false
     * for null.
     */
    private ParameterType getManuParameterType(SParameter sp){
        if(sp instanceof ITorrizaParameter){
            return ParameterType.TORRIZA;
        }
        if(sp instanceof SODXSParameter){
            return ParameterType.ODX;
        }
        return ParameterType.MWM;
    }

    /**
     * Called by setTemplate to rebuild the display from the current template. It reads the stored
     * rows, re-resolves each one to a stateful parameter through the connected engine or the
     * picklist's listed engine, and re-adds only those it can resolve. Rows it cannot resolve are
     * left out of the table, and because saveFile writes the table's list back, they are also
     * absent from the next save.
     */
    private void updateUI() {
        getNotesArea().setText(getTemplate().getNotes());

        List<VParameter> parameters = getVParameterTableModel().getParameters();     //update list
        // The lock controls are disabled only for a user with support credentials on a locked
        // template, who can already edit it. A user without credentials on a locked template keeps
        // them enabled so the password can be entered, while editing stays off.
        getLockButton().setEnabled(!hasProgramSupportCredentials() || !getTemplate().isLocked());         //if locked disable
        getLockMenuItem().setEnabled(!hasProgramSupportCredentials() || !getTemplate().isLocked());
        setEditable(hasProgramSupportCredentials() || !getTemplate().isLocked());
        getLockButton().setIcon(getTemplate().isLocked() ? lockIcon : unlockIcon);
        // Must run before clear(), because it reads the rows currently shown to know which watches
        // to remove.
        getPicklistPanel().removeWatchFromAll(this, convertToSParameter(parameters));
 getVParameterTableModel().clear();                                           //clear from display (wipe)
        Collection<Engines> supportedEngines = getTemplate().getSupportedEngines(); //set the proper picklist engine type
        // The first stored engine type is forced into the picklist and the type selector is
        // locked, so new drops come from that same engine type.
        if(supportedEngines.size()>0){
            getPicklistPanel().setSelectedEngineType((Engines)supportedEngines.toArray()[0]);
            getPicklistPanel().setTypeSelectorEnabled(false);  
        }else{
            getPicklistPanel().setTypeSelectorEnabled(true);  
        }

        // Reset here because setText on the notes area above fires the document listener, which
        // marks the editor dirty.
        setDirty(false);
        for(VParameter vp : getTemplate().getParams()){
            // Rows whose id the chosen engine cannot resolve return null and are skipped entirely.
            SParameter sp = getStatefulCounterpart(vp);
            if(sp!=null){
                getPicklistPanel().addWatch(this, sp);
                // Each kind supplies the descriptive parameter differently: two kinds read it from
                // the stateful parameter itself, while MWM builds one from its fields.
                switch(getManuParameterType(sp)){
                    case TORRIZA:
                        ITorrizaParameter np = (ITorrizaParameter)sp;
                        vp.setDParameter(np.getDataEngineParameter());
                        break;
                    case ODX: //odx
                        SODXSParameter odxp = (SODXSParameter)sp;
                        vp.setDParameter((DParameter) odxp.getDParameter());
                        break;
                    case MWM:
                        vp.setDParameter(createDataEngineParameter(sp));
                        break;
                }
                getVParameterTableModel().addParameter(vp);
                // From here on, any value edit on this row marks the editor dirty through the
                // shared listener.
                vp.addChangeListener(getVParameterListener());
            }
        }
        determineProgramButtonEnabled();//finally determine if program button is enabled
    }

    /**
     * Prefers the connected engine and falls back to the picklist's listed engine only when none
     * is connected. It returns null when neither engine exists or the chosen engine does not know
     * the id; the picklist engine is not tried when the connected one lacks the id.
     */
    private SParameter getStatefulCounterpart(VParameter vp) {
        SEngine e = getEngine() == null ? getPicklistPanel().getListedEngine() : getEngine();
        return e == null ? null : e.getSParameterById(vp.getId());
    }

    /**
     * Parameters without a counterpart are dropped, so the result can be shorter than the input;
     * otherwise it keeps the input order.
     */
    private Collection<SParameter> convertToSParameter(Collection<VParameter> vParameters){
        Collection<SParameter> sParameters = new ArrayList<SParameter>();
        for(VParameter vp: vParameters){
            SParameter sp = getStatefulCounterpart(vp);
            if(sp!=null){
                sParameters.add(sp);
            }
        }
        return sParameters;
    }

    private JMenuItem getOpenMenuItem() {
		if (openMenuItem == null) {
			openMenuItem = new JMenuItem();
            openMenuItem.setAction(getOpenFileAction());
		}
		return openMenuItem;
	}

    private Action getOpenFileAction(){
        if(openFileAction==null){
            openFileAction = new AbstractAction(){
                public void actionPerformed(ActionEvent e) {
                    promptOpenDialog();
                }
            };
            openFileAction.putValue(Action.NAME, messages.msg("Global.open"));
            openFileAction.putValue(Action.SHORT_DESCRIPTION, messages.msg("TemplateEditor.open_file"));
            openFileAction.putValue(Action.SMALL_ICON, ImageManipulation.getScaledIcon(openIcon,ICON_SIZE));
            openFileAction.putValue(Action.LARGE_ICON_KEY, openIcon);
        }
        return openFileAction;
    }

    private JMenuItem getSaveMenuItem() {
		if (saveMenuItem == null) {
			saveMenuItem = new JMenuItem();
			saveMenuItem.setText(messages.msg("Global.save"));
			saveMenuItem.setIcon(ImageManipulation.getScaledIcon(saveIcon,ICON_SIZE));
			saveMenuItem.addActionListener(getSaveFileAction());
		}
		return saveMenuItem;
	}

    private ActionListener saveFileListener;

    /**
     * Shared by the Save menu item and the toolbar button. A template with no file always goes to
     * save-as; otherwise it writes only when dirty, and setDirty already disables both controls
     * when clean.
     */
    private ActionListener getSaveFileAction(){
        if(saveFileListener==null){
            saveFileListener = new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        if(getFile()==null) {
                            promptSaveAsDialog();
                        } else if(isDirty()){
                            saveFile(getFile());
                        }
                    }
                };
        }
        return saveFileListener;
    }

    private JMenuItem getSaveAsMenuItem() {
		if (saveAsMenuItem == null) {
			saveAsMenuItem = new JMenuItem();
			saveAsMenuItem.setText(messages.msg("Global.save_as"));
			saveAsMenuItem.setIcon(ImageManipulation.getScaledIcon(saveAsIcon,ICON_SIZE));
			saveAsMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					promptSaveAsDialog();
				}
			});
		}
		return saveAsMenuItem;

	}

    /**
     * Appends the extension when it is missing: "pump" becomes "pump.template", while
     * "pump.template" is kept as is. setFile runs before saveFile, so the title and the remembered
     * path change even if the write then fails. Cancelling the chooser leaves dirty untouched,
     * which callers use to detect the cancel.
     */
    private void promptSaveAsDialog() {
        if(getFileChooser().showSaveDialog(this) ==  JFileChooser.APPROVE_OPTION){
			try{                
                String filepath = getFileChooser().getSelectedFile().getAbsolutePath();
                if(!filepath.endsWith(TEMPLATE_FILE_EXTENSION)) filepath = filepath.concat(TEMPLATE_FILE_EXTENSION);
				setFile(new File(filepath));
                saveFile(getFile());
			}catch(Exception fnfe){throw new Error("Failed to write the file ", fnfe);}
        }
    }

    /**
     * Returns true only when the user approved a file and it loaded. Cancelling either the
     * unsaved-changes prompt or the chooser returns false. The file is set before loading, so the
     * title and the remembered path already point at it if the load fails.
     */
    public boolean promptOpenDialog(){
        if(dirtyTemplateCheck()){
            if(getFileChooser().showOpenDialog(this)==JFileChooser.APPROVE_OPTION){
                setFile(getFileChooser().getSelectedFile());
                return loadFile(getFile());
            }
        }
        return false;
    }

    private JMenuItem getLockMenuItem() {
        if(lockMenuItem==null){
            lockMenuItem = new JMenuItem();
            lockMenuItem.setText(messages.msg("TemplateEditor.password_protect"));
            lockMenuItem.setIcon(ImageManipulation.getScaledIcon(lockIcon,ICON_SIZE));
            lockMenuItem.addActionListener(getLockFileAction());
        }
        return lockMenuItem;
    }

    private ActionListener lockFileListener;

    /**
     * Shared by the lock button and the lock menu item. On an unlocked template, OK stores the
     * password's hash, locks the template and marks it dirty. On a locked template, a matching
     * hash turns editing on for this session only, without changing the stored hash or the dirty
     * flag. In both successful cases the lock controls are then disabled.
     */
    private ActionListener getLockFileAction(){
        if(lockFileListener==null){
            lockFileListener = new ActionListener(){
                public void actionPerformed(ActionEvent e) {
                    JPasswordField passwordField = new JPasswordField();
                    // create a JOptionPane
                    final JOptionPane jop = new JOptionPane(passwordField, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                    // from the JOptionPane, get a dialog; set title & modality
                    final JDialog dialog = jop.createDialog(TemplateEditor.this,messages.msg("TemplateEditor.enter_password"));
                    // make sure the dialog comes up with initial focus in correct place
                    dialog.addComponentListener(new ComponentAdapter() {
                       // The focus request is delayed 50 ms on a one-shot timer so it runs after
                       // the option pane has placed its own initial focus, leaving the caret in
                       // the password field.
                       public void componentShown(ComponentEvent e) {
                         Timer t = new Timer(50, new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                  passwordField.requestFocusInWindow();
                                }
                             });
                         t.setRepeats(false);
                         t.start();
                         }
                    });

                    dialog.setModal(true);
                    // show the dialog, the code stops here until the dialog is closed
                    dialog.setVisible(true);
                    // The value is null when the dialog is closed from its frame, and an Integer
                    // when OK or Cancel is pressed.
                    if(jop.getValue()!=null){
                        int result = ((Integer)jop.getValue()).intValue();
                        if(result==JOptionPane.OK_OPTION){
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-256");
                                // The typed password is encoded as UTF-8 and hashed with SHA-256.
                                // The 32-byte digest becomes a signed BigInteger, so equal
                                // passwords give equal values, and the stored value is compared
                                // with equals.
                                md.update(new String(passwordField.getPassword()).getBytes("UTF-8"));
                                BigInteger hash = new BigInteger(md.digest());
                                if(getTemplate().isLocked()){
                                    if(getTemplate().getPassword().equals(hash)){
                                        setEditable(true);
                                        getLockButton().setEnabled(false);
                                        getLockMenuItem().setEnabled(false);
                                    }else{
                                        JOptionPane.showMessageDialog(dialog, messages.msg("TemplateEditor.incorrect_password"));
                                    }
                                }else{
                                    // Setting a password counts as a change, so the template must
                                    // be saved for the lock to be kept in the file.
                                    getTemplate().setPassword(hash);
                                    getLockButton().setIcon(lockIcon);
                                    getLockButton().setEnabled(false);
                                    getLockMenuItem().setEnabled(false);
                                    setDirty(true);
                                }
                            } catch (Exception pef) {
                                log.error(TemplateEditor.class.getName() + ": Password Encryption Failure", pef);
                                // A missing algorithm or encoding is logged and then rethrown as
                                // an Error, ending the event handler.
                                throw new Error("Password Encryption Failure " + pef);
                            }
                        }

                    }
                    // A new option pane and dialog are built on every click, so each one is
                    // disposed after use.
                    dialog.dispose();
                }
            };
        }
        return lockFileListener;
    }

    /**
     * Routes to the same close handling as the window's close box, including the unsaved-changes
     * prompt.
     */
    private JMenuItem getCloseMenuItem() {
		if (closeMenuItem == null) {
			closeMenuItem = new JMenuItem();
			closeMenuItem.setText(messages.msg("Global.close"));
			closeMenuItem.setIcon(ImageManipulation.getScaledIcon(closeIcon,ICON_SIZE));
			closeMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
                    windowClosing();
				}
			});
		}
		return closeMenuItem;
	}

    /**
     * The toolbar sits on top and the editing area fills the rest, with 10-pixel gaps.
     */
    private JPanel getContentPanel() {
		if(contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout(10,10));
			contentPanel.add(getToolBar(), BorderLayout.NORTH);
			contentPanel.add(getTemplateEditPanel(), BorderLayout.CENTER);
		}
		return contentPanel;
	}

    /**
     * Fixed in place, because setFloatable(false) stops it from being dragged out of the dialog.
     */
    private JToolBar getToolBar() {
        if(toolBar==null){
            toolBar = new JToolBar();
            toolBar.add(getNewButton());
            toolBar.add(getOpenButton());
            toolBar.add(getSaveButton());
            toolBar.add(new JToolBar.Separator());
            toolBar.add(getLockButton());
            toolBar.setFloatable(false);
        }
        return toolBar;
    }

    private JButton newButton;

    private JButton getNewButton() {
        if(newButton==null){
            newButton = new JButton();
            newButton.setHideActionText(true);
            newButton.setAction(getNewFileAction());
        }
        return newButton;
    }

    private JButton openButton;

    private JButton getOpenButton() {
        if(openButton==null){
            openButton = new JButton();
            openButton.setBorder(paddingBorder);
            openButton.setHideActionText(true);
            openButton.setAction(getOpenFileAction());
        }
        return openButton;
    }

    private JButton saveButton;

    /**
     * Not tied to an Action, so setDirty sets its enabled state directly.
     */
    private JButton getSaveButton() {
		if (saveButton == null) {
			saveButton = new JButton();
            saveButton.setBorder(paddingBorder);
			saveButton.setIcon(saveIcon);
			saveButton.setToolTipText(messages.msg("TemplateEditor.save_button_tool_tip"));
			saveButton.addActionListener(getSaveFileAction());
		}
		return saveButton;
	}

    /**
     * Tracks whether the picklist, table and notes accept input; the lock button reads it when it
     * is first built.
     */
    private boolean editable = true;

    /**
     * Enables or disables the picklist, the table and the notes together. The lock button's
     * selected state mirrors editability.
     */
    private void setEditable(boolean isEditable) {
        editable = isEditable;
        getPicklistPanel().setEnabled(isEditable);
        getParameterTable().setEnabled(isEditable);
        getNotesArea().setEnabled(isEditable);
        getLockButton().setSelected(isEditable);
    }
    
    private JButton lockButton;

    private JButton getLockButton() {
        if(lockButton==null){
            lockButton = new JButton();
            lockButton.setBorder(paddingBorder);
            lockButton.setIcon(unlockIcon);
			lockButton.setToolTipText(messages.msg("TemplateEditor.lock_button_tool_tip"));
            lockButton.addActionListener(getLockFileAction());
            lockButton.setSelected(isEditable());
        }
        return lockButton;
    }

    /**
     * A single GridBag cell with both weights at 1 and fill BOTH makes the main split fill the
     * whole panel.
     */
    private JPanel getTemplateEditPanel() {
		if (templateEditPanel == null) {
            GridBagConstraints gridBagConstraints = new GridBagConstraints(); 
            gridBagConstraints.fill = GridBagConstraints.BOTH; 
            gridBagConstraints.gridy = 0; 
            gridBagConstraints.weightx = 1.0; 
            gridBagConstraints.weighty = 1.0; 
            gridBagConstraints.gridx = 0; 
			templateEditPanel = new JPanel();
			templateEditPanel.setLayout(new GridBagLayout());
			templateEditPanel.add(getMainEditorSplit(), gridBagConstraints);
		}
		return templateEditPanel;
	}

	/**
	 * Resize weight 0 gives all extra height to the bottom data area, and divider size 0 hides the
	 * divider so the notes strip cannot be dragged.
	 */
	private JSplitPane getMainEditorSplit() {
		if (mainEditorSplit == null) {
			mainEditorSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainEditorSplit.setTopComponent(getButtonPanel());
			mainEditorSplit.setBottomComponent(getDataSplitPane());
			mainEditorSplit.setResizeWeight(0);
			mainEditorSplit.setBorder(emptyBorder);
			mainEditorSplit.setDividerSize(0);
		}
		return mainEditorSplit;
	}

	/**
	 * The picklist is on the left and the template table on the right. Continuous layout redraws
	 * both sides while the divider moves.
	 */
	private JSplitPane getDataSplitPane() {
		if (dataSplitPane == null) {
			dataSplitPane = new JSplitPane();
			dataSplitPane.setLeftComponent(getPicklistPanel());
			dataSplitPane.setRightComponent(getJScrollPane());
			dataSplitPane.setContinuousLayout(true);
			dataSplitPane.setMinimumSize(new Dimension(300, 300));
		}
		return dataSplitPane;
	}

    private SortedTable parameterTable = null;

    private JPanel buttonPanel = null;

	private JButton applyButton = null;

	private JButton programButton = null;


    private PicklistPanel picklistPanel;

	/**
	 * Configured to pick parameters while hiding read-only and write-only entries. The disallowed
	 * block and id lists and the force-allow ids are handed to the panel, which applies them. The
	 * editor registers itself as the panel's destination.
	 */
	private PicklistPanel getPicklistPanel() {
		if(picklistPanel == null) {
			picklistPanel = new PicklistPanel(PicklistPanel.PicklistType.PARAMETER, false);
			picklistPanel.setShowReadOnly(false);
			picklistPanel.setShowWriteOnly(false);
			picklistPanel.setHideByWriteAccess(true);
			picklistPanel.setDisallowedBlocks(new Integer[]{1,2,3,4,12,13,14,41,57,58,59,60,61,63,65,66,67,68,83,84,85,88});
			picklistPanel.setDisallowedIDs(new Integer[]{82011,85001,87011,87021,87031,87041,87051,87061,87071,87081,87091,87101,95242,95252,99362,99372,99382,99391,99392,99393,99401,99402,99403,99412,348205,348204,348203,348165,348060,348019,347964,347358,347357,347354,347351,347160,347159,347074,347021,346724,346712,343488,340802,340198,340031,334506,333033,332238,332020,331945,331316,329216,328226,328225,328219,328215,328213,328211,326318,326317,326316,326315,326312,326311,326310,326309,326308,326307,321845,316720,309115,308891,308888,308887,308886,308882,308881});
			picklistPanel.setForceAllowIDs(new Integer[]{83311, 83331,83351, 83361});
			picklistPanel.setSize(500, 100);
			picklistPanel.setDestination(this);
		}
		return picklistPanel;
	}

    private JScrollPane parameterScrollPane = null;
    private TemplateTableModel vParameterTableModel;
    private DataFlavor[] supportedFlavors;
    /**
     * The engine types this template applies to. It mirrors the loaded template's list while
     * editing and is written back into the template on save.
     */
    private Set<Engines> supportedEngines;
    private IGlobal.Listener vParameterListener;
    private JPanel notesPanel;
    private JScrollPane notesScrollPane;
    private JTextArea notesArea;
    private JPanel rightButtonPanel;
    private Preferences preferences;
    /**
     * The currently connected engine, or null when none is connected; it is changed only through
     * setEngine.
     */
    private SEngine engine;


    /**
     * fireTableDataChanged is overridden so that every full data change re-enables the engine type
     * selector once the table is empty, and re-evaluates Apply and Program.
     */
    public TemplateTableModel getVParameterTableModel() {
		if (vParameterTableModel == null) {
			vParameterTableModel = new TemplateTableModel(){
            	public void fireTableDataChanged(){
            		super.fireTableDataChanged();
            		if(getRowCount()==0){
                        getPicklistPanel().setTypeSelectorEnabled(true); 
            		}
            		determineProgramButtonEnabled();
				}
			};
		}
		return vParameterTableModel;
	} 

	public JScrollPane getJScrollPane() {
		if (parameterScrollPane == null) {
			parameterScrollPane = new JScrollPane();
			parameterScrollPane.setViewportView(getParameterTable());
            parameterScrollPane.setMinimumSize(new Dimension(200,200));
            parameterScrollPane.setBorder(emptyBorder);
		}
		return parameterScrollPane;
	}

    /**
     * The id, raw value, raw unit and abbreviation columns are removed from view, while widths are
     * still set for every model column.
     */
    public SortedTable getParameterTable() {
		if (parameterTable == null) {
            parameterTable = new SortedTable("parameterTable");
            parameterTable.setModel(getVParameterTableModel());
            parameterTable.setDefaultRenderer(SGlobal.class, new GlobalRenderer());
            parameterTable.setDefaultEditor(SGlobal.class, new GlobalEditor());
            parameterTable.setToolTipColumn(-1);
            parameterTable.removeModelColumn(TemplateTableModel.Column.ID_COL.ordinal());
            parameterTable.removeModelColumn(TemplateTableModel.Column.RAW_VALUE_COL.ordinal());
            parameterTable.removeModelColumn(TemplateTableModel.Column.RAW_UOM_COL.ordinal());
            parameterTable.removeModelColumn(TemplateTableModel.Column.ABBR_COL.ordinal());
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.GROUP_COL.ordinal(), 15);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.ID_COL.ordinal(), 3);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.NAME_COL.ordinal(), 15);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.ABBR_COL.ordinal(), 10);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.RAW_VALUE_COL.ordinal(), 7);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.RAW_UOM_COL.ordinal(), 5);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.VALUE_COL.ordinal(), 10);
            parameterTable.setPreferredCharWidth(TemplateTableModel.Column.UOM_COL.ordinal(), 5);

            // Tab and Shift+Tab are remapped to move the row selection down or up instead of
            // moving between cells.
            parameterTable.getInputMap().put(KeyStroke.getKeyStroke("TAB"), "down");
            parameterTable.getInputMap().put(KeyStroke.getKeyStroke("shift pressed TAB"), "up");
            parameterTable.getActionMap().put("down", new javax.swing.AbstractAction("down"){
                public void actionPerformed(ActionEvent evt) {
                    // With no selection, getSelectedRow returns -1, so Tab selects row 0; from the
                    // last row it wraps back to 0.
                    int y = parameterTable.getSelectedRow();
                    y++;
                    if(y >= parameterTable.getRowCount()){
                        y=0;
                    }
                    parameterTable.getSelectionModel().setSelectionInterval(y,y);
                }
            });

            parameterTable.getActionMap().put("up", new AbstractAction("up"){
                public void actionPerformed(ActionEvent evt) {
                    // With no selection, -1 becomes -2, which is below 0, so Shift+Tab selects the
                    // last row; from row 0 it wraps to the end.
                    int y = parameterTable.getSelectedRow();
                    y--;
                    if(y<0){
                        y=parameterTable.getRowCount()-1;
                    }
                    parameterTable.getSelectionModel().setSelectionInterval(y,y);
                }
            });

            // Sorting the table calls tableSorted, which scrolls to the bottom.
            parameterTable.addSortListener(this);
            parameterTable.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent paramKeyEvent) {
                        // The Delete key removes every selected row through the same path as
                        // removeData.
                        if(paramKeyEvent.getKeyCode()==KeyEvent.VK_DELETE){
                            deleteSelectedData();
                        }
                    }
            });
            // The custom DropTarget replaces the one the TransferHandler would install. Drops
            // therefore go through getDropDataTarget's listener, which resets the border and then
            // calls the handler's importData.
            parameterTable.setDragEnabled(true);
            parameterTable.setDropMode(DropMode.USE_SELECTION);
            parameterTable.setFillsViewportHeight(true);
            parameterTable.setTransferHandler(getTransferDataHandler());
            parameterTable.setDropTarget(getDropDataTarget());
		}
		return parameterTable;
	}

    /**
     * Maps each selected view row through getUnsortedRow to its index in the model's list, so
     * deletion works under any sort order. All rows are collected before any is removed, so the
     * indices stay valid while mapping. Selected indices past the list's size are ignored, and
     * dirty is set only if something was removed.
     */
    private void deleteSelectedData() {
        int[] selectedRows = getParameterTable().getSelectedRows();
        Collection<VParameter> removedParms = new ArrayList<VParameter>();
        for(int row:selectedRows){
            if(row<getVParameterTableModel().getParameters().size()){
                int unsortedRow = getParameterTable().getUnsortedRow(row);
                removedParms.add(getVParameterTableModel().getParameters().get(unsortedRow));
            }
        }
        getParameterTable().clearSelection();
        if(removedParms.size()==0) return;
        setDirty(true);
        // Watches are removed while the rows still exist, because convertToSParameter resolves
        // each row by its id.
        getPicklistPanel().removeWatchFromAll(this, convertToSParameter(removedParms));
        for(VParameter vp:removedParms){
            getVParameterTableModel().removeParameter(vp);
        }
        // Once the table is empty, the type selector is unlocked and the engine types are cleared,
        // so the next drop may come from any engine type.
        if(getVParameterTableModel().getParameters().size()==0){
            getPicklistPanel().setTypeSelectorEnabled(true);
            getSupportedEngines().clear();
        }
    }

    /**
     * dragOver highlights the table's scroll pane, and both drop and dragExit restore the plain
     * border. A drop hands the transfer to the handler's importData, with the picklist panel as
     * its component.
     */
    private DropTarget getDropDataTarget(){
            return new DropTarget(getParameterTable(),new DropTargetListener(){
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            public void drop(DropTargetDropEvent dtde) {
                getJScrollPane().setBorder(emptyBorder);
                getTransferDataHandler().importData(new TransferHandler.TransferSupport(getPicklistPanel(),dtde.getTransferable()));
            }

            public void dragOver(DropTargetDragEvent dtde) {
                    getJScrollPane().setBorder(highlightBorder);
            }

            public void dragExit(DropTargetEvent dte) {
                    getJScrollPane().setBorder(emptyBorder);
            }

            public void dragEnter(DropTargetDragEvent dtde) {
            }
        });
    }

    /**
     * Only the picklist's parameter flavor is accepted.
     */
    public final DataFlavor[] getSupportedFlavors(){
        if(supportedFlavors==null){
			supportedFlavors = new DataFlavor[]{
                PicklistPanel.PARAMETER_FLAVOR
            };
        }
        return supportedFlavors;
    }

    /**
     * canImport accepts a transfer when any of its flavors equals a supported flavor. importData
     * reads the payload as the picklist's parameter flavor and passes it on as a collection of
     * stateful parameters. A payload of another type is logged and ignored, and flavor or I/O
     * failures are also logged.
     */
    private TransferHandler getTransferDataHandler(){
             return new TransferHandler(){
                 @Override
                 public boolean canImport(TransferSupport support) {
                     support.setShowDropLocation(true);
                     for(DataFlavor flavor: support.getDataFlavors()){
                         for(DataFlavor f : getSupportedFlavors()){
                             if(f.equals(flavor)) return true;
                         }
                     }
                     return false;
                 }
                 @Override
                 public boolean importData(TransferSupport support) {
					 Transferable t = support.getTransferable();
                     try {
                         Object o = t.getTransferData(PicklistPanel.PARAMETER_FLAVOR);
							try {
								Collection<SParameter> sParameters = (Collection<SParameter>) o;
								TemplateEditor.this.importData(sParameters);
							} catch (ClassCastException e) {
								log.warn("Data for import didn't arrive as expected",e);
							}
                     } catch (UnsupportedFlavorException e) {
                         new JOptionPane(messages.msg("TemplateEditor.incoming_data_flavor_unsupported"),JOptionPane.ERROR_MESSAGE);
                         log.warn("DataFlavor unsupported ",e);
                     } catch (IOException e) {
						 log.warn("IOException ",e);
                     }
                     return super.importData(support);
                 }
             };
    }

	/**
	 * Determines if a data engine is connected and if selected type from the picklist matches
	 * the types (data or serial) between connected and selected engine
	 * @return if connected at all and if selected type from picklist equals connected engine type
	 */
	private boolean isConnectedAndSelected(){
        // With no engine connected this is always false, whatever type the picklist shows.
        Engines selection = getPicklistPanel().getSelectedEngineType();
		DEngine selectedDataEngine = selection == null ? null :selection.getDataEngine();
		if(getEngine()!=null){
			if(getEngine().getDataEngine().equals(selectedDataEngine)){
				return true;
			}
            // String.matches anchors the pattern, so each whole name must equal one of the two
            // alternatives. Two engines named with either alternative count as matching even if
            // they differ.
            if(selectedDataEngine != null && selectedDataEngine.getName().matches("i783|b764") && getEngine().getDataEngine().getName().matches("i783|b764")){
                return true;
            }
		}
		return false;
	}

    /**
     * With a matching engine connected, live values are read first on a worker thread and the rows
     * are added later on the event thread. Otherwise rows are added at once from cached or default
     * values.
     */
    public void importData(Collection<SParameter> sParameters) {
		if(isConnectedAndSelected()){
			loadValuesFromEngine(sParameters);
		}else{
            addIncomingParameters(sParameters);
            determineProgramButtonEnabled();
        }
    }

	/**
	 * Reads values off the event thread with a progress monitor sized to the number of parameters.
	 * If the user cancels, no rows are added, but finally still posts the cancel message. A
	 * GlobalLoadException is stored on the monitor and shown as a warning, and no rows are added.
	 */
	private void loadValuesFromEngine(final Collection<SParameter> sParameters) {
		new Thread(Blue.class+" Get parameter values"){
			public void run(){
				BlueProgressListenerMonitor progressMonitor = new BlueProgressListenerMonitor(TemplateEditor.this,messages.msg("TemplateEditor.0"),messages.msg("TemplateEditor.1"),0,sParameters.size());
				try{
					// The collection is copied into a new list before being handed to the populate
					// call, so that call receives its own list.
					Blue.populateAndSortParameters(progressMonitor,new ArrayList<SParameter>(sParameters),Blue.getInstance().getPermissions(),getEngine());
					if(progressMonitor.isCanceled()) return;
					//the table and the dialogs are Swing's: they change on the event thread
					SwingUtilities.invokeLater(new Runnable(){
						public void run(){
							addIncomingParameters(sParameters);
						}
					});
				}catch(SEngine.GlobalLoadException e){
					progressMonitor.setError(e.getMessage());
				}finally{
                    if(progressMonitor != null){
    					// Setting the maximum progress ends the monitor's display before any
    					// result message is shown.
    					progressMonitor.setProgress(null,Integer.MAX_VALUE);

						// Posted after the add task from the try block, so the event thread adds
						// the rows before it shows any warning.
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								if(progressMonitor.isErrored()){
									JOptionPane.showMessageDialog(ServiceFramework.getWindow(),progressMonitor.getError(),messages.msg("Blue.export_done"),JOptionPane.WARNING_MESSAGE);
								}else if(progressMonitor.isCanceled()){
                                    JOptionPane.showMessageDialog(ServiceFramework.getWindow(),messages.msg("Blue.user_canceled"),messages.msg("Blue.export_done"),JOptionPane.WARNING_MESSAGE);
                                }
							}
						});
                    }
					progressMonitor.setProgress(null,Integer.MAX_VALUE);
				}
			}
		}.start();
	}

    /**
     * A TreeSet keeps the engine types sorted by their natural order and without duplicates, so
     * adding a type twice returns false.
     */
    private Set<Engines> getSupportedEngines() {
        if(supportedEngines==null){
            supportedEngines = new TreeSet<Engines>();
        }
        return supportedEngines;
    }

    /**
     * The picklist's selected type is recorded, and the selector is locked only when that type is
     * new to the set. Each parameter takes its cached value, or else its default. The exception is
     * a parameter whose id a connected, matching engine does not know: it is skipped and named in
     * a warning. Only rows the model accepts are watched, given the change listener and selected.
     */
    private void addIncomingParameters(Collection<SParameter> sParameters) {
		Collection<IGlobal> successfullyAdded = new ArrayList<IGlobal>();
		Engines selected = getPicklistPanel().getSelectedEngineType();
		if(selected!=null){
			if(addSupportedEngine(selected)){
                getPicklistPanel().setTypeSelectorEnabled(false);
			}
		}
		List<String> warnings = new ArrayList<String>();
		for(SParameter in:sParameters){
			SParameter sp = in;
			Object value = in.getCachedValue();
			if(value==null){
				// Example: the cached value is null, a matching engine is connected, and it lacks
				// the id, so "Name (id)" goes into the warnings and the parameter is skipped. When
				// no engine is connected and selected, the default is used without any engine
				// lookup.
				if(!isConnectedAndSelected() || null!= getEngine().getSParameterById(in.getId())){
					value = in.getDefaultValue();
				}else {
					warnings.add(in.getName()+" ("+in.getId()+")");
					sp = null;
				}
			}
			if(sp!=null){
               VParameter vp = new VParameter(new DSParameter(sp), value);
                switch(getManuParameterType(sp)){
                    case TORRIZA:
                        vp.setDParameter(((ITorrizaParameter)sp).getDataEngineParameter());
                        break;
                    case ODX:
                        vp.setDParameter((DParameter) ((SODXSParameter)sp).getDParameter());
                        break;
                    case MWM:
                        vp.setDParameter(createDataEngineParameter(sp));
                        break;
                }
                // A row refused by addParameter gets no listener, watch or selection, and does not
                // count toward setting dirty.
                if(getVParameterTableModel().addParameter(vp)){
                    successfullyAdded.add(sp);
					vp.addChangeListener(getVParameterListener());
                }
			}
		}
        if(successfullyAdded.size()>0){
            setDirty(true);
        }
		getPicklistPanel().addWatchToAll(this, successfullyAdded);
		ListSelectionModel selection = getParameterTable().getSelectionModel();
		selection.clearSelection();
		List<VParameter> params = getVParameterTableModel().getParameters();
		// Each added id is looked up in the model's list by id, and its position in that list is
		// selected; the first row with that id wins.
		for(IGlobal ig:successfullyAdded){
			loop:for(VParameter vp:params){
				if(vp.getId()==ig.getId()){
					int y = params.indexOf(vp);
					selection.addSelectionInterval(y,y);
					break loop;
				}
			}
		}
		if(warnings.size()>0){
			StringBuilder sb = new StringBuilder();
			// The warning text is a header followed by one "Name (id)" entry per line.
			sb.append(messages.msg("TemplateEditor.2"));
			for(String s:warnings){
				sb.append(s).append("\n");
			}
			JOptionPane.showMessageDialog(this, sb.toString());
		}
		tableSorted(parameterTable); //causes the sorted table to scroll down if some sorting is applied
	}

	/**
	 * Builds the descriptive parameter for MWM-kind rows from the stateful parameter's name,
	 * description, value info, access levels, resettability and abbreviation, with block and level
	 * fixed at 0 and the tattletale flag off. The access-level casts require the source to return
	 * AccessLevel instances; any other type throws ClassCastException.
	 */
	private DataEngineParameter createDataEngineParameter(SParameter sParameter) {
		DataEngineParameter dep = new DataEngineParameter();
		dep.setName(sParameter.getName());
		dep.setDescription(sParameter.getDescription());
		dep.setHasTattletale(false);
		dep.setValueInfo(sParameter.getValueInfo());
		dep.setReadAccessLevel((AccessLevel) sParameter.getReadAccessLevel());
		dep.setWriteAccessLevel((AccessLevel) sParameter.getWriteAccessLevel());
		dep.setResettable(sParameter.isResettable());
		dep.setBlock(0);
		dep.setLevel(0);
		dep.setAbbreviation(sParameter.getAbbreviation());
		dep.setValueInfo(sParameter.getValueInfo());
		return dep;
	}

	/**
	 * One shared listener is attached to every row, and any change to a row marks the editor
	 * dirty.
	 */
	private IGlobal.Listener getVParameterListener() {
		if(vParameterListener==null){
			vParameterListener = new IGlobal.Listener(){
				public void update(IGlobal global) {
					setDirty(true);
				}
			};
		}
		return vParameterListener;
	}

	/**
	 * The notes sit on the left and the Apply/Program buttons on the right, forming the top strip
	 * of the main split.
	 */
	private JPanel getButtonPanel() {
        if(buttonPanel ==null){
			buttonPanel = new JPanel();
            buttonPanel.setLayout(new BorderLayout());
			buttonPanel.add(getNotesPanel(), BorderLayout.WEST);
			buttonPanel.add(getRightButtonPanel(), BorderLayout.EAST);
		}
		return buttonPanel;
	}

    private JPanel getNotesPanel(){
        if(notesPanel==null){
            notesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            notesPanel.add(new JLabel(TemplateEditor.messages.msg("TemplateEditor.notes")));
            notesPanel.add(getNotesScrollPane());
        }
        return notesPanel;
    }


  private JScrollPane getNotesScrollPane(){
      if(notesScrollPane==null){
          notesScrollPane = new JScrollPane();
          notesScrollPane.setViewportView(getNotesArea());
          // The notes area wraps its lines, so a horizontal scroll bar is never needed.
          notesScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
          notesScrollPane.setPreferredSize(new Dimension(250,50));
          notesScrollPane.setMinimumSize(new Dimension(150,50));
      }
      return notesScrollPane;
  }

  private JTextArea getNotesArea(){
      if(notesArea==null){
          notesArea = new JTextArea();
          notesArea.setLineWrap(true);
          notesArea.setMargin(new Insets(5,5,5,5));
          // Typing or deleting text marks the editor dirty. changedUpdate reports only attribute
          // changes, which do not alter the text, so it is ignored.
          notesArea.getDocument().addDocumentListener(new DocumentListener() {
              public void removeUpdate(DocumentEvent e) {
                  setDirty(true);
              }

              public void insertUpdate(DocumentEvent e) {
                  setDirty(true);
              }

              public void changedUpdate(DocumentEvent e) {
              }
          });
      }
      return notesArea;
  }

    private JPanel getRightButtonPanel() {
        if(rightButtonPanel==null){
            rightButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            rightButtonPanel.add(getApplyButton());
            rightButtonPanel.add(getProgramButton());
        }
        return rightButtonPanel;
    }

	/**
	 * Starts disabled and hidden. Its enabled state still follows determineProgramButtonEnabled,
	 * and Program calls applyParameters directly.
	 */
	private JButton getApplyButton() {
		if (applyButton == null) {
			applyButton = new JButton(TemplateEditor.messages.msg("TemplateEditor.apply_button"));
			applyButton.setToolTipText(TemplateEditor.messages.msg("TemplateEditor.apply_button_tool_tip"));
			applyButton.setEnabled(false);
			applyButton.addActionListener(getApplyButtonAction());
			applyButton.setVisible(false);
		}
		return applyButton;
	}

	/**
	 * A new action object is created on each call; the apply button is the only caller.
	 */
	private AbstractAction getApplyButtonAction() {
		return new AbstractAction(){
			public void actionPerformed(ActionEvent paramActionEvent) {
				applyParameters();
			}
		};
	}

	/**
	 * Copies each row's value into the connected engine's parameter with the same id, and lists
	 * ids the engine lacks in a warning. With no engine connected, nothing is written and no
	 * warning is shown. Values are only set on the engine's parameter objects here; programming
	 * happens separately.
	 */
	private void applyParameters() {
		List<String> warnings = new ArrayList<String>();
		if(getEngine()!=null){
			for(VParameter vp:getVParameterTableModel().getParameters()){
				SParameter sp = getEngine().getSParameterById(vp.getId());
				if(sp!=null){
					if(sp.getId()==vp.getId()){
						sp.setValue(vp.getValue());
					}
				}else{
					warnings.add(vp.getName()+" ("+vp.getId()+")");
				}
			}
		}
		if(warnings.size()>0){
			StringBuilder sb = new StringBuilder();
			sb.append(messages.msg("TemplateEditor.3"));
			for(String s:warnings){
				sb.append("\t").append(s).append("\n");
			}
			JOptionPane.showMessageDialog(this, sb.toString());
		}
	}

	/**
	 * After the user confirms, the table's values are copied into the engine, then programmed on a
	 * worker thread. The loop retries until the first response reports success. On code 1 it asks
	 * for a customer password and retries with it, stopping on Cancel or an empty entry. On any
	 * other failure it shows every response message and retries only if the user answers Yes.
	 */
	private JButton getProgramButton() {
		if (programButton == null) {
			programButton = new JButton(messages.msg("TemplateEditor.program_engine"));
			programButton.setToolTipText(messages.msg("TemplateEditor.program_button_tool_tip"));
			programButton.setEnabled(false);
			programButton.addActionListener(new AbstractAction() {
                public void actionPerformed(ActionEvent paramActionEvent) {
					if(JOptionPane.showConfirmDialog(TemplateEditor.this, messages.msg("SParameterPanel.confirm_programming"), messages.msg("SParameterPanel.confirm_programming_title"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
						return;
					}


					applyParameters();

					new Thread(TemplateEditor.class.getName() + " Program Parameters") {
						public void run() {
							ProgressListener pl = new BlueProgressListenerMonitor(TemplateEditor.this, messages.msg("SParameterPanel.programming_parameters"));
							try {
								boolean success = false;
								while(!success) {
									List<? extends SResponse> resp = getEngine().programParameters(pl);
									// Only the first response decides success; later responses
									// matter only for the failure message.
									if(resp.get(0).isSuccess()) {
										success = true;
										SafeOptionPane.showMessageDialog(TemplateEditor.this, messages.msg("Global.programming_success"), messages.msg("SParameterPanel.programming_success_title"), JOptionPane.INFORMATION_MESSAGE, null);
									} else {
										// response code 1: the engine asks for the customer password
										if(resp.get(0) != null && resp.get(0).getCode() == 1){
											final JComponent[] fields = new JComponent[2];
											fields[0] = new JLabel(TemplateEditor.messages.msg("SParameterPanel.customer_password"));
											JPasswordField passwordField = new JPasswordField(8);
											fields[1] = passwordField;
											if(JOptionPane.OK_OPTION == SafeOptionPane.showOptionDialog(TemplateEditor.this, fields, TemplateEditor.messages.msg("SParameterPanel.customer_pwd_needed"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null)) {
												// An empty entry ends the loop just like Cancel. A
												// non-empty one is handed to the engine, which must
												// then implement the password-taking engine
												// interface for the cast to succeed.
												String password = new String(passwordField.getPassword());
												if(password == null || password.length() <= 0) {
													break;
												}
												((ITorrizaEngine)getEngine()).setCustomerPassword(password);
											} else {
												break;
											}
										} else {
											StringBuilder sb = new StringBuilder();
											// Messages are joined with newlines; for example,
											// responses "A" and "B" give "A\nB" inside the failure
											// text.
											for(SResponse sr : resp) {
												if(sb.length() > 0) {
													sb.append("\n");
												}
												sb.append(sr.getMessage());
											}
											String dlgMessage = messages.msg("Global.programming_failure", sb.toString());
											String dlgTitle = messages.msg("Global.programming_failure_title");
											int dlgOptions = JOptionPane.YES_NO_OPTION;
											
											if(JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(TemplateEditor.this, dlgMessage, dlgTitle, dlgOptions)){
												break;
											}
										}
									}
								}
							} finally {
								// Runs on every exit from the loop, including break and
								// exceptions, to close the progress display.
								pl.setProgress(null, Integer.MAX_VALUE);
							}
						}
					}.start();
				}
            });
		}
		return programButton;
	}

	private JFileChooser getFileChooser() {
        if(fileChooser==null){
            // Starts at the remembered path, or the working directory when none is stored. A
            // stored path naming a file opens the chooser in that file's parent folder. The
            // chooser is built once and reused.
            fileChooser = new JFileChooser(getPreferences().get(TEMPLATE_HOME_KEY,System.getProperty("user.dir"))){
                @Override
                public void approveSelection() {
                    File file = getSelectedFile();
                    // In save mode an existing file prompts for overwrite. No keeps the chooser
                    // open, while Yes or closing the prompt (the default case) approves the
                    // selection.
                    if (getDialogType() == JFileChooser.SAVE_DIALOG && file != null && file.exists()) {
                        int answer = showSaveDisplayQuestion(file);
                        switch (answer) {
                            case JOptionPane.YES_OPTION:break;
                            case JOptionPane.NO_OPTION: return;
							default:break;
                        }
                    }
                    super.approveSelection();
                }
            };
            fileChooser.setFileFilter(new FileExtensionFilter("ServiceMaxx template file",".template"));
        }
		return fileChooser;
	}

	/**
	 * Returns the index of the chosen option, or CLOSED_OPTION (-1) when the prompt is closed.
	 */
	private int showSaveDisplayQuestion(File file) {
		return JOptionPane.showOptionDialog(this,
				messages.msg("TemplateEditor.file_already_exists",file.getAbsolutePath()),
                messages.msg("TemplateEditor.warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, null, null);
	}

    public Preferences getPreferences(){
        if(preferences==null){
            // The store is per user and shared by every editor instance in this package.
            preferences = Preferences.userNodeForPackage(TemplateEditor.class);
        }
        return preferences;
    }

    /**
     * Each setTemplate call runs updateUI, so the display is cleared and an empty template is
     * installed before reading. The signed template is then read, checked and installed, which
     * rebuilds the table. Any exception is shown with its message and returns false, leaving the
     * empty template in view.
     */
    private boolean loadFile(File f) {
        try{
            InputStream fis = new FileInputStream(f);
            setTemplate(null);
            setTemplate(new Template());
            setTemplate(SignedObj.unmarshal(Template.class, SIGNING_KEY, fis));
            fis.close();
            return true;
        }catch(Exception e){
            JOptionPane.showMessageDialog(this,messages.msg("TemplateEditor.failed_to_load_file")+e.getMessage(),messages.msg("TemplateEditor.file_error"),JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    /**
     * Copies the notes, the table rows and the engine types into the template before writing.
     * Dirty is cleared only after the stream closes without error; a failure shows the message and
     * leaves dirty set, which callers treat as not saved.
     */
    private void saveFile(File file) {
        getTemplate().setNotes(getNotesArea().getText());
        getTemplate().setParams(getVParameterTableModel().getParameters());
		// A raw list built from the sorted set, so engine types are stored in ascending order.
		getTemplate().setSupportedEngines(new ArrayList(getSupportedEngines()));
        try{
            OutputStream out = new FileOutputStream(file);
            SignedObj.marshal(getTemplate(), SIGNING_KEY, out);
            out.close();
            setDirty(false);
        }catch(Exception e){
            JOptionPane.showMessageDialog(this,messages.msg("TemplateEditor.failed_to_write_file")+e.getMessage(),messages.msg("TemplateEditor.file_error"),JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Returns true only when the type was not already present; addIncomingParameters locks the
     * type selector on that result.
     */
    public boolean addSupportedEngine(Engines type) {
        return getSupportedEngines().add(type);
    }

    /**
     * Both methods map the EngineType to an Engines value through Engines.find before touching the
     * set.
     */
    public boolean removeSupportedEngine(EngineType type) {
        return getSupportedEngines().remove(Engines.find(type));
    }

    public boolean isSupportedEngine(EngineType type) {
        return getSupportedEngines().contains(Engines.find(type));
    }

    private Template getTemplate() {
		if(template==null){
			template = new Template();
		}
		return template;
	}

    /**
     * Replaces the engine types with the new template's own list before updateUI rebuilds the
     * view. A null template, or one whose list is null, leaves the set empty.
     */
    private void setTemplate(Template t) {
        template = t;
		getSupportedEngines().clear();
		if(t!=null &&t.getSupportedEngines()!=null){
			for(Engines type:t.getSupportedEngines()){
				addSupportedEngine(type);
			}
		}
        updateUI();
	}

    private File getFile() {
        return file;
    }

    /**
     * Updates the title to the file's name, or back to the new-template name for null. A non-null
     * file is also remembered as the chooser's next start location.
     */
    private void setFile(File f) {
        file = f;
        setTitle(messages.msg("TemplateEditor.template_title",(f==null?messages.msg("TemplateEditor.new_template"):f.getName())));
        if(f!=null){
            getPreferences().put(TEMPLATE_HOME_KEY,f.getAbsolutePath());
        }
    }
	
	public SEngine getEngine() {
		return engine;
	}
	
	/**
	 * Compares references, so re-setting the same engine does nothing. A change re-evaluates Apply
	 * and Program but does not rebuild the table's rows.
	 */
	public void setEngine(SEngine e) {
		if(engine!=e){
			engine = e;
			determineProgramButtonEnabled();
		}
	}

    /**
     * Apply and Program are enabled only when the connected engine matches the picklist's type and
     * the table has at least one row.
     */
    private void determineProgramButtonEnabled() {
        boolean enabled = isConnectedAndSelected() && getVParameterTableModel().getParameters().size()>0 ;
        getApplyButton().setEnabled(enabled);
		getProgramButton().setEnabled(enabled);
    }

    private boolean isDirty() {
        return dirty;
    }

    /**
     * The save controls follow the flag, and because Apply/Program are re-evaluated on every call,
     * row edits and note changes also refresh them.
     */
    private void setDirty(boolean dirty) {
        this.dirty = dirty;
        getSaveButton().setEnabled(dirty);
        getSaveMenuItem().setEnabled(dirty);
        determineProgramButtonEnabled();
    }

	private boolean isEditable() {
		return editable;
	}

	/**
	 * This method deals with a dirty template object when the user is performing an operation on the template that may
	 * result in the current settings being lost. Such as New Template or Open.
	 * @return true if dirty template was handled to user satisfaction
	 */
	private boolean dirtyTemplateCheck(){
		if(isDirty()){
			int choice = JOptionPane.showConfirmDialog(this, messages.msg("TemplateEditor.like_to_save"), messages.msg("TemplateEditor.warning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			switch(choice){
				case JOptionPane.NO_OPTION:return true;
				case JOptionPane.CANCEL_OPTION: return false;
				case JOptionPane.YES_OPTION:
					if(getFile()==null) {
						promptSaveAsDialog();
						return !isDirty(); //false when save as was cancelled
					} else {
						saveFile(getFile());
					}break;
			}
		}
		return true;
	}

	/**
	 * Users at or above this access level can edit locked templates without the password, as
	 * decided in updateUI.
	 */
	private boolean hasProgramSupportCredentials() {
		return Blue.getInstance().getAccessLevel() >= 40;
	}

	/**
	 * With removeAll, every row is selected first, so the whole table is cleared through the same
	 * path as the Delete key.
	 */
	public void removeData(boolean removeAll) {
		if(removeAll){
			getParameterTable().selectAll();
		}
		deleteSelectedData();
	}

	/**
	 * Always scrolls to the last row, whatever the sort; addIncomingParameters also calls it after
	 * adding rows.
	 */
	public void tableSorted(SortedTable sortedTable) {
        JScrollBar bar = getJScrollPane().getVerticalScrollBar();
        bar.setValue(bar.getMaximum());
    }

}
