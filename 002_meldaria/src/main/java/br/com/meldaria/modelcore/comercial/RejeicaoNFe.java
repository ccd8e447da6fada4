/*
 * Rejection code constant, kept as a String for comparing textual codes.
 */
package br.com.meldaria.modelcore.comercial;

public interface RejeicaoNFe {

    String SOLICITANTE_NAO_HABILITADO_EMISSAO = "257";

}
