package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Adjusts an order after its conferência. configConferenciaVO, cabVO and topVO are dereferenced
 * without null checks and must be set before ajustarDemanda.
 */
public class ConferenciaHelper {
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private DynamicVO configConferenciaVO;

    private DynamicVO cabVO;

    private DynamicVO topVO;

    private boolean usaLiberacaoLimites;

    /**
     * Procedure for when less is conferred than ordered, read from the PROCEDCORTE config.
     */
    public enum ProcedimentoCorte {
        ATUALIZA_QTD("A"),
        GERAR_DEVOLUCAO("G"),
        ATUALIZA_CORTE("I"),
        NAO_AJUSTAR("N");

        String text;

        ProcedimentoCorte(String t) {
            text = t;
        }

        public String getText() {
            return text;
        }

        /**
         * A null or unknown code gives NAO_AJUSTAR. The match is exact and case-sensitive.
         */
        public static ProcedimentoCorte fromString(String text) {
            if (text != null) {
                for (ProcedimentoCorte opt : ProcedimentoCorte.values()) {
                    if (opt.text.equals(text)) {
                        return opt;
                    }
                }
            }
            return NAO_AJUSTAR;
        }

    }

    /**
     * Este enum especifica um procedimento de ajuste para o caso em que a quantidade
     * conferida é maior que a do pedido.
     */
    public enum ProcedimentoAjusteMaior {
        ATUALIZA_QTD("A"),
        PEDIDO_COMPLEMENTAR("S"),
        NAO_AJUSTAR("N");

        String text;

        ProcedimentoAjusteMaior(String t) {
            text = t;
        }

        public String getText() {
            return text;
        }

        /**
         * A null or unknown code gives NAO_AJUSTAR. The match is exact and case-sensitive.
         */
        public static ProcedimentoAjusteMaior fromString(String text) {
            if (text != null) {
                for (ProcedimentoAjusteMaior opt : ProcedimentoAjusteMaior.values()) {
                    if (opt.text.equals(text)) {
                        return opt;
                    }
                }
            }
            return NAO_AJUSTAR;
        }

    }

    // Classe que armazena informacoes sobre um produto divergente entre a conferencia e o pedido original (isto é, a
    // quantidade dos dois difere).
    public static class InfoProdutoConferencia {
        public BigDecimal codProd;
        public BigDecimal qtdConf;
        public BigDecimal qtdPedido;
        public BigDecimal minseq;
        public String codVol;
        public String codVolConf;
        public String controle;
        public String referencia;
        public String refForn;
        public String descricaoProduto;
        public String complementoDescricao;
        public String tipControle;
        public boolean usouLoteGenerico;
        public BigDecimal codUma;
        public String marca;
        public BigDecimal decQtd;
        public BigDecimal codGrupoProd;
        public String descrGrupoProd;

        /**
         * Only a subset of the fields is printed.
         */
        @Override
        public String toString() {
            return "\n-------" +
                    "\nCODPROD: " + codProd +
                    "\nQTDCONFERIDA: " + qtdConf +
                    "\nQTDPEDIDO: " + qtdPedido +
                    "\nCONTROLE: " + controle +
                    "\nUSOULTGENERICO: " + usouLoteGenerico +
                    "\nCODUMA: " + codUma +
                    "\n-------\n";
        }
    }

    /**
     * Efetua o ajuste da demanda do pedido conforme a conferência ou pedido original
     */
    public String ajustarDemanda(boolean reprocessaForaConferencia) throws Exception {
        // The session is opened here and closed in the finally block, also when an exception is
        // thrown.
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection<DynamicVO> itensNotaDevolucao = new ArrayList<DynamicVO>();
            Collection<DynamicVO> itensPedidoComplementar = new ArrayList<DynamicVO>();
            CorteParcialHelper corteParcialHelper = new CorteParcialHelper();

            String mensagem = null;

            int qtdLiberacoesSolicitadas = 0;
            int auxMinSeq = 0;

            // Missing or unknown codes fall back to NAO_AJUSTAR, so by default divergences are
            // left as they are.
            ProcedimentoAjusteMaior procedimentoDeAjusteMaior = ProcedimentoAjusteMaior.fromString(configConferenciaVO.asString("GERARPEDCOMPL"));
            ProcedimentoCorte procedimentoDeCorte = ProcedimentoCorte.fromString(configConferenciaVO.asString("PROCEDCORTE"));

            configConferenciaVO.asString("MOMENTOCONFERENCIA");

            boolean atualizarTotalNota = false;
            boolean usaLiberacaoLimites = MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite");
            // Lots are ignored only when both the config flag and the global parameter are on.
            boolean ignorarLote = configConferenciaVO.asBoolean("IGNORACONTROLELOTE") && MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
            boolean produtoControladoPorLote = false;
            boolean permiteCorteParcial = "S".equals(configConferenciaVO.asString("CORTEPARCIAL"));
            boolean conferenciaDeterminaLote = "S".equals(configConferenciaVO.asString("EXPLODIRLOTE"));

            Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
            Iterator<InfoProdutoConferencia> iteProds = lista.iterator();

            while (iteProds.hasNext()) {
                InfoProdutoConferencia info = iteProds.next();

                boolean liberacaoPendente = false;
                // compareTo ignores scale, so 5 and 5.00 count as equal and the item is skipped.
                if (info.qtdPedido.compareTo(info.qtdConf) != 0) {
                    // Diferença positiva: conferido para menos; negativa: conferido para mais.
                    BigDecimal diferenca = BigDecimalUtil.getValueOrZero(info.qtdPedido).subtract(BigDecimalUtil.getValueOrZero(info.qtdConf));
                    boolean conferidoParaMais = diferenca.doubleValue() < 0;
                    boolean conferidoParaMenos = diferenca.doubleValue() > 0;

                    // A skipped product stays divergent, so the re-fetched list below is not empty
                    // and the status becomes "D".
                    if (
                            (conferidoParaMais && procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.NAO_AJUSTAR) ||
                                    (conferidoParaMenos && procedimentoDeCorte == ProcedimentoCorte.NAO_AJUSTAR)
                    ) {
                        // Não faz nada...
                        continue;
                    } else if (conferidoParaMenos && (procedimentoDeCorte != ProcedimentoCorte.GERAR_DEVOLUCAO)) {
                        // Without partial cut, a shortfall is allowed only as a total cut, meaning
                        // conferred zero. This check runs before any item of this product is
                        // touched.
                        if (!permiteCorteParcial && (info.qtdConf.compareTo(BigDecimal.ZERO) != 0)) {
                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01289",
                                    new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                            " (Nro. único: " + cabVO.asBigDecimal("NUNOTA") + ", Produto: " + info.codProd + ")")
                            );
                        }
                    }

                    // TIPCONTEST "L" marks a lot-controlled product. The flag is reused later in
                    // this iteration.
                    PersistentLocalEntity produtoPle = dwfEntityFacade.findEntityByPrimaryKey("Produto", info.codProd);
                    produtoControladoPorLote = "L".equals(((DynamicVO) produtoPle.getValueObject()).asString("TIPCONTEST"));

                    Collection itens = null;
                    FinderWrapper finder;
                    // With lots ignored, every item of the product is fetched whatever its
                    // CONTROLE.
                    if (produtoControladoPorLote && ignorarLote) {
                        finder = new FinderWrapper(
                                "ItemNota",
                                "this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0",
                                new Object[]{cabVO.asBigDecimal("NUNOTA"), info.codProd}
                        );
                    } else {
                        StringBuffer whereBuff = new StringBuffer();
                        whereBuff.append("this.NUNOTA = ? AND this.CODPROD = ? AND this.SEQUENCIA > 0");

                        // When the conferência determines the lot, items with a blank control are
                        // also matched so they can take the conferred lot.
                        if (conferenciaDeterminaLote) {
                            whereBuff.append(" AND (this.CONTROLE = ? OR CONTROLE = ' ')");
                        } else {
                            whereBuff.append(" AND this.CONTROLE = ?");
                        }

                        finder = new FinderWrapper(
                                "ItemNota",
                                whereBuff.toString(),
                                new Object[]{cabVO.asBigDecimal("NUNOTA"), info.codProd, info.controle}
                        );
                    }

                    // Kit components with USOPROD 'D' are excluded when the config says so.
                    if (configConferenciaVO.asBoolean("IGNORACOMPONENTKIT")) {
                        finder.setWhere(finder.getWhere() + " AND this.USOPROD <> 'D' ");
                    }

                    // Descending CONTROLE puts items with a filled lot before those with a blank
                    // one.
                    if (conferenciaDeterminaLote) {
                        finder.setOrderBy("this.CONTROLE DESC");
                    }

                    itens = dwfEntityFacade.findByDynamicFinder(finder);

                    // Solicita liberação para o corte/divergência.
                    if (usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {
                        // TIPOLIBERACAO "D" asks for one release per product. Only the first
                        // matched item is used for the description, and no request is made when no
                        // item matched.
                        if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
                            // Por item de nota.
                            Iterator ite = itens.iterator();

                            if (ite.hasNext()) {
                                PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                // Items without a MINSEQ get numbers from a running counter, and
                                // real MINSEQ values raise the counter so later numbers don't
                                // repeat them. Example: MINSEQ values 0, 5, 0 in that order give
                                // sequences 1, 5, 6.
                                BigDecimal minSeq = BigDecimalUtil.getValueOrZero(info.minseq);
                                if (minSeq.intValue() == 0) {
                                    minSeq = new BigDecimal(++auxMinSeq);
                                } else if (minSeq.intValue() > auxMinSeq) {
                                    auxMinSeq = minSeq.intValue();
                                }

                                LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2", 64, minSeq);
                                // A limit of 0 against a current value of 1 puts the value over
                                // the limit, so a release request is raised for every divergent
                                // product.
                                ls.setVlrLimite(BigDecimal.ZERO);
                                ls.setVlrAtual(BigDecimal.ONE);
                                ls.setVlrTotal(BigDecimal.ZERO);
                                ls.setDescricao(getDescricaoLiberacaoProduto(itemVO, BigDecimalUtil.getValueOrZero(info.qtdConf), BigDecimalUtil.getValueOrZero(info.qtdPedido), itemVO.asString("CODVOL")));
                                ls.setLiberador(BigDecimal.ZERO);
                                ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                                ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                                ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                                LiberacaoAlcadaHelper.processarLiberacao(ls);

                                if (ls.isPendente()) {
                                    liberacaoPendente = true;
                                    qtdLiberacoesSolicitadas++;
                                }
                            }
                        } else {
                            // Por nota.
                            LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2", 64, BigDecimal.ZERO);
                            ls.setVlrLimite(BigDecimal.ZERO);
                            ls.setVlrAtual(BigDecimal.ONE);
                            ls.setVlrTotal(BigDecimal.ZERO);
                            ls.setLiberador(BigDecimal.ZERO);
                            ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                            ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                            ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
                            LiberacaoAlcadaHelper.processarLiberacao(ls);

                            if (ls.isPendente()) {
                                liberacaoPendente = true;
                                qtdLiberacoesSolicitadas++;

                                // One pending release for the whole note stops the loop. Products
                                // adjusted earlier in this loop keep their adjustments, and the
                                // rest are left as they are.
                                break;
                            }
                        }
                    }

                    // Products with a pending release are left unadjusted.
                    if (liberacaoPendente) {
                        continue;
                    }

                    if (conferidoParaMenos) {
                        if (procedimentoDeCorte == ProcedimentoCorte.GERAR_DEVOLUCAO) {
                            // Return notes are refused when the operation TIPMOV is V or P.
                            if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
                                throw (Exception) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01296",
                                        new Exception("Não é possível gerar Nota de Devolução para documentos de Venda. Neste caso, apenas o corte é permitido.")
                                );
                            }

                            // Verifica se já existe uma nota de devolução.
                            BigDecimal nuNotaDev = getNotaDevolucao();
                            // A nonzero number means a return note already exists.
                            if (nuNotaDev.compareTo(BigDecimal.ZERO) != 0) {
                                throw (IllegalStateException) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01297",
                                        new IllegalStateException("Nota de devolução " + nuNotaDev + " encontrada." +
                                                " É necessário excluí-la antes de gerar uma nova.")
                                );
                            }

                            // Lots ignored: items come from the lot-validity query instead of the
                            // finder result.
                            if (produtoControladoPorLote && ignorarLote) {
                                if (permiteCorteParcial) {

                                    NativeSql sqlValidades = new NativeSql(jdbc);
                                    sqlValidades.loadSql(getClass(), "ConferenciaHelper_prodControleVal.sql");
                                    // The sort placeholder is replaced in the SQL buffer before
                                    // parameters are bound. It is ascending when the header TIPMOV
                                    // is "C" and descending otherwise.
                                    StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
                                    sqlValidades.setNamedParameter("CODPROD", info.codProd);
                                    sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                                    ResultSet rsValidadeLote = sqlValidades.executeQuery();

                                    while (rsValidadeLote.next()) {
                                        if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
                                            PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(
                                                    "ItemNota",
                                                    new Object[]{cabVO.asBigDecimal("NUNOTA"), rsValidadeLote.getBigDecimal("SEQUENCIA")}
                                            );
                                            // Clones are used so the stored items stay unchanged.
                                            // The clones become return-note items with conferred
                                            // and delivered quantities reset.
                                            DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();
                                            // getDiferencaNotaDevolucao returns the difference
                                            // still left to place, so later rows stop adding items
                                            // once it reaches zero.
                                            diferenca = getDiferencaNotaDevolucao(itemVO, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);
                                            itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(itemVO);
                                        }
                                    }
                                    continue;
                                } else {
                                    // Without partial cut, only a total cut is accepted: every
                                    // matched item goes to the return note with its pending
                                    // quantity.
                                    if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                        Iterator ite = itens.iterator();
                                        while (ite.hasNext()) {
                                            PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                            DynamicVO newItemVO = itemVO.buildClone();
                                            BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
                                            newItemVO.setProperty("QTDPEDIDO", qtdPendente);
                                            newItemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            newItemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(newItemVO);
                                        }
                                        continue;
                                    } else {
                                        throw (IllegalStateException) SKError.registry(
                                                TSLevel.ERROR,
                                                "CORE_E01295",
                                                new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                        " (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue())
                                        );
                                    }
                                }
                            } else {
                                Iterator ite = itens.iterator();
                                while (ite.hasNext()) {
                                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                    DynamicVO itemVO = ((DynamicVO) itemEntity.getValueObject()).buildClone();

                                    // qtdOri is taken before the item is changed so that a changed
                                    // QTDNEG can be detected below. Example: QTDNEG 10,
                                    // QTDENTREGUE 2, QTDCONFERIDA 0 gives a pending quantity of 8.
                                    BigDecimal qtdPendente = BigDecimal.valueOf(itemVO.asDouble("QTDNEG") - itemVO.asDouble("QTDENTREGUE") - itemVO.asDouble("QTDCONFERIDA"));
                                    BigDecimal qtdOri = itemVO.asBigDecimal("QTDNEG");

                                    if (permiteCorteParcial) {
                                        if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
                                            diferenca = getDiferencaNotaDevolucao(itemVO, qtdPendente, itemVO.asBigDecimal("SEQUENCIA"), diferenca);
                                            itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                            itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                            itensNotaDevolucao.add(itemVO);
                                        }
                                    } else if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                        itemVO.setProperty("QTDNEG", qtdPendente);
                                        itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                                        itemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);

                                        itensNotaDevolucao.add(itemVO);
                                    } else {
                                        throw (IllegalStateException) SKError.registry(
                                                TSLevel.ERROR,
                                                "CORE_E01294",
                                                new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                        " (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: " + itemVO.asInt("CODPROD"))
                                        );
                                    }

                                    BigDecimal qtdNeg = itemVO.asBigDecimal("QTDNEG");

                                    // Values are rescaled only when QTDNEG actually changed. With
                                    // the example above, proporcional gets the original 10 and the
                                    // new 8.
                                    if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
                                        proporcional(itemVO, qtdOri, qtdNeg);
                                    }
                                }
                            }

                            // Return-note products skip the cut and surplus handling below.
                            continue;
                        }

                        // Cut path for ATUALIZA_QTD and ATUALIZA_CORTE.
                        if (produtoControladoPorLote && ignorarLote) {
                            if (permiteCorteParcial) {

                                NativeSql sqlValidades = new NativeSql(jdbc);
                                sqlValidades.loadSql(getClass(), "ConferenciaHelper_prodControleVal.sql");
                                StringUtils.replaceString("/*{sort method}*/", "C".equals(cabVO.asString("TIPMOV")) ? "ASC" : "DESC", sqlValidades.getSqlBuf());
                                sqlValidades.setNamedParameter("CODPROD", info.codProd);
                                sqlValidades.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

                                ResultSet rsValidadeLote = sqlValidades.executeQuery();

                                // An empty result means no lot row matched the product. This is an
                                // unregistered error, raised before any row is read.
                                if (!rsValidadeLote.isBeforeFirst()) {
                                    throw new IllegalStateException(
                                            "Conferência finalizada com divergência, porém a config. da conferência ignora lotes," +
                                                    " mas o lote não foi encontrado, o corte não foi realizado. (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue() + ")"
                                    );
                                }

                                while (rsValidadeLote.next() && diferenca.doubleValue() > 0) {
                                    PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(
                                            "ItemNota",
                                            new Object[]{cabVO.asBigDecimal("NUNOTA"), rsValidadeLote.getBigDecimal("SEQUENCIA")}
                                    );
                                    DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                    // corteParcialItem returns the remaining difference. The loop
                                    // stops when rows run out or nothing is left to cut.
                                    diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, rsValidadeLote.getBigDecimal("QTDPEDIDO"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);

                                    // Only ATUALIZA_QTD requires totals to be recomputed.
                                    if ("A".equals(procedimentoDeCorte.getText())) {
                                        atualizarTotalNota = true;
                                    }

                                }

                                continue;
                            } else {
                                if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                    Iterator ite = itens.iterator();
                                    while (ite.hasNext()) {
                                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                        // "A" is the ATUALIZA_QTD code. That procedure deletes the
                                        // item after checking that the note may be modified. The
                                        // other procedures only mark the whole quantity as
                                        // conferred.
                                        if ("A".equals(procedimentoDeCorte.getText())) {
                                            ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                                            itemEntity.remove();
                                            atualizarTotalNota = true;
                                        } else {
                                            itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
                                            itemEntity.setValueObject((EntityVO) itemVO);
                                        }

                                    }
                                    continue;
                                } else {
                                    throw (IllegalStateException) SKError.registry(
                                            TSLevel.ERROR,
                                            "CORE_E01295",
                                            new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                    " (Nro. único: " + cabVO.asInt("NUNOTA") + ", Produto: " + info.codProd.intValue())
                                    );
                                }
                            }
                        } else {
                            Iterator ite = itens.iterator();
                            while (ite.hasNext()) {
                                PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                                DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                                // Once partial cuts have used up the difference, the remaining
                                // items are left alone. Without partial cut the difference never
                                // changes, so every item is handled.
                                if (diferenca.doubleValue() > 0) {
                                    // Faz o corte parcial ou Total do pedido.

                                    if (permiteCorteParcial) {
                                        diferenca = corteParcialHelper.corteParcialItem(itemVO, itemEntity, itemVO.asBigDecimal("QTDNEG"), itemVO.asBigDecimal("SEQUENCIA"), diferenca);

                                        if ("A".equals(procedimentoDeCorte.getText())) {
                                            atualizarTotalNota = true;
                                        }

                                    } else {
                                        if (info.qtdConf.compareTo(BigDecimal.ZERO) == 0) {
                                            if ("A".equals(procedimentoDeCorte.getText())) {
                                                ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                                                itemEntity.remove();
                                                atualizarTotalNota = true;
                                            } else {
                                                itemVO.setProperty("QTDCONFERIDA", itemVO.asBigDecimal("QTDNEG"));
                                                itemEntity.setValueObject((EntityVO) itemVO);
                                            }
                                        } else {
                                            throw (IllegalStateException) SKError.registry(
                                                    TSLevel.ERROR,
                                                    "CORE_E01294",
                                                    new IllegalStateException("Config. da conferencia não permite corte parcial de itens." +
                                                            " (Nro. único: " + itemVO.asInt("NUNOTA") + ", Produto: " + itemVO.asInt("CODPROD"))
                                            );
                                        }
                                    }
                                }
                            }
                        }

                        // Shortfalls never reach the surplus handling below.
                        continue;
                    }

                    // Past this point the product was conferred above the order.
                    if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.PEDIDO_COMPLEMENTAR) {
                        if ("V-P".indexOf(topVO.asString("TIPMOV")) > -1) {
                            throw (Exception) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01290",
                                    new Exception("Não é possível gerar Pedido Complementar para documentos de Venda.")
                            );
                        }

                        // Verifica se já existe um pedido complementar.
                        if (getPedidoComplementar().compareTo(BigDecimal.ZERO) != 0) {
                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01291",
                                    new IllegalStateException("Pedido complementar " + getPedidoComplementar() + " encontrado." +
                                            " É necessário excluí-lo antes de gerar um novo.")
                            );
                        }
                    }

                    Iterator ite = itens.iterator();
                    // The product was conferred but has no matching item. ATUALIZA_QTD cannot grow
                    // a missing item, so that case fails. Otherwise a new complementary item is
                    // built from the product's default unit.
                    if (!ite.hasNext()) {
                        DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                "Produto",
                                new Object[]{info.codProd}
                        );

                        if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.ATUALIZA_QTD) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("O produto \"");
                            buf.append(info.codProd).append(" - ").append(produtoVO.asString("DESCRPROD"));

                            // The lot is shown in the message only when the trimmed control is not
                            // blank.
                            if (!" ".equals(ComercialUtils.trimControleEstoque(info.controle))) {
                                buf.append(" (controle: ").append(info.controle).append(")");
                            }
                            buf.append("\" não consta no documento conferido." +
                                    " Não é possível aumentar sua quantidade.");

                            throw (IllegalStateException) SKError.registry(
                                    TSLevel.ERROR,
                                    "CORE_E01293",
                                    new IllegalStateException(buf.toString())
                            );

                        } else {
                            // Inclui um item no Pedido Complementar.
                            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

                            inicializaItemNota(itemVO);
                            itemVO.setProperty("CODPROD", info.codProd);
                            itemVO.setProperty("CONTROLE", info.controle);
                            itemVO.setProperty("CODEMP", cabVO.asBigDecimal("CODEMP"));
                            // Example: ordered 0, conferred 3 gives a difference of -3 and QTDNEG
                            // 3.
                            itemVO.setProperty("QTDNEG", diferenca.abs());
                            itemVO.setProperty("CODVOL", produtoVO.asString("CODVOL"));

                            itensPedidoComplementar.add(itemVO);
                            continue;
                        }
                    }

                    ite = itens.iterator();
                    while (ite.hasNext()) {
                        PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        if (procedimentoDeAjusteMaior == ProcedimentoAjusteMaior.ATUALIZA_QTD) {
                            //Atuliza qtd do item e total da nota.
                            if ("L".equals(cabVO.asString("STATUSNOTA"))) {
                                ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", true, false);
                            }

                            // Only the first matching item grows, and the break below ends the
                            // loop. Example: QTDNEG 10 with a difference of -2 becomes 12.
                            itemVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG").add(diferenca.abs()));

                            // Transient properties must be accepted before the __FLUXO_CONFERENCIA
                            // flag can be set on the VO.
                            itemVO.setAceptTransientProperties(true);
                            itemVO.setProperty("__FLUXO_CONFERENCIA", Boolean.TRUE);

                            // The order matters: load the note, recalculate values for the new
                            // QTDNEG, compute taxes, then update with the signed (negative)
                            // difference.
                            corteParcialHelper.centralItemNotaInst.inicializaNota(itemVO.asBigDecimalOrZero("NUNOTA"));
                            corteParcialHelper.centralItemNotaInst.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));

                            corteParcialHelper.impostoHelper.calcularImpostosItem((ItemNotaVO) itemVO.wrapInterface(ItemNotaVO.class), itemVO.asBigDecimal("CODPROD"));
                            corteParcialHelper.centralItemNotaInst.atualizarVar(cabVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), diferenca.doubleValue());

                            ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
                            contaFlex.setCabecalhoNota(itemVO.asDymamicVO("CabecalhoNota"));
                            contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));

                            // The previous surcharge/discount is read after recalculation and
                            // before the flex account adjusts it.
                            double vlrAcresDescAnt = itemVO.asDouble("VLRACRESCDESC");

                            contaFlex.calculaVlrAcresDesconto(itemVO, vlrAcresDescAnt);

                            itemEntity.setValueObject((EntityVO) itemVO);
                            atualizarTotalNota = true;

                            break;
                        } else {
                            // Inclui um item no Pedido Complementar.
                            DynamicVO cloneItemVO = itemVO.buildClone();

                            DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                                    "Produto",
                                    new Object[]{info.codProd}
                            );

                            // This is checked for each item. A lot-controlled product cannot go to
                            // a complementary order while lots are ignored.
                            if ("S".equals(configConferenciaVO.asString("IGNORACONTROLELOTE")) && produtoControladoPorLote) {
                                throw (Exception) SKError.registry(
                                        TSLevel.ERROR,
                                        "CORE_E01292",
                                        new Exception("Falha ao gerar pedido complementar.\nPara gerar um pedido complementar contendo um produto" +
                                                " que seja controlado por lote, a opção 'Ignorar controle do tipo lote' na tela" +
                                                " Configuração de Conferência deve estar desmarcada.")
                                );
                            }

                            cloneItemVO.setProperty("QTDNEG", diferenca.abs());
                            cloneItemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                            cloneItemVO.setProperty("QTDENTREGUE", BigDecimal.ZERO);
                            cloneItemVO.setProperty("CODVOL", info.codVolConf);

                            // When the counted unit differs from the product's standard unit, the
                            // clone's quantity is converted to that alternative unit.
                            if (!info.codVolConf.equals(produtoVO.asString("CODVOL"))) {
                                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(cloneItemVO, -1);
                            }

                            itensPedidoComplementar.add(cloneItemVO);
                        }
                    }
                }
            }


            // When any release is pending, this returns right away with status "C". It skips the
            // status and total updates, and the collected return and complementary items are
            // dropped.
            if (qtdLiberacoesSolicitadas > 0) {
                // Caso haja pelo menos uma liberação pedente, não segue coma a confirmação.
                mensagem = "Aguardando liberação para corte/divergência.";
                atualizarStatusConferencia("C", false);
                return mensagem;
            } else if (procedimentoDeCorte != ProcedimentoCorte.GERAR_DEVOLUCAO) {
                // The list is re-fetched after the adjustments. Empty means the conferência is OK,
                // anything left gives status "D".
                lista = getListaProdutosDivergentes(jdbc, false);
                boolean confOK = lista.isEmpty();
                if (confOK) {
                    gerarHistoricoCorte();
                    // Status "Z" is used only when FORMACAOVOLUMES is "D" and reprocessing happens
                    // outside the conferência.
                    if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES")) && reprocessaForaConferencia) {
                        atualizarStatusConferencia("Z", false);
                    } else {
                        atualizarStatusConferencia("F", true);
                    }
                } else {
                    atualizarStatusConferencia("D", true);
                }

                //Atualiza o total da nota
                if (atualizarTotalNota) {
                    // The session property is set before totalizing the note.
                    JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
                    BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
                    ImpostosHelpper impHelper = new ImpostosHelpper();
                    impHelper.totalizarNota(nuNota);
                    impHelper.salvarNota();

                    // This local TipoOperacao comes from the header. Financials are redone only
                    // when ATUALFIN is not the no-update value.
                    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

                    if (topVO != null && topVO.asBigDecimalOrZero("ATUALFIN").compareTo(FinanceiroUtils.TOP_NAO_ATUALIZA_FINANCEIRO) != 0) {
                        CentralFinanceiro financeiro = new CentralFinanceiro();
                        financeiro.inicializaNota(nuNota);
                        financeiro.refazerFinanceiro();
                    }

                }
            }

            // Runs after the status update, and also when GERAR_DEVOLUCAO is configured.
            if (itensNotaDevolucao.size() > 0) {
                // Gera uma Nota de Devolução com a quantidade pendente de entrega.
                geraNotaDevolucao(itensNotaDevolucao);
            }

            if (itensPedidoComplementar.size() > 0) {
                // Gera um Pedido Complementar com a quantidade adicional conferida.
                geraPedidoComplementar(itensPedidoComplementar);
            }

            // Null unless a release was pending.
            return mensagem;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
