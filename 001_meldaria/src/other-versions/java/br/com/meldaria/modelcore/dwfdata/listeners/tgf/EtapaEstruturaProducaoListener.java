/*
 * Rejects production-structure stage records whose CQL and GERAPRODUCAO flags break two rules, on
 * insert and on updates that change either flag. CQL "S" with GERAPRODUCAO "N" is refused
 * outright. Otherwise the structure's first stage may not have either flag set to "S", and
 * deciding which stage is first needs a query on TGFEEP.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class EtapaEstruturaProducaoListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO etapaAtualVO = (DynamicVO) event.getVo();
		valitaEtapa(etapaAtualVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO etapaAtualVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		if (modFields.isModifingAny("CQL,GERAPRODUCAO")) {
			valitaEtapa(etapaAtualVO);
		}
	}

	private void valitaEtapa(DynamicVO etapaAtualVO) throws Exception {
		if ("S".equals(etapaAtualVO.asString("CQL")) && "N".equals(etapaAtualVO.asString("GERAPRODUCAO"))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02547",
					new PersistenceException("O campo 'CQL (Laudo)' só pode ser marcado quando o campo 'Gerar produção' estiver marcado."));
		} else if (isFirst(etapaAtualVO) && ("S".equals(etapaAtualVO.asString("CQL")) || "S".equals(etapaAtualVO.asString("GERAPRODUCAO")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02548",
					new PersistenceException("A primeira etapa não Gera Produção e nem 'CQL (Laudo)'."));
		}
	}

	/**
	 * Loads rows with the same CODEST whose CODETP equals the lowest CODETP stored in TGFEEP for
	 * that structure, and reports whether the current CODETP matches. For example, stored stages
	 * 10, 20 and 30 make 10 first and 20 not.
	 */
	private boolean isFirst(DynamicVO etapaAtualVO) throws Exception {
		boolean retorno = false;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String where = "this.CODEST = " + etapaAtualVO.asBigDecimal("CODEST") + " AND this.CODETP = (SELECT MIN(CODETP) FROM TGFEEP WHERE CODEST = " + etapaAtualVO.asBigDecimal("CODEST") + ")";
		Collection<DynamicVO> etapasVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EtapaEstruturaProducao", where, new Object[] {}));
		for (DynamicVO menorEtapaVO : etapasVO) {
			if (menorEtapaVO.asBigDecimalOrZero("CODETP").longValue() == etapaAtualVO.asBigDecimalOrZero("CODETP").longValue()) {
				retorno = true;
			}
		}

		// With no stored stage for the structure, as when its first stage is being inserted, the
		// record counts as first.
		if (!retorno && etapasVO.size() == 0) {
			retorno = true;
		}
		
		return retorno;
	}
}
