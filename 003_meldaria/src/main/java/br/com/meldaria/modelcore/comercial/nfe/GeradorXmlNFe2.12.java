package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlNFe2
{

	/**
	 * Always prints two fractional digits and at least one integer digit, so 0.5 gets a leading
	 * zero.
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	private boolean paramVLRPRODSEMPIS;

	private boolean paramSomaImpRetVlrNota;
	private boolean paramDestacaImpNaoRetNfeMista;


	private NativeSql quePedidoItem;
	private NativeSql queTGFSEM;
	private NativeSql queTGFIMN;
	private NativeSql queTGFIMN_NAO_RETIDO;
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private Map<String, BigDecimal> cachePedido;

	private boolean confirmouDescontoGrandesCargas;
	private boolean temValorLiquidoItemNfe;
	private EntityFacade dwfFacade;

	private InformacoesTmpXmlNFe infTmpXmlNFe;

	private TotaisItens totaisItens;
	private boolean parceiroTemSuframa;

	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
	private TotaisItem totaisItem;

	private ImpostosRetidos impostosRetidos;

	private ImpostosNaoRetidos impostosNaoRetidos;

	private boolean incluirElemVlrTotalTributos;
	private boolean isIncluirElemvTotTribCalculado = false;
	private boolean ehVersaoNFe3 = false;
	private int versaoNFe;

	private double valorTotalNota;

	private static class TotalPIS_COFINS
	{
		double PIS;
		double COFINS;
	}

	private static class TotaisItem
	{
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

	/**
	 * Adds an ISSQN group only for products whose USOPROD is "S"; any other product returns
	 * without touching totals or XML.
	 */
	private void addIssqnProdutoTo(Element imposto, DynamicVO produtoVO) throws Exception
	{
		ImpostoItem tgfdin = getImpostoItem(iteAgrupada.getInt("SEQUENCIA"), 4);
		boolean ehServico = "S".equals(produtoVO.asString("USOPROD"));

		if (!ehServico)
		{
			return;
		}

		totaisItens.temServico = true;

		if (tgfdin != null)
		{
			// Before version 3, ISS always counts as not retained. From version 3 on, it counts
			// only when the header does not flag ISSRETIDO as "S".
			if (!ehVersaoNFe3 || (ehVersaoNFe3 && !"S".equals(rsetTGFCAB.getString("ISSRETIDO"))))
			{
				impostosNaoRetidos.setvIssItemAndAddTot(tgfdin.valor);
			}
		}

		Element issqn = new Element("ISSQN");

		// With no tax row for the item, base and rate are written as zero.
		XMLUtils.addContentElement(issqn, "vBC", dfValor2_en.format(tgfdin == null ? 0 : tgfdin.baseReduzida));
		XMLUtils.addContentElement(issqn, "vAliq", dfValor2_en.format(tgfdin == null ? 0 : tgfdin.aliquota));
		XMLUtils.addContentElement(issqn, "vISSQN", dfValor2_en.format(impostosNaoRetidos.vIssSeq));

		// The tax total takes both the retained and the non-retained ISS of the item.
		totaisItem.valorTotalTributos += (impostosNaoRetidos.vIssSeq + impostosRetidos.vIssSeq);

		BigDecimal codMunFis = BigDecimal.ZERO;
		int codCid = NFeUtils.getCidadeServico(rsetTGFCAB.getInt("CODCID"), empresaVO.asInt("CODCID"), parceiroVO.asInt("CODCID"), tipoOperacaoVO.asString("ATUALLIVISS"), rsetTGFCAB.getString("ISSRETIDO"));
		// With no city found, cMunFG is written as zero.
		if (codCid > 0)
		{
			DynamicVO cidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]
			{ codCid });
			codMunFis = cidadeVO.asBigDecimalOrZero("CODMUNFIS");
		}

		BigDecimal codLST = null;
		// Destaque do Imposto tem prioridade para descobrir o codLST, se não encontrar, usa a TGFSEM, se não encontrar, usa o CODLST do produto
		if (tgfdin != null && tgfdin.codLST != null)
		{
			codLST = tgfdin.codLST;
		}
		else
		{
			codLST = getCodLstTGFSEM(produtoVO.asBigDecimal("CODPROD"), empresaVO.asBigDecimal("CODEMP"));
			// A null or zero code from TGFSEM falls back to the product's CODLST.
			if (BigDecimalUtil.getValueOrZero(codLST).intValue() == 0)
			{
				codLST = produtoVO.asBigDecimal("CODLST");
			}
		}
		XMLUtils.addContentElement(issqn, "cMunFG", codMunFis);

		if (codLST != null)
		{
			if (ehVersaoNFe3)
			{
				XMLUtils.addContentElement(issqn, "cListServ", formatListaServico(codLST));
			}
			else
			{
				XMLUtils.addContentElement(issqn, "cListServ", codLST);
			}

		}
		else
		{
			// A missing service code aborts the whole generation instead of writing an empty
			// cListServ.
			throw new Exception("O valor do 'Tipo de Serviço' não pode ser nulo. É necessário informá-lo no cadastro de serviço.");
		}

		int codTribIss = iteAgrupada.getInt("CODTRIBISS");

		if (ehVersaoNFe3)
		{
			if (impostosRetidos.vIssSeq > 0)
			{
				XMLUtils.addContentElement(issqn, "vISSRet", dfValor2_en.format(impostosRetidos.vIssSeq));
			}

			String indISS = tipoOperacaoVO.asString("CODNATOPERISS");

			// Codes 1 to 3 pass unchanged and codes 4, 5 and 6 move up by one, so "5" becomes "6".
			// Any other code becomes 2 when there is no ISS at all, or 1 otherwise.
			if (!("1".equals(indISS) || "2".equals(indISS) || "3".equals(indISS)))
			{
				// Caso seja diferente, verifico se é na natureza padrão
				if ("4".equals(indISS))
				{
					indISS = "5";
				}
				else if ("5".equals(indISS))
				{
					indISS = "6";
				}
				else if ("6".equals(indISS))
				{
					indISS = "7";
				}
				else if (impostosNaoRetidos.vIssSeq == 0 && impostosRetidos.vIssSeq == 0)
				{
					indISS = "2"; //  Isenção
				}
				else
				{
					indISS = "1";
				}
			}

			XMLUtils.addContentElement(issqn, "indISS", indISS);

			// 1 means the company has the ISSQN incentive flag "S"; any other value gives 2.
			int indIncentivo = "S".equals(empresaVO.asString("EmpresaFinanceiro.INCENTFISCALISSQN")) ? 1 : 2;
			XMLUtils.addContentElement(issqn, "indIncentivo", indIncentivo);
		}
		else
		{
			String cSitTrib = "N";

			// Before version 3, codes 6 and 7 map to "I", code 1 to "R", and all others to "N".
			if (codTribIss == 6 || codTribIss == 7)
			{
				cSitTrib = "I";
			}
			else if (codTribIss == 1)
			{
				cSitTrib = "R";
			}

			XMLUtils.addContentElement(issqn, "cSitTrib", cSitTrib);
		}

		imposto.addContent(issqn);
	}

	/**
	 * Returns null when no row matches; the CODLST column itself may also be null. The statement
	 * is reused and only its parameters are rebound.
	 */
	private BigDecimal getCodLstTGFSEM(BigDecimal codProd, BigDecimal codEmp) throws Exception
	{
		queTGFSEM.setNamedParameter("CODPROD", codProd);
		queTGFSEM.setNamedParameter("CODEMP", codEmp);

		ResultSet rset = null;
		try
		{
			rset = queTGFSEM.executeQuery();
			if (!rset.next())
			{
				return null;
			}

			return rset.getBigDecimal("CODLST");
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Order number precedence is item NUMPEDIDO2, then header NUMPEDIDO2, then item NUMPEDIDO,
	 * then header NUMPEDIDO, and last the quePedidoItem lookup.
	 */
	private void adicionaInformacoesPedido(final Element parentElement) throws Exception
	{
		String numeroPedido2 = iteAgrupada.getString("NUMPEDIDO2");
		BigDecimal numeroPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("NUMPEDIDO"));
		String sequenciaPedido2 = null;
		BigDecimal sequenciaPedido = BigDecimal.ZERO;
		if (!StringUtils.isEmpty(numeroPedido2))
		{
			sequenciaPedido2 = iteAgrupada.getString("SEQPEDIDO2");

		}
		else
		{
			numeroPedido2 = rsetTGFCAB.getString("NUMPEDIDO2");
			if (!StringUtils.isEmpty(numeroPedido2))
			{
				sequenciaPedido2 = iteAgrupada.getString("SEQPEDIDO2");
			}
			else if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
			{
				sequenciaPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("SEQPEDIDO"));
			}
			else
			{
				numeroPedido = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("NUMPEDIDO"));
				if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
				{
					sequenciaPedido = BigDecimalUtil.getValueOrZero(iteAgrupada.getBigDecimal("SEQPEDIDO"));
				}
				else
				{

					int numeroNota = rsetTGFCAB.getInt("NUNOTA");
					int sequencia = iteAgrupada.getInt("SEQUENCIA");
					quePedidoItem.setNamedParameter("NUNOTA", numeroNota);
					quePedidoItem.setNamedParameter("SEQUENCIA", sequencia);

					ResultSet rsetPeditoItem = null;

					try
					{
						rsetPeditoItem = quePedidoItem.executeQuery();
						if (rsetPeditoItem.next())
						{
							numeroPedido = BigDecimalUtil.getValueOrZero(rsetPeditoItem.getBigDecimal("NUMNOTA"));
							sequenciaPedido = BigDecimalUtil.getValueOrZero(rsetPeditoItem.getBigDecimal("SEQUENCIAORIG"));

							// The key joins the two numbers with no separator, so NUNOTA 12 and
							// SEQUENCIA 3 give "123".
							String chave = numeroNota + "" + sequencia;
							cachePedido.put(chave, numeroPedido);
						}
					}
					finally
					{
						JdbcUtils.closeResultSet(rsetPeditoItem);
					}
				}

			}

		}
		// Text order numbers take priority over numeric ones. When neither is set, no xPed is
		// written, and nItemPed follows the same rule.
		if (!StringUtils.isEmpty(numeroPedido2))
		{
			XMLUtils.addContentElement(parentElement, "xPed", numeroPedido2);
		}
		else if (numeroPedido.compareTo(BigDecimal.ZERO) > 0)
		{
			XMLUtils.addContentElement(parentElement, "xPed", numeroPedido);
		}

		if (!StringUtils.isEmpty(sequenciaPedido2))
		{
			XMLUtils.addContentElement(parentElement, "nItemPed", sequenciaPedido2);
		}
		else if (sequenciaPedido.compareTo(BigDecimal.ZERO) > 0)
		{
			XMLUtils.addContentElement(parentElement, "nItemPed", sequenciaPedido);
		}
	}

	private void addIcmsTotalTo(Element parent) throws Exception
	{

		Element icmsTot = new Element("ICMSTot");
		TotalPIS_COFINS totalPIS_COFINS = getTotalPIS_COFINS(0);

		double totalProdutos = 0, totalDescontos = 0, valorFrete;
		// Interest is added to both products and discounts here, so it cancels out. For example,
		// products 1000 and interest 50 give vProd 1050 and a vDesc that includes the 50.
		if (confirmouDescontoGrandesCargas)
		{
			totalProdutos = (totaisItens.produtos + totaisItens.juros);
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + rsetTGFCAB.getDouble("VLRREPREDTOT") + rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos + totaisItens.juros;
		}
		else if (temValorLiquidoItemNfe)
		{
			// Item discounts, the non-exempted part of VLRREPREDTOT, service discounts and
			// retained INSS are taken out of vProd here, so vDesc below carries only VLRDESCTOT
			// and the exempted part.
			totalProdutos = totaisItens.produtos
					- totaisItens.descontos
					- (rsetTGFCAB.getDouble("VLRREPREDTOT") - totaisItens.totalRepRedDesoneracao) - rsetTGFCAB.getDouble("VLRDESCSERV")
					- ((paramVLRPRODSEMPIS && parceiroTemSuframa) ? totalPIS_COFINS.PIS + totalPIS_COFINS.COFINS : 0)
					- totaisItens.totalINSSRetido;

			// O servIssQn acompanha o desconto aplicado ao totalProdutos.
			totaisItens.servIssQn = totaisItens.servIssQn - totaisItens.descontosServ;

			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + totaisItens.totalRepRedDesoneracaoDesc;
		}
		else
		{
			totalProdutos = totaisItens.produtos;
			totalDescontos = rsetTGFCAB.getDouble("VLRDESCTOT") + rsetTGFCAB.getDouble("VLRREPREDTOT") - totaisItens.totalRepRedDesoneracaoDesc + rsetTGFCAB.getDouble("VLRDESCSERV") + totaisItens.descontos;
		}

		// This runs in every mode. In the liquid-value mode servIssQn was already reduced by
		// service discounts, so that subtraction must stay before this line.
		totalProdutos = totalProdutos - totaisItens.servIssQn;

		valorFrete = 0.0;
		// Freight is reported unless TIPFRETE is "N".
		if (!"N".equals(rsetTGFCAB.getString("TIPFRETE")))
		{
			valorFrete = rsetTGFCAB.getDouble("VLRFRETE");
		}

		XMLUtils.addContentElement(icmsTot, "vBC", dfValor2_en.format(totaisItens.acumBaseIcms));
		XMLUtils.addContentElement(icmsTot, "vICMS", dfValor2_en.format(totaisItens.acumVlrIcms));
		if (ehVersaoNFe3)
		{
			XMLUtils.addContentElement(icmsTot, "vICMSDeson", dfValor2_en.format(totaisItens.acumVlrDesoneracao));
		}
		// The interstate group is written only when either DIFAL or FCP is positive.
		if (rsetTGFCAB.getDouble("VLRICMSDIFALDEST") > 0 || rsetTGFCAB.getDouble("VLRICMSFCP") > 0)
		{
			XMLUtils.addContentElement(icmsTot, "vFCPUFDest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSFCP")));
			XMLUtils.addContentElement(icmsTot, "vICMSUFDest", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSDIFALDEST")));
			XMLUtils.addContentElement(icmsTot, "vICMSUFRemet", dfValor2_en.format(rsetTGFCAB.getDouble("VLRICMSDIFALREM")));
		}

		// The packaging value counts as another expense only when TIPIPIEMB is "I".
		double outrasDespesas = (rsetTGFCAB.getDouble("VLRDESTAQUE") + rsetTGFCAB.getDouble("VLRJURO") + ("I".equals(rsetTGFCAB.getString("TIPIPIEMB")) ? rsetTGFCAB.getDouble("VLREMB") : 0.0));

		// From version 600 on, returned IPI has its own vIPIDevol field, so it joins vOutro only
		// below 600 and is never counted in both.
		if (versaoNFe < 600)
		{
			outrasDespesas += totaisItens.acumVlrIpiDevol;
		}
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vFCP", dfValor2_en.format(totaisItens.totalIcmsFcpInterno));
		}
		XMLUtils.addContentElement(icmsTot, "vBCST", dfValor2_en.format(totaisItens.acumBaseST));
		XMLUtils.addContentElement(icmsTot, "vST", dfValor2_en.format(totaisItens.acumVlrST));
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vFCPST", dfValor2_en.format(totaisItens.totalStFcpInterno));
			XMLUtils.addContentElement(icmsTot, "vFCPSTRet", dfValor2_en.format(totaisItens.totalStFcpInternoAnterior));
		}
		XMLUtils.addContentElement(icmsTot, "vProd", dfValor2_en.format(totalProdutos));
		XMLUtils.addContentElement(icmsTot, "vFrete", dfValor2_en.format(valorFrete));
		XMLUtils.addContentElement(icmsTot, "vSeg", dfValor2_en.format(rsetTGFCAB.getDouble("VLRSEG")));
		XMLUtils.addContentElement(icmsTot, "vDesc", dfValor2_en.format(totalDescontos));
		XMLUtils.addContentElement(icmsTot, "vII", dfValor2_en.format(infTmpXmlNFe.totalImpImportacao));
		XMLUtils.addContentElement(icmsTot, "vIPI", dfValor2_en.format(totaisItens.acumVlrIpi));
		if (versaoNFe >= 600)
		{
			XMLUtils.addContentElement(icmsTot, "vIPIDevol", dfValor2_en.format(totaisItens.acumVlrIpiDevol));
		}
		XMLUtils.addContentElement(icmsTot, "vPIS", dfValor2_en.format(totalPIS_COFINS.PIS));
		XMLUtils.addContentElement(icmsTot, "vCOFINS", dfValor2_en.format(totalPIS_COFINS.COFINS));
		XMLUtils.addContentElement(icmsTot, "vOutro", dfValor2_en.format(BigDecimalUtil.getRounded(outrasDespesas, 2)));

		// Com paramSomaImpRetVlrNota, os impostos retidos são somados ao valor da nota
		if (paramSomaImpRetVlrNota || paramDestacaImpNaoRetNfeMista)
		{
			// This local shadows the field and is copied into it below, so both branches leave
			// this.valorTotalNota set.
			double valorTotalNota = 0;

			boolean isImpPorSequencia = false;

			// This must run before the total is read below. With isImpPorSequencia false it loads
			// note-level totals, binding SEQUENCIA to 0.
			buildImpostosRetidoNota(isImpPorSequencia);

			if (paramSomaImpRetVlrNota && impostosRetidos.isImposto())
			{
				valorTotalNota += impostosRetidos.getTotalImpostos();
			}

			// Acrescenta os impostos não retidos da nota mista aos totais de impostos
			if (paramDestacaImpNaoRetNfeMista)
			{
				queTGFIMN_NAO_RETIDO.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				ResultSet rsTGFIMN = null;
				try
				{
					rsTGFIMN = queTGFIMN_NAO_RETIDO.executeQuery();
					if (rsTGFIMN.next())
					{
						impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));

						impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));
					}
				}
				finally
				{
					JdbcUtils.closeResultSet(rsTGFIMN);
				}
			}

			valorTotalNota += rsetTGFCAB.getDouble("VLRNOTA");

			XMLUtils.addContentElement(icmsTot, "vNF", dfValor2_en.format(valorTotalNota));
			this.valorTotalNota = valorTotalNota;
		}
		else
		{
			XMLUtils.addContentElement(icmsTot, "vNF", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
			this.valorTotalNota = rsetTGFCAB.getDouble("VLRNOTA");

		}
		if (incluirElemVlrTotalTributos || isIncluirElemvTotTribCalculado)
		{
			// vTotTrib is left out when the sum is zero.
			if (totaisItens.somaValorTotalTributos > 0)
			{
				XMLUtils.addContentElement(icmsTot, "vTotTrib", dfValor2_en.format(totaisItens.somaValorTotalTributos));
			}
		}

		parent.addContent(icmsTot);

	}

	/**
	 * Does nothing unless paramSomaImpRetVlrNota is set. In that case the retained taxes are not
	 * cleared here.
	 */
	private void buildImpostosRetidoNota(final boolean isImpPorSequencia) throws Exception
	{

		if (paramSomaImpRetVlrNota)
		{
			queTGFIMN.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
			if (isImpPorSequencia)
			{
				queTGFIMN.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
			}
			else
			{
				queTGFIMN.setNamedParameter("SEQUENCIA", 0);
			}
			// Item values are cleared before loading, so a query with no row leaves them empty.
			impostosRetidos.clearImpostosPorItem();

			ResultSet rsTGFIMN = null;
			try
			{
				rsTGFIMN = queTGFIMN.executeQuery();
				if (rsTGFIMN.next())
				{
					// Only the first row is read. Per sequence it loads ISS only; for the whole
					// note it loads every other tax but not ISS.
					if (isImpPorSequencia)
					{
						impostosRetidos.setvIssItemAndAddTot(rsTGFIMN.getDouble("TOTISS"));
					}
					else
					{
						impostosRetidos.setvPisItemAndAddTot(rsTGFIMN.getDouble("TOTPIS"));
						impostosRetidos.setvCofinsItemAndAddTot(rsTGFIMN.getDouble("TOTCOFINS"));
						impostosRetidos.setvIrfItemAndAddTot(rsTGFIMN.getDouble("TOTIRF"));
						impostosRetidos.setvBaseIrfItemAndAddTot(rsTGFIMN.getDouble("TOTBASEIRF"));
						impostosRetidos.setvCsllItemAndAddTot(rsTGFIMN.getDouble("TOTCSLL"));
						impostosRetidos.setvInssItemAndAddTot(rsTGFIMN.getDouble("TOTINSS"));
						impostosRetidos.setvBaseInssItemAndAddTot(rsTGFIMN.getDouble("TOTBASEINSS"));

					}
				}

			}
			finally
			{
				if (rsTGFIMN != null)
				{
					rsTGFIMN.close();
				}
			}

		}
	}

}
