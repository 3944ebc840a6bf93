/*
 * Servlet that sets up the dashboard back end when the container starts it and shuts it down in
 * destroy. init first derives the intravue home, the ivDashboard data folder and the WEB-INF path
 * from catalina.base. It then sets up a rolling log file and loads or creates
 * dashboard.properties. After that it adds runtime keys such as mysql.command, opens the
 * connection pool and starts a ServerMonitor on its own thread. The paths, properties, logger and
 * data source are static, so other classes read them through the static getters once init has run.
 * destroy waits a short time for the monitor to go idle, closes the pool and then stops the
 * monitor.
 */
package com.torrodor.dsbsvr.server;

import com.torrodor.dsbsvr.Constants;
import com.torrodor.dsbsvr.hikariCP.ConnectionPool;
import com.torrodor.dsbsvr.utility.WbcUtilities;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.ivdbanalyze.NhmLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.action.Action;
import org.apache.logging.log4j.core.appender.rolling.action.DeleteAction;
import org.apache.logging.log4j.core.appender.rolling.action.IfAccumulatedFileCount;
import org.apache.logging.log4j.core.appender.rolling.action.IfFileName;
import org.apache.logging.log4j.core.appender.rolling.action.PathCondition;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class DashboardServer extends HttpServlet
{
    String version = "9.14 Nov 16, 2026";

    static Logger logger;
    static Properties svrProps; // application properties
    static String sWbcServerDir; // full path of <intravue_home>/<appname>
    static String webinfPath; // full path to this ivDashboard/WEB-INF dir
    static String intravueHome; // full path of <intravue_home>

    /**
     * Time dashboard.properties was last written: the current time when initAppProperties creates
     * the file, or the file's last-modified time when it loads it.
     */
    long lastConfigfileTime = 0;

    private static DateFormat dateFormat = new SimpleDateFormat("MMdd HHmm ss,SS");
    private static String sProcesslistCount = "";

    static boolean isLinux = false;

	/**
	 * closeConnectionPool sets this to null and getHikariIvDatasource rebuilds it on demand, so
	 * null means the pool is closed or failed to open.
	 */
	private static DataSource hikariDatasource;

	/**
	 * Created in init and used again by destroy, which waits until it is idle and then calls kill.
	 */
	private static ServerMonitor serverMonitor = null;
	Thread serverMonitorThread = null;

	public static String getIntravueHome()
	{
		return intravueHome;
	}

    public static Logger getAppLogger()
    {
        return logger;
    }

    public static void setProcesslistCount(String plCount)
    {
        sProcesslistCount = plCount;
    }
    public static String getProcesslistCount()
    {
        return sProcesslistCount;
    }


    public DashboardServer()
    {
		// This constructor is called by Tomcat server before init so logging is not ready

        logger = LogManager.getRootLogger(); // preliminary until config file read
        // Empty placeholder so getSvrProperties has an object between construction and init;
        // initAppProperties replaces it with a new one.
        svrProps = new Properties();

        sysOut("DashboardServer: ctor end.");
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void init(ServletConfig config ) throws ServletException
    {
        boolean debugInit = true;
        super.init(config);

        if (debugInit)
        {
            sysOut("DashboardServer:init started ");
        }

        String appname = "ivDashboard";

        // Must run first, because configLog4j2, NhmLog and the properties file all build their
        // paths from the static fields it sets.
        getMakeAppDir(appname);
        if (null == webinfPath)
        {
            sysOut("webinfPath is null, home is" + System.getProperty("catalina.home"));
            sysOut("webinfPath is null, base is" + System.getProperty("catalina.base"));
        }
        sysOut("webinfPath is " + webinfPath);
        sysOut("sWbcServerDir is " + sWbcServerDir);
        sysOut("intravueHome is " + intravueHome);

        // configure the root logger with a rolling file appender
        configLog4j2(Level.DEBUG, "5MB");
        // nhm.log is written in the same logs folder as the ivDashboard.log appender configured
        // just above.
        NhmLog.setLogFile(sWbcServerDir + "/logs/nhm.log");

        logger.info("Threshold logger started.");
        logger.info("Threshold logger started.");

        //noinspection ConstantValue
        logger.warn("----------------------  START (init called) ----------- Version " + version
        		+ " ---------- " + 22);

        //  get the properties from the properties file in the sWbcServerDir directory.
        initAppProperties();

        // Level.toLevel falls back to DEBUG when log.level is missing or is not a level name. This
        // replaces the DEBUG level passed to configLog4j2 above.
        Level level = Level.toLevel(svrProps.getProperty("log.level")); // looks at props properties
        Configurator.setRootLevel(level);

        logger.debug("ServerInfo >> " + config.getServletContext().getServerInfo());

        logger.info("wbcserver production mode = " + Constants.isProduction);

        logger.debug("webinfPath is " + webinfPath);
        logger.debug("sWbcServerDir is " + sWbcServerDir);

		// Set only after initAppProperties, because that method replaces svrProps with a new
		// object. None of the shown code writes these runtime keys back to the file.
		svrProps.setProperty("webinfDir", webinfPath);
		svrProps.setProperty("mainFolder", sWbcServerDir);

        // A mysql.command already in the loaded file is reused. Otherwise it is read from the
        // Windows service, or fixed to mysql on Linux.
        String mysqlCommand = getMysqlCommand(); // get the mysql command from the mysql service configuration
        svrProps.setProperty("mysql.command", mysqlCommand);
        logger.info("mysql.command set in props = " + mysqlCommand);


        //noinspection IterateOverMap
        for (Object keyObject : svrProps.keySet())
        {
            String key = (String)keyObject;
            String value = svrProps.getProperty(key);
            logger.info("Server Property " + key + " = " + value);
        }

        // Map to sort  properties
        Map<String, String> sortedMap = svrProps.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> (String) entry.getValue(), (a,b)->b, TreeMap::new));

        sortedMap.forEach((k, v)-> NhmLog.info("Sorted Property " + k + " -- " + svrProps.getProperty(k)));

        logger.info("Before init of connection pool");

        // A null pool is logged as fatal but init continues; getHikariIvDatasource tries again
        // when someone asks for it.
        hikariDatasource = ConnectionPool.getIntravueConnection(logger);

        if (hikariDatasource == null)
        {
            logger.fatal("hikariDatasource returned null at startup.");
        }

        logger.info("After init of connection pool");

		if (ConnectionPool.getPoolProxyIvDashboard() == null)
			logger.warn("poolProxyIvDashboard is null");

		copyCloakedImageToIV();

		// The monitor gets this servlet and the configured logger.
		serverMonitor = new ServerMonitor(this, logger);
		serverMonitorThread = new Thread(serverMonitor);
		serverMonitorThread.start();

		logger.info("DashboardServer: ServerMonitor started.");

		logger.info("wbcserver: DASHBOARD SERVER INIT COMPLETE ------------------ ");
    }

	/**
	 * Copies WEB-INF/images/cloaked.png into the images folder of the ROOT web app under the
	 * intravue home's Tomcat, creating that folder if needed and overwriting any existing copy. A
	 * missing source file or a failed write is only logged, so init still finishes.
	 */
	private void copyCloakedImageToIV()
	{
		File imageFolder = new File(DashboardServer.getWebInfDir() + "/" + "images");
		File ivImagesFolder = new File(DashboardServer.getIntravueHome() + "/autoip/tomcat8/webapps/ROOT/intravue/images");
		String imageName = "cloaked.png";
		if(!ivImagesFolder.exists())
		{
			//noinspection ResultOfMethodCallIgnored
			ivImagesFolder.mkdirs();
		}
		File sourceFile = new File(imageFolder, imageName);
		File destFile = new File(ivImagesFolder, imageName);
		try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(destFile))
		{
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks and writes only length bytes of each read, so the last
				// partial chunk is not padded.
				while ((length = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, length);
				}
		}
		catch (IOException e)
		{
			DashboardServer.getAppLogger().error("Error while copying the image file", e);
		}
	}

	public static ServerMonitor getServerMonitor()
	{
		return serverMonitor;
	}

	/**
	 * Rebuilds the pool on demand after closeConnectionPool or a failed startup left it null.
	 * Callers get null only when the rebuild also fails.
	 */
	public static DataSource getHikariIvDatasource()
	{
		if (hikariDatasource == null)
		{
			hikariDatasource = ConnectionPool.getIntravueConnection(DashboardServer.getAppLogger());
			if (hikariDatasource == null)
				DashboardServer.getAppLogger().error("getHikariIvDatasource: connection pool unavailable and recreate failed");
			else
				DashboardServer.getAppLogger().warn("getHikariIvDatasource: connection pool was null, recreated.");
		}
		return hikariDatasource;
	}

    // ---------------------------------------------------------------------------------------
    private void initAppProperties()
    {
        // Replaces the object made by the constructor, so anything set on svrProps before this
        // call is lost.
        svrProps = new Properties();

        try
        {
        	// read the properties file from the sWbcServerDir folder
            String propfilename = sWbcServerDir + "/" + "dashboard.properties" ;
            File fProps = new File(propfilename);
            // On a first run the defaults are kept in memory and also written out, so later starts
            // take the load branch.
            if (fProps.exists() == false)
            {
                // Create the default file with default settings.
                logger.warn("prop file does not exist, creating new ");

                svrProps.setProperty("server.debug", "false");
                svrProps.setProperty("log.level", "" + Level.DEBUG);
				svrProps.setProperty("dashboard.startup.enable", "false");

                svrProps.setProperty("CORSFilter.debug", "false");
                svrProps.setProperty("monitor.hikari", "false");
                svrProps.setProperty("monitor.processlist", "true");
                svrProps.setProperty("monitor.sleeptime", "300000");



                // Save this file in the sWbcServerDir directory.
                OutputStream os = new FileOutputStream(propfilename);
                svrProps.store(os, "");
                os.close();

                // remember when the file was last written.
                lastConfigfileTime = System.currentTimeMillis();
            }
            else
            {
				InputStream is = new FileInputStream(fProps);
				svrProps.load(is);
				is.close();
				lastConfigfileTime = fProps.lastModified();

				// Adds any of the four CORS and monitor keys the file lacks, using the same
				// defaults as a new file. The file is rewritten only if at least one key was
				// added. server.debug, log.level and dashboard.startup.enable are not filled in,
				// so a missing log.level leaves init at DEBUG.
				boolean foundAdditions = false;

                if (svrProps.getProperty("CORSFilter.debug") == null)
                {
                    svrProps.setProperty("CORSFilter.debug", "false");

                    foundAdditions = true;
                }

                if (svrProps.getProperty("monitor.hikari") == null)
                {
                    svrProps.setProperty("monitor.hikari", "false");

                    foundAdditions = true;
                }

                if (svrProps.getProperty("monitor.processlist") == null)
                {
                    svrProps.setProperty("monitor.processlist", "true");

                    foundAdditions = true;
                }

                if (svrProps.getProperty("monitor.sleeptime") == null)
                {
                    svrProps.setProperty("monitor.sleeptime", "300000");

                    foundAdditions = true;
                }

                if (foundAdditions)
				{
					OutputStream os = new FileOutputStream(propfilename);
					svrProps.store(os, "");
					os.close();
				}
            }
        }
        catch (Exception ex)
        {
            // Errors are logged, not thrown, so init goes on with whatever properties loaded
            // before the failure.
            logger.error( WbcUtilities.getExceptionStackLines(ex, 3));
            logger.fatal("initAppProperties Exception " + ex.toString());
        }
    }

  /**
   * Reloads dashboard.properties into the existing svrProps and logs every key in sorted order.
   * Loading on top of the current object overwrites matching keys but keeps keys missing from the
   * file, such as webinfDir, mainFolder and mysql.command. The path is the same file init used,
   * because sWbcServerDir is the intravue home plus ivDashboard. The root log level is not set
   * again here.
   */
  public static void updateAppProperties( Logger logger ) 
  {
    try {

    	String propfilename = getIntravueHome() + "/ivDashboard/dashboard.properties" ;
    	File fProps = new File(propfilename);
    	if ( !fProps.exists() ) {
    		logger.error("prop file " + fProps.getAbsolutePath() + " does not exist !!!");
    	} else {

			InputStream is = new FileInputStream(fProps);
			svrProps.load(is);
			is.close();

    		logger.info("Dashboard Properties:");
            Map<String, String> sortedMap = svrProps.entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> (String) entry.getKey(), entry -> (String) entry.getValue(), (a,b)->b, TreeMap::new));

            sortedMap.forEach((k, v)-> logger.info("Property " + k + " -- " + svrProps.getProperty(k)));
    	}
    }
    catch ( Exception ex ) {
      logger.fatal("initAppProperties Exception " + ex.toString() );
    }
}

    public static Properties getSvrProperties()
    {
        return svrProps;
    }

    // ---------------------------------------------------------------------------------------
    // Method for making the <intravue_home>/<appname> dir.
	// Set fields:   sWbcServerDir  and webinfPath and intravueHome
	public static void getMakeAppDir(String appname)
    {
		// Example: a catalina.base of C:/intravue/autoip/tomcat8 gives index 3, and index plus
		// offset is 11. So the prefix is C:/intravue, sWbcServerDir is C:/intravue/ivDashboard,
		// and webinfPath is C:/intravue/autoip/tomcat8/webapps/ivDashboard/WEB-INF. catalina.base
		// must be set and must contain intravue.
		int offset = "intravue".length();    // End of folder name intravue

		String base = System.getProperty("catalina.base");

		// A leading slash means a Unix-style path; getMysqlCommand uses this flag to skip the
		// Windows service query.
		if(base.startsWith("/"))
			isLinux = true;

		int index = base.indexOf("intravue") ;
		sWbcServerDir = base.substring(0, index + offset) + "/" + appname;

		webinfPath = base + "/webapps/" + "ivDashboard" + "/WEB-INF";

		// Cutting webinfPath at the same index works because webinfPath starts with base, so this
		// is the same prefix used for sWbcServerDir.
		intravueHome = webinfPath.substring(0, index+offset);

        // if we don't have the "sWbcServerDir" directory, then create it
        File test = new File(sWbcServerDir);
        if (!test.exists())
        {
            //noinspection ResultOfMethodCallIgnored
            test.mkdirs(); // should create all missing parent dirs
        }

        // If mkdirs left the folder missing, a plain mkdir is tried once more for the last folder.
        if (!new File(sWbcServerDir).exists())
        {
            //noinspection ResultOfMethodCallIgnored
            new File(sWbcServerDir).mkdir();
        }
    }

    public static boolean isServerLinux()
    {
        return isLinux;
    }

	// The path through the Tomcat webapps folder to ivDashboard.
    public static String getWebInfDir()
    {
        return webinfPath;
    }

    // ---------------------------------------------------------------------------------------
    @Override
    public void destroy()
    {
        sysOut("destroy() called.");

        // Checks serverMonitor.isBusy once a second. tries is counted after each sleep and the
        // loop stops once it passes 15, so shutdown waits at most 16 seconds. An interrupt during
        // the wait ends destroy with a RuntimeException.
        int tries = 0;

        sysOut("destroy: waiting for serverMonitor not busy");
        while(serverMonitor.isBusy())
        {
            try
			{
				Thread.sleep(1000);
				tries++;
				sysOut("Waiting for supervisorMonitor to not be busy");
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}

            if(tries > 15)
			{
				sysOut("Not Waiting for supervisorMonitor to not be busy after tries = " + tries);
				break;
			}
        }

        // A warning or error from closeConnectionPool is printed but does not stop shutdown.
        if (hikariDatasource != null)
        {
        	logger.warn("Destroy, hikariDatasource not null, calling closeConnectionPool.");
            ErrorInfoIv errorInfoIv = closeConnectionPool();
            if (!errorInfoIv.isOK())
                sysOut("destroy() error closing connection pool. " + errorInfoIv.toString());
        }
        else
            sysOut("destroy: hikariDatasource already closed==null");

        sysOut("destroy: serverMonitor before kill called");
        serverMonitor.kill();

        sysOut("destroy end");

        super.destroy();
    }

    /**
     * Returns a default ErrorInfoIv on success, a warning when the pool was already null, and an
     * error with the exception text if closing throws. In that last case hikariDatasource stays
     * set. Setting it to null on success lets getHikariIvDatasource rebuild the pool later.
     */
    public static ErrorInfoIv closeConnectionPool()
    {
        ErrorInfoIv errorInfoIv = new ErrorInfoIv();

		try
		{
			if (hikariDatasource != null)
			{
				ConnectionPool.closePool(DashboardServer.getAppLogger());
				hikariDatasource = null;
			}
			else
			{
				errorInfoIv.makeWarning();
				errorInfoIv.setErrorText("closeConnectionPool: hikariDatasource was null, already closed.");
			}
		}
		catch (Exception e)
		{
			errorInfoIv.makeErrorWithMessage("closeConnectionPool: Exception " + e);
			e.printStackTrace();
		}

        return  errorInfoIv;
    }

    /**
     * Works before log4j is configured: it always prints to stdout and also logs at INFO whenever
     * a logger exists, adding its own timestamp.
     */
    protected static void sysOut(String s)
    {
	    if ( s == null )
	    	s = "null message";

	    Date date = new Date();
	    String msg = String.format("%s SysOut %s", dateFormat.format(date), s );

	    if (logger != null)
		    logger.info(msg);

	    System.out.println(msg);
    }

    // ---------------------------------------------------------------------------------------
    public static void configLog4j2(Level level, String segment)
    {
        Configuration config;
        RollingFileAppender appender;

        // Needs sWbcServerDir, so getMakeAppDir must have run first; the logs go in its logs
        // subfolder.
        File logdir = new File(DashboardServer.sWbcServerDir + "/logs");

        if (!logdir.exists())
            //noinspection ResultOfMethodCallIgnored
            logdir.mkdirs();

        String baseLogname = logdir.getAbsolutePath() + "/" + "ivDashboard";

        String pattern;
        PatternLayout layout;
        String max = "5"; // number of rolling logs to create including current one
        String expire = "5"; // number of rolling logs to alllow to exist.

        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);  // false => do not re-initialize

        config = ctx.getConfiguration(); // current config

        String appPrefix = "TraceFileAppender";

        PathCondition[] pathConditions = new PathCondition[1];
        // The pattern needs a dot on both sides of the middle part, so it matches rolled files
        // such as ivDashboard.<stamp>.log but not the live ivDashboard.log. IfAccumulatedFileCount
        // with 5 accepts files only after five have been counted, so the delete keeps about five
        // rolled files.
        pathConditions[0] = IfFileName.createNameCondition("ivDashboard.*.log", null, IfAccumulatedFileCount.createFileCountCondition(Integer.parseInt(expire)));
        DeleteAction action = DeleteAction.createDeleteAction(logdir.getAbsolutePath(), true, 1, false, null, pathConditions, null, config);

        Action[] actions = new Action[1];
        actions[0] = action;

        // The delete action is attached here so it runs at every rollover; compression level is 0.
        DefaultRolloverStrategy strategy = DefaultRolloverStrategy.newBuilder()
                .withMax(max)
                .withCustomActions(actions)
                .withMin("1")
                .withFileIndex("max")
                .withConfig(config) // Configuration
                .withCompressionLevelStr("0")
                .build();

        pattern = "%d{MM-dd HH:mm:ss.SSS} [%5p]-- %16.15C{1} : %m%n";
        layout = PatternLayout.newBuilder().withConfiguration(config).withPattern(pattern).build();

        // When ivDashboard.log reaches the segment size (5MB from init), it is rolled to a name
        // stamped with the rollover time.
        appender = RollingFileAppender.newBuilder()
                .setConfiguration(config)
                .withName(appPrefix)
                .withLayout(layout)
                .withFileName(baseLogname + ".log")
                .withFilePattern(baseLogname + "." + "%d{yyyy-MM-ddHHmmSSS}" + ".log")
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(segment))
                .withStrategy(strategy)
                .build();

        sysOut("appender filename " + appender.getFileName());
        sysOut("appender state   " + appender.getState().toString());

        // Started before it is attached, so it is ready when the root logger first sends it
        // events.
        appender.start();
        config.addAppender(appender);

        sysOut("appender state 2 " + appender.getState().toString());

        // also update rootlogger to use this appender and the firstEntry level
        LoggerConfig loggerConfig = config.getRootLogger();
        loggerConfig.setLevel(level);
        loggerConfig.addAppender(appender, level, null); // null is filter

        ctx.updateLoggers();  // causes rootlogger to be re-configured, necessary to allow logging in threads to work.

//cannot get actual level until after above
        sysOut("log level > " + loggerConfig.getLevel().toString());

        return;
    }

    // This gets the mysql command from the binary path of the mysql Windows service.
	public static String getMysqlCommand() {

		// Linux returns the plain command mysql without looking at the properties.
		if (isLinux) {
			return "mysql";
		}

		String path = "";
		try {
			// See if previously discovered
			if (DashboardServer.getSvrProperties() != null) {
				String mysqlCommand = DashboardServer.getSvrProperties().getProperty("mysql.command");
				if (mysqlCommand != null) {
					return mysqlCommand;
				}
			}
			String serviceString = "";
			String line;
			// Runs the Windows sc qc query for the mysql service and reads its output until the
			// BINARY_PATH_NAME line, keeping the text after that line's first colon.
			Process process = new ProcessBuilder("cmd.exe", "/c", "sc qc mysql").start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while ((line = reader.readLine()) != null) {
					if (line.trim().startsWith("BINARY_PATH_NAME")) {
						int idx = line.indexOf(':');
						if (idx >= 0 && idx + 1 < line.length()) {
							serviceString = line.substring(idx + 1).trim();
						}
						break;
					}
				}
			}
			// Waits only after the output has been read, so the child process is not left blocked
			// on a full output pipe.
			process.waitFor();
			// Keeps what comes before the first -- option, trims it and drops its last character.
			// The result is kept only if it starts with a drive letter and a colon; otherwise it
			// becomes Unknown. If no BINARY_PATH_NAME line was read, the empty string makes
			// substring throw, and the catch leaves path empty.
			String mysqldString = serviceString.split("--")[0].trim();
			path = (mysqldString.substring(0, mysqldString.length() - 1));
			if (!path.matches("^[A-Za-z]:.*")) {
				path = "Unknown";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

}
