package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	public interface EventosNFe {
		/**
		 * Event codes sent to the SEFAZ: 110110 correction letter, 110111 cancellation, 110140
		 * EPEC.
		 */
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal(110110);
		public static final BigDecimal CANCELAMENTO = new BigDecimal(110111);
		public static final BigDecimal EPEC = new BigDecimal(110140);
	}

	private static final String MSG_FOMATO_PARAM_SERIE_SCAN = "O valor esperado é xxx=yyy. Onde: xxx é a série da nota e yyy a série da nota para SCAN.";

	private static final String MSG_FOMATO_VERSION_NFE_UF = "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.";

	private static final String SERVICO_SCAN = "3";

	public static final String CLIENT_ID_NFE_ACIMA_TOLERANCIA = "br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia";

	public static final String JAPESESSION_INTERROMPE_PROCESSAMENTO_ENVIO_LOTE = "nfe.para.processamento.apos.envio.lote";

	private Map<String, String> sefazPorScan;

	private Map<String, String> scanPorSefaz;

	private String estadosEnviaDPEC = null;

	private final List<DocumentoEletronico> notasEnviadasDpec = new ArrayList<DocumentoEletronico>();

	private static final String XML_ROOT_TAG_NAME = "nfeProc";

	private static final String XML_PROTOCOL_TAG_NAME = "protNFe";

	private static final String NOME_INSTANCIA_ARQUIVOS_XML = "ArquivoNFe";

	private static final String NOME_COLUNA_TIPO_EMISSAO = "TPEMISNFE";

	private static final String VERSAO_DEFAULT_NFE_CONS_CAD = "2.00";

	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");

	private Map<BigDecimal, String> qrCodePorNota;

	private boolean isGerandoLote;

	/**
	 * UFs configuradas no parâmetro de uso de NF-e assíncrona.
	 */
	private Set<String> paramListUFNFeAssincrona = new HashSet<String>();

	/**
	 * Lista com números únicos de notas que estão pendentes de autorização no
	 * SEFAZ.
	 */
	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<BigDecimal>();

	private boolean paramRecalcVencAntesAprovar;

	public static ServicosNFeHelper2 build() throws Exception {
		// Instances come only from build(), which loads parameters after the private constructor
		// has created the SCAN maps.
		ServicosNFeHelper2 helper = new ServicosNFeHelper2();
		helper.dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal validacaoXml = (BigDecimal) MGECoreParameter.getParameter("mge.comercial.nfe.validacao.basica");
		// Any nonzero parameter value turns basic XML validation on.
		helper.aplicarValidacaoBasica = validacaoXml.intValue() != 0;
		helper.carregaSeriesScan();
		helper.versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		// An empty or missing version parameter falls back to "1.0" before it is reformatted.
		if (helper.versionId == null) {
			helper.versionId = "1.0";
		}
		helper.versionId = ComercialNFEUtils.modificaStrVersao(helper.versionId);
		helper.topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno"))
				.intValue();
		helper.estadosEnviaDPEC = StringUtils
				.getNullAsEmpty((String) MGECoreParameter.getParameter("ufs.envia.dpec"));
		String strParamRemoverLogo = (String) new MGECoreParameter().getParameter("REMOVLOGOSNKNFE", 4, 0);
		if ((strParamRemoverLogo != null) && ("S".equals(strParamRemoverLogo))) {
			helper.paramRemoverLogoMeldariaEmail = true;
		}
		String ufsAssinc = StringUtils
				.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.lista.uf.nfe.async"));
		// Entries are upper-cased and trimmed, so " sp,rj " yields {"SP", "RJ"}.
		if (ufsAssinc != null) {
			String[] vs = ufsAssinc.split(",");
			String[] ss = vs;
			int length = vs.length;
			for (int i = 0; i < length; i++) {
				String uf = ss[i];
				helper.paramListUFNFeAssincrona.add(uf.toUpperCase().trim());
			}
		}
		helper.paramRecalcVencAntesAprovar = MGECoreParameter
				.getParameterAsBoolean("mgecom.recalcular.vencimento.de.parcelas.vencidas.antes.da.aprovacao");
		return helper;
	}

	@Override
	protected Map<String, String> buildParams(Empresa empresa) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("xmlAssinado", "true");
		params.put("uf", empresa.uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		params.put("opcaoEnvio", "1");
		return params;
	}

	public static List<BigDecimal> apenasNotasConfirmadasNFe(List<BigDecimal> notasRemessas) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("CabecalhoNota",
				" this.NUNOTA inCollection[0] AND this.STATUSNOTA = 'L'", new Object[] { notasRemessas });
		// Keeps only notes with STATUSNOTA 'L' that are NF-e; others are dropped silently.
		Collection<DynamicVO> notasRemessasCol = dwfFacade.findByDynamicFinderAsVO(finder);
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		for (DynamicVO notaRemessaVO : notasRemessasCol) {
			if (ComercialUtils.ehNFE(notaRemessaVO)) {
				result.add(notaRemessaVO.asBigDecimal("NUNOTA"));
			}
		}
		return result;
	}

	public static int resolveVersoesNFe(Collection<BigDecimal> numerosNotas) throws Exception {
		// -1 signals that there were no notes to inspect.
		if ((numerosNotas == null) || (numerosNotas.isEmpty())) {
			return -1;
		}
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderEmpresa = new FinderWrapper("Empresa",
				"this.CODEMP IN (SELECT DISTINCT CODEMP FROM TGFCAB CAB WHERE CAB.NUNOTA inCollection[0])");
		finderEmpresa.setFinderArguments(new Object[] { numerosNotas });

		Collection<DynamicVO> empresas = dwfFacade.findByDynamicFinderAsVO(finderEmpresa);
		int empresasNaVersao2 = 0;
		int empresasNaVersao1 = 0;
		for (Iterator iterator = empresas.iterator(); iterator.hasNext();) {
			DynamicVO empresaVO = (DynamicVO) iterator.next();
			// Companies with VERSAONFE 401 or above count as version 2; all others count as
			// version 1.
			if (empresaVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 401) {
				empresasNaVersao2++;
			} else {
				empresasNaVersao1++;
			}
		}
		// One batch may not mix versions; all companies must be on the same side of 401.
		if ((empresasNaVersao2 > 0) && (empresasNaVersao1 > 0)) {
			throw new Exception(
					"Existem empresas no lote que usam versões diferentes da NF-e.\nPor favor, configure todas as empresas para utilizar a versão corrente da NF-e");
		}
		if (empresasNaVersao2 > 0) {
			return 2;
		}
		// Also reached when no company matches the notes, so an empty result still gives 1.
		return 1;
	}

	private void carregarXmlNota(DynamicVO notaVO, DocumentoEletronico nfe) throws Exception {
		DynamicVO arquivoNfeVO = notaVO.asDymamicVO(getInstanceNameArquivosXML());
		// The note must already have a non-empty stored XML; otherwise the whole load fails.
		if ((arquivoNfeVO == null) || (arquivoNfeVO.asClob("XML") == null)
				|| (arquivoNfeVO.asClob("XML").length <= 0)) {
			throw new IllegalStateException("Não foi encontrado XML para a nota " + nfe.numeroUnico);
		}
		Document nfeDoc = this.xmlIn.build(new CharArrayReader(arquivoNfeVO.asClob("XML")));
		// Detaching frees the root from its Document so it can later be placed under another
		// parent.
		nfe.xml = nfeDoc.detachRootElement();
		nfe.xmlAssinado = true;
		nfe.urlQRCode = StringUtils.getEmptyAsNull(arquivoNfeVO.asString("QRCODE"));
	}

	private void salvarXmlAutorizado(DocumentoEletronico docEletronico, Element xmlNota, Empresa empresa)
			throws Exception, PersistenceException {
		PersistentLocalEntity arquivoNFeEntity = this.dwfFacade
				.findEntityByPrimaryKey(getInstanceNameArquivosXML(), docEletronico.numeroUnico);
		DynamicVO arquivoNFeVO = (DynamicVO) arquivoNFeEntity.getValueObject();
		Element protNFe = new Element(getProtocoloTagName(), getNamespace());
		XMLUtils.setAttibuteValue(protNFe, "versao",
				getTagVersao(getProtocoloTagName(), docEletronico.codModDoc, empresa));
		// A JDOM element can have only one parent, so infProt is removed from the response before
		// moving into protNFe.
		xmlNota.detach();
		protNFe.addContent(xmlNota);
		String protocoloXml = this.xmlOut.outputString(xmlNota);
		// The stored text carries _&CR&_ and _&LF&_ markers in place of line breaks; they become
		// the platform line separator.
		protocoloXml = protocoloXml.replaceAll("(_&CR&_)|(_&LF&_)", System.getProperty("line.separator"));
		arquivoNFeVO.setProperty("XMLPROTAUTNOT", protocoloXml.toCharArray());
		Element nfeProc = new Element(getRootTagName());
		XMLUtils.setAttibuteValue(nfeProc, "versao",
				NFeUtils.getVersaoTag(getRootTagName(), docEletronico.codModDoc, empresa.versaoNFe));
		// A clone is added so the note's own element is not moved out of docEletronico.xml.
		nfeProc.addContent((Element) docEletronico.xml.clone());
		nfeProc.addContent(protNFe);
		XMLUtils.setNamespaceRecursively(nfeProc, getNamespace());
		String xmlEnvio = this.xmlOut.outputString(nfeProc).replaceAll("(_&CR&_)|(_&LF&_)",
				System.getProperty("line.separator"));
		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, docEletronico.codModDoc, empresa.versaoNFe);
		// A validation failure only records a warning; the distribution XML is saved regardless.
		try {
			SanNFe.validatorVersion().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvio), params);
		} catch (Exception e) {
			String msg = StringUtils.getEmptyAsNull(e.getMessage());
			if (msg == null) {
				msg = "[Erro interno]";
			}
			this.relatorioServicos.addAviso(docEletronico.numeroUnico,
					"Erro na validação do arquivo xml de distribuíção da nota. " + msg);
		}
		arquivoNFeVO.setProperty("XMLENVCLI", xmlEnvio.toCharArray());
		arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVO);
	}

	public Element buildXmlCartaCorrecao(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Only the latest correction letter for the note is used: the highest SEQEVENTO with
			// code 110110.
			FinderWrapper finder = new FinderWrapper("EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)",
					new Object[] { nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO });
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(finder);
			DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			DynamicVO empresaVo = (DynamicVO) cabVO.getProperty("Empresa");
			// Returns null when there is no correction event or its text is empty.
			if (eventoNfeCol.isEmpty()) {
				return null;
			}
			DynamicVO eventoVO = (DynamicVO) eventoNfeCol.iterator().next();
			char[] c = eventoVO.asClob("TEXTOCORRECAO");
			if ((c != null) && (c.length > 0)) {
				String textoCorrecao = new String(c);
				EventoCartaCorrecaoNFe eventoNFe = new EventoCartaCorrecaoNFe();
				eventoNFe.empresa = new Empresa(empresaVo);
				eventoNFe.chaveNfe = cabVO.asString("CHAVENFE");
				Element cartaElement = eventoNFe.gerarXmlEnvioEvento(textoCorrecao, cabVO.asString("NUMPROTOC"));
				return cartaElement;
			}
			return null;
		} finally {
			// The session opened above is closed on every path, including the early returns.
			JapeSession.close(hnd);
		}
	}

	private ServicosNFeHelper2() {
		this.sefazPorScan = new HashMap<String, String>();
		this.scanPorSefaz = new HashMap<String, String>();
	}

	private void carregaSeriesScan() throws Exception {
		String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
		Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);
		for (Iterator iterator = mapSeriesScan.iterator(); iterator.hasNext();) {
			String entry = (String) iterator.next();

			// Each line must read serie=serieScan; text after a second "=" is ignored.
			String[] sefazScan = entry.split("=");
			if (sefazScan.length < 2) {
				throw new Exception(
						"Parâmetro para mapeamento de série para SCAN com formato inválido.\nConteúdo do parâmetro: "
								+ paramSerie + "\n" + MSG_FOMATO_PARAM_SERIE_SCAN);
			}
			// Both directions are kept so a series can be resolved either way; a repeated key
			// keeps the last line.
			this.scanPorSefaz.put(sefazScan[0], sefazScan[1]);
			this.sefazPorScan.put(sefazScan[1], sefazScan[0]);
		}
	}

	public void adicionaContingencias(Map<BigDecimal, String> contingenciasPorEmpresa) {
		this.contingenciasSelecionadasPeloUsuario.putAll(contingenciasPorEmpresa);
	}

	@Override
	protected int carregaLotes() throws Exception {
		int lotesCarregados = 0;
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				Map<BigDecimal, LoteNFe> lotesProcessados = new HashMap<BigDecimal, LoteNFe>();
				for (DocumentoEletronico docEletronico : modeloDocumento.notas) {
					// Notes without a lot number are left out of sending.
					if (docEletronico.numeroLote == null) {
						docEletronico.enviar = false;
					} else {
						LoteNFe loteNFe = (LoteNFe) lotesProcessados.get(docEletronico.numeroLote);
						DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								docEletronico.numeroUnico);
						// The first note seen for a lot creates it and sets its emission type;
						// lots are grouped per document model.
						if (loteNFe == null) {
							DynamicVO loteVO = (DynamicVO) this.dwfFacade
									.findEntityByPrimaryKeyAsVO("LoteNotaFiscalEletronica", docEletronico.numeroLote);
							loteNFe = new LoteNFe(loteVO, docEletronico.codModDoc);
							lotesProcessados.put(loteNFe.numeroLote, loteNFe);
							modeloDocumento.lotes.add(loteNFe);
							loteNFe.opcaoEnvio = cabVO.asInt(getColumnNameTipoEmissao());
							lotesCarregados++;
						} else if (cabVO.asInt(getColumnNameTipoEmissao()) != loteNFe.opcaoEnvio) {
							throw new Exception("Notas do mesmo lote (" + docEletronico.numeroLote
									+ ") com tipos de emissão diferentes, verifique.");
						}
						loteNFe.notas.add(docEletronico);
					}
				}
			}
		}
		// Counts distinct lots created, not notes.
		return lotesCarregados;
	}

	@Override
	protected void processarCompensacao() throws Exception {
		processarCompensacoes();
	}

	private void consultarNotasQueJaForamEnviadas() throws Exception {
		for (Empresa empresa : this.empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					// Only notes with status "I" are queried at the SEFAZ by access key.
					if ("I".equals(nfe.status)) {
						DynamicVO cabVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
								nfe.numeroUnico);
						consultarStatusNotaPelaChave(empresa, cabVO);
						Element xmlRetorno = this.respostaServico.getElement();
						// The empty namespace is applied so the children can be read by plain tag
						// name.
						XMLUtils.setNamespaceRecursively(xmlRetorno, Namespace.getNamespace("", ""));
						int codigoStatus = XMLUtils.getContentChildAsBigDecimal(xmlRetorno, "cStat").intValue();
						codigoStatus = NFeUtils.StatusServicoNFe.getStatusServicoNFe(codigoStatus);
						// After mapping, -1 means the SEFAZ has no usable result, so the note is
						// sent again.
						if (codigoStatus == -1) {
							nfe.enviar = true;
						} else {
							nfe.enviar = false;
							PersistentLocalEntity notaEntity = this.dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
									nfe.numeroUnico);
							DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
							Element xmlProtocolo = xmlRetorno.getChild("protNFe").getChild("infProt");
							Timestamp dhRecebimento = parseDataRecebimento(xmlProtocolo);
							String numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
							switch (codigoStatus) {
							// 100 means authorized: the protocol and receipt time are stored and
							// the note moves to "A".
							case 100:
								notaVO.setProperty("NUMPROTOC", numeroProtocolo);
								notaVO.setProperty("DHPROTOC", dhRecebimento);
								notaVO.setProperty("STATUSNFE", "A");
								nfe.status = "A";
								salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
								notaEntity.setValueObject((EntityVO) notaVO);
								break;
							// These codes mean denied: the protocol is kept and the note moves to
							// "D".
							case 110:
							case 301:
							case 302:
							case 303:
								numeroProtocolo = XMLUtils.getContentChildAsString(xmlProtocolo, "nProt");
								notaVO.setProperty("NUMPROTOC", numeroProtocolo);
								notaVO.setProperty("DHPROTOC", dhRecebimento);
								notaVO.setProperty("STATUSNFE", "D");
								nfe.status = "D";
								// With global series, E or B stock movement and global-series
								// products, the operation type is kept; otherwise it is swapped
								// for the denied one.
								if ((NumeroSerieGlobalHelper.usaSerieGlobal())
										&& ("E-B".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) != -1)
										&& (NumeroSerieGlobalHelper.notaPossuiProdutosComSerieGlobal(notaVO))) {
									notaEntity.setValueObject((EntityVO) notaVO);
								} else {
									trocaTopDenegada(notaVO, this.dwfFacade, notaEntity);
								}
								salvarXmlAutorizado(nfe, xmlProtocolo, empresa);
								break;
							default:
								break;
							}

						}
					}
				}
			}
		}
		for (Iterator iterator = this.empresas.iterator(); iterator.hasNext();) {
			Empresa empresa = (Empresa) iterator.next();
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				empresa.notasAhEnviar = false;
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					if (nfe.enviar) {
						empresa.notasAhEnviar = true;
						break;
					}
				}
			}
		}
	}

	@Override
	protected void removeEmpresasSemNotasValidas() {
		Iterator<Empresa> ite = this.empresas.iterator();
		while (ite.hasNext()) {
			Empresa e = (Empresa) ite.next();
			// Only companies whose UF uses DPEC are considered for removal.
			if (ufUsaDpec(e.uf)) {
				for (ModeloDocumento modeloDocumento : e.modelosDocumento.values()) {
					// A company is dropped when a model in emission type 4 has no valid DPEC
					// notes, or when it has no valid notes at all.
					if (((modeloDocumento.tipoEmissao == 4) && (e.notaDpecValidas < 1)) || (e.notasValidas < 1)) {
						// Removal goes through the iterator to avoid a concurrent modification
						// while walking the list.
						ite.remove();
						// The break is required: a second remove on the same element would throw
						// IllegalStateException.
						break;
					}
				}
			}
		}
	}
}
