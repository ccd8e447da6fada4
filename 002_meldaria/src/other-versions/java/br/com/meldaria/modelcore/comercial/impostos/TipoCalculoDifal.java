/*
 * Named codes for the DIFAL calculation types that PartilhaICMSInterestadual dispatches on through
 * tipoCalculoDifal; each value selects one branch there, with 7 applying only to destination SE,
 * and 8 and 10 taking the base from a formula.
 */
package br.com.meldaria.modelcore.comercial.impostos;

abstract class TipoCalculoDifal {
    static final int semReducaoBase = 0;
    static final int reducaoBaseAplicadaBase = 1;
    static final int reducaoBaseAplicadaAliquota = 2;
    static final int icmsInterestadualCalculadoSobBCDifal = 3;
    static final int comICMSDestinoPorDentro = 4;
    static final int difalConvenio = 5;
    static final int difalComReducaoDoICMSProprio = 6;
    static final int icmsDifalBaseDuplaUfSergipe = 7;
    static final int baseCalculoDifalPorFormula = 8;
    static final int comICMSDestinoPorDentroBaseDupla = 9;
    static final int calcularValorDifalFcpPorFormula = 10;
}
