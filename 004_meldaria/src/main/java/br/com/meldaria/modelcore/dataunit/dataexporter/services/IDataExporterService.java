/*
 * Declares the export service contract: it renders a PDF through a Jasper resource or an XLSX
 * file. It also offers email variants that build the same file, send it and return the same
 * result. get creates a new DataExporterService on every call, and each one holds its own
 * repository.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.services;

import br.com.meldaria.modelcore.dataunit.dataexporter.ExportResult;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterConfig;
import br.com.meldaria.modelcore.dataunit.dataexporter.ExporterToEmailConfig;
import br.com.meldaria.modelcore.dataunit.dataexporter.PersonalizedReport;
import br.com.meldaria.modelcore.dataunit.dataexporter.jasper.JasperResource;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;

import java.util.List;

public interface IDataExporterService {
	
	/**
	 * The JasperResource is passed to the Jasper formatter that lays out the PDF.
	 */
	ExportResult buildPDF(ExporterConfig exporterConfig, MGEFrontFacade frontFacade, JasperResource jasperResourceLoader) throws Exception;
	ExportResult buildXLS(ExporterConfig exporterConfig, MGEFrontFacade frontFacade) throws Exception;
	/**
	 * Returns the same ExportResult as buildPDF once the email has been queued.
	 */
	ExportResult sendPDFToEmail(ExporterToEmailConfig exporterConfig, MGEFrontFacade frontFacade, JasperResource jasperResource) throws Exception;
	ExportResult sendXLSToEmail(ExporterToEmailConfig exporterConfig, MGEFrontFacade frontFacade) throws Exception;

	List<PersonalizedReport> getPersonalizedReports(String recordID) throws Exception;

	static IDataExporterService get() {return new DataExporterService();}

}
