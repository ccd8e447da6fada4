// Replacement for br.com.meldaria.util.ToolTipProcessor (outside platform code), written from its callers.
package br.com.meldaria.util;

/** Builds the tool tip text of a key (dynamic tool tips "processorClass:key"). */
public interface ToolTipProcessor {

    String getToolTip(String key) throws Exception;
}
