/*
 * Fills an EnvironmentProcessor with printer-dependent print variables for the printer type code
 * passed to configure. The page-break variable is set first for every type. Then exactly one
 * branch is chosen by comparing printerType, case-insensitively, against the type constants, and
 * that branch puts its own set of variables. Types differ in which variable names they set and in
 * the order of the puts.
 */
package br.com.meldaria.modelcore.comercial.processors;

public class PrintConfigurator {

	/**
	 * Type codes are strings, so callers pass values such as "1" rather than integers; configure
	 * compares them with equalsIgnoreCase.
	 */
	public static final String ELEBRA_RIMA_PRINTER = "1";

	/**
	 * No branch in configure tests this code, so "2" is handled by the final else branch.
	 */
	public static final String EPSON_PRINTER = "2";

	public static final String RIMA_ITAUTEC_PRINTER = "3";

	public static final String ELGIN_PRINTER = "4";

	public static final String OTHER_PRINTER = "5";

	public static final String DESKJET_PRINTER = "6";

	/**
	 * Form feed character, which makes a printer eject to a new page.
	 */
	public static final String NEW_PAGE_COMMAND = "\f";

	/** Adiciona as variaveis de impressao conforme o tipo da impressora
	 * @param printerType	tipo da impressora 
	 */
	public static void configure(EnvironmentProcessor env, String printerType) throws Exception {
		// Put before the type branches so it is present whatever printerType is, including null or
		// unknown codes.
		env.putVariable("SaltaPagina", NEW_PAGE_COMMAND);
		// Calling equalsIgnoreCase on the constant means a null printerType yields false in each
		// test and reaches the else branch instead of throwing.
		if (ELEBRA_RIMA_PRINTER.equalsIgnoreCase(printerType)) {
			// * modelo 1=elebrarima
			// * modelo 2=epson
			// * modelo 3=rimaitau
			// * modelo 4=elgin
			// * modelo 5=Outro
			// * modelo 6=DeskJet
			env.putVariable("cptre2", "");
			env.putVariable("cptrel", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("prirel", "");
			env.putVariable("sexrel", "");
			env.putVariable("grarel", "");
			env.putVariable("exprel", "");
			env.putVariable("dexrel", "");
			env.putVariable("", "");
			env.putVariable("", "");
		} else if (RIMA_ITAUTEC_PRINTER.equalsIgnoreCase(printerType)) {
			env.putVariable("cptre2", "");
			env.putVariable("cptrel", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("grarel", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("prirel", "");
			env.putVariable("sexrel", "");
			env.putVariable("exprel", "");
			env.putVariable("dexrel", "");
			env.putVariable("", "");
			env.putVariable("", "");
		} else if (ELGIN_PRINTER.equalsIgnoreCase(printerType) ) {
			env.putVariable("cptre2", "");
			env.putVariable("cptrel", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("sexrel", "");
			env.putVariable("prirel", "");
			env.putVariable("grarel", "");
			env.putVariable("exprel", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
		} else if (OTHER_PRINTER.equalsIgnoreCase(printerType)) {
			env.putVariable("cptre2", "");
			env.putVariable("cptrel", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("prirel", "");
			env.putVariable("sexrel", "");
			env.putVariable("grarel", "");
			env.putVariable("exprel", "");
			env.putVariable("dexrel", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("charsetbr", "");
		} else if (DESKJET_PRINTER.equalsIgnoreCase(printerType)) {
			env.putVariable("cptre2", "");
			env.putVariable("cptrel", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("sexrel", "");
			env.putVariable("prirel", "");
			env.putVariable("grarel", "");
			env.putVariable("exprel", "");
			env.putVariable("dexrel", "");
			env.putVariable("", "");
			env.putVariable("", "");
		} else {
			env.putVariable("cptrel", "");
			env.putVariable("cptre2", "");
			env.putVariable("dcprel", "");
			env.putVariable("dcpre2", "");
			env.putVariable("grarel", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("oitrel", "");
			env.putVariable("prirel", "");
			env.putVariable("sexrel", "");
			env.putVariable("exprel", "");
			env.putVariable("dexrel", "");
			env.putVariable("", "");
			env.putVariable("", "");
			env.putVariable("charsetbr", "");
		}
	}

}
