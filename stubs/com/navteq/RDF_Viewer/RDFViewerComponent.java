/*
 * Stand-in for the RDF Viewer's main component (com.navteq.RDF_Viewer.RDFViewerComponent), a plain part
 * of the host program, which is not rebuilt: the map component, a "Tools"-style menu bar for the
 * windows that plug-ins register, and the database connection.
 */
package com.navteq.RDF_Viewer;

import com.navteq.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

/**
 * A component, not a window, so that it also works headless.
 */
public class RDFViewerComponent extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * The viewer's database connection; the same object as getMap().
	 */
	public Map map;

	private final MapComponent m_ptrMapComponent = new MapComponent();
	private final JMenuBar m_ptrMenuBar = new JMenuBar();
	private final JPanel m_ptrPluginWindows = new JPanel(new CardLayout());

	public RDFViewerComponent(Map ptrMap)
	{
		super(new BorderLayout());
		map = ptrMap;
		add(m_ptrMenuBar, BorderLayout.NORTH);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, m_ptrMapComponent, m_ptrPluginWindows), BorderLayout.CENTER);
	}

	public Map getMap()
	{
		return map;
	}

	public MapComponent getMapComponent()
	{
		return m_ptrMapComponent;
	}

	/**
	 * Adds the window under its name to the menu of the given name; choosing the menu item shows it.
	 * The first window registered is shown at once.
	 */
	public void pluginWindowRegister(Component ptrWindow, String strMenu)
	{
		JMenu ptrMenu = null;
		for (int i = 0; i < m_ptrMenuBar.getMenuCount(); i++)
			if (m_ptrMenuBar.getMenu(i).getText().equals(strMenu))
				ptrMenu = m_ptrMenuBar.getMenu(i);
		if (ptrMenu == null)
			ptrMenu = m_ptrMenuBar.add(new JMenu(strMenu));

		String strName = ptrWindow.getName();
		m_ptrPluginWindows.add(ptrWindow, strName);
		JMenuItem ptrItem = ptrMenu.add(new JMenuItem(strName));
		ptrItem.addActionListener(e -> ((CardLayout) m_ptrPluginWindows.getLayout()).show(m_ptrPluginWindows, strName));
	}

	public void showErrorMessageBox(String strMessage, Exception e)
	{
		Logger.getLogger(getClass()).error(strMessage, e);
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(this, strMessage + "\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
