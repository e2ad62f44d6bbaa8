/*
 * Draws the last extraction result on the viewer map as yellow points joined by yellow lines, but
 * only while the model's draw flag is set. render copies the model's list of link lists under that
 * list's lock and draws from the copy outside the lock. Each inner list is drawn as one chain:
 * every coordinate gets a point, and each coordinate after the first is joined to the one before
 * it.
 */
package com.nokia.cartotowktpoly;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.navteq.rdf_psf_lite.renderer.MDContext;
import com.navteq.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CartoToWktMapRenderer implements MDWorkflowElement
{
	private CartoToWktModel m_ptrModel;

	private static final Color CARTO_TO_WKT_POLY_POINT_COLOR = new Color(255,255,0);
	private static final Color CARTO_TO_WKT_POLY_LINE_COLOR = new Color(255,255,0);
	private static final Color CARTO_TO_WKT_POLY_FONT_COLOR = new Color(255,255,0);
	private static final Stroke CARTO_TO_WKT_POLY_POINT_STROKE = new BasicStroke(3.0f);
	private static final Stroke CARTO_TO_WKT_POLY_LINE_STROKE = new BasicStroke(1.0f);

	private RDFViewerComponent m_ptrRdfViewerComponent;

	/**
	 * Registers this renderer with the map component's workflow, passing 300, before its fields
	 * are stored.
	 */
	public CartoToWktMapRenderer(RDFViewerComponent ptrRdfViewerComponent, CartoToWktModel ptrModel) throws IOException
	{

		ptrRdfViewerComponent.getMapComponent().addWorkflowElement(this, 300);

		m_ptrModel = ptrModel;
		m_ptrRdfViewerComponent = ptrRdfViewerComponent;
	}

	@Override
	public void render(MDContext ptrDrawContext) throws Exception
	{
		List<List<MapDisplayObject>> listSortedLinks = null;

		if (m_ptrModel.getDrawResult() == true)
		{
			synchronized (m_ptrModel.getResultPolysForDrawing())
			{
				// A copy, so that a new run can clear the list while it is drawn.
				listSortedLinks = new ArrayList<List<MapDisplayObject>>(m_ptrModel.getResultPolysForDrawing());
			}

			if (listSortedLinks != null)
			{
				if (listSortedLinks.size() > 0)
				{
					for (List<MapDisplayObject> listWithSortedLinks : listSortedLinks)
					{
						if (listWithSortedLinks.size() > 0)
						{
							// 99999 means no previous point yet, so the first coordinate of a list
							// gets a point but no line. These values carry across the links of one
							// list, so the last point of one link is joined to the first of the
							// next. They are reset for each list, so separate lists are never
							// joined.
							double dLastLat = 99999;
							double dLastLon = 99999;

							for (int iLinkCount = 0; iLinkCount < listWithSortedLinks.size(); iLinkCount++)
							{
								MapDisplayObject ptrLinkToProcess = listWithSortedLinks.get(iLinkCount);

								// latLonZ is read as flat triples of lat, lon, z. z is ignored and
								// drawn as 0.0, and length / 3 drops any trailing partial triple.
								// For example, a length of 9 gives 3 points and 2 lines inside the
								// link, plus one line back to the previous link's last point.
								double[] dLatLonZ = ptrLinkToProcess.latLonZ;

								// Display points and lines
								for (int k = 0; k < dLatLonZ.length / 3; k++)
								{
									// Draw Point
									ptrDrawContext.renderPoint(dLatLonZ[k * 3], dLatLonZ[k * 3 + 1], 0.0, CARTO_TO_WKT_POLY_POINT_COLOR, CARTO_TO_WKT_POLY_POINT_STROKE,
											2200);

									if ((dLastLat != 99999) && (dLastLon != 99999))
									{
										// Each line is labelled with the carto id and link id of
										// the link it ends in, joined by "|", e.g. "123|456". The
										// cast requires every object in the list to be a
										// MapDisplayObjectCartoLink.
										ptrDrawContext.renderLine(dLastLat, dLastLon, 0.0, dLatLonZ[k * 3], dLatLonZ[k * 3 + 1], 0.0,
												CARTO_TO_WKT_POLY_LINE_COLOR, CARTO_TO_WKT_POLY_FONT_COLOR , CARTO_TO_WKT_POLY_LINE_STROKE,
												"" + ((MapDisplayObjectCartoLink)ptrLinkToProcess).getCartoId() + "|" + ((MapDisplayObjectCartoLink)ptrLinkToProcess).getLinkId(), 2200);
									}

									dLastLat = dLatLonZ[k * 3];
									dLastLon = dLatLonZ[k * 3 + 1];

								} // for (int k = 0; k<
								// dLatLonZ.length/3; k++)
							}
						} // if (listWithSortedLinks.size() > 0)
					} // for (List<MapDisplayObject> listWithSortedLinks :
						// listSortedLinks)
				} // if (listSortedLinks.size() > 0)
			} // if (listSortedLinks != null)
		}
	}
}
