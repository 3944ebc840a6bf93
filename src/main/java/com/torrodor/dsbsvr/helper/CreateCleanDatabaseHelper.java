/*
 * Sets up an empty schema named dbName. It checks information_schema for the schema, refuses when
 * it exists and overWrite is false, and otherwise drops its tables or creates the schema. It then
 * runs the bundled SQL script into it and inserts the two marker rows. All steps run in order on
 * the given context without a transaction, so a failure part way leaves the steps already done in
 * place.
 */
package com.torrodor.dsbsvr.helper;

import com.torrodor.ivdashboard.shared.model.ErrorInfoIv;
import com.torrodor.jooq.intravue_generated.tables.Aamarker;
import com.torrodor.jooq.intravue_generated.tables.Zzmarker;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Creates a new, empty database with the tables of the shipped intravue schema (sql/intravue.sql), and the marker rows
 * that make it valid. An existing database keeps itself (the pool's connections use it); its tables are made anew.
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
				// Each table is dropped by its qualified name, so the schema itself and its grants
				// stay.
				for (String table : dsl.select(DSL.field(DSL.name("TABLE_NAME"), String.class)).from(DSL.table(DSL.name("information_schema", "TABLES")))
						.where(DSL.field(DSL.name("TABLE_SCHEMA")).eq(dbName)).fetch().getValues(0, String.class))
					dsl.dropTable(DSL.name(dbName, table)).execute();
			} else {
				dsl.createSchema(DSL.name(dbName)).execute();
			}
			int count = 0;
			try (InputStream in = CreateCleanDatabaseHelper.class.getResourceAsStream("/sql/intravue.sql")) {
				// Whole-line "--" comments are removed and the text is cut at every ";". Each
				// statement in the script must therefore end with ";", and ";" may appear nowhere
				// else. A missing resource gives a null stream, which ends in the exception
				// branch.
				for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
					if (!statement.isBlank()) {
						// Only the first "CREATE TABLE " of a statement gets "{0}.", which jOOQ
						// fills with the quoted dbName. Other statements run in the connection's
						// current schema. The count includes every non-blank statement.
						dsl.execute(statement.replaceFirst("CREATE TABLE ", "CREATE TABLE {0}."), DSL.name(dbName));
						count++;
					}
				}
			}
			// The marker inserts need the tables from the script, so they must come after it.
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
