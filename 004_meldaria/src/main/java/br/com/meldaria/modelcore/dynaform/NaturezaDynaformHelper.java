/*
 * Chooses which one-to-many tabs of the Natureza form to hide, based on four boolean system
 * parameters read on each call.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class NaturezaDynaformHelper extends DynaformHelperAdapter
{
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception
	{
		Collection<String> relations = new ArrayList<>();

		// Unboxing into a primitive boolean requires each parameter to be a non-null Boolean.
		boolean utilizaNatPorEmpresa = (Boolean) MGECoreParameter.getParameter("fin.utiliza.natureza.por.empresa");
		boolean utilizaNatPorCRCtaBancaria = (Boolean) MGECoreParameter.getParameter("mgefin.relacao.natureza.conta.bancaria");
		boolean utilizaNatPorProjeto = (Boolean) MGECoreParameter.getParameter("mgectbz.usa.relacao.natureza.projeto");
		boolean paramUsaDescrNatParc = MGECoreParameter.getParameterAsBoolean("com.nfse.utiliza.aba.parceiro.descricao.natureza");

		// Exactly one of the three accounting tabs stays visible. Per company keeps
		// RelacaoEmpNatCtaContabil. Project use without the bank-account relation keeps
		// NaturezaProjetoCtaContabil. Any other combination keeps NaturCentroResultCtaContabil;
		// for example, empresa false, conta bancária true and projeto true falls to the last
		// branch.
		if (utilizaNatPorEmpresa) {
			relations.add("NaturCentroResultCtaContabil");
			relations.add("NaturezaProjetoCtaContabil");
		} else if (!utilizaNatPorCRCtaBancaria && utilizaNatPorProjeto) {
			if (utilizaNatPorProjeto) {
				relations.add("RelacaoEmpNatCtaContabil");
				relations.add("NaturCentroResultCtaContabil");
			}
		} else {
			relations.add("RelacaoEmpNatCtaContabil");
			relations.add("NaturezaProjetoCtaContabil");
		}

		if (!paramUsaDescrNatParc) {
			relations.add("DescricaoNaturezaParceiro");
		}

		return relations;
	}
}
