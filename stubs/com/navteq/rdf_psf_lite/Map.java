/*
 * Stand-in for the RDF viewer library's database connection (com.navteq.rdf_psf_lite.Map).
 * A working replacement over plain JDBC; the real library is not to be had.
 */
package com.navteq.rdf_psf_lite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * One connection to the RDF database, not in auto-commit: the callers commit by hand.
 */
public class Map
{
	private final Connection m_ptrConnection;
	private final int m_iDatabaseType;
	private final List<String> m_listTables = new ArrayList<String>();
	private final List<String> m_listForeignKeys = new ArrayList<String>();

	/**
	 * Opens the connection; throws when the database cannot be reached. The two flags are kept for
	 * the callers' signature and have no meaning here.
	 */
	public Map(String strJdbcUrl, String strUser, String strPass, boolean bFlag1, boolean bFlag2) throws SQLException
	{
		m_ptrConnection = DriverManager.getConnection(strJdbcUrl, strUser, strPass);
		m_ptrConnection.setAutoCommit(false);
		m_iDatabaseType = databaseTypeOf(m_ptrConnection.getMetaData().getDatabaseProductName());
	}

	/**
	 * The callers choose their row limit by this number: 1 (Oracle) uses rownum, 3 (SQL Server)
	 * TOP 1, and 2 (PostgreSQL), 4 (MySQL, MariaDB) and 5 (H2, SQLite) LIMIT 1; 0 is any other.
	 */
	private static int databaseTypeOf(String strProductName)
	{
		String strName = strProductName.toLowerCase();
		if (strName.contains("oracle"))
			return 1;
		if (strName.contains("postgres"))
			return 2;
		if (strName.contains("sql server"))
			return 3;
		if (strName.contains("mysql") || strName.contains("mariadb"))
			return 4;
		if (strName.contains("h2") || strName.contains("sqlite"))
			return 5;
		return 0;
	}

	public int getDatabaseType()
	{
		return m_iDatabaseType;
	}

	public PreparedStatement prepareForAnyDB(String strSql) throws SQLException
	{
		return m_ptrConnection.prepareStatement(strSql);
	}

	public void sqlUpdate(String strSql) throws SQLException
	{
		try (Statement ptrStmt = m_ptrConnection.createStatement())
		{
			ptrStmt.executeUpdate(strSql);
		}
	}

	/**
	 * Like sqlUpdate, but an error is swallowed, e.g. when a table to drop is not there.
	 */
	public void sqlUpdateIgnoreErrors(String strSql)
	{
		try
		{
			sqlUpdate(strSql);
		}
		catch (SQLException e)
		{
			// ignored on purpose
		}
	}

	public void commit() throws SQLException
	{
		m_ptrConnection.commit();
	}

	/**
	 * Looks the table up in the database's metadata, by its name in any case when bIgnoreCase is set.
	 */
	public boolean tableExists(String strTableName, boolean bIgnoreCase) throws SQLException
	{
		try (ResultSet rs = m_ptrConnection.getMetaData().getTables(null, null, null, new String[] { "TABLE" }))
		{
			while (rs.next())
			{
				String strName = rs.getString("TABLE_NAME");
				if (bIgnoreCase ? strName.equalsIgnoreCase(strTableName) : strName.equals(strTableName))
					return true;
			}
		}
		return false;
	}

	/**
	 * Re-reads the schema's tables and their foreign keys (as "TABLE.COLUMN->TABLE.COLUMN"), as the
	 * viewer does after new tables were made.
	 */
	public void readTablesAndForeignKeys() throws SQLException
	{
		List<String> listTables = new ArrayList<String>();
		List<String> listForeignKeys = new ArrayList<String>();
		DatabaseMetaData ptrMeta = m_ptrConnection.getMetaData();
		try (ResultSet rs = ptrMeta.getTables(null, null, null, new String[] { "TABLE" }))
		{
			while (rs.next())
				listTables.add(rs.getString("TABLE_NAME"));
		}
		for (String strTable : listTables)
		{
			try (ResultSet rs = ptrMeta.getImportedKeys(null, null, strTable))
			{
				while (rs.next())
					listForeignKeys.add(rs.getString("FKTABLE_NAME") + "." + rs.getString("FKCOLUMN_NAME") + "->"
							+ rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME"));
			}
		}
		synchronized (m_listTables)
		{
			m_listTables.clear();
			m_listTables.addAll(listTables);
			m_listForeignKeys.clear();
			m_listForeignKeys.addAll(listForeignKeys);
		}
	}

	/**
	 * The tables found by the last readTablesAndForeignKeys.
	 */
	public List<String> getTables()
	{
		synchronized (m_listTables)
		{
			return new ArrayList<String>(m_listTables);
		}
	}

	public void close() throws SQLException
	{
		m_ptrConnection.close();
	}
}
