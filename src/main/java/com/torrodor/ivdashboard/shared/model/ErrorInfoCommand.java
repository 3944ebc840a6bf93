/*
 * Extends ErrorInfoIv with two strings for a command's standard error and standard input text,
 * both starting empty rather than null.
 */
package com.torrodor.ivdashboard.shared.model;

public class ErrorInfoCommand extends ErrorInfoIv{
	private String stdError;
	private String stdInput;
	
	//--------------------
	public ErrorInfoCommand() {
		this.stdError = "";
		this.stdInput = "";
	}

	//--------------------	
	public String getStdError() {
		return stdError;
	}
	//--------------------
	public void setStdError(String stdError) {
		this.stdError = stdError;
	}

	//--------------------
	public String getStdInput() {
		return stdInput;
	}

	//--------------------
	public void setStdInput(String stdInput) {
		this.stdInput = stdInput;
	}
	

}
