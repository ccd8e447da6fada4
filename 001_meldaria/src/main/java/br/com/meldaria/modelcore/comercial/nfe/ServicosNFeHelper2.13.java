package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Services for marking notes with a contingency emission type, generating EPEC, voiding number
 * ranges, and handling carta de correção events.
 */
public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	/**
	 * Holds the cStat of the last voiding response, or 0 when the response had no infInut.
	 */
	private int cStatusInutilizacao;

	public static interface EventosNFe {
		public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public static final BigDecimal EPEC = new BigDecimal("110140");
	}

	public void atualizarTipoEmissaoNotas(final Collection<BigDecimal> notas, final int tipoEmissao,
										  final boolean marcarNotas) throws Exception {

		JapeSession.SessionHandle hnd = null;
		// Only types 4 and 2 have labels here; any other tipoEmissao prints "null" in the
		// warnings.
		final Map<Integer, String> mapTipoEmissaoNFe = new HashMap<Integer, String>();
		mapTipoEmissaoNFe.put(4, "EPEC");
		mapTipoEmissaoNFe.put(2, "Danfe de Segurança");

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {
						PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						// Notes that fail validarNotaNFe, that have STATUSNFE D, A, E or P, or
						// that are on a serie accepted by ehSerieScan are skipped without a
						// warning.
						if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue()) ||
								((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1)) ||
								ehSerieScan(cabVO.asString("SERIENOTA"))) {
							continue;
						}

						// When CHAVENFE is null the checks below that compare against the key's
						// emission type are skipped.
						final ChaveNFe chaveNfe = cabVO.asString("CHAVENFE") != null ? ChaveNFe.parseChave(cabVO.asString("CHAVENFE")) : null;
						// A null TPEMISNFE reads as 0, which the checks below treat as "not
						// marked".
						final int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFE").intValue();

						if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
							relatorioServicos.addAviso(numeroNota,
									"Não é possivel " + (marcarNotas ? "marcar" : "desmarcar") + " a nota como " + mapTipoEmissaoNFe.get(tipoEmissao)
											+ ". Modelo de documento '65' inválido para essa operação.");
							continue;
						}
						else if ( (tipoEmissao == 4) &&
								(StringUtils.trim(cabVO.asString("Empresa.CGC")).length() == 11) ) {
							continue;
						}
						else if (marcarNotas) {
							// && binds tighter than ||, so marking is refused if the note already
							// has this type, or if its key was generated with a different type.
							if (tipoEmissaoNota > 0 && tipoEmissaoNota == tipoEmissao ||
									chaveNfe != null && chaveNfe.getTipoEmissao() != tipoEmissao) {
								relatorioServicos.addAviso(numeroNota,
										"Não é possivel marcar a nota como " + mapTipoEmissaoNFe.get(tipoEmissao) +
												". A nota já esta marcada como " + mapTipoEmissaoNFe.get(tipoEmissao) +
												" ou a chaveNFe foi gerada com tipo de emissão diferente de " + mapTipoEmissaoNFe.get(tipoEmissao) + ".");
								continue;
							}
						} else {
							// Unmarking is refused if the note holds another type, or if its key
							// was generated with this same type.
							if (tipoEmissaoNota > 0 && tipoEmissaoNota != tipoEmissao ||
									chaveNfe != null && chaveNfe.getTipoEmissao() == tipoEmissao) {
								relatorioServicos.addAviso(numeroNota,
										"Não é possivel retirar " + mapTipoEmissaoNFe.get(tipoEmissao) + " da nota. A nota não esta marcada como " + mapTipoEmissaoNFe.get(tipoEmissao)+
												" ou a chaveNFe foi gerada com tipo de emissão " + mapTipoEmissaoNFe.get(tipoEmissao) + ".");
								continue;
							}
						}

						// Unmarking stores null, not 0.
						cabVO.setProperty("TPEMISNFE", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * 1 - Consultar documentos eletronicos (Para pegar automaticamente as
	 * empresas) 2 - Gerar XMLs das notas 3 - Numerar as notas 4 - Assinar as
	 * notas 5 - Gerar lotes 6 - Enviar lotes 7 - Solicitar impressões
	 */
	public void gerarDPEC(Collection<BigDecimal> numerosNotas) throws Exception {
		// Every note loaded here is then forced to emission type 4 before the XML is built.
		carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
		for (Empresa empresa : empresas) {
			RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				modeloDocumento.tipoEmissao = 4;
			}
		}

		try {
			japeSession = JapeSession.open();
			japeSession.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					// The XMLs are generated in their own transaction. The later steps must run in
					// this order: validate, number, sign, batch, send.
					gerarXmlNotas(true);
				}
			});
			if (aplicarValidacaoBasica) {
				validarXmlsNotas();
				// Companies left with no valid notes are dropped so the later steps do not process
				// them.
				removeEmpresasSemNotasValidas();
			}
			numerarNotas();
			assinarXmlsNotas();
			gerarLotes();
			enviarLotes();
			japeSession.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					solicitaImpressoes();
				}
			});
		} finally {
			// japeSession is a field, so the same session serves both transaction blocks and is
			// closed here.
			JapeSession.close(japeSession);
		}
	}

	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {
		inutilizarNumeracaoNFe(inutilizacaoNFE);
	}

	public void inutilizarNumeracaoNFe(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception {
		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				new Object[]{inutilizacaoNFE.getCodEmp()});
		Empresa empresa = new Empresa(empresaVO);
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
		empresas.add(empresa);

		// The request is rejected if any number in the range is already voided for the same
		// company, serie, date and model.
		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");

		finder.setFinderArguments(new Object[]{inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(),
				inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo()});

		Collection<?> notas = dwfFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04913", new Exception(
					"No intervalo para inutilização já existem números de notas inutilizados!"));
		}

		// Recuperando o CNPJ da empresa ...
		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		// Companies whose CGC has 11 digits are refused before any XML is built.
		if (cpfCnpj.length() == 11) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04914", new Exception(
					"A SEFAZ ainda não aceita inutilização de numeração de notas para empresa do tipo \"Pessoa Física\"."));
		}

		String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

		// The Id is cUF(2) + year(2) + CGC + model(2) + serie(3) + start(9) + end(9). With a
		// 14-digit CNPJ that is 41 characters, and serie 1 with start 10 gives "001" and
		// "000000010". CGC is taken untrimmed here, unlike cpfCnpj.
		StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(ano2digitos);
		chaveInutilizacao.append(empresaVO.asString("CGC"));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

		Element inutNFe = new Element("inutNFe");
		XMLUtils.setAttibuteValue(inutNFe, "versao",
				NFeUtils.getVersaoTag("inutNFe", Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe));
		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
		XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		if (cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(infInut, "CPF", cpfCnpj);
		} else {
			XMLUtils.addContentElement(infInut, "CNPJ", cpfCnpj);
		}
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
		XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFE.getNuIni()));
		XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFE.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));

		inutNFe.addContent(infInut);
		XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE);

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe);

		// Stays 0 when the model is not numeric.
		int modeloDocumento = 0;
		try {
			modeloDocumento = Integer.parseInt(inutilizacaoNFE.getModelo());
		} catch (Exception e) {
		}
		int tipoEmissao = Integer.parseInt(getOpcaoEnvio(inutilizacaoNFE.getSerieNota(), cpfCnpj, modeloDocumento));

		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");

		try {
			respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);
			Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE);
			// Reset so a response without infInut does not keep the status of an earlier call.
			this.cStatusInutilizacao = 0;
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
				this.cStatusInutilizacao = Integer.valueOf(cStatEl.getText());
				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					// The standard date format is tried first. If it yields empty, the EPEC format
					// is tried.
					strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					// Verifica se o formato da data de Disponibilização do
					// Protocolo de Autorização está no formato da EPEC
					if (StringUtils.isEmpty(strDhRecbtoNota)) {
						strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRecbtoNotaEl.getText());
					}
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}
				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText());
				}
				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText());
				}
				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}
				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText());
				}

				// Only cStat 102 creates voiding rows. The range, serie and model come from the
				// response, not the request.
				if (cStatusInutilizacao == 102) {
					for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						// Each number is created on its own. A failure is printed, and the
						// remaining numbers are still created.
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade
									.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
							igException.printStackTrace();
						}
					}
				}
				// The result report is filled only when the response carried infInut.
				montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", relatorioServicos,
						tipoEmissao);
			}
		} catch (InternetNotConnectedException ince) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04915", new Exception(
					"Não foi possível obter conexão com a internet"));
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Messages containing "cvc-" are re-raised as a registered error that keeps the
			// original cause. Other messages are rethrown unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04916", new Exception(erros));
				ex.initCause(ixmle.getCause());
				throw ex;
			} else {
				throw ixmle;
			}
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}

	}

	public String getTextoCartaCorrecao(BigDecimal nuNota) throws Exception {

		JapeSession.SessionHandle hnd = null;
		String texto = null;

		try {
			hnd = JapeSession.open();
			DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
			// Only notes with STATUSNFE "A" may have correction text.
			if (!"A".equals(cabVo.asString("STATUSNFE"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04917", new MGEModelException(
						"O envio de carta de correção só é permitido para notas aprovadas !"));
			}

			// Takes the correction event with the highest SEQEVENTO for this note.
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)",
					new Object[]{nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO}));
			if (!eventoNfeCol.isEmpty()) {
				DynamicVO eventoVo = eventoNfeCol.iterator().next();
				char[] c = eventoVo.asClob("TEXTOCORRECAO");
				// Returns null when there is no event, or when the text is null or empty.
				if (c != null && c.length > 0) {
					texto = new String(c);
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return "";
		} finally {
			JapeSession.close(hnd);
		}

		return texto;

	}

	/**
	 * Only carta de correção events flagged PROCESSADO = 'S' count. Other event codes are ignored.
	 */
	public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		boolean ret = false;

		try {
			hnd = JapeSession.open();
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"EventoNotaFiscalEletronica",
					"this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[]{nuNota,
					EventosNFe.CARTA_CORREACAO}));
			ret = !eventoNfeCol.isEmpty();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return ret;
	}

	public void enviarCartaCorrecao(BigDecimal nuNota, String texto) throws Exception {
		validarLicencaDeUso();
		EventoCartaCorrecaoNFe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoNFe();
		eventoCartaCorrecaoNFe.enviar(nuNota, texto);
	}

	public static void gerarLoteNFeVersao2(Collection<BigDecimal> numerosNotas) throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<BigDecimal>();
		// Only notes that confirmarNotas adds to numeroNotasConfirmadas go into batches.
		BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);
		RelatorioServicosNfe relatorioServico = null;
		if (!numeroNotasConfirmadas.isEmpty()) {

			ServicosNFeHelper2 nfeHelper = build();
			nfeHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
			nfeHelper.gerarLotes(numeroNotasConfirmadas);
			relatorioServico = nfeHelper.getRelatorioServicos();
		} else {
			// With no confirmed notes, an empty report is still passed to montaResultado together
			// with dadosBarramento.
			relatorioServico = new RelatorioServicosNfe();
		}
		ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
	}
}
