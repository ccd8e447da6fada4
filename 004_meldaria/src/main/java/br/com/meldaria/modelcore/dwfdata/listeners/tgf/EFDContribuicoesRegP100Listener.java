/*
 * Listens to persistence events of register P100 rows, whose five fields DT_INI, DT_FIN,
 * COD_ATIV_ECON, ALIQ_CONT and COD_CTA are handed to the helper as key values on insert. On update
 * those same five fields are then refused. Insert also numbers ORDEM within the row's REGNIV1 and
 * CODEMPESTAB group. Delete removes P199 children matched on REGNIV1, CODEMPESTAB and CHAVE. The
 * P199 listener numbers its rows within those same fields plus CHAVE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil.ParamsBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegP100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP100VO = (DynamicVO) event.getVo();
		// The five values are converted to strings by type-specific helpers: two timestamps, two
		// plain fields and one BigDecimal. Their order in the array is the order the helper
		// receives.
		String[] keyFields = new String[5];
		keyFields[0] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesRegP100VO, "DT_INI");
		keyFields[1] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesRegP100VO, "DT_FIN");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegP100VO, "COD_ATIV_ECON");
		keyFields[3] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(efdContribuicoesRegP100VO, "ALIQ_CONT");
		keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegP100VO, "COD_CTA");
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegP100VO, "P100",
				event.getJdbcWrapper(), keyFields);

		// ORDEM is filled only when null, after the helper has run, so a value the caller supplies
		// is kept.
		if (efdContribuicoesRegP100VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegP100VO.setProperty("ORDEM", getNextOrdem(efdContribuicoesRegP100VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegP100VO);
		// The edit check runs first. Then any change to one of the five key fields, given as one
		// comma-separated list, aborts the update with CORE_E06899, whatever else changed
		// alongside it.
		ModifingFields modFields = event.getModifingFields();
		if (modFields.isModifingAny("DT_INI,DT_FIN,COD_ATIV_ECON,ALIQ_CONT,COD_CTA")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06899", new Exception(
					"Os campos Dt. inicial apuração, Dt. final apuração, Cód. ind. ativ. suj. incid. Contrib. Previd. sobre Rec. Bruta, Alíq. Contrib. Previd. sobre Receita B e Cód. conta an. contábil ref. Contrib. Previd. sobre Rec. Bruta fazem parte da chave do registro, portanto não podem ser alterados."));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesRegP100VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegP100VO);
		ParamsBean paramRegNiv1 = new ParamsBean();
		paramRegNiv1.fieldNameOrigem = "REGNIV1";
		paramRegNiv1.fieldNameDestino = "REGNIV1";
		paramRegNiv1.typeFieldName = 0;

		ParamsBean paramCodEmpEstab = new ParamsBean();
		paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
		paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
		paramCodEmpEstab.typeFieldName = 1;

		// CHAVE is added as a third matching field, so only P199 rows belonging to this P100 key
		// are removed.
		ParamsBean paramChave = new ParamsBean();
		paramChave.fieldNameOrigem = "CHAVE";
		paramChave.fieldNameDestino = "CHAVE";
		paramChave.typeFieldName = 0;

		Map<Integer, ParamsBean> mapParametros = new HashMap<Integer, ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramChave);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegP100VO, "P199",
				mapParametros);

	}

	/**
	 * Next ORDEM among rows sharing CODEMP, DTREF, REGNIV1 and CODEMPESTAB. An empty group yields
	 * 1, and a group whose highest ORDEM is 5 yields 6.
	 */
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegP100VO) throws Exception {
		return NativeSql.getBigDecimal("NULLVALUE(MAX(ORDEM), 0) + 1", "TGFEFDCP100",
				"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
				new Object[] { efdContribuicoesRegP100VO.asBigDecimal("CODEMP"),
						efdContribuicoesRegP100VO.asTimestamp("DTREF"), efdContribuicoesRegP100VO.asString("REGNIV1"),
						efdContribuicoesRegP100VO.asBigDecimal("CODEMPESTAB") });
	}

}
