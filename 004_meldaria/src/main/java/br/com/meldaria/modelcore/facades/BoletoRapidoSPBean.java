/*
 * Session bean for BoletoRapido operations: it reconciles statements, invalidates boletos, returns
 * the acceptance term, generates an account credential and builds a boleto's change history. Each
 * method opens a JapeSession and closes it in finally; the two that hold a JdbcWrapper also open
 * it and close it there. invalidarBoletoRapido and criarContaBoletoRapido fail through
 * throwMGEModelExceptionRollingBack, which marks the container transaction rollback-only using the
 * context stored by setSessionContext; the other methods rethrow without marking. Replies are JDOM
 * elements appended to the response body.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.JRException;

import org.jdom.Element;

public class BoletoRapidoSPBean implements SessionBean
{
    /**
     * Set by the container in setSessionContext and used only to call setRollbackOnly before a
     * failure is rethrown.
     */
    protected SessionContext context;
	
    /**
     * Runs BoletoRapidoHelper.conciliarExtrato inside a Jape session and writes nothing to the
     * response. atualizarStatusBoletoRapido does the same, and a failure in either does not mark
     * the transaction rollback-only.
     */
    public void extratoBoletoRapido(ServiceContext ctx) throws MGEModelException
    {
		JapeSession.SessionHandle hnd = null;
		
        try
        {
            hnd = JapeSession.open();
           
            BoletoRapidoHelper.conciliarExtrato();
          
        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }
    
	public void invalidarBoletoRapido(ServiceContext ctx) throws MGEModelException
    {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
        	// This JdbcWrapper session is the one every atualizarBoleto call in the loop receives;
        	// finally closes it on every path, before the Jape session.
        	jdbc.openSession();

        	Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");           
          
            // Both attributes use the optional getters. listaIdUnico holds comma-separated IDUNICO
            // values, so "15,16" becomes the BigDecimals 15 and 16.
            String idUnicos = XMLUtils.getAttributeAsString(parameters, "listaIdUnico");
            String motivo = XMLUtils.getAttributeAsString(parameters, "motivoBaixa");
            
            // Converte a lista de IDs unicos em uma coleção de BigDecimals
            Collection<BigDecimal> lista = StringUtils.buildTokens(idUnicos, ",", new StringUtils.TokenBuilder()
            {
                public Object buildToken(String token)
                {
                    return new BigDecimal(StringUtils.getEmptyAsNull(token));
                }
            });
           
            // Only records whose SITREGBOL is C, E or P and whose IDUNICO is in the list are
            // returned. Listed ids in any other situation, or ids that don't exist, are skipped
            // without being reported individually.
            Collection<DynamicVO> boletos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("BoletoRapido", "this.SITREGBOL IN('C', 'E', 'P') AND $IN{this.IDUNICO}IN$ inCollection[0]", new Object[] {lista}));
          
      
            // When nothing matches, the registered error CORE_E06461 is thrown and follows the
            // same rollback path as any other failure.
            if(boletos.isEmpty()) {
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06461", new Exception("Nenhum boleto foi processado. Apenas boletos com situação igual a Pendente, Enviado ou Confirmado podem ser inutilizados."));            	
            }
            
            for (DynamicVO boletoVO : boletos)
            {
            	// Each match gets a history entry with its IDUNICO and NMPEDIDO, the fixed code
            	// "A" and the caller's reason, and atualizarBoleto applies it over the shared jdbc
            	// session.
            	BoletoRapidoHelper.HistoricoBoletoRapido historico = new BoletoRapidoHelper.HistoricoBoletoRapido(boletoVO.asBigDecimal("IDUNICO"), boletoVO.asBigDecimal("NMPEDIDO"), "A", motivo);
            	BoletoRapidoHelper.atualizarBoleto(jdbc, historico);
          
            }
           
        }
        catch (Exception e)
        {
            // Unlike the reconciliation and history methods, a failure here marks the transaction
            // rollback-only before rethrowing.
            throwMGEModelExceptionRollingBack(e);
        }
        finally
        {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
	
	    public void atualizarStatusBoletoRapido(ServiceContext ctx) throws MGEModelException
	    {
	        JapeSession.SessionHandle hnd = null;
	        
	        try
	        {
	            hnd = JapeSession.open();
	           
	            BoletoRapidoHelper.conciliarExtrato();
	          
	        }
	        catch (Exception e)
	        {
	        	MGEModelException.throwMe(e);
	        }
	        finally
	        {
	            JapeSession.close(hnd);
	        }
	    }
    
    
    public void getContratoBoletoRapido(ServiceContext ctx) throws MGEModelException, JRException
    {
        JapeSession.SessionHandle hnd = null;
        
        try
        {
            hnd = JapeSession.open();
            
            // The term is an HTML resource looked up through ContaBancariaSPBean rather than this
            // class.
            String termoAceite = StringUtils.loadStringFromResource(ContaBancariaSPBean.class, "ContaBancariaSPBean_termoAceitePJBank.html");
            
            Element termoElem = new Element("termo");
            // Wrapping the text in CDATA keeps the HTML markup as character data inside texto
            // instead of it being read as XML elements.
            XMLUtils.addCDATAContentElement(termoElem, "texto", termoAceite);
            ctx.getBodyElement().addContent(termoElem);
        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }
    
    public void criarContaBoletoRapido(ServiceContext ctx) throws MGEModelException, Exception
    {
        JapeSession.SessionHandle hnd = null;
        
        try
        {
            hnd = JapeSession.open();
            // The request child here is param, and its CODCTABCOINT attribute is required; the
            // text returned by gerarCredencial becomes the content of the mensagem element.
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal numConta = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CODCTABCOINT");
            Element msg = new Element("mensagem");
            msg.setText(BoletoRapidoHelper.gerarCredencial(numConta));
            ctx.getBodyElement().addContent(msg);
        }
        catch (Exception e)
        {
            throwMGEModelExceptionRollingBack(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }
    
    public void getHistoricoBoletoRapido(ServiceContext ctx) throws MGEModelException
    {
    	JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
    	try
    	{
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
        	jdbc.openSession();
    		// A LinkedHashMap keeps the groups in first-insertion order, and because the finder
    		// sorts by DTALT, the output follows DTALT order.
    		Map<Timestamp, Element> eventosMap = new LinkedHashMap<Timestamp, Element>();		
    	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	    
    	    Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nufin = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nufin");
           
    	    Timestamp dataAtual = new Timestamp(TimeUtils.getToday()); 
	 
    	    FinderWrapper finderWrapper = new FinderWrapper("BoletoRapidoHist", "this.IDUNICO = ? ", new Object[] { nufin });
			
    	    finderWrapper.setOrderBy("this.DTALT");
    	    
    	    // A MOTIVO equal to one of these keys is treated as a bundle key and translated; any
    	    // other MOTIVO is shown as stored.
    	    List<String> msgInternacionalizada = new ArrayList<String>();
    	    
    	    msgInternacionalizada.add("menssagemAltTitulo");
    	    msgInternacionalizada.add("menssagemRenegociacao");
    	    msgInternacionalizada.add("menssagemExclusao");
    	    msgInternacionalizada.add("menssagemBoletoExclusao");
    	    msgInternacionalizada.add("menssagemBaixaManual");
    	    msgInternacionalizada.add("menssagemReenviadoComAlt");
    	    msgInternacionalizada.add("menssagemBolCridado");
    	    msgInternacionalizada.add("menssagemBolCancelado");
    	    msgInternacionalizada.add("menssagemBolCanceladoJob");
    	    
    	    Collection<DynamicVO> historicos = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
    	    
		 	for (DynamicVO historico : historicos)
			{
				Timestamp dataTimeDtAlt = historico.asTimestamp("DTALT");
				Timestamp date = TimeUtils.clearTime(dataTimeDtAlt);             
	
				Element evento = new Element("evento");

				// icone and status both carry the raw SITREGBOL code, while tipo below carries the
				// label from getLabelSitboleto.
				XMLUtils.setAttibuteValue(evento, "icone", historico.asString("SITREGBOL"));
				XMLUtils.setAttibuteValue(evento, "status", historico.asString("SITREGBOL"));
				// A null MOTIVO is not among the keys, so it passes through untranslated and
				// getNullAsEmpty is applied to it. descricao and texto are built from the same
				// expression.
				XMLUtils.addCDATAContentElement(evento, "descricao", StringUtils.getNullAsEmpty(msgInternacionalizada.contains(historico.asString("MOTIVO")) ? I18nServerSideBundle.getString(historico.asString("MOTIVO"),BoletoRapidoSPBean.class) : historico.asString("MOTIVO")));
				XMLUtils.addCDATAContentElement(evento, "texto", StringUtils.getNullAsEmpty(msgInternacionalizada.contains(historico.asString("MOTIVO")) ? I18nServerSideBundle.getString(historico.asString("MOTIVO"),BoletoRapidoSPBean.class) : historico.asString("MOTIVO")));
				XMLUtils.addCDATAContentElement(evento, "tipo", BoletoRapidoHelper.getLabelSitboleto(historico.asString("SITREGBOL")));
				
				// Groups are keyed by the full DTALT timestamp, not the date from clearTime. Rows
				// stamped 10:00:00 and 10:00:01 on the same day form two etapas, while rows with
				// an identical timestamp share one.
				Element etapas = eventosMap.get(dataTimeDtAlt);
				
				if (etapas == null)
				{
					etapas = new Element("etapas");
					XMLUtils.setAttibuteValue(etapas, "farol", TimeUtils.compareOnlyDates(dataAtual, date) > 0 ? "" : "");					
					XMLUtils.setAttibuteValue(etapas, "data", TimeUtils.formataDDMMYYYYHHMMSS(dataTimeDtAlt));
					eventosMap.put(dataTimeDtAlt, etapas);					
				}

				etapas.addContent(evento);
			}
            
			Element result = new Element("result");
			// Only the etapas groups are added to result; each evento is reached through its
			// group.
			result.addContent(eventosMap.values());
			
			ctx.getBodyElement().addContent(result);
    	}
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
        	JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
	/**
	 * Marks the container transaction rollback-only and then rethrows as MGEModelException. It
	 * relies on setSessionContext having stored the context first.
	 */
	private void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException
	{
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
    /**
     * The lifecycle callbacks do nothing, since the only field is the context supplied by the
     * container.
     */
    public void ejbActivate() throws EJBException, RemoteException
    {
    }
    
    public void ejbPassivate() throws EJBException, RemoteException
    {
    } 
    
    public void ejbRemove() throws EJBException, RemoteException
    {
    }
    
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        context = ctx;
    }
	
}
