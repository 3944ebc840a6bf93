/*
 * Lazily builds one shared HikariCP data source for the local MariaDB database and hands the same
 * instance to every caller until it is closed. All state is static, so every caller shares the
 * pool, its config and its JMX proxy. Database credentials come from the server properties each
 * time the pool is built. After a build, a JMX proxy to the pool's statistics is created.
 * closePool shuts the pool and clears it, so the next getIntravueConnection builds a fresh one.
 */
package com.torrodor.dsbsvr.hikariCP;

import com.torrodor.dsbsvr.server.DashboardServer;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

public class ConnectionPool 
{
	/**
	 * Null until the first successful build and again after closePool; a null or closed value
	 * makes the next getter call rebuild.
	 */
	static private HikariDataSource hikariDataSource = null;
	/**
	 * URL, driver and sizing are fixed once in the static block below, while username and password
	 * are overwritten on every rebuild.
	 */
	static private HikariConfig config = new HikariConfig();
	static private boolean debug = false;
	private final static int IV_POOL_MAX_SIZE = 5;
	/**
	 * Stays null until a pool has been built and its object name parsed.
	 */
	static private HikariPoolMXBean poolProxyIvDashboard ; 

	//////////////////Hikari connection pool configuration///////////
	static
	{
		//this configuration has to be better defined somehow to utilize different devices in different environments
		config.setJdbcUrl( "jdbc:mariadb://127.0.0.1:3306/intravue" );
		config.setDriverClassName("org.mariadb.jdbc.Driver");
		// the account is the setting db.user, db.password of dashboard.properties, set when the pool is made
		config.setPoolName("wbcIvPool");
		config.setMaximumPoolSize(IV_POOL_MAX_SIZE);
		config.setMinimumIdle(1);
		// MBean registration is what lets initializeHikariIvDashboard find the pool on the
		// platform MBean server.
		config.setRegisterMbeans(true);
	}
	
	public ConnectionPool() 
	{
	}
	
	public static DataSource getIntravueConnection( Logger logger ) 
	{
		if ( hikariDataSource == null || hikariDataSource.isClosed() )
		{
			try
			{
				config.setUsername( DashboardServer.getSvrProperties().getProperty("db.user") );
				config.setPassword( DashboardServer.getSvrProperties().getProperty("db.password") );
				hikariDataSource = new HikariDataSource( config );
				logger.info("getIntravueConnection datasource created, max size " + config.getMaximumPoolSize() );
				initializeHikariIvDashboard(logger);
				return hikariDataSource;
			} catch ( Exception e)
			{
				logger.fatal( "getIntravueConnection: Exception message > " + e.getMessage() + " + cause > " + e.getCause() );
				// Callers must handle null; the field is left unchanged, so the next call retries
				// the build.
				return null;
			}
		}
		if ( debug) logger.debug("getIntravueConnection: ds returned.");
		return hikariDataSource;
	}
	
	public static void closePool(Logger logger )
	{
		if( hikariDataSource != null)
		{
			if ( !hikariDataSource.isClosed() )
				hikariDataSource.close();
			hikariDataSource = null;
			logger.info("ConnectionPool: pool closed and released."); 
		}
	}
	
	/**
	 * Make the MBean proxy available to other classes
	 * @param logger
	 */
	private static void initializeHikariIvDashboard(Logger logger) 
	{
		//Creating our MXBean instance
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		ObjectName poolName;
		try 
		{
			// Hikari registers its pool MBean under this type with the pool name in parentheses,
			// here giving "Pool (wbcIvPool)".
			poolName = new ObjectName("com.zaxxer.hikari:type=Pool (" + hikariDataSource.getPoolName() + ")");
		} catch (MalformedObjectNameException e)
		{
			logger.error("initializeHikariIvDashboard:MalformedObjectNameException " + e.getMessage() );
			e.printStackTrace();
			return;
		}
		poolProxyIvDashboard = JMX.newMXBeanProxy(mBeanServer,poolName,HikariPoolMXBean.class);
	}

	/**
	 * Returns null before any pool has been built.
	 */
	public static HikariPoolMXBean getPoolProxyIvDashboard() {
		return poolProxyIvDashboard;
	}

	
}
