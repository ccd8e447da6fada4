// Replacement for br.com.meldaria.nfe.util.Constants (the maker's NF-e library, not served by any registry).
package br.com.meldaria.nfe.util;

import org.jdom.Namespace;

/**
 * XML namespaces of the fiscal documents (as the tax authorities publish them).
 */
public class Constants {

	public static final Namespace NAMESPACE = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");
	public static final Namespace NAMESPACE_CTE = Namespace.getNamespace("http://www.portalfiscal.inf.br/cte");
	public static final Namespace NAMESPACE_NFCOM = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfcom");
	public static final Namespace NAMESPACE_MDFE = Namespace.getNamespace("http://www.portalfiscal.inf.br/mdfe");
	public static final Namespace NAMESPACE_DSIG = Namespace.getNamespace("http://www.w3.org/2000/09/xmldsig#");

	private Constants() {
	}
}
