package com.nokia.cartotowktpoly;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.RunScript;

/**
 * Loads the sample RDF database of stubs/ into a folder of a test.
 */
final class SampleDatabase
{
	private SampleDatabase()
	{
	}

	/**
	 * Loads the sample, runs the given changes on it and returns its JDBC URL. No connection stays open,
	 * so that another process can open the database.
	 */
	static String load(Path ptrFolder, String... strChanges) throws Exception
	{
		String strUrl = "jdbc:h2:" + ptrFolder.resolve("rdf").toAbsolutePath();
		File ptrScript = new File(System.getProperty("basedir", "."), "stubs/rdf_sample.sql");
		RunScript.execute(strUrl, "", "", ptrScript.getPath(), StandardCharsets.UTF_8, false);
		try (Connection ptrConnection = DriverManager.getConnection(strUrl, "", ""); Statement ptrStmt = ptrConnection.createStatement())
		{
			for (String strChange : strChanges)
				ptrStmt.executeUpdate(strChange);
		}
		return strUrl;
	}
}
