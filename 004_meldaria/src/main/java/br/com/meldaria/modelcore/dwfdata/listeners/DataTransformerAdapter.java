/*
 * Normalises the case of an entity's presentation field when it is written, following the
 * parameter padrao.entrada.dados, and rejects values that start with a space. Entities without a
 * presentation field, those listed in ENTIDADES_IGNORADAS and those mapped to table TDDCAM are
 * left untouched. Non-text fields and null or empty values are also left as they are.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.metadata.DataTransformer;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class DataTransformerAdapter implements DataTransformer {

	/**
	 * Codes read from the parameter: 0 upper-cases, 1 lower-cases and 2 keeps the text as typed.
	 * Any other value fails the save.
	 */
	private static int MAIUSCULO = 0;
	private static int MINUSCULO = 1;
	private static int NORMAL = 2;
	
	private static String[] ENTIDADES_IGNORADAS = {
		"Impressora",
		"ServidorImpressao",
		"PoolImpressoras",
		"Instancia",
		"dd.Instancia",
		"ServidorSMTP"
	};

	@Override
	public void transform(PersistenceEvent event) throws Exception {
		
		String presentationFieldName = event.getEntity().getPresentationFieldName();
		String entityName = event.getEntity().getName();
		boolean isEntidadeIgnorada = isEntidadeIgnorada(entityName);
		if (presentationFieldName == null || isEntidadeIgnorada)
			return;
		
		ModifingFields modifingFields = event.getModifingFields();
		
		boolean utilizaPadrao = true;
		// utilizaPadrao stays true when the entity object cannot be resolved. It turns false only
		// for an entity stored in TDDCAM.
		if (entityName != null && event.getEntity().getEntityObject(entityName) != null)
			utilizaPadrao = !event.getEntity().getEntityObject(entityName).getTable().equals("TDDCAM");
		
		if (modifingFields.isModifing(presentationFieldName) && utilizaPadrao) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) event.getTargetDAO().getSQLProvider().getPersistentFieldsByName().get(presentationFieldName);
			
			// 1 = campo do tipo texto
			if (epd.getField().getType() == 1) {
				DynamicVO vo = (DynamicVO) event.getVo();
				
				String newValue = vo.asString(presentationFieldName);
				if (newValue == null || newValue.length() <= 0) {
					return;
				}
				
				int param = ((BigDecimal) MGECoreParameter.getParameter("padrao.entrada.dados")).intValue();
				// Checked before the case conversion, so a value such as " abc" fails whatever the
				// parameter is.
				if(" ".equals(String.valueOf(newValue.charAt(0)))){
					throw (PersistenceException)SKError.registry( TSLevel.ERROR, "CORE_E02095", new PersistenceException("O valor do campo \""+event.getEntity().getName()+"->"+epd.getField().getDescription()+"\" não pode começar com espaço em branco."));
				}
				if (param == MAIUSCULO)
					newValue = newValue.toUpperCase();
				else if (param == MINUSCULO)
					newValue = newValue.toLowerCase();
				else if (param != NORMAL)
					throw (Exception)SKError.registry( TSLevel.ERROR, "CORE_E02096", new Exception("Parâmetro 'PADRAOENTRDADOS' com valor desconhecido: "+param));
				
				// Writes the converted text back and flags the modifying fields for reavaliation.
				// With parameter 0, "abc" becomes "ABC".
				vo.setProperty(presentationFieldName, newValue);
				modifingFields.setReavaliate(true);
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match over the list. A null name matches none and returns false.
	 */
	private boolean isEntidadeIgnorada(String nomeEntidade) {
		boolean nomeEncontrado = false;
		for (String nome : ENTIDADES_IGNORADAS) {
			if (nome.equals(nomeEntidade)) {
				nomeEncontrado = true;
				break;
			}
		}
		return nomeEncontrado;
	}

}
