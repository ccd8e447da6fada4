/*
 * Before a note header is inserted, adds a warning message, not an exception, when VLRNOTA is
 * below a nonzero BASEICMS, ISSRETIDO is "N", and the parameter that allows this is false.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ValorNotaMenorBaseICMS extends RegraAdapter  {

	
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(CabecalhoNotaVO.class);
		boolean aceitaVlrNotaMenorICMS = ((Boolean)MGECoreParameter.getParameter("com.aceita.vlrnota.menor.icms")).booleanValue();


		// For example, VLRNOTA 90, BASEICMS 100 and ISSRETIDO "N" give the message, while BASEICMS
		// 0 never does.
		if ((cabVO.getVLRNOTA().doubleValue() < cabVO.getBASEICMS().doubleValue()) 
				&& (cabVO.getBASEICMS().doubleValue() != 0.0D) 
				&& ("N".equals(cabVO.getISSRETIDO())) 
				&& !aceitaVlrNotaMenorICMS) {
			ctx.getBarramentoRegra().addMensagem("Total da nota MENOR que a base de ICMS.");
		}
	}

}
