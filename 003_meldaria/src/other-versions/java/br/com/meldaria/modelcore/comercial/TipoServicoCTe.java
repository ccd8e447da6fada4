/*
 * Lists the CT-e service types: subcontracting, redispatch and intermediate redispatch.
 */
package br.com.meldaria.modelcore.comercial;

enum TipoServicoCTe {
    SUBCONTRATACAO,
    REDESPACHO,
    REDESPACHOINTERMEDIARIO
}
