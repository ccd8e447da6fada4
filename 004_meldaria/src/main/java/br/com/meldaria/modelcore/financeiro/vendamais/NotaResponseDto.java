/*
 * Holds an authorization code and an operation code as strings. It is the note part of an
 * OperationResponseDto.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

public class NotaResponseDto {

    private String authorizationCode;
    private String operationCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }
}
