package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
    private Collection<BigDecimal> notasFaturadas;
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabFaturamentoParceiroVO;
    private DynamicVO cabOrigemVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean agrupaTipNegoc;
    private boolean faturaPeloEstWMS;
    private boolean paramCACAgrupaTipNegoc;
    private boolean paramCAFAgrupaTipNegoc;
    private boolean paramDescIndenizacao;
    private boolean paramDevQTipVenda;
    private boolean paramSTEmbut;
    private boolean paramZeraQtdConf;
    private Map<String, Object> valoresMandatoriosFaturamento;

    /**
     * Checks that the origin header and the destination TOP are compatible in how they move stock
     * and finance, and throws a registered error on the first conflict. Returns "S" only when the
     * origin reserved stock (ATUALEST "R" with VALEST "S"), otherwise "N".
     */
    public String validarAtualizacaoFinanceira(DynamicVO tipMovFaturaVO, DynamicVO cabOrigemVO, String tipMovCabOrigem) throws Exception {
        String estoqueReservado = "N";
        int estoqueOrigem = 0;
        int estoqueFatura;
        // Destination stock direction: "B" is -1, "R" or "E" is +1, anything else is 0.
        if ("B".equals(tipMovFaturaVO.asString("ATUALEST")))
            estoqueFatura = -1;
        else if ("R".equals(tipMovFaturaVO.asString("ATUALEST")) || "E".equals(tipMovFaturaVO.asString("ATUALEST")))
            estoqueFatura = 1;
        else
            estoqueFatura = 0;
        // For the origin, "R" never sets a direction; it only marks the reservation, so a
        // reserving origin keeps estoqueOrigem at 0.
        if ("B".equals(cabOrigemVO.asString("ATUALEST"))) {
            estoqueOrigem = -1;
        } else if ("R".equals(cabOrigemVO.asString("ATUALEST")) && "S".equals(cabOrigemVO.asString("VALEST"))) {
            estoqueReservado = "S";
        } else if ("E".equals(cabOrigemVO.asString("ATUALEST"))) {
            estoqueOrigem = 1;
        }
        String finAtuOrigem;
        // The origin counts as having provisioned finance only when ATUALFIN is non-zero and
        // TIPATUALFIN is "P".
        if (cabOrigemVO.asInt("ATUALFIN") == 0 || !"P".equals(cabOrigemVO.asString("TIPATUALFIN")))
            finAtuOrigem = "N";
        else
            finAtuOrigem = "S";
        boolean validarArmGerais = false;
        // When the origin provisioned, the destination may neither provision itself (unless it is
        // a "P" movement) nor skip finance (unless it is a "D" movement).
        if ("S".equals(finAtuOrigem) && !"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && isValidarAtualizacaoFinanceiro(cabOrigemVO, tipMovFaturaVO))
            if ("P".equals(tipMovFaturaVO.asString("TIPATUALFIN")) && !"P".equals(tipMovFaturaVO.asString("TIPMOV"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04609", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino não pode provisionar."));
            } else if (tipMovFaturaVO.asInt("ATUALFIN") == 0 && !"D".equals(tipMovFaturaVO.asString("TIPMOV"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04608", new Exception("O Pedido/Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
            }
        if ("P".equals(tipMovCabOrigem) && estoqueOrigem == 1 && estoqueFatura == -1) {
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && tipMovFaturaVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
        } else if ("P-O".indexOf(tipMovCabOrigem) > -1) {
            // Both sides moving stock must move it in opposite directions: origin +1 with
            // destination -1 passes, while +1 with +1 fails.
            if ("N".equals(estoqueReservado) && estoqueOrigem != 0 && estoqueFatura != 0 && estoqueOrigem != estoqueFatura * -1)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04614", new Exception("A TOP de origem já atualizou estoque, a TOP de destino não pode atualizar."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0 && cabOrigemVO.asInt("ATUALFIN") == tipMovFaturaVO.asInt("ATUALFIN"))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
            if (!"N".equals(tipMovFaturaVO.asString("UTILIZAWMS")) && !"N".equals(cabOrigemVO.asString("UTILIZAWMS")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04615", new Exception("A TOP de origem utiliza WMS, a TOP de destino não pode utilizar."));
        } else if ("V".equals(tipMovFaturaVO.asString("TIPMOV")) && "V".equals(cabOrigemVO.asString("TIPMOV"))) {
            // Same non-zero stock direction on both sides is allowed only for a complement TOP.
            if (estoqueOrigem == estoqueFatura && estoqueOrigem != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
            if ("S".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") == 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04612", new Exception("A Nota de origem provisionou financeiro, a TOP de destino tem que atualizar o financeiro."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(finAtuOrigem) && tipMovFaturaVO.asInt("ATUALFIN") != 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04613", new Exception("A TOP de origem atualizou o financeiro, a TOP de destino não pode atualizar."));
        } else if (!validarArmGerais) {
            if (estoqueOrigem == estoqueFatura && estoqueOrigem != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04610", new Exception("A atualização de estoque deve ser diferente entre a TOP de origem e a TOP de destino."));
            if (!"S".equals(tipMovFaturaVO.asString("TEMFINORIGEM")) && cabOrigemVO.asInt("ATUALFIN") == tipMovFaturaVO.asInt("ATUALFIN") && cabOrigemVO.asInt("ATUALFIN") != 0 && "N".equals(tipMovFaturaVO.asString("COMPLEMENTO")))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04611", new Exception("A atualização do financeiro deve ser diferente entre a TOP de origem e a TOP de destino."));
        }
        return estoqueReservado;
    }

    /**
     * A later call with the same field name replaces the earlier value.
     */
    public void addValorMandatorioFaturamento(String nomeCampo, Object valorCampo) {
        this.valoresMandatoriosFaturamento.put(nomeCampo, valorCampo);
    }

    public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        // The origin header must be open before fatura2, which reads cabOrigemVO for the WMS
        // check.
        abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());
        return fatura2(Arrays.asList(new BigDecimal[]{nuNota}), null, jdbc);
    }

    public Set<BigDecimal> fatura2(Collection<BigDecimal> nota, BigDecimal nuNotaOrig, JdbcWrapper wrapper) throws Exception {
        // Only the field is emptied here; the set declared below shadows it, and that local set is
        // the one filled and returned.
        notasFaturadas.clear();

        Set<BigDecimal> notasFaturadas = new LinkedHashSet<BigDecimal>();

        // Pending approvals are checked for every note before the wrapper is checked or a session
        // is opened.
        for (BigDecimal nuNota : nota) {
            // --------------- VALIDAR LIBERAÇÕES
            LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
        }

        if (wrapper == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04616", new IllegalArgumentException("Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado."));
        }
        this.jdbcWrapper = wrapper;
        jdbcWrapper.openSession();
        if (cfg.isFaturarDestinatario() && this.paramDescIndenizacao)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04617", new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização."));
        if (cfg.isFaturarDestinatario() && this.paramSTEmbut)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04618", new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida."));

        // Overwrites the flag, so abreCabecalhoNotaOrigem in fatura1 saw the value from before
        // this line.
        cfg.setUmaNotaPorPedido(cfg.isUmaNota());
        this.faturaPeloEstWMS = false;
        // The WMS checks are skipped when the session marks a receipt return (absent property
        // counts as false) or the origin TOP has UTILIZAWMS "N".
        if (!((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.valueOf(false))).booleanValue() &&
                !"N".equals(this.cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {
            try {
                WmsHelper.CacheCenter.registryInstance(this.dwfEntityFacade);
                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(wrapper);

                for (Iterator<?> ite = nota.iterator(); ite.hasNext(); ) {
                    BigDecimal nuNotaWms = (BigDecimal) ite.next();
                    DynamicVO cabWmsVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaWms);

                    if (WmsHelper.notaUsaWMS(cabWmsVO)) {
                        WmsHelper.validaSituacaoWMS(nuNotaWms, cfg.getTipMov(), cabWmsVO.asString("TipoOperacao.TIPATUALWMS"), wrapper);
                    }
                    if ("S".equals(cabWmsVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS")) && "B".equals(cabWmsVO.asString("TipoOperacao.TIPATUALWMS"))) {
                        WmsHelper.validarFaturamentoWMS(nuNotaWms, wrapper);
                    }
                    // Becomes true as soon as at least one note is visited, whether or not that
                    // note uses WMS.
                    this.faturaPeloEstWMS = true;
                }
            } finally {
                // Runs even when a validation throws, so the cache does not keep this wrapper
                // registered.
                WmsHelper.CacheCenter.unregistry();
            }
        }
        configurarFaturamentoPelaConferencia(nota);

        if (cfg.isFaturarTransbordo() || cfg.isUmaNotaPorPedido()) {
            Set<BigDecimal> set = new LinkedHashSet<BigDecimal>(faturaNormal(nota, nuNotaOrig));
            notasFaturadas.addAll(set);

        } else {
            // One invoice run per partner row returned by the grouped query below.
            cfg.setFaturarPorParceiro(true);

            NativeSql queParceiros = new NativeSql(wrapper);
            queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");
            inserirFrom(queParceiros);

            // One placeholder per note, bound in iteration order; three notes give "WHERE
            // CAB.NUNOTA IN( ?,?,? )".
            StringBuffer where = new StringBuffer();
            where.append("WHERE CAB.NUNOTA IN( ");

            for(Iterator<?> ite = nota.iterator(); ite.hasNext();) {
                BigDecimal nuNotaParam = (BigDecimal)ite.next();
                where.append('?');
                queParceiros.addParameter(nuNotaParam);

                if(ite.hasNext()) where.append(',');
            }

            where.append(" )");
            // The loaded SQL carries this marker comment where the filter goes.
            StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

            // Whether the sale type is grouped depends on the parameter matching the destination
            // movement type.
            if ((this.paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest())))
                || (this.paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
                || (this.paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))) {
                this.agrupaTipNegoc = true;
                // With CODTIPVENDA out of the GROUP BY, it must be aggregated, and partner notes
                // with different sale types fall into one row.
                StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
            } else {
                this.agrupaTipNegoc = false;
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
            }
            // Runs after the base GROUP BY is appended, so any extra columns follow CAB.CODPARC.
            inserirGroupBy(queParceiros);
            ResultSet cliParceiros = queParceiros.executeQuery();
            while(cliParceiros.next()) {
                BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");
                // Assigned before the calls below run for this row.
                this.cabFaturamentoParceiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaParc });

                carregarDadosFaturamentoEnderecoEntrega();
                // Reopens the origin header per row, so cabOrigemVO ends as the last partner's
                // header.
                abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
                // Every row passes the whole note collection, and the original note number is not
                // forwarded here.
                Set<BigDecimal> set = new LinkedHashSet<BigDecimal>(faturaNormal(nota, null));
                notasFaturadas.addAll(set);
            }
        }

        // After invoicing, the source items are adjusted; only items with a change are written
        // back.
        for (Object el : nota) {
            BigDecimal nuNotaSelecao = (BigDecimal) el;
            Collection<?> itensNota =
                    this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNotaSelecao}));

            for (Iterator<?> ite = itensNota.iterator(); ite.hasNext(); ) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) ite.next();
                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                boolean changed = false;

                // "N-E" is a substring test, so FATURAR "N" or "E" matches.
                if (cfg.isUmaNota() && !cfg.isConfirmarNota() &&
                        "S".equals(itemVO.asString("PENDENTE")) && itemVO.asInt("QTDCONFERIDA") > 0 && "N-E".indexOf(itemVO.asString("FATURAR")) > -1) {
                    itemVO.setProperty("PENDENTE", "N");
                    changed = true;
                }
                if (this.paramZeraQtdConf && itemVO.asDouble("QTDCONFERIDA") != 0.0D) {
                    itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                    changed = true;
                }
                // cabOrigemVO here is the header opened last, which on the per-partner path is the
                // last partner's.
                if (!cfg.isDeixarItemPendente() && "S".equals(this.cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
                    itemVO.setProperty("PENDENTE", "N");
                    changed = true;
                }
                if (changed) {
                    EntityVO itemeEntityVO = (EntityVO) itemVO;
                    itemNotaEntity.setValueObject(itemeEntityVO);
                }
            }
        }
        return notasFaturadas;
    }

    public Collection<BigDecimal> faturar(Collection<BigDecimal> nota, JdbcWrapper wrapper) throws Exception {
        return faturar(nota, null, wrapper);
    }

    public Collection<BigDecimal> faturar(Collection<BigDecimal> nota, BigDecimal nuNotaOrig, JdbcWrapper wrapper) throws Exception {
        return faturar(nota, null, nuNotaOrig, wrapper);
    }
}
