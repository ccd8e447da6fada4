package br.com.meldaria.modelcore.comercial.nfse;

public interface ProvedoresNfseTags {
    /**
     * True when the provider emits ConstrucaoCivilInfRps for this municipality.
     */
    boolean validaConstrucaoCivilInfRps(Integer codigoProvedorISS, int codMunicipio);
    /**
     * Remover a tag ConstrucaoCivilRps quando a tag for nulo ou vzio.
     */
    boolean validaRemocaoConstrucaoCivilRps(Integer codigoProvedorISS);
}
