/*
 * Builds a readable path for a menu control by climbing from it to its parents, one query per
 * level. loadUp prepares one parameterized query, and loadPath reruns it recursively with each
 * parent number, prepending each description so the topmost ancestor comes first. A null control,
 * an unmatched one or one of type 'DS' yields an empty string.
 */
package br.com.meldaria.modelcore.menu;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class PathMenuLoader 	{
	public static String loadUp(JdbcWrapper jdbc, BigDecimal nuControleBase)  throws Exception		{
		StringBuffer path = new StringBuffer();

		if (nuControleBase!=null)	{
			NativeSql query = new NativeSql(jdbc);

			query.appendSql("  SELECT ");           
			query.appendSql("      CON.DESCRCONTROLE AS DESCRICAO, ");          
			query.appendSql("      FCO.NUCONTROLE AS NEXTCONTROLE "); 
			query.appendSql(" FROM  ");         
			query.appendSql("      TRDCON CON  ");           
			query.appendSql("      LEFT JOIN TRDFCO FCO ON FCO.NUCONTROLEFILHO = CON.NUCONTROLE ");
			query.appendSql(" WHERE ");        
			query.appendSql("      CON.TIPOCONTROLE <> 'DS' AND ");
			query.appendSql("      CON.NUCONTROLE = :NUCONTROLE ");
			query.setNamedParameter("NUCONTROLE", nuControleBase);

			loadPath(query, path);
		}

		return path.toString();
	}

	private static void loadPath(NativeSql query, StringBuffer path) throws Exception {
		ResultSet rs = query.executeQuery();

		if (rs.next()) {
			// The separator is added only once the path already holds text, so "Vendas" followed
			// by its parent "Comercial" gives "Comercial » Vendas". Only the first row is read, so
			// a control listed under several parents follows just one of them.
			String sep = path.length()>0?" \u00bb ":"";

			path.insert(0, sep).insert(0,rs.getString("DESCRICAO"));

			BigDecimal nextControle = rs.getBigDecimal("NEXTCONTROLE");

			if (nextControle!=null)	{
				query.setNamedParameter("NUCONTROLE", nextControle);
				loadPath(query,path);
			}
		}
	}
}
