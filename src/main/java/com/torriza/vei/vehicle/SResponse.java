package com.torriza.vei.vehicle;

/**
 * The outcome of an engine command, a test or a programming request.
 */
public interface SResponse {

	/** @return true when the command succeeded. */
	boolean isSuccess();

	/** @return the response code; 0 is success, other values are command specific. */
	int getCode();

	/** @return text describing the outcome, for the user. */
	String getMessage();
}
