/*
 * Renders DTC ids in table cells right-aligned, with dtcToString turning missing values into the
 * NA message; the print renderer uses the same text. DtcId pairs an id string with a rank for
 * sorting: null ids come first, then string order, and equal ids are ordered by rank.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;

import itec.swing.print.TablePrintable;
import itec.util.Messages;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class DtcIdRenderer extends DefaultTableCellRenderer {
	
	public static class DtcId implements Comparable<DtcId> {
		private String dtcId;
		/**
		 * Orders entries whose id strings are equal.
		 */
		private int tieBreakRank;
		
		
		public DtcId(String dtcId, int what) {
			super();
			this.dtcId = dtcId;
			this.tieBreakRank = what;
		}
		public String getDtcId() {
			return dtcId;
		}

		@Override
		public int compareTo(DtcId dtcId) {
			// The parameter shadows the field: this.dtcId is the string, while dtcId is the other
			// DtcId object, whose string is dtcId.getDtcId().
			if (this.dtcId == null && dtcId.getDtcId() == null) {
				// Two null ids compare as equal, whatever their ranks.
				return EQUAL_ORDER;
			}
			if (this.dtcId == null && dtcId.getDtcId() != null) {
				return LOWER_ORDER;
			}
			if (this.dtcId != null && dtcId.getDtcId() == null) {
				return HIGHER_ORDER;
			}
			if (this.dtcId.equals(dtcId.getDtcId())) {
				// Equal ids order by rank difference: ranks 2 and 5 give -3, so the rank-2 entry
				// sorts first.
				return this.tieBreakRank - dtcId.tieBreakRank;
			}
			// Plain String order, so "P0100" sorts before "P0200".
			return this.dtcId.compareTo(dtcId.getDtcId());
		}
		
		public String toString() {
			return this.dtcId;
		}		
	}
	
	public static class DtcPrintRenderer extends TablePrintable.TextRenderer {
		public DtcPrintRenderer(int width) {
			super(width, true);
		}
		
		/**
		 * The printed text is the same as the on-screen text.
		 */
		protected String toString(Object value) {
			return dtcToString(value);
		}
	}

	
	private static final int LOWER_ORDER = -1;
	private static final int EQUAL_ORDER = 0;
	private static final int HIGHER_ORDER = 1;
	/**
	 * Id text that dtcToString shows as NA.
	 */
	public static final String NA_VALUE = "-1";
	
	private static final Messages messages = Messages.getMessages(Resources.class);

	public DtcIdRenderer() {
		super();
		this.setHorizontalAlignment(RIGHT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// The value becomes display text before the default renderer sees it, so missing ids show
		// as NA.
		String dtc = dtcToString(value);
		return super.getTableCellRendererComponent(table, dtc, isSelected,
				hasFocus, row, column);
	}

	/**
	 * A null value, a null or empty text and "-1" all render as the NA message. Anything else shows
	 * its toString text.
	 */
	public static String dtcToString(Object value) {
		if (value == null) {
			return messages.msg("Global.NA");
		}
		if (value.toString() == null || value.toString().length() == 0) {
			return messages.msg("Global.NA");
		}
		if (NA_VALUE.equals(value.toString())) {
			return messages.msg("Global.NA");
		}
		return value.toString();
	}
}
