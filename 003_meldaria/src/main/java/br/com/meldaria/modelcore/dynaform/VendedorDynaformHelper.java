/*
 * Hides TGFVEN tabs and fields based on the SASComm license map, the application profile and
 * boolean parameters. When isSasPresent() is false, every license rule is skipped, so only the
 * parameter-driven entries and TGFCER.FILTRAR come back. Each call rereads its inputs and builds a
 * new list.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class VendedorDynaformHelper extends DynaformHelperAdapter {

	public VendedorDynaformHelper() {
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<String>();

		if (MGEUtils.isSasPresent()) {
			Map licenses = SASComm.getLicensedProducts();
			// The rule depends on the profile. MeldariaW needs 30632 or 30338, and JivaW needs
			// 20453. Under any other profile, or without SAS, the tab stays visible.
			if ((ApplicationProfileManager.getInstance().isMeldariaW()
					&& !(licenses.containsKey("30632") || licenses.containsKey("30338")))
					|| (ApplicationProfileManager.getInstance().isJivaW() && !licenses.containsKey("20453"))) {
				abasOcultas.add("CertificacaoRegra");
			}
		}

		// FormulaComissaoPremiacao is hidden whenever com.trata.premiacao is false, whether or not
		// SAS is present.
		if (!MGECoreParameter.getParameterAsBoolean("com.trata.premiacao")) {
			abasOcultas.add("FormulaComissaoPremiacao");
		}

		return abasOcultas;
	}

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> camposInvisiveis = new ArrayList<String>();

		if (MGEUtils.isSasPresent()) {
			Map licenses = SASComm.getLicensedProducts();

			// The five fields are ignored only when none of the three product keys is licensed.
			// Licensing any one of them keeps all five.
			if (!SASComm.getLicensedProducts().containsKey("30353") && !SASComm.getLicensedProducts().containsKey("30342")
					&& !SASComm.getLicensedProducts().containsKey("20480")) {
				camposInvisiveis.add("TGFVEN.SALDODISP");
				camposInvisiveis.add("TGFVEN.PROVACRESC");
				camposInvisiveis.add("TGFVEN.DESCMAX");
				camposInvisiveis.add("TGFVEN.ACRESCMAX");
				camposInvisiveis.add("TGFVEN.GRUPORETENCAO");
			}
			// RECHREXTRA and TIPVALOR depend on a single product key, which is checked
			// independently of the rule above.
			if (!SASComm.getLicensedProducts().containsKey("30405")) {
				camposInvisiveis.add("TGFVEN.RECHREXTRA");
				camposInvisiveis.add("TGFVEN.TIPVALOR");
			}
		}

		if (!MGECoreParameter.getParameterAsBoolean("com.descontos.para.grandes.cargas"))
			camposInvisiveis.add("TGFVEN.GRUPODESCVEND");
		// TGFCER.FILTRAR is added on every call, regardless of SAS or any parameter.
		camposInvisiveis.add("TGFCER.FILTRAR");
		return camposInvisiveis;
	}

}
