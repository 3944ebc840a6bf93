/*
 * Holds one event's description and time of occurrence as plain text, filled only through its two
 * setters.
 */
package com.torrodor.dashboard2dto.browser;

// an IntraVUE event for the browser
public class IntravueEventDTO {
	private String description;
	private String occurred;

	public void setDescription(String description) {
		this.description = description;
	}
	public void setOccurred(String occurred) {
		this.occurred = occurred;
	}
}
