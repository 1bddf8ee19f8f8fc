/*
 * Runs the main window of a desktop engine service tool on top of ServiceFramework. main registers
 * engine implementations and creates the BlueConsumerManager singleton before Blue itself is made,
 * so both exist before any panel can register. Blue keeps the sign-in check, the BlueAccess
 * permissions and the lazily built View menu. The connected engine is held only by the consumer
 * manager, which passes it, and the permissions handed over at login, to registered panels. The
 * File, View, Tasks, Communication, Engine and Help menus route into setEngineToNewEngine,
 * setComLinkConnection, setProtocol and addPanel, and every engine change is shown in the window
 * title through updateComLinkStatus.
 */
package itec.blue;

import com.torriza.serviceframework.ServiceFramework;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.blue.ui.WacListPanel;
import com.torriza.vei.permission.Access;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.biz.access.BlueAccess;
import itec.biz.access.BlueConnectionCheck;
import itec.permissions.Login;
import itec.permissions.Login.AuthenticationResult;
import itec.util.ApplicationPackage;
import itec.util.Messages;
import itec.util.adapter.Protocol;
import itec.util.adapter.RP1210AMenuItem;
import itec.swing.BlueProgressListenerMonitor;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * The desktop service tool: the main window with its View, Communication and Help menus, signed
 * in through BlueConnectionCheck and running under the installed licence package.
 */
public class Blue extends ServiceFramework<Blue, BlueConsumerManager> {

    private static final long serialVersionUID = 1L;
    /**
     * Used only when the site's message file cannot be opened.
     */
    private static final Logger logger = Logger.getLogger(Blue.class);
    /**
     * Localised strings for every menu, item and title, looked up by key against the Resources
     * class.
     */
    private static final Messages messages = Messages.getMessages(Resources.class);

    /**
     * A View menu entry that opens its panel when checked and closes it when unchecked.
     */
    public class ViewMenuCheckBoxMenuItem extends JCheckBoxMenuItem {
        private static final long serialVersionUID = 1L;
        private final String panelTitle;
        private final Class<? extends Component> compClass;

        public ViewMenuCheckBoxMenuItem(String panelTitle, Class<? extends Component> compClass) {
            super(panelTitle);
            this.panelTitle = panelTitle;
            this.compClass = compClass;
            // Checking opens one new panel. Unchecking closes every open panel of the class,
            // including ones opened some other way, because findPanels looks them up by class
            // alone.
            addActionListener(e -> {
                if (isSelected()) {
                    addPanel(panelTitle, compClass);
                } else {
                    // Each panel is detached from whatever container holds it. The repaint
                    // afterwards redraws the window without it.
                    for (Component panel : findPanels(compClass)) {
                        panel.getParent().remove(panel);
                    }
                    repaint();
                }
            });
        }

        public String getPanelTitle() {
            return panelTitle;
        }

        public Class<? extends Component> getCompClass() {
            return compClass;
        }
    }

    /**
     * A View menu entry that opens a new panel each time it is chosen.
     */
    public class ViewMenuMenuItem extends JMenuItem {
        private static final long serialVersionUID = 1L;
        private final String panelTitle;
        private final Class<? extends Component> compClass;

        public ViewMenuMenuItem(String panelTitle, Class<? extends Component> compClass) {
            super(panelTitle);
            this.panelTitle = panelTitle;
            this.compClass = compClass;
            // Each choice calls addPanel again, so choosing the item twice opens two panels of the
            // same class.
            addActionListener(e -> addPanel(panelTitle, compClass));
        }

        public String getPanelTitle() {
            return panelTitle;
        }

        public Class<? extends Component> getCompClass() {
            return compClass;
        }
    }

    /**
     * Made once with the window. It is given to BlueConnectionCheck for sign-in, to the consumer
     * manager after each login, and read by getAccessLevel.
     */
    private final BlueAccess permissions = new BlueAccess();
    /**
     * Made on the first call to getConnectionCheck and reused after that.
     */
    private BlueConnectionCheck connectionCheck;
    /**
     * Built on the first call to getViewMenu. initialize relies on its first item being the log
     * panel's check box.
     */
    private JMenu viewMenu;

    /**
     * Starts the program. The engine implementations are registered, then BlueConsumerManager is
     * made, so that the framework finds it as the program's consumer manager; Blue is built on the event thread, where the framework's
     * start-up then runs.
     */
    public static void main(String[] args) throws Exception {
        // Engine types must be registered first, because EngineSelectionDialog and PicklistPanel
        // treat a type with no registered implementation as absent.
        Engines.scanClasspathForAndRegisterEngineImplementations();
        // The returned instance is not kept here; the call only makes sure the singleton exists
        // before Blue.
        BlueConsumerManager.instance();
        // invokeAndWait blocks main until the constructor has returned on the event thread. An
        // exception thrown there reaches main wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> new Blue());
    }

    protected Blue() {
        // Registers this object as the framework instance that getInstance returns. getInstance
        // then casts it to Blue.
        setInstance(this);
    }

    public static Blue getInstance() {
        return (Blue) ServiceFramework.getInstance();
    }

    public static boolean isDevMode() {
        return DEV_MODE;
    }

    @Override
    protected String getAppId() {
        return "blue";
    }

    @Override
    public String getAppName() {
        return "Blue";
    }

    @Override
    protected String getLicenseText() {
        // Reads the w field of the package from getLicenseApplicationPackage, which is always
        // UNLICENSED here.
        return getLicenseApplicationPackage().w;
    }

    @Override
    public Preferences getPreferences() {
        // Every setting read in this class, such as uom_system and load_task_session, lives in the
        // user preference node of the itec.blue package.
        return Preferences.userNodeForPackage(Blue.class);
    }

    /** No licence is installed, so the program runs under the unlicensed package. */
    public ApplicationPackage getLicenseApplicationPackage() {
        return ApplicationPackage.UNLICENSED;
    }

    @Override
    protected synchronized Login getConnectionCheck() {
        // The method is synchronized around the null check, so only one BlueConnectionCheck is
        // made even if two threads reach sign-in. It gets the permissions object, this window, the
        // two site addresses and the licence package.
        if (connectionCheck == null) {
            connectionCheck = new BlueConnectionCheck(permissions, this, getSeleneSite(), getSelenePasswordSite(),
                    getLicenseApplicationPackage());
            connectionCheck.setExitOnCancel(true);
        }
        return connectionCheck;
    }

    /**
     * Signs in through BlueConnectionCheck, which itself ends the program or falls back to the
     * logged-out permissions where the licence package says so. An expired password or a cancel
     * is a failure.
     */
    @Override
    protected boolean login(boolean exitOnFail) {
        // authenticate(true) is called whatever exitOnFail is. The cast holds because
        // getConnectionCheck only ever returns a BlueConnectionCheck.
        AuthenticationResult result = ((BlueConnectionCheck) getConnectionCheck()).authenticate(true);
        // Every result other than these two counts as success. Example: AUTHENTICATION_CANCELED
        // with exitOnFail true gives ok == false, then exit(-1).
        boolean ok = result != AuthenticationResult.EXPIRED_PASSWORD && result != AuthenticationResult.AUTHENTICATION_CANCELED;
        if (!ok && exitOnFail) {
            exit(-1);
        }
        // Runs after every attempt, so the consumer manager and its panels receive the permissions
        // object in its state after authentication.
        getConsumerManager().setAccess(permissions);
        return ok;
    }

    public BlueAccess getPermissions() {
        return permissions;
    }

    /** The user's ENGINE data level. */
    public int getAccessLevel() {
        // The ENGINE-family level. EngineSelectionDialog compares it with each engine type's
        // required level.
        return permissions.getLevel(Access.Family.ENGINE);
    }

    public IUnit.UOMSystem getUOMSystem() {
        // The preference holds an enum constant name, METRIC by default. A stored string that
        // names no UOMSystem constant makes valueOf throw IllegalArgumentException.
        return IUnit.UOMSystem.valueOf(getPreferences().get("uom_system", IUnit.UOMSystem.METRIC.name()));
    }

    /** The connected engine, or null. */
    public SEngine getEngine() {
        // The engine lives only in the consumer manager, so Blue and the panels read the same
        // value.
        return getConsumerManager().getEngine();
    }

    /**
     * Disconnects the engine there is and connects the new one, or none, to the program's bus,
     * and hands it to the panels.
     */
    public void setEngineToNewEngine(SEngine newEngine) {
        // The old engine leaves the bus before the new one joins it, so the master bus is never
        // handed to two engines. Passing the engine already connected detaches it and then
        // attaches it again.
        if (getEngine() != null) {
            getEngine().setBus(null);
        }
        if (newEngine != null) {
            newEngine.setBus(getMasterBus());
        }
        // The consumer manager then passes the new engine, or null, to every SEngineConsumer. The
        // title is rebuilt afterwards so it names the new engine.
        getConsumerManager().setEngine(newEngine);
        updateComLinkStatus();
    }

    /**
     * Reads the values of the parameters the user may read, then sorts the list by name.
     *
     * @throws SEngine.GlobalLoadException when the values don't come in time
     */
    public static void populateAndSortParameters(BlueProgressListenerMonitor progress, List<SParameter> parameters,
            BlueAccess access, SEngine engine) throws SEngine.GlobalLoadException {
        // Write-only parameters and those the access does not let the user read are skipped, so
        // only readable values are requested from the engine.
        List<SParameter> readable = new ArrayList<SParameter>();
        for (SParameter p : parameters) {
            if (!p.isWriteOnly() && p.hasReadAccess(access)) {
                readable.add(p);
            }
        }
        // The time allowed grows with the list: 30000 plus 200 per readable parameter. For
        // example, 50 readable parameters give 30000 + 200 × 50 = 40000.
        engine.ensureGlobalListLoaded(progress, readable, 30000 + 200 * readable.size());
        // Sorts the whole list in place, unreadable parameters included. It runs only after the
        // load has returned, so a failed load leaves the order untouched. The list passed in must
        // be modifiable.
        parameters.sort(Comparator.comparing(SParameter::getName, String.CASE_INSENSITIVE_ORDER));
    }

    /** Whether task menu items load the session of their task before running it. */
    public boolean getLoadTaskSession() {
        // True when the preference has never been set.
        return getPreferences().getBoolean("load_task_session", true);
    }

    public boolean isSessionAlreadyLoaded(String name) {
        // A null name is never reported as loaded.
        return name != null && name.equals(getSessionName());
    }

    /**
     * Opens a new panel of the class in the given tab set, or where the framework puts new panels
     * when it is null.
     */
    public void addPanel(String tabName, Class<? extends Component> cls, BlueTearOff tearOff) {
        // With no tab set given, the framework's two-argument addPanel decides where the panel
        // goes.
        if (tearOff == null) {
            addPanel(tabName, cls);
            return;
        }
        try {
            // The class needs an accessible no-argument constructor. Any reflective failure
            // becomes an Error, which is unchecked and not caught by the menu actions that call
            // this.
            Component panel = cls.getDeclaredConstructor().newInstance();
            // The component is named after its tab title.
            panel.setName(tabName);
            tearOff.add(tabName, panel);
            tearOff.setSelectedComponent(panel);
        } catch (ReflectiveOperationException e) {
            throw new Error("Failed to create " + cls.getName(), e);
        }
    }

    public JMenu getViewMenu() {
        // Built only once. Later calls return the same menu, so the menu bar and initialize's
        // click work on the same items.
        if (viewMenu == null) {
            viewMenu = new JMenu(messages.msg("Blue.view"));
            // The log panel must stay the first item and stay a check box, because initialize
            // clicks item 0 after casting it to JCheckBoxMenuItem.
            viewMenu.add(new ViewMenuCheckBoxMenuItem(messages.msg("Blue.log_panel"), LogPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.modules_panel"), SModulePanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.status_log_panel"), StatusLogPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.wac_panel"), WacListPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.flashing_panel"), FlashingPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.parameters_panel"), SParameterPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.dm20_panel"), DM20Panel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.edr_panel"), EDRPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.dpf_panel"), DPFPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.actuator_panel"), ActuatorTstPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.doser_actuator_panel"), DoserActuatorTstPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.koer_actuator_panel"), KOERActuatorTstPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.koer_deaeration_panel"), KOERBBDeaerationPanel.class));
            viewMenu.add(new ViewMenuMenuItem(messages.msg("Blue.p800_hpp_panel"), P800HPPTstPanel.class));
        }
        return viewMenu;
    }

    /**
     * The menus, then the frame with the program's own tab set, in which the log panel opens.
     */
    @Override
    protected void initialize() {
        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu(messages.msg("Global.file"));
        file.add(getLoadSessionAction());
        file.add(getSaveSessionAction());
        file.addSeparator();
        JMenuItem templates = file.add(new JMenuItem(messages.msg("Blue.template_editor")));
        // Each choice makes a new TemplateEditor owned by this window.
        templates.addActionListener(e -> new TemplateEditor(this).setVisible(true));
        file.addSeparator();
        file.add(new AbstractAction(messages.msg("Global.close")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Exits with 0 for a normal close; a failed sign-in exits with -1.
                exit(0);
            }
        });
        bar.add(file);
        bar.add(getViewMenu());
        bar.add(getTasksMenu());
        bar.add(getCommunicationMenu());
        bar.add(getEngineMenu());
        JMenu help = new JMenu(messages.msg("Blue.help"));
        help.add(new AbstractAction(messages.msg("LicenseDialog.title")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                new LicenseDialog(Blue.this).setVisible(true);
            }
        });
        bar.add(help);
        // The menu bar is in place before super.initialize() runs.
        setJMenuBar(bar);
        super.initialize();
        BlueSplit split = new BlueSplit();
        split.setLeftComponent(new BlueTearOff());
        // The log panel is then opened by clicking the first View item. This goes through the same
        // listener as a user's click and leaves the item checked, so unchecking it later closes
        // the panel.
        setMainPanel(split);
        ((JCheckBoxMenuItem) getViewMenu().getItem(0)).doClick();
    }

    /**
     * An item for each kind of test, which loads the session of the panels of its tests.
     */
    private JMenu getTasksMenu() {
        JMenu menu = new JMenu(messages.msg("Blue.tasks"));
        // Entries pair with TaskType by ordinal: the first constant gets koeo_tests and the fourth
        // gets koer_aftertreatment. The array needs one entry per constant, in declaration order,
        // or the indexing throws ArrayIndexOutOfBoundsException.
        String[] sessions = { "koeo_tests", "koer_tests", "koeo_aftertreatment", "koer_aftertreatment" };
        for (TaskMenuItem.TaskType type : TaskMenuItem.TaskType.values()) {
            menu.add(new TaskMenuItem(type.toString(), null, type, TaskMenuItem.TaskCategory.TEST, sessions[type.ordinal()]));
        }
        return menu;
    }

    private JMenu getCommunicationMenu() {
        JMenu menu = new JMenu(messages.msg("Blue.communication"));
        RP1210AMenuItem adapterItem = new RP1210AMenuItem();
        // The adapter item is keyed on Blue.class and drives the same bus adapter whose state
        // updateComLinkStatus shows.
        adapterItem.setKeyClass(Blue.class);
        adapterItem.setAdapter(getBusAdapter());
        menu.add(adapterItem);
        menu.add(new AbstractAction(messages.msg("Blue.connect")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                setComLinkConnection(true);
            }
        });
        menu.add(new AbstractAction(messages.msg("Blue.disconnect")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                setComLinkConnection(false);
            }
        });
        menu.addSeparator();
        // Only J1939 and J1708 are offered. Each action captures its own protocol constant through
        // the final loop variable.
        for (final Protocol p : new Protocol[] { Protocol.J1939, Protocol.J1708 }) {
            menu.add(new AbstractAction(p.toString()) {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setProtocol(p);
                }
            });
        }
        return menu;
    }

    private JMenu getEngineMenu() {
        JMenu menu = new JMenu(messages.msg("Blue.engine"));
        menu.add(new AbstractAction(messages.msg("Blue.select_engine")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // The dialog is modal, so setVisible returns only once it closes. Simulated
                // engines are offered, and the list is limited by the licence package and the
                // ENGINE level.
                EngineSelectionDialog dialog = new EngineSelectionDialog(Blue.this, true, getLicenseApplicationPackage(),
                        getAccessLevel());
                dialog.setVisible(true);
                Engines selected = dialog.getSelectedEngine();
                // Cancel, or OK with nothing chosen, leaves the connected engine as it was.
                // Otherwise a fresh instance of the chosen type replaces it.
                if (selected != null) {
                    setEngineToNewEngine(selected.newInstance());
                }
            }
        });
        menu.add(new AbstractAction(messages.msg("Blue.disconnect_engine")) {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                // Detaches the connected engine from the bus and tells every panel there is none.
                setEngineToNewEngine(null);
            }
        });
        return menu;
    }

    /** Shows the adapter's state in the title. */
    @Override
    protected void updateComLinkStatus() {
        // updateTitle sets the base title first. Then " [" + the connected or not-connected
        // message + "]" is appended, followed by a space and Engines.find's result when an engine
        // is connected.
        updateTitle();
        boolean connected = getBusAdapter().isConnected();
        setTitle(getTitle() + " [" + (connected ? messages.msg("Blue.connected", getProtocol())
                : messages.msg("Blue.not_connected")) + "]" + (getEngine() == null ? "" : " " + Engines.find(getEngine().getDataEngine())));
    }

    /** The site's messages for its users, or null when it has none. */
    @Override
    protected InputStream getMessageStream() {
        try {
            // messages.txt is resolved relative to the site URL. The caller receives the open
            // stream.
            return new URL(getSite(), "messages.txt").openStream();
        } catch (IOException e) {
            // A missing or unreachable file is not treated as an error: it is logged at info level
            // and null is returned.
            logger.info("No messages from the site: " + e);
            return null;
        }
    }

}
