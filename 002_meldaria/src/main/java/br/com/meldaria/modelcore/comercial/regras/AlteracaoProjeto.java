/*
 * Rule for note headers that, on update, resets item unit prices when CODPROJ changes and the
 * parameter "usa.precificacao.pela.top" is on; inserts are left untouched. The reset happens if
 * either the old or the new TOP has a price table according to PrecificadorTopHelper.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class AlteracaoProjeto extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if ((ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPROJ"))
				&& (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top") == true)) {
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

			DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
			DynamicVO oldTopVO = null;
			if (oldCabVO != null) {
				oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
			}

			// usavaPPT is false when there is no old header, so then only the new TOP decides.
			boolean usavaPPT = (oldTopVO != null)
					&& (PrecificadorTopHelper.topTemTabelaDePreco(oldTopVO.asBigDecimal("CODTIPOPER")));

			if ((usavaPPT) || (PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"))))
				ComercialUtils.renicializaVlrUnit(cabVO);
		}
	}
}
