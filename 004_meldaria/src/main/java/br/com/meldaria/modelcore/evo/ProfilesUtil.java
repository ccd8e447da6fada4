/*
 * Keeps a fixed table of resource ids per profile type and filters it by one of two flags. The
 * static block fills the table once at class load, and only GESTOR gets an entry, so that is the
 * only key present. getResourcesIdsByProfile walks the list for one profile and keeps the ids
 * whose meldaria or jiva flag is set, depending on the caller's choice. main prints the GESTOR
 * list for the meldaria flag.
 */
package br.com.meldaria.modelcore.evo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfilesUtil
{
	private static HashMap<ProfileType, List<ProfileResourceId>> profiles = new HashMap<ProfileType, List<ProfileResourceId>>();

	static
	{
		List<ProfileResourceId> gestor = new ArrayList<ProfileResourceId>();

			gestor.add(new ProfileResourceId("br.com.meldaria.fin.con.agendaFinanceira", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgefin.nuDsb.FluxoCaixa", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.gol.GraficoAnaliseVendas", false, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.gol.GraficoFinanceiros", false, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.gol.GraficoMetas", false, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.comercial.analise.con.gerente.online", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.cons.GerenciaParceiros", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.cons.GerenciaVendedores", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.cons.GerenciaGruposProdutos", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.mgecom.cons.GerenciaProdutos", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.analise.rel.giro.produtos", true, true));
			gestor.add(new ProfileResourceId("br.com.meldaria.fin.con.gerenciaCobranca", true, true));

			// This entry is flagged for meldaria only, while the three graphics entries above are
			// flagged for jiva only, so the meldaria list has 10 ids and the jiva list has 12.
			gestor.add(new ProfileResourceId("br.com.meldaria.apuracao.resultado", true, false));

		profiles.put(ProfileType.GESTOR, gestor);
	}

	/**
	 * Returns the shared static map itself, so any change a caller makes shows up in every later
	 * lookup.
	 */
	public static HashMap<ProfileType, List<ProfileResourceId>> getAllProfiles()
	{
		return profiles;
	}

	public static List<String> getResourcesIdsByProfile(ProfileType profile, boolean isMeldaria)
	{
		List<String> resourceIdList = new ArrayList<String>();

		// A profile with no entry makes get return null, and this loop then throws
		// NullPointerException.
		for(ProfileResourceId value : profiles.get(profile))
		{
			if(isMeldaria)
			{
				if(value.meldaria) {
					resourceIdList.add(value.resourceID);
				}
			}
			else
			{
				if(value.jiva) {
					resourceIdList.add(value.resourceID);
				}
			}
		}

		return resourceIdList;
	}

	public static void main(String[] args)
	{
		List<String> profileListInstance = ProfilesUtil.getResourcesIdsByProfile(ProfileType.GESTOR, true);

		for(String x : profileListInstance)
		{
			System.out.println("resourceID: "+x);
		}
	}

	public static class ProfileResourceId {
		private String resourceID;
		private boolean meldaria;
		private boolean jiva;

		public ProfileResourceId(String resourceID, boolean meldaria, boolean jiva)
		{
			this.resourceID = resourceID;
			this.meldaria = meldaria;
			this.jiva = jiva;
		}

		public String getResourceID()
		{
			return resourceID;
		}

		public boolean isJiva()
		{
			return jiva;
		}

		public boolean isMeldaria()
		{
			return meldaria;
		}
	}
}
