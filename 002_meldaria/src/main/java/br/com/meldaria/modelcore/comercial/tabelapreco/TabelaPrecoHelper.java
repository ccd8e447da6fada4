/*
 * Builds price-table data for a product: it loads active price tables with their contexts, then
 * turns each non-default table into a map of price fields. getTabelasPrecoAtivaComContexto reads
 * the bare tables and attaches contexts chosen by core parameters (by company, and by a numeric
 * table type). getPrecosProdutoPorContexto takes such a list and resolves the product price for
 * each table through ComercialUtils.obtemPreco3. When price by control or by location is switched
 * on, exception rows from TGFEXC are priced and attached as well. Each query opens its own JDBC
 * session from the DWF facade and closes it in a finally block.
 */
package br.com.meldaria.modelcore.comercial.tabelapreco;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.gateway.priceList.helper.PriceListHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabelaPrecoHelper {

    /**
     * Gives the product's price in table nuTab with no location or control, by passing null for
     * both to the private overload.
     */
    public static BigDecimal getPrecoProduto(final BigDecimal nuTab, final BigDecimal codProd) throws Exception {
        return TabelaPrecoHelper.getPrecoProduto(nuTab, codProd, null, null);
    }

    /**
     * Every price lookup in this class ends here, and the fourth argument to obtemPreco3 is always
     * passed as null.
     */
    private static BigDecimal getPrecoProduto(final BigDecimal nuTab, final BigDecimal codProd, final BigDecimal codLocal, final String controleEstoque) throws Exception {
        return ComercialUtils.obtemPreco3(nuTab, codProd, codLocal, null, controleEstoque);
    }

    /**
     * Works like the three-argument form with a null inputMap, so every result map uses the fixed
     * standard keys.
     */
    public static List<Map<String, Object>> getPrecosProdutoPorContexto(final BigDecimal codProd, final List<TabelaPreco> tabelasPreco) throws Exception {
        return TabelaPrecoHelper.getPrecosProdutoPorContexto(codProd, tabelasPreco, null);
    }

    /**
     * Returns one map per non-default table, in list order. The default table (isTabelaPadrao) is
     * left out entirely, so a list holding only the default yields an empty list. A non-null
     * inputMap switches every map to the gateway layout, where the caller picks the output keys.
     */
    public static List<Map<String, Object>> getPrecosProdutoPorContexto(final BigDecimal codProd, final List<TabelaPreco> tabelasPreco, final Map<String, Object> inputMap) throws Exception {
        final List<Map<String, Object>> precosPorContexto = new ArrayList<>();

        // Both parameters are read once here and reused for every table, rather than read again
        // per table.
        final boolean usaPrecoPorControle = TabelaPrecoUtil.getParamPrecoPorControle();
        final boolean usaPrecoPorLocal = TabelaPrecoUtil.getParamPrecoPorLocal();

        for (final TabelaPreco tabelaPreco : tabelasPreco) {

            if (!tabelaPreco.isTabelaPadrao()) {

                if (inputMap != null) {

                    precosPorContexto.add(TabelaPrecoHelper.createRetornoPrecoProdutoGateway(tabelaPreco, codProd, usaPrecoPorControle, usaPrecoPorLocal, inputMap));

                } else {

                    precosPorContexto.add(TabelaPrecoHelper.createRetornoPrecoProdutoPadrao(tabelaPreco, codProd, usaPrecoPorControle, usaPrecoPorLocal));
                }
            }

        }

        return precosPorContexto;
    }

    /**
     * Standard layout: the table's reference key/value pair, then the fixed keys preco, dataVigor,
     * dataAlteracao, percentual and codigoTabela. The excecoes key is added only when a
     * price-by-control or price-by-location parameter is on and at least one exception was found,
     * so consumers must treat it as optional.
     */
    private static Map<String, Object> createRetornoPrecoProdutoPadrao(final TabelaPreco tabelaPreco, final BigDecimal codProd, final boolean usaPrecoPorControle, final boolean usaPrecoPorLocal) throws Exception {
        final Map<String, Object> preco = new HashMap<>();
        // This pair is put first, so a later fixed key such as preco would overwrite it if
        // getReferenceKey returned the same string.
        preco.put(tabelaPreco.getReferenceKey(), tabelaPreco.getReferenceValue());
        preco.put("preco", TabelaPrecoHelper.getPrecoProduto(tabelaPreco.getNuTab(), codProd));
        preco.put("dataVigor", tabelaPreco.getDtvigor());
        preco.put("dataAlteracao", tabelaPreco.getDtalter());
        preco.put("percentual", tabelaPreco.getPercentual());
        preco.put("codigoTabela", tabelaPreco.getCodTab());

        if (usaPrecoPorControle || usaPrecoPorLocal) {

            final List<Map<String, Object>> excecoes = TabelaPrecoHelper.getExcecoesPrecoProduto(tabelaPreco.getNuTab(), codProd);

            if (!excecoes.isEmpty()) {

                preco.put("excecoes", excecoes);
            }

        }

        return preco;
    }

    /**
     * Gateway layout: a field is emitted when inputMap carries an entry for it. The text of that
     * entry, passed through PriceListHelper.getKeyValidate, becomes the output key. For example,
     * an inputMap of {PRECO=valor} yields the reference pair plus valor mapped to the product
     * price, and no date, percentage or code fields.
     */
    private static Map<String, Object> createRetornoPrecoProdutoGateway(final TabelaPreco tabelaPreco, final BigDecimal codProd, final boolean usaPrecoPorControle, final boolean usaPrecoPorLocal, final Map<String, Object> inputMap) throws Exception {
        final Map<String, Object> preco = new HashMap<>();
        preco.put(tabelaPreco.getReferenceKey(), tabelaPreco.getReferenceValue());

        if (inputMap.get("PRECO") != null || !StringUtils.isEmpty(inputMap.get("PRECO"))) {
            preco.put(PriceListHelper.getKeyValidate(inputMap.get("PRECO").toString()), TabelaPrecoHelper.getPrecoProduto(tabelaPreco.getNuTab(), codProd));
        }

        if (inputMap.get("DATAVIGOR") != null || !StringUtils.isEmpty(inputMap.get("DATAVIGOR"))) {
            preco.put(PriceListHelper.getKeyValidate(inputMap.get("DATAVIGOR").toString()), tabelaPreco.getDtvigor());
        }

        if (inputMap.get("DATAALTERACAO") != null || !StringUtils.isEmpty(inputMap.get("DATAALTERACAO"))) {
            preco.put(PriceListHelper.getKeyValidate(inputMap.get("DATAALTERACAO").toString()), tabelaPreco.getDtalter());
        }

        if (inputMap.get("PERCENTUAL") != null || !StringUtils.isEmpty(inputMap.get("PERCENTUAL"))) {
            preco.put(PriceListHelper.getKeyValidate(inputMap.get("PERCENTUAL").toString()), tabelaPreco.getPercentual());
        }


        if (inputMap.get("CODIGOTABELA") != null || !StringUtils.isEmpty(inputMap.get("CODIGOTABELA"))) {
            preco.put(PriceListHelper.getKeyValidate(inputMap.get("CODIGOTABELA").toString()), tabelaPreco.getCodTab());
        }

        // Exceptions need both the EXCECOES entry and one of the two price parameters. The
        // exception query runs only then, and an empty result adds no key.
        if (inputMap.get("EXCECOES") != null || !StringUtils.isEmpty(inputMap.get("EXCECOES"))) {

            if (usaPrecoPorControle || usaPrecoPorLocal) {

                final List<Map<String, Object>> excecoes = TabelaPrecoHelper.getExcecoesPrecoProduto(tabelaPreco.getNuTab(), codProd);

                if (!excecoes.isEmpty()) {

                    preco.put(PriceListHelper.getKeyValidate(inputMap.get("EXCECOES").toString()), excecoes);
                }

            }
        }

        return preco;
    }

    /**
     * Lists a product's price exceptions in one table. Each TGFEXC row with both CODLOCAL and
     * CONTROLE set becomes a map with two keys: localControle, which joins the two with a comma
     * (location 10 with control A gives "10,A"), and preco, the price for that location and
     * control. Rows missing either column are skipped, so the list may be empty.
     */
    private static List<Map<String, Object>> getExcecoesPrecoProduto(final BigDecimal nuTab, final BigDecimal codProd) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODLOCAL, CONTROLE FROM TGFEXC WHERE NUTAB = :NUTAB AND CODPROD = :CODPROD");
            nSql.setNamedParameter("NUTAB", nuTab);
            nSql.setNamedParameter("CODPROD", codProd);

            final ResultSet resultSet = nSql.executeQuery();

            final List<Map<String, Object>> excecoes = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codLocal = resultSet.getBigDecimal("CODLOCAL");
                final String controle = resultSet.getString("CONTROLE");

                if ((codLocal != null) && (controle != null)) {
                    final Map<String, Object> excecao = new HashMap<>();
                    excecao.put("localControle", codLocal + "," + controle);
                    // Each kept row makes its own obtemPreco3 call while this method's session is
                    // still open.
                    excecao.put("preco", TabelaPrecoHelper.getPrecoProduto(nuTab, codProd, codLocal, controle));

                    excecoes.add(excecao);
                }

            }

            return excecoes;
        } finally {
            // Runs on success and on any exception, including one thrown by the price lookup
            // inside the loop.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the first table flagged as default, or null when none is. The loop needs a non-null
     * list.
     */
    public static TabelaPreco getTabelaPrecoPadrao(final List<TabelaPreco> tabelasPreco) {

        for (final TabelaPreco tabelaPreco : tabelasPreco) {

            if (tabelaPreco.isTabelaPadrao()) {
                return tabelaPreco;
            }

        }

        return null;
    }

    /**
     * Reads the active tables with the SQL kept in the resource TabelasPrecoByNutab.sql beside
     * this class. Rows without NUTAB or CODTAB are dropped, while the percentage and the two
     * timestamps may be null. No contexts are attached here.
     */
    private static List<TabelaPreco> getTabelasPrecoAtivaSemContexto() throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc, TabelaPrecoHelper.class, "TabelasPrecoByNutab.sql");

            final ResultSet resultSet = nSql.executeQuery();

            final List<TabelaPreco> tabelasPreco = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal nuTab = resultSet.getBigDecimal("NUTAB");
                final BigDecimal codTab = resultSet.getBigDecimal("CODTAB");
                final BigDecimal percentual = resultSet.getBigDecimal("PERCENTUAL");
                final Timestamp dtAlter = resultSet.getTimestamp("DTALTER");
                final Timestamp dtVigor = resultSet.getTimestamp("DTVIGOR");

                if ((nuTab != null) && (codTab != null)) {
                    tabelasPreco.add(new TabelaPreco(nuTab, codTab, percentual, dtAlter, dtVigor));
                }

            }

            return tabelasPreco;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Expands the bare tables into the list the pricing methods consume. The default table is kept
     * once, unchanged. For any other table, contexts found by company go onto a clone and contexts
     * found by table type go onto the original object. Each non-empty set adds its own entry, so
     * one table can appear twice, or not at all when neither lookup finds anything.
     */
    public static List<TabelaPreco> getTabelasPrecoAtivaComContexto() throws Exception {
        final List<TabelaPreco> tabelasPrecoSemContexto = TabelaPrecoHelper.getTabelasPrecoAtivaSemContexto();
        final List<TabelaPreco> tabelasPrecoComContexto = new ArrayList<>();

        final boolean usaTabelaPrecoPorEmpresa = TabelaPrecoUtil.getParamUsaTabelaPrecoPorEmpresa();
        // Zero turns off the type lookup. Any unsupported non-zero value makes
        // getContextosTabelaPrecoPorTipo throw, which aborts the whole call.
        final int tipoTabelaPreco = TabelaPrecoUtil.getParamTipoTabelaPreco();

        for (final TabelaPreco tabelaPrecoSemContexto : tabelasPrecoSemContexto) {

            if (tabelaPrecoSemContexto.isTabelaPadrao()) {
                tabelasPrecoComContexto.add(tabelaPrecoSemContexto);
                continue;
            }

            if (usaTabelaPrecoPorEmpresa) {
                final List<ContextoTabelaPreco> contextosTabelaPorEmpresa = TabelaPrecoHelper.getContextosTabelaPrecoPorEmpresa(tabelaPrecoSemContexto.getCodTab());

                if (!contextosTabelaPorEmpresa.isEmpty()) {
                    // The clone takes the company contexts instead of the original, because the
                    // original may still receive type contexts below and be added as a separate
                    // entry.
                    final TabelaPreco tabelaPrecoClone = tabelaPrecoSemContexto.clone();
                    tabelaPrecoClone.addContextos(contextosTabelaPorEmpresa);

                    tabelasPrecoComContexto.add(tabelaPrecoClone);
                }

            }

            if (tipoTabelaPreco != 0) {
                final List<ContextoTabelaPreco> contextos = TabelaPrecoHelper.getContextosTabelaPrecoPorTipo(tipoTabelaPreco, tabelaPrecoSemContexto.getCodTab());

                if (!contextos.isEmpty()) {
                    tabelaPrecoSemContexto.addContextos(contextos);

                    tabelasPrecoComContexto.add(tabelaPrecoSemContexto);
                }

            }

        }

        return tabelasPrecoComContexto;
    }

    /**
     * Maps the numeric table type to a context query: 1 and 2 both read regions, 3 and 1001 both
     * read partner profiles, 4 reads partners, 5 negotiation types, 6 locations, 7 negotiation
     * type with seller, and 8 the union of 4 and 7. Types 1000 and 9 are registered as errors with
     * their own codes and thrown, as is any other value.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipo(final int tipoTabelaPreco, final BigDecimal codTab) throws Exception {
        switch (tipoTabelaPreco) {
            case 1:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoRegiao(codTab);
            case 2:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoRegiao(codTab);
            case 3:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoPerfilParceiro(codTab);
            case 1001:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoPerfilParceiro(codTab);
            case 4:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoParceiro(codTab);
            case 5:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoNegociacao(codTab);
            case 6:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoLocal(codTab);
            case 7:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorTipoNegociacaoVendedor(codTab);
            case 8:
                return TabelaPrecoHelper.getContextosTabelaPrecoPorParceiroTipoNegociacaoVendedor(codTab);
            case 1000:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07264",
                        new IllegalArgumentException("Tipo de tabela por 'REGIAO' não é suportado para pedidos offline. Configure o parâmetro 'TIPTABPRECOS' para 'REGIAO_PARCEIRO' ou 'REGIAO_VENDEDOR'."));
            case 9:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07265",
                        new IllegalArgumentException("O tipo de tabela 'PARCEIRO_EMPRESA' não é suportado para pedidos offline. Configure o parâmetro 'TIPTABPRECOS' para outro valor."));
            default:
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07266",
                        new IllegalArgumentException("Tipo de tabela de preço desconhecido, altere o parâmetro 'TIPTABPRECOS' para um valor valido."));
        }
    }

    /**
     * Creates one company context per TGFEMP row that points at the table; null CODEMP values are
     * skipped.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorEmpresa(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODEMP FROM TGFEMP WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codEmp = resultSet.getBigDecimal("CODEMP");

                if (codEmp != null) {
                    contextos.add(new ContextoTabelaPorEmpresa(codEmp));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Used for types 1 and 2 alike. Each region linked to the table becomes a
     * ContextoTabelaPorTipoRegiaoVendedor.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoRegiao(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODREG FROM TSIREG WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codReg = resultSet.getBigDecimal("CODREG");

                if (codReg != null) {
                    contextos.add(new ContextoTabelaPorTipoRegiaoVendedor(codReg));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Serves types 3 and 1001, creating one context per partner-profile row that references the
     * table.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoPerfilParceiro(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODTIPPARC FROM TGFTPP WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codTipParc = resultSet.getBigDecimal("CODTIPPARC");

                if (codTipParc != null) {
                    contextos.add(new ContextoTabelaPorTipoPerfilParceiro(codTipParc));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Creates one context per partner whose CODTAB is this table; null codes are skipped.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoParceiro(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODPARC FROM TGFPAR WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codParc = resultSet.getBigDecimal("CODPARC");

                if (codParc != null) {
                    contextos.add(new ContextoTabelaPorTipoParceiro(codParc));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * DISTINCT collapses repeated negotiation types. The other lookups keep one context per row.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoNegociacao(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT DISTINCT CODTIPVENDA FROM TGFTPV WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codTipVenda = resultSet.getBigDecimal("CODTIPVENDA");

                if (codTipVenda != null) {
                    contextos.add(new ContextoTabelaPorTipoNegociacao(codTipVenda));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoLocal(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODLOCAL FROM TGFLOC WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codLocal = resultSet.getBigDecimal("CODLOCAL");

                if (codLocal != null) {
                    contextos.add(new ContextoTabelaPorTipoLocal(codLocal));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Needs both columns in a row: a row missing the negotiation type or the seller yields no
     * context.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorTipoNegociacaoVendedor(final BigDecimal codTab) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            final NativeSql nSql = new NativeSql(jdbc);

            nSql.appendSql("SELECT CODTIPVENDA, CODVEND FROM TGFNPV WHERE CODTAB = :CODTAB");
            nSql.setNamedParameter("CODTAB", codTab);

            final ResultSet resultSet = nSql.executeQuery();

            final List<ContextoTabelaPreco> contextos = new ArrayList<>();

            while (resultSet.next()) {

                final BigDecimal codTipVenda = resultSet.getBigDecimal("CODTIPVENDA");
                final BigDecimal codVend = resultSet.getBigDecimal("CODVEND");

                if ((codTipVenda != null) && (codVend != null)) {
                    contextos.add(new ContextoTabelaPorTipoNegociacaoVendedor(codTipVenda, codVend));
                }

            }

            return contextos;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Partner contexts come first, then negotiation-type-with-seller contexts. Each lookup opens
     * and closes its own session, and nothing removes duplicates between the two.
     */
    private static List<ContextoTabelaPreco> getContextosTabelaPrecoPorParceiroTipoNegociacaoVendedor(final BigDecimal codTab) throws Exception {
        final List<ContextoTabelaPreco> contextos = new ArrayList<>();

        contextos.addAll(TabelaPrecoHelper.getContextosTabelaPrecoPorTipoParceiro(codTab));
        contextos.addAll(TabelaPrecoHelper.getContextosTabelaPrecoPorTipoNegociacaoVendedor(codTab));

        return contextos;
    }

}
