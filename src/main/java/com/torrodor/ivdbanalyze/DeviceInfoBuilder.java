/*
 * Builds a map of pinged devices, keyed by the descriptor id of each interface's parent, then
 * fills each entry from further MySQL lookups. These give name and flags, user-defined view names,
 * ping and bandwidth thresholds, ports, an upstream port and uplink threshold, MAC vendor markers,
 * and whether a WAP sits two links up. fixVerifiedFlagForRedboxesInMap expects a map built this
 * way, since it looks devices up by the same parent id.
 */
package com.torrodor.ivdbanalyze;

import com.torrodor.mysql.MysqlConnection;
import com.torrodor.utils.MacAddress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.Logger;

public class DeviceInfoBuilder {

    /**
     * The first query joins each pinged interface to its desclink parent and that parent's
     * descriptor. Columns 4, 7, 8, 6, 1 and 2 go to the DeviceInfo constructor in that order.
     * Per-entry lookups run through stmt, except the WAP check, which uses stmt2. Any exception is
     * logged and the partly built map is returned.
     */
    public static HashMap<Integer, DeviceInfo> getDeviceInfo(MysqlConnection conn, Logger logger) {
        HashMap<Integer, DeviceInfo> diMap = new HashMap<Integer, DeviceInfo>();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            sb.append("ifd.DescId, ");
            sb.append("dl1.parent, ");
            sb.append("dl1.parent, ");
            sb.append("ifd.ipaddress, ");
            sb.append("d.desctype, ");
            sb.append("d.networkid, ");
            sb.append("ifd.macAddress, ");
            sb.append("ifd.netmask, ");
            sb.append("ifd.pingtime ");
            sb.append("from ifdesc as ifd, desclink as dl1, descriptor as d ");
            sb.append(" where ifd.IfWasPinged=1 ");
            sb.append(" and ifd.DescId = dl1.child ");
            sb.append(" and dl1.parent = d.DescId  ");
            int parentParentId = 0;
            Statement stmt = conn.createStatement();
            Statement stmt2 = conn.createStatement();
            try (stmt; stmt2) { // closed, with their result sets, on every path
            ResultSet rs = stmt.executeQuery(sb.toString());
            while (rs.next()) {
                DeviceInfo di = new DeviceInfo(rs.getString(4), rs.getString(7), rs.getString(8), rs.getInt(6),
                        rs.getInt(1), rs.getInt(2));
                // A ping time of 0 marks the device connected. Entries are keyed by parent id, so
                // when one parent has several pinged interfaces, the last row read replaces the
                // earlier ones.
                if (rs.getLong(9) == 0) {
                    di.connected = true;
                }
                diMap.put(rs.getInt(2), di);
            }
            rs.close();
            Iterator it = diMap.keySet().iterator();
            int noBwCount = 0;
            while (it.hasNext()) {
                Integer parent = (Integer) it.next();
                DeviceInfo di = diMap.get(parent);
                //get dev parent name and flags
                rs = stmt.executeQuery("SELECT name, verified, autoConnect, isWireless, location from devicedesc where descid = "
                        + di.parentid);
                if (rs.next()) {
                    String name = rs.getString(1);
                    // A name of "no name" is stored as empty. Any non-zero flag column counts as
                    // true, and the isWireless column sets isWAP.
                    if (name.equals("no name")) {
                        name = "";
                    }
                    di.setName(name);
                    if (rs.getInt(2) != 0) {
                        di.verified = true;
                    }
                    if (rs.getInt(3) != 0) {
                        di.autoConnect = true;
                    }
                    if (rs.getInt(4) != 0) {
                        di.isWAP = true;
                    }
                    di.location = rs.getString(5);
                }
                rs.close();
                // Only view ids 3 to 8 are fetched, and each is matched against the UDn_NAME
                // constants. An id matching none of them is logged.
                String sql2 = "SELECT viewid, viewname FROM deviceview as dv, devicedesc as dd where dd.descid = ? AND "
                        + "dd.deviceid=dv.deviceid and viewid>2 and viewid < 9";
                PreparedStatement ps = conn.prepareStatement(sql2);
                ps.setInt(1, di.parentid);
                rs = ps.executeQuery();
                while (rs.next()) {
                    int viewid = rs.getInt(1);
                    String name = rs.getString(2);
                    if (viewid == DeviceInfo.UD1_NAME) {
                        di.setUdName(1, name);
                    } else if (viewid == DeviceInfo.UD2_NAME) {
                        di.setUdName(2, name);
                    } else if (viewid == DeviceInfo.UD3_NAME) {
                        di.setUdName(3, name);
                    } else if (viewid == DeviceInfo.UD4_NAME) {
                        di.setUdName(4, name);
                    } else if (viewid == DeviceInfo.UD5_NAME) {
                        // An empty or null fifth name falls back to vendorName as it stands now.
                        // That is before the "<no mac>"/"<unknown mac>" marking further down in
                        // this same pass.
                        if (name != null && !name.isEmpty()) {
                            di.setUdName(5, name);
                        } else {
                            di.setUdName(5, di.vendorName);
                        }
                    } else if (viewid == DeviceInfo.UD6_NAME) {
                        di.setUdName(6, name);
                    } else {
                        NhmLog.error("getDeviceInfo: invalid viewid = " + viewid + " ip " + di.ipAddress + " desic " + di.childid);
                    }
                }
                rs.close();
                ps.close();
                //get threshold ids, ping and bw
                rs = stmt.executeQuery("SELECT t.threshid, adj.tpl from threshold as t, adjthr as adj where descid=" + di.childid + " and t.threshid=adj.threshid ");
                while (rs.next()) {
                    // Template 7 gives the interface's ping threshold and template 5 its bandwidth
                    // threshold. If several rows share a template, the last one read wins.
                    if (rs.getInt(2) == 7) {
                        di.childPingTid = rs.getInt(1);
                    } else if (rs.getInt(2) == 5) {
                        di.childBwTid = rs.getInt(1);
                    }
                }
                rs.close();
                //get ports, find if this is a switch
                sb = new StringBuilder();
                sb.append("SELECT ds.descid, pd.PortNo, pd.IsUplinkPort, t.ThreshId, pd.speed from desclink, descriptor as ds, portdesc as pd, threshold as t ");
                sb.append(" where parent=");
                sb.append(di.parentid);
                sb.append(" and child=ds.descid and ds.desctype='port' ");
                sb.append(" and pd.DescId=child ");
                sb.append(" and t.descid=ds.descid ");
                // Each port under the device becomes a PortInfo. A single uplink port is enough to
                // flag the device as a switch.
                rs = stmt.executeQuery(sb.toString());
                while (rs.next()) {
                    int descid = rs.getInt(1);
                    int portno = rs.getInt(2);
                    int isuplink = rs.getInt(3);
                    int threshid = rs.getInt(4);
                    di.ports.add(new PortInfo(descid, portno, threshid, rs.getInt(5), isuplink));
                    if (isuplink != 0) {
                        di.isSwitch = true;
                    }
                }
                rs.close();
                //get parent info (port/ a switch)
                rs = stmt.executeQuery("SELECT dl.parent, d.desctype "
                        + " from descriptor as d, desclink as dl where dl.parent=d.DescId and dl.child="
                        + di.parentid);
                if (rs.next()) {
                    // Only an exact, case-sensitive "Port" type sets parentPortId. The bandwidth
                    // lookup below runs only when that id is non-zero.
                    if (rs.getString(2).equals("Port")) {
                        di.parentPortId = rs.getInt(1);
                    }
                }
                rs.close();
                //if we found a parent port get it's bandwidth tid
                if (di.parentPortId != 0) {
                    rs = stmt.executeQuery("SELECT threshid from threshold where descid=" + di.parentPortId);
                    if (rs.next()) {
                        di.parentPortBwTid = rs.getInt(1);
                    }
                    rs.close();
                }

                sb = new StringBuilder();
                sb.append("SELECT t.threshid ");
                sb.append("from portdesc as pd, desclink as dl, threshold as t ");
                sb.append("where dl.parent = ");
                sb.append(di.parentid);
                sb.append(" ");
                sb.append("and pd.descid = dl.child ");
                sb.append("and pd.isUplinkPort=1 ");
                sb.append("and t.descid=pd.descid");
                // The threshold of the first uplink port returned becomes switchUplinkBwTid. If no
                // row comes back, the field is left unchanged.
                rs = stmt.executeQuery(sb.toString());
                if (rs.next()) {
                    di.switchUplinkBwTid = rs.getInt(1);
                }
                rs.close();
                //mark devices without a mac or with an unknown mac vendor
                if (di.macAddress.isEmpty()) {
                    di.setVendorName("<no mac>");
                } else {
                    MacAddress mac = new MacAddress(di.macAddress);
                    String code = mac.getVendorCode();
                    if (code.isEmpty()) {
                        di.setVendorName("<unknown mac>");
                    }
                }
                //now see if we're connected to a WAP
                if (di.parentid != 0) {
                    // Climbs two desclink levels from the device: first to its parent, then to
                    // that parent's parent. If that ancestor is a device in the map with isWAP
                    // set, this device counts as wireless. This loop sets isWAP on that entry only
                    // when the entry's own turn comes, so the result depends on HashMap iteration
                    // order.
                    ResultSet rs2 = stmt2.executeQuery("select dl1.parent, dl2.Parent from desclink as dl1, desclink as dl2 where "
                            + "dl1.child=" + di.parentid + " and dl1.Parent=dl2.child");
                    if (rs2.next()) {
                        int parent2 = rs2.getInt(2);
                        if (diMap.containsKey(parent2)) {
                            DeviceInfo parentDi = diMap.get(parent2);
                            if (parentDi.isWAP) {
                                di.isWirelessDevice = true;
                            }
                        }
                    }
                    rs2.close();
                }
            }
            stmt.close();
            stmt2.close();
            }
        } catch (SQLException ex) {
            NhmLog.error("getDeviceInfo SQLException: " + ex.getMessage());
            ex.printStackTrace();
        } catch (Exception ex) {
            NhmLog.error("getDeviceInfo Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
        return diMap;
    }

    private static int getNextSwitchOfPort(MysqlConnection conn, int descid, Logger logger) {
        int parentPortDescid = 0;
        if (descid == 0) {
            return parentPortDescid;
        }
        try {
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT desctype FROM descriptor WHERE descid=" + descid);
            if (rs.next()) {
                if (rs.getString(1).equals("D")) {
                }
            }
        } catch (SQLException ex) {
            NhmLog.error("getNextSwitchOfPort SQL exception: " + ex.toString());
            ex.printStackTrace();
            return -1;
        }

        return 1;
    }

    /**
     * Finds interfaces whose address contains a dash and rewrites the dashes as dots, so a-b-c-d
     * becomes a.b.c.d. It then looks up the interface holding that address and uses the first
     * match's desclink parent as the map key, where hasRedBox is set. Misses are logged. An
     * SQLException is logged and ends the pass.
     */
    public static void fixVerifiedFlagForRedboxesInMap(MysqlConnection conn, HashMap<Integer, DeviceInfo> map, Logger logger) {
        try {
            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery("SELECT descid, ipaddress FROM ifdesc where ipaddress like '%-%' ");
            while (rs.next()) {
                int id = rs.getInt(1);
                String ip = rs.getString(2);
                String realIp = ip.replace('-', '.');
                PreparedStatement stmt2 = conn.prepareStatement("SELECT descid, parent FROM ifdesc, desclink where ipaddress like ? AND descid=child");
                stmt2.setString(1, realIp);
                ResultSet rs2 = stmt2.executeQuery();
                if (rs2.next()) {
                    int realId = rs2.getInt(2);
                    if (map.containsKey(realId)) {
                        DeviceInfo di = map.get(realId);
                        di.hasRedBox = true;
                    } else {
                        logger.error("fixVerifiedFlagForRedboxesInMap: did not find a 'real' descid for redbox descid " + id);
                    }
                } else {
                    logger.error("fixVerifiedFlagForRedboxesInMap: did not find a descid for redbox ip " + ip);
                }
                rs2.close();
                stmt2.close();
            }
            rs.close();
            stmt.close();
        } catch (SQLException se) {
            logger.error("fixVerifiedFlagForRedboxesInMap SqlException: " + se.toString());
        }
    }
}
