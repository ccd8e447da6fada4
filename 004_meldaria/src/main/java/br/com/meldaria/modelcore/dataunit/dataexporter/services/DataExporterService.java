/*
 * Produces PDF or XLSX exports and can email them as attachments. buildPDF and buildXLS differ
 * only in the callback they give build. build fetches the data, derives export rules from the
 * front facade and user agent, and lets the callback wrap the open result in a format-specific
 * data source. It then renders the file and copies the rules into an ExportResult carrying the
 * bytes. The repository session and ResultSet are closed in build's finally block, so the data
 * must be fully read during buildFile. The email variants build first, then queue the file inside
 * their own transaction.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.dataunit.dataexporter.DataExporterFormatter;
import br.com.meldaria.modelcore.dataunit.dataexporter.DataExporterRulesBuilder;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportFileStrategy;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportResult;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExportRules;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterConfig;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterToEmailConfig;
import br.com.meldaria.modelcore.dataunit.dataexporter.PersonalizedReport;
import br.com.meldaria.modelcore.dataunit.dataexporter.jasper.JasperDataSource;
import br.com.meldaria.modelcore.dataunit.dataexporter.jasper.JasperFormatterBuilder;
import br.com.meldaria.modelcore.dataunit.dataexporter.jasper.JasperResource;
import br.com.meldaria.modelcore.dataunit.dataexporter.repositories.EntityRepositoryExporterResult;
import br.com.meldaria.modelcore.dataunit.dataexporter.repositories.IRepositoryExporter;
import br.com.meldaria.modelcore.dataunit.dataexporter.xlsx.XLSXDataSource;
import br.com.meldaria.modelcore.dataunit.dataexporter.xlsx.XLSXFormatterBuilder;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.email.FilaMsgUtil;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.modelmapper.ModelMapper;
import org.modelmapper.TypeToken;

public class DataExporterService implements IDataExporterService {

	/**
	 * Created once per service instance; every build releases its connection before returning.
	 */
	private IRepositoryExporter repository = IRepositoryExporter.get();
	
	@Override
	public ExportResult buildPDF(ExporterConfig exporterConfig, MGEFrontFacade frontFacade, JasperResource jasperResourceLoader) throws Exception {
		// The Jasper data source reads rows straight from the open repository result, and both it
		// and the formatter receive the resource URI.
		return build(exporterConfig, frontFacade, (entityRepositoryExporterResult, exportRules) -> {
			JasperDataSource jasperDataSource = new JasperDataSource(exporterConfig.getResourceURI(), entityRepositoryExporterResult);
			JasperFormatterBuilder japerFormatter = new JasperFormatterBuilder(jasperDataSource, jasperResourceLoader, exportRules, exporterConfig.getResourceURI());
			return japerFormatter;
		});
	}

	@Override
	public ExportResult buildXLS(ExporterConfig exporterConfig, MGEFrontFacade frontFacade) throws Exception {
		return build(exporterConfig, frontFacade, (entityRepositoryExporterResult, exportRules) -> {
			XLSXDataSource xlsxDataSource = new XLSXDataSource(exporterConfig.getResourceURI(), entityRepositoryExporterResult);
			return new XLSXFormatterBuilder(xlsxDataSource);
		});
	}

	@Override
	public List<PersonalizedReport> getPersonalizedReports(String recordID) {
		return null;
	}

	@Override
	public ExportResult sendPDFToEmail(ExporterToEmailConfig exporterConfig, MGEFrontFacade frontFacade, JasperResource jasperResource) throws Exception {
		ExportResult exportResult = buildPDF(exporterConfig, frontFacade, jasperResource);
		// The PDF is attached under the configured file name with the PDF MIME type.
		sendEmail(exporterConfig, exportResult, exporterConfig.getFileName(), "application/pdf");
		return exportResult;
	}

	@Override
	public ExportResult sendXLSToEmail(ExporterToEmailConfig exporterConfig, MGEFrontFacade frontFacade) throws Exception {
		ExportResult exportResult = buildXLS(exporterConfig, frontFacade);
		sendEmail(exporterConfig, exportResult, exporterConfig.getFileName(), "application/vnd.ms-excel");
		return exportResult;
	}

	/**
	 * Queues the email inside a transaction of a newly opened JapeSession; the handle is closed in
	 * finally whether or not sending fails.
	 */
	private void sendEmail(ExporterToEmailConfig exporterConfig, ExportResult exportResult, String fileName, String fileType) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					FilaMsgUtil.Email email = new FilaMsgUtil.Email(exporterConfig.getTo(), exporterConfig.getSubject(), exporterConfig.getMessage());
					// The attachment is streamed from the in-memory bytes of the already built
					// file.
					email.addAnexo(new ByteArrayInputStream(exportResult.getFile()), fileName, fileType);
					FilaMsgUtil.enviaEmail(EntityFacadeFactory.getDWFFacade(), email);
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Shared pipeline for every format; the callback decides the format from the fetched result
	 * and the rules.
	 */
	public ExportResult build(ExporterConfig exporterConfig, MGEFrontFacade frontFacade, StrategyBuildable strategyBuildable) throws Exception {
		EntityRepositoryExporterResult entityRepositoryExporterResult = null;
		try {
			DataExporterRulesBuilder dataExporterRulesBuilder = new DataExporterRulesBuilder();
			DataExporterFormatter dataExporterFormatter = new DataExporterFormatter();

			entityRepositoryExporterResult = repository.getData(exporterConfig.getResourceURI(), exporterConfig.getColumns(),
					exporterConfig.getFilters(), exporterConfig.getSort(), exporterConfig.getLimit(),
					exporterConfig.getOffset());
			// Rules are built after the data fetch, and both are handed to the strategy.
			ExportRules exportRules = dataExporterRulesBuilder.buildRules(frontFacade, exporterConfig.getUserAgent());
			dataExporterFormatter.setStrategy(
					strategyBuildable.buildStrategy(entityRepositoryExporterResult, exportRules));

			// The strategy must read every row it needs here, because the result set is closed in
			// finally right after.
			byte[] file = dataExporterFormatter.buildFile(exporterConfig);
			// ModelMapper copies the matching rule properties into a new ExportResult, and the
			// rendered bytes are set afterwards.
			ExportResult exportResult = new ModelMapper().map(exportRules, new TypeToken<ExportResult>() {}.getType());
			exportResult.setFile(file);
			return exportResult;

		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and failure alike; if getData threw, the result is still null and
			// only the session is closed.
			repository.closeConnection();
			if (entityRepositoryExporterResult != null) {
				entityRepositoryExporterResult.close();
			}
		}
	}

	/**
	 * Builds the format-specific strategy from the open data result and the export rules.
	 */
	public interface StrategyBuildable {
		ExportFileStrategy buildStrategy(EntityRepositoryExporterResult entityRepositoryExporterResult,
				ExportRules exportRules) throws Exception;
	}
}
