/*
 * After a search, marks each returned consolidation record with the run status and error log that
 * ConsolidadorDadosHelper keeps in memory for its CODCONSOLIDACAO. Records with no such entry are
 * left untouched.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConsolidadorDadosHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;

public class ConsolidadorDadosCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void afterResult(Collection result) throws Exception {
		
		for (DynamicVO vo : (Collection<DynamicVO>) result) {
			
			vo.setAceptTransientProperties(true);
			
			ConsolidadorDadosHelper.InfoExecucaoConsolidacao info = ConsolidadorDadosHelper.InfoConsolidacao.getinstance().getConfig(vo.asLong("CODCONSOLIDACAO"));
			
			if (info == null) {
				continue;
			} else {
                int status = ConsolidadorDadosHelper.InfoConsolidacao.getinstance().getConfig(vo.asLong("CODCONSOLIDACAO")).status;
				
				// Status 0 shows as running and any other value as an error, but LOG_ERRO is
				// filled only for status 1; status 2, for example, gives 'Erro' with an empty log.
				vo.setProperty("STATUS", status == 0 ? "Em execução" : "Erro");
				
				if (status == 1) {
					vo.setProperty("LOG_ERRO", info.erro);
				} else {
					vo.setProperty("LOG_ERRO","");
				}
				
			}
		}
	}

}
