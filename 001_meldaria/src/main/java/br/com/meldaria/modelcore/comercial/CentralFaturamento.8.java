package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
    private static final Map<String, String> tipMovDestinoPorTipMovOrigem;
    private BigDecimal seq;
    private Collection<String> produtosContagem;
    private Collection<String> servicosContagem;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean paramUsaLibLim;
    private boolean recalculaFin;
    private int paramQtdeItensNotaCompra;

    /**
     * Generic two-value holder. podeIncluir returns one, with the inclusion decision in first.
     */
    public static class Pair<F, S> {
        private F first;
        private S second;

        public Pair(F first, S second) {
            this.first = first;
            this.second = second;
        }

        public F getFirst() {
            return first;
        }

        public S getSecond() {
            return second;
        }
    }

    /**
     * Requires queSomaItens to be already positioned on a row, because the do-while handles the
     * current row before calling next(). Each origin row becomes one ItemNota on cabVO, and the
     * cursor is left exhausted.
     */
    private void doCopiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws SQLException, Exception, PersistenceException {
        this.seq = BigDecimal.ZERO;
        NativeSql queTemSer = new NativeSql(this.jdbcWrapper);
        queTemSer.appendSql("SELECT COUNT(1) ");
        queTemSer.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
        queTemSer.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
        queTemSer.appendSql("AND ITE.CODPROD = PRO.CODPROD ");
        queTemSer.appendSql("AND PRO.TIPCONTEST = 'E'  ");
        queTemSer.setNamedParameter("NUNOTA", queSomaItens.getBigDecimal("NUNOTA"));
        boolean temServico = false;
        ResultSet rset = queTemSer.executeQuery();
        if (rset.next()) {
            temServico = rset.getInt(1) > 0;
        }

        DynamicVO topVO = this.cabOrigemVO.asDymamicVO("TipoOperacao");
        DynamicVO itemVO = null;

        // The limit check runs before the item is built. Hitting the limit aborts the whole copy
        // with CORE_E04648, including items already created in this call.
        do {
            Pair<Boolean, String> podeIncluir = this.podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
            if (!(Boolean) podeIncluir.getFirst()) {
                String mensagem = null;
                if (this.paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                    mensagem = "N\u00famero m\u00e1ximo de Produtos permitidos pelo par\u00e2metro 'QTDITENSCPA' atingido.";
                } else {
                    mensagem = "N\u00famero m\u00e1ximo de itens permitidos pela TOP atingido.";
                }

                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04648", new Exception(mensagem));
            }

            itemVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            this.inicializaItemNota(queSomaItens, itemVO, cabVO);
            if (!isECF) {
                itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
            }

            itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
            itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));
            // When the origin TOP and the invoicing TOP have different TIPMOV, the copied CFOP and
            // the ICMS/IPI bases and values are zeroed.
            if (!topVO.asString("TIPMOV").equals(this.topFaturaVO.asString("TIPMOV"))) {
                itemVO.setProperty("CODCFO", BigDecimal.ZERO);
                itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }

            // Lets NUNOTAORIG be set on the value object.
            itemVO.setAceptTransientProperties(true);
            itemVO.setProperty("NUNOTAORIG", queSomaItens.getBigDecimal("NUNOTA"));
            // Stock is validated before the entity exists, so a failure here creates no item.
            this.validaEstoque(itemVO, cabVO);
            PersistentLocalEntity itemEntity = this.dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);
            // For TIPMOV "T" each item has a counterpart stored under the negated sequence
            // (SEQUENCIA 3 is paired with -3). The new note's counterpart takes the origin
            // counterpart's CODLOCALORIG and CONTROLE. A FinderException means either counterpart
            // is missing, and the item is then kept without this step.
            if ("T".equals(this.cabOrigemVO.asString("TIPMOV"))) {
                try {
                    DynamicVO itemDestVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});
                    PersistentLocalEntity itemUpdEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});
                    DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
                    itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                    itemUpdVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L)));
                    itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));
                    // An empty CONTROLE is stored as a single space. estoqueEmpresaOuQtdNeg
                    // follows the same rule.
                    if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
                        itemUpdVO.setProperty("CONTROLE", " ");
                    } else {
                        itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
                    }

                    itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
                    itemUpdVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA")});
                } catch (FinderException ignored) {
                }
            }

            if (temServico) {
                this.incluirSerie(this.cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), this.cabOrigemVO.asBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"));
            }

            if (isECF) {
                this.incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"), BigDecimal.ZERO, true, false);
            }

            // Saves the item again after the series and variation rows, then reloads it so the
            // next iteration and the code after the loop see the stored values.
            itemEntity.setValueObject((EntityVO) itemVO);
            itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
        } while (queSomaItens.next());

        // In the ECF path the TGFVAR self-links of the new note (NUNOTA = NUNOTAORIG) are joined
        // to its parent and child rows. One self-link is then created per pair, ordered by parent
        // then child sequence.
        if (isECF && itemVO != null) {
            NativeSql sql5 = new NativeSql(this.jdbcWrapper);
            sql5.appendSql(" SELECT FILHO.SEQUENCIA AS SEQUENCIA, PAI.SEQUENCIA AS SEQUENCIAORIG ");
            sql5.appendSql(" FROM TGFVAR VN ");
            sql5.appendSql("   , TGFVAR PAI ");
            sql5.appendSql("   , TGFVAR FILHO ");
            sql5.appendSql(" WHERE VN.NUNOTA = VN.NUNOTAORIG ");
            sql5.appendSql("  AND PAI.NUNOTA = :NUNOTA ");
            sql5.appendSql("  AND PAI.NUNOTAORIG = VN.NUNOTA ");
            sql5.appendSql("  AND PAI.SEQUENCIAORIG = VN.SEQUENCIAORIG ");
            sql5.appendSql("   AND FILHO.NUNOTA = :NUNOTA ");
            sql5.appendSql("   AND FILHO.NUNOTAORIG = VN.NUNOTA ");
            sql5.appendSql("   AND FILHO.SEQUENCIAORIG = VN.SEQUENCIA ");
            sql5.appendSql(" ORDER BY PAI.SEQUENCIA, FILHO.SEQUENCIA ");
            sql5.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            ResultSet rs = sql5.executeQuery();

            while (rs.next()) {
                DynamicVO compraVendavariosPedidoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
                compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
                compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
                this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
            }
        } else if (itemVO != null) {
            // Without ECF, only the first existing self-link of the note is copied into a new
            // CompraVendavariosPedido row. Nothing is created when there is none.
            Collection<?> comprasVendavariosPedidos = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG", new Object[]{itemVO.asBigDecimal("NUNOTA")}));
            if (!comprasVendavariosPedidos.isEmpty()) {
                DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
                DynamicVO compraVendavariosPedidoVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
                compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIA", sourceVO.asBigDecimal("SEQUENCIA"));
                compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", sourceVO.asBigDecimal("SEQUENCIAORIG"));
                compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
                compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));
                this.dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
            }
        }

        // Cleared after the copy.
        this.recalculaFin = false;
    }

    /**
     * Does nothing when cabVO is null. A null topVO falls back to the header's TOP.
     */
    private void preencherBeneficioItem(DynamicVO cabVO, DynamicVO topVO, PersistentLocalEntity itemEntity) throws Exception {
        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
        if (cabVO != null) {
            DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
            if (topVO == null) {
                topVO = cabVO.asDymamicVO("TipoOperacao");
            }

            //Preenche o benefício quando o item ainda não tem um, ou sempre que a empresa manda atualizar (ATUALCBENEFFAT informado e diferente de "1").
            if (empVO != null && empVO.asBoolean("CONSIDBENEF") && ComercialUtils.ehVenda(topVO.asString("TIPMOV")) && ComercialUtils.ehNFE(cabVO)) {
                String atualizaBeneficio = empVO.asString("ATUALCBENEFFAT");
                // An empty value or "1" means the company does not force an update. Any other
                // value refills the benefit even when the item already has one.
                boolean isEmpresaMandaAtualizar = StringUtils.isNotEmpty(atualizaBeneficio) && !atualizaBeneficio.contentEquals("1");
                if (StringUtils.isEmpty(itemVO.asString("CODBENEFNAUF")) || isEmpresaMandaAtualizar) {
                    CACHelper.preencheBeneficioItem(this.dwfEntityFacade, itemVO, cabVO);
                    itemEntity.setValueObject((EntityVO) itemVO);
                }
            }
        }

    }

    /**
     * Only an order that is both pending and approved is set back to not approved. Any other state
     * is left unchanged.
     */
    private void desaprovarPedido(BigDecimal nuNota) throws Exception {
        PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
        DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
        if ("S".equals(cabVO.asString("PENDENTE")) && "S".equals(cabVO.asString("APROVADO"))) {
            cabVO.setProperty("APROVADO", "N");
            cabEntity.setValueObject((EntityVO) cabVO);
        }

    }

    /**
     * USOPROD "S" counts against services, anything else against products. Empty names are
     * ignored. remove() drops a single occurrence.
     */
    private void descontarContado(String nomeContagem, String usoProd) {
        if (StringUtils.getEmptyAsNull(nomeContagem) != null) {
            if ("S".equals(usoProd)) {
                this.servicosContagem.remove(nomeContagem);
            } else {
                this.produtosContagem.remove(nomeContagem);
            }
        }

    }

    private void duplicaLib(BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO) throws Exception {
        // With the limit-release parameter on, copying is skipped only when COPIARLIBER is "N" and
        // the TOP has no release rules of its own.
        if (this.paramUsaLibLim) {
            if ("N".equals(topVO.asString("COPIARLIBER")) && topVO.asCollection("LiberacaoPorTipoOperacao").isEmpty()) {
                return;
            }

            // Session flag that skips the user approval-limit check for the LiberacaoLimite rows
            // created below.
            JapeSession.putProperty("nao.validar.alcada.liberacao.limite.usuario", Boolean.TRUE);
            NativeSql queTSILIB = new NativeSql(this.jdbcWrapper);
            queTSILIB.loadSql(CentralFaturamento.class, "queTSILIB.sql");
            queTSILIB.setNamedParameter("NUNOTA", nuNotaOrig);
            queTSILIB.setNamedParameter("NUNOTADEST", nuNotaDest);
            queTSILIB.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
            // Forcing header-only copies restricts the first block to TGFCAB. The item block is
            // disabled with 1=0.
            if (JapeSession.getPropertyAsBoolean("forcar.copia.de.ligacoes.tgfcab", false)) {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA = 'TGFCAB'");
                queTSILIB.replaceSQLComment("TABELAS2", "AND 1=0");
            } else {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA IN ('TGFCAB', 'TGFITE')");
                queTSILIB.replaceSQLComment("TABELAS2", "AND L1.TABELA = 'TGFITE'");
            }

            ResultSet rset = queTSILIB.executeQuery();

            while (rset.next()) {
                DynamicVO libVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
                ResultSetMetaData rsetmd = rset.getMetaData();

                // Each column label becomes a property name. Numbers are read as BigDecimal and
                // java.sql.Date as Timestamp so they match the entity's types. Null values are set
                // as null.
                for (int i = 1; i <= rsetmd.getColumnCount(); ++i) {
                    String property = rsetmd.getColumnLabel(i);
                    Object value = rset.getObject(property);
                    if (value != null) {
                        if (Number.class.isAssignableFrom(value.getClass())) {
                            value = rset.getBigDecimal(property);
                        }

                        if (Date.class.isAssignableFrom(value.getClass())) {
                            value = rset.getTimestamp(property);
                        }
                    }

                    libVO.setProperty(property, value);
                }

                this.dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) libVO);
            }
        } else if ("S".equals(topVO.asString("COPIARLIBER"))) {
            Collection<?> liberacoes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[]{nuNotaOrig}));
            Iterator<?> ite = liberacoes.iterator();

            while (ite.hasNext()) {
                DynamicVO libVO = (DynamicVO) ite.next();
                libVO.setProperty("NUNOTA", nuNotaDest);
                this.dwfEntityFacade.createEntity("LiberacaoBloqueio", (EntityVO) libVO);
            }
        }

    }

    /**
     * Copies every collection/delivery row of the origin note under the destination note. An empty
     * result copies nothing.
     */
    private void duplicarColetaEntrega(BigDecimal nuNotaOrigem, BigDecimal nuNotaDest) throws Exception {
        Collection<?> coletasEntrega = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ColetaEntregaPorNota", "this.NUNOTA = ?", new Object[]{nuNotaOrigem}));
        Iterator<?> ite = coletasEntrega.iterator();

        while (ite.hasNext()) {
            DynamicVO coletaEntregaVO = (DynamicVO) ite.next();
            coletaEntregaVO.setProperty("NUNOTA", nuNotaDest);
            this.dwfEntityFacade.createEntity("ColetaEntregaPorNota", (EntityVO) coletaEntregaVO);
        }

    }

    /**
     * Copies every commission entry of the origin note under the destination note. An empty result
     * copies nothing.
     */
    private void duplicarLancComissao(BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
        Collection<?> lancamentosComissao = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComissaoMultipla", "this.NUNOTA = ?", new Object[]{nuNotaOrig}));
        Iterator<?> ite = lancamentosComissao.iterator();

        while (ite.hasNext()) {
            DynamicVO lancamentoComissaoVO = (DynamicVO) ite.next();
            lancamentoComissaoVO.setProperty("NUNOTA", nuNotaDest);
            this.dwfEntityFacade.createEntity("ComissaoMultipla", (EntityVO) lancamentoComissaoVO);
        }

    }

    private boolean ehCupomFiscal(DynamicVO cabVO) {
        // The note is a fiscal coupon when its series is "CF", or when the invoicing TOP is set
        // and flags CUPOMFISCAL "S".
        return "CF".equals(cabVO.asString("SERIENOTA")) || this.topFaturaVO != null && "S".equals(this.topFaturaVO.asString("CUPOMFISCAL"));
    }

    private boolean ehTopBaixa(DynamicVO itemVO) {
        boolean ehTopBaixa = false;
        // USOPROD "D" or "M" takes the raw-material stock rule.
        boolean ehMateriaPrima = itemVO != null && "D-M".indexOf(itemVO.asString("USOPROD")) > -1;
        if (ehMateriaPrima) {
            // For raw material, stock is lowered when ATUALESTMP is -1. Otherwise ATUALEST "B" is
            // required. A null invoicing TOP always gives false.
            ehTopBaixa = this.topFaturaVO != null && this.topFaturaVO.asInt("ATUALESTMP") == -1;
        } else {
            ehTopBaixa = this.topFaturaVO != null && "B".equals(this.topFaturaVO.asString("ATUALEST"));
        }

        return ehTopBaixa;
    }

    private boolean ehDevolucaoDeCompra(DynamicVO notaVO) {
        // True when the invoicing TOP moves as "E", or when the note's TIPMOV maps to "E" in
        // tipMovDestinoPorTipMovOrigem.
        return this.topFaturaVO != null && "E".equals(this.topFaturaVO.asString("TIPMOV")) || notaVO != null && "E".equals(tipMovDestinoPorTipMovOrigem.get(notaVO.asString("TIPMOV")));
    }

    private BigDecimal estoqueEmpresaOuQtdNeg(DynamicVO itemVO) throws Exception {
        String controle = null;
        if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
            controle = " ";
        } else {
            controle = itemVO.asString("CONTROLE");
        }

        // Looks up active stock for the origin company, the product, the lot and CODLOCALORIG.
        // Only the first match is used.
        Collection<?> estoques = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Estoque", "this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.ATIVO = 'S'", new Object[]{this.cabOrigemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), controle, itemVO.asBigDecimal("CODLOCALORIG")}));
        if (estoques.isEmpty()) {
            return BigDecimal.ZERO;
        } else {
            DynamicVO estoqueVO = (DynamicVO) estoques.iterator().next();
            // Returns the available quantity capped at QTDNEG and floored at zero. For example,
            // ESTOQUE 10 and RESERVADO 4 give 6: QTDNEG 8 returns 6, QTDNEG 5 returns 5, and a
            // reserve of 12 returns 0.
            BigDecimal valor = estoqueVO.asBigDecimalOrZero("ESTOQUE").subtract(estoqueVO.asBigDecimalOrZero("RESERVADO"));
            if (valor.doubleValue() <= 0.0) {
                return BigDecimal.ZERO;
            } else {
                return valor.doubleValue() < itemVO.asDouble("QTDNEG") ? valor : itemVO.asBigDecimalOrZero("QTDNEG");
            }
        }
    }
}
