/*
 * Runs EFDContribuicoesUtil steps on TGFEFDCM400 rows before insert, update and delete. Inserts
 * pass register code M400 and number a missing ORDEM within company, reference date and REGNIV1.
 * On delete the hook also calls removerRegistroFilho for register M410, with a map of field pairs
 * that ties this row to those child rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Listener: TGFEFDCM400, evento: ao inserir / atualizar / excluir
 * */
public class EFDContribuicoesRegM400Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM400VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegM400VO, "M400", event.getJdbcWrapper());
		// Only a null ORDEM is computed, and only after the fill call has run.
		if (efdContribuicoesRegM400VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegM400VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegM400VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM400VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegM400VO);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegM400VO = (DynamicVO) event.getVo();
		// Runs first, so if it throws, removerRegistroFilho is never reached and no M410 row is
		// touched.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegM400VO);
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		// Type 0 is used for REGNIV1 and CST_PIS, which the M410 listener reads with asString when
		// it numbers rows.
		paramRegNiv1.typeFieldName = 0;
		EFDContribuicoesUtil.ParamsBean paramCstPis = new EFDContribuicoesUtil.ParamsBean();
		paramCstPis.fieldNameOrigem = "CST_PIS";
		paramCstPis.fieldNameDestino = "CST_PIS";
		paramCstPis.typeFieldName = 0;
		// Pairs REGNIV1 and CST_PIS, the same two keys that TGFEFDCM410 uses, beyond company and
		// date, to group its ORDEM.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCstPis);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegM400VO, "M410", mapParametros);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegM400VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCM400", "CODEMP = ? AND DTREF = ? AND REGNIV1 = ?", new Object[] {
				efdContribuicoesRegM400VO.asBigDecimal("CODEMP"), efdContribuicoesRegM400VO.asTimestamp("DTREF"), efdContribuicoesRegM400VO.asString("REGNIV1") });
	}
}
