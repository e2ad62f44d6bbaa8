/*
 * Stand-in for the RDF viewer library's WKT helper (com.navteq.rdf_psf_lite.util.WktUtil).
 * A working replacement that writes rings of links as WKT.
 */
package com.navteq.rdf_psf_lite.util;

import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class WktUtil
{
	/**
	 * Each inner list is one ring of links whose points run on from link to link. The points are
	 * written as "lon lat", a point shared by two consecutive links once, and each ring closed. A
	 * ring inside another one is written as its hole. One outer ring gives a POLYGON, several a
	 * MULTIPOLYGON.
	 *
	 * @return the WKT, or null when there is no ring of at least three points.
	 */
	public static String generateWktPolygonsString(List<List<MapDisplayObject>> listRingsOfLinks)
	{
		if (listRingsOfLinks == null)
			return null;

		List<List<double[]>> listRings = new ArrayList<List<double[]>>();
		for (List<MapDisplayObject> listLinks : listRingsOfLinks)
		{
			List<double[]> listRing = ringPoints(listLinks);
			if (listRing.size() >= 4)
				listRings.add(listRing);
		}
		if (listRings.isEmpty())
			return null;

		// The depth of a ring is the number of rings it lies in: even depths are outer rings, and an
		// odd one is a hole of the ring one level up that holds it.
		int[] iDepth = new int[listRings.size()];
		for (int i = 0; i < listRings.size(); i++)
			for (int j = 0; j < listRings.size(); j++)
				if (i != j && liesIn(listRings.get(i), listRings.get(j)))
					iDepth[i]++;

		List<StringBuilder> listPolygons = new ArrayList<StringBuilder>();
		for (int i = 0; i < listRings.size(); i++)
		{
			if (iDepth[i] % 2 != 0)
				continue;
			StringBuilder strPolygon = new StringBuilder("(").append(ringText(listRings.get(i)));
			for (int j = 0; j < listRings.size(); j++)
				if (iDepth[j] == iDepth[i] + 1 && liesIn(listRings.get(j), listRings.get(i)))
					strPolygon.append(", ").append(ringText(listRings.get(j)));
			listPolygons.add(strPolygon.append(")"));
		}

		if (listPolygons.size() == 1)
			return "POLYGON " + listPolygons.get(0);
		return "MULTIPOLYGON (" + String.join(", ", listPolygons) + ")";
	}

	/**
	 * The ring's points as {lat, lon}, without repeats of the previous point, closed.
	 */
	private static List<double[]> ringPoints(List<MapDisplayObject> listLinks)
	{
		List<double[]> listPoints = new ArrayList<double[]>();
		for (MapDisplayObject ptrLink : listLinks)
		{
			if (ptrLink.latLonZ == null)
				continue;
			for (int k = 0; k < ptrLink.latLonZ.length / 3; k++)
			{
				double[] dPoint = { ptrLink.latLonZ[k * 3], ptrLink.latLonZ[k * 3 + 1] };
				if (listPoints.isEmpty() || !same(listPoints.get(listPoints.size() - 1), dPoint))
					listPoints.add(dPoint);
			}
		}
		if (!listPoints.isEmpty() && !same(listPoints.get(0), listPoints.get(listPoints.size() - 1)))
			listPoints.add(listPoints.get(0));
		return listPoints;
	}

	private static boolean same(double[] dA, double[] dB)
	{
		return dA[0] == dB[0] && dA[1] == dB[1];
	}

	/**
	 * True when no point of the inner ring lies outside the outer ring and at least one lies inside,
	 * so that rings that only share a border are apart.
	 */
	private static boolean liesIn(List<double[]> listInner, List<double[]> listOuter)
	{
		boolean bInside = false;
		for (double[] dPoint : listInner)
		{
			int iLocation = locate(dPoint, listOuter);
			if (iLocation < 0)
				return false;
			bInside |= iLocation > 0;
		}
		return bInside;
	}

	/**
	 * 1 inside the closed ring, 0 on its border, -1 outside (crossing count of a ray to the east).
	 */
	private static int locate(double[] dPoint, List<double[]> listRing)
	{
		boolean bInside = false;
		for (int i = 1; i < listRing.size(); i++)
		{
			double[] dA = listRing.get(i - 1);
			double[] dB = listRing.get(i);
			double dCross = (dB[1] - dA[1]) * (dPoint[0] - dA[0]) - (dB[0] - dA[0]) * (dPoint[1] - dA[1]);
			if (dCross == 0 && Math.min(dA[0], dB[0]) <= dPoint[0] && dPoint[0] <= Math.max(dA[0], dB[0])
					&& Math.min(dA[1], dB[1]) <= dPoint[1] && dPoint[1] <= Math.max(dA[1], dB[1]))
				return 0;
			if ((dA[0] > dPoint[0]) != (dB[0] > dPoint[0])
					&& dPoint[1] < dA[1] + (dPoint[0] - dA[0]) * (dB[1] - dA[1]) / (dB[0] - dA[0]))
				bInside = !bInside;
		}
		return bInside ? 1 : -1;
	}

	private static String ringText(List<double[]> listRing)
	{
		StringBuilder strRing = new StringBuilder("(");
		for (double[] dPoint : listRing)
		{
			if (strRing.length() > 1)
				strRing.append(", ");
			strRing.append(number(dPoint[1])).append(' ').append(number(dPoint[0]));
		}
		return strRing.append(")").toString();
	}

	private static String number(double dValue)
	{
		return BigDecimal.valueOf(dValue).stripTrailingZeros().toPlainString();
	}
}
