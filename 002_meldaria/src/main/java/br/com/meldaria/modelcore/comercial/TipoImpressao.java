package br.com.meldaria.modelcore.comercial;

public enum TipoImpressao {

    TIPO_ANEXO_IMPRESSAO("I"), TIPO_JOB_IMPRESSAO("J");

    private String tipo;

    TipoImpressao(String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
