/*
 * Checks whether the database's character set (Oracle dialect) or collation (any other dialect) is
 * one the system expects, and keeps a single AvisoSistema warning identified by SYS_CHARSET in
 * step with the result. executar opens a Jape session and a JDBC session, reads the setting with
 * one native query, and deletes the warning when the setting matches. When it does not match,
 * executar creates the warning unless one already exists. The jaRodou flag limits a completed
 * check to one per instance, and both sessions are closed in the finally block whatever happens.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;

/**
 * Classe que gera aviso sobre a codificação de caracteres do db
 *
 */
public class DBCharsetAviso implements IAvisoSistema {

    /**
     * The same identifier drives both the finder used for deletion and the IDENTIFICADOR of a
     * created record, so removal and creation always target the same warnings.
     */
    private final  String ID_AVISO = "SYS_CHARSET";    
    /**
     * Set only after the whole check finishes without an exception, so a failed run is retried on
     * the next call; nothing resets it afterwards.
     */
    private boolean jaRodou;
    
	/* (non-Javadoc)
     * @see br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema#executar()
     */
    @Override
    public void executar() throws Exception {

	    if(jaRodou)
	    	return;
	    
    	JapeSession.SessionHandle hndl = null;
    	JdbcWrapper jdbc = null;
        
    	
    	try {
    		hndl = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The JDBC session opened here is released in the finally block by
            // JdbcWrapper.closeSession, even when the query below throws.
            jdbc.openSession();
            
            FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?",new Object[]{ID_AVISO});
            // dialeto 0 = Oracle
            boolean oracle = jdbc.getDialect() == 0;
            // Starts false so that an empty result, a NULL value or an unrecognised name all lead
            // to the warning branch.
            boolean defaultCharset = false;
            
            NativeSql sqlBbEncod = new NativeSql(jdbc);
            if(oracle){
            	sqlBbEncod.appendSql("SELECT VALUE FROM V$NLS_PARAMETERS WHERE PARAMETER ='NLS_CHARACTERSET'");
            }else{
            	// DATABASEPROPERTYEX and DB_NAME are SQL Server functions, so for non-Oracle
            	// dialects the collation name of the current database is read instead of a
            	// character set.
            	sqlBbEncod.appendSql("SELECT CAST(DATABASEPROPERTYEX(DB_NAME(), 'COLLATION') AS VARCHAR)");
            }
            
            String dbEncod = null;
            ResultSet rsDBEncod = sqlBbEncod.executeQuery();
            if(rsDBEncod.next()){
            	dbEncod = rsDBEncod.getString(1);
            	
            	if(dbEncod != null){
	            	if(oracle){
	            		// Comparison ignores case, so a value such as "we8iso8859p1" is also
	            		// accepted.
	            		if("WE8MSWIN1252".equalsIgnoreCase(dbEncod) || "WE8ISO8859P1".equalsIgnoreCase(dbEncod)){
	            			defaultCharset = true;
	            		}
	            	}else{
	            		// The collation is uppercased and searched for in the semicolon-separated
	            		// list, e.g. "Latin1_General_CI_AI" becomes "LATIN1_GENERAL_CI_AI", which
	            		// the list contains.
	            		if("SQL_LATIN1_GENERAL_CP850_CI_AI;SQL_LATIN1_GENERAL_CP1_CI_AS;LATIN1_GENERAL_CI_AI".contains(dbEncod.toUpperCase())){
	            			defaultCharset = true;
	            		}
	            	}
            	}
            }
            
            if(defaultCharset){
            	// Deleting on a match makes an earlier warning disappear once the database has
            	// been reconfigured.
            	dwfFacade.removeByCriteria(finderAviso);
            }else{
            	String titulo = null;
            	StringBuilder descricaoHtml = new StringBuilder();
            	
            	if(oracle){
            		titulo = "Base de dados não está configurada com o character set padrão do sistema.";

                    // dbEncod is still null when the query returned no row or a NULL value, so the
                    // text reports that the setting could not be read.
                    if(dbEncod == null)
                    	descricaoHtml.append("Não foi possível obter a configuração de character set da base de dados");
                    else{
                    	descricaoHtml.append("A base de dados está configurada com o caracter set '");
                    	descricaoHtml.append(dbEncod);
                    	descricaoHtml.append("'");
                    }
                    descricaoHtml.append(", deveria estar configurada com o character set 'WE8MSWIN1252' ou 'WE8ISO8859P1'.");
                    
                    descricaoHtml.append("<br/>A utilização de um character set inadequado pode ocasionar graves problemas de inconsistência de dados, fazendo com que as informações sejam armazenadas e exibidas incorretamente, principalmente caracteres de acentuação.");
            	}else{
            		titulo = "Base de dados não está configurada com a collation padrão do sistema.";

                    if(dbEncod == null)
                    	descricaoHtml.append("Não foi possível obter a 'collation' da base de dados");
                    else{
                    	descricaoHtml.append("A base de dados está configurada com a collation '");
                    	descricaoHtml.append(dbEncod);
                    	descricaoHtml.append("'");
                    }
                    descricaoHtml.append(", deveria estar configurada com a collation 'Latin1_General_CI_AI'.");
                    
                    descricaoHtml.append("<br/>A utilização de uma collation inadequada pode ocasionar graves problemas de inconsistência de dados, fazendo com que as informações sejam armazenadas e exibidas incorretamente, principalmente caracteres de acentuação.");
            	}
            	
            	String solucaoHtml = "Notifique o DBA responsável e/ou o administrador do sistema para que a base de dados seja configurada corretamente.";
            	
            	DynamicVO localeVO = null;
            	
            	// A failed lookup is swallowed and leaves localeVO null, which falls through to
            	// creating a new warning.
            	try{
                	Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
                	
                	if(avisos.size() > 0)
                		localeVO = avisos.iterator().next();
            	}
            	catch (Exception e) 
            	{
            		// ignora, o aviso é criado abaixo
            	}
            	
	            // An existing warning is kept unchanged, so its title and description are not
	            // refreshed even if the detected setting has changed since it was written.
	            if(localeVO == null){
		            localeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
		    		localeVO.setProperty("TITULO", titulo);
		    		localeVO.setProperty("DESCRICAO", descricaoHtml.toString());
		    		localeVO.setProperty("SOLUCAO", solucaoHtml);
		    		localeVO.setProperty("TIPO", "S");
		    		localeVO.setProperty("IDENTIFICADOR", ID_AVISO);
		    		localeVO.setProperty("IMPORTANCIA", Importancia.ALTA.getValue());
		    		dwfFacade.createEntity("AvisoSistema", (EntityVO) localeVO);
	            }
            }
            
            // Reached only on the normal path; any exception above leaves the flag false.
            jaRodou = true;
    	}finally {
			JapeSession.close(hndl);
			JdbcWrapper.closeSession(jdbc);
		}
    }

}
