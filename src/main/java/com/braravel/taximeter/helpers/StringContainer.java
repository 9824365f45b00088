/*
 * Holds one string, set at construction and returned as is by getValue.
 */
package com.braravel.taximeter.helpers;

public class StringContainer {
	String value;

	public StringContainer(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
