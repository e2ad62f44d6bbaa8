/*
 * Holds six long ids, each set to -1 by the constructor, together with one list of lists of
 * MapDisplayObject per generalization level. Callers store a level's lists with
 * setSortedLinkListForLevel and read them back by the same level. clearPolygonData drops every
 * stored level but leaves all the ids as they were.
 */
package com.nokia.cartotowktpoly;

import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;

import java.util.HashMap;
import java.util.List;

public class CartoIdElement {

	private long m_lCountry_id;
	private long m_lOrder1_id;
	private long m_lOrder2_id;
	private long m_lOrder8_id;
	private long m_lBuiltup_id;
	private long m_lCartoId;
	
	
	/**
	 * Keyed by generalization level. Each value is stored as given, and a second put for the same
	 * level replaces it whole.
	 */
	private HashMap<Integer, List<List<MapDisplayObject>>> m_hashGeneralizationLvlWithSortedLinkList;
	
	public CartoIdElement() {
		
		// The fields are primitives and cannot be null, so -1 marks an id that has not been set
		// yet.
		this.setCountry_id(-1);
		this.setOrder1_id(-1);
		this.setOrder2_id(-1);
		this.setOrder8_id(-1);
		this.setBuiltup_id(-1);
		this.setCartoId(-1);
		
		m_hashGeneralizationLvlWithSortedLinkList = new HashMap<Integer, List<List<MapDisplayObject>>>();
	}
	
	
	public long getCountry_id() {
		return m_lCountry_id;
	}
	public void setCountry_id(long m_lCountry_id) {
		this.m_lCountry_id = m_lCountry_id;
	}
	public long getOrder1_id() {
		return m_lOrder1_id;
	}
	public void setOrder1_id(long m_lOrder1_id) {
		this.m_lOrder1_id = m_lOrder1_id;
	}
	public long getOrder2_id() {
		return m_lOrder2_id;
	}
	public void setOrder2_id(long m_lOrder2_id) {
		this.m_lOrder2_id = m_lOrder2_id;
	}
	public long getOrder8_id() {
		return m_lOrder8_id;
	}
	public void setOrder8_id(long m_lOrder8_id) {
		this.m_lOrder8_id = m_lOrder8_id;
	}
	public long getBuiltup_id() {
		return m_lBuiltup_id;
	}
	public void setBuiltup_id(long m_lBuiltup_id) {
		this.m_lBuiltup_id = m_lBuiltup_id;
	}
	public long getCartoId() {
		return m_lCartoId;
	}
	public void setCartoId(long m_lCartoId) {
		this.m_lCartoId = m_lCartoId;
	}
	
	public List<List<MapDisplayObject>> getSortedLinkListForLevel(int iGeneralizationLevel) {
		// Returns null for any level not stored since construction or since the last
		// clearPolygonData.
		return m_hashGeneralizationLvlWithSortedLinkList.get(iGeneralizationLevel);
	}
	
	public void setSortedLinkListForLevel(int iGeneralizationLevel, List<List<MapDisplayObject>> listSortedLinkList) {
		m_hashGeneralizationLvlWithSortedLinkList.put(iGeneralizationLevel, listSortedLinkList);
	}
	
	public void clearPolygonData() {
		// Empties only the per-level map; the ids keep their values, so the same element can be
		// filled again for another run.
		m_hashGeneralizationLvlWithSortedLinkList.clear();
	}
}
