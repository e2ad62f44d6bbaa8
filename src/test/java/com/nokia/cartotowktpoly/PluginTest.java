package com.nokia.cartotowktpoly;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.navteq.RDF_Viewer.RDFViewerComponent;
import com.navteq.rdf_psf_lite.Map;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObject;
import com.navteq.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in in the viewer stand-in, on the sample database, driven by the buttons of its panel
 * (headless: nothing is shown). Its runs write into the working folder.
 */
class PluginTest
{
	/**
	 * This exact text identifies the start button, and its label must return to it after a run
	 * ends.
	 */
	private static final String START = "Start creating WKT polygon(s)";

	@TempDir
	Path m_ptrFolder;

	private Map m_ptrMap;
	private RDFViewerComponent m_ptrViewer;
	private CartoToWktController m_ptrController;
	/**
	 * The gate is created with each test instance, so its one-shot latches and message list start
	 * fresh every test.
	 */
	private final RunGate m_ptrGate = new RunGate();

	/**
	 * Holds a run when it starts to collect the carto ids, until the test lets it go on, and keeps
	 * what the run logs.
	 */
	private static class RunGate extends AppenderSkeleton
	{
		/**
		 * Messages are added by the run thread and read by the test thread after the join in
		 * runWithButton.
		 */
		final List<String> m_listMessages = new ArrayList<String>();
		final CountDownLatch m_ptrReached = new CountDownLatch(1);
		final CountDownLatch m_ptrGoOn = new CountDownLatch(1);
		Thread m_ptrRunThread;

		@Override
		protected void append(LoggingEvent ptrEvent)
		{
			// The rendered message is stored without a layout, so tests compare the plain text
			// that was logged.
			m_listMessages.add(ptrEvent.getRenderedMessage());
			if (ptrEvent.getRenderedMessage().startsWith("Collect needed CartoID information"))
			{
				// The thread that logs this message is the run's own thread, which runWithButton
				// joins later.
				m_ptrRunThread = Thread.currentThread();
				m_ptrReached.countDown();
				try
				{
					// Blocking inside append pauses the run at this log call. The 60-second limit
					// lets the run continue even if the test never releases it.
					m_ptrGoOn.await(60, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
					// Restoring the interrupt flag lets the run thread see the interruption after
					// the wait is cut short.
					Thread.currentThread().interrupt();
				}
			}
		}

		@Override
		public void close()
		{
		}

		@Override
		public boolean requiresLayout()
		{
			// No layout is needed because append reads only the rendered message.
			return false;
		}
	}

	@BeforeEach
	void startViewerWithPlugin() throws Exception
	{
		m_ptrMap = new Map(SampleDatabase.load(m_ptrFolder), "", "", false, false);
		m_ptrViewer = new RDFViewerComponent(m_ptrMap);
		m_ptrController = new CartoToWktController();
		// The viewer calls init1 before init2; init2 receives the viewer component, into which the
		// plug-in puts its panel.
		m_ptrController.init1("Carto to WKT", null, new Properties());
		m_ptrController.init2(m_ptrViewer);
		// The appender is added after initialization, so it only sees messages logged by runs.
		Logger.getLogger(CartoToWktController.class).addAppender(m_ptrGate);
		// Runs write into the process working folder rather than the temporary folder, so results
		// left by earlier tests are removed first.
		new File("L20_WktResult.csv").delete();
		new File("L10_WktResult.csv").delete();
	}

	@AfterEach
	void closeViewer() throws Exception
	{
		// Loggers are shared across the JVM, so the gate is removed to stop it from pausing runs
		// in later tests.
		Logger.getLogger(CartoToWktController.class).removeAppender(m_ptrGate);
		m_ptrMap.close();
	}

	private <T extends Component> T find(Class<T> ptrType, String strText)
	{
		// The search starts at the viewer and fails the test, with the wanted text as the message,
		// when nothing is found.
		T ptrFound = find(m_ptrViewer, ptrType, strText);
		assertNotNull(ptrFound, strText);
		return ptrFound;
	}

	private static <T extends Component> T find(Container ptrParent, Class<T> ptrType, String strText)
	{
		for (Component ptrChild : ptrParent.getComponents())
		{
			// With strText null, the first component of the type wins, found depth-first in child
			// order. Otherwise only a button with exactly that text matches, so a non-button type
			// with text never matches.
			if (ptrType.isInstance(ptrChild)
					&& (strText == null || (ptrChild instanceof AbstractButton && ((AbstractButton) ptrChild).getText().equals(strText))))
				return ptrType.cast(ptrChild);
			if (ptrChild instanceof Container)
			{
				T ptrFound = find((Container) ptrChild, ptrType, strText);
				if (ptrFound != null)
					return ptrFound;
			}
		}
		return null;
	}

	/**
	 * Clicks the start button, runs whileHeld while the run is held at its start, then lets it finish.
	 */
	private void runWithButton(Runnable ptrWhileHeld) throws Exception
	{
		find(AbstractButton.class, START).doClick();
		// Returns once the run has logged the start of carto id collection and is paused in the
		// gate.
		assertTrue(m_ptrGate.m_ptrReached.await(60, TimeUnit.SECONDS), "the run did not start");
		ptrWhileHeld.run();
		// Releasing the latch lets the paused append return, so the run continues.
		m_ptrGate.m_ptrGoOn.countDown();
		m_ptrGate.m_ptrRunThread.join(60000);
		assertFalse(m_ptrGate.m_ptrRunThread.isAlive(), "the run did not end");
	}

	/**
	 * The number of yellow pixels of the map component's painting.
	 */
	private int yellowPixelsOnMap()
	{
		Component ptrMapComponent = m_ptrViewer.getMapComponent();
		// The map component fits its drawing into its own size, which is zero in a headless test
		// until it is set here.
		ptrMapComponent.setSize(400, 300);
		BufferedImage ptrImage = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ptrMapComponent.paint(ptrImage.getGraphics());
		int iYellow = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if ((ptrImage.getRGB(x, y) & 0xFFFFFF) == 0xFFFF00)
					iYellow++;
		return iYellow;
	}

	@Test
	void panelRegisteredUnderToolsAndRendererOnTheMap()
	{
		JMenuBar ptrMenuBar = find(m_ptrViewer, JMenuBar.class, null);
		assertEquals("Tools", ptrMenuBar.getMenu(0).getText());
		assertEquals("Carto to WKT", ptrMenuBar.getMenu(0).getItem(0).getText());
		JScrollPane ptrWindow = find(m_ptrViewer, JScrollPane.class, null);
		assertEquals("Carto to WKT", ptrWindow.getName());
		assertTrue(ptrWindow.getViewport().getView() instanceof CartoToWktConfigPanel);

		// Before any result is set, nothing on the map is yellow.
		assertEquals(0, yellowPixelsOnMap());
		MapDisplayObjectCartoLink ptrLink = new MapDisplayObjectCartoLink();
		// Nine values make three points with three values each, forming one ring of one carto
		// link.
		ptrLink.latLonZ = new double[] { 50, 10, 0, 51, 11, 0, 50, 11, 0 };
		List<List<MapDisplayObject>> listRings = new ArrayList<List<MapDisplayObject>>();
		listRings.add(List.of(ptrLink));
		// A ring handed to the model is drawn by the plug-in's renderer, which is expected to
		// paint yellow pixels.
		m_ptrController.getModel().setResultPolysForDrawing(listRings);
		assertTrue(yellowPixelsOnMap() > 0);
	}

	@Test
	void settingsAndTheirWayIntoTheRun() throws Exception
	{
		AbstractButton ptrCountry = find(AbstractButton.class, "All Country Polygons");
		AbstractButton ptrOrder1 = find(AbstractButton.class, "All Order1 Polygons");
		AbstractButton ptrCartoIds = find(AbstractButton.class, "CartoID(s) seperated with comma:");
		JTextField ptrIdField = find(m_ptrViewer, JTextField.class, null);
		assertTrue(ptrCountry.isSelected());
		assertFalse(ptrIdField.isEnabled());

		ptrOrder1.doClick();
		assertFalse(ptrCountry.isSelected());
		// Choosing a radio button updates the controller at once, before any run starts.
		assertEquals(CartoToWktSelectionType.ORDER1, m_ptrController.getModeToProcess());
		assertFalse(ptrIdField.isEnabled());

		ptrCartoIds.doClick();
		assertFalse(ptrOrder1.isSelected());
		assertTrue(ptrIdField.isEnabled());
		ptrIdField.setText("2,4");
		// Posting the action event commits the typed ids the same way pressing Enter in the field
		// would.
		ptrIdField.postActionEvent();

		@SuppressWarnings("unchecked")
		JComboBox<String> ptrLevels = find(m_ptrViewer, JComboBox.class, null);
		// The list runs from "20 - ungeneralized" down to "1", and choosing "10" sets level 10.
		assertEquals(20, ptrLevels.getItemCount());
		assertEquals("20 - ungeneralized", ptrLevels.getItemAt(0));
		assertEquals("1", ptrLevels.getItemAt(19));
		ptrLevels.setSelectedItem("10");
		assertEquals(10, m_ptrController.getGeneralizationLevel());

		assertTrue(find(AbstractButton.class, "Draw Polygon Result").isSelected());
		assertFalse(find(AbstractButton.class, "Save Result in Table instead of file").isSelected());

		runWithButton(() -> {
		});
		List<String> listRows = Files.readAllLines(Path.of("L10_WktResult.csv"));
		// The header plus one row each for cartos 2 and 4, whose order is not fixed, so each row
		// is checked against both.
		assertEquals(3, listRows.size());
		assertTrue(listRows.get(1).startsWith("1100;2;10;POLYGON") || listRows.get(1).startsWith("1110;4;10;POLYGON"), listRows.get(1));
		assertTrue(listRows.get(2).startsWith("1100;2;10;POLYGON") || listRows.get(2).startsWith("1110;4;10;POLYGON"), listRows.get(2));
	}

	@Test
	void runOnTheViewersConnectionWritesTheFileAndDrawsTheResult() throws Exception
	{
		AbstractButton ptrCountry = find(AbstractButton.class, "All Country Polygons");
		runWithButton(() -> {
			// While the run is paused, the start button's label has changed to the stop text and
			// the settings are disabled.
			find(AbstractButton.class, "Stop creating WKT polyon(s)");
			assertFalse(ptrCountry.isEnabled());
			assertFalse(find(m_ptrViewer, JComboBox.class, null).isEnabled());
		});

		// After the run ends, the settings are enabled again.
		assertTrue(ptrCountry.isEnabled());
		assertEquals(List.of("ADMIN_PLACE_ID;CARTO_ID;NLP_ZOOM_LEVEL;WKT_POLY",
				"1000;1;;POLYGON ((10 50, 10.5 50, 10.5005 50, 10.501 50, 11 50, 12 50, 12 51, 11 51, 10 51, 10 50))"),
				Files.readAllLines(Path.of("L20_WktResult.csv")));
		assertEquals(1, m_ptrController.getModel().getResultPolysForDrawing().size());
		assertEquals(6, m_ptrController.getModel().getResultPolysForDrawing().get(0).size());
		assertTrue(yellowPixelsOnMap() > 0);
		// The log holds this exact message, and the test relies on it to tell a saved run from a
		// stopped one.
		assertTrue(m_ptrGate.m_listMessages.contains("Saved output to: "));
	}

	@Test
	void secondClickStopsTheRun() throws Exception
	{
		// Stop is clicked while the run is paused, so the run sees the stop request once it is
		// released.
		runWithButton(() -> find(AbstractButton.class, "Stop creating WKT polyon(s)").doClick());
		// The run waits for its worker to end.
		assertTrue(m_ptrGate.m_listMessages.contains("Thread 0 is finished"));
		// The worker's end is logged before the message that no thread is working any more.
		assertTrue(m_ptrGate.m_listMessages.indexOf("Thread 0 is finished") < m_ptrGate.m_listMessages.indexOf("No Thread working anymore."));

		assertEquals(START, find(AbstractButton.class, START).getText());
		assertTrue(find(AbstractButton.class, "All Order1 Polygons").isEnabled());
		// A stopped run saves no output.
		assertFalse(m_ptrGate.m_listMessages.contains("Saved output to: "));
	}

	@Test
	void untickingDrawClearsTheDrawnResult() throws Exception
	{
		runWithButton(() -> {
		});
		assertTrue(yellowPixelsOnMap() > 0);

		// The box starts ticked, so this click unticks it.
		find(AbstractButton.class, "Draw Polygon Result").doClick();
		assertFalse(m_ptrController.getModel().getDrawResult());
		assertEquals(0, yellowPixelsOnMap());
	}

	@Test
	void tableOutputHoldsOneRowPerPoint() throws Exception
	{
		find(AbstractButton.class, "All Order2 Polygons").doClick();
		find(AbstractButton.class, "Save Result in Table instead of file").doClick();
		runWithButton(() -> {
		});

		String strTable = null;
		// The run returns before the viewer has re-read its tables, so the names are polled every
		// 50 ms for up to 30 seconds. If several names match, the last one wins.
		for (long lEnd = System.currentTimeMillis() + 30000; strTable == null && System.currentTimeMillis() < lEnd; Thread.sleep(50))
			for (String strName : m_ptrMap.getTables())
				if (strName.startsWith("TMP_POLY_EXTR"))
					strTable = strName;
		assertNotNull(strTable, "the viewer did not re-read its tables");

		List<String> listRows = new ArrayList<String>();
		// Ordering by the sequence column puts the closing point, numbered 999999, last.
		try (ResultSet rs = m_ptrMap.prepareForAnyDB("SELECT * FROM " + strTable + " ORDER BY POINT_SEQ_NUM").executeQuery())
		{
			while (rs.next())
				listRows.add(rs.getLong(1) + ";" + rs.getLong(2) + ";" + rs.getLong(3) + ";" + rs.getInt(4) + ";" + rs.getInt(5) + ";"
						+ rs.getInt(6) + ";" + rs.getInt(7));
		}
		// The writer cuts degrees times 100000 toward zero: 10.2 becomes 1019999.
		assertEquals(List.of("1110;4;20;0;0;5020000;1019999", "1110;4;20;0;1;5040000;1019999", "1110;4;20;0;2;5040000;1040000",
				"1110;4;20;0;3;5020000;1040000", "1110;4;20;0;999999;5020000;1019999"), listRows);
		// Table output replaces the file, so no CSV is written.
		assertFalse(new File("L20_WktResult.csv").exists());
	}

	@Test
	void tableOutputEndsTheRunOnAnSqlErrorBeforeAnyTable() throws Exception
	{
		find(AbstractButton.class, "CartoID(s) seperated with comma:").doClick();
		JTextField ptrIdField = find(m_ptrViewer, JTextField.class, null);
		// A semicolon is not accepted as a separator, so building the id query fails before any
		// table is created.
		ptrIdField.setText("2;4");
		ptrIdField.postActionEvent();
		find(AbstractButton.class, "Save Result in Table instead of file").doClick();
		runWithButton(() -> {
		});

		assertTrue(m_ptrGate.m_listMessages.contains("Executing SQL statement for getting id information: Invalid Carto ID list: 2;4"));
		assertEquals(START, find(AbstractButton.class, START).getText());
		// Once the failed run ends, the field is enabled again because the CartoID option is still
		// selected.
		assertTrue(ptrIdField.isEnabled());
	}
}
