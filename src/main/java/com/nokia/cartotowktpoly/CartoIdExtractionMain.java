/*
 * Extracts carto polygon outlines from a map database and writes them as WKT text or as point
 * rows. main parses command-line options into static fields, and startWorking then runs one
 * extraction pass for the chosen selection type. In special mode it instead runs five passes
 * (COUNTRY, ORDER1, ORDER2, ORDER8, BUILTUP) over fourteen generalization levels and fills a
 * family of CSV files. Each pass collects carto ids and their ISO country codes, optionally loads
 * admin names, and starts CartoIdExtractionThread workers that get this object and the level list.
 * It then polls them once per second until they finish, fail or are cancelled. Ids are handed out
 * by getNextIdToProcess and results come back through addFinishedCartoElement; both synchronize on
 * this instance, as does the generalized-coordinate cache. Output writers are created lazily,
 * reused across passes and closed by closeOutputTargets, and on error notifyErrorHappened removes
 * what was written.
 */
package com.nokia.cartotowktpoly;

import com.navteq.rdf_psf_lite.Map;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;
import com.navteq.rdf_psf_lite.util.WktUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Mixes process-wide configuration, held in static fields that main fills from options, with
 * per-run state in instance fields. The constructor resets the static fields, so creating a second
 * instance overwrites the settings of any earlier one.
 */
public class CartoIdExtractionMain 
{

	//Member variables
	private Map 									m_ptrDBConnection; 							//Database connection object
	/**
	 * When this is non-null, startWorking skips connectToDB and uses it, and shutdown leaves it
	 * open, so the caller that supplied it also closes it.
	 */
	private Map 									m_ptrExternalDBConnection; 					//Externally provided database connection object

	/**
	 * Only connectToDB reads the three connection fields; main sets them from -sj, -su and -spw,
	 * and the constructor resets them to empty strings.
	 */
	private static String 							m_strSourceJDBCUrl; 						//JDBC connect url of the rdf backend database
	private static String 							m_strSourceDBUser; 							//Database user
	private static String 							m_strSourceDBPass; 							//Database pass

	private static Logger 							m_ptrLogger; 								//Log4j Logger instance

	/**
	 * Static; the constructor stores its argument (main passes -1), and main clamps any value
	 * below 1 to 1 before work starts.
	 */
	private static int								m_iThreadCount;								//Number of Threads to work in parallel
	/**
	 * Filled by getCartoIdInformation and consumed in order by getNextIdToProcess; it may hold the
	 * same id twice when a carto was found under two ISO codes.
	 */
	private List<Long> 								m_listIdsToProcess; 						//List with all ids to generate polygons for
	/**
	 * Read and advanced only inside getNextIdToProcess under the monitor of this; clearLastResults
	 * resets it to 0 before every pass.
	 */
	private int	 									m_iNextIdIndex; 						//Index of the next id to process in m_listIdsToProcess
	/**
	 * Carto id to ISO code, used only for the ISO column of SpatialArea rows; a carto listed under
	 * several codes keeps the last one put.
	 */
	private HashMap<Long, String> 					m_hashCartoIdsToIso; 						//Hash with carto ids and the iso country code of their main location
	/**
	 * Static and rewritten by startWorking before every special-mode pass, so the selection
	 * helpers below always answer for the pass that is running.
	 */
	private static CartoToWktSelectionType 			m_eType; 									//The extraction mode like order2, country or cartoId

	/**
	 * Keyed by fixed names such as "ALL_COUNTRIES_ONE_FILE", "Polygon" or "SpatialArea"; each
	 * writer is created on first use, reused by every later pass and closed only in
	 * closeOutputTargets.
	 */
	private HashMap<String, Writer> 				m_hashOutputFileWriters;					//List with all output writer
	/**
	 * Receives link lists only while m_bStoreLinksForDrawing is true; main sets that flag to
	 * false, so command-line runs leave this list empty.
	 */
	private List<List<MapDisplayObject>>			m_listWithSortedLinks;						//Contains all sorted link lists which were finished generated
	/**
	 * Volatile because setShouldStop may be called from another thread while the polling loop in
	 * startExtractionOfCurrentSelectionType reads it once per second.
	 */
	private volatile boolean 						m_bShouldStop; 								//Indicates if canceled by external call
	/**
	 * Absolute file paths in file mode and table names in table mode; notifyErrorHappened deletes
	 * the files, or drops only the first table, when a pass fails.
	 */
	private List<String> 							m_listOutputTargets; 						//All output files or output tables which were created
	/**
	 * Suffix of the normal output file; createOutputFileName prefixes it with the level, giving
	 * for example L20_WktResult.csv.
	 */
	private String									m_strLastPartOutputFileName;				//Primary part of the created output file
	/**
	 * Chooses between writeResultToTable and writeResultToOuputFileNormal; special mode ignores it
	 * and always writes files, but closeOutputTargets and notifyErrorHappened still branch on it.
	 */
	private boolean 								m_bSaveResultInTableInsteadOfFile; 			//Indicates if results should be stored in a table instead of writing to csv file
	/**
	 * Prepared lazily by the first writeResultToTable call and reused for every later carto;
	 * closeOutputTargets closes it in table mode.
	 */
	private PreparedStatement 						m_ptrInsertStmt; 							//Prepared statement for writing to target table

	/**
	 * Comma-separated id list used only for the CARTO_IDS type; getCartoIdInformation checks its
	 * characters and then splices it into the IN clause of the query.
	 */
	private static String							m_strCartoIds;								//Define which carto ids should be processed
	/**
	 * Static; true by default for callers of the public API, while main turns it off before
	 * starting.
	 */
	private static boolean 							m_bStoreLinksForDrawing;					//Indicates if linklist from generated id polygon should be stored for display in LinkCollector
	private static String							m_strOutDirectory;							//The top output directory 
	/**
	 * Set by the uncaught-exception handler, by thread error messages, by failed queries and by
	 * failed writes; once true the polling loop cancels every thread and the pass returns false.
	 */
	private static volatile boolean					m_bErrorHappened;							//Indicates if an error happened
	/**
	 * Millisecond timestamp shared by the log file name and the error marker file name; it is only
	 * set when the constructor builds its own logger, otherwise it stays 0.
	 */
	private	long 									m_lLogTime;									//Just the current time of starting up for logging purposes
	/**
	 * Levels worked on by the threads and the writers: one entry in normal mode, fourteen (20,
	 * then 13 down to 1) in special mode; index 0 is the level the normal and table writers use.
	 */
	private List<Integer>							m_listGeneralizationLevel;					//Defines the generalization levels for the polygons
	/**
	 * Static, defaulting to UNGENERALIZED_LEVEL; startWorking copies it into the level list only
	 * in normal mode, so special mode ignores -level.
	 */
	private static Integer							m_iProvidedGeneralizationLevel;				//The generalization level provided in the startup arguments
	/**
	 * Level 20 means no generalization; the normal file writer prints an empty level column for
	 * it, and the display writer counts zoom levels down from it.
	 */
	public static final int  						UNGENERALIZED_LEVEL = 20;					//Number of ungeneralized level 
	/**
	 * Generalization level to (original coordinate to matched coordinate);
	 * set/getGeneralizedMatchingCoordinate maintain it under the monitor of this and
	 * clearLastResults empties it each pass.
	 */
	private HashMap<Integer, HashMap<Long , Long>>	m_hashGenLvlAndGeneralizedCoords;			//Hash with former calculated generalized coordinates
	/**
	 * Static special-mode flag; main sets it for the SPECIAL type and it switches startWorking to
	 * the multi-pass run and the writers to the special CSV family.
	 */
	private static boolean 							m_bSpecialSapHanaExtraction;				//Special Extraction for SAP HANA
	/**
	 * Written into every SpatialArea row and into both hierarchy files; main overrides the
	 * constructor default with -shi.
	 */
	private static String							m_strSpatialHierarchyIdentifier;			//Spatial identifier string
	/**
	 * Constant first column of every SPATIAL_POLYGON_DISPLAY.csv row.
	 */
	private String									m_strSpatialUsecaseId;						//Usecase ID from spatial table

	/**
	 * Names of the helper tables that getCartoIdNames drops and recreates on each special pass;
	 * the collected names are read back from the names table.
	 */
	private String									m_strCartoIdNamesTableName;					//Intermediate name Table for storing admin id names
	private String									m_strAllCartoIdsTableName;					//Intermediate table for storing all cartoIDs to be processed in currentrun
	private String 									m_strTempCartoFaceOrdersTableName;			//Intermediate table for storing carto ids with their order ids
	/**
	 * Both name maps are filled by getCartoIdNames, split on IS_EXONYM = 'Y'; each admin id maps
	 * to all its names in the order the database returned them.
	 */
	private HashMap<Long, List<CartoToWktName>>		m_hashAdminIdToExonymNames;					//Hash with all extracted admin names 
	private HashMap<Long, List<CartoToWktName>>		m_hashAdminIdToNonExonymNames;				//Hash with all extracted admin names 
	
	//Create static element for HashSet usage
    static final Object PRESENT = new Object();
	/**
	 * Used as a set of finished SpatialArea rows with PRESENT as the dummy value, so identical
	 * rows collapse into one; being a HashMap, rows are written in hash order, not in insertion
	 * order.
	 */
	private HashMap<String, Object>					m_hashSpatialAreaOutputStrings;				//Hash for writing SpatialAreaInformation



	/**
	 * Either takes the given logger or builds one that logs to the console and to a timestamped
	 * file, then resets every static setting to its default, so a caller sets options through the
	 * setters after construction.
	 */
	public CartoIdExtractionMain(int iThreadCount, Logger ptrLogger, CartoToWktSelectionType eType, Map ptrDBConnection) 
	{
		// Without a logger, log lines go to the console and to
		// logs/CartoToWktCreation<millis>.log; any exception while adding the file appender is
		// swallowed, leaving console logging only.
		if (ptrLogger == null) 
		{
			m_ptrLogger = Logger.getLogger(getClass());		
			PatternLayout ptrLogLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
			ConsoleAppender cons = new ConsoleAppender(ptrLogLayout);
			m_ptrLogger.addAppender(cons);
			try{
				m_lLogTime = System.currentTimeMillis(); 
				File ptrLogFile = new File("logs"+File.separator+"CartoToWktCreation"+m_lLogTime+".log");
				if(ptrLogFile.exists())
					ptrLogFile.delete();
				FileAppender fla = new FileAppender(ptrLogLayout, ptrLogFile.getAbsolutePath(), true);
				m_ptrLogger.addAppender(fla);
			}catch(Exception e){}
		}
		else
			m_ptrLogger = ptrLogger;

		// The level is forced to INFO even for a logger the caller supplied.
		m_ptrLogger.setLevel(Level.INFO);
		getLogger().info("Startup of Carto to WKT.");

		// These static fields are reset here and refilled by main afterwards; a second instance
		// created later would clear them again.
		m_strSourceJDBCUrl = "";
		m_strSourceDBUser = "";
		m_strSourceDBPass = "";
		m_ptrDBConnection = null;
		m_ptrExternalDBConnection = ptrDBConnection;

		m_iThreadCount = iThreadCount;
		m_iNextIdIndex = 0;
		m_listIdsToProcess = new ArrayList<Long>();
		m_hashGenLvlAndGeneralizedCoords = new HashMap<Integer,HashMap<Long,Long>>();
		// main passes INVALID, and it stays INVALID unless -type parses, which makes main refuse
		// to start.
		m_eType = eType;

		m_hashOutputFileWriters = new HashMap<String, Writer>();
		m_listWithSortedLinks = new ArrayList<List<MapDisplayObject>>();
		m_bShouldStop = false;
		m_listOutputTargets = new ArrayList<String>();
		// Combined with the level by createOutputFileName, for example level 13 gives
		// L13_WktResult.csv.
		m_strLastPartOutputFileName = "WktResult.csv";
		m_strCartoIds = "";
		m_bStoreLinksForDrawing = true;
		m_strOutDirectory = "";
		m_bSaveResultInTableInsteadOfFile = false;
		m_ptrInsertStmt = null;
		m_bErrorHappened = false;
		m_hashCartoIdsToIso = new HashMap<Long, String>();
		m_iProvidedGeneralizationLevel = UNGENERALIZED_LEVEL;
		m_listGeneralizationLevel = new ArrayList<Integer>();
		m_bSpecialSapHanaExtraction = false;
		// Default hierarchy identifier; main replaces it when -shi is given.
		m_strSpatialHierarchyIdentifier = "NOKIA";
		m_strCartoIdNamesTableName = "TMP_CARTO_ID_NAMES";
		m_strSpatialUsecaseId = "HereMap";
		m_strAllCartoIdsTableName = "TMP_ALL_CARTO_IDS";
		m_strTempCartoFaceOrdersTableName = "TMP_CARTO_ORDER";
		m_hashAdminIdToExonymNames = new HashMap<Long, List<CartoToWktName>>();
		m_hashAdminIdToNonExonymNames = new HashMap<Long, List<CartoToWktName>>();
		m_hashSpatialAreaOutputStrings = new HashMap<String, Object>();
	}

	/**
	 * Builds the instance first so its logger can report option errors, then copies options into
	 * the static fields, validates them, runs startWorking and exits with 0 on success or -1
	 * otherwise.
	 */
	public static void main(String[] args) throws ParseException 
	{
		CartoIdExtractionMain ptrCartoToWktMain = new CartoIdExtractionMain(-1, null, CartoToWktSelectionType.INVALID, null);

		Options ptrArgOptions = new Options();
		ptrArgOptions.addOption("h", "help", false, "Show this help");	

		ptrArgOptions.addOption("su", "sourceDBUser", true, "User name of the database");
		ptrArgOptions.addOption("spw", "sourceDBPass", true, "Password for the user of the database");
		ptrArgOptions.addOption("sj", "sourceJDBCUrl", true, "JDBC Url of the RTM database");
		ptrArgOptions.addOption("type", "type",true, "Type like COUNTRY, ORDER1, ORDER2, ORDER8, BUILTUP, CARTO_IDS; default: [COUNTRY]");
		ptrArgOptions.addOption("cids", "cartoIds",true, "Comma seperated CartoIds in case type is CARTO_IDS");
		ptrArgOptions.addOption("tc", "threadCount", true, "Thread count; default: 1");
		ptrArgOptions.addOption("out", "outputDirectory", true, "Directory where carto extracts get stored");
		ptrArgOptions.addOption("level", "generalizationLevel", true, "NLP platform level for generalization; default: none");
		ptrArgOptions.addOption("shi", "spartialHierarchyIdentifier", true, "");

		BasicParser ptrArgParser = new BasicParser();
		CommandLine ptrCmdLine = ptrArgParser.parse(ptrArgOptions, args);

		// With -h or no arguments only the help text is printed; main then returns without calling
		// System.exit.
		if (ptrCmdLine.hasOption('h') || args.length<1) 
		{
			HelpFormatter formatHelp = new HelpFormatter();
			formatHelp.setWidth(120);
			formatHelp.setDescPadding(3);
			formatHelp.setLeftPadding(3);
			formatHelp.printHelp("java <Options> rdfviewer-carto-to-wkt-polygon-SNAPSHOT <Options>",
					"RDF Viewer Carto to WKT", ptrArgOptions,
					"Version: " + "$Id: CartoToWktMain.java 9681 2013-02-24 13:29:21Z jsmith $");			
		}
		else
		{
			// Connection options are copied as given; a missing option leaves the empty string set
			// by the constructor, and the failure shows up later in connectToDB.
			if (ptrCmdLine.hasOption("sourceDBUser")) 
				m_strSourceDBUser = ptrCmdLine.getOptionValue("sourceDBUser");			
			if (ptrCmdLine.hasOption("sourceDBPass")) 
				m_strSourceDBPass = ptrCmdLine.getOptionValue("sourceDBPass");			
			if (ptrCmdLine.hasOption("sourceJDBCUrl")) 
				m_strSourceJDBCUrl = ptrCmdLine.getOptionValue("sourceJDBCUrl");			

			// Collects every validation failure; all options are still parsed and logged before
			// the decision to start is made.
			boolean bStartWorking = true;
			try
			{
				if (ptrCmdLine.hasOption("threadCount")) 
					m_iThreadCount = Integer.parseInt(ptrCmdLine.getOptionValue("threadCount"));
			}
			catch(Exception e){
				bStartWorking = false;
				ptrCartoToWktMain.getLogger().error("Thread count informations could not be parsed: "+ptrCmdLine.getOptionValue("threadCount"));
			}
			ptrCartoToWktMain.getLogger().info("ThreadCount: "+m_iThreadCount);
			// Example: without -tc the constructor's -1 remains and is raised to 1 here; a parse
			// failure such as "-tc abc" also ends with 1 but has already cleared bStartWorking.
			if(m_iThreadCount<1)
			{
				m_iThreadCount = 1;
				ptrCartoToWktMain.getLogger().error("Adapted Thread count to 1.");
			}

			try
			{
				// If -type is absent m_eType remains INVALID from the constructor, so the check
				// below stops the run.
				if (ptrCmdLine.hasOption("type")) 
				{
					m_eType = CartoToWktSelectionType.convertString(ptrCmdLine.getOptionValue("type"));
				}
			}
			catch(Exception e){
				bStartWorking = false;
				ptrCartoToWktMain.getLogger().error("Type informations could not be parsed: "+ptrCmdLine.getOptionValue("type"));
			}
			ptrCartoToWktMain.getLogger().info("Extraction Type: "+CartoToWktSelectionType.toString(m_eType));
			if (ptrCmdLine.hasOption("cartoIds")) 
			{
				m_strCartoIds = ptrCmdLine.getOptionValue("cartoIds");
				ptrCartoToWktMain.getLogger().info("CartoID(s): "+m_strCartoIds);
			}

			if(m_eType == CartoToWktSelectionType.INVALID)
			{
				ptrCartoToWktMain.getLogger().error("Invalid Type choosen. Possible values are COUNTRY, ORDER1, ORDER2, ORDER8, BUILTUP, CARTO_IDS");
				bStartWorking = false;
			}
			// CARTO_IDS needs a non-empty -cids list, because getCartoIdInformation splices that
			// list into its query.
			if(m_eType == CartoToWktSelectionType.CARTO_IDS && m_strCartoIds.equals(""))
			{
				ptrCartoToWktMain.getLogger().error("For option CARTO_IDS the parameter cids is missing.");
				bStartWorking = false;
			}
			// SPECIAL is not a pass of its own: it sets the special flag and becomes COUNTRY, and
			// startWorking then runs all five types.
			if(m_eType == CartoToWktSelectionType.SPECIAL)
			{
				m_bSpecialSapHanaExtraction = true;
				m_eType = CartoToWktSelectionType.COUNTRY;
				ptrCartoToWktMain.getLogger().info("!SpecialExtraction!");
			}
			
			try
			{
				if (ptrCmdLine.hasOption("outputDirectory")) 
				{
					m_strOutDirectory = ptrCmdLine.getOptionValue("outputDirectory");
				}				
			}catch(Exception e)
			{
				bStartWorking = false;
				ptrCartoToWktMain.getLogger().error("Output directory could not be parsed: "+ptrCmdLine.getOptionValue("outputDirectory"));
			}
			// The directory always ends with the file separator, so an empty value becomes
			// File.separator. The writers treat File.separator as having no directory prefix.
			if(!m_strOutDirectory.endsWith(File.separator))
				m_strOutDirectory+=File.separator;
			ptrCartoToWktMain.getLogger().info("Output directory: "+m_strOutDirectory);
			
			try
			{
				if (ptrCmdLine.hasOption("generalizationLevel")) 
				{
					// A non-numeric level clears bStartWorking; a missing one keeps 20, which is
					// logged as "none".
					m_iProvidedGeneralizationLevel = Integer.parseInt(ptrCmdLine.getOptionValue("generalizationLevel"));
				}
			}
			catch(Exception e){
				bStartWorking = false;
				ptrCartoToWktMain.getLogger().error("Generalization level could not be parsed: "+ptrCmdLine.getOptionValue("generalizationLevel"));
			}
			// Special mode uses its own fixed level list, so the provided level is reported as
			// "ALL".
			if(m_bSpecialSapHanaExtraction)
			{
				ptrCartoToWktMain.getLogger().info("Generalization level: "+"ALL ");
			}
			else
				ptrCartoToWktMain.getLogger().info("Generalization level: "+(m_iProvidedGeneralizationLevel==UNGENERALIZED_LEVEL?"none":m_iProvidedGeneralizationLevel));

	    	try 
	    	{
				if (ptrCmdLine.hasOption("spartialHierarchyIdentifier")) 
				{
					m_strSpatialHierarchyIdentifier  = ptrCmdLine.getOptionValue("spartialHierarchyIdentifier");
					ptrCartoToWktMain.getLogger().info("Spartial Hierarchy Identifier: "+m_strSpatialHierarchyIdentifier);
				}
	    	}
			catch(Exception e){
				bStartWorking = false;
				ptrCartoToWktMain.getLogger().error("Spartial Hierarchy Identifier could not be read: "+ptrCmdLine.getOptionValue("spartialHierarchyIdentifier"));
			}

			// Command-line runs never keep link lists for drawing, so
			// addFinishedCartoLinksToSortedLinkList adds nothing.
			m_bStoreLinksForDrawing = false;
			boolean bRet = false;
			// startWorking runs only when every check passed; shutdown runs in both cases, and the
			// exit code follows startWorking's result.
			if(bStartWorking){
				bRet = ptrCartoToWktMain.startWorking();
			}

			ptrCartoToWktMain.shutdown();
			if(bRet)
				System.exit(0);
			else
				System.exit(-1);
		}
	}

	/**
	 * Closes the connection only if this object opened it through connectToDB; an external
	 * connection is left to its owner.
	 */
	public void shutdown() 
	{
		getLogger().info("Shutdown of CartoToWkt Creation.");		
		try {
			if(m_ptrExternalDBConnection == null && m_ptrDBConnection!=null)
				m_ptrDBConnection.close();
		} catch (Exception e) {
			getLogger().error("Error during closing database connection: " + e.getMessage());
		}
	}

	/**
	 * Gets a connection, builds the level list, runs one pass (normal) or five passes plus the
	 * hierarchy files (special), closes the writers and returns true only if every step succeeded.
	 */
	public boolean startWorking()
	{
		// Without a connection bRet stays false and the chained && calls below short-circuit, so
		// no extraction runs, but closeOutputTargets still does.
		boolean bRet = false;

		//Connect to db
		if(m_ptrExternalDBConnection == null)
		{
			m_ptrDBConnection = connectToDB();
			if (m_ptrDBConnection != null)
				bRet = true;
		}
		else
		{
			m_ptrDBConnection = m_ptrExternalDBConnection;
			bRet = true;
		}

		if(!bRet)
			getLogger().error("No good database connection.");

		if(!getIsSpecialExtraction())
		{
			// Normal mode works on exactly one level, so index 0 of the list is the level every
			// writer uses.
			m_listGeneralizationLevel.add(m_iProvidedGeneralizationLevel);

			bRet = bRet && startExtractionOfCurrentSelectionType();
			
			closeOutputTargets();
		}
		else
		{
			// Special mode order matters: 20 must come first, because writeSpecialPolygonDisplay
			// starts at index 1 and writeSpecialPolygon numbers rows from the list size downwards.
			m_listGeneralizationLevel.add(UNGENERALIZED_LEVEL); //Ungeneralized one
			m_listGeneralizationLevel.add(13);
			m_listGeneralizationLevel.add(12);
			m_listGeneralizationLevel.add(11);
			m_listGeneralizationLevel.add(10);
			m_listGeneralizationLevel.add(9);
			m_listGeneralizationLevel.add(8);
			m_listGeneralizationLevel.add(7);
			m_listGeneralizationLevel.add(6);
			m_listGeneralizationLevel.add(5);
			m_listGeneralizationLevel.add(4);
			m_listGeneralizationLevel.add(3);
			m_listGeneralizationLevel.add(2);
			m_listGeneralizationLevel.add(1);
			
			// Each pass clears the previous pass's ids and names but keeps the open writers, so
			// every special CSV file collects rows from all five passes; after the first failure
			// the && chain skips all later passes.
			m_eType = CartoToWktSelectionType.COUNTRY;
			bRet = bRet && startExtractionOfCurrentSelectionType();
			bRet = bRet && writeSpecialSpatialAreaDescription();
			bRet = bRet && writeSpecialSpatialArea();
			
			m_eType = CartoToWktSelectionType.ORDER1;
			bRet = bRet && startExtractionOfCurrentSelectionType();
			bRet = bRet && writeSpecialSpatialAreaDescription();
			bRet = bRet && writeSpecialSpatialArea();
			
			m_eType = CartoToWktSelectionType.ORDER2;
			bRet = bRet && startExtractionOfCurrentSelectionType();
			bRet = bRet && writeSpecialSpatialAreaDescription();
			bRet = bRet && writeSpecialSpatialArea();
			
			m_eType = CartoToWktSelectionType.ORDER8;
			bRet = bRet && startExtractionOfCurrentSelectionType();
			bRet = bRet && writeSpecialSpatialAreaDescription();
			bRet = bRet && writeSpecialSpatialArea();
			
			m_eType = CartoToWktSelectionType.BUILTUP;
			bRet = bRet && startExtractionOfCurrentSelectionType();
			bRet = bRet && writeSpecialSpatialAreaDescription();
			bRet = bRet && writeSpecialSpatialArea();
			
			// The hierarchy files get a single row each, written once after the last pass.
			bRet = bRet && writeSpecialSpatialHierarchy();
			bRet = bRet && writeSpecialSpatialHierarchyDescription();
			
			closeOutputTargets();
		}

		// Output targets are listed only after a successful, uncancelled run.
		if(bRet && !m_bShouldStop)
		{
			getLogger().info("Saved output to: ");
			for(String strOutput : m_listOutputTargets)
				getLogger().info(strOutput);
		}

		return bRet;
	}

	/**
	 * Runs one selection type: resets state, loads ids (and names in special mode), starts the
	 * worker threads and polls them until they finish; returns false after a name-loading failure
	 * or any error seen while threads ran.
	 */
	private boolean startExtractionOfCurrentSelectionType() 
	{
		boolean bRet = true;
		// getCartoIdInformation reports no status; a query failure shows up as m_bErrorHappened
		// plus cleared results, and that is handled after the threads section.
		clearLastResults();

		//Get all ids to process
		getCartoIdInformation();
		
		//Get all the names to insert into the spatial information
		if(m_bSpecialSapHanaExtraction) //Names only needed for SPATIAL
			bRet = getCartoIdNames();
		
		// No threads start when name loading failed or no id was found; both cases take the else
		// branch and only log.
		if(bRet && m_listIdsToProcess.size() > 0)
		{
			//Catch exception which will happen in generating Threads
			Thread.UncaughtExceptionHandler exceptionCatcher = new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread t, Throwable e) 
				{
					// The handler casts to CartoIdExtractionThread, which holds because it is
					// installed only on the threads created below; setting the error flag makes
					// the polling loop cancel the others.
					getLogger().error("Exception in carto creation thread: "+((CartoIdExtractionThread)t).getThreadId(),e);
					m_bErrorHappened = true;					
				}			
			};

			//Now create the threads
			List<CartoIdExtractionThread> listThreads = new ArrayList<CartoIdExtractionThread>();
			
			// These figures only size the pool, because each thread receives this object, the
			// level list and its index rather than a share of ids. Example: 3 ids with 8 threads
			// gives 0 per thread and a rest of 3, so 3 threads start; 20 ids with 8 threads gives
			// 2 and 4, so all 8 start.
			int iCountIDsPerThread = m_listIdsToProcess.size()/m_iThreadCount;
			int iIdsRest = m_listIdsToProcess.size()%m_iThreadCount;
			int iCountThreads = m_iThreadCount;
			
			
			if(iCountIDsPerThread == 0 && iIdsRest > iCountIDsPerThread)
			{
				iCountThreads = iIdsRest;
				getLogger().info("Reduced number of Threads to: "+iCountThreads);
			}
			
			for(int i = 0; i < iCountThreads ; i++)
			{
				CartoIdExtractionThread ptrThread = new CartoIdExtractionThread(this, m_listGeneralizationLevel, i);
				ptrThread.setUncaughtExceptionHandler(exceptionCatcher);
				listThreads.add(ptrThread);
			}

			//Start the threads
			for(CartoIdExtractionThread ptrThread: listThreads)
				ptrThread.start();

			//Wait till the threads are finished
			boolean bCreationFinisched = false;
			// Polls once per second; each sweep rebuilds bCreationFinisched from every thread's
			// working flag, and the loop only leaves when a full sweep sees no thread working.
			while(!bCreationFinisched)
			{
				//Check if all threads are finished
				bCreationFinisched = true;
				// Threads are removed while the list is being walked, so j is decremented after a
				// removal to keep the next thread from being skipped.
				for(int j = 0; j < listThreads.size() ; j++)
				{
					CartoIdExtractionThread ptrThreadInList = listThreads.get(j);
					//Check if creation should be canceled; a cancelled thread finishes its current id
					if(m_bShouldStop)
					{
						// Once stopping, error messages are no longer read and dead threads are
						// not removed; the loop just waits until every thread reports that it is
						// not working.
						ptrThreadInList.setCancel(true);
						if(ptrThreadInList.getThreadStillWorking())
							bCreationFinisched = false;
					}
					else
					{
						//Check if an error message is ready
						if(ptrThreadInList.getIsErrorMessageNew())
						{
							getLogger().error(ptrThreadInList.getErrorMessage());
							ptrThreadInList.clearErrorMessage();
							m_bErrorHappened = true;
						}

						// After any error every remaining thread is told to cancel on every sweep,
						// and this message is logged again for each thread until they all stop.
						if(m_bErrorHappened)
						{
							getLogger().error("Stopping all Threads cause of previous error.");
							ptrThreadInList.setCancel(true);
							bRet = false;
						}

						//Check if thread is still running
						if(ptrThreadInList.getThreadStillWorking())
							bCreationFinisched = false;

						//Remove threads which are no longer alive
						if(!ptrThreadInList.isAlive())
						{
							listThreads.remove(ptrThreadInList);
							j--;
						}
					}
				}

				//In case creation is finished return
				if(bCreationFinisched)
				{
					if(!m_bErrorHappened)
						getLogger().info("ID "+m_iNextIdIndex+"/"+m_listIdsToProcess.size()+" done.");
					
					getLogger().info("No Thread working anymore.");

					break;
				}
				else
				{
					//Sleep a little
					try{
						Thread.sleep(1000);
					}catch(InterruptedException e){
						getLogger().error("Interessing: Sleep interruption error happened.");
					}
				}
			}

			listThreads.clear();
		}
		else
		{
			getLogger().info("No Carto ID found in database for choosen type: "+CartoToWktSelectionType.toString(getCurrentSelectionType()));
		}
		
		// An error in an uncancelled run closes the writers and then deletes the output files or
		// drops the output table; a cancelled run keeps whatever was written.
		if(m_bErrorHappened && !m_bShouldStop)
		{
			closeOutputTargets();
			notifyErrorHappened();
		}
		
		return bRet;
	}


	/**
	 * Returns ids in list order and -1 once the list is used up. Example: with 25 ids the calls
	 * return entries 0 to 24, log progress after the 10th and 20th, and every call after that
	 * returns -1.
	 */
	public long getNextIdToProcess()
	{
		// This lock guards m_iNextIdIndex, which all worker threads share. The same monitor
		// also serializes result writing and the coordinate cache.
		synchronized (this) {
			if(m_iNextIdIndex < m_listIdsToProcess.size())
			{
				long lRet = m_listIdsToProcess.get(m_iNextIdIndex);
				m_iNextIdIndex++;

				if((m_iNextIdIndex%10)==0)
					getLogger().info("ID "+m_iNextIdIndex+"/"+m_listIdsToProcess.size()+" done.");

				return lRet;
			}
			else
			{
				return -1;
			}
		}
	}

	/**
	 * Fills m_listIdsToProcess and m_hashCartoIdsToIso for the current type: queries cartos with
	 * their ISO code, resolves a code through face links for cartos that have none, then copies
	 * the grouped ids into the member fields.
	 */
	private void getCartoIdInformation() 
	{
		getLogger().info("Collect needed CartoID information for "+getCurrentSelectionType().toString());

		// Ids are grouped per ISO code in a HashMap, so the final processing order follows that
		// map's key order rather than the ORDER BY of the queries.
		HashMap<String, List<Integer>> hashIsoToListOfCartosToProcess = new HashMap<String, List<Integer>>();
		List<Integer> listCartoIDsWithNotAssignedCountryCode = new ArrayList<Integer>();

		String strSelectStatement = "";
		String strAdminOrderToUse = null;

		// Maps the type to an admin order: COUNTRY 0, ORDER1 1, ORDER2 2, ORDER8 8, BUILTUP 9;
		// CARTO_IDS leaves it null and takes the id-list branch below.
		if(getIsCurrentSelectionCountry())
			strAdminOrderToUse = "0";
		else if(getIsCurrentSelectionOrder1())
			strAdminOrderToUse = "1";
		else if(getIsCurrentSelectionOrder2())
			strAdminOrderToUse = "2";
		else if(getIsCurrentSelectionOrder8())
			strAdminOrderToUse = "8";
		else if(getIsCurrentSelectionBuiltup())
			strAdminOrderToUse = "9";
		
		//Getting IDs for country, order1, order2, order8 and builtup
		if(strAdminOrderToUse != null)
		{
			try
			{
				//Get Carto IDs which need to be processed
				boolean bBuiltupCached = false;
				
				// Selects every carto whose feature type occurs among cartos of admin places with
				// the requested order in the same country, leaving out four listed feature types;
				// the outer join lets a carto without a matching admin place come back with a null
				// ISO code.
				strSelectStatement = new StringBuilder()
						.append("select ")
						.append(" AHR.ISO_COUNTRY_CODE ")
						.append(" ,RC.CARTO_ID")
						.append(" from ")
						.append(" RDF_CARTO RC left outer join RDF_ADMIN_HIERARCHY AHR on RC.NAMED_PLACE_ID = AHR.ADMIN_PLACE_ID ")
						.append(" where ")
						.append(" FEATURE_TYPE in ( select distinct CRT.FEATURE_TYPE ")
							.append(" from ")
									.append(" RDF_ADMIN_HIERARCHY RAH ")
									.append(" inner join RDF_CARTO CRT on RAH.ADMIN_PLACE_ID = CRT.NAMED_PLACE_ID ")
							.append(" where ")
								.append(" RAH.ISO_COUNTRY_CODE = AHR.ISO_COUNTRY_CODE ")
								.append(" and RAH.ADMIN_ORDER = ").append(strAdminOrderToUse)
								.append(" and crt.feature_type != 907197")
								.append(" and crt.feature_type != 908004")
								.append(" and crt.feature_type != 908005")
								.append(" and crt.feature_type != 909997")	
						.append(" )")
						.append(" order by ")
						.append(" AHR.ISO_COUNTRY_CODE")
						
						.toString();		

				PreparedStatement readStmt = getDBConnection().prepareForAnyDB(strSelectStatement);
				ResultSet rs = readStmt.executeQuery();

				while(rs.next())
				{

					// Marks that the builtup query returned at least one row; only then is the
					// fallback query below skipped.
					if(strAdminOrderToUse.equalsIgnoreCase("9"))
						bBuiltupCached = true;

					int iCartoId = rs.getInt("CARTO_ID");
					String strIso = rs.getString("ISO_COUNTRY_CODE");
					// Rows without an ISO code are set aside and resolved through their links
					// after both branches.
					if(strIso != null)
					{
						if(hashIsoToListOfCartosToProcess.get(strIso) != null)
							hashIsoToListOfCartosToProcess.get(strIso).add(iCartoId);
						else
						{
							List<Integer> listCartos = new ArrayList<Integer> ();
							listCartos.add(iCartoId);
							hashIsoToListOfCartosToProcess.put(strIso, listCartos);
						}
					}
					else
					{
						listCartoIDsWithNotAssignedCountryCode.add(iCartoId);
					}
				}

				//Close statement and resultset
				readStmt.close();
				rs.close();
				
				// When the builtup query found nothing, cartos of one fixed feature type are taken
				// instead and grouped the same way.
				if(strAdminOrderToUse.equalsIgnoreCase("9") && !bBuiltupCached){
					//No builtup found: fall back to Carto IDs with feature type 900156
					
					strSelectStatement = new StringBuilder()
							.append("select ")
							.append(" AHR.ISO_COUNTRY_CODE ")
							.append(" ,RC.CARTO_ID")
							.append(" from ")
							.append(" RDF_CARTO RC left outer join RDF_ADMIN_HIERARCHY AHR on RC.NAMED_PLACE_ID = AHR.ADMIN_PLACE_ID ")
							.append(" where ")
							.append(" FEATURE_TYPE = 900156 ")	
							.append(" order by ")
							.append(" AHR.ISO_COUNTRY_CODE")
							
							.toString();		

					readStmt = getDBConnection().prepareForAnyDB(strSelectStatement);
					rs = readStmt.executeQuery();

					while(rs.next())
					{

						int iCartoId = rs.getInt("CARTO_ID");
						String strIso = rs.getString("ISO_COUNTRY_CODE");
						if(strIso != null)
						{
							if(hashIsoToListOfCartosToProcess.get(strIso) != null)
								hashIsoToListOfCartosToProcess.get(strIso).add(iCartoId);
							else
							{
								List<Integer> listCartos = new ArrayList<Integer> ();
								listCartos.add(iCartoId);
								hashIsoToListOfCartosToProcess.put(strIso, listCartos);
							}
						}
						else
						{
							listCartoIDsWithNotAssignedCountryCode.add(iCartoId);
						}
					}

					//Close statement and resultset
					readStmt.close();
					rs.close();				
				}
			}catch(SQLException e)
			{
				getLogger().error("Executing SQL statement for getting id information: " + e.getMessage());
				e.printStackTrace();
				clearLastResults();
				m_bErrorHappened = true;
			}
		}
		else if (getIsCurrentSelectionSpecificCartoIds()) //Getting specific CartoIDs
		{
			// The pattern admits only digits, commas, whitespace and minus signs, so "12, 34"
			// passes while a list with any other character raises an SQLException that the catch
			// below logs as a query failure; the checked list is then spliced into the IN clause
			// because its length varies.
			try
			{
				//Only numeric ids are allowed in the id list
				if(m_strCartoIds != null && !m_strCartoIds.matches("[0-9,\\s-]*"))
					throw new SQLException("Invalid Carto ID list: "+m_strCartoIds);

				//Get Carto IDs which need to be processed
				strSelectStatement = new StringBuilder()
						.append("select ")
						.append(" CARTO_ID ")//No table ref cause there is only carto here
						.append(", AHR.ISO_COUNTRY_CODE")
						.append(" from ")
						.append(" RDF_CARTO RC left outer join RDF_ADMIN_HIERARCHY AHR on RC.NAMED_PLACE_ID = AHR.ADMIN_PLACE_ID ")
						.append(" where ")
						.append(" CARTO_ID IN (").append(m_strCartoIds).append(") ")
						.append(" order by ")
						.append(" AHR.ISO_COUNTRY_CODE")
						
						.toString();		

				PreparedStatement readStmt = getDBConnection().prepareForAnyDB(strSelectStatement);
				ResultSet rs = readStmt.executeQuery();

				while(rs.next())
				{
					// Columns are read by position: 1 is CARTO_ID and 2 is ISO_COUNTRY_CODE,
					// matching the select list above.
					int iCartoId = rs.getInt(1);
					String strIso = rs.getString(2);
					if(strIso != null)
					{
						if(hashIsoToListOfCartosToProcess.get(strIso) != null)
							hashIsoToListOfCartosToProcess.get(strIso).add(iCartoId);
						else
						{
							List<Integer> listCartos = new ArrayList<Integer> ();
							listCartos.add(iCartoId);
							hashIsoToListOfCartosToProcess.put(strIso, listCartos);
						}
					}
					else
					{
						listCartoIDsWithNotAssignedCountryCode.add(iCartoId);
					}
				}

				readStmt.close();
				rs.close();
			}catch(SQLException e)
			{
				getLogger().error("Executing SQL statement for getting id information: " + e.getMessage());
				e.printStackTrace();
				clearLastResults();
				m_bErrorHappened = true;
			}
		}

		//Carto ids without assigned country code get it from the admin places of one of their links
		if(listCartoIDsWithNotAssignedCountryCode.size() > 0)
		{
			// Each carto without an ISO code gets one link of its faces, then the admin place on
			// the side that the INVERTED flag selects; the two statements are prepared on first
			// use and reused with clearParameters for every carto.
			PreparedStatement ptrPrepStmtGetLinkId = null;
			PreparedStatement ptrPrepStmtGetIso = null;
			for(Integer iCartoId : listCartoIDsWithNotAssignedCountryCode)
			{
				// Stays 0 when the carto has no face link, and the ISO query then runs with link
				// id 0.
				int iLinkId = 0;
				try
				{
					if(ptrPrepStmtGetLinkId == null)
					{
						// The row limit is written in the syntax that getDatabaseType selects:
						// type 3 puts TOP 1 after select, types 2, 4 and 5 append LIMIT 1, type 1
						// adds "and rownum = 1"; any other type gets no limit.
						strSelectStatement = new StringBuilder()
								.append("select ")
								.append(getDBConnection().getDatabaseType() == 3?" TOP 1 " : "")
								.append("  RFL.LINK_ID ")
								.append(" from ")
									.append("  RDF_CARTO_FACE RCF ")
									.append("  inner join RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
								.append(" where ")
									.append("  RCF.CARTO_ID = ?")
								
								.append(getDBConnection().getDatabaseType() == 2 ||
										getDBConnection().getDatabaseType() == 5 ||
										getDBConnection().getDatabaseType() == 4 ? " LIMIT 1" : "")
								.append(getDBConnection().getDatabaseType() == 1 ? " and rownum = 1" : "")
								.toString();		
	
						ptrPrepStmtGetLinkId = getDBConnection().prepareForAnyDB(strSelectStatement);
					}
	
					ptrPrepStmtGetLinkId.clearParameters();
					ptrPrepStmtGetLinkId.setInt(1, iCartoId);
	
					ResultSet rs = ptrPrepStmtGetLinkId.executeQuery();
					if(rs.next()){
						iLinkId = rs.getInt(1);
					}
					rs.close();
				}catch(SQLException e)
				{
					getLogger().error("Executing SQL statement for getting one link id for carto face information: " + e.getMessage());
					e.printStackTrace();
					clearLastResults();
					m_bErrorHappened = true;
				}
	
				// Each of the two queries has its own try, so a failure logs, clears results and
				// sets the error flag but the loop goes on with the next carto.
				try
				{
	
					if(ptrPrepStmtGetIso == null)
					{
						strSelectStatement = new StringBuilder()
								.append("select distinct ")
								.append("  RCF.CARTO_ID  ")
								.append(" ,RAH.ISO_COUNTRY_CODE ")
								.append(" from ")
									.append(" RDF_CARTO_FACE RCF ")
									.append(" inner join RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
									.append(" inner join RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID ")
									.append(" inner join RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or ")
									.append(" RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') ")
								.append(" where ")
									.append(" RCF.CARTO_ID = ?")
									.append(" AND RFL.LINK_ID = ?")
									.append(" order by ")
									.append(" RAH.ISO_COUNTRY_CODE")
									
								.toString();		
	
						ptrPrepStmtGetIso = getDBConnection().prepareForAnyDB(strSelectStatement);
					}
	
					ptrPrepStmtGetIso.clearParameters();
					ptrPrepStmtGetIso.setInt(1, iCartoId);
					ptrPrepStmtGetIso.setInt(2, iLinkId);
					ResultSet rs = ptrPrepStmtGetIso.executeQuery();
					// Every distinct carto/code row is added, so one carto can end up listed under
					// more than one ISO code.
					while(rs.next()){
						int iCartoId2 = rs.getInt(1);
						String strIso = rs.getString(2);
						if(hashIsoToListOfCartosToProcess.get(strIso) != null)
							hashIsoToListOfCartosToProcess.get(strIso).add(iCartoId2);
						else
						{
							List<Integer> listCartos = new ArrayList<Integer> ();
							listCartos.add(iCartoId2);
							hashIsoToListOfCartosToProcess.put(strIso, listCartos);
						}
					}
					rs.close();				
				}catch(SQLException e)
				{
					getLogger().error("Executing SQL statement for getting iso country code informaiton: " + e.getMessage());
					e.printStackTrace();
					clearLastResults();
					m_bErrorHappened = true;
				}
			}
			
			// Both statements are closed once after the loop; either may still be null when no
			// query got as far as preparing it.
			try
			{
				//Close statements
				if(ptrPrepStmtGetLinkId != null)
					ptrPrepStmtGetLinkId.close();
	
				if(ptrPrepStmtGetIso != null)
					ptrPrepStmtGetIso.close();
			}
			catch(SQLException e)
			{
				getLogger().error("Executing SQL statement for closing prepared statements: " + e.getMessage(),e);
				e.printStackTrace();
				clearLastResults();
				m_bErrorHappened = true;
			}
		}

		//Collect all found carto ids together with their iso country code
		if(hashIsoToListOfCartosToProcess.size() > 0)
		{
			// Copies the grouped ids into m_listIdsToProcess and m_hashCartoIdsToIso and logs them
			// per country.
			getLogger().info("Following Carto IDs will be used:");
			Set<String> setIso = hashIsoToListOfCartosToProcess.keySet();
			for(String strIso : setIso)
			{
				List<Integer> listCartos = hashIsoToListOfCartosToProcess.get(strIso);

				String strCartos = "";
				for(long lCarto : listCartos)
				{
					strCartos += lCarto +",";
					m_listIdsToProcess.add(lCarto);
					m_hashCartoIdsToIso.put(lCarto, strIso);
				}
				// Drops the trailing comma, for example "12,34," becomes "12,34"; each list holds
				// at least one id because it is created together with its first entry.
				strCartos = strCartos.substring(0,strCartos.length()-1);

				getLogger().info(strIso+": "+strCartos);
			}
		}

		hashIsoToListOfCartosToProcess.clear();	
	}
	
	/**
	 * Special-mode name loading: writes the ids to a helper table, inserts the names of the
	 * matching admin ids into a names table, maps cartos to order ids through their face links,
	 * adds those names, then reads the distinct names into the exonym and non-exonym maps. Returns
	 * false on any exception.
	 */
	private boolean getCartoIdNames() 
	{
		boolean bRet = true;
		
		getLogger().info("Collect needed names for "+getCurrentSelectionType().toString());		
		
		try
		{
			// With no ids nothing is created and true is returned, and the caller then finds the
			// list empty.
			if(m_listIdsToProcess.size()>0)
			{
				//First write all IDs which need to be processed to make sure the processing ID is part of the table as well
				getDBConnection().sqlUpdateIgnoreErrors("DROP TABLE "+m_strAllCartoIdsTableName);
				// The helper table is dropped first with errors ignored, because it may not exist
				// yet; then the ids are inserted in one batch and committed.
				String strCreateNamesTable = ""
						+ "  CREATE TABLE "+ m_strAllCartoIdsTableName 
						+ "  ( CARTO_ID NUMBER(10))";
				
				getDBConnection().sqlUpdate(strCreateNamesTable);
				
				String strInsertIntoTable = new StringBuilder()
						.append(" INSERT INTO ").append(m_strAllCartoIdsTableName)
						.append("  ( CARTO_ID ) ")
						.append("  VALUES")
						.append("  (?)")

						.toString();		

				PreparedStatement ptrPrepStmt = getDBConnection().prepareForAnyDB(strInsertIntoTable);

				for(long lCarto : m_listIdsToProcess)
				{
					ptrPrepStmt.setLong(1, lCarto);

					ptrPrepStmt.addBatch();
				}
				ptrPrepStmt.executeBatch();
				ptrPrepStmt.close();
				getDBConnection().commit();

				//Create the table
				getDBConnection().sqlUpdateIgnoreErrors("DROP TABLE "+m_strCartoIdNamesTableName);
				// The names table is recreated on every pass, so names from an earlier pass never
				// leak into this one.
				strCreateNamesTable = new StringBuilder().append("  CREATE TABLE ").append(m_strCartoIdNamesTableName)
						.append("  ( ADMIN_ID NUMBER(10) ")
						.append("    ,LANGUAGE_CODE VARCHAR(3) ")
						.append("    ,IS_EXONYM VARCHAR(1) ")
						.append("    ,NAME VARCHAR(100))")
						.toString();
				ptrPrepStmt = getDBConnection().prepareForAnyDB(strCreateNamesTable);
				ptrPrepStmt.execute();
				ptrPrepStmt.close();

				// A single-type pass runs only its own insert, while CARTO_IDS runs all five; each
				// insert keeps only names with NAME_TYPE 'B' and OWNER 'A'.
				if(getIsCurrentSelectionCountryOrCartoId())
				{
					String strInsert = new StringBuilder()
									.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
									.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
									.append("  SELECT ")
									.append("    RCOU.COUNTRY_ID ")
									.append("    ,RFN.LANGUAGE_CODE ")
									.append("    ,RFNS.IS_EXONYM ")
									.append("    ,RFN.NAME ")
									.append("  FROM ")
									.append("    RDF_CARTO RC ")
									.append("    INNER JOIN ").append(m_strAllCartoIdsTableName).append(" TIDS ON TIDS.CARTO_ID = RC.CARTO_ID ")
									.append("    INNER JOIN RDF_ADMIN_HIERARCHY RAH ON RAH.ADMIN_PLACE_ID = RC.NAMED_PLACE_ID ")
									.append("    INNER JOIN RDF_COUNTRY RCOU ON RCOU.COUNTRY_ID = RAH.COUNTRY_ID ")
									.append("    INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = RCOU.COUNTRY_ID ")
									.append("    INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
									.append("  WHERE ")
									.append("    RC.NAMED_PLACE_ID is not null ")
									.append("    AND RFNS.NAME_TYPE = 'B' ")
									.append("    AND RFNS.OWNER = 'A' ")
									
									.toString();
				
				
				getDBConnection().sqlUpdate(strInsert);
				getDBConnection().commit();
				}
				
				if(getIsCurrentSelectionOrder1OrCartoId())
				{
					String strInsert = new StringBuilder()
									.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
									.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
									.append("  SELECT ")
									.append("   RAH.ORDER1_ID ")
									.append("   ,RFN.LANGUAGE_CODE ")
									.append("   ,RFNS.IS_EXONYM ")
									.append("   ,RFN.NAME ")
									.append("  FROM   ")
									.append("   RDF_CARTO RC  ")
									.append("    INNER JOIN ").append(m_strAllCartoIdsTableName).append(" TIDS ON TIDS.CARTO_ID = RC.CARTO_ID ")
									.append("   INNER JOIN RDF_ADMIN_HIERARCHY RAH ON RAH.ADMIN_PLACE_ID = RC.NAMED_PLACE_ID  ")
									.append("   INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = RAH.ORDER1_ID ")
									.append("   INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
									.append("  WHERE ")
									.append("   RC.NAMED_PLACE_ID IS NOT NULL ")
									.append("   AND RFNS.NAME_TYPE = 'B' ")
									.append("   AND RFNS.OWNER = 'A' ")
								
									.toString();
				
				
				getDBConnection().sqlUpdate(strInsert);
				getDBConnection().commit();
				}
				
				if(getIsCurrentSelectionOrder2OrCartoId())
				{
					String strInsert = new StringBuilder()
									.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
									.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
									.append("  SELECT ")
									.append("   RAH.ORDER2_ID ")
									.append("   ,RFN.LANGUAGE_CODE ")
									.append("   ,RFNS.IS_EXONYM ")
									.append("   ,RFN.NAME ")
									.append("  FROM   ")
									.append("   RDF_CARTO RC  ")
									.append("    INNER JOIN ").append(m_strAllCartoIdsTableName).append(" TIDS ON TIDS.CARTO_ID = RC.CARTO_ID ")
									.append("   INNER JOIN RDF_ADMIN_HIERARCHY RAH ON RAH.ADMIN_PLACE_ID = RC.NAMED_PLACE_ID  ")
									.append("   INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = RAH.ORDER2_ID ")
									.append("   INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
									.append("  WHERE ")
									.append("   RC.NAMED_PLACE_ID IS NOT NULL ")
									.append("   AND RFNS.NAME_TYPE = 'B' ")
									.append("   AND RFNS.OWNER = 'A' ")
								
									.toString();
				
				
				getDBConnection().sqlUpdate(strInsert);
				getDBConnection().commit();
				}
				
				if(getIsCurrentSelectionOrder8OrCartoId())
				{
					String strInsert = new StringBuilder()
									.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
									.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
									.append("  SELECT ")
									.append("   RAH.ORDER8_ID ")
									.append("   ,RFN.LANGUAGE_CODE ")
									.append("   ,RFNS.IS_EXONYM ")
									.append("   ,RFN.NAME ")
									.append("  FROM   ")
									.append("   RDF_CARTO RC  ")
									.append("    INNER JOIN ").append(m_strAllCartoIdsTableName).append(" TIDS ON TIDS.CARTO_ID = RC.CARTO_ID ")
									.append("   INNER JOIN RDF_ADMIN_HIERARCHY RAH ON RAH.ADMIN_PLACE_ID = RC.NAMED_PLACE_ID  ")
									.append("   INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = RAH.ORDER8_ID ")
									.append("   INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
									.append("  WHERE ")
									.append("   RC.NAMED_PLACE_ID IS NOT NULL ")
									.append("   AND RFNS.NAME_TYPE = 'B' ")
									.append("   AND RFNS.OWNER = 'A' ")
								
									.toString();
				
				
				getDBConnection().sqlUpdate(strInsert);
				getDBConnection().commit();
				}
				
				if(getIsCurrentSelectionBuiltupOrCartoId())
				{
					String strInsert = new StringBuilder()
									.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
									.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
									.append("  SELECT ")
									.append("   RAH.BUILTUP_ID ")
									.append("   ,RFN.LANGUAGE_CODE ")
									.append("   ,RFNS.IS_EXONYM ")
									.append("   ,RFN.NAME ")
									.append("  FROM   ")
									.append("   RDF_CARTO RC  ")
									.append("    INNER JOIN ").append(m_strAllCartoIdsTableName).append(" TIDS ON TIDS.CARTO_ID = RC.CARTO_ID ")
									.append("   INNER JOIN RDF_ADMIN_HIERARCHY RAH ON RAH.ADMIN_PLACE_ID = RC.NAMED_PLACE_ID  ")
									.append("   INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = RAH.BUILTUP_ID ")
									.append("   INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
									.append("  WHERE ")
									.append("   RC.NAMED_PLACE_ID IS NOT NULL ")
									.append("   AND RFNS.NAME_TYPE = 'B' ")
									.append("   AND RFNS.OWNER = 'A' ")
								
									.toString();
				
				
				getDBConnection().sqlUpdate(strInsert);
				getDBConnection().commit();
				}
		
				//Write CartoID with corresponding ORDER into a temporary table
				getDBConnection().sqlUpdateIgnoreErrors("DROP TABLE "+m_strTempCartoFaceOrdersTableName);
				// Helper table that maps each carto to one admin id of the requested order, taken
				// from the admin places on the sides of its unclaimed face links.
				strCreateNamesTable = new StringBuilder().append("  CREATE TABLE ").append(m_strTempCartoFaceOrdersTableName)
						.append("  ( CARTO_ID NUMBER(10)")
						.append("    ,ORDER_ID NUMBER(10))")
						.toString();
				getDBConnection().sqlUpdate(strCreateNamesTable);

				if(getIsCurrentSelectionOrder1OrCartoId())
				{
					// The insert names TMP_CARTO_ORDER directly, which matches
					// m_strTempCartoFaceOrdersTableName only while that field keeps its
					// constructor value; each carto is limited to one row with the same
					// database-type syntax as in getCartoIdInformation.
					strInsertIntoTable = new StringBuilder()
							.append(" INSERT INTO TMP_CARTO_ORDER ")
							.append(" ( CARTO_ID , ORDER_ID)  " )
							.append(" SELECT ")
							.append(getDBConnection().getDatabaseType() == 3?" TOP 1 " : "")
							.append("  RCF.CARTO_ID")
							.append("  ,RAH.ORDER1_ID ")
							.append(" FROM ")
							.append("  RDF_CARTO_FACE RCF ")
							.append("  INNER JOIN RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
							.append("  INNER JOIN RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID ")
							.append("  INNER JOIN RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or ")
							.append("  RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') ")
							.append(" WHERE")
							.append("  RCF.CARTO_ID = ?")
							.append("  AND RCF.CLAIMED_BY IS NULL ")
							.append("  AND RAH.ORDER1_ID IS NOT NULL ")
							.append(getDBConnection().getDatabaseType() == 2 ||
									getDBConnection().getDatabaseType() == 5 ||
									getDBConnection().getDatabaseType() == 4 ? " LIMIT 1" : "")
									.append(getDBConnection().getDatabaseType() == 1 ? " and rownum = 1" : "")
							.toString();		

					ptrPrepStmt = getDBConnection().prepareForAnyDB(strInsertIntoTable);

					// One batch row per carto; a carto with no matching link adds no row.
					for(long lCarto : m_listIdsToProcess)
					{
						ptrPrepStmt.setLong(1, lCarto);				

						ptrPrepStmt.addBatch();
					}
					ptrPrepStmt.executeBatch();
					ptrPrepStmt.close();
					getDBConnection().commit();
				}
				if(getIsCurrentSelectionOrder2OrCartoId())
				{
					strInsertIntoTable = new StringBuilder()
							.append(" INSERT INTO TMP_CARTO_ORDER ")
							.append(" ( CARTO_ID , ORDER_ID)  " )
							.append(" SELECT ")
							.append(getDBConnection().getDatabaseType() == 3?" TOP 1 " : "")
							.append("  RCF.CARTO_ID")
							.append("  ,RAH.ORDER2_ID ")
							.append(" FROM ")
							.append("  RDF_CARTO_FACE RCF ")
							.append("  INNER JOIN RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
							.append("  INNER JOIN RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID ")
							.append("  INNER JOIN RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or ")
							.append("  RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') ")
							.append(" WHERE")
							.append("  RCF.CARTO_ID = ?")
							.append("  AND RCF.CLAIMED_BY IS NULL ")
							.append("  AND RAH.ORDER2_ID IS NOT NULL ")
							.append(getDBConnection().getDatabaseType() == 2 ||
									getDBConnection().getDatabaseType() == 5 ||
									getDBConnection().getDatabaseType() == 4 ? " LIMIT 1" : "")
									.append(getDBConnection().getDatabaseType() == 1 ? " and rownum = 1" : "")
							.toString();		

					ptrPrepStmt = getDBConnection().prepareForAnyDB(strInsertIntoTable);

					for(long lCarto : m_listIdsToProcess)
					{
						ptrPrepStmt.setLong(1, lCarto);				

						ptrPrepStmt.addBatch();
					}
					ptrPrepStmt.executeBatch();
					ptrPrepStmt.close();
					getDBConnection().commit();
				}
				if(getIsCurrentSelectionOrder8OrCartoId())
				{
					strInsertIntoTable = new StringBuilder()
							.append(" INSERT INTO TMP_CARTO_ORDER ")
							.append(" ( CARTO_ID , ORDER_ID)  " )
							.append(" SELECT ")
							.append(getDBConnection().getDatabaseType() == 3?" TOP 1 " : "")
							.append("  RCF.CARTO_ID")
							.append("  ,RAH.ORDER8_ID ")
							.append(" FROM ")
							.append("  RDF_CARTO_FACE RCF ")
							.append("  INNER JOIN RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
							.append("  INNER JOIN RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID ")
							.append("  INNER JOIN RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or ")
							.append("  RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') ")
							.append(" WHERE")
							.append("  RCF.CARTO_ID = ?")
							.append("  AND RCF.CLAIMED_BY IS NULL ")
							.append("  AND RAH.ORDER8_ID IS NOT NULL ")
							.append(getDBConnection().getDatabaseType() == 2 ||
									getDBConnection().getDatabaseType() == 5 ||
									getDBConnection().getDatabaseType() == 4 ? " LIMIT 1" : "")
									.append(getDBConnection().getDatabaseType() == 1 ? " and rownum = 1" : "")
							.toString();		

					ptrPrepStmt = getDBConnection().prepareForAnyDB(strInsertIntoTable);

					for(long lCarto : m_listIdsToProcess)
					{
						ptrPrepStmt.setLong(1, lCarto);				

						ptrPrepStmt.addBatch();
					}
					ptrPrepStmt.executeBatch();
					ptrPrepStmt.close();
					getDBConnection().commit();
				}
				
				if(getIsCurrentSelectionBuiltupOrCartoId())
				{
					strInsertIntoTable = new StringBuilder()
							.append(" INSERT INTO TMP_CARTO_ORDER ")
							.append(" ( CARTO_ID , ORDER_ID)  " )
							.append(" SELECT ")
							.append(getDBConnection().getDatabaseType() == 3?" TOP 1 " : "")
							.append("  RCF.CARTO_ID")
							.append("  ,RAH.BUILTUP_ID ")
							.append(" FROM ")
							.append("  RDF_CARTO_FACE RCF ")
							.append("  INNER JOIN RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID ")
							.append("  INNER JOIN RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID ")
							.append("  INNER JOIN RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or ")
							.append("  RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') ")
							.append(" WHERE")
							.append("  RCF.CARTO_ID = ?")
							.append("  AND RCF.CLAIMED_BY IS NULL ")
							.append("  AND RAH.BUILTUP_ID IS NOT NULL ")
							.append(getDBConnection().getDatabaseType() == 2 ||
									getDBConnection().getDatabaseType() == 5 ||
									getDBConnection().getDatabaseType() == 4 ? " LIMIT 1" : "")
									.append(getDBConnection().getDatabaseType() == 1 ? " and rownum = 1" : "")
							.toString();		

					ptrPrepStmt = getDBConnection().prepareForAnyDB(strInsertIntoTable);

					for(long lCarto : m_listIdsToProcess)
					{
						ptrPrepStmt.setLong(1, lCarto);				

						ptrPrepStmt.addBatch();
					}
					ptrPrepStmt.executeBatch();
					ptrPrepStmt.close();
					getDBConnection().commit();
				}
	
				//Now add order information from temp table
				strInsertIntoTable = new StringBuilder()
						.append(" INSERT INTO ").append(m_strCartoIdNamesTableName)
						.append("  (ADMIN_ID, LANGUAGE_CODE, IS_EXONYM, NAME) ")
						.append("  SELECT ")
						.append("  TCO.ORDER_ID ")
						.append("  ,RFN.LANGUAGE_CODE ")
						.append("  ,RFNS.IS_EXONYM ")
						.append("  ,RFN.NAME ")
						.append(" from ").append(m_strTempCartoFaceOrdersTableName).append(" TCO ")
						.append("  INNER JOIN RDF_FEATURE_NAMES RFNS ON RFNS.FEATURE_ID = TCO.ORDER_ID ")
						.append("  INNER JOIN RDF_FEATURE_NAME RFN ON RFN.NAME_ID = RFNS.NAME_ID ")
						.append(" where ")
						.append("   RFNS.NAME_TYPE = 'B' ")
						.append("   AND RFNS.OWNER = 'A' ")
						.toString();

				// Adds the names of the order ids found through the face links to the names table,
				// with the same NAME_TYPE and OWNER filter.
				getDBConnection().sqlUpdate(strInsertIntoTable);
				getDBConnection().commit();
				
				
				// DISTINCT collapses names inserted twice, for example in CARTO_IDS mode when an
				// admin id was reached both directly and through the helper table.
				String strSelectNames = " SELECT "
							+ "  DISTINCT "
							+ "  ADMIN_ID "
							+ "  , LANGUAGE_CODE "
							+ "  , IS_EXONYM "
							+ "  , NAME "
							+ "FROM "+m_strCartoIdNamesTableName;
				
				ptrPrepStmt = getDBConnection().prepareForAnyDB(strSelectNames);
				ResultSet rs = ptrPrepStmt.executeQuery();
		
				while(rs.next())
				{
					long lAdminId = rs.getLong("ADMIN_ID");
					// Only 'Y' in any case counts as an exonym; every other value goes to the
					// non-exonym map.
					boolean bIsExonym = rs.getString("IS_EXONYM").equalsIgnoreCase("Y");
					
					CartoToWktName ptrName = new CartoToWktName();
					ptrName.setAdminID(lAdminId);
					ptrName.setLanguageCode(rs.getString("LANGUAGE_CODE"));
					ptrName.setIsExonym(bIsExonym);
					ptrName.setName(rs.getString("NAME"));
					
					if(bIsExonym){
						List<CartoToWktName> listNames = m_hashAdminIdToExonymNames.get(lAdminId);
						if(listNames != null)
							m_hashAdminIdToExonymNames.get(lAdminId).add(ptrName);
						else{
							listNames = new ArrayList<CartoToWktName>();
							listNames.add(ptrName);
							m_hashAdminIdToExonymNames.put(lAdminId, listNames);
						}
					}
					else{
						List<CartoToWktName> listNames = m_hashAdminIdToNonExonymNames.get(lAdminId);
						if(listNames != null)
							m_hashAdminIdToNonExonymNames.get(lAdminId).add(ptrName);
						else{
							listNames = new ArrayList<CartoToWktName>();
							listNames.add(ptrName);
							m_hashAdminIdToNonExonymNames.put(lAdminId, listNames);
						}
					}
				}

				rs.close();
				ptrPrepStmt.close();
			}
		}catch(Exception e)
		{
			// Any failure clears the results, so the caller finds no ids, starts no threads and
			// returns false.
			getLogger().error("Executing SQL statement for creating admin id names table: ", e);
			e.printStackTrace();
			clearLastResults();
			bRet = false;
		}
		
		return bRet;
	}

	/**
	 * Routes one finished carto by mode: special files first, then the table, else the single
	 * normal CSV file.
	 */
	private boolean writeResultToOuput(CartoIdElement ptrCartoIdElement) 
	{
		boolean bRet = false;

		if(getIsSpecialExtraction())
			bRet = writeResultToOuputFileSpecial(ptrCartoIdElement);
		else if(m_bSaveResultInTableInsteadOfFile){
			bRet = writeResultToTable(ptrCartoIdElement);
		}
		else{
			bRet = writeResultToOuputFileNormal(ptrCartoIdElement);
		}

		return bRet;		
	}

	private boolean writeResultToOuputFileNormal(CartoIdElement ptrCartoToWktElement) 
	{
		boolean bRet = false; 

		if(ptrCartoToWktElement != null)
		{
			//All countries are written into one file
			String strGetWriter = "ALL_COUNTRIES_ONE_FILE";
			if(m_hashOutputFileWriters.get(strGetWriter) == null)
			{
				//Create the output file
				String strPath = "";
				// After main the directory ends with a separator, so a value "out/" yields the
				// path "out//L20_WktResult.csv"; a directory equal to the separator or empty puts
				// the file in the working directory.
				if(!m_strOutDirectory.equals(""))
				{
					File ptrFolder = new File(m_strOutDirectory);
					if(!ptrFolder.exists())
						ptrFolder.mkdirs();
					if(!m_strOutDirectory.equals(File.separator))
						strPath += m_strOutDirectory+File.separator;
				}
				strPath += createOutputFileName();
				File ptrOutputFile = new File(strPath);

				// An existing file of the same name is deleted and recreated, so each run starts
				// it fresh with one header row.
				if(ptrOutputFile.exists())
					ptrOutputFile.delete();

				try 
				{
					ptrOutputFile.createNewFile();
					m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

					Writer ptrWriter = new BufferedWriter(new FileWriter(ptrOutputFile));
					ptrWriter.write("ADMIN_PLACE_ID;CARTO_ID;NLP_ZOOM_LEVEL;WKT_POLY\r\n");
					ptrWriter.flush();

					m_hashOutputFileWriters.put(strGetWriter, ptrWriter);
				} catch (IOException e) {
					getLogger().error("WKT output file could not be created.",e);
				}
			}

			try
			{
				// Only level index 0 is written; in normal mode that is the single level of the
				// run.
				String strWktPoly = WktUtil.generateWktPolygonsString(ptrCartoToWktElement.getSortedLinkListForLevel(m_listGeneralizationLevel.get(0)));
				
				//Detect the Admin ID which should be used
				long lLowestAdminId = -1;
				// The admin id is the first one set, checked from builtup through order8, order2
				// and order1 to country; for example builtup -1, order8 -1 and order2 4711 give
				// 4711, and -1 remains if all are unset.
				if(ptrCartoToWktElement.getBuiltup_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getBuiltup_id();
				else if(ptrCartoToWktElement.getOrder8_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder8_id();
				else if(ptrCartoToWktElement.getOrder2_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder2_id();
				else if(ptrCartoToWktElement.getOrder1_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder1_id();
				else if(ptrCartoToWktElement.getCountry_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getCountry_id();
				
				Writer ptrWriter = m_hashOutputFileWriters.get(strGetWriter);
				// Row layout ADMIN_PLACE_ID;CARTO_ID;NLP_ZOOM_LEVEL;WKT_POLY with CRLF; a carto id
				// of -1, level 20 or a null WKT each become an empty field, and every row is
				// flushed.
				ptrWriter.write(lLowestAdminId+
						";"+(ptrCartoToWktElement.getCartoId()!=-1?ptrCartoToWktElement.getCartoId():"")+
						";"+(m_listGeneralizationLevel.get(0)!=UNGENERALIZED_LEVEL?m_listGeneralizationLevel.get(0):"")+
						";"+(strWktPoly!=null?strWktPoly:"")+"\r\n");	
				ptrWriter.flush();
				bRet = true;
			}catch(IOException e){
				getLogger().error("Writing WKT to output file. CartoId "+ptrCartoToWktElement.getCartoId());
				m_bErrorHappened = true;
			}
		}
		else
		{
			getLogger().error("No WKT informations to store to output file.");
		}

		return bRet;
	}

	/**
	 * Writes one row per distinct point of every polygon into a table that the first call creates,
	 * using the level at index 0.
	 */
	private boolean writeResultToTable(CartoIdElement ptrCartoToWktElement)
	{
		boolean bRet = false; 

		if(ptrCartoToWktElement != null)
		{
			try
			{
				if(m_ptrInsertStmt == null)
				{
					// The millisecond suffix makes the table name new for each run; the prepared
					// insert is then kept, so later cartos reuse the same table.
					String strTableName = "TMP_POLY_EXTR"+System.currentTimeMillis();
					if(!m_ptrDBConnection.tableExists(strTableName, true))
					{
						createTable(strTableName);
						m_listOutputTargets.add(strTableName);
						
						//Create insert statement
						m_ptrInsertStmt = m_ptrDBConnection.prepareForAnyDB("INSERT INTO "+strTableName+" VALUES (?, ?, ?, ?, ?, ?, ?)");
					}
				}

				//Detect the Admin ID which should be used
				long lLowestAdminId = -1;
				if(ptrCartoToWktElement.getBuiltup_id()!= -1)
					lLowestAdminId = ptrCartoToWktElement.getBuiltup_id();
				else if(ptrCartoToWktElement.getOrder8_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder8_id();
				else if(ptrCartoToWktElement.getOrder2_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder2_id();
				else if(ptrCartoToWktElement.getOrder1_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getOrder1_id();
				else if(ptrCartoToWktElement.getCountry_id()!=-1)
					lLowestAdminId = ptrCartoToWktElement.getCountry_id();				

				List<List<MapDisplayObject>> listSortedLinkLists = ptrCartoToWktElement.getSortedLinkListForLevel(m_listGeneralizationLevel.get(0));
				
				if(listSortedLinkLists != null)
				{
					// dLastLat and dLastLon persist across links and polygons of this carto, so a
					// point equal to the one just written is skipped, for example the shared end
					// and start point of two consecutive links.
					int iPolygonCount = 0;
					double dLastLat = Double.MAX_VALUE;
					double dLastLon = Double.MAX_VALUE;

					//Write each polygon
					for(List<MapDisplayObject> listOnePolygon : listSortedLinkLists)
					{
						//Write one row for each new point of the polygon links
						int iPointSeqNum = 0;
						for(int iLinkCount = 0; iLinkCount < listOnePolygon.size() ; iLinkCount++)
						{
							MapDisplayObject ptrLink = listOnePolygon.get(iLinkCount);

							m_ptrInsertStmt.setLong(1, lLowestAdminId);
							m_ptrInsertStmt.setLong(2, ptrCartoToWktElement.getCartoId());						
							m_ptrInsertStmt.setLong(3, m_listGeneralizationLevel.get(0));
							m_ptrInsertStmt.setInt(4, iPolygonCount);

							// latLonZ holds flat triples of lat, lon and z, so a link with 9
							// values has 3 points and the loop reads indices 0/1, 3/4 and 6/7.
							double[] dLatLonZ = ptrLink.latLonZ;
							for(int i = 0 ; i < dLatLonZ.length / 3 ; i++)
							{
								if(dLatLonZ[i*3] != dLastLat || dLatLonZ[i*3+1] != dLastLon)
								{
									// The final point of the last link in a polygon gets sequence
									// number 999999 instead of its running number, which marks
									// where the ring ends.
									if(ptrLink == listOnePolygon.get(listOnePolygon.size()-1) 
											&& i == ((dLatLonZ.length / 3)-1))
										m_ptrInsertStmt.setInt(5, 999999);
									else
										m_ptrInsertStmt.setInt(5, iPointSeqNum);

									// Coordinates are stored as integers scaled by 100000 and
									// truncated, for example 52.123456 becomes 5212345.
									m_ptrInsertStmt.setInt(6, (int) (dLatLonZ[i*3] * 100000.0));
									m_ptrInsertStmt.setInt(7, (int) (dLatLonZ[i*3+1] * 100000.0));
									
									dLastLat = dLatLonZ[i*3];
									dLastLon = dLatLonZ[i*3+1];
									
									m_ptrInsertStmt.addBatch();

									iPointSeqNum++;
								}
							}
						}
						iPolygonCount++;
						// The batch is sent once per polygon, and the commit after the loop covers
						// all polygons of the carto.
						m_ptrInsertStmt.executeBatch();
					}

					m_ptrDBConnection.commit();
				}
				bRet = true;
			}catch(Exception e){
				getLogger().error("Writing Carto " +
						ptrCartoToWktElement.getCartoId() +
						" to table: " +
						m_listOutputTargets.get(0));
				m_bErrorHappened = true;
			}
		}
		else
		{
			getLogger().error("No WKT informations to store to output file.");
		}

		return bRet;
	}

	/**
	 * Chains the three special writers for one carto; a failed polygon write skips the area row
	 * and the display rows of that carto.
	 */
	private boolean writeResultToOuputFileSpecial(CartoIdElement ptrCartoToWktElement) 
	{
		boolean bRet = false;
			
		if(ptrCartoToWktElement != null)
		{
			bRet = writeSpecialPolygon(ptrCartoToWktElement);
			
			bRet = bRet && addSpecialSpatialAreaInformation(ptrCartoToWktElement);

			bRet = bRet && writeSpecialPolygonDisplay(ptrCartoToWktElement);
		}
		else
		{
			getLogger().error("No WKT informations to store to output file.");
		}

		return bRet;
	}
	
	/**
	 * Writes SPATIAL_POLYGON.csv (UTF-8, no header), one row per generalization level with admin
	 * id, detail count, carto id and WKT.
	 */
	private boolean writeSpecialPolygon(CartoIdElement ptrCartoToWktElement)
	{
		boolean bRet = false;
		String strPolygonWriter = "Polygon";
		
		if(m_hashOutputFileWriters.get(strPolygonWriter) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_POLYGON.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strPolygonWriter, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special Polyon output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}

		try
		{
			//Detect the Admin ID which should be used
			long lLowestAdminId = -1;
			if(ptrCartoToWktElement.getBuiltup_id()!= -1)
				lLowestAdminId = ptrCartoToWktElement.getBuiltup_id();
			else if(ptrCartoToWktElement.getOrder8_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder8_id();
			else if(ptrCartoToWktElement.getOrder2_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder2_id();
			else if(ptrCartoToWktElement.getOrder1_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder1_id();
			else if(ptrCartoToWktElement.getCountry_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getCountry_id();

			Writer ptrWriter = m_hashOutputFileWriters.get(strPolygonWriter);


			//Write one row per generalization level, an empty polygon is replaced by the last valid one
			int iDetailLevelCount = m_listGeneralizationLevel.size();
			// Example with the special list 20, 13 … 1: level 20 gets count 14 and each later
			// level gets count 13 down to 1, so for those levels the count equals the level.
			String strLastValidWktPoly = null;
			for(int iGeneralizationCount = 0; iGeneralizationCount < m_listGeneralizationLevel.size() ; iGeneralizationCount++)
			{
				ptrWriter.write(""+lLowestAdminId);
				ptrWriter.write(";"+iDetailLevelCount);
				ptrWriter.write(";"+(ptrCartoToWktElement.getCartoId()!=-1?ptrCartoToWktElement.getCartoId():""));
				
				String strWktPoly = WktUtil.generateWktPolygonsString(ptrCartoToWktElement.getSortedLinkListForLevel(m_listGeneralizationLevel.get(iGeneralizationCount)));
				// A null WKT is replaced by the last non-null one, for example level 5 then
				// repeats level 6's polygon; if level 20 itself has none, the text "null" is
				// written.
				if(strWktPoly != null)
					strLastValidWktPoly = strWktPoly;
				
				ptrWriter.write(";"+strLastValidWktPoly);
				ptrWriter.write("\r\n");
				
				iDetailLevelCount--;
			}

			ptrWriter.flush();
			bRet = true;
		}catch(IOException e){
			bRet = false;
			getLogger().error("Writing Polygon to special output file. CartoId "+ptrCartoToWktElement.getCartoId());
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	/**
	 * Builds one SpatialArea row for the carto: lowest admin id and its level, ISO code, a
	 * preferred name and the next higher admin id; the row is stored in
	 * m_hashSpatialAreaOutputStrings and written later by writeSpecialSpatialArea.
	 */
	private boolean addSpecialSpatialAreaInformation(CartoIdElement ptrCartoToWktElement)
	{
		boolean bRet = false;
				
		try
		{
			long lLowestAdminId = -1;
			long lNextHeighestAdminId = -1;
			int iAdminLevel = -1;
			
			// Admin levels run from 5 for builtup down to 1 for country, following the same order
			// as the lowest-admin-id choice.
			if(ptrCartoToWktElement.getBuiltup_id()!= -1){
				lLowestAdminId = ptrCartoToWktElement.getBuiltup_id();
				iAdminLevel = 5;
			}
			else if(ptrCartoToWktElement.getOrder8_id()!=-1){
				lLowestAdminId = ptrCartoToWktElement.getOrder8_id();
				iAdminLevel = 4;
			}
			else if(ptrCartoToWktElement.getOrder2_id()!=-1){
				lLowestAdminId = ptrCartoToWktElement.getOrder2_id();
				iAdminLevel = 3;
			}
			else if(ptrCartoToWktElement.getOrder1_id()!=-1){
				lLowestAdminId = ptrCartoToWktElement.getOrder1_id();
				iAdminLevel = 2;
			}
			else if(ptrCartoToWktElement.getCountry_id()!=-1){
				lLowestAdminId = ptrCartoToWktElement.getCountry_id();
				iAdminLevel = 1;
			}
			
			//Detect hierarchical relation by known order
			if(ptrCartoToWktElement.getOrder8_id()!=-1 && 
					ptrCartoToWktElement.getOrder8_id()!=lLowestAdminId)
				lNextHeighestAdminId = ptrCartoToWktElement.getOrder8_id();
			// Together with the order8 check just above, the parent is the first of order8,
			// order2, order1, country that is set and differs from the lowest id; for example
			// builtup 10, order2 30, order1 40 gives 10 at level 5 with parent 30, and no parent
			// gives "NULL".
			if(ptrCartoToWktElement.getOrder2_id()!=-1 && 
					ptrCartoToWktElement.getOrder2_id()!=lLowestAdminId &&
					lNextHeighestAdminId == -1)
				lNextHeighestAdminId = ptrCartoToWktElement.getOrder2_id();
			if(ptrCartoToWktElement.getOrder1_id()!=-1 &&
					ptrCartoToWktElement.getOrder1_id()!=lLowestAdminId &&
					lNextHeighestAdminId == -1)
				lNextHeighestAdminId = ptrCartoToWktElement.getOrder1_id();
			else if(ptrCartoToWktElement.getCountry_id()!=-1 &&
					ptrCartoToWktElement.getCountry_id()!=lLowestAdminId &&
					lNextHeighestAdminId == -1)
				lNextHeighestAdminId = ptrCartoToWktElement.getCountry_id();		
		
			//Take a look if there is a name for current AdminID
			List<CartoToWktName> listAdminNonExonymNames = m_hashAdminIdToNonExonymNames.get(lLowestAdminId);
			List<CartoToWktName> listAdminExonymNames = m_hashAdminIdToExonymNames.get(lLowestAdminId);
			// A carto whose admin id has no loaded name raises an exception, which sets the error
			// flag and makes the polling loop cancel every thread.
			if(listAdminNonExonymNames == null && listAdminExonymNames == null)
				throw new Exception("No Admin ID Name found for AdminID "+lLowestAdminId+" on CartoID "+ptrCartoToWktElement.getCartoId());

			if(iAdminLevel == -1)
				throw new Exception("No Admin level found for AdminID "+lLowestAdminId+" on CartoID "+ptrCartoToWktElement.getCartoId());
		
			//Get name preferable any ENG one, if not fall back takes the first one in the list of non exonyms
			String strPreferedAdminName = null;
			// Name preference: an ENG non-exonym, then an ENG exonym, then the first non-exonym,
			// else the text "(null)".
			if(listAdminNonExonymNames != null)
				for(CartoToWktName ptrName : listAdminNonExonymNames){
					if(ptrName.getLanguageCode().equalsIgnoreCase("ENG")){
						strPreferedAdminName = ptrName.getName();
						break;
					}
				}
			if(strPreferedAdminName == null && listAdminExonymNames != null)
				for(CartoToWktName ptrName : listAdminExonymNames){
					if(ptrName.getLanguageCode().equalsIgnoreCase("ENG")){
						strPreferedAdminName =  ptrName.getName();
						break;
					}
				}

			if(strPreferedAdminName == null)
				strPreferedAdminName = listAdminNonExonymNames==null?"(null)":listAdminNonExonymNames.get(0).getName(); //Just take the first one
		
			//Set Output SpatialArea info string
			String strIsoCode = m_hashCartoIdsToIso.get(ptrCartoToWktElement.getCartoId());
			// Row layout adminId;identifier;ISO;name;level;parent; a carto missing from the ISO
			// map writes "null" in the ISO field.
			String strOutput = lLowestAdminId+";"+m_strSpatialHierarchyIdentifier+";"+strIsoCode+";"+strPreferedAdminName.trim()+";"+iAdminLevel+";"+(lNextHeighestAdminId==-1?"NULL":lNextHeighestAdminId);
			m_hashSpatialAreaOutputStrings.put(strOutput, PRESENT);
			
			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Getting SpatialArea info failed. CartoId "+ptrCartoToWktElement.getCartoId(),e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	/**
	 * Called once per special pass after the threads finish; writes every collected SpatialArea
	 * row to SPATIAL_AREA.csv, which clearLastResults empties before the next pass.
	 */
	private boolean writeSpecialSpatialArea()
	{
		boolean bRet = false;
		String strSpatialAreaWriter = "SpatialArea";
		
		if(m_hashOutputFileWriters.get(strSpatialAreaWriter) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_AREA.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strSpatialAreaWriter, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special SpatialArea output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}
		
		try
		{
			//Get all entries from m_hashSpatialAreaOutputStrings and write them to file
			Set<String> setSpatialAreaStrings = m_hashSpatialAreaOutputStrings.keySet();
			
			for(String strOutput : setSpatialAreaStrings)
			{
				Writer ptrWriter = m_hashOutputFileWriters.get(strSpatialAreaWriter);
				ptrWriter.write(strOutput);
				ptrWriter.write("\r\n");
				ptrWriter.flush();			
			}

			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Writing SpatialArea info to special output file.",e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	/**
	 * Writes SPATIAL_POLYGON_DISPLAY.csv rows for one carto: usecase;zoom;adminId;detail.
	 */
	private boolean writeSpecialPolygonDisplay(CartoIdElement ptrCartoToWktElement)
	{
		boolean bRet = false;
		String strPolygonDisplayWriter = "PolygonDisplay";
		
		if(m_hashOutputFileWriters.get(strPolygonDisplayWriter) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_POLYGON_DISPLAY.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strPolygonDisplayWriter, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special PolygonDisplay output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}

		try
		{
			//Detect the Admin ID which should be used
			long lLowestAdminId = -1;
			if(ptrCartoToWktElement.getBuiltup_id()!= -1)
				lLowestAdminId = ptrCartoToWktElement.getBuiltup_id();
			else if(ptrCartoToWktElement.getOrder8_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder8_id();
			else if(ptrCartoToWktElement.getOrder2_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder2_id();
			else if(ptrCartoToWktElement.getOrder1_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getOrder1_id();
			else if(ptrCartoToWktElement.getCountry_id()!=-1)
				lLowestAdminId = ptrCartoToWktElement.getCountry_id();

			Writer ptrWriter = m_hashOutputFileWriters.get(strPolygonDisplayWriter);
			
			//As first create entries for all polygon detail levels in zoom level 20-14 for the complete area
			for(int iZoomlevel20Count = 0; iZoomlevel20Count < 7 ; iZoomlevel20Count++)
			{
				// Zoom levels 20 down to 14 all point at detail 14, giving seven rows per carto.
				ptrWriter.write(m_strSpatialUsecaseId+";"+
								(UNGENERALIZED_LEVEL-iZoomlevel20Count)+";"+
								lLowestAdminId+";"+
								14);
				ptrWriter.write("\r\n");
			}
			
			//Now create one entry for each hierarchy level
			for(int i = 1; i < m_listGeneralizationLevel.size() ; i++)
			{
				// Starting at index 1 skips level 20, so with the special list 13 more rows
				// follow, each naming the same level twice; that makes 20 rows per carto.
				ptrWriter.write( 	m_strSpatialUsecaseId+";"+
									m_listGeneralizationLevel.get(i) +";"+
									lLowestAdminId+";"+
									m_listGeneralizationLevel.get(i));
				ptrWriter.write("\r\n");
			}
			ptrWriter.flush();
			
			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Writing PolygonDisplay info to special output file. CartoId "+ptrCartoToWktElement.getCartoId(),e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	/**
	 * Writes every name loaded for the current pass to SPATIAL_AREA_DESCRIPTION.csv as
	 * adminId;language;name, non-exonyms first and then exonyms, each group in hash order.
	 */
	private boolean writeSpecialSpatialAreaDescription()
	{
		boolean bRet = false;
		String strSpatialAreaDescription= "SpatialAreaDescription";
		
		if(m_hashOutputFileWriters.get(strSpatialAreaDescription) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_AREA_DESCRIPTION.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strSpatialAreaDescription, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special SpatialAreaDescription output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}
		
		//Write down all names for current mode
		//Create entry for each exonym and each non-exonym name
		try
		{
			Writer ptrWriter = m_hashOutputFileWriters.get(strSpatialAreaDescription);
			
			Set<Long> setAdminNonExonym = m_hashAdminIdToNonExonymNames.keySet();
			for(long lAdminId : setAdminNonExonym)
			{
				List<CartoToWktName> listAdminNonExonymNames = m_hashAdminIdToNonExonymNames.get(lAdminId);
				if(listAdminNonExonymNames != null)
					for(CartoToWktName ptrName : listAdminNonExonymNames){
						ptrWriter.write(ptrName.getAdminID()+
										";"+ptrName.getLanguageCode()+
										";"+ptrName.getName()
										);
						ptrWriter.write("\r\n");
					}
			}
			
			Set<Long> setAdminExonym = m_hashAdminIdToExonymNames.keySet();
			for(long lAdminId : setAdminExonym)
			{
				List<CartoToWktName> listAdminExonymNames = m_hashAdminIdToExonymNames.get(lAdminId);
				if(listAdminExonymNames != null)
					for(CartoToWktName ptrName : listAdminExonymNames){
						ptrWriter.write(ptrName.getAdminID()+
								";"+ptrName.getLanguageCode()+
								";"+ptrName.getName()
								);
						ptrWriter.write("\r\n");
					}
			}
			
			ptrWriter.flush();			
			
			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Writing SpatialAreaDescription info to special output in mode: "+CartoToWktSelectionType.toString(m_eType),e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	private boolean writeSpecialSpatialHierarchy()
	{
		boolean bRet = false;
		String strSpatialHierarchy = "SpatialHierarchy";
		
		if(m_hashOutputFileWriters.get(strSpatialHierarchy) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_HIERARCHY.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strSpatialHierarchy, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special SpatialHierarchy output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}
		
		try
		{
			Writer ptrWriter = m_hashOutputFileWriters.get(strSpatialHierarchy);
			// A single row naming the hierarchy identifier, followed by the text " data".
			ptrWriter.write(m_strSpatialHierarchyIdentifier+";"+m_strSpatialHierarchyIdentifier+" data");
			ptrWriter.write("\r\n");
			
			ptrWriter.flush();
			
			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Writing SpatialHierarchy info to special output in mode: "+CartoToWktSelectionType.toString(m_eType),e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	private boolean writeSpecialSpatialHierarchyDescription()
	{
		boolean bRet = false;
		String strSpatialHierarchyDescription= "SpatialHierarchyDescription";
		
		if(m_hashOutputFileWriters.get(strSpatialHierarchyDescription) == null)
		{
			//Create the output file
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			strPath += "SPATIAL_HIERARCHY_DESCRIPTION.csv";
			File ptrOutputFile = new File(strPath);

			if(ptrOutputFile.exists())
				ptrOutputFile.delete();

			try 
			{
				ptrOutputFile.createNewFile();
				m_listOutputTargets.add(ptrOutputFile.getAbsolutePath());

				Writer ptrWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strPath),"UTF-8"));

				m_hashOutputFileWriters.put(strSpatialHierarchyDescription, ptrWriter);
			} catch (IOException e) {
				getLogger().error("Special SpatialHierarchyDescription output file could not be created.",e);
				m_bErrorHappened = true;
			}
		}
		
		try
		{
			Writer ptrWriter = m_hashOutputFileWriters.get(strSpatialHierarchyDescription);
			// Same row as the hierarchy file with the fixed language code ENG inserted between
			// identifier and text.
			ptrWriter.write(m_strSpatialHierarchyIdentifier+";"+"ENG"+";"+m_strSpatialHierarchyIdentifier+" data");
			ptrWriter.write("\r\n");
			
			ptrWriter.flush();
			
			bRet = true;
		}catch(Exception e){
			bRet = false;
			getLogger().error("Writing SpatialHierarchyDescription info to special output in mode: "+CartoToWktSelectionType.toString(m_eType),e);
			m_bErrorHappened = true;
		}
		
		return bRet;
	}
	
	/**
	 * In file mode this creates a marker file and deletes every path in m_listOutputTargets. In
	 * table mode only the first listed table is dropped, if one was created.
	 */
	private void notifyErrorHappened()
	{
		if(!m_bSaveResultInTableInsteadOfFile)
		{
			String strPath = "";
			if(!m_strOutDirectory.equals(""))
			{
				File ptrFolder = new File(m_strOutDirectory);
				if(!ptrFolder.exists())
					ptrFolder.mkdirs();
				if(!m_strOutDirectory.equals(File.separator))
					strPath += m_strOutDirectory+File.separator;
			}
			// The marker name carries m_lLogTime, which is 0 when an external logger was given; an
			// existing marker is kept rather than recreated.
			strPath+="ERROR_DURING_EXTRACTION_HAPPENED_SEE_LOG"+m_lLogTime+".INFO";

			File ptrOutputFile = new File(strPath);
			if(!ptrOutputFile.exists())
			{
				try {
					ptrOutputFile.createNewFile();
				} catch (IOException e) {
					getLogger().error("Writing error file to: "+strPath,e);
				}
			}

			//Delete all other already created files
			for(String strPathToDelete:m_listOutputTargets){
				// Deletes every recorded output file, including those of earlier special passes;
				// the marker file is not in the list and stays.
				File ptrDeleteFile = new File(strPathToDelete);
				ptrDeleteFile.delete();
			}
		}
		else if(!m_listOutputTargets.isEmpty()){
			// In table mode only the first recorded table is dropped, which is the one
			// writeResultToTable created.
			dropTable(m_listOutputTargets.get(0));
		}
	}

	/**
	 * File mode closes every writer; the first IOException ends the loop and logs the name of the
	 * writer that failed, leaving any later writers open. Table mode only closes the prepared
	 * insert.
	 */
	private void closeOutputTargets() 
	{
		if(!m_bSaveResultInTableInsteadOfFile)
		{
			Set<String> setWriterNames = m_hashOutputFileWriters.keySet();
			String strLastWriterName = "";
			try
			{
				// The closed writers stay in the map, and later writes through them throw
				// IOException.
				for(String strWriterName : setWriterNames)
				{
					strLastWriterName = strWriterName;

					Writer ptrWriter = m_hashOutputFileWriters.get(strWriterName);
					ptrWriter.close();
				}	
			}catch(IOException e)
			{
				getLogger().error("Closing WKT output file: "+strLastWriterName);
			}
		}
		else
		{
			try
			{
				if(m_ptrInsertStmt != null)
				m_ptrInsertStmt.close();
			}
			catch(Exception e)
			{
				getLogger().error("Closing TablePrepStatement failed.");
			}
		}
	}

	/**
	 * Resets the per-pass data, including the id cursor, the name maps and the coordinate cache;
	 * writers, output targets, the level list and the error flag are kept.
	 */
	public void clearLastResults() 
	{
		m_iNextIdIndex = 0;
		m_listIdsToProcess.clear();
		m_listWithSortedLinks.clear();
		m_hashCartoIdsToIso.clear();
		m_hashAdminIdToExonymNames.clear();
		m_hashAdminIdToNonExonymNames.clear();
		m_hashGenLvlAndGeneralizedCoords.clear();
		m_hashSpatialAreaOutputStrings.clear();
	}

	public Map connectToDB() 
	{
		// Opens a new connection from the static URL, user and password and returns it, or null
		// after logging; a partly opened connection is closed on failure.
		synchronized (this){

			Map ptrDbConnection = null;
			try {

				// Only URL and user are logged; the password is left out.
				getLogger().info("Following db connection parameters will be used: \r\n"
						+ "JDBC URL: "+m_strSourceJDBCUrl+"\r\n"
						+ "DB User: "+m_strSourceDBUser
						);

				// Establish the DB connection
				ptrDbConnection = new Map(m_strSourceJDBCUrl, m_strSourceDBUser, m_strSourceDBPass, false, false);
				getLogger().info("Successfully connected to database.");
				return ptrDbConnection;
			} catch (Exception e) {
				getLogger().error("Error during connecting to database: " + e.getMessage(),e);
				try {
					if (ptrDbConnection != null)
						ptrDbConnection.close();
				}
				catch (Exception e2) {
					getLogger().error("After error on connection to database there was a second error on closing connection: " + e2.getMessage());
				}
			}

			return null;
		}
	}

	public Map getDBConnection() {
		return m_ptrDBConnection;
	}

	public Map getExternalDBConnection() {
		return m_ptrExternalDBConnection;
	}

	public Logger getLogger() {
		return m_ptrLogger;	
	}

	/**
	 * Serialized on this, the same monitor as getNextIdToProcess and the coordinate cache, so
	 * worker threads never write output at the same time; null elements are ignored and the
	 * writer's result is not passed back, as errors surface through m_bErrorHappened.
	 */
	public void addFinishedCartoElement(CartoIdElement ptrCartoIdElement) 
	{
		synchronized (this) {
			if(ptrCartoIdElement != null)
				writeResultToOuput(ptrCartoIdElement);
		}
	}

	public List<List<MapDisplayObject>> getCartosWithSortedLinkList() 
	{
		// Returns the shared list itself, not a copy; the lock covers only the return, so a caller
		// iterating it needs to synchronize on the list too.
		synchronized (m_listWithSortedLinks) {
			return m_listWithSortedLinks;
		}
	}

	/**
	 * Guarded by the list's own monitor, separate from this, so storing links does not wait on
	 * output writing.
	 */
	public void addFinishedCartoLinksToSortedLinkList(List<List<MapDisplayObject>> listSortedCartoLinks)
	{
		synchronized (m_listWithSortedLinks) {
			if(m_bStoreLinksForDrawing)
				m_listWithSortedLinks.addAll(listSortedCartoLinks);
		}
	}

	public void setCartoIdsToProcess(String strCartoIds) 
	{
		// Static, so the value is shared by every instance and is cleared by the constructor.
		m_strCartoIds = strCartoIds;
	}

	public String getCartoIdsToProcess() 
	{
		return m_strCartoIds;
	}

	public void setShouldStop() 
	{
		// Only sets the flag; the polling loop notices within about a second and cancels every
		// thread.
		m_bShouldStop = true;
	}

	public List<String> getOutputFileNames() 
	{
		return m_listOutputTargets;
	}
	
	private String createOutputFileName() 
	{
		// Example: level 13 at index 0 gives "L13_WktResult.csv".
		String strRet = "L" + m_listGeneralizationLevel.get(0) + "_" + m_strLastPartOutputFileName;
		
		return strRet;
	}

	public void setStoreLinksForDrawing(boolean bStoreLinks) 
	{
		m_bStoreLinksForDrawing = bStoreLinks;
	}

	public void setSaveResultInTableInsteadOfFile(boolean bFlag) 
	{
		m_bSaveResultInTableInsteadOfFile = bFlag;
	}

	public void setGeneralizationLevel(int iGeneralizationLevel) 
	{
		// Takes effect at the next startWorking, where the value is copied into the level list;
		// special mode ignores it.
		m_iProvidedGeneralizationLevel = iGeneralizationLevel;
	}
	
	public void setGeneralizedMatchingCoordinate(int iGeneralizationLevel, long lOriginalCoord, long lMatchedCoord) 
	{
		// The first matched coordinate stored for a level and original coordinate wins; later
		// calls with another match for the same key are ignored.
		synchronized(this){
			if(m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel) == null){
				HashMap<Long , Long> hashCoordCombination = new HashMap<Long , Long>();
				m_hashGenLvlAndGeneralizedCoords.put(iGeneralizationLevel, hashCoordCombination);
			}
			
			if(m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel).get(lOriginalCoord) == null)
				m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel).put(lOriginalCoord, lMatchedCoord);
		}
	}

	public long getGeneralizedMatchingCoordinate(int iGeneralizationLevel, long lCoord) 
	{
		// Returns -1 when no match is cached, so a stored value of -1 cannot be told apart from a
		// miss.
		synchronized(this){
			long lRet = -1;
			if(m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel)!=null)
				if(m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel).get(lCoord) != null)
					lRet = m_hashGenLvlAndGeneralizedCoords.get(iGeneralizationLevel).get(lCoord);
			return lRet;
		}
	}

	public CartoToWktSelectionType getCurrentSelectionType() 
	{
		return m_eType;
	}
	
	public boolean getIsCurrentSelectionCountry()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.COUNTRY;
	}
	
	public boolean getIsCurrentSelectionOrder1()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.ORDER1;
	}
	
	public boolean getIsCurrentSelectionOrder2()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.ORDER2;
	}
	
	public boolean getIsCurrentSelectionOrder8()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.ORDER8;
	}
	
	public boolean getIsCurrentSelectionBuiltup()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.BUILTUP;
	}
	
	public boolean getIsCurrentSelectionSpecificCartoIds()
	{
		return getCurrentSelectionType() == CartoToWktSelectionType.CARTO_IDS;
	}

	public boolean getIsCurrentSelectionCountryOrCartoId()
	{
		return 	getIsCurrentSelectionCountry() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	public boolean getIsCurrentSelectionOrder1OrCartoId()
	{
		return 	getIsCurrentSelectionOrder1() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	public boolean getIsCurrentSelectionOrder2OrCartoId()
	{
		return 	getIsCurrentSelectionOrder2() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	public boolean getIsCurrentSelectionOrder8OrCartoId()
	{
		return 	getIsCurrentSelectionOrder8() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	public boolean getIsCurrentSelectionBuiltupOrCartoId()
	{
		return 	getIsCurrentSelectionBuiltup() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	/**
	 * True for every type except INVALID and SPECIAL.
	 */
	public boolean getIsCurrentSelectionOrder1CartoIdOrLower()
	{
		return 	getIsCurrentSelectionCountry() || 
				getIsCurrentSelectionOrder1() || 
				getIsCurrentSelectionOrder2() || 
				getIsCurrentSelectionOrder8() || 
				getIsCurrentSelectionBuiltup() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	/**
	 * True for every type except ORDER1, INVALID and SPECIAL.
	 */
	public boolean getIsCurrentSelectionOrder2CartoIdOrLower()
	{
		return 	getIsCurrentSelectionCountry() || 
				getIsCurrentSelectionOrder2() || 
				getIsCurrentSelectionOrder8() || 
				getIsCurrentSelectionBuiltup() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	/**
	 * True only for COUNTRY, ORDER8, BUILTUP and CARTO_IDS.
	 */
	public boolean getIsCurrentSelectionOrder8CartoIdOrLower()
	{
		return 	getIsCurrentSelectionCountry() || 
				getIsCurrentSelectionOrder8() || 
				getIsCurrentSelectionBuiltup() || 
				getIsCurrentSelectionSpecificCartoIds();
	}
	
	public boolean getIsSpecialExtraction()
	{
		return m_bSpecialSapHanaExtraction;
	}
	
	/**
	 * Creates the seven-column point table that writeResultToTable fills; any SQLException is
	 * logged at info level as the table already existing.
	 */
	private void createTable(String strTableName)
	{
		String strCreateTable = new StringBuilder()
				.append("CREATE TABLE "+strTableName+" (")
				.append("ADMIN_PLACE_ID number(10)")
				.append(" , CARTO_ID number(10)")
				.append(" , AGGR_LEVEL number(10)")
				.append(" , POLYGON_SEQ_NUM number(10)")
				.append(" , POINT_SEQ_NUM number(10)")
				.append(" , LAT number(10)")
				.append(" , LON number(10)")
				.append(")")
				.toString();
		
		try
		{
			getDBConnection().sqlUpdate(strCreateTable);
		}catch(SQLException e){
			getLogger().info("Table "+strTableName+ " already exists.");
		}
	}
	
	/**
	 * Drops the named table; any failure is logged at info level and otherwise ignored.
	 */
	private void dropTable(String strTableName)
	{
		try{
			String strDropTableStatement = "DROP TABLE "+strTableName;
			PreparedStatement ptrPreparedStmt = getDBConnection().prepareForAnyDB(strDropTableStatement);
			ptrPreparedStmt.execute();
			ptrPreparedStmt.close();
		}catch (Exception e) {
			getLogger().info("Error during dropping output table: " + strTableName);
		}
	}
}
