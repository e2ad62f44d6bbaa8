/*
 * Stand-in for the RDF Viewer's map component, a plain part of the host program (not rebuilt). It
 * paints what its workflow elements render, fitted into the component.
 */
package com.navteq.RDF_Viewer;

import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class MapComponent extends javax.swing.JComponent
{
	private static final long serialVersionUID = 1L;
	private static final int MARGIN = 20;

	private final TreeMap<Integer, List<MDWorkflowElement>> m_mapWorkflow = new TreeMap<Integer, List<MDWorkflowElement>>();

	public MapComponent()
	{
		setPreferredSize(new Dimension(600, 500));
	}

	/**
	 * Elements are rendered in order of their position, lowest first.
	 */
	public synchronized void addWorkflowElement(MDWorkflowElement ptrElement, int iPosition)
	{
		m_mapWorkflow.computeIfAbsent(iPosition, k -> new ArrayList<MDWorkflowElement>()).add(ptrElement);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, getWidth(), getHeight());

		MDContext ptrMeasure = new MDContext();
		renderAll(ptrMeasure);
		double[] dBounds = ptrMeasure.getBounds();
		if (dBounds == null)
			return;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(MARGIN, MARGIN);
		renderAll(new MDContext(g2, dBounds, getWidth() - 2 * MARGIN, getHeight() - 2 * MARGIN));
		g2.dispose();
	}

	private synchronized void renderAll(MDContext ptrContext)
	{
		for (List<MDWorkflowElement> listElements : m_mapWorkflow.values())
			for (MDWorkflowElement ptrElement : listElements)
			{
				try
				{
					ptrElement.render(ptrContext);
				}
				catch (Exception e)
				{
					Logger.getLogger(getClass()).error("Rendering failed.", e);
				}
			}
	}
}
