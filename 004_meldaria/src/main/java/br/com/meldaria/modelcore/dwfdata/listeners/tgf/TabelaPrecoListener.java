/*
 * Ensures each new price table row in TGFTAB ends up with a NUTAB key. On SQL Server the key is
 * either numbered at insert time from TGFNUM or inserted as 0. After the row is loaded, a 0 key
 * left by an insert in this session is replaced with a new number, found by JAPE_ID. That number
 * comes from TGFNUM on SQL Server and from the SEQ_TGFTAB_NUTAB sequence on other databases.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class TabelaPrecoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		// dialeto 1 = SQL Server
		if (event.getJdbcWrapper().getDialect() == 1) {	
			if (MGECoreParameter.getParameterAsBoolean("mge.com.enumera.tabela.preco.listener")) {
				JapeSession.putProperty("br.com.jape.forced.external.pk.update", Boolean.TRUE);
				
				BigDecimal nutab = ComercialUtils.pegaCodigoTGFNUM("NUTAB", "TabelaPreco", "TGFTAB");
				vo.setProperty("NUTAB", nutab);
			} else {
				vo.setProperty("NUTAB", BigDecimal.ZERO);
			}
		}
		// Marks that this session ran the insert hook; afterLoadValueObject renumbers a zero NUTAB
		// only when this flag is set.
		JapeSession.putProperty("tabela.preco.listener.before.insert", Boolean.TRUE);
	}
		
	//Voltar o NUTAB de 0 para o nutab correto
	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		
		if (vo.asBigDecimalOrZero("NUTAB").compareTo(BigDecimal.ZERO) == 0 
				&& JapeSession.getPropertyAsBoolean("tabela.preco.listener.before.insert", Boolean.FALSE)) {
			Boolean ehSqlServer = event.getJdbcWrapper().getDialect() == 1;
			ajustaNutabZero(vo, ehSqlServer);
		}
	}
	
	/**
	 * Writes a new NUTAB straight to TGFTAB; the value object passed in keeps its old NUTAB.
	 */
	private void ajustaNutabZero(DynamicVO tabelaPrecoVO, Boolean ehSqlServer) throws Exception {
		JdbcWrapper jdbc = null;		
		NativeSql update = null;
		
		String japeId = tabelaPrecoVO.asString("JAPE_ID");
				
		BigDecimal nutab = BigDecimal.ZERO;
		
		if (ehSqlServer) {		
			nutab = ComercialUtils.pegaCodigoTGFNUM("NUTAB", "TabelaPreco", "TGFTAB");
		} else {
			nutab = NativeSql.getBigDecimal("SEQ_TGFTAB_NUTAB.NEXTVAL", "DUAL", "1 = 1");
		}
	
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
								
			update = new NativeSql(jdbc);
			// The row is found by JAPE_ID because its key is still the placeholder 0.
			update.appendSql("UPDATE TGFTAB SET NUTAB = :NUTAB WHERE JAPE_ID = :JAPE_ID");
			update.setNamedParameter("NUTAB", nutab);
			update.setNamedParameter("JAPE_ID", japeId);
			
			update.executeUpdate();						
		} finally {
			NativeSql.releaseResources(update);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
}
