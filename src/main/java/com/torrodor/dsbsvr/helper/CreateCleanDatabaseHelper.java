package com.torrodor.dsbsvr.helper;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.tables.Aamarker;
import com.torrodor.jooq.intravue_generated.tables.Zzmarker;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Creates a new, empty database with the tables of intravue, and the marker rows that make it valid.
 */
public class CreateCleanDatabaseHelper {

	public static ErrorInfoIv createCleanDatabase(DSLContext dsl, String dbName, boolean overWrite, Logger logger) {
		ErrorInfoIv errorInfo = new ErrorInfoIv();
		try {
			boolean exists = dsl.fetchExists(DSL.selectOne().from(DSL.table(DSL.name("information_schema", "SCHEMATA")))
					.where(DSL.field(DSL.name("SCHEMA_NAME")).eq(dbName)));
			if (exists && !overWrite) {
				errorInfo.makeErrorWithMessage("createCleanDatabase: database " + dbName + " exists, overWrite is not set");
				return errorInfo;
			}
			if (exists) {
				dsl.dropSchema(DSL.name(dbName)).execute();
			}
			dsl.createSchema(DSL.name(dbName)).execute();
			int count = 0;
			for (String table : dsl.select(DSL.field(DSL.name("TABLE_NAME"), String.class)).from(DSL.table(DSL.name("information_schema", "TABLES")))
					.where(DSL.field(DSL.name("TABLE_SCHEMA")).eq("intravue")).fetch().getValues(0, String.class)) {
				dsl.execute("CREATE TABLE {0} LIKE {1}", DSL.name(dbName, table), DSL.name("intravue", table));
				count++;
			}
			dsl.insertInto(DSL.table(DSL.name(dbName, Zzmarker.ZZMARKER.getName())), DSL.field(DSL.name("dummy"))).values(1).execute();
			dsl.insertInto(DSL.table(DSL.name(dbName, Aamarker.AAMARKER.getName())), DSL.field(DSL.name("dummy"))).values(1).execute();
			errorInfo.setErrorText("created database " + dbName + " with " + count + " tables");
			logger.info("createCleanDatabase: " + errorInfo.getErrorText());
		} catch (Exception e) {
			errorInfo.makeErrorWithMessage("createCleanDatabase: Exception " + e.getMessage());
			logger.error(errorInfo.getErrorText());
		}
		return errorInfo;
	}
}
