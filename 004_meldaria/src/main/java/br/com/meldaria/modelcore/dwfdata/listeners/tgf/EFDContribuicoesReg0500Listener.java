/*
 * Attaches persistence hooks to rows of record "0500", whose key is DT_ALT, COD_CTA and
 * COD_CTA_REF. On insert, those three values are turned into strings and handed to the shared
 * filler along with the record code. On update, edit resolution runs first, and then any change to
 * a key field is refused with a registered error. On delete, the helper's confirmed-file
 * validation runs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class EFDContribuicoesReg0500Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0500VO = (DynamicVO) event.getVo();
		// The order is fixed: DT_ALT is read through the timestamp converter, and the two codes
		// through the plain string converter.
		String[] keyFields = new String[3];
		keyFields[0] = EFDContribuicoesUtil.getStringValueFromTimestampField(efdContribuicoesReg0500VO, "DT_ALT");
		keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg0500VO, "COD_CTA");
		keyFields[2] = EFDContribuicoesUtil.getStringValue(efdContribuicoesReg0500VO, "COD_CTA_REF");
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0500VO, "0500", event.getJdbcWrapper(), keyFields);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0500VO);

		ModifingFields modFields = event.getModifingFields();
		// This check runs after the edit resolution call, so that call has already happened when a
		// key change is refused. The comma-separated list must name the same three fields that
		// beforeInsert puts into keyFields.
		if (modFields.isModifingAny("DT_ALT,COD_CTA,COD_CTA_REF")) {
			throw (Exception) SKError.registry(
				TSLevel.ERROR,
				"CORE_E06998",
				new Exception(
					"Os campos Dt. inclusão/alteração, Cód. conta analítica/grupo contas e Cód. conta correl. Plano Contas Ref. fazem parte da chave do registro, portanto não podem ser alterados."
				)
			);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg0500VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0500VO);
	}
}
