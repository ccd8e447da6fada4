/*
 * Before a diagnostic flow is deleted, finds each survey (Pesquisa) linked to it through TCSPOS by
 * the deleted record's CODFLD and NUMOS and removes it, but aborts with MGEModelException naming
 * the questionnaire as soon as one linked survey has answers.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class FluxoDiagnosticoOSListener extends PersistenceEventAdapter{

	@SuppressWarnings("unchecked")
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		StringBuffer where = new StringBuffer();
		where.append("EXISTS (SELECT 1 FROM TCSPOS POS ")
			.append("WHERE POS.NUPESQ = this.NUPESQ ")
			.append("AND POS.CODFLD = ? AND POS.NUMOS = ?) ");	
		
		// The two arguments bind in order to POS.CODFLD and POS.NUMOS.
		Collection<PersistentLocalEntity> pesquisas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", where.toString(), new Object[] { vo.getProperty("CODFLD"), vo.getProperty("NUMOS") }));
		if(!pesquisas.isEmpty()) {
			for (PersistentLocalEntity pesquisa : pesquisas) {
				DynamicVO pesquisaVO = (DynamicVO) pesquisa.getValueObject();
				
				Collection<DynamicVO> respostas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ?", pesquisaVO.getProperty("NUPESQ")));
				
				// The check runs per survey, so surveys visited before the answered one have
				// already had remove() called when this throws.
				if(!respostas.isEmpty()) {
					throw new MGEModelException(new StringBuilder("Já existem respostas para o questionário '")
							.append(pesquisaVO.asDymamicVO("Questionario").asString("DESCRQUEST"))
							.append("'.\nPara remover um fluxo, nenhum questionário pode estar respondido.").toString());
				}
				
				// Removal happens only after that survey's answer check, so an answered survey is
				// never removed here.
				pesquisa.remove();
			}
		}

	}

}
