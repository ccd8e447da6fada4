package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import java.math.BigDecimal;

/**
 * Classe helper para o controle de acesso ao DAP
 */

public class DAPHelper {

    /**
     * Array com as telas do sistema referidas de DAP; basta o usuario possuir algum acesso
     * a uma delas para liberar a funcionalidade
     */
    public static final String[] avaliableScreens = {
            "br.com.meldaria.rh.TabelaDeFaixa",
            "br.com.meldaria.rh.Faltas",
            "br.com.meldaria.rh.Requisicoes",
            "br.com.meldaria.rh.LancamentoOcorrencias",
            "br.com.meldaria.rh.MovimentacoesFolha",
            "br.com.meldaria.rh.CalculoIndFolha",
            "br.com.meldaria.rh.AtestadoSaudeOcupacional",
            "br.com.meldaria.rh.MensagensPortalRH"
    };

    /**
     * Atualmente o nivel de acesso padrao para libera-la ao usuario eh que ele possuia qualquer acesso
     * em pelo menos uma tela que se refire ao sistema do DAP
     *
     * @param auth informacoes relativas ao usuario logado
     * @return booleano para verificar a permissao
     */
    public static boolean canUseDAP(AuthenticationInfo auth) {

        try {
            if (auth.getUserID().compareTo(BigDecimal.ZERO) == 0) {
                // se for usuario Sistema nao tem acesso
                return false;
            }

            // Returns true at the first screen where the user has any authorization. The array
            // order only changes how many lookups are made before a match.
            for (int i = 0; i < avaliableScreens.length; i++ ) {
                boolean valid = MGEAuthorizationManager.getMGEResourceAuthorization(avaliableScreens[i], auth.getUserID()).hasAnyAuthorization();
                if (valid) {
                    return true;
                }
            }

            return false;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

}
