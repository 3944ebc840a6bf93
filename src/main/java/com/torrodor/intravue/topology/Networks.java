package com.torrodor.intravue.topology;

import com.torrodor.mysql.MysqlConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

public class Networks
{
	/**
	 * The state of each device (descriptor id): 10 when verified, plus 1 when connected (PingTime 0).
	 * So 0 unknown disconnected, 1 unknown connected, 10 verified disconnected, 11 verified connected.
	 */
	public HashMap<Integer, Integer> getConnectionVerifiedStateForAllDevices(MysqlConnection conn) throws SQLException
	{
		HashMap<Integer, Integer> states = new HashMap<>();
		try (Statement stmt = conn.createStatement();
			 ResultSet rs = stmt.executeQuery("SELECT dl.parent, dd.verified, ifd.pingtime FROM ifdesc AS ifd "
					 + "JOIN desclink AS dl ON dl.child = ifd.descid JOIN descriptor AS d ON d.descid = dl.parent AND d.desctype = 'D' "
					 + "LEFT JOIN devicedesc AS dd ON dd.descid = dl.parent WHERE ifd.ifwaspinged = 1"))
		{
			while (rs.next())
				states.put(rs.getInt(1), (rs.getInt(2) != 0 ? 10 : 0) + (rs.getLong(3) == 0 ? 1 : 0));
		}
		return states;
	}
}
