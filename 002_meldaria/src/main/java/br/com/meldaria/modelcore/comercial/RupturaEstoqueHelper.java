/*
 * Records which products are out of stock for the previous day and offers a check for whether
 * today is a working day. verificaRupturaProduto opens one JDBC session and hands it to every
 * private step in a fixed order. First it stores the count of products set up for stockout
 * tracking. Next it rebuilds TGFRUPLISCONPRO from each product's control list. Then it runs the
 * stockout query and inserts one TGFRUP row per result. Every row is dated yesterday.
 * validaDiaUtil stands alone and reads one day-off parameter for the current weekday.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RupturaEstoqueHelper {

    /**
     * Only static methods are exposed, so instances are not needed.
     */
    private RupturaEstoqueHelper() {
    }

    /**
     * Entry point for the daily stockout run. The count insert, the temp-table clear and the
     * refill all happen before the stockout query is executed.
     */
    public static void verificaRupturaProduto() throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // This single session is shared by every helper call below, and the finally block
            // closes it even if a step throws.
            jdbc.openSession();

            preencheQtdDeProdutoMarcadoRuptura(jdbc);

            List<ItemControle> produtoTipoLista = getListControleTGFPRO(jdbc);
            // Clearing before refilling means each run starts from an empty TGFRUPLISCONPRO
            // instead of adding to rows left by earlier runs.
            limpaTabelaTempListContProd(jdbc);
            preencheTabelaTempListContProd(produtoTipoLista, jdbc);

            List<ItemRupturaEstoque> produtoComRupturaEstoque = getItemsRupturaEstoque(jdbc);
            // When no stockouts are found, no TGFRUP rows are written.
            if (!produtoComRupturaEstoque.isEmpty()) {
                insereRupturaProduto(produtoComRupturaEstoque, jdbc);
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Counts the products marked for stockout tracking and stores that total with yesterday's date
     * in TGFRUPQTDPROD. A product counts if its own CALRUPTURAESTOQUE is 'S' or its group's is
     * 'S'.
     */
    private static void preencheQtdDeProdutoMarcadoRuptura(JdbcWrapper jdbc) throws Exception {

        NativeSql queStartCount = null;
        NativeSql qtdDeProdutoRuptura = null;
        ResultSet total = null;
        Integer quantidadeDeProduto = null;

        try {
            queStartCount = new NativeSql(jdbc);

            queStartCount.appendSql("SELECT COUNT(*) AS TOTAL FROM ");
            queStartCount.appendSql("(SELECT CODPROD  FROM TGFPRO PRO "
                    + " INNER JOIN TGFGRU GRU ON PRO.CODGRUPOPROD = GRU.CODGRUPOPROD"
                    + " WHERE GRU.CALRUPTURAESTOQUE = 'S' ");

            // UNION drops duplicate codes, so a product flagged both directly and through its
            // group is counted once.
            queStartCount.appendSql("UNION ");

            queStartCount.appendSql("SELECT CODPROD  FROM TGFPRO P "
                    + "WHERE P.CALRUPTURAESTOQUE = 'S') TOTAL");

            total = queStartCount.executeQuery();

            // COUNT returns a single row. If no row were read, the insert below would receive a
            // null total.
            if (total.next()) {
                quantidadeDeProduto = total.getInt("TOTAL");
            }

            qtdDeProdutoRuptura = new NativeSql(jdbc);

            // The movement date is one day before today, so a run on 2 March stores "yyyy-MM-dd"
            // for 1 March.
            String dataMovimentacao = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    .format(LocalDate.now().minusDays(1));


            // Dialect 0 takes the TO_DATE form to convert the string parameter. Any other dialect
            // binds the string directly.
            String StringInsertQdtProduto = (jdbc.getDialect() == 0) ? "INSERT INTO TGFRUPQTDPROD (DTMOV, QTDPRODTOTAL) VALUES (TO_DATE(:DTMOV, 'yyyy/MM/dd'), :QTDPRODTOTAL)" :
                    "INSERT INTO TGFRUPQTDPROD (DTMOV, QTDPRODTOTAL) VALUES (:DTMOV, :QTDPRODTOTAL)";

            qtdDeProdutoRuptura.appendSql(StringInsertQdtProduto);


            qtdDeProdutoRuptura.setNamedParameter("DTMOV", dataMovimentacao);
            qtdDeProdutoRuptura.setNamedParameter("QTDPRODTOTAL", quantidadeDeProduto);

            qtdDeProdutoRuptura.executeUpdate();

        } finally {
            JdbcUtils.closeResultSet(total);
            NativeSql.releaseResources(queStartCount);
            NativeSql.releaseResources(qtdDeProdutoRuptura);
        }
    }

    /**
     * Inserts one TGFRUP row per stockout item, dated yesterday, using the same dialect choice as
     * the count insert.
     */
    private static void insereRupturaProduto(List<ItemRupturaEstoque> produtoComRupturaEstoque, JdbcWrapper jdbc) {

        produtoComRupturaEstoque.forEach(produto -> {

            NativeSql produtoComRuptura = null;

            try {
                produtoComRuptura = new NativeSql(jdbc);

                String dataMovimentacao = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                        .format(LocalDate.now().minusDays(1));

                String StringInsertRuptura = (jdbc.getDialect() == 0) ?
                        "INSERT INTO TGFRUP (DTMOV, CODPROD, CODEMP, CODLOCAL, CONTROLE) VALUES (TO_DATE(:DTMOV, 'yyyy/MM/dd'), :CODPROD, :CODEMP, :CODLOCAL, :CONTROLE)"
                        : "INSERT INTO TGFRUP (DTMOV, CODPROD, CODEMP, CODLOCAL, CONTROLE) VALUES (:DTMOV, :CODPROD, :CODEMP, :CODLOCAL, :CONTROLE)";

                produtoComRuptura.appendSql(StringInsertRuptura);

                produtoComRuptura.setNamedParameter("DTMOV", dataMovimentacao);
                produtoComRuptura.setNamedParameter("CODPROD", produto.codProd);
                produtoComRuptura.setNamedParameter("CODEMP", produto.codEmp);
                produtoComRuptura.setNamedParameter("CODLOCAL", produto.codLocal);
                produtoComRuptura.setNamedParameter("CONTROLE", produto.controle);

                produtoComRuptura.executeUpdate();


            } catch (Exception e) {
                // A failure on one item is printed and the loop goes on to the next item, so this
                // method never throws.
                e.printStackTrace();
            } finally {
                NativeSql.releaseResources(produtoComRuptura);
                JdbcWrapper.closeSession(jdbc);
            }
        });
    }

    /**
     * Writes one TGFRUPLISCONPRO row per product and control pair. For example, a product with
     * controls A and B yields two rows. Failures are printed per row and do not stop the loop.
     */
    private static void preencheTabelaTempListContProd(List<ItemControle> produtoTipoLista, JdbcWrapper jdbc) {

        produtoTipoLista.forEach(produto -> {

            for (String controle : produto.controles) {


                NativeSql inserirProdutoControle = null;

                try {

                    inserirProdutoControle = new NativeSql(jdbc);
                    inserirProdutoControle.appendSql(
                            "INSERT INTO TGFRUPLISCONPRO (CODPROD, CONTROLE) VALUES (:CODPROD, :CONTROLE)");
                    inserirProdutoControle.setNamedParameter("CODPROD", produto.codProd);
                    inserirProdutoControle.setNamedParameter("CONTROLE", controle);
                    inserirProdutoControle.executeUpdate();


                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    NativeSql.releaseResources(inserirProdutoControle);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        });
    }

    /**
     * Deletes every row of TGFRUPLISCONPRO. There is no WHERE clause.
     */
    private static void limpaTabelaTempListContProd(JdbcWrapper jdbc) throws Exception {

        NativeSql deleteTempLisConProd = null;

        try {
            deleteTempLisConProd = new NativeSql(jdbc);

            deleteTempLisConProd.appendSql("DELETE FROM TGFRUPLISCONPRO ");

            deleteTempLisConProd.executeUpdate();
        } finally {
            NativeSql.releaseResources(deleteTempLisConProd);
        }
    }

    /**
     * Runs the query stored in queGetListControleTGFPRO.sql and turns each row into a product code
     * plus its LISCONTEST text split into separate controls.
     */
    private static List<ItemControle> getListControleTGFPRO(JdbcWrapper jdbc) throws Exception {

        NativeSql listControle = null;
        ResultSet result = null;

        try {
            listControle = new NativeSql(jdbc);
            listControle.loadSql(RupturaEstoqueHelper.class, "queGetListControleTGFPRO.sql");

            result = listControle.executeQuery();

            List<ItemControle> itemsControle = new ArrayList<>();

            while (result.next()) {
                ItemControle controle = new ItemControle();
                controle.codProd = result.getBigDecimal("CODPROD");
                // A null LISCONTEST would make the split throw. The method would then end through
                // its finally block.
                controle.controles = quebraStringControle(result.getString("LISCONTEST"));
                itemsControle.add(controle);
            }

            return itemsControle;
        } finally {
            NativeSql.releaseResources(listControle);
            JdbcUtils.closeResultSet(result);
        }
    }

    /**
     * Runs the query stored in queIndetificaRupturaEstoque.sql and maps each row to product,
     * company, location and control.
     */
    private static List<ItemRupturaEstoque> getItemsRupturaEstoque(JdbcWrapper jdbc) throws Exception {

        NativeSql itemsRuputuraEstoque = null;
        ResultSet result = null;

        try {
            boolean banco = jdbc.getDialect() == 0;
            itemsRuputuraEstoque = new NativeSql(jdbc);
            itemsRuputuraEstoque.loadSql(RupturaEstoqueHelper.class, "queIndetificaRupturaEstoque.sql");

            // Passes ORACLE when dialect is 0 and SQLSERVER otherwise, the same pairing the insert
            // methods use for TO_DATE.
            itemsRuputuraEstoque.removeSQLComment(banco ? "ORACLE" : "SQLSERVER");

            result = itemsRuputuraEstoque.executeQuery();

            List<ItemRupturaEstoque> produtosComRupturaEstoque = new ArrayList<>();

            while (result.next()) {
                ItemRupturaEstoque produto = new ItemRupturaEstoque();
                produto.codProd = result.getBigDecimal("CODPROD");
                produto.codEmp = result.getBigDecimal("CODEMP");
                produto.codLocal = result.getBigDecimal("CODLOCAL");
                produto.controle = result.getString("CONTROLE");
                produtosComRupturaEstoque.add(produto);
            }

            return produtosComRupturaEstoque;

        } finally {
            NativeSql.releaseResources(itemsRuputuraEstoque);
            JdbcUtils.closeResultSet(result);
        }
    }

    /**
     * Splits on newline, and String.split drops trailing empty strings. For example, "A\nB\n"
     * gives ["A", "B"] and "" gives [""].
     */
    private static String[] quebraStringControle(String string) {
        return string.split("\n");
    }

    /**
     * Returns true unless today's day-off parameter is true. Any exception, including a missing or
     * non-boolean parameter, yields false.
     */
    public static boolean validaDiaUtil() {

        try {
            Calendar calendario = Calendar.getInstance();
            Integer diaSemana = calendario.get(Calendar.DAY_OF_WEEK);
            String paramentro = "";

            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. For example, a
            // Wednesday gives 4 and reads "folga.quarta".
            switch (diaSemana) {
                case 1:
                    paramentro = "folga.domingo";
                    break;
                case 2:
                    paramentro = "folga.segunda";
                    break;
                case 3:
                    paramentro = "folga.terca";
                    break;
                case 4:
                    paramentro = "folga.quarta";
                    break;
                case 5:
                    paramentro = "folga.quinta";
                    break;
                case 6:
                    paramentro = "folga.sexta";
                    break;
                case 7:
                    paramentro = "folga.sabado";
                    break;
            }
            var folga = (boolean) MGECoreParameter.getParameter(paramentro);

            return !folga;

        } catch (Exception e) {
            return false;
        }
    }

    //CLASSE INTERNA
    private static class ItemControle {
        /**
         * Product code and the individual control values taken from LISCONTEST.
         */
        private BigDecimal codProd;
        private String[] controles;
    }

    /**
     * One stockout result row, copied field for field into a TGFRUP insert.
     */
    private static class ItemRupturaEstoque {
        private BigDecimal codProd;
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private String controle;
    }
}
