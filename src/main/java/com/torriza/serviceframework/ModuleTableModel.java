/*
 * Turns packets read off a bus into live statistics for each module, shown in a table. Each packet
 * that reaches process is stamped with the time and handed to heard through invokeLater, so the
 * module list is changed only on the event thread. A one-second Swing timer repaints every row so
 * the A/T state can change without new traffic. Rows are only added, never reordered, and are
 * removed only by clear.
 */
package com.torriza.serviceframework;

import itec.swing.ITECAbstractTableModel;
import itec.util.SAEModuleNames;
import itec.util.adapter.Bus;
import itec.util.adapter.BusThread;
import itec.util.adapter.Packet;
import itec.util.adapter.Protocol;
import itec.util.j1939.SAE_J1939;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The modules heard on a bus, one row per protocol and source address: address (decimal or hex), state (A while
 * heard in the last TIMEOUT_MS, T after), SAE name, part number (from a J1939 component
 * identification), messages per second, average priority, protocol, message count and the mean
 * interval between messages in ms.
 */
public class ModuleTableModel extends ITECAbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** A module that is silent this long is shown as timed out. */
	public static final long TIMEOUT_MS = 5000;

	public enum Columns {
		ADR("ADR"), STATE("STATE"), NAME("NAME"), PN("P/N"), MSPD("MSPD"), APRI("APRI"),
		PROTOCOL_COL("PROTOCOL"), COUNT_COL("COUNT"), INTERVAL_COL("INTERVAL");

		private final String title;

		private Columns(String title) {
			this.title = title;
		}
	}

	private static class Module {
		final Protocol protocol;
		final int address;
		String partNumber = "";
		long first, last, count, prioritySum;

		Module(Protocol protocol, int address) {
			this.protocol = protocol;
			this.address = address;
		}
	}

	private final List<Module> modules = new ArrayList<Module>();
	private boolean hex;
	private BusThread reader;
	private final Timer stateTimer = new Timer(1000, e -> {
		if (!modules.isEmpty())
			fireTableRowsUpdated(0, modules.size() - 1);
	});

	/** Reads the modules off bus from now on; null stops reading. */
	public void setBus(Bus bus) {
		// The old reader is ended first, so only one thread feeds the table at a time.
		if (reader != null) {
			reader.getBus().setRunning(false);
			reader.end();
			reader = null;
		}
		if (bus == null) {
			stateTimer.stop();
			return;
		}
		reader = new BusThread(getClass().getName(), bus) {
			@Override
			public void process(final Packet p) {
				// The time is taken when the packet arrives, not when the event thread gets to it,
				// so a busy event queue does not skew the rates.
				final long now = System.currentTimeMillis();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						heard(p, now);
					}
				});
			}
		};
		reader.setDaemon(true);
		reader.start();
		stateTimer.start();
	}

	/** Whether addresses show in hex. */
	public void setHex(boolean hex) {
		this.hex = hex;
		fireTableDataChanged();
	}

	/** Forgets the modules heard so far. */
	public void clear() {
		modules.clear();
		fireTableDataChanged();
	}

	private void heard(Packet p, long now) {
		int row = 0;
		// A linear search by protocol and source address, so the same address on two protocols
		// makes two rows.
		while (row < modules.size()
				&& (modules.get(row).protocol != p.getProtocol() || modules.get(row).address != p.getSourceAddress()))
			row++;
		Module m;
		if (row == modules.size()) {
			m = new Module(p.getProtocol(), p.getSourceAddress());
			m.first = now;
			modules.add(m);
		} else {
			m = modules.get(row);
		}
		m.last = now;
		m.count++;
		m.prioritySum += p.getPriority();
		if (p.getProtocol() == Protocol.J1939 && p.getId() == SAE_J1939.COMPONENT_IDENTIFICATION_PGN) {
			// The data is decoded in the platform's default charset and split on '*', with empty
			// fields kept. The second field becomes the part number, so "A*B*C" gives "B", and
			// data without '*' is taken whole.
			String[] fields = new String(p.getData()).split("\\*", -1);
			m.partNumber = fields.length > 1 ? fields[1] : fields[0];
		}
		// A module just added is the last row with a count of 1; only then is a row inserted.
		if (row == modules.size() - 1 && m.count == 1)
			fireTableRowsInserted(row, row);
		else
			fireTableRowsUpdated(row, row);
	}

	public int getRowCount() {
		return modules.size();
	}

	public int getColumnCount() {
		return Columns.values().length;
	}

	@Override
	public String getColumnName(int column) {
		return Columns.values()[column].title;
	}

	public Object getValueAt(int row, int column) {
		Module m = modules.get(row);
		// At least 1 ms, so a module heard at a single instant causes no division by zero.
		double seconds = Math.max(1, m.last - m.first) / 1000.0;
		// Columns are taken by their order in the enum, so reordering the enum reorders the table.
		switch (Columns.values()[column]) {
		case ADR:
			return hex ? String.format("%02X", m.address) : (Object) m.address;
		case STATE:
			return System.currentTimeMillis() - m.last > TIMEOUT_MS ? "T" : "A";
		case NAME:
			return SAEModuleNames.getSAEName(m.address, m.protocol);
		case PN:
			return m.partNumber;
		case MSPD:
			// Intervals, not packets, are counted: 11 packets from 0 to 2000 ms give 10 / 2.0 =
			// 5.0 per second, rounded to tenths.
			return m.count < 2 ? 0.0 : Math.round((m.count - 1) / seconds * 10) / 10.0;
		case APRI:
			return Math.round(m.prioritySum / (double) m.count);
		case PROTOCOL_COL:
			return m.protocol.toString();
		case COUNT_COL:
			return m.count;
		default:
			// The INTERVAL column: the same 11 packets give 2000 / 10 = 200 ms, in whole
			// milliseconds.
			return m.count < 2 ? 0 : (m.last - m.first) / (m.count - 1);
		}
	}
}
