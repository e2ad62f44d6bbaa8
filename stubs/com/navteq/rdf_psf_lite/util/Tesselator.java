/*
 * Stand-in for the RDF viewer library's tesselator (com.navteq.rdf_psf_lite.util.Tesselator).
 * A working replacement: it chains the unsorted links of one carto into closed rings.
 */
package com.navteq.rdf_psf_lite.util;

import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;

import java.util.ArrayList;
import java.util.List;

public class Tesselator
{
	/**
	 * Chains the links by their ref and non-ref node ids into closed rings and adds one list per ring
	 * to listRings. A link walked against its stored direction gets its points reversed, so that the
	 * points of consecutive links form one running line.
	 *
	 * @return false when the links do not close into rings.
	 */
	public static boolean createPolygonOutOfUnsortedLinks(List<MapDisplayObjectCartoLink> listLinks,
			List<List<MapDisplayObject>> listRings)
	{
		List<MapDisplayObjectCartoLink> listLeft = new ArrayList<MapDisplayObjectCartoLink>(listLinks);
		while (!listLeft.isEmpty())
		{
			MapDisplayObjectCartoLink ptrLink = listLeft.remove(0);
			List<MapDisplayObject> listRing = new ArrayList<MapDisplayObject>();
			listRing.add(ptrLink);
			int iStartNode = ptrLink.getRefNodeId();
			int iEndNode = ptrLink.getNonRefNodeId();

			while (iEndNode != iStartNode)
			{
				ptrLink = null;
				for (MapDisplayObjectCartoLink ptrCandidate : listLeft)
				{
					if (ptrCandidate.getRefNodeId() == iEndNode || ptrCandidate.getNonRefNodeId() == iEndNode)
					{
						ptrLink = ptrCandidate;
						break;
					}
				}
				if (ptrLink == null)
					return false;

				listLeft.remove(ptrLink);
				if (ptrLink.getRefNodeId() == iEndNode)
				{
					iEndNode = ptrLink.getNonRefNodeId();
				}
				else
				{
					reversePoints(ptrLink);
					iEndNode = ptrLink.getRefNodeId();
				}
				listRing.add(ptrLink);
			}
			listRings.add(listRing);
		}
		return true;
	}

	private static void reversePoints(MapDisplayObject ptrLink)
	{
		double[] dPoints = ptrLink.latLonZ;
		if (dPoints == null)
			return;
		int iCount = dPoints.length / 3;
		double[] dReversed = new double[iCount * 3];
		for (int i = 0; i < iCount; i++)
			System.arraycopy(dPoints, (iCount - 1 - i) * 3, dReversed, i * 3, 3);
		ptrLink.latLonZ = dReversed;
	}
}
