/*
 * Serves personalized-filter requests as an EJB session bean. Each request method reads an XML or
 * JSON body from the ServiceContext and loads the user's ConfiguracaoRecurso row, which is keyed
 * by resource id, type and user. It parses that row's CONFIG characters into a "filters" document,
 * changes the filter children, writes the XML back and fills the response body. Each filter
 * carries id, name, active and authorizationStatus attributes plus expression and parameters
 * children, and the root's own active attribute holds the selected id. Expressions that join
 * tables or contain SELECT may need approval: a LiberacaoFiltros request with status "P" is stored
 * and permitted users are notified, and edits are refused while the newest request is pending.
 * Most methods open a JapeSession that is closed in finally, and most mark the transaction for
 * rollback on failure before rethrowing through MGEModelException.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.EntityTreeNode;
import br.com.meldaria.jape.sql.CriteriaCompiler;
import br.com.meldaria.jape.sql.CriteriaParameter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.dwfdata.EntityLogManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.DWFFilterUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.ElementProxy;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Keeps no request data between calls: the only instance field is the SessionContext, and every
 * method takes its input from the ServiceContext argument and the database.
 */
public class PersonalizedFilterBean implements SessionBean {
    /**
     * Configuration type written to the TIPO column and passed as the second key part to
     * getConfigRecursoEntity; most methods repeat the literal "F" instead, and getFilters also
     * reads type "T".
     */
    public static final String CONFIG_TYPE_ID = "F";
    /**
     * Appended to a resource id to form the key of the shared default filter set stored under user
     * zero; for example resource "x.y" reads the default key "x.y_default".
     */
    public static final String SUFIX_DEFAULT = "_default";

    /**
     * Set by the container through setSessionContext and used only to call setRollbackOnly when a
     * write method fails, so partial configuration or release-request writes are not committed.
     */
    private SessionContext context;

    /**
     * Deletes every TSICFG row whose CHAVE equals the request's resourceID attribute, whatever the
     * user or configuration type. An empty attribute becomes null, and CHAVE = NULL matches no row
     * in SQL, so nothing is deleted in that case.
     */
    public void removeFilterByResourceId(ServiceContext ctx) throws Exception {
        Element requestElement = ctx.getRequestBody().getChild("request");

        String resourceID = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(requestElement, "resourceID"));
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();

        NativeSql query = null;

        try {
            query = new NativeSql(jdbc);
            query.appendSql("DELETE FROM TSICFG ");
            query.appendSql("WHERE CHAVE = :CHAVE");
            query.setNamedParameter("CHAVE", resourceID);
            query.executeUpdate();
        } finally {
            // Runs even when executeUpdate fails; query is still null here if the NativeSql
            // constructor threw.
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Describes an entity for the filter builder: a sorted list of filterable fields with their
     * options, followed by the entity's one-to-one links. The JDBC session opened here is the one
     * i18n.getDescricao uses to resolve link descriptions, and both it and the JapeSession are
     * closed in finally.
     */
    public void getEntityStructure(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle handle = null;
        JdbcWrapper jdbc = null;

        try {
            handle = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            I18nManager i18n = I18nManager.getInstance();
            Element requestBody = ctx.getRequestBody();
            // The entity element and its name are required, and the name must match an instance
            // known to ControleUtils; each missing piece raises its own error code.
            if (requestBody.getChild("entity") == null) throw SKError.registry(TSLevel.ERROR, "CORE_E04942", new Exception("Erro interno: Informe o elemento 'entity' na requisição."));
            String entityName = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(requestBody.getChild("entity"), "name"));

            if (entityName == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04943", new Exception("Erro interno: Informe o nome da entidade."));

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            InstanciaVO instaciaVO = ControleUtils.getInstanciaPorNome(entityName);
            if (instaciaVO == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04944", new Exception("Erro interno: Instancia não encontrada para entidade " + entityName));
            // The DAO is found by the entity name derived from the instance, and that same DAO
            // entity name drives the field metadata lookup and each field's entity attribute.
            EntityDAO entityDao = dwfEntityFacade.getDAOInstance(ControleUtils.getNomeEntidade(instaciaVO));
            Element entityElem = new Element("entity");
            entityElem.setAttribute("name", entityName);
            entityElem.setAttribute("description", instaciaVO.getDescricao());

            List<Element> fieldsElem = new ArrayList();

            Collection<FieldMetadata> metadata = DataDictionaryUtils.getFieldsMetadata(entityDao.getEntityName());
            // Names of calculated fields: they are left out of the field list and later used to
            // drop any reference whose links use one of them.
            Collection<String> calcFields = new HashSet();

            for (FieldMetadata fieldMetadata : metadata) {
                if (fieldMetadata.isCalculado()) {
                    calcFields.add(fieldMetadata.getName());
                    continue;
                }

                // Fields hidden by the current application profile are left out.
                if (!ApplicationProfileManager.getInstance().isFieldVisible(fieldMetadata.getId(), fieldMetadata)) continue;

                // Only a present, non-empty property can hide the field; Boolean.valueOf treats
                // anything but "true" (any case) as false, so a value such as "yes" hides it while
                // an absent property keeps it.
                String mostraNaEstruturaEntidade = StringUtils.getEmptyAsNull(fieldMetadata.getProperty("mostrarnaestruturaentidade"));
                if (mostraNaEstruturaEntidade != null) {
                    boolean isMostraNaEstruturaEntidade = Boolean.valueOf(mostraNaEstruturaEntidade);
                    if(!isMostraNaEstruturaEntidade) continue;
                }

                // For the database type coded as 1, fields whose column SQL type code is 2005 or
                // 2004 are skipped; the column descriptor is looked up by field name.
                if (entityDao.getDatabaseType() == 1) {
                    EntityPropertyDescriptor descriptor = (EntityPropertyDescriptor) entityDao.getSQLProvider().getAllFieldsByName().get(fieldMetadata.getName());
                    if ((descriptor.getColumnMetadata().getSqlDataType() == 2005) || (descriptor.getColumnMetadata().getSqlDataType() == 2004))
                        continue;
                }

                // The field is skipped when its user type occurs as a substring of "B-C", for
                // example "B" or "C".
                if ("B-C".indexOf(fieldMetadata.getUserType()) != -1) {
                    continue;
                }

                Element fieldElem = new Element("field");
                fieldElem.setAttribute("description", fieldMetadata.getDescription());
                fieldElem.setAttribute("name", fieldMetadata.getName());
                fieldElem.setAttribute("entity", entityDao.getEntityName());
                fieldElem.setAttribute("tableName", fieldMetadata.getTableName());
                fieldElem.setAttribute("type", fieldMetadata.getUserType());

                // Both flags are copied only when the property is exactly the string "true"; any
                // other value leaves the attribute out.
                if ("true".equals(fieldMetadata.getProperty("onlyDateFilter"))) {
                    fieldElem.setAttribute("onlyDateFilter", "true");
                }

                if ("true".equals(fieldMetadata.getProperty("useSelectDistinct"))) {
                    fieldElem.setAttribute("useSelectDistinct", "true");
                }

                // targetEntityName is added only for search fields whose search metadata exists
                // and defines no extra fields.
                if ((fieldMetadata.getSearchMetadata() != null) && (fieldMetadata.getSearchMetadata().getExtraFields() == null) && (fieldMetadata.isSearch())) {
                    fieldElem.setAttribute("targetEntityName", fieldMetadata.getSearchMetadata().getTargetEntity());
                }

                Element optionsElem = new Element("options");
                Collection<FieldOption> opcoes = fieldMetadata.getOptions();
                for (FieldOption fieldOption : opcoes) {
                    Element optionElem = new Element("option");
                    // Options without a value are dropped; a missing description gets a fixed
                    // placeholder text.
                    if (fieldOption.getValue() == null) continue;
                    optionElem.setAttribute("description", fieldOption.getDescription() == null ? "<Sem Descrição>" : fieldOption.getDescription());
                    optionElem.setAttribute("value", fieldOption.getValue());
                    optionsElem.addContent(optionElem);
                }
                fieldElem.addContent(optionsElem);
                fieldsElem.add(fieldElem);
            }

            // Sorts by description with String.compareTo, so the order is case-sensitive, and
            // elements without a description go last; for example [null, "b", "A"] becomes ["A",
            // "b", null].
            Collections.sort(fieldsElem, new Comparator<Element>() {
                public int compare(Element first, Element second) {
                    String desc0 = XMLUtils.getAttributeAsString(first, "description");
                    String desc1 = XMLUtils.getAttributeAsString(second, "description");
                    if (desc1 == null) {
                        if (desc0 == null) {
                            return 0;
                        }
                        return -1;
                    }

                    if (desc0 == null) {
                        return 1;
                    }

                    return desc0.compareTo(desc1);
                }
            });
            entityElem.addContent(fieldsElem);

            EntityMetaData entityMd = entityDao.getEntity();
            // A TreeSet ordered by LinkEntity.compareTo keeps the links sorted by instance name
            // and keeps only the first link added for a given name.
            SortedSet<PersonalizedFilterBean.LinkEntity> linkEntitys = new TreeSet();
            for (Iterator refIterator = entityMd.getEntityReferences().entrySet().iterator(); refIterator.hasNext();) {
                EntityReference ref = (EntityReference) ((Map.Entry) refIterator.next()).getValue();
                Collection links = ref.getMembers();
                boolean isCalcReference = false;
                Iterator linkIterator = links.iterator();
                while (linkIterator.hasNext()) {
                    DynamicReferenceLink link = (DynamicReferenceLink) linkIterator.next();
                    // A reference counts as calculated as soon as any one of its member links uses
                    // a calculated local field.
                    if (calcFields.contains(link.getLocalField())) {
                        isCalcReference = true;
                        break;
                    }
                }

                // Only references with relation type 0, or those forced to one-to-one cardinality,
                // become links.
                if ((!isCalcReference) && ((ref.getRelationType() == 0) || (ref.isForceOneToOneCardinality()))) {
                    String refInstName = ref.getName();
                    String targetEntityDescription = ref.getDescription();

                    // With no description on the reference, the Instancia row of the same name
                    // supplies DESCRINSTANCIA; if no such row exists the whole request fails.
                    if (targetEntityDescription == null) {
                        FinderWrapper finderInstancia = new FinderWrapper("Instancia", "this.NOMEINSTANCIA = ?", new Object[]{refInstName});
                        Collection instancias = dwfEntityFacade.findByDynamicFinderAsVO(finderInstancia);
                        if (instancias.isEmpty()) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E04945", new IllegalArgumentException("Não foi possível encontrar a instância " + refInstName + "."));
                        }
                        DynamicVO instanciaVO = (DynamicVO) instancias.iterator().next();
                        targetEntityDescription = instanciaVO.asString("DESCRINSTANCIA");
                    } else if (targetEntityDescription.startsWith("@res:")) {
                        targetEntityDescription = targetEntityDescription.substring(5);
                        targetEntityDescription = i18n.getDescricao(jdbc, targetEntityDescription, targetEntityDescription);
                    }

                    linkEntitys.add(new PersonalizedFilterBean.LinkEntity(refInstName, targetEntityDescription));
                }
            }

            Element linksElem = new Element("links");
            for (LinkEntity linkEntity : linkEntitys) {
                Element entityLinkElem = new Element("entity");
                entityLinkElem.setAttribute("description", linkEntity.description);
                entityLinkElem.setAttribute("name", linkEntity.name);
                linksElem.addContent(entityLinkElem);
            }

            // The response body gets the entity element first and the links element second.
            ctx.getBodyElement().addContent(entityElem);
            ctx.getBodyElement().addContent(linksElem);
        } finally {
            // Closed in the reverse order of opening.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(handle);
        }
    }

    /**
     * Returns the user's filter set after a security pass that may switch filters off, then the
     * shared default set stored under user zero with the _default suffix, and, on request, the
     * defaultFilter text of the type "T" configuration. Each part is added only when its
     * configuration row exists.
     */
    public void getFilters(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filtersElement = ctx.getRequestBody().getChild("filters");

            if (filtersElement == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04946", new Exception("Erro interno: É necessário informar o elemento 'filters' na requisição."));
            String idFilters = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(filtersElement, "id"));
            // When true, the type "T" configuration for the same resource is read as well, further
            // below.
            boolean getDefaultFilterWithoutSufix = XMLUtils.getAttributeAsBoolean(filtersElement, "getDefaultFilterWithoutSufix");

            if (idFilters == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04947", new Exception("Erro interno: Informe o identificador dos filtros."));
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal userID = getUserID(ctx, filtersElement);
            // The user part of the key comes from getUserID, so global or supervisor-only requests
            // read user zero's row.
            PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(entityFacade, userID, idFilters, "F");
            if (configRecursosEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursosEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);

                Element filterElement = resourceDocument.getRootElement();

                // Changes filterElement in place: filters that need approval are switched off
                // there, and copies of them are collected in the returned element.
                Element filtersValidation = updateFiltersForValidationSecurity(filterElement, userID, idFilters);

                // Only when XMLUtils reads the validation element's content as true is the changed
                // document written back and the validation element returned; otherwise the changes
                // still show in the filters sent below but are not saved.
                if (XMLUtils.getContentAsBoolean(filtersValidation)) {
                    XMLOutputter xout = new XMLOutputter();
                    String strConfig = xout.outputString(filterElement);
                    configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                    configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
                    ctx.getBodyElement().addContent(filtersValidation);
                }
                // The root still belongs to resourceDocument and JDOM refuses to add an element
                // that already has a parent, so a clone is processed and sent; the same holds for
                // every clone added to a response body below.
                ctx.getBodyElement().addContent(processFiltersElement((Element) resourceDocument.getRootElement().clone()));
            }

            // Shared defaults always live under user zero with the _default suffix, whichever user
            // made the request.
            configRecursosEntity = getConfigRecursoEntity(entityFacade, BigDecimal.ZERO, idFilters + SUFIX_DEFAULT, "F");
            if (configRecursosEntity != null) {
                Document resourceDocument = getFiltersAsDocument((DynamicVO) configRecursosEntity.getValueObject());
                Element defElement = new Element("defaultFilter");
                defElement.addContent((Element) resourceDocument.getRootElement().clone());
                ctx.getBodyElement().addContent(defElement);
            }
            if (getDefaultFilterWithoutSufix) {
                // Type "T" configuration: only the text value of its defaultFilter child is
                // returned, wrapped in a defaultFilterWithoutSufix element.
                configRecursosEntity = getConfigRecursoEntity(entityFacade, BigDecimal.ZERO, idFilters, "T");
                if (configRecursosEntity != null) {
                    Document resourceDocument = getFiltersAsDocument((DynamicVO) configRecursosEntity.getValueObject());
                    if (resourceDocument != null) {
                        Element filterElement = resourceDocument.getRootElement().getChild("defaultFilter");
                        if (filterElement != null) {
                            Element defaultFilterWithoutSufix = new Element("defaultFilterWithoutSufix");
                            defaultFilterWithoutSufix.addContent(filterElement.getValue());
                            ctx.getBodyElement().addContent(defaultFilterWithoutSufix);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Marks the container transaction for rollback so a configuration write made above is
            // discarded, then rethrows through MGEModelException.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Checks every child of the stored root that has no contextoValue attribute. A flagged filter
     * is changed only if it is active and has never had an authorizationStatus: it is switched
     * off, marked validateSecurity, and a copy goes into the returned element. getStrExpression
     * runs first for each child, so a stored child without an expression fails the whole call.
     */
    private Element updateFiltersForValidationSecurity(Element filterElement, BigDecimal userID, String resourceID) throws Exception {

        List<Element> filtersList = filterElement.getChildren();

        Element filtersValidation = new Element("filtersValidation");

        for (Element filter : filtersList) {
            String strExpression = getStrExpression(filter);
            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filter, "id");

            if (XMLUtils.getAttributeAsString(filter, "contextoValue") == null) {
                boolean isValidate = false;
                if (!StatusSolicitacaoAprovacaoFiltro.APROVADO.equals(filter.getAttributeValue("authorizationStatus"))) {
                    // Passing false turns off the unchanged-expression shortcut: the stored filter
                    // is compared with itself here, so with true every filter would count as
                    // unchanged and never be flagged.
                    isValidate = executeValidateFilterSecurity(resourceID, userID, strExpression, filterID, false);
                }

                if (isValidate) {
                    String oldStatusFilter = filter.getAttributeValue("active");

                    if (StringUtils.toBoolean(oldStatusFilter) && filter.getAttributeValue("authorizationStatus") == null) {
                        filter.setAttribute("active", "false");
                        filter.setAttribute("validateSecurity", "true");
                        Element elemCopy = (Element) filter.clone();
                        elemCopy.detach();
                        filtersValidation.addContent(elemCopy);
                    }
                }
            }
        }

        return filtersValidation;
    }

    /**
     * Fills each filter's parameters from the data dictionary and, when the global ordering
     * parameter is on, re-appends the filter children sorted by name ignoring case. Sorted filters
     * are appended after any other children of the element. Each filter is expected to have a
     * parameters child.
     */
    private Element processFiltersElement(Element element) throws Exception {
        boolean isOrderedList = MGECoreParameter.getParameterAsBoolean("global.ordenar.filtros.personalizados");

        List<Element> filtersList = element.getChildren("filter");
        List<Element> sortableList = new ArrayList();

        Iterator<Element> iterator = filtersList.iterator();

        while (iterator.hasNext()) {
            Element filter = (Element) iterator.next();
            Element parameters = filter.getChild("parameters");
            for (Element param : (List<Element>) parameters.getChildren("parameter")) {
                PersonalizedFilterUtil.injectDataDictionaryOnParameter(param);
            }
            if (isOrderedList) {
                // Removing through the iterator keeps the live JDOM child list consistent during
                // the loop; the filter is then held in sortableList for re-adding.
                iterator.remove();
                sortableList.add((Element) filter.detach());
            }
        }
        if (isOrderedList) {
            // Compares upper-cased names, so "beta" sorts after "Alpha".
            Collections.sort(sortableList, new Comparator<Element>() {
                public int compare(Element filter1, Element filter2) {
                    String name1 = XMLUtils.getAttributeAsString(filter1, "name").toUpperCase();
                    String name2 = XMLUtils.getAttributeAsString(filter2, "name").toUpperCase();
                    return name1.compareTo(name2);
                }
            });
            element.addContent(sortableList);
        }
        return element;
    }

    /**
     * Takes a comma-separated list of resource ids, for example "a, b" becomes "a" and "b" after
     * trimming. For each id it returns the filter that PersonalizedFilterUtil reports as selected
     * for the user, tagged with its resourceID. Ids without a selected filter are left out, and
     * the combined list then goes through processFiltersElement.
     */
    public void getSelectedFilters(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filtersElement = ctx.getRequestBody().getChild("filters");

            if (filtersElement == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04948", new Exception("Erro interno: É necessário informar o elemento 'filters' na requisição."));
            String strIdFilters = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(filtersElement, "id"));

            if (strIdFilters == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04949", new Exception("Erro interno: Informe o identificador dos filtros."));
            Collection<String> idFilters = StringUtils.buildTokens(strIdFilters, ",", new StringUtils.TokenBuilder() {
                public Object buildToken(String token) {
                    return token.trim();
                }
            });

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal userID = getUserID(ctx, filtersElement);

            Element filters = new Element("filters");

            for (String idFilter : idFilters) {
                Element filterElement = PersonalizedFilterUtil.getSelectedFilter(entityFacade, idFilter, userID);

                if (filterElement != null) {
                    filterElement.setAttribute("resourceID", idFilter);
                    // Detached before adding because JDOM allows only one parent per element.
                    filters.addContent(filterElement.detach());
                }

            }

            ctx.getBodyElement().addContent(processFiltersElement(filters));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Sets active="false" on every child of the stored root and saves it. The root's own active
     * attribute, which holds the selected id, is left unchanged, and nothing is added to the
     * response.
     */
    public void deselectAllFilters(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            String resourceID = getResourceID(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            PersistentLocalEntity configRecursoEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
            if (configRecursoEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursoEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);

                Element filtersElement = resourceDocument.getRootElement();
                List<Element> filters = filtersElement.getChildren();

                for (Element filter : filters) {
                    filter.setAttribute("active", "false");
                }

                XMLOutputter xout = new XMLOutputter();
                String strConfig = xout.outputString(filtersElement);
                configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                configRecursoEntity.setValueObject((EntityVO) configRecursosVO);
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Copies the request's filtersActive attribute onto the stored root, saves it and echoes the
     * root; when the user has no configuration row nothing is saved and the body stays empty.
     */
    public void savePersonalizedFilterProperties(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filterProperties = ctx.getRequestBody().getChild("filterproperties");

            String resourceID = getResourceID(filterProperties);
            BigDecimal userID = getUserID(ctx, filterProperties);
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            PersistentLocalEntity configRecursoEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
            if (configRecursoEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursoEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);

                Element filtersElement = resourceDocument.getRootElement();
                filtersElement.setAttribute("filtersActive", filterProperties.getAttributeValue("filtersActive").toString());

                XMLOutputter xout = new XMLOutputter();
                String strConfig = xout.outputString(filtersElement);
                configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                configRecursoEntity.setValueObject((EntityVO) configRecursosVO);
                ctx.getBodyElement().addContent((Element) filtersElement.clone());
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Read-only counterpart of savePersonalizedFilterProperties: returns a copy of the stored root
     * with all its attributes, or an empty body when no row exists.
     */
    public void loadPersonalizedFilterProperties(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filterProperties = ctx.getRequestBody().getChild("filterproperties");

            String resourceID = getResourceID(filterProperties);
            BigDecimal userID = getUserID(ctx, filterProperties);
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            PersistentLocalEntity configRecursoEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
            if (configRecursoEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursoEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);
                Element filtersElement = resourceDocument.getRootElement();

                ctx.getBodyElement().addContent((Element) filtersElement.clone());
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Selects a filter by writing its id into the root's active attribute. When the request
     * carries active, it either applies that value to the filter directly or, if the filter needs
     * approval, switches it off and opens a release request. Edits are refused while the newest
     * release request for the filter is pending. With onlyOneSelection and active="true", every
     * other filter is switched off.
     */
    public void setSelectedFilter(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {

            handle = JapeSession.open();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            String resourceID = getResourceID(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);
            boolean onlyOneSeleted = XMLUtils.getAttributeAsBoolean(filterElement, "onlyOneSelection");
            BigDecimal idFilter = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            if (idFilter == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04950", new javax.jms.IllegalStateException("Erro interno: É necessário informar o atributo 'id' para remoção do filtro."));

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");
            // Status of the newest release request for this filter in TSILBF, or null when none
            // was ever made.
            String statusFilter = checkFilterStatus(entityFacade, resourceID, userID, filterID);

            if (statusFilter != null && statusFilter.equals(StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus())) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07424", new BusinessException("__PRETTY_MSG__" + I18nServerSideBundle.getString("filterValidation", PersonalizedFilterBean.class)));
            }

            PersistentLocalEntity configRecursoEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
            if (configRecursoEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursoEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);

                Element filtersElement = resourceDocument.getRootElement();
                // An id of -1 passes without lookup; see existsFilter.
                if (!existsFilter(filtersElement, idFilter)) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E04951", new IllegalArgumentException("Erro interno: O filtro com identificador '" + idFilter + "' não existe."));
                }

                // idFilter + "" stores the BigDecimal's string form, so id 3 becomes "3".
                filtersElement.setAttribute("active", idFilter + "");

                // When the request does not say where the change came from, the matching stored
                // filter is tagged changedFrom="FLEX".
                if (filterElement.getAttribute("changedFrom") == null) {
                    Collection filters = filtersElement.getChildren();
                    for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
                        Element filter = (Element) iterator.next();
                        BigDecimal id = XMLUtils.getRequiredAttributeAsBigDecimal(filter, "id");
                        // Ids are compared as int values, so "3" and "3.0" refer to the same
                        // filter.
                        if (idFilter.intValue() == id.intValue()) {
                            filter.setAttribute("changedFrom", "FLEX");
                        }
                    }
                }

                if (filterElement.getAttribute("active") != null) {
                    Collection filters = filtersElement.getChildren();

                    for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
                        Element filter = (Element) iterator.next();
                        BigDecimal id = XMLUtils.getRequiredAttributeAsBigDecimal(filter, "id");

                        if (idFilter.intValue() == id.intValue()) {

                            String authorizationStatus = filter.getAttributeValue("authorizationStatus");

                            boolean validate = XMLUtils.getAttributeAsBoolean(ctx.getRequestBody(), "validateFilter");

                            // && binds tighter than ||, so approval is needed either when the
                            // filter has no status yet and the request asks for validation, or
                            // when it has a status other than the APROVADO code "L", such as "P"
                            // or "N".
                            if (authorizationStatus == null && validate || authorizationStatus != null && !StatusSolicitacaoAprovacaoFiltro.APROVADO.getStatus().equals(authorizationStatus)) {

                                // updateFiltersForValidationSecurity sets validateSecurity when it
                                // switches a filter off; when the request carries that flag only
                                // the stored marker is removed and active is left as it is,
                                // otherwise the filter is switched off now.
                                if (XMLUtils.getAttributeAsBoolean(filterElement, "validateSecurity")) {
                                    filter.removeAttribute("validateSecurity");
                                } else {
                                    filter.setAttribute("active", "false");
                                }

                                // The new status is taken from the status attribute of the request
                                // body root, not from the filter element.
                                filter.setAttribute("authorizationStatus", ctx.getRequestBody().getAttributeValue("status"));

                                String descricao = ctx.getRequestBody().getAttributeValue("descricao");
                                String nomeFilter = filter.getAttributeValue("name");

                                String entityName = getEntityName(filterElement);
                                // The release request records the expression sent in the request,
                                // not the one stored on the filter.
                                String strExpression = getStrExpression(filterElement);

                                BigDecimal codSol = saveFilterReleaseRequest(filter, entityName, userID, strExpression, descricao, resourceID);

                                notityFilterApprovalRequest(userID, entityFacade, nomeFilter, codSol);

                            } else {
                                // Direct path: changedFrom falls back to FLEX, the request's
                                // active value is copied, and the status becomes "L".
                                filter.setAttribute("changedFrom", filterElement.getAttributeValue("changedFrom") != null ? filterElement.getAttributeValue("changedFrom") : "FLEX");
                                filter.setAttribute("active", filterElement.getAttributeValue("active"));
                                filter.setAttribute("authorizationStatus", "L");
                            }

                        } else if (onlyOneSeleted) {
                            // Other filters are switched off only when the request turns its own
                            // filter on.
                            if ("true".equals(filterElement.getAttributeValue("active"))) {
                                filter.setAttribute("active", "false");
                            }
                        }
                    }
                }

                XMLOutputter xout = new XMLOutputter();
                String strConfig = xout.outputString(filtersElement);
                configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                configRecursoEntity.setValueObject((EntityVO) configRecursosVO);
                ctx.getBodyElement().addContent((Element) filtersElement.clone());
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Called by the container before any business method; context must be set for the rollback
     * calls to work.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Lifecycle callbacks with no work to do, since the bean holds no resources of its own between
     * calls.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Removes each filter listed as a child of the request's filters element. The owner can be
     * named by a userID attribute; otherwise getUserID decides. A pending release request on any
     * listed filter aborts the call before saving, and the rollback also undoes status updates
     * made for earlier filters in the loop.
     */
    public void removeFilter(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filtersElement = ctx.getRequestBody().getChild("filters");

            String resourceID = getResourceID(filtersElement);

            BigDecimal userID = XMLUtils.getAttributeAsBigDecimal(filtersElement, "userID");
            if (userID == null) {
                userID = getUserID(ctx, filtersElement);
            }

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            PersistentLocalEntity configRecursoEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
            if (configRecursoEntity != null) {
                DynamicVO configRecursosVO = (DynamicVO) configRecursoEntity.getValueObject();
                Document resourceDocument = getFiltersAsDocument(configRecursosVO);
                Element filtersCfg = resourceDocument.getRootElement();
                List<Element> filters = filtersElement.getChildren();

                for (Element filterElement : filters) {
                    BigDecimal idFilter = XMLUtils.getRequiredAttributeAsBigDecimal(filterElement, "id");

                    String statusFilter = checkFilterStatus(entityFacade, resourceID, userID, idFilter);
                    if (statusFilter != null && statusFilter.equals(StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus())) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E07425", new BusinessException("__PRETTY_MSG__" + I18nServerSideBundle.getString("filterValidation", PersonalizedFilterBean.class)));
                    }

                    removeFilter(filtersCfg, idFilter);

                    // When the request says the filter was rejected ("N"), the newest release
                    // request for it is marked with the EXCLUIDO code "E".
                    if (StatusSolicitacaoAprovacaoFiltro.REPROVADO.getStatus().equals(filterElement.getAttributeValue("authorizationStatus"))) {
                        updateStatusLiberacaoFiltro(entityFacade, idFilter, resourceID, userID);
                    }
                }

                String strConfig = convertXMLToString(filtersCfg);
                configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                configRecursoEntity.setValueObject((EntityVO) configRecursosVO);

                ctx.getBodyElement().addContent((Element) filtersCfg.clone());
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Creates or updates a filter from the request, then opens a release request when the status
     * is "P" and the expression differs from the stored one. A new filter has no stored
     * expression, so every pending save of a new filter opens a request. The saved filter element,
     * with its parameters filled from the data dictionary, is returned.
     */
    public void saveFilter(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filterElement = ctx.getRequestBody().getChild("filter");
            // status is read from the request body root beside the filter element; it decides both
            // how the filter is stored and whether approval is requested.
            String status = XMLUtils.getAttributeAsString(ctx.getRequestBody(), "status");
            if (filterElement == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04952", new Exception("Erro interno: É necessário informar o elemento 'filter' na requisição."));
            String resourceID = getResourceID(filterElement);
            String entityName = getEntityName(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);
            String strExpression = getStrExpression(filterElement);
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            String statusFilter = checkFilterStatus(entityFacade, resourceID, userID, filterID);
            if (statusFilter != null && statusFilter.equals(StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus())) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07426", new BusinessException("__PRETTY_MSG__" + I18nServerSideBundle.getString("filterValidation", PersonalizedFilterBean.class)));
            }

            String oldFilterExpression = null;
            if (filterID != null) {
                oldFilterExpression = getCurrentExpressionFilter(entityFacade, resourceID, userID, filterID);
            }

            // Saving comes before the release request so that newFilterElement carries the final
            // id recorded in CODFILTRO.
            Element newFilterElement = saveInfoFilter(filterElement, resourceID, entityName, userID, entityFacade, strExpression, status);

            if (!strExpression.equals(oldFilterExpression) && StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus().equals(status)) {
                // descricao comes from the request body root and the filter name from the filter
                // element.
                String descricao = ctx.getRequestBody().getAttribute("descricao").getValue();
                String nomeFilter = filterElement.getAttribute("name").getValue();

                BigDecimal codSol = saveFilterReleaseRequest(newFilterElement, entityName, userID, strExpression, descricao, resourceID);

                notityFilterApprovalRequest(userID, entityFacade, nomeFilter, codSol);
            }

            ctx.getBodyElement().addContent((Element) newFilterElement.clone());
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Returns the expression currently stored for the user's filter, or null when that filter is
     * not found.
     */
    private String getCurrentExpressionFilter(EntityFacade entityFacade, String resourceID, BigDecimal userID, BigDecimal filterID) throws Exception {
        Element oldFilterValue = PersonalizedFilterUtil.getSelectedFilter(entityFacade, resourceID, userID, filterID);
        String oldFilterExpression = null;
        if (oldFilterValue != null) {
            oldFilterExpression = getStrExpression(oldFilterValue);
        }
        return oldFilterExpression;
    }

    /**
     * Sends the same title and text to every user returned by
     * fetchAllUsersWithPermissionsFilterReleaseScreen; the text is filled with the requester's
     * user name, today's date formatted by TimeUtils.formataDDMMYYYY, and the new request code.
     */
    private void notityFilterApprovalRequest(BigDecimal userID, EntityFacade entityFacade, String nomeFilter, BigDecimal codSol) throws Exception {
        Collection<BigDecimal> users = fetchAllUsersWithPermissionsFilterReleaseScreen(entityFacade);
        String titulo = I18nServerSideBundle.getString("notifyTitleValidation", PersonalizedFilterBean.class);
        String descricao = I18nServerSideBundle.getString("notifyDescriptionValidation", PersonalizedFilterBean.class, new Object[]{EntityLogManager.getUsernameByCodUsu(userID), TimeUtils.formataDDMMYYYY(new Timestamp(System.currentTimeMillis())), codSol});

        for (Iterator iterator = users.iterator(); iterator.hasNext();) {
            BigDecimal userDestino = (BigDecimal) iterator.next();
            sendMessageCheckFilter(titulo, descricao, userDestino, true);
        }
    }

    /**
     * Reads TIPOUSU for the user; a missing row or null value counts as zero through
     * getValueOrZero, and zero makes the result true.
     */
    private boolean isUserInterface(BigDecimal userID) throws Exception {
        BigDecimal typeUser = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("TIPOUSU", "TSIUSU", "CODUSU = ?", new Object[]{userID}));
        return BigDecimal.ZERO.equals(typeUser);
    }

    /**
     * True when a letter is directly followed by "->" and another letter, as in
     * "PARCEIRO->NOMEPARC"; spaces around the arrow, as in "A -> B", do not match. Upper-casing
     * first makes the test ignore case.
     */
    private boolean checkHasLinkBetweenTables(String expression) {
        boolean hasLinkBetweenTables = false;
        Pattern regex = Pattern.compile("[a-zA-Z]->[a-zA-Z]");
        Matcher regexMatcher = regex.matcher(expression.toUpperCase());

        if (regexMatcher.find()) {
            hasLinkBetweenTables = true;
        }

        return hasLinkBetweenTables;
    }

    /**
     * Plain substring test after upper-casing, so "select", "Select" and also words such as
     * "SELECTED" all count.
     */
    private boolean checkHasSelect(String expression) {
        return expression.toUpperCase().contains("SELECT");
    }

    /**
     * Writes a filter into the user's type "F" configuration: it updates the filter when both a
     * row and a request id exist, otherwise it appends a new filter and makes it the selected one.
     * A missing row or CONFIG starts a new root with active="-1". The XML is serialized before the
     * data dictionary fills the returned element, so those additions are not saved.
     */
    private Element saveInfoFilter(Element filterElement, String resourceID, String entityName, BigDecimal userID, EntityFacade entityFacade, String strExpression, String status) throws Exception, PersistenceException {
        BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

        Document resourceDocument = null;
        DynamicVO configRecursosVO = null;

        PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
        if (configRecursosEntity != null) {
            configRecursosVO = (DynamicVO) configRecursosEntity.getValueObject();
            resourceDocument = getFiltersAsDocument(configRecursosVO);
        }

        Element filtersElement = null;
        if (resourceDocument == null) {
            filtersElement = new Element("filters");
            filtersElement.setAttribute("id", resourceID);
            filtersElement.setAttribute("active", "-1");
        } else {
            filtersElement = resourceDocument.getRootElement();
        }

        Collection filters = filtersElement.getChildren("filter");

        Element newFilterElement = null;

        // Every resource except the one with this fixed id rejects expressions that use SALBASE as
        // a whole word: "SALBASE" and "x.salbase" match, but "SALBASE2" does not, because \b needs
        // a non-word character on each side.
        if ((strExpression != null) && (!"br.com.meldaria.cadastro.funcionarios".equals(resourceID))) {
            Pattern regex = Pattern.compile("\\bSALBASE\\b");
            Matcher regexMatcher = regex.matcher(strExpression.toUpperCase());

            if (regexMatcher.find()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04953", new Exception("O campo Salrio Base (SALBASE) no pode ser utilizado no filtro."));
            }

        }

        // A request id is ignored while no configuration row exists, so the first save always
        // builds a new filter.
        if ((configRecursosEntity != null) && (filterID != null)) {
            newFilterElement = updateFilter(filters, filterElement, strExpression, entityName, entityFacade, status);
        } else {
            newFilterElement = buildFilterElement(filters, filterElement, strExpression, entityName, entityFacade, status);

            // The new filter becomes the selected one by writing its id into the root's active
            // attribute.
            filtersElement.setAttribute("active", XMLUtils.getAttributeAsString(newFilterElement, "id"));
            filtersElement.addContent(newFilterElement);
        }

        // A new row is keyed by user, resource id and type "F", the same key that
        // getConfigRecursoEntity reads.
        if (configRecursosVO == null) {
            configRecursosVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
            configRecursosVO.setProperty("CODUSU", userID);
            configRecursosVO.setProperty("CHAVE", resourceID);
            configRecursosVO.setProperty("TIPO", "F");
        }

        XMLOutputter xout = new XMLOutputter();
        String strConfig = xout.outputString(filtersElement);
        configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());

        if (configRecursosEntity == null) {
            configRecursosEntity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configRecursosVO);
        } else {
            configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
        }

        Element parameters = newFilterElement.getChild("parameters");
        for (Element param : (List<Element>) parameters.getChildren("parameter")) {
            PersonalizedFilterUtil.injectDataDictionaryOnParameter(param);
        }
        PersonalizedFilterUtil.injectDataDictionaryOnParameter(newFilterElement);

        return newFilterElement;
    }

    /**
     * Builds a filter element from the request without reading or writing any configuration. With
     * an empty list the new id is 0 and the name check always passes; parameters come from
     * compiling the expression, and the null status gives authorizationStatus "L".
     */
    public void standAloneSave(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {

            handle = JapeSession.open();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            if (filterElement == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E04954", new Exception("Erro interno: É necessário informar o elemento 'filter' na requisição."));
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            String entityName = getEntityName(filterElement);
            XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            Element newFilterElement = null;
            String strExpression = getStrExpression(filterElement);

            newFilterElement = buildFilterElement(Collections.EMPTY_LIST, filterElement, strExpression, entityName, entityFacade, null);

            ctx.getBodyElement().addContent((Element) newFilterElement.clone());

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Accepts the same parameter data as saveParameters, in JSON: the "data" object is wrapped as
     * an element tree, and each child is handled as one parameters element, all in one
     * transaction.
     */
    public void saveParametersFromJson(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            ElementProxy parametersElem = new ElementProxy("data", ctx.getJsonRequestBody().getAsJsonObject("data"));
            ArrayList<Element> elements = (ArrayList) parametersElem.getChildren();

            for (Element element : elements) {
                buildParametersElem(entityFacade, ctx, element);
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * XML form: the request's parameters child holds resourceID, filterID and one child per
     * parameter value.
     */
    public void saveParameters(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            buildParametersElem(entityFacade, ctx, ctx.getRequestBody().getChild("parameters"));
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }


    /**
     * Reorders a user's filters to match the order of the request's orderFilter children, each
     * carrying an id. Only the filters listed there remain in the saved root; any other children,
     * filters or not, are dropped.
     */
    public void changeOrderFilter(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {
            handle = JapeSession.open();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            if (filterElement == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04955", new Exception("Erro interno: É necessário informar o elemento 'filter' na requisição."));
            }

            String resourceID = getResourceID(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);
            Collection orderFilters = filterElement.getChildren("orderFilter");
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Document resourceDocument = null;
            DynamicVO configRecursosVO = null;

            PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, "F");

            if (configRecursosEntity != null) {
                configRecursosVO = ((DynamicVO) configRecursosEntity.getValueObject());
                resourceDocument = getFiltersAsDocument(configRecursosVO);
            }

            Element filtersElement = null;
            if (resourceDocument != null) {
                filtersElement = resourceDocument.getRootElement();
            }

            Collection filters = filtersElement.getChildren("filter");

            // cloneContent followed by clear yields an empty, detached list in which to collect
            // the filters in their new order.
            Collection filterClone = filtersElement.cloneContent();
            filterClone.clear();

            for (Iterator orderIterator = orderFilters.iterator(); orderIterator.hasNext();) {

                Element filter = (Element) orderIterator.next();
                BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filter, "id");
                Element currentFilter = getFilterById(filters, filterID);
                filterClone.add(currentFilter);
            }

            // Clearing the root first detaches the collected filters, which are still its
            // children; JDOM would refuse to add them back while they have a parent.
            filtersElement.removeContent();
            filtersElement.addContent(filterClone);

            if (configRecursosVO == null) {
                configRecursosVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
                configRecursosVO.setProperty("CODUSU", userID);
                configRecursosVO.setProperty("CHAVE", resourceID);
                configRecursosVO.setProperty("TIPO", CONFIG_TYPE_ID);
            }

            XMLOutputter xout = new XMLOutputter();
            String strConfig = xout.outputString(filtersElement);
            configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());

            if (configRecursosEntity == null) {
                configRecursosEntity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configRecursosVO);
            } else {
                configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
            }

        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);

        } finally {
            JapeSession.close(handle);
        }
    }


    /**
     * Answers in JSON whether a filter needs approval: validate is true when the request already
     * carries validateSecurity, or when executeValidateFilterSecurity flags the expression. A
     * pending release request for the filter raises an error instead of answering.
     */
    public void validateFilterSecurity(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {

            handle = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            if (filterElement == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04952", new Exception(I18nServerSideBundle.getString("filterElementNull", PersonalizedFilterBean.class)));
            }

            String resourceID = getResourceID(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);

            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            String statusFilter = checkFilterStatus(entityFacade, resourceID, userID, filterID);
            if (statusFilter != null && statusFilter.equals(StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus())) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07427", new BusinessException("__PRETTY_MSG__" + I18nServerSideBundle.getString("filterValidation", PersonalizedFilterBean.class)));
            }

            String strExpression = getStrExpression(filterElement);

            boolean isValidate = true;
            if (!XMLUtils.getAttributeAsBoolean(filterElement, "validateSecurity")) {
                isValidate = executeValidateFilterSecurity(resourceID, userID, strExpression, filterID);
            }

            JsonObject result = new JsonObject();
            result.addProperty("validate", isValidate);
            ctx.setJsonResponse(result);

        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Check usable without a request element: expressions without a table link or SELECT pass, and
     * others pass only if getVerifyExpression finds them inside an active stored filter of the
     * current authenticated user.
     */
    public boolean executeValidateFilterSecurityAPI(String strExpression, String entityName) throws Exception {
        if (checkHasLinkBetweenTables(strExpression) || checkHasSelect(strExpression)) {
            return getVerifyExpression(strExpression, entityName);
        }

        return true;
    }

    /*
     * Verifica no banco de dados se a expressão está contida em algum filtro ativo da tabela TSICFA
     * associado ao usuário logado para a instância informada.
     */
    private boolean getVerifyExpression(String strExpression, String entityName) throws MGEModelException {

        JapeSession.SessionHandle handle = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            handle = JapeSession.open();
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("	1 ");
            sql.appendSql("FROM ");
            sql.appendSql("	TSICFA CFA ");
            sql.appendSql("JOIN TSIUFA UFA ON ");
            sql.appendSql("	UFA.CODFIL = CFA.CODFIL ");
            sql.appendSql("JOIN TSIUSU USU ON ");
            sql.appendSql("	USU.CODUSU = UFA.CODUSU ");
            sql.appendSql("JOIN TDDINS INS ON ");
            sql.appendSql("	INS.NUINSTANCIA = CFA.NUINSTANCIA ");
            sql.appendSql("WHERE ");
            // Only users whose TIPOUSU is 1 can match.
            sql.appendSql("	USU.TIPOUSU = 1 ");
            sql.appendSql("	AND UFA.CODUSU = :CODUSU ");
            sql.appendSql("	AND CFA.EXPRESSAO LIKE :EXPRESSAO ");
            sql.appendSql("	AND INS.NOMEINSTANCIA = :NOMEINSTANCIA ");
            sql.appendSql("	AND CFA.ATIVO = 'S' ");

            sql.setNamedParameter("NOMEINSTANCIA", entityName);
            // Wrapping in % turns the match into a substring search; any % or _ inside the
            // expression also acts as a LIKE wildcard.
            sql.setNamedParameter("EXPRESSAO", '%' + strExpression + '%');
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            rset = sql.executeQuery();

            if (!rset.next())
                return false;

            return true;

        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return false;
        } finally {
            JapeSession.close(handle);
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Overload that keeps the unchanged-expression shortcut turned on.
     */
    private boolean executeValidateFilterSecurity(String resourceID, BigDecimal userID, String strExpression, BigDecimal filterID) throws Exception {

        return executeValidateFilterSecurity(resourceID, userID, strExpression, filterID, true);
    }

    /**
     * Returns true when the filter must go through approval, and returns false early when
     * checkValidateExpression is set and the expression equals the stored one for filterID.
     * Otherwise approval is needed only when the parameter is on, the user is an interface user
     * without authorization "U" on the resource, and the expression links tables or contains
     * SELECT. For example, such a user saving "A->B" gets true, while the same user holding "U"
     * gets false.
     */
    private boolean executeValidateFilterSecurity(String resourceID, BigDecimal userID, String strExpression, BigDecimal filterID, Boolean checkValidateExpression) throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        Element oldFilterValue = null;
        if (filterID != null) {
            oldFilterValue = PersonalizedFilterUtil.getSelectedFilter(entityFacade, resourceID, userID, filterID);
        }

        String oldFilterExpression = null;
        if (oldFilterValue != null) {
            oldFilterExpression = getStrExpression(oldFilterValue);
        }

        // With a null filterID or no stored filter the old expression is null, which never equals
        // the new one, so the check continues.
        if (checkValidateExpression && strExpression.equals(oldFilterExpression))
            return false;

        // Verificar se a validação de segurança está habilitada para filtros
        boolean validacaoDeSegurancaParaFiltro = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.modelcore.validacaosegurancafiltros");

        // Somente usuários do tipo interface (TIPOUSU = 0) são validados
        if (validacaoDeSegurancaParaFiltro && isUserInterface(userID)) {

            MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userID);

            boolean authorized = auth.hasAuthorization("U");

            return !authorized && (checkHasLinkBetweenTables(strExpression) || checkHasSelect(strExpression));
        }

        return false;
    }

    /**
     * Reports validado=false in JSON only while the newest release request for the filter has
     * status "P"; no request at all, or any other status, gives true.
     */
    public void checkFilterValidationStatus(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {

            handle = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            Element filterElement = ctx.getRequestBody().getChild("filter");

            if (filterElement == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04952", new Exception("Erro interno:  necessrio informar o elemento 'filter' na requisio."));
            }

            String resourceID = getResourceID(filterElement);
            BigDecimal userID = getUserID(ctx, filterElement);

            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            String statusFilter = checkFilterStatus(entityFacade, resourceID, userID, filterID);

            JsonObject result = new JsonObject();
            result.addProperty("validado", true);


            if (statusFilter != null && statusFilter.equals(StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus())) {
                result.addProperty("validado", false);
            }

            ctx.setJsonResponse(result);

        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Applies a reviewer's decision to another user's filter: the filter in codUsu's type "F"
     * configuration gets the new authorizationStatus and, unless the status is "N", is also
     * switched on. The creator is notified, the configuration is saved, and the response reports
     * the old and new status. The TSILBF request row is not changed in this method.
     */
    public void changeAuthorizationStatus(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle handle = null;
        try {

            handle = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            Element filter = ctx.getRequestBody().getChild("filter");
            if (filter == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04952", new Exception(I18nServerSideBundle.getString("filterElementNull", PersonalizedFilterBean.class)));
            }

            String resourceID = getResourceID(filter);
            // The filter's owner comes from the codUsu attribute of the request, not from the
            // logged-in user.
            BigDecimal codUsu = getCodUsu(filter);
            BigDecimal filterID = getFilterID(filter);
            String filterName = getFilterName(filter);
            String tela = getNomeTela(filter);
            String authorizationStatus = getAuthorizationStatus(filter);

            String newStatus = authorizationStatus;
            String motivo = null;
            String oldStatus = null;

            DynamicVO configRecursosVO = null;
            Document resourceDocument = null;

            PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(entityFacade, codUsu, resourceID, CONFIG_TYPE_ID);
            if (configRecursosEntity != null) {
                configRecursosVO = ((DynamicVO) configRecursosEntity.getValueObject());
                resourceDocument = getFiltersAsDocument(configRecursosVO);
            }

            Element filtersElement = resourceDocument.getRootElement();
            // Captures the status the filter had before, which is reported as oldValue in the
            // response.
            oldStatus = updateAttributeFilter(filtersElement, filterID, "authorizationStatus", newStatus);

            if (StatusSolicitacaoAprovacaoFiltro.REPROVADO.getStatus().equals(newStatus)) {
                motivo = getMotivo(filter);
            } else {
                updateAttributeFilter(filtersElement, filterID, "active", "true");
            }

            String titulo = I18nServerSideBundle.getString("notifyTitleSolicitation", PersonalizedFilterBean.class);
            // Only status "L" picks the approval text; any other status uses the rejection text,
            // in which motivo stays null unless the status was "N".
            String descricao = authorizationStatus.equals(StatusSolicitacaoAprovacaoFiltro.APROVADO.getStatus()) ? I18nServerSideBundle.getString("notifyDescriptionSolicitationAproved", PersonalizedFilterBean.class, new Object[]{filterName, tela, resourceID}) : I18nServerSideBundle.getString("notifyDescriptionSolicitationReproved", PersonalizedFilterBean.class, new Object[]{filterName, tela, motivo});
            sendMessageCheckFilter(titulo, descricao, codUsu, true);

            XMLOutputter xout = new XMLOutputter();
            String strConfig = xout.outputString(filtersElement);

            configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
            configRecursosEntity.setValueObject((EntityVO) configRecursosVO);

            Element response = new Element("response");
            response.setAttribute("oldValue", oldStatus);
            response.setAttribute("newValue", newStatus);
            response.setAttribute("sucesso", "S");

            ctx.getBodyElement().addContent(response);

        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(handle);
        }
    }

    /**
     * Sets the attribute on each filter whose id equals filterID and returns the previous value of
     * the last match, or null when none matches. Ids are compared with BigDecimal.equals, which
     * also compares scale, so 2 does not match 2.0, unlike the int comparisons elsewhere; a
     * missing id reads as zero.
     */
    private String updateAttributeFilter(Element filtersElement, BigDecimal filterID, String attributeName, String attributeValue) throws Exception {
        Collection filters = filtersElement.getChildren("filter");
        String oldValue = null;

        if (filtersElement != null) {
            for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
                Element param = (Element) iterator.next();
                if (XMLUtils.getAttributeAsBigDecimalOrZero(param, "id").equals(filterID)) {
                    oldValue = param.getAttribute(attributeName).getValue();
                    param.setAttribute(attributeName, attributeValue);
                }
            }
        }

        return oldValue;
    }

    /**
     * Sends one notification through the platform notification service with the logged-in user as
     * sender. isUser decides whether codUsu is sent as a user code or as a group code; every
     * caller in this class passes true.
     */
    private void sendMessageCheckFilter(String titulo, String descricao, BigDecimal codUsu, boolean isUser) throws Exception {
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
        PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
        servicoNotification.set("titulo", titulo);
        servicoNotification.set("descricao", descricao);
        servicoNotification.set("codUsuRemetente", codUsuLogado);
        servicoNotification.set(isUser ? "codUsu" : "codgrupo", codUsu);
        servicoNotification.set("resolverLinkTelas", true);
        servicoNotification.execute();
    }

    /**
     * Returns STATUS of the newest release request, the one with the highest CODSOL, for this
     * resource, author and filter, or null if there is none. A null filterID binds NULL, which
     * equality never matches in SQL, so unsaved filters get null.
     */
    private String checkFilterStatus(EntityFacade entityFacade, String resourceID, BigDecimal userID, BigDecimal filterID) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        String filterStatus = null;
        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.appendSql(" SELECT STATUS FROM TSILBF ");
            sql.appendSql(" WHERE CHAVE = :CHAVE ");
            sql.appendSql(" 	AND AUTOR = :AUTOR ");
            sql.appendSql(" 	AND CODFILTRO = :CODFILTRO ");
            // The subquery picks the newest request, so older approved or rejected requests for
            // the same filter are ignored.
            sql.appendSql(" 	AND CODSOL = (SELECT MAX(CODSOL) FROM TSILBF ");
            sql.appendSql(" 		WHERE CHAVE = :CHAVE ");
            sql.appendSql(" 		AND AUTOR = :AUTOR  ");
            sql.appendSql(" 		AND CODFILTRO = :CODFILTRO ) ");

            sql.setNamedParameter("CHAVE", resourceID);
            sql.setNamedParameter("AUTOR", userID);
            sql.setNamedParameter("CODFILTRO", filterID);

            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                filterStatus = rs.getString("STATUS");
            }

            NativeSql.releaseResources(sql);
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return filterStatus;
    }

    /**
     * Replaces a stored filter's parameters with the request's values and returns those values as
     * lastValues. Each request child becomes a parameter with its type, its value as lastValue,
     * entityName and fieldName (null turned into empty) and its text. The filter is re-appended at
     * the end of the root, so saving parameters moves it to the last position. A missing
     * configuration row raises an error.
     */
    private void buildParametersElem(EntityFacade entityFacade, ServiceContext ctx, Element parametersElem) throws Exception {
        if (parametersElem == null)
            throw SKError.registry(TSLevel.ERROR, "CORE_E04956", new Exception("Erro interno: É necessário informar o elemento 'parameters' na requisição!"));
        String resourceID = XMLUtils.getAttributeAsString(parametersElem, "resourceID");
        BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(parametersElem, "filterID");
        BigDecimal userID = getUserID(ctx, parametersElem);
        Document resourceDocument = null;
        DynamicVO configRecursosVO = null;
        PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(entityFacade, userID, resourceID, ((String) "F"));

        if (configRecursosEntity != null) {
            configRecursosVO = (DynamicVO) configRecursosEntity.getValueObject();
            resourceDocument = getFiltersAsDocument(configRecursosVO);

            Element filtersElem = resourceDocument.getRootElement();
            Element filterElem = getFilterById(filtersElem.getChildren("filter"), filterID);
            Element lastValuesElem = new Element("lastValues");

            // Nothing is saved or returned unless removeContent reports that filterElem was
            // removed from the root.
            if (filtersElem.removeContent(filterElem)) {
                // Parameters are rebuilt only when the stored filter had a parameters child;
                // otherwise the filter is saved back unchanged apart from its new position.
                if (filterElem.removeChildren("parameters")) {

                    Element newParametersElem = new Element("parameters");
                    for (Iterator iterator = parametersElem.getChildren().iterator(); iterator.hasNext();) {
                        Element parameterElem = (Element) iterator.next();
                        Element lastValueParamElem = new Element("param");
                        Element newParameterElem = new Element("parameter");
                        newParameterElem.setAttribute("type", parameterElem.getAttributeValue("type"));
                        newParameterElem.setAttribute("lastValue", parameterElem.getAttributeValue("value"));
                        newParameterElem.setAttribute("entityName", StringUtils.getNullAsEmpty(parameterElem.getAttributeValue("entityName")));
                        newParameterElem.setAttribute("fieldName", StringUtils.getNullAsEmpty(parameterElem.getAttributeValue("fieldName")));
                        // The parameter text is kept as CDATA, in the same form createParameters
                        // writes it.
                        newParameterElem.addContent(new CDATA(parameterElem.getText()));
                        newParametersElem.addContent(newParameterElem);
                        lastValueParamElem.setAttribute("lastValue", parameterElem.getAttributeValue("value"));
                        lastValuesElem.addContent(lastValueParamElem.detach());
                    }
                    filterElem.addContent(newParametersElem);
                }

                XMLOutputter xout = new XMLOutputter();
                filtersElem.addContent(filterElem.detach());
                String strConfig = xout.outputString(filtersElem);
                configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
                configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
                ctx.getBodyElement().addContent((Element) lastValuesElem.clone());
            }
        } else {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04957", new Exception("Erro interno: Filtro não encontrado!"));
        }
    }

    /**
     * Finds the configuration row by primary key in the order resource id, type, user id;
     * ObjectNotFoundException becomes null, so callers treat a missing row as having no stored
     * filters.
     */
    private PersistentLocalEntity getConfigRecursoEntity(EntityFacade entityFacade, BigDecimal userID, String resourceID, String configType) throws Exception {
        PersistentLocalEntity entity = null;

        try {
            entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[]{resourceID, configType, userID});
        } catch (ObjectNotFoundException e) {
            return null;
        }

        return entity;
    }

    private String getEntityName(Element filterElement) throws Exception {
        String entityName = XMLUtils.getAttributeAsString(filterElement, "entityName");

        if (entityName == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04958", new Exception("Erro interno: É necessário informar o elemento 'entityName' na requisição."));
        }

        return entityName;
    }

    /**
     * Returns the first filter whose id matches by int value, or null; every filter examined is
     * expected to carry an id.
     */
    private Element getFilterById(Collection filters, BigDecimal requestFilterID) {
        for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
            Element filterElement = (Element) iterator.next();
            BigDecimal filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");

            if (filterID.intValue() == requestFilterID.intValue()) {
                return filterElement;
            }
        }

        return null;
    }

    /**
     * Parses the CONFIG characters into a JDOM document; returns null when the value object or its
     * CONFIG is null.
     */
    private Document getFiltersAsDocument(DynamicVO vo) throws Exception {
        SAXBuilder sax = new SAXBuilder();
        // Impede a resolução de entidades externas no XML armazenado
        sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
        sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        if (vo != null) {
            char[] charConfig = (char[]) (char[]) vo.getProperty("CONFIG");

            if (charConfig != null) {
                InputSource input = new InputSource(new CharArrayReader(charConfig));
                return sax.build(input);
            }
        }

        return null;
    }

    /**
     * Highest int id among the filters, or -1 when there are none, so buildFilterElement's +1
     * gives 0 to the first filter. With ids 0, 3 and 1 it returns 3 and the next filter gets 4;
     * lower ids freed by removals are never reused.
     */
    private int getLastFilterID(Collection filters) {
        int lastFilterID = -1;

        for (Iterator iterator = filters.iterator(); iterator.hasNext();) {
            Element filterElement = (Element) iterator.next();
            int filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id").intValue();

            if (filterID > lastFilterID) {
                lastFilterID = filterID;
            }
        }

        return lastFilterID;
    }

    /**
     * Reads the attribute spelled resourceId; buildParametersElem and removeFilterByResourceId
     * read resourceID instead.
     */
    private String getResourceID(Element node) throws Exception {
        String resourceID = XMLUtils.getAttributeAsString(node, "resourceId");
        if (resourceID == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception("Erro interno: Informe o identificador do filtro."));
        }

        return resourceID;
    }

    /**
     * The required codUsu attribute identifies the owner of the filter under review.
     */
    private BigDecimal getCodUsu(Element node) throws Exception {
        BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(node, "codUsu");
        if (codUsu == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception(I18nServerSideBundle.getString("filterCreator", PersonalizedFilterBean.class)));
        }

        return codUsu;
    }

    /**
     * A missing filterID attribute reads as zero.
     */
    private BigDecimal getFilterID(Element node) throws Exception {
        BigDecimal filterID = XMLUtils.getAttributeAsBigDecimalOrZero(node, "filterID");
        if (filterID == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception(I18nServerSideBundle.getString("filterIdentifier", PersonalizedFilterBean.class)));
        }

        return filterID;
    }

    /**
     * The status code to apply to the filter, such as "L" or "N".
     */
    public String getAuthorizationStatus(Element node) throws Exception {
        String authorizationStatus = XMLUtils.getAttributeAsString(node, "authorizationStatus");
        if (authorizationStatus == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception(I18nServerSideBundle.getString("filterStatus", PersonalizedFilterBean.class)));
        }

        return authorizationStatus;
    }

    private String getFilterName(Element node) throws Exception {
        String filterName = XMLUtils.getAttributeAsString(node, "filterName");
        if (filterName == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception(I18nServerSideBundle.getString("filterName", PersonalizedFilterBean.class)));
        }

        return filterName;
    }

    /**
     * Screen name used only in the notification texts.
     */
    private String getNomeTela(Element node) throws Exception {
        String resourceID = XMLUtils.getAttributeAsString(node, "tela");
        if (resourceID == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04959", new Exception(I18nServerSideBundle.getString("screenName", PersonalizedFilterBean.class)));
        }

        return resourceID;
    }

    /**
     * A missing motivo falls back to the bundle's default reason text.
     */
    private String getMotivo(Element node) throws Exception {
        String motivo = XMLUtils.getAttributeAsString(node, "motivo");
        if (motivo == null) {
            motivo = I18nServerSideBundle.getString("reason", PersonalizedFilterBean.class);
        }

        return motivo;
    }

    /**
     * Text of the expression child; an absent child or empty text raises an error, so every filter
     * passed here, stored or requested, must have one.
     */
    private String getStrExpression(Element filterElement) throws Exception {
        Element expressionElement = filterElement.getChild("expression");
        String strExpression = null;

        if (expressionElement != null) {
            strExpression = StringUtils.getEmptyAsNull(expressionElement.getText());
        }

        if (strExpression == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04960", new Exception("Erro interno: É necessário informar o elemento 'expression' na requisição."));
        }

        return strExpression;
    }

    /**
     * Decides whose configuration is used: user zero when useSupOnlyConfig is exactly "S", or when
     * globalFilter is true and the permite.global.personalized.filter parameter is on; otherwise
     * the authenticated user. For example, globalFilter="true" with the parameter off yields the
     * logged-in user.
     */
    private BigDecimal getUserID(ServiceContext ctx, Element element) throws Exception {
        if (element != null) {
            boolean isGlobalFilter = XMLUtils.getAttributeAsBoolean(element, "globalFilter");
            boolean useSupOnlyConfig = "S".equals(XMLUtils.getAttributeAsString(element, "useSupOnlyConfig"));

            if (useSupOnlyConfig || (isGlobalFilter && MGECoreParameter.getParameterAsBoolean("permite.global.personalized.filter"))) {
                return BigDecimal.ZERO;
            }
        }

        AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
        return info.getUserID();
    }

    /**
     * Compiles the expression against an entity DAO and returns only the criteria parameters of
     * type 0. The DAO belongs to the root instance: the query returns the named instance when it
     * has no parent, or the parent of a child instance with that name. The first row wins, and the
     * given name is used when no row is found.
     */
    private Collection<CriteriaParameter> buildCriteriaParameters(String expression, String entityName, EntityFacade entityFacade) throws Exception {
        String readyExp = DWFFilterUtils.preprocessFilterExpression(expression);
        JdbcWrapper jdbcWrapper = null;
        String instancia = null;
        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);

            sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS INS ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" (NOMEINSTANCIA = :NOMEINSTANCIA AND NUINSTANCIAPAI IS NULL) ");
            sql.appendSql(" OR ");
            // The EXISTS branch yields the parent of a child instance named entityName.
            sql.appendSql(" EXISTS (SELECT 1 FROM TDDINS INSFILHA WHERE INSFILHA.NOMEINSTANCIA = :NOMEINSTANCIA AND INSFILHA.NUINSTANCIAPAI = INS.NUINSTANCIA) ");

            sql.setNamedParameter("NOMEINSTANCIA", entityName);

            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                instancia = rs.getString("NOMEINSTANCIA");
            }

            NativeSql.releaseResources(sql);

        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        EntityDAO dao = entityFacade.getDAOInstance(instancia != null ? instancia : entityName);
        CriteriaCompiler comp = new CriteriaCompiler(dao, readyExp);
        comp.compile();

        Collection<CriteriaParameter> params = new ArrayList();

        Iterator iterator = comp.getCriteriaParams().iterator();
        while (iterator.hasNext()) {
            CriteriaParameter p = (CriteriaParameter) iterator.next();
            // Only type 0 parameters become filter parameters; any other criteria parameter is
            // left out.
            if (p.getType() == 0) {
                params.add(p);
            }
        }

        return params;
    }

    /**
     * Turns an entity tree into nested entry elements, each with path and label: leaves take their
     * type from the tipo entry of their user-object map, and other nodes get type "E" with their
     * children built recursively.
     */
    private Collection buildEntityStructure(Collection entityTreeNodes) {
        Collection tags = new ArrayList();

        Iterator iter = entityTreeNodes.iterator();
        while (iter.hasNext()) {
            EntityTreeNode elem = (EntityTreeNode) iter.next();
            Element tagEntry = new Element("entry");

            if (elem.isLeaf()) {
                tagEntry.setAttribute("type", (String) ((Map) elem.getUserObject()).get("tipo"));
                tagEntry.setAttribute("path", elem.getPath());
                tagEntry.setAttribute("label", elem.getDescription());
                tags.add(tagEntry);
            } else {
                tagEntry.setAttribute("type", "E");
                tagEntry.setAttribute("path", elem.getPath());
                tagEntry.setAttribute("label", elem.getDescription());
                tagEntry.addContent(buildEntityStructure(elem.getChildren()));
                tags.add(tagEntry);
            }
        }

        return tags;
    }

    /**
     * Builds a new filter whose id is one above the highest in filters, after checking that its
     * name is unique ignoring case. Parameters are compiled from the expression, an assistent
     * child is moved over from the request, and extra request attributes are copied; the
     * expression child is added last.
     */
    private Element buildFilterElement(Collection filters, Element filterElement, String strExpression, String entityName, EntityFacade entityFacade, String status) throws Exception {
        int newFilterID = getLastFilterID(filters) + 1;
        String requestFilterName = XMLUtils.getAttributeAsString(filterElement, "name");
        checkNameRepeated(filters, requestFilterName, newFilterID);

        Element newFilterElement = new Element("filter");
        newFilterElement.setAttribute("id", String.valueOf(newFilterID));
        newFilterElement.setAttribute("name", requestFilterName);

        Collection parameters = buildCriteriaParameters(strExpression, entityName, entityFacade);
        newFilterElement.addContent(createParameters(parameters));

        Element newExpressionElement = new Element("expression");
        newExpressionElement.addContent(new CDATA(strExpression));

        if (filterElement.getChild("assistent") != null) {
            // detach moves the assistent element out of the request so it can take its new parent.
            newFilterElement.addContent(filterElement.getChild("assistent").detach());
        }

        addExtraAtrribute(filterElement, newFilterElement);

        // Pending or rejected saves store that status, and any other status, including null,
        // stores "L".
        if (StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus().equals(status) || StatusSolicitacaoAprovacaoFiltro.REPROVADO.getStatus().equals(status)) {
            newFilterElement.setAttribute("authorizationStatus", status);
            newFilterElement.setAttribute("active", "false");
        } else {
            newFilterElement.setAttribute("authorizationStatus", "L");
            newFilterElement.setAttribute("active", "true");
        }

        newFilterElement.setAttribute("active", "true");
        newFilterElement.addContent(newExpressionElement);

        return newFilterElement;
    }

    /**
     * Copies request attributes onto the filter unless the name occurs anywhere in the dash-joined
     * string. Besides the six listed names this also skips their substrings, for example "entity"
     * or "Name".
     */
    private void addExtraAtrribute(Element filterElement, Element currentFilter) {
        List<Attribute> lista = filterElement.getAttributes();
        for (Attribute attr : lista) {
            String name = attr.getName();
            if ("resourceId-entityName-useSupOnlyConfig-id-name-active".indexOf(name) < 0) {
                currentFilter.setAttribute(name, attr.getValue());
            }
        }
    }

    /**
     * Serializes with XMLOutputter's default format, the same output as the inline serializations
     * elsewhere in the class.
     */
    private String convertXMLToString(Element element) {
        XMLOutputter xout = new XMLOutputter();
        return xout.outputString(element);
    }

    /**
     * Builds one parameter element per criteria parameter. Its type is the explicit data type when
     * non-empty, else the bound field's user type, in which case entityName and fieldName are
     * recorded too. The related expression is stored as CDATA, and a parameter with neither type
     * source raises an error naming that expression.
     */
    private Element createParameters(Collection parameters) throws Exception {
        Element newParametersElement = new Element("parameters");
        Iterator iterator = parameters.iterator();

        while (iterator.hasNext()) {
            CriteriaParameter param = (CriteriaParameter) iterator.next();
            Element newParameterElement = new Element("parameter");
            EntityField field = param.getField();
            String userType = null;

            if (StringUtils.getEmptyAsNull(param.getDataType()) != null) {
                userType = param.getDataType();
            } else if (field != null) {
                newParameterElement.setAttribute("entityName", field.getParentObject().getName());
                newParameterElement.setAttribute("fieldName", field.getName());
                userType = field.getUserType();
            }

            if (userType == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04961", new javax.jms.IllegalStateException(I18nServerSideBundle.getString("parameterField", PersonalizedFilterBean.class) + "'" + param.getRelatedExpression() + "'"));
            }

            newParameterElement.setAttribute("type", userType);
            newParameterElement.addContent(new CDATA(param.getRelatedExpression()));
            newParametersElement.addContent(newParameterElement);
        }

        return newParametersElement;
    }

    /**
     * -1 is the value a new root's active attribute starts with and is accepted without lookup;
     * any other id exists when some filter's int id matches it.
     */
    private boolean existsFilter(Element filtersElement, BigDecimal requestFilterID) {
        if (requestFilterID.intValue() == -1) {
            return true;
        }

        Collection filters = filtersElement.getChildren("filter");

        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {
            Element filterElement = (Element) iterator.next();
            int filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id").intValue();

            if (filterID == requestFilterID.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Removes only the first filter with a matching int id; stopping right after the removal
     * avoids advancing an iterator over the list it just changed.
     */
    private void removeFilter(Element filtersElement, BigDecimal requestFilterID) {
        Collection filters = filtersElement.getChildren("filter");

        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {
            Element filterElement = (Element) iterator.next();
            int filterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id").intValue();

            if (filterID == requestFilterID.intValue()) {
                filtersElement.removeContent(filterElement);
                break;
            }
        }
    }

    /**
     * Sets the author's newest release request for this filter and resource to status "E", the
     * EXCLUIDO code.
     */
    private void updateStatusLiberacaoFiltro(EntityFacade entityFacade, BigDecimal idFilter, String resourceID, BigDecimal userID) throws Exception {
        JdbcWrapper jdbc = entityFacade.getJdbcWrapper();

        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);

            query.appendSql(" UPDATE ");
            query.appendSql(" TSILBF ");
            query.appendSql(" 	SET STATUS = 'E' ");
            query.appendSql(" WHERE ");
            query.appendSql("	CODFILTRO = :CODFILTRO ");
            query.appendSql(" AND CODSOL = ( ");
            query.appendSql(" 	SELECT MAX(CODSOL) FROM TSILBF ");
            query.appendSql(" 		WHERE CODFILTRO = :CODFILTRO ");
            query.appendSql(" 		AND CHAVE = :CHAVE ");
            query.appendSql(" 		AND AUTOR = :AUTOR ");
            query.appendSql(" 	) ");
            query.appendSql(" AND AUTOR = :AUTOR ");

            query.setNamedParameter("CODFILTRO", idFilter);
            query.setNamedParameter("CHAVE", resourceID);
            query.setNamedParameter("AUTOR", userID);

            query.executeUpdate();
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Updates in place the stored filter that matches the request id. It rewrites the name
     * (checked against other ids), the expression, freshly compiled parameters, the assistent
     * child and extra attributes. An unknown id raises an error.
     */
    private Element updateFilter(Collection filters, Element filterElement, String strExpression, String entityName, EntityFacade entityFacade, String status) throws Exception {

        BigDecimal requestFilterID = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");
        String requestFilterName = XMLUtils.getAttributeAsString(filterElement, "name");
        Element currentFilter = getFilterById(filters, requestFilterID);

        if (currentFilter == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04962", new IllegalArgumentException("Não foi encontrado nenhum filtro com id '" + requestFilterID + "'"));
        }

        checkNameRepeated(filters, requestFilterName, requestFilterID.intValue());
        currentFilter.setAttribute("name", requestFilterName);

        Element newExpressionElement = new Element("expression");
        newExpressionElement.addContent(new CDATA(strExpression));

        currentFilter.removeChildren("expression");
        currentFilter.addContent(newExpressionElement);

        currentFilter.removeChildren("parameters");
        Collection parameters = buildCriteriaParameters(strExpression, entityName, entityFacade);
        currentFilter.addContent(createParameters(parameters));

        currentFilter.removeChildren("assistent");
        if (filterElement.getChild("assistent") != null) {
            currentFilter.addContent(filterElement.getChild("assistent").detach());
        }

        addExtraAtrribute(filterElement, currentFilter);

        // A pending or rejected status switches the filter off and stores that status; otherwise
        // active is copied only when the request gives it, and the status becomes "L".
        if (StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus().equals(status) || StatusSolicitacaoAprovacaoFiltro.REPROVADO.getStatus().equals(status)) {
            currentFilter.setAttribute("active", "false");
            currentFilter.setAttribute("authorizationStatus", status);
        } else {
            if (filterElement.getAttribute("active") != null) {
                currentFilter.setAttribute("active", filterElement.getAttributeValue("active"));
            }
            currentFilter.setAttribute("authorizationStatus", "L");
        }

        return currentFilter;
    }

    /**
     * Throws when a filter with a different int id already has the same name ignoring case; for
     * example renaming filter 2 to "ativos" fails while filter 5 is "Ativos", but a filter keeping
     * its own name passes.
     */
    private void checkNameRepeated(Collection filters, String newName, int id) throws Exception {
        Iterator iterator = filters.iterator();

        while (iterator.hasNext()) {
            Element filterElement = (Element) iterator.next();

            BigDecimal idElement = XMLUtils.getAttributeAsBigDecimal(filterElement, "id");
            String nameElement = XMLUtils.getAttributeAsString(filterElement, "name").toUpperCase();

            if ((idElement.intValue() != id) && (nameElement.equals(newName.toUpperCase()))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04963", new IllegalArgumentException("Já existe um filtro cadastrado com o nome \"" + newName + "\". Informe outro nome!"));
            }
        }
    }

    /**
     * Inserts a LiberacaoFiltros row with status "P", TELA set to the entity name and the filter
     * id (zero when absent), and returns the CODSOL assigned on save.
     */
    private BigDecimal saveFilterReleaseRequest(Element filterElement, String entityName, BigDecimal userID, String strExpression, String descricao, String resourceID) throws Exception {
        BigDecimal codSol = BigDecimal.ZERO;

        String nomeFiltro = XMLUtils.getAttributeAsString(filterElement, "name");
        BigDecimal codFiltro = XMLUtils.getAttributeAsBigDecimalOrZero(filterElement, "id");

        JapeWrapper liberacaoFiltroDAO = JapeFactory.dao("LiberacaoFiltros");
        DynamicVO liberacaoFiltroVO = ((FluidCreateVO) liberacaoFiltroDAO.create().set("TELA", entityName).set("DESCRICAO", descricao).set("EXPRESSAO", strExpression).set("NOMEFILTRO", nomeFiltro).set("DTCRIACAO", TimeUtils.getNow()).set("AUTOR", userID).set("STATUS", StatusSolicitacaoAprovacaoFiltro.PENDENTE.getStatus()).set("CODFILTRO", codFiltro).set("CHAVE", resourceID)).save();
        codSol = liberacaoFiltroVO.asBigDecimal("CODSOL");
        return codSol;
    }

    /**
     * Collects the users who hold the LiberacaoFiltros permission, excluding user 0, so that each
     * can be notified of a new release request.
     */
    private Collection<BigDecimal> fetchAllUsersWithPermissionsFilterReleaseScreen(EntityFacade entityFacade) throws Exception {

        JdbcWrapper jdbcWrapper = null;
        Collection<BigDecimal> userIds = new ArrayList();
        NativeSql sql = null;

        try {
            jdbcWrapper = entityFacade.getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT USU.CODUSU ");
            sql.appendSql(" FROM TDDPER PER ");
            // Only users whose DTLIMACESSO is unset or not earlier than dbdate() are kept.
            sql.appendSql(" INNER JOIN TSIUSU USU ON(USU.CODUSU = PER.CODUSU AND (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbdate())) ");
            sql.appendSql(" LEFT JOIN TSIGRU GRU ON(GRU.CODGRUPO = USU.CODGRUPO) ");
            sql.appendSql(" WHERE PER.CODUSU != 0  ");
            sql.appendSql("  AND PER.IDACESSO = 'br.com.meldaria.mge.LiberacaoFiltros' ");
            // Permission rows with ACESSO '0' or '200' are excluded.
            sql.appendSql("  AND PER.ACESSO NOT IN ('0','200') ");

            ResultSet rs = sql.executeQuery();

            while (rs.next()) {
                BigDecimal userId = rs.getBigDecimal("CODUSU");
                userIds.add(userId);
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return userIds;
    }

    /**
     * Codes kept in TSILBF.STATUS and in each filter's authorizationStatus attribute; code
     * elsewhere compares getStatus() with those strings.
     */
    public enum StatusSolicitacaoAprovacaoFiltro {
        APROVADO("L"),
        REPROVADO("N"),
        PENDENTE("P"),
        EXCLUIDO("E");
        private String status;

        private StatusSolicitacaoAprovacaoFiltro(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }

    /**
     * Orders and compares links by instance name only, so the TreeSet in getEntityStructure sorts
     * links by name and keeps just one link per name.
     */
    private class LinkEntity implements Comparable<LinkEntity> {
        String description;
        String name;

        public LinkEntity(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public boolean equals(Object other) {
            return this.name.equals(((LinkEntity) other).name);
        }

        public int compareTo(LinkEntity other) {
            return this.name.compareTo(other.name);
        }
    }
}
