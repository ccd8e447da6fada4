/*
 * Serves the report viewer's remote calls as an EJB session bean. Most public methods read their
 * arguments from the ServiceContext's XML request body and open a JapeSession. They then read or
 * change report entities through the DWF entity facade, append result elements to the response
 * body, and close the session in a finally block. The calls fall into groups: listing reports for
 * an entity instance or screen resource through getVORelatorios, and managing report schedules and
 * their recipients, rendered by buildAgendamentoInXML. Other groups render a report or stored file
 * into a SessionFile kept in the HTTP session under a generated key, store and check report source
 * files, and validate recipient queries. Methods that write mark the container transaction
 * rollback-only through the SessionContext handed to setSessionContext, so the container must call
 * that first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.OpenProperties;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.RelatorioVO;
import br.com.meldaria.modelcore.facades.LimpadorArquivosTemporariosJobBean.TempFileUtil;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.snkstore.SSIReportExporter;
import br.com.meldaria.modelcore.snkstore.app.ArmazenamentoAPP;
import br.com.meldaria.modelcore.snkstore.model.APPDTO;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper.ParametroRelatorio;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AsyncAction.AsyncTask;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.Report.LifeCycleAdapter;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Sessionbean criado para proporcionar o acesso aos metodos dos servicos
 * do visualizador de relatorios.
 */
public class VisualizadorRelatoriosSPBean implements SessionBean {

    /**
     * Set by the container in setSessionContext; it is read only to call setRollbackOnly in the
     * catch blocks of the writing methods (removerAgendamento, clonarAgendamento,
     * executarAgendamentoManual, salvarAgendamento, exportPdfToDB, atualizarArquivos), so a failed
     * write undoes the whole transaction.
     */
    private SessionContext sessionContext;

    /**
     * {@inheritDoc}
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ejbPassivate() throws EJBException, RemoteException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ejbRemove() throws EJBException, RemoteException {

    }

    /**
     * Obtem os agendamentos de um determinado relatorio
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getAgendamentos(ServiceContext ctx) throws MGEModelException {
        // Declared outside the try so the finally block can close whatever session was opened,
        // even when reading the request fails.
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            // The report number is mandatory here; a bad or absent attribute ends in the catch
            // below and is rethrown as a model exception.
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NURFE");

            // Every schedule row of the report is fetched; an empty result still produces an empty
            // agendamentos element, so the client always receives the container.
            FinderWrapper finder = new FinderWrapper("AgendamentoRelatorioFormatado", "this.NURFE = ?",
                    new Object[]{nuRfe});
            Collection<DynamicVO> agendamentos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

            Element agendamentosElem = new Element("agendamentos");
            for (DynamicVO agendamento : agendamentos) {
                agendamentosElem.addContent(buildAgendamentoInXML(agendamento));
            }

            ctx.getBodyElement().addContent(agendamentosElem);

        } catch (Exception e) {
            // Read-only call, so no rollback is requested; any checked or unchecked exception is
            // funneled through MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Obtem todos os relatorios disponiveis para uma determinada instancia informada.
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getRelatoriosDisponiveisPorInstancia(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        // Kept outside the try so finally can close the JDBC session after the existence queries
        // run inside the loop.
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            Element instanciaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "instancia");
            String nomeInstancia = XMLUtils.getRequiredAttributeAsString(instanciaElem, "nome");
            // Optional; when present, getVORelatorios also returns the reports bound to that
            // screen id, appended after the reports bound to the instance.
            String resourceID = XMLUtils.getAttributeAsString(instanciaElem, "resourceID");

            Map<String, Object> pkValues = null;
            // Each pk child is expected as an element with a name attribute and the key value as
            // its text; these identify the record the filter expressions are tested against.
            List<Element> pksElem = instanciaElem.getChildren("pk");
            if ((pksElem != null) && (!pksElem.isEmpty())) {

                // For the StandAloneEntity instance the pk children are ignored, so pkValues stays
                // null and the filter expression is evaluated without any key restriction.
                if (!"StandAloneEntity".equals(nomeInstancia)) {
                    Map<String, String> pkStrValues = new HashMap<String, String>();
                    for (Element pkElem : pksElem) {
                        String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
                        String value = pkElem.getText();

                        if (value != null) {
                            pkStrValues.put(pkName, value);
                        }
                    }

                    // The DAO first turns the textual key values into a typed primary key and then
                    // into a property map of column name to typed value, which become bound
                    // parameters below; if no pk value had text, pkValues stays null.
                    if (!pkStrValues.isEmpty()) {
                        EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(nomeInstancia);
                        EntityPrimaryKey entityPK = entityDAO.buildPrimaryKeyFromPKValues(pkStrValues);

                        pkValues = entityDAO.buildPropertyMapFromPK(entityPK);
                    }
                }

            }

            // Builds the key restriction and its parameters in the same loop so the placeholders
            // and the values keep the same order; for example, the map {CODPARC=10} yields
            // "this.CODPARC = ?" with params [10], and two keys are joined with " AND ".
            StringBuffer pkWhere = new StringBuffer();
            Collection<Object> params = new ArrayList<Object>();
            if (pkValues != null) {
                for (Entry<String, Object> pk : pkValues.entrySet()) {
                    pkWhere.append((pkWhere.length() > 0) ? " AND " : "");
                    pkWhere.append("this.").append(pk.getKey());
                    pkWhere.append(" = ?");

                    params.add(pk.getValue());
                }
            }

            Element relatoriosElem = new Element("relatorios");
            Collection<DynamicVO> relatorios = getVORelatorios(dwfEntityFacade, nomeInstancia, resourceID);
            for (DynamicVO relatorioVO : relatorios) {

                // A report with no instance filter expression (null or empty) is shown for every
                // record; only reports with an expression need the database check below.
                String expFiltroInstancia = StringUtils.getEmptyAsNull(relatorioVO.asString("EXPFILTROINSTANCIA"));
                boolean included = (expFiltroInstancia == null);

                if (!included) {
                    // The expression is wrapped in parentheses so an OR inside it cannot escape
                    // the key restriction: "this.CODPARC = ?" plus "A OR B" becomes "this.CODPARC
                    // = ? AND (A OR B)"; with no key it is just "(A OR B)".
                    StringBuffer where = new StringBuffer();

                    if (pkWhere.length() > 0) {
                        where.append(pkWhere.toString());
                        where.append(" AND ");
                    }

                    where.append("(").append(expFiltroInstancia).append(")");

                    // The finder only carries the where text and values here; the entity DAO
                    // compiles them into SQL from/where fragments and a parameter collection used
                    // by the hand-built query.
                    FinderWrapper finder = new FinderWrapper(nomeInstancia, where.toString(), params.toArray());
                    finder.setMaxResults(1);

                    EntityDAO entityDao = DataDictionaryUtils.getDao(nomeInstancia, dwfEntityFacade);
                    EntityDAO.CompiledCriteria crit = entityDao.buildCompiledCriteria(finder.getWhere(), finder.getValues());

                    NativeSql query = new NativeSql(jdbc);
                    EntityMetaData em = entityDao.getEntity();

                    // Produces "SELECT 1 FROM <main table><joins> WHERE <compiled where>", a pure
                    // existence test against the entity's main table; null fragments are replaced
                    // by empty strings.
                    query.appendSql(" SELECT 1 FROM ");
                    query.appendSql(em.getEntityObject(em.getMainObject()).getTable());
                    query.appendSql(StringUtils.getNullAsEmpty(crit.getFrom())).appendSql(" WHERE ");
                    query.appendSql(StringUtils.getNullAsEmpty(crit.getWhere()));

                    Collection paramValues = crit.getParams();

                    // Parameters are bound only when the compiled criteria produced any.
                    if (paramValues != null) {
                        query.addParameter(paramValues);
                    }

                    // The report is included when the record matches the filter, that is, when the
                    // query returns at least one row.
                    included = query.executeQuery().next();
                }

                if (included) {
                    // Each visible report is returned with its number as nuRfe and its DESCRICAO
                    // as label.
                    Element relatorioElem = new Element("relatorio");
                    XMLUtils.addAttributeElement(relatorioElem, "nuRfe", relatorioVO.asBigDecimal("NURFE"));
                    XMLUtils.addAttributeElement(relatorioElem, "label", relatorioVO.asString("DESCRICAO"));

                    relatoriosElem.addContent(relatorioElem);
                }
            }

            ctx.getBodyElement().addContent(relatoriosElem);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The JDBC session is closed before the Jape session is released.
            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
        }

    }

    /**
     * Obtem a lista de destinatarios para agendamento de envio de relatorios
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getDestinatarios(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            String filtro = XMLUtils.getAttributeAsString(criterio, "FILTRO");

            // Upper-casing the filter matches the UPPER(this.NOMECON) comparison in the finder; a
            // missing FILTRO attribute becomes an empty string.
            filtro = (filtro != null) ? filtro.toUpperCase() : "";

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // Only active recipients (ATIVO = 'S') are listed, filtered on the contact name.
            FinderWrapper finder = new FinderWrapper("MSDDestinatario",
                    "this.ATIVO = 'S' AND UPPER(this.NOMECON) LIKE '%?%'", new Object[]{filtro});
            // The result size is capped by the parameter
            // mgecore.agendamento.relatorio.dest.pagesize, so the list works as a single page.
            finder.setMaxResults(MGECoreParameter.getParameterAsInt("mgecore.agendamento.relatorio.dest.pagesize"));
            Collection<DynamicVO> destinatarios = dwfFacade.findByDynamicFinderAsVO(finder);

            Element destinatariosElem = new Element("destinatarios");
            for (DynamicVO destinatarioVO : destinatarios) {
                Element destinatarioElem = new Element("destinatario");

                // CODDEST carries the contact's CODCON, the key that salvarAgendamento later
                // stores as the recipient of a schedule.
                XMLUtils.addContentElement(destinatarioElem, "CODDEST", destinatarioVO.getProperty("CODCON"));
                XMLUtils.addContentElement(destinatarioElem, "NOMEDEST", montaIdentificacaoDestinatario(destinatarioVO));

                destinatariosElem.addContent(destinatarioElem);
            }

            ctx.getBodyElement().addContent(destinatariosElem);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Obtem a lista de destinatarios configurados para um determinado agendamento
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getDestinatariosDefinidos(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            // Both attributes are optional; when either is missing (a schedule not yet saved), an
            // empty destinatarios element is returned without querying.
            BigDecimal nuRfe = XMLUtils.getAttributeAsBigDecimal(criterio, "NURFE");
            BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(criterio, "SEQUENCIA");

            Element destinatariosElem = new Element("destinatarios");
            hnd = JapeSession.open();

            if ((nuRfe != null) && (sequencia != null)) {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                FinderWrapper finder = new FinderWrapper("DestinatarioRelatorioFormatado",
                        "this.NURFE = ? AND this.SEQUENCIA = ?", new Object[]{nuRfe, sequencia});
                Collection<DynamicVO> destinatarios = dwfFacade.findByDynamicFinderAsVO(finder);

                for (DynamicVO destinatarioVO : destinatarios) {
                    Element destinatarioElem = new Element("destinatario");
                    // Each stored recipient row refers to its contact through the MSDDestinatario
                    // property; the code and the label are read from that contact, not from the
                    // link row.
                    DynamicVO msdDestinatarioVO = (DynamicVO) destinatarioVO.getProperty("MSDDestinatario");

                    XMLUtils.addContentElement(destinatarioElem, "CODDEST", msdDestinatarioVO.getProperty("CODCON"));
                    XMLUtils.addContentElement(destinatarioElem, "NOMEDEST",
                            montaIdentificacaoDestinatario(msdDestinatarioVO));

                    destinatariosElem.addContent(destinatarioElem);
                }
            }

            ctx.getBodyElement().addContent(destinatariosElem);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the label "NOMECON - EMAIL", or just NOMECON when EMAIL is null or empty; for
     * example, name "X" and email "y" give "X - y".
     */
    private String montaIdentificacaoDestinatario(DynamicVO destinatarioVO) {
        String email = (StringUtils.getEmptyAsNull(destinatarioVO.asString("EMAIL")) == null) ? ""
                : " - " + destinatarioVO.asString("EMAIL");

        StringBuffer buff = new StringBuffer();

        buff.append(destinatarioVO.asString("NOMECON"));
        buff.append(email);

        return buff.toString();
    }

    /**
     * Obtem a data e hora atual do servidor no formato dd/MM/yyyy HH:mm
     *
     * @param ctx
     */
    public void getDthoraServidor(ServiceContext ctx) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe; the
        // time is rendered in the server's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Element dtHoraServerElem = new Element("dtHoraServer");
        dtHoraServerElem.addContent(df.format(new Date()));

        ctx.getBodyElement().addContent(dtHoraServerElem);
    }

    /**
     * Recebe o nome da entidade e retorna a lista de relatorios padrao para ela
     */
    public void getRelatoriosPorEntidade(ServiceContext ctx) throws Exception {

        // Unlike most methods, there is no catch here, so exceptions reach the caller as thrown;
        // the session is still closed in finally.
        Element entityElement = ctx.getRequestBody().getChild("entity");
        String entityName = XMLUtils.getRequiredAttributeAsString(entityElement, "name");
        String resourceID = XMLUtils.getAttributeAsString(entityElement, "resourceID");

        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Collection<DynamicVO> reports = getVORelatorios(EntityFacadeFactory.getDWFFacade(), entityName, resourceID);
            // When no report is found, nothing is added to the response body rather than an empty
            // reports element.
            if (!reports.isEmpty()) {
                Element reportsElement = new Element("reports");
                for (DynamicVO reportVO : reports) {
                    Element reportElement = new Element("report");
                    // This method answers with id and description attributes, while
                    // getRelatoriosPorResourceID answers with nuRfe and label.
                    reportElement.setAttribute("id", reportVO.getProperty("NURFE").toString());
                    reportElement.setAttribute("description", (String) reportVO.getProperty("DESCRICAO"));
                    reportsElement.addContent(reportElement);
                }
                ctx.getBodyElement().addContent(reportsElement);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs up to two finders and concatenates their results, instance matches first, then screen
     * matches; a null argument skips its finder, so with both null the result is an empty list.
     */
    private Collection<DynamicVO> getVORelatorios(EntityFacade dwfFacade, String nomeInstancia, String resourceID) throws Exception {
        Collection<DynamicVO> relatorios = new ArrayList<DynamicVO>();

        if (nomeInstancia != null) {
            // The instance name is resolved to its NUINSTANCIA through a subquery on TDDINS, so
            // the caller never needs the numeric id.
            FinderWrapper finder = new FinderWrapper("Relatorio",
                    "this.NUINSTANCIA = (SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?)",
                    new Object[]{nomeInstancia});

            for (DynamicVO vo : (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder)) {
                relatorios.add(vo);
            }

        }

        if (resourceID != null) {
            // Reports linked to a screen are found by their IDTELA column holding the resource id.
            FinderWrapper finder = new FinderWrapper("Relatorio", "this.IDTELA = ?", new Object[]{resourceID});

            for (DynamicVO vo : (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder)) {
                relatorios.add(vo);
            }

        }

        return relatorios;
    }

    /**
     * Recebe o resourceID e retorna a lista de relatorios padrao para ele
     */
    public void getRelatoriosPorResourceID(ServiceContext ctx) throws Exception {

        // Passing null as the instance to getVORelatorios limits the search to reports bound to
        // this screen id.
        Element entityElement = ctx.getRequestBody().getChild("resourceID");
        String id = XMLUtils.getRequiredAttributeAsString(entityElement, "id");

        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Collection<DynamicVO> reports = getVORelatorios(EntityFacadeFactory.getDWFFacade(), null, id);
            if (!reports.isEmpty()) {
                Element reportsElement = new Element("reports");
                for (DynamicVO reportVO : reports) {
                    Element reportElement = new Element("report");
                    reportElement.setAttribute("nuRfe", reportVO.getProperty("NURFE").toString());
                    reportElement.setAttribute("label", (String) reportVO.getProperty("DESCRICAO"));
                    reportsElement.addContent(reportElement);
                }
                ctx.getBodyElement().addContent(reportsElement);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Remove o agendamento informado e retorna a lista de agendamento restantes
     * para aquele relatorio
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void removerAgendamento(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            Element agendamento = XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "NURFE");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "SEQUENCIA");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // The schedule is removed by its composite key (NURFE, SEQUENCIA); the remaining
            // schedules are then re-read in the same session so the response reflects the removal.
            dwfFacade.removeEntity("AgendamentoRelatorioFormatado", new Object[]{nuRfe, sequencia});

            FinderWrapper finder = new FinderWrapper("AgendamentoRelatorioFormatado", "this.NURFE = ?",
                    new Object[]{nuRfe});

            Collection<DynamicVO> agendamentos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

            Element agendamentosElem = new Element("agendamentos");
            for (DynamicVO agendamentoVO : agendamentos) {
                agendamentosElem.addContent(buildAgendamentoInXML(agendamentoVO));
            }

            ctx.getBodyElement().addContent(agendamentosElem);

        } catch (Exception e) {
            // Marks the transaction for rollback so a removal that succeeded before a later
            // failure is not committed.
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Clona o agendamento informado
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void clonarAgendamento(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            Element agendamento = XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "NURFE");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "SEQUENCIA");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // The original schedule is loaded by its composite key; it is also the source of the
            // recipients copied at the end.
            DynamicVO oldAgendamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "AgendamentoRelatorioFormatado", new Object[]{nuRfe, sequencia});

            // The clone has its SEQUENCIA cleared before creation; the value read back from the
            // created entity becomes the clone's sequence.
            DynamicVO agendamentoVO = oldAgendamentoVO.buildClone();
            agendamentoVO.setProperty("SEQUENCIA", null);

            PersistentLocalEntity agendamentoEntity = dwfFacade.createEntity("AgendamentoRelatorioFormatado",
                    (EntityVO) agendamentoVO);

            // The value object is re-read from the entity so later steps see the fields as
            // persisted, including the new key.
            agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();

            BigDecimal novaSequencia = ((DynamicVO) agendamentoEntity.getValueObject()).asBigDecimal("SEQUENCIA");

            // The AGENDAMENTO column holds the schedule configuration as XML whose root carries a
            // sequencia attribute; the clone inherited the old value, so it is rewritten with the
            // new one. An empty or null configuration skips this step.
            String configAgendamentoSource = StringUtils.getEmptyAsNull((String) agendamentoVO.getProperty("AGENDAMENTO"));

            if (configAgendamentoSource != null) {
                InputSource input = new InputSource(new StringReader(configAgendamentoSource));
                SAXBuilder sax = new SAXBuilder();
                // The parser is told not to resolve external general or parameter entities while
                // reading the stored XML.
                sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document document = sax.build(input);

                // The root is cloned so it is detached from the parsed document before being
                // changed and serialized on its own.
                Element agendamentoXML = (Element) document.getRootElement().clone();
                XMLUtils.setAttibuteValue(agendamentoXML, "sequencia", novaSequencia);

                XMLOutputter xout = new XMLOutputter();
                agendamentoVO.setProperty("AGENDAMENTO", xout.outputString(agendamentoXML));
                // Writes the corrected XML back and re-reads the value object so the key used for
                // the recipients comes from the stored entity.
                agendamentoEntity.setValueObject((EntityVO) agendamentoVO);

                agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
            }

            // Recipients come from the original schedule's collection; each is rekeyed to the
            // clone's NURFE and SEQUENCIA and created as a new row, leaving the original's
            // recipients untouched.
            Collection<DynamicVO> destinatarios = oldAgendamentoVO.asCollection("DestinatarioRelatorioFormatado");
            for (DynamicVO destinatarioVO : destinatarios) {
                destinatarioVO.setProperty("NURFE", agendamentoVO.asBigDecimal("NURFE"));
                destinatarioVO.setProperty("SEQUENCIA", agendamentoVO.asBigDecimal("SEQUENCIA"));

                dwfFacade.createEntity("DestinatarioRelatorioFormatado", (EntityVO) destinatarioVO);
            }

        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Executa manualmente um agendamento.
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void executarAgendamentoManual(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        OpenProperties op = new OpenProperties();
        // When the system property skw.datasource.report is set, the session maps the java:/MGEDS
        // data source to it, so the report runs against that data source; the properties are built
        // before the try.
        String mainDSName = System.getProperty("skw.datasource.report");

        if (mainDSName != null) {
            op.addDataSourceTranslation("java:/MGEDS", mainDSName);
        }

        try {
            hnd = JapeSession.open(op);

            Element agendamento = XMLUtils.getRequiredChild(ctx.getRequestBody(), "agendamento");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "NURFE");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(agendamento, "SEQUENCIA");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            DynamicVO agendamentoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
                    "AgendamentoRelatorioFormatado", new Object[]{nuRfe, sequencia});

            // Sends the schedule's report immediately, stamped with the current time, through the
            // same helper used for scheduled runs; a failure marks the transaction for rollback.
            AgendamentoRelatorioHelper.enviarRelatorio(new Timestamp(System.currentTimeMillis()), dwfFacade,
                    agendamentoVO, nuRfe, true);

        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Obtem a lista de parametros de um determinado relatorio
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void requisitarParametros(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        // Defaults to "N" (a regular report); the attribute is only read when present, and any
        // value other than "N" follows the app branch.
        String isApp = "N";
        try {
            Element relatorioElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
            if (relatorioElement.getAttribute("isApp") != null) {
                isApp = XMLUtils.getRequiredAttributeAsString(relatorioElement, "isApp");
            }
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The JDBC session is opened explicitly because the helper receives this wrapper for
            // its queries; it is closed in finally after the Jape session.
            jdbc.openSession();

            Element parametrosElement;
            if ("N".equals(isApp)) {
                BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "nuRfe");
                parametrosElement = AgendamentoRelatorioHelper.getParameterList(nuRfe, dwfFacade, jdbc);
            } else {
                BigDecimal nuApp = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "nuApp");
                // The app number is handed to the helper before getParameterList is called with
                // the same number; keep that order.
                AgendamentoRelatorioHelper.setNuApp(nuApp);
                parametrosElement = AgendamentoRelatorioHelper.getParameterList(nuApp, dwfFacade, jdbc);
            }

            ctx.getBodyElement().addContent(parametrosElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Salva um agendamento do relatorio
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void salvarAgendamento(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            hnd = JapeSession.open();

            Element dadosElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dados");
            Element agendamentoElem = XMLUtils.getRequiredChild(dadosElement, "agendamento");

            // Obtem o numero do relatorio
            BigDecimal numeroRelatorioFormatado = XMLUtils.getRequiredContentAsBigDecimal(XMLUtils.getRequiredChild(
                    dadosElement, "NURFE"));

            // Obtem a sequencia
            BigDecimal sequencia = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(dadosElement, "SEQUENCIA"));

            // Obtem a data hora de inicio
            Timestamp dataHoraInicio = XMLUtils.getContentAsTimeStamp(XMLUtils.getRequiredChild(dadosElement, "DHINI"));

            // Obtem a data hora fim
            Timestamp dataHoraFim = XMLUtils.getContentAsTimeStamp(XMLUtils.getRequiredChild(dadosElement, "DHFIM"));

            // Obtem atributo execução única
            String execUnica = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(dadosElement, "EXECUNICA"));

            // DESCRICAO is required, while the e-mail template, subject and message children are
            // optional and may be absent.
            String descricao = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(dadosElement, "DESCRICAO"));
            String arquivoModeloEMail = XMLUtils.getContentAsString(dadosElement.getChild("ARQMODEMAIL"));
            String assunto = XMLUtils.getContentAsString(dadosElement.getChild("EMAILASSUNTO"));
            String emailMsg = XMLUtils.getContentAsString(dadosElement.getChild("EMAILMSG"));

            // The responsible user and the SMTP server are optional and are stored as null when
            // missing.
            BigDecimal codusuario = XMLUtils.getContentAsBigDecimal(XMLUtils.getChild(dadosElement, "CODUSU"));

            BigDecimal codSmtp = XMLUtils.getContentAsBigDecimal(XMLUtils.getChild(dadosElement, "CODSMTP"));

            // Destinatarios sao obrigatorios apenas quando o agendamento nao usa sql
            Collection<Element> destinatarios = null;

            // When the schedule defines no sql content, the recipients list is mandatory; with
            // sql, destinatarios stays null and no recipient rows are created.
            if (XMLUtils.getContentAsString(agendamentoElem.getChild("sql")) == null) {
                destinatarios = XMLUtils.getRequiredChild(dadosElement, "destinatarios").getChildren();
            }

            DynamicVO agendamentoVO = null;
            PersistentLocalEntity agendamentoEntity = null;

            // A missing SEQUENCIA means a new schedule: it is created first so its sequence is
            // known, and that sequence is written into the agendamento element before the element
            // is serialized into AGENDAMENTO further down.
            if (sequencia == null) {
                // Cria uma instancia do agendamento do relatorio
                agendamentoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AgendamentoRelatorioFormatado");
                agendamentoVO.setProperty("NURFE", numeroRelatorioFormatado);
                agendamentoVO.setProperty("DHINI", dataHoraInicio);
                agendamentoVO.setProperty("DHFIM", dataHoraFim);

                // Persiste a entidade
                agendamentoEntity = dwfFacade.createEntity("AgendamentoRelatorioFormatado", (EntityVO) agendamentoVO);
                agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();

                sequencia = agendamentoVO.asBigDecimal("SEQUENCIA");

                XMLUtils.setAttibuteValue(agendamentoElem, "sequencia", sequencia);
            } else {
                // Obtemos o agendamento atual
                agendamentoEntity = dwfFacade.findEntityByPrimaryKey("AgendamentoRelatorioFormatado", new Object[]{
                        numeroRelatorioFormatado, sequencia});

                // Remove os destinatarios antigos
                dwfFacade.removeByCriteria(new FinderWrapper("DestinatarioRelatorioFormatado",
                        "this.NURFE = ? AND this.SEQUENCIA = ?", new Object[]{numeroRelatorioFormatado, sequencia}));
            }

            // Set in the session before the entity is written below, so code running during this
            // save in the same session can read it.
            JapeSession.putProperty("viz.rel.show.error.on.date.conflict", true);

            XMLOutputter xout = new XMLOutputter();

            // Atualiza os dados do agendamento
            agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
            // The whole agendamento element of the request, including any sequence set above, is
            // stored as the schedule configuration XML.
            agendamentoVO.setProperty("AGENDAMENTO", xout.outputString(agendamentoElem));
            agendamentoVO.setProperty("DHINI", dataHoraInicio);
            agendamentoVO.setProperty("DHFIM", dataHoraFim);
            agendamentoVO.setProperty("EXECUNICA", execUnica);
            agendamentoVO.setProperty("DESCRICAO", descricao);
            agendamentoVO.setProperty("ARQMODEMAIL", arquivoModeloEMail);

            // Testa se a mensagem do e-mail está vazia
            if (!StringUtils.isEmpty(emailMsg)) {
                StringBuffer buff = new StringBuffer();

                buff.append("<EMAIL>");
                buff.append("<ASSUNTO>");
                buff.append(assunto);
                buff.append("</ASSUNTO>");
                buff.append("<MSG>");
                buff.append(emailMsg);
                buff.append("</MSG>");
                buff.append("</EMAIL>");

                agendamentoVO.setProperty("EMAILMANUAL", buff.toString().toCharArray());
                agendamentoVO.setProperty("ARQMODEMAIL", null);
            } else {
                // Without a manual message, EMAILMANUAL is cleared and the template file given
                // above is kept.
                agendamentoVO.setProperty("EMAILMANUAL", null);
            }

            agendamentoVO.setProperty("CODUSURESP", codusuario);
            agendamentoVO.setProperty("CODSMTP", codSmtp);

            // The schedule is written before the recipients are created; the response gets the
            // schedule XML built from the same value object.
            agendamentoEntity.setValueObject((EntityVO) agendamentoVO);
            ctx.getBodyElement().addContent(buildAgendamentoInXML(agendamentoVO));

            if (destinatarios != null) {
                for (Element destinatario : destinatarios) {
                    // Each recipient element's CODDEST becomes one DestinatarioRelatorioFormatado
                    // row keyed by report number, sequence and contact code.
                    BigDecimal codigoDestinatario = XMLUtils.getContentAsBigDecimal(XMLUtils.getRequiredChild(
                            destinatario, "CODDEST"));

                    // Cria uma instancia do destinatario para o agendamento do relatorio
                    DynamicVO destinatarioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("DestinatarioRelatorioFormatado");
                    destinatarioVO.setProperty("NURFE", numeroRelatorioFormatado);
                    destinatarioVO.setProperty("SEQUENCIA", sequencia);
                    destinatarioVO.setProperty("CODCON", codigoDestinatario);

                    dwfFacade.createEntity("DestinatarioRelatorioFormatado", (EntityVO) destinatarioVO);
                }
            }
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Metodo de setSessionContext
     *
     * @param ctx
     * @throws EJBException
     * @throws RemoteException
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        // Stored for the rollback calls of the writing methods.
        this.sessionContext = ctx;
    }

    /**
     * Metodo que salva um relatorio em formato PDF na entidade TGFArquivoPdf.
     */
    public void exportPdfToDB(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            BigDecimal nurfe = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "nurfe");
            String tipo = XMLUtils.getRequiredAttributeAsString(parametros, "tipo");
            String chave = XMLUtils.getRequiredAttributeAsString(parametros, "chave");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "sequencia");
            byte[] pdfBytes = null;
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            List<ParametroRelatorio> lstParam = new ArrayList<ParametroRelatorio>();
            // The key must have at least three ':'-separated parts: our-number, bank code and bank
            // account code; "123:1:5" gives PNOSSONUM "123", PCODBCO 1 and PCODCTABCOINT 5, and
            // extra parts are ignored.
            Scanner parser = new Scanner(chave);
            parser.useDelimiter(":");
            try {
                String nossoNum = parser.next();
                String codBcoStr = parser.next();
                String codCtaBcoStr = parser.next();
                BigDecimal codBco = new BigDecimal(codBcoStr);
                BigDecimal codCtaBco = new BigDecimal(codCtaBcoStr);

                lstParam.add(new ParametroRelatorio("PNOSSONUM", String.class.getName(), nossoNum));
                lstParam.add(new ParametroRelatorio("PCODBCO", BigDecimal.class.getName(), codBco));
                lstParam.add(new ParametroRelatorio("PCODCTABCOINT", BigDecimal.class.getName(), codCtaBco));
            } catch (NoSuchElementException e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03333", new IllegalArgumentException(
                        "O parâmetro 'chave' não foi enviado corretamente."));
            } catch (NumberFormatException e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03333", new IllegalArgumentException(
                        "O parâmetro 'chave' não foi enviado corretamente."));
            }

            // The type and sequence are passed to the report as PTIPO and PSEQUENCIA next to the
            // three values taken from the key.
            lstParam.add(new ParametroRelatorio("PTIPO", String.class.getName(), tipo));
            lstParam.add(new ParametroRelatorio("PSEQUENCIA", BigDecimal.class.getName(), sequencia));

            // Renders the report with these parameters on behalf of the authenticated user and
            // returns the document bytes.
            pdfBytes = AgendamentoRelatorioHelper.getPrintableReport(nurfe, lstParam,
                    ((AuthenticationInfo) ctx.getAutentication()).getUserID(), dwfFacade);

            DynamicVO arquivoVO = null;
            PersistentLocalEntity entity = null;
            try {
                // Upsert by (TIPO, CHAVE, SEQUENCIA): a FinderException means no row yet, so a
                // default value object is filled with the key fields instead.
                entity = dwfFacade.findEntityByPrimaryKey("TGFArquivoPdf", new Object[]{tipo, chave, sequencia});
                arquivoVO = (DynamicVO) entity.getValueObject();
            } catch (FinderException e) {
                arquivoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TGFArquivoPdf");
                arquivoVO.setProperty("TIPO", tipo);
                arquivoVO.setProperty("CHAVE", chave);
                arquivoVO.setProperty("SEQUENCIA", sequencia);
            }
            arquivoVO.setProperty("PDFARQ", pdfBytes);

            // An existing row is updated in place; otherwise a new one is created with the
            // rendered bytes.
            if (entity != null) {
                entity.setValueObject((EntityVO) arquivoVO);
            } else {
                dwfFacade.createEntity("TGFArquivoPdf", (EntityVO) arquivoVO);
            }
        } catch (Exception e) {
            sessionContext.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void visualizarArquivo(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            Element arquivoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "arquivo");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(arquivoElement, "nuRfe");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(arquivoElement, "sequencia");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            // Looks up the stored report file by report number and sequence; no match raises
            // CORE_E03334 and with several matches the first is used.
            Collection<?> arquivos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ArquivoRelatorio",
                    "this.NURFE = ? AND this.SEQUENCIA = ?", new Object[]{nuRfe, sequencia}));

            if (arquivos.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03334", new IllegalArgumentException("Arquivo não encontrado!"));
            }

            DynamicVO arquivoVO = (DynamicVO) arquivos.iterator().next();

            // The binary column is preferred; when it is empty the text column is converted to
            // bytes with ISO-8859-1, and when both are empty the same CORE_E03334 is raised.
            byte[] data = arquivoVO.asBlob("ARQUIVOBIN");
            if (data == null) {
                char[] chars = (arquivoVO.asClob("ARQUIVO") != null) ? arquivoVO.asClob("ARQUIVO") : null;
                if (chars == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03334", new IllegalArgumentException("Arquivo não encontrado!"));
                }
                data = new String(chars).getBytes("ISO-8859-1");
            }

            // The file is kept in the HTTP session under "vRfe_" plus a generated id, and only
            // that key is returned to the client, which fetches the content with it.
            SessionFile sessionFile = SessionFile.createSessionFile(arquivoVO.asString("NOME"), "text/jrxml", data);
            String chave = "vRfe_" + UIDGenerator.getNextID();

            ctx.putHttpSessionAttribute(chave, sessionFile);

            Element chaveElement = new Element("chave");
            chaveElement.setAttribute("valor", chave);
            ctx.getBodyElement().addContent(chaveElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Visualiza um relatorio
     *
     * @param serviceCtx
     * @throws MGEModelException
     */
    public void visualizarRelatorio(ServiceContext serviceCtx) throws MGEModelException {
        SessionHandle hnd = null;

        // Only created when the report uses virtualization; it is cleaned in finally after the
        // session is closed.
        VirtualizedReportSession vrs = null;

        String isApp = "N";
        BigDecimal nuApp = null;
        BigDecimal nuRfe = null;

        Collection<APPDTO> results = null;
        APPDTO appDTO = null;
        RelatorioVO reportVO = null;

        try {
            // Same data source mapping as executarAgendamentoManual: with skw.datasource.report
            // set, java:/MGEDS is redirected to it for this session.
            String mainDSName = System.getProperty("skw.datasource.report");

            if (mainDSName != null) {
                hnd = JapeSession.open(new OpenProperties().addDataSourceTranslation("java:/MGEDS", mainDSName));
            } else {
                hnd = JapeSession.open();
            }

            // The browser user agent kept in the HTTP session is copied into the Jape session and
            // read back; it stays null when the HTTP session has none.
            if (serviceCtx.getHttpRequest().getSession().getAttribute("userAgent") != null) {
                JapeSession.putProperty("userAgent", serviceCtx.getHttpRequest().getSession().getAttribute("userAgent"));
            }
            // The compilation warning property is reset to empty before rendering; after
            // rendering, a non-empty value is returned as an aviso element.
            JapeSession.putProperty("AVISO_RELATORIO_COMPILACAO", "");

            String userAgent = (String) JapeSession.getProperty("userAgent");

            Element relatorioElement = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "relatorio");

            // The helper builds the schedule info from the relatorio element; only its first
            // parameter list is used when rendering below.
            AgendamentoRelatorioHelper.AgendamentoRelatorio agendamentoRel = AgendamentoRelatorioHelper.montaAgendamentoInfo(relatorioElement);

            Element parametrosPKElement = relatorioElement.getChild("parametrosPK");
            List<Element> othersPKsElement = relatorioElement.getChildren("othersPks");

            Map mapParamsPk = new HashMap();

            // Each parametro child becomes an entry name to typed value, the type code choosing
            // the conversion in formatByType.
            if (parametrosPKElement != null) {
                Iterator ite = parametrosPKElement.getChildren("parametro").iterator();

                while (ite.hasNext()) {
                    Element item = (Element) ite.next();

                    String nome = XMLUtils.getAttributeAsString(item, "nome");
                    String tipo = XMLUtils.getAttributeAsString(item, "tipo");
                    Object valor = formatByType(item, tipo);
                    mapParamsPk.put(nome, valor);
                }
            }

            List<Map<String, Object>> othersPks = new ArrayList<Map<String, Object>>();

            // Each othersPks element becomes one map of its pk children, giving a list of extra
            // keys passed to the renderer.
            if (othersPKsElement != null) {
                for (Object pkXml : othersPKsElement) {
                    Element elementPK = (Element) pkXml;
                    Map<String, Object> objPk = new HashMap<String, Object>();
                    for (Object fieldXml : elementPK.getChildren("pk")) {
                        Element field = (Element) fieldXml;

                        String nome = XMLUtils.getAttributeAsString(field, "nome");
                        String tipo = XMLUtils.getAttributeAsString(field, "tipo");
                        Object valor = formatByType(field, tipo);
                        objPk.put(nome, valor);
                    }
                    othersPks.add(objPk);
                }
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            if (relatorioElement.getAttribute("isApp") != null) {
                isApp = XMLUtils.getRequiredAttributeAsString(relatorioElement, "isApp");
            }

            // A regular report is loaded as RelatorioVO by its number; for an app, the first entry
            // returned for nuApp is taken and nuRfe stays null.
            if ("N".equals(isApp)) {
                nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "nuRfe");
                reportVO = (RelatorioVO) dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nuRfe},
                        RelatorioVO.class);
            } else {
                nuApp = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "nuApp");
                results = ArmazenamentoAPP.getAppByID(nuApp);
                appDTO = results.iterator().next();
            }

            // Apps are always treated as format "P" and named "relatorio"; regular reports use
            // their FORMATO and DESCRICAO.
            String formatAtr = ("N".equals(isApp)) ? reportVO.getFORMATO() : "P";
            String nomeVisualizacao = ("N".equals(isApp)) ? reportVO.getDESCRICAO() : "relatorio";
            if ("N".equals(isApp)) {
                // The monitoring operation is tagged with the report or app number and a "[report]
                // <name>" description.
                SnkFlightRecorder.getSingleton().addOperationProperty(
                        "nurfe", nuRfe,
                        "@op.description", "[report] " + nomeVisualizacao
                );
            } else {
                SnkFlightRecorder.getSingleton().addOperationProperty(
                        "nuapp", nuApp,
                        "@op.description", "[report] " + nomeVisualizacao
                );
            }

            // Commas in the view name are replaced with underscores, so "A,B" becomes "A_B".
            nomeVisualizacao = StringUtils.replaceString(nomeVisualizacao, ",", "_");

            SessionFile fileReport = null;
            // Only the first character of the format matters; a null format counts as 'P', and
            // format is true only for 'P'.
            char printFormat = (formatAtr != null) ? formatAtr.charAt(0) : 'P';
            boolean format = (printFormat == 'P');

            Report report = null;
            if ("N".equals(isApp)) {
                // The flags passed to getReport depend on the user agent containing "Electron", a
                // 'P' format and the parameter core.report.utilizar.jasper.viewer; each call gets
                // its own lifecycle listener.
                if (userAgent != null && userAgent.contains("Electron") && format
                        && MGECoreParameter.getParameterAsBoolean("core.report.utilizar.jasper.viewer")) {
                    report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, true, true, null, new ReportLifeCycleListener());
                } else {
                    report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, true, false, null, new ReportLifeCycleListener());
                }
            } else {
                // For apps, the fourth flag is true only in the Electron viewer case, the fifth is
                // always false, and the app number is passed along.
                if (userAgent != null && userAgent.contains("Electron") && format
                        && MGECoreParameter.getParameterAsBoolean("core.report.utilizar.jasper.viewer")) {
                    report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, true, false, nuApp, new ReportLifeCycleListener());
                } else {
                    report = ReportManager.getInstance().getReport(nuRfe, dwfFacade, null, false, false, nuApp, new ReportLifeCycleListener());
                }
            }

            // Virtualization is on unless the report design sets ignore.virtualization to "true";
            // when on, a virtualized session is registered and attached to the report before
            // rendering.
            boolean ignoreVirtualization = "true".equals(report.getReportDesignProperty("ignore.virtualization"));
            if (!ignoreVirtualization) {
                vrs = new VirtualizedReportSession();
                vrs.registry();
                report.setUseVirtualization(true);
                report.getVirtualData().setNomeVisualizacao(nomeVisualizacao);
                vrs.setReport(report);
            }

            // Renders with the first parameter list, the authenticated user, the key maps, the 'P'
            // flag and the app number; the bytes are used only when the session file is built from
            // them.
            byte[] bytes = AgendamentoRelatorioHelper.getPrintableReport(nuRfe,
                    (List<ParametroRelatorio>) agendamentoRel.getParametros().get(0),
                    ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID(), dwfFacade, mapParamsPk, format, othersPks, nuApp, new ReportLifeCycleListener());

            // Electron with the viewer parameter gets a file built with mode 'J'. Otherwise a
            // non-virtualized report is packaged from the rendered bytes, and a virtualized one
            // takes the file produced by its virtual data.
            if (userAgent != null && userAgent.contains("Electron") && format) {
                if (MGECoreParameter.getParameterAsBoolean("core.report.utilizar.jasper.viewer")) {
                    fileReport = report.buildReportSessionFile(nomeVisualizacao, bytes, 'J');
                } else if (ignoreVirtualization) {
                    fileReport = report.buildReportSessionFile(nomeVisualizacao, bytes);
                } else {
                    fileReport = report.getVirtualData().getFileReport();
                }
            } else if (ignoreVirtualization) {
                fileReport = report.buildReportSessionFile(nomeVisualizacao, bytes);
            } else {
                fileReport = report.getVirtualData().getFileReport();
            }

            String contentType = fileReport.getContentType();

            // The same generated key registers the file both in the HTTP session and in
            // TempFileUtil.
            String chave = "vRfe_" + UIDGenerator.getNextID();
            serviceCtx.putHttpSessionAttribute(chave, fileReport);
            // Todos os relatorios estao como passiveis de envio por e-mail
            fileReport.setCanSendViaEmail(true);

            TempFileUtil.addFile(chave, fileReport);

            String permiteExportarRelatorio;
            String permiteImprimirRelatorio;

            AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();

            // User 0 gets both permissions; a null current user id also counts as 0 through
            // getValueOrZero. Other users take PERMEXPREL and PERMIMPRIMEREL from their Usuario
            // row.
            if (auth != null && BigDecimalUtil.getValueOrZero(auth.getUserID()).intValue() == 0) {
                permiteExportarRelatorio = "S";
                permiteImprimirRelatorio = "S";
            } else {
                DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
                        new Object[]{AuthenticationInfo.getCurrent().getUserID()});

                permiteExportarRelatorio = usuarioVO.asString("PERMEXPREL");
                permiteImprimirRelatorio = usuarioVO.asString("PERMIMPRIMEREL");
            }

            Element chaveElement = new Element("chave");
            chaveElement.setAttribute("valor", chave);
            chaveElement.setAttribute("permiteExportar", permiteExportarRelatorio);
            chaveElement.setAttribute("permiteImprimir", permiteImprimirRelatorio);
            chaveElement.setAttribute("contentType", contentType);

            // The one-letter format, such as 'P', is sent so the client knows how to show the
            // file.
            if (printFormat != 0) {
                chaveElement.setAttribute("format", String.valueOf(printFormat));
            }

            if (fileReport.isCanSendViaEmail()) {
                chaveElement.setAttribute("canSendViaEmail", "S");
            }

            // The design property forceDownloadElectron adds a session flag
            // "forceDownloadElectron_" plus the key, set to "S".
            boolean forceDownloadElectron = "true".equals(report.getReportDesignProperty("forceDownloadElectron"));

            if (forceDownloadElectron) {
                serviceCtx.putHttpSessionAttribute("forceDownloadElectron_" + chave, "S");
            }
            // The access log records the report number, or the app number for apps.
            BigDecimal logNuRfe = ("N".equals(isApp)) ? nuRfe : nuApp;

            // The log user defaults to zero when the authentication cannot be read; it is copied
            // into a final variable for the anonymous task.
            BigDecimal codUsuLogado = BigDecimal.ZERO;
            try {
                codUsuLogado = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();
            } catch (Exception e) {

            }

            final BigDecimal codUsu = codUsuLogado;

            // Logging runs as an asynchronous task and swallows its own errors, so a logging
            // failure never changes the response.
            AsyncTask task = new AsyncTask("LogRelatorio", false, false);

            task.setTaskBody(new Runnable() {

                @Override
                public void run() {
                    try {
                        InspetorHelper.logRelatorio(logNuRfe, codUsu);
                    } catch (Exception e) {

                    }
                }
            });

            AsyncAction.addTask(task);

            // The warning element, when present, is added before the key element.
            String aviso = JapeSession.getPropertyAsString("AVISO_RELATORIO_COMPILACAO");

            if (StringUtils.isNotEmpty(aviso)) {
                Element avisoElement = new Element("aviso");
                avisoElement.setAttribute("message", aviso);

                serviceCtx.getBodyElement().addContent(avisoElement);
            }

            serviceCtx.getBodyElement().addContent(chaveElement);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The session is closed first, then the virtualized session is cleaned if one was
            // created.
            JapeSession.close(hnd);

            if (vrs != null) {
                vrs.clean();
            }

        }
    }

    /**
     * The type code selects the conversion by substring: "I", "F" or "T" give BigDecimal, and "D"
     * or "H" give Timestamp; anything else stays a String. Since indexOf is used, "" and "-" also
     * count as numeric, and tipo must not be null.
     */
    private Object formatByType(Element item, String tipo) {
        Object valor;
        if (("I-F-T".indexOf(tipo) > -1)) {
            valor = XMLUtils.getAttributeAsBigDecimal(item, "valor");
        } else if (("D-H").indexOf(tipo) > -1) {
            valor = XMLUtils.getAttributeAsTimestamp(item, "valor");
        } else {
            valor = XMLUtils.getAttributeAsString(item, "valor");
        }
        return valor;
    }

    /**
     * Retorna a localizacao do Relatorio no menu
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void getLocalizacaoRelatorio(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element relatorioElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal numRelatorio = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "numRel");

            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

            // Menu events are matched by exact onClick text, including the literal
            // ${mge.session.id} placeholder, so only entries launching this report number are
            // found.
            String onclick = "/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=" + numRelatorio;

            Collection eventos = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.EventoControle",
                    "eventoControle.onClick = ? ", new Object[]{onclick}));

            ArrayList<ArrayList<String>> caminhos = new ArrayList<ArrayList<String>>();

            // Each event starts a new path slot at index caminhos.size() with depth 0, walking up
            // from the event's control; the cast assumes the facade returns an ArrayList.
            for (int i = 0; i < eventos.size(); i++) {
                EventoControleVO eventoVO = (EventoControleVO) ((ArrayList) eventos).get(i);

                getDescricaoMenu(caminhos.size(), 0, caminhos, eventoVO.getNumeroControle(), coreEntityFacade);
            }

            // Paths are stored nearest parent first, so they are joined in reverse: ["B","A"] with
            // A above B gives "A->B".
            for (int i = 0; i < caminhos.size(); i++) {
                String strCaminho = null;

                for (int j = 0; j < caminhos.get(i).size(); j++) {
                    if (strCaminho == null) {
                        strCaminho = caminhos.get(i).get(j);
                    } else {
                        strCaminho = caminhos.get(i).get(j) + "->" + strCaminho;
                    }
                }

                Element caminho = new Element("caminho");
                caminho.setText(strCaminho);
                ctx.getBodyElement().addContent(caminho);
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Executar uma consulta de destinatarios de relatorios e verificar se possui
     * ao menos um dos campos exigidos (por padrao CODCON e EMAIL)
     *
     * @param ctx
     * @throws MGEModelException
     */
    public void resolverConsulta(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            Element consultaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "consulta");

            String consulta;
            // The query may come in the query attribute or as element text; with neither, nothing
            // is checked and no OK is returned.
            if (consultaElem.getAttribute("query") != null) {
                consulta = consultaElem.getAttributeValue("query");
            } else {
                consulta = XMLUtils.getContentAsString(consultaElem);
            }
            if (consulta != null) {
                hnd = JapeSession.open();
                jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbcWrapper.openSession();
                // Only the column metadata is needed, so a single row is enough.
                jdbcWrapper.setMaxRows(1);
                PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(consulta);
                pstm.executeQuery();

                ResultSetMetaData rSetMetaData = pstm.getMetaData();
                int cols = rSetMetaData.getColumnCount();
                boolean temUmCampo = false;

                String listaCampos = XMLUtils.getAttributeAsString(consultaElem, "requiredFields");

                // When requiredFields is given, the query must have exactly one column; more
                // columns raise CORE_E03337.
                if ((cols > 1) && (listaCampos != null)) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03337", new Exception(String.format("Na consulta deve existir somente a seguinte coluna: %s.", listaCampos)));
                }

                // Without requiredFields, a recipient query must contain CODCON or EMAIL.
                if (listaCampos == null) {
                    listaCampos = "CODCON, EMAIL";
                }

                // Names are split on commas, trimmed and compared case-insensitively; the search
                // stops at the first column matching any name, so "SELECT CODCON, NOME" passes on
                // CODCON.
                String[] campos = listaCampos.split(",");

                for (int i = 1; i <= cols; i++) {
                    String columnName = rSetMetaData.getColumnName(i).toUpperCase();
                    for (String reqColum : campos) {
                        temUmCampo = columnName.equals(reqColum.trim().toUpperCase());
                        if (temUmCampo) {
                            break;
                        }
                    }
                    if (temUmCampo) {
                        break;
                    }
                }

                // When no column matches any listed name, CORE_E03335 reports the accepted names.
                if (!temUmCampo) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03335", new Exception(String.format(
                            "Na consulta deve existir pelo menos uma das seguintes colunas: %s.", listaCampos)));
                }

                String fieldsToValidate;
                // The report's required fields may come as an attribute or as a child element's
                // content.
                if (consultaElem.getAttribute("reportReqFields") != null) {
                    fieldsToValidate = consultaElem.getAttributeValue("reportReqFields");
                } else {
                    fieldsToValidate = XMLUtils.getContentChildAsString(consultaElem, "reportReqFields");
                }

                if (fieldsToValidate != null) {
                    // Each entry is uppercased as written, including any spaces, and checked
                    // against the query's column names; missing ones are joined with ", ", so
                    // "CODCON,EMAIL" against a query with only CODCON reports "EMAIL".
                    String[] fields = fieldsToValidate.split(",");

                    HashMap<Integer, String> camposConsulta = new HashMap<>();

                    String camposNaoEncontrados = "";

                    // Obtem a relação de campos da Consulta
                    for (int col = 1; col <= cols; col++) {
                        String columnName = rSetMetaData.getColumnName(col).toUpperCase();

                        camposConsulta.put(col, columnName);
                    }

                    // Compara com os campos obrigatórios
                    for (String campoObrigatorio : fields) {
                        if (!camposConsulta.containsValue(campoObrigatorio.toUpperCase())) {

                            if (camposNaoEncontrados.equals("")) {
                                camposNaoEncontrados += campoObrigatorio.toUpperCase();
                            } else {
                                camposNaoEncontrados += ", " + campoObrigatorio.toUpperCase();
                            }
                        }
                    }

                    if (StringUtils.isNotEmpty(camposNaoEncontrados)) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03336", new Exception(
                                String.format("O(s) campo(s) obrigatório(s) abaixo não fora(m) encontrado(s) na cláusula SELECT: <br/><br/> %s",
                                        camposNaoEncontrados)));
                    }
                }

                // A plain OK text in the body tells the client every check passed.
                ctx.getBodyElement().addContent("OK");
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // The Jape session is closed first; the JDBC session only if it was opened, which
            // happens only when a query was given.
            JapeSession.close(hnd);
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Walks up the menu tree from nuControle: each parent link writes the parent's description at
     * depth indexdNos of path index, then recurses on that parent one level deeper. Paths are
     * stored nearest parent first.
     */
    private void getDescricaoMenu(int index, int indexdNos, ArrayList<ArrayList<String>> caminhos, BigDecimal nuControle,
                                  EntityFacade coreEntityFacade) throws Exception {

        Collection controlesFilho = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.ControleFilho",
                "controleFilho.numeroControleFilho = ?", new Object[]{nuControle}));

        for (int i = 0; i < controlesFilho.size(); i++) {
            ControleFilhoVO controleVO = (ControleFilhoVO) ((ArrayList) controlesFilho).get(i);
            String descricaoControle = controleVO.getControle().getDescricao();
            // A second or later parent starts a new branch: it moves to the next path and returns
            // to this level's depth, undoing the increment made for the previous parent.
            if (i > 0) {
                index++;
                indexdNos--;
            }

            // The new path copies the first indexdNos nodes of the previous one. For a control
            // with parents P1 and P2 that have no parents, starting at index 0 and depth 0, the
            // result is [P1] and [P2].
            if (((index > 0)) && (index == caminhos.size())) {
                ArrayList<String> nos = caminhos.get(index - 1);

                ArrayList<String> copiaNosAnteriores = new ArrayList<String>();
                for (int x = 0; x < indexdNos; x++) {
                    copiaNosAnteriores.add(x, nos.get(x));
                }
                caminhos.add(copiaNosAnteriores);
            }

            // The very first description of the whole search creates path 0; later ones insert
            // into the current path at the current depth.
            if (caminhos.size() == 0) {
                ArrayList<String> nos = new ArrayList<String>();
                nos.add(descricaoControle);
                caminhos.add(index, nos);
            } else {
                ArrayList<String> nos = caminhos.get(index);
                nos.add(indexdNos, descricaoControle);
            }

            // An inactive parent drops the whole current path and stops scanning further parents
            // of this control, so hidden menus produce no location.
            if ("N".equals(controleVO.getAtivo())) {
                caminhos.remove(index);
                break;
            } else {
                indexdNos++;
                getDescricaoMenu(index, indexdNos, caminhos, controleVO.getNumeroControle(), coreEntityFacade);
            }

        }
    }

    private Element buildAgendamentoInXML(DynamicVO agendamentoVO) throws Exception {
        Element agendamentoElement = new Element("agendamento");

        // Dates use dd/MM/yyyy HH:mm, and null start, end or next-run times are sent as empty
        // strings.
        SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        Timestamp dataHoraInicio = (Timestamp) agendamentoVO.getProperty("DHINI");
        Timestamp dataHoraFim = (Timestamp) agendamentoVO.getProperty("DHFIM");
        Timestamp proximaExecucao = (Timestamp) agendamentoVO.getProperty("PROXEXEC");

        XMLUtils.addContentElement(agendamentoElement, "NURFE", agendamentoVO.getProperty("NURFE"));
        XMLUtils.addContentElement(agendamentoElement, "SEQUENCIA", agendamentoVO.getProperty("SEQUENCIA"));
        XMLUtils.addContentElement(agendamentoElement, "DESCRICAO", agendamentoVO.getProperty("DESCRICAO"));
        XMLUtils.addContentElement(agendamentoElement, "DHINI", (dataHoraInicio != null) ? dataFormat.format(dataHoraInicio) : "");
        XMLUtils.addContentElement(agendamentoElement, "DHFIM", (dataHoraFim != null) ? dataFormat.format(dataHoraFim) : "");
        XMLUtils.addContentElement(agendamentoElement, "PROXEXEC",
                (proximaExecucao != null) ? dataFormat.format(proximaExecucao) : "");

        // EXECUNICA is normalized to S or N; any value other than "S", including null, becomes
        // "N".
        XMLUtils.addContentElement(agendamentoElement, "EXECUNICA", "S".equals(agendamentoVO.getProperty("EXECUNICA")) ? "S" : "N");
        XMLUtils.addContentElement(agendamentoElement, "ARQMODEMAIL", StringUtils.getNullAsEmpty(agendamentoVO.asString("ARQMODEMAIL")));

        // The manual e-mail is parsed back from the <EMAIL><ASSUNTO/><MSG/></EMAIL> form written
        // by salvarAgendamento, without resolving external entities.
        if (agendamentoVO.asClob("EMAILMANUAL") != null) {
            String emailManual = new String(agendamentoVO.asClob("EMAILMANUAL"));

            InputSource input = new InputSource(new StringReader(emailManual));
            SAXBuilder sax = new SAXBuilder();
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = sax.build(input);
            Element emailXML = (Element) document.getRootElement().clone();

            Element assuntoElem = emailXML.getChild("ASSUNTO");
            Element mensagemElem = emailXML.getChild("MSG");

            XMLUtils.addContentElement(agendamentoElement, "EMAILASSUNTO", assuntoElem.getValue());

            // The message is serialized with its MSG tags stripped so inner markup survives:
            // "<MSG>a <b>x</b></MSG>" becomes "a <b>x</b>".
            if (mensagemElem != null) {
                XMLOutputter oup = new XMLOutputter();
                XMLUtils.addContentElement(agendamentoElement, "EMAILMSG",
                        oup.outputString(mensagemElem).replace("<MSG>", "").replace("</MSG>", ""));
            }

        }

        XMLUtils.addContentElement(agendamentoElement, "CODSMTP", StringUtils.getNullAsEmpty(agendamentoVO.asBigDecimal("CODSMTP")));

        // The configuration element is detached so it can be added to this tree, since a JDOM
        // element may have only one parent.
        agendamentoElement.addContent(AgendamentoRelatorioHelper.getConfigAgendamento(agendamentoVO).detach());

        return agendamentoElement;
    }

    /**
     * Testa se o usuario logado possui as acessos necessarios a tela de relatorios formatados.
     *
     * @param ctx
     */
    public void testarLogin(ServiceContext ctx) {
        SessionHandle hnd = null;
        final String RESOURCEID_TELA_RELATORIOS_FORMATADOS = "br.com.meldaria.core.cfg.RelFormatados";

        BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
        boolean possuiAcessos = false;

        try {
            hnd = JapeSession.open();
            // User 0 returns without a check; the finally block still closes the session.
            if (codUsu.equals(BigDecimal.ZERO)) {
                return; // usuário do sistema
            }

            MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(
                    RESOURCEID_TELA_RELATORIOS_FORMATADOS, codUsu);

            List<String> acessosNecessarios = new ArrayList<String>();
            acessosNecessarios.add("A");
            acessosNecessarios.add("C");
            acessosNecessarios.add("E");
            acessosNecessarios.add("I");

            possuiAcessos = auth.getSiglasHasAuthorization().containsAll(acessosNecessarios);
        } catch (Exception e) {
            // Any failure while reading the permissions is reported as CORE_E03338 with the cause
            // attached.
            throw SKError.registry(TSLevel.ERROR, "CORE_E03338", new IllegalStateException(
                    "Não foi possível verificar os acessos do usuário", e));
        } finally {
            JapeSession.close(hnd);
        }

        // Checked after the session is closed; missing access raises CORE_E03339.
        if (!possuiAcessos) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03339", new IllegalStateException(
                    "O usuário não possui todos os acessos necessários na tela de relatórios formatados"));
        }
    }

    public void getReportFiles(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element relatorioElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");

            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(relatorioElement, "nuRfe");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            EntityVO reportEntity = dwfFacade.findEntityByPrimaryKeyAsVO("Relatorio", new Object[]{nuRfe});
            DynamicVO reportVO = (DynamicVO) reportEntity;

            FinderWrapper finder = new FinderWrapper("ArquivoRelatorio", "NURFE = ?", new Object[]{nuRfe});
            Collection<DynamicVO> filesVO = dwfFacade.findByDynamicFinderAsVO(finder);

            Element files = new Element("files");
            // The report's last-change time is sent so the client can compare it with its local
            // copy.
            files.setAttribute("dhalter", reportVO.getProperty("DHALTER").toString());

            for (DynamicVO vo : filesVO) {
                Element fileElement = new Element("file");
                fileElement.setAttribute("nome", vo.getProperty("NOME").toString());
                fileElement.setAttribute("sequencia", vo.getProperty("SEQUENCIA").toString());
                // Same content fallback as visualizarArquivo; the bytes are sent as Base64 text of
                // each file element.
                byte[] data = vo.asBlob("ARQUIVOBIN");
                if (data == null) {
                    char[] chars = (vo.asClob("ARQUIVO") != null) ? vo.asClob("ARQUIVO") : null;
                    if (chars == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03341", new IllegalArgumentException("Arquivo não encontrado!"));
                    }
                    data = new String(chars).getBytes("ISO-8859-1");
                }
                String file = Base64Impl.encode(data);
                fileElement.addContent(file);
                files.addContent(fileElement);
            }

            ctx.getBodyElement().addContent(files);
        } catch (Exception e) {
            // Every failure, including the CORE_E03341 raised for a file without content, is
            // rethrown as CORE_E03340.
            throw SKError.registry(TSLevel.ERROR, "CORE_E03340", new MGEModelException(e));
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void atualizarArquivos(ServiceContext context) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element relatorio = XMLUtils.getRequiredChild(context.getRequestBody(), "relatorio");

            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(relatorio, "nurfe");
            String nomeUsu = XMLUtils.getRequiredAttributeAsString(relatorio, "usuario");
            // Every child of relatorio is treated as a file: its nome attribute is the name and
            // its text the Base64 content.
            List<Element> elements = relatorio.getChildren();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entity = null;
            DynamicVO VO = null;

            // The user is found by upper-cased NOMEUSU and the first match is taken; no match
            // makes next() throw, which ends in the catch below.
            Collection<PersistentLocalEntity> usuList = dwfFacade.findByDynamicFinder(new FinderWrapper("Usuario",
                    "this.NOMEUSU = ?", new Object[]{nomeUsu.toUpperCase()}));
            entity = (PersistentLocalEntity) usuList.iterator().next();
            VO = (DynamicVO) entity.getValueObject();
            BigDecimal codUsu = (BigDecimal) VO.getProperty("CODUSU");
            entity = dwfFacade.findEntityByPrimaryKey("Relatorio", new Object[]{nuRfe});
            VO = (DynamicVO) entity.getValueObject();
            // The report is stamped with the current time and the updating user before its files
            // are replaced.
            Timestamp time = new Timestamp(Calendar.getInstance().getTimeInMillis());
            VO.setProperty("DHALTER", time);
            VO.setProperty("CODUSU", codUsu);
            entity.setValueObject((EntityVO) VO);

            // All stored files of the report are deleted and recreated from the request, so the
            // request must carry the complete set.
            FinderWrapper deleteFinder = new FinderWrapper("ArquivoRelatorio", "NURFE = ?", nuRfe);

            dwfFacade.removeByCriteria(deleteFinder);

            for (Element elem : elements) {
                DynamicVO reportFile = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoRelatorio");
                reportFile.setProperty("NURFE", nuRfe);
                reportFile.setProperty("NOME", elem.getAttributeValue("nome"));

                // Decoded content goes only to the binary column, which visualizarArquivo and
                // getReportFiles read first.
                byte[] data = Base64Impl.decode(elem.getText());
                reportFile.setProperty("ARQUIVOBIN", data);

                dwfFacade.createEntity("ArquivoRelatorio", (EntityVO) reportFile);
            }
        } catch (Exception e) {
            // The rollback keeps the old files when any step fails; only the exception message is
            // kept in the CORE_E03342 error.
            sessionContext.setRollbackOnly();
            throw SKError.registry(TSLevel.ERROR, "CORE_E03342", new MGEModelException(e.getMessage()));
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void checkIfReportIsProtected(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        DynamicVO dynamicVO = null;
        try {
            Element arquivoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "arquivo");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(arquivoElement, "nuRfe");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(arquivoElement, "sequencia");

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            dynamicVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ArquivoRelatorio", new Object[]{nuRfe, sequencia});
            byte[] conteudo = dynamicVO.asBlob("ARQUIVOBIN");
            boolean valor = false;
            try {
                // Only files whose trimmed name contains ".JRXML", in any case, and that have
                // binary content are parsed; a design with the property ireport.definition counts
                // as protected.
                if (StringUtils.trim(dynamicVO.asString("NOME")).toUpperCase().contains(".JRXML") && conteudo != null) {
                    JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(conteudo));
                    String dado = design.getProperty("ireport.definition");
                    valor = (dado != null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Element element = new Element("protegido");
            XMLUtils.addAttributeElement(element, "valor", valor);
            ctx.getBodyElement().addContent(element);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03340", new MGEModelException(e));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Exporta o relatório para um arquivo compactado.
     *
     * @param ctx
     * @throws Exception
     */
    public void exportarMetadados(ServiceContext ctx) throws Exception {
        SSIReportExporter relExp = new SSIReportExporter();
        SessionHandle hnd = null;

        try {
            Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "arquivo");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuRfe");
            hnd = JapeSession.open();

            JapeWrapper relatorioDAO = JapeFactory.dao("Relatorio");

            DynamicVO relatorioVO = relatorioDAO.findByPK(nuRfe);

            // The exporter turns the report record into zip bytes.
            byte[] relZip = relExp.export(relatorioVO);

            String descricao = relatorioVO.asString("DESCRICAO");

            // The file name is the description with spaces turned into underscores, accents
            // replaced, punctuation removed, lowercased and special characters removed, in that
            // order.
            String descricaoMod = StringUtils.removerCaracteresEspeciais(StringUtils.removePontuacao(StringUtils.replaceAccentuatedChars(StringUtils.replaceString(descricao, " ", "_"))).toLowerCase());

            String fileName = "metadata_" + descricaoMod + ".zip";
            // The zip is kept in the HTTP session under "metadata_" plus a generated id; with no
            // catch, errors reach the caller as thrown.
            String chave = "metadata_" + UIDGenerator.getNextID();

            SessionFile sessionFile = SessionFile.createSessionFile(fileName, "application/zip", relZip);

            ctx.putHttpSessionAttribute(chave, sessionFile);

            Element chaveElement = new Element("chave");
            chaveElement.setAttribute("valor", chave);
            ctx.getBodyElement().addContent(chaveElement);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void checkIfSomeReportIsProtected(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            Element arquivoElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "arquivo");
            BigDecimal nuRfe = XMLUtils.getRequiredAttributeAsBigDecimal(arquivoElement, "nuRfe");

            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The report number is written into the filter text as its decimal string rather than
            // bound as a parameter.
            Collection<PersistentLocalEntity> relatorios = dwfEntityFacade.findByDynamicFilter("ArquivoRelatorio", "this.NURFE = " + nuRfe);
            boolean valor = false;
            // Scans every file of the report and stops at the first protected design; a file that
            // fails to parse is printed and the scan goes on.
            for (PersistentLocalEntity rel : relatorios) {
                DynamicVO dynamicVO = (DynamicVO) rel.getValueObject();
                byte[] conteudo = dynamicVO.asBlob("ARQUIVOBIN");
                try {
                    if (StringUtils.trim(dynamicVO.asString("NOME")).toUpperCase().contains(".JRXML") && conteudo != null) {
                        JasperDesign design = JRXmlLoader.load(new ByteArrayInputStream(conteudo));
                        String dado = design.getProperty("ireport.definition");
                        valor = (dado != null);
                        if (valor) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Element element = new Element("protegido");
            XMLUtils.addAttributeElement(element, "valor", valor);
            ctx.getBodyElement().addContent(element);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03340", new MGEModelException(e));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lifecycle hook passed to every getReport and getPrintableReport call in this bean; before
     * compiling, it enables the convergent classpath on the report.
     */
    private static class ReportLifeCycleListener extends LifeCycleAdapter {

        @Override
        public void beforeCompile(Report report) throws Exception {
            // Boolean.getBoolean reads the system property skw.report.global.classpath.disabled;
            // only the value "true" (any case) keeps the report's default classpath.
            boolean isGlobalClasspathDisabled = Boolean.getBoolean("skw.report.global.classpath.disabled");
            if (isGlobalClasspathDisabled) { // retorna para o comportamento padrão
                return;
            }
            report.setUseConvergentClasspath(true);
        }

    }
}
