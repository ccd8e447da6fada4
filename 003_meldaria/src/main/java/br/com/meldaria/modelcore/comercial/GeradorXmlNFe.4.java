package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/*
 * Builds the XML of an NFe: emitter, delivery, totals and identification sections.
 */
public class GeradorXmlNFe {

	/**
	 * SimpleDateFormat keeps state while formatting, so one generator instance must not be used by
	 * several threads at once.
	 */
	private DateFormat yyyymmddTracoFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * "#0.00" has no grouping and always keeps one integer digit and two decimals, so 0.5 is
	 * written as 0, the separator, then 50.
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	private EntityFacade dwfEntityFacade;

	private InformacoesTmpXmlNFe infTmpXmlNFe;
	/**
	 * Locations stay cached for the life of this instance, so each code is looked up only once.
	 */
	private Map<BigDecimal, DynamicVO> cacheLocalEstoque = new HashMap<BigDecimal, DynamicVO>();

	private DynamicVO topVO;
	private DynamicVO tpvVO;
	private DynamicVO parceiroVO;


	private TGFDINNota tgfdinNota;
	private TotaisItens totalItens = new TotaisItens();

	private String paramVersaoSistema;

	private Element gerarEmit(ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		Element emitEl = new Element("emit");
		Element enderEmitEl = new Element("enderEmit");

		String strIEST = inscricaoEstadualST(rsTGFCAB, empVO, parceiroVO);
		String strNomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Cidade.NOMECID"));
		String strNomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Bairro.NOMEBAI"));
		String strNomeEnd = empVO.asString("Endereco.TIPO") + " " + ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("Endereco.NOMEEND"));
		String strTel     = prepararTelefone(StringUtils.getEmptyAsNull(empVO.asString("TELEFONE")) == null ? "" : empVO.asString("TELEFONE"));

		// The document keeps children in call order, so moving a call changes where the element
		// appears in the output.
		XMLUtils.addContentElement(emitEl, "CNPJ", empVO.asString("CGC"));
		XMLUtils.addContentElement(emitEl, "xNome",  ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("RAZAOSOCIAL")));
		XMLUtils.addContentElement(emitEl, "xFant",  ComercialNFEUtils.trocaCaracterPorEspaco(empVO.asString("NOMEFANTASIA")));

		XMLUtils.addContentElement(enderEmitEl, "xLgr", strNomeEnd);
		XMLUtils.addContentElement(enderEmitEl, "nro", StringUtils.getEmptyAsNull(empVO.asString("NUMEND")) == null ? "" : empVO.asString("NUMEND"));

		// xCpl, fone and IEST are written only when non-empty. The other address elements are
		// always present, even if empty.
		String xCpl = StringUtils.getEmptyAsNull(empVO.asString("COMPLEMENTO")) == null ? "" : empVO.asString("COMPLEMENTO").trim();
		if (!"".equals(xCpl)) {
			XMLUtils.addContentElement(enderEmitEl, "xCpl", ComercialNFEUtils.trocaCaracterPorEspaco(xCpl));
		}

		XMLUtils.addContentElement(enderEmitEl, "xBairro", strNomeBai);
		XMLUtils.addContentElement(enderEmitEl, "cMun", empVO.asInt("Cidade.CODMUNFIS"));
		XMLUtils.addContentElement(enderEmitEl, "xMun", strNomeCid);
		XMLUtils.addContentElement(enderEmitEl, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
		XMLUtils.addContentElement(enderEmitEl, "CEP", nroPuro(empVO.asString("CEP")));
		// The country code is padded to 4 positions.
		XMLUtils.addContentElement(enderEmitEl, "cPais", StringUtils.stringZero(Integer.valueOf(empVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS")), 4));
		XMLUtils.addContentElement(enderEmitEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(empVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")) == null ? "" : empVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));

		if (!"".equals(strTel)) {
			XMLUtils.addContentElement(enderEmitEl, "fone", strTel);
		}

		if (!"".equals(strIEST)) {
			XMLUtils.addContentElement(emitEl, "IEST", strIEST);
		}

		emitEl.addContent(enderEmitEl);
		XMLUtils.addContentElement(emitEl, "IE", nroPuroIE(StringUtils.getEmptyAsNull(empVO.asString("INSCESTAD")) == null ? "" : empVO.asString("INSCESTAD"), "EMIT"));
		return emitEl;
	}

	private Element gerarEntrega() throws Exception {
		Element entregaEl = null;

		DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");

		// A delivery block is built only for partners whose TIPPESSOA is not "F", that have a
		// complement, and whose delivery address code is nonzero and differs from CODEND.
		// Otherwise null is returned.
		if ((cplParcVO != null) && (!"F".equals(parceiroVO.asString("TIPPESSOA"))) && (cplParcVO.asInt("CODENDENTREGA") != 0) && (cplParcVO.asInt("CODENDENTREGA") != parceiroVO.asInt("CODEND"))) {

			entregaEl = new Element("entrega");

			String CNPJ = parceiroVO.asString("CGC_CPF");

			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Bairro.NOMEBAI"));
			String nomeEnd = cplParcVO.asString("Endereco.TIPO") + " " + ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("Endereco.NOMEEND"));

			XMLUtils.addContentElement(entregaEl, "CNPJ", CNPJ);
			XMLUtils.addContentElement(entregaEl, "xLgr", nomeEnd);
			XMLUtils.addContentElement(entregaEl, "nro", cplParcVO.asString("NUMENTREGA"));

			String xCpl = ComercialNFEUtils.trocaCaracterPorEspaco(cplParcVO.asString("COMPLENTREGA"));
			if (!"".equals(xCpl)) {
				XMLUtils.addContentElement(entregaEl, "xCpl", xCpl);
			}

			XMLUtils.addContentElement(entregaEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(entregaEl, "cMun", cplParcVO.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(entregaEl, "xMun", nomeCid);
			XMLUtils.addContentElement(entregaEl, "UF", StringUtils.getEmptyAsNull(cplParcVO.asString("Cidade.UnidadeFederativa.UF")) == null ? "" : cplParcVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		return entregaEl;
	}

	private Element gerarICMSTotal(ResultSet rsTGFCAB) throws Exception {
		Element icmsTotEl = new Element("ICMSTot");
		// Every TGFDIN row with CODIMP 6 counts toward vPIS and every row with 7 toward vCOFINS,
		// whatever usoProd is.
		double curPIS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return row.CODIMP.intValue() == 6 ? row.VALOR : 0.0D;
			}
		});
		double curCOFINS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return row.CODIMP.intValue() == 7 ? row.VALOR : 0.0D;
			}
		});
		double curFRETE = 0.0D;

		// A null TIPFRETE also counts as not "N", so freight is included then.
		if (!"N".equals(rsTGFCAB.getString("TIPFRETE"))) {
			curFRETE = rsTGFCAB.getDouble("VLRFRETE");
		}

		double curVlrProd = 0.0;
		double curVlrDesc = 0.0;
		double curBASEICMS = 0.0;
		double curVLRICMS = 0.0;

		DynamicVO empVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { rsTGFCAB.getBigDecimal("CODEMP") });

		boolean suframaVazio = StringUtils.isEmpty(this.parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		// With VLRLIQITEMNFE "S", vProd is net: item totals minus item discounts, VLRREPREDTOT and
		// VLRDESCSERV, and minus PIS plus COFINS when the partner has no SUFRAMA code. vDesc then
		// carries only VLRDESCTOT. Example: products 100, item discounts 5, VLRREPREDTOT 2,
		// VLRDESCSERV 1, PIS+COFINS 3 gives vProd 89.
		if (StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			curVlrProd = this.totalItens.VLRTOTPROD - this.totalItens.VLRTOTDESC - rsTGFCAB.getDouble("VLRREPREDTOT") - rsTGFCAB.getDouble("VLRDESCSERV") - (suframaVazio ? curPIS + curCOFINS : 0.0D);

			curVlrDesc = rsTGFCAB.getDouble("VLRDESCTOT");
		} else {
			curVlrProd = this.totalItens.VLRTOTPROD;

			curVlrDesc = rsTGFCAB.getDouble("VLRDESCTOT") + (suframaVazio ? rsTGFCAB.getDouble("VLRREPREDTOT") : 0.0D) + rsTGFCAB.getDouble("VLRDESCSERV") + this.totalItens.VLRTOTDESC;
		}

		// ICMS base and value are zero when the company has SIMPLES "S" or the partner has a
		// SUFRAMA code. Only then are the BASEICMS and VLRICMS header values used.
		if (!"S".equals(empVO.asString("SIMPLES"))) {
			if (suframaVazio) {
				curBASEICMS = rsTGFCAB.getDouble("BASEICMS");
				curVLRICMS = rsTGFCAB.getDouble("VLRICMS");
			} else {
				curBASEICMS = 0.0D;
				curVLRICMS = 0.0D;
			}
		} else {
			curBASEICMS = 0.0D;
			curVLRICMS = 0.0D;
		}

		XMLUtils.addContentElement(icmsTotEl, "vBC", this.dfValor2_en.format(curBASEICMS));
		XMLUtils.addContentElement(icmsTotEl, "vICMS", this.dfValor2_en.format(curVLRICMS));
		XMLUtils.addContentElement(icmsTotEl, "vBCST", this.dfValor2_en.format(rsTGFCAB.getDouble("BASESUBSTIT")));
		XMLUtils.addContentElement(icmsTotEl, "vST", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSUBST")));
		XMLUtils.addContentElement(icmsTotEl, "vProd", this.dfValor2_en.format(curVlrProd));
		XMLUtils.addContentElement(icmsTotEl, "vFrete", this.dfValor2_en.format(curFRETE));
		XMLUtils.addContentElement(icmsTotEl, "vSeg", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRSEG")));
		XMLUtils.addContentElement(icmsTotEl, "vDesc", this.dfValor2_en.format(curVlrDesc));
		XMLUtils.addContentElement(icmsTotEl, "vII", this.dfValor2_en.format(this.infTmpXmlNFe.totalImpImportacao));
		XMLUtils.addContentElement(icmsTotEl, "vIPI",  this.dfValor2_en.format(rsTGFCAB.getDouble("VLRIPI")));
		XMLUtils.addContentElement(icmsTotEl, "vPIS", this.dfValor2_en.format(curPIS));
		XMLUtils.addContentElement(icmsTotEl, "vCOFINS", this.dfValor2_en.format(curCOFINS));
		XMLUtils.addContentElement(icmsTotEl, "vOutro", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRDESTAQUE") + rsTGFCAB.getDouble("VLRJURO") + rsTGFCAB.getDouble("VLREMB")));
		XMLUtils.addContentElement(icmsTotEl, "vNF", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRNOTA")));
		return icmsTotEl;
	}

	/**
	 * Returns null for an empty location code without querying.
	 */
	private String getDescricaoLocal(BigDecimal codLocal) throws Exception {
		if (!BigDecimalUtil.isEmpty(codLocal)) {
			DynamicVO localVO = this.cacheLocalEstoque.get(codLocal);
			if (localVO == null) {
				localVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", new Object[] { codLocal });
				this.cacheLocalEstoque.put(codLocal, localVO);
			}
			return localVO.asString("DESCRLOCAL");
		}
		return null;
	}

	/**
	 * A zero or empty argument means the value is read from the TGFCAB row instead. numAleatorio
	 * must not be null, because intValue is called on it.
	 */
	private Element gerarIDE(String chaveNFE, int numNota, BigDecimal numAleatorio, int tpEmisNfe, ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		Element ideEl = new Element("ide");
		Element refNFEl;
		Element nfRefEl;
		String strDTENTSAI = "";

		int intSerieNota = ComercialNFEUtils.getSerieValidada(rsTGFCAB.getString("SERIENOTA"), "");

		// dSaiEnt is emitted only when NFESEMDTENTSAI is explicitly "N". A null or any other value
		// omits it.
		if ((StringUtils.getEmptyAsNull(this.topVO.asString("NFESEMDTENTSAI")) != null && (this.topVO.asString("NFESEMDTENTSAI").equals("N")))) {
			strDTENTSAI = yyyymmddTracoFormat.format(rsTGFCAB.getTimestamp("DTENTSAI"));
		}

		String strDV;
		int intNumNota;
		BigDecimal intNumAleatorio;
		int intTpEmisNfe;
		if ("".equals(chaveNFE)) {
			chaveNFE = rsTGFCAB.getString("CHAVENFE") == null ? "" : rsTGFCAB.getString("CHAVENFE").trim();
		}

		if (numNota == 0) {
			intNumNota = rsTGFCAB.getInt("NUMNOTA");
		} else {
			intNumNota = numNota;
		}

		if (numAleatorio.intValue() == 0) {
			intNumAleatorio = rsTGFCAB.getBigDecimal("NUMALEATORIO");
		} else {
			intNumAleatorio = numAleatorio;
		}

		if (tpEmisNfe == 0) {
			intTpEmisNfe = rsTGFCAB.getInt("TPEMISNFE");
		} else {
			intTpEmisNfe = tpEmisNfe;
		}

		// Emission type 3 is written as 2.
		if (intTpEmisNfe == 3) {
			intTpEmisNfe = 2;
		}

		// cDV is the last character of the access key, or empty when no key is known.
		strDV = "".equals(chaveNFE) ? "" : chaveNFE.substring(chaveNFE.length() - 1);

		XMLUtils.addContentElement(ideEl, "cUF", empVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		// cNF is padded to 9 positions.
		XMLUtils.addContentElement(ideEl, "cNF", StringUtils.stringZero(intNumAleatorio, 9));
		XMLUtils.addContentElement(ideEl, "natOp", "");

		XMLUtils.addContentElement(ideEl, "indPag", indicaFormaPagamento(tpvVO.asString("SUBTIPOVENDA")));

		XMLUtils.addContentElement(ideEl, "mod", ComercialNFEUtils.getCodModDocGov(this.topVO.asInt("CODMODDOC")));

		XMLUtils.addContentElement(ideEl, "serie", intSerieNota);
		XMLUtils.addContentElement(ideEl, "nNF", intNumNota);

		XMLUtils.addContentElement(ideEl, "dEmi", yyyymmddTracoFormat.format(rsTGFCAB.getTimestamp("DTNEG")));

		if (!strDTENTSAI.equals("")) {
			XMLUtils.addContentElement(ideEl, "dSaiEnt", strDTENTSAI);
		}

		// tpNF is "0" when ATUALLIVFIS is "E", otherwise "1".
		XMLUtils.addContentElement(ideEl, "tpNF", "E".equals(topVO.asString("ATUALLIVFIS")) ? "0" : "1");

		XMLUtils.addContentElement(ideEl, "cMunFG", empVO.asInt("Cidade.CODMUNFIS"));

		// The calls append children in order, so NFref must stay between cMunFG and tpImp to keep
		// the element sequence.
		refNFEl = nfeDeOrigem(rsTGFCAB);
		if (refNFEl != null) {
			nfRefEl = new Element("NFref");
			nfRefEl.addContent(refNFEl);
			ideEl.addContent(nfRefEl);
		}

		XMLUtils.addContentElement(ideEl, "tpImp", "P".equals(empVO.asString("EmpresaFinanceiro.TIPODANFE")) ? "2" : "1");

		XMLUtils.addContentElement(ideEl, "tpEmis", intTpEmisNfe);

		XMLUtils.addContentElement(ideEl, "cDV", strDV);

		XMLUtils.addContentElement(ideEl, "tpAmb", StringUtils.getEmptyAsNull(empVO.asString("EmpresaFinanceiro.NFE")) == null ? "" : empVO.asString("EmpresaFinanceiro.NFE"));

		XMLUtils.addContentElement(ideEl, "finNFe", finalidadeEmissaoNFe(StringUtils.getNullAsEmpty(this.topVO.asString("NFE"))));

		XMLUtils.addContentElement(ideEl, "procEmi", "0");

		XMLUtils.addContentElement(ideEl, "verProc", this.paramVersaoSistema);

		XMLUtils.printFromDebug(ideEl);
		return ideEl;
	}

	private Element gerarISSQNtot(ResultSet rsTGFCAB) throws Exception {
		Element issqnTotEl = null;
		double curPIS = 0.0D;
		double curCOFINS = 0.0D;

		// Returns null when either the service total or VLRISS is zero, so callers must handle a
		// missing ISSQNtot.
		if ((this.totalItens.VLRTOTSERV == 0.0D) || (rsTGFCAB.getDouble("VLRISS") == 0.0D)) {
			return issqnTotEl;
		}

		// Unlike ICMSTot, only rows with usoProd "S" are summed here.
		curPIS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return (row.CODIMP.intValue() == 6) && ("S".equals(row.usoProd)) ? row.VALOR : 0.0D;
			}

		});
		curCOFINS = this.tgfdinNota.sumByCriteria(new TGFDINNota.Criteria() {

			@Override
			public double sum(GeradorXmlNFe.TgfDinRow row) {
				return (row.CODIMP.intValue() == 7) && ("S".equals(row.usoProd)) ? row.VALOR : 0.0D;
			}

		});

		issqnTotEl = new Element("ISSQNtot");

		XMLUtils.addContentElement(issqnTotEl, "vServ", this.dfValor2_en.format(this.totalItens.VLRTOTSERV));
		XMLUtils.addContentElement(issqnTotEl, "vBC", this.dfValor2_en.format(rsTGFCAB.getDouble("BASEISS")));
		XMLUtils.addContentElement(issqnTotEl, "vISS", this.dfValor2_en.format(rsTGFCAB.getDouble("VLRISS")));
		XMLUtils.addContentElement(issqnTotEl, "vPIS", this.dfValor2_en.format(curPIS));
		XMLUtils.addContentElement(issqnTotEl, "vCOFINS", this.dfValor2_en.format(curCOFINS));
		return issqnTotEl;
	}

	/**
	 * CODIMP must be non-null, because the criteria call intValue on it.
	 */
	private static class TgfDinRow {

		double ALIQUOTA;
		String COMIVA;
		double IVA;
		int CST;
		String PERCVLR;
		double BASE;
		double BASERED;
		double VLRREPRED;
		double PAUTA;
		double VALOR;
		BigDecimal SEQUENCIA;
		BigDecimal CODIMP;
		String usoProd;
	}

}
