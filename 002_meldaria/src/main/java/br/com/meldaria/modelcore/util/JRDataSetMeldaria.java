/*
 * Adapts a JDBC ResultSet to a JasperReports data source. next advances the cursor and publishes
 * the row index as a thread property. getFieldValue reads the named column with the getter
 * matching the field's declared class, then passes the value through an optional interceptor
 * together with the report type. getValuesCurrentRow gives every column of the current row as a
 * map. Failures are registered under error codes and rethrown as JRException.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class JRDataSetMeldaria implements JRDataSource {

    private DataSourceInterceptor interceptor;
    private ResultSet resultSet;
    private int currentRowIndex;
    private String tipoRelatorio;

    public JRDataSetMeldaria(ResultSet resultSet) {
        if (resultSet == null) {
            // A null ResultSet is rejected at construction, so later methods can dereference it
            // without checks.
            throw SKError.registry(TSLevel.ERROR, "CORE_E03049", new IllegalArgumentException("O ResultSet não pode ser nulo!"));
        }
        this.resultSet = resultSet;
    }

    public Object getFieldValue(JRField field) throws JRException {
        try {
            Object value = null;

            if (field.getValueClass() == Date.class) {
                // java.util.Date fields are read as Timestamp and turned into a plain Date; SQL
                // NULL stays null.
                value = resultSet.getTimestamp(field.getName());
                if (value != null) {
                    value = new Date(((Timestamp) value).getTime());
                }

            } else if (field.getValueClass() == Integer.class) {
                // getInt and getDouble give 0 for SQL NULL, so Integer and Double fields receive 0
                // rather than null.
                value = resultSet.getInt(field.getName());
            } else if (field.getValueClass() == Double.class) {
                value = resultSet.getDouble(field.getName());
            } else if (field.getValueClass() == BigDecimal.class) {
                value = resultSet.getBigDecimal(field.getName());
            } else if (field.getValueClass() == Timestamp.class) {
                value = resultSet.getTimestamp(field.getName());
            } else {
                // Any other declared class takes whatever object the driver returns.
                value = resultSet.getObject(field.getName());
            }

            if (interceptor != null) {
                // The interceptor may replace the value; it receives this data source and the
                // report type so it can decide per report.
                value = interceptor.interceptFieldValue(this, tipoRelatorio, field, value);
            }
            return value;
        } catch (Exception e) {
            // Covers interceptor exceptions too; the message points at a mismatch between the
            // field's declared type and the SQL expression.
            JRException erro = SKError.registry(TSLevel.ERROR, "CORE_E03050",
                    new JRException("Erro ao obter o valor da coluna '" + field.getName() + "'. "
                            + "Verifique se o tipo declarado no campo do relatório é compativel com a expressão do SQL."));
            erro.initCause(e);
            throw erro;
        }
    }

    public ResultSetMetaData getResultSetMetaData() throws Exception {
        return resultSet.getMetaData();
    }

    public Map getValuesCurrentRow() throws Exception {
        Map result = new HashMap();

        try {
            ResultSetMetaData data = resultSet.getMetaData();

            // JDBC columns are numbered from 1.
            for (int i = 1; i <= data.getColumnCount(); i++) {
                String columnName = data.getColumnName(i);
                ColumnReportMetadata metaData = new ColumnReportMetadata(columnName, data.getColumnLabel(i),
                        resultSet.getObject(columnName));

                // Keys are upper-cased names, and a repeated name overwrites the earlier entry.
                result.put(columnName.toUpperCase(), metaData);
            }

        } catch (Exception ignored) {
            // Any failure yields null rather than an exception, so callers must check for null.
            result = null;
        }

        return result;
    }

    public boolean next() throws JRException {

        try {
            // The index is stored before the increment, so the first call publishes 0; it is
            // stored even when next then returns false.
            ThreadProperties.setThreadProperty("currentRowIndex", new Integer(currentRowIndex));
            currentRowIndex++;
            return resultSet.next();
        } catch (Exception e) {
            JRException erro = SKError.registry(TSLevel.ERROR, "CORE_E03051", new JRException(e));
            erro.initCause(e);
            throw erro;
        }

    }

    public void setInterceptor(DataSourceInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Name, label and value of one column in the current row.
     */
    public static class ColumnReportMetadata {

        private Object value;
        private String columnLabel;
        private String columnName;

        public ColumnReportMetadata() {
            super();
        }

        public ColumnReportMetadata(String columnName, String columnLabel, Object value) {
            super();
            this.columnName = columnName;
            this.columnLabel = columnLabel;
            this.value = value;
        }

        public String getColumnLabel() {
            return this.columnLabel;
        }

        public String getColumnName() {
            return this.columnName;
        }

        public Object getValue() {
            return this.value;
        }

        public void setColumnLabel(String columnLabel) {
            this.columnLabel = columnLabel;
        }

        public void setColumnName(String columnName) {
            this.columnName = columnName;
        }

        public void setValue(Object value) {
            this.value = value;
        }

    }

    /**
     * Hook that can rewrite each field value before it reaches the report.
     */
    public interface DataSourceInterceptor {

        public Object interceptFieldValue(JRDataSetMeldaria dataSource, String reportType, JRField field, Object value)
                throws Exception;

    }

    public String getTipoRelatorio() {
        return tipoRelatorio;
    }

    public void setTipoRelatorio(String tipoRelatorio) {
        this.tipoRelatorio = tipoRelatorio;
    }

}
