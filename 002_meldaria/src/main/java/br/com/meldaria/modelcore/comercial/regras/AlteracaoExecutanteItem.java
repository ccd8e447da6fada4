/*
 * Restricts edits to sales-note items when the com.exec.altera.servico parameter is on. The logged
 * user is mapped to a seller through TSIUSU and TGFVEN, joined on CODFUNC and CODEMP. Sellers of
 * type "G" are exempt. Other users cannot change the executor at all. They may change product,
 * quantity, local, lot control or volume only when their seller code equals the item's executor.
 * Type "E" sellers also cannot change unit price or discount.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AlteracaoExecutanteItem extends RegraAdapter {

    public void beforeUpdate(final ContextoRegra ctx) throws Exception {

        // The parameter is unboxed directly; when it is off, no item check runs.
        boolean booSoExecAlt = (Boolean) MGECoreParameter.getParameter("com.exec.altera.servico");

        if (!booSoExecAlt)
            return;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        DynamicVO oldVO = ctx.getPrePersistEntityState().getOldVO();
        // The header is loaded by the item's NUNOTA so the movement type can be tested.
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota",
                new Object[]{iteVO.getProperty("NUNOTA")}
        );

        if (!ComercialUtils.ehVenda(cabVO.asString("TIPMOV")))
            return;

        // User ID 0 is exempt only when the item's executor is also 0.
        if (AuthenticationInfo.getCurrent().getUserID().intValue() == 0 && iteVO.asInt("CODEXEC") == 0)
            return;

        StringBuffer query = new StringBuffer();

        query.append("SELECT ");
        query.append("  VEN.CODVEND, VEN.TIPVEND ");
        query.append("FROM ");
        query.append("  TSIUSU USU, TGFVEN VEN ");
        query.append("WHERE ");
        query.append("  USU.CODUSU = ? AND ");
        query.append("  VEN.CODFUNC = USU.CODFUNC AND ");
        query.append("  VEN.CODEMP = USU.CODEMP ");


        BigDecimal codVend = null;
        String tipVend = null;

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql queAltServ = new NativeSql(jdbcWrapper);

            // The single placeholder takes the user ID from the rule bus authentication.
            queAltServ.addParameter(ctx.getBarramentoRegra().getAuthInfo().getUserID());

            ResultSet rset = queAltServ.executeQuery(query);

            // Only the first matching row is used; with no row, codVend and tipVend stay null and
            // the user is treated as having no seller.
            if (rset.next()) {
                codVend = rset.getBigDecimal(1);
                tipVend = rset.getString(2);
            }
        } finally {
            // The JDBC session is closed in finally, even when the query fails.
            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }

        // Seller type "G" skips every restriction below.
        if ("G".equals(tipVend))
            return;

        if (oldVO.asInt("CODEXEC") != iteVO.asInt("CODEXEC"))
            throw (IllegalStateException) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E02062",
                    new IllegalStateException("Executante não pode ser alterado.")
            );

        // Quantities are compared after rounding to 3 decimals, e.g. 2.0004 and 2.0001 both become
        // 2.0 and count as unchanged. CONTROLE goes through getControle, so null and empty compare
        // equal.
        if ((BigDecimalUtil.getRoundedDouble(oldVO.asDouble("QTDNEG"), 3)
                != BigDecimalUtil.getRoundedDouble(iteVO.asDouble("QTDNEG"), 3))
                || (oldVO.asLong("CODPROD") != iteVO.asLong("CODPROD"))
                || (oldVO.asBigDecimal("CODLOCALORIG").compareTo(iteVO.asBigDecimal("CODLOCALORIG")) != 0)
                || (!getControle(oldVO.asString("CONTROLE")).equals(getControle(iteVO.asString("CONTROLE"))))
                || (!oldVO.asString("CODVOL").equals(iteVO.asString("CODVOL")))
                || (oldVO.asInt("CODEXEC") != iteVO.asInt("CODEXEC"))) {
            // A restricted change passes only if the user's seller code equals the item's CODEXEC;
            // a user without a seller is always rejected here.
            if ((codVend == null) || (codVend.intValue() != iteVO.asInt("CODEXEC"))){

                throw (IllegalStateException) SKError.registry(
                        TSLevel.ERROR,
                        "CORE_E02063",
                        new IllegalStateException(
                                "Usuário logado não pode alterar:\nExecutante, Produto, Quantidade, Volume, Local e Controle."
                        )
                );
            }
        }

        // Price and discount are compared as exact doubles, and only type "E" is blocked; other
        // types, null included, may change them.
        if ((oldVO.asDouble("VLRUNIT") != iteVO.asDouble("VLRUNIT"))
                || (oldVO.asDouble("VLRDESC") != iteVO.asDouble("VLRDESC"))) {
            if ("E".equals(tipVend))
                throw (IllegalStateException) SKError.registry(
                        TSLevel.ERROR,
                        "CORE_E02064",
                        new IllegalStateException(
                                "Usuário logado (EXECUTANTE) não pode alterar o valor unitário ou o valor do desconto."
                        )
                );
        }
    }

    /**
     * Maps a null or empty control value to a single space so comparisons treat both as the same
     * value.
     */
    private String getControle(String controle) {
        if (StringUtils.getEmptyAsNull(controle) == null)
            return " ";

        return controle;
    }
}
