package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComercialUtils {

    /**
     * One installment of a simulated payment, used instead of the note's stored installments.
     */
    public static class DadosParcela {
        public BigDecimal valor;
        public java.sql.Timestamp dtVenc;
        public java.sql.Timestamp dtPrazo;
    }

    /**
     * Fills epiDevolvido and epiVencido from the employee's last movement of this product. When
     * validarLiberacao is set and tipMov is J or Q, it also queues pending release requests and
     * their messages on params. Expects exigeDevolucao to be filled already, as validarEPI does.
     */
    public static void validarDevolucaoEPI(ParametrosEPI params) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql queUltimoMovEPI = new NativeSql(jdbcWrapper);
            queUltimoMovEPI.loadSql(ComercialUtils.class, "queUltimoMovEPI.sql");
            queUltimoMovEPI.setNamedParameter("CODEMP", params.codEmp);
            queUltimoMovEPI.setNamedParameter("CODPROD", params.codProd);
            queUltimoMovEPI.setNamedParameter("CODFUNC", params.codFunc);
            ResultSet rs = queUltimoMovEPI.executeQuery();
            Timestamp dtValidade = null;
            String tipMov = null;
            if (rs.next()) {
                dtValidade = rs.getTimestamp("DTVALIDADE");
                tipMov = rs.getString("TIPMOV");
            }
            if (params.exigeDevolucao) {
                // Counts as returned when the last movement is TIPMOV "L" or carries no validity
                // date. That includes the case where no prior movement exists at all.
                params.epiDevolvido = "L".equals(tipMov) || dtValidade == null;
            } else {
                params.epiDevolvido = false;
            }
            // epiVencido is true whenever no validity date was found.
            if (dtValidade != null && TimeUtils.getDifference(params.dtNeg, dtValidade, false) < 0) {
                params.epiVencido = false;
            } else {
                params.epiVencido = true;
            }
            if (params.validarLiberacao) {
                // Insertion order is kept, so messages are added in the same order the requests
                // were built.
                Map<LiberacaoSolicitada, String> liberacoes = new LinkedHashMap<LiberacaoSolicitada, String>();
                // A substring test, so "J" and "Q" pass. A null tipMov throws
                // NullPointerException.
                if ("J-Q".indexOf(params.tipMov) > -1) {
                    LiberacaoSolicitada liberacao = null;
                    String msgErro = null;
                    DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                            .findEntityByPrimaryKeyAsVO("CabecalhoNota", params.nuNota);
                    // The requester defaults to the logged user. AD_REQUISIT overrides it only
                    // when that column exists in TGFCAB and holds a non-empty value.
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }
                    if (!params.epiVencido) {
                        liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 36, params.numItem, "",
                                BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
                        msgErro = I18nServerSideBundle.getString("reqNovoEpiExigLib", ComercialUtils.class);
                        if (liberacao != null) {
                            liberacoes.put(liberacao, msgErro);
                        }
                    }
                    if (params.exigeDevolucao && !params.epiDevolvido) {
                        liberacao = new LiberacaoSolicitada(params.nuNota, "TGFITE", 37, params.numItem, "",
                                BigDecimal.ZERO, BigDecimal.ZERO, params.qtdNeg, BigDecimal.ZERO, codRequisit);
                        msgErro = I18nServerSideBundle.getString("reqNovoEpiSemDevExigLib", ComercialUtils.class);
                        if (liberacao != null) {
                            liberacoes.put(liberacao, msgErro);
                        }
                    }
                }
                for (Map.Entry<LiberacaoSolicitada, String> liberacaoMap : liberacoes.entrySet()) {
                    LiberacaoSolicitada liberacao = liberacaoMap.getKey();
                    String msgErro = liberacaoMap.getValue();
                    // Operation type and cost center must be set before processarLiberacao.
                    liberacao.setCodTipOper(params.codTipOper);
                    liberacao.setCodCenCus(params.codCenCus);
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    // Only requests still pending after processing are reported back to the
                    // caller.
                    if (liberacao.isPendente()) {
                        params.addLiberacaoSolicitada(liberacao);
                        params.addMsg(msgErro);
                    }
                }
            }
        } finally {
            // Closes the session on every exit, including validation exceptions thrown above.
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Requires the product to be linked to the employee's function and then to the cost center,
     * throwing CORE_E02703 otherwise. On success it fills diasValidade and exigeDevolucao.
     */
    public static void validarEPI(ParametrosEPI params) throws Exception {
        // Valida se a função EPI existe para a função-funcionário
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            NativeSql queDadosEPI = new NativeSql(jdbcWrapper);
            NativeSql queExisteFuncaoEPI = new NativeSql(jdbcWrapper);
            queDadosEPI.loadSql(ComercialUtils.class, "queDadosEPI.sql");
            queExisteFuncaoEPI.loadSql(ComercialUtils.class, "queExisteFuncaoEPI.sql");
            StringBuffer queDadosEPISql = queDadosEPI.getSqlBuf();
            // Rewrites the loaded SQL text so EPI rows are matched directly on the employee's
            // CODFUNCAO instead of through the TFPFCA join. A replacement only takes effect if the
            // .sql file contains that exact fragment, so edits to the file must keep these
            // strings.
            com.meldaria.util.StringUtils.replaceString(", TFPFCA FCA", "", queDadosEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO",
                    "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queDadosEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queDadosEPISql, true);
            StringBuffer queExisteFuncaoEPISql = queExisteFuncaoEPI.getSqlBuf();
            com.meldaria.util.StringUtils.replaceString(", TFPFCA FCA", "", queExisteFuncaoEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND FUN.CODCARGO = FCA.CODCARGO",
                    "AND EPI.CODFUNCAO = FUN.CODFUNCAO", queExisteFuncaoEPISql, true);
            com.meldaria.util.StringUtils.replaceString("AND EPI.CODFUNCAO = FCA.CODFUNCAO", "", queExisteFuncaoEPISql,
                    true);
            queExisteFuncaoEPI.setNamedParameter("CODEMP", params.codEmp);
            queExisteFuncaoEPI.setNamedParameter("CODPROD", params.codProd);
            queExisteFuncaoEPI.setNamedParameter("CODFUNC", params.codFunc);
            // Runs before queDadosEPI, so a missing function link is reported before a missing
            // cost-center link.
            ResultSet rs = queExisteFuncaoEPI.executeQuery();
            if (!rs.next()) {
                StringBuffer msg = new StringBuffer();
                msg.append("E.P.I: ");
                msg.append(params.codProd);
                msg.append(I18nServerSideBundle.getString("naoCadParaFncFunc", ComercialUtils.class));
                msg.append(params.codFunc);
                msg.append(". ");
                // The extra notice is appended only outside confirmation. Both failures use
                // CORE_E02703.
                if (!params.confirmando) {
                    msg.append(I18nServerSideBundle.getString("altReqNaoEfet", ComercialUtils.class));
                }
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02703",
                        new IllegalStateException(msg.toString()));
            }
            queDadosEPI.setNamedParameter("CODEMP", params.codEmp);
            queDadosEPI.setNamedParameter("CODPROD", params.codProd);
            queDadosEPI.setNamedParameter("CODFUNC", params.codFunc);
            queDadosEPI.setNamedParameter("CODCENCUS", params.codCenCus);
            rs = queDadosEPI.executeQuery();
            if (!rs.next()) {
                StringBuffer msg = new StringBuffer();
                msg.append("E.P.I: ");
                msg.append(params.codProd);
                msg.append(I18nServerSideBundle.getString("naoCadParaCenRes", ComercialUtils.class));
                // The cost center is shown formatted with the configured mask.
                msg.append(MGEUtils.applyMask(MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado"),
                        params.codCenCus));
                msg.append(". ");
                if (!params.confirmando) {
                    msg.append(I18nServerSideBundle.getString("altReqNaoEfet", ComercialUtils.class));
                }
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02703",
                        new IllegalStateException(msg.toString()));
            }
            // Only the first row is read.
            params.diasValidade = rs.getBigDecimal("DIASVALIDADE");
            params.exigeDevolucao = "S".equals(rs.getString("EXIGEDEVOLUCAO"));
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Checks that the note still exists and that its status matches the loaded value object.
     */
    public static void validarNotaConfirmada(BigDecimal nuNota) throws Exception {
        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            StringBuffer buf = new StringBuffer("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?");
            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
            ps.setBigDecimal(1, notaVO.getNUNOTA());
            ResultSet rs = ps.executeQuery();
            // No TGFCAB row for this NUNOTA throws CORE_E02704.
            if (!rs.next()) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02704",
                        new IllegalStateException(I18nServerSideBundle.getString("notaNaoEnc", ComercialUtils.class)));
            }
            String statusNota = rs.getString(1);
            // Throws CORE_E02705 when the status stored in TGFCAB differs from the one on notaVO.
            if (!statusNota.equals(notaVO.getSTATUSNOTA())) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02705", new IllegalStateException(
                        I18nServerSideBundle.getString("notaConfEnqDig", ComercialUtils.class)));
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Validation of the note's own installments, without simulation data.
     */
    public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao,
            Collection mensagens, BigDecimal usuarioLogado) throws Exception {
        validarPrazo(cabVO, ehNotaComplemento, solicitacoesLiberacao, mensagens, usuarioLogado, null, null);
    }

    /**
     * Checks average, partner and maximum terms for V,P,L movements, and the minimum term for C,O
     * during confirmation. Each violation adds a pending request to solicitacoesLiberacao and a
     * message to mensagens, and requests no longer violated are deleted. When dadosParcelas is
     * non-null, codTipVenda supplies the negotiation type.
     */
    public static void validarPrazo(DynamicVO cabVO, boolean ehNotaComplemento, Collection solicitacoesLiberacao,
            Collection mensagens, BigDecimal usuarioLogado, Collection<DadosParcela> dadosParcelas,
            BigDecimal codTipVenda) throws Exception {
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        // Complement notes are not term-checked while confirming.
        if (confirmando && ehNotaComplemento) {
            return;
        }
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if (confirmando) {
            int topImpressoraFiscal = com.meldaria.util.BigDecimalUtil
                    .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
                    .intValue();
            // getValueOrZero turns a missing parameter into 0, and the CODTIPOPER != 0 guard keeps
            // notes with operation type 0 from matching it. Only a confirmation for the configured
            // fiscal-coupon type skips the checks.
            if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
                return;
            }
        }
        // Set only after the early returns, so skipped notes are never marked. It is already set
        // if a later check throws.
        JapeSession.putProperty("CabecalhoNota.prazo.ja.validado", true);
        int limite = 0;
        int total = 0;
        // In simulation mode any limit violation throws CORE_E02706 instead of raising a release
        // request, and existing requests are never deleted.
        boolean isSimulacaoPagamento = (dadosParcelas != null);
        // Substring test, so "V", "P" and "L" pass. A null TIPMOV throws NullPointerException.
        if ("V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            DynamicVO tipoNegociacaoVO = null;
            if (isSimulacaoPagamento) {
                tipoNegociacaoVO = getTipoNegociacao(codTipVenda);
            } else {
                // A transient VO must be populated before the TipoNegociacao relation can be read
                // from it.
                if ((Boolean) cabVO.getProperty("_$transient_vo_")) {
                    dao.populateDeattachedValueObject(cabVO, null, true);
                }
                tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            }
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            // The average term is computed only when some average limit applies; otherwise total
            // stays 0.
            if ((tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && (parceiroVO.getProperty("PRAZOPAG") != null))
                    || (tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)) {
                total = isSimulacaoPagamento ? prazoMedio(cabVO, dadosParcelas) : prazoMedio(cabVO, dwfEntityFacade);
                // The partner-limit request is raised only while confirming. Outside confirmation
                // nothing is raised and the existing event-7 request is left in place.
                if (tipoNegociacaoVO.asBoolean("VALPRAZOCLIENTE") && total > parceiroVO.asInt("PRAZOPAG")) {
                    String msg = I18nServerSideBundle.getString("prazoMedioMaiorPermitidoCadParc",
                            ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    if (confirmando) {
                        limite = parceiroVO.asInt("PRAZOPAG");
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB",
                                7, BigDecimalUtil.ZERO_VALUE, "Prz", BigDecimal.valueOf(limite),
                                BigDecimalUtil.ZERO_VALUE, BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE,
                                codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                        if (liberacao.isPendente()) {
                            solicitacoesLiberacao.add(liberacao);
                            mensagens.add(msg);
                        }
                    }
                } else if (!isSimulacaoPagamento) {
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                }
                // Unlike the partner check, this request is raised whether or not the note is
                // being confirmed.
                if ((tipoNegociacaoVO.asInt("PRAZOMEDMAX") != 0)
                        && (total > tipoNegociacaoVO.asInt("PRAZOMEDMAX"))) {
                    String msg = I18nServerSideBundle.getString("prazoMedioMaiorPermitidoCadTipNeg",
                            ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    limite = tipoNegociacaoVO.asInt("PRAZOMEDMAX");
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }

                    LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 5,
                            BigDecimalUtil.ZERO_VALUE, "PrzMed", BigDecimal.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
                            BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
                    liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    if (liberacao.isPendente()) {
                        solicitacoesLiberacao.add(liberacao);
                        mensagens.add(msg);
                    }
                } else if (!isSimulacaoPagamento) {
                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                }
            } else if (!isSimulacaoPagamento) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(7, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(5, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
            // Stays true unless an event-6 request was built. The old request is therefore deleted
            // when PRAZOMAX is 0 or the limit is respected.
            boolean apagar = true;
            if (tipoNegociacaoVO.asInt("PRAZOMAX") != 0) {
                limite = tipoNegociacaoVO.asInt("PRAZOMAX");
                total = isSimulacaoPagamento ? prazoMaxMin(cabVO, dadosParcelas, 0) : prazoMaxMin(cabVO, dwfEntityFacade, 0);
                if (total > limite) {
                    String msg = I18nServerSideBundle.getString("prazoVctoMaiorMaxPermTipNeg", ComercialUtils.class);
                    if (isSimulacaoPagamento) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02706", new Exception(msg));
                    }
                    apagar = false;
                    BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                    if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                            && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                        codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                    }

                    LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 6,
                            BigDecimalUtil.ZERO_VALUE, "PrzMax", BigDecimal.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
                            BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);
                    liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                    liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                    LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    if (liberacao.isPendente()) {
                        solicitacoesLiberacao.add(liberacao);
                        mensagens.add(msg);
                    }
                }
            }
            if (!isSimulacaoPagamento && apagar) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(6, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        } else if (("C,O".indexOf(cabVO.asString("TIPMOV")) != -1) && confirmando) {
            EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
            DynamicVO tipoNegociacaoVO = null;
            // Populated unconditionally here, unlike the V,P,L branch, which does so only for
            // transient VOs.
            dao.populateDeattachedValueObject(cabVO, null, true);
            tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
            boolean apagar = true;
            if (tipoNegociacaoVO.asInt("PRAZOMIN") != 0) {
                limite = tipoNegociacaoVO.asInt("PRAZOMIN");
                total = prazoMaxMin(cabVO, dwfEntityFacade, 1);
                // A total of 0 is never treated as below the minimum.
                if ((total > 0) && (total < limite)) {
                    boolean usaLiberacaoLimite = (Boolean) MGECoreParameter
                            .getParameter("com.usa.liberacao.limite");
                    String msg = null;
                    LiberacaoSolicitada liberacao = null;
                    if (usaLiberacaoLimite) {
                        msg = I18nServerSideBundle.getString("prazoVctoMenorMinPermTipNeg", ComercialUtils.class);
                        BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
                        if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
                                && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
                            codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
                        }

                        liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 4,
                                BigDecimalUtil.ZERO_VALUE,
                                "Prazo m\u00c3\u00adnimo do tipo de negocia\u00c3\u00a7\u00c3\u00a3o",
                                BigDecimal.valueOf(limite), BigDecimal.valueOf(total), BigDecimalUtil.ZERO_VALUE,
                                BigDecimalUtil.ZERO_VALUE, codRequisit);
                        liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);
                    } else {
                        msg = I18nServerSideBundle.getString("prazoVctoMenorMinInfTipNeg", ComercialUtils.class);
                    }
                    // In both branches the existing event-4 request is kept. Without limit
                    // releases the message is always added and no request is queued.
                    apagar = false;
                    // With limit releases, only a still-pending request and its message are
                    // reported.
                    if (!usaLiberacaoLimite || ((liberacao != null) && liberacao.isPendente())) {
                        if (usaLiberacaoLimite) {
                            solicitacoesLiberacao.add(liberacao);
                        }
                        mensagens.add(msg);
                    }
                }
            }
            if (apagar) {
                LiberacaoAlcadaHelper.apagaSolicitacoEvento(4, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
            }
        }
    }
}
