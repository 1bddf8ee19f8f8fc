/*
 * Pairs a stored request's file id with its unmarshalled data; only this package can make one.
 */
package com.torriza.vei.blue.wac;

/**
 * A WAC request waiting to be sent to the site: its id (the name of its file) and its data.
 */
public class WacRequest {
	private final String id;
	private final WacDataFile wacDataFile;

	WacRequest(String id, WacDataFile wacDataFile) {
		this.id = id;
		this.wacDataFile = wacDataFile;
	}

	public String getId() {
		return id;
	}

	public WacDataFile getWacDataFile() {
		return wacDataFile;
	}
}
