package br.com.meldaria.modelcore.financeiro.vendamais;

/**
 * Boleto returned by Venda Mais: the PDF content, in Base64.
 */
public class BoletoVendaMais {
    private String content;

    public String getContent() {
        return content;
    }
}
