/*
 * Checks a sales note against its partner's general and monthly credit limits, using open
 * receivable titles in TGFFIN, with behaviour driven by system parameters. validarLimiteCredito
 * loads the note and its related entities and decides whether validation applies. It then sums the
 * partner's pending debit with getLimiteNegociado or getLimiteNegociadoMensal and compares it to
 * the general limit, before always running validarLimiteCreditoMensal, which totals pending debit
 * per due-date month. When a limit is exceeded, the code either raises a release request through
 * LiberacaoAlcadaHelper or throws. Pending requests and their messages build up in this instance's
 * collections, which callers read through the getters after validating.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * Instances keep per-instance state: parameter values read when the object is built, and the
 * message and release collections that grow with each validation.
 */
public class LimiteCreditoHelpper {
	
	/**
	 * Used only to round the general limit before it is compared with the pending total.
	 */
	private static final MathContext mathCtx = BigDecimalUtil.MATH_CTX;
	
	//ACAO DE PARAMETRO  
		
	public int tipoValidacaoLimiteCredito = BigDecimalUtil.getValueOrZero(  	
			(BigDecimal)MGECoreParameter.getParameter( "com.validacao.limite.credito" ) ).intValue();
	
	/**
	 * Set in the constructor, but the methods in this class read the same parameter again each
	 * time instead of using this field.
	 */
	public Boolean limiteCreditoPorMatriz;
	
	/**
	 * Drives criaFiltroLimiteCreditoDebito. The value 3 adds no filter; 0, 1 and 2 choose which
	 * title subtype is excluded.
	 */
	private int consideraCredDebLimiteTipTit = MGECoreParameter.getParameterAsInt( "com.validar.limite.consumo.credito.debito.tipo.titulo" );
	
	/**
	 * Passed to ComercialUtils.consumidorOuAVista to decide whether a note is exempt from the
	 * general check.
	 */
	private int consideraCredDebLimiteTipNeg = MGECoreParameter.getParameterAsInt( "com.validar.limite.consumo.credito.debito.tipo.negociacao");
	
	//Limite geral
	public static final int LIMITE_GERAL   = 0;
	//Limite Mensal
	public static final int LIMITE_MENSAL  = 1;
	
	//Nao valida limite de credito
	public static final int NAO_VALIDA     = 0;
	//Valida Limite de Credito atraves dos titulos A Receber
	public static final int VALIDA_A_RECEBER = 1;
	//Valida Limite de Credito atraves dos titulos provisorios A Receber
	public static final int VALIDA_A_RECEBER_PROVISAO_MENSAL = 2;
	//Valida Limite de Credito atraves dos titulos A Receber e TOPs que atualizam financeiro
	//Nao valida titulos provisorios
	public static final int VALIDA_A_RECEBER_TOP = 3;

	//Valida Limite de Credito apenas nas TOPs que atualizam financeiro por meio de titulos
	//Provisorios A Receber
	public static final int VALIDA_A_RECEBER_PROVISAO = 4;

	//Zero
	public static final int NAO_ATUALIZAR = 0;

	//Menos 1
	public static final int DESPESAS = -1;

	//Mais 1
	public static final int RECEITAS = 1;
	
	//Valores passados para o considerar credito e debito da regra de limite de credito do financeiro.
	//Utiliza parametro com.validar.limite.consumo.credito.debito.tipo.titulo
	//Considerar tipos de titulos "Padrao do Sistema" == 0
	//Considerar tipos de titulos "Somente Crédito" == 1
	//Considerar tipos de titulos "Somente Debito" == 2
	//Considerar tipos de titulos "Ambos" == 3
	
	private static final int TIT_PADRAO_SISTEMA = 0;
	/**
	 * The filter method compares the parameter with the literals 0 to 3, which match these
	 * constants.
	 */
	private static final int TIT_APENAS_CREDITO = 1;
	private static final int TIT_APENAS_DEBITO = 2;
	private static final int TIT_AMBOS = 3;
	
	//Valores passados para o considerar credito e debito da regra de limite de credito 
	//nas telas de negociação.
	//Tipo Considerar TOPs "Somente Crédito" 
	public static final int TPV_APENAS_CREDITO = 0;
	//Tipo Considerar TOPs "Somente Debito" == 1
	public static final int TPV_APENAS_DEBITO = 1;
	//Tipo Considerar TOPs "Ambos" == 2
	public static final int TPV_AMBOS = 2;
	
	
	/**
	 * Holds one message per release request that stays pending; nothing in this class clears it.
	 */
	private Collection<String> mensagens;
	/**
	 * Filled alongside mensagens, only when LiberacaoAlcadaHelper leaves a request pending.
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	
	/**
	 * Reads the matrix parameter and starts both collections empty, so a new instance begins with
	 * no messages.
	 */
	public LimiteCreditoHelpper() throws Exception{
		this.limiteCreditoPorMatriz = (Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz" );
		mensagens = new ArrayList<>();
		liberacoesSolicitadas = new ArrayList<>();
	}	
	
	
	/**
	 * Loads the note by primary key. A FinderException is swallowed, so both a finder failure and
	 * a missing row end in the CORE_E04039 error.
	 */
	public CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception{
		PersistentLocalEntity entityCab = null;
		try 
		{	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityCab = dwfEntityFacade.findEntityByPrimaryKey( "CabecalhoNota", nuNota );			
		}
		catch ( FinderException e ) {}
		if( entityCab == null )
			throw SKError.registry( TSLevel.ERROR, "CORE_E04039", 
				new IllegalArgumentException("Nota " + nuNota + " " + " não encontrada." ) );				

		return( (CabecalhoNotaVO) ( (DynamicVO) entityCab.getValueObject() ).wrapInterface( CabecalhoNotaVO.class ) );
	}
	
	/**
	 * Same lookup pattern as carregarNotaVO for a partner, raising CORE_E04040 when nothing is
	 * found.
	 */
	public ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception{
		PersistentLocalEntity entityParceiro = null;
		try 
		{			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityParceiro = dwfEntityFacade.findEntityByPrimaryKey( "Parceiro", codParc );			
		}
		catch ( FinderException e ) {}
		if( entityParceiro == null )
			throw SKError.registry( TSLevel.ERROR, "CORE_E04040", 
				new IllegalArgumentException("Parceiro " + codParc + "  não encontrado."  ));
		return( (ParceiroVO) ( (DynamicVO) entityParceiro.getValueObject() ).wrapInterface( ParceiroVO.class ) );

	}

	/**
	 * TipoOperacao uses a composite key of code plus change date, so both values must match the
	 * stored version.
	 */
	public TipoOperacaoVO carregarTopVO(BigDecimal codTipOper, Timestamp dhAlter) throws Exception{
		PersistentLocalEntity entityTop = null;
		try 
		{			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityTop = dwfEntityFacade.findEntityByPrimaryKey( "TipoOperacao", new Object[] {codTipOper, dhAlter} );			
		}
		catch ( FinderException e ) {}
		if( entityTop == null )
			throw SKError.registry( TSLevel.ERROR, "CORE_E04041", 
				new IllegalArgumentException("Top " + codTipOper + " não encontrada." ) );		
		return( (TipoOperacaoVO) ( (DynamicVO) entityTop.getValueObject() ).wrapInterface( TipoOperacaoVO.class ) );

	}

	/**
	 * When the matrix parameter is on and the partner has CODPARCMATRIZ, the limit is read from
	 * the matrix partner. For example, partner 10 with matrix 1 returns partner 1's LIMCRED. The
	 * tipo argument selects LIMCRED or LIMCREDMENSAL, and any other value raises CORE_E05662. The
	 * result can be null when the field is empty.
	 */
	public BigDecimal getLimiteCredito(DynamicVO parcVO, int tipo) throws Exception
	{
		boolean limiteCredPorMatriz = (Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz" );
		BigDecimal codParcMatriz = parcVO.asBigDecimal("CODPARCMATRIZ");
		DynamicVO parceiroVO;
		if ( limiteCredPorMatriz && codParcMatriz != null)
		{
			try
			{
				parceiroVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "Parceiro", new Object[]{parcVO.getProperty("CODPARCMATRIZ")} );
			}
			catch ( FinderException e ) 
			{
				throw SKError.registry( TSLevel.ERROR, "CORE_E04042", 
						new IllegalArgumentException("Parceiro " + parcVO.getProperty("CODPARCMATRIZ") + " não encontrado." ) );
			}
		}
		else
		{
			parceiroVO = parcVO;
		}
		switch (tipo)
		{
			case LIMITE_GERAL:
				return parceiroVO.asBigDecimal("LIMCRED");
			case LIMITE_MENSAL:
				return parceiroVO.asBigDecimal("LIMCREDMENSAL");
			default:
				throw SKError.registry( TSLevel.ERROR, "CORE_E05662", 
						new IllegalArgumentException("Tipo inválido obtendo limite de crédito.") );
		}
	}
	
	/**
	 * Returns true for a partner named exactly "CONSUMIDOR". Otherwise it looks up the note's
	 * negotiation type by code and date and returns true for subtype "1", "6" or "7".
	 */
	public boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO) throws Exception {	
		boolean result = false;
		PersistentLocalEntity entityTipoVenda = null;
		result = ("CONSUMIDOR".equals( parcVO.getNOMEPARC()));
		if( !result )
		{
			try 
			{				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey( "TipoNegociacao", new Object[] {notaVO.getCODTIPVENDA(), notaVO.getDHTIPVENDA()} );							
			}	
			catch ( FinderException e ) {}

			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ( (DynamicVO) entityTipoVenda.getValueObject() ).wrapInterface( TipoNegociacaoVO.class );
			
			String subTipoVenda = tipNegVO.getSUBTIPOVENDA();
			result = (	"1".equals( subTipoVenda ) ||
						"6".equals( subTipoVenda ) ||
						"7".equals( subTipoVenda ) );
		}
		return result;
	}

	/*
	 * Método responsável por validar o limite de Crédito se os parâmetro para validar estiverem habilitados e o TIPMOV for "V", "P" e "L".
	 * 
	 * @throws Exception
	 */
	public double validarLimiteCredito(BigDecimal nuNota) throws Exception{

		// Session flags set by the caller. Both default to false when absent.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		BigDecimal total = BigDecimal.ZERO;
		
		//Valida quando confirmando a nota e a propriedade que identifica que e uma nota de ajuste/complemento
		//NAO VALIDAR o limite de credito
		if( confirmando && ehNotaComplemento ){
			// Confirming an adjustment/complement note skips every check and returns 0.
			return total.doubleValue();
		}
		
		DynamicVO cabVO = this.carregarNotaVO(nuNota);
		
		//Ao confirmar, a nota com a TOP de impressão do cupom fiscal não tem o limite de crédito validado aqui.
		if ( confirmando ) {
			// A missing parameter becomes 0 through getValueOrZero.
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero(  	
				((BigDecimal)MGECoreParameter.getParameter( "com.top.impressao.cupomfiscal" ))).intValue();
			// The != 0 test keeps notes with TOP 0 from matching when the parameter is unset and
			// therefore 0.
			if ( cabVO.asInt( "CODTIPOPER" ) != 0 && cabVO.asInt( "CODTIPOPER" ) == topImpressoraFiscal )
				return total.doubleValue();
		}		
		
   		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
   		EntityDAO dao = dwfEntityFacade.getDAOInstance( "CabecalhoNota" );				

   		// Fills the detached note so that the asDymamicVO and getTipoNegociacao reads below return
   		// the related TOP, partner and negotiation type.
   		dao.populateDeattachedValueObject(cabVO, null, true);
   	
   		DynamicVO tipoOperacaoVO = (DynamicVO)cabVO.asDymamicVO("TipoOperacao");  
   		
   		DynamicVO parceiroVO;
   		
		parceiroVO = (DynamicVO)cabVO.asDymamicVO("Parceiro");
		
		//Instanciando o CabecalhoNotaVO
		CabecalhoNotaVO cabNotaVO = (CabecalhoNotaVO)cabVO.wrapInterface( CabecalhoNotaVO.class );
		
		DynamicVO tipoNegVO = (DynamicVO)cabNotaVO.getTipoNegociacao();
		
		// Subtype "1" alone is enough to skip the general check, on top of the consumidorOuAVista
		// test.
		boolean ehVendaVista =  ("1".equals(tipoNegVO.asString("SUBTIPOVENDA")));
		// tipoValidacaoLimiteCredito: 1 - Receber
		// tipoValidacaoLimiteCredito: 2 - Receber provisão mensal
		// tipoValidacaoLimiteCredito: 3 - Receber TOPs que atualizam financeiro
		// tipoValidacaoLimiteCredito: 4 - Apenas TOPs que atualizam financeiro provisório
		// tipoOperacaoVO.asInt("ATUALFIN") != 0 - Só quando a TOP atualiza o financeiro	
		if( tipoValidacaoLimiteCredito != NAO_VALIDA && "V,P,L".indexOf(cabVO.asString("TIPMOV") ) != -1 &&
				 ( ( tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_TOP && tipoValidacaoLimiteCredito != VALIDA_A_RECEBER_PROVISAO ) ||
				 tipoOperacaoVO.asInt("ATUALFIN") != NAO_ATUALIZAR ) && !ComercialUtils.consumidorOuAVista( (CabecalhoNotaVO) cabVO, consideraCredDebLimiteTipNeg ) && !ehVendaVista )
		{	
			
			// Reached only when validation mode is nonzero and TIPMOV is found in "V,P,L". Modes 3
			// and 4 also require a TOP with ATUALFIN nonzero, and the note must not be consumer/à
			// vista. Otherwise the else branch deletes any pending event-3 request.
			boolean apagar = true;
			
			// Re-read here and passed on to the monthly check, so both checks use the same matrix
			// setting.
			boolean limiteCredPorMatriz = (Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz" );
			boolean usaLiberacaoLimite = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");

			BigDecimal limite = BigDecimal.ZERO;
			
			// Brazilian format. For example, 1234.5 prints as "1.234,50" in the error and release
			// messages.
			DecimalFormat df =  (DecimalFormat)NumberFormat.getInstance( new Locale("pt","BR") );
			df.applyLocalizedPattern( "###.##0,00" );
			
			// In matrix mode the block runs even when this partner has no LIMCRED of its own,
			// because the limit may come from the matrix partner.
			if(limiteCredPorMatriz || parceiroVO.getProperty( "LIMCRED" ) != null)
			{
				//A venda para o parceiro 0 nao possui limite de credito
				if( cabVO.asInt("CODPARC") == 0 )
				{
					// Partner 0 cannot hold a limit, so such a note is rejected before any totals
					// are read.
					throw SKError.registry( TSLevel.ERROR, "CORE_E04043", 
							new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero.") );
				}
					
				limite = getLimiteCredito(parceiroVO, LIMITE_GERAL);
				boolean validarLimCredZero = MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero");
				//Sem limite de credito, ou limite zero sem o parametro de validar limite zero: nao valida
				if (limite == null || ( limite != null && limite.compareTo( BigDecimal.ZERO ) == 0 && !validarLimCredZero ) )
				{
					// Returning here also skips the monthly check and the deletion of event-3
					// requests below.
					return 0.0;
				}
				limite = limite.round(mathCtx);
				
				BigDecimal limiteUtilizado = BigDecimal.ZERO;
				
				// The partner whose titles are summed: the matrix when matrix mode is on and one
				// is set, otherwise the note's own partner.
				BigDecimal codParc = ( limiteCredPorMatriz && parceiroVO.asBigDecimal( "CODPARCMATRIZ" ) != null )?parceiroVO.asBigDecimal( "CODPARCMATRIZ" ):parceiroVO.asBigDecimal( "CODPARC" );
				
				// Mode 2 sums only titles negotiated in the calendar month of the note's DTNEG.
				if( tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL ){ //Utiliza Limite do mês
			
					limiteUtilizado = BigDecimal.valueOf(
						getLimiteNegociadoMensal( codParc, cabVO.asBigDecimal( "NUNOTA" ),
												  new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())),
												  new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime())) ) );
				
				}else{ //Utiliza limite Geral
			
					// All other modes sum every open receivable title of the partner, excluding
					// this note's own titles.
					limiteUtilizado = BigDecimal.valueOf(
						getLimiteNegociado( codParc, cabVO.asBigDecimal( "NUNOTA" ) ) );
				}
				
				// Provisional titles already generated for this note. Only mode 3 looks at whether
				// this list is empty.
				Collection<DynamicVO> financeiroVO = dwfEntityFacade.findByDynamicFilter("Financeiro", "this.NUNOTA = " + cabVO.asBigDecimal("NUNOTA") + " AND this.PROVISAO = 'S'");	
				
				//Valida Limite de Credito atraves dos titulos A Receber e TOPs que atualizam financeiro
				//Nao valida titulos provisorios
				boolean vlrNotaIncluso = false;
				// In mode 3, when the note already has provisional titles, its value is not added.
				// Otherwise the total is used + note value − bonus, rounded to 2 places. Example:
				// used 900, note 200, bonus 50 gives 1050; against a limit of 1000 the check
				// fails.
				if( tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_TOP && !financeiroVO.isEmpty() ){
					total = limiteUtilizado; // + 0 do novo valor da nota
				}else{
					vlrNotaIncluso = true;
					total = BigDecimalUtil.getRounded( 
						limiteUtilizado.add( cabVO.asBigDecimal( "VLRNOTA" ) ).
						subtract( BigDecimal.valueOf(ComercialUtils.getVlrBonificacao(cabVO.asBigDecimal("NUNOTA"))) ),
						2 );
				}

				// compareTo == 1 means strictly greater, so a total equal to the limit passes.
				if ( total.compareTo( limite ) == 1 )
				{
					String msg = "Limite Crédito: " + df.format(limite) + "\nFinanceiro pendente" + (vlrNotaIncluso?" mais esta nota":"") + ": " + df.format(total) + ".";						
					apagar = false;	
					// With releases enabled, no exception is thrown. An event-3 request carries
					// the limit and total. The requester is AD_REQUISIT when that column exists
					// and is filled, otherwise the logged user.
					if (usaLiberacaoLimite) {
						BigDecimal chave = cabVO.asBigDecimal("NUNOTA");
						BigDecimal sequencia = BigDecimal.ZERO;
						String tabela = "TGFCAB";
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						if(DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT","TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, 3, sequencia, "", limite, BigDecimalUtil.ZERO_VALUE, total, BigDecimalUtil.ZERO_VALUE , codRequisit);
						liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);
						// Only requests still pending after processing are kept for the caller to
						// report.
						if (liberacao.isPendente()) {
							liberacoesSolicitadas.add(liberacao);
							mensagens.add(msg + " Há liberação pendente");
						}
						
					}else {
						// Without releases, an existing LiberacaoBloqueio row for the note may
						// hold a "Limit=...;" entry. For example, "Limit=1500;" yields 1500. The
						// note is then blocked only if the pending debit without this note exceeds
						// that stored value.
						Collection<?> liberacoesBloqueadas =
								dwfEntityFacade.findByDynamicFinderAsVO( new FinderWrapper( "LiberacaoBloqueio", "this.NUNOTA = ?", 
										new Object[] {cabVO.getProperty( "NUNOTA" ) } ) );		
							
						DynamicVO liberacaoBloqueada = liberacoesBloqueadas.isEmpty()?null:(DynamicVO)liberacoesBloqueadas.iterator().next();
							
						String strAux = liberacaoBloqueada==null?"":liberacaoBloqueada.asString( "LIBERACOES" );
							
						Matcher matcher = Pattern.compile("Limit=.*?;").matcher(strAux);
							
						// A session property set to false suppresses both exceptions below and
						// lets the note pass silently.
						boolean lancaExcecaoLimiteCredito = (Boolean)JapeSessionContext.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE);
						if(matcher.find())
						{
							String limiteStr = matcher.group();
							limite = new BigDecimal(limiteStr.substring(limiteStr.indexOf('=') + 1, limiteStr.indexOf(';')));
							if (limiteUtilizado.compareTo(limite)==1 && lancaExcecaoLimiteCredito) 
							{
								throw SKError.registry( TSLevel.ERROR, "CORE_E04044", 
										new IllegalArgumentException(msg) );
							}
						}
						else if (lancaExcecaoLimiteCredito)
						{
							throw SKError.registry( TSLevel.ERROR, "CORE_E04044", 
									new IllegalArgumentException(msg) );
						}
					}					
					
				}
			}		
			// Only when the general limit was not exceeded is any earlier event-3 request for this
			// note removed.
			if (apagar) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}
		
			// The monthly check always follows the general one, reusing its flags and formatter.
			// Its result is ignored, and this method returns the general total.
			validarLimiteCreditoMensal(dwfEntityFacade, usaLiberacaoLimite, limiteCredPorMatriz, cabVO, parceiroVO, df);
				
			return total.doubleValue();
		}
		else
		{
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
		return total.doubleValue();
	}

	/**
	 * Sums open titles per due-date month, stops at the first month whose total exceeds
	 * LIMCREDMENSAL, and then requests an event-15 release or throws CORE_E04046. It returns the
	 * exceeding month's total, or the first nonzero month total when none exceeds.
	 */
	public	double validarLimiteCreditoMensal(EntityFacade dwfEntityFacade, boolean usaLiberacaoLimite, 
			boolean limiteCredPorMatriz, DynamicVO cabVO, DynamicVO parceiroVO, DecimalFormat df) throws Exception {
	
		// Stays true unless a month exceeds the limit, which controls the deletion of the event-15
		// request at the end.
		boolean apagar = true; // false quando o limite mensal for ultrapassado
		BigDecimal total = BigDecimal.ZERO;
		
		// Partner 0 is rejected here as in the general check.
		if(limiteCredPorMatriz || parceiroVO.getProperty( "LIMCREDMENSAL" ) != null){
			if( cabVO.asInt("CODPARC") == 0 ){
				throw SKError.registry( TSLevel.ERROR, "CORE_E04045", 
					new IllegalArgumentException("Não existe Limite de Crédito para o parceiro zero.") );
			}
			BigDecimal limite = getLimiteCredito(parceiroVO, LIMITE_MENSAL);
			// A null limit, or zero without the zero-validation parameter, skips the check, and
			// the deletion at the end still runs.
			if (limite == null || ( limite != null && limite.compareTo( BigDecimal.ZERO ) == 0 && !MGECoreParameter.getParameterAsBoolean("com.validar.limite.credito.zero") ) ){
				return total.doubleValue();
			}

			JdbcWrapper jdbcWrapper = null;
			
			try {
				// Closed in the finally block, even when the query or a release throws.
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql queLimCredMes = new NativeSql( jdbcWrapper );
							
				// Groups by DTVENC and orders by it, so rows of the same month arrive one after
				// another; the loop below relies on that.
				queLimCredMes.appendSql( "SELECT FIN.DTVENC, SUM(FIN.VLRDESDOB) AS DEBITO " );
				queLimCredMes.appendSql( "FROM TGFFIN FIN " );
				// Titles still open, or settled after today, count as pending.
				queLimCredMes.appendSql( "WHERE (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DTBAIXA) " );
				queLimCredMes.appendSql( "AND FIN.PROVISAO <> :PROVISAO " );         
				// Receivable titles of any note, plus every title of this note.
				queLimCredMes.appendSql( "AND (FIN.RECDESP = 1 OR FIN.NUNOTA = :NUNOTA) ");
				// Appended before the next condition. The filter starts with a space, so the SQL
				// stays well formed.
				criaFiltroLimiteCreditoDebito(queLimCredMes.getSqlBuf(), "FIN");
				// Provisional titles count only while still open.
				queLimCredMes.appendSql( "AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) " );
				
				if( limiteCredPorMatriz )
				{
					// :CODPARC appears twice. The named parameter fills both the matrix and the
					// partner comparisons.
					queLimCredMes.appendSql( " AND FIN.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = :CODPARC OR CODPARC = :CODPARC) " );
				}
				else
				{
					queLimCredMes.appendSql( " AND FIN.CODPARC = :CODPARC " );
				}

				queLimCredMes.appendSql( "GROUP BY FIN.DTVENC " );
				queLimCredMes.appendSql( "ORDER BY FIN.DTVENC " );

				queLimCredMes.setNamedParameter( "NUNOTA", cabVO.getProperty( "NUNOTA" ) );
				queLimCredMes.setNamedParameter( "DTBAIXA", new Timestamp( TimeUtils.getToday() ) );
				String provisao = tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO  || tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO_MENSAL?"*":"S";
				queLimCredMes.setNamedParameter( "PROVISAO", provisao );
				BigDecimal codParc = ( limiteCredPorMatriz && parceiroVO.asBigDecimal( "CODPARCMATRIZ" ) != null )?parceiroVO.asBigDecimal( "CODPARCMATRIZ" ):parceiroVO.asBigDecimal( "CODPARC" );		
				queLimCredMes.setNamedParameter( "CODPARC", codParc );
				ResultSet rset = queLimCredMes.executeQuery();			
			
				BigDecimal vlrPrimeiroMes = BigDecimal.ZERO;
				int ano = 0, mes = 0, anoAnt = 0, mesAnt = 0; 
				boolean eof;
				String mensagem = null;
				
				boolean ultrapassouLimite = false;			

				// The first row sets both the current and the previous year/month, so the loop
				// starts accumulating right away.
				eof = !rset.next();
				if( !eof ){
					Timestamp dtVenc = rset.getTimestamp("DTVENC");
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis( dtVenc.getTime() );
					ano = cal.get( Calendar.YEAR );
					mes = cal.get( Calendar.MONTH ) + 1; // Mês de Janeiro é zero
					anoAnt = ano;
					mesAnt = mes;
				}
				
				// Adds each row while its month matches the tracked one. At a month change or at
				// the end, it compares the month total with the limit. Example with limit 100: Jan
				// rows 60 and 50 give 110, so the check fails for month 1 and breaks before
				// February.
				while( !eof ){
					if (anoAnt == ano && mesAnt == mes)
						total = total.add( BigDecimalUtil.getValueOrZero( rset.getBigDecimal("DEBITO") ) );				
					eof = !rset.next(); 
					if ( !eof ){
						Timestamp dtVenc = rset.getTimestamp("DTVENC");
						Calendar cal = new GregorianCalendar();
						cal.setTimeInMillis( dtVenc.getTime() );
						ano = cal.get( Calendar.YEAR );
						mes = cal.get( Calendar.MONTH ) + 1; // Mês de Janeiro é zero				
					}
					if (eof || anoAnt != ano || mesAnt != mes ){
						// Verifica se já ultrapassou o limite na andança do mês antes da mudança do RS
						if( total.compareTo( limite ) > 0 ){ // Se total = 120,00 e limite = 100,00
							mensagem = this.getMensagemLimiteCredMensal(limite, total, mesAnt, anoAnt, df);
							ultrapassouLimite = true;
							break;
						}else{
							// Records the first month whose total is nonzero. When no month fails,
							// this becomes the return value.
							if( vlrPrimeiroMes.compareTo( BigDecimal.ZERO ) == 0 )
								vlrPrimeiroMes = total;
				    		total =	BigDecimal.ZERO;
							anoAnt = ano;
							mesAnt = mes;								
						}
					}					
				}
				// Verificação depois do último RS 
				if( !ultrapassouLimite && (anoAnt != ano || mesAnt != mes) ){
					if( total.compareTo( limite ) > 0 ){ // Se total = 120,00 e limite = 100,00
						mensagem = this.getMensagemLimiteCredMensal(limite, total, mesAnt, anoAnt, df);
						ultrapassouLimite = true;
					}
					if( !ultrapassouLimite ){
						if( vlrPrimeiroMes.compareTo( BigDecimal.ZERO ) == 0 )
							vlrPrimeiroMes = total;
			    		total =	BigDecimal.ZERO;
						anoAnt = ano;
						mesAnt = mes;								
					}
				}
       	 		// When no month exceeded, the returned total is the first month's sum rather than
       	 		// the last one.
       	 		if( !ultrapassouLimite ){ 
       	 			total = vlrPrimeiroMes;
       	 		}
				
				if( ultrapassouLimite ){
					apagar = false;
					// Event 15 identifies monthly-limit requests, mirroring event 3 for the
					// general limit, with the same requester rule.
					if (usaLiberacaoLimite) {
						
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						if(DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT","TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
							codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
						}
						
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 15, BigDecimal.ZERO, "", limite, BigDecimal.ZERO, total, BigDecimal.ZERO, codRequisit);
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);				
						if (liberacao.isPendente()) {	
							liberacoesSolicitadas.add(liberacao);
							mensagens.add(mensagem + " Há liberação pendente");
						}	
						
					}else {
						// Default TRUE. When false, an exceeded month neither throws nor creates a
						// request.
						boolean lancaExcecaoLimiteCredito = (Boolean)JapeSessionContext.getProperty("lancaExcecaoLimiteCredito", Boolean.TRUE);
						if (lancaExcecaoLimiteCredito) {
							throw SKError.registry( TSLevel.ERROR, "CORE_E04046",new IllegalStateException(mensagem));
						}
					}
				}
			}
			finally{				
				JdbcWrapper.closeSession(jdbcWrapper);
			}		
		}
		// Clears any earlier event-15 request once the monthly limit is respected or not checked.
		if (apagar) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(15, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
		
		return total.doubleValue();				
		
	}
	
	
	/**
	 * Sums open receivable titles of the partner (or of the matrix group), leaving out this note's
	 * titles and titles of notes whose negotiation subtype is 7. The result is rounded to 2
	 * places. The positional parameters must be set in the order marked in the SQL.
	 */
	public double getLimiteNegociado(BigDecimal codParc, BigDecimal nuNota) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		JdbcWrapper jdbc = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This method opens the session itself and closes it in finally when the wrapper was
			// obtained.
			jdbc.openSession();
			StringBuffer buf = new StringBuffer( "SELECT SUM(F.VLRDESDOB) AS DEBITO " );			
			buf.append( "FROM TGFFIN F " );
			buf.append( "WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? ) " ); // 1 dtbaixa
			buf.append( "AND F.RECDESP = 1 " );         
			buf.append( "AND F.PROVISAO <> ? " );          // 2 provisão
			buf.append( "AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) " );       // 3 nunota
			buf.append( "AND NOT EXISTS (SELECT 1 " );
			buf.append( "FROM TGFCAB C, TGFTPV T " );
			buf.append( "WHERE C.NUNOTA = F.NUNOTA " );
			buf.append( "AND C.CODTIPVENDA = T.CODTIPVENDA " );
			buf.append( "AND C.DHTIPVENDA = T.DHALTER " );
			buf.append( "AND T.SUBTIPOVENDA = 7) " );		
			buf.append( "AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) " );
			boolean limiteCredPorMatriz = (Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz" );
			if( limiteCredPorMatriz )
			{
				buf.append( "AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ? )" ); // 4 codparc
			}
			else
			{
				buf.append( "AND F.CODPARC = ?" ); // 4 codparc
			}

			// Only mode 4 keeps provisional titles here. Mode 2 goes through
			// getLimiteNegociadoMensal instead.
			String provisao = tipoValidacaoLimiteCredito == VALIDA_A_RECEBER_PROVISAO?"*":"S";
			Timestamp dtHoje = new Timestamp( TimeUtils.getToday() );

			PreparedStatement psLimNegMensal = jdbc.getPreparedStatement( buf.toString() );
			psLimNegMensal.setTimestamp( 1, dtHoje );
			psLimNegMensal.setString( 2, provisao );
			psLimNegMensal.setBigDecimal( 3, nuNota );
			psLimNegMensal.setBigDecimal( 4, codParc );
			if( limiteCredPorMatriz )
			{
				// In matrix mode the partner code fills both placeholders of the IN subquery.
				psLimNegMensal.setBigDecimal( 5, codParc );
			}

			ResultSet rs = psLimNegMensal.executeQuery();
			// SUM returns a single row; with no matching titles DEBITO is null, and getValueOrZero
			// turns it into 0.
			if( rs.next() )
				result = BigDecimalUtil.getRounded(
					BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "DEBITO" ) ), 2 );
		}
		finally
		{
			if(jdbc != null)
			{
				jdbc.closeSession();
			}
		}		
		return result.doubleValue();
	}
	
	/**
	 * Like getLimiteNegociado, but limited to titles with DTNEG between dataIni and dataFim. It
	 * uses the title-type filter instead of the negotiation-subtype subquery, has no PROVISAO
	 * parameter and does not round.
	 */
	public double getLimiteNegociadoMensal(BigDecimal codParc, BigDecimal nuNota, Timestamp dataIni, Timestamp dataFim) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal result = BigDecimal.ZERO;
		try{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql( jdbc );
		
			StringBuffer buf = new StringBuffer(); 
			buf.append( "SELECT SUM(F.VLRDESDOB) AS DEBITO " );			
			buf.append( "FROM TGFFIN F " );
			buf.append( "WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ? )"); // 1 dtbaixa
			buf.append( "AND F.RECDESP = 1 " );         
			buf.append( "AND F.DTNEG BETWEEN ? AND ? " ); // 2 dtini, 3 dtfim
			buf.append( "AND (F.NUNOTA <> ? OR F.NUNOTA IS NULL) ");  // 4 nunota
			// Inserted between the note exclusion and the provisional condition, so the parameter
			// order is unaffected because the filter has no placeholders.
			criaFiltroLimiteCreditoDebito(buf, "F");
			buf.append( "AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) " );
			boolean limiteCredPorMatriz = (Boolean)MGECoreParameter.getParameter( "com.limite.credito.por.matriz" );
			if( limiteCredPorMatriz ){
				buf.append( "AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ?)" ); // 5
			}else{
				buf.append( "AND F.CODPARC = ?" ); // 5
			}
			Timestamp dtHoje = new Timestamp( TimeUtils.getToday() );
			
			// Parameters are added in placeholder order: today, start, end, note, partner, then
			// the partner again in matrix mode.
			sql.addParameter( dtHoje );
			sql.addParameter( dataIni );
			sql.addParameter( dataFim );
			sql.addParameter( nuNota );
			sql.addParameter( codParc );
			if( limiteCredPorMatriz ){
				sql.addParameter( codParc );
			}
			ResultSet rs = sql.executeQuery( buf );
			if( rs.next() )
				result = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "DEBITO" ) );
		}
		finally{
			JdbcWrapper.closeSession( jdbc );
		}		
		return result.doubleValue();
	}
	
	/**
	 * Adds nothing when the parameter is 3. Otherwise it appends a NOT EXISTS that drops titles
	 * whose TGFTIT type has the chosen subtype: '7' for 0 and 2, '8' for 1. ${alias} becomes the
	 * caller's table alias; with "F" it reads F.CODTIPTIT.
	 */
	private void criaFiltroLimiteCreditoDebito(StringBuffer query, String alias) throws Exception {
		if (consideraCredDebLimiteTipTit != 3) {
			query.append(" AND NOT EXISTS(SELECT 1 ");
			query.append("\t\t\t\t   FROM TGFTIT T");
			query.append(" \t\t\t      WHERE T.CODTIPTIT = ${alias}.CODTIPTIT");
			query.append(" \t\t\t        AND T.SUBTIPOVENDA IN (${TGFTIT_SUBTIPOVENDA}))");
			StringUtils.replaceString("${alias}", alias, query);

			if (consideraCredDebLimiteTipTit == 0) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7'", query);
			} else if (consideraCredDebLimiteTipTit == 1) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'8'", query);
			} else if (consideraCredDebLimiteTipTit == 2) {
				StringUtils.replaceString("${TGFTIT_SUBTIPOVENDA}", "'7'", query);
			}
		}
	}
	
	/**
	 * Pads months below 10 with a zero, so month 3 prints as "03". Amounts use the caller's
	 * formatter.
	 */
	private String getMensagemLimiteCredMensal(BigDecimal limite, BigDecimal total, int mes, int ano, DecimalFormat df){
		StringBuffer buff = new StringBuffer();
		buff.append( "Limite Crédito Mensal: " ).append( df.format(limite) ).append( '\n' );
		buff.append( "Mes/Ano: " ).append( mes < 10 ? "0" + mes : String.valueOf(mes) ).append( '/' ).append( ano ).append( '\n' );
	  	buff.append( "Financeiro pendente: " ).append( df.format(total) );
	  		
	  	return buff.toString();
	}
	
	/**
	 * Returns the live collection, which keeps growing across validations made with the same
	 * instance.
	 */
	public Collection<String> getMensagens() {
		return mensagens;
	}
	
	/**
	 * Same live collection semantics as getMensagens; entries appear only for requests left
	 * pending.
	 */
	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return liberacoesSolicitadas;
	}
}
