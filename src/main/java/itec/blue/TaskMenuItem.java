/*
 * Menu item that carries an optional STask, a category, a type and an optional session name, and
 * acts on them when clicked. Every constructor chains to the last one, which normalizes the
 * session name, checks in dev mode that the session exists, and installs the click handler. A
 * click first loads the named session when the application asks for task sessions and it is not
 * yet loaded. Then, unless user input is needed, the task runs on a java.util.Timer thread, 5000
 * ms later if a session was just loaded. Type, category and access level are only stored and
 * exposed here.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.blue.session.Session;
import itec.util.Messages;
import itec.v.data.BlueData;
import itec.v.elec.STask;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JMenuItem;

public class TaskMenuItem extends JMenuItem {

    private static final Messages messages = Messages
            .getMessages(Resources.class);

    public static enum TaskCategory {
        PROCEDURE, TEST
    }

    /**
     * toString returns the localized text, which is looked up once when the enum is initialized,
     * so string conversion yields the localized label.
     */
    public enum TaskType {
        ENGINE_OFF(messages.msg("Global.KOEOTests")), 
        ENGINE_RUNNING(messages.msg("Global.KOERTests")),
        KOEO_AFTERTREATMENT(messages.msg("Global.KOEOAftertreatment")), 
        KOER_AFTERTREATMENT(messages.msg("Global.KOERAftertreatment"));

        final String string;

        TaskType(final String string) {
            this.string = string;
        }

        @Override
        public String toString() {
            return string;
        }
    }

    private TaskType type;

    private TaskCategory category;

    private STask task;

    private String sessionName;

    /**
     * When true, a click only loads the session and never runs the task.
     */
    private boolean userInputNeeded;

    private int minAccessLevel;

    /**
     * No task and userInputNeeded true, so a click can only load the session.
     */
    public TaskMenuItem(
            final String text,
            final String toolTip,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName)
    {
        this(
                (STask)null, text, toolTip, type, category,
                sessionName, true);
    }

    /**
     * No tooltip and userInputNeeded false, so a click runs the task. A null EngineTask gives a
     * null STask.
     */
    public TaskMenuItem(
            final BlueData.EngineTask task,
            final String text,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName)
    {
        this(
                task == null ? null : task.getTask(),
                text, null, type, category, sessionName, false);
    }

    /**
     * Uses -10 as the default minimum access level.
     */
    public TaskMenuItem(
            final STask task,
            final String text,
            final String toolTip,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName,
            final boolean userInputNeeded)
    {
        this(
                task, text, toolTip, type, category, sessionName, userInputNeeded, -10);
    }

    public TaskMenuItem(
            final BlueData.EngineTask task,
            final String text,
            final String toolTip,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName,
            final boolean userInputNeeded)
    {
        this(
                task == null ? null : task.getTask(), text, toolTip,
                type, category, sessionName, userInputNeeded);
    }

    public TaskMenuItem(
            final BlueData.EngineTask task,
            final String text,
            final String toolTip,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName,
            final boolean userInputNeeded,
            final int minAccessLevel)
    {
        this(
                task == null ? null : task.getTask(), text, toolTip,
                type, category, sessionName, userInputNeeded,
                minAccessLevel);
    }

    public TaskMenuItem(
            final STask task,
            final String text,
            final String toolTip,
            final TaskType type,
            final TaskMenuItem.TaskCategory category,
            final String sessionName,
            final boolean userInputNeeded,
            final int minAccessLevel)
    {
        super(text);
        if (toolTip != null)
            setToolTipText(toolTip);
        this.type = type;
        this.category = category;
        this.task = task;
        this.userInputNeeded = userInputNeeded;
        this.minAccessLevel = minAccessLevel;
        // Null or blank names become null, and a trailing ".session" is stripped. For example,
        // "koeo.session" becomes "koeo", while "a.session.bak" is kept as is.
        this.sessionName =
            sessionName == null || sessionName.trim().length() == 0
                    ? null : sessionName.replaceAll("\\.session$", "");
        // In dev mode, a name with no matching session stops construction with an Error, so a bad
        // item definition fails when the item is built.
        if (this.sessionName != null && Blue.isDevMode()
                && !Session.sessionExists(this.sessionName))
        {
            throw new Error("Missing session: " + this.sessionName);
        }

        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Reads the normalized name, so the stripped form is what gets checked and loaded.
                final String sName = getSessionName();
                boolean sessionLoaded = false;
                // Loading is skipped when the application's setting says not to load task sessions
                // or the session is already loaded; in that case the task starts without delay.
                if (sName != null
                        && Blue.getInstance().getLoadTaskSession()
                        && !Blue.getInstance().isSessionAlreadyLoaded(sName))
                {
                    Blue.getInstance().loadSession(
                            new Session(),
                            Session.getStreamForSession(sName));
                    sessionLoaded = true;
                }
                // execute runs on the timer's own thread, not the Swing event thread, whether or
                // not it is delayed. Each click creates a new Timer.
                if (!isUserInputNeeded() && getTask() != null) {
                    // delay execution when a session was just loaded
                    new Timer().schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    getTask().execute();
                                }
                            }, sessionLoaded ? 5000 : 0);
                }
            }
        });
    }

    public TaskType getType() {
        return type;
    }

    public TaskMenuItem.TaskCategory getCategory() {
        return category;
    }

    public STask getTask() {
        return task;
    }

    private boolean isUserInputNeeded() {
        return userInputNeeded;
    }

    private String getSessionName() {
        return sessionName;
    }

    public int getMinAccessLevel() {
        return minAccessLevel;
    }
}
