/*
 * Refuses an update of a note once freight financial entries exist for it. beforeUpdate passes the
 * new NUNOTA to validarFreteComFinanceiro, which counts TGFFRE rows and raises CORE_E02067 when
 * the count is above zero. The query's {criteria} placeholder becomes a filter by note number or,
 * for note number zero, a filter over the notes of a company and load order.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FreteComFinanceiro extends RegraAdapter
{

  @Override
  public void beforeUpdate(ContextoRegra ctx)
    throws Exception
  {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
    DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
    
    // Company and load order are passed as zero; with a nonzero NUNOTA they are not used.
    validarFreteComFinanceiro(cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, dwfEntityFacade);
  
  }

  private void validarFreteComFinanceiro(BigDecimal nuNota, BigDecimal codEmp, BigDecimal numOrdemCarga, EntityFacade dwfEntityFacade) throws Exception
  {
	    
	StringBuffer query = new StringBuffer();		
    query.append("SELECT ");
    query.append("  COUNT(NUNOTA) ");
    query.append("FROM ");
    query.append("  TGFFRE FRE ");
    query.append("WHERE ");
    query.append("{criteria} ");

    JdbcWrapper jdbcWrapper = null;
    try
    {
       jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
       NativeSql queTGFFRE = new NativeSql(jdbcWrapper);
       
       // Only one criterion is substituted, and its parameters are added in the order of its
       // question marks.
       if( nuNota.intValue() != 0 ){
         StringUtils.replaceString("{criteria}", " FRE.NUNOTA = ? ", query, false);
         queTGFFRE.addParameter(nuNota );
       }else{
         StringUtils.replaceString("{criteria}", " FRE.NUNOTA IN ( SELECT NUNOTA FROM TGFCAB WHERE CODEMP = ? AND ORDEMCARGA = ? ) ", query, false);
         queTGFFRE.addParameter(codEmp);
         queTGFFRE.addParameter(numOrdemCarga);         
       }
	      
       ResultSet rset = queTGFFRE.executeQuery(query);
	      
        if( rset.next() )
        {
          // Even a count of 1 blocks the change.
          if( rset.getInt(1) > 0 ){
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02067", new IllegalStateException("Frete não pode ser alterado, pois já foi gerado financeiro do frete desta nota/pedido."));
          }
        }
      
    }finally{
    	 
        // The wrapper is still null only if getJdbcWrapper threw, leaving no session to close.
        if(jdbcWrapper!=null){
    	  
        jdbcWrapper.closeSession();
      
        }
    }  
    
  }
  
  
}
