package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class GeradorXmlNFe2
{
	/**
	 * Formato de valores
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlNFe2.DS_POINT);
	/**
	 * Tipos de operacao em que a inscricao estadual do destinatario vem da empresa
	 */
	private Collection paramTOPNFEINTEGR;
	/**
	 * Lista de naturezas separadas por virgula
	 */
	private String paramNATTITNAONOT;
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private EntityFacade dwfFacade;
	/**
	 * Bean com o somatorio de informacoes dos itens
	 */
	private TotaisItens totaisItens;
	/**
	 * Bean com os valores de tributos do item corrente
	 */
	private TotaisItem totaisItem;
	private boolean incluirElemVlrTotalTributos;
	private boolean isIncluirElemVlrTotalTributosFonte;
	/**
	 * Indica que a carga tributaria media dos impostos (TAG vTotTrib) foi calculada
	 */
	private boolean isIncluirElemvTotTribCalculado = false;
	private boolean ehVersaoNFe3 = false;
	private boolean ehNFCe = false;
	
	/**
	 * From version 3, indIEDest is "9" for a final consumer or a foreign recipient. It is "2" when
	 * the IE is empty or contains "ISENTO" in any case, and "1" otherwise. Before version 3, IE is
	 * always written as given, even when empty.
	 */
	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception
	{
		if (ehVersaoNFe3)
		{
			String indIEDest = "1";
	
			if ("1".equals(getIndConsumidorFinal()) || estrangeiro)
			{
				indIEDest = "9";	
			}
			else
			{
				if (StringUtils.isEmpty(inscricaoEstadual) || inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1)
					indIEDest = "2";
			}
	
			XMLUtils.addContentElement(dest, "indIEDest", indIEDest);
			if ("1".equals(indIEDest))
			{
				XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
			}
			else if (
					"9".equals(indIEDest) 
					&& StringUtils.isNotEmpty(inscricaoEstadual) 
					&& inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1 
					&& !estrangeiro
					&& !ehNFCe)
			{
				XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);	
			}
		}
		else
		{
			XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
		}
	}
	
	/**
	 * Only the first digit of the CFOP matters: 5102 gives "1", 6102 gives "2" and 7101 gives "3".
	 * Values outside these ranges, such as 4000 or 0, give null.
	 */
	private String getIndicadorDestinoOperacao(int cfop) throws Exception
	{
		// 1 = Operacao interna
		// 2 = Operacao interestadual
		// 3 = Operacao com exterior

		if ( (cfop >= 1000 && cfop <= 1999) || (cfop >= 5000 && cfop <= 5999) )
		{
			return "1";
		}

		if ( (cfop >= 2000 && cfop <= 2999) || (cfop >= 6000 && cfop <= 6999) )
		{
			return "2";
		}

		if ( (cfop >= 3000 && cfop <= 3999) || (cfop >= 7000 && cfop <= 7999) )
		{
			return "3";
		}

		return null;
	}
	
	/**
	 * Entries that are not numbers are silently skipped: "101, x,102" gives [101, 102], and an
	 * empty parameter gives an empty list.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception
	{
		List<BigDecimal> result = new ArrayList<>();

		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats)
		{
			try
			{
				result.add(new BigDecimal(nat.trim()));
			}
			catch (Exception e)
			{
			}
		}

		return result;
	}
	
	/**
	 * Returns "" before version 3. NFC-e is always a final consumer, and otherwise ICMS class "C"
	 * decides.
	 */
	private String getIndConsumidorFinal() throws Exception
	{
		String result = "";
		
		if (ehVersaoNFe3)
		{
			result = ehNFCe || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO)) ? "1" : "0";
		}
		
		return result;
	}

	/**
	 * At most 10 autXML entries are written, the accountant included. A document equal to the
	 * recipient's is never repeated.
	 */
	private void addAutXML(Element infNfe) throws Exception
	{
		int contador = 0;
		String CnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();
		Element autXML = null;
		String tagCpfCnpj = "CPF";
		String valCpfCnpj = "";

		//CONTADOR
		if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE"))
		{
			if (empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0 && 
					StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))
			{
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
				// Any person type other than "F", including none, is sent as CNPJ. CPFCONTADOR
				// always goes out as CPF.
				if(!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA")))
				{
					tagCpfCnpj = "CNPJ";
				}
			}
			else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR")))
			{
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
			}
			
			if (valCpfCnpj != null && !valCpfCnpj.isEmpty() && !CnpjDestinatario.equals(valCpfCnpj)){
				autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
				infNfe.addContent(autXML);
				contador++;
			}
		}

		//AUTORIZADOS
		try
		{
			JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
			JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");
			Collection<DynamicVO> autorizadosVOs = autorizadosDAO.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));

			for (DynamicVO autorizacaoVO : autorizadosVOs)
			{
				// Checked before adding, so the tenth entry is the last one written.
				if (contador >= 10) {
					return;
				}
				// The recipient partner is skipped even when listed as authorized.
				if(parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0){
					DynamicVO parceiroAutorizadoVO = parceirosDAO.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));
					valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
					tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

					if (valCpfCnpj != null && !valCpfCnpj.isEmpty() && !CnpjDestinatario.equals(valCpfCnpj)){
						autXML = new Element("autXML");
						XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
						infNfe.addContent(autXML);
						contador++;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	private String resolveInscricaoEstadual(boolean fisica) throws Exception
	{
		String inscricaoEstadual = null;

		if (paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER")))
		{
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		}
		else
		{
			String classifIcms = NFeUtils.getClassificacaoICMS(parceiroVO.asString("CLASSIFICMS"), tipoOperacaoVO.asString("CLASSIFICMS"));
			if ((fisica) && ("C-I-X".indexOf(classifIcms) > -1))
			{
				inscricaoEstadual = "";
			}
			else
			{
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(parceiroVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
			}
		}

		return inscricaoEstadual;
	}

	/**
	 * Applies only to sales ("V"). "N" on the operation type disables it, and "P" defers to the
	 * partner: its own flag "S" or ICMS class C, P or X. Any other value requires "S".
	 */
	private boolean temLeiTrasparencia() throws Exception
	{
		boolean result = false;
		String tipoAplicLeiTranspNaTop = tipoOperacaoVO.asString("APLICLEITRANSP");
		if (("V".equals(rsetTGFCAB.getString("TIPMOV"))) && (!"N".equals(tipoAplicLeiTranspNaTop)))
		{
			if ("P".equals(tipoAplicLeiTranspNaTop))
			{
				result = ("S".equals(parceiroVO.asString("APLICLEITRANSP"))) || ("C-P-X".indexOf(parceiroVO.asString("CLASSIFICMS")) > -1);
			}
			else
			{
				result = "S".equals(tipoAplicLeiTranspNaTop);
			}
		}

		return result;
	}

	private void addCargaMediaTributaria(Element imposto, DynamicVO produtoVO) throws Exception
	{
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

		// Averages come from the product's own rates only when the per-item total from the source
		// is not used and the transparency rule applies. Otherwise the precomputed item total is
		// used, and only when incluirElemVlrTotalTributos is set.
		if ((!isIncluirElemVlrTotalTributosFonte) && (temLeiTrasparencia()))
		{
			grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");

			// Busca informacoes de aliquotas media de tributos do produto
			try
			{
				// A missing row leaves the VO null, and the lookup falls through to the next
				// source.
				empProdImpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[]
						{ empresaVO.asBigDecimal("CODEMP"), produtoVO.asBigDecimal("CODPROD") });
			}
			catch (FinderException e)
			{
			}

			// Busca informacoes de aliquotas media de tributos do grupo de produto
			try
			{
				grupoProdIcmsEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa",
						new Object[]
						{ empresaVO.asBigDecimal("CODEMP"), grupoProdVO.asBigDecimal("CODGRUPOPROD") });
			}
			catch (FinderException e)
			{
			}

			// An empty origin counts as national, as do the single-digit origins listed in the
			// string.
			produtoOrigemNacional = (StringUtils.getEmptyAsNull(produtoVO.asString("ORIGPROD")) == null)
					|| ("0-3-4-5-8".indexOf(produtoVO.asString("ORIGPROD")) > -1);

			if (produtoOrigemNacional)
			{
				// Lookup order is company-product, then product, then company-product-group, then
				// product group. The company-product row is skipped when USOPROD is "S".
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTNAC") > 0))
				{
					percValorNacTrib = empProdImpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if (produtoVO.asDouble("PERCCMTNAC") > 0)
				{
					percValorNacTrib = produtoVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTNAC") > 0))
				{
					percValorNacTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}
				else if (grupoProdVO.asDouble("PERCCMTNAC") > 0)
				{
					percValorNacTrib = grupoProdVO.asDouble("PERCCMTNAC");
					valorTotalNacTrib = calculaValorTotalTrib(percValorNacTrib);
				}

				// With no aggregate national rate found anywhere, the separate federal, state and
				// municipal rates are tried instead.
				if (percValorNacTrib == 0)
					calcularSeparado = true;
			}
			else
			{
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null) && (empProdImpVO.asDouble("PERCCMTIMP") > 0))
				{
					percValorImpTrib = empProdImpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if (produtoVO.asDouble("PERCCMTIMP") > 0)
				{
					percValorImpTrib = produtoVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if ((grupoProdIcmsEmpVO != null) && (grupoProdIcmsEmpVO.asDouble("PERCCMTIMP") > 0))
				{
					percValorImpTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}
				else if (grupoProdVO.asDouble("PERCCMTIMP") > 0)
				{
					percValorImpTrib = grupoProdVO.asDouble("PERCCMTIMP");
					valorTotalImpTrib = calculaValorTotalTrib(percValorImpTrib);
				}

				if (percValorImpTrib == 0)
					calcularSeparado = true;
			}

			// Same source order as above. The company-product source carries no municipal rate, so
			// it is picked only when its federal or state rate is positive.
			if (calcularSeparado)
			{
				if ((!"S".equals(produtoVO.asString("USOPROD"))) && (empProdImpVO != null)
						&& ((empProdImpVO.asDouble("PERCCMTFED") > 0) || (empProdImpVO.asDouble("PERCCMTEST") > 0)))
				{
					percValorFedTrib = empProdImpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = empProdImpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);
				}
				else if ((produtoVO.asDouble("PERCCMTFED") > 0) || (produtoVO.asDouble("PERCCMTEST") > 0) || (produtoVO.asDouble("PERCCMTMUN") > 0))
				{
					percValorFedTrib = produtoVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = produtoVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = produtoVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
				else if ((grupoProdIcmsEmpVO != null)
						&& ((grupoProdIcmsEmpVO.asDouble("PERCCMTFED") > 0) || (grupoProdIcmsEmpVO.asDouble("PERCCMTEST") > 0)
								|| (grupoProdIcmsEmpVO.asDouble("PERCCMTMUN") > 0)))
				{
					percValorFedTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = grupoProdIcmsEmpVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}
				else if ((grupoProdVO.asDouble("PERCCMTFED") > 0) || (grupoProdVO.asDouble("PERCCMTEST") > 0) || (grupoProdVO.asDouble("PERCCMTMUN") > 0))
				{
					percValorFedTrib = grupoProdVO.asDouble("PERCCMTFED");
					valorTotalFedTrib = calculaValorTotalTrib(percValorFedTrib);

					percValorEstTrib = grupoProdVO.asDouble("PERCCMTEST");
					valorTotalEstTrib = calculaValorTotalTrib(percValorEstTrib);

					percValorMunTrib = grupoProdVO.asDouble("PERCCMTMUN");
					valorTotalMunTrib = calculaValorTotalTrib(percValorMunTrib);
				}

			}

			if ((valorTotalNacTrib > 0) || (valorTotalFedTrib > 0) || (valorTotalEstTrib > 0) || (valorTotalMunTrib > 0) || (valorTotalImpTrib > 0))
			{
				Element vTotTribElem = new Element("vTotTrib");

				if (valorTotalNacTrib > 0)
				{
					totaisItem.valorTotalNacTrib = BigDecimalUtil.getRoundedDouble(valorTotalNacTrib, 2);
					totaisItem.percValorNacTrib = percValorNacTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalNacTrib));
					totaisItens.somaValorTotalNacTrib += totaisItem.valorTotalNacTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalNacTrib;
				}
				else if (valorTotalImpTrib > 0)
				{
					totaisItem.valorTotalImpTrib = BigDecimalUtil.getRoundedDouble(valorTotalImpTrib, 2);
					totaisItem.percValorImpTrib = percValorImpTrib;
					vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalImpTrib));
					totaisItens.somaValorTotalImpTrib += totaisItem.valorTotalImpTrib;
					totaisItens.somaValorTotalTributos += totaisItem.valorTotalImpTrib;
				}
				else
				{
					if (produtoOrigemNacional)
					{
						totaisItem.valorTotalFedNacionalTrib = BigDecimalUtil.getRoundedDouble(valorTotalFedTrib, 2);
						totaisItem.percValorFedNacionalTrib = percValorFedTrib;
						totaisItens.somaValorTotalFedNacionalTrib += totaisItem.valorTotalFedNacionalTrib;
					}
					else
					{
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

					// Both federal fields are summed, but this call writes only one of them, so
					// totaisItem must start each item with the other at zero. Example: fed 1.23 +
					// est 2.34 + mun 0.50 gives vTotTrib "4.07".
					double somaCargasMedias = totaisItem.valorTotalFedNacionalTrib + totaisItem.valorTotalFedImportadoTrib + totaisItem.valorTotalEstTrib
							+ totaisItem.valorTotalMunTrib;
					vTotTribElem.setText(dfValor2_en.format(somaCargasMedias));
					totaisItens.somaValorTotalTributos += somaCargasMedias;
				}

				// Index 0 makes vTotTrib the first child of imposto.
				imposto.addContent(0, vTotTribElem);
			}
			// Set whenever the transparency branch runs, even when every rate was zero and no
			// vTotTrib was added.
			this.isIncluirElemvTotTribCalculado = true;
		}
		else if (incluirElemVlrTotalTributos && (totaisItem.valorTotalTributos > 0))
		{
			Element vTotTribElem = new Element("vTotTrib");
			vTotTribElem.setText(dfValor2_en.format(totaisItem.valorTotalTributos));
			totaisItens.somaValorTotalTributos += totaisItem.valorTotalTributos;
			imposto.addContent(0, vTotTribElem);
		}
	}

	/**
	 * Reads totaisItem as filled by addCargaMediaTributaria, so it must run after it for the same
	 * item. Example: R$12.50 at 31.45% gives "Val. aprox. tributos: R$12.50 (31.45% Nac) " with a
	 * trailing space. All zero gives "".
	 */
	private String montaTextoCargaMediaItem() throws Exception
	{

		StringBuffer buf = new StringBuffer();

		if (totaisItem.valorTotalNacTrib > 0)
		{
			// O valor em tributos e em R$
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalNacTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorNacTrib) + "% Nac) ");
		}
		else if (totaisItem.valorTotalImpTrib > 0)
		{
			buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalImpTrib));
			buf.append(" (" + dfValor2_en.format(totaisItem.percValorImpTrib) + "% Imp) ");
		}
		else
		{
			if (totaisItem.valorTotalFedNacionalTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedNacionalTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedNacionalTrib) + "% Fed Nac) ");
			}

			if (totaisItem.valorTotalFedImportadoTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalFedImportadoTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorFedImportadoTrib) + "% Fed Imp) ");
			}

			if (totaisItem.valorTotalEstTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalEstTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorEstTrib) + "% Est) ");
			}

			if (totaisItem.valorTotalMunTrib > 0)
			{
				buf.append("R$" + dfValor2_en.format(totaisItem.valorTotalMunTrib));
				buf.append(" (" + dfValor2_en.format(totaisItem.percValorMunTrib) + "% Mun) ");
			}
		}

		if (buf.length() > 0)
			return "Val. aprox. tributos: " + buf.toString();
		else
			return "";
	}
}
