/*
 * Stand-in for the RDF viewer library's carto link display object
 * (com.navteq.rdf_psf_lite.map_object.MapDisplayObjectCartoLink).
 */
package com.navteq.rdf_psf_lite.map_object;

/**
 * One link of a carto, with its end nodes and how it is used by its face.
 */
public class MapDisplayObjectCartoLink extends MapDisplayObject
{
	private long m_lCartoId;
	private int m_iLinkId;
	private int m_iRefNodeId;
	private int m_iNonRefNodeId;
	private boolean m_bFaceDirectionInverted;
	private boolean m_bIsExterior;

	public long getCartoId() { return m_lCartoId; }
	public void setCartoId(long lCartoId) { m_lCartoId = lCartoId; }
	public int getLinkId() { return m_iLinkId; }
	public void setLinkId(int iLinkId) { m_iLinkId = iLinkId; }
	public int getRefNodeId() { return m_iRefNodeId; }
	public void setRefNodeId(int iRefNodeId) { m_iRefNodeId = iRefNodeId; }
	public int getNonRefNodeId() { return m_iNonRefNodeId; }
	public void setNonRefNodeId(int iNonRefNodeId) { m_iNonRefNodeId = iNonRefNodeId; }
	public boolean getFaceDirectionInverted() { return m_bFaceDirectionInverted; }
	public void setFaceDirectionInverted(boolean bInverted) { m_bFaceDirectionInverted = bInverted; }
	public void setIsExterior(boolean bIsExterior) { m_bIsExterior = bIsExterior; }
}
