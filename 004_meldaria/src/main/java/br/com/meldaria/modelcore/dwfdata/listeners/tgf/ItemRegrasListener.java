/*
 * Fills derived fields of a TGFITR rule item before insert. SEQUENCIA becomes the next number
 * within its CODREGRA, and the end codes CODINSTPRINCFIN and CODINSTSECFIN are derived from the
 * start codes. The end codes depend on JapeSession properties holding the entity's grade, analytic
 * flag and mask, which must be set in the session before the insert. Without those properties, an
 * empty end code simply copies its start code.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ItemRegrasListener
        extends PersistenceEventAdapter {
    public void beforeInsert(PersistenceEvent event)
            throws Exception {
        DynamicVO itemRegrasVO = (DynamicVO) event.getVo();

        setSequencia(itemRegrasVO, event.getJdbcWrapper());
        setCodInstPrincFin(itemRegrasVO);
        // A caller-supplied CODINSTSECFIN is kept untouched; only a null one is derived.
        if (itemRegrasVO.asBigDecimal("CODINSTSECFIN") == null) {
            setCodInstSecFin(itemRegrasVO);
        }
    }

    /**
     * Reads MAX(SEQUENCIA) for the same CODREGRA. No rows gives null and SEQUENCIA 1; a maximum of
     * 4 gives 5.
     */
    private void setSequencia(DynamicVO itemRegrasVO
            , JdbcWrapper jdbc)
            throws Exception {
        NativeSql nativeSql = null;

        try {
            nativeSql = new NativeSql(jdbc);

            nativeSql.appendSql("SELECT MAX(SEQUENCIA) AS ULTIMO ");
            nativeSql.appendSql("FROM TGFITR ");
            nativeSql.appendSql("WHERE ");
            nativeSql.appendSql("CODREGRA = :CODREGRA ");

            nativeSql.setNamedParameter("CODREGRA", itemRegrasVO.asBigDecimal("CODREGRA"));

            ResultSet rset = nativeSql.executeQuery();

            if (rset.next()) {
                itemRegrasVO.setProperty("SEQUENCIA", rset.getBigDecimal("ULTIMO") == null ? BigDecimal.ONE : rset.getBigDecimal("ULTIMO").add(BigDecimal.ONE));
            }
        } finally {
            NativeSql.releaseResources(nativeSql);
        }
    }

    private void setCodInstPrincFin(DynamicVO itemRegrasVO)
            throws Exception {
        int grau = 0;
        String analitico = "N";
        String mascara = null;
        // The duplication flag makes the fallback branch below copy CODINSTPRINC even over a
        // non-zero end code, but it does not affect the mask branch.
        boolean ehDuplicacao = JapeSession.getPropertyAsBoolean("central.certificacao.duplicando.itemregra", false);

        if (JapeSession.getProperty("grau.entidade") != null) {
            // grau.entidade is stored as a String, so a non-numeric value throws
            // NumberFormatException and aborts the insert.
            grau = Integer.valueOf((String) JapeSession.getProperty("grau.entidade")).intValue();
        }
        if (JapeSession.getProperty("analitico.entidade") != null) {
            analitico = (String) JapeSession.getProperty("analitico.entidade");
        }
        if (JapeSession.getProperty("mascara.entidade") != null) {
            mascara = (String) JapeSession.getProperty("mascara.entidade");
        }

        // Range mode needs a non-empty mask parameter name, a non-analytic entity ("N") and a
        // positive grade. The end code is then the start code plus the helper's result for the
        // mask's parameter value at that grade; for example, CODINSTPRINC 300 with a helper result
        // of 99 gives 399.
        if ((StringUtils.getEmptyAsNull(mascara) != null) && (analitico.equals("N")) && (grau > 0)) {
            int maiorGrauPrincipal = BuilderHierarqUtil.maiorMascaraPossivelGrau((String) MGECoreParameter.getParameter(mascara, 0), grau);
            int codInstPrincFim = itemRegrasVO.asInt("CODINSTPRINC") + maiorGrauPrincipal;
            itemRegrasVO.setProperty("CODINSTPRINCFIN", BigDecimal.valueOf(codInstPrincFim));
        } else if ((itemRegrasVO.asInt("CODINSTPRINCFIN") == 0) || (ehDuplicacao)) {
            itemRegrasVO.setProperty("CODINSTPRINCFIN", itemRegrasVO.getProperty("CODINSTPRINC"));
        }
    }

    /**
     * Same rule as setCodInstPrincFin, but it reads the .secundaria session properties, uses
     * CODINSTSECINI as the start and has no duplication override.
     */
    private void setCodInstSecFin(DynamicVO itemRegrasVO)
            throws Exception {
        int grau = 0;
        String analitico = "N";
        String mascara = null;

        if (JapeSession.getProperty("grau.entidade.secundaria") != null) {
            grau = Integer.valueOf((String) JapeSession.getProperty("grau.entidade.secundaria")).intValue();
        }
        if (JapeSession.getProperty("analitico.entidade.secundaria") != null) {
            analitico = (String) JapeSession.getProperty("analitico.entidade.secundaria");
        }
        if (JapeSession.getProperty("mascara.entidade.secundaria") != null) {
            mascara = (String) JapeSession.getProperty("mascara.entidade.secundaria");
        }

        if ((StringUtils.getEmptyAsNull(mascara) != null) && (analitico.equals("N")) && (grau > 0)) {
            int maiorGrauPrincipal = BuilderHierarqUtil.maiorMascaraPossivelGrau((String) MGECoreParameter.getParameter(mascara, 0), grau);
            int codInstSecFim = itemRegrasVO.asInt("CODINSTSECINI") + maiorGrauPrincipal;
            itemRegrasVO.setProperty("CODINSTSECFIN", BigDecimal.valueOf(codInstSecFim));
        } else if (itemRegrasVO.asInt("CODINSTSECFIN") == 0) {
            itemRegrasVO.setProperty("CODINSTSECFIN", itemRegrasVO.getProperty("CODINSTSECINI"));
        }
    }
}
