/*
 * Guards note-model headers during persistence. Insert and update stamp the logged user and change
 * time, and insert also defaults the negotiation and movement dates and time. validaTop finds the
 * TOP version in effect at a reference time and copies its DHALTER into DHTIPOPER. Insert uses the
 * current time as reference; update uses DTMOV plus HRMOV, and only when CODTIPOPER changes.
 * Deletion is refused while stock operations point to the model.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class CabecalhoNotaModeloListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO notaVO = (DynamicVO)event.getVo();
		// TOP validation runs before any field is stamped, so an invalid TOP aborts the insert
		// with nothing changed.
		validaTop( notaVO, true );
		
		// Fails when the session has no logged user, and the cast requires a BigDecimal value.
		BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
		notaVO.setProperty("CODUSU",codUsuLogado);
		notaVO.setProperty("CODUSUINC",codUsuLogado);
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		if (notaVO.asTimestamp("DTNEG") == null) {
			notaVO.setProperty("DTNEG", hoje);
		}
		if (notaVO.asTimestamp("DTMOV") == null) {
			notaVO.setProperty("DTMOV", hoje);
		}
		if (notaVO.asBigDecimal("HRMOV") == null) {
			// The time is stored as a number in HHmmss form, for example 14:05:09 becomes 140509.
			notaVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO notaVO = (DynamicVO)event.getVo();
		BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
		notaVO.setProperty("CODUSU",codUsuLogado);			
		notaVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		
		ModifingFields modFields = event.getModifingFields();
		// An unchanged CODTIPOPER keeps the DHTIPOPER already recorded for the model.
		if(modFields.isModifing("CODTIPOPER")){
			validaTop( notaVO, false );
		}
		
		modFields.setReavaliate( true );
	}

	private void validaTop(DynamicVO vo, Boolean isInsertion) throws Exception {

		Timestamp dtRef = null;
		if( isInsertion ){
			dtRef = TimeUtils.getNow();
		} else {
			// HRMOV is read as zero when null and then combined with DTMOV to form the reference
			// time.
			dtRef = TimeUtils.concatDateAndTime( vo.asTimestamp("DTMOV"), 
						TimeUtils.bigDecimal2Timestamp( vo.asBigDecimalOrZero("HRMOV") ) 
					);
		}
		
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			// Picks the version with the greatest DHALTER not after DTREF. If versions exist at t1
			// < t2 and DTREF falls between them, the t1 version is used.
			NativeSql queTop = new NativeSql( jdbc );
			queTop.appendSql( "SELECT T1.CODTIPOPER, " );
			queTop.appendSql( "\t\t\tT1.DHALTER, ");
			queTop.appendSql( "\t\t\tT1.TIPMOV " );
			queTop.appendSql( "\t\t\tFROM TGFTOP T1 ");
			queTop.appendSql( "\t\t\tWHERE T1.CODTIPOPER = :CODTIPOPER " );
			queTop.appendSql( "\t\t\tAND T1.DHALTER =   ( SELECT MAX( DHALTER ) FROM TGFTOP T2 " );
			queTop.appendSql( "\t\t\t                     WHERE T2.CODTIPOPER = :CODTIPOPER " );
			queTop.appendSql( "\t\t\t                     AND T2.DHALTER    <= :DTREF) " );
			
			ResultSet rset = null;
			try {
				
				queTop.setNamedParameter("CODTIPOPER", vo.asBigDecimal("CODTIPOPER") );
				queTop.setNamedParameter("DTREF", dtRef );
				rset = queTop.executeQuery();
				
				// No row means the code does not exist or has no version up to the reference time;
				// the message differs between insert and update.
				if( !rset.next() ){
					if( isInsertion ){
						throw new PersistenceException("Top inválida");
					} else {
						throw new PersistenceException("Top inválida. Somente TOPs com configurações anteriores à \"Data do movimento\" do modelo podem ser utilizadas.");
					}
				}

				// The TOP's TIPMOV passes if it appears anywhere in the fixed code string;
				// otherwise it must equal the model's own TIPMOV.
				if( "J-Q-L-T-V-P-D-C-O-E-F-8-3-N".indexOf( rset.getString("TIPMOV" ) ) == -1 && !rset.getString("TIPMOV").equals( vo.asString("TIPMOV" ) ) ){
					throw new PersistenceException("Tipo de Movimento inválido nesta opção.");
				}

				// Records which TOP version was validated, so later reads can use the same
				// configuration.
				vo.setProperty( "DHTIPOPER", rset.getTimestamp("DHALTER") );

			} finally {
				JdbcUtils.closeResultSet(rset);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void beforeDelete( PersistenceEvent event ) throws Exception {
		DynamicVO cabVO = (DynamicVO) event.getVo();
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Looks for stock operations whose NUNOTAMODELO is this model's NUNOTA; a single match is
		// enough to block the delete.
		Collection operEstoqs = dwfEntityFacade.findByDynamicFinder( new FinderWrapper("OperacoesEstoque", "this.NUNOTAMODELO = ?", new Object[] { cabVO.asBigDecimal( "NUNOTA" ) } ) );
		
		if( operEstoqs != null && !operEstoqs.isEmpty() ){
			throw new Exception("Existem operações de estoque relacionadas com este modelo.");
		}
	}

}
