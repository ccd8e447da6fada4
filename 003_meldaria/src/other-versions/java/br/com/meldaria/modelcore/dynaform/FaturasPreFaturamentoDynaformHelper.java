/*
 * Narrows a form to seven fixed fields plus user fields. The keys of CAMPOS_VISIVEIS drive both
 * the data-set rewrite and the visibility test. The rewrite replaces the root entity's fieldset
 * with one listing those keys and adds a $USERFIELDS field. The visibility test accepts only user
 * fields and those names. The toolbar turns off add, remove and the personalized filter, and no
 * tabs are hidden.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class FaturasPreFaturamentoDynaformHelper extends DynaformHelperAdapter {

	/**
	 * Used as a set: only the keys matter, and every value is null.
	 */
	private static final Map<String, Object> CAMPOS_VISIVEIS = new HashMap<>();

	static
	{
		CAMPOS_VISIVEIS.put("NUMNOTA", null);
		CAMPOS_VISIVEIS.put("VLRNOTA", null);
		CAMPOS_VISIVEIS.put("CODPARC", null);
		CAMPOS_VISIVEIS.put("QTDVOL", null);
		CAMPOS_VISIVEIS.put("OBSERVACAO", null);
		CAMPOS_VISIVEIS.put("VOLUME", null);
		CAMPOS_VISIVEIS.put("LACRES", null);
	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<>();
		return abasOcultas;
	}

	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager toolBar = new DynaformToolBarManager();
		toolBar.setUseDBNavAddButton( false );
		toolBar.setUseDBNavRemoveButton( false );
		toolBar.setUsePersonalizedFilter(false);
		return toolBar;
	}

	public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {
		
		String fieldKey = fieldMetadata.getName();
		if( fieldMetadata.isUserField() || CAMPOS_VISIVEIS.containsKey( fieldKey ) ) {
			return true;
		}
		return false;

	}

	public void visitDataSetElement(Element dataSet){
		// Works on the data set's first entity child, which must exist; the old fieldset is
		// removed before the new one is added.
		Element rootEntityElement = dataSet.getChild("entity");
		StringBuffer fieldList = new StringBuffer();
		Iterator<Map.Entry<String, Object>> ite = CAMPOS_VISIVEIS.entrySet().iterator();

		// The names are joined with commas in HashMap iteration order, which is not guaranteed,
		// for example NUMNOTA,CODPARC,...
		while(ite.hasNext()){
			Map.Entry<String, Object> entry = ite.next();
			if(fieldList.length()>0){
				fieldList.append(",");
			}
			fieldList.append(entry.getKey());
		}
		rootEntityElement.removeChild("fieldset");
		Element fieldsElement = new Element("fieldset").setAttribute("list",fieldList.toString());
		Element adicionaisElement = new Element("field").setAttribute("name","$USERFIELDS");
		rootEntityElement.addContent(fieldsElement);
		rootEntityElement.addContent(adicionaisElement);

	}
}
