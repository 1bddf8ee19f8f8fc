/*
 * Fetches DM20 data from a J1939 engine and offers it two ways: as a Swing table model and as a
 * SYLK spreadsheet report written to the snapshots folder. updateResults and saveResults both
 * clear the current data and then ask the engine asynchronously. The matching callback stores the
 * result through setDM20Data, which refills the table on the event thread and notifies the
 * ModelCallback; the save callback also writes the report. The Column enum supplies every table
 * column's title, class and value, so its declaration order is the table's column order. With no
 * engine set, requests are skipped and the data stays empty.
 */
package itec.blue;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SSignal;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.swing.ITECAbstractTableModel;
import itec.swing.SortedTableModel;
import itec.util.Messages;
import itec.v.GlobalRenderer;
import itec.v.elec.engine.nav.j1939.DM20Data;
import itec.v.elec.engine.nav.j1939.IJ1939Engine;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class DM20Model {

    /**
     * Shared cell format for numeric report cells: fixed point with two decimals, right aligned.
     * It is used for signal values and for the numerator, denominator and ratio cells.
     */
    private final SLKStream.SLKFormat numberFormat = new SLKStream.SLKFormat().set(SLKStream.c.FIXED, 2, SLKStream.a.RIGHT);

    /**
     * Shared bold format for header cells and for the SPN and name cells of each DM20 row.
     */
    private final SLKStream.SLKFormat boldFormat = new SLKStream.SLKFormat().bold();

    private static final Logger logger = Logger.getLogger(VETSPanel.class);

    private static final Messages messages = Messages.getMessages(Resources.class);

    /**
     * setDM20Data calls this after every change, clears included, so a view can refresh text
     * derived from the data, such as the counts.
     */
    interface ModelCallback {
        void onDataChanged();
    }
    private final ModelCallback callback;

    private final DM20TableModel tableModel;

    /**
     * Declaration order sets the table column order: index 0 is SPN, 1 SPN_NAME, 2 NUMERATOR, 3
     * DENOMINATOR and 4 RATIO. Each constant supplies a localized header, the class returned by
     * getColumnClass, and how to read its value from one DM20SystemData row.
     */
    private enum Column {
        SPN(messages.msg("Global.SPN"), Number.class) {
            @Override
            public Object getValue(DM20Data.DM20SystemData dm20SystemData) {
                return dm20SystemData.getSpn();
            }
        },
        SPN_NAME(messages.msg("Global.name"), String.class) {
            @Override
            public Object getValue(DM20Data.DM20SystemData dm20SystemData) {
                // Looks the SPN up in DMFauxSPNs with 0 as the second argument; when there is no
                // entry, the localized unknown text is shown instead.
                DMFauxSPNs.DMFauxSPN spn = DMFauxSPNs.getSpnFmi(dm20SystemData.getSpn(), 0);
                if (spn != null) {
                    return spn.getDescription();
                }
                return messages.msg("Global.unknown");
            }
        },
        NUMERATOR(messages.msg("DM20Model.NUMERATOR"), Integer.class) {
            public Integer numerator(DM20Data.DM20SystemData dm20SystemData) {
                return  dm20SystemData.getNumerator();
            }

            @Override
            public Object getValue(DM20Data.DM20SystemData data) {
                return numerator(data);
            }
        },

        DENOMINATOR(messages.msg("DM20Model.DENOMINATOR"), Integer.class) {
            public Integer denominator(DM20Data.DM20SystemData dm20SystemData) {
                return dm20SystemData.getDenominator();
            }

            @Override
            public Object getValue(DM20Data.DM20SystemData data) {
                return denominator(data);
            }
        },

        RATIO(messages.msg("DM20Model.RATIO"), Double.class) {
            public Double ratio(DM20Data.DM20SystemData dm20SystemData) {
                return dm20SystemData.getRatio();
            }

            @Override
            public Object getValue(DM20Data.DM20SystemData data) {
                return ratio(data);
            }
        };

        /**
         * Returns a copy of values(), so a caller that changes the array cannot affect any other
         * caller.
         */
        public static Column[] getAll() {
            return values().clone();
        }

        /**
         * Maps a constant name such as "RATIO" to its Column; Enum.valueOf throws
         * IllegalArgumentException for a name that matches no constant.
         */
        public static Column fromName(String name) {
            return Enum.valueOf(Column.class, name);
        }

        private final String title;
        private final Class<?> clazz;

        Column(String title, Class<?> clazz) {
            this.title = title;
            this.clazz = clazz;
        }

        /**
         * Each constant overrides this to read its own cell value from one row.
         */
        abstract Object getValue(DM20Data.DM20SystemData dm20SystemData);

        final String getTitle() {
            return title;
        }

        final Class<?> getValueClass() {
            return clazz;
        }
    }

    /**
     * Null means no J1939 engine is set; requests are then skipped.
     */
    private IJ1939Engine j1939Engine;

    /**
     * Latest successful DM20 result, or null while a request is pending, after a failed request,
     * or when no engine is set. The count getters read it.
     */
    private DM20Data dm20Data;

    public DM20Model(ModelCallback modelCallBack) {
        this.callback = modelCallBack;
        this.tableModel = new DM20TableModel();
    }

    public final DM20TableModel getTableModel() {
        return tableModel;
    }

    final IJ1939Engine getJ1939Engine() {
        return j1939Engine;
    }

    final void setJ1939Engine(IJ1939Engine j1939Engine) {
        this.j1939Engine = j1939Engine;
    }

    /**
     * Clears the current data first, so the table empties and the counts show N/A until the
     * asynchronous reply arrives. With no engine, the cleared state remains.
     */
    public void updateResults() {
        setDM20Data(null);
        if (j1939Engine != null) {
            j1939Engine.requestDM20DataAsync(updateCallback);
        }
    }

    /**
     * Runs when the engine finishes the request. Only an OK status stores the data; any other
     * status leaves in place the cleared state set by updateResults.
     */
    private IJ1939Engine.DM20DataCallback updateCallback = new IJ1939Engine.DM20DataCallback() {
        @Override
        public void requestComplete() {
            switch (getStatus()) {
                case OK:
                    DM20Model.this.setDM20Data(getDM20Data());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same request flow as updateResults, but it completes through saveCallback, which also writes
     * the report.
     */
    public void saveResults(SortedTableModel sortedTableModel) {
        setDM20Data(null);
        if (j1939Engine != null) {
            j1939Engine.requestDM20DataAsync(saveCallback);
        }
    }

    /**
     * On OK, this refreshes the table first and then writes the report from the same result's
     * monitored-system set. A failed request writes no file.
     */
    private IJ1939Engine.DM20DataCallback saveCallback = new IJ1939Engine.DM20DataCallback() {
        @Override
        public void requestComplete() {
            switch (getStatus()) {
                case OK:
                    DM20Model.this.setDM20Data(getDM20Data());
                    SortedSet<DM20Data.DM20SystemData> dm20Data = getDM20Data().getMonitoredSystemsData();
                    DM20Model.this.saveReport(dm20Data);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes a SYLK file with three blocks stacked downward: vehicle information globals, a fixed
     * list of signals, then one row per DM20 monitored system. x is the column and y is the row,
     * both starting at 1. Any exception stops the writing and is logged as a warning, and the
     * finally block still closes the stream.
     */
    protected void saveReport(SortedSet<DM20Data.DM20SystemData> dm20Data) {

        File fp = null;

        SLKStream sylk = null;
        try {

            // The name is IUMPR_, then an optional part built from getVin(), then a timestamp,
            // then .slk. For example, a 17-character value 1ABCD23E4FG567890 contributes only
            // FG567890_, because substring(9) keeps the last eight characters.
            StringBuilder fileName = new StringBuilder();
            fileName.append("IUMPR_");

            if (getJ1939Engine() != null) {
                String vin = getJ1939Engine().getVin();
                if (vin != null) {
                    // Every character that is not an uppercase letter or a digit becomes an
                    // underscore, so lowercase letters are replaced too. The length does not
                    // change, so the 17-character check below sees the original length.
                    vin = vin.replaceAll("[^A-Z0-9]", "_");
                    if (vin.length() == 17) {
                        fileName.append(vin.substring(9) + "_");
                    } else {
                        fileName.append(vin + "_");
                    }
                }
            }

            // The millisecond field gives two saves made within the same second different file
            // names.
            DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS");
            fileName.append(DATE_FORMAT.format(new Date()));
            fileName.append(".slk");

            String fname_fullPath = SSignalRecorder.getSnapshotsPath() + File.separator + fileName;
            fp = new File(fname_fullPath);

            // If opening the file throws, sylk stays null, so the finally block closes nothing and
            // shows no finished message.
            FileOutputStream fout = new FileOutputStream(fp);
            sylk = new SLKStream(fout);

            // Row 1 holds the bold section title; the y++ after printing moves the first global to
            // row 2.
            int x = 1;
            int y = 1;
            sylk.format(x, y, new SLKStream.SLKFormat().bold());
            sylk.print(x, y++, messages.msg("Blue.vehicle_information"));

            //Print Vehicle information
            for (SGlobal g : getJ1939Engine().getInfoGlobals()) {
                // Null entries are skipped without using a row. Each printed global takes one row:
                // id, name, the display value with two decimals and grouping, and the unit in the
                // fourth column when one exists.
                if (g != null) {
                    x = 1;
                    sylk.print(x++, y, g.getId());
                    sylk.print(x++, y, g.getName());
                    sylk.format(x, y, new SLKStream.SLKFormat().set(SLKStream.c.FIXED, 2, SLKStream.a.DEFAULT).commas());
                    sylk.print(x++, y, GlobalRenderer.getDisplayValue(g));
                    IUnit displayUOM = g.getValueInfo().getDisplayUnit();
                    if (displayUOM != null) {
                        sylk.print(x++, y, displayUOM.getDisplayUnit(Blue.getInstance().getUOMSystem()).toString());
                    }
                    y++;
                }
            }
            // These width records sit on rows that never receive text, because the signal loop
            // below advances y before each print.
            sylk.format(1, y, new SLKStream.SLKFormat().width(1, 1, 8));
            sylk.format(2, y, new SLKStream.SLKFormat().width(2, 2, 16));
            sylk.format(3, y, new SLKStream.SLKFormat().width(3, 3, 25));
            sylk.format(4, y, new SLKStream.SLKFormat().width(4, 4, 10));
            sylk.format(5, y, new SLKStream.SLKFormat().width(4, 4, 10));
            y++;

            // Second set of widths for the first three columns; this row also stays empty.
            sylk.format(1, y, new SLKStream.SLKFormat().width(1, 1, 10));
            sylk.format(2, y, new SLKStream.SLKFormat().width(2, 2, 20));
            sylk.format(3, y, new SLKStream.SLKFormat().width(3, 3, 25));
            //Blue Signals to be captured
            int[] specialSignalIDs = {586, 917, 1635, 3048, 3049, 1634, 1218, 1219, 250, 247, 587, 234, 1634,
                    245, 544, 166, 189, 8491, 3058, 3064, 3306, 4792, 5308, 5318, 5321, 5322, 1023, 959, 960,
                    961, 962, 963, 964};


            // Request every signal once so that reading starts
            for (int signalID : specialSignalIDs) {
                getJ1939Engine().getSSignalById(signalID);
            }

            //The following block of code tries to read for a maximum of 10 seconds and waits for 10ms between each cycle of reading
            boolean allReadSuccess = false;
            // Once this deadline passes, the loop ends even if the two polled signals still lack
            // values, and the report continues with whatever values exist.
            final long stopReading = System.currentTimeMillis() + 10000l;
            while (!allReadSuccess  && stopReading > System.currentTimeMillis()){
                //assume all reads are success
                allReadSuccess = true;
                //try reading each one of them
                SSignal stemp = getJ1939Engine().getSSignalById(586);
                if(stemp == null){
                    allReadSuccess = false;
                }else{
                    // The value is cast to String; an empty string counts the same as no value.
                    String value = (String) stemp.getValue();
                    if(value == null || value.length() == 0){
                        allReadSuccess = false;
                    }
                }
                stemp = getJ1939Engine().getSSignalById(587);
                if(stemp == null){
                    allReadSuccess = false;
                }else{
                    String value = (String) stemp.getValue();
                    if(value == null || value.length() == 0){
                        allReadSuccess = false;
                    }
                }
                //if all are not successfully read, then wait for 10ms
                if(! allReadSuccess){
                    Thread.sleep(10);
                }
            }

            // Each signal that is found is printed on a new row, because y++ comes before the
            // print. The value uses the shared two-decimal format, and the unit is added when
            // present. An id that returns no signal uses no row.
            for (int signalID : specialSignalIDs) {
                SSignal stemp = getJ1939Engine().getSSignalById(signalID);
                if(stemp != null) {
                    stemp.getValue();
                    x = 1;
                    y++;
                    sylk.print(x++, y, stemp.getId());
                    sylk.print(x++, y, stemp.getName());
                    sylk.format(x, y, numberFormat);
                    sylk.print(x++, y, GlobalRenderer.getDisplayValue(stemp));
                    IUnit displayUOM = stemp.getValueInfo().getDisplayUnit();
                    if (displayUOM != null) {
                        sylk.print(x++, y, displayUOM.getDisplayUnit(Blue.getInstance().getUOMSystem()).toString());
                    }
                }
            }

            // Leaves one blank row after the last signal. The header adds another step, so with
            // the last signal on row 40 the header lands on row 42 and the data starts on row 43.
            y++;
            x = 1;

            // b holds the row for the next DM20 line. It stays 0 when the set is empty, and the
            // loop below then never runs.
            int b = 0;
            String colName = "";
            // The header is written only when at least one monitored system exists; its five
            // labels follow the same order as Column.
            if (!dm20Data.isEmpty()) {
                y++;
                sylk.format(x, y, boldFormat); //bold for header
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, messages.msg("DM30TableModel.spn"));
                sylk.format(x, y, boldFormat); //bold for header
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, messages.msg("Global.name"));
                sylk.format(x, y, boldFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, messages.msg("DM20Model.NUMERATOR"));
                sylk.format(x, y, boldFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, messages.msg("DM20Model.DENOMINATOR"));
                sylk.format(x, y, boldFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, messages.msg("DM20Model.RATIO"));

                x = 1;
                y++;
                b = y;
            }

            // Rows follow the SortedSet's iteration order. y is reset from b each time, so each
            // system gets the next row down. The name cell stays empty when DMFauxSPNs has no
            // entry for the SPN with 0.
            for (DM20Data.DM20SystemData l : dm20Data) {
                y = b;
                x = 1;
                colName = "";

                sylk.format(x, y, boldFormat);
                if (DMFauxSPNs.spnFMIExists(l.getSpn(), 0)) {
                    DMFauxSPNs.DMFauxSPN dmf = DMFauxSPNs.getSpnFmi(l.getSpn(), 0);
                    colName = dmf.getDescription();
                }

                sylk.format(x, y, boldFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, l.getSpn());
                sylk.format(x, y, boldFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, colName);

                sylk.format(x, y, numberFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, l.getNumerator());
                sylk.format(x, y, numberFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, l.getDenominator());
                sylk.format(x, y, numberFormat);
                sylk.format(x, y, new SLKStream.SLKFormat().width(x, x, 20));
                sylk.print(x++, y, l.getRatio());

                x = 0;
                y++;
                b++;
            }

            y += 2;
        } catch (Exception e) {
            logger.warn("", e);
        } finally {
            // sylk is non-null only when the file was opened, so fp is already set whenever its
            // path is shown.
            if (sylk != null) {
                sylk.close();
                SSignalRecorder.getInstance().displayRecordingFinishedMessage(fp.getAbsolutePath());
            }
        }
    }

    /**
     * Both request paths and every clear go through here. The method stores the result and mirrors
     * its monitored-system set into the table (null empties it). The table refill may be deferred
     * to the event thread, so the callback can run before the rows change.
     */
    void setDM20Data(DM20Data dm20Data) {
        this.dm20Data = dm20Data;
        if (dm20Data != null) {
            tableModel.setMonitoredSystemsData(dm20Data.getMonitoredSystemsData());
        } else {
            tableModel.setMonitoredSystemsData(null);
        }
        callback.onDataChanged();
    }

    /**
     * Formats with grouping separators, so 12345 becomes "12,345" in a locale that uses commas.
     * Returns the localized N/A text while no data is held.
     */
    public String getIgnitionCycleCount() {
        if (dm20Data != null) {
            return String.format("%,1d", dm20Data.getIgnitionCycleCount());
        }
        return messages.msg("Global.NA");
    }

    /**
     * Same formatting and N/A rule as getIgnitionCycleCount.
     */
    public String getConditionsEncounteredCount() {
        if (dm20Data != null) {
            return String.format("%,1d", dm20Data.getConditionsEncounteredCount());
        }
        return messages.msg("Global.NA");
    }

    /**
     * Swing table model whose columns come from Column and whose rows are a list of
     * DM20SystemData; only setMonitoredSystemsData changes the rows.
     */
    public static final class DM20TableModel extends ITECAbstractTableModel {

        /**
         * Changed only inside the runnable in setMonitoredSystemsData, which runs on the event
         * dispatch thread.
         */
        private final List<DM20Data.DM20SystemData> rows = new ArrayList<DM20Data.DM20SystemData>(50);

        @Override
        public int getColumnCount() {
            return Column.getAll().length;
        }

        /**
         * Replaces all rows on the event dispatch thread: it runs at once when already on that
         * thread and otherwise queues through invokeLater. The collection is copied into rows when
         * the runnable runs, not at call time. A null or empty collection gives an empty table.
         */
        public void setMonitoredSystemsData(final Collection<DM20Data.DM20SystemData> dm20SystemDataCollection) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    rows.clear();
                    if ((dm20SystemDataCollection != null) && (!dm20SystemDataCollection.isEmpty())) {
                        rows.addAll(dm20SystemDataCollection);
                    }
                    fireTableDataChanged();
                }
            };
            if (EventQueue.isDispatchThread()) {
                runnable.run();
            } else {
                EventQueue.invokeLater(runnable);
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // columnIndex indexes Column's declaration order; an index of 5 or more throws
            // ArrayIndexOutOfBoundsException.
            return Column.getAll()[columnIndex].getValueClass();
        }

        @Override
        public String getColumnName(int column) {
            return Column.getAll()[column].getTitle();
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // Picks the row by index and lets that column's constant read the cell value from it.
            return Column.getAll()[columnIndex].getValue(rows.get(rowIndex));
        }
    }
}
