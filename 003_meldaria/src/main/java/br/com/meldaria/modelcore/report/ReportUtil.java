/*
 * Helpers for the JasperReports page limit: setMaxPages turns the max-pages governor on or off for
 * a compiled report from a global parameter, throwMaxPagesException turns the governor's exception
 * into a message for the user, and getQuantidadePaginas counts the pages of a rendered PDF.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.governors.MaxPagesGovernorException;

public class ReportUtil {
	public static void throwMaxPagesException(String reportName, MaxPagesGovernorException e)
			throws IllegalStateException {
		// The message quotes the limit carried by the governor exception; that exception is only
		// printed, not attached as the cause.
		IllegalStateException ise = new IllegalStateException("Não é possível imprimir o relatório '" + reportName
				+ "', pois ele excede o limite de " + e.getMaxPages() + " páginas. "
				+ "Caso esse limite precise ser alterado, use o parâmetro 'MAXPAGRELATORIO' na tela de preferências.");
		e.printStackTrace();
		throw ise;
	}

	public static void setMaxPages(JasperReport report) throws Exception {
		int qtd = MGECoreParameter.getParameterAsInt("global.maximo.paginas.relatorio");

		// A positive value such as 200 enables the governor with max.pages "200"; zero or a
		// negative value disables it.
		if (qtd > 0) {
			report.setProperty("net.sf.jasperreports.governor.max.pages.enabled", "true");
			report.setProperty("net.sf.jasperreports.governor.max.pages", String.valueOf(qtd));
		} else {
			report.setProperty("net.sf.jasperreports.governor.max.pages.enabled", "false");
		}

	}

	public static int getQuantidadePaginas(byte[] relatorio) throws IOException {
		int qtPaginas = 0;
		PdfReader pdfReader;
		// PdfReader parses the whole byte array, and bytes that are not a valid PDF make it throw
		// IOException.
		pdfReader = new PdfReader(relatorio);
		qtPaginas = pdfReader.getNumberOfPages();
		return qtPaginas;
	}
}
