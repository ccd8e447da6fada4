/*
 * Maps the current row of a print-job query into a new PrintJob, reading columns by name and
 * parsing JOBSTATUS, TIPODOC and MIMETYPE into their enums. It neither moves the cursor nor closes
 * the ResultSet, so the caller must position it on a row before each call and owns its lifecycle.
 * Any SQL or parse error is registered through SKError and rethrown as a ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class ResultSetToPrintJobConverter implements Converter<ResultSet, PrintJob> {

  private boolean loadFile;
  
  /**
   * The no-argument constructor, the one PrintConversionService registers, sets loadFile to true.
   */
  public ResultSetToPrintJobConverter() {
    this(true);
  }
  
  public ResultSetToPrintJobConverter(boolean loadFile) {
    this.loadFile = loadFile;
  }
  
  @Override
  public PrintJob convert(ResultSet source) {
    try {
      PrintJob job = new PrintJob();
      // The three enum lookups run before any setter. A NULL column makes valueOf throw
      // NullPointerException and an unknown name throws IllegalArgumentException, and both end as
      // a ConversionException.
      PrintJobStatus jobStatus = PrintJobStatus.valueOf(source.getString("JOBSTATUS")); //$NON-NLS-1$
      DocType docType = DocType.valueOf(source.getString("TIPODOC")); //$NON-NLS-1$
      DocTaste docTaste = DocTaste.valueOf(source.getString("MIMETYPE")); //$NON-NLS-1$
      
      job.setNujpr(source.getBigDecimal("NUJPR")); //$NON-NLS-1$
      job.setJobId(source.getString("JOBID")); //$NON-NLS-1$
      job.setIdGrupoJob(source.getString("IDGRUPOJOB")); //$NON-NLS-1$
      job.setDescription(source.getString("DESCRIPTION")); //$NON-NLS-1$
      job.setJobStatus(jobStatus);
      job.setMsgStatus(source.getString("MSGERRO")); //$NON-NLS-1$
      job.setDocType(docType);
      job.setIdDoc(source.getString("IDDOC")); //$NON-NLS-1$
      job.setDocTaste(docTaste);
      job.setFileName(source.getString("FILENAME")); //$NON-NLS-1$
      job.setUserId(source.getBigDecimal("CODUSU")); //$NON-NLS-1$
      job.setUserName(source.getString("NOMEUSU")); //$NON-NLS-1$
      job.setDhinc(source.getTimestamp("DHINC")); //$NON-NLS-1$
      job.setDhUltEnv(source.getTimestamp("DHULTENV")); //$NON-NLS-1$
      job.setPrinterUri(source.getString("PRINTERURI")); //$NON-NLS-1$
      job.setPrintServerUri(source.getString("PRINTSERVERURI")); //$NON-NLS-1$
      job.setOriginalPrinter(source.getString("ORIGINALPRINTER")); //$NON-NLS-1$
      job.setCopies(source.getBigDecimal("COPIES")); //$NON-NLS-1$
      // getInt returns 0 when NUMTENTATIVAS is SQL NULL, so a missing retry count reads as zero
      // retries.
      job.setRetryNumber(source.getInt("NUMTENTATIVAS")); //$NON-NLS-1$
      
      return job;
    } catch(Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
              "CORE_E00772", new ConversionException("Não foi possível converter o ResultSet em um PrintJob devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
