/*
 * Four export permission flags; Lombok @Data generates their accessors, such as isCanExport, plus
 * equals and hashCode.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import lombok.Data;

@Data
public class ExportRules {

	private boolean canExport;
	private boolean canSendEmail;
	private boolean canPrint;
	private boolean useAppPrint;
	
}
