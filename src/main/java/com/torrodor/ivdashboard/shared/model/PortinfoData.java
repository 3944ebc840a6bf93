/*
 * Bean for one port row. It holds ids that link it to its portdesc record, its parent device and
 * its threshold settings, plus a port number, an uplink flag, a description and a speed kept as
 * text. There is no constructor, so unset ints read 0, the boolean reads false and the strings
 * read null.
 */
package com.torrodor.ivdashboard.shared.model;

public class PortinfoData {
	private   int id;
	
	private int portDescid;   // id of the portdesc record
	private  int parentid;   // id of the parent device
	private  int portid;
	private  boolean isUplink;   //  indicates that it is an uplink port
	private String description;  // port description
	private int portno;
	private int threshid;       // the id of threshold settings
	private  int nwid;
  /**
   * The speed is held as a String and never parsed here; its accessors are spelled getSspeed and
   * setSspeed.
   */
  private String sSpeed;


	//------------------------------------
	public String getSspeed() {
		return sSpeed;
	}

	public void setSspeed(String speed) {
		this.sSpeed = speed;
	}

	//------------------------------------
	public int getId() {
		return id;
	}
	
	//------------------------------------
	public void setId(int id) {
		this.id = id;
	}
	//------------------------------------
	public int getPortDescid() {
		return portDescid;
	}
	//------------------------------------
	public void setPortDescid(int portDescid) {
		this.portDescid = portDescid;
	}
	//------------------------------------
	public int getParentid() {
		return parentid;
	}
	//------------------------------------
	public void setParentid(int parentid) {
		this.parentid = parentid;
	}
	//------------------------------------
	public int getPortid() {
		return portid;
	}
	//------------------------------------
	public void setPortid(int portid) {
		this.portid = portid;
	}
	//------------------------------------
	public boolean isUplink() {
		return isUplink;
	}
	//------------------------------------
	public void setUplink(boolean uplink) {
		// Assigns the field without this. because the parameter name uplink differs from the field
		// name isUplink.
		isUplink = uplink;
	}
	//------------------------------------
	public String getDescription() {
		return description;
	}
	//------------------------------------
	public void setDescription(String description) {
		this.description = description;
	}
	public int getPortno() {
		return portno;
	}
	public void setPortno(int portno) {
		this.portno = portno;
	}
	public int getThreshid() {
		return threshid;
	}

	public void setThreshid(int threshid) {
		this.threshid = threshid;
	}
	public int getNwid() {
		return nwid;
	}
	public void setNwid(int nwid) {
		this.nwid = nwid;
	}

	
	
}
