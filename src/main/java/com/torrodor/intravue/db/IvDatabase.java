/*
 * Reads one event row by id through a prepared statement, with statement and result set closed by
 * try-with-resources. Any SQL error is passed on to the caller.
 */
package com.torrodor.intravue.db;

import com.torrodor.mysql.MysqlConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IvDatabase
{
	// the event with this id, or null when there is none
	public static IvEvent getEvent(MysqlConnection conn, long eventid) throws SQLException
	{
		try (PreparedStatement ps = conn.prepareStatement("SELECT EventId, DescId, Occurred, IpAddress, Description, Type, Class FROM event WHERE EventId = ?"))
		{
			ps.setLong(1, eventid);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return null;
				// Columns are read by position, so the SELECT list order must match the IvEvent
				// constructor parameters.
				return new IvEvent(rs.getInt(1), rs.getInt(2), rs.getTimestamp(3), rs.getString(4), rs.getString(5), rs.getInt(6), rs.getInt(7));
			}
		}
	}
}
