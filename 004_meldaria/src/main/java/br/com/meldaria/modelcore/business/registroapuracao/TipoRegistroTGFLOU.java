package br.com.meldaria.modelcore.business.registroapuracao;

/**
 * The IPI lines kept in TGFLOU: each constant pairs the line code (TGFLOU.CODIGO) with the label
 * that is stored in front of the user's observation. The codes and labels are the ones
 * RegistroApuracaoIPIService reads back from TGFLOU.
 */
public enum TipoRegistroTGFLOU {
    ESTORNO_DEBITO(4, "Estornos de Débitos"),
    OUTROS_CREDITOS(5, "Outros Créditos"),
    SALDO_CREDOR(7, "Saldo Credor do Período Anterior"),
    ESTORNO_CREDITO(10, "Estorno de Créditos"),
    OUTROS_DEBITOS(12, "Outros Débitos");


    private int codigo;
    private String observacao;


    TipoRegistroTGFLOU(int codigo, String observacao) {
        this.codigo = codigo;
        this.observacao = observacao;
    }

    public int getCodigo() {
        return codigo;
    }

    public String getObservacao() {
        return observacao;
    }
}
