/*
 * Reprograms the P800 engine controller, and reads, filters and restores its stored parameters
 * around a flash. Controller reads and writes go through the bus inside FutureTasks. Each task is
 * handed to the engine's scheduler with runInsideScheduler, and the caller blocks on get, which
 * turns interruption or task failure into ProgrammingException. flash can first program an
 * intermediate calibration and then wait 40 seconds with a modal countdown between two key-cycle
 * calls, before programming the target and resetting the controller. The module serial number is
 * cached once it has been read successfully.
 */
package itec.v.elec.engine.global.kw2k.feature;

import com.torriza.vei.gordon.DEngine.ModuleType;
import com.torriza.vei.gordon.EngineFlasher;
import com.torriza.vei.gordon.Flasher.ProgrammingException;
import com.torriza.vei.gordon.mwm.KWP2kFlasher;
import com.torriza.vei.gordon.mwm.KWP2kState;
import com.torriza.vei.gordon.mwm.MWMParameter;
import com.torriza.vei.util.SubProgressListener;
import com.torriza.vei.util.mem.MemoryFileReader;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.Messages;
import itec.util.ProgressListener;
import itec.util.adapter.Bus;
import itec.v.elec.engine.UpgradeRules;
import itec.v.elec.engine.feature.EngineFlashFeature;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.global.Resources;
import itec.v.elec.engine.global.kw2k.P800Engine;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class P800FlashFeature implements EngineFlashFeature
{
  /**
   * Modal countdown window shown during the key-off wait. DO_NOTHING_ON_CLOSE stops the user
   * dismissing it, so only the flashing thread's setVisible(false) and dispose close it.
   */
  private static class KeyCycleWaitDialog extends JDialog
  {
    private final JLabel messageLabel;
    private final JPanel contentPanel;

    public KeyCycleWaitDialog( Window parent, String message )
    {
      super( parent, "Key Cycle Wait" );
      setModal( true );
      setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

      messageLabel = new JLabel( message );

      contentPanel = new JPanel( new BorderLayout() );
      contentPanel.setBorder( BorderFactory.createEmptyBorder( 20, 20, 20, 20 ) );

      contentPanel.add( messageLabel, BorderLayout.NORTH );
      contentPanel.setBackground( Color.green );

      // now that components are set up
      setContentPane( contentPanel );
      pack();
      setLocationRelativeTo( parent );
    }

    /**
     * Can be called from the flashing thread: the label change is posted to the Swing event thread
     * instead of being done directly.
     */
    public void updateMessage( final String message )
    {
      SwingUtilities.invokeLater( new Runnable()
      {
        public void run()
        {
          messageLabel.setText( message );
          repaint();
        }
      } );
    }
  }

  private static Logger log = Logger.getLogger( P800FlashFeature.class );

  private static Messages messages = Messages.getMessages( Resources.class );

  /**
   * readEngineState, writeEngineState, getBatteryVoltageGlobal and getCalibrationUpdateProposed
   * check this for null; the other methods use it directly.
   */
  private final P800Engine engine;

  public P800FlashFeature( P800Engine engine )
  {
    this.engine = engine;
  }

  /**
   * Validates the requested calibration, runs the whole programming sequence on the engine's
   * scheduler and blocks until it ends. A null or empty map, or one with no P800 entry, raises
   * ProgrammingException, while an empty P800 name raises IllegalArgumentException.
   */
  @Override
  public void flash( KeyCycleMonitorFeature.CanCycleKey canCycleKey, final ProgressListener pl,
    Map<ModuleType, String> calibrationMap ) throws ProgrammingException
  {
    Bus bus = engine.getBus();
    final KWP2kFlasher engineFlasher = (KWP2kFlasher) EngineFlasher.newInstance( bus, ModuleType.P800 );

    if( calibrationMap == null || calibrationMap.size() == 0 )
    {
      throw new ProgrammingException( "No new calibration to program." );
    }
    else if( !calibrationMap.containsKey( ModuleType.P800 ) )
    {
      throw new ProgrammingException( "No new calibration to program." );
    }

    String p800CalibrationUpgrade = calibrationMap.get( ModuleType.P800 );

    if( p800CalibrationUpgrade.equals( "" ) )
    {
      throw new IllegalArgumentException( "Bad in calibration map." );
    }

    pl.setProgress( "ECM: " + p800CalibrationUpgrade, 0 );

    final InputStream intermediateFlashData;

    // Selects the two-step path for names made of DTS00, then 74–77, 95–98 or 85, then two digits:
    // DTS007512 matches, while DTS007812 and DTS0085A1 do not.
    if( p800CalibrationUpgrade.matches( "DTS00(7[4-7]|(9[5-8]|85))[0-9][0-9].*" ) )
    {
      // these calibrations need an intermediate cal file programmed first
      intermediateFlashData = UpgradeRules.getStreamForCal( "P800_V32_INTERMEDIATE_REV_01" );
    }
    else
    {
      intermediateFlashData = null;
    }

    // Both streams are opened here on the calling thread and read later on the scheduler thread
    // through MemoryFileReader.
    final InputStream flashData = UpgradeRules.getStreamForCal( p800CalibrationUpgrade );

    try
    {
      FutureTask<Void> flashRunnable = new FutureTask<Void>( new Callable<Void>()
      {
        // Runs on the scheduler thread and reads the ECM's serial number and software ID for the
        // progress text before any programming.
        public Void flashCalibration() throws Exception
        {
          pl.setProgress( "ECM S/N is: " + engineFlasher.getSerialNumber(), 0 );

          String current = engineFlasher.getSoftwareID();

          pl.setProgress( "Software Version is: " + current, 0 );

          // no need to upgrade!!
          if( p800CalibrationUpgrade.equalsIgnoreCase( current ) )
          {
            // A case-insensitive match ends the task with no programming and no controller reset.
            return null;
          }

          // Without an intermediate file, the main programming reports straight to the caller's
          // listener and its range; otherwise this is replaced by the last sub-range.
          ProgressListener intPl = pl;

          if( intermediateFlashData != null )
          {
            // Set up first progress listener for 220% - intermediate file only
            intPl.setRange( 0, 220 );

            // The intermediate file reports into 0–100 of the 220 range, the wait into 100–120 and
            // the main file into 120–220, so 50% of the main file shows as 170.
            SubProgressListener plPreFlash = new SubProgressListener( intPl, 0, 100 );
            engineFlasher.program( plPreFlash, new MemoryFileReader( intermediateFlashData ) );

            // keyCycle is called with false before the wait and with true after it, bracketing the
            // 40-second key-off period.
            canCycleKey.keyCycle( false );

            // create the alert thinger
            int countDown = 40;
            final KeyCycleWaitDialog keyDialog = new KeyCycleWaitDialog( Window.getOwnerlessWindows()[ 0 ],
              messages.msg( "P800FlashFeature.longKeyOff", countDown ) );
            // The dialog is modal, so setVisible(true) blocks until it is hidden. Posting that
            // call to the event thread keeps this thread free to run the countdown and hide the
            // dialog.
            SwingUtilities.invokeLater( new Runnable()
            {
              public void run()
              {
                keyDialog.setVisible( true );
              }
            } );

            // key-off wait covers 100 to 120 of the range
            SubProgressListener plWait = new SubProgressListener( intPl, 100, 120 );
            // Each loop pass advances plWait by one of 40 steps, sleeps a second and decrements
            // countDown, so the message reads 39 after the first second and 0 at the end.
            plWait.setRange( 0, 40 );

            for( int i = 0; i < 40; ++i )
            {
              plWait.setProgress( null, i );

              Thread.sleep( 1000 );

              keyDialog.updateMessage( messages.msg( "P800FlashFeature.longKeyOff", --countDown ) );
            }

            keyDialog.setVisible( false );
            keyDialog.dispose();

            canCycleKey.keyCycle( true );

            intPl = new SubProgressListener( intPl, 120, 220 );
          }
          // The controller is reset only after the program call returns normally, because any
          // exception leaves the method first.
          engineFlasher.program( intPl, new MemoryFileReader( flashData ) );

          engine.resetEngineController();

          return null;
        }

        public Void call() throws Exception
        {
          return flashCalibration();
        }
      } );

      // The get below blocks this thread until the task completes; an exception thrown inside the
      // task arrives as ExecutionException.
      engine.runInsideScheduler( flashRunnable );

      try
      {
        flashRunnable.get();
      }
      catch( InterruptedException ie )
      {
        // let the scheduled task finish before the flasher is detached from the bus
        while( !flashRunnable.isDone() )
        {
          try
          {
            flashRunnable.get();
          }
          catch( InterruptedException again )
          {
            // keep waiting; the interrupt is restored below
          }
          catch( ExecutionException ee )
          {
            // task ended; reported below
          }
        }
        // Restores the interrupt status swallowed by the first get, so callers still see the
        // thread as interrupted after the ProgrammingException.
        Thread.currentThread().interrupt();
        throw new ProgrammingException( "Programming failure.", ie );
      }
      catch( ExecutionException e )
      {
        throw new ProgrammingException( "Programming failure.", e );
      }
    }
    finally
    {
      // Detaches the flasher from the bus on every exit from the try, whether programming
      // succeeded, was skipped or failed.
      engineFlasher.setBus( null );
    }
  }

  /**
   * Reads the controller's parameter state on the scheduler and returns it as a KWP2kState, or
   * null when there is no engine; moduleTypes is not consulted.
   */
  public Object readEngineState( final ProgressListener pl, Collection<ModuleType> moduleTypes )
    throws ProgrammingException
  {
    if( engine != null )
    {
      FutureTask<KWP2kState> stateRunnable = new FutureTask<KWP2kState>( new Callable<KWP2kState>()
      {
        public KWP2kState readState() throws ProgrammingException
        {
          KWP2kState stateVariables = null;

          Bus bus = engine.getBus();
          KWP2kFlasher engineFlasher = (KWP2kFlasher) EngineFlasher.newInstance( bus, ModuleType.P800 );

          stateVariables = engineFlasher.readState( pl );

          // calibration is overwritten with the engine's version before filtering, because
          // removeSkipStateVariables looks up its skip list by this field.
          stateVariables.calibration = engine.getCalVersion();

          removeSkipStateVariables( stateVariables );

          return stateVariables;
        }

        public KWP2kState call() throws Exception
        {
          return readState();
        }
      } );

      engine.runInsideScheduler( stateRunnable );

      try
      {
        return stateRunnable.get();
      }
      catch( InterruptedException ie )
      {
        throw new ProgrammingException( "Programming failure", ie );
      }
      catch( ExecutionException e )
      {
        throw new ProgrammingException( "Programming failure", e );
      }
    }
    else
    {
      return null;
    }
  }

  /**
   * Writes a state from readEngineState back on the scheduler. Any other object, null included,
   * raises ProgrammingException. With no engine nothing is written, and true is returned then as
   * after a successful write.
   */
  public boolean writeEngineState( final ProgressListener pl, Object state ) throws ProgrammingException
  {
    if( engine != null )
    {
      if( state instanceof KWP2kState )
      {
        final KWP2kState restoreState = (KWP2kState) state;

        FutureTask<Void> writeStateRunnable = new FutureTask<Void>( new Callable<Void>()
        {
          public Void writeState() throws ProgrammingException
          {
            Bus bus = engine.getBus();
            KWP2kFlasher engineFlasher = (KWP2kFlasher) EngineFlasher.newInstance( bus, ModuleType.P800 );

            // The target ID is read from the controller, so after a flash it names the new
            // software. The filter changes restoreState in place, so the caller's object loses the
            // removed parameters too.
            UpgradeState( restoreState, engineFlasher.getSoftwareID() );

            engineFlasher.writeState( pl, restoreState );

            return null;
          }

          public Void call() throws Exception
          {
            return writeState();
          }
        } );

        engine.runInsideScheduler( writeStateRunnable );

        try
        {
          writeStateRunnable.get();
        }
        catch( InterruptedException ie )
        {
          throw new ProgrammingException( "Programming failure.", ie );
        }
        catch( ExecutionException e )
        {
          throw new ProgrammingException( "Programming failure.", e );
        }
      }
      else
      {
        throw new ProgrammingException( "Invalid intermediate state, unable to restore parameters" );
      }
    }

    return true;
  }

  /**
   * Prunes only when the saved calibration looks like release 22–29 and the target like 30–39,
   * with underscore and V optional. For example, P800_V25 to P800_V32 is pruned, while P800_V21 to
   * P800_V32 is left intact.
   */
  private void UpgradeState( KWP2kState fromState, String toSoftwareID )
  {
    if( fromState.calibration.matches( ".*[Pp]800_?[Vv]?2[2-9].*" )
      && toSoftwareID.matches( ".*[Pp]800_?[Vv]?3[0-9].*" ) )
    {
      // only keep those parameters whos id are in the white list
      for( Iterator<MWMParameter> i = fromState.parameters.iterator(); i.hasNext(); )
      {
        MWMParameter p = i.next();
        switch( p.getId() )
        {
          case 83:
          case 154:
          case 167:
          case 168:
          case 169:
          case 170:
          case 242:
          case 243:
            break;
          default:
            // Removing through the iterator lets the list shrink while it is being walked.
            i.remove();
        }
      }

    }
  }

  /**
   * Holds the last signal looked up by id 10005; when engine is null the getter returns whatever
   * was stored before, which starts as null.
   */
  private SGlobal batteryVoltageGlobal = null;

  @Override
  public SGlobal getBatteryVoltageGlobal()
  {
    if( engine != null )
    {
      batteryVoltageGlobal = engine.getSSignalById( 10005 );
    }

    return batteryVoltageGlobal;
  }

  /**
   * For each id in the calibration's skip list, removes the first parameter with that id; a null
   * or empty list leaves the state unchanged. Matches are gathered first and removed afterwards,
   * because removing inside the for-each over state.parameters would disturb its iterator.
   */
  private void removeSkipStateVariables( KWP2kState state )
  {
    int[] skipStateVariables = UpgradeRules.findSkipParameters( state.calibration );
    if( ( skipStateVariables != null ) && ( skipStateVariables.length > 0 ) )
    {
      List<MWMParameter> statesToBeRemoved = new ArrayList<MWMParameter>();
      for( int i = 0; i < skipStateVariables.length; i++ )
      {
        for( MWMParameter par : state.parameters )
        {
          if( par.getId() == skipStateVariables[ i ] )
          {
            statesToBeRemoved.add( par );
            // Only the first parameter with a given id is taken; later ones with the same id stay.
            break;
          }
        }
      }
      for( MWMParameter stateToBeRemoved : statesToBeRemoved )
      {
        state.parameters.remove( stateToBeRemoved );
      }
    }
  }

  /**
   * Reads the version straight from the engine, outside the scheduler, and trims it; a null
   * version yields a one-entry map whose value is null.
   */
  public Map<ModuleType, String> getCurrentCalibration()
  {
    String softwareId = engine.getCalVersion();
    return Collections.singletonMap( ModuleType.P800, softwareId == null ? null : softwareId.trim() );
  }

  /**
   * Proposes at most one entry: the upgrade that findNewCal gives for the current calibration. The
   * map is empty if there is no engine, it has timed out, no calibration is known or no upgrade
   * exists; both parameters are unused.
   */
  @Override
  public Map<ModuleType, String> getCalibrationUpdateProposed( String engineSerialNumber,
    Map<ModuleType, String> currentCalibration )
  {
    Map<ModuleType, String> calibrationMap = new TreeMap<ModuleType, String>();

    if( ( engine != null ) && ( !engine.isTimedOut() ) )
    {
      String calibration = getCurrentCalibration().get( ModuleType.P800 );

      if( calibration != null )
      {
        String upgradeCalibration = UpgradeRules.findNewCal( calibration );
        if( upgradeCalibration != null )
        {
          calibrationMap.put( ModuleType.P800, upgradeCalibration );
        }
      }
    }

    return Collections.unmodifiableMap( calibrationMap );
  }

  /**
   * The task runs on the engine's scheduler; callers here block on get right away.
   */
  public <T> Future<T> runCommand( Callable<T> sequence )
  {
    FutureTask<T> task = new FutureTask<T>( sequence );
    engine.runInsideScheduler( task );
    return task;
  }

  public Map<ModuleType, String> getModuleSerialNumbers()
  {
    return Collections.singletonMap( ModuleType.P800, getModuleSerialNumber() );
  }

  /**
   * Accepts the module when its serial number equals the map's P800 entry, ignoring case, so a
   * missing entry gives false. Only when no serial number can be read does it compare the
   * bootloader ID exactly with BOOT_LOADER_ID27; a failed read leaves that ID null and also gives
   * false.
   */
  public boolean checkModuleSerialNumbers( Map<ModuleType, String> moduleIdMap )
  {
    String mid = moduleIdMap.get( ModuleType.P800 );
    String moduleID = getModuleSerialNumber();
    if( moduleID != null )
    {
      return moduleID.equalsIgnoreCase( mid );
    }
    else
    {
      String bootloaderID = null;
      try
      {
        bootloaderID = runCommand( new Callable<String>()
        {
          public String readBootloaderId() throws Exception
          {
            return engine.getBootloaderID();
          }

          public String call() throws Exception
          {
            return readBootloaderId();
          }
        } ).get();
      }
      catch( Exception e )
      {
        log.error( "Error getting bootloader ID", e );
        bootloaderID = null;
      }
      if( BOOT_LOADER_ID27.equals( bootloaderID ) )
      {
        return true;
      }

      log.error( "Bootloader ID did not match, found this:'" + bootloaderID + "' expected:'" + BOOT_LOADER_ID27 + "'" );
      return false;
    }
  }

  private String moduleSerialNumber;

  /**
   * Reads through the scheduler only while the cache is null. A successful read is kept for the
   * life of this object, while a failure is logged, leaves null and is retried on the next call.
   */
  private String getModuleSerialNumber()
  {
    if( moduleSerialNumber == null )
    {
      try
      {
        // read the ECM's serial number
        moduleSerialNumber = runCommand( new Callable<String>()
        {
          public String readSerialNumber()
          {
            KWP2kFlasher engineFlasher = (KWP2kFlasher) EngineFlasher.newInstance( engine.getBus(), ModuleType.P800 );
            return engineFlasher.getSerialNumber();
          }

          public String call() throws Exception
          {
            return readSerialNumber();
          }
        } ).get();
      }
      catch( Exception e )
      {
        log.error( "Error in getModuleID", e );
      }
    }
    return moduleSerialNumber;
  }

  public ModuleType getPrimaryModuleType()
  {
    return ModuleType.P800;
  }

  /**
   * Compared exactly, case and spacing included, with the ID that engine.getBootloaderID returns.
   */
  private static final String BOOT_LOADER_ID27 = "BOSCH EDC7UC31-14.M0    MPC561/RevA CC_OFF 56/56/20 05.12.2008[F_PA_P_681.16.2.4 ]";

}
