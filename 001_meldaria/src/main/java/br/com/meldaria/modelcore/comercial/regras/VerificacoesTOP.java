/*
 * Runs consistency checks on a note header and its operation type (the "TipoOperacao" record,
 * called TOP here) before the header is inserted or updated; deleting a header runs none. Both
 * insert and update go through validacoes, which compares the new header with the TOP's settings
 * and, when an earlier state exists, with the old TOP's settings. When stock-update settings
 * change, it calls validarEstoque, which loads the items again and checks each eligible item's
 * stock through EstoqueHelpper. Every failed check ends the save by throwing an exception
 * registered through SKError, and the JDBC session opened at the start is closed in finally.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Rule hooked into the header save cycle through the RegraAdapter callbacks.
 */
public class VerificacoesTOP extends RegraAdapter {

    /**
     * Left empty, so deleting a header skips every check in this class.
     */
    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {

    }

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        // Insert and update run the same checks and differ only in this flag.
        validacoes(false, ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(true, ctx);
    }

    /**
     * Builds a multi-line stock message: the company line always, then the product code with its
     * description looked up by primary key. The local line is added only when codLocal is
     * non-zero, with null counted as zero, and the control line only when controle is not empty.
     */
    private String getMsgEstoque(BigDecimal codEmp, BigDecimal codProd,
                                 BigDecimal codLocal, String controle) throws Exception {
        StringBuffer result = new StringBuffer();
        result.append("Empresa: ").append(codEmp).append('\n');
        DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
        result.append("Produto: ").append(codProd).append(" - ").append(
                produtoVO.asString("DESCRPROD"));
        if (BigDecimalUtil.getValueOrZero(codLocal).intValue() != 0) {
            result.append("Local: ").append(codLocal).append('\n');
        }
        if (StringUtils.getEmptyAsNull(controle) != null) {
            result.append("Controle: ").append(controle).append('\n');
        }

        return result.toString();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the earliest failed rule
     * decides which error the user sees.
     */
    private void validacoes(boolean editando, ContextoRegra ctx)
            throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // The wrapper is taken before any check so that the finally block can always release
            // it.
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
            // When there is no old state, every old-TOP value below stays null, and each change
            // check that depends on them is skipped.
            DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();

            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO oldTopVO = oldCabVO == null ? null : oldCabVO
                    .asDymamicVO("TipoOperacao");

            CACHelper.validarTopCupomFiscal(topVO);

            // INFCONTRATO "N" forbids a contract number and "S" requires one, with a contract
            // number of 0 counted as absent; any other value imposes neither rule.
            if (cabVO.asInt("NUMCONTRATO") != 0
                    && "N".equals(topVO.asString("INFCONTRATO"))) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E05431", new IllegalStateException("A TOP não permite informar o Número do Contrato."));
            }

            if (cabVO.asInt("NUMCONTRATO") == 0
                    && "S".equals(topVO.asString("INFCONTRATO"))) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                        "CORE_E05430", new IllegalStateException("A TOP exige que o Número do Contrato seja informado."));
            }

            // With EXIGECOTACAO "S", at least one item must have an origin. The message names an
            // order of origin when TIPMOV occurs in "V-C", as V or C do, and a note of origin
            // otherwise.
            if ("S".equals(topVO.asString("EXIGECOTACAO"))
                    && !ComercialUtils.temOrigemPeloMenos1(cabVO
                    .asBigDecimal("NUNOTA"))) {
                if ("V-C".indexOf(cabVO.asString("TIPMOV")) > -1) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                            "CORE_E05433", new IllegalStateException("A TOP exige que tenha "
                            + "pelo menos 1 item que tenha Pedido de origem."));
                } else {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                            "CORE_E05432", new IllegalStateException("'A TOP exige que tenha "
                            + "pelo menos 1 item que tenha Nota de origem."));
                }
            }

            if ("C".equals(topVO.asString("EXIGECOTACAO"))) {
                // The helper's result is not used here, so this "C" check works only through what
                // the helper does itself.
                ComercialUtils.temOrigemParaTodosItens(
                        cabVO.asBigDecimal("NUNOTA"), cabVO.asString("TIPMOV"),
                        BigDecimal.ZERO);
            }

            // A non-zero load order is rejected outright when the TOP's OC is "P". Otherwise its
            // direction is compared with the TOP below.
            if (cabVO.asInt("ORDEMCARGA") != 0) {
                if ("P".equals(topVO.asString("OC"))) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                            "CORE_E05436", new IllegalStateException("Esta TOP não permite informar " +
                            "Ordem de Carga."));
                }

                BigDecimal codEmp = cabVO.asBigDecimalOrZero("CODEMP");
                BigDecimal ordemCarga = cabVO.asBigDecimal("ORDEMCARGA");
                DynamicVO ordCargaVO = null;
                try {
                    ordCargaVO = (DynamicVO) dwfEntityFacade
                            .findEntityByPrimaryKeyAsVO("OrdemCarga",
                                    new Object[]{codEmp, ordemCarga});
                } catch (FinderException ignored) {
                }
                if (ordCargaVO != null) {
                    // OC "E" rejects an outgoing order (ENTSAI "S") and OC "S" rejects an incoming
                    // one (ENTSAI "E"); other OC values accept either.
                    if ("E".equals(topVO.asString("OC"))
                            && "S".equals(ordCargaVO.asString("ENTSAI"))) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                                "CORE_E05435", new IllegalStateException("Esta TOP não permite " +
                                "Ordem de Carga de Saída."));
                    } else if ("S".equals(topVO.asString("OC"))
                            && "E".equals(ordCargaVO.asString("ENTSAI"))) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
                                "CORE_E05434", new IllegalStateException("Esta TOP não permite " +
                                "Ordem de Carga de Entradas."));
                    }
                }
            }

			// Snapshot of the old TOP's flags, used only to find out whether the TOP change alters
			// stock, asset, repeated-product or financial behaviour.
			String antCalcICMS = oldTopVO == null ? null : oldTopVO
					.asString("CALCICMS");
			String antPendente = oldTopVO == null ? null : oldTopVO
					.asString("PENDENTE");
            String antAtualBem = oldTopVO == null ? null : oldTopVO
                    .asString("ATUALBEM");
            String antProdRep = oldTopVO == null ? null : oldTopVO
                    .asString("PRODREP");

            String antTemIRF = oldTopVO == null ? null
                    : oldTopVO.asString("TEMIRF");
            String antTipAtualFin = oldTopVO == null ? null
                    : oldTopVO.asString("TIPATUALFIN");

            String antAtualEst = oldTopVO == null ? null : oldTopVO
					.asString("ATUALEST");
			String antAdiarAtualEst = oldTopVO == null ? null : oldTopVO
					.asString("ADIARATUALEST");
			BigDecimal antAtualEstMp = oldTopVO == null ? null : oldTopVO
					.asBigDecimal("ATUALESTMP");

			RestricaoTopUtil.validarRestricaoExcecao(cabVO, AuthenticationInfo
					.getCurrent().getUserID());

			// Effective financial update type: "N" whenever ATUALFIN is 0, otherwise the TOP's
			// TIPATUALFIN as stored.
			String tipAtualFin = "N";
			if (topVO.asInt("ATUALFIN") == 0) {
				tipAtualFin = "N";
			} else {
				tipAtualFin = topVO.asString("TIPATUALFIN");
			}

			// Items are read once and reused both by the provisioning check and by the per-item
			// checks below.
			Collection<?> itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"ItemNota", "this.NUNOTA = ?",
					new Object[] { cabVO.getProperty("NUNOTA") }));

            // Moving to a provisioning TOP ("P") from any other type is blocked if an item is no
            // longer pending. For example, old type "N" with one of three items at PENDENTE 'N'
            // gives a count of 1 and throws. A null old type also differs from "P", so this check
            // runs even without an old state.
            if ("P".equals(tipAtualFin) && tipAtualFin != null &&
                    !tipAtualFin.equals(antTipAtualFin) && !itensNota.isEmpty()) {
                NativeSql sql = new NativeSql(jdbcWrapper);
                sql.appendSql("SELECT COUNT(*) ");
                sql.appendSql("FROM TGFITE ");
                sql.appendSql("WHERE NUNOTA = ? ");
                sql.appendSql("AND PENDENTE = 'N' ");
                sql.addParameter(cabVO.getProperty("NUNOTA"));
                ResultSet rset = sql.executeQuery();
                if (rset.next() && rset.getInt(1) > 0) {
                    throw new IllegalArgumentException("Não pode passar de uma TOP que provisione " +
                            "Financeiro tendo itens não Pendentes.");
                }
            }

            // Parameter-configured TOP code for an order-to-sale or sale-to-order transfer. It is
            // zero when the parameter is unset or TIPMOV is neither P nor V.
            BigDecimal codTipOperAux = BigDecimal.ZERO;
            // Transferencia de pedido pra venda
            if ("P".equals(cabVO.asString("TIPMOV"))) {
                codTipOperAux = BigDecimalUtil
                        .getValueOrZero((BigDecimal) MGECoreParameter
                                .getParameter("com.top.transf.ped.venda"));
            } else if ("V".equals(cabVO.asString("TIPMOV"))) {
                codTipOperAux = BigDecimalUtil
                        .getValueOrZero((BigDecimal) MGECoreParameter
                                .getParameter("com.top.transf.venda.ped"));
            }

            // Both alternatives of the second group require the header's and the TOP's TIPMOV to
            // differ, so a mismatch throws. The one exception is a header of type "Z" whose TOP
            // type is non-null and occurs in the listed string. Equal types never throw.
            if ((!"Z".equals(cabVO.asString("TIPMOV"))
                    || topVO.getProperty("TIPMOV") == null || "V-P-D-C-O-F-3"
                    .indexOf(topVO.asString("TIPMOV")) == -1)
                    && ((!cabVO.asString("TIPMOV").equals(
                    topVO.asString("TIPMOV")) && cabVO
                    .asInt("CODTIPOPER") != codTipOperAux.intValue())
                    || (!topVO.asString("TIPMOV").equals(
                    cabVO.asString("TIPMOV")) && cabVO
                    .asInt("CODTIPOPER") == codTipOperAux.intValue()))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                        "CORE_E05437", new IllegalArgumentException("Tipo de Movimento inválido " +
                        "nesta opção."));
            }

            // Verificar se esta trocando um tipo de operacao para outro
            // validando as informacoes necessarias.
            if (!itensNota.isEmpty()) {
                // Once items exist, the TOP may only be swapped for one with the same ATUALBEM and
                // PRODREP values. A null old value, as when there is no old state, passes.
                if (antAtualBem != null
                        && !antAtualBem.equals(topVO.asString("ATUALBEM"))) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                            "CORE_E05438", new IllegalArgumentException("A TOP só pode ser alterada " +
                            "para outra do MESMO tipo de atualização de BEM."));
                }
                if (antProdRep != null
                        && !antProdRep.equals(topVO.asString("PRODREP"))) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                            "CORE_E05439", new IllegalArgumentException("A TOP só pode ser " +
                            "alterada " +
                            "para outra do MESMO tipo de Aceitar Produto Repetido."));
                }

                // When this parameter is on, items with USOPROD "D" skip the product restriction
                // check, matching the item-level rule.
                boolean inibeValidacaoMP = MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

                Iterator<?> ite = itensNota.iterator();
                while (ite.hasNext()) {
                    DynamicVO iteVO = (DynamicVO) ite.next();
                    if (inibeValidacaoMP && "D".equals(iteVO.asString("USOPROD"))) {
                        continue;
                    }
                    DynamicVO prodVO = iteVO.asDymamicVO("Produto");
                    // The product's group comes from the item's related Produto record, so each
                    // item is checked against the TOP's restrictions for its product, group and
                    // origin local.
                    RestricaoTopUtil.validarProduto(
                            cabVO.asBigDecimal("CODTIPOPER"),
                            iteVO.asBigDecimal("CODPROD"),
                            prodVO.asBigDecimal("CODGRUPOPROD"),
                            iteVO.asBigDecimal("CODLOCALORIG"));
                }
            }

			// The parameter is cast straight to Boolean. It decides whether service items ("S")
			// take part in the stock check.
			boolean atualServ = ((Boolean) MGECoreParameter
					.getParameter("com.atualiza.estoque.servico"))
					.booleanValue();

			// Stock is checked only when the TOP does not defer its stock update or the note
			// status is "L".
			if ("N".equals(topVO.asString("ADIARATUALEST"))
					|| "L".equals(cabVO.asString("STATUSNOTA"))) {
                // A change in ATUALEST or ADIARATUALEST triggers the check for non-raw-material
                // items, but only when the new ATUALEST is "B" or "R".
                if ((antAtualEst != null && !antAtualEst.equals(topVO
                        .asString("ATUALEST")))
                        || (antAdiarAtualEst != null && !antAdiarAtualEst
                        .equals(topVO.asString("ADIARATUALEST")))) {
                    if ("B".equals(topVO.asString("ATUALEST"))
                            || "R".equals(topVO.asString("ATUALEST"))) {
                        validarEstoque(cabVO.asBigDecimal("NUNOTA"),
                                atualServ, false, topVO, ctx);
                    }
                }
                // Raw material is handled separately. For example, an old ATUALESTMP of 0 and a
                // new one of -1 differ, and the new value -1 runs validarEstoque with mp set to
                // true.
                if ((antAtualEstMp != null && antAtualEstMp.intValue() != topVO
                        .asInt("ATUALESTMP"))
                        || (antAdiarAtualEst != null && !antAdiarAtualEst
                        .equals(topVO.asString("ADIARATUALEST")))) {
                    if (topVO.asInt("ATUALESTMP") == -1) {
                        validarEstoque(cabVO.asBigDecimal("NUNOTA"),
                                atualServ, true, topVO, ctx);
                    }
                }
            }// mudou forma de atualizacao de estoque ou a TOP

        } finally {
            // Runs on success and on every thrown validation error, so the session obtained at the
            // start is released either way.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Stock check for one group of items: raw material (USOPROD "M") when mp is true, all other
     * items when it is false. Findings are written into the rule bus's requested-release and
     * message collections.
     */
    private void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp,
                                DynamicVO topVO, ContextoRegra ctxRegra) throws Exception {

        // Items are queried again from the note number rather than passed in by the caller.
        Collection<?> itens = EntityFacadeFactory.getDWFFacade()
                .findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?",
                        new Object[]{nuNota}));
        EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
        // The parameter is cast to BigDecimal, and any non-zero value counts as on.
        boolean editMPSomaApenasKit = ((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0;

        Iterator<?> ite = itens.iterator();
        while (ite.hasNext()) {
            DynamicVO iteVO = (DynamicVO) ite.next();
            // The parameter object is built for every item, including those skipped by the filters
            // below.
            EstoqueHelpper.ParamValidaEstoque params =
                    estoqueHelpper.new ParamValidaEstoque(
                            iteVO.asBigDecimal("NUNOTA"),
                            iteVO.asBigDecimal("SEQUENCIA"),
                            iteVO.asBigDecimal("CODEMP"),
                            iteVO.asBigDecimal("CODPROD"),
                            iteVO.asBigDecimal("CODLOCALORIG"),
                            iteVO.asString("CONTROLE"),
                            iteVO.asBigDecimal("QTDNEG"),
                            false,
                            iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"),
                            iteVO.asString("STATUSLOTE"),
                            topVO,
                            iteVO.asString("CabecalhoNota.STATUSNOTA")
                    );
            // Considera apenas os itens do tipo (materia-prima ou nao) sendo validado
            if (mp && !"M".equals(iteVO.asString("USOPROD"))) {
                continue;
            } else if (!mp && "M".equals(iteVO.asString("USOPROD"))) {
                continue;
            }
            // Service items are skipped unless the stock-service parameter is on.
            if ("S".equals(iteVO.asString("USOPROD")) && !atualServ) {
                continue;
            }
            // Atualiza Estoque?
            if (!"S".equals(iteVO.asString("RESERVA"))
                    || iteVO.asInt("ATUALESTOQUE") == -1 || !"S".equals(topVO.asString("VALEST"))) {
                continue;
            }
            // With the parameter on, the first item that passes all filters throws; with it off,
            // each such item is checked through the helper.
            if (editMPSomaApenasKit) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                        "CORE_E05440", new IllegalArgumentException("Tipo de configuração no parâmetro 'EDITMPSOMPRECO' com valor inteiro não suportado"));
            } else {
                estoqueHelpper.validarEstoque(params, ctxRegra.getBarramentoRegra().getLiberacoesSolicitadas(),
                        ctxRegra.getBarramentoRegra().getMensagens(), null);
            }
        }
    }
}
