/*
 * One callback, called by the consumer manager with each new bus clone.
 */
package com.torriza.serviceframework;

import itec.util.adapter.Bus;

/**
 * A consumer that is handed the program's bus, or null when it goes away.
 */
public interface BusConsumer {
	public void setBus(Bus bus);
}
