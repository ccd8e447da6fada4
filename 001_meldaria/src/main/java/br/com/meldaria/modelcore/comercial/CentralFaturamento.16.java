package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
	/**
	 * This gives 64 digits for intermediate divisions; results are rounded only when stored.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private ConfiguracaoFaturamento cfg;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	
	private boolean paramUtilizaLocal;
	private BigDecimal paramCodLocalCuringa;

	private Map<BigDecimal, BigDecimal> mapLocaisComEstoque;
	
    private void desembutirIpi(BigDecimal qtdNeg, DynamicVO cabVO, DynamicVO itemVO, DynamicVO prodVO) throws Exception {
        // Para desmembutir o último IPI, vou ratear o mesmo do jeito que os Impostos calculam o mesmo
        // Calcula apenas o IPI
        ImpostosHelpper impostosHelpper = new ImpostosHelpper();
        impostosHelpper.setAtualizaImpostos(false);
        impostosHelpper.setCalcularTudo(false);
        // The tax calculation runs on a default ItemNota instance, so the real item is changed
        // only by the setProperty calls below.
        ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);

        itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
        itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
        itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
        itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
        itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
        itemFakeVO.setVLRDESC(itemVO.asBigDecimal("VLRDESC"));
        // The total is unit times quantity rounded to 2 places, with no discount taken off, and
        // serves only as the tax base for this calculation.
        itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));
        impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);

        if (itemFakeVO.asDouble("VLRIPI") > 0)
        {
            // Compara em VLRUNIT, que é preservado independentemente da quantidade faturada
            BigDecimal vlrIpiUnit = itemFakeVO.asBigDecimal("VLRIPI").divide(itemFakeVO.asBigDecimal("QTDNEG"), mathCtx);
            // IPI per unit from the throwaway item. A zero QTDNEG makes this divide throw
            // ArithmeticException.
            BigDecimal vlrUnitComIpi = itemFakeVO.getVLRUNIT().add(vlrIpiUnit);
            
            BigDecimal vlrUnitOriginal = itemVO.asBigDecimalOrZero("VLRUNIT");

            // Fazer regra de 3 para rateio do IPI
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("VLRUNIT") / vlrUnitComIpi.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
            // vlrUnitOriginal was read before VLRUNIT was overwritten; reading VLRUNIT again here
            // gives the reduced value.
            itemVO.setProperty("VLRIPI", vlrUnitOriginal.subtract(itemVO.asBigDecimalOrZero("VLRUNIT")));
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
            if (itemVO.asDouble("VLRUNITMOE") > 0)
            {
            	// The currency unit value is divided by the same ratio 1 + ipiUnit/unit. With the
            	// ratio 1.1, 55 becomes 50.
            	itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNITMOE") / (1 + vlrIpiUnit.doubleValue() / itemFakeVO.asDouble("VLRUNIT")), getDecVlrUnit(itemVO, prodVO)));
            	itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(itemVO.asDouble("VLRDESCMOE") / (1 + vlrIpiUnit.doubleValue() / itemFakeVO.asDouble("VLRUNIT")), getDecVlrUnit(itemVO, prodVO)));
            	itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRTOTMOE")));
            }
        }
    }
    	    	
    // Se necessário distribuir o VLRST em VLRUNIT ao faturar
	private void distribuiValorSTAoFaturar(DynamicVO topOrigemVO, DynamicVO cabVO, DynamicVO prodVO, DynamicVO itemVO) throws Exception {
		// Runs only when the source TOP has DISTSTVLRUNITFAT "S" and is a pedido ("P") billed into
		// a venda ("V").
		if ("S".equals(topOrigemVO.asString("DISTSTVLRUNITFAT")) && "P".equals(topOrigemVO.asString("TIPMOV")) && "V".equals(cabVO.asString("TIPMOV")))
		{
			// Se não encontrar o item não distribui
			try
			{
				// itemVO pode ser transiente, por isto recarreguei a entidade 
				PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
				// The entity is reloaded so setValueObject below persists the change. Only the
				// local reference is replaced; the caller's VO is left untouched.
				itemVO = (DynamicVO) persistentItemNota.getValueObject();
				
				// Não tratar itens sem VLRST
				if (itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) > 0)
				{
					// Usar decimais de valor do produto
					int decimaisParaValor = prodVO.asInt("DECVLR");

					// Fazer o rateio do VLRST na unidade de medida do pedido de origem
					BigDecimal baseSTUnitPedOrig = itemVO.asBigDecimalOrZero("BASESUBSTIT").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					// A zero QTDNEG throws ArithmeticException here, which the FinderException
					// catch does not absorb.
					BigDecimal vlrSTUnitPedOrig = itemVO.asBigDecimalOrZero("VLRSUBST").divide(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.MATH_CTX);
					
					BigDecimal vlrUnitRecalculado = itemVO.asBigDecimalOrZero("VLRUNIT").add(vlrSTUnitPedOrig);
					
					// The per-unit base and ST value are saved before they are zeroed below.
					itemVO.setProperty("BASESUBSTITUNITORIG", BigDecimalUtil.getRounded(baseSTUnitPedOrig, decimaisParaValor));
					itemVO.setProperty("VLRSUBSTUNITORIG", BigDecimalUtil.getRounded(vlrSTUnitPedOrig, decimaisParaValor));

					// Example: VLRUNIT 10 and VLRSUBST 6 over 3 units gives 2 per unit, so VLRUNIT
					// becomes 12 and ST becomes zero.
					itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnitRecalculado, decimaisParaValor));			
					itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
					itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);			
					
					itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
					
					persistentItemNota.setValueObject((EntityVO) itemVO);
				}
			}
			catch (FinderException fe) {}			
		}
	}    
    
    private void recalcularValoresEmMoeda(DynamicVO itemVO) throws Exception {
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimalOrZero("NUNOTA") });
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        if (topVO == null) {
            return;
        }
        CACHelper helper = new CACHelper();
        helper.validarTabelaDePrecoEmMoeda(dwfEntityFacade, itemVO.asBigDecimalOrZero("NUNOTA"), topVO, itemVO.asBigDecimalOrZero("CODPROD"), itemVO.asBigDecimalOrZero("NUTAB"));
        
        CACHelper.DecimaisGerais decimaisGerais = null;

        // Nothing is recalculated when the configured currency value is zero.
        if (cfg.getVlrMoeda().compareTo(BigDecimal.ZERO) != 0)
        {
            // Obter os decimais configurados
            decimaisGerais = CACHelper.DecimaisGerais.build(cabVO, itemVO);
            
            // Vamos atualizar apenas quando temos o par VLRxxxMOE e VLRxxx preenchido obrigatóriamente
            if (itemVO.asDouble("VLRTOTMOE") > 0 && itemVO.asDouble("VLRDESCMOE") > 0)
            {
                // Both values are checked as positive, so the divide cannot hit zero. For example,
                // 3/30*100 = 10, kept at 64 digits before the recalculation rounds.
                BigDecimal percDescMaxPrecisaoMoe = itemVO.asBigDecimal("VLRDESCMOE").divide(itemVO.asBigDecimal("VLRTOTMOE"), mathCtx);
                percDescMaxPrecisaoMoe = percDescMaxPrecisaoMoe.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
                
                // Guarda o percentual com precisão máxima como propriedade transiente
                itemVO.setAceptTransientProperties(true);
                // Setting this property requires setAceptTransientProperties(true) on the line
                // before.
                itemVO.setProperty("__PERCDESCMOE_MAX_PRECISAO", percDescMaxPrecisaoMoe);
            }
            if (itemVO.asDouble("VLRTOT") > 0 && itemVO.asDouble("VLRDESC") > 0)
            {
                BigDecimal percDescMaxPrecisao = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx);
                percDescMaxPrecisao = percDescMaxPrecisao.multiply(BigDecimalUtil.valueOf(100L), mathCtx);
                
                // Guarda o percentual com precisão máxima como propriedade transiente
                itemVO.setAceptTransientProperties(true);
                itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescMaxPrecisao);
            }
            
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRUNITMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRDESCMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "VLRTOTMOE", cfg.getVlrMoeda(), decimaisGerais);
            CACHelper.recalcularValoresMoeda(cabVO, itemVO, "PERCDESC", cfg.getVlrMoeda(), decimaisGerais);

            // A negative currency value still recalculates above but does not set the session
            // flag.
            if (cfg.getVlrMoeda().doubleValue() > 0)
            {
                // Sinaliza na sessão que o valor em moeda foi alterado, para o recálculo de impostos
                JapeSession.putProperty("mge.recalc.imposto.para.vlr.moeda.alterado", Boolean.TRUE);
            }
        }
    }
    
	private String getKeySequenciaFaturada(ResultSet queSomaIte) throws SQLException {
		// The key is "NUNOTA:SEQUENCIA", such as "123:4". A null column appends the text "null".
		return new StringBuffer().append(queSomaIte.getBigDecimal("NUNOTA")).append(":").append(queSomaIte.getBigDecimal("SEQUENCIA")).toString();
	}
    
	// Zerar impostos de IPI
    private void zerarIPI(DynamicVO itemVO) {
    	itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
    	itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
    	itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
     }    
    
    // Zerar impostos de ICMS
    private void zeraICMS(DynamicVO itemVO) {
    	itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
    	itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
    	itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
    	itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
    	itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
    	itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
    	// The modality fields are cleared to null instead of zero.
    	itemVO.setProperty("BASICMMOD", null);
    	itemVO.setProperty("BASICMSTMOD", null);
     }

    private boolean tratarPrecoCusto(DynamicVO topOrigemVO) throws Exception {
        if ((dwfEntityFacade.getJdbcWrapper().getDialect() == 0) && (!"N".equals(topFaturaVO.asString("USARPRECOCUSTO"))) && ("P".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && (!topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO")))) {
             return true;
        }
         return false;
    }
    
    private boolean tratarLocalCuringa(DynamicVO prodVO, DynamicVO itemVO, DynamicVO cabVO, ResultSet queSomaIte, boolean avanca) throws Exception {
    	// Applies only to a baixa TOP, with the local parameter on, when the item's origin local
    	// is the non-zero wildcard local.
    	if (ehTopBaixa(itemVO) && paramUtilizaLocal && (itemVO.asInt("CODLOCALORIG") != 0) && (paramCodLocalCuringa != null) && (paramCodLocalCuringa.intValue() == itemVO.asInt("CODLOCALORIG"))) {
    		String tipoMovDest = cabVO.asString("TIPMOV");

            if ("V".equals(tipoMovDest)) {
                DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
                boolean isSerieGlobal = NumeroSerieGlobalHelper.usaSerieGlobal() && NumeroSerieGlobalHelper.produtoUsaSerieGlobal(prodVO) && NumeroSerieGlobalHelper.ehNotaVenda(tipoMovDest, newTopVO);

                BigDecimal codLocal = null;
                BigDecimal newQtdNeg = null;
                BigDecimal qtdNegTotal = itemVO.asBigDecimal("QTDNEG");

                if (isSerieGlobal) {
                 	Map<BigDecimal, Map<String, String>> locais = NumeroSerieGlobalHelper.getSeriesPorLocal(jdbcWrapper, itemVO, qtdNegTotal.intValue());
                    if (locais.isEmpty()) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04671", new Exception(String.format("Não foram encontradas séries disponíveis para o produto %s", itemVO.asBigDecimal("CODPROD"))));
                    }

                    // Only the first local is used, and its quantity is the number of series found
                    // there.
                    Map.Entry<BigDecimal, Map<String, String>> entryLocais = locais.entrySet().iterator().next();
                    codLocal = entryLocais.getKey();
                    newQtdNeg = BigDecimal.valueOf(entryLocais.getValue().size());

                    if (codLocal.intValue() == paramCodLocalCuringa.intValue()) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04672", new Exception(String.format("As séries encontradas estão cadastradas com o local %s que está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos controlados por série.", paramCodLocalCuringa)));
                    }
                }
                else {
                     // Groups with VALEST "N" skip the local lookup. The item keeps the wildcard
                     // local and the caller advances.
                     if ("N".equals(prodVO.asString("GrupoProduto.VALEST"))) {
                         return true;
                     }
                     
                     // The map is built once per source row and reused across passes until the
                     // quantity is used up, when it is reset to null.
                     if (mapLocaisComEstoque == null) {
                     	mapLocaisComEstoque = getLocaisComEstoque(itemVO, qtdNegTotal, cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"));
                     }
                     
                     if (mapLocaisComEstoque.isEmpty()) {
                         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04669", new Exception(String.format("Não foi encontrado local com estoque disponível para o produto %s.", itemVO.asBigDecimal("CODPROD"))));
                     }

                     Map.Entry<BigDecimal, BigDecimal> entryLocais = mapLocaisComEstoque.entrySet().iterator().next();
                     codLocal = entryLocais.getKey();
                     newQtdNeg = entryLocais.getValue();
                     // The quantity is capped at what is still needed. With stock 8 and need 5, it
                     // uses 5.
                     if (newQtdNeg.compareTo(qtdNegTotal) > 0) {
                         newQtdNeg = qtdNegTotal;
                     }
                     
                     // The used local is removed so the next pass over the same row takes the next
                     // one.
                     mapLocaisComEstoque.remove(codLocal);

                     if (codLocal.intValue() == paramCodLocalCuringa.intValue()) {
                         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04670", new Exception(String.format("O local encontrado está configurado como curinga.\nNão é possível utilizar este local como curinga, pois o local curinga não pode ser utilizado para armazenar produtos.", paramCodLocalCuringa)));
                     }
                }

                itemVO.setProperty("CODLOCALORIG", codLocal);
                itemVO.setProperty("QTDNEG", newQtdNeg);
                itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, newQtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
                // Example: QTDNEG 10 and a local with 6. The item gets 6, the result row keeps 4,
                // and avanca stays false, so the caller processes the same row again for the
                // remainder.
                qtdNegTotal = qtdNegTotal.subtract(newQtdNeg);

                if (qtdNegTotal.doubleValue() != 0) {
                	queSomaIte.updateBigDecimal("QTDNEG", qtdNegTotal);
                	// The row total loses the value just moved to this item, so the two totals add
                	// up to the original.
                	queSomaIte.updateBigDecimal("VLRTOT", BigDecimalUtil.getValueOrZero(queSomaIte.getBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimalOrZero("VLRTOT")));
                }

                // intValue truncates, so a remaining quantity below 1, such as 0.5, also counts as
                // done.
                avanca = (qtdNegTotal.intValue() == 0);

                if (avanca) {
                 	mapLocaisComEstoque = null;
                }
            }
        }
        
    	// When the conditions above do not hold, avanca is returned exactly as received.
    	return avanca;
    }
    
	private Map<BigDecimal, BigDecimal> getLocaisComEstoque(DynamicVO itemVO, BigDecimal qtdNegTotal, BigDecimal codEmp, BigDecimal codGrupoProd) throws Exception {
		// LinkedHashMap keeps the query's row order, which decides the first entry taken by
		// tratarLocalCuringa.
		Map<BigDecimal, BigDecimal> locais = new LinkedHashMap<BigDecimal, BigDecimal>();
		
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(CentralFaturamento.class, "CentralFaturamento_queLocaisComEstoque.sql");
		sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
		sql.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
		sql.setNamedParameter("QTDNEG", qtdNegTotal);

		// Filtra pela empresa apenas quando o VALEST do grupo do produto é E ou L
		DynamicVO grupoProdutoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { codGrupoProd });
		// VALEST "E" or "L" passes the company, and any other value passes zero.
		if ("E-L".indexOf(grupoProdutoVO.asString("VALEST")) > -1) {
		    sql.setNamedParameter("CODEMP", codEmp); 
    	}
		else {
		    sql.setNamedParameter("CODEMP", BigDecimal.ZERO); 
    	}
		
		ResultSet rs;

		// Um local com estoque para atender toda a quantidade
		rs = sql.executeQuery();
		// The first query, with the full quantity, yields one local able to cover it all. If none
		// is found, it is rerun with QTDNEG 0 to list every local with its ESTOQUE.
		if (rs.next()) {
			BigDecimal codLocal = rs.getBigDecimal("CODLOCAL"); 
	    	locais.put(codLocal, qtdNegTotal);
		}
		else {
			// The first result set is closed before the statement is executed again.
			rs.close();

			// Senão, todos os locais com estoque e a quantidade de cada um
			sql.setNamedParameter("QTDNEG", BigDecimal.ZERO);

			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codLocal = rs.getBigDecimal("CODLOCAL");
				BigDecimal qtdNeg = rs.getBigDecimal("ESTOQUE");
		    	locais.put(codLocal, qtdNeg);
			}
		}
		
		rs.close();
		
		return locais;
	}
	
	private void incluiVarSer(DynamicVO cabVO, DynamicVO itemVO, BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, BigDecimal qtd, boolean pendente, boolean cancelou) throws Exception {
		// A cancelled item creates no link record but can still clear the origin's PENDENTE flag
		// below.
		if (!cancelou) {
		    DynamicVO varVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
		    varVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
		    varVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
		    varVO.setProperty("NUNOTAORIG", nuNotaOrig);
		    varVO.setProperty("SEQUENCIAORIG", sequenciaOrig);
		    
		    // The attended quantity is recorded only when not billing the recipient and the
		    // attended-quantity option is on; otherwise it is zero.
		    if (!cfg.isFaturarDestinatario() && cfg.isAtualizarQtdAtendida()) { 
		    	varVO.setProperty("QTDATENDIDA", qtd); 
	    	}
		    else {
		    	varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
	    	}
		    
		    varVO.setProperty("CUSATEND", null);
		    varVO.setProperty("ORDEMPROD", null);
		    varVO.setProperty("STATUSNOTA", cabVO.getProperty("STATUSNOTA"));
		    dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);
		}

		// The origin stays pending when configured so, or when this item is pending and billing is
		// not in stock.
		if (!cfg.isDeixarItemPendente() && (!pendente || cfg.isFaturaEmEstoque())) {
			// Failures while finding or updating the origin item are ignored, so billing
			// continues.
			try {
				PersistentLocalEntity itemOrigEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",	new Object[] {nuNotaOrig, sequenciaOrig});
				DynamicVO itemOrigVO = (DynamicVO) itemOrigEntity.getValueObject();
				// The entity is written only when the flag is actually "S".
				if ("S".equals(itemOrigVO.asString("PENDENTE"))) {
					itemOrigVO.setProperty("PENDENTE", "N");
					itemOrigEntity.setValueObject((EntityVO) itemOrigVO);
				}
			}
			catch (Exception e) {}
		}
	}    
}
