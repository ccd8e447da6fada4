package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFComHelper extends DocumentoEletronicoHelper{

	public static interface EventosNFCom {
		/**
		 * Event code that possuiEventoProcessado searches for.
		 */
		public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
	}

	private Set<String> paramListUFAceitaInutilizacaoNFePessoaFisica = new HashSet<>();

	private int cStatusInutilizacao;

	/**
	 * Takes the pending-return TOP from the note's operation type, falling back to the global
	 * parameter. 0 means unset at both levels. Only the first matching operation type is
	 * validated.
	 */
	private DynamicVO buscaTopPendenteDeRetornoValidando(final DynamicVO notaVO) throws Exception {

		topPendenteDeRetorno = notaVO.asInt("TipoOperacao.CODTIPOPERPENRET");

		if (topPendenteDeRetorno == 0) {
			topPendenteDeRetorno = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
			if (topPendenteDeRetorno == 0) {
				throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET deve ter uma TOP informada.");
			}
		}

		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
				BigDecimal.valueOf(topPendenteDeRetorno));
		Collection<DynamicVO> tipoOperacoes = dwfFacade.findByDynamicFinderAsVO(finder);
		if (tipoOperacoes.isEmpty()) {
			throw new Exception("Nota Aguardando Autoriz. Parâmetro TOPNFEPENRET não é uma TOP válida.");
		}
		DynamicVO tipoOperacaoVO = tipoOperacoes.iterator().next();

		return validaTopDenegadaPendenteRetorno(tipoOperacaoVO, 0);
	}

	public void atualizarTipoEmissaoNotas(final Collection<BigDecimal> notas, final int tipoEmissao, final boolean marcarNotas) throws Exception {

		JapeSession.SessionHandle hnd = null;
		Map<Integer, String> mapTipoEmissaoNFCom = new HashMap<>();

		try {
			hnd = JapeSession.open();
			// All updates share one transaction. A skipped note only adds a warning, but an
			// exception from any note rolls back every update.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					for (BigDecimal numeroNota : notas) {

						PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
								numeroNota);
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

						// Notes are skipped silently when validation fails, when the series is a
						// scan series, or when STATUSNFCOM is a substring of "D-A-E-P", such as D,
						// A, E or P.
						if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue())
								|| (cabVO.asString("STATUSNFCOM") != null
								&& "D-A-E-P".indexOf(cabVO.asString("STATUSNFCOM")) > -1)
								|| ehSerieScan(cabVO.asString("SERIENOTA"))) {
							continue;
						}

						ChaveNFCom chaveNfCom = cabVO.asString("CHAVENFCOM") != null? ChaveNFCom.parseChave(cabVO.asString("CHAVENFCOM")):null;
						int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFCOM").intValue();

						if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO)) {
							relatorioServicos.addAviso(numeroNota, "Não é possivel " + (marcarNotas ? "marcar" : "desmarcar") + " a nota como " + mapTipoEmissaoNFCom.get(tipoEmissao) + ". Modelo de documento '65' inválido para essa operação.");
							continue;
						} else if (marcarNotas) {
							// && binds tighter than ||. Marking is refused if the note already
							// carries this type, or if its key was built with another emission
							// type.
							if (tipoEmissaoNota > 0 && tipoEmissaoNota == tipoEmissao
									|| (chaveNfCom != null && chaveNfCom.getTipoEmissao() != tipoEmissao)) {
								relatorioServicos.addAviso(numeroNota, "Não é possivel marcar a nota como " + mapTipoEmissaoNFCom.get(tipoEmissao) + ". A nota já esta marcada como " + mapTipoEmissaoNFCom.get(tipoEmissao) + " ou a chaveNFCom foi gerada com tipo de emissão diferente de " + mapTipoEmissaoNFCom.get(tipoEmissao) + ".");
								continue;
							}
						} else {
							// Unmarking is refused if the note carries a different type, or if its
							// key was built with this type, since the key keeps the type it was
							// generated with.
							if ((tipoEmissaoNota > 0 && tipoEmissaoNota != tipoEmissao)
									|| (chaveNfCom != null && chaveNfCom.getTipoEmissao() == tipoEmissao)) {
								relatorioServicos.addAviso(numeroNota, "Não é possivel retirar " + mapTipoEmissaoNFCom.get(tipoEmissao) + " da nota. A nota não esta marcada como " + mapTipoEmissaoNFCom.get(tipoEmissao) + " ou a chaveNFCom foi gerada com tipo de emissão " + mapTipoEmissaoNFCom.get(tipoEmissao) + ".");
								continue;
							}
						}

						// Unmarking stores null, not zero. asBigDecimalOrZero reads that back as
						// 0, which counts as unmarked.
						cabVO.setProperty("TPEMISNFCOM", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);
						cabNotaEntity.setValueObject((EntityVO) cabVO);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Intentionally empty. NFCom ranges go through inutilizarNumeracaoNFCom.
	 */
	@Override
	public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizaNFE) throws Exception {
	}

	/**
	 * Forces one note per lot for this company before the request is sent.
	 */
	public void inutilizarNumeracaoNFCom(InutilizaNFCom inutilizacaoNFCom) throws Exception {
		DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { inutilizacaoNFCom.getCodEmp() });

		Empresa empresa = new Empresa(empresaVO);
		empresa.maximoNotasPorLote = 1;

		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		this.empresas.add(empresa);

		FinderWrapper finder = new FinderWrapper("InutilizacaoNFE",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
				inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(), inutilizacaoNFCom.getDataMov(),
				inutilizacaoNFCom.getModelo() });

		// The whole range is refused if any number in it is already recorded for the same company,
		// series, date and model.
		Collection<?> notas = this.dwfFacade.findByDynamicFinder(finder);
		if (!notas.isEmpty()) {
			throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");
		}

		// The range is refused while any note in it with TPEMISNFCOM = 2 has a protocol time after
		// the moment computed from now.
		finder = new FinderWrapper("CabecalhoNota",
				"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOCNOTA = ? AND TPEMISNFCOM = 2 AND DHPROTOC > ?");
		finder.setFinderArguments(new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
				inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(), inutilizacaoNFCom.getDataMov(),
				inutilizacaoNFCom.getModelo(), new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -1, 5)) });

		notas = this.dwfFacade.findByDynamicFinderAsVO(finder);
		if (!notas.isEmpty()) {
			throw new Exception("Inutilização indisponível.\n\nNFCe ainda no prazo de 24h contados da geração do documento.");
		}

		String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();
		String empresaUF = empresa.uf.toUpperCase();

		// An 11-digit document is a CPF. It is accepted only when the company's UF, upper-cased,
		// is in the accepted set.
		if ((cpfCnpj.length() == 11) && (!this.paramListUFAceitaInutilizacaoNFePessoaFisica.contains(empresaUF))) {
			StringBuilder sbMessage = new StringBuilder();
			sbMessage.append("A SEFAZ do estado " + empresaUF
					+ " ainda não aceita inutilização de numeração de notas para empresa do tipo \"Pessoa Física\".");
			sbMessage.append(
					"\nSe a SEFAZ passou a aceitar, informe a sigla do estado no parâmetro UFACEINUTNFECPF (UF's aceitam inutilização NF-e de pessoa física) para enviar a tag de CPF no XML da Inutilização da NF-e.");
			throw new Exception(sbMessage.toString());
		}

		// The Id key is 41 digits: UF (2) + year (2) + CNPJ/CPF (14) + model (2) + series (3) +
		// first number (9) + last number (9). For example, series 1 becomes "001" and number 15
		// becomes "000000015".
		String ano2digitos = this.anoFormat.format(inutilizacaoNFCom.getDataMov());
		StringBuilder chaveInutilizacao = new StringBuilder();
		chaveInutilizacao
				.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
		chaveInutilizacao.append(ano2digitos);
		// An 11-digit CPF is zero-padded to 14 here, but the CPF/CNPJ tag below carries it
		// unpadded.
		chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asString("CGC"), 14));
		chaveInutilizacao
				.append(StringUtils.stringZero(inutilizacaoNFCom.getModelo(), 2));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getSerieNota(), 3));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getNuIni(), 9));
		chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFCom.getNuFin(), 9));

		Element inutNFe = new Element("inutNFe");
		XMLUtils.setAttibuteValue(inutNFe, "versao", NFComUtils.getVersaoTag());
		Element infInut = new Element("infInut");
		XMLUtils.setAttibuteValue(infInut, "Id", "ID" + chaveInutilizacao.toString());
		String tpAmbNfe = empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM");
		XMLUtils.addContentElement(infInut, "tpAmb", tpAmbNfe);
		XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
		XMLUtils.addContentElement(infInut, "cUF",
				empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(infInut, "ano", ano2digitos);
		if (cpfCnpj.length() == 11) {
			XMLUtils.addContentElement(infInut, "CPF", cpfCnpj);
		} else {
			XMLUtils.addContentElement(infInut, "CNPJ", cpfCnpj);
		}
		XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFCom.getModelo(), 2));
		XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFCom.getSerieNota());
		XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFCom.getNuIni()));
		XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFCom.getNuFin()));
		XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFCom.getJustificativa()));

		inutNFe.addContent(infInut);

		// This is applied after the whole tree is built, so that every child element gets the
		// NFCom namespace.
		XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE_NFCOM);

		Map<String, String> params = buildParams(empresa);
		addCustomParams(params, Integer.parseInt(inutilizacaoNFCom.getModelo()), empresa.versaoNFe);
		int modeloDocumento = 0;
		try {
			modeloDocumento = Integer.parseInt(inutilizacaoNFCom.getModelo());
		} catch (Exception e) {
		}
		int tipoEmissao = Integer.parseInt(
				getOpcaoEnvio(inutilizacaoNFCom.getSerieNota(), cpfCnpj, modeloDocumento));
		params.put("opcaoEnvio", String.valueOf(tipoEmissao));
		params.remove("xmlAssinado");
		try {
			respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);
			Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE_NFCOM);
			// Reset so that a response without infInut does not leave a status from an earlier
			// call.
			this.cStatusInutilizacao = 0;
			if (infInutEl != null) {
				Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE_NFCOM);
				this.cStatusInutilizacao = Integer.valueOf(cStatEl.getText()).intValue();
				Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE_NFCOM);
				String strDhRecbtoNota = "";
				Timestamp dhRecbtoNota = null;
				if (dhRecbtoNotaEl != null) {
					strDhRecbtoNota = ComercialNFEUtils
							.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());
					if (StringUtils.isEmpty(strDhRecbtoNota)) {

					}
					dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
				}

				// Missing response elements leave these numbers at 0 and the strings empty.
				Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE_NFCOM);
				int nNFIni = 0;
				if (nNFInitEl != null) {
					nNFIni = Integer.valueOf(nNFInitEl.getText()).intValue();
				}
				Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE_NFCOM);
				int nNFFin = 0;
				if (nNFFinEl != null) {
					nNFFin = Integer.valueOf(nNFFinEl.getText()).intValue();
				}
				Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE_NFCOM);
				String nProt = "";
				if (nProtEl != null) {
					nProt = nProtEl.getText();
				}
				Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE_NFCOM);
				String serie = "";
				if (serieEl != null) {
					serie = serieEl.getText();
				}
				Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE_NFCOM);
				int mod = 0;
				if (modEl != null) {
					mod = Integer.valueOf(modEl.getText()).intValue();
				}
				int notaInutilizada;

				// Rows are written only when cStat is 102, and for the range, series and model
				// echoed in the response rather than the request. A failed insert is printed and
				// skipped, so the range can end up partly recorded.
				if (this.cStatusInutilizacao == 102) {
					for (notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++) {
						try {
							DynamicVO inutilizacaoNfeVO = (DynamicVO) this.dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
							inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
							inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFCom.getCodEmp());
							inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
							inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
							inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFCom.getDataMov());
							inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFCom.getJustificativa());
							inutilizacaoNfeVO.setProperty("NUMPROTOCNFCOM", nProt);
							inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
							inutilizacaoNfeVO.setProperty("TPAMBNFE", tpAmbNfe);
							this.dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
						} catch (Exception igException) {
							igException.printStackTrace();
						}
					}
				}
				this.montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", this.relatorioServicos, tipoEmissao);

				// The warning goes under key zero. It replaces any warning already stored there.
				if (respostaServico.isResultadoCacheado()) {
					this.relatorioServicos.avisos.put(BigDecimal.ZERO,
							String.format(
									"Devido ao intervalo entre as inutilizações realizadas com as mesmas informações ser muito curto, o resultado da inutilização foi considerado o mesmo da última inutilização realizada para essas informações.\nA SEFAZ permite apenas %d inutilizações a cada %d minutos, se as informações da inutilização forem as mesmas.",
									new Object[] { Integer.valueOf(respostaServico
											.getConfiguracaoPrevencaoUsoIndevido()
											.getConfiguracoesConsultasPorPeriodo()
											.getMaxConsultasPeriodo()),
											Integer.valueOf(respostaServico.getConfiguracaoPrevencaoUsoIndevido()
													.getConfiguracoesConsultasPorPeriodo()
													.getPeriodoEmMinutos()) }));
				}
				// This runs whenever the response has infInut, whatever its cStat. It deletes the
				// range's headers that have TPEMISNFCOM = 2, using the request's values.
				finder = new FinderWrapper("CabecalhoNota",
						"this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOCNOTA = ? AND TPEMISNFCOM = 2");
				finder.setFinderArguments(
						new Object[] { inutilizacaoNFCom.getNuIni(), inutilizacaoNFCom.getNuFin(),
								inutilizacaoNFCom.getCodEmp(), inutilizacaoNFCom.getSerieNota(),
								inutilizacaoNFCom.getDataMov(), inutilizacaoNFCom.getModelo() });
				this.dwfFacade.removeByCriteria(finder);
			}
		} catch (InternetNotConnectedException ince) {
			// The original exception is not attached to this message.
			throw new Exception("Não foi possível obter conexão com a internet");
		} catch (InvalidXMLException ixmle) {
			String erros = analisaErros(ixmle.getMessage());
			// Schema errors ("cvc-") are rethrown with the analysed message and the original
			// cause. Other XML errors propagate unchanged.
			if (erros.indexOf("cvc-") > -1) {
				Exception ex = new Exception(erros);
				ex.initCause(ixmle.getCause());
				throw ex;
			}
			throw ixmle;
		} catch (SanNFeException snfeex) {
			throw snfeex;
		} catch (Exception e) {
			throw e;
		}
	}

	public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		boolean ret = false;

		try {
			hnd = JapeSession.open();
			// Only processed cancellation events count. Unprocessed ones return false.
			Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[]{nuNota, EventosNFCom.CANCELAMENTO}));
			ret = !eventoNfeCol.isEmpty();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return ret;
	}
}
