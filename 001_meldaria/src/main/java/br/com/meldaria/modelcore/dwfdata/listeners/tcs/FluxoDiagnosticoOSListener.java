/*
 * Before a flow is unlinked from a service order, deletes the surveys made for that pair, but only
 * while they have no answers. The EXISTS clause selects Pesquisa rows with a TCSPOS entry matching
 * both the CODFLD and the NUMOS of the deleted row; each one is checked for
 * RespostaPerguntaPesquisa rows and removed if it has none.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class FluxoDiagnosticoOSListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(final PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<PersistentLocalEntity> pesquisas;

		StringBuffer where = new StringBuffer();
		where.append("EXISTS (");
		where.append("SELECT 1 ");
		where.append(  "FROM TCSPOS POS ");
		where.append(  "WHERE POS.NUPESQ = this.NUPESQ ");
		where.append(  "AND POS.CODFLD = ? ");
		where.append(  "AND POS.NUMOS = ?");
		where.append(") ");

		pesquisas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pesquisa", where.toString(), new Object[] { vo.getProperty("CODFLD"), vo.getProperty("NUMOS") }));

		if (!pesquisas.isEmpty()) {
			for (PersistentLocalEntity pesquisa : pesquisas) {
				DynamicVO pesquisaVO = (DynamicVO) pesquisa.getValueObject();

				Collection respostas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RespostaPerguntaPesquisa", "this.NUPESQ = ?", (Object) pesquisaVO.getProperty("NUPESQ")));

				// Surveys are handled in the order returned, so those met before an answered one
				// have already been removed when CORE_E00278 is raised; the message names the
				// questionnaire of the answered survey.
				if (respostas.isEmpty()) {
					pesquisa.remove();
				} else {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00278",
							new MGEModelException("Já existem respostas para o questionário '" +
									pesquisaVO.asDymamicVO("Questionario").asString("DESCRQUEST") + "'.\nPara remover um fluxo, nenhum questionário pode estar respondido."));
				}
			}
		}
		
	}

}
