/*
 * Reads the current value of one named context property of a form for the given authenticated
 * user. getProperty narrows FieldConfigManager to the single requested control through an
 * anonymous FieldProvider. It then takes that field's last value, and uses the evaluated default
 * when no value is set.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class ContextPropertyManager implements Serializable {
    private AuthenticationInfo authInfo;
    private BigDecimal formId;

    public ContextPropertyManager(BigDecimal formId, AuthenticationInfo authInfo) {
        this.formId = formId;
        this.authInfo = authInfo;
    }

    public String getProperty(final String name) throws Exception {
        FieldConfigManager.FieldProvider fp = new FieldConfigManager.FieldProvider() {
            @Override
            public Map getControls(EstruturaControle ec) {
                // The name must match one of the form's controls, and that control's number must
                // also be among the context controls. If either check fails, a registered
                // IllegalArgumentException is thrown.
                ControleTelaVO vo = (ControleTelaVO) ec.getControlsByName().get(name);
                if (vo == null) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03728", new IllegalArgumentException("Propriedade de Contexto não encontrada: " + name));
                }
                if (!ec.getContextControls().containsKey(vo.getNumero())) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03729", new IllegalArgumentException("Controle '" + name + "' não é uma Propriedade de Contexto."));
                }
                // Returning a one-entry map keyed by the control number limits the manager to this
                // single control.
                Map result = new HashMap();
                result.put(vo.getNumero(), vo);
                return result;
            }
        };
        FieldConfigManager dfm = new FieldConfigManager(authInfo, formId, fp);
        dfm.setResolveRelations(false);

        // Takes the first built field config, which is expected to be the requested control.
        FieldConfig field = (FieldConfig) dfm.buildFieldsConfig().iterator().next();
        Map defaults = dfm.evaluateFields();
        String result = (String) field.getLastValue();
        // A null last value means none is set, so the default evaluated for the same control
        // number is used instead.
        if (result == null) {
            result = (String) defaults.get(field.getNumeroControle());
        }

        return result;
    }
}
