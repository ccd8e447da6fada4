package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import org.jdom.Element;

/**
 * Runs before a financial title is inserted. It fills defaults, normalizes values and validates
 * the title. Any exception thrown here aborts the insert.
 */
public class FinanceiroListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        ComplianceRegistrosHelper.isAmbBloq();

        ajustaHistoricoVazio(event);

        DynamicVO vo = (DynamicVO) event.getVo();

        log(vo, "FinanceiroListener.beforeInsert.inicio: " + vo.asTimestamp("DTVENC"));

        RegistroBaseHelper.validaRegistroCarencia();

        ApplicationProfileManager.getInstance().validaLicencaEmpresa(
                    vo.asBigDecimal("CODEMP"), event.getJdbcWrapper());

        // The flags are read once here. The parameter casts expect the parameters to be set.
        boolean ehCentral = (Boolean) JapeSessionContext
                .getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
        boolean renegociacao = (Boolean) JapeSession.getProperty(
                "mov.financeiro.renegociacao", Boolean.FALSE);
        boolean ehBaixaAgrupada = JapeSession.getProperties().containsKey(
                "processando.baixa.agrupada");
        boolean ehEdi = (Boolean) JapeSessionContext.getProperty(
                "br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE);
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty(
                "mov.financeiro.edicao", "false")).equals("true");
        boolean utilizaMGECivil = ((Boolean) MGECoreParameter.getParameter(
                "fin.utiliza.sankhyacivil")).booleanValue();
        boolean ehCompensacao = (Boolean) JapeSession.getProperty(
                "br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE);
        boolean baixando = (Boolean) JapeSessionContext.getProperty(
                "mov.financeiro.baixando", Boolean.FALSE);
        boolean permiteDuplicarFin = (Boolean) MGECoreParameter
                .getParameter("mge.fin.permite.duplicar.financeiro");
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(
                "br.com.meldaria.mgefin.rotina.recebimento.com.cartao", false);
        boolean usaParcAdmFin = ((Boolean) MGECoreParameter.getParameter(
                "fin.usa.parceiro.adm.tef")).booleanValue();

        if (ehMovFinEdicao) {
            boolean paramVerTitRenegociados = MGECoreParameter
                    .getParameterAsBoolean("mgefin.visualizar.titulos.renegociados");
            if (paramVerTitRenegociados) {
                // This check applies only in the edit screen with the parameter on. A null RECDESP
                // passes, and only an explicit zero is rejected.
                if ((vo.asBigDecimal("RECDESP") != null)
                        && (vo.asInt("RECDESP") == 0)) {
                    throw (Exception) SKError
                            .registry(
                                    TSLevel.ERROR,
                                    "CORE_E02390",
                                    new Exception(
                                    "Não é possível inserir um título com  RECDESP igual a zero."));
                }
            }
        }

        validaTipoCheque(vo);

        // When both the CMC7 account and the bank are present, the account is cut at that bank's
        // position and left-padded to 10 digits. For example, 12345 becomes 0000012345.
        String conta = StringUtils.getNullAsEmpty(vo.asString("CONTA_CMC7"));
        BigDecimal codBanco = vo.asBigDecimal("CODBCO_CMC7");
        if ((!"".equals(conta)) && (codBanco != null)) {
            vo.setProperty("CONTA_CMC7", StringUtils.stringZero(
                    FinanceiroUtils.getStrConta(conta,
                            FinanceiroUtils.getPosCtaCmc7(codBanco)), 10));
        }

        if (vo.asString("ORIGEM") == null) {
            vo.setProperty("ORIGEM", "F");
        }
        
        // IDUNICO is never carried into a new row, including a copy.
        vo.setProperty("IDUNICO", null);

        boolean isCopyingRecord = JapeSession
                .getPropertyAsBoolean("is.copying.record", false);
        // The billing rule is dropped from a copy. This happens before the PERDUPLFIN check, which
        // can still reject the copy.
        if (isCopyingRecord) {
            vo.setProperty("CODREGUA", null);
        }

        if ((isCopyingRecord) && (!permiteDuplicarFin)) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02391",
                    new MGEModelException(
                    "A duplicação do título não é permitida pelo parâmetro PERDUPLFIN."));
        }

        // Titles with DESDOBDUPL equal to ZZ can never be duplicated.
        if ((isCopyingRecord) && ("ZZ".equals(vo.asString("DESDOBDUPL")))) {
            throw (MGEModelException) SKError
                    .registry(
                            TSLevel.ERROR,
                            "CORE_E02392",
                            new MGEModelException(
                            I18nServerSideBundle
                            .getString("msgAdiantamentoEmprestimoNaoDuplicado",
                            FinanceiroListener.class)));
        }

        boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean(
                "BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);

        // A duplicate is forced to ORIGEM F before the tax check below, so it follows the F branch
        // of that condition.
        boolean isTituloDuplicado = isTituloDuplicado();
        if (isTituloDuplicado) {
            vo.setProperty("ORIGEM", "F");
        }

        // Taxes are computed here, before a duplicate's settlement fields are cleared below.
        // Non-provision titles with ORIGEM F get them only when devoCalcularOutrosImpostos allows
        // it. Titles with ORIGEM E always get them, unless a partial settlement has already
        // calculated them.
        if (((!vo.asBoolean("PROVISAO")) && ("F".equals(vo.asString("ORIGEM"))) && (devoCalcularOutrosImpostos()))
                || (("E".equals(vo.asString("ORIGEM"))) && (!baixandoParcialComOutrosImpostosJaCalculados))) {
            OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(
                    (FinanceiroVO) vo.wrapInterface(FinanceiroVO.class));
            Collection impostos = impHelpper.calcularOutrosImpostos();

            vo.setProperty("ImpostoFinanceiro", impostos);
        }

        // A duplicate starts as an open title. Settlement data, links to notes, renegotiation,
        // compensation, cheques and PIX, and the embedded or negotiated interest and fines are all
        // reset.
        if (isTituloDuplicado) {
            vo.setProperty("DHMOV", new Timestamp(new Date().getTime()));
            vo.setProperty("DHBAIXA", null);

            vo.setProperty("VLRBAIXA", null);
            vo.setProperty("CODUSUBAIXA", null);

            vo.setProperty("CODTIPOPERBAIXA", null);
            vo.setProperty("DHTIPOPERBAIXA", null);

            vo.setProperty("CODEMPBAIXA", null);
            vo.setProperty("NUBCO", null);
            vo.setProperty("NUNOTA", null);
            vo.setProperty("NURENEG", null);
            vo.setProperty("NUCOMPENS", null);
            vo.setProperty("NUDEV", null);
            vo.setProperty("RECEBCARTAO", null);
            vo.setProperty("ABATIMENTO", null);
            vo.setProperty("ABATIMENTOCAN", null);
            vo.setProperty("NUCHQ", null);
            vo.setProperty("NUANTBANC", null);

            vo.setProperty("EMVPIX", null);

            // The exchange variation is kept when the civil module parameter is on.
            if (!utilizaMGECivil) {
                vo.setProperty("VLRVARCAMBIAL", BigDecimalUtil.ZERO_VALUE);
            }
            vo.setProperty("VLRJUROEMBUT", BigDecimalUtil.ZERO_VALUE);

            vo.setProperty("VLRMULTAEMBUT", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRMULTANEGOC", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRJURONEGOC", BigDecimalUtil.ZERO_VALUE);

            vo.setProperty("VLRMULTALIB", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("VLRJUROLIB", BigDecimalUtil.ZERO_VALUE);
            vo.setProperty("DTBAIXAPREV", null);
            vo.setProperty("AUTORIZADO", "N");
            vo.setProperty("VLRCHEQUE", null);
            vo.setProperty("TPAGNFCE", null);

            vo.setProperty("NUMDUPL", null);

            // NOSSONUM is cleared only when it still equals the source title's number. A different
            // number typed for the copy is kept.
            String nossoNum = StringUtils.getNullAsEmpty(JapeSession.getPropertyAsString("Financeiro.old.NOSSONUM"));
            if(nossoNum.equals(vo.asString("NOSSONUM"))) {
                vo.setProperty("NOSSONUM", null);
            }

            if ("true".equals((String) JapeSession
                    .getProperty("Financeiro.duplicar.rateio"))) {
                vo.setProperty("RATEADO", "S");
            } else {
                vo.setProperty("RATEADO", "N");
            }

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Duplication needs the source NUFIN in the session as a numeric string. The source
            // title is read to compare its TOP.
            BigDecimal baseNuFin = new BigDecimal(
                    (String) JapeSession.getProperty("Financeiro.old.NUFIN"));
            DynamicVO baseFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", baseNuFin);
            // Clearing DHTIPOPER when the TOP changed, or in the edit screen, makes the block
            // further down look up the TOP version again for DTNEG.
            if ((baseFinVO.asInt("CODTIPOPER") != vo.asInt("CODTIPOPER"))
                    || (ehMovFinEdicao)) {
                vo.setProperty("DHTIPOPER", null);
            }

            if ((vo.getProperty("CODCTABCOINT") != null) && (vo.getProperty("MONIOCOREM") != null)) {
                BigDecimal contaMonitorada = NativeSql.getBigDecimal(
                        "COUNT(1)", "TGFCRAF", "CODCTABCOINT=?", new Object[]{
                                    vo.asBigDecimal("CODCTABCOINT")
                                });

                // MONIOCOREM becomes S only when the bank account has rows in TGFCRAF and RECDESP
                // is positive. Otherwise it becomes null.
                vo.setProperty("MONIOCOREM",
                        (contaMonitorada.intValue() > 0)
                                && (vo.asInt("RECDESP") > 0) ? "S" : null);
            }
        }

        // A nonzero settlement TOP that the finder cannot return is treated as not allowed for the
        // logged user. The DHALTER of the first row found is stored.
        if (vo.asLong("CODTIPOPERBAIXA") != 0L) { // Fazendo as validações de restrição de exceção
            Collection e = EntityFacadeFactory.getDWFFacade()
                    .findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{vo.asBigDecimal("CODTIPOPERBAIXA")}));
            // Verificando se a TOP está liberada.
            if (e.isEmpty()) {
                throw (IllegalStateException) SKError
                        .registry(
                                TSLevel.ERROR,
                                "CORE_E02393",
                                new IllegalStateException(
                                "Usuário logado não pode usar a TOP ( "
                                + vo.asLong("CODTIPOPERBAIXA")
                                + " ). Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação."));
            }
            DynamicVO topVO = (DynamicVO) e.iterator().next();
            vo.setProperty("DHTIPOPERBAIXA", topVO.asTimestamp("DHALTER"));
        }

        // DHTIPOPER stores the TOP version in force at DTNEG. If no version exists for that date,
        // the insert fails.
        if ((vo.getProperty("CODTIPOPER") != null)
                && (vo.getProperty("DHTIPOPER") == null)) {
            Timestamp dhAlterTop = getDHAlterTipoOperacao(vo.asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event.getJdbcWrapper());
            if (dhAlterTop == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02394",
                        new Exception("Tipo de operação '"
                        + vo.getProperty("CODTIPOPER")
                        + "' não encontrada para a data "
                        + vo.asTimestamp("DTNEG")));
            }
            vo.setProperty("DHTIPOPER", dhAlterTop);
        }

        // DHMOV defaults to the current time when not given.
        if (vo.asTimestamp("DHMOV") == null) {
            vo.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
        }

        // A zero value passes, and only a negative one is rejected.
        if (vo.asDouble("VLRDESDOB") < 0.0D) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02395",
                    new IllegalArgumentException(
                    "Erro interno: O valor do desdobramento não pode ser negativo."));
        }

        if (vo.getProperty("DTVENC") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02396",
                    new Exception("A data de vencimento deve ser informada."));
        }

        // The due date is stored without a time part. The log line at the start shows it as
        // received.
        vo.setProperty("DTVENC", TimeUtils.clearTime(vo.asTimestamp("DTVENC")));

        setValorDesdobramento(vo, baixando, null);

        if(!ehCentral && precisaValidarGrupoLimiteCredito(vo,null)) {
            validarGrupoLimeteDeCredito(vo, event.getJdbcWrapper());
        }

        // DTENTSAI defaults to DTNEG only outside the edit screen. In the edit screen it is
        // validated instead.
        if (ehMovFinEdicao) {
            validaDataEntradaSaida(vo);
        } else if (vo.getProperty("DTENTSAI") == null) {
            vo.setProperty("DTENTSAI", vo.getProperty("DTNEG"));
        }

        // Restriction and goal checks are skipped for the commercial central, for EDI, and for
        // card receipts with ORIGEM E.
        if ((!ehCentral) && (!ehEdi) && ((!ehRecebimentoComCartao) || (!"E".equals(vo.asString("ORIGEM"))))) {
            BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext
                    .getRequiredProperty("usuario_logado");

            if (vo.asString("ORIGEM") == null) {
                vo.setProperty("ORIGEM", "F");
            }

            if (vo.asInt("CODTIPOPER") != 0) {
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo,
                        usuarioLogado, (renegociacao) || (baixando)
                                || (ehCompensacao));
            }

            if (vo.asInt("CODTIPOPERBAIXA") != 0) {
                RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(vo
                        .asBigDecimal("CODTIPOPER"), vo
                        .asBigDecimal("CODTIPOPERBAIXA"));

                RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa(vo,
                        usuarioLogado);
            }

            // Goal checks run only when not settling. Pending releases are sent to the client as
            // an event and do not abort the insert.
            if (!baixando) {
                Collection<LiberacaoSolicitada> libs = new ArrayList();
                libs.addAll(validarMetas(null, vo, event.getJdbcWrapper()));

                if (!libs.isEmpty()) {
                    ServiceContext
                            .getCurrent()
                            .addClientEvent(
                            "br.com.meldaria.mgefin.financeiro.LibLimite",
                            LiberacaoAlcadaHelper
                            .buildXMLLiberacoesPendentes(libs));
                }
            }
        }

        // DTVENCINIC keeps the first due date. It is copied after the time part is cleared.
        if (vo.getProperty("DTVENCINIC") == null) {
            vo.setProperty("DTVENCINIC", vo.getProperty("DTVENC"));
        }

        validarContaExclusivaEmpresa(vo);

        // In the edit screen, a manual title's TOP must have TIPMOV I. It is looked up by code
        // plus the DHTIPOPER resolved above.
        if ((ehMovFinEdicao)
                && (vo.asInt("CODTIPOPER") != 0)
                && ((vo.asString("ORIGEM") == null) || ("F".equals(vo
                .asString("ORIGEM"))))) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                    .findEntityByPrimaryKeyAsVO("TipoOperacao",
                    new Object[]{vo.asBigDecimal("CODTIPOPER"),
                        vo.asTimestamp("DHTIPOPER")});
            if (!"I".equals(topVO.asString("TIPMOV"))) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02397",
                        new IllegalStateException(
                        "A TOP deve ser do tipo Financeiro!"));
            }
            validaNumero(vo, topVO, event.getJdbcWrapper());
        }

        BigDecimal nuNota = vo.asBigDecimal("NUNOTA");

        // The vehicle and NFSe number always come from the note header, replacing any values on
        // the title.
        if (nuNota != null) {
            DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            vo.setProperty("CODVEICULO", cabVO.asBigDecimal("CODVEICULO"));
            vo.setProperty("NUMNFSE", cabVO.asString("NUMNFSE"));
        }        

        if (!ehCompensacao) {
            validaCentroResultado(vo);
            validaNatureza(vo);
        }

        validaChaveCte(vo, true, event.getJdbcWrapper());

        validaContato(vo);

        if ((!baixando) && (!ehCompensacao) && (!ehBaixaAgrupada)) {
            BigDecimal cartaoDescAnt = vo
                    .asBigDecimalOrZero("CARTAODESC");
            FinanceiroUtils.calculaTaxaTipoNegociacao(vo);
            // If the rate calculation leaves CARTAODESC at zero, a positive value the title
            // already had is restored.
            if ((vo.asBigDecimalOrZero("CARTAODESC").compareTo(BigDecimal.ZERO) == 0)
                    && (cartaoDescAnt.compareTo(BigDecimal.ZERO) > 0)) {
                vo.setProperty("CARTAODESC", cartaoDescAnt);
            }
        }

        validarCidadeInicioFimCTe(event.getJdbcWrapper(), vo);

        validarDadosObra(vo);

        if (MGECoreParameter
                .getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais")) {
            // With the parameter on, an inactive seller is replaced by zero.
            if (BigDecimal.ZERO.compareTo(vo.asBigDecimalOrZero("CODVEND")) != 0) {
                DynamicVO vendedorVO = (DynamicVO) EntityFacadeFactory
                        .getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor",
                        new Object[]{vo.asBigDecimalOrZero("CODVEND")});
                if ("N".equals(vendedorVO.asString("ATIVO"))) {
                    vo.setProperty("CODVEND", BigDecimal.ZERO);
                }
            }
        }

        boolean ehParcelamento = (Boolean) JapeSession.getProperty(
                "mov.financeiro.parcelamento", Boolean.FALSE);
        // Installment generation always requires a new authorization.
        if (ehParcelamento) {
            vo.setProperty("AUTORIZADO", "N");
        }

        // For card receipts with the TEF administrator parameter on, the partner becomes the title
        // type's CODPARCTEF. A zero or missing value leaves the partner unchanged.
        if ((ehRecebimentoComCartao) && (usaParcAdmFin) && (vo.asBigDecimal("CODTIPTIT") != null)) {
            BigDecimal codParcTef = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[]{vo.asBigDecimal("CODTIPTIT")}));

            if (codParcTef.compareTo(BigDecimal.ZERO) > 0) {
                vo.setProperty("CODPARC", codParcTef);
            }
        }

        if (vo.containsProperty("DTREFERENCIA")) {
            Timestamp dtRef = vo.asTimestamp("DTREFERENCIA");
            boolean paramPermEdicaoDtRef = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.edicao.periodo.ref");
            // The reference date is moved to the first day of its month unless the parameter
            // allows editing it. For example, the 17th becomes the 1st of the same month.
            if ((dtRef != null) && (!paramPermEdicaoDtRef)) {
                vo.setProperty("DTREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }

        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
        DynamicVO contaApi = null;
        if (vo.getProperty("CODCTABCOINT") != null) {
            try {
                // Certification rules are switched off only for the account lookup. The finally
                // block sets the flag back to FALSE even if the lookup fails, not to any earlier
                // value.
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
                contaApi = contaDAO.findOne("CODCTABCOINT  = ?", new Object[]{vo.getProperty("CODCTABCOINT")});
            } finally {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE);
            }

            // On renegotiation with a bank account, the PIX code and print time are cleared so
            // they are not reused.
            if (renegociacao) {
                vo.setProperty("EMVPIX", null);
                vo.setProperty("DH_IMPRESSAO", null);
            }
        }

        log(vo, "FinanceiroListener.beforeInsert.fim: " + vo.asTimestamp("DTVENC"));
        tratarTipoTituloF525(vo);
    }

    private void validaTipoCheque(DynamicVO vo) {
        if ((StringUtils.isEmpty(vo.asString("TIPMARCCHEQ")))
                || ((vo.asInt("RECDESP") == 1)
                && (!"B".equals(vo.asString("TIPMARCCHEQ")))
                && (!"I".equals(vo.asString("TIPMARCCHEQ"))))) {
            vo.setProperty("TIPMARCCHEQ", "I");
        }
    }

    /**
     * All messages go into one text node using the collection's toString. For example, a and b
     * give "[a, b]", and an empty collection gives "[]".
     */
    public static Element buildXMLMensagemMetas(Collection<String> mensagens)
            throws Exception {
        Element msgMetas = new Element("mensagensMeta");
        msgMetas.addContent(mensagens.toString());
        return msgMetas;
    }
}
