package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.CallableStatement;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ComercialUtils {
    private static MathContext mathCtx;

    /**
     * Per-note item counts by kind, kept as doubles and compared with 0.0 by callers.
     */
    public static class ResumoItensNota {
        private double qtdMPs;

        private double qtdProdutos;

        private double qtdServicos;

        public double getQtdMPs() {
            return this.qtdMPs;
        }

        public double getQtdProdutos() {
            return this.qtdProdutos;
        }

        public double getQtdServicos() {
            return this.qtdServicos;
        }

        public void setQtdMPs(double qtdMPs) {
            this.qtdMPs = qtdMPs;
        }

        public void setQtdProdutos(double qtdProdutos) {
            this.qtdProdutos = qtdProdutos;
        }

        public void setQtdServicos(double qtdServicos) {
            this.qtdServicos = qtdServicos;
        }
    }

    public static class ResultadoValidaEstoque {
        BigDecimal qtdEst;

        String valEst;

        public BigDecimal getQtdEst() {
            return this.qtdEst;
        }

        public String getValEst() {
            return this.valEst;
        }
    }

    /**
     * Both flags are false, so neither session switch is changed around the check.
     */
    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote) throws Exception {
        return validaEstoque(codEmp, codLocal, codProd, controle, statusLote, false, false);
    }

    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva, boolean ehTopGarantia) throws Exception {
        JdbcWrapper jdbc = null;
        CallableStatement cstmGarantia = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            // With this flag set, the WMS block is set to "N" only for the duration of the
            // validation call.
            if (ehTopGarantia) {
                // Temporarily disables the WMS block check; restored in the finally block
                cstmGarantia = jdbc.getConnection().prepareCall("{call Stp_Set_Valest_Bloqwms_Fat(?)}");
                cstmGarantia.setQueryTimeout(60);
                cstmGarantia.setString(1, "N");
                cstmGarantia.execute();
            }
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, codEmp);
            cstm.setBigDecimal(2, codLocal);
            // A null or empty controle is sent as a single space.
            cstm.setString(3, (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle);
            cstm.setBigDecimal(4, codProd);
            cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
            cstm.setString(6, getSoEstoque());
            // The JDBC type codes are 6 (FLOAT) for the stock quantity and 12 (VARCHAR) for the
            // result text.
            cstm.registerOutParameter(7, 6);
            cstm.registerOutParameter(8, 12);
            cstm.execute();
            ResultadoValidaEstoque result = new ResultadoValidaEstoque();
            // Out parameter 7 comes back as a double. When rounding it to 12 decimals changes it,
            // the rounded value is kept, so digits past the twelfth never reach qtdEst. Otherwise
            // the double is converted as it is.
            if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
                result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
            } else {
                result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
            }
            result.valEst = cstm.getString(8);
            return result;
        } finally {
            // This runs even when the validation call throws, so the WMS block setting is switched
            // back to "S" on every exit. It must run before closeSession, because it reuses the
            // same open connection.
            if (cstmGarantia != null && ehTopGarantia) {
                cstmGarantia.setString(1, "S");
                cstmGarantia.execute();
            }
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    /**
     * This overload switches location grouping instead of the WMS block.
     */
    public static ResultadoValidaEstoque validaEstoque(BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle, String statusLote, boolean ehTopReserva) throws Exception {
        JdbcWrapper jdbc = null;
        CallableStatement cstmAgrupaLocValEst = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            if (ehTopReserva) {
                // Temporarily groups locations for the stock check; reset in the finally block
                cstmAgrupaLocValEst = jdbc.getConnection().prepareCall("{call Stp_AgrupaLocValEst(?)}");
                cstmAgrupaLocValEst.setString(1, "S");
                cstmAgrupaLocValEst.execute();
            }
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, codEmp);
            cstm.setBigDecimal(2, codLocal);
            cstm.setString(3, (StringUtils.getEmptyAsNull(controle) == null) ? " " : controle);
            cstm.setBigDecimal(4, codProd);
            cstm.setString(5, EstoqueHelpper.getStatusLote(statusLote));
            cstm.setString(6, getSoEstoque());
            cstm.registerOutParameter(7, 6);
            cstm.registerOutParameter(8, 12);
            cstm.execute();
            ResultadoValidaEstoque result = new ResultadoValidaEstoque();
            if (BigDecimalUtil.getRoundedDouble(cstm.getDouble(7), 12) != cstm.getDouble(7)) {
                result.qtdEst = BigDecimalUtil.getRounded(cstm.getDouble(7), 12);
            } else {
                result.qtdEst = BigDecimalUtil.valueOf(cstm.getDouble(7));
            }
            result.valEst = cstm.getString(8);
            return result;
        } finally {
            // This resets location grouping to "N" on every exit, including when the validation
            // throws, and before the session closes.
            if (cstmAgrupaLocValEst != null && ehTopReserva) {
                cstmAgrupaLocValEst.setString(1, "N");
                cstmAgrupaLocValEst.execute();
            }
            if (jdbc != null)
                jdbc.closeSession();
        }
    }

    public static void setTipoValidacaoEstoque(BigDecimal tipoEmpresa, BigDecimal tipoReserva) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            CallableStatement cstm = jdbc.getConnection().prepareCall("{call Stp_Set_Valida_Estoque_Pkg40(?,?)}");
            cstm.setQueryTimeout(60);
            cstm.setBigDecimal(1, tipoEmpresa);
            cstm.setBigDecimal(2, tipoReserva);
            cstm.execute();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static void validarEstoque(BigDecimal nuNota, boolean atualServ, boolean mp, String novoStatusLote, DynamicVO topVO, ContextoRegra ctxRegra) throws Exception {
        Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
        EstoqueHelpper estoqueHelpper = new EstoqueHelpper();
        boolean editMPSomaApenasKit = (((BigDecimal) MGECoreParameter.getParameter("com.soma.preco.mp.apenas.kit")).intValue() != 0);
        boolean temLiberacaoComReservaEstoque = ((Boolean) MGECoreParameter.getParameter("com.apres.popup.liberacao.estoque.reserva.estoque")).booleanValue();
        boolean aceitaComSenha = ((Boolean) MGECoreParameter.getParameter("com.aceita.liberacao.estoque.com.senha")).booleanValue();
        Iterator<?> ite = itens.iterator();
        while (ite.hasNext()) {
            DynamicVO iteVO = (DynamicVO) ite.next();
            // Release with password is offered only when the reservation popup parameter is on;
            // otherwise it is false. Params are built before the filters, so skipped items build
            // them too.
            EstoqueHelpper.ParamValidaEstoque params = estoqueHelpper. new ParamValidaEstoque(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"), iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODLOCALORIG"), iteVO.asString("CONTROLE"), iteVO.asBigDecimal("QTDNEG"), (temLiberacaoComReservaEstoque) ? aceitaComSenha : false, iteVO.asBigDecimal("CabecalhoNota.CODCENCUS"), iteVO.asString("STATUSLOTE"), topVO, iteVO.asString("CabecalhoNota.STATUSNOTA"));
            // With mp set, only USOPROD "M" items are validated; without it, "M" items are
            // skipped.
            if ((mp && !"M".equals(iteVO.asString("USOPROD"))) || (!mp && "M".equals(iteVO.asString("USOPROD"))))
                continue;
            if ("S".equals(iteVO.asString("USOPROD")) && !atualServ)
                continue;
            // Only items with RESERVA "S", ATUALESTOQUE other than -1 and a TOP whose VALEST is
            // "S" reach the stock check.
            if (!"S".equals(iteVO.asString("RESERVA")) || iteVO.asInt("ATUALESTOQUE") == -1 || !"S".equals(topVO.asString("VALEST")))
                continue;
            // This throws only after an item passes every filter above. A nonzero parameter
            // therefore fails only notes that have at least one reserve item to validate.
            if (editMPSomaApenasKit)
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02688", new IllegalArgumentException("Tipo de configura\u00c3\u00a7\u00c3\u00a3o no par\u00c3\u00a2metro 'EDITMPSOMPRECO' com valor inteiro n\u00c3\u00a3o suportado"));
            String oldAtualEst = ctxRegra.getPrePersistEntityState().getOldVO().asString("TipoOperacao.ATUALEST");
            String newAtualEst = ctxRegra.getPrePersistEntityState().getNewVO().asString("TipoOperacao.ATUALEST");
            // The helper is shared by all items and nothing here resets it. Once one item sets
            // reservando, later items keep that flag, and the item VO changes only on another
            // match.
            if ("N".equals(oldAtualEst) && "R".equals(newAtualEst)) {
                estoqueHelpper.setReservandoItem(true);
                estoqueHelpper.setItemVO(iteVO);
            } else if (ctxRegra.getPrePersistEntityState().getModifingFields().containsKey("CODEMP") && "R".equals(newAtualEst)) {
                estoqueHelpper.setReservandoItem(true);
                estoqueHelpper.setItemVO(iteVO);
            }
            estoqueHelpper.validarEstoque(params, ctxRegra.getBarramentoRegra().getLiberacoesSolicitadas(), ctxRegra.getBarramentoRegra().getMensagens(), null);
            // The lot status check runs only after the stock check passed and only when a new
            // status is given.
            if (novoStatusLote != null)
                EstoqueHelpper.validarStatusLote(iteVO, novoStatusLote);
        }
    }

    public static void validaExclusaoNFE(DynamicVO cabVO) throws Exception {
        String statusNota = cabVO.asString("STATUSNOTA");
        String statusNfe = cabVO.asString("STATUSNFE");
        BigDecimal emissaoNFE = cabVO.asBigDecimal("TPEMISNFE");
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 2)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02689", new IllegalStateException(I18nServerSideBundle.getString("excProibNfeConf", ComercialUtils.class)));
        // With TPEMISNFE 9, deletion is blocked while now is earlier than DHPROTOC shifted by
        // TimeUtils.add(..., 1, 5). With no DHPROTOC the base is the current time, so the block
        // holds whenever that shift moves forward.
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFE != null && emissaoNFE.intValue() == 9
                && TimeUtils.add((cabVO.asTimestamp("DHPROTOC") != null) ? cabVO.asTimestamp("DHPROTOC").getTime() : TimeUtils.getNow().getTime(), 1, 5) > TimeUtils.getNow().getTime())
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02690", new IllegalStateException(I18nServerSideBundle.getString("excProibNfceConf", ComercialUtils.class)));
        if (statusNfe != null) {
            // Status codes are matched with indexOf on a dash-joined list, so any substring
            // matches. A blank STATUSNFE trims to "", which indexOf finds at 0, so it is rejected
            // here. This list is checked before the E-I list.
            if ("P-D-S-A".indexOf(statusNfe.toUpperCase().trim()) > -1)
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02692", new IllegalStateException(I18nServerSideBundle.getString("excProibApenasCanc", ComercialUtils.class)));
            if ("E-I".indexOf(statusNfe.toUpperCase().trim()) > -1)
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02691", new IllegalStateException(I18nServerSideBundle.getString("excProibAindaProc", ComercialUtils.class)));
        }
    }

    public static void validaExclusaoNFSE(DynamicVO cabVO) throws Exception {
        String statusNFSE = cabVO.asString("STATUSNFSE");
        String statusNota = cabVO.asString("STATUSNOTA");
        BigDecimal emissaoNFSE = cabVO.asBigDecimal("TPEMISNFSE");
        if (statusNota != null && "L".equalsIgnoreCase(statusNota) && emissaoNFSE != null && emissaoNFSE.intValue() == 2)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02693", new IllegalStateException(I18nServerSideBundle.getString("excProibNfseConf", ComercialUtils.class)));
        // Unlike the NF-e check, this status is only trimmed, not upper-cased, so lowercase codes
        // do not match.
        if (statusNFSE != null &&
                "A-E-I".indexOf(statusNFSE.trim()) > -1)
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02694", new IllegalStateException(I18nServerSideBundle.getString("excProibApenasCancNFSE", ComercialUtils.class)));
    }

    public static void validaAlteracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if (ehCupomFiscal(cabVO, topVO))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02695", new EstoqueBusinessException(I18nServerSideBundle.getString("naoPermiteAlterarCupomCentral", ComercialUtils.class), "WEST000016"));
    }

    public static void validaGeracaoCupom(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        // Coupon generation is allowed while a note is being confirmed or approved, and for TIPMOV
        // "Z".
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        if (!aprovando && !confirmando && ehCupomFiscal(cabVO, topVO) && !"Z".equals(cabVO.asString("TIPMOV")))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02696", new EstoqueBusinessException(I18nServerSideBundle.getString("cupomFiscalGeradoPedVenda", ComercialUtils.class), "WEST000017"));
    }

    public static void validaAlteracaoDAV(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        if ("A".equals(topVO.asString("BASENUMERACAO")) && "N".equals(cabVO.asString("PENDENTE")))
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02697", new EstoqueBusinessException(I18nServerSideBundle.getString("davJaFaturado", ComercialUtils.class), "WEST000018"));
    }

    public static void validarAlteracaoDadosEPI(ParametrosEPI params) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { params.nuNota }));
        BigDecimal codProd;
        for (DynamicVO itemVO : itens) {
            codProd = (BigDecimal) itemVO.getProperty("CODPROD");
            if (produtoEhEPI(codProd))
                if (("J-Q".indexOf(params.tipMov) > -1 && "B".equals(params.atualEst)) || ("L".equals(params.tipMov) && "E".equals(params.atualEst))) {
                    params.codProd = codProd;
                    validarEPI(params);
                }
        }
    }

    public static void validarAlteracaoVlrDescTot(DynamicVO cabVO, BigDecimal vlrAnterior) throws Exception {
        String mensagem;
        ResumoItensNota resumoItensNota = getResumoItensNota(cabVO.asBigDecimal("NUNOTA"));
        // A header discount on a note without items is rejected before the services-only check.
        if (cabVO.asDouble("VLRDESCTOT") > 0.0D &&
                resumoItensNota.getQtdServicos() == 0.0D && resumoItensNota.getQtdMPs() == 0.0D && resumoItensNota.getQtdProdutos() == 0.0D)
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02698", new EstoqueBusinessException(I18nServerSideBundle.getString("naoExistemItensNota", ComercialUtils.class), "WEST000019"));
        boolean sohTemServico = (resumoItensNota.getQtdProdutos() == 0.0D &&
                resumoItensNota.getQtdMPs() == 0.0D);
        // A discount needs at least one product or MP item; notes with services only are rejected.
        if (cabVO.asDouble("VLRDESCTOT") > 0.0D && sohTemServico)
            throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02699", new EstoqueBusinessException(I18nServerSideBundle.getString("NaoExistemProdItensNota", ComercialUtils.class), "WEST000020"));
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        boolean distDescConfNota = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
        boolean booEditMPSomaApenasKit;
        try {
            // A missing EDITMPSOMPRECO row counts as off; only INTEIRO 1 turns it on.
            DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
            booEditMPSomaApenasKit = (parVO.asInt("INTEIRO") == 1);
        } catch (FinderException e) {
            booEditMPSomaApenasKit = false;
        }
        boolean ehVenda = ehVenda(cabVO.asString("TIPMOV"));
        // A zero discount always clears PERCDESC, before either parameter is consulted.
        if (cabVO.asDouble("VLRDESCTOT") == 0.0D) {
            cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        } else {
            if (booEditMPSomaApenasKit && ehVenda) {
                mensagem = I18nServerSideBundle.getString("booEditMPSomaApenasKit", ComercialUtils.class);
                throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02702", new EstoqueBusinessException(mensagem, "WEST000021"));
            }
            if (distDescConfNota && ehVenda) {
                CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
                centralCabecalhoNota.inicializaNota(cabVO);
                CentralCabecalhoNota.SomaDescontoInfo somaDescontoInfo = centralCabecalhoNota.somaDesconto(false);
                Collection<?> itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'D'", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
                // This is rejected only if there are items with SEQUENCIA > 0 and USOPROD other
                // than "D", yet none of them took any part of the distributed discount.
                if (somaDescontoInfo.descTotalItens.doubleValue() == 0.0D && !itens.isEmpty())
                    throw (EstoqueBusinessException) SKError.registry(TSLevel.ERROR, "CORE_E02700", new EstoqueBusinessException(I18nServerSideBundle.getString("prodNaoPermDesc", ComercialUtils.class), "WEST000022"));
                // The percentage is computed against VLRNOTA plus the earlier value. For example,
                // 10 / (90 + 10) * 100 gives 10.00, rounded to 2 decimals.
                BigDecimal curPerc = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRDESCTOT")
                        .divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx)
                        .multiply(BigDecimal.valueOf(100L)), 2);
                cabVO.setProperty("PERCDESC", curPerc);
            } else {
                cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(cabVO
                        .asBigDecimalOrZero("VLRDESCTOT")
                        .divide(cabVO.asBigDecimalOrZero("VLRNOTA").add(vlrAnterior), mathCtx)
                        .multiply(BigDecimal.valueOf(100L)), 2));
            }
        }
    }
}
