/*
 * Runs before each insert, update and delete of a D500 row in TGFEFDCD500. Insert fills the row
 * through the shared routine under record code D500 and numbers ORDEM when it is null. Update
 * passes only through the shared edit routine. Delete runs the shared confirmation check and then
 * removes the D501, D505 and D509 children that share the row's REGNIV1, CODEMPESTAB and NUNOTA.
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

public class EFDContribuicoesRegD500Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD500VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD500VO, "D500", 
				event.getJdbcWrapper());
		
		if(efdContribuicoesRegD500VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD500VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD500VO));
		}
		
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD500VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD500VO);

	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD500VO = (DynamicVO) event.getVo();
		
		// If this check throws, the method stops here and no child row is removed.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD500VO);
		
		// typeFieldName: 0 = campo texto, 1 = campo numérico
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		
		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		EFDContribuicoesUtil.ParamsBean paramNunota = new EFDContribuicoesUtil.ParamsBean();
		paramNunota.fieldNameOrigem = "NUNOTA";
		paramNunota.fieldNameDestino = "NUNOTA";
		paramNunota.typeFieldName = 1;
		
		// Unlike D200, which links children by the text field CHAVE, this map links them by
		// NUNOTA, which is numeric and so has typeFieldName 1.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramNunota);
		
		// The same parameter map serves all three child record codes, so their link fields must
		// match these three names.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD500VO, "D501", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD500VO, "D505", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD500VO, "D509", mapParametros);
		
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD500VO) throws Exception {
		// Returns MAX(ORDEM) plus one over rows sharing CODEMP, DTREF, REGNIV1 and CODEMPESTAB. A
		// group whose highest order is 7 yields 8, and an empty group yields 1.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD500", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?", new Object[] {
					efdContribuicoesRegD500VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD500VO.asTimestamp("DTREF"),
					efdContribuicoesRegD500VO.asString("REGNIV1"),
					efdContribuicoesRegD500VO.asBigDecimal("CODEMPESTAB")
				});
	}
	
}
