/*
 * Contract for a periodic gap check run against the given JdbcWrapper.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.dao.JdbcWrapper;

public interface VerificadorGAP {
    public void verificaFrequencia(JdbcWrapper jdbc) throws Exception;
}
