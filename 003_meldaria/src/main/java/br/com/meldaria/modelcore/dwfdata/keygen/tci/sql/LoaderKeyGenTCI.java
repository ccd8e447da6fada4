package br.com.meldaria.modelcore.dwfdata.keygen.tci.sql;

/**
 * Classe de referência usada para carregar as SQLs externas deste pacote:
 *	new NativeSql(JdbcWrapper).loadSql(LoaderKeyGenTCI.class, nomeArquivoSql);
 * */
public class LoaderKeyGenTCI {}
