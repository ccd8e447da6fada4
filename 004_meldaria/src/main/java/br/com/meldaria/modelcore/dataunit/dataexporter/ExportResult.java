package br.com.meldaria.modelcore.dataunit.dataexporter;

import lombok.Data;

/**
 * The exported file together with the export rules of the user (copied from ExportRules, field by
 * field, so the names must stay the same).
 */
@Data
public class ExportResult {

	private boolean canExport;
	private boolean canSendEmail;
	private boolean canPrint;
	private boolean useAppPrint;
	private byte[] file;

}
