package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.jdom.Element;

public class GeradorXmlNFe2 {

	/**
	 * Fixed two decimals with no grouping, so 1234.5 is written as 1234.50; the decimal separator
	 * comes from DS_POINT.
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	/**
	 * The pattern has no zone, so callers append the UF offset to the formatted text.
	 */
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private String paramVersaoSistema;

	/**
	 * Atributos mapeados de acordo com o layout do Sistema
	 */
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private EntityFacade dwfFacade;
	private boolean homologacao;

	private static class DadosAdquirenteNFCe {
		private String nome;
		private String tagCgc;
		private String cpfCnpj;
	}

	private static class ImpostoItem {
		int sequenciaItem;
		int codigoImposto;
		int codIncidencia;
		double aliquota;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double base;
		double baseReduzida;
		double VLRREPRED;
		double pauta;
		double valor;
		BigDecimal codLST;
		String usoProduto;
		double valorICMSOperacao;
		double percDiferimento;
		double valorICMSDiferimento;
		double aliqIntDest;
		double percPartDifal;
		double vlrDifalDest;
		double vlrDifalRem;
		double aliquotaDifal;
		double percFcp;
		double vlrFcp;
		double percRedBase;
		double baseDifal;
		double baseFcp;
		double baseFCPInterno;
		double percFCPInterno;
		double vlrFCPInterno;

		/**
		 * A nonzero percRedBase always wins. Otherwise the reduction is derived from the bases:
		 * base 1000 and baseReduzida 600 give 600/1000*100 = 60, rounded to 4 decimals, so 100 -
		 * 60 = 40. Zero is returned when base is not positive or nothing was reduced.
		 */
		double getPercentBaseReduzida() {
			if (percRedBase != 0) {
				return percRedBase;
			} else if (base > 0 && baseReduzida < base) {
				return 100d - BigDecimalUtil.getRoundedDouble(baseReduzida / base * 100, 4);
			} else {
				return 0d;
			}
		}

		@Override
		public String toString() {
			return new StringBuilder().append("[Seq: ").append(sequenciaItem).append(" Cód: ").append(codigoImposto)
					.append(" Aliq: ").append(aliquota).append(" Iva: ").append(IVA).append(" Cst: ").append(CST)
					.append(" Base: ").append(base).append(" BaseRed: ").append(baseReduzida).append(" Vlr:")
					.append(valor).append("]").toString();
		}

		/**
		 * Only the tax setup goes into the key. Sequence and amounts stay out, so items with the
		 * same code, rate, COMIVA, IVA, CST, PERCVLR and incidence share one key. Adding a field
		 * here splits groups that used to merge.
		 */
		public String getChaveAgrupamento() {
			return new StringBuilder("[Cód: ").append(codigoImposto).append(" Aliq: ").append(aliquota)
					.append(" COMIVA: ").append(COMIVA).append(" Iva: ").append(IVA).append(" Cst: ").append(CST)
					.append(" PERCVLR: ").append(PERCVLR).append(" CODINC: ").append(codIncidencia).append("]")
					.toString();
		}

		/**
		 * Every field is copied one by one. A field added to ImpostoItem must also be added here,
		 * or clones keep its default value.
		 */
		@Override
		public Object clone() {
			ImpostoItem clone = new ImpostoItem();
			clone.sequenciaItem = sequenciaItem;
			clone.codigoImposto = codigoImposto;
			clone.codIncidencia = codIncidencia;
			clone.aliquota = aliquota;
			clone.COMIVA = COMIVA;
			clone.IVA = IVA;
			clone.CST = CST;
			clone.PERCVLR = PERCVLR;
			clone.base = base;
			clone.baseReduzida = baseReduzida;
			clone.VLRREPRED = VLRREPRED;
			clone.pauta = pauta;
			clone.valor = valor;
			clone.usoProduto = usoProduto;
			clone.codLST = codLST;
			clone.valorICMSOperacao = valorICMSOperacao;
			clone.percDiferimento = percDiferimento;
			clone.valorICMSDiferimento = valorICMSDiferimento;
			clone.aliqIntDest = aliqIntDest;
			clone.percPartDifal = percPartDifal;
			clone.vlrDifalDest = vlrDifalDest;
			clone.vlrDifalRem = vlrDifalRem;
			clone.aliquotaDifal = aliquotaDifal;
			clone.percFcp = percFcp;
			clone.vlrFcp = vlrFcp;
			clone.percRedBase = percRedBase;
			clone.baseDifal = baseDifal;
			clone.baseFcp = baseFcp;
			clone.baseFCPInterno = baseFCPInterno;
			clone.percFCPInterno = percFCPInterno;
			clone.vlrFCPInterno = vlrFCPInterno;
			return clone;
		}
	}

	private static class TotaisItens {
		double produtos;
		double servicos;
		double servIssQn;
		double descontos;
		double descontosServ;
		double juros;
		double pesoBruto;
		double pesoLiquido;
		boolean temTGFIDI;
		boolean temTGFIII;
		boolean temServico;
		boolean temDifal;
		double somaValorTotalTributos;
		double somaValorTotalNacTrib;
		double somaValorTotalFedNacionalTrib;
		double somaValorTotalFedImportadoTrib;
		double somaValorTotalEstTrib;
		double somaValorTotalMunTrib;
		double somaValorTotalImpTrib;
		double acumBaseIcms;
		double acumVlrIcms;
		double acumBaseST;
		double acumVlrST;
		double acumVlrDesoneracao;
		double acumVlrIpiDevol;
		double acumVlrIpi;
		double totalRepRedDesoneracao;
		double totalRepRedDesoneracaoDesc;
		double totalINSSRetido;
		double totalIcmsFcpInterno;
		double totalStFcpInterno;
		double totalStFcpInternoAnterior;

		/**
		 * Zeroes every accumulator and clears every flag so the same instance can total another
		 * note. A new field in TotaisItens must be reset here too.
		 */
		void reset() {
			somaValorTotalTributos = 0;
			servIssQn = 0;
			pesoLiquido = 0;
			pesoBruto = 0;
			juros = 0;
			descontosServ = 0;
			descontos = 0;
			servicos = 0;
			produtos = 0;
			totalINSSRetido = 0d;
			totalRepRedDesoneracaoDesc = 0d;
			totalRepRedDesoneracao = 0d;
			acumVlrDesoneracao = 0d;
			acumVlrST = 0d;
			acumBaseST = 0d;
			acumVlrIcms = 0d;
			acumBaseIcms = 0d;
			somaValorTotalImpTrib = 0;
			somaValorTotalMunTrib = 0;
			somaValorTotalEstTrib = 0;
			somaValorTotalFedImportadoTrib = 0;
			somaValorTotalFedNacionalTrib = 0;
			somaValorTotalNacTrib = 0;
			totalStFcpInternoAnterior = 0;
			totalStFcpInterno = 0;
			totalIcmsFcpInterno = 0;
			acumVlrIpi = 0;
			acumVlrIpiDevol = 0;
			temTGFIDI = false;
			temTGFIII = false;
			temServico = false;
			temDifal = false;
		}
	}

	/**
	 * Monta o elemento XML <code>ideDec</code> com os dados do emitente.
	 *
	 * @param codigo código da empresa emitente
	 * @return ideDec
	 * @throws Exception
	 */
	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		// This local empresaVO hides the field of the same name. buildDataHoraTimeZone reads the
		// field, not this lookup.
		DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo);

		Element ideDec = new Element("ideDec");

		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
		XMLUtils.addContentElement(ideDec, "verProc", paramVersaoSistema);
		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, null, null);
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 *
	 * @param dhEmiss data/hora usada no evento EPEC; quando nula, usa a hora atual da UF da empresa
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento) throws Exception {
		return gerarXmlDpec(numeroUnico, chaveNFe, elementoName, ehDPEC, empresa, dhEmiss, modeloDocumento, null);
	}

	/**
	 * Monta o nó <b>resNFe</b> da Nota em DPEC, ou o evento EPEC quando não for DPEC.
	 *
	 * @param dhEmiss       data/hora usada no evento EPEC; quando nula, usa a hora atual da UF da empresa
	 * @param fusoEmissEpec fuso horário de dhEmiss
	 */
	public Element gerarXmlDpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, String elementoName, boolean ehDPEC, Empresa empresa, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		// In the EPEC branches resNFe is replaced by the evento element, so elementoName only
		// shapes the DPEC output.
		Element resNFe = new Element(elementoName);

		if (ehDPEC) {
			XMLUtils.addContentElement(resNFe, "chNFe", chaveNFe.getChave());
		}

		// rsetTGFCAB is read here and inside gerarXmlEpec. The finally block closes it whatever
		// the outcome, so every read must happen inside this try.
		try {
			carregaNota(numeroUnico);
			// When the recipient is another company, its CNPJ and UF come from the Empresa entity
			// keyed by CODEMPNEGOC instead of the partner.
			if (destinatarioEhEmpresa()) {
				DynamicVO empresaNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));
				if (ehDPEC) {
					XMLUtils.addContentElement(resNFe, "CNPJ", empresaNegociacaoVO.asString("CGC"));
					XMLUtils.addContentElement(resNFe, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, empresaNegociacaoVO, dhEmiss, modeloDocumento, fusoEmissEpec);
				}
			} else {
				if (ehDPEC) {
					String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
					// For a partner that is not Brazilian, the CPF/CNPJ tag gets null instead of
					// the stored document.
					String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
					XMLUtils.addContentElement(resNFe, tagCpfCnpj, cpfCnpf);
					XMLUtils.addContentElement(resNFe, "UF",  parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
				} else {
					resNFe = gerarXmlEpec(numeroUnico, chaveNFe, empresa, null, dhEmiss, modeloDocumento, fusoEmissEpec);
				}
			}
			
			// The totals are written here only for DPEC. In the EPEC case gerarXmlEpec places them
			// itself.
			if (ehDPEC) {
				XMLUtils.addContentElement(resNFe, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
				XMLUtils.addContentElement(resNFe, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
				XMLUtils.addContentElement(resNFe, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTGFCAB);
		}

		return resNFe;
	}

	private Element gerarXmlEpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, Empresa empresa, DynamicVO empresaNegociacaoVO, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec) throws Exception {
		BigDecimal seqEvento = BigDecimal.ONE;
		// An NFC-e (model 65) from an SP company changes cOrgao, drops the recipient IE, moves vNF
		// and vICMS into detEvento and omits vST.
		boolean ehEpecNfceSP = modeloDocumento != null && modeloDocumento.codigo == 65 && "SP".equals(empresa.uf);

		Element eventoElem = new Element("evento");
		eventoElem.setAttribute("versao", "1.00");
		Element infEventoElem = new Element("infEvento");
		eventoElem.addContent(infEventoElem);

		String codEvento = "110140";

		StringBuilder idBuf = new StringBuilder();
		// The Id joins "ID", the event code, the access key and the sequence padded to two
		// positions. nSeqEvento below is a literal "1" and must stay in step with seqEvento.
		idBuf.append("ID").append(codEvento).append(chaveNFe.getChave()).append(StringUtils.stringZero(seqEvento, 2));
		infEventoElem.setAttribute("Id", idBuf.toString());

		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
		} else {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", "91");
		}

		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);
		XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
		XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNFe.getChave());

		// Usa a data de emissão informada; sem ela, a hora atual na UF da empresa
		Timestamp dhEvento = dhEmiss != null ? dhEmiss : new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		// fusoEmissEpec is used only together with dhEmiss. Without dhEmiss the time and the
		// offset both come from the company UF, so the two always match.
		String fusoEvento = dhEmiss != null && fusoEmissEpec != null ? fusoEmissEpec : NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The same text fills both dhEvento and dhEmi.
		String data = new StringBuilder(formatDhEventoFormat.format(dhEvento)).append(fusoEvento).toString();

		XMLUtils.addContentElement(infEventoElem, "dhEvento", data);
		XMLUtils.addContentElement(infEventoElem, "tpEvento", codEvento);

		XMLUtils.addContentElement(infEventoElem, "nSeqEvento", "1");
		XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versao", "1.00");
		XMLUtils.addContentElement(detEventoElem, "descEvento", "EPEC");
		XMLUtils.addContentElement(detEventoElem, "cOrgaoAutor", empresa.ufIbge);
		XMLUtils.addContentElement(detEventoElem, "tpAutor", "1");

		String versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		// An absent or empty version parameter falls back to "1.0".
		if (versionId == null) { versionId = "1.0"; }

		versionId = ComercialNFEUtils.modificaStrVersao(versionId);
		XMLUtils.addContentElement(detEventoElem, "verAplic", versionId);
		XMLUtils.addContentElement(detEventoElem, "dhEmi", data);
		// tpNF is 0 only when ATUALLIVFIS is "E". Any other value, including null, gives 1.
		XMLUtils.addContentElement(detEventoElem, "tpNF", "E".equals(tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		// IE is taken from the note header's company, not from the empresa argument.
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		DynamicVO empresaVO = (DynamicVO) cabVO.getProperty("Empresa");
		XMLUtils.addContentElement(detEventoElem, "IE", empresaVO.asString("INSCESTAD"));

		Element det = new Element("dest");
		if (empresaNegociacaoVO != null) {
			XMLUtils.addContentElement(det, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
			// In homologação a fixed CNPJ replaces the real one.
			if (homologacao) {
				XMLUtils.addContentElement(det, "CNPJ", "99999999000191");
			} else {
				XMLUtils.addContentElement(det, "CNPJ", empresaNegociacaoVO.asString("CGC"));
			}
			if (!ehEpecNfceSP && StringUtils.getEmptyAsNull(empresaNegociacaoVO.asString("INSCESTAD")) != null) {
				XMLUtils.addContentElement(det, "IE", empresaNegociacaoVO.asString("INSCESTAD"));
			}
		} else {
			XMLUtils.addContentElement(det, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

			// The default NFC-e partner has no document of its own. The buyer data must supply
			// both the tag and the number, or the event is refused with an exception. The
			// homologação substitution does not apply on this path.
			if (ehParceiroPadraoNFCe()) {
				DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();
				if (adquirente == null || StringUtils.isEmpty(adquirente.tagCgc) || StringUtils.isEmpty(adquirente.cpfCnpj)) {
					throw new Exception("O CPF/CNPJ Adquirente não foi informado.");
				}
				XMLUtils.addContentElement(det, adquirente.tagCgc, adquirente.cpfCnpj);
			} else {
				String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

				// In homologação the tag is always CNPJ, even for a partner of type F.
				if (homologacao) {
					XMLUtils.addContentElement(det, "CNPJ", "99999999000191");
				} else {
					String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
					XMLUtils.addContentElement(det, tagCpfCnpj, cpfCnpf);
				}
			}

			if (!ehEpecNfceSP) {
				String inscricaoEst = StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD"));
				// The IE is left out when it is empty or "ISENTO" in any letter case.
				if (inscricaoEst != null && !"ISENTO".equalsIgnoreCase(inscricaoEst)) {
					XMLUtils.addContentElement(det, "IE", inscricaoEst);
				}
			}
		}
		detEventoElem.addContent(det);

		// These reads need rsetTGFCAB still open; the caller closes it only after this method
		// returns.
		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(detEventoElem, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
			XMLUtils.addContentElement(detEventoElem, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
		} else {
			XMLUtils.addContentElement(det, "vNF", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRNOTA")));
			XMLUtils.addContentElement(det, "vICMS", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRICMS")));
			XMLUtils.addContentElement(det, "vST", dfValor2_en.format(rsetTGFCAB.getBigDecimal("VLRSUBST")));
		}

		infEventoElem.addContent(detEventoElem);

		return eventoElem;
	}

	private static class InMemoryDataSet<T> {
		Collection<T> rows = new ArrayList<T>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			this.rows.clear();
		}

		/**
		 * A null criteria accepts every row. Iteration stops right after the first accepted row
		 * whose operation returns false. getResult is returned even when no row matched.
		 */
		public Object select(Criteria<T> criteria, Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			boolean cancel = false;

			while (ite.hasNext() && !cancel) {
				T row = ite.next();

				if (criteria == null || criteria.aceptRow(row)) {
					cancel = !operation.doOperation(row);
				}
			}

			return operation.getResult();
		}

		interface Criteria<T> {
			boolean aceptRow(T row);
		}

		interface Operation<T> {
			Object getResult();

			boolean doOperation(T row);
		}
	}

	private static class ResumoTGFDIN {
		private double maxAliqSimplesNacional;
		private double totalIcmsSimplesNacional;
		private boolean temSimplesNacional;
	}

	private static class TotalPIS_COFINS {
		double PIS;
		double COFINS;
	}

	private static class TotaisItem {
		private double valorTotalTributos;
		private double valorTotalNacTrib;
		private double valorTotalFedNacionalTrib;
		private double valorTotalFedImportadoTrib;
		private double valorTotalEstTrib;
		private double valorTotalMunTrib;
		private double valorTotalImpTrib;

		private double percValorNacTrib;
		private double percValorFedNacionalTrib;
		private double percValorFedImportadoTrib;
		private double percValorEstTrib;
		private double percValorMunTrib;
		private double percValorImpTrib;
	}

	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt, null);
	}

	/**
	 * Takes the date from dt and the time of day from hora, or from the current time in the
	 * company UF when hora is null. The UF offset is appended at the end.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");

		Timestamp hr = null;
		if (hora == null) {
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
		} else {
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			// A hora usada nunca é anterior à hora atual na UF da empresa.
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
			// The whole timestamps are compared, not just the time of day. A hora on an earlier
			// day is replaced by the current time, and that time of day is then set on dt's date.
			if (horaAtual.getTime() > hr.getTime()) {
				hr = horaAtual;
			}
		}

		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());

		Calendar calDt = new GregorianCalendar();
		// dt must not be null. Its time is cleared before the hour, minute and second from hr are
		// set; milliseconds stay at the cleared value.
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return new StringBuilder(yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()))).append(NfeTimeZone.getInstance().getTimeZoneByUf(uf)).toString();
	}
}
