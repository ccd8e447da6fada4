/*
 * Serves the system preferences screen as an EJB session bean: it lists parameters as XML, saves a
 * value into the global TSIPAR row of one parameter, and deletes a row by key and user. Both
 * listing operations load TSIPAR rows into ParametroTabela objects and hand them, with the
 * descriptors of every parameter manager, to getParameters, which builds one Parameter per key
 * with its value, grouping and entity labels. getParametrosComoEstrutura then sorts them and
 * montaXML builds a searchable module, classe, aba tree. getParametros,
 * getParametrosComoEstrutura, saveParameterValue, removeParameter and getCampoApresentacao open a
 * JapeSession and close it in finally; MODULOS and HIDDEN are only read after static
 * initialisation.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.validator.ParamValidator;
import br.com.meldaria.parameter.client.ParameterDescriptor;
import br.com.meldaria.parameter.client.ParameterManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.xml.ParameterElement;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.MapUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Holds no per-client data besides the container-supplied SessionContext; each request reads its
 * input from the ServiceContext request body and writes its answer into the response body element.
 */
public class ManutencaoPreferenciasSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext; saveParameterValue uses it to mark the
     * transaction for rollback when saving fails.
     */
    private SessionContext context;
    /**
     * Maps a one-letter module code to its display name. montaXML labels module nodes with this
     * name, the sort in getParametrosComoEstrutura orders by it, and a search prefix before '@' is
     * compared to it. getModulo only returns codes present here, so looking up Parameter.module
     * never yields null.
     */
    private static final Map<String, String> MODULOS = new HashMap<String, String>();
    /**
     * Used as a key set whose values are null: getParameters skips any descriptor whose trimmed
     * key is here, so those parameters reach neither response. Rows that exist only in TSIPAR are
     * not checked against it.
     */
    private static final Map<String, String> HIDDEN = new HashMap<String, String>();

    static {
        MODULOS.put("A", "Cota\u00E7\u00E3o");
        MODULOS.put("B", "Configura\u00E7\u00F5es");
        MODULOS.put("C", "Contabilidade");
        MODULOS.put("D", "Pedido Eletr\u00F4nico");
        MODULOS.put("E", "Comercial");
        MODULOS.put("F", "Folha de Pagamento");
        MODULOS.put("G", "Financeiro");
        MODULOS.put("H", "Gest\u00E3o de RH");
        MODULOS.put("I", "Patrimonial");
        MODULOS.put("J", "Imobili\u00E1ria");
        MODULOS.put("L", "Livro Fiscal");
        MODULOS.put("M", "Acad\u00EAmico");
        MODULOS.put("N", "Ca\u00E7amba");
        MODULOS.put("O", "Comiss\u00E3o");
        MODULOS.put("P", "Produ\u00E7\u00E3o");
        MODULOS.put("R", "Servi\u00E7os");
        MODULOS.put("S", "Prestamista");
        MODULOS.put("T", "Telemarketing");
        MODULOS.put("W", "WMS");
        MODULOS.put("Z", "Armaz\u00E9m");

        // Parâmetros que não são exibidos na manutenção de preferências
        HIDDEN.put("CONFIGIMPPEDKIA", null);
        HIDDEN.put("GRUPAUTRADIC", null);
        HIDDEN.put("CUSTOCOMHORA", null);
        HIDDEN.put("VALDEBCREDCTBZ", null);
        HIDDEN.put("CERTIFICACAOPAF", null);
        HIDDEN.put("USUSALVALAYOUT", null);
        HIDDEN.put("FPDELFUNC", null);
        HIDDEN.put("HABILITAACCOUNT", null);
        HIDDEN.put("PDVWEBFLEX", null);
        HIDDEN.put("INITSASONLINE", null);
        HIDDEN.put("STAMPERENABLE", null);
        HIDDEN.put("TPAMBIENTENFSE", null);
    }

    /**
     * The bean keeps no resources between calls, so the container lifecycle callbacks have nothing
     * to do.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    // Retorna o campo de apresentação de uma entidade passada por parâmetro
    public String getCampoApresentacao(String entityName) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        String nomeCampoApresentacao = null;

        try {

            // The JapeSession is opened before the facade and its JDBC wrapper are used, and in
            // finally it is closed after the JDBC session.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // Finds, through the data dictionary tables, the column of the entity's table flagged
            // for display (APRESENTACAO = 'S'); the entity name is bound as a statement parameter
            // rather than concatenated into the SQL.
            StringBuffer queryBuf = new StringBuffer();
            queryBuf.append("SELECT CAM.NOMECAMPO FROM TDDCAM CAM ");
            queryBuf.append("INNER JOIN TDDINS INS ON (INS.NOMETAB = CAM.NOMETAB) ");
            queryBuf.append("WHERE ");
            queryBuf.append("INS.NOMEINSTANCIA = ? AND ");
            queryBuf.append("CAM.APRESENTACAO = 'S'");

            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(queryBuf.toString());
            pstm.setString(1, entityName);
            ResultSet rs = pstm.executeQuery();

            // Only the first matching row is read; when no column is flagged the method returns
            // null.
            if (rs.next()) {
                nomeCampoApresentacao = rs.getString(1);
            }

        } finally {
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }

        return nomeCampoApresentacao; // Ex: NOMEPARC or DESCRPROD
    }

    // Retorna o 'Descrição' de uma determinada entidade
    public String getDescriptionEntity(ParameterDescriptor pd) throws Exception {

        // Parameters not bound to an entity get an empty label, which getParametros and montaXML
        // write out as an empty attribute.
        if (pd.getParameterElement().getEntityName() == null) {
            return "";
        }

        String descriptionEntity = "";
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The entity's DAO is resolved by name only to read the description from its metadata; no
        // table rows are queried here.
        EntityDAO localDAO = dwfEntityFacade.getDAOInstance(pd.getParameterElement().getEntityName());

        descriptionEntity = localDAO.getEntity().getDescription();

        return descriptionEntity; // Ex: Parceiros ou Produto
    }

    // Retorna o campo do(s) registro(s) da entidade
    public String getEntityDescriptionValue(Parameter param) throws Exception {

        try {

            // Builds a comma-separated list of display values, one per code stored in param.value,
            // for parameters linked to an entity; the empty string comes back when there is no
            // entity name or no value.
            String listApresentacao = "";

            if (param.entityName == null || param.entityName.equals("")) {
                return listApresentacao;
            }

            if (param.value.equals("")) {
                return listApresentacao;
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Worked example: value "3,,7" splits into "3", "" and "7"; the empty piece becomes
            // null and is skipped, so at most two lookups run and, if both succeed, the result is
            // the two display values joined by one comma.
            String[] values = param.value.split(",");
            // The display column is looked up once per parameter, before the loop, and reused for
            // every code.
            String campoApresentacao = getCampoApresentacao(param.entityName);
            DynamicVO vo;

            for (int i = 0; i < values.length; i++) {
                String codigo = StringUtils.getEmptyAsNull(values[i]);

                if (codigo != null) {
                    // A FinderException from the primary-key lookup drops that code from the list
                    // without error, while any other failure falls through to the outer handler.
                    try {
                        vo = null;

                        // TipoOperacao and TipoNegociacao are read with a finder on the code
                        // column instead of by primary key, and only the first row the finder
                        // returns is used; an empty result raises a registered error that reaches
                        // the outer catch and aborts the whole parameter.
                        if ("TipoOperacao".equals(param.entityName)) {
                            Collection tops = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ", new Object[] { BigDecimalUtil.valueOf(codigo) }));

                            if (tops.isEmpty()) { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01266", new Exception(String.format("Tipo de Opera\u00e7\u00e3o %s n\u00e3o encontrado.", codigo))); }

                            vo = (DynamicVO) tops.iterator().next();
                        } else if ("TipoNegociacao".equals(param.entityName)) {
                            Collection negociacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ? ", new Object[] { BigDecimalUtil.valueOf(codigo) }));

                            if (negociacoes.isEmpty()) { throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01265", new Exception(String.format("Tipo de Negocia\u00e7\u00e3o %s n\u00e3o encontrado.", codigo))); }

                            vo = (DynamicVO) negociacoes.iterator().next();
                        } else {
                            // Every other entity is read by a single-column primary key built from
                            // the code as a BigDecimal.
                            vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(param.entityName, new Object[] { BigDecimalUtil.valueOf(codigo) });
                        }

                        // The comma goes in front of each value after the first, so no leading or
                        // trailing separator is left.
                        if (listApresentacao.length() > 0) {
                            listApresentacao += ',';
                        }

                        listApresentacao += vo.getProperty(campoApresentacao);
                    } catch (FinderException ignore) {
                    }
                }
            }

            // Ex: despadrao,nomeparc_3,despmoeda_24,despmoeda_25
            return listApresentacao;

        } catch (Exception e) {
            // Any failure is rethrown as a registered error naming the parameter key, with the
            // original exception attached as its cause so the details are not lost.
            Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01264", new Exception("Erro ao processar parâmetro '" + param.key + "'."));
            error.initCause(e);
            throw error;
        }
    }

    // Retorna o(s) campos chave(s)
    public String getPKFields(ParameterDescriptor pd) throws Exception {

        if (pd.getParameterElement().getEntityName() == null) {
            return "";
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO localDAO = dwfEntityFacade.getDAOInstance(pd.getParameterElement().getEntityName());

        EntityKey pk = localDAO.getEntity().getEntityKey();
        // Only the first key member is read, so for an entity with a composite key the other key
        // fields are not reported.
        EntityKeyMember keyMember = (EntityKeyMember) pk.getMembers().iterator().next();

        String pkField = keyMember.getFieldName(); // Ex: codprod ou nomeparc

        return pkField;
    }

    /**
     * Answers a request of the form <params codUsu=...> with <param name=...> children: each name
     * must be a descriptor key known to some parameter manager, and the TSIPAR rows of that user
     * for those keys supply the stored values. The reply is a flat <params> list of <param>
     * elements.
     */
    @SuppressWarnings("unchecked")
    public void getParametros(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // Stays zero, the same user code that saveParameterValue writes and
        // getParametrosComoEstrutura reads, when the request omits codUsu.
        BigDecimal usuario = BigDecimal.ZERO;

        try {
            hnd = JapeSession.open();
            Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            List<Element> params = paramsElem.getChildren("param");
            Map<String, Object> paramRequest = new HashMap<String, Object>();

            // Coleta Parametros do XML
            Map paramXML = getParametersFromXml();
            BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(paramsElem, "codUsu");

            if (codUsu != null) {
                usuario = codUsu;
            }

            // The IN list gets one placeholder per requested element, so the keys are bound below
            // rather than spliced into the SQL text.
            StringBuilder sql = new StringBuilder("SELECT * FROM TSIPAR WHERE CODUSU = ? AND CHAVE IN(");

            for (Iterator iterator = params.iterator(); iterator.hasNext();) {
                Element element = (Element) iterator.next();
                String name = XMLUtils.getRequiredAttributeAsString(element, "name");
                // The descriptor lookup uses the name exactly as sent, while paramRequest stores
                // it trimmed.
                Object param = paramXML.get(name);

                // A name with no descriptor fails the whole request with a registered error before
                // any query runs.
                if (param == null) { throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01267", new IllegalArgumentException("Par\u00e2metro: " + name + " n\u00e3o encontrato no XML")); }

                paramRequest.put(name.trim(), param);
                sql.append('?');

                if (iterator.hasNext()) {
                    sql.append(',');
                }
            }

            sql.append(')');

            // Coleta Parametros da TSIPAR
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            PreparedStatement prepSt = jdbc.getPreparedStatement(sql.toString());
            prepSt.setBigDecimal(1, usuario);
            // Position 1 holds the user code; keys start at position 2 and are bound in the
            // iteration order of paramRequest, a HashMap, so that order can differ from the
            // request order without affecting the IN condition.
            int i = 2;

            String element;
            for (Iterator keys = paramRequest.keySet().iterator(); keys.hasNext(); prepSt.setString(i++, element)) {
                element = (String) keys.next();
            }

            ResultSet rs = prepSt.executeQuery();
            // Rows become ParametroTabela objects indexed by trimmed CHAVE, the same form in which
            // getParameters looks up descriptor keys.
            Collection parameterCol = buildParamCollectionFromResultSet(rs);
            Map paramTSIPAR = ReflectUtils.buildMapFromCollection(parameterCol, new ReflectUtils.KeyBuilder() {
                public Object build(Object item) {
                    return ((ParametroTabela) item).getKEY().trim();
                }

            });
            // getParameters receives the full descriptor map, not just the requested names, so the
            // reply lists every descriptor not in HIDDEN; only requested keys can take their value
            // from this user's rows. getParameters also removes the matched keys from paramTSIPAR.
            Map paramMGE = getParameters(paramTSIPAR, paramXML);
            Element paramsElemRet = new Element("params");

            Element paramElem;

            // Each merged Parameter becomes one <param> element; entity-related attributes turn
            // null into an empty string, and modulename is the display name taken from MODULOS.
            // paramMGE is a HashMap, so the element order is not the request order.
            for (Iterator paramValues = paramMGE.values().iterator(); paramValues.hasNext(); paramsElemRet.addContent(paramElem)) {
                Parameter param = (Parameter) paramValues.next();
                paramElem = new Element("param");
                XMLUtils.setAttibuteValue(paramElem, "nodeName", param.description);
                XMLUtils.setAttibuteValue(paramElem, "name", param.name);
                XMLUtils.setAttibuteValue(paramElem, "key", param.key);
                XMLUtils.setAttibuteValue(paramElem, "type", param.type);
                XMLUtils.setAttibuteValue(paramElem, "defaultValue", param.value);
                XMLUtils.setAttibuteValue(paramElem, "module", param.module);
                XMLUtils.setAttibuteValue(paramElem, "classe", param.classe);
                XMLUtils.setAttibuteValue(paramElem, "aba", param.aba);
                XMLUtils.setAttibuteValue(paramElem, "modulename", MODULOS.get(param.module));
                XMLUtils.setAttibuteValue(paramElem, "codusu", param.codusu);
                XMLUtils.setAttibuteValue(paramElem, "nomusu", param.nomusu);
                XMLUtils.setAttibuteValue(paramElem, "entityname", param.entityName == null ? "" : param.entityName);
                XMLUtils.setAttibuteValue(paramElem, "entityMultiplicity", param.entityMultiplicity == null ? "" : param.entityMultiplicity);
                XMLUtils.setAttibuteValue(paramElem, "pkField", param.pkField == null ? "" : param.pkField);
                XMLUtils.setAttibuteValue(paramElem, "entityDescription", param.entityDescription == null ? "" : param.entityDescription);
                XMLUtils.setAttibuteValue(paramElem, "campoApresentacao", param.campoApresentacao == null ? "" : param.campoApresentacao);
                XMLUtils.setAttibuteValue(paramElem, "listContent", param.listContent);
                XMLUtils.setAttibuteValue(paramElem, "editable", param.editable);
                XMLUtils.setAttibuteValue(paramElem, "logico", param.logico);
            }

            ctx.getBodyElement().addContent(paramsElemRet);
        } catch (Exception e) {
            // Failures are handed to MGEModelException.throwMe; the JapeSession is still closed in
            // finally.
            MGEModelException.throwMe(e);
            return;
        } finally {
            JapeSession.close(hnd);
        }

    }

    // Salva o novo valor do parâmetro
    public void saveParameterValue(ServiceContext ctx) throws Exception {

        // Saves one value into the global TSIPAR row (user code zero) of a declared parameter. The
        // request is <param name=... validator=...> with a <value> child, where name may be the
        // descriptor's name or its key; the row is updated when it exists and created otherwise.
        JapeSession.SessionHandle hnd = null;

        try {

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String name = XMLUtils.getRequiredAttributeAsString(param, "name");
            String value = XMLUtils.getRequiredContentChildAsString(param, "value");

            String validatorClassName = XMLUtils.getAttributeAsString(param, "validator");
            ParamValidator validator = null;

            // The optional validator is named by class, loaded from the context class loader, and
            // must implement ParamValidator; otherwise the save stops with
            // IllegalArgumentException before anything is written. newInstance needs an accessible
            // no-argument constructor.
            if (validatorClassName != null) {
                Class<?> validatorClass = ClasspathUtils.getClassFromContextClassLoader(validatorClassName);

                if (validatorClass == null || !ParamValidator.class.isAssignableFrom(validatorClass)) {
                    throw new IllegalArgumentException(String.format("Classe de valida\u00e7\u00e3o inv\u00e1lida: %s", validatorClassName));
                }

                validator = (ParamValidator) validatorClass.newInstance();
            }

            // Only the descriptors of the "mge.core" manager are searched here, while the listing
            // operations merge the descriptors of every manager.
            ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager("mge.core");
            Collection<ParameterDescriptor> params = manager.getParameterDescriptors();
            ParameterElement pElem = null;

            // Procura pelo nome (ou chave) do parâmetro na lista de parâmetros
            for (ParameterDescriptor p : params) {

                ParameterElement pSource = p.getParameterElement();

                // The first descriptor whose name or key equals the request name wins; the
                // comparison is exact and case-sensitive.
                if (name.equals(pSource.getName()) || name.equals(pSource.getKey())) {
                    pElem = p.getParameterElement();
                    break;
                }

            }

            // An unmapped name is rejected with a registered error, so this method writes no
            // TSIPAR row for a parameter without a descriptor.
            if (pElem == null) {
                // Caso o parametro nao exista, retornar uma excessao:
                throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01268", new javax.resource.spi.IllegalStateException(String.format("Erro interno: Impossível salvar o valor do parâmetro \"%s\" pois ele não está mapeado.", name)));
            }

            String paramName = pElem.getName();
            String key = pElem.getKey();
            // The value goes into the column chosen by getColumnName from the descriptor's numeric
            // type; the other value columns of the row are left as they are.
            String columnName = getColumnName(pElem.getType());

            try {

                // ParametroSistema is looked up by the pair (key, user code) with user code zero,
                // the global row; a FinderException means the row does not exist yet and leads to
                // the create branch.
                PersistentLocalEntity ple = entityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[] { key, BigDecimal.ZERO });
                DynamicVO vo = (DynamicVO) ple.getValueObject();

                // The validator runs before the row is changed, so a validation exception reaches
                // the outer catch, which marks the transaction for rollback.
                if (validator != null) {
                    validator.validate(paramName, null, null);
                }

                // Apenas atualiza o parâmetro na tabela TSIPAR
                vo.setProperty(columnName, value);
                ple.setValueObject((EntityVO) vo);

            } catch (FinderException e) {

                if (validator != null) {
                    validator.validate(paramName, null, null);
                }

                // Cria parametro na tabela TSIPAR
                DynamicVO vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ParametroSistema");
                // The new row takes its key and description from the descriptor, the TSIPAR type
                // letter converted from the descriptor type, and a module code normalised by
                // getModulo; CLASSE and ABA are set to "Diversas", the same default getParameters
                // applies.
                vo.setProperty("CHAVE", key);
                vo.setProperty("DESCRICAO", pElem.getDescription());
                vo.setProperty("CODUSU", BigDecimal.ZERO);
                vo.setProperty("TIPO", MGECoreParameter.typeXMLForTypeTSIPAR(pElem.getType()));
                vo.setProperty("MODULO", this.getModulo(pElem.getModule()));
                vo.setProperty("CLASSE", "Diversas");
                vo.setProperty("ABA", "Diversas");
                vo.setProperty(columnName, value);

                entityFacade.createEntity("ParametroSistema", (EntityVO) vo);
            }

        } catch (Exception e) {
            // Marking rollback before rethrowing undoes any partial write; this needs
            // setSessionContext to have been called by the container first.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Any type number not listed, such as 2 or a value above 4, falls back to the TEXTO column.
     */
    private String getColumnName(int type) {

        switch (type) {
            case 0:
                return Parameter.FIELD_NAME_INTEIRO; // INTEIRO
            case 1:
                return Parameter.FIELD_NAME_DECIMAL; // NUMDEC
            case 3:
                return Parameter.FIELD_NAME_DATA; // DATA
            case 4:
                return Parameter.FIELD_NAME_LOGICO; // LOGICO
            default:
                return Parameter.FIELD_NAME_TEXTO; // TEXTO
        }

    }

    /**
     * Answers a search for the preferences tree. The request is <param value=...>, where the value
     * may be empty (everything), plain text, text with % wildcards, or a module display name, '@'
     * and the search text. Only global rows (CODUSU = 0) are read, and the merged parameters are
     * sorted before montaXML groups them.
     */
    public void getParametrosComoEstrutura(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        String paramValue = null;

        try {
            hnd = JapeSession.open();
            Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            // A missing value attribute becomes an empty string and surrounding spaces are
            // trimmed, so an absent or blank search matches every parameter.
            paramValue = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(paramElement, "value")).trim();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Coleta Parametros do XML
            Map paramXML = getParametersFromXml();
            // Coleta Parametros da TSIPAR
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            PreparedStatement prepSt = jdbc.getPreparedStatement("SELECT * FROM TSIPAR WHERE CODUSU=0 ");
            ResultSet rs = prepSt.executeQuery();
            Collection parameterCol = buildParamCollectionFromResultSet(rs);
            // Keys are not trimmed again here because buildParamCollectionFromResultSet already
            // trimmed CHAVE.
            Map paramTSIPAR = ReflectUtils.buildMapFromCollection(parameterCol, new ReflectUtils.KeyBuilder() {
                public Object build(Object item) {
                    return ((ParametroTabela) item).getKEY();
                }

            });
            Map paramMGE = getParameters(paramTSIPAR, paramXML);

            // Orders by module display name, then classe, aba, description and finally key.
            // montaXML opens a new group node whenever one of these differs from the previous
            // parameter, so without this order one module, classe or aba would appear as several
            // sibling nodes. None of the compared values is null: getModulo only returns codes in
            // MODULOS, and getParameters gives classe, aba and description defaults.
            Map paramOrdenado = MapUtils.sortByValue(paramMGE, new Comparator() {
                public int compare(Object o1, Object o2) {
                    int cmp;
                    Parameter p = (Parameter) (Parameter) o1;
                    Parameter p2 = (Parameter) (Parameter) o2;
                    if (((String) ManutencaoPreferenciasSPBean.MODULOS.get(p.module)).compareTo((String) ManutencaoPreferenciasSPBean.MODULOS.get(p2.module)) == 0) {
                        if (p.classe.compareTo(p2.classe) == 0) {
                            if (p.aba.compareTo(p2.aba) == 0) {
                                if (p.description.compareTo(p2.description) == 0) {
                                    cmp = p.key.compareTo(p2.key);
                                } else
                                    cmp = p.description.compareTo(p2.description);
                            } else
                                cmp = p.aba.compareTo(p2.aba);
                        } else
                            cmp = p.classe.compareTo(p2.classe);
                    } else
                        cmp = ((String) ManutencaoPreferenciasSPBean.MODULOS.get(p.module)).compareTo((String) ManutencaoPreferenciasSPBean.MODULOS.get(p2.module));
                    return cmp;
                }
            });
            ctx.getBodyElement().addContent(montaXML(paramOrdenado, paramValue));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            // jdbc is still null when the failure happens before the wrapper is obtained, hence
            // the check before closing its session.
            if (jdbc != null) {
                jdbc.closeSession();
            }

        }

    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Copies each TSIPAR row into a ParametroTabela: CHAVE and DESCRICAO are trimmed, with a null
     * description stored as "", INTEIRO and NUMDEC are kept as decimal text with "" for null, and
     * the other columns are copied as read.
     */
    private Collection buildParamCollectionFromResultSet(ResultSet rs) throws Exception {

        Collection col = new ArrayList();

        while (rs.next()) {
            ParametroTabela paramTabela = new ParametroTabela();
            // Trimming CHAVE lets the row match descriptor keys, which getParameters also trims.
            paramTabela.setKEY(rs.getString("CHAVE").trim());
            String desc = rs.getString("DESCRICAO");
            paramTabela.setDESCRICAO((desc != null) ? desc.trim() : "");
            paramTabela.setTIPO(rs.getString("TIPO"));
            paramTabela.setMODULO(rs.getString("MODULO"));
            paramTabela.setCLASSE(rs.getString("CLASSE"));
            paramTabela.setABA(rs.getString("ABA"));
            paramTabela.setLOGICO(rs.getString("LOGICO"));
            // BigDecimal.toString keeps the scale, so a stored 5.00 is kept as "5.00".
            paramTabela.setINTEIRO((rs.getBigDecimal("INTEIRO") != null) ? rs.getBigDecimal("INTEIRO").toString() : "");
            paramTabela.setNUMDEC((rs.getBigDecimal("NUMDEC") != null) ? rs.getBigDecimal("NUMDEC").toString() : "");
            paramTabela.setTEXTO(rs.getString("TEXTO"));
            paramTabela.setDATA(rs.getTimestamp("DATA"));
            col.add(paramTabela);
        }

        return col;
    }

    private String findValue(ParametroTabela paramTab) {
        String result = null;
        String tipo = (paramTab.getTIPO() == null) ? "" : paramTab.getTIPO();
        if (tipo.equals("")) {
            result = "";
        } else {
            switch (tipo.charAt(0)) {
            case 'T':

                result = (paramTab.getTEXTO() == null) ? "" : paramTab.getTEXTO().toString();
                break;
            case 'L':

                result = (paramTab.getLOGICO() == null) ? "N" : paramTab.getLOGICO().toString();
                break;
            case 'F':

                result = (paramTab.getNUMDEC() == null) ? "0" : paramTab.getNUMDEC().toString();
                break;
            case 'I':
            case 'C':

                result = (paramTab.getINTEIRO() == null) ? "0" : paramTab.getINTEIRO().toString();
                break;
            case 'D':
                // A new formatter is built per call; the dd/MM/yyyy pattern drops the time of day
                // held in DATA.
                SimpleDateFormat frmData = new SimpleDateFormat("dd/MM/yyyy");
                result = (paramTab.getDATA() != null) ? frmData.format(paramTab.getDATA()) : "01/01/1980";
                break;
            }
        }
        return result;
    }

    /**
     * Merges declared parameters with table rows into one Parameter per key. For each descriptor
     * not in HIDDEN, a row with the same trimmed key supplies type, value, description, LOGICO and
     * list content, while module, classe and aba come from the descriptor; without a row
     * everything comes from the descriptor's declared defaults. Matched rows are removed from the
     * caller's paramTable, so the second loop sees only rows with no descriptor. A later entry
     * with the same key replaces an earlier one in the result map.
     */
    private Map getParameters(Map paramTable, Map paramXML) throws Exception {
        Map paramMGE = new HashMap();

        Object value;
        Iterator entries = paramXML.entrySet().iterator();
        while (entries.hasNext()) {
            value = ((Map.Entry) entries.next()).getValue();
            ParameterDescriptor pd = (ParameterDescriptor) value;
            Parameter param = new Parameter();
            param.key = pd.getParameterElement().getKey().trim();

            if (HIDDEN.containsKey(param.key)) {
                continue; // Não exibir a opção.
            }

            // Parameters backed by a stored row report cacheable, required and hidden as "N",
            // whatever the descriptor declares.
            if (paramTable.containsKey(param.key)) {
                ParametroTabela paramTab = (ParametroTabela) paramTable.get(param.key);
                param.name = "";
                param.type = (paramTab.getTIPO() == null) ? "" : paramTab.getTIPO();
                param.value = findValue(paramTab);
                param.cacheable = "N";
                param.required = "N";
                param.module = this.getModulo(pd.getParameterElement().getModule());
                param.classe = (pd.getParameterElement().getClasse() == null) ? "Diversas" : pd.getParameterElement().getClasse().trim();
                param.aba = (pd.getParameterElement().getAba() == null) ? "Diversas" : pd.getParameterElement().getAba().trim();
                param.description = (paramTab.getDESCRICAO() == null) ? "sem descri\u00E7\u00E3o" : paramTab.getDESCRICAO();
                param.listContent = (paramTab.getTEXTO() == null) ? null : paramTab.getTEXTO().toString();
                param.logico = paramTab.getLOGICO();
                param.hidden = "N";
                // Removing the row marks it as consumed and changes the map the caller passed in;
                // the second loop relies on this to skip rows already merged.
                paramTable.remove(param.key);
            } else {
                param.name = (pd.getParameterElement().getName() == null) ? "" : pd.getParameterElement().getName();
                param.type = MGECoreParameter.typeXMLForTypeTSIPAR(pd.getParameterElement().getType());
                param.value = (pd.getParameterElement().getDefaultValue() == null) ? "" : pd.getParameterElement().getDefaultValue();
                param.cacheable = pd.getParameterElement().isCacheable() ? "S" : "N";
                param.required = pd.getParameterElement().isRequired() ? "S" : "N";
                param.module = this.getModulo(pd.getParameterElement().getModule());
                param.classe = (pd.getParameterElement().getClasse() == null) ? "Diversas" : pd.getParameterElement().getClasse().trim();
                param.aba = (pd.getParameterElement().getAba() == null) ? "Diversas" : pd.getParameterElement().getAba().trim();
                param.description = (pd.getParameterElement().getDescription() == null) ? "sem descri\u00E7\u00E3o" : pd.getParameterElement().getDescription();
                param.listContent = pd.getParameterElement().getListContent();
                param.logico = "N";
                // Only here does a descriptor's hidden flag reach the Parameter; macthParameter
                // then requires an exact match for it.
                param.hidden = pd.getParameterElement().isHidden() ? "S" : "N";
            }

            // The name is reassigned after either branch, so the stored-row branch's blank name is
            // replaced by the descriptor's name.
            param.name = (pd.getParameterElement().getName() == null) ? "" : pd.getParameterElement().getName();
            // User code and user name are fixed strings for every merged parameter.
            param.codusu = "0";
            param.nomusu = "SUP";
            param.entityName = pd.getParameterElement().getEntityName();
            param.entityMultiplicity = pd.getParameterElement().getEntityMultiplicity();
            param.entityDescription = this.getDescriptionEntity(pd);
            param.pkField = this.getPKFields(pd);
            // getEntityDescriptionValue reads the codes in param.value and the entity name set
            // just above, so it must run after both are filled.
            param.campoApresentacao = this.getEntityDescriptionValue(param);
            // Descriptor-backed parameters are marked not editable, while rows without a
            // descriptor are marked editable in the loop below.
            param.editable = "false";
            paramMGE.put(param.key, param);
        }

        Parameter paramf;
        // Rows left in paramTable have no descriptor: module, classe and aba come from the row
        // itself and the entity fields stay null, which the XML builders write as empty strings.
        // The loop's update clause adds each Parameter to paramMGE after its fields are filled.
        for (Iterator tableEntries = paramTable.entrySet().iterator(); tableEntries.hasNext(); paramMGE.put(paramf.key, paramf)) {
            value = ((Map.Entry) tableEntries.next()).getValue();
            ParametroTabela paramTab = (ParametroTabela) value;
            paramf = new Parameter();
            paramf.name = "";
            paramf.key = paramTab.getKEY().trim();
            paramf.type = (paramTab.getTIPO() == null) ? "" : paramTab.getTIPO();
            paramf.value = this.findValue(paramTab);
            paramf.cacheable = "N";
            paramf.required = "N";
            paramf.module = this.getModulo(paramTab.getMODULO());
            paramf.classe = (paramTab.getCLASSE() == null) ? "Diversas" : paramTab.getCLASSE().trim();
            paramf.aba = (paramTab.getABA() == null) ? "Diversas" : paramTab.getABA().trim();
            paramf.description = (paramTab.getDESCRICAO() == null) ? "sem descri\u00E7\u00E3o" : paramTab.getDESCRICAO();
            paramf.codusu = "0";
            paramf.nomusu = "SUP";
            paramf.listContent = (paramTab.getTEXTO() == null) ? null : paramTab.getTEXTO().toString();
            paramf.editable = "true";
            paramf.logico = paramTab.getLOGICO();
            paramf.hidden = "N";
        }

        return paramMGE;
    }

    /**
     * Normalises a module code so it is always a key of MODULOS: known codes pass through, three
     * long module names map to R, E and W, and anything else, null included, becomes B. For
     * example "mgecom" gives "E" and "xyz" gives "B".
     */
    private String getModulo(String modulo) {
        String retorno = modulo;
        if (!MODULOS.containsKey(modulo)) {
            if ("mgeos".equals(modulo)) {
                retorno = "R";
            } else if ("mgecom".equals(modulo)) {
                retorno = "E";
            } else if ("mgewms".equals(modulo)) {
                retorno = "W";
            } else {
                retorno = "B";
            }
        }

        return retorno;
    }

    /**
     * Collects the descriptors of every registered parameter manager into one map keyed by
     * descriptor key, untrimmed. The LinkedHashMap keeps manager and declaration order; when two
     * managers declare the same key the later descriptor replaces the earlier one but keeps its
     * first position.
     */
    private Map getParametersFromXml() throws Exception {
        Map manager = ParameterManagerFactory.getInstance().getParameterManager();
        Map paramXML = new LinkedHashMap();

        for (Iterator entries = manager.entrySet().iterator(); entries.hasNext();) {
            Object value = ((Map.Entry) entries.next()).getValue();
            ParameterManager paramManager = (ParameterManager) value;

            for (Iterator paramsXml = paramManager.getParameterDescriptors().iterator(); paramsXml.hasNext();) {
                Object item = paramsXml.next();
                Object key = ((ParameterDescriptor) item).getParameterElement().getKey();
                paramXML.put(key, item);
            }
        }

        return paramXML;
    }

    /**
     * Decides whether a parameter matches the search on key, description or name. With a pattern
     * it uses find, so "%vend%" compiled to ".*vend.*" matches anywhere, ignoring case. Without a
     * pattern, a hidden parameter needs an exact case-insensitive match on one field, while the
     * others match a case-insensitive substring, e.g. "fin" matches key "ABCFIN".
     */
    private boolean macthParameter(Parameter param, String paramValue, Pattern pattern) {
        if (pattern == null) {
            if ("S".equals(param.hidden)) {
                // Considerar pesquisa exata (e sem distinguir maiúsculas e minúsculas) para parâmetros ocultos
                return (param.key.equalsIgnoreCase(paramValue) || param.description.equalsIgnoreCase(paramValue) || param.name.equalsIgnoreCase(paramValue));
            } else {
                return (param.key.toUpperCase().indexOf(paramValue.toUpperCase()) > -1) || (param.description.toUpperCase().indexOf(paramValue.toUpperCase()) > -1) || (param.name.toUpperCase().indexOf(paramValue.toUpperCase()) > -1);
            }
        } else
            return pattern.matcher(param.key).find() || pattern.matcher(param.description).find() || pattern.matcher(param.name).find();
    }

    /**
     * Builds the <root> tree for getParametrosComoEstrutura: module, classe and aba nodes labelled
     * by nodeName hold leaf nodes that carry the attributes of matching parameters. A group node
     * is reused only while consecutive parameters share its value, which is why the input must
     * arrive sorted. The root also receives numeroParametros, the count of leaves added, and
     * numDecPrecision.
     */
    private Element montaXML(Map paramOrdenado, String paramValue) {
        Element root = new Element("root");
        Element nodeModulo = null;
        Element nodeClasse = null;
        Element nodeAba = null;
        Element nodeDescription = null;
        int numeroParametros = 0;

        Pattern paramPattern = null;

        // A % switches to regex search: the listed regex metacharacters are rejected first, then
        // each % becomes .*, e.g. "%nota%" becomes ".*nota.*".
        if (paramValue.contains("%")) {

            String[] invalidChar = new String[] { "(", ")", "[", "]", "{", "}", "\" ", "^", "$", ".", "*" };

            // The same character list, joined with ", ", is shown in the error message.
            StringBuilder stb = new StringBuilder();
            for (int i = 0; i < invalidChar.length; i++) {
                stb.append(invalidChar[i]);
                if (i < invalidChar.length - 1)
                    stb.append(", ");
            }

            for (int i = 0; i < invalidChar.length; i++) {
                if (paramValue.contains(invalidChar[i])) { throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01269", new IllegalArgumentException("Quando a expess\u00e3o de pesquisa possui curinga (%) n\u00e3o \u00e9 permitido o uso dos caracteres: " + stb.toString())); }
            }

            try {
                // CASE_INSENSITIVE makes wildcard searches ignore case like the plain substring
                // search; a pattern that still fails to compile is reported as a registered
                // IllegalArgumentException carrying the first non-empty message of the cause.
                paramPattern = Pattern.compile(paramValue.replace("%", ".*"), Pattern.CASE_INSENSITIVE);
            } catch (Exception e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01270", new IllegalArgumentException("Erro ao montar express\u00e3o de pesquisa: " + ExceptionNavigator.getFirstNotEmptyMessage(e)));
            }
        }

        String moduleName = null;
        // Text before the first '@' filters by module display name, ignoring case, and the rest
        // becomes the search text; e.g. "Financeiro@juros" keeps only Financeiro parameters and
        // searches for "juros", while "Financeiro@" lists that whole module because the remaining
        // text is empty.
        if (paramValue.contains("@")) {
            moduleName = paramValue.substring(0, paramValue.indexOf("@"));
            paramValue = paramValue.substring(paramValue.indexOf("@") + 1, paramValue.length());
        }

        for (Iterator entries = paramOrdenado.entrySet().iterator(); entries.hasNext();) {
            Object value = ((Map.Entry) entries.next()).getValue();
            Parameter param = (Parameter) value;

            if ((!StringUtils.isEmpty(moduleName)) && (!moduleName.equalsIgnoreCase(MODULOS.get(param.module)))) {
                continue;
            }

            // An empty search text matches every parameter without calling macthParameter.
            if ("".equals(paramValue) || macthParameter(param, paramValue, paramPattern)) {
                // A new module node is opened when the module differs from the previous match;
                // clearing nodeClasse then forces a fresh classe node, and the classe and aba
                // levels reset their children the same way, so each level stays nested under its
                // current parent.
                if ((nodeModulo == null) || nodeModulo.getAttributeValue("nodeName").equals(MODULOS.get(param.module)) == false) {
                    nodeModulo = new Element("node");
                    XMLUtils.setAttibuteValue(nodeModulo, "nodeName", MODULOS.get(param.module));
                    root.addContent(nodeModulo);
                    nodeClasse = null;
                }
                if ((nodeClasse == null) || nodeClasse.getAttributeValue("nodeName").equals(param.classe) == false) {
                    nodeClasse = new Element("node");
                    XMLUtils.setAttibuteValue(nodeClasse, "nodeName", param.classe);
                    nodeModulo.addContent(nodeClasse);
                    nodeAba = null;
                }

                if ((nodeAba == null) || nodeAba.getAttributeValue("nodeName").equals(param.aba) == false) {
                    nodeAba = new Element("node");
                    XMLUtils.setAttibuteValue(nodeAba, "nodeName", param.aba);
                    nodeClasse.addContent(nodeAba);
                    nodeDescription = null;
                }

                // A leaf node is appended under the current aba node with the Parameter's
                // attributes; null entity fields become empty strings, and numeroParametros is
                // incremented for every leaf added.
                if ((nodeDescription == null) || nodeDescription.getAttributeValue("nodeName").equals(param.key) == false) {

                    nodeDescription = new Element("node");
                    XMLUtils.setAttibuteValue(nodeDescription, "nodeName", param.description);
                    XMLUtils.setAttibuteValue(nodeDescription, "name", param.name);
                    XMLUtils.setAttibuteValue(nodeDescription, "key", param.key);
                    XMLUtils.setAttibuteValue(nodeDescription, "type", param.type);
                    XMLUtils.setAttibuteValue(nodeDescription, "value", param.value);
                    XMLUtils.setAttibuteValue(nodeDescription, "module", param.module);
                    XMLUtils.setAttibuteValue(nodeDescription, "classe", param.classe);
                    XMLUtils.setAttibuteValue(nodeDescription, "aba", param.aba);
                    XMLUtils.setAttibuteValue(nodeDescription, "codusu", param.codusu);
                    XMLUtils.setAttibuteValue(nodeDescription, "nomusu", param.nomusu);
                    XMLUtils.setAttibuteValue(nodeDescription, "entityName", param.entityName == null ? "" : param.entityName);
                    XMLUtils.setAttibuteValue(nodeDescription, "entityMultiplicity", param.entityMultiplicity == null ? "" : param.entityMultiplicity);
                    XMLUtils.setAttibuteValue(nodeDescription, "pkField", param.pkField == null ? "" : param.pkField);
                    XMLUtils.setAttibuteValue(nodeDescription, "entityDescription", param.entityDescription == null ? "" : param.entityDescription);
                    XMLUtils.setAttibuteValue(nodeDescription, "campoApresentacao", param.campoApresentacao == null ? "" : param.campoApresentacao);
                    XMLUtils.setAttibuteValue(nodeDescription, "listContent", param.listContent);
                    XMLUtils.setAttibuteValue(nodeDescription, "editable", param.editable);
                    XMLUtils.setAttibuteValue(nodeDescription, "logico", param.logico);
                    XMLUtils.setAttibuteValue(nodeDescription, "hidden", param.hidden);
                    numeroParametros++;
                    nodeAba.addContent(nodeDescription);
                }
            }
        }

        // Stays 9 unless the data source reports a dialect other than 1, which gives 10; if the
        // dialect cannot be read the exception is swallowed and 9 is kept.
        int numDecPrecision = 9;
        try {
            if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1)
                numDecPrecision = 10;
        } catch (Exception e) {
        }

        XMLUtils.setAttibuteValue(root, "numDecPrecision", numDecPrecision);
        XMLUtils.setAttibuteValue(root, "numeroParametros", numeroParametros);
        return root;
    }

    /**
     * Deletes the TSIPAR row for one key and user, given as the attributes chave and usuario of
     * <parametros>; both are bound as named parameters of the DELETE.
     */
    public void removeParameter(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            Element requisicao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

            String chave = XMLUtils.getAttributeAsString(requisicao, "chave");
            BigDecimal usuario = XMLUtils.getAttributeAsBigDecimal(requisicao, "usuario");

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql query = new NativeSql(jdbc);
            query.appendSql("DELETE FROM TSIPAR WHERE CHAVE = :CHAVE AND CODUSU = :CODUSU");
            query.setNamedParameter("CHAVE", chave);
            query.setNamedParameter("CODUSU", usuario);
            query.executeUpdate();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Value object for one merged parameter as sent to the client; every field is a String, with
     * cacheable, required and hidden held as "S" or "N" and editable as "true" or "false". The
     * enclosing bean reads and writes the private fields directly, which Java allows for nested
     * classes.
     */
    public static class Parameter {

        /** Valor do campo LOGICO */
        public static final String FIELD_NAME_LOGICO = "LOGICO";
        /** Valor do campo INTEIRO */
        public static final String FIELD_NAME_INTEIRO = "INTEIRO";
        /** Valor do campo NUMDEC */
        public static final String FIELD_NAME_DECIMAL = "NUMDEC";
        /** Valor do campo DATA */
        public static final String FIELD_NAME_DATA = "DATA";
        /** Valor do campo TEXTO */
        public static final String FIELD_NAME_TEXTO = "TEXTO";

        /**
         * aba and classe are grouping labels below the module, "Diversas" when not declared.
         */
        private String aba;
        private String cacheable;
        /**
         * Comma-joined display values of the codes held in value, for entity-bound parameters.
         */
        private String campoApresentacao;
        private String classe;
        private String codusu;
        private String description;
        private String entityDescription;
        private String entityMultiplicity;
        private String entityName;
        private String key;
        private String listContent;
        /**
         * Always a key of MODULOS, since every Parameter's module is produced by getModulo.
         */
        private String module;
        private String name;
        private String nomusu;
        private String pkField;
        private String required;
        /**
         * The TSIPAR type letter such as T, L, F, I, C or D, or "" when the stored row has none.
         */
        private String type;
        /**
         * Display value: from findValue for stored rows, or the declared default otherwise.
         */
        private String value;
        /**
         * "false" for descriptor-backed parameters and "true" for rows that have no descriptor.
         */
        private String editable;;
        private String logico;;
        private String hidden; // Parametro oculto: na pesquisa, so e encontrado por correspondencia exata

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getListContent() {
            return listContent;
        }

        public void setListContent(String listContent) {
            this.listContent = listContent;
        }

        /**
         * Maps the type letter, ignoring case, to the TSIPAR value column, e.g. "f" gives NUMDEC;
         * C, a null type and any unknown letter go to TEXTO.
         */
        public String getFieldName() {

            if ("L".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_LOGICO;
            } else if ("I".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_INTEIRO;
            } else if ("F".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_DECIMAL;
            } else if ("D".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_DATA;
            } else if ("T".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_TEXTO;
            } else if ("C".equalsIgnoreCase(this.type)) {
                return FIELD_NAME_TEXTO;
            } else {
                // Em ultimo caso considera como texto..
                return FIELD_NAME_TEXTO;
            }

        }

    }

    /**
     * One TSIPAR row as read by buildParamCollectionFromResultSet, with numeric columns held as
     * decimal text and DATA as a Timestamp. As an inner class each instance is tied to the bean
     * instance that created it.
     */
    private class ParametroTabela {
        private String aba;
        private String classe;
        private Timestamp data;
        private String descricao;
        private String inteiro;
        private String key;
        private String logico;
        private String modulo;
        private String numdec;
        private String texto;
        private String tipo;

        public String getABA() {
            return aba;
        }

        public String getCLASSE() {
            return classe;
        }

        public Timestamp getDATA() {
            return data;
        }

        public String getDESCRICAO() {
            return descricao;
        }

        /**
         * Declared as Object though it holds a String; findValue calls toString on it.
         */
        public Object getINTEIRO() {
            return inteiro;
        }

        public String getKEY() {
            return key;
        }

        public String getLOGICO() {
            return logico;
        }

        public String getMODULO() {
            return modulo;
        }

        public Object getNUMDEC() {
            return numdec;
        }

        public Object getTEXTO() {
            return texto;
        }

        public String getTIPO() {
            return tipo;
        }

        public void setABA(String aba) {
            this.aba = aba;
        }

        public void setCLASSE(String classe) {
            this.classe = classe;
        }

        public void setDATA(Timestamp data) {
            this.data = data;
        }

        public void setDESCRICAO(String descricao) {
            this.descricao = descricao;
        }

        public void setINTEIRO(String inteiro) {
            this.inteiro = inteiro;
        }

        public void setKEY(String key) {
            this.key = key;
        }

        public void setLOGICO(String logico) {
            this.logico = logico;
        }

        public void setMODULO(String modulo) {
            this.modulo = modulo;
        }

        public void setNUMDEC(String numdec) {
            this.numdec = numdec;
        }

        public void setTEXTO(String texto) {
            this.texto = texto;
        }

        public void setTIPO(String tipo) {
            this.tipo = tipo;
        }

    }

}
