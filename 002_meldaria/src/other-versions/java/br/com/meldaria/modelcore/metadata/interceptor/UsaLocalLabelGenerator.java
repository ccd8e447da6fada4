/*
 * When the parameter com.descricao.local is not empty, labels the USALOCAL field as "Usa "
 * followed by that text. For example, the text Depósito gives "Usa Depósito". Otherwise the label
 * is left unchanged.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

public class UsaLocalLabelGenerator implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        String paramDescrLocal = (String) MGECoreParameter.getParameter("com.descricao.local");

        if ("USALOCAL".equals(field.getName()) && !StringUtils.isEmpty(paramDescrLocal)) {
            field.setDescription("Usa " + paramDescrLocal);
        } else {
            return;
        }
    }
}
