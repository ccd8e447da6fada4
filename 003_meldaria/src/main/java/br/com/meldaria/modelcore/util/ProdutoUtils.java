package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ProdutoUtils {
	private JdbcWrapper conn;

	/**
	 * Values of the parameter "os.tipo.tabela.preco". TABELA_UNICA skips the lookup, so CODTAB
	 * stays 0.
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

	
	public ProdutoUtils(JdbcWrapper conn) throws Exception {
		super();
		this.conn = conn;
		// The session opens at construction, and getInstance builds a new instance, and opens a
		// session, on every call.
		this.conn.openSession();
	}
	public static ProdutoUtils getInstance(JdbcWrapper jdbcWrapper) throws Exception{
		return new ProdutoUtils(jdbcWrapper);
	}
	
	/**
	 *
	 * Obtem o preço de um produto por a tabela de preço.
	 *
	 * @param codProduto.........: Código do produto.
	 * @param codParceiro........: Código do parceiro.
	 * @param codVendedor........: Código do vendedor.
	 * @param codTipoVenda.......: Código do tipo de negócio.
	 *
	 * @return BigDecimal........: Preço do Produto.
	 *
	 * @throws Exception.........: Exceção Padrão do Wrapper.
	 */
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoVenda) throws Exception {
		// Uses the parameter's default local and today's date.
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda, null, null, new Timestamp(TimeUtils.getToday()));
	}

	/**
	 *
	 * Obtem o preço de um produto por a tabela de preço.
	 *
	 * @param codProduto.........: Código do produto.
	 * @param codParceiro........: Código do parceiro.
	 * @param codVendedor........: Código do vendedor.
	 * @param codTipoVenda.......: Código do tipo de negócio.
	 * @param codLocal...........: Código do local.
	 *
	 * @return BigDecimal........: Preço do Produto.
	 *
	 * @throws Exception.........: Exceção Padrão do Wrapper.
	 */
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal) throws Exception {
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda, codLocal, null, new Timestamp(TimeUtils.getToday()));
	}
	
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, BigDecimal codRegiao, Timestamp dtVigor) throws Exception {
		return getPrecoTabela(codProduto, codParceiro, codVendedor, codTipoVenda, codLocal, null, new Timestamp(TimeUtils.getToday()), null);
	}

	/**
	 *
	 * Obtem o preço de um produto por a tabela de preço.
	 *
	 * @param codProduto.........: Código do produto.
	 * @param codParceiro........: Código do parceiro.
	 * @param codVendedor........: Código do vendedor.
	 * @param codTipoVenda.......: Código do tipo de negócio.
	 * @param codLocal...........: Código do local.
	 * @param dtVigor............: Data.
	 *
	 * @return BigDecimal........: Preço do Produto.
	 *
	 * @throws Exception.........: Exceção Padrão do Wrapper.
	 */
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal codParceiro, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, BigDecimal codRegiao, Timestamp dtVigor, BigDecimal codEmp) throws Exception {
		
		if ( codLocal == null ) {
			// A null local falls back to this parameter, which must hold a BigDecimal or the cast
			// fails.
			codLocal = (BigDecimal) MGECoreParameter.getParameter("os.local.itens.requisicao");
		}
		
		BigDecimal numeroTabela = getNumeroUnicoTabela(codParceiro, codVendedor, codTipoVenda, codLocal, codRegiao, dtVigor, codEmp);
		
		return getPrecoTabela(codProduto, numeroTabela, dtVigor);
	}

	/**
	 *
	 * Obter o preço de um produto por o número da tabela de preço.
	 *
	 * @param codProduto.........: Código do produto.
	 * @param numeroTabela.......: Número da tabela.
	 *
	 * @return BigDecimal........: Preço do Produto.
	 *
	 * @throws Exception.........: Exceção Padrão do Wrapper.
	 */
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal numeroTabela) throws Exception {
		return getPrecoTabela(codProduto, numeroTabela, new Timestamp(TimeUtils.getToday()));
	}

	/**
	 *
	 * Obter o preço de um produto por o número da tabela de preço e data de vigência.
	 *
	 * @param codProduto.........: Código do produto.
	 * @param numeroTabela.......: Número da tabela.
	 * @param dtVigor............: Data de vigência.
	 *
	 * @return BigDecimal........: Preço do Produto.
	 *
	 * @throws Exception.........: Exceção Padrão do Wrapper.
	 */
	public BigDecimal getPrecoTabela(BigDecimal codProduto, BigDecimal numeroTabela, Timestamp dtVigor) throws Exception {
		Connection c = null;

		c = conn.getConnection();

		// Parameters are NUTAB, product and date in, then the price out. A SQL NULL out value
		// comes back as null.
		CallableStatement cstmt = c.prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");

		cstmt.setBigDecimal(1, numeroTabela);
		cstmt.setBigDecimal(2, codProduto);
		cstmt.setTimestamp(3, dtVigor);
		cstmt.registerOutParameter(4, java.sql.Types.DOUBLE);

		cstmt.execute();

		return cstmt.getBigDecimal(4);
	}

	/**
	 * Obtém o NUTAB vigente na data informada para a tabela de preço definida pelo parâmetro de tipo de tabela.
	 */
	private BigDecimal getNumeroUnicoTabela(BigDecimal codParc, BigDecimal codVendedor, BigDecimal codTipoVenda, BigDecimal codLocal, BigDecimal codRegigao, Timestamp dataVigor, BigDecimal codEmp) throws Exception {

		Connection c = null;

		// Returned when no TGFTAB version matches.
		BigDecimal result = BigDecimalUtil.valueOf(0L);
		// Must be a BigDecimal. Values outside the TABELA_ constants throw in the default branch.
		int paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue(); //TipoTabelaPreco
		// Stays 0 when the type is TABELA_UNICA, when a key the chosen type needs is null, or when
		// the lookup finds no row.
		int numeroTabela = 0;

		c = conn.getConnection();

		PreparedStatement pstm = null;

		if ( paramTipoTabela != TABELA_UNICA ) {
			StringBuffer buf = new StringBuffer("SELECT TIP_TAB.CODTAB FROM ");
			Collection params = new ArrayList();

			switch ( paramTipoTabela ) {
			case TABELA_REGIAO_VEND:
				if ( codVendedor != null ) {
					buf.append("TGFVEN V ,TSIREG TIP_TAB WHERE V.CODVEND = ? AND V.CODREG = TIP_TAB.CODREG");
					params.add(codVendedor);
					if (codRegigao!=null){
						buf.append(" AND TIP_TAB.CODREG = ?");
						params.add(codRegigao);
					}
				}
				break;
			case TABELA_REGIAO_PARC:
				if ( codParc != null ) {
					buf.append("TGFPAR V ,TSIREG TIP_TAB WHERE V.CODPARC = ? AND V.CODREG = TIP_TAB.CODREG");
					params.add(codParc);
					if (codRegigao!=null){
						buf.append(" AND TIP_TAB.CODREG = ?");
						params.add(codRegigao);
					}
				}
				break;
			case TABELA_PERFIL:
				if ( codParc != null ) {
					buf.append("TGFPAR P, TGFTPP TIP_TAB WHERE P.CODPARC = ? AND P.CODTIPPARC = TIP_TAB.CODTIPPARC");
					params.add(codParc);
				}
				break;
			case TABELA_PARCEIRO:
				if ( codParc != null ) {
					buf.append("TGFPAR TIP_TAB WHERE TIP_TAB.CODPARC = ?");
					params.add(codParc);
				}
				break;
			case TABELA_TIPO_NEG:
				if ( codTipoVenda != null ) {
					// Takes the row with the latest DHALTER for this code, so the same code is
					// bound twice.
					buf.append("TGFTPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND TIP_TAB.DHALTER = (SELECT MAX(DHALTER) FROM TGFTPV WHERE CODTIPVENDA = ?)");
					params.add(codTipoVenda);
					params.add(codTipoVenda);
				}
				break;
			case TABELA_LOCAL:
				if ( codLocal != null ) {
					buf.append("TGFLOC TIP_TAB WHERE TIP_TAB.CODLOCAL = ?");
					params.add(codLocal);
				}
				break;
			case TABELA_TIPO_NEG_VEND:
				if ( codTipoVenda != null && codVendedor != null ) {
					buf.append("TGFNPV TIP_TAB WHERE TIP_TAB.CODTIPVENDA = ? AND TIP_TAB.CODVEND = ?");
					params.add(codTipoVenda);
					params.add(codVendedor);
				}
				break;
			case TABELA_PARC_TIPO_NEG_VEND:
				if ( codParc != null && codTipoVenda != null && codVendedor != null ) {
					// Replaces the prefix with a ranked union: the partner's own CODTAB ranks 1,
					// the vendor/tipo de negociação row ranks 2, and a partner without CODTAB
					// ranks 3. For a partner with no CODTAB and a TGFNPV row giving 5, the rows
					// are (5,2) and (null,3), so 5 is chosen.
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
				if ( codParc != null && codEmp != null ) {
					buf.append(" TGFPAEM TIP_TAB WHERE TIP_TAB.CODPARC = ? AND TIP_TAB.CODEMP = ? ");
					params.add(codParc);
					params.add(codEmp);
				}
				break;
			default:
				throw new IllegalArgumentException("Tipo de configura\u00e7\u00e3o no par\u00e2metro 'TIPTABPRECOS' com valor n\u00e3o suportado: " + paramTipoTabela);
			}
			
			// Empty when the needed keys were null. The query is skipped and CODTAB 0 is used.
			if(!params.isEmpty()) {
				pstm = c.prepareStatement(buf.toString());

				int paramIndex = 1;
				for(Iterator ite = params.iterator(); ite.hasNext();) {
					pstm.setBigDecimal(paramIndex++, (BigDecimal) ite.next());
				}
	
				ResultSet rset = pstm.executeQuery();
	
				if(rset.next()) {
					// Only the first row counts, which is the lowest rank in the union case. A
					// NULL CODTAB reads as 0.
					numeroTabela = rset.getInt(1);
				}
			}
		}

		// Picks the version of the CODTAB with the latest DTVIGOR not after the given date. With
		// versions in force from day 10 and day 20, a request for day 15 gets the day-10 NUTAB.
		StringBuffer buf = new StringBuffer();

		buf.append( "SELECT T.NUTAB " );
		buf.append( "FROM TGFTAB T " );
		buf.append( "WHERE T.CODTAB = ? " );
		buf.append( "AND T.DTVIGOR <= ? " );
		buf.append( "AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) " );
		buf.append(					  "FROM TGFTAB M " );
		buf.append(					  "WHERE M.CODTAB = ? " );
		buf.append(					  "AND M.DTVIGOR <= ?)" );

		pstm = c.prepareStatement(buf.toString());
		pstm.setInt(1, numeroTabela);
		pstm.setTimestamp(2, dataVigor);
		pstm.setInt(3, numeroTabela);
		pstm.setTimestamp(4, dataVigor);

		ResultSet rset = pstm.executeQuery();
		// With several rows sharing that DTVIGOR, the first one returned is used.
		if(rset.next()) {
			result = rset.getBigDecimal(1);
		}
		return result;
	}	
}
