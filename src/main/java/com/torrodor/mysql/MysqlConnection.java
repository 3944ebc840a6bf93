/*
 * Keeps the database name and credentials from construction. getConnection(host) must succeed
 * before the statement methods are used, because they call the stored connection directly. close
 * releases that connection and resets it to null, so getConnection can be called again.
 */
package com.torrodor.mysql;

import com.torrodor.dsbsvr.utility.JooqUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection to a MariaDB/MySQL database.
 */
public class MysqlConnection
{
	private final String db;
	private final String user;
	private final String password;
	private Connection connection;

	public MysqlConnection(String db, String user, String password)
	{
		this.db = db;
		this.user = user;
		this.password = password;
	}

	public boolean getConnection(String host)
	{
		// The StringBuilder is not kept, so the boolean result is the only sign of failure that
		// callers get.
		connection = JooqUtil.getConnection(user, password, db, host, new StringBuilder());
		return connection != null;
	}

	public Statement createStatement()
	{
		try
		{
			// A call made before a successful getConnection reaches a null connection and throws
			// NullPointerException.
			return connection.createStatement();
		}
		catch (SQLException e)
		{
			// This wraps SQLException in an unchecked exception, whereas prepareStatement lets
			// SQLException reach its caller.
			throw new IllegalStateException("createStatement: " + e.getMessage(), e);
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return connection.prepareStatement(sql);
	}

	public void close()
	{
		try
		{
			if (connection != null)
				connection.close();
		}
		catch (SQLException e)
		{
			// already closed
		}
		// The field is cleared even when close throws, so a later close does nothing.
		connection = null;
	}
}
