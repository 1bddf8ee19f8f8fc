/*
 * Provides a Swing panel that reflashes the modules of the connected engine, with optional upgrade
 * rules that propose the calibration to install. setEngine stores the engine, its flash feature,
 * current calibration and serial number under the panel's lock. updateCampaignPanelUI then
 * recomputes the indicator labels, battery display, status text and which actions are enabled. A
 * flash runs on a worker thread in this order: save the engine state to an encrypted recovery
 * file, flash, restore the state, delete the file, then wait for the engine to reconnect. A static
 * list of panels makes all instances share one background refresh of upgrade rules and
 * calibrations.
 */
package itec.blue;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Closer;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Uninterruptibles;
import com.torriza.consumer.ConsumerManager;
import com.torriza.serviceframework.sessions.Element;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.permission.Access;
import com.torriza.vei.permission.AccessLevels;
import com.torriza.vei.vehicle.elec.IGlobal;

import itec.blue.session.Panel;
import itec.util.ErrorListener;
import itec.util.Messages;
import itec.util.ProgressListener;
import itec.v.GlobalRenderer;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * The {@code FlashingPanel} is the user interface for flashing the engine.
 *
 * @see SEngine
 * @see EngineFlashFeature
 */
@SuppressWarnings("serial")
public final class FlashingPanel extends JPanel implements Element.Provider<FlashingPanel>, IGlobal.Listener, SEngineConsumer
{

  /**
   * Session element that holds a panel's useUpgradeRules flag so the panel can be rebuilt with it.
   * The no-argument constructor and the getter and setter let the element be filled in property by
   * property. allocate applies the stored flag to the freshly allocated panel. With true, that
   * also selects the checkbox and queues the panel for the shared upgrade-rules refresh.
   */
  public static class PanelElement extends Panel<FlashingPanel>
  {
    /**
     * Defaults to false, the same as the panel's own default, so an element whose setter is never
     * called yields a panel without upgrade rules.
     */
    private boolean useUpgradeRules = false;

    public PanelElement() {}

    public PanelElement(final FlashingPanel flashingPanel)
    {
      super(flashingPanel);

      // The flag is copied once, when the element is captured; later checkbox changes on the panel
      // do not reach this element.
      useUpgradeRules = flashingPanel.useUpgradeRules;
    }

    public boolean getUseUpgradeRules()
    {

      return useUpgradeRules;
    }

    public void setUseUpgradeRules(final boolean useUpgradeRules)
    {
      this.useUpgradeRules = useUpgradeRules;
    }

    @Override
    public FlashingPanel allocate()
    {
      final FlashingPanel flashingPanel = super.allocate();

      // Runs after the base allocation so the panel's components exist; with false only a UI
      // refresh happens, and the checkbox is left as it is.
      flashingPanel.setUseUpgradeRules(useUpgradeRules);

      return flashingPanel;
    }
  };

  /**
   * Serializable snapshot written to disk before a flash so that a failed flash can be replayed by
   * the recover action. It holds the VIN, engine type, module serial numbers, target calibration
   * and the engine state read beforehand. Files are object streams encrypted with AES and stored
   * in recoveryDirectory. Only instances returned by load or create have their file set, so delete
   * works only on those.
   */
  private static class RecoveryState implements Serializable
  {
    /** A key seed value that is used to hash the key for the encrypted file. */
    private static final String keySeed = "RecoveryFile";

    private Engines engine;
    /**
     * Serial number per module; checkModuleSerialNumbers compares it with the connected engine,
     * both to pick a matching recovery file and to refuse a recovery on a different engine.
     */
    private Map<ModuleType, String> moduleSerialNumbers;
    private Map<ModuleType, String> calibration;
    private String vin;
    /**
     * Opaque result of readEngineState, or null for a blank module; null makes the flash skip the
     * restore step.
     */
    private Object state;

    /**
     * Not serialized; load reattaches the path the object was read from.
     */
    private transient File file;

    public Engines getEngine()
    {
      return engine;
    }

    public Map<ModuleType, String> getModuleSerialNumbers()
    {

      return moduleSerialNumbers;
    }

    public Map<ModuleType, String> getCalibration()
    {
      return calibration;
    }

    public Object getState()
    {
      return state;
    }

    /**
     * Removes the backing file; the result of File.delete is not checked.
     */
    public void delete()
    {
      file.delete();
    }

    /**
     * The recover action's selection dialog shows this text, so files are listed by VIN; a state
     * saved from a blank module has a null vin.
     */
    @Override
    public String toString()
    {
      return vin;
    }

    /**
     * Decrypts with the same transformation and derived key that create uses, then deserializes.
     * Any failure propagates to the caller: a wrong key, a truncated or corrupt file, or an
     * incompatible class. findAvailableRecoveryFiles deletes files that fail here. The Closer
     * closes the whole stream chain in the finally block on both success and failure.
     */
    public static RecoveryState load(final File file) throws Exception
    {
      final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, createKey());

      final Closer closer = Closer.create();
      try
      {
        final ObjectInputStream ois =
            closer.register(new ObjectInputStream(new CipherInputStream(new FileInputStream(file), cipher)));
        // Throws ClassCastException if the file holds an object of another type.
        final RecoveryState recoveryState = (RecoveryState) ois.readObject();
        // Set after reading because the field is transient and so arrives null.
        recoveryState.file = file;
        return recoveryState;
      }
      finally
      {
        closer.close();
      }
    }

    /**
     * Builds the snapshot and writes it at once, so the file is on disk before any flashing
     * starts. The flash worker passes a null vin and a null state for a blank module.
     */
    public static RecoveryState create(final String vin, final Engines engine,
        final Map<ModuleType, String> moduleSerialNumber, final Map<ModuleType, String> calibration, final Object state)
        throws Exception
    {
      final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, createKey());

      final Closer closer = Closer.create();
      try
      {
        final RecoveryState recoveryState = new RecoveryState();
        // The name is the current nanoTime value plus the suffix, for example 48213377000 gives
        // 48213377000.recovery. recoveryDirectory must already exist; the panel constructor
        // creates it.
        recoveryState.file = new File(recoveryDirectory, System.nanoTime() + recoveryFileSuffix);
        recoveryState.vin = vin;
        recoveryState.engine = engine;
        recoveryState.calibration = calibration;
        recoveryState.moduleSerialNumbers = moduleSerialNumber;
        recoveryState.state = state;

        final ObjectOutputStream oos =
            closer.register(new ObjectOutputStream(new CipherOutputStream(new FileOutputStream(recoveryState.file),
                cipher)));
        // The maps, the engine type and the state object are serialized together, so each must be
        // Serializable. Closing through the Closer makes CipherOutputStream write the final padded
        // block, and load cannot read the file without it.
        oos.writeObject(recoveryState);

        return recoveryState;
      }
      finally
      {
        closer.close();
      }
    }

    /**
     * Hashes the constant seed with SHA-512 and keeps the first 16 of the 64 digest bytes as a
     * 128-bit AES key. The same input always gives the same key, which is what lets load read
     * files written by create, even in another run. getBytes uses the platform default charset.
     */
    private static Key createKey() throws NoSuchAlgorithmException
    {
      final MessageDigest messageDigest = MessageDigest.getInstance("SHA-512");
      messageDigest.update(keySeed.getBytes());
      final SecretKeySpec key = new SecretKeySpec(messageDigest.digest(), 0, 16, "AES");
      return key;
    }
  }

  /**
   * A JLabel which can be selected by changing the background color of the label.
   */
  private static class SelectableLabel extends JLabel
  {

    /**
     * Constructs a SelectableLabel.
     *
     * @param text
     *          the text to show in the label.
     * @param backgroundColor
     *          the color of the label when highlighted.
     */
    public SelectableLabel(final String text, final Color backgroundColor)
    {
      super(text, CENTER);
      setVerticalAlignment(CENTER);
      setOpaque(true);
      setPreferredSize(new Dimension(35, 35));
      setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
      setBackground(backgroundColor);
      // Starting unhighlighted dims every component equal to 255 down to 45; for example
      // Color.GREEN (0,255,0) becomes (0,45,0).
      setHighlighted(false);
    }

    /**
     * Selects the label by brightening the non-zero color components of the background to 255, or deselects it by
     * dimming full color components to 45.
     *
     * @param selected
     *          True if the label should be highlighted; otherwise false.
     */
    public void setHighlighted(final boolean selected)
    {
      final Color background = getBackground();
      final int[] rgb ={
          background.getRed(), background.getGreen(), background.getBlue()
      };
      // Zero components stay zero in both directions, so the hue survives toggling. A component
      // between 1 and 254 is left alone when dimming: (200,0,0) stays (200,0,0), highlights to
      // (255,0,0), and only then dims to (45,0,0).
      for (int i = 0; i < rgb.length; i += 1)
      {
        if (selected)
        {
          if (rgb[i] != 0)
          {
            rgb[i] = 255;
          }
        }
        else if (rgb[i] == 255)
        {
          rgb[i] = 45;
        }
      }
      setBackground(new Color(rgb[0], rgb[1], rgb[2]));
    }
  }

  private static final Messages messages = Messages.getMessages(Resources.class);

  /** The logger for this class. */
  private static final Logger logger = Logger.getLogger(FlashingPanel.class);

  /**
   * Initialized when the class loads, so Blue.getInstance() must be usable before the first
   * FlashingPanel is created; every panel shares this directory.
   */
  private static final File recoveryDirectory = new File(Blue.getInstance().getStore(), "recovery");
  private static final String recoveryFileSuffix = ".recovery";
  /**
   * Shown in the battery label whenever no live voltage is displayed.
   */
  private static final String voltagePlaceholder = "  --.-- V";
  /**
   * Accepted by the file chooser. The flash action compresses and encrypts .bin, .s19 and .hex
   * files, and copies .nav.zenc files unchanged.
   */
  private static final List<String> calibrationExtensions = Arrays.asList(".bin", ".nav.zenc", ".s19", ".hex");
  /**
   * Deadline for the 10 ms polling loops that wait for a new engine instance, both before flashing
   * a blank module and after the flash for the reconnect.
   */
  private static final int engineTimeoutMillis = 60 * 1000;
  /**
   * Deadline for waitForVin before the engine state is saved.
   */
  private static final int vinTimeoutMillis = 30 * 1000;

  private JCheckBox useUpgradeRulesCheckBox = new JCheckBox(new AbstractAction("Use Upgrade Rules")
  {
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // Runs on the event thread; checking the box starts or joins the shared refresh, and
      // unchecking it only clears the flag and refreshes the UI.
      setUseUpgradeRules(((JCheckBox) e.getSource()).isSelected());
    }
  });
  private JTextPane statusTextPane;
  private JLabel batteryLabel;
  private JPanel programmingPanel;
  private JProgressBar progressBar;
  private ProgressListener progressListener;
  /**
   * Exactly one of wait and ok is highlighted in each state that touches them; the error label
   * follows the maintainErrorState value that updateCampaignPanelUI computes.
   */
  private final SelectableLabel waitLabel =
      new SelectableLabel(messages.msg("CampaignPanel.wait"), messages.color("CampaignPanel.WaitColor", Color.YELLOW));
  private final SelectableLabel errorLabel =
      new SelectableLabel(messages.msg("CampaignPanel.error"), messages.color("CampaignPanel.ErrorColor", Color.RED));
  private final SelectableLabel okLabel =
      new SelectableLabel(messages.msg("Global.OK"), messages.color("CampaignPanel.OkColor", Color.GREEN));

  /**
   * Last status text set by updateCampaignPanelStatusText; it is used to skip unchanged updates
   * and as the prefix for progress messages.
   */
  private String campaignStatusText = null;

  /**
   * These fields are written by setEngine under the panel lock and read from the flash worker, the
   * command threads and the event thread; volatile makes each write visible to those threads.
   */
  private volatile String engineSerialNumber;
  private volatile SEngine engine;
  private volatile EngineFlashFeature flashFeature;
  private volatile Map<ModuleType, String> currentCalibration;
  /**
   * True from flash() until its worker's finally block; while true, setEngine does not read the
   * calibration and the UI disables every action.
   */
  private volatile boolean flashing = false;
  /**
   * Set by a failed flash; each UI update replaces it with its maintainErrorState result, so it
   * survives only while a recovery is offered.
   */
  private volatile boolean inErrorState = false;
  private boolean useUpgradeRules = false;

  /**
   * Starts the flashing process.
   */
  private final Action flashAction = new AbstractAction(messages.msg("FlashingPanel.flash"))
  {
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // Flashes the calibration proposed for the current engine. In upgrade-rules mode
      // updateCampaignPanelUI enables this action only when engine and flashFeature are set and a
      // proposal exists.
      if (useUpgradeRules)
      {
        flash(null, Engines.find(engine.getDataEngine()), flashFeature.getCalibrationUpdateProposed(engineSerialNumber, currentCalibration));
      }
      else
      {
        // Read once into a local so that a concurrent setEngine cannot swap the engine partway
        // through this method.
        SEngine selectedEngine = engine;
        if (selectedEngine == null)
        {
          // If there is no engine, allow the user to select one.
          final EngineSelectionDialog dialog =
              new EngineSelectionDialog((JFrame) SwingUtilities.getRoot(FlashingPanel.this), false, Blue.getInstance()
                  .getLicenseApplicationPackage(), Blue.getInstance().getAccessLevel());
          dialog.setVisible(true);

          // A cancelled dialog aborts. newInstance yields an engine used here only to find its
          // engine type.
          if (dialog.getSelectedEngine() == null) return;
          selectedEngine = dialog.getSelectedEngine().newInstance();
        }

        final Engines engineType = Engines.find(selectedEngine.getDataEngine());
        ModuleType selectedModuleType = engineType.getPrimaryModuleType();
        // With secondary modules the user chooses one from a list that shows the primary module
        // first; with only a primary module it is chosen without asking. A cancelled choice
        // aborts.
        if (!engineType.getSecondaryModuleTypes().isEmpty())
        {
          final List<ModuleType> moduleTypes = new ArrayList<ModuleType>(engineType.getSecondaryModuleTypes());
          moduleTypes.add(0, engineType.getPrimaryModuleType());
          selectedModuleType =
              (ModuleType) JOptionPane.showInputDialog(FlashingPanel.this,
                  messages.msg("FlashingPanel.select_module_to_flash_message"),
                  messages.msg("FlashingPanel.select_module_to_flash_title"), JOptionPane.INFORMATION_MESSAGE, null,
                  moduleTypes.toArray(), null);
          if (selectedModuleType == null) return;
        }

        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter()
        {
          @Override
          public boolean accept(final File file)
          {
            // Directories are accepted so the user can navigate; a file matches by lowercased
            // suffix, so CAL.S19 is accepted.
            if (file == null) return false;
            if (file.isDirectory()) return true;
            for (final String extension : calibrationExtensions)
            {
              if (file.getName().toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US))) return true;
            }
            return false;
          }

          @Override
          public String getDescription()
          {
            return messages.msg("FlashingPanel.calibration_file_formats", Joiner.on(',').join(calibrationExtensions));
          }
        });
        // Removes the "All files" choice, so only the calibration filter applies.
        fileChooser.setAcceptAllFileFilterUsed(false);
        if (JFileChooser.APPROVE_OPTION != fileChooser.showOpenDialog(FlashingPanel.this)) return;

        // The calibration is stored under a fresh nanoTime-based name through
        // UpgradeRules.getCalibrationFile. flash receives that name, not the user's path, in its
        // module-to-calibration map.
        final String userSelectedCalibrationName = Long.toString(System.nanoTime());
        final File temporaryCalibrationFile = UpgradeRules.getCalibrationFile(userSelectedCalibrationName);
        final Closer closer = Closer.create();
        try
        {
          final File calibrationFile = fileChooser.getSelectedFile();
          temporaryCalibrationFile.getParentFile().mkdirs();
          OutputStream os = new FileOutputStream(temporaryCalibrationFile);
          // Guava returns the text after the last dot, so x.nav.zenc gives "zenc" and x.S19 gives
          // "s19" once lowercased.
          final String extension = Files.getFileExtension(calibrationFile.getName()).toLowerCase(Locale.US);
          if (extension.endsWith("bin") || extension.endsWith("s19") || extension.endsWith("hex"))
          {
            // Written bytes go into gzip first, and the compressed output is then encrypted with
            // the UpgradeRules cipher; a .zenc file instead passes through as raw bytes.
            os = new GZIPOutputStream(new CipherOutputStream(os, UpgradeRules.getCipher(Cipher.ENCRYPT_MODE)));
          }
          else if (!Files.getFileExtension(calibrationFile.getName()).endsWith("zenc"))
          {
            throw new IllegalStateException("The flasher only supports the follow file formats: "
                + Joiner.on(',').join(calibrationExtensions));
          }

          // Registering the outermost stream means closing it closes the whole chain, which writes
          // the gzip trailer and the cipher's final block.
          Files.copy(calibrationFile, closer.register(os));
        }
        catch (final IOException ioe)
        {
          // I/O failures are rethrown as Error on the event thread, so flash is never called for a
          // partly written calibration.
          throw new Error(messages.msg("FlashingPanel.calibration_file_processing_error"), ioe);
        }
        finally
        {
          try
          {
            closer.close();
          }
          catch (IOException e1)
          {
            throw new Error(messages.msg("FlashingPanel.calibration_file_processing_error"), e1);
          }
        }

        // A null recovery state makes the worker read and save the engine state before flashing.
        flash(null, engineType, Collections.singletonMap(selectedModuleType, userSelectedCalibrationName));
      }
    }
  };

  private final Action recoverAction = new AbstractAction(messages.msg("CampaignPanel.recover"))
  {
    @Override
    public void actionPerformed(final ActionEvent e)
    {
      // Prefers the recovery file whose serial numbers match the connected engine; with no match,
      // or no flash feature, the user picks from all files, listed by VIN.
      RecoveryState recoveryState = findAvailableRecoveryFile(flashFeature);
      if (recoveryState == null)
      {
        recoveryState =
            (RecoveryState) JOptionPane.showInputDialog(FlashingPanel.this,
                messages.msg("FlashingPanel.select_vin_to_recover_message"),
                messages.msg("FlashingPanel.select_vin_to_recover_title"), JOptionPane.INFORMATION_MESSAGE, null,
                findAvailableRecoveryFiles().toArray(), null);
      }

      if (recoveryState == null) return;
      // Replays the saved engine type and calibration; the worker checks the serial numbers again
      // and writes back the saved state.
      flash(recoveryState, recoveryState.getEngine(), recoveryState.getCalibration());
    }
  };

  /**
   * Shared by all panels. A non-empty list means a refresh is queued or running, and every listed
   * panel receives its progress. Iteration and compound steps also take the list's own lock,
   * because a synchronized list only guards single calls.
   */
  private static Collection<FlashingPanel> panelsAwaitingUpdate = Collections.synchronizedList(new ArrayList<FlashingPanel>());

  private static boolean isUpdatingUpgradeRulesAndCalibrations()
  {
    // updateCampaignPanelUI uses this to show the updating state and keep the actions disabled.
    return !panelsAwaitingUpdate.isEmpty();
  }

  private static void updateUpgradeRulesAndCalibrations(final FlashingPanel flashingPanel)
  {
    // The add and the size check happen under one lock, so exactly one thread starts for each
    // batch. Panels added while it runs just join the list; they get its progress and a UI update
    // at the end. Adding the same panel twice updates it twice.
    synchronized (panelsAwaitingUpdate)
    {
      panelsAwaitingUpdate.add(flashingPanel);

      // only run if the instance is the first thing in the list.
      if (panelsAwaitingUpdate.size() == 1)
      {
        final Thread thread = new Thread(new Runnable()
        {

          @Override
          public void run()
          {
            // refreshFiles runs on this thread outside the lock. Progress is forwarded to each
            // waiting panel under the lock. isCanceled always returns false, so the refresh cannot
            // be stopped from here, and every error is only logged.
            UpgradeRules.refreshFiles(Blue.getInstance().getSite(), Blue.getInstance().getLicenseApplicationPackage().U, new ProgressListener()
            {

              @Override
              public void setRange(final double min, final double max)
              {
                synchronized (panelsAwaitingUpdate)
                {
                  for (final FlashingPanel flashingPanel : panelsAwaitingUpdate)
                  {
                    flashingPanel.getProgressListener().setRange(min, max);
                  }
                }
              }

              @Override
              public void setProgress(final String msg, final double progress)
              {
                synchronized (panelsAwaitingUpdate)
                {
                  for (final FlashingPanel flashingPanel : panelsAwaitingUpdate)
                  {
                    flashingPanel.getProgressListener().setProgress(msg, progress);
                  }
                }
              }

              @Override
              public boolean isCanceled()
              {
                return false;
              }
            }, new ErrorListener()
            {

              @Override
              public void error(final Throwable exception)
              {
                logger
                    .error("An error occurred while updating upgrade rules and calibrations.", exception);
              }

              @Override
              public void fatalError(final Throwable exception)
              {
                logger.fatal(
                    "An error occurred while updating upgrade rules and calibrations.",
                    exception);
              }

              @Override
              public void warning(final Throwable exception)
              {
                logger
                    .warn("An error occurred while updating upgrade rules and calibrations.", exception);
              }
            });

            final Collection<FlashingPanel> panels;
            synchronized (panelsAwaitingUpdate)
            {
              // Takes a snapshot and clears the list under the lock, then updates the panels
              // outside it. Clearing first makes isUpdatingUpgradeRulesAndCalibrations false, so
              // each panel leaves the updating state; a panel that asks after this point starts a
              // new refresh.
              panels = new ArrayList<FlashingPanel>(panelsAwaitingUpdate);
              panelsAwaitingUpdate.clear();
            }

            for (final FlashingPanel panel : panels)
            {
              panel.updateCampaignPanelUI();
            }
          }
        }, FlashingPanel.class.getSimpleName() + ".updateUpgradeRulesAndCalibrations");
        thread.start();
      }
    }
  }

  /**
   * Constructs an instance of the {@code FlashingPanel}.
   */
  public FlashingPanel()
  {
    // initialize builds the components that setEngine and updateCampaignPanelUI use, so it runs
    // before consumer registration and the first UI update.
    recoveryDirectory.mkdirs();
    initialize();
    ConsumerManager.getInstance().registerAsConsumer(this);
    updateCampaignPanelUI();
  }

  private void setUseUpgradeRules(final boolean useUpgradeRules)
  {
    this.useUpgradeRules = useUpgradeRules;
    if (useUpgradeRules)
    {
      // Keeps the checkbox in step with the flag when it is set from PanelElement.allocate and not
      // by a click.
      useUpgradeRulesCheckBox.setSelected(useUpgradeRules);
      updateUpgradeRulesAndCalibrations(this);
    }
    updateCampaignPanelUI();
  }

  private void flash(final RecoveryState recoveryState, final Engines engineType,
      final Map<ModuleType, String> calibration)
  {
    // Set before the worker starts, so the UI update disables the flash and recover actions and
    // the checkbox during the flash.
    flashing = true;
    updateCampaignPanelUI();

    final Thread thread = new Thread(FlashingPanel.class.getName() + ".flashing")
    {
      @Override
      public void run()
      {
        try
        {

          // Treated as blank when the connected engine is not an instance of the target type's
          // implementation class; with no engine connected, isInstance(null) is false, so that
          // also counts as blank.
          final boolean moduleIsBlank = !engineType.getImplementation().isInstance(engine);

          // instantiate the SEngine if this is a blank module
          if (moduleIsBlank)
          {
            // Installs a new instance of the target type, then polls every 10 ms until setEngine
            // has stored it in engine; after 60 s it throws.
            final SEngine newEngine = engineType.newInstance();
            Blue.getInstance().setEngineToNewEngine(newEngine);
            final long start = System.currentTimeMillis();
            while (engine != newEngine)
            {
              if (start + engineTimeoutMillis < System.currentTimeMillis())
              {
                throw new ProgrammingException(messages.msg("CampaignPanel.unable_to_instantiate_engine"));
              }
              Thread.sleep(10);
            }
          }

          // flashFeature is read here, after a blank module's new engine is in place. get() blocks
          // the worker until the command finishes and rethrows failures wrapped in
          // ExecutionException, which findCause unwraps.
          flashFeature.runCommand(new Callable<Void>()
          {
            // Polls every 10 ms, ignoring interrupts, until a VIN is present; returns false once
            // timeout milliseconds have passed, 30000 as called below.
            private boolean waitForVin(final SEngine engine, final long timeout)
            {
              final long start = System.currentTimeMillis();
              while (engine.getVin() == null)
              {
                if (start + timeout < System.currentTimeMillis()) return false;
                Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
              }
              return true;
            }

            public Void runFlash() throws Exception
            {
              if (recoveryState != null)
              {
                // A recovery proceeds only on the engine whose module serial numbers match those
                // saved in the file.
                if (!flashFeature.checkModuleSerialNumbers(recoveryState.getModuleSerialNumbers()))
                {
                  throw new ProgrammingException(messages.msg("CampaignPanel.incorrect_module_id"));
                }
              }

              // Holds the recovery state passed in, or null for a new flash until a fresh recovery
              // file replaces it before flashing.
              RecoveryState stateToFlash = recoveryState;
              try
              {
                final KeyCycleDialog keyCycleDialog =
                    new KeyCycleDialog(engine.getFeature(KeyCycleMonitorFeature.class),
                        (Window) SwingUtilities.getRoot(getProgrammingPanel()));

                // A key cycle is requested before the state is read, and again after flashing and
                // after restoring.
                keyCycleDialog.keyCycle(true);

                if (recoveryState == null)
                {
                  // save state
                  updateCampaignPanelStatusText(messages.msg("CampaignPanel.save_state_message"));
                  final String vin;
                  if (moduleIsBlank)
                  {
                    vin = null;
                  }
                  else
                  {
                    // The labelled block lets a VIN that arrives in time skip the throw; otherwise
                    // unable_to_read_vin aborts before anything is written.
                    because:
                    {
                      if (waitForVin(engine, vinTimeoutMillis)) break because;
                      throw new ProgrammingException(messages.msg("CampaignPanel.unable_to_read_vin"));
                    }
                    vin = engine.getVin();
                  }
                  // State is read only for the modules being flashed, the calibration map's keys.
                  // The recovery file is written before flashing, so any later failure leaves it
                  // on disk for the recover action.
                  final Object state =
                      moduleIsBlank ? null : flashFeature.readEngineState(getProgressListener(), calibration.keySet());
                  stateToFlash =
                      RecoveryState.create(vin, engineType, flashFeature.getModuleSerialNumbers(), calibration, state);
                }

                // flash
                updateCampaignPanelStatusText(messages.msg("CampaignPanel.flash_state_message"));
                // Uses the calibration stored in stateToFlash; on a recovery this is the saved
                // map.
                flashFeature.flash(keyCycleDialog, getProgressListener(), stateToFlash.getCalibration());
                keyCycleDialog.keyCycle(true);

                // restore state
                if (stateToFlash.getState() != null)
                {
                  updateCampaignPanelStatusText(messages.msg("CampaignPanel.restore_state_message"));
                  flashFeature.writeEngineState(getProgressListener(), stateToFlash.getState());
                  keyCycleDialog.keyCycle(true);
                }

                // delete the recovery file
                stateToFlash.delete();
              }
              finally
              {
                // delete the recovery file
                if (moduleIsBlank && stateToFlash != null) stateToFlash.delete();
              }
              return null;
            }

            @Override
            public Void call() throws Exception
            {

              return runFlash();
            }
          }).get();

          // Clears the engine, then polls every 10 ms for a non-null engine that is a different
          // instance from the one before, for up to 60 s.
          final SEngine initialEngine = engine;
          Blue.getInstance().setEngineToNewEngine(null);

          // wait for the engine to be reconnected
          final long start = System.currentTimeMillis();
          while (engine == null || engine == initialEngine)
          {
            if (start + engineTimeoutMillis < System.currentTimeMillis())
            {
              throw new ProgrammingException(messages.msg("CampaignPanel.unable_to_connect_to_reflashed_engine"));
            }
            Thread.sleep(10);
          }
          // the flash has ended: read the reconnected engine's calibration, which setEngine skipped
          final EngineFlashFeature reconnected = engine.getFeature(EngineFlashFeature.class);
          // During the flash, setEngine stored a null calibration. It is read here on the new
          // feature's command thread; with no flash feature it stays null.
          if (reconnected != null) currentCalibration = reconnected.runCommand(reconnected::getCurrentCalibration).get();
        }
        catch (final Throwable t)
        {
          // Marks the error so the next UI update keeps the error label lit while a recovery is
          // available.
          inErrorState = true;

          // Shows the message of a ProgrammingException found anywhere in the cause chain,
          // otherwise the top-level message; the engine is then cleared.
          final ProgrammingException pe = findCause(t, ProgrammingException.class);
          JOptionPane.showMessageDialog(FlashingPanel.this, messages.msg("CampaignPanel.error_while_flashing_message")
              + ": " + (pe == null ? t.getMessage() : pe.getMessage()),
              messages.msg("CampaignPanel.error_while_flashing_title"), JOptionPane.ERROR_MESSAGE);
          updateCampaignPanelStatusText(messages.msg("CampaignPanel.error_while_flashing_message"));
          logger.error("Encountered an error while flashing.", t);
          Blue.getInstance().setEngineToNewEngine(null);
        }
        finally
        {
          // Clearing the listener makes the next flash create a new one with a fresh scale.
          flashing = false;
          progressListener = null;
          updateCampaignPanelUI();
        }
      }

      // Walks the getCause chain recursively; for example, an ExecutionException wrapping a
      // ProgrammingException returns the inner exception, and a chain without one returns null.
      private <T extends Throwable> T findCause(final Throwable t, final Class<T> clazz)
      {
        if (clazz.isInstance(t)) return clazz.cast(t);
        return t == null ? null : findCause(t.getCause(), clazz);
      }
    };
    thread.start();
  }

  /**
   * Returns the first matching file in directory listing order. It loads, and may delete, every
   * file before checking the feature, and returns null when flashFeature is null.
   */
  private static RecoveryState findAvailableRecoveryFile(final EngineFlashFeature flashFeature)
  {
    for (final RecoveryState recoveryState : findAvailableRecoveryFiles())
    {
      if (flashFeature != null && flashFeature.checkModuleSerialNumbers(recoveryState.getModuleSerialNumbers()))
        return recoveryState;
    }
    return null;
  }

  /**
   * Decrypts every file in the directory on each call, and the UI update calls this repeatedly.
   * Unreadable files are logged and deleted, so listing has side effects. A null from listFiles,
   * for example when the directory is missing, gives an empty list.
   */
  private static List<RecoveryState> findAvailableRecoveryFiles()
  {
    final File[] files = recoveryDirectory.listFiles();
    if (files == null) return Collections.emptyList();
    final List<RecoveryState> list = new ArrayList<RecoveryState>();
    for (final File file : files)
    {
      try
      {
        list.add(RecoveryState.load(file));
      }
      catch (final Throwable t)
      {
        logger.warn("Deleting recovery file: " + file, t);
        file.delete();
      }
    }

    return list;
  }

  @Override
  public void setEngine(final SEngine engineToSet)
  {
    // The feature is looked up on the caller's thread; the rest of the work runs later on another
    // thread.
    final EngineFlashFeature flashFeatureToSet =
        engineToSet == null ? null : engineToSet.getFeature(EngineFlashFeature.class);

    final Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {

          final Map<ModuleType, String> currentCalibrationToSet;
          // During a flash the calibration is left null, and the flash worker reads it after the
          // reconnect. checkNotNull sends a null calibration to the catch block.
          if (!flashing && flashFeatureToSet != null)
            currentCalibrationToSet = Preconditions.checkNotNull(flashFeatureToSet.getCurrentCalibration());
          else
            currentCalibrationToSet = null;
          final String engineSerialNumberToSet;
          if (engineToSet == null)
            engineSerialNumberToSet = null;
          else
            engineSerialNumberToSet = engineToSet.getEngineSerialNumber();

          // Uses the same lock as updateCampaignPanelUI(boolean, boolean), so a UI update never
          // sees old and new fields mixed. The battery listener moves from the old feature to the
          // new one.
          synchronized (FlashingPanel.this)
          {
            if (flashFeature != null)
            {
              flashFeature.getBatteryVoltageGlobal().removeChangeListener(FlashingPanel.this);
            }

            engine = engineToSet;
            flashFeature = flashFeatureToSet;
            currentCalibration = currentCalibrationToSet;
            engineSerialNumber = engineSerialNumberToSet;

            if (flashFeature != null)
            {
              flashFeature.getBatteryVoltageGlobal().addChangeListener(FlashingPanel.this);
            }
          }
        }
        catch (final Throwable t)
        {
          // Any failure, including a null calibration, clears every field and also the flashing
          // and error flags.
          logger.error("Encountered an error setting the engine.", t);
          synchronized (FlashingPanel.this)
          {
            engine = null;
            flashFeature = null;
            currentCalibration = null;
            engineSerialNumber = null;
            flashing = false;
            inErrorState = false;
          }
        }
        finally
        {
          updateCampaignPanelUI();
        }

      }
    };

    // With no flash feature the update gets its own thread; otherwise it runs on the feature's
    // command executor, so it is ordered with the feature's other commands. The returned future is
    // not waited on.
    if (flashFeatureToSet == null)
    {
      final Thread thread = new Thread(runnable, FlashingPanel.class.getName() + ".setEngine");
      thread.start();
    }
    else
    {
      flashFeatureToSet.runCommand(Executors.callable(runnable));
    }
  }

  @Override
  public void update(final IGlobal voltageGlobal)
  {
    // Any battery voltage change triggers a full UI recomputation.
    updateCampaignPanelUI();
  }

  private void updateCampaignPanelUI()
  {
    // Posts to the event thread. The computed result replaces inErrorState, which is why the error
    // flag lasts only while maintainErrorState comes out true.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        synchronized (FlashingPanel.this)
        {
          inErrorState = updateCampaignPanelUI(flashing, inErrorState);
        }
      }
    });
  }

  private boolean hasProposedCalibrationUpdate(Map<ModuleType, String> proposedCalibration)
  {

    // Only a non-empty proposed value counts: {A=null, B=""} gives false and {A="x"} gives true; a
    // null or empty map gives false.
    if (proposedCalibration == null || proposedCalibration.isEmpty())
    {
      return false;
    }
    for (String calibration : proposedCalibration.values())
    {
      if (!Strings.isNullOrEmpty(calibration))
      {
        return true;
      }
    }
    return false;

  }

  /**
   * States are checked in priority order: flashing, then refreshing, then upgrade rules, then
   * manual mode. The flags start false, so in the first two states every action and the checkbox
   * are disabled and the error label is cleared. The return value says whether the error state is
   * kept.
   */
  private synchronized boolean updateCampaignPanelUI(final boolean flashing, final boolean inErrorState)
  {
    boolean maintainErrorState = false;
    boolean enableFlashAction = false;
    boolean enableRecoverAction = false;
    boolean enableUseUpgradeRulesCheckBox = false;

    if (flashing)
    {
      okLabel.setHighlighted(false);
      waitLabel.setHighlighted(true);
      getProgrammingPanel().setBackground(null);
      getBatteryLabel().setText(voltagePlaceholder);

      // UPDATING CALIBRATIONS AND UPGRADE RULES
    }
    else if (isUpdatingUpgradeRulesAndCalibrations())
    {
      okLabel.setHighlighted(false);
      waitLabel.setHighlighted(true);
      updateCampaignPanelStatusText(messages.msg("FlashingPanel.updating_calibrations"));

      // UPGRADE RULES
    }
    else
    {
      enableUseUpgradeRulesCheckBox = true;
      waitLabel.setHighlighted(false);
      if (useUpgradeRules)
      {
        // With no engine, recovery is offered if any recovery file exists, and the error state is
        // kept.
        if (engine == null)
        {
          enableRecoverAction = !findAvailableRecoveryFiles().isEmpty();
          maintainErrorState = inErrorState;
          if (!inErrorState) updateCampaignPanelStatusText(messages.msg("CampaignPanel.no_engine_detected"));
          getBatteryLabel().setText(voltagePlaceholder);
        }
        else if (flashFeature == null)
        {
          updateCampaignPanelStatusText(messages.msg("CampaignPanel.engine_not_supported"));
          getBatteryLabel().setText(voltagePlaceholder);
        }
        else if (findAvailableRecoveryFile(flashFeature) != null)
        {
          enableRecoverAction = true;
          maintainErrorState = inErrorState;
          if (!inErrorState) updateCampaignPanelStatusText(messages.msg("CampaignPanel.recovery_available"));
        }
        else
        {
          // The proposal is computed from the engine serial number and the current calibration
          // that setEngine stored.
          final Map<ModuleType, String> proposedCalibration =
              flashFeature.getCalibrationUpdateProposed(engineSerialNumber, currentCalibration);
          if (hasProposedCalibrationUpdate(proposedCalibration))
          {
            enableFlashAction = true;
            okLabel.setHighlighted(true);
            StringBuffer proposedUpdateString = new StringBuffer();

            // Only modules present in the current calibration are listed, each showing its
            // existing and new version.
            for (ModuleType moduleType : currentCalibration.keySet())
            {
              if (proposedCalibration.get(moduleType) != null)
              {
                proposedUpdateString.append("<div style='padding-bottom:3px;'>");
                proposedUpdateString.append(messages.msg("CampaignPanel.existing_software_version",
                    moduleType.toString(), currentCalibration.get(moduleType)));
                proposedUpdateString.append(messages.msg("CampaignPanel.new_software_version", moduleType.toString(),
                    proposedCalibration.get(moduleType)));

                proposedUpdateString.append("</div>");
              }
            }

            updateCampaignPanelStatusText(messages.msg("CampaignPanel.ready_for_update", proposedUpdateString.toString()));
          }
          else
          {
            List<String> currentStrings = new ArrayList<String>();
            for (ModuleType moduleType : currentCalibration.keySet())
            {
              // Builds entries such as "PCM: 1.2" for each module, then joins them with commas.
              currentStrings.add(String.format("%s: %s", moduleType.toString(), currentCalibration.get(moduleType)));
            }
            okLabel.setHighlighted(true);
            updateCampaignPanelStatusText(messages.msg("CampaignPanel.update_not_needed",
                Joiner.on(',').join(currentStrings)));
          }
        }

        // NO UPGRADE RULES
      }
      else
      {
        // Manual mode allows flashing with no engine, where the user picks the type, or with an
        // engine that has a flash feature.
        enableFlashAction = engine == null || flashFeature != null;
        // Since && binds tighter than ||, this means: no feature and some file exists, or a
        // matching file exists; the result is then combined with enableFlashAction. For example,
        // no engine and one file gives true.
        enableRecoverAction =
            (flashFeature == null && !findAvailableRecoveryFiles().isEmpty() || findAvailableRecoveryFile(flashFeature) != null)
                && enableFlashAction;
        maintainErrorState = enableRecoverAction && inErrorState;
        if (!enableFlashAction)
        {
          updateCampaignPanelStatusText(messages.msg("CampaignPanel.engine_not_supported"));
        }
        else if (!maintainErrorState)
        {
          okLabel.setHighlighted(true);
          updateCampaignPanelStatusText(messages.msg("FlashingPanel.ready_to_flash"));
        }
      }

      if (enableFlashAction && flashFeature != null)
      {
        final String voltageDisplayString =
            GlobalRenderer.getDisplayString(flashFeature.getBatteryVoltageGlobal());
        // A display string of 12.4 gives the OK colour and 11.9 gives the warning colour; an empty
        // string gives the warning colour and the placeholder text.
        final boolean isVoltageInRange =
            !Strings.isNullOrEmpty(voltageDisplayString) && Float.parseFloat(voltageDisplayString) >= 12;
        final Color statusColor =
            (isVoltageInRange ? messages.color("CampaignPanel.OkColor", Color.GREEN) : messages.color("CampaignPanel.WarningColor",
                Color.YELLOW));
        getProgrammingPanel().setBackground(statusColor);
        getBatteryLabel().setText(
            Strings.isNullOrEmpty(voltageDisplayString) ? voltagePlaceholder : voltageDisplayString);
      }
      else
      {
        getProgrammingPanel().setBackground(null);
        getBatteryLabel().setText(voltagePlaceholder);
      }
      // In idle states the bar is reset to 0 within the range 0 to 1.
      getProgressBar().setMaximum(1);
      getProgressBar().setMinimum(0);
      getProgressBar().setValue(0);
    }

    flashAction.putValue(Action.NAME,
        useUpgradeRules ? messages.msg("CampaignPanel.calibration_update") : messages.msg("FlashingPanel.flash"));
    errorLabel.setHighlighted(maintainErrorState);
    // Each setter is called only on a change, so no property change is fired when nothing differs.
    if (flashAction.isEnabled() != enableFlashAction)
    {
      flashAction.setEnabled(enableFlashAction);
    }
    if (recoverAction.isEnabled() != enableRecoverAction)
    {
      recoverAction.setEnabled(enableRecoverAction);
    }
    if (useUpgradeRulesCheckBox.isEnabled() != enableUseUpgradeRulesCheckBox)
    {
      useUpgradeRulesCheckBox.setEnabled(enableUseUpgradeRulesCheckBox);
    }
    return maintainErrorState;
  }

  /**
   * Created lazily and cleared after each flash. setRange scales the range to 400 bar units: min 0
   * and max 100 give scale 4, a bar from 0 to 400, and progress 25 maps to 100. setProgress also
   * appends its message to the status text.
   */
  private ProgressListener getProgressListener()
  {
    if (progressListener == null)
    {
      progressListener = new ProgressListener()
      {
        private double scale = 1.0;

        @Override
        public void setProgress(final String msg, final double progress)
        {
          logger.debug(msg);
          getProgressBar().setValue((int) (progress * scale));
          updateProgressListenerStatusText(msg);
        }

        @Override
        public void setRange(final double min, final double max)
        {
          scale = 400.0 / (max - min);

          getProgressBar().setMinimum((int) (min * scale));
          getProgressBar().setMaximum((int) (max * scale));
          getProgressBar().setValue((int) (min * scale));
        }

        @Override
        public boolean isCanceled()
        {
          return false;
        }
      };
    }
    return progressListener;
  }

  private void updateCampaignPanelStatusText(final String campaignPanelStatusText)
  {
    // The HTML is rebuilt only when the text changes, and Objects.equal handles null. The raw text
    // is kept so progress messages can be appended to it.
    if (!Objects.equal(campaignStatusText, campaignPanelStatusText))
    {
      StringBuilder builder = new StringBuilder();
      builder.append("<HTML><BODY style='font-family: ");
      builder.append(getFont().getFamily());
      builder.append("; font-size:").append(getFont().getSize()).append("pt;'><CENTER>");
      this.campaignStatusText = campaignPanelStatusText;
      updateStatusLabel(builder.append(campaignPanelStatusText).append("</CENTER></BODY></HTML>").toString());
    }
  }

  private void updateProgressListenerStatusText(final String progressListenerStatusText)
  {
    // The progress message is appended right after the campaign text with no separator and is not
    // stored, so the next status change replaces it.
    updateStatusLabel("<HTML><BODY style='font-family: " + getFont().getFamily() + "; font-size:"
        + getFont().getSize() + "pt;'><CENTER>" + campaignStatusText + progressListenerStatusText
        + "</CENTER></BODY></HTML>");
  }

  private void updateStatusLabel(final String text)
  {
    // Every write to the text pane goes through invokeLater, so writes reach the event thread in
    // the order they were posted.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        getStatusTextPane().setText(text);
      }
    });
  }

  private void initialize()
  {
    JPanel statusPanel = new JPanel();
    statusPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    JScrollPane statusPane =
        new JScrollPane(getStatusTextPane(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    statusPane.setPreferredSize(new Dimension(300, 65));
    statusPane.setBorder(BorderFactory.createEmptyBorder());
    statusPanel.add(statusPane);

    // The 65-pixel strut matches the scroll pane's preferred height, so the flow row keeps that
    // height.
    statusPanel.add(Box.createVerticalStrut(65));

    JPanel statusLabelPanel = new JPanel();
    statusLabelPanel.add(errorLabel);
    statusLabelPanel.add(waitLabel);
    statusLabelPanel.add(okLabel);

    statusLabelPanel.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));

    JPanel controlsPanel = new JPanel();
    controlsPanel.setBorder(BorderFactory.createRaisedBevelBorder());
    controlsPanel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    // The grid places the programming panel at (0,0) and the indicator labels at (1,0), with the
    // progress bar on row 1 and the status text on row 2, both spanning two columns.
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    controlsPanel.add(getProgrammingPanel(), gbc);

    gbc.gridx = 1;
    controlsPanel.add(statusLabelPanel, gbc);

    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    controlsPanel.add(getProgressBar(), gbc);

    gbc.gridy = 2;
    gbc.fill = GridBagConstraints.BOTH;
    controlsPanel.add(statusPanel, gbc);

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(controlsPanel);

    // Without software access for the engine family the checkbox is never shown, though
    // PanelElement can still turn upgrade rules on.
    if(Blue.getInstance().getPermissions().hasLevel(AccessLevels.SOFTWARE.getLevel(), Access.Family.ENGINE))
      panel.add(useUpgradeRulesCheckBox);

    setLayout(new GridBagLayout());
    add(panel);
  }

  private JPanel getProgrammingPanel()
  {
    if (programmingPanel == null)
    {
      programmingPanel = new JPanel();
      programmingPanel.setLayout(new GridBagLayout());
      {
        programmingPanel.setBorder(BorderFactory.createEtchedBorder(BevelBorder.LOWERED));

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 2, 2, 3);
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // The buttons share the Action objects, so enabling or renaming an action updates its
        // button; flash is at (0,0), recover at (0,1), the battery caption at (1,1) and the
        // voltage at (1,0).
        programmingPanel.add(new JButton(flashAction), gbc);
        gbc.gridy = 1;
        programmingPanel.add(new JButton(recoverAction), gbc);
        gbc.gridx = 1;
        programmingPanel.add(new JLabel(messages.msg("CampaignPanel.battery_text"), SwingConstants.CENTER), gbc);
        gbc.gridy = 0;
        gbc.insets = new Insets(2, 3, 2, 5);
        programmingPanel.add(getBatteryLabel(), gbc);

      }
      programmingPanel.setBounds(programmingPanel.getLocation().x, programmingPanel.getLocation().y,
          programmingPanel.getWidth(), programmingPanel.getHeight());
    }
    return programmingPanel;
  }

  private JLabel getBatteryLabel()
  {
    if (batteryLabel == null)
    {
      batteryLabel = new JLabel(voltagePlaceholder, SwingConstants.CENTER);
      batteryLabel.setToolTipText(messages.msg("CampaignPanel.battery_voltage"));

      final Border border =
          BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
              BorderFactory.createEmptyBorder(2, 5, 2, 5));
      batteryLabel.setBorder(border);
    }
    return batteryLabel;
  }

  private JProgressBar getProgressBar()
  {
    if (progressBar == null)
    {
      progressBar = new JProgressBar();
      progressBar.setStringPainted(true);
    }
    return progressBar;
  }

  private JTextPane getStatusTextPane()
  {
    if (statusTextPane == null)
    {
      statusTextPane = new JTextPane();
      // The HTML content type makes the status markup, including the div blocks of proposed
      // versions, render.
      statusTextPane.setContentType("text/html");
      statusTextPane.setBorder(BorderFactory.createEmptyBorder());
      statusTextPane.setBackground(SystemColor.control);
      statusTextPane.setEditable(false);
    }
    return statusTextPane;
  }

  @Override
  public Element<FlashingPanel> getElement()
  {
    // Each call captures the current upgrade-rules flag in a new element.
    return new PanelElement(this);
  }

}
