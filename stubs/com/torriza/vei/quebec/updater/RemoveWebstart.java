/*
 * Stand-in for the Windows helper that uninstalls the program's old Java Web
 * Start copy (the one started from the given JNLP address). There is none off
 * Windows: it only logs the address.
 */
package com.torriza.vei.quebec.updater;

import org.apache.log4j.Logger;

public class RemoveWebstart implements Runnable {

	private static Logger logger = Logger.getLogger(RemoveWebstart.class);

	private final String jnlpLocation;

	public RemoveWebstart(String jnlpLocation) {
		this.jnlpLocation = jnlpLocation;
	}

	@Override
	public void run() {
		logger.info("No Web Start copy to remove: " + jnlpLocation);
	}
}
