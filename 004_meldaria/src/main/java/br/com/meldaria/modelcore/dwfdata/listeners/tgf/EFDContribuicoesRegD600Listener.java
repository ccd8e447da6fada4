/*
 * Guards TGFEFDCD600 rows, register "D600", through the persistence events and carries their
 * deletion down to the child registers D601 and D605. Insert passes COD_MUN and IND_REC as string
 * key values to the fill helper, then numbers ORDEM within company, reference date, REGNIV1 and
 * establishment. Update delegates to the edit helper and then rejects any change to those two key
 * fields. Delete checks the confirmed-file rule before removing the children, so if that check
 * throws, no child row is touched.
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

public class EFDContribuicoesRegD600Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD600VO = (DynamicVO) event.getVo();

		// Campos que compõem a chave do registro
		String[] keyFields = new String[2];
		keyFields[0] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(
				efdContribuicoesRegD600VO, "COD_MUN");
		keyFields[1] = EFDContribuicoesUtil.getStringValueFromBigDecimalField(
				efdContribuicoesRegD600VO, "IND_REC");

		// Preenche os campos EFDContribuicoesRegD600VO
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(
				efdContribuicoesRegD600VO,
				"D600", event.getJdbcWrapper(), keyFields);

		// Incrementa ORDEM se necessário
		if (efdContribuicoesRegD600VO.asBigDecimal("ORDEM") == null) {
			efdContribuicoesRegD600VO.setProperty("ORDEM",
					getNextOrdem(efdContribuicoesRegD600VO));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD600VO = (DynamicVO) event.getVo();

		// Resolve a edição do registro no EFD Contribuições
		EFDContribuicoesUtil
				.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegD600VO);

		ModifingFields modFields = event.getModifingFields();

		// Validação para não permitir alterar a chave
		if (modFields.isModifingAny("COD_MUN,IND_REC")) {
			throw (Exception) SKError.registry(
					TSLevel.ERROR,
					"CORE_E06497",
					new Exception(
							"Os campos Cód. munic. term. faturados e Indic. tipo receita fazem parte da chave do registro, "
									+ "portanto não podem ser alterados."));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO efdContribuicoesRegD600VO = (DynamicVO) event.getVo();

		// Valida se o registro pertence a um arquivo confirmado
		EFDContribuicoesUtil
				.validarArquivoConfirmado(efdContribuicoesRegD600VO);

		// Exclui os registros filhos D601 e D605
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

		// Keys 1 to 3 number the matching fields. The same map serves both child registers, and
		// both of them also group their own ORDEM by CHAVE.
		Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
		mapParametros.put(1, paramRegNiv1);
		mapParametros.put(2, paramCodEmpEstab);
		mapParametros.put(3, paramChave);

		// Efetua a remoção
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegD600VO, "D601",
				mapParametros);
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(),
				efdContribuicoesRegD600VO, "D605",
				mapParametros);
	}

	// Método para preencher o campo ORDEM - NextOrdem
	private BigDecimal getNextOrdem(DynamicVO efdContribuicoesRegD600VO)
			throws Exception {
		return NativeSql
				.getBigDecimal(
						"NULLVALUE(MAX(ORDEM), 0) + 1",
						"TGFEFDCD600",
						"CODEMP = ? AND DTREF = ? AND REGNIV1 = ? AND CODEMPESTAB = ?",
						new Object[] {
								efdContribuicoesRegD600VO.asBigDecimal("CODEMP"),
								efdContribuicoesRegD600VO.asTimestamp("DTREF"),
								efdContribuicoesRegD600VO.asString("REGNIV1"),
								efdContribuicoesRegD600VO.asBigDecimal("CODEMPESTAB") });
	}
}
