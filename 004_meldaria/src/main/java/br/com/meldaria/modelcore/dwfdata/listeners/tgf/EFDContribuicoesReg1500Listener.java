/*
 * Attaches persistence hooks to rows of record "1500", keyed by PER_APU_CRED, ORIG_CRED, CNPJ_SUC
 * and COD_CRED. On insert, those values are turned into strings for the shared filler. The row
 * then receives the next ORDEM within its CODEMP, DTREF and REGNIV1 group when none was supplied.
 * On update, edit resolution runs, and then a change to any key field is refused. On delete, the
 * helper's confirmed-file validation runs.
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

public class EFDContribuicoesReg1500Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1500VO = (DynamicVO) event.getVo();

		// The slots are filled in a fixed order. PER_APU_CRED goes through the timestamp
		// converter, COD_CRED through the BigDecimal converter, and the other two are read as
		// plain strings.
		String[] keyFields = new String[4];
		keyFields[0] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesReg1500VO, "PER_APU_CRED");
		keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1500VO, "ORIG_CRED");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg1500VO, "CNPJ_SUC");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesReg1500VO, "COD_CRED");

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1500VO, "1500", event.getJdbcWrapper(), keyFields);

		// This check comes after the filler call, so the numbering query sees the group columns as
		// that call leaves them. A non-null ORDEM is never replaced.
		if (efdContribuicoesReg1500VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesReg1500VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesReg1500VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1500VO);

		ModifingFields modFields = event.getModifingFields();
		// The field list must match the four keys built in beforeInsert. Any one of them changing
		// raises error code CORE_E06678, after edit resolution has already run.
		if (modFields.isModifingAny("PER_APU_CRED,ORIG_CRED,CNPJ_SUC,COD_CRED")) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR,
				"CORE_E06678",
				new Exception("Os campos Período Apur. Créd., Indicador origem créd., CNPJ da PJ cedente créd. e Cód. Tipo Créd. fazem parte da chave do registro, portanto não podem ser alterados.")
			);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1500VO);
	}

	/**
	 * Computes NULLVALUE(MAX(ORDEM), 0) + 1 over TGFEFDC1500 rows with the same CODEMP, DTREF and
	 * REGNIV1. A group with no rows gives 1, and a group whose highest ORDEM is 7 gives 8.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesReg1500VO) throws Exception {
		return NativeSql.getBigDecimal(
			"NULLVALUE(MAX(ORDEM), 0) + 1",
			"TGFEFDC1500",
			"CODEMP = ? AND DTREF = ? AND REGNIV1 = ?",
			new Object[]{
				efdContribuicoesReg1500VO.asBigDecimal("CODEMP"),
				efdContribuicoesReg1500VO.asTimestamp("DTREF"),
				efdContribuicoesReg1500VO.asString("REGNIV1")
			}
		);
	}
}
