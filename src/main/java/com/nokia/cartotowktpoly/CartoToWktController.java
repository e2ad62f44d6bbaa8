/*
 * Drives one run of carto polygon extraction as a viewer plugin on its own thread. run clears the
 * previous drawn result and repaints, builds a CartoIdExtractionMain from the model's settings and
 * runs it. It then copies the output file names and sorted link lists back into the model and
 * repaints again. init1 and then init2 must finish before run, because run uses the logger, model,
 * config panel and viewer component that they set up. The drawing list is cleared or replaced only
 * inside blocks synchronized on the list the model holds at that moment, the same lock the
 * renderer takes while copying it.
 */
package com.nokia.cartotowktpoly;

import com.navteq.RDF_Viewer.Plugin;
import com.navteq.RDF_Viewer.RDFViewerComponent;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CartoToWktController extends Thread implements Plugin {
	private RDFViewerComponent m_ptrRdfViewerComponent;
	private CartoToWktModel m_ptrModel;
	private String m_strPluginName;
	private JScrollPane m_ptrConfigScrollPane;
	private CartoToWktConfigPanel m_ptrConfigPanel;
	private Logger m_ptrLogger;

	/**
	 * Set only while run is working and null before and after, which is how stopCreateWktPolygons
	 * tells whether there is anything to stop.
	 */
	CartoIdExtractionMain m_ptrCartoIdToPolygonMain;

	/**
	 * First init step: stores the plugin name and a class logger set to ALL, so debug lines from
	 * logWithTime(text, true) are not dropped by this logger's own level.
	 */
	public void init1(String strPluginName, Element config,
			Properties ptrUserSessionState) throws Exception {
		m_strPluginName = strPluginName;
		m_ptrLogger = Logger.getLogger(this.getClass());
		m_ptrLogger.setLevel(Level.ALL);

		m_ptrCartoIdToPolygonMain = null;
	}

	/**
	 * Second init step: the model is created here, so the delegating setters and getters below
	 * fail with a NullPointerException if called before it. The renderer is built only for its
	 * side effect of registering with the map. The config panel is wrapped in a scroll pane named
	 * after the plugin and registered under "Tools".
	 */
	public void init2(RDFViewerComponent mainComponent) throws Exception {
		m_ptrRdfViewerComponent = mainComponent;
		m_ptrModel = new CartoToWktModel(this);
		new CartoToWktMapRenderer(m_ptrRdfViewerComponent, m_ptrModel);

		m_ptrConfigPanel = new CartoToWktConfigPanel(this);
		m_ptrConfigScrollPane = new JScrollPane(m_ptrConfigPanel);

		m_ptrConfigScrollPane.setName(m_strPluginName);
		mainComponent.pluginWindowRegister(m_ptrConfigScrollPane, "Tools");
	}

	@Override
	public void run() {
		m_ptrConfigPanel.setStartWorking();

		// Start with the work
		logWithTime("Start with getting all needed informations about provided carto(s).");

		// The old result is cleared and repainted first, so the map does not keep showing the
		// previous run's polygons while this run works.
		synchronized (m_ptrModel.getResultPolysForDrawing()) {
			m_ptrModel.getResultPolysForDrawing().clear();
		}

		redraw();

		// Settings are read from the model once, here, so changes made in the panel during the run
		// do not reach this extraction.
		m_ptrCartoIdToPolygonMain = new CartoIdExtractionMain(1,
				getLogger(), m_ptrModel.getModeToProcess(),
				m_ptrRdfViewerComponent.getMap());
		// Carto ids are passed only in CARTO_IDS mode; every other mode works from the mode and
		// the map alone.
		if (m_ptrModel.getModeToProcess() == CartoToWktSelectionType.CARTO_IDS) {
			m_ptrCartoIdToPolygonMain.setCartoIdsToProcess(m_ptrModel
					.getCartoIdsToProcess());
		}

		m_ptrCartoIdToPolygonMain.setStoreLinksForDrawing(m_ptrModel
				.getDrawResult());
		m_ptrCartoIdToPolygonMain.setGeneralizationLevel(m_ptrModel
				.getGeneralizationLevel());
		m_ptrCartoIdToPolygonMain.setSaveResultInTableInsteadOfFile(m_ptrModel
				.getSaveResultInTableInsteadOfFile());

		// Runs on this thread; output file names and link lists are read right after it returns.
		m_ptrCartoIdToPolygonMain.startWorking();

		m_ptrModel.setOutputFileNames(m_ptrCartoIdToPolygonMain
				.getOutputFileNames());

		// Must come before the field is nulled, because savePolyInfoForDrawing reads the result
		// from that field.
		savePolyInfoForDrawing();

		// Null again tells stopCreateWktPolygons that no run is in progress.
		m_ptrCartoIdToPolygonMain = null;

		redraw();

		// A failure while resetting the panel is shown to the user in a dialog rather than ending
		// the thread silently.
		try {
			m_ptrConfigPanel.setEndWorking();
		} catch (Exception e) {
			e.printStackTrace();
			m_ptrRdfViewerComponent.showErrorMessageBox(
					"Error finishing Carto-To-Wkt", e);
		}
	}

	public void stopCreateWktPolygons() {
		// Read once, because the run sets the field to null when it ends.
		CartoIdExtractionMain ptrMain = m_ptrCartoIdToPolygonMain;
		if (ptrMain != null) {
			ptrMain.setShouldStop();
		}
	}

	/**
	 * Hands the extraction's list object itself to the model, not a copy, replacing the list that
	 * was locked here; always returns true.
	 */
	private boolean savePolyInfoForDrawing() {
		boolean bRet = true;

		synchronized (m_ptrModel.getResultPolysForDrawing()) {
			if (m_ptrCartoIdToPolygonMain != null) {
				m_ptrModel.setResultPolysForDrawing(m_ptrCartoIdToPolygonMain
						.getCartosWithSortedLinkList());
			}
		}

		return bRet;
	}

	public void logWithTime(String strLogString) {
		logWithTime(strLogString, false);
	}

	/**
	 * Prefixes the current time as HH:mm:ss, e.g. "14:05:09: Start with ...". Text goes to debug
	 * when bDebug is set, otherwise to info; null text logs a fixed error line at info.
	 */
	public void logWithTime(String strLogString, boolean bDebug) {
		Date ptrDate = new Date(System.currentTimeMillis());
		SimpleDateFormat ptrDateFormatter = new SimpleDateFormat("HH:mm:ss");
		String strTime = ptrDateFormatter.format(ptrDate);

		if (strLogString != null) {
			if (bDebug) {
				getLogger().debug(strTime + ": " + strLogString);
			} else {
				getLogger().info(strTime + ": " + strLogString);
			}
		} else {
			getLogger().info(strTime + ": " + "Error in LogText");
		}
	}

	public void setModeToProcess(CartoToWktSelectionType eMode) {
		m_ptrModel.setModeToProcess(eMode);
	}

	public CartoToWktSelectionType getModeToProcess() {
		return (m_ptrModel.getModeToProcess());
	}

	public Logger getLogger() {
		return (m_ptrLogger);
	}

	public CartoToWktModel getModel() {
		return (m_ptrModel);
	}

	public void shutdown() {

	}

	public RDFViewerComponent getMainComponent() {
		return m_ptrRdfViewerComponent;
	}

	public void redraw() {
		m_ptrRdfViewerComponent.getMapComponent().repaint();
	}

	public CartoToWktConfigPanel getConfigPanel() {
		return m_ptrConfigPanel;
	}

	public void setCartoIdsToProcess(String strCartoIds) {
		m_ptrModel.setCartoIdsToProcess(strCartoIds);
	}

	public String getCartoIdsToProcess() {
		return m_ptrModel.getCartoIdsToProcess();
	}

	public void setGeneralizationLevel(int iGeneralizationLevel) {
		m_ptrModel.setGeneralizationLevel(iGeneralizationLevel);
	}

	public int getGeneralizationLevel() {
		return m_ptrModel.getGeneralizationLevel();
	}
}
