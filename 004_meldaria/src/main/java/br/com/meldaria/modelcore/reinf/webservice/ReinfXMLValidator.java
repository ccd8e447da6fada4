/*
 * XML schema validator that routes its debug output, with any exception, to the Reinf service's
 * debug printing.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.ReinfService;

import java.net.URL;

public class ReinfXMLValidator extends XMLValidator {
	public ReinfXMLValidator(URL xsdFile) throws Exception {
		super(xsdFile);
	}

	@Override
	public void printFromDebug(String arg, Throwable exception) {
		ReinfService.getInstance().printFromDebug(arg, exception);
	}
}
