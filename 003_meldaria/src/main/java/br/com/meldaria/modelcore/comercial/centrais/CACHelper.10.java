package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class CACHelper {
	/**
	 * Every division uses this context. Without it, a non-terminating quotient such as 1/3 would
	 * throw.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	private String getProdVolPadrao(BigDecimal codProd) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rsCodVolPadrao = null; 
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCodVolPadrao = new NativeSql(jdbc);
			queCodVolPadrao.appendSql("SELECT CODVOL FROM TGFPRO WHERE CODPROD = ?");
			queCodVolPadrao.addParameter(codProd);
			rsCodVolPadrao = queCodVolPadrao.executeQuery();
			// "0" is returned when no product matches. A null CODVOL column is returned as null.
			String codVol = "0";
			if(rsCodVolPadrao.next()) {
				codVol = rsCodVolPadrao.getString("CODVOL");
			}
			
			return codVol;
		} finally {
			// Closing in finally releases the result set and session even when the query fails.
			JdbcUtils.closeResultSet(rsCodVolPadrao);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public static Element retornaPksBarramento(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao) {
		
		Element pkElem = new Element("pk");
		
		// The result is a flat element. With several keys, the field names repeat once per key.
		EntityPropertyDescriptor fds[] = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
        Collection pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
		int qtdCamposPk = pksEnvolvidas.size() * fds.length;
		
        Iterator ite = pksEnvolvidas.iterator();
        while(ite.hasNext()){
        	EntityPrimaryKey key = (EntityPrimaryKey)ite.next();
        	for (int i=0; i<fds.length; i++) {
        		Element pkField = new Element(fds[i].getField().getName());
        		// Key values are matched to field descriptors by position and must be non-null for
        		// toString.
        		pkField.addContent(key.getValues()[i].toString());
        		pkElem.addContent(pkField);
        	}
        }
		
		return pkElem;
	}
	
	public static Element passarVOParaElement(DynamicVO entidadeVO, Element element, EntityDAO dao) throws Exception{
		Map campos = dao.getSQLProvider().getPersistentFieldsByName();
		for (Object campo : campos.keySet()) {
			// Adds one child per persistent field, named after the field and holding the VO value.
			XMLUtils.addContentElement(element, campo.toString(), entidadeVO.getProperty(campo.toString()));
		}
		
		return element;
	}
	
	public static void cancularProdutoServicoMoeda(JdbcWrapper jdbc, Element totaisElem, BigDecimal nuNota) throws Exception {
		StringBuffer queTotais = new StringBuffer();
		queTotais.append(" SELECT");
		queTotais.append("\tSUM(nullValue(ITE.VLRTOTMOE, 0) - nullValue(ITE.VLRDESCMOE, 0))");
		queTotais.append(" FROM ");
		queTotais.append("\tTGFITE ITE");
		queTotais.append(" WHERE");
		queTotais.append("\tITE.NUNOTA = :NUNOTA");

		NativeSql queTotalServicoMoeda = new NativeSql(jdbc);
		queTotalServicoMoeda.appendSql(queTotais.toString());
		queTotalServicoMoeda.appendSql(" AND ITE.USOPROD = 'S' ");
		// NUNOTA is bound by name, so one call covers every occurrence in the query.
		queTotalServicoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotServ = queTotalServicoMoeda.executeQuery();
		
		// SUM over no matching rows yields null, so the attribute may be set to null.
		if(rsQueTotServ.next()) {
			XMLUtils.addAttributeElement(totaisElem, "servicoMoeda", rsQueTotServ.getBigDecimal(1));
		}

		NativeSql queTotalProdutoMoeda = new NativeSql(jdbc);
		queTotalProdutoMoeda.appendSql(queTotais.toString());
		// Products exclude services ('S') and 'D' items. An 'M' item counts only if no TGFVAR row
		// links it back to this same note. Only non-negative sequences are summed.
		queTotalProdutoMoeda.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
		queTotalProdutoMoeda.appendSql(" AND (ITE.USOPROD <> 'M' ");
		queTotalProdutoMoeda.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
		queTotalProdutoMoeda.appendSql(" TGFVAR VAR ");
		queTotalProdutoMoeda.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
		queTotalProdutoMoeda.appendSql(" AND ITE.SEQUENCIA >= 0 ");
		queTotalProdutoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotOutroProd = queTotalProdutoMoeda.executeQuery();
		
		if(rsQueTotOutroProd.next()) {
			XMLUtils.addAttributeElement(totaisElem, "produtoMoeda", rsQueTotOutroProd.getBigDecimal(1));
		}
	}
	
	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais, 
			BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda) {
		if (valorNovoEmReais.compareTo(valorAntigoEmReais) != 0) {
			// A zero old value is replaced by one, so the result becomes new value times
			// valorEmMoeda. Example: old 100, new 150, currency 20 gives 1.5 * 20 = 30. Equal
			// values leave the property untouched.
			valorAntigoEmReais = (valorAntigoEmReais.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : valorAntigoEmReais);
			itemVO.setProperty(nomeCampo, valorNovoEmReais.divide(valorAntigoEmReais, MATH_CTX).multiply(valorEmMoeda));
		}
	}
	
	public static void recalcularValoresMoeda(DynamicVO cabVO, DynamicVO itemVO, String campoAlterado,
			BigDecimal vlrCotacaoMoeda, DecimaisGerais decimaisGerais) throws Exception {
		// With a zero or negative exchange rate, the item is left unchanged.
		if(vlrCotacaoMoeda.doubleValue() > 0D) {
			// Lets the item VO hold non-persistent properties, such as the max-precision
			// percentages read when the discount is recalculated.
			itemVO.setAceptTransientProperties(true);
			boolean paramTruncaVlrTotal = (boolean)MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
			boolean ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || 
					cabVO.asBoolean("TipoOperacao.CUPOMFISCAL") || 
					"A".equals(cabVO.asString("TipoOperacao.BASENUMERACAO"));
			
			BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
			BigDecimal vlrTotalMoeda = itemVO.asBigDecimalOrZero("VLRTOTMOE");
			
			// The quantity is rounded before any product or division, so every derived value uses
			// the same quantity.
			qtdNegociada = BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisQtdNegociada);
			
			if(campoAlterado.equals("VLRUNITMOE")) {
				aplicaVlrMoedaCampo(itemVO, campoAlterado, "VLRUNIT", vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);
				// The currency total is rounded with the unit-price decimals, not with 2 places
				// like the value in reais.
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				
				BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
				if(qtdNegociada.doubleValue() > 0D) {
					vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCMOE").
							divide(qtdNegociada, MATH_CTX), decimaisGerais.decimaisVlrDesconto);
				}
				
				itemVO.setProperty("VLRTOTMOE", vlrTotalMoeda);
				itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(vlrDescontoMoeda));
				
				aplicaVlrMoedaCampo(itemVO, "VLRTOTLIQMOE", "VLRTOTLIQ", vlrCotacaoMoeda);
			} else if (campoAlterado.equals("VLRDESCMOE")) {
				aplicaVlrMoedaCampo(itemVO, campoAlterado, "VLRDESC", vlrCotacaoMoeda, decimaisGerais.decimaisVlrDesconto);
			} else if ("QTDNEG".equals(campoAlterado) || "VLRTOTMOE".equals(campoAlterado)) {
				if("QTDNEG".equals(campoAlterado)) {
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				}
				
				if(qtdNegociada.doubleValue() > 0D) {
					itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(vlrTotalMoeda.
							divide(qtdNegociada, MATH_CTX), decimaisGerais.decimaisVlrUnitario));
				} else {
					itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisVlrUnitario));
				}
				
				aplicaVlrMoedaCampo(itemVO, "VLRUNITMOE", "VLRUNIT", vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);
				
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				
				BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
				if(qtdNegociada.doubleValue() > 0D) {
					vlrDescontoMoeda = itemVO.asBigDecimalOrZero("VLRDESCMOE").divide(qtdNegociada, MATH_CTX);
				}
				
				itemVO.setProperty("VLRTOTMOE", vlrTotalMoeda);
				itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(vlrDescontoMoeda));
				
				aplicaVlrMoedaCampo(itemVO, "VLRTOTLIQMOE", "VLRTOTLIQ", vlrCotacaoMoeda);
			} else if ("PERCDESC".equals(campoAlterado)) {
				vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero("VLRUNITMOE"), decimaisGerais.decimaisVlrUnitario);
				recalculaValorDesconto(cabVO, itemVO, vlrTotalMoeda, "VLRDESCMOE", decimaisGerais.decimaisVlrUnitario);
				// The value in reais is recomputed from the rounded VLRUNIT so that its discount
				// follows the same percentage.
				BigDecimal vlrTotalEmReais = getVlrTotalItem(qtdNegociada, BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRUNIT"), decimaisGerais.decimaisVlrUnitario), 
						ehCupomFiscal, paramTruncaVlrTotal);
				recalculaValorDesconto(cabVO, itemVO, vlrTotalEmReais, "VLRDESC", decimaisGerais.decimaisVlrUnitario);
			}
			
			BigDecimal vlrTotalEmReais = getVlrTotalItem(qtdNegociada, 
					BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decimaisGerais.decimaisVlrUnitario), 
					ehCupomFiscal, paramTruncaVlrTotal);
			
			// VLRTOT is rewritten only when quantity or price changed. A discount change keeps the
			// stored total.
			if("VLRUNITMOE".equals(campoAlterado) || "VLRTOTMOE".equals(campoAlterado) || "QTDNEG".equals(campoAlterado)) {
				itemVO.setProperty("VLRTOT", vlrTotalEmReais);
			}
			
			// Runs after every branch, so both net totals reflect whatever discount the branch
			// just set.
			itemVO.setProperty("VLRTOTLIQ", vlrTotalEmReais.subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
			itemVO.setProperty("VLRTOTLIQMOE", vlrTotalMoeda.subtract(itemVO.asBigDecimalOrZero("VLRDESCMOE")));
			
			// A zero quantity skips the division. A negative quantity is still divided.
			if(qtdNegociada.doubleValue() == 0D) {
				itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
				itemVO.setProperty("VLRUNITLIQMOE", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("VLRUNITLIQMOE", itemVO.asBigDecimalOrZero("VLRTOTLIQMOE").divide(qtdNegociada, MATH_CTX));
				itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(qtdNegociada, MATH_CTX));
			}
		}
	}
	
	private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal,
			boolean paramTruncaVlrTotal) {
		BigDecimal result = qtd.multiply(vlrUnit, MATH_CTX);
		return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
	}
	
	private static BigDecimal getVlrTotalItemMoeda(BigDecimal qtd, BigDecimal vlrUnit, int decimaisValorUnitario) {
		return BigDecimalUtil.getRounded(qtd.multiply(vlrUnit), decimaisValorUnitario);
	}

	private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal, 
			boolean paramTruncaVlrTotal) {
		// Se for cupom fiscal e o parametro de trunca valor estiver habilitado deve truncar o valor
		if(ehCupomFiscal && paramTruncaVlrTotal) {
			// Example: 10.456 truncates to 10.45, while the else branch rounds it to 10.46.
			valor = BigDecimalUtil.truncate(valor, 2);
		} else {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		
		return valor;
	}
	
	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, null);
	}
	
	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, 
			Integer numeroCasasDecimais) {
		BigDecimal valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).multiply(valorMoeda, MATH_CTX);
		// With no decimals given, the converted value keeps the full precision of MATH_CTX.
		if (numeroCasasDecimais != null) {
			valor = BigDecimalUtil.getRounded(valor, numeroCasasDecimais);
		}
		itemVO.setProperty(nomeCampo, valor);
	}

	private static void recalculaValorDesconto(DynamicVO cabVO, DynamicVO itemVO, BigDecimal valorTotal, String nomeCampoDesconto, int decimais) throws Exception {
		BigDecimal valorDesconto = BigDecimal.ZERO;

		boolean ehCompra = ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));

		boolean paramArredondaVlrDesconto = (boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		// A zero PERCDESC writes a zero discount, overwriting any value already there.
		if (itemVO.asDouble("PERCDESC") != 0) {
			if (ehCompra) {
				// Compras : arredonda com as casas decimais do preco global
				valorDesconto = BigDecimalUtil.getRounded( valorTotal.
					multiply(itemVO.asBigDecimal("PERCDESC")).
					divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), ComercialUtils.getDecimaisPrecoGlobal() );
			} else {
				// Vendas : arredonda com 2 casas decimais
				BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
				// The transient max-precision percentages take priority over PERCDESC. The
				// currency one applies only to VLRDESCMOE.
				if ("VLRDESCMOE".equals(nomeCampoDesconto) && itemVO.containsProperty("__PERCDESCMOE_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESCMOE_MAX_PRECISAO");
				} else if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}
				valorDesconto = BigDecimalUtil.getRounded(valorTotal.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);

				if(paramArredondaVlrDesconto){
					// Makes the discount a whole multiple of a rounded unit discount. Example:
					// 10.00 over QTDNEG 3 with decimais 2 gives 3.33 per unit, so 9.99 in total.
					// QTDNEG must be non-zero here, because BigDecimal division by zero throws
					// ArithmeticException.
					valorDesconto = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(valorDesconto.divide(itemVO.asBigDecimal("QTDNEG"), MATH_CTX), decimais).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
			}			
		}

		itemVO.setProperty(nomeCampoDesconto, valorDesconto);
	}
	
	public static Timestamp getDataPrimeiroVencto(DynamicVO tpvVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		return getDataPrimeiroVencto(tpvVO, cabVO.asDymamicVO("Parceiro"), cabVO.asTimestamp("DTENTSAI"),
				cabVO.asTimestamp("DTFATUR"), cabVO.asTimestamp("DTNEG"), cabVO.asString("TIPMOV"), dwfEntityFacade);
	}
	
	public static Timestamp getDataPrimeiroVencto(DynamicVO tpvVO, DynamicVO parcVO, Timestamp dtEntSai,
			Timestamp dtFatur, Timestamp dtNeg, String tipMov, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp dtBaseVct = ComercialUtils.dataBaseVencimento(dtEntSai, dtFatur, dtNeg, tipMov);
		// Only subtype "1" keeps the plain base date. Every other subtype adjusts it for the
		// partner.
		if(!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, parcVO, dtBaseVct);
		}
		
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", 
				new Object[] { tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dtBaseVct.getTime());
		int prazo = 0;
		if (!parcelasPagamentos.isEmpty()) {
			Iterator<DynamicVO> ite = parcelasPagamentos.iterator();
			DynamicVO ppgVO = ite.next();
			prazo = ppgVO.asInt("PRAZO");
			// Installments are sorted by PRAZO, so a first installment with term zero is an
			// immediate payment and the next one sets the due date. With a single zero-term
			// installment or none at all, the base date is returned unchanged.
			if(prazo == 0 && ite.hasNext()) {
				ppgVO = ite.next();
				prazo = ppgVO.asInt("PRAZO");
			}
		}
		
		// Adds calendar days in the JVM default time zone.
		cal.add(Calendar.DATE, prazo);
		
		return new Timestamp(cal.getTimeInMillis());
	}
}
