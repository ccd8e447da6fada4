/*
 * Blocks updates to a record whose load order already has its freight marked as calculated, unless
 * the logged-in user may recalculate freight. beforeUpdate first asks podeRecalcularFrete. It then
 * looks up the OrdemCarga row by the record's ORDEMCARGA and either its own CODEMP or a second
 * company code from getCodEmp2, and raises CORE_E04444 when FRETECALC is set.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

public class FreteCalculado extends RegraAdapter
{

  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
    // Users allowed to recalculate skip the check entirely, so the update proceeds without any
    // load-order lookup.
    if( podeRecalcularFrete(ctx.getBarramentoRegra().getAuthInfo().getUserID(), dwfEntityFacade) )
    {
      return;
    }
    
    DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();


    // descobrir se frete ja foi calculado
    try
    {
      // When getCodEmp2 returns the same code, both placeholders are equal and only the record's
      // own company matches.
      DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "(this.CODEMP = ? or this.CODEMP = ?) and ORDEMCARGA = ?", new Object[] {
        cabVO.asBigDecimal("CODEMP"), getCodEmp2(cabVO.asBigDecimal("CODEMP")), cabVO.asBigDecimal("ORDEMCARGA")}));

      if( ordemCargaVO.asBoolean("FRETECALC") )
      {
        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04444",  new IllegalStateException("Frete já foi calculado para esta ordem de carga."));
    
      }
    }
    catch (FinderException e)
    {
      // No load order for this company pair and ORDEMCARGA means there is no freight state to
      // protect, so the update is allowed.
      return; // nada foi encontrado
    }
  }

  
  /**
   * Returns codEmp unchanged unless 'com.despreza.empresa.frete' is true. Then
   * 'com.ordemcarga.filtroemp' must hold an SQL expression using the named parameter CODEMP, and
   * the first column of its one-row SELECT FROM DUAL becomes the alternate company.
   */
  private BigDecimal getCodEmp2(BigDecimal codEmp) throws Exception {
      boolean desprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");
      if (desprezarEmpresa) {
          String paramFilEmpresa = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.ordemcarga.filtroemp"));
          if (paramFilEmpresa != null) {
              JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
              try {
                  NativeSql sql;
                  sql = new NativeSql(jdbc);
                  sql.appendSql("SELECT (" + paramFilEmpresa + ") FROM DUAL");
                  sql.setNamedParameter("CODEMP", codEmp);

                  ResultSet rset = sql.executeQuery();
                  if (rset.next()) {
                      return rset.getBigDecimal(1);
                  } else {
                      throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04447", new IllegalStateException("Erro SNK9898: verifique sintaxe do parametro 'OCFILTROEMP'"));
                  }
              } catch (Exception e) {
                  throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04446", new IllegalStateException(e));
              } finally {
                  JdbcWrapper.closeSession(jdbc);
              }
          }else{
              // Ignoring the company is switched on but no filter expression is configured, so no
              // alternate code can be derived.
              throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04445", new Exception("Erro SNK9898: Favor contactar o nosso suporte."));
          
          }
      }
      return codEmp;

  }
  
  private boolean podeRecalcularFrete(BigDecimal usuarioLogado, EntityFacade dwfEntityFacade) throws Exception
  {

    // User ID 0 is let through without reading the Usuario entity.
    if( usuarioLogado.intValue() == 0)
    {
      return true;
    }
    
    DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {usuarioLogado});
    String contaAcesso = usuVO.asString("CONTACESSO");
    
    contaAcesso = (StringUtils.getEmptyAsNull(contaAcesso) == null) ? "" : contaAcesso;
    // Permission is the letter U anywhere in CONTACESSO; a null or empty value becomes "" and
    // yields false.
    return contaAcesso.indexOf("U") != -1 ;
  }
  

}
