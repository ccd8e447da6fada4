/*
 * Turns one invoice XML, given as the element that holds an infNFe node, into purchase items for
 * the superclass. getItens reads every det node once, fills an ItemXmlCompra with quantities,
 * prices, text fields, lots from med nodes, IPI values and ICMS values, and caches the resulting
 * list. buildIcms picks the ICMS group present and copies its fields. The
 * ajustarProporcionalizacao* helpers then, depending on flags in the ParserConfig built by
 * getItens, take the freight share out of the IPI, ICMS and ST bases and recompute the tax values.
 * That config must exist before any helper runs, which is why getItens creates it before reading
 * the first item.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Subclass of XmlNotaCompra that reads item data from the infNFe tag layout.
 */
public class NfeXmlNotaCompra extends XmlNotaCompra
{
	/**
	 * Built on the first getItens call from the note and operation VOs, and read by every freight
	 * adjustment helper; those helpers would throw NullPointerException if reached before it is
	 * set.
	 */
	ParserConfig parserConfig;

	/**
	 * Hands the superclass the first infNFe found anywhere below the given element, so callers may
	 * pass either that node or an ancestor of it.
	 */
	public NfeXmlNotaCompra(final Element infElement)
		throws Exception
	{
		super(XMLUtils.SimpleXPath.selectSingleNode(infElement, ".//infNFe"));
	}

	/**
	 * Builds the item list on the first call only; later calls return the cached list and ignore
	 * the VOs passed in, so a different note or operation does not rebuild the list or the
	 * ParserConfig.
	 */
	@Override
	Collection<ItemXmlCompra> getItens(DynamicVO notaVO, DynamicVO topVO)
		throws Exception
	{
		if (itens != null)
		{
			return itens;
		}

		itens = new ArrayList<>();
		parserConfig = new ParserConfig(notaVO, topVO);

		// Each det node becomes exactly one item, and items are appended in the order selectNodes
		// returns them.
		final Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(infElement, ".//det");
		for (final Iterator<Element> iter = det.iterator(); iter.hasNext();)
		{
			final ItemXmlCompra item = new ItemXmlCompra();
			final Element itemElement = iter.next();
			final Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");

			item.sequencia = XMLUtils.getAttributeAsBigDecimal(itemElement, "nItem");
			// Overwritten on every iteration, so after the loop it holds the nItem of the last det
			// read, which is the largest only when items are numbered in ascending order.
			maiorSequencia = item.sequencia;
			
			// Every item gets the same default location, read from a global parameter; when the
			// parameter is unset it becomes zero.
			item.localPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao"));
			item.unidadeXML = StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(prodElement, ".//uCom"));
			// Numeric fields fall back to zero when the helper's conversion gives null, but text
			// that is not a number raises IllegalArgumentException and aborts the whole list.
			item.qtdNeg = this.elementToBigDecimalValueOrZero(prodElement, ".//qCom");
			item.vlrUnit = this.elementToBigDecimalValueOrZero(prodElement, ".//vUnCom");
			item.vlrTotal = this.elementToBigDecimalValueOrZero(prodElement, ".//vProd");
			item.vlrDesc = this.elementToBigDecimalValueOrZero(prodElement, ".//vDesc");
			item.vlrFrete = this.elementToBigDecimalValueOrZero(prodElement, ".//vFrete");

			// Text fields become an empty string instead of null when the tag is absent.
			item.referencia = this.elementToStringNullAsEmpty(prodElement, ".//cEAN");
			item.produtoNfe = this.elementToStringNullAsEmpty(prodElement, ".//cProd");
			item.descrProduto = this.elementToStringNullAsEmpty(prodElement, ".//xProd");
			item.observacao = this.elementToStringNullAsEmpty(prodElement, ".//infAdProd");
			// Order number and CEST use the lenient parser: any conversion failure yields zero
			// instead of an exception, so for example an xPed of "PO-12" is stored as 0.
			item.pedidoLigado = this.elementToValidBigDecimalOrZero(prodElement, ".//xPed");
			item.ncm = this.elementToStringNullAsEmpty(prodElement, ".//NCM");

			item.codEspeCst = this.elementToValidBigDecimalOrZero(prodElement, ".//CEST");
			item.fci = this.elementToStringNullAsEmpty(prodElement, ".//nFCI");

			@SuppressWarnings("unchecked")
			final List<Element> lotesElement = (List) XMLUtils.SimpleXPath.selectNodes(prodElement, ".//med");
			// Lots are grouped by their nLote text. Two med entries with lot "A" and quantities 5
			// and 3 produce one LoteXmlCompra with quantity 8. The list keeps the order in which
			// each lot first appears, and the dates come from the last entry read for that lot.
			if (lotesElement.size() > 0)
			{
				item.lotes = new ArrayList<>();
				final Map<String, LoteXmlCompra> xmlPorLote = new HashMap<>();
				for (final Element loteElement : lotesElement)
				{
					final String lote = this.elementToStringNullAsEmpty(loteElement, ".//nLote");

					LoteXmlCompra loteXmlCompra = xmlPorLote.get(lote);
					if (loteXmlCompra == null)
					{
						loteXmlCompra = new LoteXmlCompra();
						loteXmlCompra.qtd = BigDecimal.ZERO;
						xmlPorLote.put(lote, loteXmlCompra);
						item.lotes.add(loteXmlCompra);
					}

					// The quantity starts at zero when the lot is first created, so the sum here
					// never meets a null.
					loteXmlCompra.qtd = loteXmlCompra.qtd.add(this.elementToBigDecimalValueOrZero(loteElement, ".//qLote"));
					loteXmlCompra.lote = lote;
					loteXmlCompra.dtVal = this.buildTimestamp(this.elementToStringNullAsEmpty(loteElement, ".//dVal"));
					loteXmlCompra.dtFab = this.buildTimestamp(this.elementToStringNullAsEmpty(loteElement, ".//dFab"));
				}
			}

			final Element impostoElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//imposto");
			if (impostoElement != null)
			{
				final Element ipiElement = XMLUtils.SimpleXPath.selectSingleNode(impostoElement, ".//IPI");
				if (ipiElement != null)
				{
					final Element ipiTribElement = XMLUtils.SimpleXPath.selectSingleNode(ipiElement, ".//IPITrib");
					if (ipiTribElement != null)
					{
						final String vBCElement = XMLUtils.SimpleXPath.getNodeText(ipiTribElement, ".//vBC");
						// With vBC present, the base, value and rate come straight from the XML,
						// and only this path takes the freight share out of the IPI base.
						if (vBCElement != null)
						{
							item.baseIpi = BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(vBCElement));

							item.vlrIpi = this.elementToBigDecimalValueOrZero(ipiTribElement, ".//vIPI");
							item.aliqIpi = this.elementToBigDecimalValueOrZero(ipiTribElement, ".//pIPI");

							this.ajustarProporcionalizacaoFreteIPI(item);
						}
						else
						{
							// Without vBC, the item total rounded to 2 places serves as base and
							// the rate is derived from it: vProd 200.00 and vIPI 10.00 give 10 /
							// 200 * 100 = 5.00. A zero vProd makes the division throw
							// ArithmeticException.
							item.baseIpi = BigDecimalUtil.getRounded(item.vlrTotal, 2);

							item.vlrIpi = this.elementToBigDecimalValueOrZero(ipiTribElement, ".//vIPI");
							item.aliqIpi = BigDecimalUtil.getRounded(item.vlrIpi.divide(item.baseIpi, MATH_CTX).multiply(BigDecimal.valueOf(100), MATH_CTX), 2);
						}
					}
					else
					{
						XMLUtils.SimpleXPath.selectSingleNode(ipiElement, ".//IPINT");
					}
				}

				// ICMS is read after IPI so that the ICMS and ST freight adjustments can use the
				// IPI rate already set on the item.
				final Element icmsElement = XMLUtils.SimpleXPath.selectSingleNode(impostoElement, ".//ICMS");
				if (icmsElement != null)
				{
					this.buildIcms(item, icmsElement);
				}
			}

			itens.add(item);
		}

		return itens;
	}

	/**
	 * Strict numeric reader: a null conversion result becomes zero, while a NumberFormatException
	 * is rethrown as IllegalArgumentException with the original as its cause. The message names
	 * the element searched, not the tag given by the filter.
	 */
	private BigDecimal elementToBigDecimalValueOrZero(final Element element, final String filter)
	{
		final String nodeText = XMLUtils.SimpleXPath.getNodeText(element, filter);
		BigDecimal nodeValue;
		try
		{
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		}
		catch (final NumberFormatException e)
		{
			final IllegalArgumentException erro = new IllegalArgumentException("Elemento '" + element.getName() + "' não é um número válido!");
			erro.initCause(e);
			throw erro;
		}
		if (nodeValue == null)
		{
			nodeValue = BigDecimal.ZERO;
		}

		return nodeValue;
	}

	/**
	 * Lenient numeric reader: every exception from the conversion is swallowed and the value stays
	 * zero, so malformed text and a missing tag look the same to callers.
	 */
	private BigDecimal elementToValidBigDecimalOrZero(final Element element, final String filter)
	{
		final String nodeText = XMLUtils.SimpleXPath.getNodeText(element, filter);
		BigDecimal nodeValue = BigDecimal.ZERO;

		try
		{
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		}
		catch (final Exception e)
		{
		}

		if (nodeValue == null)
		{
			nodeValue = BigDecimal.ZERO;
		}

		return nodeValue;
	}

	/**
	 * Returns an empty string rather than null, so callers can store the result without null
	 * checks.
	 */
	private String elementToStringNullAsEmpty(final Element element, final String filter)
	{
		return StringUtils.getNullAsEmpty(XMLUtils.SimpleXPath.getNodeText(element, filter));
	}

	/**
	 * Takes the freight out of the IPI base when typed taxes and IPI freight proration are both
	 * enabled and the item has positive freight and a positive base. Base 1100 with freight 100
	 * and rate 10 becomes base 1000 and vlrIpi 100.00. With a zero rate only the base changes.
	 */
	private void ajustarProporcionalizacaoFreteIPI(final ItemXmlCompra itemXmlNotaCompra)
	{
		if (parserConfig.isDigitaImposto() && parserConfig.proporcionalizaIPIFrete)
		{
			// Só entra aqui se tiver frete
			if (itemXmlNotaCompra.vlrFrete.doubleValue() > 0)
			{
				if (itemXmlNotaCompra.baseIpi.doubleValue() > 0)
				{
					itemXmlNotaCompra.baseIpi = itemXmlNotaCompra.baseIpi.subtract(itemXmlNotaCompra.vlrFrete, MATH_CTX);

					if (itemXmlNotaCompra.aliqIpi.doubleValue() > 0)
					{
						itemXmlNotaCompra.vlrIpi = this.calcularProporcao(itemXmlNotaCompra.baseIpi, itemXmlNotaCompra.aliqIpi);
					}
				}
			}
		}
	}

	/**
	 * Tests the ICMS groups in a fixed order, and the first one found fills the item; later groups
	 * are not looked at. In each branch the ICMS adjustment runs before the ST adjustment, because
	 * the ST value subtracts the ICMS value already adjusted. When none of the listed groups is
	 * present, the tax fields stay as they were and only the origin is read.
	 */
	private void buildIcms(final ItemXmlCompra itemXmlNotaCompra, final Element icmsElement)
		throws Exception
	{
		Element icms2Element = null;
		if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00")) != null)
		{
			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS10")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS10");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");

			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.percRedBaseIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
			this.ajustarProporcionalizacaoFreteST(itemXmlNotaCompra);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSPart")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSPart");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			// CST is compared through intValue, so a fractional CST is truncated before the check.
			// Any code other than 10 or 90 aborts the whole parse with an exception.
			if (itemXmlNotaCompra.codTrib.intValue() == 10 || itemXmlNotaCompra.codTrib.intValue() == 90)
			{
				itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
				itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
				itemXmlNotaCompra.aliqIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
				itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");

				itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
				itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
				itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
				itemXmlNotaCompra.percRedBaseIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
				itemXmlNotaCompra.percMVAST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

				this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
				this.ajustarProporcionalizacaoFreteST(itemXmlNotaCompra);
			}
			else
			{
				throw new Exception("ICMSPart com CST diferente de 10 e de 90.");
			}
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			// The exemption value and reason are recorded only when the reason code is positive; a
			// missing motDesICMS reads as zero and skips both.
			final BigDecimal codMotivoDesoneracao = this.elementToBigDecimalValueOrZero(icms2Element, ".//motDesICMS");
			if (codMotivoDesoneracao.intValue() > 0)
			{
				itemXmlNotaCompra.vlrRepRed = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDeson");
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS30")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS30");

			itemXmlNotaCompra.aliqIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			final BigDecimal codMotivoDesoneracao = this.elementToBigDecimalValueOrZero(icms2Element, ".//motDesICMS");
			if (codMotivoDesoneracao.intValue() > 0)
			{
				itemXmlNotaCompra.vlrRepRed = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDeson");
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			// This group carries no ICMS of its own, so only the ST base is prorated before the
			// full ICMS base is derived from it below.
			this.ajustarProporcionalizacaoFreteST(itemXmlNotaCompra);

			// Base cheia do ICMS obtida da base cheia de ST, descontando a MVA
			itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseSubstitCheia).
				divide(BigDecimal.ONE.add(itemXmlNotaCompra.percMVAST.divide(BigDecimal.valueOf(100), MATH_CTX)), MATH_CTX), 2);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS40")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS40");

			// Exempt-type group: only the CST is taken, and no base, rate or value is changed.
			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS51")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS51");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			final BigDecimal codMotivoDesoneracao = this.elementToBigDecimalValueOrZero(icms2Element, ".//motDesICMS");
			if (codMotivoDesoneracao.intValue() > 0)
			{
				itemXmlNotaCompra.vlrRepRed = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDeson");
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");

			// CST 60 sem base de ST informada: usa os valores de ST retidos anteriormente
			if ((itemXmlNotaCompra.codTrib.intValue() == 60) && (itemXmlNotaCompra.baseSubstiT.intValue() == 0))
			{
				itemXmlNotaCompra.baseSubstiTRet = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCSTRet");
				itemXmlNotaCompra.vlrSubstRet = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSSTRet");
			}
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS70")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS70");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");

			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			final BigDecimal codMotivoDesoneracao = this.elementToBigDecimalValueOrZero(icms2Element, ".//motDesICMS");
			if (codMotivoDesoneracao.intValue() > 0)
			{
				itemXmlNotaCompra.vlrRepRed = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDeson");
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
			this.ajustarProporcionalizacaoFreteST(itemXmlNotaCompra);
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90");

			itemXmlNotaCompra.codTrib = this.elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.vlrIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");

			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcms = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.percRedBaseIcmsST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = this.elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			final BigDecimal codMotivoDesoneracao = this.elementToBigDecimalValueOrZero(icms2Element, ".//motDesICMS");
			if (codMotivoDesoneracao.intValue() > 0)
			{
				itemXmlNotaCompra.vlrRepRed = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDeson");
				itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
			}

			this.ajustarProporcionalizacaoFreteIcms(itemXmlNotaCompra);
			this.ajustarProporcionalizacaoFreteST(itemXmlNotaCompra);
		}

		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN201")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN201");

			// Simples Nacional groups have no CST, so a fixed code is stored instead: 10 for SN201
			// and SN202, 30 for SN203. Only the ST base and value are copied.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);
			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN202")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN202");

			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10);
			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
		}
		else if ((icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN203")) != null)
		{
			icms2Element = XMLUtils.SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN203");

			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(30);
			itemXmlNotaCompra.baseSubstiT = this.elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = this.elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
		}

		// The origin is read from the matched group when there is one, otherwise from anywhere
		// under the ICMS element.
		if (icms2Element == null)
		{
			itemXmlNotaCompra.origProd = this.elementToStringNullAsEmpty(icmsElement, ".//orig");
		}
		else
		{
			itemXmlNotaCompra.origProd = this.elementToStringNullAsEmpty(icms2Element, ".//orig");
		}
	}

	/**
	 * Builds the freight share of the ICMS base and subtracts it. With freight 100, IPI rate 10
	 * counted into ICMS, a 20% reduction, base 1000 and rate 18: the share is 100 + 10 - 20 = 90,
	 * the base becomes 910.00, vlrIcms becomes 163.80 and the full base becomes 910 / 0.8 =
	 * 1137.50.
	 */
	private void ajustarProporcionalizacaoFreteIcms(final ItemXmlCompra itemXmlNotaCompra)
	{
		if (parserConfig.isDigitaImposto() && parserConfig.proporcionalizaIcmsFrete)
		{
			// Só entra aqui se tiver frete
			if (itemXmlNotaCompra.vlrFrete.doubleValue() > 0)
			{
				if (itemXmlNotaCompra.aliqIcms.doubleValue() > 0)
				{
					BigDecimal baseFrete = itemXmlNotaCompra.vlrFrete;

					// The IPI rate can still be null here when the item had no taxed IPI group, so
					// it is checked before use; IPI is added only when the config says it belongs
					// in the ICMS base.
					if (parserConfig.ipiIncideIcms && itemXmlNotaCompra.aliqIpi != null && itemXmlNotaCompra.aliqIpi.doubleValue() > 0)
					{
						baseFrete = baseFrete.add(this.calcularProporcao(baseFrete, itemXmlNotaCompra.aliqIpi), MATH_CTX);
					}

					if (itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0)
					{
						// The reduction is computed on the plain freight, not on the freight plus
						// IPI.
						baseFrete = baseFrete.subtract(this.calcularProporcao(itemXmlNotaCompra.vlrFrete, itemXmlNotaCompra.percRedBaseIcms), MATH_CTX);
					}

					// The base is rounded before the tax value is recomputed from it, so vlrIcms
					// matches the stored base exactly.
					itemXmlNotaCompra.baseIcms = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.subtract(baseFrete, MATH_CTX), 2);
					itemXmlNotaCompra.vlrIcms = this.calcularProporcao(itemXmlNotaCompra.baseIcms, itemXmlNotaCompra.aliqIcms);

					if (itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0)
					{
						// Restores the base as it stood before the percentage reduction: base / (1
						// - reduction / 100).
						itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.
							divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms.divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX), 2);
					}
					else
					{
						itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
					}
				}
			}
		}
	}

	/**
	 * Builds the freight share of the ST base by adding IPI, then MVA, then taking off the
	 * reduction, each step applied to the running amount. With freight 100, IPI 10, MVA 40, no
	 * reduction, ST base 1540, ST rate 18 and ICMS 163.80: the share is 110 then 154, the base
	 * becomes 1386.00, the gross ST is 249.48 and vlrSubst is 85.68.
	 */
	private void ajustarProporcionalizacaoFreteST(final ItemXmlCompra itemXmlNotaCompra)
	{
		if (parserConfig.isDigitaImposto() && parserConfig.proporcionalizaIcmsStFrete)
		{
			// Só entra aqui se tiver frete
			if (itemXmlNotaCompra.vlrFrete.doubleValue() > 0)
			{
				if (itemXmlNotaCompra.aliqIcmsST.doubleValue() > 0)
				{
					BigDecimal baseFrete = itemXmlNotaCompra.vlrFrete;

					// IPI
					if (itemXmlNotaCompra.aliqIpi != null && itemXmlNotaCompra.aliqIpi.doubleValue() > 0)
					{
						// Unlike the ICMS adjustment, IPI is added here without checking the
						// ipiIncideIcms flag.
						baseFrete = baseFrete.add(this.calcularProporcao(baseFrete, itemXmlNotaCompra.aliqIpi), MATH_CTX);
					}

					// MVA
					if (itemXmlNotaCompra.percMVAST.doubleValue() > 0)
					{
						baseFrete = baseFrete.add(this.calcularProporcao(baseFrete, itemXmlNotaCompra.percMVAST), MATH_CTX);
					}

					// Redução de base.
					if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0)
					{
						baseFrete = baseFrete.subtract(this.calcularProporcao(baseFrete, itemXmlNotaCompra.percRedBaseIcmsST));
					}

					itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.subtract(baseFrete, MATH_CTX), 2);
					itemXmlNotaCompra.vlrSubst = this.calcularProporcao(itemXmlNotaCompra.baseSubstiT, itemXmlNotaCompra.aliqIcmsST);

					// The ST value is kept net of the item's own ICMS whenever that value is
					// positive. For groups without ICMS it stays gross.
					if ((itemXmlNotaCompra.vlrIcms != null) && (itemXmlNotaCompra.vlrIcms.doubleValue() > 0))
					{
						itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getRounded(itemXmlNotaCompra.vlrSubst.doubleValue() - itemXmlNotaCompra.vlrIcms.doubleValue(), 2);
					}

					// Full ST base reverses the reduction the same way as the ICMS full base; with
					// no reduction it equals the adjusted ST base, which the ICMS30 branch then
					// uses.
					if (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0)
					{
						itemXmlNotaCompra.baseSubstitCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.
							divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcmsST.divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX), 2);
					}
					else
					{
						itemXmlNotaCompra.baseSubstitCheia = itemXmlNotaCompra.baseSubstiT;
					}
				}
			}
		}
	}

	/**
	 * Percentage of a value rounded to 2 places: 910 at rate 18 gives 910 * 18 / 100 = 163.80. The
	 * rate is a percentage such as 18, not a fraction such as 0.18.
	 */
	private BigDecimal calcularProporcao(final BigDecimal vlr, final BigDecimal aliq)
	{
		return BigDecimalUtil.getRounded(vlr.multiply(aliq, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
	}
}
