/*
 * Guards fiscal book movement rows. Every insert and update first validates the company license of
 * CODEMP through ApplicationProfileManager, using the event's own JDBC wrapper. Inserts also
 * require the source document named by NUNOTA to exist, unless the session flag GERANDO_LIVRO_ICMS
 * is set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class MovimentoLivroFiscalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());
		// The flag defaults to false when absent, so an insert without it always goes through the
		// origin check.
		if (!JapeSession.getPropertyAsBoolean("GERANDO_LIVRO_ICMS", Boolean.FALSE)) {			
	    	if (!existePkOrigem(vo))
	    		throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05699", new Exception("Não foi possível localizar o documento de origem com número único " + ((vo.asBigDecimal("NUNOTA")))));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO)event.getVo();	
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(newVO.asBigDecimal("CODEMP"), event.getJdbcWrapper());
	}
	
	/**
	 * ORIGEM picks the table, each keyed by the NUNOTA value: C checks TGFCAN by NUNOTA, E checks
	 * TGFCAB by NUNOTA, F checks TGFFIN by NUFIN and Z checks TGFECF by NUECF. Any other ORIGEM,
	 * null included, counts as found. Example: ORIGEM F with NUNOTA 123 and no TGFFIN row 123
	 * returns false.
	 */
	public boolean existePkOrigem(DynamicVO vo) throws Exception {
		if ("C".equals(vo.getProperty("ORIGEM")))
			return NativeSql.getBigDecimal("COUNT(1)", "TGFCAN", "NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		if ("E".equals(vo.getProperty("ORIGEM")))
			return NativeSql.getBigDecimal("COUNT(1)", "TGFCAB", "NUNOTA = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		if ("F".equals(vo.getProperty("ORIGEM")))
			return NativeSql.getBigDecimal("COUNT(1)", "TGFFIN", "NUFIN = ?", new Object[] { vo.asBigDecimal("NUNOTA") }).compareTo(BigDecimal.ZERO) > 0;
		if ("Z".equals(vo.getProperty("ORIGEM")))
			return NativeSql.getBigDecimal("COUNT(1)", "TGFECF", "NUECF = ?", new Object[] { vo.asBigDecimal("NUNOTA")}).compareTo(BigDecimal.ZERO) > 0;				
		return true;
	}
}
