/*
 * Hides five tabs when the main entity is GrupoProduto and none otherwise, using the name stored
 * by setMainEntityName.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class GruposProdutosServicosDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> invisibleTabs = new ArrayList<String>();

        // Before setMainEntityName runs, entityName is null, which matches nothing and gives an
        // empty list.
        if( "GrupoProduto".equals(entityName) ) {
            invisibleTabs.add("Produto");
            invisibleTabs.add("VendedorGrupoProduto");
            invisibleTabs.add("AliquotaImposto");
            invisibleTabs.add("VendaCasada");
            invisibleTabs.add("GrupoProdutoIcmsEmpresa");
        }

        return invisibleTabs;
    }

    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

}
