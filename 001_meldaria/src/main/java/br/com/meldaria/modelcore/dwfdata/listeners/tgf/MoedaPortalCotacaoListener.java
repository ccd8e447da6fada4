/*
 * Keeps each partner's portal currency rows consistent before insert and update. No two currencies
 * of the same CODPARC may share a description, ignoring case, and at most one may have PADRAO set
 * to 'S'. Both events funnel into validaMoedasPortaCotacao, which reads the partner's other
 * TGFMOPC rows and throws on the first conflict.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class MoedaPortalCotacaoListener extends PersistenceEventAdapter{

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaMoedasPortaCotacao(vo, vo.asBigDecimal("CODMOEDA"));
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// The old CODMOEDA is used so the row being edited is left out of the comparison, even if
		// its key changes in this update.
		validaMoedasPortaCotacao(vo,((DynamicVO) event.getOldVO()).asBigDecimal("CODMOEDA"));
	}

	/**
	 * Rows are checked in result order. Example: partner 5 already has currency 1 named 'Dolar';
	 * renaming currency 2 to 'DOLAR' excludes row 2, finds row 1 and fails with CORE_E00687.
	 */
	private void validaMoedasPortaCotacao(DynamicVO vo, BigDecimal codMoeda) throws Exception {
		
	    JdbcWrapper jdbc = null;
	    
	    try {
	    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		    jdbc = dwfEntityFacade.getJdbcWrapper();
		    
		    NativeSql quey = new NativeSql(jdbc);
		    quey.appendSql(" SELECT ");
		    quey.appendSql(" 	DESCRMOEDA, ");
		    quey.appendSql(" 	PADRAO ");
		    quey.appendSql(" FROM ");
		    quey.appendSql(" 	TGFMOPC ");
		    quey.appendSql(" WHERE ");
		    quey.appendSql(" 	CODMOEDA <> :CODMOEDA ");
		    quey.appendSql(" 	AND CODPARC = :CODPARC ");
		    
		    quey.setNamedParameter("CODMOEDA", codMoeda);
		    quey.setNamedParameter("CODPARC", vo.asBigDecimal("CODPARC"));
		    
		    ResultSet rs = quey.executeQuery();
	    	    	
	    	while(rs.next()){
	    		// A PADRAO conflict needs 'S' on both the incoming row and an existing one. When a
	    		// row matches on both description and PADRAO, the description error is the one
	    		// raised.
	    		if(rs.getString("DESCRMOEDA").equalsIgnoreCase(vo.asString("DESCRMOEDA"))) {
	    			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00687", new Exception(
							"A descrição " + vo.asString("DESCRMOEDA") + " já existe para outra moeda"));
				}else if("S".equals(vo.asString("PADRAO")) && "S".equals(rs.getString("PADRAO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00688", new Exception(
							"Já existe uma moeda definida como padrão"));
				}
	    	}
	    	
	    }finally {
	    	JdbcWrapper.closeSession(jdbc);
	    }
	}
	
}
