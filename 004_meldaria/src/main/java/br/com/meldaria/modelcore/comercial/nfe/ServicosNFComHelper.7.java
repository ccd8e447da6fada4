package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.nfcom.StatusServicoNFCom;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.util.Constants;
import com.meldaria.util.CustomByteArrayOutputStream;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	private LoteNFe buildLoteNFe() throws Exception{
		LoteNFe loteNFe = new LoteNFe();		
		loteNFe.numeroLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
		return loteNFe;
	}
	
	public byte[] gerarXMLDaNotaEmArquivo(BigDecimal numeroNota) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

		int codModDoc = topVO.asInt("CODMODDOC");
		// Notes whose TOP model is not NFCom are rejected with a not-found message, even though
		// the note exists.
		if (!ComercialUtils.isNfcom(codModDoc)) {
			throw new Exception("NFCom " + numeroNota + " não encontrada!");
		}

		DynamicVO arquivoNotaVO = null;

		try {
			BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
			arquivoNotaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(getInstanceNameArquivosXML(), nunota);
		} catch (Exception ignored) {
			// Sem registro em Arquivos XMLs para a nota: o XML é gerado abaixo.
		}

		Document docNFCom = null;
		// A stored XML is reused as is. A new XML is built only when there is no record or its XML
		// clob is null.
		if ((arquivoNotaVO == null) || (arquivoNotaVO.asClob("XML") == null)) {
			GeradorXmlNFCom geradorXml = GeradorXmlNFCom.getInstance();
			ChaveNFCom chaveNFCom = ChaveNFCom.montaChaveNFCom(notaVO, 1);
			Element xmlNfCom = geradorXml.gerarXmlNota(numeroNota, chaveNFCom);
			docNFCom = new Document(xmlNfCom);
			geradorXml.releaseResources();
		} else {
			docNFCom = xmlIn.build(new CharArrayReader(arquivoNotaVO.asClob("XML")));
		}

		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
		CustomByteArrayOutputStream out = new CustomByteArrayOutputStream();
		xmlOut.output(docNFCom, out);
		return out.getInternalBuffer();
	}

	/**
	 * Este método gera os XMLs, assina e solicita a sua impressão, usando apenas
	 * usando o tipo de contigência DANFE Seguro (tipo de contigência = 2).
	 *
	 * @param numerosNotas Notas com DANFE seguro
	 * @throws Exception
	 */
	public void marcarDanfeSeguranca(final Collection<BigDecimal> numerosNotas) throws Exception {
		// Same routine as marcarContigenciaOffLine; both mark notes with emission type 2.
		marcarDanfeContigencia(numerosNotas);
	}
	/**
	 * Este método gera os XMLs, assina e solicita a sua impressão, usando apenas
	 * usando o tipo de contigência DANFE Seguro (tipo de contigência = 2).
	 *
	 * @param numerosNotas Notas com contigência OffLine
	 * @throws Exception
	 */
	public void marcarContigenciaOffLine(final Collection<BigDecimal> numerosNotas) throws Exception {
		marcarDanfeContigencia(numerosNotas);
	}

	private void marcarDanfeContigencia(final Collection<BigDecimal> numerosNotas) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// Unlike carregaEmpresasAgrupandoNotas, which throws on an empty collection, this returns
		// silently and never opens a session.
		if ((numerosNotas == null) || numerosNotas.isEmpty()) {
			return;
		}

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				public void doWithTx() throws Exception {
					try {
						carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
						for (Empresa empresa : empresas) {
							RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								// Every model of every loaded company is switched to emission type
								// 2 before the XML is generated, so the generated XML uses that
								// type.
								modeloDocumento.tipoEmissao = 2;
							}
						}
						gerarXmlNotas(true);
						numerarNotas();
						assinarXmlsNotas(true);
						salvarXmlNotasDanfe();
						for (Empresa empresa : empresas) {
							for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
								marcarNotasComo(modeloDocumento.notas, 2);
							}
						}
						solicitaImpressoes();
					} finally {
						// Occurrences are recorded even when a step fails. This runs inside the
						// same transaction block.
						registrarOcorrencias();
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves the XML of every loaded note, across all companies and models.
	 */
	private void salvarXmlNotasDanfe() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					salvarXmlNota(nfe);
				}
			}
		}
	}

	@Override
	protected void carregaEmpresasAgrupandoNotas(Collection<BigDecimal> numerosNotas, String filtroStatusDocEletronico,
			int ignoredCodModDoc) throws Exception {
		// The span is closed in the finally block, so it ends on validation errors as well.
		Trace.Span carregaEmpresasAgrupandoNotasTrace = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.carregaEmpresasAgrupandoNotas");

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			if (numerosNotas == null || numerosNotas.isEmpty()) {
				throw new IllegalArgumentException("Não há notas selecionadas!");
			}

			FinderWrapper finderEmpresa = new FinderWrapper("Empresa", "this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE $IN{CAB.NUNOTA}IN$ inCollection[0])");
			finderEmpresa.setFinderArguments(new Object[]{numerosNotas});
			Collection<DynamicVO> empresasVOs = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
			empresas.clear();

			for (DynamicVO empresaVO : empresasVOs) {
				// One company not configured for NFCom aborts the whole load, not just its notes.
				if (!NFComUtils.ehNFComNaEmpresa(empresaVO)) {
					throw new Exception("A empresa " + empresaVO.asBigDecimal("CODEMP") + " - " + empresaVO.asString("NOMEFANTASIA") + " não está configurada como emissora de NFCom!");
				}

				Empresa empresa = new Empresa(empresaVO);
				// Each lot carries a single note.
				empresa.maximoNotasPorLote = 1;
				FinderWrapper finderNotas = new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0] AND this.CODEMP = ?");
				finderNotas.setFinderArguments(new Object[]{numerosNotas, empresa.codigo});
				Collection<DynamicVO> notas = dwfFacade.findByDynamicFinderAsVO(finderNotas);

				for (DynamicVO notaVO : notas) {
					// Notes with no items are reported as warnings and left out, so the rest of
					// the load continues.
					if (notaVO.asCollection("ItemNota").isEmpty()) {
						relatorioServicos.addAviso(notaVO.asBigDecimal("NUNOTA"), "A nota " + notaVO.asBigDecimal("NUNOTA") + " deve possuir itens!");
						continue;
					}

					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					// Notes whose TOP is not NFCom are skipped with no warning. Only model 62
					// passes the next check; any other model gets a warning.
					if (NFComUtils.ehNFComNaTop(topVO)) {
						NotaFiscalComunicacao nfe = new NotaFiscalComunicacao(notaVO);
						if (62 != topVO.asInt("CODMODDOC")) {
							relatorioServicos.addAviso(nfe.numeroUnico, "Não é possivel carregar a nota. Modelo de documento '" + topVO.asInt("CODMODDOC") + "' inválido para essa operação.");
						} else {
							if (filtroStatusDocEletronico != null) {
								// With a filter, only notes whose status occurs in the filter
								// string are kept, and notes with a null status are dropped.
								// Matching is by indexOf, so any substring of the filter text
								// counts.
								if ((nfe.status != null) && (filtroStatusDocEletronico.indexOf(nfe.status) > -1)) {
									empresa.addNota(nfe);
								}
							} else {
								// Without a filter the logic is inverted: notes whose status
								// occurs in filtroStatus are skipped, and notes with a null status
								// are kept.
								if ((nfe.status != null) && (filtroStatus.indexOf(nfe.status) >= 0)) {
									continue;
								}

								empresa.addNota(nfe);
							}
						}
					}
				}

				// The company is added even if none of its notes passed the checks.
				empresas.add(empresa);
			}
		} finally {
			carregaEmpresasAgrupandoNotasTrace.end();
		}
	}

	public void cancelarNFCom() throws Exception {
		if (!validarCancelamentoNFE(cancelamentoContext)) {
			return;
		}

		ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe = new ServicosNFeHelper.ResultadoCancelamentoNFe();
		final BigDecimal numeroNota = cancelamentoContext.cabVO().asBigDecimal("NUNOTA");
		carregaEmpresasAgrupandoNotas(Arrays.asList(numeroNota));
		Collection<DynamicVO> notasCanceladas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", numeroNota));
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();
		// An existing cancellation protocol only adds a warning to the report; the cancellation
		// still proceeds.
		if (!notasCanceladas.isEmpty()) {
			DynamicVO notaCanceladaVO = notasCanceladas.iterator().next();
			if (!StringUtils.isEmpty(notaCanceladaVO.asString("NUMPROTOCCAN"))) {
				relatorioServicosNfe.addAviso(numeroNota, "Nota já está cancelada.");
			}
		}

		// Only the first company is used, since a single note is loaded. If that note's company
		// was not found, next() throws NoSuchElementException.
		Empresa empresa = empresas.iterator().next();
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);
		String estadosNaoCancelamNFePorEvento = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("com.estados.nao.cancelam.nfe.por.evento"));

		// UFs listed in the parameter cancel through the direct cancellation service. Every other
		// UF cancels by event. An unset parameter is treated as empty.
		if (estadosNaoCancelamNFePorEvento.indexOf(empresa.uf) > -1) {
			cancelarNFCom(numeroNota, empresa, resultCanNFe, relatorioServicosNfe);
		} else {
			cancelarNFComPorEvento(numeroNota, resultCanNFe, relatorioServicosNfe);
		}

	}

	private void cancelarNFCom(final BigDecimal numeroNota, Empresa empresa,
			ServicosNFeHelper.ResultadoCancelamentoNFe resultCanNFe, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			String chaveNFE = cancelamentoContext.cabVO().asString("CHAVENFCOM").trim();
			String numProtocNFE = cancelamentoContext.cabVO().asString("NUMPROTOCNFCOM").trim();

			NFeServiceReturn nfComServiceReturn = null;

			Element cabServicoEl = new Element("evCancNFCom", Constants.NAMESPACE_NFCOM);
			XMLUtils.setAttibuteValue(cabServicoEl, "versao", NFComUtils.getVersaoTag());

			Element infCanc = new Element("infCanc");
			XMLUtils.setAttibuteValue(infCanc, "Id", "ID" + chaveNFE);

			XMLUtils.addContentElement(infCanc, "tpAmb", empresa.ambienteNFCom);
			XMLUtils.addContentElement(infCanc, "xServ", "CANCELAR");
			XMLUtils.addContentElement(infCanc, "chNFCom", chaveNFE);
			XMLUtils.addContentElement(infCanc, "nProt", numProtocNFE);

			String justificativa = cancelamentoContext.motivoCancelamento();
			// The length is taken as given, so leading and trailing spaces count toward the 15
			// characters.
			if (justificativa.length() < 15) {
				throw new IllegalArgumentException("A justificativa do cancelamento deve ter pelo menos 15 caracteres.");
			}

			XMLUtils.addContentElement(infCanc, "xJust", justificativa);

			cabServicoEl.addContent(infCanc);
			// Child elements were created without a namespace. This puts all of them in the NFCom
			// namespace.
			XMLUtils.setNamespaceRecursively(cabServicoEl, Constants.NAMESPACE_NFCOM);
			String opcaoEnvio = null;

			if (cancelamentoContext.cabVO().asInt("TPEMISNFCOM") ==
					SvcPorUf.buscaSvcPorUf(empresa.uf)) {
				Timestamp dtInicio = null;

				if (cancelamentoContext.cabVO().asTimestamp("DHPROTOC") ==
						null) {
					dtInicio = cancelamentoContext.cabVO().asTimestamp("DTNEG");
				} else {
					dtInicio = cancelamentoContext.cabVO().asTimestamp("DHPROTOC");
				}

				// The start is the protocol time, or DTNEG when there is none. A difference above
				// 7 sends with opcaoEnvio "1"; a difference of 7 or less sends with the SVC code
				// of the UF.
				int qtdDiasNeg = TimeUtils.getDifference(
						new Timestamp(System.currentTimeMillis()), dtInicio);

				if (qtdDiasNeg > 7) {
					opcaoEnvio = "1";
				} else {
					opcaoEnvio = String.valueOf(SvcPorUf.buscaSvcPorUf(empresa.uf));
				}
			} else {
				DynamicVO empresaVO = cancelamentoContext.cabVO().asDymamicVO("Empresa");
				DynamicVO topVO = cancelamentoContext.cabVO().asDymamicVO("TipoOperacao");
				opcaoEnvio = getOpcaoEnvio(cancelamentoContext.cabVO().asString("SERIENOTA"),
						empresaVO.asString("CGC"), topVO.asInt("CODMODDOC"));
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("xmlAssinado", "false");
			params.put("uf", empresa.uf);
			params.put("cnpj", empresa.cgc);
			params.put("tipoAmbiente", empresa.ambienteNFCom);
			params.put("opcaoEnvio", opcaoEnvio);

			if (JapeSession.getPropertyAsBoolean("Processando.Pronta.Entrega", false)) {
				params.put("prontaEntrega", "");
			}

			// Imprimir log de XML
			try {
				// A failure reading the log flag is ignored, so it can never stop the
				// cancellation.
				params.put("debug.xml.log",
						String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
			} catch (Exception e1) {
				// ignore
			}

			addCustomParams(params, cancelamentoContext.cabVO().asInt("TipoOperacao.CODMODDOC"), empresa.versaoNFe);

			SanNFe sanNfe = SanNFe.validatorVersion();
			Document xmlCancelamento = new Document(cabServicoEl);
			nfComServiceReturn = sanNfe.nfcomAssinarEventoCancelamento(xmlCancelamento, params);
			final Document xmlCancelamentoAssinado = nfComServiceReturn.getXmlSigned();
			// The signed event is saved in its own transaction before it is transmitted, so it
			// stays stored even if the reception call below fails.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					salvarXmlCancelamento(numeroNota, xmlCancelamentoAssinado);
				}

			});

			// The same params map serves both calls: false asks SanNFe to sign the event, and true
			// here marks the event as already signed for reception.
			params.put("xmlAssinado", "true");

			nfComServiceReturn = sanNfe.nfcomRecepcaoEventoCancelamento(xmlCancelamentoAssinado, params);
			Element retCancNFCom = nfComServiceReturn.getElement();

			Element infCancEl = retCancNFCom.getChild("infCanc", Constants.NAMESPACE_NFCOM);
			// Without infCanc in the reply nothing is saved or e-mailed, and no result is set on
			// cancelamentoContext.
			if (infCancEl != null) {
				Element cStatEl = infCancEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
				Element dhRecbtoNotaEl = infCancEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				Element xMotivo = infCancEl.getChild("xMotivo", Constants.NAMESPACE_NFCOM);
				String motivoCancelamento = "";
				if (xMotivo != null) {
					motivoCancelamento = xMotivo.getText();
				}

				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				Element nProtEl = infCancEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				int cStat = Integer.valueOf(cStatEl.getText());
				int status = StatusServicoNFCom.getStatusServicoNFCom(cStat);
				Element xmlCancelamentoRoot = xmlCancelamentoAssinado.getRootElement();
				// Both roots are detached because JDOM refuses to add an element that still has a
				// parent, and salvarXmlAutorizacaoCancelamento receives them to place into another
				// document.
				retCancNFCom.detach();
				xmlCancelamentoRoot.detach();
				if (status == 101) {
					resultCanNFe.setNroProtocolo(nProt);
					resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
					hnd.execWithTX(new JapeSession.TXBlock() {

						public void doWithTx() throws Exception {
							salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFCom, xmlCancelamentoRoot);
						}
					});
				} else if ((cStat == 218) || (cStat == 420)) {
					Element infProtEl = XMLUtils.SimpleXPath.selectSingleNode(consultarStatusDaNota(numeroNota),
							".//infCanc");
					cStatEl = infProtEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
					cStat = Integer.valueOf(cStatEl.getText());

					dhRecbtoNotaEl = infProtEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
					nProtEl = infProtEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
					nProt = nProtEl.getText();

					status = StatusServicoNFCom.getStatusServicoNFCom(cStat);
					if (status == 101) {
						resultCanNFe.setNroProtocolo(nProt);
						resultCanNFe.setDhRecbtoNota(dhRecbtoNota);
						hnd.execWithTX(new JapeSession.TXBlock() {

							public void doWithTx() throws Exception {
								salvarXmlAutorizacaoCancelamento(numeroNota, retCancNFCom, xmlCancelamentoRoot);
							}
						});
					}

				} else {
					// Every other status aborts with the returned xMotivo text, which is empty
					// when xMotivo is absent.
					throw new Exception(motivoCancelamento);
				}

				// The e-mail goes out only after a handled status. Its failures become report
				// warnings and are not thrown.
				enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe);
				resultCanNFe.setStatusServ(cStat);
				montaRetornoConsulta(nfComServiceReturn, "gerarCancelamentoDeNFE", relatorioServicosNfe,
						Integer.parseInt(opcaoEnvio));
				resultCanNFe.setRelatorioServNFe(relatorioServicosNfe);
				cancelamentoContext.setResultadoCancelamentoNFe(resultCanNFe);
			}
		} catch (InternetNotConnectedException ince) {
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd, BigDecimal numeroNota,
			ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) {
		this.enviarXmlCancelamentoPorEmail(hnd, numeroNota, relatorioServicosNfe, false);
	}

	public void enviarXmlCancelamentoPorEmail(JapeSession.SessionHandle hnd,
			final BigDecimal numeroNota, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, final boolean notaJaCancelada) {
		try {
			// The e-mail runs in its own transaction. Any failure is turned into a warning, and
			// the error message is included only when notaJaCancelada is true.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					enviarXmlCancelamentoPorEmail(numeroNota, notaJaCancelada);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			relatorioServicosNfe.addAviso(numeroNota,
					"Erro ao enviar e-mail de cancelamento" + (notaJaCancelada ? ": " + e.getMessage() : ""));
		}
	}

}
