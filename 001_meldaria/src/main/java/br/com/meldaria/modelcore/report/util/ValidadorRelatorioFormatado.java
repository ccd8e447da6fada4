/*
 * Throws a registered MGEModelException carrying the given message when the model's flag field is
 * "S" and the logged-in user's name is not that same fixed name.
 */
package br.com.meldaria.modelcore.report.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ValidadorRelatorioFormatado {
	
	public static void validaModeloMeldaria(EntityFacade dwfFacade, DynamicVO vo, BigDecimal codUsuarioLogado, String menssagem) throws Exception {
		if ("S".equals(vo.asString("MELDARIA"))) {
			DynamicVO usuarioVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuarioLogado});
			// The stored user name is uppercased before the comparison, so any letter case of that
			// name passes.
			if (!"MELDARIA".equals(usuarioVo.asString("NOMEUSU").toUpperCase())) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02287", new MGEModelException(menssagem));
			}
		}
	}
	
}
