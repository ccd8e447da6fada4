/*
 * Runs before F130 register records are inserted, updated or deleted, passing each event's VO to
 * EFDContribuicoesUtil with the code "F130". Inserts lacking ORDEM are numbered after the highest
 * ORDEM in TGFEFDCF130 for the same CODEMP, DTREF, REGNIV1 and CODEMPESTAB. A delete checks the
 * confirmed file and then has the utility remove the dependent F139 records, matched on REGNIV1,
 * CODEMPESTAB and SEQUENCIA.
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

public class EFDContribuicoesRegF130Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF130VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF130VO, "F130", event.getJdbcWrapper());
		
		// ORDEM is filled only when null. The F130 fill precedes the query so that the key fields
		// are read after it.
		if (efdContribuicoesRegF130VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF130VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF130VO));
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF130VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF130VO);
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF130VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF130VO);
		
		// The origem and destino names are the same, so F139 must carry these three columns under
		// the same names. Type 0 goes to the string key and type 1 to the numeric ones, as read in
		// getNextOrdem.
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		
		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;
		
		EFDContribuicoesUtil.ParamsBean paramSequencia = new EFDContribuicoesUtil.ParamsBean();
		paramSequencia.fieldNameOrigem = "SEQUENCIA";
		paramSequencia.fieldNameDestino = "SEQUENCIA";
		paramSequencia.typeFieldName = 1;		
		
		// The three pairs are stored under the integer keys 1, 2 and 3.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramSequencia);		
		
		// This runs after the confirmed-file check, so an exception there leaves the F139 records
		// in place.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegF130VO, "F139", mapParametros);		
	}
	
	/**
	 * The number is grouped by establishment without SEQUENCIA. For example, existing ORDEM 2 and
	 * 7 give 8, and no rows give 1 through the null-to-0 mapping.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF130VO)
			throws Exception {		
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF130",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
				new Object[] { efdContribuicoesRegF130VO.asBigDecimal("CODEMP"), efdContribuicoesRegF130VO.asTimestamp("DTREF"),
						efdContribuicoesRegF130VO.asString("REGNIV1"), efdContribuicoesRegF130VO.asBigDecimal("CODEMPESTAB")});

	}

}
