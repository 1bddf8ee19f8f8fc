/*
 * Everything shown flows through refresh. It takes getListedEngine's parameters, keeps those
 * isShown accepts, stores them in rows and tells PicklistModel. Filter setters, the type selector,
 * the find field, watch changes, setEngine and setAccess all call it. Picks leave by drag, as a
 * PARAMETER_FLAVOR transferable, or through addSelected into the destination. Watch sets kept per
 * destination drive the Added column and, when hideWatched is set, hiding. Registering with
 * BlueConsumerManager makes the manager call setEngine at once.
 */
package itec.blue;

import com.torriza.serviceframework.AccessConsumer;
import com.torriza.vei.blue.Resources;
import com.torriza.vei.permission.Access;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SParameter;

import itec.swing.SortedTable;
import itec.util.Messages;
import itec.v.elec.engine.Engines;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.nav.ITorrizaParameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Lists the parameters of an engine type for the user to pick from: dragged onto the destination,
 * or sent to it with Add (or a double click). The list is the connected engine's parameters when
 * the type chosen is the connected engine's, otherwise those an engine of the chosen type has.
 * Filters leave out parameters the destination may not take; text typed in the find field leaves
 * out those whose name and group do not hold it. Parameters the destination watches (holds
 * already) are marked.
 */
public class PicklistPanel extends JPanel implements SEngineConsumer, AccessConsumer {

	private static final long serialVersionUID = 1L;
	private static final Messages messages = Messages.getMessages(Resources.class);

	/** The kinds of items a picklist lists. */
	public enum PicklistType {
		PARAMETER
	}

	/** Where the picked items go. */
	public interface PicklistDestination {
		void importData(Collection<SParameter> parameters);

		/** Removes the selected items, or all of them. */
		void removeData(boolean removeAll);
	}

	/** Dragged parameters: a Collection of SParameter, passed within the program. */
	public static final DataFlavor PARAMETER_FLAVOR = new DataFlavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.Collection", "Parameters");

	/**
	 * Fixed at construction. When true, watched parameters are dropped from the list instead of
	 * being marked.
	 */
	private final boolean hideWatched;
	private boolean showReadOnly = true;
	private boolean showWriteOnly = true;
	private boolean hideByWriteAccess;
	/**
	 * The three id and block sets start empty and are replaced, not merged, by their setters.
	 */
	private Set<Integer> disallowedBlocks = Collections.emptySet();
	private Set<Integer> disallowedIDs = Collections.emptySet();
	private Set<Integer> forceAllowIDs = Collections.emptySet();
	/**
	 * Ids of the parameters each destination holds. A parameter counts as watched if any
	 * destination holds it, not only the current one.
	 */
	private final Map<PicklistDestination, Set<Integer>> watches = new HashMap<PicklistDestination, Set<Integer>>();
	private PicklistDestination destination;
	/**
	 * Kept separately from the combo box's own state, so setEnabled can re-enable the selector
	 * only when it is also allowed.
	 */
	private boolean typeSelectorEnabled = true;
	private SEngine engine;
	private Access access;
	/**
	 * One unconnected engine per type, made on first listing and reused, so switching types back
	 * and forth does not make new instances.
	 */
	private final Map<Engines, SEngine> typeEngines = new HashMap<Engines, SEngine>();
	/**
	 * The filtered parameters in model order. The table model reads this list, and table
	 * selections map back into it.
	 */
	private final List<SParameter> rows = new ArrayList<SParameter>();

	private final JComboBox<Engines> typeSelector = new JComboBox<Engines>();
	private final JTextField findField = new JTextField(10);
	private final PicklistModel model = new PicklistModel();
	private final SortedTable table = new SortedTable();
	private final JButton addButton = new JButton(messages.msg("PicklistPanel.add"));
	private final JButton removeButton = new JButton(messages.msg("PicklistPanel.remove"));
	private final JButton removeAllButton = new JButton(messages.msg("PicklistPanel.remove_all"));

	/**
	 * @param type the kind of items listed; parameters are the one kind
	 * @param hideWatched whether items the destination holds are left out, rather than marked
	 */
	public PicklistPanel(PicklistType type, boolean hideWatched) {
		super(new BorderLayout());
		this.hideWatched = hideWatched;
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(new JLabel(messages.msg("PicklistPanel.engine_type")));
		top.add(typeSelector);
		top.add(new JLabel(messages.msg("PicklistPanel.find")));
		top.add(findField);
		add(top, BorderLayout.NORTH);

		table.setName(getClass(), "Picklist");
		table.setModel(model);
		table.setDragEnabled(true);
		table.setTransferHandler(new TransferHandler() {
			private static final long serialVersionUID = 1L;

			@Override
			public int getSourceActions(JComponent c) {
				// Only copying is offered, so a drag never removes anything from the picklist.
				return COPY;
			}

			@Override
			protected Transferable createTransferable(JComponent c) {
				final Collection<SParameter> picked = getSelectedParameters();
				// Returning null when nothing is selected means no drag starts. The selection is
				// captured at drag start, so later clicks do not change what is dropped.
				return picked.isEmpty() ? null : new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { PARAMETER_FLAVOR };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return PARAMETER_FLAVOR.equals(flavor);
					}

					public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
						if (!isDataFlavorSupported(flavor)) {
							throw new UnsupportedFlavorException(flavor);
						}
						return picked;
					}
				};
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click adds whatever is selected at that moment, using the same path as
				// the Add button.
				if (e.getClickCount() == 2) {
					addSelected();
				}
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addButton);
		buttons.add(removeButton);
		buttons.add(removeAllButton);
		add(buttons, BorderLayout.SOUTH);
		addButton.addActionListener(e -> addSelected());
		removeButton.addActionListener(e -> {
			// Remove and Remove All act on the destination only; the watch sets change only when
			// the destination calls removeWatchFromAll.
			if (destination != null) {
				destination.removeData(false);
			}
		});
		removeAllButton.addActionListener(e -> {
			if (destination != null) {
				destination.removeData(true);
			}
		});
		// Choosing another engine type relists at once.
		typeSelector.addActionListener(e -> refresh());
		// Typing or deleting in the find field relists on every change. Attribute changes are
		// ignored because they do not change the text.
		findField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				refresh();
			}

			public void removeUpdate(DocumentEvent e) {
				refresh();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		// Done last because the consumer manager calls setEngine right away, which runs refresh
		// and needs the table, fields and listeners in place. It also leaks this before
		// construction ends.
		BlueConsumerManager.registerBlueConsumer(this);
	}

	public void setDestination(PicklistDestination destination) {
		this.destination = destination;
	}

	private void addSelected() {
		Collection<SParameter> picked = getSelectedParameters();
		if (destination != null && !picked.isEmpty()) {
			destination.importData(picked);
		}
	}

	private Collection<SParameter> getSelectedParameters() {
		List<SParameter> picked = new ArrayList<SParameter>();
		for (int row : table.getSelectedRows()) {
			// Selected rows are view indices of a sorted table, so each is mapped back to its
			// index in rows before lookup.
			picked.add(rows.get(table.getUnsortedRow(row)));
		}
		return picked;
	}

	public void setShowReadOnly(boolean showReadOnly) {
		this.showReadOnly = showReadOnly;
		refresh();
	}

	public void setShowWriteOnly(boolean showWriteOnly) {
		this.showWriteOnly = showWriteOnly;
		refresh();
	}

	/** @param hideByWriteAccess whether parameters the user may not write are left out */
	public void setHideByWriteAccess(boolean hideByWriteAccess) {
		this.hideByWriteAccess = hideByWriteAccess;
		refresh();
	}

	/** Leaves out the parameters kept in these blocks. */
	public void setDisallowedBlocks(Integer[] blocks) {
		// A null array makes Arrays.asList throw. Duplicates collapse in the set.
		disallowedBlocks = new HashSet<Integer>(Arrays.asList(blocks));
		refresh();
	}

	public void setDisallowedIDs(Integer[] ids) {
		disallowedIDs = new HashSet<Integer>(Arrays.asList(ids));
		refresh();
	}

	/** Lists these parameters even where their block or id is disallowed. */
	public void setForceAllowIDs(Integer[] ids) {
		forceAllowIDs = new HashSet<Integer>(Arrays.asList(ids));
		refresh();
	}

	private boolean isShown(SParameter p) {
		// Checks run cheapest first: the flag filters, then the id and block rules, then the text
		// search. The first failing check drops the parameter.
		if ((!showReadOnly && p.isReadOnly()) || (!showWriteOnly && p.isWriteOnly())
				|| (hideByWriteAccess && !p.hasWriteAccess(access)) || (hideWatched && isWatched(p))) {
			return false;
		}
		// An id in forceAllowIDs beats both other rules. For example, id 5 in both disallowedIDs
		// and forceAllowIDs stays listed. The block rule applies only to ITorrizaParameter
		// instances.
		if (!forceAllowIDs.contains(p.getId()) && (disallowedIDs.contains(p.getId()) || (p instanceof ITorrizaParameter
				&& disallowedBlocks.contains(((ITorrizaParameter) p).getDataEngineParameter().getBlock())))) {
			return false;
		}
		// The match ignores case and surrounding spaces. For example, typing " OIL " lists a
		// parameter named "Oil Pressure" or one whose group contains "oil".
		String find = findField.getText().trim().toLowerCase();
		return find.isEmpty() || String.valueOf(p.getName()).toLowerCase().contains(find)
				|| String.valueOf(p.getGroup()).toLowerCase().contains(find);
	}

	private boolean isWatched(IGlobal g) {
		// Scans every destination's set, so a parameter held by any of them counts.
		for (Set<Integer> ids : watches.values()) {
			if (ids.contains(g.getId())) {
				return true;
			}
		}
		return false;
	}

	private Set<Integer> getWatches(PicklistDestination d) {
		// Creates an empty set on first use, so even a removal for an unknown destination leaves
		// an entry behind.
		return watches.computeIfAbsent(d, k -> new HashSet<Integer>());
	}

	/** Marks the parameter as one the destination holds. */
	public void addWatch(PicklistDestination d, IGlobal global) {
		getWatches(d).add(global.getId());
		refresh();
	}

	public void addWatchToAll(PicklistDestination d, Collection<? extends IGlobal> globals) {
		for (IGlobal g : globals) {
			getWatches(d).add(g.getId());
		}
		refresh();
	}

	public void removeWatchFromAll(PicklistDestination d, Collection<? extends IGlobal> globals) {
		for (IGlobal g : globals) {
			getWatches(d).remove(g.getId());
		}
		refresh();
	}

	public Engines getSelectedEngineType() {
		return (Engines) typeSelector.getSelectedItem();
	}

	public void setSelectedEngineType(Engines type) {
		typeSelector.setSelectedItem(type);
	}

	public void setTypeSelectorEnabled(boolean enabled) {
		typeSelectorEnabled = enabled;
		// The selector is enabled only when both this flag and the panel itself allow it.
		typeSelector.setEnabled(enabled && isEnabled());
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (Component c : new Component[] { table, findField, addButton, removeButton, removeAllButton }) {
			c.setEnabled(enabled);
		}
		// The whole panel's state is applied to its parts, but the type selector stays off if
		// setTypeSelectorEnabled(false) was called.
		typeSelector.setEnabled(enabled && typeSelectorEnabled);
	}

	/**
	 * @return the engine whose parameters are listed: the connected one when it is of the type
	 *         chosen, otherwise an engine of that type that is not connected; null when no type
	 *         is chosen
	 */
	public SEngine getListedEngine() {
		Engines type = getSelectedEngineType();
		if (type == null) {
			return null;
		}
		// The connected engine is listed only when its type matches the chosen one. Otherwise the
		// cached unconnected engine of the chosen type is used.
		if (engine != null && type == Engines.find(engine.getDataEngine())) {
			return engine;
		}
		return typeEngines.computeIfAbsent(type, Engines::newInstance);
	}

	/** A new engine is chosen in the type selector while the user may still choose. */
	@Override
	public void setEngine(SEngine engine) {
		this.engine = engine;
		// With the selector locked, the chosen type stays. The list then shows the connected
		// engine only if it happens to match that type.
		if (engine != null && typeSelectorEnabled) {
			setSelectedEngineType(Engines.find(engine.getDataEngine()));
		}
		refresh();
	}

	/** The engine types offered are those with an implementation that the user's level reaches. */
	@Override
	public void setAccess(Access access) {
		this.access = access;
		// The current choice is read before the items are cleared, because clearing changes the
		// selection.
		Engines selected = getSelectedEngineType();
		typeSelector.removeAllItems();
		for (Engines e : Engines.values()) {
			// A null access leaves the selector empty, so nothing can be listed until an access
			// arrives.
			if (EngineSelectionDialog.isImplemented(e) && access != null
					&& access.hasLevel(e.getAccessLevel().getLevel(), Access.Family.ENGINE)) {
				typeSelector.addItem(e);
			}
		}
		// The earlier choice is restored if there was one; otherwise the connected engine's type
		// is chosen; with no engine, nothing is chosen.
		setSelectedEngineType(selected != null ? selected : engine == null ? null : Engines.find(engine.getDataEngine()));
		refresh();
	}

	private void refresh() {
		// Rows are rebuilt from scratch each time. A null listed engine, meaning no type is
		// chosen, gives an empty table.
		rows.clear();
		SEngine listed = getListedEngine();
		if (listed != null) {
			for (SParameter p : listed.getParameters()) {
				if (isShown(p)) {
					rows.add(p);
				}
			}
		}
		// A full data change also drops the table's selection.
		model.fireTableDataChanged();
	}

	private class PicklistModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private final String[] titles = { messages.msg("PicklistPanel.added"), messages.msg("Global.group"),
				messages.msg("Global.name"), messages.msg("Global.id") };

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return titles.length;
		}

		@Override
		public String getColumnName(int column) {
			return titles[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			// The column classes let the sorted table show the Added flag as a check box and sort
			// ids as numbers.
			return column == 0 ? Boolean.class : column == 3 ? Integer.class : String.class;
		}

		public Object getValueAt(int row, int column) {
			SParameter p = rows.get(row);
			switch (column) {
			case 0:
				// Computed on every paint from the watch sets, so the mark follows addWatch and
				// removeWatchFromAll calls.
				return isWatched(p);
			case 1:
				return p.getGroup();
			case 2:
				return p.getName();
			default:
				return p.getId();
			}
		}
	}
}
