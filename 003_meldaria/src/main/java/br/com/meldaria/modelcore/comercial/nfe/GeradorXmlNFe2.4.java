package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.jdom.Element;

/*
 * Builds the XML of an NF-e: the identification block (ide), the referenced
 * origin documents and the issuer block (emit).
 */
public class GeradorXmlNFe2 {

	private static final DateFormat yyMMFormat = new SimpleDateFormat("yyMM");
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat yyyyMMddTHHmmssZZHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private int paramCODPAISBRASIL;
	private boolean paramIMPHRSAIDADANFE;
	private String paramVersaoSistema;
	private Collection paramCfopDevolucao;

	private NativeSql queryNOTAORIG;
	private NativeSql queContingenciaNota;

	private ResultSet rsetTGFCAB;

	private DynamicVO tipoOperacaoVO;
	private DynamicVO tipoNegociacaoVO;
	private DynamicVO empresaVO;

	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;

	private boolean homologacao;
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;

	private Collection<BigDecimal> numNotaNFEOrigem;

	private Timestamp dhEmiss;

	private String fusoEmissEpec;


	private int versaoNFe;
	
	/**
	 * Builds the ide block. It reads the current row of rsetTGFCAB and the TOP, negotiation and
	 * company VOs, which must all be set beforehand.
	 */
	private void addIdeTo(Element infNfe, ChaveNFe chaveNfe) throws Exception {
		boolean ehNfeEstorno = ("S".equals(this.tipoOperacaoVO.asString("NFEESTORNO")));
		String finalidade = NFeUtils.finalidadeEmissaoNFe(this.rsetTGFCAB.getBigDecimal("NUNOTA"),
				this.tipoOperacaoVO.asString("TIPMOV"), this.tipoOperacaoVO.asString("NFE"), ehNfeEstorno,
				this.ehVersaoNFe3, this.paramCfopDevolucao, this.jdbc);

		Element ide = new Element("ide");
		XMLUtils.addContentElement(ide, "cUF", this.empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ide, "cNF", chaveNfe.getNumeroAleatorio());
		XMLUtils.addContentElement(ide, "natOp", "");

		// indPag is written only when versaoNFe is below 600.
		if (this.versaoNFe<600) {
			String formaPagamento = ComercialUtils.getIndicadorPagamento(this.tipoOperacaoVO.asInt("ATUALFIN"),
					this.rsetTGFCAB.getInt("CODTIPVENDA"), 0, 0,
					this.tipoNegociacaoVO.asString("SUBTIPOVENDA"));
			XMLUtils.addContentElement(ide, "indPag", formaPagamento);
		}
		XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(this.tipoOperacaoVO.asInt("CODMODDOC")));
		XMLUtils.addContentElement(ide, "serie", NFeUtils.validaSerie(this.rsetTGFCAB.getString("SERIENOTA")));
		XMLUtils.addContentElement(ide, "nNF", chaveNfe.getNumeroNota());

		String dhEmissCalculado = null;

		if (this.ehVersaoNFe3) {
			if (this.dhEmiss != null) {
				String uf = this.empresaVO.asString("Cidade.UnidadeFederativa.UF");

				// An EPEC time zone, when set, overrides the zone derived from the company's UF.
				if (this.fusoEmissEpec != null) {

					dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(this.dhEmiss) + this.fusoEmissEpec;
				} else {

					dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(this.dhEmiss)
							+ NfeTimeZone.getInstance().getTimeZoneByUf(uf);
				}

				XMLUtils.addContentElement(ide, "dhEmi", dhEmissCalculado);
			} else {
				XMLUtils.addContentElement(ide, "dhEmi",
						buildDataHoraTimeZone(this.rsetTGFCAB.getTimestamp("DTNEG")));
			}
		} else {
			XMLUtils.addContentElement(ide, "dEmi",
					yyyyMMddHifenFormat.format(this.rsetTGFCAB.getTimestamp("DTNEG")));
		}

		boolean imprimirNFeSemDtEntSaida = "S".equals(this.tipoOperacaoVO.asString("NFESEMDTENTSAI"));

		Timestamp dataEntradaSaida = this.rsetTGFCAB.getTimestamp("DTENTSAI");

		if (this.ehVersaoNFe3) {
			// dhSaiEnt is omitted for NFC-e, when the TOP sets NFESEMDTENTSAI to S, or when
			// DTENTSAI is null.
			if ((!this.ehNFCe) && (!imprimirNFeSemDtEntSaida) && (dataEntradaSaida != null)) {
				Timestamp hrEntSai = this.rsetTGFCAB.getTimestamp("HRENTSAI");
				String dhSaiEntCalculado = null;

				if (hrEntSai != null) {
					dhSaiEntCalculado = buildDataHoraTimeZone(dataEntradaSaida, hrEntSai);
				} else {
					dhSaiEntCalculado = buildDataHoraTimeZone(dataEntradaSaida);
				}

				if (StringUtils.isEmpty(dhEmissCalculado)) {
					XMLUtils.addContentElement(ide, "dhSaiEnt", dhSaiEntCalculado);
				} else {
					// remove o ':' do fuso para que o formato com 'Z' consiga interpretar a data
					Date dhEmiss = yyyyMMddTHHmmssZZHifenFormat.parse(dhEmissCalculado.substring(0,
							dhEmissCalculado.length() - 3)
							+ dhEmissCalculado.substring(dhEmissCalculado.length() - 2));
					// The same reshaping as above, so that an offset ending in "-03:00" is parsed
					// as "-0300".
					Date dhSaiEnt = yyyyMMddTHHmmssZZHifenFormat.parse(dhSaiEntCalculado.substring(0,
							dhSaiEntCalculado.length() - 3)
							+ dhSaiEntCalculado.substring(dhSaiEntCalculado.length() - 2));
					// A departure/entry earlier than the emission is replaced by the emission
					// value, so dhSaiEnt is never before dhEmi. This check only runs when dhEmi
					// came from dhEmiss; when dhEmi was built from DTNEG, dhEmissCalculado stays
					// null and dhSaiEnt goes out unchanged.
					if (dhSaiEnt.getTime() < dhEmiss.getTime()) {
						dhSaiEntCalculado = dhEmissCalculado;
					}
					XMLUtils.addContentElement(ide, "dhSaiEnt", dhSaiEntCalculado);
				}
			}
		} else if ((!imprimirNFeSemDtEntSaida) && (dataEntradaSaida != null)) {
			XMLUtils.addContentElement(ide, "dSaiEnt", yyyyMMddHifenFormat.format(dataEntradaSaida));

			if (this.paramIMPHRSAIDADANFE) {
				Timestamp horaEntradaSaida = this.rsetTGFCAB.getTimestamp("HRENTSAI");
				if (horaEntradaSaida != null) {
					XMLUtils.addContentElement(ide, "hSaiEnt", HHmmssFormat.format(horaEntradaSaida));
				}
			}
		}

		// Operations with ATUALLIVFIS = E are entries (0). Anything else, null included, is an
		// exit (1).
		XMLUtils.addContentElement(ide, "tpNF", "E".equals(this.tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		if (this.ehVersaoNFe3) {
			XMLUtils.addContentElement(ide, "idDest", "");
		}

		XMLUtils.addContentElement(ide, "cMunFG", this.empresaVO.asInt("Cidade.CODMUNFIS"));

		// Version 2 places NFref right after cMunFG, while version 3 places it after the
		// contingency fields. The call order sets the element order inside ide.
		if (!this.ehVersaoNFe3) {
			addNFeDeOrigem(ide, finalidade);
		}

		if (this.ehNFCe) {
			XMLUtils.addContentElement(ide, "tpImp", "4");
		} else {
			String impressaoDanfe = this.empresaVO.asString("EmpresaFinanceiro.TIPODANFE");
			XMLUtils.addContentElement(ide, "tpImp", "P".equals(impressaoDanfe) ? "2" : "1");
		}

		int tipoEmissaoNfe = chaveNfe.getTipoEmissao();
		XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoNfe);

		XMLUtils.addContentElement(ide, "cDV", chaveNfe.getDigitoVerificador());

		XMLUtils.addContentElement(ide, "tpAmb",
				StringUtils.getNullAsEmpty(this.empresaVO.asString("EmpresaFinanceiro.NFE")));

		XMLUtils.addContentElement(ide, "finNFe", finalidade);

		if (this.ehVersaoNFe3) {
			String indFinal = getIndConsumidorFinal();
			XMLUtils.addContentElement(ide, "indFinal", indFinal);

			String indPres = this.rsetTGFCAB.getString("INDPRESNFCE");
			
			// When INDPRESNFCE is null, the value defaults to 9, or to 1 for NFC-e.
			if (indPres == null) {
				indPres = "9";

				if (this.ehNFCe) {
					indPres = "1";
				}
			}
			XMLUtils.addContentElement(ide, "indPres", indPres);
		}

		XMLUtils.addContentElement(ide, "procEmi", "0");
		XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);

		ResultSet rsetContingencia;
		// Only emission types 2, 3, 4, 6, 7 and 9 get dhCont and xJust. Types such as 1 or 5 skip
		// the whole block.
		if ("2-3-4-6-7-9".indexOf(String.valueOf(tipoEmissaoNfe)) > -1) {
			this.queContingenciaNota.setNamedParameter("NUNOTA", Integer.valueOf(this.rsetTGFCAB.getInt("NUNOTA")));
			this.queContingenciaNota.setNamedParameter("TPEMISNFE", Integer.valueOf(tipoEmissaoNfe));
			rsetContingencia = null;
			try {
				rsetContingencia = this.queContingenciaNota.executeQuery();

				Timestamp dataContingencia = null;
				String justificativa = null;
				// A stored contingency row supplies the opening time, falling back to now, and its
				// justification. Without a row, now and a fixed text per emission type are used.
				if (rsetContingencia.next()) {
					dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
					if (dataContingencia == null) {
						dataContingencia = TimeUtils.getNow();
					}
					justificativa = rsetContingencia.getString("JUSTIFICATIVA");
				} else {
					dataContingencia = TimeUtils.getNow();
					switch (tipoEmissaoNfe) {
					case 2:
						justificativa = "Contingência em Danfe de Segurança em decorrência de problemas técnicos.";
						break;
					case 3:
						justificativa = "Contingência SCAN em decorrência de problemas técnicos.";
						break;
					case 4:
						justificativa = "Contingência EPEC em decorrência de problemas técnicos.";
						break;
					case 6:
						justificativa = "Contingência SVC-AN em decorrência de problemas técnicos.";
						break;
					case 7:
						justificativa = "Contingência SVC-RS em decorrência de problemas técnicos.";
						break;
					case 9:
						justificativa = "Contingência off-line da NFC-e em decorrência de problemas técnicos.";
						break;
					// This throws for any type that passes the filter above but has no case here.
					default:
						throw new IllegalArgumentException("Tipo de emissão inválida!");
					}
				}
				String dhConti = null;
				if (this.ehVersaoNFe3) {
					dhConti = buildDataHoraTimeZone(dataContingencia);
				} else {
					// Version 2 writes dhCont without a time zone offset.
					dhConti = yyyyMMddHifenFormat.format(dataContingencia) + "T"
							+ HHmmssFormat.format(dataContingencia);
				}
				XMLUtils.addContentElement(ide, "dhCont", dhConti);

				String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);
				XMLUtils.addContentElement(ide, "xJust", xJust);
			} finally {
				JdbcUtils.closeResultSet(rsetContingencia);
			}
		}

		if (this.ehVersaoNFe3) {
			addNFeDeOrigem(ide, finalidade);
		}

		infNfe.addContent(ide);
	}

	/**
	 * Appends one NFref to ide for each origin note that yields a reference, and records its
	 * number in numNotaNFEOrigem.
	 */
	private void addNFeDeOrigem(Element ide, String finalidade) throws Exception {
		boolean topExigeOrigem = ("S".equals(this.tipoOperacaoVO.asString("REFNFE")));
		boolean finalidadeDevolucao = "4".equals(finalidade);

		// Returns early unless the TOP requires an origin (REFNFE = S). The exception is version 3
		// with finalidade 4, which also looks up origins.
		if ((!topExigeOrigem) && ((!this.ehVersaoNFe3) || (!finalidadeDevolucao)))
			return;
		ResultSet rsNotaOrig;
		rsNotaOrig = null;
		int qtdNotasOrigem = 0;
		try {
			this.queryNOTAORIG.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsNotaOrig = this.queryNOTAORIG.executeQuery();

			while (rsNotaOrig.next()) {
				// The counter includes rows that end up producing no NFref, so those rows also
				// count toward the limit.
				if (qtdNotasOrigem > 499) {
					throw new Exception("O limite máximo de notas a serem referenciadas em uma nota de devolução é de 499.");
				}

				DynamicVO topVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
						new Object[] { rsNotaOrig.getBigDecimal("CODTIPOPER"), rsNotaOrig.getTimestamp("DHTIPOPER") });

				String modeloDocumento;
				// A CODMODDOCNOTA of zero means the origin note has no model of its own, so the
				// model of its TOP is used instead.
				if (rsNotaOrig.getInt("CODMODDOCNOTA") == 0) {
					modeloDocumento = ComercialNFEUtils
							.getCodModDocGov(topVO.asInt("CODMODDOC"));
				} else
					modeloDocumento = ComercialNFEUtils
							.getCodModDocGov(rsNotaOrig.getInt("CODMODDOCNOTA"));

				Element refNFEl = null;

				// The access key is referenced directly only when it is present and the origin is
				// model 59, an NF-e by its TOP, or a third-party NF-e. Otherwise the reference is
				// built from partner or company data.
				if ((StringUtils.isNotEmpty(rsNotaOrig.getString("CHAVENFE")))
						&& ((String.valueOf(59).equals(modeloDocumento)) || (NFeUtils.ehNFeNaTop(topVO))
						|| (NFeUtils.ehNFeDeTerceiro(topVO.asString("NFE"),
						rsNotaOrig.getBigDecimal("CODMODDOCNOTA"))))) {
					refNFEl = new Element("refNFe");
					refNFEl.setText(rsNotaOrig.getString("CHAVENFE"));
				} else {
					DynamicVO parcVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
							rsNotaOrig.getBigDecimal("CODPARC"));

					String classificacaoICMS = NFeUtils.getClassificacaoICMS(
							parcVO.asString("CLASSIFICMS"), topVO.asString("CLASSIFICMS"));

					// A rural producer with model 04 or 1B gets refNFP.
					if (("P".equals(classificacaoICMS)) && ("04-1B".indexOf(modeloDocumento) > -1)) {
						refNFEl = gerarNFeRef(parcVO, rsNotaOrig.getBigDecimal("NUMNOTA"),
								classificacaoICMS, modeloDocumento, rsNotaOrig.getTimestamp("DTNEG"),
								rsNotaOrig.getString("SERIENOTA"), true, false);
					} else if (NFeUtils.ehCupomFiscal(rsNotaOrig.getString("SERIENOTA"),
							rsNotaOrig.getInt("CODMAQ"))) {
						refNFEl = new Element("refECF");

						XMLUtils.addContentElement(refNFEl, "mod", "2D");
						XMLUtils.addContentElement(refNFEl, "nECF", rsNotaOrig.getBigDecimal("NROCAIXA"));
						XMLUtils.addContentElement(refNFEl, "nCOO", rsNotaOrig.getBigDecimal("NUMNOTA"));
					} else if ((!"N".equals(topVO.asString("ATUALLIVFIS")))
							&& ((topExigeOrigem) || (finalidadeDevolucao))) {
						DynamicVO empOrigemVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
								new Object[] { rsNotaOrig.getBigDecimal("CODEMP") });

						refNFEl = gerarNFeRef(empOrigemVO, rsNotaOrig.getBigDecimal("NUMNOTA"),
								classificacaoICMS, modeloDocumento, rsNotaOrig.getTimestamp("DTNEG"),
								rsNotaOrig.getString("SERIENOTA"), false, true);
					}
				}

				if (refNFEl != null) {
					Element nFref = new Element("NFref");
					nFref.addContent(refNFEl);
					ide.addContent(nFref);

					// Only origins that yielded a reference are recorded in numNotaNFEOrigem.
					this.numNotaNFEOrigem.add(rsNotaOrig.getBigDecimal("NUMNOTA"));
				}

				qtdNotasOrigem++;
			}

			// CHAVENFEREF is a fallback used only when the query returned no rows at all. If rows
			// exist but none produced a reference, no NFref is written.
			if ((qtdNotasOrigem == 0) && (!StringUtils.isEmpty(this.rsetTGFCAB.getString("CHAVENFEREF")))) {
				Element refNFEl = new Element("refNFe");
				refNFEl.setText(this.rsetTGFCAB.getString("CHAVENFEREF"));
				Element nFRef = new Element("NFref");
				nFRef.addContent(refNFEl);
				ide.addContent(nFRef);
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrig);
		}
	}

	/**
	 * Builds refNF, or refNFP for a rural producer, from the data of a partner or of the origin
	 * company.
	 */
	private Element gerarNFeRef(DynamicVO parcEmpVO,BigDecimal numNotaOrigem, String classificacaoICMS, String modeloDocumento,
								Timestamp dtNeg, String serieNota, boolean produtorRural,
								boolean ehEmpresa) throws Exception {
		Element refNFEl = new Element(produtorRural ? "refNFP" : "refNF");

		XMLUtils.addContentElement(refNFEl, "cUF", parcEmpVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(refNFEl, "AAMM", yyMMFormat.format(dtNeg));

		// Companies use CGC. Partners use CGC_CPF only when Brazilian, and a foreign partner gets
		// an empty document.
		String cgcCpf = ehEmpresa ? parcEmpVO.asString("CGC") : ehParceiroBrasileiro(parcEmpVO) ? parcEmpVO.asString("CGC_CPF") : "";
		if ((produtorRural) && ("F".equals(parcEmpVO.asString("TIPPESSOA")))) {
			XMLUtils.addContentElement(refNFEl, "CPF", cgcCpf);
		} else {
			XMLUtils.addContentElement(refNFEl, "CNPJ", cgcCpf);
		}

		if (produtorRural) {
			String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parcEmpVO.asString("IDENTINSCESTAD"),
					NFeUtils.InscricaoEstadual.EMITENTE);
			XMLUtils.addContentElement(refNFEl, "IE", inscricaoEstadual);
		}

		// Model 1B from a rural producer is written as 01.
		if ((produtorRural) && ("1B".equals(modeloDocumento))) {
			XMLUtils.addContentElement(refNFEl, "mod", "01");
		} else {
			XMLUtils.addContentElement(refNFEl, "mod", modeloDocumento);
		}

		String serie = StringUtils.getEmptyAsNull(serieNota);
		// A null or empty series is written as 0.
		XMLUtils.addContentElement(refNFEl, "serie", serie == null ? "0" : serie);
		XMLUtils.addContentElement(refNFEl, "nNF", numNotaOrigem);

		return refNFEl;
	}

	public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
		// When paramCODPAISBRASIL is 0, every partner counts as Brazilian. ehPaisEstrangeiro
		// returns the exact opposite.
		if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL)) {
			// Compara com o CODPAIS para identificar se o parceiro em questão é brasileiro ou não
			return false;
		}
		return true;
	}
	
	public boolean ehPaisEstrangeiro(DynamicVO vo) {
		if ((this.paramCODPAISBRASIL != 0) && (vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the emit block from empresaVO. In homologation, both names are replaced by a fixed
	 * notice.
	 */
	private void addEmitenteTo(Element infNfe) throws Exception {
		Element emit = new Element("emit");

		XMLUtils.addContentElement(emit, "CNPJ", this.empresaVO.asString("CGC"));

		String razaoSocial = null;
		String nomeFantasia = null;

		if (this.homologacao) {
			razaoSocial = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			nomeFantasia = razaoSocial;
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(this.empresaVO
					.asString("RAZAOSOCIAL"));
			nomeFantasia = NFeUtils.removeCaracteresEspeciais(this.empresaVO
					.asString("NOMEFANTASIA"));
		}

		XMLUtils.addContentElement(emit, "xNome", razaoSocial);

		XMLUtils.addContentElement(emit, "xFant", nomeFantasia);

		addEnderecoEmitente(emit);

		String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(
				this.empresaVO.asString("INSCESTAD"),
				NFeUtils.InscricaoEstadual.EMITENTE);
		XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);

		// The substitute-taxpayer registration takes precedence, with the Difal registration as
		// fallback. IEST is omitted when both are empty.
		String iEst = inscricaoEstadualSubstitutoTributario();
		if (StringUtils.isEmpty(iEst)) {
			iEst = inscricaoEstadualDifal();
		}
		if (!StringUtils.isEmpty(iEst)) {
			XMLUtils.addContentElement(emit, "IEST", iEst);
		}

		XMLUtils.addContentElement(emit, "IM", "");
		XMLUtils.addContentElement(emit, "CNAE", "");

		int regimeTributario = this.empresaVO.asInt("CODREGTRIB");
		// A CODREGTRIB of zero is sent as CRT 3.
		if (regimeTributario == 0) {
			regimeTributario = 3;
		}
		XMLUtils.addContentElement(emit, "CRT", regimeTributario);

		infNfe.addContent(emit);
	}

	
}
