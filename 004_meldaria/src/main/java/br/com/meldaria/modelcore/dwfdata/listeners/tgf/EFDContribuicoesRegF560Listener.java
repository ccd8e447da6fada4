/*
 * Guards rows of the F560 register table TGFEFDCF560 around insert, update and delete. On insert,
 * CST_PIS, ALIQ_PIS_QUANT, CST_COFINS and ALIQ_COFINS_QUANT are turned into strings and passed to
 * EFDContribuicoesUtil as key values along with the register code. ORDEM is then filled if it is
 * empty. Updates that touch any of those same four fields are refused, so the key values given at
 * insert stay the ones stored. Deletes go only through the util's check.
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

public class EFDContribuicoesRegF560Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF560VO = (DynamicVO) event.getVo();

		String[] keyFields = new String[4];
		keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF560VO, "CST_PIS");
		// The two rate fields are BigDecimal, so they go through the BigDecimal-to-string helper,
		// while the CST codes are read as plain strings.
		keyFields[1] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF560VO,
				"ALIQ_PIS_QUANT");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegF560VO, "CST_COFINS");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegF560VO,
				"ALIQ_COFINS_QUANT");

		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegF560VO, "F560", event.getJdbcWrapper(),
				keyFields);

		if (efdContribuicoesRegF560VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegF560VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegF560VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF560VO = (DynamicVO) event.getVo();

		// Runs before the key-field test, so it is reached even for updates that are then
		// rejected; the thrown error aborts the update.
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegF560VO);

		ModifingFields modFields = event.getModifingFields();

		if (modFields.isModifingAny("CST_PIS,ALIQ_PIS_QUANT,CST_COFINS,ALIQ_COFINS_QUANT")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06520", new Exception(
					"Os campos Cód. Sit. Trib. ref. ao PIS/PASEP, Alíq. do PIS/PASEP (em reais), Cód. Sit. Trib. ref. a COFINS e Alíq. da COFINS (em reais) fazem parte da chave do registro, portanto não podem ser alterados."));
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegF560VO = (DynamicVO) event.getVo();

		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegF560VO);
	}

	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegF560VO) throws Exception {
		// Unlike F559, the key fields are not in the filter, so ORDEM counts across every key
		// combination within one CODEMP, DTREF, REGNIV1 and CODEMPESTAB.
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCF560",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
				new Object[] { efdContribuicoesRegF560VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegF560VO.asTimestamp("DTREF"), efdContribuicoesRegF560VO.asString("REGNIV1"),
						efdContribuicoesRegF560VO.asBigDecimal("CODEMPESTAB") });
	}
}
