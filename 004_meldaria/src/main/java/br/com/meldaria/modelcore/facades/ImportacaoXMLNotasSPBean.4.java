package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CteOSXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.CteXmlDocumentoAnterior;
import br.com.meldaria.modelcore.comercial.CteXmlEmissaoPropria;
import br.com.meldaria.modelcore.comercial.CteXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLCancelamentoCTeHelper;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaEmissaoPropria;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.comercial.XmlNotaCompra;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.facades.importacaoxml.SemaforoProcessamentoXML;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.PrioridadeConfiguracaoDocumento;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Session bean behind the XML import screen and job. The only shown entry point is
 * validarImportacao, which processes one ImportacaoXMLNotas record per call.
 */
public class ImportacaoXMLNotasSPBean implements SessionBean {

	/**
	 * Takes one import record (attribute nuArquivo of "params") down exactly one path:
	 * reprocessing, CT-e cancellation, linking to a note that already exists, or full NF-e/CT-e
	 * validation. Messages for the user go into an "aviso" element that is attached to the
	 * response body.
	 */
	public void validarImportacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Stays null when the call comes from the job, so the finally block only releases a
		// registration that this call made itself.
		String IDProcessoJob = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Set before any helper runs, so every step of this call sees the flag in the session
			// context.
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			// Evento disparado por um usuário, diferente de um job
			if (!XMLUtils.getContentChildAsBoolean(params, "jobProcessamento")) {
				// Registra que a tela está processando XML para não deixar o job processar ao mesmo tempo.
				IDProcessoJob = SemaforoProcessamentoXML.registraProcessamentoTela();
			}

			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params, "paramsLibDivergencia");
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			Element paramsNFe = XMLUtils.getChild(params, "paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params, "paramsModeloPorCFOPs");

			boolean isFiltraSomentePedidos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "filtraSomentePedidos"));
			
			boolean gravaChaveRefInexistente = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaChaveRefInexistente"));
			
			boolean gravaCsonFornecSN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaCsonFornecSN"));
			
			TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
			BigDecimal codEmpTipImpCTe = null;
			String tipServicoImpCTe = null;

			BigDecimal nuArquivo = XMLUtils.getAttributeAsBigDecimal(params, "nuArquivo");

			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");
			
			// Reprocessing returns before the record is loaded and before the XML and usage checks
			// below. The finally block still releases the screen registration and closes the
			// session.
			if (reprocessar) {
				reprocessar(nuArquivo, dwfEntityFacade);
				return;
			}

			// Código do pedido de frete ligado a nota fiscal (se houver)
			Element pedidoLigadoFreteElem = XMLUtils.getChild(params, "pedidoFreteLigado");
			// Zero is the default when no "pedidoFreteLigado" element is sent, and it is also the
			// fallback passed for a missing or unreadable attribute. Only the regular CT-e
			// purchase path receives these two values.
			BigDecimal pedidoFreteLigado = BigDecimal.ZERO;
			BigDecimal vlrPedidoFrete = BigDecimal.ZERO;
			if (pedidoLigadoFreteElem != null) {
				pedidoFreteLigado = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("nroPedidoFrete"), BigDecimal.ZERO);
				vlrPedidoFrete = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("vlrPedidoFrete"), BigDecimal.ZERO);
			}

			DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

			String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
			String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
			xmlNotasImportacaoVO.asString("TIPONFE");

			boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");

			tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);

			// Objeto que será utilizado para exibir avisos
			Element aviso = new Element("aviso");

			StringBuilder msg = new StringBuilder();

			// Every path needs stored XML, cancellation included, so this check comes before any
			// branching on the CT-e type.
			if (xmlNotasImportacaoVO.asClob("XML") == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00240", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
			}

			// Runs for every document type before branching, so cancellations are checked too.
			validaUsoAutorizado(xmlNotasImportacaoVO);
			

			// Cancellations use their own helper and skip all NF-e/CT-e parameters. A success text
			// is added only when there are no divergences. Otherwise msg stays empty and no
			// "aviso" is attached.
			if (TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe)) {
				ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
				boolean possuiDivergencias = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
				if (!possuiDivergencias) {
					msg.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
				}
			} else {
				// "Documento anterior" needs the preference flag from paramsCte. The company and
				// service type read here are used only at the CT-e document-anterior branch below.
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					if (!importaCTeDocAnterior) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00241", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior"));
					}

					codEmpTipImpCTe = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
					tipServicoImpCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
				}

				// A record of TIPO "C" must have an import type. Any TIPO other than "N" goes down
				// the CT-e path further on.
				if ("C".equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00242", new Exception("Informe o 'Tipo de Importação de CTe'"));
				}

				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(xmlNotasImportacaoVO.asString("TIPONFE"));

				boolean exigeLiberacaoImposto = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeLiberacaoImposto"));
				boolean exigeConverterOrig = "S".equals(XMLUtils.getContentChildAsString(paramsLibDivergencia, "exigeConverterOrig"));
				String tipoLiberacaoCadProduto = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProduto");
				String tipoLiberacaoCadProdutoNcm = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoNcm");
				String tipoLiberacaoCadProdutoCest = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoCest");
				String tipoLiberacaoCadProdutoOrigem = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoOrigem");
				String tipoLiberacaoCadProdutoFci = XMLUtils.getContentChildAsString(paramsLibDivergencia, "tipoLiberacaoCadProdutoFci");

				String exigeVinculoNota = XMLUtils.getContentChildAsString(paramsCte, "exigeVinculoNota");
				boolean exigePedFrete = XMLUtils.getContentChildAsBoolean(paramsCte, "exigePedFrete");
				boolean vinculaNotaNaoEletronica = XMLUtils.getContentChildAsBoolean(paramsCte, "vinculaNotaNaoEletronica");
				boolean exigeCteComplementado = XMLUtils.getContentChildAsBoolean(paramsCte, "exigeCteComplementado");
				String tipoCriterioRateio = XMLUtils.getContentChildAsString(paramsCte, "criterioRateio");
				BigDecimal toleranciaPedFreteCTe = XMLUtils.getContentChildAsBigDecimal(paramsCte, "tolerancia");
				String movPrioriVinChaveDuplic = XMLUtils.getContentChildAsString(paramsCte, "movPrioriVinChaveDuplic");
				boolean vincularCTeComplOrigem = XMLUtils.getContentChildAsBoolean(paramsCte, "vincularCTeComplOrigem");
				boolean considerarParcDestParcEntrega = XMLUtils.getContentChildAsBoolean(paramsCte, "considerarParcDestParcEntrega");

				boolean permiteSelectParceiroMesmoCnpjCte = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte"));
				String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
				boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
				boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarInfoCombustivel"));
				boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
				boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));
				boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
				BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
				String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe,"usarComoDtFaturamento");
				String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe,"dtPrevEntr");
				// An absent or empty tolerance is sent to the helper as zero.
				BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe,"variacaoMaxQtd");
				BigDecimal paramLimiteDivergST = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe,"limiteDivergST")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe,"limiteDivergST");
				// This flag and permiteAlteracaoNotaNaCentral default to true when empty. The
				// other "S"/"N" flags default to false.
				boolean paramValidaControleAdicional = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd")) ? true : "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd"));
				boolean atualizarCodEAN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe,"atualizarCodEAN"));
				// An empty priority setting falls back to a fixed PrioridadeConfiguracaoDocumento
				// value. The fallback differs by field, for example MODELO for centro de resultado
				// and XML for observação.
				String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
				String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
				String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
				String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
				String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
				String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "numCotacao");
				String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "observacao");
				boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "observacaoItem"));
				boolean paramConsideraIENaImportacao = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkvalidaCadastroParceiroNaImportacaoXML"));
				// The source element depends on the NF-e kind. Own-issue notes read
				// validacaoDoFinanceiroEmissaoPropria from paramsNFeEmissaoPropria, others read
				// paramsNFe. Both fall back to "N".
				String paramValidacaoDoFinanceiro = !ehNFeEmissaoPropria ? (StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) : (StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria")) ? "N" : XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria"));
				String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
				boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
				boolean permiteSelectParceiroMesmoCnpj = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj"));
				boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
				
				boolean apuraDivergenciaICMSST = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "apuraDivergenciaICMSST"));
				boolean vinculoManualDevol = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "vinculoManualDevol"));
				
				boolean realizarConvCSTdeIPI = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "realizarConvCSTdeIPI"));

				boolean considerarValoresIPIDevolVenda = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarValoresIPIDevolVenda"));

				boolean considerarCFOPdeBonificacaoImportacaoXML = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarCFOPdeBonificacaoImportacaoXML"));

				Element validacoesElement = params.getChild("validacoes");

				SAXBuilder sax = new SAXBuilder();
				// O XML vem de fora: entidades e DTDs externos não são carregados
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document nfeDoc = sax.build(new CharArrayReader(xmlNotasImportacaoVO.asClob("XML")));
				
				Element infElement = nfeDoc.getRootElement();

				XmlNotaCompra xmlNota = null;
				
				// When the XML is linked to a note that already exists, this call ends with that
				// notice only. No validation runs and no success message is built.
				DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);

				BigDecimal codParc = null;

				try {
					codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
				}catch (Exception e){}

				if(notaVinculadaVO != null) {
					// STATUSNOTA "L" gets the confirmed-note wording. Any other status also tells
					// the user to delete the note in the purchase center before importing again.
					if("L".equals(notaVinculadaVO.asString("STATUSNOTA"))) {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\nPor isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
					} else {
						XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\nO XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\nCaso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
					}

					ctx.getBodyElement().addContent(aviso);

					return;
				}

				boolean ehNFe = "N".equals(xmlNotasImportacaoVO.asString("TIPO"));
				// The helper starts from the record's own NUNOTA, access key, seller and operation
				// type. The parsed document is attached later through setXmlNotaCompra.
				ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"));

				importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);

				if (ehNFe) {
					if (ehNFeEmissaoPropria) {
						xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, xmlNotasImportacaoVO.asString("TIPONFE"));
					} else {
						xmlNota = new NfeXmlNotaCompra(infElement);
						xmlNota.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
					}
				} else {
					// Only CT-e needs paramsCte, so its absence is rejected here and not for NF-e.
					if (paramsCte == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00243", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
					} else if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
						importacaoHelper.setCodEmp(codEmpTipImpCTe);
						importacaoHelper.setStrTipoServicoCTe(tipServicoImpCTe);
					} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
						xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
						// The substitution flag is known only after the XML is parsed, so the
						// check comes after the object is built.
						if (xmlNota.getDiversos().isCteSubstituicao()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00244", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
						}
					} else {
						// The due date typed on the record is put into paramsCte before the
						// constructor call so that the CT-e object can read it as
						// "dtVencDigitado". This changes the request element itself.
						if (!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))) {
							XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
						}

						// The ide/mod value of the XML picks CT-e OS or regular CT-e. Only the
						// regular CT-e gets the linked freight order number and value.
						if (CTeUtils.ehCTeOS(XMLUtils.SimpleXPath.getNodeText(infElement, ".//ide/mod"))) {
							xmlNota = new CteOSXmlNotaCompra(infElement, paramsCte);
						} else {
							xmlNota = new CteXmlNotaCompra(infElement, paramsCte, pedidoFreteLigado, vlrPedidoFrete);
						}
					}
				}

				// All settings must be given to the helper before validarXML runs. Missing values
				// become "NN" for product-registration release types, "V" for the apportionment
				// criterion and zero for freight tolerance.
				importacaoHelper.setXmlNotaCompra(xmlNota);

				importacaoHelper.setExigeLiberacaoImposto(exigeLiberacaoImposto);
				importacaoHelper.setExigeConverterOrig(exigeConverterOrig);
				importacaoHelper.setTipoLiberacaoCadProduto(tipoLiberacaoCadProduto == null ? "NN" : tipoLiberacaoCadProduto);
				importacaoHelper.setTipoLiberacaoCadProdutoNcm(tipoLiberacaoCadProdutoNcm == null ? "NN" : tipoLiberacaoCadProdutoNcm);
				importacaoHelper.setTipoLiberacaoCadProdutoCest(tipoLiberacaoCadProdutoCest == null ? "NN" : tipoLiberacaoCadProdutoCest);
				importacaoHelper.setTipoLiberacaoCadProdutoOrigem(tipoLiberacaoCadProdutoOrigem == null ? "NN" : tipoLiberacaoCadProdutoOrigem);
				importacaoHelper.setTipoLiberacaoCadProdutoFci(tipoLiberacaoCadProdutoFci == null ? "NN" : tipoLiberacaoCadProdutoFci);
				importacaoHelper.setExigeVinculoNota(exigeVinculoNota);
				importacaoHelper.setExigePedFrete(exigePedFrete);
				importacaoHelper.setVinculaNotaNaoEletronica(vinculaNotaNaoEletronica);
				importacaoHelper.setExigeCteComplementado(exigeCteComplementado);
				importacaoHelper.setTipoCriterioRateio(tipoCriterioRateio == null ? "V" : tipoCriterioRateio);
				importacaoHelper.setToleranciaPedFreteCTe(toleranciaPedFreteCTe == null ? BigDecimal.ZERO : toleranciaPedFreteCTe);
				importacaoHelper.setImportarTransportadora(importarTransportadora);
				importacaoHelper.setAtualizarCodAnvisa(atualizarCodAnvisa);
				importacaoHelper.setAtualizarInfoCombustivel(atualizarInfoCombustivel);
				importacaoHelper.setUsarTributacaoSistema(usarTributacaoSistema);
				importacaoHelper.setConverterCSTParaCSTAnt(converterCSTParaCSTAnt);
				importacaoHelper.setDesconsiderarValidacaoParaGarantidoIntegral(desconsiderarValidacao);
				importacaoHelper.setNuNotaModeloProdutorRural(nuNotaModeloProdutorRural);
				importacaoHelper.setConfiguracaoModeloCFOP(paramsConfiguracaoModeloCFOP);
				importacaoHelper.setUsarComoDtFaturamento(usarComoDtFaturamento);
				importacaoHelper.setPermiteAlteracaoNotaNaCentral(permiteAlteracaoNotaNaCentral);
				importacaoHelper.setPermiteSelectParceiroMesmoCnpj(permiteSelectParceiroMesmoCnpj);
				importacaoHelper.setPermiteSelectParceiroMesmoCnpjCte(permiteSelectParceiroMesmoCnpjCte);
				importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
				importacaoHelper.setApuraDivergenciaICMSST(apuraDivergenciaICMSST);
				importacaoHelper.setMovPrioriChaveDuplic(movPrioriVinChaveDuplic);
				importacaoHelper.setVincularCTeComplOrigem(vincularCTeComplOrigem);
				importacaoHelper.setConsiderarParcDestParcEntrega(considerarParcDestParcEntrega);
				importacaoHelper.setVinculoManualDevol(vinculoManualDevol);
				importacaoHelper.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
				importacaoHelper.setConsiderarValoresIPIDevolVenda(considerarValoresIPIDevolVenda);
				importacaoHelper.setConsiderarCFOPdeBonificacaoImportacaoXML(considerarCFOPdeBonificacaoImportacaoXML);

				importacaoHelper.setAtualizarCodEAN(atualizarCodEAN);
				importacaoHelper.setDtPrevEntr(dtPrevEntr);
				importacaoHelper.setParamVariacaoMaxQtd(paramVariacaoMaxQtd);
				importacaoHelper.setParamLimiteDivergST(paramLimiteDivergST);
				importacaoHelper.setConfigCentroDoResultado(paramCentroDoResultado);
				importacaoHelper.setConfigNatureza(paramNatureza);
				importacaoHelper.setConfigProjeto(paramProjeto);
				importacaoHelper.setConfigComprador(paramComprador);
				importacaoHelper.setConfigTipoDeNegociacao(paramTipoDeNegociacao);
				importacaoHelper.setConfigNumCotacao(paramNumCotacao);
				importacaoHelper.setConfigObservacao(paramObservacao);
				importacaoHelper.setConfigObservacaoItem(paramObservacaoItem);
				importacaoHelper.setParamValidacaoDoFinanceiro(paramValidacaoDoFinanceiro);
				importacaoHelper.setParamCopiaDeRateio(paramCopiaDeRateio);
				importacaoHelper.setCodParcPedidos(codParc);
				importacaoHelper.setConsideraIEParaBuscaParceiro(paramConsideraIENaImportacao);
				importacaoHelper.setValidaControleAdicional(paramValidaControleAdicional);
				importacaoHelper.setFiltraSomentePedidos(isFiltraSomentePedidos);
				importacaoHelper.setGravaChaveRefInexistente(gravaChaveRefInexistente);
				importacaoHelper.setgravaCsonFornecSN(gravaCsonFornecSN);

				boolean validacaoCpfConfirmada = XMLUtils.getContentChildAsBoolean(params, "ACEITACPFSEMIE");

				// Must run before validarXML.
				putIsPrimeiraValidacaoDevolucao(xmlNotasImportacaoVO);

				// The result decides the messages below. A true result means divergences were
				// found and no success text is built.
				boolean possuiDivergencias = importacaoHelper.validarXML(validacoesElement, tipoImportacaoCTe, validacaoCpfConfirmada, true);

				if (!possuiDivergencias) {
					if (ehNFe) {
						msg.append(String.format("Arquivo NF-e:\n %s - %s\n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));

						// The note number is shown only when the record's NUNOTA is non-zero.
						if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
							msg.append(String.format("Nro. Único Nota: %s\n", xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").toPlainString()));
						}

						msg.append("importado com sucesso!");

						if (importacaoHelper.altertaXmlSemInformacaoCSTIPI()) {
							msg.append("\n\nObs: A opção \"Realizar conversão do CST de IPI do XML\" nas Preferências para importação de NF-e está marcada e não foi possível encontrar CST de IPI no XML. Verifique a opção marcada.");
						}

					} else {
						// Uses getNroUnicoImportado and falls back to getNroUnicoNotaImportado
						// when that is empty.
						msg.append(String.format("Arquivo CT-e:\n %s - %s\n de número único: %s \ninserido com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO"), StringUtils.isNotEmpty(importacaoHelper.getNroUnicoImportado()) ? importacaoHelper.getNroUnicoImportado() : importacaoHelper.getNroUnicoNotaImportado()));
					}

					if (importacaoHelper.isTipoNegociacaoAlterado()) {
						msg.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
					}

					// The lot messages for version 4 and the medication-lot messages exclude each
					// other. At most one of these two groups is added.
					if (importacaoHelper.ehNFeVersao4()) {
						if (importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
						}
						
						// Shown only when missing referenced keys are recorded, the option is on,
						// and their data has not been filled in.
						if(importacaoHelper.isChaveInexistenteRef() && gravaChaveRefInexistente && !importacaoHelper.isChaveIneRefPreenchido()) { 
							msg.append("\n\nInformar os dados referente a Data Documento e Tipo de Operação das Chaves Referenciadas inexistentes no sistema, para devida integração das informações.");
						}
						
						if (importacaoHelper.temInfRastroEstoqueImportadas()) {
							msg.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
						}

						if (importacaoHelper.altertaProdutoComRastroSemInfXml()) {
							msg.append("\n\nAlguns produtos possuem rastreamento de lote configurado e não foram encontradas informações do rastreamento no XML. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação. Os dados dos lotes e as datas de validade e de fabricação devem ser informados na central de notas.");
						}
					} else if (importacaoHelper.isProdSemLoteMedicamento()) {
						msg.append("\n\nXML contém itens com lotes de medicamentos e os produtos cadastrados não são controlados por lote. Estes produtos foram importados sem os dados dos lotes");
					} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
						msg.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
					}
				}

				if (possuiDivergencias && importacaoHelper.isProdSemLoteMedicamento()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "XML contém itens com lotes de medicamento e os produtos cadastrados não são controlados por lote. Estes produtos serão importados sem os dados dos lotes");
				}

				if (possuiDivergencias && importacaoHelper.isTipoNegociacaoAlterado()) {
					XMLUtils.addCDATAContentElement(aviso, "AVISO", "Tipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
				}

			}

			// The "aviso" element is attached only when msg has text. Warnings added to it by the
			// divergence checks above are sent only together with such text.
			if (!msg.toString().isEmpty()) {
				XMLUtils.addCDATAContentElement(aviso, "AVISO", msg);
				ctx.getBodyElement().addContent(aviso);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// IDProcessoJob is set only for runs started from the screen.
			if (StringUtils.isNotEmpty(IDProcessoJob)) {
				// Garante que sempre remove o registro de processamento da tela, para não bloquear processamentos futuros
				SemaforoProcessamentoXML.removeProcessamentoTela(IDProcessoJob);
			}
			// Reached on every path, including the early returns and exceptions.
			JapeSession.close(hnd);
		}
	}

}
