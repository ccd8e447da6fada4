/*
 * Deletes old rows from the TSIOBCLOG processing log, either for one user, for all users whose
 * saved preference selects automatic cleanup, or after asking the client. The retention period
 * comes from the parameter mgefin.periodo.para.manter.log.processamento.retorno. A missing, zero
 * or negative period stops every deleting path. Preferences are XML stored in a CLOB of TSICFG
 * under one key. They are read through QUERY_PREFERENCIAS and parsed by getClobToElemt, and a
 * tipoLimpezaLog child equal to "M" marks a user for automatic cleanup. verificarLimpezaLog drives
 * the interactive case: it reads the user's answer from a session property, then returns, deletes,
 * or queues a client event and cancels the service call.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

public class LogOcorrenciaBancariaUtils {

	private static final String PREF_PROCESSAMENTO_ARQUIVO_RETORNO = "br.com.meldaria.processamento.arquivo.retorno";
	/**
	 * Passing -1 as CODUSU makes the OR condition true for every row, so all users' preferences
	 * under CHAVE are returned; any other value selects that user only.
	 */
	private static final String QUERY_PREFERENCIAS = "SELECT CODUSU, CONFIG FROM TSICFG WHERE TIPO = 'T' AND CHAVE = :CHAVE AND (:CODUSU = -1 OR CODUSU = :CODUSU)";
    /**
     * Name of the client event used both to check that the client handles the question and to send
     * it.
     */
    private static final String LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT = "br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno";
    
    // Recebe um usuario por parametro e, caso nao seja nulo, limpa o log conforme a quantidade de dias configurada
    public static void limparLogPorUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
    	if (codUsu != null) {
    		Collection<BigDecimal> usuarios = new ArrayList<BigDecimal>();
    		usuarios.add(codUsu);
    		limparLog(jdbc, usuarios);
    	}
	}

	// Limpa o log dos usuarios configurados com a limpeza 'Remover regs + recentes automatico'; com a quantidade de dias vazia ou menor/igual a zero nao limpara o log, caso contrario limpara pelos dias
	public static void limparLogPorConfiguracaoUsuario(JdbcWrapper jdbc) throws Exception {
		limparLog(jdbc, getUsuarios(jdbc));
	}

	/**
	 * Does nothing for an empty user list or a period of zero or less, so both public entry points
	 * can call it unconditionally.
	 */
	private static void limparLog(JdbcWrapper jdbc, Collection<BigDecimal> usuarios) throws Exception {
		if (!usuarios.isEmpty()) {
    		BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero ((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno"));
            if (periodoArmazenagemLog.intValue() > 0) {
            	NativeSql sqlSelect = null;
            	NativeSql sqlDelete = null;
            	ResultSet rs = null;
            	jdbc.setQueryTimeout( 15*60 ); // MAX 15 minutos de timeout;
            	try {
            		sqlSelect = new NativeSql( jdbc );
                        // First phase: collects the log numbers of non-null NUOBCLOG rows whose
                        // DATOCORRENCIA is at or before dbDate() minus the period. With a period
                        // of 30, a row dated 40 before now qualifies and one dated 10 before does
                        // not.
                        sqlSelect.appendSql(" SELECT DISTINCT NUOBCLOG FROM TSIOBCLOG");
        				sqlSelect.appendSql(" WHERE");
        				sqlSelect.appendSql("    NUOBCLOG IS NOT NULL ");
        				sqlSelect.appendSql("    AND DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
        				sqlSelect.appendSql("    AND " + SQLUtils.buildINClauseByValues("CODUSU", usuarios, 1000, false));
                        sqlSelect.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
                        rs = sqlSelect.executeQuery();
                        
                        sqlDelete = new NativeSql( jdbc );
                        sqlDelete.appendSql(" DELETE FROM TSIOBCLOG");
                        sqlDelete.appendSql(" WHERE NUOBCLOG = :NUOBCLOG");
                        // The one DELETE statement is reused for every log number, and its
                        // parameters are cleared before each new value is bound.
                        sqlDelete.setReuseStatements( true );
                        while ( rs.next() ) {
                            sqlDelete.cleanParameters();
                                // Deleting by NUOBCLOG alone removes every row with that number,
                                // whatever its date or user.
                                sqlDelete.setNamedParameter("NUOBCLOG", rs.getBigDecimal("NUOBCLOG"));
                                sqlDelete.executeUpdate();
                        }
                        
                        // Second phase reuses the same NativeSql with a fresh buffer, deleting
                        // rows without a log number that match the same date and user filter.
                        sqlDelete.resetSqlBuf();
                        sqlDelete.appendSql(" DELETE TSIOBCLOG "); 
                        sqlDelete.appendSql(" WHERE");
                        sqlDelete.appendSql("    NUOBCLOG IS NULL ");
                        sqlDelete.appendSql("    AND DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
                        sqlDelete.appendSql("    AND " + SQLUtils.buildINClauseByValues("CODUSU", usuarios, 1000, false));
                        sqlDelete.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
                        sqlDelete.executeUpdate(); 
                } finally {
                        // Released in reverse order of creation, and also when a query or delete
                        // throws.
                        JdbcUtils.closeResultSet( rs );
                        NativeSql.releaseResources( sqlDelete );
        			NativeSql.releaseResources( sqlSelect );
                }
            }
        }
	}

	/**
	 * Acts only when the user is non-null, a JapeSession exists and the current client has
	 * registered the cleanup event; otherwise it returns without touching the log.
	 */
	public static void verificarLimpezaLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        boolean clientEventIsRegistered = ServiceContext.getCurrent() != null && ServiceContext.getCurrent().clientEventIsRegistered(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT);
        if (codUsu != null && JapeSession.hasCurrentSession() && clientEventIsRegistered){
        	BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero ((BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno"));
        	// The user's answer to a previous prompt: "S" deletes now, "N" skips, and any other
        	// value, including none, falls through to the checks below.
        	String limparAgora = JapeSession.getPropertyAsString("br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno.limpar.agora");
            
            // Sem periodo para manter configurado ou o usuario optou por nao limpar o log
            if( periodoArmazenagemLog.intValue() <= 0 || "N".equals( limparAgora ) )
                return;
            else if("S".equals( limparAgora ) )
            	limparLogPorUsuario(jdbc, codUsu);
            else {
                boolean perguntarUsuario = !manterRegMaisRecentesAutomaticamente(jdbc, codUsu); // Para verificar se a configuracao do usuario possui a opcao de limpar log automaticamente de acordo com o X dias de configuracao
            	
                // The database is queried for old rows only when the user is not set to automatic
                // cleanup.
                if ( perguntarUsuario )
                	perguntarUsuario = isNecessitaLimparLog(jdbc, codUsu); // Para verificar se a tabela de log possui registros com data menor ou igual ao período que o usuario quer manter o log

                if ( perguntarUsuario && periodoArmazenagemLog.intValue() > 0 ){
                    // The event carries the retention period so the client can show it; the
                    // SKError-registered ServiceCanceledException then aborts the current service
                    // call with code CORE_E05190.
                    Element eventElement = new Element("event");
                    XMLUtils.addContentElement(eventElement, "PERMANTPROCRET", periodoArmazenagemLog);
                    ServiceContext.getCurrent().addClientEvent(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT, eventElement);
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E05190", new ServiceCanceledException());
                }
            }
        }
    }

	/**
	 * True as soon as the query returns one row for this user dated at or before dbDate() minus
	 * the period, whatever its NUOBCLOG.
	 */
	private static boolean isNecessitaLimparLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		// Reads the period parameter again instead of receiving it from the caller.
		BigDecimal periodoArmazenagemLog = BigDecimalUtil.getValueOrZero( (BigDecimal) MGECoreParameter.getParameter( "mgefin.periodo.para.manter.log.processamento.retorno" ) );
		NativeSql sql = null;
		try {
			sql = new NativeSql( jdbc );
			sql.appendSql( " SELECT 1 FROM TSIOBCLOG" );
			sql.appendSql( " WHERE" );
			sql.appendSql( "    DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)" );
			sql.appendSql( "    AND CODUSU = :CODUSU" );
			sql.setNamedParameter( "PERMANTPROCRET", periodoArmazenagemLog );
			sql.setNamedParameter( "CODUSU", codUsu );
			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				if ( rs.next() )
					return true;
			} finally {
				JdbcUtils.closeResultSet( rs );
			}
		} finally {
			NativeSql.releaseResources( sql );
		}
		return false;
	}

	private static boolean manterRegMaisRecentesAutomaticamente(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql( jdbc );
			sql.appendSql( QUERY_PREFERENCIAS );
			sql.setNamedParameter( "CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO );
			sql.setNamedParameter( "CODUSU", codUsu );
			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				// Only the first returned row is used.
				if ( rs.next() ) {
					Element config = getClobToElemt( rs, "CONFIG" );
					if ( config != null ) {
						String tipoLimpezaLog = XMLUtils.getContentChildAsString( config,"tipoLimpezaLog" );
						// Returns false when there is no preference row, no CONFIG, or an empty
						// tipoLimpezaLog; any other non-empty value besides "M" also yields false.
						if ( StringUtils.getEmptyAsNull( tipoLimpezaLog ) != null )
							return "M".equals( tipoLimpezaLog ); 
					}
				}
			} finally {
				JdbcUtils.closeResultSet( rs );
			}
		} finally {
			NativeSql.releaseResources( sql );
		}
		return false;
	}

	private static Collection<BigDecimal> getUsuarios(JdbcWrapper jdbc) throws Exception {
		Collection<BigDecimal> usuarios = new ArrayList<BigDecimal>();
		NativeSql sql = null;
		try {
			sql = new NativeSql( jdbc );
			sql.appendSql( QUERY_PREFERENCIAS );
			sql.setNamedParameter( "CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO );
			// -1 selects every user's preference row (see QUERY_PREFERENCIAS).
			sql.setNamedParameter( "CODUSU", BigDecimal.ONE.negate() );
			ResultSet rs = null;
			try {
				rs = sql.executeQuery();
				while ( rs.next() ) {
					Element config = getClobToElemt( rs, "CONFIG" );
					if ( config != null ) {
						// Users whose CONFIG is null or whose tipoLimpezaLog is not "M" are left
						// out, so the result may be empty and limparLog then does nothing.
						boolean manterAutRegMaisRecentes = "M".equals( XMLUtils.getContentChildAsString( config, "tipoLimpezaLog" ));
						if ( manterAutRegMaisRecentes )
							usuarios.add( rs.getBigDecimal( "CODUSU" ) ); 
					}
				}
			} finally {
				JdbcUtils.closeResultSet( rs );
			}
		} finally {
			NativeSql.releaseResources( sql );
		}
		return usuarios;
	}

	/**
	 * Returns null for a null CLOB; otherwise reads the CLOB in one call into an array sized by
	 * its length.
	 */
	private static Element getClobToElemt(ResultSet rs, String fieldName) throws Exception {
		Clob clob = rs.getClob( fieldName );
		if ( clob != null ) {
			char[] value = null;
			if ( clob != null ) {
				Reader reader = clob.getCharacterStream();
				value = new char[(int) clob.length()];
				int charsReaden = reader.read( value );
				// Raises CORE_E05191 when some characters were read but their count differs from
				// the CLOB length.
				if (charsReaden > 0 && charsReaden != (int) clob.length())
					throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E05191", new Exception( "Erro ao ler coluna CLOB (larg: " + clob.length() + ", lidos:" + charsReaden + ")."));
				Document doc = XMLUtils.buildDocumentFromString( new String(value));
				// Detaching the root lets the caller use the Element without its Document.
				return doc.detachRootElement();
			}
		}
		return null;
	}

}
