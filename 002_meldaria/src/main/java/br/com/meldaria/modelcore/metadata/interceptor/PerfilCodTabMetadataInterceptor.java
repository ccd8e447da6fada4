/*
 * Makes the field read-only unless the parameter for the price-table type equals 3, so only type 3
 * leaves it editable.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class PerfilCodTabMetadataInterceptor implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        field.setReadOnly(MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco") != 3);
    }
}
