/*
 * Groups invoice item rows read from a JDBC ResultSet into ProdutoAgrupado records. Each row
 * becomes a map of column name to value. A row equal to an earlier record (same product, tax, unit
 * and price columns) is merged into it by summing quantity and value columns and recording its
 * SEQUENCIA; otherwise it becomes a new record. Every record shares one InfoTotalProdutos holding
 * sums of VLRTOT and VLRDESC over all rows, which getProporcaoProdutoAgrupado uses to give a
 * record's share of the net total.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ProdutoAgrupadoHelper {

    /**
     * Consumes the cursor to its end and returns records in first-seen order. A null ResultSet
     * gives an empty list.
     */
    public static Collection<ProdutoAgrupado> getProdutosAgrupados(ResultSet rsetTGFITE, boolean confirmouDescontoGrandesCargas) throws Exception {

        ArrayList<ProdutoAgrupado> produtosAgrupados = new ArrayList<ProdutoAgrupado>();

        // A single instance is handed to every new record. So totals read later cover every row,
        // including rows read after that record was added.
        InfoTotalProdutos infoTotProdutos = new InfoTotalProdutos();

        if (rsetTGFITE != null) {
            while (rsetTGFITE.next()) {
                ProdutoAgrupado prod = getProdutoAgrupado(rsetTGFITE);
                // indexOf relies on the overridden equals. A match means all thirteen key columns
                // agree, with nulls counted as zero or empty.
                int index = produtosAgrupados.indexOf(prod);
                // Totals grow for every row, merged or not. VLRTOT and VLRDESC must be non-null in
                // each row, because BigDecimal.add rejects null.
                infoTotProdutos.vlrTotProdutos = infoTotProdutos.vlrTotProdutos.add(rsetTGFITE.getBigDecimal("VLRTOT"));
                infoTotProdutos.vlrDescProdutos = infoTotProdutos.vlrDescProdutos.add(rsetTGFITE.getBigDecimal("VLRDESC"));

                // Rows for which ComercialUtils.isMedicamento returns true are never merged; each
                // one stays its own record.
                if (index > -1 && !ComercialUtils.isMedicamento(prod.getBigDecimal("CODPROD"))) {
                    ProdutoAgrupado old = produtosAgrupados.get(index);

                    // For example, rows with SEQUENCIA 1 and 3 and the same key leave one record
                    // with sequences [1, 3] and QTDNEG 2 + 5 = 7.
                    old.addSequenciaLista(prod.getInt("SEQUENCIA"));

                    //soma o item atual ao anterior
                    old.addBigDecimal("QTDNEG", prod.getBigDecimal("QTDNEG"));
                    old.addBigDecimal("QTDTRIBEXPORT", prod.getBigDecimal("QTDTRIBEXPORT"));
                    old.addBigDecimal("VLRTOT", prod.getBigDecimal("VLRTOT"));
                    old.addBigDecimal("VLRREPRED", prod.getBigDecimal("VLRREPRED"));
                    // Without the flag, the merged record keeps only the first row's VLRJUROS.
                    if (confirmouDescontoGrandesCargas) {
                        old.addBigDecimal("VLRJUROS", prod.getBigDecimal("VLRJUROS"));
                    }
                    old.addBigDecimal("VLRDESC", prod.getBigDecimal("VLRDESC"));
                    old.addBigDecimal("QTDFAT", prod.getBigDecimal("QTDFAT"));
                    old.addBigDecimal("BASESTUFDEST", prod.getBigDecimal("BASESTUFDEST"));
                    old.addBigDecimal("VLRICMSUFDEST", prod.getBigDecimal("VLRICMSUFDEST"));
                    old.addBigDecimal("BASESTANT", prod.getBigDecimal("BASESTANT"));
                    old.addBigDecimal("VLRFETHAB", prod.getBigDecimal("VLRFETHAB"));

                } else {
                    // A new record starts its sequence list with its own SEQUENCIA, so merged rows
                    // append after it.
                    prod.addSequenciaLista(prod.getInt("SEQUENCIA"));
                    prod.setInfoTotalProdutos(infoTotProdutos);
                    produtosAgrupados.add(prod);
                }
            }
        }

        return produtosAgrupados;

    }

    /**
     * Reads the row under the cursor without moving it. Numeric columns become BigDecimal,
     * date-like columns become Timestamp, strings stay String, and anything else comes from
     * getObject. A null ResultSet gives an empty record.
     */
    public static ProdutoAgrupado getProdutoAgrupado(ResultSet rsetTGFITE) throws Exception {
        ProdutoAgrupado produtoAgrupado = new ProdutoAgrupado();

        if (rsetTGFITE != null) {
            ResultSetMetaData rsetMetadataIte = rsetTGFITE.getMetaData();

            for (int i = 1; i <= rsetMetadataIte.getColumnCount(); i++) {

                // Throws if the class name reported by the driver cannot be loaded.
                Class<?> fieldClass = Class.forName(rsetMetadataIte.getColumnClassName(i));
                String fieldName = rsetMetadataIte.getColumnName(i);
                Object fieldValue = null;

                // Integer and Long columns are also stored as BigDecimal, which is what the typed
                // getters cast to.
                if (Number.class.isAssignableFrom(fieldClass)) {
                    fieldValue = rsetTGFITE.getBigDecimal(fieldName);
                } else if (Date.class.isAssignableFrom(fieldClass)) {
                    fieldValue = rsetTGFITE.getTimestamp(fieldName);
                } else if (String.class == fieldClass) {
                    fieldValue = rsetTGFITE.getString(fieldName);
                } else {
                    fieldValue = rsetTGFITE.getObject(fieldName);
                }

                // If two columns share a name, the later one overwrites the earlier entry in the
                // map.
                produtoAgrupado.produto.put(fieldName, fieldValue);
            }
        }

        return produtoAgrupado;
    }

    /**
     * Row values keyed by column name. The typed getters cast the stored object, so a value of
     * another type throws ClassCastException. equals defines the grouping key.
     */
    public static class ProdutoAgrupado {

        private Map<String, Object> produto = new HashMap<String, Object>();
        private Collection<Integer> listaSequencias;
        private InfoTotalProdutos totalProdutos;

        public BigDecimal getBigDecimal(String name) {
            if (produto.get(name) != null) {
                return (BigDecimal) produto.get(name);
            } else {
                return null;
            }
        }

        /**
         * A missing or null column gives 0 here and in getInt, rather than null.
         */
        public double getDouble(String name) {
            if (produto.get(name) != null) {
                return ((BigDecimal) produto.get(name)).doubleValue();
            } else {
                return 0d;
            }
        }

        public int getInt(String name) {
            if (produto.get(name) != null) {
                return ((BigDecimal) produto.get(name)).intValue();
            } else {
                return 0;
            }
        }

        public String getString(String name) {
            if (produto.get(name) != null) {
                return (String) produto.get(name);
            } else {
                return null;
            }
        }

        public Object getObject(String name) {
            return produto.get(name);
        }

        /**
         * Both sides go through BigDecimalUtil.getValueOrZero before adding, and the sum replaces
         * the entry.
         */
        public void addBigDecimal(String name, BigDecimal value) {
            BigDecimal newValue = BigDecimalUtil.getValueOrZero(getBigDecimal(name)).add(BigDecimalUtil.getValueOrZero(value));
            produto.put(name, newValue);
        }

        /**
         * The list is created on first use; duplicates are kept in insertion order.
         */
        public void addSequenciaLista(Integer seq) {
            if (listaSequencias == null) {
                listaSequencias = new ArrayList<Integer>();

            }
            listaSequencias.add(seq);
        }

        /**
         * Returns null if no sequence was ever added, otherwise the record's own list.
         */
        public Collection<Integer> getSequenciasAgrupamento() {
            return listaSequencias;
        }

        /**
         * Never null: gives an empty collection when no sequence was added.
         */
        public Collection<BigDecimal> getSequenciasAgrupamentoAsBigDecimal() {
            Collection<BigDecimal> sequencias = new ArrayList<BigDecimal>();

            if (listaSequencias != null) {
                for (Integer sequencia : listaSequencias) {
                    sequencias.add(BigDecimal.valueOf(sequencia));
                }
            }

            return sequencias;
        }

        public void setInfoTotalProdutos(InfoTotalProdutos info) {
            totalProdutos = info;
        }

        /**
         * Computes (VLRTOT - VLRDESC) / (sum VLRTOT - sum VLRDESC) with BigDecimalUtil.MATH_CTX.
         * For example, an item at 100 - 20 = 80 over totals of 200 - 40 = 160 gives 0.5. VLRTOT
         * and VLRDESC must be present in the map.
         */
        public BigDecimal getProporcaoProdutoAgrupado() {
            BigDecimal totalItem = getBigDecimal("VLRTOT").subtract(getBigDecimal("VLRDESC"));

            // Previne divisão por zero
            if (totalItem.compareTo(BigDecimal.ZERO) != 0 && totalProdutos != null) {
                BigDecimal totalProdutosNota = totalProdutos.vlrTotProdutos.subtract(totalProdutos.vlrDescProdutos);
                // Comparing the double value treats zero at any scale, such as 0.00, as zero.
                if (!(totalProdutosNota.doubleValue() == 0d)) {
                    return totalItem.divide(totalProdutosNota, BigDecimalUtil.MATH_CTX);
                }
            }

            return BigDecimal.ZERO;
        }

        /**
         * Values are compared with compareTo, so 1.0 equals 1.00, and an absent column matches 0
         * or the empty string.
         */
        @Override public boolean equals(Object obj) {
            ProdutoAgrupado prodAgrup = (ProdutoAgrupado) obj;
            boolean codProdIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODPROD")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODPROD"))) == 0;
            boolean codTribIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODTRIB")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODTRIB"))) == 0;
            boolean cstIpiIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CSTIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CSTIPI"))) == 0;
            boolean codCfoIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODCFO")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODCFO"))) == 0;
            boolean usoProdIgual = StringUtils.getNullAsEmpty(this.getString("USOPROD")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("USOPROD")));
            boolean codVolIgual = StringUtils.getNullAsEmpty(this.getString("CODVOL")).equals(StringUtils.getNullAsEmpty(prodAgrup.getString("CODVOL")));
            boolean vlrUnitIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("VLRUNIT")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("VLRUNIT"))) == 0;

            boolean aliqIcmsIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQICMS")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQICMS"))) == 0;
            boolean aliqIpiIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQIPI")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQIPI"))) == 0;
            boolean cestIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("CODESPECST")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("CODESPECST"))) == 0;
            boolean aliqStIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQST")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQST"))) == 0;
            boolean ivaIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("IVA")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("IVA"))) == 0;
            boolean aliqFehtabIgual = BigDecimalUtil.getValueOrZero(this.getBigDecimal("ALIQFETHAB")).compareTo(BigDecimalUtil.getValueOrZero(prodAgrup.getBigDecimal("ALIQFETHAB"))) == 0;

            boolean result = codProdIgual && codTribIgual && cstIpiIgual && codCfoIgual && usoProdIgual && codVolIgual && vlrUnitIgual &&
                    aliqIcmsIgual && aliqIpiIgual && cestIgual && aliqStIgual && ivaIgual && aliqFehtabIgual;

            return result;
        }
    }

    /**
     * Running sums of VLRTOT and VLRDESC, both starting at zero. The helper updates these fields
     * directly rather than through the setters.
     */
    public static class InfoTotalProdutos {
        private BigDecimal vlrTotProdutos = BigDecimal.ZERO;
        private BigDecimal vlrDescProdutos = BigDecimal.ZERO;

        public BigDecimal getVlrTotProdutos() {
            return vlrTotProdutos;
        }

        public void setVlrTotProdutos(BigDecimal vlrTotProdutos) {
            this.vlrTotProdutos = vlrTotProdutos;
        }

        public BigDecimal getVlrDescProdutos() {
            return vlrDescProdutos;
        }

        public void setVlrDescProdutos(BigDecimal vlrDescProdutos) {
            this.vlrDescProdutos = vlrDescProdutos;
        }
    }

}
