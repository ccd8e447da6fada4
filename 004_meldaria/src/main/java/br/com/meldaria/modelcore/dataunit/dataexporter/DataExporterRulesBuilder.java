/*
 * Builds ExportRules from the logged-in user's PDF export and print permissions, a global
 * parameter and the user agent; email follows export.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter;

import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class DataExporterRulesBuilder {
	
	public ExportRules buildRules(MGEFrontFacade frontFacade, String userAgent) throws Exception {
		ExportRules exportRules = new ExportRules();
		
		String canExport = frontFacade.usuarioLogadoPodeExportarPDF() ? "S" : "N";
		exportRules.setCanExport(canExport.equals("S"));
		
		exportRules.setCanSendEmail(exportRules.isCanExport());
		
		String canPrint = frontFacade.usuarioLogadoPodeImprimirPDF() ? "S" : "N";
		exportRules.setCanPrint(canPrint.equals("S"));
		
		boolean useAppPrint = MGECoreParameter.getParameterAsBoolean("global.usa.app.impressao");
		// App printing is used when the parameter is on, export is denied, or the agent contains
		// Electron; parameter off, export allowed, plain browser gives false.
		useAppPrint = useAppPrint || !exportRules.isCanExport() || (userAgent != null && userAgent.contains("Electron"));
		exportRules.setUseAppPrint(useAppPrint);
		
		return exportRules;
	}

}
