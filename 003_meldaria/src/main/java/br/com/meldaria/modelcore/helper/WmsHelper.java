package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.VolumeAlternativoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WmsHelper {
    public static final int CASAS_DECIMAIS = 4;

	public static final int TIPO_TAREFA_CONFERENCIA = 0x1;
	public static final int TIPO_TAREFA_CONFERENCIA_PEDIDO = 0xD;
	public static final int TIPO_TAREFA_ARMAZENAGEM = 0x2;
	public static final int TIPO_TAREFA_SEPARACAO = 0x3;
	public static final int TIPO_TAREFA_REABASTECIMENTO = 0x4;
	public static final int TIPO_TAREFA_REABASTECIMENTO_CORRETIVO = 0xF;
	public static final int TIPO_TAREFA_TRANSFERENCIA = 0x5;
	public static final int TIPO_TAREFA_INVENTARIO = 0x6;
	public static final int TIPO_TAREFA_SEPARACAO_BALCAO = 0x11;
	public static final int TIPO_TAREFA_SEPARACAO_ESTEIRA = 0x1A;
	public static final int TIPO_TAREFA_SEPARACAO_POR_AREA = 0x1B;


	public enum OpcaoLancamentoSolicitacaoOcorrencia {
		NUNCA,
		SEMPRE,
		EM_CASO_DE_CORTE;
	}
	
	/**
	 * Codes match the TIPO_TAREFA_ int constants. The balcão, esteira and por-área separation
	 * types have no enum entry.
	 */
	public enum TipoTarefa{
		CONFERENCIA(1),
		ARMAZENAGEM(2),
		SEPARACAO(3),
		REABASTECIMENTO(4),
		TRANSFERENCIA(5),
		INVENTARIO(6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);
		

		private final int codTarefa;
		
		private TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}
		  
		public int getCodTarefa() {
			return this.codTarefa;
		}
	}

	/**
	 * Math Context Default
	 *
	 * @see MathContext
	 */
	private static final MathContext mathCtx = new MathContext( 64, RoundingMode.HALF_UP );
	
	private static ThreadLocal<CacheCenter> tlCacheCenter = new ThreadLocal<>();

	/**
	 * Ordena por data de validade e, em caso de empate, por data de recebimento.
	 * Datas nulas ficam por último.
	 */
	private static final Comparator<EstoqueEnderecoVO> estFIFOCompare = new Comparator<EstoqueEnderecoVO>() {
		@Override
		public int compare( EstoqueEnderecoVO est1, EstoqueEnderecoVO est2 ) {
			int dtValComp = 0;
			// Reference equality is true only when both dates are null or are the same object.
			// Distinct but equal dates fall through to compareTo below, and a single null always
			// sorts after a real date.
			if ( est1.getDTVAL() == est2.getDTVAL() ) {
				dtValComp = 0;
			} else if ( est1.getDTVAL() == null ) {
				dtValComp = 1;
			} else if ( est2.getDTVAL() == null ) {
				dtValComp = -1;
			}
			if ( dtValComp == 0 && est1.getDTVAL() != null && est2.getDTVAL() != null ) {
				dtValComp = est1.getDTVAL().compareTo( est2.getDTVAL() );
			}
			if ( dtValComp != 0 ) {
				return dtValComp;
			}
			// Same reference check for the receipt date: both null gives 0, and a single null goes
			// last.
			if ( est1.getDTREC() == est2.getDTREC() ) {
				return 0;
			}
			if ( est1.getDTREC() == null ) {
				return 1;
			}
			if ( est2.getDTREC() == null ) {
				return -1;
			}
			return est1.getDTREC().compareTo( est2.getDTREC() );
		}
	};

	/**
	 * Ordena por data de validade, com datas nulas por último.
	 */
	private static final Comparator<EstoqueEnderecoVO> fefoCompare = new Comparator<EstoqueEnderecoVO>() {
		@Override
		public int compare( EstoqueEnderecoVO o1, EstoqueEnderecoVO o2 ) {
			if ( o1.getDTVAL() == o2.getDTVAL() ) {
				return 0;
			}
			if ( o1.getDTVAL() == null ) {
				return 1;
			}
			if ( o2.getDTVAL() == null ) {
				return -1;
			}
			return o1.getDTVAL().compareTo( o2.getDTVAL() );
		}
	};

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private Map<BigDecimal, Set<String>> cacheDivergenciaEstMovPorEmpresa;
	private boolean paramUsaMovimentacaoVertical;
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;
	private boolean paramSeparacaoPorAreaConferencia;
	private BigDecimal paramCodEndGarantia;
	private int paramEnderecoCheckoutIndefinido;
	private boolean paramUtilizaMultProdutoConexao;
	private static boolean paramConfirmacaoNotaEntradaManual;
	private BigDecimal codUsu;

	public WmsHelper( BigDecimal codUsu ) throws Exception {
		this.codUsu = codUsu;
		cacheDivergenciaEstMovPorEmpresa = new HashMap<>();
		inicializaParametros();
	}

	/**
	 * Método utilizado para alterar o endereço de destino do item da tarefa e tambem realiza o devido ajuste das quantidades
	 */
	public static void alterarEnderecoDestino( EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem,
			PersistentLocalEntity itemTarefaEntity, BigDecimal enderecoDestino, AtualizadorEstoque atualizador )
			throws Exception {
		// A null codVolDestino keeps the item's current volume.
		alterarEnderecoDestino( dwfEntityFacade, enderecoOrigem, itemTarefaEntity, enderecoDestino, null, atualizador );
	}
	
	/**
	 * Método utilizado para alterar o endereço de destino do item da tarefa e tambem realiza o devido ajuste das quantidades
	 */
	public static void alterarEnderecoDestino( EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem,
			PersistentLocalEntity itemTarefaEntity, BigDecimal enderecoDestino, String codVolDestino, AtualizadorEstoque atualizador )
			throws Exception {

		// The origin is compared as an int, so any fractional part is dropped.
		int intCodEndOrig = enderecoOrigem.intValue();
		DynamicVO itemTarefaVO = (DynamicVO) itemTarefaEntity.getValueObject();

		// Only items still pointing at the origin are moved, and only when SITUACAO is not a
		// substring of "C-F", so "C" and "F" are skipped. A null SITUACAO makes indexOf throw
		// NullPointerException.
		if ( itemTarefaVO.asInt( "CODENDDESTINO" ) == intCodEndOrig
				&& "C-F".indexOf( itemTarefaVO.asString( "SITUACAO" ) ) <= -1 ) {

			itemTarefaVO.setProperty( "CODENDDESTINO", enderecoDestino );
			itemTarefaEntity.setValueObject( (EntityVO) itemTarefaVO );

			ProdutoVO prodVO = (ProdutoVO) ( (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto",
					new Object[] { itemTarefaVO.asBigDecimal( "CODPROD" ) } ) ).wrapInterface( ProdutoVO.class );

			BigDecimal qtd = itemTarefaVO.asBigDecimal( "QTDDEST" );
			BigDecimal qtdVolPad = converteQuantidadePorUnidadeVolume( prodVO, qtd,
					itemTarefaVO.asString( "CODVOLDEST" ), prodVO.getCODVOL() );


			// The updater can be shared across items, so reset clears the previous item's state
			// before the origin key is set.
			atualizador.reset();
			atualizador.setPK( itemTarefaVO.asBigDecimal( "CODEMP" ), //
					itemTarefaVO.asBigDecimal( "CODLOCAL" ),//
					getControle( itemTarefaVO.asString( "CONTROLE" ) ),//
					enderecoOrigem, //
					itemTarefaVO.asBigDecimal( "CODPROD" ), itemTarefaVO.asString( "CODVOLDEST" ) );
			// The pending quantity is removed from the origin both in the item's volume and in the
			// standard volume.
			atualizador.setEntPend( qtd );
			atualizador.setEntPendVolPad( qtdVolPad );
			atualizador.subtrairEstoque();

			// The same updater, now keyed to the destination, adds back what was subtracted. The
			// standard-volume quantity stays as it was, because the physical amount does not
			// change.
			atualizador.setCodEnd( enderecoDestino );
			if( StringUtils.isNotEmpty(codVolDestino) && !codVolDestino.equals(itemTarefaVO.asString( "CODVOLDEST" )) ) {
				// The conversion must read the old CODVOLDEST before the next line overwrites it.
				BigDecimal qtdDest = converteQuantidadePorUnidadeVolume( prodVO, qtd, itemTarefaVO.asString( "CODVOLDEST" ), codVolDestino );
				itemTarefaVO.setProperty( "CODVOLDEST", codVolDestino );
				itemTarefaVO.setProperty( "QTDDEST", qtdDest );
				itemTarefaEntity.setValueObject( (EntityVO) itemTarefaVO );
				atualizador.setEntPend( qtdDest );
				atualizador.setCodVol( codVolDestino );
			}
			atualizador.adicionarEstoque();

		}
	}

	/**
	 * Método utilizado para alterar o endereço de destino dos itens da tarefa
	 *
	 * @param dwfEntityFacade
	 * @param enderecoOrigem
	 * @param itens
	 * @param enderecoDestino
	 * @throws Exception
	 */
	public static void alterarEnderecoDestino( EntityFacade dwfEntityFacade, BigDecimal enderecoOrigem,
			Collection<PersistentLocalEntity> itens, BigDecimal enderecoDestino ) throws Exception {

		// One updater serves every item, and each call resets it.
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();

		for ( PersistentLocalEntity itemTarefaEntity : itens ) {
			alterarEnderecoDestino( dwfEntityFacade, enderecoOrigem, itemTarefaEntity, enderecoDestino, atualizador );
		}

		// Cleared once after all items, because stock rows were changed through the updater.
		dwfEntityFacade.clearSessionCache( "EstoqueEndereco" );
	}

	/**
	 * Método utilizado para retornar o CodProd e o CodVol do produto de acordo
	 * com o código de barras informado
	 *
	 * @param codBarras
	 * @param dwfEntityFacade
	 * @return
	 * @throws Exception
	 */
	public static CodProdCodVolPair buscaCodProdPorCodBarras( String codBarras, EntityFacade dwfEntityFacade )
			throws Exception {
		JdbcWrapper jdbc = null;
		boolean closeJdbc = false;
		try {
			// Reuses the thread's connection when one exists, and closes only a connection it
			// opened itself.
			jdbc = CacheCenter.getJdbc();

			if ( jdbc == null ) {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				closeJdbc = true;
			}

			/*
			 * Recupera o produto associado ao código de barras
			 */
			NativeSql sql = new NativeSql( jdbc );
			sql.loadSql( WmsHelper.class, "queBuscaCodProdPorCodBarras.sql" );
			sql.setNamedParameter( "CODBARRAS", codBarras );

			ResultSet rset = sql.executeQuery();
			// No match returns null. The finally block still closes a connection opened here.
			if ( !rset.next() )
				return null;

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto",
					new Object[] { rset.getBigDecimal( "CODPROD" ) } );

			// A single space is the control value for products without WMS stock control.
			String controle = " ";

			if ( "S".equals( prodVO.asString( "TIPCONTESTWMS" ) ) ) {
				controle = ComercialUtils.trimControleEstoque( rset.getString( "CONTROLE" ) );
			}

			String codVol = rset.getString( "CODVOL" );
			BigDecimal lastro = rset.getBigDecimal( "LASTRO" );
			BigDecimal camadas = rset.getBigDecimal( "CAMADAS" );

			// If either value is missing, both come from the product, so lastro and camadas never
			// mix sources.
			if ( lastro == null || camadas == null ) {
				lastro = prodVO.asBigDecimal( "LASTRO" );
				camadas = prodVO.asBigDecimal( "CAMADAS" );
			}

			return new CodProdCodVolPair( prodVO.asBigDecimal( "CODPROD" ), codVol != null ? codVol : prodVO.asString( "CODVOL" ), BigDecimal.ZERO,
					controle, lastro, camadas );
		} finally {
			if ( closeJdbc ) {
				JdbcWrapper.closeSession( jdbc );
			}
		}

	}

	/**
	 * Método utilizado para retornar todas as unidades de estoque de determinado produto.
	 *
	 * @param codProd
	 * @param dwfEntityFacade
	 * @return
	 */
	public static Collection buscaUnidades( BigDecimal codProd, EntityFacade dwfEntityFacade ) throws Exception {
		ProdutoVO prodVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto",
				new Object[] { codProd }, ProdutoVO.class );

		Collection volumesAlterantivos = dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper( "VolumeAlternativo", "this.CODPROD = ?", new Object[] { codProd } ),
				VolumeAlternativoVO.class );

		// Skipped when the product has no standard volume.
		if ( StringUtils.getEmptyAsNull( prodVO.getCODVOL() ) != null ) {
			// O volume alternativo igual ao volume padrão do produto passa a
			// multiplicar por 1
			Iterator ite = volumesAlterantivos.iterator();
			while ( ite.hasNext() ) {
				VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite.next();
				if ( prodVO.getCODVOL().equals( voaVO.getCODVOL() ) ) {
					voaVO.setDIVIDEMULTIPLICA( "M" );
					voaVO.setQUANTIDADE( BigDecimal.valueOf( 1 ) );
				}
			}
		}

		// The cast requires the finder to return a List. Sorting is ascending by factor: "M" uses
		// 1/QUANTIDADE and any other mode uses QUANTIDADE itself. So "M" with 12 gives 0.083, and
		// another mode with 2 gives 2.
		Collections.sort( (List) volumesAlterantivos, new Comparator() {
			@Override
			public int compare( Object o1, Object o2 ) {
				if ( o1 == o2 )
					return 0;
				if ( o1 == null )
					return 1;
				if ( o2 == null )
					return -1;
				VolumeAlternativoVO voaVO1 = (VolumeAlternativoVO) o1;
				VolumeAlternativoVO voaVO2 = (VolumeAlternativoVO) o2;

				double fator1 = "M".equals( voaVO1.getDIVIDEMULTIPLICA() )
						? 1.0 / voaVO1.getQUANTIDADE().doubleValue()
						: voaVO1.getQUANTIDADE().doubleValue();

				double fator2 = "M".equals( voaVO2.getDIVIDEMULTIPLICA() )
						? 1.0 / voaVO2.getQUANTIDADE().doubleValue()
						: voaVO2.getQUANTIDADE().doubleValue();

				return new Double( fator1 ).compareTo( new Double( fator2 ) );
			}
		} );

		return volumesAlterantivos;
	}

	/**
	 * Método utilizado para retornar todas as unidades de estoque de determinado produto
	 * que estejam liberadas para separação de acordo com o parametro
	 * somenteOpcaoSeparacao informado
	 * @param produtoVO
	 * @param somenteOpcaoSeparacao
	 * @return
	 */
	public static List<String> buscaUnidadesVolume( DynamicVO produtoVO, boolean somenteOpcaoSeparacao ) throws Exception {
		return buscaUnidadesVolume(produtoVO, somenteOpcaoSeparacao, true);
	}

	/**
	 * Método utilizado para retornar todas as unidades de estoque de determinado produto
	 * que estejam liberadas para separação de acordo com o parametro
	 * somenteOpcaoSeparacao informado
	 * @param produtoVO
	 * @param somenteOpcaoSeparacao
	 * @param ordemCrescente
	 * @return lista de unidades
	 */
	public static List<String> buscaUnidadesVolume( DynamicVO produtoVO, boolean somenteOpcaoSeparacao, boolean ordemCrescente ) throws Exception {
		if ( produtoVO == null ) {
			return null;
		}
		List<String> unidades = new ArrayList<>();

		// Runs on the connection held by CacheCenter; this method neither opens nor closes one.
		NativeSql queOrdemUnidade = new NativeSql( CacheCenter.getJdbc() );

		queOrdemUnidade.loadSql( WmsHelper.class, "queOrdemUnidade.sql" );
		queOrdemUnidade.addParameter( produtoVO.asBigDecimal( "CODPROD" ) );

		// The marker must appear verbatim in the SQL file for the OPCAOSEP filter to be inserted.
		StringUtils.replaceString( "/* ${criteria} */", somenteOpcaoSeparacao ? "AND OPCAOSEP = 'S'" : "",
				queOrdemUnidade.getSqlBuf(), false );

		ResultSet rset = queOrdemUnidade.executeQuery();

		boolean fatorMaiorQueUm = false;
		boolean fatorIgualUm = false;

		// Rows arrive in the query's order. The product's standard volume is inserted just before
		// the first row with a factor above one, unless a factor-one row already stood for it.
		// Example: factors 0.5, 6 and 12 give [v0.5, std, v6, v12].
		while ( rset.next() ) {
			BigDecimal fator = rset.getBigDecimal( "FATOR" );
			if ( fator.doubleValue() > 1 && !fatorIgualUm && !fatorMaiorQueUm ) {
				unidades.add( produtoVO.asString( "CODVOL" ) );
				unidades.add( rset.getString( "CODVOL" ) );
				fatorMaiorQueUm = true;
			} else if ( fator.doubleValue() == 1 ) {
				unidades.add( rset.getString( "CODVOL" ) );
				fatorIgualUm = true;
			} else {
				unidades.add( rset.getString( "CODVOL" ) );
			}
		}

		// The standard volume is appended at the end only when rows exist but none had a factor of
		// one or more. With no rows at all the method returns null, never an empty list.
		if ( !unidades.isEmpty() ) {
			if ( !fatorIgualUm && !fatorMaiorQueUm ) {
				unidades.add( produtoVO.asString( "CODVOL" ) );
			}
			// The list is reversed when ordemCrescente is true, so the SQL file must return units
			// in the opposite order.
			if ( ordemCrescente ) {
				Collections.reverse( unidades );
			}
		}

		// Callers must handle null, which is returned both for a missing product and for a product
		// with no units.
		return unidades.isEmpty() ? null : unidades;
	}

	/**
	 * Método utilizado para calcular a quantidade que pode ser armazenada no endereço no volume padrão
	 *
	 * @param codProd
	 * @param codEnd
	 * 
	 * @return qtdeDisponivel
	 * @throws Exception
	 */
	public static BigDecimal calcularQtdeDisponivelArmazenarVolPad( BigDecimal codProd, BigDecimal codEnd )
			throws Exception {
		BigDecimal qtdeDisponivel = BigDecimal.ZERO;
		BigDecimal estMax = estoqueMaxVolPad( codProd, codEnd );
		// Limite configurado no cadastro dos endereços - ajustado de acordo com o
		// estoque já existente
		if ( estMax.doubleValue() != 0.0 ) {
			qtdeDisponivel = estMax.subtract( estoqueAtualEndVolPad( codProd, codEnd ) );
		}

		DynamicVO prodVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("Produto",codProd);
		DynamicVO endVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);

		// Runs when space remains or no maximum is configured. When stock already exceeds a
		// nonzero maximum, the negative difference skips this block and is returned as is.
		if ( qtdeDisponivel.doubleValue() > 0.0 || estMax.doubleValue() == 0.0 ) {
			BigDecimal qtdeDispM3 = BigDecimal.ZERO;
			if ( prodVO.asDouble( "M3" ) != 0.0 && volumeMaximoDisp( endVO ).doubleValue() != 0.0 ) {
				// mathCtx (64 digits, HALF_UP) keeps a non-terminating quotient from throwing
				// ArithmeticException.
				qtdeDispM3 = volumeMaximoDisp( endVO ).divide( prodVO.asBigDecimal( "M3" ), mathCtx );
			} else {
				qtdeDispM3 = qtdeDisponivel;
			}

			BigDecimal qtdeDispPeso = BigDecimal.ZERO;
			if ( prodVO.asDouble( "PESOBRUTO" ) != 0.0 && pesoMaximoDisp( endVO ).doubleValue() != 0.0 ) {
				qtdeDispPeso = pesoMaximoDisp( endVO ).divide( prodVO.asBigDecimal( "PESOBRUTO" ), mathCtx );
			} else {
				qtdeDispPeso = qtdeDisponivel;
			}

			BigDecimal qtdeDispEmpilhar = BigDecimal.ZERO;
			BigDecimal empilhamentoMax = empilhamentoMaxVolPad( endVO, prodVO );
			if ( empilhamentoMax.doubleValue() == 0.0 ) {
				qtdeDispEmpilhar = qtdeDisponivel;
			} else {
				qtdeDispEmpilhar = qtdeEmpilharDisp( endVO, prodVO );
			}

			// With no configured maximum, the first nonzero value of cubage, weight and stacking
			// becomes the starting value.
			if ( qtdeDisponivel.doubleValue() == 0.0 ) {
				qtdeDisponivel = qtdeDispM3;
			}

			if ( qtdeDisponivel.doubleValue() == 0.0 ) {
				qtdeDisponivel = qtdeDispPeso;
			}

			if ( qtdeDisponivel.doubleValue() == 0.0 ) {
				qtdeDisponivel = qtdeDispEmpilhar;
			}

			// From here the smallest nonzero limit wins. Example: a maximum of 100 with 40 stored
			// gives 60; a cubage limit of 50 lowers it to 50; a weight limit of 80 is ignored.
			if ( qtdeDispM3.doubleValue() < qtdeDisponivel.doubleValue() ) {
				if ( qtdeDispM3.doubleValue() != 0.0 && endVO.asDouble( "M3MAX" ) != 0.0 ) {
					qtdeDisponivel = qtdeDispM3;
				}
			}

			if ( qtdeDispPeso.doubleValue() < qtdeDisponivel.doubleValue() ) {
				if ( qtdeDispPeso.doubleValue() != 0.0 && endVO.asDouble( "PESOMAX" ) != 0.0 ) {
					qtdeDisponivel = qtdeDispPeso;
				}
			}

			if ( empilhamentoMax.doubleValue() != 0.0 ) {
				if ( qtdeDispEmpilhar.doubleValue() < qtdeDisponivel.doubleValue() ) {
					qtdeDisponivel = qtdeDispEmpilhar;
				}
			}
		}

		return qtdeDisponivel;
	}

	/**
	 * Método utilizado para converter a quantidade de um volume em outro volume.
	 *
	 * @param produto
	 * @param quantidade
	 * @param codVolAtual
	 * @param codVolNovo
	 * @return {@link BigDecimal} correspondente a quantidade convertida para a unidade destino
	 * @throws Exception
	 */
	public static BigDecimal converteQuantidadePorUnidadeVolume( ProdutoVO produto, BigDecimal quantidade,
			String codVolAtual, String codVolNovo ) throws Exception {
		return converteQuantidadePorUnidadeVolume( produto, quantidade, codVolAtual, codVolNovo, null );
	}
}
