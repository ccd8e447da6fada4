package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

	/**
	 * Returns "name: value" for the requested DIFAL/FCP field of the current item,
	 * or an empty string when the value is absent or zero.
	 */
	private String complementoDifalFCP(String nomeComplemento) {
		String valor = "";
		ImpostoItem impostoICMS = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 1);
		if (impostoICMS != null) {
			if (impostoICMS.percPartDifal > 0.0) {
				if ("vBCUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseDifal);
				} else if ("pICMSInter".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.aliquotaDifal);
				} else if ("pICMSUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.aliqIntDest);
				} else if ("pICMSInterPart".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percPartDifal);
				} else if ("vICMSUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrDifalDest);
				} else if ("vICMSUFRemet".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrDifalRem);
				} else if ("vBCFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseFcp);
				} else if ("pFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percFcp);
				} else if ("vFCPUFDest".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrFcp);
				}
			}
			if (impostoICMS.percFCPInterno > 0.0) {
				if ("vBCFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.baseFCPInterno);
				} else if ("pFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.percFCPInterno);
				} else if ("vFCP".equalsIgnoreCase(nomeComplemento)) {
					valor = dfValor2_en.format(impostoICMS.vlrFCPInterno);
				}
			}
		}

		// Runs after the ICMS lookup. The ST names differ from the ICMS ones, so neither
		// overwrites the other.
		ImpostoItem impostoST = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 2);
		if (impostoST != null && impostoST.percFCPInterno > 0.0) {
			if ("vBCFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.baseFCPInterno);
			} else if ("pFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.percFCPInterno);
			} else if ("vFCPST".equalsIgnoreCase(nomeComplemento)) {
				valor = dfValor2_en.format(impostoST.vlrFCPInterno);
			}
		}

		// A value that formats as "0.00" counts as absent, so no "name: value" pair is produced.
		if (!"".equals(valor) && !"0.00".equals(valor)) {
			valor = nomeComplemento + ": " + valor;
		} else {
			valor = "";
		}
		return valor;
	}

	private boolean ehPedido(String nomeVariavel) throws SQLException {
		// TIPMOV must be non-empty; charAt(0) throws otherwise.
		char tipoMovimento = rsetTGFCAB.getString("TIPMOV").charAt(0);
		boolean ehPedido = false;
		ehPedido |= "N\u00famero do Pedido".equals(nomeVariavel) && "V-C".indexOf(tipoMovimento) > -1;
		ehPedido |= "Nro. Pedido de Venda".equals(nomeVariavel) && tipoMovimento == 'V';
		ehPedido |= "Nro. Pedido de Compra".equals(nomeVariavel) && tipoMovimento == 'C';
		return ehPedido;
	}

	private void prepararItemDaNota() throws Exception {
		infTmpXmlNFe.qtdNeg = iteAgrupada.getDouble("QTDNEG");
		infTmpXmlNFe.valorUnitario = iteAgrupada.getDouble("VLRUNIT");
		infTmpXmlNFe.indicadorDevolucao = "S".equals(iteAgrupada.getString("INDDEVOLUCAONFCOM"));
		
		// The item's origin wins; an empty item value falls back to the product.
		infTmpXmlNFe.origProd = StringUtils.getEmptyAsNull(iteAgrupada.getString("ORIGPROD")) == null ? this.produtoVO.asString("ORIGPROD") :  iteAgrupada.getString("ORIGPROD");

		String codVolITE = iteAgrupada.getString("CODVOL");

		if (paramUsaCodVolParc && !StringUtils.isEmpty(iteAgrupada.getString("CODVOLPARC"))) {
			codVolITE = iteAgrupada.getString("CODVOLPARC");
		}

		infTmpXmlNFe.codigoVolume = codVolITE;

		// Forces the product's standard unit, and no quantity or value conversion is done.
		if (paramUSARUNIDPADNFE) {
			infTmpXmlNFe.codigoVolume = StringUtils.getNullAsEmpty(produtoVO.asString("CODVOL"));
		} else if (!iteAgrupada.getString("CODVOL").equals(this.produtoVO.asString("CODVOL"))) {
			BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");
			String controle = iteAgrupada.getString("CONTROLE");
			BigDecimal quantidadeRenegociada = BigDecimal.valueOf(infTmpXmlNFe.qtdNeg);
			BigDecimal valorUnitario = BigDecimal.valueOf(infTmpXmlNFe.valorUnitario);

			ComercialUtils.MontantesVolumeAlternativo montantesVolAlt = ComercialUtils.calcularVolumeAlternativo(codigoProduto, iteAgrupada.getString("CODVOL"), controle,
					quantidadeRenegociada, valorUnitario);

			// Counts origin notes linked through TGFVAR that were fiscal coupons, meaning series
			// CF or a TOP flagged CUPOMFISCAL. The TOP version is matched on DHALTER. If any
			// exist, the converted unit value is rounded to 2 decimals.
			boolean acompanhamentoCupom = (((BigDecimal) NativeSql.getColumnValue(
					"COUNT(1)",
					"TGFCAB C, TGFVAR V, TGFTOP T",
					"C.NUNOTA = V.NUNOTAORIG AND V.NUNOTA=? AND T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER AND (C.SERIENOTA = 'CF' OR T.CUPOMFISCAL = 'S')",
					new Object[] {iteAgrupada.getBigDecimal("NUNOTA")})).intValue()) > 0;

			infTmpXmlNFe.qtdNeg = montantesVolAlt.getQtdVolAlternativo().doubleValue();
			infTmpXmlNFe.valorUnitario =
					(acompanhamentoCupom ? BigDecimalUtil.getRoundedDouble(montantesVolAlt.getVlrVolAlternativo().doubleValue(), 2) : montantesVolAlt.getVlrVolAlternativo().doubleValue());
		}

		// Repasse reduction comes from the item's tax lines; the VLRREPRED column is used only
		// when that total is zero.
		infTmpXmlNFe.vlrRepRed = getTotalRedRepasseItem(iteAgrupada.getInt("SEQUENCIA"));

		if (infTmpXmlNFe.vlrRepRed == 0.0) {
			infTmpXmlNFe.vlrRepRed = iteAgrupada.getDouble("VLRREPRED");
		}

		// Net unit value. With QTDNEG 4, VLRUNIT 10, VLRDESC 2 and repasse 1 it becomes 10 - 2/4 -
		// 1/4 = 9.25. When quantity is zero, the totals are subtracted whole so nothing is divided
		// by zero. With a desoneração motive (CODMOTDESONERAICMS > 0) the repasse is not
		// subtracted.
		if (temValorLiquidoItemNfe) {
			if (infTmpXmlNFe.qtdNeg == 0.0) {
				if (iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
					infTmpXmlNFe.valorUnitario = (infTmpXmlNFe.valorUnitario - iteAgrupada.getDouble("VLRDESC"));
				} else {
					infTmpXmlNFe.valorUnitario = (infTmpXmlNFe.valorUnitario - iteAgrupada.getDouble("VLRDESC")) - infTmpXmlNFe.vlrRepRed;
				}
			} else if (iteAgrupada.getInt("CODMOTDESONERAICMS") > 0) {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - (iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg);
			} else {
				infTmpXmlNFe.valorUnitario = infTmpXmlNFe.valorUnitario - (iteAgrupada.getDouble("VLRDESC") / infTmpXmlNFe.qtdNeg) -
						(infTmpXmlNFe.vlrRepRed / infTmpXmlNFe.qtdNeg);
			}
		}

		// Reset per item because infTmpXmlNFe is reused across items.
		infTmpXmlNFe.ehServicoComISS = false;
		// A CODTRIB 41 item used as a service is treated as ISS when the product has no ICMS or
		// the company is in Simples.
		if ("S".equals(this.produtoVO.asString("USOPROD")) && iteAgrupada.getInt("CODTRIB") == 41) {
			infTmpXmlNFe.ehServicoComISS = !"S".equals(this.produtoVO.asString("TEMICMS")) || NFeUtils.ehEmpresaOptantePeloSimples(this.empresaVO);
		}

		totaisItem = new TotaisItem();

		boolean isImpPorSequencia = true;
		buildImpostosRetidoNota(isImpPorSequencia);
	}

	private String prepararPacotes() throws Exception  {
		String controle = iteAgrupada.getString("CONTROLE");
		// An empty control is looked up as a single space.
		if (StringUtils.isEmpty(controle)) {
			controle = " ";
		}

		BigDecimal codigoProduto = iteAgrupada.getBigDecimal("CODPROD");

		DynamicVO volumeAlternativoVO = null;

		// Package text is built only when the parameter names a unit different from the item's
		// unit; a missing alternate volume yields null.
		if (!StringUtils.isEmpty(paramUNIPACITEDANTE) && !paramUNIPACITEDANTE.equals(infTmpXmlNFe.codigoVolume)) {
			volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(codigoProduto, paramUNIPACITEDANTE, controle);

			if (volumeAlternativoVO == null) {
				return null;
			}

			double quantidadeVolumeAlternativo = volumeAlternativoVO.asDouble("QUANTIDADE");
			// A factor of 0 or 1 yields no package text.
			if ((quantidadeVolumeAlternativo > 0) && (quantidadeVolumeAlternativo != 1)) {
				double quantidadeNegociada = iteAgrupada.getDouble("QTDNEG");

				// "D" divides by the package factor and anything else multiplies. QTDNEG 24 with
				// QUANTIDADE 12 and "D" gives 2.
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA"))) {
					quantidadeNegociada = quantidadeNegociada / quantidadeVolumeAlternativo;
				} else {
					quantidadeNegociada = quantidadeNegociada * quantidadeVolumeAlternativo;
				}

				quantidadeNegociada = BigDecimalUtil.getRoundedDouble(quantidadeNegociada, 9);
				// Accumulates across all items of the note; it is not reset here.
				infTmpXmlNFe.acumQtdVolAlt += quantidadeNegociada;

				// Left-padded to 6 characters and cut to the last 6, so longer text loses its
				// leading characters.
				String qtdFormatada = StringUtils.padl(dfValor2_pt.format(quantidadeNegociada), 6);
				return "(" + qtdFormatada.substring(Math.max(qtdFormatada.length() - 6, 0), qtdFormatada.length()) + "Pct)";
			}
		}

		return null;
	}

	
	/**
	 * Prefixes the cleaned description when enabled; if cleaning throws, the text is added without
	 * it.
	 */
	private void appendInfoAdicional(StringBuilder buf, String descricao, String s) {
		if (empUsaDescrComplemento && StringUtils.isNotEmpty(descricao)) {
			try {
				appendInfoAdicional(buf, NFeUtils.removeCaracteresEspeciais(descricao).concat(": ").concat(s));
			} catch (Exception e) {
				appendInfoAdicional(buf, s);
			}
		} else {
			appendInfoAdicional(buf, s);
		}
	}

	private void appendInfoAdicional(StringBuilder buf, String s) {
		// Empty text is ignored; the separator goes only between entries.
		if (StringUtils.getEmptyAsNull(s) != null)
			buf.append(buf.length() > 0 ? paramSEPINFORMDANFE : "").append(s);
	}

	public Element gerarEmitenteDPEC(BigDecimal codigo) throws Exception {
		DynamicVO empresaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigo);

		Element ideDec = new Element("ideDec");

		XMLUtils.addContentElement(ideDec, "cUF", empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE"));
		XMLUtils.addContentElement(ideDec, "tpAmb", empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM"));
		XMLUtils.addContentElement(ideDec, "verProc", paramVersaoSistema);

		XMLUtils.addContentElement(ideDec, "CNPJ", empresaVO.asString("CGC"));
		XMLUtils.addContentElement(ideDec, "IE", NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE));

		return ideDec;
	}

	
	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt, null);
	}
	
	/**
	 * Takes the date from dt and the time from hora, shifted to the company UF's zone, or from the
	 * current UF time when hora is null. A hora earlier than the current UF time is replaced by
	 * it, so the emitted time is never in the past. The UF offset is appended.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");

		Timestamp hr = null;

		if (hora == null) {
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));

		} else {
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
			if (horaAtual.getTime() > hr.getTime()) {
				hr = horaAtual;
			}
		}
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());

		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));

		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis())) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
	}
	
	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception {
		// Emits 1 for a contributor with IE, 2 for empty or "ISENTO" (any case), and 9 for foreign
		// recipients or company classification C.
		String indIEDest = "1";
		if (estrangeiro || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))) {
			indIEDest = "9";
		} else {
			if (StringUtils.isEmpty(inscricaoEstadual) || (inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1))
				indIEDest = "2";
		}

		XMLUtils.addContentElement(dest, "indIEDest", indIEDest);

		if ("1".equals(indIEDest)) {
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);

		} else if ("9".equals(indIEDest) && StringUtils.isNotEmpty(inscricaoEstadual) && (inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1) && !estrangeiro) {
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);

		}
	}

	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		// An empty parameter or non-numeric entries yield no values, only an empty or shorter
		// list.
		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// entries that are not numbers are skipped
			}
		}

		return result;
	}

	private String resolveInscricaoEstadual(boolean fisica) throws Exception {
		String inscricaoEstadual = null;

		// Operation types in paramTOPNFEINTEGR use the company's own IE as the recipient's.
		if (paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))) {
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		} else {
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"), tipoOperacaoVO.asString("CLASSIFICMS"));
			if (fisica && "C-I-X".indexOf(classifIcms) > -1) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(this.parceiroVO.asString("IDENTINSCESTAD"),
						NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}
		return inscricaoEstadual;
	}

	
	private String montaTextoCargaMediaItem() throws Exception {
		StringBuffer buf = new StringBuffer();
		// The national total takes precedence, then imported; only without both are federal, state
		// and municipal parts listed. Returns "" when all are zero.
		if (totaisItem.valorTotalNacTrib > 0) {
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		} else if (totaisItem.valorTotalImpTrib > 0) {
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		} else {
			if (totaisItem.valorTotalFedNacionalTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}
			if (totaisItem.valorTotalFedImportadoTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}
			if (totaisItem.valorTotalEstTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}
			if (totaisItem.valorTotalMunTrib > 0) {
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if (buf.length() > 0) {
			return "Val. aprox. tributos: " + buf.toString();
		} else {
			return "";
		}
	}

	private void updateSeqFiscalItem(ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupado, boolean agruparProdutosNfe) throws Exception {
		// Writes back only when persisting, when a fiscal number was assigned, and when items are
		// not grouped, since a grouped line has no single ItemNota row.
		if (!geracaoApenasXmlConferencia && numeroItem > 0 && !agruparProdutosNfe) {
			PersistentLocalEntity itemEntity = dwfFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] {iteAgrupado.getBigDecimal("NUNOTA"), iteAgrupado.getBigDecimal("SEQUENCIA")});
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("SEQUENCIAFISCAL", BigDecimal.valueOf(numeroItem));
			itemEntity.setValueObject((EntityVO) itemVO);
		}
	}

	private void addValoresIcmsFcpInterno(Element icms, ImpostoItem impostoItem, int cst) throws Exception {
		if (impostoItem.percFCPInterno > 0) {
			XMLUtils.addContentElement(icms, "pFCP", dfValor4_en.format(impostoItem.percFCPInterno));
			XMLUtils.addContentElement(icms, "vFCP", dfValor2_en.format(impostoItem.vlrFCPInterno));

			// For CST 51, FCP is split by deferral percentage. vlrFCPInterno 10 and
			// percDiferimento 40 give vFCPDif 4.00 and vFCPEfet 6.00. The note total still adds
			// the full 10.
			if ((cst == 51) && utilizaNovaConfigNTV121) {
				XMLUtils.addContentElement(icms, "pFCPDif", dfValor4_en.format(impostoItem.percDiferimento));
				XMLUtils.addContentElement(icms, "vFCPDif", dfValor2_en.format(impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100)));
				XMLUtils.addContentElement(icms, "vFCPEfet",
						dfValor2_en.format(impostoItem.vlrFCPInterno - (impostoItem.vlrFCPInterno * (impostoItem.percDiferimento / 100))));
			}

			totaisItens.totalIcmsFcpInterno += impostoItem.vlrFCPInterno;
		}
	}
}
