/*
 * Blocks changes to a note once freight financial records exist for it. Before the update it
 * counts the TGFFRE rows tied to the note and throws if there is at least one. The query is built
 * as text with a {criteria} placeholder, which is replaced by one of two filters, and the JDBC
 * session opened for it is closed in every case.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class FreteComFinanceiro extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		// Company and load order are passed as zero, so the filter by note number is the one used
		// whenever NUNOTA is non-zero.
		validarFreteComFinanceiro(cabVO.asBigDecimal("NUNOTA"), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, dwfEntityFacade);
		
	}
	
	private void validarFreteComFinanceiro(BigDecimal nuNota, BigDecimal codEmp, BigDecimal numOrdemCarga, EntityFacade dwfEntityFacade) throws Exception{
		StringBuffer query = new StringBuffer();
		query.append("SELECT ");
		query.append("  COUNT(NUNOTA) ");
		query.append("FROM ");
		query.append("  TGFFRE FRE ");
		query.append("WHERE ");
		query.append("{criteria} ");
		
		JdbcWrapper jdbcWrapper = null;
		try{
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	
			NativeSql queTGFFRE = new NativeSql(jdbcWrapper);
			// A zero note number switches to counting freight for every note of the given company
			// and load order. For example, codEmp 1 and order 7 count the freight of all TGFCAB
			// notes with CODEMP 1 and ORDEMCARGA 7.
			if(nuNota.intValue() != 0){
				StringUtils.replaceString("{criteria}", " FRE.NUNOTA = ? ", query, false);
				queTGFFRE.addParameter(nuNota);
			}else{
				StringUtils.replaceString("{criteria}", " FRE.NUNOTA IN ( SELECT NUNOTA FROM TGFCAB WHERE CODEMP = ? AND ORDEMCARGA = ? ) ", query, false);
				queTGFFRE.addParameter(codEmp);
				queTGFFRE.addParameter(numOrdemCarga);
			}
			
			ResultSet rset = queTGFFRE.executeQuery(query);
			if(rset.next()){
				if(rset.getInt(1) > 0)
					throw new IllegalStateException("Frete não pode ser alterado, pois já foi gerado financeiro do frete desta nota/pedido.");
			}
		}finally{
			// Closing in finally releases the session both when the count passes and when the
			// exception is thrown.
			if(jdbcWrapper != null) jdbcWrapper.closeSession();
		}
	}

}
