package com.torrodor.dsbsvr.utility;

import com.torrodor.dsbsvr.server.DashboardServer;
import com.torrodor.ivdashboard.shared.model.ErrorInfoCommand;
import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.tables.Desclink;
import com.torrodor.jooq.intravue_generated.tables.Devicedesc;
import com.torrodor.jooq.intravue_generated.tables.Event;
import com.torrodor.jooq.intravue_generated.tables.Ifdesc;
import com.torrodor.jooq.intravue_generated.tables.Properties;
import com.torrodor.jooq.intravue_generated.tables.Strings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;

public class WbcUtilities
{
	// last servlet path requested, by servlet class
	private static final HashMap<String, String> lastPathByClass = new HashMap<>();

	public static String getExceptionStackLines(Throwable ex, int maxLines)
	{
		return getExceptionStackLines(ex.toString(), ex, maxLines);
	}

	public static String getExceptionStackLines(String message, Throwable ex, int maxLines)
	{
		StringBuilder sb = new StringBuilder(message);
		StackTraceElement[] stack = ex.getStackTrace();
		for (int i = 0; i < stack.length && i < maxLines; i++)
		{
			sb.append(System.lineSeparator());
			sb.append("    at ");
			sb.append(stack[i]);
		}
		return sb.toString();
	}

	/**
	 * Run a command line, waiting at most timeoutSeconds. The error text says "timed out" when it did not end in time;
	 * the output of the process is in stdInput, its error stream in stdError.
	 */
	public static ErrorInfoCommand executeCommandlineWithInfo(String[] command, int timeoutSeconds, boolean debug, boolean showCommand)
	{
		ErrorInfoCommand info = new ErrorInfoCommand();
		if (debug || showCommand)
			System.out.println("executeCommandlineWithInfo: " + String.join(" ", command));
		try
		{
			Process process = new ProcessBuilder(command).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			Thread outReader = copyInBackground(process.getInputStream(), out);
			Thread errReader = copyInBackground(process.getErrorStream(), err);
			boolean ended = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
			if (!ended)
				process.destroy();
			outReader.join(1000);
			errReader.join(1000);
			info.setStdInput(out.toString());
			info.setStdError(err.toString());
			if (!ended)
				info.makeErrorWithMessage("command timed out after " + timeoutSeconds + " seconds");
			else if (process.exitValue() != 0)
				info.makeErrorWithMessage("command exit code " + process.exitValue() + " " + info.getStdError());
		}
		catch (Exception e)
		{
			info.makeErrorWithMessage("executeCommandlineWithInfo: Exception " + e.getMessage());
		}
		return info;
	}

	private static Thread copyInBackground(InputStream in, ByteArrayOutputStream out)
	{
		Thread thread = new Thread(() -> {
			try
			{
				in.transferTo(out);
			}
			catch (Exception e)
			{
				// the process was ended
			}
		});
		thread.start();
		return thread;
	}

	/**
	 * False when the same servlet class gets the same path again within minimumDiff milliseconds of its last request.
	 */
	public static synchronized boolean proceedWithRequest(String className, String path, long minimumDiff, long lastTime, long thisTime, Logger logger)
	{
		String lastPath = lastPathByClass.put(className, path);
		if (path.equals(lastPath) && thisTime - lastTime < minimumDiff)
		{
			logger.warn("proceedWithRequest: ignored repeat of " + path + " after " + (thisTime - lastTime) + " ms");
			return false;
		}
		return true;
	}

	public static ErrorInfoIv addEventToIntravueJOOQ(DSLContext dsl, int descid, Timestamp occurred, String ip, String description, int type, int eventClass, Logger logger)
	{
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		try
		{
			Event event = Event.EVENT;
			dsl.insertInto(event, event.DESCID, event.OCCURRED, event.IPADDRESS, event.DESCRIPTION, event.TYPE, event.CLASS)
					.values(descid, occurred, ip, description, type, eventClass)
					.execute();
		}
		catch (Exception e)
		{
			errorInfoIv.makeErrorWithMessage("addEventToIntravueJOOQ: Exception " + e.getMessage());
			logger.error(errorInfoIv.getErrorText());
		}
		return errorInfoIv;
	}

	// the deviceid of the device whose interface (child) descriptor is childId; 0 when there is none
	public static int getDeviceidFromChildId(DSLContext dsl, int childId)
	{
		Devicedesc dd = Devicedesc.DEVICEDESC;
		Record1<Integer> r = dsl.select(dd.DEVICEID).from(dd).join(Desclink.DESCLINK).on(Desclink.DESCLINK.PARENT.eq(dd.DESCID))
				.where(Desclink.DESCLINK.CHILD.eq(childId)).fetchAny();
		return r == null ? 0 : r.value1();
	}

	// the interface (child) descriptor of the device deviceid; 0 when there is none
	public static int getChildidFromDeviceid(DSLContext dsl, int deviceid)
	{
		Devicedesc dd = Devicedesc.DEVICEDESC;
		Record1<Integer> r = dsl.select(Desclink.DESCLINK.CHILD).from(dd).join(Desclink.DESCLINK).on(Desclink.DESCLINK.PARENT.eq(dd.DESCID))
				.join(Ifdesc.IFDESC).on(Ifdesc.IFDESC.DESCID.eq(Desclink.DESCLINK.CHILD))
				.where(dd.DEVICEID.eq(deviceid)).fetchAny();
		return r == null ? 0 : r.value1();
	}

	// update the property of a descriptor, or insert it when it is missing; returns the rows changed
	public static int updateInsertValueInProperties(DSLContext dsl, String refType, String refName, String name, int refId, String value)
	{
		Properties p = Properties.PROPERTIES;
		int rows = dsl.update(p).set(p.VALUE, value)
				.where(p.REFTYPE.eq(refType).and(p.REFNAME.eq(refName)).and(p.NAME.eq(name)).and(p.REFID.eq(refId)))
				.execute();
		if (rows < 1)
			rows = dsl.insertInto(p, p.REFTYPE, p.REFID, p.REFNAME, p.NAME, p.VALUE)
					.values(refType, refId, refName, name, value)
					.execute();
		return rows;
	}

	// IntraVUE keeps the product key and key code in rows 1 and 2 of the strings table; text "pk,kc"
	public static ErrorInfoIv getProductKeyAndKC(Logger logger)
	{
		ErrorInfoIv errorInfoIv = new ErrorInfoIv();
		try (DSLContext dsl = DSL.using(DashboardServer.getHikariIvDatasource(), SQLDialect.MYSQL))
		{
			Strings s = Strings.STRINGS;
			String pk = dsl.select(s.STRING).from(s).where(s.ROWINDEX.eq(1)).fetchOne(s.STRING);
			String kc = dsl.select(s.STRING).from(s).where(s.ROWINDEX.eq(2)).fetchOne(s.STRING);
			errorInfoIv.setErrorText((pk == null ? "" : pk) + "," + (kc == null ? "" : kc));
		}
		catch (Exception e)
		{
			errorInfoIv.makeErrorWithMessage("getProductKeyAndKC: Exception " + e.getMessage());
			logger.error(errorInfoIv.getErrorText());
		}
		return errorInfoIv;
	}
}
