/*
 * Holds a fixed map from profile to the resource IDs that mark it, filled once at class load.
 * isManagerProfile counts how many of the GESTOR IDs a user can reach.
 */
package br.com.meldaria.modelcore.evo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfilesUtil {

    private static HashMap<ProfileType, List<String>> profiles = new HashMap<>();

    static {

        // GESTOR
        List<String> gestor = new ArrayList<>();
        // There are twelve IDs, so the 27% threshold in isManagerProfile needs access to at least
        // four of them.
        gestor.add("br.com.meldaria.fin.con.agendaFinanceira");
        gestor.add("br.com.meldaria.mgefin.nuDsb.FluxoCaixa");
        gestor.add("br.com.meldaria.mgecom.gol.GraficoAnaliseVendas");
        gestor.add("br.com.meldaria.mgecom.gol.GraficoFinanceiros");
        gestor.add("br.com.meldaria.mgecom.gol.GraficoMetas");
        gestor.add("br.com.meldaria.comercial.analise.con.gerente.online");
        gestor.add("br.com.meldaria.mgecom.cons.GerenciaParceiros");
        gestor.add("br.com.meldaria.mgecom.cons.GerenciaVendedores");
        gestor.add("br.com.meldaria.mgecom.cons.GerenciaGruposProdutos");
        gestor.add("br.com.meldaria.mgecom.cons.GerenciaProdutos");
        gestor.add("br.com.meldaria.analise.rel.giro.produtos");
        gestor.add("br.com.meldaria.fin.con.gerenciaCobranca");
        // Only GESTOR gets an entry, so a lookup for any other profile returns null.
        profiles.put(ProfileType.GESTOR, gestor);

    }

    /**
     * Hands back the static map itself, so edits reach every caller.
     */
    public static HashMap<ProfileType, List<String>> getAllProfiles() {
        return profiles;
    }

    public static List<String> getResourcesIdsByProfile(ProfileType profile) {
        return profiles.get(profile);
    }

}
