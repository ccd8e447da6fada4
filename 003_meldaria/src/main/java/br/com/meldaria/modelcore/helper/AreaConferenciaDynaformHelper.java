/*
 * Hides the TGWARC.IMPSEP field unless at least one company that uses WMS has IMPETIQSEPOC or
 * IMPETIQVOLCONF set to 'S'. Both count queries run on one JDBC session, which the finally block
 * closes.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class AreaConferenciaDynaformHelper extends DynaformHelperAdapter {

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> ignoredFields = new ArrayList<>();
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            boolean impEtqSepOC = false;
            NativeSql sqlEtqSepOC = new NativeSql(jdbc);
            // The count is multiplied by 1.0 and read back with getInt; any count above zero sets
            // the flag, e.g. two companies give true.
            sqlEtqSepOC.appendSql(" SELECT COUNT(DISTINCT EMP.CODEMP) * 1.0 AS Contador");
            sqlEtqSepOC.appendSql(" FROM TGFEMP EMP");
            // Companies with UTILIZAWMS 'N' are left out, so their label flags don't count.
            sqlEtqSepOC.appendSql(" WHERE EMP.UTILIZAWMS <> 'N'");
            sqlEtqSepOC.appendSql("\tAND EMP.IMPETIQSEPOC = 'S'");

            ResultSet rsetEtqSepOC = sqlEtqSepOC.executeQuery();
            if (rsetEtqSepOC.next()) {
                impEtqSepOC = rsetEtqSepOC.getInt(1) > 0;
            }

            boolean impEtqVolConf = false; //Parâmetro do Padrão de Etiqueta na Conferência que tem a mesma regra do campo IMPSEP.
            NativeSql sqlEtqVolConf = new NativeSql(jdbc);
            sqlEtqVolConf.appendSql(" SELECT COUNT(DISTINCT EMP.CODEMP) * 1.0 AS Contador");
            sqlEtqVolConf.appendSql(" FROM TGFEMP EMP");
            sqlEtqVolConf.appendSql(" WHERE EMP.UTILIZAWMS <> 'N'");
            sqlEtqVolConf.appendSql(" AND EMP.IMPETIQVOLCONF = 'S'");

            ResultSet rsetEtqVolConf = sqlEtqVolConf.executeQuery();
            if (rsetEtqVolConf.next()) {
                impEtqVolConf = rsetEtqVolConf.getInt(1) > 0;
            }

            // The field is listed as ignored only when both counts are zero.
            if(!(impEtqSepOC || impEtqVolConf))
                ignoredFields.add("TGWARC.IMPSEP");

            return ignoredFields;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
