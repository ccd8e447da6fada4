package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;

public class MargemContribuicaoHelper {
    private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

    public void setMargemContribuicaoConfigurable(MargemContribuicaoConfigurable margemContribuicaoConfigurable) {
        this.margemContribuicaoConfigurable = margemContribuicaoConfigurable;
    }

    public static String getTOT_ITE_BRUTO() throws Exception{
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            // With the special ICMS parameter on, the reduced-base amount comes from the database
            // function only when ITE.VLRREPRED > 0; zero or NULL subtracts 0. ${user.name} must be
            // replaced before the SQL runs.
            return "(ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)";
        } else {
            // Example: VLRTOT 100, VLRDESC 10, VLRREPRED 5, VLRSUBST 8, VLRIPI 2 gives 95.
            return "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)";
        }
    }

    /**
     * Same item value multiplied by VCA.INDITENS, so the query must expose a VCA alias.
     */
    public static String getTOT_ITE() throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            return "((ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        } else {
            return "((ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        }
    }

    /**
     * Same as the gross value but without VLRSUBST; the example above gives 87.
     */
    public static String getTOT_ITE_BRUTO_SEM_ST() throws Exception{
        if (MGECoreParameter.getParameterAsBoolean("com.habilitar.aliquota.especial.icms")){
            return "(ITE.VLRTOT - ITE.VLRDESC - CASE WHEN ITE.VLRREPRED > 0 THEN ${user.name}.SNK_GET_ICMS_ESPECIAL_ITE(ITE.NUNOTA, ITE.SEQUENCIA, ITE.VLRREPRED, 'VLRREPRED') ELSE 0 END + ITE.VLRIPI)";
        } else {
            return "(ITE.VLRTOT - ITE.VLRDESC - nullvalue(ITE.VLRREPRED,0) + ITE.VLRIPI)";
        }
    }

    /**
     * Each call adds its own " AND" condition, so both bounds are inclusive, and the placeholder
     * must follow an existing condition.
     */
    private void appendConfigNatRecDesp(StringBuffer sql){
        StringBuilder where = new StringBuilder();
        appendWhereDateAfterCase(where, ">= :DTINI\n");
        appendWhereDateAfterCase(where, "<= :DTFIN\n");
        StringUtils.replaceString("${USA_NAT_REC_DESP_WHERE}", where.toString(), sql, false);
    }

    /**
     * Picks the date by REGIMEEFD. A company-specific setting wins when at least one TGFNATPCEMP
     * row matches; otherwise the nature's own REGIMEEFD applies; rows without a nature fall back
     * to DTNEG. A regime other than A, B or C yields NULL, so the comparison drops the row.
     */
    private void appendWhereDateAfterCase(StringBuilder where, String symbol) {
        String caseDtFatur = "TGFFIN.DHBAIXA";
        String caseDtNeg = "TGFFIN.DTNEG";
        String caseDtEntSai = "TGFFIN.DTENTSAI";
        String queryCheck = "(SELECT COUNT(1) FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP)";
        // Each subquery is used as a single value and may return at most one row per nature and
        // company.
        String caseA = "(CASE WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'A' THEN " + caseDtFatur ;
        String caseB = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'B' THEN " + caseDtNeg;
        String caseC = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'C' THEN " + caseDtEntSai + " END)";
        where.append(" AND CASE WHEN " + queryCheck + " > 0" + " THEN " + caseA + caseB + caseC);
        where.append(" WHEN TGFNAT.CODNAT IS NOT NULL THEN (CASE WHEN TGFNAT.REGIMEEFD = 'A' THEN " + caseDtFatur + " WHEN TGFNAT.REGIMEEFD = 'B' THEN " + caseDtNeg + " WHEN TGFNAT.REGIMEEFD = 'C' THEN " + caseDtEntSai + " END)");
        where.append(" ELSE " + "DTNEG");
        where.append(" END ");
        where.append(symbol);
    }

    /**
     * Returns the same date choice as a bare expression, or TGFFIN.DTNEG when the setting is off.
     */
    private String appendParamDateConfigNatRecDesp(GerenteOnLineConfig config) {
        if (config.getParamUsaConfigNatRecDesp()) {
            StringBuilder param = new StringBuilder();
            String caseDtFatur = "TGFFIN.DHBAIXA";
            String caseDtNeg = "TGFFIN.DTNEG";
            String caseDtEntSai = "TGFFIN.DTENTSAI";
            String queryCheck = "(SELECT COUNT(1) FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP)";
            String caseA = "(CASE WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'A' THEN " + caseDtFatur;
            String caseB = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'B' THEN " + caseDtNeg;
            String caseC = " WHEN (" + "SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'C' THEN " + caseDtEntSai + " END)";
            param.append(" CASE WHEN " + queryCheck + " > 0" + " THEN " + caseA + caseB + caseC);
            param.append(" WHEN TGFNAT.CODNAT IS NOT NULL THEN (CASE WHEN TGFNAT.REGIMEEFD = 'A' THEN " + caseDtFatur + " WHEN TGFNAT.REGIMEEFD = 'B' THEN " + caseDtNeg + " WHEN TGFNAT.REGIMEEFD = 'C' THEN " + caseDtEntSai + " END)");
            param.append(" ELSE " + caseDtNeg);
            param.append(" END ");
            return param.toString();
        }
        return "TGFFIN.DTNEG";
    }

    private void geraLogConsolidacaoGol(NativeSql sql) throws Exception {
        boolean ehConsolidadorGol = JapeSession.getPropertyAsBoolean("com.gol.consolidador.dados", Boolean.FALSE);
        boolean ligaLogConsolidacao = MGECoreParameter.getParameterAsBoolean("com.log.consolidacao.gol");
        // Prints only when the session property, which defaults to false, and the parameter are
        // both on.
        if (ehConsolidadorGol && ligaLogConsolidacao) {
            System.out.println("-----------------------INICIO LOG CONSOLIDACAO GOL (LIGALOGCONSGOL)-----------------------");
            System.out.println(sql.toString());
            System.out.println("-----------------------FIM LOG CONSOLIDACAO GOL (LIGALOGCONSGOL)-----------------------");
        }
    }
}
