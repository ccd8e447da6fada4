/*
 * Adapts a JDBC ResultSet to the JasperReports JRDataSource interface. next() advances the cursor
 * and publishes the row index as a thread property. getFieldValue reads the column named by the
 * report field from the current row, picking the ResultSet getter by the field's declared class.
 * It then passes the value, with the report type string, through an optional
 * DataSourceInterceptor. getValuesCurrentRow returns a snapshot of every column in the current
 * row, and read errors become JRException.
 */
package br.com.meldaria.modelcore.util;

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
   /**
    * Optional; while null, field values are returned exactly as read.
    */
   private DataSourceInterceptor interceptor;
   private ResultSet resultSet;
   /**
    * Number of next() calls so far, starting at 0.
    */
   private int currentRowIndex;
   private String tipoRelatorio;

   public JRDataSetMeldaria(ResultSet resultSet) {
      if (resultSet == null) {
         throw new IllegalArgumentException("O ResultSet não pode ser nulo!");
      } else {
         this.resultSet = resultSet;
      }
   }

   public Object getFieldValue(JRField field) throws JRException {
      try {
         Object value = null;
         // For fields declared as Date, the Timestamp is turned into a plain java.util.Date; SQL
         // NULL stays null.
         if (field.getValueClass() == Date.class) {
            value = this.resultSet.getTimestamp(field.getName());
            if (value != null) {
               value = new Date(((Timestamp)value).getTime());
            }
         } else if (field.getValueClass() == Integer.class) {
            // getInt and getDouble return 0 for SQL NULL, so Integer and Double fields never
            // receive null here.
            value = this.resultSet.getInt(field.getName());
         } else if (field.getValueClass() == Double.class) {
            value = this.resultSet.getDouble(field.getName());
         } else if (field.getValueClass() == BigDecimal.class) {
            value = this.resultSet.getBigDecimal(field.getName());
         } else if (field.getValueClass() == Timestamp.class) {
            value = this.resultSet.getTimestamp(field.getName());
         } else {
            // Any other declared class gets whatever getObject returns, unconverted.
            value = this.resultSet.getObject(field.getName());
         }

         // The interceptor sees the already converted value, and its result replaces that value.
         if (this.interceptor != null) {
            value = this.interceptor.interceptFieldValue(this, this.tipoRelatorio, field, value);
         }

         return value;
      } catch (Exception ex) {
         // Any failure, a type mismatch included, is reported with the column name, and the
         // original error is kept as the cause.
         JRException erro = new JRException("Erro ao obter o valor da coluna \'" + field.getName() + "\'. Verifique se o tipo declarado no campo do relatório é compativel com a expressão do SQL.");
         erro.initCause(ex);
         throw erro;
      }
   }

   public ResultSetMetaData getResultSetMetaData() throws Exception {
      return this.resultSet.getMetaData();
   }

   /**
    * Maps each upper-cased column name to its name, label and value, so names that differ only in
    * case overwrite each other. Returns null instead of throwing when anything fails.
    */
   public Map getValuesCurrentRow() throws Exception {
      Map result = new HashMap();

      try {
         ResultSetMetaData data = this.resultSet.getMetaData();

         // JDBC column indexes start at 1.
         for(int i = 1; i <= data.getColumnCount(); ++i) {
            String columnName = data.getColumnName(i);
            JRDataSetMeldaria.ColumnReportMetadata metaData = new JRDataSetMeldaria.ColumnReportMetadata(columnName, data.getColumnLabel(i), this.resultSet.getObject(columnName));
            result.put(columnName.toUpperCase(), metaData);
         }

         return result;
      } catch (Exception ignored) {
         result = null;
         return null;
      }
   }

   public boolean next() throws JRException {
      try {
         // The index is stored before the increment, so the first call publishes 0, the second 1,
         // and so on; it is set even on the call that finds no more rows.
         ThreadProperties.setThreadProperty("currentRowIndex", new Integer(this.currentRowIndex));
         ++this.currentRowIndex;
         return this.resultSet.next();
      } catch (Exception ex) {
         JRException e = new JRException(ex);
         e.initCause(ex);
         throw e;
      }
   }

   public void setInterceptor(DataSourceInterceptor interceptor) {
      this.interceptor = interceptor;
   }

   /**
    * Holds one column of the current row, as built by getValuesCurrentRow.
    */
   public static class ColumnReportMetadata {
      private Object value;
      private String columnLabel;
      private String columnName;

      public ColumnReportMetadata() {
      }

      public ColumnReportMetadata(String columnName, String columnLabel, Object value) {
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
    * Hook that can replace each field value; whatever it throws becomes a JRException in
    * getFieldValue.
    */
   public interface DataSourceInterceptor {
      Object interceptFieldValue(JRDataSetMeldaria dataSet, String tipoRelatorio, JRField field, Object value) throws Exception;
   }

   public String getTipoRelatorio() {
      return this.tipoRelatorio;
   }

   /**
    * Passed unchanged to the interceptor for every field.
    */
   public void setTipoRelatorio(String tipoRelatorio) {
      this.tipoRelatorio = tipoRelatorio;
   }
}
