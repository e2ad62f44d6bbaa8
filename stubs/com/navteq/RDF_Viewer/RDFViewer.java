/*
 * Stand-in for the start of the RDF Viewer, the host program (not rebuilt): it opens the database,
 * shows the viewer window and starts the carto-to-WKT plug-in as the viewer does with its plug-ins.
 */
package com.navteq.RDF_Viewer;

import com.navteq.rdf_psf_lite.Map;
import com.nokia.cartotowktpoly.CartoToWktController;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.BasicConfigurator;

public class RDFViewer
{
	/**
	 * Arguments: JDBC URL of the RDF database, then optionally user and password.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("Usage: RDFViewer <JDBC URL> [user] [password]");
			return;
		}
		BasicConfigurator.configure();

		Map ptrMap = new Map(args[0], args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "", false, false);
		ptrMap.readTablesAndForeignKeys();
		RDFViewerComponent ptrViewer = new RDFViewerComponent(ptrMap);

		CartoToWktController ptrPlugin = new CartoToWktController();
		ptrPlugin.init1("Carto to WKT", null, new Properties());
		ptrPlugin.init2(ptrViewer);

		SwingUtilities.invokeLater(() -> {
			JFrame ptrFrame = new JFrame("RDF Viewer");
			ptrFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			ptrFrame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e)
				{
					ptrPlugin.shutdown();
					try
					{
						ptrMap.close();
					}
					catch (SQLException ex)
					{
						ex.printStackTrace();
					}
				}
			});
			ptrFrame.add(ptrViewer);
			ptrFrame.pack();
			ptrFrame.setVisible(true);
		});
	}
}
