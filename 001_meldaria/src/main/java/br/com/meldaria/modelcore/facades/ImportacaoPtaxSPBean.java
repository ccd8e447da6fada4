/*
 * Session facade for PTAX exchange-rate quotes. importarPtax walks a date range day by day through
 * ImportadorPtaxHelper and returns a text summary. The other three methods save, remove or return
 * the import configuration. Saving and removing also refresh the scheduled import job so it picks
 * up the change. Each method opens its own Jape session, and most also open a JDBC session,
 * closing both in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ImportadorPtaxHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ImportacaoPtaxSPBean implements SessionBean {
	/**
	 * Container-supplied SessionContext stored by setSessionContext. It is distinct from the
	 * ServiceContext parameters of the business methods, which shadow its name.
	 */
	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
		
	}
	
	/**
	 * Marks the container transaction for rollback before rethrowing, so the rollback takes effect
	 * even though throwMe ends the method. It is used by the save and remove methods only.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		ctx.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
	
	public void importarPtax(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
            hnd = JapeSession.open();
            // Timeout is disabled because the loop below can span many days and one helper call
            // per day.
            hnd.setCanTimeout(false);
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
		    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		    Timestamp dtIni = XMLUtils.getAttributeAsTimestamp(params, "dtIni");
		    Timestamp dtFim = XMLUtils.getAttributeAsTimestamp(params, "dtFim");
		    
		    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		    
		    StringBuffer arqImportMsg = new StringBuffer();
		    StringBuffer arqNaoImportMsg = new StringBuffer();
		    
		    ImportadorPtaxHelper importadorPtaxHelper = new ImportadorPtaxHelper();
		    
		    // The range is inclusive. With dtIni 01/03 and dtFim 03/03, the helper runs for the
		    // 1st, 2nd and 3rd, assuming getProximaDtCotacao moves forward one quote date at a
		    // time.
		    while(dtIni.compareTo(dtFim) <= 0) {
		    	// Each day has its own try block, so one failing day is recorded in
		    	// arqNaoImportMsg and the loop continues with the next date.
		    	try {
			    	boolean importou = importadorPtaxHelper.importarPtax(dwfFacade, jdbc, dtIni);
			    	
					if (importou) {
						if (arqImportMsg.length() > 0) arqImportMsg.append("\n");
						arqImportMsg.append("Cotação do dia ").append(sdf.format(dtIni)).append(".");
					}
			    	
				} catch(Exception ex) {
					if (arqNaoImportMsg.length() > 0) arqNaoImportMsg.append("\n");
					arqNaoImportMsg.append("Cotação do dia  ").append(sdf.format(dtIni)).append(".");
					arqNaoImportMsg.append("\nErro: ").append(ex.getMessage());
				} finally {
					// Advancing in finally guarantees progress after an exception as well; without
					// it a failing day would repeat forever.
					dtIni = ImportadorPtaxHelper.getProximaDtCotacao(dtIni);
		    	}
		    }
		    
		    // Called after the loop regardless of how many days succeeded or failed.
		    importadorPtaxHelper.atualizarUltExecucao();
		    
		    StringBuffer msg = new StringBuffer();
		    // Both buffers are empty only when every day returned false and none threw. The
		    // message lists the two cases the helper reports as false.
		    if (arqImportMsg.length() <= 0 && arqNaoImportMsg.length() <= 0) {
		    	msg.append("Nenhuma importação foi realizada:");
		    	msg.append("\n\n").append("1 - Não existe configuração de moeda para efetuar a importação.");
		    	msg.append("\n").append("2 - Ou já existe uma cotação para o período de importação selecionado e a opção \"Substituir cotação existente\" está desmarcada.");
		    } else {
		    	if (arqImportMsg.length() > 0) {
		    		msg.append("Importações realizadas com sucesso:");
		    		msg.append("\n").append(arqImportMsg.toString());
		    	}
		    	
		    	if (arqNaoImportMsg.length() > 0) {
		    		// A blank line separates the success block from the error block only when both
		    		// are present.
		    		if (msg.length() > 0) msg.append("\n\n");
		    		msg.append("Importações com erro:");
		    		msg.append("\n").append(arqNaoImportMsg.toString());
		    	}
		    }
		    
		    Element importElem = new Element("importacao");
		    XMLUtils.addCDATAContentElement(importElem, "resumo", msg.toString());
	        ctx.getBodyElement().addContent(importElem);
	        
        } catch (Exception e) {
        	// Unlike the configuration methods, failures here are rethrown without marking the
        	// transaction for rollback.
        	MGEModelException.throwMe(e);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
	}
	
	public void salvarConfiguracaoPtax(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
		    Element ptaxElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "ptax");
		    ImportadorPtaxHelper importadorPtaxHelper = new ImportadorPtaxHelper();
		    importadorPtaxHelper.salvarConfiguracao(ptaxElem);
		    // The internal job is refreshed only after the configuration is saved, so it reloads
		    // the new settings.
		    ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.IMPORTACAO_PTAX.intValue()));
	        
        } catch (Exception e) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
	}
	
	public void removerConfiguracaoPtax(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // The configuration is stored under a fixed key with code zero, so there is a single
            // PTAX configuration.
            ConfigUtils.deleteConfig(dwfFacade, BigDecimal.ZERO, "br.com.meldaria.configuracao.importacao.ptax.CONFIG");
            // The helper's cache is cleared after the delete, so later reads do not return the
            // removed configuration.
            ImportadorPtaxHelper.invalidateCache();
            ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.IMPORTACAO_PTAX.intValue()));
	        
        } catch (Exception e) {
        	throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
	}
	
	public void getConfiguracaoPtax(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
		    ImportadorPtaxHelper importadorPtaxHelper = new ImportadorPtaxHelper();
		    JsonObject result = importadorPtaxHelper.buildConfiguracaoPtaxAsJson();
	        // When the helper returns null, no JSON response is set and the reply body stays
	        // empty.
	        if(result != null) ctx.setJsonResponse(result);
	        
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        } finally {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
	}
}
