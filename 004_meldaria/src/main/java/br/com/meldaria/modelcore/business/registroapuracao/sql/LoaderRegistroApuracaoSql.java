package br.com.meldaria.modelcore.business.registroapuracao.sql;

/**
 * Marca o pacote dos arquivos .sql do registro de apuração (ICMS e IPI); as consultas são lidas como recursos relativos a esta classe.
 */
public class LoaderRegistroApuracaoSql {

}
