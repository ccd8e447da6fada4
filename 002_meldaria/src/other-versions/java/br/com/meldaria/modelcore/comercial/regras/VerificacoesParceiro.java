/*
 * Copies defaults from the note's partner (CODPARC) into the pending header before insert or
 * update. On insert only, it also checks that the partner belongs to the logged user's seller
 * portfolio. The partner is loaded by primary key. Seller, ISS-withholding, carrier and
 * negotiation-type values are copied only where the header lacks them. A violated portfolio rule
 * throws through SKError, which stops the save.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class VerificacoesParceiro extends RegraAdapter {
    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validacoes(false, ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(true, ctx);
    }

    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

        // Zero means no partner, so no defaults are copied and the portfolio check is skipped.
        if (cabVO.asInt("CODPARC") == 0) {
            return;
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { cabVO.getProperty("CODPARC") });

        // Only for sales movements and a partner with a nonzero seller. The test is for null only,
        // so a header CODVEND already set to 0 is kept.
        if ((cabVO.getProperty("CODVEND") == null) && (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && (parceiroVO.asInt("CODVEND") != 0))) {
            cabVO.setProperty("CODVEND", parceiroVO.getProperty("CODVEND"));
        }

        if (cabVO.getProperty("ISSRETIDO") == null) {
            // Copied whenever the header has no value, even if the partner's RETEMISS is itself
            // null.
            cabVO.setProperty("ISSRETIDO", parceiroVO.getProperty("RETEMISS"));
        }

        // Runs only on insert, so editing a note never reapplies these defaults or repeats the
        // portfolio check.
        if (!editando) {
            DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");

            if (cplParcVO != null) {
                // asBigDecimalOrZero treats a null header carrier as zero, so both null and 0
                // receive the complement's carrier.
                if ((cplParcVO.asInt("CODPARCTRANSP") != 0) && (cabVO.asBigDecimalOrZero("CODPARCTRANSP").compareTo(BigDecimal.ZERO) == 0)) {
                    cabVO.setProperty("CODPARCTRANSP", cplParcVO.getProperty("CODPARCTRANSP"));
                }

                // Purchases take the entry suggestion; every other movement type takes the exit
                // suggestion.
                if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                    if ((cplParcVO.asInt("SUGTIPNEGENTR") != 0) && (cabVO.getProperty("CODTIPVENDA") == null)) {
                        cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGENTR"));
                    }
                } else if ((cplParcVO.asInt("SUGTIPNEGSAID") != 0) && (cabVO.getProperty("CODTIPVENDA") == null)) {
                    cabVO.setProperty("CODTIPVENDA", cplParcVO.getProperty("SUGTIPNEGSAID"));
                }
            }

            /*
             * Valida se o Parceiro pertence à carteira do vendedor.
             */
            BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();

            Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresRestricaoParceiro(codUsuLogado);

            // An empty collection means the user has no seller restriction, so the check is
            // skipped.
            if (!vendedores.isEmpty()) {
                // Matches the partner if it has no seller (null or 0) or its seller is in the
                // list. For example, a user limited to sellers 5 and 7 is rejected for a partner
                // with CODVEND 9 but accepted for one with CODVEND 0.
                Collection<?> parceiroList = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("Parceiro", "this.CODPARC = ? AND (this.CODVEND IS NULL OR this.CODVEND = 0 OR $IN{this.CODVEND}IN$ inCollection[])", new Object[] { parceiroVO.asBigDecimal("CODPARC"), vendedores }));
                if (parceiroList.isEmpty()) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01471", new IllegalStateException("Parceiro \"" + parceiroVO.asBigDecimal("CODPARC") + "\" não faz parte da carteira do vendedor logado."));
                }
            }
        }
    }
}
