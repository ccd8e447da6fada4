/*
 * Exposes photo-authorization services that read parameters from the XML request body in the
 * ServiceContext, hand the work to AutorizacaoEnvioFotosHelper, and append their answer to the
 * response body element. enviarEmail and gerarThumbnails both take a pedidosPorEvento list keyed
 * by nupev and report helper messages through buildAvisos inside an info element.
 * getThumbGeneratorProgress reads progress the helper keeps statically, so it can be polled while
 * gerarThumbnails runs. enviarEmail needs context, which setSessionContext must have set first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AutorizacaoEnvioFotosHelper;
import br.com.meldaria.modelcore.templates.TemplateResource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class AutorizacaoEnvioFotosSPBean implements SessionBean {

	/**
	 * Container context, used only by throwExceptionRollingBack to mark the current transaction
	 * rollback-only; it stays null until setSessionContext runs.
	 */
	private SessionContext context;

	/**
	 * Builds one EmailParam per child of pedidosPorEvento from its nupev and nunota attributes and
	 * sends them all in one helper call with thumbnail re-creation off. Two children give two
	 * params, and an empty list still reaches the helper. Any failure marks the transaction
	 * rollback-only before it is rethrown.
	 */
	public void enviarEmail(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			List<Element> pedidosPorEventoList = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidosPorEvento").getChildren();
			Collection<AutorizacaoEnvioFotosHelper.EmailParam> pedidosPorEvento = new ArrayList<AutorizacaoEnvioFotosHelper.EmailParam>();

			for (Element pedidoPorEventoEl : pedidosPorEventoList) {
				BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoPorEventoEl, "nupev");
				BigDecimal nunota = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoPorEventoEl, "nunota");
				AutorizacaoEnvioFotosHelper.EmailParam emailParam = new AutorizacaoEnvioFotosHelper.EmailParam();
				emailParam.setNunota(nunota);
				emailParam.setNupev(nupev);

				pedidosPorEvento.add(emailParam);
			}

			AutorizacaoEnvioFotosHelper helper = new AutorizacaoEnvioFotosHelper();
			helper.setRecriarThumbnail(false);
			AutorizacaoEnvioFotosHelper.EmailResult emailResult = helper.enviarEmail(pedidosPorEvento);

			// The info element is appended even when it stays empty.
			Element info = new Element("info");

			// Partners the helper reports as lacking an email are listed by CODPARC and NOMEPARC,
			// the name written through addCDATAContentElement.
			if (emailResult.getParceirosSemEmail().size() > 0) {
				Element parceiros = new Element("parceiros");

				for (DynamicVO parceiroVO : emailResult.getParceirosSemEmail()) {
					Element parElem = new Element("parceiro");
					XMLUtils.addContentElement(parElem, "codparc", parceiroVO.asBigDecimal("CODPARC"));
					XMLUtils.addCDATAContentElement(parElem, "nomeparc", parceiroVO.asString("NOMEPARC"));
					parceiros.addContent(parElem);
				}

				info.addContent(parceiros);
			}

			if (!helper.getMensagens().isEmpty())
				info.addContent(buildAvisos(helper.getMensagens()));

			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Collects the CAMINHOPASTA folder and partner name of each nupev's PedidoPorEvento record,
	 * then has the helper generate thumbnails for that list, re-creating existing ones only if the
	 * recriarThumbnail attribute is set.
	 */
	public void gerarThumbnails(ServiceContext ctx) throws MGEModelException {
		try {
			Element pedidosPorEventoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pedidosPorEvento");
			List<Element> pedidosPorEventoList = pedidosPorEventoElem.getChildren();
			boolean recriarThumbnail = XMLUtils.getAttributeAsBoolean(pedidosPorEventoElem, "recriarThumbnail");
			Collection<AutorizacaoEnvioFotosHelper.ParceiroInfo> thumbsInfoList = new ArrayList<AutorizacaoEnvioFotosHelper.ParceiroInfo>();
			// This Jape session covers only the record lookups and is closed in the inner finally
			// before the helper starts generating.
			JapeSession.SessionHandle hnd = null;

			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				for (Element pedidoPorEventoEl : pedidosPorEventoList) {
					BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(pedidoPorEventoEl, "nupev");
					DynamicVO pedidoPorEventoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PedidoPorEvento", new Object[] { nupev });
					AutorizacaoEnvioFotosHelper.ParceiroInfo info = new AutorizacaoEnvioFotosHelper.ParceiroInfo();
					info.pasta = pedidoPorEventoVO.asString("CAMINHOPASTA");
					info.nomeParceiro = pedidoPorEventoVO.asString("CabecalhoNota.Parceiro.NOMEPARC");
					thumbsInfoList.add(info);
				}
			} finally {
				JapeSession.close(hnd);
			}

			AutorizacaoEnvioFotosHelper helper = new AutorizacaoEnvioFotosHelper();
			helper.setRecriarThumbnail(recriarThumbnail);
			helper.gerarThumbnails(thumbsInfoList);
			Element info = new Element("info");

			if (!helper.getMensagens().isEmpty())
				info.addContent(buildAvisos(helper.getMensagens()));

			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			AutorizacaoEnvioFotosHelper.cleanThumbGeneratorProgress();
		}
	}

	/**
	 * Writes totalFotos, qtdFotosGeradas and progress only when a progress object exists with at
	 * least one photo; before any run, or with totalFotos at 0, the body stays empty.
	 */
	public void getThumbGeneratorProgress(ServiceContext ctx) throws MGEModelException {
		try {
			AutorizacaoEnvioFotosHelper.ThumbGeneratorProgress thumbProgress = AutorizacaoEnvioFotosHelper.getThumbGeneratorProgress();

			if (thumbProgress != null && thumbProgress.getTotalFotos() > 0) {
				Element progressElem = new Element("progress");
				progressElem.setAttribute("totalFotos", String.valueOf(thumbProgress.getTotalFotos()));
				progressElem.setAttribute("qtdFotosGeradas", String.valueOf(thumbProgress.getQtdFotosGeradas()));
				progressElem.setAttribute("progress", String.valueOf(thumbProgress.getProgress()));
				ctx.getBodyElement().addContent(progressElem);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Answers in a link element with what buildLink yields for the params element's nupev and the
	 * arguments view and false.
	 */
	public void getLinkVisualizacaoAlbum(ServiceContext ctx) throws MGEModelException {
		try {
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal nupev = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nupev");
			XMLUtils.addContentElement(ctx.getBodyElement(), "link", AutorizacaoEnvioFotosHelper.buildLink(nupev, "view", false));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Stores the template as a text/html session file under email_template_ plus a generated ID
	 * and returns only that key, so the content is reachable only through the same HTTP session.
	 */
	public void gerarTemplate(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String chaveTemplate = "email_template_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();
			session.setAttribute(chaveTemplate, SessionFile.createSessionFile("email_template", "text/html", loadEmailTemplate().getBytes()));
			Element chaveTemplateElem = new Element("chaveTemplate");
			chaveTemplateElem.setText(chaveTemplate);
			ctx.getBodyElement().addContent(chaveTemplateElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads email.html.template from TemplateResource's package in 1024-byte chunks decoded as
	 * ISO-8859-1, which maps each byte to one character, so a 2500-byte file read as 1024, 1024
	 * and 452 bytes joins unchanged. A missing resource is registered as CORE_E04340 and thrown.
	 */
	private String loadEmailTemplate() throws Exception {
		InputStream inStream = TemplateResource.class.getResourceAsStream("email.html.template");
		byte[] buf;

		if (inStream == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04340", new Exception("Arquivo não encontrado: " + TemplateResource.class.getName() + "email.html.template"));

		buf = new byte[1024];
		int readen;
		StringBuffer linhas = new StringBuffer();

		while ((readen = inStream.read(buf)) > 0)
			linhas.append(new String(buf, 0, readen, "ISO-8859-1"));

		return linhas.toString();
	}

	/**
	 * One aviso element per message, in iteration order; messages a and b give an avisos element
	 * with two aviso children holding a and b.
	 */
	private Element buildAvisos(Collection<String> mensagens) {
		Element avisosElem = new Element("avisos");
		Iterator ite = mensagens.iterator();

		while (ite.hasNext()) {
			Element msgElem = new Element("aviso");
			msgElem.addContent((String) ite.next());
			avisosElem.addContent(msgElem);
		}

		return avisosElem;
	}

	/**
	 * The rollback mark is set before rethrowing, so the call's work is not committed.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
