/*
 * Hides project form fields based on two system parameters: TCSPRJ.LIMBONIF unless bonus
 * validation is on, and TCSPRJ.NUQUE unless project questionnaires are allowed.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class ProjetoDynaformHelper extends DynaformHelperAdapter {

	public ProjetoDynaformHelper() {
		super();
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> invisibleFields = new ArrayList<String>();

		// Unboxing the cast throws if the parameter is null; each call returns a new list, which
		// is empty when both parameters are true.
		boolean validaBonificacaoProjeto = (boolean) MGECoreParameter.getParameter("com.valida.bonificacao.projeto");
		if (!validaBonificacaoProjeto) {
			invisibleFields.add("TCSPRJ.LIMBONIF");
		}
		boolean permiteQuestionario = (boolean) MGECoreParameter.getParameter("mge.permite.questionario.projeto.album");
		if (!permiteQuestionario) {
			invisibleFields.add("TCSPRJ.NUQUE");
		}
		return invisibleFields;
	}

}
