package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Collection;

import javax.ejb.FinderException;
import org.jdom.Element;

public class GeradorXmlCFe {

	/**
	 * Pattern "#0.00" gives no grouping and always 2 decimals. With the point symbols, 1234.5
	 * formats as "1234.50".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCFe.DS_POINT);
	/**
	 * Comma variant, used for the DIFAL text: 1234.5 formats as "1234,50".
	 */
	private static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", GeradorXmlCFe.DS_COMMA);

	private Collection paramTOPNFEINTEGR;
	private NativeSql queTotIte;

	// Dados da nota
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private EntityFacade dwfFacade;

	private TotaisItens totaisItens;

	private TotaisItem totaisItem;

	private String incluirElemVlrTotalTributosFonte;

	private boolean isIncluirElemvTotTribCalculado = false;
	private boolean paramAddFreteAoTotTribNaLeiTransparencia;

	@SuppressWarnings({ "rawtypes" })
	private String resolveInscricaoEstadual(boolean fisica) throws Exception {
		String inscricaoEstadual = null;

		// Para as TOPs do parâmetro usar a IE da empresa
		if(paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))){
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"),
					NFeUtils.InscricaoEstadual.DESTINATARIO);
		} else {
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"),
					tipoOperacaoVO.asString("CLASSIFICMS"));

			if (fisica && "C-I-X".indexOf(classifIcms) > -1) {
				inscricaoEstadual = "";
			} else {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"),
						NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}

		return inscricaoEstadual;
	}

	/**
	 * Applies only to sales (TIPMOV "V"). On the TOP, "N" turns it off, "S" turns it on, and "P"
	 * defers to the partner. Any other TOP value gives false.
	 */
	private boolean temLeiTrasparencia() throws Exception {
		boolean result = false;

		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");

		if("V".equals(rsetTGFCAB.getString("TIPMOV")) && !"N".equals(tipoAplicLeiTranspNaTop)){
			if("P".equals(tipoAplicLeiTranspNaTop)){
				// Partner case: its own flag is "S", or CLASSIFICMS is found inside "C-P-X".
				result = "S".equals(parceiroVO.asString("APLICLEITRANSP")) ||
						"C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1;
			} else {
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	/**
	 * Adds the approximate tax element only when the transparency rule applies. The rate comes
	 * from the first source above zero: company/product (not when USOPROD is "S"), then product,
	 * then group/ICMS/company, then product group.
	 */
	private void addCargaMediaTributaria(Element imposto, DynamicVO produtoVO) throws Exception {
		DynamicVO empProdImpVO = null;
		DynamicVO grupoProdIcmsEmpVO = null;
		DynamicVO grupoProdVO = null;

		double valorTotalNacTrib = 0;
		double valorTotalFedTrib = 0;
		double valorTotalEstTrib = 0;
		double valorTotalMunTrib = 0;
		double valorTotalImpTrib = 0;
		double percValorNacTrib = 0;
		double percValorFedTrib = 0;
		double percValorEstTrib = 0;
		double percValorMunTrib = 0;
		double percValorImpTrib = 0;

		boolean produtoOrigemNacional = false;
		boolean calcularSeparado = false;

		if(temLeiTrasparencia()){
			grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

			try {
				empProdImpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[]{empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD")});
			} catch (FinderException e) {
				// Ignorar -> registro não existe
			}

			try {
				grupoProdIcmsEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa",
						new Object[]{empresaVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD")});
			} catch (FinderException e) {
				// Ignorar -> registro não existe
			}

			// An empty or missing origin counts as national. Otherwise origins 0, 3, 4, 5 and 8
			// are national and any other origin is imported.
			produtoOrigemNacional = StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null
					|| "0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1;

			if(produtoOrigemNacional){
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null && empProdImpVO.asDouble("PERCCMTNAC") > 0){
					// Empresa produto/imposto
					percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(produtoVO.asDouble("PERCCMTNAC") > 0){
					// Produto
					percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(grupoProdIcmsEmpVO!=null && grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0){
					// Grupo produto/icms empresa
					percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				} else if(grupoProdVO.asDouble("PERCCMTNAC") > 0){
					// Grupo produto
					percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}

				// With no single national rate, the federal, state and municipal parts are looked
				// up separately, using the same source order.
				if(percValorNacTrib == 0){
					calcularSeparado = true;
				}
			}else{
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null && empProdImpVO.asDouble("PERCCMTIMP") > 0){
					// Empresa produto/imposto
					percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(produtoVO.asDouble("PERCCMTIMP") > 0){
					// Produto
					percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(grupoProdIcmsEmpVO!=null && grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0){
					// Grupo produto/icms empresa
					percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				} else if(grupoProdVO.asDouble("PERCCMTIMP") > 0){
					// Grupo produto
					percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}

				// With no single imported rate, the separate parts are used, as in the national
				// case.
				if(percValorImpTrib == 0){
					calcularSeparado = true;
				}
			}

			if(calcularSeparado){
				if(!"S".equals(produtoVO.asString("USOPROD")) && empProdImpVO != null &&
						(empProdImpVO.asDouble("PERCCMTFED") > 0 || empProdImpVO.asDouble("PERCCMTEST") > 0)){
					// Empresa produto/imposto
					percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
				} else if(produtoVO.asDouble("PERCCMTFED") > 0 ||
						produtoVO.asDouble("PERCCMTEST") > 0 || produtoVO.asDouble("PERCCMTMUN") > 0){
					// Produto
					percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				} else if(grupoProdIcmsEmpVO!=null &&
						(grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0 ||
								grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0 ||
								grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)){
					// Grupo produto/icms empresa
					percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				} else if(grupoProdVO.asDouble("PERCCMTFED") > 0 ||
						grupoProdVO.asDouble("PERCCMTEST") > 0 || grupoProdVO.asDouble("PERCCMTMUN") > 0){
					// Grupo produto
					percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);
					percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
					percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
			}

			// Marca que o total de tributos foi calculado com base na Lei da Transparência
			isIncluirElemvTotTribCalculado = true;

			if(valorTotalNacTrib > 0 || valorTotalFedTrib > 0 || valorTotalEstTrib > 0 ||
					valorTotalMunTrib > 0 || valorTotalImpTrib > 0){
				Element vTotTribElem = new Element("vItem12741");

				if(valorTotalNacTrib > 0){
					// Values are rounded to 2 places before they are added to the note totals, so
					// each note total is the sum of the rounded item values.
					totaisItem.valorTotalNacTrib = BigDecimalUtil.getRoundedDouble(valorTotalNacTrib, 2);
					totaisItem.percValorNacTrib = percValorNacTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalNacTrib));

					totaisItens.somaValorTotalNacTrib += totaisItem.valorTotalNacTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalNacTrib;
				} else if(valorTotalImpTrib > 0){
					totaisItem.valorTotalImpTrib = BigDecimalUtil.getRoundedDouble(valorTotalImpTrib, 2);
					totaisItem.percValorImpTrib = percValorImpTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalImpTrib));

					totaisItens.somaValorTotalImpTrib += totaisItem.valorTotalImpTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalImpTrib;
				} else {
					if(produtoOrigemNacional){
						totaisItem.valorTotalFedNacionalTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedNacionalTrib = percValorFedTrib;

						totaisItens.somaValorTotalFedNacionalTrib += totaisItem.valorTotalFedNacionalTrib;
					} else {
						totaisItem.valorTotalFedImportadoTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedImportadoTrib = percValorFedTrib;

						totaisItens.somaValorTotalFedImportadoTrib += totaisItem.valorTotalFedImportadoTrib;
					}

					totaisItem.valorTotalEstTrib = BigDecimalUtil.getRoundedDouble(valorTotalEstTrib, 2);
					totaisItem.percValorEstTrib = percValorEstTrib;
					
					totaisItens.somaValorTotalEstTrib += totaisItem.valorTotalEstTrib;
					
					totaisItem.valorTotalMunTrib = BigDecimalUtil.getRoundedDouble(valorTotalMunTrib, 2);
					totaisItem.percValorMunTrib = percValorMunTrib;
					
					totaisItens.somaValorTotalMunTrib += totaisItem.valorTotalMunTrib;

					double somaCargasMedias = (
							totaisItem.valorTotalFedNacionalTrib
							+ totaisItem.valorTotalFedImportadoTrib
							+ totaisItem.valorTotalEstTrib
							+ totaisItem.valorTotalMunTrib);

					vTotTribElem.setText(dfValor2_en.format(somaCargasMedias));

					totaisItens.somaValorTotalTributos += somaCargasMedias;
				}

				// Index 0 places the element before any content already in imposto.
				imposto.addContent(0, vTotTribElem);
			}
		}
	}

	/**
	 * Follows the same precedence as the XML element: national, else imported, else the separate
	 * parts that are above zero. Returns "" when none are set.
	 */
	private String montaTextoCargaMediaItem() throws Exception {
		StringBuffer buf = new StringBuffer();

		if (totaisItem.valorTotalNacTrib > 0){
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		} else if (totaisItem.valorTotalImpTrib > 0){
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		} else {
			if(totaisItem.valorTotalFedNacionalTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}

			if(totaisItem.valorTotalFedImportadoTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}

			if(totaisItem.valorTotalEstTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}

			if(totaisItem.valorTotalMunTrib > 0){
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if(buf.length() > 0){
			return "Val. aprox. tributos: " + buf.toString();
		}

		return "";
	}

	/**
	 * Percentages are taken over the note total, not from the item rates. For example, 15.00 of
	 * national taxes on a total of 200.00 prints "R$15.00 (7.50% Nac)".
	 */
	private String montaTextoCargaMediaTotalNota() throws Exception {
		ResultSet rset = null;
		BigDecimal vlrProdutos = BigDecimal.ZERO;

		try{
			// The query object is reused between calls, so the note number is set again before
			// every execution.
			queTotIte.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rset = queTotIte.executeQuery();
			if(rset.next()) {
				// Product value = TOTALITE - TOTALDESC - TOTALREPRED, with null columns read as
				// zero. For example, 100 - 10 - 5 = 85.
				vlrProdutos = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALITE"))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALDESC")))
						.subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTALREPRED")));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		double total = 0;

		// Se o valor de produtos for 0 usar o valor total da nota como base
		if(vlrProdutos.compareTo(BigDecimal.ZERO) == 0){
			// With no product value, the note value is used as it stands and freight is never
			// added.
			total = rsetTGFCAB.getDouble("VLRNOTA");
		} else {
			// Total da nota deve ser o valor dos produtos.
			total = vlrProdutos.doubleValue();

			// Soma o frete ao total quando o parâmetro estiver ligado
			if(paramAddFreteAoTotTribNaLeiTransparencia){
				total += rsetTGFCAB.getDouble("VLRFRETE");
			}
		}

		// Calcula o percentual/valor de cada carga média

		StringBuffer buf = new StringBuffer();

		if(totaisItens.somaValorTotalNacTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalNacTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Nac) ");
		}

		if(totaisItens.somaValorTotalFedNacionalTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalFedNacionalTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedNacionalTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Nac) ");
		}

		if(totaisItens.somaValorTotalFedImportadoTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalFedImportadoTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalFedImportadoTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Fed Imp) ");
		}

		if(totaisItens.somaValorTotalEstTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalEstTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalEstTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Est) ");
		}

		if(totaisItens.somaValorTotalMunTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalMunTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalMunTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Mun) ");
		}

		if(totaisItens.somaValorTotalImpTrib > 0){
			double percValorTrib = (totaisItens.somaValorTotalImpTrib / total) * 100;

			buf.append("R$" + dfValor2_en.format(totaisItens.somaValorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(percValorTrib) + "% Imp) ");
		}

		if(buf.length() > 0){
			// The header line is returned only if at least one total is above zero. In that case
			// the tax source text is appended to it.
			return "Total aproximado de tributos da nota: " + buf.toString() + "Fonte tribut" + "\u00E1" + "ria: " + incluirElemVlrTotalTributosFonte;
		}

		return "";
	}

	/**
	 * Each amount is the header value minus the desonerated total collected from the items. For
	 * example, a DIFAL of 50.00 minus 20.00 desonerated prints "R$30,00".
	 */
	private String montaTextoInfAdicionaisDifal() throws Exception {
		StringBuffer stb = new StringBuffer();

		stb.append("Valores totais do ICMS Interestadual: DIFAL da UF Destino R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSDIFALDEST") - totaisItens.totalVlrDifalDestDeson));
		stb.append(" + FCP R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSFCP") - totaisItens.totalVlrFcpDeson));
		stb.append("; DIFAL da UF Origem R$");
		stb.append(dfValor2_pt.format(
				rsetTGFCAB.getDouble("VLRICMSDIFALREM") - totaisItens.totalVlrDifalRemDeson));
		stb.append(".");

		return stb.toString();
	}
}
