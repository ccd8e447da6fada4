/*
 * Keeps field-option rows consistent. On load it replaces OPCAO with the description I18nManager
 * resolves from NUCAMPO, VALOR and the stored OPCAO. Before insert and update it limits VALOR to
 * 10 characters, and before insert it fills a missing ORDEM with the next position among the
 * field's options. After every insert, update and delete it fires a MODIFIED event through
 * EventBroadcaster with no payload.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Listner da opção de um campo.
 * 
 */
public class OpcaoCampoDynamicListener extends PersistenceEventAdapter {

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		JdbcWrapper jdbc = event.getJdbcWrapper();
		// Tracks whether this method opened the session itself, so it closes only a session it
		// owns and leaves a caller's open connection alone.
		boolean closeSession = false;

		if (jdbc.getConnection() == null) {
			jdbc.openSession();
			closeSession = true;
		}

		try {
			vo.setProperty("OPCAO", I18nManager.getInstance().getDescricaoOpcao(jdbc, vo.asBigDecimal("NUCAMPO"), vo.asString("VALOR"), vo.asString("OPCAO")));
		} finally {
			if (closeSession) {
				JdbcWrapper.closeSession(jdbc);
			}
		}

	}

	public void afterDelete(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	public void afterInsert(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		fireBroadcastEvent(event);
	}

	private void fireBroadcastEvent(PersistenceEvent event) {
		// The event argument is not used; receivers get only the MODIFIED name, not which row
		// changed.
		EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
	}
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		
		DynamicVO opcaoCampoVO = (DynamicVO) event.getVo();
		
		validateFieldValor(opcaoCampoVO);
		
		// An ORDEM already given is kept; otherwise the new value is the highest ORDEM for the
		// same NUCAMPO plus one. Options ordered 1, 2 and 5 give 6. When no option has an ORDEM,
		// the row count is used instead: 3 such options give 4, and no options give 1.
		if (opcaoCampoVO.getProperty("ORDEM") == null)
		{
			JdbcWrapper jdbc = event.getJdbcWrapper();
			jdbc.openSession();
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.addParameter(opcaoCampoVO.getProperty("NUCAMPO"));
			ResultSet rset = nativeSql.executeQuery("SELECT MAX(ORDEM), COUNT(1) FROM TDDOPC WHERE NUCAMPO = ?");
			int ultimo = 0;
			if(rset.next())
			{
				BigDecimal ultimaOrdem = rset.getBigDecimal(1);
				if (ultimaOrdem != null)
				{
					ultimo = ultimaOrdem.intValue();
				}
				else
				{
					BigDecimal qtdOpcoes = rset.getBigDecimal(2);
					if (qtdOpcoes != null)
					{
						ultimo = qtdOpcoes.intValue();
					}
				}
			}

			opcaoCampoVO.setProperty("ORDEM", BigDecimalUtil.valueOf(ultimo + 1));
		}
	}
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO opcaoCampoVO = (DynamicVO) event.getVo();
		
		validateFieldValor(opcaoCampoVO);
	}
		
	private void validateFieldValor(DynamicVO opcaoCampoVO) throws Exception 
	{
		// A null VO or a null VALOR passes; only strings longer than 10 characters are rejected,
		// so exactly 10 is allowed.
		if (opcaoCampoVO != null 
				&& opcaoCampoVO.asString("VALOR") != null
				&& opcaoCampoVO.asString("VALOR").length() > 10)
		{
			throw new Exception("O campo 'Valor' deve possuir no máximo 10 caracteres.");
		}
	}
}
