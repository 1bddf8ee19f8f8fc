/*
 * Shows an engine's S parameters as a sortable Swing table. It can show all parameters or only the
 * watched ones, and it supports editing values, undoing them and toggling watches. setParameters
 * fills parameterList, keeping only parameters the current permissions may read or write, and
 * attaches a change listener that repaints the value, watched and undo cells. Watch state is held
 * twice: watchedIds is an ordered id list that outlives the parameters, and watchedParameterList
 * holds the matching parameter objects kept in the order of watchedIds. The onlyShowWatched flag
 * chooses which list supplies the rows. Every full refresh is posted to the Swing event thread, so
 * it arrives after the caller has returned.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.permission.Access;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.INumericValidator;

import itec.swing.LSTableModel;
import itec.swing.SortedTableModel;
import itec.util.Depends;
import itec.util.Messages;
import itec.util.SwingProxy;
import itec.v.elec.SGlobals;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.ITorrizaParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Parameter table model
 * 
 * Table model to display the S parameters, groups, and values of an engine.
 */
public class SParameterTableModel extends AbstractTableModel implements LSTableModel
{
    private final static Messages msg = Messages.getMessages( Resources.class );
    
    /**
     * A constant's ordinal is its column index in getValueAt, getColumnName and the change
     * listener. The title is a localised message, and key is the fixed English id that getColumnId
     * returns.
     */
    public enum Columns
    {
        GROUP_COL(msg.msg("Global.group"), String.class, "Group") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                return p.getGroup();
            }
        },
        ID_COL(msg.msg("Global.id"), Integer.class, "ID") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                return p.getId();
            }
        },
        ABBR_COL(msg.msg("Global.abbreviation"), String.class, "Abbreviation") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                return p.getAbbreviation();
            }
        },
        NAME_COL(msg.msg("Global.name"), String.class, "Name") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                return p.getName();
            }
        },
        RAW_VALUE_COL(msg.msg("Global.raw_value"), Number.class, "Raw Value") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                // Non-numeric values give null, so this Number-typed column stays empty for them.
                return p.getValue() instanceof Number ? p.getValue() : null;
            }
        },
        RAW_UOM_COL(msg.msg("Global.raw_units"), String.class, "Raw Units") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                // When the validator is numeric, its raw-unit string is used. Otherwise the raw
                // unit formats itself, and a missing value info or raw unit gives null.
                if (p.getValueInfo() != null && p.getValueInfo().getRawUnit() != null)
                {
                    if (p.getValueInfo().getValidator() instanceof INumericValidator)
                    {
                        return ((INumericValidator) p.getValueInfo().getValidator()).getRawUnitString();
                    }

                    return p.getValueInfo().getRawUnit().format();
                }

                return null;
            }
        },
        VALUE_COL(msg.msg("Global.value"), SGlobal.class, "Value") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                // Gives null only when the value is null and the parameter has neither a read
                // error nor write-only status. In every other case it returns the parameter object
                // itself.
                return p.getValue() == null && ((!p.isReadError()) && (!p.isWriteOnly())) ? null : p;
            }
        },
        UOM_COL(msg.msg("Global.units"), String.class, "Units") {
            Object getValue( SParameter p, SParameterTableModel model )
            {
                return SGlobals.getDisplayUnit(p);
            }
        },
        WRIWTACCESS_COL(msg.msg("SParameterTableModel.WriteAccess"), String.class, "Write Access") {
            Object getValue(SParameter p, SParameterTableModel model)
            {
                return p.getWriteAccessLevel().getName();
            }
        },
        READACCESS_COL(msg.msg("SParameterTableModel.ReadAccess"), String.class, "Read Access") {
            Object getValue(SParameter p, SParameterTableModel model)
            {
                return p.getReadAccessLevel().getName();
            }
        },
        TATTLETALE_COL(msg.msg("SParameterTableModel.program_count"), Integer.class, "Program Count")
        {
            Object getValue(SParameter p, SParameterTableModel model)
            {
                // The value -1 marks that there is no count: the parameter is not an
                // ITorrizaParameter, it has no tattle-tale, or the count is -1 itself. All of
                // these cases show as null.
                int value = p instanceof ITorrizaParameter && ((ITorrizaParameter) p).isHasTattleTale()
                    ? ((ITorrizaParameter) p).getTattleTale() : -1;
                return value == -1 ? null : value;
            }
        },
        UNDO_COL(msg.msg( "Global.undo" ), Runnable.class, "Undo") {
            Object getValue(SParameter p, SParameterTableModel model)
            {
                // A clean parameter has no undo cell. A dirty one gets a fresh UndoAction tied to
                // that parameter.
                return p.isDirty() ? model.undoFactory(p) : null;
            }
        },
        WATCHED_COL(msg.msg( "Global.watched" ), Boolean.class, "Watched") {
            @Override
            Object getValue(final SParameter p, final SParameterTableModel model)
            {
                // getValueAt answers this column itself from the watched list, so this value is
                // never reached through it.
                return false;
            }
        };

        String title;
        String key;
        Class<?> type;

        private Columns(String title, Class<?> type, String englishKey)
        {
            this.title = title;
            this.type = type;
            this.key = englishKey;
        }

        abstract Object getValue(SParameter p, SParameterTableModel model);
    }
    
    /**
     * While this is null, addParameter admits every parameter. isCellEditable passes it to
     * hasWriteAccess as it is.
     */
    private Access permissions = null;
    
    public void setPermissions(Access permissions){
        this.permissions = permissions;
    }

	private UndoAction undoFactory(final SParameter p) {
		return new UndoAction( p );
	}
    
    /**
     * Nested Class for undo action, which requires knowledge of table row.
     * Created in undoFactory method
     *
     */
    private final class UndoAction implements Comparable, Runnable {
    	
    	private final SParameter parameter;
    	
    	private UndoAction(final SParameter sp) {
    		this.parameter = sp;
    	}
    	
        /**
         * Clears the parameter's dirty state and then repaints its row, found by its position in
         * whichever list currently supplies the rows.
         */
        public void run()
        {
            this.parameter.resetDirty();
            final int rowIndex =	getParameters().indexOf(this.parameter);
        	fireTableRowsUpdated(rowIndex, rowIndex);
        }
        
        // returns 0 if equal, 1 otherwise
        public int compareActions(final UndoAction o) {
        	// An UndoAction counts as equal to any other UndoAction, whatever its parameter. The
        	// result is 0 for those and 1 for anything else.
        	if (equals(o)) {
        		return 0;
        	}
            return 1;
        }

		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			} else {
				if (obj instanceof UndoAction) {
					return true;
				}
			}
			return false;
		}
		
        public String toString()
        {
            return msg.msg( "Global.undo" );
        }

		public int compareTo(Object arg0) {
			// The cast means that comparing with something other than an UndoAction throws
			// ClassCastException.
			return compareActions( (UndoAction) arg0 );
		}
    }
    
    /**
     * Holds every admitted parameter in the order it was added. It is wrapped with
     * Collections.synchronizedList.
     */
    private List<SParameter> parameterList = Collections.synchronizedList( new ArrayList<SParameter>() );

    private SParameter findParameter(final int id) {
        return this.engine == null ? null : this.engine.getSParameterById(id);
    }

    /**
     * The listener is wrapped by SwingProxy before it is registered on each parameter. It repaints
     * only the cells that a value change affects.
     */
    private IGlobal.Listener changeListener = SwingProxy.proxy(IGlobal.Listener.class, new IGlobal.Listener()
    {
        @Override
        public void update(final IGlobal parameter)
        {
            final int i =
                                SParameterTableModel.this.getParameters().indexOf(parameter);
            // A parameter that isn't a current row gives -1 here, for example when only watched
            // rows are shown. No event is fired for it.
            if (i < 0) return; // not shown: only the watched ones are
            fireTableCellUpdated(i, Columns.RAW_VALUE_COL.ordinal());
            fireTableCellUpdated(i, Columns.VALUE_COL.ordinal());
            fireTableCellUpdated(i, Columns.WATCHED_COL.ordinal());
            fireTableCellUpdated(i, Columns.UNDO_COL.ordinal());
        }
    });

    private boolean onlyShowWatched;
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {

		return Columns.values().length;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		
		return getParameters() == null ? 0 : getParameters().size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {

		final SParameter sp = getParameterAtIndex( rowIndex );
		if (sp == null)
		{
		    return null;
		}
		// The watched state is read from watchedParameterList here, because the enum constant for
		// this column always returns false.
		if (columnIndex == Columns.WATCHED_COL.ordinal())
		{
	        return isWatched(sp);
	    }

		return Columns.values()[columnIndex].getValue(sp, this);
	}
	
	@Override
	public String getColumnName(int column)
	{
	    return Columns.values()[column].title;
	}

	@Override
	public boolean isCellEditable( int rowIndex, int columnIndex )
	{
	    switch (Columns.values()[columnIndex])
	    {
	    case VALUE_COL:
	        SParameter p = getParameterAtIndex(rowIndex);
	        // A row index past the end gives a null parameter, which makes the cell read-only.
	        return p != null && p.hasWriteAccess(this.permissions);
	    case UNDO_COL:
	    // Undo and watch cells are always editable, so the editor can run the undo action or flip
	    // the checkbox.
	    case WATCHED_COL: return true;
	    default: return false;
	    }
	}

	@Override
	public void setValueAt( Object aValue, int rowIndex, int columnIndex )
	{
	    switch (Columns.values()[columnIndex])
	    {
	    case VALUE_COL:
	        SParameter sp = getParameterAtIndex( rowIndex );
	        // Only a non-null value that differs from the current value reaches setValue.
	        if (aValue != null && !aValue.equals(sp.getValue()))
	        {
	            sp.setValue(aValue);
	        }
	        break;
	    case WATCHED_COL:
            SParameter parameter = getParameterAtIndex(rowIndex);
            if (aValue != null && !aValue.equals(isWatched(parameter)))
            {
                setWatched(parameter, (Boolean) aValue);
                // In watched-only mode a watch change adds or removes rows, so the whole table is
                // refreshed instead of one cell.
                if (onlyShowWatched)
                {
                    fireTableDataChanged();
                }
            }
            break;
	    }
	}
	
	private boolean isWatched(SParameter parameter)
	{
	    return getWatchedParameters().contains(parameter);
	}

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return Columns.values()[columnIndex].type;
    }

    
    /**
     * Kept apart from watchedParameterList so that ids survive while their parameters are not
     * loaded. Its order sets the order of watched rows.
     */
    private List<Integer> watchedIds = new ArrayList<Integer>();
    private SEngine engine;

    public List<? extends SParameter> getParameters() {
        // Row indices always refer to the list returned here, which is either the watched list or
        // the full list.
        return this.onlyShowWatched ? getWatchedParameters() : this.parameterList;
    }

    /**
     * Gets the parameter at row index. Will return null if index is out of
     * bounds.
     * 
     */
    private SParameter getParameterAtIndex(final int index) {
        SParameter sp = null;
        try {
            sp = getParameters().get( index );
        } catch (IndexOutOfBoundsException e) {
           return null; 
        }
        return sp;
    }
    
    /**
     * Adds a parameter only when it is not already present and the permissions are null or allow
     * reading or writing it. It then attaches the change listener and restores the watch from the
     * stored ids. The return value tells whether the parameter was added.
     */
    private boolean addParameter(final SParameter parameter,
            final boolean fireEvent) {
        if (!this.parameterList.contains(parameter)
            && (this.permissions == null || parameter.hasReadAccess(this.permissions)
                || parameter.hasWriteAccess(this.permissions)))
        {
            this.parameterList.add(parameter);
            parameter.addChangeListener(this.changeListener);
            setWatched(parameter, this.watchedIds.contains(parameter.getId()));
            if (fireEvent)
            {
                fireTableDataChanged();
            }
            return true;
        }
        return false;
    }

    public boolean removeParameter(final SParameter parameter)
    {
        return removeParameter(parameter, true);
    }
    
    private boolean removeParameter(final SParameter parameter,
            final boolean fireEvent)
    {
        if (this.parameterList.remove(parameter))
        {
            // Unwatching also drops the id from watchedIds. setParameters works around this by
            // restoring the ids afterwards.
            setWatched(parameter, false);
            parameter.removeChangeListener(this.changeListener);
            if (fireEvent)
            {
                fireTableDataChanged();
            }
            return true;
        }
        return false;
    }
    
    public void setParameters(final SEngine engine, final Collection<? extends SParameter> parameters)
    {
        this.engine = engine;
        // Removing each parameter clears its id from watchedIds. The saved copy is put back before
        // the new parameters are added, so a watched id marks its parameter again when
        // addParameter finds it.
        final List<Integer> oldWatchedIds = new ArrayList<Integer>(this.watchedIds);
        // The new list of parameters might not include some parameters in the current list. So be sure to do a checked deletion first from current list.
        for (final SParameter parameter : new ArrayList<SParameter>(this.parameterList))
        {
            removeParameter(parameter, false);
        }
        this.watchedIds.clear();
        this.watchedIds.addAll(oldWatchedIds);
        // Now, add all the parameters from the new list, with the permission checks etc.
        for (final SParameter parameter : new ArrayList<SParameter>(parameters))
        {
            addParameter(parameter, false);
        }
        fireTableDataChanged();
    }
    
    // Always fires the change on the Swing event thread.
    public void fireTableDataChanged() {
        // Posts the event with invokeLater, so listeners run on the event thread. Each call queues
        // its own event, even when called from the event thread.
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                SParameterTableModel.super.fireTableDataChanged();
            } 
        });
    }
    
    private List<SParameter> watchedParameterList = Collections.synchronizedList( new ArrayList<SParameter>() );
    
    public List<SParameter> getWatchedParameters()
    {
        return this.watchedParameterList;
    }
    
    List<SParameter> getAllParameters()
    {
        return new ArrayList<SParameter>( this.parameterList );
    }
    
    public boolean isOnlyShowWatched()
    {
        return this.onlyShowWatched;
    }
    
    public void setOnlyShowWatched(final boolean onlyShowWatched)
    {
        if (this.onlyShowWatched != onlyShowWatched)
        {
            this.onlyShowWatched = onlyShowWatched;
            fireTableDataChanged();
        }
    }
    
    public void setWatched(int id, boolean watched)
    {
        final SParameter parameter = findParameter(id);
        if (parameter != null)
        {
            setWatched(parameter, watched);
        } else {
            // Without an engine, or when the engine doesn't know the id, only the id is recorded.
            // It takes effect when a parameter with that id is added later.
            updateWatchedIds(id, watched);
        }
    }

    private void updateWatchedIds( final int id, final boolean watched )
    {
        if (watched)
        {
            // Keeps ids unique. A new watch is appended, so it sorts last among the watched rows.
            if (!this.watchedIds.contains(id))
            {
                this.watchedIds.add(id);
            }
        }
        else
        {
            // The cast to Integer calls remove(Object). Without it, remove(int) would remove by
            // position.
            this.watchedIds.remove((Integer) id);
        }
    }
    
    static
    {
        // verify the SortedTableModel dependency when the class is loaded
        Depends.verify(SortedTableModel.class, 0);
    }

    /**
     * Marks a parameter as watched or not. A newly watched parameter is
     * inserted into the watched list in the order of the watched ids.
     *   
     * @param parameter
     * @param watched
     */
    public void setWatched( final SParameter parameter, final boolean watched )
    {
        if (parameter != null)
        {
            updateWatchedIds(parameter.getId(), watched);
            if (watched)
            {
                if (!this.watchedParameterList.contains(parameter))
                {
                    // With no ids to order by, the parameter is simply appended.
                    if( this.watchedIds == null || this.watchedIds.size() == 0 ) {
                        this.watchedParameterList.add(parameter);
                        return;
                    }
                    int actualParametersIndex = 0;
                    // Walks watchedIds, counting the watched parameters that come before this id,
                    // and stops at the parameter's own id. For example, with ids [5,3,9] and list
                    // [p5,p9], adding p3 counts p5, stops at 3 and inserts at 1, which gives
                    // [p5,p3,p9].
                    for (int watchedIdIndex = 0; watchedIdIndex < this.watchedIds.size() && ( actualParametersIndex ) < this.watchedParameterList.size(); watchedIdIndex++)
                    {
                        // check if we have a match
                        if (this.watchedIds.get(watchedIdIndex) == this.watchedParameterList.get(actualParametersIndex).getId())
                        {
                            // advance the last accepted parameter pointer
                            actualParametersIndex++;
                        }
                        // compare each id to the parameter's id here
                        if (this.watchedIds.get(watchedIdIndex) == parameter.getId())
                        {
                            // found the location.
                            break;
                        }
                    }
                    // If the loop ran off the end of the list, the index equals the list size and
                    // the parameter is appended.
                    this.watchedParameterList.add(actualParametersIndex, parameter);
                }
            }
            else
            {
                this.watchedParameterList.remove(parameter);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see itec.swing.LSTableModel#getColumnId(int)
     */
    public String getColumnId(int column) {
        return Columns.values()[column].key;
    }

    public void reset() {
        // Only detaches the change listener from every parameter. The lists and watch state stay
        // as they are.
        for ( SParameter ss : getAllParameters() )
            ss.removeChangeListener( this.changeListener );  
    }

    public List<Integer> getWatchedParameterIds()
    {
        // Returns the live list, so any change the caller makes also changes the watch order and
        // future restores.
        return this.watchedIds;
    }
    
    /**
     * @param watchedIds
     */
    public void setWatchedParameterIds(List<Integer> watchedIds) {
        // Keeps the caller's list itself, or a new empty list for null, and then rebuilds the
        // watch state of every loaded parameter from it.
        this.watchedIds = (watchedIds == null) ? new ArrayList<Integer>() : watchedIds;
        parameters:
        for (SParameter par : parameterList)
        {
            for (Integer pid : this.watchedIds)
            {
                if (par.getId() == pid)
                {
                    setWatched(par, true);
                    // Skips the unwatch below once a matching id is found. Ids are compared after
                    // unboxing, so equal values match even as different Integer objects.
                    continue parameters;
                }
            }
            setWatched(par, false);
        }
        fireTableDataChanged();
    }
}
