/*
 * Shows a modal dialog that displays license texts as HTML, one at a time, chosen from a toolbar
 * of buttons. The constructor builds a vertical panel holding a scroll pane around a read-only
 * text pane, the toolbar and an OK button, then loads the VERSION license. Each License constant
 * carries a button label, an icon scaled to 32 pixels high and a resource file name. Pressing a
 * button calls setPage, which reads that resource from the classpath and replaces the pane's text
 * and the dialog title. Child components are created lazily by getters and cached in fields, so
 * every call site shares the same instances.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.util.Files;
import itec.util.Messages;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class LicenseDialog extends JDialog {
    
    private static final Messages messages = Messages.getMessages(Resources.class);
    private static final Logger logger = Logger.getLogger(LicenseDialog.class);
    
    private JScrollPane scrollPane = null;
    private JTextPane textPane = null;
    private JPanel mainPanel = null;
    private JToolBar toolBar = null;
    /**
     * Preferred size of the scroll pane and the initial dialog size; pack() later sizes the dialog
     * from its children's preferred sizes, so this value mainly takes effect through the scroll
     * pane.
     */
    private Dimension defaultSize = new Dimension(500, 400);
    /**
     * Base title; setPage appends " - " and the license label, so the Apache button makes it this
     * title followed by " - Apache 2.0".
     */
    private static final String title = messages.msg("LicenseDialog.title");


    public LicenseDialog(JFrame frame) {
        super(frame);
        initialize();
    }
    
    private void initialize() {
        this.setTitle(title);
        // Modal, so a caller's setVisible(true) blocks until the dialog is closed.
        this.setModal(true);
        this.setLayout( new BorderLayout() );
        this.setResizable( false );
        // Builds the scroll pane and toolbar through getJContentPane; the same cached panel
        // receives the OK button below, so the button stacks under the toolbar in the vertical
        // BoxLayout.
        this.setContentPane(getJContentPane());
        this.setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        this.setSize(defaultSize);
        this.setBackground(SystemColor.control);
        JButton close = new JButton( messages.msg("Global.OK") );
        // OK hides and disposes the dialog, the same end state as the window close button under
        // DISPOSE_ON_CLOSE.
        close.addActionListener( new ActionListener() { @Override public void actionPerformed( ActionEvent e ) {
                setVisible( false );
                dispose();
        } } );
        // Centred horizontally within the Y_AXIS BoxLayout, matching the toolbar's 0.5 alignment.
        close.setAlignmentX(0.5f);
        getJContentPane().add(close);
        // Runs after every child is added, so the final size comes from their preferred sizes and
        // replaces the size set above.
        this.pack();
        
        Blue.getInstance().getLicenseApplicationPackage();
        // Loads the first license after layout, so the dialog opens on it with the view at the
        // top.
        this.setPage(License.VERSION);
    }

    private JScrollPane getJScrollPane() {
        if (scrollPane == null) {
            scrollPane = new JScrollPane(getJTextPane());
            scrollPane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setPreferredSize(defaultSize);
            scrollPane.setViewportView(getJTextPane());
        }
        return scrollPane;
    }

    private JTextPane getJTextPane() {
        if (textPane == null) {
            textPane = new JTextPane();
            textPane.setEditable(false);
            textPane.setLayout(new FlowLayout(FlowLayout.LEFT));
        }
        return textPane;
    }

    /**
     * Created once; both setContentPane and the later add of the OK button go through this getter
     * and so share one panel.
     */
    private JPanel getJContentPane() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel,
                    BoxLayout.Y_AXIS));
            mainPanel.add(getJScrollPane());
            mainPanel.add(getJToolBar());
        }
        return mainPanel;
    }

    /**
     * Buttons are added in the order VERSION, APACHE2, LGPL3, ICONEXP, SPRINGUTIL, which differs
     * from the declaration order of License.
     */
    private JToolBar getJToolBar() {
        if (toolBar == null) {
            toolBar = new JToolBar();
            toolBar.setFloatable(false);
            toolBar.setAlignmentX(0.5f);

            toolBar.add(makeButton(License.VERSION));
            toolBar.add(new JToolBar.Separator());
            toolBar.add(makeButton(License.APACHE2));
            toolBar.add(new JToolBar.Separator());
            toolBar.add(makeButton(License.LGPL3));
            toolBar.add(new JToolBar.Separator());
            toolBar.add(makeButton(License.ICONEXP));
            toolBar.add(new JToolBar.Separator());
            toolBar.add(makeButton(License.SPRINGUTIL));
        }
        return toolBar;
    }
    
    /**
     * Enumeration of the licenses known by this {@code LicenseDialog}
     * instance.
     */
    public enum License {
        /**
         * Label, icon and file name come from the fields w, x and y of the application package
         * returned by Blue; like every constant, it is built once, when the enum is first used.
         */
        VERSION (
                Blue.getInstance().getLicenseApplicationPackage().w,
                GraphicManager.getIcon(
                        Blue.getInstance().getLicenseApplicationPackage().x),
                Blue.getInstance().getLicenseApplicationPackage().y
        ),
        
        APACHE2 ( "Apache 2.0",
                  GraphicManager.getIcon("apacheFeather", "gif"),
                  "Apache License 2.0.htm" ),
        
        LGPL3 ( "GNU LGPL 3.0",
                GraphicManager.getIcon("lgplv3-147x51", "png"),
                "GNU LGPL v3.0.htm" ),
        
        SPRINGUTIL ( "SpringUtilities",
                GraphicManager.getIcon("oracle", "jpg"),
                "SpringUtilities- Agreement.htm" ),
        
        ICONEXP ( "IconExperience ",
                GraphicManager.getIcon("incors_logo", "png"),
                "IconExperience - V-Collections - License.htm" );
        
        /**
         * Target height in pixels for every toolbar icon.
         */
        static final int MAX_HEIGHT = 32;
        
        String text;
        ImageIcon icon;
        String fileName;
        
        License(String text, ImageIcon icon, String fileName) {
            this.text = text;
            this.icon = getScaledImageIcon(icon);
            this.fileName = fileName;
        }   
        
        /**
         * Scales to MAX_HEIGHT and keeps the aspect ratio: an icon 200 wide and 64 high gives
         * width 200 * 32 / 64 = 100 and height 32. The compound assignment truncates the product
         * to int.
         */
        private static ImageIcon getScaledImageIcon(ImageIcon icon) {
            int height = icon.getIconHeight();
            int width = icon.getIconWidth();
            width *= MAX_HEIGHT / (double) height;
            height = MAX_HEIGHT;
            ImageIcon imageIcon = new ImageIcon(icon.getImage().getScaledInstance(
                    width, height, Image.SCALE_AREA_AVERAGING));
            return imageIcon; 
        }
        
        /**
         * Reads the whole resource named by fileName under /com/torriza/vei/blue/ into memory and
         * decodes it with the platform default charset; read failures reach setPage as
         * IOException.
         */
        public String getText() throws IOException {
            InputStream in = LicenseDialog.class.getResourceAsStream(
                    "/com/torriza/vei/blue/" + fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Files.copy(in, baos);
            return baos.toString();
        }
    }
    
    /**
     * The title changes even when loading fails; on IOException the error is logged with the
     * license label and file name, and the pane's text is not replaced.
     */
    private void setPage(License l) {
        this.setTitle(title + " - " + l.text);
        try {
            // The content type is set before the text so that setText parses it as HTML.
            getJTextPane().setContentType("text/html");
            getJTextPane().setText(l.getText());
            // Moving the caret to the start scrolls the view back to the top of the new document.
            getJTextPane().setCaretPosition(0);
        } catch (IOException e1) {
            logger.error(messages.msg(
                    "LicenseDialog.doc_not_found", l.text, l.fileName), e1);
        }       
    }
    
    /**
     * The listener captures the constant l, so each button always shows its own license.
     */
    private JButton makeButton(final License l) {
        JButton button = new JButton(l.text);
        button.setIcon(l.icon);
        button.setToolTipText(l.text);
        button.setVerticalTextPosition(AbstractButton.BOTTOM);
        button.setHorizontalTextPosition(AbstractButton.CENTER);
        button.setSize(100, 32);
        button.addActionListener(new ActionListener() {     
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setPage(l);
            }
        });

        return button;
    }
  
}
