package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class ComercialUtils
{
	/**
	 * Representa um tipo de movimento.
	 */
	public static class TipoMovimento
	{
		/**
		 * C&oacute;digo.
		 */
		private String codigo;
		
		/**
		 * Descri&ccedil;&atilde;o.
		 */
		private String descricao;
		
		/**
		 * ID do recurso relacionado a este tipo de movimento do gerenciador de permiss&otilde;es.
		 */
		private String resourceID;
		
		/**
		 * Construtor padr&atilde;o.
		 * @param codigo C&oacute;digo do tipo de movimento.
		 * @param descricao Descri&ccedil;&atilde;o do tipo de movimento.
		 */
		public TipoMovimento(String codigo, String descricao)
		{
			this.codigo = codigo;
			this.descricao = descricao;
		}
		
		/**
		 * Construtor com acesso.
		 * @param codigo C&oacute;digo do tipo de movimento.
		 * @param descricao Descri&ccedil;&atilde;o do tipo de movimento.
		 * @param resourceID ID do recurso de acesso ao tipo de movimento.
		 */
		public TipoMovimento(String codigo, String descricao, String resourceID)
		{
			// resourceID is set after delegating, so the two-argument constructor leaves it null.
			this( codigo, descricao );
			this.resourceID = resourceID;
		}
		
		/**
		 * Retorna o c&oacute;digo do tipo de movimento.
		 * @return C&oacute;digo do tipo de movimento.
		 */
		public String getCodigo()
		{
			return this.codigo;
		}
		
		/**
		 * Retorna a descri&ccedil;&atilde;o do tipo de movimento.
		 * @return Descri&ccedil;&atilde;o do tipo de movimento.
		 */
		public String getDescricao()
		{
			return this.descricao;
		}
		
		/**
		 * Retorna o ID do recurso de acesso ao tipo de movimento.
		 * @return ID do recurso de acesso ao tipo de movimento.
		 */
		public String getResourceID()
		{
			return this.resourceID;    	
		}
		
		/**
		 * Define o c&oacute;digo do tipo de movimento.
		 * @param codigo C&oacute;digo a ser definido do tipo de movimento.
		 */
		public void setCodigo( String codigo )
		{
			this.codigo = codigo;
		}
		
		/**
		 * Define a descri&ccedil;&atilde;o do tipo de movimento.
		 * @param descricao a ser definida do tipo de movimento.
		 */
		public void setDescricao( String descricao )
		{
			this.descricao = descricao;
		}
		
		/**
		 * Define o ID do recurso de acesso ao tipo de movimento.
		 * @param resourceID ID do recurso do gerenciador de permiss&otilde;es.
		 */
		public void setResourceID( String resourceID )
		{
			this.resourceID = resourceID;
		}
	}
	
	/**
	 * Representa um tipo de movimento relacionado a permissionamento.
	 */
	public static class TipoMovimentoAccess
	{
		
		public static final String SIGLA_IMPRIMIR = "Imprimir";
		
		/**
		 * Autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 */
		private MGEAuthorizationManager.MGEResourceAuthorization authorization;
		
		/**
		 * Refer&ecirc;ncia do tipo de movimento.
		 */
		private TipoMovimento tipMov;
		
		/**
		 * Construtor com par&acirc;metro.
		 * @param tipMov Tipo de movimento a ser utilizado.
		 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
		 * @throws Exception Em caso de falha ao obter a autoriza&ccedil;&atilde;o.
		 */
		public TipoMovimentoAccess(TipoMovimento tipMov, BigDecimal codUsu) throws Exception
		{
			this.tipMov = tipMov;
			
			// The authorization stays null when the type has no resource ID or no user is given,
			// so getAuthorization() may return null.
			if ((tipMov.getResourceID() != null) && (codUsu != null))
			{
				this.authorization = MGEAuthorizationManager.getMGEResourceAuthorization( tipMov.getResourceID(), codUsu );
			}
		}
		
		/**
		 * Retorna a autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 * @return Autoriza&ccedil;&atilde;o referente ao tipo de movimento.
		 */
		public MGEAuthorizationManager.MGEResourceAuthorization getAuthorization()
		{
			return this.authorization;
		}
		
		/**
		 * Retorna o tipo de movimento.
		 * @return Tipo de movimento.
		 */
		public TipoMovimento getTipoMovimento()
		{
			return this.tipMov;
		}
	}
	
	/**
	 * Armazena os tipos de movimentos tipicamente utilizados pelas rotinas do m&oacute;dulo comercial.
	 */
	private static Map<String, TipoMovimento> tipsMov;
	
	/**
	 * Armazena os tipos de movimentos que o web client permite incluir e alterar
	 */
	private static Map<String, TipoMovimento> tipsMovWeb;
	
	/**
	 * Armazena os tipos de movimentos que o web client permite alterar somente se n&atilde;o faturado.
	 */
	private static Map<String, TipoMovimento> tipsMovCaixa;
	
	/**
	 * <p>Armazena relacao de tipo de movimento destino x origem.</p> 
	 */
	private static final Map<String, String> tipMovOrigemPorTipMovDestino;
	
	/**
	 * Contexto para as opera&ccedil;&otilde;es envolvendo BigDecimal.
	 */
	private static MathContext mathCtx;
	
	
	
	/**
	 * Retorna a taxa definida no tipo de negocia&ccedil;&atilde;o ou na tabela TGFTAX,
	 * independentemente do tipo de calculo que est&aacute; relacionado.
	 * @param codProduto C&oacute;digo do produto que se deseja obter <code>taxaJuro</code>.
	 * @param codTipoNegociacao C&oacute;digo do tipo de negocia&ccedil;&atilde;o do qual extrair a taxa.
	 * @return Taxa referente ao tipo de negocia&ccedil;&atilde;o dado em valor numutable [0;1].
	 * @throws Exception
	 */
	public static BigDecimal getTaxaEspecialTipoNegociacao(BigDecimal codProduto, BigDecimal codTipoNegociacao) throws Exception
	{
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// When temTaxaAlguma() is false, no query runs and the result stays zero.
			if (temTaxaAlguma())
			{
				NativeSql queTPVTaxa = new NativeSql( jdbc );
				
				queTPVTaxa.appendSql( " SELECT CAST(1 AS INTEGER) AS ORDEM, TAXAJURO * 1.0 AS TAXA" );
				queTPVTaxa.appendSql( " FROM TGFTAX" );
				queTPVTaxa.appendSql( " WHERE CODTIPVENDA = :CODTIPVENDA" );
				queTPVTaxa.appendSql( " AND CODPROD = :CODPROD" );
				queTPVTaxa.appendSql( " UNION" );
				queTPVTaxa.appendSql( " SELECT CAST(2 AS INTEGER) AS ORDEM, TAXG.TAXA * 1.0 AS TAXA" );
				queTPVTaxa.appendSql( " FROM TGFPRO PRO, TGFTAXG TAXG" );
				queTPVTaxa.appendSql( " WHERE PRO.CODPROD = :CODPROD" );
				queTPVTaxa.appendSql( " AND TAXG.CODTIPVENDA = :CODTIPVENDA" );
				queTPVTaxa.appendSql( " AND TAXG.CODGRUPOPROD = PRO.CODGRUPOPROD" );
				// ORDEM 1 is the product-specific rate from TGFTAX and ORDEM 2 is the product
				// group rate from TGFTAXG. Sorting on it makes the product rate win, and only the
				// first row is read.
				queTPVTaxa.appendSql( " ORDER BY 1" );
				
				queTPVTaxa.setNamedParameter( "CODTIPVENDA", codTipoNegociacao );
				queTPVTaxa.setNamedParameter( "CODPROD", codProduto );
				
				ResultSet rset = queTPVTaxa.executeQuery();
				
				if (rset.next())
				{
					// Rates are stored as percentages, so 2.5 becomes 0.025.
					result = rset.getBigDecimal( "TAXA" ).divide( BigDecimal.valueOf( 100L ), ComercialUtils.mathCtx );
				}
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}

	/**
	 * <p>
	 * Retorna a taxa definida no tipo de negocia&ccedil;&atilde;o, ou na tabela TGFTAX, seguindo o
	 * algoritmo de composi&ccedil;&atilde;o e prioridades de taxas e tipos de c&aacute;lculos.
	 * </p>
	 * @param codProduto C&oacute;digo do produto que se deseja obter <code>taxaJuro</code>.
	 * @param tipoNegociacaoVO VO de tipo de negocia&ccedil;&atilde;o.
	 * @return Taxa referente ao tipo de negocia&ccedil;&atilde;o dado em valor numutable [0;1].
	 * @throws Exception
	 */
	public static BigDecimal getTaxaTipoNegociacao(BigDecimal codProduto, DynamicVO tipoNegociacaoVO) throws Exception
	{
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal( "Taxa.juro.varios.tipos.negociacao" );
		
		// A value in the session property replaces every other source, including the TGFTAX,
		// TGFTAXG and TAXAJURO rates.
		if (taxa == null) //Se esta propriedade estiver setada, deve prevalecer sobre qualquer outra origem de taxa
		{
			taxa = getTaxaEspecialTipoNegociacao( codProduto, tipoNegociacaoVO.asBigDecimal( "CODTIPVENDA" ) );
			// A zero from TGFTAX or TGFTAXG, whether no row was found or the row held 0, falls
			// back to the negotiation type's TAXAJURO. A null TAXAJURO counts as 0, and 3 becomes
			// 0.03.
			if (taxa.doubleValue() == 0)
			{
				taxa = BigDecimalUtil.getValueOrZero( tipoNegociacaoVO.asBigDecimal( "TAXAJURO" ) ).divide( BigDecimalUtil.valueOf( 100L ), mathCtx );
			}
		}
		else
		{
			// The property is also a percentage and is scaled the same way.
			taxa = taxa.divide( BigDecimal.valueOf( 100L ), mathCtx );
		}
		
		return taxa;
	}
	
	
	/**
	 * Retorna o tipo de movimento origem baseado no destino.
	 * @param codTipMov Tipo de movimento destino.
	 * @return Tipo de movimento origem.
	 */
	public static String getTipMovOrigemPorTipMovDestino(String codTipMov)
	{
		// A destination type with no mapping gives "*", and so does a null code.
		String result = tipMovOrigemPorTipMovDestino.get(codTipMov);
		
		if (result == null)
		{
			result = "*";
		}
		
		return result;
	}

	/**
	 * Retorna o tipo de origem para c&oacute;pia dependendo do tipo de movimento da nota atual.
	 * @param tipMov Tipo de Movimento (TOP.TIPMOV)
	 * @return C&oacute;digo nominativo dos tipos de movimento na origem.
	 */
	private static String getTipMovOrig(String tipMov)
	{
		// The result is a list of quoted codes separated by commas. "V" and "D" share the same
		// origins, and any other value, including null, gives "*".
		String result = "*";
		
		if ("V".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if ("D".equals(tipMov))
		{
			result = "'P', 'V'";
		}
		else if ("C".equals(tipMov))
		{
			result = "'O', 'C'";
		}
		else if ("E".equals(tipMov))
		{
			result = "'C'";
		}
		
		return result;
	}
	
	/**
	 * Recupera um tipo de movimento baseando-se no c&oacute;digo.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @return Tipo de movimento.
	 */
	public static TipoMovimento getTipoMovimento(String codTipMov)
	{
		return tipsMov.get( codTipMov );
	}
	
	/**
	 * Recupera o tipo de movimento baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception 
	 */
	public static TipoMovimentoAccess getTipoMovimentoWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		// Null or empty codes are rejected before the lookup. Each of the three lookups registers
		// its own error codes.
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02670", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		
		// A code missing from tipsMov is reported as not implemented and is never returned as
		// null.
		TipoMovimento tipMov = tipsMov.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02671", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		else
		{
			// A new TipoMovimentoAccess is built on every call, so the authorization is fetched
			// again each time.
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}

	/**
	 * Recupera o tipo de movimento baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception Em caso de exce&ccedil;&atilde;o ao recuperar o tipo de movimento.
	 */
	public static TipoMovimentoAccess getTipoMovimentoWebWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02672", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		
		// Only codes present in tipsMovWeb are accepted here, even if tipsMov has them.
		TipoMovimento tipMov = tipsMovWeb.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02673", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) );			//$NON-NLS-1$
		}
		else
		{
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}

	/**
	 * Recupera o tipo de movimento relacionado ao modulo financeiro baseando-se no c&oacute;digo com autoriza&ccedil;&atilde;o.
	 * @param codTipMov C&oacute;digo do tipo de movimento.
	 * @param codUsu C&oacute;digo do usu&aacute;rio de conex&atilde;o ao sistema.
	 * @return Tipo de movimento.
	 * @throws Exception Em caso de exce&ccedil;&atilde;o ao recuperar o tipo de movimento.
	 */
	public static TipoMovimentoAccess getTipoMovimentoCaixaWithAccess(String codTipMov, BigDecimal codUsu) throws Exception
	{
		if (StringUtils.getEmptyAsNull( codTipMov ) == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E07300", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "tipMovNaoInf", ComercialUtils.class ) ) ); //$NON-NLS-1$
		}
		
		// Only codes present in tipsMovCaixa are accepted here.
		TipoMovimento tipMov = tipsMovCaixa.get( codTipMov );
		
		if (tipMov == null)
		{
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E07301", //$NON-NLS-1$
					new IllegalArgumentException( I18nServerSideBundle.getString( "autEspTipMov", ComercialUtils.class )
							+ codTipMov + I18nServerSideBundle.getString( "autEspTipMovNaoImpl", ComercialUtils.class ) ) ); //$NON-NLS-1$
		}
		else
		{
			return new TipoMovimentoAccess( tipMov, codUsu );
		}
	}
	
	/**
	 * Retorna o &uacute;ltimo tipo de negocia&ccedil;&atilde;o com a data menor do que a passada.
	 * @param codTipVenda C&oacute;digo do tipo de negocia&ccedil;&atilde;o a ser recuperado.
	 * @param dtRef Data que o tipo de negocia&ccedil;&atilde;o deve ser menor.
	 * @return VO do tipo de negocia&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda, Timestamp dtRef) throws Exception
	{
		// This takes the version with the greatest DHALTER strictly before dtRef, so a version
		// changed exactly at dtRef is excluded. codTipVenda is bound twice because the outer
		// filter and the subquery each use it.
		FinderWrapper finderTpv = new FinderWrapper( "TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX( TPV.DHALTER ) FROM TGFTPV TPV WHERE TPV.CODTIPVENDA = ? AND TPV.DHALTER < ?)",
				new Object[] { codTipVenda, codTipVenda, dtRef } );
		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTpv );
		
		if (tpv.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ); //$NON-NLS-1$
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02674", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoNeg", ComercialUtils.class ) + codTipVenda + I18nServerSideBundle.getString( "naoEncDtMenor", ComercialUtils.class )+ sdf.format( dtRef ) + ".") ); //$NON-NLS-1$ 
		}
		
		// If several rows share that DHALTER, the first one the finder yields is returned.
		return (DynamicVO )tpv.iterator().next();
	}
	
	/**
	 * Retorna o &uacute;ltimo tipo de negocia&ccedil;&atilde;o.
	 * @param codTipVenda C&oacute;digo do tipo de negocia&ccedil;&atilde;o a ser recuperado.
	 * @return VO do tipo de negocia&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoNegociacao(BigDecimal codTipVenda) throws Exception
	{
		// This is the newest version, with no date limit.
		FinderWrapper finderTpv = new FinderWrapper( "TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA)",
				new Object[] { codTipVenda } );
		
		Collection<?> tpv = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTpv );
		if (tpv.isEmpty())
		{
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02675", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoNegNaoEnc", ComercialUtils.class ) + codTipVenda ) ); //$NON-NLS-1$
		}
		
		return (DynamicVO )tpv.iterator().next();
	}
	
	/**
	 * Retorna o &uacute;ltimo tipo de opera&ccedil;&atilde;o com a data menor do que a passada.
	 * @param codTipOper C&oacute;digo do tipo de opera&ccedil;&atilde;o a ser recuperado.
	 * @param dtRef Data que o tipo de opera&ccedil;&atilde;o deve ser menor.
	 * @return VO do tipo de opera&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper, Timestamp dtRef) throws Exception
	{
		FinderWrapper finderTop = new FinderWrapper( "TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX( TPO.DHALTER ) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER < ?)",
				new Object[] { codTipOper, codTipOper, dtRef } );
		Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTop );
		if (top.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" ); //$NON-NLS-1$
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02676", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoOper", ComercialUtils.class ) + codTipOper + " " + I18nServerSideBundle.getString( "naoEncDtMenor", ComercialUtils.class ) + sdf.format( dtRef ) + ".") ); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		return (DynamicVO )top.iterator().next();
	}
	
	/**
	 * Retorna o &uacute;ltimo tipo de opera&ccedil;&atilde;o.
	 * @param codTipOper C&oacute;digo do tipo de opera&ccedil;&atilde;o a ser recuperado.
	 * @return VO do tipo de opera&ccedil;&atilde;o.
	 * @throws Exception
	 */
	public static DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception
	{
		// No DHALTER filter is applied here. When several versions exist, the first one the finder
		// yields is returned.
		FinderWrapper finderTop = new FinderWrapper( "TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper } );
		Collection<?> top = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finderTop );
		if (top.isEmpty())
		{
			throw (Exception )SKError.registry( TSLevel.ERROR, "CORE_E02677", //$NON-NLS-1$
					new Exception( I18nServerSideBundle.getString( "tipoOperNaoEnc", ComercialUtils.class ) + codTipOper ) ); //$NON-NLS-1$
		}
		
		return (DynamicVO )top.iterator().next();
	}
	
	/**
	 * Recupera os tipos de movimento.
	 * @return Cole&ccedil;&atilde;o do tipos de movimento.
	 */
	public static Collection<TipoMovimento> getTiposMovimento() throws Exception
	{
		// This is the live values view of tipsMov, so removing from it removes the entry from the
		// map.
		return tipsMov.values();
	}
	
	/**
	 * Recupera os tipos de movimento com acesso.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMov.entrySet())
		{
			// A new list is built per call, with one authorization lookup for each movement type.
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}
	
	/**
	 * Recupera os tipos de movimento permitidos no web client.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento permitidos para altera&ccedil;&atilde;o no web client.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoWebWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMovWeb.entrySet())
		{
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}
	
	/**
	 * Recupera os tipos de movimento permitidos no web client somente se n&atilde;o faturado.
	 * @param codUsuLogado C&oacute;digo do usu&aacute;rio ativo no sistema
	 * @return Cole&ccedil;&atilde;o do tipos de movimento permitidos para altera&ccedil;&atilde;o no web client.
	 */
	public static Collection<TipoMovimentoAccess> getTiposMovimentoCaixaWithAcess(BigDecimal codUsuLogado) throws Exception
	{
		Collection<TipoMovimentoAccess> tipsMovAcess = new ArrayList<TipoMovimentoAccess>();
		
		for (Map.Entry<String, TipoMovimento> entry : tipsMovCaixa.entrySet())
		{
			tipsMovAcess.add( new TipoMovimentoAccess( entry.getValue(), codUsuLogado ) );
		}
		
		return tipsMovAcess;
	}
	
	/**
	 * Retorna o &uacute;ltimo lote de uma determinada nota fiscal.
	 * @param nuNota N&uacute;mero &uacute;nico da nota fiscal.
	 * @return N&uacute;mero do &uacute;ltimo lote.
	 */
	public static String getUltimoControleNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql( jdbc );
			
			StringBuffer buf = new StringBuffer();
			
			buf.append( " SELECT" );
			buf.append( " ITE.CONTROLE" );
			buf.append( " FROM (" );
			// o dialeto 0 nao recebe a clausula TOP(1)
			buf.append( ((jdbc.getDialect() == 0) ? " SELECT " : " SELECT TOP(1) ") );
			buf.append( "    CONTROLE," );
			buf.append( "    SEQUENCIA" );
			buf.append( "    FROM TGFITE" );
			buf.append( "    WHERE" );
			buf.append( "    NUNOTA = ? AND" );
			// Items whose CONTROLE is a single blank are skipped.
			buf.append( "    CONTROLE <> ' '" );
			buf.append( "    ORDER BY SEQUENCIA DESC" );
			buf.append( " ) ITE" );
			
			sql.addParameter( nuNota );
			
			ResultSet rset = sql.executeQuery( buf );
			
			// null is returned when no item of the note has a control.
			String result = null;
			if (rset.next())
			{
				result = rset.getString( 1 );
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}
	

	/**
	 * Realiza uma consulta para buscar o &uacute;ltimo custo para determinado produto, local e empresa
	 * @param codProd C&oacute;digo do Produto.
	 * @param codEmpresa C&oacute;digo da Empresa.
	 * @param codLocal C&oacute;digo do Local.
	 * @param controle N&uacute;mero do Controle.
	 * @param campoCusto Nome da coluna na qual est&aacute; gravado o pre&ccedil;o.
	 * @return Valor do &uacute;ltimo custo.
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto)
			throws Exception
	{
		BigDecimal ultimoCusto = getUltimoCusto(codProd, codEmpresa, codLocal, controle, campoCusto, null);

		return ultimoCusto;
	}
	
	/**
	 * Realiza uma consulta para buscar o &uacute;ltimo custo para determinado produto, local e empresa
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmpresa C&oacute;digo da empresa.
	 * @param codLocal C&oacute;digo do local.
	 * @param controle N&uacute;mero do controle.
	 * @param campoCusto Nome da coluna na qual est&aacute; gravado o pre&ccedil;o.
	 * @param tipMov Tipo de Movimento da nota origem; comp&otilde;e a chave do cache da transa&ccedil;&atilde;o.
	 * @return Valor do &uacute;ltimo custo.
	 * @throws Exception
	 */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmpresa, BigDecimal codLocal, String controle, String campoCusto, String tipMov)
			throws Exception
	{
		// Every argument is part of the key, and nulls appear as the text "null". For example, 10,
		// 1, 101, " ", "X", null gives "10: 1: 101:  : X: null" without the spaces after the
		// colons. tipMov changes only the key, not the query, so the same lookup is cached
		// separately for each tipMov.
		String txCacheKey = codProd + ":" + codEmpresa + ":" + codLocal + ":" + controle + ":" + campoCusto + ":" + tipMov; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		
		JapeSession.TXCacheEntry tce = JapeSession.getFromTXCache( txCacheKey );
		if (tce != null)
		{
			return (BigDecimal )tce.get();
		}
		
		JdbcWrapper jdbc = null;
		
		try
		{
			StringBuffer sqlBuf = new StringBuffer();
			
			// campoCusto is placed into the SQL text, not bound, so it must be a column name of
			// TGFCUS.
			sqlBuf.append( " SELECT CUS." + campoCusto ); //$NON-NLS-1$
			sqlBuf.append( " FROM TGFCUS CUS" ); //$NON-NLS-1$
			sqlBuf.append( " WHERE CUS.CODPROD = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CODEMP = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CODLOCAL = ?" ); //$NON-NLS-1$
			sqlBuf.append( " AND CUS.CONTROLE = ?" ); //$NON-NLS-1$
			// The subquery picks the newest DTATUAL for the same product, company, location and
			// control. If several rows share that date, the first row read wins.
			sqlBuf.append( " AND CUS.DTATUAL = (SELECT MAX(CN.DTATUAL)" ); //$NON-NLS-1$
			sqlBuf.append( "    FROM TGFCUS CN" ); //$NON-NLS-1$
			sqlBuf.append( "    WHERE CN.CODPROD = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CODEMP = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CODLOCAL = ?" ); //$NON-NLS-1$
			sqlBuf.append( "    AND CN.CONTROLE = ?)" ); //$NON-NLS-1$
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			PreparedStatement pstm = jdbc.getPreparedStatementForSearch( sqlBuf.toString() );
			
			// Positions 1 to 4 fill the outer WHERE and 5 to 8 repeat the same values for the
			// subquery, so both lists must stay in the same order.
			pstm.setBigDecimal( 1, codProd );
			pstm.setBigDecimal( 2, codEmpresa );
			pstm.setBigDecimal( 3, codLocal );
			pstm.setString( 4, controle );
			pstm.setBigDecimal( 5, codProd );
			pstm.setBigDecimal( 6, codEmpresa );
			pstm.setBigDecimal( 7, codLocal );
			pstm.setString( 8, controle );
			
			ResultSet rset = pstm.executeQuery();
			BigDecimal result = BigDecimalUtil.ZERO_VALUE;
			
			if (rset.next())
			{
				// A null column and a missing row both give zero, and that zero is cached too.
				// Later calls in the same transaction therefore do not query again.
				result = BigDecimalUtil.getValueOrZero( rset.getBigDecimal( 1 ) );
			}
			
			JapeSession.putOnTXCache( txCacheKey, result );
			
			return result;
		}
		finally
		{
			if (jdbc != null)
			{
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Retorna o &uacute;ltimo local utilizado em uma determinada nota fiscal.
	 * @param nuNota N&uacute;mero &uacute;nico da nota fiscal.
	 * @return Local utilizado.
	 */
	public static BigDecimal getUltimoLocalNota(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sql = new NativeSql( jdbc );
			
			StringBuffer buf = new StringBuffer();
			
			// Only positive CODLOCALORIG values count, and the item with the highest SEQUENCIA
			// wins. BigDecimal.ZERO is returned when none qualifies.
			buf.append( "SELECT CODLOCALORIG FROM TGFITE WHERE NUNOTA = ? AND CODLOCALORIG > 0 ORDER BY SEQUENCIA DESC" );
			
			sql.addParameter( nuNota );
			
			ResultSet rset = sql.executeQuery( buf );
			
			BigDecimal result = BigDecimal.ZERO;
			if (rset.next())
			{
				result = rset.getBigDecimal( 1 );
			}
			
			return result;
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
		}
	}
	

	/**
	 * Recupera o tipo de uso de um produto.
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmp C&oacute;digo da empresa.
	 * @param tipMOV Tipo de movimento.
	 * @return Tipo de uso do produto.
	 * @throws Exception Em caso de produto inexistente.
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV) throws Exception
	{
		return getUsoProd( codProd, codEmp, tipMOV, false );
	}
	
	/**
	 * Recupera o tipo de uso de um produto.
	 * @param codProd C&oacute;digo do produto.
	 * @param codEmp C&oacute;digo da empresa.
	 * @param tipMOV Tipo de movimento.
	 * @param fMP Indica se o item &eacute; mat&eacute;ria-prima.
	 * @return Tipo de uso do produto.
	 * @throws Exception Em caso de produto inexistente.
	 */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMOV, boolean fMP) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO produtoVO = null;
		
		try
		{
			produtoVO = (DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Produto", new Object[] { codProd } );
		}
		catch (FinderException e)
		{
			// A missing product is reported as IllegalArgumentException rather than
			// FinderException.
			throw (IllegalArgumentException )SKError.registry( TSLevel.ERROR, "CORE_E02678", //$NON-NLS-1$
					new IllegalArgumentException( "O produto " + codProd + I18nServerSideBundle.getString( "naoExiste", ComercialUtils.class ) ) );			//$NON-NLS-1$ //$NON-NLS-2$
		}
		
		boolean fServico = "S".equals( produtoVO.asString( "USOPROD" ) );
		
		boolean booTransferencia = "T".equals( tipMOV );
		
		// The parameter value is unboxed from Boolean, so a null value throws NullPointerException
		// here.
		boolean fDescIndenizacao = (Boolean )MGECoreParameter.getParameter( "com.calcular.desconto.indenizacao" );
		boolean booTroca = (fMP && fDescIndenizacao && "P".equals( tipMOV ));
		
		int intEditMP = BigDecimalUtil.getValueOrZero( (BigDecimal )MGECoreParameter.getParameter( "com.edita.mp.ligada" ) ).intValue();
		
		boolean confKitInd = MGECoreParameter.getParameterAsBoolean( "com.configuracao.kit.independente" );
		
		boolean booEditMP;
		// intEditMP 0 disables editing, and any other value enables it for raw material outside a
		// transfer. For the other branches, 2 enables services and 1 enables other products. A
		// null parameter was already turned into 0 above. Because of the next line's fMP test,
		// these two fallback branches only affect raw material in a transfer, where they always
		// give false.
		if (fMP && !booTransferencia)
		{
			booEditMP = (intEditMP != 0);
		}
		else if (fServico)
		{
			booEditMP = ((intEditMP == 2) && !booTransferencia);
		}
		else
		{
			booEditMP = ((intEditMP == 1) && !booTransferencia);
		}
		
		// The earlier value of booEditMP only counts when confKitInd is false; with confKitInd
		// true, any raw material qualifies. In both cases fMP must hold, ehCompra(tipMOV) must be
		// false and booTroca must be false. For example, fMP true with tipMOV "T" and confKitInd
		// false gives false, but the same call with confKitInd true gives true.
		booEditMP = (fMP && (((booEditMP) && !confKitInd) || confKitInd) && !ehCompra( tipMOV ) && !booTroca);
		
		String usoProd = null;
		if (booEditMP)
		{
			boolean booICMSPAnasMPS = (Boolean )MGECoreParameter.getParameter( "com.icms.produto.acabado.pelas.mps" );
			
			if (booICMSPAnasMPS)
			{
				usoProd = "M";
			}
			else
			{
				usoProd = "D";
			}
		}
		else if (!booTroca)
		{
			try
			{
				DynamicVO empresaProdutoImpostosVO = (DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "EmpresaProdutoImpostos",
						new Object[] { codEmp, codProd } );
				
				usoProd = empresaProdutoImpostosVO.asString( "USOPROD" );
			}
			catch (FinderException e)
			{
				usoProd = produtoVO.asString( "USOPROD" );
			}
			
			// Only this path turns "D" into "R"; the raw material path above can still return "D".
			if ("D".equals( usoProd ))
			{
				usoProd = "R";
			}
		}
		
		// usoProd is still null when booTroca is true, since neither branch ran, or when the
		// chosen column held null. The product's own USOPROD is the last fallback.
		if (usoProd == null)
		{
			usoProd = produtoVO.asString( "USOPROD" );
		}
		
		return usoProd;
	}
	
}
