/*
 * Validates and maintains collection-rule events (TGFECB rows grouped by CODREGUA and DIAEXEC),
 * where EXECAPOS names another event this one runs after. Inserts and updates stamp DHALTER and go
 * through validaEvento: a dependency chain must not lead back to the event itself, and email
 * events must reference an existing TSIMEM model holding the reply-to, SMTP and subject data that
 * the CONFIG JSON asks for. Updates first clear EXECAPOS when no other event shares the rule and
 * day. After a delete, events that ran after the removed one are repointed to what it ran after,
 * so the chain stays linked.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.util.ReguaCobrancaVariables;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class EventosCobrancaListener extends PersistenceEventAdapter {
	/**
	 * Values of the TIPO column; validaEvento has specific checks only for EMAIL.
	 */
	public static final int EMAIL = 0;
	public static final int ENVIO_SMS = 1;
	public static final int TRANSFERENCIA_DADOS = 2;
	public static final int REGISTRO_COBRANCA = 3;
	public static final int ALERTA_BLOQUEIO = 4;
	public static final int AGENDA_RECURSO = 5;
	public static final int ACAO_PROGRAMADA = 6;

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validaEvento(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Runs before validaEvento, so an EXECAPOS cleared here skips the dependency check.
        validaDtExec(vo);
        validaEvento(vo);
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        // On delete the event's VO carries the removed row's values.
        DynamicVO oldVO = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = null;
        try {
        	// Uses its own connection from the DWF facade, closed in finally, instead of the
        	// event's wrapper.
        	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" UPDATE ");
			query.appendSql("   TGFECB ");
			query.appendSql("   SET EXECAPOS = :EXECAPOS ");
			query.appendSql(" WHERE ");
			query.appendSql("   CODREGUA = :CODREGUA");
			// Example: deleting event 5 (EXECAPOS 3, DIAEXEC 10) sets EXECAPOS to 3 on every event
			// of the same rule and day 10 whose EXECAPOS was 5.
			query.appendSql("   AND EXECAPOS = :CODEVENTO");
			query.appendSql("   AND DIAEXEC = :DIAEXEC");

			query.setNamedParameter("CODREGUA", oldVO.asBigDecimal("CODREGUA"));
			query.setNamedParameter("DIAEXEC", oldVO.asBigDecimal("DIAEXEC"));
			query.setNamedParameter("CODEVENTO", oldVO.asBigDecimal("CODEVENTO"));
			query.setNamedParameter("EXECAPOS", oldVO.asBigDecimal("EXECAPOS"));
			
			query.executeUpdate();
		} catch (Exception e) {
				// Any failure is registered as CORE_E04065 with a message carrying the DIAEXEC of
				// the removed event.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04065", new Exception(
						I18nServerSideBundle.getString("erroAoAjustarexecapos", ReguaCobrancaVariables.class, oldVO.asBigDecimal("DIAEXEC"))));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
    }

    public void validaEvento(DynamicVO vo) throws Exception {
    	// Stamped before any check runs, on every insert and update.
    	vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        JapeSession.SessionHandle handle = null;
        JdbcWrapper jdbc = null;
        try {
            // Opens a Jape session and a DWF connection; both are closed in finally even when a
            // check throws.
            handle = JapeSession.open();
    			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    			jdbc = dwfEntityFacade.getJdbcWrapper();
    		
    		if(vo.asBigDecimal("EXECAPOS") != null) {
    			validaExecutarApos(vo, jdbc); 
    		}
    		// CONFIG is read as text and parsed as JSON for every TIPO, although only the email
    		// check uses it.
    		JsonObject config = JsonUtils.convertStringToJsonObject(new String(vo.asClob("CONFIG")));
    		
    		// TIPO values other than EMAIL pass without further checks.
    		switch (vo.asInt("TIPO")) {
    		case EMAIL:
    			validaEventoEmail(jdbc, config);
    			break;
    		}
    		
        } finally {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(handle);
        }

    }
    
    /**
     * Loads the TSIMEM model named by modeloEmail; each of the flags usarresponderpara,
     * usarsmtpmodelo and usarassuntomodelo that is true requires its column to be filled, the
     * first gap raises its own error code, and a missing model raises CORE_E04066.
     */
    public void validaEventoEmail(JdbcWrapper jdbc, JsonObject config) throws Exception {
		BigDecimal modeloEmail = JsonUtils.getBigDecimal(config, "modeloEmail");

        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql(" 	* ");
        query.appendSql(" FROM ");
        query.appendSql("    TSIMEM ");
        query.appendSql(" WHERE ");
        query.appendSql("    CODMODELO = :CODMODELO ");
        query.setNamedParameter("CODMODELO", modeloEmail);
        ResultSet rs = query.executeQuery();

        if(rs.next()) {
        	// Label used in error messages, e.g. model 12 described as "Cobranca" gives "12 -
        	// Cobranca".
        	String descricao = modeloEmail + " - " + rs.getString("DESCRICAO");
        	
        	// responderpara
    		if(JsonUtils.getBoolean(config, "usarresponderpara")) {
    			if(StringUtils.getEmptyAsNull(rs.getString("CODUSUREMET")) == null) {
    				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04067", new BusinessException(
    						I18nServerSideBundle.getString("modeloNaoPossuiResponderPara", ReguaCobrancaVariables.class, descricao)));
    			}
    		}
    		
    		// smtp
    		if(JsonUtils.getBoolean(config, "usarsmtpmodelo")) {
    			if(rs.getBigDecimal("CODSMTP") == null) {
    				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04068", new BusinessException(
    						I18nServerSideBundle.getString("modeloNaoPossuiCodSMTP", ReguaCobrancaVariables.class, descricao)));
    			}
    		}
    		
    		// assunto
    		if(JsonUtils.getBoolean(config, "usarassuntomodelo")) {
    			if(StringUtils.getEmptyAsNull(rs.getString("ASSUNTO")) == null) {
    				throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04069", new BusinessException(
    						I18nServerSideBundle.getString("modeloNaoPossuiAssunto", ReguaCobrancaVariables.class, descricao)));
    			}
    		}
        } else {
        	throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04066", new BusinessException(
					I18nServerSideBundle.getString("modeloNaoExiste", ReguaCobrancaVariables.class, modeloEmail)));
        }
    }


	/**
	 * Maps every other event of the same rule and day to the event it runs after, then walks that
	 * chain from the new EXECAPOS. Example: editing event 1 to run after 2, where 2 runs after 3
	 * and 3 after 1, visits 2, 3, then 1, which equals codEvento, so it is rejected. The walk ends
	 * when a step has no entry in the map or a null EXECAPOS.
	 */
	private void validaExecutarApos(DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		BigDecimal diaExec = vo.asBigDecimal("DIAEXEC"); 
		BigDecimal codEvento = vo.asBigDecimal("CODEVENTO"); 

        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql(" 	CODEVENTO, ");
        query.appendSql(" 	EXECAPOS ");
        query.appendSql(" FROM ");
        query.appendSql("    TGFECB ");
        query.appendSql(" WHERE ");
        query.appendSql("    CODREGUA = :CODREGUA ");
        // A null day needs IS NULL, since an equality test against NULL matches no row in SQL.
        if(diaExec == null) {
        	query.appendSql(" AND DIAEXEC IS NULL");
        }else {
        	query.appendSql("  AND DIAEXEC = :DIAEXEC ");
        }
        // Excludes the event being saved so its stored row does not enter the chain.
        query.appendSql("    AND CODEVENTO <> :CODEVENTO ");

        query.setNamedParameter("CODREGUA", vo.asBigDecimal("CODREGUA"));
        query.setNamedParameter("DIAEXEC", diaExec);
        query.setNamedParameter("CODEVENTO", codEvento);

        Map<BigDecimal, BigDecimal> eventos = new HashMap<BigDecimal, BigDecimal>();
        ResultSet rs = query.executeQuery();
        while(rs.next()) {
        	eventos.put(rs.getBigDecimal("CODEVENTO"), rs.getBigDecimal("EXECAPOS"));
        }
        
        BigDecimal dependencia = eventos.get(vo.asBigDecimal("EXECAPOS"));
        while(dependencia != null) {
        	if(codEvento.compareTo(dependencia) == 0) {
        		throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E04070", new BusinessException(
        				I18nServerSideBundle.getString("dependencianaopermitida", ReguaCobrancaVariables.class)));
        	} else {
        		dependencia = eventos.get(dependencia);	
        	}
        }
	}

	/**
	 * When no other event shares this rule and day there is nothing to run after, so EXECAPOS is
	 * cleared on the VO. Errors are printed and not rethrown, so the update continues.
	 */
	private void validaDtExec(DynamicVO vo) {
		BigDecimal diaExec = vo.asBigDecimal("DIAEXEC"); 
		BigDecimal codEvento = vo.asBigDecimal("CODEVENTO"); 

        JapeSession.SessionHandle handle = null;
        JdbcWrapper jdbc = null;
        try {
            handle = JapeSession.open();
    			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    			jdbc = dwfEntityFacade.getJdbcWrapper();


            NativeSql query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql(" 	CODEVENTO, ");
            query.appendSql(" 	EXECAPOS, ");
            query.appendSql(" 	DIAEXEC ");
            query.appendSql(" FROM ");
            query.appendSql("    TGFECB ");
            query.appendSql(" WHERE ");
            query.appendSql("    CODREGUA = :CODREGUA ");
            if(diaExec == null) {
            	query.appendSql(" AND DIAEXEC IS NULL");
            }else {
            	query.appendSql("  AND DIAEXEC = :DIAEXEC ");
            }
            query.appendSql("    AND CODEVENTO <> :CODEVENTO ");

            query.setNamedParameter("CODREGUA", vo.asBigDecimal("CODREGUA"));
            query.setNamedParameter("DIAEXEC", diaExec);
            query.setNamedParameter("CODEVENTO", codEvento);

            ResultSet rs = query.executeQuery();
            if(!rs.next()) {
            	vo.setProperty("EXECAPOS", null);
            }
				
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(handle);
		}
		
    }
}
