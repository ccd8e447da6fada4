/*
 * Finds a product's price from the price table that applies to a partner, seller, sale type,
 * location, region or company. The public getPrecoTabela overloads fill in today's date and other
 * defaults. getNumeroUnicoTabela picks a table code according to the os.tipo.tabela.preco
 * parameter, then finds the NUTAB of that table's latest version in force on the date. The final
 * overload passes that number, the product and the date to the STP_OBTEM_PRECO2 procedure. All
 * statements run on the connection of the JdbcWrapper given to the constructor.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ProdutoUtils {
	private JdbcWrapper conn;	
	
	/**
	 * Values that the os.tipo.tabela.preco parameter can hold; each one selects which row supplies
	 * the table code.
	 */
	public static final int TABELA_UNICA = 0;
	public static final int TABELA_REGIAO_VEND = 1;
	public static final int TABELA_REGIAO_PARC = 2;
	public static final int TABELA_PERFIL = 3;
	public static final int TABELA_PARCEIRO = 4;
	public static final int TABELA_TIPO_NEG = 5;
	public static final int TABELA_LOCAL = 6;		
	public static final int TABELA_TIPO_NEG_VEND = 7;
	public static final int TABELA_PARC_TIPO_NEG_VEND = 8;
	public static final int TABELA_PARCEIRO_EMPRESA = 9;	

	public ProdutoUtils(JdbcWrapper conn) throws Exception{
		this.conn = conn;
		// Opens the session at construction so that later calls can take its connection.
		this.conn.openSession();
	}
	public static ProdutoUtils getInstance(JdbcWrapper jdbcWrapper) throws Exception{
		return new ProdutoUtils(jdbcWrapper);
	}
	
	public BigDecimal getPrecoTabela(BigDecimal codProduto,BigDecimal codParceiro,BigDecimal codVendedor,BigDecimal codTipoVenda) throws Exception{
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda,null,null,new Timestamp(TimeUtils.getToday()));
	}
	
	public BigDecimal getPrecoTabela(BigDecimal codProduto,BigDecimal codParceiro,BigDecimal codVendedor,BigDecimal codTipoVenda, BigDecimal codLocal) throws Exception{
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda,codLocal,null,new Timestamp(TimeUtils.getToday()));
	}	
	
	public BigDecimal getPrecoTabela(BigDecimal codProduto,BigDecimal codParceiro,BigDecimal codVendedor,BigDecimal codTipoVenda, BigDecimal codLocal,BigDecimal codRegiao, Timestamp dtVigor) throws Exception{
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda,codLocal,null,new Timestamp(TimeUtils.getToday()),null);
	}

	public BigDecimal getPrecoTabela(BigDecimal codProduto,BigDecimal codParceiro,BigDecimal codVendedor,BigDecimal codTipoVenda, BigDecimal codLocal,BigDecimal codRegiao, Timestamp dtVigor,BigDecimal codEmp) throws Exception{
		
		// A null location falls back to the os.local.itens.requisicao parameter before the table
		// is chosen.
		if (codLocal == null) {
			codLocal = (BigDecimal) MGECoreParameter.getParameter("os.local.itens.requisicao");
		}
		BigDecimal numeroTabela = getNumeroUnicoTabela(codParceiro, codVendedor, codTipoVenda,codLocal,codRegiao, dtVigor,codEmp);
		return getPrecoTabela(codProduto, numeroTabela,dtVigor);
	}	
	
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal numeroTabela) throws Exception{
		return getPrecoTabela(codProduto, numeroTabela, new Timestamp(TimeUtils.getToday()));
	}	

	public BigDecimal getPrecoTabela(BigDecimal codProduto,BigDecimal numeroTabela,Timestamp dtVigor) throws Exception{
		 
		Connection c = null; 
		
		 c = conn.getConnection();
		 
		 
		 CallableStatement cstmt = c.prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
		 cstmt.setBigDecimal(1,numeroTabela);
		 cstmt.setBigDecimal(2,codProduto);
		 cstmt.setTimestamp(3, dtVigor);
		 // The price is read back from the fourth parameter, an output registered as DOUBLE, and
		 // is returned as BigDecimal.
		 cstmt.registerOutParameter(4,Types.DOUBLE);
		 cstmt.execute();
		 
		 return cstmt.getBigDecimal(4);
	}
	
	
	private BigDecimal getNumeroUnicoTabela(BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda,BigDecimal codLocal,BigDecimal codRegigao, Timestamp dataVigor,BigDecimal codEmp) throws Exception {

		Connection c = null;
		BigDecimal result = BigDecimalUtil.valueOf(0L);

		// The parameter is unboxed directly, so it must be set to a number.
		int paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();

		int numeroTabela = 0;
		c = conn.getConnection();
		PreparedStatement pstm = null;

		// With a single table, or when a case below lacks its inputs, no lookup runs and table
		// code 0 is used.
		if (paramTipoTabela != TABELA_UNICA) {
			StringBuffer buf = new StringBuffer("SELECT TIP_TAB.CODTAB FROM ");

			// Bind values are added in the same order as the ? placeholders they fill.
			Collection params = new ArrayList();
			switch (paramTipoTabela) {

			case TABELA_REGIAO_VEND:
				if (codVendedor != null) {
					buf.append("TGFVEN V ,TSIREG TIP_TAB WHERE V.CODVEND = ? AND V.CODREG = TIP_TAB.CODREG");
					params.add(codVendedor);
					if (codRegigao != null) {
						buf.append(" AND TIP_TAB.CODREG = ?");
						params.add(codRegigao);
					}

				}
				break;

			case TABELA_REGIAO_PARC:

				if (codParc != null) {
					buf.append("TGFPAR V ,TSIREG TIP_TAB WHERE V.CODPARC = ? AND V.CODREG = TIP_TAB.CODREG");
					params.add(codParc);
					if (codRegigao != null) {
						buf.append(" AND TIP_TAB.CODREG = ?");
						params.add(codRegigao);
					}

				}
				break;

			case TABELA_PERFIL:
				if (codParc != null) {
					buf.append("TGFPAR P, TGFTPP TIP_TAB WHERE P.CODPARC = ? AND P.CODTIPPARC = TIP_TAB.CODTIPPARC");
					params.add(codParc);
				}
				break;
			
			case TABELA_PARCEIRO:
				if (codParc != null) {
					buf.append("TGFPAR TIP_TAB WHERE TIP_TAB.CODPARC = ?");
					params.add(codParc);
				}
				break;				
			
			case TABELA_TIPO_NEG:
				if (codTipoVenda != null) {
					// The sale type code is bound twice, once for the row and once for the
					// subquery that keeps only its latest DHALTER version.
					buf.append("TGFTPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND TIP_TAB.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV WHERE CODTIPVENDA = ?)");
					params.add(codTipoVenda);
					params.add(codTipoVenda);
				}
				break;
				
			case TABELA_LOCAL:
				if(codLocal != null){
					buf.append("TGFLOC TIP_TAB WHERE TIP_TAB.CODLOCAL = ?");
					params.add(codLocal);
				}
				break;
		
			case TABELA_TIPO_NEG_VEND:
				if (codTipoVenda != null && codVendedor != null) {
					buf.append("TGFNPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND TIP_TAB.CODVEND = ?");
					params.add(codTipoVenda);
					params.add(codVendedor);
				}
				break;	
	
			case TABELA_PARC_TIPO_NEG_VEND:
				if (codParc != null && codTipoVenda != null && codVendedor != null) {
					// Replaces the whole query with a union ranked by its second column: the
					// partner's own table ranks 1, the sale type and seller table ranks 2, and a
					// partner with no table ranks 3. Example: partner table 7 and seller table 5
					// give rows (7,1) and (5,2), so 7 wins. With the partner's table null the rows
					// are (5,2) and (null,3), so 5 wins.
					buf = new StringBuffer(" SELECT P.CODTAB, CASE WHEN CODTAB IS NULL THEN 3 ELSE 1 END FROM");
					buf.append(" TGFPAR P WHERE P.CODPARC = ?");
					buf.append(" UNION SELECT T.CODTAB, 2 FROM");
					buf.append(" TGFNPV T WHERE T.CODTIPVENDA = ? AND T.CODVEND = ? ORDER BY 2 ");
					params.add(codParc);
					params.add(codTipoVenda);
					params.add(codVendedor);
				}
				break;
			
			case TABELA_PARCEIRO_EMPRESA:
				if (codParc != null && codEmp != null) {
					buf.append(" TGFPAEM TIP_TAB WHERE TIP_TAB.CODPARC = ? AND TIP_TAB.CODEMP = ? ");
					params.add(codParc);
					params.add(codEmp);
				}
				break;

			default:
				// Any other value, such as 10 or a negative one, stops the lookup with an error.
				throw SKError.registry(TSLevel.ERROR, "CORE_E05678", new IllegalArgumentException("Tipo de configuração no parâmetro 'TIPTABPRECOS' com valor não suportado: " + paramTipoTabela));

			}

			if (!params.isEmpty()) {
				pstm = c.prepareStatement(buf.toString());
				int paramIndex = 1;
				Iterator ite = params.iterator();
				while (ite.hasNext()) {
					pstm.setBigDecimal(paramIndex++, (BigDecimal) ite.next());
				}
			
				ResultSet rset = pstm.executeQuery();
				// Only the first row counts, and getInt returns 0 for SQL NULL.
				if (rset.next()) {
					numeroTabela = rset.getInt(1);					
				}
			}

		}

		// Takes the version of the chosen table whose DTVIGOR is the latest one not after the
		// given date. Example: versions starting on days 1 and 10, looked up on day 7, give the
		// day 1 version.
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT T.NUTAB ");
		buf.append("FROM TGFTAB T ");
		buf.append("WHERE T.CODTAB = ? ");
		buf.append("AND T.DTVIGOR <= ? ");
		buf.append("AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
		buf.append("FROM TGFTAB M ");
		buf.append("WHERE M.CODTAB = ? ");
		buf.append("AND M.DTVIGOR <= ?)");
		pstm = c.prepareStatement(buf.toString());
		pstm.setInt(1, numeroTabela);
		pstm.setTimestamp(2, dataVigor);
		pstm.setInt(3, numeroTabela);
		pstm.setTimestamp(4, dataVigor);
		ResultSet rset = pstm.executeQuery();
		// When no version is in force the result stays zero, and zero is still passed to the
		// procedure as the table number.
		if (rset.next()) {
			result = rset.getBigDecimal(1);
		}

		return result;
	}
	
	
	
	
}
