/*
 * Presents a list of SODXSParameter objects as a three-column Swing table of name, value and
 * display unit. Each column is a Column enum constant that supplies the cell value, the column
 * class, the title and a per-row editability rule. Every TableModel call turns the column index
 * into a constant through getAll and then asks that constant. A cell can be edited only when its
 * column allows it and the user's permissions cover the parameter's access level, and an accepted
 * edit is passed straight to the parameter.
 */
package itec.blue;

import com.torriza.vei.permission.Access;

import itec.swing.LSTableModel;
import itec.v.AccessLevel;
import itec.v.elec.SGlobals;
import itec.v.elec.engine.nav.odx.SODXSParameter;

import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The <code>SODXSParameterTableModel</code> class implements a
 * {@link javax.swing.table.TableModel TableModel} for displaying
 * {@link itec.v.elec.engine.nav.odx.SODXSParameter SODXSParameter} values
 * 
 */
public class SODXSParameterTableModel extends AbstractTableModel implements LSTableModel

{
    /**
     * The constructor keeps the caller's list as given, so row i is whatever element i of that
     * list holds at the moment of each call.
     */
    final List<SODXSParameter> parameters;

    /**
     * A constant's ordinal is its column index, so the declaration order NAME, VALUE, UNITS fixes
     * the layout, and getColumnId returns the constant's name.
     */
    enum Column
    {
        NAME
        {
            @Override
            public Object getValue(final SODXSParameter p)
            {
                return p.getName();
            }

            @Override
            public boolean isEditable(final SODXSParameter p)
            {
                return false;
            }

            @Override
            public Class<?> getType()
            {
                return String.class;
            }

            @Override
            public String getTitle()
            {
                return "Name";
            }
        },
        VALUE
        {
            @Override
            public Object getValue(final SODXSParameter p)
            {
                // Returns the whole parameter rather than its value, which matches getType
                // returning SODXSParameter.class.
                return p;
            }

            @Override
            public boolean isEditable(final SODXSParameter p)
            {
                // A null anywhere in the getDParameter().getEnhanced() chain throws
                // NullPointerException, and that case is treated as read-only.
                try
                {
                    return !p.getDParameter().getEnhanced().isConstant();
                }
                catch (final NullPointerException npe)
                {
                    return false;
                }
            }

            @Override
            public Class<?> getType()
            {
                return SODXSParameter.class;
            }

            @Override
            public String getTitle()
            {
                return "Value";
            }
        },
        UNITS
        {
            @Override
            public Object getValue(final SODXSParameter p)
            {
                return SGlobals.getDisplayUnit(p);
            }

            @Override
            public boolean isEditable(final SODXSParameter p)
            {
                return false;
            }

            @Override
            public Class<?> getType()
            {
                return String.class;
            }

            @Override
            public String getTitle()
            {
                return "Units";
            }
        };

        public static Column[] getAll()
        {
            // Returns a copy of the constants in declaration order, which callers index by column
            // number.
            return Column.values().clone();
        }

        public static Column byName(final String name)
        {
            // Looks up a constant by its exact name, such as "VALUE". An unknown name makes
            // Enum.valueOf throw IllegalArgumentException.
            return Enum.valueOf(Column.class, name);
        }

        public abstract Object getValue(SODXSParameter p);

        public abstract boolean isEditable(SODXSParameter p);

        public abstract Class<?> getType();

        public abstract String getTitle();
    }

    /**
     * Constructs a new TableModel.
     * 
     * @param list
     *            A list of parameters to display in the model
     */
    public SODXSParameterTableModel(final List<SODXSParameter> list)
    {
        parameters = list;
    }

    @Override
    public String getColumnName(final int column)
    {
        return Column.getAll()[column].getTitle();
    }

    @Override
    public Class<?> getColumnClass(final int column)
    {
        return Column.getAll()[column].getType();
    }

    @Override
    public boolean isCellEditable(final int rowIndex, final int column)
    {
        // Editing passes two checks. First the column must allow it for this row, and then the
        // access level must be null or be held by the user's ENGINE-family permissions.
        if (Column.getAll()[column].isEditable(this.parameters.get(rowIndex)))
        {
            final AccessLevel al = this.parameters.get(rowIndex).getDParameter().getAccessLevel();

            return al == null || Blue.getInstance().getPermissions().hasLevel(al.getLevel(), Access.Family.ENGINE);
        }
        return false;
    }

    @Override
    public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
    {
        // The column index is ignored. Any accepted edit is written to the parameter, and only
        // VALUE can pass isCellEditable.
        final SODXSParameter p = this.parameters.get(rowIndex);
        p.setValue(aValue);
    }

    @Override
    public int getRowCount()
    {
        return this.parameters.size();
    }

    @Override
    public int getColumnCount()
    {
        return Column.getAll().length;
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex)
    {
        return Column.getAll()[columnIndex].getValue(this.parameters.get(rowIndex));
    }

    @Override
    public String getColumnId(final int index)
    {
        return Column.getAll()[index].name();
    }
}
