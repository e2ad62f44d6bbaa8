/*
 * Holds the settings chosen for a run and that run's results, shared by the controller and the
 * renderer. Defaults are COUNTRY mode, drawing off, file output, an empty id string and the
 * ungeneralized level. Setters store the given references as they are. setResultPolysForDrawing
 * swaps the list object that the other classes synchronize on.
 */
package com.nokia.cartotowktpoly;

import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;

import java.util.ArrayList;
import java.util.List;

public class CartoToWktModel
{

	private CartoToWktSelectionType m_eMode;
	private boolean m_bDrawResult;
	private List<CartoIdElement> m_listAllCartoToWktElements;
	private boolean m_bSaveResultInTableInsteadOfFile;
	private List<String> m_listOutputFileNames;
	private String m_strCartoIds;
	private int m_iGeneralizationLevel;

	// This member is needed to store all sorted links of defined carto(s) for
	// drawing it in screen.
	// it is assumed that only one carto is drawn but if more carto are
	// processed, all carto(s) are stored for drawing.
	private List<List<MapDisplayObject>> m_listSortedLink;

	/**
	 * The controller argument is not used.
	 */
	public CartoToWktModel(CartoToWktController ptrController) throws Exception
	{
		m_eMode = CartoToWktSelectionType.COUNTRY;
		m_bDrawResult = false;
		m_listAllCartoToWktElements = new ArrayList<CartoIdElement>();
		m_bSaveResultInTableInsteadOfFile = false;
		m_strCartoIds = "";
		m_listSortedLink = new ArrayList<List<MapDisplayObject>>();

		m_listOutputFileNames = new ArrayList<String>();
		
		m_iGeneralizationLevel = CartoIdExtractionMain.UNGENERALIZED_LEVEL;
	}

	public void setModeToProcess(CartoToWktSelectionType eMode)
	{
		m_eMode = eMode;
	}

	public CartoToWktSelectionType getModeToProcess()
	{
		return (m_eMode);
	}
	
	public List<String> getOutputFileNames()
	{
		return (m_listOutputFileNames);
	}
	
	/**
	 * Stores the given list reference, so later changes to that list show through
	 * getOutputFileNames.
	 */
	public void setOutputFileNames(List<String> listOutputFileNames)
	{
		m_listOutputFileNames = listOutputFileNames;
	}

	public List<CartoIdElement> getListWithAllCartoToWktElements()
	{
		return m_listAllCartoToWktElements;
	}

	/**
	 * Replaces the reference without copying. Code that synchronizes on getResultPolysForDrawing
	 * locks whichever list is current at that moment, not the one set later.
	 */
	public void setResultPolysForDrawing(List<List<MapDisplayObject>> listSortedLinks)
	{
		m_listSortedLink = listSortedLinks;
	}

	public List<List<MapDisplayObject>> getResultPolysForDrawing()
	{
		return m_listSortedLink;
	}

	public void setDrawResult(boolean bDrawResult)
	{
		m_bDrawResult = bDrawResult;
	}

	public boolean getDrawResult()
	{
		return (m_bDrawResult);
	}

	public void setCartoIdsToProcess(String strCartoIds)
	{
		m_strCartoIds = strCartoIds;
	}

	public String getCartoIdsToProcess()
	{
		return (m_strCartoIds);
	}

	public void setGeneralizationLevel(int iGeneralizationLevel)
	{
		m_iGeneralizationLevel = iGeneralizationLevel;
	}

	public int getGeneralizationLevel()
	{
		return (m_iGeneralizationLevel);
	}

	public void setSaveResultInTableInsteadOfFile(boolean bFlag)
	{
		m_bSaveResultInTableInsteadOfFile = bFlag;
	}
	
	public boolean getSaveResultInTableInsteadOfFile()
	{
		return (m_bSaveResultInTableInsteadOfFile);
	}
}
