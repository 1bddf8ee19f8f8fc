/*
 * A Swing panel holding a scrollable, sorted table of modules backed by a ModuleTableModel with
 * hex display off. The panel registers itself as a consumer at construction. setBus hands the bus
 * to the model and then clears its rows on the event thread, and a null session unregisters the
 * panel and sets a null bus. SMPElement gives the session element the panel's table.
 */
package itec.blue;

import com.torriza.serviceframework.BusConsumer;
import com.torriza.serviceframework.ModuleTableModel;
import com.torriza.serviceframework.SessionConsumer;
import com.torriza.serviceframework.sessions.Element;
import com.torriza.serviceframework.sessions.SFSession;
import com.torriza.vei.vehicle.elec.SModule;

import itec.blue.session.TableElement;
import itec.blue.session.TablePanelElement;
import itec.swing.SortedTable;
import itec.util.adapter.Bus;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SModulePanel extends JPanel implements BusConsumer, SessionConsumer, Element.Provider<SModulePanel> {

   /**
    * Lets TablePanelElement reach the panel's sorted table through getTable.
    */
   public static class SMPElement extends TablePanelElement<SModulePanel> {
      public SMPElement(SModulePanel element) {
         super(element);
      }

      public SMPElement() {
      }

      @Override
      protected SortedTable getTable(SModulePanel t) {
         return t.getModuleTable();
      }
   }

   private JScrollPane scrollPane = null;
   private SortedTable moduleTable = null;
   private ModuleTableModel moduleTableModel;

   /**
    * This method initializes moduleTableModel
    *
    * @return ModuleTableModel
    */
   public ModuleTableModel getModuleTableModel() {
      // Created on first call, so initialize and setBus share one model.
      if (moduleTableModel == null) {
         moduleTableModel = new ModuleTableModel();
         moduleTableModel.setHex(false);
      }
      return moduleTableModel;
   }

   /**
    * This is the default constructor
    */
   public SModulePanel() {
      super();
      initialize();
      BlueConsumerManager.registerBlueConsumer(this);
   }

   /**
    * This method initializes this
    */
   private void initialize() {
      this.setSize(311, 205);
      this.setLayout(new BorderLayout());
      this.add(getJScrollPane(), java.awt.BorderLayout.CENTER);
   }

   /**
    * This method initializes scrollPane
    *
    * @return javax.swing.JScrollPane
    */
   private JScrollPane getJScrollPane() {
      if (scrollPane == null) {
         scrollPane = new JScrollPane();
         scrollPane.setViewportView(getModuleTable());
      }
      return scrollPane;
   }

   /**
    * This method initializes moduleTable
    *
    * @return SortedTable
    */
   private SortedTable getModuleTable() {
      // Built once. The protocol, count and interval columns are hidden, and the six widths below
      // match the remaining columns in order, so they must change together with the removed set.
      if (moduleTable == null) {
         moduleTable = new SortedTable();
         moduleTable.setBasePreferences(new TableElement());
         moduleTable.setName(this.getClass(), "Modules");
         moduleTable.setToolTipColumn(-1);
         moduleTable.setModel(getModuleTableModel());
         moduleTable.removeModelColumns(new int[]{
            ModuleTableModel.Columns.PROTOCOL_COL.ordinal(),
            ModuleTableModel.Columns.COUNT_COL.ordinal(),
            ModuleTableModel.Columns.INTERVAL_COL.ordinal(),
         });
         moduleTable.setPreferredCharWidths(new int[]{
            6, // ADR
            2, // STATE
            20, // NAME
            12, // P/N
            6, // MSPD
            6, // APRI
         });
      }
      return moduleTable;
   }

   public List<? extends SModule> getSModules() {
      return null;
   }

   @Override
   public void setBus(Bus bus) {
      getModuleTableModel().setBus(bus);
      // Clearing is posted to the event thread after the bus is set on the model.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            getModuleTableModel().clear();
         }
      });
   }

   @Override
   public Element<SModulePanel> getElement() {
      return new SMPElement(this);
   }

   @Override
   public void setSession(SFSession session) {
      // Only a null session has any effect; a non-null one is ignored.
      if (session == null) {
         BlueConsumerManager.instance().unregisterAsConsumer(this);
         setBus(null);
      }
   }
}
