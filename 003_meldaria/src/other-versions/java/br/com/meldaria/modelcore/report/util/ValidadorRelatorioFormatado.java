package br.com.meldaria.modelcore.report.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

public class ValidadorRelatorioFormatado {
	
	/**
	 * Models flagged "S" here may only be used by the user whose NOMEUSU, upper-cased, equals
	 * "MELDARIA"; anyone else gets menssagem.
	 */
	public static void validaModeloMeldaria(EntityFacade dwfFacade, DynamicVO vo, BigDecimal codUsuarioLogado, String menssagem) throws Exception { 
		if ("S".equals(vo.asString("MELDARIA"))) {
			DynamicVO usuarioVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuarioLogado});			
			
			if (!"MELDARIA".equals(usuarioVo.asString("NOMEUSU").toUpperCase())) {
				throw new MGEModelException(menssagem);
			}
		}
	}	
}
