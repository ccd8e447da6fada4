/*
 * Configures a dynaform screen to show only a fixed set of invoice fields plus user-defined
 * fields. One static name set drives both the per-field visibility check and the fieldset list
 * written into the dataset XML. The screen hides no one-to-many tabs, and its toolbar has no add,
 * remove or personalized filter buttons.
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
     * Used only as a set of names: every value is null and only the keys are read. As a HashMap,
     * its iteration order, and so the order of the generated list, is not the insertion order.
     */
    private static final Map<String, Object> CAMPOS_VISIVEIS = new HashMap<String, Object>();
    static {
        CAMPOS_VISIVEIS.put("NUMNOTA", null);
        CAMPOS_VISIVEIS.put("VLRNOTA", null);
        CAMPOS_VISIVEIS.put("CODPARC", null);
        CAMPOS_VISIVEIS.put("QTDVOL", null);
        CAMPOS_VISIVEIS.put("OBSERVACAO", null);
        CAMPOS_VISIVEIS.put("VOLUME", null);
        CAMPOS_VISIVEIS.put("LACRES", null);
    }

    @Override
    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList<String>();
        return abasOcultas;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {

        DynaformToolBarManager toolBar = new DynaformToolBarManager();
        toolBar.setUseDBNavAddButton(false);
        toolBar.setUseDBNavRemoveButton(false);
        toolBar.setUsePersonalizedFilter(false);

        return toolBar;
    }

    @Override
    public boolean isVisibleField(FieldMetadata fieldMetadata) throws Exception {
        String fieldKey = fieldMetadata.getName();
        // User fields pass whatever their name. Any other field is visible only if its name is a
        // key here: NUMNOTA is shown, any unlisted name is not.
        return fieldMetadata.isUserField() || CAMPOS_VISIVEIS.containsKey(fieldKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void visitDataSetElement(Element dataSet) throws Exception {

        // getChild returns null when there is no entity child, so the dataset must contain one or
        // the calls below throw NullPointerException.
        Element rootEntityElement = dataSet.getChild("entity");

        StringBuffer fieldList = new StringBuffer();

        // Builds a comma-separated list, e.g. two keys give "NUMNOTA,VLRNOTA"; the length check
        // keeps a comma off the front of the first entry.
        for (Iterator ite = CAMPOS_VISIVEIS.entrySet().iterator(); ite.hasNext();) {
            Map.Entry<String, Object> entry = (Map.Entry) ite.next();
            if (fieldList.length() > 0) {
                fieldList.append(",");
            }
            fieldList.append(entry.getKey());
        }
        // Removes the existing fieldset so the list replaces it instead of sitting beside it. The
        // $USERFIELDS field added after it keeps user fields in the dataset, matching
        // isVisibleField.
        rootEntityElement.removeChild("fieldset");
        Element fieldsElement = new Element("fieldset").setAttribute("list", fieldList.toString());
        Element adicionaisElement = new Element("field").setAttribute("name", "$USERFIELDS");

        rootEntityElement.addContent(fieldsElement);
        rootEntityElement.addContent(adicionaisElement);
    }

}
