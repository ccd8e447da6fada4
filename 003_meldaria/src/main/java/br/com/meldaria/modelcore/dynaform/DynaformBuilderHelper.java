/*
 * Declares the hooks that tailor a dynamic form: name collections of fields and tabs to hide, show
 * or ignore, a per-field visibility test, a toolbar setup and an edit of the JDOM data-set
 * element.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.Collection;

import org.jdom.Element;

public interface DynaformBuilderHelper {
    
	public void visitDataSetElement(Element dataSet) throws Exception;
	
	public Collection<String> getInvisibleOneToManyRelations() throws Exception;
	
	public Collection<String> getInvisibleFields() throws Exception;

	public Collection<String> getOnlyVisibleFields() throws Exception;
	
	public Collection<String> getIgnoredFields() throws Exception;
	
	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception;
	
	/**
	 * Some implementations read these values inside their getters, so they must be set before
	 * those getters run.
	 */
	void setMainEntityName(String mainEntityName);
	
	void setResourceID( String resourceId );

	public DynaformToolBarManager getToolBarManager() throws Exception;
}
