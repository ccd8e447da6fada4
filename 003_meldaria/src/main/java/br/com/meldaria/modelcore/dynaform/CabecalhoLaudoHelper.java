/*
 * Ignores seven TGACLL fields, but only while the main entity is CabecalhoLaudo, and turns off the
 * personalized filter on the toolbar. The entity name must be set through setMainEntityName before
 * getIgnoredFields is called. Otherwise the field holds null and the list comes back empty.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class CabecalhoLaudoHelper extends DynaformHelperAdapter
{
	/**
	 * Written only by setMainEntityName and read by getIgnoredFields; null until the setter runs.
	 */
	private String entityName;
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception
	{
		Collection<String> ignoredFields = new ArrayList<String>();
		
		// The comparison is case-sensitive and null-tolerant: "cabecalhoLaudo" or a null name both
		// yield an empty list.
		if ("CabecalhoLaudo".equals(entityName))
		{
			ignoredFields.add("TGACLL.PESOBRUTO");
			ignoredFields.add("TGACLL.TARA");
			ignoredFields.add("TGACLL.NOTAROMANEIO");
			ignoredFields.add("TGACLL.CODPROJ");
			ignoredFields.add("TGACLL.NUAMOSTRA");
			ignoredFields.add("TGACLL.NULAUDOPAI");
			ignoredFields.add("TGACLL.APROVADO");
		}
		return ignoredFields;
	}
	
	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception
	{
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUsePersonalizedFilter( Boolean.FALSE );		
		return toolBar;
	}
	
	@Override
	public void setMainEntityName(String mainEntityName)
	{
		this.entityName = mainEntityName;
	}
}
