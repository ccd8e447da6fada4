/*
 * When quantity discounts on the price table are enabled, the USADESCQTD field gets a new option
 * "G" for discount by group. Its existing "S" option is relabelled as discount by product, in the
 * user's language.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class UsaDescontoPorQuantidadeMetadataInteceptor implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        boolean paramDescPrecoDescQtde = (Boolean) MGECoreParameter.getParameter("mgecom.tab.preco.desc.qtd");
        if (paramDescPrecoDescQtde && "USADESCQTD".equals(field.getName())) {

            // The locale is uppercased, so "pt_BR" matches "PT_BR". A locale other than the three
            // listed adds no option and changes no label.
            String locale = AuthenticationInfo.getCurrent().getLocale().toUpperCase();
            if (locale.equals("PT_BR")) {
                field.addOption("G", "Por Grupo");
                // Assumes the field already has an option "S"; if it does not, getOption gives
                // nothing to relabel.
                field.getOption("S").setDescription("Por Produto");
            } else if (locale.equals("EN_US")) {
                field.addOption("G", "By Group");
                field.getOption("S").setDescription("By Product");
            } else if (locale.equals("ES_ES")) {
                field.addOption("G", "Por Grupo");
                field.getOption("S").setDescription("Por Producto");
            }
        }
    }
}
