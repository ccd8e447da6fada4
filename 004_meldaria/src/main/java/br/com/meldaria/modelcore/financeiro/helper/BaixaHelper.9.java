package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ContaBancariaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.HistoricoBancarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

/**
 * Handles settlement (baixa) of financial titles: computing the settled amount, other taxes,
 * default accounts, history and operation types.
 */
public class BaixaHelper implements Serializable
{
  private BigDecimal usuarioLogado;
  private Collection outrosImpostosOriginal;
  private FinanceiroVO tituloEmBaixaVO;
  private DynamicVO empresaVO;

  private double totalOutrosImpostos;
  private double valorLiquidoBaixa;
  private double valorPendencia;

  private EntityFacade dwfFacade;

  private DadosOriginais dadosOriginais;

  private static class OutrosImpostos
  {
    BigDecimal aliquota;
    BigDecimal base;
    BigDecimal codImp;
    String digitado;
    BigDecimal tipImp;
    BigDecimal valor;

    BigDecimal valorCalculado;
    BigDecimal baseCalculada;

    public static OutrosImpostos getInstance( ImpostoFinanceiroVO impVO )
    {
      OutrosImpostos outrosImpostos = new OutrosImpostos();

      outrosImpostos.aliquota =  impVO.getALIQUOTA();
      outrosImpostos.base = impVO.getBASE();
      outrosImpostos.codImp = impVO.getCODIMP();
      outrosImpostos.digitado = impVO.getDIGITADO();
      outrosImpostos.tipImp = impVO.getTIPIMP();
      outrosImpostos.valor = impVO.getVALOR();

      return outrosImpostos;
    }
  }

  /**
   * Método para cálculo do valor da baixa do título
   */
  public static double calculaValorBaixa( DadosBaixa dadosBaixa, double vlrDesdob, double totalOutrosImpostos, int moeda )
  {
    DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
    DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
    double valorCalculado = 0;

    try
    {
      double vlrDespesaCartorio = valoresBaixa.getVlrDespesasCartorio();

      if( dadosBaixa.isCalculoJuro() )
      {
        // Notary expenses drop out only when interest is calculated and the parameter says they do
        // not apply to financial settlement.
        boolean despBaiFin = (Boolean) MGECoreParameter.getParameter( "mgecom.desp.cartorio.incide.baixa.financeiro" );

        if( ! despBaiFin )
        {
          vlrDespesaCartorio = 0;
        }
      }

      double valorPendencia = BigDecimalUtil.getRoundedDouble( dadosBaixa.getDadosPendencia().getVlrTotal(), 2 );
      boolean usaMeldariaCivil =  (Boolean) MGECoreParameter.getParameter( "fin.utiliza.sankhyacivil" );
      // With no pending amount, a foreign currency or MeldariaCivil replaces the caller's vlrDesdob
      // with the one held in dadosBaixa.
      if( valorPendencia == 0 && (temMoeda( moeda ) || usaMeldariaCivil) )
      {
        vlrDesdob = valoresBaixa.getVlrDesdob();
      }

      // When the installment value itself feeds the interest/fine calculation, it is taken as is.
      // Vendor, notary, discount, admin fee and retained taxes are then all skipped.
      boolean usaDesdobCalcJuroMulta = dadosBaixa.isCalculoJuro() && (Boolean) MGECoreParameter.getParameter( "mge.com.usa.desdobramento.calculo.juros.multa" );
      if( usaDesdobCalcJuroMulta )
      {
        valorCalculado = vlrDesdob;
      }
      else
      {
        valorCalculado = vlrDesdob + impostos.getVlrVendor() + vlrDespesaCartorio - valoresBaixa.getVlrDesconto() - valoresBaixa.getTaxaAdm();
      }

      // Exchange variation applies only with a positive pending amount and a foreign currency or
      // MeldariaCivil.
      if( valorPendencia > 0 && (temMoeda( moeda ) || usaMeldariaCivil) )
      {
        // Valor da variaçao cambial nao existe no titulo quando nao e moeda estrangeira
        valorCalculado += valoresBaixa.getVlrVarCambial();
      }

      if( valoresBaixa.getTipoJuros().equals( TipoJurosMulta.INCLUSO ) )
      {
        valorCalculado += valoresBaixa.getVlrJuros();
      }

      if( valoresBaixa.getTipoMulta().equals( TipoJurosMulta.INCLUSO ) )
      {
        valorCalculado += valoresBaixa.getVlrMulta();
      }

      // Negotiated interest and fine are always added, and waived amounts are always deducted,
      // regardless of TIPJURO and TIPMULTA.
      valorCalculado += valoresBaixa.getVlrMultaNeg();
      valorCalculado += valoresBaixa.getVlrJurosNeg();
      valorCalculado -= valoresBaixa.getVlrJurosLib();
      valorCalculado -= valoresBaixa.getVlrMultaLib();

      if( ! usaDesdobCalcJuroMulta )
      {
        if( impostos.isIrrfRetido() )
        {
          valorCalculado -= impostos.getVlrIrrf();
        }

        if( impostos.isIssRetido() )
        {
          valorCalculado -= impostos.getVlrIss();
        }

        if( impostos.isInssRetido() )
        {
          valorCalculado -= impostos.getVlrInss();
        }

        // totalOutrosImpostos is added as signed, and a negative total lowers the result.
        valorCalculado = valorCalculado + totalOutrosImpostos + impostos.getOutrosImpostosMensais();
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

    // The result is rounded to 2 places through BigDecimal before returning as a double.
    return Double.valueOf( BigDecimalUtil.getRounded( valorCalculado, 2 ).toString() );
  }

  private BigDecimal calculaValorDesdobramento( FinanceiroVO tituloVO, double valorBase, double outrosImpostos )
  {
    return calculaValorDesdobramento( tituloVO, BigDecimal.valueOf( valorBase ), BigDecimal.valueOf( outrosImpostos ) );
  }

  /**
   * Works back from a settled amount to the installment value by undoing what calculaValorBaixa
   * adds and deducts. For example, base 1000, no other taxes, included interest 10, discount 5 and
   * retained IRRF 15 give 1000 - 10 + 5 + 15 = 1010.
   */
  private BigDecimal calculaValorDesdobramento( FinanceiroVO tituloVO, BigDecimal valorBase, BigDecimal outrosImpostos )
  {
    BigDecimal vlrDesdob = valorBase.subtract( outrosImpostos );

    if( TipoJurosMulta.INCLUSO.getTipo().equals( tituloVO.asString( "TIPJURO" ) ) )
    {
      BigDecimal vlrJuros = tituloVO.asBigDecimalOrZero( "VLRJURO" );
      vlrDesdob = vlrDesdob.subtract( vlrJuros );
    }

    if( TipoJurosMulta.INCLUSO.getTipo().equals( tituloVO.asString( "TIPMULTA" ) ) )
    {
      BigDecimal vlrMulta = tituloVO.asBigDecimalOrZero( "VLRMULTA" );
      vlrDesdob = vlrDesdob.subtract( vlrMulta );
    }

    BigDecimal vlrJurosNegoc = tituloVO.asBigDecimalOrZero( "VLRJURONEGOC" );
    BigDecimal vlrMultaNegoc = tituloVO.asBigDecimalOrZero( "VLRMULTANEGOC" );
    vlrDesdob = vlrDesdob.subtract( vlrJurosNegoc ).subtract( vlrMultaNegoc );

    BigDecimal vlrVendor = tituloVO.asBigDecimalOrZero( "VLRVENDOR" );
    BigDecimal vlrDespCartorio = tituloVO.asBigDecimalOrZero( "DESPCART" );
    BigDecimal vlrVarCambial = tituloVO.asBigDecimalOrZero( "VLRVARCAMBIAL" );
    vlrDesdob = vlrDesdob.subtract( vlrVendor ).subtract( vlrDespCartorio ).subtract( vlrVarCambial );

    BigDecimal vlrJurosLib = tituloVO.asBigDecimalOrZero( "VLRJUROLIB" );
    BigDecimal vlrMultaLib = tituloVO.asBigDecimalOrZero( "VLRMULTALIB" );
    BigDecimal vlrDesconto = tituloVO.asBigDecimalOrZero( "VLRDESC" );
    BigDecimal vlrDespAdmin = tituloVO.asBigDecimalOrZero( "CARTAODESC" );

    vlrDesdob = vlrDesdob.add( vlrJurosLib ).add( vlrMultaLib ).add( vlrDesconto ).add( vlrDespAdmin );

    if( "S".equals( tituloVO.asString( "INSSRETIDO" ) ) )
    {
      BigDecimal vlrInss = tituloVO.asBigDecimalOrZero( "VLRINSS" );
      vlrDesdob = vlrDesdob.add( vlrInss );
    }

    if( "S".equals( tituloVO.asString( "ISSRETIDO" ) ) )
    {
      BigDecimal vlrIss = tituloVO.asBigDecimalOrZero( "VLRISS" );
      vlrDesdob = vlrDesdob.add( vlrIss );
    }

    if( "S".equals( tituloVO.asString( "IRFRETIDO" ) ) )
    {
      BigDecimal vlrIrf = tituloVO.asBigDecimalOrZero( "VLRIRF" );
      vlrDesdob = vlrDesdob.add( vlrIrf );
    }

    return BigDecimalUtil.getRounded( vlrDesdob, 2 );
  }

  private void carregaOutrosImpostosBaixa() throws Exception
  {
    outrosImpostosOriginal = getOutrosImpostosBaixa( dwfFacade, tituloEmBaixaVO.getNUFIN() );

    // The total is reset on each load, while dadosOriginais.outrosImpostos is only appended to.
    totalOutrosImpostos = 0;
    Iterator ite = outrosImpostosOriginal.iterator();
    while( ite.hasNext() )
    {
      ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) ( (DynamicVO) ( (PersistentLocalEntity) ite.next() ).getValueObject() ).wrapInterface( ImpostoFinanceiroVO.class );
      dadosOriginais.outrosImpostos.add( OutrosImpostos.getInstance( impFinVO ) );
      // TIPIMP acts as a sign multiplier and a null VALOR counts as zero. For example, VALOR 20
      // with TIPIMP -1 adds -20 to the total.
      totalOutrosImpostos += BigDecimalUtil.getValueOrZero( impFinVO.getVALOR() ).doubleValue() * impFinVO.getTIPIMP().doubleValue();
    }
  }

  public static Collection getOutrosImpostosBaixa( EntityFacade dwfFacade, BigDecimal nuFin ) throws Exception
  {
    // Taxes whose code has CALCBASEMENSAL = 'S' are excluded, so they never enter
    // totalOutrosImpostos.
    FinderWrapper impFinder = new FinderWrapper( "ImpostoFinanceiro", null,
        "this.NUFIN = ? and this.CODIMP NOT IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", nuFin );

    return dwfFacade.findByDynamicFinder( impFinder );
  }

  private boolean ehDespesa()
  {
    // RECDESP is -1 for expenses and 1 for revenue; 0 satisfies neither check.
    return tituloEmBaixaVO.getRECDESP().intValue() == -1;
  }

  private boolean ehReceita()
  {
    return tituloEmBaixaVO.getRECDESP().intValue() == 1;
  }

  private boolean isJuroIncluso()
  {
    return "1".equals( tituloEmBaixaVO.getTIPJURO() );
  }

  private boolean isMultaInclusa()
  {
    return "1".equals( tituloEmBaixaVO.getTIPMULTA() );
  }

  private BigDecimal getCodLancamentoPadrao() throws Exception
  {
    BigDecimal codLcto = null;

    EmpresaFinanceiroVO prefEmpresaVO = (EmpresaFinanceiroVO) empresaVO.wrapInterface( EmpresaFinanceiroVO.class );

    // Any RECDESP other than -1 uses the receivable launch code.
    if( tituloEmBaixaVO.getRECDESP().intValue() == -1 )
    {
      codLcto = prefEmpresaVO.getCODLANCBCOPAG();
    }
    else
    {
      codLcto = prefEmpresaVO.getCODLANCBCOREC();
    }

    if( codLcto == null )
    {
      // The fallback takes the first bank history whose TIPLANC equals RECDESP, and the result may
      // remain null.
      FinderWrapper finder = new FinderWrapper( "HistoricoBancario", null, "this.TIPLANC = ?", new Object[]{ tituloEmBaixaVO.getRECDESP() } );
      Collection c = dwfFacade.findByDynamicFinderAsVO( finder, HistoricoBancarioVO.class );

      if( ! c.isEmpty() )
      {
          codLcto = ( (HistoricoBancarioVO) c.iterator().next() ).getCODLANC();
      }
    }

    return codLcto;
  }

  private BigDecimal getContaPadraoBaixa() throws Exception
  {
    // Fallback order is the PIX/TEF account, then the user's account for the title's company, then
    // the per-user parameter if it exists in TSICTA, then the title's own account, then an
    // exclusive active company account, then any active one. Zero counts as unset, and the result
    // may still be null or zero.
    BigDecimal codContaBaixa = null;

    if(ehTituloPixTEF()) {
    	codContaBaixa = getCodContaPixTEF();
    }
    else {
	    FinderWrapper contaUsuarioFinder = new FinderWrapper( "ContaUsuario", "this.CODUSU = ? AND this.CODEMP = ?", new Object[]{ usuarioLogado, tituloEmBaixaVO.getCODEMP() } );
	    Collection<DynamicVO> contasUsuario = dwfFacade.findByDynamicFinderAsVO(contaUsuarioFinder);
	
	    if(!contasUsuario.isEmpty()) {
	    	codContaBaixa = contasUsuario.iterator().next().asBigDecimal("CODCTABCOINT");
	    }
	
	    if( codContaBaixa == null || codContaBaixa.intValue() == 0)
	    {
	      codContaBaixa = (BigDecimal) MGECoreParameter.getParameter( "fin.diversas.numero.conta.padrao.baixa", usuarioLogado.intValue() );
	
	      // A zero parameter skips the TSICTA existence check and goes straight to the title's
	      // account.
	      if( codContaBaixa.intValue() != 0 )
	      {
	        if( NativeSql.getBigDecimal( "COUNT(1)", "TSICTA", "CODCTABCOINT=?", codContaBaixa ).intValue() == 0 )
	        {
	          codContaBaixa = BigDecimal.ZERO;
	        }
	      }
	
	      if( codContaBaixa.intValue() == 0 )
	      {
	        codContaBaixa = tituloEmBaixaVO.getCODCTABCOINT();
	
	        if( codContaBaixa == null || codContaBaixa.intValue() == 0 )
	        {
	          FinderWrapper finder = new FinderWrapper( "ContaBancaria", null, "this.CODEMP = ? and this.EXCLUSIVA = 'S' and this.ATIVA = 'S'", new Object[]{ tituloEmBaixaVO.getCODEMP() } );
	          Collection c = dwfFacade.findByDynamicFinderAsVO( finder, ContaBancariaVO.class );
	
	          if( ! c.isEmpty() )
	          {
	            codContaBaixa = ( (ContaBancariaVO) c.iterator().next() ).getCODCTABCOINT();
	          }
	          else
	          {
	            finder = new FinderWrapper( "ContaBancaria", null, "this.CODEMP = ? and this.ATIVA = 'S'", new Object[]{ tituloEmBaixaVO.getCODEMP() } );
	            c = dwfFacade.findByDynamicFinderAsVO( finder, ContaBancariaVO.class );
	
	            if( ! c.isEmpty() )
	            {
	              codContaBaixa = ( (ContaBancariaVO) c.iterator().next() ).getCODCTABCOINT();
	            }
	          }
	        }
	      }
	    }
	
	    // In the non-PIX/TEF path, a CONTAPDVIDENTIFICADO session property overrides every account
	    // chosen above, including the user's own account.
	    if( JapeSession.getProperty( "CONTAPDVIDENTIFICADO" ) != null)
	    {
	      return (BigDecimal) JapeSession.getProperty( "CONTAPDVIDENTIFICADO" );
	    }
    }

    return codContaBaixa;
  }

  private String getHistoricoPadrao() throws Exception
  {
    Boolean usaHistFinan = (Boolean) MGECoreParameter.getParameter( "usa.historico.financeiro.baixa" );

    String historico = null;
    // The title history is used only when the parameter is on and it is non-null; otherwise the
    // partner name is used.
    if( usaHistFinan && tituloEmBaixaVO.getHISTORICO() != null )
    {
      historico = tituloEmBaixaVO.getHISTORICO();
    }
    else
    {
      ParceiroVO parcVO = (ParceiroVO) ( (DynamicVO) tituloEmBaixaVO.getParceiro() ).wrapInterface( ParceiroVO.class );
      historico = parcVO.getNOMEPARC();
    }

    return historico;
  }

  private double getProporcaoBaixa( FinanceiroVO tituloVO )
  {
    if( tituloVO.containsProperty( "PROPORCAO" ) && tituloVO.asDouble( "PROPORCAO" ) > 0 )
    {
      return tituloVO.asDouble( "PROPORCAO" );
    }
    else
    {
      double vlrBaixa = BigDecimalUtil.getValueOrZero( tituloVO.getVLRBAIXA() ).doubleValue();
      if( vlrBaixa > 0 )
      {
        // With no PROPORCAO, the share is VLRBAIXA over the net settled value. For example, 250 /
        // 1000 = 0.25, and a negative share falls back to 1.
        double percDesdob = vlrBaixa / valorLiquidoBaixa;
        return percDesdob > 0 ? percDesdob : 1;
      }
      else
      {
        // A title with no settled value counts as settled in full.
        return 1;
      }
    }
  }

  /**
   * Returns the exchange variation as a fraction of the installment. For example, 50 / 1000 =
   * 0.05, and a zero installment gives 0.
   */
  private static double getProporcaoVlrVarCambial( double vlrVarCambial, double vlrDesdob ) throws Exception
  {
    boolean permiteVarCambialNegativa = MGECoreParameter.getParameterAsBoolean( "fin.permite.variacao.cambial.negativa" );

    if( vlrDesdob != 0 )
    {
      if( vlrVarCambial > 0 || permiteVarCambialNegativa )
      {
        double percVarCambial = vlrVarCambial / vlrDesdob;
        // A negative ratio is kept only when negative variation is allowed, and becomes 1
        // otherwise.
        return percVarCambial > 0 || permiteVarCambialNegativa ? percVarCambial : 1;
      }
    }

    return 0;
  }


  private TipoOperacaoVO getTopBaixaPadrao() throws Exception
  {
    BigDecimal codTopBaixa = null;
    String tipoMovimento = null;

    PersistentLocalEntity userEntidade = dwfFacade.findEntityByPrimaryKey( "Usuario", new Object[]{ usuarioLogado } );
    DynamicVO vo = (DynamicVO) userEntidade.getValueObject();
    UsuarioVO usuVO = (UsuarioVO) vo.wrapInterface( UsuarioVO.class );

    BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();

    // RECDESP -1 selects the expense default and movement "G"; any other value is treated as
    // revenue, "R".
    if( tituloEmBaixaVO.getRECDESP().intValue() == -1 )
    {
      codTopBaixa = usuVO.getTOPBAIXADESPESA();
      tipoMovimento = "G";
    }
    else
    {
      codTopBaixa = usuVO.getTOPBAIXARECEITA();
      tipoMovimento = "R";
    }

    if( codTopBaixa == null )
    {
      StringBuffer where = new StringBuffer();
      where.append( "this.TIPMOV = ? " );
      where.append( getWhereRestricaoTopBaixa() );

      String tipoRestricao = RestricaoTopUtil.getRestricaoTipOperDestino( codTopFinanceiro, tipoMovimento );
      if( tipoRestricao != null )
      {
        RestricaoTopUtil.adicionaRestricaoTipOperDestino( "S".equals( tipoRestricao ), codTopFinanceiro, where );
      }

      // The argument order must match the placeholders: TIPMOV first, then the five from
      // getWhereRestricaoTopBaixa.
      FinderWrapper finder = new FinderWrapper( "TipoOperacao", null, where.toString(),
          new Object[]{ tipoMovimento, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro } );

      // Without a user default, the first match by description wins, and null is returned when
      // nothing matches.
      finder.setOrderBy( "TipoOperacao.DESCROPER" );
      Collection c = dwfFacade.findByDynamicFinderAsVO( finder, TipoOperacaoVO.class );

      if( ! c.isEmpty() )
      {
          return (TipoOperacaoVO) c.iterator().next();
      }
      else
      {
        return null;
      }
    }
    else
    {
      // A user-configured operation is validated against the title's operation before lookup, and
      // an unknown code throws CORE_E01719.
      RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro( codTopFinanceiro, codTopBaixa );

      FinderWrapper finderTop = new FinderWrapper( "TipoOperacao", "this.CODTIPOPER = ? " );
      finderTop.setFinderArguments( new Object[]{ codTopBaixa } );

      Collection tops = dwfFacade.findByDynamicFinderAsVO( finderTop, TipoOperacaoVO.class );
      if( tops.isEmpty() )
      {
        throw (Exception) SKError.registry( TSLevel.ERROR, "CORE_E01719", new Exception( "Tipo de operação não encontrada: " + codTopBaixa ) );
      }

      return ( (TipoOperacaoVO) tops.iterator().next() );
    }
  }

  private String getWhereRestricaoTopBaixa()
  {
    // The result holds five placeholders, each bound to the source operation code. A candidate
    // passes when the source has no 'I' restrictions, or is listed under RESTRICAO 'S', or is
    // absent from the RESTRICAO 'N' list.
    StringBuffer where = new StringBuffer();
    where.append( " AND ( " );
    where.append( " \t NOT EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I') " );
    where.append( " \t OR " );
    where.append( " \t (  " );
    where.append( " \t   ( " );
    where.append( " \t   \tEXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S') " );
    where.append( " \t\tAND (this.CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S')) " );
    where.append( " \t   )  " );
    where.append( " \t   OR  " );
    where.append( " \t   ( " );
    where.append( "      EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N') " );
    where.append( "      AND (this.CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N')) " );
    where.append( "     )  " );
    where.append( "   )  " );
    where.append( " )  " );
    return where.toString();
  }

}
