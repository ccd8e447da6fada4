/*
 * Gives every DynaformBuilderHelper hook a do-nothing default so subclasses override only what
 * they change: the collection and toolbar getters return null, the setters and the data-set visit
 * do nothing, and visibility defers to the field itself.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.Collection;

import org.jdom.Element;

public abstract class DynaformHelperAdapter implements DynaformBuilderHelper{

	public Collection<String> getIgnoredFields() throws Exception{
		return null;
	}
	
	public Collection<String> getInvisibleFields() throws Exception{
		return null;
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception{
		return null;
	}

	@Override
	public void setMainEntityName(String mainEntityName) {}

	@Override
	public void setResourceID(String resourceID) {}
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		return null;
	}
	
	@Override
	public void visitDataSetElement(Element dataSet) throws Exception {}

	@Override
	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {
		// Returns the metadata's own visible flag, so fieldMetadata must not be null.
		return fieldMetadata.isVisible();
	}

	@Override
	public Collection<String> getOnlyVisibleFields() throws Exception {
		return null;
	}

}
