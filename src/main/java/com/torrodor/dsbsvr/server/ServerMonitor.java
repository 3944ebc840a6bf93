/*
 * Runs a background loop that logs database connection usage. In each pass it re-reads the
 * dashboard properties when the properties file has changed, and logs the MySQL per-user
 * connection count when it differs from the last pass. It also stores the processlist count in
 * DashboardServer and can log HikariCP pool figures. The constructor fetches the pool proxy and
 * sets a shared id, and run() is meant to run on its own thread. kill() and stopRun() end the
 * loop, and the static flags let other code ask whether a monitor is running. Errors inside a pass
 * are logged and the loop goes on.
 */
package com.torrodor.dsbsvr.server;

import com.torrodor.dsbsvr.hikariCP.ConnectionPool;
import com.torrodor.dsbsvr.utility.MysqlUtilities;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

/**
 * Class ServerMonitor. Monitors database connection usage.
 */
public class ServerMonitor implements Runnable
{
	/**
	 * Holds 1 while run() is in its loop and 0 otherwise. It is static, so isRunning() answers for
	 * the class, not for one instance; kill() and the finally block of run() set it back to 0.
	 */
	static volatile int runFlag = 0;
	/**
	 * Only stopRun() assigns it in this class, so once it is set, any later run() here leaves the
	 * loop before its first pass.
	 */
	static volatile boolean stopCalled = false;
	private volatile Thread runThread = null; // the thread in run(), interrupted by kill()
	/**
	 * True while a pass is doing its work and false while it sleeps; isBusy() reads it.
	 */
	boolean busyFlag = false;
	Logger logger;
	DashboardServer dashboardServer;
	private static DateFormat dateFormat = new SimpleDateFormat("dd HH:mm:ss");
	// time the properties were last read
	long propsLastModified = 0;
	
	/**
	 * Set from monitor.processlist. When the Hikari line is not logged, this flag enables a
	 * shorter line with the processlist and per-user counts instead.
	 */
	boolean monitorProcesslist = false;
	/**
	 * Turned on when monitor.hikari is "true" or "1", and only when the pool proxy exists; nothing
	 * in this class turns it back off.
	 */
	boolean monitorHikari = false;
	
	/**
	 * HikariCP pool statistics bean, fetched once in the constructor; while it is null, pool
	 * figures are never logged.
	 */
	HikariPoolMXBean poolProxyIvDashboard = null;
		
	/**
	 * Target length of one pass in milliseconds, counting work plus sleep; monitor.sleeptime
	 * overrides it.
	 */
	long sleepTime = 10000;
	
	/**
	 * Static, so each new instance overwrites it and every instance logs under the id of the most
	 * recently constructed one.
	 */
	static String SM_id = "";  // initialized in constructor
	
	/**
	 * Snapshot of the server properties taken from DashboardServer at startup and after each
	 * reload; server.debug is read from it.
	 */
	private Properties svrProps = new Properties();

	/*==========================================================================================
	 * constructor
	 * 
	 * @param log4j logger
	 *=========================================================================================*/
	public ServerMonitor ( DashboardServer dashboardServer, Logger logger)
	{
		this.logger = logger;
		this.dashboardServer = dashboardServer; 
		// A null proxy is logged as fatal but construction continues, and pool figures are then
		// skipped.
		poolProxyIvDashboard = ConnectionPool.getPoolProxyIvDashboard();
		if ( poolProxyIvDashboard == null )
			logger.fatal("ServerMonitor: poolProxyIvDashboard is null");
		// make a unique id
		SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
	    Date date = new Date(System.currentTimeMillis());
	    // The id is the construction time as hour.minute.second, for example 14.05.09, so two
	    // monitors built in the same second share an id.
	    SM_id = sdf.format(date);
	}

	/*==========================================================================================
	 * run method
	 *=========================================================================================*/
	public void run() 
	{
		boolean debug = false;
		
		runThread = Thread.currentThread();
		runFlag = 1;
		// Reset so the reading below counts as the first. It is then stamped with the current
		// time, not the file's modification time, so only a file written after this moment
		// triggers a reload.
		propsLastModified = 0;
		DashboardServer.updateAppProperties(logger);
		updateMonitorProperties();
		propsLastModified = System.currentTimeMillis();
		logger.info("ServerMonitor properties read, last modified " + propsLastModified );
		svrProps = DashboardServer.getSvrProperties();
		
		// At startup debug becomes true only for the exact value "true". Any other non-empty value
		// logs a warning and reads the application properties once more, while a missing or empty
		// value just leaves debug false.
		if ( svrProps.getProperty("server.debug") != null && !svrProps.getProperty("server.debug").isEmpty() )
		{
			logger.debug("found server.debug");
			if ( svrProps.getProperty("server.debug").equals("true"))
				debug = true;
			else
			{
				logger.warn("ServerMonitor: server.debug is not true, debug is false");
				DashboardServer.updateAppProperties(logger);
				logger.info("ServerMonitor properties read, last modified " + propsLastModified );
			}
		}
		
		logger.info("ServerMonitor debug is set to  " + debug + " test = 6" );
		logger.info("ServerMonitor: monitorHikari enabled is " + monitorHikari);
		logger.info("ServerMonitor sleep time " + sleepTime);
	    runFlag = 1;
		logger.info("ServerMonitor run starting, id " + SM_id );
		
		// Last logged connection count; because it starts at "0", a first reading of "0" is not
		// logged.
		String savedConnectionCount = "0";
		
		try
		{		
			//--- log loop ---------------------------------------------------------------
			while (runFlag == 1 && !stopCalled) try
			{
				busyFlag = true;
				if ( debug)
					logger.debug("id (" + SM_id + ") start loop, sleeptime " + sleepTime );
				long start = System.currentTimeMillis();
				
				// Reloads when the file's modification time is later than the last reading; for
				// example, last read at 5000 and file written at 7000 triggers a reload. A missing
				// file yields 0, which is never greater than the stored time, so no reload
				// happens.
				if (propsLastModified < getPropertiesLastModified(svrProps,"ivDashboard/dashboard.properties",logger))
				{
					DashboardServer.updateAppProperties(logger);
					updateMonitorProperties();
					propsLastModified = System.currentTimeMillis();
					logger.info("properties read, last modified " + propsLastModified );
					svrProps = DashboardServer.getSvrProperties();
					// Unlike at startup, a reload sets debug straight from the property: anything
					// but "true", including a missing key, turns it off.
					debug = svrProps.getProperty("server.debug") != null && svrProps.getProperty("server.debug").equals("true");
					logger.info("debug is " + debug );  
				}
				
				if( debug) logger.debug("after check props");
				String count = getConnectionCount(logger);
				// Logged only on change, so a steady count produces one line; the error values
				// "-1" and "EX -2" are compared and logged the same way.
				if ( !count.equals(savedConnectionCount))
				{
					logger.info("connection count " + count);
					savedConnectionCount = count;
				}
				printPoolInformationIvDashboard(logger);
				
				long end = System.currentTimeMillis();
				// Sleeps for what is left of the pass: with sleepTime 10000 and a pass of 1200 ms,
				// the loop sleeps 8800.
				long newSleeptime = sleepTime - (end - start);
				if ( debug) 
					logger.debug("end loop, dur + " + (end - start) + " S = " + newSleeptime);
				
				busyFlag = false;
				// A pass longer than sleepTime gives a negative value, which is replaced by a
				// fixed 10000 ms rather than by sleepTime.
				if ( newSleeptime < 0)
					newSleeptime = 10000;
				if ( debug) logger.debug("sleep " + newSleeptime );
				Thread.sleep(newSleeptime);
			}
			catch ( InterruptedException e)
			{
				logger.error("ServerMonitor run (" + SM_id + "): InterruptedException " + e.getMessage());
				logger.error( WbcUtilities.getExceptionStackLines(e, 40));
			}
			catch ( Exception e)
			{
				logger.error("ServerMonitor run(" + SM_id + "): Exception " + e.getMessage());
				logger.error( WbcUtilities.getExceptionStackLines(e, 40));
			}  // end try/catch
		}
		catch ( Exception e)
		{
			logger.error("ServerMonitor (" + SM_id + ") Other Exception " + e.getMessage());
			logger.error( WbcUtilities.getExceptionStackLines(e, 40));
		}
		finally
		{
			// Cleared on every exit from the loop, so isRunning() turns false even when the loop
			// ends through an exception.
			runFlag = 0;
			logger.debug("ServerMonitor (" + SM_id + "): Run in finally.  ServerMonitor:  HAS STOPPED. Note: happens after delay when war redeployed.");
		}
	}   // end run
	
	/*==========================================================================================
	 * Get count of connections visible on MySql in processlist
	 * Note: doesn't give total connection for a user.
	 * @return count of connections or negative error number
	 *=========================================================================================*/
	private String getConnectionCount ( Logger logger )
	{
		// Returns text rather than a number. On success it is the text field of the ErrorInfoIv,
		// which carries the count; it is "-1" when the query reports a failure and "EX -2" when it
		// throws, and run() compares these strings.
		String connectionCount = "0";
		try
		{
			ErrorInfoIv errorInfoCount = MysqlUtilities.getMysqlConnectionsPerUser(DashboardServer.getMysqlCommand(), logger);
			if ( errorInfoCount.isOK())
				connectionCount = errorInfoCount.getErrorText();
			else
				connectionCount = "-1";
		}
		catch ( Exception e)
		{
			logger.error( WbcUtilities.getExceptionStackLines("getConnectionCount Exception " + e.toString(), e, 15));
			connectionCount = "EX -2";
		}
		return connectionCount;
	}

	/*==========================================================================================
	 * Logs the pool size
	 *=========================================================================================*/
	private void printPoolInformationIvDashboard( Logger logger )
	{
		Date thisDate = new Date();
		// Fixed to true, so the three trace lines below always go to the logger at debug level,
		// whatever server.debug says.
		boolean debug = true;
		String plCount = "";
		try
		{
			
			// The processlist count is queried in each pass, whatever the monitor flags, and
			// stored in DashboardServer with "-1" on failure. The per-user count below is queried
			// again, separately from getConnectionCount().
			ErrorInfoIv errorInfoPL = MysqlUtilities.getMysqlProcesslistCount(DashboardServer.getMysqlCommand(), logger);
			if ( debug ) logger.debug("printPoolInformationIvDashboard:getMysqlProcesslistCount > " + errorInfoPL.toString());
			if ( errorInfoPL.isOK())
				plCount = errorInfoPL.getErrorText();
			else
				plCount = "-1";
			
			DashboardServer.setProcesslistCount(plCount);
			
			ErrorInfoIv errorInfoCount = MysqlUtilities.getMysqlConnectionsPerUser(DashboardServer.getMysqlCommand(), logger);
			if ( debug ) logger.debug("printPoolInformationIvDashboard:getMysqlConnectionsPerUser > " + errorInfoCount.toString());
			
			// if the HikaricCP connection pool exists, log it also
			if (poolProxyIvDashboard != null && monitorHikari)
			{
				// get values
				int activeConnections = poolProxyIvDashboard.getActiveConnections();
				// Active, idle, waiting-thread and total counts are logged together with the
				// processlist and per-user results on one HCP line.
				int idleConnections = poolProxyIvDashboard.getIdleConnections();
				int threadsAwaitingConnection = poolProxyIvDashboard.getThreadsAwaitingConnection();
				int totalConnections = poolProxyIvDashboard.getTotalConnections();
				
				logger.debug("HCP = A [{}] I [{}] W [{}] T [{}] PL [{}] C [{}]", activeConnections, idleConnections, threadsAwaitingConnection,
						totalConnections, plCount, errorInfoCount.getErrorText());
			}
			// just get processlist
			else if ( monitorProcesslist)
			{
				// Reached only when the Hikari line is off or the pool proxy is null; C carries
				// the per-user result text whether or not that query succeeded.
				logger.debug(String.format("PL [%s] C [%s]", plCount, errorInfoCount.getErrorText()));
			}
			if ( debug ) logger.debug("printPoolInformationIvDashboard: done");
		}
		catch ( Exception e)
		{
			// Exceptions are logged and not rethrown, so a failure here does not end the pass.
			logger.error( WbcUtilities.getExceptionStackLines("printPoolInformationIvDashboard Exception " + e.toString(), e, 15));
		}
	
	}   // end printPoolInformationIvDashboard
	
	/*==========================================================================================
	 * Get the last time the properties file was changed
	 * @param logger: appender for log4j
	 * @return returns time file was modified as UTC, milliseconds
	 * @see DashboardServer.getIntravueHome()
	 *==========================================================================================*/
	private long getPropertiesLastModified ( Properties props, String propfilename, Logger logger ) 
	{
		// Returns 0 when the file is missing or the check throws, and run() then treats the file
		// as unchanged.
		long lastModified = 0;
		try
		{
			// The path is the server home directory joined with the relative name, which run()
			// passes as ivDashboard/dashboard.properties.
			String fullpath = DashboardServer.getIntravueHome()  + "/" + propfilename;
			File fProps = new File(fullpath);
			if ( !fProps.exists())
			{
				logger.error("prop file " + fProps.getAbsolutePath() + " does not exist !!");
			}
			else
				lastModified = fProps.lastModified();
		}
		catch ( Exception ex)
		{
			logger.fatal("getPropertiesLastModified Exception " + ex.toString());
		}
		return lastModified;
	}  // end getPropertiesLast Modified


	/*==========================================================================================
	 * Get HikariCP and monitor parms from properties file
	 *==========================================================================================*/
	private void updateMonitorProperties()
	{
		// hikaricp parms
		if ( poolProxyIvDashboard != null )
		{
			// if want to monitor
			String value = DashboardServer.getSvrProperties().getProperty("monitor.hikari");
			if ( value != null && !value.isEmpty())
			{
				if ( value.equals("true") || value.equals("1"))
					monitorHikari = true;	
			}
		} 
		else
			logger.warn( "ServerMonitor poolProxyIvDashboard is null." );

		// A missing or empty value keeps the previous sleep time, and a non-numeric value makes
		// parseLong throw NumberFormatException out of this method.
		String value = DashboardServer.getSvrProperties().getProperty("monitor.sleeptime");
		if ( value != null && !value.isEmpty())
		{
			sleepTime = Long.parseLong(value);	
		}

		// option to monitor processlist
		value = DashboardServer.getSvrProperties().getProperty("monitor.processlist");
		if ( value != null && !value.isEmpty())
		{
			// Unlike monitorHikari, this flag follows the property both ways; a missing or empty
			// key keeps the earlier setting.
			monitorProcesslist = value.equals("true") || value.equals("1");
			logger.info("ServerMonitor: monitorHikari monitorProcesslist " + monitorProcesslist );
		}
	}
	
	/*==========================================================================================
	 * stop running
	 *=========================================================================================*/
	public void kill()
	{
		logger.fatal("ServerMonitor (" + SM_id + ") kill called");
		// Clears the flag before interrupting, so when the interrupt wakes the sleeping loop its
		// condition fails and run() finishes. Without the interrupt, the stop would wait out the
		// current sleep.
		runFlag = 0;
		if (runThread != null)
			runThread.interrupt();
	}
	
	/*==========================================================================================
	 * flag stop run after this loop
	 *=========================================================================================*/
	public static void stopRun()
	{
		// Softer than kill(): there is no interrupt, so the loop ends only after its current
		// sleep, and because the flag is static it affects every instance.
		stopCalled = true;
	}
	/**
	 * flag whether running
	 *=========================================================================================*/
	public static boolean isRunning()
	{
		if ( runFlag == 1)
			return true;
		return false;
	}
	
	/*==========================================================================================
	 * flag whether busy
	 *=========================================================================================*/
	public boolean isBusy()
	{
		return busyFlag;
	}
	
	/*==========================================================================================
	 * id of sm that is running
	 *=========================================================================================*/
	public static String getServerMonitorId()
	{
		// Returns the id of the most recently constructed monitor, which need not be the one
		// inside run().
		return SM_id;
	}

	private ErrorInfoIv checkSnmpv3Lost( Logger logger)
	{
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		try (DSLContext dslIv = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL)) {
		} catch (Exception e) {
			errorInfoIv.makeError();
			errorInfoIv.setErrorText("checkSnmpv3Lost: Exception " + e.getMessage());
			logger.error( WbcUtilities.getExceptionStackLines (errorInfoIv.getErrorText(), e, 15 ));
		}
		return errorInfoIv;
	}

}   // end class ServerMonitor
