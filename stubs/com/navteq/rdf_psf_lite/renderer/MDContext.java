/*
 * Stand-in for the RDF viewer library's render context (com.navteq.rdf_psf_lite.renderer.MDContext).
 * A plain replacement that draws on a Graphics2D with a simple linear projection.
 */
package com.navteq.rdf_psf_lite.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Without a Graphics2D the context only measures the bounds of what is rendered, so that the map
 * component can fit its projection to them before it draws.
 */
public class MDContext
{
	private final Graphics2D m_ptrGraphics;
	private final double[] m_dBounds; // min lat, max lat, min lon, max lon
	private final int m_iWidth;
	private final int m_iHeight;

	/**
	 * A measuring context.
	 */
	public MDContext()
	{
		this(null, new double[] { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE }, 0, 0);
	}

	/**
	 * A drawing context that maps the given bounds onto a width x height area.
	 */
	public MDContext(Graphics2D ptrGraphics, double[] dBounds, int iWidth, int iHeight)
	{
		m_ptrGraphics = ptrGraphics;
		m_dBounds = dBounds;
		m_iWidth = iWidth;
		m_iHeight = iHeight;
	}

	/**
	 * The measured bounds as min lat, max lat, min lon, max lon; null when nothing was rendered.
	 */
	public double[] getBounds()
	{
		return m_dBounds[0] > m_dBounds[1] ? null : m_dBounds.clone();
	}

	/**
	 * The last argument, the scale up to which the viewer shows the object, is not used here.
	 */
	public void renderPoint(double dLat, double dLon, double dZ, Color ptrColor, Stroke ptrStroke, int iMaxScale)
	{
		if (m_ptrGraphics == null)
		{
			measure(dLat, dLon);
			return;
		}
		m_ptrGraphics.setColor(ptrColor);
		m_ptrGraphics.setStroke(ptrStroke);
		m_ptrGraphics.drawOval(x(dLon) - 2, y(dLat) - 2, 4, 4);
	}

	public void renderLine(double dLat1, double dLon1, double dZ1, double dLat2, double dLon2, double dZ2, Color ptrLineColor,
			Color ptrFontColor, Stroke ptrStroke, String strLabel, int iMaxScale)
	{
		if (m_ptrGraphics == null)
		{
			measure(dLat1, dLon1);
			measure(dLat2, dLon2);
			return;
		}
		m_ptrGraphics.setColor(ptrLineColor);
		m_ptrGraphics.setStroke(ptrStroke);
		m_ptrGraphics.drawLine(x(dLon1), y(dLat1), x(dLon2), y(dLat2));
		if (strLabel != null)
		{
			m_ptrGraphics.setColor(ptrFontColor);
			m_ptrGraphics.drawString(strLabel, (x(dLon1) + x(dLon2)) / 2, (y(dLat1) + y(dLat2)) / 2);
		}
	}

	private void measure(double dLat, double dLon)
	{
		m_dBounds[0] = Math.min(m_dBounds[0], dLat);
		m_dBounds[1] = Math.max(m_dBounds[1], dLat);
		m_dBounds[2] = Math.min(m_dBounds[2], dLon);
		m_dBounds[3] = Math.max(m_dBounds[3], dLon);
	}

	/**
	 * One scale for both axes, so shapes keep their proportions.
	 */
	private double scale()
	{
		double dLatSpan = Math.max(m_dBounds[1] - m_dBounds[0], 1e-9);
		double dLonSpan = Math.max(m_dBounds[3] - m_dBounds[2], 1e-9);
		return Math.min(m_iWidth / dLonSpan, m_iHeight / dLatSpan);
	}

	private int x(double dLon)
	{
		return (int) Math.round((dLon - m_dBounds[2]) * scale());
	}

	private int y(double dLat)
	{
		return (int) Math.round(m_iHeight - (dLat - m_dBounds[0]) * scale());
	}
}
