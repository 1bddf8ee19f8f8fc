/*
 * A Swing table model that shows one SGlobal per row, with the columns defined by the Columns
 * enum. Every loaded global is kept in a synchronized list, while a separate watched list and a
 * set of watched ids record which globals are watched. The ids let a watch state set before its
 * global exists take effect when that global is later added. When onlyShowWatched is on, the rows
 * come from the watched list instead. Each added global gets a listener that refreshes its value
 * cells and forwards the change to watched listeners, and every data-change event is posted to the
 * Swing event thread.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.permission.Access;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.elec.SSignal;

import itec.swing.LSTableModel;
import itec.swing.SortedTableModel;
import itec.util.Depends;
import itec.util.Messages;
import itec.util.SwingProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class SGlobalTableModel extends AbstractTableModel implements LSTableModel {

   /**
    * Supplies the localised column titles that Columns reads while its constants are created.
    */
   private static final Messages messages = Messages.getMessages(Resources.class);

   public SGlobalTableModel() {
   }

   /**
    * Adds through addGlobals; newGlobals must not be null, duplicates and nulls are skipped, and
    * since no permissions are set yet, read access is not checked.
    */
   public SGlobalTableModel(
         Collection<? extends SGlobal> newGlobals) {
      addGlobals(newGlobals);
   }

   /**
    * Used to listen to watched signal changes, rather than regular {@link IGlobal} changes.
    */
   public interface Listener extends IGlobal.Listener {
      /**
       * Called only when a global newly enters the watched list.
       */
      void add(SGlobal global);
      /**
       * Called on every unwatch request, including when a global is removed from the model, even
       * if it was not watched.
       */
      void remove(SGlobal global);
   }

   /**
    * Each constant's ordinal is its model column index, so reordering constants shifts the indexes
    * used by getValueAt, isCellEditable, setValueAt and the change listener; title is the
    * localised header, key the fixed English id returned by getColumnId.
    */
   public enum Columns {
      GROUP_COL(messages.msg("Global.group"), String.class, "Group") {
         @Override
         Object getValue(SGlobal global) {
            return global.getGroup();
         }
      },
      ID_COL(messages.msg("Global.id"), Integer.class, "ID") {
         @Override
         Object getValue(SGlobal global) {
            return global.getId();
         }
      },
      ABBR_COL(messages.msg("Global.abbreviation"),
            String.class, "Abbreviation") {
         @Override
         Object getValue(SGlobal global) {
            return global.getAbbreviation();
         }
      },
      NAME_COL(messages.msg("Global.name"), String.class,
            "Name") {
         @Override
         Object getValue(SGlobal global) {
            return global.getName();
         }
      },
      RAW_VALUE_COL(messages.msg("Global.raw_value"),
            Number.class, "Raw Value") {
         @Override
         Object getValue(SGlobal global) {
            return global.getValue();
         }
      },
      RAW_UOM_COL(messages.msg("Global.raw_units"),
            String.class, "Raw Units") {
         @Override
         Object getValue(SGlobal global) {
            // Null when the global has no value info or that info has no raw unit; otherwise the
            // unit's formatted text.
            return global.getValueInfo() == null || global
                  .getValueInfo().getRawUnit() == null ? null :
                  global.getValueInfo().getRawUnit().format();
         }
      },
      /**
       * Gives the whole global rather than its value, typed SGlobal, and is the column that
       * setValueAt writes back through.
       */
      VALUE_COL(messages.msg("Global.value"), SGlobal.class,
            "Value") {
         @Override
         Object getValue(SGlobal global) {
            return global;
         }
      },
      UOM_COL(messages.msg("Global.units"), String.class,
            "Units") {
         @Override
         Object getValue(SGlobal global) {
            return global.getValueInfo() == null ||
                  global.getValueInfo().getDisplayUnit() == null ? null :
                  global.getValueInfo().getDisplayUnit().format();
         }
      },
      /**
       * getValueAt answers this column from isWatched before reaching the enum, so this false is
       * not what the table shows.
       */
      WATCHED_COL(messages.msg("Global.watched"), Boolean.class,
            "Watched") {

         @Override
         Object getValue(SGlobal global) {
            return false;
         }
      };

      String title;
      String key;
      Class<?> type;

      Columns(String columnTitle, Class<?> columnType, String engTitle) {
         title = columnTitle;
         type = columnType;
         key = engTitle;
      }

      abstract Object getValue(SGlobal global);
   }

   /**
    * While null, addGlobal skips the read-access check, and isCellEditable passes null to
    * hasWriteAccess.
    */
   private Access permissions = null;

   public void setPermissions(Access permissions) {
      this.permissions = permissions;
   }

   /**
    * Holds all globals whatever the filter; getGlobals may instead hand out the watched list.
    */
   private List<SGlobal> globals = Collections
         .synchronizedList(new ArrayList<SGlobal>());

   /**
    * Linear scan over a copy of all globals; returns the first with a matching id, or null.
    */
   private SGlobal findGlobal(int id) {
      for (SGlobal global : getAllGlobals()) {
         if (global.getId() == id) {
            return global;
         }
      }
      return null;
   }

   private IGlobal.Listener globalListener = SwingProxy.proxy(
         IGlobal.Listener.class, new IGlobal.Listener() {
            @Override
            public void update(IGlobal global) {
               // The row is looked up in the list currently shown, so with the watched filter on
               // it is an index in the watched list, and a global that is not shown fires nothing
               // and notifies no watched listener.
               int index = getGlobals().indexOf(global);
               if (index > -1) {
                  // Update the row in the table.
                  fireTableCellUpdated(index,
                        Columns.RAW_VALUE_COL.ordinal());
                  fireTableCellUpdated(index, Columns.VALUE_COL.ordinal());
                  fireTableCellUpdated(index,
                        Columns.WATCHED_COL.ordinal());
                  // Notify watched listener.
                  for (Listener l : watchedListeners) {
                     l.update(global);
                  }
               }
            }
         });

   private boolean onlyShowWatched;

   @Override
   public int getColumnCount() {
      return Columns.values().length;
   }

   @Override
   public int getRowCount() {
      // getGlobals never returns null here, since both lists it can return are created with the
      // model.
      return getGlobals() == null ? 0 : getGlobals().size();
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // An out-of-range row gives null from getGlobalAtIndex, so the cell is empty rather than an
      // exception.
      SGlobal global = getGlobalAtIndex(rowIndex);
      if (global == null) {
         return null;
      }
      // Watched state lives in the watched list, not in the global, so it is looked up here.
      if (columnIndex == Columns.WATCHED_COL.ordinal()) {
         return isWatched(global);
      }
      return Columns.values()[columnIndex].getValue(global);
   }

   @Override
   public String getColumnName(int column) {
      return Columns.values()[column].title;
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      // The watched column is always editable; the value column only when the global grants write
      // access under the current permissions. The && short-circuit means the row lookup happens
      // only for the value column.
      return columnIndex == Columns.WATCHED_COL.ordinal() ||
            (columnIndex == Columns.VALUE_COL.ordinal() &&
                  getGlobalAtIndex(rowIndex).hasWriteAccess(permissions));
   }

   @Override
   public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
      if (columnIndex == Columns.VALUE_COL.ordinal()) {
         SGlobal global = getGlobalAtIndex(rowIndex);
         // Only SParameter globals are written, and only when the new value differs, so
         // re-entering the current value sends nothing.
         if (global instanceof SParameter &&
               aValue != null &&
               !aValue.equals(global.getValue())) {
            ((SParameter)global).setValue(aValue);
         }
      }
      else if (columnIndex == Columns.WATCHED_COL.ordinal()) {
         SGlobal global = getGlobalAtIndex(rowIndex);
         // Acts only on a real change of watch state; aValue must be a Boolean for the cast below.
         if (aValue != null &&
               !aValue.equals(isWatched(global))) {
            setWatched(global, (Boolean)aValue);
            // Under the watched filter, unwatching removes the row; setWatched fires only when
            // adding, so removal needs this refresh.
            if (onlyShowWatched) {
               fireTableDataChanged();
            }
         }
      }
   }

   private boolean isWatched(SGlobal global) {
      return getWatchedGlobals().contains(global);
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      return Columns.values()[columnIndex].type;
   }

   /**
    * Make sure any loaded from saved preferences can be instantly set if
    * there was no available global at the time.
    */
   private Set<Integer> watchedIds = new HashSet<Integer>();

   /**
    * @return the globals shown in the table
    */
   public List<? extends SGlobal> getGlobals() {
      // Rows are indexed into whichever list this returns, so row numbers change when the filter
      // is toggled.
      return onlyShowWatched ? getWatchedGlobals() : globals;
   }

   public SGlobal getGlobalAtIndex(int index) {
      SGlobal global = null;
      try {
         // An index outside the shown list returns null instead of throwing.
         global = (SGlobal)getGlobals().get(index);
      }
      catch (IndexOutOfBoundsException exception) {
         return null;
      }
      return global;
   }

   /**
    * @param global the global to add
    * @return added or not
    */
   public boolean addGlobal(SGlobal global) {
      return addGlobal(global, true);
   }

   /**
    * Rejects null, duplicates and, when permissions are set, unreadable globals, then adds it,
    * restores its watch state from watchedIds and attaches the change listener. For example, with
    * 7 in watchedIds, adding a global with id 7 puts it straight into the watched list. A global
    * not in watchedIds still goes through setWatched false, so remove listeners fire. update false
    * lets batch callers fire a single event.
    */
   private boolean addGlobal(SGlobal global, boolean update) {
      if (global != null && !this.globals.contains(global)) {
         if (permissions != null && !global.hasReadAccess(permissions)) {
            return false;
         }
         if (this.globals.add(global)) {
            setWatched(global, watchedIds.contains(global.getId()));
            global.addChangeListener(globalListener);
            if (update) {
               fireTableDataChanged();
            }
            return true;
         }
      }
      return false;
   }

   /**
    * @param global the global to remove
    * @return removed or not
    */
   public boolean removeGlobal(SGlobal global) {
      return removeGlobal(global, true);
   }

   private boolean removeGlobal(SGlobal global, boolean update) {
      if (this.globals.remove(global)) {
         // Unwatching also drops the id from watchedIds, so the watch state is not restored if the
         // global is added again.
         setWatched(global, false);
         global.removeChangeListener(globalListener);
         if (update) {
            fireTableDataChanged();
         }
         return true;
      }
      return false;
   }

   /**
    * Sets, rather than adds, the globals.
    *
    * @param newGlobals the globals to set
    */
   public void setGlobals(
         Collection<? extends SGlobal> newGlobals) {
      if (this.globals != null) {
         // Iterates a copy, so removing from globals during the loop does not disturb it.
         for (SGlobal global : getAllGlobals()) {
            removeGlobal(global, false);
         }
      }
      if (newGlobals != null) {
         // Copies the input first, adds without per-item events, then fires one event below.
         for (SGlobal global : new ArrayList<SGlobal>(newGlobals)) {
            addGlobal(global, false);
         }
      }
      fireTableDataChanged();
   }

   public void addGlobals(
         Collection<? extends SGlobal> newGlobals) {
      boolean addedGlobal = false;
      for (SGlobal global : new ArrayList<SGlobal>(newGlobals)) {
         // The |= keeps true once any global was added, so an event fires only if at least one
         // was.
         addedGlobal |= addGlobal(global, false);
      }
      if (addedGlobal) {
         fireTableDataChanged();
      }
   }

   @Override
   public void fireTableDataChanged() {
      // The event is always posted for later on the event thread, whatever thread calls this, so
      // table listeners see it after the current call returns.
      SwingUtilities.invokeLater(new Runnable() {
         @Override
         public void run() {
            SGlobalTableModel.super.fireTableDataChanged();
         }
      });
   }

   /**
    * @return the watched globals
    */
   public List<SGlobal> getWatchedGlobals() {
      // Returns the live synchronized list, not a copy.
      return watchedGlobals;
   }

   public List<SGlobal> getAllGlobals() {
      // A copy, so callers may add or remove globals while iterating it.
      return new ArrayList<SGlobal>(this.globals);
   }

   /**
    * @return the onlyShowWatched
    */
   public boolean isOnlyShowWatched() {
      return onlyShowWatched;
   }

   /**
    * @param onlyShowWatched the onlyShowWatched to set
    */
   public void setOnlyShowWatched(boolean onlyShowWatched) {
      // Fires only when the flag actually changes.
      if (this.onlyShowWatched != onlyShowWatched) {
         this.onlyShowWatched = onlyShowWatched;
         fireTableDataChanged();
      }
   }

   /**
    * For an id with no loaded global, only the id is recorded, and addGlobal applies it when a
    * global with that id arrives.
    */
   public void setWatched(int id, boolean watch) {
      SGlobal global = findGlobal(id);
      if (global != null) {
         setWatched(global, watch);
      }
      else {
         updateWatchedIds(id, watch);
      }
   }

   private void updateWatchedIds(int id, boolean watch) {
      if (watch) {
         watchedIds.add(id);
      }
      else {
         watchedIds.remove(id);
      }
   }

   private List<SGlobal> watchedGlobals = Collections
         .synchronizedList(new ArrayList<SGlobal>());

   /**
    * Watching records the id, adds the global once, refreshes under the filter, marks an SSignal
    * watched and registers it with the recorder, then notifies listeners. Unwatching always runs
    * every step, even for a global that was not watched.
    */
   public void setWatched(SGlobal global, boolean watch) {
      if (global != null) {
         updateWatchedIds(global.getId(), watch);
         if (watch) {
            if (!this.watchedGlobals.contains(global)) {
               this.watchedGlobals.add(global);
               if (onlyShowWatched) {
                  fireTableDataChanged();
               }
               if (global instanceof SSignal) {
                  ((SSignal)global).setWatched(
                        this, true);
                  SSignalRecorder.getInstance().
                     addRecordingGlobal(global);
               }
               for (Listener l : watchedListeners) {
                  l.add(global);
               }
            }
         }
         else {
            this.watchedGlobals.remove(global);
            if (global instanceof SSignal) {
               ((SSignal)global).setWatched(
                     this, false);
               SSignalRecorder.getInstance().
                  removeRecordingGlobal(global);
            }
            for (Listener l : watchedListeners) {
               l.remove(global);
            }
         }
      }
   }

   static {
      Depends.verify(SortedTableModel.class, 0);
   }

   /**
    * A plain ArrayList, not synchronized; listeners are notified in the order they were added.
    */
   private Collection<Listener> watchedListeners = new ArrayList<Listener>();

   public void addWatchedSGlobalListener(Listener listener) {
      watchedListeners.add(listener);
   }

   public void removeWatchedSGlobalListener(Listener listener) {
      watchedListeners.remove(listener);
   }

   @Override
   public String getColumnId(int column) {
      // The English title, so the id does not change with the locale.
      return Columns.values()[column].key;
   }
}
