/*
 * Shows a word-wrapped, scrolling text log in which each appended message gets a time-of-day
 * stamp, and offers itself as a session element through a Panel wrapper.
 */
package itec.blue;

import com.torriza.serviceframework.sessions.Element;
import com.torriza.vei.blue.Resources;

import itec.blue.session.Panel;
import itec.util.Messages;

import java.awt.BorderLayout;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class StatusLogPanel
    extends JPanel
    implements Element.Provider<StatusLogPanel>
{

    private static final Messages messages = Messages
            .getMessages(Resources.class);

    /**
     * Each call makes a new Panel wrapper around this panel.
     */
    @Override
    public Element<StatusLogPanel> getElement() {
        return new Panel<StatusLogPanel>(this);
    }

    private JTextArea logArea = new JTextArea();

    public StatusLogPanel() {
        setLayout(new BorderLayout());

        logArea.setLineWrap(true);
        logArea.setWrapStyleWord(true);
        add(
                new JScrollPane(
                        logArea,
                        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                BorderLayout.CENTER);
    }

    /**
     * Writes one line per call: for example, append("Ready") adds "09:15:02.041: Ready" and then a
     * newline. The time uses the default time zone and has no date part.
     */
    public void append(final String text) {
        logArea.append(
                new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()));
        logArea.append(": ");
        logArea.append(text);
        logArea.append("\n");
    }

}
