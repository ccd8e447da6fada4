/*
 * Enumerates statement line types (debits, credits, reversals, totals, balances and deductions),
 * each with a numeric code and a Portuguese caption. Codes 1 to 15 follow the statement order, and
 * two further types use 100 and 101.
 */
package br.com.meldaria.modelcore.business.registroapuracao;

public enum TipoRegistroTGFAJA {
    SAIDA_DEBITO(1,"Saídas com Débito do Imposto"),
    OUTRO_DEBITO(2,"Outros débitos"),
    ESTORNO_CREDITO(3,"Estorno de créditos"),
    TOTAL_DEBITO(4,"Total Débitos"),
    ENTRADA_CREDITO(5,"Entradas com Crédito do Imposto"),
    OUTRO_CREDITO(6,"Outros créditos"),
    ESTORNO_DEBITO(7,"Estorno de débitos'"),
    SUBTOTAL(8,"Sub Total"),
    SALDO_CREDOR(9,"Saldo Credor do Período Anterior"),
    TOTAL_CREDITOS(10,"Total Créditos"),
    SALDO_DEVEDOR(11,"SALDO DEVEDOR(Débito - Crédito)"),
    DEDUCOES_IMPOSTOS_APURADOS(12,"Deduções do imposto apurado"),
    IMPOSTO_RECOLHER(13,"IMPOSTO A RECOLHER"),
    SALDO_CREDOR_TRANSPORTAR(14,"SALDO CREDOR(Credito - Debito) a Transportar"),
    SALDO_CREDOR_PRODUZIR(15,"Saldo Credor Produzir do Período Anterior"),
    DEBITO_ESPECIAL(100,"Débito especial"),
    CONTROLE_ICMS_EXTRA_APURACAO(101,"Controle do ICMS extra-apuração");


    private int tipoApuracao;
    private String observacao;


    /**
     * Every constant's code is distinct, so a code identifies exactly one constant.
     */
    TipoRegistroTGFAJA(int tipoApuracao, String observacao) {
        this.tipoApuracao = tipoApuracao;
        this.observacao = observacao;
    }

    public int getTipoApuracao() {
        return tipoApuracao;
    }

    public String getObservacao() {
        return observacao;
    }
}
