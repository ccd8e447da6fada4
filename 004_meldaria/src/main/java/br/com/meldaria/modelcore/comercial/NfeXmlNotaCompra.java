/*
 * Turns the infNFe part of an NF-e purchase XML into ItemXmlCompra objects, one per det element,
 * reading product data, batches and the IPI, ICMS, ICMS-ST, PIS and COFINS values. getItens drives
 * the work: it builds the ParserConfig and the accessory-expense flag from the note and operation
 * VOs, reads each item's prod and imposto groups, and hands the ICMS group to buildIcms. The
 * ajustarProporcionalizacao methods can then take freight, insurance and other-expense amounts out
 * of each tax base, and for self-issued notes or kept expenses they record each removed share as a
 * DespesaAcessoriaXml. They read parserConfig, so they only work once getItens has set it, and for
 * each incidence the ICMS adjustment must run before the ST one. The item list is built once and
 * cached.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * Per-instance parsing state: the cached item list, the parser configuration and two flags.
 * isICMSCombustivel, once set by one item, stays set for the items parsed after it.
 */
public class NfeXmlNotaCompra extends XmlNotaCompra {

	/**
	 * Built by getItens from the note and operation VOs. Every proportionalization method reads
	 * it, so it is null until the first getItens call.
	 */
	ParserConfig parserConfig;

	/**
	 * Value of the partner's UNIDIMPORT that makes getItens take the unit, quantity and unit price
	 * from uTrib, qTrib and vUnTrib instead of uCom, qCom and vUnCom.
	 */
	private final int UNIDADE_TRIBUTAVEL = 2;
	/**
	 * Set by getItens from the operation VO. When true, items store their original tax values, get
	 * DespesaAcessoriaXml entries and have ICMSUFDest, PIS and COFINS read, the same as for a
	 * self-issued note.
	 */
	private boolean isImportXmlKeepAccessoryExpense = false;
	/**
	 * Set to true by buildIcms on an ICMS02, ICMS15, ICMS53 or ICMS61 group and never reset in
	 * this class, so it also affects items parsed later; it is passed to
	 * armazenaValoresOriginaisIcmsSt.
	 */
	private boolean isICMSCombustivel = false;

	/**
	 * The element passed in is searched for infNFe below it, and the first match becomes the
	 * element that every later query in this class starts from.
	 */
	public NfeXmlNotaCompra(Element infElement) throws Exception {
		super(SimpleXPath.selectSingleNode(infElement, ".//infNFe"));
	}

	/**
	 * Parses the items once and caches them in itens. notaVO supplies the partner's UNIDIMPORT
	 * and, together with topVO, the ParserConfig; topVO alone decides the accessory-expense flag.
	 * A later call, even with other VOs, returns the cached list unchanged.
	 */
	@SuppressWarnings("unchecked")
    @Override
	Collection<ItemXmlCompra> getItens(DynamicVO notaVO, DynamicVO topVO) throws Exception {
		// On a cached call nothing is parsed again; maiorSequencia is set back to the sequence
		// recorded while the XML was read.
		if (this.itens != null) {
			this.maiorSequencia = this.maiorSequenciaXml;

			return this.itens;
		}

		this.itens = new ArrayList<ItemXmlCompra>();

		// Both must be set before the loop, since every ajustarProporcionalizacao call made inside
		// it reads them.
		this.parserConfig = new ParserConfig(notaVO, topVO);
		this.isImportXmlKeepAccessoryExpense = new ParsedConfigAccessoryExpense(topVO).isImportXmlKeepAccessoryExpense();
		Collection<Element> det = SimpleXPath.selectNodes(this.infElement, ".//det");
		// A missing UNIDIMPORT reads as zero, which selects the commercial unit branch below.
		int uniImportacao = notaVO.asBigDecimalOrZero("Parceiro.UNIDIMPORT").intValue();
		boolean existeXpedNosItens = false;

		// Worked out once for the whole note and handed through buildIcms to atribuirValorReducao,
		// where it decides which field receives desonerated or deferred ICMS.
		boolean desoneracaoSemDesconto = desoneracaoSemDescontoNota();

		for (Element itemElement : det) {
			ItemXmlCompra item = new ItemXmlCompra();

			Element prodElement = SimpleXPath.selectSingleNode(itemElement, ".//prod");

			// nItem is read as an attribute of det first; if that is absent, a child element of
			// the same name is tried, and zero is used if neither exists.
			item.sequencia = XMLUtils.getAttributeAsBigDecimal(itemElement, "nItem");
			if(item.sequencia == null) {
				item.sequencia = elementToBigDecimalValueOrZero(itemElement, "nItem");
			}

			// Default location parameter, zero when it is unset; it is read again for every item.
			item.localPadrao = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao"));

			// Both fields are overwritten for every item, so after the loop they hold the nItem of
			// the last det in document order; with items 1, 2, 3 that is 3.
			this.maiorSequencia = item.sequencia;
			this.maiorSequenciaXml = item.sequencia;

			// With UNIDIMPORT 2 the taxable unit, quantity and unit price are used; any other
			// value, zero included, uses the commercial ones.
			if (this.UNIDADE_TRIBUTAVEL == uniImportacao) {
				item.unidadeXML = StringUtils.getNullAsEmpty(SimpleXPath.getNodeText(prodElement, ".//uTrib"));
				item.qtdNeg = elementToBigDecimalValueOrZero(prodElement, ".//qTrib");
				item.vlrUnit = elementToBigDecimalValueOrZero(prodElement, ".//vUnTrib");
			} else {
				item.unidadeXML = StringUtils.getNullAsEmpty(SimpleXPath.getNodeText(prodElement, ".//uCom"));
				item.qtdNeg = elementToBigDecimalValueOrZero(prodElement, ".//qCom");
				item.vlrUnit = elementToBigDecimalValueOrZero(prodElement, ".//vUnCom");
			}

			// Missing tags read as zero, which the base calculations and proportion checks further
			// down rely on.
			item.vlrTotal = elementToBigDecimalValueOrZero(prodElement, ".//vProd");
			item.vlrDesc = elementToBigDecimalValueOrZero(prodElement, ".//vDesc");
			item.vlrFrete = elementToBigDecimalValueOrZero(prodElement, ".//vFrete");
			item.vlrOutro = elementToBigDecimalValueOrZero(prodElement, ".//vOutro");
			item.vlrSeg = elementToBigDecimalValueOrZero(prodElement, ".//vSeg");

			item.referencia = elementToStringNullAsEmpty(prodElement, ".//cEAN");

			item.produtoNfe = elementToStringNullAsEmpty(prodElement, ".//cProd");
			item.descrProduto = elementToStringNullAsEmpty(prodElement, ".//xProd");
			// infAdProd sits beside prod under det, so it is looked up from the det element rather
			// than from prod.
			item.observacao = elementToStringNullAsEmpty(itemElement, ".//infAdProd");
			// xPed and nItemPed are each read twice: the numeric form becomes zero when the text
			// is not a number, while the string form keeps the text as written.
			item.pedidoLigado = elementToValidBigDecimalOrZero(prodElement, ".//xPed");
			item.xPed = elementToStringNullAsEmpty(prodElement, ".//xPed");
			item.nItemPed = elementToValidBigDecimalOrZero(prodElement, ".//nItemPed");
			item.nItemPedStr = elementToStringNullAsEmpty(prodElement, ".//nItemPed");

			item.codCfo = elementToBigDecimalValueOrZero(prodElement, ".//CFOP");

			item.ncm = elementToStringNullAsEmpty(prodElement, ".//NCM");

			// A CEST that does not convert to a number becomes zero instead of failing the import.
			item.codEspeCst = elementToValidBigDecimalOrZero(prodElement, ".//CEST");
			item.fci = elementToStringNullAsEmpty(prodElement, ".//nFCI");
			item.codAnvisa = elementToStringNullAsEmpty(prodElement, ".//med/cProdANVISA");

			item.descrANP = elementToStringNullAsEmpty(prodElement, ".//comb/descANP");
			// The fuel mix values are converted directly and, unlike the amounts above, are not
			// defaulted to zero here.
			item.percMistGLP = StringUtils.convertToBigDecimal(SimpleXPath.getNodeText(prodElement, ".//comb/pGLP"));
			item.percMistGnn = StringUtils.convertToBigDecimal(SimpleXPath.getNodeText(prodElement, ".//comb/pGNn"));
			item.percMistGni = StringUtils.convertToBigDecimal(SimpleXPath.getNodeText(prodElement, ".//comb/pGNi"));
			item.vlrPartiDaGlp = StringUtils
					.convertToBigDecimal(SimpleXPath.getNodeText(prodElement, ".//comb/vPart"));

			// An item counts as linked to an order if its xPed converts to a non-zero number or
			// has any text at all; a single such item turns off the note-level fallback after the
			// loop.
			if ((BigDecimal.ZERO.compareTo(item.pedidoLigado) != 0) || (StringUtils.isNotEmpty(item.xPed))) {
				existeXpedNosItens = true;
			}

			// These identification fields are filled only for self-issued notes; indEscala becomes
			// null, not empty, when the tag is missing or empty.
			if (this.ehNFeEmissaoPropria) {
				item.cEAN = elementToStringNullAsEmpty(prodElement, ".//cEAN");
				item.cEANTrib = elementToStringNullAsEmpty(prodElement, ".//cEANTrib");
				item.indEscala = StringUtils.getEmptyAsNull(SimpleXPath.getNodeText(prodElement, ".//indEscala"));
				item.cnpjFab = elementToStringNullAsEmpty(prodElement, ".//CNPJFab");
				item.cBenef = elementToStringNullAsEmpty(prodElement, ".//cBenef");
			}

			List<Element> lotesElement = null;
			// Batch data comes from rastro groups in NF-e version 4 and from med groups otherwise.
			if (this.ehVersaoNFe4) {
				lotesElement = (List) SimpleXPath.selectNodes(prodElement, ".//rastro");
			} else {
				lotesElement = (List) SimpleXPath.selectNodes(prodElement, ".//med");
			}

			if (lotesElement.size() > 0) {
				item.lotes = new ArrayList<LoteXmlCompra>();

				// Groups with the same nLote are merged into one LoteXmlCompra: quantities add up,
				// while the dates keep the values of the last group read. Two rastro entries for
				// lot A with qLote 3 and 2 give one lot with qtd 5. A group with no nLote is keyed
				// by the empty string, and lots keep the order of their first appearance.
				Map<String, LoteXmlCompra> xmlPorLote = new HashMap<>();

				for (Element loteElement : lotesElement) {
					String lote = elementToStringNullAsEmpty(loteElement, ".//nLote");

					LoteXmlCompra loteXmlCompra = xmlPorLote.get(lote);

					if (loteXmlCompra == null) {
						loteXmlCompra = new LoteXmlCompra();

						// Starting at zero lets the add below work for the first group of a lot
						// too.
						loteXmlCompra.qtd = BigDecimal.ZERO;

						xmlPorLote.put(lote, loteXmlCompra);

						item.lotes.add(loteXmlCompra);
					}

					loteXmlCompra.qtd = loteXmlCompra.qtd.add(elementToBigDecimalValueOrZero(loteElement, ".//qLote"));

					loteXmlCompra.lote = lote;

					loteXmlCompra.dtVal = buildTimestamp(elementToStringNullAsEmpty(loteElement, ".//dVal"));
					loteXmlCompra.dtFab = buildTimestamp(elementToStringNullAsEmpty(loteElement, ".//dFab"));
				}
			}

			Element impostoElement = SimpleXPath.selectSingleNode(itemElement, ".//imposto");

			if (impostoElement != null) {
				Element ipiElement = SimpleXPath.selectSingleNode(impostoElement, ".//IPI");

				if (ipiElement != null) {
					// cEnq and the IPI CST are kept only for self-issued notes or when
					// isRealizarConvCSTdeIPI holds.
					if (this.ehNFeEmissaoPropria || isRealizarConvCSTdeIPI()) {
						item.cEnq = elementToBigDecimalOrNull(ipiElement, ".//cEnq");
					}

					Element ipiTribElement = SimpleXPath.selectSingleNode(ipiElement, ".//IPITrib");

					if (ipiTribElement != null) {

						if (this.ehNFeEmissaoPropria || isRealizarConvCSTdeIPI()) {
							item.cstIpi = elementToBigDecimalOrNull(ipiTribElement, ".//CST");
						}

						// With vBC present, base, value and rate are read as given and then the
						// accessory-expense shares are taken out of the base.
						String vBCElement = SimpleXPath.getNodeText(ipiTribElement, ".//vBC");
						if (vBCElement != null) {
							item.baseIpi = BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(vBCElement));
							item.vlrIpi = elementToBigDecimalValueOrZero(ipiTribElement, ".//vIPI");
							item.aliqIpi = elementToBigDecimalValueOrZero(ipiTribElement, ".//pIPI");

							// Incidence 3 is always offered to the IPI adjustment, where the
							// configuration still decides; incidences 5 and 4 and the
							// ajustaImposto(3) call only apply for self-issued notes or when
							// accessory expenses are kept.
							ajustarProporcionalizacaoIPI(3, item); // Despesa Acessória
							if (this.ehNFeEmissaoPropria || isImportXmlKeepAccessoryExpense) {
								ajustarProporcionalizacaoIPI(5, item); // Seguro
								ajustarProporcionalizacaoIPI(4, item); // Frete
								item.ajustaImposto(3); // IPI
							}
						} else {
							// Without vBC the base is the product value rounded to 2 places and
							// the rate is derived from it: vProd 200.00 and vIPI 10.00 give 10 /
							// 200 × 100 = 5.00. A zero base gives a zero rate instead of a
							// division by zero, and no accessory-expense adjustment runs on this
							// path.
							item.baseIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(item.vlrTotal), 2);
							item.vlrIpi = elementToBigDecimalValueOrZero(ipiTribElement, ".//vIPI");
							if(item.baseIpi.compareTo(BigDecimal.ZERO) != 0) {
								item.aliqIpi = BigDecimalUtil.getRounded(
										item.vlrIpi
												.divide(item.baseIpi, MATH_CTX)
												.multiply(BigDecimal.valueOf(100), MATH_CTX),
										2
								);
							} else {
								item.aliqIpi = BigDecimal.ZERO;
							}

						}
					} else if (SimpleXPath.selectSingleNode(ipiElement, ".//IPINT") != null) {
						Element ipiIntElement = SimpleXPath.selectSingleNode(ipiElement, ".//IPINT");

						item.cstIpi = elementToBigDecimalOrNull(ipiIntElement, ".//CST");
					}
				}

				Element icmsElement = SimpleXPath.selectSingleNode(impostoElement, ".//ICMS");

				if (icmsElement != null) {
					// Only an existing ICMS element reaches buildIcms; without one the item keeps
					// unset ICMS fields.
					buildIcms(item, icmsElement, desoneracaoSemDesconto);
				}

				// ICMSUFDest, PIS and COFINS are read only for self-issued notes or when accessory
				// expenses are kept; otherwise those item fields stay unset.
				if (this.ehNFeEmissaoPropria || isImportXmlKeepAccessoryExpense) {
					Element ICMSUFDestElement = SimpleXPath.selectSingleNode(impostoElement, ".//ICMSUFDest");
					if (ICMSUFDestElement != null) {

						item.vBCUFDest = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//vBCUFDest");
						item.pFCPUFDest = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//pFCPUFDest");
						item.pICMSUFDest = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//pICMSUFDest");
						item.pICMSInter = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//pICMSInter");
						item.pICMSInterPart = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//pICMSInterPart");
						item.vFCPUFDest = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//vFCPUFDest");
						item.vICMSUFDest = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//vICMSUFDest");
						item.vICMSUFRemet = elementToBigDecimalValueOrZero(ICMSUFDestElement, ".//vICMSUFRemet");
					}

					Element pisElement = SimpleXPath.selectSingleNode(impostoElement, ".//PIS");

					if (pisElement != null) {
						// The PIS group is looked up in the order PISOutr, PISAliq, PISNT, and the
						// first one present is used. A group without vBC, such as PISNT, only sets
						// the CST.
						Element pisOutrElement = SimpleXPath.selectSingleNode(pisElement, ".//PISOutr");
						if(pisOutrElement == null && (this.ehNFeEmissaoPropria || isImportXmlKeepAccessoryExpense)){
							pisOutrElement = SimpleXPath.selectSingleNode(pisElement, ".//PISAliq");
						}
						if(pisOutrElement == null)
						{
							pisOutrElement = SimpleXPath.selectSingleNode(pisElement, ".//PISNT");
						}

						if (pisOutrElement != null) {
							item.cstPis = elementToBigDecimalValueOrZero(pisOutrElement, ".//CST");
							String vBCElement = SimpleXPath.getNodeText(pisOutrElement, ".//vBC");
							if (vBCElement != null) {
								item.basePis = BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(vBCElement));

								item.vlrPis = elementToBigDecimalValueOrZero(pisOutrElement, ".//vPIS");
								item.aliqPis = elementToBigDecimalValueOrZero(pisOutrElement, ".//pPIS");

								// All three incidences are offered to the PIS adjustment before
								// ajustaImposto(6) runs on the adjusted values.
								ajustarProporcionalizacaoPIS(3, item);
								ajustarProporcionalizacaoPIS(4, item);
								ajustarProporcionalizacaoPIS(5, item);
								item.ajustaImposto(6);
							}
						}
					}

					Element cofinsElement = SimpleXPath.selectSingleNode(impostoElement, ".//COFINS");

					if (cofinsElement != null) {
						// Same lookup order as PIS: COFINSOutr, then COFINSAliq, then COFINSNT;
						// without vBC only the CST is set.
						Element cofinsOutrElement = SimpleXPath.selectSingleNode(cofinsElement, ".//COFINSOutr");

						if(cofinsOutrElement == null && (this.ehNFeEmissaoPropria || isImportXmlKeepAccessoryExpense)){
							cofinsOutrElement = SimpleXPath.selectSingleNode(cofinsElement, ".//COFINSAliq");
						}

						if(cofinsOutrElement == null)
						{
							cofinsOutrElement = SimpleXPath.selectSingleNode(cofinsElement, ".//COFINSNT");
						}

						if (cofinsOutrElement != null) {
							item.cstCofins = elementToBigDecimalValueOrZero(cofinsOutrElement, ".//CST");

							String vBCElement = SimpleXPath.getNodeText(cofinsOutrElement, ".//vBC");
							if (vBCElement != null) {
								item.baseCofins = BigDecimalUtil.getValueOrZero(BigDecimalUtil.valueOf(vBCElement));

								item.vlrCofins = elementToBigDecimalValueOrZero(cofinsOutrElement, ".//vCOFINS");
								item.aliqCofins = elementToBigDecimalValueOrZero(cofinsOutrElement, ".//pCOFINS");

								// All three incidences are offered to the COFINS adjustment before
								// ajustaImposto(7) runs on the adjusted values.
								ajustarProporcionalizacaoCOFINS(3, item);
								ajustarProporcionalizacaoCOFINS(4, item);
								ajustarProporcionalizacaoCOFINS(5, item);
								item.ajustaImposto(7);
							}
						}
					}
				}
			}

			this.itens.add(item);
		}

		// When no item named an order, a non-empty compra/xPed of the note is copied to every
		// item's xPed; pedidoLigado is left as it was.
		if (!existeXpedNosItens) {
			Element compraElem = SimpleXPath.selectSingleNode(this.infElement, ".//compra");
			String xped = elementToStringNullAsEmpty(compraElem, ".//xPed");

			if (StringUtils.isNotEmpty(xped)) {
				for (ItemXmlCompra item : this.itens) {
					item.xPed = xped;
				}

			}
		}

		return this.itens;
	}

	/**
	 * Returns null for a missing or empty tag and the converted number otherwise, so an absent
	 * value stays distinguishable from zero, as for cEnq and the IPI CST. Text that fails
	 * conversion raises an IllegalArgumentException registered under CORE_E05286, with the
	 * conversion error as its cause.
	 */
	private BigDecimal elementToBigDecimalOrNull(Element element, String filter) {
		String nodeText = SimpleXPath.getNodeText(element, filter);
		BigDecimal nodeValue = null;
		if (StringUtils.isNotEmpty(nodeText)) {
			try {
				nodeValue = StringUtils.convertToBigDecimal(nodeText);
			} catch (NumberFormatException e) {
				// The message names the element passed in, such as IPITrib, not the child tag that
				// failed.
				IllegalArgumentException erro = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05286", new IllegalArgumentException(
						"Elemento '" + element.getName() + "' não é um número válido!"));
				erro.initCause(e);
				throw erro;
			}
		}
		return nodeValue;
	}

	/**
	 * Never throws: a missing tag, empty text or text the conversion rejects, such as an
	 * alphanumeric order number, all give zero.
	 */
	private BigDecimal elementToValidBigDecimalOrZero(Element element, String filter) {
		String nodeText = SimpleXPath.getNodeText(element, filter);
		BigDecimal nodeValue = BigDecimal.ZERO;
		try {
			nodeValue = StringUtils.convertToBigDecimal(nodeText);
		} catch (Exception e) {}
		// A null result from the conversion is mapped to zero as well.
		if (nodeValue == null) {
			nodeValue = BigDecimal.ZERO;
		}
		return nodeValue;
	}

	/**
	 * Missing tags give an empty string, so callers can store and compare the text without null
	 * checks.
	 */
	private String elementToStringNullAsEmpty(Element element, String filter) {
		return StringUtils.getNullAsEmpty(SimpleXPath.getNodeText(element, filter));
	}

	/**
	 * Fills the item's ICMS, ICMS-ST, FCP and desoneration fields from one ICMS group inside
	 * icmsElement, maps Simples Nacional CSOSN groups to a CST in codTrib, and takes
	 * accessory-expense shares out of the bases. Groups are tried in the fixed order of the
	 * branches below and only the first one found is processed.
	 */
	@SuppressWarnings("static-access")
	private void buildIcms(ItemXmlCompra itemXmlNotaCompra, Element icmsElement, boolean desoneracaoSemDesconto)
			throws Exception {
		Element icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS00");
		// When on, ICMSSN101 and ICMSSN201 items get a base computed from the item values even
		// when the XML has no vICMS.
		boolean paramCalcularBaseTributadaImportacao = MGECoreParameter
				.getParameterAsBoolean("com.calcular.base.icms.simples.nacional.tributada.importacao.xml");

		// Null fields become zero before any group is read, because the adjustment methods call
		// doubleValue on aliqIcms, aliqIcmsST and percRedBaseIcms without null checks, and a group
		// that does not read a field leaves it as it was.
		itemXmlNotaCompra.baseIcms = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseIcms);
		itemXmlNotaCompra.aliqIcms = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.aliqIcms);
		itemXmlNotaCompra.aliqIcmsST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.aliqIcmsST);
		itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrIcms);
		itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseSubstiT);
		itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrSubst);
		itemXmlNotaCompra.percRedBaseIcms = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms);
		itemXmlNotaCompra.percRedBaseIcmsST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcmsST);
		itemXmlNotaCompra.percMVAST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percMVAST);

		itemXmlNotaCompra.baseFCP = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseFCP);
		itemXmlNotaCompra.percFCP = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percFCP);
		itemXmlNotaCompra.vlrFCP = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrFCP);
		itemXmlNotaCompra.baseFCPST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseFCPST);
		itemXmlNotaCompra.percFCPST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percFCPST);
		itemXmlNotaCompra.vlrFCPST = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrFCPST);

		if (icms2Element != null) {
			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			// ICMS00 has no separate FCP base, so baseFCP takes the ICMS vBC.
			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS10") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS10");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");

			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCP");
			itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");
			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			// For each incidence the ICMS adjustment runs before the ST one, because the ST step
			// deducts the already reduced vlrIcms and looks up the DespesaAcessoriaXml that the
			// ICMS step added for the same incidence.
			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSPart") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSPart");

			// ICMSPart accepts only CST 10 or 90; any other CST, including a missing one read as
			// zero, stops the import with an exception registered under CORE_E05287. FCP values
			// are not read for this group.
			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			if ((itemXmlNotaCompra.codTrib.intValue() == 10) || (itemXmlNotaCompra.codTrib.intValue() == 90)) {
				itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
				itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
				itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
				itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
				itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
				itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
				itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
				itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
				itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

				ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
				ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
				ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
				ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
				ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
				ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05287",
						new Exception("ICMSPart com CST diferente de 10 e de 90."));
			}
		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS20");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCP");
			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");

			// Desonerated ICMS is stored before the expense shares are taken out, so the vlrRepRed
			// reduction in ajustarProporcionalizacaoIcms already sees it.
			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, false);

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

			// The full base is rebuilt from the reduced one only if nothing earlier set it: base
			// 70.00 with pRedBC 30 gives 70 / (1 − 0.30) = 100.00. Reductions of 0 and 100 are
			// skipped, the latter keeping the divisor away from zero.
			if ((this.parserConfig.isDigitaImposto()) && (itemXmlNotaCompra.baseIcmsCheia == null)
					&& (itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0.0)
					&& (itemXmlNotaCompra.percRedBaseIcms.doubleValue() < 100.0)) {
				itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil
						.getRounded(itemXmlNotaCompra.baseIcms
								.divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)), MATH_CTX), 2);
			}
		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS30") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS30");

			// ICMS30 carries no own ICMS value, so only ST fields are read and only the ST
			// adjustment runs.
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, false);

			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

			// The ICMS full base is derived from the full ST base by removing the MVA: 140.00 with
			// pMVAST 40 gives 140 / 1.40 = 100.00. A null baseSubstitCheia counts as zero, and any
			// earlier baseIcmsCheia is overwritten.
			itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil
					.getRounded(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseSubstitCheia)
							.divide(BigDecimal.ONE
									.add(itemXmlNotaCompra.percMVAST.divide(BigDecimal.valueOf(100), MATH_CTX)), MATH_CTX), 2);

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS40") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS40");

			// ICMS40 reads only the CST and the desoneration data; passing true lets
			// atribuirValorReducao rebuild base, rate and value from vICMSDeson for self-issued
			// notes.
			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, true);
		}

		else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS51") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS51");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");

			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCP");
			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");

			// With no motDesICMS, a positive vICMSDif reaches the item through this call as a
			// repasse value with motive 9.
			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, false);

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		}

		else if ((SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60") != null)
				|| (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSST") != null)) {
			// ICMS60 and ICMSST share the retained-ST handling; ICMS60 is taken when both are
			// present.
			boolean isICMS60 = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60") != null;

			icms2Element = isICMS60 ? SimpleXPath.selectSingleNode(icmsElement, ".//ICMS60")
					: SimpleXPath.selectSingleNode(icmsElement, ".//ICMSST");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");

			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");

			itemXmlNotaCompra.baseSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPSTRet");
			itemXmlNotaCompra.percSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPSTRet");
			itemXmlNotaCompra.valorSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPSTRet");
			itemXmlNotaCompra.percST = elementToBigDecimalValueOrZero(icms2Element, ".//pST");
			itemXmlNotaCompra.vlrIcmsAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSSubstituto");

			// The retained base and value are read only for CST 60 with no vBCST; the check
			// truncates to an integer, so a vBCST of 0.50 also counts as none.
			if ((itemXmlNotaCompra.codTrib.intValue() == 60) && (itemXmlNotaCompra.baseSubstiT.intValue() == 0)) {
				itemXmlNotaCompra.baseSubstiTRet = elementToBigDecimalValueOrZero(icms2Element, ".//vBCSTRet");
				itemXmlNotaCompra.vlrSubstRet = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSSTRet");
			}

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS70") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS70");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCP");
			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");

			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, false);

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

			// Same rebuild of the full base as for ICMS20, done only when nothing earlier set it.
			if ((this.parserConfig.isDigitaImposto()) && (itemXmlNotaCompra.baseIcmsCheia == null)
					&& (itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0.0)
					&& (itemXmlNotaCompra.percRedBaseIcms.doubleValue() < 100.0)) {
				itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil
						.getRounded(itemXmlNotaCompra.baseIcms
								.divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms.divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX), 2);
			}

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS90");

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");

			itemXmlNotaCompra.baseFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCP");
			itemXmlNotaCompra.percFCP = elementToBigDecimalValueOrZero(icms2Element, ".//pFCP");
			itemXmlNotaCompra.vlrFCP = elementToBigDecimalValueOrZero(icms2Element, ".//vFCP");

			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			atribuirValorReducao(itemXmlNotaCompra, desoneracaoSemDesconto, icms2Element, false);

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN101") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN101");

			// ICMSSN101 is recorded as CSOSN 101 with CST 0, and the credit rate and value pCredSN
			// and vCredICMSSN are stored as the ICMS rate and value.
			itemXmlNotaCompra.csosn = BigDecimal.valueOf(101L);
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(0L);

			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pCredSN");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vCredICMSSN");
			// Without a vICMS, absent or zero, and with the parameter off the base is zero;
			// otherwise calcularBaseICMSSN computes it from the item values.
			if (BigDecimalUtil.isNullOrZero(elementToBigDecimalValueOrZero(icms2Element, ".//vICMS"))
					&& (!paramCalcularBaseTributadaImportacao)) {
				itemXmlNotaCompra.baseIcms = BigDecimal.ZERO;
			} else {
				itemXmlNotaCompra.baseIcms = calcularBaseICMSSN(itemXmlNotaCompra);
			}

		// Reduction is forced to zero so the adjustments below take the full expense share out of
		// the base.
		itemXmlNotaCompra.percRedBaseIcms = BigDecimal.ZERO;
			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN102") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN102");

			String csosn = elementToStringNullAsEmpty(icms2Element, ".//CSOSN");

			// CSOSN 102 and 103 become CST 40 with CSOSN 102, 300 becomes CST 50 and 400 becomes
			// CST 41. Any other CSOSN leaves codTrib and csosn as they were, and no adjustment
			// runs for this group.
			if (("102".equals(csosn)) || ("103".equals(csosn))) {
				itemXmlNotaCompra.codTrib = BigDecimal.valueOf(40L);
				itemXmlNotaCompra.csosn = BigDecimal.valueOf(102L);
			} else if ("300".equals(csosn)) {
				itemXmlNotaCompra.codTrib = BigDecimal.valueOf(50L);
				itemXmlNotaCompra.csosn = BigDecimal.valueOf(300L);
			} else if ("400".equals(csosn)) {
				itemXmlNotaCompra.codTrib = BigDecimal.valueOf(41L);
				itemXmlNotaCompra.csosn = BigDecimal.valueOf(400L);
			}
		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN201") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN201");

			// ICMSSN201 maps to CST 10 and combines ST values with the Simples credit, using the
			// same base rule as ICMSSN101; csosn is not set here.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10L);
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pCredSN");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vCredICMSSN");
			if (BigDecimalUtil.isNullOrZero(elementToBigDecimalValueOrZero(icms2Element, ".//vICMS"))
					&& (!paramCalcularBaseTributadaImportacao)) {
				itemXmlNotaCompra.baseIcms = BigDecimal.ZERO;
			} else {
				itemXmlNotaCompra.baseIcms = calcularBaseICMSSN(itemXmlNotaCompra);
			}
			itemXmlNotaCompra.percRedBaseIcms = BigDecimal.ZERO;

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN202") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN202");

			// ICMSSN202 also maps to CST 10 but has no credit, so only ST values are read.
			// aliqIcmsST is not read here, and the ST adjustment only runs when that rate is above
			// zero.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(10L);
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");
			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN203") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN203");

			// ICMSSN203 maps to CST 30 with only the ST base and value, and no adjustment is
			// applied.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(30L);
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN500") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN500");

			// ICMSSN500 maps to CST 60 and, unlike ICMS60, always reads the retained base and
			// value.
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(60L);
			itemXmlNotaCompra.baseSubstiTRet = elementToBigDecimalValueOrZero(icms2Element, ".//vBCSTRet");
			itemXmlNotaCompra.vlrSubstRet = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSSTRet");
			itemXmlNotaCompra.baseSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPSTRet");
			itemXmlNotaCompra.percSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPSTRet");
			itemXmlNotaCompra.valorSTFCPAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPSTRet");
			itemXmlNotaCompra.percST = elementToBigDecimalValueOrZero(icms2Element, ".//pST");
			itemXmlNotaCompra.vlrIcmsAnt = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSSubstituto");

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN900") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMSSN900");

			// ICMSSN900 maps to CSOSN 900 and CST 90 and reads the ICMS and ST values like ICMS90,
			// without FCP on the item's own ICMS.
			itemXmlNotaCompra.csosn = BigDecimal.valueOf(900L);
			itemXmlNotaCompra.codTrib = BigDecimal.valueOf(90L);
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vBC");
			itemXmlNotaCompra.percRedBaseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBC");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//pICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMS");
			itemXmlNotaCompra.percMVAST = elementToBigDecimalValueOrZero(icms2Element, ".//pMVAST");
			itemXmlNotaCompra.percRedBaseIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pRedBCST");
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//vBCST");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//pICMSST");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSST");

			itemXmlNotaCompra.baseFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vBCFCPST");
			itemXmlNotaCompra.percFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//pFCPST");
			itemXmlNotaCompra.vlrFCPST = elementToBigDecimalValueOrZero(icms2Element, ".//vFCPST");

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS02") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS02");
			// Single-phase fuel ICMS: qBCMono, adRemICMS and vICMSMono go into the base, rate and
			// value fields, and isICMSCombustivel is switched on for this and later items.
			this.isICMSCombustivel = true;

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//qBCMono");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMono");

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS15") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS15");
			this.isICMSCombustivel = true;

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//qBCMono");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMono");

			// The retained single-phase quantity, value and rate are stored in the ST fields, so
			// the ST adjustment works on them.
			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//qBCMonoReten");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMonoReten");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMSReten");

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS53") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS53");
			this.isICMSCombustivel = true;

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			itemXmlNotaCompra.baseIcms = elementToBigDecimalValueOrZero(icms2Element, ".//qBCMono");
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMS");
			itemXmlNotaCompra.vlrIcms = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMono");

			// The deferred and operation single-phase amounts are kept in their own fields and
			// take no part in the adjustments.
			itemXmlNotaCompra.vlrIcmsMonoDif = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMonoDif");
			itemXmlNotaCompra.vlrIcmsMonoDev = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMonoOp");

			ajustarProporcionalizacaoIcms(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoIcms(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoIcms(4, itemXmlNotaCompra); // Frete

		} else if (SimpleXPath.selectSingleNode(icmsElement, ".//ICMS61") != null) {
			icms2Element = SimpleXPath.selectSingleNode(icmsElement, ".//ICMS61");
			this.isICMSCombustivel = true;

			itemXmlNotaCompra.codTrib = elementToBigDecimalValueOrZero(icms2Element, ".//CST");
			// adRemICMSRet fills both the ICMS and the ST rate; only the ST adjustment runs.
			itemXmlNotaCompra.aliqIcms = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMSRet");

			itemXmlNotaCompra.baseSubstiT = elementToBigDecimalValueOrZero(icms2Element, ".//qBCMonoRet");
			itemXmlNotaCompra.vlrSubst = elementToBigDecimalValueOrZero(icms2Element, ".//vICMSMonoRet");
			itemXmlNotaCompra.aliqIcmsST = elementToBigDecimalValueOrZero(icms2Element, ".//adRemICMSRet");

			ajustarProporcionalizacaoST(3, itemXmlNotaCompra); // Despesas Acessorias
			ajustarProporcionalizacaoST(5, itemXmlNotaCompra); // Seguro
			ajustarProporcionalizacaoST(4, itemXmlNotaCompra); // Frete

		}

		// When no listed group matched, the origin is read from anywhere under the ICMS element.
		if (icms2Element == null) {
			itemXmlNotaCompra.origProd = elementToStringNullAsEmpty(icmsElement, ".//orig");
		} else {
			itemXmlNotaCompra.origProd = elementToStringNullAsEmpty(icms2Element, ".//orig");
		}

		// Kept accessory expenses lead to ajustaPelosValoresOriginais; for a self-issued note the
		// CSOSN is first read again from the XML, replacing any value mapped above with the CSOSN
		// tag found, or zero.
		if (this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.ajustaPelosValoresOriginais();
		} else if (this.ehNFeEmissaoPropria) {
			itemXmlNotaCompra.csosn = elementToBigDecimalValueOrZero(icmsElement, ".//CSOSN");
			itemXmlNotaCompra.ajustaPelosValoresOriginais();
		}
	}

    /**
     * Stores desonerated ICMS (vICMSDeson with a motDesICMS above zero) or, failing that, deferred
     * ICMS (vICMSDif above zero) on the item. desoneracaoSemDesconto picks the field:
     * vlrRepRedSemDesc when true, vlrRepRed when false, with the other field zeroed. With neither
     * tag the item is left untouched.
     */
    private void atribuirValorReducao(ItemXmlCompra itemXmlNotaCompra,
            boolean desoneracaoSemDesconto, Element icms2Element, boolean icms40) {
        BigDecimal codMotivoDesoneracao = elementToBigDecimalValueOrZero(
                icms2Element, ".//motDesICMS");

        if (codMotivoDesoneracao.intValue() > 0) {
            if (desoneracaoSemDesconto) {
                itemXmlNotaCompra.vlrRepRedSemDesc = elementToBigDecimalValueOrZero(
                        icms2Element, ".//vICMSDeson");
                itemXmlNotaCompra.vlrRepRed = BigDecimal.ZERO;
            } else {
                itemXmlNotaCompra.vlrRepRed = elementToBigDecimalValueOrZero(
                        icms2Element, ".//vICMSDeson");
                itemXmlNotaCompra.vlrRepRedSemDesc = BigDecimal.ZERO;
            }

            itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao;
            // Only the ICMS40 path of a self-issued note rebuilds base, rate and value from the
            // desonerated amount.
            if(this.ehNFeEmissaoPropria && icms40) {
            	calculaCamposIcmsPeloValorDesonerado(itemXmlNotaCompra);
            }
        } else if ((elementToBigDecimalValueOrZero(icms2Element, ".//vICMSDif")
                .compareTo(BigDecimal.ZERO)) > 0) {
            if (desoneracaoSemDesconto) {
                itemXmlNotaCompra.vlrRepRedSemDesc = elementToBigDecimalValueOrZero(
                        icms2Element, ".//vICMSDif");
                itemXmlNotaCompra.vlrRepRed = BigDecimal.ZERO;
            } else {
                itemXmlNotaCompra.vlrRepRed = elementToBigDecimalValueOrZero(
                        icms2Element, ".//vICMSDif");
                itemXmlNotaCompra.vlrRepRedSemDesc = BigDecimal.ZERO;
            }
            // When motDesICMS is zero or missing, motive 9 is recorded; any other value is kept.
            itemXmlNotaCompra.codMotDesoneraIcms = codMotivoDesoneracao
                    .compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.valueOf(9)
                    : codMotivoDesoneracao;
        }
    }

	/**
	 * Simples Nacional base: vProd − vDesc + vFrete + vSeg + vOutro, rounded to 2 places, so 100 −
	 * 10 + 5 + 2 + 3 = 100.00. Returns zero when vProd is missing, zero or negative, whatever the
	 * other values.
	 */
	private BigDecimal calcularBaseICMSSN(ItemXmlCompra itemXmlNotaCompra) {
		if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrTotal).doubleValue() <= 0d) {
			return BigDecimal.ZERO;
		}
		return BigDecimalUtil.getRounded(
				itemXmlNotaCompra.vlrTotal
						.subtract(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrDesc))
						.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrFrete))
						.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrSeg))
						.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrOutro)),
				2);
	}

	/**
	 * Rebuilds ICMS for a desonerated ICMS40 item of a self-issued note from vlrRepRed. The rate
	 * is the desonerated value over vProd − vDesc + vFrete + vOutro + vSeg as a fraction, not a
	 * percentage: vProd 100, vFrete 10 and vICMSDeson 22 give 22 / 110 = 0.2, vlrIcms 100 × 0.2 =
	 * 20.00 and a freight entry of 10 × 0.2 = 2.00. When the amount went to vlrRepRedSemDesc
	 * instead, vlrRepRed is zero and so is the rate.
	 */
	private void calculaCamposIcmsPeloValorDesonerado(ItemXmlCompra itemXmlNotaCompra) {

		BigDecimal vlrRepRed = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrRepRed);
		BigDecimal baseIcms = BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrTotal)
				.subtract(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrDesc))
				.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrFrete))
				.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrOutro))
				.add(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrSeg));

		// A zero or negative base skips the whole rebuild, which also avoids a division by zero.
		if(baseIcms.doubleValue() > 0) {	

			BigDecimal aliquotaIcms = vlrRepRed.divide(baseIcms, MATH_CTX);
				
			itemXmlNotaCompra.vlrIcms = BigDecimalUtil.getRounded(
					BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrTotal).multiply(aliquotaIcms)
			, 2);
	
			// After this the item holds the product-only figures and vlrRepRed becomes the
			// recomputed product ICMS, while the fields ending in Original keep the full base and
			// the desonerated amount.
			itemXmlNotaCompra.baseIcms  = itemXmlNotaCompra.vlrTotal;
			itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
			itemXmlNotaCompra.aliqIcms = aliquotaIcms;
			
			itemXmlNotaCompra.vlrRepRedOriginal = itemXmlNotaCompra.vlrRepRed;
			itemXmlNotaCompra.vlrRepRed = itemXmlNotaCompra.vlrIcms;
			itemXmlNotaCompra.baseIcmsOriginal = baseIcms;
			itemXmlNotaCompra.baseIcmsCheiaOriginal = baseIcms;
			itemXmlNotaCompra.vlrIcmsOriginal = vlrRepRed;
			itemXmlNotaCompra.vlrSubstOriginal = itemXmlNotaCompra.vlrSubst;
	
			// Incidences 3, 5 and 4 are added in that order, each only when its expense is
			// positive, all at the same fraction rate.
			adicionaIcmsRepasseDespesaAcessoriaPelaAliquota( itemXmlNotaCompra, 3, aliquotaIcms );
			adicionaIcmsRepasseDespesaAcessoriaPelaAliquota( itemXmlNotaCompra, 5, aliquotaIcms );
			adicionaIcmsRepasseDespesaAcessoriaPelaAliquota( itemXmlNotaCompra, 4, aliquotaIcms );
		}
				
	}
	
	/**
	 * Adds an ICMS (code 1) DespesaAcessoriaXml for one incidence, valued at expense × fraction
	 * rate rounded to 2 places with no base reduction; the entry's vlrRepRed equals its value.
	 * Nothing is added for a zero or missing expense.
	 */
	private void adicionaIcmsRepasseDespesaAcessoriaPelaAliquota(ItemXmlCompra xml, int codIncidencia, BigDecimal aliquotaIcms) {
		if(BigDecimalUtil.getValueOrZero(xml.getValorDespesaAcessoria( codIncidencia )).doubleValue() > 0d) {
			DespesaAcessoriaXml da = new DespesaAcessoriaXml();
			da.aliquota = aliquotaIcms;
			da.baseRed = xml.getValorDespesaAcessoria( codIncidencia );
			da.base = da.baseRed;
			da.valor = BigDecimalUtil.getRounded(
					BigDecimalUtil.getValueOrZero(da.baseRed).multiply(da.aliquota), 2);
			da.codImposto = 1;
			da.codIncidencia = codIncidencia;
			da.percRedBase = BigDecimal.ZERO; 
			da.vlrRepRed = da.valor; 
			xml.addDespesaAcessoria( da );
		}
	}	

	/**
	 * Takes one accessory expense (incidence 3, 4 or 5) out of the ICMS base and recomputes
	 * vlrIcms and baseIcmsCheia, but only when taxes are typed, ICMS (code 1) is set to be
	 * proportionalized for that incidence, the expense is positive and the rate is above zero.
	 * Example: baseIcms 110.00 with 10.00 freight at 18% becomes 100.00 with vlrIcms 18.00, and
	 * the freight entry gets 10 × 18 / 100 = 1.80.
	 */
	private void ajustarProporcionalizacaoIcms(int codIncidencia, ItemXmlCompra itemXmlNotaCompra) {
		// Original values are stored before anything below changes the item.
		if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.armazenaValoresOriginaisIcmsSt(this.isICMSCombustivel);
		}

		boolean deveProporcionalizar = this.parserConfig.deveProporcionalizar(1, codIncidencia);

		if ((this.parserConfig.isDigitaImposto()) && (deveProporcionalizar)
				&& (itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia).doubleValue() > 0.0)
				&& (itemXmlNotaCompra.aliqIcms.doubleValue() > 0.0)) {
			BigDecimal baseDespesaAcessoria = itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia);

			// When IPI is part of the ICMS base, the expense share grows by its own IPI: 10.00 at
			// 10% IPI becomes 11.00.
			if ((this.parserConfig.ipiIncideIcms) && (itemXmlNotaCompra.aliqIpi != null)
					&& (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0)) {
				baseDespesaAcessoria = baseDespesaAcessoria.add(calcularProporcao(baseDespesaAcessoria, itemXmlNotaCompra.aliqIpi),
						MATH_CTX);
			}

			// The unreduced share is kept for the entry's base field.
			BigDecimal baseCheiaDespesaAcessoria = baseDespesaAcessoria;

			// The reduction is computed on the raw expense, not on the IPI-grown share: 11.00 with
			// pRedBC 20 becomes 11 − 10 × 20 / 100 = 9.00.
			if (itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0.0) {
				baseDespesaAcessoria = baseDespesaAcessoria.subtract(
						calcularProporcao(itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia), itemXmlNotaCompra.percRedBaseIcms),
						MATH_CTX);
			}

            // For notes that are not self-issued, desonerated ICMS is cut by the expense share at
            // the effective desoneration rate: vlrRepRed 11.00 on base 110.00 is 10%, so a 10.00
            // share removes 1.00. It reads baseIcms before the subtraction below, so the two steps
            // cannot swap.
            if (!this.ehNFeEmissaoPropria
                    && (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.vlrRepRed)
                            .doubleValue() > 0.00)
                    && (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseIcms)
                            .doubleValue() > 0.00)) {
                BigDecimal aliqRepRed = itemXmlNotaCompra.vlrRepRed
                        .divide(itemXmlNotaCompra.baseIcms, MATH_CTX)
                        .multiply(BigDecimalUtil.CEM_VALUE);
                itemXmlNotaCompra.vlrRepRed = itemXmlNotaCompra.vlrRepRed
                        .subtract(calcularProporcao(baseDespesaAcessoria, aliqRepRed));
            }

			// The base shrinks by the reduced share and vlrIcms is recomputed from the new base,
			// replacing the value read from the XML.
			itemXmlNotaCompra.baseIcms = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseIcms.subtract(baseDespesaAcessoria, MATH_CTX), 2);

			itemXmlNotaCompra.vlrIcms = calcularProporcao(itemXmlNotaCompra.baseIcms, itemXmlNotaCompra.aliqIcms);

			// The full base is rebuilt from the reduced base, with reductions of 0 and 100 leaving
			// it equal to the base.
			if ((itemXmlNotaCompra.percRedBaseIcms.doubleValue() > 0.0) && (itemXmlNotaCompra.percRedBaseIcms.doubleValue() < 100.0)) {
				itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil
						.getRounded(itemXmlNotaCompra.baseIcms
								.divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcms.divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX), 2);
			} else {
				itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
			}

			// The entry records the share before and after reduction, the ICMS rate and reduction,
			// and base × rate / 100 rounded to 2 places.
			if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
				DespesaAcessoriaXml daXml = new DespesaAcessoriaXml();

				daXml.codImposto = 1;
				daXml.codIncidencia = codIncidencia;

				daXml.base = baseCheiaDespesaAcessoria;
				daXml.baseRed = baseDespesaAcessoria;

				daXml.aliquota = itemXmlNotaCompra.aliqIcms;
				daXml.percRedBase = itemXmlNotaCompra.percRedBaseIcms;

				daXml.valor = BigDecimalUtil
						.getRounded(daXml.baseRed.multiply(daXml.aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

				itemXmlNotaCompra.addDespesaAcessoria(daXml);
			}
		}
        else if (!deveProporcionalizar && !this.ehNFeEmissaoPropria) {
            // When this incidence is not proportionalized, notes that are not self-issued still
            // get baseIcmsCheia rebuilt from baseIcms, with a reduction of 100 keeping the base as
            // is. If proportionalization is on but another condition failed, neither branch runs.
            if (BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.percRedBaseIcms)
                    .doubleValue() > 0.00
                    && itemXmlNotaCompra.percRedBaseIcms
                            .compareTo(BigDecimalUtil.CEM_VALUE) != 0) {
                itemXmlNotaCompra.baseIcmsCheia = BigDecimalUtil
                        .getRounded(BigDecimalUtil.getValueOrZero(itemXmlNotaCompra.baseIcms)
                                .divide(BigDecimal.ONE
                                        .subtract(itemXmlNotaCompra.percRedBaseIcms
                                                .divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX),
                        2);
            } else {
                itemXmlNotaCompra.baseIcmsCheia = itemXmlNotaCompra.baseIcms;
            }
        }
	}

	/**
	 * IPI (code 3) form of the adjustment: removes one expense from baseIpi and recomputes vlrIpi
	 * at the same rate, with no base reduction or gross-up. Example: base 110.00, 10.00 freight
	 * and 10% give base 100.00, vlrIpi 10.00 and an entry of 1.00. It needs baseIpi set, which
	 * holds because getItens calls it only on the vBC path.
	 */
	private void ajustarProporcionalizacaoIPI(int codIncidencia, ItemXmlCompra itemXmlNotaCompra) {
		if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.armazenaValoresOriginaisIpi();
		}

		if ((this.parserConfig.isDigitaImposto()) && (this.parserConfig.deveProporcionalizar(3, codIncidencia))
				&& (itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia).doubleValue() > 0.0)
				&& (itemXmlNotaCompra.baseIpi.doubleValue() > 0.0)) {
			BigDecimal baseDespesaAcessoria = itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia);

			// This base is not rounded after the subtraction, unlike the ICMS and ST bases.
			itemXmlNotaCompra.baseIpi = itemXmlNotaCompra.baseIpi.subtract(baseDespesaAcessoria, MATH_CTX);

			// A zero rate leaves vlrIpi as read from the XML.
			if (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0) {
				itemXmlNotaCompra.vlrIpi = calcularProporcao(itemXmlNotaCompra.baseIpi, itemXmlNotaCompra.aliqIpi);
			}

			if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
				DespesaAcessoriaXml daXml = new DespesaAcessoriaXml();

				daXml.codImposto = 3;
				daXml.codIncidencia = codIncidencia;

				daXml.base = baseDespesaAcessoria;
				daXml.baseRed = baseDespesaAcessoria;

				daXml.aliquota = itemXmlNotaCompra.aliqIpi;
				daXml.percRedBase = BigDecimal.ZERO;

				daXml.valor = BigDecimalUtil
						.getRounded(daXml.baseRed.multiply(daXml.aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

				itemXmlNotaCompra.addDespesaAcessoria(daXml);
			}
		}
	}

	/**
	 * PIS (code 6) form of the IPI adjustment; basePis is set beforehand because getItens calls it
	 * only after reading vBC, and the entry also carries the item's PIS CST.
	 */
	private void ajustarProporcionalizacaoPIS(int codIncidencia, ItemXmlCompra itemXmlNotaCompra) {
		if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.armazenaValoresOriginaisPis();
		}

		if ((this.parserConfig.isDigitaImposto()) && (this.parserConfig.deveProporcionalizar(6, codIncidencia))
				&& (itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia).doubleValue() > 0.0)
				&& (itemXmlNotaCompra.basePis.doubleValue() > 0.0)) {
			BigDecimal baseDespesaAcessoria = itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia);

			itemXmlNotaCompra.basePis = itemXmlNotaCompra.basePis.subtract(baseDespesaAcessoria, MATH_CTX);

			if (itemXmlNotaCompra.aliqPis.doubleValue() > 0.0) {
				itemXmlNotaCompra.vlrPis = calcularProporcao(itemXmlNotaCompra.basePis, itemXmlNotaCompra.aliqPis);
			}

			if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
				DespesaAcessoriaXml daXml = new DespesaAcessoriaXml();

				daXml.codImposto = 6;
				daXml.codIncidencia = codIncidencia;

				daXml.base = baseDespesaAcessoria;
				daXml.baseRed = baseDespesaAcessoria;

				daXml.aliquota = itemXmlNotaCompra.aliqPis;
				daXml.percRedBase = BigDecimal.ZERO;

				daXml.valor = BigDecimalUtil
						.getRounded(daXml.baseRed.multiply(daXml.aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);
				daXml.cst = itemXmlNotaCompra.cstPis;

				itemXmlNotaCompra.addDespesaAcessoria(daXml);
			}
		}
	}

	/**
	 * COFINS (code 7) form of the same adjustment, matching the PIS one apart from the fields used
	 * and the CST copied to the entry.
	 */
	private void ajustarProporcionalizacaoCOFINS(int codIncidencia, ItemXmlCompra itemXmlNotaCompra) {
		if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.armazenaValoresOriginaisCofins();
		}

		if ((this.parserConfig.isDigitaImposto()) && (this.parserConfig.deveProporcionalizar(7, codIncidencia))
				&& (itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia).doubleValue() > 0.0)
				&& (itemXmlNotaCompra.baseCofins.doubleValue() > 0.0)) {
			BigDecimal baseDespesaAcessoria = itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia);

			itemXmlNotaCompra.baseCofins = itemXmlNotaCompra.baseCofins.subtract(baseDespesaAcessoria, MATH_CTX);

			if (itemXmlNotaCompra.aliqCofins.doubleValue() > 0.0) {
				itemXmlNotaCompra.vlrCofins = calcularProporcao(itemXmlNotaCompra.baseCofins, itemXmlNotaCompra.aliqCofins);
			}

			if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
				DespesaAcessoriaXml daXml = new DespesaAcessoriaXml();

				daXml.codImposto = 7;
				daXml.codIncidencia = codIncidencia;

				daXml.base = baseDespesaAcessoria;
				daXml.baseRed = baseDespesaAcessoria;

				daXml.aliquota = itemXmlNotaCompra.aliqCofins;
				daXml.percRedBase = BigDecimal.ZERO;

				daXml.valor = BigDecimalUtil
						.getRounded(daXml.baseRed.multiply(daXml.aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2);

				daXml.cst = itemXmlNotaCompra.cstCofins;

				itemXmlNotaCompra.addDespesaAcessoria(daXml);
			}
		}
	}

	/**
	 * ST (code 2) form of the adjustment. The expense share is grown by IPI whenever the item has
	 * a positive IPI rate, with no ipiIncideIcms check, then by the MVA, and the ST reduction is
	 * taken from that grown share. The new vlrSubst is the ST on the new base minus the item's own
	 * ICMS.
	 */
	private void ajustarProporcionalizacaoST(int codIncidencia, ItemXmlCompra itemXmlNotaCompra) {
		if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
			itemXmlNotaCompra.armazenaValoresOriginaisIcmsSt(this.isICMSCombustivel);
		}

		boolean deveProporcionalizar = this.parserConfig.deveProporcionalizar(2, codIncidencia);

		if ((this.parserConfig.isDigitaImposto()) && (deveProporcionalizar)
				&& (itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia).doubleValue() > 0.0)
				&& (itemXmlNotaCompra.aliqIcmsST.doubleValue() > 0.0)) {
			BigDecimal baseDespesaAcessoria = itemXmlNotaCompra.getValorDespesaAcessoria(codIncidencia);

			if ((itemXmlNotaCompra.aliqIpi != null) && (itemXmlNotaCompra.aliqIpi.doubleValue() > 0.0)) {
				baseDespesaAcessoria = baseDespesaAcessoria.add(calcularProporcao(baseDespesaAcessoria, itemXmlNotaCompra.aliqIpi),
						MATH_CTX);
			}

			// Example: 10.00 freight with no IPI and an MVA of 40 gives a share of 14.00.
			if ((itemXmlNotaCompra.percMVAST != null) && (itemXmlNotaCompra.percMVAST.doubleValue() > 0.0)) {
				baseDespesaAcessoria = baseDespesaAcessoria
						.add(calcularProporcao(baseDespesaAcessoria, itemXmlNotaCompra.percMVAST), MATH_CTX);
			}

			BigDecimal baseCheiaDespesaAcessoria = baseDespesaAcessoria;
			if ((itemXmlNotaCompra.percRedBaseIcmsST != null) && (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > (double) 0L)) {
				baseDespesaAcessoria = baseDespesaAcessoria
						.subtract(calcularProporcao(baseDespesaAcessoria, itemXmlNotaCompra.percRedBaseIcmsST));
			}

			// Continuing the example: baseSubstiT 154.00 becomes 140.00, and at 18% the ST is
			// 25.20.
			itemXmlNotaCompra.baseSubstiT = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT.subtract(baseDespesaAcessoria, MATH_CTX),
					2);

			itemXmlNotaCompra.vlrSubst = calcularProporcao(itemXmlNotaCompra.baseSubstiT, itemXmlNotaCompra.aliqIcmsST);

			// Own ICMS is deducted only when positive; the ICMS adjustment for this incidence ran
			// just before, so 25.20 − 18.00 leaves vlrSubst 7.20.
			if ((itemXmlNotaCompra.vlrIcms != null) && (itemXmlNotaCompra.vlrIcms.doubleValue() > 0.0)) {
				itemXmlNotaCompra.vlrSubst = BigDecimalUtil.getRounded(itemXmlNotaCompra.vlrSubst.doubleValue() - itemXmlNotaCompra.vlrIcms.doubleValue(), 2);
			}

			if ((itemXmlNotaCompra.percRedBaseIcmsST != null) && (itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > (double) 0L)) {
				itemXmlNotaCompra.baseSubstitCheia = BigDecimalUtil.getRounded(itemXmlNotaCompra.baseSubstiT
						.divide(BigDecimal.ONE.subtract(itemXmlNotaCompra.percRedBaseIcmsST.divide(BigDecimalUtil.CEM_VALUE)), MATH_CTX), 2);
			} else {
				itemXmlNotaCompra.baseSubstitCheia = itemXmlNotaCompra.baseSubstiT;
			}

			if (this.ehNFeEmissaoPropria || this.isImportXmlKeepAccessoryExpense) {
				DespesaAcessoriaXml daXml = new DespesaAcessoriaXml();

				daXml.codImposto = 2;
				daXml.codIncidencia = codIncidencia;

				daXml.base = baseCheiaDespesaAcessoria;
				daXml.baseRed = baseDespesaAcessoria;

				daXml.aliquota = itemXmlNotaCompra.aliqIcmsST;
				daXml.iva = itemXmlNotaCompra.percMVAST;
				daXml.percRedBase = itemXmlNotaCompra.percRedBaseIcmsST;

				// The ICMS entry for the same incidence is subtracted from the ST entry: 14 × 18 /
				// 100 = 2.52 minus 1.80 gives 0.72. Without such an entry nothing is subtracted.
				DespesaAcessoriaXml daIcms = itemXmlNotaCompra.getDespesaAcessoria(1, codIncidencia);
				BigDecimal vlrIcmsDA = daIcms == null ? BigDecimal.ZERO
						: BigDecimalUtil.getValueOrZero(daIcms.valor);

				daXml.valor = BigDecimalUtil
						.getRounded(daXml.baseRed.multiply(daXml.aliquota).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2)
						.subtract(BigDecimalUtil.getValueOrZero(vlrIcmsDA));

				itemXmlNotaCompra.addDespesaAcessoria(daXml);
			}
		}
        else if (!deveProporcionalizar && !this.ehNFeEmissaoPropria) {
            // Same fallback as for ICMS: without proportionalization, notes that are not
            // self-issued get baseSubstitCheia rebuilt from baseSubstiT, with reductions of 0 and
            // 100 leaving it equal to the base.
            if (itemXmlNotaCompra.percRedBaseIcmsST != null
                    && itemXmlNotaCompra.percRedBaseIcmsST.doubleValue() > 0.00
                    && itemXmlNotaCompra.percRedBaseIcmsST
                            .compareTo(BigDecimalUtil.CEM_VALUE) != 0) {
                itemXmlNotaCompra.baseSubstitCheia = BigDecimalUtil
                        .getRounded(BigDecimalUtil
                                .getValueOrZero(itemXmlNotaCompra.baseSubstiT)
                                .divide(BigDecimal.ONE.subtract(
                                        itemXmlNotaCompra.percRedBaseIcmsST
                                                .divide(BigDecimalUtil.CEM_VALUE)),
                                        MATH_CTX),
                        2);
            } else {
                itemXmlNotaCompra.baseSubstitCheia = itemXmlNotaCompra.baseSubstiT;
            }
        }
	}

	/**
	 * Percentage of a value rounded to 2 places, so 110.00 at 18 gives 19.80; both arguments must
	 * be non-null.
	 */
	private BigDecimal calcularProporcao(BigDecimal vlr, BigDecimal aliq) {
		return BigDecimalUtil.getRounded(vlr.multiply(aliq, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
	}
}
