/*
 * Maintains delivery-forecast rows. Insert and update stamp the row with the logged-in user and
 * the current time. Update and delete are refused once any quantity has been delivered. Delete
 * also removes the production-planning rows that came from the forecast.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;

public class PrevisaoEntregaListener extends PersistenceEventAdapter {

	public static final String IGNORE = PrevisaoEntregaListener.class.getName() + ".ignore.clone";
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		atualizaInformacoesSistema(event);
	}

	/**
	 * The delivery check runs first, so nothing is removed when the forecast is refused. Planning
	 * rows are matched by NUNOTAORIG, SEQUENCIAORIG and SEQPREV against this row's NUNOTA,
	 * SEQUENCIA and SEQPREV.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO previsaoVO = ((DynamicVO) event.getVo());
		
		verificaEntrega(previsaoVO);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.removeByCriteria(new FinderWrapper("PlanejamentoProducao", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? AND this.SEQPREV = ?",
																new Object[] { previsaoVO.getProperty("NUNOTA"), previsaoVO.getProperty("SEQUENCIA"), previsaoVO.getProperty("SEQPREV") } ));
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// The stamps are written before the delivery check; if the check fails, the exception
		// stops the update anyway.
		atualizaInformacoesSistema(event);
		
		verificaEntrega((DynamicVO) event.getVo());
	}
	
	private void verificaEntrega(DynamicVO vo) {
		// A null QTDENTREGUE counts as zero. Any positive amount, even 0.5, blocks both update and
		// delete.
		if (vo.asBigDecimalOrZero("QTDENTREGUE").doubleValue() > 0) {
			throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04842", new IllegalStateException("Impossível remover ou alterar uma previsão que já foi entregue."));
		}
	}

	private void atualizaInformacoesSistema(PersistenceEvent event) throws Exception {
		DynamicVO vo = ((DynamicVO) event.getVo());
		// CODUSU comes from the session property usuario_logado, and DTALTER gets the current
		// time, on every insert and update.
		vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		// Only when the event type equals 4 is the modified-field set told to reevaluate; other
		// event types just get the two stamps.
		if (event.getType() == 4) {
			event.getModifingFields().setReavaliate(true);
		}
	}

}
