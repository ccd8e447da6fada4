/*
 * No-op implementation of Html5DynaformBuilderHelper: both setters discard their argument, and
 * every getter returns null.
 */
package br.com.meldaria.modelcore.helper.dynaform;

import java.util.Collection;

/**
 * A subclass can override only what it needs. A null collection or toolbar is stored as-is in
 * getHelperData's DynaformHelperData, and Gson's default serialization leaves null fields out.
 */
public class Html5DynaformBuilderHelperAdapter implements Html5DynaformBuilderHelper {

    public Html5DynaformBuilderHelperAdapter() {
    }

    @Override
    public void setMainEntityName(String mainEntityName) {
    }

    @Override
    public void setResourceID(String resourceID) {
    }

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        return null;
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        return null;
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return null;
    }

    @Override
    public Html5DynaformToolBarManager getToolBarManager() throws Exception {
        return null;
    }

    @Override
    public Collection<String> getOnlyVisibleFields() throws Exception {
        return null;
    }

}
