/*
 * Validates production-structure stages before they are saved. A stage may be marked CQL only when
 * it also generates production, and the first stage of a structure may do neither. Insert always
 * validates, while update validates only when CQL or GERAPRODUCAO change. isFirst queries the
 * stored stages with the same CODEST to decide whether the current one is first.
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

import java.util.Collection;
import java.util.Iterator;

public class EtapaEstruturaProducaoListener extends PersistenceEventAdapter {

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

		// Only an explicit "N" fails here: a null GERAPRODUCAO does not equal "N", so CQL "S" with
		// no value passes this test.
		if ("S".equals(etapaAtualVO.asString("CQL")) && "N".equals(etapaAtualVO.asString("GERAPRODUCAO"))) {
			throw new PersistenceException(
					"O campo 'CQL (Laudo)' só pode ser marcado quando o campo 'Gerar produção' estiver marcado.");
		}

		if (isFirst(etapaAtualVO) && ("S".equals(etapaAtualVO.asString("CQL"))
				|| "S".equals(etapaAtualVO.asString("GERAPRODUCAO")))) {
			throw new PersistenceException(
					"A primeira etapa não Gera Produção e nem 'CQL (Laudo)'.");
		}

	}

	private boolean isFirst(DynamicVO etapaAtualVO) throws Exception {
		DynamicVO menorEtapaVO;
		boolean retorno = false;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		StringBuilder where = new StringBuilder();

		// Encontra as etapas com menor CODETP da mesma estrutura
		where.append("this.CODEST = ").append(etapaAtualVO.asBigDecimal("CODEST"));
		where.append(" AND this.CODETP = (SELECT MIN(CODETP) FROM TGFEEP WHERE CODEST = ");
		where.append(etapaAtualVO.asBigDecimal("CODEST")).append(")");

		final Collection<DynamicVO> etapasVO = dwfFacade
				.findByDynamicFinderAsVO(new FinderWrapper("EtapaEstruturaProducao", where.toString(), new Object[0]));

		// Se houver alguma etapa com menor CODETP igual a etapa atual entao ela é a
		// primeira da estrutura
		for (Iterator iterator = etapasVO.iterator(); iterator.hasNext();) {
			menorEtapaVO = (DynamicVO) iterator.next();
			// Compares stage numbers as longs. With stored stages 10 and 20 in one structure, a
			// current stage 10 matches and counts as first, while stage 20 does not.
			if (menorEtapaVO.asBigDecimalOrZero("CODETP").longValue() == etapaAtualVO
					.asBigDecimalOrZero("CODETP").longValue()) {
				retorno = true;
			}

		}
		//O Sql não retornou nenhuma etapa para estrutura, portanto é a primeira etapa
		if (!retorno && etapasVO.size() == 0) {
			retorno = true;
		}

		return retorno;

	}

}
