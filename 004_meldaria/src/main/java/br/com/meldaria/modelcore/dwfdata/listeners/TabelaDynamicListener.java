/*
 * Handles the table-definition entity. It localizes the description when a table is loaded and
 * limits updates to custom tables and the allowed fields. After each insert, update or delete it
 * broadcasts MODIFIED. After an insert it also registers a transaction success callback that
 * creates the database objects for the new table.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.helper.gerenciaobjeto.GerenciadorDeObjetosHelper;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class TabelaDynamicListener extends PersistenceEventAdapter {

	/**
	 * The description is replaced with the I18nManager result for the table name and stored text.
	 * A session is opened only when the event has no connection and is closed only in that case,
	 * so a connection the caller already holds stays open.
	 */
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();		
		JdbcWrapper jdbc = event.getJdbcWrapper();
		boolean closeSession = false;
		if (jdbc.getConnection() == null) {
			jdbc.openSession();
			closeSession = true;
		}
		try {
			vo.setProperty("DESCRTAB", I18nManager.getInstance().getDescricaoTabela(jdbc, vo.asString("NOMETAB"), vo.asString("DESCRTAB")));
		} finally {
			if(closeSession) JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// Only tables with ADICIONAL equal to "S" may be updated, and a null value counts as not
		// custom.
		if (!"S".equals(((DynamicVO) event.getVo()).getProperty("ADICIONAL")))
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05447",
					new MGEModelException("Somente os tabelas personalizadas podem ser alteradas."));

		// Changing NOMETAB, TIPONUMERACAO or ADICIONAL is rejected even on custom tables.
		if (event.getModifingFields().isModifingAny("NOMETAB,TIPONUMERACAO,ADICIONAL"))
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05448",
					new MGEModelException(
							"Erro interno: Somente os campos 'DESCRTAB' e 'NUCAMPONUMERACAO' são alteráveis para a entidade 'Tabela'."));
	}

	/**
	 * The event argument is not used, and the broadcast carries a null payload.
	 */
	private void fireBroadcastEvent(PersistenceEvent event) {
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
		final String nomeTabela = ((DynamicVO) event.getVo()).getProperty("NOMETAB").toString();
		// The table name is captured in a final local variable so the callback can use it later.
		// Exceptions thrown inside the callback are printed and swallowed rather than propagated.
		TXManagerUtil.addOnSucessListener(new Runnable() {

			@Override
			public void run() {
				try {
					GerenciadorDeObjetosHelper.criarPkgTrgDisp(nomeTabela, true);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		});
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

}
