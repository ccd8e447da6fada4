/*
 * Splits note items that take stock out into one item per lot when automatic lot control is on.
 * beforeIncluirAlterar runs before items are saved. It checks the global and per-company
 * parameters and skips items that already name a lot. For lot-controlled products it calls
 * desmembraItemPorLotes, which gets the available lots from buscarLotes and spreads the quantity
 * across them. The split items then replace the originals in the collection, each one recalculated
 * through the CentralItemNota given to setCentralItemNota, and the client is told to reload its
 * item list.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

import org.jdom.Element;

public class LoteAutomaticoHelper implements CACHelper.IncluirAlterarItemListener {
    private static final String REFRESH_ITENS_EVENT_ID = "br.com.meldaria.mgecom.central.itens.refresh.itens";
    /**
     * Used to recalculate split items. It must be set through setCentralItemNota before
     * beforeIncluirAlterar reaches the splitting step, since it is used there without a null
     * check.
     */
    private CentralItemNota centralItemNota;

	/**
	 * True only when the company uses automatic lots, the product's stock control type is "L", and
	 * the item either lowers stock (ATUALESTOQUE -1) or reserves it under an operation whose
	 * VALEST is not "N".
	 */
	public static boolean temLoteAutomaticoLigado(DynamicVO notaVO, DynamicVO iteVO) throws Exception {
		boolean loteAutomatico = empUsaLoteAutomatico(notaVO);
		if (!loteAutomatico)
			return false;
		String tipContest = "";
        // A FinderException from the control-type lookup leaves tipContest empty, so the method
        // returns false instead of failing.
        try {
            tipContest = ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, notaVO),
                    iteVO.asBigDecimal("CODPROD"));
        } catch (FinderException ignored) {
        }
        return loteAutomatico && "L".equals(tipContest) && (iteVO.asInt("ATUALESTOQUE") == -1 || ("S".equals(iteVO.getProperty("RESERVA")) && !"N".equals(notaVO.asString("TipoOperacao.VALEST"))));
    }

    public static boolean empUsaLoteAutomatico(DynamicVO notaVO) throws Exception {
        String empUtilizaLoteAut;
        // The global switch is read first; the company list is consulted only when the switch is
        // on.
        boolean loteAutomatico = (Boolean) MGECoreParameter.getParameter("com.controle.validade.lote");
        if (loteAutomatico) {
            empUtilizaLoteAut = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("com.emp.utilizam.controle.validade.lote"));
            // An empty list means every company uses the feature. Otherwise the list and the code
            // are both wrapped in commas so that only whole codes match: list "1,12" becomes
            // ",1,12,", which contains ",12," but not ",2,".
            loteAutomatico = empUtilizaLoteAut == null || ("," + empUtilizaLoteAut + ",").indexOf("," + notaVO.asBigDecimal("CODEMP") + ",") >= 0;
        }
        return loteAutomatico;
    }

    @Override
    public void beforeIncluirAlterar(DynamicVO notaVO, Collection<PrePersistEntityState> itensNota) throws Exception {
        if (itensNota.isEmpty()) {
            return;
        }

        boolean ehLoteAutomatico = empUsaLoteAutomatico(notaVO);
        if (!ehLoteAutomatico) {
            return;
        }

        // Splitting goes on only when ATUALEST is found inside "B-R" (B or R); any other value
        // returns below.
        boolean baixaEstoque = "B-R".indexOf(notaVO.asString("TipoOperacao.ATUALEST")) > -1;
        boolean bloqueiaEstoqueVencido = notaVO.asBoolean("TipoOperacao.BLOQESTVENC");

        if (!baixaEstoque) {
            return;
        }

        // Caso o tipo de operação diminuia o estoque, mas não valida não executa o explode do produto.
        if ("R".equals(notaVO.asString("TipoOperacao.ATUALEST")) && "N".equals(notaVO.asString("TipoOperacao.VALEST"))) {
            return;
        }

        // Explode o item por lotes sempre que diminuir o estoque e não houver lote informado no
        // item. Essa verificação é feita pois é uma nota de saída e que o parâmetro para produto
        // com controle e validade integral está ligado. o Sistema irá procurar todos os lotes que
        // tem o saldo no período e criara uma lista de itens de forma que TODOS os itens terão a quantidade
        // exata para ser retirado do estoque.
        List<PrePersistEntityState> itensDesmembrados = new ArrayList<>();
        List<PrePersistEntityState> itensPorLote = new ArrayList<>();
        // Items that already carry a lot in CONTROLE are left as they are. Only items without a
        // lot whose product is lot-controlled are split.
        for (PrePersistEntityState item : itensNota) {
            DynamicVO itemVO = (DynamicVO) item.getNewVO();
            if (!StringUtils.isEmpty(itemVO.asString("CONTROLE")))
                continue;
            // CODEMP is filled from the header before the split check because buscarLotes binds
            // the item's CODEMP in its query.
            if (itemVO.asBigDecimal("CODEMP") == null) {
                itemVO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
            }
            if (desmembrarItemEmLotes(itemVO, notaVO)) {
                itensPorLote.addAll(desmembraItemPorLotes(item, bloqueiaEstoqueVencido));
                itensDesmembrados.add(item);
            }
        }

        // Originals are swapped for the split items only when the split produced at least one
        // item.
        if (!itensPorLote.isEmpty()) {
            itensNota.removeAll(itensDesmembrados);
            boolean ehTransf = "T".equals(notaVO.asString("TIPMOV"));
            for (PrePersistEntityState itemPorLote : itensPorLote) {
                DynamicVO itemVO = itemPorLote.getNewVO();
                // Each split item is recalculated first for its new CONTROLE and then for its new
                // QTDNEG, using the item's own NUNOTA.
                this.centralItemNota.recalcularValores("CONTROLE", " ", itemVO, itemVO.asBigDecimal("NUNOTA"));
                if (ehTransf) {
                    itemVO.setProperty("CONTROLEDEST",itemVO.asString("CONTROLE"));
                }
                // True when there is both a promotional discount (PERCDESCTGFDES) and a different
                // typed PERCDESC. The typed value is saved in percDescNovo before the QTDNEG
                // recalculation. Example: promo 5 and typed 8 set this flag; if the recalculation
                // turns PERCDESC into 5, the lines below put 8 back and recalculate with 5 as the
                // previous value.
                boolean temDescontoPromocionalEDigitado = itemVO.asDouble("PERCDESCTGFDES") != 0 &&
                        itemVO.asDouble("PERCDESC") != 0 && itemVO.asDouble("PERCDESCTGFDES") != itemVO.asDouble("PERCDESC");
                BigDecimal percDescNovo = itemVO.asBigDecimalOrZero("PERCDESC");
                this.centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
                if (temDescontoPromocionalEDigitado) {
                    // Stops the central from clearing the typed discount during the recalculation
                    // that follows.
                    this.centralItemNota.setPermiteLimparDescontoDigitado(false);
                    BigDecimal percDescAnterior = itemVO.asBigDecimalOrZero("PERCDESC");
                    itemVO.setProperty("PERCDESC", percDescNovo);
                    this.centralItemNota.recalcularValores("PERCDESC", percDescAnterior.toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
                }
            }
            itensNota.addAll(itensPorLote);
            // The client event asks the item list to reload, since the saved rows differ from the
            // ones the user sent.
            ServiceContext.getCurrent().addClientEvent(REFRESH_ITENS_EVENT_ID, new Element("loteAutomatico"));
        }

    }

    /**
     * Executa o explode do produto por lotes que tenham estoque disponível para Atualizar os itens da nota.
     */
    private List<PrePersistEntityState> desmembraItemPorLotes(PrePersistEntityState item, boolean bloqueiaEstoqueVencido) throws Exception {
        List<PrePersistEntityState> itensPorLote = new ArrayList<>();
        DynamicVO itemVO = (DynamicVO) item.getNewVO();
        BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
        // A group VALEST of N or A (matched as a substring of "N-A") means stock is not validated,
        // so no lot can be chosen and the item is rejected.
        if ("N-A".indexOf(prodVO.asString("GrupoProduto.VALEST")) > -1) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01165", new Exception("Não é possível inserir o produto sem informar o lote quando o parâmetro LOTAUTCENT estiver ligado e o grupo de produtos não estiver validando estoque."));
        } else {
            // Buscar lotes que tem estoque disponível para o item
            Collection<EstoquePorLote> estoques = buscarLotes(itemVO);
            Iterator<EstoquePorLote> ite = estoques.iterator();
            // The quantity is split in the standard unit. Each clone is converted back right after
            // it is filled, and the original item is converted back after the loop.
            UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
            BigDecimal qtdRestante;
            BigDecimal qtdNeg;

            // Lots are used in the order the query returns them, each giving the smaller of its
            // available amount and what remains, until nothing remains or the lots run out.
            // Example: QTDNEG 10 with lots of 4 and 8 gives items of 4 and 6. With lots of 4 and 3
            // the loop ends with 3 left, and the error below is raised.
            for (qtdRestante = BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("QTDNEG")); ite.hasNext() && qtdRestante.doubleValue() > 0; qtdRestante = qtdRestante.subtract(qtdNeg)) {
                EstoquePorLote epl = ite.next();
                // Only lots the loop actually reaches are checked for expiry; a lot past the point
                // where the quantity is covered is never looked at.
                if (bloqueiaEstoqueVencido && ehEstoqueVencido(epl)) {
                    String msg = "Produto %s com data de validade vencida para o Lote [%s]";
                    msg = String.format(msg, codProd, epl.controle);
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01166", new Exception(msg));
                }
                BigDecimal qtdDisponivel = epl.disponivel;
                qtdNeg = qtdDisponivel.doubleValue() <= qtdRestante.doubleValue() ? qtdDisponivel : qtdRestante;

                // Each lot item starts as a clone of the original item and then gets its own
                // QTDNEG and CONTROLE.
                PrePersistEntityState novoItem = (PrePersistEntityState) item.clone();
                novoItem.getNewVO().setProperty("QTDNEG", qtdNeg);
                novoItem.getNewVO().setProperty("CONTROLE", epl.controle);
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(novoItem.getNewVO());
                itensPorLote.add(novoItem);
            }
            UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
            // Any quantity left after all lots are used makes the whole operation fail, naming the
            // product code and description.
            if (qtdRestante.doubleValue() > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01167", new Exception(String.format("Não foi possível concluir toda a movimentação.\nProduto \"%s - %s\" com estoque insuficiente.",
                        new Object[]{prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")})));
            }
        }
        return itensPorLote;
    }

    /**
     * Compares dates only, so a lot that expires today is not yet expired; it counts as expired
     * from the next day.
     */
    private boolean ehEstoqueVencido(EstoquePorLote estoqueVO) {
        return TimeUtils.compareOnlyDates(estoqueVO.dtVal, TimeUtils.getNow()) < 0;
    }

    /**
     * Runs the queLoteAutomatico.sql resource, adjusted by parameters, and returns one
     * EstoquePorLote per row with its lot, validity date and ESTOQUE balance. Both statements and
     * the JDBC session are released in finally, even when a query fails.
     */
    private Collection<EstoquePorLote> buscarLotes(DynamicVO itemVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlBuscaInfoLocal = null;
        Collection<EstoquePorLote> result = new ArrayList<>();
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbc);
            sqlBuscaInfoLocal = new NativeSql(jdbc);
            sql.loadSql(this.getClass(), "queLoteAutomatico.sql");
            // Each parameter that is on removes a tagged SQL comment from the loaded text, so the
            // part it marks takes effect.
            if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
                sql.removeSQLComment("SUBESTDOCAWMS");
            }
            if (MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel")) {
                sql.removeSQLComment("WMSDESCONESTBLQ");
            }
            if (MGECoreParameter.getParameterAsBoolean("mgecom.nao.mostra.estoque.inativo.explosao.lotes")) {
                // The ${estoque_ativo} placeholder in the SQL buffer is replaced with a filter
                // that keeps only active stock rows.
                StringUtils.replaceString("/*${estoque_ativo}*/", " AND (this.ATIVO = 'S') ", sql.getSqlBuf(), false);
            }
            String localValidaEstoqueIndependente = "N";
            BigDecimal codLocal = itemVO.asBigDecimal("CODLOCALORIG");
            // The location's VALESTINDEP is looked up only for a nonzero CODLOCALORIG. With no
            // location, or no row for it, "N" is bound.
            if (codLocal != null && codLocal.longValue() != 0L) {
                sqlBuscaInfoLocal.appendSql("SELECT nullValue(VALESTINDEP,'N') AS VALESTINDEP FROM TGFLOC LOC WHERE CODLOCAL = :CODLOCAL ");
                sqlBuscaInfoLocal.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
                ResultSet rsetBuscaInfoLocal = sqlBuscaInfoLocal.executeQuery();
                if (rsetBuscaInfoLocal.next()) {
                    localValidaEstoqueIndependente = rsetBuscaInfoLocal.getString("VALESTINDEP");
                }
                rsetBuscaInfoLocal.close();
            }
            sql.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
            sql.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
            sql.setNamedParameter("CODEMP", itemVO.asBigDecimal("CODEMP"));
            sql.setNamedParameter("STATUSLOTE", EstoqueHelpper.getStatusLote(itemVO.asString("STATUSLOTE")));
            sql.setNamedParameter("VALESTINDEP", localValidaEstoqueIndependente);
            ResultSet rset = sql.executeQuery();
            while (rset.next()) {
                EstoquePorLote el = new EstoquePorLote();
                el.controle = rset.getString("CONTROLE");
                el.dtVal = rset.getTimestamp("DTVAL");
                el.disponivel = rset.getBigDecimal("ESTOQUE");
                result.add(el);
            }
            return result;
        } finally {
            NativeSql.releaseResources(sql);
            NativeSql.releaseResources(sqlBuscaInfoLocal);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Unlike temLoteAutomaticoLigado, this method does not catch a FinderException from the
     * control-type lookup; it passes to the caller.
     */
    private boolean desmembrarItemEmLotes(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
        return "L".equals(ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(iteVO, cabVO),iteVO.asBigDecimal("CODPROD")));
    }

    @Override
    public void setCentralItemNota(CentralItemNota centralItemNota) {
        this.centralItemNota = centralItemNota;
    }

    /**
     * One row of the lot query: lot code, validity date and available quantity.
     */
    private static class EstoquePorLote {
        String controle;
        Timestamp dtVal;
        BigDecimal disponivel;
    }
}
