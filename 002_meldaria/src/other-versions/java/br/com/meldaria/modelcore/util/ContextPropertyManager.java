/*
 * Resolves the value of one named context property of a form for the authenticated user.
 * getProperty gives FieldConfigManager a provider that narrows the form's controls to the control
 * of that name. It rejects unknown names, and controls not listed among the context controls, with
 * registered IllegalArgumentExceptions. The manager builds the configuration for that single field
 * without resolving relations and then evaluates the fields. The field's last value is returned,
 * or else the evaluated default stored under its control number, which may be null.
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
	private BigDecimal formId;
	private AuthenticationInfo authInfo;

	public ContextPropertyManager(BigDecimal formId, AuthenticationInfo authInfo) {
		this.formId = formId;
		this.authInfo = authInfo;
	}

	public String getProperty(final String name) throws Exception {
		FieldConfigManager.FieldProvider fp = new FieldConfigManager.FieldProvider() {
			public Map getControls(EstruturaControle ec) {
				ControleTelaVO vo = (ControleTelaVO) ec.getControlsByName().get(name);

				if (vo == null) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03728", new IllegalArgumentException("Propriedade de Contexto não encontrada: " + name));
				}

				if (!ec.getContextControls().containsKey(vo.getNumero())) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03729", new IllegalArgumentException("Controle '" + name + "' não é uma Propriedade de Contexto."));
				}

				Map result = new HashMap();
				result.put(vo.getNumero(), vo);
				return result;
			}
		};

		FieldConfigManager dfm = new FieldConfigManager(this.authInfo, this.formId, fp);
		dfm.setResolveRelations(false);

		// The provider's map holds exactly one control, so the first built field is the requested
		// property.
		FieldConfig field = (FieldConfig) dfm.buildFieldsConfig().iterator().next();

		Map defaults = dfm.evaluateFields();
		String result = (String) field.getLastValue();
		if (result == null) {
			result = (String) defaults.get(field.getNumeroControle());
		}

		return result;
	}
}
