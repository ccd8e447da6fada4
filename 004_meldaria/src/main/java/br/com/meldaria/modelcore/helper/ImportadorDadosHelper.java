/*
 * Loads import metadata from JSON resources on the classpath and looks up candidate tables in the
 * database catalog. Entity definitions from Entidades.json become Entidade objects, and
 * buscarTabelaJSON resolves each of their table names against Tabelas.json, parsing that resource
 * again on every call. buscarDemaisTabelas runs a loaded SQL script and extends it with an
 * optional name/description filter and a dialect-specific catalog check chosen by isOracleDb. It
 * reports each table both in its returned list and in the caller's list.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.model.importadordados.Entidade;
import br.com.meldaria.modelcore.model.importadordados.EntidadeJSON;
import br.com.meldaria.modelcore.model.importadordados.Pesquisa;
import br.com.meldaria.modelcore.model.importadordados.SequenciaImportacao;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ImportadorDadosHelper {
	
    /**
     * Table names that resolve to no entry in Tabelas.json are dropped silently, so an entity can
     * end up with an empty table list; a null or empty parse yields an empty result.
     */
    public List<Entidade> buscarEntidades() throws Exception {
    	InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/json/Entidades.json");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
    	Gson gson = new Gson();
    	TypeToken<List<EntidadeJSON>> token = new TypeToken<List<EntidadeJSON>>() {};
		List<EntidadeJSON> entidadeJSONList = gson.fromJson(reader, token.getType());
		List<Entidade> entidadeList = new ArrayList<Entidade>();
		if (entidadeJSONList != null && !entidadeJSONList.isEmpty()) {
			for (EntidadeJSON entidadeJSON : entidadeJSONList) {
				Entidade entidade = new Entidade();
				entidade.setChave(entidadeJSON.getChave());
				entidade.setNome(entidadeJSON.getNome());
				if (entidade.getTabela() == null) {
					entidade.setTabela(new ArrayList<Tabela>());
				}
				for (String nomeTabela : entidadeJSON.getTabela()) {
					Tabela tabela = buscarTabelaJSON(nomeTabela);
					if (tabela != null) {
						entidade.getTabela().add(tabela);
					}
				}
				entidadeList.add(entidade);
			}
		}
		return entidadeList;
	}
    
    public List<String> buscarSequenciaImportacaoJSON() throws Exception {
    	InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/json/SequenciaImportacao.json");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
    	Gson gson = new Gson();
    	TypeToken<SequenciaImportacao> token = new TypeToken<SequenciaImportacao>() {};
		SequenciaImportacao sequenciaImportacao = gson.fromJson(reader, token.getType());
		// Returns only the table-name list from the parsed SequenciaImportacao object.
		return sequenciaImportacao.getTabela();
	}
    
	/**
	 * Zip names are first mapped to a CSV name. A name ending in .csv is then matched against each
	 * entry's csv field, and any other name against its nome or descricao, all ignoring case; the
	 * first match wins, otherwise null is returned.
	 */
	public Tabela buscarTabelaJSON(String filtro) throws Exception {
		if (filtro.contains(".zip")) {
			filtro = getNameCsvFromNameZip(filtro);
		}
    	InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
    	Gson gson = new Gson();
    	TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {};
		List<Tabela> tabelaList = gson.fromJson(reader, token.getType());
		for (Tabela tabela : tabelaList) {
			if (filtro.endsWith(".csv")) {
				if (tabela.getCsv().equalsIgnoreCase(filtro)) {
					return tabela;
				}
			} else if (tabela.getNome().equalsIgnoreCase(filtro) || tabela.getDescricao().equalsIgnoreCase(filtro)) {
				return tabela;
			}
		}
		return null;
	}
	
	public List<Tabela> buscarListaTabelasJSON() throws Exception {
    	InputStream inputStream = this.getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
    	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
    	Gson gson = new Gson();
    	TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {};
		return gson.fromJson(reader, token.getType());
	}
	
	private String getNameCsvFromNameZip(final String name) {
		// Lower-cases before replacing, so the prefixes match in any case: "Tabela_TGFPAR.zip"
		// becomes "tabela_tgfpar.zip", then "tgfpar.zip", then "tgfpar.csv".
		return name.toLowerCase().replace("tabela_", "").replace("entidade_", "").replace(".zip", ".csv");
	}
	
	/**
	 * filtro must be non-null because isEmpty is called on it; an empty string skips the text
	 * filter. Each table name found is also appended to demaisTabelas.
	 */
	public List<Pesquisa> buscarDemaisTabelas(String filtro, List<String> demaisTabelas) throws Exception {
		List<Pesquisa> resultList = new ArrayList<Pesquisa>();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.loadSql(getClass(), "ImportadorDadosSPBean_consultaDemaisTabelas.sql");
		
		if (!filtro.isEmpty()) {
			// The name pattern is upper-cased, while the description is compared in lower case on
			// both sides, so "pro" matches NOMETAB like '%PRO%' and any description containing pro
			// in any case.
			sql.appendSql(" AND (NOMETAB LIKE :FILTRONOME OR lower(DESCRINSTANCIA) LIKE lower(:FILTRODESCR))");
			sql.setNamedParameter("FILTRONOME", "%" + filtro.toUpperCase() + "%");
			sql.setNamedParameter("FILTRODESCR", "%" + filtro + "%");
		}

		// Keeps only names that exist as database objects but are not views, using the catalog of
		// whichever dialect isOracleDb reports.
		if (isOracleDb()) {
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM USER_OBJECTS  O WHERE O.OBJECT_TYPE = 'VIEW' AND NOMETAB = O.OBJECT_NAME) AND EXISTS (SELECT 1 FROM USER_OBJECTS O WHERE NOMETAB = O.OBJECT_NAME)");				
		} else {
			sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM SYS.OBJECTS O WHERE  O.TYPE = 'V' AND O.NAME =  NOMETAB) AND EXISTS (SELECT 1 FROM SYS.OBJECTS O WHERE  O.NAME =  NOMETAB)");
		}
		
		sql.appendSql(" ORDER BY NOMETAB ASC");   
		ResultSet result = sql.executeQuery();

		try {
			if (result != null) {
				while (result.next()) {
					String nomeTabela = result.getString("NOMETAB");
					String descricaoTabela = result.getString("DESCRINSTANCIA");
					// Each row becomes a Pesquisa with the fixed values "Tabela" and "Não", and a
					// file name made of the table name plus .zip, the form buscarTabelaJSON
					// converts back to a CSV name.
					resultList.add(new Pesquisa(nomeTabela, "Tabela", descricaoTabela, nomeTabela + ".zip", "Não"));
					demaisTabelas.add(nomeTabela);
				}
			}
		} finally {
			if (result != null) {
				result.close();
			}
		}

		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);

		return resultList;
	}
	
	/**
	 * True only when the data source dialect equals 0; any failure while reading it is rethrown
	 * through MGEModelException.throwMe.
	 */
	public static boolean isOracleDb() throws MGEModelException {
		boolean isOracleDb = false;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			isOracleDb = (0 == dialectDB);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return isOracleDb;
	}
	
}
