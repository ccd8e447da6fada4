/*
 * Validates fiscal bookkeeping register rows, running the same check on insert and on update. A
 * register code must start with its block code. When GERARREGISTRO is "S", TIPO is zero and the
 * parent block is C or D, at least one of GERARENTRADA and GERARSAIDA must be "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class RegistrosEscrituracaoFiscalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validateEFR(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validateEFR(vo);
	}

	private void validateEFR(DynamicVO efrVO) throws Exception {
		// With BLOCO "C", REGISTRO "C100" passes and "D100" is rejected.
		if(!efrVO.asString("REGISTRO").startsWith(efrVO.asString("BLOCO"))) {
			throw new Exception("Registro deve iniciar com a mesma letra do Bloco.");
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The parent block is loaded by the composite key CODEMP, BLOCO, TIPO.
		DynamicVO efbVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BlocosEscrituracaoFiscal", new Object[] {efrVO.asBigDecimal("CODEMP"),efrVO.asString("BLOCO"),efrVO.asBigDecimal("TIPO")});
		if("S".equals(efrVO.asString("GERARREGISTRO")) && 
				BigDecimal.ZERO.compareTo(efrVO.asBigDecimalOrZero("TIPO"))==0 && 
				("C".equals(efbVO.asString("BLOCO")) || "D".equals(efbVO.asString("BLOCO")))
				&& !"S".equals(efrVO.asString("GERARENTRADA")) && !"S".equals(efrVO.asString("GERARSAIDA"))) {
			throw new Exception("Se 'Gerar Registro' está marcado, marque também 'Gerar Entrada' e/ou 'Gerar Saída'.");
		}
		
	}

}
