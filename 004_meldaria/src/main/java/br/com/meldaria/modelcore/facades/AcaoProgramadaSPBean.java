/*
 * Session bean that serves XML requests about database stored procedures and pluggable action
 * modules. Each public method reads a required child element of the request body, writes any reply
 * as content of the response body, and passes failures to MGEModelException.throwMe. Module
 * behaviour comes from a class named by the element's interfaceName attribute, which newInstanceOf
 * loads reflectively as either a ContextoAcaoProgramada or a CustomPanel. The three procedure
 * methods open a JapeSession, take a JdbcWrapper from the DWF facade, and close both in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.custompanel.CustomPanel;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.modules.ExternalModulesUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.util.Map;

import org.jdom.Element;

public class AcaoProgramadaSPBean implements javax.ejb.SessionBean
{
  private javax.ejb.SessionContext context;
  
  public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {}
  
  public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {}
  
  public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {}
  
  /**
   * Reads the dbCall element and lets the module context named there derive the procedure name and
   * its source stub. It then hands both to DBObjectImporter.createProcedure on the DWF connection.
   */
  public void createStoredProcedure(ServiceContext ctx)
    throws MGEModelException
  {
    JdbcWrapper jdbc = null;
    JapeSession.SessionHandle hnd = null;
    
    try {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      
      jdbc = dwfFacade.getJdbcWrapper();
      
      hnd = JapeSession.open();
      
      Element actElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dbCall");
      
      ContextoAcaoProgramada contexto = getContexto(actElem);
      
      String procName = contexto.getProcName(actElem, dwfFacade);
      
      DBObjectImporter.createProcedure(procName, 
        contexto.getProcedureStub(dwfFacade, procName, actElem), jdbc);
    } catch (Exception e) {
      // Any failure goes to throwMe, including a missing dbCall, an unloadable interfaceName
      // class, or a stub or creation error, and the finally block still releases the connection
      // and the session.
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  private ContextoAcaoProgramada getContexto(Element node) throws Exception
  {
    return newInstanceOf(node, ContextoAcaoProgramada.class);
  }
  
  private CustomPanel getContextoCustomPanel(Element node) throws Exception {
    return newInstanceOf(node, CustomPanel.class);
  }
  
  /**
   * Loads the class named by interfaceName through this class's loader without initializing it
   * yet. asSubclass then rejects a class that is not a subtype of type with a ClassCastException.
   * newInstance builds the object through its public no-arg constructor, which also triggers class
   * initialization.
   */
  private static <T> T newInstanceOf(Element node, Class<T> type) throws Exception {
    Class<?> clazz = Class.forName(
      XMLUtils.getAttributeAsString(node, "interfaceName"), false, AcaoProgramadaSPBean.class.getClassLoader());
    return clazz.asSubclass(type).newInstance();
  }
  
  /**
   * Answers whether the procedure named by the action element's procName exists. The answer is
   * written back onto that same element, which is returned in the response.
   */
  public void procedureExists(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      Element actElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "action");
      String procName = XMLUtils.getRequiredAttributeAsString(actElem, "procName");
      // The name is upper-cased before the lookup, so a request for "myproc" checks "MYPROC".
      XMLUtils.setAttibuteValue(actElem, "procedureExists", DBObjectImporter.procedureExists(procName.toUpperCase(), jdbc));
      // The element must be detached from the request first, because JDOM refuses to add an
      // element that still has a parent.
      ctx.getBodyElement().addContent(actElem.detach());
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Drops the procedure named by procName, upper-cased the same way as in procedureExists. Nothing
   * is written to the response.
   */
  public void dropStoredProcedure(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      
      Element actElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "action");
      String procName = XMLUtils.getRequiredAttributeAsString(actElem, "procName");
      DBObjectImporter.dropProcedure(procName.toUpperCase(), jdbc);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Lists the actions of a module and returns them together with the short name of the interface
   * they belong to.
   */
  public void getAcoesModulo(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try
    {
      Element modulo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "modulo");
      String useCustomPanel = XMLUtils.getAttributeAsString(modulo, "customPanel");
      
      Class<?> clazz = null;
      
      // Only the exact value "S" selects a CustomPanel. Any other value, or no attribute at all,
      // selects a ContextoAcaoProgramada, and both supply the interface to search.
      if ("S".equals(useCustomPanel)) {
        CustomPanel customPanel = getContextoCustomPanel(modulo);
        clazz = customPanel.getInterfaceToSearch();
      } else {
        ContextoAcaoProgramada contextoAcao = getContexto(modulo);
        clazz = contextoAcao.getInterfaceToSearch();
      }
      
      String name = clazz.getName();
      Element actions = ExternalModulesUtils.getActionsForModule(hnd, ctx, clazz);
      // Keeps only the simple class name. For "x.y.Acoes", lastIndexOf finds the last dot and the
      // result is "Acoes", while a name without a dot gives -1 + 1 = 0 and is kept whole.
      XMLUtils.setAttibuteValue(actions, "interfaceName", name.substring(name.lastIndexOf(".") + 1));
      ctx.getBodyElement().addContent(actions);
    }
    catch (Exception e) {
      e.printStackTrace();
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Turns the language map of the script module's context into one linguagem child per entry, with
   * the key in data and the mapped value in value. Children follow the map's key iteration order.
   */
  public void getLinguagensToScript(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try
    {
      Element script = XMLUtils.getRequiredChild(ctx.getRequestBody(), "script");
      
      ContextoAcaoProgramada contexto = getContexto(script);
      Map<String,String> linguagensMap = contexto.getLinguagensToScript();
      
      Element linguagens = new Element("linguagens");
      
      // A null map still produces an empty linguagens element, so a successful call always adds
      // one to the response.
      if (linguagensMap != null)
      {
        for (String data : linguagensMap.keySet()) {
          Element linguagemElem = new Element("linguagem");
          XMLUtils.setAttibuteValue(linguagemElem, "data", data);
          XMLUtils.setAttibuteValue(linguagemElem, "value", (String)linguagensMap.get(data));
          linguagens.addContent(linguagemElem);
        }
      }
      
      ctx.getBodyElement().addContent(linguagens);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JapeSession.close(hnd);
    }
  }
  
  public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException
  {
    this.context = ctx;
  }
}
