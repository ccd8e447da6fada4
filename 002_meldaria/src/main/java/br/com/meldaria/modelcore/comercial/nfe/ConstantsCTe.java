/*
 * Holds the JDOM namespace for the CTe portal XML schema.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import org.jdom.Namespace;

public interface ConstantsCTe {

	static final Namespace NAMESPACE_CTE = Namespace.getNamespace("http://www.portalfiscal.inf.br/cte");
	
	
	
}
