/*
 * Intercepts the loading and updating of note item records. afterResult first filters the loaded
 * collection, dropping items whose USOPROD is D or M when the header's TIPMOV group is not set to
 * keep raw material. Unless the licensing check returns early, it then queries the production
 * tables for each item to fill STATUSPROC and OPERATUAL. beforeLoadRecord converts units, rounds
 * VLRUNIT and QTDNEG by product decimals and adds ESTOQUE. beforeUpdate acts only when the session
 * flags a cut-quantity change, and rejects cuts blocked by a running conference, WMS sending or
 * minimum grouping.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ItemNotaCrudListener extends CRUDServiceListenerAdapter {
    /**
     * Precision context built in the static initializer: 64 significant digits with half-up
     * rounding.
     */
    private static final MathContext mathCtx;

    @Override
    public void afterResult(final Collection result) throws Exception {
        // remove do resultado os itens com uso D ou M quando o tipo de movimento
        // não trabalha com matéria-prima
        boolean habilitaSuporteKit = MGECoreParameter.getParameterAsBoolean("com.habilitar.suporte.kit.sw");
        boolean confKitIndependente = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        // Either kit parameter enables the filtering; with both off no item is removed here.
        if (habilitaSuporteKit || confKitIndependente) {
            boolean noTop;
            boolean temMPReq = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.requisicao");
            boolean temMPTransf = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.transferencia");
            boolean temMPCompra = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.compra");
            boolean temMPVenda = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.venda");
            DynamicVO iteVO;
            Iterator<?> ite = result.iterator();
            while (ite.hasNext()) {
                iteVO = (DynamicVO)ite.next();
                String tipMov = iteVO.asString("CabecalhoNota.TIPMOV");
                // noTop means the movement type keeps raw material items; it starts false, so a
                // TIPMOV outside every listed group has its D and M items removed.
                noTop = false;
                // Each TIPMOV is found by indexOf in a dash-separated string. Example: TIPMOV V
                // falls in P-V-D, so its items stay only if sales raw material or the
                // independent-kit setting is on; with both off, an item with USOPROD D is dropped.
                if ("J-Q-L".indexOf(tipMov) > -1) {
                    noTop = temMPReq;
                }
                else if ("T".indexOf(tipMov) > -1) {
                    noTop = temMPTransf;
                }
                else if ("O-C-E".indexOf(tipMov) > -1) {
                    noTop = temMPCompra;
                }
                else if ("P-V-D".indexOf(tipMov) > -1) {
                    noTop = (temMPVenda || confKitIndependente);
                }
                else if ("F-8-N-1-2-3-4".indexOf(tipMov) > -1) {
                    // Types in this group keep all their items whatever the parameters say.
                    noTop = true;
                }
                if (!noTop) {
                    if ("D-M".indexOf(iteVO.asString("USOPROD")) > -1) {
                        // Removal goes through the iterator so the collection can be changed while
                        // it is being walked.
                        ite.remove();
                    }
                }
            }
        }
        // The production status lookup is skipped when SAS is present and neither of the two
        // product keys is licensed; without SAS it always runs.
        if (MGEUtils.isSasPresent() && !SASComm.getLicensedProducts().containsKey("30635") && !SASComm.getLicensedProducts().containsKey("20511")) {
            return;
        }
        NativeSql sqlBuscaOPDaNota = null;
        JdbcWrapper jdbc = null;
        try {
            // This wrapper is closed in the finally block even when a query throws.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // Returns one row per process instance of the item, limited to its latest activity
            // (highest IDIATV), with that activity's description and the item's quantity to
            // produce summed over all its process instances.
            NativeSql sqlInfoProducao = new NativeSql(jdbc);
            sqlInfoProducao.appendSql("SELECT STATUSPROC, ");
            sqlInfoProducao.appendSql("       EFX.DESCRICAO, ");
            sqlInfoProducao.appendSql("       IPROC.IDIPROC, ");
            sqlInfoProducao.appendSql("       IPROC.IDPROC, ");
            sqlInfoProducao.appendSql("       (SELECT SUM(QTDPRODUZIR) FROM TPRIPA WHERE IDIPROC IN ( ");
            sqlInfoProducao.appendSql("       \t\tSELECT IPROC2.IDIPROC FROM TPRIPROC IPROC2 WHERE IPROC2.NUNOTA = IPROC.NUNOTA AND IPROC2.SEQNOTA = IPROC.SEQNOTA)) AS QTDPRODUZIR ");
            sqlInfoProducao.appendSql("FROM TPRIPROC IPROC  ");
            sqlInfoProducao.appendSql("INNER JOIN TPRIATV IATV ON (IPROC.IDIPROC = IATV.IDIPROC) ");
            sqlInfoProducao.appendSql("INNER JOIN TPREFX EFX ON(EFX.IDEFX = IATV.IDEFX) ");
            sqlInfoProducao.appendSql("WHERE IPROC.NUNOTA = :NUNOTA ");
            sqlInfoProducao.appendSql("AND IPROC.SEQNOTA = :SEQUENCIA ");
            sqlInfoProducao.appendSql("AND IATV.IDIATV = (SELECT MAX(IATV2.IDIATV) FROM TPRIATV IATV2 WHERE IATV2.IDIPROC = IPROC.IDIPROC) ");
            // Each statement is prepared once and reused for every item in the loop, with its
            // parameters rebound on each pass.
            sqlInfoProducao.setReuseStatements(true);
 
            // Gives the item's newest process instance, which decides which info row may set the
            // status.
            NativeSql queryUltProcProdutivo = new NativeSql(jdbc);
            queryUltProcProdutivo.appendSql("SELECT MAX(IDIPROC) AS MAX_IDIPROC FROM TPRIPROC WHERE NUNOTA = :NUNOTA AND SEQNOTA = :SEQUENCIA  ");
            queryUltProcProdutivo.setReuseStatements(true);
 
            // Gives the description of the process's lowest IDEFX with TIPO 1101, used as the
            // current operation when production does not cover the pending quantity.
            NativeSql queryDescrAtv = new NativeSql(jdbc);
            queryDescrAtv.appendSql("SELECT EFX.DESCRICAO ");
            queryDescrAtv.appendSql("FROM TPREFX EFX  ");
            queryDescrAtv.appendSql("WHERE EFX.IDEFX IN (SELECT MIN(IDEFX) FROM TPREFX WHERE IDPROC = :IDPROC AND TIPO = 1101) ");
            queryDescrAtv.setReuseStatements(true);
 
            // A plain status lookup, so an item with a process instance gets a STATUSPROC even
            // when the info query returns no row.
            sqlBuscaOPDaNota = new NativeSql(jdbc);
            sqlBuscaOPDaNota.appendSql(" SELECT STATUSPROC ");
            sqlBuscaOPDaNota.appendSql(" FROM TPRIPROC IPROC ");
            sqlBuscaOPDaNota.appendSql(" WHERE IPROC.NUNOTA = :NUNOTA ");
            sqlBuscaOPDaNota.appendSql(" AND IPROC.SEQNOTA = :SEQUENCIA");
            sqlBuscaOPDaNota.setReuseStatements(true);
            ResultSet rsetIproc;
 
            for(DynamicVO itemVO : (Collection<DynamicVO>) result) {                
                sqlInfoProducao.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                sqlInfoProducao.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                ResultSet rsetInfoProd = sqlInfoProducao.executeQuery();
                BigDecimal tamLotePendente = itemVO.asBigDecimal("QTDPENDENTE");     
 
                sqlBuscaOPDaNota.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                sqlBuscaOPDaNota.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                ResultSet rsetBuscaOPDaNota = sqlBuscaOPDaNota.executeQuery();
                // Only the first row's status is used here; the loop below may overwrite it.
                if (rsetBuscaOPDaNota.next()) {
                    itemVO.setProperty("STATUSPROC", rsetBuscaOPDaNota.getString("STATUSPROC"));
                }
                rsetBuscaOPDaNota.close();
                
                while(rsetInfoProd.next()) {
                    rsetIproc = null;
                    
                    // Example: a QTDPRODUZIR of 12 against a QTDPENDENTE of 12 takes this branch;
                    // 10 against 12 takes the else branch and marks STATUSPROC as A.
                    if (rsetInfoProd.getBigDecimal("QTDPRODUZIR").compareTo(tamLotePendente) >= 0) {
                        queryUltProcProdutivo.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                        queryUltProcProdutivo.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
                        rsetIproc = queryUltProcProdutivo.executeQuery();
                        // Only the row of the highest IDIPROC overwrites the values, so rows of
                        // older process instances leave them as they were.
                        if (rsetIproc.next() && rsetInfoProd.getBigDecimal("IDIPROC").compareTo(rsetIproc.getBigDecimal("MAX_IDIPROC")) == 0) {
                            itemVO.setProperty("STATUSPROC", rsetInfoProd.getString("STATUSPROC"));
                            itemVO.setProperty("OPERATUAL", rsetInfoProd.getString("DESCRICAO"));
                        } 
                    } else {
                        queryDescrAtv.setNamedParameter("IDPROC", rsetInfoProd.getBigDecimal("IDPROC"));
                        rsetIproc = queryDescrAtv.executeQuery();
                        // When no description is found, the item keeps the status set by the
                        // earlier steps.
                        if (rsetIproc.next()) {
                            itemVO.setProperty("STATUSPROC", "A");
                            itemVO.setProperty("OPERATUAL", rsetIproc.getString("DESCRICAO"));
                        }
                    }
                    // Each row's lookup result is closed before the next row reuses the same
                    // statement.
                    if (rsetIproc != null) {
                        rsetIproc.close();
                    }
                }
                rsetInfoProd.close();
            }
        } finally {
            // Cleanup runs both on success and when any query throws.
            NativeSql.releaseResources(sqlBuscaOPDaNota);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    @Override
    public void beforeLoadRecord(final DynamicVO vo) throws Exception {
		// Unit conversion runs before rounding, so the decimals below apply to the converted
		// quantities and prices.
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(vo);
		conversor.converteCamposVo(vo, new String[] { "QTDCONFERIDA", "QTDENTREGUE", "QTDFAT", "QTDNEG",
				"QTDPENDENTE" }, new String[] { "VLRUNIT", "VLRUNITMOE", "VLRUNITLIQ", "VLRUNITLIQMOE" }, false);
        final DynamicVO produtoVO = vo.asDymamicVO("Produto");
        final DynamicVO cabVO = vo.asDymamicVO("CabecalhoNota");
        // Rounding needs both the product and the header; if either is absent, the converted
        // values stay as they are.
        if (produtoVO != null && cabVO != null) {
        	// Purchase movements use the global price decimals, whatever the product's DECVLR is.
        	if( ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
        		vo.setProperty("VLRUNIT",BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRUNIT"), ComercialUtils.getDecimaisPrecoGlobal()));
        	}else if (MGECoreParameter.getParameterAsBoolean("com.decimais.prio.prod.central")) {
                if (produtoVO.asBigDecimal("DECVLR") != null && vo.asBigDecimal("VLRUNIT") != null) {
                    vo.setProperty("VLRUNIT",BigDecimalUtil.getRounded(vo.asBigDecimal("VLRUNIT"), produtoVO.asInt("DECVLR")));
                }
            }else {
                // Otherwise the item's volume decides: an alternative volume, one that differs
                // from the product's CODVOL and is found for this product, control and movement
                // type, takes its decimals from getDecimaisVOA; the product's own volume uses
                // DECVLR directly.
                final boolean volumeIgual = produtoVO.asString("CODVOL").equals(vo.asString("CODVOL"));
                final DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(vo.asBigDecimal("CODPROD"), vo.asString("CODVOL"), vo.asString("CONTROLE"), cabVO.asString("TIPMOV"));
                final boolean volumeAlternativo = !volumeIgual && volAltVO != null;
                if (volumeAlternativo) {
                    vo.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRUNIT"), UnidadeProdutoUtils.getDecimaisVOA(produtoVO.asBigDecimal("DECVLR"))));
                }
                else {
                	vo.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRUNIT"), produtoVO.asInt("DECVLR")));
                }
            }
            // Quantity rounding is the same in every price branch and uses the product's DECQTD.
            if (vo.asBigDecimal("QTDNEG") != null) {
                vo.setProperty("QTDNEG", BigDecimalUtil.getRounded(vo.asBigDecimal("QTDNEG"), produtoVO.asInt("DECQTD")));
            }
        }
        // Stock is looked up by the product group's VALEST rule; an empty rule skips the lookup,
        // and a null result leaves ESTOQUE unset.
        final DynamicVO produto = vo.asDymamicVO("Produto");
        final DynamicVO grupoProduto = produto.asDymamicVO("GrupoProduto");
        final String valEst = grupoProduto.asString("VALEST");
        if (!StringUtils.isEmpty(valEst)) {
            // The lookup is keyed by the item's product, control, company and origin location.
            final BigDecimal estoque = EstoqueItemNota.getInstance().getEstoque(valEst, vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODLOCALORIG"));
            if (estoque != null) {
                vo.setProperty("ESTOQUE", estoque);
            }
        }
    }

    @Override
    public void beforeUpdate(final DynamicVO vo) throws Exception {
        // Everything below runs only when the session marks that a cut quantity was changed from
        // the portal; the default is false.
        final boolean alterouCorte = JapeSession.getPropertyAsBoolean("alterou.qtd.corte.portal", Boolean.FALSE);
        if (alterouCorte) {
            final DynamicVO cabVO = vo.asDymamicVO("CabecalhoNota");
            final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            final DynamicVO produtoVO = vo.asDymamicVO("Produto");
            // The conference check applies only when the operation type has NUCCO set.
            if (topVO.asBigDecimal("NUCCO") != null) {
                final ConferenciaHelper confHelper = new ConferenciaHelper(cabVO);
                this.validarConferenciaIniciada(confHelper, cabVO.asBigDecimal("NUNOTA"));
            }
            // A note already sent to WMS under TIPATUALWMS B cannot have its quantities cut.
            if ("B".equals(topVO.asString("TIPATUALWMS")) && WmsHelper.notaUsaWMS(cabVO)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06600", new Exception("Nota enviada ao WMS não pode sofrer corte de produtos."));
            }
            ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
    		conversor.configurarPeloItemVO(vo);
    		// QTDCONFERIDA carries the cut quantity here; it is converted with the flag set to
    		// true and no price fields before it is validated.
    		conversor.converteCamposVo(vo, new String[] { "QTDCONFERIDA" }, null, true);
            if ("S".equals(vo.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"))) {
                ComercialUtils.validaAlteracaoCorte(vo, vo.asDymamicVO("Produto"));
            }
            // The minimum-grouping check below needs this parameter on, a nonzero cut and
            // VALIDAAGRUPMIN S on the operation type.
            final boolean valAgrupMinCorte = (Boolean)MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
            if (valAgrupMinCorte && vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() != 0.0 && "S".equals(topVO.asString("VALIDAAGRUPMIN"))) {
                // Example: QTDNEG 10 and QTDENTREGUE 4 give a pending quantity of 6; a cut of 7 is
                // rejected, while a cut of 2 leaves 4 to check against AGRUPMIN.
                final BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG").subtract(vo.asBigDecimalOrZero("QTDENTREGUE"));
                if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
                    // Decimal points appear as commas in the message, so 6.5 is shown as 6,5.
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04226", new IllegalArgumentException("Quantidade para o corte " + String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.", ",") + " não pode ser maior que a quantidade " + String.valueOf(qtdPendente).replaceAll("\\.", ",") + " pendente."));
                }
                final double agrupMin = produtoVO.asDouble("AGRUPMIN");
                final BigDecimal qtdRestante = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
                // The quantity left after the cut must still meet the product's minimum grouping.
                if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdRestante.doubleValue())) {
                    final StringBuffer msg = new StringBuffer();
                    msg.append("Após o corte a quantidade deve respeitar o agrupamento mínimo de ").append(agrupMin).append(".");
                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04227", new IllegalArgumentException(msg.toString()));
                }
            }
        }
    }
    
    /**
     * Rejects the change only when the current conference status is A and its configuration
     * forbids altering the document; any other status passes.
     */
    private void validarConferenciaIniciada(final ConferenciaHelper helper, final BigDecimal nunota) throws Exception {
        if ("A".equals(helper.getStatusConferenciaAtual())) {
            final DynamicVO configConferenciaVO = helper.getConfiguracaoConferencia();
            if (configConferenciaVO != null && "S".equals(configConferenciaVO.asString("PROIBEALTERARDOCUMENTO"))) {
                throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E01881", new BusinessException(String.format("O documento <b>Nro nico %s</b>, no pode ser alterado, pois existe uma conferncia em andamento.", nunota)));
            }
        }
    }
    
    static {
        mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    }
}
