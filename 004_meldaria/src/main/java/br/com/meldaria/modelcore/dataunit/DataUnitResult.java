/*
 * Filled only through setters by whoever runs the query; only the total can be read back here. The
 * primitive offset, limit and hasMore start at 0 and false until set.
 */
package br.com.meldaria.modelcore.dataunit;

import java.math.BigDecimal;
import java.util.List;

/**
 * Página de registros de uma consulta: registros, deslocamento, limite, total e se há mais.
 */
public class DataUnitResult {
    private List<DataUnitRecord> records;
    private int offset;
    private int limit;
    /**
     * BigDecimal rather than int, so it stays null until setTotal is called.
     */
    private BigDecimal total;
    private boolean hasMore;

    public void setRecords(List<DataUnitRecord> records) {
        this.records = records;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }
}
