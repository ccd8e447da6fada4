/*
 * Manages the options of a field (rows of TDDOPC keyed by NUCAMPO). On load it swaps the OPCAO
 * text for the description returned by I18nManager. Before insert and update it limits VALOR to 15
 * characters, and on insert it assigns the next ORDEM when none is given. Every insert, update and
 * delete broadcasts MODIFIED.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventbroadcaster.EventBroadcaster;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class OpcaoCampoDynamicListener extends PersistenceEventAdapter {
   @Override
   public void afterLoadValueObject(PersistenceEvent event) throws Exception {
      DynamicVO vo = (DynamicVO)event.getVo();

      JdbcWrapper jdbc = event.getJdbcWrapper();

      boolean closeSession = false;

      // A session is opened only when the wrapper has no connection, and only that session is
      // closed in the finally block. A session the caller already holds stays open.
      if (jdbc.getConnection() == null) {
  		jdbc.openSession();
  		closeSession = true;
      }

      try {
		 // The field number, stored VALOR and current OPCAO are passed in, and the returned
		 // description overwrites OPCAO on the loaded value object.
		 vo.setProperty("OPCAO", I18nManager.getInstance().getDescricaoOpcao(jdbc, vo.asBigDecimal("NUCAMPO"), vo.asString("VALOR"), vo.asString("OPCAO")));
      } finally {
  		if (closeSession) {
  			JdbcWrapper.closeSession(jdbc);
  		}
      }

   }

   @Override
   public void afterDelete(PersistenceEvent event) throws Exception {
	  fireBroadcastEvent(event);
   }

   @Override
   public void afterInsert(PersistenceEvent event) throws Exception {
	   fireBroadcastEvent(event);
   }

   @Override
   public void afterUpdate(PersistenceEvent event) throws Exception {
   		fireBroadcastEvent(event);
   }

   private void fireBroadcastEvent(PersistenceEvent event) {
	  EventBroadcaster.getSingleton().fireEvent("MODIFIED", null);
   }

   @Override
   public void beforeInsert(PersistenceEvent event) throws Exception {
      DynamicVO opcaoCampoVO = (DynamicVO)event.getVo();
      
      // Validation runs before the ORDEM lookup, so an over-long VALOR fails without touching the
      // database.
      validateFieldValor(opcaoCampoVO);
      
      // An ORDEM supplied by the caller is kept as is.
      if (opcaoCampoVO.getProperty("ORDEM") == null) {
		 JdbcWrapper jdbc = event.getJdbcWrapper();

		 jdbc.openSession();
		 NativeSql nativeSql = new NativeSql(jdbc);

		 nativeSql.addParameter((Object) opcaoCampoVO.getProperty("NUCAMPO"));

		 // MAX and COUNT are both read in one query over the same field's options.
		 ResultSet rset = nativeSql.executeQuery("SELECT MAX(ORDEM), COUNT(1) FROM TDDOPC WHERE NUCAMPO = ?");

		 int ultimo = 0;
		 
		 if (rset.next()) {
	        BigDecimal ultimaOrdem = rset.getBigDecimal(1);
	        
	        // MAX drives the result when any option has an ORDEM. With orders 1, 2 and 5 the new
	        // option gets 6. If every ORDEM is null and three rows exist, COUNT gives 3, so the
	        // new ORDEM is 4. With no rows, MAX is null and COUNT is 0, giving 1.
	        if (ultimaOrdem != null) {
	        	ultimo = ultimaOrdem.intValue();
	        } else {
	        	BigDecimal qtdOpcoes = rset.getBigDecimal(2);

	        	if (qtdOpcoes != null) {
	        		ultimo = qtdOpcoes.intValue();
	        	}
	        }
		 }

		 opcaoCampoVO.setProperty("ORDEM", BigDecimalUtil.valueOf(ultimo + 1));
      }
   }

   @Override
   public void beforeUpdate(PersistenceEvent event) throws Exception {
      DynamicVO opcaoCampoVO = (DynamicVO)event.getVo();

      validateFieldValor(opcaoCampoVO);
   }
   
   /**
    * A null value object or null VALOR passes. Length 15 is accepted, and 16 or more raises
    * CORE_E05288.
    */
   private void validateFieldValor(DynamicVO opcaoCampoVO) throws Exception {
      if (opcaoCampoVO != null) {
         if (opcaoCampoVO.asString("VALOR") != null) {
            if (opcaoCampoVO.asString("VALOR").length() > 15) {
               throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05288", new Exception("O campo 'Valor' deve possuir no máximo 15 " + "caracteres."));
            }
         }
      }
   }
}
