/*
 * Adds the option "E" to the field, labelled through the i18n bundle, but only when the parameter
 * for excluding IPI from the rate differential is enabled.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.crudlisteners.EmpresaFinanceiroCrudListener;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class EmpresaFinanceiroMetadataInterceptor implements FieldMetadataInterceptor {
    public static final String DIFERENCIAL_ALIQUOTA_EXCLUSAO_IPI = "E";

    public void interceptMetadata(FieldMetadata field) throws Exception {
        boolean paramExcluirIPIDifAliquota = MGECoreParameter.getParameterAsBoolean("mgecom.excluir.ipi.dif.aliq");
        if (paramExcluirIPIDifAliquota) {
            // The label key is resolved relative to EmpresaFinanceiroCrudListener rather than to
            // this class.
            field.addOption(DIFERENCIAL_ALIQUOTA_EXCLUSAO_IPI, I18nServerSideBundle.getString("optExcluirIpiDifAliq", EmpresaFinanceiroCrudListener.class));
        }
    }
}
