/*
 * Stand-in for the RDF viewer library's map display object
 * (com.navteq.rdf_psf_lite.map_object.MapDisplayObject).
 */
package com.navteq.rdf_psf_lite.map_object;

public class MapDisplayObject
{
	/**
	 * The points as flat lat, lon, z triples.
	 */
	public double[] latLonZ;
}
