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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class CentralFaturamento {

	private Collection<BigDecimal> notasFaturadas;
    
    private ConfiguracaoFaturamento cfg;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    /** Cabecalho de faturamento, quando o faturamento for realizado por parceiro, tipo de negociação, etc. */
    private DynamicVO cabFaturamentoParceiroVO;

    /** Cabecalho de origem sendo faturado. */
    private DynamicVO cabOrigemVO;


    private JdbcWrapper jdbcWrapper;
    
    /** Indica se a nota utilizará apenas uma agrupada utilizando o tipo de negociação */
    private boolean agrupaTipNegoc;

    private boolean faturaPeloEstWMS;

    private boolean paramCACAgrupaTipNegoc;
    private boolean paramCAFAgrupaTipNegoc;
    private boolean paramDescIndenizacao;
    private boolean paramDevQTipVenda;
    private boolean paramSTEmbut;
    private boolean paramZeraQtdConf;

    /**
     * Abre o cabeçalho da nota de origem e fatura essa única nota.
     * 
     * @param nuNota
     *            nota a ser faturada.
     * @param jdbcWrapper
     *            conexão c/banco usada no faturamento.
     * @return os NUNOTA das notas geradas/atualizadas.
     * @throws Exception
     */
    public Set<BigDecimal> fatura1(BigDecimal nuNota, JdbcWrapper jdbcWrapper) throws Exception {
        abreCabecalhoNotaOrigem(nuNota, !cfg.isUmaNotaPorPedido());
        return fatura2(Arrays.asList(new BigDecimal[] {nuNota}), null, jdbcWrapper);
    }

    /**
     * Fatura as notas selecionadas, por parceiro ou de forma normal conforme a configuração, e ajusta os itens das
     * notas selecionadas ao final.
     * 
     * @param notasSelecao
     *            Coleção de <code>NUNOTA</code> que serão faturadas.
     * @param nuNotaOrigem
     *            nota de origem repassada ao faturamento normal.
     * @param jdbcWrapper
     *            conexão c/banco usada no faturamento; obrigatória.
     * @return os NUNOTA das notas geradas/atualizadas.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public Set<BigDecimal> fatura2(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper)
        throws Exception {

        // Results from a previous call are discarded, so notasFaturadas only reflects the current
        // invoicing run.
        this.notasFaturadas.clear();
        
        Set<BigDecimal> setNunota = new LinkedHashSet<BigDecimal>();
        
        for (BigDecimal nuNota : notasSelecao) {
            // Pending approvals are checked for every selected note before the connection is
            // validated or its session opened; one pending note aborts the whole selection.
            LiberacaoAlcadaHelper.validarLiberacoesPendentes(nuNota);
        }

        if (jdbcWrapper == null) {
            throw new java.lang.IllegalArgumentException(
                "Erro interno " + CentralFaturamento.class.getName() + ": JdbcWrapper não informado.");
        }

        this.jdbcWrapper = jdbcWrapper;
        this.jdbcWrapper.openSession();

        if (cfg.isFaturarDestinatario() && paramDescIndenizacao) {
            throw new Exception("Faturamento p/Destinatário não pode ser usado com Desconto por Indenização.");
        }

        if (cfg.isFaturarDestinatario() && paramSTEmbut) {
            throw new Exception("Faturamento p/Destinatário não pode ser usado com S.T.Embutida.");
        }

        // This overwrites the flag from isUmaNota(), so fatura1 opens the origin header with the
        // value held before this line.
        cfg.setUmaNotaPorPedido(cfg.isUmaNota());

        faturaPeloEstWMS = false;
        // Reads cabOrigemVO, so the origin header must already be loaded before fatura2 is called
        // directly. WMS checks are skipped for WMS-driven return receipts and when the origin
        // operation type disables WMS.
        if (!(Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.faturamento.devolucao.recebimento", Boolean.FALSE) &&
            !"N".equals(cabOrigemVO.asString("TipoOperacao.UTILIZAWMS"))) {

            try {
                WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
                WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);

                Iterator<BigDecimal> ite = notasSelecao.iterator();
                while (ite.hasNext()) {
                    BigDecimal nuNota = (BigDecimal) ite.next();

                    DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

                    if (WmsHelper.notaUsaWMS(cabVO)) {
                        WmsHelper.validaSituacaoWMS(nuNota, cfg.getTipMov(), cabVO.asString("TipoOperacao.TIPATUALWMS"),
                            jdbcWrapper);
                    }

                    if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS")) &&
                        "B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {

                        WmsHelper.validarFaturamentoWMS(nuNota, jdbcWrapper);
                    }

                    // Set for every note once this block runs, whether or not that note uses WMS;
                    // an empty selection leaves it false.
                    faturaPeloEstWMS = true;
                }

            } finally {
                // Runs even when a validation throws, so the cache never keeps this connection
                // after the loop.
                WmsHelper.CacheCenter.unregistry();
            }

        }

        // FATURAR PARCEIROS
        configurarFaturamentoPelaConferencia(notasSelecao);
        // Per-partner invoicing applies only when neither transshipment nor one note per order is
        // requested.
        if (!cfg.isFaturarTransbordo() && !cfg.isUmaNotaPorPedido()) {
            cfg.setFaturarPorParceiro(true);

            NativeSql queParceiros = new NativeSql(jdbcWrapper);
            queParceiros.loadSql(CentralFaturamento.class, "queParceiros.sql");
            inserirFrom(queParceiros);

            StringBuffer where = new StringBuffer();
            where.append("WHERE CAB.NUNOTA IN( ");
            Iterator<BigDecimal> ite = notasSelecao.iterator();
            while (ite.hasNext()) {
                BigDecimal nuNotaParam = (BigDecimal) ite.next();
                where.append('?');
                queParceiros.addParameter(nuNotaParam);
                if (ite.hasNext()) {
                    where.append(',');
                }
            }
            where.append(" )");

            // The loaded SQL must contain this marker, or the filter is not applied.
            StringUtils.replaceString("/*WHERE INCLUIDO NO FONTE*/", where.toString(), queParceiros.getSqlBuf(), false);

            // Agrupa também os tipos de negociação conforme os parâmetros e o tipo de movimento da nota destino.
            if ((paramDevQTipVenda && ("D".equals(cfg.getTipMovDest()) || "E".equals(cfg.getTipMovDest())))
                || (paramCACAgrupaTipNegoc && ("P".equals(cfg.getTipMovDest()) || "V".equals(cfg.getTipMovDest())))
                || (paramCAFAgrupaTipNegoc && ("O".equals(cfg.getTipMovDest()) || "C".equals(cfg.getTipMovDest())))
            ) {
                this.agrupaTipNegoc = true;
                // Wrapping CODTIPVENDA in MIN keeps the select list valid once CODTIPVENDA leaves
                // the GROUP BY; each partner then gets one note carrying the smallest payment
                // type.
                StringUtils.replaceString(", CAB.CODTIPVENDA", ", MIN(CAB.CODTIPVENDA) AS CODTIPVENDA ", queParceiros.getSqlBuf(), true);

                // Agrupa apenas por parceiro, juntando os tipos de venda.
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC");
            } else {
                this.agrupaTipNegoc = false;
                queParceiros.getSqlBuf().append("GROUP BY CAB.CODPARC, CAB.CODTIPVENDA");
            }

            // Runs after the base GROUP BY is appended, so any extra columns follow CODPARC (and
            // CODTIPVENDA).
            inserirGroupBy(queParceiros);

            ResultSet cliParceiros = queParceiros.executeQuery();

            while (cliParceiros.next()) {
                BigDecimal nuNotaParc = cliParceiros.getBigDecimal("NUNOTA");

                // Each grouped row yields one note number whose header drives that partner's
                // invoice.
                cabFaturamentoParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaParc});
                carregarDadosFaturamentoEnderecoEntrega();

                abreCabecalhoNotaOrigem(nuNotaParc, !cfg.isUmaNotaPorPedido());
                                
                // The full selection is passed for each partner row, with no origin note; the set
                // drops note numbers returned twice.
                setNunota.addAll(faturaNormal(notasSelecao,null));
            	
            }
        } else {
        	
        	// Only this path forwards the caller's origin note.
        	setNunota.addAll(faturaNormal(notasSelecao,nuNotaOrigem));
        	
        }

        // Ajustes nos itens das notas selecionadas.
        for (BigDecimal nuNotaSelecao : notasSelecao) {
            Collection<?> itensNota = dwfEntityFacade.findByDynamicFinder(
                new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {nuNotaSelecao}));

            Iterator<?> ite = itensNota.iterator();
            while (ite.hasNext()) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) ite.next();

                DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
                boolean alterou = false;

                // indexOf matches any substring of "N-E", so FATURAR "N" or "E" qualifies. This
                // reads QTDCONFERIDA before the next step can zero it.
                if (cfg.isUmaNota() && !cfg.isConfirmarNota() && "S".equals(itemVO.asString("PENDENTE")) && itemVO.asInt("QTDCONFERIDA") > 0 && "N-E".indexOf(itemVO.asString("FATURAR")) > -1) {
                        itemVO.setProperty("PENDENTE", "N");
                        alterou = true;
                }

                if (paramZeraQtdConf
                        && itemVO.asDouble("QTDCONFERIDA") != 0d) {
                    itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
                    alterou = true;
                }

                // Uses the origin header as it stands after invoicing; this can clear PENDENTE
                // even when the earlier rule did not.
                if (!cfg.isDeixarItemPendente() &&
                        "S".equals(cabOrigemVO.asString("TipoOperacao.MARCARNAOPENDENTE"))) {
                    itemVO.setProperty("PENDENTE", "N");
                    alterou = true;
                }

                // Items are written back only when a rule changed them.
                if (alterou) {
                    itemNotaEntity.setValueObject((EntityVO) itemVO);
                }

            }

        }
    	  
      
        // Insertion order is kept, so numbers come back in the order they were first produced.
        return setNunota;
        
    }

    /**
     * Fatura as notas selecionadas sem nota de origem.
     * @param notasSelecao
     * @param jdbcWrapper
     */
    public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, JdbcWrapper jdbcWrapper) throws Exception{
    		
    	return faturar(notasSelecao,null,jdbcWrapper);
    	
    }    
    
    public Collection<BigDecimal> faturar(Collection<BigDecimal> notasSelecao, BigDecimal nuNotaOrigem, JdbcWrapper jdbcWrapper)  throws Exception{
    	
    	return faturar(notasSelecao,null,nuNotaOrigem,jdbcWrapper);
    }
    
}
