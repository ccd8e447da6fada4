package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Collection;

import org.jdom.Element;

public class GeradorXmlNFe {
	private EntityFacade dwfEntityFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	private DynamicVO topVO;
	private DynamicVO parceiroVO;
	private TGFDINNota tgfdinNota;
	/**
	 * gerarVol falls back to these weights when the header has none.
	 */
	private TotaisItens totalItens = new TotaisItens();
	private String paramUNIPACITEDANTE;
	private boolean paramTemBeneficiamento;
	private NativeSql queTGFLOT;
	private NativeSql queTGFEST;

	private Element gerarIpiDoProduto(ResultSet rsTGFITE, DynamicVO produtoVO) throws Exception {
		boolean isCigarroBebidas = false;
		int cstIpi;
		double valorAux = 0;
		Element ipiEl = new Element("IPI");
		// The row is keyed by item sequence and tax code. It is null when the note has no such
		// row, and each branch below handles that.
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(3));
		// Calcula IPI
		Element ipiTribEl = new Element("IPITrib");
		Element ipiIntEl = new Element("IPINT");

		if (isCigarroBebidas) {
			String clEnq = produtoVO.asString("AD_CLASSEENQIPI");
			String CNPJProd = "";
			String cSelo = "";
			String qSelo = "";
			if (!"".equals(clEnq)) {
				XMLUtils.addContentElement(ipiEl, "clEnq", clEnq);
			}
			if (!"".equals(CNPJProd)) {
				XMLUtils.addContentElement(ipiEl, "CNPJProd", CNPJProd);
			}
			if (!"".equals(cSelo)) {
				XMLUtils.addContentElement(ipiEl, "cSelo", cSelo);
			}
			if (!"".equals(qSelo)) {
				XMLUtils.addContentElement(ipiEl, "qSelo", qSelo);
			}
		}

		cstIpi = rsTGFITE.getInt("CSTIPI");
		XMLUtils.addContentElement(ipiEl, "cEnq", "999");
		// Only CSTs 0, 49, 50 and 99 go under IPITrib with amounts. Every other CST goes under
		// IPINT, which carries the CST alone.
		if ((cstIpi == 0) || (cstIpi == 49) || (cstIpi == 50) || (cstIpi == 99)) {
			XMLUtils.addContentElement(ipiTribEl, "CST", StringUtils.stringZero(Integer.valueOf(cstIpi), 2));
			// A PAUTA of zero writes the tax as base, rate and value. Any other PAUTA writes
			// quantity, unit value and value instead.
			if ((tgfdin != null) && (tgfdin.PAUTA == 0)) {
				XMLUtils.addContentElement(ipiTribEl, "vBC", dfValor2_en.format(tgfdin.BASE));
				XMLUtils.addContentElement(ipiTribEl, "pIPI", dfValor2_en.format(tgfdin.ALIQUOTA));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(tgfdin.VALOR));
			} else if (tgfdin != null) {
				// Per-unit form: vUnid is the tax value over the negotiated quantity, rounded to
				// four places. For example, VALOR 10.00 and qdteNeg 4 give 2.5, written as
				// "2.5000", with qUnid "4.0000".
				valorAux = BigDecimalUtil.getRoundedDouble(tgfdin.VALOR / infTmpXmlNFe.qdteNeg, 4);
				XMLUtils.addContentElement(ipiTribEl, "qUnid", dfValor4_en.format(infTmpXmlNFe.qdteNeg));
				XMLUtils.addContentElement(ipiTribEl, "vUnid", dfValor4_en.format(valorAux));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(tgfdin.VALOR));
			} else {
				// With no tax row, IPITrib still gets vBC, pIPI and vIPI, all formatted as "0.00".
				XMLUtils.addContentElement(ipiTribEl, "vBC", dfValor2_en.format(0));
				XMLUtils.addContentElement(ipiTribEl, "pIPI", dfValor2_en.format(0));
				XMLUtils.addContentElement(ipiTribEl, "vIPI", dfValor2_en.format(0));
			}
			ipiEl.addContent(ipiTribEl);
		} else {
			XMLUtils.addContentElement(ipiIntEl, "CST", StringUtils.stringZero(Integer.valueOf(cstIpi), 2));
			ipiEl.addContent(ipiIntEl);
		}

		return ipiEl;
	}

	private Element gerarIssqnDoProduto(ResultSet rsTGFCAB, DynamicVO empVO, ResultSet rsTGFITE, DynamicVO servicoVO)
			throws Exception {
		Element issqnEl = null;
		TgfDinRow tgfdin = tgfdinNota.getRow(rsTGFITE.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(4));

		// ISSQN is built only for a row with a positive value. Otherwise null is returned and the
		// caller adds nothing.
		if ((tgfdin != null) && (tgfdin.VALOR > 0)) {
			issqnEl = new Element("ISSQN");
			// The base written here is BASERED, not BASE.
			XMLUtils.addContentElement(issqnEl, "vBC", dfValor2_en.format(tgfdin.BASERED));
			XMLUtils.addContentElement(issqnEl, "vAliq", dfValor2_en.format(tgfdin.ALIQUOTA));
			XMLUtils.addContentElement(issqnEl, "vISSQN", dfValor2_en.format(tgfdin.VALOR));

			// cMunFG stays 0 when the operation type has ATUALLIVISS "N" or when no city code
			// above zero is resolved.
			BigDecimal codMunFis = BigDecimal.ZERO;
			if (!"N".equals(topVO.asString("ATUALLIVISS"))) {
				// The header's ATUALLIVISS is passed as the entry/exit flag, and only "E" selects
				// the entry rules.
				int codCid = getCidadeServico(rsTGFCAB.getInt("CODCID"), empVO.asInt("CODCID"),
						parceiroVO.asInt("CODCID"), rsTGFCAB.getString("ATUALLIVISS"), rsTGFCAB.getString("ISSRETIDO"));
				if (codCid > 0) {
					DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Cidade",
							new Object[] { Integer.valueOf(codCid) });
					// A city without CODMUNFIS yields zero here.
					codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
				}
			}
			XMLUtils.addContentElement(issqnEl, "cMunFG", codMunFis);
			XMLUtils.addContentElement(issqnEl, "cListServ", servicoVO.asBigDecimal("CODLST"));
		}
		return issqnEl;
	}

	private Element gerarPIS(ResultSet rsTGFITE) throws Exception {
		return gerarImpFed("PIS", rsTGFITE);
	}

	private Element gerarReboque() throws Exception {
		Element reboqueEl = null;
		return reboqueEl;
	}

	private Element gerarRetTransp(ResultSet rsTGFCAB) throws Exception {
		Element retTranspEl = null;
		if ((rsTGFCAB.getDouble("VLRFRETE") != 0) && ("S".equals(rsTGFCAB.getString("TIPFRETE")))) {
			return retTranspEl;
		} else {
			return retTranspEl;
		}
	}

	private Element gerarRetTrib() throws Exception {
		Element retTribEl = null;
		return retTribEl;
	}

	private Element gerarTotal(ResultSet rsTGFCAB) throws Exception {
		Element totalEl = new Element("total");
		// ICMSTot is always present. ISSQNtot and retTrib follow, in that order, only when they
		// are built.
		totalEl.addContent(gerarICMSTotal(rsTGFCAB));

		Element gerarISSQNtotEl = gerarISSQNtot(rsTGFCAB);
		if (gerarISSQNtotEl != null) {
			totalEl.addContent(gerarISSQNtotEl);
		}
		Element gerarRetTribEl = gerarRetTrib();
		if (gerarRetTribEl != null) {
			totalEl.addContent(gerarRetTribEl);
		}
		return totalEl;
	}

	private Element gerarTransp(ResultSet rsTGFCAB) throws Exception {
		Element transpEl = new Element("transp");
		int modFrete;
		// Only "C" maps to modFrete 0. Any other value, null included, maps to 1.
		if ("C".equals(rsTGFCAB.getString("CIF_FOB"))) {
			modFrete = 0;
		} else {
			modFrete = 1;
		}
		XMLUtils.addContentElement(transpEl, "modFrete", modFrete);
		Element transportaEl = gerarTransporta(rsTGFCAB);
		if (transportaEl != null) {
			transpEl.addContent(transportaEl);
		}
		Element veicTranspEl = gerarVeicTransp(rsTGFCAB);
		if (veicTranspEl != null) {
			transpEl.addContent(veicTranspEl);
		}
		Element retTranspEl = gerarRetTransp(rsTGFCAB);
		if (retTranspEl != null) {
			transpEl.addContent(retTranspEl);
		}

		Element reboqueEl = gerarReboque();
		if (reboqueEl != null) {
			transpEl.addContent(reboqueEl);
		}
		// vol is always appended, even with no children.
		transpEl.addContent(gerarVol(rsTGFCAB));
		return transpEl;
	}

	private Element gerarTransporta(ResultSet rsTGFCAB) throws Exception {
		Element transportaEl = null;
		// getInt returns 0 for SQL NULL too, so a missing carrier code produces no transporta.
		if (rsTGFCAB.getInt("CODPARCTRANSP") == 0) {
			return transportaEl;
		}

		transportaEl = new Element("transporta");
		DynamicVO transportadoraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
				new Object[] { rsTGFCAB.getBigDecimal("CODPARCTRANSP") });
		// If no partner is found, an empty transporta element is still returned.
		if (transportadoraVO != null) {
			String lblCNPJ;
			String CNPJ;
			// Both branches read CGC_CPF. Only the tag name differs, CPF for TIPPESSOA "F" and
			// CNPJ otherwise.
			if ("F".equals(transportadoraVO.asString("TIPPESSOA"))) {
				lblCNPJ = "CPF";
				CNPJ = transportadoraVO.asString("CGC_CPF");
			} else {
				lblCNPJ = "CNPJ";
				CNPJ = transportadoraVO.asString("CGC_CPF");
			}
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("Cidade.NOMECID"));
			String numEnd = StringUtils.getEmptyAsNull(transportadoraVO.asString("NUMEND")) == null ? ""
					: transportadoraVO.asString("NUMEND");
			String nomeEnd = transportadoraVO.asString("Endereco.TIPO") + " "
					+ ComercialNFEUtils
							.trocaCaracterPorEspaco(transportadoraVO.asString("Endereco.NOMEEND") + " N. " + numEnd);

			String ie = nroPuroIE(transportadoraVO.asString("IDENTINSCESTAD"), "TRANSP");

			// An IE of "0" is written as an empty IE tag.
			if ("0".equals(ie)) {
				ie = "";
			}

			XMLUtils.addContentElement(transportaEl, lblCNPJ, CNPJ);
			XMLUtils.addContentElement(transportaEl, "xNome",
					ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("RAZAOSOCIAL")));
			XMLUtils.addContentElement(transportaEl, "IE", ie);
			// trim drops the trailing space left when COMPLEMENTO is null or empty.
			XMLUtils.addContentElement(transportaEl, "xEnder", (nomeEnd + " "
					+ ComercialNFEUtils.trocaCaracterPorEspaco(transportadoraVO.asString("COMPLEMENTO") == null ? ""
							: transportadoraVO.asString("COMPLEMENTO"))).trim());
			XMLUtils.addContentElement(transportaEl, "xMun", nomeCid);
			XMLUtils.addContentElement(transportaEl, "UF", transportadoraVO.asString("Cidade.UnidadeFederativa.UF"));
		}
		return transportaEl;
	}

	private Element gerarVeicTransp(ResultSet rsTGFCAB) throws Exception {
		Element veicTranspEl = null;

		VeiculoTransportador veicTransportador = veiculoTransportador(rsTGFCAB);

		// An empty plate means no veicTransp at all.
		if ("".equals(veicTransportador.strPlaca)) {
			return veicTranspEl;
		}
		veicTranspEl = new Element("veicTransp");
		XMLUtils.addContentElement(veicTranspEl, "placa", veicTransportador.strPlaca);
		XMLUtils.addContentElement(veicTranspEl, "UF", veicTransportador.strUF);
		// RNTC is written only when the ANTT value is non-empty.
		if (StringUtils.getEmptyAsNull(veicTransportador.strANTT) != null) {
			XMLUtils.addContentElement(veicTranspEl, "RNTC", veicTransportador.strANTT);
		}

		return veicTranspEl;
	}

	private Element gerarVol(ResultSet rsTGFCAB) throws Exception {
		double volume;
		// Header weights win when positive. Otherwise the item totals are used, and a weight that
		// is still zero is left out of vol.
		double pesoBruto = rsTGFCAB.getDouble("PESOBRUTO") > 0 ? rsTGFCAB.getDouble("PESOBRUTO")
				: totalItens.pesoBruto;
		double pesoLiq = rsTGFCAB.getDouble("PESO") > 0 ? rsTGFCAB.getDouble("PESO") : totalItens.pesoLiq;

		Element volEl = new Element("vol");
		Element lacresEl = new Element("lacres");
		// A non-empty UNIPACITEDANTE parameter makes the volume count the accumulated negotiated
		// quantity instead of the header's QTDVOL.
		if (!paramUNIPACITEDANTE.equals("")) {
			volume = infTmpXmlNFe.acumQtdeNeg;
		} else {
			volume = rsTGFCAB.getDouble("QTDVOL");
		}

		// A zero volume omits qVol. Otherwise up to four decimals are written and trailing zeros
		// are dropped, so 3.0 gives "3" and 2.5 gives "2.5".
		String qVol = volume == 0 ? "" : dfValor0_en.format(volume);
		String esp = rsTGFCAB.getString("VOLUME") != null ? rsTGFCAB.getString("VOLUME").trim() : "";
		String marca = rsTGFCAB.getString("MARCA") != null ? rsTGFCAB.getString("MARCA").trim() : "";
		String nVol = rsTGFCAB.getString("NUMERACAOVOLUMES") != null ? rsTGFCAB.getString("NUMERACAOVOLUMES").trim()
				: "";

		if (!"".equals(qVol)) {
			XMLUtils.addContentElement(volEl, "qVol", qVol);
		}
		if (!"".equals(esp)) {
			XMLUtils.addContentElement(volEl, "esp", rsTGFCAB.getString("VOLUME"));
		}
		if (!"".equals(marca)) {
			XMLUtils.addContentElement(volEl, "marca", marca);
		}
		if (!"".equals(nVol)) {
			XMLUtils.addContentElement(volEl, "nVol", rsTGFCAB.getString("NUMERACAOVOLUMES"));
		}
		if (pesoLiq > 0) {
			XMLUtils.addContentElement(volEl, "pesoL", dfValor3_en.format(pesoLiq));
		}
		if (pesoBruto > 0) {
			XMLUtils.addContentElement(volEl, "pesoB", dfValor3_en.format(pesoBruto));
		}
		String nlacre = rsTGFCAB.getString("LACRES") != null ? rsTGFCAB.getString("LACRES").trim() : "";

		if (!"".equals(nlacre)) {
			XMLUtils.addContentElement(lacresEl, "nLacre", nlacre);
		}

		// lacres is attached only when it received an nLacre child.
		if (!lacresEl.getChildren().isEmpty()) {
			volEl.addContent(lacresEl);
		}

		return volEl;
	}

	/**
	 * Retorna o código da cidade a ser utilizado nas tags de serviço.<br>
	 * Usa a cidade do local de prestação, se informada. Caso contrário:<br>
	 * Entradas: cidade da empresa se o ISS for retido, senão cidade do parceiro.<br>
	 * Saídas: cidade do parceiro se o ISS for retido, senão cidade da empresa.
	 */
	private int getCidadeServico(int cidadeServ, int cidadeEmp, int cidadeParc, String entSai, String issRetido) {
		int result = 0;
		if (cidadeServ != 0) {
			result = cidadeServ;
		} else if ("E".equals(entSai)) {
			if ("S".equals(issRetido)) {
				result = cidadeEmp;
			} else {
				result = cidadeParc;
			}
		} else {
			if ("S".equals(issRetido)) {
				result = cidadeParc;
			} else {
				result = cidadeEmp;
			}
		}
		return result;
	}

	private class VeiculoTransportador {
		String strANTT, strPlaca, strUF;
		int intUF;
	}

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
		BigDecimal SEQUENCIA, CODIMP;
		String usoProd;
	}

	private Element gerarInformacoesVeiculosNovos(ResultSet rsTGFCAB, DynamicVO produtoVO) throws Exception {
		Element veiculosNovosEl = null;
		// Only the first vehicle registered for the product is used.
		Collection veiculos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Veiculo", "this.CODPROD = ?",
				new Object[] { produtoVO.asBigDecimal("CODPROD") }));
		if (!veiculos.isEmpty()) {
			DynamicVO veiculoVO = (DynamicVO) veiculos.iterator().next();
			// The tag is built only when the operation type's GERARTAGJNFE is "S". A null flag
			// counts as off, and null is returned.
			if (StringUtils.getNullAsEmpty(topVO.asString("GERARTAGJNFE")).equals("S")) {
				veiculosNovosEl = new Element("veicProd");

				String tpOp = StringUtils.getNullAsEmpty(rsTGFCAB.getString("TIPOPTAGJNFE"));
				XMLUtils.addContentElement(veiculosNovosEl, "tpOp", tpOp);
				XMLUtils.addContentElement(veiculosNovosEl, "chassi",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")));
				XMLUtils.addContentElement(veiculosNovosEl, "cCor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CORFAB")));
				XMLUtils.addContentElement(veiculosNovosEl, "xCor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("COR")));
				XMLUtils.addContentElement(veiculosNovosEl, "pot",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CAPPOTCIL")));
				XMLUtils.addContentElement(veiculosNovosEl, "CM3",
						StringUtils.getNullAsEmpty(veiculoVO.asString("POTENCIA")));
				XMLUtils.addContentElement(veiculosNovosEl, "pesoL", dfValor3_en.format(produtoVO.asDouble("PESOLIQ")));
				XMLUtils.addContentElement(veiculosNovosEl, "pesoB",
						dfValor3_en.format(produtoVO.asDouble("PESOBRUTO")));
				XMLUtils.addContentElement(veiculosNovosEl, "nSerie",
						StringUtils.getNullAsEmpty(veiculoVO.asString("SERIAL")));
				XMLUtils.addContentElement(veiculosNovosEl, "tpComb",
						StringUtils.getNullAsEmpty(veiculoVO.asString("COMBUSTIVEL")));
				XMLUtils.addContentElement(veiculosNovosEl, "nMotor",
						StringUtils.getNullAsEmpty(veiculoVO.asString("NUMMOTOR")));
				XMLUtils.addContentElement(veiculosNovosEl, "CMKG",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CMKG")));
				XMLUtils.addContentElement(veiculosNovosEl, "dist",
						StringUtils.getNullAsEmpty(veiculoVO.asString("DISTEIXOS")));
				// RENAVAM is written only when non-empty.
				if (!StringUtils.getNullAsEmpty(veiculoVO.asString("RENAVAM")).equals("")) {
					XMLUtils.addContentElement(veiculosNovosEl, "RENAVAM",
							ComercialNFEUtils.trocaCaracterPorEspaco(veiculoVO.asString("RENAVAM")));
				}
				XMLUtils.addContentElement(veiculosNovosEl, "anoMod", veiculoVO.asBigDecimal("ANOMOD"));
				XMLUtils.addContentElement(veiculosNovosEl, "anoFab", veiculoVO.asBigDecimal("ANOFABRIC"));
				XMLUtils.addContentElement(veiculosNovosEl, "tpPint",
						StringUtils.getNullAsEmpty(veiculoVO.asString("TIPINT")));
				XMLUtils.addContentElement(veiculosNovosEl, "tpVeic", veiculoVO.asBigDecimal("TIPVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "espVeic", veiculoVO.asBigDecimal("ESPVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "VIN",
						StringUtils.getNullAsEmpty(veiculoVO.asString("CONDVIN")));
				XMLUtils.addContentElement(veiculosNovosEl, "condVeic", veiculoVO.asBigDecimal("CONDVEI"));
				XMLUtils.addContentElement(veiculosNovosEl, "cMod", veiculoVO.asBigDecimal("CODMARCAMOD"));
			}
		}
		return veiculosNovosEl;
	}

	private Timestamp getDataFabricacao(BigDecimal codProduto, BigDecimal codEmpresa, BigDecimal codLocalOrig,
			String controle) throws Exception {
		ResultSet rsTGFLOT = null;
		Timestamp dataFabricacao = null;

		try {
			queTGFLOT.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProduto));
			queTGFLOT.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(codEmpresa));
			// The origin location filters lots only with processing enabled. Otherwise 0 is bound.
			// Null codes are bound as zero.
			queTGFLOT.setNamedParameter("CODLOCAL",
					paramTemBeneficiamento ? BigDecimalUtil.getValueOrZero(codLocalOrig) : BigDecimal.ZERO);
			queTGFLOT.setNamedParameter("CONTROLE", controle);
			rsTGFLOT = queTGFLOT.executeQuery();
			// Only the first row is read. The result is null when no row matches.
			if (rsTGFLOT.next()) {
				dataFabricacao = rsTGFLOT.getTimestamp("DATA");
			}
		} finally {
			// The result set is closed even when the query throws. The statement itself is a field
			// reused across calls, with every parameter rebound each time.
			closeResultSet(rsTGFLOT);
		}
		return dataFabricacao;
	}

	private Timestamp getDataValidade(BigDecimal codProduto, BigDecimal codEmpresa, BigDecimal codLocalOrig,
			String controle) throws Exception {
		ResultSet rsTGFEST = null;
		Timestamp dataFabricacao = null;

		try {
			queTGFEST.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(codProduto));
			queTGFEST.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(codEmpresa));
			queTGFEST.setNamedParameter("CODLOCAL",
					paramTemBeneficiamento ? BigDecimalUtil.getValueOrZero(codLocalOrig) : BigDecimal.ZERO);
			queTGFEST.setNamedParameter("CONTROLE", controle);
			rsTGFEST = queTGFEST.executeQuery();
			// Only the first row's DATA is returned. The result is null when nothing matches.
			if (rsTGFEST.next()) {
				dataFabricacao = rsTGFEST.getTimestamp("DATA");
			}
		} finally {
			closeResultSet(rsTGFEST);
		}
		return dataFabricacao;
	}

	/**
	 * DecimalFormat keeps internal state, so one generator instance should not format from several
	 * threads at once. These patterns have no grouping and round HALF_EVEN.
	 */
	private DecimalFormat dfValor0_en = new DecimalFormat("#0.####", DS_POINT);
	/**
	 * Always two decimals, for example 1234.5 gives "1234.50".
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
	private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
}
