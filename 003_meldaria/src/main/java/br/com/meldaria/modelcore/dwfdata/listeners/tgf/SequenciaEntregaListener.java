/*
 * Keeps delivery sequences unique within a route: before insert or update, validaRota rejects the
 * record if any SequenciaEntrega row with the same CODROTA already has the same SEQUENCIA, or
 * already lists the same CODCID.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class SequenciaEntregaListener extends PersistenceEventAdapter
{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();

		validaRota(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO vo = (DynamicVO) event.getVo();

		validaRota(vo);
	}

	private void validaRota(DynamicVO vo) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The sequence check comes first, so a record that clashes on both sequence and city gets
		// the sequence message.
		Collection<DynamicVO> resultSeq = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SequenciaEntrega", 
				"this.CODROTA = ? AND this.SEQUENCIA = ?", new Object[] {vo.getProperty("CODROTA"), vo.asInt("SEQUENCIA")}));

		if (!resultSeq.isEmpty())
		{
			throw new PersistenceException("Já existe para esta Rota uma cidade com esta Sequência.");
		}

		// The city check runs only once the sequence is free; either clash throws
		// PersistenceException and stops the write.
		Collection<DynamicVO> resultCid = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("SequenciaEntrega",
				"this.CODROTA = ? AND this.CODCID = ?", new Object[] {vo.getProperty("CODROTA"), vo.getProperty("CODCID")}));

		if (!resultCid.isEmpty())
		{
			throw new PersistenceException("Cidade já cadastrada para esta Rota.");
		}

	}

}
