/*
 * Builds the main Swing window of an application and allows only one such window per virtual
 * machine. The constructor installs an event queue, links the consumer manager to the master bus,
 * and queues init() on the event thread. init() stops if another process holds the lock file, then
 * logs in, starts file logging, uploads older logs on a background thread, and uses a preference
 * flag to detect a previous run that did not shut down cleanly. Panels are held in split and
 * tabbed containers and found by a recursive search. Sessions save and restore that layout, and
 * the bus adapter is built lazily from a clone of the master bus.
 */
package com.torriza.serviceframework;

import com.torriza.consumer.ConsumerManager;
import com.torriza.serviceframework.sessions.SFSession;

import itec.permissions.Login;
import itec.swing.ITECOptionPane;
import itec.swing.TearOff;
import itec.util.Files;
import itec.util.Messages;
import itec.util.adapter.Bus;
import itec.util.adapter.BusException;
import itec.util.adapter.PacketBus;
import itec.util.adapter.Protocol;
import itec.util.adapter.RP1210A;
import itec.util.adapter.RP1210ADevice;
import itec.util.win32.ShellLink;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Abstract class that simplifies the task of building an app that depends on
 * ServiceFramework. Handles things like creating a bus and loading sessions
 * and allows clients to easily get access to the components in the window.
 *
 * @param <SF_TYPE>
 *            extending ServiceFramework<...>
 * @param <CM_TYPE>
 *            extending SFConsumerManager<...>
 */
public abstract class ServiceFramework<SF_TYPE extends ServiceFramework<SF_TYPE, CM_TYPE>, CM_TYPE extends SFConsumerManager<SF_TYPE, CM_TYPE>> extends JFrame {
    /**
     * Writes src into zOut under the prefix path, walking directories recursively, and returns the
     * same stream so calls can chain. For a file larger than MAX_LOG_SIZE, only its tail is
     * copied. For example, a 256000-byte file gives skip = 256000 - 102400 = 153600, so only the
     * last 100 KiB go into the entry.
     */
    private static ZipOutputStream addLogToZip(File src, ZipOutputStream zOut, String path) throws IOException {
        File[] files = src.listFiles();
        String name = path + src.getName();

        // listFiles() returns null for a plain file, so this test picks the directory branch or
        // the file branch.
        if (files != null) {
            path = name + "/";
            // A STORED entry needs its size and CRC set before putNextEntry or ZipOutputStream
            // rejects it. A directory has no data, so both are zero, and the trailing "/" marks
            // the entry as a directory.
            ZipEntry ze = new ZipEntry(path);
            ze.setTime(src.lastModified());
            ze.setSize(0);
            ze.setMethod(ZipEntry.STORED);
            ze.setCrc(0);

            zOut.putNextEntry(ze);
            // Children inherit the directory prefix, so a file a.log inside logs becomes the entry
            // "logs/a.log".
            for (int i = 0; i < files.length; i++)
                addLogToZip(files[i], zOut, path);
        } else {
            ZipEntry ze = new ZipEntry(name);
            ze.setTime(src.lastModified());
            zOut.putNextEntry(ze);
            InputStream is = new FileInputStream(src);
            // A file smaller than the cap gives a negative skip, and then the whole file is
            // copied.
            long skip = src.length() - MAX_LOG_SIZE;
            if (skip > 0) is.skip(skip);
            // The input is closed even if the copy fails. The entry itself is closed by the next
            // putNextEntry or by closing the zip stream.
            try {
                Files.copy(is, zOut);
            } finally {
                is.close();
            }
        }
        return zOut;
    }

    /** Gets the single instance of this application. */
    public static ServiceFramework<?, ?> getInstance() {
        // Null until setInstance has been called.
        return instance;
    }

    public static Window getWindow() {
        // Uses the first window the application created as the parent of the dialogs in this
        // class. If no window exists yet, the index access throws.
        return Window.getWindows()[0];
    }

    /**
     * Allows a single ServiceFramework instance to be attached to the virtual
     * machine.
     *
     * @param sf
     *            instance
     */
    public static <T extends ServiceFramework<T, CM>, CM extends SFConsumerManager<T, CM>> void setInstance(ServiceFramework<T, CM> sf) {
        // A second call throws even when it passes the same object, and nothing here resets the
        // field.
        if (instance != null) throw new IllegalStateException("Only one instance of ServiceFramework allowed in a VM.");
        instance = sf;
    }

    /**
     * Returns the File used to record the application log.
     * 
     * @return app log
     */
    public File getLogFile() {
        return logFile;
    }

    /**
     * Per-file cap on the log tail written by addLogToZip: 100 * 1024 = 102400 bytes.
     */
    private static final int MAX_LOG_SIZE = 100 * 1024;

    /**
     * Preference flag cleared at startup and set again by the shutdown hook.
     */
    private static final String CLEAN_SHUTDOWN = "clean-shutdown";
    protected static final boolean ENABLE_SHORTCUTS = false;

    @Deprecated
    public static final String DECIMAL_FORMAT = "###,##0.00";
    private static final Logger logger = Logger.getLogger(ServiceFramework.class);
    private static final long serialVersionUID = 1531547140033322439L;

    /**
     * Localized texts for every dialog in this class, looked up by "ServiceFramework.*" keys.
     */
    private static Messages msg = Messages.getMessages(Resources.class);

    /**
     * Session property key under which saveSession stores the window width, read back by
     * loadSession when restoreSize is true.
     */
    private static final String WIDTH = "width";

    /**
     * Session property key for the window height, paired with WIDTH.
     */
    private static final String HEIGHT = "height";

    static {

        // Runs once when the class loads, before any logger or component is used. It gives log4j a
        // console appender, then applies the system look and feel. If the look and feel cannot be
        // set, the failure is ignored and the default one stays.
        BasicConfigurator.configure();
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
        }
    }

    private static ServiceFramework<?, ?> instance;

    /**
     * Logs at warn level. msg is null when called through logThrowable(Throwable).
     */
    public void logThrowable(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    /** skips login and clears old logs */
    protected static boolean DEV_MODE = false;

    /**
     * Every later AWT event passes through the SFEventQueue pushed here. init() is not called
     * directly; it is queued to run later on the event dispatch thread. masterBus is a field
     * initializer, so it is already set by the time it is handed to the consumer manager below.
     */
    protected ServiceFramework() {
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(new SFEventQueue(this));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                init();
            }
        });

        this.getConsumerManager().setServiceFramework((SF_TYPE) this);
        this.getConsumerManager().setBus(masterBus);
    }

    /**
     * cls must have an accessible no-argument constructor. Any failure to build it is turned into
     * an Error rather than a checked exception.
     */
    protected <T extends Component> T addPanel(String tabName, Class<T> cls) {
        T panel;
        try {
            panel = cls.newInstance();
        } catch (Exception e1) {
            throw new Error("Failed to create " + cls.getName(), e1);
        }
        return addPanel(tabName, panel);
    }

    /**
     * The first call has no TearOff, so it creates one, places it on the left of a new BlueSplit,
     * and replaces the whole content with that split. Titles are made unique: if "Data" exists,
     * "Data-1", "Data-2" and so on are tried until a free one is found.
     */
    protected <T extends Component> T addPanel(final String tabName, final T panel) {
        TearOff tabs = findPanel(TearOff.class);
        if (tabs == null) {
            tabs = new BlueTearOff();
            BlueSplit split = new BlueSplit();
            split.setLeftComponent(tabs);
            setMainPanel(split);
        }
        String title = tabName;
        if (tabs.getTabComponent(title) != null) {
            int i = 1;
            while (tabs.getTabComponent(title + "-" + i) != null)
                i++;
            title += "-" + i;
        }
        // The component name is set to the unique title, so findPanels(cls, name) can locate the
        // panel later.
        panel.setName(title);
        tabs.add(title, panel);
        tabs.invalidate();
        int i = 0;
        // Empty-bodied loop that finds the panel's tab index. If the panel is not found, i ends
        // equal to the component count.
        for (i = 0; i < tabs.getComponentCount() && !tabs.getComponentAt(i).equals(panel); i++)
            ;
        final int finalI = i;
        // Blinks the new tab's header every 500 ms on the event thread. Each tick increments
        // count: even counts show the bold label, odd counts restore the default header, so the
        // label appears at counts 2, 4, 6, 8 and 10. On the twelfth tick (count was 11), or once
        // the tab has moved or closed, the timer stops and clears every custom tab component.
        final Timer timer = new Timer(500, null);
        final TearOff tearOff = tabs;
        timer.addActionListener(new ActionListener() {
            int count = 0;
            JLabel label = new JLabel(tabName);

            {
                label.setFont(label.getFont().deriveFont(Font.BOLD));
            }

            public void actionPerformed(ActionEvent e) {
                if (count++ != 11 && tearOff.getTabCount() > finalI && tearOff.getComponentAt(finalI) == panel) tearOff.setTabComponentAt(finalI, count % 2 == 0 ? label : null);
                else {
                    timer.stop();
                    for (int i = 0; i < tearOff.getTabCount(); i++)
                        tearOff.setTabComponentAt(i, null);
                }
            }
        });
        timer.setRepeats(true);
        timer.start();
        tabs.setSelectedComponent(panel);
        return panel;
    }

    /**
     * Asks at most once per preference store. The finally block sets "suggested-links" after a
     * yes, a no or an error, so the question is never repeated.
     */
    private void checkShellLinkCreation() {
        try {
            if (!getPreferences().getBoolean("suggested-links", false)) {
                File shellLink = new File(itec.util.win32.Files.getDesktopFolder(), getShellLinkName());
                File shellLink2 = new File(itec.util.win32.Files.getProgramsFolder(), getShellLinkName());

                // Prompts only when neither the desktop shortcut nor the programs-folder shortcut
                // exists.
                if (!shellLink.exists() && !shellLink2.exists()) {
                    int yesno = ITECOptionPane.showConfirmDialog(getWindow(), msg.msg("ServiceFramework.shortcut_create_q"), msg.msg("ServiceFramework.create_shortcuts"), JOptionPane.YES_NO_OPTION);
                    if (yesno == JOptionPane.YES_OPTION) createShellLinks();
                }
            }
        } catch (Throwable t) {
            logThrowable(t);
        } finally {
            getPreferences().putBoolean("suggested-links", true);
        }
    }

    /**
     * Logs go to a "logs" folder under the store. In DEV_MODE, every existing entry there is
     * deleted first. Each run adds a new file named log-<current millis>.log to the root logger,
     * alongside the console appender from the static block. If creating it fails, logFile may stay
     * null or point to a file that was not opened.
     */
    protected void configureLogging() {
        final File base = new File(getStore(), "logs");

        try {
            base.mkdirs();
        } catch (Throwable t) {
            logThrowable("Failed to create log dir:", t);
        }
        if (DEV_MODE) {
            File[] files = base.listFiles();
            if (files != null) for (File file : files) {
                logger.warn("DEV: deleting log file: " + file);
                if (!file.delete()) logger.warn("could not delete log file: " + file);
            }
        }

        try {
            logFile = new File(base, "log-" + System.currentTimeMillis() + ".log");
            Logger.getRootLogger().addAppender(new FileAppender(new SimpleLayout(), logFile.getAbsolutePath()));
        } catch (Exception e) {
            logThrowable("Failed to create logs:", e);
        }
    }

    /**
     * The icon is copied out of the class resources into the store only once per instance, because
     * linkIconFile is cached. The shortcut runs javaws with the quoted JNLP address under
     * getSite(), and its tooltip names the app and the site host.
     */
    private void createShellLink(File f) throws Exception {
        if (linkIconFile == null) {
            linkIconFile = new File(getStore(), "serviceEngine.ico");
            Files.copy(getClass().getResourceAsStream("images/serviceEngine.ico"), linkIconFile);
        }
        final String target = '"' + getSite().toString() + "blue/servicemaxx.jnlp" + '"';
        final String iconFile = linkIconFile.getCanonicalPath();
        final String tip = msg.msg("ServiceFramework.linkTip", getAppName(), getSite().getHost());
        ShellLink link = new ShellLink(getJavaws(), target, iconFile, tip);
        link.save(new File(f, getShellLinkName()));
    }

    /**
     * If the desktop shortcut fails, an error dialog shows the exception message, or the class
     * name when the message is null. The programs-folder shortcut is still attempted, and its
     * failures are only logged.
     */
    protected void createShellLinks() {
        try {
            createShellLink(itec.util.win32.Files.getDesktopFolder());
            ITECOptionPane.showMessageDialog(getWindow(), msg.msg("ServiceFramework.shortcut_added"), msg.msg("ServiceFramework.shortcut_added_title"), JOptionPane.INFORMATION_MESSAGE);
        } catch (Throwable t) {
            logThrowable(t);
            String message = msg.msg("ServiceFramework.shortcut_error", t.getMessage() == null ? t.getClass().toString() : t.getMessage());
            ITECOptionPane.showMessageDialog(getWindow(), message, msg.msg("ServiceFramework.shortcut_error_title"), JOptionPane.ERROR_MESSAGE);
        }

        try {
            createShellLink(itec.util.win32.Files.getProgramsFolder());
        } catch (Throwable t) {
            logThrowable(t);
        }
    }

    /**
     * Calling getBusAdapter here creates the adapter if none exists yet. A BusException is
     * swallowed so that System.exit still runs.
     */
    public void exit(int i) {
        try {
            this.getBusAdapter().disconnect();
        } catch (BusException e) {
        }
        System.exit(i);
    }

    /**
     * Prefers a match that is currently showing, else returns the first match in search order, or
     * null when there are none.
     */
    public <T> T findPanel(Class<T> cls) {
        Collection<T> panels = findPanels(cls);
        for (T panel : panels)
            if (panel instanceof Component && ((Component) panel).isShowing()) return panel;
        Iterator<T> i = panels.iterator();
        return i.hasNext() ? i.next() : null;
    }

    public <T> Collection<T> findPanels(Class<T> cls) {
        Collection<T> accumulator = new ArrayList<T>();
        // With no main panel, the walk starts at null, matches nothing, and returns an empty
        // collection.
        findPanels(getMainPanel(), cls, accumulator);
        return accumulator;
    }

    public <T extends Component> Collection<T> findPanels(Class<T> cls, String name) {
        Collection<T> accumulator = new ArrayList<T>();
        findPanels(getMainPanel(), cls, name, accumulator);
        return accumulator;
    }

    @SuppressWarnings("unchecked")
    private <T> void findPanels(Component c, Class<T> cls, Collection<T> accumulator) {
        if (cls.isInstance(c)) accumulator.add((T) c);
        else if (c instanceof JSplitPane) {
            JSplitPane splitPane = (JSplitPane) c;
            findPanels(splitPane.getRightComponent(), cls, accumulator);
            findPanels(splitPane.getLeftComponent(), cls, accumulator);
        } else if (c instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) c;
            for (int i = 0; i < tabbedPane.getTabCount(); i++)
                findPanels(tabbedPane.getComponentAt(i), cls, accumulator);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void findPanels(Component c, Class<T> cls, String name, Collection<T> accumulator) {
        // name.equals is called on the argument, so name must be non-null. A panel of the right
        // class with another name is not descended into.
        if (cls.isInstance(c) && name.equals(c.getName())) accumulator.add((T) c);
        else if (c instanceof JSplitPane) {
            JSplitPane splitPane = (JSplitPane) c;
            findPanels(splitPane.getRightComponent(), cls, name, accumulator);
            findPanels(splitPane.getLeftComponent(), cls, name, accumulator);
        } else if (c instanceof JTabbedPane) {
            JTabbedPane tabbedPane = (JTabbedPane) c;
            for (int i = 0; i < tabbedPane.getTabCount(); i++)
                findPanels(tabbedPane.getComponentAt(i), cls, name, accumulator);
        }
    }

    /**
     * Unique Id.
     */
    protected abstract String getAppId();

    public abstract String getAppName();

    /**
     * Synchronized lazy creation of an adapter around a clone of the master bus. With no default
     * device the adapter is left disconnected. With a device it connects unless the previous run
     * ended abnormally. A BusException is only logged and the adapter is still returned. The
     * nested setComLinkConnection call re-enters this method, but busAdapter is already assigned
     * by then, so it returns at once.
     */
    public synchronized RP1210A getBusAdapter() {
        if (busAdapter == null) {
            busAdapter = new RP1210A(getBusClone());

            try {
                RP1210ADevice device = RP1210ADevice.getDefaultDevice(getClass(), false);
                if (device == null) busAdapter.disconnect();
                else {
                    busAdapter.setDevice(device);
                    // if the connection was not cut short due to an abnormal exit, connect the bus
                    if (!wasAbnormalShutdown()) setComLinkConnection(true);
                }
            } catch (BusException x) {
                logger.error(x.getMessage());
            }
        }
        return busAdapter;
    }

    public Bus getBusClone() {
        // Each call returns a fresh clone; the master bus itself is never handed out here.
        return getMasterBus().clone();
    }

    private String getCleanAppName() {
        // Removes the characters < > : " / \ | ? * so the name can be used as a Windows file or
        // folder name. For example, "A/B: Tool" becomes "AB Tool".
        return getAppName().replaceAll("[<>:\"/\\\\|?*]+", "");
    }

    protected abstract Login getConnectionCheck();

    @SuppressWarnings("unchecked")
    protected CM_TYPE getConsumerManager() {
        // Unchecked cast: the global ConsumerManager must really be a CM_TYPE, or a
        // ClassCastException appears where the result is used.
        return (CM_TYPE) ConsumerManager.getInstance();
    }

    public JFrame getFrame() {
        return this;
    }

    private String getJavaws() throws IOException {
        // this works when run from javaws
        String jh = System.getProperty("jnlpx.home", null);
        // jnlpx.home is the Java Web Start home property. The bare name returned below relies on
        // the executable being found on the search path.
        if (jh != null) {
            File f = new File(jh, "javaws.exe");
            if (f.exists()) return f.getCanonicalPath();
        }
        // if we're not running under javaws it's just a guess at this point...
        return "javaws.exe";
    }

    protected abstract String getLicenseText();

    protected Action getLoadSessionAction() {
        // Created once and reused. Each use builds a fresh SFSession and loads it only when the
        // user approves a file.
        if (loadSessionAction == null) loadSessionAction = new AbstractAction(msg.msg("ServiceFramework.Load_Session...")) {
            public void actionPerformed(ActionEvent e) {
                SFSession session = new SFSession();
                JFileChooser jFileChooser = new JFileChooser();
                if (jFileChooser.showOpenDialog(ServiceFramework.this) == JFileChooser.APPROVE_OPTION) try {
                    loadSession(session, new FileInputStream(jFileChooser.getSelectedFile()));
                } catch (FileNotFoundException e1) {
                    logger.error("Failed to load session.", e1);
                }
            }
        };
        return loadSessionAction;
    }

    public String getLogonUserId() {
        // Null when the application has no connection check.
        return getConnectionCheck() != null ? getConnectionCheck().getUserName() : null;
    }

    protected Container getMainPanel() {
        // The main panel is the content pane's first child. setMainPanel keeps it as the only
        // child, and this returns null before any panel is set.
        return this.getContentPane().getComponentCount() > 0 ? (Container) this.getContentPane().getComponent(0) : null;
    }

    protected Bus getMasterBus() {
        return masterBus;
    }

    protected InputStream getMessageStream() {
        // Default hook: with no stream, init shows no messages dialog.
        return null;
    }

    public abstract Preferences getPreferences();

    protected Protocol getProtocol() {
        // getBusAdapter creates the adapter on demand, so the adapter's protocol is what is
        // usually returned.
        return getBusAdapter() == null ? protocol : getBusAdapter().getProtocol();
    }

    protected Action getSaveSessionAction() {
        if (saveSessionAction == null) saveSessionAction = new AbstractAction(msg.msg("ServiceFramework.Save_Session...")) {
            public void actionPerformed(ActionEvent e) {
                SFSession session = new SFSession();
                JFileChooser jFileChooser = new JFileChooser();
                if (jFileChooser.showSaveDialog(ServiceFramework.this) == JFileChooser.APPROVE_OPTION) try {
                    saveSession(session, new FileOutputStream(jFileChooser.getSelectedFile()));
                } catch (FileNotFoundException e1) {
                    logger.error("Failed to save session.", e1);
                }
            }
        };
        return saveSessionAction;
    }

    /**
     * Returns the password site URL.
     */
    public URL getSelenePasswordSite() {
        // Built once from a fixed address. A malformed URL becomes an IllegalStateException.
        if (selenePasswordSite == null) try {
            selenePasswordSite = new URL("https://evalue.example/success.html");
        } catch (MalformedURLException mue) {
            throw new IllegalStateException(mue.getMessage());
        }
        return selenePasswordSite;
    }

    public URL getSeleneSecure() {
        // The secure URL is the Selene site plus "/secure/". On a MalformedURLException a dialog
        // is shown, null is returned, and the next call tries again.
        if (seleneSecureURL == null) try {
            seleneSecureURL = new URL(getSeleneSite().toString() + "/secure/");
        } catch (MalformedURLException mfue) {
            ITECOptionPane.showMessageDialog(this, msg.msg("ServiceFramework.problem_with_secure_url"), msg.msg("ServiceFramework.configuration_error"), JOptionPane.ERROR_MESSAGE);
        }
        return seleneSecureURL;
    }

    public URL getSeleneSite() {
        if (seleneURL == null) try {
            seleneURL = new URL(getSite().toString() + "../dlb");
        } catch (MalformedURLException mfue) {
            JOptionPane.showMessageDialog(this, msg.msg("ServiceFramework.problem_getting_server"), msg.msg("ServiceFramework.configuration_error"), JOptionPane.ERROR_MESSAGE);
        }
        return seleneURL;
    }

    public String getSessionName() {
        return sessionName;
    }

    private String getShellLinkName() {
        return getCleanAppName() + ".lnk";
    }

    public URL getSite() {
        if (site == null) try {
            BasicService bs = null;
            try {
                bs = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
                site = new URL(bs.getCodeBase(), "../");
            } catch (UnavailableServiceException ue) {
                site = new URL(System.getProperty("ServiceFramework.defaulturl", "http://localhost/" + getAppName() + "/"));
            }
        } catch (MalformedURLException mfue) {
            JOptionPane.showMessageDialog(this, msg.msg("ServiceFramework.problem_getting_server"), msg.msg("ServiceFramework.configuration_error"), JOptionPane.ERROR_MESSAGE);
        }

        return site;
    }

    public File getStore() {
        // Resolved once. The base is the "store" system property or user.home/Application
        // Data/<clean app name>, and the store is base/<getStoreSubDirectory()>, created if
        // missing. A failure to mark it hidden, including on platforms without that call, is
        // ignored.
        if (store == null) {
            final String dir = System.getProperty("store");
            File base = null;
            if (dir == null) {
                String appName = getCleanAppName();
                base = new File(new File(System.getProperty("user.home"), "Application Data"), appName);
            } else base = new File(dir);
            store = new File(base, getStoreSubDirectory());
            if (!store.exists()) if (!store.mkdirs()) logger.warn("Unable to create file store");
            try {
                itec.util.win32.Files.setHidden(store);
            } catch (Throwable w32e) {
            }
        }
        return store;
    }

    protected String getStoreSubDirectory() {
        // Using the site host keeps the data for different servers in separate stores.
        return getSite().getHost();
    }

    protected String getUserName() {
        return System.getProperty("user.name");
    }

    @SuppressWarnings("serial")
    protected void init() {
        // isAppActive is true when another process holds the lock, so this copy shows an error and
        // exits with -1.
        if (isAppActive()) {
            JOptionPane.showMessageDialog(getWindow(), msg.msg("ServiceFramework.already_running", getAppName()), msg.msg("ServiceFramework.already_running_title", getAppName()), JOptionPane.ERROR_MESSAGE);
            System.exit(-1);
        }

        // login(true) exits the program if authentication fails; DEV_MODE skips it.
        if (!DEV_MODE) login(true);

        // Logging is set up before the upload starts, so this run's log file exists and is the one
        // uploadLogs keeps. As a daemon, the upload thread does not keep the VM alive.
        configureLogging();
        Thread loggingThread = new Thread("upload logs") {
            @Override
            public void run() {
                uploadLogs();
            }
        };
        loggingThread.setDaemon(true);
        loggingThread.start();

        // The hook writes the clean flag back to true only when the VM shuts down normally. A
        // crash or kill leaves it false for the next start.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                getPreferences().putBoolean(CLEAN_SHUTDOWN, true);
                try {
                    // flushed here, as the preferences' own exit sync may run first
                    getPreferences().flush();
                } catch (java.util.prefs.BackingStoreException e) {
                    logger.warn("Clean shutdown not stored", e);
                }
            }
        });

        // Defaults to true, so a first-ever run counts as clean. A stored false means the last run
        // never reached the hook: abnormalShutdown is set unless in DEV_MODE, and the system
        // properties are written to the log. Otherwise the flag is cleared to false for this run.
        if (!getPreferences().getBoolean(CLEAN_SHUTDOWN, true)) {
            if (!DEV_MODE) abnormalShutdown = true;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                System.getProperties().store(baos, null);
            } catch (IOException e1) {
            }
            logger.info("Abnormal shutdown detected. Current system properties:\n" + baos.toString());
        } else getPreferences().putBoolean(CLEAN_SHUTDOWN, false);

        ToolTipManager.sharedInstance().setDismissDelay(30000);

        // Builds and shows the frame, then queues the startup dialogs so they appear after it is
        // visible.
        initialize();
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                final InputStream messages = getMessageStream();
                MessagesDialog dialog;
                if (messages != null && (dialog = new MessagesDialog(getFrame(), msg.msg("ServiceFramework.torriza_message"), messages, true, getStore(), getUserName(), false)).hasMessages()) dialog.setVisible(true);

                // No devices gives a no-cable error. After an abnormal shutdown, the class's
                // default device is cleared and the user is warned, and getBusAdapter also skips
                // the automatic connect in that case.
                if (RP1210ADevice.getDevices() == null || RP1210ADevice.getDevices().length <= 0) ITECOptionPane.showMessageDialog(ServiceFramework.getWindow(), msg.msg("ServiceFramework.no_cable"), msg.msg("ServiceFramework.no_cable_title"), JOptionPane.ERROR_MESSAGE);
                else if (wasAbnormalShutdown()) {
                    RP1210ADevice.setDefaultDevice(ServiceFramework.this.getClass(), null);
                    ITECOptionPane.showMessageDialog(ServiceFramework.getWindow(), msg.msg("ServiceFramework.abnormal_shutdown", getAppName()), msg.msg(
                            "ServiceFramework.abnormal_shutdown_title"), JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    protected void initialize() {
        this.setContentPane(new JPanel(new BorderLayout()));
        this.setSize(new Dimension(1024, 768));

        // Closing the window goes through exit(0), so the bus is disconnected before the VM ends.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit(0);
            }

        });
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        this.setVisible(true);
        updateComLinkStatus();
    }

    public synchronized boolean isAppActive() {
        if (lock == null) {
            RandomAccessFile raf = null;
            try {
                // The lock file sits in the temp directory, located through the parent of a
                // freshly created temp file, and is named after the concrete class, so each
                // subclass has its own lock. tryLock locks only the first byte and returns null
                // when another process holds it.
                File file = new File(File.createTempFile(getClass().getName(), "lock").getParentFile(), getClass().getName() + ".lock");
                file.deleteOnExit();
                raf = new RandomAccessFile(file, "rw");
                lock = raf.getChannel().tryLock(0, 1, false);
            } catch (Throwable e) {
                logger.warn("Failed to lock.", e);
            } finally {
                // closing the file would release the lock, so keep it open while held
                if (raf != null && lock == null) try {
                    raf.close();
                } catch (IOException e) {
                }
            }

        }
        // Once a lock is held it is cached, and later calls return false without touching the
        // file.
        return lock == null;
    }

    public void loadSession(SFSession session, InputStream in) {
        loadSession(session, in, false);
    }

    /**
     * The consumer manager's session is cleared and the old panel detached before the new data
     * loads. The new UI is allocated, installed, named and validated, and only then laid out. When
     * restoreSize is true, the window is resized only if both WIDTH and HEIGHT are present.
     */
    public void loadSession(SFSession session, InputStream in, boolean restoreSize) {
        this.getConsumerManager().setSession(null);
        Component mainPanel = getMainPanel();
        if (mainPanel != null && mainPanel.getParent() != null) mainPanel.getParent().remove(mainPanel);
        session.load(in);
        if (restoreSize) {
            Integer width = session.getProperty(WIDTH, null);
            Integer height = session.getProperty(HEIGHT, null);
            if (width != null && height != null) getWindow().setSize(width, height);
        }
        this.getConsumerManager().setSession(session);
        Container newUIWindow = session.getElement().allocate();
        setMainPanel(newUIWindow);
        this.setSessionName(session.getName());
        validate();
        session.getElement().layout(newUIWindow);
    }

    /**
     * Check that you're allowed into this application.
     * 
     * @param exitOnFail
     *            call {@link #exit(int)} if authorization fails
     * @return success
     */
    protected boolean login(boolean exitOnFail) {
        // No connection check means access is always granted.
        if (getConnectionCheck() == null) return true;
        boolean rtn = Login.AuthenticationResult.AUTHENTICATED == getConnectionCheck().authenticate();
        if (!rtn && exitOnFail) exit(-1);
        return rtn;
    }

    public void logThrowable(Throwable t) {
        logThrowable(null, t);
    }

    public void saveSession(SFSession session, OutputStream out) {
        // Window size is stored under the keys loadSession reads back when restoreSize is true.
        session.setProperty(WIDTH, getWindow().getSize().width);
        session.setProperty(HEIGHT, getWindow().getSize().height);
        session.setName(getSessionName());
        session.parse(getMainPanel());
        session.store(out);
    }

    /**
     * Connect and disconnect errors are only logged, and the status hook runs either way.
     */
    public void setComLinkConnection(boolean connect) {
        if (getBusAdapter() == null) return;
        try {
            if (connect) getBusAdapter().connect();
            else getBusAdapter().disconnect();
        } catch (BusException e) {
            logThrowable(e);
        }
        updateComLinkStatus();
    }

    protected void setMainPanel(Container c) {
        // Clearing first keeps the main panel the only child, which getMainPanel depends on.
        this.getContentPane().removeAll();
        this.getContentPane().add(c, BorderLayout.CENTER);
    }

    protected void setProtocol(Protocol protocol) {
        try {
            getBusAdapter().setProtocol(protocol);
            updateComLinkStatus();
        } catch (Exception e) {
            logger.error("ServiceFramework unable to Set Protocol", e);
        } finally {
            // The field is updated in finally, so it records the requested protocol even when the
            // adapter rejects it.
            this.protocol = protocol;
        }
    }

    public void setSessionName(String name) {
        sessionName = name;
        updateTitle();
    }

    /**
     * Empty hook for subclasses, called after connection and protocol changes and once from
     * initialize.
     */
    protected void updateComLinkStatus() {
    }

    protected void updateTitle() {
        String title = getAppName();
        // A blank or null session name gives the bare app name. Otherwise the title is "<app> -
        // <session>".
        if (getSessionName() != null && getSessionName().trim().length() > 0) title += " - " + getSessionName();
        this.setTitle(title);

    }

    /**
     * POSTs every entry in the logs folder as one zip to log.jsp under the site. The name
     * parameter is "<user>_<host>", URL-encoded, so user u on host h sends name=u_h.
     */
    protected void uploadLogs() {
        final File base = new File(getStore(), "logs");

        try {
            base.mkdirs();
        } catch (Throwable t) {
            logThrowable("Failed to create log dir:", t);
        }

        URL baseURL = getSite();

        try {
            File[] files = base.listFiles();
            if (files != null) {
                final URL url = new URL(baseURL, "log.jsp?name=" + URLEncoder.encode(getUserName() + "_" + InetAddress.getLocalHost().getHostName(), "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                OutputStream out = conn.getOutputStream();
                ZipOutputStream zOut = new ZipOutputStream(out);
                for (File file : files) {
                    addLogToZip(file, zOut, "");
                }
                zOut.close();
                out.close();
                // The response code is read only after the zip is closed, so the whole body has
                // been sent by then. Only the files that were zipped are deleted, and this run's
                // open log is kept.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) for (File file : files) {
                    logger.info("Uploaded: " + file);
                    if (!file.equals(getLogFile()) && !file.delete()) logger.info("Unable to delete file " + file);
                }
                else logger.warn("Failed to upload to " + url + " (" + conn.getResponseCode() + ")");
            }
        } catch (Throwable t) {
            // Any failure, including network errors, is only logged. Files are deleted only after
            // an HTTP 200, so otherwise they stay for the next run.
            logThrowable("Failed to upload logs: ", t);
        }
    }

    protected boolean wasAbnormalShutdown() {
        // Set only in init, when the clean-shutdown flag was false and DEV_MODE is off.
        return abnormalShutdown;
    }

    private boolean abnormalShutdown = false;
    private File store;
    private Protocol protocol;
    private URL site;
    private URL seleneURL;
    private URL seleneSecureURL;
    private URL selenePasswordSite;

    /**
     * Shared by the consumer manager; every adapter wraps a clone of it.
     */
    private final PacketBus masterBus = PacketBus.newInstance();
    private RP1210A busAdapter = null;
    private File linkIconFile;
    private String sessionName;

    private Action loadSessionAction;
    private Action saveSessionAction;

    private File logFile;

    /**
     * The lock's file stays open while the lock is held, so the lock lasts for the life of the
     * process.
     */
    private transient FileLock lock;
}
