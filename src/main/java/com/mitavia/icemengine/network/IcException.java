/*
 * Checked exception that keeps its error message in its own settable field instead of passing it
 * to Exception.
 */
package com.mitavia.icemengine.network;

class IcException extends Exception {

	private static final long serialVersionUID = 1001;

	private String errorMessage;

	IcException(String message) {
		errorMessage = message;
	}

	String getErrorMessage() {
		return errorMessage;
	}

	void setErrorMessage(String message) {
		errorMessage = message;
	}
}
