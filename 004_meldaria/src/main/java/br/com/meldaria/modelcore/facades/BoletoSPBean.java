/*
 * Serves boleto requests as an EJB session bean: each public method reads the request body from a
 * ServiceContext, opens a JapeSession (often a JDBC session too), does its work and writes result
 * elements into the response body. Printing, preview and e-mail requests share one path.
 * setupContext publishes the logged user's data, buildConfiguracaoBoleto turns the configBoleto
 * XML into a BoletoHelper.ConfiguracaoBoleto, and isContaApi decides whether the
 * multi-transactional route is kept. Then either one execWithTX block runs gerarBoleto, or
 * imprimeMultiTransacional splits the work over three blocks. Generated files go into the HTTP
 * session under random keys, and only the keys are returned to the caller.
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
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.exceptions.EmailNaoEnviadoException;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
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

public class BoletoSPBean implements SessionBean {
	/**
	 * Container-supplied context, set through setSessionContext and used only to mark the
	 * transaction rollback-only. Methods whose ServiceContext parameter is also named ctx shadow
	 * this field, so they reach it as this.ctx.
	 */
	private SessionContext ctx;

	/**
	 * Builds a downloadable boleto JasperReports template. It loads the bundled JRXML from the
	 * classpath, lets BoletoHelper add its extra fields to the design, renames it, writes it back
	 * as UTF-8 XML and stores the bytes in the HTTP session. The caller receives only the session
	 * key, inside a chaveTemplate element, and must fetch the file with it during the same HTTP
	 * session.
	 */
	public void gerarTemplate(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			InputStream boletoJRXML = getClass().getClassLoader().getResourceAsStream("br/com/meldaria/modelcore/templates/boleto_template.jrxml");
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so this check turns that case into the registered error CORE_E03785 instead of a
			// failure inside JRXmlLoader.
			if (boletoJRXML == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03785", new IllegalStateException("Resource não encontrado: br/com/meldaria/modelcore/templates/boleto_template.jrxml"));
			}
			
			JasperDesign design = JRXmlLoader.load(boletoJRXML);
			
			BoletoHelper.addCamposAdicionaisTemplate(design);
			
			// The UIDGenerator suffix makes each key unique, so repeated requests in one session
			// do not overwrite each other's files; each call adds one more session attribute.
			String chaveTemplate = "boleto_template.jrxml_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();
			// The design name is set here whatever the bundled file declares, so the downloaded
			// report always carries this name.
			design.setName("boleto_template");
			// The XML is written declaring UTF-8 and also encoded as UTF-8, so the header and the
			// bytes agree.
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
	 * Same flow as gerarTemplate, but for the hybrid template; the key prefix and design name
	 * differ so the two downloads stay distinct in the session.
	 */
	public void gerarTemplateBoletoHibrido(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			InputStream boletoPixJRXML = getClass().getClassLoader().getResourceAsStream("br/com/meldaria/modelcore/templates/boleto_hibrido_template.jrxml");
			if (boletoPixJRXML == null) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03785", new IllegalStateException("Resource não encontrado: br/com/meldaria/modelcore/templates/boleto_hibrido_template.jrxml"));
			}
			
			JasperDesign design = JRXmlLoader.load(boletoPixJRXML);
			
			BoletoHelper.addCamposAdicionaisTemplate(design);
			
			String chaveTemplate = "boleto_hibrido_template.jrxml_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();
			design.setName("boleto_hibrido_template");
			byte[] boletoHibridoTemplate = JRXmlWriter.writeReport(design, "UTF-8").getBytes("UTF-8");
			SessionFile file = SessionFile.createSessionFile("boleto_hibrido_template.jrxml", "text/jrxml", boletoHibridoTemplate);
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
	 * Looks up the ModeloNotaFiscal row keyed by the required MODBOLETA attribute and returns its
	 * NURFE in a nurfe element. A null NURFE becomes 0 through asBigDecimalOrZero, so the response
	 * always holds a number.
	 */
	public void getRelatorioBoleto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal modBoleta = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "MODBOLETA");
			DynamicVO modeloNfVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", new Object[] { modBoleta });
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
	 * Writes the request's REMBCO attribute onto the ContaBancaria row given by the required
	 * CONTABANCARIA attribute. REMBCO is read with the non-required getter, so the request may
	 * omit it. Errors go through throwsMGEExceptionRollingBack, because the write happens in the
	 * caller's transaction rather than in an execWithTX block.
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
				contaBancariaEntity = dwfFacade.findEntityByPrimaryKey("ContaBancaria", new Object[] { ctaBancaria });
				contaBancariaVO = (DynamicVO) contaBancariaEntity.getValueObject();
			} catch (FinderException retorno) {
				
			}
			
			// The modified VO is handed back to the entity with setValueObject so the change is
			// applied to the persistent row.
			contaBancariaVO.setProperty("REMBCO", remBco);
			contaBancariaEntity.setValueObject((EntityVO) contaBancariaVO);

		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the account's stored REMBCO plus one in a rembco element; gravaUltimoRemBco is the
	 * method that writes REMBCO.
	 */
	public void getUltimoRemBco(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal ctaBancaria = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "CONTABANCARIA");
			DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { ctaBancaria });
			// asBigDecimalOrZero makes a null REMBCO count as 0, so an account with no value
			// yields 1. intValue drops any fraction before adding: 41 gives 42, and 41.7 also
			// gives 42.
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
	 * Generates boletos for printing, with tipoSaidaBoleto 0, from the configBoleto request and
	 * returns any pending print jobs as an impressoes element. The session is made non-timeout,
	 * and the JDBC session is opened before setupContext so isContaApi can query with it.
	 */
	public void buildImpressao(final ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			jdbc.openSession();
			setupContext(ctx);
			final BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody());
			// The multiTransacional flag from the request is kept only when the chosen account
			// passes isContaApi; otherwise the single-block route runs. Example:
			// multiTransacional=true with an account that has no matching TSICTA row ends up
			// false.
			configuracaoBoleto.setIsMultiTransacional(configuracaoBoleto.isMultiTransacional() && isContaApi(configuracaoBoleto.getCodigoConta(), jdbc));

			final BoletoHelper boletoHelper = new BoletoHelper();
			configuracaoBoleto.setTipoSaidaBoleto(0);
			boletoHelper.setBoletoVendaMais(configuracaoBoleto.isBoletoVendaMais());

			// Multi-transactional route: imprimeMultiTransacional runs generation, sending and
			// print preparation in separate execWithTX blocks, and the print elements are
			// collected afterwards, outside all of them.
			if (configuracaoBoleto.isMultiTransacional()) {
				configuracaoBoleto.setEmiteBlocoExecucao(true);
				imprimeMultiTransacional(hnd, boletoHelper, configuracaoBoleto);
				buildElementImpresoes(ctx, boletoHelper);
			} else {
				// Single-block route: boleto generation and collection of the print elements run
				// inside one execWithTX call, so an exception from either leaves the block and
				// reaches the catch below.
				JapeSession.TXBlock buildGerarBoleto = new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						boletoHelper.gerarBoleto(configuracaoBoleto);
						buildElementImpresoes(ctx, boletoHelper);
					}
				};

				hnd.execWithTX(buildGerarBoleto);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Both sessions are closed even when setup failed early, in which case these variables
			// may still be null.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the boleto work as three execWithTX calls on the same handle.
	 * gerarBoletoHibridoSemEnvioMS builds the boletos and yields an ImpressaoBoleto, envioBoletoMS
	 * sends them, and gerarImpressao prepares printing. Each step gets its own transaction block
	 * instead of one shared block, and the print step sits in finally, so it runs even when
	 * generation or sending throws.
	 */
	private void imprimeMultiTransacional(JapeSession.SessionHandle hnd,
			final BoletoHelper boletoHelper,
			final BoletoHelper.ConfiguracaoBoleto configuracaoBoleto)
			throws Exception {

		// The anonymous TXBlocks can only capture final variables, so this FinalWrapper carries
		// the ImpressaoBoleto from the first block to the later ones.
		final FinalWrapper<BoletoHelper.ImpressaoBoleto> impressaoBoleto = new FinalWrapper<BoletoHelper.ImpressaoBoleto>();
		try {
			JapeSession.TXBlock gerarBoletoHibridoSemEnvioMS = new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					impressaoBoleto.setWrapperReference(boletoHelper.gerarBoletoHibridoSemEnvioMS(configuracaoBoleto));
				}
			};

			hnd.execWithTX(gerarBoletoHibridoSemEnvioMS);
			// A null result means the first step produced nothing to send, so sending is skipped;
			// the finally block still runs its transaction, but it finds the reference null and
			// does nothing.
			if (impressaoBoleto.getWrapperReference() == null) {
				return;
			}
			
			JapeSession.TXBlock envioBoletoMS = new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					boletoHelper.envioBoletoMS(impressaoBoleto.getWrapperReference().isImprimirBoleto(),
							impressaoBoleto.getWrapperReference().getTodosBoletos());
				}
			};
			
			hnd.execWithTX(envioBoletoMS);
		} finally {
			JapeSession.TXBlock gerarImpressao = new JapeSession.TXBlock() {
				// Executado no finally para que a impressão seja gerada mesmo
				// quando a geração ou o envio dos boletos falhar
				public void doWithTx() throws Exception {
					// The reference is null when the first step threw or returned nothing, and
					// then there is nothing to print.
					if (impressaoBoleto.getWrapperReference() != null) {
						boletoHelper.gerarImpressao(impressaoBoleto.getWrapperReference());
					}
				}
			};

			hnd.execWithTX(gerarImpressao);
		}
	}
	
	/**
	 * Generates boletos for a list of NUFIN values, one title at a time. Each financeiro gets its
	 * own ConfiguracaoBoleto and BoletoHelper, built from the bank account, bank and company
	 * stored on the title itself. Everything runs in the caller's transaction without execWithTX,
	 * and any failure marks that transaction rollback-only, so one failing title rolls back the
	 * whole batch.
	 */
	public void imprimir(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			setupContext(ctx);

			Element financeirosElem = ctx.getRequestBody().getChild("financeiros");
			Collection<BigDecimal> nuFinCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "NUFIN");
			
			// Selects every Financeiro whose NUFIN is in the request collection; ordering by
			// DTVENC makes titles with the earliest due date get processed first.
			FinderWrapper finderFinanceiros = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] { nuFinCollection });
			finderFinanceiros.setOrderBy("this.DTVENC");
			finderFinanceiros.setMaxResults(-1);
			Collection<DynamicVO> financeirosVO = dwfFacade.findByDynamicFinderAsVO(finderFinanceiros);
			for (DynamicVO finVO : financeirosVO) {
				BoletoHelper.ConfiguracaoBoleto cfg = new BoletoHelper.ConfiguracaoBoleto();
				// Only this one NUFIN is selected, so each pass of the loop produces the boleto
				// for a single title.
				cfg.setFinanceirosSelecionados(Arrays.asList(new BigDecimal[] { finVO.asBigDecimal("NUFIN") }));
				cfg.setAgrupamentoBoleto(2);
				cfg.setGerarNumeroBoleto(true);
				cfg.setUsaContaBcoFinanceiros(true);
				cfg.setCodCtaBcoInt(finVO.asBigDecimal("CODCTABCOINT"));
				// CODCTABCOINT feeds both codCtaBcoInt and codigoConta, so logic that reads either
				// field sees the title's own account.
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
	 * Converts the text of each titulo element into a BigDecimal, keeping document order and
	 * duplicates; an empty list gives an empty collection.
	 */
	private static Collection<BigDecimal> buildColecaoFinanceiros(Collection<Element> financeirosEl) {
		Collection<BigDecimal> financeiros = new ArrayList();
		for (Element e : financeirosEl) {
			financeiros.add(BigDecimalUtil.valueOf(e.getText()));
		}

		return financeiros;
	}
	
	/**
	 * Overload for callers with no JdbcWrapper. The null matters only on the portal path, where
	 * buildColecaoFinanceirosPeloNunota builds a NativeSql with it.
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoleto(Element requestBoleto) throws Exception {
		return buildConfiguracaoBoleto(requestBoleto, null);
		
	}
	
	/**
	 * Turns the request's required configBoleto child into a ConfiguracaoBoleto. When configBoleto
	 * holds a notas element with at least one nota, the portal variant takes over entirely.
	 * Otherwise each setting is copied from a configBoleto attribute, the titles come from its
	 * titulo children, and the boleto child supplies the number range. Both paths end in
	 * processaReimpressaoPorFiltro, which may narrow the selected titles.
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoleto(Element requestBoleto, JdbcWrapper jdbc) throws Exception {
		BoletoHelper.ConfiguracaoBoleto cfg = null;
		Element configBoleto = XMLUtils.getRequiredChild(requestBoleto, "configBoleto");
		
		Element notasElem = XMLUtils.getChild(configBoleto, "notas");
		// An empty notas element falls through to the general configuration, the same as an absent
		// one.
		if (notasElem != null) {
			List notas = notasElem.getChildren("nota");
			if (notas != null && !notas.isEmpty()) {
				cfg = buildConfiguracaoBoletoPeloPortal(configBoleto, jdbc, notas);
				return cfg;
			}
		}
		
		//Configurações gerais
		cfg = new BoletoHelper.ConfiguracaoBoleto();
		cfg.setFinanceirosSelecionados(buildColecaoFinanceiros(configBoleto.getChildren("titulo")));
		cfg.setIsMultiTransacional(XMLUtils.getAttributeAsBoolean(configBoleto, "multiTransacional"));
		cfg.setPersonalizedFilter(configBoleto.getChild("filtroPersonalizado"));
		cfg.setDupRenegociadas(XMLUtils.getAttributeAsBoolean(configBoleto, "dupRenegociadas"));
		cfg.setEnviarEmailParceiro(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarEmailParceiro"));
		cfg.setEnviarNotaJuntoComBoleto(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarNotaJuntoComBoleto"));
		cfg.setEnviarTudoOuNada(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarTudoOuNada"));
		cfg.setTipoEnvioContatoParceiro(XMLUtils.getAttributeAsString(configBoleto, "tipoEnvioContatoParceiro"));
		cfg.setEnviarEmail(XMLUtils.getAttributeAsBoolean(configBoleto, "enviarEmail"));
		cfg.setCodCtaBcoInt(XMLUtils.getAttributeAsBigDecimal(configBoleto, "codCtaBcoInt"));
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
		cfg.setBoletoRapido(XMLUtils.getAttributeAsBoolean(configBoleto, "boletoRapido"));
		cfg.setFormatoImpressao(XMLUtils.getAttributeAsString(configBoleto, "formatoImpressao"));
		cfg.setReimpressao(XMLUtils.getAttributeAsBoolean(configBoleto, "reimpressao"));
		cfg.setBoletoVendaMais(XMLUtils.getAttributeAsBoolean(configBoleto, "boletoVendaMais"));
		// agrupamentoBoleto and ordenacaoParceiro are required only outside VendaMais mode; when
		// boletoVendaMais is true they are not read at all.
		if (!cfg.isBoletoVendaMais()) {
			cfg.setAgrupamentoBoleto(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "agrupamentoBoleto").intValue());
			cfg.setTipoOrdemParceiro(XMLUtils.getRequiredAttributeAsBigDecimal(configBoleto, "ordenacaoParceiro").intValue());
		}
		Element boleto = configBoleto.getChild("boleto");

		// A missing or empty binicial or bfinal becomes "0", and the pair "0"/"0" is what
		// processaReimpressaoPorFiltro treats as no range given. Example: binicial="" with bfinal
		// absent gives the range 0 to 0.
		cfg.setNroBoletoIni((boleto.getAttributeValue("binicial") != null) && (!boleto.getAttributeValue("binicial").equals("")) ? boleto
				.getAttributeValue("binicial") : "0");
		cfg.setNroBoletoFim((boleto.getAttributeValue("bfinal") != null) && (!boleto.getAttributeValue("bfinal").equals("")) ? boleto
				.getAttributeValue("bfinal") : "0");

		// Reprinting uses the account's model only when all five conditions hold: reprint
		// requested, no account code and no report code (null counts as zero), the mgefin
		// parameter enabled, and the request flagged telaImpressaoBoleto.
		if ((cfg.isReimprimirBoleta())
				&& (BigDecimalUtil.getValueOrZero(cfg.getCodCtaBcoInt()).compareTo(BigDecimal.ZERO) == 0)
				&& (BigDecimalUtil.getValueOrZero(cfg.getCodigoRelatorio()).compareTo(BigDecimal.ZERO) == 0)
				&& (MGECoreParameter.getParameterAsBoolean("mgefin.utiliza.modelo.conta.impressao.boleto"))
				&& (XMLUtils.getAttributeAsBoolean(configBoleto, "telaImpressaoBoleto"))) {
			cfg.setReimpressaoPeloModeloDaConta(true);
		}
		processaReimpressaoPorFiltro(cfg);
		return cfg;
	}

	/**
	 * Same flow as buildImpressao, but with tipoSaidaBoleto 1 and the JdbcWrapper passed to
	 * buildConfiguracaoBoleto, so portal requests with notas can query titles. The combined PDF is
	 * returned through buildBoletoVisualizacaoPdf instead of print jobs. Unlike the print and
	 * e-mail requests, this method never calls setCanTimeout(false).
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
			final BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody(), jdbc);
			configuracaoBoleto.setIsMultiTransacional(configuracaoBoleto.isMultiTransacional() && isContaApi(configuracaoBoleto.getCodigoConta(), jdbc));
			final BoletoHelper boletoHelper = new BoletoHelper();
			
			configuracaoBoleto.setTipoSaidaBoleto(1);
			boletoHelper.setBoletoVendaMais(configuracaoBoleto.isBoletoVendaMais());

			if (configuracaoBoleto.isMultiTransacional()) {
				configuracaoBoleto.setEmiteBlocoExecucao(true);
				imprimeMultiTransacional(hnd, boletoHelper, configuracaoBoleto);
				buildBoletoVisualizacaoPdf(ctx, boletoHelper);
			} else {
				JapeSession.TXBlock buildGerarBoleto = new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						boletoHelper.gerarBoleto(configuracaoBoleto);
						buildBoletoVisualizacaoPdf(ctx, boletoHelper);
					}
				};

				hnd.execWithTX(buildGerarBoleto);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns true only when TSICTA has a row for this account with IDAPIBANCO set, STATUSAPI 'S',
	 * TIPOBOLETO 'R' or 'B' and TIPOAPIBOLETO 'B'. A null code returns false without querying, and
	 * the code is bound as a named parameter rather than concatenated into the SQL.
	 */
	private boolean isContaApi(BigDecimal codigoConta, JdbcWrapper jdbc) throws MGEModelException {
		if (codigoConta == null) {
			return false;
		}
		
		ResultSet rs = null;
		NativeSql nativeSql = new NativeSql(jdbc);
		try {
			nativeSql.appendSql("SELECT CODCTABCOINT FROM TSICTA CTA WHERE CTA.IDAPIBANCO IS NOT NULL AND CTA.STATUSAPI = 'S' AND (CTA.TIPOBOLETO = 'R' OR CTA.TIPOBOLETO = 'B') AND CTA.TIPOAPIBOLETO = 'B' AND CODCTABCOINT = :CODCTABCOINT");
			nativeSql.setNamedParameter("CODCTABCOINT", codigoConta);
			rs = nativeSql.executeQuery();
			if (!rs.next()) {
				return false;
			}
			
			return true;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcUtils.closeResultSet(rs);
		}
		
		return false;
	}

	/**
	 * Stores the helper's combined PDF in the HTTP session under a fresh boleto_ key and returns
	 * that key as the valor attribute of a boleto element. When the helper produced no PDF, the
	 * response has no boleto element.
	 */
	private void buildBoletoVisualizacaoPdf(ServiceContext ctx, BoletoHelper boletoHelper) throws Exception, IOException {
		byte[] boletosPDF = boletoHelper.getBoletosPDF();
		
		if (boletosPDF != null) {
			HttpSession session = ctx.getHttpRequest().getSession();
			Element chaveElement = new Element("boleto");
			String chave = "boleto_" + UIDGenerator.getNextID();
			session.setAttribute(chave, SessionFile.createSessionFile("boleto.pdf", "application/pdf", boletosPDF));
			XMLUtils.setAttibuteValue(chaveElement, "valor", chave);
			ctx.getBodyElement().addContent(chaveElement);
		}
	}

	/**
	 * Generates boletos for e-mail delivery and reports the outcome in an info element holding the
	 * counts and the partners left without e-mail. On both routes, EmailNaoEnviadoException is
	 * caught around the step that can raise it, and info is still added to the response.
	 */
	public void enviarBoletoEMail(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			jdbc.openSession();
			setupContext(ctx);
			final BoletoHelper.ConfiguracaoBoleto configuracaoBoleto = buildConfiguracaoBoleto(ctx.getRequestBody());
			configuracaoBoleto.setIsMultiTransacional(configuracaoBoleto.isMultiTransacional() && isContaApi(configuracaoBoleto.getCodigoConta(), jdbc));
			final BoletoHelper boletoHelper = new BoletoHelper();
			configuracaoBoleto.setTipoSaidaBoleto(1);
			boletoHelper.setBoletoVendaMais(configuracaoBoleto.isBoletoVendaMais());

			// Created outside the transaction block, so the block can fill the element and
			// builGerarBoleto can append it to the response afterwards.
			final Element info = new Element("info");
			
			if (configuracaoBoleto.isMultiTransacional()) {
				configuracaoBoleto.setEmiteBlocoExecucao(true);
				imprimeMultiTransacional(hnd, boletoHelper, configuracaoBoleto);
				buildInfoEmail(ctx, configuracaoBoleto, boletoHelper, info);
			} else {
				JapeSession.TXBlock buildGerarBoleto = new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						boletoHelper.gerarBoleto(configuracaoBoleto);
						// isMultiTransacional is passed as false here, so the counts are written
						// only when no account is given or the account's e-mail validation fails.
						buildInfoEnvioEmail(info, configuracaoBoleto, boletoHelper, false);
					}
				};
				builGerarBoleto(ctx, hnd, info, buildGerarBoleto);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Multi-transactional counterpart of builGerarBoleto. It fills info after
	 * imprimeMultiTransacional has finished and appends it whether or not EmailNaoEnviadoException
	 * is raised; other exceptions still propagate.
	 */
	private void buildInfoEmail(ServiceContext ctx, BoletoHelper.ConfiguracaoBoleto configuracaoBoleto, BoletoHelper boletoHelper, Element info) throws Exception {
		try {
			buildInfoEnvioEmail(info, configuracaoBoleto, boletoHelper, configuracaoBoleto.isMultiTransacional());
			ctx.getBodyElement().addContent(info);
		} catch (EmailNaoEnviadoException e) {
			ctx.getBodyElement().addContent(info);
		}
	}

	/**
	 * Runs the generation block and then appends info. If EmailNaoEnviadoException reaches this
	 * method, info is appended anyway with whatever elements were added before the throw.
	 */
	private void builGerarBoleto(ServiceContext ctx,
			JapeSession.SessionHandle hnd, Element info,
			JapeSession.TXBlock buildGerarBoleto) throws Exception {
		try {
			hnd.execWithTX(buildGerarBoleto);
			ctx.getBodyElement().addContent(info);
		} catch (EmailNaoEnviadoException e) {
			ctx.getBodyElement().addContent(info);
		}
	}

	/**
	 * Fills info with the sent, generated and unsent counts, plus one parceiro element for each
	 * partner the helper could not e-mail. This happens when no account is given, when
	 * validaBoletosEmail rejects the selection for that account, or on every multi-transactional
	 * run; otherwise info stays empty. With enviarTudoOuNada set, any unsent partner makes the
	 * method throw EmailNaoEnviadoException after the elements are added.
	 */
	private void buildInfoEnvioEmail(Element info, BoletoHelper.ConfiguracaoBoleto configuracaoBoleto, BoletoHelper boletoHelper, boolean isMultiTransacional) throws Exception {
		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
		DynamicVO contaVO = null;
		if (configuracaoBoleto.getCodCtaBcoInt() != null) {
			contaVO = contaDAO.findByPK(new Object[] { configuracaoBoleto.getCodCtaBcoInt() });
		}
		// Processar boletos segundo a configuração da conta bancária
		if ((contaVO == null) ||
			!BoletoHelper.validaBoletosEmail(configuracaoBoleto.getFinanceirosSelecionados(), contaVO) ||
			(isMultiTransacional)) {
			Element qtdEmailsEnviadosElem = new Element("qtdEmailsEnviados");
			qtdEmailsEnviadosElem.setText(String.valueOf(boletoHelper.getQtdEmailEnviados()));
			info.addContent(qtdEmailsEnviadosElem);
			Element qtdBoletorGeradosElem = new Element("qtdBoletosGerados");
			qtdBoletorGeradosElem.setText(String.valueOf(boletoHelper.getQtdBoletosGerados()));
			info.addContent(qtdBoletorGeradosElem);
			Element qtdEmailsNaoEnvElem = new Element("qtdEmailsNaoEnviados");
			qtdEmailsNaoEnvElem.setText(String.valueOf(boletoHelper.getEmailsNaoEnviados().size()));
			info.addContent(qtdEmailsNaoEnvElem);

			// Example: two partners without e-mail give qtdEmailsNaoEnviados 2 and an
			// emailNaoEnviados element with two parceiro children carrying CODPARC and NOMEPARC.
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
				
				if (configuracaoBoleto.isEnviarTudoOuNada()) {
					throw (EmailNaoEnviadoException) SKError.registry(TSLevel.ERROR, "CORE_E07922", new EmailNaoEnviadoException("Foram encontrados parceiros sem informação de email"));
				}
			}
		}
	}

	/**
	 * Generates boletos in the caller's transaction, without execWithTX, then reports e-mail
	 * counts, prepared boletos and print jobs under info. The report is built only when no account
	 * is set or validaBoletosEmail rejects the selection; otherwise this method adds nothing to
	 * the response.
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
			boletoHelper.setBoletoVendaMais(configuracaoBoleto.isBoletoVendaMais());
			boletoHelper.gerarBoleto(configuracaoBoleto);
			JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
			DynamicVO contaVO = null;
			if (configuracaoBoleto.getCodCtaBcoInt() != null) {
				contaVO = contaDAO.findByPK(new Object[] { configuracaoBoleto.getCodCtaBcoInt() });
			}
			// Processar boletos segundo a configuração da conta bancária
			if ((contaVO == null) ||
				!BoletoHelper.validaBoletosEmail(configuracaoBoleto.getFinanceirosSelecionados(), contaVO)) {
				Element info = new Element("info");
				// info is attached before it is filled; JDOM keeps the element by reference, so
				// the additions below still appear in the response.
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
					
					// All-or-nothing case: marks the container transaction rollback-only and
					// returns normally. The caller gets the partner list, but no impressoes
					// element and no qtdBoletosImpressos.
					if (configuracaoBoleto.isEnviarTudoOuNada()) {
						this.ctx.setRollbackOnly();
						return;
					}
				}

				buildElementImpresoes(ctx, boletoHelper);
				Element qtdBoletosImpressosElem = new Element("qtdBoletosImpressos");
				qtdBoletosImpressosElem.setText(String.valueOf(boletoHelper.getQtdBoletosEnviadosParaImpressao()));
				info.addContent(qtdBoletosImpressosElem);
			}
		} catch (Exception e) {
			throwsMGEExceptionRollingBack(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Moves the helper's pending impressao elements into a new impressoes element on the response;
	 * nothing is added when none are pending.
	 */
	private void buildElementImpresoes(ServiceContext ctx,
			BoletoHelper boletoHelper) {
		Collection<Element> impressoes = new ArrayList();
		if (boletoHelper.hasImpressoesPendentes()) {
			// Caso existam impressões pendentes: retorna nos elementos
			impressoes.addAll(boletoHelper.getImpressoesSolicitadasElement().getChildren("impressao"));
		}

		if (!impressoes.isEmpty()) {
			Element impressoesElem = new Element("impressoes");
			for (Element impressaoElem : impressoes) {
				// detach takes each element out of the helper's tree first, because JDOM refuses
				// to add an element that already has a parent.
				impressoesElem.addContent(impressaoElem.detach());
			}
			ctx.getBodyElement().addContent(impressoesElem);
		}
	}

	/**
	 * Lifecycle callbacks required by SessionBean; the bean's only field is the context, so there
	 * is nothing to acquire or release here.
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
	 * Called by the container; the stored context is the one throwsMGEExceptionRollingBack and
	 * processarBoletosParceiro mark rollback-only.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Marks the container transaction rollback-only before rethrowing through MGEModelException,
	 * so the work done so far is not committed. It is used by the methods that write without an
	 * execWithTX block of their own.
	 */
	private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
		this.ctx.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
	
	/**
	 * Loads the logged user's Usuario row and publishes these as JapeSessionContext properties:
	 * user id, the user's company, the current timestamp, today's date, the user VO, the
	 * authentication info and the model session. The boleto request methods call it after opening
	 * their sessions and before building the configuration.
	 */
	protected void setupContext(ServiceContext ctx) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
		UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() })).wrapInterface(UsuarioVO.class);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
	}
	
	/**
	 * Builds a BoletoSCBean of type BOLETO_API for the current user, with an upper-cased unique id
	 * as idProc. pkTela is the decimal string of the hashCode of the current time joined to
	 * ";BOLETO_API". Since hashCode is a signed int, pkTela may start with a minus sign: a hash of
	 * -12345 gives "-12345".
	 */
	private BoletoSCBean resolverParametros(ServiceContext ctx, Element parametros) throws Exception {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		
		BoletoSCBean boletoSCBean = new BoletoSCBean();
		boletoSCBean.setType("BOLETO_API");
		boletoSCBean.setIdProc(UIDGenerator.getNextID().toUpperCase());
		boletoSCBean.setUserId(authInfo.getUserID());
		boletoSCBean.setNomeUsu(authInfo.getName());
		StringBuilder sb = new StringBuilder();			
		sb.append(TimeUtils.getNow() + ";");
		sb.append(boletoSCBean.getType());
		boletoSCBean.setPkTela(String.valueOf(sb.toString().hashCode()));
		
		return boletoSCBean;
	}

	/**
	 * Runs only when a reprint is requested with the range left at "0" to "0"; any other case
	 * leaves the selection untouched. It replaces the selected titles with those among them that
	 * already have NOSSONUM, CODIGOBARRA and LINHADIGITAVEL filled. Example: titles 10, 11 and 12,
	 * where only 11 has all three fields, leave just 11. It uses its own JDBC session, and any
	 * failure is rethrown as the registered error CORE_E03786.
	 */
	private void processaReimpressaoPorFiltro(BoletoHelper.ConfiguracaoBoleto cfg) throws Exception {
		if ((cfg.isReimprimirBoleta()) && ("0".equals(cfg.getNroBoletoIni())) && ("0".equals(cfg.getNroBoletoFim()))) {
			Collection<BigDecimal> novaLista = new ArrayList();

			StringBuffer sql = new StringBuffer();
			sql.append(" SELECT");
			sql.append(" F.NUFIN");
			sql.append(" FROM TGFFIN F");
			sql.append(" WHERE");
			sql.append(" F.NOSSONUM IS NOT NULL");
			sql.append(" AND F.CODIGOBARRA IS NOT NULL");
			sql.append(" AND F.LINHADIGITAVEL IS NOT NULL");
			sql.append(" AND {NUFIN.LISTA}");

			// {NUFIN.LISTA} is replaced by an IN clause over F.NUFIN built from the current
			// selection. The query has no ORDER BY, so the new list follows whatever order the
			// database returns.
			StringUtils.replaceString("{NUFIN.LISTA}", SQLUtils.buildINClauseByValues("F.NUFIN", cfg.getFinanceirosSelecionados()), sql, true);
			
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				NativeSql nativeSql = new NativeSql(jdbc);
				ResultSet rs = nativeSql.executeQuery(sql);
				while (rs.next()) {
					novaLista.add(rs.getBigDecimal(1));
				}
				cfg.setFinanceirosSelecionados(novaLista);
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03786", new IllegalStateException(e));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Portal variant: only the first nota is read, and its nuNota supplies the titles through
	 * buildColecaoFinanceirosPeloNunota. The range comes straight from nroBoletoIni and
	 * nroBoletoFim with no "0" default, so the reprint filter runs only when both attributes are
	 * literally "0".
	 */
	private BoletoHelper.ConfiguracaoBoleto buildConfiguracaoBoletoPeloPortal(Element configBoleto, JdbcWrapper jdbc, List notasList)
			throws Exception {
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
	 * Collects the NUFIN values, in due-date order, of titles that already carry NOSSONUM,
	 * CODIGOBARRA and LINHADIGITAVEL. In SQL, AND binds tighter than OR, so the WHERE clause takes
	 * this note's titles with DHBAIXA null. It also takes any title with NURENEG set, RECDESP
	 * non-zero and NURENEG among the absolute NURENEG values of this note's titles.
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
			sqlFinanceiros.appendSql(" 	AND FIN.DHBAIXA IS NULL ");
			sqlFinanceiros.appendSql(" 	OR (FIN.NURENEG IS NOT NULL ");
			sqlFinanceiros.appendSql(" 	AND FIN.RECDESP <> 0 ");
			sqlFinanceiros.appendSql(" 	AND FIN.NURENEG IN ( ");
			sqlFinanceiros.appendSql(" 	  SELECT ABS(ORIG.NURENEG) ");
			sqlFinanceiros.appendSql(" 	  FROM TGFFIN ORIG ");
			sqlFinanceiros.appendSql(" 	  WHERE ORIG.NUNOTA = :NUNOTA ");
			sqlFinanceiros.appendSql(" 	     AND ORIG.NURENEG IS NOT NULL ");
			sqlFinanceiros.appendSql(" 	  )) ");
			sqlFinanceiros.appendSql("  ORDER BY FIN.DTVENC");
			sqlFinanceiros.setNamedParameter("NUNOTA", nuNota);
			rsetFinanceiros = sqlFinanceiros.executeQuery();
			int qtdBoletos = 0;
			while (rsetFinanceiros.next()) {
				// Rows where StringUtils.isEmpty reports any of the three boleto fields as empty
				// are skipped and not counted.
				if ((StringUtils.isEmpty(rsetFinanceiros.getString("NOSSONUM"))) ||
					(StringUtils.isEmpty(rsetFinanceiros.getString("CODIGOBARRA"))) ||
					(StringUtils.isEmpty(rsetFinanceiros.getString("LINHADIGITAVEL")))) {
					continue;
				}
				financeiros.add(rsetFinanceiros.getBigDecimal("NUFIN"));
				qtdBoletos++;
			}
			// Zero usable titles is treated as an error: the request fails with the registered
			// error CORE_E03787, telling the user to generate the boletos first, instead of
			// returning an empty list.
			if (qtdBoletos == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03787", new Exception("O(s) financeiro(s) da nota " + nuNota + " não possue(m) informações de boleto previamente gerados (Nosso nro, Linha digitável e Cód.Barras).\nUtilize uma das opções de geração de boleto antes de usar a visualização em PDF."));
			}
		} finally {
			NativeSql.releaseResources(sqlFinanceiros);
			JdbcUtils.closeResultSet(rsetFinanceiros);
		}
		return financeiros;
	}
	
	
	/**
	 * Process-info record for a boleto API run. It adds idProc, pkTela and a NUFIN collection to
	 * DefaultProcessInfo and renders its parameters as XML text. Being a non-static inner class,
	 * each instance is tied to an enclosing BoletoSPBean.
	 */
	public class BoletoSCBean extends DefaultProcessInfo {

		private String idProc;
		private String pkTela;
		/**
		 * Starts as an empty list, so getNufins returns null only after setNufins has been given
		 * null.
		 */
		private Collection<BigDecimal> nufins = new ArrayList<BigDecimal>();
		
		public String getIdProc() {
			return idProc;
		}

		public void setIdProc(String idProc) {
			this.idProc = idProc;
		}

		public String getPkTela() {
			return pkTela;
		}

		public void setPkTela(String pkTela) {
			this.pkTela = pkTela;
		}

		public Collection<BigDecimal> getNufins() {
			return nufins;
		}

		public void setNufins(Collection<BigDecimal> nufins) {
			this.nufins = nufins;
		}

		/**
		 * Renders a conf/parametros fragment with one label and value element per field. Values
		 * are appended as they are, so a null user name or company becomes the text "null", while
		 * null dates become an empty value. The method is synchronized, so concurrent callers on
		 * one instance build the string one at a time.
		 */
		@Override
		public synchronized String getParams() {

			StringBuilder params = new StringBuilder();
			params.append("<conf>");
				params.append("<parametros>");
					params.append("<tipoTela label=\"Tipo de Tela:\" value=\"").append("Boleto API").append("\" />");
					params.append("<userId label=\"Código do Usuário:\" value=\"").append(getUserId()).append("\" />");
					params.append("<nomeUsu label=\"Nome do Usuário:\" value=\"").append(getNomeUsu()).append("\" />");
					params.append("<codEmp label=\"Código da Empresa:\" value=\"").append(getCodEmpresa()).append("\" />");
					params.append("<descEmp label=\"Descrição da Empresa:\" value=\"").append(getDescEmpresa()).append("\" />");
					params.append("<datIni label=\"Data Inicial:\" value=\"").append(getDtInicial() != null ? formato.format(getDtInicial()) : "").append("\" />");
					params.append("<datFim label=\"Data Fim:\" value=\"").append(getDtFinal() != null ? formato.format(getDtFinal()) : "").append("\" />");
					params.append("<nomeArquivo label=\"Nome do Arquivo:\" value=\"").append(getNomeArquivo()).append("\" />");
				params.append("</parametros>");
			params.append("</conf>");
			
			return params.toString();
		}
		
	}
	
}
