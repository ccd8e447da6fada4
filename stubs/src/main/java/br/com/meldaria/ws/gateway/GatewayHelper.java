// Stand-in for br.com.meldaria.ws.gateway.GatewayHelper, the check that a request came through the maker's API
// gateway. No gateway exists here, so no token is accepted.
package br.com.meldaria.ws.gateway;

public class GatewayHelper {

    /** Refuses every token: there is no gateway to have issued it. */
    public void verifyToken(String token) {
        throw new SecurityException("Token não reconhecido: não há gateway de API neste ambiente.");
    }
}
