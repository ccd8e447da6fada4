/*
 * Hides TGFTIT fields and one tab from boolean system parameters, with an added profile check on
 * the EXP pair. Each parameter is cast to Boolean and unboxed, so a null value would throw instead
 * of counting as false.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class TipoTituloDynaformHelper extends DynaformHelperAdapter {

	public TipoTituloDynaformHelper() {
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();

		if (!(Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")) {
			fields.add("TGFTIT.PERCCUSVAR");
			fields.add("TGFTIT.VLRCUSVAR");
		}

		// The two EXP fields are hidden only in the MeldariaW profile, and only when the telecom
		// parameter is off.
		if (!(Boolean) MGECoreParameter.getParameter("fin.empresa.telecom")
				&& ApplicationProfileManager.getInstance().isMeldariaW()) {
			fields.add("TGFTIT.EXPGRS");
			fields.add("TGFTIT.EXPTES");
		}

		// PERCJUROS, PERCMULTA, CODMOEDA and IMPBOLRENEG are hidden as a group when
		// fin.calcula.multa.juros.tipo.titulo is false.
		if (!(Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")) {
			fields.add("TGFTIT.PERCJUROS");
			fields.add("TGFTIT.PERCMULTA");
			fields.add("TGFTIT.CODMOEDA");
			fields.add("TGFTIT.IMPBOLRENEG");
		}

		return fields;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> abasOcultas = new ArrayList<String>();

		boolean usaRestTrocaTitRec = ((Boolean) MGECoreParameter
				.getParameter("fin.usa.restricao.troca.titulo.recebimento")).booleanValue();
		// RestricaoTipoTitulo is the only tab this helper can hide, and it is hidden only when the
		// restriction parameter is false.
		if (!usaRestTrocaTitRec)
			abasOcultas.add("RestricaoTipoTitulo");

		return abasOcultas;
	}
}
