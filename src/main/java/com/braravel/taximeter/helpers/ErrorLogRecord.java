/*
 * Holds one error description, which DatabaseHelper.saveErrorLog writes into the ErrorLog table.
 */
package com.braravel.taximeter.helpers;

public class ErrorLogRecord {
	private String details;

	public ErrorLogRecord(String details) {
		this.details = details;
	}

	public String getDetails() {
		return details;
	}	
}
