/*
 * Chooses which user-form tabs and fields to hide from boolean system parameters, and for one tab
 * from the license map and the application profile. Each parameter is cast to Boolean and unboxed,
 * so a null value would throw instead of counting as false.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class UsuarioDynaformHelper extends DynaformHelperAdapter {

	public UsuarioDynaformHelper() {
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<String>();

		// The true branch is empty. ServicoProdutoExecutante is hidden only when the web interface
		// parameter is false.
		if ((Boolean) MGECoreParameter.getParameter("os.usa.interface.web")) {
		} else
			abasOcultas.add("ServicoProdutoExecutante");

		if (!(Boolean) MGECoreParameter.getParameter("com.usa.fila.impressao.notas")) {
			abasOcultas.add("FilaImpressaoTopUsuario");
		}

		boolean sasPresent = MGEUtils.isSasPresent();
		// The certification tab is checked only with SAS present in the MeldariaW profile. There it
		// stays visible if either product is licensed.
		if (sasPresent && ApplicationProfileManager.getInstance().isMeldariaW()) {
			Map licenses = SASComm.getLicensedProducts();
			if (!(licenses.containsKey("30632") || licenses.containsKey("30338"))) {
				abasOcultas.add("CertificacaoRegra");
			}

		}

		return abasOcultas;
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {

		Collection<String> ignoredFields = new ArrayList<String>();

		// Although the list is named ignoredFields, it is returned as the invisible fields.
		// NOMEFILA is hidden when controla.boleta.por.fila.impressao is false.
		if (!(Boolean) MGECoreParameter.getParameter("controla.boleta.por.fila.impressao")) {
			ignoredFields.add("TSIUSU.NOMEFILA");
		}

		return ignoredFields;
	}

}
