/*
 * Answers dashboard-builder requests as a session bean: each public method opens a JapeSession,
 * reads dashboard or gadget data, and appends an XML element to the body of the ServiceContext
 * response. getLayout loads a dashboard layout from embedded resources (negative ids) or from the
 * Dashboard entity. It then prunes unlicensed containers, marks each gadget's type and logs the
 * access in a background task. getGadgetGallery merges active stored gadgets with licensed
 * embedded gadgets into one sorted list. Every method closes its session, and its JDBC wrapper
 * where it uses one, in a finally block; most also rethrow failures through
 * MGEModelException.throwMe.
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
import br.com.meldaria.modelcore.dashboard.EmbeddedUtils;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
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
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class DynaDashboardBuilderSPBean implements SessionBean 
{
	/**
	 * Lists the distinct non-null GRUPO values of TSIDSB in ascending order, each as a group child
	 * of one groups element; an empty table still yields an empty groups element.
	 */
	public void getDashboardGroups(ServiceContext ctx) throws MGEModelException
	{
			
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try
		{
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT DISTINCT GRUPO");
			sql.appendSql(" FROM TSIDSB");
			sql.appendSql(" WHERE GRUPO IS NOT NULL");
			sql.appendSql(" ORDER BY GRUPO");

			ResultSet rset = sql.executeQuery();

			Element categoriesElement = new Element("groups");

			while (rset.next())
			{
				XMLUtils.addContentElement(categoriesElement, "group", rset.getString(1));
			}

			ctx.getBodyElement().addContent(categoriesElement);
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return;
		}
		finally
		{
			// Runs whether the query succeeded or threw, releasing the JDBC wrapper before the
			// session that was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}		

	}
	
	/**
	 * Builds the layout XML for a dashboard (NUDSB), or a one-gadget layout when only NUGDG is
	 * given; NUDSB wins if both are present, and with neither nothing is added to the response.
	 */
	public void getLayout(ServiceContext ctx) throws MGEModelException
	{		
		final Element paramElement = ctx.getRequestBody().getChild("param");	
		final BigDecimal codDashboard = XMLUtils.getAttributeAsBigDecimal(paramElement, "NUDSB");		
		final BigDecimal codGadget = XMLUtils.getAttributeAsBigDecimal(paramElement, "NUGDG");
		JapeSession.SessionHandle hnd = null;
		
		try
		{			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element layoutElement = null;

			if (codDashboard != null)
			{
				// Negative ids are embedded dashboards read through EmbeddedUtils, not Dashboard
				// rows; the layout is cloned so the pruning and typing below change only the copy.
				if (codDashboard.intValue() < 0)
				{
					Element emdeddedDashboardElement = EmbeddedUtils.getEmdeddedDashboard(codDashboard);
					layoutElement = (Element) XMLUtils.getRequiredChild(emdeddedDashboardElement, "layout").clone();	
				}
				else
				{
					DynamicVO dashboardVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Dashboard", codDashboard);
					
					String layout = new String(dashboardVO.asClob("LAYOUT"));

					// An empty LAYOUT leaves layoutElement null, so no gadgets are processed and
					// no layout is sent, but the access is still logged below.
					if (StringUtils.getEmptyAsNull(layout) != null)
					{
						layoutElement = (Element)XMLUtils.buildDocumentFromString(layout).getRootElement().clone();
					}
				}

				if (layoutElement != null)
				{
					// Under the JivaW profile, a container whose optID is not a licensed product
					// is removed with everything inside it; containers without optID stay.
					if(ApplicationProfileManager.getInstance().isJivaW()){
						Collection<Element> gadgetContainerList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "//container");
						for(Element gadgetContainer:gadgetContainerList){
							BigDecimal optID = XMLUtils.getAttributeAsBigDecimal(gadgetContainer, "optID");
							if(optID != null && !ApplicationProfileManager.getInstance().isSasLicensedProduct(optID.toString())){
								gadgetContainer.getParentElement().removeContent(gadgetContainer);
							}
						}
					}

					// Selected after pruning, so gadgets inside removed containers are neither
					// typed nor license-checked.
					Collection<Element> gadgetList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "container//gadget");

					for (Element gadgetElement : gadgetList)
					{
						BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetElement, "id");
						String urlComponent = null;
						
						// Negative gadget ids come from embedded definitions and their
						// url-component attribute; others come from the Gadget entity's
						// URLCOMPONENTE.
						if (nuGdg.intValue() < 0)
						{
							Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGdg, "UTF-8"); 
							urlComponent = XMLUtils.getAttributeAsString(embeddedGadgetElement, "url-component");							
						}
						else
						{
							DynamicVO gadgetVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Gadget", nuGdg);
							urlComponent = gadgetVO.asString("URLCOMPONENTE");
							// Under JivaW a stored gadget needs a CONFIG clob of at least 13
							// characters, otherwise the whole request fails with a registered
							// CORE_E01057 error naming the gadget.
							if(ApplicationProfileManager.getInstance().isJivaW()){
								if(gadgetVO.asClob("CONFIG") == null){
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01057", new Exception(String.format("Componente de BI nro: %s inválido", gadgetVO.asBigDecimal("NUGDG"))));
								}
								String config = new String(gadgetVO.asClob("CONFIG"));
								if((config).length() < 13){
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01057", new Exception(String.format("Componente de BI nro: %s inválido", gadgetVO.asBigDecimal("NUGDG"))));
								}else{
									// An unsigned config is accepted only while the dashboard
									// license check passes; if it fails, a jivaDashError text with
									// the used and licensed counts (0 when no license count is
									// returned) is sent instead, and the method returns without
									// logging or adding the layout.
									if(!DashboardDecriptUtils.dashboardAssinadoJW(config)){
										boolean isLicencaJivaOk = DashboardUtil.getInstance().isLicencaDashboardJivaOK();
										if(!isLicencaJivaOk){
											String parameters = "Existem mais análises em sua base de dados (" + DashboardUtil.getInstance().getQtdGdgsUtilizados() + ") ";
											Integer licensesByResource = SASComm.getLicensesByResource(Integer.valueOf("20495"));
											parameters += "do que sua licença de uso comporta (" + (licensesByResource != null ? licensesByResource : 0) + ").";
											Element el = new Element("jivaDashError");
											el.addContent(parameters);
											ctx.getBodyElement().addContent(el);
											return;
										}
									}
								}
							}
						}

						// The type attribute is loader when a URL component exists and dyna
						// otherwise; for example, an embedded gadget without url-component becomes
						// dyna.
						if(urlComponent == null) 
						{
							XMLUtils.setAttibuteValue(gadgetElement, "type", "dyna");
						}
						else
						{
							XMLUtils.setAttibuteValue(gadgetElement, "type", "loader");
						}
					}
				}
				
				final BigDecimal logCodDashboard = codDashboard;
				// Falls back to user id 0 when the authentication info can't be read, so a failure
				// here does not fail the request.
				BigDecimal codUsuLogado = BigDecimal.ZERO;
				try{
					codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				}catch(Exception e){}
				
				final BigDecimal codUsu = codUsuLogado;			
				
				// The final copies above let the anonymous Runnable capture the values; the log
				// runs as a queued task and swallows its own errors, so it cannot change the
				// response.
				AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("logDashboard", false, false);
				task.setTaskBody(new Runnable() {						
					@Override
					public void run() {						
						try {														
							InspetorHelper.logDashboard(logCodDashboard, codUsu);													
						}catch(Exception e){ } 
					}
				});					
				AsyncAction.addTask(task);
			}
			else if (codGadget != null)
			{				
				// Produces the same layout, container and gadget nesting a stored layout has, with
				// one horizontal container at relative size 100; this gadget gets no type
				// attribute.
				layoutElement = new Element("layout");
				
				Element containerElem = new Element("container");
				containerElem.setAttribute("orientacao", "H");
				containerElem.setAttribute("tamanhoRelativo", "100");
				
				Element gadgetElem = new Element("gadget");
				 gadgetElem.setAttribute("id", String.valueOf(codGadget));
				
				 containerElem.addContent(gadgetElem);
				 layoutElement.addContent(containerElem);
			}
		
			if (layoutElement != null)
			{
				// Edit permission is the user's A authorization on the GadgetBuilder resource;
				// unlike the logging step, a missing authentication here fails the request.
				boolean authorization = MGEAuthorizationManager.getMGEResourceAuthorization
						("br.com.meldaria.core.cfg.GadgetBuilder", ((AuthenticationInfo) ctx.getAutentication()).getUserID()).hasAuthorization("A");
				
				layoutElement.setAttribute("hasEditPermission", String.valueOf(authorization));        
				ctx.getBodyElement().addContent(layoutElement);
			}
		}
		catch(Exception e)
		{
			MGEModelException.throwMe(e);
			return;
		}
		finally
		{
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finds dashboards whose LAYOUT text contains gadget id="<atributo>" and returns one controle
	 * element with nudsb and titulo per match; for example, atributo 15 gives %gadget id="15"%,
	 * which matches id="15" but not id="150" because the closing quote is part of the pattern.
	 */
	public void getOwnerDashBoard(ServiceContext ctx) throws MGEModelException{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {			
			Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String atributo = XMLUtils.getAttributeAsString(itemElement, "atributo");
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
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
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}
		
	}
	
	/**
	 * Unlike the other methods, exceptions propagate as thrown instead of going through
	 * MGEModelException.throwMe.
	 */
	public void getGadgetGallery(ServiceContext ctx) throws Exception 
	{
		JapeSession.SessionHandle hnd = null;
		
		try 
		{
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			List<Element> gadgets = new ArrayList<Element>();

			// Only gadgets with ATIVO = 'S' are read; the database ordering is later replaced by
			// the combined sort.
			FinderWrapper finder = new FinderWrapper("Gadget", "this.ATIVO = 'S'");
			finder.setOrderBy("CATEGORIA,TITULO");
			finder.setMaxResults(-1);

			Collection<DynamicVO> userGadgets = dwfFacade.findByDynamicFinderAsVO(finder);

			Element gadgetElement;

			for (DynamicVO gadgetVO : userGadgets) 
			{
				gadgetElement = new Element("gadget");
				XMLUtils.addContentElement(gadgetElement, "NUGDG", gadgetVO.asBigDecimal("NUGDG"));
				XMLUtils.addContentElement(gadgetElement, "TITULO", gadgetVO.asString("TITULO"));
				XMLUtils.addContentElement(gadgetElement, "DESCRICAO", gadgetVO.asString("DESCRICAO"));
				XMLUtils.addContentElement(gadgetElement, "CATEGORIA", gadgetVO.asString("CATEGORIA"));

				gadgets.add(gadgetElement);
			}

			Map licences = SASComm.getLicensedProducts();

			Collection<Element> embeddedGadgetsElements = EmbeddedUtils.loadEmbeddedInfo(EmbeddedUtils.class.getResourceAsStream(EmbeddedUtils.getDashBoardPackage() + "resources/embedded-gadgets.xml")).getChildren();

			for (Element gadgetInfoElement : embeddedGadgetsElements) 
			{
				// An embedded gadget with a module list is kept when any listed id is a key of the
				// licensed-products map, and one without a module attribute is always kept; for
				// example, module "A,B" shows when only B is licensed.
				String moduleExp = gadgetInfoElement.getAttributeValue("module");

				if (moduleExp != null) 
				{
					String[] modulesId = moduleExp.split(",");
					boolean hasLicence = false;
					for (int i = 0; i < modulesId.length; ++i) 
					{
						if (licences.containsKey(modulesId[i])) 
						{
							hasLicence = true;
							break;
						}
					}
					if (!hasLicence) 
					{
						continue;
					}
				}

				gadgetElement = new Element("gadget");
				XMLUtils.addContentElement(gadgetElement, "NUGDG", XMLUtils.getRequiredAttributeAsBigDecimal(gadgetInfoElement, "id"));
				XMLUtils.addContentElement(gadgetElement, "TITULO", XMLUtils.getRequiredAttributeAsString(gadgetInfoElement, "title"));
				XMLUtils.addContentElement(gadgetElement, "DESCRICAO", XMLUtils.getContentChildAsString(gadgetInfoElement, "description"));
				XMLUtils.addContentElement(gadgetElement, "CATEGORIA", XMLUtils.getAttributeAsString(gadgetInfoElement, "category"));

				gadgets.add(gadgetElement);
			}

			// Sorts stored and embedded gadgets together by CATEGORIA, then TITULO, with missing
			// values compared as empty strings so they come first; the sort is stable, so equal
			// entries keep stored-before-embedded order.
			Collections.sort(gadgets, new Comparator<Element>() 
			{
				@Override
				public int compare(Element gdg1, Element gdg2) 
				{
					int result = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg1, "CATEGORIA")).compareTo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg2, "CATEGORIA")));
					if (result == 0) 
					{
						result = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg1, "TITULO")).compareTo(StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(gdg2, "TITULO")));
					}
					
					return result;
				}
			});

			Element gadgetsElement = new Element("gadgets");
			
			for (Element gadget : gadgets) 
			{
				gadgetsElement.addContent(gadget);
			}

			ctx.getBodyElement().addContent(gadgetsElement);
		} 
		finally 
		{
			JapeSession.close(hnd);			
		}
	}
	
	/**
	 * The lifecycle callbacks do nothing, and the bean keeps no fields between calls.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException  {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {}
}
