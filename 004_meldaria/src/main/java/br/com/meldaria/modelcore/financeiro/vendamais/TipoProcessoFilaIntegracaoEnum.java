/*
 * Maps each process type to an operation path, an API path and an HTTP method name.
 * buscaPorOperacao turns an operation string into a constant, falling back to NAO_MAPEADO when
 * nothing matches. The fields are mutable, so a setter call changes that constant's values for
 * every user in the same JVM.
 */
package br.com.meldaria.modelcore.financeiro.vendamais;

public enum TipoProcessoFilaIntegracaoEnum {

  DEVOLUCAO("operationException/return", "query/operationReturn", "POST"),
  CANCELAMENTO("operationException/cancel", "query/operationCancel", "POST"),
  NAO_MAPEADO("notFound", "query/notFound", "GET");

  private String operacao;
  private String urlApi;
  private String metodoRequest;

  TipoProcessoFilaIntegracaoEnum(String operacao, String urlApi, String metodoRequest) {
    this.operacao = operacao;
    this.urlApi = urlApi;
    this.metodoRequest = metodoRequest;
  }

  public String getOperacao() {
    return operacao;
  }

  /**
   * Enum constants are single shared instances, so this overwrites the value everywhere the
   * constant is used.
   */
  public void setOperacao(String operacao) {
    this.operacao = operacao;
  }

  public String getUrlApi() {
    return urlApi;
  }

  public void setUrlApi(String urlApi) {
    this.urlApi = urlApi;
  }

  public String getMetodoRequest() {
    return metodoRequest;
  }

  public void setMetodoRequest(String metodoRequest) {
    this.metodoRequest = metodoRequest;
  }

  /**
   * Scans the constants in declaration order and returns the first one whose operacao contains the
   * argument. A null argument throws NullPointerException from String.contains.
   */
  public static TipoProcessoFilaIntegracaoEnum buscaPorOperacao(String operacao) {

    for (TipoProcessoFilaIntegracaoEnum tipoProcessoFilaIntegracaoEnum : TipoProcessoFilaIntegracaoEnum
      .values()) {

      // This is a substring match, not equality. "cancel" matches CANCELAMENTO, while
      // "operationException" matches DEVOLUCAO because that constant is checked first.
      if (tipoProcessoFilaIntegracaoEnum.getOperacao().contains(operacao)) {
        return tipoProcessoFilaIntegracaoEnum;
      }
    }

    return TipoProcessoFilaIntegracaoEnum.NAO_MAPEADO;
  }
}
