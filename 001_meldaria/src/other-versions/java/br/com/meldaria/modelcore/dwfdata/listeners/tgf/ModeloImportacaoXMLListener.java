/*
 * Keeps at most one default XML import model per company. Before insert, CODNATOP is trimmed.
 * After an insert, after a delete and after an update that changes PADRAO, validatePadrao counts
 * the company's TGFMIX rows with PADRAO 'S' and fails with CORE_E01367 when more than one exists.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class ModeloImportacaoXMLListener extends PersistenceEventAdapter {
    
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		vo.setProperty("CODNATOP", vo.asString("CODNATOP").trim());
	}
	
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        validatePadrao(vo);
    }
    
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        // Updates that leave PADRAO untouched skip the query.
        if (event.getModifingFields().isModifing("PADRAO"))
            validatePadrao(vo);
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO)event.getVo();
        validatePadrao(vo);
	}
	
	/**
	 * The check runs after the write, so the count already reflects the current row. One existing
	 * default plus a newly inserted default gives 2 and fails, while a lone default gives 1 and
	 * passes.
	 */
	private void validatePadrao(DynamicVO vo) throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        try {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1) FROM TGFMIX WHERE CODEMP = :CODEMP AND PADRAO = 'S'");
            sql.setNamedParameter("CODEMP", vo.getProperty("CODEMP"));
            ResultSet rs = sql.executeQuery();
            if (rs.next() && rs.getInt(1) > 1)
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01367", new MGEModelException("Já existe um modelo para importação de XML padrão definido nesta empresa."));
            rs.close();
        }
        finally {
            // The wrapper's session is closed whether or not the check throws.
            JdbcWrapper.closeSession(jdbc);
        }
	}

}
