/*
 * Serves the dashboard gadget screens: each public method reads its request XML from the
 * ServiceContext, opens a JapeSession (and a JdbcWrapper where SQL is needed), writes one result
 * element into the response body and closes both in finally. A gadget definition comes either from
 * embedded XML, when the gadget number is negative, or from the decrypted CONFIG clob of the
 * Gadget entity, and GadgetResolver turns it into prompt parameters and levels. Other methods
 * upload and download gadget XML and HTML5 packages through HTTP session attributes, keep BIA
 * information and its parameters, and export dashboard metadata as a zip. Most methods rethrow
 * failures through MGEModelException.throwMe. The two that use throwsMGEExceptionRollingBack also
 * mark the EJB transaction for rollback, which needs the SessionContext the container stores
 * through setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.RowSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.ValidadorAcessosCrud;
import br.com.meldaria.modelcore.bia.v3.BiaHelper;
import br.com.meldaria.modelcore.dashboard.EmbeddedUtils;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.modelcore.snkstore.SSDashboardExporter;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.UserAgentUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.cranberry.project.ASDXFev;
import org.jdom.Attribute;
import org.jdom.Element;

public class DynaGadgetBuilderSPBean implements SessionBean {
	/**
	 * Set by the container in setSessionContext; throwsMGEExceptionRollingBack uses it to mark the
	 * transaction rollback-only.
	 */
	private SessionContext context;

	/**
	 * Client id that getClientID falls back to when SASComm gives no pattern info or no id; it is
	 * padded and encoded like any other id.
	 */
	private static final String DEFAULT_CLIENTID = "2271";

	private static final String NUMBER_TYPES = "I-C-F";

	/**
	 * Screen name that MGEAuthorization checks before atualizarComponente replaces the HTML5
	 * package of a gadget.
	 */
	private static final String GadgetBuilder = "GadgetBuilder";

	/**
	 * Matches IN followed by a bare named parameter, in any letter case, and captures the
	 * parameter; getQueryFields wraps the capture in parentheses.
	 */
	private static final Pattern PATTERN_PARAM_IN = Pattern.compile("IN\\s+(:\\w+)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Maps BIA parameter type codes to fixed text that is stored in VLRTXT in place of a user
	 * value. salvarParametrosBia writes these tokens, and buscarParametrosBia reads any type
	 * listed here from VLRTXT. Example: a parameter of type SD is saved as the text dbDate().
	 */
	private static Map tokensPerType = new HashMap();

	static {
		tokensPerType.put("UL", "P_CODUSULOGADO");
		tokensPerType.put("SD", "dbDate()");
		tokensPerType.put("NU", "IS_NULL");
		tokensPerType.put("NN", "IS_NOT_NULL");
		tokensPerType.put("VA", "IS_EMPTY");
	}

	/**
	 * Returns the title, refresh time, resolved prompt parameters, config, first level id and
	 * source URL of a gadget as one gadget element.
	 */
	public void getGadgetInfo(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			jdbc.setQueryTimeout(300); // 5 MINUTOS

			// obtem XML de requisição
			Element reqElem = ctx.getRequestBody().getChild("parameters");

			// obtem chave do gadget
			BigDecimal nuGadget = XMLUtils.getRequiredAttributeAsBigDecimal(reqElem, "NUGADGET");
			String userAgent = XMLUtils.getAttributeAsString(reqElem, "USERAGENT");

			// The authorization check runs before the access check and before anything is loaded.
			// The JDBC session must already be open, because validaAutorizacao builds its domain
			// from it.
			validaAutorizacao(nuGadget, jdbc);

			// valida permissao de acesso
			ValidadorAcessosCrud.checkGadgetAccess(nuGadget, ctx);

			// obtem gadget
			String title = null;
			String url = null;
			Element gadElem = null;
			// A negative gadget number selects an embedded definition read by EmbeddedUtils
			// instead of a Gadget row; for example, -5 never touches the Gadget entity.
			if (nuGadget.intValue() < 0) {
				Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGadget, "UTF-8");
				// obtem gadget
				title = XMLUtils.getAttributeAsString(embeddedGadgetElement, "title");

				boolean usaDashboardAntigo = MGECoreParameter.getParameterAsBoolean("mge.usa.dashboard.antigo");
				boolean isMobile = false;

				// Mobile detection runs only inside a live service call. The USERAGENT request
				// attribute wins over the HTTP User-Agent header whenever it is not empty.
				if (ServiceContext.getCurrent() != null) {
					if (!StringUtils.isEmpty(userAgent)) {
						isMobile = UserAgentUtils.isMobile(userAgent.toString());
					} else {
						isMobile = UserAgentUtils.isMobile(ServiceContext.getCurrent().getHttpRequest()
								.getHeader("User-Agent"));
					}
				}

				// The flex URL is chosen only when the old-dashboard parameter is on and the
				// client is not mobile; every other combination uses url-component.
				if (usaDashboardAntigo && !isMobile) {
					url = XMLUtils.getAttributeAsString(embeddedGadgetElement, "url-component-flex");
				} else {
					url = XMLUtils.getAttributeAsString(embeddedGadgetElement, "url-component");
				}
				gadElem = embeddedGadgetElement.getChild("gadget");

			} else {
				// consulta gadget
				DynamicVO gadGetVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Gadget",
						new Object[] { nuGadget });
				title = gadGetVO.asString("TITULO");
				url = gadGetVO.asString("URLCOMPONENTE");

				// obtem configuração
				char config[] = gadGetVO.asClob("CONFIG");
				// A null CONFIG leaves gadElem null, which is accepted only when the gadget has a
				// URL. A CONFIG that is present but fails to decrypt is an error.
				if (config != null) {
					String toDecript = DashboardDecriptUtils.dashboardDecript(gadGetVO.asClob("CONFIG"));
					if (toDecript == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01633",
								new Exception(String.format(
										"Problema encontrado ao decriptografar componente de Bi numero: %s. Entre em contato com a Empresa Exemplo",
										gadGetVO.asLong("NUGDG"))));
					} else {
						gadElem = XMLUtils.buildDocumentFromString(toDecript).getRootElement();
					}
				}
			}

			// At least one of a definition or a URL is required; with neither, there is nothing
			// for the client to render.
			if (gadElem == null && url == null) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01634",
						new MGEModelException("Não existe configuração e nem URL para o gadget " + nuGadget));
			}

			Element resultElem = new Element("gadget");
			resultElem.setAttribute("title", title);

			if (gadElem != null) {
				String refreshTime = gadElem.getAttributeValue("refresh-time");
				if (refreshTime != null) {
					resultElem.setAttribute("refresh-time", refreshTime);
				}

				// resolve as expressões dos atributos dos parâmetros do gadget
				Element promptParamsElem = gadElem.getChild("prompt-parameters");
				// The prompt parameters are detached from the parsed definition before they are
				// added, because a JDOM element can have only one parent. The resolver evaluates
				// their expressions against the specific datasource of the gadget.
				if (promptParamsElem != null) {
					GadgetResolver resolver = new GadgetResolver(gadElem, jdbc, title,
							getSpecificDatasource(jdbc, nuGadget), false);
					promptParamsElem = resolver.resolvePromptParamsExp((Element) promptParamsElem.detach());
					resultElem.addContent(promptParamsElem);
				}

				Element configElem = gadElem.getChild("config");
				if (configElem != null) {
					configElem = (Element) configElem.detach();
					resultElem.addContent(configElem);
				}

				// obtem id do primeiro nível
				Element levelElem = gadElem.getChild("level");
				if (levelElem != null) {
					resultElem.setAttribute("first-level-id", levelElem.getAttributeValue("id"));
				}
			}

			if (url != null) {
				try {
					// The placeholder ${mge.session.id} is replaced with the HTTP session id. If
					// the request or session cannot be reached, the exception is printed and the
					// URL is sent unchanged.
					String mgeSession = ServiceContext.getCurrent().getHttpRequest().getSession().getId();
					if (mgeSession != null) {
						url = url.replace("${mge.session.id}", mgeSession);
					}
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
				resultElem.setAttribute("source", url);
			}

			ctx.getBodyElement().addContent(resultElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Picks the datasource registered in TSIDSU for the current user, preferring a row bound to
	 * this gadget over a user-wide one. The CASE column is 0 for a gadget-bound row and 1 when
	 * NUGDG is null, and ORDER BY 2 puts 0 first; only that first row is read. Returns null when
	 * the user has no row.
	 */
	private String getSpecificDatasource(JdbcWrapper jdbc, BigDecimal nuGadget) throws Exception {
		String specificDatasource = null;

		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql(" 		DATASOURCE, ");
		query.appendSql("       CASE WHEN NUGDG IS NULL THEN 1 ELSE 0 END ");
		query.appendSql(" FROM ");
		query.appendSql("       TSIDSU ");
		query.appendSql(" WHERE ");
		query.appendSql("       CODUSU = :CODUSU AND ");
		query.appendSql("       (NUGDG IS NULL OR NUGDG = :NUGDG) ");
		query.appendSql(" ORDER BY 2 ");
		query.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		query.setNamedParameter("NUGDG", nuGadget);

		ResultSet rs = query.executeQuery();
		if (rs.next()) {
			specificDatasource = rs.getString("DATASOURCE");
		}

		return specificDatasource;
	}

	private Element buildDataColumn(final Element col, final int columnIndex) {
		Element columnElem = new Element("column");
		columnElem.setAttribute("index", String.valueOf(columnIndex));
		columnElem.setAttribute("label", col.getAttributeValue("label"));
		columnElem.setAttribute("width", String.valueOf(150));
		columnElem.setAttribute("align", "right");
		columnElem.setAttribute("id", col.getAttributeValue("name"));
		columnElem.setAttribute("type",
				"C".equalsIgnoreCase(col.getAttributeValue("type")) ? "F" : col.getAttributeValue("type"));
		return columnElem;
	}

	/**
	 * Wraps one cell of a result row in an element named c plus the column index, holding a CDATA
	 * child named after the column id. Backslashes in the value are rewritten to {*}, so a\b is
	 * sent as a{*}b.
	 */
	private Element buildDataRow(final Element col, final int columnIndex, final Element linha) {
		String value = linha.getChildText(col.getAttributeValue("id"));
		if (value != null) {
			if (value.indexOf("\\") > -1) {
				value = value.replace("\\", "{*}");
			}
		}

		Element returnElem = new Element("c" + columnIndex);
		returnElem.addContent(XMLUtils.buildCDATAElement(col.getAttributeValue("id"), value));
		return returnElem;
	}

	/**
	 * Retorna, principalmente, os fields do nível solicitado
	 * 
	 * @throws MGEModelException
	 */
	public void resolveGadgetLevel(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// obtem XML de requisição
			Element reqElem = ctx.getRequestBody().getChild("parameters");

			// obtem parâmetros da requisição
			BigDecimal nuGadget = XMLUtils.getRequiredAttributeAsBigDecimal(reqElem, "NUGADGET");
			String levelID = XMLUtils.getRequiredAttributeAsString(reqElem, "LEVEL-ID");
			String levelPath = XMLUtils.getAttributeAsString(reqElem, "LEVEL-PATH");
			String gridIDToExport = XMLUtils.getAttributeAsString(reqElem, "GRID-ID-EXPORT");
			boolean replaceTag = XMLUtils.getAttributeAsBoolean(reqElem, "REPLACE-TAG");
			boolean flexVersion = XMLUtils.getAttributeAsBoolean(reqElem, "FLEX-VERSION");
			boolean appMode = XMLUtils.getAttributeAsBoolean(reqElem, "APPMODE");

			validaAutorizacao(nuGadget, jdbc);

			// valida permissao de acesso
			ValidadorAcessosCrud.checkGadgetAccess(nuGadget, ctx);

			// Attaches the gadget number and level id to the current operation recorded by
			// SnkFlightRecorder.
			SnkFlightRecorder.getSingleton().addOperationProperty("nugadget", nuGadget, "levelid", levelID);

			// obtem gadget
			String title;
			Element gadElem;
			if (nuGadget.intValue() < 0) {
				Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGadget, "UTF-8");
				// obtem gadget
				title = XMLUtils.getAttributeAsString(embeddedGadgetElement, "title");
				// Unlike getGadgetInfo, a gadget child is required here, and a database gadget
				// must have a CONFIG that decrypts. A level cannot be resolved for a gadget that
				// has only a URL.
				gadElem = XMLUtils.getRequiredChild(embeddedGadgetElement, "gadget");
			} else {
				// consulta gadget
				DynamicVO gadGetVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Gadget",
						new Object[] { nuGadget });

				// obtem gadget
				title = gadGetVO.asString("TITULO");
				SnkFlightRecorder.getSingleton().addOperationProperty("gadget-title", title, "@op.description",
						"[gadget] " + title);

				String config = DashboardDecriptUtils.dashboardDecript(gadGetVO.asClob("CONFIG"));
				if (config != null) {
					gadElem = XMLUtils.buildDocumentFromString(config).getRootElement();
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01635",
							new Exception(String.format(
									"Problema encontrado ao decriptografar componente de Bi numero: %s. Entre em contato com a Empresa Exemplo",
									gadGetVO.asLong("NUGDG"))));
				}
			}

			// resolve gadget
			GadgetResolver resolver = new GadgetResolver(gadElem, jdbc, title,
					getSpecificDatasource(jdbc, nuGadget), replaceTag, appMode);

			// seta call back para exportação de grid, conforme parãmetro que
			// define o ID da grid
			if (!StringUtils.isEmpty(gridIDToExport)) {
				// When GRID-ID-EXPORT is given, that grid id is passed to the resolver through
				// setGridExporterCallBack before resolution.
				resolver.setGridExporterCallBack(gridIDToExport);
			}

			Element resolvedElem = resolver.resolve(reqElem, levelID, levelPath, ctx);

			// remove o container
			if (flexVersion) {
				String resolvedStr = XMLUtils.elementToString(resolvedElem);
				if (resolvedStr.indexOf("</container>") > -1) {
					resolvedStr = resolvedStr.replaceAll("<\\s*container.*?>|</container>", "");

					resolvedElem = XMLUtils.buildDocumentFromString(resolvedStr).detachRootElement();
					XMLUtils.cleanElement(resolvedElem);
				}
			} else {
				String resolvedStr = XMLUtils.elementToString(resolvedElem);
				// Other clients instead get the whitespace between tags removed. A line break with
				// optional carriage returns and indentation between > and < is dropped, so ">\n
				// <" becomes "><". The text is parsed again so the response carries a fresh root
				// element.
				resolvedStr = resolvedStr.replaceAll(">(\\r)*\\n(\\s)*<", "><");
				resolvedElem = XMLUtils.buildDocumentFromString(resolvedStr).detachRootElement();
				XMLUtils.cleanElement(resolvedElem);
			}

			ctx.getBodyElement().addContent(resolvedElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the primary-key field names of an entity, named either directly or through the
	 * NOMEINSTANCIA of an Instancia row.
	 */
	public void getEntityMetadata(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// obtem nome da entidade
			Element entityElement = ctx.getRequestBody().getChild("entity");
			String entityName = XMLUtils.getAttributeAsString(entityElement, "name");
			// The name attribute wins; nuInstancia is read only when name is absent, and a request
			// with neither fails.
			if (entityName == null) {
				BigDecimal nuInstancia = XMLUtils.getAttributeAsBigDecimal(entityElement, "nuInstancia");
				if (nuInstancia == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01636",
							new MGEModelException("Deve-se informar o nome da entidade ou o número da entidade"));
				}

				// descobre o nome a partir do número da instancia
				DynamicVO instanciaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Instancia", nuInstancia);
				entityName = instanciaVO.asString("NOMEINSTANCIA");
			}

			Element entityMetadataElement = new Element("entity");
			entityMetadataElement.setAttribute("name", entityName);

			// One pkField element is added for each key member, in the order the entity key lists
			// them.
			Iterator ite = dwfFacade.getDAOInstance(entityName).getEntity().getEntityKey().getMembers().iterator();
			while (ite.hasNext()) {
				EntityKeyMember keyMember = (EntityKeyMember) ite.next();
				Element pkFieldElement = new Element("pkField");
				XMLUtils.setAttibuteValue(pkFieldElement, "name", keyMember.getFieldName());
				entityMetadataElement.addContent(pkFieldElement);
			}

			ctx.getBodyElement().addContent(entityMetadataElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the distinct non-null gadget categories of TSIGDG in alphabetical order, as category
	 * children.
	 */
	public void getGadgetCategories(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT CATEGORIA");
			sql.appendSql(" FROM TSIGDG");
			sql.appendSql(" WHERE CATEGORIA IS NOT NULL");
			sql.appendSql(" ORDER BY CATEGORIA");

			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("categories");
			while (rset.next()) {
				XMLUtils.addContentElement(categoriesElement, "category", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Describes the columns a gadget query would return, each with a one-letter type, by running
	 * the query for at most one row.
	 */
	public void getQueryFields(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		// The query text and datasource are read before the session opens, so a missing query
		// element fails before anything is opened.
		Element queryElement = ctx.getRequestBody().getChild("query");
		String query = XMLUtils.getRequiredContentAsString(queryElement);
		String dataSource = XMLUtils.getAttributeAsString(queryElement, "ds");

		try {
			hnd = JapeSession.open();

			// isDefaultDs decides between the main datasource and a named other datasource.
			if (DataSourceDescriptor.isDefaultDs(dataSource)) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			} else {
				jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dataSource);
			}

			// necessário para suportar o parâmetro "IN :STRING"
			StringBuffer buff = new StringBuffer();
			// Rewrites IN :PARAM into IN (:PARAM) so a list parameter becomes a parenthesized
			// placeholder; for example, WHERE COD IN :CODS becomes WHERE COD IN (:CODS).
			Matcher m = PATTERN_PARAM_IN.matcher(query);
			while (m.find()) {
				m.appendReplacement(buff, "IN ($1)");
			}
			m.appendTail(buff);

			// The parameter prefixes :@, :# and :$ are collapsed to a plain colon so all of them
			// become ordinary named parameters; :@DTINI becomes :DTINI.
			StringUtils.replaceString(":@", ":", buff, true);
			StringUtils.replaceString(":#", ":", buff, true);
			// Força o uso do nome dos tokens.
			StringUtils.replaceString(":$", ":", buff, true);
			query = buff.toString();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// Unset named parameters are bound as null and only one row is fetched, since only the
			// result metadata is needed.
			sql.setFillNamedParametersWithNull(true);
			sql.setMaxRows(1);

			// adiciona parâmetros nomeados a partir dos atributos do elemento
			// <defaultNamedParams/>
			Element namedParams = XMLUtils.getChild(queryElement, "defaultNamedParams");
			// Each attribute of defaultNamedParams becomes a named parameter, with its value
			// passed as a string.
			if (namedParams != null && namedParams.getAttributes() != null && namedParams.getAttributes().size() > 0) {
				for (Iterator it = namedParams.getAttributes().iterator(); it.hasNext();) {
					Attribute att = (Attribute) it.next();
					sql.setNamedParameter(att.getName(), att.getValue());
				}
			}

			// obtem metadados
			RowSet rowSet = RowSet.buildFromResultSet(sql.executeQuery());
			Collection/* <ColumnMetadata> */ columnsMetadata = rowSet.getColumnsMetadata();

			// Gera resposta
			Element fieldsElement = new Element("fields");
			for (Iterator it = columnsMetadata.iterator(); it.hasNext();) {
				RowSet.ColumnMetadata columnMetadata = (RowSet.ColumnMetadata) it.next();

				Element fieldElement = new Element("field");
				XMLUtils.setAttibuteValue(fieldElement, "name", columnMetadata.getName());

				String type;
				if (columnMetadata.getSqlType() == Types.DECIMAL) {
					if (columnMetadata.getScale() == 0) {
						type = "I";
					} else {
						type = "F";
					}
				} else if (columnMetadata.getSqlType() == Types.DATE) {
					type = "D";
				} else {
					type = "S";
				}

				XMLUtils.setAttibuteValue(fieldElement, "type", type);

				fieldsElement.addContent(fieldElement);
			}

			ctx.getBodyElement().addContent(fieldsElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes the client id as Base64 text directly into the response body.
	 */
	public void getClientID(final ServiceContext ctx) throws MGEModelException {
		try {
			// Retorna o clientID
			String clientId = null;
			SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
			clientId = patternInfo == null ? null : patternInfo.getClientId();
			// Valor default
			clientId = clientId != null ? clientId : DEFAULT_CLIENTID;
			// PadLeft com 0's
			clientId = org.apache.commons.lang.StringUtils.leftPad(clientId, 15, '0');
			// Codifica em Base64, sem quebras de linha
			byte[] bytesBase64 = clientId.getBytes();
			// The id is first left-padded with zeros to 15 characters by commons-lang, so 2271
			// becomes 000000000002271, and an id of 15 or more characters is left as is. It is
			// then encoded from its default-charset bytes, with any line breaks from the encoder
			// removed.
			String base64ClientID = Base64Impl.encode(bytesBase64).replaceAll("\\n", "").replaceAll("\\r", "");

			ctx.getBodyElement().addContent(base64ClientID);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Replaces the HTML5 package of a gadget with a zip already uploaded and kept in the HTTP
	 * session under the key given in chave.
	 */
	public void atualizarComponente(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The screen permission is checked after the session opens and before any request data
			// is read.
			MGEAuthorization.checkPermissionTela(GadgetBuilder);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// get param
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// get nugdg
			BigDecimal nugdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");

			// recuperando o arquivo do componente a partir do Session
			String chaveSessao = XMLUtils.getRequiredAttributeAsString(param, "chave");
			// The uploaded FileItem must already be in the HTTP session under chave. The whole zip
			// is read into memory and stored in HTML5 unchanged, together with the change time and
			// user.
			FileItem arquivoComponente = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);
			byte[] componentZip = arquivoComponente.get();
			// buscando classe Gadget
			PersistentLocalEntity entityGadGet = dwfEntityFacade.findEntityByPrimaryKey("Gadget",
					new Object[] { nugdg });
			DynamicVO gadGetVO = (DynamicVO) entityGadGet.getValueObject();
			gadGetVO.setProperty("HTML5", componentZip);
			gadGetVO.setProperty("DHALTER", TimeUtils.getNow());
			gadGetVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			entityGadGet.setValueObject((EntityVO) gadGetVO);
		} catch (Exception e) {
			// Rolls back the container transaction as well as rethrowing, so a failed update
			// leaves no partial change.
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replaces the CONFIG of a gadget with an uploaded XML or text file kept in the HTTP session
	 * under chave.
	 */
	public void atualizarXML(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			MGEAuthorization.checkPermissionTela("GadgetBuilder");
			// get param
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// get nugdg
			BigDecimal nugdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");

			String chaveSessao = XMLUtils.getRequiredAttributeAsString(param, "chave");

			FileItem arquivoComponente = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);

			// The content type must contain xml or plain; anything else, such as a zip, is
			// rejected before any parsing.
			if ((arquivoComponente.getContentType().indexOf("xml") < 0)
					&& (arquivoComponente.getContentType().indexOf("plain") < 0)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01637",
						new Exception("São permitidos apenas arquivos no formato XML ou TXT."));
			}

			// Validation runs before the session opens, so a rejected file never reaches the
			// entity.
			validateXML(arquivoComponente.getString());

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// buscando classe Gadget
			PersistentLocalEntity entityGadGet = dwfEntityFacade.findEntityByPrimaryKey("Gadget",
					new Object[] { nugdg });
			DynamicVO gadGetVO = (DynamicVO) entityGadGet.getValueObject();

			try {
				// Strict UTF-8 decoding serves only as a test: malformed bytes make the decoder
				// throw, and the file is then stored with the default string conversion of
				// FileItem instead of UTF-8.
				Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(arquivoComponente.get()));
				gadGetVO.setProperty("CONFIG", (arquivoComponente.getString("UTF-8")).toCharArray());
			} catch (Exception e) {
				gadGetVO.setProperty("CONFIG", arquivoComponente.getString().toCharArray());
			}

			gadGetVO.setProperty("DHALTER", TimeUtils.getNow());
			gadGetVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			entityGadGet.setValueObject((EntityVO) gadGetVO);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Rejects XML whose double-quoted values contain <, > or their entity forms. Comments and
	 * CDATA sections are removed first, so text inside them is not checked. Example: title="a<b"
	 * fails, while a comment holding "a<b" passes.
	 */
	public void validateXML(String xml) throws Exception {
		Pattern attrValue = Pattern.compile("\".*?\"");

		xml = xml.replaceAll("<!--.*?-->", "");
		xml = xml.replaceAll("<!\\[CDATA\\[.*?]]>", "");
		Matcher m = attrValue.matcher(xml);

		while (m.find()) {
			String attribute = m.group(0);
			// The error message escapes < and > again so the offending value is shown as text
			// rather than markup.
			if (attribute.contains("<") || attribute.contains("&lt;") || attribute.contains(">")
					|| attribute.contains("&gt;")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01638",
						new Exception("Não é permitido caracteres especiais em atributos do XML (ex: '&lt;' ou '&gt;').\n\n"
								+ attribute.replace("<", "&lt;").replace(">", "&gt;")));
			}

		}
	}

	/**
	 * Lists the .jsp and .html files inside the stored HTML5 zip of a gadget, so the user can
	 * choose an entry point.
	 */
	public void getEntryPoints(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// get param
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// get nugdg
			BigDecimal nugdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT HTML5");
			sql.appendSql(" FROM TSIGDG");
			sql.appendSql(" WHERE NUGDG = :NUGDG");
			sql.setNamedParameter("NUGDG", nugdg);

			ResultSet rset = sql.executeQuery();

			Element entryPoints = new Element("entryPoints");
			while (rset.next()) {
				Blob componentContent = rset.getBlob("HTML5");
				// A row with no package is an error; when no row is found at all, the empty
				// entryPoints element is returned.
				if (componentContent == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01639",
							new Exception("É necessário fazer upload do pacote HTML5 antes de selecionar um Ponto de Entrada."));
				} else {
					// Each row replaces the element rather than adding to it.
					entryPoints = getPackageFileNames(componentContent);
				}
			}

			ctx.getBodyElement().addContent(entryPoints);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Scans the zip entry names and joins every name containing .jsp or .html, each followed by a
	 * pipe, into the NAMES attribute. For example, index.html and app/main.jsp give
	 * index.html|app/main.jsp|, and no match gives an empty string.
	 */
	private Element getPackageFileNames(Blob html5packageBytes) throws SQLException, IOException {
		Element html5package = new Element("entryPoints");
		ZipInputStream zis = new ZipInputStream(html5packageBytes.getBinaryStream());

		String names = "";
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
			if (entry.getName().contains(".jsp") || entry.getName().contains(".html")) {
				names += entry.getName() + "|";
			}
		}

		html5package.setAttribute("NAMES", names);
		zis.close();

		return html5package;
	}

	/**
	 * Resolves a model zip under the Html5ComponenteModelo folder of the web application and
	 * stores the File in the HTTP session under sessionFilePath.
	 */
	public void downloadModelo(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			String modelo = XMLUtils.getRequiredAttributeAsString(params, "modelo");
			String fileServerPath = ctx.getServletContext().getRealPath("/");

			// The folder name is appended with or without a leading slash, depending on whether
			// the real path already ends in a separator.
			if (!fileServerPath.endsWith("/") && !fileServerPath.endsWith("\\")) {
				fileServerPath = fileServerPath.concat("/Html5ComponenteModelo/");
			} else {
				fileServerPath = fileServerPath.concat("Html5ComponenteModelo/");
			}

			File modelZipFile = new File(fileServerPath, modelo);
			String baseCanonicalPath = new File(fileServerPath).getCanonicalPath();
			// The canonical path must lie strictly inside the model folder, so a name such as
			// ../WEB-INF/web.xml, or an empty name that resolves to the folder itself, is
			// rejected.
			if (!modelZipFile.getCanonicalPath().startsWith(baseCanonicalPath + File.separator)) {
				throw new MGEModelException("Modelo inválido: " + modelo);
			}
			ctx.putHttpSessionAttribute("sessionFilePath", modelZipFile);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Puts the HTML5 zip of the gadget into the HTTP session as a SessionFile named after the
	 * gadget number, under the chave sent by the client.
	 */
	public void downloadComponente(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nugdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");

			DynamicVO instanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gadget", nugdg);

			if (instanciaVO.asBlob("HTML5") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01640",
						new Exception("Arquivo de componente HTML5 não encontrado"));
			}

			SessionFile sessionFile = SessionFile.createSessionFile(nugdg + "_html5Component.zip", "application/zip",
					instanciaVO.asBlob("HTML5"));
			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(XMLUtils.getAttributeAsString(param, "chave"), sessionFile);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Works like downloadComponente but for the CONFIG clob, which is encoded as UTF-8 into a .xml
	 * SessionFile; a null CONFIG is an error.
	 */
	public void downloadXML(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nugdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");

			DynamicVO instanciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gadget", nugdg);

			if (instanciaVO.asClob("CONFIG") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01641",
						new Exception("Componente vazio ou não encontrado"));
			}

			SessionFile sessionFile = SessionFile.createSessionFile(nugdg + "_component.xml", "application/xml",
					new String(instanciaVO.asClob("CONFIG")).getBytes("UTF-8"));
			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(XMLUtils.getAttributeAsString(param, "chave"), sessionFile);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the saved parameters of one BIA information of a gadget component.
	 */
	public void buscarParametrosBia(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuGdg");
			String idLvl = XMLUtils.getRequiredAttributeAsString(param, "idLvl");
			String idCmp = XMLUtils.getRequiredAttributeAsString(param, "idCmp");
			String idInfoBia = XMLUtils.getRequiredAttributeAsString(param, "idInfoBia");

			// The BIA info must still be present in the gadget definition before its stored
			// parameters are returned.
			validaBiaInfoPresentInGadgetXML(nuGdg, idLvl, idCmp, idInfoBia);

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT GBP.CHAVE, GBP.TIPO, GBP.VLRTXT, GBP.VLRDEC, GBP.VLRDAT");
			sql.appendSql(" FROM TSIGBP GBP");
			// Parameters are reached through the TSIGBI rows that match gadget, level, component
			// and BIA info id; the parameters of every matching row are returned.
			sql.appendSql(" WHERE CODGBI IN"
					+ " (SELECT CODGBI FROM TSIGBI GBI WHERE GBI.NUGDG = :NUGDG AND GBI.IDLVL = :IDLVL AND GBI.IDCMP = :IDCMP AND GBI.IDINFOBIA = :IDINFOBIA)");

			sql.setNamedParameter("NUGDG", nuGdg);
			sql.setNamedParameter("IDLVL", idLvl);
			sql.setNamedParameter("IDCMP", idCmp);
			sql.setNamedParameter("IDINFOBIA", idInfoBia);

			ResultSet rset = sql.executeQuery();

			Element biaParamsElement = new Element("bia-params");
			while (rset.next()) {
				Element biaParamElement = new Element("bia-param");

				XMLUtils.addContentElement(biaParamElement, "chave", rset.getString(1));

				String tipo = rset.getString(2);

				XMLUtils.addContentElement(biaParamElement, "type", tipo);

				String valor = null;

				// The value column depends on the type: T and any token type read VLRTXT, N reads
				// VLRDEC, D reads VLRDAT as formatted by EntityDAO, and any other type gets no
				// value.
				if ("T".equals(tipo) || tokensPerType.containsKey(tipo)) {
					valor = rset.getString("VLRTXT");
				} else if ("N".equals(tipo)) {
					valor = rset.getString("VLRDEC");
				} else if ("D".equals(tipo)) {
					valor = EntityDAO.getFieldAsString(rset.getTimestamp("VLRDAT"), 0, "H");
				}

				// se não houver valor associado, não deve apresenta-lo no html
				if (!StringUtils.isEmpty(valor)) {
					XMLUtils.addContentElement(biaParamElement, "value", valor);
				}

				biaParamsElement.addContent(biaParamElement);
			}

			ctx.getBodyElement().addContent(biaParamsElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the BIA info ids saved for one component of a level in a gadget. It has no catch, so
	 * exceptions propagate unchanged.
	 */
	public void getBiaInfosParametrizadas(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuGdg");
			String idLvl = XMLUtils.getRequiredAttributeAsString(param, "idLvl");
			String idCmp = XMLUtils.getRequiredAttributeAsString(param, "idCmp");

			Collection/* <DynamicVO> */ infosBiaColl = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("GadgetBiaInformacao", "this.NUGDG = ? AND this.IDLVL = ? AND this.IDCMP = ?",
							new Object[] { nuGdg, idLvl, idCmp }));

			Element biaInfoParametrizadasElem = new Element("bia-infos-parametrizadas");

			for (Iterator it = infosBiaColl.iterator(); it.hasNext();) {
				DynamicVO biaVO = (DynamicVO) it.next();
				Element biaInfoElement = new Element("bia-info");
				XMLUtils.addContentElement(biaInfoElement, "idInfoBia", biaVO.asString("IDINFOBIA"));
				biaInfoParametrizadasElem.addContent(biaInfoElement);
			}

			ctx.getBodyElement().addContent(biaInfoParametrizadasElem);

		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates or updates one BIA information and replaces all of its parameters, then hands the
	 * information to BiaHelper for asynchronous processing.
	 */
	public void salvarParametrosBia(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuGdg");
			String idLvl = XMLUtils.getRequiredAttributeAsString(params, "idLvl");
			String idCmp = XMLUtils.getRequiredAttributeAsString(params, "idCmp");
			String campoValor = XMLUtils.getRequiredAttributeAsString(params, "campoValor");
			String campoAgrup = XMLUtils.getAttributeAsString(params, "campoAgrup");
			String idInfoBia = XMLUtils.getRequiredAttributeAsString(params, "idInfoBia");
			String descrGbi = XMLUtils.getRequiredAttributeAsString(params, "descrGbi");

			// não deixa salvar se o XML já não estiver ciente da bia-info
			validaBiaInfoPresentInGadgetXML(nuGdg, idLvl, idCmp, idInfoBia);

			Collection/* <PersistentLocalEntity> */ infosBiaColl = dwfEntityFacade
					.findByDynamicFinder(new FinderWrapper("GadgetBiaInformacao",
							"this.NUGDG = ? AND this.IDLVL = ? AND this.IDCMP = ? AND this.IDINFOBIA = ?",
							new Object[] { nuGdg, idLvl, idCmp, idInfoBia }));

			DynamicVO infoBiaVO = null;
			// With no matching row, a new GadgetBiaInformacao is created from all the request
			// fields; an empty campoAgrup is stored as null.
			if (infosBiaColl.isEmpty()) {

				infoBiaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("GadgetBiaInformacao");
				infoBiaVO.setProperty("NUGDG", nuGdg);
				infoBiaVO.setProperty("IDLVL", idLvl);
				infoBiaVO.setProperty("IDCMP", idCmp);
				infoBiaVO.setProperty("DESCRGBI", descrGbi);
				infoBiaVO.setProperty("CAMPOVALOR", campoValor);
				infoBiaVO.setProperty("CAMPOAGRUP", StringUtils.getEmptyAsNull(campoAgrup));
				infoBiaVO.setProperty("IDINFOBIA", idInfoBia);
				infoBiaVO = (DynamicVO) dwfEntityFacade.createEntity("GadgetBiaInformacao", (EntityVO) infoBiaVO)
						.getValueObject();
			} else {
				// For an existing row only DESCRGBI is updated. Every TSIGBP parameter under its
				// CODGBI is deleted first, so the loop below recreates the full set. If several
				// rows match, only the first is used.
				PersistentLocalEntity infoBiaEntity = (PersistentLocalEntity) infosBiaColl.iterator().next();
				infoBiaVO = (DynamicVO) infoBiaEntity.getValueObject();

				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("DELETE FROM TSIGBP WHERE CODGBI = :CODGBI");

				sql.setNamedParameter("CODGBI", infoBiaVO.asBigDecimal("CODGBI"));
				sql.executeUpdate();

				infoBiaVO.setProperty("DESCRGBI", descrGbi);
				infoBiaEntity.setValueObject((EntityVO) infoBiaVO);
			}

			// CODGBI is read after the create or update, so a new row uses the key the created
			// entity returned.
			BigDecimal codGbi = infoBiaVO.asBigDecimal("CODGBI");

			List/* <Element> */ paramList = params.getChildren("param");
			List/* <DynamicVO> */ vos = new ArrayList();
			for (int i = 0; i < paramList.size(); i++) {
				Element param = (Element) paramList.get(i);
				String type = param.getAttributeValue("type");
				// Parameters of type PE are never stored.
				if (!"PE".equals(type)) {
					DynamicVO paramVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("GadgetBiaParametro");
					paramVO.setProperty("CODGBI", codGbi);
					paramVO.setProperty("TIPO", type);
					paramVO.setProperty("CHAVE", param.getAttributeValue("chave"));
					String value = param.getAttributeValue("value");
					// Token types store their fixed token text and ignore value. Other types are
					// stored only when value is not empty: T as text, D as a timestamp, and any
					// other type as a BigDecimal. A non-numeric value therefore fails and the
					// whole save rolls back.
					if (tokensPerType.containsKey(type)) {
						paramVO.setProperty("VLRTXT", tokensPerType.get(type));
					} else if (!StringUtils.isEmpty(value)) {
						if ("T".equals(type)) {
							paramVO.setProperty("VLRTXT", param.getAttributeValue("value"));
						} else if ("D".equals(type)) {
							paramVO.setProperty("VLRDAT",
									TimeUtils.buildTimestamp(param.getAttributeValue("value")));
						} else {
							paramVO.setProperty("VLRDEC", new BigDecimal((param.getAttributeValue("value"))));
						}
					}
					dwfEntityFacade.createEntity("GadgetBiaParametro", (EntityVO) paramVO);
				}
			}

			// Runs only after every parameter is created, and receives the saved information VO.
			BiaHelper.saveInformationWithAsyncTask(infoBiaVO);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Throws unless the gadget definition has a level with id idLvl, a direct child of that level
	 * with id idCmp, and a bia-info with id idInfoBia anywhere in the definition. All three
	 * failures report CORE_E01643 and ask the user to save the gadget.
	 */
	private void validaBiaInfoPresentInGadgetXML(final BigDecimal nuGdg, final String idLvl, final String idCmp,
			final String idInfoBia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element gadElem;
		if (nuGdg.intValue() < 0) {
			Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGdg, "UTF-8");
			// obtem gadget
			gadElem = XMLUtils.getRequiredChild(embeddedGadgetElement, "gadget");

		} else {
			// faz parse do XML do gadget
			DynamicVO gadGetVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gadget",
					new Object[] { nuGdg });

			String config = DashboardDecriptUtils.dashboardDecript(gadGetVO.asClob("CONFIG"));
			if (config == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01642",
						new Exception(String.format(
								"Problema encontrado ao decriptografar componente de Bi numero: %s. Entre em contato com a Empresa Exemplo",
								gadGetVO.asLong("NUGDG"))));
			}

			// Container wrappers are removed before parsing, as in the flex path of
			// resolveGadgetLevel, so levels and components are found without them.
			if (config.indexOf("</container>") > -1) {
				config = config.replaceAll("<\\s*container.*?>|</container>", "");
			}

			gadElem = XMLUtils.buildDocumentFromString(config).getRootElement();
		}

		// The first level in document order whose id equals idLvl is used.
		Element level = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//level", new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String id = XMLUtils.getAttributeAsString(elem, "id");
				return id != null && id.equals(idLvl);
			}
		});

		if (level == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01643",
					new MGEModelException("Salve as alterações no Gadget antes de continuar."));
		}

		// procura o componente entre os filhos diretos do nível
		Element componenteElem = null;
		// Only direct children are compared, so a component nested deeper under the level is not
		// found.
		for (Iterator ite = level.getChildren().iterator(); ite.hasNext();) {
			Element currElem = (Element) ite.next();
			String idCurrElem = currElem.getAttributeValue("id");
			if (idCmp.equals(idCurrElem)) {
				componenteElem = currElem;
				break;
			}
		}

		if (componenteElem == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01643",
					new MGEModelException("Salve as alterações no Gadget antes de continuar."));
		}

		// The bia-info is searched for in the whole definition, not only under the component.
		Element biaInfoElem = XMLUtils.SimpleXPath.selectSingleNode(gadElem, "//bia-info",
				new XMLUtils.SimpleXPath.Filter() {
			public boolean accept(Element elem) {
				String currIdInfoBia = XMLUtils.getAttributeAsString(elem, "id");
				return currIdInfoBia != null && currIdInfoBia.equals(idInfoBia);
			}
		});

		if (biaInfoElem == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01643",
					new MGEModelException("Salve as alterações no Gadget antes de continuar."));
		}

	}

	/**
	 * Reports whether a gadget passes the evo card validation of DashboardUtil. A validation
	 * exception becomes compativelEvoCard false, with its message in msgErro, instead of failing
	 * the call.
	 */
	public void verificacaoEvoCard(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nugdg");
			PersistentLocalEntity entityGadget = dwfEntityFacade.findEntityByPrimaryKey("Gadget",
					new Object[] { nuGdg });
			DynamicVO gadgetVO = (DynamicVO) entityGadget.getValueObject();

			Element gadgetInfo = new Element("gadgetInfo");
			try {
				DashboardUtil.getInstance().validarCartaoEvo(gadgetVO);
				gadgetInfo.setAttribute("compativelEvoCard", "true");

			} catch (Exception e) {
				gadgetInfo.setAttribute("compativelEvoCard", "false");
				gadgetInfo.setAttribute("msgErro", e.getMessage());
			}

			ctx.getBodyElement().addContent(gadgetInfo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Marks the current container transaction rollback-only before rethrowing, so the changes made
	 * in this call are discarded.
	 */
	private void throwsMGEExceptionRollingBack(final Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Exports the metadata of a dashboard as a zip and stores it in the HTTP session under a
	 * generated key, which is returned in chave.
	 */
	public void exportarMetadados(final ServiceContext ctx) throws Exception {
		SSDashboardExporter exporter = new SSDashboardExporter();
		JapeSession.SessionHandle hnd = null;
		try {
			Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal nuDsb = XMLUtils.getRequiredAttributeAsBigDecimal(paramElement, "nuDsb");
			hnd = JapeSession.open();
			JapeWrapper dashBoardDAO = JapeFactory.dao("Dashboard");

			DynamicVO dashBoardVO = dashBoardDAO.findByPK(new Object[] { nuDsb });

			// When the exporter returns null, nothing is added to the response.
			byte[] export = exporter.export(dashBoardVO);
			if (export != null) {

				ByteArrayOutputStream out = null;
				ZipOutputStream zip = null;
				try {
					out = new ByteArrayOutputStream();
					zip = new ZipOutputStream(out);
					ZipEntry dashMetadata = new ZipEntry("dashboardMetadata.xml");
					zip.putNextEntry(dashMetadata);
					InputStream templateStream = new ByteArrayInputStream(export);
					IOUtils.copy(templateStream, zip);
					out.flush();
					zip.closeEntry();
					// Closing the zip stream before toByteArray writes the end of the archive;
					// without it, the buffer read later would be incomplete.
					zip.close();
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (Exception e) {
						}
					}
				}

				String tituloDash = dashBoardVO.asString("TITULO");
				// The title becomes a file name: spaces turn into underscores, accents are
				// replaced and punctuation removed, then the result is lowercased and special
				// characters are removed.
				String tituloDashMod = StringUtils.removerCaracteresEspeciais(
						StringUtils.removePontuacao(StringUtils.replaceAccentuatedChars(StringUtils.replaceString(tituloDash," ","_"))).toLowerCase());
				
				String fileName = "metadata_" + tituloDashMod + ".zip";
				// A new key for each export keeps repeated exports in one session apart.
				String chave = "metadata_" + UIDGenerator.getNextID();
				byte[] dashZip = out.toByteArray();
				SessionFile sessionFile = SessionFile.createSessionFile(fileName, "application/zip", dashZip);

				ctx.putHttpSessionAttribute(chave, sessionFile);

				Element chaveElement = new Element("chave");
				chaveElement.setAttribute("valor", chave);
				ctx.getBodyElement().addContent(chaveElement);

			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Gadget authorization check through ASDXFev, keyed by the gadget number and the script domain
	 * of the current database connection.
	 */
	private void validaAutorizacao(BigDecimal nugdg, JdbcWrapper jdbc) throws Exception {

		// When ASDXFev is off, every gadget passes.
		if (!ASDXFev.isOn())
			return;

		String domain = jdbc.buildScriptDomain();

		ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.gadget, domain);

		if (!auth.is(nugdg.toString())) {

			new SafeException("Esta regra de negócio exige autorização pelo administrador do sistema! \n\n"
					+ " Código da regra: MODREGCENTRAL " + "\n" + " Base: " + domain);
		}

	}

}
