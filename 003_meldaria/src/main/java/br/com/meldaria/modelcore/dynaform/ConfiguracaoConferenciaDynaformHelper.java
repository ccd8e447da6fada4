/*
 * Builds the ignored fields of the conference configuration from two independent boolean
 * parameters. Each one, when false, ignores its own TGFCCO fields; when both are false, all four
 * fields are returned.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class ConfiguracaoConferenciaDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		Collection<String> fields = new ArrayList<String>();
		
		// The three limit-release fields are ignored as a group whenever limit release is not in
		// use.
		if (!MGECoreParameter.getParameterAsBoolean("com.usa.liberacao.limite")) {
			fields.add("TGFCCO.TIPOLIBERACAO");
			fields.add("TGFCCO.AOLIBERAR");
			fields.add("TGFCCO.LIBCORTE");
		}
			
		// Checked independently of the test above, so IGNORACONTROLELOTE depends only on its own
		// parameter.
		if (!MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote")) {
			fields.add("TGFCCO.IGNORACONTROLELOTE");
		}
		
		return fields;
		
	}

}
