/*
 * Five fixed custom event types; toString gives each one's lowercase name, such as "adcustom1".
 */
package com.solmevan.jice.api;

public enum CustomEvent {

	ADCUSTOM1("adcustom1"),
	ADCUSTOM2("adcustom2"),
	ADCUSTOM3("adcustom3"),
	ADCUSTOM4("adcustom4"),
	ADCUSTOM5("adcustom5");
	
	private String value = null;
	
	private CustomEvent(String value) {
		this.value = value;
	}
	
	public String toString() {
		return String.valueOf(this.value);
	}
	
}
