/*
 * Logs each usage line through log4j at info level, prefixed with "Usage: ". The private
 * constructor leaves only the static method in use.
 */
package com.torriza.vei.util;

import org.apache.log4j.Logger;

/**
 * Writes what the user uses of the program to the program's log, which is uploaded to the site.
 */
public class ServiceMaxxLogger {
	private static final Logger logger = Logger.getLogger(ServiceMaxxLogger.class);

	private ServiceMaxxLogger() {
	}

	/** Logs that the user opened or used the named part of the program. */
	public static void usageMessage(String message) {
		logger.info("Usage: " + message);
	}
}
