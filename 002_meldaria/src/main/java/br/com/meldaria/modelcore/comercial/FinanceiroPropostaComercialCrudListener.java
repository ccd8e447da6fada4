/*
 * On each record load, sets the computed RATEADO field to "S" or "N". The value says whether the
 * proposal kit item, identified by project, project version, financial type and nature, is
 * apportioned.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

public class FinanceiroPropostaComercialCrudListener extends CRUDServiceListenerAdapter{
	
	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception{
		
		 Boolean itemKitRateado=CamposCalculadosItemKitPropostaComercial.itemKitRateado(vo.asBigDecimal("NUPROJETO"), vo.asString("VERSAOPROJETO"), vo.asString("TIPFIN"),vo.asBigDecimal("CODNAT"));
 
		 vo.setProperty("RATEADO",(itemKitRateado ? "S" :"N"));
		 
	}

}
