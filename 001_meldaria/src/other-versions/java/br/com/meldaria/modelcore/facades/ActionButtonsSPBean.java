/*
 * Service operations driven by a ServiceContext request body. getActions returns the actions
 * available for a resource and entity. executeScript, executeJava and executeSTP each load a
 * BotaoAcao record by actionID and build its source config with ActionsButtonLoader. Each then
 * creates the matching executor, adds operation properties to the flight recorder, and runs the
 * executor through executeAction, either directly when txManual is set or inside a JapeSession
 * transaction. Every public operation opens a JapeSession first, closes it in finally, and hands
 * any exception to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.actionbutton.ActionsButtonLoader;
import br.com.meldaria.modelcore.actionbutton.ActitonExecutor;
import br.com.meldaria.modelcore.actionbutton.JavaAction;
import br.com.meldaria.modelcore.actionbutton.ScriptAction;
import br.com.meldaria.modelcore.actionbutton.StoredProcedureAction;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * O SP expoe as seguintes operacoes :
 * 		getActions : retorna as acoes disponiveis para um servico
 * 		executeScript : Executa a acao de script
 * 
 */
public class ActionButtonsSPBean implements SessionBean
{
  private SessionContext context;

  public void ejbActivate() throws EJBException, RemoteException
  {
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
  }

  public void ejbRemove() throws EJBException, RemoteException
  {
  }

  /**
   * Recupera a lista de acoes disponiveis
   *
   * <pre>
   *  Entrada:
   *   <provider serviceID='ActionButtonsSP.getActions' resourceID='[Resource da tela ou servico]' entityName='[Nome da entidade]' accessResourceID='[Resource da tela ou servico de origem do controle de acesso]' ignoreControleAcesso='[S ou N]' />
   * </pre>
   * 
   * @param ctx
   * @throws MGEModelException 
   */
  public void getActions( ServiceContext ctx ) throws MGEModelException {
	  
	// Declared before the try so that the finally block can close whatever session open returned.
	JapeSession.SessionHandle hnd = null;
	try {
		hnd = JapeSession.open();
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element sourceElem = XMLUtils.getRequiredChild( ctx.getRequestBody() , "param" );
	
		String resourceID = XMLUtils.getAttributeAsString( sourceElem , "resourceID" );
		String entityName = XMLUtils.getAttributeAsString( sourceElem , "entityName" );
		
		//Se o atributo accessResourceId n existir, utilizar o valor do parametro resourceID
		String accessResourceID = XMLUtils.getAttributeAsString( sourceElem , "accessResourceID" );
		// Unboxed with booleanValue when it is passed to the loader below.
		Boolean ignoreControleAcesso = XMLUtils.getAttributeAsBoolean( sourceElem , "ignoreControleAcesso" );
		
		if( accessResourceID == null )
			accessResourceID = resourceID;
		
		// The element built by the loader is appended to the response body.
		ctx.getBodyElement().addContent(ActionsButtonLoader.loadActions( dwfFacade, resourceID, entityName, accessResourceID, ignoreControleAcesso.booleanValue() ) );
	}catch (Exception e) {
		MGEModelException.throwMe(e);
	}finally {
		JapeSession.close(hnd);
	}
  }
  
  /**
   * Sets the user from the request's authentication, parses the source, then executes. A failure
   * whose message matches the confirmation pattern becomes a client event plus a cancellation. A
   * success with a non-empty message sets status 2 and that message.
   */
  private void executeAction(ServiceContext ctx,ActitonExecutor executor,EntityFacade dwfFacade,Element source) throws Exception {
	  
	  	executor.setUserID( ((AuthenticationInfo)ctx.getAutentication()).getUserID() );
	  	// Must run before execute, so the executor holds the request's parameters when it runs.
	  	executor.parseSource( source , dwfFacade );
	  	
	  	//Executar a acao
	  	String sucessMessage = null;
	  	try{
	  		sucessMessage = executor.execute();
	  	}catch( Exception e ){
	  		//Verificar a string de msg de confirmacao
	  		String message = StringUtils.getNullAsEmpty( e.getMessage() ).replaceAll( "\\\\n" , "\n" );
	  		// DOTALL lets each group span the newlines made above. For
	  		// "__TITULO__T__TEXTO__M__SEQUENCIA__7__OPCAON__S__" the groups are title T, message
	  		// M, sequence 7 and showNoOption S. Group 4 matches only S or N.
	  		Matcher m = Pattern.compile( "__TITULO__(.*)__TEXTO__(.*)__SEQUENCIA__(.*)__OPCAON__(S|N)__" , Pattern.DOTALL ).matcher( message );
	  		if( m.find() ){
	  			Element event = new Element("event");
	  			event.setAttribute("sequence" , m.group(3) );
	  			event.setAttribute("showNoOption" , m.group(4));
	  			XMLUtils.addCDATAContentElement( event, "title" , m.group(1) );
	  			XMLUtils.addCDATAContentElement( event, "message" , m.group(2) );
	  			// Detaching moves the request element out of the request body and into the event.
	  			event.addContent( source.detach() );
	  			ctx.addClientEvent("br.com.meldaria.actionbutton.clientconfirm",event);
	  			// Ends the call after the event has been queued. In each caller this exception
	  			// reaches the outer catch and goes to MGEModelException.throwMe.
	  			throw new ServiceCanceledException();
	  		}
	  		
	  		// Exceptions that don't match the pattern propagate unchanged.
	  		throw e;
	  	}
	  	
	  	// An empty string is treated like null, so only a real message sets status 2.
	  	if( StringUtils.getEmptyAsNull( sucessMessage ) != null ){
	  		ctx.setStatus(2);
	  		ctx.setStatusMessage(sucessMessage);
	  	}
  }
  
  /**
   * Executa uma acao do tipo script ,
   * com a seguinte entrada :
   * 
   *<pre>
  * &lt;runScript actionID='id da acao' masterEntityName='nome da entidade pai (opcional)' >
  * </pre>
   * 
   * @param ctx
   * @throws MGEModelException 
   */
  public void executeScript( ServiceContext ctx ) throws MGEModelException {
	
    JapeSession.SessionHandle hnd = null;
    try {
    	hnd = JapeSession.open();
        
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        //Obter a acao
        Element runScriptElement = XMLUtils.getRequiredChild( ctx.getRequestBody() , "runScript" );
        // Required. It is used as the primary key of the BotaoAcao lookup below.
        BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal( runScriptElement , "actionID" );
        String masterEntity = XMLUtils.getAttributeAsString( runScriptElement , "masterEntityName" );
        
        
        DynamicVO botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] {actionID});
        
        
        //Montar o elemento source
        Element source = ActionsButtonLoader.getSource( botaoAcaoVO );

        //O tipo do script precisa ser informado
        source = XMLUtils.getRequiredChild( source.getChild("actionConfig") , "runScript" );
    	// Decides below whether executeAction runs directly or inside execWithTX.
    	boolean txManual = XMLUtils.getAttributeAsBoolean( source , "txManual" );
    	String rootEntity = XMLUtils.getRequiredAttributeAsString( source , "entityName" );
    	// The script body is the text of the runScript config element. masterEntity comes from the
    	// request and may be absent.
    	ScriptAction action = new ScriptAction( source.getText() , masterEntity , dwfFacade );
    	action.setRootEntity( rootEntity );
    	
        Map<String,Object> opInfo = new HashMap<String,Object>();
    	opInfo.put("actionID" , actionID );
    	opInfo.put("descr", botaoAcaoVO.asString("DESCRICAO") );
    	opInfo.put("txManual", txManual );
    	// Recorded before the action runs.
    	SnkFlightRecorder.getSingleton().addOperationProperty( opInfo );
    	
    	if( txManual ){
    		executeAction(ctx, action, dwfFacade, runScriptElement);
    	} else {
    		// Uses a plain TXBlock, unlike the Java and stored procedure paths, which use
    		// TXBlockRedoable.
    		hnd.execWithTX( new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					executeAction(ctx, action, dwfFacade, runScriptElement);
				}
			});
    	}
    }catch (Exception e) {
    	MGEModelException.throwMe(e);
    }finally {
    	JapeSession.close(hnd);
    }
  }

  /**
   * Same flow as executeScript, but reads the javaCall config. That config must give entityName,
   * codModulo and className, and the class to run is identified by module and class name.
   */
  public void executeJava( ServiceContext ctx ) throws MGEModelException {

      JapeSession.SessionHandle hnd = null;
      try {

          hnd = JapeSession.open();
          EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

          //Obter a acao
          Element javaCallElement = XMLUtils.getRequiredChild( ctx.getRequestBody() , "javaCall" );
          BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal( javaCallElement , "actionID" );
          String masterEntity = XMLUtils.getAttributeAsString( javaCallElement , "masterEntityName" );

          DynamicVO botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] {actionID});


          //Montar o elemento source
          Element source = ActionsButtonLoader.getSource( botaoAcaoVO );
          source = XMLUtils.getRequiredChild( source.getChild("actionConfig"), "javaCall" );
          String rootEntity = XMLUtils.getRequiredAttributeAsString( source , "entityName" );
          BigDecimal moduleID = XMLUtils.getRequiredAttributeAsBigDecimal( source, "codModulo" );
          String className = XMLUtils.getRequiredAttributeAsString( source , "className" );
          boolean txManual = XMLUtils.getAttributeAsBoolean( source , "txManual" );

          Map<String,Object> opInfo = new HashMap<String,Object>();
          opInfo.put("actionID" , actionID );
          opInfo.put("descr", botaoAcaoVO.asString("DESCRICAO") );
          opInfo.put("txManual", txManual );
          opInfo.put("class", moduleID +"@"+className );
          SnkFlightRecorder.getSingleton().addOperationProperty( opInfo );

          JavaAction action = new JavaAction( className , moduleID , masterEntity, dwfFacade );
          action.setRootEntity( rootEntity );

          if( txManual ){
              executeAction( ctx, action, dwfFacade, javaCallElement);
          } else {
              // Automatic transactions for Java actions go through a redoable block.
              executeJavaTXAutomatica(hnd, ctx, action, dwfFacade, javaCallElement);
          }
      }catch (Exception e) {
          MGEModelException.throwMe(e);
      }finally {
          JapeSession.close(hnd);
      }
  }

    /**
     * Runs executeAction in a redoable transaction. If the transaction is redone, the registered
     * hook first resets both the service context and the action, so the next attempt starts from a
     * fresh response and executor state.
     */
    private void executeJavaTXAutomatica( final JapeSession.SessionHandle hnd, final ServiceContext ctx, final JavaAction action, final EntityFacade dwfFacade, final Element javaCallElement ) throws Exception {

        hnd.execWithTX( new JapeSession.TXBlockRedoable() {
            @Override
            public void doWithTx() throws Exception {
                // Registered inside doWithTx, so the hook is set again on each attempt.
                hnd.setTxBeforeRedoAction(new Runnable() {
                    @Override
                    public void run() {
                        ctx.reset();
                        action.reset();
                    }
                });
                executeAction(ctx, action, dwfFacade, javaCallElement);
            }
        });


    }

    /**
     * Unlike the other two operations, procName and rootEntity come from the request's stpCall
     * element. The stored dbCall config supplies only refreshType and txManual.
     */
    public void executeSTP( ServiceContext ctx ) throws MGEModelException {

      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      try {
          hnd = JapeSession.open();
          EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
          // The JDBC wrapper comes from the facade. It is handed to the procedure action and
          // closed in finally.
          jdbc = dwfFacade.getJdbcWrapper();

          //Obter a acao
          Element stpCallElement = XMLUtils.getRequiredChild( ctx.getRequestBody() , "stpCall" );
          BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal( stpCallElement , "actionID" );

          DynamicVO botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[]{actionID});

          //Montar o elemento source
          Element source = ActionsButtonLoader.getSource(botaoAcaoVO);
          source = XMLUtils.getRequiredChild( source.getChild("actionConfig"), "dbCall" );

          // Copies refreshType from the stored config onto the request element. That element is
          // what executeAction parses, and it is moved into the event on the confirmation path.
          stpCallElement.setAttribute("refreshType", source.getAttributeValue("refreshType"));

          boolean txManual = XMLUtils.getAttributeAsBoolean(source, "txManual");
          String procName = XMLUtils.getRequiredAttributeAsString(stpCallElement, "procName");
          StoredProcedureAction action = new StoredProcedureAction(procName, jdbc);

          action.setRootEntity(XMLUtils.getRequiredAttributeAsString(stpCallElement, "rootEntity"));

          Map<String, Object> opInfo = new HashMap<String, Object>();
          opInfo.put("actionID", actionID);
          opInfo.put("descr", botaoAcaoVO.asString("DESCRICAO"));
          opInfo.put("txManual", txManual);
          opInfo.put("stp", procName);
          SnkFlightRecorder.getSingleton().addOperationProperty(opInfo);

          if (txManual) {
              executeAction(ctx, action, dwfFacade, stpCallElement);
          } else {
              executeSTPTXAutomatica(hnd, ctx, action, dwfFacade, stpCallElement);
          }
      }catch (Exception e) {
          MGEModelException.throwMe(e);
      }finally {
          // The JDBC session is closed before the JapeSession that was opened first.
          JdbcWrapper.closeSession(jdbc);
          JapeSession.close(hnd);
      }
  }

    /**
     * Mirrors executeJavaTXAutomatica for stored procedures. Before a redo, the hook resets the
     * context and the procedure action.
     */
    private void executeSTPTXAutomatica( final JapeSession.SessionHandle hnd, final ServiceContext ctx, final StoredProcedureAction action, final EntityFacade dwfFacade, final Element stpCallElement ) throws Exception {

        hnd.execWithTX( new JapeSession.TXBlockRedoable() {
            @Override
            public void doWithTx() throws Exception {
                hnd.setTxBeforeRedoAction(new Runnable() {
                    @Override
                    public void run() {
                        ctx.reset();
                        action.reset();
                    }
                });
                executeAction(ctx, action, dwfFacade, stpCallElement);
            }
        });


    }

    
  public ActionButtonsSPBean()
  {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
  {
      // Keeps the container-supplied context in the bean.
      this.context = ctx;
  }


}
