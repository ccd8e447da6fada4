/*
 * Resolves the value of one named context property for a form and user. It runs FieldConfigManager
 * with a provider that narrows the form's controls to that single control. The stored last value
 * is returned, or the evaluated default when there is none.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;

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
		// The provider throws IllegalArgumentException when the name matches no control, or
		// matches a control that is not among the context controls.
		FieldConfigManager.FieldProvider fp = new FieldConfigManager.FieldProvider() {
			public Map getControls(EstruturaControle ec) {
				ControleTelaVO vo = (ControleTelaVO) ec.getControlsByName().get(name);
				if (vo == null)
					throw new IllegalArgumentException("Propriedade de Contexto não encontrada: " + name);
				if (!ec.getContextControls().containsKey(vo.getNumero())) {
					throw new IllegalArgumentException(new StringBuilder().append("Controle '").append(name).append("' não é uma Propriedade de Contexto.")
							.toString());
				}
				Map result = new HashMap();
				// The returned map always holds exactly one entry, keyed by control number.
				result.put(vo.getNumero(), vo);
				return result;
			}
		};
		FieldConfigManager dfm = new FieldConfigManager(this.authInfo, this.formId, fp);
		dfm.setResolveRelations(false);
		// Because the provider supplies only one control, the first built field is the requested
		// property.
		FieldConfig field = (FieldConfig) dfm.buildFieldsConfig().iterator().next();
		Map defaults = dfm.evaluateFields();
		String result = (String) field.getLastValue();
		// The defaults from evaluateFields, keyed by control number, are used only when the field
		// has no last value.
		if (result == null) {
			result = (String) defaults.get(field.getNumeroControle());
		}
		return result;
	}
}
