/*
 * Lists the three NFCom billing types, each bound to a fixed integer code from 0 to 2.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public enum TipoFaturamentoNfCom {
    NORMAL(0), CENTRALIZADO(1), COFATURAMENTO(2);

    private Integer codigo;

    TipoFaturamentoNfCom(Integer codigo) {
        this.codigo = codigo;
    }

    /**
     * @return Integer Código
     */
    public Integer getCodigo() {
        return codigo;
    }

}
