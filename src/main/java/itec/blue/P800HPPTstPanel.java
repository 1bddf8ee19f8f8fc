/*
 * Runs the high pressure pump test of the current engine and shows its results as a pressure chart
 * over a fixed setpoint profile, plus a table of result globals. setEngine enables the Start
 * action only when the engine offers HighPressurePumpTestFeature. The action clears old results
 * and runs the test in a SwingWorker, whose listener publishes progress strings that appear as the
 * chart subtitle. When the test ends, done() passes the result globals to updateTestResults, which
 * uses indexByResultId to place each result on the breakpoint arrays, then fills the table.
 * Failures are logged, clear the display and appear in an error dialog.
 */
package itec.blue;

import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.torriza.serviceframework.sessions.Element;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.uom.INumericValidator;
import com.torriza.vei.vehicle.uom.IUnit;

import itec.blue.session.Panel;
import itec.swing.SortedTable;
import itec.util.Messages;
import itec.v.GlobalRenderer;
import itec.v.data.BlueData;
import itec.v.elec.STask;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.HighPressurePumpTestFeature;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class P800HPPTstPanel extends JPanel
        implements Element.Provider<P800HPPTstPanel>, SEngineConsumer
{
    /**
     * Session element for this panel; after the default layout it puts the split divider at 90
     * percent, giving the chart most of the space.
     */
    public static final class PTElement extends Panel<P800HPPTstPanel>
    {
        public PTElement() {
            super();
        }

        public PTElement(P800HPPTstPanel panel) {
            super(panel);
        }

        @Override
        public void layout(P800HPPTstPanel panel) {
            super.layout(panel);
            panel.getSplitPane().setDividerLocation(0.9);
        }
    }

    private static final Logger logger = Logger.getLogger(P800HPPTstPanel.class);
    private static final Messages messages = Messages.getMessages(Resources.class);

    /**
     * Maps each result id to an index into the breakpoint arrays; status ids are not keys and are
     * resolved through offsets of -10 and -20.
     */
    private static final Map<Integer, Integer> indexByResultId
            = new HashMap<Integer, Integer>();
    /**
     * Time of each setpoint breakpoint; pressureBreakpoints holds the pressure at the same index,
     * so both arrays stay the same length, 34 each.
     */
    private static final double timeBreakpoints[];
    private static final double pressureBreakpoints[];
    /**
     * Built once from the breakpoint arrays and shared by every panel instance; it is added last
     * to the chart after each run.
     */
    private static final XYSeries pressureSetpointSeries;

    private PTElement element;
    private SEngine engine;
    private JFreeChart pressureChart;
    private XYSeriesCollection seriesCollection;
    private SortedTable globalTable;
    private JSplitPane splitPane;
    private final SGlobalTableModel globalTableModel = new SGlobalTableModel();

    /**
     * Disabled until setEngine finds the test feature, and disabled again while a run is in
     * progress.
     */
    private final Action startAction = new AbstractAction("Start Test") {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Blocks a second run; done() re-enables the action in its finally block.
            setEnabled(false);
            clearTestResults();
            // The worker yields the result globals and publishes progress strings taken from
            // test.getResult().
            new SwingWorker<List<? extends SGlobal>, String>() {
                protected List<? extends SGlobal> executeTest() throws Exception {
                    // Each callback publishes the current result string, if there is one, so that
                    // process() can show it as progress.
                    STask.Listener listener = new STask.Listener() {
                        @Override
                        public void update(STask test) {
                            if (test.getResult() != null) {
                                publish(test.getResult());
                                logger.info("update(): " + test.getResult());
                            }
                        }

                        @Override
                        public void completed(STask test) {
                            if (test.getResult() != null) {
                                publish(test.getResult());
                                logger.info("completed(): " + test.getResult());
                            }
                        }

                        @Override
                        public void resultsGathered(STask test) {
                            if (test.getResult() != null) {
                                publish(test.getResult());
                                logger.info("resultsGathered(): " + test.getResult());
                            }
                        }
                    };
                    // The feature is the STask that runs the test; setEngine enables this action
                    // only when the engine provides it.
                    STask test = engine.getFeature(HighPressurePumpTestFeature.class);
                    // The listener is removed in finally, so repeated runs do not leave earlier
                    // listeners attached to the task.
                    test.addListener(listener);
                    try {
                        test.execute();
                        return test.getResultGlobals();
                    } finally {
                        test.removeListener(listener);
                    }
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected void process(List<String> chunks) {
                    // Several publishes can arrive in one chunk list, so only the newest string is
                    // shown, as the sole subtitle.
                    pressureChart.setSubtitles(
                            Arrays.asList(new TextTitle(Iterables.getLast(chunks))));
                }

                // Runs on the event dispatch thread; get() rethrows a background failure wrapped
                // in ExecutionException, so the root cause's message is the one shown to the user.
                @Override
                protected void done() {
                    try {
                        updateTestResults(get());
                    }
                    catch(Throwable t) {
                        logger.warn("An error occurred while running the " +
                                "High Pressure Pump Test.", t);
                        clearTestResults();
                        JOptionPane.showMessageDialog(P800HPPTstPanel.this,
                                Throwables.getRootCause(t).getMessage(),
                                "High Pressure Pump Test Error",
                                JOptionPane.ERROR_MESSAGE);
                    }
                    finally {
                        // setEnabled here resolves to the enclosing Start action, since
                        // SwingWorker has no such method.
                        setEnabled(true);
                    }
                }

                @Override
                protected List<? extends SGlobal> doInBackground() throws Exception {
                    return executeTest();
                }
            }.execute();
        }
    };

    static {
        // Ids -10010 to -10013 map to 3, 9, 15 and 21; ids -10020 to -10024 map to 5, 11, 17, 23
        // and 29; -10025 and -10026 map to 30 and 31.
        indexByResultId.put(-10010, 3);
        indexByResultId.put(-10020, 5);
        indexByResultId.put(-10011, 9);
        indexByResultId.put(-10021, 11);
        indexByResultId.put(-10012, 15);
        indexByResultId.put(-10022, 17);
        indexByResultId.put(-10013, 21);
        indexByResultId.put(-10023, 23);
        indexByResultId.put(-10024, 29);
        indexByResultId.put(-10025, 30);
        indexByResultId.put(-10026, 31);

        // setpoint profile: time and pressure at each breakpoint
        timeBreakpoints = new double[] {
            0.000, 5.000, 5.000,  8.000,  8.295, 13.000, 13.000, 20.000,
                  20.000, 23.000, 23.220, 28.000, 28.000, 35.000, 35.000, 38.000,
                  38.195, 43.000, 43.000, 49.000, 49.000, 52.000, 52.185, 57.000,
                  57.000, 63.000, 63.000, 66.000, 66.000, 71.000, 71.255, 72.680,
                  73.965, 74.000
        };

        pressureBreakpoints = new double[] {
            350.0,  350.0,  400.0,  400.0, 1700.0, 1700.0, 450.0,  450.0,
                   400.0,  400.0, 1700.0, 1700.0, 450.0,  450.0, 400.0,  400.0,
                  1700.0, 1700.0, 450.0, 450.0, 400.0,  400.0, 1544.0, 1544.0,
                   450.0,  450.0, 400.0,  400.0, 1544.0, 1544.0, 1400.0,  800.0,
                   450.0,  450.0
        };

        pressureSetpointSeries = new XYSeries("Pressure Setpoint");

        // Loops over the time array's length, so pressureBreakpoints must be at least as long.
        for (int i = 0; i < timeBreakpoints.length; ++i) {
            pressureSetpointSeries.add(timeBreakpoints[i], pressureBreakpoints[i]);
        }
    }

    public P800HPPTstPanel() {
        initialize();
        BlueConsumerManager.registerBlueConsumer(this);
    }

    private void initialize() {
        setLayout(new BorderLayout());
        JPanel controlPanel = new JPanel();
        controlPanel.add(new JButton(startAction));
        add(controlPanel, BorderLayout.NORTH);
        add(getSplitPane(), BorderLayout.CENTER);
    }

    /**
     * Also creates the chart through getPressureChart, so after initialize the pressureChart and
     * seriesCollection fields are set, which clearTestResults and updateTestResults rely on.
     */
    private JSplitPane getSplitPane() {
        if (splitPane == null) {
            final ChartPanel chartPanel = new ChartPanel(getPressureChart());
            // Adds a Set Range entry to the chart's popup menu that opens SetRangeDialog for this
            // chart.
            chartPanel.getPopupMenu().add(new AbstractAction(messages.msg("SetRangeDialog.set_range")) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    SetRangeDialog.showSetRangeDialog(chartPanel, getPressureChart());
                }
            });
            splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                    chartPanel, new JScrollPane(getGlobalTable()));
            splitPane.setBorder(BorderFactory.createEmptyBorder());
        }
        return splitPane;
    }

    private SortedTable getGlobalTable() {
        if (globalTable == null) {
            globalTable = new SortedTable();
            globalTable.setName(getClass(), "Results");
            globalTable.setDefaultRenderer(SGlobal.class, new GlobalRenderer());
            globalTable.setModel(globalTableModel);
            // Hides the id, abbreviation, raw unit, raw value, group and watched columns from
            // view; the model still holds them.
            globalTable.removeModelColumns(new int[] {
                SGlobalTableModel.Columns.ID_COL.ordinal(),
                SGlobalTableModel.Columns.ABBR_COL.ordinal(),
                SGlobalTableModel.Columns.RAW_UOM_COL.ordinal(),
                SGlobalTableModel.Columns.RAW_VALUE_COL.ordinal(),
                SGlobalTableModel.Columns.GROUP_COL.ordinal(),
                SGlobalTableModel.Columns.WATCHED_COL.ordinal()
            });
        }
        return globalTable;
    }

    private JFreeChart getPressureChart() {
        if (pressureChart == null) {
            seriesCollection = new XYSeriesCollection();
            pressureChart = ChartFactory.createXYLineChart("High Pressure Pump Test",
                    "Time", "Pressure", seriesCollection, PlotOrientation.VERTICAL, true, true, false);
            pressureChart.setBackgroundPaint(SystemColor.control);
            XYPlot plot = pressureChart.getXYPlot();
            plot.setBackgroundAlpha(0f); // transparent fill
            plot.setOutlineVisible(false);
            plot.setRangeGridlinesVisible(false);
            plot.setDomainGridlinesVisible(false);
            // A fixed range of 200 to 1900 covers the setpoint pressures, 350 to 1700, and status
            // labels placed 125 above a breakpoint, for example 1700 + 125 = 1825.
            plot.getRangeAxis().setRange(200, 1900);
            plot.getRangeAxis().setTickLabelsVisible(false);
            plot.getRangeAxis().setTickMarksVisible(false);
            plot.getDomainAxis().setTickLabelsVisible(false);
            plot.getDomainAxis().setTickMarksVisible(false);
        }
        return pressureChart;
    }

    /**
     * Draws each result on the chart and lists the remaining results in the table. Every
     * non-status result adds one blue series and one name label and needs an id in
     * indexByResultId. Any other id ends the method with an exception, which done() turns into the
     * error dialog.
     */
    @SuppressWarnings("unchecked")
    private void updateTestResults(List<? extends SGlobal> results) {
        if (results == null)
            return;

        // Test times are converted to seconds so that they can be added to the breakpoint times.
        IUnit secondsUnit = BlueData.findUnit("s");

        XYPlot plot = pressureChart.getXYPlot();
        XYItemRenderer renderer = plot.getRenderer();

        int seriesIndex = 0;
        for (Iterator<? extends SGlobal> iterator = results.iterator();
                iterator.hasNext(); )
        {
            SGlobal result = iterator.next();
            // Ids -10004 to -10000 are status results; each becomes a large text label and is
            // removed from results, so the list must support Iterator.remove.
            if (-10004 <= result.getId() && result.getId() <= -10000) {
                // Status id s uses the fall entry at s - 20 and, when present, the rise entry at s
                // - 10. For -10000, fall -10020 gives 5 and rise -10010 gives 3, so x = (8.000 +
                // 13.000) / 2 = 10.5 and y = 1700 + 125 = 1825. For -10004 there is no -10014 key,
                // so both indices are 29, giving x = 71.000 and y = 1544 + 125 = 1669.
                int fallIndex = indexByResultId.get(result.getId() - 20);
                int riseIndex = (indexByResultId.containsKey(result.getId() - 10) ?
                        indexByResultId.get(result.getId() - 10) : fallIndex);
                String status = result.getValueInfo().rawToDisplayString(
                        result.getValue());
                XYTextAnnotation annotation =
                        new XYTextAnnotation(status,
                                (timeBreakpoints[riseIndex] + timeBreakpoints[
                                fallIndex]) / 2.0, pressureBreakpoints[fallIndex] + 125);
                annotation.setFont(annotation.getFont().deriveFont(16.0f));
                // Only a status text of exactly "Fail" is drawn in red.
                if ("Fail".equals(status)) {
                    annotation.setPaint(Color.RED);
                }
                plot.addAnnotation(annotation);
                // Removed so that status results do not appear in the table.
                iterator.remove();
                continue;
            }

            XYSeries series = new XYSeries("Pressure " + seriesIndex);
            INumericValidator<?, ?> validator = (INumericValidator<?, ?>)
                    result.getValueInfo().getValidator();
            double testTime = validator.rawToValue(
                    (Number)result.getValue()).as(secondsUnit);
            int index = indexByResultId.get(result.getId());
            XYAnnotation annotation;
            // For ids -10013 to -10010, the segment starts at breakpoint index and ends at index +
            // 1, shifted by the measured time. For -10010 with 0.5 s it runs from (8.000, 400) to
            // (8.295 + 0.5, 1700) = (8.795, 1700) and is labelled at (8.295, 1750).
            if (-10013 <= result.getId() && result.getId() <= -10010) {
                series.add(timeBreakpoints[index], pressureBreakpoints[index]);
                series.add(timeBreakpoints[index + 1] + testTime,
                        pressureBreakpoints[index + 1]);
                annotation = new XYTextAnnotation(result.getName(),
                        timeBreakpoints[index + 1], pressureBreakpoints[
                        index + 1] + 50);
            }
            else if (-10024 <= result.getId() && result.getId() <= -10020) {
                // For ids -10024 to -10020 the segment is built the same way, but the label marks
                // its start. For -10020 with 0.5 s it runs from (13.000, 1700) to (13.500, 450)
                // and is labelled at (13.000, 1750).
                series.add(timeBreakpoints[index], pressureBreakpoints[index]);
                series.add(timeBreakpoints[index + 1] + testTime,
                        pressureBreakpoints[index + 1]);
                annotation = new XYTextAnnotation(result.getName(),
                        timeBreakpoints[index], pressureBreakpoints[index] + 50);
            }
            else if (-10026 <= result.getId() && result.getId() <= -10025) {
                // Ids -10025 and -10026 start where the result with id + 1 ended, so that result
                // must be in the list. For -10025 at 0.3 s, with -10024 at 0.2 s, the segment runs
                // from (71.255 + 0.2, 1400) = (71.455, 1400) to (72.680 + 0.3, 800) = (72.980,
                // 800) and is labelled at (72.705, 1400).
                SGlobal previousResult = null;
                for (SGlobal global : results) {
                    if (global.getId() == result.getId() + 1) {
                        previousResult = global;
                        break;
                    }
                }
                int previousIndex = indexByResultId.get(
                        previousResult.getId());
                INumericValidator<?, ?> previousValidator = (INumericValidator<?, ?>)
                        previousResult.getValueInfo().getValidator();
                double previousTestTime = previousValidator.rawToValue(
                        (Number)previousResult.getValue()).as(secondsUnit);
                series.add(timeBreakpoints[previousIndex + 1] + previousTestTime,
                        pressureBreakpoints[previousIndex + 1]);
                series.add(timeBreakpoints[index + 1] + testTime,
                        pressureBreakpoints[index + 1]);
                annotation = new XYTextAnnotation(result.getName(),
                        timeBreakpoints[previousIndex + 1] + previousTestTime + 1.25,
                        pressureBreakpoints[previousIndex + 1]);
            }
            else {
                throw new IllegalStateException("Unknown result for " +
                        "High Pressure Pump test.");
            }

            seriesCollection.addSeries(series);
            plot.addAnnotation(annotation);

            // Every result series is blue and 2 pixels wide; only the first appears in the legend.
            renderer.setSeriesPaint(seriesIndex, Color.BLUE);
            renderer.setSeriesStroke(seriesIndex, new BasicStroke(2f));
            if (0 < seriesIndex) {
                renderer.setSeriesVisibleInLegend(seriesIndex, false);
            }

            ++seriesIndex;
        }
        // The setpoint series goes last, so its index equals the number of result series and it
        // takes the text colour.
        seriesCollection.addSeries(pressureSetpointSeries);
        renderer.setSeriesPaint(seriesIndex, SystemColor.textText);

        // The table receives the results left after the status entries were removed.
        globalTableModel.setGlobals(results);
    }

    /**
     * Empties the table, series, subtitles and annotations; called before each run and after a
     * failed one.
     */
    private void clearTestResults() {
        globalTableModel.setGlobals(Collections.<SGlobal>emptyList());
        seriesCollection.removeAllSeries();
        pressureChart.setSubtitles(Collections.<TextTitle>emptyList());
        pressureChart.getXYPlot().clearAnnotations();
    }

    @Override
    public void setEngine(SEngine engine) {
        this.engine = engine;
        // Enabled only for a non-null engine that provides the test feature.
        startAction.setEnabled(engine != null && engine.getFeature(HighPressurePumpTestFeature.class) != null);
    }

    @Override
    public PTElement getElement() {
        // Created on first request and reused afterwards.
        if (element == null) {
            element = new PTElement(this);
        }
        return element;
    }
}
