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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.sql.Timestamp;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EquipamentoWMSVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import com.meldaria.util.XMLUtils;
import javax.ejb.FinderException;
import org.jdom.Element;
import br.com.meldaria.jape.dao.TXLock;
import com.meldaria.util.ListSorter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TarefaVO;
import com.meldaria.util.Pair;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ProdutoEnderecoVO;
import java.util.Arrays;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import javax.ejb.RemoveException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import java.util.Date;
import java.util.HashSet;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.ws.ServiceContext;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import br.com.meldaria.jape.dao.DBEncoder;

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
		/**
		 * The stored code is the explicit number, not the ordinal, so gaps are allowed and
		 * constants may be reordered.
		 */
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
    //Parametros
    private boolean paramUsaMovimentacaoVertical;
	private boolean paramReabastecerEstMinZero;
	private boolean paramPriorizaPickingReabastecimento;
	/**
	 * When false, validaCancelamentoWMS skips the undefined-checkout check and
	 * buscaDestinoSeparacao always returns the dock address CODENDDOCA.
	 */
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

    /**
     * This holds one alternative unit of a product: its code, its conversion factor and the
     * divide/multiply flag, where "D" selects the operation.
     */
    public static class UnidadeAlternativaInfo {
        String codVol;
        BigDecimal qtd;
        String divideMultiplica;

		public String getCodVol()
		{
			return codVol;
		}

		public String getDivideMultiplica()
		{
			return divideMultiplica;
		}

		public BigDecimal getQtd()
		{
			return qtd;
		}

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public void setDivideMultiplica(String divideMultiplica) {
            this.divideMultiplica = divideMultiplica;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    /**
     * qtdUnPadrao is in the product's standard unit. historico is true only when a history record
     * supplied the factor.
     */
    public static class UNPadrao {
        public BigDecimal qtdUnPadrao;
        public boolean historico;
    }

    /**
     * This converts quantidade from codVolAtual to codVolNovo through the product's standard unit
     * CODVOL. Equal codes return the quantity unchanged without any lookup. An unknown unit or a
     * product with no alternative units throws IllegalArgumentException.
     */
    public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produto, BigDecimal quantidade, String codVolAtual, String codVolNovo, Map<String, UnidadeAlternativaInfo> uas) throws Exception {
        if (codVolAtual.equals(codVolNovo)) {
            return quantidade;
        } else {
            EntityFacade dwfEntityFacade = (CacheCenter.getInstance() == null) ? 
                    EntityFacadeFactory.getDWFFacade() : CacheCenter.getInstance().getEntityFacade();
            JdbcWrapper jdbc = null;
            try {
                BigDecimal codProd = produto.getCODPROD();
                UnidadeAlternativaInfo ui;
                
                CacheCenter cp = CacheCenter.getInstance();
                // A map passed in by the caller wins over the cache, and the cache wins over the
                // table. The jdbc session is opened only when reading TGFVOA.
                if ((uas == null) && (cp != null)) {
                    uas = cp.getUnidadesProduto(codProd);
                }

                if (uas == null) {
                    uas = new HashMap<>();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql("SELECT VOA.CODVOL,VOA.QUANTIDADE,VOA.DIVIDEMULTIPLICA FROM TGFVOA VOA WHERE VOA.CODPROD = :CODPROD");
                    sql.setNamedParameter("CODPROD", codProd);
                    ResultSet rset = sql.executeQuery();
                    while (rset.next()) {
                        ui = new UnidadeAlternativaInfo();
                        ui.setDivideMultiplica(rset.getString("DIVIDEMULTIPLICA"));
                        ui.setQtd(rset.getBigDecimal("QUANTIDADE"));
                        ui.setCodVol(rset.getString("CODVOL"));
                        // Rows are keyed by CODVOL, so a repeated CODVOL keeps the last row read.
                        // An empty result is cached as well, and then fails below.
                        uas.put(ui.getCodVol(), ui);
                    }
                    JdbcUtils.closeResultSet(rset);
                    if (cp != null) {
                        cp.putUnidadesProduto(codProd, uas);
                    }
                }

                if (uas.isEmpty()) {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume para o produto ").append(produto.getCODPROD()).append(" de ").append(codVolAtual).append(" para ").append(codVolNovo).toString());
                }

                UnidadeAlternativaInfo uiConvert = null;
                if (codVolNovo.equals(produto.getCODVOL())) {
                    uiConvert = uas.get(codVolAtual);
                } else if (codVolAtual.equals(produto.getCODVOL())) {
                    uiConvert = uas.get(codVolNovo);
                } else {
                    // Neither unit is the product's standard unit, so this converts to the
                    // standard unit first, passing the loaded map so nothing is queried again. For
                    // example, 3 CX (factor 12, not "D") to PCT (factor 6, not "D") goes 3 × 12 =
                    // 36, then 36 / 6 = 6 PCT. Each step rounds to 4 places, so a two-step result
                    // is rounded twice.
                    quantidade = converteQuantidadePorUnidadeVolume(produto, quantidade, codVolAtual, produto.getCODVOL(), uas);
                    codVolAtual = produto.getCODVOL();
                    uiConvert = uas.get(codVolNovo);
                }

                if (uiConvert == null) {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume para o produto ").append(produto.getCODPROD()).append(" de ").append(codVolAtual).append(" para ").append(codVolNovo).toString());
                }

                // Factors are stored relative to the standard unit. Going from standard to the
                // alternative unit, "D" multiplies and anything else divides; for example, 24 with
                // factor 12 and no "D" gives 2.
                if (uiConvert.getCodVol().equals(codVolNovo)) {
                    // A zero or null QUANTIDADE makes the arithmetic throw, and that is reported
                    // as an IllegalArgumentException about the alternative unit.
                    try {
                        if ("D".equals(uiConvert.getDivideMultiplica())) {
                            return BigDecimalUtil.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
                        } else {
                            return BigDecimalUtil.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
                        }
                    } catch (Exception e) {
                        throw new IllegalArgumentException(new StringBuilder("Não foi possível encontrar o volume alternativo ").append(codVolAtual).append(" para o produto ").append(produto.getCODPROD()).toString());
                    }
                } else if (uiConvert.getCodVol().equals(codVolAtual)) {
                    try {
                        if ("D".equals(uiConvert.getDivideMultiplica())) {
                            return BigDecimalUtil.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
                        } else {
                            return BigDecimalUtil.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
                        }
                    } catch (Exception e) {
                        throw new IllegalArgumentException(new StringBuilder("Não foi possível encontrar o volume alternativo ").append(codVolNovo).append(" para o produto ").append(produto.getCODPROD()).toString());
                    }
                } else {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume ").append(codVolAtual).append(" para o volume ").append(codVolNovo).append(" para o produto ").append(produto.getCODPROD()).toString());
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * This converts a barcode quantity to the standard unit. It prefers the unit recorded in
     * history for this product and barcode, and historico tells the caller which source was used.
     */
    public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> historicosUnAlt = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codBarras}));
        UNPadrao result = new UNPadrao();
        if (historicosUnAlt.isEmpty()) {
            result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol, prodVO.asString("CODVOL"));
        } else {
            // Only the first history record is used. Its unit replaces codVol, and its factor
            // replaces the current TGFVOA one.
            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
            UnidadeAlternativaInfo uai = new UnidadeAlternativaInfo();
            uai.setCodVol(histVO.asString("CODVOL"));
            uai.setDivideMultiplica(histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA"));
            // A missing QUANTIDADE becomes zero, which makes a "D" conversion fail in the
            // division.
            uai.setQtd(histVO.asBigDecimalOrZero("QUANTIDADE"));
            Map<String, UnidadeAlternativaInfo> uais = new HashMap<>();
            uais.put(histVO.asString("CODVOL"), uai);
            result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, histVO.asString("CODVOL"), prodVO.asString("CODVOL"), uais);
            result.historico = true;
        }
        return result;
    }

    /**
     * This points the separation's items that are headed for the undefined checkout address at the
     * U.M.A. address. It also moves their pending entries and any collector records.
     */
    public static void vinculaItensTarefaUMA(DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        BigDecimal nuTarefa = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
        ResultSet rset = null;
        NativeSql queSep = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            queSep = new NativeSql(jdbc);
            queSep.appendSql("SELECT NUTAREFA, CODEMPOC FROM TGWSEP WHERE NUSEPARACAO = :NUSEPARACAO");
            queSep.setNamedParameter("NUSEPARACAO", nuSeparacao);
            rset = queSep.executeQuery();
            // A separation that does not exist aborts before anything is changed.
            if (rset.next()) {
                nuTarefa = rset.getBigDecimal("NUTAREFA");
                codEmp = rset.getBigDecimal("CODEMPOC");
            } else {
                throw new Exception(new StringBuilder("Erro interno: não foi possível encontrar a separação ").append(nuSeparacao).toString());
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queSep);
        }

        int endCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade).intValue();
        // Zero means no undefined checkout address is set for the company, so there is nothing to
        // relink.
        if (endCheckoutIndefinido == 0) {
            return;
        }

        // Only items that are neither C nor F, and that are headed for the undefined checkout
        // address, are moved to the U.M.A.
        FinderWrapper finderTarefasVincularUMA = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO NOT IN ('C','F')");
        finderTarefasVincularUMA.setFinderArguments(new Object[]{nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido)});
        Collection<?> tarefasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasVincularUMA);

        // In this branch the items are completed, so only the destination changes and pending
        // entries are left untouched.
        if (tarefasVincularUMA.isEmpty()) {
            // Se todos os itens da tarefa pai estão concluídos, então procura as filhas para vinculá-las
            StringBuffer whereTarefasFilhas = new StringBuffer();
            whereTarefasFilhas.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'C' ");
            whereTarefasFilhas.append(" AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
            whereTarefasFilhas.append("              WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO  ");
            whereTarefasFilhas.append("              AND SEP.NUTAREFA = this.NUTAREFA) ");

            FinderWrapper finderTarefasFilhasVincularUMA = new FinderWrapper("ItemTarefa", whereTarefasFilhas.toString());
            finderTarefasFilhasVincularUMA.setFinderArguments(new Object[]{nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido), nuSeparacao});

            Collection<?> tarefasFilhasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasFilhasVincularUMA);

            // Vincula para cada uma das tarefas filhas o U.M.A. correspondente
            PersistentLocalEntity ittFilhaEntity;
            DynamicVO ittFilhaVO;
            Iterator<?> ite = tarefasFilhasVincularUMA.iterator();
            while (ite.hasNext()) {
                ittFilhaEntity = (PersistentLocalEntity) ite.next();
                ittFilhaVO = (DynamicVO) ittFilhaEntity.getValueObject();
                ittFilhaVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
                ittFilhaEntity.setValueObject((EntityVO) ittFilhaVO);
            }
            return;
        }

        WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

        // Define a especificação para busca dos registros de "TarefaExecucaoColetor" que correspondem a tarefa alvo e
        // que podem ou não existir (podem existir apenas se uma tarefa já foi iniciada no coletor). Em caso positivo,
        // deve-se atualizar também os registros do Coletor, para que a listagem destes já mostre os novos dados consoli-
        // dados durante este processo.
        FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");

        // Vincula para cada uma das tarefas o U.M.A. correspondente e atualiza também a (possível) tarefa de coletor
        PersistentLocalEntity ittEntity;
        DynamicVO ittVO;
        Collection<?> tarefasExecucaoColetor;
        Iterator<?> ite = tarefasVincularUMA.iterator();
        while (ite.hasNext()) {
            ittEntity = (PersistentLocalEntity) ite.next();
            ittVO = (DynamicVO) ittEntity.getValueObject();

            // Pending entries must leave the old destination before CODENDDESTINO changes, because
            // montaPorEndDestino reads the address from ittVO. Swapping this with the update below
            // would move the quantity to the wrong address.
            helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);

            ittVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
            ittEntity.setValueObject((EntityVO) ittVO);

            // The same QTDDEST is now booked as pending at the U.M.A. address, so the net change
            // across both calls is a transfer, not a new quantity.
            helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);

            // Deve-se atualizar o valor do "ENDDESTINO" e "DESCRENDDESTINO" para "ENDEREÇO" do U.M.A. no registro do
            // "TarefaExecucaoColetor"
            finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
            // Collector records exist only if the task was started on a collector, so this may be
            // empty.
            tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
            PersistentLocalEntity tecEntity;
            DynamicVO tecVO;
            Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
            while (ite2.hasNext()) {
                tecEntity = (PersistentLocalEntity) ite2.next();
                tecVO = (DynamicVO) tecEntity.getValueObject();
                tecVO.setProperty("ENDDESTINO", endUmaVO.asString("ENDERECO"));
                tecVO.setProperty("DESCRENDDESTINO", endUmaVO.asString("DESCREND"));
                tecEntity.setValueObject((EntityVO) tecVO);
            }
        }
    }

    /**
     * This reverses vinculaItensTarefaUMA, sending the U.M.A.'s items back to the company's
     * undefined checkout address after checking the user and task state.
     */
    public static void desfazVinculoItemTarefaUMA(BigDecimal codUsu, DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        BigDecimal nuTarefa = null;
        BigDecimal codEmp = null;
        ResultSet rset = null;
        NativeSql queValidaRemocaoUMA = null;
        NativeSql quePermiteUsuarioRemoverUMA = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            quePermiteUsuarioRemoverUMA = new NativeSql(jdbc);
            quePermiteUsuarioRemoverUMA.appendSql(" SELECT 1 ");
            quePermiteUsuarioRemoverUMA.appendSql("   FROM TGWEAX EAX ");
            quePermiteUsuarioRemoverUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
            quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODENDCHECKOUT = :CODEND ");
            quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODUSU = :CODUSU ");
            quePermiteUsuarioRemoverUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
            quePermiteUsuarioRemoverUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
            quePermiteUsuarioRemoverUMA.setNamedParameter("CODUSU", codUsu);
            rset = quePermiteUsuarioRemoverUMA.executeQuery();

            // Only the user recorded in TGWEAX for this separation and checkout address may remove
            // the U.M.A.
            if (!rset.next()) {
                DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
                throw new Exception(new StringBuilder("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" só pode ser removido pelo usuário ").append(usuVO.asString("NOMEUSU")).append(".").toString());
            }

            JdbcUtils.closeResultSet(rset);

            queValidaRemocaoUMA = new NativeSql(jdbc);
            queValidaRemocaoUMA.loadSql(WmsHelper.class, "queValidaRemocaoUMA.sql");
            queValidaRemocaoUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
            queValidaRemocaoUMA.setNamedParameter("CODUMA", endUmaVO.asBigDecimal("CODEND"));
            rset = queValidaRemocaoUMA.executeQuery();

            // No row from this query means the U.M.A. is used in finished tasks, so removal is
            // refused.
            if (!rset.next()) {
                String msgErro = new StringBuilder("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" não pode ser removido pois é utilizado em tarefas já finalizadas.").toString();
                throw new Exception(msgErro);
            }

            nuTarefa = rset.getBigDecimal("NUTAREFA");
            codEmp = rset.getBigDecimal("CODEMPOC");
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queValidaRemocaoUMA);
            NativeSql.releaseResources(quePermiteUsuarioRemoverUMA);
        }

        // This selects open items, plus completed items of child tasks linked to this separation
        // through TGWSVAR.
        StringBuffer whereUMA = new StringBuffer();
        whereUMA.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? ");
        whereUMA.append(" \t\t AND (this.SITUACAO NOT IN ('C','F') ");
        whereUMA.append(" \t\t     OR this.SITUACAO = 'C' ");
        whereUMA.append(" \t\t     AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
        whereUMA.append(" \t\t                  WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO ");
        whereUMA.append(" \t\t                    AND SEP.NUTAREFA = this.NUTAREFA) ) ");

        FinderWrapper finderItensTarefa = new FinderWrapper("ItemTarefa", whereUMA.toString());
        finderItensTarefa.setFinderArguments(new Object[]{nuTarefa, endUmaVO.asBigDecimal("CODEND"), nuSeparacao});
        Collection<?> itensTarefaUMA = dwfEntityFacade.findByDynamicFinder(finderItensTarefa);

        if (itensTarefaUMA.isEmpty()) {
            return;
        }

        WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
        BigDecimal codEndCheckoutIndefinido = null;
        DynamicVO endIndefVO = null;
        PersistentLocalEntity ittEntity;
        DynamicVO ittVO;
        PersistentLocalEntity tecEntity;
        DynamicVO tecVO;
        FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");
        Iterator ite = itensTarefaUMA.iterator();
        while (ite.hasNext()) {
            ittEntity = (PersistentLocalEntity) ite.next();
            ittVO = (DynamicVO) ittEntity.getValueObject();

            // Completed items carry no pending entry, so only the others are moved between
            // addresses.
            if (!"C".equals(ittVO.asString("SITUACAO"))) {
                helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);
            }

            // The undefined checkout address and its record are looked up once, and only when at
            // least one item needs moving.
            if (codEndCheckoutIndefinido == null) {
                codEndCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
                endIndefVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEndCheckoutIndefinido});
            }

            ittVO.setProperty("CODENDDESTINO", codEndCheckoutIndefinido);
            ittEntity.setValueObject((EntityVO) ittVO);

            if (!"C".equals(ittVO.asString("SITUACAO"))) {
                helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);
            }

            finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
            Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
            Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
            while (ite2.hasNext()) {
                tecEntity = (PersistentLocalEntity) ite2.next();
                tecVO = (DynamicVO) tecEntity.getValueObject();
                tecVO.setProperty("ENDDESTINO", endIndefVO.asString("ENDERECO"));
                tecVO.setProperty("DESCRENDDESTINO", endIndefVO.asString("DESCREND"));
                tecEntity.setValueObject((EntityVO) tecVO);
            }
        }
    }

    /**
     * A null validity date never blocks shipping. A date at or before today counts as expired.
     */
    public static boolean dentroLimiteExpedicao(Timestamp dtVal, DynamicVO produtoVO) throws Exception {
        if (dtVal == null) return true;
        // Verifica se já venceu
        long today = TimeUtils.getToday();
        if (dtVal.getTime() <= today) {
            return false;
        }
        // Verifica limite
        if (produtoVO.asInt("DIASEXPEDICAO") != 0) {
            Timestamp diaLimiteDtVal = new Timestamp(TimeUtils.add(dtVal.getTime(), -produtoVO.asInt("DIASEXPEDICAO"), 5));
            if (today > diaLimiteDtVal.getTime()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This returns true as soon as the query yields one row. The jdbc wrapper belongs to the
     * caller and stays open.
     */
    public static boolean existemItensEnviarWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        NativeSql queItensEnviarWMS = new NativeSql(jdbc);
        queItensEnviarWMS.loadSql(WmsHelper.class, "queItensEnviarWMS.sql");
        queItensEnviarWMS.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = queItensEnviarWMS.executeQuery();

        boolean temItensAEnviar = false;
        if (rset.next()) {
            temItensAEnviar = true;
        }
        rset.close();
        return temItensAEnviar;
    }

	/**
	 * Tracks how much of one original TGWITE line is still unassigned. qtdDisponivel is decreased
	 * as new separations take from it.
	 */
	public static class ItemNotaWms {
		BigDecimal nunota;
		BigDecimal seqNota;
		int qtdDisponivel;
	}

	/**
	 * The Split fields are the part moved to the new task. The others are what remains on the
	 * original item.
	 */
	public static class ItemSplit {
		private int qtdSplitUnPad;
		private int qtdOrigSplit;
		private int qtdDestSplit;
		private int qtdUnPad;
		private int qtdOrig;
		private int qtdDest;
	}

	/**
	 * entity is the original TGWITT row removed once fully moved. itemVO is the source copied into
	 * new items.
	 */
	public static class ItemTarefa {
		double pesoBruto;
		double m3;
		BigDecimal qtdOrigBK;
		BigDecimal qtdVolPad;
		BigDecimal qtdOrig;
		BigDecimal qtdDest;
		BigDecimal nuTarefa;
		int sequencia;
		PersistentLocalEntity entity;
		DynamicVO itemVO;
	}

	/**
	 * Returns MAX(SEQUENCIA)+1 for the task, or 1 when it has no items and MAX yields null. The
	 * session is closed even when the query fails.
	 */
	public static BigDecimal geraProximoSequenciaTgwitt(BigDecimal nuTarefa, EntityFacade dwfEntityFacade)
			throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			PreparedStatement pstm = jdbcWrapper
					.getPreparedStatementForSearch("SELECT MAX(SEQUENCIA) FROM TGWITT WHERE NUTAREFA = ?");
			pstm.setBigDecimal(1, nuTarefa);
			ResultSet rset = pstm.executeQuery();
			if (rset.next()) {
				BigDecimal seq = rset.getBigDecimal(1);
				if (seq != null) {
					seq = seq.add(BigDecimal.valueOf(1));
					return seq;
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return BigDecimal.valueOf(1);
	}

	public static void gerarItensSeparacoesNovas(EntityFacade dwfEntityFacade, DynamicVO separacaoOriginalVO,
												 Map<BigDecimal, BigDecimal> separacoesTarefasGeradas) throws Exception, SQLException {
		// An empty map does nothing and leaves the session open.
		if (!separacoesTarefasGeradas.isEmpty()) {
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();

			try {
				// The summary must be read before the removals below delete the TGWITE rows it
				// comes from.
				Map<String, ArrayList<ItemNotaWms>> itensNotaWmsAntigoMap = getResumoTGWITE(
						separacaoOriginalVO.asBigDecimal("NUSEPARACAO"), jdbc);
				// Apaga itens de separação antiga
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ?",
								separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				// Apaga notas da separação antiga
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?",
								separacaoOriginalVO.asBigDecimal("NUSEPARACAO")));
				//Contando Itens da Tarefa Original
				NativeSql buscaQtdItensTarefaOriginalSql = new NativeSql(jdbc);
				buscaQtdItensTarefaOriginalSql.appendSql(" SELECT ");
				buscaQtdItensTarefaOriginalSql.appendSql("   COUNT(1) AS QTDITENS");
				buscaQtdItensTarefaOriginalSql.appendSql(" FROM ");
				buscaQtdItensTarefaOriginalSql.appendSql("   TGWITT ITT ");
				buscaQtdItensTarefaOriginalSql.appendSql(" WHERE ");
				buscaQtdItensTarefaOriginalSql.appendSql("   ITT.NUTAREFA = :NUTAREFA ");

				buscaQtdItensTarefaOriginalSql.setNamedParameter("NUTAREFA",
						separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				ResultSet rsItens = buscaQtdItensTarefaOriginalSql.executeQuery();
				// COUNT always returns one row, so the result of next() is not checked.
				rsItens.next();
				int itensRemanecentes = rsItens.getInt("QTDITENS");

				NativeSql.releaseResources(buscaQtdItensTarefaOriginalSql);

				// Items left on the original task mean the original separation still exists, so it
				// is added to the map and gets its TGWITE and note rows rebuilt. Otherwise its
				// separation, task and executors are removed.
				if (itensRemanecentes > 0) {
					separacoesTarefasGeradas.put(separacaoOriginalVO.asBigDecimal("NUSEPARACAO"),
							separacaoOriginalVO.asBigDecimal("NUTAREFA"));
				} else {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
					dwfEntityFacade.removeByCriteria(new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ?",
							separacaoOriginalVO.asBigDecimal("NUTAREFA")));
				}
				NativeSql itensTarefaSQL = new NativeSql(jdbc);
				// The statement is reused across iterations, with only NUTAREFA changing.
				itensTarefaSQL.setReuseStatements(true);
				itensTarefaSQL.appendSql(" SELECT ");
				itensTarefaSQL.appendSql("   SUM(ITT.QTDVOLPAD) AS QTDVOLPAD ");
				itensTarefaSQL.appendSql("   ,ITT.CODPROD ");
				itensTarefaSQL.appendSql(" \t ,ITT.CONTROLE ");
				itensTarefaSQL.appendSql(" FROM ");
				itensTarefaSQL.appendSql("   TGWITT ITT ");
				itensTarefaSQL.appendSql(" WHERE ");
				itensTarefaSQL.appendSql("   ITT.NUTAREFA = :NUTAREFA ");
				itensTarefaSQL.appendSql(" GROUP BY ITT.CODPROD, ITT.CONTROLE ");

				NativeSql buscaSepNotas = new NativeSql(jdbc);
				buscaSepNotas.setReuseStatements(true);
				buscaSepNotas.appendSql(" SELECT ");
				buscaSepNotas.appendSql("  DISTINCT(ITE.NUNOTA) ");
				buscaSepNotas.appendSql(" FROM");
				buscaSepNotas.appendSql(" \tTGWITE ITE");
				buscaSepNotas.appendSql(" WHERE ");
				buscaSepNotas.appendSql(" \tITE.NUSEPARACAO = :NUSEPARACAO");

				Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = separacoesTarefasGeradas.entrySet().iterator();
				while (ite.hasNext()) {
					Map.Entry<BigDecimal, BigDecimal> entrySep = ite.next();
					BigDecimal nuSeparacao = entrySep.getKey();
					BigDecimal nuTarefa = entrySep.getValue();
					itensTarefaSQL.setNamedParameter("NUTAREFA", nuTarefa);
					ResultSet rsItensTarefa = itensTarefaSQL.executeQuery();
					int seqTGWITE = 0;

					while (rsItensTarefa.next()) {
						int qtdVolPad = rsItensTarefa.getInt("QTDVOLPAD");
						BigDecimal codProd = rsItensTarefa.getBigDecimal("CODPROD");
						String controle = rsItensTarefa.getString("CONTROLE");
						ArrayList<ItemNotaWms> itensNotaWmsOriginal = itensNotaWmsAntigoMap
								.get(montaChaveProduto(codProd, controle));

						if (itensNotaWmsOriginal == null || itensNotaWmsOriginal.isEmpty()) {
							// Hit when a product/control in the new task has no unconsumed
							// original quantity left.
							throw new java.lang.IllegalStateException(
									"erro interno: N\u00e3o h\u00e1 mais itens das TGWITE da separa\u00e7\u00e3o original "
											+ separacaoOriginalVO.asInt("NUSEPARACAO") + " para o produto " + codProd);
						}
						Iterator<ItemNotaWms> ite2 = itensNotaWmsOriginal.iterator();
						// Consumes the product's original TGWITE lines in list order. With 10
						// needed and lines of 6 and 8, it creates 6 from the first line and drops
						// it, then creates 4 from the second, which keeps 4 for later separations.
						while (ite2.hasNext() && qtdVolPad > 0) {
							ItemNotaWms itemNotaWms = ite2.next();
							if (itemNotaWms.qtdDisponivel >= qtdVolPad) {
								itemNotaWms.qtdDisponivel -= qtdVolPad;
								criarNovoItemNotaWms(nuSeparacao, qtdVolPad, itemNotaWms.seqNota, seqTGWITE,
										itemNotaWms.nunota, dwfEntityFacade);
								qtdVolPad = 0;
								if (itemNotaWms.qtdDisponivel <= 0) {
									ite2.remove();
								}
							} else {
								criarNovoItemNotaWms(nuSeparacao, itemNotaWms.qtdDisponivel, itemNotaWms.seqNota,
										seqTGWITE, itemNotaWms.nunota, dwfEntityFacade);
								qtdVolPad -= itemNotaWms.qtdDisponivel;
								ite2.remove();
							}
						}
					}
					rsItensTarefa.close();
					buscaSepNotas.setNamedParameter("NUSEPARACAO", nuSeparacao);
					// Runs after the TGWITE rows for this separation were created above, so it
					// finds exactly the notes those rows reference.
					ResultSet rsSepNotas = buscaSepNotas.executeQuery();
					while (rsSepNotas.next()) {
						criarSeparacaoXNotaVo(dwfEntityFacade, nuSeparacao, rsSepNotas.getBigDecimal("NUNOTA"));
					}
					rsSepNotas.close();
				}
			} finally {
				jdbc.closeSession();
			}
		}
	}

	public static void gerarSplitSeparacoes(BigDecimal codEmp, BigDecimal codOrdemCarga, BigDecimal codAreaSep,
											JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		int percMaxOcupacaoAreaSep = MGECoreParameter.getParameterAsInt("wms.perc.max.ocupacao.area.sep");
		NativeSql queBuscaSeqConexao = new NativeSql(jdbc);
		queBuscaSeqConexao.setReuseStatements(true);
		queBuscaSeqConexao.appendSql(" SELECT ");
		queBuscaSeqConexao.appendSql(" \t TDP.SEQUENCIADEP ");
		queBuscaSeqConexao.appendSql(" FROM TGWTDP TDP ");
		queBuscaSeqConexao.appendSql(" WHERE ");
		// Matches only dependencies inside the same task, which mark an item's connection item.
		// SEQUENCIADEP stays zero when none exists.
		queBuscaSeqConexao.appendSql("   TDP.NUTAREFA = TDP.NUTAREFADEP ");
		queBuscaSeqConexao.appendSql("   AND TDP.NUTAREFA = :NUTAREFA ");
		queBuscaSeqConexao.appendSql("   AND TDP.SEQUENCIA = :SEQUENCIA ");

		NativeSql queBuscaAreasSep = new NativeSql(jdbc);
		queBuscaAreasSep.setReuseStatements(true);
		queBuscaAreasSep.loadSql(WmsHelper.class, "queBuscaAreasSep.sql");
		queBuscaAreasSep.setNamedParameter("CODEMP", codEmp);
		queBuscaAreasSep.setNamedParameter("ORDEMCARGA", codOrdemCarga);
		queBuscaAreasSep.setNamedParameter("CODAREASEP", codAreaSep);
		ResultSet rs = queBuscaAreasSep.executeQuery();
		DynamicVO separacaoOriginalVO = null;
		Map<BigDecimal, BigDecimal> separacoesTarefasGeradas = new HashMap<>();
		while (rs.next()) {
			// The parameter is overwritten by each row's area, so later queries use the row's
			// value.
			codAreaSep = rs.getBigDecimal("CODAREASEP");
			double pesoMaxAreaSep = rs.getDouble("PESOMAX");
			double m3MaxAreaSep = rs.getDouble("M3MAX");

			// Areas with no weight and no volume limit are not split.
			if (pesoMaxAreaSep == 0 && m3MaxAreaSep == 0) {
				continue;
			}

			double totalPesoAcumulado = 0.00;
			double totalm3Acumulado = 0.00;
			DynamicVO novaTarefaVO = null;
			DynamicVO novaSeparacaoVO = null;
			BigDecimal nuTarefaOrig = rs.getBigDecimal("NUTAREFA");
			List<ItemTarefa> listItemTarefaAreaSep = getItensTarefaAreaSep(codAreaSep, nuTarefaOrig, jdbc);
			ItemTarefa itemTarefaAtual = null;
			PersistentLocalEntity separacaoEntityAntiga = null;
			PersistentLocalEntity tarefaEntityAntiga = null;
			boolean primeiroItemTarefa = false;

			if (!listItemTarefaAreaSep.isEmpty()) {
				FinderWrapper findSep = new FinderWrapper("Separacao", "this.NUTAREFA = ?",
						new Object[] { nuTarefaOrig });
				// Only the first separation found for the original task is used.
				separacaoEntityAntiga = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(findSep).iterator()
						.next();
				separacaoOriginalVO = (DynamicVO) separacaoEntityAntiga.getValueObject();
				tarefaEntityAntiga = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", nuTarefaOrig);
				DynamicVO tarefaAntigaVO = (DynamicVO) tarefaEntityAntiga.getValueObject();

				// Repeats until every item of this area has been moved to new tasks, either whole
				// or in slices.
				do { // Fatiamento dos itens da tarefa original em novas separações
					boolean removerItemOriginal = false;
					if (itemTarefaAtual == null) {
						itemTarefaAtual = listItemTarefaAreaSep.get(0);
					}
					PersistentLocalEntity itemTarefaConexao = null;
					if (novaSeparacaoVO == null) {
						novaTarefaVO = criarTarefaVo(tarefaAntigaVO, dwfEntityFacade);
						novaSeparacaoVO = criarNovaSeparacaoVo(separacaoOriginalVO,
								novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
						criarExecutanteTarefaVo(novaTarefaVO.asBigDecimal("NUTAREFA"), nuTarefaOrig,
								novaSeparacaoVO.asBigDecimal("NUSEPARACAO"), dwfEntityFacade);
						// Marks the first item of a new separation, so an item too large for an
						// empty separation is still split rather than skipped.
						primeiroItemTarefa = true;
						separacoesTarefasGeradas.put(novaSeparacaoVO.asBigDecimal("NUSEPARACAO"),
								novaTarefaVO.asBigDecimal("NUTAREFA"));
					}
					BigDecimal sequenciaDep = BigDecimal.ZERO;
					queBuscaSeqConexao.setNamedParameter("NUTAREFA", tarefaAntigaVO.asBigDecimal("NUTAREFA"));
					queBuscaSeqConexao.setNamedParameter("SEQUENCIA", itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"));
					ResultSet rsCon = queBuscaSeqConexao.executeQuery();
					// Busca o item de conexão dentro da própria tarefa original
					if (rsCon.next()){
						sequenciaDep = rsCon.getBigDecimal("SEQUENCIADEP");
					}
					rsCon.close();
					// Item excede o peso ou o volume restante da área de separação
					if ((totalPesoAcumulado + itemTarefaAtual.pesoBruto > pesoMaxAreaSep) || (m3MaxAreaSep > 0 && (totalm3Acumulado + itemTarefaAtual.m3) > m3MaxAreaSep))
					{
						// Splitting happens only when this is the first item of a fresh separation
						// or the separation is still under the occupancy percentage. With PESOMAX
						// 1000, 600 already placed and a parameter of 80, 60% < 80 splits the item
						// to fill the gap. With 850 placed, 85% is not below 80, so the whole item
						// waits for the next separation.
						if (primeiroItemTarefa || (pesoMaxAreaSep > 0.0 && (totalPesoAcumulado / pesoMaxAreaSep) * 100.0 < percMaxOcupacaoAreaSep) || (m3MaxAreaSep > 0.0 && (totalm3Acumulado / m3MaxAreaSep) * 100.0 < percMaxOcupacaoAreaSep)) {

							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
									itemTarefaAtual.itemVO.asBigDecimal("CODPROD"));
							String codVolOrig = itemTarefaAtual.itemVO.asString("CODVOLORIG");
							String codVolDest = itemTarefaAtual.itemVO.asString("CODVOLDEST");
							String controle = getControle(itemTarefaAtual.itemVO.asString("CONTROLE"));
							String codVolUnPad = prodVO.asString("CODVOL");
							double pesoUn = prodVO.asDouble("PESOBRUTO");
							double m3Un = prodVO.asDouble("M3");
							// intValue drops any fractional part of the quantity.
							int qtdUnPad = itemTarefaAtual.qtdVolPad.intValue();
							int qtdAjustadaUnPad = getQtdCompletaAreaSep(pesoMaxAreaSep, m3MaxAreaSep, m3Un, pesoUn,
									totalPesoAcumulado, totalm3Acumulado);

							if (qtdAjustadaUnPad > 0) {
								// The fill quantity is capped at what the item still holds.
								if (qtdAjustadaUnPad > qtdUnPad) {
									qtdAjustadaUnPad = qtdUnPad;
								}
								ItemSplit itemSplit = buildItemSplit(prodVO, qtdAjustadaUnPad, qtdUnPad, controle,
										codVolOrig, codVolDest, codVolUnPad);

								// criar itemTarefa
								DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO,
										itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit,
										novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);//Aqui aloca a qtd disponível da região para a tarefa nova

								// atualizar dependencias do itens de tarefa
								// antigo
								// para o item de tarefa novo
								ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);//Mover todas as dependências para o novo item
								if (sequenciaDep.intValue() != 0) {
									itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"), sequenciaDep, dwfEntityFacade);
									if (itemTarefaConexao != null) {
										DynamicVO ittConexaoVOAnt = (DynamicVO) itemTarefaConexao.getValueObject();
										// The connection item is copied with the same split
										// quantities as the item it serves.
										DynamicVO ittConexaoVONovo = criarNovoItemTarefa(ittConexaoVOAnt, itemSplit.qtdSplitUnPad, itemSplit.qtdOrigSplit, itemSplit.qtdDestSplit, novaTarefaVO.asBigDecimal("NUTAREFA"), dwfEntityFacade);
										vincularTarefaConexao(dwfEntityFacade, novoItemVO, ittConexaoVONovo);
									}
								}

								// A remainder keeps the item in the list with its quantities,
								// weight and volume recomputed from the unit values. Zero
								// remainder removes the original.
								if (itemSplit.qtdUnPad > 0) {
									itemTarefaAtual.qtdVolPad = BigDecimal.valueOf(itemSplit.qtdUnPad);
									itemTarefaAtual.qtdOrig = BigDecimal.valueOf(itemSplit.qtdOrig);
									itemTarefaAtual.qtdDest = BigDecimal.valueOf(itemSplit.qtdDest);
									itemTarefaAtual.pesoBruto = itemSplit.qtdUnPad * pesoUn;
									itemTarefaAtual.m3 = itemSplit.qtdUnPad * m3Un;
								} else { // Não restaram itens pra atender o
									// volume
									removerItemOriginal = true;
								}
							}
						}

						// The current item is still at the head of the list unless it was fully
						// consumed, so the next pass places its remainder in a brand-new task and
						// separation.
						novaSeparacaoVO = null; // Criar uma nova separação
						totalPesoAcumulado = 0.0;
						totalm3Acumulado = 0.0;
					} else { // Continua utilizando a mesma separação
						totalPesoAcumulado += itemTarefaAtual.pesoBruto;
						totalm3Acumulado += itemTarefaAtual.m3;

						// criar itemTarefa
						DynamicVO novoItemVO = criarNovoItemTarefa(itemTarefaAtual.itemVO,
								itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(),
								itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"),
								dwfEntityFacade);

						// atualizar dependencias do itens de tarefa antigo
						// para
						// o item de tarefa novo
						ajustarDependencias(dwfEntityFacade, itemTarefaAtual, novoItemVO);

						// Atualizar Conexões
						if (sequenciaDep.intValue() != 0) {
							itemTarefaConexao = getItemTarefaConexao(tarefaAntigaVO.asBigDecimal("NUTAREFA"),
									sequenciaDep, dwfEntityFacade);
							if (itemTarefaConexao != null) {
								DynamicVO ittConexaoVO = (DynamicVO) itemTarefaConexao.getValueObject();
								DynamicVO novaIttConexaoVO = criarNovoItemTarefa(ittConexaoVO,
										itemTarefaAtual.qtdVolPad.intValue(), itemTarefaAtual.qtdOrig.intValue(),
										itemTarefaAtual.qtdDest.intValue(), novaTarefaVO.asBigDecimal("NUTAREFA"),
										dwfEntityFacade);

								vincularTarefaConexao(dwfEntityFacade, novoItemVO, novaIttConexaoVO);
							}

						}
						removerItemOriginal = true;
					}
					primeiroItemTarefa = false;
					if (removerItemOriginal) {
						// remover itemTarefaDep
						dwfEntityFacade.removeByCriteria(new FinderWrapper("TarefaDependente",
								"(this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?) OR (this.NUTAREFA = ? AND this.SEQUENCIA = ?)",
								new Object[]{itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"),
										itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA"),
										itemTarefaAtual.itemVO.asBigDecimal("NUTAREFA"),
										itemTarefaAtual.itemVO.asBigDecimal("SEQUENCIA")}));

						// remover itemTarefaOriginal
						itemTarefaAtual.entity.remove();
						itemTarefaAtual = null;
						listItemTarefaAreaSep.remove(0);
						if (itemTarefaConexao != null) {
							itemTarefaConexao.remove();
						}
					}
				} while (!listItemTarefaAreaSep.isEmpty());
			}
		}
		// separacaoOriginalVO holds the separation of the last area that had items. If no area had
		// items, the map is empty, so the callee returns before touching the null value.
		gerarItensSeparacoesNovas(dwfEntityFacade, separacaoOriginalVO, separacoesTarefasGeradas);
		rs.close();
	}

	// Cria a dependência entre o novo item de tarefa e o seu item de conexão
	private static void vincularTarefaConexao(EntityFacade dwfFacade, DynamicVO novoItemVO, DynamicVO ittConexaoVONovo)
			throws Exception {
		DynamicVO depVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TarefaDependente");
		depVO.setProperty("NUTAREFA", novoItemVO.asBigDecimal("NUTAREFA"));
		depVO.setProperty("SEQUENCIA", novoItemVO.asBigDecimal("SEQUENCIA"));
		depVO.setProperty("NUTAREFADEP", ittConexaoVONovo.asBigDecimal("NUTAREFA"));
		depVO.setProperty("SEQUENCIADEP", ittConexaoVONovo.asBigDecimal("SEQUENCIA"));
		// QTDDEP is taken from the new connection item's QTDORIG.
		depVO.setProperty("QTDDEP", ittConexaoVONovo.asBigDecimal("QTDORIG"));
		dwfFacade.createEntity("TarefaDependente", (EntityVO) depVO);
	}

    /**
     * Plain holder for a barcode's alternative unit data. It has no behaviour of its own.
     */
    public static class HistoricoCodBarras {

        public String codVol;
        public String codBarras;
        public String controle;
        public BigDecimal quantidade;
        public String divideMultiplica;

    }

    /**
     * Retorna a entidade do ItemTarefa com a tarefa e a sequência informadas, ou null se não existir.
     * @param nuTarefaAntigo é o número da Tarefa atual
     * @param sequenciaCon é a sequência do item
     * @param dwfEntityFacade
     */
    public static PersistentLocalEntity getItemTarefaConexao(BigDecimal nuTarefaAntigo, BigDecimal sequenciaCon, EntityFacade dwfEntityFacade) throws Exception {
        Collection<PersistentLocalEntity> colItemTarefaConexaoVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[]{nuTarefaAntigo, sequenciaCon}));
        // Only the first entity found is returned. An empty result gives null rather than an
        // exception.
        if (!colItemTarefaConexaoVO.isEmpty()) return (PersistentLocalEntity) colItemTarefaConexaoVO.iterator().next();
        return null;
    }

    public static BigDecimal getRoundedContentChild(Element element, String tagName) {
        BigDecimal content = XMLUtils.getContentChildAsBigDecimal(element, tagName);
        // Only values with more than four decimals are rounded. A value with scale 6 comes back
        // with scale 4; null and values with scale 4 or less come back unchanged.
        if (content != null && content.scale() > 4) {
            content = BigDecimalUtil.getRounded(content, 4);
        }
        return content;
    }

    public static String getControle(String controle) {
        // Null or empty input becomes a single space, and any other input is trimmed. Callers that
        // compare CONTROLE get the same value for "no control".
        return (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle.trim();
    }

    /**
     * Filtro que restringe os endereços às faixas de estoque controlado (TGWFEG).
     *
     */
    public static String getFiltroEstoqueControlado() {
        // Returns a bare predicate with no leading or trailing AND, so callers add their own
        // connectors. It refers to EnderecoArmazenagem->ENDERECO, so it only works in finders
        // whose entity has that relation, such as EstoqueEndereco. Addresses are matched by string
        // range between the band's start and end addresses.
        StringBuffer where = new StringBuffer();
        where.append(" EXISTS (SELECT 1 FROM TGWFEG FEG ");
        where.append("			INNER JOIN TGWEND EDI ON (EDI.CODEND = FEG.CODENDINI) ");
        where.append(" 			INNER JOIN TGWEND EDF ON (EDF.CODEND = FEG.CODENDFIN) ");
        where.append(" 			WHERE ");
        where.append("				  EnderecoArmazenagem->ENDERECO BETWEEN EDI.ENDERECO AND EDF.ENDERECO)");
        return where.toString();
    }

    public static HistoricoCodBarras getHistoricoCodBarras(String codBarras, EntityFacade dwfEntityFacade) throws Exception {
        CodProdCodVolPair prodVolPair = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
        // Returns null when the barcode resolves to no product or no unit history exists. Only the
        // first matching history row is used, and the controle field is left unset.
        if (prodVolPair != null && prodVolPair.codProd != null) {
            Collection<?> historicosUnAlt = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?", new Object[]{prodVolPair.codProd, codBarras}));
            if (historicosUnAlt.isEmpty()) {
                return null;
            }
            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
            HistoricoCodBarras historico = new HistoricoCodBarras();
            historico.codVol = histVO.asString("CODVOL");
            historico.divideMultiplica = histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA");
            // A null QUANTIDADE is read as zero.
            historico.quantidade = histVO.asBigDecimalOrZero("QUANTIDADE");
            historico.codBarras = codBarras;
            return historico;
        }
        return null;
    }

    /**
     * Retorna a quantidade de itens de volumes em uma conferência.
     */
    public static BigDecimal getNroItensVolume(BigDecimal nuConferencia, JdbcWrapper jdbc) throws Exception {
        NativeSql queNroVolumes = new NativeSql(jdbc);
        queNroVolumes.appendSql("SELECT COUNT(1) FROM TGWIVL WHERE NUCONFERENCIA = :NUCONFERENCIA");
        queNroVolumes.setNamedParameter("NUCONFERENCIA", nuConferencia);
        ResultSet rset = null;
        try {
            rset = queNroVolumes.executeQuery();
            if (rset.next()) {
                // COUNT always returns exactly one row, so the ZERO fallback is only reached if no
                // row comes back at all.
                return rset.getBigDecimal(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Retorna o somatório do peso bruto das tarefas finalizadas do usuário informado;
     * zero quando o tipo de equipamento não tem peso máximo definido.
     *
     */
    public static BigDecimal getPesoAtualEquipamento(DynamicVO tipoEquipVO, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
        // At or above this PESOMAX the method returns zero without querying TGWTEC.
        if (tipoEquipVO.asInt("PESOMAX") >= 99999999) return BigDecimal.ZERO;

        NativeSql queBuscaPesoAtual = new NativeSql(jdbc);
        queBuscaPesoAtual.appendSql("SELECT SUM(PESOBRUTO) ");
        queBuscaPesoAtual.appendSql("  FROM TGWTEC ");
        queBuscaPesoAtual.appendSql(" WHERE CODUSU = :CODUSU ");
        queBuscaPesoAtual.appendSql("   AND SITUACAO = 'F'");
        queBuscaPesoAtual.setNamedParameter("CODUSU", codUsu);
        ResultSet rset = queBuscaPesoAtual.executeQuery();
        BigDecimal pesoBruto = BigDecimal.ZERO;
        if (rset.next()) {
            // SUM over no rows yields a null column, which becomes zero here.
            pesoBruto = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
        }
        rset.close();
        return pesoBruto;
    }

    /**
     * Retorna a quantidade disponível em outros endereços, que não
     * o de destino do item de tarefa informado.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});

        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
        return getQtdDisponivelOutrosEnderecos(estPK);
    }

    /**
     * Retorna a quantidade disponível em outros endereços, que não
     * o informado. Desconsidera os endereços de avaria, perda, sobra, divergência e garantia da empresa.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdDisponivelOutrosEnderecos(EstoqueEnderecoPK estPK) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", estPK.getCodEmp());
        BigDecimal codEndAvaria = empVO.asBigDecimal("CODENDAVARIA");
        BigDecimal codEndPerda = empVO.asBigDecimal("CODENDPERDA");
        BigDecimal codEndSobra = empVO.asBigDecimal("CODENDSOBRA");
        BigDecimal codEndDivergencia = empVO.asBigDecimal("CODENDDIVERG");

        // Each "?" appended to where needs its value added to params at the same step, because the
        // finder binds them by position. The clause must end without a trailing AND, which is why
        // CODEMP comes last.
        Collection<Object> params = new ArrayList<Object>();
        StringBuffer where = new StringBuffer();

        where.append("this.CODEND <> ? AND ");
        params.add(estPK.getCodEnd());

        where.append("NOT EXISTS(SELECT 1 FROM TGWDCA WHERE CODEND = this.CODEND) AND ");

        where.append("EnderecoArmazenagem->EXCLCONF = 'N' AND ");
        where.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");

        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", estPK.getCodEnd());
        // Only for an intermediate picking address is the search narrowed to the controlled stock
        // bands.
        if ("S".equals(endVO.asString("PICKINGINTERMEDIARIO"))) {
            where.append(getFiltroEstoqueControlado()).append(" AND ");
        }

        // Each company address (damage, loss, surplus, divergence) is excluded only when the
        // company defines it. A null field adds neither a clause nor a parameter.
        if (codEndAvaria != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndAvaria);
        }
        if (codEndPerda != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndPerda);
        }
        if (codEndSobra != null) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndSobra);
        }
		if (codEndDivergencia != null) {
			where.append("this.CODEND <> ? AND ");
			params.add(codEndDivergencia);
		}
        // The guarantee address is taken for the company of the informed address (endVO), while
        // the other excluded addresses come from estPK's company. A zero result means there is
        // none to exclude.
        BigDecimal codEndGarantia = getWmsEnderecoGarantia(endVO.asBigDecimal("CODEMP"), dwfEntityFacade);
        if (codEndGarantia.intValue() != 0) {
            where.append("this.CODEND <> ? AND ");
            params.add(codEndGarantia);
        }
        where.append("this.CODPROD = ? AND ");
        params.add(estPK.getCodProd());
        where.append("this.CODLOCAL = ? AND ");
        params.add(estPK.getCodLocal());
        where.append("this.CONTROLE = ? AND ");
        params.add(estPK.getControle());
        where.append("this.CODEMP = ? ");
        params.add(estPK.getCodEmp());

        Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()), EstoqueEnderecoVO.class);
        BigDecimal qtd = BigDecimal.ZERO;
        Iterator<?> ite = enderecos.iterator();
        while (ite.hasNext()) {
            EstoqueEnderecoVO outroEstVO = (EstoqueEnderecoVO) ite.next();
            // Only stock not already committed to pending exits counts. ESTOQUE 10 with SAIDASPEND
            // 4 adds 6.
            BigDecimal qtdDispo = outroEstVO.getESTOQUE().subtract(outroEstVO.getSAIDASPEND());
            // Converte caso o lote em outro endereço possua volume diferente.
            if (!estPK.getCodVol().equals(outroEstVO.getCODVOL())) {
                ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estPK.getCodProd()}, ProdutoVO.class);
                // The converted quantity is cut to a whole number through intValue, so 2.7 units
                // converted into the caller's volume add 2, not 2.7. A null result from the
                // conversion adds zero.
                qtdDispo = BigDecimal.valueOf(BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produto, qtdDispo, outroEstVO.getCODVOL(), estPK.getCodVol())).intValue());
            }
            qtd = qtd.add(qtdDispo);
        }
        return qtd;
    }

    /**
     * Retorna a situação nas tabela de WMS para a nota informada.
     *
     * @throws Exception
     */
    public static String getSituacaoWMS(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoWMS.sql");
            queSituacaoWMS.setNamedParameter("NUNOTA", nuNota);
            rset = queSituacaoWMS.executeQuery();
            // An empty string, not null, signals that the query returned no row.
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            // The result set is closed before the session. Both closes run even when the query
            // fails.
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna a situação nas tabela de WMS para o recebimento informado.
     *
     * @throws Exception
     */
    public static String getSituacaoRecebimentoWMS(BigDecimal nuRecebimento) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoRecebimentoWMS.sql");
            queSituacaoWMS.setNamedParameter("NURECEBIMENTO", nuRecebimento);
            rset = queSituacaoWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna o status nas tabela de WMS para a nota informada.
     */
    public static String getStatusWMS(BigDecimal nuNota) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queStatusWMS = new NativeSql(jdbc);
            queStatusWMS.loadSql(WmsHelper.class, "queStatusWMS.sql");
            queStatusWMS.setNamedParameter("NUNOTA", nuNota);
            rset = queStatusWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Retorna a situação nas tabela de WMS para a separação informada.
     *
     * @throws Exception
     */
    public static String getSituacaoSeparacaoWMS(BigDecimal nuSeparacao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            NativeSql queSituacaoWMS = new NativeSql(jdbc);
            queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoSeparacaoWMS.sql");
            queSituacaoWMS.setNamedParameter("NUSEPARACAO", nuSeparacao);
            rset = queSituacaoWMS.executeQuery();
            String result = "";
            if (rset.next()) {
                result = encode(jdbc, rset.getString(1));
            }
            return result;
        } finally {
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Consulta os itens de tarefa em trânsito a partir do endereço de origem informado.
     * Considera apenas itens não finalizados nem cancelados que tenham transferência registrada.
     *
     * @throws Exception
     */
    public static Collection<ItemTarefaVO> getTarefasEmTransito(EstoqueEnderecoPK estPK) throws Exception {
        // Matches on the origin volume (CODVOLORIG) as well, so the same lot held in another
        // volume is not counted.
        Collection<ItemTarefaVO> itensTarefa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.CODENDORIGEM = ? and this.CODPROD = ? and this.CODEMP = ? and this.CODVOLORIG = ? and this.CONTROLE = ? and this.SITUACAO NOT IN('F','C') and exists (select 1 from TGWTRAN trn where trn.NUTAREFA = this.NUTAREFA and trn.SEQUENCIA = this.SEQUENCIA)", new Object[]{estPK.getCodEnd(), estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle()}), ItemTarefaVO.class);
        return itensTarefa;
    }

    /**
     * Soma a quantidade de origem dos itens de tarefa em trânsito.
     *
     * @throws Exception
     */
    public static BigDecimal getQtdEmTransito(EstoqueEnderecoPK estPK) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        Iterator<ItemTarefaVO> ite = getTarefasEmTransito(estPK).iterator();
        while (ite.hasNext()) {
            // Sums QTDORIG of every matching open item. An empty result gives zero.
            result = result.add(ite.next().getQTDORIG());
        }
        return result;
    }

    public static BigDecimal getQtdAtualEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
        DynamicVO estVO = null;
        try {
            estVO = estPK.find(dwfEntityFacade);
        } catch (FinderException e) { // Sem registro de estoque, considera zero
            estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco");
            estVO.setProperty("ESTOQUE", BigDecimal.ZERO);
        }
        // Current stock at the origin, minus what is already in transit from it. ESTOQUE 10 with 3
        // in transit returns 7. With no stock record the base is zero, so the result can be
        // negative.
        return estVO.asBigDecimalOrZero("ESTOQUE").subtract(getQtdEmTransito(estPK));
    }

    public static BigDecimal getTotalSaidasPendentesEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]{nuTarefa, sequencia});
        EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
        DynamicVO estVO = null;
        try {
            estVO = estPK.find(dwfEntityFacade);
        } catch (FinderException e) { // Sem registro de estoque, considera zero
            estVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstoqueEndereco");
            estVO.setProperty("SAIDASPEND", BigDecimal.ZERO);
        }
        return estVO.asBigDecimalOrZero("SAIDASPEND");
    }

    /**
     * Localiza um equipamento específico e o tipo de equipamento correspondente.
     * Para a tarefa de código 6, não realiza validações e retorna null.
     */
    public static TipoEquipamentoVO getTipoEquipamento(BigDecimal codEquipamento, BigDecimal codTarefa, JdbcWrapper jdbc) throws Exception {
        // For task code 6 there is no lookup or stopped-equipment check, and the method returns
        // null. Callers must handle that.
        if (codTarefa.intValue() != 6) {
            EquipamentoWMSVO equipamentoVO = null;
            try {
                equipamentoVO = (EquipamentoWMSVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EquipamentoWMS", codEquipamento, EquipamentoWMSVO.class);
            } catch (FinderException e) {
                // A missing equipment record becomes an IllegalStateException naming the code,
                // rather than a FinderException.
                throw new IllegalStateException("Não foi possível encontrar o equipamento " + codEquipamento);
            }

            // O equipamento está parado se houver registro sem DHFIM ou com DHFIM ainda no futuro.
            NativeSql queValidaTipoEquipamento = new NativeSql(jdbc);
            queValidaTipoEquipamento.appendSql("SELECT COUNT(1) FROM TGWRPR WHERE CODEQUIP = :CODEQUIP AND (DHFIM IS NULL OR :DTNOW < DHFIM)");
            queValidaTipoEquipamento.setNamedParameter("CODEQUIP", codEquipamento);
            queValidaTipoEquipamento.setNamedParameter("DTNOW", TimeUtils.getNow());
            ResultSet rset = queValidaTipoEquipamento.executeQuery();
            boolean equipamentoParado = rset.next() && rset.getInt(1) > 0;
            rset.close();
            if (equipamentoParado) {
                // Stopped equipment is rejected with IllegalArgumentException, so no equipment
                // type is returned for it.
                throw new IllegalArgumentException("O equipamento selecionado está registrado como parado.");
            }
            return (TipoEquipamentoVO) ((DynamicVO) equipamentoVO.getTipoEquipamento()).wrapInterface(TipoEquipamentoVO.class);
        } else {
            return null;
        }
    }

    public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade) throws Exception {
        // Same as the overload below with no receipt number, so NURECEBIMENTO is stored as null.
        return insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, null);
    }

    public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade, BigDecimal nuRecebimento) throws Exception {
        DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaWMS");
        // Tarefas atômicas são geradas como finalizadas 
        transferenciaVO.setProperty("SITUACAO", tarefaAtomica ? "F" : "A");
        transferenciaVO.setProperty("NUTAREFA", nuTarefa);
        transferenciaVO.setProperty("CODUSU", codUsu);
        transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());
        // NURECEBIMENTO may be null. The transfer is then tied to no receipt.
        transferenciaVO.setProperty("NURECEBIMENTO", nuRecebimento);
        return dwfEntityFacade.createEntity("TransferenciaWMS", (EntityVO) transferenciaVO);
    }

    /**
     * Valida o endereço para a empresa informada: o endereço não pode ter estoque
     * de outras empresas e, se a empresa tiver endereço WMS definido, precisa
     * estar contido nele.
     *
     */
    public static boolean isEnderecoValido(EnderecoArmazenagemVO endVO, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
        // Any stock or pending entry above zero from another company at this address makes it
        // invalid, even before the company's own WMS address is checked.
        Collection estoqueOutrasEmpresas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODEMP <> ? and this.ESTOQUE + this.ENTRADASPEND > 0", new Object[]{endVO.getCODEND(), codEmp}));
        if (!estoqueOutrasEmpresas.isEmpty()) return false;
        try {
            EmpresaFinanceiroVO empresaVO = (EmpresaFinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{codEmp}, EmpresaFinanceiroVO.class);
            // A company with no WMS root address, null or zero, accepts any address not blocked
            // above.
            if (empresaVO.getCODENDWMS() == null || empresaVO.getCODENDWMS().intValue() == 0) return true;
            EnderecoArmazenagemVO enderecoPaiVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{empresaVO.getCODENDWMS()}, EnderecoArmazenagemVO.class);
            // Containment is a prefix test on the address text. For a root "01.02", "01.02.05"
            // passes and "01.03.01" fails.
            if (!endVO.getENDERECO().startsWith(enderecoPaiVO.getENDERECO())) return false;
            return true;
        } catch (FinderException e) {
            return false;
        }
    }

	public static boolean notaPossuiItensWMS(DynamicVO cabVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queItensWMS = new NativeSql(jdbc);
			queItensWMS.loadSql(WmsHelper.class, "queItensWMS.sql");
			// For a transfer ('T') whose operation type has TRANSFWMS 'D', only items with
			// negative sequence are counted. In every other case only items with positive sequence
			// are counted.
			if ("T".equals(cabVO.asString("TIPMOV")) && "D".equals(cabVO.asString("TipoOperacao.TRANSFWMS"))) {
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA < 0 ", queItensWMS.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA > 0 ", queItensWMS.getSqlBuf(), true);
			}
			
			queItensWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			
			rset = queItensWMS.executeQuery();
			if (rset.next()) {
				return true;
			} else {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset); // NOSONAR
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// 'E' checks receipt links (TGWRXN) and 'B' checks separation links (TGWSXN). Any
			// other value returns false without querying.
			if ("E".equals(topVO.asString("TIPATUALWMS"))) {
				NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
				queRecMultiplasNotas.appendSql("SELECT COUNT(*) FROM TGWRXN WHERE NUNOTA = :NUNOTA");
				queRecMultiplasNotas.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rset = queRecMultiplasNotas.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				NativeSql queSeparacoes = new NativeSql(jdbc);
				queSeparacoes.appendSql("SELECT COUNT(*) FROM TGWSXN WHERE NUNOTA = :NUNOTA");
				queSeparacoes.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				rset = queSeparacoes.executeQuery();
				if (rset.next() && rset.getInt(1) > 0) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset); // NOSONAR
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	/**
	 * Picks the first task item, in priority order, that this thread can lock and that is still in
	 * the given situation. Returns null for a null or empty list or when no item qualifies.
	 */
	public static DynamicVO organizarTarefas(TipoTarefa tipoTarefa, List<DynamicVO> itensTarefas, String situacao, BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		if (itensTarefas == null || itensTarefas.size() == 0) {
			return null;
		} else if (itensTarefas.size() == 1) {
			// A single item is returned as is, without taking its lock or checking its situation.
			return itensTarefas.iterator().next();
		} else {
			
			NativeSql sqlTemAlgumVinculo = new NativeSql(CacheCenter.getJdbc());
			sqlTemAlgumVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A'");
			sqlTemAlgumVinculo.setNamedParameter("CODUSU", codUsu);
			ResultSet rset = sqlTemAlgumVinculo.executeQuery();
			NativeSql sqlVinculo = null;
			// The per-task query is prepared only if the user has at least one active binding.
			// Otherwise every item is marked unreserved without querying each task.
			if (rset.next()) { //Tem algum vínculo com o usuário
				sqlVinculo = new NativeSql(CacheCenter.getJdbc());
				// The same statement is run once per item, with only NUTAREFA changing.
				sqlVinculo.setReuseStatements(true);
				sqlVinculo.appendSql("SELECT 1 FROM TGWUXT WHERE CODUSUEXEC = :CODUSU AND SITTAREFA = 'A' AND NUTAREFA = :NUTAREFA");
				sqlVinculo.setNamedParameter("CODUSU", codUsu);

			}
			NativeSql.releaseResources(sqlTemAlgumVinculo);
			for (DynamicVO itemTarefaVO : itensTarefas) {
				itemTarefaVO.setAceptTransientProperties(true);
				// For storage tasks, items whose destination is a picking address get PICKING 0,
				// so they sort ahead of the others.
				if (tipoTarefa.getCodTarefa() == WmsHelper.TipoTarefa.ARMAZENAGEM.getCodTarefa()) {
					DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{itemTarefaVO.asBigDecimal("CODENDDESTINO")});
					if ("S".equals(endVO.asString("PICKING")))
						itemTarefaVO.setProperty("PICKING", 0);
					else
						itemTarefaVO.setProperty("PICKING", 1);
				} else {
					itemTarefaVO.setProperty("PICKING", 1);
					itemTarefaVO.setProperty("TAREFADEPENDENTE", Integer.MAX_VALUE);
				}

				if (sqlVinculo != null) {
					sqlVinculo.setNamedParameter("NUTAREFA", itemTarefaVO.asBigDecimal("NUTAREFA"));
					ResultSet rsetVinculo = sqlVinculo.executeQuery();
					// A task bound to this user gets 0 and sorts before unbound tasks, which get
					// 1.
					itemTarefaVO.setProperty("TAREFARESERVADA", !rsetVinculo.next() ? 1 : 0);
					rsetVinculo.close();
				} else {
					itemTarefaVO.setProperty("TAREFARESERVADA", 1);
				}

				EnderecoArmazenagemVO enderecoArmazenagemVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", itemTarefaVO.asBigDecimal("CODENDORIGEM"), EnderecoArmazenagemVO.class);
				itemTarefaVO.setProperty("ORDEM", enderecoArmazenagemVO.getORDEM());
				itemTarefaVO.setProperty("ENDERECO", enderecoArmazenagemVO.getENDERECO());

				int oc = itemTarefaVO.asInt("Tarefa.ORDEMCARGA");
				int empOc = itemTarefaVO.asInt("Tarefa.CODEMPOC");
				// A zero load order is replaced by Integer.MAX_VALUE on both parts. For example,
				// oc 12 and company 3 give "12:3", while oc 0 gives "2147483647:2147483647".
				if (oc == 0) {
					oc = Integer.MAX_VALUE;
					empOc = Integer.MAX_VALUE;
				}

				itemTarefaVO.setProperty("OC", String.valueOf(oc) + ":" + String.valueOf(empOc));
			}
			NativeSql.releaseResources(sqlVinculo);

			// Sort keys in order of weight: reserved first, then priority, picking, load order,
			// address order, address and task number.
			ListSorter sorter = new ListSorter("TAREFARESERVADA,Tarefa.PRIORIDADE,PICKING,OC,ORDEM,ENDERECO,NUTAREFA", 1);
			sorter.setDataSource(new ListSorter.DataSource() {
				public Object getPropertyValue(String string, Object object) {
					return ((DynamicVO) object).getProperty(string);
				}
			});

			// Items with a null sort property go after those that have one.
			sorter.setNullGreater(true);

			sorter.sort(itensTarefas);

			Iterator<?> ite = itensTarefas.iterator();
			// Clears cached ItemTarefa entities so that the reload after locking reads the current
			// row.
			dwfEntityFacade.clearSessionCache("ItemTarefa");
			DynamicVO vo = null;
			while (ite.hasNext()) {
// tenta pegar o lock do registro
				try {
					vo = (DynamicVO) ite.next();
					String lockKey = new StringBuilder("item.tarefa.")
							.append(vo.asInt("NUTAREFA")).append(":")
							.append(vo.asInt("SEQUENCIA")).toString();
					// The lock key is per item (task number plus sequence), so two threads cannot
					// take the same item.
					TXLock.getSingleton().lockResource(lockKey, false);

// o lock foi obtido, recarrega a entidade
					vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", (Object) vo.getPrimaryKey());
// se a tarefa ainda tiver na situação esperada, manteém os locks e retorna
					if (situacao.equals(vo.asString("SITUACAO")))
						return vo;
				} catch (TXLock.LockNotAcquiredException e) {
				}
// descarta o registro e tenta com o próximo item
				vo = null;

			}

			// This is reached only after every item failed, so vo is null here.
			return vo;
		}
	}

	/**
	 * Rejects a change of load order once a WMS separation of this order has status 'N'. Orders
	 * that do not use WMS pass.
	 */
	public static void validaAlteracaoOC(DynamicVO cabVO) throws Exception {
		if (!notaUsaWMS(cabVO)) {
			return;
		}
			
		// The statement is cached and shared across calls. The NUNOTA parameter is set again on
		// every call before it runs.
		NativeSql queTemSeparacoesWMS = CacheCenter.getInstance().getSQLFromCache("queTemSeparacoesWMS.sql");
		if (queTemSeparacoesWMS == null) {
			queTemSeparacoesWMS = new NativeSql(CacheCenter.getJdbc());
			queTemSeparacoesWMS.appendSql("SELECT 1 FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA = 'N'");
			queTemSeparacoesWMS.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queTemSeparacoesWMS.sql", queTemSeparacoesWMS);
		}
		queTemSeparacoesWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		
		ResultSet rset = null;
		try {
			rset = queTemSeparacoesWMS.executeQuery();
			if (rset.next()) {
				throw new Exception("O pedido com número único " + cabVO.asBigDecimal("NUNOTA") + 
									" já foi enviado para separação no WMS e não pode ter a ordem de carga alterada.");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * The first receipt in situation 0, 1 or 2 stops the confirmation. Any other situation, or
	 * having no receipt, lets it through.
	 */
	public static void validaConfirmacaoRecebimento(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql queRecebimentos = new NativeSql(jdbc);
			queRecebimentos.appendSql("SELECT NURECEBIMENTO, SITUACAO FROM TGWREC WHERE NUNOTA = :NUNOTA");
			queRecebimentos.setNamedParameter("NUNOTA", nuNota);
			ResultSet rset = queRecebimentos.executeQuery();

			while (rset.next()) {
				int situacao = rset.getInt("SITUACAO");
				int nuRecebimento = rset.getInt("NURECEBIMENTO");

				switch (situacao) {
					case 0:
						throw new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " ainda não passou pelo processo de conferência.");
					case 1:
						throw new Exception("Nota não pode ser confirmada. Recebimento: " + nuRecebimento + " está em processo de conferência.");
					case 2:
						throw new Exception("Nota não pode ser confirmada. Processo de conferência do recebimento: " + nuRecebimento + " com divergências.");
				}
			}
			rset.close();
		} finally {
			JdbcWrapper.closeSession(jdbc); // NOSONAR
		}
	}

	public static void validaExigenciaNormaPaletizacao(DynamicVO produtoVO, JdbcWrapper jdbc) throws Exception {
		// The check applies only when the parameter is on and the product does not have
		// EXIGELASTROCAMADAS set to 'N'.
		if (MGECoreParameter.getParameterAsBoolean("wms.exige.normal.paletizacao") && !"N".equals(produtoVO.asString("EXIGELASTROCAMADAS"))) {
			boolean erroUNPad = false;
			int errosVOA = 0;

			if (produtoVO.asDouble("LASTRO") == 0 || produtoVO.asDouble("CAMADAS") == 0) {
				erroUNPad = true;
			}

			NativeSql queValLastroCamadasVOA = new NativeSql(jdbc);
			queValLastroCamadasVOA.appendSql(" SELECT COUNT(1) FROM TGFVOA WHERE CODPROD = :CODPROD AND ATIVO = 'S' ");
			// Counts active alternative units whose layer count or number of layers is zero or
			// null.
			queValLastroCamadasVOA.appendSql(" AND (nullValue(LASTRO, 0) = 0 OR nullValue(CAMADAS, 0) = 0) ");
			queValLastroCamadasVOA.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));

			ResultSet rset = null;
			try {
				rset = queValLastroCamadasVOA.executeQuery();
				if (rset.next()) {
					errosVOA = rset.getInt(1);
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			if (erroUNPad || errosVOA > 0) {
				String descrProd = new StringBuilder(String.valueOf(produtoVO.asInt("CODPROD"))).append(" - ")
						.append(WmsHelper.getDescricaoProduto(produtoVO))
						.append(StringUtils.getEmptyAsNull(produtoVO.asString("COMPLDESC")) != null
								? " [" + produtoVO.asString("COMPLDESC") + "]" : "").toString();

				StringBuffer msgErro = new StringBuffer();
				// Example: a missing standard unit plus 3 alternative units gives "... para sua
				// unidade padrão e 3 unidades alternativas."
				msgErro.append("O produto ").append(descrProd).append(" não possui lastro ou camadas informados para ");
				if (erroUNPad) {
					msgErro.append("sua unidade padrão");
					if (errosVOA > 0) {
						msgErro.append(" e ");
					}
				}
				if (errosVOA > 0) {
					if (errosVOA == 1) {
						msgErro.append("uma unidade alternativa");
					} else {
						msgErro.append(errosVOA).append(" unidades alternativas");
					}
				}
				msgErro.append(".");

				throw new Exception(msgErro.toString());
			}
		}
	}

	public static String getDescricaoProduto(DynamicVO produto) throws Exception {
		boolean mostrarReferenciaDescricaoProduto = MGECoreParameter.getParameterAsBoolean("wms.mostrar.referencia.descricao.produto");
		if (mostrarReferenciaDescricaoProduto) {
			// String.valueOf turns a null REFERENCIA into the text "null".
			return new StringBuilder(String.valueOf(produto.asString("REFERENCIA"))).append(" ")
					.append(produto.asString("DESCRPROD")).toString();
		} else {
			return produto.asString("DESCRPROD");
		}
	}

	public static boolean temOcorrenciaEstoqueWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		NativeSql queTgwenp = new NativeSql(jdbc);
		queTgwenp.appendSql("SELECT 1 FROM TGWENP WHERE NUNOTA = :NUNOTA");
		queTgwenp.setNamedParameter("NUNOTA", nuNota);

		boolean temTGWENP = false;
		ResultSet rset = queTgwenp.executeQuery();

		if (rset.next()) {
			temTGWENP = true;
		}

		rset.close();

		return temTGWENP;
	}

	/**
	 * Adds the stock of each stock row recorded for the note back into inventory, then deletes
	 * that row.
	 */
	public static void retornarOrrenciasEstoque(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
		Collection<PersistentLocalEntity> estoquesNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", " this.NUNOTA = ? ", nuNota));
		for (PersistentLocalEntity persistentEntity : estoquesNotaEntity) {
			DynamicVO estoqueNotaVO = (DynamicVO) persistentEntity.getValueObject();
			BigDecimal codEmp = estoqueNotaVO.asBigDecimal("CODEMP");
			BigDecimal codLocal = estoqueNotaVO.asBigDecimal("CODLOCAL");
			BigDecimal codProd = estoqueNotaVO.asBigDecimal("CODPROD");
			String controle = estoqueNotaVO.asString("CONTROLE");
			BigDecimal codEnd = estoqueNotaVO.asBigDecimal("CODEND");
			String codVol = estoqueNotaVO.asString("CODVOL");
			
			AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
			// The updater comes from CacheCenter and is reused for every row, so the key and reset
			// must be applied before the new quantities are set.
			atualizador.setPK(codEmp, codLocal, controle, codEnd, codProd, codVol);
			atualizador.reset();
			atualizador.setEstoque(estoqueNotaVO.asBigDecimal("ESTOQUE"));
			atualizador.setEstVolPad(estoqueNotaVO.asBigDecimal("ESTOQUEVOLPAD"));
			atualizador.adicionarEstoque();
			
			persistentEntity.remove();
		}
		
	}

	public static boolean tipMovPermiteWms(String tipMov) {
	    if ("C-O-P-V-D-E-J-Q-L-T".indexOf(tipMov) >= 0) {
	        return true;
        } else {
            return false;
        }
    }

    /**
     * Checks one conference at a time: pass either a separation or a receipt, never both. Returns
     * true only when every note line is matched by the conferred quantities; returns false on the
     * first mismatch.
     */
    public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO) throws Exception {
        // Passing both is rejected up front, because the conference number below is taken from
        // only one of them.
        if (sepVO != null && recVO != null)
            throw new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez.");

        // Separações em flowrack são consideradas sempre válidas.
        if (sepVO != null && "S".equals(sepVO.getFLOWRACK()))
            return true;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        StringBuffer coiWhere = new StringBuffer();
        coiWhere.append("this.NUCONFERENCIA = ? ");
        coiWhere.append("AND this.RECONTAGEM = 'N' ");
        coiWhere.append("AND this.IGNORAR = 'N' ");
        // Only counted lines that are not recounts, not ignored, not zero and not flowrack
        // barcodes take part in the comparison.
        coiWhere.append("AND this.QTDECONF <> 0 ");
        coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

        Collection<Object> params = new ArrayList<Object>();
        params.add(sepVO != null ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

        // Partial conference applies only to receipts, and only when USACONFPARCIAL is set on the
        // receipt.
        boolean ehConferenciaParcial = (recVO != null && recVO.asBoolean("USACONFPARCIAL"));

        // Se estiver em uma conferência parcial de itens de um recebimento, deverá levar em consideração
        // apenas os itens de produtos que estão sendo conferidos no recebimento em questão.
        if (ehConferenciaParcial) {
            coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
            // The receipt's conference number is bound a second time, to fill the placeholder in
            // the subquery.
            params.add(recVO.getNUCONFERENCIA());
        }

        Collection<DynamicVO> itensConferencia = dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
                        coiWhere.toString(), params.toArray()));

        // If nothing was counted, the conference is never valid, even when the note has no lines.
        if (itensConferencia.isEmpty())
            return false;

        // When the session property is absent it defaults to false, so lot explosion is off.
        boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty(
                "br.com.meldaria.mgewms.utiliza.explosao.lote",
                Boolean.valueOf(false));

        CacheCenter cacheCodBarras = CacheCenter.getInstance();

        if (recVO != null) {
            JdbcWrapper jdbc = null;
            ResultSet rset = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                NativeSql queQtdRec = new NativeSql(jdbc);
                queQtdRec.setReuseStatements(true);
                // The partial-conference section of the query is enabled only when its comment
                // marker is removed, so NUCONFERENCIA is bound only in that case.
                queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRec.sql");

                if (ehConferenciaParcial) {
                    queQtdRec.removeSQLComment("$CONFPARCIAL$");
                    queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
                }

                queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());

                // Computed once per call, so every shelf-life check in this pass uses the same
                // day.
                Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

                rset = queQtdRec.executeQuery();

                boolean usaControlePesoVariavel = MGECoreParameter
                        .getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");

                while (rset.next()) {
                    BigDecimal qtdeConf = null;

                    // Lot explosion needs TIPCONTEST "L", while lot control also accepts "S". With
                    // explosion on, counted items are matched by product only, and every lot is
                    // summed into the same line.
                    boolean usaExplosaoLote = (utilizaExplosaoLote
                            && "S".equals(rset.getString("TIPCONTESTWMS")))
                            && "L".equals(rset.getString("TIPCONTEST"));

                    boolean utilizaControle = ("S"
                            .equals(rset.getString("TIPCONTESTWMS")))
                            && ("L".equals(rset.getString("TIPCONTEST")) ||
                            "S".equals(rset.getString("TIPCONTEST")));

                    boolean aceitarDiferenca = false;

                    Iterator<?> ite2 = itensConferencia.iterator();

                    while (ite2.hasNext()) {
                        DynamicVO coiVO = (DynamicVO) ite2.next();

                        // The control value must match after trimming, or the counted item belongs
                        // to another note line.
                        if (!usaExplosaoLote && utilizaControle) {
                            if (!ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"))
                                    .equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"))))
                                continue;
                        }

                        CodProdCodVolPair codProdCodVolPair = cacheCodBarras
                                .buscaPorCodBarras(coiVO.asString("CODBARRA"));

                        // A barcode that resolves to no product aborts the whole check with an
                        // exception instead of returning false.
                        if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null)
                            throw new Exception(
                                    "Não foi possível encontrar o produto para o código de barras '"
                                            + coiVO.asString("CODBARRA") + "'.");

                        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                                codProdCodVolPair.codProd);

                        int shelfLife = prodVO.asInt("SHELFLIFE");
                        int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
                        Timestamp dtVal = coiVO.asTimestamp("DTVAL");

                        // Shelf life is checked only for products with SHELFLIFE above zero and
                        // items that have a DTVAL.
                        if (shelfLife > 0 && dtVal != null) {
                            int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);

                            // A short-dated item fails the whole conference only when its
                            // ACEITARDIF is "N". Any other value, null included, lets it through.
                            if (shelfLifeAtual < shelfLifeMin) {
                                // Não é possível aceitar produtos com validade inferior à mínima exigida.
                                if ("N".equals(coiVO.asString("ACEITARDIF")))
                                    return false;
                            }
                        }

                        if (codProdCodVolPair != null && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd())
                                .longValue() == rset.getLong("CODPROD")) {
                            if (qtdeConf == null)
                                qtdeConf = BigDecimal.ZERO;

                            qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
                            // Only the last matching item decides whether a quantity difference is
                            // accepted.
                            aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
                        }
                    }

                    // Com controle de peso variável, a diferença de quantidade só é aceita se o item permitir.
                    if (qtdeConf != null && qtdeConf.doubleValue() == rset.getDouble(
                            "QTDE")) {
                        // Quantidade conferida igual à da nota.
                    } else if (qtdeConf != null && usaControlePesoVariavel && "S".equals(rset.getString("USACONTPESOVAR"))) {
                        // With variable-weight control on for this product, an unequal quantity is
                        // accepted only when the matching item allowed a difference.
                        if (!aceitarDiferenca)
                            return false;
                    } else
                        return false;
                }
            } finally {
                // Both are closed even when the loop exits early through a return or an exception.
                JdbcUtils.closeResultSet(rset);
                JdbcWrapper.closeSession(jdbc);
            }
        } else if (sepVO != null) {
            JdbcWrapper jdbc = null;
            ResultSet rset = null;

            try {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                NativeSql sql = new NativeSql(jdbc);
                sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
                sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());

                rset = sql.executeQuery();

                // Every line of the separation's note must be matched. One missing or unequal line
                // returns false.
                while (rset.next()) {
                    long codProd = rset.getLong("CODPROD");
                    DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
                            new Object[]{BigDecimal.valueOf(codProd)});

                    // Verifica se o produto utiliza lote
                    boolean utilizaControle = ("S".equals(prodVO.asString("TIPCONTESTWMS")))
                            && ("L".equals(prodVO.asString("TIPCONTEST")));

                    double qtdeNota = rset.getDouble("QTDE");

                    int codLocal = rset.getInt("CODLOCAL");
                    String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));

                    BigDecimal qtdeConf = null;
                    Iterator<?> ite2 = itensConferencia.iterator();

                    while (ite2.hasNext()) {
                        DynamicVO coiVO = (DynamicVO) ite2.next();

                        // Lot matching here uses the product's own registration, not the query
                        // row.
                        if (utilizaControle) {
                            if (!ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))
                                continue;
                        }

                        CodProdCodVolPair codProdCodVolPair = cacheCodBarras
                                .buscaPorCodBarras(coiVO.asString("CODBARRA"));

                        // The barcode has to resolve to the same product and the same local as the
                        // note line. Both are compared as ints after null becomes zero.
                        if (codProdCodVolPair != null
                                && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd
                                && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal) {
                            if (qtdeConf == null)
                                qtdeConf = BigDecimal.ZERO;

                            qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
                        }
                    }

                    // Exact equality is required, so there is no tolerance for separations.
                    if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota)
                        return false;
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return true;
    }

    public static boolean validaConferenciaEntrada(RecebimentoVO recVO)
            throws Exception {
        return validaConferencia(null, recVO);
    }

    public static boolean validaConferenciaSaida(SeparacaoVO sepVO)
            throws Exception {
        return validaConferencia(sepVO, null);
    }

    /**
     * Returns true when either date is null or both are equal. For unknown DTVALDIF codes the
     * dates are also accepted. When lancarErro is true, a rejection throws instead of returning
     * false.
     */
    public static boolean validarDtVal(Timestamp dtValAntiga, Timestamp dtValNova, DynamicVO prodVO, BigDecimal codEnd, boolean lancarErro, EntityFacade dwfEntityFacade)
            throws DataValidadeDiferenteException, Exception {

        if (dtValAntiga != null && dtValNova != null && dtValAntiga.getTime() != dtValNova.getTime()) {
            String dtValDif = prodVO.asString("DTVALDIF");
            int diferencaEmDias = TimeUtils.getDifference(dtValAntiga, dtValNova);

            if ("N".equals(dtValDif)) {
                if (lancarErro)
                    throw new DataValidadeDiferenteException(
                            "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade diferentes.");
                else return false;
            } else if ("S".equals(dtValDif)) {
                // Example: dates 9 days apart are rejected for "S" (more than 7), but accepted for
                // "Q" (limit 15) and "M" (limit 30).
                if (diferencaEmDias > 7) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de semanas diferentes.");
                    else return false;
                }
            } else if ("Q".equals(dtValDif)) {
                if (diferencaEmDias > 15) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de quinzenas diferentes.");
                    else return false;
                }
            } else if ("M".equals(dtValDif)) {
                if (diferencaEmDias > 30) {
                    if (lancarErro)
                        throw new DataValidadeDiferenteException(
                                "O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) + " não aceita datas de validade de meses diferentes.");
                    else return false;
                }
            }
        }

        return true;
    }

    /**
     * Formats the description as "ENDERECO - DESCREND".
     */
    public static String getDescricaoEndereco(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
        return endVO.asString("ENDERECO") + " - " + endVO.asString("DESCREND");
    }

    /**
     * Thrown by validarDtVal when it is asked to raise an error instead of returning false.
     */
    public static class DataValidadeDiferenteException extends Exception {

        public DataValidadeDiferenteException() {
            super();
        }

        public DataValidadeDiferenteException(String message) {
            super(message);
        }

        public DataValidadeDiferenteException(String message, Throwable cause) {
            super(message, cause);
        }

        public DataValidadeDiferenteException(Throwable cause) {
            super(cause);
        }

    }

    /**
     * Blocks invoicing of the order while existemItensEnviarWMS reports items for it.
     */
    public static void validarFaturamentoWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        if (existemItensEnviarWMS(nuNota, jdbc)) {
            throw new Exception(
                    "O pedido número único: " + nuNota + " não está liberado para faturamento." +
                            "Existem itens que não foram enviados para Separação no WMS.");
        }
    }

    /**
     * Throws on the first receipt or separation that still blocks the note. Returning normally
     * means none blocks it. For other tipMov values the message prefix stays empty.
     */
    public static void validaSituacaoWMS(BigDecimal nuNota, String tipMov, String tipAtualWms, JdbcWrapper jdbc) throws Exception {
        String msg = "";

        if ("V-C-Q".indexOf(tipMov) >= 0)
            msg = "Nota nro único: " + nuNota + " não está liberada para devolução. ";
        else if ("P-O".indexOf(tipMov) >= 0)
            msg = "Pedido nro único: " + nuNota + " não está liberado para faturamento. ";
        else if ("J".equals(tipMov))
            msg = "Pedido nro único: " + nuNota + " não está liberado para entrega. ";

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Type "E" looks at the receipts linked to the note. Any other type looks at its
        // separations.
        if ("E".equals(tipAtualWms)) {
            NativeSql queRecMultiplasNotas = new NativeSql(jdbc);
            queRecMultiplasNotas.appendSql("SELECT DISTINCT NURECEBIMENTO FROM TGWRXN WHERE NUNOTA = :NUNOTA");
            queRecMultiplasNotas.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = queRecMultiplasNotas.executeQuery();

            while (rset.next()) {
                DynamicVO recVO = (DynamicVO) dwfEntityFacade
                        .findEntityByPrimaryKeyAsVO("Recebimento", new Object[]{rset.getBigDecimal("NURECEBIMENTO")});

                int situacao = recVO.asInt("SITUACAO");
                int nuRecebimento = recVO.asInt("NURECEBIMENTO");

                switch (situacao) {
                    case 0:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando conferência.");
                    case 1:
                        throw new Exception(
                                msg + "Recebimento: " + nuRecebimento + " no WMS em processo de conferência.");
                    // Situation 2 always throws. Only the message changes: recount pending,
                    // divergent conference, or conference not finished.
                    case 2:
                        if (recVO.asInt("STATUSCONF") == 3) {
                            throw new Exception(
                                    msg + "Recebimento: " + nuRecebimento + " no WMS aguardando recontagem.");
                        } else if (!validaConferenciaEntrada((RecebimentoVO) recVO.wrapInterface(RecebimentoVO.class))) {
                            throw new Exception(msg + "Conferência do Recebimento: " + nuRecebimento
                                    + " no WMS com divergências.");
                        } else {
                            throw new Exception(msg + "Conferência do Recebimento: " + nuRecebimento
                                    + " no WMS não foi finalizada.");
                        }

                    case 3:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento + " no WMS aguardando armazenagem.");
                    case 4:
                        throw new Exception(msg + "Recebimento: " + nuRecebimento
                                + ". Armazenagem das mercadorias no WMS ainda não foi concluído.");
                }
            }
        } else {
            // Read once, before the loop. It decides only whether situation 7 blocks.
            boolean permiteFaturarAntes = MGECoreParameter.getParameterAsBoolean("mgewms.faturar.antes.conferencia.volume");

            NativeSql queSeparacoes = new NativeSql(jdbc);
            queSeparacoes.appendSql(
                    "SELECT DISTINCT NUSEPARACAO FROM TGWSXN WHERE NUNOTA = :NUNOTA AND STATUSNOTA <> 'C'");
            queSeparacoes.setNamedParameter("NUNOTA", nuNota);

            ResultSet rset = queSeparacoes.executeQuery();

            while (rset.next()) {
                DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao",
                        new Object[]{rset.getBigDecimal("NUSEPARACAO")});
                String destFinal = null;

                try {
                    DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega",
                            new Object[]{sepVO.asBigDecimalOrZero("NUCONFERENCIA")});

                    destFinal = conVO.asString("DESTFINAL");
                } catch (FinderException e) {
                    // Separação sem conferência cega: destino final fica indefinido.
                }

                int situacao = sepVO.asInt("SITUACAO");
                int nuSeparacao = sepVO.asInt("NUSEPARACAO");

                // Situations 0 to 4 and 7 go through the switch. Situation 5 blocks only with a
                // conference whose DESTFINAL is "N". Situation 6 and values above 7 never block.
                if (situacao <= 4 || situacao == 7 || (situacao == 5 && (sepVO.asInt("NUCONFERENCIA") != 0 && "N".equals(destFinal)))) {
                    switch (situacao) {
                        case 0:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " aguardando separação no WMS.");
                        case 1:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " em processo de Separação no WMS.");
                        case 2:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " aguardando conferência no WMS.");
                        case 3:
                            throw new Exception(
                                    msg + "Separação: " + nuSeparacao + " em processo de conferência no WMS.");
                        // Case 4 always throws. The message depends on the outcome of the
                        // conference check.
                        case 4:
                            if (situacao == 3) {
                                throw new Exception(
                                        msg + "Separação: " + nuSeparacao + " aguardando recontagem no WMS.");
                            } else if (!validaConferenciaSaida((SeparacaoVO) sepVO.wrapInterface(SeparacaoVO.class))) {
                                throw new Exception(msg + "Separação: " + nuSeparacao
                                        + ". Conferência no WMS com divergências.");
                            } else {
                                throw new Exception(msg + "Separação: " + nuSeparacao
                                        + ". Conferência no WMS não foi finalizada.");
                            }

                        case 5:
                            throw new Exception(msg + "Separação: " + nuSeparacao
                                    + ". Conferência no checkout ainda não foi enviada para Doca.");

                        case 7:
                            if (!permiteFaturarAntes)
                                throw new Exception(
                                        msg + "Separação: " + nuSeparacao + ". Aguardando conferência de Volumes.");
                    }
                }
            }
        }
    }

    /**
     * Copies the dependencies of the original task item onto the new one, scaling QTDDEP by the
     * ratio of quantities. qtdOrigBK must not be zero, or the division throws.
     */
    private static void ajustarDependencias(EntityFacade dwfEntityFacade, BigDecimal nuTarefa, BigDecimal sequencia,
                                            BigDecimal qtdOrigBK, DynamicVO ittNovoVO) throws Exception {
        Collection<DynamicVO> depOrig = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "TarefaDependente", "this.NUTAREFADEP = ? AND this.SEQUENCIADEP = ?",
                new Object[]{nuTarefa, sequencia}));
        // The ratio is kept to 16 significant digits, rounding half up.
        MathContext mc16 = new MathContext(16, RoundingMode.HALF_UP);

        for (DynamicVO depVO : depOrig) {
            BigDecimal qtdDepOrig = depVO.asBigDecimal("QTDDEP");
            BigDecimal indDep = qtdDepOrig.divide(qtdOrigBK, mc16);
            // Example: QTDDEP 3 with an original quantity of 10 gives a ratio of 0.3. A new
            // QTDORIG of 4 gives 1.2, which rounds up to 2.
            BigDecimal novoQtdDep = BigDecimal.valueOf(
                    Math.ceil(ittNovoVO.asBigDecimal("QTDORIG").multiply(indDep, mc16).doubleValue()));

            // The scaled value never exceeds the new item's QTDORIG.
            novoQtdDep = novoQtdDep.min(ittNovoVO.asBigDecimal("QTDORIG"));

            DynamicVO novoDepVO = depVO.buildClone();

            // Clearing the key makes createEntity insert a new row. All other fields are carried
            // over from the original dependency.
            novoDepVO.setPrimaryKey(null);
            novoDepVO.setProperty("NUTAREFADEP", ittNovoVO.asBigDecimal("NUTAREFA"));
            novoDepVO.setProperty("SEQUENCIADEP", ittNovoVO.asBigDecimal("SEQUENCIA"));
            novoDepVO.setProperty("QTDDEP", novoQtdDep);

            dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novoDepVO);
        }
    }

	private static void ajustarDependencias(EntityFacade dwfEntityFacade, ItemTarefa itemTarefa, DynamicVO ittNovoVO)
			throws Exception {
		// Passes the QTDORIG backup taken at load time, not the possibly adjusted qtdOrig.
		ajustarDependencias(dwfEntityFacade, itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia),
				itemTarefa.qtdOrigBK, ittNovoVO);
	}

	/**
	 * Divide a quantidade do item entre a parte que vai para o split e o saldo restante,
	 * convertendo entre as unidades de origem, destino e padrao.
	 */
	private static ItemSplit buildItemSplit(DynamicVO prodVO, int qtdSplitUnPad, int qtdUnPad, String controle,
			String codVolOrig, String codVolDest, String codVolUnPad) throws Exception {
		ItemSplit itemSplit = new ItemSplit();
		// intValue drops any fraction, so the split holds only whole origin units. If the
		// conversion gives 2.5, the split keeps 2.
		itemSplit.qtdOrigSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(qtdSplitUnPad), controle, codVolUnPad, codVolOrig).intValue();
		itemSplit.qtdDestSplit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolDest).intValue();
		// The standard-unit split is recomputed from the truncated origin quantity, not copied
		// from the qtdSplitUnPad argument. This keeps the split and the remainder on whole origin
		// units.
		itemSplit.qtdSplitUnPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdOrigSplit), controle, codVolOrig, codVolUnPad).intValue();
		// The remainder is the total minus the recomputed split. Origin and destination remainders
		// come from this standard-unit figure, and each is truncated again.
		itemSplit.qtdUnPad = qtdUnPad - itemSplit.qtdSplitUnPad;
		itemSplit.qtdOrig = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolOrig).intValue();
		itemSplit.qtdDest = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO,
				BigDecimal.valueOf(itemSplit.qtdUnPad), controle, codVolUnPad, codVolDest).intValue();
		return itemSplit;
	}

	/**
	 * Returns null when the product or the unit list is null. Otherwise the last entry of the list
	 * is returned.
	 */
	private static String buscaMaiorUnidadeVolume(ProdutoVO produtoVO) throws Exception {
		if (produtoVO == null) {
			return null;
		}
		List<String> unidades = buscaUnidadesVolume(produtoVO, false);
		return unidades != null ? unidades.get(unidades.size() - 1) : null;
	}

	private static BigDecimal qtdeEmpilharDisp(DynamicVO endVO, DynamicVO prodVO) throws Exception {
		BigDecimal empilhamentoMax = empilhamentoMaxVolPad(endVO, prodVO);

		// A zero stacking maximum returns zero. The result can be negative when pending entries
		// plus stock at the address exceed the maximum.
		if (empilhamentoMax.doubleValue() == 0d)
			return BigDecimal.ZERO;

		BigDecimal qtdeUtilizada = BigDecimal.ZERO;

		// This sums every product at the address, not only prodVO.
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { endVO.asBigDecimal("CODEND") }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			qtdeUtilizada = qtdeUtilizada
					.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD")));
		}

		return empilhamentoMax.subtract(qtdeUtilizada);
	}

	/**
	 * A multi-product address that already holds any stock row allows no further stacking.
	 * Otherwise the product's LASTRO times CAMADAS is used. If that is zero, the first alternative
	 * volume with a nonzero product is used, converted into the product's CODVOL. With none, the
	 * result is zero.
	 */
	private static BigDecimal empilhamentoMaxVolPad(DynamicVO endVO, DynamicVO prodVO) throws Exception {
		if ("S".equals(endVO.asString("MULTIPROD"))) {
			Collection<?> estoques = CacheCenter.getInstance().getEntityFacade()
					.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ?",
							new Object[] { endVO.asBigDecimal("CODEND") }));
			if (!estoques.isEmpty()) {
				return BigDecimal.ZERO;
			}
		}

		BigDecimal empilhamentoMax = BigDecimal.ZERO;
		if ((prodVO.asDouble("LASTRO") * prodVO.asDouble("CAMADAS")) == 0d) {
			Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?",
							new Object[] { prodVO.asBigDecimal("CODPROD") }));
			Iterator<?> ite = volumesAlternativos.iterator();
			while (ite.hasNext()) {
				DynamicVO voaVO = (DynamicVO) ite.next();
				if (((voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) != 0d)) {
					BigDecimal qtdEmpilhamento = voaVO.asBigDecimal("LASTRO").multiply(voaVO.asBigDecimal("CAMADAS"));
					empilhamentoMax = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdEmpilhamento, " ",
							voaVO.asString("CODVOL"), prodVO.asString("CODVOL"));
					return empilhamentoMax;
				}
			}
		} else {
			empilhamentoMax = prodVO.asBigDecimal("LASTRO").multiply(prodVO.asBigDecimal("CAMADAS"));
			return empilhamentoMax;
		}
		return empilhamentoMax;
	}

	private static BigDecimal volumeUtilizado(BigDecimal codEnd) throws Exception {
		BigDecimal volume = BigDecimal.ZERO;

		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			// Occupied volume is (pending entries plus stock) times the product's M3. A missing M3
			// counts as zero.
			volume = volume.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD"))
					.multiply(estVO.asBigDecimalOrZero("Produto.M3")));
		}

		return volume;
	}

	private static BigDecimal volumeMaximoDisp(DynamicVO enderecoArmazenagemVO) throws Exception {
		// A zero M3MAX means no volume limit and returns zero. The balance can be negative when
		// the address is over capacity.
		if (enderecoArmazenagemVO.asDouble("M3MAX") == 0.0d) {
			return BigDecimal.ZERO;
		} else {
			return enderecoArmazenagemVO.asBigDecimal("M3MAX")
					.subtract(volumeUtilizado(enderecoArmazenagemVO.asBigDecimal("CODEND")));
		}
	}

	private static BigDecimal pesoUtilizado(BigDecimal codEnd) throws Exception {
		BigDecimal peso = BigDecimal.ZERO;

		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODEND = ?", new Object[] { codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			peso = peso.add(estVO.asBigDecimalOrZero("ENTRPENDVOLPAD").add(estVO.asBigDecimalOrZero("ESTOQUEVOLPAD"))
					.multiply(estVO.asBigDecimal("Produto.PESOBRUTO")));
		}

		return peso;
	}

	private static BigDecimal pesoMaximoDisp(DynamicVO endVO) throws Exception {
		// A zero PESOMAX returns zero. Otherwise the result is the remaining weight, which may be
		// negative.
		if (endVO.asBigDecimal("PESOMAX").doubleValue() == 0.0d) {
			return BigDecimal.ZERO;
		} else {
			return endVO.asBigDecimal("PESOMAX").subtract(pesoUtilizado(endVO.asBigDecimal("CODEND")));
		}
	}

	/**
	 * This sums ESTMAXVOLPAD over every matching product-address row. A missing value counts as
	 * zero.
	 */
	private static BigDecimal estoqueMaxVolPad(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		BigDecimal estMax = BigDecimal.ZERO;

		Collection<?> produtosEndereco = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("ProdutoEndereco", "this.CODPROD = ? AND this.CODEND = ?", new Object[] { codProd, codEnd }));
		Iterator<?> ite = produtosEndereco.iterator();
		while (ite.hasNext()) {
			DynamicVO expVO = (DynamicVO) ite.next();
			estMax = estMax.add(expVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
		}

		return estMax;
	}

	private static BigDecimal estoqueAtualEndVolPad(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		BigDecimal qtdeEstoque = BigDecimal.ZERO;
		Collection<?> estoques = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
				new FinderWrapper("EstoqueEndereco", "this.CODPROD = ? AND this.CODEND = ?", new Object[] { codProd, codEnd }));
		Iterator<?> ite = estoques.iterator();
		while (ite.hasNext()) {
			DynamicVO estVO = (DynamicVO) ite.next();
			// Available quantity is pending entries plus stock minus pending exits, in standard
			// volume.
			qtdeEstoque = qtdeEstoque.add(estVO.asBigDecimal("ENTRPENDVOLPAD").add(estVO.asBigDecimal("ESTOQUEVOLPAD"))
                    .subtract(estVO.asBigDecimal("SAIDPENDVOLPAD")));
		}
		return qtdeEstoque;
	}

	/**
	 * True as soon as any limit applies: a positive maximum stock for the product at the address,
	 * a nonzero PESOMAX or M3MAX, or a nonzero LASTRO times CAMADAS on the product or on any of
	 * its alternative volumes.
	 */
	private static boolean existeRestricaoEstoque(BigDecimal codProd, BigDecimal codEnd) throws Exception {
		if (estoqueMaxVolPad(codProd, codEnd).doubleValue() > 0d)
			return true;

		DynamicVO endVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		if ((endVO.asDouble("PESOMAX") == 0d) && (endVO.asDouble("M3MAX") == 0d)) {
			DynamicVO prodVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("Produto", codProd);
			if ((prodVO.asInt("LASTRO") * prodVO.asInt("CAMADAS")) != 0d) {
				return true;
			} else {
				Collection<?> volumesAlternativos = CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(
						new FinderWrapper("VolumeAlternativo", "this.CODPROD = ?", new Object[] { codProd }));
				Iterator<?> ite = volumesAlternativos.iterator();
				while (ite.hasNext()) {
					DynamicVO voaVO = (DynamicVO) ite.next();
					if ((voaVO.asInt("LASTRO") * voaVO.asInt("CAMADAS")) != 0d) {
						return true;
					}
				}
			}
		} else {
			return true;
		}

		return false;
	}

	private static List<ItemTarefa> getItensTarefaAreaSep(BigDecimal codAreaSep, BigDecimal nuTarefa, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queBuscarTarefasSeparacoes = new NativeSql(jdbc);
		queBuscarTarefasSeparacoes.setReuseStatements(true);
		queBuscarTarefasSeparacoes.loadSql(WmsHelper.class, "queBuscaTarefasSeparacoes.sql");

		String campoOrdenacao = (String) MGECoreParameter.getParameter("wms.campo.ordenacao.split");
		if (StringUtils.getEmptyAsNull(campoOrdenacao) == null) {
			campoOrdenacao = "SEQUENCIA";
		}

		queBuscarTarefasSeparacoes.setNamedParameter("NUTAREFA", nuTarefa);
		queBuscarTarefasSeparacoes.setNamedParameter("CODAREASEP", codAreaSep);
		// ORDERFIELDS is replaced as raw SQL text with the parameter value, falling back to
		// SEQUENCIA when the parameter is empty.
		StringUtils.replaceString("${ORDERFIELDS}", campoOrdenacao, queBuscarTarefasSeparacoes.getSqlBuf(), true);

		ResultSet rs = queBuscarTarefasSeparacoes.executeQuery();
		List<ItemTarefa> listItemTarefa = new ArrayList<>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		while (rs.next()) {
			ItemTarefa itemTarefa = new ItemTarefa();
			itemTarefa.pesoBruto = rs.getDouble("PESOBRUTO");
			itemTarefa.m3 = rs.getDouble("M3TOTAL");
			itemTarefa.nuTarefa = rs.getBigDecimal("NUTAREFA");
			itemTarefa.sequencia = rs.getInt("SEQUENCIA");
			itemTarefa.entity = dwfFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] { itemTarefa.nuTarefa, BigDecimal.valueOf(itemTarefa.sequencia) });
			itemTarefa.itemVO = (DynamicVO) itemTarefa.entity.getValueObject();
			// qtdOrigBK keeps QTDORIG as read here. qtdOrig may change later, and
			// ajustarDependencias receives this backup.
			itemTarefa.qtdOrigBK = itemTarefa.itemVO.asBigDecimal("QTDORIG");
			itemTarefa.qtdOrig = itemTarefa.itemVO.asBigDecimal("QTDORIG");
			itemTarefa.qtdDest = itemTarefa.itemVO.asBigDecimal("QTDDEST");
			itemTarefa.qtdVolPad = itemTarefa.itemVO.asBigDecimal("QTDVOLPAD");
			listItemTarefa.add(itemTarefa);
		}
		rs.close();

		return listItemTarefa;
	}

	/**
	 * Quantidade de unidades que ainda cabe na area de separacao, considerando os limites de peso e volume.
	 */
	private static int getQtdCompletaAreaSep(double pesoMax, double m3max, double m3Un, double pesoUn,
			double pesoAcumulado, double m3Acumulado) {
		double saldoPeso = Double.MAX_VALUE;
		double saldoM3 = Double.MAX_VALUE;

		if (pesoMax > 0.0) {
			saldoPeso = pesoMax - pesoAcumulado;
		}
		if (m3max > 0.0) {
			saldoM3 = m3max - m3Acumulado;
		}
		// A balance that is already zero or negative is not divided, so an exceeded limit is
		// returned as that negative amount, truncated.
		if (saldoM3 > 0.0 && m3Un > 0.0) {
			saldoM3 = Math.floor(saldoM3 / m3Un);
		}
		if (saldoPeso > 0.0 && pesoUn > 0.0) {
			saldoPeso = Math.floor(saldoPeso / pesoUn);
		}

		return (int) Math.min(saldoM3, saldoPeso);
	}

	/**
	 * Rows are grouped by the product-and-control key. Each list keeps the query's row order, and
	 * QTDWMS is truncated to int.
	 */
	private static Map<String, ArrayList<ItemNotaWms>> getResumoTGWITE(BigDecimal nuSeparacao, JdbcWrapper jdbc)
			throws Exception {
		Map<String, ArrayList<ItemNotaWms>> result = new HashMap<>();

		NativeSql queBuscaItensNotaSql = new NativeSql(jdbc);
		queBuscaItensNotaSql.loadSql(WmsHelper.class, "queBuscaItensNotaWms.sql");
		queBuscaItensNotaSql.setNamedParameter("NUSEPARACAO_ORIG", nuSeparacao);

		ResultSet rsBuscaItensNota = queBuscaItensNotaSql.executeQuery();
		while (rsBuscaItensNota.next()) {
			String chave = montaChaveProduto(rsBuscaItensNota.getBigDecimal("CODPROD"),
					rsBuscaItensNota.getString("CONTROLE"));
			ArrayList<ItemNotaWms> itensNotaWms = result.get(chave);
			if (itensNotaWms == null) {
				itensNotaWms = new ArrayList<>();
				result.put(chave, itensNotaWms);
			}

			ItemNotaWms itemNotaWms = new ItemNotaWms();
			itemNotaWms.nunota = rsBuscaItensNota.getBigDecimal("NUNOTA");
			itemNotaWms.seqNota = rsBuscaItensNota.getBigDecimal("SEQNOTA");
			itemNotaWms.qtdDisponivel = rsBuscaItensNota.getInt("QTDWMS");
			itensNotaWms.add(itemNotaWms);
		}
		rsBuscaItensNota.close();

		return result;
	}

	/**
	 * Example: product 123 with control L1 gives "123:L1". A null control gives "123:null".
	 */
	private static String montaChaveProduto(BigDecimal codProd, String controle) {
		return new StringBuilder(String.valueOf(codProd.toString())).append(":").append(controle).toString();
	}

	private static void criarNovoItemNotaWms(BigDecimal nuSeparacao, int quantidade, BigDecimal sequenciaNota,
			int sequencia, BigDecimal nunota, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO novoItemNotaWmsVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaWMS");
		novoItemNotaWmsVO.setProperty("QTDWMS", BigDecimal.valueOf(quantidade));
		novoItemNotaWmsVO.setProperty("SEQNOTA", sequenciaNota);
		novoItemNotaWmsVO.setProperty("NUNOTA", nunota);
		novoItemNotaWmsVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
		novoItemNotaWmsVO.setProperty("NUSEPARACAO", nuSeparacao);

		PersistentLocalEntity novoItNotaWms = dwfEntityFacade.createEntity("ItemNotaWMS", (EntityVO) novoItemNotaWmsVO);
		novoItNotaWms.getValueObject();
	}

	private static void criarSeparacaoXNotaVo(EntityFacade dwfEntityFacade, BigDecimal nuSeparacao, BigDecimal nunota)
			throws Exception {
		DynamicVO separacaoNotaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotaSeparacao");
		separacaoNotaVO.setProperty("NUNOTA", nunota);
		separacaoNotaVO.setProperty("NUSEPARACAO", nuSeparacao);
		dwfEntityFacade.createEntity("NotaSeparacao", (EntityVO) separacaoNotaVO);
	}

	/**
	 * Each executor of the original task is copied onto the new task, with CHAVE set to the new
	 * separation number.
	 */
	private static void criarExecutanteTarefaVo(BigDecimal nuTarefa, BigDecimal nuTarefaOrig, BigDecimal nuSeparacao,
			EntityFacade dwfEntityFacade) throws Exception {
		Collection<PersistentLocalEntity> executanteTarefas = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ExecutanteTarefa", "this.NUTAREFA = ? ", new Object[] { nuTarefaOrig }));
		for (PersistentLocalEntity executanteTarefa : executanteTarefas) {
			DynamicVO executanteTarefaVO = (DynamicVO) executanteTarefa.getValueObject();
			DynamicVO novaExecutanteTarefaVO = executanteTarefaVO.buildClone();
			novaExecutanteTarefaVO.setProperty("NUTAREFA", nuTarefa);
			novaExecutanteTarefaVO.setProperty("CHAVE", nuSeparacao);
			dwfEntityFacade.createEntity("ExecutanteTarefa", (EntityVO) novaExecutanteTarefaVO);
		}
	}

	/**
	 * The clone loses its references, primary key and NUTAREFA, so createEntity stores a new task
	 * instead of the source one. Both dates are set to the same instant.
	 */
	private static DynamicVO criarTarefaVo(DynamicVO tarefaVO, EntityFacade dwfEntityFacade) throws Exception {
		Timestamp now = TimeUtils.getNow();
		DynamicVO novaTarefaVO = tarefaVO.buildClone();
		novaTarefaVO.clearReferences();
		novaTarefaVO.setPrimaryKey(null);

		novaTarefaVO.setProperty("NUTAREFA", null);
		novaTarefaVO.setProperty("DTALTER", now);
		novaTarefaVO.setProperty("DTTAREFA", now);
		PersistentLocalEntity novaTarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) novaTarefaVO);
		return (DynamicVO) novaTarEntity.getValueObject();
	}

	/**
	 * Same cloning rule as the task. The new separation points to the new task and sets TIPOSPLIT
	 * to 1.
	 */
	private static DynamicVO criarNovaSeparacaoVo(DynamicVO sepAntigaVO, BigDecimal novoNuTarefa,
			EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO newSepVO = sepAntigaVO.buildClone();
		newSepVO.clearReferences();
		newSepVO.setPrimaryKey(null);

		newSepVO.setProperty("NUSEPARACAO", null);
		newSepVO.setProperty("NUTAREFA", novoNuTarefa);
		newSepVO.setProperty("TIPOSPLIT", BigDecimal.valueOf(1));
		return (DynamicVO) dwfEntityFacade.createEntity("Separacao", (EntityVO) newSepVO).getValueObject();
	}

	private static DynamicVO criarNovoItemTarefa(DynamicVO itemTarefaAntigoVO, int qtdVolPad, int qtdOrig, int qtdDest,
			BigDecimal novoNuTarefa, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO novoItemTarefaVO = itemTarefaAntigoVO.buildClone();
		novoItemTarefaVO.setProperty("NUTAREFA", novoNuTarefa);
		// SEQUENCIA is cleared so the copy does not keep the source item's sequence within the new
		// task.
		novoItemTarefaVO.setProperty("SEQUENCIA", null);
		novoItemTarefaVO.setProperty("QTDVOLPAD", BigDecimal.valueOf(qtdVolPad));
		novoItemTarefaVO.setProperty("QTDORIG", BigDecimal.valueOf(qtdOrig));
		novoItemTarefaVO.setProperty("QTDDEST", BigDecimal.valueOf(qtdDest));

		return (DynamicVO) dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) novoItemTarefaVO)
				.getValueObject();
	}

	/**
	 * This overload always throws; adjustment by product alone is refused.
	 */
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, BigDecimal codProd) throws Exception {
		throw new Exception("Opção não está mais disponível. Faça o ajuste pela tela de inventário.");
	}

	/**
	 * Ajusta o estoque do MGE, conforme o estoque do WMS.
	 */
	public int ajustaEstoqueMgeWms(BigDecimal nuIvt, ChaveEstoqueMGE chaveMGE) throws Exception{

		// The divergence check runs before anything is written, so a failing key leaves the
		// special addresses untouched.
		if(estoqueDivergeMovimentacao(chaveMGE)){
			throw new Exception("Há divergência entre o estoque e as movimentações do MGE. Utilize o utilitário \"Verificação de saldos de estoque\" do MGEConfig antes de continuar.\n" +
					"Prod: "+ chaveMGE.codProd+", controle:"+chaveMGE.controle+", emp:"+chaveMGE.codEmp+", local:"+chaveMGE.codLocal);
		}

		// This runs before both stock reads, so the WMS and MGE totals reflect its result.
		limparEspeciaisSobraPerda(chaveMGE);

		DynamicVO empFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { chaveMGE.codEmp });

		BigDecimal codEndPerda = empFinVO.asBigDecimal("CODENDPERDA");
		BigDecimal codEndSobra = empFinVO.asBigDecimal("CODENDSOBRA");

		NativeSql queEstWMS = new NativeSql(CacheCenter.getJdbc());
		queEstWMS.loadSql(WmsHelper.class, "queEstWMS.sql");
		queEstWMS.setNamedParameter("CODPROD", chaveMGE.codProd);
		queEstWMS.setNamedParameter("CONTROLE", chaveMGE.controle);
		queEstWMS.setNamedParameter("CODEMP", chaveMGE.codEmp);

		BigDecimal estWMS = BigDecimal.ZERO;
		ResultSet rset = queEstWMS.executeQuery();
		if (rset.next()) {
			estWMS = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}
		rset.close();

		BigDecimal codLocalWMS = getCodLocalAjusteEstoque(chaveMGE.codEmp);

		//Produto sem controle de Local, zera para ajustar sem considerar o campo (não considerando o local).
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { chaveMGE.codProd });
		// A product without local control is compared over all locals, through the zero case of
		// the MGE query below.
		if(!produtoVO.asBoolean("USALOCAL")){
			codLocalWMS = BigDecimal.ZERO;
		}

		NativeSql queEstMge = new NativeSql(CacheCenter.getJdbc());
		// A CODLOCAL of zero drops the local filter, so the sum covers every local of the product,
		// company and control.
		queEstMge.appendSql("SELECT SUM(ESTOQUE) FROM TGFEST WHERE CODEMP = :CODEMP AND CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND (:CODLOCAL = 0 OR CODLOCAL = :CODLOCAL)");
		queEstMge.setNamedParameter("CODPROD", chaveMGE.codProd);
		queEstMge.setNamedParameter("CODEMP", chaveMGE.codEmp);
		queEstMge.setNamedParameter("CONTROLE", chaveMGE.controle);
		queEstMge.setNamedParameter("CODLOCAL", codLocalWMS);

		rset = queEstMge.executeQuery();
		BigDecimal estMGE = BigDecimal.ZERO;
		if (rset.next()) {
			estMGE = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		}
		rset.close();

		// Negative means the WMS holds more than the MGE and goes to the sobra address; positive
		// means a loss and goes to the perda address. For example, MGE 8 and WMS 10 give -2, a
		// sobra; zero writes nothing.
		BigDecimal ajuste = estMGE.subtract(estWMS);

		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", chaveMGE.codProd);
		BigDecimal codProdAtual = prodVO.asBigDecimal("CODPROD");
		String codVol = prodVO.asString("CODVOL");

		EstoqueEnderecoPK pk = new EstoqueEnderecoPK(chaveMGE.codEmp, chaveMGE.codLocal, chaveMGE.controle, null, codProdAtual, codVol, BigDecimal.ZERO);

		if (ajuste.doubleValue() < 0) { // Sobra
			pk.setCodEnd(codEndSobra);
			// The address is set on the key first, but nothing is written unless a nonzero address
			// is configured.
			if (BigDecimalUtil.getValueOrZero(codEndSobra).intValue() == 0) {
				throw new Exception("Endereço de sobra não cadastrado para a empresa " + chaveMGE.codEmp + ".");
			}

			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, null);

		} else if (ajuste.doubleValue() > 0) { // Perda

			pk.setCodEnd(codEndPerda);
			if (BigDecimalUtil.getValueOrZero(codEndPerda).intValue() == 0) {
				throw new Exception("Endereço de perda não cadastrado para a empresa " + chaveMGE.codEmp + ".");
			}

			inserirEstoqueEndereco(pk, BigDecimal.ZERO, BigDecimal.ZERO, ajuste, null);
		}

		// Every path that does not throw returns 1.
		return 1;
	}

	public void atualizaEntradasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
		// The pending quantity is stored both in the key's volume and converted to the product's
		// default volume.
		BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar, estoquePK.controle,
				estoquePK.codVol, prodVO.asString("CODVOL"));

		// This uses the current CacheCenter instance and, unlike atualizaSaidasPendentes, does not
		// register one.
		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setEntPend(qtdeASomar);
		atualizador.setEntPendVolPad(qtdeASomaVolPad);
		if (dtRec != null) {
			atualizador.setDtRec(dtRec);
		}
		atualizador.adicionarEstoque();

		// The cached EstoqueEndereco entries are dropped so later reads in this session see the
		// updated stock.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public void atualizaEstoqueTarefa(DynamicVO ittVO, BigDecimal qtdeOrigem, BigDecimal qtdeDestino, Timestamp dtRec)
			throws Exception {
		// An origin or destination of zero means the item has no such address, and that side is
		// skipped.
		if (ittVO.asInt("CODENDORIGEM") != 0) {
			EnderecosEspeciais endEspeciais = getEnderecosEspeciais(ittVO.asBigDecimal("CODEMP"));
			int codTarefa = ittVO.asInt("Tarefa.CODTAREFA");

			// An armazenagem task whose destination is the perda address does not update the
			// origin's pending exits. Every other task with an origin does.
			if ((codTarefa != TipoTarefa.ARMAZENAGEM.getCodTarefa())
					|| (ittVO.asInt("CODENDDESTINO") != endEspeciais.getCodEndPerda().intValue())) {
				EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, true);
				atualizaSaidasPendentes(estoquePK, qtdeOrigem, dtRec);
			}
		}

		if (ittVO.asInt("CODENDDESTINO") != 0) {
			EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(ittVO, false);
			atualizaEntradasPendentes(estoquePK, qtdeDestino, dtRec);
		}
	}

	public void atualizaSaidasPendentes(EstoqueEnderecoPK estoquePK, BigDecimal qtdeASomar, Timestamp dtRec)
			throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", estoquePK.getCodProd());
		BigDecimal qtdeASomaVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeASomar, estoquePK.controle, estoquePK.codVol,
				prodVO.asString("CODVOL"));

		// The facade is registered and its JDBC cached before the stock updater is fetched from
		// CacheCenter.
		CacheCenter.registryInstance(dwfEntityFacade);
		CacheCenter.getInstance().putJdbcOnCache(dwfEntityFacade.getJdbcWrapper());

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		atualizador.reset();
		atualizador.setPK(estoquePK);
		atualizador.setSaiPend(qtdeASomar);
		atualizador.setSaiPendVolPad(qtdeASomaVolPad);
		if (dtRec != null) {
			atualizador.setDtRec(dtRec);
		}
		atualizador.adicionarEstoque();

		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public void cancelarSeparacaoWms(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		// Notes that do not use the WMS are left as they are.
		if (!notaUsaWMS(cabVO)) {
			return;
		}

		JdbcWrapper jdbcWrapper = null;
		Collection<?> ite;
		Iterator<?> iteit;

		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			CacheCenter.registryInstance(dwfEntityFacade);
			CacheCenter.getInstance().putJdbcOnCache(jdbcWrapper);


			ite = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", "EXISTS (SELECT 1 FROM TGWSXN SXN WHERE SXN.NUSEPARACAO = this.NUSEPARACAO AND SXN.NUNOTA = ?)", new Object[] { nuNota }));
			iteit = ite.iterator();
			while (iteit.hasNext()) {
				PersistentLocalEntity sepEntity = (PersistentLocalEntity) iteit.next();
				DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();

				BigDecimal nuSeparacao = sepVO.asBigDecimal("NUSEPARACAO");
				int qtdNotasSeparacao = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?",
						new Object[] { nuSeparacao })).size();

				int situacao = sepVO.asInt("SITUACAO");

				// A separation counts as not started if its situation is 0, or if it is 1 with no
				// task still in progress.
				if (situacao == 0 || (situacao == 1 && !existeTarefaEmAndamento(sepVO.asBigDecimal("NUTAREFA")))) {
					cancelarSeparacaoNaoIniciadaWms(nuSeparacao, nuNota, BigDecimal.ZERO);
				} else {
					// Open task items are cancelled only when this note is the only one in the
					// separation.
					if (situacao == 1 && qtdNotasSeparacao == 1) {
						BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

						Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
								"this.NUTAREFA = ? AND this.SITUACAO = 'A'", new Object[] { nuTarefa }));

						Iterator<?> iteItens = itensTarefa.iterator();

						while (iteItens.hasNext()) {
							PersistentLocalEntity ittEntity = (PersistentLocalEntity) iteItens.next();
							DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

							ittVO.setProperty("SITUACAO", "C");

							// Writing the value object back persists the 'C' situation before the
							// next query reads the items again.
							ittEntity.setValueObject((EntityVO) ittVO);
						}

						// This re-reads every item of the task, so stock is reversed using the
						// negated original and destination quantities of each item in 'C'.
						itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",
								new Object[] { nuTarefa }));

						Iterator<?> iteItensCancelados = itensTarefa.iterator();

						while (iteItensCancelados.hasNext()) {
							PersistentLocalEntity ittEntity = (PersistentLocalEntity) iteItensCancelados.next();
							DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();

							if ("C".equals(ittVO.asString("SITUACAO"))) {
								atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG").negate(),
										ittVO.asBigDecimal("QTDDEST").negate(), null);
								cancelaDependencias(ittVO);
							}
						}

						if (!existeTarefaEmAndamento(nuTarefa)) {
							finalizaTarefa(nuTarefa);
						}

						gerarArmazenagemItensSeparados(nuTarefa, nuNota);
						cancelaNotaTGWSXN(nuSeparacao, nuTarefa, nuNota);
					} else {
						// A situation of 3 blocks cancellation while checkout conference runs,
						// unless nuNota is zero.
						if (situacao == 3 && nuNota.intValue() != 0) {
							throw new Exception("Nota/Pedido não pode ser cancelado. Conferência no checkout em andamento, aguarde a conclusão.");
						} else if (situacao < 6 || situacao == 7) {
							BigDecimal nuTarefaArm = armazenaNotaCancelada(nuNota, nuSeparacao);
							geraDependencia(sepVO.asBigDecimal("NUTAREFA"), nuTarefaArm);
							cancelaNotaTGWSXN(sepVO.asBigDecimal("NUSEPARACAO"), nuTarefaArm, nuNota);
						}
					}
				}

				// NUNOTA is cleared on every separation found, whichever branch ran above.
				sepVO.setProperty("NUNOTA", null);
				sepEntity.setValueObject((EntityVO) sepVO);
			}
		} finally {
			CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Retorna verdadeiro caso o endereço seja do tipo multi produto.
	 */
	public boolean ehEnderecoMultiProduto(BigDecimal codEnd) throws Exception {
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);

		return ("S".equals(endVO.asString("MULTIPROD")));
	}

	public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK, EstoqueEnderecoPK estDestPK,
			BigDecimal qtdVolOrig, BigDecimal codUsu) throws Exception {
		return geraTransferenciaEntreEstoques(produtoVO, estOrigPK, estDestPK, qtdVolOrig, codUsu, false);
	}

	public ItemTarefaVO geraTransferenciaEntreEstoques(ProdutoVO produtoVO, EstoqueEnderecoPK estOrigPK,
			EstoqueEnderecoPK estDestPK, BigDecimal qtdVolOrig, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
		TarefaVO tarVO = (TarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa")).wrapInterface(TarefaVO.class);

		Timestamp now = TimeUtils.getNow();

		// Code 5 is TipoTarefa.TRANSFERENCIA.
		tarVO.setCODTAREFA(BigDecimal.valueOf(5));
		tarVO.setCODUSU(codUsu);
		// An atomic transfer is created already finished ("F"). Otherwise it stays open ("A") and
		// only pending quantities are booked.
		tarVO.setSITUACAO(tarefaAtomica ? "F" : "A");
		tarVO.setDTALTER(now);
		tarVO.setDTTAREFA(now);

		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
		// The value object is re-read after creation so NUTAREFA holds the generated key.
		tarVO = (TarefaVO) ((DynamicVO) tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

		BigDecimal qtdVolDest = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(), estDestPK.getCodVol());
		qtdVolDest = qtdVolDest.round(new MathContext(0, RoundingMode.CEILING));

		ItemTarefaVO ittVO = (ItemTarefaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa"))
				.wrapInterface(ItemTarefaVO.class);

		ittVO.setNUTAREFA(tarVO.getNUTAREFA());
		ittVO.setCODEMP(estOrigPK.getCodEmp());
		ittVO.setCODENDORIGEM(estOrigPK.getCodEnd());
		ittVO.setCODENDDESTINO(estDestPK.getCodEnd());
		ittVO.setCODVOLORIG(estOrigPK.getCodVol());
		ittVO.setCODVOLDEST(estDestPK.getCodVol());
		ittVO.setQTDORIG(qtdVolOrig);
		ittVO.setQTDDEST(qtdVolDest);
		ittVO.setCONTROLE(estOrigPK.getControle());
		ittVO.setCODPROD(estOrigPK.getCodProd());
		ittVO.setCODLOCAL(estOrigPK.getCodLocal());
		ittVO.setSITUACAO(tarefaAtomica ? "F" : "A");

		if (tarefaAtomica) {
			ittVO.setCODUSUEXEC(codUsu);
			ittVO.setDHINICIALEXEC(now);
			ittVO.setDHFINALEXEC(now);
		}

		PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);

		ittVO = (ItemTarefaVO) ((DynamicVO) ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

		BigDecimal qtdOrigVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolOrig, estOrigPK.getCodVol(),
				produtoVO.getCODVOL());
		BigDecimal qtdDestVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdVolDest, estDestPK.getCodVol(),
				produtoVO.getCODVOL());

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();

		atualizador.reset();
		atualizador.setPK(estOrigPK);
		// An atomic transfer moves the stock itself. A non-atomic one books a pending exit at the
		// origin and a pending entry at the destination.
		if (tarefaAtomica) {
			atualizador.setEstoque(qtdVolOrig.negate());
			atualizador.setEstVolPad(qtdOrigVolPad.negate());
		} else {
			atualizador.setSaiPend(qtdVolOrig);
			atualizador.setSaiPendVolPad(qtdOrigVolPad);
		}
		atualizador.adicionarEstoque();

		atualizador.reset();
		atualizador.setPK(estDestPK);
		if (tarefaAtomica) {
			atualizador.setEstoque(qtdVolDest);
			atualizador.setEstVolPad(qtdDestVolPad);
		} else {
			atualizador.setEntPend(qtdVolDest);
			atualizador.setEntPendVolPad(qtdDestVolPad);
		}
		atualizador.adicionarEstoque();

		dwfEntityFacade.clearSessionCache("EstoqueEndereco");

		insereTransferenciaWmsEmAberto(tarVO.getNUTAREFA(), codUsu, tarefaAtomica, dwfEntityFacade);

		if (!tarefaAtomica) {
			// Vertical movement is recorded only for open, non-atomic transfers.
			insereMovimentacaoVertical(ittVO);
		}

		return ittVO;
	}

	public EnderecosEspeciais getEnderecosEspeciais(BigDecimal codEmp) throws Exception {
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
		// Unset special addresses come back as zero, not null.
		return new EnderecosEspeciais(
				empVO.asBigDecimalOrZero("CODENDPERDA"),
				empVO.asBigDecimalOrZero("CODENDSOBRA"),
				empVO.asBigDecimalOrZero("CODENDDIVERG"),
				empVO.asBigDecimalOrZero("CODENDAVARIA"),
				empVO.asBigDecimalOrZero("CODENDARMINDEF"));
	}

	/**
	 * Obtem o estoque do produto nas docas de entrada.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle) throws Exception {
		// A null local is passed on to the fuller overloads.
		return getEstoqueDocasEntradaPorProduto(codProd, controle, null);
	}

	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal) throws Exception {
		return getEstoqueDocasEntradaPorProduto(codProd, controle, codLocal, null);
	}

	/**
	 * A null codEmp or codLocal drops that filter, so the sum covers every company or location.
	 * Only TIPO 'P' rows are counted.
	 */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal estDoca = BigDecimal.ZERO;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			NativeSql queEstDocas = new NativeSql(jdbc);
			queEstDocas.appendSql(" SELECT SUM(${user.prefix}F_WMS_GETESTOQUEDOCA(EST.CODPROD, EST.CONTROLE, EST.CODEMP, EST.CODLOCAL)) FROM TGFEST EST ");
			queEstDocas.appendSql(" WHERE EST.CODPROD = :CODPROD ");
			queEstDocas.appendSql(" AND EST.CONTROLE = :CONTROLE ");
			queEstDocas.appendSql(" AND EST.TIPO = 'P' ");
			if (codEmp != null) {
				queEstDocas.appendSql(" AND EST.CODEMP = :CODEMP ");
				queEstDocas.setNamedParameter("CODEMP", codEmp);
			}
			if (codLocal != null) {
				queEstDocas.appendSql(" AND EST.CODLOCAL = :CODLOCAL ");
			}
			// This must run before executeQuery, because the placeholder is part of the SQL text.
			// Dialect 1 qualifies the function with the connection user name plus a dot. Every
			// other dialect calls it unqualified.
			if (jdbc.getDialect() == 1) {
				StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".",
						queEstDocas.getSqlBuf(), true);
			} else {
				StringUtils.replaceString("${user.prefix}", "",
						queEstDocas.getSqlBuf(), true);
			}

			ResultSet rset = null;
			try {
				queEstDocas.setNamedParameter("CODPROD", codProd);
				queEstDocas.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
				if (codLocal != null) {
					queEstDocas.setNamedParameter("CODLOCAL", codLocal);
				}
				rset = queEstDocas.executeQuery();
				if (rset.next()) {
					// SUM over no matching rows gives NULL, which becomes zero here.
					estDoca = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return estDoca;
	}

	private boolean utilizaMovVertical(BigDecimal codEmp) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String usaMovVertical = StringUtils.getEmptyAsNull(empresaVO.asString("USAMOVVERTWMS"));
			if (usaMovVertical != null) {
				return usaMovVertical.equals("S");
			}
		}
		return paramUsaMovimentacaoVertical;
	}

	public static BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = (BigDecimal) empresaVO.asBigDecimal("WMSCODENDGAR");
			if (wmsCodEndGar != null) return wmsCodEndGar;
		}
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.garantia"));
	}

	private BigDecimal getWmsEnderecoGarantia(BigDecimal codEmp) throws Exception {
		/* Define que número da empresa 0 (zero) retorna o valor do parâmetro */
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			BigDecimal wmsCodEndGar = (BigDecimal) empresaVO.asBigDecimal("WMSCODENDGAR");
			// Unlike the static overload, this one accepts only positive company values. Anything
			// else falls back to paramCodEndGarantia.
			if (wmsCodEndGar != null && wmsCodEndGar.intValue() > 0) return wmsCodEndGar;
		}
		return paramCodEndGarantia;
	}

	public boolean validaDisponibilidadeEnderecosMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(codEmp);
		if (!utilizaMovVertical) {
			/* Sem movimentação vertical não há o que validar, então retorna TRUE */
			return true;
		}
		/*
		 * Valida configuração dos endereços de origem e destino, ambas configurações têm que estar válidas:
		 * 1-Valida endereço origem
		 */
		DynamicVO endOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndOrigem);
		// Both addresses are checked before any availability test, so a misconfigured address
		// throws even when the other one would fail.
		validaConfiguracaoMovimentacaoVertical(endOrigemVO, jdbc);
		/*
		 * 2-Valida endereço destino
		 */
		DynamicVO endDestinoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndDestino);
		validaConfiguracaoMovimentacaoVertical(endDestinoVO, jdbc);

		/*
		 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
		 */
		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);

		/*
		 * >Validando disponibilidade de endereços de origem<
		 */
		if (mv.codEndPrefOrig.intValue() != 0) {
			BigDecimal codEndMovVertOrig = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			if (codEndMovVertOrig.intValue() == 0) return false;
		}
		/*
		 * >Validando disponibilidade para endereço de destino<
		 */
		if (mv.codEndPrefDest.intValue() != 0) {
			BigDecimal codEndMovVertDest = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			if (codEndMovVertDest.intValue() == 0) return false;
		}
		return true;
	}

	private boolean estaInativo(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[] { codEnd });
		// True only when ATIVO is false.
		if (!endVO.asBoolean("ATIVO")) {
			return true;
		}
		return false;
	}

	private void validaConfiguracaoMovimentacaoVertical(DynamicVO endVO, JdbcWrapper jdbc) throws Exception {
		if (endVO.asBoolean("CONEXAOENTRADA") || endVO.asBoolean("CONEXAOSAIDA")) {
			ResultSet rset = null;
			try {
				NativeSql queTGWDCA = new NativeSql(jdbc);
				queTGWDCA.appendSql(" SELECT 1 FROM TGWDCA WHERE CODEND = :CODEND ");
				queTGWDCA.setNamedParameter("CODEND", endVO.asBigDecimal("CODEND"));
				rset = queTGWDCA.executeQuery();
				// An address with a row in TGWDCA needs no connection addresses. Every other
				// address that has an entry or exit connection must have both a preferred and a
				// secondary connection address, or an exception is thrown.
				if (rset.next()) {
					return;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}

			BigDecimal codEndPref = endVO.asBigDecimalOrZero("CODENDPREF");
			BigDecimal codEndSec = endVO.asBigDecimalOrZero("CODENDSEC");
			if (codEndPref.intValue() == 0 || codEndSec.intValue() == 0) {
				throw new Exception("O endereço '" + endVO.asInt("CODEND") + " - " + endVO.asString("DESCREND") + "' está configurado para ter conexão mas não tem o endereço de conexão principal e/ou secundário informados.");
			}
		}
	}

	private DadosMovimentacaoVertical buscaDadosMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd) throws Exception {
		DadosMovimentacaoVertical mv = new DadosMovimentacaoVertical();
		NativeSql queBuscaEndereco = CacheCenter.getInstance().getSQLFromCache("queBuscaEndereco.sql");
		if (queBuscaEndereco == null) {
			queBuscaEndereco = new NativeSql(CacheCenter.getJdbc());
			queBuscaEndereco.loadSql(WmsHelper.class, "queBuscaEndereco.sql");
			queBuscaEndereco.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queBuscaendereco.sql", queBuscaEndereco);
		}
		BigDecimal codEndPrefOrig = BigDecimal.ZERO;
		BigDecimal codEndSecOrig = BigDecimal.ZERO;
		/*
		 * >Buscando dados endereçamento de origem<
		 */
		queBuscaEndereco.setNamedParameter("CODEND", codEndOrigem);
		queBuscaEndereco.setNamedParameter("CODPROD", codProd);
		ResultSet rset = queBuscaEndereco.executeQuery();
		/*
		 * Seta endereço de passagem principal e secundário se tiver habilitada saída
		 */
		if (rset.next()) {
			// For the origin only the exit connection counts, and for the destination only the
			// entry connection. When there is no row, or the flag is off, the flag stays false and
			// both codes stay zero.
			mv.conexaoSaidaOrigem = "S".equals(rset.getString("CONEXAOSAIDA"));
			if (mv.conexaoSaidaOrigem) {
				codEndPrefOrig = rset.getBigDecimal("CODENDPREF");
				codEndSecOrig = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefOrig = BigDecimal.ZERO;
				codEndSecOrig = BigDecimal.ZERO;
			}
		}
		rset.close();
		/*
		 * >Buscando dados endereçamento de destino<
		 */
		queBuscaEndereco.setNamedParameter("CODEND", codEndDestino);
		rset = queBuscaEndereco.executeQuery();
		BigDecimal codEndPrefDest = BigDecimal.ZERO;
		BigDecimal codEndSecDest = BigDecimal.ZERO;
		/*
		 * Seta endereço de passagem principal e secundário se tiver habilitada entrada
		 */
		if (rset.next()) {
			mv.conexaoEntradaDestino = "S".equals(rset.getString("CONEXAOENTRADA"));
			if (mv.conexaoEntradaDestino) {
				codEndPrefDest = rset.getBigDecimal("CODENDPREF");
				codEndSecDest = rset.getBigDecimal("CODENDSEC");
			} else {
				codEndPrefDest = BigDecimal.ZERO;
				codEndSecDest = BigDecimal.ZERO;
			}
		}
		rset.close();

		// Nulls become zero so callers can safely call intValue() on every code.
		mv.codEndPrefOrig = BigDecimalUtil.getValueOrZero(codEndPrefOrig);
		mv.codEndPrefDest = BigDecimalUtil.getValueOrZero(codEndPrefDest);
		mv.codEndSecOrig = BigDecimalUtil.getValueOrZero(codEndSecOrig);
		mv.codEndSecDest = BigDecimalUtil.getValueOrZero(codEndSecDest);
		return mv;
	}

	public DynamicVO buscaEnderecoMovimentacaoVertical(BigDecimal codEndOrigem, BigDecimal codEndDestino, BigDecimal codProd, BigDecimal codEmp) throws Exception {
		/*
		 * Se a empresa não utiliza movimentação vertical então retorna nulo
		 */
		DynamicVO enderecoVO = null;
		if (utilizaMovVertical(codEmp)) {
			/*
			 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
			 */
			DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, codProd);
			/*
			 * Apenas efetua liberação do endereço se o endereço de destino exige fazer endereçamento via movimentações verticais.
			 */
			if (mv.conexaoEntradaDestino) {
				BigDecimal codEndMovVertical = null;
				ResultSet rset = null;
				boolean existeEstoque = false;
				try {
					NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
					// CODPROD <> excludes the product being moved, so only pending or current
					// stock of another product blocks the preferred address. A NULL sum reads as 0
					// and does not block it.
					queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
					queEstoqueEndereco.appendSql(" FROM TGWEST ");
					queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND AND CODPROD <> :CODPROD");
					queEstoqueEndereco.setNamedParameter("CODEND", mv.codEndPrefDest);
					queEstoqueEndereco.setNamedParameter("CODPROD", codProd);
					rset = queEstoqueEndereco.executeQuery();
					if (rset.next()) {
						if (rset.getDouble("ESTATUAL") > 0) {
							existeEstoque = true;
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
				//Se já existe estoque de outro produto no endereço principal ou o destino principal está desativado então o secundário será usado
				if (existeEstoque || estaInativo(mv.codEndPrefDest, dwfEntityFacade)) {
					if (mv.codEndSecDest.intValue() != 0) {
						codEndMovVertical = buscaEndMovVertSec(mv.codEndSecDest);
					}
				} else {
					codEndMovVertical = mv.codEndPrefDest;
				}
				codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);
				enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEndMovVertical);
			}
		}
		return enderecoVO;
	}

	public void insereMovimentacaoVertical(DynamicVO ittOriginalVO) throws Exception {
		boolean utilizaMovVertical = utilizaMovVertical(ittOriginalVO.asBigDecimalOrZero("CODEMP"));
		if (!utilizaMovVertical) {
			return;
		}
		DynamicVO ittPassagemVO = null;
		BigDecimal codEndOrigem = (BigDecimal) ittOriginalVO.asBigDecimal("CODENDORIGEM");
		BigDecimal codEndDestino = (BigDecimal) ittOriginalVO.asBigDecimal("CODENDDESTINO");
		// Captured before any redirect, because atualizaItemTarefaOrigemMovVertical replaces
		// QTDDEST and CODVOLDEST on this same VO.
		BigDecimal qtdDestino = (BigDecimal) ittOriginalVO.asBigDecimal("QTDDEST");
		String codVolDest = (String) ittOriginalVO.asString("CODVOLDEST");
		/*
		 * Busca as configurações de endereço principal e secundário dos endereços de origem e destino:
		 */
		DadosMovimentacaoVertical mv = buscaDadosMovimentacaoVertical(codEndOrigem, codEndDestino, ittOriginalVO.asBigDecimal("CODPROD"));

		/*
		 * Caso não exista conexão de saída na origem nem conexão de entrada no destino não prossegue
		 */
		if (!mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) return;

		/*
		 * Dependências atuais da tarefa original que serão passadas para as tarefas de passagem
		 */
		Collection<PersistentLocalEntity> dependenciasTarefaOriginal = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TarefaDependente", "this.NUTAREFA = ? and this.SEQUENCIA = ?", new Object[] { ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA") }));
		/*
		 * Somente a origem tem conexão de saída: a passagem pelo endereço de conexão da origem passa a ser um novo passo
		 */
		if (mv.conexaoSaidaOrigem && !mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			/*
			 * Redireciona a tarefa original para o endereço de passagem, atualizando as entradas pendentes
			 */
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			/*
			 * Insere nova tarefa com endereço de destino real
			 */
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);
			// QTDDEST on the original was already overwritten with QTDORIG by the redirect above,
			// so this dependency carries the origin quantity, not qtdDestino.
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			// Items that depended on the original now depend on the final leg, which is the one
			// that reaches the real destination.
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);
			/*
			 * Somente o destino tem conexão de entrada: a passagem pelo endereço de conexão do destino passa a ser um novo passo
			 */
		} else if (!mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVertical = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVertical);
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndDestino, qtdDestino, codVolDest);
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemVO);
			/*
			 * Origem com conexão de saída e destino com conexão de entrada: são criados dois passos de passagem
			 */
		} else if (mv.conexaoSaidaOrigem && mv.conexaoEntradaDestino) {
			BigDecimal codEndMovVerticalSaida = getCodEndMovVertical(codEndOrigem, mv.codEndPrefOrig, mv.codEndSecOrig);
			BigDecimal codEndMovVerticalEntrada = getCodEndMovVertical(codEndDestino, mv.codEndPrefDest, mv.codEndSecDest);
			atualizaItemTarefaOrigemMovVertical(ittOriginalVO, codEndMovVerticalSaida);
			// When both ends have connections, the middle leg uses the original's QTDDEST and
			// CODVOLDEST after the redirect, which are the origin quantity and volume. Only the
			// last leg gets qtdDestino and codVolDest.
			ittPassagemVO = insereItemTarefaMovimentacaoVertical(ittOriginalVO, codEndMovVerticalEntrada, ittOriginalVO.asBigDecimal("QTDDEST"), ittOriginalVO.asString("CODVOLDEST"));
			insereDependencia(ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("NUTAREFA"), ittOriginalVO.asBigDecimal("SEQUENCIA"), ittOriginalVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			DynamicVO ittPassagemEntradaVO = insereItemTarefaMovimentacaoVertical(ittPassagemVO, codEndDestino, qtdDestino, codVolDest);
			insereDependencia(ittPassagemEntradaVO.asBigDecimal("NUTAREFA"), ittPassagemEntradaVO.asBigDecimal("SEQUENCIA"), ittPassagemVO.asBigDecimal("NUTAREFA"), ittPassagemVO.asBigDecimal("SEQUENCIA"), ittPassagemVO.asBigDecimal("QTDDEST"), dwfEntityFacade);
			moveDependenciasParaTarefa(dependenciasTarefaOriginal, ittPassagemEntradaVO);
		}
	}

	private void moveDependenciasParaTarefa(Collection<PersistentLocalEntity> dependencias, DynamicVO novaIttPrioritariaVO) throws Exception {
		for (PersistentLocalEntity tdpEntity : dependencias) {
			DynamicVO tdpVO = (DynamicVO) tdpEntity.getValueObject();
			// The row is cloned before removal so its values survive. The primary key and
			// references are cleared so that createEntity inserts a new row keyed to the new item.
			DynamicVO novaTdpVO = (DynamicVO) tdpVO.buildClone();
			novaTdpVO.setPrimaryKey(null);
			novaTdpVO.clearReferences();

			tdpEntity.remove();
			novaTdpVO.setProperty("NUTAREFA", novaIttPrioritariaVO.asBigDecimal("NUTAREFA"));
			novaTdpVO.setProperty("SEQUENCIA", novaIttPrioritariaVO.asBigDecimal("SEQUENCIA"));
			dwfEntityFacade.createEntity("TarefaDependente", (EntityVO) novaTdpVO);
		}
	}

	private void atualizaItemTarefaOrigemMovVertical(DynamicVO itemTarefaOrigemVO, BigDecimal codEndMovVertical) throws Exception {
		EstoqueEnderecoPK estoquePK;
		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		// Pending entries are removed at the old destination before CODENDDESTINO changes, then
		// added at the new one. For example, with QTDDEST 10 and QTDORIG 12, the old address gets
		// -10 and the connection address gets +12. Building the key after the property changes
		// would post both amounts to the same address.
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST").multiply(BigDecimal.valueOf(-1L)), null);
		itemTarefaOrigemVO.setProperty("CODENDDESTINO", codEndMovVertical);
		// The leg to the connection address carries the goods in origin units, so destination
		// quantity and volume are reset from the origin fields.
		itemTarefaOrigemVO.setProperty("QTDDEST", itemTarefaOrigemVO.asBigDecimal("QTDORIG"));
		itemTarefaOrigemVO.setProperty("CODVOLDEST", itemTarefaOrigemVO.asString("CODVOLORIG"));
		PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { itemTarefaOrigemVO.asBigDecimal("NUTAREFA"), itemTarefaOrigemVO.asBigDecimal("SEQUENCIA") });
		ittEntity.setValueObject((EntityVO) itemTarefaOrigemVO);
		estoquePK = EstoqueEnderecoPK.montaPorEndDestino(itemTarefaOrigemVO);
		atualizaEntradasPendentes(estoquePK, itemTarefaOrigemVO.asBigDecimal("QTDDEST"), null);
	}

	private static class DadosMovimentacaoVertical {
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;
		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;
		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;
	}

	public Pair buscaTarefaParaSomarRessuprimento(DynamicVO itemTarefa) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			sql = new NativeSql(jdbc);
			sql.loadSql(WmsHelper.class, "queBuscaItemTarefaMesmoOrigemDestino.sql");

			sql.setNamedParameter("CODEMP", itemTarefa.asBigDecimal("CODEMP"));
			sql.setNamedParameter("CODLOCAL", itemTarefa.asBigDecimal("CODLOCAL"));
			sql.setNamedParameter("CODPROD", itemTarefa.asBigDecimal("CODPROD"));
			// CONTROLE is trimmed before binding, so values that differ only in trimmed characters
			// match the same row.
			sql.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemTarefa.asString("CONTROLE")));
			sql.setNamedParameter("CODORIGEM", itemTarefa.asBigDecimal("CODENDORIGEM"));
			sql.setNamedParameter("CODDESTINO", itemTarefa.asBigDecimal("CODENDDESTINO"));
			sql.setNamedParameter("CODVOLORIG", itemTarefa.asString("CODVOLORIG"));
			sql.setNamedParameter("CODVOLDEST", itemTarefa.asString("CODVOLDEST"));

			rset = sql.executeQuery();

			// Only the first row is used; null means no task with the same origin and destination
			// exists.
			if (!rset.next()) {
				return null;
			}

			return new Pair(rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private DynamicVO insereItemTarefaMovimentacaoVertical(DynamicVO itemTarefaAnteriorVO,
			BigDecimal codEndDestino, BigDecimal qtdDestino, String codVolDestino) throws Exception {
		DynamicVO ittPassagemVO = null;
		
		// procura uma tarefa que faz uma movimentação igual
		DynamicVO ittVerifica = (DynamicVO) itemTarefaAnteriorVO.buildClone();
		ittVerifica.setProperty("CODENDORIGEM", itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
		ittVerifica.setProperty("CODENDDESTINO", codEndDestino);
		ittVerifica.setProperty("CODVOLDEST", codVolDestino);
		Pair tarefaSomaRessuprimento = buscaTarefaParaSomarRessuprimento(ittVerifica);

		if (tarefaSomaRessuprimento != null) {
			// atualiza a tarefa encontrada
			PersistentLocalEntity ittEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa",
					new Object[] {(BigDecimal) tarefaSomaRessuprimento.getFirst(),
							(BigDecimal) tarefaSomaRessuprimento.getSecond()}
					);

			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();

			// Merge into the existing task: origin and standard-unit quantities grow by the
			// previous item's amounts, and destination grows by qtdDestino.
			ittPassagemVO.setProperty("QTDORIG", ittPassagemVO.asBigDecimal("QTDORIG").add(
					itemTarefaAnteriorVO.asBigDecimal("QTDORIG")));
			ittPassagemVO.setProperty("QTDDEST", ittPassagemVO.asBigDecimal("QTDDEST").add(
					qtdDestino));
			ittPassagemVO.setProperty("QTDVOLPAD", ittPassagemVO.asBigDecimal("QTDVOLPAD").add(
					itemTarefaAnteriorVO.asBigDecimal("QTDVOLPAD")));

			ittEntity.setValueObject((EntityVO) ittPassagemVO);

			// The stock update gets only the quantities added by this call, not the merged totals,
			// so stock that is already reserved for the task is not counted twice.
			atualizaEstoqueTarefa(ittPassagemVO, itemTarefaAnteriorVO.asBigDecimal("QTDORIG"),
					qtdDestino, null);
		} else {
			ittPassagemVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
	
			ittPassagemVO = (DynamicVO) itemTarefaAnteriorVO.buildClone();
	
			// Clearing the key and SEQUENCIA makes createEntity insert a new item instead of
			// reusing the cloned item's identity.
			ittPassagemVO.setPrimaryKey(null);
	
			ittPassagemVO.setProperty("SEQUENCIA", null);
			// The new leg starts where the previous item ends, so its origin quantity and volume
			// are that item's destination values.
			ittPassagemVO.setProperty("CODENDORIGEM",
					itemTarefaAnteriorVO.asBigDecimal("CODENDDESTINO"));
			ittPassagemVO.setProperty("QTDORIG",
					itemTarefaAnteriorVO.asBigDecimal("QTDDEST"));
			ittPassagemVO.setProperty("CODVOLORIG",
					itemTarefaAnteriorVO.asString("CODVOLDEST"));
	
			ittPassagemVO.setProperty("CODENDDESTINO", codEndDestino);
			ittPassagemVO.setProperty("QTDDEST", qtdDestino);
			ittPassagemVO.setProperty("CODVOLDEST", codVolDestino);
	
			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa",
					(EntityVO) ittPassagemVO);
			// Re-read after creation so the returned VO carries the values assigned on insert,
			// such as SEQUENCIA.
			ittPassagemVO = (DynamicVO) ittEntity.getValueObject();
	
			atualizaEstoqueTarefa(ittPassagemVO, ittPassagemVO.asBigDecimal("QTDORIG"), qtdDestino, null);
		}

		return ittPassagemVO;
	}

	public void inserirEstoqueEndereco(EstoqueEnderecoPK pk, BigDecimal saidasPend, BigDecimal entradasPend,
			BigDecimal estoque, Timestamp dtRec) throws Exception {
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"Produto", pk.getCodProd());

		/*
		 * Se as unidades da linha que esta sendo incluida for diferente da
		 * unidade padrao do produto, precisa converter para a unidade padrao,
		 * caso contrario o estoque esta errado.
		 */
		BigDecimal estoqueVolPad = BigDecimal.ZERO;
		// A zero quantity skips conversion and stays ZERO in the standard unit.
		if (estoque.doubleValue() != 0) {
			estoqueVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, estoque, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}

		BigDecimal saidasPendVolPad = BigDecimal.ZERO;
		if (saidasPend.doubleValue() != 0) {
			saidasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, saidasPend, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}
		
		BigDecimal entradasPendVolPad = BigDecimal.ZERO;
		if (entradasPend.doubleValue() != 0) {
			entradasPendVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(
					prodVO, entradasPend, pk.getControle(), pk.getCodVol(),
					prodVO.asString("CODVOL"));
		}

		AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
		// The updater comes from a shared cache, so it is reset first; otherwise values left by an
		// earlier caller would be applied again.
		atualizador.reset();
		atualizador.setEstoque(estoque);
		atualizador.setSaiPend(saidasPend);
		atualizador.setEntPend(entradasPend);
		atualizador.setEstVolPad(estoqueVolPad);
		atualizador.setSaiPendVolPad(saidasPendVolPad);
		atualizador.setEntPendVolPad(entradasPendVolPad);
		atualizador.setDtRec(dtRec);
		atualizador.setPK(pk);
		atualizador.adicionarEstoque();

		// Clear cached EstoqueEndereco entities so later reads in this session see the stock just
		// added.
		dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	}

	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(EstoqueEnderecoVO estoqueVO, BigDecimal codUsu) throws Exception {
		ProdutoVO produtoVO = (ProdutoVO) ((DynamicVO)estoqueVO.getProduto()).wrapInterface(ProdutoVO.class);
		EnderecoArmazenagemVO enderecoVO = (EnderecoArmazenagemVO) ((DynamicVO)estoqueVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

		// This entry point passes no damage recovery, no required quantity and false for the last
		// flag.
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO,
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, false, null, false);
	}

	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO,
			EstoqueEnderecoVO estoqueVO, EnderecoArmazenagemVO enderecoVO, String controle,
			BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer) throws Exception {
		return reabastecerPelosPulmoes(produtoVO, estoqueVO, enderecoVO,
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()), codUsu, recuperacaoAvaria,
				qtdNecessAbastecer, true);
	}

	private void removeForaDoPeriodoExpedicao(Collection<EstoqueEnderecoVO> enderecos,
			ProdutoVO produtoVO) throws Exception {
		EstoqueEnderecoVO estVO;

		Iterator<EstoqueEnderecoVO> ite = enderecos.iterator();
		// Removal goes through the iterator so the collection can be changed while it is being
		// walked; the collection must support remove.
		while (ite.hasNext()) {
			estVO = (EstoqueEnderecoVO) ite.next();
			if (!dentroLimiteExpedicao(estVO.asTimestamp("DTVAL"), produtoVO)) {
				ite.remove();
			}
		}
	}

	/**
	 * Refills a picking location from reserve locations, building the replenishment
	 * task and its items, then persisting them and updating the pending stock.
	 */
 	public Collection<ItemTarefaVO> reabastecerPelosPulmoes(ProdutoVO produtoVO, EstoqueEnderecoVO estReceptorVO, EnderecoArmazenagemVO enderecoVO, String controle, BigDecimal codUsu, boolean recuperacaoAvaria, BigDecimal qtdNecessAbastecer, boolean checarNecessidadeReabastecimento) throws Exception
	{
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		Collection<ItemTarefaVO> itensTarefasReabastecimento = new ArrayList<>();

		// Only active picking addresses that accept the product are refilled. Any other address
		// returns an empty collection and nothing is persisted.
		if(!"S".equals(enderecoVO.getATIVO()) || !"S".equals(enderecoVO.getPICKING()) || !"N".equals(enderecoVO.getPROIBIRPRODUTO()))
			return itensTarefasReabastecimento;

		// Damage recovery always proceeds. A normal call skips the threshold check only when the
		// caller passes checarNecessidadeReabastecimento as false.
		if(!recuperacaoAvaria && checarNecessidadeReabastecimento && !necessitaReabastecimento(estReceptorVO, paramReabastecerEstMinZero))
			return itensTarefasReabastecimento;

		BigDecimal qtdNecessAbastecerVolPad = BigDecimal.ZERO;
		// In recovery the requested quantity is in the receiver's unit, so it is converted to the
		// product's standard unit. Otherwise it is taken as already standard.
		if (recuperacaoAvaria && !produtoVO.getCODVOL().equals(estReceptorVO.getCODVOL())) {
			qtdNecessAbastecerVolPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdNecessAbastecer, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
		} else {
			qtdNecessAbastecerVolPad = qtdNecessAbastecer;
		}

		String maiorUnidadeVolume = buscaMaiorUnidadeVolume(produtoVO);
		// A product with no larger alternative unit falls back to the receiver's own unit.
		maiorUnidadeVolume = maiorUnidadeVolume == null ? estReceptorVO.getCODVOL() : maiorUnidadeVolume;
		
		EstoqueEnderecoPK estPK = EstoqueEnderecoPK.montaPorEstoque(estReceptorVO);
		BigDecimal codEndGarantia = getWmsEnderecoGarantia(enderecoVO.getCODEMP());

		try
		{
			ProdutoEnderecoVO tgwExpReceptorVO = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estReceptorVO.getCODEND(), estReceptorVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);

			BigDecimal estoqueVolPad;
			BigDecimal estoqueVolPadOrig;
			BigDecimal estMaxVolPad = null;

			if (recuperacaoAvaria) {
				// Recovery raises the ceiling to at least current stock plus the need. For
				// example, stock 8, need 10 and configured max 12 give a max of 18, so the loops
				// can plan past the configured maximum.
				estMaxVolPad =  qtdNecessAbastecerVolPad.add(estReceptorVO.getESTOQUEVOLPAD()).max(tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD"));
			} else {
				estMaxVolPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD");
			}

			Collection<ItemTarefaVO> itensTarefasEmTransito = getTarefasEmTransito(estPK);

			BigDecimal qtdSaidasEmTransito = BigDecimal.ZERO;

			for(Iterator<ItemTarefaVO> ite = itensTarefasEmTransito.iterator(); ite.hasNext();)
			{
				ItemTarefaVO itemTarefaVO = ite.next();
				qtdSaidasEmTransito = qtdSaidasEmTransito.add(itemTarefaVO.getQTDORIG());
			}

			// Quantities already leaving the receiver in open tasks are deducted, so they are not
			// counted as stock on hand.
			estoqueVolPad = estReceptorVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdSaidasEmTransito);
			// The starting value is kept so that estoqueVolPad minus estoqueVolPadOrig always
			// equals the quantity already planned in this call.
			estoqueVolPadOrig = estoqueVolPad;

			TarefaVO tarefaVO = (TarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa", TarefaVO.class);
			tarefaVO.setSITUACAO("A");

			// Reabastecimento por Divergencia CODTAREFA 15
			if(recuperacaoAvaria)
			{
				tarefaVO.setCODTAREFA(BigDecimal.valueOf(15));
								
				BigDecimal paramPrioridadeReabastecimento = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.prioridade.tarefas.reabastecimento.recuperacao.divergencia"));
				// A zero or missing parameter keeps the default priority of the new task.
				if(paramPrioridadeReabastecimento.intValue() != 0) {
					tarefaVO.setPRIORIDADE(paramPrioridadeReabastecimento);
				}
			}
			else
				tarefaVO.setCODTAREFA(BigDecimal.valueOf(4));

			// A positive SHELFLIFE sends the product through the expiry-ordered branch below.
			boolean usaDtVal = produtoVO.asInt("SHELFLIFE") > 0;
			
			boolean ehPickingIntermediario = "S".equals(((DynamicVO)estReceptorVO.getEnderecoArmazenagem()).asString("PICKINGINTERMEDIARIO"));
			
			int estrategiaOrdenacao = MGECoreParameter.getParameterAsInt("com.tipo.estrategia.reabastecimento.corretivo");

			// This branch gathers sources in every alternative unit. The else branch moves whole
			// largest units only.
			if (usaDtVal || paramPriorizaPickingReabastecimento)
			{
				Collection<?> unidadesProduto = buscaUnidades(produtoVO.getCODPROD(), dwfEntityFacade);

				List<EstoqueEnderecoVO> estoquesDisponiveis = new ArrayList<>();
				Map<String, List<EstoqueEnderecoVO>> estoquesDisponiveisPorVolume = new HashMap<>();

				StringBuffer estSql = new StringBuffer();
				estSql.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
				estSql.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");	
				estSql.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
				estSql.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
				estSql.append("this.CODPROD = ? AND ");
				estSql.append("this.CONTROLE = ? AND ");
				// A source qualifies only if it can be fragmented and has at least 1 free after
				// pending outflows.
				estSql.append("(this.ESTOQUE - this.SAIDASPEND >= 1 AND EnderecoArmazenagem->FRAGMENTAEST = 'S') AND ");
				estSql.append("this.CODVOL = ? AND ");
				estSql.append("this.CODEMP = ? AND ");
				// The company's damage, divergence, loss and surplus addresses are never used as
				// sources.
				estSql.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
				
				// In this branch the controlled-stock filter applies only to recovery into an
				// intermediate picking. The other two queries apply it to every intermediate
				// picking.
				if (recuperacaoAvaria && ehPickingIntermediario) {
					estSql.append(" AND ").append(getFiltroEstoqueControlado());
				}
								
				// A zero guarantee address means none is configured, so no address is excluded.
				if (codEndGarantia.intValue() != 0) {
					estSql.append(" AND this.CODEND <> ").append(codEndGarantia);
				}
				
				boolean temUNPad = false;
					
				String s = estSql.toString();
				// The null at index 2 is the CODVOL placeholder. It is filled for each unit in the
				// loop below.
				FinderWrapper fw = new FinderWrapper("EstoqueEndereco", s, new Object[]{ produtoVO.getCODPROD(), controle, null, enderecoVO.getCODEMP()});
				
				if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
					fw.setOrderBy("ESTOQUEVOLPAD");
				
				for (Iterator<?> ite2 = unidadesProduto.iterator(); ite2.hasNext();)
				{
					VolumeAlternativoVO voaVO = (VolumeAlternativoVO) ite2.next();

					temUNPad = temUNPad || produtoVO.asString("CODVOL").equals(voaVO.getCODVOL());
					// The same finder is reused, with only its unit parameter replaced before each
					// query.
					fw.getValues()[2] = voaVO.getCODVOL();

					Collection<EstoqueEnderecoVO> ests = dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class);
					
					if( !estoquesDisponiveisPorVolume.containsKey(voaVO.getCODVOL())){
						estoquesDisponiveisPorVolume.put(voaVO.getCODVOL(), new ArrayList<EstoqueEnderecoVO>());
					}
					
					estoquesDisponiveisPorVolume.get(voaVO.getCODVOL()).addAll(ests);

				}

				// HashMap order is not defined, so the combined list has no set order across units
				// unless the expiry sort below runs.
				for (Iterator<Map.Entry<String, List<EstoqueEnderecoVO>>> ite = estoquesDisponiveisPorVolume.entrySet().iterator(); ite.hasNext();)
				{
					Map.Entry<String, List<EstoqueEnderecoVO>> ests = ite.next();
					estoquesDisponiveis.addAll(ests.getValue());
				}
				
				if(usaDtVal)
				{
					// When the standard unit is not among the alternative units, its stock is
					// queried as well. This happens only on the expiry path.
					if (!temUNPad) {
						fw.getValues()[2] = produtoVO.getCODVOL();					
						estoquesDisponiveis.addAll(dwfEntityFacade.findByDynamicFinderAsVO(fw, EstoqueEnderecoVO.class));
					}
					
					this.removeForaDoPeriodoExpedicao(estoquesDisponiveis, produtoVO);
					// Out-of-window sources are dropped before sorting, so expiry order is
					// computed on eligible stock only.
					Collections.sort(estoquesDisponiveis, fefoCompare);
				}
				
				Map estoquePorCodEnd = new HashMap();
				BigDecimal qtdReabastecerUnPad = BigDecimal.ZERO;
				
				// The loop runs while stock plus pending entries stays within the max and the max
				// is nonzero. With paramReabastecerEstMinZero off, a normal refill also needs a
				// nonzero minimum that is still at or above stock plus pending entries. With it
				// on, a zero minimum is accepted.
				while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue() <= estMaxVolPad.doubleValue()
						&& estMaxVolPad.doubleValue() != 0
						&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0)
								&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
						(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
				{
					// Stays true when no source yields an item in this pass, which ends the outer
					// loop.
					boolean semEstoque = true;

					for (Iterator<EstoqueEnderecoVO> ite2 = estoquesDisponiveis.iterator(); ite2.hasNext();)
					{
						EstoqueEnderecoVO estCedenteVO = ite2.next();

						// The key joins address and unit. It accumulates what this call has
						// already reserved from each source, because database pendings are only
						// written after planning.
						String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
						if(!estoquePorCodEnd.containsKey(chaveEst))
							estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

						EnderecoArmazenagemVO endCedenteVO = (EnderecoArmazenagemVO) ((DynamicVO) estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

						
						if (recuperacaoAvaria) {
							// Recovery asks for the need minus what is already planned. A normal
							// refill asks for max minus stock plus pending entries. For example,
							// max 50, stock 20 and pending 5 give 25.
							qtdReabastecerUnPad = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
						} else {
							qtdReabastecerUnPad = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
						}
							
						
						if(qtdReabastecerUnPad.doubleValue() <= 0)
						{
							//caso a quantidade a reabastecer seja <= a zero, quer dizer que o estoque do receptor ja atingiu o limite estoque maximo permitido.
							//nesse caso nem continuaremos verificando os cedentes.
							continue;
						}
						
						if (!isEnderecoValido(endCedenteVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
							continue;

						if (!"S".equals(endCedenteVO.getEXPEDICAO()))
							continue;

						try
						{
							ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
	
							BigDecimal qtdeDisponivel = BigDecimal.ZERO;
								
							if (recuperacaoAvaria) {
								// Free stock is the source's stock minus this call's reservations
								// and its pending outflows. A normal refill also leaves the
								// source's own minimum in place.
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							} else {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							}
	
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
								
							if(recuperacaoAvaria){
								// In recovery a smaller need is raised to the lesser of the free
								// stock and the room left under the max. For example, need 5, free
								// 20 and room 30 plan 20.
								if(qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										qtdReabastecerUnPad = qtdeDisponivel;
									}else{
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
							}
							
							// The planned amount never exceeds the source's free stock before
							// rounding.
							if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue()){
								qtdReabastecerUnPad = qtdeDisponivel;
							}
							
							// Converting to the source unit and rounding up makes the item move
							// whole source units. With a source unit of 12 and a need of 10, one
							// unit moves, which is 12 in the standard unit.
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO,qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);
														
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
							// The planned quantity is recomputed from the rounded count, so
							// reservations and stock progress use what is actually moved.
							qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), produtoVO.getCODVOL());
							
							// Rule as written: with paramReabastecerEstMinZero on, the source is
							// skipped when the take would leave it below its minimum. With it off,
							// it is also skipped when its minimum is zero.
							if( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||  
									!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue())))
									&&
									(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(qtdReabastecerUnPad)).doubleValue()))
									)
										continue;
	
							ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
							itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
							itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
							itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
							itemTarVO.setCODPROD(produtoVO.getCODPROD());
							itemTarVO.setQTDORIG(qtdeVolEstoque);
							itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
							itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
							itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
							itemTarVO.setSITUACAO("A");
							itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
							itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
							itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
	
							itensTarefasReabastecimento.add(itemTarVO);
							semEstoque = false;
							estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
						}
						catch (FinderException e)  
						{
							BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst))).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
							
							if(recuperacaoAvaria){
								if(qtdReabastecerUnPad.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										qtdReabastecerUnPad = qtdeDisponivel;
									}else{
										qtdReabastecerUnPad = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < qtdReabastecerUnPad.doubleValue()){
								qtdReabastecerUnPad = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, qtdReabastecerUnPad, produtoVO.getCODVOL(), estCedenteVO.getCODVOL());
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_UP);						
							
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
							qtdReabastecerUnPad = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), produtoVO.getCODVOL());
							
							ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
							itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
							itemTarVO.setCODENDORIGEM(endCedenteVO.getCODEND());
							itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
							itemTarVO.setCODPROD(produtoVO.getCODPROD());
							itemTarVO.setQTDORIG(qtdeVolEstoque);
							itemTarVO.setCODVOLORIG(estCedenteVO.getCODVOL());
							itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estCedenteVO.getCODVOL(), estReceptorVO.getCODVOL()));
							itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
							itemTarVO.setSITUACAO("A");
							itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
							itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
							itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));

							itensTarefasReabastecimento.add(itemTarVO);
							semEstoque = false;
							estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(qtdReabastecerUnPad));
						}

						// Only the first usable source gives an item in each pass. The outer loop
						// then rechecks its limits and scans the list again from the top.
						break;
					}

					// Stops when no source contributed or nothing was planned. Otherwise
					// estoqueVolPad would not advance and the loop would not end.
					if (semEstoque || BigDecimalUtil.getValueOrZero(qtdReabastecerUnPad).doubleValue() == 0)
						break;

					// Advancing the simulated receiver stock is what lets the while condition
					// eventually fail.
					estoqueVolPad = estoqueVolPad.add(qtdReabastecerUnPad);
				}
			}
			else
			{
				// This is the size of one largest unit in standard units. For example, a box of 12
				// gives 12, and every item in this branch moves exactly one box.
				BigDecimal quantidadeVolumePadrao = BigDecimalUtil.getValueOrZero(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL()));
				
				// When the largest unit is the standard unit, this branch plans nothing and the
				// fallback below handles the refill.
				if(maiorUnidadeVolume != null && !maiorUnidadeVolume.equals(produtoVO.getCODVOL())){
					Map estoquePorCodEnd = new HashMap();
					StringBuffer buf = new StringBuffer();	
					buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
					buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
					buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
					buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
					buf.append("this.CODPROD = ? AND ");
					buf.append("this.CONTROLE = ? AND ");
					buf.append("this.CODEMP = ? AND ");
					// A fragmentable source needs at least one largest unit free. A
					// non-fragmentable one must hold exactly one.
					buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
					buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
					
					if (ehPickingIntermediario) {
						buf.append(" AND ").append(getFiltroEstoqueControlado());
					}
						
					if (codEndGarantia.intValue() != 0) {
						buf.append(" AND this.CODEND <> ").append(codEndGarantia);
					}
															
					boolean semEstoque;
					
					// Adding one unit to the check keeps a whole box from pushing the receiver
					// past its max.
					while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() 
							&& estMaxVolPad.doubleValue() != 0
							&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0 )
									&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
									(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
					{
						// The query runs again on each pass. Only estoquePorCodEnd reflects what
						// earlier passes of this call took, since pendings are not yet written.
						FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao});
						
						if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
							estFinder.setOrderBy("ESTOQUEVOLPAD");
	
						Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);

						semEstoque = true;
	
						for (Iterator ite2 = ests.iterator(); ite2.hasNext();)
						{
							EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO)ite2.next();
	
							String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
							if(!estoquePorCodEnd.containsKey(chaveEst))
								estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));
	
							EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO)((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);
	
							if (!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
								continue;
							
							if (!"S".equals(endVO.getEXPEDICAO()))
								continue;
	
							// Only sources stored in the largest unit can give a whole box.
							if (!maiorUnidadeVolume.equals(estCedenteVO.getCODVOL()))
								continue;
	
							// A source is skipped once this call's reservations leave it less than
							// one box.
							if (quantidadeVolumePadrao.compareTo(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract((BigDecimal) estoquePorCodEnd.get(chaveEst))) > 0)
								continue;
	
							try
							{
								ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
	
								if( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||	
										!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao )).doubleValue())))
										&&
										(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeVolumePadrao )).doubleValue()))
										)
											continue;
	
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
								itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
	
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
							}
							catch (FinderException e)
							{
								ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
								itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
								itemTarVO.setCODENDORIGEM(endVO.getCODEND());
								itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
								itemTarVO.setCODPROD(produtoVO.getCODPROD());
								itemTarVO.setQTDORIG(BigDecimal.valueOf(1));
								itemTarVO.setCODVOLORIG(maiorUnidadeVolume);
								itemTarVO.setQTDDEST(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, estReceptorVO.getCODVOL()));
								itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
								itemTarVO.setSITUACAO("A");
								itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
								itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
								itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
	
								itensTarefasReabastecimento.add(itemTarVO);
								semEstoque = false;
								estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), maiorUnidadeVolume, produtoVO.getCODVOL())));
							}
	
							break;
						}
	
						if (semEstoque || BigDecimalUtil.getValueOrZero(quantidadeVolumePadrao).doubleValue() == 0)
							break;
	
						estoqueVolPad = estoqueVolPad.add(quantidadeVolumePadrao);
					}
				}
			}

			// This fallback runs only for products without shelf life and only when the earlier
			// branch planned nothing. Its sources are restricted to the receiver's unit.
			if (!usaDtVal && itensTarefasReabastecimento.isEmpty())
			{
				Map estoquePorCodEnd = new HashMap();
				// This is one receiver unit expressed in standard units. The loop check below adds
				// it so the refill never overshoots the max.
				BigDecimal quantidadeVolumePadrao = converteQuantidadePorUnidadeVolume(produtoVO, BigDecimal.valueOf(1), estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
				BigDecimal quantidadeAReabastecer = BigDecimal.ZERO;
				
				StringBuffer buf = new StringBuffer();
				buf.append("EnderecoArmazenagem->ATIVO = 'S' AND ");
				buf.append("EnderecoArmazenagem->BLOQUEADO = 'N' AND ");
				buf.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
				buf.append("(EnderecoArmazenagem->PICKING = 'N' OR (EnderecoArmazenagem->PICKING = 'S' AND EnderecoArmazenagem->FLOWRACK = 'S')) AND ");
				buf.append("this.CODPROD = ? AND ");
				buf.append("this.CONTROLE = ? AND ");
				buf.append("this.CODEMP = ? AND ");
				buf.append("((this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD >= ? AND EnderecoArmazenagem->FRAGMENTAEST = 'S') OR (this.ESTOQUEVOLPAD - this.SAIDPENDVOLPAD = ?)) AND ");
				buf.append("this.CODVOL = ? AND ");
				buf.append("NOT EXISTS (SELECT 1 FROM TGFEMP EMP WHERE this.CODEND IN(EMP.CODENDAVARIA, EMP.CODENDDIVERG, EMP.CODENDPERDA, EMP.CODENDSOBRA)) ");
				
				if (ehPickingIntermediario) {
					buf.append(" AND ").append(getFiltroEstoqueControlado());
				}
				
				if (codEndGarantia.intValue() != 0) {
					buf.append(" AND this.CODEND <> ").append(codEndGarantia);
				}
				
				while (estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).add(quantidadeVolumePadrao).doubleValue() <= estMaxVolPad.doubleValue() 
						&& estMaxVolPad.doubleValue() != 0
						&& ((!paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") != 0 )
								&& (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())) || 
								(paramReabastecerEstMinZero && (recuperacaoAvaria || tgwExpReceptorVO.asDouble("ESTMINVOLPAD") >= estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")).doubleValue())))) 
				{
					FinderWrapper estFinder = new FinderWrapper("EstoqueEndereco", buf.toString(), new Object[]{ produtoVO.getCODPROD(), controle, enderecoVO.getCODEMP(), quantidadeVolumePadrao, quantidadeVolumePadrao, estReceptorVO.getCODVOL()});

					if(estrategiaOrdenacao == 1) // ordena pela quantidade em estoque
						estFinder.setOrderBy("ESTOQUEVOLPAD");

					Collection ests = dwfEntityFacade.findByDynamicFinderAsVO(estFinder, EstoqueEnderecoVO.class);
					
					// FIFO order is applied unless the ordering parameter already sorts by stock
					// quantity.
					if( estrategiaOrdenacao != 1)
						Collections.sort( (List) ests, estFIFOCompare);

					boolean semEstoque = true;

					for (Iterator ite2 = ests.iterator(); ite2.hasNext();)
					{
						EstoqueEnderecoVO estCedenteVO = (EstoqueEnderecoVO)ite2.next();

						String chaveEst = estCedenteVO.getCODEND() + estCedenteVO.asString("CODVOL");
						if(!estoquePorCodEnd.containsKey(chaveEst))
							estoquePorCodEnd.put(chaveEst, BigDecimal.valueOf(0));

						EnderecoArmazenagemVO endVO = (EnderecoArmazenagemVO)((DynamicVO)estCedenteVO.getEnderecoArmazenagem()).wrapInterface(EnderecoArmazenagemVO.class);

						
						if (recuperacaoAvaria) {
							quantidadeAReabastecer = qtdNecessAbastecerVolPad.subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
						} else {
							quantidadeAReabastecer = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.add(estReceptorVO.asBigDecimalOrZero("ENTRPENDVOLPAD")));
						}

						if(quantidadeAReabastecer.doubleValue() <= 0)
						{
							//caso a quantidade a reabastecer seja <= a zero, quer dizer que o estoque do receptor ja atingiu o limite estoque maximo permitido.
							//nesse caso nem continuaremos verificando os cedentes.
							continue;
						}
												
						if (!isEnderecoValido(endVO, estReceptorVO.getCODEMP(), dwfEntityFacade))
							continue;

						if (!"S".equals(endVO.getEXPEDICAO()))
							continue;

						try
						{
							ProdutoEnderecoVO prodEndVO2 = (ProdutoEnderecoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ProdutoEndereco", new Object[] { estCedenteVO.getCODEND(), produtoVO.getCODPROD(), controle }, ProdutoEnderecoVO.class);
									
							BigDecimal qtdeDisponivel = BigDecimal.ZERO;
							
							if (recuperacaoAvaria) {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							} else {
								qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst)))
										.subtract(prodEndVO2.asBigDecimalOrZero("ESTMINVOLPAD")).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							}

							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
								
							if(recuperacaoAvaria){
								if(quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										quantidadeAReabastecer = qtdeDisponivel;
									}else{
										quantidadeAReabastecer = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()){
								quantidadeAReabastecer = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
							
							// Rounding down keeps the move within both need and free stock. For
							// example, 25 standard units with a receiver unit of 12 give 2 units,
							// which is 24 standard units.
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);
							
							quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
							
							// A source is skipped when rounding leaves zero whole units or when
							// the minimum rule above rejects it.
							if(qtdeVolEstoque.doubleValue() == 0 || ( (paramReabastecerEstMinZero || (prodEndVO2.asDouble("ESTMINVOLPAD") == 0 ||	
									!(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue())))
									&&
									(!paramReabastecerEstMinZero || !(prodEndVO2.asDouble("ESTMINVOLPAD") <= BigDecimalUtil.getValueOrZero(estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(quantidadeAReabastecer)).doubleValue()))
									))
										continue;
							
							ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
							itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
							itemTarVO.setCODENDORIGEM(endVO.getCODEND());
							itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
							itemTarVO.setCODPROD(produtoVO.getCODPROD());
							itemTarVO.setQTDORIG(qtdeVolEstoque);
							itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
							// Source and destination share the receiver's unit, so the origin and
							// destination quantities are equal.
							itemTarVO.setQTDDEST(qtdeVolEstoque);
							itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
							itemTarVO.setSITUACAO("A");
							itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
							itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
							itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));
						
							itensTarefasReabastecimento.add(itemTarVO);
							semEstoque = false;
							estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
						}
						catch (FinderException e)
						{
							BigDecimal qtdeDisponivel = estCedenteVO.asBigDecimalOrZero("ESTOQUEVOLPAD").subtract(((BigDecimal) estoquePorCodEnd.get(chaveEst))).subtract(estCedenteVO.asBigDecimalOrZero("SAIDPENDVOLPAD"));
							
							if(qtdeDisponivel.doubleValue() <= 0)
								continue;
							
							if(recuperacaoAvaria){
								if(quantidadeAReabastecer.doubleValue() < qtdeDisponivel.doubleValue()){
									BigDecimal qtdMaxima = tgwExpReceptorVO.asBigDecimalOrZero("ESTMAXVOLPAD").subtract(estoqueVolPad.subtract(estoqueVolPadOrig));
		
									if (qtdeDisponivel.doubleValue() < qtdMaxima.doubleValue()){
										quantidadeAReabastecer = qtdeDisponivel;
									}else{
										quantidadeAReabastecer = qtdMaxima;
									}
								}
							}
							
							if(qtdeDisponivel.doubleValue() < quantidadeAReabastecer.doubleValue()){
								quantidadeAReabastecer = qtdeDisponivel;
							}
							
							BigDecimal qtdeVolEstoque = converteQuantidadePorUnidadeVolume(produtoVO, quantidadeAReabastecer, produtoVO.getCODVOL(), estReceptorVO.getCODVOL());
							
							qtdeVolEstoque = qtdeVolEstoque.setScale(0, BigDecimal.ROUND_DOWN);
														
							quantidadeAReabastecer = converteQuantidadePorUnidadeVolume(produtoVO, qtdeVolEstoque, estReceptorVO.getCODVOL(), produtoVO.getCODVOL());
							
							if(qtdeVolEstoque.doubleValue() == 0)
								continue;
							
							ItemTarefaVO itemTarVO = (ItemTarefaVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa", ItemTarefaVO.class);
							itemTarVO.setNUTAREFA(tarefaVO.getNUTAREFA());
							itemTarVO.setCODENDORIGEM(endVO.getCODEND());
							itemTarVO.setCODENDDESTINO(tgwExpReceptorVO.getCODEND());
							itemTarVO.setCODPROD(produtoVO.getCODPROD());
							itemTarVO.setQTDORIG(qtdeVolEstoque);
							itemTarVO.setCODVOLORIG(estReceptorVO.getCODVOL());
							itemTarVO.setQTDDEST(qtdeVolEstoque);
							itemTarVO.setCODVOLDEST(estReceptorVO.getCODVOL());
							itemTarVO.setSITUACAO("A");
							itemTarVO.setCODEMP(estCedenteVO.getCODEMP());
							itemTarVO.setCODLOCAL(estCedenteVO.getCODLOCAL());
							itemTarVO.setCONTROLE(ComercialUtils.trimControleEstoque(estCedenteVO.getCONTROLE()));

							itensTarefasReabastecimento.add(itemTarVO);
							semEstoque = false;
							estoquePorCodEnd.put(chaveEst, ((BigDecimal) estoquePorCodEnd.get(chaveEst)).add(quantidadeAReabastecer));
						}

						break;
					}

					if (semEstoque || BigDecimalUtil.getValueOrZero(quantidadeAReabastecer).doubleValue() == 0)
						break;

					estoqueVolPad = estoqueVolPad.add(quantidadeAReabastecer);
				}
			}

			BigDecimal nuTarefa = null;
			
			// The task header is created only when at least one item was planned, and its NUTAREFA
			// comes from the created entity.
			if (!itensTarefasReabastecimento.isEmpty())
			{
				Timestamp dtNow = new Timestamp(System.currentTimeMillis());
				tarefaVO.setCODUSU(codUsu);
				tarefaVO.setDTTAREFA(dtNow);
				tarefaVO.setDTALTER(dtNow);
				
				PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarefaVO);
				nuTarefa = ((DynamicVO)tarEntity.getValueObject()).asBigDecimal("NUTAREFA");
			}
			
			WmsHelper helper = new WmsHelper(codUsu);
			AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
			
			for(Iterator<?> ite2 = itensTarefasReabastecimento.iterator(); ite2.hasNext();)
			{
				ItemTarefaVO ittVO = (ItemTarefaVO) ite2.next();
				// NUTAREFA is set here because the header's number exists only after creation.
				// With no items, this loop does not run.
				ittVO.setProperty("NUTAREFA", nuTarefa);
	
				atualizador.reset();
				// A pending outflow is recorded on the source in the item's unit and in standard
				// units.
				atualizador.setPK(EstoqueEnderecoPK.montaPorEndOrigem(ittVO));
				atualizador.setSaiPend(ittVO.getQTDORIG());
				atualizador.setSaiPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDORIG(), ittVO.getCODVOLORIG(),produtoVO.getCODVOL() ));
				atualizador.adicionarEstoque();
	
				atualizador.reset();
				// A pending inflow is recorded on the receiver in the same two forms.
				atualizador.setPK(EstoqueEnderecoPK.montaPorEndDestino(ittVO));
				atualizador.setEntPend(ittVO.getQTDDEST());
				atualizador.setEntPendVolPad(converteQuantidadePorUnidadeVolume(produtoVO, ittVO.getQTDDEST(), ittVO.getCODVOLDEST(),produtoVO.getCODVOL()));
				atualizador.adicionarEstoque();
	
				// The session cache is cleared so later reads of EstoqueEndereco see the pendings
				// just written.
				dwfEntityFacade.clearSessionCache("EstoqueEndereco");
	
				PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
				// The vertical movement uses the VO read back from the created entity rather than
				// the in-memory one.
				ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);
	
				helper.insereMovimentacaoVertical(ittVO);
			}

			return itensTarefasReabastecimento;
		}
		catch (FinderException e)
		{
		}

		// A FinderException, such as when the receiver has no ProdutoEndereco record, ends here.
		// It is not rethrown, and the items gathered so far are returned.
		return itensTarefasReabastecimento;
	}

	public void registraTarefaCriada(DynamicVO ittVO, Timestamp dtRec) throws Exception {
		// The origin address gets a pending output of QTDORIG and the destination a pending input
		// of QTDDEST. Each side uses its own quantity column, so both addresses are updated even
		// when the two values differ.
		EstoqueEnderecoPK origPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);
		atualizaSaidasPendentes(origPK, ittVO.asBigDecimal("QTDORIG"), dtRec);

		EstoqueEnderecoPK destPK = EstoqueEnderecoPK.montaPorEndDestino(ittVO);
		atualizaEntradasPendentes(destPK, ittVO.asBigDecimal("QTDDEST"), dtRec);
	}

	/**
	 * Valida a possibilidade de cancelamento de uma nota que usa WMS.
	 * 
	 * Para notas de compra: Verifica se há recebimentos pendentes ou em andamento.
	 * Para notas de venda: Verifica se há separações pendentes ou em andamento.
	 * 
	 * @param nuNota Número único da nota
	 * @return boolean indicando se o cancelamento é permitido
	 * @throws Exception
	 */
	public boolean validaCancelamentoWMS(final BigDecimal nuNota, boolean validarProcessosEmAndamento) throws Exception {
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

		// Notes that do not use WMS can always be cancelled.
		if (notaUsaWMS(cabVO) == false)
			return true;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Valida se é uma nota de venda
			if ("B".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				// Consulta se existem itens de separação pendentes ou em andamento
				final NativeSql queSeparacao = new NativeSql(jdbc);
				queSeparacao.loadSql(WmsHelper.class, "queSeparacoes.sql");
				queSeparacao.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetSep = queSeparacao.executeQuery();

				while (rsetSep.next()) {
					// The undefined-checkout and open-conference checks below throw even when
					// validarProcessosEmAndamento is false. The caller cannot opt out of them.
					if (paramSeparacaoPorAreaConferencia && rsetSep.getInt("NUNOTA") != 0
							&& existeTarefaCheckoutIndefinidoEmAndamento(rsetSep.getBigDecimal("NUTAREFA"), rsetSep.getBigDecimal("CODEMPOC")))
						throw new Exception("Para a nota com nro. \u00fanico " + nuNota + " da separa\u00e7\u00e3o " + rsetSep.getInt("NUSEPARACAO") + ": h\u00e1 tarefas no WMS com checkout indefinido em andamento neste momento. Aguarde finaliza\u00e7\u00e3o.");

					// A conference in status 4 or lower blocks cancellation with an error, not a
					// false return.
					if (rsetSep.getInt("NUCONFERENCIA") != 0 && rsetSep.getInt("SITUACAO") <= 4)
						throw new Exception("Para a nota com nro. \u00fanico " + nuNota + " da separa\u00e7\u00e3o " + rsetSep.getInt("NUSEPARACAO") + ": h\u00e1 confer\u00eancia no WMS em andamento neste momento. Aguarde finaliza\u00e7\u00e3o.");

					// Status above 1, or status 1 with a started task, counts as in progress. The
					// first such row ends the method with false, so later rows are never checked.
					if ((rsetSep.getInt("SITUACAO") > 1 || (rsetSep.getInt("SITUACAO") == 1 && existeTarefaIniciada(rsetSep.getBigDecimal("NUTAREFA")))) && validarProcessosEmAndamento)
						return false;
				}
			}

			// Valida se é uma nota de compra
			if (validarProcessosEmAndamento && "E".equals(cabVO.asString("TipoOperacao.TIPATUALWMS"))) {
				// Consulta se existem itens de recebimento pendentes ou em andamento
				final NativeSql queRecebimentos = new NativeSql(jdbc);
				queRecebimentos.loadSql(WmsHelper.class, "queRecebimentos.sql");
				queRecebimentos.setNamedParameter("NUNOTA", nuNota);
				ResultSet rsetRec = queRecebimentos.executeQuery();

				while (rsetRec.next()) {
					// For receipts, the threshold is 4. Status above 4 always blocks; status
					// exactly 4 blocks only while its task is in progress.
					if ((rsetRec.getInt("SITUACAO") > 4 || (rsetRec.getInt("SITUACAO") == 4 && existeTarefaEmAndamento(rsetRec.getBigDecimal("NUTAREFA"))))) {
						return false;
					}
				}
			}
		} finally {
			// Runs on every exit path, including the early false returns and thrown exceptions.
			JdbcWrapper.closeSession(jdbc);
		}

		return true;
	}

	/**
	 * Builds new storage items for task items still in status 'E', grouped by CODPROD and
	 * CONTROLE. An empty task yields an empty list.
	 */
	private List<DynamicVO> armazenaItensEmAndamento(BigDecimal nuTarefa) throws Exception {
		final FinderWrapper finder = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'", new Object[] { nuTarefa });
		finder.setOrderBy("this.CODPROD, this.CONTROLE");
		final Collection<DynamicVO> itensTarefasEmAndamento = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		final Iterator<DynamicVO> ite = itensTarefasEmAndamento.iterator();
		while (ite.hasNext()) {
			final DynamicVO ittVO = ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			// Converts QTDORIG from the item's CODVOLORIG unit to the product's standard unit
			// CODVOL before it is stored as qtdeArmazenarVolPad.
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(ittVO.asDymamicVO("Produto"), qtdeArmazenar, ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")), ittVO.asString("CODVOLORIG"), ittVO.asString("Produto.CODVOL"));

			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			// The address the item was moved to becomes the origin of the new storage.
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			// Unlike armazenaItensSeparados, storage here is restricted to this single location,
			// built from the item's CODENDORIGEM, and to the volumes that address accepts.
			final ArmazenagemWmsHelper.LocalArmazenagemProduto localArmazenagem = new ArmazenagemWmsHelper.LocalArmazenagemProduto(ittVO.asBigDecimal("CODPROD"), ittVO.asBigDecimal("CODENDORIGEM"),
					qtdeArmazenarVolPad);
			localArmazenagem.addVolumesPermitidos(armazenagemHelper.buscarUnidadesValidasEndereco(localArmazenagem));

			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem(Arrays.asList(localArmazenagem)));
		}
		return itensTarefasGerados;
	}

	private List<DynamicVO> armazenaItensSeparados(BigDecimal nuTarefa) throws Exception {
		// Takes every item not in status 'C' or 'E', so in-progress items are left to
		// armazenaItensEmAndamento.
		final FinderWrapper finderTarefas = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO NOT IN ('C','E')", new Object[] { nuTarefa });
		finderTarefas.setOrderBy("this.CODPROD, this.CONTROLE");
		final Collection<DynamicVO> itensTarefasSeparadas = dwfEntityFacade.findByDynamicFinderAsVO(finderTarefas);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		final Iterator<DynamicVO> ite = itensTarefasSeparadas.iterator();
		while (ite.hasNext()) {
			final DynamicVO ittVO = ite.next();

			BigDecimal qtdeArmazenar = ittVO.asBigDecimal("QTDORIG");
			BigDecimal qtdeArmazenarVolPad = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(ittVO.asDymamicVO("Produto"), qtdeArmazenar, ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")), ittVO.asString("CODVOLORIG"), ittVO.asString("Produto.CODVOL"));

			BigDecimal codEmp = ittVO.asBigDecimal("CODEMP");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(ittVO.asBigDecimal("CODENDDESTINO"));
			produtoArmazenar.setCodVol(ittVO.asString("CODVOLDEST"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			produtoArmazenar.setCodLocal(ittVO.asBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(ittVO.asBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(ittVO.asString("CODVOLCOMPRA"));
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE")));
			produtoArmazenar.setIdPalete(ittVO.asBigDecimal("IDPALETE"));

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}
		return itensTarefasGerados;
	}

	private BigDecimal armazenaNotaCancelada(BigDecimal nuNota, BigDecimal nuSeparacao) throws Exception {
		final NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
		queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
		queItensSeparacao.setNamedParameter("NUNOTA", nuNota);
		queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);
		queItensSeparacao.setNamedParameter("SEQNOTA", BigDecimal.ZERO);

		final ResultSet rsetItens = queItensSeparacao.executeQuery();

		final DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);

		// Goods return to storage from wherever the separation delivered them: the dock or the
		// conference-area address.
		final BigDecimal CodEndOrigem = buscaDestinoSeparacao(sepVO);

		final List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();
		// Midnight of the current day, used as the receipt date of every generated item.
		final Timestamp dtHoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		while (rsetItens.next()) {
			// QTDE is used as is, with no unit conversion, unlike the item-based methods that
			// convert QTDORIG.
			BigDecimal qtdeArmazenarVolPad = rsetItens.getBigDecimal("QTDE");

			BigDecimal codEmp = rsetItens.getBigDecimal("CODEMPWMS");

			ArmazenagemWmsHelper.ProdutoArmazenar produtoArmazenar = new ArmazenagemWmsHelper.ProdutoArmazenar();
			produtoArmazenar.setQtdeArmazenarVolPad(qtdeArmazenarVolPad);
			produtoArmazenar.setCodEndOrigem(CodEndOrigem);
			produtoArmazenar.setCodVol(rsetItens.getString("CODVOL"));
			produtoArmazenar.setCodEmp(codEmp);
			produtoArmazenar.setCodEndPai(getCodEndPai(codEmp));
			produtoArmazenar.setCodLocal(rsetItens.getBigDecimal("CODLOCAL"));
			produtoArmazenar.setCodProd(rsetItens.getBigDecimal("CODPROD"));
			produtoArmazenar.setCodVolCompra(null);
			produtoArmazenar.setControle(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
			produtoArmazenar.setIdPalete(null);
			produtoArmazenar.setDtRecebimento(dtHoje);

			final ArmazenagemWmsHelper armazenagemHelper = new ArmazenagemWmsHelper(produtoArmazenar);
			itensTarefasGerados.addAll(armazenagemHelper.gerarArmazenagem());
		}

		// The task is inserted only after all items were generated, so a failure in
		// gerarArmazenagem leaves no task. With no rows, a task is still created with no items.
		final PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
		final DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
		final BigDecimal nuTarefa = tarVO.asBigDecimal("NUTAREFA");

		insereItensTarefa(TipoTarefa.ARMAZENAGEM, nuTarefa, itensTarefasGerados);

		return nuTarefa;
	}

	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO) throws Exception {
		return buscaDestinoSeparacao(sepVO, null);
	}

	/**
	 * Returns CODENDDOCA when the conference-area parameter is off, the separation has no note, or
	 * its conference has DESTFINAL = 'S'. Otherwise it returns the destination of a task item that
	 * is not the undefined-checkout address. sequenciaTarefa, when given, limits the search to
	 * that sequence.
	 */
	public BigDecimal buscaDestinoSeparacao(DynamicVO sepVO, BigDecimal sequenciaTarefa) throws Exception {
		BigDecimal codEndOrigem = BigDecimal.ZERO;
		if (paramSeparacaoPorAreaConferencia && sepVO.asInt("NUNOTA") != 0) {
			boolean destFinal = false;
			if (sepVO.asBigDecimalOrZero("NUCONFERENCIA").intValue() != 0) {
				final DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConferenciaCega", sepVO.asBigDecimal("NUCONFERENCIA"));
				destFinal = "S".equals(conVO.asString("DESTFINAL")); // Destino final ao invés da área de conferência.
			}

			final BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");

			if (destFinal == false) {
				BigDecimal codEndCheckOutIndefinido = getEnderecoCheckoutIndefinido(sepVO.asBigDecimal("CODEMPOC"), dwfEntityFacade);
				Collection<DynamicVO> itensTarefas = null;
				if (sequenciaTarefa != null) {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SEQUENCIA = ? AND this.CODENDDESTINO <> ?  ", new Object[] { nuTarefa, sequenciaTarefa, codEndCheckOutIndefinido }));
				} else {
					itensTarefas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO <> ?  ", new Object[] { nuTarefa, codEndCheckOutIndefinido }));
				}
				// No item outside the undefined-checkout address means no destination can be
				// chosen, so this fails instead of returning zero.
				if (itensTarefas.isEmpty())
					throw new Exception("A tarefa '" + nuTarefa + "' n\u00e3o foi encontrada para a separa\u00e7\u00e3o '" + sepVO.asBigDecimal("NUSEPARACAO") + "'.");
				// Takes the first item the finder returns. No order is set, so with several
				// matches any one may be used.
				final DynamicVO ittVO = itensTarefas.iterator().next();
				codEndOrigem = ittVO.asBigDecimal("CODENDDESTINO");
			} else {
				codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
			}
		} else {
			codEndOrigem = sepVO.asBigDecimal("CODENDDOCA");
		}
		return codEndOrigem;
	}

	/**
	 * Follows vertical-movement connections. Origin connected and destination not connected: the
	 * row's CODENDDESTINO is the answer. Both connected: it recurses into the item named by the
	 * row's NUTAREFA and SEQUENCIA. No row, or any other case: the item's own CODENDDESTINO.
	 */
	public static BigDecimal getEnderecoFinalTarefa(DynamicVO ittVO) throws Exception {
		NativeSql queInfoMovVerticalTarefa = CacheCenter.getInstance().getSQLFromCache("queInfoMovVerticalTarefa.sql");

		// The statement is cached once and reused. Parameters are set again on every call, so no
		// value is carried over between calls.
		if (queInfoMovVerticalTarefa == null) {
			queInfoMovVerticalTarefa = new NativeSql(CacheCenter.getJdbc());
			queInfoMovVerticalTarefa.setReuseStatements(true);
			queInfoMovVerticalTarefa.loadSql(WmsHelper.class, "queInfoMovVerticalTarefa.sql");
			CacheCenter.getInstance().putSQLOnCache("queInfoMovVerticalTarefa.sql", queInfoMovVerticalTarefa);
		}

		queInfoMovVerticalTarefa.setNamedParameter("NUTAREFA", ittVO.asBigDecimal("NUTAREFA"));
		queInfoMovVerticalTarefa.setNamedParameter("SEQUENCIA", ittVO.asBigDecimal("SEQUENCIA"));

		ResultSet rset = null;
		try {
			rset = queInfoMovVerticalTarefa.executeQuery();
			if (rset.next()) {
				if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && !"S".equals(rset.getString("CONEXAO_DESTINO"))) {
					return rset.getBigDecimal("CODENDDESTINO");
				} else if ("S".equals(rset.getString("CONEXAO_ORIGEM")) && "S".equals(rset.getString("CONEXAO_DESTINO"))) {
					DynamicVO ittConexaoVO = (DynamicVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[] { rset.getBigDecimal("NUTAREFA"), rset.getBigDecimal("SEQUENCIA") });
					return getEnderecoFinalTarefa(ittConexaoVO);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return ittVO.asBigDecimal("CODENDDESTINO");
	}

	/**
	 * A company value counts only when above zero. Otherwise the global parameter is used, and an
	 * unset parameter yields zero, never null.
	 */
	public static BigDecimal getEnderecoCheckoutIndefinido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final BigDecimal wmsCodEndGar = empresaVO.asBigDecimalOrZero("ENDECKTINDEF");
			if (wmsCodEndGar.intValue() > 0) {
				return wmsCodEndGar;
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("wms.endereco.checkout.indefinido"));
	}

	/**
	 * Any non-null company value wins, including zero. The global fallback is returned without a
	 * null default.
	 */
	public static BigDecimal imprimirEtiquetasVolume(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final BigDecimal impEtiqVol = empresaVO.asBigDecimal("IMPETQVOL");
			if (impEtiqVol != null) {
				return impEtiqVol;
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return (BigDecimal) MGECoreParameter.getParameter("wms.impressao.etiquetas.volume");
	}

	/**
	 * Once the company field is set, any value other than "S" means false. Only a null field falls
	 * back to the global parameter.
	 */
	public static boolean imprimirEtiquetaVolConf(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String impEtiqVol = empresaVO.asString("IMPETIQVOLCONF");
			if (impEtiqVol != null) {
				return impEtiqVol.equals("S");
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.volumes.conferencia");
	}

	/**
	 * No global parameter here: a null or zero codEmp, or an unset field, gives false.
	 */
	public static boolean utilizaExplosaoLote(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String utilizaExplosaoLote = empresaVO.asString("UTILIZAEXPLOTE");
			if (utilizaExplosaoLote != null) {
				return utilizaExplosaoLote.equals("S");
			}
		}

		return false;
	}

	/**
	 * As with utilizaExplosaoLote, there is no global fallback. Anything but "S" on the company
	 * gives false.
	 */
	public static boolean usaInformacaoAdicionalConferenciaPedido(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String usaInfoAdicional = empresaVO.asString("USAINFOADCONFPED");
			if (usaInfoAdicional != null) {
				return usaInfoAdicional.equals("S");
			}
		}

		return false;
	}

	/**
	 * A company field that is set decides alone. The global parameter applies only when codEmp is
	 * null or zero, or the field is null.
	 */
	public static boolean usaImpressaoEtiquetaPalete(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Primeiro tentamos buscar das configurações da própria empresa:
		if (codEmp != null && codEmp.intValue() != 0) {
			final DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			final String usaEtiquetaPalete = empresaVO.asString("WMSUSAETIQPAL");
			if (usaEtiquetaPalete != null) {
				return usaEtiquetaPalete.equals("S");
			}
		}

		// Se ainda não foi encontrado, tentamos buscar da configuração geral:
		return MGECoreParameter.getParameterAsBoolean("wms.usa.etiqueta.palete");
	}

	public static boolean utilizaRegistroVolumeFaturamento(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// A non-null company column overrides the global parameter, and any value but "S" means
		// false. A null or zero codEmp, or a null column, falls back to the parameter.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String usaRegVolFat = empresaVO.asString("WMSUSAREGVOLFAT");
			if (usaRegVolFat != null) {
				return usaRegVolFat.equals("S");
			}
		}
		
		return MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento");
	}

	public static boolean imprimirEtiquetaSepOc(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// Same precedence as above: the company column wins, and otherwise the global parameter
		// decides.
		if (codEmp != null && codEmp.intValue() != 0) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			String impEtiqSepOc = empresaVO.asString("IMPETIQSEPOC");
			if (impEtiqSepOc != null) {
				return impEtiqSepOc.equals("S");
			}
		}
		
		return MGECoreParameter.getParameterAsBoolean("wms.imprime.etiqueta.separacao.oc");
	}

	// Returns the first secondary address under the given parent that can be used, or zero if none.
	private BigDecimal buscaEndMovVertSec(BigDecimal codEndPai) throws Exception {
		BigDecimal codEnd = BigDecimal.ZERO;
		String fileName = "queEndSec.sql";
		// The query is cached by file name, so the MULTPRO section is removed only when it is
		// first built. Whatever paramUtilizaMultProdutoConexao held at that moment decides the SQL
		// for every later call.
		NativeSql queEndSec = CacheCenter.getInstance().getSQLFromCache(fileName);
		if (queEndSec == null) {
			queEndSec = new NativeSql(CacheCenter.getJdbc());
			queEndSec.loadSql(WmsHelper.class, fileName);
			if (paramUtilizaMultProdutoConexao) {
				queEndSec.removeSQLComment("MULTPRO");
			}
			queEndSec.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache(fileName, queEndSec);
		}
		queEndSec.setNamedParameter("CODENDPAI", codEndPai);
		ResultSet rset = queEndSec.executeQuery();
		while (rset.next()) {
			// With the multi-product flag set, the first row is taken even if it holds stock.
			// Otherwise it keeps scanning for the first address without stock.
			if (paramUtilizaMultProdutoConexao || !existeEstoqueEndereco(rset.getBigDecimal("CODEND"))) {
				codEnd = rset.getBigDecimal("CODEND");
				break;
			}
		}
		return codEnd;
	}

    public void cancelaDependencias(DynamicVO ittVO) throws Exception {
    	processaCancelamentoDependencia(ittVO);
    }

    private void processaCancelamentoDependenciasSepMae(BigDecimal nuTarefaMae) throws Exception {
    	Collection<DynamicVO> itensTarefaMae = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[]{ nuTarefaMae }));
        for (DynamicVO itemTarefaMaeVO : itensTarefaMae) {
        	processaCancelamentoDependencia(itemTarefaMaeVO);
		}
    }

    private void processaCancelamentoDependencia(DynamicVO ittVO) throws Exception, PersistenceException,
            RemoveException {
        Collection<PersistentLocalEntity> reabastecimentos = getTarefasReabastecimentoPendentes(
                ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA"));
        for (PersistentLocalEntity reabEntity : reabastecimentos) {
            DynamicVO ittReabVO = (DynamicVO) reabEntity.getValueObject();
            BigDecimal nuTarefa = ittReabVO.asBigDecimal("NUTAREFA");
            if ("A".equals(ittReabVO.asString("SITUACAO"))) {
                // Only open ('A') replenishments are undone. Their stock is reversed with negated
                // quantities before the item is removed. The task header goes when its last item
                // is gone.
                atualizaEstoqueTarefa(ittReabVO,ittReabVO.asBigDecimal("QTDORIG").negate(),ittReabVO.asBigDecimal("QTDDEST").negate(),null);
                reabEntity.remove();
                if (!existeItemTarefa(nuTarefa)) {
                    dwfEntityFacade.removeEntity("Tarefa",new Object[] { nuTarefa });
                }
            }
        }
    }

    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao) throws Exception {
    	return processarRetornoSeparacaoCancelada(nuSeparacao, false);
    }

    public boolean processarRetornoSeparacaoCancelada(BigDecimal nuSeparacao, boolean isConferenciaVolume) throws Exception {
        if (nuSeparacao == null) {
            return false;
        }

        boolean separacaoRetornada = false;
		BigDecimal codEndRetornoExpedicao = null;

        PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", nuSeparacao);
        DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
        
        // The company comes from CODEMPOC, otherwise from the note header linked through TGWSXN.
        // If neither gives one, this throws. The JDBC session is closed in every case.
        BigDecimal codEmp = separacaoVO.asBigDecimal("CODEMPOC");
        if (codEmp == null) {
			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			try {
				NativeSql sql = getSqlCodEmpNota(jdbc);
				sql.setNamedParameter("NUSEPARACAO", separacaoVO.asBigDecimal("NUSEPARACAO"));
	        	ResultSet rsetCodEmpPed = sql.executeQuery();
	        	if (rsetCodEmpPed.next()) {
	        		codEmp = rsetCodEmpPed.getBigDecimal("CODEMP");
	        	}
	        	
	        	if (codEmp == null) {
	        		throw new Exception(String.format("Empresa não encontrada na separacao %s", separacaoVO.asBigDecimal("NUSEPARACAO")));
	        	}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
        }
        
		try {
	        // A separation that is not cancelled returns false without touching stock.
	        if (!"S".equals(separacaoVO.asString("CANCELADA")) || codEmp == null) {
	        	return separacaoRetornada;
	        }

	        // The per-product map is reset before any stock update below runs. The finally block
	        // removes it only when it has entries, so an empty map stays set.
	        MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
	        	
	        DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			codEndRetornoExpedicao = empresaVO.asBigDecimal("CODENDRETEXP");
			if (codEndRetornoExpedicao == null) {
				throw new Exception(new StringBuilder("Separação ").append(nuSeparacao).append(" cancelada, porém o end. de retorno não foi configurado. Verique!").toString());
			}
            // When isConferenciaVolume is true, a cancelled separation moves no stock and the
            // method falls through to return true.
            if (!isConferenciaVolume) {
                BigDecimal nuTarefa = separacaoVO.asBigDecimal("NUTAREFA");
                Collection<ItemTarefaVO> itensTarefaAtomicaVO = new ArrayList<ItemTarefaVO>();
                Collection<PersistentLocalEntity> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                        "this.NUTAREFA = ? AND this.SITUACAO IN('A','F')", new Object[] {
                        nuTarefa }));
                // Each open or finished item ('A','F') is marked cancelled. A transfer is built
                // from the separation destination back to the company's return address.
                // CODENDORIGEMTAR is a transient property carrying the item's original source, so
                // the storage item built later can send the goods back there.
                for (PersistentLocalEntity ittEntity : itensTarefa) {
                    DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
                    ProdutoVO produtoVO = (ProdutoVO) ittVO.asDymamicVO("Produto").wrapInterface(ProdutoVO.class);
                    ittVO.setProperty("SITUACAO", "C");
                    ittEntity.setValueObject((EntityVO) ittVO);

                    BigDecimal codEndOrigem = buscaDestinoSeparacao(separacaoVO, ittVO.asBigDecimal("SEQUENCIA"));
                    EstoqueEnderecoPK estOrigemPK = new EstoqueEnderecoPK(ittVO, false);
                    estOrigemPK.setCodEnd(codEndOrigem);
                    EstoqueEnderecoPK estDestinoPK = new EstoqueEnderecoPK(ittVO, false);
                    estDestinoPK.setCodEnd(codEndRetornoExpedicao);
                    ItemTarefaVO ittTransferencia = geraTransferenciaEntreEstoques(produtoVO, estOrigemPK, estDestinoPK,
                            ittVO.asBigDecimal("QTDORIG"), AuthenticationInfo.getCurrent().getUserID(), true);
                    // Without this, the transient CODENDORIGEMTAR property set next is not
                    // accepted.
                    ittTransferencia.setAceptTransientProperties(true);
                    ittTransferencia.setProperty("CODENDORIGEMTAR", ittVO.asBigDecimal("CODENDORIGEM"));
                    itensTarefaAtomicaVO.add(ittTransferencia);

                }

                // The picking task is finished only after all its items are cancelled and before
                // the storage task is created.
                finalizaTarefa(nuTarefa);

				List<DynamicVO> itensTarefasGerados = new ArrayList<DynamicVO>();

				for (ItemTarefaVO itemTarefaVO : itensTarefaAtomicaVO) {
					// Key, task and sequence are cleared so the created entity gets new ones. Both
					// quantities take the transfer's QTDDEST. For example, a transfer of 10 yields
					// a storage item with QTDORIG = QTDDEST = 10, from the return address to the
					// original source.
					ItemTarefaVO novaIttArmazenagemVO = (ItemTarefaVO) itemTarefaVO.buildClone().wrapInterface(ItemTarefaVO.class);
					novaIttArmazenagemVO.setPrimaryKey(null);
					novaIttArmazenagemVO.setNUTAREFA(null);
					novaIttArmazenagemVO.setSEQUENCIA(null);
					
					BigDecimal quantidadeArmazenar = itemTarefaVO.getQTDDEST();
					
					novaIttArmazenagemVO.setSITUACAO("A");
					novaIttArmazenagemVO.setCODUSUEXEC(null);
					novaIttArmazenagemVO.setDHINICIALEXEC(null);
					novaIttArmazenagemVO.setDHFINALEXEC(null);
					novaIttArmazenagemVO.setCODENDORIGEM(codEndRetornoExpedicao);
					novaIttArmazenagemVO.setCODENDDESTINO(itemTarefaVO.asBigDecimal("CODENDORIGEMTAR"));
					novaIttArmazenagemVO.setQTDORIG(quantidadeArmazenar);
					novaIttArmazenagemVO.setQTDDEST(quantidadeArmazenar);
						
					itensTarefasGerados.add(novaIttArmazenagemVO);
				}

				List<DynamicVO> itensTarefas = new ArrayList<DynamicVO>();
				itensTarefas.addAll(itensTarefasGerados);

				PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
				DynamicVO tarArmazenagemVO = (DynamicVO) tarEntity.getValueObject();

				// NUTAREFA must be set before the stock update and the insert. The VO is re-read
				// after creation so the vertical movement sees the stored row.
				for (DynamicVO ittVO : itensTarefas) {
					ittVO.setProperty("NUTAREFA", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
					atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);
					PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
					ittVO = (DynamicVO) ittEntity.getValueObject();
					insereMovimentacaoVertical(ittVO);
				}

				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));

				FinderWrapper finder = new FinderWrapper("NotaSeparacao", " this.NUSEPARACAO = ? ", nuSeparacao);
				Collection<PersistentLocalEntity> notasSepEntity = dwfEntityFacade.findByDynamicFinder(finder);
				for (PersistentLocalEntity sxnEntity : notasSepEntity) {
					DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
					sxnVO.setProperty("STATUSNOTA", "C");
					// NUTAREFACAN links each cancelled note to the storage task that returns its
					// goods.
					sxnVO.setProperty("NUTAREFACAN", tarArmazenagemVO.asBigDecimal("NUTAREFA"));
					sxnEntity.setValueObject((EntityVO) sxnVO);
				}

				atualizaEnderecosAuxiliares(nuSeparacao, dwfEntityFacade);

				separacaoVO.setProperty("NUNOTA", null);
				separacaoEntity.setValueObject((EntityVO) separacaoVO);

				BigDecimal codDoca = separacaoVO.asBigDecimal("CODDOCA");
				BigDecimal codEmpOC = separacaoVO.asBigDecimal("CODEMPOC");
				BigDecimal ordemCarga = separacaoVO.asBigDecimal("ORDEMCARGA");

				DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);

				// The dock is freed only when its address has no stock, no other separation reuses
				// it, and no load order reserves it.
				if (!existeEstoqueEndereco(docaVO.asBigDecimal("CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, separacaoVO.asBigDecimal("NUSEPARACAO"))
						&& !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
					setaDocaLiberada(codDoca);
				}

				separacaoRetornada = true;
				return separacaoRetornada;
            }
		} finally {
				if (MgeWmsSPListener.produtosAtualizadosPorEndereco.get() != null && MgeWmsSPListener.produtosAtualizadosPorEndereco.get().size() > 0) {
					MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
				}
		}

        return true;
    }

    /**
     * The caller owns the JDBC session. The statement id lets the prepared statement be reused
     * across calls.
     */
    public static NativeSql getSqlCodEmpNota(JdbcWrapper jdbc) {
    	NativeSql sqlBuscaEmpSeparacao = new NativeSql(jdbc);
		sqlBuscaEmpSeparacao.setIdStatementFromCache("CancelamentoSeparacao_sqlBuscaEmpSeparacao");
		sqlBuscaEmpSeparacao.setReuseStatements(true);
		sqlBuscaEmpSeparacao.appendSql(" SELECT CODEMP");
        sqlBuscaEmpSeparacao.appendSql(" FROM TGFCAB CAB");
    	sqlBuscaEmpSeparacao.appendSql(" \tINNER JOIN TGWSXN SXN ON (SXN.NUNOTA = CAB.NUNOTA)");
       	sqlBuscaEmpSeparacao.appendSql(" WHERE SXN.NUSEPARACAO = :NUSEPARACAO");
       	return  sqlBuscaEmpSeparacao;
    }

    public static void atualizaEnderecosAuxiliares(BigDecimal nuSeparacao, EntityFacade dwfEntityFacade) throws Exception {
		// Only open auxiliary addresses (DHFIN null) are closed, each stamped with the current
		// time.
		Collection<PersistentLocalEntity> col = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EnderecoAuxiliar", "this.DHFIN IS NULL AND this.NUSEPARACAO = ?", nuSeparacao));
		for (PersistentLocalEntity persistent : col) {
			DynamicVO voEndAuxiliar = (DynamicVO)persistent.getValueObject();
			voEndAuxiliar.setProperty("DHFIN", TimeUtils.getNow());
			persistent.setValueObject((EntityVO)voEndAuxiliar);
		}
    }

    private void cancelaNotaTGWSXN(BigDecimal nuSeparacao, BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {
		try {
        	PersistentLocalEntity sxnEntity = dwfEntityFacade.findEntityByPrimaryKey("NotaSeparacao", new Object[]{nuNota, nuSeparacao});
			DynamicVO sxnVO = (DynamicVO) sxnEntity.getValueObject();
			sxnVO.setProperty("STATUSNOTA", "C");
    		sxnVO.setProperty("NUTAREFACAN", nuTarefa);
    		sxnEntity.setValueObject((EntityVO)sxnVO);
		} catch (FinderException e) {
		}
                
    	Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", " this.NUSEPARACAO = ? AND this.NUNOTA = ? ", new Object[]{ nuSeparacao, nuNota }));
    	PersistentLocalEntity iteNotaWMSEntity = (PersistentLocalEntity) itensNotaWms.iterator().next();
    	iteNotaWMSEntity.remove();
                
        Collection<?> notasSeparacao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ?", new Object[] { nuSeparacao }));

        boolean temNotasSep = false;
        for (Iterator<?> ite = notasSeparacao.iterator(); ite.hasNext();) {
            DynamicVO sxnVO = (DynamicVO) ite.next();
            DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", sxnVO.asBigDecimal("NUNOTA"));

            if ("N".equals(cabVO.asString("STATUSNOTA"))) {
                temNotasSep = true;
                break;
            }
        }

        // Missing dock, company or load order values read as zero here.
        DynamicVO sepVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Separacao", nuSeparacao);
        BigDecimal codDoca = sepVO.asBigDecimalOrZero("CODDOCA");
        
        BigDecimal codEmpOC = sepVO.asBigDecimalOrZero("CODEMPOC");
    	BigDecimal ordemCarga = sepVO.asBigDecimalOrZero("ORDEMCARGA");
    	
        // The dock is freed only when some note of the separation still has header STATUSNOTA 'N',
        // and the same stock, reuse and reservation checks pass.
        if (temNotasSep && !existeEstoqueEndereco(sepVO.asBigDecimal("Doca.EnderecoArmazenagem.CODEND")) && !docaReUtilizada(codDoca, BigDecimal.ZERO, nuSeparacao)
        		&& !docaReservadaOrdemCarga(codDoca, codEmpOC, ordemCarga)) {
        	setaDocaLiberada(codDoca);
        }

    }

    /**
     * With a note, only situation 1 allows cancelling. Without one, any non-negative situation
     * except 8 does.
     */
    private boolean isSituacaoValidaParaCancelamento(BigDecimal nuNota, int situacao) {
        if (nuNota != null) {
            if (situacao == 1) {
                return true;
            } else {
                return false;

            }
        } else {
            if (situacao < 0 || situacao == 8) {
                return false;
            } else {
                return true;
            }
        }
    }

	public void cancelarSeparacaoNaoIniciadaWms(BigDecimal nuSeparacao, BigDecimal nuNota,	BigDecimal sequencia) throws Exception {
		
		// Remove as caixas de Flowrack ligadas à separação
		dwfEntityFacade.removeByCriteria(new FinderWrapper("CaixaFlowrack", "this.NUSEPARACAO = ?", new Object[]{nuSeparacao}));
		
		// Devolve as quantidades à tarefa
		PersistentLocalEntity sepEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] {nuSeparacao});
		DynamicVO sepVO = (DynamicVO) sepEntity.getValueObject();
		
		// With an invalid situation, the task and its items stay as they are, but note links, the
		// separation and auxiliary addresses are still processed below.
		if (isSituacaoValidaParaCancelamento(nuNota, sepVO.asInt("SITUACAO"))) {

			BigDecimal nuTarefa = sepVO.asBigDecimal("NUTAREFA");
			
			NativeSql queItensSeparacao = new NativeSql(CacheCenter.getJdbc());
			queItensSeparacao.loadSql(WmsHelper.class, "queItensSeparacao.sql");
			// With no note, the USANOTA block stays commented and the query covers the whole
			// separation. With a note, it is limited to that note and sequence.
			if(nuNota != null) {				
				queItensSeparacao.removeSQLComment("USANOTA");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
				queItensSeparacao.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queItensSeparacao.setNamedParameter("SEQNOTA", sequencia);
			}
			queItensSeparacao.setNamedParameter("NUSEPARACAO", nuSeparacao);

			ResultSet rsetItens = queItensSeparacao.executeQuery();
	
			while (rsetItens.next()) {
				BigDecimal qtdeSeparacao = rsetItens.getBigDecimal("QTDE");
				
				StringBuffer whereItt = new StringBuffer();
				whereItt.append("this.NUTAREFA = ? ");
				whereItt.append("AND this.CODEMP = ? ");
				whereItt.append("AND this.CODLOCAL = ? ");
				whereItt.append("AND this.CONTROLE = ? ");
				whereItt.append("AND this.CODPROD = ? ");
				
				Collection<Object> paramsItt = new ArrayList<Object>();
				paramsItt.add(nuTarefa);
				paramsItt.add(rsetItens.getBigDecimal("CODEMPWMS"));
				paramsItt.add(rsetItens.getBigDecimal("CODLOCAL"));
				paramsItt.add(ComercialUtils.trimControleEstoque(rsetItens.getString("CONTROLE")));
				paramsItt.add(rsetItens.getBigDecimal("CODPROD"));
				
				Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", whereItt.toString(), paramsItt.toArray()));
				
				Iterator<?> ite = itensTarefa.iterator();
				// Consumes the separated quantity across the matching task items, stopping once it
				// reaches zero. Items left after that are not touched.
				while (ite.hasNext() && qtdeSeparacao.doubleValue() > 0) {
	
					PersistentLocalEntity ittEntity = (PersistentLocalEntity) ite.next();
					DynamicVO ittVO = (DynamicVO) ittEntity.getValueObject();
	
					DynamicVO prodVO = ittVO.asDymamicVO("Produto");
					String controle = ComercialUtils.trimControleEstoque(ittVO.asString("CONTROLE"));
					// QTDORIG is stored in CODVOLORIG, so it is converted to the product's CODVOL
					// to compare it with the separated QTDE.
					BigDecimal qtdeTarefa = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, ittVO.asBigDecimal("QTDORIG"), controle,	ittVO.asString("CODVOLORIG"), prodVO.asString("CODVOL"));
	
					BigDecimal qtdeAbater = null;
					// Takes the smaller of the two amounts, both in the product's CODVOL. Example:
					// item holds 10 and separation 4, so 4 is taken and 6 remains. With item 3 and
					// separation 4, the whole item is taken and 1 moves on to the next item.
					if(qtdeTarefa.doubleValue() > qtdeSeparacao.doubleValue()) {
						qtdeAbater = qtdeSeparacao;
					}
					else {
						qtdeAbater = qtdeTarefa;
					}
	
					// The amount is converted back into the item's origin and destination units,
					// because QTDORIG and QTDDEST may use different volumes.
					BigDecimal qtdeOrigem = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO.asString("CODVOL"), ittVO.asString("CODVOLORIG"));
					BigDecimal qtdeDestino = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, qtdeAbater, controle, prodVO.asString("CODVOL"), ittVO.asString("CODVOLDEST"));
	
					// Gets negated amounts, and is called before the item is removed or reduced
					// below.
					atualizaEstoqueTarefa(ittVO, qtdeOrigem.negate(), qtdeDestino.negate(), null);
	
					cancelaDependencias(ittVO);
	
					// The item is deleted only when both quantities are fully consumed. Otherwise
					// both are reduced by the converted amounts.
					if(ittVO.asDouble("QTDORIG") == qtdeOrigem.doubleValue() && ittVO.asDouble("QTDDEST") == qtdeDestino.doubleValue()) {
						ittEntity.remove();
					}
					else {
						ittVO.setProperty("QTDORIG", ittVO.asBigDecimal("QTDORIG").subtract(qtdeOrigem));
						ittVO.setProperty("QTDDEST", ittVO.asBigDecimal("QTDDEST").subtract(qtdeDestino));
						ittEntity.setValueObject((EntityVO) ittVO);
					}
					qtdeSeparacao = qtdeSeparacao.subtract(qtdeAbater);
				}
			}
			
			// Sem itens restantes, desvincula a tarefa da separação e a remove
			
			Collection<?> itensTarefa = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
			// The separation's NUTAREFA is cleared before the task is deleted, so it does not
			// point at a removed task. This happens only once no item remains under that task.
			if (itensTarefa.isEmpty()) {
				sepVO.setProperty("NUTAREFA", null);
				sepEntity.setValueObject((EntityVO) sepVO);
				
				dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", "this.NUTAREFA = ?", new Object[]{nuTarefa}));
			}
		}
		
		// Remove a nota da separação 
		if(nuNota != null) {
			// Sequence 0 drops the whole note. sequencia must be non-null whenever nuNota is
			// given.
			if(sequencia.intValue() == 0) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
			}
			else {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ? AND this.SEQNOTA = ?", new Object[]{nuSeparacao, nuNota, sequencia}));
				Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				if(itensNotaWms.isEmpty()) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
				}
			}					
			
			Collection<?> notasSeparacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? AND this.NUNOTA = ?", new Object[]{nuSeparacao, nuNota}));
			
			//Remove a separação
			if (notasSeparacoes.isEmpty()) {
				
				// Load order keys are read before the separation entity is removed.
				BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
				BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
				
				sepEntity.remove();
				
				// A missing load order raises FinderException, which is ignored here.
				try {
					dwfEntityFacade.removeEntity("OrdemCarga", new Object[]{codEmp, ordemCarga});
				}
				catch (FinderException e) {}
			}
		}
		else {
			// Limpa todas as notas da separação
			dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			
			Collection<?> itensNotaWms = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNotaWMS", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			if(itensNotaWms.isEmpty()) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			}
			
			Collection<?> notasSeparacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
			//Remove a separação
			if(notasSeparacoes.isEmpty()) {
				BigDecimal ordemCarga = sepVO.asBigDecimal("ORDEMCARGA");
				BigDecimal codEmp = sepVO.asBigDecimal("CODEMPOC");
				sepEntity.remove();
				
				//Reabre a OC para novo envio ao WMS 
				if (ordemCarga.intValue() != 0) {
					PersistentLocalEntity ordemCargaEntity = dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { codEmp, ordemCarga });
					DynamicVO ordemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
					ordemCargaVO.setProperty("ENVIOWMS", "N");
					ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
				}
			}
		}		
		// Runs on every path, including when the situation check fails.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EnderecoAuxiliar", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
	}

	public void cancelarSeparacaoAgrupadaLigacao(DynamicVO separacaoVO, JdbcWrapper jdbc) throws Exception {
		StringBuffer whereSeparacao = new StringBuffer();
		whereSeparacao.append(" EXISTS (SELECT 1 FROM TGWSVAR SVAR WHERE SVAR.NUSEPFILHA = ? AND SVAR.NUSEPMAE = this.NUSEPARACAO) ");
		whereSeparacao.append("   OR this.NUSEPARACAO = ? ");

		// Matches the given separation plus every mother linked to it in TGWSVAR.
		FinderWrapper finder = new FinderWrapper("Separacao", whereSeparacao.toString(), new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO"), separacaoVO.asBigDecimal("NUSEPARACAO")});
		// Rows without NUNOTA, and then without NUMNOTA, come first, so mothers (with no note) are
		// handled before the child.
		finder.setOrderBy(" (CASE WHEN NUNOTA IS NULL THEN 0 ELSE 1 END), (CASE WHEN NUMNOTA IS NULL THEN 0 ELSE 1 END) ");

		Collection<DynamicVO> separacoesAgrupadasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		for (DynamicVO sepAgrupadaVO : separacoesAgrupadasVO) {
			Long nuNota = sepAgrupadaVO.asBigDecimalOrZero("NUNOTA").longValue();
			Long numNota = sepAgrupadaVO.asBigDecimalOrZero("NUMNOTA").longValue();
			
			// No note and no note number marks a mother. It is cancelled only when no other child
			// still depends on it.
			if (nuNota == 0 && numNota == 0) {
				if (!existemMaisFilhos(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), jdbc)) {
					cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
				}
			} else {
				// The mother's items are reduced and the link removed before the child itself is
				// cancelled.
				atualizarLigacaoSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"), jdbc);
				cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
			}
		}
	}

	private void atualizarLigacaoSeparacaoMae(BigDecimal nuSeparacaoFilha, BigDecimal nuTarefaFilha, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaItensTarefaMae = null;
		ResultSet rs = null;
		try {
			queBuscaItensTarefaMae = new NativeSql(jdbc);
			queBuscaItensTarefaMae.appendSql(" SELECT ITT.NUTAREFA, ");
			queBuscaItensTarefaMae.appendSql("        ITT.SEQUENCIA, ");
			// Remaining mother quantity after taking out this child's share. Example: QTDORIG 10
			// and QTDFILHA 4 gives 6.
			queBuscaItensTarefaMae.appendSql("        (ITT.QTDORIG - SVAR.QTDFILHA) AS QTDRESTANTE ");
			queBuscaItensTarefaMae.appendSql(" FROM TGWITT ITT ");
			queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSVAR SVAR ON (SVAR.SEQITTMAE = ITT.SEQUENCIA) ");
			queBuscaItensTarefaMae.appendSql("   INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = SVAR.NUSEPMAE AND SEP.NUTAREFA = ITT.NUTAREFA) ");
			queBuscaItensTarefaMae.appendSql(" WHERE SVAR.NUSEPFILHA = :NUSEPARACAO ");

			queBuscaItensTarefaMae.setNamedParameter("NUSEPARACAO", nuSeparacaoFilha);
			rs = queBuscaItensTarefaMae.executeQuery();

			while (rs.next()) {
				BigDecimal nuTarefaMae = rs.getBigDecimal("NUTAREFA");
				BigDecimal sequenciaMae = rs.getBigDecimal("SEQUENCIA");
				BigDecimal qtdRestante = rs.getBigDecimal("QTDRESTANTE");

				PersistentLocalEntity itemTarefaMaeEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] {nuTarefaMae, sequenciaMae});
				DynamicVO itemTarefaMaeVO = (DynamicVO) itemTarefaMaeEntity.getValueObject();
				
				// The remaining amount replaces both QTDORIG and QTDDEST. At zero or below, the
				// mother item and its dependencies are removed instead.
				if (qtdRestante.doubleValue() > 0) {
					itemTarefaMaeVO.setProperty("QTDORIG", qtdRestante);
					itemTarefaMaeVO.setProperty("QTDDEST", qtdRestante);

					itemTarefaMaeEntity.setValueObject((EntityVO) itemTarefaMaeVO);
				} else {
					cancelaDependencias(itemTarefaMaeVO);
					dwfEntityFacade.removeEntity("ItemTarefa", new Object[] {nuTarefaMae, sequenciaMae});
				}
			}
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("LigacaoSeparacaoAgrupada", " this.NUSEPFILHA = ? ", new Object[]{nuSeparacaoFilha}));
		} finally {
			NativeSql.releaseResources(queBuscaItensTarefaMae);
			JdbcUtils.closeResultSet(rs);
		}
	}

	private boolean existemMaisFilhos(BigDecimal nuSeparacaoMae, JdbcWrapper jdbc) throws Exception {
		NativeSql queBuscaQuantidadeFilhos = null;
		ResultSet rs = null;
		boolean existemFilhos = false;
		
		try {
			queBuscaQuantidadeFilhos = new NativeSql(jdbc);
			// The nested aggregate with GROUP BY yields the number of distinct children of the
			// mother.
			queBuscaQuantidadeFilhos.appendSql(" SELECT SUM(COUNT(DISTINCT(NUSEPFILHA))) QTDSEPFILHAS ");
			queBuscaQuantidadeFilhos.appendSql("  FROM TGWSVAR ");
			queBuscaQuantidadeFilhos.appendSql("  WHERE NUSEPMAE = :NUSEPARACAO ");
			queBuscaQuantidadeFilhos.appendSql(" GROUP BY NUSEPFILHA ");
			
			queBuscaQuantidadeFilhos.setNamedParameter("NUSEPARACAO", nuSeparacaoMae);
			rs = queBuscaQuantidadeFilhos.executeQuery();
			
			if (rs.next()) {
				// More than 1 is required because the calling child's link is still present at
				// this point. No row means false.
				existemFilhos = rs.getInt("QTDSEPFILHAS") > 1;
			}
		} finally {
			NativeSql.releaseResources(queBuscaQuantidadeFilhos);
			JdbcUtils.closeResultSet(rs);
		}
		
		return existemFilhos;
	}

	public void cancelarSeparacaoAgrupada(DynamicVO separacaoVO) throws Exception {
		// Uses the given separation's NUSEPMAE, so this matches the mother and all of its
		// children.
		Collection<DynamicVO> separacoesAgrupadaVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? OR this.NUSEPMAE = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPMAE"), separacaoVO.asBigDecimal("NUSEPMAE")}));
		for (DynamicVO sepAgrupadaVO : separacoesAgrupadaVO) {
			dwfEntityFacade.removeByCriteria(new FinderWrapper("QuantidadeCheckoutSeparacao", " this.NUSEPARACAO = ? ", new Object[]{separacaoVO.asBigDecimal("NUSEPARACAO")}));
			// A zero NUSEPMAE marks the mother, which is removed with its task instead of going
			// through the regular cancellation.
			if (sepAgrupadaVO.asBigDecimalOrZero("NUSEPMAE").longValue() == 0) {				
				cancelarSeparacaoMae(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), sepAgrupadaVO.asBigDecimal("NUTAREFA"));
				continue;
			}
			
			cancelarSeparacaoNaoIniciadaWms(sepAgrupadaVO.asBigDecimal("NUSEPARACAO"), null, BigDecimal.ZERO);
		}
	}

	/**
	 * Dependencies go first, then items, then the separation, and last the task that they
	 * reference by NUTAREFA.
	 */
	public void cancelarSeparacaoMae(BigDecimal nuSeparacao, BigDecimal nuTarefa) throws Exception {
		processaCancelamentoDependenciasSepMae(nuTarefa);
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ItemTarefa", " this.NUTAREFA = ? ", new Object[]{nuTarefa}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Separacao", " this.NUSEPARACAO = ? ", new Object[]{nuSeparacao}));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Tarefa", " this.NUTAREFA = ? ", new Object[]{nuTarefa}));
	}

	public boolean docaReservadaOrdemCarga(BigDecimal codDoca, BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {
		// A zero load order never reserves a dock.
		if (ordemCarga.equals(BigDecimal.ZERO)) {
			return false;
		}
		
		boolean temSeparacoesDoca = false;
		
		if (paramSeparacaoPorAreaConferencia) {
			StringBuffer where = new StringBuffer();
			where.append(" this.CODDOCA = ? ");
			where.append(" AND this.CODEMPOC = ? ");
			where.append(" AND this.ORDEMCARGA = ? ");
			where.append(" AND (SELECT COUNT(0) ");
			where.append("        FROM TGWSXN SXN ");
			where.append("       WHERE SXN.NUSEPARACAO = this.NUSEPARACAO ");
			where.append("         AND STATUSNOTA <> 'C') > 0 ");
			
			Collection<?> separacoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Separacao", where.toString(), new Object[]{codDoca, codEmpOC, ordemCarga}));
			
			temSeparacoesDoca = !separacoes.isEmpty();
			
			// With no such separation and a load order not yet sent to WMS, the dock is cleared
			// from the load order.
			if (!temSeparacoesDoca && !ordemCargaEnviadaWMS(codEmpOC, ordemCarga)) {
				limpaDocaOrdemCarga(codEmpOC, ordemCarga);
			}
		}
		
		return temSeparacoesDoca;
	}

	public boolean docaReUtilizada(BigDecimal codDoca, BigDecimal nuRecebimento, BigDecimal nuSeparacao) throws Exception {
		// The dock counts as reused when another receipt, or another uncancelled separation, is on
		// it with a situation other than 6.
		Collection<?> recebimentos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Recebimento", "this.CODDOCA = ? AND this.NURECEBIMENTO <> ? AND this.SITUACAO <> 6", new Object[]{codDoca, nuRecebimento}));
		boolean reutilizada = !recebimentos.isEmpty();
		if (!reutilizada) {
			Collection<?> separacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Separacao", "this.CODDOCA = ? AND this.NUSEPARACAO <> ? AND this.SITUACAO <> 6 AND this.CANCELADA <> 'S'", new Object[]{codDoca, nuSeparacao}));
			reutilizada = !separacoes.isEmpty();
		}
		return reutilizada;
	}

    /**
     * Caches, per company, the set of "codProd:controle" ids returned by queEstDivMov.sql, so the
     * query runs once per company for the life of this helper. The empty set is stored before the
     * query runs, so a company with no rows still counts as cached and is not queried again.
     */
    private boolean estoqueDivergeMovimentacao(ChaveEstoqueMGE chaveMGE) throws Exception {

        if (!cacheDivergenciaEstMovPorEmpresa.containsKey(chaveMGE.codEmp)) {

            cacheDivergenciaEstMovPorEmpresa.put(chaveMGE.codEmp, new HashSet<String>());

            BigDecimal codLocal = getCodLocalAjusteEstoque(chaveMGE.codEmp);

            NativeSql queEstDivMov = new NativeSql(CacheCenter.getJdbc());
            queEstDivMov.loadSql(WmsHelper.class, "queEstDivMov.sql");
            // The query is bound with product zero and a blank controle, and every row it returns
            // is added to the company's set. Later lookups only test membership in that set.
            queEstDivMov.setNamedParameter("CODPROD", BigDecimal.ZERO);
            queEstDivMov.setNamedParameter("CONTROLE", " ");
            queEstDivMov.setNamedParameter("CODEMP", chaveMGE.codEmp);
            queEstDivMov.setNamedParameter("CODLOCAL", codLocal);
            ResultSet rset = queEstDivMov.executeQuery();
            while (rset.next()) {
                // Ids must be built the same way here and in the lookup below, or a matching
                // product would never be found.
                String prodDivergencia = getIdProduto(rset.getBigDecimal("CODPROD"), rset.getString("CONTROLE"));
                cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.codEmp).add(prodDivergencia);
            }
            rset.close();
        }

        // Retorna se o par produto-empresa tem divergencia entre estoque e movimentação
        return cacheDivergenciaEstMovPorEmpresa.get(chaveMGE.codEmp)
                .contains(getIdProduto(chaveMGE.codProd, chaveMGE.controle));
    }

    private BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp) throws Exception
    {
        return getCodLocalAjusteEstoque(codEmp,dwfEntityFacade);
    }

    /**
     * Uses the company's WMSLOCALAJEST. When that is null or zero, it falls back to the global
     * parameter wms.local.ajuste.estoque.
     */
    public static BigDecimal getCodLocalAjusteEstoque(BigDecimal codEmp,EntityFacade dwfEntityFacade) throws Exception
    {
        DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
        BigDecimal codLocal =  empresaVO.asBigDecimalOrZero("WMSLOCALAJEST");
        if(codLocal.intValue() == 0)
          codLocal = (BigDecimal)MGECoreParameter.getParameter("wms.local.ajuste.estoque");
        return codLocal;
    }

    /**
     * Key format is product, colon, controle after ComercialUtils.trimControleEstoque. For
     * example, product 1050 with controle "LT7" gives "1050:LT7". A null product becomes "0:...".
     */
    private String getIdProduto(BigDecimal codProd, String controle) {
        return new StringBuilder(BigDecimalUtil.getValueOrZero(codProd).toString())
                .append(":")
                .append(ComercialUtils.trimControleEstoque(controle))
                .toString();
    }

    /**
     * DTINICIO is never left null: it defaults to today. Both dates lose their time part, so
     * ranges compare by day. A null DTFIM stays null.
     */
    public static void ajustaDatasIniciFim(DynamicVO vo) {
        if (vo.asTimestamp("DTINICIO") == null) {
            vo.setProperty("DTINICIO", new Timestamp(TimeUtils.getToday()));
        } else {
            vo.setProperty("DTINICIO", TimeUtils.clearTime(vo.asTimestamp("DTINICIO")));
        }

        if (vo.asTimestamp("DTFIM") != null) {
            vo.setProperty("DTFIM", TimeUtils.clearTime(vo.asTimestamp("DTFIM")));
        }
    }

    /**
     * Counts pending entries plus stock, both in the standard volume. When the address has no
     * rows, SUM yields NULL, getDouble reads it as 0, and the result is false.
     */
    public static boolean existeEstoqueEndereco(BigDecimal codEnd)  throws Exception
    {
        NativeSql queEstoqueEndereco = new NativeSql(CacheCenter.getJdbc());
        queEstoqueEndereco.appendSql(" SELECT SUM(ENTRPENDVOLPAD + ESTOQUEVOLPAD) AS ESTATUAL ");
        queEstoqueEndereco.appendSql(" FROM TGWEST ");
        queEstoqueEndereco.appendSql(" WHERE CODEND = :CODEND ");
        queEstoqueEndereco.setNamedParameter("CODEND", codEnd);
        ResultSet rset = queEstoqueEndereco.executeQuery();
        boolean existeEstoque = false;
        if (rset.next() && rset.getDouble("ESTATUAL") > 0)
            existeEstoque = true;
        rset.close();
        return existeEstoque;
    }

    private boolean existeItemTarefa(BigDecimal nuTarefa) throws Exception
    {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",new Object[]{nuTarefa})).isEmpty();
    }

    private boolean existeTarefaCheckoutIndefinidoEmAndamento(BigDecimal nuTarefa, BigDecimal codEmpOC) throws Exception
    {
        // True only for items in progress ('E') whose destination is the company's
        // undefined-checkout address.
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'E'", new Object[]{nuTarefa, getEnderecoCheckoutIndefinido(codEmpOC,dwfEntityFacade)})).isEmpty();
    }

    public boolean existeTarefaEmAndamento(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO = 'E'",new Object[]{nuTarefa})).isEmpty();
    }

    /**
     * An item counts as started when its status is anything other than 'A' or 'C'.
     */
    public boolean existeTarefaIniciada(BigDecimal nuTarefa) throws Exception {
        return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.SITUACAO <> 'A' AND this.SITUACAO <> 'C' ",new Object[]{nuTarefa})).isEmpty();
    }

    /**
     * Does nothing when the task is already 'F', so repeated calls keep the first DTALTER and
     * CODUSU.
     */
    public void finalizaTarefa(BigDecimal nuTarefa) throws Exception {
        PersistentLocalEntity tarEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
        DynamicVO tarVO = (DynamicVO) tarEntity.getValueObject();
        if (!"F".equals(tarVO.asString("SITUACAO"))) {
            tarVO.setProperty("SITUACAO", "F");
            tarVO.setProperty("DTALTER", TimeUtils.getNow());
            tarVO.setProperty("CODUSU",codUsu);
            tarEntity.setValueObject((EntityVO) tarVO);
        }
    }

    //Funcoes para transferencias especiais
    public static void gerarTransferenciaEnderecosEspeciais(EstoqueEnderecoPK estOrigWmsPK, BigDecimal qtdAvariada, BigDecimal codEndDest, BigDecimal codUsu, boolean tarefaAtomica) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        ProdutoVO prodVO = (ProdutoVO)((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{estOrigWmsPK.getCodProd()})).wrapInterface(ProdutoVO.class);

        TarefaVO tarVO = (TarefaVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Tarefa")).wrapInterface(TarefaVO.class);

        Timestamp now = TimeUtils.getNow();

        // Code 5 is TipoTarefa.TRANSFERENCIA.
        tarVO.setCODTAREFA(BigDecimal.valueOf(5L));
        tarVO.setCODUSU(codUsu);

        // An atomic transfer is created already finished, and stock moves at once. Otherwise the
        // task stays open and only pending quantities change.
        tarVO.setSITUACAO(tarefaAtomica ? "F" : "A");

        tarVO.setDTALTER(now);
        tarVO.setDTTAREFA(now);
        PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", tarVO);
        // Re-read after create to pick up the generated NUTAREFA that the item below needs.
        tarVO = (TarefaVO)((DynamicVO)tarEntity.getValueObject()).wrapInterface(TarefaVO.class);

        ItemTarefaVO ittVO = (ItemTarefaVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa")).wrapInterface(ItemTarefaVO.class);
        ittVO.setNUTAREFA(tarVO.getNUTAREFA());
        ittVO.setCODEMP(estOrigWmsPK.getCodEmp());
        ittVO.setCODENDORIGEM(estOrigWmsPK.getCodEnd());
        ittVO.setCODENDDESTINO(codEndDest);
        ittVO.setCODVOLORIG(estOrigWmsPK.getCodVol());
        ittVO.setCODVOLDEST(estOrigWmsPK.getCodVol());
        ittVO.setQTDORIG(qtdAvariada);
        ittVO.setQTDDEST(qtdAvariada);
        ittVO.setCONTROLE(estOrigWmsPK.getControle());
        ittVO.setCODPROD(estOrigWmsPK.getCodProd());

        ittVO.setSITUACAO(tarefaAtomica ? "F" : "A");

        ittVO.setCODLOCAL(estOrigWmsPK.getCodLocal());
        if (tarefaAtomica) {
            ittVO.setCODUSUEXEC(codUsu);
            ittVO.setDHINICIALEXEC(now);
            ittVO.setDHFINALEXEC(now);
        }
        PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", ittVO);
        // Re-read so SEQUENCIA is the persisted value used for TarefaEmTransito.
        ittVO = (ItemTarefaVO)((DynamicVO)ittEntity.getValueObject()).wrapInterface(ItemTarefaVO.class);

        insereTransferenciaWmsEmAberto(tarVO.getNUTAREFA(), codUsu, tarefaAtomica, dwfEntityFacade);

        //baixar estoque no wms.
        BigDecimal qtdeAvariadaVolPad = converteQuantidadePorUnidadeVolume(prodVO
                , qtdAvariada
                , estOrigWmsPK.getCodVol()
                , prodVO.getCODVOL());

        AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
        atualizador.reset();
        atualizador.setPK(estOrigWmsPK);
        // Atomic: stock leaves the origin now. Otherwise it is reserved as a pending exit until
        // the task runs.
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdAvariada.negate());
            atualizador.setEstVolPad(qtdeAvariadaVolPad.negate());
        } else {
            atualizador.setSaiPend(qtdAvariada);
            atualizador.setSaiPendVolPad(qtdeAvariadaVolPad);
        }

        atualizador.adicionarEstoque();

        //Atualiza o estoque ou a entrada pendente no endereco de destino
        atualizador.reset();
        atualizador.setCodEnd(codEndDest);
        if (tarefaAtomica) {
            atualizador.setEstoque(qtdAvariada);
            atualizador.setEstVolPad(qtdeAvariadaVolPad);
        } else {
            atualizador.setEntPend(qtdAvariada);
            atualizador.setEntPendVolPad(qtdeAvariadaVolPad);
        }
        atualizador.adicionarEstoque();

        // Only open transfers are tracked as in transit. An atomic one has already moved the
        // stock.
        if (!tarefaAtomica) {
            insereTarefaEmTransito(ittVO.getNUTAREFA(), ittVO.getSEQUENCIA());
        }

        // Drops cached EstoqueEndereco entities so later reads in this session see the quantities
        // just written.
        dwfEntityFacade.clearSessionCache("EstoqueEndereco");
    }

    /**
     * Records zero as QTDDIVERGCONEX.
     */
    public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {
        insereTarefaEmTransito(nuTarefa, sequencia,BigDecimal.ZERO);
    }

    /**
     * A FinderException means no record exists yet, so one is created. An existing record is left
     * untouched, which makes repeated calls harmless.
     */
    public static void insereTarefaEmTransito(BigDecimal nuTarefa, BigDecimal sequencia,BigDecimal qtdPegaConexao) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            dwfEntityFacade.findEntityByPrimaryKey("TarefaEmTransito", new Object[]{nuTarefa, sequencia});
        } catch (FinderException e) {
            DynamicVO tarefaEmTransitoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TarefaEmTransito");
            tarefaEmTransitoVO.setProperty("SEQUENCIA", sequencia);
            tarefaEmTransitoVO.setProperty("NUTAREFA", nuTarefa);
            tarefaEmTransitoVO.setProperty("QTDDIVERGCONEX", qtdPegaConexao);
            dwfEntityFacade.createEntity("TarefaEmTransito", (EntityVO) tarefaEmTransitoVO);
        }
    }

    /**
     * Clones the header and clears its keys, number, NFe key and total, so it can be saved as a
     * new note. The negotiation, entry/exit and movement dates become now.
     */
    public static DynamicVO getNovoCabecalhoNota(CabecalhoNotaVO cabVO) {
        DynamicVO novaCabVO = cabVO.buildClone();
        novaCabVO.setProperty("VLRNOTA", BigDecimal.ZERO);
        novaCabVO.setProperty("DTALTER", null);
        novaCabVO.setProperty("DTNEG", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("DTENTSAI", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("HRENTSAI", null);
        novaCabVO.setProperty("DTMOV", new Timestamp(new Date().getTime()));
        novaCabVO.setProperty("DTFATUR", null);
        novaCabVO.setProperty("HRMOV", null);
        novaCabVO.setProperty("HRMOV", null);
        novaCabVO.setProperty("NUMNOTA", null);
        novaCabVO.setProperty("NUNOTA", null);
        novaCabVO.setProperty("CHAVENFE", null);
        novaCabVO.setPrimaryKey(null);

        return novaCabVO;
    }

    //Tarefa de dependencias
    private void geraDependencia(BigDecimal nuTarefaOrigem, BigDecimal nuTarefaDestino) throws Exception {

        Collection<?> itensTarefasOrigem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ?",
                new Object[] { nuTarefaOrigem }));
        if (itensTarefasOrigem.isEmpty()) return;

        // Only destination items that are not cancelled ('C') or finished ('F') receive
        // dependencies.
        Collection<?> itensTarefasDestino = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? and this.SITUACAO NOT IN ('C','F')",
                new Object[] { nuTarefaDestino }));

        FinderWrapper finderOrigem = new FinderWrapper("ItemTarefa",
                "this.NUTAREFA = ? AND this.CODEMP = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODLOCAL = ?");

        Iterator<?> ite = itensTarefasDestino.iterator();
        while (ite.hasNext()) {
            DynamicVO ittDestinoVO = (DynamicVO)ite.next();
            // An origin item matches a destination item on company, product, trimmed controle and
            // local.
            finderOrigem.setFinderArguments(new Object[]{
                    nuTarefaOrigem,
                    ittDestinoVO.asBigDecimal("CODEMP"),
                    ittDestinoVO.asBigDecimal("CODPROD"),
                    ComercialUtils.trimControleEstoque(ittDestinoVO.asString("CONTROLE")),
                    ittDestinoVO.asBigDecimal("CODLOCAL")
            });

            itensTarefasOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderOrigem);
            BigDecimal qtde = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
            BigDecimal qtdeDep;
            Iterator<?> ite2 = itensTarefasOrigem.iterator();
            while (ite2.hasNext()) {
                DynamicVO ittOrigemVO = (DynamicVO)ite2.next();
                if (ittDestinoVO.asDouble("QTDDEST") < qtde.doubleValue()) {
                    qtdeDep = ittDestinoVO.asBigDecimalOrZero("QTDDEST");
                } else {
                    qtdeDep = qtde;
                }
                qtde = qtde.subtract(qtdeDep);
                // The destination pair goes in as NUTAREFADEP/SEQUENCIADEP and the origin pair as
                // NUTAREFA/SEQUENCIA.
                insereDependencia(
                        ittDestinoVO.asBigDecimal("NUTAREFA"),
                        ittDestinoVO.asBigDecimal("SEQUENCIA"),
                        ittOrigemVO.asBigDecimal("NUTAREFA"),
                        ittOrigemVO.asBigDecimal("SEQUENCIA"),
                        qtdeDep, dwfEntityFacade);
            }
        }
    }

    //Gera tarefa de armazenagem dos itens em andamento e separados
    private void gerarArmazenagemItensSeparados(BigDecimal nuTarefa, BigDecimal nuNota) throws Exception {

        // In-progress items come first, then separated ones, and all go into one new storage task.
        List<DynamicVO> itensTarefas = new ArrayList<DynamicVO>();

        itensTarefas.addAll(armazenaItensEmAndamento(nuTarefa));
        itensTarefas.addAll(armazenaItensSeparados(nuTarefa));

        PersistentLocalEntity tarEntity = insereTarefa(TipoTarefa.ARMAZENAGEM);
        DynamicVO tarVO = (DynamicVO)tarEntity.getValueObject();

        insereItensTarefa(TipoTarefa.ARMAZENAGEM, tarVO.asBigDecimal("NUTAREFA"), itensTarefas);
    }

    private BigDecimal getCodEndPai(BigDecimal codEmp) throws Exception {
        DynamicVO empVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
        return empVO.asBigDecimal("CODENDWMS");
    }

    //pega tarefas pendentes que sao dependentes
    private Collection<PersistentLocalEntity> getTarefasReabastecimentoPendentes(BigDecimal nuTarefa, BigDecimal sequencia) throws Exception {

        StringBuffer where = new StringBuffer();
        where.append(" this.SITUACAO = 'A' ");
        where.append(" AND (Tarefa->CODTAREFA = 4 OR Tarefa->CODTAREFA = 15) ");
        where.append(" AND EXISTS ( ");
        where.append("   SELECT 1 FROM TGWTDP TDP ");
        where.append("   WHERE TDP.NUTAREFA = this.NUTAREFA ");
        where.append("   AND TDP.SEQUENCIA = this.SEQUENCIA ");
        where.append("   AND TDP.NUTAREFADEP = ? AND TDP.SEQUENCIADEP = ?)");

        Collection<PersistentLocalEntity> tarefasReabastecimento = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa",
                where.toString(),
                new Object[]{nuTarefa, sequencia}));

        return tarefasReabastecimento;
    }

    private void inicializaParametros() throws Exception {
        // The boolean parameters are unboxed from Boolean, so each must be defined, or a
        // NullPointerException is thrown. Numeric ones default to zero.
        paramSeparacaoPorAreaConferencia = (Boolean)MGECoreParameter.getParameter("wms.separacao.area.conferencia");
        paramEnderecoCheckoutIndefinido = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("wms.endereco.checkout.indefinido")).intValue();
        paramUsaMovimentacaoVertical = (Boolean)MGECoreParameter.getParameter("wms.usa.movimentacao.vertical");
        paramReabastecerEstMinZero = (Boolean)MGECoreParameter.getParameter("com.reabastecimento.estmin.zero");

        // This field is static, so every instance that initializes parameters overwrites the value
        // seen by all others.
        paramConfirmacaoNotaEntradaManual = (Boolean)MGECoreParameter.getParameter("wms.confirmacao.nota.entrada.manual");
        paramPriorizaPickingReabastecimento = (Boolean)MGECoreParameter.getParameter("wms.prioriza.picking.reabastecimento");
        paramCodEndGarantia = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("wms.endereco.garantia"));

        paramUtilizaMultProdutoConexao = (Boolean)MGECoreParameter.getParameter("mgewms.utiliza.multi.produto.endereco.conexao");
    }

    /**
     * The first pair is stored as NUTAREFADEP/SEQUENCIADEP and the second as NUTAREFA/SEQUENCIA.
     * Argument order therefore decides which item depends on which.
     */
    public static PersistentLocalEntity insereDependencia(BigDecimal nuTarefaDep,
                                                           BigDecimal sequenciaDep,
                                                           BigDecimal nuTarefa,
                                                           BigDecimal sequencia,
                                                           BigDecimal qtdeDep,
                                                           EntityFacade dwfEntityFacade) throws Exception {
        DynamicVO tdpVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("TarefaDependente");
        tdpVO.setProperty("NUTAREFA", nuTarefa);
        tdpVO.setProperty("SEQUENCIA", sequencia);
        tdpVO.setProperty("NUTAREFADEP", nuTarefaDep);
        tdpVO.setProperty("SEQUENCIADEP", sequenciaDep);
        tdpVO.setProperty("QTDDEP", qtdeDep);
        return dwfEntityFacade.createEntity("TarefaDependente", (EntityVO)tdpVO);
    }

	/**
	 * Retorna o endereço de movimentação vertical para o endereço de quebra.
	 * Se o endereço preferencial não tiver estoque e não estiver inativo, ele
	 * mesmo será usado. Caso contrário, vai se procurar um endereço
	 * secundário. Lança exceção se nenhum endereço for encontrado.
	 */
	private BigDecimal getCodEndMovVertical(BigDecimal codEndQuebra, BigDecimal codEndPref, BigDecimal codEndSec)
			throws Exception {
		BigDecimal codEndMovVertical = null;
		// The preferred address is taken only when it holds no stock and is active. A secondary
		// code of 0 means there is no secondary address to search.
		if (!existeEstoqueEndereco(codEndPref) && !estaInativo(codEndPref, dwfEntityFacade)) {
			codEndMovVertical = codEndPref;
		} else if (codEndSec.intValue() != 0) {
			codEndMovVertical = buscaEndMovVertSec(codEndSec);
		}

		// Null is turned into zero so one check covers both "no secondary address" and "search
		// found nothing".
		codEndMovVertical = BigDecimalUtil.getValueOrZero(codEndMovVertical);
		if (codEndMovVertical.intValue() == 0) {
			throw new Exception("Erro na geração das tarefas. Não existe endereço de movimentação vertical disponível para o Endereço: " + codEndQuebra + " - " + getDescricaoEndereco(codEndQuebra, dwfEntityFacade));
		}

		return codEndMovVertical;
	}

	public void insereItensTarefa(TipoTarefa tipoTarefa, BigDecimal nuTarefa, List<DynamicVO> itensTarefas)
			throws Exception {

		// Runs once over the whole list before any item is given NUTAREFA or saved.
		organizarTarefas(tipoTarefa, itensTarefas, "A", codUsu, dwfEntityFacade);

		for (DynamicVO ittVO : itensTarefas) {
			ittVO.setProperty("NUTAREFA", nuTarefa);

			// Stock is adjusted before the item is created. A failure here stops the loop before
			// that item is inserted.
			atualizaEstoqueTarefa(ittVO, ittVO.asBigDecimal("QTDORIG"), ittVO.asBigDecimal("QTDDEST"), null);

			PersistentLocalEntity ittEntity = dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) ittVO);
			// Later steps read the value object returned by the created entity, so they see the
			// values as stored.
			ittVO = (DynamicVO) ittEntity.getValueObject();

			insereMovimentacaoVertical(ittVO);
		}
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa) throws Exception {
		return insereTarefa(tipoTarefa, null, null);
	}

	private PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga)
			throws Exception {
		return insereTarefa(tipoTarefa, codEmpOC, ordemCarga, null);
	}

	public PersistentLocalEntity insereTarefa(TipoTarefa tipoTarefa, BigDecimal codEmpOC, BigDecimal ordemCarga,
			BigDecimal nuConferencia) throws Exception {

		DynamicVO tarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Tarefa");
		tarVO.setProperty("CODTAREFA", BigDecimal.valueOf(tipoTarefa.getCodTarefa()));
		tarVO.setProperty("SITUACAO", "A");

		// Zero and null are both stored as null, never as 0.
		if (BigDecimalUtil.getValueOrZero(codEmpOC).intValue() == 0) {
			tarVO.setProperty("CODEMPOC", null);
		} else {
			tarVO.setProperty("CODEMPOC", codEmpOC);
		}

		if (BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0) {
			tarVO.setProperty("ORDEMCARGA", null);
		} else {
			tarVO.setProperty("ORDEMCARGA", ordemCarga);
		}

		// Null leaves the default value from the new instance in place.
		if (nuConferencia != null) {
			tarVO.setProperty("NUCONFERENCIA", nuConferencia);
		}

		tarVO.setProperty("CODUSU", codUsu);
		tarVO.setProperty("DTALTER", TimeUtils.getNow());
		tarVO.setProperty("DTTAREFA", TimeUtils.getNow());
		PersistentLocalEntity tarEntity = dwfEntityFacade.createEntity("Tarefa", (EntityVO) tarVO);

		return tarEntity;
	}

	private void limpaDocaOrdemCarga(BigDecimal codEmpOC, BigDecimal ordemCarga) throws Exception {

		// A zero codEmpOC matches order loads of any company. Otherwise it matches the company's
		// CODEMPOC, or the company itself when that is null. For example, codEmpOC 3 with CODEMPOC
		// 1 clears the docks of company 1's loads with this number.
		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga",
				"((? = 0) OR this.CODEMP = (SELECT CASE WHEN CODEMPOC IS NULL THEN CODEMP ELSE CODEMPOC END FROM TGFEMP WHERE CODEMP = ?)) AND this.ORDEMCARGA = ?",
				new Object[] { codEmpOC, codEmpOC, ordemCarga }));

		Iterator<?> ite = ordensCarga.iterator();

		while (ite.hasNext()) {
			PersistentLocalEntity ocEntity = (PersistentLocalEntity) ite.next();
			DynamicVO ocVO = (DynamicVO) ocEntity.getValueObject();

			ocVO.setProperty("CODDOCA", null);
			ocEntity.setValueObject((EntityVO) ocVO);
		}
	}

	public static void limparVolumesConferidosUsuario(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		try {
			dwfEntityFacade
					.removeByCriteria(new FinderWrapper("VolumeConferidoColetor", " this.CODUSUCONF = ? ", codUsu));
		} catch (Exception e) {
			// falha na remoção é ignorada
		}
	}

	private void limparEspeciaisSobraPerda(ChaveEstoqueMGE chaveMGE) throws Exception {
		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<Object>();
		where.append(
				"this.ESTOQUE <> 0 AND EXISTS(SELECT 1 FROM TGFEMP WHERE this.CODEND IN(CODENDSOBRA,CODENDPERDA) AND CODEMP = ?)");
		params.add(chaveMGE.codEmp);
		where.append(" AND this.CODPROD = ?");
		params.add(chaveMGE.codProd);
		where.append(" AND this.CONTROLE = ?");
		params.add(chaveMGE.controle);

		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()));
	}

	private boolean necessitaReabastecimento(EstoqueEnderecoVO estoqueVO, boolean reabastecerEstMinZero)
			throws Exception {
		boolean result = false;

		// Without a JDBC connection the check is skipped and reports no replenishment.
		if (CacheCenter.getJdbc() == null) {
			return false;
		}
		
		NativeSql queValidaReabastecimento = CacheCenter.getInstance()
				.getSQLFromCache("queValidaReabastecimento.sql");
		// The query is built once and cached by file name, so every call shares one instance and
		// rebinds all its parameters before running.
		if (queValidaReabastecimento == null) {
			queValidaReabastecimento = new NativeSql(CacheCenter.getJdbc());
			queValidaReabastecimento.loadSql(WmsHelper.class, "queValidaReabastecimento.sql");
			queValidaReabastecimento.setReuseStatements(true);
			CacheCenter.getInstance().putSQLOnCache("queValidaReabastecimento.sql", queValidaReabastecimento);
		}

		queValidaReabastecimento.setNamedParameter("CODEMP", estoqueVO.getCODEMP());
		queValidaReabastecimento.setNamedParameter("CONTROLE",
				ComercialUtils.trimControleEstoque(estoqueVO.getCONTROLE()));
		queValidaReabastecimento.setNamedParameter("CODEND", estoqueVO.getCODEND());
		queValidaReabastecimento.setNamedParameter("CODPROD", estoqueVO.getCODPROD());
		queValidaReabastecimento.setNamedParameter("CODVOL", estoqueVO.getCODVOL());
		queValidaReabastecimento.setNamedParameter("CODPARC", estoqueVO.getCODPARC());
		queValidaReabastecimento.setNamedParameter("CODLOCAL", estoqueVO.getCODLOCAL());
		queValidaReabastecimento.setNamedParameter("REABASTECER_EST_MIN_ZERO", reabastecerEstMinZero ? "S" : "N");
		ResultSet rset = queValidaReabastecimento.executeQuery();
		// Any returned row means the address needs replenishment. Only the first row is read.
		result = rset.next();
		rset.close();

		return result;
	}

	public boolean ordemCargaEnviadaWMS(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		// Returns false without querying when the parameter is off or the order load is null or
		// zero.
		if (!paramSeparacaoPorAreaConferencia || BigDecimalUtil.getValueOrZero(ordemCarga).intValue() == 0) {
			return false;
		}

		Collection<?> ordensCarga = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("OrdemCarga",
				"this.CODEMP = ? AND this.ORDEMCARGA = ? AND this.ENVIOWMS = 'S'", new Object[] { codEmp, ordemCarga }));

		return !ordensCarga.isEmpty();
	}

	public void setaDocaLiberada(BigDecimal codDoca) throws Exception {
		PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
		DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
		docaVO.setProperty("SITUACAO", "L");
		docaEntity.setValueObject((EntityVO) docaVO);
	}

	/**
	 * Sends the given notes to the WMS as one receipt on one dock. The result has qtdProc,
	 * qtdProcErro and one "nota" element per skipped note with its reason.
	 */
	public static Element processaEnvioRecebimentoWms(
												JdbcWrapper jdbc
												, EntityFacade dwfEntityFacade
												, List<BigDecimal> listNuNota
												, Date dataRecebimento
												, BigDecimal docaRecebimento
												, BigDecimal veiculoRecebimento
												, BigDecimal transportadoraRecebimento
	) throws Exception {
		// Evita dois recebimentos simultâneos na mesma doca
		try {
			// Lock key per dock, e.g. dock 7 gives "recebimento.doca:7". A failed lock is turned
			// into a message asking for another dock.
			TXLock.getSingleton().lockResource(new StringBuilder("recebimento.doca:").append(docaRecebimento).toString(), false);
		} catch (TXLock.LockNotAcquiredException e) {
			throw new IllegalStateException("Já existe recebimento em andamento para a doca " + docaRecebimento + ". Selecione outra.");
		}

		// A single note cannot mix companies, so the query is skipped.
		if (listNuNota.size() > 1) {
			if (temMultiplasEmpresas(listNuNota, dwfEntityFacade)) {
				throw new Exception("Não permitido envio de Notas de empresas diferentes no mesmo Recebimento no WMS.");
			}
		}

		PersistentLocalEntity entityDoca = dwfEntityFacade.findEntityByPrimaryKey("Doca", new Object[]{docaRecebimento});
		DynamicVO docaVO = (DynamicVO) entityDoca.getValueObject();
		// A dock in situation "O" or "R" is refused. "R" is the value this method writes once a
		// receipt is sent, so a dock cannot take a second receipt while it is still marked that
		// way.
		if ("O-R".indexOf(docaVO.asString("SITUACAO")) > -1) {
			throw new Exception("A Doca " + docaRecebimento + " não está disponível.");
		}

		if (transportadoraRecebimento.intValue() > 0) {
			NativeSql queLocalizaAgendamento = new NativeSql(jdbc);
			queLocalizaAgendamento.loadSql(WmsHelper.class, "WmsHelper_queLocalizaAgendamentoDescarga.sql");
			queLocalizaAgendamento.setNamedParameter("CODTRANSP", transportadoraRecebimento);
			ResultSet rsQueLocalizaAgendamento = queLocalizaAgendamento.executeQuery();
			if (rsQueLocalizaAgendamento.next() && rsQueLocalizaAgendamento.getInt("QTDPENDENTE") == 0) {
				throw new Exception("Agenda de descarga pendente para o Veículo/Transportador informados não foi localizada.");
			}
		}

		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsuLogado = authInfo.getUserID();

		BigDecimal nuRecebimento = BigDecimal.ZERO;
		NativeSql queBuscaProdSemCodBarras = new NativeSql(jdbc);
		queBuscaProdSemCodBarras.setReuseStatements(true);
		queBuscaProdSemCodBarras.loadSql(WmsHelper.class, "WmsHelper_queBuscaProdSemCodBarras.sql");
		NativeSql queItensNotaRecebimento = new NativeSql(jdbc);
		queItensNotaRecebimento.setReuseStatements(true);
		queItensNotaRecebimento.loadSql(WmsHelper.class, "WmsHelper_queItensNotaRecebimento.sql");

		Element notas = new Element("notas");

		// Busca as informações dos pedidos solicitados
		for (BigDecimal nuNota : listNuNota) {
			PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO) entityCabNota.getValueObject();
            String tipMov = cabVO.asString("TIPMOV");
            BigDecimal numNota = cabVO.asBigDecimal("NUMNOTA");

			// Failures that throw, as here, abort the whole batch. Failures sent through
			// buildBlacklistRecebimentoWms only skip the current note and are reported back.
			if ("O".equals(tipMov) && !cabVO.asBoolean("PENDENTE")) {
				throw new Exception("O pedido (" + nuNota + ") não está pendente.");
			}

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// A zero NUMNOTA is refused only when the TOP's BASENUMERACAO is "S".
			if (cabVO.asInt("NUMNOTA") == 0) {
				if ("S".equals(topVO.asString("BASENUMERACAO"))) {
					throw new Exception("O número da nota deve ser diferente de zero. Nota número único: " + nuNota + ".");
				}
			}

        	if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP " + topVO.asInt("CODTIPOPER") + " não está configurada para dar entrada de estoque no WMS."));
				continue;
        	}

			if ("N".equals(topVO.asString("UTILIZAWMS"))) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP não está configurada para utilizar o WMS."));
				continue;
        	}

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.asBigDecimal("CODEMP")});
			if (!empresaVO.asBoolean("UTILIZAWMS")) {
				throw new Exception("A Empresa " + empresaVO.asInt("CODEMP") + " não está configurada para utilizar o WMS.");
			}

			// Verifica se existem itens para envio
			queItensNotaRecebimento.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueItensNotaRecebimento = queItensNotaRecebimento.executeQuery();
			// This next() consumes the first item row, so the do-while further down has to write
			// that row before advancing. A plain while loop would drop the first item.
			boolean temItensNotaRecebimento = rsQueItensNotaRecebimento.next();
			if (!temItensNotaRecebimento) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Não existem itens controlados pelo WMS pendentes de envio nesta nota."));
				continue;
			}

	       if ("C-D".indexOf(tipMov) > -1) {
                if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                    // Purchase and return notes that are not yet confirmed are confirmed here. If
                    // confirmation asks for releases, the note is skipped instead of sent.
                    JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
                    BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
                    ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras, false, true);
                    if (bRegras.getLiberacoesSolicitadas() != null && !bRegras.getLiberacoesSolicitadas().isEmpty()) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Liberações pendentes"));
                        continue;
                    }
				} else {
					int tpEmisNfe = cabVO.asInt("TPEMISNFE");

					// An unapproved NFe is accepted only with TPEMISNFE 2 or 9, or with 4 plus a
					// NUMREGDPEC filled in.
					if (ComercialUtils.ehNFE(cabVO) && !"A".equals(cabVO.asString("STATUSNFE")) && (tpEmisNfe != 2 && tpEmisNfe != 9 && (tpEmisNfe != 4 || cabVO.asString("NUMREGDPEC").isEmpty()))) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Para enviar para o WMS a NFe deve estar aprovada ou em contingência."));
	                    continue;
					}
				}
			}

			// Freight charged on the note must already have a freight financial entry (RECDESP -1,
			// DESDOBDUPL 'F') or be linked through FreteNotaFinanceiro.
			if (!cabVO.asBoolean("TIPFRETE") && cabVO.asDouble("VLRFRETE") > 0.0) {
				Collection<?> financeiroFrete = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.RECDESP = -1 AND this.DESDOBDUPL = 'F'", new Object[]{nuNota}));
				if (financeiroFrete.isEmpty()) {
					if (!possuiFreteMultiplasNotas(dwfEntityFacade, nuNota)) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Financeiro do frete deve ser lançado primeiro"));
						continue;
					}
				}
			}

			// Verifica se existem itens sem código de barras cadastrado
			Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.UTILIZAWMS = 'S')", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			boolean existeProdutoSemCodBarras = false;
			for (PersistentLocalEntity itemNotaEntity : itensEntityVO) {
				DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
				queBuscaProdSemCodBarras.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queBuscaProdSemCodBarras.setNamedParameter("CODVOL", itemVO.asString("CODVOL"));
				queBuscaProdSemCodBarras.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
				ResultSet rsQueBuscaProdSemCodBarras = null;
				try	{
					 rsQueBuscaProdSemCodBarras = queBuscaProdSemCodBarras.executeQuery();

					 // The loop keeps going while products have a barcode. At the first product
					 // without one, it sets the flag and breaks, and the finally block closes the
					 // result set before the break takes effect.
					 if (!rsQueBuscaProdSemCodBarras.next() || rsQueBuscaProdSemCodBarras.getInt("QTDSEMCODBARRA") <= 0 || existeProdutoSemCodBarras) {
						 continue;
					 }
					 existeProdutoSemCodBarras = true;
				} finally {
					JdbcUtils.closeResultSet(rsQueBuscaProdSemCodBarras);
				}
				break;
			}
			if (existeProdutoSemCodBarras) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Um ou mais produtos da nota não possuem código de barras cadastrado."));
				continue;
			}

			// Only the first accepted note creates the Recebimento header. Later notes attach to
			// the same NURECEBIMENTO, so CONFFINAL and USACONFPARCIAL follow the first accepted
			// note's TOP.
			if (nuRecebimento.intValue() == 0) {
				DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
				recebimentoVO.setProperty("NUNOTA", nuNota);
				recebimentoVO.setProperty("CODDOCA", docaRecebimento);
				recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
				// Without a date, today's date with the time cleared is used.
				recebimentoVO.setProperty("DTRECEBIMENTO", dataRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dataRecebimento);
				recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO );
				recebimentoVO.setProperty("CODUSU", codUsuLogado);
				recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
				String permConfParcialWMS = topVO.asString("PERMCONFPARCIALWMS");
				// When the TOP allows partial conference, the receipt starts with CONFFINAL "N".
				recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
				recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);

				PersistentLocalEntity entityRecebimento = dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
				nuRecebimento = ((DynamicVO)entityRecebimento.getValueObject()).asBigDecimal("NURECEBIMENTO");
			}

			DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
			notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
			notasRecebimentoVO.setProperty("NUNOTA", nuNota);
			dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);
			// The cursor already sits on the first item from the emptiness check, so every pending
			// item of the note becomes an ItemNotaRecebimento under the shared receipt.
			do {
				gerarItemNotaRecebimento(dwfEntityFacade, nuRecebimento, nuNota, rsQueItensNotaRecebimento);
			} while (rsQueItensNotaRecebimento.next());

			// The transporter is written to the note header only when positive. The vehicle is
			// written only alongside a transporter.
			if (transportadoraRecebimento.intValue() > 0) {
				cabVO.setProperty("CODPARCTRANSP", transportadoraRecebimento);
				if (veiculoRecebimento.intValue() > 0) {
					cabVO.setProperty("CODVEICULO", veiculoRecebimento);
				}
				entityCabNota.setValueObject((EntityVO) cabVO);
			}
		}

		// Each rejected note adds exactly one "nota" element, and any other failure throws
		// instead. The difference is therefore the accepted count. For example, 5 notes with 2
		// rejected gives qtdProc 3 and qtdProcErro 2.
		int qtdProcessadaErro = notas.getContentSize();
		int qtdProcessada = listNuNota.size() - qtdProcessadaErro;
		// The dock is marked "R" only if at least one note was accepted. If every note is
		// rejected, the dock keeps its situation.
		if (qtdProcessada > 0) {
			docaVO.setProperty("SITUACAO", "R");
			entityDoca.setValueObject((EntityVO) docaVO);
		}

		Element retorno = new Element("retorno");
		XMLUtils.addAttributeElement(retorno, "qtdProc", qtdProcessada);
		XMLUtils.addAttributeElement(retorno, "qtdProcErro", qtdProcessadaErro);
		retorno.addContent(notas);
		return retorno;
	}

	private static boolean possuiFreteMultiplasNotas(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
		if (dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ? ", new Object[]{nuNota})).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts distinct companies among the notes, ignoring companies with UTILIZAWMS = 'N'. Notes
	 * from those companies are rejected later by the company check in the loop.
	 */
	private static boolean temMultiplasEmpresas(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception {
		boolean temMultiplasEmpresas = false;

		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT EMP.CODEMP) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFEMP EMP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODEMP = EMP.CODEMP ");
		nativeSql.appendSql("    AND EMP.UTILIZAWMS <> 'N' ");

		ResultSet rs = nativeSql.executeQuery();
		while (rs.next()) {
			temMultiplasEmpresas = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplasEmpresas;
	}

	private static void gerarItemNotaRecebimento(EntityFacade dwfEntityFacade, BigDecimal nuRecebimento, BigDecimal nuNota, ResultSet rsQueItensNotaRecebimento) throws SQLException, Exception {
		DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
		itemNotaRecebimentoVO.setProperty("NUNOTA", nuNota);
		itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
		itemNotaRecebimentoVO.setProperty("SEQNOTA", rsQueItensNotaRecebimento.getBigDecimal("SEQUENCIA"));
		itemNotaRecebimentoVO.setProperty("QTDWMS", rsQueItensNotaRecebimento.getBigDecimal("QTDENVIAR"));
		dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
	}

	/**
	 * numNota here is the note's NUMNOTA, not its NUNOTA.
	 */
	private static Element buildBlacklistRecebimentoWms(String numNota, String motivo) {
		Element nota = new Element("nota");
		nota.setAttribute("numNota", numNota);
		nota.setAttribute("motivo", motivo);
		return nota;
	}

	/**
	 * Writes one ItemConferencia clone per lot child. Each quantity is converted from
	 * codVolExplosaoLote to the product's own CODVOL.
	 */
	public static void explodirLoteRecontagem(ItemConferenciaVO itemConfVO, Element quantidadesLoteElement, String codVolExplosaoLote) throws Exception {
		List<Element> itensRecontagem = quantidadesLoteElement.getChildren();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlProxCoi = null;
		ResultSet rset = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlProxCoi = new NativeSql(jdbc);
			sqlProxCoi.setReuseStatements(true);
			sqlProxCoi.appendSql(" SELECT MAX(SEQUENCIA) + 1 AS SEQ ");
			sqlProxCoi.appendSql(" FROM TGWCOI ");
			sqlProxCoi.appendSql(" WHERE NUCONFERENCIA = :NUCONFERENCIA ");
			sqlProxCoi.appendSql("   AND CODPROD = :CODPROD ");
			sqlProxCoi.appendSql("   AND TIPOVOLUME = :TIPOVOLUME ");
			sqlProxCoi.appendSql("   AND CODVOLUME = :CODVOLUME ");
			sqlProxCoi.appendSql("   AND CONTROLE = :CONTROLE ");
			sqlProxCoi.setNamedParameter("NUCONFERENCIA", itemConfVO.getNUCONFERENCIA());
			sqlProxCoi.setNamedParameter("CODPROD", itemConfVO.getCODPROD());
			sqlProxCoi.setNamedParameter("TIPOVOLUME", itemConfVO.getTIPOVOLUME());
			sqlProxCoi.setNamedParameter("CODVOLUME", itemConfVO.getCODVOLUME());

			ProdutoVO prodVO = (ProdutoVO)((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemConfVO.getCODPROD()})).wrapInterface(ProdutoVO.class);

			for (Element itemRecontagem : itensRecontagem) {
				int seqCoi = 1;
				String lote = XMLUtils.getAttributeAsString(itemRecontagem, "nroLote");
				BigDecimal qtd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "qtd");
				qtd = converteQuantidadePorUnidadeVolume(prodVO, qtd, codVolExplosaoLote, prodVO.asString("CODVOL"));

				// The statement is reused across lots, and only CONTROLE changes between
				// iterations.
				sqlProxCoi.setNamedParameter("CONTROLE", lote);
				rset = sqlProxCoi.executeQuery();
				// MAX(SEQUENCIA) + 1 is taken per conference, product, volume and lot, so an
				// existing maximum of 3 gives 4. With no rows the result is null, which reads as 0
				// here, so the sequence stays at 1.
				if (rset.next() && rset.getInt("SEQ") > 0) {
					seqCoi = rset.getInt("SEQ");
				}

				DynamicVO novoItemConferenciaLote = itemConfVO.buildClone();
				novoItemConferenciaLote.setProperty("SEQUENCIA", BigDecimal.valueOf(seqCoi));
				novoItemConferenciaLote.setProperty("CONTROLE", lote);
				novoItemConferenciaLote.setProperty("QTDECONF", qtd);
				dwfEntityFacade.createEntity("ItemConferencia", (EntityVO) novoItemConferenciaLote);
			}
		} finally {
			NativeSql.releaseResources(sqlProxCoi);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static class AtualizadorEstoque
	{
		BigDecimal codEmp;
		BigDecimal codLocal;
		String controle;
		BigDecimal codEnd;
		BigDecimal codProd;
		String codVol;
		JdbcWrapper jdbc;
		NativeSql sqlUpd, sqlIns,sqlConsEst, sqlZeraEstoque;
		BigDecimal entPend;
		BigDecimal saiPend;
		BigDecimal entPendVolPad;
		BigDecimal saiPendVolPad;

		BigDecimal estoque;   /*Quantidade de estoque*/
		BigDecimal estVolPad; /*Quantidade de estoque convertida na unidade padrão*/

		BigDecimal idPalete;
		Timestamp dtRec;
		Timestamp dtVal;

		boolean alterouDtRec;
		boolean alterouDtVal;
		boolean limitaZero;

	
		public AtualizadorEstoque(JdbcWrapper jdbc)
		{
			this.jdbc = jdbc;
			reset();
		}
		
		public void adicionarEstoque() throws Exception
		{
			updateEstoque(1);
		}

		/**
		 * Copies the row at the current key into vo, reading null quantities as zero. With no row,
		 * the quantities become zero and the dates null, while IDPALETE in vo keeps whatever it
		 * held.
		 */
		public void atualizaVO(DynamicVO vo) throws Exception
		{
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next())
			{
				vo.setProperty("ESTOQUE", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUE")));
				vo.setProperty("ESTOQUEVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ESTOQUEVOLPAD")));
				vo.setProperty("ENTRADASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRADASPEND")));
				vo.setProperty("ENTRPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("ENTRPENDVOLPAD")));
				vo.setProperty("SAIDASPEND", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDASPEND")));
				vo.setProperty("SAIDPENDVOLPAD", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SAIDPENDVOLPAD")));
				vo.setProperty("IDPALETE", rset.getBigDecimal("IDPALETE"));
				vo.setProperty("DTREC", rset.getTimestamp("DTREC"));
				vo.setProperty("DTVAL", rset.getTimestamp("DTVAL"));
			}
			else
			{
				vo.setProperty("ESTOQUE", BigDecimal.ZERO);
				vo.setProperty("ESTOQUEVOLPAD", BigDecimal.ZERO);
				vo.setProperty("ENTRADASPEND", BigDecimal.ZERO);
				vo.setProperty("ENTRPENDVOLPAD", BigDecimal.ZERO);
				vo.setProperty("SAIDASPEND", BigDecimal.ZERO);
				vo.setProperty("SAIDPENDVOLPAD", BigDecimal.ZERO);
				
				vo.setProperty("DTREC", null);
				vo.setProperty("DTVAL", null);
			}
			rset.close();
		}
		
		public BigDecimal getCodEmp()
		{
			return codEmp;
		}

		public BigDecimal getCodEnd()
		{
			return codEnd;
		}

		public BigDecimal getCodLocal()
		{
			return codLocal;
		}

		public BigDecimal getCodProd()
		{
			return codProd;
		}

		public String getCodVol()
		{
			return codVol;
		}

		public String getControle()
		{
			return controle;
		}
		
		public void releaseResources() throws Exception
		{
			NativeSql.releaseResources(sqlIns);
			NativeSql.releaseResources(sqlUpd);
			NativeSql.releaseResources(sqlConsEst);
			NativeSql.releaseResources(sqlZeraEstoque);
		}
		
		/**
		 * Clears quantities, dates and flags and sets the pallet to the -1 sentinel, but keeps the
		 * key. One instance is reused per thread, so call this between operations, or earlier
		 * quantities and date flags carry into the next update.
		 */
		public void reset()
		{
			entPend = BigDecimal.ZERO;
			saiPend = BigDecimal.ZERO;
			entPendVolPad = BigDecimal.ZERO;
			saiPendVolPad = BigDecimal.ZERO;
			estoque = BigDecimal.ZERO;
			estVolPad = BigDecimal.ZERO;
			idPalete = BigDecimal.valueOf(-1);
			dtRec = null;
			dtVal = null;
			
			alterouDtRec = false;
			alterouDtVal = false;
			limitaZero = false;
		}
		
		public void setCodEmp(BigDecimal codEmp)
		{
			this.codEmp = codEmp;
		}

		public void setCodEnd(BigDecimal codEnd)
		{
			this.codEnd = codEnd;
		}

		public void setCodLocal(BigDecimal codLocal)
		{
			this.codLocal = codLocal;
		}

		public void setCodProd(BigDecimal codProd)
		{
			this.codProd = codProd;
		}

		public void setCodVol(String codVol)
		{
			this.codVol = codVol;
		}

		public void setControle(String controle)
		{
			this.controle = controle;
		}
		
		public void setDtRec(Timestamp dtRec)
		{
			// A null receipt date is ignored, so DTREC can't be cleared through this setter, while
			// setDtVal(null) does mark DTVAL to be set to null.
			if (dtRec!=null) {
			this.dtRec = dtRec;
			alterouDtRec = true;
			}
		}

		public void setDtVal(Timestamp dtVal)
		{
			this.dtVal = dtVal;
			alterouDtVal = true;
		}
		
		public void setEntPend(BigDecimal qtde)
		{
			entPend = qtde;
		}
		
		public void setEntPendVolPad(BigDecimal qtde)
		{
			entPendVolPad = qtde;
		}
		
		public void setEstoque(BigDecimal qtde)
		{
			estoque = qtde;
		}
		
		public void setEstVolPad(BigDecimal qtde)
		{
			estVolPad = qtde;
		}

		public void setIdPalete(BigDecimal idPalete)
		{
			this.idPalete = idPalete;
		}

		public void setLimitaZero(boolean limitaZero)
		{
			this.limitaZero = limitaZero;
		}

		public void setPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd, BigDecimal codProd, String codVol)
		{
			this.codEmp = codEmp;
			this.codLocal = codLocal;
			this.controle = controle;
			this.codEnd = codEnd;
			this.codProd = codProd;
			this.codVol = codVol;
		}
		
		public void setPK(EstoqueEnderecoPK pk)
		{
			this.codEmp = pk.getCodEmp();
			this.codLocal = pk.getCodLocal();
			this.controle = pk.getControle();
			this.codEnd = pk.getCodEnd();
			this.codProd = pk.getCodProd();
			this.codVol = pk.getCodVol();
		}

		public void setSaiPend(BigDecimal qtde)
		{
			saiPend = qtde;
		}
		
		public void setSaiPendVolPad(BigDecimal qtde)
		{
			saiPendVolPad = qtde;
		}
		
		public void subtrairEstoque() throws Exception
		{
			updateEstoque(-1);
		}
		
		/**
		 * True only when a row exists and its ESTOQUE is above zero.
		 */
		public boolean temEstoque() throws Exception
		{
			boolean result = false;
			inicializaSQLConsEstoque();
			atualizaParamsChave(sqlConsEst);
			ResultSet rset = sqlConsEst.executeQuery();
			if (rset.next())
			{
				result = rset.getDouble("ESTOQUE") > 0;
			}
			rset.close();
			return result;
		}

		/**
		 * @param sinal Negativo para decrementar; caso contrário, incrementa.
		 * @throws Exception
		 */
		public void updateEstoque(int sinal) throws Exception
		{
			double lEntPend, lSaiPend, lEntPendVolPad, lSaiPendVolPad, lEstoque, lEstVolPad;
			inicializaSQLUpd();
			atualizaParamsChave(sqlUpd);
	
			
			// Any negative sinal negates all six quantities; zero or positive passes them
			// unchanged. Values go through double, so BigDecimal precision beyond double is lost
			// before the SQL.
			if (sinal < 0) /*Uma subtracao?*/
			{
				lEntPend = entPend.negate().doubleValue();
				lSaiPend = saiPend.negate().doubleValue();
				lEntPendVolPad = entPendVolPad.negate().doubleValue();
				lSaiPendVolPad = saiPendVolPad.negate().doubleValue();
				lEstoque = estoque.negate().doubleValue();
				lEstVolPad = estVolPad.negate().doubleValue();
			}
			else
			{
				lEntPend = entPend.doubleValue();
				lSaiPend = saiPend.doubleValue();
				lEntPendVolPad = entPendVolPad.doubleValue();
				lSaiPendVolPad = saiPendVolPad.doubleValue();
				lEstoque = estoque.doubleValue();
				lEstVolPad = estVolPad.doubleValue();
			}
			
			sqlUpd.setNamedParameter("EPEN", lEntPend);
			sqlUpd.setNamedParameter("EPEN_VP", lEntPendVolPad);
			sqlUpd.setNamedParameter("SPEN", lSaiPend);
			sqlUpd.setNamedParameter("SPEN_VP", lSaiPendVolPad);
			sqlUpd.setNamedParameter("EST", lEstoque);
			sqlUpd.setNamedParameter("EST_VP", lEstVolPad);
			
			sqlUpd.setNamedParameter("IDPALETE", idPalete);
			
			sqlUpd.setNamedParameter("ALTEROU_DTREC", alterouDtRec ? "S" : "N");
			sqlUpd.setNamedParameter("DTREC", dtRec);
			
			sqlUpd.setNamedParameter("ALTEROU_DTVAL", alterouDtVal ? "S" : "N");
			sqlUpd.setNamedParameter("DTVAL", dtVal);
			
			sqlUpd.setNamedParameter("LIMITAZERO", limitaZero ? "S" : "N");
			
			this.adicionaProdutoListenerTransacao();
			
			// An UPDATE that matches no row falls back to an INSERT only when sinal is positive;
			// with sinal zero or negative the missing row is an error. The product has already
			// been recorded in the listener cache by then, so it stays recorded even when this
			// throws.
			if (!sqlUpd.executeUpdate())
			{
				if (sinal <= 0)
					throw new Exception("Estoque por endere\u00e7o n\u00e3o encontrado: Prod:" + codProd + ", Unid: " + codVol + ", End: " + codEnd);
				
				/*Não encontrou, tentar inserir.*/
				this.inicializaSQLIns();
				this.atualizaParamsChave(sqlIns);
	
				sqlIns.setNamedParameter("EPEN", lEntPend);
				sqlIns.setNamedParameter("EPEN_VP", lEntPendVolPad);
				sqlIns.setNamedParameter("SPEN", lSaiPend);
				sqlIns.setNamedParameter("SPEN_VP", lSaiPendVolPad);
				sqlIns.setNamedParameter("EST", lEstoque);
				sqlIns.setNamedParameter("EST_VP", lEstVolPad);
				// On insert the -1 sentinel becomes NULL, and the deltas are stored exactly as
				// given, so LIMITAZERO has no effect on a new row.
				sqlIns.setNamedParameter("IDPALETE", (idPalete != null && idPalete.intValue()==-1 ? null : idPalete));
				sqlIns.setNamedParameter("DTREC", dtRec);
				sqlIns.setNamedParameter("DTVAL", dtVal);
				sqlIns.executeUpdate();
			}
		}
		
		/**
		 * Zeroes both ESTOQUE and ESTOQUEVOLPAD, but only on a row whose ESTOQUE is negative; a
		 * negative ESTOQUEVOLPAD with ESTOQUE at or above zero is left as is.
		 */
		public void zeraSeNegativo() throws Exception
		{
			inicializaSQLZeraEstoque();
			this.atualizaParamsChave(sqlZeraEstoque);
			
			this.adicionaProdutoListenerTransacao();
			
			sqlZeraEstoque.executeUpdate();
		}
		
		private void adicionaProdutoListenerTransacao() throws Exception
		{
			// When this parameter is on, every stock change needs the thread-local map from
			// MgeWmsSPListener; without it the change fails before any SQL runs. Entries are
			// appended per address, and duplicates are kept.
			final boolean validarEntradasSaidasPendentes = (Boolean) MGECoreParameter.getParameter("wms.validar.entradas.saidas.pendentes");
			
			if (!validarEntradasSaidasPendentes)
				return;
			
			Map<BigDecimal, Collection<Map<String, Object>>> produtosAtualizadosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
			
			if (produtosAtualizadosPorEndereco == null)
				throw new Exception("Erro interno: cache de produtos atualizados n\u00e3o encontrado.");
			
			if (!produtosAtualizadosPorEndereco.containsKey(codEnd))
				produtosAtualizadosPorEndereco.put(codEnd, new ArrayList<Map<String, Object>>());
			
			Map<String, Object> produto = new HashMap<String, Object>();
			produto.put("CODPROD", codProd);
			produto.put("CODVOL", codVol);
			produto.put("CONTROLE", ComercialUtils.trimControleEstoque(controle));
			produtosAtualizadosPorEndereco.get(codEnd).add(produto);
		}
		
		/**
		 * These six columns are the key; atualizaParamsChave must bind the same names for every
		 * statement built with this clause.
		 */
		private void adicionaWhere(NativeSql sql)
		{
			sql.appendSql(" WHERE");
			sql.appendSql(" CODEMP = :CODEMP");
			sql.appendSql(" AND CODLOCAL = :CODLOCAL");
			sql.appendSql(" AND CODEND = :CODEND");
			sql.appendSql(" AND CODPROD = :CODPROD");
			sql.appendSql(" AND CONTROLE = :CONTROLE");
			sql.appendSql(" AND CODVOL = :CODVOL");
		}
		
		private void atualizaParamsChave(NativeSql sql)
		{
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODLOCAL", codLocal);
			sql.setNamedParameter("CODEND", codEnd);
			sql.setNamedParameter("CODPROD", codProd);
			sql.setNamedParameter("CONTROLE", controle);
			sql.setNamedParameter("CODVOL", codVol);
		}

		/**
		 * Each statement is built once per instance and reused; releaseResources frees all four.
		 */
		private void inicializaSQLConsEstoque()
		{
			if (sqlConsEst == null)
			{
				this.sqlConsEst = new NativeSql(jdbc);
				sqlConsEst.appendSql(" SELECT ESTOQUE,ESTOQUEVOLPAD,ENTRADASPEND,ENTRPENDVOLPAD,SAIDASPEND,SAIDPENDVOLPAD,IDPALETE,DTREC,DTVAL FROM TGWEST ");
				adicionaWhere(sqlConsEst);
				sqlConsEst.setReuseStatements(true);
			}
		}
		
		private void inicializaSQLIns()
		{
			if (sqlIns == null)
			{
				this.sqlIns = new NativeSql(jdbc);
				sqlIns.appendSql(" INSERT INTO TGWEST (CODEMP,CODLOCAL,CODEND,CODPROD,CONTROLE,CODVOL,CODPARC,ENTRADASPEND,SAIDASPEND,ENTRPENDVOLPAD,SAIDPENDVOLPAD,ESTOQUE,ESTOQUEVOLPAD,IDPALETE,DTREC,DTVAL)");
				sqlIns.appendSql(" VALUES(:CODEMP,:CODLOCAL,:CODEND,:CODPROD,:CONTROLE,:CODVOL,0,:EPEN,:SPEN,:EPEN_VP,:SPEN_VP,:EST,:EST_VP,:IDPALETE,:DTREC,:DTVAL)");
				sqlIns.setReuseStatements(true);
			}
		}
		
		private void inicializaSQLUpd() throws Exception
		{
			if (sqlUpd == null)
			{
				this.sqlUpd = new NativeSql(jdbc);
				sqlUpd.appendSql(" UPDATE TGWEST SET");
				
				// Dialect 1 writes an exact 0 when a pending sum cast to 9 decimals is zero, so a
				// leftover like 0.0000000001 is stored as 0. The other dialect adds without
				// rounding.
				if (jdbc.getDialect() == 1)
				{
					/*Usando a funcao CAST para fixar a precisao dos valores somados*/
					sqlUpd.appendSql(" ENTRADASPEND = CASE WHEN CAST((ENTRADASPEND + :EPEN) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((ENTRADASPEND + :EPEN) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" SAIDASPEND = CASE WHEN CAST((SAIDASPEND + :SPEN) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((SAIDASPEND + :SPEN) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = CASE WHEN CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((ENTRPENDVOLPAD + :EPEN_VP) AS NUMERIC(15,9)) END,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = CASE WHEN CAST((SAIDPENDVOLPAD + :SPEN_VP) AS NUMERIC(15,9)) = 0 THEN 0 ELSE CAST((SAIDPENDVOLPAD + :SPEN_VP) AS NUMERIC(15,9)) END,");	
					// With LIMITAZERO 'S', an ESTOQUE of 5 plus an EST of -8 is stored as 0; with
					// 'N' it is stored as -3. ESTOQUEVOLPAD is clamped by its own sum, not by
					// ESTOQUE's.
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN CAST((ESTOQUE + :EST) AS NUMERIC(15,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUE + :EST) AS NUMERIC(15,9)) ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(15,9)) >= 0 OR :LIMITAZERO = 'N' THEN CAST((ESTOQUEVOLPAD + :EST_VP) AS NUMERIC(15,9)) ELSE 0 END),");
				}
				else
				{
					sqlUpd.appendSql(" ENTRADASPEND = ENTRADASPEND + :EPEN,");
					sqlUpd.appendSql(" SAIDASPEND = SAIDASPEND + :SPEN,");
					sqlUpd.appendSql(" ENTRPENDVOLPAD = ENTRPENDVOLPAD + :EPEN_VP,");
					sqlUpd.appendSql(" SAIDPENDVOLPAD = SAIDPENDVOLPAD + :SPEN_VP,");
					sqlUpd.appendSql(" ESTOQUE = (CASE WHEN ESTOQUE + :EST >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUE + :EST ELSE 0 END),");
					sqlUpd.appendSql(" ESTOQUEVOLPAD = (CASE WHEN ESTOQUEVOLPAD + :EST_VP >= 0 OR :LIMITAZERO = 'N' THEN ESTOQUEVOLPAD + :EST_VP ELSE 0 END),");
				}
				
				// -1 keeps the stored pallet. Each date changes only when its flag is 'S'.
				sqlUpd.appendSql(" IDPALETE = (CASE WHEN :IDPALETE = -1 THEN IDPALETE ELSE :IDPALETE END),");
				sqlUpd.appendSql(" DTREC = (CASE WHEN :ALTEROU_DTREC = 'S' THEN CAST(:DTREC AS DATE) ELSE DTREC END),");
				sqlUpd.appendSql(" DTVAL = (CASE WHEN :ALTEROU_DTVAL = 'S' THEN CAST(:DTVAL AS DATE) ELSE DTVAL END)");

				adicionaWhere(sqlUpd);
				sqlUpd.setReuseStatements(true);
			}
		}

		private void inicializaSQLZeraEstoque()
		{
			if (sqlZeraEstoque == null)
			{
				this.sqlZeraEstoque = new NativeSql(jdbc);
				sqlZeraEstoque.appendSql(" UPDATE TGWEST SET ESTOQUE = 0, ESTOQUEVOLPAD = 0 ");
				adicionaWhere(sqlZeraEstoque);
				sqlZeraEstoque.appendSql(" AND ESTOQUE < 0");
				sqlZeraEstoque.setReuseStatements(true);
			}
		}
	} /*class*/

	/**
	 * One instance per thread, held in tlCacheCenter. The barcode, unit and SQL caches live until
	 * unregistry; reset drops only the JDBC wrapper and the stock updater.
	 */
	public static class CacheCenter
	{
		private Map<String, CodProdCodVolPair> cachePorCodbarras;
		private Map<BigDecimal, Map<String, UnidadeAlternativaInfo>> cacheUnidadesAlternativas;
		private EntityFacade dwfEntityFacade;
		private JdbcWrapper jdbc;
		private Map<String, NativeSql> cacheSql;
		private AtualizadorEstoque atualizadorEst;
		
		private CacheCenter(EntityFacade dwfEntityFacade)
		{
			this.dwfEntityFacade = dwfEntityFacade;
			cachePorCodbarras = new HashMap<String, CodProdCodVolPair>();
			cacheUnidadesAlternativas = new HashMap<BigDecimal, Map<String, UnidadeAlternativaInfo>>();
			cacheSql = new HashMap<String, NativeSql>();
		}
		
		public static CacheCenter getInstance()
		{
			return tlCacheCenter.get();
		}
		
		/**
		 * Null when no instance is registered on this thread.
		 */
		public static JdbcWrapper getJdbc()
		{
			return tlCacheCenter.get() != null ? tlCacheCenter.get().jdbc : null;			
		}
		
		/**
		 * An existing instance is kept, and the facade passed is then ignored.
		 */
		public static void registryInstance(EntityFacade dwfEntityFacade)
		{
			if (tlCacheCenter.get() == null)
				tlCacheCenter.set(new CacheCenter(dwfEntityFacade));
		}
		
		public static void reset()
		{
			if (tlCacheCenter.get() != null)
			{
				CacheCenter cc = tlCacheCenter.get();
				cc.jdbc = null;
				cc.atualizadorEst = null;
			}
		}
		
		/**
		 * The instance is removed before the updater is released, so even when release fails and
		 * is rethrown as IllegalStateException the thread is left unregistered.
		 */
		public static void unregistry()
		{
			try
			{
				CacheCenter cc = tlCacheCenter.get();
				tlCacheCenter.remove();
				if (cc != null && cc.atualizadorEst!=null)
					cc.atualizadorEst.releaseResources();
			}
			catch (Exception e)
			{
				IllegalStateException error = new IllegalStateException();
				error.initCause(e);
				throw error;
			}
		}

		/**
		 * A null result is stored but not recognized as cached, so that code is looked up again on
		 * every call.
		 */
		public CodProdCodVolPair buscaPorCodBarras(String codBarras) throws Exception
		{
			CodProdCodVolPair result = cachePorCodbarras.get(codBarras);
			if (result != null)
			{
				return result;
			}
			else
			{
				result = buscaCodProdPorCodBarras(codBarras, dwfEntityFacade);
				cachePorCodbarras.put(codBarras, result);
				return result;
			}
		}

		/**
		 * putJdbcOnCache must come first. The updater keeps the wrapper it was built with until
		 * reset drops it.
		 */
		public AtualizadorEstoque getAtualizadorEstoque() throws Exception
		{
			if (atualizadorEst == null)
			{
				if (jdbc == null)
					throw new Exception("Erro interno: N\u00e3o existe instancia JDBC para CacheCenter.");
				atualizadorEst = new AtualizadorEstoque(jdbc);
			}
			
			return atualizadorEst;			
		}
		
		public EntityFacade getEntityFacade()
		{
			return dwfEntityFacade;
		}
		
		public NativeSql getSQLFromCache(String name)
		{
			return cacheSql.get(name);
		}
		
		public Map<String, UnidadeAlternativaInfo> getUnidadesProduto(BigDecimal codProd)
		{
			return cacheUnidadesAlternativas.get(codProd);
		}
		
		public void putJdbcOnCache(JdbcWrapper jdbc)
		{
			this.jdbc = jdbc;			
		}
		
		public void putSQLOnCache(String name, NativeSql sql)
		{
			cacheSql.put(name, sql);
		}

		public void putUnidadesProduto(BigDecimal codProd, Map<String, UnidadeAlternativaInfo> uas)
		{
			cacheUnidadesAlternativas.put(codProd, uas);
		}
	}

    /**
     * Applies only when the note uses WMS and the operation TIPMOV is "P". The conferred quantity
     * may not exceed QTDNEG minus QTDWMS. Example: QTDNEG 10 and QTDWMS 4 leave 6, so a
     * QTDCONFERIDA of 7 throws.
     */
    public static void validaQtdConferida(final DynamicVO iteVO) throws Exception {
        // The item VO must carry the CabecalhoNota reference, including TipoOperacao.TIPMOV on the
        // header.
        final DynamicVO cabVO = iteVO.asDymamicVO("CabecalhoNota");

        // Só valida se a nota usa WMS e se o TIPMOV da TOP é "P".
        if (WmsHelper.notaUsaWMS(cabVO) && "P".equals(cabVO.asString("TipoOperacao.TIPMOV"))) {
            // Se a quantidade conferida ultrapassar a diferença entre a quantidade total do item e a quantidade
            // já enviada ao WMS então deve gerar uma exceção.
            if (iteVO.asDouble("QTDCONFERIDA") > iteVO.asDouble("QTDNEG") - iteVO.asDouble("QTDWMS")) {
                throw new Exception("Corte acima da quantidade pendente no WMS.");
            }
        }
    }

    /**
     * Looks up the product's storage address by CODEND through the DWF facade, then passes the
     * address and the same facade to the three-argument overload.
     */
    public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Busca o endereço de armazenagem do produto para validar sua capacidade.
        DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem",
                produtoEnderecoVO.asBigDecimal("CODEND"));
        validaCapacidadePesoCubagemEndereco(produtoEnderecoVO, enderecoVO, dwfEntityFacade);
    }

    /**
     * Chave de estoque: empresa, produto, local e controle.
     *
     */
    public static class ChaveEstoqueMGE {
        private BigDecimal codEmp;
        private BigDecimal codProd;
        private BigDecimal codLocal;
        private String controle;

        /**
         * Every value is stored as given. Normalization of codLocal and controle happens only when
         * comparing and hashing.
         */
        public ChaveEstoqueMGE(BigDecimal codEmp, BigDecimal codProd, BigDecimal codLocal, String controle) {
            this.codEmp = codEmp;
            this.codProd = codProd;
            this.codLocal = codLocal;
            this.controle = controle;
        }

        @Override
        public boolean equals(Object other) {
            ChaveEstoqueMGE o = (ChaveEstoqueMGE)other;

            // Codes are compared by intValue/longValue, not BigDecimal.equals, so scale is
            // ignored: 5 and 5.00 match here. A null codLocal counts as zero, and both controles
            // are compared only after trimControleEstoque.
            if (codEmp.intValue() != o.codEmp.intValue()) {
                return false;
            }

            if (codProd.longValue() != o.codProd.longValue()) {
                return false;
            }

            if (BigDecimalUtil.getValueOrZero(codLocal).intValue() != BigDecimalUtil.getValueOrZero(o.codLocal).intValue()) {
                return false;
            }

            if (!ComercialUtils.trimControleEstoque(controle).equals(ComercialUtils.trimControleEstoque(o.controle))) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // The hash uses the same normalizations as equals for codLocal (null becomes "0") and
            // controle (trimmed). codEmp and codProd go in through toString, so they must not be
            // null.
            StringBuilder sb = new StringBuilder();
            sb.append(codEmp.toString()).append(codProd.toString()).append(BigDecimalUtil.getValueOrZero(codLocal).toString()).append(ComercialUtils.trimControleEstoque(controle).toString());

            return sb.toString().hashCode();
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public String getControle() {
            return controle;
        }
    }

    /**
     * Identifies a product and controle pair. Volume, local, lastro and camadas travel along but
     * take no part in equality or hashing.
     */
    public static class CodProdCodVolPair {
        private BigDecimal codProd;
        private String codVol;
        private BigDecimal codLocal;
        private String controle;
        private BigDecimal lastro;
        private BigDecimal camadas;
        
        public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle, BigDecimal lastro, BigDecimal camadas) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.codLocal = codLocal;
            this.controle = controle;
            this.lastro = lastro;
            this.camadas = camadas;
        }
        
        public CodProdCodVolPair(BigDecimal codProd, String codVol, BigDecimal codLocal, String controle) {
            this.codProd = codProd;
            this.codVol = codVol;
            this.codLocal = codLocal;
            this.controle = controle;
            // This constructor leaves lastro and camadas null until the setters fill them in.
            this.lastro = null;
            this.camadas = null;
        }
        
        @Override
        public boolean equals(Object obj) {
            // instanceof rejects null and other types, so they simply compare unequal.
            if (!(obj instanceof CodProdCodVolPair)) {
                return false;
            }
            
            CodProdCodVolPair comp = (CodProdCodVolPair) obj;
            // Equal only when codProd matches by longValue and controle matches exactly. An
            // instance whose codProd or controle is null equals no instance.
            if (this.codProd != null && comp.codProd != null && this.codProd.longValue() == comp.codProd.longValue() && this.controle != null && 
                    this.controle.equals(comp.controle)) {
                return true;
            }
            
            return false;
        }
        
        public BigDecimal getCamadas() {
            return camadas;
        }
        
        public BigDecimal getCodLocal() {
            return codLocal;
        }
        
        public BigDecimal getCodProd() {
            return codProd;
        }
        
        public String getCodVol() {
            return codVol;
        }
        
        public String getControle() {
            return controle;
        }
        
        public BigDecimal getLastro() {
            return lastro;
        }
        
        @Override
        public int hashCode() {
            StringBuilder sb = new StringBuilder();
            // The hash is built from controle followed by codProd as text. A null field appends
            // "null".
            sb.append(this.controle).append(this.codProd); 
            return sb.toString().hashCode();
        }
        
        public void setCamadas(BigDecimal camadas) {
            this.camadas = camadas;
        }
        
        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }
        
        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }
        
        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }
        
        public void setControle(String controle) {
            this.controle = controle;
        }
        
        public void setLastro(BigDecimal lastro) {
            this.lastro = lastro;
        }
        
        @Override
        public String toString() {
            return new StringBuilder("[").append(codProd).append(",").append(controle).append("]").toString();
        }
    }

    /**
     * Endereços especiais de conferência e de armazenagem.
     *
     */
    public static class EnderecosEspeciais {

        private BigDecimal codEndPerda;
        private BigDecimal codEndSobra;
        private BigDecimal codEndDivergencia;
        private BigDecimal codEndAvaria;
        private BigDecimal codEndArmIndef;

        public EnderecosEspeciais(BigDecimal codEndPerda, BigDecimal codEndSobra, BigDecimal codEndDivergencia,
                BigDecimal codEndAvaria, BigDecimal codEndArmIndef) {
            super();
            this.codEndPerda = codEndPerda;
            this.codEndSobra = codEndSobra;
            this.codEndDivergencia = codEndDivergencia;
            this.codEndAvaria = codEndAvaria;
            this.codEndArmIndef = codEndArmIndef;
        }

        public BigDecimal getCodEndAvaria() {
            return codEndAvaria;
        }

        public BigDecimal getCodEndDivergencia() {
            return codEndDivergencia;
        }

        public BigDecimal getCodEndPerda() {
            return codEndPerda;
        }

        public BigDecimal getCodEndSobra() {
            return codEndSobra;
        }

        public BigDecimal getCodEndArmIndef() {
            return codEndArmIndef;
        }

        public void setCodEndAvaria(BigDecimal codEndAvaria) {
            this.codEndAvaria = codEndAvaria;
        }

        public void setCodEndDivergencia(BigDecimal codEndDivergencia) {
            this.codEndDivergencia = codEndDivergencia;
        }

        public void setCodEndPerda(BigDecimal codEndPerda) {
            this.codEndPerda = codEndPerda;
        }

        public void setCodEndSobra(BigDecimal codEndSobra) {
            this.codEndSobra = codEndSobra;
        }

        public void setCodEndArmIndef(BigDecimal codEndArmIndef) {
            this.codEndArmIndef = codEndArmIndef;
        }
    }

    /**
     * Key of a task item, made of nuTarefa and sequencia. The hash is computed once in the
     * constructor, which works only because the fields cannot be changed afterwards.
     */
    public static class ItemTarefaPK {
        private BigDecimal nuTarefa;
        private BigDecimal sequencia;

        private int hash;

        public ItemTarefaPK(BigDecimal nuTarefa, BigDecimal sequencia) {
            super();
            this.nuTarefa = nuTarefa;
            this.sequencia = sequencia;
            // The ":" separator keeps pairs like 1/23 and 12/3 apart ("1:23" and "12:3"). Null
            // parts become "0", so (null, 4) hashes like (0, 4).
            this.hash = new StringBuilder().append(BigDecimalUtil.getValueOrZero(this.nuTarefa).toString()).append(":").append(BigDecimalUtil.getValueOrZero(this.sequencia).toString()).toString().hashCode();
        }

        public PersistentLocalEntity findEntity(EntityFacade dwfEntityFacade) throws Exception {
            // The primary key order is nuTarefa, sequencia.
            return dwfEntityFacade.findEntityByPrimaryKey("ItemTarefa", new Object[] { nuTarefa, sequencia });
        }

        /**
         * Both parts are compared by intValue with null treated as zero, matching the
         * normalization used for the cached hash.
         */
        public boolean equals(Object obj) {
            ItemTarefaPK itt = (ItemTarefaPK)obj;

            boolean mesmoNutarefa = BigDecimalUtil.getValueOrZero(nuTarefa).intValue() == BigDecimalUtil.getValueOrZero(itt.nuTarefa).intValue();
            boolean mesmaSequencia = BigDecimalUtil.getValueOrZero(sequencia).intValue() == BigDecimalUtil.getValueOrZero(itt.sequencia).intValue();

            if (mesmoNutarefa && mesmaSequencia) {
                return true;
            } else {
                return false;
            }
        }

        public int hashCode() {
            return hash;
        }
    }

    /**
     * Chave primária do estoque por endereço.
     *
     */
    public static class EstoqueEnderecoPK {
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private String controle;
        private BigDecimal codEnd;
        private BigDecimal codProd;
        private String codVol;
        private BigDecimal codParc;

        /**
         * Values are stored as given. controle is not trimmed here, unlike the factory methods and
         * setControle.
         */
        public EstoqueEnderecoPK(BigDecimal codEmp, BigDecimal codLocal, String controle, BigDecimal codEnd,
                BigDecimal codProd, String codVol, BigDecimal codParc) {
            super();
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.controle = controle;
            this.codEnd = codEnd;
            this.codProd = codProd;
            this.codVol = codVol;
            this.codParc = codParc;
        }

        /**
         * noEnderecoOrigem picks CODENDORIGEM and CODVOLORIG, otherwise CODENDDESTINO and
         * CODVOLDEST. The result is the same as montaPorEndOrigem or montaPorEndDestino.
         */
        public EstoqueEnderecoPK(DynamicVO itemTarefaVO, boolean noEnderecoOrigem) {
            this.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            this.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            this.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            this.codEnd =
                noEnderecoOrigem ? itemTarefaVO.asBigDecimal("CODENDORIGEM")
                        : itemTarefaVO.asBigDecimal("CODENDDESTINO");
            this.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            this.codVol = noEnderecoOrigem ? itemTarefaVO.asString("CODVOLORIG") : itemTarefaVO.asString("CODVOLDEST");
            // Keys built from a task item always use partner zero. Only montaPorEstoque reads
            // CODPARC from the row.
            this.codParc = BigDecimal.ZERO;
        }

        private EstoqueEnderecoPK() {
        }

        public static EstoqueEnderecoPK montaPorEndDestino(DynamicVO itemTarefaVO) {
            // This private constructor leaves every field null until the factory fills it in.
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            pk.codEnd = itemTarefaVO.asBigDecimal("CODENDDESTINO");
            pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            pk.codVol = itemTarefaVO.asString("CODVOLDEST");
            pk.codParc = BigDecimal.ZERO;

            return pk;
        }

        public static EstoqueEnderecoPK montaPorEndOrigem(DynamicVO itemTarefaVO) {
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = itemTarefaVO.asBigDecimal("CODEMP");
            pk.codLocal = itemTarefaVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(itemTarefaVO.asString("CONTROLE"));
            pk.codEnd = itemTarefaVO.asBigDecimal("CODENDORIGEM");
            pk.codProd = itemTarefaVO.asBigDecimal("CODPROD");
            pk.codVol = itemTarefaVO.asString("CODVOLORIG");
            pk.codParc = BigDecimal.ZERO;

            return pk;
        }

        public static EstoqueEnderecoPK montaPorEstoque(DynamicVO estoqueEnderecoVO) {
            EstoqueEnderecoPK pk = new EstoqueEnderecoPK();
            pk.codEmp = estoqueEnderecoVO.asBigDecimal("CODEMP");
            pk.codLocal = estoqueEnderecoVO.asBigDecimal("CODLOCAL");
            pk.controle = ComercialUtils.trimControleEstoque(estoqueEnderecoVO.asString("CONTROLE"));
            pk.codEnd = estoqueEnderecoVO.asBigDecimal("CODEND");
            pk.codProd = estoqueEnderecoVO.asBigDecimal("CODPROD");
            pk.codVol = estoqueEnderecoVO.asString("CODVOL");
            // Unlike the task-item builders, this one keeps the partner stored on the stock row.
            pk.codParc = estoqueEnderecoVO.asBigDecimal("CODPARC");

            return pk;
        }

        /**
         * reflectionEquals compares every field with equals, so BigDecimal scale matters: a codEnd
         * of 10 does not match 10.0. The factory methods and setControle trim controle, but the
         * seven-argument constructor stores it as given.
         */
        @Override
        public boolean equals(Object obj) {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        public EstoqueEnderecoVO find(EntityFacade dwfEntityFacade) throws Exception {
            // The key is passed in this order: codEmp, codLocal, controle, codEnd, codProd,
            // codVol, codParc. getPk must keep the same order.
            return (EstoqueEnderecoVO)((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EstoqueEndereco", new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc })).wrapInterface(EstoqueEnderecoVO.class);
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public BigDecimal getCodEnd() {
            return codEnd;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public String getCodVol() {
            return codVol;
        }

        public String getControle() {
            return controle;
        }

        /**
         * A new array is built on each call, in the same order used by find.
         */
        public Object[] getPk() {
            return new Object[] { codEmp, codLocal, controle, codEnd, codProd, codVol, codParc };
        }

        /**
         * The hash covers every field, like reflectionEquals. Calling a setter on a key already
         * stored in a hash map or set changes its hash, and the key can no longer be found.
         */
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setCodEnd(BigDecimal codEnd) {
            this.codEnd = codEnd;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public void setControle(String controle) {
            // Trimming here keeps keys changed after construction comparable with those built by
            // the factory methods.
            this.controle = ComercialUtils.trimControleEstoque(controle);
        }
    }

    /**
     * Conjunto de empresa, local, produto, volume e controle de um estoque por endereço.
     *
     */
    public static class ProdutoEstoqueAjuste {
        private BigDecimal codEmp;
        private BigDecimal codLocal;
        private BigDecimal codProd;
        private String codVol;
        private String controle;

        public ProdutoEstoqueAjuste(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String codVol,
                String controle) {
            super();
            this.codEmp = codEmp;
            this.codLocal = codLocal;
            this.codProd = codProd;
            this.codVol = codVol;
            this.controle = controle;
        }

        /**
         * Used only by montaPorInfoEndereco, which sets every field, so none stay null.
         */
        private ProdutoEstoqueAjuste() {
        }

        public static ProdutoEstoqueAjuste montaPorInfoEndereco(Map<String, Object> infoEndereco) {
            ProdutoEstoqueAjuste endEstoqueAjuste = new ProdutoEstoqueAjuste();
            // Missing numeric keys become BigDecimal.ZERO. Present values must already be
            // BigDecimal, or the cast throws ClassCastException.
            endEstoqueAjuste.codEmp = infoEndereco.get("CODEMP") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODEMP");
            endEstoqueAjuste.codLocal = infoEndereco.get("CODLOCAL") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODLOCAL");
            endEstoqueAjuste.codProd = infoEndereco.get("CODPROD") == null ? BigDecimal.ZERO : (BigDecimal)infoEndereco.get("CODPROD");
            // A missing CONTROLE or CODVOL becomes a single space, not null. Any other value is
            // turned to text with toString.
            endEstoqueAjuste.controle = infoEndereco.get("CONTROLE") == null ? " " : infoEndereco.get("CONTROLE").toString();
            endEstoqueAjuste.codVol = infoEndereco.get("CODVOL") == null ? " " : infoEndereco.get("CODVOL").toString();

            return endEstoqueAjuste;
        }

        /**
         * This class uses BigDecimal.hashCode, which depends on scale, consistent with equals. So
         * codProd 7 and 7.0 are different keys.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((codEmp == null) ? 0 : codEmp.hashCode());
            result = prime * result + ((codLocal == null) ? 0 : codLocal.hashCode());
            result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
            result = prime * result + ((codVol == null) ? 0 : codVol.hashCode());
            result = prime * result + ((controle == null) ? 0 : controle.hashCode());
            return result;
        }

        /**
         * Every field is compared with equals and nulls are allowed, so two objects with the same
         * null field are equal. The getClass check excludes subclasses.
         */
        @Override
        public boolean equals(Object obj) {
            if ( this == obj ) {
                return true;
            }
            if ( obj == null ) {
                return false;
            }
            if ( getClass() != obj.getClass() ) {
                return false;
            }
            ProdutoEstoqueAjuste other = (ProdutoEstoqueAjuste)obj;
            if ( codEmp == null ) {
                if ( other.codEmp != null ) {
                    return false;
                }
            } else if ( !codEmp.equals(other.codEmp) ) {
                return false;
            }
            if ( codLocal == null ) {
                if ( other.codLocal != null ) {
                    return false;
                }
            } else if ( !codLocal.equals(other.codLocal) ) {
                return false;
            }
            if ( codProd == null ) {
                if ( other.codProd != null ) {
                    return false;
                }
            } else if ( !codProd.equals(other.codProd) ) {
                return false;
            }
            if ( codVol == null ) {
                if ( other.codVol != null ) {
                    return false;
                }
            } else if ( !codVol.equals(other.codVol) ) {
                return false;
            }
            if ( controle == null ) {
                if ( other.controle != null ) {
                    return false;
                }
            } else if ( !controle.equals(other.controle) ) {
                return false;
            }
            return true;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp( BigDecimal codEmp ) {
            this.codEmp = codEmp;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public void setCodLocal( BigDecimal codLocal ) {
            this.codLocal = codLocal;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd( BigDecimal codProd ) {
            this.codProd = codProd;
        }

        public String getCodVol() {
            return codVol;
        }

        public void setCodVol( String codVol ) {
            this.codVol = codVol;
        }

        public String getControle() {
            return controle;
        }

        public void setControle( String controle ) {
            this.controle = controle;
        }
    }

    public static class ProdutoPesoVariavel {
        private double percTolPesoMaior = 0;
        private double percTolPesoMenor = 0;
        private boolean usaContrPesoVar = true;
        private boolean registrarCorte;
        private BigDecimal peso;

        /**
         * This constructor leaves both tolerances at 0 and usaContrPesoVar true.
         */
        public ProdutoPesoVariavel(BigDecimal peso, boolean registrarCorte) {
            this.registrarCorte = registrarCorte;
            this.peso = peso;
        }

        /**
         * This constructor leaves peso null and registrarCorte false.
         */
        public ProdutoPesoVariavel(double percTolPesoMaior, double percTolPesoMenor,
                boolean usaContrPesoVar) {
            super();
            this.percTolPesoMaior = percTolPesoMaior;
            this.percTolPesoMenor = percTolPesoMenor;
            this.usaContrPesoVar = usaContrPesoVar;
        }

        public boolean isRegistrarCorte() {
            return registrarCorte;
        }

        public void setRegistrarCorte(boolean registrarCorte) {
            this.registrarCorte = registrarCorte;
        }

        public BigDecimal getPeso() {
            return peso;
        }

        public void setPeso(BigDecimal peso) {
            this.peso = peso;
        }

        public double getPercTolPesoMaior() {
            return percTolPesoMaior;
        }

        public void setPercTolPesoMaior(double percTolPesoMaior) {
            this.percTolPesoMaior = percTolPesoMaior;
        }

        public double getPercTolPesoMenor() {
            return percTolPesoMenor;
        }

        public void setPercTolPesoMenor(double percTolPesoMenor) {
            this.percTolPesoMenor = percTolPesoMenor;
        }

        public boolean isUsaContrPesoVar() {
            return usaContrPesoVar;
        }

        public void setUsaContrPesoVar(boolean usaContrPesoVar) {
            this.usaContrPesoVar = usaContrPesoVar;
        }
    }

    public static class UnidadeQuantidade {
        BigDecimal qtd;
        String codVol;
        public String getCodVol() {
            return codVol;
        }
        public BigDecimal getQtd() {
            return qtd;
        }
        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }
        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

	/**
	 * Addresses that forbid products or are not picking are not checked. Weight is checked before
	 * volume, so when both exceed, the weight message is the one thrown.
	 */
	public static void validaCapacidadePesoCubagemEndereco(DynamicVO produtoEnderecoVO, DynamicVO enderecoVO, EntityFacade dwfEntityFacade) throws Exception{
		if ("S".equals(enderecoVO.asString("PROIBIRPRODUTO")) || "N".equals(enderecoVO.asString("PICKING")))
			return;
		
		BigDecimal codProd = produtoEnderecoVO.asBigDecimal("CODPROD");
		DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
		
		validaCapacidadePesoEndereco(prodVO, produtoEnderecoVO , enderecoVO , dwfEntityFacade);
		validaCapacidadeCubagemEndereco(prodVO, produtoEnderecoVO , enderecoVO , dwfEntityFacade);
	}

	/**
	 * Unlike validaEntradaPesoEndereco, a PESOMAX of zero is not skipped here. For example, 2.5 *
	 * 40 = 100 exceeds 90 and throws.
	 */
	public static void validaCapacidadePesoEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO, DynamicVO enderecoVO, EntityFacade dwfEntityFacade) throws Exception {	
		double pesoMaxEnder = enderecoVO.asDouble("PESOMAX");
		double pesoTotalProduto = prodVO.asDouble("PESOBRUTO") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");
		if(pesoTotalProduto > pesoMaxEnder)
			throw new Exception("O peso bruto do produto "+prodVO.asBigDecimal("CODPROD")+" multiplicado pelo estoque máximo "
					+ "( "+prodVO.asDouble("PESOBRUTO")+" * "+produtoEnderecoVO.asDouble("ESTMAXVOLPAD")+" = "+pesoTotalProduto+" ) "
							+ "excede o peso máximo permitido pelo endereço de armazenagem.");
	}

	public static void validaCapacidadeCubagemEndereco(DynamicVO prodVO, DynamicVO produtoEnderecoVO,  DynamicVO enderecoVO,  EntityFacade dwfEntityFacade ) throws Exception {
		double m3MaxEnder = enderecoVO.asDouble("M3MAX");
		double cubagemTotalProduto = prodVO.asDouble("M3") * produtoEnderecoVO.asDouble("ESTMAXVOLPAD");
		if(cubagemTotalProduto > m3MaxEnder)
			throw new Exception("O volume do produto "+prodVO.asBigDecimal("CODPROD")+" multiplicado pelo estoque máximo ( "+prodVO.asDouble("M3")+" * "
					+ ""+produtoEnderecoVO.asDouble("ESTMAXVOLPAD")+" = "+cubagemTotalProduto+" ) excede o volume máximo permitido pelo"
							+ " endereço de armazenagem.");
	}

	/**
	 * A zero or null PESOMAX means no limit. Otherwise current stock plus the entry is weighed.
	 * For example, PESOBRUTO 2 with stock 30 and entry 20 gives 100, which exceeds a PESOMAX of
	 * 90.
	 */
	public static void validaEntradaPesoEndereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal pesoMaximoEndereco = enderecoVO.asBigDecimalOrZero("PESOMAX");
		if(pesoMaximoEndereco.doubleValue() == 0)
			return;
		
		// Brings the entry quantity to the product's own volume unit, so it can be added to
		// ESTOQUEVOLPAD.
		BigDecimal qtdEntradaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());
		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle());
		BigDecimal pesoEndereco = produtoVO.asBigDecimalOrZero("PESOBRUTO").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		if(pesoEndereco.doubleValue() > pesoMaximoEndereco.doubleValue())
			throw new Exception("O endereço não suporta o peso que a entrada do produto irá gerar. Peso atual mais peso a entrar: "
					+ pesoEndereco + ". Peso máximo: " + pesoMaximoEndereco + ".");
	}

	public static void validaEntradaM3Endereco(EstoqueEnderecoPK estEndereco, ProdutoVO produtoVO, DynamicVO enderecoVO, BigDecimal qtdEntrada) throws Exception {
		BigDecimal m3MaximoEndereco = enderecoVO.asBigDecimalOrZero("M3MAX");
		if(m3MaximoEndereco.doubleValue() == 0)
			return;
		
		BigDecimal qtdEntradaVolPad = WmsHelper.converteQuantidadePorUnidadeVolume(produtoVO, qtdEntrada, estEndereco.getCodVol(), produtoVO.getCODVOL());
		BigDecimal estoqueVolPad = getQtdEstoqueVolPad(enderecoVO.asBigDecimal("CODEND"), produtoVO.getCODPROD(), estEndereco.getControle());
		BigDecimal m3Endereco = produtoVO.asBigDecimalOrZero("M3").multiply(estoqueVolPad.add(qtdEntradaVolPad));
		if(m3Endereco.doubleValue() > m3MaximoEndereco.doubleValue())
			throw new Exception("O endereço não suporta a cubagem que a entrada do produto irá gerar. Cubagem atual mais cubagem a entrar: "
					+ m3Endereco + ". Cubagem máxima: " + m3MaximoEndereco + ".");
	}

	/**
	 * Sums all rows for product, address and trimmed lot. With no rows SUM yields null, which
	 * becomes zero.
	 */
	public static BigDecimal getQtdEstoqueVolPad(BigDecimal codEnd, BigDecimal codProd, String controle) throws Exception {
		NativeSql queEstoqueVolPad = new NativeSql(CacheCenter.getJdbc());
		queEstoqueVolPad.appendSql("SELECT SUM(ESTOQUEVOLPAD) FROM TGWEST WHERE CODPROD = :CODPROD AND CODEND = :CODEND AND CONTROLE = :CONTROLE");
		queEstoqueVolPad.setNamedParameter("CODPROD", codProd);
		queEstoqueVolPad.setNamedParameter("CODEND", codEnd);
		queEstoqueVolPad.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(controle));
		ResultSet rset = null;
		BigDecimal estoqueVolPad = BigDecimal.ZERO;
		try {
			rset = queEstoqueVolPad.executeQuery();
			if(rset.next())
				estoqueVolPad = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1));
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return estoqueVolPad;
	}

	/**
	 * Returns true only when every receiving row's conferred quantity equals the note quantity, no
	 * damage exists and no task item is still open. It returns false when the conference has no
	 * counted items.
	 */
	public static boolean validaTarefasDoRecebimento(RecebimentoVO recVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();	
		BigDecimal nuConferencia = recVO.getNUCONFERENCIA();
		
		StringBuffer coiWhere = new StringBuffer();
		
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");
		
		Collection<Object> params = new ArrayList<Object>();
		params.add(nuConferencia);

		boolean ehConferenciaParcial = recVO != null && recVO.asBoolean("USACONFPARCIAL");
		if (ehConferenciaParcial) {
			// For a partial conference, only products already present in this conference count.
			// The second parameter binds the same NUCONFERENCIA.
			coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(nuConferencia);
		}
		
		Collection<DynamicVO> itensConferencia = dwfEntityFacade
		.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia",
				coiWhere.toString(), params.toArray()));
		
		if (itensConferencia.isEmpty()){
			return false;
		}
		
		//HashMap COM A QUANTIDADE TOTAL CONFERIDA DE CADA PRODUTO, USADA NOS PRODUTOS COM EXPLOSÃO DE LOTE.
		Map<BigDecimal, BigDecimal> mapQtdProdutoExplosaoLote = new HashMap<BigDecimal, BigDecimal>();
		
		// Without lot explosion the map stays empty, and the per-lot branch below is used.
		boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", Boolean.valueOf(false));
		if (utilizaExplosaoLote) {
			for (DynamicVO itemConferenciaVO : itensConferencia) {
				if (mapQtdProdutoExplosaoLote.containsKey(itemConferenciaVO.asBigDecimal("CODPROD"))) {
					BigDecimal qtTotalConf = mapQtdProdutoExplosaoLote.get(itemConferenciaVO.asBigDecimal("CODPROD")).add(itemConferenciaVO.asBigDecimal("QTDECONF"));
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), qtTotalConf);
				} else {
					mapQtdProdutoExplosaoLote.put(itemConferenciaVO.asBigDecimal("CODPROD"), itemConferenciaVO.asBigDecimal("QTDECONF"));
				}
			}
		}
			
		CacheCenter cacheCodBarras = CacheCenter.getInstance();	
		
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		ResultSet rsExisteRecontagem = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queItensRecebimento = new NativeSql(jdbc);
			queItensRecebimento.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
			
			// NUCONFERENCIA is bound only when the $CONFPARCIAL$ block is uncommented, which keeps
			// the two in step.
			if (ehConferenciaParcial) {
				queItensRecebimento.removeSQLComment("$CONFPARCIAL$");
				queItensRecebimento.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
			}
			
			queItensRecebimento.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
			
			rset = queItensRecebimento.executeQuery();
			while (rset.next()) {
				BigDecimal qtdConferida = BigDecimal.ZERO;
				BigDecimal qtdAvaria = BigDecimal.ZERO;
				
				BigDecimal qtdNota = rset.getBigDecimal("QTDE");
				String controle = StringUtils.getNullAsEmpty(rset.getString("CONTROLE")).trim();
				boolean utilizaLote = "S".equals(rset.getString("TIPCONTESTWMS")) && "L".equals(rset.getString("TIPCONTEST"));
				boolean usaExplosaoLote = utilizaExplosaoLote && utilizaLote;
				
				Iterator<?> itemIterator = itensConferencia.iterator();
				while( itemIterator.hasNext() ) {
					DynamicVO coiVO = (DynamicVO) itemIterator.next();
					
					// The product is matched through the barcode cache, not through the item's own
					// CODPROD. A null product code from the pair is compared as 0.
					CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));
					if(BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset.getLong("CODPROD")){
						
						//PRODUTOS COM EXPLOSÃO DE LOTE USAM A QUANTIDADE TOTAL CONFERIDA DO PRODUTO
						if(usaExplosaoLote && mapQtdProdutoExplosaoLote.containsKey(coiVO.asBigDecimal("CODPROD"))){
							qtdConferida = mapQtdProdutoExplosaoLote.get(coiVO.asBigDecimal("CODPROD"));
							qtdAvaria = coiVO.asBigDecimal("QTDAVARIA");
							continue;
						}
						
						// For lot-controlled products only items whose trimmed CONTROLE equals the
						// row's lot are counted.
						if (utilizaLote) {
							if (StringUtils.getNullAsEmpty(coiVO.asString("CONTROLE")).trim().equals(controle)) {
								qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
								qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
							}
						} else {
							qtdConferida = qtdConferida.add(coiVO.asBigDecimal("QTDECONF"));
							qtdAvaria = qtdAvaria.add(coiVO.asBigDecimal("QTDAVARIA"));
						}
					}
				}
				
				// Any damage, or any difference from the note quantity, fails the receiving. For
				// example, a note of 10 against 9.5 conferred returns false. The comparison is
				// done in double.
				if (qtdAvaria.doubleValue() != 0 || qtdConferida.doubleValue() != qtdNota.doubleValue()) {
					return false;
				}
			}
			
			// Any task item of this conference not in situation C or F blocks completion, even
			// when all quantities match.
			NativeSql sqlExisteRecontagemEmAberto = new NativeSql(jdbc);
			sqlExisteRecontagemEmAberto.appendSql(" SELECT 1 ");
			sqlExisteRecontagemEmAberto.appendSql("  FROM TGWITT ITT ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTAR TAR ON (TAR.NUTAREFA = ITT.NUTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql("  INNER JOIN TGWTTR TTR ON (TTR.CODTAREFA = TAR.CODTAREFA) ");
			sqlExisteRecontagemEmAberto.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			sqlExisteRecontagemEmAberto.appendSql("   AND ITT.SITUACAO NOT IN ('C','F') ");
			sqlExisteRecontagemEmAberto.setNamedParameter("NUCONFERENCIA", nuConferencia);
			rsExisteRecontagem = sqlExisteRecontagemEmAberto.executeQuery();
			if (rsExisteRecontagem.next())
				return false;

		} finally {
			// Closing runs on every path, including the early returns inside the loop.
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rsExisteRecontagem);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return true;
	}

	public void ajustaEstoqueNotaDevolucaoWMS(BigDecimal notaDevolucaoWMS, Timestamp dtRecebimento, BigDecimal codDoca) throws Exception {
		EntityFacade dwfEntityFacade = CacheCenter.getInstance().getEntityFacade();
		
			try {
				PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
				DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
				docaVO.setProperty("SITUACAO", "R");
				docaEntity.setValueObject((EntityVO) docaVO);
								
				BigDecimal nuNotaOriginal = null;
				
				// Selects the return note's items that point to a different note. The first item's
				// NUNOTAORIG is taken as the original note for all of them.
				Collection<DynamicVO> notasOriginaisVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.NUNOTAORIG <> this.NUNOTA ", new Object[] {notaDevolucaoWMS}));
				
				if (notasOriginaisVO.isEmpty())
					throw new Exception("Impossível cancelar. Nota Original não localizada.");
				else
					nuNotaOriginal = notasOriginaisVO.iterator().next().asBigDecimal("NUNOTAORIG");
				
				//RECEBIMENTO
				
				DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
				recebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
				recebimentoVO.setProperty("CODDOCA", codDoca);
				recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
				// A null date defaults to today with the time cleared.
				recebimentoVO.setProperty("DTRECEBIMENTO", dtRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dtRecebimento);
				recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO);
				recebimentoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
				recebimentoVO.setProperty("OBSERVACAO", "Recebimento gerado por Cancelamento/Exclusão de Nota de Devolução de Compra");
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{notaDevolucaoWMS});
				String permConfParcialWMS = cabVO.asDymamicVO("TipoOperacao").asString("PERMCONFPARCIALWMS");
				// CONFFINAL is the inverse of PERMCONFPARCIALWMS: "S" gives "N", and any other
				// value, null included, gives "S".
				recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
				recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);
				
				dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
				
				// The key is read back from recebimentoVO after creation and used by the child
				// rows below.
				BigDecimal nuRecebimento = recebimentoVO.asBigDecimal("NURECEBIMENTO");
				
				//NOTA RECEBIMENTO
				
				DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");				
				notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
				notasRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
				dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);
				
				//ITEM NOTA RECEBIMENTO
				int sequencia = 1;
				// SEQUENCIA is numbered from 1 in finder order, and SEQNOTA links each item to its
				// original note item.
				for(DynamicVO notaOriginalVO : notasOriginaisVO) {
					DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");									
					itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
					itemNotaRecebimentoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
					itemNotaRecebimentoVO.setProperty("NUNOTA", nuNotaOriginal);
					itemNotaRecebimentoVO.setProperty("SEQNOTA", notaOriginalVO.asBigDecimal("SEQUENCIAORIG"));
					itemNotaRecebimentoVO.setProperty("QTDWMS", notaOriginalVO.asBigDecimal("QTDATENDIDA"));
					dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
					sequencia++;
				}
					
				// AJUSTANDO ESTOQUE
				
				Collection<PersistentLocalEntity> estoquesDevolucoes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueNotaProduto", "this.NUNOTA = ? ", new Object[] {notaDevolucaoWMS}));  
				for(PersistentLocalEntity estoqueDevolucaoEntity : estoquesDevolucoes) {
					
					DynamicVO estoqueDevolucaoVO = (DynamicVO) estoqueDevolucaoEntity.getValueObject();
					BigDecimal codEmp = estoqueDevolucaoVO.asBigDecimal("CODEMP");
					BigDecimal codProd = estoqueDevolucaoVO.asBigDecimal("CODPROD");
					BigDecimal codEnd = estoqueDevolucaoVO.asBigDecimal("CODEND");
					String controle = ComercialUtils.trimControleEstoque(estoqueDevolucaoVO.asString("CONTROLE"));
					String codVol = estoqueDevolucaoVO.asString("CODVOL");           
					BigDecimal estoque = estoqueDevolucaoVO.asBigDecimal("ESTOQUE");
					BigDecimal estoqueVolPad = estoqueDevolucaoVO.asBigDecimal("ESTOQUEVOLPAD");
					BigDecimal nuNota = estoqueDevolucaoVO.asBigDecimal("NUNOTA");
					
					// Every row here has NUNOTA equal to notaDevolucaoWMS, so this test gives the
					// same answer for all rows. When it is true, no stock is returned and no row
					// is removed.
					if (!this.isDevolucaoCompra(nuNota)) {

						EstoqueEnderecoPK estoquePK = new EstoqueEnderecoPK(codEmp, BigDecimal.ZERO, controle, codEnd, codProd, codVol, BigDecimal.ZERO);
						
						AtualizadorEstoque atualizador = CacheCenter.getInstance().getAtualizadorEstoque();
						// The updater comes from the shared CacheCenter instance, so it is reset
						// before each row to drop the previous PK and quantities.
						atualizador.reset();
						atualizador.setPK(estoquePK);
						atualizador.setEstoque(estoque);
						atualizador.setEstVolPad(estoqueVolPad);
						atualizador.adicionarEstoque();
						// The stock row is removed only after adicionarEstoque returns, so a
						// failure there leaves it in place.
						estoqueDevolucaoEntity.remove();
					}						
				}
			} catch (Exception e) {
				
				PersistentLocalEntity docaEntity = dwfEntityFacade.findEntityByPrimaryKey("Doca", codDoca);
				DynamicVO docaVO = (DynamicVO) docaEntity.getValueObject();
				docaVO.setProperty("SITUACAO", "L");
				docaEntity.setValueObject((EntityVO) docaVO);
				throw new Exception("Recebimento não gerado: " + e.getMessage());
			}
		
	}

	private boolean isDevolucaoCompra(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsCabecalhoNota = null ;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queCabecalhoNota = new NativeSql(jdbc);
			queCabecalhoNota.appendSql(" SELECT DISTINCT TOPER.TIPMOV ");
			queCabecalhoNota.appendSql("  FROM TGWENP ENP,  ");
			queCabecalhoNota.appendSql(" 	   TGFCAB CAB,  ");
			queCabecalhoNota.appendSql("       TGFTOP TOPER ");
			queCabecalhoNota.appendSql(" WHERE ENP.NUNOTA = :NUNOTA ");
			queCabecalhoNota.appendSql("   AND CAB.NUNOTA = :NUNOTA ");
			queCabecalhoNota.appendSql("   AND CAB.CODTIPOPER = TOPER.CODTIPOPER ");
			queCabecalhoNota.appendSql("   AND CAB.DHTIPOPER = TOPER.DHALTER ");

			queCabecalhoNota.setNamedParameter("NUNOTA", nuNota);

			rsCabecalhoNota = queCabecalhoNota.executeQuery();
			// Only the first row is read, so with several distinct TIPMOV values the result
			// depends on which comes first. No row, for example a note with no TGWENP record,
			// gives false.
			if (rsCabecalhoNota.next() && "E".equals(rsCabecalhoNota.getString("TIPMOV"))) {
				return true;
			}
		} finally {
			JdbcUtils.closeResultSet(rsCabecalhoNota);
		}

		return false;
	}

	public void geraRecontagemDaConferencia(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal ordemCarga, Collection<Element> listaRecontagem) throws Exception {

		boolean paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");

		// One CONFERENCIA task holds every recount item of this call. It is created before the
		// loop, so an empty list still yields a task with no items.
		PersistentLocalEntity tarefaEntity = insereTarefa(TipoTarefa.CONFERENCIA, codEmp, ordemCarga, nuConferencia);
		DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();

		int sequencia = 1;

		for (Element itemRecontagem : listaRecontagem) {
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
			String controle = ComercialUtils.trimControleEstoque (XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

			/**
			 * Rotina utilizada para gerar contagem quando há a divergência em um item
			 */

			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

			// If the parameter is off, or the product has TIPCONTESTWMS "N" or TIPCONTEST "V", the
			// search below ignores CONTROLE and matches every non-recounted item of the product.
			boolean ignoraControleProduto = (!paramUtilizaControle) || "N".equals(produtoVO.asString("TIPCONTESTWMS")) || "V".equals(produtoVO.asString("TIPCONTEST"));

			//utiliza * quando o produto não utliza controle de estoque
			StringBuffer where = new StringBuffer();
			where.append(" this.NUCONFERENCIA = ? ");
			where.append(" AND this.CODPROD = ? ");
			where.append(" AND this.RECONTAGEM = 'N' ");
			where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");

			String controleParaBusca = controle;
			if (ignoraControleProduto) {
				controleParaBusca = "*";
			}

			// The same value fills both placeholders. "*" makes the first test true, so the
			// CONTROLE comparison is skipped.
			Object[] params = { nuConferencia, codProd, controleParaBusca, controleParaBusca };
			Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));
			for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
				DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
				// Marked items drop out of the RECONTAGEM = 'N' filter, so a repeated call for the
				// same product and control does not mark them again.
				itemConferenciaVO.setProperty("RECONTAGEM", "S");
				itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
				itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
			}

			DynamicVO itemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
			itemTarefaVO.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
			itemTarefaVO.setProperty("CODEMP", codEmp);
			itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
			itemTarefaVO.setProperty("CODPROD", codProd);
			itemTarefaVO.setProperty("CONTROLE", controle);
			// Sequence numbers follow the list order starting at 1; three elements give 1, 2 and
			// 3.
			itemTarefaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia++));
			// Origin and destination are both the dock address, and quantities start at zero for
			// the recount.
			itemTarefaVO.setProperty("CODENDORIGEM", codEndDoca);
			itemTarefaVO.setProperty("CODENDDESTINO", codEndDoca);
			itemTarefaVO.setProperty("QTDORIG", BigDecimal.ZERO);
			itemTarefaVO.setProperty("QTDDEST", BigDecimal.ZERO);
			itemTarefaVO.setProperty("SITUACAO", "A");
			itemTarefaVO.setProperty("TIPTAREFA", "A");
			dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
		}
	}

	public void processarLiberacaoDoca(Collection<Element> docas) throws Exception {

		int docaIndefinida = MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida");
		boolean separacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");

		for (Element doca : docas) {

			BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "codDoca");

			// The undefined dock serves several load orders, so it is rejected before any lookup.
			// Docks earlier in the collection have already been processed when this throws.
			if (codDoca.intValue() == docaIndefinida) {
				throw new Exception("Doca não pode ser liberada, pois, trata-se de uma doca para múltiplas Ordens de Cargas.");
			}

			DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
			BigDecimal codEndDoca = docaVO.asBigDecimal("CODEND");
			String tipoDoca = docaVO.asString("TIPDOCA");

			if ("A".equals(tipoDoca) || "P".equals(tipoDoca)) {
				// nada a fazer para este tipo de doca
			} else if ("S".equals(tipoDoca) || "P".equals(tipoDoca)) {
				liberarDocaSaida(codDoca, separacaoPorAreaConferencia);
				limparEstoqueEndereco(codEndDoca);
			} else if ("E".equals(tipoDoca)) {
				// nada a fazer para este tipo de doca
			}

			// This check runs after the output-dock handling, so for those docks the separation
			// updates and stock removal have already been issued when it throws.
			if (existeTarefaEmAbertoOrigemOuDestino(codEndDoca)){
				throw new Exception("Doca não pode ser liberada, pois, existem tarefas pendentes nela.");
			}

			setaDocaLiberada(codDoca); //Seta a situação para Liberada
		}
	}

	private void liberarDocaSaida(BigDecimal codDoca, boolean separacaoPorAreaConferencia) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsBuscaSeparacaoDoca = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			StringBuffer erroMsgBuff = new StringBuffer();

			NativeSql queBuscaSeparacaoPelaDoca = new NativeSql(jdbc);
			queBuscaSeparacaoPelaDoca.loadSql(WmsHelper.class, "queBuscaSeparacaoPelaDoca.sql");

			queBuscaSeparacaoPelaDoca.setNamedParameter("CODDOCA", codDoca);

			rsBuscaSeparacaoDoca = queBuscaSeparacaoPelaDoca.executeQuery();

			while (rsBuscaSeparacaoDoca.next()) {

				BigDecimal codEmp = rsBuscaSeparacaoDoca.getBigDecimal("CODEMPOC");
				BigDecimal ordemCarga = rsBuscaSeparacaoDoca.getBigDecimal("ORDEMCARGA");
				BigDecimal nuSeparacao = rsBuscaSeparacaoDoca.getBigDecimal("NUSEPARACAO");

				// Quando a separação for por áreas de conferência poderá existir mais de uma Ordem de carga numa doca
				// Verificar se todas foram enviadas para expedição
				if (separacaoPorAreaConferencia && ordemCarga.intValue() != 0) {
					if (!ordemCargaEnviadaWMS(codEmp, ordemCarga)) {
						throw new Exception("Doca não pode ser liberada, pois, a Ordem de Carga: " + ordemCarga + " não foi completamente enviada para expedição.");
					}
				}

				int situacao = rsBuscaSeparacaoDoca.getInt("SITUACAO");
				String destinoFinal = rsBuscaSeparacaoDoca.getString("DESTFINAL");

				// nos casos de separação e conferência no saco e a separação já está concluída e
				// enviada para montagem de volume para liberar tem que setar a separação para situação 6.
				if (situacao == 5 && "S".equals(destinoFinal)) {

					PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] { nuSeparacao });
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(6));
					separacaoEntity.setValueObject((EntityVO) separacaoVO);

				} else {
					// Situation 6 and any code not listed add no message and do not block the
					// release.
					switch (situacao) {
						case 0:
							concatMsgErro(erroMsgBuff, "Aguardando separação.");
							break;
						case 1:
							concatMsgErro(erroMsgBuff, "Processo de separação não foi finalizado.");
							break;
						case 2:
							concatMsgErro(erroMsgBuff, "Aguardando conferência.");
							break;
						case 3:
							concatMsgErro(erroMsgBuff, "Em processo de conferência.");
							break;
						case 4:
							concatMsgErro(erroMsgBuff, "Conferência não foi validada.");
							break;
						case 5:
							concatMsgErro(erroMsgBuff, "Conferência no checkout ainda não foi enviada para a Doca.");
							break;
						case 7:
							concatMsgErro(erroMsgBuff, "Aguardando conferência de volumes.");
							break;
						default:
							break;
					}
				}

				// Verifica se o pedido foi totalmente cortado para retirar somente os pendentes do ItemNota
				Collection<DynamicVO> notasSperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));

				for (DynamicVO notaSeparacaoVO : notasSperacaoVO) {

					if (pedidoTotalmenteCortado(notaSeparacaoVO.asBigDecimal("NUNOTA"))) {

						Collection<PersistentLocalEntity> itensNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S' ", new Object[] { notaSeparacaoVO.asBigDecimal("NUNOTA") }));
						for (PersistentLocalEntity itemNotaEntity : itensNotaEntity) {
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
							itemNotaVO.setProperty("PENDENTE", "N");
							itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
						}
					}
				}

			}

			// Messages from all separations are gathered and thrown once, so the user sees every
			// pending reason together.
			if (erroMsgBuff.length() > 0) {
				throw new Exception("Doca não pode ser liberada. " + erroMsgBuff);
			}

		} finally {
			JdbcUtils.closeResultSet(rsBuscaSeparacaoDoca);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private boolean pedidoTotalmenteCortado(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsItensNota = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queBuscaItensNota = new NativeSql(jdbc);
			queBuscaItensNota.appendSql(" SELECT SUM(QTDWMS) AS QTDWMS, ");
			queBuscaItensNota.appendSql(" 		 SUM(QTDNEG) AS QTDNEG, ");
			queBuscaItensNota.appendSql(" 		 SUM(QTDCONFERIDA) AS QTDCONFERIDA ");
			queBuscaItensNota.appendSql("  FROM TGFITE ");
			queBuscaItensNota.appendSql(" WHERE NUNOTA = :NUNOTA ");

			queBuscaItensNota.setNamedParameter("NUNOTA", nuNota);

			rsItensNota = queBuscaItensNota.executeQuery();

			// True only when the summed QTDWMS is 0 and QTDNEG equals QTDCONFERIDA; for example 0,
			// 10 and 10 gives true. A note with no items yields NULL sums, which getDouble reads
			// as 0, so it also gives true.
			if (rsItensNota.next() && rsItensNota.getDouble("QTDWMS") == 0D && rsItensNota.getDouble("QTDNEG") == rsItensNota.getDouble("QTDCONFERIDA")) {
				return true;
			}

		} finally {
			JdbcUtils.closeResultSet(rsItensNota);
			JdbcWrapper.closeSession(jdbc);
		}
		return false;

	}

	/**
	 * Pallet stock is removed before address stock for the same dock address.
	 */
	private void limparEstoqueEndereco(BigDecimal codEndDoca) throws Exception {

		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoquePalete", " this.CODEND = ? ", new Object[] { codEndDoca }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ", new Object[] { codEndDoca }));

	}

	private void concatMsgErro(StringBuffer erroMsgBuff, String msg) {

		// The first message has no leading newline; each later one is placed on its own line.
		if (erroMsgBuff.length() > 0) {
			erroMsgBuff.append("\n");
		}
		erroMsgBuff.append(msg);
	}

	private boolean existeTarefaEmAbertoOrigemOuDestino(BigDecimal codEnd) throws Exception {

		StringBuffer where = new StringBuffer();
		where.append(" ((this.CODENDORIGEM = ?) OR (this.CODENDDESTINO = ?)) ");
		where.append(" AND this.SITUACAO <> 'C' ");
		where.append(" AND this.SITUACAO <> 'F' ");

		// A task counts as open while its situation is neither C nor F, whether the address is its
		// origin or its destination.
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] { codEnd, codEnd })).isEmpty();

	}

	public boolean existeTarefaRecontagem(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsExisteTarefaRecontagem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sqlExisteTarefaRecontagem = new NativeSql(jdbc);
			sqlExisteTarefaRecontagem.setReuseStatements(true);

			sqlExisteTarefaRecontagem.appendSql(" SELECT ITT.CODPROD ");
			sqlExisteTarefaRecontagem.appendSql(" FROM TGWITT ITT, TGWTAR TAR ");
			sqlExisteTarefaRecontagem.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			// The task code is inlined from the enum, so only CONFERENCIA tasks are matched.
			sqlExisteTarefaRecontagem.appendSql("   AND TAR.CODTAREFA = " + TipoTarefa.CONFERENCIA.getCodTarefa() + "  ");// Recontagem
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODEMP = :CODEMP ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODLOCAL = :CODLOCAL ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODPROD = :CODPROD ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.SITUACAO IN( 'A' ,'E') ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.NUTAREFA = TAR.NUTAREFA");

			sqlExisteTarefaRecontagem.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sqlExisteTarefaRecontagem.setNamedParameter("CODEMP", codEmp);
			sqlExisteTarefaRecontagem.setNamedParameter("CODLOCAL", codLocal);
			sqlExisteTarefaRecontagem.setNamedParameter("CONTROLE", controle);
			sqlExisteTarefaRecontagem.setNamedParameter("CODPROD", codProd);

			rsExisteTarefaRecontagem = sqlExisteTarefaRecontagem.executeQuery();

			// True when at least one matching item is still in situation A or E.
			return rsExisteTarefaRecontagem.next();

		} finally {
			JdbcUtils.closeResultSet(rsExisteTarefaRecontagem);
		}
	}

	private static String encode(JdbcWrapper jdbc, String source) throws Exception {
		// Null becomes an empty string. Encoding is applied only when a wrapper is given and its
		// dialect is 1; otherwise the text is returned unchanged.
		if (source == null) {
			return "";
		}
		if (jdbc != null) {
			// codifica apenas no dialeto 1
			if (jdbc.getDialect() == 1) {
				DBEncoder encoder = DBEncoder.getInstance(jdbc.getConnection());
				source = encoder.encode(source);
			}
		}
		return source;
	}
}
