package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import org.jdom.Element;

public class GeradorXmlCFe {
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);
	private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", GeradorXmlCFe.DS_POINT);
	private static final DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", GeradorXmlCFe.DS_POINT);
			
	private boolean paramENVOBSPADNFE;
	private boolean paramGERATAGOBSITEM;
	private boolean paramUSADESCGRDCAR;
	private InMemoryDataSet<ImpostoItem> tgfDinMemDS;
		
	private boolean utilizaNovaConfigNTV110V130 = false;
	private NativeSql queGrandesCargas;
	private NativeSql queTGFDGC;
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private DynamicVO produtoVO;
	private Set cacheKit_PA;
	private boolean geracaoApenasXmlConferencia;
	private EntityFacade dwfFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private TotaisItens totaisItens;
	private String modeloBaseIcms;
	private String modeloBaseSt;
	private boolean tgfiteTemVlrJuros = false;
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private int tipoImpItensNota;
	private boolean ehNFCe = false;
	private int versaoNFe;
	private boolean paramAddFreteAoTotTribNaLeiTransparencia;

	private Element gerarObservacaoItem(int codObsPadrao, String observacao) throws Exception {
		Element obsItem = new Element("obsItem");
		Boolean existeObs = false;	
		// Nothing is produced unless all three parameters are on.
		if (this.paramENVOBSPADNFE && this.utilizaNovaConfigNTV110V130 && this.paramGERATAGOBSITEM) {			
			if (!"".equals(StringUtils.getNullAsEmpty(observacao))) {
				existeObs = true;
				String texto = observacao.length()>60 ? observacao.substring(0,59) : observacao;
				
				Element obsCont = new Element("obsCont");
								
				obsCont.setAttribute("xCampo", "OBSERVACAO");
				XMLUtils.addContentElement(obsCont, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));	
				obsItem.addContent(obsCont);
			}
			if (codObsPadrao != 0) {	
				DynamicVO observacaoNFVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
						"ObservacaoNotasFiscais", new Object[] { BigDecimalUtil.valueOf(codObsPadrao) });
										
				String texto = observacaoNFVO.asString("OBSERVACAO").length() > 60 ? observacaoNFVO.asString("OBSERVACAO").substring(0,59) : observacaoNFVO.asString("OBSERVACAO");
				
				Element obsFisco = new Element("obsFisco");
											
				obsFisco.setAttribute("xCampo", "CODOBSPADRAO");
				XMLUtils.addContentElement(obsFisco, "xTexto", NFeUtils.removeCaracteresEspeciais(texto));	
				// The fiscal text counts only if non-empty, but obsFisco is added either way.
				existeObs = (!"".equals(observacaoNFVO.asString("OBSERVACAO")) || existeObs);
				obsItem.addContent(obsFisco);
			}						
		}			
		// Returns null when there is nothing to send, so callers can skip the element.
		return existeObs ? obsItem : null;
	}

	private boolean confirmaDescontoGrandesCargas() throws Exception {
		if (!paramUSADESCGRDCAR)
			return false;

		String tipoMovimento = rsetTGFCAB.getString("TIPMOV");
		int numeroNota = 0;

		// TIPMOV P uses its own NUNOTA, and V looks it up through queGrandesCargas. Any other
		// TIPMOV, or a V with no match, leaves 0 and the method returns false.
		if ("P".equals(tipoMovimento)) {
			numeroNota = rsetTGFCAB.getInt("NUNOTA");
		} else if ("V".equals(tipoMovimento)) {
			ResultSet rsetGrandesCargas = null;
			try {
				queGrandesCargas.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
				rsetGrandesCargas = queGrandesCargas.executeQuery();
				if (rsetGrandesCargas.next()) {
					numeroNota = rsetGrandesCargas.getInt("NUNOTA");
				}
			} finally {
				JdbcUtils.closeResultSet(rsetGrandesCargas);
			}
		}

		if (numeroNota > 0) {
			ResultSet rsetTGFDCG = null;
			try {
				queTGFDGC.setNamedParameter("NUNOTA", numeroNota);
				queTGFDGC.setNamedParameter("SEQUENCIA", 0);
				rsetTGFDCG = queTGFDGC.executeQuery();

				if (rsetTGFDCG.next()) {
					// Confirmation also needs interest already accumulated in totaisItens, so
					// atualizaTotaisItens must have run for the items first.
					return totaisItens.juros > 0 && "S".equals(rsetTGFDCG.getString("CONFIRMADO"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGFDCG);
			}
		}

		return false;
	}

	private void atualizaTotaisItens() throws Exception {
		String usoProd = iteAgrupada.getString("USOPROD");
		int seq = iteAgrupada.getInt("SEQUENCIA");

		boolean somouProduto = false;

		// When tipoImpItensNota is 0, items with USOPROD D are left out of product totals. When it
		// is 2, kit items are left out.
		if ((tipoImpItensNota == 0 && "D".equals(usoProd)) || (tipoImpItensNota == 2 && ehKit(seq))) {
			// Item nao entra nos totais de produtos
		} else {
			totaisItens.produtos += iteAgrupada.getDouble("VLRTOT");
			somouProduto = true;

			if (iteAgrupada.getDouble("VLRDESC") > 0) {
				totaisItens.descontos += iteAgrupada.getDouble("VLRDESC");
			}

			if (tgfiteTemVlrJuros) {
				totaisItens.juros += iteAgrupada.getDouble("VLRJUROS");
			}

			// Weights use this.produtoVO, so it must already hold the current item's product.
			totaisItens.pesoBruto += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOBRUTO");
			totaisItens.pesoLiquido += iteAgrupada.getDouble("QTDNEG") * produtoVO.asDouble("PESOLIQ");
		}

		// A service item can be counted in both product and service totals; the flag records that
		// overlap.
		if ("S".equals(usoProd) && ((tipoImpItensNota != 2 || !ehKit(seq)))) {
			totaisItens.servicos += iteAgrupada.getDouble("VLRTOT");
			totaisItens.descontosServ += iteAgrupada.getDouble("VLRDESC");
			if (somouProduto) {
				totaisItens.temTotalServicoComTotalProduto = true;
			}
		}
	}

	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		String referencia = getReferenciaProduto(iteAgrupada.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(prod, "cProd",
				referencia != null ? (Object) referencia : (Object) iteAgrupada.getBigDecimal("CODPROD"));
		XMLUtils.addContentElement(prod, "xProd", StringUtils.transformUTF8(produtoVO.asString("DESCRPROD")));
		addNCM(prod);
		// Reloads this.produtoVO for the item's CODPROD. The uCom step below reads that reloaded
		// value.
		addCestTo(prod);
		XMLUtils.addContentElement(prod, "CFOP",
				StringUtils.stringZero(Integer.valueOf(iteAgrupada.getInt("CODCFO")), 4));
		XMLUtils.addContentElement(prod, "uCom",
				StringUtils
						.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(produtoVO.asString("CODVOL"))).trim());
		// qCom uses 4 decimals and vUnCom uses 3, both with the DS_POINT symbols. Example: 2.5
		// becomes "2.5000" and "2.500".
		XMLUtils.addContentElement(prod, "qCom", dfValor4_en.format(iteAgrupada.getDouble("QTDNEG")));
		XMLUtils.addContentElement(prod, "vUnCom",
				dfValor3_en.format(iteAgrupada.getBigDecimal("VLRUNIT")));

		XMLUtils.addContentElement(prod, "indRegra", "A");
		return prod;
	}

	private static String getReferenciaProduto(BigDecimal codProd) throws Exception {
		NativeSql getReferenciaProduto = null;
		JdbcWrapper jdbc = null;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = entityFacade.getJdbcWrapper();
		jdbc.openSession();
		try {
			getReferenciaProduto = new NativeSql(jdbc);
			getReferenciaProduto.appendSql(" SELECT REFERENCIA FROM TGFPRO WHERE PRODUTONFE = 1 AND CODPROD = :CODPROD ");
			getReferenciaProduto.setNamedParameter("CODPROD", codProd);

			ResultSet rs = getReferenciaProduto.executeQuery();

			if (rs.next()) {
				return rs.getString("REFERENCIA");
			} else {
				return null;
			}
		} finally {
			NativeSql.releaseResources(getReferenciaProduto);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private void addCestTo(Element prod) throws SQLException, Exception {
		this.produtoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
				iteAgrupada.getBigDecimal("CODPROD"));
		if (!BigDecimalUtil.isEmpty(this.produtoVO.asBigDecimal("CODESPECST")))
			XMLUtils.addContentElement(prod, "CEST",
					StringUtils.stringZero(this.produtoVO.asBigDecimal("CODESPECST").toString(), 7));
	}

	private void addNCM(Element prod) {
		// NCM is cut to at most 8 characters, and an empty NCM is passed as null.
		String ncm = StringUtils.secureSubstring(this.produtoVO.asString("NCM"), 0, 8);
		ncm = StringUtils.getEmptyAsNull(ncm);

		XMLUtils.addContentElement(prod, "NCM", ncm);
	}

	private double calculaValorUnitario(BigDecimal codProd, String descrProd, String codVol, double vProd,
			double qtdNeg) throws Exception {
		// With a zero quantity, double division would yield Infinity or NaN rather than fail. This
		// check raises CORE_E05726 instead.
		if (qtdNeg == 0D) {
			StringBuilder sbAppend = new StringBuilder();
			sbAppend.append("O produto " + codProd + " - " + descrProd + " na unidade " + codVol
					+ " resultou em ");
			sbAppend.append("quantidade zero e valor total " + vProd
					+ ", impossibilitando o cálculo do valor unitário. ");
			sbAppend.append("Por favor revise o cadastro da unidade alternativa.");

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05726",
					new Exception(sbAppend.toString()));
		}
		return vProd / qtdNeg;
	}

	/**
	 * cacheKit_PA is a raw Set, so item sequences must be stored as Integer for contains to match.
	 */
	private boolean ehKit(int sequencia) {
		return cacheKit_PA.contains(Integer.valueOf(sequencia));
	}

	/**
	 * Sets CF-e state: conferencia off, so PIS and COFINS are always added. infTmpXmlNFe,
	 * tgfDinMemDS, tipoOperacaoVO, empresaVO and totaisItens are dereferenced without checks and
	 * must be set beforehand.
	 */
	public Element gerarImpostoCfe(DynamicVO produtoVO, ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada,
			ResultSet rsCab) throws Exception {
		this.iteAgrupada = iteAgrupada;
		this.ehNFCe = true;
		this.geracaoApenasXmlConferencia = false;
		this.rsetTGFCAB = rsCab;
		Element impostosProduto = gerarImposto(produtoVO);
		return impostosProduto;
	}


	private Element gerarImposto(DynamicVO produtoVO) throws Exception {
		produtoVO.asDymamicVO("GrupoProduto");

		Element imposto = new Element("imposto");

		addIcmsProdutoTo(imposto);
		addIssqnProdutoTo(imposto, produtoVO);

		if (!this.geracaoApenasXmlConferencia) {
			addPisTo(imposto);
			addCofinsTo(imposto);
		}

		addIcmsDifalPartilhado(imposto);
		addCargaMediaTributaria(imposto, produtoVO);

		return imposto;
	}

	private void addIcmsDifalPartilhado(Element imposto) throws Exception {
		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS != null) {
			// The ICMSUFDest group is written only when there is a partition percentage and no FCP
			// repasse. Otherwise the values only accumulate in the desonerated totals.
			if (impostoICMS.percPartDifal > 0 && impostoICMS.vlrRepasseDifalFcp == 0) {
				Element icmsUfDest = new Element("ICMSUFDest");
				XMLUtils.addContentElement(icmsUfDest, "vBCUFDest",
						dfValor2_en.format(impostoICMS.baseDifal));
				// vBCFCPUFDest is emitted only when versaoNFe is at least 600.
				if (this.versaoNFe >= 600) {
					XMLUtils.addContentElement(icmsUfDest, "vBCFCPUFDest",
							dfValor2_en.format(impostoICMS.baseFcp));
				}
				XMLUtils.addContentElement(icmsUfDest, "pFCPUFDest",
						dfValor2_en.format(impostoICMS.percFcp));
				XMLUtils.addContentElement(icmsUfDest, "pICMSUFDest",
						dfValor2_en.format(impostoICMS.aliqIntDest));
				XMLUtils.addContentElement(icmsUfDest, "pICMSInter",
						dfValor2_en.format(impostoICMS.aliquotaDifal));
				XMLUtils.addContentElement(icmsUfDest, "pICMSInterPart",
						dfValor2_en.format(impostoICMS.percPartDifal));
				XMLUtils.addContentElement(icmsUfDest, "vFCPUFDest",
						dfValor2_en.format(impostoICMS.vlrFcp));
				XMLUtils.addContentElement(icmsUfDest, "vICMSUFDest",
						dfValor2_en.format(impostoICMS.vlrDifalDest));
				XMLUtils.addContentElement(icmsUfDest, "vICMSUFRemet",
						dfValor2_en.format(impostoICMS.vlrDifalRem));

				imposto.addContent(icmsUfDest);
				totaisItens.temDifal = true;
			} else {
				totaisItens.totalVlrDifalDestDeson += impostoICMS.vlrDifalDest;
				totaisItens.totalVlrDifalRemDeson += impostoICMS.vlrDifalRem;
				totaisItens.totalVlrFcpDeson += impostoICMS.vlrFcp;
			}
		}
	}

	private double calculaValorTotalTrib(double percValorTrib) {
		double vFrete = 0;
		if (this.paramAddFreteAoTotTribNaLeiTransparencia) {
			ImpostoItem frete = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 6, 3);
			if (frete != null && frete.base > 0d)
				vFrete = frete.base;
		}

		// Freight base is added only when the parameter is on and the item has a positive
		// incidence-3 row for tax 6. Example: VLRUNIT 10, QTDNEG 3, freight 5, VLRDESC 2,
		// VLRREPRED 1, percentage 20 gives (30 + 5 - 2 - 1) * 20 / 100 = 6.4.
		return ((iteAgrupada.getDouble("VLRUNIT") * iteAgrupada.getDouble("QTDNEG")) + vFrete
				- iteAgrupada.getDouble("VLRDESC") - iteAgrupada.getDouble("VLRREPRED"))
				* percValorTrib / 100;
	}

	/**
	 * True only for TIPMOV E with CALCICMS B and both company flags set.
	 */
	private boolean isDestacarvIPIDevolEmDevCompra() {
		return "B".equals(this.tipoOperacaoVO.asString("CALCICMS"))
				&& "E".equals(this.tipoOperacaoVO.asString("TIPMOV")) && empresaVO.asBoolean("EmpresaFinanceiro.TRABCOMIPI")
				&& empresaVO.asBoolean("EmpresaFinanceiro.DESTIPIDEVCOM");
	}

	private void addIcmsProdutoTo(Element imposto) throws Exception {
		// Defaults the models to "3" and "4" when the item has none. These are set before the ISS
		// return, so service items get them too.
		this.modeloBaseIcms = StringUtils.getNullAsEmpty(iteAgrupada.getBigDecimal("BASICMMOD"));
		if (StringUtils.isEmpty(this.modeloBaseIcms)) {
			this.modeloBaseIcms = "3";
		}

		this.modeloBaseSt = StringUtils.getNullAsEmpty(iteAgrupada.getBigDecimal("BASICMSTMOD"));
		if (StringUtils.isEmpty(this.modeloBaseSt)) {
			this.modeloBaseSt = "4";
		}

		// Service items taxed by ISS get no ICMS group at all.
		if (this.infTmpXmlNFe.ehServicoComISS) {
			return;
		}
		ImpostoItem impostoICMS = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 1);
		// A missing ICMS or ST row is replaced by a new ImpostoItem, so the builders below never
		// receive null.
		if (impostoICMS == null) {
			impostoICMS = new ImpostoItem();
		}
		ImpostoItem impostoST = getImpostoItem(this.iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST == null) {
			impostoST = new ImpostoItem();
		}

		// The ST base, reduced base and value are zeroed before the group is built, so no ST
		// amount is emitted.
		if ("S".equals(this.tipoOperacaoVO.asString("DEVSEMDESTAQUEST"))) {
			impostoST.baseReduzida = 0.0D;
			impostoST.base = 0.0D;
			impostoST.valor = 0.0D;
		}

		if (NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO)) {
			addIcmsSimplesNacional(imposto, impostoICMS, impostoST);
		} else {
			addIcmsNormal(imposto, impostoICMS, impostoST);
		}
	}

	/**
	 * Matches only rows whose codIncidencia is -1. Rows stored with any other incidence, such as
	 * freight, need the three-argument overload.
	 */
	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto) {
		return getImpostoItem(seqItem, tipoImposto, -1);
	}

	private ImpostoItem getImpostoItem(final int seqItem, final int tipoImposto, final int incidencia) {
		// Returns the first matching row in insertion order: doOperation returns false, which
		// stops the scan. It returns null when no row matches.
		return (ImpostoItem) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == incidencia)
						&& (row.codigoImposto == tipoImposto);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			ImpostoItem selected;

			@Override
			public boolean doOperation(ImpostoItem row) {
				selected = row;
				return false;
			}

			@Override
			public Object getResult() {
				return selected;
			}
		});
	}

	private double getTotalRedRepasseItem(final int seqItem) {
		// Sums VLRREPRED over every incidence -1 row of the item. doOperation returns true, so the
		// scan never stops early. With no rows the result is 0.0.
		return ((Double) tgfDinMemDS.select(new InMemoryDataSet.Criteria<ImpostoItem>() {
			@Override
			public boolean aceptRow(ImpostoItem row) {
				return (row.sequenciaItem == seqItem) && (row.codIncidencia == -1);
			}
		}, new InMemoryDataSet.Operation<ImpostoItem>() {
			double total = 0.0D;

			@Override
			public boolean doOperation(ImpostoItem row) {
				total += row.VLRREPRED;
				return true;
			}

			@Override
			public Object getResult() {
				return Double.valueOf(total);
			}
		})).doubleValue();
	}

	private void addIcmsSimplesNacional(Element imposto, ImpostoItem icmsSimples, ImpostoItem icmsSimplesSt)
			throws Exception {
		Element icms = new Element("ICMS");

		int codOperacaoSimples = icmsSimples.CST;
		if (codOperacaoSimples == 0) {
			String classifIcms = ImpostosHelpper.getClassifICMSEmp(
					this.empresaVO.asBigDecimal("CODEMP"), this.tipoOperacaoVO, this.parceiroVO);
			if ("I".equals(classifIcms)) {
				codOperacaoSimples = 400;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01567",
						new Exception("Nota de número único " + this.rsetTGFCAB.getInt("NUNOTA")
								+ " não possui os valores de ICMS para SIMPLES NACIONAL."));
			}
		}

		// Codes not listed add nothing inside ICMS, but the ICMS element is still appended.
		switch (codOperacaoSimples) {
		case 900:
			addSimplesOutros(icms, codOperacaoSimples, icmsSimples, icmsSimplesSt);
			break;

		case 101:
			addSimplesComPermissaoCredito(icms, codOperacaoSimples, icmsSimples);
			break;

		case 102:
		case 103:
		case 300:
		case 400:
		case 500:
			addSimplesSemPermissaoCredito(icms, codOperacaoSimples);
			break;
		case 201:
			addSimplesComPermissaoSt(icms, codOperacaoSimples, icmsSimples, icmsSimplesSt);
			break;

		case 202:
		case 203:
			addSimplesSemPermissaoSt(icms, codOperacaoSimples, icmsSimplesSt);
		}

		imposto.addContent(icms);
	}

	private Double getBuscaAliqIcmsAliEfe(ResultSet rsetTGFCAB) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ResultSet rSet = null;
		Double aliqIcmsAliEfe = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nSql = new NativeSql(jdbc);
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT PSN.ALIQICMSALIEFE ");
			nSql.appendSql("  FROM TGFEMPSN EMPSN ");
			nSql.appendSql(" INNER JOIN TGFPSN PSN ON(PSN.NUPARTILHA = EMPSN.NUPARTILHA) ");
			// Takes the company's highest NUPARTILHA. When no row exists, null is returned rather
			// than 0.
			nSql.appendSql(
					" WHERE EMPSN.NUPARTILHA = (SELECT MAX(EMPSNW.NUPARTILHA) FROM TGFEMPSN EMPSNW WHERE EMPSNW.CODEMP = :CODEMP)");
			nSql.setNamedParameter("CODEMP", rsetTGFCAB.getInt("CODEMP"));
			rSet = nSql.executeQuery();
			if (rSet.next()) {
				aliqIcmsAliEfe = rSet.getDouble("ALIQICMSALIEFE");
			}
		} finally {
			JdbcUtils.closeResultSet(rSet);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return aliqIcmsAliEfe;
	}

	/**
	 * Rows are kept in an ArrayList, so scans follow insertion order and duplicates are all kept.
	 */
	private static class InMemoryDataSet<T> {
		Collection<T> rows = new ArrayList<>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			rows.clear();
		}

		/**
		 * A null criteria accepts every row. The loop ends as soon as doOperation returns false
		 * for an accepted row, so the operation decides between first-match and aggregate
		 * behaviour.
		 */
		public Object select(InMemoryDataSet.Criteria<T> criteria, InMemoryDataSet.Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			while (ite.hasNext()) {
				T row = ite.next();
				if (((criteria == null) || (criteria.aceptRow(row))) && (!operation.doOperation(row))) {
					break;
				}
			}

			return operation.getResult();
		}

		static abstract interface Criteria<T> {
			public abstract boolean aceptRow(T paramT);
		}

		static abstract interface Operation<T> {
			public abstract Object getResult();

			public abstract boolean doOperation(T paramT);
		}
	}

}
