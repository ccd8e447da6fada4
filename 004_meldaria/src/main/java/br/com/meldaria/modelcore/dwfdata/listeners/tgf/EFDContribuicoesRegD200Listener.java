/*
 * Runs before each insert, update and delete of a D200 row in TGFEFDCD200. On insert it gathers
 * five key values as strings and passes them, with the record code and the JDBC wrapper, to the
 * shared fill routine, then numbers ORDEM. On update it rejects any change to those same five
 * fields. On delete it runs the shared confirmation check and then removes the D201, D205 and D209
 * child rows linked to the row. The five names in beforeInsert and in the isModifingAny list must
 * stay in step.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegD200Listener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD200VO = (DynamicVO) event.getVo();
		
		// Every key value is read as a string whatever its column type: CFOP goes through the
		// BigDecimal helper and DT_REF through the Timestamp helper. The fixed order is COD_MOD,
		// COD_SIT, SER, CFOP, DT_REF.
		String[] keyFields = new String[5];
		keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD200VO, "COD_MOD");
		keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD200VO, "COD_SIT");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD200VO, "SER");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegD200VO, "CFOP");
		keyFields[4] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesRegD200VO, "DT_REF");
		
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD200VO, "D200", 
				event.getJdbcWrapper(), keyFields);
		
		// ORDEM is generated only when the caller left it null, so an explicit order is kept. It
		// comes after the fill call, so the fields getNextOrdem filters on hold whatever that call
		// sets.
		if(efdContribuicoesRegD200VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD200VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD200VO));
		}
		
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD200VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD200VO);
		
		ModifingFields modFields = event.getModifingFields();
		// The shared edit routine has already run by this point. A change to any one of the five
		// key fields aborts the whole update with error CORE_E06885.
		if (modFields.isModifingAny("COD_MOD,COD_SIT,SER,CFOP,DT_REF")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06885", new Exception("Os campos Cód. mod. doc. fiscal, Cód. sit. doc. fiscal, Série doc. fiscal, Cód. Fiscal de Oper. e Prestação e Dt. dia ref. do resumo diário fazem parte da chave do registro, portanto não podem ser alterados."));
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD200VO = (DynamicVO) event.getVo();
		
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD200VO);
		
		// typeFieldName: 0 = campo texto, 1 = campo numérico
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		
		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		EFDContribuicoesUtil.ParamsBean paramChave = new EFDContribuicoesUtil.ParamsBean();
		paramChave.fieldNameOrigem = "CHAVE";
		paramChave.fieldNameDestino = "CHAVE";
		paramChave.typeFieldName = 0;
		
		// Each child row is matched on the parent's REGNIV1, CODEMPESTAB and CHAVE, and one map is
		// reused for all three child record codes.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramChave);
		
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD200VO, "D201", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD200VO, "D205", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD200VO, "D209", mapParametros);
		
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD200VO) throws Exception {
		// Returns the highest ORDEM plus one among rows that share CODEMP, DTREF, REGNIV1 and
		// CODEMPESTAB. NULLVALUE turns an empty group into 0, so the first row gets 1 and a group
		// whose maximum is 4 gets 5.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCD200", 
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?", new Object[] {
					efdContribuicoesRegD200VO.asBigDecimal("CODEMP"),
					efdContribuicoesRegD200VO.asTimestamp("DTREF"),
					efdContribuicoesRegD200VO.asString("REGNIV1"),
					efdContribuicoesRegD200VO.asBigDecimal("CODEMPESTAB")
				});
	}

}
