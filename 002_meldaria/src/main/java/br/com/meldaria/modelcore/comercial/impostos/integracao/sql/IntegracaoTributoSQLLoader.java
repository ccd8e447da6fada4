package br.com.meldaria.modelcore.comercial.impostos.integracao.sql;

/**
 * Marca o pacote dos arquivos .sql da integração de tributos; as consultas são lidas como recursos relativos a esta classe.
 */
public class IntegracaoTributoSQLLoader {

}
