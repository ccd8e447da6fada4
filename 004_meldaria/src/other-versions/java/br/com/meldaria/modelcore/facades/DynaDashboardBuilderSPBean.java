/*
 * Session bean that answers dashboard requests by reading dashboard and gadget data and appending
 * XML elements to the ServiceContext body. getDashboardGroups lists distinct TSIDSB groups, and
 * getOwnerDashBoard finds dashboards whose layout text mentions a gadget id. getGadgetGallery
 * merges active database gadgets with licensed embedded ones. getLayout builds a layout element
 * from a dashboard, a single gadget or an APP$IN$T config. Every method opens a JapeSession and
 * closes it in finally, and negative dashboard and gadget ids are resolved through EmbeddedUtils
 * instead of the database.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboardIterators;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboards;
import br.com.meldaria.modelcore.dashboard.EmbeddedUtils;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.DashboardUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;

public class DynaDashboardBuilderSPBean implements SessionBean {
	private static final Logger logger = Logger.getLogger(DynaDashboardBuilderSPBean.class);

	/**
	 * The query sorts and de-duplicates the groups, and each becomes a group child under groups; a
	 * table with no non-null GRUPO yields an empty groups element.
	 */
	public void getDashboardGroups(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			jdbc = ((EntityFacade) EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT GRUPO");
			sql.appendSql(" FROM TSIDSB");
			sql.appendSql(" WHERE GRUPO IS NOT NULL");
			sql.appendSql(" ORDER BY GRUPO");
			ResultSet rset = sql.executeQuery();
			Element categoriesElement = new Element("groups");
			while (rset.next()) {
				XMLUtils.addContentElement(categoriesElement, "group", rset.getString(1));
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
	 * Only one source is used, checked in the order NUDSB, NUGDG, APP; if none is present, nothing
	 * is added to the response body.
	 */
	public void getLayout(ServiceContext ctx) throws MGEModelException {
		Element paramElement = ctx.getRequestBody().getChild("param");
		final BigDecimal codDashboard = XMLUtils.getAttributeAsBigDecimal(paramElement, "NUDSB");
		BigDecimal codGadget = XMLUtils.getAttributeAsBigDecimal(paramElement, "NUGDG");
		BigDecimal codApp = XMLUtils.getAttributeAsBigDecimal(paramElement, "APP");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element layoutElement = null;

			if (codDashboard != null) {
				// A negative dashboard number selects an embedded definition. Its layout child is
				// cloned so that the removals and type attributes applied below act on a copy, not
				// on the element EmbeddedUtils returned.
				if (codDashboard.intValue() < 0) {
					Element emdeddedDashboardElement = EmbeddedUtils.getEmdeddedDashboard(codDashboard);
					layoutElement = (Element)XMLUtils.getRequiredChild(emdeddedDashboardElement, "layout").clone();
				} else {
					DynamicVO dashboardVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Dashboard", codDashboard);
					String layout = new String(dashboardVO.asClob("LAYOUT"));
					// An empty or missing LAYOUT leaves layoutElement null, so gadget processing
					// and the final append are skipped, although the access is still logged below.
					if (StringUtils.getEmptyAsNull(layout) != null) {
						layoutElement = (Element)XMLUtils.buildDocumentFromString(layout).getRootElement().clone();
					}
				}

				if (layoutElement != null) {
					// Under the JivaW profile, a container whose optID is not a licensed product
					// is removed with everything inside it; containers without optID always stay.
					if (ApplicationProfileManager.getInstance().isJivaW()) {
						Collection<Element> gadgetContainerList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "//container");
						for (Element gadgetContainer : gadgetContainerList) {
							BigDecimal optID = XMLUtils.getAttributeAsBigDecimal(gadgetContainer, "optID");
							if ((optID != null) && (!ApplicationProfileManager.getInstance().isSasLicensedProduct(optID.toString()))) {
								gadgetContainer.getParentElement().removeContent(gadgetContainer);
							}
						}
					}

					// Each gadget gets type loader when it has a URL component and dyna otherwise.
					// Negative ids take url-component from the embedded definition, and others
					// take URLCOMPONENTE from the Gadget entity.
					Collection<Element> gadgetList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "container//gadget");
					for (Element gadgetElement : gadgetList) {
						BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetElement, "id");
						String urlComponent = null;
						if (nuGdg.intValue() < 0) {
							Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGdg, "UTF-8");
							urlComponent = XMLUtils.getAttributeAsString(embeddedGadgetElement, "url-component");
						} else {
							DynamicVO gadgetVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Gadget", nuGdg);
							urlComponent = gadgetVO.asString("URLCOMPONENTE");
							if (ApplicationProfileManager.getInstance().isJivaW()) {
								// Under JivaW, a stored gadget needs a CONFIG of at least 13
								// characters; a missing or shorter one fails the request with
								// CORE_E01057, naming the gadget number.
								if (gadgetVO.asClob("CONFIG") == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01057", new Exception(String.format("Componente de BI nro: %s inválido", new Object[] { gadgetVO.asBigDecimal("NUGDG") })));
								}
								String config = new String(gadgetVO.asClob("CONFIG"));
								if (config.length() < 13) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01057", new Exception(String.format("Componente de BI nro: %s inválido", new Object[] { gadgetVO.asBigDecimal("NUGDG") })));
								}
								// An unsigned config is accepted only while the dashboard licence
								// check passes. Otherwise the response gets a jivaDashError text
								// with the number of analyses in use and the licensed count, shown
								// as 0 when null, and the method returns with no layout and no
								// access log.
								if (!DashboardDecriptUtils.dashboardAssinadoJW(config)) {
									boolean isLicencaJivaOk = DashboardUtil.getInstance().isLicencaDashboardJivaOK();
									if (!isLicencaJivaOk) {
										String parameters = "Existem mais análises em sua base de dados (" + DashboardUtil.getInstance().getQtdGdgsUtilizados() + ") ";
										Integer licensesByResource = SASComm.getLicensesByResource(Integer.valueOf("20495"));
										parameters = parameters + "do que sua licença de uso comporta (" + (licensesByResource != null ? licensesByResource.intValue() : 0) + ").";
										Element el = new Element("jivaDashError");
										el.addContent(parameters);
										ctx.getBodyElement().addContent(el);
										return;
									}
								}
							}
						}
						if (urlComponent == null) {
							XMLUtils.setAttibuteValue(gadgetElement, "type", "dyna");
						} else {
							XMLUtils.setAttibuteValue(gadgetElement, "type", "loader");
						}
					}
				}
				// Anonymous classes capture only effectively final locals, hence these copies. A
				// failure to read the user id is ignored and leaves 0, and an error inside the
				// async logging task is swallowed, so it does not reach the caller.
				final BigDecimal logCodDashboard = codDashboard;
				BigDecimal codUsuLogado = BigDecimal.ZERO;
				try {
					codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				} catch (Exception e) {
				}
				final BigDecimal codUsu = codUsuLogado;
				AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logDashboard", false, false);
				task.setTaskBody(new Runnable() {
					public void run() {
						try {
							InspetorHelper.logDashboard(logCodDashboard, codUsu);
						} catch (Exception e) {
						}
					}
				});
				AsyncAction.addTask(task);
			} else if (codGadget != null) {
				layoutElement = new Element("layout");
				Element containerElem = new Element("container");
				containerElem.setAttribute("orientacao", "H");
				containerElem.setAttribute("tamanhoRelativo", "100");
				Element gadgetElem = new Element("gadget");
				gadgetElem.setAttribute("id", String.valueOf(codGadget));
				containerElem.addContent(gadgetElem);
				layoutElement.addContent(containerElem);
			} else if (codApp != null) {
				String config = null;
				JdbcWrapper jdbc = null;
				ResultSet rset = null;
				try {
					jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					NativeSql queryDashApp = new NativeSql(jdbc);
					// Each row with a non-null CONFIG blob is read as characters and decrypted by
					// DashboardDecriptUtils. With several rows the last one wins, and when no row
					// is usable config stays null and no layout is produced.
					queryDashApp.appendSql("SELECT CONFIG FROM APP$IN$T WHERE ID = :CODAPP");
					queryDashApp.setNamedParameter("CODAPP", codApp);
					rset = queryDashApp.executeQuery();
					while (rset.next()) {
						Blob blob = rset.getBlob("CONFIG");
						if (blob == null)
							continue;
						char[] charArray = IOUtils.toCharArray(blob.getBinaryStream());
						config = charArray.toString().substring(1, charArray.toString().length());
						config = DashboardDecriptUtils.dashboardDecript(charArray);
					}
				} catch (Exception e) {
					MGEModelException.throwMe(e);
				} finally {
					// Only the JDBC session is closed here; the outer finally still closes the
					// JapeSession.
					JdbcWrapper.closeSession(jdbc);
				}
				if (StringUtils.getEmptyAsNull(config) != null) {
					layoutElement = (Element)XMLUtils.buildDocumentFromString(config).getRootElement().clone();
				}
			}
			// hasEditPermission is true only when the logged-in user holds the A right on the
			// GadgetBuilder resource.
			if (layoutElement != null) {
				boolean authorization = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.core.cfg.GadgetBuilder", ((AuthenticationInfo)ctx.getAutentication()).getUserID())
						.hasAuthorization("A");
				layoutElement.setAttribute("hasEditPermission", String.valueOf(authorization));
				ctx.getBodyElement().addContent(layoutElement);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Matches the raw layout text: an atributo of 15 gives the pattern %gadget id="15"%. Each
	 * matching dashboard becomes a controle element carrying NUDSB and TITULO. A missing atributo
	 * is concatenated as the text null.
	 */
	public void getOwnerDashBoard(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String atributo = XMLUtils.getAttributeAsString(itemElement, "atributo");
			hnd = JapeSession.open();
			jdbc = ((EntityFacade)EntityFacadeFactory.getDWFFacade()).getJdbcWrapper();
			String gadGet = "%gadget id=\"" + atributo + "\"%";
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT *");
			sql.appendSql(" FROM TSIDSB");
			sql.appendSql(" WHERE LAYOUT LIKE :GADGET");
			sql.setNamedParameter("GADGET", gadGet);
			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				Element controle = new Element("controle");
				XMLUtils.setAttibuteValue(controle, "nudsb", rset.getString("NUDSB"));
				XMLUtils.setAttibuteValue(controle, "titulo", rset.getString("TITULO"));
				ctx.getBodyElement().addContent(controle);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the other methods, errors here propagate as plain Exception rather than through
	 * MGEModelException.
	 */
	public void getGadgetGallery(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			List<Element> gadgets = new ArrayList<>();
			FinderWrapper finder = new FinderWrapper("Gadget", "this.ATIVO = 'S'");
			finder.setOrderBy("CATEGORIA,TITULO");
			finder.setMaxResults(-1);
			Collection<DynamicVO> userGadgets = dwfFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO gadgetVO : userGadgets) {
				Element gadgetElement = new Element("gadget");
				XMLUtils.addContentElement(gadgetElement, "NUGDG", gadgetVO.asBigDecimal("NUGDG"));
				XMLUtils.addContentElement(gadgetElement, "TITULO", gadgetVO.asString("TITULO"));
				XMLUtils.addContentElement(gadgetElement, "DESCRICAO", gadgetVO.asString("DESCRICAO"));
				XMLUtils.addContentElement(gadgetElement, "CATEGORIA", gadgetVO.asString("CATEGORIA"));
				gadgets.add(gadgetElement);
			}

			Map licences = SASComm.getLicensedProducts();

			// Embedded gadgets come from all dashboard loaders. Only the first gadget with a given
			// id is kept, and each repeat is logged. The id set holds embedded ids only.
			Iterator<Element> gadgetsIterator = EmbeddedDashboardIterators.allGadgetsIterator(EmbeddedDashboards.getDashboardLoaders());
			Set<BigDecimal> embeddedGadgetIds = new HashSet<>();
			while (gadgetsIterator.hasNext()) {
				Element gadgetInfoElement = (Element)gadgetsIterator.next();
				BigDecimal gadgetId = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetInfoElement, "id");
				if (!embeddedGadgetIds.add(gadgetId)) {
					logger.info(String.format("Foi identificado mais de um gadget embarcado com Id '%s'. Vamos incluir apenas a primeira ocorrência na listagem da galeria de gadgets.", gadgetId));
					continue;
				}
				// module is a comma-separated list, and the gadget is listed when any entry is a
				// key of the licensed-products map. For example, module A,B with only B licensed
				// is kept. Entries are not trimmed, and gadgets without the attribute are always
				// listed.
				String moduleExp = gadgetInfoElement.getAttributeValue("module");
				if (moduleExp != null) {
					String[] modulesId = moduleExp.split(",");
					boolean hasLicence = false;
					for (int i = 0; i < modulesId.length; i++) {
						if (licences.containsKey(modulesId[i])) {
							hasLicence = true;
							break;
						}
					}
					if (!hasLicence) {
						continue;
					}
				}
				Element gadgetElement = new Element("gadget");
				XMLUtils.addContentElement(gadgetElement, "NUGDG", gadgetId);
				XMLUtils.addContentElement(gadgetElement, "TITULO", XMLUtils.getRequiredAttributeAsString(gadgetInfoElement, "title"));
				XMLUtils.addContentElement(gadgetElement, "DESCRICAO", XMLUtils.getContentChildAsString(gadgetInfoElement, "description"));
				XMLUtils.addContentElement(gadgetElement, "CATEGORIA", XMLUtils.getAttributeAsString(gadgetInfoElement, "category"));

				gadgets.add(gadgetElement);
			}

			// The final order is by category, then title, with null treated as empty.
			// Collections.sort is stable, so ties keep insertion order, which puts database
			// gadgets before embedded ones.
			Collections.sort(gadgets, new Comparator<Element>() {
				public int compare(Element gdg1, Element gdg2) {
					int result = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg1, "CATEGORIA")).compareTo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg2, "CATEGORIA")));
					if (result == 0) {
						result = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg1, "TITULO")).compareTo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg2, "TITULO")));
					}
					return result;
				}
			});
			Element gadgetsElement = new Element("gadgets");
			for (Element gadgetElement : gadgets) {
				gadgetsElement.addContent(gadgetElement);
			}
			ctx.getBodyElement().addContent(gadgetsElement);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The bean holds only a static logger, so the container lifecycle callbacks have nothing to
	 * do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}
}
