/*
 * Guards rows of the F600 register table TGFEFDCF600 around insert, update and delete. An insert
 * converts IND_NAT_RET, DT_RET, COD_REC and CODPARC to strings, hands them to EFDContribuicoesUtil
 * as key values with the register code, then fills ORDEM if it is empty. An update first passes
 * through the util's edit handling and then rejects any change to those four fields, which keeps
 * the insert-time key intact. A delete only runs the util's check.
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

public class EFDContribuicoesRegF600Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF600VO = (DynamicVO) event.getVo();

		String[] keyFields = new String[4];
		// Key order is IND_NAT_RET, DT_RET, COD_REC, CODPARC, and each field uses the string
		// helper that matches its type: string, timestamp, then two BigDecimals.
		keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF600VO, "IND_NAT_RET");
		keyFields[1] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesRegF600VO, "DT_RET");
		keyFields[2] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF600VO, "COD_REC");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF600VO, "CODPARC");

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF600VO, "F600", event.getJdbcWrapper(),
				keyFields);

		if (efdContribuicoesRegF600VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF600VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF600VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF600VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF600VO);

		ModifingFields modFields = event.getModifingFields();

		// This field list must stay in step with keyFields in beforeInsert; a key field left out
		// here could be changed after insert.
		if (modFields.isModifingAny("IND_NAT_RET,DT_RET,COD_REC,CODPARC")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06957",
					new Exception("Os campos Parceiro, Ind. Natureza da Retenção na Fonte, Dt. da Retenção e "
							+ "Cód. da Receita fazem parte da chave do registro, portanto não podem ser alterados."));
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF600VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF600VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF600VO) throws Exception {
		// ORDEM is shared by all key combinations under the same CODEMP, DTREF, REGNIV1 and
		// CODEMPESTAB; if the highest value there is 7, the new record gets 8.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF600",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
				new Object[] { efdContribuicoesRegF600VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegF600VO.asTimestamp("DTREF"), efdContribuicoesRegF600VO.asString("REGNIV1"),
						efdContribuicoesRegF600VO.asBigDecimal("CODEMPESTAB") });
	}
}
