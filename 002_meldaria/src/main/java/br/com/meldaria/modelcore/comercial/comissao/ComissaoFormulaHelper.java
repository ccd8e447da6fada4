/*
 * Calculates sales commissions for a set of invoice numbers (NUNOTA) and, unless apenasCalculo is
 * set, writes them back. The caller must first set the notes and seller types, and optionally the
 * period, reference field, product type and award formulas. calcularComissoes then loads each note
 * header and walks the seller types; every seller found gets each of its formulas evaluated per
 * item. Evaluation uses either AvaliadorFormulaComissao or the stored procedure
 * STP_AVALIA_FORM_COMISSAO. Results accumulate in shared maps keyed by TgfComKey and are turned
 * into header percentages, optional item values and deltas against rows already stored for the
 * note. removeComissoesCalculadas and zerarComissoesNaNota work on the same note list.
 */
package br.com.meldaria.modelcore.comercial.comissao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ComissaoFormulaHelper {

	/**
	 * 32 significant digits with half-up rounding; every division passes it, so a non-terminating
	 * quotient such as 1/3 is rounded instead of throwing ArithmeticException.
	 */
	private static final MathContext MATH_CTX = new MathContext( 32, RoundingMode.HALF_UP );

	/**
	 * Read once from system parameters in the constructor and fixed for the life of the instance;
	 * a missing parameter counts as false for the first four.
	 */
	private final boolean trataPremiacoes;
	private final boolean atualizarComissaoItens;
	private final boolean permiteComissaoMultipla;
	private final boolean calculaComissaoGerentes;
	/**
	 * Chooses the evaluation path: true sends each formula to the stored procedure through
	 * variaveisComissaoProc, false evaluates the formula text with avaliador.
	 */
	private final boolean paramUsaProcCalculoComissao;

	/**
	 * Must be set through setNotas before calcularComissoes, removeComissoesCalculadas or
	 * zerarComissoesNaNota, since each of them iterates it.
	 */
	private Collection< BigDecimal > numerosNotas;
	/**
	 * Processed in iteration order for every note; montaLinhaTgfCom also checks it for
	 * VENDEDOR_LANCAMENTO_COMISSAO to pick the commission type.
	 */
	private Collection< TipoVendedor > tiposVendedores;

	/**
	 * Running sum per key across every note of the run; its value when insertValorComissaoVendedor
	 * runs is the computed total for that seller, formula and type.
	 */
	private Map< TgfComKey, Double > tgfComKeyValor = new HashMap< TgfComKey, Double >();
	/**
	 * Groups the same keys by note so updateComissao only writes the keys of the note it is
	 * handling; the values match those in tgfComKeyValor.
	 */
	private Map< BigDecimal, Map< TgfComKey, Double > > tgfComKeyValorPorNota = new HashMap< BigDecimal, Map< TgfComKey, Double > >();
	/**
	 * VLRCOM already stored for each key, loaded per note before calculation;
	 * insertValorComissaoVendedor subtracts it so that only the difference is added or inserted.
	 */
	private Map< TgfComKey, BigDecimal > comissoesCalculadas = new HashMap< TgfComKey, BigDecimal >();
	/**
	 * Result per note returned by calcularComissoes and read by updateComissao; an entry added
	 * later for the same note replaces the earlier one.
	 */
	private Map< BigDecimal, ComissaoNota > comissoesPorNota = new HashMap< BigDecimal, ComissaoNota >();
	/**
	 * Keyed "NUNOTA:SEQUENCIA", e.g. "1500:3"; filled only when atualizarComissaoItens is on and
	 * the item's net value is positive.
	 */
	private Map< String, ComissaoItem > comissoesPorItem = new HashMap< String, ComissaoItem >();

	private Timestamp dataFinal;
	private Timestamp dataInicial;
	/**
	 * CODFORM values chosen by the caller; a seller's award formula is evaluated only when its
	 * code is here, and repeated addAll calls keep adding to it.
	 */
	private Collection< BigDecimal > formulasPremiacaoSelecionadas = new ArrayList< BigDecimal >();

	/**
	 * Sums of item commissions for the note being processed, reset at the start of each note and
	 * converted to percentages by totalizaComissoes.
	 */
	private double totalComissaoNotaVendedor;
	private double totalComissaoNotaGerentes;

	/**
	 * Created in each calcularComissoes call and released in that call's finally block.
	 */
	private AvaliadorFormulaComissao avaliador;
	/**
	 * Rebuilt for each item in procedure mode; avaliarFormula writes CODFORM into it before every
	 * procedure call.
	 */
	private VariaveisComissaoProc variaveisComissaoProc;

	/**
	 * Only passed through to the evaluator.
	 */
	private String campoReferencia;
	/**
	 * Product type codes compared case-insensitively with tipoProduto in getItensNota to choose
	 * which items count.
	 */
	private static final String COMPONENTES = "C";
	private static final String KIT = "K";
	private static final String TOP = "T";

	private String tipoProduto;

	/**
	 * When true, calcularComissoes computes and returns the results without touching the database.
	 */
	private boolean apenasCalculo=false;

	/**
	 * Starts with the header's stored COMISSAO and COMGER; totalizaComissoes replaces them with
	 * computed percentages only when VLRNOTA is positive.
	 */
	public static class ComissaoNota {
		public BigDecimal percComissao;
		public BigDecimal percComissaGerentes;
	}

	public void setApenasCalculo( boolean apenasCalculo ){this.apenasCalculo=apenasCalculo;}
	
	public void setTiposVendedores( Collection< TipoVendedor > tipoVendedorCol ){
		this.tiposVendedores = tipoVendedorCol;
	}

	public ComissaoFormulaHelper() {
		try {
			// Any failure reading a parameter is registered and rethrown as IllegalStateException,
			// so the object cannot be built half-configured.
			trataPremiacoes = WrapperUtils.getBooleanOrFalse( MGECoreParameter.getParameter( "com.trata.premiacao" ) );
			atualizarComissaoItens = WrapperUtils.getBooleanOrFalse( MGECoreParameter.getParameter( "com.atualiza.comissao.item" ) );
			permiteComissaoMultipla = WrapperUtils.getBooleanOrFalse( MGECoreParameter.getParameter( "com.comissao.multipla" ) );
			calculaComissaoGerentes = WrapperUtils.getBooleanOrFalse( MGECoreParameter.getParameter( "com.calcula.comissao.gerentes" ) );
			paramUsaProcCalculoComissao = MGECoreParameter.getParameterAsBoolean( "mge.com.usa.proc.calculo.comissao" );
		} catch( Exception e ) {
			throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03345",
					new IllegalStateException( "ComissaoFormulaHelper não pôde ser inicializado", e ) );
		}
	}

	/**
	 * Each constant carries the code passed to the evaluator as chamador, a type letter and the
	 * relationship followed from the note, item or multiple-commission row to reach the seller.
	 * VENDEDOR_NOTA and VENDEDOR_LANCAMENTO_COMISSAO share the code "N".
	 */
	public enum TipoVendedor{

		VENDEDOR_NOTA( "N" ),
		VENDEDOR_PARCEIRO( "V", "Parceiro.Vendedor" ),
		ASSESSOR_PARCEIRO( "A", "Parceiro.Assessor" ),
		VENDEDOR_ITEM( "I" ),
		EXECUTANTE_ITEM( "E", 'O', "Vendedor2" ),
		VENDEDOR_LANCAMENTO_COMISSAO( "N", 'M' ),
		VENDEDOR_CENTRO_RESULTADO( "C", 'R' );

		public final String chamador;
		public final String tipo;
		public final String entidadeVendedor;

		/**
		 * The shorter constructors delegate here with type 'O' and/or relationship "Vendedor" as
		 * defaults.
		 */
		private TipoVendedor( String ch, char tipo, String entidadeVendedor ){
			this.chamador = ch;
			this.tipo = String.valueOf( tipo );
			this.entidadeVendedor = entidadeVendedor;
		}

		private TipoVendedor( String ch, char tipo ){
			this( ch, tipo, "Vendedor" );
		}

		private TipoVendedor( String ch, String vendedor ){
			this( ch, 'O', vendedor );
		}

		private TipoVendedor( String ch ){
			this( ch, 'O', "Vendedor" );
		}
	}

	public final void setNotas( Collection< BigDecimal > numerosNotas ){
		this.numerosNotas = numerosNotas;
	}
	
	/**
	 * Forwarded to the evaluator in calcularComissoes, so it must be set before that call.
	 */
	public final void setPeriodo( Timestamp dataInicial, Timestamp dataFinal ){
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
	}
	
	public void setCampoReferencia( String campoReferencia ){
		this.campoReferencia = campoReferencia;
	}
	public void setTipoProduto (String tipoProduto){
		this.tipoProduto = tipoProduto;
	}
	public final void addAllFormulasPremiacoes( Collection< BigDecimal > formulasPremiacaoSelecionadas ){
		this.formulasPremiacaoSelecionadas.addAll( formulasPremiacaoSelecionadas );
	}

	/**
	 * @throws Exception
	 */
	public Map< BigDecimal, ComissaoNota > calcularComissoes() throws Exception{

		DynamicVO notaVO;
		// For each note, loads the header, the already stored commissions and a starting
		// ComissaoNota. It then dispatches every seller type to the note-level or item-level
		// calculation and totals the results. Writing happens only after all notes are processed,
		// and the same comissoesPorNota map is returned.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The second argument is true when formulas are evaluated in Java rather than by the
		// procedure.
		avaliador = new AvaliadorFormulaComissao( permiteComissaoMultipla, !paramUsaProcCalculoComissao );

		avaliador.setNumerosNotas( numerosNotas );
		avaliador.setPeriodo( dataInicial, dataFinal );
		avaliador.setCampoReferencia( campoReferencia );
		NativeSql vendedorCentroResultadoSql = null;

	
		NativeSql nsqlCabs = null;
	
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		try{
	
			// A null note list or seller type list fails here or in the inner loop, so both
			// setters are preconditions.
			for( BigDecimal nuNota : numerosNotas ){
				notaVO = null;
				

				// Procedure mode reads only the listed header columns through native SQL and does
				// not hand the header to the evaluator.
				if( paramUsaProcCalculoComissao ){
					String camposCab = "NUNOTA,SERIENOTA,COMISSAO,COMGER,VLRNOTA,VLRDESCTOT,CODVEND,CODPARC,CODTIPOPER,DHTIPOPER,CODVEND";

					// The header query is built once per call, with statement reuse, and only
					// rebound per note; the finally block releases it.
					if( nsqlCabs == null ){
						jdbc.openSession();
						nsqlCabs = new NativeSql( jdbc );
						nsqlCabs.appendSql( " SELECT " );
						nsqlCabs.appendSql( camposCab );
						nsqlCabs.appendSql( " FROM TGFCAB " );
						nsqlCabs.appendSql( " WHERE NUNOTA=:NUNOTA " );
						nsqlCabs.setReuseStatements( true );
					}

					nsqlCabs.setNamedParameter( "NUNOTA", nuNota );
					// A NUNOTA absent from TGFCAB gives an empty collection, and next() then
					// throws NoSuchElementException.
					notaVO = ( DynamicVO ) nsqlCabs.asVOCollection( "CabecalhoNota", camposCab ).iterator().next();
				}
				else{

					// Formula mode loads the full entity so its relationships can be followed and
					// gives it to the evaluator.
					notaVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO( "CabecalhoNota", nuNota );
					avaliador.setCabecalhoNota( notaVO );
				}

				// Carrega os valores de comissão já calculados anteriormente
				carregaComissoesCalculadas( notaVO.asBigDecimal( "NUNOTA" ) );

				// Carrega comissão da nota
				ComissaoNota comissaoNota = new ComissaoNota();
				// These stored values remain the result when VLRNOTA is zero or negative, because
				// totalizaComissoes then skips the recalculation.
				comissaoNota.percComissao = notaVO.asBigDecimalOrZero( "COMISSAO" );
				comissaoNota.percComissaGerentes = notaVO.asBigDecimalOrZero( "COMGER" );
				notaVO.asBigDecimalOrZero( "VLRNOTA" );

				// Zera totais
				this.totalComissaoNotaVendedor = 0.0;
				this.totalComissaoNotaGerentes = 0.0;

				for( TipoVendedor tipoVendedor : tiposVendedores ){
					// Set before each type so the evaluator receives the code of the seller type
					// being processed.
					avaliador.setChamador( tipoVendedor.chamador );
					switch( tipoVendedor ) {
						case VENDEDOR_NOTA:
						case VENDEDOR_PARCEIRO:
						case ASSESSOR_PARCEIRO:
							// The seller is reached through the type's relationship (note seller,
							// partner's seller or partner's assessor) and is credited on every
							// item of the note.
							calculaComissaoVendedorNota( notaVO, notaVO.asDymamicVO( tipoVendedor.entidadeVendedor ) );
							break;
						case VENDEDOR_ITEM:
						case EXECUTANTE_ITEM:
							// Items are reloaded for each item-level type; each item is credited
							// to its own seller (Vendedor or Vendedor2).
							Collection< DynamicVO > itensNota = getItensNota( notaVO );
							for( DynamicVO itemVO : itensNota ){
								if( !paramUsaProcCalculoComissao ) avaliador.setItemNota( itemVO );
								calculaComissaoVendedorItem( itemVO, itemVO.asDymamicVO( tipoVendedor.entidadeVendedor ) );
							}
							break;
						case VENDEDOR_LANCAMENTO_COMISSAO:
							// Every ComissaoMultipla row of the note names a seller credited on
							// the whole note; without permiteComissaoMultipla the run aborts.
							if( permiteComissaoMultipla ){
								final Collection< DynamicVO > comissoesMultiplas = notaVO.asCollection( "ComissaoMultipla" );
								for( DynamicVO comissaoVO : comissoesMultiplas ){
									calculaComissaoVendedorNota( notaVO, comissaoVO.asDymamicVO( tipoVendedor.entidadeVendedor ) );
								}
							}
							else{
								throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03346", new IllegalStateException(
										"O MeldariaW não está preparado para calcular comissão múltipla. Ligue o parâmetro LANCCOMMULT." ) );
							}
							break;
						case VENDEDOR_CENTRO_RESULTADO:
							ResultSet rset = null;
							try{
								// The query is loaded from queVendedorCR.sql once per call and
								// reused for later notes.
								if( vendedorCentroResultadoSql == null ){
									jdbc.openSession();
									vendedorCentroResultadoSql = new NativeSql( jdbc );
									vendedorCentroResultadoSql.setReuseStatements( true );
									vendedorCentroResultadoSql.loadSql( ComissaoFormulaHelper.class, "queVendedorCR.sql" );
								}

								vendedorCentroResultadoSql.setNamedParameter( "NUNOTA", notaVO.asBigDecimal( "NUNOTA" ) );
								rset = vendedorCentroResultadoSql.executeQuery();

								// No row means no commission for this type; a row with a null code
								// raises an error that the catch below re-wraps as CORE_E03347.
								if( rset.next() ){
									BigDecimal codVendedorCR = rset.getBigDecimal( 1 );
									if( codVendedorCR == null ){
										throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E03348",
												new Exception( "Vendedor do Centro de Resultado não encontrado!" ) );
									}

									calculaComissaoVendedorNota( notaVO,
											( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO( "Vendedor", codVendedorCR ) );
								}
							} catch( Exception e ) {
								throw ( IllegalStateException ) SKError.registry( TSLevel.ERROR, "CORE_E03347", new IllegalStateException(
										"Erro ao obter o vendedor do centro de resultado", e ) );
							} finally{
								JdbcUtils.closeResultSet( rset );
							}
							break;
						default:
							throw ( IllegalArgumentException ) SKError.registry( TSLevel.ERROR, "CORE_E05656", new IllegalArgumentException(
									"Tipo de vendedor desconhecido: " + tipoVendedor ) );
					}
				}

				// Runs after every seller type so the percentages cover all sellers' totals for
				// the note.
				totalizaComissoes( notaVO, comissaoNota );
			}
		} finally{
			// Releases lazily created statements and the session even on failure; releaseResources
			// is reached here with null when a statement was never built.
			NativeSql.releaseResources( vendedorCentroResultadoSql );
			NativeSql.releaseResources( nsqlCabs );
			JdbcWrapper.closeSession( jdbc );
			if( avaliador != null ) avaliador.release();
		}
		
		// Writes happen only after all notes are computed, so an exception in any note stops the
		// run before anything is written.
		if(!apenasCalculo){
			atualizaComissaoNota();
		}
		return comissoesPorNota;
	}

	/**
	 * @param numeroNota
	 * @throws Exception
	 */
	private void carregaComissoesCalculadas( BigDecimal numeroNota ) throws Exception{

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Sums VLRCOM of existing rows for the note per key; two rows with the same key and values
		// 10 and 5 load as 15.
		final FinderWrapper finderComissoes = new FinderWrapper( "ValorComissaoVendedor", "this.NUNOTAORIG = ?" );
		finderComissoes.setFinderArguments( new Object[] { numeroNota } );

		Collection< DynamicVO > valoresComissoes = dwfFacade.findByDynamicFinderAsVO( finderComissoes );
		for( DynamicVO comissaoVO : valoresComissoes ){
			TgfComKey key = new TgfComKey( comissaoVO );
			BigDecimal cur = comissoesCalculadas.get( key );
			if( cur == null ){
				cur = BigDecimal.ZERO;
			}
			cur = cur.add( comissaoVO.asBigDecimalOrZero( "VLRCOM" ) );
			comissoesCalculadas.put( key, cur );
		}
	}

	/**
	 * @param notaVO
	 * @param vendedorVO
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void calculaComissaoVendedorNota( DynamicVO notaVO, DynamicVO vendedorVO ) throws Exception{

		// A seller with missing or zero CODVEND earns nothing and the note is skipped for it.
		if( vendedorVO.asBigDecimalOrZero( "CODVEND" ).intValue() == 0 ) return;

		if( !paramUsaProcCalculoComissao ) avaliador.setVendedor( vendedorVO );
		// Formulas are resolved once per seller and reused for every item.
		Collection< DynamicVO > formulasVendedor = montaFormulasVendedor( vendedorVO );

		Collection< DynamicVO > formulasGerente = null;
		DynamicVO gerenteVO = null;

		// A manager is used only when CODGER is positive and manager commission is on; otherwise
		// the evaluator receives null so a previous manager is not carried over.
		if( temGerente( vendedorVO ) && calculaComissaoGerentes ){
			gerenteVO = vendedorVO.asDymamicVO( "Gerente" );
		}

		if( !paramUsaProcCalculoComissao ) avaliador.setGerente( gerenteVO );

		if( gerenteVO != null ){
			formulasGerente = montaFormulasVendedor( gerenteVO );
		}

		Collection< DynamicVO > itensNota = getItensNota( notaVO );
		// Every item of the note is evaluated for this seller, each with its own procedure
		// variables or evaluator item.
		for( DynamicVO itemVO : itensNota ){

			if( paramUsaProcCalculoComissao ){
				// procedure
				variaveisComissaoProc = instanciaVariaveisItemProcedure( itemVO, notaVO, vendedorVO );
			}
			else{
				// fórmula
				avaliador.setItemNota( itemVO );
			}

			totalizaFormulasComissao( itemVO, vendedorVO, formulasVendedor, formulasGerente );
		}
	}

	public VariaveisComissaoProc instanciaVariaveisItemProcedure( DynamicVO itemVO, DynamicVO vendedorVO ) throws Exception{
		return instanciaVariaveisItemProcedure( itemVO, itemVO.asDymamicVO( "CabecalhoNota" ), vendedorVO );
	}

	public VariaveisComissaoProc instanciaVariaveisItemProcedure( DynamicVO itemVO, DynamicVO notaVO, DynamicVO vendedorVO ) throws Exception{

		VariaveisComissaoProc variaveisComissaoProc = new VariaveisComissaoProc();

		// Net value = VLRTOT + VLRIPI + VLRSUBST - VLRDESCBONIF - VLRREPRED - VLRDESC. Example:
		// 100 + 10 - 5 = 105; with VLRNOTA 900 and VLRDESCTOT 100 the factor is 1 - 100/1000 =
		// 0.9, giving 94.5.
		BigDecimal valorLiquido = itemVO.asBigDecimalOrZero( "VLRTOT" ).add( itemVO.asBigDecimalOrZero( "VLRIPI" ) )
				.add( itemVO.asBigDecimalOrZero( "VLRSUBST" ) );

		valorLiquido = valorLiquido.subtract( itemVO.asBigDecimalOrZero( "VLRDESCBONIF" ) ).subtract( itemVO.asBigDecimalOrZero( "VLRREPRED" ) )
				.subtract( itemVO.asBigDecimalOrZero( "VLRDESC" ) );

		// Aplica proporcionalmente o desconto total da nota
		BigDecimal vlrNota = notaVO.asBigDecimalOrZero( "VLRNOTA" );
		BigDecimal vlrDesc = notaVO.asBigDecimalOrZero( "VLRDESCTOT" );
		// Only a positive net value receives the note's proportional discount.
		if( valorLiquido.doubleValue() > 0.0d ) valorLiquido = valorLiquido.multiply( BigDecimal.ONE.subtract( vlrDesc.divide( vlrNota.add( vlrDesc ),
				MATH_CTX ) ) );

		// Rounded to 4 decimals before it is used for LIQ and the discount percentage.
		valorLiquido = BigDecimalUtil.getRounded( valorLiquido, 4 );

		variaveisComissaoProc.NUNOTA = notaVO.asBigDecimal( "NUNOTA" );
		variaveisComissaoProc.SEQUENCIA = itemVO.asBigDecimal( "SEQUENCIA" );

		variaveisComissaoProc.CODVEND = vendedorVO.asBigDecimalOrZero( "CODVEND" );
		// The seller's manager code is sent even when manager commission is off.
		variaveisComissaoProc.CODGER = vendedorVO.asBigDecimalOrZero( "CODGER" );
		variaveisComissaoProc.LIQ = valorLiquido.doubleValue();
		variaveisComissaoProc.PERCDESC = calculaPercentualDesconto( valorLiquido, itemVO ).doubleValue();
		// TAB takes VLRCUS as is, without the VLRUNIT fallback used for the discount.
		variaveisComissaoProc.TAB = itemVO.asBigDecimalOrZero( "VLRCUS" ).doubleValue();

		return variaveisComissaoProc;
	}

	/**
	 * @param valorLiquido
	 * @param itemVO
	 * @return
	 */
	private BigDecimal calculaPercentualDesconto( BigDecimal valorLiquido, DynamicVO itemVO ){
		// intValue truncates, so a VLRCUS of 0.5 counts as zero and VLRUNIT is used instead.
		BigDecimal precoTabela = itemVO.asBigDecimalOrZero( "VLRCUS" );
		if( precoTabela.intValue() == 0 ) precoTabela = itemVO.asBigDecimalOrZero( "VLRUNIT" );

		BigDecimal quantidadeNegociada = itemVO.asBigDecimalOrZero( "QTDNEG" );

		BigDecimal percentualDesconto = BigDecimal.ZERO;

		// Quantity and price are also tested after truncation, so a quantity of 0.5 yields a zero
		// result.
		if( quantidadeNegociada.intValue() != 0 && precoTabela.intValue() != 0 ){

			// Computes (price - net/quantity) / (price * 100). Example: price 10, net 80, quantity
			// 10 gives (10 - 8) / 1000 = 0.002.
			percentualDesconto = precoTabela.subtract( valorLiquido.divide( quantidadeNegociada, MATH_CTX ) ).divide(
					precoTabela.multiply( BigDecimalUtil.CEM_VALUE, MATH_CTX ), MATH_CTX );
		}
		return BigDecimalUtil.getRounded( percentualDesconto, 4 );
	}

	/**
	 * @param notaVO
	 * @return
	 * @throws Exception
	 */
	private Collection< DynamicVO > getItensNota( DynamicVO notaVO ) throws Exception{

		// Items with SEQUENCIA of zero or below are never included.
		StringBuffer whereBuff = new StringBuffer();
		whereBuff.append( " this.NUNOTA = ?" );
		whereBuff.append( " AND this.SEQUENCIA > 0" );

		final DynamicVO tipoOperacaoVO = notaVO.asDymamicVO( "TipoOperacao" );

		int tipoImpItensNota = 0;

		// For TOP the mode comes from the operation type's TIPOIMPKIT and the note's series.
		if( TOP.equalsIgnoreCase( tipoProduto ) ){
			tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota( tipoOperacaoVO.asString( "TIPOIMPKIT" ), notaVO.asString( "SERIENOTA" ) );
		}

		// A null or other tipoProduto, or TOP with a mode other than 0 or 1, adds no filter, so
		// every item with positive SEQUENCIA is returned.
		if( KIT.equalsIgnoreCase( tipoProduto ) || ( TOP.equalsIgnoreCase( tipoProduto ) && tipoImpItensNota == 0 ) ){
			// Para KIT, ou TOP com tipo de impressão 0, não considera itens com USOPROD igual a D

			whereBuff.append( " AND this.USOPROD <> 'D' " );
		}
		else if( COMPONENTES.equalsIgnoreCase( tipoProduto ) || ( TOP.equalsIgnoreCase( tipoProduto ) && tipoImpItensNota == 1 ) ){

			// Para componentes, ou TOP com tipo de impressão 1, não considera itens que originaram variações (TGFVAR) na própria nota

			whereBuff.append( " AND NOT EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = this.NUNOTA AND VAR.SEQUENCIAORIG = this.SEQUENCIA)" );
		}

		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Procedure mode reads only the item columns that instanciaVariaveisItemProcedure and
		// calculaPercentualDesconto use.
		if( paramUsaProcCalculoComissao ){
			Collection< DynamicVO > itens = new ArrayList< DynamicVO >();
			String camposIte = "NUNOTA,SEQUENCIA,QTDNEG,VLRIPI,VLRTOT,VLRSUBST,VLRDESCBONIF,VLRREPRED,VLRDESC,VLRCUS,VLRUNIT,CODVEND";

			NativeSql nsqlItes = new NativeSql( dwfEntityFacade.getJdbcWrapper() );
			nsqlItes.appendSql( " SELECT " );
			nsqlItes.appendSql( camposIte );
			nsqlItes.appendSql( " FROM TGFITE " );
			nsqlItes.appendSql( " WHERE " );
			// The entity alias "this." is rewritten to the table name so the shared filter fits
			// the native query; the single ? is bound by addParameter.
			nsqlItes.appendSql( whereBuff.toString().replaceAll( "this.", "TGFITE." ) );
			nsqlItes.addParameter( notaVO.asBigDecimal( "NUNOTA" ) );

			try{
				itens.addAll( nsqlItes.asVOCollection( "ItemNota", camposIte ) );
			} finally{
				// The statement is released even when the query fails.
				NativeSql.releaseResources( nsqlItes );
			}
			return itens;
		}

		else{
			// Formula mode runs the same filter through the entity finder, binding NUNOTA to the
			// ?.
			return dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "ItemNota", whereBuff.toString(), new Object[] { notaVO.asBigDecimal( "NUNOTA" ) } ) );
		}
	}

	/**
	 * @param itemVO
	 * @param vendedorVO
	 * @throws Exception
	 */
	private void calculaComissaoVendedorItem( DynamicVO itemVO, DynamicVO vendedorVO ) throws Exception{

		// A missing item seller, e.g. an item without Vendedor2, or a zero code skips the item.
		if( vendedorVO == null || vendedorVO.asBigDecimalOrZero( "CODVEND" ).intValue() == 0 ) return;
		if( !paramUsaProcCalculoComissao ) avaliador.setVendedor( vendedorVO );
		Collection< DynamicVO > formulasVendedor = montaFormulasVendedor( vendedorVO );

		Collection< DynamicVO > formulasGerente = null;
		DynamicVO gerenteVO = null;

		if( temGerente( vendedorVO ) && calculaComissaoGerentes ){
			gerenteVO = vendedorVO.asDymamicVO( "Gerente" );
		}

		if( !paramUsaProcCalculoComissao ) avaliador.setGerente( gerenteVO );

		if( gerenteVO != null ){
			formulasGerente = montaFormulasVendedor( gerenteVO );
		}
		// The note for the procedure variables is taken from the item's CabecalhoNota
		// relationship.
		if( paramUsaProcCalculoComissao ){

			// procedure
			variaveisComissaoProc = instanciaVariaveisItemProcedure( itemVO, vendedorVO );
		}

		totalizaFormulasComissao( itemVO, vendedorVO, formulasVendedor, formulasGerente );
	}

	/**
	 * @param vendedorVO
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Collection< DynamicVO > montaFormulasVendedor( DynamicVO vendedorVO ){

		// The seller's base formula always comes first; award formulas are appended after it.
		Collection< DynamicVO > formulasVendedor = new ArrayList< DynamicVO >();
		formulasVendedor.add( vendedorVO.asDymamicVO( "FormulasComissao" ) );

		// Trata premiacoes
		if( trataPremiacoes ){
			Collection< DynamicVO > formulasPremiacaoVendedor = vendedorVO.asCollection( "FormulaComissaoPremiacao" );
			for( final DynamicVO formulaPremiacaoVO : formulasPremiacaoVendedor ){
				// Only award formulas whose CODFORM was chosen through addAllFormulasPremiacoes
				// are added.
				if( formulasPremiacaoSelecionadas.contains( formulaPremiacaoVO.asBigDecimal( "CODFORM" ) ) ){ // Selecionada
					formulasVendedor.add( formulaPremiacaoVO.asDymamicVO( "FormulasComissao" ) );
				}
			}
		}

		return formulasVendedor;
	}

	/**
	 * @param vendedorVO
	 * @return
	 */
	private boolean temGerente( DynamicVO vendedorVO ){

		return ( vendedorVO.asBigDecimalOrZero( "CODGER" ).intValue() > 0 );
	}

	/**
	 * @param itemVO
	 * @param vendedorVO
	 * @param formulasVendedor
	 * @param formulasGerente
	 * @throws Exception
	 */
	private void totalizaFormulasComissao( DynamicVO itemVO, DynamicVO vendedorVO, Collection< DynamicVO > formulasVendedor,
			Collection< DynamicVO > formulasGerente ) throws Exception{

		// Each formula's value is added to the item total and also accumulated under its
		// TgfComKey.
		double totalComissaoItemVendedor = 0.0;
		double totalComissaoItemGerente = 0.0;

		for( DynamicVO formulaVO : formulasVendedor ){

			double valorComissao = avaliarFormula( formulaVO );
			totalComissaoItemVendedor += valorComissao;
			montaLinhaTgfCom( itemVO.asBigDecimal( "NUNOTA" ), vendedorVO, formulaVO, valorComissao );
		}

		// The conditions are checked again and the manager is re-read from the seller, so the
		// manager key uses the manager's own CODVEND and TIPCALC.
		if( temGerente( vendedorVO ) && formulasGerente != null && calculaComissaoGerentes ){
			DynamicVO gerenteVO = vendedorVO.asDymamicVO( "Gerente" );
			for( DynamicVO formulaVO : formulasGerente ){

				double valorComissao = avaliarFormula( formulaVO );
				totalComissaoItemGerente += valorComissao;
				montaLinhaTgfCom( itemVO.asBigDecimal( "NUNOTA" ), gerenteVO, formulaVO, valorComissao );
			}
		}

		// Item-level totals are kept only when the item update parameter is on.
		if( atualizarComissaoItens ){
			totalizaComissaoItens( itemVO, totalComissaoItemVendedor, totalComissaoItemGerente );
		}

		// Acumula valores da nota
		this.totalComissaoNotaVendedor += totalComissaoItemVendedor;
		this.totalComissaoNotaGerentes += totalComissaoItemGerente;
	}

	/**
	 * @param formulaVO
	 * @return
	 * @throws Exception
	 */
	private double avaliarFormula( DynamicVO formulaVO ) throws Exception{

		// Read before the branch; the procedure path does not use the text.
		String textoFormula = formulaVO.asString( "VENDAREGPROP" );

		if( paramUsaProcCalculoComissao ){

			// procedure
			variaveisComissaoProc.CODFORM = formulaVO.asBigDecimal( "CODFORM" );
			return chamaProcedureCalculoComissao( avaliador ).doubleValue();
		}
		else{

			// fórmula
			if( textoFormula != null ){
				// Preprocessing must run before avalia for each text.
				avaliador.preProcessarFormula( textoFormula );
				return avaliador.avalia( textoFormula );
			}
		}
		return 0d;
	}

	private Double chamaProcedureCalculoComissao( AvaliadorFormulaComissao avaliador ) throws Exception{
		
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();
			// The prepared call is cached on the connection under this key, so it is created once
			// per connection and reused.
			String cacheKey = ComissaoFormulaHelper.class.getName() + "@chamaProcedureCalculoComissao.cachekey";
			CallableStatement procStm = ( CallableStatement ) ( ( ReusableConnection ) c ).getStatementFromCache( cacheKey );
			if( procStm == null ){
				// Parameters 1 to 8 are inputs from variaveisComissaoProc; the ninth is registered
				// as output and read after execute.
				procStm = c.prepareCall( "{call STP_AVALIA_FORM_COMISSAO(?,?,?,?,?,?,?,?,?)}" );
				procStm.registerOutParameter( 9, 8 );

				( ( ReusableConnection ) c ).addStatementToCache( cacheKey, ( AutoCloseableStatement ) procStm );
			}

			procStm.setBigDecimal( 1, variaveisComissaoProc.NUNOTA );
			procStm.setBigDecimal( 2, variaveisComissaoProc.SEQUENCIA );
			procStm.setBigDecimal( 3, variaveisComissaoProc.CODFORM );
			procStm.setBigDecimal( 4, variaveisComissaoProc.CODVEND );
			procStm.setBigDecimal( 5, variaveisComissaoProc.CODGER );
			procStm.setDouble( 6, variaveisComissaoProc.LIQ );
			procStm.setDouble( 7, variaveisComissaoProc.PERCDESC );
			procStm.setDouble( 8, variaveisComissaoProc.TAB );
			procStm.execute();
			// A null output counts as zero commission.
			BigDecimal result = BigDecimalUtil.getValueOrZero( procStm.getBigDecimal( 9 ) );
			return result.doubleValue();
		} finally{
			// Only the session is closed; the statement stays in the connection cache.
			JdbcWrapper.closeSession( jdbc );
		}

	}

	/**
	 * Método monta valores para ser inseridos na TGFCOM <BR/>
	 * Como vários itens podem calcular esta mesma comissão da mesma fórmula é necessário acumulada em um Map para ser inserido depois.
	 * 
	 * @param numeroNota
	 * @param vendedorVO
	 * @param formulaVO
	 * @param valorComissao
	 */
	private void montaLinhaTgfCom( BigDecimal numeroNota, DynamicVO vendedorVO, DynamicVO formulaVO, double valorComissao ){

		// "M" when multiple commission is allowed and the run includes
		// VENDEDOR_LANCAMENTO_COMISSAO, applied to every seller of the run; otherwise "O".
		final String tipoComissao = permiteComissaoMultipla && tiposVendedores.contains( TipoVendedor.VENDEDOR_LANCAMENTO_COMISSAO ) ? "M" : "O";

		// Equality ignores TIPCALC, so the same seller, formula and type across many items of a
		// note merge into one key.
		TgfComKey tgfComKey = new TgfComKey( numeroNota, vendedorVO.asBigDecimal( "CODVEND" ), formulaVO.asBigDecimal( "CODFORM" ), tipoComissao,
				vendedorVO.asString( "TIPCALC" ) );

		// Adds to the running value: an item giving 2.5 then one giving 1.5 leaves 4.0.
		if( tgfComKeyValor.containsKey( tgfComKey ) && ( tgfComKeyValor.get( tgfComKey ) != null ) ){
			valorComissao += tgfComKeyValor.get( tgfComKey );
		}

		tgfComKeyValor.put( tgfComKey, valorComissao );

		Map< TgfComKey, Double > comissoes = tgfComKeyValorPorNota.get( numeroNota );
		if( comissoes == null ){
			tgfComKeyValorPorNota.put( numeroNota, comissoes = new HashMap< TgfComKey, Double >() );
		}
		// The per-note map stores the same running value; a key never spans notes because the note
		// number is part of it.
		comissoes.put( tgfComKey, valorComissao );
	}

	/**
	 * Totaliza as comissões do item
	 */
	private void totalizaComissaoItens( DynamicVO itemVO, double totalComissaoItemVendedor, double totalComissaoItemGerente ){

		// Totaliza comissão item sobre o valor líquido
		BigDecimal valorLiquidoItem = this.avaliador.getValorLiquido();

		// A non-positive net value records nothing, so updateComissao later writes zeros for that
		// item.
		if( valorLiquidoItem.doubleValue() > 0.0d ){
			ComissaoItem comissaoItem = new ComissaoItem();

			comissaoItem.vlrComissao = BigDecimal.valueOf( totalComissaoItemVendedor );
			// Example: seller total 5 on net 200 gives 5 * 100 / 200 = 2.5.
			comissaoItem.percComissao = comissaoItem.vlrComissao.multiply( BigDecimalUtil.CEM_VALUE ).divide( valorLiquidoItem, MATH_CTX );

			comissaoItem.vlrComissaoGerentes = BigDecimal.valueOf( totalComissaoItemGerente );
			comissaoItem.percComissaoGerentes = comissaoItem.vlrComissaoGerentes.multiply( BigDecimalUtil.CEM_VALUE ).divide( valorLiquidoItem, MATH_CTX );

			// Rounding to 4 decimals happens after the percentages are computed from the unrounded
			// values.
			comissaoItem.vlrComissao = BigDecimalUtil.getRounded( comissaoItem.vlrComissao, 4 );
			comissaoItem.percComissao = BigDecimalUtil.getRounded( comissaoItem.percComissao, 4 );
			comissaoItem.vlrComissaoGerentes = BigDecimalUtil.getRounded( comissaoItem.vlrComissaoGerentes, 4 );
			comissaoItem.percComissaoGerentes = BigDecimalUtil.getRounded( comissaoItem.percComissaoGerentes, 4 );

			// Same "NUNOTA:SEQUENCIA" format that updateComissao looks up.
			String chave = itemVO.asBigDecimal( "NUNOTA" ) + ":" + itemVO.asBigDecimal( "SEQUENCIA" );
			this.comissoesPorItem.put( chave, comissaoItem );



		}
	}

	/**
	 * Totaliza as comissões do cabeçalho
	 */
	private void totalizaComissoes( DynamicVO notaVO, ComissaoNota comissaoNota ){

		BigDecimal numeroNota = notaVO.asBigDecimal( "NUNOTA" );

		// Totaliza Comissão normal
		BigDecimal valorNota = notaVO.asBigDecimalOrZero( "VLRNOTA" );
		// Example: seller total 45 on VLRNOTA 900 gives 45 * 100 / 900 = 5.
		BigDecimal comissao = BigDecimal.valueOf( this.totalComissaoNotaVendedor );
		if( valorNota.doubleValue() > 0.0d ) comissaoNota.percComissao = comissao.multiply( BigDecimalUtil.CEM_VALUE, MATH_CTX ).divide( valorNota,
				MATH_CTX );

		comissaoNota.percComissao = comissaoNota.percComissao;

		// Totaliza Comissão para Gerentes
		BigDecimal comissaoGerentes = BigDecimal.valueOf( this.totalComissaoNotaGerentes );
		if( valorNota.doubleValue() > 0.0d ) comissaoNota.percComissaGerentes = comissaoGerentes.multiply( BigDecimalUtil.CEM_VALUE, MATH_CTX ).divide( valorNota,
				MATH_CTX );

		comissaoNota.percComissaGerentes = BigDecimalUtil.getRounded( comissaoNota.percComissaGerentes, 4 );

		// Replaces any earlier result for the same note.
		this.comissoesPorNota.put( numeroNota, comissaoNota );
	}

	/**
	 * @param nuNota
	 * @param dwfFacade
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private void updateComissao( BigDecimal nuNota, EntityFacade dwfFacade ) throws Exception, PersistenceException{
		// Expects comissoesPorNota to hold this note, which calcularComissoes ensures for every
		// note it processed.
		NativeSql updateCab = null;
		NativeSql updateIte = null;
		JdbcWrapper jdbc = null;
		try{
			ComissaoNota comissaoNota = comissoesPorNota.get( nuNota );

			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			updateCab = new NativeSql( jdbc );
			updateCab.appendSql( " UPDATE TGFCAB SET " );
			updateCab.appendSql( "	COMISSAO = :COMISSAO, " );
			updateCab.appendSql( "	COMGER   = :COMGER " );
			updateCab.appendSql( " WHERE NUNOTA = :NUNOTA" );
			updateCab.setNamedParameter( "COMISSAO", comissaoNota.percComissao );
			updateCab.setNamedParameter( "COMGER", comissaoNota.percComissaGerentes );
			updateCab.setNamedParameter( "NUNOTA", nuNota );
			updateCab.executeUpdate();

			// Every item of the note is updated, including items excluded from the calculation,
			// which receive zeros.
			if( atualizarComissaoItens ){
				updateIte = new NativeSql( jdbc );
				updateIte.appendSql( " UPDATE TGFITE SET " );
				updateIte.appendSql( " 	VLRCOM     = :VLRCOM, " );
				updateIte.appendSql( " 	PERCCOM    = :PERCCOM, " );
				updateIte.appendSql( "   VLRCOMGER  = :VLRCOMGER, " );
				updateIte.appendSql( "	PERCCOMGER = :PERCCOMGER " );
				updateIte.appendSql( " WHERE NUNOTA    = :NUNOTA " );
				updateIte.appendSql( "   AND SEQUENCIA = :SEQUENCIA" );

				NativeSql sequencias = null;
				ResultSet seqs = null;
				try{
					sequencias = new NativeSql( jdbc );
					sequencias.appendSql( "SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = :NUNOTA" );
					sequencias.setNamedParameter( "NUNOTA", nuNota );
					seqs = sequencias.executeQuery();
					// One update statement is reused, with all parameters rebound for each
					// sequence.
					while( seqs.next() ){
						BigDecimal sequencia = seqs.getBigDecimal( "SEQUENCIA" );
						String chave = nuNota + ":" + sequencia;

						ComissaoItem comissaoItem = this.comissoesPorItem.get( chave );
						if( comissaoItem != null ){
							updateIte.setNamedParameter( "VLRCOM", comissaoItem.vlrComissao );
							updateIte.setNamedParameter( "PERCCOM", comissaoItem.percComissao );
							updateIte.setNamedParameter( "VLRCOMGER", comissaoItem.vlrComissaoGerentes );
							updateIte.setNamedParameter( "PERCCOMGER", comissaoItem.percComissaoGerentes );
						}
						else{ // zera itens sem valor de comissão
							updateIte.setNamedParameter( "VLRCOM", BigDecimal.ZERO );
							updateIte.setNamedParameter( "PERCCOM", BigDecimal.ZERO );
							updateIte.setNamedParameter( "VLRCOMGER", BigDecimal.ZERO );
							updateIte.setNamedParameter( "PERCCOMGER", BigDecimal.ZERO );
						}

						updateIte.setNamedParameter( "NUNOTA", nuNota );
						updateIte.setNamedParameter( "SEQUENCIA", sequencia );

						updateIte.executeUpdate();
					}
				} finally{
					NativeSql.releaseResources( sequencias );
					JdbcUtils.closeResultSet( seqs );
				}
			}

			// Writes the TGFCOM delta for every key accumulated for this note.
			Map< TgfComKey, Double > mTgfComKey = tgfComKeyValorPorNota.get( nuNota );
			if( mTgfComKey != null ) for( TgfComKey tgfComKey : mTgfComKey.keySet() ){
				insertValorComissaoVendedor( tgfComKey );
			}
		} finally{
			JdbcWrapper.closeSession( jdbc );
			NativeSql.releaseResources( updateCab );
			NativeSql.releaseResources( updateIte );
		}
	}
	/**
	 * @throws Exception
	 * @throws PersistenceException
	 */
	private void atualizaComissaoNota() throws Exception, PersistenceException{
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Inside an existing transaction the updates join it; otherwise each note is written in
		// its own transaction block rather than one block for all notes.
		if( JapeSession.getCurrentSession().hasTransaction() ){
			for( BigDecimal nuNota : numerosNotas ){
				updateComissao( nuNota, dwfFacade );
			}
		}
		else{
			JapeSession.SessionHandle hnd = null;
			try{
				hnd = JapeSession.open();
				for( final BigDecimal nuNota : numerosNotas ){
					hnd.execWithTX( new JapeSession.TXBlock(){
						public void doWithTx() throws Exception{
							updateComissao( nuNota, dwfFacade );
						}
					} );
				}
			} finally{
				JapeSession.close( hnd );
			}
		}
	}

	/**
	 * @param tgfComKey
	 * @throws Exception
	 */
	private void insertValorComissaoVendedor( TgfComKey tgfComKey ) throws Exception{

		// Rounded total minus the amount already stored: computed 12.3456 with 10 stored writes
		// 2.3456; equal amounts give 0 and write nothing unless TIPCALC is "N".
		double valorComissao = BigDecimalUtil.getRoundedDouble( tgfComKeyValor.get( tgfComKey ), 4 );

		// Subtrai o valor que já tinha sido calculado
		double valorComJaCalculado = BigDecimalUtil.getValueOrZero( comissoesCalculadas.get( tgfComKey ) ).doubleValue();

		valorComissao -= valorComJaCalculado;

		// Só insere ou atualiza valores de comissão diferentes de 0, ou quando TIPCALC for N
		if( ( valorComissao != 0 ) || ( "N".equals( tgfComKey.tipCalc ) ) ){

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Matches only rows with NUFINORIG = 0 for the same seller, note, formula and type.
			final FinderWrapper findTGFCOM = new FinderWrapper( "ValorComissaoVendedor", "this.CODVEND = ? and this.NUNOTAORIG = ? and this.CODFORM = ? and this.TIPO = ? and this.NUFINORIG = 0",
					new Object[] { tgfComKey.codigoVendedor, tgfComKey.notaOrigem, tgfComKey.codigoFormula, tgfComKey.tipo } );
			Collection c = dwfFacade.findByDynamicFinder( findTGFCOM );
			if( !c.isEmpty() ){
				// Atualiza o valor de comissão calculado e salvo
				PersistentLocalEntity tgfcomEntity = ( PersistentLocalEntity ) c.iterator().next();
				DynamicVO comissaoVO = ( DynamicVO ) tgfcomEntity.getValueObject();
				// Adds the delta to the first match instead of overwriting it, so stored plus
				// delta equals the new total.
				comissaoVO.setProperty( "VLRCOM", comissaoVO.asBigDecimalOrZero( "VLRCOM" ).add( BigDecimal.valueOf( valorComissao ) ) );
				tgfcomEntity.setValueObject( ( EntityVO ) comissaoVO );
			}
			else{
				// Cria uma nova entrada na TGFCOM
				DynamicVO comissaoVO = ( DynamicVO ) dwfFacade.getDefaultValueObjectInstance( "ValorComissaoVendedor" );
				comissaoVO.setProperty( "NUNOTAORIG", tgfComKey.notaOrigem );
				comissaoVO.setProperty( "CODVEND", tgfComKey.codigoVendedor );
				comissaoVO.setProperty( "CODFORM", tgfComKey.codigoFormula );
				comissaoVO.setProperty( "TIPO", tgfComKey.tipo );
				comissaoVO.setProperty( "VLRCOM", BigDecimal.valueOf( BigDecimalUtil.getRoundedDouble( valorComissao, 4 ) ) );
				dwfFacade.createEntity( "ValorComissaoVendedor", ( EntityVO ) comissaoVO );
			}
		}
	}

	/**
	 * Remove comissões calculadas para as notas
	 * 
	 * @throws Exception
	 */
	public final void removeComissoesCalculadas() throws Exception{
		// Deletes the stored commission rows of all listed notes in one transaction block.
		JapeSession.SessionHandle hnd = null;
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try{
			hnd = JapeSession.open();
			hnd.execWithTX( new JapeSession.TXBlock(){
				public void doWithTx() throws Exception{
					JdbcWrapper jdbc = null;
					try{
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						NativeSql removeComissoes = new NativeSql( jdbc );
						removeComissoes.appendSql( "DELETE " );
						// For dialect code 1 the alias is repeated after DELETE.
						if( jdbc.getDialect() == 1 ) removeComissoes.appendSql( " C " );
						removeComissoes.appendSql( " FROM TGFCOM C WHERE " );
						// IN clause built from the note list.
						removeComissoes.appendSql( SQLUtils.buildINClauseByValues( "NUNOTAORIG", numerosNotas ) + " AND " );
						// The count includes the row itself whenever the outer row's NUFINORIG is
						// not 0, so such rows give a count of 1 or more and are kept; rows with
						// NUFINORIG 0 or null give 0 and are deleted.
						removeComissoes.appendSql( " (SELECT COUNT(1) " );
						removeComissoes.appendSql( " 		FROM TGFCOM COM2 " );
						removeComissoes.appendSql( " 		WHERE COM2.NUNOTAORIG = C.NUNOTAORIG AND " );
						removeComissoes.appendSql( " 		C.NUFINORIG <> 0) < 1 " );
						removeComissoes.executeUpdate();
					} finally{
						JdbcWrapper.closeSession( jdbc );
					}
				}
			} );
		} finally{
			JapeSession.close( hnd );
		}

	}
	/**
	 * Zera as comissões lançadas na nota
	 */
	public final void zerarComissoesNaNota() throws Exception{
		// Runs each note in its own transaction block, applying the statements from updTGFCAB.sql
		// and, when item updates are on, updTGFITE.sql with NUNOTA bound.
		JapeSession.SessionHandle hnd = null;
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try{
			hnd = JapeSession.open();
			for( final BigDecimal nNota : numerosNotas ){
				hnd.execWithTX( new JapeSession.TXBlock(){
					public void doWithTx() throws Exception{
						JdbcWrapper jdbc = null;
						NativeSql updateCabecalho = null;
						NativeSql updateItens = null;
						try{
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();

							// Zera comissões do cabeçalho
							updateCabecalho = new NativeSql( jdbc );
							updateCabecalho.loadSql( ComissaoFormulaHelper.class, "updTGFCAB.sql" );
							updateCabecalho.setNamedParameter( "NUNOTA", nNota );
							updateCabecalho.executeUpdate();

							if( atualizarComissaoItens ){
								// Zera comissões do itens
								updateItens = new NativeSql( jdbc );
								updateItens.loadSql( ComissaoFormulaHelper.class, "updTGFITE.sql" );
								updateItens.setNamedParameter( "NUNOTA", nNota );
								updateItens.executeUpdate();
							}
						} finally{
							NativeSql.releaseResources( updateCabecalho );
							NativeSql.releaseResources( updateItens );
							JdbcWrapper.closeSession( jdbc );
						}
					}
				} );

			}
		} finally{
			JapeSession.close( hnd );
		}
	}

	/**
	 * Classe que representa a chave de acesso da entrada de comissão
	 * 
	 */
	class TgfComKey {
		BigDecimal notaOrigem;
		BigDecimal codigoVendedor;
		BigDecimal codigoFormula;
		String tipo;
		String tipCalc;
		String key;

		public TgfComKey( BigDecimal notaOrigem, BigDecimal codigoVendedor, BigDecimal codigoFormula, String tipo, String tipCalc ){
			this.notaOrigem = notaOrigem;
			this.codigoVendedor = codigoVendedor;
			this.codigoFormula = codigoFormula;
			this.tipo = tipo;
			this.tipCalc = tipCalc;
			this.key = notaOrigem + ":" + codigoVendedor + ":" + codigoFormula + ":" + tipo;
		}

		/**
		 * Builds a key from a stored row; tipCalc comes from the linked seller and stays null when
		 * there is none.
		 */
		public TgfComKey( DynamicVO comissaoVO ){

			this.notaOrigem = comissaoVO.asBigDecimal( "NUNOTAORIG" );
			this.codigoVendedor = comissaoVO.asBigDecimal( "CODVEND" );
			this.codigoFormula = comissaoVO.asBigDecimal( "CODFORM" );
			this.tipo = comissaoVO.asString( "TIPO" );

			final DynamicVO vendVO = comissaoVO.asDymamicVO( "Vendedor" );
			if( vendVO != null ) this.tipCalc = vendVO.asString( "TIPCALC" );

			this.key = notaOrigem + ":" + codigoVendedor + ":" + codigoFormula + ":" + tipo;
		}

		public boolean equals( Object obj ){
			if( !( obj instanceof TgfComKey ) ) return false;
			TgfComKey tgfComKey = ( TgfComKey ) obj;
			return this.key.equals( tgfComKey.key );
		}

		public int hashCode(){
			return key.hashCode();
		}
	}

	/**
	 * Classe que representa o valor da comissao do item
	 * 
	 */
	class ComissaoItem {
		BigDecimal vlrComissao;
		BigDecimal percComissao;
		BigDecimal vlrComissaoGerentes;
		BigDecimal percComissaoGerentes;
	}

	/**
	 * Fields map in order to procedure parameters 1 to 8, from NUNOTA to TAB; zero defaults apply
	 * until instanciaVariaveisItemProcedure fills them.
	 */
	public static class VariaveisComissaoProc {
		public BigDecimal NUNOTA = BigDecimal.ZERO;
		public BigDecimal SEQUENCIA = BigDecimal.ZERO;
		public BigDecimal CODFORM = BigDecimal.ZERO;
		public BigDecimal CODVEND = BigDecimal.ZERO;
		public BigDecimal CODGER = BigDecimal.ZERO;
		public double LIQ = 0;
		public double PERCDESC = 0;
		public double TAB = 0;
	}
}
