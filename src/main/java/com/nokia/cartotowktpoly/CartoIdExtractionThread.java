package com.nokia.cartotowktpoly;

import com.navteq.rdf_psf_lite.Map;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.navteq.rdf_psf_lite.util.Tesselator;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The class getting link information for a cartoid and creating a polygon.
 * 
 */
public class CartoIdExtractionThread extends Thread {

	private CartoIdExtractionMain m_ptrMainCreation;
	private int m_iThreadId;
	private boolean m_bThreadStillWorking;

	private Map m_ptrDBConnection;

	private String m_strErrorString;
	private boolean m_bErrorMessageIsNew;

	private volatile boolean m_bShouldStop;

	private List<Integer> m_listGeneralizationLevel;

	/**
	 * Constructor.
	 * 
	 * @param ptrMainCreation     the pointer to the main creation class which is constructing this class.
	 * @param listGeneralizationLevels     the list of generalization levels that should be processed.
	 * @param iThreadId     the number of this thread.
	 */
	public CartoIdExtractionThread( CartoIdExtractionMain ptrMainCreation , List<Integer> listGeneralizationLevels , int iThreadId)
	{
		m_ptrMainCreation = ptrMainCreation;
		m_iThreadId = iThreadId;
		m_listGeneralizationLevel = listGeneralizationLevels;
		m_bThreadStillWorking = true;
		m_bShouldStop = false;
		m_strErrorString = "";
		m_bErrorMessageIsNew = false;

		// An external connection is preferred. Otherwise a connection of its own is opened, and if
		// that also fails, run does nothing except report that it has finished.
		if ( m_ptrMainCreation != null )
		{
			if ( m_ptrMainCreation.getExternalDBConnection() != null )
				m_ptrDBConnection = m_ptrMainCreation.getExternalDBConnection();
			if ( m_ptrDBConnection == null )
				m_ptrDBConnection = m_ptrMainCreation.connectToDB();
		}
	}

	/**
	 * Run method. Processes carto ids until none are left or the thread is cancelled.
	 */
	public void run()
	{
		boolean bRet = true;

		if ( m_ptrMainCreation != null && m_ptrDBConnection != null )
		{
			boolean bStopWorking = false;
			// Kept across loop passes, so a failure can name the carto id it happened on.
			long lNextCartoId = -1;
			// The cancel flag is checked once per carto id, so the current id is finished before
			// the thread stops.
			while ( bStopWorking == false && m_bShouldStop == false )
			{
				// Get next cartoId to work on
				// A new carto id is fetched only while the previous step succeeded.
				if ( bRet == true )
				{
					lNextCartoId = m_ptrMainCreation.getNextIdToProcess();

					if ( lNextCartoId != -1 )
					{
						CartoIdElement ptrResultCartoElement = new CartoIdElement();

						// Returns null when any SQL step fails and an empty list when the carto id
						// has no links. Both lead to the face-based path.
						List<MapDisplayObjectCartoLink> listLinksToCarto = getLinkInfoFromCartoLinkTable( lNextCartoId , ptrResultCartoElement );
						// No carto links found: fall back to the carto face table.
						if ( listLinksToCarto != null && listLinksToCarto.size() > 0 )
						{
							// Get the sorted link list
							List<List<MapDisplayObject>> listMultiPolygons = new ArrayList<List<MapDisplayObject>>();
							try
							{
								// The tesselator fills listMultiPolygons with the links sorted
								// into rings.
								bRet = Tesselator.createPolygonOutOfUnsortedLinks( listLinksToCarto, listMultiPolygons );
							}
							catch ( Exception e )
							{
								setErrorMessage( e.getMessage() );
								bRet = false;
							}

							// Store the ungeneralized polygon as level 20.
							if ( bRet == true )
								ptrResultCartoElement.setSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL , listMultiPolygons );

							if ( m_listGeneralizationLevel.size() > 0 )
							{
								// Once a level fails, the short-circuit && skips generalization
								// for all later levels.
								for ( int iCountGeneralizationLevel = 0 ; iCountGeneralizationLevel < m_listGeneralizationLevel
										.size() ; iCountGeneralizationLevel++ )
								{
									// Generalize
									bRet = bRet && generalizeCartoPolygons( m_listGeneralizationLevel
											.get( iCountGeneralizationLevel ) , ptrResultCartoElement );

									// Hand the polygon of the last generalization level over for drawing.
									if ( bRet == true && iCountGeneralizationLevel == m_listGeneralizationLevel.size() - 1 )
										storeSortedLinkListForDrawing( ptrResultCartoElement );
								}
							}

							if ( bRet == true )
								m_ptrMainCreation.addFinishedCartoElement( ptrResultCartoElement );
						}
						else
						{
							// This fills level 20 from the faces and returns false when no face
							// with links was found.
							bRet = getLinkInfoFromCartoFaceTable( lNextCartoId , ptrResultCartoElement );
							if ( m_listGeneralizationLevel.size() > 0 )
							{
								// Generalize
								for ( int iCountGeneralizationLevel = 0 ; iCountGeneralizationLevel < m_listGeneralizationLevel
										.size() ; iCountGeneralizationLevel++ )
								{
									// Generalize
									bRet = bRet && generalizeCartoPolygons( m_listGeneralizationLevel
											.get( iCountGeneralizationLevel ) , ptrResultCartoElement );

									// Hand the polygon of the last generalization level over for drawing.
									if ( bRet == true && iCountGeneralizationLevel == m_listGeneralizationLevel.size() - 1 )
										storeSortedLinkListForDrawing( ptrResultCartoElement );
								}
							}

							if ( bRet == true )
								m_ptrMainCreation.addFinishedCartoElement( ptrResultCartoElement );
							// A failure in the face path is logged but does not stop the loop; the
							// next carto id is fetched.
							bRet = true;
						}
					}
					else
					{
						// No more carto ids to process.
						bStopWorking = true;
					}
				}
				else
				{
					if ( lNextCartoId != -1 )
					{
						setErrorMessage( "CartoId " + lNextCartoId + ": Error: Could not create polygon for ID "
								+ lNextCartoId );
					}
					else
					{
						setErrorMessage( "CartoId " + lNextCartoId + ": Unknown error occured during polygon creation." );
					}
					// The failure is reported once and the thread ends.
					bStopWorking = true;
				}
			}
		}

		// The working flag is cleared before the connection is closed.
		setThreadWorking( false );
		shutdown();
	}

	/**
	 * Return the link information, such as link id and geometry for the given carto id.
	 * 
	 * @param lCartoId     the carto id.
	 * @return the list of link information for this carto id.
	 */
	private List<MapDisplayObjectCartoLink> getLinkInfoFromCartoLinkTable( long lCartoId,
			CartoIdElement ptrResultCartoElement )
	{
		boolean bRet = true;

		// Table names carry the thread id, so threads running in parallel on one database do not
		// overwrite each other's work tables.
		String strLinkToCartoTableName = "tmp_LinkToCarto" + m_iThreadId;
		String strLinkGeometryTableName = "tmp_LinkToCartoGeom" + m_iThreadId;

		String strCreateTable = "";

		try
		{
			// The table may not exist yet, so errors from the drop are ignored.
			getDBConnection().sqlUpdateIgnoreErrors( "drop table " + strLinkToCartoTableName );

			strCreateTable = "create table " + strLinkToCartoTableName + " (" + "ISO_COUNTRY_CODE char(3)"
					+ " ,COUNTRY_ID number(10)" + " ,ORDER1_ID number(10)" + " ,ORDER2_ID number(10)"
					+ " ,ORDER8_ID number(10)" + " ,BUILTUP_ID number(10)" + " ,CARTO_ID number(10)"
					+ " ,LINK_ID number(10)" + " ,REF_NODE_ID number(10)" + " ,NONREF_NODE_ID number(10))";
			getDBConnection().sqlUpdate( strCreateTable );
		}
		catch ( Exception e )
		{
			bRet = false;
			setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for creating table '"
					+ strLinkToCartoTableName + "' for link infos: " + e.getMessage() );
			m_ptrMainCreation.getLogger().debug( "Error Query: " + strCreateTable );
			e.printStackTrace();
		}

		if ( bRet == true )
		{
			String strInsertInto = "";

			try
			{

				// Admin columns are copied only for the levels the current selection covers; the
				// others stay null.
				strInsertInto = "insert into "
						+ strLinkToCartoTableName
						+ " (ISO_COUNTRY_CODE "
						+ ", COUNTRY_ID "
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder1CartoIdOrLower() ? ", ORDER1_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder2CartoIdOrLower() ? ", ORDER2_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder8CartoIdOrLower() ? ", ORDER8_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionBuiltupOrCartoId() ? ", BUILTUP_ID" : "" )
						+ " , CARTO_ID, LINK_ID, REF_NODE_ID, NONREF_NODE_ID)" + " select " + " ahr.iso_country_code "
						+ ", ahr.country_id "
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder1CartoIdOrLower() ? ", ahr.order1_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder2CartoIdOrLower() ? ", ahr.order2_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder8CartoIdOrLower() ? ", ahr.order8_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionBuiltupOrCartoId() ? ", ahr.builtup_id" : "" )
						+ ", rcl.carto_id " + ", rcl.link_id " + ", rl.ref_node_id " + ", rl.nonref_node_id "
						+ " from" + " rdf_carto rc"
						+ " inner join rdf_carto_link rcl on rcl.carto_id = rc.carto_id"
						+ " inner join rdf_link rl on rl.link_id = rcl.link_id"
						+ " left outer join rdf_admin_hierarchy ahr on rc.named_place_id = ahr.admin_place_id"
						+ " where" + " rcl.carto_id = " + lCartoId + "";
				getDBConnection().sqlUpdate( strInsertInto );
				getDBConnection().commit();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for getting link infos 1: "
						+ e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strInsertInto );
				e.printStackTrace();
			}
		}

		if ( bRet == true )
		{
			try
			{
				getDBConnection().sqlUpdateIgnoreErrors( "drop table " + strLinkGeometryTableName );

				strCreateTable = "create table " + strLinkGeometryTableName + " (" + "LINK_ID number(10)"
						+ " ,SEQ_NUM number(10)" + " ,LAT number(10)" + " ,LON number(10)" + " ,ZLEVEL number(5)"
						+ ")";
				getDBConnection().sqlUpdate( strCreateTable );
			}
			catch ( Exception e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for creating table '"
						+ strLinkGeometryTableName + "' for link geometry: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strCreateTable );
				e.printStackTrace();
			}
		}

		if ( bRet == true )
		{
			String strInsertInto = "";

			try
			{
				strInsertInto = "insert into " + strLinkGeometryTableName + " (LINK_ID, SEQ_NUM, LAT, LON, ZLEVEL)"
						+ " select" + " distinct" + " tlc.link_id" + " ,rlg.seq_num" + " ,rlg.lat" + " ,rlg.lon"
						+ " ,rlg.zlevel" + " from " + strLinkToCartoTableName + " tlc"
						+ " inner join rdf_link_geometry rlg on tlc.link_id = rlg.link_id";
				getDBConnection().sqlUpdate( strInsertInto );
				getDBConnection().commit();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId
						+ ": Error: Executing SQL statement for creating link detailled infos: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strInsertInto );
				e.printStackTrace();
			}
		}

		List<MapDisplayObjectCartoLink> listWithAllLinks = new ArrayList<MapDisplayObjectCartoLink>();
		if ( bRet == true )
		{
			String strSelectStatementForLink = "";

			try
			{
				strSelectStatementForLink = "select "
						+ "t1.iso_country_code , t1.country_id , t1.order1_id , t1.order2_id , t1.order8_id , t1.builtup_id , t1.carto_id , t1.link_id , t1.ref_node_id , t1.nonref_node_id"
						+ " from " + strLinkToCartoTableName + " t1 " +

						" order by" + " carto_id " + " ,link_id ";

				PreparedStatement readStmt = getDBConnection().prepareForAnyDB( strSelectStatementForLink );
				ResultSet rs = readStmt.executeQuery();

				while ( rs.next() )
				{
					MapDisplayObjectCartoLink ptrLink = new MapDisplayObjectCartoLink();

					ptrLink.setCartoId( rs.getLong( "CARTO_ID" ) );
					ptrLink.setLinkId( rs.getInt( "LINK_ID" ) );
					ptrLink.setRefNodeId( rs.getInt( "REF_NODE_ID" ) );
					ptrLink.setNonRefNodeId( rs.getInt( "NONREF_NODE_ID" ) );

					listWithAllLinks.add( ptrLink );

					// The carto id is set last in this block, so admin values are taken from the
					// first row only, once the element still holds -1.
					if ( ptrResultCartoElement.getCartoId() == -1 )
					{
						// JDBC getLong returns 0 for SQL NULL, so 0 is taken as absent and stored
						// as -1. An actual id of 0 is also stored as -1.
						ptrResultCartoElement
								.setCountry_id( rs.getLong( "COUNTRY_ID" ) != 0 ? rs.getLong( "COUNTRY_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder1_id( rs.getLong( "ORDER1_ID" ) != 0 ? rs.getLong( "ORDER1_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder2_id( rs.getLong( "ORDER2_ID" ) != 0 ? rs.getLong( "ORDER2_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder8_id( rs.getLong( "ORDER8_ID" ) != 0 ? rs.getLong( "ORDER8_ID" ) : -1 );
						ptrResultCartoElement
								.setBuiltup_id( rs.getLong( "BUILTUP_ID" ) != 0 ? rs.getLong( "BUILTUP_ID" ) : -1 );
						ptrResultCartoElement.setCartoId( rs.getLong( "CARTO_ID" ) );
					}
				}

				rs.close();
				readStmt.close();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for getting link infos: "
						+ e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strSelectStatementForLink );
				e.printStackTrace();
			}
		}

		// Geometry is read only when at least one link was found; otherwise the empty list is
		// returned.
		if ( bRet == true && listWithAllLinks != null && listWithAllLinks.size() > 0 )
		{
			String strSelectStatement = "select" + " t2.link_id" + " ,t2.seq_num" + " ,t2.lat" + " ,t2.lon"
					+ " ,t2.zlevel" + " from " + strLinkGeometryTableName + " t2" + " order by" + " t2.link_id"
					+ " ,t2.seq_num";

			try
			{
				PreparedStatement readStmt = getDBConnection().prepareForAnyDB( strSelectStatement );
				ResultSet rs = readStmt.executeQuery();

				MapDisplayObjectCartoLink ptrCurrLink = null;
				List<Double> listLats = new ArrayList<Double>();
				List<Double> listLons = new ArrayList<Double>();
				List<Integer> listZs = new ArrayList<Integer>();

				while ( rs.next() )
				{
					int iCurrLinkId = rs.getInt( "LINK_ID" );

					// Rows come ordered by link id and sequence number. When the link id changes,
					// the collected points belong to the previous link and are written to it
					// before the lists are cleared.
					if ( ptrCurrLink == null || ptrCurrLink.getLinkId() != iCurrLinkId )
					{
						double[] latLonZ = new double[3 * listLats.size()];

						for ( int i = 0; i < listLats.size(); i++ )
						{
							latLonZ[i * 3] = listLats.get( i );
							latLonZ[i * 3 + 1] = listLons.get( i );
							latLonZ[i * 3 + 2] = listZs.get( i );
						}

						// Save the computed geometry to the current link object.
						if ( ptrCurrLink != null )
							ptrCurrLink.latLonZ = latLonZ;

						// Clear the list for the next link.
						listLats.clear();
						listLons.clear();
						listZs.clear();

						// Each geometry link id comes from the link table, so this search finds a
						// link. Only the first object with that id receives the points.
						for ( MapDisplayObjectCartoLink ptrNewLink : listWithAllLinks )
						{
							if ( ptrNewLink.getLinkId() == iCurrLinkId )
							{
								ptrCurrLink = ptrNewLink;
								break;
							}
						}
					}

					// Coordinates are stored as integers in 1/100000 degree. Example: 5012345
					// becomes 50.12345.
					listLats.add( rs.getInt( "LAT" ) / 100000.0 );
					listLons.add( rs.getInt( "LON" ) / 100000.0 );
					listZs.add( rs.getInt( "ZLEVEL" ) );
				}

				// Store last link.
				double[] latLonZ = new double[3 * listLats.size()];

				for ( int i = 0; i < listLats.size(); i++ )
				{
					latLonZ[i * 3] = listLats.get( i );
					latLonZ[i * 3 + 1] = listLons.get( i );
					latLonZ[i * 3 + 2] = listZs.get( i );
				}

				// Save the computed geometry to the current link object.
				if ( ptrCurrLink != null )
					ptrCurrLink.latLonZ = latLonZ;

				listLats = null;
				listLons = null;
				listZs = null;

				rs.close();
				readStmt.close();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId
						+ ": Error: Executing SQL statement for getting link detailled infos: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strSelectStatement );
				e.printStackTrace();
			}
		}

		if ( bRet == true )
			return listWithAllLinks;

		return null;
	}

	/**
	 * Reads the faces, links and link geometries for the given carto id into the result element.
	 * 
	 * @param lCartoId     the carto id.
	 * @return TRUE if at least one face with links was found, FALSE otherwise.
	 */
	private boolean getLinkInfoFromCartoFaceTable( long lCartoId, CartoIdElement ptrResultCartoElement )
	{
		boolean bRet = true;

		// These work tables also carry the thread id so that parallel threads stay apart.
		String strCartoFaceToAdminTableName = "tmp_FaceToAdmin" + m_iThreadId;
		String strLinkGeometryTableName = "tmp_LinkToFaceGeom" + m_iThreadId;

		String strCreateTable = "";

		try
		{
			getDBConnection().sqlUpdateIgnoreErrors( "drop table " + strCartoFaceToAdminTableName );

			strCreateTable = "create table " + strCartoFaceToAdminTableName + " (" + "ISO_COUNTRY_CODE char(3)"
					+ " ,COUNTRY_ID number(10)" + " ,ORDER1_ID number(10)" + " ,ORDER2_ID number(10)"
					+ " ,ORDER8_ID number(10)" + " ,BUILTUP_ID number(10)" + " ,CARTO_ID number(10)"
					+ " ,FACE_ID number(10))";
			getDBConnection().sqlUpdate( strCreateTable );
		}
		catch ( Exception e )
		{
			bRet = false;
			setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for creating table '"
					+ strCartoFaceToAdminTableName + "' for face admin infos: " + e.getMessage() );
			m_ptrMainCreation.getLogger().debug( "Error Query: " + strCreateTable );
			e.printStackTrace();
		}

		String strAdminPlaceId = "";

		// Find one admin place id for this carto object to get further carto face information.
		if ( bRet == true )
		{
			PreparedStatement ptrPrepStmtGetLinkId = null;

			// The admin place is taken from the side of the link the face lies on: the left place
			// for inverted face links, the right place otherwise. AND binds tighter than OR, so
			// each side's condition stays paired.
			try
			{
				// The row limit syntax depends on the database type.
				String strSelectStatement = "SELECT "
						+ (getDBConnection().getDatabaseType() == 3 ? " TOP 1 " : "")
						+ "  RAH.ADMIN_PLACE_ID "
						+ " FROM "
						+ " RDF_CARTO_FACE RCF "
						+ " INNER JOIN RDF_FACE_LINK RFL on RFL.FACE_ID = RCF.FACE_ID "
						+ " INNER JOIN RDF_LINK RL on RL.LINK_ID = RFL.LINK_ID "
						+ " INNER JOIN RDF_ADMIN_HIERARCHY RAH on (RAH.ADMIN_PLACE_ID = RL.LEFT_ADMIN_PLACE_ID AND RFL.INVERTED = 'Y' or "
						+ " RAH.ADMIN_PLACE_ID = RL.RIGHT_ADMIN_PLACE_ID AND RFL.INVERTED = 'N') " + " WHERE "
						+ " RCF.CARTO_ID = " + lCartoId + " AND rcf.CLAIMED_BY is null "
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder1() ? " AND RAH.ORDER1_ID IS NOT NULL" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder2() ? " AND RAH.ORDER2_ID IS NOT NULL" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder8() ? " AND RAH.ORDER8_ID IS NOT NULL" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionBuiltup() ? " AND RAH.BUILTUP_ID IS NOT NULL" : "" )

						+ (getDBConnection().getDatabaseType() == 2
								|| getDBConnection().getDatabaseType() == 5 || getDBConnection()
								.getDatabaseType() == 4 ? " LIMIT 1" : "")
						+ (getDBConnection().getDatabaseType() == 1
								? " and rownum = 1" : "");

				// The database type decides the row limit: 3 uses TOP 1, 2, 4 and 5 use LIMIT 1,
				// and 1 uses rownum = 1.
				ptrPrepStmtGetLinkId = getDBConnection().prepareForAnyDB( strSelectStatement );
				ResultSet rs = ptrPrepStmtGetLinkId.executeQuery();
				// If no row matches, the admin place stays empty, the face insert is skipped, and
				// the carto id ends up ignored.
				if ( rs.next() )
					strAdminPlaceId = rs.getString( "ADMIN_PLACE_ID" );
				rs.close();
				ptrPrepStmtGetLinkId.close();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId
						+ ": Executing SQL statement for getting one link id for carto face information: "
						+ e.getMessage() );
				e.printStackTrace();
			}
		}

		// insert all found faces
		if ( bRet == true && strAdminPlaceId.equals( "" ) == false )
		{
			String strInsertInto = "";

			try
			{

				// Faces claimed by someone else, or controlled by a country other than that of the
				// admin place, are left out.
				strInsertInto = "insert into "
						+ strCartoFaceToAdminTableName
						+ " (ISO_COUNTRY_CODE "
						+ ", COUNTRY_ID "
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder1CartoIdOrLower() ? ", ORDER1_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder2CartoIdOrLower() ? ", ORDER2_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder8CartoIdOrLower() ? ", ORDER8_ID" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionBuiltupOrCartoId() ? ", BUILTUP_ID" : "" )
						+ " , CARTO_ID, FACE_ID)" + " select" + " ahr.iso_country_code"
						+ " ,ahr.country_id"
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder1CartoIdOrLower() ? ", ahr.order1_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder2CartoIdOrLower() ? ", ahr.order2_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionOrder8CartoIdOrLower() ? ", ahr.order8_id" : "" )
						+ ( m_ptrMainCreation.getIsCurrentSelectionBuiltupOrCartoId() ? ", ahr.builtup_id" : "" )
						+ ", rcf.carto_id" + ", rcf.face_id" + " from" + " rdf_carto rc"
						+ " inner join rdf_carto_face rcf on rcf.carto_id = rc.carto_id "
						+ " inner join rdf_admin_hierarchy ahr on ahr.admin_place_id = " + strAdminPlaceId
						+ " where" + " rcf.carto_id = " + lCartoId + "" + " and rcf.CLAIMED_BY is null "
						+ " and (rcf.CONTROLLED_BY is null or rcf.controlled_by = ahr.iso_country_code)";

				getDBConnection().sqlUpdate( strInsertInto );
				getDBConnection().commit();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for getting face admin 2: "
						+ e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strInsertInto );
				e.printStackTrace();
			}
		}

		if ( bRet == true )
		{
			try
			{
				getDBConnection().sqlUpdateIgnoreErrors( "drop table " + strLinkGeometryTableName );

				strCreateTable = "create table " + strLinkGeometryTableName + " (" + "FACE_ID number(10)"
						+ " ,LINK_ID number(10)" + " ,SEQ_NUM number(10)" + " ,LAT number(10)" + " ,LON number(10)"
						+ " ,ZLEVEL number(5)" + ")";
				getDBConnection().sqlUpdate( strCreateTable );
			}
			catch ( Exception e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for creating table '"
						+ strLinkGeometryTableName + "' for link geometry: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strCreateTable );
				e.printStackTrace();
			}
		}

		if ( bRet == true )
		{
			String strInsertInto = "";

			try
			{
				// Only exterior face links carry geometry. DISTINCT drops rows that repeat across
				// joins.
				strInsertInto = "insert into "
						+ strLinkGeometryTableName
						+ " (FACE_ID, LINK_ID, SEQ_NUM, LAT, LON, ZLEVEL)"
						+ " select"
						+ " distinct"
						+ " rfl.face_id"
						+ " ,rfl.link_id"
						+ " ,rlg.seq_num"
						+ " ,rlg.lat"
						+ " ,rlg.lon"
						+ " ,rlg.zlevel"
						+ " from "
						+ " rdf_carto rc "
						+ " inner join rdf_carto_face rcf on rcf.carto_id = rc.carto_id "
						+ " inner join rdf_face_link rfl on rfl.face_id = rcf.face_id "
						+ " inner join rdf_link_geometry rlg on rfl.link_id = rlg.link_id "
						+ " where" + " rc.carto_id = " + lCartoId + "" + " and rfl.is_exterior = 'Y'";
				getDBConnection().sqlUpdate( strInsertInto );
				getDBConnection().commit();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId
						+ ": Error: Executing SQL statement for creating link detailled infos: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strInsertInto );
				e.printStackTrace();
			}
		}

		// Create face list for this carto ID with link info
		if ( bRet == true )
		{
			String strSelectStatementForLink = "";

			try
			{
				// Ordering by face and sequence number gives each face's links in ring order.
				strSelectStatementForLink = "select "
						+ "t1.iso_country_code , t1.country_id , t1.order1_id , t1.order2_id , t1.order8_id , t1.builtup_id , t1.carto_id , t1.face_id , rfl.link_id , rfl.inverted , rfl.seq_num , rfl.is_exterior"
						+ " from " + strCartoFaceToAdminTableName + " t1 "
						+ " inner join rdf_face_link rfl on rfl.face_id = t1.face_id" + " where "
						+ " rfl.is_exterior = 'Y'" +

						" order by" + " carto_id " + " ,face_id " + " ,seq_num ";

				PreparedStatement readStmt = getDBConnection().prepareForAnyDB( strSelectStatementForLink );
				ResultSet rs = readStmt.executeQuery();

				// MAX_VALUE serves as a sentinel so the first row always starts a new face.
				long lOldFaceId = Long.MAX_VALUE;
				List<MapDisplayObject> listSortedLinks = null;
				List<List<MapDisplayObject>> listUngeneralizedSortedLinks = new ArrayList<List<MapDisplayObject>>();

				while ( rs.next() )
				{
					long lNewFaceId = rs.getLong( "FACE_ID" );

					// New face
					if ( lNewFaceId != lOldFaceId )
					{
						// Save old face
						if ( listSortedLinks != null )
							listUngeneralizedSortedLinks.add( listSortedLinks );

						listSortedLinks = new ArrayList<MapDisplayObject>();

						lOldFaceId = lNewFaceId;
					}

					MapDisplayObjectCartoLink ptrLink = new MapDisplayObjectCartoLink();

					ptrLink.setCartoId( rs.getLong( "CARTO_ID" ) );
					ptrLink.setLinkId( rs.getInt( "LINK_ID" ) );
					// Inverted links are later read in reverse point order.
					ptrLink.setFaceDirectionInverted( rs.getString( "INVERTED" ).equalsIgnoreCase( "Y" ) );
					ptrLink.setIsExterior( rs.getString( "IS_EXTERIOR" ).equalsIgnoreCase( "Y" ) );

					listSortedLinks.add( ptrLink );

					if ( ptrResultCartoElement.getCartoId() == -1 )
					{
						ptrResultCartoElement
								.setCountry_id( rs.getLong( "COUNTRY_ID" ) != 0 ? rs.getLong( "COUNTRY_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder1_id( rs.getLong( "ORDER1_ID" ) != 0 ? rs.getLong( "ORDER1_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder2_id( rs.getLong( "ORDER2_ID" ) != 0 ? rs.getLong( "ORDER2_ID" ) : -1 );
						ptrResultCartoElement
								.setOrder8_id( rs.getLong( "ORDER8_ID" ) != 0 ? rs.getLong( "ORDER8_ID" ) : -1 );
						ptrResultCartoElement
								.setBuiltup_id( rs.getLong( "BUILTUP_ID" ) != 0 ? rs.getLong( "BUILTUP_ID" ) : -1 );
						ptrResultCartoElement.setCartoId( rs.getLong( "CARTO_ID" ) );
					}
				}

				// Save old face
				if ( listSortedLinks != null )
					listUngeneralizedSortedLinks.add( listSortedLinks );

				rs.close();
				readStmt.close();

				ptrResultCartoElement.setSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL , listUngeneralizedSortedLinks );
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId + ": Error: Executing SQL statement for getting link infos: "
						+ e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strSelectStatementForLink );
				e.printStackTrace();
			}
		}

		// Now add link geometries to link list.
		if ( bRet == true && ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ) != null && ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ).size() > 0 )
		{
			// For inverted links the points are sorted by negated sequence number, so they run in
			// face direction.
			String strSelectStatement = "select" + " t2.link_id" + " ,t2.seq_num" + " ,t2.lat" + " ,t2.lon"
					+ " ,t2.zlevel" + " from " + strLinkGeometryTableName + " t2" + " where "
					+ "  t2.link_id = ? " + " order by" + " t2.link_id" + " ,CASE ? WHEN 'Y' THEN -t2.SEQ_NUM WHEN 'N' THEN t2.SEQ_NUM END ";

			try
			{
				PreparedStatement readStmt = getDBConnection().prepareForAnyDB( strSelectStatement );

				for ( List<MapDisplayObject> listFaces : ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ) )
				{
					for ( MapDisplayObject ptrLink : listFaces )
					{
						MapDisplayObjectCartoLink ptrCurrLink = (MapDisplayObjectCartoLink) ptrLink;

						// The statement is prepared once and reused for every link. Parameters are
						// reset before each run.
						readStmt.clearParameters();
						readStmt.setInt( 1 , ptrCurrLink.getLinkId() );
						readStmt.setString( 2 , ptrCurrLink.getFaceDirectionInverted() ? "Y" : "N" );

						ResultSet rs = readStmt.executeQuery();

						// Retrieve all link points and store in temporary lists.
						List<Double> listLats = new ArrayList<Double>();
						List<Double> listLons = new ArrayList<Double>();
						List<Integer> listZs = new ArrayList<Integer>();

						while ( rs.next() )
						{
							listLats.add( rs.getInt( "LAT" ) / 100000.0 );
							listLons.add( rs.getInt( "LON" ) / 100000.0 );
							listZs.add( rs.getInt( "ZLEVEL" ) );
						}

						rs.close();

						double[] latLonZ = new double[3 * listLats.size()];

						for ( int i = 0; i < listLats.size(); i++ )
						{
							latLonZ[i * 3] = listLats.get( i );
							latLonZ[i * 3 + 1] = listLons.get( i );
							latLonZ[i * 3 + 2] = listZs.get( i );
						}

						// Save the computed geometry to the current link object.
						if ( ptrCurrLink != null )
							ptrCurrLink.latLonZ = latLonZ;

						listLats = null;
						listLons = null;
						listZs = null;
					}
				}

				readStmt.close();
			}
			catch ( SQLException e )
			{
				bRet = false;
				setErrorMessage( "CartoId " + lCartoId
						+ ": Error: Executing SQL statement for getting link detailled infos: " + e.getMessage() );
				m_ptrMainCreation.getLogger().debug( "Error Query: " + strSelectStatement );
				e.printStackTrace();
			}
			
		}
		
		// This also logs a carto id whose faces all lacked exterior links or whose admin place
		// could not be found.
		if ( bRet == false || ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ).size() <= 0 )
			m_ptrMainCreation.getLogger().info("CartoID " + lCartoId + " has no carto links attached - could be because of disputed territory conflict. CartoID will be ignored.");

		// FALSE is returned if bRet is FALSE or if the ungeneralized link list is EMPTY.
		return ( bRet == true && ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ).size() > 0 );
	}

	private void storeSortedLinkListForDrawing( CartoIdElement ptrResultCartoElement )
	{
		// Uses the last entry of the level list. This requires the list to be non-empty, which the
		// callers check first.
		if ( ptrResultCartoElement != null
				&& ptrResultCartoElement.getSortedLinkListForLevel( m_listGeneralizationLevel.get( m_listGeneralizationLevel
						.size() - 1 ) ) != null
				&& ptrResultCartoElement.getSortedLinkListForLevel( m_listGeneralizationLevel.get( m_listGeneralizationLevel
						.size() - 1 ) ).size() > 0 )
			m_ptrMainCreation.addFinishedCartoLinksToSortedLinkList( ptrResultCartoElement.getSortedLinkListForLevel( m_listGeneralizationLevel
					.get( m_listGeneralizationLevel.size() - 1 ) ) );
	}

	/**
	 * Closes the database connection unless it is an external one.
	 */
	private void shutdown()
	{
		try
		{
			// Only a connection this thread opened itself is closed; an external one stays open
			// for its owner.
			if ( m_ptrMainCreation.getExternalDBConnection() == null )
			{
				m_ptrDBConnection.close();
			}
		}
		catch ( Exception e )
		{
			setErrorMessage( "Error during closing database connection: " + e.getMessage() );
		}
	}

	/**
	 * Returns the information if the current thread is still working or not.
	 * 
	 * @return  TRUE: Thread is still working, FALSE: Thread has finished.
	 */
	public boolean getThreadStillWorking()
	{
		synchronized ( this )
		{
			return m_bThreadStillWorking;
		}
	}

	/**
	 * Sets the status of the current thread if it is still working or not.
	 * 
	 * @param bFlag     TRUE: Thread is still working, FALSE: Thread has finished.
	 */
	private void setThreadWorking( boolean bFlag )
	{
		m_ptrMainCreation.getLogger().info( "Thread " + m_iThreadId + " is finished" );
		synchronized ( this )
		{
			m_bThreadStillWorking = bFlag;
		}
	}

	/**
	 * Returns the thread ID.
	 * 
	 * @return  the thread ID.
	 */
	public int getThreadId()
	{
		return m_iThreadId;
	}

	/**
	 * Returns the DB connection pointer.
	 * 
	 * @return  the DB connection pointer.
	 */
	private Map getDBConnection()
	{
		return m_ptrDBConnection;
	}

	/**
	 * Return the error string of this thread.
	 * 
	 * @return     the error string if one occurs.
	 */
	public String getErrorMessage()
	{
		synchronized ( this )
		{
			return m_strErrorString;
		}
	}

	/**
	 * Set error message.
	 * 
	 * @param strErrorMessage
	 */
	public void setErrorMessage( String strErrorMessage )
	{
		// Setting a message marks it as new so the GUI can pick it up.
		synchronized ( this )
		{
			m_strErrorString = strErrorMessage;
			m_bErrorMessageIsNew = true;
		}
	}

	/**
	 * Clear the set error message.
	 */
	public void clearErrorMessage()
	{
		// Only the new flag is reset; the last message text stays readable.
		synchronized ( this )
		{
			m_bErrorMessageIsNew = false;
		}
	}

	/**
	 * Returns the information if the error message is new or not.
	 * 
	 * @return     TRUE: the error message is new, FALSE: the error message is old and has been notified already to
	 *         GUI.
	 */
	public boolean getIsErrorMessageNew()
	{
		synchronized ( this )
		{
			return m_bErrorMessageIsNew;
		}
	}

	/**
	 * Will be set to TRUE if the main program wants to cancel the current process. Thread is shut down then.
	 * 
	 * @param bShouldStop
	 */
	public void setCancel( boolean bShouldStop )
	{
		// Takes effect at the next loop check in run.
		m_bShouldStop = bShouldStop;
	}

	/**
	 * Generalizes the ungeneralized (level 20) polygon of the given carto element to the given level and stores the
	 * result for that level in the carto element.
	 * 
	 * @param iGeneralizationLevel     the level to generalize the polygon to. Generalization goes from highes detail
	 *        (20) to lowest detail (1).
	 * @param ptrResultCartoElement     the carto element holding the polygons.
	 * @return      TRUE: Everything ok, FALSE: No ungeneralized polygon available.
	 */
	private boolean generalizeCartoPolygons( int iGeneralizationLevel, CartoIdElement ptrResultCartoElement )
	{
		boolean bRet = true;

		// A level only has data when level 20 holds at least one face.
		if ( ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ).size() == 0 )
			return false;

		boolean bAlreadyDone = false;
		// Level 20 is already stored as the ungeneralized polygon, so there is nothing to compute
		// for it.
		if ( iGeneralizationLevel == CartoIdExtractionMain.UNGENERALIZED_LEVEL )
		{
			bRet = true;
			bAlreadyDone = true;
		}

		if ( bAlreadyDone == false )
		{
			List<List<MapDisplayObject>> listGeneralizedSortedLinkList = new ArrayList<List<MapDisplayObject>>();

			// The return value is ignored; on failure an empty list is stored for this level.
			generalizePolygonViaPixelAggregation( ptrResultCartoElement.getSortedLinkListForLevel( CartoIdExtractionMain.UNGENERALIZED_LEVEL ) , listGeneralizedSortedLinkList, iGeneralizationLevel );

			// Stored even if generalization failed; the list is empty then.
			ptrResultCartoElement.setSortedLinkListForLevel( iGeneralizationLevel , listGeneralizedSortedLinkList );

			bRet = true;
		}

		return bRet;
	}

	/**
	 * Generalizes the given polygon by aggregating its points into pixels of the given level. The polygon is also
	 * made a closed polygon if not yet done.
	 * 
	 * @param listWithSortedLinkList     the already sorted ungeneralized link list per face.
	 * @param listGeneralizedSortedLinkList     the reference to the return list with the closed generalized poly
	 * @return     TRUE: Everything is ok, FALSE: Error occured during generalization.
	 */
	private boolean generalizePolygonViaPixelAggregation( List<List<MapDisplayObject>> listWithSortedLinkList,
			List<List<MapDisplayObject>> listGeneralizedSortedLinkList, int iGeneralizationLevel )
	{
		boolean bRet = true;

		int iLinkId = 0;
		for ( List<MapDisplayObject> listWithSortedLinks : listWithSortedLinkList )
		{
			List<MapDisplayObject> listGeneralizedSortedLinks = new ArrayList<MapDisplayObject>();
			
			// After one face fails, bRet stays false, so the remaining faces are skipped and the
			// whole result is cleared at the end.
			if ( bRet == true && listWithSortedLinks.size() > 0 )
			{
				// Create new inner coordinate table with only coords. Z not needed.
				List<Double> listCoordinates = new ArrayList<Double>();
	
				for ( int iLinkCount = 0; iLinkCount < listWithSortedLinks.size(); iLinkCount++ )
				{
					MapDisplayObject ptrLinkToProcess = listWithSortedLinks.get( iLinkCount );
	
					for ( int k = 0; k < ptrLinkToProcess.latLonZ.length / 3; k++ )
					{
						listCoordinates.add( ptrLinkToProcess.latLonZ[k * 3] );
						listCoordinates.add( ptrLinkToProcess.latLonZ[k * 3 + 1] );
					}
				}
	
				// Generalize the link geometry
				List<Double> listGeneralizedPoints = new ArrayList<Double>();
	
				// MAX_VALUE sentinels make sure the first point never matches a previous cell or
				// point.
				int iPrevPixelX = Integer.MAX_VALUE;
				int iPrevPixelY = Integer.MAX_VALUE;
	
				double dPrevLat = Double.MAX_VALUE;
				double dPrevLon = Double.MAX_VALUE;
	
				for ( int p = 0; p < listCoordinates.size() / 2; p++ )
				{
					// Pixel position on this level, aggregated by the pixel factor of the level.
					int pixelX = (int) Math.round( listCoordinates.get( p * 2 + 1 ) * getScaleYPixelPerDegree( iGeneralizationLevel )
							/ getAggregatePixelPerLevel( iGeneralizationLevel ) );
					// The lat value gives the Y cell; both axes use the Y scale. Example at level
					// 10: lat 50.0 * 728.2 / 2 = 18205.
					int pixelY = (int) Math.round( listCoordinates.get( p * 2 ) * getScaleYPixelPerDegree( iGeneralizationLevel )
							/ getAggregatePixelPerLevel( iGeneralizationLevel ) );
	
					// The last point of a face is never skipped, so the ring keeps its end point
					// even when that point falls in the previous cell.
					if ( pixelX == iPrevPixelX && pixelY == iPrevPixelY && p != listCoordinates.size() / 2 - 1 )
					{
						// Skip this coordinate since x,y value is already in the list, but:
						// -> change point in this list if neccessary
						
						// Calculate 1D 64 bit coordinate for lon and lat.
						long lKey = ( Math.round( listCoordinates.get( p * 2 + 1 ) * 100000 ) + 18000000L ) * 18000000L
								+ ( Math.round( listCoordinates.get( p * 2 ) * 100000 ) + 9000000L );
						// Packs the original point into one long key in 1/100000 degree units. Lon
						// is shifted by 18000000 and lat by 9000000 so both parts are
						// non-negative. Example: lon 10.0, lat 50.0 gives (1000000 + 18000000) *
						// 18000000 + (5000000 + 9000000) = 342000014000000.
						long lMatchingCoord = m_ptrMainCreation.getGeneralizedMatchingCoordinate( iGeneralizationLevel , lKey );
						// The point shares its cell with the previous kept point and has no
						// mapping yet. It is mapped to that previous point and not added, so a
						// later polygon that meets this point snaps to the same place.
						if ( lMatchingCoord == -1 )
						{
							// Use previously set point instead for matching
							lMatchingCoord = ( Math.round( dPrevLon * 100000 ) + 18000000L ) * 18000000L
									+ ( Math.round( dPrevLat * 100000 ) + 9000000L );
							
							// Change matching coord
							m_ptrMainCreation.setGeneralizedMatchingCoordinate(iGeneralizationLevel,  lKey , lMatchingCoord );
						}
						else
						{
							// Find matching coordinates.
							long lLon = lMatchingCoord / 18000000L - 18000000L;
							// Same decoding as the key packing, run in reverse.
							long lLat = lMatchingCoord - ( lLon + 18000000L ) * 18000000L - 9000000L;
	
							listGeneralizedPoints.add( lLat / 100000.0 );
							listGeneralizedPoints.add( lLon / 100000.0 );
						}
					}
					else
					{
						// Check, if original coordinate has already been used as the center of a polygon point.
						// Calculate 1D 64 bit coordinate for lon and lat.
						long lKey = ( Math.round( listCoordinates.get( p * 2 + 1 ) * 100000 ) + 18000000L ) * 18000000L
								+ ( Math.round( listCoordinates.get( p * 2 ) * 100000 ) + 9000000L );
						// The mapping is stored per level in the main creation object, so every
						// polygon, and every thread using that object, maps one original
						// coordinate to the same generalized point. Shared borders stay shared
						// after generalization.
						long lMatchingCoord = m_ptrMainCreation.getGeneralizedMatchingCoordinate( iGeneralizationLevel , lKey );
						if ( lMatchingCoord == -1 )
						{
							// This is a new point. Add point to the generalized poly.
							listGeneralizedPoints.add( listCoordinates.get( p * 2 ) );
							listGeneralizedPoints.add( listCoordinates.get( p * 2 + 1 ) );
	
							// Add new point to the matching coordinate hashmap.
							m_ptrMainCreation.setGeneralizedMatchingCoordinate( iGeneralizationLevel , lKey , lKey );
	
							dPrevLat = listCoordinates.get( p * 2 );
							dPrevLon = listCoordinates.get( p * 2 + 1 );
						}
						else
						{
							// Find matching coordinates.
							long lLon = lMatchingCoord / 18000000L - 18000000L;
							// Integer division by 18000000 yields the lon part and the rest is the
							// lat part. Example: 342000014000000 / 18000000 = 19000000, so lon is
							// 1000000 (10.0 degrees) and lat is 14000000 - 9000000 = 5000000 (50.0
							// degrees).
							long lLat = lMatchingCoord - ( lLon + 18000000L ) * 18000000L - 9000000L;
	
							listGeneralizedPoints.add( lLat / 100000.0 );
							listGeneralizedPoints.add( lLon / 100000.0 );
	
							// The snapped location, not the original one, becomes the reference
							// for following points in the same cell.
							dPrevLat = lLat / 100000.0;
							dPrevLon = lLon / 100000.0;
						}
					}
	
					iPrevPixelX = pixelX;
					iPrevPixelY = pixelY;
				}
	
				// Points are stored flat as lat, lon pairs, so the last point starts at size - 2.
				double dFirstLat = listGeneralizedPoints.get( 0 );
				double dLastLat = listGeneralizedPoints.get( listGeneralizedPoints.size() - 2 );
				double dFirstLon = listGeneralizedPoints.get( 1 );
				double dLastLon = listGeneralizedPoints.get( listGeneralizedPoints.size() - 1 );
	
				// The ring is closed by overwriting the last point with the first, not by
				// appending, so the point count does not change.
				if ( dFirstLat != dLastLat || dFirstLon != dLastLon )
				{
					listGeneralizedPoints.set( listGeneralizedPoints.size() - 2 , listGeneralizedPoints.get( 0 ) );
					listGeneralizedPoints.set( listGeneralizedPoints.size() - 1 , listGeneralizedPoints.get( 1 ) );
				}
	
				if ( bRet == true )
				{
					if ( listGeneralizedPoints.size() > 4 )
					{
						// Remove consecutive duplicate points.
						double dPreviousLat = Double.MAX_VALUE;
						double dPreviousLon = Double.MAX_VALUE;
	
						// After a removal the index moves back by two and the loop adds two, so
						// the point that moved into slot i is checked next.
						for ( int i = 0; i < listGeneralizedPoints.size(); i += 2 )
						{
							double dLat = listGeneralizedPoints.get( i );
							double dLon = listGeneralizedPoints.get( i + 1 );
	
							if ( dLat == dPreviousLat && dLon == dPreviousLon )
							{
								listGeneralizedPoints.remove( i );
								listGeneralizedPoints.remove( i );
								i--;
								i--;
							}
							else
							{
								dPreviousLat = listGeneralizedPoints.get( i );
								dPreviousLon = listGeneralizedPoints.get( i + 1 );
							}
						}
					}
	
					// Check, if only 2 points and both points are equal.
					if ( listGeneralizedPoints.size() == 4 )
					{
						double dLat1 = listGeneralizedPoints.get( 0 );
						double dLon1 = listGeneralizedPoints.get( 1 );
	
						double dLat2 = listGeneralizedPoints.get( 2 );
						double dLon2 = listGeneralizedPoints.get( 3 );
	
						if ( dLat1 == dLat2 && dLon1 == dLon2 )
						{
							listGeneralizedPoints.clear();
							bRet = false;
						}
					}
	
					// Check, if one coordinate points to an already used coordinate on a previous position.
					if ( bRet == true && listGeneralizedPoints.size() > 0 )
					{
						// Fill the coordinate usage map.
						HashMap<Long , Integer> hashCoordinateUsage = new HashMap<Long , Integer>();
						// The loop starts at the second point, so a closing point equal to the
						// first is not counted as a reuse. Any other repeated point discards the
						// face.
						for ( int i = 1; i < listGeneralizedPoints.size() / 2; i++ )
						{
							// Calculate 1D 64 bit coordinate for lon and lat.
							long lKey = ( Math.round( listGeneralizedPoints.get( i * 2 + 1 ) * 100000 ) + 18000000L )
									* 18000000L
									+ ( Math.round( listGeneralizedPoints.get( i * 2 ) * 100000 ) + 9000000L );
	
							if ( hashCoordinateUsage.get( lKey ) != null )
							{
								// Delete the polygon from the list as another point uses this previous point
								listGeneralizedPoints.clear();
								bRet = false;
								break;
							}
							else
								hashCoordinateUsage.put( lKey , 1 );
						}
						hashCoordinateUsage.clear();
						hashCoordinateUsage = null;
					}
	
					// Check, if 4 points and second point is equal to third point.
					if ( listGeneralizedPoints.size() == 8 )
					{
						double dLat1 = listGeneralizedPoints.get( 2 );
						double dLon1 = listGeneralizedPoints.get( 3 );
	
						double dLat2 = listGeneralizedPoints.get( 4 );
						double dLon2 = listGeneralizedPoints.get( 5 );
	
						if ( dLat1 == dLat2 && dLon1 == dLon2 )
						{
							listGeneralizedPoints.clear();
							bRet = false;
						}
					}
	
					// With less than two points there is no polygon anymore.
					if ( listGeneralizedPoints.size() <= 2 )
					{
						listGeneralizedPoints.clear();
						bRet = false;
					}
					
					// Drop polygons with zero area.
					if ( listGeneralizedPoints.size() > 0 )
					{
						int iLength = listGeneralizedPoints.size() / 2;
						double dDoubleSurface = 0;
						for ( int i = 0; i < iLength; i++ )
						{
							int j = ( i + 1 ) % iLength;
							// The shoelace sum gives twice the signed area of the ring. When it is
							// exactly zero the face has collapsed to a line or a point.
							dDoubleSurface += listGeneralizedPoints.get( i * 2 + 1 ) * listGeneralizedPoints.get( j * 2 ) - listGeneralizedPoints.get( j * 2 + 1 )
									* listGeneralizedPoints.get( i * 2 );
						}
						if ( dDoubleSurface == 0 )
						{
							listGeneralizedPoints.clear();
							bRet = false;
						}
					}
				}
	
				// //////////////////////////////////////////
				// Enter polygon into the output list.
				// //////////////////////////////////////////
	
				if ( bRet == true && listGeneralizedPoints.size() > 0 )
				{
					MapDisplayObjectCartoLink ptrNewLink = new MapDisplayObjectCartoLink();
	
					ptrNewLink.setCartoId( ( (MapDisplayObjectCartoLink) listWithSortedLinks.get( 0 ) ).getCartoId() );
					// The generated link ids count the faces that generalized successfully,
					// starting at 0.
					ptrNewLink.setLinkId( iLinkId );
	
					double[] dLatLonZ = new double[( listGeneralizedPoints.size() / 2 ) * 3];
	
					// Fill in the selected points.
					for ( int i = 0; i < listGeneralizedPoints.size(); i += 2 )
					{
						dLatLonZ[i / 2 * 3] = listGeneralizedPoints.get( i );
						dLatLonZ[i / 2 * 3 + 1] = listGeneralizedPoints.get( i + 1 );
						// Generalized points carry no z level.
						dLatLonZ[i / 2 * 3 + 2] = 0;
					}
	
					ptrNewLink.latLonZ = dLatLonZ;
	
					listGeneralizedSortedLinks.add( ptrNewLink );
	
					listCoordinates.clear();
				}
				
				// Only successfully generalized polygons are added.
				if ( bRet == true )
				{
					listGeneralizedSortedLinkList.add( listGeneralizedSortedLinks );
					iLinkId++;
				}
			}
		}
		
		// If one single polygon could not be processed, the whole generalized list is discarded.
		if ( !bRet )
		{
			// This clears the caller's list.
			listGeneralizedSortedLinkList.clear();
		}

		return bRet;
	}

	/**
	 * Return the scale pixel per lat/lon for the given generalization level in LAT direction.
	 * 
	 * @param iGeneralizationLevel     the scale level for which the 1 degree scale value should be looked for.
	 * @return     returns the 1 degree scale value for the given scale.
	 */
	private double getScaleYPixelPerDegree( int iGeneralizationLevel )
	{
		// Unknown levels fall back to 1, the same scale as level 1. The scale falls with the
		// level, so lower levels merge more points into one cell.
		double dRet = 1;

		switch ( iGeneralizationLevel )
		{
			case 20:
				dRet = 719414.2;
					break;
			case 19:
				dRet = 383875.4;
					break;
			case 18:
				dRet = 188684.5;
					break;
			case 17:
				dRet = 93549.4;
					break;
			case 16:
				dRet = 46774.7;
					break;
			case 15:
				dRet = 23338.3;
					break;
			case 14:
				dRet = 11656.9;
					break;
			case 13:
				dRet = 5828.4;
					break;
			case 12:
				dRet = 2913.4;
					break;
			case 11:
				dRet = 1457.1;
					break;
			case 10:
				dRet = 728.2;
					break;
			case 9:
				dRet = 364.1;
					break;
			case 8:
				dRet = 182;
					break;
			case 7:
				dRet = 91;
					break;
			case 6:
				dRet = 45.5;
					break;
			case 5:
				dRet = 22.7;
					break;
			case 4:
				dRet = 13;
					break;
			case 3:
				dRet = 6.5;
					break;
			case 2:
				dRet = 3.2;
					break;
			case 1:
				dRet = 1;
					break;
			default:
				break;
		}

		return dRet;
	}

	/**
	 * Returns the number of pixel per level which has to be aggregated to the next lower generalization level.
	 * 
	 * @param iGeneralizationLevel     the generalization level.
	 * @return     the number of pixel per level which has to aggregated.
	 */
	private int getAggregatePixelPerLevel( int iGeneralizationLevel )
	{
		// Every known level aggregates 2 pixels per cell; an unknown level uses 1, so no
		// aggregation takes place.
		int iRet = 1;

		switch ( iGeneralizationLevel )
		{
			case 20:
				iRet = 2;
					break;
			case 19:
				iRet = 2;
					break;
			case 18:
				iRet = 2;
					break;
			case 17:
				iRet = 2;
					break;
			case 16:
				iRet = 2;
					break;
			case 15:
				iRet = 2;
					break;
			case 14:
				iRet = 2;
					break;
			case 13:
				iRet = 2;
					break;
			case 12:
				iRet = 2;
					break;
			case 11:
				iRet = 2;
					break;
			case 10:
				iRet = 2;
					break;
			case 9:
				iRet = 2;
					break;
			case 8:
				iRet = 2;
					break;
			case 7:
				iRet = 2;
					break;
			case 6:
				iRet = 2;
					break;
			case 5:
				iRet = 2;
					break;
			case 4:
				iRet = 2;
					break;
			case 3:
				iRet = 2;
					break;
			case 2:
				iRet = 2;
					break;
			case 1:
				iRet = 2;
					break;
			default:
				break;
		}

		return iRet;
	}

}
