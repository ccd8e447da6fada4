/*
 * Hides a fixed list of nine one-to-many tabs on every call. When the resource ID equals the
 * module constant, it also hides six more tabs and a set of TCBEMP fields. The resource ID arrives
 * through setResourceID and is read by both getters, so it must be set before they are called.
 * Until then it is null, only the nine base tabs are hidden and the field list is empty.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import java.util.ArrayList;
import java.util.Collection;

public class EmpresaContabilidadeDynaformHelper extends DynaformHelperAdapter
{
	private String resourceID;
	
	private static final String RESOURCE_ID_MODULO_CONTABILIZACAO = "br.com.meldaria.ctbz.cad.empresacontabilidade";

	public EmpresaContabilidadeDynaformHelper()
	{

	}

	public Collection<String> getInvisibleOneToManyRelations() throws Exception
	{
		Collection<String> abasOcultas = new ArrayList<>();

		abasOcultas.add("AnaliseFinanceira");
		abasOcultas.add("ComposicaoGrupo");
		abasOcultas.add("DemonstrativoResultado");
		abasOcultas.add("Exercicio");
		abasOcultas.add("GrupoDemonstrativo");
		abasOcultas.add("Lancamento");
		abasOcultas.add("MestreLote");
		abasOcultas.add("PlanoConta");
		abasOcultas.add("TermoAberturaEncerramento");

		// equals is called on the constant, so a null resourceID is simply a mismatch rather than
		// an error.
		if (RESOURCE_ID_MODULO_CONTABILIZACAO.equals(resourceID)) {
			abasOcultas.add("RelacionamentoParticipantes");
			abasOcultas.add("InstituicaoResponsavel");
			abasOcultas.add("Signatario");
			abasOcultas.add("MetodoDepreciacao");
			abasOcultas.add("SociedadeCotaParticipacao");
			abasOcultas.add("AuditoresIndependentes");
		}

		return abasOcultas;
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection<String> fields = new ArrayList<>();

		// Any other resource ID, null included, gets an empty list and no hidden fields.
		if (!RESOURCE_ID_MODULO_CONTABILIZACAO.equals(resourceID)) {	
			return fields;
		}
		
		fields.add("TCBEMP.ACEITARHISTZERO");
		fields.add("TCBEMP.UTILCENCUS");
		fields.add("TCBEMP.UTILPROJ");
		fields.add("TCBEMP.ULTIMONUMEROUSADO");
		fields.add("TCBEMP.SIMBVLRNEG");
		fields.add("TCBEMP.NROLOTEMNUALINI");
		fields.add("TCBEMP.NROLOTEMNUALFIM");
		if (ApplicationProfileManager.getInstance().isJivaW())
		{
			fields.add("TCBEMP.UTILPROJ");
		}

		return fields;
	}
	
	@Override
	public void setResourceID( String resourceID )
	{
		this.resourceID = resourceID;
	}
}
