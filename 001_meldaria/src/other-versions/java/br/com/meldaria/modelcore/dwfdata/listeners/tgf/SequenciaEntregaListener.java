/*
 * Before each insert or update, looks for existing SequenciaEntrega rows of the same CODROTA. It
 * fails with a registered PersistenceException when a row is found with the same SEQUENCIA, or
 * with the same CODCID. Together, the two queries make each sequence number and each city unique
 * within a route as far as these checks see. The sequence check runs first, so a row that clashes
 * on both reports the sequence error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class SequenciaEntregaListener extends PersistenceEventAdapter {
	
	
	public SequenciaEntregaListener() {
	}
	
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaRota(vo);
	}
	
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaRota(vo);
	}
	
	
	private void validaRota(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// SEQUENCIA is read with asInt and wrapped as an Integer for the query parameter, while
		// CODROTA is passed exactly as stored in the VO.
		Collection<DynamicVO> resultSeq = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SequenciaEntrega", "this.CODROTA = ? AND this.SEQUENCIA = ?", new Object[] { vo.getProperty("CODROTA"), Integer.valueOf(vo.asInt("SEQUENCIA")) }));
		if (!resultSeq.isEmpty()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03789", new PersistenceException("Já existe para esta Rota uma cidade com esta Sequência."));
		}
		// This second query is reached only when no row with the same sequence exists, and it
		// compares the city code within the same route.
		Collection<DynamicVO> resultCid = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SequenciaEntrega", "this.CODROTA = ? AND this.CODCID = ?", new Object[] { vo.getProperty("CODROTA"), vo.getProperty("CODCID") }));
		if (!resultCid.isEmpty()) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03790", new PersistenceException("Cidade já cadastrada para esta Rota."));
		}
	}
}
