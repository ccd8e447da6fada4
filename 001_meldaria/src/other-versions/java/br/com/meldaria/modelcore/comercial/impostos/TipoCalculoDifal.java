/*
 * Integer codes that choose how PartilhaICMSInterestadual derives the DIFAL base and rate; any
 * other value sets both to zero.
 */
package br.com.meldaria.modelcore.comercial.impostos;

/**
 * Tipos de c&aacute;lculo do DIFAL.
 */
abstract class TipoCalculoDifal {

    /**
     * Only in this mode do zero UF-plus-product rates fall back to the general values.
     */
    static final int semReducaoBase = 0;

    static final int reducaoBaseAplicadaBase = 1;

    static final int reducaoBaseAplicadaAliquota = 2;
    
    static final int icmsInterestadualCalculadoSobBCDifal = 3;
    
    static final int comICMSDestinoPorDentro = 4;
    
    static final int difalConvenio = 5;
    
    static final int difalComReducaoDoICMSProprio = 6;

}
