/*
 * An event queue that times every event against a 500 ms delay for the wait cursor and catches
 * anything an event throws.
 */
package com.torriza.serviceframework;

import itec.swing.WaitCursorEventQueue;

import java.awt.AWTEvent;
import java.awt.Window;

import org.apache.log4j.Logger;

/**
 * The program's event queue: the hourglass over the main window during long events, and failures
 * of events written to the program's log.
 */
public class SFEventQueue extends WaitCursorEventQueue {
	private static final Logger logger = Logger.getLogger(SFEventQueue.class);

	/** Events shorter than this many milliseconds show no hourglass. */
	private static final int DELAY = 500;

	public SFEventQueue(Window window) {
		super(new Window[] { window }, DELAY);
	}

	@Override
	protected void dispatchEvent(AWTEvent event) {
		try {
			// Catching Throwable stops a failing handler, even one that throws an Error, from
			// escaping dispatch; the event is logged instead.
			super.dispatchEvent(event);
		}
		catch (Throwable t) {
			logger.error("Event failed: " + event, t);
		}
	}
}
