/*
 * Tests the command-line entry point end to end by starting a second JVM on CartoIdExtractionMain
 * with this test's class path, working in a temporary folder made for each test. Each case checks
 * the exit code, the console output and the CSV files written under out. runOnSample loads the H2
 * sample into that folder on its first call, applying any SQL changes it is given, and then passes
 * the database URL with -sj and the output folder with -out. Later calls in the same test reuse
 * that database and ignore their changes.
 */
package com.nokia.cartotowktpoly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs CartoIdExtractionMain.main, which calls System.exit, in a child JVM working in a temporary folder,
 * on the sample RDF database.
 */
class CommandLineTest
{
	/**
	 * Expected CSV lines share this header, which names the four semicolon-separated columns, so
	 * every expected row has an empty zoom field when no level is chosen.
	 */
	private static final String HEADER = "ADMIN_PLACE_ID;CARTO_ID;NLP_ZOOM_LEVEL;WKT_POLY";
	/**
	 * WEST carries the near-duplicate points 10.5005 and 10.501 on its southern edge, which the
	 * level-10 generalization removes.
	 */
	private static final String WEST = "1100;2;;POLYGON ((10 50, 10.5 50, 10.5005 50, 10.501 50, 11 50, 11 51, 10 51, 10 50))";
	private static final String EAST = "1200;3;;POLYGON ((12 51, 11 51, 11 50, 12 50, 12 51))";
	private static final String ORDER2_FACE = "1110;4;;POLYGON ((10.2 50.2, 10.2 50.4, 10.4 50.4, 10.4 50.2, 10.2 50.2))";
	/**
	 * LAKE gets its admin place id 1200 even though carto 7 has no country code of its own.
	 */
	private static final String LAKE = "1200;7;;POLYGON ((11.5 50.5, 11.5 50.7, 11.7 50.7, 11.7 50.5, 11.5 50.5))";

	@TempDir
	Path m_ptrFolder;

	private String m_strOutput;
	private String m_strUrl;

	/**
	 * Runs main with the given arguments and returns its exit code; the console output goes to
	 * m_strOutput.
	 */
	private int run(String... strArgs) throws Exception
	{
		// Taking java and the class path from the running JVM lets the child load the same classes
		// the test sees.
		List<String> listCommand = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				CartoIdExtractionMain.class.getName()));
		listCommand.addAll(Arrays.asList(strArgs));
		// stderr is merged into this file, so m_strOutput holds both streams in the order the
		// child wrote them.
		File ptrConsole = m_ptrFolder.resolve("console.txt").toFile();
		// Setting the working directory to the temporary folder makes the relative out and logs
		// folders land there.
		Process ptrProcess = new ProcessBuilder(listCommand).directory(m_ptrFolder.toFile()).redirectErrorStream(true)
				.redirectOutput(ptrConsole).start();
		// If the child hangs, the test fails after two minutes instead of blocking.
		assertTrue(ptrProcess.waitFor(120, TimeUnit.SECONDS), "main did not end");
		m_strOutput = Files.readString(ptrConsole.toPath());
		return ptrProcess.exitValue();
	}

	/**
	 * Runs main on the sample database, which the first call of a test loads with the given changes.
	 */
	private int runOnSample(String[] strChanges, String... strArgs) throws Exception
	{
		// JUnit makes a new instance for each test by default, so m_strUrl is null once per test
		// and the sample is loaded only once.
		if (m_strUrl == null)
			m_strUrl = SampleDatabase.load(m_ptrFolder, strChanges);
		List<String> listArgs = new ArrayList<String>(Arrays.asList("-sj", m_strUrl, "-out", "out"));
		listArgs.addAll(Arrays.asList(strArgs));
		return run(listArgs.toArray(new String[0]));
	}

	private int runOnSample(String... strArgs) throws Exception
	{
		return runOnSample(new String[0], strArgs);
	}

	private List<String> lines(String strFile) throws Exception
	{
		// Output files are read relative to out inside the temporary folder, matching the -out out
		// passed by runOnSample.
		return Files.readAllLines(m_ptrFolder.resolve("out").resolve(strFile));
	}

	@Test
	void helpWithoutArgumentOrWithH() throws Exception
	{
		// The empty array checks that running with no arguments prints the same help as -h and
		// also exits with 0.
		for (String[] strArgs : new String[][] { {}, { "-h" } })
		{
			assertEquals(0, run(strArgs));
			assertTrue(m_strOutput.contains("-sj,--sourceJDBCUrl"), m_strOutput);
			assertTrue(m_strOutput.contains("-type,--type"), m_strOutput);
		}
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"COUNTRY|1000;1;;POLYGON ((10 50, 10.5 50, 10.5005 50, 10.501 50, 11 50, 12 50, 12 51, 11 51, 10 51, 10 50))",
			"ORDER8|1111;5;;POLYGON ((10.25 50.25, 10.35 50.25, 10.35 50.35, 10.25 50.35, 10.25 50.25))",
			"BUILTUP|1112;6;;POLYGON ((10.27 50.27, 10.27 50.31, 10.31 50.31, 10.31 50.27, 10.27 50.27))" })
	void oneAreaTypeToCsv(String strType, String strRow) throws Exception
	{
		// The console text is the failure message, so a failed run shows what main printed.
		assertEquals(0, runOnSample("-type", strType), m_strOutput);
		assertEquals(List.of(HEADER, strRow), lines("L20_WktResult.csv"));
	}

	@Test
	void cartoLinksGoThroughTheTesselatorAndFacesReadInvertedLinksBackwards() throws Exception
	{
		// East's links are stored out of ring order, two of them against the ring.
		assertEquals(0, runOnSample("-type", "ORDER1"), m_strOutput);
		// The results are compared as sets because the order of the rows is not part of the check.
		assertEquals(new HashSet<String>(List.of(HEADER, WEST, EAST)), new HashSet<String>(lines("L20_WktResult.csv")));

		// The second run reuses the database loaded by the first one and overwrites the same
		// result file.
		assertEquals(0, runOnSample("-type", "ORDER2"), m_strOutput);
		assertEquals(List.of(HEADER, ORDER2_FACE), lines("L20_WktResult.csv"));
	}

	@Test
	void chosenCartoIdsAndTheMissingIds() throws Exception
	{
		assertEquals(0, runOnSample("-type", "CARTO_IDS", "-cids", "2,4"), m_strOutput);
		assertEquals(new HashSet<String>(List.of(HEADER, WEST, ORDER2_FACE)), new HashSet<String>(lines("L20_WktResult.csv")));

		// This run reuses the URL set by the call above and passes no -cids. The process exit
		// value 255 is how an exit status of -1 is reported in its low eight bits.
		assertEquals(255, run("-sj", m_strUrl, "-type", "CARTO_IDS"));
		assertTrue(m_strOutput.contains("For option CARTO_IDS the parameter cids is missing."), m_strOutput);
	}

	@Test
	void cartoWithoutCountryCodeTakesItFromItsFaceLinks() throws Exception
	{
		assertEquals(0, runOnSample("-type", "CARTO_IDS", "-cids", "7"), m_strOutput);
		assertEquals(List.of(HEADER, LAKE), lines("L20_WktResult.csv"));
	}

	@Test
	void builtupFallsBackToFeatureType900156() throws Exception
	{
		// The update moves order-9 places to order 7, so BUILTUP cannot find them by admin order
		// and must find them another way.
		assertEquals(0, runOnSample(new String[] { "UPDATE RDF_ADMIN_HIERARCHY SET ADMIN_ORDER = 7 WHERE ADMIN_ORDER = 9" }, "-type", "BUILTUP"),
				m_strOutput);
		// Two lines means the header plus exactly one row.
		assertEquals(2, lines("L20_WktResult.csv").size());
		assertTrue(lines("L20_WktResult.csv").get(1).startsWith("1112;6;;POLYGON"));
	}

	@Test
	void generalizationDropsPointsSharingACell() throws Exception
	{
		assertEquals(0, runOnSample("-type", "COUNTRY", "-level", "10"), m_strOutput);
		// At level 10, 10.5005 and 10.501 fall into the same cell as 10.5 and are dropped, and the
		// output file name changes to L10.
		assertEquals(List.of(HEADER, "1000;1;10;POLYGON ((10 50, 10.5 50, 11 50, 12 50, 12 51, 11 51, 10 51, 10 50))"),
				lines("L10_WktResult.csv"));
	}

	@Test
	void generalizationClosesAnOpenRingOnItsLastPoint() throws Exception
	{
		// Without its last link the lake's face ends at (11.7 50.5); that point becomes the first one.
		assertEquals(0, runOnSample(new String[] { "DELETE FROM RDF_FACE_LINK WHERE LINK_ID = 244" }, "-type", "CARTO_IDS", "-cids", "7",
				"-level", "10"), m_strOutput);
		// The expected ring has four entries instead of five because its missing last point is
		// replaced by a closing point equal to the first one.
		assertEquals(List.of(HEADER, "1200;7;10;POLYGON ((11.5 50.5, 11.5 50.7, 11.7 50.7, 11.5 50.5))"), lines("L10_WktResult.csv"));
	}

	@Test
	void twoThreadsGiveTheRowsOfOne() throws Exception
	{
		// Two worker threads must produce the same set of rows as a single thread, and the order
		// may differ.
		assertEquals(0, runOnSample("-type", "ORDER1", "-tc", "2"), m_strOutput);
		assertEquals(new HashSet<String>(List.of(HEADER, WEST, EAST)), new HashSet<String>(lines("L20_WktResult.csv")));
	}

	@Test
	void specialExtractionWritesTheSpatialFiles() throws Exception
	{
		assertEquals(0, runOnSample("-type", "SPECIAL", "-shi", "ID"), m_strOutput);

		// Six cartos, each with the ungeneralized level and the levels 13 to 1.
		List<String> listPolygons = lines("SPATIAL_POLYGON.csv");
		assertEquals(6 * 14, listPolygons.size());
		assertTrue(listPolygons.contains("1000;14;1;POLYGON ((10 50, 10.5 50, 10.5005 50, 10.501 50, 11 50, 12 50, 12 51, 11 51, 10 51, 10 50))"));
		assertTrue(listPolygons.contains("1000;10;1;POLYGON ((10 50, 10.5 50, 11 50, 12 50, 12 51, 11 51, 10 51, 10 50))"));
		// The display file is expected to have 20 lines per carto.
		assertEquals(6 * 20, lines("SPATIAL_POLYGON_DISPLAY.csv").size());

		// English preferred, then an English exonym; the parent is the next higher admin id.
		assertEquals(new HashSet<String>(List.of("1000;ID;AAA;Alderland;1;NULL", "1100;ID;AAA;West March;2;1000",
				"1200;ID;AAA;East March;2;1000", "1110;ID;AAA;Birch District;3;1100", "1111;ID;AAA;Ash Commune;4;1110",
				"1112;ID;AAA;Linden Town;5;1111")), new HashSet<String>(lines("SPATIAL_AREA.csv")));
		List<String> listNames = lines("SPATIAL_AREA_DESCRIPTION.csv");
		// The assertion checks only the count and three sample lines, so any other name lines
		// still pass.
		assertEquals(13, listNames.size());
		assertTrue(listNames.containsAll(List.of("1000;GER;Erlenland", "1000;FRE;Aulnaie", "1200;ENG;East March")));
		assertEquals(List.of("ID;ID data"), lines("SPATIAL_HIERARCHY.csv"));
		assertEquals(List.of("ID;ENG;ID data"), lines("SPATIAL_HIERARCHY_DESCRIPTION.csv"));
	}

	@Test
	void mistakesEndWithExitCodeMinusOne() throws Exception
	{
		// This test loads the database itself because it calls run directly instead of
		// runOnSample.
		String strUrl = SampleDatabase.load(m_ptrFolder);
		assertEquals(255, run("-sj", strUrl, "-type", "NOTHING"));
		assertTrue(m_strOutput.contains("Invalid Type choosen."), m_strOutput);
		assertEquals(255, run("-sj", strUrl, "-type", "COUNTRY", "-tc", "two"));
		assertTrue(m_strOutput.contains("Thread count informations could not be parsed: two"), m_strOutput);
		// With IFEXISTS=TRUE, H2 refuses to create the missing database, so connecting fails
		// instead of making an empty one.
		assertEquals(255, run("-sj", strUrl + "_missing;IFEXISTS=TRUE", "-type", "COUNTRY"));
		assertTrue(m_strOutput.contains("Error during connecting to database"), m_strOutput);
	}

	@Test
	void sqlErrorDeletesTheOutputAndLeavesAMarker() throws Exception
	{
		// Carto 2 is written from its carto links, then carto 4 fails on the missing face link table.
		assertEquals(255, runOnSample(new String[] { "DROP TABLE RDF_FACE_LINK" }, "-type", "CARTO_IDS", "-cids", "2,4"));
		String[] strFiles = m_ptrFolder.resolve("out").toFile().list();
		// Only the marker file may remain, so the CSV already written for carto 2 must have been
		// deleted.
		assertEquals(1, strFiles.length, Arrays.toString(strFiles));
		assertTrue(strFiles[0].matches("ERROR_DURING_EXTRACTION_HAPPENED_SEE_LOG\\d+\\.INFO"), strFiles[0]);
	}

	@Test
	void cartoLinksClosingNoRingEndTheRunNamingTheCarto() throws Exception
	{
		assertEquals(255, runOnSample(new String[] { "DELETE FROM RDF_CARTO_LINK WHERE CARTO_ID = 2 AND LINK_ID = 207" }, "-type", "CARTO_IDS", "-cids", "2"));
		// The worker reports the failure once and ends.
		assertEquals(1, m_strOutput.split("CartoId 2: Error: Could not create polygon for ID 2", -1).length - 1, m_strOutput);
	}

	@Test
	void eachRunLogsIntoTheLogsFolder() throws Exception
	{
		assertEquals(0, runOnSample("-type", "ORDER8"), m_strOutput);
		File[] ptrLogs = m_ptrFolder.resolve("logs").toFile().listFiles();
		assertEquals(1, ptrLogs.length);
		// Exactly one log file is expected, and its name carries a number between a fixed prefix
		// and the .log suffix.
		assertTrue(ptrLogs[0].getName().matches("CartoToWktCreation\\d+\\.log"));
		String strLog = Files.readString(ptrLogs[0].toPath());
		assertTrue(strLog.contains("Startup of Carto to WKT.") && strLog.contains("Saved output to:"), strLog);
		// This also checks that no entry named out followed by a backslash was created in the
		// working folder.
		assertFalse(new File(m_ptrFolder.toFile(), "out\\").exists());
	}
}
