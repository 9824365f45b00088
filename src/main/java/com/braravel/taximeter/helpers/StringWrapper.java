/*
 * Wraps a single string given to the constructor and hands it back unchanged.
 */
package com.braravel.taximeter.helpers;

public class StringWrapper {
	String value;

	public StringWrapper(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
