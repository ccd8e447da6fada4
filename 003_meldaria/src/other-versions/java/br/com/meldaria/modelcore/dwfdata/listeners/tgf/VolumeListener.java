/*
 * Validates and normalizes Volume records. Turning UTILIREGVOLWMS to S, at insert or through an
 * update, requires that some company has WMSUSAREGVOLFAT set to 'S' or that the matching system
 * parameter is true; otherwise it throws. CODVOL is upper-cased on insert and whenever an update
 * changes it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class VolumeListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Insert tests the value itself, because there is no earlier value to compare against.
        if (("S".equals(vo.asString("UTILIREGVOLWMS")) && !utlizaRegistroVolume(event.getJdbcWrapper()))) {
            throw new Exception("O campo 'Utiliza no Registro de Volumes WMS' não pode ser alterado sem a devida configuração da empresa.");
        }

        setUpperCaseUnidade((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modifing = event.getModifingFields();

        // Only a change to S is checked, so keeping S or clearing the field passes.
        boolean utiliRegVolWms = modifing.isModifing("UTILIREGVOLWMS") && ("S".equals(modifing.getNewValue("UTILIREGVOLWMS")));

        if (utiliRegVolWms && !utlizaRegistroVolume(event.getJdbcWrapper())) {
            throw new Exception("O campo 'Utiliza no Registro de Volumes WMS' não pode ser alterado sem a devida configuração da empresa.");
        }

        if (modifing.isModifing("CODVOL")) {
            setUpperCaseUnidade((DynamicVO) event.getVo());
            // Set after CODVOL is rewritten here, marking the modifications for reavaliation.
            modifing.setReavaliate(true);
        }
    }

    private void setUpperCaseUnidade(DynamicVO vo) {
        // Null becomes an empty string, so CODVOL is never null after this; "kg" becomes "KG".
        vo.setProperty("CODVOL", StringUtils.getNullAsEmpty(vo.asString("CODVOL")).toUpperCase());
    }

    /**
     * Matches any row of TGFEMP, not only one company. The database is queried first, and the
     * parameter is read only when no company has the flag.
     */
    private boolean utlizaRegistroVolume(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT WMSUSAREGVOLFAT ");
        sql.appendSql(" FROM TGFEMP ");
        sql.appendSql(" WHERE WMSUSAREGVOLFAT = 'S' ");

        ResultSet rs = sql.executeQuery();
        if (rs.next()) {
            return true;
        }

        if (MGECoreParameter.getParameterAsBoolean("wms.utiliza.registro.volumes.faturamento")) {
            return true;
        }

        return false;
    }
}
