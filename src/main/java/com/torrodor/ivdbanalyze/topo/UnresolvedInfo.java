package com.torrodor.ivdbanalyze.topo;

import com.torrodor.intravue.ChildInfo;
import com.torrodor.intravue.topology.IntravueNetworkInfo;
import com.torrodor.intravue.topology.IntravueTopology;
import com.torrodor.ivdbanalyze.DeviceInfo;
import com.torrodor.ivdbanalyze.NhmLog;
import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MonitorLogger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

/**
 * Lookups around the network's ifdesc record whose IpAddress is 'unresolved', and the children
 * linked below it.
 */
public class UnresolvedInfo {
	
	/*
	 * return the children of the "Unknown n/a" 
	 * These ChildInfo records represent "unknown ports" 
	 * which should go into port projects.
	 */
	public static ArrayList<ChildInfo> getChildren(MysqlConnection conn, IntravueNetworkInfo nwinfo, IntravueTopology topo, MonitorLogger logger) {
		// The id is 0 when no record is found or the query fails. Unlike getConnectedChildren, it
		// is passed on to topo even then.
		int unresolvdedDescid = getUnresolvedDescid(conn,  nwinfo.networkId, logger);
		ArrayList<ChildInfo> childlist = topo.getChildrenOfDescid(unresolvdedDescid);
		return childlist;
	}
	
	/*
	 * return the connected children of the "Unknown n/a" 
	 * These ChildInfo records represent "unknown ports" 
	 * which should go into port projects.
	 */
	public static ArrayList<ChildInfo> getConnectedChildren(MysqlConnection conn, IntravueNetworkInfo nwinfo, HashMap<Integer, Integer> stateMap, IntravueTopology topo, MonitorLogger logger) {
		ArrayList<ChildInfo> connectedlist = new ArrayList<ChildInfo>();
		
		int unresolvdedDescid = getUnresolvedDescid(conn,  nwinfo.networkId, logger);
		// 0 means no unresolved record was found or the query failed; in that case an empty list
		// is returned.
		if (unresolvdedDescid != 0) {
			ArrayList<ChildInfo> childlist = topo.getChildrenOfDescid(unresolvdedDescid);
			int uConn_state = 1;    // unknown connected
			int vConn_state = 11;   // verified connected

			// now determine if any of these Children are connected.
			for (ChildInfo cinfo : childlist) {
				// Children with no entry in stateMap are treated as not connected.
				if (stateMap.containsKey(cinfo.descid)) {
					Integer iState = stateMap.get(cinfo.descid);
					int state = iState.intValue();
					// 1 and 11 are the connected states, the same codes used in
					// NetworkConnectionStats.
					if (state == uConn_state || state == vConn_state) {
						connectedlist.add(cinfo);
					}
				}
			}
		}
		return connectedlist;
	}
	
	/*
	 * Thins method returns the a list of connected devices directly
	 * attached start from the unresolved n/a device.
	 * The input nwDeviceMap is assumed to already have been constructed by the caller.
	 * If it is not properly constructed, this method will return no results.... no connectd device
	 * 
	 * The methos works by searching the Unresoslved group for child ports.
	 * It then walks down the table searching for device records which are the children of these ports.
	 * It looks up the device record and determines if the device is connected or not.
	 * If it is disconnected, it is not added to the return list.
	 */
	public static ArrayList<DeviceInfo> getConnectedChildren2(MysqlConnection conn, IntravueNetworkInfo nwinfo, HashMap<Integer, DeviceInfo> nwDeviceMap, IntravueTopology topo, Logger logger) {
		ArrayList<DeviceInfo> connectedlist = new ArrayList<DeviceInfo>();
		// A null logger or topo gives an empty list; nwinfo and nwDeviceMap are not checked.
		if (logger == null) {
			System.out.println("logger is null");
			return connectedlist;
		}
		if (topo == null) {
			System.out.println("topo is null");
			return connectedlist;
		}
		
		// This starts from the ifdesc descid itself, not its link parent, so the walk begins one
		// level lower than in getConnectedChildren.
		int unresolvdedIfDescid = getUnresolvedIfDescid(conn,  nwinfo.networkId, logger);
		// then that returns IfDesc child of port of n/a.... so that must be found in the topo
		if (unresolvdedIfDescid != 0) {
			NhmLog.error("DEBUG XXX unresolvdedIfDescid " + unresolvdedIfDescid);
			ArrayList<ChildInfo> childlist = topo.getChildrenOfDescid(unresolvdedIfDescid);
			// we should find all the ChildInfo connected to this one which are also children, pointed to by this Ifdesc record
			for (ChildInfo cinfo : childlist) {
				// each port may be the parent of more than one device that has had its ip overwritten because its the one actually connected
				// there can be and probably is only one but for now we'll loop over all...
				ArrayList<ChildInfo> childlist2 = topo.getChildrenOfDescid(cinfo.descid);
				// Only grandchildren found in nwDeviceMap with connected set are returned; the
				// others are skipped.
				for (ChildInfo cinfo2 : childlist2) {
					if(nwDeviceMap.containsKey(cinfo2.descid)) {
						DeviceInfo di = nwDeviceMap.get(cinfo2.descid);
						if (di.connected) {
							connectedlist.add(di);
						}
					}
				}
			}
		}
		return connectedlist;
	}
	
	/*
	 * Count the number of children of the n/a device. we'll find it and return its children
	 */
	public static int getChildCount(MysqlConnection conn, IntravueNetworkInfo nwinfo, IntravueTopology topo, Logger logger) {
		// Counts the children of the unresolved ifdesc, not of the parent that getChildren uses.
		int unresolvdedDescid = getUnresolvedIfDescid(conn,  nwinfo.networkId, logger);
		// then that returns IfDesc child of port of n/a.... so that must be found in the topo
		ArrayList<ChildInfo> childlist = topo.getChildrenOfDescid(unresolvdedDescid);
		return childlist.size();
	}
	
	/*
	 * Determine the n/a DeviceDesid using SQL ..
	 */
	private static int getUnresolvedDescid(MysqlConnection conn, int nwid, MonitorLogger logger) {
		// Returns 0 when no row matches or the query throws. If several rows match, the first one
		// wins, and without ORDER BY the row order is not fixed.
		int id = 0;
		try (Statement stmt2 = conn.createStatement()) { // closed, with its result set, on every path
			// Selects the link parent of the ifdesc whose IpAddress is 'unresolved', limited to
			// this network.
			ResultSet rs = stmt2.executeQuery("SELECT dl.parent from ifdesc as ifd , descriptor as d, desclink as dl where ifd.IpAddress='unresolved' and ifd.descid=d.descid and ifd.descid=dl.child and d.NetworkId=" + nwid);
			if(rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			stmt2.close();
		}
		catch (SQLException se) {
			NhmLog.error("getUnresolvedDescid SqlException: " + se.toString());
		}
		return id;
	}
	
	/*
	 * Determine the descid of the unresolved ifdesc record of the network using SQL.
	 */
	private static int getUnresolvedIfDescid(MysqlConnection conn, int nwid, Logger logger) {
		// Same rules as getUnresolvedDescid, except that the ifdesc descid itself is returned.
		int id = 0;
		try (Statement stmt2 = conn.createStatement()) { // closed, with its result set, on every path
			ResultSet rs = stmt2.executeQuery("SELECT ifd.descid from ifdesc as ifd , descriptor as d, desclink as dl where ifd.IpAddress='unresolved' and ifd.descid=d.descid and ifd.descid=dl.child and d.NetworkId=" + nwid);
			if(rs.next()) {
				id = rs.getInt(1);
			}
			rs.close();
			stmt2.close();
		}
		catch (SQLException se) {
			NhmLog.error("getUnresolvedDescid SqlException: " + se.toString());
		}
		return id;
	}

}
