/*
 * Carries the outcome of a request as a result string plus a text, and both start as "success".
 * makeError and makeWarning change only the result, while makeErrorWithMessage also replaces the
 * text. isOK checks the result string alone.
 */
package com.torrodor.ivdashboard.shared.model;

import java.io.Serializable;

// ErrorInfoIv - result of a request: "success", "warning" or "error", with a text

public class ErrorInfoIv implements Serializable {

	private String result;
	private String errorText;

	// ------------------------------
	public ErrorInfoIv() {
		this.result = "success";
		this.errorText = "success";
	}
	// ------------------------------
	public boolean isOK() {
		// This is true only for the exact string "success", so a warning counts as not OK, and so
		// does a null result set through setResult.
		return "success".equals(result);
	}
	// ------------------------------
	public void makeError() {
		// The text is left unchanged, so after makeError alone getErrorText can still read
		// "success".
		this.result = "error";
	}
	// ------------------------------
	public void makeWarning() {
		this.result = "warning";
	}
	// ------------------------------
	public void makeErrorWithMessage(String message) {
		makeError();
		this.errorText = message;
	}
	// ------------------------------
	public String getResult() {
		return result;
	}
	// ------------------------------
	public void setResult(String result) {
		this.result = result;
	}
	// ------------------------------
	public String getErrorText() {
		return errorText;
	}
	// ------------------------------
	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
	// ------------------------------
	@Override
	public String toString() {
		return "result " + result + ", errorText " + errorText;
	}
}
