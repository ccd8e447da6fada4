/*
 * Decides, for an NF-e XML being imported, which operation type (TOP) and buyer to use and which
 * header defaults to copy. It does this by looking up import models and purchase orders through
 * the entity facade, and it also offers partner lookups and NF-e purpose codes. Both main searches
 * can pick an import model: an explicit model number, else one matched by company and the note's
 * natOp text, else the company's default model. The model's note header then supplies the TOP or
 * the default fields. Items whose xPed holds an order number are matched to released orders of the
 * same company and partner, and how far those orders agree decides the result.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Classe usada para buscar dados relacionados ao modelo de importação, TOP
 * Comprador e configurações de documentos.
 */
public class ImportacaoXMLNotasUtils {
	
	/**
	 * Values of PESQCODNATOP that choose how CODNATOP is matched against the note's natOp: T means
	 * natOp must end with it, B begin with it, C contain it; any other value demands an exact
	 * match, always ignoring case.
	 */
	private static final String TERMINATING_WITH = "T";
	private static final String BEGINNING_WITH = "B";
	private static final String CONTAINING = "C";
	
	/**
	 * Método usado para buscar TopComprador (TOP + Comprador), utilizando um elemento info de uma nota.
	 * @param info - Elemento informações da nota
	 * @param codEmp - Código da empresa da nota
	 * @param codParc - Código do parceiro fornecedor da nota 
	 * @throws Exception
	 */
	public static Map<String, BigDecimal> buscarTopCompradorImportacao(Element info, BigDecimal codEmp, BigDecimal codParc, EntityFacade dwfEntityFacade) throws Exception {
		// Bundles company, partner and info element into a DadosModeloImportacao without a model
		// number, so the delegate finds the model by natOp or by the company default.
		DadosModeloImportacao dadosModeloImp = new DadosModeloImportacao().appendCodEmp(codEmp).appendCodParc(codParc).appendElemInfo(info);
		return buscarTopCompradorImportacao(dadosModeloImp);
	}
	
	/**
	 * Método usado para buscar TopComprador (TOP + Comprador) utilizando os dados
	 * presentes em {@link DadosModeloImportacao}. 
	 * @param dadosModeloImp - Objeto usado para montar condições para buscar a TOP.
	 * @throws Exception
	 */
	public static Map<String, BigDecimal> buscarTopCompradorImportacao(DadosModeloImportacao dadosModeloImp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element info = dadosModeloImp.getElemInfo();
		BigDecimal codEmp = dadosModeloImp.getCodEmp();
		BigDecimal codParc = dadosModeloImp.getCodParc();

		// A note whose finNFe maps to D (purpose 4) gets no TOP or buyer: the caller receives null
		// instead of a map.
		if ("D".equals(getTipoNFe(info))) {
			return null;
		}
		DynamicVO topVO = null;
		// This parameter drives the branches below. 0 uses only the import model, 1 uses only the
		// orders referenced by xPed, and 2 tries the orders and falls back to the model. Any other
		// value runs neither search unless a model number was given.
		int paramTopImportacaoXML = MGECoreParameter.getParameterAsInt("com.top.importacao.xml");
		Set<BigDecimal> setCodTop = new HashSet<BigDecimal>();
		Set<BigDecimal> setCodComprador = new HashSet<BigDecimal>();
		BigDecimal topModelo = null;

		// An explicit model number wins over the parameter, so its TOP is loaded even for
		// parameter 1, where the order results later replace it.
		if (dadosModeloImp.getNuModeloImportacao() != null) {
			topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, dadosModeloImp.getNuModeloImportacao());
		} else if (paramTopImportacaoXML == 0 || paramTopImportacaoXML == 2) {
			Element identificadores = XMLUtils.SimpleXPath.selectSingleNode(info, ".//ide");
			DynamicVO modeloImportacao = null;
			String natOP = XMLUtils.SimpleXPath.getNodeText(identificadores, "natOp");
			// Single quotes are removed from natOp because the text is concatenated straight into
			// the finder; codEmp is concatenated as well. Example: natOp 'Compra para revenda'
			// matches a model with CODNATOP 'compra' and PESQCODNATOP B, since the text is LIKE
			// 'compra%' ignoring case.
			String where = "this.CODEMP = " + codEmp + " AND  ignorecase('" + natOP.replaceAll("'", "") + "') LIKE "
					+ " CASE WHEN this.PESQCODNATOP = '" + TERMINATING_WITH + "' THEN (concatstr('%', ignorecase(this.CODNATOP)))" + " \t WHEN this.PESQCODNATOP = '" + BEGINNING_WITH + "' THEN (concatstr(ignorecase(this.CODNATOP), '%'))" + " \t WHEN this.PESQCODNATOP = '" + CONTAINING + "' THEN (concatstr('%',concatstr(ignorecase(this.CODNATOP), '%')))" + "\t\t ELSE (ignorecase(this.CODNATOP)) END";
			Collection<DynamicVO> modelosImportacao = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", where));
			// When several models match, only the first row is used; the finder sets no order, so
			// which row comes first is up to the query.
			if (!modelosImportacao.isEmpty()) {
				modeloImportacao = modelosImportacao.iterator().next();
				BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
				topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, nunotaImportacao);
			} else {
				// Fallback when no natOp rule matches: the company's model flagged PADRAO = 'S',
				// again taking the first row.
				modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML",
						"this.CODEMP = " + codEmp + " AND this.PADRAO = 'S'"));
				if (!modelosImportacao.isEmpty()) {
					modeloImportacao = modelosImportacao.iterator().next();
					BigDecimal nunotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
					topVO = findTopVOPorNuModeloImportacao(dwfEntityFacade, nunotaImportacao);
				}
			}
		}

		// topModelo stays null when no model was found, which matters for the fallbacks at the
		// end.
		if (topVO != null) {
			topModelo = topVO.asBigDecimalOrZero("CODTIPOPER");
		}

		int totalProdutos = 0;
		int totalPedidos = 0;

		if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
			// totalProdutos counts every det item, while totalPedidos counts only items whose xPed
			// converted to a number. With parameter 1 the two must be equal for a TOP to be
			// chosen.
			Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(info, ".//det");
			totalProdutos = det.size();
			totalPedidos = 0;
			for (Element itemElement : det) {
				Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");
				BigDecimal numPed = BigDecimal.ZERO;
				try {
					Element xPedElement = XMLUtils.SimpleXPath.selectSingleNode(prodElement, ".//xPed");
					if (xPedElement != null) {
						String xPedContent = xPedElement.getText();
						// The text must consist solely of digits and hyphens: removing every other
						// character must leave it unchanged. '4512' passes, while 'PC-4512' fails
						// and keeps numPed at zero. If the conversion throws
						// NumberFormatException, the catch leaves numPed at zero and the item
						// uncounted.
						if (StringUtils.isNotEmpty(xPedContent) && xPedContent.equals(xPedContent.replaceAll("[^\\d\\-]", ""))) {
								numPed = BigDecimalUtil.getValueOrZero(StringUtils.convertToBigDecimal(xPedContent));
								totalPedidos += 1;
							}
						}
				} catch (NumberFormatException e) {
				}

				// Only positive order numbers are searched, and only when the partner is known. A
				// value such as '-3' skips the lookup but was still counted above.
				if (numPed.longValue() > 0L && codParc != null) {
					// Looks for a released order (TIPMOV O, STATUSNOTA L) with the same number,
					// company and partner; ordering by DTMOV makes the earliest such order the
					// match.
					FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.CODEMP = ? AND this.CODPARC = ? "
							+ "AND this.TIPMOV = 'O' AND this.STATUSNOTA = 'L' ", new Object[] { numPed, codEmp, codParc });
					finder.setOrderBy(" this.DTMOV ");
					Iterator<DynamicVO> iteNota = dwfEntityFacade.findByDynamicFinderAsVO(finder).iterator();
					if (iteNota.hasNext()) {
						DynamicVO cabVO = iteNota.next();
						DynamicVO tipOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
						// Once a TOP is known, an order whose destination TOP differs ends the
						// scan. Buyers are cleared and zero is added, so the set holds more than
						// one value and no single TOP can be chosen. Example: orders with
						// destination TOPs 500, 500, 600 give {500}, then a break with {500, 0}.
						if (!setCodTop.contains(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO")) && setCodTop.size() > 0) {
							setCodComprador.clear();
							setCodTop.add(BigDecimal.ZERO);
							break;
						}
						setCodComprador.add(cabVO.asBigDecimalOrZero("CODVEND"));
						setCodTop.add(tipOperacaoVO.asBigDecimalOrZero("CODTIPOPERDESTINO"));
					} else {
						// An unmatched order number drops all buyers and adds zero to the TOP set,
						// but scanning continues; a later match then takes the break above.
						setCodComprador.clear();
						setCodTop.add(BigDecimal.ZERO);
					}
				}
			}
		}
		Map<String, BigDecimal> mapTopComprador = new HashMap<String, BigDecimal>();
		// For parameter 0, or for a value outside 0 to 2, the model's TOP passes through
		// unchanged, possibly null.
		BigDecimal codTipOper = topModelo;
		// For parameters 1 and 2 a TOP is used only when exactly one distinct value was collected.
		// Parameter 1 also requires every item to have a numeric xPed and turns a zero result into
		// null. Parameter 2 falls back to topModelo instead.
		if (paramTopImportacaoXML == 1 || paramTopImportacaoXML == 2) {
			if ((paramTopImportacaoXML == 1) && (totalProdutos != totalPedidos)) {
				codTipOper = BigDecimal.ZERO;
			} else {
				// An empty set, where no item matched an order, passes null here, which becomes
				// zero and triggers the fallback below.
				codTipOper = BigDecimalUtil
						.getValueOrZero(setCodTop.size() == 1 ? setCodTop.iterator().next() : null);
			}
			if (codTipOper.intValue() == 0) {
				if (paramTopImportacaoXML == 2) {
					codTipOper = topModelo;
				} else {
					codTipOper = null;
				}
			}
		}
		mapTopComprador.put("CODTIPOPER", codTipOper);
		// The buyer is returned only when all matched orders share one CODVEND. With none or
		// several, or after a mismatch cleared the set, CODVEND is null. Both keys are always put
		// in the map.
		mapTopComprador.put("CODVEND", setCodComprador.size() == 1 ? setCodComprador.iterator().next() : null);
		return mapTopComprador;
	}
	
	/**
	 * Reads the model's note header by primary key, then its operation type by CODTIPOPER. Any
	 * exception, including a missing header or an empty type list, is swallowed, and null is
	 * returned, which callers treat as no model TOP.
	 */
	private static DynamicVO findTopVOPorNuModeloImportacao(EntityFacade dwfEntityFacade, BigDecimal nunotaImportacao) {
		DynamicVO topVO = null;
		try {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nunotaImportacao });
			Collection<DynamicVO> tiposOperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"TipoOperacao", "this.CODTIPOPER = ?", new Object[] { cabVO.asBigDecimal("CODTIPOPER") }));
			topVO = tiposOperacaoVO.iterator().next();
		} catch (Exception e) {
			// Ignora
		}
		return topVO;
	}
	
	/**
	 * Wraps the arguments into DadosModeloImportacao without a model number and delegates.
	 */
	public static Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> buscarConfiguracaoNotaImportacao(Element info, BigDecimal codEmp, 
			BigDecimal codParc, EntityFacade dwfEntityFacade, Boolean encontrarPedidoPorModelo, Boolean encontrarPedidoPorXped) throws Exception {
		DadosModeloImportacao dadosModelo = new DadosModeloImportacao().appendCodEmp(codEmp).appendCodParc(codParc).appendElemInfo(info);
		return buscarConfiguracaoNotaImportacao(dadosModelo, encontrarPedidoPorModelo, encontrarPedidoPorXped);
	}
	
	/**
	 * Builds two independent sets of header defaults (result centre, nature, project, buyer,
	 * negotiation type, observation). MODELO comes from the import model's note header and XPED
	 * from the orders matched by item xPed. Both flags are unboxed, so they must not be null. Both
	 * entries are always put in the map, left empty when their search is off or finds nothing.
	 */
	public static Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> buscarConfiguracaoNotaImportacao(DadosModeloImportacao dadosModelo, 
			Boolean encontrarPedidoPorModelo, Boolean encontrarPedidoPorXped) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codEmp = dadosModelo.getCodEmp();
		BigDecimal codParc = dadosModelo.getCodParc();
		Element info = dadosModelo.getElemInfo();		
		Map<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper> mapTopCabNota = new HashMap<ConfiguracaoDocumento, PrioridadeConfiguracaoDocumentoHelper>();
		DynamicVO cabModVO = null;
		PrioridadeConfiguracaoDocumentoHelper configuracaoXped = new PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento.XPED);
		PrioridadeConfiguracaoDocumentoHelper configuracaoModelo = new PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento.MODELO);
		
		if (encontrarPedidoPorModelo) {
			DynamicVO modeloImportacao = null;
			// Model selection follows the TOP search: explicit number first, then a natOp match,
			// then the company default.
			BigDecimal nuNotaImportacao = dadosModelo.getNuModeloImportacao();
			if (nuNotaImportacao == null) {
				Element identificadores = XMLUtils.SimpleXPath.selectSingleNode(info, ".//ide");
				String natOP = XMLUtils.SimpleXPath.getNodeText(identificadores, "natOp");
				String where = "this.CODEMP = " + codEmp + " AND  ignorecase('" + natOP.replaceAll("'", "") + "') LIKE "
						+ " CASE WHEN this.PESQCODNATOP = '" + TERMINATING_WITH + "' THEN (concatstr('%', ignorecase(this.CODNATOP)))" + " \t WHEN this.PESQCODNATOP = '" + BEGINNING_WITH + "' THEN (concatstr(ignorecase(this.CODNATOP), '%'))" + " \t WHEN this.PESQCODNATOP = '" + CONTAINING + "' THEN (concatstr('%',concatstr(ignorecase(this.CODNATOP), '%')))" + "\t\t ELSE (ignorecase(this.CODNATOP)) END";
				Collection<DynamicVO> modelosImportacao = dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML", where));
				if (!modelosImportacao.isEmpty()) {
					modeloImportacao = modelosImportacao.iterator().next();
					nuNotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
				} else {
					modelosImportacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ModeloImportacaoXML",
							"this.CODEMP = " + codEmp + " AND this.PADRAO = 'S'"));
					if (!modelosImportacao.isEmpty()) {
						modeloImportacao = modelosImportacao.iterator().next();
						nuNotaImportacao = modeloImportacao.asBigDecimal("NUNOTA");
					}
				}
			}
			
			// A failed header lookup is ignored, leaving cabModVO null and the MODELO
			// configuration empty.
			if (nuNotaImportacao != null) {
				try {
					cabModVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNotaImportacao });
				} catch (Exception e) {
					//Ignora
				}
			}
			if (cabModVO != null) {
				configuracaoModelo.addCodigoCentroResultado(cabModVO.asBigDecimalOrZero("CODCENCUS"));
				configuracaoModelo.addCodigoNatureza(cabModVO.asBigDecimalOrZero("CODNAT"));
				configuracaoModelo.addCodigoProjeto(cabModVO.asBigDecimalOrZero("CODPROJ"));
				configuracaoModelo.addCodigoComprador(cabModVO.asBigDecimalOrZero("CODVEND"));
				configuracaoModelo.addCodigoTipoNegociacao(cabModVO.asBigDecimalOrZero("CODTIPVENDA"));
				configuracaoModelo.addObservacao(StringUtils.getNullAsEmpty(cabModVO.asString("OBSERVACAO")));
			}			
		}
		
		int contador = 0;
		
		if (encontrarPedidoPorXped) {
			// When this parameter is true, only orders still flagged PENDENTE = 'S' can match.
			boolean paramPedidoPendenteXPed = MGECoreParameter.getParameterAsBoolean("mgecom.apenas.pedidos.pendentes.xped.portal.importacaoxml");
			Collection<Element> det = XMLUtils.SimpleXPath.selectNodes(info, ".//det");
			for (Element itemElement : det) {
				Element prodElement = XMLUtils.SimpleXPath.selectSingleNode(itemElement, ".//prod");
				BigDecimal numPed = BigDecimal.ZERO;
				// contador is the 1-based position of the current item, used below to tell whether
				// it is the last one.
				contador++;
				try {
					Element xPedElement = XMLUtils.SimpleXPath.selectSingleNode(prodElement, ".//xPed");
					if (xPedElement != null) {
						String xPedContent = xPedElement.getText();
						// Same xPed rule as in the TOP search, but here nothing counts the valid
						// entries.
						if (StringUtils.isNotEmpty(xPedContent) && xPedContent.equals(xPedContent.replaceAll("[^\\d\\-]", ""))) {
								numPed = BigDecimalUtil.getValueOrZero(StringUtils.convertToBigDecimal(xPedContent));
							}
						}
				} catch (NumberFormatException e) {
					//Ignorar
				}

				if (numPed.longValue() > 0L && codParc != null) {
					String pedidoPendente = ((paramPedidoPendenteXPed) ? " AND this.PENDENTE = 'S'" : "");
					
					FinderWrapper finder = new FinderWrapper("CabecalhoNota", "this.NUMNOTA = ? AND this.CODEMP = ? AND this.CODPARC = ?"
							+ " AND this.TIPMOV = 'O' AND this.STATUSNOTA = 'L'" + pedidoPendente, 
							new Object[] { numPed, codEmp, codParc });
					finder.setOrderBy(" this.DTMOV ");
					Iterator<DynamicVO> iteNota = dwfEntityFacade.findByDynamicFinderAsVO(finder).iterator();
					// Each matched order adds all its values to XPED, duplicates included, and the
					// loop moves to the next item.
					if (iteNota.hasNext()) {
						DynamicVO cabXPedVO = iteNota.next();
						
						configuracaoXped.addCodigoCentroResultado(cabXPedVO.asBigDecimalOrZero("CODCENCUS"));
						configuracaoXped.addCodigoNatureza(cabXPedVO.asBigDecimalOrZero("CODNAT"));
						configuracaoXped.addCodigoProjeto(cabXPedVO.asBigDecimalOrZero("CODPROJ"));
						configuracaoXped.addCodigoComprador(cabXPedVO.asBigDecimalOrZero("CODVEND"));
						configuracaoXped.addCodigoTipoNegociacao(cabXPedVO.asBigDecimalOrZero("CODTIPVENDA"));
						configuracaoXped.addObservacao(StringUtils.getNullAsEmpty(cabXPedVO.asString("OBSERVACAO")));
						continue;
					}
					
					// An order number with no match discards everything collected so far, unless
					// the miss is on the final item, where contador equals det.size() and the
					// collected values are kept. Items after a clear can still add values.
					if (det.size() != contador) {
						configuracaoXped.clear();
					}				
				}
			}
			
		}		
		
		mapTopCabNota.put(ConfiguracaoDocumento.MODELO, configuracaoModelo);
		mapTopCabNota.put(ConfiguracaoDocumento.XPED, configuracaoXped);
		
		return mapTopCabNota;
	}

	/**
	 * Looks up partners by exact CGC_CPF and returns the CODPARC of the last row iterated, or zero
	 * when none match. A FinderException is registered through SKError and rethrown as a plain
	 * Exception carrying its message.
	 */
	public static BigDecimal parceiroEntregaCte(String cnpj, EntityFacade dwfEntityFacade) throws Exception 
	{
		BigDecimal codParcCte = BigDecimalUtil.ZERO_VALUE;

		try {
			Collection<DynamicVO> parcVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro",
					"this.CGC_CPF= ?", new Object[] { cnpj }));

			for (DynamicVO parceiroVO : parcVO) {
				codParcCte = parceiroVO.asBigDecimalOrZero("CODPARC");
			}
		} catch (FinderException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07925", new Exception(e.getMessage()));
		}

		return codParcCte;
	}
	
	/**
	 * Active suppliers with the given document, lowest CODPARC first, so a caller taking the first
	 * row gets the lowest code.
	 */
	public static Collection<DynamicVO> buscarParceiroFornecedor(String cpfCnpjEmit, EntityFacade dwfEntityFacade) throws Exception {
        String query = "this.CGC_CPF = ? AND this.ATIVO = 'S' AND this.FORNECEDOR = 'S' ";
        FinderWrapper finder = new FinderWrapper("Parceiro", query, new Object[]{cpfCnpjEmit});
        finder.setOrderBy("this.CODPARC ASC");
        
		return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * The stored state registration is compared after removing '.', '-' and '/', so ie must be
	 * passed already free of those characters.
	 */
	public static Collection<DynamicVO> buscarParceiroFornecedorPorIE(String cpfCnpjEmit, String ie, EntityFacade dwfEntityFacade) throws Exception {
        String query = "this.CGC_CPF = ? AND REPLACE(REPLACE(REPLACE(this.IDENTINSCESTAD,'.', ''),'-', ''),'/', '') = ? "
        		+ "AND this.ATIVO = 'S' AND this.FORNECEDOR = 'S' ";
        FinderWrapper finder = new FinderWrapper("Parceiro", query, new Object[]{cpfCnpjEmit, ie});
        finder.setOrderBy("this.CODPARC ASC");
        
		return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * Any active partner with the document, supplier or not, ordered by CODPARC.
	 */
	public static Collection<DynamicVO> buscarParceiroAtivo(String cpfCnpj, EntityFacade dwfEntityFacade) throws Exception {
        String query = "this.CGC_CPF = ? AND this.ATIVO = 'S'";
        FinderWrapper finder = new FinderWrapper("Parceiro", query, new Object[]{cpfCnpj});
        finder.setOrderBy("this.CODPARC ASC");
        
		return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * Active partners matching both the document and the state registration, with the same
	 * punctuation stripping as the supplier search.
	 */
	public static Collection<DynamicVO> buscarParceiroAtivoPorIE(String cpfCnpj, String ie, EntityFacade dwfEntityFacade) throws Exception {
        String query = "this.CGC_CPF = ? AND this.ATIVO = 'S' AND REPLACE(REPLACE(REPLACE(this.IDENTINSCESTAD,'.', ''),'-', ''),'/', '') = ?";
        FinderWrapper finder = new FinderWrapper("Parceiro", query, new Object[]{cpfCnpj, ie});
        finder.setOrderBy("this.CODPARC ASC");
        
		return dwfEntityFacade.findByDynamicFinderAsVO(finder);
	}
	
	/**
	 * Searches active customers (CLIENTE = 'S') by document. The state registration filter is
	 * added only when getEmptyAsNull(ie) is not null, and both variants order by CODPARC
	 * ascending.
	 */
	public static Collection<DynamicVO> buscarParceiroNFeEmissaoPropria(String cpfCnpjDest, String ie, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finderParceiros = null;
		if (StringUtils.getEmptyAsNull(ie) == null) {
		    finderParceiros = new FinderWrapper("Parceiro", "this.CGC_CPF = ? AND this.ATIVO = 'S' AND this.CLIENTE = 'S'", new Object[]{cpfCnpjDest});
		} else {
            String query = "this.CGC_CPF = ? AND REPLACE(REPLACE(REPLACE(this.IDENTINSCESTAD,'.', ''),'-', ''),'/', '') = ?"
            		+ " AND this.ATIVO = 'S' AND this.CLIENTE = 'S'";
            finderParceiros = new FinderWrapper("Parceiro", query, new Object[]{cpfCnpjDest, ie});
		}

		finderParceiros.setOrderBy("this.CODPARC ASC");
		return dwfEntityFacade.findByDynamicFinderAsVO(finderParceiros);
	}
	
	/**
	 * Matches active customers by state registration alone, without looking at the document.
	 */
	public static Collection<DynamicVO> buscarParceiroNFeEmissaoPropriaPorIE(String inscricaoEstadual, EntityFacade dwfEntityFacade) throws Exception {
		FinderWrapper finderParceiros = null;
		final String query = "REPLACE(REPLACE(REPLACE(this.IDENTINSCESTAD,'.', ''),'-', ''),'/', '') = ?"
				+ " AND this.ATIVO = 'S' AND this.CLIENTE = 'S'";
		finderParceiros = new FinderWrapper("Parceiro", query, new Object[]{inscricaoEstadual});
		finderParceiros.setOrderBy("this.CODPARC ASC");
		
		return dwfEntityFacade.findByDynamicFinderAsVO(finderParceiros);
	}
	
	/**
	 * Maps finNFe to a one-letter code: 1 gives N, 2 gives O, 3 gives A, 4 gives D. Text that
	 * fails Integer.parseInt leaves 0 and returns null, as does any number outside 1 to 4.
	 */
	public static String getTipoNFe(Element infNFe) throws Exception {
		final String finalidadeNFe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//finNFe"));
		String result = null;
        int finNFe = 0;
        try {
        	finNFe = Integer.parseInt(finalidadeNFe);
        } catch (NumberFormatException e) {
        	//Ignorar e usar o 0
        }
        switch (finNFe) {
        case 1:
          result = "N";
          break;
        case 2:
          result = "O";
          break;
        case 3:
          result = "A";
          break;
        case 4:
          result = "D";
          break;
        }
		return result;
	}
	
	
	/**
	 * Returns codes for notes the company issued itself: finNFe 2 gives C and 3 gives J. For 1 and
	 * 4 it also reads tpNF: finNFe 1 with tpNF 0 gives P, otherwise V; finNFe 4 with tpNF 1 gives
	 * L, otherwise E. Any other finNFe returns null.
	 */
	public static String getTipoNFeEmissaoPropria(Element infNFe) throws Exception {
		final String finalidadeNFe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//finNFe"));
		String result = null;
        int finNFe = 0;
        try {
        	finNFe = Integer.parseInt(finalidadeNFe);
        } catch (NumberFormatException e) {
        	//Ignorar e usar o 0
        }
        //1-Normal;2-Complementar;3-Ajuste;4-Devolução.
		switch (finNFe) {
		case 1:
			String tpNfe = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//tpNF"));
			// The default of 1 makes an unparseable tpNF give V.
			int tipoNFeNormal = 1;
			try {
				tipoNFeNormal = Integer.parseInt(tpNfe);
			} catch (NumberFormatException e) {
				// Ignorar e usar o 1
			}
			// 0-Entrada
			// 1-Saída
			if (tipoNFeNormal == 0) {
				// Normal compra para industrialização
				result = "P";
			} else {
				// Normal venda
				result = "V";
			}
			break;
		case 2:
			result = "C";
			break;
		case 3:
			result = "J";
			break;
		case 4:
			String tpNF = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(infNFe, ".//tpNF"));
			// The default of 0 makes an unparseable tpNF give E.
			int tipoNFe = 0;
			try {
				tipoNFe = Integer.parseInt(tpNF);
			} catch (NumberFormatException e) {
				// Ignorar e usar o 0
			}
			// 0-Entrada
			// 1-Saída
			if (tipoNFe == 1) {
				// Devolução de industrialização
				result = "L";
			} else {
				// Devolução de compra
				result = "E";
			}

			break;
		}
		return result;
	}
}
