package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Helper for the conference of a note: status changes, cut history, volume count, and the lists of
 * conferred and divergent products. cabVO and configConferenciaVO are read without null checks,
 * except in getLotesDisponiveis.
 */
public class ConferenciaHelper {

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private DynamicVO configConferenciaVO;

    private DynamicVO cabVO;

    private boolean usaLiberacaoLimites;



    /**
     * One lot of a product with the surplus conferred on it, as built by getLotesDisponiveis.
     */
    public static class LoteConferencia {

        private String lote;
        private BigDecimal codProd;
        private BigDecimal qtd;

        public String getLote() {
            return lote;
        }

        public void setLote(String lote) {
            this.lote = lote;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    /**
     * Totals for one product and control pair, summed over all rows of the conference query.
     */
    public static class InfoProdutoConferencia {
        public BigDecimal codProd;
        public BigDecimal qtdConf;
        public BigDecimal qtdPedido;
        public BigDecimal minseq;
        public String codVol;
        public String codVolConf;
        /**
         * Controle informado depois da conversão. "" bem branco para caso não possua controle.
         */
        public String controle;
        public String referencia;
        public String refForn;
        public String descricaoProduto;
        public String complementoDescricao;
        public String tipControle;
        /**
         * Set on both a lot entry and the product's no-lot entry when surplus from the lot was
         * moved onto the no-lot entry.
         */
        public boolean usouLoteGenerico;
        public BigDecimal codUma;
        public String marca;
        public BigDecimal decQtd;
        public BigDecimal codGrupoProd;
        public String descrGrupoProd;

        public String toString() {

            return "\n-------\nCODPROD: " + codProd + "\nQTDCONFERIDA: " + qtdConf + "\nQTDPEDIDO: " + qtdPedido + "\nCONTROLE: " + controle
                    + "\nUSOULTGENERICO: " + usouLoteGenerico + "\nCODUMA: " + codUma + "\n-------\n";
        }
    }

    /**
     * One registered product outside the order, unique per NUCONF and SEQUENCIA.
     */
    public static class ProdutoDivergente {
        public BigDecimal codProd;
        public BigDecimal nuConf;
        public BigDecimal sequencia;
        public String codVol;
        /**
         * Controle informado depois da conversão. "" bem branco para caso não possua controle.
         */
        public String controle;
        public String descrprod;

        public String toString() {
            return "\n-------\nCODPROD: " + codProd + "\nCODVOL: " + codVol + "\nNUCONF: " + nuConf + "\nSEQUENCIA: " + sequencia
                    + "\nCONTROLE: " + controle + "\nDESCRPROD: " + descrprod + "\n-------\n";
        }
    }



    /**
     * Saves the new status on the current conference header. When finalizing with limit releases
     * in use and LIBCORTE "E", pending event 64 releases of this conference are removed. Status
     * "F" also copies cut history to the note items and, with FORMACAOVOLUMES "D", recounts
     * volumes.
     */
    public void atualizarStatusConferencia(String status, boolean finalizar)
            throws Exception {
        PersistentLocalEntity conferenciaEntity = dwfEntityFacade
                .findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{cabVO.asBigDecimal("NUCONFATUAL")});
        DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();
        conferenciaVO.setProperty("STATUS", status);

        if (finalizar && usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {

            // Remove as liberações pendentes do evento 64 desta conferência
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 AND this.DHLIB IS NULL ");
            // TIPOLIBERACAO "D" matches the releases by TGFCOI2, any other value by TGFCON2. Only
            // releases whose DHLIB is still null are removed.
            if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
                finder.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), "TGFCOI2"});
                dwfEntityFacade.removeByCriteria(finder);
            } else {
                finder.setFinderArguments(new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), "TGFCON2"});
                dwfEntityFacade.removeByCriteria(finder);
            }
        }

        conferenciaEntity.setValueObject((EntityVO) conferenciaVO);
        if ("F".equals(status)) {
            atualizaCorteItens();

            if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
                atualizarQtdVolumesDetalhada(cabVO.asBigDecimal("NUCONFATUAL"));
            }
        }
    }

    /**
     * Sets QTDVOL to the number of TGFVCF rows of the conference, on both the conference header
     * and its origin note (NUNOTAORIG). With no rows the count is zero. Opens its own session,
     * which is closed in finally even on failure.
     */
    public static void atualizarQtdVolumesDetalhada(BigDecimal nuConf)
            throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            BigDecimal qtdVolumes = BigDecimal.ZERO;

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TGFVCF WHERE NUCONF = ?");
            sql.addParameter(nuConf);
            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                qtdVolumes = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
            }

            PersistentLocalEntity conferenciaEntity = dwfEntityFacade
                    .findEntityByPrimaryKey("CabecalhoConferencia", new Object[]{nuConf});

            DynamicVO conferenciaVO = (DynamicVO) conferenciaEntity.getValueObject();

            conferenciaVO.setProperty("QTDVOL", qtdVolumes);
            conferenciaEntity.setValueObject((EntityVO) conferenciaVO);

            PersistentLocalEntity cabecalhoNotaEntity = dwfEntityFacade
                    .findEntityByPrimaryKey("CabecalhoNota", new Object[]{conferenciaVO.asBigDecimal("NUNOTAORIG")});

            DynamicVO cabVO = (DynamicVO) cabecalhoNotaEntity.getValueObject();

            cabVO.setProperty("QTDVOL", qtdVolumes);
            // The flag is put in the Jape session just before the note is saved, and nothing here
            // removes it afterwards.
            JapeSession.putProperty("CabecalhoNota.ignorar.atualizacao.codusu.dhalter", Boolean.TRUE);
            cabecalhoNotaEntity.setValueObject((EntityVO) cabVO);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Grava no histórico de corte da conferência atual a quantidade conferida de cada item da nota,
     * criando o registro quando ele ainda não existe.
     *
     * @throws Exception
     */
    private void gerarHistoricoCorte()
            throws Exception {
        // Only real items (SEQUENCIA > 0) with something conferred get a record. Items with zero
        // conferred leave any older record untouched.
        Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.QTDCONFERIDA > 0",
                new Object[]{cabVO.asBigDecimal("NUNOTA")}));

        for (Iterator ite = itens.iterator(); ite.hasNext(); ) {
            DynamicVO itemVO = (DynamicVO) ite.next();

            DynamicVO historicoCorteVO = null;
            PersistentLocalEntity historicoCorteEntity = null;

            try {
                historicoCorteEntity = dwfEntityFacade.findEntityByPrimaryKey("HistoricoCorte",
                        new Object[]{cabVO.asBigDecimal("NUCONFATUAL"), itemVO.asBigDecimal("SEQUENCIA")});
                historicoCorteVO = (DynamicVO) historicoCorteEntity.getValueObject();
            } catch (FinderException fe) {
                historicoCorteVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCorte");
                historicoCorteVO.setProperty("NUCONF", this.cabVO.asBigDecimal("NUCONFATUAL"));
                historicoCorteVO.setProperty("SEQNOTA", itemVO.asBigDecimal("SEQUENCIA"));
            }

            // QTDCORTE is overwritten with the current conferred quantity, not added to.
            historicoCorteVO.setProperty("QTDCORTE", itemVO.asBigDecimal("QTDCONFERIDA"));
            if (historicoCorteEntity == null) {
                this.dwfEntityFacade.createEntity("HistoricoCorte", (EntityVO) historicoCorteVO);
            } else {
                historicoCorteEntity.setValueObject((EntityVO) historicoCorteVO);
            }
        }
    }


    /**
     * Copia a quantidade do histórico de corte da conferência atual para a quantidade conferida dos itens
     * da nota que ainda não possuem quantidade conferida.
     *
     * @return true se a conferência possui algum registro de corte.
     * @throws Exception
     */
    public boolean atualizaCorteItens()
            throws Exception {
        Collection cortes = this.dwfEntityFacade
                .findByDynamicFinderAsVO(
                        new FinderWrapper("HistoricoCorte", "this.NUCONF = ?",
                                new Object[]{this.cabVO.asBigDecimal("NUCONFATUAL")})
                );
        boolean notaPossuiCorte = false;

        for (Iterator ite = cortes.iterator(); ite.hasNext(); ) {
            DynamicVO corteVO = (DynamicVO) ite.next();

            // Only an item with no conferred quantity (zero or null) takes the cut value, so
            // quantities already conferred are never overwritten. At most the first matching item
            // is changed.
            Collection itens = this.dwfEntityFacade.findByDynamicFinder(
                    new FinderWrapper("ItemNota",
                            "this.NUNOTA = ? AND this.SEQUENCIA = ? AND (this.QTDCONFERIDA = 0 OR this.QTDCONFERIDA IS NULL)",
                            new Object[]{this.cabVO.asBigDecimal("NUNOTA"), corteVO.asBigDecimal("SEQNOTA")})
            );

            if (!itens.isEmpty()) {
                PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) itens.iterator().next();
                DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

                itemNotaVO.setProperty("QTDCONFERIDA", corteVO.asBigDecimal("QTDCORTE"));
                itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
            }
            // Set for every history record, even when no item was updated, so the result means the
            // conference has cut records, not that items changed.
            notaPossuiCorte = true;
        }

        return notaPossuiCorte;
    }

    /**
     * Lists the surplus conferred on each lot, for lot-controlled rows only. Empty when no
     * conference config is loaded.
     */
    public Collection<LoteConferencia> getLotesDisponiveis(JdbcWrapper jdbc) throws Exception {
        Collection<LoteConferencia> lotes = new ArrayList<LoteConferencia>();

        if (configConferenciaVO == null) {
            return lotes;
        }

        NativeSql sql = getQueryConferencia(jdbc, null, null);
        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            if (!"L".equals(rs.getString("TIPCONTEST"))) {
                continue;
            }
            String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));
            // Só inclui se não estiver tudo conferido
            if (rs.getDouble("QTDPEDIDO") == rs.getDouble("QTDCONFERIDA") || " ".equals(controle)) {
                continue;
            }
            // Surplus is conferred minus ordered, and only positive values become lots. Example:
            // conferred 8, ordered 5 gives a lot of 3. Conferred 4, ordered 5 gives -1 and is
            // skipped. Rows with control " " were already skipped, as they carry no lot.
            BigDecimal qtdConf = rs.getBigDecimal("QTDCONFERIDA").subtract(rs.getBigDecimal("QTDPEDIDO"));
            if (qtdConf.compareTo(BigDecimal.ZERO) > 0) {
                LoteConferencia lote = new LoteConferencia();
                lote.setCodProd(rs.getBigDecimal("CODPROD"));
                lote.setQtd(qtdConf);
                lote.setLote(controle);
                lotes.add(lote);
            }
        }

        return lotes;
    }

    /**
     * Returns "F" when no product is divergent and "D" otherwise. Registered products outside the
     * order are not considered.
     */
    public String verificarConferenciaFinalizada() throws Exception {
        JdbcWrapper jdbc = null;
        Collection<InfoProdutoConferencia> lista;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            lista = getListaProdutosDivergentes(jdbc, false);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return lista.isEmpty() ? "F" : "D";
    }

    /**
     * Verifica se a nota possui quantidade pendente de conferência em produtos que não são excluídos da conferência.
     *
     * @return valor booleano informando se a nota possui ao menos um produto pendente para conferência.
     * @throws Exception
     */
    public boolean existeProdutosSujeitosAConferencia(JdbcWrapper jdbc, BigDecimal nuNota)
            throws Exception {
        boolean existeProdutoQueExigeConferencia = false;
        NativeSql nSql = new NativeSql(jdbc);
        ResultSet rs;
        StringBuilder strSql = new StringBuilder();
        strSql.append("   SELECT                    ");
        // The sum runs over all qualifying items, so a surplus on one item offsets pending
        // quantity on another. For example, 5 pending on one line and 5 over-conferred on another
        // sum to 0 and give false.
        strSql.append("     SUM(ITE.QTDNEG - ITE.QTDENTREGUE - ITE.QTDCONFERIDA) AS QTDPEDIDO ");
        strSql.append("   FROM                      ");
        strSql.append("     TGFITE ITE              ");
        strSql.append("     INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD)               ");
        strSql.append("   WHERE                     ");
        strSql.append("     ITE.NUNOTA = :NUNOTA    ");
        strSql.append("     AND nullValue(PRO.EXCLUIRCONF,'N') = 'N'                          ");
        strSql.append("     AND ITE.SEQUENCIA > 0   ");
        // An item counts if it is pending, or if its note's TIPMOV is V, C, D, E or T.
        strSql.append("     AND (ITE.PENDENTE = 'S' OR EXISTS (SELECT 1 FROM TGFCAB CB1 WHERE CB1.NUNOTA = ITE.NUNOTA AND CB1.TIPMOV IN ('V', 'C', 'D', 'E', 'T')))  ");

        nSql.appendSql(strSql.toString());
        nSql.setNamedParameter("NUNOTA", nuNota);

        rs = nSql.executeQuery();
        if (rs.next()) {
            // SUM is null when no item qualifies. That is read as zero and gives false.
            BigDecimal qtdPedido = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPEDIDO"));
            if (qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
                existeProdutoQueExigeConferencia = true;
            }
        }

        rs.close();

        return existeProdutoQueExigeConferencia;
    }


    public Collection<InfoProdutoConferencia> getListaProdutosConferidos(JdbcWrapper jdbc, boolean carregaDescrProduto)
            throws Exception {
        NativeSql sql = getQueryConferenciaPorVolume(jdbc, null, null, false);
        ResultSet rs = sql.executeQuery();

        // LinkedHashMap keeps entries in query order, which is the order of the returned
        // collection and of the XML built from it.
        Map<String, InfoProdutoConferencia> produtos = new LinkedHashMap<String, InfoProdutoConferencia>();
        while (rs.next()) {
            BigDecimal codProd = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODPROD"));
            String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));

            // Controle por Produto+Controle
            String chave = codProd + "_" + controle;

            InfoProdutoConferencia item = produtos.get(chave);

            // The product is read for every row, even when the entry already exists. Only the read
            // on the entry's first row fills its fields.
            DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("Produto", new Object[]{(item != null) ? item.codProd : codProd});
            if (item == null) {
                item = new InfoProdutoConferencia();
                item.codProd = codProd;
                item.tipControle = rs.getString("TIPCONTEST");
                item.controle = controle;
                item.decQtd = produtoVO.asBigDecimal("DECQTD");

                if (carregaDescrProduto) {
                    item.descricaoProduto = produtoVO.asString("DESCRPROD");
                    item.complementoDescricao = produtoVO.asString("COMPLDESC");
                    item.marca = produtoVO.asString("MARCA");
                    item.referencia = produtoVO.asString("REFERENCIA");
                    item.refForn = produtoVO.asString("REFFORN");
                    item.codGrupoProd = produtoVO.asBigDecimal("CODGRUPOPROD");
                    item.descrGrupoProd = produtoVO.asString("GrupoProduto.DESCRGRUPOPROD");
                }

                produtos.put(chave, item);
            }

            // codVolConf and minseq keep the values of the last row merged into the entry.
            item.codVolConf = rs.getString("CODVOL");

            // Quantities add up over rows, with null and the first row counting as zero. qtdConf
            // and qtdPedido are therefore never null afterwards, which the compareTo calls below
            // and in getListaProdutosDivergentes need.
            item.qtdConf = BigDecimalUtil.getValueOrZero(item.qtdConf)
                    .add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA")));
            item.qtdPedido = BigDecimalUtil.getValueOrZero(item.qtdPedido)
                    .add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDPEDIDO")));

            item.minseq = rs.getBigDecimal("MINSEQ");
        }

        NativeSql.releaseResources(sql);

        // With EXPLODIRLOTE, surplus conferred on a lot is charged against the product's no-lot
        // entry. Example: lot A conferred 10, ordered 6; no-lot entry ordered 3, conferred 0. dif
        // = 4 and saldo = min(3, 4) = 3, so the no-lot entry becomes 3/3 and lot A 10/9, and only
        // lot A stays divergent.
        if (configConferenciaVO.asBoolean("EXPLODIRLOTE")) {
            // Percorre todos os produtos conferidos verificando se algum produto com controle possui quantidade conferida <> pedido
            for (InfoProdutoConferencia item : produtos.values()) {
                if ("L".equals(item.tipControle) && !" ".equals(item.controle)) {
                    InfoProdutoConferencia semLote = produtos.get(item.codProd + "_ ");
                    if (semLote != null && semLote.qtdPedido.compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal dif = item.qtdConf.subtract(item.qtdPedido);
                        if (dif.compareTo(BigDecimal.ZERO) > 0) {
                            // saldo is capped by semLote.qtdPedido, which this loop never lowers.
                            // Only semLote.qtdConf grows with each lot.
                            BigDecimal saldo = BigDecimalUtil.min(semLote.qtdPedido, dif);
                            semLote.qtdConf = semLote.qtdConf.add(saldo);
                            item.qtdPedido = item.qtdPedido.add(saldo);
                            item.usouLoteGenerico = true;
                            semLote.usouLoteGenerico = true;
                        }
                    }
                }
            }
        }

        return produtos.values();
    }

    /**
     * Filled only when PRODUTOSFORAPED is "X"; otherwise the result is empty.
     */
    public Collection<ProdutoDivergente> getListaProdutosDivergentesRegistrados(JdbcWrapper jdbc) throws Exception {

        // Controle por Nuconf+sequencia
        final Map<String, ProdutoDivergente> produtos = new LinkedHashMap<String, ProdutoDivergente>();

        // Só pega produtos divergentes registrados caso o sistema permita
        if ("X".equals(configConferenciaVO.asString("PRODUTOSFORAPED"))) {

            NativeSql sql = null;
            try {
                sql = getQueryProdutosDivergentes(jdbc);
                ResultSet rs = sql.executeQuery();

                while (rs.next()) {
                    BigDecimal codProd = rs.getBigDecimal("CODPROD");

                    BigDecimal nuConf = rs.getBigDecimal("NUCONF");
                    BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
                    String codVol = rs.getString("CODVOL");
                    String descrProd = rs.getString("DESCRPROD");
                    String controle = ComercialUtils.trimControleEstoque(rs.getString("CONTROLE"));

                    // Controle por Nuconf+sequencia
                    String chave = nuConf + "_" + sequencia;

                    // When several rows share NUCONF and SEQUENCIA, the first row's values are
                    // kept.
                    ProdutoDivergente item = produtos.get(chave);
                    if (item == null) {
                        item = new ProdutoDivergente();
                        item.codProd = codProd;
                        item.controle = controle;
                        item.nuConf = nuConf;
                        item.codVol = codVol;
                        item.descrprod = descrProd;
                        item.sequencia = sequencia;
                        produtos.put(chave, item);
                    }
                }
            } finally {
                NativeSql.releaseResources(sql);
            }
        }

        return produtos.values();
    }

    /**
     * Retorna a lista de produtos que foram divergentes, na conferência de cada item é mostrado a quantidade conferida e quantidade do pedido, e desta forma é possível saber a diferença do pedido x conferência.
     * Se a conferência está 100% conferida, este produto não será retornado, desta forma, retornamos somente os itens que estão divergentes na conferência.
     *
     * @throws Exception
     */
    public Collection<InfoProdutoConferencia> getListaProdutosDivergentes(JdbcWrapper jdbc, boolean carregaDescrProduto)
            throws Exception {

        Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, carregaDescrProduto);

        // Avalia se ainda ficou com divergência
        InfoProdutoConferencia info;
        Iterator<InfoProdutoConferencia> ite = lista.iterator();
        while (ite.hasNext()) {
            info = ite.next();
            // compareTo ignores scale, so 5 and 5.00 count as equal. Removing through the iterator
            // removes the entry from the map behind the values view.
            if (info.qtdConf.compareTo(info.qtdPedido) == 0) {
                ite.remove();
            }
        }

        return lista;
    }

    /**
     * Builds <produtos> with one <produto> per divergent product, followed by one per registered
     * product outside the order. Opens and closes its own session.
     */
    public Element getProdutosDivergentes(DynamicVO cabVO)
            throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, true);

            Element produtos = new Element("produtos");
            Element produto;
            for (InfoProdutoConferencia infoProduto : lista) {
                produto = new Element("produto");
                // Missing text fields go out as empty strings and missing numbers as zero.
                XMLUtils.addCDATAContentElement(produto, "CODPROD", infoProduto.codProd.toString());
                XMLUtils.addCDATAContentElement(produto, "DESCRPROD",
                        StringUtils.getNullAsEmpty(infoProduto.descricaoProduto));
                XMLUtils.addCDATAContentElement(produto, "COMPLDESC",
                        StringUtils.getNullAsEmpty(infoProduto.complementoDescricao));
                XMLUtils.addCDATAContentElement(produto, "CONTROLE", infoProduto.controle);
                XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA",
                        BigDecimalUtil.getValueOrZero(infoProduto.qtdConf).toString());
                XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO",
                        BigDecimalUtil.getValueOrZero(infoProduto.qtdPedido).toString());
                XMLUtils.addCDATAContentElement(produto, "MARCA", StringUtils.getNullAsEmpty(infoProduto.marca));
                XMLUtils.addCDATAContentElement(produto, "DECQTD", BigDecimalUtil.getValueOrZero(infoProduto.decQtd).toString());
                XMLUtils.addCDATAContentElement(produto, "REFERENCIA", StringUtils.getNullAsEmpty(infoProduto.referencia));
                XMLUtils.addCDATAContentElement(produto, "REFFORN", StringUtils.getNullAsEmpty(infoProduto.refForn));
                XMLUtils.addCDATAContentElement(produto, "CODGRUPOPROD", BigDecimalUtil.getValueOrZero(infoProduto.codGrupoProd));
                XMLUtils.addCDATAContentElement(produto, "DESCRGRUPOPROD", StringUtils.getNullAsEmpty(infoProduto.descrGrupoProd));
                produtos.addContent(produto);
            }

            Collection<ProdutoDivergente> listaProdutosDivergentesRegistrados = getListaProdutosDivergentesRegistrados(jdbc);


            for (ProdutoDivergente produtoDivergente : listaProdutosDivergentesRegistrados) {
                produto = new Element("produto");
                XMLUtils.addCDATAContentElement(produto, "NUCONF", produtoDivergente.nuConf.toString());
                XMLUtils.addCDATAContentElement(produto, "SEQUENCIA", produtoDivergente.sequencia.toString());
                XMLUtils.addCDATAContentElement(produto, "CODPROD", produtoDivergente.codProd.toString());
                XMLUtils.addCDATAContentElement(produto, "DESCRPROD", produtoDivergente.descrprod);
                // Products outside the order carry zero quantities and PRODFORAPEDIDO "S". Only
                // these elements have that flag.
                XMLUtils.addCDATAContentElement(produto, "COMPLDESC", "");
                XMLUtils.addCDATAContentElement(produto, "CONTROLE", produtoDivergente.controle);
                XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", BigDecimal.ZERO);
                XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", BigDecimal.ZERO);
                XMLUtils.addCDATAContentElement(produto, "PRODFORAPEDIDO", "S");


                produtos.addContent(produto);
            }

            return produtos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
