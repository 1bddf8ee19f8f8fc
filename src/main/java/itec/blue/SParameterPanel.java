/*
 * Swing panel that lists an engine's parameters in a sortable table, lets the user edit them, undo
 * every change, and program the edited values into the engine on a background worker. Each loaded
 * parameter has one shared dirty listener attached, which keeps the set of edited parameters and
 * enables the Undo All and Program buttons only while that set is non-empty. A named list, picked
 * by the text of a bold label, can replace the user's own watched set; the user's set is kept
 * aside and restored when no matching list exists. SPPElement snapshots watched ids, divider
 * positions, table layout and list name so a session can rebuild the panel through allocate and
 * then layout.
 */
package itec.blue;

import com.torriza.serviceframework.AccessConsumer;
import com.torriza.serviceframework.ServiceFramework;
import com.torriza.serviceframework.SessionConsumer;
import com.torriza.serviceframework.sessions.Element;
import com.torriza.serviceframework.sessions.SFSession;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.permission.Access;
import com.torriza.vei.permission.AccessLevels;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SFault;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.blue.session.Panel;
import itec.blue.session.TableElement;
import itec.swing.BlueProgressListenerMonitor;
import itec.swing.ITECOptionPane;
import itec.swing.SortedTable;
import itec.swing.TableModelFilter;
import itec.swing.TableModelInteractiveStringFilter;
import itec.util.HashMapK;
import itec.util.MapK;
import itec.util.Messages;
import itec.util.SwingProxy;
import itec.v.GlobalEditor;
import itec.v.GlobalRenderer;
import itec.v.elec.SParameters;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.feature.KeyCycleMonitorFeature;
import itec.v.elec.engine.feature.RequiresKeyCycleAfterParameterProgramming;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

import org.apache.log4j.Logger;

/**
 * Registers with BlueConsumerManager on construction and unregisters when setSession receives
 * null, so an engine and access level reach it through setEngine and setAccess.
 */
public class SParameterPanel extends JPanel implements AccessConsumer, SessionConsumer, Element.Provider<SParameterPanel>, SEngineConsumer {

	private static final Messages messages = Messages.getMessages(Resources.class);

	/**
	 * Serializable snapshot of one panel; allocate restores watched ids and the named list, and
	 * layout must run after the panel is in a window because it reads the window height.
	 */
	public static class SPPElement extends Panel<SParameterPanel> {
		/**
		 * Parameter ids, not parameter objects, so the snapshot can be applied to whichever engine
		 * is loaded later.
		 */
		private Collection<Integer> watchedIds = new ArrayList<Integer>();
		private boolean onlyShowWatched;
		/**
		 * Proportions from 0.0 to 1.0 when captured here; values above 1.0 can only come in
		 * through setDivider and setDivider2 and are treated as pixels by layout.
		 */
		private double divider;
		private double divider2;
		private TableElement table;
		private String panelNamedList;
		public SPPElement() {}
		public SPPElement(
				SParameterPanel panel) {
			super(panel);
			for(SParameter ss : panel.getParameterTableModel().getWatchedParameters()){
				watchedIds.add(ss.getId());
			}
			onlyShowWatched = panel.getOnlyShowWatchedCheckBox().isSelected();
			// The list name is saved only if the watched set agrees with the named list: count
			// starts at the number of watched parameters and drops once for each list parameter
			// found among them. Example: watched ids 4 and 7 with a list holding 4, 7 and 9 gives
			// 2 to 0, so the name is kept; watched 4, 7 and 8 gives 3 to 1, so null is saved.
			boolean namedListMatches = true;
			if(panel.getEngine() != null && panel.getEngine().getNamedLists() != null){	
				if(panel.getEngine().getNamedLists().containsKeyK(panel.getPanelNamedList())){
					int count = panel.getParameterTableModel().getWatchedParameters().size();
					for(SGlobal global : panel.getEngine().getNamedLists().getK(panel.getPanelNamedList())){
						if(global instanceof SParameter){
							for(SParameter parameter : panel.getParameterTableModel().getWatchedParameters()){
								if(global.getId() == parameter.getId()){
									count--;
									break;
								}
							}
						}
					}
					namedListMatches = count == 0;
				}
			}
			if(namedListMatches){
				panelNamedList = panel.getPanelNamedList();
			} else {
				panelNamedList = null;
			}
			table = new TableElement(panel.getParameterTable());
			divider = calcSplitLocation(panel.getJSplitPane());
			divider2 = calcSplitLocation(panel.getBottomPanel());
		}
		/**
		 * Divider position as a fraction of the pane height, clamped to 0..1; a divider at 150
		 * pixels in a 600 pixel pane gives 0.25.
		 */
		private double calcSplitLocation(JSplitPane jp){
			return Math.min(1.0, Math.max(0.0, (double)jp.getDividerLocation()/jp.getHeight()));
		}
		public TableElement getTable() {
			return table;
		}
		public void setTable(TableElement table) {
			this.table = table;
		}
		@Override
		public SParameterPanel allocate() {
			// Watched ids are set before setNamedListLabel so that call can store them as the
			// fallback set when no named list is active.
			SParameterPanel  spp = super.allocate();
			for(int id: watchedIds){
				spp.getParameterTableModel().setWatched(id, true);
			}
			spp.setNamedListLabel(panelNamedList);
			return spp;
		}
		@Override
		public void layout(SParameterPanel spp) {
			//Dividers above 1.0 are absolute pixel locations rather than proportions,
			//so the lower divider is scaled to the window height
			if(divider > 1.0 || divider2 > 1.0){
				// Pixel dividers are rescaled against a 700 pixel reference height; with a 1400
				// pixel window, divider 100 and divider2 200, scale is 2.0 and the lower divider
				// goes to 200*2 + 1*100 = 500.
				double scale = (double)SwingUtilities.getWindowAncestor(spp).getHeight()/700.0;
				spp.getJSplitPane().setDividerLocation((int)divider);

				spp.getBottomPanel().setDividerLocation((int)(divider2*scale + (scale-1.0)*divider));
			} else {			
				spp.getJSplitPane().setDividerLocation(divider);
				spp.getJSplitPane().validate();

				spp.getBottomPanel().setDividerLocation(divider2);
				spp.getBottomPanel().validate();
			}
			table.layout(spp.getParameterTable());
			// Goes through the checkbox model, which forwards the value to the table model and
			// rebuilds the group filters.
			spp.getOnlyShowWatchedCheckBox().setSelected(onlyShowWatched);
		}
		public double getDivider() {
			return divider;
		}
		public void setDivider(double divider) {
			this.divider = divider;
		}
		public double getDivider2() {
			return divider2;
		}
		public void setDivider2(double divider2) {
			this.divider2 = divider2;
		}
		public Collection<Integer> getWatchedParameters() {
			return watchedIds;
		}
		public void setWatchedParameters(Collection<Integer> watchedParameters) {
			// Copies into the existing list instead of keeping the caller's collection.
			this.watchedIds.clear();
			this.watchedIds.addAll(watchedParameters);
		}
		public boolean getOnlyShowWatched() {
			return onlyShowWatched;
		}
		public void setOnlyShowWatched(boolean onlyShowWatched) {
			this.onlyShowWatched = onlyShowWatched;
		}
		public String getPanelNamedList() {
			return panelNamedList;
		}
		public void setPanelNamedList(String panelNamedList) {
			this.panelNamedList = panelNamedList;
		}
	}

	// Outer JScrollPane that holds the table
	private JScrollPane scrollPane			= null;
	private SortedTable parameterTable		= null;
	private SParameterTableModel parameterTableModel;
	/**
	 * Created lazily so the table, listeners and snapshot code all share one model.
	 */
	public SParameterTableModel getParameterTableModel() {
		if (parameterTableModel == null) {
			parameterTableModel = new SParameterTableModel();
		}
		return parameterTableModel;
	}	

	public void setAccess(Access permissions){
		// Parameters are reloaded after the new permissions reach the model, so the rows are
		// rebuilt under the new access level.
		this.getParameterTableModel().setPermissions(permissions);
		if(this.getEngine() != null){
			setParameters(this.getEngine().getParameters());
		}
	}

	/**
	 * This is the default constructor
	 */
	public SParameterPanel() {
		super();
		// Builds the component tree through the lazy getters before the panel registers for engine
		// and access updates.
		initialize();
		BlueConsumerManager.registerBlueConsumer(this);
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(419, 205);
		this.setLayout(new BorderLayout());
		this.add(getJSplitPane(), BorderLayout.CENTER);
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (scrollPane == null) {
			scrollPane = new JScrollPane();
			scrollPane.setViewportView(getParameterTable());
		}
		return scrollPane;
	}

	/**
	 * This method initializes parameterTable
	 * 
	 * @return itec.swing.SortedTable
	 */
	public SortedTable getParameterTable() {
		if (parameterTable == null) {
			parameterTable = new SortedTable();
			// Unit, raw value, abbreviation and group columns are hidden from the view only; the
			// group filters still read the group column from the model.
			parameterTable.setBasePreferences(new TableElement());           
			parameterTable.setIgnoreNewColumns(true);
			parameterTable.setName(this.getClass(), "Parameter");
			parameterTable.setToolTipColumn(-1);
			parameterTable.setModel(getParameterTableModel());
			parameterTable.removeModelColumns(new int[]{SParameterTableModel.Columns.UOM_COL.ordinal(),SParameterTableModel.Columns.RAW_VALUE_COL.ordinal(),SParameterTableModel.Columns.ABBR_COL.ordinal(),SParameterTableModel.Columns.GROUP_COL.ordinal()});
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.GROUP_COL.ordinal(),15);		
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.ID_COL.ordinal(),3);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.NAME_COL.ordinal(),15);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.ABBR_COL.ordinal(),10);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.RAW_VALUE_COL.ordinal(),7);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.RAW_UOM_COL.ordinal(),10);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.VALUE_COL.ordinal(),10);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.UOM_COL.ordinal(),5);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.TATTLETALE_COL.ordinal(),3);		
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.UNDO_COL.ordinal(),5);
			parameterTable.setPreferredCharWidth(SParameterTableModel.Columns.WATCHED_COL.ordinal(),3);
			parameterTable.setCancelEditOnChange(false);
			// Cells whose column class is Runnable appear as undo buttons, and SGlobal cells use
			// the global renderer and editor.
			parameterTable.setDefaultRenderer(Runnable.class, new JTableButtonRenderer(messages.msg("Global.undo")));
			parameterTable.setDefaultEditor(Runnable.class, new JTableButtonEditor());
			parameterTable.setDefaultRenderer(SGlobal.class, new GlobalRenderer(true));
			parameterTable.setDefaultEditor(SGlobal.class, new GlobalEditor());
			parameterTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(!e.getValueIsAdjusting()) {
						// The pane is cleared first so an empty selection, or a row with a null
						// value, leaves it blank.
						getDescriptionPane().setText(null);
						if(parameterTable.getSelectedRow() > -1){
							TableModel tm = parameterTable.getSortedTableModel().getModel();
							if (tm != null) {
								// The selected view row is mapped back to a model row because the
								// table may be sorted or filtered; the value column holds the
								// SParameter itself.
								Object value = tm.getValueAt(parameterTable.getUnsortedRow(parameterTable.getSelectedRow()), SParameterTableModel.Columns.VALUE_COL.ordinal());
								if (value != null) {
									SParameter p = (SParameter) value;
									String vString = p.getValueInfo() == null ? null : p.getValueInfo().appendValidationString(new StringBuffer()).toString();
									// The validation text is appended in parentheses only when
									// non-empty, e.g. description "Idle speed" with validation
									// "600-900" becomes "Idle speed (600-900)"; the pane's content
									// type is text/html.
									String desc = p.getDescription() + (vString != null && vString.length() > 0 ? " ("+ vString + ")" : "");
									getDescriptionPane().setText(desc);
								}
							}	          
						}
					}
				}
			});
		}
		return parameterTable;
	}

	private JPanel buttonPanel = null;

	private JButton undoAllButton = null;

	private JButton programButton = null;

	private SEngine engine;	

	/**
	 * Parameters whose dirty flag is currently set; Undo All and Program are enabled while it is
	 * non-empty.
	 */
	private Set<SParameter> dirtyParameters = new HashSet<SParameter>();

	/**
	 * One listener instance is added to every loaded parameter so it can be removed by identity
	 * later; it assumes each notifying global is an SParameter.
	 */
	private IGlobal.Listener dirtyListener = SwingProxy.proxy(IGlobal.Listener.class, new IGlobal.Listener() {
		public void update(IGlobal global) {
			SParameter sp = (SParameter) global;
			if(sp.isDirty()){
				dirtyParameters.add(sp);
				getUndoAllButton().setEnabled(true);
				getProgramButton().setEnabled(true);
			} else {
				dirtyParameters.remove(sp);
				if(dirtyParameters.isEmpty()){
					getUndoAllButton().setEnabled(false);
					getProgramButton().setEnabled(false);
				}
			}
		}
	});

	private void updateDirtyParameters(){
		// Replays the listener over a copy of the loaded parameters so the dirty set and button
		// states match values already edited before this engine was attached.
		for(SParameter parameter :new ArrayList<SParameter>(getParameterTableModel().getParameters())){
			dirtyListener.update(parameter);
		}
	}

	public SEngine getEngine() {
		return engine;
	}

	/**
	 * The old engine loses the listener before the field changes so events from it no longer reach
	 * this panel; passing the same engine again does nothing.
	 */
	public synchronized void setEngine(SEngine engine) {
		if(this.engine != engine){
			if(this.engine != null){
				this.engine.removeListener(engineListener);
			}

			this.engine = engine;

			// While no named list drives the watched set, the user's own watched ids are saved so
			// they can be restored if the new engine has no list by this label's name.
			if(!namedListActive){
				watchedParameterIds = getParameterTableModel().getWatchedParameterIds();
			}	

			if(this.engine != null){
				this.engine.addListener(engineListener);
				if(this.engine.getNamedLists() != null){
					// The label text selects the named list; only SParameter entries of that list
					// become watched ids.
					if(this.engine.getNamedLists().containsKeyK(getPanelNamedList())){
						namedListActive = true;
						List<Integer> parameters = new ArrayList<Integer>();
						for(SGlobal par : this.engine.getNamedLists().getK(getPanelNamedList())){
							if(par instanceof SParameter){
								parameters.add(par.getId());
							}
						}
						getParameterTableModel().setWatchedParameterIds(parameters);
					} else {
						namedListActive = false;
						getParameterTableModel().setWatchedParameterIds(watchedParameterIds);
					}
				} else {
					namedListActive = false;
					getParameterTableModel().setWatchedParameterIds(watchedParameterIds);
				}
				// Parameters load after the watched ids are set, then the dirty set is rebuilt;
				// with a null engine nothing is loaded.
				setParameters(getEngine().getParameters());
				updateDirtyParameters();
			}
		}
	}

	private SEngine.Listener engineListener = new SEngine.Listener() {

		public void cancelingEngineTest(boolean current) {
		}

		public void parameterRemoved(SParameter parameter) {
			// A removed parameter loses the dirty listener and its row, and the filter for its
			// group is taken out of the table.
			parameter.removeChangeListener(dirtyListener);
			getParameterTableModel().removeParameter(parameter);
			removeGroupFilter(parameter.getGroup());
		}

		public void updateFaults(Collection<? extends SFault> faults) {
		}
		public void stateRefreshed() {
		}
	};

	/**
	 * Listeners are removed from the old parameters before the model is replaced and added to the
	 * new ones afterwards, so no parameter keeps two listeners; copies are iterated so the loops
	 * work on a snapshot.
	 */
	public void setParameters(Collection<? extends SParameter> parameters){
		//remove change listeners
		for(SParameter parameter :new ArrayList<SParameter>(getParameterTableModel().getParameters())){
			parameter.removeChangeListener(dirtyListener);
		}
		getParameterTableModel().setParameters(engine, parameters);
		for(SParameter parameter :new ArrayList<SParameter>(parameters)){
			parameter.addChangeListener(dirtyListener);
		}	
		updateGroupFilters();
	}
	/**
	 * One filter per distinct group name, keyed by the name.
	 */
	private MapK<String, TableModelFilter> groupFilters = new HashMapK<String, TableModelFilter>();

	private void updateGroupFilters(){
		// Filters are rebuilt later on the event thread, after the model has taken the new rows.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				clearGroupFilters();
				for(SParameter parameter : new ArrayList<SParameter>(getParameterTableModel().getParameters())){
					addGroupFilter(parameter.getGroup());
				}
			}
		});
	}

	private void clearGroupFilters() {
		groupFilters.clear();
		// Leaves the interactive string filter as the only filter before group filters are added
		// again.
		getParameterTable().getSortedTableModel().setFilters(Collections.singletonList((TableModelFilter)new TableModelInteractiveStringFilter()));
	}

	private void addGroupFilter(final String group) {
		// Skips groups that already have a filter; parameters in groups A, A and B yield two
		// filters.
		if(groupFilters.getK(group) == null){
			TableModelFilter filter = new TableModelFilter() {
				public boolean matches(TableModel model, int row) {
					// Matches rows whose group column in the parameter model equals this filter's
					// group.
					return group.equals(getParameterTableModel().getValueAt(row, SParameterTableModel.Columns.GROUP_COL.ordinal()));
				}
				public int activate(Component comp) {
					//this isn't actually an activated filter anyway
					//so we just want to leave the current ones active
					return 0;
				}
				public String getName() {
					return group;
				}
			};
			groupFilters.put(group, filter);
			getParameterTable().getSortedTableModel().addFilter(filter);
		}
	}

	private void removeGroupFilter(String group) {
		TableModelFilter filter = groupFilters.getK(group);
		if(filter != null){
			getParameterTable().getSortedTableModel().removeFilter(filter);
		}
	}

	private JCheckBox onlyShowWatchedCheckBox = null;

	private JSplitPane jSplitPane = null;

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	protected JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.setMinimumSize(new Dimension(0, 0));
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.gridy = 0;
			gridBagConstraints.gridwidth = 5;
			// Named list label in row 0 spans five columns; the buttons and checkbox sit on row 1
			// in columns 1 to 3.
			buttonPanel.add(getNamedListLabel(), gridBagConstraints);
			
			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 0;
			buttonPanel.add(getUndoAllButton(), gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 0;
			buttonPanel.add(getProgramButton(), gridBagConstraints);

			gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 3;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.weightx = 0;
			buttonPanel.add(getOnlyShowWatchedCheckBox(), gridBagConstraints);
			// The rename popup is available from both the label and the empty panel area around
			// it.
			buttonPanel.addMouseListener(getNameLabelMouseAdapter());
		}
		return buttonPanel;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getUndoAllButton() {
		if (undoAllButton == null) {
			undoAllButton = new JButton();
			undoAllButton.setName("undoAllButton");
			undoAllButton.setEnabled(false);
			undoAllButton.setText(messages.msg("SParameterPanel.undo_all"));
			undoAllButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					if(JOptionPane.showConfirmDialog(SParameterPanel.this, 
							messages.msg("SParameterPanel.confirm_undo"),
							messages.msg("SParameterPanel.confirm_undo_title"), JOptionPane.YES_NO_OPTION)==
								JOptionPane.YES_OPTION){
						// After confirmation every dirty parameter of the engine is reset, then
						// the table is refreshed to show the restored values.
						Collection<? extends SParameter> parameters = getEngine().getParameters();
						for(SParameter p : parameters){
							if(p.isDirty()){
								p.resetDirty();
							}
						}
						getParameterTableModel().fireTableDataChanged();
					}                  
				}
			});
		}
		return undoAllButton;
	}

	/**
	 * This method initializes programButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	protected JButton getProgramButton() {
		if (programButton == null) {
			programButton = new JButton();
			programButton.setText(messages.msg("SParameterPanel.program_engine"));
			programButton.setEnabled(false);
			programButton.setName("programButton");
			programButton.addActionListener(new java.awt.event.ActionListener() { 
				public void actionPerformed(final java.awt.event.ActionEvent e) {
					if(JOptionPane.showConfirmDialog(SParameterPanel.this, 
							messages.msg("SParameterPanel.confirm_programming"),
							messages.msg("SParameterPanel.confirm_programming_title"), 
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)!=
								JOptionPane.YES_OPTION){
						return;
					}
					// Programming runs in a SwingWorker so the event thread stays free while the
					// progress monitor is shown.
					final BlueProgressListenerMonitor progress = new BlueProgressListenerMonitor(SParameterPanel.this, messages.msg("SParameterPanel.programming_parameters"));
					SwingWorker worker = new SwingWorker() {
						protected Void doProgramming() throws Exception {
							// The null list is passed through unchanged to programParameterLoop
							// along with this panel and the progress monitor.
							SParameters.programParameterLoop(engine, (List)null, SParameterPanel.this, true, progress);
							return null;
						}
						protected Object doInBackground() throws Exception {
							return doProgramming();
						}
						// done runs on the event thread; get rethrows any failure from the
						// background call, which is logged and shown in a dialog instead of the
						// key cycle step.
						protected void done() {
							try {
								progress.close();			
								get();
								// Engines with this feature get a key cycle dialog after a
								// successful programming run.
								if(engine.getFeature(RequiresKeyCycleAfterParameterProgramming.class) != null){
									new KeyCycleDialog(engine.getFeature(KeyCycleMonitorFeature.class), ServiceFramework.getWindow()).keyCycle(true);						
								}
							} catch (Throwable t) {
								logger.warn("Programming failed.", t);
								ITECOptionPane.showMessageDialog(SParameterPanel.this, t, "Programming Failed");						
							} finally {
								// The table is refreshed whether programming succeeded or failed.
								getParameterTableModel().fireTableDataChanged();
								progress.close();
							}
						}
					};
					worker.execute();
				}
			});
		}
		return programButton;
	}

	private static final Logger logger = Logger.getLogger(SParameterPanel.class);
	private JEditorPane descriptionPane;
	private JScrollPane descriptionPanel;
	private JSplitPane bottomPanel;
	/**
	 * Builds a fresh snapshot of the current state each time it is called.
	 */
	public Element<SParameterPanel> getElement() {
		return new SPPElement(this);
	}

	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getOnlyShowWatchedCheckBox() {
		if (onlyShowWatchedCheckBox == null) {
			onlyShowWatchedCheckBox = new JCheckBox();
			onlyShowWatchedCheckBox.setText(messages.msg("SParameterPanel.only_show_watched"));
			// The checkbox keeps no state of its own: selection is read from and written to the
			// table model, so both always agree.
			onlyShowWatchedCheckBox.setModel(new JToggleButton.ToggleButtonModel() {
				@Override 
				public boolean isSelected() {
					return getParameterTableModel().isOnlyShowWatched();
				}
				@Override 
				public void setSelected(boolean b) {
					// Only a real change reaches the model, and the group filters are rebuilt
					// because the visible rows change.
					if (b!=isSelected()) {
						getParameterTableModel().setOnlyShowWatched(b);
						updateGroupFilters();
					}
				}
			});
		}
		return onlyShowWatchedCheckBox;
	}

	private JEditorPane getDescriptionPane() {
		if(descriptionPane == null){
			descriptionPane = new JEditorPane();
			descriptionPane.setEditable(false);
			descriptionPane.setContentType("text/html");
		}
		return descriptionPane;
	}

	private JScrollPane getDescriptionPanel() {
		if(descriptionPanel == null){
			descriptionPanel = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			descriptionPanel.setMinimumSize(new Dimension(0, 0));
			descriptionPanel.setViewportView(getDescriptionPane());

		}
		return descriptionPanel;
	}

	private JSplitPane getBottomPanel() {
		if (bottomPanel == null) {
			bottomPanel = new JSplitPane();
			bottomPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
			bottomPanel.setDividerLocation(60);
			// Extra height goes to the table, leaving the description area at its size.
			bottomPanel.setResizeWeight(1.0);
			bottomPanel.setTopComponent(getJScrollPane());
			bottomPanel.setBottomComponent(getDescriptionPanel());
		}
		return bottomPanel;
	}

	/**
	 * This method initializes jSplitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getJSplitPane() {
		if (jSplitPane == null) {
			jSplitPane = new JSplitPane();
			jSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			// Extra height goes to the lower split, so the button strip keeps its 30 pixel height.
			jSplitPane.setResizeWeight(0.0);
			jSplitPane.setContinuousLayout(true);
			jSplitPane.setDividerLocation(30);
			jSplitPane.setBottomComponent(getBottomPanel());
			jSplitPane.setTopComponent(getButtonPanel());
		}
		return jSplitPane;
	}

	/**
	 * Walks the parameters with a progress monitor and returns true unless the monitor was
	 * canceled; with an empty collection no step runs.
	 */
	public static boolean loadParameters(Component comp, final Collection<? extends SParameter> parameters, boolean clearExistingValues) {
		List<? extends SParameter> params = new ArrayList<SParameter>(parameters);
		BlueProgressListenerMonitor plm = new BlueProgressListenerMonitor(comp, 
				messages.msg("SParameterPanel.reading_params"), "", 0, params.size());
		int i = 0;
		Load: for(SParameter parameter : params) {
			// Percent done before this parameter; with 4 parameters the second one shows "25% "
			// plus its name.
			int p = (int)(100.0*i/params.size());
			plm.setProgress(p +"% " + parameter.getName(),i);

			//force the value refresh
			//also only try refreshing for 10 times and then 
			//fall through to next parameter
			if(clearExistingValues){
				// Clearing the value and dirty flag makes the checks below wait on a value read
				// again from the source.
				parameter.setValue(null);
				parameter.resetDirty();
			}
			// Checks the value up to ten times and moves to the next parameter as soon as it is
			// non-null or after the tenth check; a cancel ends the whole walk.
			for(int ii = 0; ii < 10; ++ii){
				if (plm.isCanceled()) {
					break Load;
				}
				if(parameter.getValue()!=null){
					i++;
					continue Load;
				}
			}
			i++;
		}
		boolean canceled = !plm.isCanceled();
		plm.close();
		return canceled;
	}

	/**
	 * A null session means teardown: listeners come off every parameter, the model is reset, the
	 * engine listener is removed and the panel unregisters; a non-null session is ignored.
	 */
	public void setSession(SFSession session) {
		if(session == null){
			for(SParameter sp: getParameterTableModel().getAllParameters()){
				sp.removeChangeListener(dirtyListener);
			}
			getParameterTableModel().reset();
			if(engine != null){
				engine.removeListener(engineListener);
			}
			BlueConsumerManager.instance().unregisterAsConsumer(this);
		}
	}


	private JLabel namedListLabel = null;
	/**
	 * The user's own watched ids, saved while no named list is active and restored when a named
	 * list lookup fails.
	 */
	List<Integer> watchedParameterIds;

	private JLabel getNamedListLabel() {
		if (namedListLabel == null) {
			namedListLabel = new JLabel();
			namedListLabel.setText("");
			// The label's text doubles as the stored named list name that getPanelNamedList
			// returns.
			namedListLabel.setFont(new Font("Tahoma", Font.BOLD, 15));
			namedListLabel.addMouseListener(getNameLabelMouseAdapter());
		}
		return namedListLabel;
	}

	/**
	 * True while the watched set comes from an engine named list rather than from the user.
	 */
	private boolean namedListActive = false;
	
	private void setNamedListLabel(final String name) {
		// Saves the user's watched ids first, but only when they are not already replaced by a
		// named list.
		if(!namedListActive){
			watchedParameterIds = getParameterTableModel().getWatchedParameterIds();
		}
		if(engine != null && engine.getNamedLists() != null){
			// A name found in the engine's lists replaces the watched set with that list's
			// parameter ids; otherwise, or with no engine, the saved ids return.
			if(engine.getNamedLists().containsKeyK(name)){
				namedListActive = true;
				List<Integer> parameters = new ArrayList<Integer>();
				for(SGlobal global : engine.getNamedLists().getK(name)){
					if(global instanceof SParameter){
						parameters.add(global.getId());
					}
				}
				getParameterTableModel().setWatchedParameterIds(parameters);
			} else {
				namedListActive = false;
				getParameterTableModel().setWatchedParameterIds(watchedParameterIds);
			}
		} else {
			namedListActive = false;
			getParameterTableModel().setWatchedParameterIds(watchedParameterIds);
		}
		getNamedListLabel().setText(name);
	}

	public String getPanelNamedList() {
		return getNamedListLabel().getText();
	}

	/**
	 * This method initializes nameMouseAdapter
	 * @return MouseAdapter
	 */
	private MouseAdapter getNameLabelMouseAdapter() {
		// A new adapter per call; the popup opens only for users with software level engine access
		// and only on the platform popup trigger at release.
		return new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e){
				if(Blue.getInstance().getPermissions().hasLevel(AccessLevels.SOFTWARE.getLevel(), Access.Family.ENGINE)
						&& e.isPopupTrigger()){
					JPopupMenu menu = new JPopupMenu();
					Component comp = e.getComponent();
					Point location = comp.getLocationOnScreen();
					int x = e.getX() + location.x;
					int y = e.getY() + location.y;
					Dimension screenSize = comp.getToolkit().getScreenSize();
					// Renaming goes through setNamedListLabel, so a name that matches an engine
					// list switches the watched set to it; a canceled dialog returns null and
					// changes nothing.
					JMenuItem mi = new JMenuItem(messages.msg("SessionInstructionsPanel.rename"));
					mi.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e) {
							String title = ITECOptionPane.showInputDialog(SParameterPanel.this, messages.msg("SessionInstructionsPanel.new_name"), messages.msg("SessionInstructionsPanel.rename"), JOptionPane.INFORMATION_MESSAGE);
							if(title != null){
								setNamedListLabel(title);
							}
						}			
					});
					menu.add(mi);
					// The menu is shown once so it gets a size, then moved so it stays on screen:
					// on a 1920 pixel screen a 150 pixel menu clicked at screen x 1850 goes to
					// 1770, turned back into component coordinates by subtracting the component's
					// x.
					menu.show(comp, location.x, location.y);
					x = Math.min(screenSize.width - menu.getWidth(), x)-location.x; 
					y = Math.min( screenSize.height - menu.getHeight(), y)-location.y; 
					menu.show(comp, x, y);
				}
			}
		};
	}
}
