/*
 * Session bean with boleto service operations, each reading its input from the request XML in a
 * ServiceContext and writing its results as child elements of the response body. Every operation
 * opens a JapeSession and closes it in a finally block; the generation operations also open a JDBC
 * session and call setupContext so that BoletoHelper finds the logged-in user's data in
 * JapeSessionContext. Generation requests are turned into a BoletoHelper.ConfiguracaoBoleto,
 * either from a note number or from the attributes of configBoleto, and passed to
 * BoletoHelper.gerarBoleto. The results come back as counters, print requests, or keys to files
 * held in the HTTP session. Failures in the writing operations mark the container transaction
 * rollback-only through the SessionContext that the container stores with setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.jdom.Element;

/**
 * Stateless with respect to requests: the only field is the container context, so each call builds
 * its own helper and configuration.
 */
public class BoletoSPBean implements SessionBean {

	/**
	 * Container-supplied EJB context, used only to mark the transaction rollback-only; the
	 * ServiceContext parameters are also named ctx and shadow it, hence this.ctx where the EJB one
	 * is meant.
	 */
	private SessionContext ctx;

	/**
	 * Loads the JRXML template from the classpath, lets BoletoHelper add its extra fields,
	 * serializes the design and keeps it in the HTTP session. The client gets back only the
	 * session key in a chaveTemplate element. Errors are wrapped by MGEModelException.throwMe
	 * without marking a rollback, as nothing is written to the database.
	 */
	public void gerarTemplate(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			InputStream boletoJRXML = getClass().getClassLoader().getResourceAsStream("br/com/meldaria/modelcore/templates/boleto_template.jrxml");

			// getResourceAsStream yields null rather than throwing when the resource is absent, so
			// the missing case is turned into a registered error here.
			if (boletoJRXML == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03785", new IllegalStateException("Resource não encontrado: br/com/meldaria/modelcore/templates/boleto_template.jrxml"));
			}

			JasperDesign design = JRXmlLoader.load(boletoJRXML);

			BoletoHelper.addCamposAdicionaisTemplate(design);

			// A generated ID suffix keeps repeated calls in the same HTTP session from overwriting
			// each other's template, e.g. "boleto_template.jrxml_<id>".
			String chaveTemplate = "boleto_template.jrxml" + "_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();

			// The report name is fixed regardless of the loaded file's contents.
			design.setName("boleto_template");
			// JRXmlWriter returns a String, which is encoded with the same charset it declares in
			// the XML header.
			byte[] boletoTemplate = JRXmlWriter.writeReport(design, "UTF-8").getBytes("UTF-8");

			SessionFile file = SessionFile.createSessionFile("boleto_template.jrxml", "text/jrxml", boletoTemplate);

			session.setAttribute(chaveTemplate, file);

			Element chaveTemplateElem = new Element("chaveTemplate");
			chaveTemplateElem.setText(chaveTemplate);

			ctx.getBodyElement().addContent(chaveTemplateElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Read-only lookup: takes the required MODBOLETA attribute, loads that ModeloNotaFiscal and
	 * answers its NURFE in a nurfe element.
	 */
	public void getRelatorioBoleto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio"); 
			BigDecimal modBoleta = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "MODBOLETA"); 
			
			DynamicVO modeloNfVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] {modBoleta}); 
			// An empty NURFE is reported as "0" instead of failing.
			BigDecimal nurfe = modeloNfVO.asBigDecimalOrZero("NURFE");

			Element contaElement = new Element("nurfe");
			contaElement.setText(String.valueOf(nurfe));

			ctx.getBodyElement().addContent(contaElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Stores the REMBCO value from the request on the ContaBancaria given by the required
	 * CONTABANCARIA attribute. REMBCO itself is read without the required check. Any error marks
	 * the transaction rollback-only.
	 */
	public void gravaUltimoRemBco(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity contaBancariaEntity = null;
			DynamicVO contaBancariaVO = null;

			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio"); 
			BigDecimal ctaBancaria = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CONTABANCARIA");
			BigDecimal remBco = XMLUtils.getAttributeAsBigDecimal(criterio, "REMBCO");			
			
			try {
				contaBancariaEntity = dwfFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] {ctaBancaria});
				contaBancariaVO = (DynamicVO) contaBancariaEntity.getValueObject();

			} catch (FinderException e) {}

			// The change is made on the value object and then written back to the entity through
			// setValueObject.
			contaBancariaVO.setProperty("REMBCO", remBco);

			contaBancariaEntity.setValueObject((EntityVO) contaBancariaVO);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}	

	/**
	 * Answers the next REMBCO for a bank account, the counterpart of gravaUltimoRemBco; nothing is
	 * written.
	 */
	public void getUltimoRemBco(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			hnd = JapeSession.open();

			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio"); 
			BigDecimal ctaBancaria = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CONTABANCARIA"); 
			
			DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] {ctaBancaria}); 
			// Stored value plus one, taken through intValue, so any fraction is dropped: REMBCO 41
			// gives 42, and an empty REMBCO is read as 0 and gives 1.
			BigDecimal rembco = BigDecimal.valueOf(contaBancariaVO.asBigDecimalOrZero("REMBCO").intValue() + 1);

			Element contaElement = new Element("rembco");
			contaElement.setText(String.valueOf(rembco));

			ctx.getBodyElement().addContent(contaElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates boletos for printing and returns the helper's pending print requests. The order is
	 * facade, JDBC wrapper, JapeSession, then JDBC session, with both sessions closed in the
	 * finally block.
	 */
	public void buildImpressao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			// Must precede generation so the session properties that BoletoHelper reads are in
			// place.
			setupContext(ctx);

			BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody());
			
			BoletoHelper boletoHelper = new BoletoHelper();
			// Output type 0 is also used by imprimir; the PDF preview and e-mail paths set 1
			// instead.
			configuracaoBoleto.setTipoSaidaBoleto(0);

			boletoHelper.gerarBoleto(configuracaoBoleto);

			buildElementImpresoes(ctx, boletoHelper);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates one boleto per title listed in the financeiros element, in due-date order. Each
	 * title gets its own configuration built from its own bank account, bank and company. Nothing
	 * is added to the response body.
	 */
	public void imprimir(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			setupContext(ctx);

			Element financeirosElem = ctx.getRequestBody().getChild("financeiros");
			BoletoHelper.ConfiguracaoBoleto cfg = null;
			Collection<BigDecimal> nuFinCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "NUFIN");
			// The NUFIN values are bound as one collection inside the IN expression, so a single
			// query loads every requested title.
			FinderWrapper finderFinanceiros = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] {nuFinCollection});
			finderFinanceiros.setOrderBy("this.DTVENC");
			finderFinanceiros.setMaxResults(-1);


			Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(finderFinanceiros);

			for (DynamicVO finVO : financeirosVO) {
				cfg = new BoletoHelper.ConfiguracaoBoleto();
				// A one-element selection makes each gerarBoleto call cover exactly one title,
				// whatever grouping mode is set.
				cfg.setFinanceirosSelecionados(Arrays.asList(new BigDecimal[] {finVO.asBigDecimal("NUFIN")}));
				cfg.setAgrupamentoBoleto(2);
				cfg.setGerarNumeroBoleto(true);
				cfg.setUsaContaBcoFinanceiros(true);
				cfg.setCodCtaBcoInt(finVO.asBigDecimal("CODCTABCOINT"));
				// The title's CODCTABCOINT fills both the internal account code and the account
				// code, and the bank comes through the ContaBancaria relation of the same title.
				cfg.setCodigoConta(finVO.asBigDecimal("CODCTABCOINT"));
				cfg.setCodBco(finVO.asBigDecimal("ContaBancaria.CODBCO"));
				cfg.setCodEmp(finVO.asBigDecimal("CODEMP"));
				cfg.setTipoSaidaBoleto(0);
				BoletoHelper boletoHelper = new BoletoHelper();				
				boletoHelper.gerarBoleto(cfg);
			}

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Parses each element's text into a NUFIN, keeping order and duplicates; an empty input gives
	 * an empty collection.
	 */
	private static Collection<BigDecimal> buildColecaoFinanceiros(Collection<Element> financeirosEl) {
		Collection<BigDecimal> financeiros = new ArrayList();

		for (Element e : financeirosEl) {
			financeiros.add(BigDecimalUtil.valueOf(e.getText()));
		}

		return financeiros;
	}

	/**
	 * Convenience overload that passes no JDBC wrapper; the wrapper is only used on the
	 * note-number branch.
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoleto(Element requestBoleto) throws Exception {
		return buildConfiguracaoBoleto(requestBoleto, null);
	}

	/**
	 * Picks one of two sources. If configBoleto has a notas element with at least one nota, the
	 * titles come from that note. Otherwise every setting is read from configBoleto's attributes
	 * and children. configBoleto, agrupamentoBoleto and ordenacaoParceiro are required, and the
	 * required getters throw when they are missing.
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoleto(Element requestBoleto, JdbcWrapper jdbc) throws Exception {
		Element configBoleto = XMLUtils.getRequiredChild(requestBoleto, "configBoleto");
		Element notasElem = XMLUtils.getChild(configBoleto, "notas");
		
		if (notasElem != null) {
			List notas = notasElem.getChildren("nota");
			
			if ((notas != null) && (!notas.isEmpty())) {
				BoletoHelper.ConfiguracaoBoleto cfg = buildConfiguracaoBoletoPeloPortal(configBoleto, jdbc, notas);
				return cfg;
			}
		}
		
		BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
		// The titles are the text contents of the titulo children of configBoleto.
		cfg.setFinanceirosSelecionados(buildColecaoFinanceiros(configBoleto.getChildren("titulo")));		
		// The custom filter is passed on as the raw XML element, not parsed here.
		cfg.setPersonalizedFilter(configBoleto.getChild("filtroPersonalizado"));
		cfg.setDupRenegociadas(XMLUtils.getAttributeAsBoolean(configBoleto, "dupRenegociadas"));
		cfg.setAgrupamentoBoleto(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "agrupamentoBoleto").intValue());		
		cfg.setEnviarEmailParceiro(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarEmailParceiro"));
		cfg.setEnviarNotaJuntoComBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarNotaJuntoComBoleto"));
		cfg.setEnviarTudoOuNada(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarTudoOuNada"));
		cfg.setTipoEnvioContatoParceiro(XMLUtils.getAttributeAsString(configBoleto, "tipoEnvioContatoParceiro"));
		cfg.setEnviarEmail(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarEmail"));
		cfg.setCodCtaBcoInt(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codCtaBcoInt"));
		cfg.setTipoOrdemParceiro(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "ordenacaoParceiro").intValue());
		cfg.setGerarNumeroBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "gerarNumeroBoleto"));
		cfg.setCodigoConta(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codigoConta"));
		cfg.setCodigoRelatorio(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codigoRelatorio"));
		cfg.setCodBco(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codBco"));
		cfg.setCodEmp(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codEmp"));
		cfg.setNossoNumComecando(XMLUtils.getAttributeAsBigDecimal(configBoleto, "nossoNumComecando"));		
		cfg.setAlterarTipo(XMLUtils.getAttributeAsBoolean(configBoleto, "alterarTipoTitulo"));
		cfg.setTipoTitulo(XMLUtils.getAttributeAsBigDecimal(configBoleto, "tipoTitulo"));
		cfg.setBcoIgualConta(XMLUtils.getAttributeAsBoolean(configBoleto, "bcoIgualConta"));
		cfg.setEmpIgualConta(XMLUtils.getAttributeAsBoolean(configBoleto, "empIgualConta"));
		cfg.setReimprimirBoleta(XMLUtils.getAttributeAsBoolean(configBoleto, "reimprimir"));
		cfg.setTipoReimpressao(XMLUtils.getAttributeAsString(configBoleto, "tipoReimpressao"));
		cfg.setGerarVarTitVencidos(XMLUtils.getAttributeAsBoolean(configBoleto, "gerarVarTitVencidos"));
		cfg.setRegistraConta(XMLUtils.getAttributeAsBoolean(configBoleto, "registraConta"));
		cfg.setProcBoletoConfigParceiro(XMLUtils.getAttributeAsBoolean(configBoleto, "procBoletoConfigParceiro"));
		cfg.setUsaContaBcoFinanceiros(XMLUtils.getAttributeAsBoolean(configBoleto, "usaContaBcoFinanceiros"));
		cfg.setDestinatariosCompensacao(XMLUtils.getAttributeAsBoolean(configBoleto, "destinatariosCompensacao"));
		cfg.setDestinatarios(XMLUtils.getAttributeAsString(configBoleto, "destinatarios"));
		cfg.setAgrupamentoBoleto(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "agrupamentoBoleto").intValue());		
		cfg.setBoletoRapido(XMLUtils.getAttributeAsBoolean(configBoleto, "boletoRapido"));
		cfg.setFormatoImpressao(XMLUtils.getAttributeAsString(configBoleto, "formatoImpressao"));
		cfg.setReimpressao(XMLUtils.getAttributeAsBoolean(configBoleto, "reimpressao"));

		// A missing or empty binicial or bfinal becomes "0": binicial="" gives "0", and
		// binicial="120" stays "120". The "0" to "0" pair is what processaReimpressaoPorFiltro
		// treats as "no range given".
		Element boleto = configBoleto.getChild("boleto");
		cfg.setNroBoletoIni((boleto.getAttributeValue("binicial") != null) && (!boleto.getAttributeValue("binicial").equals("")) ? boleto.getAttributeValue("binicial") : "0");
		cfg.setNroBoletoFim((boleto.getAttributeValue("bfinal") != null) && (!boleto.getAttributeValue("bfinal").equals("")) ? boleto.getAttributeValue("bfinal") : "0");

		// All five conditions must hold: reprint requested, no internal account code (null counts
		// as 0), no report code, the system parameter enabled, and the request coming from the
		// print screen.
		if ((cfg.isReimprimirBoleta()) && (BigDecimalUtil.getValueOrZero(cfg.getCodCtaBcoInt()).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(cfg.getCodigoRelatorio()).compareTo(BigDecimal.ZERO) == 0) && (MGECoreParameter.getParameterAsBoolean("mgefin.utiliza.modelo.conta.impressao.boleto")) && (XMLUtils.getAttributeAsBoolean(configBoleto, "telaImpressaoBoleto"))) {
			cfg.setReimpressaoPeloModeloDaConta(true);
		}
		// Runs last because it reads the reprint flag and the range set above, and may replace the
		// selected titles.
		processaReimpressaoPorFiltro(cfg);

		return cfg;
	}

	/**
	 * Generates boletos as a single PDF and stores it in the HTTP session under "boleto_<id>". The
	 * key is returned in the valor attribute of a boleto element. This path passes its JDBC
	 * wrapper so the note-number branch can query titles.
	 */
	public void buildPreVisualizacao(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			setupContext(ctx);

			BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody(), jdbc);
			BoletoHelper boletoHelper = new BoletoHelper();
			// Output type 1, the same as enviarBoletoEMail, after which getBoletosPDF holds the
			// generated document.
			configuracaoBoleto.setTipoSaidaBoleto(1);

			boletoHelper.gerarBoleto(configuracaoBoleto);

			byte[] boletosPDF = boletoHelper.getBoletosPDF();

			HttpSession session = ctx.getHttpRequest().getSession();

			Element chaveElement = new Element("boleto");

			String chave = "boleto" + "_" + UIDGenerator.getNextID();

			session.setAttribute(chave, SessionFile.createSessionFile("boleto.pdf", "application/pdf", boletosPDF));

			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);

			ctx.getBodyElement().addContent(chaveElement);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates and e-mails boletos, then reports how many e-mails were sent, how many boletos
	 * were generated and how many partners were not reached. It also lists those partners when
	 * there are any.
	 */
	public void enviarBoletoEMail(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			setupContext(ctx);

			BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody());

			BoletoHelper boletoHelper = new BoletoHelper();
			configuracaoBoleto.setTipoSaidaBoleto(1);
			boletoHelper.gerarBoleto(configuracaoBoleto);

			Element info = new Element("info");

			Element qtdEmailsEnviadosElem = new Element("qtdEmailsEnviados");

			qtdEmailsEnviadosElem.setText(String.valueOf(boletoHelper.getQtdEmailEnviados()));

			info.addContent(qtdEmailsEnviadosElem);

			Element qtdBoletorGeradosElem = new Element("qtdBoletosGerados");
			qtdBoletorGeradosElem.setText(String.valueOf(boletoHelper.getQtdBoletosGerados()));
			info.addContent(qtdBoletorGeradosElem);

			Element qtdEmailsNaoEnvElem = new Element("qtdEmailsNaoEnviados");
			qtdEmailsNaoEnvElem.setText(String.valueOf(boletoHelper.getEmailsNaoEnviados().size()));
			info.addContent(qtdEmailsNaoEnvElem);

			if (boletoHelper.getEmailsNaoEnviados().size() > 0) {
				Element emailsNaoEnviados = new Element("emailNaoEnviados");

				// Each entry is a partner value object; only its code and name are copied into the
				// response.
				for (Iterator iteParc = boletoHelper.getEmailsNaoEnviados().iterator(); iteParc.hasNext();) {
					DynamicVO parceiroVO = (DynamicVO) iteParc.next();

					Element parElem = new Element("parceiro");

					parElem.setAttribute("codigo", parceiroVO.asBigDecimal("CODPARC").toString());
					parElem.setAttribute("nome", parceiroVO.asString("NOMEPARC"));

					emailsNaoEnviados.addContent(parElem);
				}

				// In all-or-nothing mode a single failed partner undoes the whole transaction, but
				// the method still returns the info element normally so the client sees the
				// counts.
				if (configuracaoBoleto.isEnviarTudoOuNada()) {
					this.ctx.setRollbackOnly();
				}

				info.addContent(emailsNaoEnviados);
			}

			ctx.getBodyElement().addContent(info);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Generates boletos using the configuration as built, then reports e-mail counts and prepared
	 * boletos. Unless the all-or-nothing rule aborts, it also returns print requests and the
	 * number of boletos sent to print.
	 */
	public void processarBoletosParceiro(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;

		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			jdbc.openSession();

			setupContext(ctx);

			BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody());

			BoletoHelper boletoHelper = new BoletoHelper();
			boletoHelper.gerarBoleto(configuracaoBoleto);

			Element info = new Element("info");
			// info is attached before being filled; the JDOM tree is live, so elements added later
			// still appear, including on the early return below.
			ctx.getBodyElement().addContent(info);

			Element qtdEmailsEnviadosElem = new Element("qtdEmailsEnviados");

			qtdEmailsEnviadosElem.setText(String.valueOf(boletoHelper.getQtdEmailEnviados()));

			info.addContent(qtdEmailsEnviadosElem);

			Element qtdEmailsNaoEnvElem = new Element("qtdEmailsNaoEnviados");
			qtdEmailsNaoEnvElem.setText(String.valueOf(boletoHelper.getEmailsNaoEnviados().size()));
			info.addContent(qtdEmailsNaoEnvElem);

			Element qtdBoletosPreparadosElem = new Element("qtdBoletosPreparados");
			qtdBoletosPreparadosElem.setText(String.valueOf(boletoHelper.getQtdBoletosPreparados()));
			info.addContent(qtdBoletosPreparadosElem);
			if (boletoHelper.getEmailsNaoEnviados().size() > 0) {
				Element emailsNaoEnviados = new Element("emailNaoEnviados");

				for (Iterator iteParc = boletoHelper.getEmailsNaoEnviados().iterator(); iteParc.hasNext();) {
					DynamicVO parceiroVO = (DynamicVO) iteParc.next();

					Element parElem = new Element("parceiro");

					parElem.setAttribute("codigo", parceiroVO.asBigDecimal("CODPARC").toString());
					parElem.setAttribute("nome", parceiroVO.asString("NOMEPARC"));

					emailsNaoEnviados.addContent(parElem);
				}

				info.addContent(emailsNaoEnviados);

				// Returning inside try still runs the finally block, so both sessions are closed.
				// The print requests and qtdBoletosImpressos are left out of the response.
				if (configuracaoBoleto.isEnviarTudoOuNada()) {
					this.ctx.setRollbackOnly();
					return;
				}
			}

			buildElementImpresoes(ctx, boletoHelper);

			Element qtdBoletosImpressosElem = new Element("qtdBoletosImpressos");
			qtdBoletosImpressosElem.setText(String.valueOf(boletoHelper.getQtdBoletosEnviadosParaImpressao()));

			info.addContent(qtdBoletosImpressosElem);
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Moves the helper's pending impressao elements into a new impressoes element of the response
	 * body; nothing is added when there are none.
	 */
	private void buildElementImpresoes(ServiceContext ctx, BoletoHelper boletoHelper) {
		Collection<Element> impressoes = new ArrayList();

		if (boletoHelper.hasImpressoesPendentes()) {
			// Copied into a separate list first because getChildren returns a live list, and
			// detaching while iterating it would change the list under the loop.
			impressoes.addAll(boletoHelper.getImpressoesSolicitadasElement().getChildren("impressao"));
		}

		if (!impressoes.isEmpty()) {
			Element impressoesElem = new Element("impressoes");

			for (Element impressaoElem : impressoes) {
				// A JDOM element may have only one parent, so each one must be detached before it
				// can be added here.
				impressoesElem.addContent(impressaoElem.detach());
			}

			ctx.getBodyElement().addContent(impressoesElem);
		}
	}

	/**
	 * Empty lifecycle callbacks: the bean holds no resources between calls.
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
	 * Called by the container before any business method. The stored context is what
	 * throwsMGEExceptionRollingBack and the all-or-nothing checks rely on.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks rollback first, so the transaction is undone whatever exception throwMe then raises.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}

	/**
	 * Loads the logged-in user's Usuario record and publishes the user ID, the user's company, the
	 * current timestamp, today's date, the user VO, the authentication info and the model session
	 * into JapeSessionContext. Every generation method calls it after opening its sessions and
	 * before building the configuration.
	 */
	protected void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {authInfo.getUserID()})).wrapInterface(UsuarioVO.class);

		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		// The model session is looked up by authentication ID, not by user ID.
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}

	/**
	 * Only for a reprint with no number range (both ends "0"), this replaces the selected titles
	 * with every title whose NOSSONUM, CODIGOBARRA and LINHADIGITAVEL are all non-null and equal
	 * to those of some selected title. If title 10 shares all three with title 11, selecting 10
	 * yields both 10 and 11. A selected title with any of the three null drops out. A null end of
	 * the range, as the note-number branch may give, fails the "0" test and skips this step.
	 */
	private void processaReimpressaoPorFiltro(BoletoHelper.ConfiguracaoBoleto cfg) throws Exception {
		if ((cfg.isReimprimirBoleta()) && ("0".equals(cfg.getNroBoletoIni())) && ("0".equals(cfg.getNroBoletoFim()))) {
			Collection<BigDecimal> novaLista = new ArrayList();
			// Selects every title that shares nosso número, barcode and digitable line with a selected one
			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" F.NUFIN");
			sql.append(" FROM TGFFIN F");
			sql.append(" WHERE");
			sql.append(" F.NOSSONUM IS NOT NULL");
			sql.append(" AND F.CODIGOBARRA IS NOT NULL");
			sql.append(" AND F.LINHADIGITAVEL IS NOT NULL");
			sql.append(" AND EXISTS(");
			sql.append("   SELECT 1 FROM TGFFIN F2");
			sql.append("   WHERE");
			sql.append("   F2.NOSSONUM = F.NOSSONUM");
			sql.append("   AND F2.CODIGOBARRA = F.CODIGOBARRA");
			sql.append("   AND F2.LINHADIGITAVEL = F.LINHADIGITAVEL");
			sql.append("   AND {NUFIN.LISTA}");
			sql.append(" )");

			// The placeholder becomes an IN clause over F2.NUFIN built from the current selection.
			StringUtils.replaceString("{NUFIN.LISTA}", SQLUtils.buildINClauseByValues("F2.NUFIN", cfg.getFinanceirosSelecionados()), sql, true);

			JdbcWrapper jdbc = null;
			try {
				// Uses its own JDBC session, opened and closed here, independent of the caller's
				// wrapper.
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				NativeSql nativeSql = new NativeSql(jdbc);
				ResultSet rs = nativeSql.executeQuery(sql);

				while (rs.next()) {
					novaLista.add(rs.getBigDecimal(1));
				}

				cfg.setFinanceirosSelecionados(novaLista);
			} catch (Exception e) {
				// Any query failure is registered and rethrown as IllegalStateException, leaving
				// the selection unchanged.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03786", new IllegalStateException(e));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Builds a reduced configuration for a request that names notes. Only the first nota element
	 * is read, and its titles become the selection. Range, reprint, grouping, reprint type and PDF
	 * viewing come from configBoleto, and the reprint filter is then applied as in the full path.
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoletoPeloPortal(Element configBoleto, JdbcWrapper jdbc, List notasList) throws Exception {
		BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();

		Element notaElemen = (Element) notasList.iterator().next();
		BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(notaElemen, "nuNota");
		
		cfg.setFinanceirosSelecionados(buildColecaoFinanceirosPeloNunota(nuNota, jdbc));
		cfg.setNroBoletoIni(XMLUtils.getAttributeAsString(configBoleto, "nroBoletoIni"));
		cfg.setNroBoletoFim(XMLUtils.getAttributeAsString(configBoleto, "nroBoletoFim"));
		cfg.setReimprimirBoleta(XMLUtils.getAttributeAsBoolean(configBoleto, "reimprimir"));
		cfg.setAgrupamentoBoleto(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "agrupamentoBoleto").intValue());
		cfg.setTipoReimpressao(XMLUtils.getAttributeAsString(configBoleto, "tipoReimpressao"));
		cfg.setVisualizaPDFBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "visualizaPDFBoleto"));
		processaReimpressaoPorFiltro(cfg);
		return cfg;
	}

	/**
	 * Returns the NUFIN of the note's titles in due-date order, keeping only those whose NOSSONUM,
	 * CODIGOBARRA and LINHADIGITAVEL are all non-empty. A note with three titles, one lacking a
	 * barcode, yields two NUFIN. If none qualifies, a registered error asks the user to generate
	 * the boletos first.
	 */
	private Collection<BigDecimal> buildColecaoFinanceirosPeloNunota(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql sqlFinanceiros = null;
		ResultSet rsetFinanceiros = null;
		Collection<BigDecimal> financeiros = new ArrayList();
		try {
			sqlFinanceiros = new NativeSql(jdbc);

			sqlFinanceiros.appendSql(" SELECT FIN.NUFIN, ");
			sqlFinanceiros.appendSql("        FIN.NOSSONUM, ");
			sqlFinanceiros.appendSql("        FIN.CODIGOBARRA, ");
			sqlFinanceiros.appendSql("        FIN.LINHADIGITAVEL ");
			sqlFinanceiros.appendSql(" 	FROM TGFFIN FIN ");
			sqlFinanceiros.appendSql(" 	WHERE FIN.NUNOTA = :NUNOTA ");
			sqlFinanceiros.appendSql("  ORDER BY FIN.DTVENC");
			sqlFinanceiros.setNamedParameter("NUNOTA", nuNota);
			rsetFinanceiros = sqlFinanceiros.executeQuery();

			int qtdBoletos = 0;

			while (rsetFinanceiros.next()) {
				if ((!(StringUtils.isEmpty(rsetFinanceiros.getString("NOSSONUM")))) && (!(StringUtils.isEmpty(rsetFinanceiros.getString("CODIGOBARRA")))) && (!(StringUtils.isEmpty(rsetFinanceiros.getString("LINHADIGITAVEL"))))) {
					financeiros.add(rsetFinanceiros.getBigDecimal("NUFIN"));
					++qtdBoletos;
				}
			}
			if (qtdBoletos == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03787", new Exception("O(s) financeiro(s) da nota " + nuNota + " não possue(m) informações de boleto previamente gerados (Nosso nro, Linha digitável e Cód.Barras).\n" + "Utilize uma das opções de geração de boleto antes de usar a visualização em PDF."));
		} finally {
			// Runs on success and on the error path alike, releasing the statement and then
			// closing the result set.
			NativeSql.releaseResources(sqlFinanceiros);
			JdbcUtils.closeResultSet(rsetFinanceiros);
		}

		return financeiros;
	}
}
