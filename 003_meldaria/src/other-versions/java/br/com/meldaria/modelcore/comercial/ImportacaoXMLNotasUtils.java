/*
 * Works out which operation type (CODTIPOPER) and which buyer (CODVEND) to use when importing an
 * NF-e XML, and also finds supplier partners by tax id and maps finNFe to a letter code. The
 * integer parameter com.top.importacao.xml picks the strategy. With 0, the import template whose
 * natOp rule matches is used, falling back to the company default template. With 1, the operation
 * type comes from the purchase orders each item cites in xPed. With 2, the order-based result is
 * used and the template value is the fallback.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ImportacaoXMLNotasUtils {

	/**
	 * Codes stored in PESQCODNATOP that say how CODNATOP is matched against the XML natOp text.
	 */
	private static final String	TERMINATING_WITH	= "T";
	private static final String	BEGINNING_WITH		= "B";
	private static final String	CONTAINING			= "C";

	public static Map<String, BigDecimal> buscarTopCompradorImportacao(Element info, BigDecimal codEmp, BigDecimal codParc, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO topVO = null;
		int paramTopImportacaoXML = MGECoreParameter.getParameterAsInt("com.top.importacao.xml");
		Set<BigDecimal> setCodTop = new HashSet<BigDecimal>();
		Set<BigDecimal> setCodComprador = new HashSet<BigDecimal>();
		BigDecimal topModelo = null;
		if (paramTopImportacaoXML == 0 || paramTopImportacaoXML == 2) {
			Element identificadores = XMLUtils.SimpleXPath.selectSingleNode(info, ".//ide");
			String natOP = XMLUtils.SimpleXPath.getNodeText(identificadores, "natOp");
			// aspas simples duplicadas para que o texto do XML não altere a consulta
			String natOPEscapado = natOP == null ? null : natOP.replace("'", "''");
			// natOp is upper- or lower-cased and tested with LIKE against a pattern built per row.
			// With T the text must end with CODNATOP, with B begin with it, with C contain it, and
			// otherwise equal it. For example, CODNATOP "VENDA" with B gives "venda%", which
			// matches "Venda de mercadoria".
			String where = new StringBuilder("this.CODEMP = ").append(codEmp)
					.append(" AND  ignorecase('").append(natOPEscapado).append("') LIKE ")
					.append(" CASE WHEN this.PESQCODNATOP = '").append(TERMINATING_WITH)
					.append("' THEN (concatstr('%', ignorecase(this.CODNATOP)))")
					.append(" 	 WHEN this.PESQCODNATOP = '").append(BEGINNING_WITH)
					.append("' THEN (concatstr(ignorecase(this.CODNATOP), '%'))")
					.append(" 	 WHEN this.PESQCODNATOP = '").append(CONTAINING)
					.append("' THEN (concatstr('%',concatstr(ignorecase(this.CODNATOP), '%')))")
					.append("		 ELSE (ignorecase(this.CODNATOP)) END")
					.toString();
			DynamicVO modeloImportacao = null;
			// No order is set, so when several templates match, whichever row comes first is used.
			Collection<DynamicVO> modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", where));
			if (!modelosImportacao.isEmpty()) {
				modeloImportacao = modelosImportacao.iterator().next();
				BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
				try {
					// The template's NUNOTA points to a model header whose CODTIPOPER is used. Any
					// failure in this lookup is swallowed and leaves topVO null.
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunotaImportacao });
					Collection<DynamicVO> tiposOperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { cabVO.asBigDecimal("CODTIPOPER") }));
					topVO = tiposOperacaoVO.iterator().next();
				} catch (Exception e) {;}
			} else {
				// Reached only when no natOp rule matched; it tries the company's template flagged
				// PADRAO = 'S'.
				modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", new StringBuilder("this.CODEMP = ").append(codEmp).append(" AND this.PADRAO = 'S'").toString()));
				if (!modelosImportacao.isEmpty()) {
					modeloImportacao = modelosImportacao.iterator().next();
					BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
					try {
						DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunotaImportacao });
						Collection<DynamicVO> tiposOperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { cabVO.asBigDecimal("CODTIPOPER") }));
						topVO = tiposOperacaoVO.iterator().next();
					} catch (Exception e) {;}
				}
			}
			if(topVO != null) {
				topModelo = topVO.asBigDecimalOrZero("CODTIPOPER");
			}
		}
		int totalProdutos = 0;
		int totalPedidos = 0;
		if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
			Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(info, ".//det");
			totalProdutos = det.size();
			// Each det item is checked for a purchase order number in xPed. totalPedidos counts
			// only the items whose xPed holds nothing but digits and hyphens.
			for (Iterator iteItens = det.iterator();iteItens.hasNext();) {
				Element itemElement = (Element) iteItens.next();
				Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");
				BigDecimal numPed = BigDecimal.ZERO;
				try {
					Element xPedElement = XMLUtils.SimpleXPath.selectSingleNode(prodElement, ".//xPed");
					if (xPedElement != null) {
						String xPedContent = xPedElement.getText();
						if (StringUtils.isNotEmpty(xPedContent) && xPedContent.equals(xPedContent.replaceAll("[^\\d\\-]", ""))) {
							numPed = BigDecimalUtil.getValueOrZero(StringUtils.convertToBigDecimal(xPedContent));
							totalPedidos++;
						}
					}
				} catch (NumberFormatException e) {;}
				// The order must be a released purchase order (TIPMOV 'O', STATUSNOTA 'L') for the
				// same company and partner. The earliest by DTMOV is taken.
				if (numPed.longValue() > 0) {
					FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.CODEMP = ? AND this.CODPARC = ? AND this.TIPMOV = 'O' AND this.STATUSNOTA = 'L' ", new Object[] { numPed, codEmp, codParc });
					finder.setOrderBy(" this.DTMOV ");
					Iterator<DynamicVO> iteNota = dwfEntityFacade.findByDynamicFinderAsVO(finder).iterator();
					if (iteNota.hasNext()) {
						DynamicVO cabVO = iteNota.next();
						DynamicVO tipOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
						// A second, different destination operation type makes the result
						// ambiguous. Buyers are cleared, zero is added so the set has more than
						// one entry, and the loop stops.
						if (!setCodTop.contains(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO")) && setCodTop.size() > 0) {
							setCodComprador.clear();
							setCodTop.add(BigDecimal.ZERO);
							break;
						}
						setCodComprador.add(cabVO.asBigDecimalOrZero("CODVEND"));
						setCodTop.add(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO"));
					} else {
						setCodComprador.clear();
						setCodTop.add(BigDecimal.ZERO);
					}
				}
			}
		}
		Map<String, BigDecimal> mapTopComprador = new HashMap<String, BigDecimal>();
		BigDecimal codTipOper = topModelo;
		if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
			// Mode 1 requires every item to carry a valid xPed. If an item lacks one, or the loop
			// stopped early, the count falls short and the result is zero.
			if (paramTopImportacaoXML == 1 && totalProdutos != totalPedidos) {
				codTipOper = BigDecimal.ZERO;
			} else {
				// Only a single distinct operation type is accepted. For example, orders with
				// types 100 and 200 give a set of size 2, which yields zero.
				codTipOper = BigDecimalUtil.getValueOrZero(setCodTop.size() == 1 ? setCodTop.iterator().next() : null);
			}
			// Zero means no usable order-based type. Mode 2 then falls back to the template's
			// type, while mode 1 returns null.
			if (codTipOper.intValue() == 0) {
				if (paramTopImportacaoXML == 2) {
					codTipOper = topModelo;
				} else {
					codTipOper = null;
				}
			}
		}
		mapTopComprador.put("CODTIPOPER", codTipOper);
		// A buyer is returned only when every matched order had the same CODVEND.
		mapTopComprador.put("CODVEND", setCodComprador.size() == 1 ? setCodComprador.iterator().next() : null);
		return mapTopComprador;
	}

	public static Collection<DynamicVO> buscarParceiroFornecedor(String cpfCnpjEmit, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finder = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' AND this.FORNECEDOR = 'S' ", new Object[] { cpfCnpjEmit });
		// Ordering by CODPARC makes the first element the partner with the lowest code when one
		// tax id has several partners.
		finder.setOrderBy("this.CODPARC ASC");
		return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}

	/**
	 * Returns N, O, A or D for finNFe 1 to 4. A missing, non-numeric or other value leaves finNFe
	 * at 0 and returns null.
	 */
	public static String getTipoNFe(Element infNFe) throws Exception {
		String finalidadeNFe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//finNFe"));
		String result = null;
		int finNFe = 0;
		try {
			finNFe = Integer.parseInt(finalidadeNFe);
		} catch (NumberFormatException e) {;}
		switch (finNFe) {
			case 1: result = "N";
				break;
			case 2: result = "O";
				break;
			case 3: result = "A";
				break;
			case 4: result = "D";
				break;
		}
		return result;
	}

}
