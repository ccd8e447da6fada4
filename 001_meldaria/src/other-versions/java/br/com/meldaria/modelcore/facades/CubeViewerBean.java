/*
 * Serves a report-cube viewer. It builds the viewer's startup data (SQL, field metadata, criteria
 * parameters with the user's last values, date grouping) and saves per-user settings. Those
 * settings are the date grouping, the user config and named views, which are kept as XML view
 * elements in a ConfiguracaoRecurso CLOB. It also saves the shared layout in the report's LAYOUTSW
 * blob. Every data-access method opens a JapeSession and closes it in finally. Most writing
 * methods mark the container transaction rollback-only through the stored SessionContext before
 * rethrowing, so the container must call setSessionContext before any business method. View
 * entries carry name, order and isLast attributes plus field children, and the save, remove,
 * last-used and list methods all read and rewrite that same structure.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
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
import br.com.meldaria.modelcore.util.MGEReportBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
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
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * EJB session bean whose only instance state is the SessionContext the container injects;
 * everything else is loaded per call inside a JapeSession.
 */
public class CubeViewerBean implements SessionBean {

	private static final long serialVersionUID = -2812014773410838262L;

	/**
	 * Suffix that changeDateGrouper appends to the grouping code; buildCubeViewerInfo treats the
	 * first char as the type and the remainder equal to this letter as the optimize flag.
	 */
	private static final String LETTER_OPTIMIZE = "O";
	
	/**
	 * Captures the single character after "WrapTo=" in the report's PARAMSGEN text, e.g.
	 * "...WrapTo=M..." yields "M"; DOTALL lets that character be any character, including a line
	 * break.
	 */
	private static final Pattern CUBE_GROUPING_DATE_PATTERN = Pattern.compile("WrapTo=(.)", Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Returns a raw map with strConfig (user config) or strGenericView (report layout), plus
	 * query, fieldMetaData and params when codRel is given; dateGroupingType (a Character) and
	 * dateGroupingOptimize are always put. Any exception goes through MGEModelException.throwMe,
	 * and no rollback is marked here.
	 */
	@SuppressWarnings("unchecked")
	public Map buildCubeViewerInfo(AuthenticationInfo auth, BigDecimal codRel, String parameterResourceID, String configResourceID, String dateGroupingResourceID) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Map info = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			BigDecimal codUsu = auth.getUserID();
			info = new HashMap();

			// Obtemos as informacoes de agrupamento de data do
			// usuario
			String dateGroupingType = null;
			boolean dateGroupingOptimize = false;
			// The stored grouping string is split by position: "MO" gives type "M" with optimize
			// true, while "M" gives optimize false because the remainder is "" rather than "O".
			DynamicVO configVO = ConfigUtils.getConfigAsVO(entityFacade, codUsu, dateGroupingResourceID, false);
			if (configVO != null) {
				char[] c = configVO.asClob("CONFIG");
				if (c != null) {
					String strConfig = new String(c);
					dateGroupingType = strConfig.substring(0, 1);
					String strOptimize = strConfig.substring(1);
					dateGroupingOptimize = LETTER_OPTIMIZE.equals(strOptimize);
				}
			}

			// Obtemos a configuracao do usuario
			configVO = ConfigUtils.getConfigAsVO(entityFacade, auth.getUserID(), configResourceID, true);
			if (configVO == null) {
				if (codRel != null) {
					DynamicVO cuboVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("FormatadorRelatorio", new Object[] { codRel });
					byte[] bytesConfig = cuboVO.asBlob("LAYOUTSW");
					if (bytesConfig != null) {
						// The blob bytes are decoded as ISO-8859-1 into the layout XML text.
						info.put("strGenericView", new String(bytesConfig, "ISO-8859-1"));
					}
				}
			} else {
				char[] config = configVO.asClob("CONFIG");
				if (config != null) {
					info.put("strConfig", new String(config));
				}
			}

			if (codRel != null) {
				// carrega metadados

				DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("FormatadorRelatorio", new Object[] { codRel });
				MetadataProvider mp = new MetadataProvider(auth);
				// A saved user filter, even an empty one, replaces the report's FILTROS in
				// MetadataProvider.getFilterExpression; only a missing config row leaves it null.
				mp.setUserFilter(getUserFilter(entityFacade, codUsu, vo.asString("TIPO"), codRel));
				MGEQueryBuilder queryBuilder = new MGEQueryBuilder(mp);
				FormatadorRelatorioVO relatorioVO = (FormatadorRelatorioVO) vo.wrapInterface(FormatadorRelatorioVO.class);
				// The grouping type reaches the SQL builder only when the optimize flag was
				// stored; otherwise it is just returned to the client.
				if (dateGroupingOptimize) {
					queryBuilder.setDateGroupingType(dateGroupingType);
				}
				
				// mp.params is filled only through putAllCriteriaParams, so the parameter loop
				// below must come after this build call.
				Map<String, Object> sqlInfoMap = queryBuilder.buildSQLWithExtraParams(relatorioVO, false);
				
				StringBuffer bufferSQL = (StringBuffer) sqlInfoMap.get("sql");
				// This rewritten query is the one both returned to the client and written to the
				// view log.
				String query = CentralCertificacaoRelatorios.replaceQuery(bufferSQL.toString());
				
				List<Map<String, String>> fieldMetaData = (List<Map<String, String>>) sqlInfoMap.get("fieldMetaData");

				// Obtem os parametros utilizados anteriormente
				Map<String, String> lastValue = getLastParamValues(entityFacade, auth.getUserID(), parameterResourceID);
				ArrayList<Map<String, String>> paramsCollection = new ArrayList<Map<String, String>>();

				String tipoCubo = relatorioVO.getTIPO();
				// Captures the first :name: token, e.g. ":Valor:" gives "Valor", which is then
				// used to look up the report field by its description.
				Pattern descrCampoPattern = Pattern.compile("\\:([^:]+)\\:");

				for (MGECriteriaParameter param : mp.params) {
					Map<String, String> paramMap = new HashMap<String, String>();
					String label = param.getRelatedExpression();
					paramMap.put("type", MGECriteriaParameter.getStrType(param.getType()));
					paramMap.put("label", label);
					paramMap.put("literalExpression", param.getLiteral());
					if (param.hasExtraParams()) {
						// Extra params are copied after the fixed keys, so an extra param named
						// type, label or literalExpression overwrites that entry.
						for (Map.Entry<String, String> entry : param.getExtraParams().entrySet()) {
							paramMap.put(entry.getKey(), entry.getValue());
						}
					}

					if (lastValue != null && lastValue.containsKey(label)) {
						paramMap.put("value", lastValue.get(label));
					}
					paramMap.put("isRequired", String.valueOf(param.isRequired()));
					paramsCollection.add(paramMap);

					Matcher matcher = descrCampoPattern.matcher(param.getRelatedExpression());
					if (matcher.find()) {
						String descrCampo = matcher.group(1);
						MGEReportBuilder.MGECampoRelatorioWrapper campoRelatorioWrapper = mp.getCampoRelatorioByDescricao(tipoCubo, descrCampo);
						// A field whose TIPO is found inside "$-F" (for example "$" or "F") gets a
						// digitos hint of "2".
						if ((campoRelatorioWrapper != null) && ("$-F".indexOf(campoRelatorioWrapper.getCampoRelatorioVO().getTIPO()) > -1)) {
							paramMap.put("digitos", "2");
						}
					}
				}

				// PARAMSGEN is consulted only when the user has no stored grouping, so a user
				// setting always wins over the report default.
				if (dateGroupingType == null) {
					String paramsGen = ((DynamicVO) relatorioVO).asString("PARAMSGEN");
					if (paramsGen != null) {						
						Matcher matcher = CUBE_GROUPING_DATE_PATTERN.matcher(paramsGen);
						if (matcher.find()) {
							dateGroupingType = matcher.group(1);
						}
					}
				}

				info.put("fieldMetaData", fieldMetaData);
				info.put("query", query);
				info.put("params", paramsCollection);
				
				// Every call with a codRel inserts one view-log row holding the final query.
				gravarQtdVisualizacoes(codRel, codUsu, query);
			}

			// Defaults to "D" when neither the user config nor PARAMSGEN supplied a type, which
			// includes every call with a null codRel.
			if (StringUtils.getEmptyAsNull(dateGroupingType) == null) {
				dateGroupingType = "D";
			}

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
	 * Inserts a LogRelatorio row of TIPO "V" with report, user, current time and query text. It
	 * runs inside the caller's open JapeSession, and its exceptions reach the caller's catch.
	 */
	private void gravarQtdVisualizacoes(BigDecimal nuRel, BigDecimal codUsu, String consulta) throws Exception {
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

	@SuppressWarnings("unchecked")
	private Collection<String> getColumnsGrouping(String configCubo) throws Exception {
		Document configDoc = XMLUtils.buildDocumentFromString(configCubo);
		Collection<String> columns = new ArrayList<String>();

		configDoc.getRootElement();

		return columns;
	}

	/**
	 * Stores the grouping code with "O" appended when optimize is set, e.g. "M" becomes "MO", the
	 * form that buildCubeViewerInfo splits apart again.
	 */
	public void changeDateGrouper(BigDecimal codUsu, String dateGrouper, boolean optimize, String dateGroupResourceID) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			String strConfig = dateGrouper;
			if (optimize) {
				strConfig += LETTER_OPTIMIZE;
			}

			ConfigUtils.salvarConfig(entityFacade, codUsu, dateGroupResourceID, strConfig);
		} catch (Exception e) {
			// Marks the container transaction rollback-only before rethrowing, so nothing written
			// in this call is committed.
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lifecycle callbacks hold no resources, because each business method opens and closes its own
	 * JapeSession.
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
	 * Salva a perspectiva genérica do usuário
	 */
	public void saveGenericPerspective(AuthenticationInfo auth, BigDecimal codRel, Element config) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The DOM element is serialized to ISO-8859-1 XML bytes, then decoded with the same
			// charset so the text matches what was written.
			DOMSource source = new DOMSource(config);
			ByteArrayOutputStream outputStream = null;

			Transformer transForm = TransformerFactory.newInstance().newTransformer();
			transForm.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			String strConfig = "";
			try {
				outputStream = new ByteArrayOutputStream();
				StreamResult myOutput = new StreamResult(outputStream);
				transForm.transform(source, myOutput);
				strConfig = new String(outputStream.toByteArray(), "ISO-8859-1");
			} finally {
				if (outputStream != null) {
					outputStream.close();
				}
			}

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// A codRel with no report raises FinderException, which is rethrown after the
			// transaction is marked rollback-only.
			PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { codRel });
			DynamicVO vo = (DynamicVO) entity.getValueObject();

			JdbcWrapper jdbc = null;
			try {
				jdbc = entityFacade.getJdbcWrapper();
				jdbc.openSession();
				// Loads the user's and group's access flags, including ACESSOCUBO, into the VO;
				// this needs its own JDBC session, which is closed right after.
				FormatadorRelatorioCRUDListener.carregaAcessosIntoVO(vo, jdbc, auth.getUserID(), auth.getGroupID());
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

			// Only users whose ACESSOCUBO contains "A" may overwrite the shared layout; a null
			// value is read as "" and so is refused.
			if (StringUtils.getNullAsEmpty(vo.asString("ACESSOCUBO")).indexOf("A") < 0) {
				// Não possui permissão de alterar
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01000", new MGEModelException(
						"Você não possui permissão para alterar este cubo.\nPara criar o layout padrão é necessário ter permissão de alteração ao cubo."));
			}

			// This blob is what buildCubeViewerInfo returns as strGenericView to users who have no
			// config of their own.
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
	 * Salva a perspectiva do usuário
	 */
	public void saveUserConfig(AuthenticationInfo auth, String configResourceID, Element config) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			PersistentLocalEntity entity;
			try {
				// The key is (CHAVE, TIPO, CODUSU), and every ConfiguracaoRecurso lookup in this
				// class uses TIPO "T".
				entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { configResourceID, "T", auth.getUserID() });
			} catch (FinderException fe) {
				// Para melhor compreensão: aqui cria uma nova
				// ConfiguracaoRecurso
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", configResourceID);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", auth.getUserID());
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}

			// With a null config the call only makes sure the row exists.
			if (config != null) {
				vo = (DynamicVO) entity.getValueObject();
				DOMSource source = new DOMSource(config);
				ByteArrayOutputStream outputStream = null;

				Transformer transForm = TransformerFactory.newInstance().newTransformer();
				transForm.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
				String strConfig = "";
				try {
					outputStream = new ByteArrayOutputStream();
					StreamResult myOutput = new StreamResult(outputStream);
					transForm.transform(source, myOutput);
					strConfig = new String(outputStream.toByteArray(), "ISO-8859-1");
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}

				// The whole CONFIG clob is replaced with the serialized text.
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
	 * Salva a perspectiva do usuário
	 */
	public void saveCubeVision(AuthenticationInfo auth, String key, String codRel, Element config) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// Set when a stored row is found, which decides below whether the new view is merged into
		// the stored document or a fresh document is written.
		boolean isUpdate = false;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			// The stored key joins key and codRel, e.g. "cubo" and "10" give "cubo_10";
			// removeCubeVision and getVisionslist build it the same way.
			String finalKey = key + "_" + codRel;
			PersistentLocalEntity entity;

			try {
				entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { finalKey, "T", auth.getUserID() });
				isUpdate = true;
				// Aqui configura o VO para proceder com o UPDATE
				vo = (DynamicVO) entity.getValueObject();
				
				String elementString = getStringFromElement(config);
				// The existing row must have a CONFIG clob, since it is cast to char[] and parsed
				// as the old document.
				Document oldConfigDocument = XMLUtils.buildDocumentFromString(new String((char[]) vo.getProperty("CONFIG")));
				Document newConfigDocument = XMLUtils.buildDocumentFromString(elementString);
				
				// Busca pelo viewName
				String newViewName = (XMLUtils.SimpleXPath.selectSingleNode(newConfigDocument.getRootElement(), ".//view/").getAttributeValue("name"));
				String newViewOrder = (XMLUtils.SimpleXPath.selectSingleNode(newConfigDocument.getRootElement(), ".//view/").getAttributeValue("order"));
				org.jdom.Element viewToSave = XMLUtils.SimpleXPath.selectSingleNode(newConfigDocument.getRootElement(), ".//view/");
				
				// The new view's order is one past the highest stored order; e.g. stored orders 0,
				// 2, 1 give "3".
				newViewOrder = resolveViewOrder(oldConfigDocument.getRootElement());
				
				// A stored view with the same name is replaced rather than duplicated.
				org.jdom.Element viewToUpdate = findViewToUpdate(oldConfigDocument.getRootElement(), newViewName);
				
				// A nameless view gets a name generated from its order, e.g. order 3 gives
				// "seleção número: 3".
				String emptyViewName = "seleção número: " + newViewOrder;
				if (StringUtils.getEmptyAsNull(newViewName) == null) {
					viewToSave.setAttribute("name", emptyViewName);
				}

				viewToSave.setAttribute("order", newViewOrder);

				// Remove the viewToUpdate from the old document and add the new view
				if (viewToUpdate != null) {
					// detach() takes viewToSave out of the incoming document, because a JDOM
					// element can belong to only one parent before addContent.
					oldConfigDocument.getRootElement().removeContent(viewToUpdate);
					oldConfigDocument.getRootElement().addContent(viewToSave.detach());
				} else {
					oldConfigDocument.getRootElement().addContent(viewToSave.detach());
				}

				String stringConfig = XMLUtils.elementToString(oldConfigDocument.getRootElement());
				char[] configDoc = new char[stringConfig.length()];
				stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

				vo.setProperty("CONFIG", configDoc);
				
			} catch (FinderException fe) {
				// Para melhor compreensão: aqui cria um novo
				// ConfiguracaoRecurso
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				vo.setProperty("CHAVE", finalKey);
				vo.setProperty("TIPO", "T");
				vo.setProperty("CODUSU", auth.getUserID());
				entity = entityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) vo);
			}

			// For updates, the merged CONFIG was already set on vo above; this block only persists
			// it or, for a new row, builds the document.
			if (config != null){

				if(!isUpdate){

					// Neste caso, o documento anterior nao existe por isso montamos o documento 
					// com uma nova seleção
					vo = (DynamicVO) entity.getValueObject();
					DOMSource source = new DOMSource(config);
					ByteArrayOutputStream outputStream = null;

					Transformer transForm = TransformerFactory.newInstance().newTransformer();
					transForm.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
					String strConfig = "";
					try {
						outputStream = new ByteArrayOutputStream();
						StreamResult myOutput = new StreamResult(outputStream);
						transForm.transform(source, myOutput);
						strConfig = new String(outputStream.toByteArray(), "ISO-8859-1");

						Document newConfigDocument = XMLUtils.buildDocumentFromString(strConfig);
						// Busca pelo viewName
						String newViewName = (XMLUtils.SimpleXPath.selectSingleNode(newConfigDocument.getRootElement(), ".//view/").getAttributeValue("name"));
						org.jdom.Element viewToSave = XMLUtils.SimpleXPath.selectSingleNode(newConfigDocument.getRootElement(), ".//view/");

						if (StringUtils.getEmptyAsNull(newViewName) == null) {
							// The first view of a new document is numbered 0, matching what
							// resolveViewOrder returns for an empty list.
							viewToSave.setAttribute("name", "seleção número: " + "0");
						}

						strConfig = XMLUtils.elementToString(newConfigDocument.getRootElement());

					} finally {
						if (outputStream != null) {
							outputStream.close();
						}
					}

					vo.setProperty("CONFIG", strConfig.toCharArray());

				}
				
				// Grava as informacoes de ordenacao, agrup... na vision.
				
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
	 * Returns the next view order as text: the highest parsed order plus one, or "0" when there
	 * are no views. A view whose order attribute is missing or not an integer counts as 0, so
	 * orders 5 and (missing) give "6".
	 */
	@SuppressWarnings("unchecked")
	private String resolveViewOrder(org.jdom.Element rootElement) {
		String newOrder = null;
		List<Integer> orderList = new ArrayList<Integer>();
		List<org.jdom.Element> viewsList = XMLUtils.SimpleXPath.selectNodes(rootElement, ".//view/");
		for(org.jdom.Element element : viewsList) {
			int order = 0;
			try {
				order = element.getAttribute("order").getIntValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			orderList.add(new Integer(order));
		}
		// Sorting ascending puts the highest order last, which is the one read below.
		Collections.sort(orderList);
		int lastOrderInt = 0;
		int newOrderInt = 0;
		if (!orderList.isEmpty()) {
			lastOrderInt = orderList.get(orderList.size() -1);
			newOrderInt = lastOrderInt + 1;
			newOrder = new Integer(newOrderInt).toString();
		} else {
			newOrder = "0";
		}
		return newOrder;
	}



	/**
	 * Remove uma vision da config do cubo de um determinado usuário
	 */
	@SuppressWarnings("unchecked")
	public void removeCubeVision(AuthenticationInfo auth, String key, String codRel, String vision) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			String finalKey = key + "_" + codRel;
			try {
				// A user with no stored views for this key gets a silent no-op through the empty
				// FinderException handler.
				PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { finalKey, "T", auth.getUserID() });
				vo = (DynamicVO) entity.getValueObject();
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) vo.getProperty("CONFIG")));
				List<org.jdom.Element> viewsElements = XMLUtils.SimpleXPath.selectNodes(doc.getRootElement(), ".//view/");
				// Every view with a matching name is removed, not just the first; a view with no
				// name attribute never matches.
				for (org.jdom.Element element : viewsElements) {
					if (vision.equals(element.getAttributeValue("name"))) {
						doc.getRootElement().removeContent(element);
					}
				}

				vo.setProperty("CONFIG", XMLUtils.documentToString(doc).toCharArray());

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
	 * Seta a ultima visao utilizada, para restaura-la da proxima vez que o user acessar
	 * @param configKey
	 * @param visionName
	 * @param codUsu
	 */
	@SuppressWarnings("unchecked")
	public void setLastUsedVision(String configKey, String visionName, BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO vo = null;
			try {
				// Unlike the other view methods, configKey is used as given, with no codRel
				// appended.
				PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { configKey, "T", codUsu });
				vo = (DynamicVO) entity.getValueObject();
				Document oldConfigDocument = XMLUtils.buildDocumentFromString(new String((char[]) vo.getProperty("CONFIG")));
				List<org.jdom.Element> viewsList = XMLUtils.SimpleXPath.selectNodes(oldConfigDocument.getRootElement(), ".//view/");
				
				// Every view with this name is set to isLast "true" and every other view to
				// "false", which getMapDataFromDocument uses to flag the view to restore.
				for (org.jdom.Element element : viewsList) {
					if (visionName.equals(element.getAttribute("name").getValue())) {
						element.setAttribute("isLast", "true");
					} else {
						element.setAttribute("isLast", "false");
					}
				}
				String stringConfig = XMLUtils.elementToString(oldConfigDocument.getRootElement());
				char[] configDoc = new char[stringConfig.length()];
				stringConfig.getChars(0, stringConfig.length(), configDoc, 0);

				vo.setProperty("CONFIG", configDoc);
				entity.setValueObject((EntityVO)vo);
			} catch (FinderException e) {
				// Nao encontrou
			}
		} catch (Exception e) {
			// Errors are registered with SKError under CORE_E01001, with the original exception
			// attached as the cause.
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01001", 
					new MGEModelException(e.getMessage()));
			modelException.initCause(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}

	/**
	 * Retorna todas as visoes do usuário corrente
	 */
	public Map<String, List<Map<String, String>>> getVisionslist(AuthenticationInfo auth, String key, String codRel) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		Map<String, List<Map<String, String>>> viewsData = null;
		try {
			hnd = JapeSession.open();

			String finalKey = key + "_" + codRel;
			try {
				// viewsData stays null, not an empty map, when the user has no stored views for
				// this key.
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { finalKey, "T", auth.getUserID() });
				Document doc = XMLUtils.buildDocumentFromString(new String((char[]) confVO.getProperty("CONFIG")));
				viewsData = getMapDataFromDocument(doc);
			} catch (FinderException fe) {
				// Nao há visoes armazenadas.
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
	 * Maps each view name to a list of attribute maps, one per field element. The last-used view's
	 * key gets "_true" appended, e.g. "Vendas" with isLast="true" becomes "Vendas_true". Views
	 * sharing a name overwrite each other in the map.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, List<Map<String, String>>> getMapDataFromDocument(Document doc) {
		Map<String, List<Map<String, String>>> allViewsData = new HashMap<String, List<Map<String, String>>>();
		List<org.jdom.Element> viewsElements = XMLUtils.SimpleXPath.selectNodes(doc.getRootElement(), ".//view/");

		for (org.jdom.Element element : viewsElements) {
			List<Map<String, String>> viewData = new ArrayList<Map<String, String>>();

			List<org.jdom.Element> fieldElements = XMLUtils.SimpleXPath.selectNodes(element, ".//field/");
			for (org.jdom.Element fieldElement : fieldElements) {
				Map<String, String> fieldData = new HashMap<String, String>();
				for (Attribute attr : fieldElement.getAttributes()) {
					fieldData.put(attr.getName(), attr.getValue());
				}
				viewData.add(fieldData);
			}

			String isLast = element.getAttributeValue("isLast");
			String viewName = null;
			if (("true").equals(isLast)) {
				viewName = element.getAttributeValue("name") + "_" + element.getAttributeValue("isLast");
			} else {
				viewName = element.getAttributeValue("name");
			}
			allViewsData.put(viewName, viewData);
		}
		return allViewsData;
	}

	/**
	 * Returns the first view whose name attribute equals viewName, or null when none matches, so
	 * the caller either replaces that view or appends a new one.
	 */
	private org.jdom.Element findViewToUpdate(org.jdom.Element configElement, String viewName) {
		org.jdom.Element viewToUpdate = null;
		@SuppressWarnings("unchecked")
		List<org.jdom.Element> viewsList = XMLUtils.SimpleXPath.selectNodes(configElement, ".//view/");
		for (org.jdom.Element element : viewsList) {
			if (viewName.equals(element.getAttribute("name").getValue())) {
				viewToUpdate = element;
				break;
			}
		}
		return viewToUpdate;
	}

	/**
	 * Serializes a DOM element to text with default transformer settings; on a transformer failure
	 * it prints the trace and returns null.
	 */
	private String getStringFromElement(Element doc) {
		try {
			DOMSource domSource = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Injected by the container through setSessionContext and used to mark the transaction
	 * rollback-only when a save fails.
	 */
	private SessionContext sessionContext;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

	/**
	 * Reads the stored parameter XML: each root child named param maps its text (the label) to its
	 * value attribute. Returns null when no row exists and an empty map when there are no param
	 * children.
	 */
	private Map<String, String> getLastParamValues(EntityFacade entityFacade, BigDecimal userID, String resourceID) throws Exception {
		Map<String, String> lastValue = null;
		try {
			DynamicVO vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[] { resourceID, "T", userID });
			lastValue = new HashMap<String, String>();
			SAXBuilder saxBuilder = new SAXBuilder();
			// Nao resolve entidades externas
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document config = saxBuilder.build(new InputSource(new CharArrayReader(vo.asClob("CONFIG"))));
			for (Object obj : config.getRootElement().getChildren("param")) {
				org.jdom.Element paramElem = (org.jdom.Element) obj;
				String label = paramElem.getText();
				String value = paramElem.getAttributeValue("value");
				lastValue.put(label, value);
			}
		} catch (FinderException ignored) {
		}

		return lastValue;
	}

	/**
	 * Adapter handed to MGEQueryBuilder. It supplies the auth info and the filter expression,
	 * looks up report fields by description through a per-instance cache, and collects the
	 * criteria parameters the builder passes in.
	 */
	private class MetadataProvider implements MGEQueryBuilder.ReportMetaDataProvider {

		private AuthenticationInfo authenticationInfo;
		private String userFilter;

		/**
		 * Keyed by upper-cased description and created lazily; a null lookup result is not cached,
		 * so an unknown description is loaded again on each call.
		 */
		Map cacheCamposRelatorio;
		/**
		 * Stays null until putAllCriteriaParams runs; repeated calls add to it and never replace
		 * it.
		 */
		private ArrayList<MGECriteriaParameter> params;

		public MetadataProvider(AuthenticationInfo auth) {
			authenticationInfo = auth;
		}

		public AuthenticationInfo getAuthInfo() {
			return authenticationInfo;
		}

		/**
		 * The lookup is case-insensitive on the description, because the cache key is always the
		 * upper-cased form.
		 */
		public MGEReportBuilder.MGECampoRelatorioWrapper getCampoRelatorioByDescricao(String programa, String descricao) throws Exception {
			if (cacheCamposRelatorio == null) {
				cacheCamposRelatorio = new HashMap();
			}

			MGEReportBuilder.MGECampoRelatorioWrapper campoWrapper = (MGEReportBuilder.MGECampoRelatorioWrapper) cacheCamposRelatorio.get(descricao.toUpperCase());
			if (campoWrapper == null) {
				campoWrapper = MGEQueryBuilder.loadCampoRelatorio(programa, descricao);
				if (campoWrapper != null) {
					cacheCamposRelatorio.put(descricao.toUpperCase(), campoWrapper);
				}
			}

			return campoWrapper;
		}

		/**
		 * Truncates the name to at most 30 characters, e.g. a 35-character name keeps its first
		 * 30; isCustomReport does not affect the result.
		 */
		public String normalizeFieldName(String originalName, boolean isCustomReport) {
			StringBuffer buf = new StringBuffer(originalName);
			return buf.substring(0, Math.min(buf.length(), 30));
		}

		/**
		 * Any non-null user filter, even "", replaces the report's FILTROS; only null falls back
		 * to the report.
		 */
		public String getFilterExpression(FormatadorRelatorioVO vo) {
			return userFilter == null ? vo.getFILTROS() : userFilter;
		}

		public String getUserFilter() {
			return userFilter;
		}

		public void putAllCriteriaParams(Collection params) {
			if (this.params == null) {
				this.params = new ArrayList();
			}
			this.params.addAll(params);
		}

		public void setUserFilter(String userFilter) {
			this.userFilter = userFilter;
		}

		@Override
		public boolean useLiteralDateAsParameter() {
			return false;
		}

	}

	/**
	 * Reads the filter config stored under a resource id derived from codRel and tipo. Returns
	 * null when no row exists, "" when the row has no CONFIG, and otherwise the CONFIG text.
	 */
	private String getUserFilter(EntityFacade entityFacade, BigDecimal codUsu, String tipo, BigDecimal codRel) throws Exception {
		String userFilter = null;
		String expressaoResourceID = MGEQueryBuilder.getResourceIdExpressaoFiltroCubo(codRel, tipo);
		DynamicVO configVO = ConfigUtils.getConfigAsVO(entityFacade, codUsu, expressaoResourceID, false);
		if (configVO != null) {
			char[] config = configVO.asClob("CONFIG");
			if (config != null) {
				userFilter = new String(config);			
			} else {
				userFilter = "";
			}
		}
		return userFilter;
	}

}
