package com.torrodor.dsbsvr.utility;

import java.sql.Connection;
import java.sql.DriverManager;

public class JooqUtil
{
	// a new connection outside the pool, or null with the reason appended to errors
	public static Connection getConnection(String user, String password, String db, String host, StringBuilder errors)
	{
		try
		{
			return DriverManager.getConnection("jdbc:mariadb://" + host + ":3306/" + db, user, password);
		}
		catch (Exception e)
		{
			errors.append("getConnection: ").append(e.getMessage());
			return null;
		}
	}
}
