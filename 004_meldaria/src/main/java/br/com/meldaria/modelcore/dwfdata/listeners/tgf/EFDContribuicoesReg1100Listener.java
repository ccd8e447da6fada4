/*
 * Attaches persistence hooks to rows of record "1100", keyed by PER_APU_CRED, ORIG_CRED, CNPJ_SUC
 * and COD_CRED. On insert, the four key values are turned into strings and handed to the shared
 * filler. The row then receives the next ORDEM within its CODEMP, DTREF and REGNIV1 group unless
 * one was already supplied. On update, edit resolution runs first, and then any change to a key
 * field is refused. On delete, the helper's confirmed-file validation runs.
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

public class EFDContribuicoesReg1100Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1100VO = (DynamicVO) event.getVo();

		// The slot order is fixed: PER_APU_CRED uses the timestamp converter, ORIG_CRED and
		// CNPJ_SUC use the plain string converter, and COD_CRED uses the BigDecimal converter.
		String[] keyFields = new String[4];
		keyFields[0] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesReg1100VO, "PER_APU_CRED");
		keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1100VO, "ORIG_CRED");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1100VO, "CNPJ_SUC");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesReg1100VO, "COD_CRED");

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1100VO, "1100", event.getJdbcWrapper(), keyFields);

		// ORDEM is assigned only after the filler call, so the query reads CODEMP, DTREF and
		// REGNIV1 as they stand once that call returns. A caller-supplied ORDEM is kept as given.
		if (efdContribuicoesReg1100VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesReg1100VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesReg1100VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1100VO);

		ModifingFields modFields = event.getModifingFields();
		// The comma-separated list must name the same four fields that beforeInsert puts into
		// keyFields. The error is registered under code CORE_E06561 and cast to Exception before
		// it is thrown.
		if (modFields.isModifingAny("PER_APU_CRED,ORIG_CRED,CNPJ_SUC,COD_CRED")) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR,
				"CORE_E06561",
				new Exception("Os campos Período Apur. Créd. (MM/AAAA), Ind. origem créd., CNPJ da PJ cedente do créd. e Cód. Tipo Créd. fazem parte da chave do registro, portanto não podem ser alterados.")
			);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1100VO);
	}

	/**
	 * Returns the highest ORDEM in TGFEFDC1100 for the same CODEMP, DTREF and REGNIV1, plus one.
	 * NULLVALUE turns an empty group into 0, so the first row gets 1. With existing values 1, 2
	 * and 5, the result is 6, because gaps are not reused.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesReg1100VO) throws Exception {
		return NativeSql.getBigDecimal(
			"NULLVALUE(MAX(ORDEM), 0) + 1",
			"TGFEFDC1100",
			"CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
			new Object[]{
				efdContribuicoesReg1100VO.asBigDecimal("CODEMP"),
				efdContribuicoesReg1100VO.asTimestamp("DTREF"),
				efdContribuicoesReg1100VO.asString("REGNIV1")
			}
		);
	}
}
