/*
 * Supplies a cube (pivot) viewer with what it needs to open a FormatadorRelatorio and stores that
 * viewer's per-user settings. buildCubeViewerInfo collects saved config, the report's SQL, field
 * metadata, criteria parameters and the date grouping into one map, and logs each load in
 * LogRelatorio. The other public methods keep XML text in the CONFIG field of ConfiguracaoRecurso
 * rows keyed by (key, "T", user id): date grouping, parameter and layout config, and named view
 * elements ("visions") that are added, replaced, removed, flagged as last used or listed. Each
 * public business method opens its own JapeSession and closes it in finally, and most of them mark
 * the container transaction for rollback when they fail. The inner MetadataProvider gives
 * MGEQueryBuilder the user's filter and cached field lookups.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.crudlisteners.FormatadorRelatorioCRUDListener;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.FormatadorRelatorioVO;
import br.com.meldaria.modelcore.report.MGECriteriaParameter;
import br.com.meldaria.modelcore.util.CentralCertificacaoRelatorios;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEQueryBuilder;
import br.com.meldaria.modelcore.util.MGEReportBuilder.MGECampoRelatorioWrapper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SecureXmlParserFactory;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class CubeViewerBean implements SessionBean {
	private static final long serialVersionUID = -2812014773410838262L;

	/**
	 * Given by the container through setSessionContext; the write methods use it to mark the
	 * transaction rollback-only on failure.
	 */
	private SessionContext sessionContext;

	/**
	 * Suffix appended to the one-character date grouping code when optimization is on:
	 * changeDateGrouper("M", true) stores "MO", which buildCubeViewerInfo reads back as type "M"
	 * with optimize true.
	 */
	private final static String LETTER_OPTIMIZE = "O";

	/**
	 * Name of the character/clob column that holds the config text in ConfiguracaoRecurso rows.
	 */
	private static final String CONFIG_FIELD_NAME = "CONFIG";
	/**
	 * pattern usado para obter o valor do agrupamento de data configurado
	 * no cubo (WrapTo=X)
	 */
	private final static Pattern CUBE_GROUPING_DATE_PATTERN = Pattern
			.compile("WrapTo=(.)", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Builds the viewer map with at most one of strConfig (user layout) or strGenericView (report
	 * default layout), plus fieldMetaData, query and params when codRel is given, and always
	 * dateGroupingType (a Character) and dateGroupingOptimize (a Boolean).
	 */
	public Map buildCubeViewerInfo(AuthenticationInfo auth, BigDecimal codRel,
			String parameterResourceID, String configResourceID,
			String dateGroupingResourceID) throws MGEModelException {
		SessionHandle hnd = null;
		Map info = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal codUsu = auth.getUserID();
			info = new HashMap();

			String dateGroupingType = null;
			boolean dateGroupingOptimize = false;
			// Config de date grouping
			DynamicVO configVO;
			// The saved date grouping choice is read first so that it takes priority over the
			// WrapTo value in PARAMSGEN, which is only consulted below if this gives nothing.
			configVO = ConfigUtils.getConfigAsVO(entityFacade, codUsu,
					dateGroupingResourceID, false);
			if (configVO != null) {
				char[] dateGroupingChars = configVO.asClob(CONFIG_FIELD_NAME);
				if (dateGroupingChars != null) {
					String strConfig = new String(dateGroupingChars);
					// The first character is the grouping type and the rest is the optimize
					// marker: "DO" gives "D" and true, while "D" leaves an empty remainder and
					// gives false.
					dateGroupingType = strConfig.substring(0, 1);
					String strOptimize = strConfig.substring(1);
					dateGroupingOptimize = LETTER_OPTIMIZE.equals(strOptimize) ? true
							: false;
				}
			}

			// Pega o config do cubo do Wrapper (ConfiguracaoRecurso)
			configVO = ConfigUtils.getConfigAsVO(entityFacade,
					auth.getUserID(), configResourceID, true);

			// The user's own cube config wins, and the report's LAYOUTSW blob is read only when
			// the user has none, so the client gets a personal layout or the default, never both.
			if (configVO != null) {
				char[] config = configVO.asClob(CONFIG_FIELD_NAME);
				if (config != null)
					info.put("strConfig", new String(config));
			} else {
				// Caso não for o wrapper
				if (codRel != null) {
					DynamicVO cuboVO = (DynamicVO) entityFacade
							.findEntityByPrimaryKeyAsVO("FormatadorRelatorio",
									new Object[] { codRel });
					byte[] bytesConfig = cuboVO.asBlob("LAYOUTSW");
					if (bytesConfig != null)
						info.put("strGenericView", new String(bytesConfig,
								StandardCharsets.ISO_8859_1));
				}
			}
			// Without codRel, the map carries only the layout and date grouping, and nothing is
			// logged.
			if (codRel != null) {
				DynamicVO vo = (DynamicVO) entityFacade
						.findEntityByPrimaryKeyAsVO("FormatadorRelatorio",
								new Object[] { codRel });
				MetadataProvider mp = new MetadataProvider(auth);
				// A null filter makes MetadataProvider fall back to the report's FILTROS, while a
				// saved but empty filter replaces it with "".
				mp.setUserFilter(getUserFilter(entityFacade, codUsu,
						vo.asString("TIPO"), codRel));

				MGEQueryBuilder queryBuilder = new MGEQueryBuilder(mp);

				FormatadorRelatorioVO relatorioVO = (FormatadorRelatorioVO) vo
						.wrapInterface(FormatadorRelatorioVO.class);

				// The grouping type reaches the SQL only in optimized mode; otherwise it is only
				// reported back in the result map.
				if (dateGroupingOptimize)
					queryBuilder.setDateGroupingType(dateGroupingType);

				// TODO VER O FILTRO DE ACORDO COM A EXPRESSAO
				Map<String, Object> sqlInfoMap = queryBuilder
						.buildSQLWithExtraParams(relatorioVO, false);
				StringBuffer bufferSQL = (StringBuffer) sqlInfoMap.get("sql");
				// This rewritten query is both returned to the client and written to the view log.
				String query = CentralCertificacaoRelatorios
						.replaceQuery(bufferSQL.toString());
				List<Map<String, String>> fieldMetaData = (List<Map<String, String>>) sqlInfoMap
						.get("fieldMetaData");

				// Keyed by parameter label. The value is null when the user has no saved parameter
				// row, and then no "value" entries are added.
				Map<String, String> lastValue = getLastParamValues(
						entityFacade, auth.getUserID(), parameterResourceID);
				ArrayList<Map<String, String>> paramsCollection = new ArrayList();
				String tipoCubo = relatorioVO.getTIPO();

				// Pattern que define o campo descrição (:descricao:)
				Pattern descrCampoPattern = Pattern.compile("\\:([^:]+)\\:");
				// mp.params is only ever filled through putAllCriteriaParams, so this loop reads
				// whatever the SQL build above handed to the provider.
				for (MGECriteriaParameter param : mp.params) {
					Map<String, String> paramMap = new HashMap();
					// The related expression is both the label the client shows and the key used
					// to match saved values.
					String label = param.getRelatedExpression();
					paramMap.put("type",
							MGECriteriaParameter.getStrType(param.getType()));
					paramMap.put("label", label);
					paramMap.put("literalExpression", param.getLiteral());

					// Extra params are copied after type, label and literalExpression, so they can
					// overwrite them, but "value" and "isRequired" are written afterwards and
					// always win.
					if (param.hasExtraParams()) {
						for (Map.Entry<String, String> entry : param
								.getExtraParams().entrySet()) {
							paramMap.put(entry.getKey(), entry.getValue());
						}
					}
					if (lastValue != null && lastValue.containsKey(label))
						paramMap.put("value", lastValue.get(label));
					paramMap.put("isRequired",
							String.valueOf(param.isRequired()));
					// The map is added before "digitos" may be put, which still works because the
					// list holds the same map reference.
					paramsCollection.add(paramMap);

					// Para parâmetros do tipo número, como estes não possuem
					// valores default, para apresentação dos campos
					// deve-se incluir a configuração dos dígitos
					Matcher matcher = descrCampoPattern.matcher(param
							.getRelatedExpression());
					// For an expression such as ":Valor:", group(1) is "Valor", the field
					// description looked up below.
					if (matcher.find()) {
						// Recuperar a descrição do campo
						String descrCampo = matcher.group(1);
						MGECampoRelatorioWrapper campoRelatorioWrapper = mp
								.getCampoRelatorioByDescricao(tipoCubo,
										descrCampo);
						// The lookup is cached by upper-cased description inside MetadataProvider.
						// The type matches when it is one of the characters $, - or F.
						if (campoRelatorioWrapper != null
								&& "$-F".indexOf(campoRelatorioWrapper
										.getCampoRelatorioVO().getTIPO()) > -1) {
							// Tipo Numérico, então adicionar o parâmetro de
							// dígitos
							paramMap.put("digitos", "2");
						}
					}
				}

				// WrapTo is read from PARAMSGEN only when the user saved no grouping: a PARAMSGEN
				// containing "WrapTo=M" yields "M", taking just the single character after '='.
				if (dateGroupingType == null) {
					String paramsGen = (String) ((DynamicVO) relatorioVO)
							.asString("PARAMSGEN");
					if (paramsGen != null) {
						Matcher matcher = CUBE_GROUPING_DATE_PATTERN
								.matcher(paramsGen);
						if (matcher.find())
							dateGroupingType = matcher.group(1);
					}
				}

				info.put("fieldMetaData", fieldMetaData);
				info.put("query", query);
				info.put("params", paramsCollection);
				
				// Runs inside this method's session, so a failure while logging ends the whole
				// call through the catch below.
				this.gravarQtdVisualizacoes(codRel, codUsu, query);
			}
			// Falls back to "D" when neither a user setting nor PARAMSGEN gave a type, which is
			// always the case when codRel is null, since PARAMSGEN is only read inside that
			// branch.
			if (StringUtils.getEmptyAsNull(dateGroupingType) == null)
				dateGroupingType = "D";
			// Only the first character is kept, stored as a Character.
			info.put("dateGroupingType", dateGroupingType.charAt(0));
			info.put("dateGroupingOptimize", dateGroupingOptimize);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return info;
	}
	
	/**
	 * Inserts one LogRelatorio row of TIPO "V" with the report number, user, current time and
	 * query text. It opens no session of its own and relies on the caller's, and its exceptions
	 * propagate to the caller.
	 */
	private void gravarQtdVisualizacoes(BigDecimal nuRel, 
										BigDecimal codUsu, 
										String consulta) throws Exception {
		
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO logRelatorioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRelatorio");
		
		logRelatorioVO.setProperty("TIPO", "V");
		logRelatorioVO.setProperty("NUREL", nuRel);
		logRelatorioVO.setProperty("DTALTER", TimeUtils.getNow());
		logRelatorioVO.setProperty("CONSULTA", consulta);
		logRelatorioVO.setProperty("CODUSU", codUsu);
		logRelatorioVO.setProperty("CLASSNAME", "SANKHYAW");
		
		dwfFacade.createEntity("LogRelatorio", (EntityVO) logRelatorioVO);
		
	}

	/**
	 * Stores the grouping code, plus "O" when optimized, as the user's config. buildCubeViewerInfo
	 * treats only the first character as the type and optimizes only when the remainder is exactly
	 * "O", so dateGrouper must be one character.
	 */
	public void changeDateGrouper(BigDecimal codUsu, String dateGrouper,
			boolean optimize, String dateGroupResourceID)
			throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			String strConfig = dateGrouper;
			if (optimize)
				strConfig += LETTER_OPTIMIZE;

			ConfigUtils.salvarConfig(entityFacade, codUsu, dateGroupResourceID,
					strConfig);
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The lifecycle callbacks are empty because the bean keeps no state apart from sessionContext.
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
	 * Writes the report's shared default layout into LAYOUTSW, but only for users whose loaded
	 * ACESSOCUBO rights contain "A".
	 */
	public void saveGenericPerspective(AuthenticationInfo auth,
			BigDecimal codRel, Element config) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			String strConfig = getConfigStr(config);
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity = entityFacade
					.findEntityByPrimaryKey("FormatadorRelatorio",
							new Object[] { codRel });
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			// Verifica se o usuário possui permissão para salvar o cubo por
			// padrão
			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				jdbc.openSession();
				FormatadorRelatorioCRUDListener.carregaAcessosIntoVO(vo, jdbc,
						auth.getUserID(), auth.getGroupID());
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			// A null ACESSOCUBO is treated as empty, so it denies the change.
			if (StringUtils.getNullAsEmpty(vo.asString("ACESSOCUBO")).indexOf(
					"A") < 0) {
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, "CORE_E01000",
								new MGEModelException(
										"Você não possui permissão para alterar este cubo.\nPara criar o layout padrão é necessário ter permissão de alteração ao cubo."));
			}

			// Persisted through setValueObject only after the permission check passes.
			vo.setProperty("LAYOUTSW", strConfig.getBytes());
			entity.setValueObject((EntityVO) vo);
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Upserts the ConfiguracaoRecurso row (configResourceID, "T", user): on FinderException a row
	 * with default values is created. When config is null, the call only makes sure the row exists
	 * and leaves any existing CONFIG untouched.
	 */
	public void saveUserConfig(AuthenticationInfo auth,
			String configResourceID, Element config) throws MGEModelException {
		SessionHandle hnd = null;
		PersistentLocalEntity entity;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			try {
				entity = entityFacade.findEntityByPrimaryKey(
						"ConfiguracaoRecurso", new Object[] {
								configResourceID, "T", auth.getUserID() });
			} catch (FinderException fe) {
				vo = (DynamicVO) entityFacade
						.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", configResourceID);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", auth.getUserID());
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}
			if (config != null) {
				vo = (DynamicVO) entity.getValueObject();
				String strConfig = getConfigStr(config);
				vo.setProperty("CONFIG", strConfig.toCharArray());
				entity.setValueObject((EntityVO) vo);
			}
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves one view into the user's per-cube config, whose key is key + "_" + codRel ("cubo" and
	 * "12" give "cubo_12"). If the row exists, the first view of config is merged into the stored
	 * document, replacing the stored view with the same name; otherwise a new row is created
	 * holding config as sent.
	 */
	public void saveCubeVision(AuthenticationInfo auth, String key,
			String codRel, Element config) throws MGEModelException {
		SessionHandle hnd = null;
		PersistentLocalEntity entity;
		boolean isUpdate = false;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			String finalKey = key + "_" + codRel;
			try {
				// try the update first
				entity = entityFacade.findEntityByPrimaryKey(
						"ConfiguracaoRecurso", new Object[] { finalKey, "T",
								auth.getUserID() });
				isUpdate = true;
				vo = (DynamicVO) entity.getValueObject();
				// The update path serializes the incoming DOM with getStringFromElement, while the
				// new-row path below uses getConfigStr.
				String elementString = getStringFromElement(config);
				Document oldConfigDocument = XMLUtils
						.buildDocumentFromString(new String((char[]) vo
								.getProperty("CONFIG")));

				Document newConfigDocument = XMLUtils
						.buildDocumentFromString(elementString);
				// ".//view/" picks the first view element of the incoming config, and its name
				// decides which stored view is replaced.
				String newViewName = ((org.jdom.Element) XMLUtils.SimpleXPath
						.selectSingleNode(newConfigDocument.getRootElement(),
								".//view/")).getAttributeValue("name");
				String newViewOrder = ((org.jdom.Element) XMLUtils.SimpleXPath
						.selectSingleNode(newConfigDocument.getRootElement(),
								".//view/")).getAttributeValue("order");

				org.jdom.Element viewToSave = (org.jdom.Element) XMLUtils.SimpleXPath
						.selectSingleNode(newConfigDocument.getRootElement(),
								".//view/");

				// resolve the order to save the vision
				newViewOrder = resolveViewOrder(oldConfigDocument
						.getRootElement());

				// The order is always recomputed as the highest stored order plus one, so a view
				// that replaces another also takes a new order: stored orders 0, 1 and 3 give "4".
				org.jdom.Element viewToUpdate = findViewToUpdate(
						oldConfigDocument.getRootElement(), newViewName);
				// An unnamed view is labeled with its new order, for example "seleção número: 4".
				String emptyViewName = "seleção número: " + newViewOrder;
				// rename the view by the name in vision element
				if (StringUtils.getEmptyAsNull(newViewName) == null) {
					viewToSave.setAttribute("name", emptyViewName);
				}
				viewToSave.setAttribute("order", newViewOrder);

				// Only the first stored view with the same name is removed. detach() is needed
				// because viewToSave still belongs to newConfigDocument, and JDOM refuses to add
				// an element that has a parent.
				if (viewToUpdate != null) {
					oldConfigDocument.getRootElement().removeContent(
							viewToUpdate);
					oldConfigDocument.getRootElement().addContent(
							viewToSave.detach());
				} else
					oldConfigDocument.getRootElement().addContent(
							viewToSave.detach());

				String stringConfig = XMLUtils.elementToString(oldConfigDocument
						.getRootElement());
				// Copies the text into a char[] because CONFIG is stored as characters; the result
				// equals toCharArray().
				char[] configDoc = new char[stringConfig.length()];
				stringConfig.getChars(0, stringConfig.length(), configDoc, 0);
				vo.setProperty("CONFIG", configDoc);
			} catch (FinderException fe) {
				vo = (DynamicVO) entityFacade
						.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", finalKey);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", auth.getUserID());
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}
			if (config != null) {
				// On first save an unnamed view is labeled "seleção número: 0" and no order
				// attribute is added. On update, vo already holds the merged CONFIG from above.
				if (!isUpdate) {
					vo = (DynamicVO) entity.getValueObject();
					String strConfig = getConfigStr(config);
					Document newConfigDocument = XMLUtils
							.buildDocumentFromString(strConfig);
					String newViewName = ((org.jdom.Element) XMLUtils.SimpleXPath
							.selectSingleNode(newConfigDocument
									.getRootElement(), ".//view/"))
							.getAttributeValue("name");
					org.jdom.Element viewToSave = (org.jdom.Element) XMLUtils.SimpleXPath
							.selectSingleNode(newConfigDocument
									.getRootElement(), ".//view/");
					if (StringUtils.getEmptyAsNull(newViewName) == null) {
						viewToSave.setAttribute("name", "seleção número: 0");
					}
					strConfig = XMLUtils.elementToString(newConfigDocument
							.getRootElement());
					vo.setProperty("CONFIG", strConfig.toCharArray());
				}
				// Both paths persist here: until this call, the update path had changed vo only in
				// memory.
				entity.setValueObject((EntityVO) vo);
			}
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one more than the highest numeric order among the stored views, or "0" when there
	 * are none. A missing or non-numeric order counts as 0, so orders "2" and "x" give 0 and 2,
	 * and the result is "3".
	 */
	private String resolveViewOrder(org.jdom.Element rootElement) {
		String newOrder = null;

		List<Integer> orderList = new ArrayList();

		List<org.jdom.Element> viewsList = (List<org.jdom.Element>) XMLUtils.SimpleXPath
				.selectNodes(rootElement, ".//view/");

		for (org.jdom.Element element : viewsList) {
			int order = 0;
			try {
				order = element.getAttribute("order").getIntValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			orderList.add(new Integer(order));
		}
		Collections.sort(orderList);

		int lastOrderInt = 0;
		int newOrderInt = 0;
		if (!orderList.isEmpty()) {
			lastOrderInt = orderList.get(orderList.size() - 1).intValue();
			newOrderInt = lastOrderInt + 1;

			newOrder = new Integer(newOrderInt).toString();
		} else {
			newOrder = "0";
		}
		return newOrder;

	}

	/**
	 * Removes every stored view whose name equals vision and writes the document back. If the user
	 * has no row for key + "_" + codRel, nothing happens.
	 */
	public void removeCubeVision(AuthenticationInfo authinfo, String key,
			String codRel, String vision) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			String finalKey = key + "_" + codRel;
			try {
				PersistentLocalEntity entity = entityFacade
						.findEntityByPrimaryKey("ConfiguracaoRecurso",
								new Object[] { finalKey, "T",
										authinfo.getUserID() });
				vo = (DynamicVO) entity.getValueObject();
				Document doc = XMLUtils.buildDocumentFromString(new String(
						(char[]) vo.getProperty("CONFIG")));
				List<org.jdom.Element> viewsElements = (List<org.jdom.Element>) XMLUtils.SimpleXPath
						.selectNodes(doc.getRootElement(), ".//view/");
				for (Iterator iterator = viewsElements.iterator(); iterator
						.hasNext();) {
					org.jdom.Element element = (org.jdom.Element) iterator
							.next();
					if (vision.equals(element.getAttributeValue("name"))) {
						doc.getRootElement().removeContent(element);
					}
				}
				vo.setProperty("CONFIG", XMLUtils.documentToString(doc)
						.toCharArray());
				entity.setValueObject((EntityVO) vo);
			} catch (FinderException fe) {
			}
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets isLast="true" on every view named visionName and "false" on all others. A missing row
	 * is ignored, and other errors are registered under CORE_E01001 while the method still returns
	 * normally, without a rollback.
	 */
	public void setLastUsedVision(String configKey, String visionName,
			BigDecimal codUsu) {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			try {
				PersistentLocalEntity entity = entityFacade
						.findEntityByPrimaryKey("ConfiguracaoRecurso",
								new Object[] { configKey, "T", codUsu });
				vo = (DynamicVO) entity.getValueObject();
				Document oldConfigDocument = XMLUtils
						.buildDocumentFromString(new String((char[]) vo
								.getProperty("CONFIG")));
				List<org.jdom.Element> viewsList = (List<org.jdom.Element>) XMLUtils.SimpleXPath
						.selectNodes(oldConfigDocument.getRootElement(),
								".//view/");
				for (org.jdom.Element element : viewsList) {
					if (visionName.equals(element.getAttribute("name")
							.getValue()))
						element.setAttribute("isLast", "true");
					else
						element.setAttribute("isLast", "false");
				}

				String stringConfig = XMLUtils.elementToString(oldConfigDocument
						.getRootElement());
				char[] configDoc = new char[stringConfig.length()];
				stringConfig.getChars(0, stringConfig.length(), configDoc, 0);
				vo.setProperty("CONFIG", configDoc);
				entity.setValueObject((EntityVO) vo);
			} catch (FinderException e) {
			}
		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError
					.registry(TSLevel.ERROR, "CORE_E01001",
							new MGEModelException(e.getMessage()));
			modelException.initCause(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the views of the user's per-cube config, or null when no row exists for key + "_" +
	 * codRel.
	 */
	public Map<String, List<Map<String, String>>> getVisionslist(
			AuthenticationInfo authinfo, String key, String codRel)
			throws MGEModelException {
		SessionHandle hnd = null;
		Map<String, List<Map<String, String>>> viewsData = null;
		try {
			hnd = JapeSession.open();
			String finalKey = key + "_" + codRel;
			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory
						.getDWFFacade().findEntityByPrimaryKeyAsVO(
								"ConfiguracaoRecurso",
								new Object[] { finalKey, "T",
										authinfo.getUserID() });
				Document doc = XMLUtils.buildDocumentFromString(new String(
						(char[]) confVO.getProperty("CONFIG")));
				viewsData = getMapDataFromDocument(doc);
			} catch (FinderException fe) {
			}
		} catch (Exception e) {
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return viewsData;
	}

	/**
	 * Maps each view to a list of its field elements' attributes. The last-used view's key gets
	 * "_true" appended (view "Resumo" becomes "Resumo_true"), and views sharing a name overwrite
	 * each other, so the last one wins.
	 */
	private Map<String, List<Map<String, String>>> getMapDataFromDocument(
			Document doc) {
		Map<String, List<Map<String, String>>> allViewsData = new HashMap();
		List<org.jdom.Element> viewsElements = (List<org.jdom.Element>) XMLUtils.SimpleXPath
				.selectNodes(doc.getRootElement(), ".//view/");

		for (org.jdom.Element element : viewsElements) {
			List<Map<String, String>> viewData = new ArrayList();
			List<org.jdom.Element> fieldElements = (List<org.jdom.Element>) XMLUtils.SimpleXPath
					.selectNodes(element, ".//field/");
			for (org.jdom.Element fieldElement : fieldElements) {
				Map<String, String> fieldData = new HashMap();
				for (Iterator iterator = fieldElement.getAttributes().iterator(); iterator
						.hasNext();) {
					Attribute attr = (Attribute) iterator.next();
					fieldData.put(attr.getName(), attr.getValue());
				}
				viewData.add(fieldData);
			}
			String isLast = element.getAttributeValue("isLast");
			String viewName = null;
			if ("true".equals(isLast))
				viewName = element.getAttributeValue("name") + "_"
						+ element.getAttributeValue("isLast");
			else
				viewName = element.getAttributeValue("name");
			allViewsData.put(viewName, viewData);
		}

		return allViewsData;
	}

	/**
	 * Returns the first view whose name equals viewName, or null when none matches.
	 */
	private org.jdom.Element findViewToUpdate(
			org.jdom.Element configElement, String viewName) {

		org.jdom.Element viewToUpdate = null;

		List<org.jdom.Element> viewsList = (List<org.jdom.Element>) XMLUtils.SimpleXPath
				.selectNodes(configElement, ".//view/");

		for (org.jdom.Element element : viewsList) {
			if (viewName.equals(element.getAttribute("name").getValue())) {
				viewToUpdate = element;
				break;
			}
		}
		return viewToUpdate;
	}

	/**
	 * Serializes a DOM element with default transformer settings. On a transform failure it prints
	 * the stack trace and returns null.
	 */
	private String getStringFromElement(Element doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = SecureXmlParserFactory
					.newTransformerFactory();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Called by the container; the write methods need it before they can mark a rollback.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		sessionContext = ctx;
	}

	/**
	 * Reads the user's saved parameter XML and maps each root-level "param" child's text to its
	 * value attribute, so a repeated label keeps its last value. It returns null when no row
	 * exists and an empty map when the row has no params.
	 */
	private Map<String, String> getLastParamValues(EntityFacade entityFacade,
			BigDecimal userID, String resourceID) throws Exception {
		Map<String, String> lastValue = null;
		try {
			DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
					"ConfiguracaoRecurso", new Object[] { resourceID, "T",
							userID });
			lastValue = new HashMap();
			SAXBuilder saxBuilder = new SAXBuilder();
			// Evita a resolução de entidades externas no XML armazenado
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document config = saxBuilder.build(new InputSource(
					new CharArrayReader(vo.asClob("CONFIG"))));
			for (org.jdom.Element paramElem : (List<org.jdom.Element>) config
					.getRootElement().getChildren("param")) {
				String label = paramElem.getText();
				String value = paramElem.getAttributeValue("value");
				lastValue.put(label, value);
			}
		} catch (FinderException e) {
		}
		return lastValue;
	}

	/**
	 * Returns null when the user has no filter config for this cube, which lets the report's
	 * FILTROS apply, and "" when the row exists but CONFIG is null, which replaces FILTROS with an
	 * empty filter.
	 */
	private String getUserFilter(EntityFacade entityFacade, BigDecimal codUsu,
			String tipo, BigDecimal codRel) throws Exception {
		String userFilter = null;
		String expressaoResourceID = MGEQueryBuilder
				.getResourceIdExpressaoFiltroCubo(codRel, tipo);
		DynamicVO configVO = ConfigUtils.getConfigAsVO(entityFacade, codUsu,
				expressaoResourceID, false);
		if (configVO != null) {
			char[] config = configVO.asClob(CONFIG_FIELD_NAME);
			if (config != null)
				userFilter = new String(config);
			else
				userFilter = "";
		}
		return userFilter;
	}

	/**
	 * Writes the DOM with ISO-8859-1 output encoding and decodes the bytes with the same charset,
	 * so each byte maps back to one character.
	 */
	private String getConfigStr(Element config) throws TransformerException,
			IOException {
		DOMSource source = new DOMSource(config);
		ByteArrayOutputStream outputStream = null;
		Transformer transForm = getTransformer();
		String strConfig = "";
		try {
			outputStream = new ByteArrayOutputStream();
			StreamResult myOutput = new StreamResult(outputStream);
			transForm.transform(source, myOutput);
			strConfig = new String(outputStream.toByteArray(),
					StandardCharsets.ISO_8859_1);
		} finally {
			outputStream.close();
		}
		return strConfig;
	}

	/**
	 * Builds a fresh transformer on each call, so no transformer state is shared between requests.
	 */
	private Transformer getTransformer() throws TransformerConfigurationException {
		TransformerFactory transformerFactory = SecureXmlParserFactory
				.newTransformerFactory();
		Transformer transForm = transformerFactory.newTransformer();
		transForm.setOutputProperty(OutputKeys.ENCODING,
				StandardCharsets.ISO_8859_1.name());
		return transForm;
	}

	/**
	 * Built anew in each buildCubeViewerInfo call, so its parameter list, user filter and field
	 * cache are never shared between requests.
	 */
	private class MetadataProvider implements MGEQueryBuilder.ReportMetaDataProvider {
		/**
		 * Created on first lookup and keyed only by the upper-cased description, so "valor" and
		 * "VALOR" share an entry. Failed lookups are not cached and are retried each time.
		 */
		Map cacheCamposRelatorio;

		private ArrayList<MGECriteriaParameter> params;

		private AuthenticationInfo authenticationInfo;

		private String userFilter;

		public MetadataProvider(AuthenticationInfo auth) {
			this.authenticationInfo = auth;
		}

		public AuthenticationInfo getAuthInfo() {
			return authenticationInfo;
		}

		@Override
		public MGECampoRelatorioWrapper getCampoRelatorioByDescricao(
				String programa, String descricao) throws Exception {
			if (cacheCamposRelatorio == null)
				cacheCamposRelatorio = new HashMap();
			MGECampoRelatorioWrapper campoWrapper = ((MGECampoRelatorioWrapper) cacheCamposRelatorio
					.get(descricao.toUpperCase()));
			if (campoWrapper == null) {
				campoWrapper = MGEQueryBuilder.loadCampoRelatorio(programa,
						descricao);
				if (campoWrapper != null)
					cacheCamposRelatorio.put(descricao.toUpperCase(),
							campoWrapper);
			}
			return campoWrapper;
		}

		@Override
		public String normalizeFieldName(String originalName,
				boolean isCustomReport) {
			// Keeps at most the first 30 characters: a 35-character name is cut to 30, while
			// shorter names come back unchanged and isCustomReport is ignored.
			StringBuffer buf = new StringBuffer(originalName);
			return buf.substring(0, Math.min(buf.length(), 30));
		}

		@Override
		public String getFilterExpression(FormatadorRelatorioVO vo) {
			// Any non-null user filter, "" included, replaces the report's own FILTROS.
			return userFilter == null ? vo.getFILTROS() : userFilter;
		}

		@Override
		public boolean useLiteralDateAsParameter() {
			return false;
		}

		public String getUserFilter() {
			return userFilter;
		}

		/**
		 * Creates the list on first use, and repeated calls keep appending to it.
		 */
		public void putAllCriteriaParams(Collection params) {
			if (this.params == null) {
				this.params = new ArrayList();
			}

			this.params.addAll(params);
		}

		public void setUserFilter(String userFilter) {
			this.userFilter = userFilter;
		}
	}
}
