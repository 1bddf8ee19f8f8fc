/*
 * Shows a live view of the packets on the current Bus and can also send them to the log. setBus
 * replaces the background BusThread. That thread's process callback appends each packet's short
 * form to a shared StringBuffer while the text area is showing, and logs the full packet when
 * logging is on. A Swing Timer on the event thread trims the buffer and, while the Start/Stop
 * toggle is running, copies it into the text area and scrolls to the end. The buffer is therefore
 * written from the bus thread and read on the event thread.
 */
package itec.blue;

import com.torriza.serviceframework.BusConsumer;
import com.torriza.serviceframework.SessionConsumer;
import com.torriza.serviceframework.sessions.SFSession;
import com.torriza.vei.blue.Resources;

import itec.util.Messages;
import itec.util.adapter.Bus;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.Protocol;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.apache.log4j.Logger;

/**
 * This panel allows the user to monitor the traffic on the current
 * {@code Bus}.
 */
public class LogPanel extends JPanel implements BusConsumer, SessionConsumer
{
    private Bus bus;
    private static final Logger logger = Logger.getLogger(LogPanel.class);
    private static final Messages messages = Messages.getMessages(Resources.class);

    private JTextArea busTrafficTextArea = null;
    /**
     * Shared between the bus thread, which appends, and the timer, which trims and reads;
     * StringBuffer's methods are synchronized.
     */
    private StringBuffer trafficBuffer = new StringBuffer();
    private BusThread busThread;
    private Timer refreshTimer;
    private JButton startButton = null;
    private JButton stopButton = null;
    /**
     * Gates only the display; packets still accumulate in trafficBuffer while stopped.
     */
    private boolean running = false;

    /**
     * Upper bound, in characters, on what trafficBuffer keeps after each timer tick.
     */
    private static final int maxLogLength = 10240;
    /**
     * When true, each packet is also written at info level to the log4j logger; this is
     * independent of running.
     */
    private boolean logging;

    /**
     * Builds the UI first, then registers this panel as a consumer with BlueConsumerManager.
     */
    public LogPanel() {
        initialize();
        BlueConsumerManager.registerBlueConsumer(this);
    }

    private JTextArea getBusTrafficTextArea() {
        if (busTrafficTextArea == null) {
            busTrafficTextArea = new JTextArea();
            busTrafficTextArea.setEditable(false);
            busTrafficTextArea.setBorder(null);
            busTrafficTextArea.setMinimumSize(new Dimension(0, 16));
        }
        return busTrafficTextArea;
    }

    private JButton getStartButton() {
        if (startButton == null) {
            startButton = new JButton();
            startButton.setText(messages.msg("LogPanel.start"));
            startButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    getStopButton().setEnabled(true);
                    getStartButton().setEnabled(false);
                    setRunning(true);                    
                }
            });
        }
        return startButton;
    }

    private JButton getStopButton() {
        if (stopButton == null) {
            stopButton = new JButton();
            stopButton.setText(messages.msg("LogPanel.stop"));
            // Starts disabled to match running being false; Start and Stop each enable the other,
            // so only one is active at a time.
            stopButton.setEnabled(false);
            stopButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    getStartButton().setEnabled(true);
                    getStopButton().setEnabled(false);
                    setRunning(false);
                }
            });
        }
        return stopButton;
    }

    /**
     * Lays out the controls and starts the timer that refreshes the
     * traffic display.
     */
    private void initialize() {
        setLayout(new BorderLayout());
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout());
        controlPanel.add(getStartButton(), null);
        controlPanel.add(getStopButton(), null);
        add(controlPanel, BorderLayout.NORTH);
        JScrollPane trafficPane = new JScrollPane(getBusTrafficTextArea());
        add(trafficPane, BorderLayout.CENTER);


        // Fires every 100 ms on the event dispatch thread.
        refreshTimer = new Timer(100, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Keeps only the newest maxLogLength characters, even while stopped: at 12000
                // characters the first 1760 are deleted, leaving 10240.
                if (trafficBuffer.length() > maxLogLength) {
                    trafficBuffer.delete(0, trafficBuffer.length() - maxLogLength);
                }
                if (isRunning()) {
                    getBusTrafficTextArea().setText(trafficBuffer.toString());
                    // A one-pixel-wide rectangle at the bottom edge scrolls the view to the last
                    // line.
                    getBusTrafficTextArea().scrollRectToVisible(
                            new Rectangle(0,
                                    getBusTrafficTextArea().getHeight()
                                    - 1,
                                    1,
                                    getBusTrafficTextArea().getHeight()));
                }
            }
        });
        refreshTimer.start();
    }

    @Override
    public void setBus(Bus b) {
        // Does nothing when the same bus is passed again.
        if (bus != b) {
            if (bus != null) {
                // Stops the old bus before the field is replaced.
                bus.setRunning(false);
            }
            this.bus = b;
            if (busThread != null) {
                if (busThread.getBus() != null) {
                    busThread.getBus().setRunning(false);
                }
                // Ends the old reader thread before a new one is created for the new bus.
                busThread.end();
            }
            if (bus != null) {
                // The thread is named after this class; its process callback runs for each packet
                // read from the new bus.
                busThread = new BusThread(getClass().getName() + " logger", bus) {

                    @Override
                    public void process(Packet p) {

                        if (getBusTrafficTextArea().isShowing()) {
                            // Appends only while the text area is on screen; J1939 packets pass
                            // true as the second flag of toShortString.
                            trafficBuffer.append(p.toShortString(true, p.getProtocol() == Protocol.J1939) + "\n");
                        }
                        if (isLogging()) {
                            logger.info(p.toString());
                        }

                    }
                };
                busThread.start();
            }
        }
    }

    private void setRunning(boolean b) {
        running = b;

    }

    private boolean isRunning() {
        return running;
    }

    public void setLogging(boolean b) {
        logging = b;
    }

    public boolean isLogging() {
        return logging;
    }

    @Override
    public void setSession(SFSession s) {
        // A null session unregisters the panel and detaches it from the bus; non-null sessions are
        // ignored here.
        if (s == null) {
            BlueConsumerManager.instance().unregisterAsConsumer(this);
            setBus(null);

        }
    }
}
