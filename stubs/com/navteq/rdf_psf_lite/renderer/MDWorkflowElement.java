/*
 * Stand-in for the RDF viewer library's render workflow element
 * (com.navteq.rdf_psf_lite.renderer.MDWorkflowElement).
 */
package com.navteq.rdf_psf_lite.renderer;

/**
 * One step of the map's painting; the map component calls render on each step in order of position.
 */
public interface MDWorkflowElement
{
	void render(MDContext ptrContext) throws Exception;
}
