package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

	private Element gerarDadosDoProduto() throws Exception {
		Element prod = new Element("prod");

		// Código do produto por padrão é o código da nota/item
		String cProd = iteAgrupada.getString("PRODUTONFE");
		
		// Only for a listed company CNPJ and a product flagged PRODUTONFE = 1, the reference
		// replaces the item code. A blank reference stops generation. A non-blank lot is appended
		// after one space, e.g. "ABC" and lot "L7" give "ABC L7".
		if (empresasComTermoResponsabilidadeCodProdDif().contains(StringUtils.trim(empresaVO.asString("CGC"))) && produtoVO != null && produtoVO.asInt("PRODUTONFE") == 1) {
			String referencia = StringUtils.trim(produtoVO.asString("REFERENCIA"));
			if (StringUtils.isEmpty(referencia)) {
				throw new Exception("A referência do seu produto não está preenchida. Este campo é obrigatório. ");
			}

			String numLote = StringUtils.trim(iteAgrupada.getString("CONTROLE"));
			
			if (StringUtils.isNotEmpty(numLote)) {
				cProd = referencia + " " + numLote;
			} else {
				cProd = referencia;
			}
		// Se o código do produto for null, então coloca o CODPROD
		} else if(StringUtils.isEmpty(cProd)) {
			cProd = String.valueOf(produtoVO.asBigDecimalOrZero("CODPROD"));
		}

		XMLUtils.addContentElement(prod, "cProd", cProd);

		String descrProd = produtoVO.asString("DESCRPROD");

		if (paramUsaDescricaoNFE) {
			String descrProdNFE = StringUtils.getEmptyAsNull(produtoVO.asString("DESCRPRODNFE"));

			if (descrProdNFE != null) {
				descrProd = descrProdNFE;
			}
		}

		if (paramComprimentoDescrProd > 0) {
			descrProd = StringUtils.secureSubstring(descrProd, 0, paramComprimentoDescrProd);
		}

		descrProd = NFeUtils.removeCaracteresEspeciais(descrProd);

		XMLUtils.addContentElement(prod, "xProd", descrProd);

		String codigoClassificacao = iteAgrupada.getString("CODIGONFCOM");
		
		if (StringUtils.isEmpty(codigoClassificacao)) {
			requiredFieldException("Cod. Item NFCom");
		}

		XMLUtils.addContentElement(prod, "cClass", codigoClassificacao);
		
		XMLUtils.addContentElement(prod, "CFOP", StringUtils.stringZero(iteAgrupada.getInt("CODCFO"), 4));

		String uMed = StringUtils.trim(NFeUtils.removeCaracteresEspeciais(infTmpXmlNFe.codigoVolume));
		// Only the exact trimmed code "UN" is rewritten; any other unit code passes through
		// unchanged.
		uMed = "UN".equals(uMed) ? "4" : uMed;
		XMLUtils.addContentElement(prod, "uMed", uMed);
		
		BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");
		DynamicVO unidAltTributVO = cacheUnidadesAlternativasTributacao.get(codigoProduto);

		String ceanTrib = StringUtils.getNullAsEmpty(iteAgrupada.getString("GTINTRIBNFE"));
		boolean semConfigUnidadeTribExport = true;
		boolean isDescrUnTribExport = false;
		boolean isUnTribExportacao = false;
		if (unidAltTributVO != null) {
			semConfigUnidadeTribExport = StringUtils.isEmpty(unidAltTributVO.asString("DESCRUNTRIBEXPORT")) && !unidAltTributVO.asBoolean("UNTRIBEXPORTACAO");
			// This cfopsExportacao is the field, not the String array declared further down, whose
			// scope starts at its own declaration. A null field makes both export flags false.
			isDescrUnTribExport = StringUtils.isNotEmpty(unidAltTributVO.asString("DESCRUNTRIBEXPORT")) && (cfopsExportacao != null && cfopsExportacao.contains(iteAgrupada.getInt("CODCFO")));
			isUnTribExportacao = unidAltTributVO.asBoolean("UNTRIBEXPORTACAO") && (cfopsExportacao != null && cfopsExportacao.contains(iteAgrupada.getInt("CODCFO")));
		}
		
		// The product or alternative-unit fallbacks apply only when the item brings no GTINTRIBNFE
		// of its own.
		if (StringUtils.isEmpty(ceanTrib)) {
			if (unidAltTributVO == null) {
				if (produtoVO.asInt("TIPGTINNFE") == 2) {
					ceanTrib = produtoVO.asString("REFERENCIA");
				}
			} else if (unidAltTributVO.asInt("TIPGTINNFE") == 3 && (semConfigUnidadeTribExport || isDescrUnTribExport || isUnTribExportacao)) {
				ceanTrib = unidAltTributVO.asString("CODBARRA");
			}
		}

		// O gtin somente é preenchido caso TIPGTINNFE esteja 1 - cód. barra ou 2 - referência
		// Caso o campo seja nulo, assume-se que o produto não possui gtin
		if (produtoVO.asBigDecimalOrZero("TIPGTINNFE").intValue() == 0 || StringUtils.isEmpty(ceanTrib)) ceanTrib = "SEM GTIN";
		
		double vDesc = 0;

		String codigoVolume = StringUtils.getNullAsEmpty(infTmpXmlNFe.codigoVolume).trim();
		double qtdNeg = infTmpXmlNFe.qtdNeg;
		double valorUnitario = infTmpXmlNFe.valorUnitario;
		double vProd = qtdNeg * valorUnitario;
		double vUnTrib = infTmpXmlNFe.valorUnitario;
		String codigoSuframa = StringUtils.getEmptyAsNull(parceiroVO.asString("ComplementoParc.CODSUFRAMA"));

		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		// Exemption needs all three: an ICMS tax row, a reason code above zero and a positive
		// VLRREPRED.
		boolean temDesoneracao = impostoICMS != null && iteAgrupada.getInt("CODMOTDESONERAICMS") > 0 && impostoICMS.VLRREPRED > 0;

		if (temValorLiquidoItemNfe) {
			if (temDesoneracao) {
				vProd = iteAgrupada.getDouble("VLRTOT") - iteAgrupada.getDouble("VLRDESC");
				vDesc = infTmpXmlNFe.vlrRepRed;
				totaisItens.totalRepRedDesoneracaoDesc += vDesc;
				totaisItens.totalRepRedDesoneracao += infTmpXmlNFe.vlrRepRed;
			} else {
				// In net-value mode the discount is folded into vProd, so the tag discount is
				// always zeroed. Example: VLRTOT 100, VLRDESC 10, vlrRepRed 5 gives vProd 85 and
				// vDesc 0.
				vProd = iteAgrupada.getDouble("VLRTOT") - iteAgrupada.getDouble("VLRDESC") - infTmpXmlNFe.vlrRepRed;
				vDesc = iteAgrupada.getDouble("VLRDESC") + infTmpXmlNFe.vlrRepRed;

				if (vDesc < 0) {
					double vlrAcrescimo = Math.abs(vDesc);
					totaisItens.produtos += vlrAcrescimo;
				}

				vDesc = 0;
			}


			if (paramVLRPRODSEMPIS && codigoSuframa != null) {
				TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(iteAgrupada.getInt("SEQUENCIA"));
				
				vProd = vProd - (totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS);
				// Unit value is recomputed so that quantity times unit still matches the reduced
				// vProd. It fails on zero quantity.
				infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
			}

			if (paramVLRPRODSEMINSS && parceiroVO.asBoolean("CALCINSS") && "P".equals(parceiroVO.asString("CLASSIFICMS"))) {
				double vlrINSSRetido = buscaINSSRetidoItem(iteAgrupada.getInt("NUNOTA"), iteAgrupada.getInt("SEQUENCIA"));

				if (vlrINSSRetido > 0) {
					totaisItens.totalINSSRetido += vlrINSSRetido;
					vProd = vProd - vlrINSSRetido;
					infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
					vUnTrib = infTmpXmlNFe.valorUnitario;
				}
			}
		} else {
			vProd = iteAgrupada.getDouble("VLRTOT");

			if (ehDesoneraICMSSN()) {
				double valor = 0;
				// Values for codes 3 to 7 are added and the value for code 8 is subtracted;
				// missing rows count as zero.
				for (int i = 3; i <= 8; i++) {
					ImpostoItem imposto = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1, i);
					if (imposto != null) {
						if (i != 8) {
							valor += imposto.valor;
						} else {
							valor -= imposto.valor;
						}
					}
				}

				vDesc = iteAgrupada.getDouble("VLRDESC") + impostoICMS.valorDeson + (temDesoneracao?0:infTmpXmlNFe.vlrRepRed) + valor;

				totaisItens.totalVlrDesonICMSSN += impostoICMS.valorDeson + valor;
			} else {
				vDesc = iteAgrupada.getDouble("VLRDESC") + (temDesoneracao?0:infTmpXmlNFe.vlrRepRed);
			}

			if (temDesoneracao) {
				totaisItens.totalRepRedDesoneracaoDesc = BigDecimalUtil.addDouble(totaisItens.totalRepRedDesoneracaoDesc,infTmpXmlNFe.vlrRepRed);
			}

			// Quando o desconto é negativo, o mesmo vira acréscimo, portanto somamos ao valor do produto e zeramos o desconto
			if (vDesc < 0) {
				double vlrAcrescimo = Math.abs(vDesc);
				vProd = vProd + vlrAcrescimo;
				vDesc = 0;

				totaisItens.produtos += vlrAcrescimo;

				infTmpXmlNFe.valorUnitario = valorUnitario = calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg);
				vUnTrib = infTmpXmlNFe.valorUnitario;
			} else if (iteAgrupada.getDouble("VLRDESC") < 0) {
				totaisItens.totalDescontoNegativoComRepasse += iteAgrupada.getDouble("VLRDESC");
			}
		}

		if (unidAltTributVO != null && (semConfigUnidadeTribExport || isDescrUnTribExport || isUnTribExportacao)) {
			codigoVolume = StringUtils.getNullAsEmpty(unidAltTributVO.asString("CODVOL")).trim();

			if(isDescrUnTribExport) {
				codigoVolume = unidAltTributVO.asString("DESCRUNTRIBEXPORT");
			} else if(isUnTribExportacao) {
				codigoVolume = "TON";
			}

			double qtdadeUnidAlternativa = unidAltTributVO.asDouble("QUANTIDADE");

			// Conversion runs only when the item unit differs from the alternative CODVOL. With
			// "D", quantity is multiplied and price divided: QTDNEG 2, QUANTIDADE 12, VLRUNIT 24
			// give 24 and 2. Otherwise the reverse applies.
			if (!infTmpXmlNFe.codigoVolume.equals(unidAltTributVO.asString("CODVOL"))) {
				qtdNeg = iteAgrupada.getDouble("QTDNEG");
				valorUnitario = iteAgrupada.getDouble("VLRUNIT");
				if (qtdNeg != 0) {
					if ("D".equals(unidAltTributVO.asString("DIVIDEMULTIPLICA"))) {
						qtdNeg = qtdNeg * qtdadeUnidAlternativa;
						valorUnitario = valorUnitario / qtdadeUnidAlternativa;
					} else {
						qtdNeg = qtdNeg / qtdadeUnidAlternativa;
						valorUnitario = valorUnitario * qtdadeUnidAlternativa;
					}
				}

				qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);
				valorUnitario = BigDecimalUtil.getRoundedDouble(valorUnitario, 4);
				vUnTrib = valorUnitario;
				double vlrTotTrib = BigDecimalUtil.getRoundedDouble(qtdNeg * valorUnitario, 4);
				double vlrDiffArrendonamento = BigDecimalUtil.getRoundedDouble(vlrTotTrib - vProd, 4);
				// vlrTotTrib comes from the pre-discount unit price. Example: 10 × 5 = 50 against
				// a vProd of 45 differs by 5, so vUnTrib becomes 45 / 10 = 4.5.
				if (Math.abs(vlrDiffArrendonamento) > 0.01 && qtdNeg != 0) {
					// Atualiza apenas se existe uma diferença relevante no arredondamento maior que um 1 cent
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 10);
				}
			}
		}

		// The import tax leaves both vProd and the note product total. The commercial and taxable
		// unit values are each recomputed with their own quantity.
		if ("S".equals(tipoOperacaoVO.asString("DIGINFIMPORTA")) && ("E".equals(rsetTGFCAB.getString("TIPMOV")) || (paramSepararViiVprodNfe && !paramImpTagExcNotaNacionalizacao && "C".equals(rsetTGFCAB.getString("TIPMOV"))))) {

			queTotTGFIII.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			queTotTGFIII.setNamedParameter("SEQUENCIA", iteAgrupada.getBigDecimal("SEQUENCIA"));
			ResultSet rsetTotTGFIII = null;
			try {
				rsetTotTGFIII = queTotTGFIII.executeQuery();
				if (rsetTotTGFIII.next() && rsetTotTGFIII.getDouble("VLRIMPOSTO") > 0) {
					vProd = vProd - rsetTotTGFIII.getDouble("VLRIMPOSTO");
					totaisItens.produtos -= rsetTotTGFIII.getDouble("VLRIMPOSTO");
					infTmpXmlNFe.valorUnitario = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, infTmpXmlNFe.qtdNeg), 6);
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 6);
				}

			} finally {
				JdbcUtils.closeResultSet(rsetTotTGFIII);
			}
		}


		// Ajusta os valores unitários ao arredondamento das quantidades, evitando divergência nos totais da nota
		double vUnCom = infTmpXmlNFe.valorUnitario;

		// Both quantities must be positive. They are rounded to 4 decimals first so the unit
		// values agree with the quantities that are printed.
		if ((paramDivideVlrTotQtdNeg) && infTmpXmlNFe.qtdNeg > 0 && qtdNeg > 0) {
			infTmpXmlNFe.qtdNeg = BigDecimalUtil.getRoundedDouble(infTmpXmlNFe.qtdNeg, 4);
			qtdNeg = BigDecimalUtil.getRoundedDouble(qtdNeg, 4);

			vUnCom = getValorItemNFe(codigoProduto, descrProd, codigoVolume, vProd, vUnCom, infTmpXmlNFe.qtdNeg);
			vUnTrib = getValorItemNFe(codigoProduto, descrProd, codigoVolume, vProd, vUnTrib, qtdNeg);
		}
		// fim - ajustar arrendodamento 

		if (paramUsaCodVolParc) {
			// The partner unit is used only while the volume is still the item's own CODVOL,
			// meaning no alternative unit replaced it.
			if (!StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC")) && codigoVolume.equals(iteAgrupada.getString("CODVOL"))) { 
				codigoVolume = iteAgrupada.getString("CODVOLPARC");
			} else {
				codigoVolume = getCodigoVolumePorParceiro(codigoVolume);
			}
		}

		codigoVolume = NFeUtils.removeCaracteresEspeciais(codigoVolume);


		// REGRA ATINGE APENAS AS NOTAS DE EXPORTAÇÃO
		double qtdTribExportacao = iteAgrupada.getDouble("QTDTRIBEXPORT");
		// This local hides the field used above. The parameter is split without trimming, so
		// entries written with spaces after commas never match.
		String[] cfopsExportacao = StringUtils.isEmpty(paramCfopsTribExportacao) ?
				"5501,6501,6502,7101,7102,7127,7949".split(","): 
					paramCfopsTribExportacao.split(","); 
				boolean isExportacao = Arrays.asList(cfopsExportacao).contains(String.valueOf(iteAgrupada.getInt("CODCFO")));

				// This reads the uMed element added earlier, so uMed must be added before this
				// point. A "UN" volume shows here as "4".
				String uCom = XMLUtils.getContentChildAsString(prod, "uMed");

				if (!uCom.equals(codigoVolume) && qtdTribExportacao > 0 && isExportacao) {
					qtdNeg = qtdTribExportacao;
					vUnTrib = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, qtdNeg), 10);
				}

				// Kit items keep the same tag order as other items, but every total is zero.
				if(tipoImpItensNota == 2 && ehKit(iteAgrupada.getInt("SEQUENCIA"))) {
					// Item de kit: as tags de totais vão zeradas
					XMLUtils.addContentElement(prod, "qFaturada", "0");
					XMLUtils.addContentElement(prod, "vItem", "0");

					adicionaImpostosProporcionais(prod, vDesc);
					XMLUtils.addContentElement(prod, "vProd", "0");

				} else {
					// qFaturada always carries the commercial quantity, never the taxable or
					// export quantity.
					XMLUtils.addContentElement(prod, "qFaturada", dfValor0_en.format(infTmpXmlNFe.qtdNeg)); 

					XMLUtils.addContentElement(prod, "vItem", dfValor10_2_en.format(vUnCom));

					adicionaImpostosProporcionais(prod, vDesc);

					XMLUtils.addContentElement(prod, "vProd", dfValor2_en.format(vProd));

				}
				
				if (infTmpXmlNFe.indicadorDevolucao) {
					XMLUtils.addContentElement(prod, "indDevolucao", BigDecimal.ONE);
				}

				printDebug(String.format("NFCom nunota: %S, temValorLiquidoItemNfe: %S, prod: %S", rsetTGFCAB.getBigDecimal("NUNOTA"), temValorLiquidoItemNfe, XMLUtils.elementToString(prod)), false);
				
				return prod;
	}

	private double calculaValorUnitario(final BigDecimal codProd, final String descrProd, final String codVol, final double vProd, final double qtdNeg) throws Exception {
		// Zero quantity aborts with a message about the alternative unit. Negative quantities are
		// divided normally.
		if (qtdNeg == 0) {
			StringBuilder sbAppend = new StringBuilder();
			sbAppend.append("O produto " + codProd + " - " + descrProd + " na unidade " + codVol + " resultou em ");
			sbAppend.append("quantidade zero e valor total " + vProd + ", impossibilitando o cálculo do valor unitário. ");
			sbAppend.append("Por favor revise o cadastro da unidade alternativa.");

			throw new Exception(sbAppend.toString());
		}

		return vProd / qtdNeg;
	}
	
	/**
	 * Returns 0 when there is no row; only the first row is read.
	 */
	private double buscaINSSRetidoItem(int nunota, int sequencia) throws Exception {
		queINSSRetido.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota));
		queINSSRetido.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia));
		ResultSet rset = queINSSRetido.executeQuery();
		double valorInss = 0;
		if (rset.next()) {
			valorInss = rset.getDouble("VALOR");
		}
		rset.close();
		return valorInss;
	}

}
