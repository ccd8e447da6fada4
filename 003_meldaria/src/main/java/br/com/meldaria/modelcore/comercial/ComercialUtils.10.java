package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;

import javax.ejb.FinderException;

public class ComercialUtils {

	/**
	 * Holds the table used and the resulting price. Only ComercialUtils sets the fields.
	 */
	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/**
	 * Returns 0 without touching the database when item separation is off. getDouble reads SQL
	 * NULL as 0, so a note with no F or B items also gives 0.
	 */
	public static double getVlrBonificacao( final BigDecimal nuNota) throws Exception {

		final boolean separarItemCab = (Boolean) MGECoreParameter.getParameter("com.separa.itens.nota.faturamento");
		if( !separarItemCab ) {

			return 0;

		}

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final StringBuffer query = new StringBuffer();
			query.append( "SELECT SUM(VLRTOT + VLRIPI + VLRSUBST - VLRDESC) " );
			query.append( "FROM TGFITE " );
			query.append( "WHERE NUNOTA = ? " );
			query.append( "AND USOPROD IN ('F','B') " );

			final NativeSql queSumBonif = new NativeSql(jdbcWrapper);
			queSumBonif.addParameter( nuNota);
			final ResultSet rset = queSumBonif.executeQuery(query);
			double total = 0;
			if( rset.next() ) {

				total = rset.getDouble(1);

			}
			return total;
		}
		finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

	}

	/**
	 * Returns 0 unless ATUALFINTERC is "N" and ATUALESTTERC is not "N". The sum counts only
	 * third-party items with SEQUENCIA > 0, net of discount and VLRREPRED.
	 */
	public static double getVlrItensTerc(final DynamicVO cabVO) throws Exception {

		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if( (!"N".equals(topVO.asString("ATUALFINTERC"))) || ("N".equals(topVO.asString("ATUALESTTERC"))) ) {

			return 0;

		}

		JdbcWrapper jdbcWrapper = null;
		try {

			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			final NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT SUM(VLRTOT + VLRIPI - VLRDESC - VLRREPRED) as SOMA ");
			sql.appendSql("FROM TGFITE ");
			sql.appendSql("WHERE NUNOTA = ? ");
			sql.appendSql("AND SEQUENCIA > 0 ");
			sql.appendSql("AND TERCEIROS = 'S' ");

			sql.addParameter(cabVO.getProperty("NUNOTA"));

			final ResultSet rset = sql.executeQuery();
			if( rset.next() ) {

				return rset.getDouble("SOMA");

			}

		}
		finally {

			JdbcWrapper.closeSession( jdbcWrapper );

		}

		return 0;

	}

	/**
	 * Fills the account in finVO in this order: the account finVO already has, the one in ppgVO,
	 * the default-account parameter, the partner's account, then a search by bank or by company.
	 * Any step that sets an account returns or skips the rest.
	 */
	public static void inicializaCODCTABCOINT( final DynamicVO finVO, final DynamicVO cabVO, final DynamicVO ppgVO ) throws Exception {

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ( finVO.asInt( "CODCTABCOINT" ) != 0 ) {

			final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { finVO.getProperty( "CODCTABCOINT" ) } );
			// An account exclusive to another company is dropped together with its bank, so the
			// fallbacks below run.
			if ( "S".equals( contaBancaria.asString( "EXCLUSIVA" ) ) && finVO.asInt( "CODEMP" ) != contaBancaria.asInt( "CODEMP" ) ) {

				finVO.setProperty( "CODCTABCOINT", null );
				finVO.setProperty( "CODBCO", null );

			}

		}

		if ( finVO.asInt( "CODCTABCOINT" ) != 0 ) {

			return;

		}

		if ( ppgVO.asInt( "CODCTABCOINT" ) == 0 ) {

			final BigDecimal contaPadraoFin = BigDecimalUtil.getValueOrZero( (BigDecimal) MGECoreParameter.getParameter( "com.conta.padrao.financeiro" ) );
			if ( contaPadraoFin.intValue() != 0 ) {

				final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { contaPadraoFin } );
				finVO.setProperty( "CODCTABCOINT", contaPadraoFin );
				finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

				return;

			}

			final DynamicVO parVO = cabVO.asDymamicVO( "Parceiro" );

			final DynamicVO tpvVO = cabVO.asDymamicVO( "TipoNegociacao" );

			if ( parVO.getProperty( "CODCTABCOINT" ) != null ) {

				finVO.setProperty( "CODCTABCOINT", parVO.getProperty("CODCTABCOINT" ) );

				final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { parVO.getProperty( "CODCTABCOINT" ) } );
				finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

				// Only CODCTABCOINT is zeroed and CODBCO is kept. The search below then looks
				// within that bank for a shared account or one of this company.
				if ( finVO.asInt( "CODEMP" ) != contaBancaria.asInt( "CODEMP" ) && "S".equals( contaBancaria.asString( "EXCLUSIVA" ) ) ) {

					finVO.setProperty( "CODCTABCOINT", BigDecimal.ZERO );

				}

			}

			if ( finVO.asInt("CODCTABCOINT") == 0 ) {

				// "S", "N" and any other substring of "S-N" yield "S". Every other value yields
				// "N". A null EMITEBOLETA makes indexOf throw NullPointerException.
				final String emiteBoletaTpv = "S-N".indexOf( tpvVO.asString( "EMITEBOLETA" ) ) > -1 ? "S" : "N";

				if ( finVO.asInt("CODBCO") == 0 ) {

					final FinderWrapper contasFinder = new FinderWrapper( "ContaBancaria", "this.CODEMP = ? AND this.EXCLUSIVA = 'S' AND this.EMITEBOLETA = ? AND this.ATIVA = 'S'", new Object[] {finVO.getProperty( "CODEMP" ), emiteBoletaTpv } );

					final Collection<DynamicVO> contas = dwfEntityFacade.findByDynamicFinderAsVO( contasFinder );

					if ( !contas.isEmpty() ) {

						boolean hasContaPadraoEmissao = false;

						// Prefers the company's default boleto-issuing account. Otherwise it takes
						// the first one the finder returns.
						for ( final DynamicVO contaBancaria : contas ) {

							if ("S".equals(contaBancaria.asString("CTADEFEMIBOL"))) {
								finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
								finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));
								hasContaPadraoEmissao = true;
								break;
							}

						}

						if ( !hasContaPadraoEmissao ) {

							final DynamicVO contaBancaria = contas.iterator().next();
							finVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
							finVO.setProperty("CODBCO", contaBancaria.getProperty("CODBCO"));

						}

					}

				} else {

                    // Exclusive accounts ('S') sort before shared ones ('N'), then same-company
                    // rows first. Only the first row is used, and only CODCTABCOINT is set because
                    // CODBCO already matches the filter.
                    final NativeSql queBuscaCODCTABCOINT = new NativeSql( dwfEntityFacade.getJdbcWrapper() );
                    queBuscaCODCTABCOINT.appendSql( " SELECT X.* FROM ( " );
                    queBuscaCODCTABCOINT.appendSql( " \tSELECT " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  CODCTABCOINT, " );
                    queBuscaCODCTABCOINT.appendSql( "  \t\t  EXCLUSIVA, " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  (CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END) AS ORDEM " );
                    queBuscaCODCTABCOINT.appendSql( " \tFROM TSICTA " );
                    queBuscaCODCTABCOINT.appendSql( " \tWHERE " );
                    queBuscaCODCTABCOINT.appendSql( "   \t  CODBCO = :CODBCO " );
                    queBuscaCODCTABCOINT.appendSql( "\t\t  AND CTADEFEMIBOL = 'S' " );
                    queBuscaCODCTABCOINT.appendSql( "     \t  AND (CODEMP = :CODEMP OR EXCLUSIVA = 'N') " );
                    queBuscaCODCTABCOINT.appendSql( " \t      AND EMITEBOLETA = :EMITEBOLETA " );
                    queBuscaCODCTABCOINT.appendSql( " \t      AND ATIVA = 'S' " );
                    queBuscaCODCTABCOINT.appendSql( " ) X " );
                    queBuscaCODCTABCOINT.appendSql( " ORDER BY EXCLUSIVA DESC, ORDEM DESC " );

                    queBuscaCODCTABCOINT.setNamedParameter( "CODBCO", finVO.asBigDecimal( "CODBCO" ) );
                    queBuscaCODCTABCOINT.setNamedParameter( "CODEMP", finVO.asBigDecimal( "CODEMP" ) );
                    queBuscaCODCTABCOINT.setNamedParameter( "EMITEBOLETA", emiteBoletaTpv );

                    ResultSet rsBuscaCODCTABCOINT = null;

                    try {

                        rsBuscaCODCTABCOINT = queBuscaCODCTABCOINT.executeQuery();

                        if ( rsBuscaCODCTABCOINT.next() ) {

                            finVO.setProperty( "CODCTABCOINT", rsBuscaCODCTABCOINT.getBigDecimal( "CODCTABCOINT" ) );

                        }

                    } finally {

                        NativeSql.releaseResources( queBuscaCODCTABCOINT );
                        JdbcUtils.closeResultSet( rsBuscaCODCTABCOINT );

                    }

                }

			}

		} else {

			finVO.setProperty( "CODCTABCOINT", ppgVO.getProperty( "CODCTABCOINT" ) );

			final DynamicVO contaBancaria = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "ContaBancaria", new Object[] { ppgVO.getProperty( "CODCTABCOINT" ) } );
			finVO.setProperty( "CODBCO", contaBancaria.getProperty( "CODBCO" ) );

		}

	}

	/**
	 * Order of sources: the CODCENCUS already on cabVO, the employee's department (requisitions
	 * only), the seller default, then the user default. A missing seller or user is ignored and
	 * the next source is tried.
	 */
	public static void inicializaCentroResultado( final DynamicVO cabVO ) throws Exception {

		long codCenCus = cabVO.asLong( "CODCENCUS" );

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if ( ( codCenCus == 0 ) && ehRequisicao( cabVO.asString( "TIPMOV" ) ) && ( cabVO.asInt( "CODFUNC" ) != 0 ) ) {

			final Collection funcionarios = dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "Funcionario", "this.CODFUNC = ? AND this.CODEMP = ? AND this.SITUACAO <> 0", new Object[]{ cabVO.getProperty( "CODFUNC" ), cabVO.getProperty( "CODEMP" ) } ) );
			if ( !funcionarios.isEmpty() ) {

				final DynamicVO departamentoVO = ( (DynamicVO) funcionarios.iterator().next() ).asDymamicVO( "Departamento" );

				codCenCus = departamentoVO.asLong( "CODCENCUS" );

			}

		}

		if ( ( codCenCus == 0 ) && ( cabVO.asInt( "CODVEND" ) > 0 ) ) {

			try {

				final DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Vendedor", new Object[] { cabVO.getProperty( "CODVEND" ) } );
				codCenCus = vendedorVO.asLong( "CODCENCUSPAD" );

			} catch ( final FinderException e ) {

				// Não faz nada mesmo...

			}

		}

		if ( codCenCus == 0 ) {

			try {

				final DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { AuthenticationInfo.getCurrent().getUserID() } );
				codCenCus = usuVO.asLong( "CODCENCUSPAD" );

			} catch ( final FinderException e ) {

				// Não faz nada mesmo...

			}

		}

		// Writes only when the value changed, so an unchanged header is not marked modified.
		if ( cabVO.asLong( "CODCENCUS" ) != codCenCus ) {

			cabVO.setProperty( "CODCENCUS", BigDecimal.valueOf( codCenCus ) );

		}

	}

	/**
	 * User 0 always counts as stock manager. Otherwise the user needs an "E" anywhere in
	 * CONTACESSO, and an empty or null CONTACESSO gives false.
	 */
	public static boolean isGerenteEstoque( final BigDecimal usuario ) throws Exception {

		if( usuario.intValue() == 0 ) {

			return true;

		} else {

			final DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Usuario", new Object[] { usuario } );
			String contaAcesso = usuVO.asString( "CONTACESSO" );
			contaAcesso = ( StringUtils.getEmptyAsNull( contaAcesso ) == null ) ? "" : contaAcesso;

			if ( contaAcesso.indexOf( "E" ) != -1 ) {

				return true;

			}

		}

		return false;

	}

	/**
	 * A FinderException and a missing entity both end as IllegalArgumentException with a readable
	 * message. The three loaders below follow the same rule.
	 */
	public static FinanceiraVO loadFinanceiraVO( final BigDecimal codFinanceira ) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financeira", codFinanceira);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Financeira não encontrada.");
		} else {
			return (FinanceiraVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanceiraVO.class);
		}
	}

	public static FinanciamentoVO loadFinanciamentoVO(final BigDecimal nuNota) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Financiamento", nuNota);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Financiamento não encontrado.");
		} else {
			return (FinanciamentoVO) ((DynamicVO) entity.getValueObject()).wrapInterface(FinanciamentoVO.class);
		}
	}

	public static CabecalhoNotaVO loadNotaVO(final BigDecimal nuNota) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Nota não encontrada.");
		} else {
			return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
		}
	}

	public static VendedorVO loadVendedorVO(final BigDecimal codVendedor) throws Exception {

		PersistentLocalEntity entity = null;
		try {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("Vendedor", codVendedor);
		} catch (javax.ejb.FinderException ignored) {
		}

		if (entity == null) {
			throw new IllegalArgumentException("Vendedor não encontrado.");
		} else {
			return (VendedorVO) ((DynamicVO) entity.getValueObject()).wrapInterface(VendedorVO.class);
		}
	}

	/**
	 * The caller owns jdbc and it is not closed here. PROVISAO <> 'S' also excludes rows where
	 * PROVISAO is NULL, by SQL comparison rules.
	 */
	public static boolean notaTemFinanceiroBaixado( final BigDecimal nuNota, final JdbcWrapper jdbc ) throws Exception {
		boolean temFinanceiroBaixado = false;

		final NativeSql nativeSql = new NativeSql( jdbc );
		nativeSql.appendSql( "SELECT 1 FROM TGFFIN WHERE NUNOTA = :NUNOTA AND DHBAIXA IS NOT NULL AND PROVISAO <> 'S'" );
		nativeSql.setNamedParameter( "NUNOTA", nuNota );

		final ResultSet rs = nativeSql.executeQuery();

		temFinanceiroBaixado = rs.next();

		NativeSql.releaseResources( nativeSql );

		return temFinanceiroBaixado;
	}

	/**
	 * Opens its own session and always closes it, even if the query throws.
	 */
	public static boolean notaTemFinanceiroBaixado( final BigDecimal nuNota ) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			return notaTemFinanceiroBaixado( nuNota, jdbc );
		} finally {
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * Returns valorVenda zero and nuTab null when no table is found. The early returns skip the
	 * FOB and currency adjustments.
	 */
	public static PrecoTabela obtemPreco( final BigDecimal codEmp, final BigDecimal codParceiro, final BigDecimal codVendedor, final BigDecimal codTipoNeg, final BigDecimal codProduto, final BigDecimal codLocal, final Timestamp data, final String controleEstoque, final String tipMov, final String cifFob ) throws Exception {
		PrecoTabela result = new PrecoTabela();
		result.valorVenda = BigDecimalUtil.ZERO_VALUE;

		final int tipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		final boolean usaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");
		final boolean usaPercDescontoRegiaoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob");
		final boolean paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean( "mgecom.usa.perc.desconto.fob.cabecalho.nota.venda" );
		final BigDecimal usaTabPrecAlt = JapeSession.getPropertyAsBigDecimal("usa.tabela.preco.alternativa");

		boolean usaTabelaZero = tipoTabela == 0;
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProduto});

		// With table type 0 and no alternative-table session property, the price comes from table
		// zero, and nuTab is left as that call sets it.
		if (usaTabelaZero && usaTabPrecAlt == null) {
			result = obtemPrecoTabelaZero(codProduto, codLocal, data, controleEstoque);
		} else {
			BigDecimal nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data);
			if (nuTab == null) {
				result.valorVenda = BigDecimal.ZERO;
				return result;
			}

			BigDecimal curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			if (curPreco.doubleValue() == 0.0D && tipoTabela == 8) {
				//com o tipo de tabela 8 e preço zero, busca o preço na tabela do tipo 7
				nuTab = getNumeroUnicoTabela(codEmp, codParceiro, codVendedor, codTipoNeg, codLocal, data, 7);
				if (nuTab == null) {
					result.valorVenda = BigDecimal.ZERO;
					return result;
				}

				curPreco = obtemPreco3(nuTab, codProduto, codLocal, data, controleEstoque);
			}

			result.nuTab = nuTab;
			result.valorVenda = curPreco;
		}

		//O desconto fob só é aplicado nas notas de venda com frete FOB.
		if (ehVenda(tipMov) && isFreteFOB(cifFob) && !paramUsaPercDescFobVenda) {
			if (usaDescontoFOB) {
				//Se estiver usando essa opção o preço final a ser considerado vai ser o (preço - ((descontoFOB por empresa/grupo/produto / 1000) x peso bruto do produto))
				BigDecimal descontoFOB = getDescontoFOB(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), codProduto);
				if (descontoFOB.doubleValue() > 0.0D)
					result.valorVenda =  result.valorVenda.subtract((descontoFOB.divide(BigDecimalUtil.valueOf(1000L))).multiply(prodVO.asBigDecimal("PESOBRUTO")));
			}

			if (usaPercDescontoRegiaoFOB) {
				//Se estiver usando essa opção o preço final a ser considerado vai ser o (preço - (preço x percentual de desconto FOB da região do parceiro / 100))
				BigDecimal percDescontoRegiaoFOB = getDescontoFOBRegiao(codParceiro);
				if (BigDecimalUtil.getValueOrZero(percDescontoRegiaoFOB).doubleValue() > 0.0D)
					result.valorVenda =  result.valorVenda.subtract((result.valorVenda.multiply(percDescontoRegiaoFOB)).divide(BigDecimalUtil.valueOf(100L)));
			}
		}

		// The currency quote is applied after the FOB discounts, so the discounts are taken in the
		// product's own currency. A zero quote leaves the price unconverted.
		if (prodVO.asInt("CODMOEDA") > 0) {
			BigDecimal cotacaoMoeda = getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), data);
			if (cotacaoMoeda.doubleValue() != 0.0D)
				result.valorVenda = result.valorVenda.multiply(cotacaoMoeda);
		}

		return result;
	}

	/**
	 * A null nuTab returns zero without opening a session. A null date means today, and a NULL out
	 * value becomes zero.
	 */
	public static BigDecimal obtemPreco2( final BigDecimal nuTab, final BigDecimal codProd, Timestamp data) throws Exception {

		JdbcWrapper jdbc = null;
		try {
			if ( nuTab == null ) {
				return BigDecimal.ZERO;
			}
			BigDecimal result = BigDecimal.ZERO;
			CallableStatement cstmt = null;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			if ( data == null ) {
				data = new Timestamp( TimeUtils.getToday() );
			}

			cstmt = jdbc.getConnection().prepareCall( "{call STP_OBTEM_PRECO2(?,?,?,?)}" );
			// The procedure call is cut off after 60 seconds.
			cstmt.setQueryTimeout( 60 );
			cstmt.setBigDecimal( 1, nuTab );
			cstmt.setBigDecimal( 2, codProd );
			cstmt.setTimestamp( 3, data );
			cstmt.registerOutParameter( 4, Types.DOUBLE );
			cstmt.execute();
			result = cstmt.getBigDecimal( 4 );

			return BigDecimalUtil.getValueOrZero( result );
		} finally {
			if ( jdbc != null ) {
				jdbc.closeSession();
			}
		}
	}

}
