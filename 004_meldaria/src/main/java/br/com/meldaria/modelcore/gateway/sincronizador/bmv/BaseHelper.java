/*
 * Gathers the three identifiers that SincDadosBMV puts into its status path: the database UUID
 * from the registry entry for the current connection URL, the client id, and whether the
 * environment is production or test.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.sascomm.SASComm;

import console.ServerInfo;

import license.LicenseResumeInfo;

public class BaseHelper {
    public static String getUuidDB() throws MGEModelException {
        Base.RegistroBase rb = RegistroBaseHelper.get(InspetorUtils.getUrlConexao());
        return rb.getUUId();
    }

    /**
     * Tries the pattern info's client id first; if that throws, it falls back to the client id in
     * the server's license info, and returns null if both fail.
     */
    public static String getCodParc() {
        String codParc = null;
        try {
            codParc = SASComm.getPatternInfo().getClientId();
        } catch (Exception e) {
            try {
                ServerInfo serverInfo = SASComm.getServerInfo();

                LicenseResumeInfo licenseResumeInfo = serverInfo.getLicenses();
                String clientId = licenseResumeInfo.getClientID();
                codParc = clientId;
            } catch (Exception ignored) {
            }
        }
        return codParc;
    }

    public static String getTipoAplicacao() {
        return RegistroBaseHelper.isProducao() ? "PRODUCAO" : "TESTE";
    }

}
