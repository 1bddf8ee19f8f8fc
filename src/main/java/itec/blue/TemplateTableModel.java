/*
 * Table model that lists template parameters, one row per parameter, with a column for each Column
 * constant. Every column lookup goes through Column.values(), so a column's index is its
 * constant's ordinal and getValueAt sends each cell to that constant's getValue. The list of
 * parameters is the only state; add, remove and clear change it and fire the matching table
 * events, and edits reach the parameter objects themselves.
 */
package itec.blue;

import com.torriza.vehicle.elec.VParameter;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.INumericValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.swing.LSTableModel;
import itec.util.Messages;
import itec.v.elec.SGlobals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The parameters of a template with their values. A parameter is listed once; only values of
 * parameters whose definition is known can be edited.
 */
public class TemplateTableModel extends AbstractTableModel implements LSTableModel {

	private static final long serialVersionUID = 1L;
	private static final Messages msg = Messages.getMessages(Resources.class);

	/**
	 * Column order is declaration order, because ordinals serve as column indexes in every lookup
	 * and in the edit checks. Reordering constants reorders the table.
	 */
	public enum Column {
		GROUP_COL("Global.group", String.class) {
			Object getValue(VParameter p) {
				return p.getGroup();
			}
		},
		ID_COL("Global.id", Integer.class) {
			Object getValue(VParameter p) {
				return p.getId();
			}
		},
		NAME_COL("Global.name", String.class) {
			Object getValue(VParameter p) {
				return p.getName();
			}
		},
		ABBR_COL("Global.abbreviation", String.class) {
			Object getValue(VParameter p) {
				return p.getAbbreviation();
			}
		},
		RAW_VALUE_COL("Global.raw_value", Number.class) {
			Object getValue(VParameter p) {
				// Values that are not numbers show as an empty raw cell.
				return p.getValue() instanceof Number ? p.getValue() : null;
			}
		},
		RAW_UOM_COL("Global.raw_units", String.class) {
			Object getValue(VParameter p) {
				IValueInfo vi = p.getValueInfo();
				if (vi == null || vi.getRawUnit() == null) {
					return null;
				}
				// A numeric validator supplies its own raw unit text; otherwise the raw unit
				// formats itself.
				return vi.getValidator() instanceof INumericValidator
						? ((INumericValidator<?, ?>) vi.getValidator()).getRawUnitString() : vi.getRawUnit().format();
			}
		},
		/** The parameter itself, for the global renderer and editor. */
		VALUE_COL("Global.value", SGlobal.class) {
			Object getValue(VParameter p) {
				return p;
			}
		},
		UOM_COL("Global.units", String.class) {
			Object getValue(VParameter p) {
				return SGlobals.getDisplayUnit(p);
			}
		};

		/**
		 * The message key of the column header.
		 */
		private final String key;
		/**
		 * Reported by getColumnClass, so the table picks renderers and editors by it.
		 */
		private final Class<?> type;

		private Column(String key, Class<?> type) {
			this.key = key;
			this.type = type;
		}

		abstract Object getValue(VParameter p);
	}

	private final List<VParameter> parameters = new ArrayList<VParameter>();

	/** @return the parameters in the order they were added; the model's own list */
	public List<VParameter> getParameters() {
		return parameters;
	}

	/** @return false when a parameter of that id is listed already */
	public boolean addParameter(VParameter parameter) {
		// Duplicates are found by comparing ids with ==, in a linear scan over every listed
		// parameter.
		for (VParameter p : parameters) {
			if (p.getId() == parameter.getId()) {
				return false;
			}
		}
		parameters.add(parameter);
		// Each add refreshes the whole table.
		fireTableDataChanged();
		return true;
	}

	public void removeParameter(VParameter parameter) {
		// Removal matches the object by equals, not by id. When it is not listed, no event is
		// fired.
		if (parameters.remove(parameter)) {
			fireTableDataChanged();
		}
	}

	public void clear() {
		parameters.clear();
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return parameters.size();
	}

	@Override
	public int getColumnCount() {
		return Column.values().length;
	}

	@Override
	public String getColumnName(int column) {
		return msg.msg(Column.values()[column].key);
	}

	@Override
	public String getColumnId(int column) {
		return Column.values()[column].name();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return Column.values()[column].type;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return Column.values()[column].getValue(parameters.get(row));
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		// Only the value column can be edited, and only for parameters that have value info.
		return column == Column.VALUE_COL.ordinal() && parameters.get(row).getValueInfo() != null;
	}

	/** A value edited in the value column; null is ignored. */
	@Override
	public void setValueAt(Object value, int row, int column) {
		if (column == Column.VALUE_COL.ordinal() && value != null) {
			// The edit is written into the listed parameter object, so holders of that object see
			// it too; only the row is repainted.
			parameters.get(row).setValue(value);
			fireTableRowsUpdated(row, row);
		}
	}
}
