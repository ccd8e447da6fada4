/*
 * Builds XML and JSON descriptions of data-entry forms (dynaforms) for a data-dictionary entity,
 * and reads and saves the per-user settings those forms use. buildFromInstance turns request
 * parameters into a DynaformMetaData, whose initMetadata loads the entity's DAO, keys, references
 * and merged entities. It then appends the dataSet, authorization, toolbar, header, workspace and
 * filter-panel elements to the response body. Other services read, rebuild, restore and save form
 * configurations, which are stored as XML text in ConfiguracaoRecurso records, and the starting
 * numbers kept in ControleNumeracao. Most services open a JapeSession, and often a JdbcWrapper
 * session, and close them in finally; several mark the container transaction for rollback through
 * the context field before rethrowing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.RelationshipManager;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.metadata.ReferenceLink;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.actionbutton.ActionsButtonLoader;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dynaform.DynaformBuilderHelper;
import br.com.meldaria.modelcore.extension.ExtensionInfo;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class DynaformBuilderBean implements SessionBean {

	/** Usuário que sempre pode configurar telas adicionais. */
	private static final int SUP_USER_ID = 0;
	/** Quantidade de caracteres por linha em uma text area (row). */
	private static final int LARGURA_LINHA_TEXT_AREA = 50;
	/** Em pixel. */
	private static final int ALTURA_LINHA_TEXT_AREA = 12;
	/** Em pixel. */
	private static final int ALTURA_MAXIMA_TEXT_AREA = 250;
	/**
	 * Name of the core parameter read as a Boolean in acrescentaTagToolbar; when it is true, the
	 * form configuration button is offered on additional-instance screens to any user who would
	 * otherwise qualify for it.
	 */
	private static final String PARAM_USUARIOS_CONFIGURAM_TELAS_ADICIONAIS = "dynaform.usuarios.configuram.telasadicionais";
	/**
	 * UITabName value that puts a field in the panel above the tabs (the key panel) instead of in
	 * a tab of its own; both processaCampos overloads and processBuildFields check for it.
	 */
	private static final String MAIN_UI_TAB_NAME = "__main";
	/**
	 * Appended to a resourceID to form the ConfiguracaoRecurso key of the numbering settings; for
	 * example "app.Form" becomes "app.Form.numeracao". getNumberConfig, saveNumberConfig and
	 * initMetadata all build the key this way, so they must keep using the same suffix.
	 */
	private static final String COMPLEMENTO_RESOURCEID_NUMERACAO = ".numeracao";
    /**
     * Child of a form configuration that holds the default filter. saveFormConfig strips it from
     * configurations saved by any user other than 0, and buildFromInstance copies it from user 0's
     * configuration, so only user 0's copy takes effect.
     */
    private static final String DEFAULT_FILTER_TAG = "defaultFilter";
	/**
	 * TIPO value of ConfiguracaoRecurso rows holding form and numbering configurations; filter
	 * configurations are read with type "F" instead.
	 */
	public static final String CONFIG_TYPE_ID = "T";
	/**
	 * Container-supplied context; throwsMGEExceptionRollingBack and the catch block of
	 * buildFromInstance call setRollbackOnly on it, so it must be set through setSessionContext
	 * before any service runs.
	 */
	private SessionContext context;
    
    /**
     * Holds "S" after getConfig receives mainTab="S"; buildConfigWorkspace reads it to keep the
     * general tab separate even when the layout would otherwise collapse into a single form.
     */
    private String MAIN_TAB = "";

	/**
	 * Service that builds the complete dynaform element for one entity. It checks the request,
	 * creates the DynaformMetaData and fills userID, showRelations and masterResourceID before
	 * initMetadata, because initMetadata reads them. Only after that does it append the dataSet,
	 * authorization, toolbar, header, workspace and, for master forms, the filter panel. Any
	 * exception marks the transaction for rollback and is rethrown as an MGEModelException
	 * carrying the original cause.
	 */
	public void buildFromInstance(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			// The JapeSession and the JDBC session stay open for the whole build, because
			// initMetadata runs its queries on this jdbc; finally closes both in reverse order.
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			Element masterResourceIDElement = ctx.getRequestBody().getChild("masterResourceID");
			Element resourceIDElement = ctx.getRequestBody().getChild("resourceID");
			String resourceIDAccess = XMLUtils.getContentChildAsString(ctx.getRequestBody(), "resourceIDAccess");
			Element entityElement = ctx.getRequestBody().getChild("entity");
			Element modeElement = ctx.getRequestBody().getChild("mode");
			Element parentElement = ctx.getRequestBody().getChild("parent");
			Element relationNameElement = ctx.getRequestBody().getChild("relationName");

			// entity, mode and resourceID are required in every mode; a missing one raises an
			// IllegalArgumentException that the catch block below wraps into an MGEModelException.
			if (entityElement == null || modeElement == null || resourceIDElement == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04366", new IllegalArgumentException(
						I18nServerSideBundle.getString("msgXMLrequestInvalid", DynaformBuilderBean.class) +
								": " + ctx.getServiceName()));
			}

			String entityName = entityElement.getValue();
			String mode = modeElement.getValue();
			String parent = null;
			String relationName = null;
			// Only detail mode needs parent and relationName. In other modes they stay null, so
			// initMetadata skips the parent-relation lookup and the fields pointing to a parent.
			if ("detail".equals(mode)) {
				if (parentElement == null || relationNameElement == null) {
					throw (IllegalArgumentException) SKError.registry(
							TSLevel.ERROR,
							"CORE_E04366",
							new IllegalArgumentException(I18nServerSideBundle.getString("msgXMLrequestInvalid", DynaformBuilderBean.class) +
									": " + ctx.getServiceName()));
				} else {
					parent = parentElement.getValue();
					relationName = relationNameElement.getValue();
				}
			}

			// Defaults to false when the element is absent, and only the exact text "true" turns
			// it on. When no helper provides a toolbar manager, the DynaformMetaData constructor
			// then switches off most toolbar buttons.
			boolean editUniqueRecord = false;
			Element editUniqueRecordElement = ctx.getRequestBody().getChild("editUniqueRecord");
			if (editUniqueRecordElement != null) {
				editUniqueRecord = "true".equals(editUniqueRecordElement.getText());
			}

			DynaformMetaData dynaFormMetaData = new DynaformMetaData(entityName, mode, parent, relationName, XMLUtils
					.getAttributeAsString(entityElement, "helperClassName"), editUniqueRecord, resourceIDElement.getValue());
			boolean showRelations = XMLUtils.getAttributeAsBoolean(entityElement, "showRelations");

			boolean forceCreateTabNavigator = XMLUtils.getAttributeAsBoolean(entityElement, "forceCreateTabNavigator");
			String defaultMainTab = XMLUtils.getAttributeAsString(entityElement, "defaultMainTab");
			boolean forceCreateMainTab = XMLUtils.getAttributeAsBoolean(entityElement, "forceCreateMainTab");
			
			// Must be set before initMetadata, which uses it to look up the user's numbering
			// configuration.
			dynaFormMetaData.userID = getUserID(ctx);
			
			dynaFormMetaData.showRelations = showRelations;
			// masterResourceID is only read in detail mode; initMetadata then uses it, rather than
			// resourceID, to decide whether the form is a variation.
			if (dynaFormMetaData.isDetail) {
				dynaFormMetaData.masterResourceID = masterResourceIDElement.getValue(); 
			}

			// Fills DAO, keys, references, merged entities, field maps and isAutoNum; every step
			// below relies on these values.
			dynaFormMetaData.initMetadata(jdbc);

			Element dynaform = new Element("dynaform");
			// With no generated property, numbering is forced to manual and flagged with
			// systemManualNumber. When a generated property exists, autoNumberField is only
			// emitted while isAutoNum is still true. For example, a numbering configuration with
			// isAutoNum="false" gives neither attribute.
			if (dynaFormMetaData.autoNumberField == null) {
				dynaFormMetaData.isAutoNum = false;
				dynaform.setAttribute("systemManualNumber", "true");
			} else if (dynaFormMetaData.isAutoNum) {
				dynaform.setAttribute("autoNumberField", dynaFormMetaData.autoNumberField);
			}
			
			// Read after initMetadata and used by acrescentaTagToolbar, where it makes the form
			// configuration button appear without any authorization check.
			dynaFormMetaData.ignoreAccessRules = XMLUtils.getContentAsBoolean(ctx.getRequestBody().getChild("ignoreAccessRules"));

			dynaform.setAttribute("entity", dynaFormMetaData.mainEntityName);
			dynaform.setAttribute("resourceID", dynaFormMetaData.resourceID);
			dynaform.setAttribute("isRestrictedZero", dynaFormMetaData.isRestrictedZero ? "S" : "N");
			dynaform.setAttribute("isVariacao", dynaFormMetaData.isVariacao ? "S" : "N");
			Element dataSet = new Element("dataSet");
			dynaform.addContent(dataSet);
			// The root entity has an empty path and takes every field ("*"); ignored fields are
			// then subtracted by an "except" fieldset.
			Element rootEntityElement = new Element("entity").setAttribute("path", "");
			rootEntityElement.addContent(new Element("fieldset").setAttribute("list", "*"));
			// ignoredFields keys have the form "TABLE.FIELD", and only those whose table matches
			// the main table contribute their field part. For example, the single key "TAB_A.OBS"
			// with main table TAB_A yields the except list "OBS".
			if (!dynaFormMetaData.ignoredFields.isEmpty()) {
				StringBuffer output = new StringBuffer();
				Iterator ite = dynaFormMetaData.ignoredFields.values().iterator();
				while (ite.hasNext()) {
					if (output.length() > 0) {
						output.append(",");
					}
					String currentItem = (String)ite.next();
					String[] fieldParts = currentItem.split("\\.");
					if (dynaFormMetaData.mainTableName.equals(fieldParts[0])) {
						output.append(fieldParts[1]);
					}
				}
				if (output.length() > 0) {
					Element exceptFieldsElement = new Element("fieldset").setAttribute("except", "true");
					exceptFieldsElement.setAttribute("list", output.toString());
					rootEntityElement.addContent(exceptFieldsElement);
				}
			}

			dataSet.addContent(rootEntityElement);

			// An optional helper may rewrite the dataSet before references are added to it.
			if (dynaFormMetaData.dynaformBuilderHelper != null) {
				dynaFormMetaData.dynaformBuilderHelper.visitDataSetElement(dataSet);
			}

			// Chooses the resource whose permissions apply. Master forms use their own resourceID.
			// Detail forms use, in order of precedence, the additional-screen resource registered
			// for the entity, the relationship's "accessresourceid" parameter, and then the
			// master's resourceID. A resourceIDAccess sent in the request overrides all of these.
			String resourceID = dynaFormMetaData.resourceID;
			if (dynaFormMetaData.isDetail) {
				String entityResourceID = DynaformInitializeHelper.findResourceIDTelaAdicional(entityName);
				if (StringUtils.isNotEmpty(entityResourceID)) {
					resourceID = entityResourceID;
				} else {
					String accessResourceID = (String) dynaFormMetaData.parentDAO.getRelationshipManager(relationName).getReference().getParameter("accessresourceid");
					if (StringUtils.isNotEmpty(accessResourceID)) {
						resourceID = accessResourceID;
					} else {
						resourceID = dynaFormMetaData.masterResourceID;
					}
				}
			}
			MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(resourceIDAccess != null ? resourceIDAccess : resourceID,
																				 dynaFormMetaData.userID);
			// Authorization is appended before the toolbar is built, and the same authorization
			// object later decides which toolbar buttons appear.
			acresenctaTagControleAcesso(dynaform, dynaFormMetaData, authorization);

			// Presentation-field entries for foreign keys and merged entities are only added to
			// the dataSet when the request asks for relations.
			if (showRelations) {
				acrescentaReferenciaDataSet(dataSet, dynaFormMetaData);
			}

			// Stored configuration for this user or variation, or null when none exists; it
			// decides which acrescentaTagWorkspace overload builds the layout.
			Element formConfig = getFormConfigAsElement(dynaFormMetaData);

			// Personalized filters stay allowed if the metadata allows them (true by default, or
			// the parent relation's parameter in detail mode) or if the stored configuration sets
			// allowPersonalizedFilter to "S".
			boolean userAllowPersonalizedFilter = formConfig == null ? false :
				"S".equals(XMLUtils.getAttributeAsString(formConfig, "allowPersonalizedFilter"));

			dynaFormMetaData.allowPersonalizedFilter = dynaFormMetaData.allowPersonalizedFilter || userAllowPersonalizedFilter;
			acrescentaTagToolbar(dynaform, dynaFormMetaData, authorization);
			acrescentaTagHeader(dynaform);
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			// Looks up the dd.Instancia record named after the entity to get its description; an
			// empty result is an error, and with several results only the first is used.
			Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[]{dynaFormMetaData.localDAO.getEntity().getName()}));
			if (instancia.isEmpty()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04367", new MGEModelException(I18nServerSideBundle
						.getString("msgNaoFoiPossivelLocalizarInstance", DynaformBuilderBean.class) +
						"'" + dynaFormMetaData.localDAO.getEntity().getName() + "'."));
			}
			InstanciaVO instVO = (InstanciaVO) instancia.iterator().next();
			dynaform.setAttribute("entityDescription", instVO.getDescricao());
			dynaform.setAttribute("mode", dynaFormMetaData.isDetail ? "detail" : "master");

			String presentationFieldName = dynaFormMetaData.localDAO.getEntity().getPresentationFieldName();
			if (presentationFieldName != null) {
				dynaform.setAttribute("presentationField", presentationFieldName);
			}

			// Without a stored configuration the layout comes from metadata alone and honours
			// defaultMainTab. With one, user 0's defaultFilter is moved into the dynaform first;
			// detach is needed because a JDOM element can have only one parent. The layout then
			// follows the stored configuration.
			if (formConfig == null) {
				acrescentaTagWorkspace(dynaform, dynaFormMetaData, forceCreateTabNavigator, forceCreateMainTab, defaultMainTab);
			} else {
                Element supConfig = this.getFormConfig(BigDecimalUtil.ZERO_VALUE, dynaFormMetaData.getResourceID(), EntityFacadeFactory.getDWFFacade());
                if (supConfig != null) {
                    Element supDefaultFilter = supConfig.getChild(DEFAULT_FILTER_TAG);
                    if (supDefaultFilter != null) {
                        supDefaultFilter.detach();
                        dynaform.addContent(supDefaultFilter);
                    }
                }
				acrescentaTagWorkspace(formConfig, dynaform, dynaFormMetaData, forceCreateTabNavigator, forceCreateMainTab);
			}

			// Filter panels only apply to master forms; detail forms never get one.
			if (!dynaFormMetaData.isDetail) {
				adicionaPainelFiltros(dynaform, dynaFormMetaData);
			}

			ctx.getBodyElement().addContent(dynaform);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04365", new MGEModelException(
					e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Container lifecycle callbacks are empty; the bean holds no resources of its own across
	 * calls, only the context and MAIN_TAB fields.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@SuppressWarnings("deprecation")
	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Returns the numbering settings for a form. The base is the stored configuration under
	 * resourceID plus ".numeracao" (the user's, falling back to user 0's); without one, a new
	 * config element records whether the entity has a generated property. In both cases it adds
	 * numeroInicial from the ControleNumeracao row for the table and company, or "0" when no row
	 * exists.
	 */
	public void getNumberConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element paramsConfig = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsConfig");
			BigDecimal userID = getUserID(ctx);
			String chave = XMLUtils.getAttributeAsString(paramsConfig, "resourceID") + COMPLEMENTO_RESOURCEID_NUMERACAO;

			String entityName = XMLUtils.getAttributeAsString(paramsConfig, "entityName");
			String sufixo = XMLUtils.getAttributeAsString(paramsConfig, "sufixo");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsConfig, "codEmp");

			EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);

			// getConfigRecursoEntity tries the user's record first and then user 0's, so a user
			// without personal settings sees the shared ones.
			PersistentLocalEntity configRecursosEntity = getConfigRecursoEntity(dwfEntityFacade, userID, chave, CONFIG_TYPE_ID);
			Element config = null;
			if (configRecursosEntity != null) {
				Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());
				// The root is cloned so it can be added to the response without the parsed
				// document as its parent.
				config = (Element) resourceDocument.getRootElement().clone();
			}
			if (config == null) {
				config = new Element("config");
				EntityPropertyDescriptor autoNumberFieldDescriptor = entityDAO.getAutoGeneratedProperty();
				String autoNumberField = null;
				if (autoNumberFieldDescriptor != null) {
					autoNumberField = autoNumberFieldDescriptor.getField().getName();
				}
				// For example, an entity whose DAO reports no generated property yields
				// isAutoNum="false".
				config.setAttribute("isAutoNum", String.valueOf(autoNumberField != null));
			}

			String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();

			// A missing codEmp means company 1, the same default saveNumberConfig applies, so both
			// services address the same ControleNumeracao row.
			if (codEmp==null)
				codEmp = BigDecimal.ONE;

			// The optional suffix extends the ARQUIVO key; table TAB with sufixo "X" is looked up
			// as "TAB-X".
			if (sufixo!=null) {
				tableName +="-"+sufixo;
			}

			Collection controleNumeracao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?",
					new Object[]{tableName, codEmp}));
			if (!controleNumeracao.isEmpty()) {

				DynamicVO controleVO = (DynamicVO) controleNumeracao.iterator().next();
				// asBigDecimalOrZero turns a null ULTCOD into "0", so numeroInicial is always a
				// number.
				config.setAttribute("numeroInicial", controleVO.asBigDecimalOrZero("ULTCOD").toString());

			} else {

				config.setAttribute("numeroInicial", BigDecimal.ZERO.toString());
			}

			ctx.getBodyElement().addContent(config);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns a form configuration for the configuration screen. When one is stored for the
	 * resource or its variation, it is returned with the user, autoNumberField, a fields list
	 * rebuilt from current metadata, and translated tab titles. Otherwise a default configuration
	 * is generated from metadata. Both branches can add the default filter stored under resourceID
	 * plus "_default".
	 */
	public void getConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			I18nManager i18n = I18nManager.getInstance();

			Element formConfigElement = ctx.getRequestBody().getChild("formConfig");
			if (formConfigElement == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						"CORE_E04368",
						new IllegalArgumentException("Erro interno: \u00e9 necess\u00e1rio informar o elemento 'formConfig' na requisi\u00e7\u00e3o."));
			}

            // Only the value "S" is stored in MAIN_TAB; any other value leaves the field
            // unchanged.
            String mainTab = XMLUtils.getAttributeAsString(formConfigElement, "mainTab");
            if (mainTab != null) {
                if ("S".equals(mainTab)) {
                    this.MAIN_TAB = mainTab;
                }
            }
            
			// getResourceID throws when resourceID is missing, so the entityName check below only
			// runs for requests that carry one.
			String resourceID = getResourceID(formConfigElement);
			BigDecimal userID = getUserID(ctx);
			String entityName = XMLUtils.getAttributeAsString(formConfigElement, "entityName");
			if (entityName == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						"CORE_E04369",
						new IllegalArgumentException("Erro interno: \u00e9 necess\u00e1rio informar o elemento 'entityName' na requisi\u00e7\u00e3o."));
			}

			String mode = XMLUtils.getAttributeAsString(formConfigElement, "mode");
			String parent = XMLUtils.getAttributeAsString(formConfigElement, "parent");
			String relationName = XMLUtils.getAttributeAsString(formConfigElement, "relationName");

			// editUniqueRecord is always false here, so the default toolbar manager keeps all its
			// buttons.
			DynaformMetaData dynaformMetaData = new DynaformMetaData(entityName, mode, parent, relationName, 
					XMLUtils.getAttributeAsString(formConfigElement, "helperClassName"),
                        false, resourceID);

			boolean getDefaultFilterWithSufix = XMLUtils.getAttributeAsBoolean(formConfigElement, "getDefaultFilterWithSufix");
			
			dynaformMetaData.userID = userID;
			if (dynaformMetaData.isDetail) {
				dynaformMetaData.masterResourceID = XMLUtils.getAttributeAsString(formConfigElement, "masterResourceID");
			}

			// initMetadata runs with showRelations left false, so one-to-many relations are not
			// collected for this service.
			dynaformMetaData.initMetadata(jdbc);

			// ConfiguracaoRecursoHelper resolves the configuration for this resource or its
			// variation from the metadata filled above.
			PersistentLocalEntity configRecursosEntity = ConfiguracaoRecursoHelper.getConfigForVariation(dynaformMetaData, CONFIG_TYPE_ID);
			if (configRecursosEntity != null) {
				//a config esta salva no banco do cliente
				Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());
				Element formConfig = (Element) resourceDocument.getRootElement().clone();
				XMLUtils.addAttributeElement(formConfig, "user", userID);
				// autoNumberField is emitted only when the entity has a non-empty generated field
				// and the numbering configuration keeps auto numbering on.
				if (StringUtils.getEmptyAsNull(dynaformMetaData.autoNumberField) != null && dynaformMetaData.isAutoNum) {
					formConfig.setAttribute("autoNumberField", dynaformMetaData.autoNumberField);
				}

				Element fields = formConfig.getChild("fields");
				//Configs sem a tag fields quebram a configuração; cria a tag quando ausente.
				if (fields == null) {
					fields = new Element("fields");
					formConfig.addContent(fields);
				}

				// Replaces the stored field entries with entries for every current visible field,
				// keeping the user's settings for fields that still exist.
				buildConfigFields(fields, dynaformMetaData);

				// Each title is passed to getDescricao as both key and default, and the attribute
				// is rewritten only when the returned text differs from the stored one.
				Element invisibleTabsElem = XMLUtils.SimpleXPath.selectSingleNode(formConfig, "layout//invisibleTabs");
				if (invisibleTabsElem != null) {
					List<Element> tabs = invisibleTabsElem.getChildren();
					for (Element tabElem : tabs) {
						String tabName = XMLUtils.getAttributeAsString(tabElem, "title");
						String traducaoTabName = i18n.getDescricao(jdbc, tabName, tabName);
						if (!tabName.equals(traducaoTabName)) {
							tabElem.setAttribute("title", traducaoTabName);
						}
					}
				}

				Element tabOrderElem = XMLUtils.SimpleXPath.selectSingleNode(formConfig, "layout//tabOrder");
				if (tabOrderElem != null) {
					List<Element> tabs = tabOrderElem.getChildren();
					for (Element tabElem : tabs) {
						String tabName = XMLUtils.getAttributeAsString(tabElem, "title");
						String traducaoTabName = i18n.getDescricao(jdbc, tabName, tabName);
						if (!tabName.equals(traducaoTabName)) {
							tabElem.setAttribute("title", traducaoTabName);
						}
					}
				}

				// Unlike invisibleTabs and tabOrder entries, tab elements may lack a title, so
				// null titles are skipped here.
				Collection<Element> tabsElem = XMLUtils.SimpleXPath.selectNodes(formConfig, "layout//tab");
				if (tabsElem != null) {
					for (Element tabElem : tabsElem) {
						String tabName = XMLUtils.getAttributeAsString(tabElem, "title");
						if (tabName != null) {
							String traducaoTabName = i18n.getDescricao(jdbc, tabName, tabName);
							if (!tabName.equals(traducaoTabName)) {
								tabElem.setAttribute("title", traducaoTabName);
							}
						}
					}
				}
                
                // Loads the type "F" configuration under resourceID plus "_default" and adds its
                // filter expression as defaultFilterWithSufix.
                if (getDefaultFilterWithSufix) {
                    this.addDefaultFilterWithSufix(formConfig, entityFacade, userID, resourceID + "_default");
                }
				ctx.getBodyElement().addContent(formConfig);

			} else {
				//a config nao esta salva no banco do cliente, pega a default
				Element formConfig = new Element("formConfig");
				XMLUtils.addAttributeElement(formConfig, "user", userID);
				if (StringUtils.getEmptyAsNull(dynaformMetaData.autoNumberField) != null && dynaformMetaData.isAutoNum) {
					formConfig.setAttribute("autoNumberField", dynaformMetaData.autoNumberField);
				}

				Element entities = new Element("entities");
				formConfig.addContent(entities);

				Element fields = new Element("fields");
				formConfig.addContent(fields);

				Element layout = new Element("layout");
				formConfig.addContent(layout);

				Element workspace = new Element("workspace");
				layout.addContent(workspace);

				this.buildConfigFields(fields, dynaformMetaData);
				this.buildConfigWorkspace(workspace, dynaformMetaData, jdbc);

				// resourceID is written only into the generated configuration; a stored one keeps
				// whatever attributes it was saved with.
				formConfig.setAttribute("resourceID", resourceID);
                if (getDefaultFilterWithSufix) {
                    this.addDefaultFilterWithSufix(formConfig, entityFacade, userID, resourceID + "_default");
                }
                
				ctx.getBodyElement().addContent(formConfig);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

    /**
     * Copies the filter expression from the type "F" configuration under the given key (the
     * user's, else user 0's) into defaultFilterWithSufix. Nothing is added when the record, its
     * CONFIG, the filter element or its expression child is missing.
     */
    private void addDefaultFilterWithSufix(Element formConfig, EntityFacade entityFacade, BigDecimal userID, String resourceID) throws Exception {
        PersistentLocalEntity configRecEntityDefault = this.getConfigRecursoEntity(entityFacade, userID, resourceID, "F");
        if (configRecEntityDefault != null) {
            Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecEntityDefault.getValueObject());
            if (resourceDocument != null) {
                Element filterElement = resourceDocument.getRootElement().getChild("filter");
                if (filterElement != null) {
                    Element expressionElement = filterElement.getChild("expression");
                    if (expressionElement != null) {
                        XMLUtils.addAttributeElement(formConfig, "defaultFilterWithSufix", expressionElement.getValue());
                    }
                }
            }
        }
    }

    /**
     * Returns the row count of the table named in the request's entity element. The count element
     * is added only when the query returns a row. Unlike the other services, it opens no
     * JapeSession and rethrows exceptions unchanged, without rollback.
     */
    public void getRecordCount(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            Element entityElem = ctx.getRequestBody().getChild("entity");
            
            if (entityElem == null) {
                throw new IllegalArgumentException("Erro interno: Informe o elemento 'entity' para o servi\u00e7o 'getRecordCount'.");
            }
            
            String tabName = XMLUtils.getAttributeAsString(entityElem, "name");
            
            if (tabName == null) {
                throw new IllegalArgumentException("Erro interno: Informe o atributo 'name' no elemento 'entity' para o servi\u00e7o 'getRecordCount'.");
            }

            // O nome da tabela entra direto no SQL; aceita apenas identificadores.
            if (!tabName.matches("[A-Za-z0-9_$#.]+")) {
                throw new IllegalArgumentException("Erro interno: Nome de tabela inv\u00e1lido para o servi\u00e7o 'getRecordCount'.");
            }
            
            NativeSql nativeSql = new NativeSql(jdbcWrapper);
            // The value is read as a string, so the count element carries its text as the driver
            // formats it.
            ResultSet rsResult = nativeSql.executeQuery("SELECT COUNT(1) FROM " + tabName);
            
            if (rsResult.next()) {
                Element countElement = new Element("count");
                countElement.addContent(rsResult.getString(1));
                ctx.getBodyElement().addContent(countElement);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            jdbcWrapper.closeSession();
        }
    }

	/**
	 * Deletes the user's configuration for the resource (type "T") through
	 * ConfiguracaoRecursoHelper. When the request marks the form as html5, it reloads the
	 * configuration that now applies and returns it as the JSON response. No response is set if
	 * the loader returns null.
	 */
	public void restoreConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element formConfigElement = ctx.getRequestBody().getChild("formConfig");
			if (formConfigElement == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
						"CORE_E04370",
						new IllegalArgumentException("Erro interno: \u00e9 necess\u00e1rio informar o elemento 'formConfig' na requisi\u00e7\u00e3o."));
			}

			String resourceID = getResourceID(formConfigElement);
			BigDecimal userID = getUserID(ctx);
			ConfiguracaoRecursoHelper.removeConfigVariacao(resourceID, CONFIG_TYPE_ID, userID);

			if (XMLUtils.getAttributeAsBoolean(formConfigElement, "html5")) {
				DynaformInitializeHelper.DynaformConfig config = DynaformInitializeHelper.dynaformConfigInitLoader.loadConfig(userID, resourceID, null, null);
				if (config != null) {
					ctx.setJsonResponse((JsonObject) config.getConfig());
				}
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves numbering settings in two steps. First it writes numInicial as ULTCOD of the
	 * ControleNumeracao row for table (plus "-sufixo") and company (default 1), updating the row
	 * or creating it. Then it stores isAutoNum in this user's numbering configuration. Unlike
	 * reads, the configuration is looked up for the exact user only, so a user without one gets a
	 * new personal record.
	 */
	public void saveNumberConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal userID = getUserID(ctx);
			Element paramsConfig = XMLUtils.getRequiredChild(ctx.getRequestBody(), "paramsConfig");
			String chave = XMLUtils.getAttributeAsString(paramsConfig, "resourceID") + COMPLEMENTO_RESOURCEID_NUMERACAO;
			String isAutoNum = XMLUtils.getAttributeAsString(paramsConfig, "isAutoNum");
			BigDecimal numInicial = XMLUtils.getAttributeAsBigDecimal(paramsConfig, "numInicial");

			String entityName = XMLUtils.getAttributeAsString(paramsConfig, "entityName");
			String sufixo = XMLUtils.getAttributeAsString(paramsConfig, "sufixo");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramsConfig, "codEmp");
			EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
			String tableName = entityDAO.getEntity().getEntityObject(entityDAO.getEntity().getMainObject()).getTable();

			if (codEmp==null) codEmp = BigDecimal.ONE;
			if (sufixo!=null) tableName +="-"+sufixo;

			// findByDynamicFinder returns persistent entities rather than value objects here, so
			// the changed value object can be written back with setValueObject.
			Collection controleNumeracao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.ARQUIVO = ? AND this.CODEMP = ?", new Object[] {
					tableName, codEmp }));
			if (!controleNumeracao.isEmpty()) {
				PersistentLocalEntity persistentControleNumeracao = (PersistentLocalEntity) controleNumeracao.iterator().next();
				DynamicVO controleVO = (DynamicVO) persistentControleNumeracao.getValueObject();
				controleVO.setProperty("ULTCOD", numInicial);
				persistentControleNumeracao.setValueObject((EntityVO) controleVO);
			} else {
				DynamicVO controleVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
				controleVO.setProperty("ARQUIVO", tableName);
				controleVO.setProperty("CODEMP", codEmp);
				controleVO.setProperty("ULTCOD", numInicial);
				dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) controleVO);
			}

			DynamicVO configRecursosVO = null;
			try {
				// Primary key order is CHAVE, TIPO, CODUSU, the same order getConfigRecursoEntity
				// uses.
				PersistentLocalEntity configRecursosEntity = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { chave, CONFIG_TYPE_ID, userID });
				configRecursosVO = (DynamicVO) configRecursosEntity.getValueObject();

				Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());
				// Other attributes of the stored configuration are kept; only isAutoNum is
				// replaced before the element is serialized back.
				Element configElement = (Element) resourceDocument.getRootElement().clone();
				if (configElement != null) {
					configElement.setAttribute("isAutoNum", isAutoNum);
				}

				XMLOutputter xout = new XMLOutputter();
				String strConfig = xout.outputString(configElement);
				// CONFIG is stored as a char array, the type getFormConfigAsDocument expects when
				// reading it back.
				configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());
				configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
			} catch (FinderException e) {

				configRecursosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				configRecursosVO.setProperty("CHAVE", chave);
				configRecursosVO.setProperty("CODUSU", userID);
				configRecursosVO.setProperty("TIPO", CONFIG_TYPE_ID);

				Element config = new Element("config");
				config.setAttribute("isAutoNum", isAutoNum);
				XMLOutputter xout = new XMLOutputter();
				String strConfig = xout.outputString(config);

				configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());

				dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configRecursosVO);
			}

		} catch (Exception e) {

			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves every formConfig child of the request as a ConfiguracaoRecurso record. Each record is
	 * keyed by its resourceID, the user and type "T", is resolved for variations by
	 * ConfiguracaoRecursoHelper, and is updated when found or created otherwise. The whole request
	 * element, attributes included, becomes the stored XML. A request without formConfig children
	 * is an error.
	 */
	public void saveFormConfig(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			List formConfigElements = ctx.getRequestBody().getChildren("formConfig");
			if (formConfigElements != null && !formConfigElements.isEmpty()) {

				BigDecimal userID = getUserID(ctx);

				Iterator ite = formConfigElements.iterator();
				while (ite.hasNext()) {

					Element requestFormConfigElement = (Element) ite.next();

					if (requestFormConfigElement != null) {
						// Only user 0 may store a defaultFilter; for everyone else it is removed
						// before serialization, which keeps buildFromInstance taking the default
						// filter from user 0 alone.
						if (userID.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
							requestFormConfigElement.removeChild(DEFAULT_FILTER_TAG);
						}
					}

					String resourceID = getResourceID(requestFormConfigElement);
					// An empty resourceIDPai is stored as null in CHAVEPAI.
					String resourceIDPai = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(requestFormConfigElement, "resourceIDPai"));
					String isVariacaoString = XMLUtils.getAttributeAsString(requestFormConfigElement, "isVariacao");
					// Only the exact value "S" marks the configuration as a variation when looking
					// up the existing record.
					boolean isVariacao = ("S".equals(isVariacaoString));

					DynamicVO configRecursosVO = null;
					PersistentLocalEntity configRecursosEntity = null;
					configRecursosEntity = ConfiguracaoRecursoHelper.getConfigForVariation(resourceID, userID, isVariacao, CONFIG_TYPE_ID, true);
					if (configRecursosEntity != null) {
						configRecursosVO = (DynamicVO) configRecursosEntity.getValueObject();
					}
					if (configRecursosVO == null) {
						configRecursosVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
						configRecursosVO.setProperty("CHAVE", resourceID);
						configRecursosVO.setProperty("CODUSU", userID);
						configRecursosVO.setProperty("TIPO", CONFIG_TYPE_ID);
					}

					XMLOutputter xout = new XMLOutputter();
					String strConfig = xout.outputString(requestFormConfigElement);
					configRecursosVO.setProperty("CONFIG", strConfig.toCharArray());

					// CHAVEPAI is written on both new and existing records, so saving without
					// resourceIDPai clears a previously stored parent.
					configRecursosVO.setProperty("CHAVEPAI", resourceIDPai);

					if (configRecursosEntity == null) {
						configRecursosEntity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configRecursosVO);
					} else {
						configRecursosEntity.setValueObject((EntityVO) configRecursosVO);
					}
				}

			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						"CORE_E04371",
						new Exception("Erro interno: \u00c9 necess\u00e1rio informar o elemento 'formConfig' na requisi\u00e7\u00e3o."));
			}

		} catch (Exception e) {

			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the initialization configs of a dynaform as JSON of the form {"configs": {key:
	 * config}}. ignoreKeys and includeKeys stay null when absent, which is how
	 * DynaformInitializeHelper receives "not given". entityName and resourceId are read
	 * unconditionally. Because JsonObject.add replaces an existing member, a later config with an
	 * already used key overwrites the earlier one.
	 */
	public void getDynaformInitProperties(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			BigDecimal userID = getUserID(ctx);
			JsonObject request = ctx.getJsonRequestBody();
			List<String> ignoreKeys = null;
			if (request.has("ignoreKeys")) {
				ignoreKeys = new ArrayList<String>();
				for (JsonElement key: request.get("ignoreKeys").getAsJsonArray()) {
					ignoreKeys.add(key.getAsString());
				}
			}

			List<String> includeKeys = null;
			if (request.has("includeKeys")) {
				includeKeys = new ArrayList<String>();
				for (JsonElement key: request.get("includeKeys").getAsJsonArray()) {
					includeKeys.add(key.getAsString());
				}
			}

			String entityName = request.get("entityName").getAsString();
			String resourceId = request.get("resourceId").getAsString();

			DynaformInitializeHelper.DynaformInitMetadata metadata = new DynaformInitializeHelper.DynaformInitMetadata();
			metadata.accessResourceID = request.has("accessResourceID") ? request.get("accessResourceID").getAsString() : null;
			metadata.masterResourceID = request.has("masterResourceID") ? request.get("masterResourceID").getAsString() : null;
			// The optional flags default to null and false when missing from the JSON request.
			metadata.isDetail = request.has("isDetail") ? request.get("isDetail").getAsBoolean() : false;
			Collection<DynaformInitializeHelper.DynaformConfig> configs = DynaformInitializeHelper.getInitializationConfigs(userID, resourceId, entityName, metadata, ignoreKeys, includeKeys);

			if (request.has("helperClassName")) {
				// Helper data is appended after the regular configs, so it wins over a regular
				// config with the same key.
				configs.add(DynaformInitializeHelper.getHelperData(request.get("helperClassName").getAsString(), entityName, resourceId));
			}

			JsonObject jsonConfigs = new JsonObject();
			for (DynaformInitializeHelper.DynaformConfig config: configs) {
				jsonConfigs.add(config.getKey(), config.getConfig());
			}

			JsonObject data = new JsonObject();
			data.add("configs", jsonConfigs);
			ctx.setJsonResponse(data);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Called by the container before any business method; the stored context is what allows
	 * rollback on failure.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Fills the attributes of a field tag created by getElementByFieldMetadata. It covers flags
	 * (calculated, readOnly, required, isPK), the label and type, and then either search settings
	 * for a searchField or a dataField for every other tag. It ends with the hierarchy mask, width
	 * and group. path is "" for local fields and "Target." for merged ones.
	 */
	private void acrescentaAtributosTagCampo(Element tagCampo, EntityPropertyDescriptor epd, FieldMetadata fieldMetadata, EntityReference entityReference, String path, DynaformMetaData dynaformMetaData) throws Exception {

		if (fieldMetadata.isCalculado()) {
			tagCampo.setAttribute("calculated", "S");
		}

		if (isReadOnly(fieldMetadata, dynaformMetaData)) {
			tagCampo.setAttribute("readOnly", "S");
		}

		if (isRequired(fieldMetadata, dynaformMetaData, epd)) {
			tagCampo.setAttribute("required", "S");
		}
		XMLUtils.setAttibuteIfNotEmpty(tagCampo, "cleanOnCopy", fieldMetadata.getProperty("cleanOnCopy"));

		tagCampo.setAttribute("label", fieldMetadata.getDescription());

		if (fieldMetadata.isPathHierarquia()) {
			tagCampo.setAttribute("pathHierarquia", fieldMetadata.getName());
		}

		// localPKs holds bare names, so a merged field's prefixed key such as "Target.CODX" does
		// not match and only local fields are marked.
		if (dynaformMetaData.localPKs.containsKey(path + fieldMetadata.getName())) {

			tagCampo.setAttribute("isPK", "true");
		}
		tagCampo.setAttribute("type", fieldMetadata.getUserType());

		if ("searchField".equals(tagCampo.getName())) {

			if (entityReference != null) {
				String formFilter = (String) entityReference.getParameter("FORM_FILTER");
				if (formFilter != null) {
					XMLUtils.addCDATAContentElement(tagCampo, "formCriteria", formFilter);
				}
			}

			String searchEntityName;
			// Fields without a reference, or whose reference targets an entity merged into this
			// form, search their own entity; all others search the reference target.
			if (entityReference == null || dynaformMetaData.mergesEntityNames.contains(entityReference.getTargetEntity())) {
				searchEntityName = epd.getField().getParentObject().getName();
			} else {
				searchEntityName = entityReference.getTargetEntity();
			}

			tagCampo.setAttribute("entityName", searchEntityName);
			if (entityReference != null) {
				tagCampo.setAttribute("relationName", entityReference.getName());
			}

			// Unlike isPK above, this check uses the bare field name, without the path.
			boolean ehPKLocal = dynaformMetaData.localPKs.containsKey(fieldMetadata.getName());
			boolean ehPkSimples = dynaformMetaData.localPKs.size() == 1;

			// Only master forms get these settings. With a single-column key the field reloads the
			// record on change, and canSearch is false for editUniqueRecord forms. lookupEnabled
			// is true only when the search entity differs from the field's own entity. With a
			// composite key such as (A, B), searching is turned off.
			if (!dynaformMetaData.isDetail && ehPKLocal) {
				if (ehPkSimples) {
					tagCampo.setAttribute("reloadOnChange", "true");
					tagCampo.setAttribute("lookupEnabled", String.valueOf(!searchEntityName.equals(epd.getField().getParentObject().getName())));
					tagCampo.setAttribute("canSearch", String.valueOf(!dynaformMetaData.editUniqueRecord));
					tagCampo.setAttribute("isRestrictedZero", dynaformMetaData.isRestrictedZero ? "S" : "N");
				} else {

					tagCampo.setAttribute("canSearch", "false");
				}
			}

			tagCampo.setAttribute("leftDataField", path + fieldMetadata.getName());

			if (entityReference != null) {

				// rightDataField joins path, relation name and presentation field; for example
				// path "", relation "Ref" and presentation field "DESCR" give "Ref.DESCR". It is
				// omitted when no presentation field is known.
				String campoApresentacao = getCampoApresentacaoRelacionamento(fieldMetadata.getName(), entityReference.getTargetEntity(), dynaformMetaData);
				if (campoApresentacao != null) {
					tagCampo.setAttribute("rightDataField", path + entityReference.getName() + "." + campoApresentacao);
				}

				// Boolean.valueOf of a missing parameter is false, so only the text "true" sets
				// the attribute.
				boolean resultOnlyAnalytic = Boolean.valueOf((String) entityReference.getParameter("result-only-analytic")).booleanValue();
				if (resultOnlyAnalytic) {
					tagCampo.setAttribute("resultOnlyAnalytic", "true");
				}

				// leftSearchDataField comes from the first member whose local field is this field;
				// later matching members are ignored.
				Collection members = entityReference.getMembers();
				Iterator ite = members.iterator();
				while (ite.hasNext()) {
					ReferenceLink link = (ReferenceLink) ite.next();
					if (link.getLocalField().equals(fieldMetadata.getName())) {
						tagCampo.setAttribute("leftSearchDataField", link.getTargetField());
						break;
					}
				}

				/*
				 * Se for uma FK composta e não houver cardinalidade forçada para "um para um",
				 * adiciona os demais campos da ligação como campos dependentes.
				 */
				if (members != null && members.size() > 1 && !entityReference.isForceOneToOneCardinality()) {
					StringBuffer dependentFields = new StringBuffer();
					Iterator ite1 = members.iterator();
					while (ite1.hasNext()) {
						ReferenceLink link = (ReferenceLink) ite1.next();
						if (!link.getLocalField().equals(fieldMetadata.getName())) {
							if (dependentFields.length() > 0) {
								dependentFields.append(",");
							}
							String fieldName = link.getLocalField();
							if (!fieldName.equals(link.getTargetField())) {
								fieldName = fieldName + "=>" + link.getTargetField();
							}
							dependentFields.append(fieldName);
						}
					}
					if (StringUtils.getEmptyAsNull(dependentFields.toString()) != null) {
						tagCampo.setAttribute("dependentFields", dependentFields.toString());
					}
				}
			}

			// The registration resource is exposed only when the user holds at least one
			// permission on it.
			String attResourceIDCadastro = fieldMetadata.getProperty("resourceIDCadastro");
			if (attResourceIDCadastro != null) {
				MGEAuthorizationManager.MGEResourceAuthorization authorization = MGEAuthorizationManager.getMGEResourceAuthorization(attResourceIDCadastro, dynaformMetaData.userID);
				if (authorization.hasAnyAuthorization()){
				   tagCampo.setAttribute("resourceIDCadastro", attResourceIDCadastro);
				}
			}

		} else {

			// Non-search tags bind directly to the path plus the column name; only user type "F"
			// carries the decimal places.
			tagCampo.setAttribute("dataField", path + epd.getField().getName());
			if ("F".equals(fieldMetadata.getUserType())) {
				String attNuCasasDecimais = fieldMetadata.getProperty("nuCasasDecimais");
				if (attNuCasasDecimais != null) {
					tagCampo.setAttribute("nuCasasDecimais", attNuCasasDecimais);
				}
			}
		}

		String attMascaraHierarquia = fieldMetadata.getProperty("mascaraHierarquia");
		if (attMascaraHierarquia != null) {

			// The field property names a core parameter holding the mask format; a missing or
			// empty parameter raises IllegalStateException.
			String maskFormat = (String) MGECoreParameter.getParameter(attMascaraHierarquia);
			if (StringUtils.getEmptyAsNull(maskFormat) == null) {
				throw (IllegalStateException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04372",
						new IllegalStateException("Par\u00e2metro para m\u00e1scara de hierarquia '" +
								attMascaraHierarquia +
								"' n\u00e3o encontrado."));
			}

			// BuilderHierarqUtil.buildMascara turns the format into one integer per level, which
			// are joined with dots; for example, levels [1, 2, 3] become "1.2.3".
			int[] mask = BuilderHierarqUtil.buildMascara(maskFormat);

			// Monta a máscara com os tamanhos de cada nível separados por ponto.
			StringBuffer buf = new StringBuffer();
			String ponto = "";
			for (int i = 0; i < mask.length; i++) {

				buf.append(ponto).append(mask[i]);
				ponto = ".";
			}

			tagCampo.setAttribute("mask", buf.toString());
		}

		String attLarguraCampo = fieldMetadata.getProperty("larguraCampo");
		if (attLarguraCampo != null) {
			tagCampo.setAttribute("larguraCampo", attLarguraCampo);
		}
		
		String attGroupName = fieldMetadata.getProperty("UIGroupName");
		if (attGroupName != null) {
			tagCampo.setAttribute("groupName", attGroupName);
		}
	}

	/**
	 * Reads the current user's saved values for the given resource key. Each child becomes an
	 * entry keyed by its id attribute with its text as value, except MashupPanels, which is kept
	 * as an Element. With nothing saved the map is empty, never null. Values are of mixed types,
	 * so callers cast each one according to its key.
	 */
	private Map<String, Object> getUltimoFiltro(String resourceID) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		Element lastValues = ConfigUtils.getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(), resourceID);
		if (lastValues != null) {
			for (Element param : (List<Element>) lastValues.getChildren()) {
				if ("MashupPanels".equals(param.getName())) {
					values.put("MashupPanels", param);
				} else {
					values.put(XMLUtils.getAttributeAsString(param, "id"), XMLUtils.getContentAsString(param));
				}
			}
			return values;
		}
		return values;
	}

	/**
	 * Describes how to search the field's target entity. targetFieldName falls back to the field's
	 * own name when the search metadata has no target field, and extra fields are joined with
	 * commas.
	 */
	private Element buildPesqElement(FieldMetadata fm) {
		SearchMetadata smd = fm.getSearchMetadata();
		Element pesquisa = new Element("pesquisa");
		pesquisa.setAttribute("entityName", smd.getTargetEntity());
		pesquisa.setAttribute("relationName", smd.getRelationshipName());
		if (smd.getDescriptionField() != null) {
			pesquisa.setAttribute("descriptionFieldName", smd.getDescriptionField());
		}
		pesquisa.setAttribute("targetFieldName", smd.getTargetField() == null ? fm.getName() : smd.getTargetField());
		Collection<String> extraFields = smd.getExtraFields();
		if (extraFields != null) {
			pesquisa.setAttribute("extrafields", StringUtils.joinArray(extraFields.toArray(), ","));
		}
		return pesquisa;
	}

	/**
	 * Rebuilds the previously chosen items of an entity multi-select filter from a saved Base64
	 * value holding XML, one child per primary key of the target entity. Keys whose records no
	 * longer exist are skipped. A null value returns null. A value that is empty after decoding,
	 * or that cannot be decoded or parsed, also returns null, so the caller adds no list.
	 */
	private Element buildItemsElement(FieldMetadata fm, String strValue) throws Exception {
		Element list = null;
		if (strValue != null) {
			Element itemsElem = null;
			try {
				strValue = StringUtils.getEmptyAsNull(new String(Base64Impl.decode(strValue)));
				if (strValue == null) {
					return null;
				}
				itemsElem = XMLUtils.buildDocumentFromString(strValue).getRootElement();
			} catch (Exception e) {
				return null;
			}
			list = new Element("list");
			SearchMetadata smd = fm.getSearchMetadata();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = DataDictionaryUtils.getDao(smd.getTargetEntity(), entityFacade);
			for (Element i : (List<Element>) itemsElem.getChildren()) {
				Element item = new Element("item");
				EntityPrimaryKey pk = dao.getPrimaryKeyFromXMLElement(i);
				String targetField = smd.getTargetField() == null ? fm.getName() : smd.getTargetField();
				DynamicVO record = null;
				try {
					record = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(smd.getTargetEntity(), pk);
				} catch (FinderException e) {
					continue;
				}
				// Each item carries the target field value as data, the saved selected flag, the
				// description field as CDATA, and an xmlRow with one CDATA child per primary-key
				// property.
				XMLUtils.addAttributeElement(item, "data", record.getProperty(targetField));
				XMLUtils.setAttibuteIfNotEmpty(item, "selected", i.getAttributeValue("selected"));
				XMLUtils.addCDATAContentElement(item, "description", record.asString(smd.getDescriptionField()));
				Element row = new Element("xmlRow");
				Map<String, Object> pkValues = dao.buildPropertyMapFromPK(pk);
				for (String field : pkValues.keySet()) {
					XMLUtils.addCDATAContentElement(row, field, pkValues.get(field));
				}
				item.addContent(row);
				list.addContent(item);
			}
		}
		return list;
	}

	/**
	 * Returns null for fields without options; adicionaPainelFiltros relies on that to fall back
	 * from BLIST to the default filter type.
	 */
	private Element buildOptionsElement(FieldMetadata fm) {
		if (fm.getOptions().isEmpty()) {
			return null;
		}
		Element options = new Element("options");
		for (FieldOption opt : fm.getOptions()) {
			Element optionElem = new Element("option");
			optionElem.setAttribute("value", opt.getValue());
			optionElem.setContent(new CDATA(opt.getDescription()));
			options.addContent(optionElem);
		}
		return options;
	}

	/**
	 * Builds the filter panel of a master form from field metadata. Each field with a filterType
	 * property becomes a filterField with a resolved type, an order key, a label, the last value
	 * used or a configured default, and optional attributes. The panel is also enabled by any
	 * filter_panel mashup registered for this resource. The fields are sorted by their order key,
	 * and saved mashup panels are moved into the panel.
	 */
	private void adicionaPainelFiltros(Element dynaformElement, DynaformMetaData dynaformMetadata) throws Exception {
		String entityName = dynaformMetadata.mainEntityName;
		String resourceID = dynaformMetadata.getResourceID();
		Collection<FieldMetadata> fieldsMainEntity = DataDictionaryUtils.getFieldsMetadata(entityName);
		boolean usaPainelFiltros = false;
		List<Element> fieldsToFilter = new ArrayList<Element>();
		Map<String, Object> lastValues = getUltimoFiltro(resourceID + ".DynamicFilterAccordion");
		for (FieldMetadata fm : fieldsMainEntity) {
			if (!fm.isSearch()) {
				// A non-search primary-key field that is the single key and is not of type D, T or
				// H gets search metadata pointing at its own entity, so it can be filtered as an
				// ENTITY or ENTITYLIST. Its description is the field's "apresentacao" property,
				// else the entity's presentation field, else "".
				if (fm.isPrimaryKey() && dynaformMetadata.localPKs.size() == 1 && "D-T-H".indexOf(fm.getUserType()) == -1) {
					EntityDAO targetEntityDao = dynaformMetadata.localDAO;
					SearchMetadata searchMetadata = new SearchMetadata();
					searchMetadata.setTargetEntity(dynaformMetadata.mainEntityName);
					searchMetadata.setRelationshipName(dynaformMetadata.mainEntityName);
					String presentationField = StringUtils.getEmptyAsNull(fm.getProperty("apresentacao"));
					if (presentationField == null) {
						presentationField = StringUtils.getNullAsEmpty(targetEntityDao.getEntity().getPresentationFieldName());
					}
					searchMetadata.setDescriptionField(presentationField);
					fm.setSearchMetadata(searchMetadata);
				}
			}
			String filterType = fm.getProperty("filterType");
			if (filterType != null) {
				usaPainelFiltros = true;
				Element filterField = new Element("filterField");
				// filterIdVar, when set, replaces the field name as the filter id, and it is also
				// the key looked up in the saved last values.
				String fieldID = StringUtils.getEmptyAsNull(fm.getProperty("filterIdVar"));
				if (fieldID == null) {
					fieldID = fm.getName();
				}
				filterField.setAttribute("id", fieldID);
				// mult-list becomes ENTITYLIST for search fields, BLIST for fields with options,
				// and otherwise "default", which the default branch below then resolves. Saved
				// items are removed from lastValues, so the value lookup further down finds
				// nothing for this id.
				if ("mult-list".equals(filterType)) {
					if (fm.isSearch()) {
						filterField.addContent(buildPesqElement(fm));
						if (lastValues.containsKey(fieldID)) {
							Element listElem = buildItemsElement(fm, (String) lastValues.remove(fieldID));
							if (listElem != null) {
								filterField.addContent(listElem);
							}
						}
						filterType = "ENTITYLIST";
					} else {
						Element optionsElement = buildOptionsElement(fm);
						if (optionsElement == null) {
							filterType = "default";
						} else {
							filterType = "BLIST";
							filterField.addContent(optionsElement);
						}
					}
				}
				// A period filter on an hour (H) field becomes PH; every other period filter
				// becomes P.
				if ("period".equals(filterType)) {
					if ("H".equals(fm.getUserType())) {
						filterType = "PH";
					} else {
						filterType = "P";
					}
				} else if ("default".equals(filterType)) {
					if (!fm.getOptions().isEmpty()) {
						filterType = "SO";
						filterField.addContent(buildOptionsElement(fm));
					} else if (fm.isSearch()) {
						filterType = "ENTITY";
						filterField.addContent(buildPesqElement(fm));
					} else if ("I-F".indexOf(fm.getUserType()) > -1) {
						filterType = "N";
						// Integers get precision 0; F fields use nuCasasDecimais, or 2 when it is
						// absent. For example, an F field without that property gets precision
						// "2".
						int precision = 0;
						if ("F".equals(fm.getUserType())) {
							if (fm.getProperties().get("nuCasasDecimais") == null) {
								precision = 2;
							} else {
								precision = Integer.valueOf(fm.getProperty("nuCasasDecimais"));
							}
						}
						filterField.setAttribute("precision", String.valueOf(precision));
						XMLUtils.setAttibuteIfNotEmpty(filterField, "range", fm.getProperty("filterRange"));
					} else if ("D".equals(fm.getUserType())) {
						filterType = "DT";
					} else if ("H".equals(fm.getUserType())) {
						filterType = "DH";
					} else {
						filterType = "T";
					}
				}
				filterField.setAttribute("type", filterType);

				String sqlExpression = StringUtils.getEmptyAsNull(fm.getProperty("filterSql"));
				if (sqlExpression != null) {
					XMLUtils.addCDATAContentElement(filterField, "filterSql", sqlExpression);
				}
				// The order key joins filterOrder (negative values raised to 0) and the field
				// order plus 80, each passed through stringZero with length 4. The sort below
				// compares these strings, so filterOrder is the main key and the field order
				// decides ties.
				String strOrder = StringUtils.stringZero(Integer.valueOf(Math.max(0, Integer.valueOf(fm.getProperty("filterOrder")).intValue())), 4) +
						StringUtils.stringZero(Integer.valueOf(fm.getOrder() + 80), 4);
				filterField.setAttribute("order", strOrder);
				String label = StringUtils.getEmptyAsNull(fm.getProperty("filterLabel"));
				if (label == null) {
					label = fm.getDescription();
				}
				filterField.setAttribute("label", label);
				// A filter allows an empty value exactly when the field is not required.
				filterField.setAttribute("allowNull", !fm.isRequired() ? "S" : "N");
				// The last saved value takes precedence; filterDefaultValue applies only when no
				// value was saved for this id.
				String value = (String) lastValues.get(fieldID);
				if (value == null && fm.getProperty("filterDefaultValue") != null) {
					value = fm.getProperty("filterDefaultValue");
				}
				if (value != null) {
					XMLUtils.addCDATAContentElement(filterField, "value", value);
				}
				XMLUtils.setAttibuteIfNotEmpty(filterField, "groupName", fm.getProperty("filterGroup"));
				XMLUtils.setAttibuteIfNotEmpty(filterField, "voidExpression", fm.getProperty("filterVoidExpression"));
				XMLUtils.setAttibuteIfNotEmpty(filterField, "keepLast", fm.getProperty("filterKeepLast"));
				XMLUtils.setAttibuteIfNotEmpty(filterField, "required", fm.getProperty("filterRequired"));
				XMLUtils.setAttibuteIfNotEmpty(filterField, "consFilLig", fm.getProperty("filterConsFilLig"));
				XMLUtils.setAttibuteIfNotEmpty(filterField, "dataType", fm.getProperty("filterDataType"));
				// An ENTITY filter on a field of user type S without an explicit filterDataType
				// gets dataType "S".
				if (fm.getProperty("filterDataType") == null && "ENTITY".equals(filterType) && fm.getUserType() != null &&
						"S".equals(fm.getUserType())) {
					XMLUtils.setAttibuteIfNotEmpty(filterField, "dataType", fm.getUserType());
				}
				fieldsToFilter.add(filterField);
			}
		}

		// A mashup bound to this resourceID turns the panel on even when no field declares a
		// filterType.
		Collection<ExtensionInfo.ExtensionMarshup> mashups = ExtensionInfo.getMarshups("filter_panel");
		for (ExtensionInfo.ExtensionMarshup mashup : mashups) {
			if (resourceID.equals(mashup.getParam("resourceID"))) {
				usaPainelFiltros = true;
				break;
			}
		}

		if (usaPainelFiltros) {
			Element filterPanelElem = new Element("filterPanel");
			dynaformElement.addContent(filterPanelElem);
			if (fieldsToFilter.size() > 0) {
				// The comparator reads the order attribute, so the attribute is removed only after
				// sorting and before the elements are attached.
				Collections.sort(fieldsToFilter, new Comparator<Element>() {
					@Override
					public int compare(Element f1, Element f2) {
						return f1.getAttributeValue("order").compareTo(f2.getAttributeValue("order"));
					}
				});
				for (Element filterElement : fieldsToFilter) {
					filterElement.removeAttribute("order");
					filterPanelElem.addContent(filterElement);
				}
			}
			// The saved MashupPanels element is detached from its parsed parent so it can be added
			// to the new panel.
			if (lastValues.containsKey("MashupPanels")) {
				Element mashupFilterSource = (Element) lastValues.get("MashupPanels");
				mashupFilterSource.detach();
				filterPanelElem.addContent(mashupFilterSource);
			}
		}
	}

	/**
	 * Adds the presentation field of the reference behind a foreign key to the dataSet. The entity
	 * path is the reference name, prefixed by the merged entity when given; for example "Ent" and
	 * relation "Ref" give "Ent.Ref". An existing entity element with that path is reused,
	 * otherwise a new one is appended. Nothing is added when no presentation field is known.
	 */
	private void acrescentaCampoApresentacaoFKs(String fieldName, String mergedEntity, Element dataSet, DynaformMetaData dynaFormMetaData) throws Exception {
		EntityReference ref = getMasterEntityReference(fieldName, dynaFormMetaData);
		// getMasterEntityReference chooses the reference with the fewest members among those
		// containing the field.
		String path = (StringUtils.getEmptyAsNull(mergedEntity) == null ? "" : mergedEntity + ".") + ref.getName();
		String campoApresentacao = getCampoApresentacaoRelacionamento(fieldName, ref.getTargetEntity(), dynaFormMetaData);

		Map<String, Element> entities = new HashMap<String, Element>();
		for (Element entityElem : (List<Element>) dataSet.getChildren("entity")) {
			String name = XMLUtils.getAttributeAsString(entityElem, "path");
			if (name != null) {
				entities.put(name, entityElem);
			}
		}

		if (StringUtils.getEmptyAsNull(campoApresentacao) != null) {

			Element entity = entities.get(path);
			if (entity == null) {
				entity = new Element("entity");
				dataSet.addContent(entity);
			}
			entity.setAttribute("path", path);
			entity.addContent(new Element("field").setAttribute("name", campoApresentacao));
		}
	}

	/**
	 * Adds presentation fields for every local foreign key that is not hidden by the application
	 * profile, does not point to the parent and is not ignored. It then does the same for foreign
	 * keys of merged entities, and finally adds a fieldset of all fields for each merged entity
	 * under its target entity name.
	 */
	private void acrescentaReferenciaDataSet(Element dataSet, DynaformMetaData dynaFormMetaData) throws Exception {

		EntityMetaData emd = dynaFormMetaData.localDAO.getEntity();
		String tableName = emd.getEntityObject(emd.getMainObject()).getTable();
		Iterator iter = dynaFormMetaData.localFKFields.entrySet().iterator();
		while (iter.hasNext()) {
			String fieldName = (String) ((Map.Entry) iter.next()).getKey();
			boolean fkToParent = dynaFormMetaData.fksToParent.containsKey(fieldName);
			boolean ignored = dynaFormMetaData.ignoredFields.containsKey(tableName + "." + fieldName);

			// The field's user object is expected to be a map whose nuCampo entry identifies the
			// field to ApplicationProfileManager.
			Map campo = (Map) emd.getEntityObject(emd.getMainObject()).getField(fieldName).getUserObject();
			BigDecimal nucampo = (BigDecimal) campo.get("nuCampo");
			if (!ApplicationProfileManager.getInstance().isFieldVisible(nucampo, null))
				continue;

			if (!fkToParent && !ignored) {
				acrescentaCampoApresentacaoFKs(fieldName, null, dataSet, dynaFormMetaData);
			}
		}

		iter = dynaFormMetaData.mergeFKFields.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String fieldPath = (String) entry.getKey();
			// Merged keys look like "Ent.FIELD"; the part before the first dot is the merged
			// entity prefix, and the full key is passed so mergeFKFields can find the references.
			String mergedEntityName = fieldPath.substring(0, fieldPath.indexOf("."));

			acrescentaCampoApresentacaoFKs(fieldPath, mergedEntityName, dataSet, dynaFormMetaData);
		}

		Iterator ite = dynaFormMetaData.mergeReferences.iterator();
		while (ite.hasNext()) {
			EntityToMerge entityToMerge = (EntityToMerge) ite.next();
			Element entity = new Element("entity");
			entity.setAttribute("path", entityToMerge.reference.getTargetEntity());
			entity.addContent(new Element("fieldset").setAttribute("list", "*"));
			dataSet.addContent(entity);
		}
	}

	/**
	 * The header always carries an empty filterPanel, independent of the filterPanel that
	 * adicionaPainelFiltros may add to the dynaform itself.
	 */
	private void acrescentaTagHeader(Element dynaform) {
		Element header = new Element("header");
		header.addContent(new Element("filterPanel"));
		dynaform.addContent(header);
	}

	/**
	 * Assembles the toolbar from the toolbar manager's switches, the screen alias, the
	 * personalized-filter flag, the form configuration rule and the action buttons loaded for the
	 * authorized resource. Action buttons are added only when at least one exists.
	 */
	private void acrescentaTagToolbar(Element dynaform, DynaformMetaData dynaformMetaData, MGEAuthorizationManager.MGEResourceAuthorization authorization) throws Exception {
		/* -- toolbar -- */
		Element toolbar = new Element("toolbar");
		if (dynaformMetaData.toolBarManager.useGridConfigger()) {
			toolbar.addContent(new Element("gridConfigger"));
		}
		if (dynaformMetaData.toolBarManager.useDBNavigator()) {
			toolbar.addContent(buildDBNavigator(dynaformMetaData));
		}
		if (dynaformMetaData.toolBarManager.useGridPrinter()) {
			Element gridPrinter = new Element("gridPrinter");
			String apelidoTela = findApelidoTela(dynaformMetaData);
			if (apelidoTela != null) {
				Element apelido = new Element("apelido");
				apelido.setText(apelidoTela);
				gridPrinter.addContent(apelido);
			}
			toolbar.addContent(gridPrinter);
		}
		Collection instLocal = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
				new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { dynaformMetaData.mainEntityName }));
		// Only the first dd.Instancia record for the main entity is used; its Adicional flag feeds
		// the configuration rule below.
		InstanciaVO instLocalVO = (InstanciaVO) instLocal.iterator().next();
		if (dynaformMetaData.allowPersonalizedFilter && dynaformMetaData.toolBarManager.usePersonalizedFilter()) {
			toolbar.addContent(new Element("personalizedFilter"));
		}
		// With ignoreAccessRules the configuration button is always shown, even when the toolbar
		// manager has it turned off.
		if (dynaformMetaData.ignoreAccessRules) {
			toolbar.addContent(new Element("formConfigger"));
		} else {
			// Otherwise the button needs authorization "F", or authorization "N" on an entity with
			// a generated field. It is then shown when the parameter allows additional-screen
			// configuration, when the instance is not additional, or when the user is user 0.
			boolean mostraBotaoConfigurar = authorization.hasAuthorization("F") ||
					(authorization.hasAuthorization("N") && dynaformMetaData.autoNumberField != null);
			if (dynaformMetaData.toolBarManager.useFormConfigger() && mostraBotaoConfigurar) {
				boolean ehInstanciaAdicional = (instLocal != null && "S".equals(instLocalVO.getAdicional()));
				boolean usuariosConfiguramTelasAdicionais = (Boolean) MGECoreParameter.getParameter(PARAM_USUARIOS_CONFIGURAM_TELAS_ADICIONAIS);
				if (usuariosConfiguramTelasAdicionais || !ehInstanciaAdicional || dynaformMetaData.userID.intValue() == SUP_USER_ID) {
					toolbar.addContent(new Element("formConfigger"));
				}
			}
		}
		Element actionsElement = ActionsButtonLoader.loadActions(EntityFacadeFactory.getDWFFacade(), authorization.resourceID, dynaformMetaData.mainEntityName,
																 dynaformMetaData.masterResourceID);
		if (!actionsElement.getChildren().isEmpty()) {
			toolbar.addContent(actionsElement);
		}
		dynaform.addContent(toolbar);
	}

	/**
	 * Builds the workspace from a stored configuration. The tab order is moved in and translated,
	 * and processaCampos places the configured fields in the main form and in titled tabs. Tabs
	 * are added for visible one-to-many relations. Translated invisibleTabs titles that match no
	 * tab are listed in invalidInvisibleTabs.
	 */
	private void acrescentaTagWorkspace(Element formConfig, Element dynaform, DynaformMetaData dynaformMetaData,
			boolean forceCreateTabNavigator, boolean forceCreateMainTab) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			Map<String, String> validTabNames = new HashMap<String, String>();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlExistsTelaAdicional = new NativeSql(jdbc);
			// The query is prepared once with statement reuse and re-run per relation to find
			// resourceIDs registered as additional screens.
			sqlExistsTelaAdicional.appendSql("SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESID");
			sqlExistsTelaAdicional.setReuseStatements(true);

			I18nManager i18n = I18nManager.getInstance();

			Element workspace = new Element("workspace");
			dynaform.addContent(workspace);
			Element doubleFacePanel = new Element("doubleFacePanel");
			doubleFacePanel.setAttribute("defaultFace", "one");
			workspace.addContent(doubleFacePanel);
			Element faceOne = new Element("faceOne");
			doubleFacePanel.addContent(faceOne);
			Element dbGrid = new Element("dbGrid");
			Element faceTwo = new Element("faceTwo").addContent(dbGrid);
			doubleFacePanel.addContent(faceTwo);

			Element tabOrderElem = XMLUtils.SimpleXPath.selectSingleNode(formConfig, "layout//tabOrder");
			if (tabOrderElem != null) {
				tabOrderElem.detach();
				workspace.addContent(tabOrderElem);
				List<Element> tabs = tabOrderElem.getChildren();
				for (Element tabElem : tabs) {
					String tabName = XMLUtils.getAttributeAsString(tabElem, "title");
					String traducaoTabName = i18n.getDescricao(jdbc, tabName, tabName);
					if (!tabName.equals(traducaoTabName)) {
						tabElem.setAttribute("title", traducaoTabName);
					}
				}
			}

			Collection mainPanelContents = new ArrayList();
			Map otherPanelsContents = new LinkedHashMap();
			processaCampos(formConfig, dynaform, mainPanelContents, otherPanelsContents, dynaformMetaData);
			// The layout is a single form only when the configuration defines no titled tabs and
			// there are no one-to-many relations; forcing both the tab navigator and the main tab
			// always gives tabs.
			boolean singleForm = otherPanelsContents.isEmpty() && dynaformMetaData.oneToManyRelations.isEmpty();
            
			if (forceCreateTabNavigator && forceCreateMainTab) {
				singleForm = false;
			}
            
			if (singleForm) {
				Element formPanel = new Element("form");
				faceOne.addContent(formPanel);
				Iterator ite = mainPanelContents.iterator();
				while (ite.hasNext()) {
					Element fieldTag = (Element) ite.next();
					formPanel.addContent(fieldTag);
				}

				if (forceCreateTabNavigator) {
					Element tabPanel = new Element("tabPanel");
					faceOne.addContent(tabPanel);
				}
				// The single-form path returns here, so it skips the valid-tab bookkeeping and
				// leaves any invisibleTabs inside the configuration rather than moving them into
				// the workspace.
				return;

			} else {
				Element formPanel = new Element("form");
				faceOne.addContent(formPanel);
				Element tabPanel = new Element("tabPanel");
				faceOne.addContent(tabPanel);
                
				Iterator ite = mainPanelContents.iterator();
				while (ite.hasNext()) {
					Element keyFieldTag = (Element) ite.next();
					formPanel.addContent(keyFieldTag);
				}

				ite = otherPanelsContents.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					String tabName = (String) entry.getKey();
					tabName = i18n.getDescricao(jdbc, tabName, tabName);
					// A tab name is recorded as valid even when it ends up empty and no tab
					// element is written for it.
					validTabNames.put(tabName, null);
					Collection tabContents = (Collection) entry.getValue();
					if (tabContents.isEmpty()) {
						//A aba não possui campos configurados!
						continue;
					}
					Element otherTab = new Element("tab").setAttribute("title", tabName);
					tabPanel.addContent(otherTab);
					Element otherTabForm = new Element("form");
					otherTab.addContent(otherTabForm);
					Iterator ite2 = tabContents.iterator();
					while (ite2.hasNext()) {
						Element fieldTag = (Element) ite2.next();
						otherTabForm.addContent(fieldTag);
					}
				}
				FinderWrapper finderInstancia = new FinderWrapper("dd.Instancia", "this.nome = ?", null);
				Iterator ite2 = dynaformMetaData.oneToManyRelations.iterator();
				while (ite2.hasNext()) {                    
					EntityReference ref = (EntityReference) ite2.next();
					String refInstName = ref.getTargetEntity();
					String tabDescription = ref.getDescription();
					finderInstancia.setFinderArguments(new Object[] { refInstName });
					Collection instancias = dynaformMetaData.coreEntityFacade.findByDynamicFinderAsVO(finderInstancia);
					if (instancias.isEmpty()) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
								"CORE_E04373",
								new IllegalArgumentException(
										"N\u00e3o foi poss\u00edvel encontrar a inst\u00e2ncia " + refInstName +
												"."));
					}
					InstanciaVO instanciaVO = (InstanciaVO) instancias.iterator().next();

					// A relation whose instance is registered as an additional screen is left out
					// when the user holds no permission on it; other relations are always shown.
					String resourceID = instanciaVO.getResourceID();
					if (StringUtils.isNotEmpty(resourceID)) {

						sqlExistsTelaAdicional.setNamedParameter("RESID", resourceID);
						ResultSet rset = sqlExistsTelaAdicional.executeQuery();
						if (rset.next()) {
							MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, dynaformMetaData.userID);
							if (auth.hasAnyAuthorization() == false) {
								continue;
							}
						}
						try {
							rset.close();
						} catch (Exception e) {
						}
					}

					if (tabDescription == null) {
						tabDescription = instanciaVO.getDescricao();
					} else {

						// A description that parses as a resource string is translated; any other
						// description is used as it is.
						I18nManager.ResourceI18n resource = I18nManager.parseResString(tabDescription);
						if (resource != null) {

							tabDescription = i18n.getDescricao(jdbc, resource);
						}
					}

					validTabNames.put(tabDescription, null);
					Element tabReferencia = new Element("tab").setAttribute("title", tabDescription).setAttribute("tabId", refInstName);
					// In this layout relation tabs always embed a detail dynaform, whatever the
					// relation's readonly parameter says.
					tabReferencia.addContent(new Element("dynaform").setAttribute("parent", dynaformMetaData.mainEntityName).setAttribute("entity", refInstName).setAttribute("relationName", refInstName).setAttribute("mode", "detail"));

					tabPanel.addContent(tabReferencia);
				}
			}

			String localEntityName = dynaformMetaData.localDAO.getEntity().getEntityObject(dynaformMetaData.localDAO.getEntity().getMainObject()).getName();
			// Tab names assigned to local fields through UITabName also count as valid, even when
			// those fields are not placed in the layout.
			Iterator iter = dynaformMetaData.localFields.iterator();
			while (iter.hasNext()) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) iter.next();
				String fieldName = epd.getField().getName();
				FieldMetadata fieldMetadata =  dynaformMetaData.getFieldMetadata(fieldName, localEntityName);
				String tabName = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("UITabName"));
				validTabNames.put(tabName, null);
			}

			Element invisibleTabsElem = XMLUtils.SimpleXPath.selectSingleNode(formConfig, "layout//invisibleTabs");

			if (invisibleTabsElem != null) {
				invisibleTabsElem.detach();
				workspace.addContent(invisibleTabsElem);
				List<Element> tabs = invisibleTabsElem.getChildren();
				Element invalidInvisibleTabsElem = new Element("invalidInvisibleTabs");
				workspace.addContent(invalidInvisibleTabsElem);
				for (Element tabElem : tabs) {
					String tabName = XMLUtils.getAttributeAsString(tabElem, "title");
					String traducaoTabName = i18n.getDescricao(jdbc, tabName, tabName);
					// Titles are compared after translation, because validTabNames holds
					// translated names; for an unknown title the entry is listed as invalid and
					// keeps its stored title.
					if (!validTabNames.containsKey(traducaoTabName)) {
						Element invalidInvisibleTab = new Element("invalidInvisibleTab");
						invalidInvisibleTab.setAttribute("title", traducaoTabName);
						invalidInvisibleTabsElem.addContent(invalidInvisibleTab);
					} else if (!tabName.equals(traducaoTabName)) {
						tabElem.setAttribute("title", traducaoTabName);
					}
				}
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the workspace from metadata alone when no configuration is stored. Key fields and
	 * "__main" fields go to the form above the tabs. Other untitled fields go to a main tab,
	 * fields with a UITabName to their own tabs, and visible one-to-many relations to relation
	 * tabs. A single form puts everything in one panel.
	 */
	private void acrescentaTagWorkspace(Element dynaform, DynaformMetaData dynaformMetaData, boolean forceCreateTabNavigator, boolean forceCreateMainTab, String defaultMainTab)
			throws Exception {
		/* -- workspace -- */
		Element workspace = new Element("workspace");
		dynaform.addContent(workspace);
		Element doubleFacePanel = new Element("doubleFacePanel");
		doubleFacePanel.setAttribute("defaultFace", "one");
		workspace.addContent(doubleFacePanel);
		Element faceOne = new Element("faceOne");
		doubleFacePanel.addContent(faceOne);
		Element dbGrid = new Element("dbGrid");
		Element faceTwo = new Element("faceTwo").addContent(dbGrid);
		doubleFacePanel.addContent(faceTwo);

		Collection mainPanelContents = new ArrayList();
		Collection keyPanelContents = new ArrayList();
		Collection keyPanelExtraContents = new ArrayList();
		Map otherPanelsContents = new LinkedHashMap();
		processaCampos(mainPanelContents, keyPanelContents, keyPanelExtraContents, otherPanelsContents, dynaformMetaData);

		// Fields assigned to "__main" follow the key fields in the top panel in both layouts.
		keyPanelContents.addAll(keyPanelExtraContents);

		boolean singleForm = otherPanelsContents.isEmpty() && dynaformMetaData.oneToManyRelations.isEmpty();

		String nomeMainTab;
        
		if (forceCreateTabNavigator && forceCreateMainTab) {
			singleForm = false;
		}

		I18nManager i18n = I18nManager.getInstance();
		FinderWrapper finderInstancia = new FinderWrapper("dd.Instancia", "this.nome = ?", null);

		JdbcWrapper jdbc = null;

		if (singleForm) {
			Element formPanel = new Element("form");
			faceOne.addContent(formPanel);

			// In a single form the main fields are appended after the key fields, so keys always
			// come first.
			keyPanelContents.addAll(mainPanelContents);
			Iterator ite = keyPanelContents.iterator();
			while (ite.hasNext()) {
				Element fieldTag = (Element) ite.next();
				formPanel.addContent(fieldTag);
			}

			if (forceCreateTabNavigator) {
				Element tabPanel = new Element("tabPanel");
				faceOne.addContent(tabPanel);
			}

		} else {
			Element formPanel = new Element("form");
			faceOne.addContent(formPanel);

			Element tabPanel = new Element("tabPanel");
			faceOne.addContent(tabPanel);

			// The JDBC session is only opened for the tabbed layout, which needs it for
			// translations and the additional-screen query.
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				NativeSql sqlExistsTelaAdicional = new NativeSql(jdbc);
				sqlExistsTelaAdicional.appendSql("SELECT 1 FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESID");
				sqlExistsTelaAdicional.setReuseStatements(true);

				if (!mainPanelContents.isEmpty()) {
					// The main tab title is the translation of "abaGeral" (default "Geral") when
					// defaultMainTab is empty. A value starting with "@res:" is translated after
					// removing the prefix, so "@res:abaX" is looked up as "abaX". Any other value
					// is used literally. The same title also becomes the tabId.
					if (defaultMainTab == null || defaultMainTab.equals("")) {
						nomeMainTab = i18n.getDescricao(jdbc, "abaGeral", "Geral");
					} else if (defaultMainTab.startsWith("@res:")) {
						nomeMainTab = i18n.getDescricao(jdbc, defaultMainTab.replace("@res:", ""), "Geral");
					} else {
						nomeMainTab = defaultMainTab;
					}
					Element tabPrincipal = new Element("tab").setAttribute("title", nomeMainTab);
					tabPrincipal.setAttribute("tabId", nomeMainTab);
					tabPanel.addContent(tabPrincipal);
					Element formTab = new Element("form");
					tabPrincipal.addContent(formTab);
					Iterator ite = mainPanelContents.iterator();
					while (ite.hasNext()) {
						Element fieldTag = (Element) ite.next();
						formTab.addContent(fieldTag);
					}
				}

				Iterator ite = keyPanelContents.iterator();
				while (ite.hasNext()) {
					Element keyFieldTag = (Element) ite.next();
					formPanel.addContent(keyFieldTag);
				}

				ite = otherPanelsContents.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry entry = (Map.Entry) ite.next();
					String tabName = (String) entry.getKey();
					Collection tabContents = (Collection) entry.getValue();
					tabName = i18n.getDescricao(jdbc, tabName, tabName);
					Element otherTab = new Element("tab").setAttribute("title", tabName);
					tabPanel.addContent(otherTab);
					Element otherTabForm = new Element("form");
					otherTab.addContent(otherTabForm);
					Iterator ite2 = tabContents.iterator();
					while (ite2.hasNext()) {
						Element fieldTag = (Element) ite2.next();
						otherTabForm.addContent(fieldTag);
					}
				}

				Iterator ite2 = dynaformMetaData.oneToManyRelations.iterator();
				while (ite2.hasNext()) {
					EntityReference ref = (EntityReference) ite2.next();
					String tabDescription = ref.getDescription();
					String refInstName = ref.getTargetEntity();
					finderInstancia.setFinderArguments(new Object[] { refInstName });
					Collection instancias = dynaformMetaData.coreEntityFacade.findByDynamicFinderAsVO(finderInstancia);
					if (instancias.isEmpty()) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
								"CORE_E04373",
								new IllegalArgumentException(
										"N\u00e3o foi poss\u00edvel encontrar a inst\u00e2ncia " + refInstName +
												"."));
					}
					InstanciaVO instanciaVO = (InstanciaVO) instancias.iterator().next();

					String resourceID = instanciaVO.getResourceID();
					if (StringUtils.isNotEmpty(resourceID)) {

						sqlExistsTelaAdicional.setNamedParameter("RESID", resourceID);
						ResultSet rset = sqlExistsTelaAdicional.executeQuery();
						if (rset.next()) {
							MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, dynaformMetaData.userID);
							if (auth.hasAnyAuthorization() == false) {
								continue;
							}
						}
						try {
							rset.close();
						} catch (Exception e) {
						}
					}

					if (tabDescription == null) {
						tabDescription = instanciaVO.getDescricao();
					} else if (tabDescription.startsWith("@res:")) {
						tabDescription = tabDescription.substring(5);
						tabDescription = i18n.getDescricao(jdbc, tabDescription, tabDescription);
					}

					Element tabReferencia = new Element("tab").setAttribute("title", tabDescription).setAttribute("tabId", refInstName);
					//Relações marcadas como readonly são exibidas em um grid de relação.
					if (ref.getParameter("readonly") != null && "true".equals(ref.getParameter("readonly").toString())) {
						tabReferencia.addContent(new Element("relationDataGrid").setAttribute("parent", dynaformMetaData.mainEntityName).setAttribute("entity", refInstName).setAttribute("relationName",
								refInstName).setAttribute("mode", "detail"));
					} else {
						tabReferencia.addContent(new Element("dynaform").setAttribute("parent", dynaformMetaData.mainEntityName).setAttribute("entity", refInstName).setAttribute("relationName",
								refInstName).setAttribute("mode", "detail"));
					}
					tabPanel.addContent(tabReferencia);
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Writes the authorization element, with isSup and one attribute per authorization group
	 * holding whether the user has that group. Its serialized XML is also passed to
	 * MGEAuthorization.f, and the returned value becomes the content of authorizationSf, which is
	 * added before the plain element.
	 */
	private void acresenctaTagControleAcesso(Element parent, DynaformMetaData dynaformMetaData, MGEAuthorizationManager.MGEResourceAuthorization authorization)
			throws Exception {
		Element authorizationElem = new Element("authorization");
		authorizationElem.setAttribute("isSup", String.valueOf(authorization.isSup));
		Iterator ite = authorization.getAuthorizationGroups().iterator();
		while (ite.hasNext()) {
			String groupName = (String) ite.next();
			authorizationElem.setAttribute(groupName, String.valueOf(authorization.hasAuthorization(groupName)));
		}

		String xmlOutput = XMLUtils.elementToString(authorizationElem);
		Element authSf = new Element("authorizationSf");
		authSf.addContent(MGEAuthorization.f(xmlOutput));
		parent.addContent(authSf);
		parent.addContent(authorizationElem);
	}

	/**
	 * Text area height is 12 pixels per 50 characters of column size, truncated, and at most 250.
	 * For example, a column of 400 gives 8 lines and a height of 96. A column of 2000 gives 480,
	 * capped to 250. A column under 50 gives 0.
	 */
	private void adicionaAlturaTextArea(Element campo, EntityPropertyDescriptor epd) {
		int lines = (int) Math.floor(getColumnMetadata(epd).getColumnSize() / LARGURA_LINHA_TEXT_AREA);
		int newLineHeight = ALTURA_LINHA_TEXT_AREA * lines;
		if (newLineHeight > ALTURA_MAXIMA_TEXT_AREA) {
			newLineHeight = ALTURA_MAXIMA_TEXT_AREA;
		}
		campo.setAttribute("height", String.valueOf(newLineHeight));
	}

	/**
	 * Builds one entry of the configuration screen's field list. It merges the user's stored
	 * settings (description, default, required, read-only, cleanOnCopy) with system attributes
	 * from the metadata. It also adds the field's options, or, for foreign-key search fields, the
	 * target entity and search field. Returns null for fields without metadata, binary fields not
	 * shown as images, and invisible fields, and the caller drops those.
	 */
	private Element buildConfigField(DynaformMetaData dynaformMetaData, EntityPropertyDescriptor epd, String entityName, 
                                        FieldConfig fieldConfig, String fieldPath) throws Exception {
        
		Element field = new Element("field");		
		FieldMetadata fieldMetadata = dynaformMetaData.getFieldMetadata(epd.getField().getName(), entityName);
        
		if (fieldMetadata == null || 
                ("B".equals(fieldMetadata.getUserType()) && !"I".equals(fieldMetadata.getPresentationType())) || 
                !isVisible(fieldMetadata, dynaformMetaData)) {
			return null;
		}
        
        XMLUtils.setAttibuteIfNotEmpty(field, "cleanOnCopy", fieldMetadata.getProperty("cleanOnCopy"));
        
        if (fieldConfig != null) {
            
            if (fieldConfig.userDescrition != null) {
                field.setAttribute("userDescription", fieldConfig.userDescrition);
            }
            
            // A stored default is kept only when the metadata still permits a default for the
            // field.
            if (fieldMetadata.isPermitePadrao() && fieldConfig.defaultValue != null) {
                Element defaultElem = new Element("default");
                defaultElem.setText(fieldConfig.defaultValue);
                if (fieldConfig.defaultValueType != null) {
                    defaultElem.setAttribute("type", fieldConfig.defaultValueType);
                }
                field.addContent(defaultElem);
            }
            
            if (fieldConfig.userReadOnly) {
                field.setAttribute("userReadOnly", "S");
            }
            
            if (fieldConfig.userRequired) {
                field.setAttribute("userRequired", "S");
            }
            
            if (fieldConfig.userRequired) {
                field.setAttribute("userRequired", "S");
            }
            
            // The user's cleanOnCopy overrides the metadata value set above; FieldConfig stores an
            // empty value as null, so an empty setting keeps the metadata value.
            if (fieldConfig.cleanOnCopy != null) {
                field.setAttribute("cleanOnCopy", fieldConfig.cleanOnCopy);
            }
        }
        
        boolean permitePadrao = !"B".equals(fieldMetadata.getUserType()) && fieldMetadata.isPermitePadrao();
        field.setAttribute("systemDescription", fieldMetadata.getDescription());
        field.setAttribute("type", fieldMetadata.getUserType());
        field.setAttribute("name", fieldPath);
        field.setAttribute("permitePadrao", permitePadrao ? "S" : "N");
        field.setAttribute("permitePadrao", permitePadrao ? "S" : "N");
        field.setAttribute("systemReadOnly", isReadOnly(fieldMetadata, dynaformMetaData) ? "S" : "N");
        field.setAttribute("presentationType", fieldMetadata.getPresentationType());
		
		Collection<FieldOption> opcoes = fieldMetadata.getOptions();
		if (!opcoes.isEmpty()) {
			
			for (FieldOption opcao : opcoes) {
				Element option = new Element("option");
				option.setAttribute("label", StringUtils.getNullAsEmpty(opcao.getDescription()));
				option.setAttribute("value", opcao.getValue());
				if (opcao.isDefault()) {
					option.setAttribute("padrao", "S");
				}
				field.addContent(option);
			}

		} else if ("D-T-H".indexOf(fieldMetadata.getUserType()) == -1) {
			Collection references = (Collection) dynaformMetaData.localFKFields.get(fieldPath);
			if (references != null) {
				Iterator<EntityReference> ite1 = references.iterator();
				while (ite1.hasNext()) {
					EntityReference reference = ite1.next();
					// When several references qualify, each one rewrites the attributes, so
					// entityName ends up with the last qualifying reference; searchFieldName comes
					// from the first member with a non-null target field.
					if (isSearchField(dynaformMetaData, epd, reference)) {
						field.setAttribute("isForeingKey", "true");
						field.setAttribute("entityName", reference.getTargetEntity());
						Iterator ite3 = reference.getMembers().iterator();
						while (ite3.hasNext()) {
							ReferenceLink link = (ReferenceLink) ite3.next();
							if (link.getLocalField().equals(epd.getField().getName())) {
								if (link.getTargetField() != null) {
									field.setAttribute("searchFieldName", link.getTargetField());
									break;
								}
							}
						}
					}
				}
			}
		}
        
        return field;
    }

	/**
	 * Rebuilds a configuration's fields element from current metadata. It first reads each stored
	 * field into a FieldConfig keyed by name, where a later duplicate replaces an earlier one, and
	 * then clears the element. It re-adds local fields in metadata order, followed by merged
	 * fields named "Target.FIELD". Stored settings for fields that no longer exist are dropped.
	 */
	private void buildConfigFields(Element fields, DynaformMetaData dynaformMetaData) throws Exception {

		Map fieldConfigsByFieldName = new HashMap();
		List fieldsList = fields.getChildren("field");
		Iterator ite = fieldsList.iterator();
		while (ite.hasNext()) {

			Element field = (Element) ite.next();
			String fieldName = XMLUtils.getAttributeAsString(field, "name");

			Element defaultElement = field.getChild("default");
			String defaultValue = null;
			String defaultValueType = null;
			if (defaultElement != null) {
				defaultValue = XMLUtils.getContentAsString(defaultElement);
				defaultValueType = XMLUtils.getAttributeAsString(defaultElement, "type");
			}

			fieldConfigsByFieldName.put(fieldName,
					new FieldConfig(fieldName, XMLUtils.getAttributeAsString(field, "userDescription"), "S".equals(XMLUtils.getAttributeAsString(field, "userRequired")),
									"S".equals(XMLUtils.getAttributeAsString(field, "userReadOnly")), XMLUtils.getAttributeAsString(field, "cleanOnCopy"), defaultValue, defaultValueType));
		}

		fields.removeContent();
		Iterator ite1 = dynaformMetaData.localFields.iterator();
		while (ite1.hasNext()) {
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite1.next();
			String fieldName = epd.getField().getName();
			FieldConfig fieldConfig = (FieldConfig) fieldConfigsByFieldName.get(fieldName);
			Element field = buildConfigField(dynaformMetaData, epd, dynaformMetaData.mainEntityName, fieldConfig, fieldName);
			if (field != null) {
				fields.addContent(field);
			}
		}

		Iterator ite2 = dynaformMetaData.mergeReferences.iterator();
		while (ite2.hasNext()) {

			EntityToMerge entityToMerge = (EntityToMerge) ite2.next();
			String path = entityToMerge.reference.getTargetEntity() + ".";
			String mergeEntityName = entityToMerge.entityMetaData.getMainObject();

			Iterator ite21 = entityToMerge.fields.iterator();
			while (ite21.hasNext()) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite21.next();
				String fieldPath = path + epd.getField().getName();

				FieldConfig fieldConfig = (FieldConfig) fieldConfigsByFieldName.get(fieldPath);
				Element field = buildConfigField(dynaformMetaData, epd, mergeEntityName, fieldConfig, fieldPath);
				if (field != null) {
					fields.addContent(field);
				}
			}
		}
	}

	/**
	 * Builds the default layout for the configuration screen, using bare field elements from
	 * processBuildFields. mainPanel gets the key, presentation and "__main" fields, then a "Geral"
	 * tab gets the remaining untitled fields, followed by one tab per UITabName.
	 */
	private void buildConfigWorkspace(Element workspace, DynaformMetaData dynaformMetaData, JdbcWrapper jdbc) throws Exception {

		Collection mainTabContents = new ArrayList();
		Collection mainPanelContents = new ArrayList();
		Collection mainPanelExtraContents = new ArrayList();
		Map otherPanelsContents = new LinkedHashMap();
		processBuildFields(mainTabContents, mainPanelContents, mainPanelExtraContents, otherPanelsContents, dynaformMetaData);

		mainPanelContents.addAll(mainPanelExtraContents);

		// mainPanel

		Element mainPanel = new Element("mainPanel");
		workspace.addContent(mainPanel);

		// A single form also requires no "__main" fields; in that case, unless MAIN_TAB is "S",
		// the general tab's fields move into mainPanel and no general tab is written.
		boolean singleForm = otherPanelsContents.isEmpty() && dynaformMetaData.oneToManyRelations.isEmpty() && mainPanelExtraContents.isEmpty();
		if (singleForm && !"S".equals(MAIN_TAB)) {
			mainPanelContents.addAll(mainTabContents);
			mainTabContents.clear();
		}
		mainPanel.addContent(mainPanelContents);

		I18nManager i18n = I18nManager.getInstance();
		
		if (!mainTabContents.isEmpty()) {
			
			Element geralTab = new Element("tab").setAttribute("title", I18nManager.getInstance().getDescricao(jdbc, "abaGeral", "Geral"));
			workspace.addContent(geralTab);
			geralTab.addContent(mainTabContents);
		}

		// tabs

		Iterator ite = otherPanelsContents.entrySet().iterator();
		while (ite.hasNext()) {

			Map.Entry entry = (Map.Entry) ite.next();
			String tabName = (String) entry.getKey();
			tabName = i18n.getDescricao(jdbc, tabName, tabName);

			Element tab = new Element("tab").setAttribute("title", tabName);
			workspace.addContent(tab);

			tab.addContent((Collection) entry.getValue());
		}
	}

	/**
	 * Copies each DB navigator switch of the toolbar manager into an attribute with the text
	 * "true" or "false".
	 */
	private Element buildDBNavigator(DynaformMetaData dynaformMetaData) throws Exception {

		Element dbNavigator = new Element("dbNavigator");
		dbNavigator.setAttribute("useNavigationButtons", String.valueOf(dynaformMetaData.toolBarManager.useDBNavNavigationButtons()));
		dbNavigator.setAttribute("useAddButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavAddButton()));
		dbNavigator.setAttribute("useCopyButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavCopyButton()));
		dbNavigator.setAttribute("useRemoveButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavRemoveButton()));
		dbNavigator.setAttribute("useRefreshButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavRefreshButton()));
		dbNavigator.setAttribute("useCancelButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavCancelButton()));
		dbNavigator.setAttribute("useSaveButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavSaveButton()));
		dbNavigator.setAttribute("useAttachmentButton", String.valueOf(dynaformMetaData.toolBarManager.useDBNavAttachmentButton()));

		return dbNavigator;
	}

	/**
	 * Retorna o apelido configurado para a tela do recurso, priorizando o do usuário.
	 */
	private String findApelidoTela(DynaformMetaData dynaformMetaData) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			StringBuffer sqlBuf = new StringBuffer(256);
			sqlBuf.append(" SELECT");
			sqlBuf.append(" \tCFC.VALOR AS APELIDO, CFC.CODUSU");
			sqlBuf.append(" FROM");
			sqlBuf.append(" \tTRDPCO PCO");
			sqlBuf.append(" \tINNER JOIN TRDCFC CFC ON (CFC.NUCONTROLE = PCO.NUCONTROLE)");
			sqlBuf.append(" WHERE");
			sqlBuf.append(" \tPCO.NOME = 'resourceID' AND");
			sqlBuf.append(" \tCAST(PCO.VALOR AS VARCHAR(4000)) = :RESID AND");
			sqlBuf.append(" \tCFC.NOME = 'apelido' AND");
			sqlBuf.append(" \tCFC.CODUSU IN ( :CODUSU , 0 ) AND");
			sqlBuf.append(" \tCFC.VALOR IS NOT NULL");
			// Ordering by CODUSU descending puts the user's own alias before user 0's; for user 5
			// with both rows present, the row of user 5 is returned.
			sqlBuf.append(" ORDER BY CFC.CODUSU DESC");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(sqlBuf.toString());
			sql.setNamedParameter("RESID", dynaformMetaData.resourceID);
			sql.setNamedParameter("CODUSU", dynaformMetaData.userID);
			ResultSet rset = sql.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getString("APELIDO");
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * A field-level "apresentacao" override loaded by initMetadata for the main table wins;
	 * otherwise the target entity's presentation field is used, which may be null.
	 */
	private String getCampoApresentacaoRelacionamento(String nomeCampoLocal, String instanciaDestino, DynaformMetaData dynaFormMetaData) throws Exception {
		String nomeCampoApresentacao = dynaFormMetaData.getPresentationFKField(nomeCampoLocal);
		if (nomeCampoApresentacao == null) {
			nomeCampoApresentacao = getNomeCampoApresentacao(instanciaDestino, dynaFormMetaData);
		}
		return nomeCampoApresentacao;
	}

	/**
	 * Column metadata is required for sizes and nullability; when it is missing, the error names
	 * the entity and field.
	 */
	private DBColumnMetadata getColumnMetadata(EntityPropertyDescriptor epd) {
		DBColumnMetadata cmd = epd.getColumnMetadata();
		if (cmd == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E04374",
					new IllegalStateException("Metadados n\u00e3o inicializados para '" +
							epd.getField().getParentObject().getName() +
							"->" + epd.getField().getName() + "'."));
		}
		return cmd;
	}

	/**
	 * Looks up a ConfiguracaoRecurso record by key, type and user, falling back to user 0 when the
	 * user has none; returns null only when neither record exists.
	 */
	private PersistentLocalEntity getConfigRecursoEntity(EntityFacade entityFacade, BigDecimal userID, String chave, String configType) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { chave, configType, userID });
		} catch (javax.ejb.FinderException e) {
			try {

				entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { chave, configType, BigDecimalUtil.valueOf(0L) });
			} catch (javax.ejb.FinderException ignored) {
				return null;
			}
		}
		return entity;
	}

	/**
	 * Chooses the field tag type and then delegates the attributes to acrescentaAtributosTagCampo.
	 * Binary fields shown as images become imageField. useSelectDistinct "true" or "S" gives
	 * selectDistinct. Otherwise options give checkBox or comboBox, text areas get a height, and
	 * other non-date fields become searchField when they point to a key. UIType checks then
	 * replace the tag in order (Phone, CGC_CPF, RichText or presentation type H, controleEstoque),
	 * and textField is the fallback.
	 */
	private Element getElementByFieldMetadata(DynaformMetaData dynaformMetaData, EntityPropertyDescriptor epd,
			FieldMetadata fieldMetadata, String path, EntityReference entityReference) throws Exception {
		Element tagCampo = null;

		if ("B".equals(fieldMetadata.getUserType()) && "I".equals(fieldMetadata.getPresentationType())) {
			tagCampo = new Element("imageField");
		} else {
			
			String attUseSelectDistinct =  fieldMetadata.getProperty("useSelectDistinct");
			if (!"true".equalsIgnoreCase(attUseSelectDistinct) && !"S".equalsIgnoreCase(attUseSelectDistinct)) {

                Collection<FieldOption> opcoes = fieldMetadata.getOptions();
                if (!opcoes.isEmpty()) {
                    tagCampo = new Element(fieldMetadata.isCheckBox() ? "checkBox" : "comboBox");
                } else if (fieldMetadata.isTextArea()) {
                    tagCampo = new Element("textArea");
                    adicionaAlturaTextArea(tagCampo, epd);
                } else if ("D-T-H".indexOf(fieldMetadata.getUserType()) == -1) {
                    // Here the passed reference is replaced by the one found for search, and that
                    // replacement also goes into the attributes; fields taking the option or text
                    // area paths keep the passed reference.
                    entityReference = getSearchReference(dynaformMetaData, path, fieldMetadata.getName());
                    if (isSearchField(dynaformMetaData, epd, entityReference)) {
                        tagCampo = new Element("searchField");
                    }
                }

                if ("Phone".equalsIgnoreCase(fieldMetadata.getProperty("UIType"))) {
                    tagCampo = new Element("phoneInput");
                    // Phone inputs are limited to the column size, so column metadata must be
                    // initialized for them.
                    tagCampo.setAttribute("maxLength", String.valueOf(getColumnMetadata(epd).getColumnSize()));
                }

                if ("CGC_CPF".equalsIgnoreCase(fieldMetadata.getProperty("UIType"))) {
                    tagCampo = new Element("cgcCpfInput");
                }

                if ("RichText".equalsIgnoreCase(fieldMetadata.getProperty("UIType"))
                        || "H".equals(fieldMetadata.getPresentationType())) {
                    tagCampo = new Element("dbRichText");
                }

                if ("controleEstoque".equalsIgnoreCase(fieldMetadata.getProperty("UIType"))) {
                    tagCampo = new Element("controleEstoque");
                }

                if (tagCampo == null) {
                    tagCampo = new Element("textField");
                }

            } else {

				tagCampo = new Element("selectDistinct");

			}
		}

		acrescentaAtributosTagCampo(tagCampo, epd, fieldMetadata, entityReference, path, dynaformMetaData);
		return tagCampo;
	}

	/**
	 * Same parsing as the first half of buildConfigFields, but read-only; a null fields element
	 * yields an empty map, so configurations without fields still work.
	 */
	private Map getFieldConfigsByFieldNameMap(Element fields) {

		Map ret = new HashMap();
		if (fields == null) {
			return ret;
		}

		List fieldsList = fields.getChildren("field");
		Iterator ite = fieldsList.iterator();
		while (ite.hasNext()) {

			Element field = (Element) ite.next();

			Element defaultElement = field.getChild("default");
			String defaultValue = null;
			String defaultValueType = null;

			String name = XMLUtils.getAttributeAsString(field, "name");
			String userDescription = XMLUtils.getAttributeAsString(field, "userDescription");
			boolean userRequired = "S".equals(XMLUtils.getAttributeAsString(field, "userRequired"));
			boolean userReadOnly = "S".equals(XMLUtils.getAttributeAsString(field, "userReadOnly"));
			String cleanOnCopy = XMLUtils.getAttributeAsString(field, "cleanOnCopy");

			if (defaultElement != null) {
				defaultValue = XMLUtils.getContentAsString(defaultElement);
				defaultValueType = XMLUtils.getAttributeAsString(defaultElement, "type");
			}

			ret.put(name, new FieldConfig(name, userDescription, userRequired, userReadOnly, cleanOnCopy, defaultValue, defaultValueType));
		}

		return ret;
	}

	/**
	 * Returns a detached copy of the stored configuration for the resource or its variation, or
	 * null when there is none.
	 */
	private Element getFormConfigAsElement(DynaformMetaData metadata) throws Exception {

		PersistentLocalEntity configRecursosEntity = null;
		configRecursosEntity = ConfiguracaoRecursoHelper.getConfigForVariation(metadata, CONFIG_TYPE_ID);
		if (configRecursosEntity != null) {
			Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());
			return (Element) resourceDocument.getRootElement().clone();
		}
		return null;
	}

	/**
	 * Unlike getFormConfigAsElement, this ignores variations and looks up the record directly, for
	 * the user and then user 0.
	 */
	private Element getFormConfig(BigDecimal userID, String resourceID, EntityFacade dwfEntityFacade) throws Exception {

		PersistentLocalEntity configRecursosEntity = null;
		configRecursosEntity = getConfigRecursoEntity(dwfEntityFacade, userID, resourceID, CONFIG_TYPE_ID);
		if (configRecursosEntity != null) {
			Document resourceDocument = getFormConfigAsDocument((DynamicVO) configRecursosEntity.getValueObject());
			return (Element) resourceDocument.getRootElement().clone();
		}
		return null;
	}

	/**
	 * Parses the CONFIG char array of a ConfiguracaoRecurso value object; returns null when the
	 * value object or its CONFIG is null.
	 */
	private Document getFormConfigAsDocument(DynamicVO vo) throws Exception {

		SAXBuilder sax = new SAXBuilder();
		if (vo != null) {
			char[] charConfig = (char[]) vo.getProperty("CONFIG");
			if (charConfig != null) {
				InputSource input = new InputSource(new CharArrayReader(charConfig));
				return sax.build(input);
			}
		}
		return null;
	}

	/**
	 * Returns the reference with the fewest members among those containing the field, searching
	 * local foreign keys first and merged ones second; returns null when neither has any. The
	 * stored list is sorted in place, and since the sort is stable, references with equal member
	 * counts keep their order. For example, references with 2 and 1 members give the one with 1.
	 */
	private EntityReference getMasterEntityReference(String fieldName, DynaformMetaData dynaformMetaData) {

		Collection references = (Collection) dynaformMetaData.localFKFields.get(fieldName);
		if (references == null || references.isEmpty()) {

			references = (Collection) dynaformMetaData.mergeFKFields.get(fieldName);
			if (references == null || references.isEmpty()) {
				return null;
			}
		}

		Collections.sort((List) references, new Comparator() {

					public int compare(Object o1, Object o2) {
						EntityReference e1 = (EntityReference) o1;
						EntityReference e2 = (EntityReference) o2;

						int sizeE1 = e1.getMembers().size();
						int sizeE2 = e2.getMembers().size();
						return new Integer(sizeE1).compareTo(new Integer(sizeE2));
					}
				});

		return (EntityReference) references.iterator().next();
	}

	/**
	 * Returns the presentation field of the named entity, or null when the facade returns no DAO
	 * for it.
	 */
	private String getNomeCampoApresentacao(String instanciaDestino, DynaformMetaData dynaFormMetaData) throws Exception {

		String nomeCampoApresentacao = null;
		EntityDAO instanciaDestDAO = dynaFormMetaData.dwfEntityFacade.getDAOInstance(instanciaDestino);
		if (instanciaDestDAO != null) {
			nomeCampoApresentacao = instanciaDestDAO.getEntity().getPresentationFieldName();
		}
		return nomeCampoApresentacao;
	}

	/**
	 * resourceID is required on every configuration element; a missing one is registered and
	 * thrown as a plain Exception.
	 */
	private String getResourceID(Element node) throws Exception {

		String resourceID = XMLUtils.getAttributeAsString(node, "resourceID");
		if (resourceID == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR,
					"CORE_E04375",
					new Exception("Erro interno: Informe o identificador do form - 'resourceID'."));
		}

		return resourceID;
	}

	/**
	 * Returns the first reference containing this field whose link points to a primary-key column
	 * of the target that is not itself a foreign key, or null. Local references are checked before
	 * merged ones, using the prefixed name for merged fields.
	 */
	private EntityReference getSearchReference(DynaformMetaData dynaformMetaData, String path, String localField) throws Exception {

		String fieldPath = path + localField;
		Collection relacionamentos = (Collection) dynaformMetaData.localFKFields.get(fieldPath);
		if (relacionamentos == null) {
			relacionamentos = (Collection) dynaformMetaData.mergeFKFields.get(fieldPath);
		}

		if (relacionamentos != null) {
			Iterator ite = relacionamentos.iterator();
			while (ite.hasNext()) {
				EntityReference entityRef = (EntityReference) ite.next();
				EntityDAO targetEntityDAO = dynaformMetaData.dwfEntityFacade.getDAOInstance(entityRef.getTargetEntity());
				// References to entities without a DAO are skipped only when RelationshipManager
				// is set to ignore inconsistent links.
				if (targetEntityDAO == null && RelationshipManager.IGNORAR_LIGACOES_INCONSISTENTES) {
					continue;
				}

				Map fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();
				Iterator ite2 = entityRef.getMembers().iterator();
				while (ite2.hasNext()) {
					ReferenceLink link = (ReferenceLink) ite2.next();
					if (link.getLocalField().equals(localField)) {

						EntityPropertyDescriptor targetField = (EntityPropertyDescriptor) fieldsByName.get(link.getTargetField());
						if (targetField.isPrimaryKey() && !targetField.isForeingKey()) {
							return entityRef;
						}
					}
				}
			}
			return null;
		}
		return null;
	}

	private BigDecimal getUserID(ServiceContext ctx) {

		AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
		return info.getUserID();
	}

	/**
	 * Used by resolveVariaveisValorPadrao to read CODEMP and CODCENCUSPAD of the user.
	 */
	private DynamicVO getUsuarioVO(BigDecimal codUsu) throws Exception {

		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
	}

	/**
	 * Returns the CODVEND linked through the user's CODPARC, or null when the user has no partner
	 * code above 0 or no matching row; only the first row is used.
	 */
	private BigDecimal getVendedorUsuario(BigDecimal codUsu) throws Exception {

		JdbcWrapper jdbcWrapper = null;
		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" \tVEN.CODVEND");
			sql.append(" FROM");
			sql.append(" \tTSIUSU USU");
			sql.append(" \tINNER JOIN TGFVEN VEN ON (VEN.CODPARC = USU.CODPARC)");
			sql.append(" WHERE");
			sql.append(" \tUSU.CODUSU = ? AND");
			sql.append(" \tUSU.CODPARC > 0");
			PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
			pstm.setBigDecimal(1, codUsu);
			ResultSet rs = pstm.executeQuery();

			if (!rs.next()) {
				return null;
			}
			BigDecimal codVend = rs.getBigDecimal(1);
			return codVend;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private boolean isReadOnly(FieldMetadata fieldMetadata, DynaformMetaData metaData) {
		// Em uma dynaform detail, o campo de autonumeração é sempre somente leitura.
		if (metaData.isDetail && fieldMetadata.getName().equals(metaData.autoNumberField)) {
			return true;
		}

		return fieldMetadata.isReadOnly();
	}

	/**
	 * An explicit "requerido" property decides alone, with "S" meaning true and any other value
	 * false. Otherwise a NOT NULL column is required, except when it has a database default and is
	 * not a key, or when it is the auto-numbered field with auto numbering on. For example, a NOT
	 * NULL auto field gives false when isAutoNum is true and true when it is false.
	 */
	private boolean isRequired(FieldMetadata fieldMetadata, DynaformMetaData dynaformMetaData, EntityPropertyDescriptor epd) {
		String attRequerido = fieldMetadata.getProperty("requerido");
		if (attRequerido != null) {
			return "S".equals(attRequerido);
		}

		boolean returnValue = false;
		DBColumnMetadata cmd = null;
		if (epd != null) {
			cmd = getColumnMetadata(epd);
		}

		if (dynaformMetaData != null && cmd != null && !cmd.isNullable()) {
			if (cmd.getDefaultValue() != null && !epd.isPrimaryKey()) {
				returnValue = false;
			} else {
				returnValue = !dynaformMetaData.isAutoNum || !epd.getField().getName().equals(dynaformMetaData.autoNumberField);
			}
		}
		return returnValue;
	}

	/**
	 * A field is a search field when it is the only key of a master form, or when its link in the
	 * reference targets a key column of the target entity that is not a foreign key; a link
	 * without a target field is matched by the local name.
	 */
	private boolean isSearchField(DynaformMetaData dynaformMetaData, EntityPropertyDescriptor epd, EntityReference entityRef) throws Exception {

		if (!dynaformMetaData.isDetail && epd.isPrimaryKey() && dynaformMetaData.localPKs.size() == 1) {
			return true;
		}

		if (entityRef == null) {
			return false;
		}

		EntityDAO targetEntityDAO = dynaformMetaData.dwfEntityFacade.getDAOInstance(entityRef.getTargetEntity());
		Map fieldsByName = targetEntityDAO.getSQLProvider().getAllFieldsByName();
		Iterator ite2 = entityRef.getMembers().iterator();
		while (ite2.hasNext()) {
			ReferenceLink link = (ReferenceLink) ite2.next();
			if (link.getLocalField().equals(epd.getField().getName())) {

				String targetFieldName = link.getTargetField() == null ? link.getLocalField() : link.getTargetField();
				EntityPropertyDescriptor targetField = (EntityPropertyDescriptor) fieldsByName.get(targetFieldName);
				if (targetField.isPrimaryKey() && !targetField.isForeingKey()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Keys are "TABLE.FIELD". A non-empty onlyVisibleFields list decides alone; otherwise hidden
	 * and ignored fields are invisible, and the rest defer to the helper when present or to the
	 * field's metadata.
	 */
	private boolean isVisible(FieldMetadata fieldMetadata, DynaformMetaData dynaformMetadata) throws Exception {

        String fieldKey = fieldMetadata.getTableName() + "." + fieldMetadata.getName();
		if (!dynaformMetadata.onlyVisibleFields.isEmpty()) {
			if (dynaformMetadata.onlyVisibleFields.containsKey(fieldKey)) {
				return true;
			} else {
				return false;
			}
		}

		if (dynaformMetadata.hiddenFields.containsKey(fieldKey) || dynaformMetadata.ignoredFields.containsKey(fieldKey)) {
			return false;
		}

		if (dynaformMetadata.dynaformBuilderHelper == null) {
			return fieldMetadata.isVisible();
		}

		return dynaformMetadata.dynaformBuilderHelper.isVisibleField(fieldMetadata);
	}

	/**
	 * Only the value "N", in any case, hides a field by default; a missing property keeps it
	 * visible.
	 */
	private boolean isVisivelPadrao(FieldMetadata fieldMetadata) {

		return (!"N".equalsIgnoreCase(fieldMetadata.getProperty("visivelPadrao")));
	}

	/**
	 * Sorts bare field elements for the default configuration layout. Local keys and the entity's
	 * presentation field go to mainPanel, "__main" fields to the extra list, other untitled fields
	 * to the general tab, and named tabs to otherTabsContents, which keeps the order in which
	 * names are first seen. Merged fields, named "Target.FIELD", follow the same rules except for
	 * the key and presentation placement. Fields missing from the metadata stop the build with an
	 * error.
	 */
	private void processBuildFields(Collection mainTabContents, Collection mainPanelContents, Collection mainPanelExtraContents, Map otherTabsContents,
			DynaformMetaData dynaformMetaData) throws Exception {

		String campoApresentacaoLocal = getNomeCampoApresentacao(dynaformMetaData.mainEntityName, dynaformMetaData);
		String localEntityName = dynaformMetaData.localDAO.getEntity().getEntityObject(dynaformMetaData.localDAO.getEntity().getMainObject()).getName();

		Iterator ite = dynaformMetaData.localFields.iterator();
		while (ite.hasNext()) {

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite.next();
			String fieldName = epd.getField().getName();
			FieldMetadata fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, localEntityName);
			if (fieldMetadata == null) {
				throw (IllegalStateException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04376",
						new IllegalStateException(
								"N\u00e3o foi poss\u00edvel encontrar o campo: " +
										localEntityName +
										"->" + fieldName + " no conjunto de metadados."));
			}

			if (!isVisible(fieldMetadata, dynaformMetaData)) {
				continue;
			}

			if (!isVisivelPadrao(fieldMetadata)) {
				continue;
			}

			boolean isPrimaryKey = dynaformMetaData.localPKs.containsKey(fieldName);
			Element fieldTag = new Element("field");
			fieldTag.setAttribute("name", fieldName);

			String tabName = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("UITabName"));

			if (isPrimaryKey) {
				mainPanelContents.add(fieldTag);
			} else if (MAIN_UI_TAB_NAME.equals(tabName)) {
				mainPanelExtraContents.add(fieldTag);
			} else if (tabName == null) {
				if (fieldName.equals(campoApresentacaoLocal)) {

					mainPanelContents.add(fieldTag);
				} else {

					mainTabContents.add(fieldTag);
				}
			} else {
				Collection tabContents = (Collection) otherTabsContents.get(tabName);
				if (tabContents == null) {
					tabContents = new ArrayList();
					otherTabsContents.put(tabName, tabContents);
				}

				tabContents.add(fieldTag);
			}
		}

		Iterator ite1 = dynaformMetaData.mergeReferences.iterator();
		while (ite1.hasNext()) {
			EntityToMerge entityToMerge = (EntityToMerge) ite1.next();
			String campoApresentacao = getNomeCampoApresentacao(entityToMerge.reference.getTargetEntity(), dynaformMetaData);
			String entityName = entityToMerge.entityMetaData.getEntityObject(entityToMerge.entityMetaData.getMainObject()).getName();

			String path = entityToMerge.reference.getTargetEntity() + ".";

			Iterator ite2 = entityToMerge.fields.iterator();
			while (ite2.hasNext()) {

				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite2.next();

				String fieldName = epd.getField().getName();
				// A merged entity's own presentation field is left out, since the reference's
				// presentation field is already added through acrescentaReferenciaDataSet.
				if (fieldName.equals(campoApresentacao)) {
					continue;
				}

				FieldMetadata fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, entityName);
				if (fieldMetadata == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
							"CORE_E04377",
							new IllegalStateException(
									"N\u00e3o foi poss\u00edvel encontrar o campo: " + entityName +
											"->" + fieldName + " no conjunto de metadados."));
				}

				if (!isVisible(fieldMetadata, dynaformMetaData)) {
					continue;
				}

				if (!isVisivelPadrao(fieldMetadata)) {
					continue;
				}

				Element fieldTag = new Element("field");
				fieldTag.setAttribute("name", path + fieldName);

				String tabName = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("UITabName"));
				if (tabName == null) {

					mainTabContents.add(fieldTag);
				} else if (MAIN_UI_TAB_NAME.equals(tabName)) {

					mainPanelExtraContents.add(fieldTag);
				} else {

					Collection tabContents = (Collection) otherTabsContents.get(tabName);
					if (tabContents == null) {
						tabContents = new ArrayList();
						otherTabsContents.put(tabName, tabContents);
					}

					tabContents.add(fieldTag);
				}
			}
		}
	}

	/**
	 * Turns a stored layout into full field tags. Each workspace child is a tab, and an untitled
	 * one is the main panel. Field names resolve through fieldsByFieldName, and names not found or
	 * now invisible are skipped. Stored settings are applied and removed from the map as they are
	 * used. Fields without stored settings are listed in newFields. Remaining settings with a
	 * resolved default go to invisibleConfiguredFields, so their defaults still apply to fields
	 * outside the layout.
	 */
	private void processaCampos(Element formConfig, Element dynaform, Collection mainPanelContents, Map otherPanelsContents,
			DynaformMetaData dynaformMetaData) throws Exception {

		Element formConfigLayout = formConfig.getChild("layout");
		if (formConfigLayout == null) {
			throw (IllegalArgumentException) SKError.registry(
					TSLevel.ERROR,
					"CORE_E04378",
					new IllegalArgumentException(
							"A configura\u00e7\u00e3o com ResourceID = " + getResourceID(formConfig) + " para o usu\u00e1rio " + dynaformMetaData.userID +
									" n\u00e3o \u00e9 v\u00e1lida"));
		}

		Element formConfigWorkspace = formConfigLayout.getChild("workspace");
		List tabsElements = formConfigWorkspace.getChildren();

		Map fieldConfigsByFieldName = getFieldConfigsByFieldNameMap(formConfig.getChild("fields"));
		Collection newFields = new ArrayList();
		String localEntityName = dynaformMetaData.localDAO.getEntity().getEntityObject(dynaformMetaData.localDAO.getEntity().getMainObject()).getName();

		Iterator ite = tabsElements.iterator();
		while (ite.hasNext()) {

			Element tab = (Element) ite.next();
			String tabTitle = XMLUtils.getAttributeAsString(tab, "title");
			// Tabs with the same title share one list, so their fields end up in a single tab in
			// the order they appear.
			Collection panelToAdd = null;
			if (tabTitle == null) {
				panelToAdd = mainPanelContents;
			} else if (otherPanelsContents.containsKey(tabTitle)) {
				panelToAdd = (Collection) otherPanelsContents.get(tabTitle);
			} else {
				panelToAdd = new ArrayList();
				otherPanelsContents.put(tabTitle, panelToAdd);
			}

			List fieldsElements = tab.getChildren("field");
			Iterator ite2 = fieldsElements.iterator();
			while (ite2.hasNext()) {
				Element fieldElement = (Element) ite2.next();

				String completeFieldName = XMLUtils.getAttributeAsString(fieldElement, "name");
				String fieldName = null;
				String mergeEntityName = null;
				String path = null;

				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dynaformMetaData.fieldsByFieldName.get(completeFieldName);
				if (epd == null) {
					continue;
				}

				// Names with a dot belong to a merged entity; the text before the first dot
				// selects its metadata and reference, and the text after it is the field name.
				boolean isLocalEntity = completeFieldName.indexOf('.') == -1;

				if (!isLocalEntity) {
					mergeEntityName = completeFieldName.substring(0, completeFieldName.indexOf('.'));
					fieldName = completeFieldName.substring(completeFieldName.indexOf('.') + 1);
					path = mergeEntityName + ".";

				} else {
					fieldName = completeFieldName;
					path = "";
				}

				FieldMetadata fieldMetadata = null;
				if (isLocalEntity) {
					fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, localEntityName);
				} else {
					fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, mergeEntityName);
				}

				if (fieldMetadata == null || !isVisible(fieldMetadata, dynaformMetaData)) {
					continue;
				}

				EntityReference fkRef = isLocalEntity ? getMasterEntityReference(fieldName, dynaformMetaData) : (EntityReference) dynaformMetaData.mergeReferenceByEntityName.get(mergeEntityName);

				Element tagCampo = getElementByFieldMetadata(dynaformMetaData, epd, fieldMetadata, path, fkRef);
				FieldConfig fieldConfig = (FieldConfig) fieldConfigsByFieldName.remove(completeFieldName);
				if (fieldConfig != null) {

					// Placeholders such as "${usuario}" are resolved for the current user; a
					// default that resolves to null adds no default element.
					String defValue = resolveVariaveisValorPadrao(fieldConfig.defaultValue, dynaformMetaData.userID);
					if (defValue != null) {
						Element defaultElem = new Element("default");
						defaultElem.setText(defValue);
						if (fieldConfig.defaultValueType != null) {
							defaultElem.setAttribute("type", fieldConfig.defaultValueType);
						}
						tagCampo.addContent(defaultElem);
					}

					if (fieldConfig.userDescrition != null) {
						tagCampo.setAttribute("label", fieldConfig.userDescrition);
					}

					boolean systemRequired = "S".equals(tagCampo.getAttribute("required"));
					if (!systemRequired && fieldConfig.userRequired) {
						tagCampo.setAttribute("required", "S");
					}

					boolean systemReadOnly = "S".equals(tagCampo.getAttribute("readOnly"));
					if (!systemReadOnly && fieldConfig.userReadOnly) {
						tagCampo.setAttribute("readOnly", "S");
					}

					if (fieldConfig.cleanOnCopy != null) {
						tagCampo.setAttribute("cleanOnCopy", fieldConfig.cleanOnCopy);
					}

				} else {
					// Fields that the layout places but for which no stored settings exist are
					// reported so the client can tell they are new.
					newFields.add(new Element("field").setAttribute("descripton", epd.getField().getDescription()));
				}

				panelToAdd.add(tagCampo);
			}
		}

		if (!fieldConfigsByFieldName.isEmpty()) {
			Element invisibleConfiguredFields = new Element("invisibleConfiguredFields");
			for (Iterator iterator = fieldConfigsByFieldName.values().iterator(); iterator.hasNext();) {

				FieldConfig fieldConfig = (FieldConfig) iterator.next();
				String defValue = resolveVariaveisValorPadrao(fieldConfig.defaultValue, dynaformMetaData.userID);
				if (defValue != null) {
					Element field = new Element("field");
					field.setAttribute("name", fieldConfig.fieldName);
					field.setAttribute("defaultValue", defValue);
					if (fieldConfig.defaultValueType != null) {
						field.setAttribute("type", fieldConfig.defaultValueType);
					}
					invisibleConfiguredFields.addContent(field);
				}
			}

			dynaform.addContent(invisibleConfiguredFields);
		}

		// newFields is always written, even when empty.
		Element newFieldsElement = new Element("newFields");
		dynaform.addContent(newFieldsElement);
		newFieldsElement.addContent(newFields);
	}

	/**
	 * Sorts full field tags for the metadata-only layout. Local keys and the presentation field go
	 * to the key panel, "__main" fields to the extra list, other untitled fields to the main
	 * panel, and named tabs to otherPanelsContents. Merged fields use their entity object name as
	 * path and are skipped quietly when metadata is missing, unlike in processBuildFields.
	 */
	private void processaCampos(Collection mainPanelContents, Collection keyPanelContents, Collection keyPanelExtraContents,
			Map otherPanelsContents, DynaformMetaData dynaformMetaData) throws Exception {

		String campoApresentacaoLocal = getNomeCampoApresentacao(dynaformMetaData.mainEntityName, dynaformMetaData);
		String localEntityName = dynaformMetaData.localDAO.getEntity().getEntityObject(dynaformMetaData.localDAO.getEntity().getMainObject()).getName();

		Iterator iter = dynaformMetaData.localFields.iterator();
		while (iter.hasNext()) {

			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) iter.next();
			String fieldName = epd.getField().getName();

			EntityReference fkRef = getMasterEntityReference(fieldName, dynaformMetaData);
			boolean isPrimaryKey = dynaformMetaData.localPKs.containsKey(fieldName);
			FieldMetadata fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, localEntityName);
			if (fieldMetadata == null) {
				throw (IllegalStateException) SKError.registry(
						TSLevel.ERROR,
						"CORE_E04379",
						new IllegalStateException(
								"N\u00e3o foi poss\u00edvel encontrar o campo: " +
										localEntityName +
										"->" + fieldName + " no conjunto de metadados."));
			}

			if (!isVisible(fieldMetadata, dynaformMetaData)) {
				continue;
			}

			if (!isVisivelPadrao(fieldMetadata)) {
				continue;
			}

			Element tagCampo = getElementByFieldMetadata(dynaformMetaData, epd, fieldMetadata, "", fkRef);
			if (isPrimaryKey) {
				keyPanelContents.add(tagCampo);
			} else {
				String tabName = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("UITabName"));
				if (tabName == null) {
					if (fieldName.equals(campoApresentacaoLocal)) {
						keyPanelContents.add(tagCampo);
					} else {
						mainPanelContents.add(tagCampo);
					}
				} else if (MAIN_UI_TAB_NAME.equals(tabName)) {
					keyPanelExtraContents.add(tagCampo);
				} else {
					Collection tabContents = (Collection) otherPanelsContents.get(tabName);
					if (tabContents == null) {
						tabContents = new ArrayList();
						otherPanelsContents.put(tabName, tabContents);
					}

					tabContents.add(tagCampo);
				}
			}
		}

		Iterator ite = dynaformMetaData.mergeReferences.iterator();
		while (ite.hasNext()) {
			EntityToMerge entityToMerge = (EntityToMerge) ite.next();
			String campoApresentacao = getNomeCampoApresentacao(entityToMerge.reference.getTargetEntity(), dynaformMetaData);
			String entityName = entityToMerge.entityMetaData.getEntityObject(entityToMerge.entityMetaData.getMainObject()).getName();

			String path = entityName + '.';

			Iterator ite2 = entityToMerge.fields.iterator();
			while (ite2.hasNext()) {

				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite2.next();

				String fieldName = epd.getField().getName();
				if (fieldName.equals(campoApresentacao)) {
					continue;
				}

				FieldMetadata fieldMetadata = dynaformMetaData.getFieldMetadata(fieldName, entityName);
				if (fieldMetadata == null) {
					continue;
				}

				if (!isVisible(fieldMetadata, dynaformMetaData)) {
					continue;
				}

				if (!isVisivelPadrao(fieldMetadata)) {
					continue;
				}

				EntityReference fkRef = getMasterEntityReference(path + fieldName, dynaformMetaData);
				Element tagCampo = getElementByFieldMetadata(dynaformMetaData, epd, fieldMetadata, path, fkRef);

				String tabName = StringUtils.getEmptyAsNull((String) fieldMetadata.getProperty("UITabName"));
				if (tabName == null) {
					mainPanelContents.add(tagCampo);
				} else if (MAIN_UI_TAB_NAME.equals(tabName)) {
					keyPanelExtraContents.add(tagCampo);
				} else {
					Collection tabContents = (Collection) otherPanelsContents.get(tabName);
					if (tabContents == null) {
						tabContents = new ArrayList();
						otherPanelsContents.put(tabName, tabContents);
					}

					tabContents.add(tagCampo);
				}
			}
		}
	}

	/**
	 * Resolves the default-value placeholders, compared case-insensitively. ${usuario} gives the
	 * user id, ${usuario.empresa} CODEMP, ${usuario.vendedor} the user's seller code and
	 * ${usuario.centroresultado} CODCENCUSPAD. Any other text, null included, is returned
	 * unchanged. For example, "${USUARIO}" for user 12 gives "12", and a user without CODEMP gives
	 * null.
	 */
	private String resolveVariaveisValorPadrao(String defValue, BigDecimal userID) throws Exception {

		String returnValue = null;
		if ("${usuario}".equalsIgnoreCase(defValue)) {
			returnValue = userID.toString();
		} else if ("${usuario.empresa}".equalsIgnoreCase(defValue)) {
			DynamicVO usuVO = getUsuarioVO(userID);
			BigDecimal codEmp = usuVO.asBigDecimal("CODEMP");
			returnValue = codEmp == null ? null : codEmp.toString();
		} else if ("${usuario.vendedor}".equalsIgnoreCase(defValue)) {
			BigDecimal codVend = getVendedorUsuario(userID);
			returnValue = codVend == null ? null : codVend.toString();
		} else if ("${usuario.centroresultado}".equalsIgnoreCase(defValue)) {
			DynamicVO usuVO = getUsuarioVO(userID);
			BigDecimal codCenCus = usuVO.asBigDecimal("CODCENCUSPAD");
			returnValue = codCenCus == null ? null : codCenCus.toString();
		} else {
			returnValue = defValue;
		}
		return returnValue;
	}

	/**
	 * Marks the container transaction for rollback before rethrowing, so partial writes of the
	 * failed service are not committed.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Per-request state of a dynaform. The constructor stores the request options and applies
	 * helper-provided field lists and toolbar manager. initMetadata must then run, after userID,
	 * showRelations and masterResourceID are set, to load everything derived from the data
	 * dictionary.
	 */
	public class DynaformMetaData {

		private BigDecimal userID;
		/**
		 * Target entity names of references merged on the root; acrescentaAtributosTagCampo makes
		 * their search fields search the field's own entity.
		 */
		private Collection mergesEntityNames;
		private DynaformBuilderHelper dynaformBuilderHelper;
		private DynaformToolBarManager toolBarManager;
		private EntityDAO localDAO;
		private EntityDAO parentDAO;
		private EntityFacade coreEntityFacade;
		private EntityFacade dwfEntityFacade;
		private List localFields;
		private List mergeReferences;
		private List oneToManyRelations;
		/**
		 * Maps local field names and merged "Target.FIELD" names to their descriptors;
		 * processaCampos uses it to resolve names from a stored layout.
		 */
		private Map fieldsByFieldName;
		/**
		 * Cache of field metadata maps per entity name, filled on demand by getFieldMetadata.
		 */
		private Map fieldsMetadataByEntity;
		/**
		 * Names of fields in this entity that its link from the parent fills; they are left out of
		 * localFields.
		 */
		private Map fksToParent;
		/**
		 * hiddenFields, ignoredFields and onlyVisibleFields hold "TABLE.FIELD" keys mapped to
		 * themselves, taken from the helper.
		 */
		private Map hiddenFields;
		private Map ignoredFields;
		private Map onlyVisibleFields;
		/**
		 * Local field name to the list of one-to-one or many-to-one references containing it;
		 * mergeFKFields holds the same for merged entities under "Target.FIELD" keys.
		 */
		private Map localFKFields;
		private Map localPKs;
		private Map mergeFKFields;
		private Map mergeReferenceByEntityName;
		/**
		 * Local field name to its "apresentacao" override, loaded by initMetadata for the main
		 * table.
		 */
		private Map presentationFKFields;
		private String autoNumberField;
		private String mainEntityName;
		private String mainTableName;
		private String masterResourceID;
		private String parentEntityName;
		private String relationName;
		private String resourceID;
		private boolean isVariacao;
		private boolean editUniqueRecord;
		private boolean isAutoNum;
		private boolean isDetail;
		private boolean allowPersonalizedFilter;
		private boolean showRelations;
		private boolean ignoreAccessRules;
		private boolean isRestrictedZero;

		/**
		 * Sets defaults (personalized filters allowed, detail mode when mode is "detail") and
		 * creates empty maps and lists. When a helper class is named, it is loaded and must
		 * implement DynaformBuilderHelper. Its field lists must name fields as "TABLE.FIELD", and
		 * a name without a dot is an error. Without a helper-supplied toolbar manager, the default
		 * one is used, and editUniqueRecord turns off every toolbar switch except save and cancel.
		 */
		private DynaformMetaData(String mainEntityName, String mode, String parentEntityName, String relationName, String helperClassName,
				boolean editUniqueRecord, String resourceID) throws Exception {
			this.mainEntityName = mainEntityName;
			this.parentEntityName = parentEntityName;
			this.relationName = relationName;
			this.isDetail = "detail".equals(mode);
			this.editUniqueRecord = editUniqueRecord;
			this.allowPersonalizedFilter = true;
			this.resourceID = resourceID;
			this.localPKs = new HashMap();
			this.localFKFields = new HashMap();
			this.presentationFKFields = new HashMap();
			this.mergeFKFields = new HashMap();
			this.fieldsMetadataByEntity = new HashMap();
			this.fieldsByFieldName = new HashMap();
			this.mergeReferenceByEntityName = new HashMap();
			this.fksToParent = new HashMap();
			this.localFields = new ArrayList();
			this.oneToManyRelations = new ArrayList();
			this.mergeReferences = new ArrayList();
			this.mergesEntityNames = new ArrayList();
			this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			this.coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			this.hiddenFields = new HashMap();
			this.ignoredFields = new HashMap();
			this.onlyVisibleFields = new HashMap();

			if (helperClassName != null) {
				synchronized (this) {
					Class helperClass = ClasspathUtils.getClassFromContextClassLoader(helperClassName);
					if (helperClass == null || !DynaformBuilderHelper.class.isAssignableFrom(helperClass)) {
						throw new IllegalArgumentException("Erro interno: A classe '" + helperClassName + "' n\u00e3o \u00e9 um DynaformBuilderHelper.");
					}
					this.dynaformBuilderHelper = (DynaformBuilderHelper) helperClass.newInstance();
					dynaformBuilderHelper.setMainEntityName(mainEntityName);
					dynaformBuilderHelper.setResourceID(this.resourceID);
				}

				if (this.dynaformBuilderHelper != null) {

					Collection<String> listHiddenFields = this.dynaformBuilderHelper.getInvisibleFields();
					if (listHiddenFields != null) {
						for (String fieldName : listHiddenFields) {
							if (fieldName.indexOf(".") == -1) {
								throw (IllegalStateException) SKError.registry(
										TSLevel.ERROR,
										"CORE_E04380",
										new IllegalStateException("O campo '"
												+ fieldName
												+ "' deve ser precedido pelo nome da tabela. Exemplo: 'TABELA.NOMECAMPO'."));
							}

							// The dot check above runs on the untrimmed name, and the trimmed name
							// is what gets stored.
							fieldName = fieldName.trim();
							hiddenFields.put(fieldName, fieldName);
						}
					}

					Collection<String> listIgnoredFields = this.dynaformBuilderHelper.getIgnoredFields();
					if (listIgnoredFields != null) {
						for (String fieldName : listIgnoredFields) {
							if (fieldName.indexOf(".") == -1) {
								throw (IllegalStateException) SKError.registry(
										TSLevel.ERROR,
										"CORE_E04380",
										new IllegalStateException("O campo '"
												+ fieldName
												+ "' deve ser precedido pelo nome da tabela. Exemplo: 'TABELA.NOMECAMPO'."));
							}

							fieldName = fieldName.trim();
							ignoredFields.put(fieldName, fieldName);
						}
					}

					Collection<String> listOnlyVisibleFields = this.dynaformBuilderHelper.getOnlyVisibleFields();
					if (listOnlyVisibleFields != null) {
						for (String fieldName : listOnlyVisibleFields) {
							if (fieldName.indexOf(".") == -1) {
								throw (IllegalStateException) SKError.registry(
										TSLevel.ERROR,
										"CORE_E04380",
										new IllegalStateException("O campo '"
												+ fieldName
												+ "' deve ser precedido pelo nome da tabela. Exemplo: 'TABELA.NOMECAMPO'."));
							}

							fieldName = fieldName.trim();
							onlyVisibleFields.put(fieldName, fieldName);
						}
					}

					toolBarManager = dynaformBuilderHelper.getToolBarManager();
				}
			}

			if (toolBarManager == null) {
				toolBarManager = new DynaformToolBarManager();
				if (editUniqueRecord) {
					toolBarManager.setUseGridConfigger(false);
					toolBarManager.setUseGridPrinter(false);
					toolBarManager.setUsePersonalizedFilter(false);
					toolBarManager.setUseFormConfigger(false);
					toolBarManager.setUseDBNavNavigationButtons(false);
					toolBarManager.setUseDBNavAddButton(false);
					toolBarManager.setUseDBNavRemoveButton(false);
					toolBarManager.setUseDBNavRefreshButton(false);
					toolBarManager.setUseDBNavCopyButton(false);
					toolBarManager.setUseDBNavAttachmentButton(false);
				}
			}

		}

		public String getResourceID() {
			return resourceID;
		}

		public boolean getIsVariacao() {
			return isVariacao;
		}
		
		public BigDecimal getUserID() {
			return this.userID;
		}

		/**
		 * Variation status is asked of DynaformInitializeHelper for the given resource;
		 * initMetadata passes the master resource in detail mode.
		 */
		public void setIsVariacao(String resourceID, JdbcWrapper jdbc) throws Exception {
			this.isVariacao = DynaformInitializeHelper.isVariation(resourceID, jdbc);
		}

		/**
		 * Loads the field metadata of an entity once and caches it; an entity without metadata is
		 * cached as null and then always yields null.
		 */
		private FieldMetadata getFieldMetadata(String fieldName, String entityName) throws Exception {
			Map<String, FieldMetadata> fieldMetadataByName = null;
			if (fieldsMetadataByEntity.containsKey(entityName)) {
				fieldMetadataByName = (Map) fieldsMetadataByEntity.get(entityName);
			} else {
				fieldMetadataByName = DataDictionaryUtils.getFieldsMetadataByName(entityName);
				fieldsMetadataByEntity.put(entityName, fieldMetadataByName);
			}
			return fieldMetadataByName == null ? null : fieldMetadataByName.get(fieldName);
		}
		
		private String getPresentationFKField(String nomeCampo) {
			return (String) presentationFKFields.get(nomeCampo);
		}

		/**
		 * Loads the dictionary-derived state in order. It reads the DAO and generated field, the
		 * numbering setting and the presentation overrides, then the variation status, the parent
		 * link, the local fields and keys, and the references, which it splits into merged
		 * entities and visible one-to-many relations. Finally it sorts the field lists by
		 * dictionary order, indexes fields by name, and turns off editing buttons for views.
		 */
		@SuppressWarnings("deprecation")
		private void initMetadata(JdbcWrapper jdbc) throws Exception {

			localDAO = dwfEntityFacade.getDAOInstance(mainEntityName);
			mainTableName = localDAO.getEntity().getEntityObject(localDAO.getEntity().getMainObject()).getTable();
			EntityPropertyDescriptor autoNumberFieldDescriptor = localDAO.getAutoGeneratedProperty();
			if (autoNumberFieldDescriptor != null) {
				autoNumberField = autoNumberFieldDescriptor.getField().getName();
			}
			// The numbering configuration is read for this user, or user 0, with the same
			// ".numeracao" key that saveNumberConfig writes.
			Element numberConfig = DynaformBuilderBean.this.getFormConfig(userID, resourceID + COMPLEMENTO_RESOURCEID_NUMERACAO, dwfEntityFacade);

			// An explicit isAutoNum attribute wins; otherwise auto numbering follows the existence
			// of a generated field. For example, isAutoNum="false" with a generated field gives
			// false.
			if (numberConfig != null) {
				if (numberConfig.getAttribute("isAutoNum") != null) {
					isAutoNum = XMLUtils.getAttributeAsBoolean(numberConfig, "isAutoNum");
				} else {
					isAutoNum = autoNumberField != null;
				}

			} else {
				isAutoNum = autoNumberField != null;
			}

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("    CAM.NOMECAMPO, ");
			sql.appendSql("    CAM.NOMETAB, ");
			sql.appendSql("    PCO.VALOR ");
			sql.appendSql(" FROM ");
			sql.appendSql("    TDDCAM CAM, ");
			sql.appendSql("    TDDPCO PCO ");
			sql.appendSql(" WHERE ");
			sql.appendSql("    CAM.NOMETAB = :NOMETAB AND ");
			sql.appendSql("    PCO.NUCAMPO = CAM.NUCAMPO AND ");
			sql.appendSql("    PCO.NOME = 'apresentacao'");
			sql.setNamedParameter("NOMETAB", mainTableName);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				this.presentationFKFields.put(rs.getString("NOMECAMPO"), rs.getString("VALOR"));
			}

            this.setIsVariacao(isDetail ? masterResourceID : resourceID, jdbc);

			if (StringUtils.getEmptyAsNull(parentEntityName) != null) {

				// The parent must have a reference named relationName; allowPersonalizedFilter
				// then becomes true only when that reference's parameter is "true".
				parentDAO = dwfEntityFacade.getDAOInstance(parentEntityName);

				EntityReference refFromParent = (EntityReference) parentDAO.getEntity().getEntityReferences().get(relationName);
				if (refFromParent == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
														"CORE_E04381",
														new IllegalStateException("Erro interno: N\u00e3o \u00e9 poss\u00edvel vincular a inst\u00e2ncia '" +
																					parentEntityName +
																					"' com '" +
																					relationName +
																					"' pois n\u00e3o h\u00e1 esta liga\u00e7\u00e3o no dicion\u00e1rio de dados."));
				}
				allowPersonalizedFilter = "true".equals(refFromParent.getParameter("allowpersonalizedfilter"));

				Iterator ite = refFromParent.getMembers().iterator();
				while (ite.hasNext()) {
					ReferenceLink refLink = (ReferenceLink) ite.next();
					// Keyed by the link's target field, the field of this entity that the parent
					// reference fills.
					fksToParent.put(refLink.getTargetField(), refLink);
				}
			}

			Iterator ite = localDAO.getSQLProvider().getAllFieldsByName().entrySet().iterator();
			while (ite.hasNext()) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite.next()).getValue();
				if (!fksToParent.containsKey(epd.getField().getName())) {
					localFields.add(epd);
				}
			}

			EntityPropertyDescriptor pks[] = localDAO.getSQLProvider().getPkObjectUID().getFieldDescriptors();
			for (EntityPropertyDescriptor pkEpd : pks) {
				EntityField pkField = pkEpd.getField();
				// isRestrictedZero is only set for a single-column key whose field is
				// zero-restricted; composite keys never set it.
				if (pks.length == 1 && pkField.isZeroRestricted()) {
					isRestrictedZero = true;
				}
				localPKs.put(pkField.getName(), pkField.getName());
			}

			Map referencias = localDAO.getEntity().getEntityReferences();
			Collection<String> invisibleOneToManyRelations = null;
			if (this.dynaformBuilderHelper != null) {
				invisibleOneToManyRelations = this.dynaformBuilderHelper.getInvisibleOneToManyRelations();
			}

			for (Iterator ite1 = referencias.entrySet().iterator(); ite1.hasNext();) {
				Map.Entry entry = (Map.Entry) ite1.next();
				EntityReference ref = (EntityReference) entry.getValue();
				// Relation type 0, or a forced one-to-one cardinality, is handled as a to-one
				// reference; all other references are treated as one-to-many.
				if (ref.getRelationType() == 0 || ref.isForceOneToOneCardinality()) {
					// OneToOne or ManyToOne
					boolean mergeOnRoot = Boolean.valueOf((String) ref.getParameter("merge-on-root")).booleanValue();
					Collection members = ref.getMembers();
					Map fks = new HashMap();
					for (Iterator ite2 = members.iterator(); ite2.hasNext();) {
						ReferenceLink link = (ReferenceLink) ite2.next();
						// fks collects this reference's target fields so that the merged entity's
						// linking columns are not repeated among its merged fields.
						fks.put(link.getTargetField(), null);
						if (localFKFields.get(link.getLocalField()) == null) {
							localFKFields.put(link.getLocalField(), new ArrayList());
						}
						((Collection) localFKFields.get(link.getLocalField())).add(ref);
					}

					// With "merge-on-root" set to "true", the target entity's fields and its own
					// to-one references join this form under the "Target." prefix.
					if (mergeOnRoot) {
						mergesEntityNames.add(ref.getTargetEntity());
						EntityDAO refDao = dwfEntityFacade.getDAOInstance(ref.getTargetEntity());
						String path = ref.getTargetEntity() + ".";
						List campos = new ArrayList();
						EntityToMerge entityToMerge = new EntityToMerge(campos, ref);
						entityToMerge.entityMetaData = refDao.getEntity();

						Map referenciasMerge = refDao.getEntity().getEntityReferences();
						for (Iterator ite2 = referenciasMerge.entrySet().iterator(); ite2.hasNext();) {
							Map.Entry entry2 = (Map.Entry) ite2.next();
							EntityReference mergeRef = (EntityReference) entry2.getValue();
							if (mergeRef.getRelationType() == 0 || mergeRef.isForceOneToOneCardinality()) {
								Collection mergeMembers = mergeRef.getMembers();
								for (Iterator ite3 = mergeMembers.iterator(); ite3.hasNext();) {
									ReferenceLink link = (ReferenceLink) ite3.next();
									if (mergeFKFields.get(path + link.getLocalField()) == null) {
										mergeFKFields.put(path + link.getLocalField(), new ArrayList());
									}
									((Collection) mergeFKFields.get(path + link.getLocalField())).add(mergeRef);
								}
							}
						}

						for (Iterator ite22 = refDao.getSQLProvider().getAllFieldsByName().entrySet().iterator(); ite22.hasNext();) {
							EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ((Map.Entry) ite22.next()).getValue();
							if (!fks.containsKey(epd.getField().getName())) {
								campos.add(epd);
							}
						}
						mergeReferences.add(entityToMerge);
					}
				} else {
					// One to many relation
					if (showRelations) {
						boolean showOnUI = true;
						if (ref.getParameter("show-on-ui") != null) {
							showOnUI = "true".equals(ref.getParameter("show-on-ui"));
						}

						//Consulta relação contida na lista de relações não visiveis.
						if (invisibleOneToManyRelations != null && invisibleOneToManyRelations.contains(ref.getName())) {
							showOnUI = false;
						}

						if (ref.getParameter("app_profile") != null) {
							if (!ApplicationProfileManager.getInstance().isReferenceVisible(mainEntityName + "-" + ref.getTargetEntity(), ref)) {
								showOnUI = false;
							}
						}

						if (showOnUI) {
							oneToManyRelations.add(ref);
						}
					}
				}
			}

			// Fields are ordered by ascending dictionary order, and the lists of merged entities
			// are sorted the same way.
			Comparator comparator = new Comparator() {

				public int compare(Object o1, Object o2) {
					return ((EntityPropertyDescriptor) o1).getField().getOrder() - ((EntityPropertyDescriptor) o2).getField().getOrder();
				}
			};
			Collections.sort(localFields, comparator);
			for (Iterator ite2 = mergeReferences.iterator(); ite2.hasNext();) {
				EntityToMerge mergeReference = (EntityToMerge) ite2.next();
				Collections.sort(mergeReference.fields, comparator);
			}

			for (Iterator ite3 = localFields.iterator(); ite3.hasNext();) {
				EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite3.next();
				fieldsByFieldName.put(epd.getField().getName(), epd);
			}

			for (Iterator ite4 = mergeReferences.iterator(); ite4.hasNext();) {
				EntityToMerge entityToMerge = (EntityToMerge) ite4.next();
				// Indexed by the merged entity's main object name, which is how processaCampos
				// finds the reference for a prefixed field.
				mergeReferenceByEntityName.put(entityToMerge.entityMetaData.getMainObject(), entityToMerge.reference);
				String path = entityToMerge.reference.getTargetEntity() + ".";
				for (Iterator ite21 = entityToMerge.fields.iterator(); ite21.hasNext();) {
					EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite21.next();
					String fieldName = path + epd.getField().getName();
					fieldsByFieldName.put(fieldName, epd);
				}
			}

			// For views, add, remove, copy, save, cancel and attachment buttons are turned off,
			// whichever toolbar manager is in use.
			boolean dataUnitIsView = DataDictionaryUtils.tabelaEhView(mainTableName);
			if (toolBarManager != null && dataUnitIsView) {
				toolBarManager.setUseDBNavAddButton(false);
				toolBarManager.setUseDBNavRemoveButton(false);
				toolBarManager.setUseDBNavCopyButton(false);
				toolBarManager.setUseDBNavSaveButton(false);
				toolBarManager.setUseDBNavCancelButton(false);
				toolBarManager.setUseDBNavAttachmentButton(false);
			}

		}
	}

	/**
	 * One merged entity: the reference that brings it in, its metadata (set after construction)
	 * and its fields; initMetadata fills the passed list after construction.
	 */
	private class EntityToMerge {

		private EntityMetaData entityMetaData;
		private EntityReference reference;
		private List fields;

		private EntityToMerge(List fields, EntityReference reference) {
			this.fields = fields;
			this.reference = reference;
		}
	}

	/**
	 * User settings for one field, read from a stored configuration; cleanOnCopy is kept as null
	 * when empty so that it never overrides the metadata value.
	 */
	private class FieldConfig {

		private String defaultValue;
		private String defaultValueType;
		private String fieldName;
		private String userDescrition;
		private String cleanOnCopy;
		private boolean userReadOnly;
		private boolean userRequired;

		private FieldConfig(String fieldName, String userDescrition, boolean userRequired, boolean userReadOnly, String cleanOnCopy, String defaultValue,
				String defaultValueType) {
			this.fieldName = fieldName;
			this.userDescrition = userDescrition;
			this.userRequired = userRequired;
			this.userReadOnly = userReadOnly;
			this.cleanOnCopy = StringUtils.getEmptyAsNull(cleanOnCopy);
			this.defaultValueType = defaultValueType;
			this.defaultValue = defaultValue;
		}
	}
}
