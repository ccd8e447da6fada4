/*
 * Builds the product part of a request by querying TGFPRO for every code in the bean's product
 * list. For each row it chooses the identifier to send: the product's barcode or its CODPROD.
 * codInterno records which one was sent. The origin code is mapped to an imported flag. Any
 * exception is printed and swallowed, so callers get the rows read so far, possibly none.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.request;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.facades.IntegracaoImpostosBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProdutoImendes {
	
	private String codigo;
	private String codInterno;
	private String descricao;
	private String importado;
	
	public static List<ProdutoImendes> buildOf(IntegracaoImpostosBean bean) throws SQLException {
		List<ProdutoImendes> produtoImendes = new ArrayList<ProdutoImendes>();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT "); //PRODINTERNO A ou N com codigo de barras usa o maior CODBARRA do volume padrao, senao usa CODPROD
			sql.appendSql("   PRO.CODPROD ");
			// A null PRODINTERNO is read as 'A', so such products can still use a barcode.
			sql.appendSql("  ,nullValue(PRO.PRODINTERNO, 'A') AS PRODINTERNO ");
			// MAX picks one barcode when the product has several for its default volume; null when
			// it has none.
			sql.appendSql("  ,(SELECT MAX(BAR.CODBARRA) FROM TGFBAR BAR WHERE BAR.CODPROD = PRO.CODPROD AND BAR.CODVOL = PRO.CODVOL) AS CODBARRA ");
			sql.appendSql("  ,PRO.DESCRPROD, PRO.ORIGPROD ");
			sql.appendSql(" FROM ");
			sql.appendSql("  TGFPRO PRO ");
			sql.appendSql(" WHERE ");
			// Restricts the query to an IN clause over the codes from bean.getListProd().
			sql.appendSql(SQLUtils.buildINClauseByValues("PRO.CODPROD", Arrays.asList(bean.getListProd())));

			rset = sql.executeQuery();
			String tipoEstrategia, codProd, codigoBarra;
			boolean usaCodigoBarra;
			while(rset.next()) {
				tipoEstrategia = StringUtils.getNullAsEmpty(rset.getString("PRODINTERNO"));
				codProd = String.valueOf(rset.getBigDecimal("CODPROD"));
				codigoBarra = StringUtils.getEmptyAsNull(rset.getString("CODBARRA"));
				// Only "A" or "N" with a non-null barcode selects the barcode. For example,
				// PRODINTERNO "A" with barcode 789 sends 789, while "A" with no barcode sends
				// CODPROD.
				usaCodigoBarra = ("A-N".indexOf(tipoEstrategia) > -1) && codigoBarra != null;
				ProdutoImendes produto = new ProdutoImendes();
				produto.setCodigo(usaCodigoBarra ? codigoBarra : codProd);
				// "N" marks that a barcode was sent, "S" that the internal CODPROD was sent.
				produto.setCodInterno(usaCodigoBarra ? "N" : "S");
				produto.setDescricao(StringUtils.getNullAsEmpty(rset.getString("DESCRPROD")));
				produto.setImportado(isImportado(rset.getString("ORIGPROD")));
				produtoImendes.add(produto);
			}

		}
		catch(Exception e) {
			// Swallowing here means a query failure returns whatever list was built so far.
			e.printStackTrace();
		}
		finally {
			// The result set, statement and session are closed in this order, even after a
			// failure.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return produtoImendes;
	}
	
	public static String isImportado(String origProd) {
		// Origins "0", "3", "4", "5" and "8" give "N" and others, such as "1", give "S". A null
		// origin throws NullPointerException from contains.
		if("0 3 4 5 8".contains(origProd)) return "N";
		return "S";
	}

	public String getCodigo() {
		return codigo;
	}
	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public String getCodInterno() {
		return codInterno;
	}
	public void setCodInterno(String codInterno) {
		this.codInterno = codInterno;
	}
	public String getDescricao() {
		return descricao;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public String getImportado() {
		return importado;
	}
	public void setImportado(String importado) {
		this.importado = importado;
	}
	
}
