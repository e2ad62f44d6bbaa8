/*
 * Stand-in for the RDF Viewer's plug-in interface (com.navteq.RDF_Viewer.Plugin). The RDF Viewer, the
 * host program, is not rebuilt; this is the part of it that its plug-ins implement.
 */
package com.navteq.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * The viewer calls init1, then init2 with its main component, and shutdown when it closes.
 */
public interface Plugin
{
	void init1(String strPluginName, Element ptrConfig, Properties ptrSessionState) throws Exception;

	void init2(RDFViewerComponent ptrMainComponent) throws Exception;

	void shutdown();
}
