/*
 * Validates the record's validity period through InscricaoUnidadeFederativaHelper, passing CODEMP,
 * CODUF, INSCRICAO and both dates. Inserts are always validated, and updates only when either date
 * changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.InscricaoUnidadeFederativaHelper;

public class InscricaoUnidadeFederativaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();				
		validarPeriodoIE(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO)event.getVo();
		// An update that changes only other fields, such as INSCRICAO or CODUF, is not validated
		// again.
		if (modFields.isModifingAny("DTINIVALIDADE") || modFields.isModifingAny("DTFIMVALIDADE")) {
			validarPeriodoIE(vo);
		}
		
	}
	
	public void validarPeriodoIE(DynamicVO vo) throws Exception {
		InscricaoUnidadeFederativaHelper inscricaoUnidadeFederativaHelper = new InscricaoUnidadeFederativaHelper();
		inscricaoUnidadeFederativaHelper.validarPeriodoValidadeInscricaoEstadual(vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODUF"),
				vo.asString("INSCRICAO"), vo.asTimestamp("DTINIVALIDADE"), vo.asTimestamp("DTFIMVALIDADE"));
	}
	
}
