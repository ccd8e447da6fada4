package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CteXmlDocumentoAnterior;
import br.com.meldaria.modelcore.comercial.CteXmlEmissaoPropria;
import br.com.meldaria.modelcore.comercial.CteXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLCancelamentoCTeHelper;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaCompra;
import br.com.meldaria.modelcore.comercial.NfeXmlNotaEmissaoPropria;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.comercial.XmlNotaCompra;
import br.com.meldaria.modelcore.facades.importacaoxml.SemaforoProcessamentoXML;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.PrioridadeConfiguracaoDocumento;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import javax.ejb.SessionBean;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Session bean behind the XML import portal. It takes NF-e and CT-e files already stored in
 * ImportacaoXMLNotas and turns them into notes or financial records through the import helpers.
 */
public class ImportacaoXMLNotasSPBean implements SessionBean {
	
	/**
	 * Reads every option from "params" once, then validates and imports each NUARQUIVO in order.
	 * It sends the gathered messages back as "aviso" or "avisos". Any exception is rethrown
	 * through MGEModelException, so the files processed before the failure still report nothing.
	 */
	public void processarArquivo(ServiceContext ctx) throws Exception {
		String IDProcessoJob = null;
		br.com.meldaria.jape.core.JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// A processing registration is made only when the call is not a job. The finally block
			// removes it only when an ID was obtained, so job runs never touch the semaphore.
			if (!XMLUtils.getContentChildAsBoolean(params, "jobProcessamento")) {
				IDProcessoJob = SemaforoProcessamentoXML.registraProcessamentoTela();
			}
			boolean reprocessar = XMLUtils.getAttributeAsBoolean(params, "reprocessar");
			boolean multiplosAvisos = XMLUtils.getAttributeAsBoolean(params, "multiplosAvisos");
			Element paramsCte = XMLUtils.getChild(params, "paramsCte");
			Element paramsLibDivergencia = XMLUtils.getChild(params,"paramsLibDivergencia");
			Element paramsNFe = XMLUtils.getChild(params,"paramsNFe");
			Element paramsNFeEmissaoPropria = XMLUtils.getChild(params, "paramsNFeEmissaoPropria");
			Element paramsConfiguracaoModeloCFOP = XMLUtils.getChild(params,"paramsModeloPorCFOPs");
			// Flags read with "S".equals are false when the element or its parent is absent. Only
			// an explicit "S" turns them on.
			boolean isFiltraSomentePedidos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "filtraSomentePedidos"));
			boolean isImportDadosIntermed = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "importarDadosDoInterm"));
			boolean isImportDadosIntermedEp = "S".equals(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkImportarDadosDoInterm"));
			Element pedidoLigadoFreteElem = XMLUtils.getChild(params, "pedidoFreteLigado");
			BigDecimal pedidoFreteLigado = BigDecimal.ZERO;
			if(pedidoLigadoFreteElem != null) {
				pedidoFreteLigado = BigDecimalUtil.strToBigDecimalDef(pedidoLigadoFreteElem.getAttributeValue("nroPedidoFrete"),BigDecimal.ZERO);
			}
			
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
			
			
			String importarTransportadora = XMLUtils.getContentChildAsString(paramsNFe, "importarTransportadora");
			boolean atualizarCodAnvisa = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodAnvisa"));
			boolean atualizarInfoCombustivel = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarDescrANP"));
			boolean atualizarCodEAN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "atualizarCodEAN"));
			boolean usarTributacaoSistema = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "usarTributacaoSistema"));
			boolean converterCSTParaCSTAnt = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "converterCSTParaCSTAnt"));
			boolean desconsiderarValidacao = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "desconsiderarValidacao"));
			BigDecimal nuNotaModeloProdutorRural = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "nuNotaModeloProdutorRural");
			BigDecimal codTipOperSimulacaoNotaCompra = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "topSimulacaoNotaCompra");
			String usarComoDtFaturamento = XMLUtils.getContentChildAsString(paramsNFe, "usarComoDtFaturamento");
			String dtPrevEntr = XMLUtils.getContentChildAsString(paramsNFe, "dtPrevEntr");
			BigDecimal qtdDiasDtExtemporanea = XMLUtils.getContentChildAsBigDecimal(paramsNFe, "qtdDiasDtExtemporaneaCompra");
			// Absent or empty values become zero, so the helper never receives null for these two
			// limits.
			BigDecimal paramVariacaoMaxQtd = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "variacaoMaxQtd");
			BigDecimal paramLimiteDivergST = BigDecimalUtil.isEmpty(XMLUtils.getContentChildAsBigDecimal(paramsNFe, "limiteDivergST")) ? BigDecimal.ZERO : XMLUtils.getContentChildAsBigDecimal(paramsNFe, "limiteDivergST");
			// An empty setting falls back to a priority order, and each field has its own default.
			// Centro de resultado, natureza and projeto use MODELO. Comprador, tipo de negociação
			// and cotação use the pedido/ligado orders. Observação uses XML.
			String paramCentroDoResultado = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "centroDoResultado");
			String paramNatureza = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "natureza")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "natureza");
			String paramProjeto = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "projeto")) ? PrioridadeConfiguracaoDocumento.MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "projeto");
			String paramComprador = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "comprador")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "comprador");
			String paramTipoDeNegociacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "tipoDeNegociacao");
			String paramNumCotacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "numCotacao")) ? PrioridadeConfiguracaoDocumento.PEDIDO_XML_PEDIDO_LIGADO_MANUAL_MODELO.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "numCotacao");
			String paramObservacao = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "observacao")) ? PrioridadeConfiguracaoDocumento.XML.getValue() : XMLUtils.getContentChildAsString(paramsNFe, "observacao");
			boolean paramObservacaoItem = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "observacaoItem"));			
			boolean paramconsideraIEBuscaParceiroNaImportacaoXML = "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "chkvalidaCadastroParceiroNaImportacaoXML"));
			String paramCopiaDeRateio = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "copiaDeRateio");
			// Unlike the flags above, an absent permiteAlteracaoNotaNaCentral counts as true. An
			// absent permiteSelectParceiroMesmoCnpj counts as false.
			boolean permiteAlteracaoNotaNaCentral = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral")) ? true : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteAlteracaoNotaNaCentral"));
			boolean permiteSelectParceiroMesmoCnpj = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "permiteSelectParceiroMesmoCnpj"));
			boolean permiteSelectParceiroMesmoCnpjCte = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte")) ? false : "S".equals(XMLUtils.getContentChildAsString(paramsCte, "permiteSelectParceiroMesmoCnpjCte"));
			boolean priorizaDescricaoVinculacaoProdutos = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "priorizaDescricaoVinculacaoProdutos"));
			boolean apuraDivergenciaICMSST = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "apuraDivergenciaICMSST"));
			// validaControleAd is on unless it is sent with a value other than "S" in any case.
			boolean paramValidaControleAdicional = StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd")) ? true : "S".equalsIgnoreCase(XMLUtils.getContentChildAsString(paramsNFe, "validaControleAd"));
			boolean vinculoManualDevol = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "vinculoManualDevol"));
			boolean realizarConvCSTdeIPI = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "realizarConvCSTdeIPI"));
			boolean considerarValoresIPIDevolVenda = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarValoresIPIDevolVenda"));
			boolean considerarCFOPdeBonificacaoImportacaoXML = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "considerarCFOPdeBonificacaoImportacaoXML"));

			boolean gravaChaveRefInexistente = "S"
					.equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaChaveRefInexistente"));
			boolean gravaCsonFornecSN = "S".equals(XMLUtils.getContentChildAsString(paramsNFe, "gravaCsonFornecSN"));
			Element paramsTipImportacaoCTe = XMLUtils.getChild(params, "paramsTipImpCTe");
			
			Collection<BigDecimal> arquivos = XMLUtils.getChildrenContentAsBigDecimalCollection(params, "NUARQUIVO");
			Element avisos = new Element("avisos");
			String ultimoAviso = "";
			BigDecimal codParc = null;
			try{
				codParc = XMLUtils.getContentChildAsBigDecimal(params, "codParceiro");
			}catch(Exception e){
				// codParceiro é opcional; a falha na leitura é ignorada.
			}
			for (final BigDecimal nuArquivo : arquivos) {
				// With reprocessar set, only the first file is reprocessed and the request ends
				// right there. The other files are left alone and no aviso is written.
				if (reprocessar) {
					reprocessar(nuArquivo, dwfEntityFacade);
					return;
				}
				final StringBuffer msgBuf = new StringBuffer();
				Element aviso = new Element("aviso");
				DynamicVO xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);

				String tipoNFe = xmlNotasImportacaoVO.asString("TIPONFE");
				
				boolean ehNFeEmissaoPropria = ehNFeEmissaoPropria(tipoNFe);
				
				// The financial validation option comes from paramsNFe for incoming notes and from
				// paramsNFeEmissaoPropria for own-issue types. In both cases an empty value
				// becomes "N".
				final String paramValidacaoDoFinanceiro = !ehNFeEmissaoPropria ? StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro")) ? "N" : XMLUtils.getContentChildAsString(paramsNFe, "validacaoDoFinanceiro") : StringUtils.isEmpty(XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria")) ? "N" : XMLUtils.getContentChildAsString(paramsNFeEmissaoPropria, "validacaoDoFinanceiroEmissaoPropria");

				// Accepted TIPONFE values are null, "N", "D" or one of the own-issue codes. Any
				// other value stops the whole request.
				if (tipoNFe != null && !"N".equals(tipoNFe) && !"D".equals(tipoNFe) && !ehNFeEmissaoPropria) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00233", new Exception("Tipo de NF-e não preparado para processamento no portal de importação de XML."));
				}
				String strTipImpCTe = xmlNotasImportacaoVO.asString("TIPIMPCTE");
                String tipoDocumento = xmlNotasImportacaoVO.asString("TIPO");
				String tipoServicoCTe = null;
				BigDecimal codEmp = BigDecimal.ZERO;
				
				TipoImportacaoCTe tipoImportacaoCTe = getTipoImportacaoCTe(strTipImpCTe);
				
				// For documento anterior, the import must be enabled in paramsCte. codEmp and
				// tipServico are then taken from paramsTipImpCTe. For every other type, codEmp
				// stays zero and tipoServicoCTe stays null, and both are only passed on in the
				// documento anterior branch.
				if (tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
					boolean importaCTeDocAnterior = XMLUtils.getContentChildAsBoolean(paramsCte, "importarCTeDocAnterior");
					if(tipoImportacaoCTe.equals(TipoImportacaoCTe.DOCUMENTOANTERIOR)) {
						
						if (!importaCTeDocAnterior) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00234", new Exception("Configurações para importar CT-e como Documento Anterior não informada. Acesse Outras Opções > Preferências para Importar CT-e > CT-e como Documento Anterior"));
						}
						
						codEmp = XMLUtils.getContentChildAsBigDecimal(paramsTipImportacaoCTe, "codEmp");
						tipoServicoCTe = XMLUtils.getContentChildAsString(paramsTipImportacaoCTe, "tipServico");
					}
				}
				
				// A CT-e (TIPO "C") cannot go on without a defined tipo de importação, because the
				// branch below depends on it.
				if( "C".equals(tipoDocumento) && TipoImportacaoCTe.INDEFINIDO.equals(tipoImportacaoCTe)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00235", new Exception("Informe o 'Tipo de Importação de CTe' para o arquivo: " + nuArquivo.toString() + "."));
				}

				// SITUACAOMDE "3" blocks processing, matching the message that the operation was
				// reported as not performed through MD-e.
				if ("3".equals(xmlNotasImportacaoVO.asString("SITUACAOMDE"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00236", new Exception("Não é possível processar esta importação, pois foi indicado através do MD-e que esta operação não foi realizada."));
				}

				if (xmlNotasImportacaoVO.asClob("XML") == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00237", new Exception("Não é possível processar esta importação, pois ela não possui XML."));
				}
				
				if (StringUtils.isEmpty(xmlNotasImportacaoVO.asString("CHAVEACESSO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06472", new Exception("Não é possível processar esta importação, pois não possui a Chave da Nota."));
				}

				validaUsoAutorizado(xmlNotasImportacaoVO);
				
				Document nfeDoc = XMLUtils.buildDocumentFromString(new String(xmlNotasImportacaoVO.asClob("XML")));
				Element infElement = nfeDoc.getRootElement();

				
				boolean importadoMDe = xmlNotasImportacaoVO.asBoolean("IMPORTADOMDE");
				// The anonymous TXBlock cannot assign a local variable. The wrapper carries the
				// "save produced a message" result out of the transaction.
				final FinalWrapper<Boolean> erroAoSalvarArquivoMDe = new FinalWrapper<>(false);
				
				if(importadoMDe){
					final byte[] b = XMLUtils.getXMLString(infElement, "UTF8").getBytes();
					final BigDecimal nuArquivoFinal = nuArquivo;
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();
								// The attribute is set on the shared params element, so it stays
								// there for every later file in this request.
								params.setAttribute("importadoMDe", String.valueOf(importadoMDe));
								Element avisoArquivo = saveArquivo(b, "Arquivo baixado pelo MD-e",null, dwfEntityFacade, nuArquivoFinal,params,paramsNFe);
								if (avisoArquivo != null && StringUtils.getEmptyAsNull(XMLUtils.getContentAsString(avisoArquivo)) != null) {
									msgBuf.append(XMLUtils.getContentAsString(avisoArquivo));
									erroAoSalvarArquivoMDe.setWrapperReference(true);
								}
							}
							finally
							{
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
					// saveArquivo changed the row in its own transaction, so the VO is read again
					// before the import uses its fields.
					xmlNotasImportacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", nuArquivo);
				}
				// An MD-e file whose save produced a message is not imported. That message is
				// still reported through msgBuf.
				if(!importadoMDe || !erroAoSalvarArquivoMDe.getWrapperReference()){
					if ( TipoImportacaoCTe.CANCELAMENTO.equals(tipoImportacaoCTe) ) {
						ImportacaoXMLCancelamentoCTeHelper importacaoXMLCancelamentoCTeHelper = new ImportacaoXMLCancelamentoCTeHelper(null, dwfEntityFacade);
						boolean possuiDivergencia = importacaoXMLCancelamentoCTeHelper.processar(AuthenticationInfo.getCurrent().getUserID(), xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"));
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							msgBuf.append(String.format("Processamento do cancelamento do CT-e do arquivo: %s - %s concluído com sucesso!", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						}
					} else {
						XmlNotaCompra xmlNota = null;
						boolean ehNFe = "N".equals(xmlNotasImportacaoVO.asString("TIPO"));
						// Se já existe uma nota para a chave, o XML é vinculado a ela e o processamento termina com um aviso.
						DynamicVO notaVinculadaVO = vinculaNotaExistenteMDE(xmlNotasImportacaoVO, hnd, dwfEntityFacade);
						
						if (notaVinculadaVO != null){
							// STATUSNOTA "L" only changes the wording of the aviso. In both cases
							// the XML stays linked to the existing note.
							if ("L".equals(notaVinculadaVO.asString("STATUSNOTA"))){
								XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + " confirmada.\n\n" +"Por isso o XML processado foi vinculado a esta nota, e seu status foi alterado para \"Importado\".");
							}
							else{
								XMLUtils.addCDATAContentElement(aviso, "AVISO", "Para a chave NF-e " + notaVinculadaVO.asString("CHAVENFE") + " já existe uma nota com número único " + notaVinculadaVO.asLong("NUNOTA") + ".\n\n" + "O XML processado foi vinculado à esta nota, e seu status foi alterado para \"Importado\".\n\n" + "Caso deseje processar o XML pelo portal de importação, é preciso excluir a nota da central de compras e importá-la novamente.");
							}
							
							ctx.getBodyElement().addContent(aviso);
							return;
						}
						
						// Se tem que simular impostos, devo ler a TOP de simulação define no parametro de entrada.
						DynamicVO topSimulacaoVO = null;
						boolean usaTopSimulacaoImpostos = false;
						// A simulation TOP is used only when the file has a TipoOperacao whose
						// CALCICMS is a substring of "A-B" ("A" or "B") and a positive simulation
						// TOP code was sent.
						if ( xmlNotasImportacaoVO.asDymamicVO("TipoOperacao") != null && ("A-B".indexOf(xmlNotasImportacaoVO.asString("TipoOperacao.CALCICMS")) > -1) && (BigDecimalUtil.getValueOrZero(codTipOperSimulacaoNotaCompra).compareTo(BigDecimal.ZERO) > 0) ) {
							topSimulacaoVO = ComercialUtils.getTipoOperacao(codTipOperSimulacaoNotaCompra);
							usaTopSimulacaoImpostos = true;
						}						
						
						ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, nuArquivo, xmlNotasImportacaoVO.asBigDecimal("NUNOTA"), xmlNotasImportacaoVO.asString("CHAVEACESSO"), dwfEntityFacade, xmlNotasImportacaoVO.asBigDecimal("CODVEND"), xmlNotasImportacaoVO.asDymamicVO("TipoOperacao"), topSimulacaoVO, xmlNotasImportacaoVO.asDymamicVO("TipoNegociacao"));
						importacaoHelper.setUsaTopParaSimulacaoImpostos(usaTopSimulacaoImpostos);
						importacaoHelper.setImportacaoXmlNotaVO(xmlNotasImportacaoVO);

						// TIPO "N" means NF-e. Any other TIPO is handled as a CT-e, split by tipo
						// de importação.
						if (ehNFe) {
							if (ehNFeEmissaoPropria) {
								xmlNota = new NfeXmlNotaEmissaoPropria(infElement, paramsNFeEmissaoPropria, tipoNFe);
							} else {
								xmlNota = new NfeXmlNotaCompra(infElement);
								xmlNota.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
							}
						} else {
							if (TipoImportacaoCTe.DOCUMENTOANTERIOR.equals(tipoImportacaoCTe)) {
								xmlNota = new CteXmlDocumentoAnterior(infElement, paramsCte);
								importacaoHelper.setCodEmp(codEmp);
								importacaoHelper.setStrTipoServicoCTe(tipoServicoCTe);
							} else if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe)) {
								// The emissão própria and the default CT-e paths both need
								// paramsCte, so a missing element fails with the same error.
								if (paramsCte == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								xmlNota = new CteXmlEmissaoPropria(infElement, paramsCte);
								
								// Own-issue CT-e of the substitution kind is rejected after
								// parsing, because the flag comes from the parsed XML.
								if (xmlNota.getDiversos().isCteSubstituicao()) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00239", new Exception("Sistema não esta preparado para importar CTe de Substituição como Emissão Própria"));
								}
							}
							else{
								if (paramsCte == null) {
									throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00238", new Exception("Não foram encontradas configurações para importação do CT-e. Acesse 'Outras Opções' e preencha esssas informações."));
								}
								
								// paramsCte is reused for every file in the loop, so an earlier
								// file's dtVencDigitado is removed first. It is added back only
								// when this file has DTVENC.
								if(XMLUtils.getChild(paramsCte, "dtVencDigitado") != null) {
								    paramsCte.removeChild("dtVencDigitado");
								}
								if(!StringUtils.isEmpty(xmlNotasImportacaoVO.asTimestamp("DTVENC"))){
									XMLUtils.addContentElement(paramsCte, "dtVencDigitado", xmlNotasImportacaoVO.asTimestamp("DTVENC"));
								}
								xmlNota = new CteXmlNotaCompra(infElement, paramsCte, pedidoFreteLigado);
							}
						}

						importacaoHelper.setXmlNotaCompra(xmlNota);
						importacaoHelper.setExigeLiberacaoImposto(exigeLiberacaoImposto);
						importacaoHelper.setExigeConverterOrig(exigeConverterOrig);
						// A missing liberação type is sent as "NN". A missing criterio de rateio
						// is sent as "V" and a missing tolerance as zero.
						importacaoHelper.setTipoLiberacaoCadProduto(tipoLiberacaoCadProduto==null ? "NN" :tipoLiberacaoCadProduto);
						importacaoHelper.setTipoLiberacaoCadProdutoNcm(tipoLiberacaoCadProdutoNcm==null ? "NN" :tipoLiberacaoCadProdutoNcm);
						importacaoHelper.setTipoLiberacaoCadProdutoCest(tipoLiberacaoCadProdutoCest==null ? "NN" :tipoLiberacaoCadProdutoCest);
						importacaoHelper.setTipoLiberacaoCadProdutoOrigem(tipoLiberacaoCadProdutoOrigem==null ? "NN" :tipoLiberacaoCadProdutoOrigem);
						importacaoHelper.setTipoLiberacaoCadProdutoFci(tipoLiberacaoCadProdutoFci==null ? "NN" :tipoLiberacaoCadProdutoFci);
						importacaoHelper.setExigeVinculoNota(exigeVinculoNota);
						importacaoHelper.setExigePedFrete(exigePedFrete);
						importacaoHelper.setVinculaNotaNaoEletronica(vinculaNotaNaoEletronica);
						importacaoHelper.setExigeCteComplementado(exigeCteComplementado);
						importacaoHelper.setTipoCriterioRateio(tipoCriterioRateio==null?"V":tipoCriterioRateio);
						importacaoHelper.setToleranciaPedFreteCTe(toleranciaPedFreteCTe==null?BigDecimal.ZERO:toleranciaPedFreteCTe);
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
						importacaoHelper.setFiltraSomentePedidos(isFiltraSomentePedidos);
						importacaoHelper.setImportDadosIntermed(isImportDadosIntermed);
						importacaoHelper.setImportDadosIntermedEp(isImportDadosIntermedEp);
						importacaoHelper.setPriorizaDescricaoVinculacaoProdutos(priorizaDescricaoVinculacaoProdutos);
						importacaoHelper.setApuraDivergenciaICMSST(apuraDivergenciaICMSST);
						importacaoHelper.setDtPrevEntr(dtPrevEntr);
						importacaoHelper.setQtdDiasDtExtemporanea(qtdDiasDtExtemporanea);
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
						importacaoHelper.setConsideraIEParaBuscaParceiro(paramconsideraIEBuscaParceiroNaImportacaoXML);
						importacaoHelper.setValidaControleAdicional(paramValidaControleAdicional);
						importacaoHelper.setCodEmpTela(xmlNotasImportacaoVO.asBigDecimalOrZero("CODEMP"));
						importacaoHelper.setMovPrioriChaveDuplic(movPrioriVinChaveDuplic);
						importacaoHelper.setVincularCTeComplOrigem(vincularCTeComplOrigem);
						importacaoHelper.setConsiderarParcDestParcEntrega(considerarParcDestParcEntrega);
						importacaoHelper.setVinculoManualDevol(vinculoManualDevol);
						importacaoHelper.setRealizarConvCSTdeIPI(realizarConvCSTdeIPI);
						importacaoHelper.setConsiderarValoresIPIDevolVenda(considerarValoresIPIDevolVenda);
						importacaoHelper.setConsiderarCFOPdeBonificacaoImportacaoXML(considerarCFOPdeBonificacaoImportacaoXML);
						importacaoHelper.setGravaChaveRefInexistente(gravaChaveRefInexistente);
						importacaoHelper.setAtualizarCodEAN(atualizarCodEAN);
						importacaoHelper.setgravaCsonFornecSN(gravaCsonFornecSN);

						boolean validacaoCpfConfirmada = XMLUtils.getContentChildAsBoolean(params,"ACEITACPFSEMIE");
						
						putIsPrimeiraValidacaoDevolucao(xmlNotasImportacaoVO);
						
						boolean possuiDivergencia = importacaoHelper.validarXML(null, tipoImportacaoCTe, validacaoCpfConfirmada);
						// Divergences are reported per file with its number and name. Without
						// them, the success text below is built instead.
						if (possuiDivergencia) {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							msgBuf.append(String.format("Divergências na importação. Arquivo: %s - %s", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
						} else {
							if (msgBuf.length() > 0) {
								msgBuf.append("\r\n");
							}
							if (ehNFe) {
								StringBuilder strBuilder = new StringBuilder();
								strBuilder.append(String.format("Arquivo NF-e:\n %s - %s \n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
								// A NUNOTA of zero means no note was produced, so the line with
								// the note number is left out.
								if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) != 0) {
									strBuilder.append(String.format("Nro. Único Nota: %s\n", xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").toPlainString() ));
								}								
								strBuilder.append("importado com sucesso!");
								msgBuf.append(strBuilder.toString());
							} else {
								StringBuilder strBuilder = new StringBuilder();
								strBuilder.append(String.format("Arquivo CT-e:\n %s - %s \n", xmlNotasImportacaoVO.asBigDecimal("NUARQUIVO"), xmlNotasImportacaoVO.asString("NOMEARQUIVO")));
								// A CT-e can produce a financial number, a note number or both,
								// and each is shown only when present.
								if (StringUtils.isNotEmpty(importacaoHelper.getNroUnicoImportado())) {
									strBuilder.append(String.format("Nro. Único Financeiro: %s\n", importacaoHelper.getNroUnicoImportado() ));
								}
								if (importacaoHelper.getNroUnicoNotaImportado().compareTo(BigDecimal.ZERO) != 0) {
									strBuilder.append(String.format("Nro. Único Nota: %s\n", importacaoHelper.getNroUnicoNotaImportado().toPlainString() ));
								}								
								strBuilder.append("inserido com sucesso!");
								msgBuf.append(strBuilder.toString());
							}
							
							// Layout 4 files report lot tracking (rastro) results, including
							// unknown referenced keys when gravaChaveRefInexistente is on. Older
							// layouts report medicine lots instead.
							if (importacaoHelper.ehNFeVersao4()) {
								if(importacaoHelper.temInfRastroEstoqueNaoImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os produtos equivalentes não possuem rastreamento de lote configurado. Estes produtos foram importados sem os dados dos lotes, datas de validade e de fabricação.");
								}
								if(importacaoHelper.temInfRastroEstoqueImportadas()) {
									msgBuf.append("\n\nXML contém itens com rastreamento de lote e os mesmos foram importados e podem ser visualizados na central de notas.");
								}
								
								if (importacaoHelper.isChaveInexistenteRef() && gravaChaveRefInexistente){
									msgBuf.append("\n\nInformar os dados referente a Data Documento e Tipo de Operação das Chaves Referenciadas inexistentes no sistema, para devida integração das informações.");
								}
							} else {
								if (importacaoHelper.isProdSemLoteMedicamento()) {
									msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) produto(s) cadastrado(s) não é(são) controlado(s) por lote. Este(s) produto(s) serão importados sem os dados do(s) lote(s)");
								} else if (importacaoHelper.hasLoteMedicamentoImportado()) {
									msgBuf.append("\n\nXML contém item(ns) com lote(s) de medicamento(s) e o(s) mesmo(s) foi(ram) importado(s) e pode(m) ser vizualizado(s) na Central de Notas.");
								}
							}
					
							// Both messages end with "Nro. Único: " and populaChavesReferenciadas
							// appends the note numbers after it. In the own-issue case, "L"
							// selects the compras wording and every other type selects vendas.
							if (importacaoHelper.isNFeEmissaoPropriaComVariosItens()) {

								if ("L".equals(tipoNFe)) {
									msgBuf.append("\n\nA NFe importada de Devolução de Compra(Emissão Própria) possui múltiplos itens e não foi possível vinculá-los a todas as notas referenciadas no XML. É necessário realizar essa ligação manualmente através da Central de Compras. Nota Nro. Único: ");
								} else {
									msgBuf.append("\n\nA NFe importada de Devolução de Venda(Emissão Própria) possui múltiplos itens e não foi possível vinculá-los a todas as notas referenciadas no XML. É necessário realizar essa ligação manualmente através da Central de Vendas. Nota Nro. Único: ");
								}

								populaChavesReferenciadas(msgBuf,importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria());
							} else if (!importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria().isEmpty()) {
								msgBuf.append("\n\nForam encontradas chaves referenciadas no XML importado cujas notas possuem vários itens, não sendo possível resolver a ligação dos mesmos (TGFVAR). Essa ligação deverá ser realizada manualmente através da Central de Notas. Nro. Único: ");
								populaChavesReferenciadas(msgBuf,importacaoHelper.getNotasReferenciadasLigadasANFeEmissaoPropria());
							}
						}
					
						if (importacaoHelper.isTipoNegociacaoAlterado()) {
							msgBuf.append("\n\nTipo de negociação alterado. Isso ocorreu por que o Tipo de Negociação original esta inativado ou com vencimento fixo.");
						}
					}
				}
				// With multiplosAvisos, each file's message becomes its own "aviso" element and
				// ultimoAviso keeps only the latest one. Otherwise the messages are joined into
				// ultimoAviso with no separator between files.
				if (StringUtils.isNotEmpty(msgBuf.toString())){
					if(multiplosAvisos){
						ultimoAviso = msgBuf.toString();
						XMLUtils.addCDATAContentElement(avisos, "aviso", ultimoAviso);
						continue;
					}
					ultimoAviso += msgBuf.toString();
				}
			}

			if (StringUtils.isNotEmpty(ultimoAviso)) {
				// The avisos list is sent only for more than one file. For a single file, its
				// message goes out as one AVISO, the same as without multiplosAvisos.
				if(multiplosAvisos && arquivos.size() != 1){
					ctx.getBodyElement().addContent(avisos);
					return;
				}
				Element aviso = new Element("aviso");
				XMLUtils.addCDATAContentElement(aviso, "AVISO", ultimoAviso);
				ctx.getBodyElement().addContent(aviso);
				return;
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// This also runs on the early returns and on errors, so the screen registration and
			// the session are always released.
			if (StringUtils.isNotEmpty(IDProcessoJob)) {
				SemaforoProcessamentoXML.removeProcessamentoTela(IDProcessoJob);
			}
			
			JapeSession.close(hnd); // finaliza a sessão criada pela propria chamada.
		}
	}
	
	/**
	 * Método que verifica se a NF-e é de Emissão Propria, isso afeta as regras de importação de XML.
	 */
	private boolean ehNFeEmissaoPropria(String tipoNFe) {
		// V, E, L, C, J and P are the TIPONFE codes handled as own-issue notes. Every other value,
		// including null, is treated as an incoming note.
		boolean ehNFeEmissaoPropria = "V".equals(tipoNFe) || "E".equals(tipoNFe) || "L".equals(tipoNFe) || "C".equals(tipoNFe) || "J".equals(tipoNFe) || "P".equals(tipoNFe);
		return ehNFeEmissaoPropria;
	}
}
