package br.com.meldaria.modelcore.financeiro.vendamais;

/**
 * Answer of the Venda Mais authorization query; only the status is read (for example "CAPTURED").
 */
public class AuthorizationGetResponseDto {
    private String status;

    public String getStatus() {
        return status;
    }
}
