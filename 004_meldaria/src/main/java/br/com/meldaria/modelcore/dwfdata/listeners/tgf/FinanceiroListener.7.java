package br.com.meldaria.modelcore.dwfdata.listeners.tgf;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.CompromissoHelper;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.CalculoPisCofins;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.DesdobDuplicata;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Validates updates to financial titles before they are saved. The session flags set by the
 * calling routine decide which rules apply. Derived fields are also rewritten on the new VO here.
 */
public class FinanceiroListener extends PersistenceEventAdapter {

    /**
     * Holds the stored ICMS base and value so they stay available in the session after the update.
     */
    public class IcmsFrete {
        private BigDecimal icmsFrete;
        private BigDecimal baseIcmsFrete;

        public IcmsFrete(BigDecimal baseIcmsFrete, BigDecimal icmsFrete) {
            this.icmsFrete = icmsFrete;
            this.baseIcmsFrete = baseIcmsFrete;
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // These checks run before the ignore-validation return. They apply to every caller and can
        // abort the update.
        ComplianceRegistrosHelper.isAmbBloq();
        log((DynamicVO) event.getVo(), "FinanceiroListener.beforeUpdate.inicio: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        ajustaHistoricoVazio(event);
        DynamicVO newVO = (DynamicVO) event.getVo();
        RegistroBaseHelper.validaRegistroCarencia();
        ApplicationProfileManager.getInstance().validaLicencaEmpresa(newVO
                .asBigDecimal("CODEMP"), event.getJdbcWrapper());
        tratarAbatimento(event);
        // When "mov.financeiro.ignoraValidacao" is true, the method returns here. Only the checks
        // and adjustments above still run: environment, registration and license checks, history
        // adjustment and abatement. The field locks, cash movement recording and due date
        // normalisation below are all skipped.
        boolean ignoreValidation = ((Boolean) JapeSessionContext.getProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE)).booleanValue();
        Boolean isFromPdvWeb = Boolean.valueOf(JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false));
        if (ignoreValidation) {
            return;
        }
        DynamicVO oldVO = (DynamicVO) event.getOldVO();
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing("NUMOCORRENCIAS")) {
            validaNumOcorrencias(newVO, oldVO);
        }

        // Settled means the stored row (old VO) already has DHBAIXA. A settlement written in this
        // same update does not count, so the settled-title locks below do not apply to it.
        boolean tituloBaixado = (oldVO.asTimestamp("DHBAIXA") != null);
        boolean proibeAltParcFinEstoque = ((Boolean) MGECoreParameter.getParameter("fin.proibe.alteracao.parceiro.fin.nota")).booleanValue();
        boolean ehCentral = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE)).booleanValue();
        boolean baixando = ((Boolean) JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE)).booleanValue();
        boolean renegociacao = ((Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE)).booleanValue();
        boolean ehEstorno = ((Boolean) JapeSession.getProperty("mov.financeiro.estornando", Boolean.FALSE)).booleanValue();
        boolean ehTransferenciaTitulos = ((Boolean) JapeSession.getProperty("mov.financeiro.transferencia.titulos", Boolean.FALSE)).booleanValue();
        boolean carregandoBaixaAutomatica = ((Boolean) JapeSessionContext.getProperty("carregando.baixa.automatica", Boolean.FALSE)).booleanValue();
        boolean validarAlteracaoCampos = ((Boolean) JapeSession.getProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.TRUE)).booleanValue();
        boolean ehEdi = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mge.intercambio.eletronico.dados", Boolean.FALSE)).booleanValue();
        boolean ehMovFinEdicao = ((String) JapeSession.getProperty("mov.financeiro.edicao", "false")).equals("true");
        boolean ehParcelamento = ((Boolean) JapeSession.getProperty("mov.financeiro.parcelamento", Boolean.FALSE)).booleanValue();
        boolean utilizaMGECivil = ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue();
        boolean ehDevolucaoCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.devolucao.cheques", Boolean.FALSE);
        boolean ehExcLibOrc = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.excluir.lib.neg.orcamentarias", Boolean.FALSE);
        boolean ehRecalculoJurosMulta = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.recalculo.juros.multa", Boolean.FALSE);
        boolean ehCompensacao = ((Boolean) JapeSession.getProperty("br.com.meldaria.fin.CompensacaoFinanceira", Boolean.FALSE)).booleanValue();
        boolean ehImpressaoBoleto = ((Boolean) JapeSession.getProperty("br.com.meldaria.mgecore.impressao.boletos", Boolean.FALSE)).booleanValue();
        boolean ignorarParametroAlteraFin = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.FALSE);
        boolean ehBaixaDespesaComCheque = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.model.services.baixa.despesa.com.cheque", Boolean.FALSE);
        boolean ehCompensacaoDevolucaoCreditoDebito = JapeSession.getPropertyAsBoolean("br.com.meldaria.compensacao.devolucao.credito.debito", Boolean.FALSE.booleanValue());
        boolean ehDocumentoComplementarConferencia = JapeSession.getPropertyAsBoolean("br.com.meldaria.documento.complementar.fila.conferencia", Boolean.FALSE.booleanValue());
        boolean ehArredondamentoFinanceiro = JapeSession.getPropertyAsBoolean("br.com.meldaria.mge.arredondamento.financeiro", Boolean.FALSE.booleanValue());
        boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", Boolean.FALSE.booleanValue());
        boolean alteraTopTituloBaixado = ((Boolean) MGECoreParameter.getParameter("permite.troca.top.mov.financeiro.baixado")).booleanValue();
        boolean ehGeracaoNumRemessa = JapeSession.getPropertyAsBoolean("mov.financeiro.remessa", Boolean.FALSE);
        boolean chamadoPeloAdiantamento = ((Boolean) JapeSession.getProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.FALSE)).booleanValue();
        boolean usaParcAdmFin = ((Boolean) MGECoreParameter.getParameter("fin.usa.parceiro.adm.tef")).booleanValue();
        boolean chamadoPelaMovFinanceira = JapeSession.getPropertyAsBoolean("br.com.mgefin.oriundo.da.mov.financeira", Boolean.FALSE);
        boolean permiteAlterarAdEmp = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgefin.permite.alterar.adiant.emprest");
        boolean solicitacaoAlteracaoFinanceira = JapeSession.getPropertyAsBoolean("solicitacao.alteracao.titulo.financeiro", Boolean.FALSE);
        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
        DynamicVO oldConta = null;
        DynamicVO newConta = null;
        // The old account is looked up only when the row had one. Otherwise oldConta and newConta
        // stay null, and the clearing and Pix rules that use them do not fire.
        if (modifingFields.getOldValue("CODCTABCOINT") != null) {
            try {
                // The old account is read with certification rules suspended. The finally resets
                // the flag to FALSE rather than to its prior value, and does so even when the
                // lookup throws.
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.TRUE);
                oldConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getOldValue("CODCTABCOINT")});
            } finally {
                JapeSession.putProperty(CentralCertificacaoUtils.IGNORAR_REGRAS, Boolean.FALSE);
            }
            if (modifingFields.isModifing("CODCTABCOINT") && modifingFields.getNewValue("CODCTABCOINT") != null) {
                newConta = contaDAO.findOne("CODCTABCOINT  = ?", new Object[] {modifingFields.getNewValue("CODCTABCOINT")});
                // An account counts as bank-API only when it exists, has IDAPIBANCO and has
                // STATUSAPI "S".
                Boolean isNewContaApi = Boolean.valueOf(!(newConta == null || newConta.asBigDecimal("IDAPIBANCO") == null || !"S".equals(newConta.asString("STATUSAPI"))));
                Boolean isOldContaApi = Boolean.valueOf(!(oldConta == null || oldConta.asBigDecimal("IDAPIBANCO") == null || !"S".equals(oldConta.asString("STATUSAPI"))));
                // Moving from a non-API account to an API account clears the digitable line,
                // barcode, our-number and Pix payload. Only the switch in that direction clears
                // them.
                if (!isOldContaApi.booleanValue() && isNewContaApi.booleanValue()) {
                    newVO.setProperty("LINHADIGITAVEL", null);
                    newVO.setProperty("CODIGOBARRA", null);
                    newVO.setProperty("NOSSONUM", null);
                    newVO.setProperty("EMVPIX", null);
                }
            }
        }
        // A change request that moves a bank-API boleto to another account, or changes NOSSONUM,
        // needs the client's confirmation before it can be saved.
        if (solicitacaoAlteracaoFinanceira && modifingFields.getOldValue("CODCTABCOINT") != null && oldVO
                .asString("NOSSONUM") != null && oldConta.asBigDecimal("IDAPIBANCO") != null && "S".equals(oldConta
                .asString("STATUSAPI")) && (modifingFields.isModifing("CODCTABCOINT") || modifingFields.isModifing("NOSSONUM"))) {
            ServiceContext ctx = ServiceContext.getCurrent();
            boolean isRegistred = ctx != null && ctx.clientEventIsRegistered("br.com.meldaria.financeiro.alert.mudanca.titulo");
            Object isConfirm = JapeSession.getProperty("br.com.meldaria.financeiro.alert.mudanca.titulo.confirmacao");
            // With no service context, or no client listener registered for this event, there is
            // no prompt and the boleto data is left as it is.
            if (ctx != null && isRegistred) {
                // With no confirmation in the session, the client event says which of account and
                // our-number changed, and the service is cancelled. The update only goes through
                // on a later call where the confirmation property is set.
                if (isConfirm == null) {
                    Element eventContent = new Element("CAMPOS");
                    eventContent.setAttribute("CONTA", modifingFields.isModifing("CODCTABCOINT") ? "S" : "N");
                    eventContent.setAttribute("NOSSONUMERO", modifingFields.isModifing("NOSSONUM") ? "S" : "N");
                    ctx.addClientEvent("br.com.meldaria.financeiro.alert.mudanca.titulo", eventContent);
                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07108", new ServiceCanceledException());
                }
                // Once confirmed, the boleto data is cleared and a session flag asks for the API
                // boleto to be cancelled.
                newVO.setProperty("LINHADIGITAVEL", null);
                newVO.setProperty("CODIGOBARRA", null);
                newVO.setProperty("NOSSONUM", null);
                newVO.setProperty("EMVPIX", null);
                JapeSession.putProperty("br.com.meldaria.financeiro.cancela.boleto.api.alterar.nossonumeroEconta", Boolean.TRUE);
            }
        }
        // With the parameter on, manual edition of a title whose stored RECDESP is 0 is refused
        // outright.
        if (ehMovFinEdicao &&
                MGECoreParameter.getParameterAsBoolean("mgefin.visualizar.titulos.renegociados") &&
                oldVO.asBigDecimal("RECDESP") != null &&
                oldVO.asInt("RECDESP") == 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02407", new Exception("Não é possível efetuar essa operação com títulos renegociados."));
        }
        // A renegotiated title (NURENEG not 0) keeps its receivable/expense flag, provision and
        // value fixed under manual edition.
        if (ehMovFinEdicao &&
                oldVO.asInt("NURENEG") != 0 &&
                (modifingFields.isModifing("RECDESP") || modifingFields
                        .isModifing("VLRDESDOB") || modifingFields.isModifing("PROVISAO"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02408", new Exception("Títulos Renegociados não podem ter Receita/Despesa ou Provisão ou Valor do Desdobramento alterados."));
        }
        // Fee, approval and origin locks apply only outside automated flows. Settlement, central,
        // renegotiation, reversal, transfer, automatic settlement loading, EDI and budget release
        // deletion all skip this block.
        if (!baixando && !ehCentral && !renegociacao && !ehEstorno &&
                !ehTransferenciaTitulos && !carregandoBaixaAutomatica && !ehEdi &&
                !ehExcLibOrc) {
            if (!tituloBaixado && !ehCompensacao &&
                    modifingFields.isModifing("CODTIPTIT")) {
                FinanceiroUtils.calculaTaxaTipoNegociacao(newVO);
            }
            boolean usaLiberacaoLimites = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
            // Discount, fine and interest forgiveness may each need approval. Pending requests are
            // collected into a single client event, and the update itself is not blocked.
            if (usaLiberacaoLimites) {
                BigDecimal codUsu = getAuthenticationInfo().getUserID();
                Collection<LiberacaoSolicitada> libs = new ArrayList<>();
                if (modifingFields.isModifing("VLRDESC")) {
                    FinanceiroUtils.Liberacao descontoLib = FinanceiroUtils.validarDesconto(newVO, codUsu);
                    if (descontoLib != null &&
                            descontoLib.getLiberacaoSolicitada() != null)
                        libs.add(descontoLib.getLiberacaoSolicitada());
                }
                if (modifingFields.isModifing("VLRMULTALIB")) {
                    FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(newVO, codUsu);
                    if (multaLib != null &&
                            multaLib.getLiberacaoSolicitada() != null)
                        libs.add(multaLib.getLiberacaoSolicitada());
                }
                if (modifingFields.isModifing("VLRJUROLIB")) {
                    FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(newVO, codUsu);
                    if (juroLib != null &&
                            juroLib.getLiberacaoSolicitada() != null)
                        libs.add(juroLib.getLiberacaoSolicitada());
                }
                if (ehMovFinEdicao && "F".equals(newVO.asString("ORIGEM")) &&
                        modifingFields.isModifing("PROVISAO"))
                    CompromissoHelper.validarAlteracaoProvisao(newVO);
                // Goal checks apply only to expense titles (RECDESP -1) of financial origin,
                // outside remittance numbering, and only when a listed field changes.
                if (!ehGeracaoNumRemessa &&
                        "F".equals(newVO.asString("ORIGEM")) &&
                        newVO.asInt("RECDESP") == -1 &&
                        modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,DTNEG,DTVENC,DHMOV,RECDESP,VLRDESDOB,VLRVENDOR"))
                    libs.addAll(validarMetas(modifingFields, newVO, event.getJdbcWrapper()));
                if (!libs.isEmpty())
                    ServiceContext.getCurrent().
                            addClientEvent("br.com.meldaria.mgefin.financeiro.LibLimite", LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs));
            }
            // Stock-origin ("E") and payroll-origin ("P") titles keep their fiscal fields fixed.
            // This lock is lifted when any of these routines drives the update.
            if (!isFromPdvWeb.booleanValue() && !ehRecebimentoComCartao && !ehCentral &&
                    !ehParcelamento && !ehDevolucaoCheque && !ehRecalculoJurosMulta && !ehImpressaoBoleto && !ehBaixaDespesaComCheque && !ignorarParametroAlteraFin && !ehCompensacaoDevolucaoCreditoDebito && !ehDocumentoComplementarConferencia && !ehArredondamentoFinanceiro)
                if ("E".equals(newVO.asString("ORIGEM"))) {
                    boolean proibeAltTitNatCtRes = MGECoreParameter.getParameterAsBoolean("mgefin.proibe.alteracao.tipo.titulo.natureza.centro.resultado");
                    StringBuffer buf = new StringBuffer();
                    buf.append("Nos movimentos originados do estoque não é possível alterar os campos:\n");
                    // CODPARC is locked only when the partner parameter is on. CODTIPTIT, CODNAT
                    // and CODCENCUS are locked only when the nature/result-centre parameter is on.
                    // The message text follows the same conditions.
                    StringBuffer validationFields = new StringBuffer("VLRDESDOB,CODTIPOPER,DTNEG,RECDESP,CODEMP,PROVISAO,CODMOEDA,VLRMOEDA");
                    validationFields.append(proibeAltParcFinEstoque ? ",CODPARC" : "");
                    validationFields.append(proibeAltTitNatCtRes ? ",CODTIPTIT,CODNAT,CODCENCUS" : "");
                    boolean exceptionLauncher = false;
                    boolean fieldsModify = modifingFields.isModifingAny(validationFields
                            .toString());
                    // A NUMNOTA change counts as a violation unless the stored DESDOBDUPL is "F".
                    if ((!"F".equals(oldVO.asString("DESDOBDUPL")) && oldVO
                            .asInt("NUMNOTA") != newVO.asInt("NUMNOTA")) || fieldsModify) {
                        buf.append(
                                "Valor do Desdobramento, TOP, Data de Negociação,");
                        buf.append("Receita/Despesa, Empresa, ");
                        buf.append(proibeAltParcFinEstoque ? "Parceiro, " : "");
                        buf.append(proibeAltTitNatCtRes ? "Tipo de título, Natureza, Centro de Resultado, " : "");
                        buf.append("Provisão, Cód. e Valor da Moeda");
                        exceptionLauncher = true;
                    }
                    // DTENTSAI may change on CT-e financials. Otherwise it joins the message, with
                    // a comma only if other fields were already listed.
                    boolean dtEntSaiModify = modifingFields.isModifing("DTENTSAI");
                    DynamicVO topVO = newVO.asDymamicVO("TipoOperacao");
                    boolean isFinCte = isFinanceiroCte(newVO, topVO, event.getJdbcWrapper());
                    if (!isFinCte && dtEntSaiModify) {
                        buf.append(exceptionLauncher ? ", Datas de Entrada e Saída" : "Datas de Entrada e Saída");
                        exceptionLauncher = true;
                    }
                    // All violations are collected into a single message before throwing, so every
                    // blocked field is reported at once.
                    if (exceptionLauncher) {
                        buf.append(".");
                        throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                                .toString()));
                    }
                } else if ("P".equals(newVO.asString("ORIGEM")) &&
                        modifingFields.isModifingAny("NUMNOTA,VLRDESDOB,CODTIPOPER,DTNEG,DTENTSAI,RECDESP,CODEMP,PROVISAO")) {
                    StringBuffer buf = new StringBuffer("Nos movimentos originados da Folha não é possível alterar os campos:");
                    buf.append("Valor do Desdobramento, TOP, Datas de Entrada e Saída, Data de Negociação,");
                    buf.append("Número da Nota, Receita/Despesa, Empresa e Provisão.");
                    throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                            .toString()));
                }
        }
        // Import-linked titles keep these fields fixed under manual edition. DTVENC is locked too,
        // but only for receivables (RECDESP 1). The link lookup runs last, so it only runs when a
        // relevant field changes.
        if (ehMovFinEdicao && (modifingFields.isModifingAny("CODEMP,CODPARC,DTNEG,NUMNOTA,VLRDESDOB,CODTIPOPER,RECDESP") ||
                (oldVO.asBigDecimalOrZero("RECDESP").intValue() == 1 &&
                        modifingFields.isModifing("DTVENC"))) && existeLigacaoImportacao(newVO.asBigDecimal("NUFIN"))) {
            StringBuffer buf = new StringBuffer("Nos movimentos originados do Processo de Importação não é possível alterar os campos:\n");
            buf.append("Valor do Desdobramento, TOP, Data de Negociação, Vencimento, ");
            buf.append("Número da Nota, Receita/Despesa e Empresa.");
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02409", new PersistenceException(buf
                    .toString()));
        }
        if (!baixando)
            RecebimentoComCartaoHelper.validarAlteracaoFinanceiro(newVO, modifingFields);
        // The card fee is recomputed from the title type. If the result is zero but the incoming
        // CARTAODESC was positive, the incoming value is kept. For example, 2.50 stays 2.50
        // instead of dropping to 0.
        if (!baixando && !ehCompensacao && MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mgefin.recalcular.taxa.administradora")) {
            BigDecimal cartaoDescAnt = newVO.asBigDecimalOrZero("CARTAODESC");
            FinanceiroUtils.calculaTaxaTipoNegociacao(newVO);
            if (newVO.asBigDecimalOrZero("CARTAODESC").compareTo(BigDecimal.ZERO) == 0 && cartaoDescAnt.compareTo(BigDecimal.ZERO) > 0)
                newVO.setProperty("CARTAODESC", cartaoDescAnt);
        }
        // VLRDESDOB may change on a settled title only when all of these hold: NUFIN is negative,
        // NUNOTA is set, and the order is neither editable as provisioned nor partially invoiced.
        boolean permiteAlterarVlrDesdob = false;
        if (tituloBaixado && !ItemFaturadoHelper.podeAlterarPedidoProvisionado(newVO.asBigDecimal("NUNOTA")) && newVO.asLong("NUFIN") < 0L &&
                !BigDecimalUtil.isEmpty(newVO.asBigDecimal("NUNOTA")) &&
                !ItemFaturadoHelper.pedidoParcFaturado(newVO.asBigDecimal("NUNOTA")))
            permiteAlterarVlrDesdob = true;
        // On a settled title, changing any listed field fails, with three exceptions. CODTIPTIT is
        // allowed when "altera.tipo.titulo.baixados" is on. VLRDESDOB is allowed when permitted
        // above. VLRVARCAMBIAL is allowed unless the net value is changing as well.
        if (tituloBaixado && !ehEstorno && !ehTransferenciaTitulos && validarAlteracaoCampos) {
            boolean permiteAlterarTipTitBaixado = MGECoreParameter.getParameterAsBoolean("altera.tipo.titulo.baixados");
            String[] camposNaoAlteraveis = {"CODTIPTIT", "CODCTABCOINT", "VLRDESDOB",
                "DTNEG", "CODEMP", "DTVENC", "CODPARC", "NOSSONUM", "VLRINSS", "DHMOV", "VLRVARCAMBIAL", "VLRVENDOR",
                "VLRIRF", "VLRISS", "VLRDESC", "VLRMULTA", "TIPMULTA", "VLRJURO", "TIPJURO", "DESPCART", "ISSRETIDO",
                "VLRCHEQUE", "IRFRETIDO", "INSSRETIDO", "CARTAODESC",
                "VLRMOEDA", "VLRMOEDABAIXA", "VLRMULTALIB", "VLRJUROLIB", "DTBAIXAPREV", "PROVISAO"};
            for (String campo : camposNaoAlteraveis) {
                if (modifingFields.isModifing(campo) && (
                        !permiteAlterarTipTitBaixado || !"CODTIPTIT".equals(campo)) && (
                        !permiteAlterarVlrDesdob || !"VLRDESDOB".equals(campo)) && (
                        !"VLRVARCAMBIAL".equals(campo) || isValorLiquidoModified(modifingFields)))
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02411", new Exception("O campo \"" + campo + "\" não pode ser alterado em títulos baixados!"));
            }
        }
        FinanceiroVO finVO = (FinanceiroVO) ((DynamicVO) event.getVo()).wrapInterface(FinanceiroVO.class);
        boolean baixandoParcialComOutrosImpostosJaCalculados = JapeSession.getPropertyAsBoolean("BaixaHelper.baixa.parcial.com.pendencia", Boolean.FALSE);
        // Other taxes are recomputed when value, TOP, company or partner change. For stock-origin
        // titles this is skipped when a partial settlement already computed them. INSS RPA records
        // and minimum-value tax entries are removed first, so the new result replaces them.
        if (modifingFields.isModifingAny("VLRDESDOB,CODTIPOPER,CODEMP,CODPARC") && (
                devoCalcularOutrosImpostos() || ("E".equals(finVO.getORIGEM()) && !baixandoParcialComOutrosImpostosJaCalculados))) {
            OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(finVO);
            RemoveRegistroInssRPA(finVO);
            impHelpper.removerImpostoValorMinimo();
            finVO.setProperty("ImpostoFinanceiro", impHelpper.calcularOutrosImpostos());
        }
        // If the entity lookup finds nothing but TGFTOP holds the code, the TOP is reported as
        // restricted for this user. If TGFTOP lacks it too, it is reported as not found.
        if (modifingFields.isModifing("CODTIPOPERBAIXA") && !ehEstorno) {
            DynamicVO vo = (DynamicVO) event.getVo();
            BigDecimal topBaixa = (BigDecimal) vo.getProperty("CODTIPOPERBAIXA");
            Collection<DynamicVO> topsVo = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] {topBaixa }));
            BigDecimal usuarioLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            if (topsVo.isEmpty()) {
                NativeSql queTop = new NativeSql(event.getJdbcWrapper());
                queTop.appendSql("SELECT TGFTOP.CODTIPOPER, TGFTOP.DESCROPER ");
                queTop.appendSql("FROM TGFTOP ");
                queTop.appendSql("WHERE TGFTOP.CODTIPOPER = :CODTIPOPER AND ");
                // Only the latest DHALTER version of the TOP is read.
                queTop.appendSql("TGFTOP.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = TGFTOP.CODTIPOPER) ");
                queTop.setNamedParameter("CODTIPOPER", topBaixa);
                ResultSet rset = queTop.executeQuery();
                if (rset.next())
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02413", new Exception("Usuário '" + usuarioLogado + "' não pode usar a TOP '" + rset
                            .getBigDecimal("CODTIPOPER") + " - " + rset
                            .getString("DESCROPER") + "'. Verifique as configurações de Restrições/Exceções e as regras da Central de Certificação."));
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02412", new Exception("Tipo de operação '" + topBaixa + "' não encontrada."));
            }
            // The first version returned is used, and its DHALTER goes into DHTIPOPERBAIXA.
            // Restriction checks are skipped when the settlement TOP is 0.
            DynamicVO topVo = topsVo.iterator().next();
            vo.setProperty("DHTIPOPERBAIXA", topVo.asTimestamp("DHALTER"));
            if (vo.asInt("CODTIPOPERBAIXA") != 0) {
                RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(vo
                        .asBigDecimal("CODTIPOPER"), vo
                        .asBigDecimal("CODTIPOPERBAIXA"));
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiroBaixa(vo, usuarioLogado);
            }
            // Values set on the VO here must be re-evaluated by the persistence layer, so
            // re-evaluation is requested after each such change.
            modifingFields.setReavaliate(true);
        }
        // Any change that affects TOP restrictions re-resolves the TOP version valid at DTNEG. If
        // no version exists for that date, the update is aborted.
        if (modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODPARC,CODVEND,CODCENCUS,CODNAT,SERIENOTA")) {
            DynamicVO vo = (DynamicVO) event.getVo();
            Timestamp dhAlterTop = getDHAlterTipoOperacao(vo
                    .asBigDecimal("CODTIPOPER"), vo.asTimestamp("DTNEG"), event
                    .getJdbcWrapper());
            if (dhAlterTop == null)
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02414", new Exception("Tipo de operação '" + vo.getProperty("CODTIPOPER") + "' não encontrada para a data " + vo
                        .asTimestamp("DTNEG")));
            vo.setProperty("DHTIPOPER", dhAlterTop);
            modifingFields.setReavaliate(true);
            boolean validaCentral = MGECoreParameter.getParameterAsBoolean("valida.restricao.excessao.alteracao.financeiro.central");
            // Central-driven updates skip restriction and exception rules unless the central
            // validation parameter is on. Renegotiation, EDI and TOP 0 always skip them.
            if ((!ehCentral || validaCentral) && !renegociacao && vo
                    .asInt("CODTIPOPER") != 0 && !ehEdi)
                RestricaoTopUtil.validarRestricaoExcecaoFinanceiro(vo, (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
        }
        // These two checks apply to every caller that did not set the ignore flag, settlement and
        // reversal included.
        if (newVO.asDouble("VLRDESDOB") < 0.0D)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02415", new IllegalArgumentException("Erro interno: O valor do desdobramento não pode ser negativo."));
        if (newVO.getProperty("DTVENC") == null)
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02416", new Exception("A data de vencimento deve ser informada."));
        // The due date is stored without a time of day. For example, 14:30 on a given day becomes
        // midnight of that day.
        newVO.setProperty("DTVENC", TimeUtils.clearTime(newVO.asTimestamp("DTVENC")));
        modifingFields.setReavaliate(true);
        // Credit-limit group validation skips the automated routines and any update carrying the
        // CARTA key.
        if (!ehCentral && !renegociacao && !baixando && !ehEstorno && !carregandoBaixaAutomatica && !modifingFields.containsKey("CARTA") &&
                precisaValidarGrupoLimiteCredito(newVO, modifingFields))
            validarGrupoLimeteDeCredito(newVO, event.getJdbcWrapper());
        // A manual settlement records the cash movement inside this update. The bank-account check
        // is skipped for devolution compensation, Pix TEF titles and compensation between
        // different accounts.
        if (baixando && !carregandoBaixaAutomatica) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            boolean financeiroTipoPixTEF = ehPixTEF(newVO);
            if (!JapeSession.getPropertyAsBoolean("com.compensacao.devolucao", Boolean.FALSE.booleanValue()) && !financeiroTipoPixTEF &&
                    !JapeSession.getPropertyAsBoolean("compensar.contas.diferentes", Boolean.FALSE)) {
                CaixaHelper.validarContaBancaria(newVO.asBigDecimal("CODCTABCOINT"), codUsuLogado);
            }
            // A card receipt without VLRBAIXA uses the card cash movement. Everything else records
            // VLRBAIXA with origin "F".
            if (newVO.asBoolean("RECEBCARTAO") && newVO
                    .asBigDecimal("VLRBAIXA") == null) {
                RecebimentoComCartaoHelper.gravarMovimentoCaixaRecebimentoCartao(finVO);
            } else {
                CaixaHelper.gravarMovimentoCaixa(
                        newVO.asBigDecimal("NUFIN"),
                        newVO.asBigDecimal("RECDESP"),
                        newVO.asBigDecimal("NUBCO"),
                        "F",
                        newVO.asBigDecimal("VLRBAIXA"), codUsuLogado);
            }
        }
        setValorDesdobramento(newVO, baixando, modifingFields);
        if (!ehEstorno) {
            validarContaExclusivaEmpresa(newVO);
        }
        CalculoValorPresente.calculaValorPresente(newVO, modifingFields);
        // The TOP is read by CODTIPOPER and DHTIPOPER, which may have been set above.
        DynamicVO topVOPisAndCofis = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {newVO
                .asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHTIPOPER"), });
        // PIS/COFINS is recalculated in four cases: manual value or nature changes on non-stock
        // titles, renegotiation, settlement of non-stock titles, and always when the TOP is
        // financial (TIPMOV "I") with both PIS and COFINS flagged.
        if ((ehMovFinEdicao && modifingFields.isModifingAny("VLRDESDOB,CODNAT,VLRDESC,VLRJURO,VLRMULTA") && !"E".equals(newVO.asString("ORIGEM"))) || modifingFields
                .isModifing("NURENEG") || (baixando &&
                !"E".equals(newVO.asString("ORIGEM"))) || ("I".equals(topVOPisAndCofis
                .asString("TIPMOV")) && topVOPisAndCofis.asBoolean("TEMPIS") &&
                topVOPisAndCofis.asBoolean("TEMCOFINS"))) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.calcularImpostos(params);
        }
        // A financial-origin title under manual edition must keep a financial TOP (TIPMOV "I").
        // Number uniqueness is rechecked when number, partner, series, desdobramento or company
        // change.
        if (ehMovFinEdicao && newVO.asInt("CODTIPOPER") != 0 && "F".equals(newVO
                .asString("ORIGEM"))) {
            DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] {newVO
                    .asBigDecimal("CODTIPOPER"), newVO.asTimestamp("DHTIPOPER"), });
            if (!"I".equals(topVO.asString("TIPMOV")) && modifingFields
                    .isModifing("CODTIPOPER"))
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02417", new IllegalStateException("A TOP deve ser do tipo Financeiro!"));
            if (modifingFields.isModifingAny("NUMNOTA,CODPARC,SERIENOTA,DESDOBRAMENTO,CODEMP")) {
                validaNumero(newVO, topVO, event.getJdbcWrapper());
            }
        }
        // Without a currency (CODMOEDA 0), the settlement currency value is zeroed, except under
        // the civil module or on reversal.
        if (newVO.asInt("CODMOEDA") == 0 && !utilizaMGECivil &&
                !ehEstorno) {
            newVO.setProperty("VLRMOEDABAIXA", BigDecimalUtil.ZERO_VALUE);
        }
        if (utilizaMGECivil && ehMovFinEdicao) {
            if (modifingFields.isModifing("CODMOEDA"))
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02418", new IllegalStateException("Utilize Módulo Civil para Troca de Fórmula e Moeda!"));
            if (modifingFields.isModifing("VLRMOEDA"))
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02419", new IllegalStateException("Não é possível alterar o campo Vlr Moeda!Sistema utilizando MGECivil."));
        }
        if (!ehCompensacao) {
            validaCentroResultado(newVO);
            validaNatureza(newVO);
        }
        // For a stock-origin title, the parameter blocks partner changes unless VENDAMAIS is "S".
        // Otherwise the contact is revalidated for the new partner.
        if (modifingFields.isModifing("CODPARC")) {
            if (!"S".equals(newVO.asString("VENDAMAIS")) && "E".equals(newVO
                    .asString("ORIGEM")) && MGECoreParameter.getParameterAsBoolean("fin.proibe.alteracao.parceiro.fin.nota"))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02420", new IllegalArgumentException("Não é possível alterar o parceiro de movimentos originados do estoque."));
            validaContato(newVO);
            modifingFields.setReavaliate(true);
        }
        if (modifingFields.isModifingAny("CODTIPOPER,CHAVECTE,CHAVECTEREF"))
            validaChaveCte(newVO, modifingFields
                    .isModifingAny("CHAVECTEREF"), event
                    .getJdbcWrapper());
        // This property holds the text "true" or "false", not a Boolean.
        boolean recuperandoCtbzFinanceiroPdd = Boolean.valueOf((String) JapeSessionContext.getProperty("recuperando.ctbz.financeiro.pdd", "false")).booleanValue();
        // PDD cannot change on advance/loan titles (DESDOBDUPL "ZZ") that have a credit freight
        // settlement. Nor can it change once the title has been posted to accounting.
        if (!recuperandoCtbzFinanceiroPdd && modifingFields.isModifing("PDD")) {
            if ("ZZ".equals(StringUtils.getNullAsEmpty(newVO.asString("DESDOBDUPL")))) {
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                Collection<DynamicVO> acertos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("AcertoFrete", "this.NUFIN = ? AND this.TIPACERTO = 'C'", new Object[] {newVO.asBigDecimal("NUFIN")}));
                if (!acertos.isEmpty()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02421", new Exception("Não pode alterar PDD de Adiantamento/Empréstimo."));
                }
            }
            if (FinanceiroUtils.isFinPddContabilizado(newVO
                    .asBigDecimalOrZero("NUFIN"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02422", new Exception("PDD não pode ser alterado. Este título já foi contabilizado."));
            }
        }
        // In an FDIC batch, titles other than expenses keep their value, partner and due date
        // fixed.
        if (newVO.asBigDecimal("IDLOTEFDIC") != null && newVO.asInt("RECDESP") != -1) {
            if (modifingFields.isModifing("VLRDESDOB"))
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02423", new IllegalStateException("Não é possível alterar o campo VLRDESDOB!Financeiro de lote FDIC."));
            if (modifingFields.isModifing("CODPARC"))
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02424", new IllegalStateException("Não é possível alterar o campo CODPARC!Financeiro de lote FDIC."));
            if (modifingFields.isModifing("DTVENC"))
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02425", new IllegalStateException("Não é possível alterar o campo DTVENC!Financeiro de lote FDIC."));
        }
        // Payroll agreement titles (CV) accept only a change to HISTORICO on its own, outside
        // settlement and reversal.
        if ("P".equals(newVO.asString("ORIGEM")) && "CV".equals(newVO
                .asString("DESDOBRAMENTO")) && !baixando && !ehEstorno && (modifingFields
                .size() > 1 || !modifingFields.isModifing("HISTORICO")))
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02426", new MGEModelException("Títulos do tipo Convênio (Origem=Pessoal/Desdobramento=CV) só podem ser alterados pela Rotina de lançamento de Convênios no Módulo Pessoal."));
        validaTipoCheque(newVO);
        if (modifingFields.isModifing("CODTIPTIT")) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            FinanceiroUtils.validaRestricaoTipoTitulo(codUsuLogado, oldVO
                    .asBigDecimal("CODTIPTIT"), newVO
                    .asBigDecimal("CODTIPTIT"));
        }
        if (modifingFields.isModifingAny("CODTIPOPER,DTNEG,CODCIDINICTE,CODCIDFIMCTE")) {
            validarCidadeInicioFimCTe(event.getJdbcWrapper(), newVO);
        }
        if (modifingFields.isModifingAny("OBRACONSTCIVIL,CODOBRA")) {
            validarDadosObra(newVO);
        }
        // For a quick boleto, a due date or discount change updates the boleto. Any other listed
        // change removes it.
        if (newVO.asBigDecimal("IDUNICO") != null && !baixando) {
            if (modifingFields.isModifingAny("DTVENC,VLRDESC"))
                BoletoRapidoHelper.atualizarBoleto(newVO.asBigDecimal("NUFIN"));
            else if (modifingFields.isModifingAny("CODPARC,CODEMP,VLRDESDOB,CODCTABCOINT,CODMOEDA,VLRDESC"))
                BoletoRapidoHelper.removerBolUpdValores(event.getJdbcWrapper(), newVO);
            if (renegociacao && newVO.asInt("RECDESP") == 0)
                BoletoRapidoHelper.atualizaBoletoRenegociado(event.getJdbcWrapper(), newVO);
        }
        // MONIOCOREM is recomputed only when it already has a value. It becomes "S" when the new
        // account is in TGFCRAF and the title is a receivable (RECDESP > 0), and "N" otherwise.
        if (modifingFields.isModifing("CODCTABCOINT") && newVO
                .getProperty("MONIOCOREM") != null) {
            BigDecimal contaMonitorada = NativeSql.getBigDecimal("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?", new Object[] {newVO.asBigDecimal("CODCTABCOINT")});
            newVO.setProperty("MONIOCOREM", (contaMonitorada.intValue() > 0 && newVO
                    .asInt("RECDESP") > 0) ? "S" : "N");
        }
        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            if (modifingFields.isModifing("CODBARRA") && newVO
                    .asBoolean("CHEQUERASTREADO_CMC7")) {
                Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Cheque", "this.NUFIN = ?", new Object[] {newVO.asBigDecimal("NUFIN")}));
                if (!vos.isEmpty()) {
                    RastreabilidadeChequeUtil.registrarExclusao(newVO);
                }
            } else if (modifingFields.isModifing("NOSSONUM") && newVO
                    .asBoolean("CHEQUERASTREADO_CMC7")) {
                RastreabilidadeChequeUtil.registrarExclusao(newVO);
                modifingFields.setReavaliate(true);
                newVO.setProperty("CHEQUERASTREADO_CMC7", null);
                newVO.setProperty("NUCHQ", null);
            }
            // The CMC7 data arrives in the session as Base64-encoded XML whose root carries the
            // cheque date and value. Transient properties are enabled so these can be set on the
            // VO before the cheque is registered.
            String cmc7 = JapeSession.getPropertyAsString("br.com.meldaria.mgefin.alterando.CMC7.movfin");
            if (cmc7 != null) {
                cmc7 = new String(Base64Impl.decode(cmc7));
                Document cmc7Document = XMLUtils.buildDocumentFromString(cmc7);
                Element dadosCmc7Elem = cmc7Document.getRootElement();
                modifingFields.setReavaliate(true);
                newVO.setAceptTransientProperties(true);
                newVO.setProperty("DTCHEQUE_CMC7", XMLUtils.getAttributeAsTimestamp(dadosCmc7Elem, "DTCHEQUE_CMC7"));
                newVO.setProperty("VLRCHEQUE_CMC7", XMLUtils.getAttributeAsBigDecimalOrZero(dadosCmc7Elem, "VLRCHEQUE_CMC7"));
                RastreabilidadeChequeUtil.registrarCheque(newVO);
            }
        }
        // The CMC7 account is reformatted only when both the account text and the bank code are
        // present.
        if (modifingFields.isModifing("CONTA_CMC7")) {
            String conta = StringUtils.getNullAsEmpty(newVO.asString("CONTA_CMC7"));
            BigDecimal codBanco = newVO.asBigDecimal("CODBCO_CMC7");
            if (!"".equals(conta) && codBanco != null)
                newVO.setProperty("CONTA_CMC7", StringUtils.stringZero(FinanceiroUtils.getStrConta(conta, FinanceiroUtils.getPosCtaCmc7(codBanco)), 10));
        }
        // The stored ICMS base and value are kept in the session under
        // "icms.frete.antes.atualizacao" before the update replaces them.
        boolean isRatICMSFretCTE = MGECoreParameter.getParameterAsBoolean("mge.comercial.cte.ratear.icms.frete");
        if (isRatICMSFretCTE) {
            IcmsFrete icmsFrete = new IcmsFrete(oldVO.asBigDecimal("BASEICMS"), oldVO.asBigDecimal("VLRICMS"));
            JapeSession.putProperty("icms.frete.antes.atualizacao", icmsFrete);
        }
        // Outside manual edition, an empty DTENTSAI defaults to DTNEG when the budget parameter is
        // on.
        if (ehMovFinEdicao) {
            validaDataEntradaSaida(newVO);
        } else if ((newVO.getProperty("DTENTSAI") == null) && MGECoreParameter.getParameterAsBoolean("mge.utiliza.orcamento.dt.entrega.saida")) {
            newVO.setProperty("DTENTSAI", newVO.getProperty("DTNEG"));
        }
        if (!baixando && !renegociacao && !ehEstorno && !ehRecebimentoComCartao && !ehCompensacaoDevolucaoCreditoDebito && !ehCompensacao && !ehEdi) {
            tratarAlteracoesBoleto(event);
        }
        validarAntecipacao(newVO);
        // On reversal, PIS/COFINS entries are deleted instead of recalculated.
        if (ehEstorno) {
            CalculoPisCofins.CalculoPisConfinsParams params = CalculoPisCofins.montaParametrosCalculoPisCofins((DynamicVO) event.getVo());
            CalculoPisCofins.excluirImpostos(params);
        }
        // Changing the TOP of a settled, non-provisioned title is refused unless the parameter
        // allows it.
        if (ehMovFinEdicao && !alteraTopTituloBaixado && tituloBaixado && "N".equals(oldVO.asString("PROVISAO")) && modifingFields.isModifing("CODTIPOPER")) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06818", new IllegalStateException("Não é permitido alterar a TOP de um titulo já baixado. Em caso de dúvidas contate o administrador do sistema! "));
        }
        if (modifingFields.isModifing("VLRDESDOB")) {
            if (!baixando) {
                GestaoVerbaHelper.validarVinculoDestinacao(newVO.asBigDecimal("NUFIN"), "msgErrAlterarValorDestinacaoDespesa");
            }
            // Marks the value change in the session context for later steps in the same session.
            JapeSessionContext.putProperty("alteracao.vlrdesdob", Boolean.TRUE);
        }
        // Advance/loan titles edited from the financial movement screen reject the first locked
        // field in this order. Only one error is reported, even if several fields changed.
        if (!chamadoPeloAdiantamento && DesdobDuplicata.ADIANTAMENTO_EMPRESTIMO.equals(DesdobDuplicata.fromString(oldVO
                .asString("DESDOBDUPL"))) && chamadoPelaMovFinanceira && !permiteAlterarAdEmp) {
            if (modifingFields.isModifing("VLRDESDOB")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06819", new IllegalStateException("Valor Desdobramento não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODTIPOPER")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06820", new IllegalStateException("TOP não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("DTNEG")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06821", new IllegalStateException("Dt.Negociação não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("RECDESP")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06822", new IllegalStateException("Campo Receita/Despesa não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("PROVISAO")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06823", new IllegalStateException("Campo Provisão não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("DESDOBDUPL")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06824", new IllegalStateException("Campo Desdob.Duplicata não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODVEICULO")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06825", new IllegalStateException("Cód.Veículo não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("NUMDUPL")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06826", new IllegalStateException("Número Duplicata não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODPARC")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06827", new IllegalStateException("Parceiro não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODCENCUS")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06828", new IllegalStateException("C.Resultado não pode ser alterado p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODNAT")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06829", new IllegalStateException("Natureza não pode ser alterada p/Adiantamento/Empréstimo."));
            } else if (modifingFields.isModifing("CODPROJ")) {
                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06830", new IllegalStateException("Projeto não pode ser alterado p/Adiantamento/Empréstimo."));
            }
        }
        // For card receipts, a positive TEF partner on the title type replaces the partner. A zero
        // or missing one keeps the current partner.
        if (ehRecebimentoComCartao && usaParcAdmFin &&
                newVO.asBigDecimal("CODTIPTIT") != null) {
            BigDecimal codParcTef = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODPARCTEF", "TGFTIT", "CODTIPTIT = ?", new Object[] {newVO
                        .asBigDecimal("CODTIPTIT") }));
            if (codParcTef.compareTo(BigDecimal.ZERO) > 0) {
                newVO.setProperty("CODPARC", codParcTef);
            }
        }
        log((DynamicVO) event.getVo(), "FinanceiroListener.beforeUpdate.fim: " + ((DynamicVO) event.getVo()).asTimestamp("DTVENC"));
        if (modifingFields.isModifing("CODTIPTIT")) {
            tratarTipoTituloF525(newVO);
        }
        if (!baixando && !ehEstorno && !ehCompensacaoDevolucaoCreditoDebito) {
            if (!ehCompensacao) {
                validaSolicitaLiberacaoNovaAutorizacao(newVO, modifingFields);
            }
        }
        // A title with a Pix charge cannot change account, unless the old account is a registered
        // ("R") API ("B") boleto account.
        if (oldConta != null &&
                (!"R".equals(oldConta.asString("TIPOBOLETO")) || !"B".equals(oldConta.asString("TIPOAPIBOLETO"))) &&
                StringUtils.isNotEmpty(newVO.asString("EMVPIX")) && modifingFields.isModifingAny("CODCTABCOINT")) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E07293", new PersistenceException("Há uma cobrança Pix vinculada ao título [" + newVO
                    .asBigDecimal("NUFIN") + "] e, por isso, a Conta não pode ser alterada. Caso haja necessidade, este título deve ser renegociado."));
        }
        // The reference date is moved to the first day of its month unless period editing is
        // allowed. For example, the 17th becomes the 1st of that month.
        if (newVO.containsProperty("DTREFERENCIA")) {
            Timestamp dtRef = newVO.asTimestamp("DTREFERENCIA");
            boolean paramPermEdicaoDtRef = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.financeiro.edicao.periodo.ref");
            if (dtRef != null && !paramPermEdicaoDtRef) {
                newVO.setProperty("DTREFERENCIA", new Timestamp(TimeUtils.getMonthStart(dtRef.getTime())));
            }
        }
        // A title tied to a budget allocation (NUVERBA > 0) must pass its restriction check when
        // RECDESP changes.
        if (BigDecimalUtil.getValueOrZero(newVO.asBigDecimal("NUVERBA")).compareTo(BigDecimal.ZERO) > 0 && modifingFields.isModifing("RECDESP")) {
            GestaoVerbaHelper.restringirAlterarFinanceiro(newVO.asBigDecimal("NUVERBA"));
        }
    }
}
