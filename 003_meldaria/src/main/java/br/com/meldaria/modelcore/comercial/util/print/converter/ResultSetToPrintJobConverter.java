/*
 * Builds a PrintJob from the current row of a JDBC ResultSet. Each column is copied into the
 * matching setter, and three text columns are turned into enum constants. The caller must already
 * have moved the cursor onto a row, because this method reads columns without ever calling next().
 * Any failure, from an absent column to an unknown enum name, comes out as a ConversionException
 * that keeps the original exception as its cause.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.sql.ResultSet;

/**
 * Converter que converte um Resultset em um {@link PrintJob}.
 * 
 * @see PrintJob
 * @see PrintConversionService
 *
 */
public class ResultSetToPrintJobConverter implements Converter<ResultSet, PrintJob> {

	private boolean loadFile;

	/**
	 * Construtor padrão do conversor, com o carregamento de arquivo habilitado.
	 */
	public ResultSetToPrintJobConverter() {
		this(true);
	}

	/**
	 * Inicializa o conversor definindo se o arquivo deve ser carregado.
	 * 
	 * @param loadFile Indica se o arquivo deve ser carregado.
	 */
	public ResultSetToPrintJobConverter(boolean loadFile) {
		this.loadFile = loadFile;
	}

	@Override
	public PrintJob convert(ResultSet source) {

		try {
			PrintJob job = new PrintJob();

			// Enum.valueOf needs the exact constant name. A value matching no constant throws
			// IllegalArgumentException and a SQL NULL throws NullPointerException, and both are
			// caught below. All three enums are parsed before any setter runs, so a bad value
			// fails before the job is filled.
			PrintJobStatus jobStatus = PrintJobStatus.valueOf(source.getString("JOBSTATUS"));
			DocType docType = DocType.valueOf(source.getString("TIPODOC"));
			DocTaste docTaste = DocTaste.valueOf(source.getString("MIMETYPE"));

			job.setNujpr(source.getBigDecimal("NUJPR"));
			job.setJobId(source.getString("JOBID"));
			job.setIdGrupoJob(source.getString("IDGRUPOJOB"));
			job.setDescription(source.getString("DESCRIPTION"));
			job.setJobStatus(jobStatus);
			job.setMsgStatus(source.getString("MSGERRO"));
			job.setDocType(docType);
			job.setIdDoc(source.getString("IDDOC"));
			job.setDocTaste(docTaste);
			job.setFileName(source.getString("FILENAME"));
			job.setUserId(source.getBigDecimal("CODUSU"));
			job.setUserName(source.getString("NOMEUSU"));
			job.setDhinc(source.getTimestamp("DHINC"));
			job.setDhUltEnv(source.getTimestamp("DHULTENV"));
			job.setPrinterUri(source.getString("PRINTERURI"));
			job.setPrintServerUri(source.getString("PRINTSERVERURI"));
			job.setOriginalPrinter(source.getString("ORIGINALPRINTER"));
			job.setCopies(source.getBigDecimal("COPIES"));
			// JDBC getInt returns 0 for SQL NULL, so a row with no attempt count reads as zero
			// retries. The BigDecimal, String and Timestamp getters above return null instead.
			job.setRetryNumber(source.getInt("NUMTENTATIVAS"));

			return job;
		} catch (Exception e) {
			// Catching Exception wraps checked SQLExceptions and runtime failures alike, so
			// callers handle one exception type. The cause's message is appended after the fixed
			// text and the cause itself is kept.
			throw new ConversionException(
					new StringBuilder("Não foi possível converter o ResultSet em um PrintJob devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
