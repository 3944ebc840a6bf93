package com.torrodor.ivdbanalyze.topo;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.ivdbanalyze.DeviceInfo;
import com.torrodor.ivdbanalyze.NhmUtils;
import com.torrodor.mysql.MysqlConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

/**
 * Static lookups that find the n/a ifdesc records of one network, and the devices and switches
 * below them, by joining the ifdesc, desclink and descriptor tables.
 */
public class AutoInsertedInfo {
	/*
	 * In a network, find all auto-inserted records and return them.
	 * Auto Inserted records are n/a records in the ifdesc table indicating ports which 
	 * have other instrusion into them.  This could be completely unmonitored switches, but most likely
	 * it is from a real time log with ifdesc records but not port tables in the db indicating new devices.
	 */
	public static ArrayList<ChildInfo> getAutoInsertedInNetwork(MysqlConnection conn, IntravueNetworkInfo nwinfo, IntravueTopology topo, Logger logger) {
		// The list keeps the row order of the query. Descids that the topology child table doesn't
		// know are dropped, so an empty list can mean either no n/a rows or none known to topo.
		ArrayList<ChildInfo> childlist = new ArrayList<ChildInfo>();
		Hashtable<Integer,ChildInfo> childTable = topo.getChildInfoTable();

		StringBuilder sql = new StringBuilder();
		sql.append("select ifd.descid ");
		sql.append("from descriptor as d, ifdesc as ifd, desclink as dl ");
		sql.append("where ifd.ipaddress='n/a' ");
		sql.append("and ifd.DescId=dl.child and dl.parent=d.DescId ");
		// The network filter is applied to the parent descriptor, not to the ifdesc row itself.
		sql.append("and d.NetworkId=");
		sql.append(nwinfo.networkId);

		// On SQLException the error is logged and the part of the list built so far is returned.
		Statement stmt3 = conn.createStatement();
		try {
			ResultSet rs3 = stmt3.executeQuery(sql.toString());
			while (rs3.next()) {
				// Auto-inserted records are CHILDREN of port records with ifdesc records 
				Integer ifDescid = Integer.parseInt(rs3.getString(1));
				if (childTable.containsKey(ifDescid) ) {
					childlist.add(childTable.get(ifDescid));
				}
			}
			rs3.close();
			stmt3.close();
		} catch (SQLException ex) {
			logger.error("getAutoInsertedInNetwork SQL Excpetion " + ex.getMessage());
		}
		return childlist;
	}



	/*
	 * This returns a sublist of parent ChildInfo input list nalist which are actually switches.
	 */
	public static ArrayList<ChildInfo> getChildSwitches(MysqlConnection conn, ArrayList<ChildInfo> nalist, IntravueNetworkInfo nwinfo,
			IntravueTopology topo, Logger logger) {
		ArrayList<ChildInfo> switcheslist = new ArrayList<ChildInfo>();
		// debug is a local constant; setting it true logs every step of the walk for each entry.
		boolean debug = false;
		
		int count = 0;
		Hashtable<Integer, ArrayList> childListTable = topo.getChildrensTable();
		Hashtable<Integer, ChildInfo> childInfoTable = topo.getChildInfoTable();

		// The walk has three levels: the parent of each n/a entry, then its port children, then
		// devices under those ports. A device counts as a switch if one of its own children is a
		// port. Entries that share a parent are scanned again, so the result can hold the same
		// device more than once.
		for (ChildInfo cinfo : nalist) {
			if (debug) logger.debug("isSwitchChildofNa: --------------------------------------------");
			if (debug) logger.debug("isSwitchChildofNa: count now " +count + " checking " + cinfo.toString());
			// we know the parent in this cinfo entry ...
			ChildInfo ciParent = childInfoTable.get(cinfo.parent);
			if (debug) logger.debug("isSwitchChildofNa: parent " + ciParent.toString());
			// the child records in this cinfo record are those which are children of some port...
			// We need to know what these child records are and if any of them are "port" records
			// with "uplink" set.... this indicates the presence of a child switch.
			ArrayList list = childListTable.get(ciParent.descid);
			// A parent with no child list is skipped; it is only logged when debug is set.
			if (list == null) {
				if (debug) logger.debug("isSwitchChildofNa: null list for parent, MUST HAVE ONE!");
			}
			else {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Integer device = (Integer) it.next();
					if (childInfoTable.containsKey(device)) {
						// this is a device record...
						ChildInfo ci = childInfoTable.get(device);
						if (debug) logger.debug("isSwitchChildo+fNa: child record of n/a parent " + ci.toString());
						// if this is a device that is another device, then its not what hwe are looking for...
						if (ci.iType == ChildInfo.TYPE_PORT) {
							// then its a port of that device...
							// we want to know IF that port has a uplink.. however, its not determinable
							// from the table - uplink is in a hash table for a time until processing has it...
							// this looks like it can be the end of the recursive look
							ArrayList listOfDChildren = childListTable.get(ci.descid);
							if (listOfDChildren == null) {
								if (debug) logger.debug("isSwitchChildofNa: null list for parent, MUST HAVE ONE!");
							}
							else {
								Iterator it2 = listOfDChildren.iterator();
								boolean foundSwitch = false;
								// foundSwitch stops the scan of this port's children after the
								// first device that qualifies, so each port adds at most one
								// switch.
								while (it2.hasNext() && !foundSwitch) {
									Integer childOfD = (Integer)it2.next();
									if (childInfoTable.containsKey(childOfD)) {
										// another device 
										ChildInfo ci2=childInfoTable.get(childOfD);
										if (debug) logger.debug("isSwitchChildofNa:  2 found " + ci2.toString());
										// is this a device
										if (ci2.iType == ChildInfo.TYPE_DEVICE) {
											// then its another device...
											ArrayList listOfDChildren2 = childListTable.get(ci2.descid);
											if (listOfDChildren2 == null) {
												if (debug) logger.debug("isSwitchChildofNa: null list for parent, MUST HAVE ONE!");
											}
											else {
												Iterator it3 = listOfDChildren2.iterator();
												while (it3.hasNext() && !foundSwitch) {
													Integer childOfD2 = (Integer)it3.next();
													// ci3 can be null because a child list may hold
													// descids that are not in childInfoTable.
													ChildInfo ci3 = childInfoTable.get(childOfD2);
													// if the child 2 levels down is a port, the device above it is taken to be a switch
													if (ci3 != null && ci3.iType == ChildInfo.TYPE_PORT) {
														if (debug) logger.debug("THIS IS a SWITCH return true. !!");
														switcheslist.add(ci2);
														foundSwitch = true;
													}
												}
											}
										}
									}
									else {
										if (debug) logger.debug("isSwitchChildofNa: no KEY 2");
									}
								}
							}
						}
						// count tallies uplink ports for debug output only; it has no effect on
						// the returned list.
						if (ci.iType == ChildInfo.TYPE_PORT && ci.isUplinkPort) {
							// then its an uplink from a switch, and we found the one we were looking for!
							if (debug) logger.debug("isSwitchChildofNa: found switch ");
							count++;
						}
					}
				}
			}
		}
		return switcheslist;
	}

	
	/**
	 * Builds one DeviceInfo per n/a ifdesc in the network. Per-device queries then fill in the
	 * name, verified flag, location, user-defined names, parent port, its threshold id and a port
	 * suffix on the name.
	 */
	public static ArrayList<DeviceInfo> getDeviceInfo(MysqlConnection conn, int networkid, Logger logger) { 
		 ArrayList <DeviceInfo> diList = new ArrayList<DeviceInfo> ();

		 try {
			 StringBuilder sb = new StringBuilder();
			 sb.append("SELECT ");
			 sb.append("ifd.DescId, ");
			 // Columns 2 and 3 hold the same value; only columns 1, 2, 4 and 6 are read below.
			 sb.append("dl1.parent, ");  // no parent for interface is always the insert port...
			 sb.append("dl1.parent, ");
			 sb.append("ifd.ipaddress, ");
			 sb.append("d.desctype, ");
			 sb.append("d.networkid ");
			 // only a search in the context of an nwid
			 // wont work for "root" descid's... (nwid==-1)
			 sb.append("from ifdesc as ifd, desclink as dl1, descriptor as d ");
			 // like 'n/a%' also matches ipaddress values that only begin with n/a, unlike the
			 // exact match in getAutoInsertedInNetwork.
			 sb.append(" where ifd.ipaddress like 'n/a%' ");
			 sb.append(" and ifd.DescId = dl1.child ");
			 sb.append(" and dl1.parent = d.DescId  ");
			 sb.append(" and d.networkid = ");
			 sb.append(networkid);

			 // This one Statement serves every plain query below. Each ResultSet is closed before
			 // the next executeQuery, which in JDBC would close it anyway.
			 Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery(sb.toString());
			 
			// assume that one and only one child of this parent is an 
			// ifdecs...
			while(rs.next()) {
				DeviceInfo di = new DeviceInfo(
					rs.getString(4),  //ipaddress
					"",               //name in another query
					"",               //location
					rs.getInt(6),     //networkid
					rs.getInt(1),     //ifdescid
					rs.getInt(2));     // parent

				diList.add(di);
			}
			rs.close();
	
			// Each device costs up to six more queries, so the run time grows linearly with the
			// number of n/a records.
			for (DeviceInfo di : diList) {
				 rs = stmt.executeQuery("SELECT name, verified, location from devicedesc where descid = " + di.parentid);
				 if(rs.next()) {
					 di.setName(rs.getString(1));
					 // Any nonzero verified value counts as verified.
					 if (rs.getInt(2) != 0) {
						 di.verified = true;
					 }
					 di.location = rs.getString(3);
					}
				 rs.close();

				 // now check for user defined values...
				 String sql2 = "SELECT viewid, viewname FROM deviceview as dv, devicedesc as dd where dd.descid = ? AND dd.deviceid=dv.deviceid and viewid>2 and viewid < 6" ;
				 PreparedStatement ps = conn.prepareStatement(sql2);
				 ps.setInt(1,  di.parentid);
				 rs = ps.executeQuery();
				 while(rs.next()) { // each user defined name
					 int viewid = rs.getInt(1);
						 if (viewid == DeviceInfo.UD1_NAME) {
							 di.setUdName(1, rs.getString(2));
						 }
						 else if (viewid == DeviceInfo.UD2_NAME) {
							 di.setUdName(2, rs.getString(2));
						 }
						 else if (viewid == DeviceInfo.UD3_NAME) {
							 di.setUdName(3, rs.getString(2));
						 }
						 else if (viewid == DeviceInfo.UD4_NAME) {
							 di.setUdName(4, rs.getString(2));
						 }
						 else if (viewid == DeviceInfo.UD5_NAME) {
							 di.setUdName(5, rs.getString(2));
						 }
						 else if (viewid == DeviceInfo.UD6_NAME) {
							 di.setUdName(6, rs.getString(2));
						 }
						 else {
							 logger.debug("INVALID viewid error");
						 }
				 }
				rs.close();
				ps.close();

				di.childPingTid = 0;
				di.childBwTid = 0;

				// Only the first link row is checked, and parentPortId is set only when that
				// parent's desctype is exactly "Port".
				rs = stmt.executeQuery("SELECT dl.parent, d.desctype  from descriptor as d, desclink as dl where dl.parent=d.DescId and dl.child=" + di.parentid);
				if(rs.next()) { 
					// this might be a port or an instrument!
					if (rs.getString(2).equals("Port")) {
						di.parentPortId = rs.getInt(1);
					}
				}
				rs.close();

				// A parentPortId of 0 means no parent port, so the threshold lookup is skipped.
				if (di.parentPortId != 0) {
					rs = stmt.executeQuery("SELECT threshid from threshold where descid=" + di.parentPortId);
					if(rs.next()) { 
						di.parentPortBwTid = rs.getInt(1);
					}
					rs.close();
				}

				// Now get the parentports port number and parent switch name
				int port = 0;
				int switchId = 0;
				sb = new StringBuilder();
				sb.append("select pd.portno , dl.parent ");
				sb.append("from portdesc as pd, desclink as dl ");
				sb.append("where pd.descid=");
				sb.append(di.parentPortId);
				sb.append(" and dl.child=");
				sb.append(di.parentPortId);
				
				rs = stmt.executeQuery(sb.toString());
				if(rs.next()) { 
					 port = rs.getInt(1);
					 switchId = rs.getInt(2);
				}
				rs.close();
				

				// GET switch DEVICE parent...
				sb = new StringBuilder();
				sb.append("select ipaddress from ifdesc as ifd, desclink as dl, descriptor as d ");
				sb.append("where dl.parent=");
				sb.append(switchId);
				sb.append(" and dl.child=d.descid ");
				sb.append(" and d.desctype='if' ");
				sb.append(" and ifd.descid=dl.child ");
				rs = stmt.executeQuery(sb.toString());
				if(rs.next()) { 
					di.name = di.name + "  (port " + port +" of " + rs.getString(1) + ")";
				}
				rs.close();
			} // for each if device ... 


			stmt.close();
		} 
		 
		 catch(SQLException ex) {
			 logger.error(NhmUtils.getExceptionStackLines("error: " + ex.toString(), ex, 15));
		 }	
		 catch(Exception ex) {
			 logger.error(NhmUtils.getExceptionStackLines("error: " + ex.toString(), ex, 15));
		 }

		 return diList;
	}


}
