/*
 * Hooks the D100 register's persistence events. An insert builds a six-part key from IND_EMIT,
 * COD_PART, COD_MOD, NUM_DOC, SER and SUB, passes it with code "D100" to the shared fill routine,
 * and assigns ORDEM when none was given. An update runs the shared edit resolver and then rejects
 * any change to those six fields. A delete runs validarArquivoConfirmado, then calls
 * removerRegistroFilho for D101, D105 and D111, pairing REGNIV1, CODEMPESTAB and CHAVE.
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

public class EFDContribuicoesRegD100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD100VO = (DynamicVO) event.getVo();
		// NUM_DOC is read through the BigDecimal-to-string getter, and the others through the
		// plain string getter. The array order is the order in which the key parts reach the fill
		// routine.
		String[] keyFields = new String[] {
				EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD100VO, "IND_EMIT"),
				EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD100VO, "COD_PART"),
				EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD100VO, "COD_MOD"),
				EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegD100VO, "NUM_DOC"),
				EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD100VO, "SER"),
				EFDContribuicoesUtil.getStringValue(efdContribuicoesRegD100VO, "SUB")
		};
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegD100VO, "D100", event.getJdbcWrapper(), keyFields);
		
		// A caller-supplied ORDEM is kept. The sequence is computed only when ORDEM is null, and
		// only after the fill call has returned.
		if (efdContribuicoesRegD100VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD100VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegD100VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD100VO);
		
		ModifingFields modFields = event.getModifingFields();
		// This check runs after resolverEdicaoRegistroEFDContribuicoes returns. Changing even one
		// of the six key fields, for example only SER, throws the registered CORE_E06900 error out
		// of the hook.
		if (modFields.isModifingAny("IND_EMIT,NUM_DOC,COD_MOD,SER,SUB,COD_PART")) {
			throw (Exception) SKError.registry (TSLevel.ERROR, "CORE_E06900", new Exception("Os campos Indic. emitente doc. fiscal, Cód. do participante, Cód. mod. doc. fiscal, " +
					"Núm. doc. fiscal, Série doc. fiscal e Subsérie doc. fiscal fazem parte da chave do registro, portanto não podem ser alterados."));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegD100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegD100VO);
		
		//Bloco D 
		EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;
		
		EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;
		
		// CHAVE is added as a third pairing, beyond the REGNIV1 and CODEMPESTAB pair that D010
		// uses one level up.
		EFDContribuicoesUtil.ParamsBean paramChave = new EFDContribuicoesUtil.ParamsBean();
		paramChave.fieldNameOrigem = "CHAVE";
		paramChave.fieldNameDestino = "CHAVE";
		paramChave.typeFieldName = 0;
		
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramChave);
		
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD100VO, "D101", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD100VO, "D105", mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegD100VO, "D111", mapParametros);
	}
	
	/**
	 * Returns one more than the largest ORDEM among TGFEFDCD100 rows with the same CODEMP, DTREF,
	 * REGNIV1 and CODEMPESTAB. With existing values 1, 2 and 5 it returns 6. With no matching
	 * rows, NULLVALUE turns the null MAX into 0, giving 1.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD100VO) throws Exception {
		return NativeSql.getBigDecimal(
				"NULLVALUE(MAX(ORDEM), 0) + 1",
				"TGFEFDCD100",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?", 
				new Object[] {
						efdContribuicoesRegD100VO.asBigDecimal("CODEMP"), 
						efdContribuicoesRegD100VO.asTimestamp("DTREF"),
						efdContribuicoesRegD100VO.asString("REGNIV1"),
						efdContribuicoesRegD100VO.asBigDecimal("CODEMPESTAB")
				});
	}
}
