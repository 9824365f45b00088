/*
 * Holds one panic alert's text, which DatabaseHelper.savePanicAlert writes into the PanicAlert
 * table.
 */
package com.braravel.taximeter.helpers;

public class PanicAlertRecord {	
	String values;
	
	public PanicAlertRecord(String values) {
		this.values = values;
	}
	
	public String getValues() {
		return values;
	}	
}
