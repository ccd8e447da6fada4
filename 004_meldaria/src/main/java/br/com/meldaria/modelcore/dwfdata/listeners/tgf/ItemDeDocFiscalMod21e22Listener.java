/*
 * Marks each inserted or updated item row as manually entered and pushes the same flag to the
 * TGFNFTMESTRE row that shares its CODEMP, DTREF, FINALIDADE and NUNOTA. Insert and update both go
 * through trataDigitado, so the item and its parent row are flagged within the same event.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ItemDeDocFiscalMod21e22Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        trataDigitado(event);
    }

    /**
     * The flag is set on the VO before persistence, so it is saved with the row. The UPDATE
     * changes nothing when no parent row matches the four keys. The finally block frees the
     * statement even if executeUpdate throws.
     */
    private void trataDigitado(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        vo.setProperty("DIGITADO", "S");
        NativeSql sql = null;

        try {
            sql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
            sql.appendSql("UPDATE TGFNFTMESTRE SET DIGITADO = 'S' WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND FINALIDADE = :FINALIDADE AND NUNOTA = :NUNOTA");
            sql.setNamedParameter("CODEMP", vo.asBigDecimal("CODEMP"));
            sql.setNamedParameter("DTREF", vo.asTimestamp("DTREF"));
            sql.setNamedParameter("FINALIDADE", vo.asString("FINALIDADE"));
            sql.setNamedParameter("NUNOTA", vo.asBigDecimal("NUNOTA"));
            sql.executeUpdate();
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        trataDigitado(event);
    }
}
