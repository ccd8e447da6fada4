/*
 * Searches the database for five kinds of items whose name or title starts with a search term,
 * keeping only items above the highest id already shown. getSolucoes runs one query per kind
 * through buscarNoBanco, which opens a session on the shared JdbcWrapper and runs the SQL on the
 * shared NativeSql, then maps each row into a model object. Every query orders by id ascending, so
 * the last element of each list carries its highest id. retornaMaioresSolucoesExibidas gathers
 * those ids into an UltimaSolucaoExibida that goes back with the result. The term and the ids are
 * placed into the SQL text through escapaTermo and numeroSql.
 */
package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.model.ResultadoBusca;
import br.com.meldaria.modelcore.homologacao.model.TelaAdicional;
import br.com.meldaria.modelcore.homologacao.model.UltimaSolucaoExibida;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BuscaSolucoesHelper {

	/**
	 * Every query in this helper uses both collaborators. buscarNoBanco resets the NativeSql
	 * buffer after each query, so queries run one after another through the same object.
	 */
	private JdbcWrapper jdbc;
	private NativeSql nSql;

	public BuscaSolucoesHelper(JdbcWrapper jdbc, NativeSql nSql) {
		this.jdbc = jdbc;
		this.nSql = nSql;
	}

	/**
	 * ultimas must not be null, since its getters are called unconditionally; its ids act as lower
	 * bounds, so only items with a higher id come back. A SQLException from any query is printed,
	 * and the partly filled result is still returned. Lists set before the failing query remain,
	 * while later lists and the UltimaSolucaoExibida stay unset.
	 */
	public ResultadoBusca getSolucoes(String termo, UltimaSolucaoExibida ultimas) {

		ResultadoBusca resultadoBusca = new ResultadoBusca();

		try {

			resultadoBusca.setDashboards(buscarDashboard(termo, ultimas.getMaiorIdDashboard()));
			resultadoBusca.setObjetos(buscarObjetoBanco(termo, ultimas.getMaiorIdObjeto()));
			resultadoBusca.setTelasAdicionais(buscarTelaAdicional(termo, ultimas.getMaiorIdTelaAdicional()));
			resultadoBusca.setRelatorios(buscarRelatorios(termo, ultimas.getMaiorRelatorioFormatado()));
			resultadoBusca.setFormatadorRemessa(buscaFormatadorRemessa(termo, ultimas.getMaiorRelatorioFormatado()));
			// Computed only after all five lists are set, since it reads every one of them.
			UltimaSolucaoExibida ultimasSolucoesExibidas = retornaMaioresSolucoesExibidas(resultadoBusca);
			resultadoBusca.setUltimasSolucoesExibidas(ultimasSolucoesExibidas);	  

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return resultadoBusca;
	}

	/**
	 * Relies on each search ordering by id ascending, so the last element of a list holds its
	 * highest id; an empty list leaves the matching field unset.
	 */
	private UltimaSolucaoExibida retornaMaioresSolucoesExibidas(ResultadoBusca resultadoBusca) {

		List<ObjetoBanco> objetos = resultadoBusca.getObjetos();
		List<Dashboard> dashboards = resultadoBusca.getDashboards();
		List<FormatadorRemessa> formatadoresRemssa = resultadoBusca.getFormatadorRemessa();
		List<TelaAdicional> telasAdicionais = resultadoBusca.getTelasAdicionais();
		List<Relatorio> relatorios = resultadoBusca.getRelatorios();

		UltimaSolucaoExibida ultimaSolucao = new UltimaSolucaoExibida();

		if(!objetos.isEmpty()) {
			ObjetoBanco ultimoObj = (ObjetoBanco) retornaUltimoElementoLista(objetos);
			ultimaSolucao.setMaiorIdObjeto(ultimoObj.getObjetoId());
		}

		if(!dashboards.isEmpty()) {
			Dashboard ultimoDash = (Dashboard) retornaUltimoElementoLista(dashboards);
			ultimaSolucao.setMaiorIdDashboard(ultimoDash.getNuDsb().toString());
		}

		if(!formatadoresRemssa.isEmpty()) {
			FormatadorRemessa ultimoFormatador = (FormatadorRemessa) retornaUltimoElementoLista(formatadoresRemssa);
			ultimaSolucao.setMaiorIdObjeto(ultimoFormatador.getCodigo().toString());
		}	

		if(!telasAdicionais.isEmpty()) {
			TelaAdicional telaAdicional = (TelaAdicional) retornaUltimoElementoLista(telasAdicionais);
			ultimaSolucao.setMaiorIdObjeto(telaAdicional.getNuInstancia().toString());
		}	

		if(!relatorios.isEmpty()) {
			Relatorio ultimoRelatorio = (Relatorio) retornaUltimoElementoLista(relatorios);
			ultimaSolucao.setMaiorIdObjeto(ultimoRelatorio.getNuRfe().toString());
		}	

		return ultimaSolucao;
	}

	/**
	 * Callers check isEmpty first; on an empty list size() - 1 is -1, and get throws
	 * IndexOutOfBoundsException.
	 */
	private Object retornaUltimoElementoLista(List<?> list) {
		return list.get(list.size() - 1);
	}	

	// Duplica aspas simples para que o termo não encerre o literal SQL
	private String escapaTermo(String termo) {
		// Example: the term O'Brien becomes O''Brien, which stays one literal inside '...%'.
		return termo == null ? null : termo.replace("'", "''");
	}

	// Converte o identificador em literal numérico; valores não numéricos não retornam registros
	private String numeroSql(String valor) {
		// A null value passes through unchanged.
		if (valor == null) {
			return null;
		}
		try {
			// trim plus toPlainString normalises the text, e.g. " 42 " becomes 42 and "1E3"
			// becomes 1000.
			return new BigDecimal(valor.trim()).toPlainString();
		} catch (NumberFormatException e) {
			return "NULL";
		}
	}

	/**
	 * Returns null instead of throwing when opening the session or running the query fails, after
	 * printing the stack trace; every caller checks for null and then yields an empty list.
	 */
	private ResultSet buscarNoBanco(String sql){

		ResultSet rs = null;

		try {		
			this.jdbc.openSession();
			rs = this.nSql.executeQuery(sql);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// Runs even on failure, so the shared NativeSql does not carry this statement into the
			// next query.
			this.nSql.resetSqlBuf();
		}

		return rs;
	}

	/**
	 * Lists stored triggers, functions and procedures from the current schema's source whose name
	 * starts with the term.
	 */
	private List<ObjetoBanco> buscarObjetoBanco(String termo, String maiorIdObjeto) throws SQLException {

		final StringBuffer sql = new StringBuffer();
		List<ObjetoBanco> objetos = new ArrayList<ObjetoBanco>();

		sql.append(" SELECT ");
		sql.append(" 	T1.NOME, T1.TIPO, ");
		sql.append(" 	UO.OBJECT_ID AS OBJETOID ");
		sql.append(" FROM ( SELECT ");
		sql.append(" 			NAME AS NOME, ");
		sql.append(" 			TYPE AS TIPO ");
		sql.append(" 		FROM USER_SOURCE US ");
		// Grouping collapses the per-line rows of USER_SOURCE into one row per object name and
		// type.
		sql.append(" 		GROUP BY NAME, TYPE ");
		sql.append(" 	) T1 LEFT JOIN USER_TRIGGERS UT ON ");
		sql.append(" 	UT.TRIGGER_NAME = T1.NOME ");
		sql.append(" 	AND T1.TIPO = 'TRIGGER' ");
		sql.append(" LEFT JOIN USER_OBJECTS UO ON ");
		sql.append(" 	UO.OBJECT_NAME = T1.NOME ");
		sql.append(" 	AND UO.STATUS = 'VALID' ");
		sql.append(" 	AND T1.TIPO = UO.OBJECT_TYPE ");
		sql.append("WHERE T1.TIPO IN ('TRIGGER','FUNCTION','PROCEDURE') ");
		// Unlike the other searches, the name column is compared as stored, without UPPER.
		sql.append(" AND T1.NOME LIKE '"+ escapaTermo(termo) +"%' ");
		// Rows with no matching valid entry in USER_OBJECTS get a null OBJECT_ID, which fails this
		// comparison, so only valid objects survive despite the LEFT JOIN.
		sql.append(" AND UO.OBJECT_ID > "+numeroSql(maiorIdObjeto) );
		// ROWNUM < 10 caps the result at nine rows.
		sql.append(" AND ROWNUM < 10 ");
		sql.append(" ORDER BY UO.OBJECT_ID ASC ");

		ResultSet rs = buscarNoBanco(sql.toString());

		if( rs != null ) {
			while(rs.next()) {
				ObjetoBanco objBanco = new ObjetoBanco();
				objBanco.setNome(rs.getString("NOME"));
				objBanco.setObjetoId(rs.getString("OBJETOID"));
				objBanco.setTipo(rs.getString("TIPO"));
				objetos.add(objBanco);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return objetos;
	}


	private List<Relatorio> buscarRelatorios(String termo, String maiorIdRelatorio) throws SQLException{

		StringBuffer sql = new StringBuffer();		

		sql.append(" SELECT * FROM TSIRFE ");
		sql.append(" WHERE NURFE > " + numeroSql(maiorIdRelatorio));
		// UPPER applies only to the column, so the term matches only when the caller passes it in
		// upper case. Example: VENDAS matches the description Vendas mensais, while vendas does
		// not.
		sql.append(" AND UPPER(DESCRICAO) LIKE '"+ escapaTermo(termo) + "%'");
		sql.append(" AND ROWNUM < 10 ");
		sql.append(" ORDER BY NURFE ASC");

		List<Relatorio> relatorios = new ArrayList<Relatorio>();

		ResultSet rs = buscarNoBanco(sql.toString());

		if(rs != null) {
			while( rs.next()  ) {
				Relatorio relatorio = new Relatorio();

				relatorio.setNuRfe(rs.getBigDecimal("NURFE"));
				relatorio.setDescricao(rs.getString("DESCRICAO"));

				relatorios.add(relatorio);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return relatorios;

	}


	/**
	 * TITULO is stored as the dashboard's description, and NUDSB is the id used as the lower
	 * bound.
	 */
	private List<Dashboard> buscarDashboard(String termo, String maiorIdDashboard) throws SQLException{

		StringBuffer sql = new StringBuffer();


		sql.append(" SELECT * FROM TSIDSB ");
		sql.append(" WHERE NUDSB > " + numeroSql(maiorIdDashboard) );
		sql.append(" AND UPPER(TITULO) LIKE '"+ escapaTermo(termo) + "%'");
		sql.append(" AND ROWNUM < 10");
		sql.append(" ORDER BY NUDSB ASC");

		List<Dashboard> dashboards = new ArrayList<Dashboard>();
		ResultSet rs = buscarNoBanco(sql.toString());

		if( rs != null ){

			while( rs.next() ) {

				Dashboard dashboard =  new Dashboard();

				dashboard.setDescricao(rs.getString("TITULO"));
				dashboard.setNuDsb(rs.getBigDecimal("NUDSB"));

				dashboards.add(dashboard);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return dashboards;

	}

	private List<FormatadorRemessa> buscaFormatadorRemessa(String termo, String maiorFormatadorRemessa) throws SQLException {

		StringBuffer sql = new StringBuffer();

		sql.append(" SELECT * FROM TSIREM ");
		sql.append(" WHERE CODIGO > " + numeroSql(maiorFormatadorRemessa));
		sql.append(" AND UPPER(TITULO) LIKE '"+ escapaTermo(termo) + "%'");
		sql.append(" AND ROWNUM < 10");
		sql.append(" ORDER BY CODIGO ASC");

		List<FormatadorRemessa> formatadoresRemessa = new ArrayList<FormatadorRemessa>();

		ResultSet rs = buscarNoBanco(sql.toString());

		if( rs != null ){

			while( rs.next() ) {

				FormatadorRemessa formatadorRemessa = new FormatadorRemessa();

				formatadorRemessa.setTitulo(rs.getString("TITULO"));
				formatadorRemessa.setCodigo(rs.getBigDecimal("CODIGO"));
				// Joins code and module with a comma, e.g. code 15 and module ABC give "15,ABC".
				formatadorRemessa.setCodigoModulo(rs.getBigDecimal("CODIGO").toString()+','+rs.getString("MODULO"));

				formatadoresRemessa.add(formatadorRemessa);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return formatadoresRemessa;
	}

	/**
	 * Only instances whose table is marked ADICIONAL = 'S' in TDDTAB qualify. This search has no
	 * ROWNUM cap, so every matching instance comes back.
	 */
	private List<TelaAdicional> buscarTelaAdicional( String termo , String maiorTelaAdicional) throws SQLException{

		StringBuffer sql = new StringBuffer();

		sql.append("SELECT * FROM TDDINS ");
		sql.append(" WHERE NOMETAB ");
		sql.append(" IN ");
		sql.append("   (SELECT NOMETAB FROM TDDTAB WHERE ADICIONAL = 'S')");
		sql.append(" AND NUINSTANCIA >  " + numeroSql(maiorTelaAdicional) );
		sql.append(" AND UPPER(NOMEINSTANCIA) LIKE '"+ escapaTermo(termo) + "%'");
		sql.append(" ORDER BY NUINSTANCIA ASC");

		List<TelaAdicional> telasAdicionais = new ArrayList<TelaAdicional>();
		ResultSet rs = buscarNoBanco(sql.toString());

		if( rs != null ) {

			while( rs.next() ) {

				TelaAdicional telaAdicional = new TelaAdicional();

				telaAdicional.setNuInstancia(rs.getString("NUINSTANCIA"));
				telaAdicional.setNomeInstancia(rs.getString("NOMEINSTANCIA"));

				telasAdicionais.add(telaAdicional);
			}
		}

		JdbcUtils.closeResultSet(rs);

		return telasAdicionais;

	}

}
