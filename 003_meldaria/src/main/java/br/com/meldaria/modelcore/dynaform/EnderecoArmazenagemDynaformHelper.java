/*
 * Hides TGWEND.CODLOCAL unless the parameter mge.utiliza.integracao.producao.wms is true;
 * otherwise the list is empty.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class EnderecoArmazenagemDynaformHelper extends DynaformHelperAdapter {

	


    public EnderecoArmazenagemDynaformHelper() {

    }	

    

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		
		// The parameter must hold a Boolean, since the cast and unboxing fail on anything else,
		// null included.
		boolean incluiLocal = (Boolean) MGECoreParameter.getParameter("mge.utiliza.integracao.producao.wms");
		if(!incluiLocal){
			fields.add("TGWEND.CODLOCAL");
		}
		
		return fields;
	}
	

}
