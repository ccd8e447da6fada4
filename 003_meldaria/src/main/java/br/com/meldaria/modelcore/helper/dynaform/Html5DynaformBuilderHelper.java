/*
 * Contract for a form-building helper. The caller gives it the main entity name and the resource
 * ID, then reads back field-name collections and a toolbar configuration; getHelperData calls both
 * setters before any getter.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import java.util.Collection;

public interface Html5DynaformBuilderHelper {
    public void setMainEntityName(String mainEntityName);

    public void setResourceID(String resourceID);
    
    public Collection<String> getIgnoredFields() throws Exception;

    public Collection<String> getInvisibleFields() throws Exception;

    public Collection<String> getInvisibleOneToManyRelations() throws Exception;

    public Html5DynaformToolBarManager getToolBarManager() throws Exception;

    public Collection<String> getOnlyVisibleFields() throws Exception;
}
