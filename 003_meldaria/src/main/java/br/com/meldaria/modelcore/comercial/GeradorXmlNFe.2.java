package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Element;

public class GeradorXmlNFe
{

	/**
	 * SimpleDateFormat is not thread-safe, so one generator instance must not serve concurrent
	 * calls.
	 */
	private DateFormat yyyymmddTracoFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Always two decimals with a point and no grouping, e.g. 1234.5 gives "1234.50" and 0.5 gives
	 * "0.50".
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private EntityFacade dwfEntityFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private int paramCODPAISBRASIL;
	private int paramIMPITENSNFE;
	private double baseStANTPrimeiroItem;
	private Set<Integer> obsPadraoItensNota;
	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO parceiroVO;
	private TGFDINNota tgfdinNota;
	private Map cacheTGFVAR;
	private TotaisItens totalItens = new TotaisItens();
	private NativeSql queTGFCAB;
	private NativeSql queTGFITE;
	private NativeSql queTGFVAR_NFE;
	private NativeSql queTGFIDI;
	private NativeSql queTGFIAD;
	private NativeSql queTGFIII;
	private NativeSql queTGASAF;
	private NativeSql queTitulosDaNota;
	private NativeSql queTemTGFIDI;
	private NativeSql queTemTGFIII;

	public Element gerarXMLdaNota(boolean validarChaveNFE, String chaveNFE, int numNota, BigDecimal numAleatorio, int tpEmisNfe, int nuNota)
			throws Exception
	{
		Element nfeEl = new Element("NFe");

		ResultSet rsTGFCAB = null;
		ResultSet rsTGFITE = null;
		boolean hasTGFITE;

		try
		{
			// Instance fields hold per-note state. They are reset before each note so values from
			// an earlier call do not leak in.
			totalItens.reset();
			this.baseStANTPrimeiroItem = 0;
			this.obsPadraoItensNota = new HashSet<>();
			this.infTmpXmlNFe = new InformacoesTmpXmlNFe();

			this.iniciaUnidAlternTrib();

			this.queTGFCAB.setNamedParameter("NUNOTA", nuNota);
			rsTGFCAB = this.queTGFCAB.executeQuery();
			rsTGFCAB.next();

			this.queTGFITE.setNamedParameter("NUNOTA", nuNota);
			rsTGFITE = this.queTGFITE.executeQuery();
			hasTGFITE = rsTGFITE.next();

			DynamicVO empVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] {rsTGFCAB.getBigDecimal("CODEMP")});

			this.topVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
					new Object[] {rsTGFCAB.getBigDecimal("CODTIPOPER"), rsTGFCAB.getTimestamp("DHTIPOPER")});
			this.tpvVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacao",
					new Object[] {rsTGFCAB.getBigDecimal("CODTIPVENDA"), rsTGFCAB.getTimestamp("DHTIPVENDA")});

			this.parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] {rsTGFCAB.getBigDecimal("CODPARC")});

			this.carregaTGFDIN(rsTGFCAB.getBigDecimal("NUNOTA"));
			// Must run before the item loop, because atualizaTotaisItens checks cacheTGFVAR for
			// each item.
			this.carregarTGFVAR(rsTGFCAB.getBigDecimal("NUNOTA"));
			this.prepararCurtoCircuitos(rsTGFCAB.getBigDecimal("NUNOTA"));

			// These queries are bound here and run later by the gerar* methods. For example,
			// gerarDadosDaCobranca executes queTitulosDaNota without setting NUNOTA itself.
			this.queTGFIDI.setNamedParameter("NUNOTA", rsTGFCAB.getInt("NUNOTA"));
			this.queTGFIAD.setNamedParameter("NUNOTA", rsTGFCAB.getInt("NUNOTA"));
			this.queTGFIII.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));
			this.queTGASAF.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));
			this.queTitulosDaNota.setNamedParameter("NUNOTA", rsTGFCAB.getString("NUNOTA"));

			String strChaveNFE;

			// A null or empty argument falls back to the stored CHAVENFE, trimmed, with null
			// becoming "". A given argument is used untrimmed.
			if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
				strChaveNFE = (rsTGFCAB.getString("CHAVENFE") == null) ? "" : rsTGFCAB.getString("CHAVENFE").trim();
			} else {
				strChaveNFE = chaveNFE;
			}

			// Without validation an empty key is accepted, and Id becomes just "NFe".
			if (validarChaveNFE && "".equals(strChaveNFE)) {
				throw new Exception("'Nota não possui a Chave da NFE. Número único: " + rsTGFCAB.getString("NUNOTA"));
			}

			this.prepararVariaveis(rsTGFCAB.getInt("CODEMP"));

			Element infNFeEl = new Element("infNFe");
			infNFeEl.setAttribute("versao", ComercialNFEUtils.getVersaoLayout(rsTGFCAB.getInt("CODEMP"), "NFe"));
			infNFeEl.setAttribute("Id", "NFe" + strChaveNFE);

			infNFeEl.addContent(gerarIDE(strChaveNFE, numNota, numAleatorio, tpEmisNfe, rsTGFCAB, empVO));
			infNFeEl.addContent(gerarEmit(rsTGFCAB, empVO));
			infNFeEl.addContent(gerarDest(rsTGFCAB, empVO));

			Element gerarEntregaEl = gerarEntrega();
			if (gerarEntregaEl != null) {
				infNFeEl.addContent(gerarEntregaEl);
			}

			int nItem = 0;
			// Acumula a Qtd Negociada de todos os itens
			this.infTmpXmlNFe.acumQtdeNeg = 0;
			// A TreeMap keeps CFOP codes in ascending order, so the lowest code among the items
			// names the operation.
			Map cfops = new TreeMap();

			while (hasTGFITE) {
				// Only the first item row sets this value.
				if (nItem == 0) {
					this.baseStANTPrimeiroItem = rsTGFITE.getDouble("BASESTANT");
				}

				if (rsTGFITE.getInt("CODCFO") > 0) {
					cfops.put(rsTGFITE.getBigDecimal("CODCFO"), rsTGFITE.getBigDecimal("CODCFO"));
				}

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] {rsTGFITE.getBigDecimal("CODPROD")});

				this.tgfdinNota.setUsoProd(rsTGFITE.getBigDecimal("SEQUENCIA"), rsTGFITE.getString("USOPROD"));
				atualizaTotaisItens(rsTGFITE, produtoVO);

				this.obsPadraoItensNota.add(rsTGFITE.getInt("CODOBSPADRAO"));
				prepararItemDaNota(rsTGFCAB.getBigDecimal("CODEMP"), rsTGFITE, produtoVO);

				Element detEl = new Element("det");
				// Pre-increment makes nItem 1-based: the first det gets "1".
				detEl.setAttribute("nItem", String.valueOf(++nItem));
				detEl.addContent(gerarDadosDoProduto(rsTGFCAB, rsTGFITE, produtoVO, empVO));
				detEl.addContent(gerarImposto(rsTGFCAB, empVO, rsTGFITE, produtoVO));

				Element infAdicDoProdutoEl = gerarInfAdicDoProduto(rsTGFITE, produtoVO, rsTGFCAB);
				if (infAdicDoProdutoEl != null) {
					detEl.addContent(infAdicDoProdutoEl);
				}

				infNFeEl.addContent(detEl);

				// Must follow prepararItemDaNota and the generators for the same row, which leave
				// this item's quantity in qdteNeg.
				this.infTmpXmlNFe.acumQtdeNeg = (this.infTmpXmlNFe.acumQtdeNeg + this.infTmpXmlNFe.qdteNeg);

				hasTGFITE = rsTGFITE.next();
			}

			if (!cfops.isEmpty()) {
				DynamicVO cfoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao",
						new Object[] {cfops.keySet().iterator().next()});

				// Overwrites the natOp that gerarIDE wrote with the description of the lowest item
				// CFOP. This runs only after every item has been read.
				Element natOpElem = XMLUtils.SimpleXPath.selectSingleNode(infNFeEl, ".//ide/natOp");
				natOpElem.setText(ComercialNFEUtils.trocaCaracterPorEspaco(cfoVO.asString("DESCRCFO")));
			}

			// The totals come after the loop because totalItens is filled while the items are
			// read.
			infNFeEl.addContent(gerarTotal(rsTGFCAB));
			infNFeEl.addContent(gerarTransp(rsTGFCAB));

			Element cobrEl = gerarDadosDaCobranca(rsTGFCAB);
			if (cobrEl != null) {
				infNFeEl.addContent(cobrEl);
			}

			Element infAdicEl = gerarInformacoesAdicionais(rsTGFCAB);
			if (infAdicEl != null) {
				infNFeEl.addContent(infAdicEl);
			}

			Element gerarInformacoesExportacaoEl = gerarInformacoesExportacao(rsTGFCAB);
			if (gerarInformacoesExportacaoEl != null) {
				infNFeEl.addContent(gerarInformacoesExportacaoEl);
			}

			nfeEl.addContent(infNFeEl);

			return nfeEl;
		} finally {
			// Both result sets are closed even on failure. closeResultSet swallows close errors,
			// so one failure cannot skip the other close.
			closeResultSet(rsTGFCAB);
			closeResultSet(rsTGFITE);
		}
	}

	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception
	{
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		try {
			this.queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = this.queTemTGFIDI.executeQuery();
			// True if the note has at least one such row; only existence is checked.
			totalItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			closeResultSet(rsTGFIDI);
		}

		// A separate try, so the first result set is closed before the second query runs.
		try {
			this.queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = this.queTemTGFIII.executeQuery();
			totalItens.temTGFIII = rsTGFIII.next();
		} finally {
			closeResultSet(rsTGFIII);
		}
	}

	private void closeResultSet(ResultSet rset) throws Exception
	{
		if (rset != null) {
			try {
				rset.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void atualizaTotaisItens(ResultSet rset, DynamicVO produtoVO) throws Exception
	{
		String usoProd = rset.getString("USOPROD");
		BigDecimal seq = rset.getBigDecimal("SEQUENCIA");

		// Itens presentes em TGFVAR ficam fora dos totais quando paramIMPITENSNFE == 1
		if (paramIMPITENSNFE != 0 || !"D".equals(usoProd)) {
			// When paramIMPITENSNFE is 1, sequences loaded by carregarTGFVAR are left out of every
			// total. The key is the BigDecimal from SEQUENCIA, and BigDecimal equality counts
			// scale, so 1 and 1.0 do not match.
			if (paramIMPITENSNFE != 1 || !this.cacheTGFVAR.containsKey(seq)) {
				totalItens.VLRTOTPROD += rset.getDouble("VLRTOT");
				totalItens.VLRTOTDESC += rset.getDouble("VLRDESC");
				totalItens.pesoBruto += rset.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
				totalItens.pesoLiq += rset.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
			}
		}

		if ("S".equals(usoProd)) {
			if (paramIMPITENSNFE != 1 || !this.cacheTGFVAR.containsKey(seq)) {
				// Services add their net value, e.g. VLRTOT 100 and VLRDESC 10 add 90. They have
				// already been counted in the product totals above.
				totalItens.VLRTOTSERV += rset.getDouble("VLRTOT") - rset.getDouble("VLRDESC");
			}
		}
	}

	private void carregarTGFVAR(BigDecimal nuNota) throws Exception
	{
		// Always replaced, so a note with paramIMPITENSNFE other than 1 sees an empty cache rather
		// than the previous note's.
		this.cacheTGFVAR = new HashMap<>();

		if (paramIMPITENSNFE == 1) {
			ResultSet rset = null;
			try {
				this.queTGFVAR_NFE.setNamedParameter("NUNOTA", nuNota);
				rset = this.queTGFVAR_NFE.executeQuery();
				while (rset.next()) {
					// The map serves as a set of sequence numbers; the values are unused.
					cacheTGFVAR.put(rset.getBigDecimal(1), null);
				}
			} finally {
				closeResultSet(rset);
			}
		}
	}

	/**
	 * Builds the resNFe summary; it uses its own partner lookup rather than the parceiroVO field.
	 */
	public Element gerarXmlNotaDpec(boolean validarChaveNFE, int nuNota, String chaveNFE) throws Exception
	{
		Element resNFeEl = new Element("resNFe");

		ResultSet rsTGFCAB = null;
		try {
			
			queTGFCAB.setNamedParameter("NUNOTA", nuNota);
			rsTGFCAB = queTGFCAB.executeQuery();
			rsTGFCAB.next();

			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] {rsTGFCAB.getBigDecimal("CODPARC")});

			String strChaveNFE;
			
			if (StringUtils.getEmptyAsNull(chaveNFE) == null) {
				strChaveNFE = (rsTGFCAB.getString("CHAVENFE") == null) ? "" : rsTGFCAB.getString("CHAVENFE").trim();
			} else {
				strChaveNFE = chaveNFE;
			}
			
			if (validarChaveNFE && "".equals(strChaveNFE)) {
				throw new Exception("'Nota não possui a Chave da NFE. Número único: " + rsTGFCAB.getString("NUNOTA"));
			}

			XMLUtils.addContentElement(resNFeEl, "chNFe", strChaveNFE);

			// A transfer with no partner but a negotiating company takes the recipient CNPJ and UF
			// from that company.
			if (rsTGFCAB.getString("TIPMOV").equals("T") && rsTGFCAB.getInt("CODPARC") == 0 && rsTGFCAB.getInt("CODEMPNEGOC") != 0) {

				DynamicVO empVONegoc = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
						new Object[] {rsTGFCAB.getBigDecimal("CODEMPNEGOC")});

				XMLUtils.addContentElement(resNFeEl, "CNPJ", (StringUtils.getEmptyAsNull(empVONegoc.asString("CGC")) == null) ? "" : empVONegoc.asString("CGC"));
				XMLUtils.addContentElement(resNFeEl, "UF", (StringUtils.getEmptyAsNull(empVONegoc.asString("Cidade.UnidadeFederativa.UF")) == null) ? "" : empVONegoc.asString("UF"));
			} else {
				String strCNPJ = "";

				// Type "F" writes the document as CPF; any other type writes it as CNPJ.
				if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
					// When a Brazil country code is configured, a partner from another country
					// gets an empty document. A code of 0 turns the check off.
					if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != this.paramCODPAISBRASIL)) {
						strCNPJ = "";
					} else {
						strCNPJ = parceiroVO.asString("CGC_CPF");
					}
					XMLUtils.addContentElement(resNFeEl, "CPF", strCNPJ);
				} else {
					if ((this.paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != this.paramCODPAISBRASIL)) {
						strCNPJ = "";
					} else {
						strCNPJ = parceiroVO.asString("CGC_CPF");
					}
					XMLUtils.addContentElement(resNFeEl, "CNPJ", strCNPJ);
				}

				XMLUtils.addContentElement(resNFeEl, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			}

			XMLUtils.addContentElement(resNFeEl, "vNF", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
			XMLUtils.addContentElement(resNFeEl, "vICMS", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRICMS")));
			XMLUtils.addContentElement(resNFeEl, "vST", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSUBST")));
		} finally {
			closeResultSet(rsTGFCAB);
		}

		return resNFeEl;
	}

	public static void main(String[] args)
	{
		final Locale BRAZIL = new Locale("pt", "BR");
		final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
		final Locale ENGLISH = new Locale("en", "US");
		final DecimalFormatSymbols DS_POINT = new DecimalFormatSymbols(ENGLISH);
		final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
		final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);
		final DecimalFormat dfValor3_en = new DecimalFormat("###,###,##0.000", DS_POINT);
		final DecimalFormat dfValor4_en = new DecimalFormat("###,###,##0.0000", DS_POINT);
		final DecimalFormat dfValor4_dec_en = new DecimalFormat("###,###,##0.####", DS_POINT);
		final DecimalFormat dfValor4_pt = new DecimalFormat("###,###,##0.0000", DS_COMMA);

		System.out.println(dfValor2_en.format(2.55));
		System.out.println(dfValor2_pt.format(8.55));
	}

	/**
	 * Maps N to "1", C to "2" and A to "3". Any other value, including null, gives "".
	 */
	private String finalidadeEmissaoNFe(String tipo)
	{
		String result = "";

		if ("N".equals(tipo)) {
			result = "1";
		} else if ("C".equals(tipo)) {
			result = "2";
		} else if ("A".equals(tipo)) {
			result = "3";
		}
		return result;
	}

	private Element gerarCOFINS(ResultSet rsTGFITE) throws Exception
	{
		return gerarImpFed("COFINS", rsTGFITE);
	}

	/**
	 * Returns null when the note has no titles, and the caller then leaves cobr out.
	 */
	private Element gerarDadosDaCobranca(ResultSet rsTGFCAB) throws Exception
	{
		Element cobrEl = null;
		ResultSet rsTitulosDaNota = null;
		try {
			rsTitulosDaNota = this.queTitulosDaNota.executeQuery();
			boolean hasRegister = rsTitulosDaNota.next();
			if (hasRegister) {
				cobrEl = new Element("cobr");

				Element fatEl = new Element("fat");
				XMLUtils.addContentElement(fatEl, "nFat", rsTGFCAB.getString("NUMNOTA"));
				XMLUtils.addContentElement(fatEl, "vOrig", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
				double vDesc = 0.0;

				if (vDesc > 0) {
					XMLUtils.addContentElement(fatEl, "vDesc", this.dfValor2_en.format(vDesc));
				}

				XMLUtils.addContentElement(fatEl, "vLiq", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));

				cobrEl.addContent(fatEl);

				int parcela = 0;
				while (hasRegister) {
					Element dupEl = new Element("dup");
					parcela++;
					// Joins NUMNOTA and the 1-based installment counter with "-", passed through
					// stringZero with widths 9 and 2.
					XMLUtils.addContentElement(dupEl, "nDup",
							StringUtils.stringZero(Integer.valueOf(rsTGFCAB.getInt("NUMNOTA")), 9) + "-"
									+ StringUtils.stringZero(Integer.valueOf(parcela), 2));
					// Due dates are written as yyyy-MM-dd.
					XMLUtils.addContentElement(dupEl, "dVenc", this.yyyymmddTracoFormat.format(rsTitulosDaNota.getTimestamp("DTVENC")));
					XMLUtils.addContentElement(dupEl, "vDup", this.dfValor2_en.format(rsTitulosDaNota.getDouble("VLRDESDOB")));
					cobrEl.addContent(dupEl);
					hasRegister = rsTitulosDaNota.next();
				}
			}
		} finally {
			closeResultSet(rsTitulosDaNota);
		}
		return cobrEl;
	}

	/**
	 * Scratch values for one note, recreated at the start of each gerarXMLdaNota call.
	 */
	private class InformacoesTmpXmlNFe
	{
		String codVol = "";
		double acumQtdVolAlt = 0;
		double acumQtdeNeg = 0;
		double qdteNeg = 0;
		double totalImpImportacao = 0;
		double vlrUnit = 0;
	}
}
