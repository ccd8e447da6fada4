/*
 * DataTransformer that normalizes an entity's presentation field whenever that field is being
 * modified and its field type code is 1. A leading space is rejected. Otherwise the text is made
 * upper or lower case, or left as is, according to the numeric parameter padrao.entrada.dados, and
 * written back with the modified fields flagged for reevaluation. Entities without a presentation
 * field, and the names in ENTIDADES_IGNORADAS, are skipped.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class DataTransformerAdapter implements DataTransformer {
	/**
	 * These three values are the only accepted settings of padrao.entrada.dados. Any other setting
	 * makes transform throw.
	 */
	private static int MAIUSCULO = 0;
	private static int MINUSCULO = 1;
	private static int NORMAL = 2;

	/**
	 * Matched exactly and case-sensitively against the entity name.
	 */
	private static String[] ENTIDADES_IGNORADAS = { "Impressora", "ServidorImpressao", "PoolImpressoras" };

	public void transform(PersistenceEvent event) throws Exception {
		String presentationFieldName = event.getEntity().getPresentationFieldName();
		String entityName = event.getEntity().getName();
		boolean isEntidadeIgnorada = isEntidadeIgnorada(entityName);

		if (presentationFieldName == null || isEntidadeIgnorada)
			return;

		ModifingFields modifingFields = event.getModifingFields();
		if (modifingFields.isModifing(presentationFieldName)) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) event.getTargetDAO().getSQLProvider().getPersistentFieldsByName().get(presentationFieldName);
			if (epd.getField().getType() == 1) {
				DynamicVO vo = (DynamicVO) event.getVo();
				String newValue = vo.asString(presentationFieldName);
				// Null and empty values are left untouched, and the parameter is not even read for
				// them.
				if ((newValue != null) && (newValue.length() > 0)) {
					int param = ((BigDecimal) MGECoreParameter.getParameter("padrao.entrada.dados")).intValue();
					// Only a space character is rejected; a leading tab or other whitespace passes
					// through.
					if (" ".equals(String.valueOf(newValue.charAt(0)))) {
						throw new PersistenceException(new StringBuilder().append("O valor do campo \"").append(event.getEntity().getName()).append("->")
								.append(epd.getField().getDescription()).append("\" não pode começar com espaço em branco.").toString());
					}
					if (param == MAIUSCULO)
						newValue = newValue.toUpperCase();
					else if (param == MINUSCULO)
						newValue = newValue.toLowerCase();
					else if (param != NORMAL) {
						// Example: a parameter value of 5 reaches this branch and fails the save.
						// Value 2 falls through and keeps the text unchanged.
						throw new Exception(new StringBuilder().append("Parâmetro 'PADRAOENTRDADOS' com valor desconhecido: ").append(param).toString());
					}

					// The value is written back and reevaluation is flagged even under NORMAL,
					// where the text is unchanged.
					vo.setProperty(presentationFieldName, newValue);
					modifingFields.setReavaliate(true);
				}
			}
		}
	}

	private boolean isEntidadeIgnorada(String nomeEntidade) {
		String[] entidades;
		int length;
		int i;
		boolean nomeEncontrado = false;
		for (entidades = ENTIDADES_IGNORADAS, length = entidades.length, i = 0; i < length; i++) {
			String nome = entidades[i];
			if (nome.equals(nomeEntidade)) {
				nomeEncontrado = true;
				break;
			}
		}

		return nomeEncontrado;
	}
}
