/*
 * Integer codes for tax kinds; calculaPartilhaItem compares dadosImposto.tipoImposto with ICMS's
 * value 1.
 */
package br.com.meldaria.modelcore.comercial.impostos;

public interface TipoImposto {
    int ICMS = 1;
    int ST = 2;
    int IPI = 3;
    int ISS = 4;
    int INSS = 5;
    int PIS = 6;
    int COFINS = 7;
    int IRF = 8;
    int CSSL = 9;
    int IRPJ = 10;
    int CPP = 11;
}
