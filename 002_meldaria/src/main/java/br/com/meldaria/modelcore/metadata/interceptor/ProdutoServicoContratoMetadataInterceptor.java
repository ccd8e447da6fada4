/*
 * Relabels NUMUSUARIOS as "Quantidade" when the software-contract parameter is off.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ProdutoServicoContratoMetadataInterceptor implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        Boolean contSoft = (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");

        // Because of short-circuit evaluation, contSoft is unboxed only when the name matches, so
        // a null parameter fails only for NUMUSUARIOS.
        if ("NUMUSUARIOS".equals(field.getName()) && !contSoft) {
            field.setDescription("Quantidade");
        } else {
            return;
        }
    }
}
