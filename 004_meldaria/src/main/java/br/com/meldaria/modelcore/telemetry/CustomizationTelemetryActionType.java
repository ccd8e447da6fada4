/*
 * Lists the kinds of customization telemetry, each with a short code returned by getTipo.
 * CustomizationTelemetry.getTipo sends this code to the TIPO column. Its idTipo string, however,
 * concatenates the constant itself and so uses the name, such as JOB rather than JOB_ADDON.
 */
package br.com.meldaria.modelcore.telemetry;

/**
 * <h1>Relação dos possíveis tipos de telemetria.</h1>
 */
public enum CustomizationTelemetryActionType {
    ACAO_AGENDADA("ACAO_AGEN"),
    TXLOCK("TXLOCK"),
    CAMPO_CALCULADO("CAMP_CALC"),
    GADGET("GADGET"),
    BOTAO_ACAO_JAVASCRIPT("BTN_JAVASCRIPT"),
    BOTAO_ACAO_BD("BTN_BD"),
    BOTAO_ACAO_JAVA("BTN_JAVA"),
    EVENTO_BD("EVT_BD"),
    EVENTO_JAVA("EVT_JAVA"),
    EVENTO_JAVA_ADDON("EVT_JAVA_ADDON"),
    REGRA_NEGOCIO("REGRA_NEG"),
    REQUISICAO_HTTP("REQ_HTTP"),
    REPORT("REPORT"),
    KEY_GEN("KEY_GEN"),
    MODELO_IMPRESSAO("MOD_IMP"),
    MODELO_BOLETO("MOD_BOLETO"),
    FORMULA("FORMULA"),
    CONNECTION_PREPARE("CONECT_PREP"),
    DML("DML"),
    TRANSACAO_LONGA("LONG_TRANSAC"),
    CALLBACK("CALLBACK"),
    PRECO_DINAMICO("PRECO_DINAMICO"),
    PRECALL_BD("PRECALL_BD"),
    PRECALL_JAVA("PRECALL_JAVA"),
    JOB("JOB_ADDON"),
    SERVLET_ADDON("SERVLET_ADDON"),
    SERVICE_ADDON("SERVICE_ADDON")
    ;

    /**
     * Fixed code for each constant, supplied by that constant's constructor argument.
     */
    private final String tipo;

    CustomizationTelemetryActionType(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
