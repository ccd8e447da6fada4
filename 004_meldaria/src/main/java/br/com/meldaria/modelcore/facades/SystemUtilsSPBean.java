/*
 * Exposes a set of service operations as one stateless session bean, each taking a ServiceContext,
 * reading its XML or JSON request body and appending its result to the response body. Most
 * operations open a JapeSession before touching entities and close it in a finally block, and
 * those that need raw SQL also open a JdbcWrapper session, closing it before the JapeSession.
 * Per-user screen settings live in ConfiguracaoRecurso as XML stored in a char array under a key
 * of (chave, tipo, user), with user 0 acting as the shared default that several readers fall back
 * to. System parameters are read through MGECoreParameter and written to ParametroSistema, while
 * other operations report database, SAS, certificate and registration status, build Jasper reports
 * into session files, or clear caches. Write operations that fail mark the container transaction
 * rollback-only through the SessionContext kept in the bean's only instance field.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mge.table.mbean.MGETable;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.nfe.NfeTimeZone;
import br.com.meldaria.modelcore.comercial.nfe.StatusServicoCache;
import br.com.meldaria.modelcore.comercial.nfse.enotas.helper.EnotasHelper;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ConfiguracaoUsuarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.helper.DBDateHelper;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenStatus;
import br.com.meldaria.modelcore.helper.platformlabs.launcher.ScreenV3Manager;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.AgendamentoRelatorioHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.DWFCacheManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.FtpUtil;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.util.CertificationRegister;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.ToolTipProcessor;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.HttpServiceBroker;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.al.SlAuthException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.security.cert.CertificateExpiredException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The container drives this bean through the SessionBean callbacks, and the only per-instance
 * state is the SessionContext it hands over; every service method otherwise works only from its
 * ServiceContext argument and static helpers.
 */
public class SystemUtilsSPBean implements SessionBean {
	
	private static final Pattern ORACLE_URL_REGEX = Pattern.compile("jdbc:oracle:thin:@.+:\\d+:\\w+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Recognises the descriptor form of an Oracle URL, where an opening parenthesis follows the
	 * "@" (spaces allowed between them).
	 */
	private static final Pattern ORACLE_URL_REGEX_RAC = Pattern.compile("jdbc:oracle:thin:@\\s*\\(", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Captures the text after "HOST=" up to the next ")", for example " db1 " from "(HOST = db1
	 * )", which the caller trims; find() takes the first HOST in the descriptor.
	 */
	private static final Pattern ORACLE_URL_REGEX_HOST = Pattern.compile("\\(\\s*HOST\\s*=([^)]+)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Captures only digits after "PORT=", so "(PORT=1521)" yields "1521"; when no such group is
	 * found the caller falls back to 1521.
	 */
	private static final Pattern ORACLE_URL_REGEX_PORT = Pattern.compile("\\(\\s*PORT\\s*=\\s*(\\d+)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Captures the SERVICE_NAME value of a descriptor URL, which adicionaInfoBD reports as the
	 * instance name.
	 */
	private static final Pattern ORACLE_URL_REGEX_SID = Pattern.compile("\\(\\s*SERVICE_NAME\\s*=([^)]+)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Appended to a resourceID to form the ConfiguracaoRecurso key that holds the confirmed alerts
	 * of a screen, so resource "telaX" uses key "telaX.alertas" with type "T".
	 */
	private static final String ALERTAS_CONFIRMADOS_PREFIX = ".alertas";
	
	/**
	 * Path relative to the servlet context, read as a stream by getXMLThemes.
	 */
	private static final String FLEX_THEMES_XML = "WEB-INF/resources/flex-themes.xml";

	/**
	 * Set by the container in setSessionContext and used only to call setRollbackOnly; since the
	 * service methods take a parameter also named ctx, the field must be reached as this.ctx
	 * inside them.
	 */
	private SessionContext ctx;

	
	/**
	 * The bean keeps no resources across calls, so activation, passivation and removal have
	 * nothing to restore or release.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Copies a value that an earlier request stored in the HTTP session under chaveSessao into
	 * field campo of the entity identified by entidade and its pk child, then drops the session
	 * attribute so the value is consumed once. If the attribute is absent, the field is set to
	 * null.
	 */
	public void persistirAnexoSessao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element anexoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "anexo");
			String chaveSessao = XMLUtils.getAttributeAsString(anexoElem, "chaveSessao");
			String entidade = XMLUtils.getAttributeAsString(anexoElem, "entidade");
			String campo = XMLUtils.getAttributeAsString(anexoElem, "campo");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// The pk child is turned into a typed primary key by the facade according to the
			// entity's own key definition, so its shape must match entidade.
			EntityPrimaryKey key = entityFacade.getPrimaryKeyFromXMLElement(entidade,
					XMLUtils.getRequiredChild(anexoElem, "pk"));

			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey(entidade, key);

			EntityVO perguntaVO = entity.getValueObject();
			HttpSession mgeSession = ctx.getHttpRequest().getSession();
			((DynamicVO) perguntaVO).setProperty(campo, mgeSession.getAttribute(chaveSessao));
			// The attribute is removed before the entity is written back, so if setValueObject
			// fails the session value is already gone while the exception is wrapped by throwMe.
			mgeSession.removeAttribute(chaveSessao);

			// Writing the value object back to the entity is the step that persists the new field
			// value.
			entity.setValueObject(perguntaVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	public void testFTP(ServiceContext ctx) throws Exception {

		Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		String url = XMLUtils.getRequiredAttributeAsString(paramElem, "url");
		
		Element data = new Element("data");
		if (FtpUtil.testFTP(url)){
			
			XMLUtils.setAttibuteValue(data, "content", "Teste efetuado com sucesso"); 
			
		}else{
			
			XMLUtils.setAttibuteValue(data, "content", "URL não informada");
		}
	
	
		ctx.getBodyElement().addContent(data);
	}

	/**
	 * Lists the child entities that the given entity marks for deep copy, each with a description
	 * and the logged user's saved choice for resourceID, so a client can ask which related records
	 * to duplicate.
	 */
	public void getDeepCopyMetadata(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String entityName = XMLUtils.getRequiredAttributeAsString(paramElem, "entityName");
			String resourceID = XMLUtils.getRequiredAttributeAsString(paramElem, "resourceID");

			EntityDAO dao = null;

			// A failure to resolve the DAO is swallowed; dao then stays null and no metadata
			// element is added to the response at all.
			try {
				dao = DataDictionaryUtils.getDao(entityName, dwfEntityFacade);
			} catch (Exception e) {
			}

			if (dao != null) {
				// A TreeMap keeps the entities ordered by name, so the response lists them
				// alphabetically regardless of reference order.
				Map<String, String> entitiesToCopy = new TreeMap<String, String>();
				I18nManager i18n = I18nManager.getInstance();

				for (EntityReference ref : (Collection<EntityReference>) dao.getEntity().getEntityReferences()
						.values()) {
					// Boolean.valueOf treats a missing parameter (null) and anything but "true"
					// (case-insensitive) as false, so a reference must opt in explicitly.
					boolean includeRef = Boolean.valueOf((String) ref.getParameter("include-in-deep-copy")).booleanValue();
					// Only references of relation type 1 that are not forced to one-to-one
					// cardinality qualify, in addition to the opt-in flag.
					if ((includeRef) && (ref.getRelationType() == 1) && (!ref.isForceOneToOneCardinality())) {
						String description = ref.getDescription();
						// Without a description on the reference, the description of the
						// referenced entity comes from the data dictionary in the current user's
						// locale; a description that parses as a resource string is translated,
						// and any other text is used as written.
						if (description == null) {
							description = DataDictionaryUtils.getEntityDescription(jdbc, i18n, ref.getName(),
									AuthenticationInfo.getCurrent().getLocale());
						} else {
							I18nManager.ResourceI18n resource = I18nManager.parseResString(description);
							if (resource != null) {
								description = i18n.getDescricao(jdbc, resource);
							}
						}
						entitiesToCopy.put(ref.getName(), description);
					}
				}

				Element metadataElement = new Element("metadata");
				if (!entitiesToCopy.isEmpty()) {
					Map<String, Boolean> answerByEntity = new HashMap<String, Boolean>();
					// The user's saved answers are kept as configuration XML whose children carry
					// entityName and an includeInCopy flag, where only "S" counts as true.
					Element config = ConfigUtils
							.getConfigAsXML(AuthenticationInfo.getCurrent().getUserID(), resourceID);
					if (config != null) {
						for (Element ref : (List<Element>) config.getChildren()) {
							answerByEntity.put(XMLUtils.getRequiredAttributeAsString(ref, "entityName"),
									Boolean.valueOf("S".equals(XMLUtils.getAttributeAsString(ref, "includeInCopy"))));
						}
						// keepChoice is copied to the response only when the stored configuration
						// has a non-empty value for it.
						XMLUtils.setAttibuteIfNotEmpty(metadataElement, "keepChoice", XMLUtils
								.getAttributeAsString(config, "keepChoice"));
					}

					for (String rel : entitiesToCopy.keySet()) {
						Element entityElem = new Element("entity");
						XMLUtils.setAttibuteValue(entityElem, "name", rel);
						XMLUtils.setAttibuteValue(entityElem, "description", (String) entitiesToCopy.get(rel));
						// An entity is excluded only when the user answered and the answer was
						// false; unanswered entities default to "S". With stored answers {A:
						// false}, entity A yields includeInCopy "N" answered "S", and entity B
						// yields "S" answered "N".
						XMLUtils.setAttibuteValue(entityElem, "includeInCopy", (answerByEntity.containsKey(rel))
								&& (!((Boolean) answerByEntity.get(rel)).booleanValue()) ? "N" : "S");
						XMLUtils.setAttibuteValue(entityElem, "answered", answerByEntity.containsKey(rel) ? "S" : "N");
						metadataElement.addContent(entityElem);
					}
				}

				ctx.getBodyElement().addContent(metadataElement);
			}
		} finally {
			// The JDBC session is closed before the JapeSession, and only if it was obtained;
			// closeSession is reached even when the DAO lookup or XML building fails.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the option list the data dictionary defines for one table field, one option element
	 * per FieldOption with the value as an attribute.
	 */
	public void getOpcoesCampo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element fieldElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "field");
			String fieldName = XMLUtils.getRequiredAttributeAsString(fieldElement, "name");
			String tableName = XMLUtils.getRequiredAttributeAsString(fieldElement, "table");

			Collection<FieldOption> options = DataDictionaryUtils.getFieldOptions(tableName, fieldName);

			Element response = new Element("options");
			for (FieldOption opt : options) {
				Element optElem = new Element("option");
				optElem.setAttribute("value", opt.getValue());
				// Descriptions go into CDATA so markup characters in them do not break the
				// response XML.
				XMLUtils.addCDATAContentElement(optElem, "description", opt.getDescription());
				response.addContent(optElem);
			}
			ctx.getBodyElement().addContent(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads the access flags of one user's registration, either the logged user when usuariologado
	 * is true or the user in the required codusu attribute.
	 */
	public void getAcessosCadastroUsuario(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element usuario = XMLUtils.getRequiredChild(ctx.getRequestBody(), "usuario");

			BigDecimal codUsu = null;
			if (XMLUtils.getAttributeAsBoolean(usuario, "usuariologado")) {
				codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			} else {
				codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(usuario, "codusu");
			}

			UsuarioUtil.AcessosCadastroUsuario acessosCadastroUsuario = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(
					codUsu, EntityFacadeFactory.getDWFFacade());

			Element respElem = new Element("acessos");
			// The response carries the access string from getAcessos as controle and the EXCLIBORC
			// flag as its own attribute, both as loaded by UsuarioUtil.
			XMLUtils.setAttibuteValue(respElem, "controle", acessosCadastroUsuario.getAcessos());
			XMLUtils.setAttibuteValue(respElem, "EXCLIBORC", acessosCadastroUsuario.getExcliborc());

			ctx.getBodyElement().addContent(respElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Produces a tooltip from a source text of the form "className::key": the class is loaded
	 * through the context class loader, instantiated with its no-argument constructor and asked
	 * for the tooltip of key. Any other shape, such as "a.B" or "a.B::x::y" (three parts), leaves
	 * the tooltip empty.
	 */
	public void loadDynamicToolTip(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			String toolTip = "";
			
			String source = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "source");
			String[] parts = source.split("::");
			if (parts.length == 2) {
				// The cast requires the named class to implement ToolTipProcessor; a missing
				// class, a failing constructor or a wrong type ends in throwMe.
				ToolTipProcessor processor = (ToolTipProcessor)ClasspathUtils.getClassFromContextClassLoader(parts[0]).newInstance();

				toolTip = processor.getToolTip(parts[1]);
			}

			// An element is always written on success, empty when no processor was used, so the
			// client can rely on the toolTip child being present.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "toolTip", toolTip);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the stored XML configuration for (chave, tipo, user), where user is the usuario
	 * attribute or else the logged user; when that row does not exist, the row of user 0 is tried
	 * as a shared default. When the session property FLOWID is non-empty, the method appends
	 * nothing.
	 */
	public void getConf(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			if (!StringUtils.isNotEmpty(JapeSession.getPropertyAsString("FLOWID"))) {
				Element requestBody = ctx.getRequestBody();
				Element configXML = requestBody.getChild("config");

				String chave = XMLUtils.getAttributeAsString(configXML, "chave");
				String tipo = XMLUtils.getAttributeAsString(configXML, "tipo");
				BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(configXML, "usuario");

				// An explicit usuario attribute lets the caller read another user's configuration,
				// including the shared row of user 0.
				BigDecimal userID = codUsu != null ? codUsu : ((AuthenticationInfo) ctx.getAutentication()).getUserID();

				try {
					DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {chave, tipo, userID});

					// CONFIG is held as a char array, so it is turned into a String and parsed;
					// detachRootElement frees the root from its document so it can be attached
					// under the response body.
					Document doc = XMLUtils
							.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));

					Element root = doc.detachRootElement();
					ctx.getBodyElement().addContent(root);
				} catch (Exception e) {
					// Only a missing row triggers the fallback to user 0; other exception types
					// from the first lookup are not rethrown, and the response then simply has no
					// configuration.
					if ((e instanceof PersistenceException) || (e instanceof FinderException)) {
						userID = BigDecimal.ZERO;
						try {
							DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
									.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
											new Object[] {chave, tipo, userID});

							Document doc = XMLUtils.buildDocumentFromString(
									new String((char[]) (char[]) confVO.getProperty("CONFIG")));

							Element root = doc.detachRootElement();
							ctx.getBodyElement().addContent(root);
						} catch (PersistenceException ignored) {
						} catch (FinderException ignored) {
						}
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the confirmed-alerts XML stored for the logged user and resourceID under the
	 * ".alertas" key with type "T"; when none was saved, nothing is appended.
	 */
	public void getAlertasConfirmados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element applicationElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "application");
			String resourceID = XMLUtils.getRequiredAttributeAsString(applicationElem, "resourceID");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO(
								"ConfiguracaoRecurso",
								new Object[] {resourceID + ALERTAS_CONFIRMADOS_PREFIX, "T", userID});

				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO
						.getProperty("CONFIG")));

				Element root = doc.detachRootElement();
				ctx.getBodyElement().addContent(root);
			} catch (FinderException ignore) {
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Records that the logged user confirmed alertaID on resourceID: the stored alert list is
	 * loaded, or a new empty alertas element is used, the id is appended when no matching element
	 * is found, and the list is saved and returned. Failures mark the transaction rollback-only.
	 */
	public void confirmarAlerta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			Element alertaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "alerta");
			final String alertaID = XMLUtils.getRequiredAttributeAsString(alertaElem, "alertaID");
			String resourceID = XMLUtils.getRequiredAttributeAsString(alertaElem, "resourceID");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// Remembers whether a stored row exists, which decides below between updating that row
			// and creating a new one.
			boolean alterar = false;
			Element alertasConfirmados = new Element("alertas");
			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO(
								"ConfiguracaoRecurso",
								new Object[] {resourceID + ALERTAS_CONFIRMADOS_PREFIX, "T", userID});

				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO
						.getProperty("CONFIG")));

				alertasConfirmados = doc.detachRootElement();
				alterar = true;
			} catch (FinderException ignore) {
			}

			// Searches the whole list for an element whose id attribute equals alertaID; the
			// anonymous filter reads the final alertaID captured from the request.
			Element alertaConfirmado = (Element) XMLUtils.SimpleXPath.selectSingleNode(alertasConfirmados, "//alerta",
					new XMLUtils.SimpleXPath.Filter() {
						public boolean accept(Element elem) {
							String id = XMLUtils.getAttributeAsString(elem, "id");
							return (id != null) && (id.equals(alertaID));
						}
					});

			if (alertaConfirmado == null) {
				alertaConfirmado = new Element("alertaConfirmado");
				alertaConfirmado.setAttribute("id", alertaID);

				alertasConfirmados.addContent(alertaConfirmado);

				String stringConfig = XMLUtils.elementToString(alertasConfirmados);
				// The XML is saved as a char array, matching how the readers in this bean cast
				// CONFIG back to char[].
				char[] configDoc = new char[stringConfig.length()];
				stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

				// The update path re-finds the row as an entity because the earlier lookup only
				// returned a detached value object.
				if (alterar) {
					PersistentLocalEntity configEntity = entityFacade
							.findEntityByPrimaryKey(
									"ConfiguracaoRecurso",
									new Object[] {resourceID + ALERTAS_CONFIRMADOS_PREFIX, "T", userID});
					DynamicVO configVO = (DynamicVO) configEntity.getValueObject();
					configVO.setProperty("CONFIG", configDoc);
					configEntity.setValueObject(configVO);
				} else {
					// A new row takes the entity's default values and then the three key fields
					// chave, tipo "T" and user plus the serialized list.
					DynamicVO configVO = (DynamicVO) entityFacade
							.getDefaultValueObjectInstance("ConfiguracaoRecurso");

					configVO.setProperty("CHAVE", resourceID + ALERTAS_CONFIRMADOS_PREFIX);
					configVO.setProperty("TIPO", "T");
					configVO.setProperty("CODUSU", userID);
					configVO.setProperty("CONFIG", configDoc);

					entityFacade.createEntity("ConfiguracaoRecurso", configVO);
				}
			}

			// On success the response carries the full list, including the id just added.
			ctx.getBodyElement().addContent(alertasConfirmados);
		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Fills a "label" property into each JSON item with the description field of the record the
	 * item points to, then sends the whole request object back as the response. The entity name is
	 * normalised to its parent entity, and descriptionField defaults to the entity's presentation
	 * field.
	 */
	public void loadEntityListDescriptions(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject request = ctx.getJsonRequestBody();

			String entityName = DataDictionaryUtils.getNomeEntidadePai(request.get("entityName").getAsString());
			String descriptionField = request.get("descriptionField") != null ? request.get("descriptionField")
					.getAsString() : null;

			JsonArray itens = request.get("itens").getAsJsonArray();

			EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);

			if (descriptionField == null) {
				descriptionField = entityDAO.getEntity().getPresentationFieldName();
			}

			PersistentObjectUID objectUID = entityDAO.getSQLProvider().getPkObjectUID();

			EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

			// Each item names its record either by a pkFields object with one string per key
			// field, or by a single data string for the first key field. With key fields [CODEMP,
			// CODFUNC], the item {"pkFields":{"CODEMP":"1","CODFUNC":"7"}} gives the typed values
			// [1, 7].
			for (JsonElement item : itens) {
				try {
					JsonObject itensObj = (JsonObject) item;

					Object[] values = null;

					if (itensObj.get("pkFields") != null) {
						values = new Object[pkFields.length];
						for (int index = 0; index < pkFields.length; index++) {
							EntityField field = pkFields[index].getField();
							JsonObject itemObj = itensObj.get("pkFields").getAsJsonObject();
							String data = itemObj.get(field.getName()).getAsString();
							// Strings from JSON are converted to the field's declared type, so a
							// numeric key arrives as the type the finder expects.
							Object value = entityDAO.getFieldTypedValue(data, field.getName());
							values[index] = value;
						}
					} else {
						values = new Object[1];
						values[0] = entityDAO.getFieldTypedValue(itensObj.get("data").getAsString(), pkFields[0]
								.getField().getName());
					}

					DynamicVO record = null;

					// If the primary-key lookup raises PersistenceError, a dynamic finder on the
					// first key column is tried instead and the first record found is used.
					try {
						record = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, values);
					} catch (PersistenceError e) {
						EntityField field = pkFields[0].getField();
						Collection<?> records = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(entityName,
								"this." + field.getColumn() + " = ?", values));
						if (!records.isEmpty()) {
							record = (DynamicVO) records.iterator().next();
						}
					}

					itensObj.addProperty("label", record.asString(descriptionField));
				} catch (FinderException ignored) {
				}
			}

			ctx.setJsonResponse(request);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the stored item-list configuration for chave (type "T") and labels each item with
	 * the presentation field of the record it refers to, dropping items whose record cannot be
	 * loaded. The entity name is resolved through ControleUtils from the instance name, and the
	 * row of user 0 is used when the user has none.
	 */
	public void getConfigFromEntityList(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element configXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String chave = XMLUtils.getRequiredAttributeAsString(configXML, "chave");
			String entityName = XMLUtils.getRequiredAttributeAsString(configXML, "entityName");
			BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(configXML, "usuario");

			entityName = ControleUtils.getNomeEntidade(ControleUtils.getInstanciaPorNome(entityName));
			BigDecimal userID = codUsu != null ? codUsu : ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			String presentationFieldName = dwfEntityFacade.getDAOInstance(entityName).getEntity()
					.getPresentationFieldName();

			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {chave, "T", userID});

				Document doc = XMLUtils
						.buildDocumentFromString(new String((char[]) (char[]) confVO.getProperty("CONFIG")));

				Element root = doc.detachRootElement();

				// Without a presentation field the items are returned unchanged, with no labels
				// and no removals.
				if ((root != null) && (presentationFieldName != null)) {
					Iterator ite = root.getChildren().iterator();
					while (ite.hasNext()) {
						Element item = (Element) ite.next();

						// Items carrying a pkFields child use a composite key; the others fall
						// back to the numeric data attribute as a single-value key.
						EntityPrimaryKey entityPK = buildPKEntityList(item, entityName, dwfEntityFacade);

						try {
							DynamicVO vo = null;

							if (entityPK != null) {
								vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, entityPK);
							} else {
								vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, XMLUtils
										.getAttributeAsBigDecimal(item, "data"));
							}

							item.setAttribute("label", StringUtils.getNullAsEmpty(vo
									.asString(presentationFieldName)));
						} catch (Exception ignore) {
							// Removing through the iterator lets items be dropped during the walk
							// without a ConcurrentModificationException; in this first pass any
							// exception drops the item.
							ite.remove();
						}
					}
				}

				ctx.getBodyElement().addContent(root);
			} catch (FinderException e) {
				// Fallback to the shared row of user 0, which repeats the labelling with two
				// differences: items without a numeric data attribute are dropped before any
				// lookup, and only FinderException drops an item.
				userID = BigDecimal.ZERO;
				try {
					DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] {chave, "T", userID});

					Document doc = XMLUtils.buildDocumentFromString(new String((char[]) (char[]) confVO
							.getProperty("CONFIG")));

					Element root = doc.detachRootElement();

					if ((root != null) && (presentationFieldName != null)) {
						Iterator ite = root.getChildren().iterator();
						while (ite.hasNext()) {
							Element item = (Element) ite.next();

							EntityPrimaryKey entityPK = buildPKEntityList(item, entityName, dwfEntityFacade);

							try {
								DynamicVO vo = null;

								if (entityPK != null) {
									vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, entityPK);
								} else {
									BigDecimal data = XMLUtils.getAttributeAsBigDecimal(item, "data");

									if (data == null) {
										ite.remove();
										continue;
									}

									vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, XMLUtils
											.getAttributeAsBigDecimal(item, "data"));
								}

								item.setAttribute("label", StringUtils.getNullAsEmpty(vo
										.asString(presentationFieldName)));
							} catch (FinderException ignore) {
								ite.remove();
							}
						}
					}

					ctx.getBodyElement().addContent(root);
				} catch (FinderException ignored) {
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds a composite key from <pkFields><pk name="FIELD">value</pk>...</pkFields> inside an
	 * item, mapping each name to its text and letting the DAO convert them to typed key values. It
	 * returns null when there is no pkFields child, no pk child, or no text collected, so the
	 * caller uses the data attribute instead.
	 */
	private EntityPrimaryKey buildPKEntityList(Element item, String entityName, EntityFacade dwfEntityFacade)
			throws Exception {
		Element pkFields = item.getChild("pkFields");
		if (pkFields != null) {
			List<Element> pksElem = pkFields.getChildren("pk");
			if ((pksElem != null) && (!pksElem.isEmpty())) {
				Map<String, String> pkStrValues = new HashMap<String, String>();
				for (Element pkElem : pksElem) {
					String pkName = XMLUtils.getAttributeAsString(pkElem, "name");
					String value = pkElem.getText();
					if (value != null) {
						pkStrValues.put(pkName, value);
					}
				}

				if (!pkStrValues.isEmpty()) {
					EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
					return entityDAO.buildPrimaryKeyFromPKValues(pkStrValues);
				}
			}
		}
		return null;
	}

	/**
	 * Decodes a fixed Base64 text with Base64Impl and prints it as a String to standard output
	 * when the class is run directly.
	 */
	public static void main(String[] args) {
		System.out
				.println(new String(
						Base64Impl
								.decode("PGl0ZW1zPgogIDxpdGVtIHNlbGVjdGVkPSJmYWxzZSI+CiAgICA8Q09EVVNVPjM3PC9DT0RVU1U+CiAgPC9pdGVtPgogIDxpdGVtIHNlbGVjdGVkPSJmYWxzZSI+CiAgICA8Q09EVVNVPjEwMDA8L0NPRFVTVT4KICA8L2l0ZW0+CiAgPGl0ZW0gc2VsZWN0ZWQ9ImZhbHNlIj4KICAgIDxDT0RVU1U+MTk8L0NPRFVTVT4KICA8L2l0ZW0+CiAgPGl0ZW0gc2VsZWN0ZWQ9ImZhbHNlIj4KICAgIDxDT0RVU1U+MTwvQ09EVVNVPgogIDwvaXRlbT4KICA8aXRlbSBzZWxlY3RlZD0iZmFsc2UiPgogICAgPENPRFVTVT42MzwvQ09EVVNVPgogIDwvaXRlbT4KICA8aXRlbSBzZWxlY3RlZD0iZmFsc2UiPgogICAgPENPRFVTVT43PC9DT0RVU1U+CiAgPC9pdGVtPgo8L2l0ZW1zPg==")));
	}

	/**
	 * Returns the CONF text saved for the logged user and the given form in ConfiguracaoUsuario,
	 * taking the first match; with no saved row, buildParamXML yields a bare param element with
	 * neither value nor name.
	 */
	public void getConfParameter(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();
			Element responseBody = ctx.getBodyElement();

			Element paramXML = requestBody.getChild("param");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			String form = XMLUtils.getAttributeAsString(paramXML, "form");
			Collection<ConfiguracaoUsuarioVO> param = EntityFacadeFactory
					.getDWFFacade()
					.findByDynamicFinderAsVO(
							new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM = ?",
									new Object[] {userID, form}), ConfiguracaoUsuarioVO.class);

			String conf = null;
			if (!param.isEmpty()) {
				ConfiguracaoUsuarioVO vo = param.iterator().next();
				conf = vo.getCONF();
			}

			responseBody.addContent(buildParamXML(conf, form));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void getCurrentDate(ServiceContext ctx) throws MGEModelException {
		Element params = ctx.getRequestBody().getChild("param");
		String format = null;

		if (params != null) {
			format = XMLUtils.getAttributeAsString(params, "formato");
		}

		Element currentDateXML = new Element("currentDate");
		if (format != null) {
			// The pattern comes straight from the request; an invalid pattern makes
			// SimpleDateFormat throw IllegalArgumentException, which is unchecked and leaves the
			// method unwrapped.
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			currentDateXML.setAttribute("value", sdf.format(new Date(System.currentTimeMillis())));
		} else {
			StringBuffer currentDate = new StringBuffer();
			currentDate.append(getDate()).append(" ").append(getTime());
			currentDateXML.setAttribute("value", currentDate.toString());
		}
		ctx.getBodyElement().addContent(currentDateXML);
	}
	
	/**
	 * Returns the seller code linked to the logged user through ComercialUtils, adding no element
	 * when there is none; exceptions are printed and rethrown as they are, not wrapped in
	 * MGEModelException.
	 */
	public void getVendedorLogado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			BigDecimal codigoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// nao retorna o CODVEND se estiver logado com o usuario de codigo 0
			if (codigoUsuarioLogado.intValue() != 0) {
				BigDecimal codigoVendedor = ComercialUtils.getVendedorUsuLogado(codigoUsuarioLogado);
				if (codigoVendedor != null) {
					Element elementVendedor = new Element("vendedor");
					XMLUtils.setAttibuteValue(elementVendedor, "codigo", codigoVendedor);
					ctx.getBodyElement().addContent(elementVendedor);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the employee linked to the logged user, found by the composite key (CODEMP, CODFUNC)
	 * taken from the user's own record, together with its department and company.
	 */
	public void getFuncionarioLogado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal codigoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			DynamicVO usuarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario", codigoUsuarioLogado);

			BigDecimal codigoEmpresa = usuarioVO.asBigDecimal("CODEMP");
			BigDecimal codigoFuncionario = usuarioVO.asBigDecimal("CODFUNC");

			// Both codes are required to address the Funcionario key; a user missing either gets
			// the registered error CORE_E03364 instead of a partial answer.
			if ((codigoEmpresa != null) && (codigoFuncionario != null)) {
				DynamicVO funcionarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Funcionario",
						new Object[] {codigoEmpresa, codigoFuncionario});

				Element elementFuncionario = new Element("funcionario");
				XMLUtils.setAttibuteValue(elementFuncionario, "codigo", codigoFuncionario);
				XMLUtils.setAttibuteValue(elementFuncionario, "nome", funcionarioVO.asString("NOMEFUNC"));
				XMLUtils.setAttibuteValue(elementFuncionario, "dataAdmissao",
						TimeUtils.formataDDMMYYYY(funcionarioVO.asTimestamp("DTADM")));
				// Dotted names such as "Funcao.DESCRFUNCAO" read fields of related entities
				// through the value object rather than through separate lookups.
				XMLUtils.setAttibuteValue(elementFuncionario, "funcao", funcionarioVO.asString("Funcao.DESCRFUNCAO"));

				Element elementDepartamento = new Element("departamento");
				XMLUtils.setAttibuteValue(elementDepartamento, "codigo", funcionarioVO.asBigDecimal("CODDEP"));
				XMLUtils.setAttibuteValue(elementDepartamento, "descricao", funcionarioVO
						.asString("Departamento.DESCRDEP"));

				Element elementEmpresa = new Element("empresa");
				XMLUtils.setAttibuteValue(elementEmpresa, "codigo", codigoEmpresa);
				XMLUtils.setAttibuteValue(elementEmpresa, "razaosocial", funcionarioVO.asString("Empresa.RAZAOSOCIAL"));
				XMLUtils.setAttibuteValue(elementEmpresa, "cgc", funcionarioVO.asString("Empresa.CGC"));

				elementFuncionario.addContent(elementDepartamento);
				elementFuncionario.addContent(elementEmpresa);

				ctx.getBodyElement().addContent(elementFuncionario);
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03364", new Exception(
						"Usuário não cadastrado como funcionário"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Finds a display description for entityName, first from the reference of that name on the
	 * baseEntityName entity and otherwise from the dd.Instancia record of the same name in the
	 * core facade.
	 */
	public void getInstanceDescription(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element paramsElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			String descricao = null;
			String nomeEntidade = XMLUtils.getRequiredAttributeAsString(paramsElement, "entityName");

			String nomeEntidadeBase = XMLUtils.getAttributeAsString(paramsElement, "baseEntityName");
			if (nomeEntidadeBase != null) {
				EntityDAO daoEntidadeBase = null;
				// A base entity that cannot be resolved is ignored, so the lookup moves on to
				// dd.Instancia.
				try {
					daoEntidadeBase = entityFacade.getDAOInstance(DataDictionaryUtils
							.getNomeEntidadePai(nomeEntidadeBase));
				} catch (Exception ignored) {
				}
				if (daoEntidadeBase != null) {
					EntityReference ref = (EntityReference) daoEntidadeBase.getEntity().getEntityReferences().get(
							nomeEntidade);
					if (ref != null) {
						descricao = ref.getDescription();
						// A description beginning with "@res:" names a translation resource: the
						// five-character prefix is removed and the rest is looked up in
						// I18nManager, using the key itself as default, so "@res:abc" resolves
						// "abc" or stays "abc".
						if ((descricao != null) && (descricao.startsWith("@res:"))) {
							descricao = descricao.substring(5);
							descricao = I18nManager.getInstance().getDescricao(jdbc, descricao, descricao);
						}
					}
				}
			}

			if (descricao == null) {
				EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
				Collection instancia = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.Instancia",
						"this.nome = ?", new Object[] {nomeEntidade}));
				if (!instancia.isEmpty()) {
					InstanciaVO instVO = (InstanciaVO) instancia.iterator().next();
					descricao = instVO.getDescricao();
				}
			}

			Element entityElem = new Element("entity");
			entityElem.setAttribute("description", descricao);
			ctx.getBodyElement().addContent(entityElem);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads one global parameter by name; user 0 selects the value not tied to any user.
	 */
	public void getMGECoreParameter(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			ctx.getBodyElement().addContent(
					buildParamElement(null, XMLUtils.getAttributeAsString(request, "name"), 0));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same as getMGECoreParameter, but for the logged user, whose BigDecimal id is narrowed to int
	 * for MGECoreParameter.
	 */
	public void getMGECoreParameterFromUserLog(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			ctx.getBodyElement().addContent(
					buildParamElement(null, XMLUtils.getAttributeAsString(request, "name"), userID.intValue()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads several parameters, each either for the logged user when its loggedUser attribute is
	 * true or for user 0 otherwise, returning one param element per request entry in request
	 * order.
	 */
	public void getMGECoreParameters(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal codUsuLogado = auth.getUserID();

			Element response = new Element("params");

			for (Element paramReq : (List<Element>) request.getChildren("param")) {
				BigDecimal codUsu = BigDecimal.ZERO;
				if (XMLUtils.getAttributeAsBoolean(paramReq, "loggedUser")) {
					codUsu = codUsuLogado;
				}

				response.addContent(buildParamElement(null, XMLUtils.getAttributeAsString(paramReq, "name"),
						codUsu.intValue()));
			}

			ctx.getBodyElement().addContent(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads a hierarchy mask parameter, converts it with BuilderHierarqUtil into level sizes and
	 * returns them joined by dots; sizes [1, 2, 3] give "1.2.3".
	 */
	public void getMascara(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();
			Element responseBody = ctx.getBodyElement();

			Element paramElem = requestBody.getChild("param");
			String paramName = XMLUtils.getAttributeAsString(paramElem, "name");

			String mascara = (String) MGECoreParameter.getParameter(paramName);
			int[] mask = BuilderHierarqUtil.buildMascara(mascara);
			StringBuffer buf = new StringBuffer();
			String ponto = "";
			// The separator is empty for the first element and "." afterwards, so no leading or
			// trailing dot appears; an empty mask gives an empty value.
			for (int i = 0; i < mask.length; i++) {
				buf.append(ponto).append(mask[i]);
				ponto = ".";
			}

			responseBody.addContent(buildParamXML(buf, paramName));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads one parameter, optionally inside a group, for user 0.
	 */
	public void getParameter(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			int codigoUsuario = 0;
			String group = XMLUtils.getAttributeAsString(request, "group");
			String name = XMLUtils.getAttributeAsString(request, "name");
			Element param = buildParamElement(group, name, codigoUsuario);

			ctx.getBodyElement().addContent(param);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads several parameters, each with its optional group, for the logged user.
	 */
	public void getParametersFromUserLoged(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Element response = new Element("params");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			for (Element paramReq : (List<Element>) request.getChildren("param")) {
				response.addContent(buildParamElement(XMLUtils.getAttributeAsString(paramReq, "group"), XMLUtils
						.getAttributeAsString(paramReq, "name"), userID.intValue()));
			}

			ctx.getBodyElement().addContent(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Reads one parameter, optionally grouped, for the logged user.
	 */
	public void getParameterFromUserLoged(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			ctx.getBodyElement().addContent(
					buildParamElement(XMLUtils.getAttributeAsString(request, "group"), XMLUtils.getAttributeAsString(
							request, "name"), userID.intValue()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads several parameters, each with its optional group, for user 0.
	 */
	public void getParameters(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element request = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			Element response = new Element("params");
			for (Element paramReq : (List<Element>) request.getChildren("param")) {
				response.addContent(buildParamElement(XMLUtils.getAttributeAsString(paramReq, "group"), XMLUtils
						.getAttributeAsString(paramReq, "name"), 0));
			}

			ctx.getBodyElement().addContent(response);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns basic session data: the logged user, the partner and contact when the session is a
	 * contact login, and database connection details unless loadEnvironment is false.
	 */
	public void getSessionInfo(ServiceContext ctx) throws MGEModelException {
		try {
			Element paramElem = ctx.getRequestBody().getChild("param");
			boolean loadEnvironment = true;
			// loadEnvironment defaults to true and changes only when the attribute is present, so
			// an absent attribute still loads database details.
			if ((paramElem != null) && (paramElem.getAttributeValue("loadEnvironment") != null)) {
				loadEnvironment = XMLUtils.getAttributeAsBoolean(paramElem, "loadEnvironment");
			}

			Element sessionInfoElem = new Element("sessionInfo");
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			// A contact code marks a contact login, which is reported as b2bMode together with
			// partner and contact codes.
			if (authInfo.getCodContato() != null) {
				sessionInfoElem.setAttribute("b2bMode", "true");
				XMLUtils.setAttibuteValue(sessionInfoElem, "parceiro", authInfo.getCodParc());
				XMLUtils.setAttibuteValue(sessionInfoElem, "contato", authInfo.getCodContato());
			}

			XMLUtils.setAttibuteValue(sessionInfoElem, "usuario", authInfo.getUserID());

			if (loadEnvironment) {
				adicionaInfoBD(sessionInfoElem);
			}

			ctx.getBodyElement().addContent(sessionInfoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Derives database type, host, port, instance, database name and user from the live
	 * connection's metadata URL and adds them as attributes. Dialect 0 is parsed as Oracle and
	 * dialect 1 as SQL Server; any other dialect reports "desconhecido" with no host, port 0 and
	 * no instance or database name.
	 */
	private void adicionaInfoBD(Element sessionInfoElem) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

			String userName = dbMetadata.getUserName();

			String dialeto = "desconhecido";
			String ipBD = null;
			int portaBD = 0;
			String nomeInstancia = null;
			String databaseName = null;

			if (jdbc.getDialect() == 0) {
				String dbUrl = dbMetadata.getURL();

				Matcher m = ORACLE_URL_REGEX.matcher(dbUrl);
				dialeto = "ORACLE";

				if (m.find()) {
					// "jdbc:oracle:thin:@203.0.113.10:1521:orcl"

					int ipInicio = dbUrl.indexOf("@");
					int portaInicio = dbUrl.indexOf(":", ipInicio + 1);
					int sidInicio = dbUrl.indexOf(":", portaInicio + 1);

					ipBD = dbUrl.substring(ipInicio + 1, portaInicio).trim();
					// A host written with a leading double backslash has those two characters
					// removed.
					if (ipBD.startsWith("\\\\")) {
						ipBD = ipBD.substring(2);
					}

					portaBD = Integer.parseInt(dbUrl.substring(portaInicio + 1, sidInicio).trim());
					nomeInstancia = dbUrl.substring(sidInicio + 1).trim();
				} else {
					// ORACLE RAC
					m = ORACLE_URL_REGEX_RAC.matcher(dbUrl);
					if (m.find()) {
					}

					// For the descriptor form each part is taken from the first matching group, so
					// with several ADDRESS entries the first HOST and PORT are reported.
					m = ORACLE_URL_REGEX_HOST.matcher(dbUrl);
					if (m.find()) {
						ipBD = m.group(1).trim();
						if (ipBD.startsWith("\\\\")) {
							ipBD = ipBD.substring(2);
						}
					}
					m = ORACLE_URL_REGEX_PORT.matcher(dbUrl);
					if (m.find()) {
						portaBD = Integer.parseInt(m.group(1).trim());
					} else {
						portaBD = 1521;
					}
					m = ORACLE_URL_REGEX_SID.matcher(dbUrl);
					if (m.find()) {
						nomeInstancia = m.group(1).trim();
					}
				}
				// For Oracle the database name reported is the connection's user name.
				databaseName = userName;
			} else if (jdbc.getDialect() == 1) {
				dialeto = "MSSQL";
				String dbUrl = dbMetadata.getURL();

				// jdbc:sqlserver://dbhost.example;instanceName=SQLEXPRESS;databaseName=exemplo
				int ipInicio = dbUrl.indexOf("//");
				// Host and instance end at the first ";" after "//", or at the end of the URL when
				// there are no properties.
				int paramsInicio = dbUrl.indexOf(';', ipInicio);
				if (paramsInicio == -1) {
					paramsInicio = dbUrl.length();
				}
				String localBD = dbUrl.substring(ipInicio + 2, paramsInicio).trim();

				// An instance may follow the host after a backslash or, failing that, a slash, so
				// "dbhost\SQLEXPRESS" gives host "dbhost" and instance "SQLEXPRESS".
				int instanciaInicio = localBD.indexOf("\\");
				if (instanciaInicio == -1) {
					instanciaInicio = localBD.indexOf("/");
				}
				ipBD = localBD.substring(0, instanciaInicio > -1 ? instanciaInicio : localBD.length()).trim();
				if (instanciaInicio > -1) {
					nomeInstancia = localBD.substring(instanciaInicio + 1).trim();
				}

				// A port written as host:port is split off, so "dbhost:1433" gives host "dbhost"
				// and port 1433.
				int portaInicio = ipBD.indexOf(':');
				if (portaInicio > -1) {
					portaBD = Integer.parseInt(ipBD.substring(portaInicio + 1).trim());
					ipBD = ipBD.substring(0, portaInicio);
				}

				if (paramsInicio < dbUrl.length()) {
					// Properties are split on ";" and each at its first "=", so
					// "databaseName=vendas;portNumber=1500" overrides any port from the host part
					// with 1500 and sets the database to "vendas".
					StringTokenizer tokenizer = new StringTokenizer(dbUrl.substring(paramsInicio + 1), ";");
					Map<String, String> paramsMap = new HashMap<String, String>();
					while (tokenizer.hasMoreTokens()) {
						String param = tokenizer.nextToken();
						int equalsIdx = param.indexOf('=');
						String name = param.substring(0, equalsIdx).trim();
						String value = param.substring(equalsIdx + 1).trim();
						paramsMap.put(name, value);
					}

					if (paramsMap.containsKey("instanceName")) {
						nomeInstancia = paramsMap.get("instanceName");
					}
					if (paramsMap.containsKey("databaseName")) {
						databaseName = paramsMap.get("databaseName");
					} else if (paramsMap.containsKey("database")) {
						databaseName = paramsMap.get("database");
					}
					// portNumber takes precedence over port, and either overrides a port from the
					// host part.
					if (paramsMap.containsKey("portNumber")) {
						portaBD = Integer.parseInt(paramsMap.get("portNumber"));
					} else if (paramsMap.containsKey("port")) {
						portaBD = Integer.parseInt(paramsMap.get("port"));
					}
				}
				// Unresolved values get defaults: port 1433, and the connection's user name for
				// both database and instance.
				if (portaBD == 0) {
					portaBD = 1433;
				}
				if (databaseName == null) {
					databaseName = userName;
				}
				if (nomeInstancia == null) {
					nomeInstancia = userName;
				}
			}

			XMLUtils.setAttibuteValue(sessionInfoElem, "tipoBD", dialeto);
			XMLUtils.setAttibuteValue(sessionInfoElem, "ipBD", ipBD);
			XMLUtils.setAttibuteValue(sessionInfoElem, "portaBD", String.valueOf(portaBD));
			XMLUtils.setAttibuteValue(sessionInfoElem, "nomeInstanciaBD", nomeInstancia);
			XMLUtils.setAttibuteValue(sessionInfoElem, "nomeBaseBD", databaseName);
			XMLUtils.setAttibuteValue(sessionInfoElem, "usuarioBD", userName);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends the theme definition XML found at FLEX_THEMES_XML in the web application, parsed with
	 * SAXBuilder; the root is detached so it can move under the response body.
	 */
	public void getXMLThemes(ServiceContext ctx) throws Exception {
		Element responseBody = ctx.getBodyElement();
		InputStream is = ctx.getHttpRequest().getSession().getServletContext().getResourceAsStream(FLEX_THEMES_XML);
		SAXBuilder saxBuilder = new SAXBuilder();
		Document doc = saxBuilder.build(is);
		Element rootElem = doc.getRootElement();
		responseBody.addContent(rootElem.detach());
	}

	/**
	 * Clears the server-side caches in one call and then broadcasts an "invalidarCache" message so
	 * that its listeners can react.
	 */
	public void invalidarCache(ServiceContext ctx) throws Exception {
		// These five caches are cleared in one try block whose failure is ignored, so a failure in
		// one skips the rest of this group but not the caches below.
		try {
			StatusServicoCache.getInstance().invalidateCache();
			NfeTimeZone.getInstance().invalidateCache();
			EnotasHelper.invalidateCache();
			ScreenStatus.clearCache();
			ScreenV3Manager.clearCache();
		} catch (Exception ignore) {
		}

		// Failures in these later clears propagate to the caller, and the broadcast is only sent
		// when all of them succeed.
		ParameterManagerFactory.getInstance().clearAllCaches();
		BSHScriptlet.getSharedInstance().cleanAllGroups();
		EntityDAOLocator.getSingleton().invalidateDAOSCache();
		MGETable.getInstance().ivalidateCache();
		DWFCacheManager.getSingleton().invalidateFormCache();
		I18nManager.getInstance().clearAllCaches();
		DataDictionaryCache.getSingleton().invalidateCache();
		MessageBroadcaster.getSingleton().sendMessage(
				new Message("invalidarCache", "br.com.meldaria.invalidarCache", null, null));
	}

	/**
	 * Saves the config element of the request as the XML of ConfiguracaoRecurso (chave, tipo,
	 * user), where user is the usuario attribute or else the logged user. The write runs in an
	 * AsyncAction task, so the call returns before the row is stored and save errors never reach
	 * this caller.
	 */
	public void saveConf(ServiceContext ctx) throws Exception {
		Element requestBody = ctx.getRequestBody();
		final Element configXML = requestBody.getChild("config");
		BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(configXML, "usuario");

		BigDecimal userID;
		if (codUsu != null) {
			// usuario is removed right away so it is not part of the stored XML; chave and tipo
			// are removed inside the task for the same reason, leaving only the configuration
			// itself.
			configXML.removeAttribute("usuario");
			userID = codUsu;
		} else {
			userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		}
		// A final copy is needed because the anonymous Runnable can only capture final locals.
		final BigDecimal finalUserID = userID;

		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SystemUtilsSP.saveConf", true, true);
		t.setTaskBody(new Runnable() {
			public void run() {
				try {
					String chave = XMLUtils.getAttributeAsString(configXML, "chave");
					configXML.removeAttribute("chave");
					String tipo = XMLUtils.getAttributeAsString(configXML, "tipo");
					configXML.removeAttribute("tipo");

					EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

					PersistentLocalEntity config = null;
					DynamicVO configVO = null;

					String stringConfig = XMLUtils.elementToString(configXML);
					char[] configDoc = new char[stringConfig.length()];
					stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

					// Upsert: an existing row only gets its CONFIG replaced, and a missing row is
					// created with the key fields and the XML.
					try {
						config = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] {chave, tipo,
								finalUserID});
						configVO = (DynamicVO) config.getValueObject();
						configVO.setProperty("CONFIG", configDoc);
						config.setValueObject(configVO);
					} catch (FinderException e) {
						configVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

						configVO.setProperty("CHAVE", chave);
						configVO.setProperty("TIPO", tipo);
						configVO.setProperty("CODUSU", finalUserID);
						configVO.setProperty("CONFIG", configDoc);

						entityFacade.createEntity("ConfiguracaoRecurso", configVO);
					}

				} catch (Exception e) {
					// Inside the task the failure is registered as CORE_E03365 and rethrown as
					// IllegalStateException, which is handled by the task runner rather than the
					// service caller.
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03365",
							new IllegalStateException(e));
				}
			}
		});
		AsyncAction.addTask(t);
	}

	/**
	 * Saves the value attribute as the CONF text of ConfiguracaoUsuario keyed by (form, logged
	 * user), updating an existing row or creating one.
	 */
	public void saveConfParameter(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();

			Element paramXML = requestBody.getChild("param");

			String form = XMLUtils.getAttributeAsString(paramXML, "form");
			if (StringUtils.getEmptyAsNull(form) == null) {
			}
			String value = XMLUtils.getAttributeAsString(paramXML, "value");
			if (StringUtils.getEmptyAsNull(value) == null) {
			}
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			PersistentLocalEntity confParameter = null;
			DynamicVO confParameterVO = null;

			try {
				confParameter = entityFacade.findEntityByPrimaryKey("ConfiguracaoUsuario", new Object[] {form, userID});
				confParameterVO = (DynamicVO) confParameter.getValueObject();
				confParameterVO.setProperty("CONF", value);
				confParameter.setValueObject(confParameterVO);
			} catch (Exception x) {
				confParameterVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario");

				confParameterVO.setProperty("FORM", form);
				confParameterVO.setProperty("CONF", value);
				confParameterVO.setProperty("CODUSU", userID);

				entityFacade.createEntity("ConfiguracaoUsuario", confParameterVO);
			}
		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	

	/**
	 * Stores the text content of the param element as a ParametroSistema value for the logged
	 * user, using the name, type and description attributes; failures roll the transaction back.
	 */
	public void saveMGECoreParameterFromUserLog(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();

			Element paramXML = requestBody.getChild("param");

			String nameXML = XMLUtils.getAttributeAsString(paramXML, "name");
			String type = XMLUtils.getAttributeAsString(paramXML, "type");
			String description = XMLUtils.getAttributeAsString(paramXML, "description");

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			BigDecimal codUsu = auth.getUserID();
			
			saveParameters(nameXML, description, paramXML.getText(), codUsu, type);
		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores every child of params as a system parameter, for the logged user when its loggedUser
	 * attribute is true and for user 0 otherwise; all of them run in one session, so one failure
	 * rolls back the whole batch.
	 */
	public void saveMGECoreParameters(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			Element requestBody = ctx.getRequestBody();

			Element paramsElement = XMLUtils.getRequiredChild(requestBody, "params");

			AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();

			BigDecimal codUsuLogado = auth.getUserID();

			List<Element> paramsList = (List<Element>) paramsElement.getChildren();

			for (Element parameter : paramsList) {
				
				BigDecimal codUsu = BigDecimal.ZERO;
				if (XMLUtils.getAttributeAsBoolean(parameter, "loggedUser")) {
					codUsu = codUsuLogado;
				}

				String chave = XMLUtils.getAttributeAsString(parameter, "name");
				String type = XMLUtils.getAttributeAsString(parameter, "type");
				String description = XMLUtils.getAttributeAsString(parameter, "description");
				String text = XMLUtils.getAttributeAsString(parameter, "text");
				String value = null;

				// An "FTP" entry carries address, user and password as child elements, which
				// StringUtils combines into one configuration string (encrypting the password when
				// criptografar is true) stored as a text parameter of type "T".
				if ("FTP".equals(type)){
					String endereco = XMLUtils.getContentChildAsString(parameter, "endereco");
					String usuarioFtp = XMLUtils.getContentChildAsString(parameter, "usuario");
					String senhaFtp = XMLUtils.getContentChildAsString(parameter, "senha");
					boolean criptografarSenha = XMLUtils.getContentChildAsBoolean(parameter, "criptografar");
					type ="T";
					value = StringUtils.montaStringConfiguracoes(endereco, usuarioFtp, senhaFtp, criptografarSenha);
				} else {
					// The element text is used unless it is blank and a non-blank text attribute
					// exists: <param text="abc"/> stores "abc", while <param
					// text="abc">def</param> stores "def".
					value = (parameter.getText().trim().equals("") && text!=null && !text.trim().equals("")) ? text : parameter.getText();
				}

				saveParameters(chave, description, value, codUsu, type);
			}

		} catch (Exception e) {
			throwsMGEModelExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Upserts the ParametroSistema row keyed by (chave, codUsu). An existing row only gets its
	 * value column rewritten, with type used to pick the column, while description and type are
	 * written only when the row is created.
	 */
	private void saveParameters(String chave, String description, String value , BigDecimal codUsu, String type) throws Exception {
		ParametroSistemaVO vo = null;
		PersistentLocalEntity param = null;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		try {
			EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[] {chave, codUsu});
			param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);
			DynamicVO voDyn = (DynamicVO) param.getValueObject();

			vo = (ParametroSistemaVO) voDyn.wrapInterface(ParametroSistemaVO.class);
			setValueParamByType(vo, type, value);
			param.setValueObject(vo);
		} catch (FinderException ignored) {
			// A missing row raises FinderException, which leads to creating the row from the
			// entity's defaults.
			vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema",
					ParametroSistemaVO.class);
			vo.setCHAVE(chave);
			vo.setDESCRICAO(description); 
			vo.setTIPO(type); 
			vo.setCODUSU(codUsu); 
			setValueParamByType(vo, type, value);
			dwfEntityFacade.createEntity("ParametroSistema", vo);
		}
	}

	/**
	 * Deletes the ConfiguracaoRecurso row (chave, tipo, user) in an AsyncAction task, with user
	 * taken the same way as in saveConf; a row that does not exist is ignored, and errors are
	 * registered inside the task rather than returned.
	 */
	public void removeConf(ServiceContext ctx) throws Exception {
		Element requestBody = ctx.getRequestBody();
		final Element configXML = requestBody.getChild("config");
		BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(configXML, "usuario");

		BigDecimal userID;
		if (codUsu != null) {
			configXML.removeAttribute("usuario");
			userID = codUsu;
		} else {
			userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		}
		final BigDecimal finalUserID = userID;

		AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("SystemUtilsSP.removeConf", true, true);
		t.setTaskBody(new Runnable() {
			public void run() {
				try {
					String chave = XMLUtils.getAttributeAsString(configXML, "chave");
					configXML.removeAttribute("chave");
					String tipo = XMLUtils.getAttributeAsString(configXML, "tipo");
					configXML.removeAttribute("tipo");

					EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

					PersistentLocalEntity config = null;

					String stringConfig = XMLUtils.elementToString(configXML);
					char[] configDoc = new char[stringConfig.length()];
					stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

					try {
						config = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] {chave, tipo,
								finalUserID});
						config.remove();
					} catch (FinderException ignored) {
					}
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03365",
							new IllegalStateException(e));
				}
			}
		});
		AsyncAction.addTask(t);
	}

	/**
	 * Called by the container before any business method; the stored context is what
	 * setRollbackOnly is called on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Checks a CPF or CNPJ number and answers with a valido element; a missing or empty value
	 * raises the registered error CORE_E03366 with a localized message.
	 */
	public void validadorCpfCnpj(ServiceContext ctx) throws MGEModelException {
		try {
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String cgcCpf = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "cgcCpf"));
			int tipoPessoa = 0;

			if (cgcCpf == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03366",
						new IllegalArgumentException(I18nServerSideBundle.getString("deveInformarCGCCpf",
								SystemUtilsSPBean.class)));
			}

			// The type is chosen by the length of the raw text: 11 characters validate as type 1
			// and 14 as type 2, so an 11-digit value goes to type 1; any other length answers
			// false without running the validator.
			if (cgcCpf.length() == 11) {
				tipoPessoa = 1;
			} else if (cgcCpf.length() == 14) {
				tipoPessoa = 2;
			}

			if (tipoPessoa == 0) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "valido", Boolean.valueOf(false));
			} else {
				ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
				validador.setNumber(cgcCpf);
				validador.setTypenumber(tipoPessoa);
				XMLUtils.addContentElement(ctx.getBodyElement(), "valido", Boolean.valueOf(validador.isValid()));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Lists the numbering-control rows of company 1 for the file name in nomeArquivo, one controle
	 * element per row with seven of its fields as attributes.
	 */
	public void getControlesDoArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			String nomeArquivo = XMLUtils.getContentChildAsString(ctx.getRequestBody(), "nomeArquivo");

			FinderWrapper finder = new FinderWrapper("ControleNumeracao",
					"this.CODEMP = 1 AND this.ARQUIVO = ?");
			finder.setFinderArguments(new Object[] {nomeArquivo});
			Collection<DynamicVO> controles = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO controleVO : controles) {
				Element controleEl = new Element("controle");
				XMLUtils.setAttibuteValue(controleEl, "IMPNOTA", controleVO.getProperty("IMPNOTA"));
				XMLUtils.setAttibuteValue(controleEl, "TIPOIMPRESSORA", controleVO.getProperty("TIPOIMPRESSORA"));
				XMLUtils.setAttibuteValue(controleEl, "AUTOMATICO", controleVO.getProperty("AUTOMATICO"));
				XMLUtils.setAttibuteValue(controleEl, "MODNOTAFIS", controleVO.getProperty("MODNOTAFIS"));
				XMLUtils.setAttibuteValue(controleEl, "ARQUIVO", controleVO.getProperty("ARQUIVO"));
				XMLUtils.setAttibuteValue(controleEl, "SERIE", controleVO.getProperty("SERIE"));
				XMLUtils.setAttibuteValue(controleEl, "CODMODDOC", controleVO.getProperty("CODMODDOC"));
				ctx.getBodyElement().addContent(controleEl);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates a numbering-control row for company 1 depending on the NEW attribute,
	 * which counts as true only for the text "true".
	 */
	public void saveControleArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element controleElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "controle");
			boolean ehNovo = Boolean.valueOf(XMLUtils.getAttributeAsString(controleElement, "NEW")).booleanValue();
			if (ehNovo) {
				DynamicVO controleVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleNumeracao");
				controleVO.setProperty("ARQUIVO", XMLUtils.getRequiredAttributeAsString(controleElement, "ARQUIVO"));
				controleVO.setProperty("CODEMP", BigDecimal.ONE);
				// New rows get a single space as series; the update path uses the same space when
				// SERIE is absent, so rows created here can be found again.
				controleVO.setProperty("SERIE", " ");
				controleVO.setProperty("NOMEARQ", XMLUtils.getRequiredAttributeAsString(controleElement,
						"NOMEARQ"));
				controleVO.setProperty("ULTCOD",
						XMLUtils.getRequiredAttributeAsBigDecimal(controleElement, "ULTCOD"));
				controleVO.setProperty("ULTNOTATALAO", XMLUtils.getRequiredAttributeAsBigDecimal(controleElement,
						"ULTNOTATALAO"));
				controleVO.setProperty("IMPNOTA", XMLUtils.getAttributeAsString(controleElement, "IMPNOTA"));
				controleVO.setProperty("MODNOTAFIS", XMLUtils.getRequiredAttributeAsBigDecimal(controleElement,
						"MODNOTAFIS"));
				controleVO.setProperty("TIPOIMPRESSORA", XMLUtils.getRequiredAttributeAsString(controleElement,
						"TIPOIMPRESSORA"));
				controleVO.setProperty("AUTOMATICO", XMLUtils.getRequiredAttributeAsString(controleElement,
						"AUTOMATICO"));

				dwfFacade.createEntity("ControleNumeracao", controleVO);
			} else {
				String serie = XMLUtils.getAttributeAsString(controleElement, "SERIE");
				// The update locates the row by (ARQUIVO, company 1, SERIE, CODMODDOC) and
				// rewrites only IMPNOTA, MODNOTAFIS, TIPOIMPRESSORA and AUTOMATICO.
				Object[] pk = new Object[] {XMLUtils.getRequiredAttributeAsString(controleElement, "ARQUIVO"),
						BigDecimal.ONE, serie != null ? serie : " ",
						XMLUtils.getRequiredAttributeAsBigDecimal(controleElement, "CODMODDOC")};
				PersistentLocalEntity controleEntity = dwfFacade.findEntityByPrimaryKey("ControleNumeracao", pk);
				DynamicVO controleVO = (DynamicVO) controleEntity.getValueObject();
				controleVO.setProperty("IMPNOTA", XMLUtils.getAttributeAsString(controleElement, "IMPNOTA"));
				controleVO.setProperty("MODNOTAFIS", XMLUtils.getRequiredAttributeAsBigDecimal(controleElement,
						"MODNOTAFIS"));
				controleVO.setProperty("TIPOIMPRESSORA", XMLUtils.getRequiredAttributeAsString(controleElement,
						"TIPOIMPRESSORA"));
				controleVO.setProperty("AUTOMATICO", XMLUtils.getRequiredAttributeAsString(controleElement,
						"AUTOMATICO"));
				controleEntity.setValueObject(controleVO);
			}
		} catch (Exception e) {
			// this.ctx is named because the parameter ctx is the ServiceContext, which has no
			// rollback.
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the registered NF-e certificates whose expiry is within the number of days set in
	 * mge.dias.aviso.expirar.certificado.sannfe, with their validity range and whether they have
	 * already expired.
	 */
	public void getCertAhExpirarSanNFe(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			long now = System.currentTimeMillis();
			BigDecimal numDias = (BigDecimal) MGECoreParameter.getParameter("mge.dias.aviso.expirar.certificado.sannfe");
			int numDiasMostraTela = numDias.intValue();

			Element certificadosElem = new Element("certificados");
			SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Collection<Element> certificados = CertificationRegister.getInstance().carregarCertificadosElement();
			AssinadorNFe assinadorNFe = null;

			for (Element element : certificados) {
				// Detaching each element lets it be moved into the response list without keeping
				// its original parent.
				Element certElem = (Element) element.detach();

				String cnpj = certElem.getAttributeValue("cnpj");

				assinadorNFe = null;
				// A certificate whose signer cannot be loaded for its CNPJ is skipped silently.
				try {
					assinadorNFe = AssinadorNFe.getInstance(cnpj);
				} catch (Exception e) {
				}

				if (assinadorNFe != null) {
					Timestamp dataFin = new Timestamp(assinadorNFe.getX509Certificate().getNotAfter().getTime());
					// dif is the day difference reported by TimeUtils between expiry and now; with
					// a threshold of 30, a certificate whose difference is 12 is listed with
					// dias="12", and one at 40 is left out.
					int dif = TimeUtils.getDifference(dataFin, new Timestamp(now), false);
					if (dif < numDiasMostraTela) {
						certElem.setAttribute("dias", Integer.toString(dif));
						boolean expired = false;
						// checkValidity throws CertificateExpiredException for a certificate past
						// its end date, which is how expirado becomes true.
						try {
							assinadorNFe.getX509Certificate().checkValidity();
						} catch (CertificateExpiredException e) {
							expired = true;
						}
						// The password and alias attributes are removed before the element goes
						// into the response.
						certElem.removeAttribute("passw");
						certElem.removeAttribute("alias");
						certElem.setAttribute("valIni", sf.format(assinadorNFe.getX509Certificate().getNotBefore()));
						certElem.setAttribute("valFin", sf.format(assinadorNFe.getX509Certificate().getNotAfter()));
						certElem.setAttribute("expirado", Boolean.toString(expired));

						Collection<DynamicVO> result = null;

						String where = null;

						// Numbers longer than 11 characters are looked up as the company CGC,
						// shorter ones as the responsible person's CPFRESP.
						if (cnpj.trim().length() > 11) {
							where = "this.CGC = ?";
						} else {
							where = "this.CPFRESP = ?";
						}

						result = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", where,
								new Object[] {cnpj}));

						if (!result.isEmpty()) {
							DynamicVO vo = (DynamicVO) result.iterator().next();
						}

						certificadosElem.addContent(certElem);
					}
				}
			}

			ctx.getBodyElement().addContent(certificadosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Tests FTP settings by connecting and, for each configured folder, uploading and then
	 * deleting a small test file; an FTP failure is reported in the mensagem attribute of the
	 * response instead of being thrown.
	 */
	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
	
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	
			String endereco = XMLUtils.getAttributeAsString(param, "endereco");
			String usuarioFtp = XMLUtils.getAttributeAsString(param, "usuftp");
			String senhaFtp = XMLUtils.getAttributeAsString(param, "senhaftp");
			String pastaEnvio = XMLUtils.getAttributeAsString(param, "pastaEnvio");
			String pastaBusca = XMLUtils.getAttributeAsString(param, "pastaBusca");
			boolean criptografarSenha = XMLUtils.getAttributeAsBoolean(param, "criptografarSenha");
			
			FtpHelper ftpHelper = null;
			
			try {
				String config = StringUtils.montaStringConfiguracoes(endereco, usuarioFtp, senhaFtp, criptografarSenha);
				
				// Com tres partes separadas por '@', descarta a segunda e mantem a primeira e a terceira
				String[] configArray = config.split("@");
				// With "a@b@c" the rebuilt configuration is "a@c"; strings that do not split into
				// exactly three parts are used unchanged.
				if (configArray.length == 3) {
					config = "";
					for (int i=0;i<configArray.length;i++) {
						if (i==1) {
							continue;
						}
						config += configArray[i];
						if (i == 0) {
							config += "@";
						}
					}
				}
				
				ftpHelper = FtpHelper.connect(config);
				
				String pathName = "testeConexao.txt";
				// Each non-empty folder is selected, receives "teste" as testeConexao.txt, and
				// that file is deleted again through a path joined with
				// StringUtils.adicionaBarras, so the server is left as it was.
				if (StringUtils.getEmptyAsNull(pastaEnvio) != null) {
					ftpHelper.selectFolder(pastaEnvio);
					ftpHelper.uploadFile("teste", pathName);
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaEnvio) + pathName);
				}
		
				if (StringUtils.getEmptyAsNull(pastaBusca) != null) {
					ftpHelper.selectFolder(pastaBusca);
					ftpHelper.uploadFile("teste", pathName);
					ftpHelper.deleteFile(StringUtils.adicionaBarras(pastaBusca) + pathName);
				}
			} catch(Exception e) {
				e.printStackTrace();
				ctx.getBodyElement().setAttribute("mensagem", e.getMessage());
			} finally {
				// The helper is closed whether the connection and transfers succeeded or not,
				// including when connect itself failed and the helper is still null.
				FtpHelper.close(ftpHelper);
			}
			
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void setValueParamByType(ParametroSistemaVO vo, String type, String value) throws Exception{
		value = StringUtils.getEmptyAsNull(value);
		if ("L".equals(type)) {
			vo.setLOGICO(value );
		} else if ("I".equals(type)) {
			vo.setINTEIRO(value == null ? null : BigDecimalUtil.valueOf(value));
		} else if ("D".equals(type)) {
			vo.setDATA(value == null ? null : new Timestamp(TimeUtils.toDate(value , "dd/MM/yyyy HH:mm:ss")));
		} else if ("T".equals(type)) {
			vo.setTEXTO( value );
		} else if ("F".equals(type)) {
			vo.setNUMDEC(value == null ? null : BigDecimalUtil.valueOf(value));
		} else if ("C".equals(type)) {
			vo.setINTEIRO(value == null ? null : BigDecimalUtil.valueOf(value));
		}
	}

	/**
	 * Reads a parameter for userID, inside a group when one is given, and wraps it in a param
	 * element; a numeric value equal to zero is normalised, so a stored 0.00 is sent as "0".
	 */
	private Element buildParamElement(String group, String name, int userID) throws Exception {
		Object param = null;

		if (group == null) {
			param = MGECoreParameter.getParameter(name, userID);
		} else {
			param = MGECoreParameter.getParameter(group, name, userID);
		}

		if ((param instanceof BigDecimal)
				&& BigDecimalUtil.strToBigDecimalDef(param.toString(), BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
			return buildParamXML(BigDecimal.ZERO, name);
		}

		return buildParamXML(param, name);
	}

	/**
	 * A null value yields a param element with no attributes at all, not even the name, which is
	 * how callers report a parameter that has no value.
	 */
	private Element buildParamXML(Object paramObj, String name) {
		Element param = new Element("param");
		if (paramObj != null) {
			param.setAttribute("value", paramObj.toString());
			param.setAttribute("name", name);
		}

		return param;
	}

	/**
	 * Formats today with the default-locale date style.
	 */
	private String getDate() {
		DateFormat format = SimpleDateFormat.getDateInstance();
		return format.format(new Date());
	}

	/**
	 * Keeps the first eight characters of the default-style time text, which assumes that text is
	 * at least eight characters long.
	 */
	private String getTime() {
		DateFormat format = SimpleDateFormat.getTimeInstance();
		return format.format(new Date()).substring(0, 8);
	}

	/**
	 * Marks the container transaction rollback-only before wrapping and rethrowing, so the writes
	 * made during the call are not committed.
	 */
	private void throwsMGEModelExceptionRollingBack(Throwable t) throws MGEModelException {
		ctx.setRollbackOnly();
		MGEModelException.throwMe(t);
	}
	
	/**
	 * Imports service-call log files into TSISRVLOG, one file per date given as dd/MM/yyyy. For
	 * each date the rows of that day are deleted first and every log line is then inserted, so
	 * importing the same day again replaces its rows instead of duplicating them.
	 */
	public void persistirLogServicos(ServiceContext ctx) throws Exception {
		SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		
		List<Element> datesList = XMLUtils.getRequiredChild(ctx.getRequestBody(), "logDates").getChildren("date");
		
		File curLogFile = null;
		FileReader fr = null;
		BufferedReader r = null;
		String line = null;
		Timestamp dtLog = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			try {
				hnd = JapeSession.open();

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				Connection conn = jdbc.getConnection();
				PreparedStatement psDelete = conn.prepareStatement("DELETE TSISRVLOG WHERE DTLOG = ? ");
				PreparedStatement psInsert = conn
						.prepareStatement("INSERT INTO TSISRVLOG (DTLOG, SERVICO, DTEXEC, TEMPOGASTO) VALUES (?, ?, ?, ?)");

				for (Element dateElem : datesList) {
					dtLog = new Timestamp(dtFormat.parse(dateElem.getText()).getTime());
					// The file name is built from the service log folder and date format that
					// HttpServiceBroker defines, so the same day maps to the file it wrote.
					curLogFile = new File(HttpServiceBroker.SWLOG_SERVICEFOLDER, "sw-servicecall-"
							+ HttpServiceBroker.SWSERVICECALL_DTFORMAT.format(dtLog) + ".log");

					fr = new FileReader(curLogFile);
					r = new BufferedReader(fr);

					psDelete.clearParameters();
					psDelete.setTimestamp(1, dtLog);
					psDelete.execute();

					while ((line = r.readLine()) != null) {
						// Each line must be "service;epochMillis;elapsed"; for "svc;1000;250"
						// SERVICO is "svc", DTEXEC is one second after the epoch and TEMPOGASTO is
						// 250.
						String[] shreds = line.split(";");

						psInsert.clearParameters();
						psInsert.setTimestamp(1, dtLog);
						psInsert.setString(2, shreds[0]);
						psInsert.setTimestamp(3, new Timestamp(Long.parseLong(shreds[1])));
						psInsert.setInt(4, Integer.parseInt(shreds[2]));
						psInsert.execute();
					}

					r.close();
					fr.close();
				}

				XMLUtils.addContentElement(ctx.getBodyElement(), "sucess", "true");
			} catch (Exception e) {
				// Any failure, whether parsing a date, reading a file or running SQL, rolls back
				// the whole import across all dates.
				this.ctx.setRollbackOnly();
				MGEModelException.throwMe(e);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Closes the last reader again in case the loop stopped midway; an error from that
			// close is ignored.
			try {
				r.close();
			} catch (Exception ignore) {
			}
		}

	}
	
	/**
	 * Lists the system notices of type 'S' with title, description, solution and importance; on
	 * failure the notices gathered so far are still returned and the list is flagged error="true".
	 */
	public void getAvisosSistema(ServiceContext ctx) throws MGEModelException {
		Element avisosElem = new Element("avisos");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.TIPO = 'S'");
			Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
			for (DynamicVO aviso : avisos) {
				Element avisoElem = new Element("aviso");
				XMLUtils.addContentElement(avisoElem, "tituloHtml", aviso.getProperty("TITULO"));
				XMLUtils.addContentElement(avisoElem, "descricaoHtml", aviso.getProperty("DESCRICAO"));
				XMLUtils.addContentElement(avisoElem, "solucaoHtml", aviso.getProperty("SOLUCAO"));
				XMLUtils.addContentElement(avisoElem, "importancia", aviso.getProperty("IMPORTANCIA"));
				avisosElem.addContent(avisoElem);
			}
		} catch (Exception e) {
			e.printStackTrace();
			avisosElem.setAttribute("error", "true");
		} finally {
			JapeSession.close(hnd);
		}

		ctx.getBodyElement().addContent(avisosElem);
	}	
	
	/**
	 * Builds a PDF Jasper report from a template under WEB-INF/resources plus its subreports,
	 * stores the result as a session file and returns the key under which it can be fetched, along
	 * with the page count.
	 */
	public void getRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		VirtualizedReportSession vrs = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
			String nomeRel = XMLUtils.getRequiredAttributeAsString(relElem, "nome");

			List<Element> paramsElem = relElem.getChildren("parameter");
			List<Element> subRelatorios = relElem.getChildren("subRelatorio");
			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			for (Element paramElem : paramsElem) {
				String nome = XMLUtils.getAttributeAsString(paramElem, "nome");
				String tipo = XMLUtils.getAttributeAsString(paramElem, "tipo");
				Object valor;
				// The tipo code selects the value type: I, F or T give a BigDecimal, D or H a
				// Timestamp, B a boolean, and anything else the raw string.
				if ("I-F-T".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsBigDecimal(paramElem, "valor");
				} else if ("D-H".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsTimestamp(paramElem, "valor");
				} else if ("B".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsBoolean(paramElem, "valor");
				} else {
					valor = XMLUtils.getAttributeAsString(paramElem, "valor");
				}
				parametrosRelatorio.put(nome, valor);
			}

			// ARQUIVO_LOGO arrives as a boolean flag; when true it is replaced by the image of the
			// company logo for CODEMP, and otherwise the entry is removed.
			boolean hasLogoMarca = parametrosRelatorio.containsKey("ARQUIVO_LOGO") ? (Boolean) parametrosRelatorio
					.get("ARQUIVO_LOGO") : false;
			parametrosRelatorio.remove("ARQUIVO_LOGO");
			if (hasLogoMarca) {

				InputStream in = ComercialUtils.getLogoMarcaEmpresaCtb(ctx, parametrosRelatorio.get("CODEMP"));
				Image img = ImageIO.read(in);
				parametrosRelatorio.put("ARQUIVO_LOGO", img);
			}

			// Fixed parameters every report may use are added: logged user, today's date, current
			// time, whether the database is Oracle, and the database user name.
			parametrosRelatorio.put("PCODUSULOGADO", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
			parametrosRelatorio.put("PDATSIS", new Date(TimeUtils.getToday()));
			parametrosRelatorio.put("PDHSIS", new Date());
			parametrosRelatorio.put("ISORACLE", jdbcWrapper.getDialect() == 0);
			parametrosRelatorio.put("USERNAME", jdbcWrapper.getUserName());
			parametrosRelatorio.putAll(parametrosRelatorio);

			String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter
					.getParameter("os.diretorio.modelos"));
			parametrosRelatorio.put("PDIR_MODELO", pastaModelos);

			Collection<byte[]> colecaoArquivos = new ArrayList<byte[]>();
			// The main template goes first in the collection, followed by each subreport in
			// request order.
			colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(
					"WEB-INF/resources/" + nomeRel)));

			for (Element subRelatorio : subRelatorios) {
				String nomeSubRel = XMLUtils.getRequiredAttributeAsString(subRelatorio, "nome");
				colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(
						"WEB-INF/resources/" + nomeSubRel)));
			}

			Report report = Report.load(colecaoArquivos);

			StringBuffer nomeArquivo = new StringBuffer();
			nomeArquivo.append("Relatorio_");
			// The view name replaces ".jrxml" with "_" and appends today as dd/MM/yyyy, so
			// "vendas.jrxml" becomes "Relatorio_vendas_" followed by the date.
			nomeArquivo.append(nomeRel.replace(".jrxml", "_"));
			nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));

			vrs = new VirtualizedReportSession();
			vrs.registry();

			report.setUseVirtualization(true);
			report.setFormat('P');
			report.getVirtualData().setNomeVisualizacao(nomeArquivo.toString());
			vrs.setReport(report);

			ClassLoader currentCls = Thread.currentThread().getContextClassLoader();

			JasperPrint jasperPrint = null;
			try {
				// The context class loader is switched to the calling module's loader while the
				// report is filled and restored in finally, so later code on this thread sees the
				// original loader.
				Thread.currentThread().setContextClassLoader(ClasspathUtils.getClassloaderFromCallerModule());
				jasperPrint = report.buildJasperPrint(parametrosRelatorio, jdbcWrapper.getConnection());

				AgendamentoRelatorioHelper.getPrintableReport(report, parametrosRelatorio, ((AuthenticationInfo) ctx
						.getAutentication()).getUserID(), dwfFacade);
			} finally {
				Thread.currentThread().setContextClassLoader(currentCls);
			}

			SessionFile sessionFile = report.getVirtualData().getFileReport();
			String chave = "relatorio_" + UIDGenerator.getNextID();

			final boolean forceDownloadElectron = MGECoreParameter.getParameterAsBoolean("core.report.force.download");
			if (forceDownloadElectron) {
				// When core.report.force.download is set, a session attribute tied to the same key
				// tells the client to download the file.
				ctx.putHttpSessionAttribute("forceDownloadElectron_" + chave, "S");
			}

			sessionFile.setCanSendViaEmail(true);
			// The file is registered with the temporary-file cleaner as well as put in the HTTP
			// session, both under the same key.
			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, sessionFile);
			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(chave, sessionFile);

			Element chaveElement = new Element("chave");
			chaveElement.setAttribute("valor", chave);
			chaveElement.setAttribute("nroPaginas", String.valueOf(jasperPrint.getPages().size()));
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The session, the JDBC connection and the virtualization session are released on
			// every path, success or failure.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
			if (vrs != null) {
				vrs.clean();
			}
		}

	}	
	
	/**
	 * Builds the same kind of report in spreadsheet format 'X' and returns its session key with
	 * the "vRfe_" prefix. Unlike getRelatorio it adds no system parameters, returns no page count,
	 * and only prints errors, so the caller then gets a response without a chave element.
	 */
	public void getRelatorioXLS(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		VirtualizedReportSession vrs = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element relElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "relatorio");
			String nomeRel = XMLUtils.getRequiredAttributeAsString(relElem, "nome");

			List<Element> paramsElem = relElem.getChildren("parameter");
			List<Element> subRelatorios = relElem.getChildren("subRelatorio");
			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			for (Element paramElem : paramsElem) {
				String nome = XMLUtils.getAttributeAsString(paramElem, "nome");
				String tipo = XMLUtils.getAttributeAsString(paramElem, "tipo");
				Object valor;
				if ("I-F-T".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsBigDecimal(paramElem, "valor");
				} else if ("D-H".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsTimestamp(paramElem, "valor");
				} else if ("B".indexOf(tipo) > -1) {
					valor = XMLUtils.getAttributeAsBoolean(paramElem, "valor");
				} else {
					valor = XMLUtils.getAttributeAsString(paramElem, "valor");
				}
				parametrosRelatorio.put(nome, valor);
			}

			Boolean hasLogoMarca = (Boolean) parametrosRelatorio.get("ARQUIVO_LOGO");
			if (hasLogoMarca != null && hasLogoMarca) {
				InputStream in = ComercialUtils.getLogoMarcaEmpresaCtb(ctx, parametrosRelatorio.get("CODEMP"));
				Image img = ImageIO.read(in);
				parametrosRelatorio.put("ARQUIVO_LOGO", img);
			} else {
				parametrosRelatorio.remove("ARQUIVO_LOGO");
			}

			Collection<byte[]> colecaoArquivos = new ArrayList<byte[]>();
			colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(
					"WEB-INF/resources/" + nomeRel)));

			for (Element subRelatorio : subRelatorios) {
				String nomeSubRel = XMLUtils.getRequiredAttributeAsString(subRelatorio, "nome");
				colecaoArquivos.add(IOUtils.toByteArray(ctx.getServletContext().getResourceAsStream(
						"WEB-INF/resources/" + nomeSubRel)));
			}
			Report report = Report.load(colecaoArquivos);
			report.setFormat('X');

			StringBuffer nomeArquivo = new StringBuffer();
			nomeArquivo.append("Relatorio_");
			nomeArquivo.append(nomeRel.replace(".jrxml", "_"));
			nomeArquivo.append(TimeUtils.getNow("dd/MM/yyyy"));

			vrs = new VirtualizedReportSession();
			vrs.registry();

			report.setUseVirtualization(true);
			report.getVirtualData().setNomeVisualizacao(nomeArquivo.toString());

			vrs.setReport(report);

			ClassLoader cls = Thread.currentThread().getContextClassLoader();
			try {
				Thread.currentThread().setContextClassLoader(ClasspathUtils.getClassloaderFromCallerModule());
				AgendamentoRelatorioHelper.getPrintableReport(report, parametrosRelatorio, ((AuthenticationInfo) ctx
						.getAutentication()).getUserID(), dwfFacade);
			} finally {
				Thread.currentThread().setContextClassLoader(cls);
			}

			SessionFile fileReport = report.getVirtualData().getFileReport();
			String chave = "vRfe_" + UIDGenerator.getNextID();
			ctx.putHttpSessionAttribute(chave, fileReport);

			fileReport.setCanSendViaEmail(true);

			LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile(chave, fileReport);

			Element chaveElement = new Element("chave");
			chaveElement.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
			if (vrs != null) {
				vrs.clean();
			}
		}

	}	
	
	/**
	 * Returns an empty response; a successful call only shows that the service layer answers.
	 */
	public void isAlive(ServiceContext ctx) throws MGEModelException {
	}

	/**
	 * Reports the SAS connection status, using "0" when SAS is not present or its connection is
	 * not OK; for status codes 2, 3 and 5 it also adds whether a hub connection is used and the
	 * elapsed time text.
	 */
	public void getSASCommStatus(ServiceContext ctx) {
		Element statusElement = new Element("statusSAS");
		if (MGEUtils.isSasPresent() && SASComm.isConnectionOK()) {
			Integer status = SASComm.getStatus();
			if (status != null) {
				statusElement.setAttribute("status", status.toString());
				if (status.equals(2) || status.equals(3) || status.equals(5)) {
					statusElement.setAttribute("hubConnection", String.valueOf(SASComm.isHubConnection()));
					statusElement.setText(SASComm.getElapsedTime());
				}
			}
		} else {
			statusElement.setAttribute("status", "0");
		}
		ctx.getBodyElement().addContent(statusElement);
	}
	
	/**
	 * Reports the database registration status, or SAS_DESATIVADO when SAS is not present. When
	 * the system property snk.authorization.layer.enable is true, only users with some
	 * authorization on the AdministracaoServidor resource may ask; others get the registered error
	 * CORE_E07895.
	 */
	public void getBDRegistroStatus(ServiceContext ctx) throws Exception {
		Element statusElement = new Element("statusBDReg");
		
		if (! MGEUtils.isSasPresent()) {
			statusElement.setAttribute("status", "SAS_DESATIVADO");
			ctx.getBodyElement().addContent(statusElement);
			return;
		}
		
		boolean isAuthLayer = Boolean.getBoolean("snk.authorization.layer.enable");
		// The authorization check opens its own JapeSession and runs even when the layer is
		// disabled; its result only matters when the property is set.
		boolean isAuthorizedAccess = getAccessAuthorization();
		
		if(isAuthLayer && !isAuthorizedAccess){
	       throw (SlAuthException) SKError.registry(TSLevel.ERROR, "CORE_E07895", new SlAuthException("Não autorizado"));
		}
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String erroCodes = null;
		String tipoBase = "";
		
		try{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			statusElement.setAttribute("DiasCarencia", String.valueOf(RegistroBaseHelper.getCarencia()));
			Base.RegistroBase registro = RegistroBaseHelper.get(InspetorUtils.getUrlConexao());
			// A connection URL with no registration record is reported with error code "499" and
			// type NAO_REGISTRADA.
			if (registro == null) {
				erroCodes = "499";
				tipoBase = "NAO_REGISTRADA";
			} else {
				erroCodes = registro.getErroCodes();
				tipoBase = registro.getTipoBase().toString();
			}
			statusElement.setAttribute("status", StringUtils.getNullAsEmpty(erroCodes));
			statusElement.setAttribute("tipobase", StringUtils.getNullAsEmpty(tipoBase));

			// The JDBC URL and database user are read from the metadata of the open connection,
			// with nulls sent as empty text.
			DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
			statusElement.setAttribute("urlJdbc", StringUtils.getNullAsEmpty(dbMetadata.getURL()));
			statusElement.setAttribute("userBD", StringUtils.getNullAsEmpty(dbMetadata.getUserName()));

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		ctx.getBodyElement().addContent(statusElement);
	}

	/**
	 * Returns true when the current user holds any authorization on the AdministracaoServidor
	 * resource.
	 */
	private boolean getAccessAuthorization() throws Exception {
		JapeSession.SessionHandle hnd = null;

		try{
			hnd = JapeSession.open();
			boolean isUserAdministrator;
			AuthenticationInfo auth = AuthenticationInfo.getCurrent();
			MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager
				.getMGEResourceAuthorization("br.com.meldaria.core.cfg.AdministracaoServidor", auth.getUserID());

			isUserAdministrator = resourceAuth.hasAnyAuthorization();

			if(isUserAdministrator){
				return true;
			}
			
			return false;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * For users with authorization "A" on the AdministracaoServidor resource, reads the INTERNO
	 * value of user 0 and turns it into an auth string with PasswordFormat.createSkwAuth; everyone
	 * else, or a null INTERNO, gets an empty wpmSession element.
	 */
	public void buildWpmSession(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String wpmSession = "";

		try{
			hnd = JapeSession.open();
			AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
			
			MGEAuthorizationManager.MGEResourceAuthorization mgeResourceAuthorization = 
					MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.core.cfg.AdministracaoServidor", authInfo.getUserID());
			
			if(mgeResourceAuthorization.hasAuthorization("A")){
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
					
				NativeSql nativeSql = new NativeSql(jdbc);
				ResultSet rs = nativeSql.executeQuery("SELECT INTERNO FROM TSIUSU WHERE CODUSU = 0");
				if(rs.next()){
					String interno = rs.getString(1); 
					if (interno != null) {
						wpmSession = PasswordFormat.createSkwAuth(interno);
					}
				}
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
		// The element is added after the sessions are closed, so it is present even when the user
		// lacks the authorization.
		XMLUtils.addContentElement(ctx.getBodyElement(), "wpmSession", wpmSession);
		
	}
	
	/**
	 * Returns the database's current time as JSON text in the pattern yyyy-MM-dd'T'HH:mm:ss,
	 * without a zone offset, taken from DBDateHelper.
	 */
	public void getCurrentDBDate(ServiceContext ctx) throws MGEModelException{
		
		Timestamp dbDate = DBDateHelper.getCurrentDBDate();
		JsonObject json = new JsonObject();
		
		json.addProperty("currentDateDb",  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(dbDate));
		ctx.setJsonResponse(json);
		
	
	}
	
}
