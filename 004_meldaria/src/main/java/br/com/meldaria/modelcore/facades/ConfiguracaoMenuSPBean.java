/*
 * Exposes the menu configuration services as an EJB session bean. Each public service reads its
 * parameters from the ServiceContext XML request body and appends its result elements to the
 * response body. Most services open a JapeSession first and close it in a finally block. Those
 * that change data also catch every exception, mark the container transaction rollback-only and
 * pass the error to MGEModelException.throwMe. Menu items are handled as dd.ControleTela rows
 * linked to parents through dd.ControleFilho, with extra values in dd.PropriedadeControle. Most
 * structural work is delegated to ConfiguracaoMenuUtil, while this class validates input, picks
 * the case and shapes the XML reply.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ConfiguracaoControleVO;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.ClientInfo;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.SystemMenuBuilder;
import br.com.meldaria.modelcore.util.SystemMenuInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.UrlUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

/**
 * <p>
 * O SessionBean ConfiguracaoMenuSPBean concentra as regras necess&aacute;rias
 * para configura&ccedil;&atilde;o do menu do sistema por meio do acesso
 * remoto.
 * </p>
 */
public class ConfiguracaoMenuSPBean implements SessionBean {

    /**
     * Key under which global preferences are read and saved through ConfigUtils; both
     * getConfigPrefGlobal overloads and salvarConfigPrefGlobal use it, so changing it in one place
     * would hide previously saved settings from the readers.
     */
    private static final String IDENTIFICADOR_PREFERENCIAS_GLOBAL = "br.com.meldaria.core.GlobalPrefConf";

    /**
     * Container-supplied context stored by setSessionContext; it is used only to call
     * setRollbackOnly when a service fails.
     */
    private SessionContext context;

    /**
     * Ativa um item do menu.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void ativarItemMenu(ServiceContext ctx) throws MGEModelException {
	// Both handles start null so the finally block can tell whether a JDBC session was obtained
	// before closing it.
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();

	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreEntityFacade.getJdbcWrapper();
	    // The session is opened explicitly on the core wrapper, and
	    // ConfiguracaoMenuUtil.ativarMenu works on this same wrapper, so its queries run inside
	    // it.
	    jdbc.openSession();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    // The optional-attribute readers are used here, so the explicit null check below is what
	    // rejects a request lacking either key, before anything is changed.
	    BigDecimal nuControlePai = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControlePai");
	    BigDecimal nuControleFilho = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControleFilho");
	    if (nuControlePai == null || nuControleFilho == null) {
		// The registered exception is cast back and thrown; the catch below then marks rollback
		// and hands it to MGEModelException.throwMe, tagged with code CORE_E02097.
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02097",
			new Exception("Erro interno: Informe todos os atributos para o elemento 'item'."));
	    }

	    ConfiguracaoMenuUtil.ativarMenu(jdbc, nuControlePai, nuControleFilho);
	} catch (Exception e) {
	    // Rollback is requested before rethrowing so that a partial change made by ativarMenu is
	    // not committed by the container.
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    // The Jape session is closed first; jdbc stays null if the failure came before
	    // getJdbcWrapper returned, which the guard covers.
	    JapeSession.close(hnd);
	    if (jdbc != null) {
		jdbc.closeSession();
	    }
	}
    }

    /**
     * Recupera todos os processos publicados.<br/>
     * O XML de resposta ser&aacute; montado da seguinte forma: <br/>
     * <br/>
     * PROCESSOS <br/>
     * <br/>
     * PROCESSO (c&oacute;digo) <br/>
     * (descri&ccedil;&atilde;o) <br/>
     * 
     * @param ctx
     * @throws Exception
     */
    public void getProcessosPublicados(ServiceContext ctx) throws Exception {
	JapeSession.SessionHandle hnd = null;
	NativeSql query = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    // Processes are read through the DWF facade's wrapper, not the core one used by the
	    // item-changing services.
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfEntityFacade.getJdbcWrapper();

	    query = new NativeSql(jdbc);
	    query.appendSql("\tSELECT ");
	    query.appendSql("\t   CODPRN ");
	    query.appendSql("\t   ,NOME ");
	    query.appendSql("\tFROM ");
	    query.appendSql("\t\tTWFPRN  ");
	    query.appendSql("\tWHERE  ");
	    // Only rows flagged ATIVO='S' are listed; the query has no ORDER BY, so the PROCESSO
	    // elements come in whatever order the database returns.
	    query.appendSql("\t\t ATIVO='S' ");

	    ResultSet rs = query.executeQuery();

	    Element processos = new Element("PROCESSOS");
	    while (rs.next()) {
		// Each row becomes one PROCESSO element whose NOME text is wrapped as CDATA, with CODPRN
		// attached under the name CODIGO; for example a row (7, Compras) yields a PROCESSO holding
		// Compras with CODIGO 7.
		Element processo = XMLUtils.buildCDATAElement("PROCESSO", rs.getString("NOME"));
		XMLUtils.addAttributeElement(processo, "CODIGO", rs.getBigDecimal("CODPRN"));

		processos.addContent(processo);
	    }

	    // The PROCESSOS element is appended only after every row is read; an empty result still
	    // yields an empty PROCESSOS element.
	    ctx.getBodyElement().addContent(processos);
	} finally {
	    // Resources are released in reverse order of acquisition: the statement, then the JDBC
	    // session, then the Jape session.
	    NativeSql.releaseResources(query);
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	}
    }

    /**
     * Copiar um item do menu.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void copiarItemMenu(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreEntityFacade.getJdbcWrapper();
	    jdbc.openSession();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    // Unlike ativarItemMenu, no explicit null check follows; the getRequired readers are
	    // relied on to reject absent attributes.
	    BigDecimal nuControlePai = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "nuControlePai");
	    BigDecimal nuControleFilho = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "nuControleFilho");

	    // Existence is tested by lookup: when a dd.ControleFilho link for (pai, filho) is found,
	    // the copy is refused. Only ObjectNotFoundException, meaning no such link, lets the copy
	    // proceed; any other FinderException reaches the outer catch and aborts.
	    try {
		coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho",
			new Object[] { nuControlePai, nuControleFilho });
		// This IllegalStateException is thrown inside the inner try, but the inner catch takes
		// only ObjectNotFoundException, so it passes through to the outer handler and triggers
		// rollback with code CORE_E02098.
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02098",
			new IllegalStateException("Já existe uma ligação entre os controles informados."));
	    } catch (ObjectNotFoundException e) {
		// The copy runs on the JDBC session opened above, so a failure inside it is rolled back
		// with the rest of the call.
		ConfiguracaoMenuUtil.copiarMenu(jdbc, nuControlePai, nuControleFilho);
	    }

	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	    if (jdbc != null) {
		jdbc.closeSession();
	    }
	}
    }

    /**
     * Desativa um item do menu.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void desativarItemMenu(ServiceContext ctx) throws MGEModelException {
	// No JDBC session is opened here; ConfiguracaoMenuUtil.desativarMenu receives the entity
	// facade instead of a wrapper.
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    BigDecimal nuControlePai = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControlePai");
	    BigDecimal nuControleFilho = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControleFilho");
	    // Both keys must be present; the code CORE_E02099 separates this failure from the
	    // identical message raised in ativarItemMenu.
	    if (nuControlePai == null || nuControleFilho == null) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02099",
			new Exception("Erro interno: Informe todos os atributos para o elemento 'item'."));
	    }

	    ConfiguracaoMenuUtil.desativarMenu(coreEntityFacade, nuControlePai, nuControleFilho);
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Do nothing.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    /**
     * Do nothing.
     * 
     * @throws CreateException
     */
    public void ejbCreate() throws CreateException {
    }

    /**
     * Do nothing.
     */
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    /**
     * Do nothing.
     */
    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Recupera apenas o elemento 'configuracao' das prefer&ecirc;ncias globais
     * do sistema.<br/>
     * 
     * @param codUsuLogado c&oacute;digo do usu&aacute;rio logado no sistema
     * @return Element
     * @throws MGEModelException
     */
    public Element getConfigPrefGlobal(BigDecimal codUsuLogado) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    // Only the stored configuracao element is returned, without the telas list that the
	    // ServiceContext overload adds; it may be null, as that overload also checks for.
	    Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, IDENTIFICADOR_PREFERENCIAS_GLOBAL);

	    return configuracao;
	} catch (Exception e) {
	    // If throwMe returns without throwing, control falls through to the final return null.
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}

	return null;
    }

    /**
     * Recupera as prefer&ecirc;ncias globais do sistema.<br/>
     * Ser&aacute; retornado o n&oacute; XML configuracao contendo todas as
     * configura&ccedil;&otilde;es gravadas e o n&oacute; telas com as telas
     * que possuem o par&acirc;metro "inicializar".
     * 
     * <br/>
     * Formato de retorno:
     * 
     * <br/>
     * 
     * configuracao<br/>
     * telas<br/>
     * tela (nucontrole,name,ordem)
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void getConfigPrefGlobal(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbcWrapper = null;
	try {
	    hnd = JapeSession.open();

	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	    // The DWF wrapper session is opened here because SystemMenuBuilder.getStartupMenuItens
	    // queries through it below.
	    jdbcWrapper.openSession();

	    // The user comes from the request authentication, not from a parameter, so each caller
	    // gets its own preferences and startup screens.
	    AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
	    BigDecimal codUsuLogado = auth.getUserID();

	    Element configuracao = ConfigUtils.getConfigAsXML(codUsuLogado, IDENTIFICADOR_PREFERENCIAS_GLOBAL);
	    // A missing stored configuration is replaced by an empty configuracao element, so telas
	    // can still be attached and the reply always has the same shape.
	    if (configuracao == null) {
		configuracao = new Element("configuracao");
	    }

	    // Startup items are the controls SystemMenuBuilder returns for this user; each exposes
	    // per-control settings such as inicializar and apelido through getConfiguracao.
	    Collection<SystemMenuInfo.Controle> menusInit = SystemMenuBuilder.getStartupMenuItens(jdbcWrapper,
		    auth.getUserID());

	    Element telas = new Element("telas");
	    for (SystemMenuInfo.Controle c : menusInit) {
		Element tela = new Element("tela");
		// ordem is the raw inicializar value, written as an empty string when absent;
		// salvarConfigPrefGlobal later writes the value sent back into that same inicializar
		// record.
		tela.setAttribute("ordem", XMLUtils.getStringOrEmpty(c.getConfiguracao("inicializar")));
		tela.setAttribute("nucontrole", XMLUtils.getStringOrEmpty(c.getNuControle()));
		// When getEmptyAsNull yields null, the control's own description is used; for example
		// apelido "" with descricao "Pedidos" gives name "Pedidos".
		String nome = StringUtils.getEmptyAsNull(c.getConfiguracao("apelido"));
		nome = nome != null ? nome : c.getDescricao();

		tela.setAttribute("name", nome);
		telas.addContent(tela);
	    }

	    // telas is nested inside configuracao; salvarConfigPrefGlobal expects the same nesting and
	    // detaches telas before saving the rest.
	    configuracao.addContent(telas);

	    ctx.getBodyElement().addContent(configuracao);
	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	    if (jdbcWrapper != null) {
		jdbcWrapper.closeSession();
	    }
	}
    }

    /**
     * Recupera o valor de uma propriedade do controle.
     * 
     * @param nuControle -C&oacute;digo do controle
     * @param propName - Nome da propriedade
     * @return
     */
    public String getPropriedadeControle(EntityFacade coreFacade, BigDecimal nuControle, String propName)
	    throws Exception {
	// Stays null when no property row exists for the pair, which the catch below allows.
	String value = null;

	try {
	    // The key is the pair (control number, property name); the caller's facade is used, so the
	    // lookup runs in the caller's session.
	    PropriedadeControleVO vo = (PropriedadeControleVO) coreFacade
		    .findEntityByPrimaryKeyAsVO("dd.PropriedadeControle", new Object[] { nuControle, propName });
	    value = vo.getValor();
	} catch (javax.ejb.FinderException fndExc) {
	    // >> Quando n&atilde;o h&aacute; a propriedade, n&atilde;o retorna
	    // nenhum valor.
	}

	return value;
    }

    /**
     * Cria ou atualiza um item (controle) adicional no menu.<br/>
     * 
     * Na atualiza&ccedil;&atilde;o s&oacute; a propriedade 'resourceID' dos
     * lan&ccedil;adores de Central de Notas &eacute; modificada.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void incluirAlterarItemMenu(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;

	try {
	    hnd = JapeSession.open();
	    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreFacade.getJdbcWrapper();
	    // This session serves the lookups, the ambiguity checks, the sequence query and the
	    // permission grant below, and finally closes it even after the early return for TA
	    // launchers.
	    jdbc.openSession();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    String itemTipo = XMLUtils.getRequiredAttributeAsString(itemElement, "itemTipo");
	    String descricao = XMLUtils.getRequiredAttributeAsString(itemElement, "descricao");
	    BigDecimal nuControlePai = XMLUtils.getRequiredAttributeAsBigDecimal(itemElement, "nuControlePai");
	    // nuControle is optional: when given and found, the item is updated; when absent or not
	    // found, a new item is created through the FinderException branch.
	    BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControle");

	    // These stay null unless itemTipo is L, so other items are saved with a null event and, on
	    // creation, with no properties.
	    EventoControleVO eventoVO = null;
	    String resourceID = null;
	    String tipoLancador = null, entityName = null;
	    String atributo = null;

	    // Only itemTipo L builds a launcher; its params child supplies atributo, which each
	    // launcher type places into its onClick, and tipoLancador, which picks the branch.
	    if (itemTipo.equals("L")) {
		Element paramsElem = XMLUtils.getRequiredChild(itemElement, "params");
		atributo = XMLUtils.getRequiredAttributeAsString(paramsElem, "atributo");
		tipoLancador = XMLUtils.getRequiredAttributeAsString(paramsElem, "tipoLancador");

		if ("TA".equals(tipoLancador)) { // >> Lan&ccedil;ador de tela
						 // adicional.
		    ConfiguracaoMenuUtil.incluirAlterarLancadorTelaAdicional(jdbc, nuControle, nuControlePai, atributo,
			    descricao);
		    // TA launchers are handled entirely by incluirAlterarLancadorTelaAdicional; returning
		    // here skips the event, resource id, update and permission steps, while finally still
		    // closes both sessions.
		    return;
		}

		// VT ids start from the resourceID given in params; every other launcher starts from the
		// fixed prefix below and adds a type-specific part. For example, RP with atributo 10 gives
		// "br.com.meldaria.menu.adicional.rfe.10" before the sequence is added. An unknown
		// tipoLancador leaves only the prefix and sets no onClick.
		StringBuffer idAcesso = new StringBuffer();
		if ("VT".equals(tipoLancador)) {
		    idAcesso.append(XMLUtils.getRequiredAttributeAsString(paramsElem, "resourceID"));
		} else {
		    idAcesso.append("br.com.meldaria.menu.adicional.");
		}

		// The event starts as an empty value-object proxy; each branch sets only onClick, and the
		// control number is set once after the chain.
		eventoVO = (EventoControleVO) ValueObjectManager.getSingleton()
			.getValueObjectProxy(EventoControleVO.class);

		// The ${mge.session.id} and ${resourceID} placeholders are stored literally inside onClick
		// by every branch.
		if ("RP".equals(tipoLancador)) {
		    // >> Lan&ccedil;ador de impress&atilde;o de relat&oacute;rio
		    eventoVO.setOnClick("/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=" + atributo);
		    // Example: atributo 10 gives an onClick ending in nuRfe=10 and the id part rfe.10.
		    idAcesso.append("rfe.").append(atributo);
		} else if ("NT".equals(tipoLancador)) {
		    // >> Lan&ccedil;ador de Central de Notas
		    String telaInicial = "CatalogoProdutos";

		    // NativeSql.getString reads USARCHECKOUTPROD from TGFLAY for the layout whose NULAYOUT
		    // equals atributo; any value other than exactly S keeps CatalogoProdutos as the start
		    // screen.
		    boolean isCheckout = "S".equals(
			    NativeSql.getString("USARCHECKOUTPROD", "TGFLAY", "NULAYOUT=?", new Object[] { atributo }));
		    if (isCheckout) {
			telaInicial = "CheckoutProdutos";
		    }

		    // Example: atributo 3 with checkout set gives an onClick ending in
		    // nuLayout=3&resourceID=${resourceID}&telaInicial=CheckoutProdutos.
		    eventoVO.setOnClick("/mgecom/CentralNotasStack.flex" + "?mgeSession=${mge.session.id}&nuLayout="
			    + atributo + "&resourceID=${resourceID}" + "&telaInicial=" + telaInicial);
		    idAcesso.append("nulayout.").append(atributo);
		} else if ("FP".equals(tipoLancador)) {
		    // >> Lan&ccedil;ador Visualizador de Fluxo de Processo.
		    eventoVO.setOnClick("/mge/VisualizadorFluxoProcessos.flex" + "?mgeSession=${mge.session.id}"
			    + "&codFluxo=" + atributo + "&resourceID=${resourceID}");
		    idAcesso.append("codFluxo.").append(atributo);
		} else if ("DB".equals(tipoLancador)) {
		    // >> Lan&ccedil;ador do Dashboard
		    eventoVO.setOnClick("/mge/Dashboard.html5" + "?mgeSession=${mge.session.id}" + "&nuDsb=" + atributo
			    + "&resourceID=${resourceID}");
		    // DB and DA both use the nuDsb. part, so a dashboard launcher and an analytics
		    // launcher with the same atributo share one base id and differ only by the sequence
		    // suffix added later.
		    idAcesso.append("nuDsb.").append(atributo);
		} else if ("DA".equals(tipoLancador)) {
		    // >> Lan&ccedil;ador do Dashboard Analytics
		    eventoVO.setOnClick(
			    "/mge/html5/Analytics/Analytics.html5?isReact=true" + "&mgeSession=${mge.session.id}" + "&nuDsb="
				    + atributo + "&isViewMode=true" + "&resourceID=${resourceID}");
		    idAcesso.append("nuDsb.").append(atributo);
		} else if ("VT".equals(tipoLancador)) {
		    // >> Formul&aacute;rio configurado para visualiza&ccedil;&atilde;o
		    // exclusiva.
		    Map<String, String> atts = new HashMap<String, String>();
		    atts.put("mgeSession", "${mge.session.id}");
		    atts.put("resourceID", "${resourceID}");

		    // nuControlePrincipal is optional; when given, that control's entityName property is
		    // copied so it is stored with the new item's properties.
		    BigDecimal controlePrincipal = XMLUtils.getAttributeAsBigDecimal(paramsElem, "nuControlePrincipal");
		    if (controlePrincipal != null) {
			entityName = getPropriedadeControle(coreFacade, controlePrincipal, "entityName");
		    }

		    // For VT, atributo is itself a URL, and UrlUtils.updateURLParameters is given the
		    // mgeSession and resourceID placeholder pairs to put on it.
		    eventoVO.setOnClick(UrlUtils.updateURLParameters(atributo, atts));
		    // Adding __ and the current time in milliseconds gives two VT launchers built from the
		    // same params resourceID different base ids, unless both are made in the same
		    // millisecond.
		    idAcesso.append("__").append(System.currentTimeMillis());
		} else if ("MR".equals(tipoLancador)) {
		    // MR reads its report type from the required getTipoRel attribute and passes it into
		    // the URL unchanged.
		    String tipoRel = XMLUtils.getRequiredAttributeAsString(paramsElem, "getTipoRel");
		    eventoVO.setOnClick("/mge/MgeReportLaucher.flex?mgeSession=${mge.session.id}&codRel=" + atributo
			    + "&getTipoRel=" + tipoRel + "&resourceID=${resourceID}");
		    idAcesso.append("codRel.").append(atributo);
		} else if ("IP".equals(tipoLancador)) {
		    // >> Inicia&ccedil;&atilde;o de processos
		    eventoVO.setOnClick("/workflow/StartingProcessLaucher.xhtml5?mgeSession=${mge.session.id}&codprn="
			    + atributo + "&resourceID=${resourceID}");
		    idAcesso.append("codprn.").append(atributo);
		}

		// nuControle is null for a new item; after incluirMenu, eventoVO.getNumeroControle() is
		// read again to build caminhoLancador.
		eventoVO.setNumeroControle(nuControle);
		// resourceID is still the base id without a sequence suffix; the suffix is added only on
		// creation, or for NT on update.
		resourceID = idAcesso.toString();
	    }

	    // >> Se j&aacute; h&aacute; um controle armazenado com esse
	    // c&oacute;digo, modifica apenas os dados b&aacute;sicos (nome,
	    // evento) e, na Central de Notas, o resourceID.
	    try {
		// A missing nuControle is sent into the creation branch by throwing a registered
		// FinderException, so "no key" and "key not found" share the catch below.
		if (nuControle == null) {
		    throw (FinderException) SKError.registry(TSLevel.ERROR, "CORE_E02100", new FinderException());
		}

		PersistentLocalEntity entityControle = coreFacade.findEntityByPrimaryKey("dd.ControleTela",
			new Object[] { nuControle });
		ControleTelaVO controleVO = (ControleTelaVO) entityControle.getValueObject();

		// On update the ambiguity check under nuControlePai runs only when the description
		// actually changes; on creation it always runs.
		if (!descricao.equals(controleVO.getDescricao())) {
		    ConfiguracaoMenuUtil.verificarDescricaoAmbigua(jdbc, nuControlePai, descricao);
		}

		// Only controls flagged adicional = S may be changed; this guard runs after the
		// description check, so an ambiguous name is reported first.
		if (!"S".equals(controleVO.getAdicional())) {
		    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02101",
			    new IllegalStateException("Erro interno: Somente items adicionais podem ser modificados."));
		}

		controleVO.setDescricao(descricao);
		// setEvento replaces the stored event with the one built above, or with null when itemTipo
		// is not L.
		controleVO.setEvento(eventoVO);

		// On update only NT launchers get a new resourceID, and only if the control already has
		// that property. The value gets a fresh sequence number, so with ids ending .1 and .2
		// already stored under the base, it becomes one ending .3.
		if ("NT".equals(tipoLancador) && resourceID != null) {
		    PropriedadeControleVO propResourceId = (PropriedadeControleVO) controleVO
			    .getPropriedades("resourceID");
		    if (propResourceId != null) {
			propResourceId.setValor(incluirSequenciaResourceID(jdbc, resourceID));
		    }
		}

		// Changes to the value object take effect on the entity only when written back here.
		entityControle.setValueObject(controleVO);

		// Invalida descri&ccedil;&atilde;o, para ser recarregada na ida
		// do menu.
		I18nManager i18n = I18nManager.getInstance();
		// The cached menu description is invalidated for the current locale, using the control
		// number from the VO.
		i18n.invalidateDescricaoMenu(controleVO.getNumero(), i18n.getLocaleAtual());
	    } catch (FinderException e) {

		// On creation the description is always checked against the items under nuControlePai
		// before any row is written.
		ConfiguracaoMenuUtil.verificarDescricaoAmbigua(jdbc, nuControlePai, descricao);

		// Raw collection of PropriedadeControle VOs passed to incluirMenu; it stays empty for
		// items that are not launchers.
		Collection propriedades = new ArrayList();
		if (resourceID != null) {
		    // The sequence is computed once here, so the permission row or access manager and the
		    // resourceID property all get the same final id.
		    resourceID = incluirSequenciaResourceID(jdbc, resourceID);

		    propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("resourceID", resourceID));
		    propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("contexto", "mge"));
		    // contexto is always mge, and tipoLancador records the launcher type, for example RP.
		    propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("tipoLancador", tipoLancador));

		    if (entityName != null) {
			propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("entityName", entityName));
		    }

		    // Access is granted to the user taken from the request authentication.
		    BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		    String accessManager = XMLUtils.getAttributeAsString(itemElement, "accessManager");
		    if (accessManager != null) { // >> Associa o acesso
			// The class is loaded by name through the thread's context class loader without
			// initialising it, checked to be a MenuAccessManager and built with its no-argument
			// constructor. A missing class, a wrong type or a failed instantiation aborts the
			// whole call and rolls it back.
			Class<?> agClass = Class.forName(accessManager, false,
				Thread.currentThread().getContextClassLoader());
			if (!MenuAccessManager.class.isAssignableFrom(agClass)) {
			    throw new IllegalArgumentException(
				    "Erro interno: A classe '" + accessManager + "' não é um MenuAccessManager.");
			}
			MenuAccessManager ag = (MenuAccessManager) agClass.newInstance();
			// The manager receives the final resourceID and the raw atributo and decides itself
			// how access is stored.
			ag.grant(jdbc, codUsu, resourceID, atributo);
		    } else {
			// >> Garanto o acesso ao usu&aacute;rio logado.
			if (codUsu.intValue() != 0) {
			    // The permission key is (resourceID, user, group 0); an existing row is left
			    // unchanged, and only a FinderException leads to creating one.
			    try {
				coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsu,
					BigDecimalUtil.ZERO_VALUE });
			    } catch (FinderException excep) {
				PermissaoVO permissaoVO = (PermissaoVO) coreFacade
					.getDefaultValueObjectInstance("dd.Permissao");
				// Group 0 matches the key searched above, so a repeated call finds this row
				// instead of adding another.
				permissaoVO.setCodGrupo(BigDecimalUtil.ZERO_VALUE);
				permissaoVO.setCodUsu(codUsu);
				permissaoVO.setIdAcesso(resourceID);
				permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_TOTAL);
				coreFacade.createEntity("dd.Permissao", permissaoVO);
			    }
			}
		    }
		}

		// The item is created with the event and properties gathered above; the event may be null
		// and the collection empty.
		ConfiguracaoMenuUtil.incluirMenu(nuControlePai, descricao, eventoVO, propriedades, coreFacade, jdbc);

		// Only launcher items report caminhoLancador: the path of the new control with segments
		// joined by "->", in CDATA.
		if (eventoVO != null) {
		    XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "caminhoLancador",
			    ConfiguracaoMenuUtil.getPathMenu(jdbc, eventoVO.getNumeroControle(), "->"));
		}
	    }
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	    if (jdbc != null) {
		jdbc.closeSession();
	    }
	}
    }

    /**
     * Builds the final resource id by adding "." and a sequence number. The number is one more
     * than the count of TRDPCO rows named 'resourceID' whose value starts with the base id plus
     * ".". For example, if "br.com.meldaria.menu.adicional.rfe.10.1" and ".2" already exist, the
     * result ends in ".rfe.10.3". COUNT always yields one row, so the suffix is always added.
     */
    private String incluirSequenciaResourceID(JdbcWrapper jdbc, String resourceID) throws Exception {
	NativeSql sql = new NativeSql(jdbc);
	// The plus one is done in SQL, so when nothing matches SEQ is 1 and the first id ends in ".1".
	sql.appendSql("SELECT COUNT (1) + 1 AS SEQ");
	sql.appendSql("  FROM TRDPCO");
	sql.appendSql(" WHERE NOME = 'resourceID' AND VALOR LIKE ?");
	// The trailing ".%" counts only ids that continue the base with a dot, so base rfe.10 does not
	// count rfe.100.1.
	sql.addParameter(resourceID + ".%");

	ResultSet rs = null;

	try {
	    rs = sql.executeQuery();
	    if (rs.next()) {
		resourceID = resourceID + "." + rs.getString("SEQ");
	    }
	} finally {
	    // The result set is closed even when reading fails; the JDBC session belongs to the caller
	    // and stays open.
	    JdbcUtils.closeResultSet(rs);
	}

	return resourceID;
    }

    /**
     * Recupera a localiza&ccedil;&atilde;o de um determinado lan&ccedil;ador
     * dentro da estrutura de menus do sistema.
     * 
     * @param ctx
     *            XML contendo os atributos: atributo, tipoLancador (tipo de
     *            lan&ccedil;ador) e getTipoRel (opcional)
     * @throws MGEModelException
     */
    public void getLocalizacaoLancador(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    // Parameters are read before any session is opened, so a request without them fails before
	    // the database is touched.
	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    String atributo = XMLUtils.getRequiredAttributeAsString(itemElement, "atributo");
	    String tipoLancador = XMLUtils.getRequiredAttributeAsString(itemElement, "tipoLancador");
	    // getTipoRel is optional and goes to getLancadores as read, possibly null.
	    String tipoRel = XMLUtils.getAttributeAsString(itemElement, "getTipoRel");

	    hnd = JapeSession.open();

	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreEntityFacade.getJdbcWrapper();

	    // Each returned map is read for the keys NUCONTROLE, DESCRICAO, PATH and RESOURCEID; an
	    // empty list leaves the body without controle elements.
	    List<Map<String, Object>> menus = ConfiguracaoMenuUtil.getLancadores(atributo, tipoLancador,
		    coreEntityFacade, jdbc, tipoRel);

	    for (Map<String, Object> properties : menus) {
		Element controle = new Element("controle");

		// One controle element per launcher is appended straight to the body, with no wrapping
		// element.
		XMLUtils.setAttibuteValue(controle, "nuControle", properties.get("NUCONTROLE"));
		XMLUtils.setAttibuteValue(controle, "descricao", properties.get("DESCRICAO"));
		XMLUtils.setAttibuteValue(controle, "path", properties.get("PATH"));
		XMLUtils.setAttibuteValue(controle, "resourceID", properties.get("RESOURCEID"));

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
     * Efetua a altera&ccedil;&atilde;o da descri&ccedil;&atilde;o de um
     * determinado item do menu.<br>
     * 
     * @param ctx
     *            XML contendo: item(nuControle,descricao)
     */
    public void alterarDescricaoMenu(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;

	try {
	    hnd = JapeSession.open();
	    Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    String descricao = XMLUtils.getRequiredAttributeAsString(param, "descricao");
	    BigDecimal nuControle = XMLUtils.getRequiredAttributeAsBigDecimal(param, "nuControle");

	    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreFacade.getJdbcWrapper();

	    // A missing control makes findEntityByPrimaryKey throw, which goes to throwMe. Unlike
	    // incluirAlterarItemMenu, no adicional or ambiguity check is made here.
	    PersistentLocalEntity controleEntity = coreFacade.findEntityByPrimaryKey("dd.ControleTela",
		    new Object[] { nuControle });
	    ControleTelaVO vo = (ControleTelaVO) controleEntity.getValueObject();

	    vo.setDescricao(descricao);
	    controleEntity.setValueObject(vo);

	    Element controle = new Element("controle");

	    // The reply carries the control's path with segments joined by " » ", computed after the
	    // new description is written.
	    XMLUtils.setAttibuteValue(controle, "path",
		    ConfiguracaoMenuUtil.getPathMenu(jdbc, vo.getNumero(), " \u00bb "));

	    ctx.getBodyElement().addContent(controle);
	} catch (Exception e) {
	    MGEModelException.throwMe(e);
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	}
    }

    /**
     * Monta o menu do sistema.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void montarMenu(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;

	// FinalWrapper lets the anonymous comparator below reach the DWF wrapper through a final
	// local, and lets finally read it back to close the session.
	final FinalWrapper<JdbcWrapper> finalJDBC = new FinalWrapper<JdbcWrapper>();
	try {
	    hnd = JapeSession.open();

	    // Menu info is built from the core facade's wrapper, while the translated descriptions and
	    // the menu output use the separate DWF wrapper opened below.
	    SystemMenuInfo systemMenuInfo = SystemMenuBuilder.getSystemMenuInfo(
		    EntityFacadeFactory.getCoreFacade().getJdbcWrapper(), ((AuthenticationInfo) ctx.getAutentication()).getUserID());

	    // Raw List of SystemMenuInfo.Controle, sorted in place below before being passed to
	    // buildMenu.
	    List frameBuilders = systemMenuInfo.getFrameBuilders();
	    
	    finalJDBC.setWrapperReference(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	    // The session must be open before sorting, because every comparison reads translated
	    // descriptions through this wrapper.
	    finalJDBC.getWrapperReference().openSession();

	    final I18nManager i18n = I18nManager.getInstance();

	    // Ordena o array de controles pelo nome da tela.
	    Collections.sort(frameBuilders, new Comparator() {
		@Override
		public int compare(Object o1, Object o2) {
		    try {
			String desc1 = ((SystemMenuInfo.Controle) o1).getDescricao();
			String desc2 = ((SystemMenuInfo.Controle) o2).getDescricao();

			// Descriptions are compared after translation through I18nManager, so the order
			// follows the text the user sees; compareTo is case-sensitive, so "Zeta" sorts before
			// "alfa".
			desc1 = i18n.getDescricaoMenu(finalJDBC.getWrapperReference(),
				((SystemMenuInfo.Controle) o1).getNuControle(), ((SystemMenuInfo.Controle) o1).getNomeControle(),
				desc1);
			desc2 = i18n.getDescricaoMenu(finalJDBC.getWrapperReference(),
				((SystemMenuInfo.Controle) o2).getNuControle(), ((SystemMenuInfo.Controle) o2).getNomeControle(),
				desc2);

			return desc1.compareTo(desc2);
		    } catch (Exception e) {
			// A Comparator cannot throw checked exceptions, so failures are wrapped in a
			// registered IllegalStateException with the cause attached; it escapes
			// Collections.sort and reaches the outer catch.
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02102",
				new IllegalStateException());
			error.initCause(e);
			throw error;
		    }
		}
	    });

	    // Map of installed modules taken from a request attribute under that exact key and passed
	    // to both buildMenu calls as is.
	    Map modulosInstalados = (Map) ctx.getAttribute("instaledMoluduleContextNames");

	    Element paramsElem;

	    boolean somenteAtivo = false, somentePastas = false;
	    // The param child is optional; without it every item is built, not only folders, and the
	    // inactive menu is included.
	    if ((paramsElem = ctx.getRequestBody().getChild("param")) != null) {
		somentePastas = XMLUtils.getAttributeAsBoolean(paramsElem, "somentePastas");
		somenteAtivo = XMLUtils.getAttributeAsBoolean(paramsElem, "somenteAtivos");
	    }

	    Element menus = new Element("menus");
	    Element menuAtivo = new Element("menuAtivo");
	    // The active tree is built from the sorted frame builders with the somentePastas flag;
	    // each build gets its own new HashMap.
	    ConfiguracaoMenuUtil.buildMenu(finalJDBC.getWrapperReference(), frameBuilders, menuAtivo, modulosInstalados, new HashMap(), somentePastas);
	    menus.addContent(menuAtivo);

	    // somenteAtivos=true leaves out menuInativo; the inactive roots are built through the
	    // five-argument buildMenu, without the somentePastas flag.
	    if (!somenteAtivo) {
		Element menuInativo = new Element("menuInativo");
		ConfiguracaoMenuUtil.buildMenu(finalJDBC.getWrapperReference(), systemMenuInfo.getRootsInativos(), menuInativo,
			modulosInstalados, new HashMap());
		menus.addContent(menuInativo);
	    }

	    ctx.getBodyElement().addContent(menus);
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    // Only the DWF wrapper kept in finalJDBC is closed here; the core wrapper used by
	    // getSystemMenuInfo gets no explicit session in this method.
	    JdbcWrapper.closeSession(finalJDBC.getWrapperReference());
	    JapeSession.close(hnd);
	}
    }

    /**
     * Exporta os metadados de um m&oacute;dulo.<br/>
     * 
     * O nome do arquivo gerado fica armazenado no elemento e o conte&uacute;do
     * original pode ser obtido na sess&atilde;o http.
     * 
     * @param ctx
     *            XML contendo: menu(nuControle)
     * 
     * @throws MGEModelException
     */
    public void exportarModulo(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

	    // The menu child must carry nuControle, the control whose module is exported.
	    BigDecimal nuControle = XMLUtils
		    .getRequiredAttributeAsBigDecimal(XMLUtils.getRequiredChild(ctx.getRequestBody(), "menu"), "nuControle");

	    MetadataExporter exporter = new MetadataExporter();
	    // One new UID is both the file name given to packModule and the HTTP session key for the
	    // package, so the client can fetch it by the returned name.
	    String fileName = UIDGenerator.getNextID();

	    SessionFile pack = exporter.packModule(jdbc, nuControle, fileName);

	    Element resultElem = new Element("resultadoExportacao");

	    // A null package means nothing was exported; the reply then holds only empty="true", and
	    // nothing is put in the session.
	    if (pack == null) {
		resultElem.setAttribute("empty", "true");
	    } else {
		ctx.putHttpSessionAttribute(fileName, pack);

		Element fileElement = new Element("file");
		XMLUtils.addAttributeElement(fileElement, "name", fileName);
		resultElem.addContent(fileElement);

		// Messages come from the static ClientInfo.getClientInfo, not from the exporter instance
		// as in importarModulo.
		Collection<ClientInfo> messages = ClientInfo.getClientInfo();
		if (messages != null) {
		    Element messagesElem = new Element("mensagens");
		    for (ClientInfo i : messages) {
			Element infoElement = new Element("mensagem");
			// Each entry maps tipo to an attribute, and detalhes and mensagem to the CDATA
			// children detalhes and texto.
			XMLUtils.setAttibuteValue(infoElement, "tipo", i.getInfo("tipo"));
			XMLUtils.addCDATAContentElement(infoElement, "detalhes", i.getInfo("detalhes"));
			XMLUtils.addCDATAContentElement(infoElement, "texto", i.getInfo("mensagem"));
			messagesElem.addContent(infoElement);
		    }
		    resultElem.addContent(messagesElem);
		}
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
     * Importa um m&oacute;dulo exportado cujo conte&uacute;do deve estar na
     * sess&atilde;o http.
     * 
     * @param ctx
     *            XML contendo: importacaoModulo(nuControle, tableSufix,
     *            fileKey)<br/>
     * 
     *            onde: - nuControle: n&oacute;mero de controle do item do menu
     *            onde a importa&ccedil;&atilde;o ser&aacute; realizada. Se este
     *            atributo n&atilde;o for informado, o m&oacute;dulo ser&aacute;
     *            criado como raiz no menu.<br/>
     *            - tableSufix: o sufixo para as tabelas como estas est&atilde;o
     *            definiadas no arquivo exportado.<br/>
     *            - fileKey: id do arquivo exportado que deve ser localizado na
     *            sess&atilde;o http.<br/>
     * 
     *            O resultado da importa&ccedil;&atilde;o ocorre por meio do
     *            seguinte xml: <br/>
     *            &lt;resultadoImportacao DBOrigem='(Oracle|SQLServer)'
     *            DBDestino='(Oracle|SQLServer)'&gt; <br/>
     *            &lt;rootMenu nuControle='(num)'&gt;(nome)&lt;/rootMenu&gt;
     *            <br/>
     *            &lt;mensagens&gt; <br/>
     *            &lt;mensagem tipo='(tipo)' sucesso='(S|N)'&gt; <br/>
     *            &lt;texto&gt;(texto para o usu&aacute;rio)&lt;/texto&gt; <br/>
     *            &lt;detalhes&gt;(exce&ccedil;&atilde;o usada para gerar o
     *            erro, se houver)&lt;/detalhes&gt; <br/>
     *            &lt;/mensagem&gt; <br/>
     *            &lt;/mensagens&gt; <br/>
     *            &lt;/resultadoImportacao&gt;<br/>
     * 
     *            &lt;rootMenu&gt; s&oacute; aparece quando a propriedade
     *            FRAME_BUILDER_AUTOMATICO est&aacute; definida na sess&atilde;o.
     *            <br/>
     * 
     *            &lt;mensagens&gt;: Caso aconte&ccedil;a alguma intercorr&ecirc;ncia
     *            no processo de importa&ccedil;&atilde;o, as mensagens n&atilde;o
     *            ser&atilde;o uma exce&ccedil;&atilde;o que para o processo,
     *            mas estar&atilde;o presentes dentro do resultado.
     * 
     * @throws Exception
     */
    public void importarModulo(ServiceContext ctx) throws Exception {
	// Everything up to the import itself runs outside a JapeSession; one is opened only after
	// importMetadata, to build the result header.
	Element source = XMLUtils.getRequiredChild(ctx.getRequestBody(), "importacaoModulo");
	BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(source, "nuControle");
	String tableSufix = XMLUtils.getAttributeAsString(source, "tableSufix");
	if (tableSufix != null) {
	    // tableSufix is cut to at most five characters and upper-cased, so "abcdefg" becomes
	    // "ABCDE" and "xy" becomes "XY".
	    tableSufix = tableSufix.substring(0, Math.min(5, tableSufix.length())).toUpperCase();
	}

	String fileKey = XMLUtils.getRequiredAttributeAsString(source, "fileKey");

	// The uploaded file is read from the request session under fileKey; it is removed at the end
	// only when the method completes without an exception.
	FileItem file = (FileItem) ServiceContext.getCurrent().getRequestSessionAttribute(fileKey);
	MetadataExporter exporter = new MetadataExporter();
	Element metadata = exporter.unpackMetadata(file);

	// Conflict solutions are registered on the exporter before importMetadata, each as a target
	// and solution pair; moduleConflict and procedureConflict children go to separate
	// registrations.
	List<Element> conflictSolution = source.getChildren("moduleConflict");
	if (conflictSolution != null && !conflictSolution.isEmpty()) {
	    for (Element solutionElement : conflictSolution) {
		exporter.addModuleConflictSolution(
			XMLUtils.getRequiredAttributeAsString(solutionElement, "target"),
			XMLUtils.getRequiredAttributeAsString(solutionElement, "solution"));
	    }
	}

	conflictSolution = source.getChildren("procedureConflict");
	if (conflictSolution != null && !conflictSolution.isEmpty()) {
	    for (Element solutionElement : conflictSolution) {
		exporter.addProceduresConflictSolution(
			XMLUtils.getRequiredAttributeAsString(solutionElement, "target"),
			XMLUtils.getRequiredAttributeAsString(solutionElement, "solution"));
	    }
	}

	// An export with no menu element is rejected with CORE_E02103 before anything is imported.
	Element menuElement = metadata.getChild("menu");
	if (menuElement == null) {
	    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02103", new IllegalStateException(
		    "Atenção: Essa exportação não possui itens de menu e só pode ser importada na tela \"Construtor de Telas\"."));
	}

	// The import runs before the session block below, and since this method has no catch, its
	// exceptions propagate unchanged with no rollback requested here.
	exporter.importMetadata(metadata, nuControle, tableSufix);

	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;

	Element resultElem = new Element("resultadoImportacao");
	try {
	    hnd = JapeSession.open();
	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

	    jdbc = coreEntityFacade.getJdbcWrapper();

	    // DBOrigem is derived from the unpacked metadata, while DBDestino comes from the core
	    // wrapper's dialect.
	    resultElem.setAttribute("DBOrigem", MetadataExporter.importedFromOracle(metadata) ? "Oracle" : "SQLServer");
	    // Dialeto 0 corresponde ao Oracle.
	    resultElem.setAttribute("DBDestino", jdbc.getDialect() == 0 ? "Oracle" : "SQLServer");

	    // When the Jape session holds this property, it is read as a control number and that
	    // control is loaded by key so its description can be returned as rootMenu.
	    BigDecimal frameBuilder = JapeSession.getPropertyAsBigDecimal("FRAME_BUILDER_AUTOMATICO");
	    if (frameBuilder != null) {
		ControleTelaVO menuVO = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela",
			new Object[] { frameBuilder });

		Element rootMenuElem = XMLUtils.buildCDATAElement("rootMenu", menuVO.getDescricao());
		XMLUtils.setAttibuteValue(rootMenuElem, "nuControle", frameBuilder);
		resultElem.addContent(rootMenuElem);
	    }
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	}

	Collection<ClientInfo> messages = exporter.getClientInfo();
	if (messages != null) {
	    Element messagesElem = new Element("mensagens");
	    for (ClientInfo i : messages) {
		Element infoElement = new Element("mensagem");
		XMLUtils.setAttibuteValue(infoElement, "tipo", i.getInfo("tipo"));
		// sucesso is N only when nivel is exactly "erro"; any other level, null included, reports
		// S.
		XMLUtils.setAttibuteValue(infoElement, "sucesso", "erro".equals(i.getInfo("nivel")) ? "N" : "S");
		XMLUtils.addCDATAContentElement(infoElement, "detalhes", i.getInfo("detalhes"));
		XMLUtils.addCDATAContentElement(infoElement, "texto", i.getInfo("mensagem"));
		messagesElem.addContent(infoElement);
	    }
	    resultElem.addContent(messagesElem);
	}

	ctx.getBodyElement().addContent(resultElem);
	// The session attribute is dropped last, after the whole reply has been built.
	ServiceContext.getCurrent().removeRequestSessionAttribute(fileKey);
    }

    /**
     * Remove um item (controle) do menu.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void removerItem(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    // nuControlePai is optional and goes to apagarControle as read, possibly null; only
	    // nuControle is required.
	    BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControle");
	    BigDecimal nuControlePai = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControlePai");
	    if (nuControle == null) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02104",
			new Exception("Erro interno: Informe todos os atributos para o elemento 'item'."));
	    }

	    ConfiguracaoMenuUtil.apagarControle(nuControle, nuControlePai, coreEntityFacade);
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Restaura um item (controle) que foi removido do menu.
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void restaurarItemMenu(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    jdbc = coreEntityFacade.getJdbcWrapper();
	    jdbc.openSession();

	    Element itemElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
	    BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElement, "nuControle");
	    if (nuControle == null) {
		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02105",
			new Exception("Erro interno: Informe todos os atributos para o elemento 'item'."));
	    }

	    // Finds inactive links whose child is nuControle; if several parents hold one, only the
	    // first the finder returns is restored.
	    Collection ligacoes = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleFilho",
		    "this.numeroControleFilho = ? and this.ativo = 'N'", new Object[] { nuControle }));
	    if (ligacoes.isEmpty()) {
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02106",
			new IllegalStateException("Erro interno: Não há ligações inativas para o controle '" + nuControle + "'."));
	    }

	    PersistentLocalEntity controleFilho = (PersistentLocalEntity) ligacoes.iterator().next();
	    ControleFilhoVO vo = (ControleFilhoVO) controleFilho.getValueObject();

	    // Before reactivating, the control's description is checked for ambiguity under that
	    // link's parent, using the same JDBC session.
	    ConfiguracaoMenuUtil.verificarDescricaoAmbigua(jdbc, vo.getNumeroControle(),
		    ((ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", new Object[] { nuControle }))
			    .getDescricao());

	    // "Restaura" o controle.
	    vo.setAtivo("S");
	    // The link is reactivated only when the changed VO is written back here.
	    controleFilho.setValueObject(vo);
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	    if (jdbc != null) {
		jdbc.closeSession();
	    }
	}
    }

    /**
     * Cria uma instância de FrameBuilder na raiz do menu do sistema ou altera
     * o título de um item existente.<br/>
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void salvarNovoItemRaiz(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();
	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    String descricao = XMLUtils.getRequiredAttributeAsString(params, "descricao");
	    BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(params, "nuControle");

	    if (nuControle != null) { // É uma alteração de título
		// The title change loads the control by key and writes only its description; this path
		// makes no ambiguity or adicional check.
		PersistentLocalEntity controleEntity = coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela",
			new Object[] { nuControle });
		ControleTelaVO vo = (ControleTelaVO) controleEntity.getValueObject();

		vo.setDescricao(descricao);
		controleEntity.setValueObject(vo);
	    } else {
		// Without nuControle, criarFrameBuilder creates a new root control with the given
		// description.
		ConfiguracaoMenuUtil.criarFrameBuilder(coreEntityFacade, descricao);
	    }
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Salva as configura&ccedil;&otilde;es globais do sistema.
     * 
     * @param ctx
     *            XML contendo o elemento configuracao com o elemento telas.
     * 
     * @throws MGEModelException
     */
    public void salvarConfigPrefGlobal(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;
	try {
	    hnd = JapeSession.open();

	    AuthenticationInfo auth = (AuthenticationInfo) ctx.getAutentication();
	    BigDecimal codUsuLogado = auth.getUserID();

	    Element configuracao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "configuracao");
	    // telas is required and is fetched before being detached from configuracao.
	    Element telas = XMLUtils.getRequiredChild(configuracao, "telas");

	    // telas is detached so only the remaining settings are saved under the global key; each
	    // screen's order goes into its own per-control record in the loop below.
	    configuracao.removeChild("telas");
	    ConfigUtils.salvarConfig(codUsuLogado, IDENTIFICADOR_PREFERENCIAS_GLOBAL, configuracao);

	    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	    // Each tela needs nucontrole and ordem; a missing one aborts the loop and marks the
	    // transaction rollback-only.
	    for (Iterator ite = telas.getChildren("tela").iterator(); ite.hasNext();) {
		Element tela = (Element) ite.next();
		BigDecimal nuControle = XMLUtils.getRequiredAttributeAsBigDecimal(tela, "nucontrole");
		String ordem = XMLUtils.getRequiredAttributeAsString(tela, "ordem");

		// Key of the per-user inicializar record for one screen, for example (120, "inicializar",
		// 5) for control 120 and user 5.
		Object[] pk = new Object[] { nuControle, "inicializar", codUsuLogado };

		try {
		    PersistentLocalEntity entity = coreEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", pk);
		    ConfiguracaoControleVO vo = (ConfiguracaoControleVO) entity.getValueObject();

		    // ordem replaces the stored value as sent and is written back through setValueObject.
		    vo.setValor(ordem);
		    entity.setValueObject(vo);
		} catch (FinderException excep) { // >> Telas sem a
						  // configura&ccedil;&atilde;o
						  // "inicializar" s&atilde;o
						  // ignoradas.
		}
	    }
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Bloqueia ou desbloqueia um controle do menu.
     * @param ctx
     * @throws MGEModelException
     */
    public void bloquearDesbloquearControle(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;

	try {
	    hnd = JapeSession.open();

	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
	    // nuControle is looked up in the menu info built for the logged user, and the control
	    // found is wrapped in a one-element collection for the util method.
	    BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(params, "nuControle");
	    boolean isBloquear = XMLUtils.getAttributeAsBoolean(params, "isBloquear");
	    // motivo is the text of the motivo child and is passed along for both blocking and
	    // unblocking.
	    String motivo = XMLUtils.getContentAsString(params.getChild("motivo"));

	    SystemMenuInfo systemMenuInfo = SystemMenuBuilder.getSystemMenuInfo(dwfEntityFacade.getJdbcWrapper(),
		    ((AuthenticationInfo) ctx.getAutentication()).getUserID());

	    Collection controles = new ArrayList();
	    controles.add(systemMenuInfo.getControle(nuControle));

	    ConfiguracaoMenuUtil.bloquearDesbloquearControle(controles, dwfEntityFacade, motivo, new HashMap(), isBloquear);
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Desbloqueia um controle por ResourceID
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void desbloquearControleByResourceID(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;

	try {
	    hnd = JapeSession.open();

	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	    // resourceID is read with the optional reader and used directly as the BloqueioControle
	    // key for the removal.
	    String resourceID = XMLUtils.getAttributeAsString(params, "resourceID");
	    
	    dwfEntityFacade.removeEntity("BloqueioControle", new Object[]{resourceID});
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }

    /**
     * Bloqueia um controle por ResourceID
     * 
     * @param ctx
     * @throws MGEModelException
     */
    public void bloquearControleByResourceID(ServiceContext ctx) throws MGEModelException {
	JapeSession.SessionHandle hnd = null;

	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
	    String resourceID = XMLUtils.getAttributeAsString(params, "resourceID");
	    // Here motivo is required, unlike in bloquearDesbloquearControle.
	    String motivo = XMLUtils.getContentAsString(XMLUtils.getRequiredChild(params, "motivo"));
	    
	    // A default BloqueioControle VO is filled with the resource id, reason, current time and
	    // the current user from AuthenticationInfo.getCurrent, then created on the DWF facade.
	    DynamicVO bloqueioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BloqueioControle");
	    
	    bloqueioVO.setProperty("RESOURCEID", resourceID);
	    bloqueioVO.setProperty("MOTIVO", motivo);
	    bloqueioVO.setProperty("DHINC", TimeUtils.getNow());
	    bloqueioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	    
	    dwfEntityFacade.createEntity("BloqueioControle", (EntityVO) bloqueioVO);
	    
	    Map<String, Object> data = new HashMap<String, Object>();
	    // The reply is a CDATA json element holding {"info":"ok"}, added only after the row is
	    // created.
	    data.put("info", "ok");
	    
	    Gson gson = new Gson();
	    XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(data));
	} catch (Exception e) {
	    context.setRollbackOnly();
	    MGEModelException.throwMe(e);
	} finally {
	    JapeSession.close(hnd);
	}
    }
    
    /**
     * Recebe o contexto EJB.
     * 
     * @param ctx
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	// Stored for the setRollbackOnly calls made by the services when they fail.
	context = ctx;
    }
}
