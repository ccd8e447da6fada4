/*
 * Copies a whole JDBC result set into memory as string rows, closes it, and then lets callers walk
 * the copy with a cursor. The constructor fills the column-name map and the row list. next moves
 * the shared position that every getString and getBigDecimal call reads, so values appear only
 * after next has returned true. Columns are addressed by 1-based index or by exact name.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Result {
    /**
     * One map per row, keyed by 1-based column index; SQL NULL is stored as an empty string.
     */
    private ArrayList<Map<Integer, String>> rSet = new ArrayList<Map<Integer, String>>();
    private Map<Integer, String> rNames = new HashMap<Integer, String>();
    private int rCounter;
    private int cCounter = 0;
    /**
     * Null means before the first row; otherwise it is the 0-based index of the current row.
     */
    private Integer rPosition = null;

    /**
     * An exception while reading is printed and swallowed, which leaves only the rows read so far.
     * The result set is passed to closeResultSet either way, so the caller must not use it
     * afterwards.
     */
    public Result(ResultSet resultSet) {
        try {
            this.cCounter = 0;
            while (this.cCounter < resultSet.getMetaData().getColumnCount()) {
                this.rNames.put(this.cCounter + 1, resultSet.getMetaData().getColumnName(this.cCounter + 1));
                this.cCounter++;
            }

            while (resultSet.next()) {
                Map<Integer, String> currentRow = new HashMap<Integer, String>();

                for (int i = 1; i <= this.cCounter; i++) {
                    if (resultSet.getString(i) == null) currentRow.put(i, "");
                    else currentRow.put(i, resultSet.getString(i));
                }
                this.rSet.add(currentRow);
                this.rCounter++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }
    }

    public Map<String, Object> getColumns() {
        Map<String, Object> colunas = new HashMap<String, Object>();
        for (int i = 0; i < this.rNames.size(); i++) {
            colunas.put(this.rNames.get(i), this.rSet.get(i));
        }
        return colunas;
    }

    public int sizeRows() {
        return this.rCounter;
    }

    public int sizeColumns() {
        return this.cCounter;
    }

    /**
     * After the last row it returns false and rewinds to before the first row, so a later loop
     * starts over. With two rows the calls give true (row 0), true (row 1), then false with the
     * position null again.
     */
    public boolean next() {
        if (this.rCounter == 0 || rPosition != null && this.rCounter == rPosition.intValue() + 1) {
            rPosition = null;

            return false;
        } else {
            if (rPosition == null) rPosition = 0;
            else this.rPosition++;

            return true;
        }
    }

    public String getString(String coluna) {
        Integer pos = null;

        // The name match is exact and case-sensitive, and with duplicate names the lowest index
        // wins. An unknown name, or a cursor not on a row, yields an empty string.
        for (int i = 1; i <= this.rNames.size(); i++) {
            if (coluna.equals(this.rNames.get(i))) {
                pos = Integer.valueOf(i);

                break;
            }
        }

        if (pos != null && this.rPosition != null) {
            return this.rSet.get(this.rPosition).get(pos);
        }
        return "";
    }

    /**
     * An index outside 1..sizeColumns gives null from the row map rather than an empty string.
     */
    public String getString(int coluna) {
        if (this.rPosition != null) {
            return this.rSet.get(this.rPosition).get(coluna);
        }
        return "";
    }

    public BigDecimal getBigDecimal(String coluna) {
        Integer pos = null;

        for (int i = 1; i <= this.rNames.size(); i++) {
            if (coluna.equals(this.rNames.get(i))) {
                pos = Integer.valueOf(i);

                break;
            }
        }

        // Unparsable text, including the empty string stored for NULL, becomes null through the
        // catch.
        if (pos != null && this.rPosition != null) {
            try {
                return new BigDecimal(this.rSet.get(this.rPosition).get(pos));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Parse failures are not caught here, so a NULL column stored as an empty string throws
     * NumberFormatException.
     */
    public BigDecimal getBigDecimal(int coluna) {
        if (this.rPosition != null) {
            return new BigDecimal(this.rSet.get(this.rPosition).get(Integer.valueOf(coluna)));
        }
        return null;
    }

    public void resetIndex() {
        this.rPosition = null;
    }
}
