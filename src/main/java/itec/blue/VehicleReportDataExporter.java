/*
 * Static helper that writes the vehicle information block at the head of a SYLK report and returns
 * the next free row. It writes a bold title, then one row per information global of the engine,
 * and it never closes the stream, so the caller can go on writing the report below.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.util.Messages;
import itec.v.GlobalRenderer;
import itec.v.elec.engine.SEngine;

/**
 * Writes the vehicle information that heads the reports saved from the panels.
 */
public class VehicleReportDataExporter {

	private static final Messages messages = Messages.getMessages(Resources.class);

	private VehicleReportDataExporter() {
	}

	/**
	 * Writes a bold title on the row, then a row for each information global of the engine: its
	 * id, name, value and display unit in columns 1 to 4.
	 * 
	 * @param engine the engine, or null for the title alone
	 * @return the row after the blank row that follows the information
	 */
	public static int writeVehicleInfo(SLKStream sylk, SEngine engine, int row) {
		// The format goes before the print so the cell's record follows its style.
		sylk.format(1, row, new SLKStream.SLKFormat().bold());
		sylk.print(1, row++, messages.msg("Blue.vehicle_information"));
		if (engine != null) {
			for (SGlobal g : engine.getInfoGlobals()) {
				// Null entries are skipped without taking a row.
				if (g == null) {
					continue;
				}
				sylk.print(1, row, g.getId());
				sylk.print(2, row, g.getName());
				// Two fixed decimals with thousands separators: the first row writes the picture
				// record, and later rows reuse its index.
				sylk.format(3, row, new SLKStream.SLKFormat().set(SLKStream.FormatType.FIXED, 2, SLKStream.Alignment.DEFAULT).commas());
				sylk.print(3, row, GlobalRenderer.getDisplayValue(g));
				IUnit displayUOM = g.getValueInfo().getDisplayUnit();
				if (displayUOM != null) {
					// The unit is converted to the system of units the user picked.
					sylk.print(4, row, displayUOM.getDisplayUnit(Blue.getInstance().getUOMSystem()).toString());
				}
				row++;
			}
		}
		// Starting at row 1 with three globals, the title is on 1 and the globals on 2 to 4. row
		// ends at 5, which is left blank, and 6 is returned.
		return row + 1;
	}
}
