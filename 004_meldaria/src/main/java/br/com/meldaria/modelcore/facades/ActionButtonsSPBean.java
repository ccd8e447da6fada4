/*
 * Lists the action buttons for a screen and runs a chosen button as a script, a Java class, an
 * embedded class or a stored procedure. The script, Java and stored procedure paths share one
 * flow: open a JapeSession and a JDBC session, read the button record and its stored actionConfig,
 * check authorization for the script domain and access control, record flight-recorder properties
 * and telemetry, then run the action. The action runs through executeAction either directly or
 * inside a transaction. executeAction turns a specially formatted exception message into a client
 * confirmation event, and the redoable transaction variants reset the context and action before a
 * retry.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.actionbutton.ActionsButtonLoader;
import br.com.meldaria.modelcore.actionbutton.ActitonExecutor;
import br.com.meldaria.modelcore.actionbutton.EmbeddedAction;
import br.com.meldaria.modelcore.actionbutton.JavaAction;
import br.com.meldaria.modelcore.actionbutton.ScriptAction;
import br.com.meldaria.modelcore.actionbutton.ServerSideAction;
import br.com.meldaria.modelcore.actionbutton.StoredProcedureAction;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.devpartner.Personalizacao;
import br.com.meldaria.modelcore.devpartner.PersonalizacoesUtils;
import br.com.meldaria.modelcore.devpartner.TipoAcao;
import br.com.meldaria.modelcore.devpartner.TipoPersonalizacao;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.micromodules.DynamicActionButtonManager;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetry;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.ActionButtonsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

import org.cranberry.project.ASDXFev;
import org.jdom.Element;

/**
 * The only field is the container's session context; each service method opens and closes its own
 * sessions, so no request state lives on the bean.
 */
public class ActionButtonsSPBean implements SessionBean {

    /** javax.ejb.SessionContext. */
    private SessionContext context;

    /**
     * The lifecycle callbacks are empty because the bean holds no resources between calls.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Reads the param element's attributes, loads the matching actions through ActionsButtonLoader
     * and appends the resulting XML to the response body.
     */
    public void getActions(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element sourceElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String resourceID = XMLUtils.getAttributeAsString(sourceElem, "resourceID");
            String entityName = XMLUtils.getAttributeAsString(sourceElem, "entityName");
            String accessResourceID = XMLUtils.getAttributeAsString(sourceElem, "accessResourceID");
            Boolean ignoreControleAcesso = XMLUtils.getAttributeAsBoolean(sourceElem, "ignoreControleAcesso");
            // When no separate access resource is sent, access is checked against the screen
            // itself; for example, resourceID X with no accessResourceID loads and checks both as
            // X.
            if(accessResourceID == null)
                accessResourceID = resourceID;
            ctx.getBodyElement().addContent(ActionsButtonLoader.loadActions(dwfFacade, resourceID, entityName, accessResourceID, ignoreControleAcesso));
        } catch (Exception e) {
            // Any failure goes to MGEModelException.throwMe, and the finally block still closes
            // the session.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * This is the step shared by every run path. It sets the caller's user ID and parses the
     * request element before execute, so the action knows who runs it and with what arguments.
     */
    private void executeAction(ServiceContext ctx, ActitonExecutor executor, EntityFacade dwfFacade, Element source) throws Exception {
        executor.setUserID(((AuthenticationInfo) ctx.getAutentication()).getUserID());
        executor.parseSource(source, dwfFacade);

        String sucessMessage = null;
        try {
            sucessMessage = executor.execute();
        } catch (Exception e) {
            // A null message becomes empty so the matcher always has text. Literal backslash-n
            // sequences become real line breaks before matching, so the title and text shown to
            // the user keep their line breaks.
            String message = StringUtils.getNullAsEmpty(e.getMessage()).replaceAll("\\\\n", "\n");
            // DOTALL lets the title and text span lines. For example,
            // "__TITULO__Confirm__TEXTO__Proceed?__SEQUENCIA__1__OPCAON__N__" yields title
            // Confirm, message Proceed?, sequence 1 and showNoOption N.
            Matcher m = Pattern.compile("__TITULO__(.*)__TEXTO__(.*)__SEQUENCIA__(.*)__OPCAON__(S|N)__", Pattern.DOTALL).matcher(message);
            if (m.find()) {
                Element event = new Element("event");
                event.setAttribute("sequence", m.group(3));
                event.setAttribute("showNoOption", m.group(4));
                XMLUtils.addCDATAContentElement(event, "title", m.group(1));
                XMLUtils.addCDATAContentElement(event, "message", m.group(2));
                // The request element is moved into the event so the client gets back the exact
                // call it can resend after the user answers; detach removes it from the request
                // body.
                event.addContent(source.detach());
                ctx.addClientEvent("br.com.meldaria.actionbutton.clientconfirm", event);
                // The service is cancelled rather than failed, under code CORE_E01372. The
                // caller's catch block still sees this exception, so telemetry records it as an
                // error.
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E01372", new ServiceCanceledException());
            } else {
                // Messages without the confirmation markers propagate unchanged.
                throw e;
            }
        }

        // Only a non-empty success message sets status 2 and the message; a null or empty result
        // leaves the response status untouched.
        if ((StringUtils.getEmptyAsNull(sucessMessage) != null)) {
            ctx.setStatus(2);
            ctx.setStatusMessage(sucessMessage);
        }
    }

    /**
     * The request supplies only actionID and masterEntityName. The script text, txManual and
     * entityName come from the stored button record, while the request element itself is what
     * executeAction parses.
     */
    public void executeScript(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Personalizacao per = null;
        JdbcWrapper jdbc = null;

        CustomizationTelemetry telemetry = new CustomizationTelemetry();

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            String domain = jdbc.buildScriptDomain();

            Element runScriptElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "runScript");
            BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal(runScriptElement, "actionID");
            String masterEntity = XMLUtils.getAttributeAsString(runScriptElement, "masterEntityName");

            DynamicVO botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] {actionID});
            Element source = ActionsButtonLoader.getSource(botaoAcaoVO);

            // source is replaced by the runScript child of the stored actionConfig; if that child
            // is missing, getRequiredChild fails before anything runs.
            source = XMLUtils.getRequiredChild(source.getChild("actionConfig"), "runScript");
            boolean txManual = XMLUtils.getAttributeAsBoolean(source, "txManual");
            String rootEntity = XMLUtils.getRequiredAttributeAsString(source, "entityName");

            final ScriptAction action = new ScriptAction(source.getText(), masterEntity, dwfFacade);
            action.setRootEntity(rootEntity);

            final String descricao = botaoAcaoVO.asString("DESCRICAO");
            // per is built before the checks so that authorization or access errors are reported
            // through buildMsg with the button's description; failures before this line pass a
            // null per.
            per = new Personalizacao(descricao, TipoAcao.SCRIPT, TipoPersonalizacao.BOTAOACAO, rootEntity);

            // Authorization for the domain is checked first, then the button's access control, and
            // both happen before any script code runs.
            validateAuthorization(domain, actionID);
            ActionButtonsHelper.validateAccessControl(botaoAcaoVO);

            Map<String, Object> opInfo = new HashMap<String, Object>();
            opInfo.put("actionID", actionID);
            opInfo.put("descr", descricao);
            opInfo.put("txManual", txManual);
            SnkFlightRecorder.getSingleton().addOperationProperty(opInfo);

            // telemetry.finish(false) is reached only after a successful run; every exception path
            // calls finish(true) instead.
            telemetry.init(actionID.toString(), CustomizationTelemetryActionType.BOTAO_ACAO_JAVASCRIPT, descricao, null, rootEntity);

            // With txManual the script runs without an enclosing transaction. Otherwise it runs in
            // a plain TXBlock, not the redoable block used by the Java and stored procedure paths.
            if(txManual) {
                executeAction(ctx, action, dwfFacade, runScriptElement);
            } else {
                hnd.execWithTX(new JapeSession.TXBlock() { public void doWithTx() throws Exception { executeAction(ctx, action, dwfFacade, runScriptElement); } });
            }
            telemetry.finish(false);
        } catch (Exception e) {
            telemetry.finish(true);
            throw PersonalizacoesUtils.buildMsg(per, e);
        } finally {
            // The JapeSession is closed first and then the JDBC session, whether or not the run
            // succeeded.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Looks up the action authorizations for the script domain and checks the action ID as a
     * string. On refusal it throws a SafeException registered as CORE_E07828, whose message shows
     * the action code and the domain.
     */
    private void validateAuthorization(String domain, BigDecimal actionID) throws Exception {
        ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.action, domain);
        if(!auth.is(actionID.toString()))
            throw (SafeException) SKError.registry(TSLevel.ERROR, "CORE_E07828", new SafeException("Esta ação exige autorização pelo administrador do sistema! \n\n Código da ação: " + actionID.toString() + "\n Base: " + domain));
    }

    /**
     * Java buttons may come from the BotaoAcao table or from DynamicActionButtonManager. The
     * class, module, entity and txManual come from the stored javaCall config, and the request
     * element is passed to executeAction.
     */
    public void executeJava(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Personalizacao per = null;
        JdbcWrapper jdbc = null;

        CustomizationTelemetry telemetry = new CustomizationTelemetry();

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            String domain = jdbc.buildScriptDomain();

            Element javaCallElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "javaCall");
            BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal(javaCallElement, "actionID");
            String masterEntity = XMLUtils.getAttributeAsString(javaCallElement, "masterEntityName");

            DynamicVO botaoAcaoVO = null;

            // A negative ID selects a dynamic button: for actionID -5, ZERO.compareTo(-5) is 1, so
            // the manager is used. Zero or a positive ID is read by primary key.
            if (BigDecimal.ZERO.compareTo(actionID) > 0) {
                botaoAcaoVO = DynamicActionButtonManager.get(actionID);
            } else {
                botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] {actionID});
            }

            Element source = ActionsButtonLoader.getSource(botaoAcaoVO);

            source = XMLUtils.getRequiredChild(source.getChild("actionConfig"), "javaCall");

            final String rootEntity = XMLUtils.getRequiredAttributeAsString(source, "entityName");
            final BigDecimal moduleID = XMLUtils.getRequiredAttributeAsBigDecimal(source, "codModulo");
            final String className = XMLUtils.getRequiredAttributeAsString(source, "className");
            final boolean txManual = XMLUtils.getAttributeAsBoolean(source, "txManual");
            final String descricao = botaoAcaoVO.asString("DESCRICAO");
            per = new Personalizacao(descricao, TipoAcao.ROTINA_JAVA, TipoPersonalizacao.BOTAOACAO, rootEntity);
            per.setClasse(className);

            validateAuthorization(domain, actionID);
            ActionButtonsHelper.validateAccessControl(botaoAcaoVO);

            Map<String, Object> opInfo = new HashMap<String, Object>();
            opInfo.put("actionID", actionID);
            opInfo.put("descr", botaoAcaoVO.asString("DESCRICAO"));
            opInfo.put("txManual", txManual);
            opInfo.put("class",  moduleID + "@" + className);
            SnkFlightRecorder.getSingleton().addOperationProperty(opInfo);

            JavaAction action = new JavaAction(className, moduleID, masterEntity, dwfFacade);
            action.setRootEntity(rootEntity);
            // The property must exist and be non-null before it is cast and passed on through
            // setInstanceDelegation.
            if(botaoAcaoVO.containsProperty("INSTANCEDELEGATION") && botaoAcaoVO.getProperty("INSTANCEDELEGATION") != null){
                action.setInstanceDelegation((AcaoRotinaJava) botaoAcaoVO.getProperty("INSTANCEDELEGATION"));
            }

            //Tenta identificar a ação e colocar de forma a identificar no log de acessos
            try {
                // This failure is swallowed on purpose so that access-log tagging never blocks the
                // action; the tag has the form TSIBTA{42} for action 42.
                if (StamperHelper.hasStamper()) {
                    StamperHelper.setUpStamper(ServiceContext.getCurrent().getStamper(), "stamper.actionbutton.app", "TSIBTA{" + actionID + "}");
                }
            } catch (Exception e) {}

            // The telemetry ID joins the action and class with a pipe, e.g. 42|com.x.Acao.
            telemetry.init(actionID.toString() + "|" + className, CustomizationTelemetryActionType.BOTAO_ACAO_JAVA, descricao, className, rootEntity);

            if (txManual) {
                executeAction(ctx, action, dwfFacade, javaCallElement);
            } else {
                // An automatic transaction uses the redoable block, so a redo starts from reset
                // state.
                executeJavaTXAutomatica(hnd, ctx, action, dwfFacade, javaCallElement);
            }
            telemetry.finish(false);
        } catch (Exception e) {
            telemetry.finish(true);
            throw PersonalizacoesUtils.buildMsg(per, e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            //Remove o rastro de acao do log de acessos
            if(StamperHelper.hasStamper()&& ServiceContext.getCurrent()!=null && ServiceContext.getCurrent().getStamper()!=null)
                StamperHelper.cleanStamper(ServiceContext.getCurrent().getStamper());
        }
    }

    /**
     * Everything here comes from the embeddedCall request element. No button record is read, no
     * authorization or access check runs and no telemetry is kept, and errors go through
     * MGEModelException.throwMe rather than buildMsg.
     */
    public void execEmbeddedAction(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "embeddedCall");

            final String masterEntity = XMLUtils.getAttributeAsString(source, "masterEntityName");
            final String rootEntity = XMLUtils.getRequiredAttributeAsString(source, "entityName");
            final String className = XMLUtils.getRequiredAttributeAsString(source, "className");
            final boolean txManual = XMLUtils.getAttributeAsBoolean(source, "txManual");
            // A missing description makes the call fail before anything is recorded or run.
            final String descricao = XMLUtils.getRequiredAttributeAsString(source, "description");

            Map<String, Object> opInfo = new HashMap<String, Object>();
            opInfo.put("type", "EmbeddedAction");
            opInfo.put("descr", descricao);
            opInfo.put("txManual", txManual);
            opInfo.put("class",  className);
            SnkFlightRecorder.getSingleton().addOperationProperty(opInfo);

            EmbeddedAction action = new EmbeddedAction(className, masterEntity, dwfFacade);
            action.setRootEntity(rootEntity);

            if(txManual) {
                executeAction(ctx, action, dwfFacade, source);
            } else {
                executeJavaTXAutomatica(hnd, ctx, action, dwfFacade, source);
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The before-redo hook is registered inside doWithTx on each attempt. If the session redoes
     * the block, the context and action are reset first, so output and state from the failed
     * attempt are not carried over.
     */
    private void executeJavaTXAutomatica(final JapeSession.SessionHandle hnd, final ServiceContext ctx, final ServerSideAction action, final EntityFacade dwfFacade, final org.jdom.Element javaCallElement) throws Exception {
        hnd.execWithTX(
            new JapeSession.TXBlockRedoable() {
                public void doWithTx() throws Exception {
                    hnd.setTxBeforeRedoAction(
                        new Runnable() { public void run() { ctx.reset(); action.reset(); }}
                    );
                    executeAction(ctx, action, dwfFacade, javaCallElement);
                }
            }
        );
    }

    /**
     * The script domain is read on a short JDBC session that is closed at once. A second wrapper,
     * which this method does not open, is handed to the procedure action and closed in the finally
     * block.
     */
    public void executeSTP(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        Personalizacao per = null;
        CustomizationTelemetry telemetry = new CustomizationTelemetry();

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            String domain = null;

            try {
                jdbc.openSession();
                domain = jdbc.buildScriptDomain();
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }

            jdbc = dwfFacade.getJdbcWrapper();
            Element stpCallElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "stpCall");
            BigDecimal actionID = XMLUtils.getRequiredAttributeAsBigDecimal(stpCallElement, "actionID");

            DynamicVO botaoAcaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("BotaoAcao", new Object[] {actionID});
            Element source = ActionsButtonLoader.getSource(botaoAcaoVO);

            source = XMLUtils.getRequiredChild(source.getChild("actionConfig"), "dbCall");
            // refreshType is copied from the stored dbCall config onto the request element so it
            // travels with it into executeAction and the action's parsing.
            stpCallElement.setAttribute("refreshType", source.getAttributeValue("refreshType"));

            boolean txManual = XMLUtils.getAttributeAsBoolean(source, "txManual");

            // procName and rootEntity are read from the request element, not from the stored
            // config. Personalizacao and telemetry use the record's NOMEINSTANCIA instead.
            String procName = XMLUtils.getRequiredAttributeAsString(stpCallElement, "procName");

            final StoredProcedureAction action = new StoredProcedureAction(procName, jdbc);
            action.setRootEntity(XMLUtils.getRequiredAttributeAsString(stpCallElement, "rootEntity"));

            final String descricao = botaoAcaoVO.asString("DESCRICAO");

            per = new Personalizacao(descricao, TipoAcao.STORED_PROCEDURE, TipoPersonalizacao.BOTAOACAO, botaoAcaoVO.asString("NOMEINSTANCIA"));
            per.setProcName(procName);

            validateAuthorization(domain, actionID);
            ActionButtonsHelper.validateAccessControl(botaoAcaoVO);

            Map<String, Object> opInfo = new HashMap<String, Object>();
            opInfo.put("actionID", actionID);
            opInfo.put("descr", botaoAcaoVO.asString("DESCRICAO"));
            opInfo.put("txManual", txManual);
            opInfo.put("stp", procName);
            SnkFlightRecorder.getSingleton().addOperationProperty(opInfo);

            telemetry.init(actionID.toString(), CustomizationTelemetryActionType.BOTAO_ACAO_BD, descricao, procName, botaoAcaoVO.asString("NOMEINSTANCIA"));

            if(txManual) {
                executeAction(ctx, action, dwfFacade, stpCallElement);
            } else {
                executeSTPTXAutomatica(hnd, ctx, action, dwfFacade, stpCallElement);
            }
            telemetry.finish(false);
        } catch (Exception e) {
            telemetry.finish(true);
            throw PersonalizacoesUtils.buildMsg(per, e);
        } finally {
            // Unlike the other paths, the JDBC session is closed before the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * This is the same redoable flow as executeJavaTXAutomatica, typed to the stored procedure
     * action so it can reset that action before a redo.
     */
    private void executeSTPTXAutomatica(final JapeSession.SessionHandle hnd, final ServiceContext ctx, final StoredProcedureAction action, final EntityFacade dwfFacade, final org.jdom.Element stpCallElement) throws Exception {
        hnd.execWithTX(
            new JapeSession.TXBlockRedoable() {
                public void doWithTx() throws Exception {
                    hnd.setTxBeforeRedoAction(
                        new Runnable() { public void run() { ctx.reset(); action.reset(); } }
                    );
                    executeAction(ctx, action, dwfFacade, stpCallElement);
                }
            }
        );
    }

    /**
     * The container calls this to store the context; no other shown method reads it.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
        RemoteException {
        this.context = ctx;
    }
}
