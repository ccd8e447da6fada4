/*
 * Hides different fields depending on the reforestation bookkeeping parameter. When the parameter
 * is on, INCAPONT is hidden. When it is off, PODESUPEMP and PODEENCEMP are hidden. Any other field
 * passes through unchanged.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ControleReflorestamentoMetadataInteceptor implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        
        // The cast unboxes the parameter, so a null value throws NullPointerException before any
        // field is examined.
        boolean paramUsaApontamentoFinanceiro = (Boolean) MGECoreParameter.getParameter("mge.financeiro.utiliza.apontamento.reflorestamento");
        
        // Se o parâmetro está ligado, esconde o campo INCAPONT; senão, esconde PODESUPEMP e PODEENCEMP
        if (paramUsaApontamentoFinanceiro) {
            if ("INCAPONT".equals(field.getName())) {
                // Hiding takes two steps: the "visivel" property controls the form, and
                // setVisibleSearchGrid controls the search grid, so both must be set.
                field.putProperty("visivel", "N");
                field.setVisibleSearchGrid(false);                
            }
        } else {
            if ("PODESUPEMP".equals(field.getName())) {
                field.putProperty("visivel", "N");
                field.setVisibleSearchGrid(false);                
            }

            if ("PODEENCEMP".equals(field.getName())) {
                field.putProperty("visivel", "N");
                field.setVisibleSearchGrid(false);                
            }
        }
    }
}
