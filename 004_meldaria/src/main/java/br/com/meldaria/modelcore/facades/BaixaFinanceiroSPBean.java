/*
 * Serves financial-title settlement requests for a session bean: it reads an XML request from the
 * ServiceContext, settles ("baixa") or reverses ("estorno") titles, previews settlement and tax
 * values, and registers, looks up and prints PIX charges. Most public methods follow the same
 * shape: they open a JapeSession, read a "param", "params" or "dadosBaixa" child, delegate the
 * work to helpers such as BaixaHelper, EstornoHelper or PIXService, append a result element to the
 * response body, and close the session in finally. The preview methods build their result inside
 * hnd.execWithTX and then end that block by throwing CanceledTransactionException. Shared state is
 * small: the container's SessionContext, used to mark rollback, and the retries counter used by
 * the PIX registration retry loop. The PIX methods persist each charge as a TransacaoPIX row
 * holding the PIX response serialized with Gson, and later rebuild it through
 * getCobrancaExistente.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.PixComVencimentoHelper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.facades.util.BancoUtil;
import br.com.meldaria.modelcore.financeiro.helper.BaixaAgrupadaHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.DTO_EstornoFinanceiro;
import br.com.meldaria.modelcore.financeiro.helper.EstornoHelper;
import br.com.meldaria.modelcore.financeiro.helper.EstornoMultiploHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoJuros;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.snkpixclient.PIXService;
import br.com.meldaria.snkpixclient.dto.CSRDTO;
import br.com.meldaria.snkpixclient.dto.Calendario;
import br.com.meldaria.snkpixclient.dto.Transacao;
import br.com.meldaria.snkpixclient.enums.Banco;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.conversation.ConversationHandler;
import br.com.meldaria.ws.conversation.ConversationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

import meldaria.crypt.Base64;

public class BaixaFinanceiroSPBean implements SessionBean {

    /**
     * Container-supplied context, stored by setSessionContext. throwExceptionRollingBack calls
     * setRollbackOnly on it, so the container must have called setSessionContext before any method
     * that fails through that path.
     */
    private SessionContext context;
    /**
     * Client event name raised by registrarCobrancaPix when an active charge for the title already
     * exists under another account's PIX key. The client can then choose a new account, which
     * leads to gerarCobrancaComOutraConta with the seqpix and codContaNova carried in the event.
     */
    public static final String ALTERAR_CONTA_BANCARIA = "br.com.meldaria.baixa.panel.alterar.conta.bancaria";

    /**
     * Client event name raised by registrarCobrancaPix when the existing charge under another
     * account's PIX key is already paid. The event carries that account so that
     * recuperarCobrancaComOutraConta can show the paid charge.
     */
    public static final String CONCLUIR_COM_OUTRA_CONTA = "br.com.meldaria.baixa.panel.concluir.com.outra.conta";

    /**
     * Status strings compared with the status string of the charge returned by the PIX API. Any
     * other status is treated as a charge that can no longer be used and gets replaced.
     */
    private static final String TRANSACAO_ATIVA = "ATIVA";
    private static final String TRANSACAO_CONCLUIDA = "CONCLUIDA";

    /**
     * Attempt counter read and incremented by the catch block of novaCobrancaPix. Because it is an
     * instance field, every entry point that can register a charge resets it to 0 first. Without
     * that reset, a count left over from an earlier call would suppress the retries.
     */
    int retries = 0;
    /**
     * Returns the printing flags the client needs before a settlement. It may first stop the
     * request to ask the user to confirm a bank-account change on a title whose account is linked
     * to a bank API.
     */
    public void getParameterImpressao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfFacade = null;
        boolean paramImprimeBoleto = false;
        boolean paramImprimeBoletoDireto = false;
        DynamicVO paramVO = null;

        try {
            hnd = JapeSession.open();
            dwfFacade = EntityFacadeFactory.getDWFFacade();
            // Busca os parametros do sistema para perguntar ao usuario sobre a impressao do boleto
            Element resultadoElem = new Element("resultado");
            Element parametrosElem = new Element("parametros");
            Element params = XMLUtils.getChild(ctx.getRequestBody(), "params");


            if (params != null) {
                BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(params, "nufin");
                String oldConta = XMLUtils.getAttributeAsString(params, "oldConta");
                String newConta = XMLUtils.getAttributeAsString(params, "newConta");

                if (nufin != null) {
                    JapeWrapper finDAO = JapeFactory.dao("Financeiro");
                    JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");

                    DynamicVO finVO = finDAO.findByPK(nufin);
                    DynamicVO contaVO = null;

                    // A title without an internal bank account leaves contaVO null, so the whole
                    // confirmation block below is skipped.
                    if(finVO.asBigDecimal("CODCTABCOINT") != null){
                        contaVO = contaDAO.findOne("CODCTABCOINT = ?", finVO.asBigDecimal("CODCTABCOINT"));
                    }


                    // The confirmation is needed only when the client sends two different account
                    // values and the title's current account has IDAPIBANCO filled and STATUSAPI =
                    // "S". If the client leaves out either value, the check is skipped.
                    if (contaVO != null && oldConta != null && newConta != null && !oldConta.equals(newConta) && contaVO.asBigDecimal("IDAPIBANCO") != null && "S".equals(contaVO.asString("STATUSAPI"))) {
                        boolean isRegistred = ctx.clientEventIsRegistered("br.com.meldaria.financeiro.alert.mudanca.titulo.baixa");
                        String isConfirm = "", confirmacao = "br.com.meldaria.financeiro.alert.mudanca.titulo.confirmacao";
                        Element txProperties = XMLUtils.getChild(ctx.getRequestBody(), "txProperties");
                        // The first round trip has no confirmation attribute in txProperties, so
                        // isConfirm stays empty. After the user answers the alert, the client
                        // resends the request with that property set, and execution continues to
                        // the confirm flag instead of cancelling again.
                        if (txProperties != null && XMLUtils.getAttributeAsString(txProperties, confirmacao) != null) {
                            isConfirm = XMLUtils.getAttributeAsString(txProperties, confirmacao);
                        }

                        // Raising the client event and then throwing ServiceCanceledException
                        // stops this request with no result. The client shows the alert and calls
                        // again, now with the confirmation property.
                        if (ctx != null && isRegistred && isConfirm.isEmpty()) {
                            Element eventContentResponse = new Element("CAMPOS");
                            eventContentResponse.setAttribute("CONTA", "S");
                            eventContentResponse.setAttribute("NOSSONUMERO", "N");
                            ctx.addClientEvent("br.com.meldaria.financeiro.alert.mudanca.titulo.baixa", eventContentResponse);

                            throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07108", new ServiceCanceledException());

                        }
                        XMLUtils.setAttibuteValue(parametrosElem, "confirm", true);
                    }
                }
            }
            // Parametro IMPMODCTABAIX
            try {
                // IMPMODCTABAIX is read with code 0 as the second key. LOGICO = "S" turns on
                // boleto printing, and INTEIRO = 0 means direct printing. Example: LOGICO "S",
                // INTEIRO 1 gives paramImprimeBoleto true and paramImprimeBoletoDireto false.
                paramVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "IMPMODCTABAIX",
                        BigDecimal.ZERO });
                paramImprimeBoleto = "S".equals(paramVO.asString("LOGICO"));
                paramImprimeBoletoDireto = (paramVO.asInt("INTEIRO") == 0);
            } catch (FinderException e) {
            }
            XMLUtils.setAttibuteValue(parametrosElem, "paramImprimeBoleto", Boolean.valueOf(paramImprimeBoleto).toString());
            XMLUtils.setAttibuteValue(parametrosElem, "paramImprimeBoletoDireto", Boolean.valueOf(paramImprimeBoletoDireto).toString());
            resultadoElem.addContent(parametrosElem);
            ctx.getBodyElement().addContent(resultadoElem);
        } catch (Exception e) {
            // Any failure, including the ServiceCanceledException used for the confirmation round
            // trip, is rethrown through MGEModelException.throwMe. The session is still closed in
            // finally.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Settles one title, or a grouped title, from the "dadosBaixa" element. It fills a DadosBaixa
     * object section by section from the XML, checks permissions and cheque data, and hands
     * everything to BaixaHelper.baixar. Afterwards it reports messages, approvals, prints,
     * authentication and note-approval events. When a ConversationHandler is present, it waits for
     * the client to confirm the card transaction. Any failure marks the EJB transaction
     * rollback-only.
     */
    public void baixarTitulo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // The broadcast happens before any validation, and its errors are ignored, so
            // listeners are told a settlement started even when it later fails.
            sendMessageToBroadcaster(ctx);

            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            // These session properties describe the current user and mark that the work runs
            // inside baixarTitulo. The logged user stored in JapeSessionContext is read back later
            // by the per-title period check and by buildUsuariosElement, so it must be set before
            // either of them runs.
            JapeSession.putProperty("skip_usuario_logado", true);
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
            JapeSession.putProperty("BaixaFinanceiroSPBean.baixarTitulo", true);

            boolean usaRecebimentoComCartao = RecebimentoComCartaoHelper.usaRecebimentoComCartao();

            Element dadosBaixaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "dadosBaixa");

            // isConfirm is copied into the session only when true. Nothing here clears a previous
            // value.
            if(XMLUtils.getAttributeAsBoolean(dadosBaixaElem, "isConfirm")) {
                JapeSession.putProperty("BaixaFinanceiroSPBean.isConfirm", true);
            }

            // dtbaixa is mandatory. Its raw string is kept because the authentication event at the
            // end sends it back unchanged.
            String dtBaixaStr = XMLUtils.getRequiredAttributeAsString(dadosBaixaElem, "dtbaixa");
            Timestamp dtBaixa = TimeUtils.toTimestamp(dtBaixaStr);
            String resourceID = XMLUtils.getAttributeAsString(dadosBaixaElem, "resourceID");
            boolean reterImpostosRetroativos = true;

            //CASOS EM QUE O ELEMENTO DE RETENCAO DE IMPOSTOS RETROATIVOS NAO VEM NA MONTAGEM DO XML
            if (dadosBaixaElem.getAttribute("reterImpostosRetroativos") != null){
                reterImpostosRetroativos = XMLUtils.getAttributeAsBoolean(dadosBaixaElem, "reterImpostosRetroativos");
            }

            boolean movPelaCentralDeNotas = XMLUtils.getContentChildAsBoolean(dadosBaixaElem, "movPelaCentralDeNotas");
            boolean movPelaTelaAcertoOC = XMLUtils.getContentChildAsBoolean(dadosBaixaElem, "movPelaTelaAcertoOC");
            // When the settlement comes from the load-order settlement screen, the cash-register
            // user validation is skipped for this session.
            JapeSession.putProperty("ignorar.validacao.usuario.caixa", movPelaTelaAcertoOC);

            DadosBaixa dadosBaixa = new DadosBaixa(dtBaixa);
            DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
            DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();
            DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
            DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
            DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
            DadosBaixa.DescisaoBaixa descisaoBaixa = dadosBaixa.getDescisaoBaixa();

            dadosBaixa.setDataBaixa(dtBaixa);

            // With no resourceID in the request, permissions are checked against the
            // financial-movement screen resource.
            if (resourceID == null) {
                resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
            }

            MGEAuthorizationManager authManager = new MGEAuthorizationManager();
            // Three rights are read: "Baixa" covers both kinds of title, "BaixaRec" covers
            // revenue, and "BaixaDesp" covers expense. The checks below combine them per title
            // type.
            boolean temAcessoAmbos = authManager.possuiAcesso(resourceID, "Baixa", authInfo.getUserID());
            boolean temAcessoRec = authManager.possuiAcesso(resourceID, "BaixaRec", authInfo.getUserID());
            boolean temAcessoDesp = authManager.possuiAcesso(resourceID, "BaixaDesp", authInfo.getUserID());

            BigDecimal nuFin = XMLUtils.getRequiredAttributeAsBigDecimal(dadosBaixaElem, "nufin");

            // When the request asks for grouped settlement, agrupar builds a single financial
            // record from the selected titles. Its NUFIN replaces the requested one, so the
            // permission check and BaixaHelper below work on the grouped record.
            BaixaAgrupadaHelper bxAgrupadahelper = buildBaixaAgrupadaHelper(dadosBaixaElem);
            if(bxAgrupadahelper != null) {
                DynamicVO finVO = bxAgrupadahelper.agrupar();
                nuFin = finVO.asBigDecimal("NUFIN");
            }

            DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

            // RECDESP 1 is revenue and needs BaixaRec or Baixa. RECDESP -1 is expense and needs
            // BaixaDesp or Baixa. Any other RECDESP value passes with no check. Example: a revenue
            // title and a user holding only BaixaDesp gives CORE_E00325.
            if ((financeiroVO.asInt("RECDESP") == 1) && !(temAcessoRec || temAcessoAmbos)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00325",
                        new IllegalStateException("Usu\u00e1rio sem permiss\u00e3o para baixar t\u00edtulos de receita!"));
            }
            if ((financeiroVO.asInt("RECDESP") == -1) && !(temAcessoDesp || temAcessoAmbos)) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00324",
                        new IllegalStateException("Usu\u00e1rio sem permiss\u00e3o para baixar t\u00edtulos de despesa!"));
            }

            // With a variosTiposTitulos list, each listed title is checked for cheque data in the
            // loop further down. Without it, the title being settled is checked here.
            Element variosTiposTitulosElem = dadosBaixaElem.getChild("variosTiposTitulos");
            if (variosTiposTitulosElem == null) {
                validaCMC7Obrigatorio(dwfEntityFacade, financeiroVO);
            }

            Element dadosPendenciaElem = dadosBaixaElem.getChild("dadosPendencia");
            // The pending-balance block is optional. When present, every amount attribute is read
            // through doubleValue, so each one must be present. Its due date also becomes the
            // decision's pending due date.
            if (dadosPendenciaElem != null) {
                Timestamp dtVencimento = TimeUtils.toTimestamp(XMLUtils.getRequiredAttributeAsString(dadosPendenciaElem,
                        "dtVencimento"));
                descisaoBaixa.setDataVctoPendencia(dtVencimento);
                dadosPendencia.setDtVencimento(dtVencimento);
                dadosPendencia.setVlrDesconto(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrDesconto")
                        .doubleValue());
                dadosPendencia.setVlrDespesaCartorio(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem,
                        "vlrDespesaCartorio").doubleValue());
                dadosPendencia.setVlrInss(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrInss").doubleValue());
                dadosPendencia.setVlrIrf(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrIrrf").doubleValue());
                dadosPendencia.setVlrIss(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrIss").doubleValue());
                dadosPendencia.setVlrJuroIncluso(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrJuroIncluso")
                        .doubleValue());
                dadosPendencia.setVlrMultaInclusa(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrMultaInclusa")
                        .doubleValue());
                dadosPendencia.setVlrOutrosImpostos(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem,
                        "vlrOutrosImpostos").doubleValue());
                dadosPendencia.setVlrOutrosImpostosMensais(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem,
                        "vlrOutrosImpostosMensais").doubleValue());
                dadosPendencia.setVlrTaxaAdm(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrTaxaAdm")
                        .doubleValue());
                dadosPendencia.setVlrVendor(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrVendor")
                        .doubleValue());
                dadosPendencia.setVlrTotal(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrTotal")
                        .doubleValue());
                dadosPendencia.setVlrJuroNeg(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrJurosNeg")
                        .doubleValue());
                dadosPendencia.setVlrMultaNeg(XMLUtils.getAttributeAsBigDecimal(dadosPendenciaElem, "vlrMultaNeg")
                        .doubleValue());
            }

            // decisao is mandatory. It is stored as an int on DescisaoBaixa and is not interpreted
            // here.
            descisaoBaixa.setDescisao(XMLUtils.getRequiredAttributeAsBigDecimal(dadosBaixaElem, "decisao").intValue());

            // The impostos, dadosAdicionais, dadosBancarios, valoresBaixa and imprimeRecibo
            // children are all required. Each missing one raises its own CORE error before any
            // settlement work starts.
            Element impostosElem = dadosBaixaElem.getChild("impostos");
            if (impostosElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00326",
                        new Exception("Elemento \"impostos\" deve ser informado!"));
            }

            impostos.setInssRetido(XMLUtils.getAttributeAsBoolean(impostosElem, "inssRetido"));
            impostos.setIrrfRetido(XMLUtils.getAttributeAsBoolean(impostosElem, "irrfRetido"));
            impostos.setIssRetido(XMLUtils.getAttributeAsBoolean(impostosElem, "issRetido"));
            impostos.setOutrosImpostos(XMLUtils.getAttributeAsBigDecimal(impostosElem, "outrosImpostos").doubleValue());
            impostos.setOutrosImpostosMensais(XMLUtils.getAttributeAsBigDecimal(impostosElem, "outrosImpostosMensais")
                    .doubleValue());
            impostos.setVlrInss(XMLUtils.getAttributeAsBigDecimal(impostosElem, "vlrInss").doubleValue());
            impostos.setVlrIss(XMLUtils.getAttributeAsBigDecimal(impostosElem, "vlrIss").doubleValue());
            impostos.setVlrIrrf(XMLUtils.getAttributeAsBigDecimal(impostosElem, "vlrIrrf").doubleValue());
            impostos.setVlrVendor(XMLUtils.getAttributeAsBigDecimal(impostosElem, "vlrVendor").doubleValue());
            impostos.setBaseDevidaOutrosImpostosMensais(XMLUtils.getAttributeAsBigDecimal(impostosElem,
                    "baseDevida").doubleValue());

            Element dadosAdicionaisElem = dadosBaixaElem.getChild("dadosAdicionais");
            if (dadosAdicionaisElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00327",
                        new Exception("Elemento \"dadosAdicionais\" deve ser informado!"));
            }

            dadosAdicionais.setCodEmpresa(XMLUtils.getAttributeAsBigDecimal(dadosAdicionaisElem, "codEmpresa"));
            dadosAdicionais.setCodTipoOperacao(XMLUtils.getAttributeAsBigDecimal(dadosAdicionaisElem, "codTipoOperacao"));

            Element dadosBancariosElem = dadosBaixaElem.getChild("dadosBancarios");
            if (dadosBancariosElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00328",
                        new Exception("Elemento \"dadosBancarios\" deve ser informado!"));
            }
            // em caixa aberto nao existe conta no momento da baixa, foi incluida uma opcao para informar a conta que
            // sera utilizada quando houver o fechamento do caixa
            JapeSession.putProperty("conta.para.caixa.aberto", XMLUtils.getAttributeAsBigDecimalOrZero(dadosBancariosElem,
                    "contaParaCaixaAberto"));

            dadosBancarios.setCodConta(XMLUtils.getAttributeAsBigDecimal(dadosBancariosElem, "codConta"));
            dadosBancarios.setCodLancamento(XMLUtils.getAttributeAsBigDecimal(dadosBancariosElem, "codLancamento"));
            dadosBancarios.setNumDocumento(XMLUtils.getAttributeAsBigDecimal(dadosBancariosElem, "numDocumento"));
            dadosBancarios.setVlrMoedaBaixa(XMLUtils.getAttributeAsBigDecimal(dadosBancariosElem, "vlrMoedaBaixa")
                    .doubleValue());

            String historico = XMLUtils.getAttributeAsString(dadosBancariosElem, "historico");

            // The history text can come as a "historico" attribute or as a "HISTORICO" or
            // "historico" child element. The attribute wins, and the upper-case child wins over
            // the lower-case one.
            Element historicoElement = XMLUtils.getChild(dadosBancariosElem,"HISTORICO") != null ? XMLUtils.getChild(dadosBancariosElem,"HISTORICO") : XMLUtils.getChild(dadosBancariosElem,"historico");

            if (historico == null && historicoElement != null) {
                historico = (String) historicoElement.getValue();
            }

            if (StringUtils.getEmptyAsNull(historico) != null) {
                historico = new String(new String(Base64.decode(historico), "UTF-8").getBytes("ISO-8859-1"), "ISO-8859-1");
                dadosBancarios.setHistorico(historico);
            }

            Timestamp dataConciliacao = XMLUtils.getAttributeAsTimestamp(dadosBancariosElem, "dataConciliacao");
            if (dataConciliacao != null) {
                dadosBancarios.setDataConciliacao(dataConciliacao);
            }

            dadosBancarios.setCodTipTit(XMLUtils.getAttributeAsBigDecimal(dadosBancariosElem, "codTipTit"));

            Element valoresBaixaElem = dadosBaixaElem.getChild("valoresBaixa");
            if (valoresBaixaElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00329",
                        new Exception("Elemento \"valoresBaixa\" deve ser informado!"));
            }

            // "I" in tipoJuros or tipoMulta maps to type "1". Anything else, including a missing
            // attribute, maps to "2".
            valoresBaixa.setTipoJuros(TipoJurosMulta.build("I".equals(XMLUtils.getAttributeAsString(valoresBaixaElem,
                    "tipoJuros")) ? "1" : "2"));
            valoresBaixa.setTipoMulta(TipoJurosMulta.build("I".equals(XMLUtils.getAttributeAsString(valoresBaixaElem,
                    "tipoMulta")) ? "1" : "2"));
            valoresBaixa.setTaxaAdm(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "taxaAdm").doubleValue());
            valoresBaixa.setVlrDesconto(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrDesconto").doubleValue());
            valoresBaixa.setVlrDesdob(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrDesdob").doubleValue());
            valoresBaixa.setVlrDespesasCartorio(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrDespesasCartorio")
                    .doubleValue());
            valoresBaixa.setVlrJuros(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrJuros").doubleValue());
            valoresBaixa.setVlrJurosLib(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "jurosLib").doubleValue());
            valoresBaixa.setVlrJurosNeg(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrJurosNeg").doubleValue());
            valoresBaixa.setVlrMulta(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrMulta").doubleValue());
            valoresBaixa.setVlrMultaLib(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "multaLib").doubleValue());
            valoresBaixa.setVlrMultaNeg(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrMultaNeg").doubleValue());
            valoresBaixa.setVlrTotal(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrTotal").doubleValue());
            valoresBaixa.setVlrMoeda(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrMoeda").doubleValue());
            valoresBaixa.setVlrVarCambial(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrVarCambial").doubleValue());
            valoresBaixa.setVlrOriginal(XMLUtils.getAttributeAsBigDecimal(valoresBaixaElem, "vlrTotalOriginal"));

            // Each child of variosTiposTitulos describes one payment form. It becomes a fresh
            // default Financeiro value object filled from the child element and is added to the
            // settlement as an extra title type.
            if (variosTiposTitulosElem != null) {

                EntityDAO finDAO = dwfEntityFacade.getDAOInstance("Financeiro");

                for (Iterator ite = variosTiposTitulosElem.getChildren().iterator(); ite.hasNext();) {
                    Element tituloElem = (Element) ite.next();
                    DynamicVO finVO = (DynamicVO) finDAO.getDefaultValueObjectInstance();

                    ValueObjectManager.getSingleton().updateValueObject(finVO, tituloElem, finDAO);

                    validaCMC7Obrigatorio(dwfEntityFacade, finVO);

                    // With cheque traceability enabled, the CMC7 traced-cheque text and cheque
                    // date ride along as transient properties. setAceptTransientProperties must
                    // come first so the VO accepts them.
                    if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
                        finVO.setAceptTransientProperties(true);
                        finVO.setProperty("CHEQUERASTREADO_CMC7", XMLUtils.getContentChildAsString(tituloElem,
                                "CHEQUERASTREADO_CMC7"));
                        finVO.setProperty("DTCHEQUE_CMC7", XMLUtils.getContentChildAsTimeStamp(tituloElem, "DTCHEQUE_CMC7"));
                    }

                    // With card receipt enabled, buildDadosRecebimentoCartao adds the title,
                    // possibly split into several records. Otherwise the title's DHBAIXA is
                    // checked against the user's allowed settlement period before it is added.
                    if (usaRecebimentoComCartao) {
                        buildDadosRecebimentoCartao(dwfEntityFacade, dadosBaixa, finVO, tituloElem,
                                authInfo.getUserID());
                    } else {
                        FinanceiroVO finOutVO = (FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class);
                        BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
                        FinanceiroUtils.validaBaixaNoPeriodoPermitido(finOutVO.asTimestamp("DHBAIXA"),
                                codUsu.intValue());
                        dadosBaixa.addTipoTitulo(finOutVO);
                    }
                }
            }

            dadosBaixa.setNossoNumOrig(financeiroVO.asString("NOSSONUM"));

            // When the title has no NOSSONUM but a document number was sent, the settlement's
            // nosso-numero is taken from that document number through StringUtils.right with 9.
            // Otherwise the title's own NOSSONUM, which may be empty, is kept. The original value
            // is always kept separately through setNossoNumOrig.
            if ((StringUtils.getEmptyAsNull(financeiroVO.asString("NOSSONUM")) == null) && (dadosBancarios.getNumDocumento() != null)) {
                dadosBaixa.setNossoNum(StringUtils.right(dadosBancarios.getNumDocumento(), 9));
            } else {
                dadosBaixa.setNossoNum(financeiroVO.asString("NOSSONUM"));
            }

            Element imprimeReciboElem = dadosBaixaElem.getChild("imprimeRecibo");
            if (imprimeReciboElem == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00330",
                        new Exception("Elemento \"imprimeRecibo\" deve ser informado!"));
            }

            // The receipt flag is read from the paramImprimeBoleto attribute of the imprimeRecibo
            // element.
            dadosBaixa.setImprimeRecibo(XMLUtils.getAttributeAsBoolean(imprimeReciboElem, "paramImprimeBoleto"));

            BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID(), dadosBaixa.getDataBaixa(), reterImpostosRetroativos);
            // Other taxes are recalculated from the extra title types before settling, so the tax
            // split reflects the payment forms.
            if ((dadosBaixa.getVariosTiposTitulos() != null) && !dadosBaixa.getVariosTiposTitulos().isEmpty()) {
                baixaHelper.recalcularOutrosImpostos(dadosBaixa.getVariosTiposTitulos());
            }

            Element resultadoElem = new Element("resultado");
            // For grouped settlement, each settled or pending record produced by BaixaHelper is
            // linked to the grouping's settlement record through the listener. The listener has to
            // be registered before baixar runs, or those events are missed.
            if(bxAgrupadahelper != null) {
                baixaHelper.setBaixaAgrupada(true);
                baixaHelper.addListener(new BaixaHelper.BaixaHelperListenerAdapter() {
                    @Override
                    public void afterBaixa(BaixaHelper.BaixaHelperEvent event) throws Exception {
                        DynamicVO finVO = event.getFinVO();
                        bxAgrupadahelper.ligarFinanceiroAoAcerto(dwfEntityFacade, finVO.asBigDecimal("NUFIN"));
                    }
                    @Override
                    public void afterPendencia(BaixaHelper.BaixaHelperEvent event) throws Exception {
                        DynamicVO finVO = event.getFinVO();
                        bxAgrupadahelper.ligarFinanceiroAoAcerto(dwfEntityFacade, finVO.asBigDecimal("NUFIN"));
                    }
                });

                if(bxAgrupadahelper.getFinanceiroComComissao() != null && !bxAgrupadahelper.getFinanceiroComComissao().isEmpty()) {
                    final Element comissaoElement = new Element("comissao");
                    StringBuffer nuFinanceirosComissao = new StringBuffer();
                    int i = 1;
                    for(DynamicVO nuFinOrig : bxAgrupadahelper.getFinanceiroComComissao()) {
                        nuFinanceirosComissao.append(nuFinOrig.asInt("NUFINORIG"));
                        if(i < bxAgrupadahelper.getFinanceiroComComissao().size()) {
                            nuFinanceirosComissao.append(", ");
                        }
                        i++;
                    }
                    XMLUtils.setAttibuteValue(comissaoElement, "mensagem", "Os financeiros " + nuFinanceirosComissao.toString() + " n\u00e3o sofreram a baixa porque possuem comiss\u00e3o calculada. Por favor, baixe-os individualmente.");
                    resultadoElem.addContent(comissaoElement);
                }

            } else {
                // Without grouping, a load-order settlement in the request still gets the same
                // linking listener, built from the same element.
                final BaixaAgrupadaHelper bxAHelper = buildBaixaAgrupadaHelperParaAcerto(dadosBaixaElem);
                if (bxAHelper != null) {
                    baixaHelper.addListener(new BaixaHelper.BaixaHelperListenerAdapter() {
                        @Override
                        public void afterBaixa(BaixaHelper.BaixaHelperEvent event) throws Exception {
                            DynamicVO finVO = event.getFinVO();
                            bxAHelper.ligarFinanceiroAoAcerto(dwfEntityFacade, finVO.asBigDecimal("NUFIN"));
                        }

                        @Override
                        public void afterPendencia(BaixaHelper.BaixaHelperEvent event) throws Exception {
                            DynamicVO finVO = event.getFinVO();
                            bxAHelper.ligarFinanceiroAoAcerto(dwfEntityFacade, finVO.asBigDecimal("NUFIN"));
                        }
                    });
                }
            }

            // The actual settlement. Everything above only prepares dadosBaixa and the listeners,
            // and everything below only reads baixaHelper's results.
            baixaHelper.baixar(dadosBaixa);

            // Titles with IDUNICO filled also have their fast boleto updated through the same JDBC
            // session.
            if(financeiroVO.asBigDecimal("IDUNICO") != null){
                BoletoRapidoHelper.atualizaBoletoBaixa(jdbcWrapper, financeiroVO);
            }

            Collection liberacoes = baixaHelper.getLiberacoesSolicitadas();
            Collection mensagens = baixaHelper.getMensagens();

            if (!mensagens.isEmpty()) {
                adicionaMensagensBaixaRetorno(mensagens, resultadoElem);
            }

            if (!liberacoes.isEmpty()) {
                adicionaLiberacoesBaixaRetorno(liberacoes, resultadoElem);
            }

            resultadoElem.addContent(buildUsuariosElement());

            if (baixaHelper.hasImpressoesPendentes()) {
                resultadoElem.addContent(ImpressaoSolicitada.buildImpressoesElementFromCollection(baixaHelper
                        .getImpressoesSolicitadas()));
            }
            // Autenticacao de cheque
            if (((Boolean) MGECoreParameter.getParameter("br.com.meldaria.financeiro.autentica")).booleanValue()) {
                Element eventContent = new Element("Autentica");

                financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
                String quantvias = MGECoreParameter.getParameter("br.com.meldaria.financeiro.quantviasnaofisc").toString();
                eventContent.setAttribute("quantidade", "0".equals(quantvias) ? "2" : quantvias);
                eventContent.setAttribute("CODEMPBAIXA", financeiroVO.asBigDecimal("CODEMPBAIXA").toString());
                eventContent.setAttribute("dtBaixa", dtBaixaStr);
                eventContent.setAttribute("vlrBaixa", Double.toString(dadosBaixa.getValoresBaixa().getVlrTotal()));
                eventContent.setAttribute("NUFIN", nuFin.toString());
                ctx.addClientEvent("br.com.meldaria.mgefin.financeiro.Autentica", eventContent);
            }
            // Only settlements started from the notes center, on a title linked to a note (NUNOTA
            // > 0), trigger note approval. If the company is set to settle before issuing and the
            // operation's document model is 65, the approval event comes from
            // addAprovarNotaAposBaixaClientEvent. Otherwise it comes from the card-receipt helper.
            if (movPelaCentralDeNotas && (financeiroVO.asBigDecimalOrZero("NUNOTA")).compareTo(BigDecimal.ZERO) > 0) {
                DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {
                        financeiroVO.asBigDecimal("NUNOTA") });
                if ((financeiroVO.asBoolean("Empresa.EmpresaFinanceiro.BAIXAFINPREEMISSNFCE")) &&
                        cabVO.asInt("TipoOperacao.CODMODDOC") == 65) { // modelo de documento 65 = NFC-e
                    addAprovarNotaAposBaixaClientEvent(cabVO);
                } else {
                    RecebimentoComCartaoHelper.addAprovarNotaAposRecebimentoClientEvent(cabVO);
                }
            }

            // The result is attached before the card-confirmation exchange. A failure there still
            // throws and marks rollback.
            ctx.getBodyElement().addContent(resultadoElem);

            ConversationHandler chnd = ctx.getConversationHandler();
            // With a conversation channel, the client is told to confirm the card (TEF)
            // transaction. The method then waits for an OK or cancel signal for the configured
            // timeout, which is zero when the parameter is unset.
            if (chnd != null) {
                BigDecimal paramTimeoutConfirmacaoTEF = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("mgefin.timeout.confirmacao.transacao.cartao.ctfclient"));

                ConversationSignal signalConfirmarTef = new ConversationSignal("baixa.executa.confirmacao.tef");

                chnd.sendClientSignal(signalConfirmarTef);

                ConversationSignal signal = chnd.aceptSignalFromClient(
                        "baixa.confirmacao.tef.ok, baixa.confirmacao.tef.cancelar",
                        paramTimeoutConfirmacaoTEF.longValue());

                String msgErro = "N\u00e3o foi poss\u00edvel efetuar a confirma\u00e7\u00e3o da transa\u00e7\u00e3o com cart\u00e3o.";
                // No answer within the timeout resets the context and cancels the service. A
                // cancel signal carrying "erro" appends that text to the message. An OK signal
                // with a "tefs" list confirms those card receipts.
                if (signal == null) {
                    ctx.reset();

                    throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E00331",
                            new ServiceCanceledException());
                } else if (!"baixa.confirmacao.tef.ok".equals(signal.getName())) {
                    if (("baixa.confirmacao.tef.cancelar".equals(signal.getName())) && (signal.getData("erro") != null)) {
                        msgErro = msgErro + (String) signal.getData("erro");
                    }

                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00332",
                            new IllegalStateException(msgErro));
                } else {
                    List tefsElem = (List) signal.getData("tefs");
                    if (tefsElem != null) {
                        RecebimentoComCartaoHelper.confirmarRecebimento(dwfEntityFacade, tefsElem);
                    }
                }
            }
        } catch (Exception e) {
            // Failures here go through throwExceptionRollingBack, so the EJB transaction is marked
            // rollback-only and the whole settlement is undone.
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Sends a "baixando.financeiro" notice with the request context. Any exception is swallowed so
     * broadcasting cannot stop a settlement.
     */
    private void sendMessageToBroadcaster(ServiceContext ctx) {
        try {
            MessageBroadcaster.getSingleton()
                    .sendMessage(new Message("baixa", "baixando.financeiro", ctx, null));
        }catch (Exception ign) {}
    }

    /**
     * Raises the "approve note after settlement" client event only when the client registered it
     * and the note is released (STATUSNOTA "L"). The note must also be an NF-e or NFS-e not yet
     * approved, with no instalment left to receive (parcela equal to zero). Returns whether the
     * event was added.
     */
    private boolean addAprovarNotaAposBaixaClientEvent(DynamicVO cabVO) throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        if (ctx != null &&
                ctx.clientEventIsRegistered("br.com.meldaria.aprovar.nota.apos.baixa")) {
            if (("L".equals(cabVO.asString("STATUSNOTA"))) &&
                    (((ComercialUtils.ehNFE(cabVO)) && (!ComercialUtils.ehNFEAprovada(cabVO))) || ((ComercialUtils.ehNFSE(cabVO)) && (!ComercialUtils.ehNFSEAprovada(cabVO))))) {
                BigDecimal parcela = RecebimentoComCartaoHelper.getParcelaAReceber(cabVO.asBigDecimal("NUNOTA"));
                if (parcela.compareTo(BigDecimal.ZERO) == 0) {
                    ctx.addClientEvent("br.com.meldaria.aprovar.nota.apos.baixa", new Element("event"));

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When the mandatory-CMC7 parameter is on and the title's type has INFCMC7 = "S", the title
     * must carry NOSSONUM, a non-zero CODBCO_CMC7, AGENCIA_CMC7 and CONTA_CMC7. Any one missing
     * raises CORE_E00333. A null CODTIPTIT is looked up as type 0.
     */
    private void validaCMC7Obrigatorio(EntityFacade dwfEntityFacade, DynamicVO finVo) throws Exception {
        if (MGECoreParameter.getParameterAsBoolean("mgefin.validacao.cmc7.obrigatorio")) {
            BigDecimal codTipTit = finVo.asBigDecimalOrZero("CODTIPTIT");
            DynamicVO tipoTituloVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
                    new Object[] { codTipTit });
            if (("S".equals(tipoTituloVO.asString("INFCMC7")))
                    && ((StringUtils.getEmptyAsNull(finVo.asString("NOSSONUM")) == null)
                    || ((finVo.asBigDecimalOrZero("CODBCO_CMC7")).compareTo(BigDecimal.ZERO) == 0)
                    || (StringUtils.getEmptyAsNull(finVo.asString("AGENCIA_CMC7")) == null) || (StringUtils
                    .getEmptyAsNull(finVo.asString("CONTA_CMC7")) == null)))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00333",
                        new Exception("\u00c9 obrigat\u00f3rio o preenchimento dos dados do cheque."));
        }
    }

    /**
     * Builds <usuarios><usuario codUsuLogado=".."/></usuarios> from the session's logged user. The
     * property is required, so a caller that never set usuario_logado gets an error here.
     */
    private Element buildUsuariosElement() throws PersistenceException {
        Element listaUsuariosElem = new Element("usuarios");
        Element usuarioElement = new Element("usuario");
        XMLUtils.setAttibuteValue(usuarioElement, "codUsuLogado",
                ((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado")).toString());
        listaUsuariosElem.addContent(usuarioElement);

        return listaUsuariosElem;
    }

    /**
     * The EJB lifecycle callbacks below do no work. Only context and retries are kept between
     * calls.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    /**
     * Reverses one title in a first transaction and collects every financial record EstornoHelper
     * reports as reversed. Then, in one transaction per reversed record, it removes that record's
     * cheque transfers and their bank movements. The ids are collected in a final list so they can
     * leave the first block for the second phase.
     */
    public void estornarTitulo(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            final Collection<BigDecimal> financeirosEstornados = new ArrayList<BigDecimal>();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    JdbcWrapper jdbcWrapper = null;
                    try {
                        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                        jdbcWrapper.openSession();
                        AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
                        Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

                        BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nuFin");
                        boolean recompoe = XMLUtils.getAttributeAsBoolean(parameters, "recompoe");
                        boolean todosAntecipacao = XMLUtils.getAttributeAsBoolean(parameters, "estornarTodosAntecipacao");
                        String resourceID = XMLUtils.getAttributeAsString(parameters, "resourceID");
                        boolean ignorarValidacaoUsuarioCaixa = XMLUtils.getAttributeAsBoolean(parameters, "ignorarValidacaoUsuarioCaixa");
                        BigDecimal contaParaCaixaAberto = XMLUtils.getAttributeAsBigDecimalOrZero(parameters, "contaParaCaixaAberto");

                        // The request attributes are copied into an EstornoParam. Missing booleans
                        // come through as false, and a missing cash-register account comes through
                        // as zero.
                        EstornoHelper.EstornoParam params = new EstornoHelper.EstornoParam();
                        params.setContaParaCaixaAberto(contaParaCaixaAberto);
                        params.setIgnorarValidacaoUsuarioCaixa(ignorarValidacaoUsuarioCaixa);
                        params.setNuFin(nuFin);
                        params.setRecompoe(recompoe);
                        params.setResourceID(resourceID);
                        params.setTodosAntecipacao(todosAntecipacao);

                        EstornoHelper helper = new EstornoHelper(dwfEntityFacade);
                        helper.estornarTitulo(authInfo, dwfEntityFacade, jdbcWrapper, params);
                        financeirosEstornados.addAll(helper.getFinanceirosEstornados());
                    } finally {
                        JdbcWrapper.closeSession(jdbcWrapper);
                    }
                }
            });

            // Runs after the reversal has finished, so each cleanup only sees records
            // EstornoHelper actually reversed. An exception in any cleanup leaves the loop and
            // skips the remaining records.
            EstornoHelper helper = new EstornoHelper(EntityFacadeFactory.getDWFFacade());
            Iterator iterator = financeirosEstornados.iterator();
            while (iterator.hasNext()) {
                final BigDecimal nuFin = (BigDecimal) iterator.next();
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        JdbcWrapper jdbcWrapper = null;
                        try {
                            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                            jdbcWrapper.openSession();

                            Collection<?> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
                                    "TransferenciaCheque", "this.NUFIN = ?", new Object[] {nuFin}));

                            Iterator<?> iterator = transferencias.iterator();
                            while (iterator.hasNext()) {
                                PersistentLocalEntity transfEntity = (PersistentLocalEntity) iterator.next();
                                DynamicVO transfVO = (DynamicVO) transfEntity.getValueObject();

                                BigDecimal nuBcoOrig = transfVO.asBigDecimal("NUBCOORIG");
                                BigDecimal nuBcoDest = transfVO.asBigDecimal("NUBCODEST");

                                // The transfer's references to its origin and destination bank
                                // movements are cleared and saved first, so the transfer no longer
                                // points at those movements when excluiMBC deletes them.
                                transfVO.setProperty("NUBCOORIG", null);
                                transfVO.setProperty("NUBCODEST", null);

                                transfEntity.setValueObject((EntityVO) transfVO);

                                helper.excluiMBC(nuBcoOrig, jdbcWrapper);
                                helper.excluiMBC(nuBcoDest, jdbcWrapper);

                                // The removal deletes every TransferenciaCheque row with this
                                // NUFIN, not just the current entity.
                                dwfEntityFacade.removeByCriteria(new FinderWrapper("TransferenciaCheque",
                                        "this.NUFIN = ?", new Object[] {transfVO.asBigDecimal("NUFIN")}));
                            }
                        } finally {
                            JdbcWrapper.closeSession(jdbcWrapper);
                        }
                    }
                });
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Reverses a list of titles grouped by their bank movement (NUBCO) and answers with a
     * ResumoEstorno summary of reversed and non-reversed titles with reasons. Each eligible group
     * runs in its own transaction.
     */
    public void estornarMultiplosTitulos(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            final Collection<BigDecimal> financeirosParaEstorno = XMLUtils.getChildrenContentAsBigDecimalCollection(parameters,
                    "titulo");

            boolean estornarConciliados = XMLUtils.getAttributeAsBoolean(parameters, "estornarConciliados");
            boolean estornarBaixaConjunta = XMLUtils.getAttributeAsBoolean(parameters, "estornarBaixaConjunta");
            final AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Titles sharing a NUBCO were settled together, so one reversal per group undoes all
            // of them. That is why only the first DTO of a group is passed to EstornoHelper, while
            // every title of the group is reported.
            Map<BigDecimal, Collection<DTO_EstornoFinanceiro>> financeirosPorNubco = EstornoMultiploHelper
                    .getFinanceirosPorNUBCO(financeirosParaEstorno);

            ResumoEstorno resumo = new ResumoEstorno();
            Iterator it = financeirosPorNubco.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<BigDecimal, Collection<DTO_EstornoFinanceiro>> entry = (Map.Entry<BigDecimal, Collection<DTO_EstornoFinanceiro>>) it.next();

                final BigDecimal nuBco = BigDecimalUtil.getValueOrZero(entry.getKey());
                final Collection<DTO_EstornoFinanceiro> financeiros = entry.getValue();
                final DTO_EstornoFinanceiro dto_fin = financeiros.iterator().next();
                // A zero or missing NUBCO means the titles were never settled, so each is reported
                // as not reversed with that reason.
                if (BigDecimal.ZERO.compareTo(nuBco) == 0) {
                    for (DTO_EstornoFinanceiro fin : financeiros) {
                        resumo.addNaoEstornado(fin.getNuFin(), "O financeiro n\u00e3o est\u00e1 baixado.");
                    }
                } else if ((estornarBaixaConjunta || (financeiros.size() <= 1) || (dto_fin.getNuBco().compareTo(BigDecimal.ZERO) <= 0))
                        && (estornarConciliados || !isFinanceiroConciliado(dwfEntityFacade, dto_fin.getNuFin()))) {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbcWrapper = null;

                            try {
                                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                                jdbcWrapper.openSession();
                                EstornoHelper helper = new EstornoHelper(dwfEntityFacade);

                                // The EstornoParam is built from the same request element for
                                // every group, and only the NUFIN is swapped.
                                EstornoHelper.EstornoParam params = helper.getEstornoParam(parameters);
                                params.setNuFin(dto_fin.getNuFin());

                                helper.estornarTitulo(authInfo, dwfEntityFacade, jdbcWrapper, params);

                                helper.removerTransferenciaCheque(jdbcWrapper);
                                for (DTO_EstornoFinanceiro fin : financeiros)
                                    resumo.addEstornado(fin.getNuFin());
                            } catch (Exception e) {
                                e.printStackTrace();

                                for (DTO_EstornoFinanceiro fin : financeiros) {
                                    resumo.addNaoEstornado(fin.getNuFin(), e.getMessage());
                                }
                                throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR,
                                        "CORE_E00335", new JapeSession.CanceledTransactionException());
                            } finally {
                                JdbcWrapper.closeSession(jdbcWrapper);
                            }
                        }
                    });
                }
            }
            ctx.getBodyElement().addContent(resumo.buildElement());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Asks EstornoMultiploHelper about one title: it loads the title's parameters and reports it
     * as reconciled when getConciliado returns "S".
     */
    private boolean isFinanceiroConciliado(EntityFacade dwfEntityFacade, BigDecimal nuFin) throws Exception {
        boolean conciliado = false;

        EstornoMultiploHelper helperMult = new EstornoMultiploHelper(dwfEntityFacade);
        helperMult.getFinanceirosParaEstorno().add(nuFin);
        helperMult.getParametrosDosTitulos();
        if ("S".equals(helperMult.getConciliado())) {
            conciliado = true;
        }

        return conciliado;
    }

    /**
     * Builds the settlement preview for one title, with the date from "dataBaixa" or the current
     * time, after checking the user's settle permission. The preview is computed inside a
     * transaction that always ends with CanceledTransactionException once the result is in the
     * response body. Any grouping it performs therefore runs in a transaction that is never
     * finished normally.
     */
    public void montaDadosBaixa(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nuFin");
            String resourceID = XMLUtils.getAttributeAsString(parameters, "resourceID");
            Timestamp dtBaixa = null;

            if(parameters.getAttribute("dataBaixa") != null){
                dtBaixa = XMLUtils.getAttributeAsTimestamp(parameters, "dataBaixa");
            }else{
                dtBaixa = new Timestamp( System.currentTimeMillis());

            }

            if (nuFin == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00334",
                        new Exception("Atributo nuFin n\u00e3o informado na requisi\u00e7\u00e3o!"));
            }

            if (resourceID == null) {
                resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
            }

            // Permissions are checked on the requested NUFIN, before any grouping replaces it.
            verificaAcesso(resourceID, nuFin, authInfo);

            // DadosBaixaParam is a mutable holder, so the anonymous TXBlock can replace nuFin
            // after grouping even though the reference is final. Retroactive taxes are always on
            // for this preview.
            final DadosBaixaParam param = new DadosBaixaParam();
            param.authInfo = authInfo;
            param.nuFin = nuFin;
            param.dtBaixa = dtBaixa;
            param.reterImpostosRetroativos = true;

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {

                    if(BaixaAgrupadaHelper.temBaixaAgrupada(parameters)) {
                        param.nuFin = agruparFinanceiros(parameters);
                    }

                    Element dadosBaixaElem = getDadosBaixa(param);
                    ctx.getBodyElement().addContent(dadosBaixaElem);

                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E00335",
                            new JapeSession.CanceledTransactionException());
                }
            });


        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Same preview as montaDadosBaixa, but for a new settlement date ("novaDataBaixa", defaulting
     * to now when blank) and with the retroactive-tax flag taken from the request when sent.
     */
    public void recalculaValores(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nuFin");
            Timestamp novaDataBaixa = TimeUtils.getNow();

            if (StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parameters,"novaDataBaixa")) != null) {
                novaDataBaixa = TimeUtils.toTimestamp(XMLUtils.getRequiredAttributeAsString(parameters, "novaDataBaixa"));
            }

            String resourceID = XMLUtils.getAttributeAsString(parameters, "resourceID");
            boolean reterImpostosRetroativos = true;
            if (parameters.getAttribute("reterImpostosRetroativos") != null){
                reterImpostosRetroativos = XMLUtils.getAttributeAsBoolean(parameters, "reterImpostosRetroativos");
            }

            if (nuFin == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00336",
                        new Exception("Atributo nuFin n\u00e3o informado na requisi\u00e7\u00e3o!"));
            }
            if (novaDataBaixa == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00337",
                        new Exception("Atributo novaDataBaixa n\u00e3o informado na requisi\u00e7\u00e3o!"));
            }
            if (resourceID == null) {
                resourceID = "br.com.meldaria.fin.cad.movimentacaoFinanceira";
            }

            verificaAcesso(resourceID, nuFin, authInfo);

            final DadosBaixaParam param = new DadosBaixaParam();
            param.authInfo = authInfo;
            param.nuFin = nuFin;
            param.dtBaixa = novaDataBaixa;
            param.reterImpostosRetroativos = reterImpostosRetroativos;

            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    if(BaixaAgrupadaHelper.temBaixaAgrupada(parameters)) {
                        param.nuFin = agruparFinanceiros(parameters);
                    }

                    Element dadosBaixaElem = getDadosBaixa(param);


                    ctx.getBodyElement().addContent(dadosBaixaElem);

                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E00335",
                            new JapeSession.CanceledTransactionException());
                }
            });


        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Tells the client whether a title type requires CMC7 cheque data and its sale subtype. It
     * also always sends the suggested CMC7 validation date and whether cheque traceability is on
     * ("S" or "N"). Without codTipTit only the last two attributes are set.
     */
    public void informarCMC7ParaTipoTitulo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codTipTit = XMLUtils.getAttributeAsBigDecimal(param, "codTipTit");

            hnd = JapeSession.open();

            if (codTipTit != null) {
                DynamicVO tipoTituloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
                        "TipoTitulo", new Object[] {codTipTit});
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "informaCmc7", tipoTituloVO.asString("INFCMC7"));
                XMLUtils.setAttibuteValue(ctx.getBodyElement(), "subtipovenda", tipoTituloVO.asString("SUBTIPOVENDA"));
            }

            XMLUtils
                    .setAttibuteValue(ctx.getBodyElement(), "dataSugerida",
                            (BigDecimal) MGECoreParameter.getParameter("fin.data.sugerida.validacao.cmc7"));
            XMLUtils.setAttibuteValue(ctx.getBodyElement(), "usaRastreabilidadeCheque", MGECoreParameter.getParameterAsBoolean("mgefin.usa.rastreabilidade.cheque") ? "S" : "N");
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the monthly other-tax detail for a title. It builds the default settlement data for
     * the given date, hands it to BaixaHelper, and queries monthly taxes on the full split value
     * (vlrDesdob). The transaction is always cancelled at the end, and the body gets a dadosBaixa
     * element that is empty when the helper returns null.
     */
    public void getDetalhesOutrosImpostosMensais(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(param, "nuFin");


            Timestamp dtBaixa = null;
            if(param.getAttribute("dataBaixa") != null){
                dtBaixa = XMLUtils.getAttributeAsTimestamp(param, "dataBaixa");
            }else{
                dtBaixa = new Timestamp( System.currentTimeMillis());

            }

            boolean reterImpostosRetroativos = true;
            if (param.getAttribute("reterImpostosRetroativos") != null){
                reterImpostosRetroativos = XMLUtils.getAttributeAsBoolean(param, "reterImpostosRetroativos");
            }

            final DadosBaixaParam paramBaixa = new DadosBaixaParam();
            paramBaixa.authInfo = authInfo;
            paramBaixa.nuFin = nuFin;
            paramBaixa.dtBaixa = dtBaixa;
            paramBaixa.reterImpostosRetroativos = reterImpostosRetroativos;

            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    if (BaixaAgrupadaHelper.temBaixaAgrupada(param)) {
                        paramBaixa.nuFin = agruparFinanceiros(param);
                    }

                    BaixaHelper baixaHelper = new BaixaHelper(paramBaixa.nuFin, paramBaixa.authInfo.getUserID(), paramBaixa.dtBaixa, paramBaixa.reterImpostosRetroativos);

                    DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(paramBaixa.dtBaixa, false);

                    baixaHelper.setDadosBaixa(dadosBaixa);

                    Element dadosBaixaElem = new Element("dadosBaixa");
                    Element impostosMensaisElem = baixaHelper.consultaOutrosImpostosMensais(dadosBaixa.getValoresBaixa().getVlrDesdob());
                    if (impostosMensaisElem != null) {
                        dadosBaixaElem.addContent(impostosMensaisElem);
                    }
                    ctx.getBodyElement().addContent(dadosBaixaElem);

                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E00335",
                            new JapeSession.CanceledTransactionException());
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Simulates monthly ("M") and daily ("D") other taxes for a split value with a discount and
     * admin fee, on an otherwise empty DadosBaixa, with factor 1.0. vlrDesdob, vlrDesconto and
     * taxaAdm are unboxed through doubleValue, so all three attributes must be sent. Only <valores
     * outrosImpMensais=".." outrosImpDiarios=".."/> is returned.
     */
    public void recalculaOutrosImpostos(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(param, "nuFin");
            BigDecimal vlrDesdob = XMLUtils.getAttributeAsBigDecimal(param, "vlrDesdob");
            BigDecimal vlrDesconto = XMLUtils.getAttributeAsBigDecimal(param, "vlrDesconto");
            BigDecimal vlrTaxaAdm = XMLUtils.getAttributeAsBigDecimal(param, "taxaAdm");

            Timestamp dtBaixa = null;
            if(param.getAttribute("dataBaixa") != null){
                dtBaixa = XMLUtils.getAttributeAsTimestamp(param, "dataBaixa");
            }else{
                dtBaixa = new Timestamp( System.currentTimeMillis());
            }

            boolean reterImpostosRetroativos = true;
            if (param.getAttribute("reterImpostosRetroativos") != null){
                reterImpostosRetroativos = XMLUtils.getAttributeAsBoolean(param, "reterImpostosRetroativos");
            }

            final DadosBaixaParam paramBaixa = new DadosBaixaParam();
            paramBaixa.authInfo = (AuthenticationInfo) ctx.getAutentication();
            paramBaixa.nuFin = nuFin;
            paramBaixa.dtBaixa = dtBaixa;
            paramBaixa.reterImpostosRetroativos = reterImpostosRetroativos;


            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    if (BaixaAgrupadaHelper.temBaixaAgrupada(param)) {
                        paramBaixa.nuFin = agruparFinanceiros(param);
                    }

                    BaixaHelper baixaHelper = new BaixaHelper(paramBaixa.nuFin, paramBaixa.authInfo.getUserID(), paramBaixa.dtBaixa, paramBaixa.reterImpostosRetroativos);
                    DadosBaixa dadosBaixa = new DadosBaixa(paramBaixa.dtBaixa);
                    DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
                    valoresBaixa.setVlrDesdob(vlrDesdob.doubleValue());
                    valoresBaixa.setTaxaAdm(vlrTaxaAdm.doubleValue());
                    valoresBaixa.setVlrDesconto(vlrDesconto.doubleValue());

                    double outrosImpMensais = baixaHelper.getTotalOutrosImpostos(dadosBaixa, 1.0, "M");
                    double outrosImpDiarios = baixaHelper.getTotalOutrosImpostos(dadosBaixa, 1.0, "D");

                    Element valoresElement = new Element("valores");
                    valoresElement.setAttribute("outrosImpMensais", String.valueOf(outrosImpMensais));
                    valoresElement.setAttribute("outrosImpDiarios", String.valueOf(outrosImpDiarios));

                    ctx.getBodyElement().addContent(valoresElement);

                    throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E00335",
                            new JapeSession.CanceledTransactionException());
                }
            });
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Adds the pending approval-level releases as XML built by LiberacaoAlcadaHelper. An empty
     * collection adds nothing.
     */
    private void adicionaLiberacoesBaixaRetorno(Collection liberacoesBaixa, Element resultadoElem) throws Exception {
        if (!liberacoesBaixa.isEmpty()) {
            Element liberacoes = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoesBaixa);

            resultadoElem.addContent(liberacoes);
        }
    }

    /**
     * Wraps each message in <mensagens><mensagem>text</mensagem>...</mensagens>. Every element of
     * the collection is cast to String.
     */
    private void adicionaMensagensBaixaRetorno(Collection mensagensBaixa, Element resultadoElem) {
        if (!mensagensBaixa.isEmpty()) {
            Element mensagens = new Element("mensagens");
            Iterator mensagensIte = mensagensBaixa.iterator();

            while (mensagensIte.hasNext()) {
                String msg = (String) mensagensIte.next();
                Element mensagem = new Element("mensagem");
                mensagem.addContent(msg);
                mensagens.addContent(mensagem);
            }

            resultadoElem.addContent(mensagens);
        }
    }

    /**
     * Shortcut that keeps retroactive tax retention on.
     */
    private Element getDadosBaixa(AuthenticationInfo authInfo, BigDecimal nuFin, Timestamp dtBaixa) throws Exception,
            MGEModelException {
        return getDadosBaixa(authInfo, nuFin, dtBaixa, true);
    }

    private Element getDadosBaixa(AuthenticationInfo authInfo, BigDecimal nuFin, Timestamp dtBaixa, boolean reterImpostosRetroativos) throws Exception,
            MGEModelException {
        DadosBaixaParam param = new DadosBaixaParam();
        param.authInfo = authInfo;
        param.nuFin = nuFin;
        param.dtBaixa = dtBaixa;
        param.reterImpostosRetroativos = reterImpostosRetroativos;

        return getDadosBaixa(param);
    }

    /**
     * Renders the default settlement data from BaixaHelper.montaDadosBaixa as the dadosBaixa XML
     * the client form loads. Dates use dd/MM/yyyy. Amounts are rounded to 2 places, except
     * currency values, which use the mgefin.decimais.calc.moeda parameter. The children are added
     * in the order dadosAdicionais, dadosBancarios, impostos, valoresBaixa, dadosPendencia.
     */
    private Element getDadosBaixa(DadosBaixaParam param) throws Exception, MGEModelException {
        AuthenticationInfo authInfo = param.authInfo;
        BigDecimal nuFin = param.nuFin;
        Timestamp dtBaixa = param.dtBaixa;
        boolean reterImpostosRetroativos = param.reterImpostosRetroativos;

        BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID(), dtBaixa, reterImpostosRetroativos);

        DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);

        int paramDecVlrMoeda = MGECoreParameter.getParameterAsInt("mgefin.decimais.calc.moeda");

        Element dadosBaixaElem = new Element("dadosBaixa");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

        dadosBaixaElem.setAttribute("alteraImpostos", dadosBaixa.getAlteraImpostos());
        dadosBaixaElem.setAttribute("origem", dadosBaixa.getOrigem());
        dadosBaixaElem.setAttribute("dataBaixa", simpleDateFormat.format(dadosBaixa.getDataBaixa()));
        dadosBaixaElem.setAttribute("dataVencimento", simpleDateFormat.format(dadosBaixa.getDataVencimento()));
        dadosBaixaElem.setAttribute("diasAtraso", Integer.toString(dadosBaixa.getDiasAtraso()));
        dadosBaixaElem.setAttribute("concilia", dadosBaixa.isConcilia() ? "S" : "N");
        dadosBaixaElem.setAttribute("alteraMoedaBaixa", dadosBaixa.isAlteraMoedaBaixa() ? "S" : "N");
        dadosBaixaElem.setAttribute("vlrDesdobNegociacao", StringUtils.getNullAsEmpty(Double.valueOf(dadosBaixa
                .getVlrDesdobNegociacao())));
        dadosBaixaElem.setAttribute("desdobramento", StringUtils.getNullAsEmpty(dadosBaixa.getDesdobramento()));
        dadosBaixaElem.setAttribute("regimeCaixa", dadosBaixa.isRegimeCaixa() ? "S" : "N");

        //Tag de controle de impostos retroativos
        dadosBaixaElem.setAttribute("reterImpostosRetroativos", dadosBaixa.isReterImpostosRetroativos() ? "S" : "N");
        dadosBaixaElem.setAttribute("retencaoRetroativa", dadosBaixa.isRetencaoRetroativa() ? "S" : "N");

        Element dadosAdicionaisElem = new Element("dadosAdicionais");

        DadosBaixa.DadosAdicionais dadosAdicionais = dadosBaixa.getDadosAdicionais();
        dadosAdicionaisElem.setAttribute("codEmpresa", dadosAdicionais.getCodEmpresa().toString());
        dadosAdicionaisElem.setAttribute("nomeFantasia", dadosAdicionais.getNomeFantasia());

        // The operation code and description are sent only when the settlement has an operation
        // type.
        if (dadosAdicionais.getCodTipoOperacao() != null) {
            dadosAdicionaisElem.setAttribute("codTipoOperacao", dadosAdicionais.getCodTipoOperacao().toString());
            dadosAdicionaisElem.setAttribute("descrOperacao", dadosAdicionais.getDescrOper());
        }

        dadosAdicionaisElem.setAttribute("restricaoTipOper",
                dadosAdicionais.getRestricaoTipOper() == null ? "" : dadosAdicionais.getRestricaoTipOper());
        dadosAdicionaisElem.setAttribute("codBarras",
                StringUtils.getEmptyAsNull(dadosAdicionais.getCodBarras()) != null ? dadosAdicionais.getCodBarras() : "");
        dadosAdicionaisElem.setAttribute("codParc", dadosAdicionais.getCodParc().toString());
        dadosAdicionaisElem.setAttribute("numNota", BigDecimalUtil.getValueOrZero(dadosAdicionais.getNumNota()).toString());

        Element dadosBancariosElem = new Element("dadosBancarios");

        DadosBaixa.DadosBancarios dadosBancarios = dadosBaixa.getDadosBancarios();

        dadosBancariosElem.setAttribute("codConta", dadosBancarios.getCodConta().toString());
        dadosBancariosElem.setAttribute("descrConta", StringUtils.getNullAsEmpty(dadosBancarios.getDescrConta()));
        dadosBancariosElem.setAttribute("codLancamento", dadosBancarios.getCodLancamento().toString());
        dadosBancariosElem.setAttribute("descrLancamento",
                StringUtils.getNullAsEmpty(dadosBancarios.getDescrLancamento()));
        dadosBancariosElem.setAttribute("subTipTit", StringUtils.getNullAsEmpty(dadosBancarios.getSubTipTit()));

        if (dadosBancarios.getDataConciliacao() != null) {
            dadosBancariosElem.setAttribute("dataConciliacao",
                    simpleDateFormat.format(dadosBancarios.getDataConciliacao()));
        }

        // Numero do documento: nosso numero, senao numero da duplicata, senao o numero do documento bancario
        BigDecimal numDoc = null;

        if (dadosBaixa.getNossoNum() != null) {
            try {
                numDoc = new BigDecimal(StringUtils.right(dadosBaixa.getNossoNum(), 9));
            } catch (NumberFormatException e) {

            }
        }

        if ((BigDecimalUtil.getValueOrZero(numDoc)).intValue() == 0) {

            if ((BigDecimalUtil.getValueOrZero(dadosBaixa.getNumDuplicata())).intValue() != 0) {
                numDoc = dadosBaixa.getNumDuplicata();
            } else {
                numDoc = dadosBancarios.getNumDocumento();
            }

        }

        dadosBancariosElem.setAttribute("numDocumento", numDoc == null ? "" : numDoc.toString());
        dadosBancariosElem.setAttribute("historico", StringUtils.getNullAsEmpty(dadosBancarios.getHistorico()));
        dadosBancariosElem.setAttribute("codTipTit", dadosBancarios.getCodTipTit().toString());
        dadosBancariosElem.setAttribute("descrTipTit", StringUtils.getNullAsEmpty(dadosBancarios.getDescrTipTit()));
        dadosBancariosElem.setAttribute("subTipTit", dadosBancarios.getSubTipTit());
        dadosBancariosElem.setAttribute("codBco", dadosBancarios.getCodBanco().toString());
        dadosBancariosElem.setAttribute("descrBco", StringUtils.getNullAsEmpty(dadosBancarios.getDescrBanco()));
        dadosBancariosElem.setAttribute("vlrMoedaBaixa",
                BigDecimalUtil.getRounded(dadosBancarios.getVlrMoedaBaixa(), paramDecVlrMoeda).toString());
        dadosBancariosElem.setAttribute("sizeHistorico", String.valueOf(FinanceiroUtils.getTamanhoHistorico()));

        Element impostosElem = new Element("impostos");
        DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
        Collection outrosImpostosMensaisInfo = impostos.getOutrosImpostosMensaisInfo();

        // One imposto element is written per monthly tax. totalRetido shows the revenue total when
        // RECDESP is 1 and the expense total otherwise.
        if (!outrosImpostosMensaisInfo.isEmpty()) {
            for (Iterator ite = outrosImpostosMensaisInfo.iterator(); ite.hasNext();) {
                OutrosImpostosInfo impostoMensalInfo = (OutrosImpostosInfo) ite.next();
                Element impostoElem = new Element("imposto");

                impostoElem.setAttribute("codImposto", impostoMensalInfo.getCodImposto().toString());
                impostoElem.setAttribute("aliquota", BigDecimalUtil.getRounded(impostoMensalInfo.getAliquota(), 2)
                        .toString());
                impostoElem.setAttribute("reducaoBase", BigDecimalUtil.getRounded(impostoMensalInfo.getReducaoBase(), 2)
                        .toString());
                impostoElem.setAttribute("totalRetido", dadosBaixa.getRecdesp() == 1 ? BigDecimalUtil.getRounded(
                        impostoMensalInfo.getTotalRetidoReceitas(), 2).toString() : BigDecimalUtil.getRounded(
                        impostoMensalInfo.getTotalRetidoDespesas(), 2).toString());
                impostoElem.setAttribute("valorMinimo",
                        BigDecimalUtil.getRounded(impostoMensalInfo.getValorMinimo(), 2).toString());

                impostosElem.addContent(impostoElem);
            }
        }

        impostosElem.setAttribute("inssRetido", impostos.isInssRetido() ? "S" : "N");
        impostosElem.setAttribute("irrfRetido", impostos.isIrrfRetido() ? "S" : "N");
        impostosElem.setAttribute("issRetido", impostos.isIssRetido() ? "S" : "N");
        impostosElem.setAttribute("retencaoParcial", impostos.isRetencaoParcial() ? "S" : "N");
        impostosElem.setAttribute("baseDevidaOutrosImpostosMensais",
                BigDecimalUtil.getRounded(impostos.getBaseDevidaOutrosImpostosMensais(), 2).toString());
        impostosElem.setAttribute("outrosImpostos", BigDecimalUtil.getRounded(impostos.getOutrosImpostos(), 2)
                .toString());
        impostosElem.setAttribute("outrosImpostosMensais",
                BigDecimalUtil.getRounded(impostos.getOutrosImpostosMensais(), 2).toString());
        impostosElem.setAttribute("vlrInss", BigDecimalUtil.getRounded(impostos.getVlrInss(), 2).toString());
        impostosElem.setAttribute("vlrIrrf", BigDecimalUtil.getRounded(impostos.getVlrIrrf(), 2).toString());
        impostosElem.setAttribute("vlrIss", BigDecimalUtil.getRounded(impostos.getVlrIss(), 2).toString());
        impostosElem.setAttribute("vlrVendor", BigDecimalUtil.getRounded(impostos.getVlrVendor(), 2).toString());

        Element valoresBaixaElem = new Element("valoresBaixa");
        DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        valoresBaixaElem.setAttribute("tipoJuros", valoresBaixa.getTipoJuros().toString());
        valoresBaixaElem.setAttribute("tipoMulta", valoresBaixa.getTipoMulta().toString());
        valoresBaixaElem.setAttribute("taxaAdm", BigDecimalUtil.getRounded(valoresBaixa.getTaxaAdm(), 2).toString());
        valoresBaixaElem.setAttribute("vlrDesconto", BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto(), 2)
                .toString());
        valoresBaixaElem.setAttribute("vlrDesdob", BigDecimalUtil.getRounded(valoresBaixa.getVlrDesdob(), 2).toString());
        valoresBaixaElem.setAttribute("vlrDespesasCartorio",
                BigDecimalUtil.getRounded(valoresBaixa.getVlrDespesasCartorio(), 2).toString());
        valoresBaixaElem.setAttribute("vlrJuros", BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros(), 2).toString());
        valoresBaixaElem.setAttribute("vlrJurosLib", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosLib(), 2)
                .toString());
        valoresBaixaElem.setAttribute("vlrJurosNeg", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosNeg(), 2)
                .toString());
        valoresBaixaElem.setAttribute("vlrMulta", BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta(), 2).toString());
        valoresBaixaElem.setAttribute("vlrMultaLib", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaLib(), 2)
                .toString());
        valoresBaixaElem.setAttribute("vlrMultaNeg", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaNeg(), 2)
                .toString());
        valoresBaixaElem.setAttribute("vlrTotal", BigDecimalUtil.getRounded(valoresBaixa.getVlrTotal(), 2).toString());
        valoresBaixaElem.setAttribute("recDesp", String.valueOf(dadosBaixa.getRecdesp()));
        valoresBaixaElem.setAttribute("multaEmb", BigDecimalUtil.getRounded(valoresBaixa.getVlrMultaEmb(), 2)
                .toString());
        valoresBaixaElem.setAttribute("juroEmb", BigDecimalUtil.getRounded(valoresBaixa.getVlrJurosEmb(), 2).toString());
        valoresBaixaElem.setAttribute("vlrMoeda",
                BigDecimalUtil.getRounded(valoresBaixa.getVlrMoeda(), paramDecVlrMoeda).toString());
        valoresBaixaElem.setAttribute("vlrVarCambial",
                BigDecimalUtil.getRounded(valoresBaixa.getVlrVarCambial(), 2).toString());
        valoresBaixaElem.setAttribute("tipoMoeda", valoresBaixa.getTipoMoeda());
        valoresBaixaElem.setAttribute("codMoeda", String.valueOf(valoresBaixa.getCodMoeda()));
        Element dadosPendenciaElem = new Element("dadosPendencia");
        DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
        dadosPendenciaElem.setAttribute("dtVencimento", simpleDateFormat.format(dadosPendencia.getDtVencimento()));

        dadosBaixaElem.addContent(dadosAdicionaisElem);
        dadosBaixaElem.addContent(dadosBancariosElem);
        dadosBaixaElem.addContent(impostosElem);
        dadosBaixaElem.addContent(valoresBaixaElem);
        dadosBaixaElem.addContent(dadosPendenciaElem);

        return dadosBaixaElem;
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so no partial changes made
     * in this call are committed. The rethrow goes through MGEModelException.throwMe.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

    /**
     * Same revenue and expense permission rule as in baixarTitulo, with its own error codes. The
     * title is loaded by NUFIN, so a NUFIN that does not exist fails in the lookup.
     */
    private void verificaAcesso(String resourceID, BigDecimal nuFin, AuthenticationInfo authInfo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        MGEAuthorizationManager authManager = new MGEAuthorizationManager();

        boolean temAcessoAmbos = authManager.possuiAcesso(resourceID, "Baixa", authInfo.getUserID());
        boolean temAcessoRec = authManager.possuiAcesso(resourceID, "BaixaRec", authInfo.getUserID());
        boolean temAcessoDesp = authManager.possuiAcesso(resourceID, "BaixaDesp", authInfo.getUserID());

        DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

        if ((financeiroVO.asInt("RECDESP") == 1) && !(temAcessoRec || temAcessoAmbos)) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00339",
                    new IllegalStateException("Usu\u00e1rio sem permiss\u00e3o para baixar t\u00edtulos de receita!"));
        }

        if ((financeiroVO.asInt("RECDESP") == -1) && !(temAcessoDesp || temAcessoAmbos)) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00338",
                    new IllegalStateException("Usu\u00e1rio sem permiss\u00e3o para baixar t\u00edtulos de despesa!"));
        }
    }

    /**
     * Without an NSUCTF the title is added unchanged. With one, the session is flagged as a
     * card-receipt routine, the receipt is logged, and a second log entry is written when a
     * confirmation answer exists. gerarTEFPorDadosRecebimento may then split the title into
     * several card transactions. The first transaction reuses finVO itself, and every following
     * one uses a copy with its primary key, NUFIN and references cleared, so it becomes a new
     * financial record. Example: two card payments give finVO with VLRBAIXA of one transaction and
     * a new record with the other.
     */
    private void buildDadosRecebimentoCartao(EntityFacade dwfFacade, DadosBaixa dadosBaixa, DynamicVO finVO,
                                             Element elem, BigDecimal userID) throws Exception {
        String nsuCTF = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(elem, "NSUCTF"));

        if (nsuCTF != null) {
            JapeSession.putProperty("br.com.meldaria.mgefin.rotina.recebimento.com.cartao", true);

            RecebimentoComCartaoHelper.DadosRecebimento recebimento = RecebimentoComCartaoHelper.buildDadosRecebimento(
                    elem, userID);

            RecebimentoComCartaoHelper.logRecebimento(recebimento, false);

            if (StringUtils.getEmptyAsNull(recebimento.getRetornoConfirmacao()) != null) {
                RecebimentoComCartaoHelper.logRecebimento(recebimento, true);
            }

            Map<String, RecebimentoComCartaoHelper.DadosRecebimento> recebimetnos = RecebimentoComCartaoHelper
                    .gerarTEFPorDadosRecebimento(dwfFacade, recebimento, finVO);

            Iterator<Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento>> it = recebimetnos.entrySet().iterator();

            DynamicVO voCorrente = finVO;
            while (it.hasNext()) {
                Map.Entry<String, RecebimentoComCartaoHelper.DadosRecebimento> entry = it.next();

                RecebimentoComCartaoHelper.DadosRecebimento dr = (RecebimentoComCartaoHelper.DadosRecebimento) entry
                        .getValue();

                voCorrente.setAceptTransientProperties(true);

                voCorrente.setProperty("DADOS_RECEBIMENTO", dr);
                voCorrente.setProperty("RECEBCARTAO", "S");
                voCorrente.setProperty("VLRBAIXA", dr.getVlrTransacao());

                dadosBaixa.addTipoTitulo((FinanceiroVO) voCorrente.wrapInterface(FinanceiroVO.class));

                // The copy is made only when another entry follows, so no unused record is created
                // after the last transaction.
                if (it.hasNext()) {
                    voCorrente = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
                    ValueObjectManager.getSingleton().copyValueObject(finVO, voCorrente);
                    voCorrente.setPrimaryKey(null);
                    voCorrente.setProperty("NUFIN", null);
                    voCorrente.clearReferences();
                }
            }
        } else {
            dadosBaixa.addTipoTitulo((FinanceiroVO) finVO.wrapInterface(FinanceiroVO.class));
        }
    }

    /**
     * Callers only call this after temBaixaAgrupada returned true, so the helper is not null here.
     * It returns the NUFIN of the record produced by agrupar.
     */
    private BigDecimal agruparFinanceiros(Element paramElem) throws Exception {
        BaixaAgrupadaHelper helper = buildBaixaAgrupadaHelper(paramElem);
        DynamicVO finVO = helper.agrupar();
        return finVO.asBigDecimal("NUFIN");
    }

    /**
     * Returns null when the element is null or does not ask for grouped settlement. baixarTitulo
     * uses that null to choose the non-grouped path.
     */
    private BaixaAgrupadaHelper buildBaixaAgrupadaHelper(Element paramElem) throws Exception {
        BaixaAgrupadaHelper helper = null;
        if(paramElem != null && BaixaAgrupadaHelper.temBaixaAgrupada(paramElem)) {
            helper = BaixaAgrupadaHelper.buildInstance(paramElem);
        }
        return helper;
    }

    /**
     * Built from the same element as the grouping helper, but selected when the request carries a
     * load-order settlement instead.
     */
    private BaixaAgrupadaHelper buildBaixaAgrupadaHelperParaAcerto(Element paramElem) throws Exception {
        BaixaAgrupadaHelper helper = null;
        if(paramElem != null && BaixaAgrupadaHelper.temAcertoOrdemCarga(paramElem)) {
            helper = BaixaAgrupadaHelper.buildInstance(paramElem);
        }
        return helper;
    }

    private static class DadosBaixaParam {
        private AuthenticationInfo authInfo;
        private BigDecimal nuFin;
        private Timestamp dtBaixa;
        private boolean reterImpostosRetroativos;
    }

    /**
     * Simulates other taxes, calculated inside the amount, for a settlement and its pending
     * remainder. Nothing is returned in the amounts when the title already has typed-in taxes
     * (TGFIMF rows with DIGITADO = 'S'); only temImpostoDigitado="true" is sent then. Later
     * recalculations simply simulate taxes on the given settlement and pending values.
     */
    public void recalcularOutrosImpostosVlrMinimo(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nufin");
            BigDecimal valorBaixa = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrBaixa");
            BigDecimal valorPendencia = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrPendencia");
            BigDecimal vlrMulta = BigDecimalUtil
                    .getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters, "vlrMulta"));
            BigDecimal vlrMultaNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters,
                    "vlrMultaNeg"));
            BigDecimal vlrDespCartorio = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters,
                    "vlrDespCartorio"));
            BigDecimal vlrJuro = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters, "vlrJuro"));
            BigDecimal vlrJurosNeg = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters,
                    "vlrJurosNeg"));
            BigDecimal valorDesconto = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters,
                    "vlrDesconto"));
            BigDecimal vlrTaxaAdm = BigDecimalUtil
                    .getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parameters, "vlrTaxaAdm"));

            BigDecimal valorTotal = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrTotal");
            boolean primeiroRecalculo = "S".equals(XMLUtils.getAttributeAsString(parameters, "primeiroRecalculo"));
            boolean temImpostoDigitado = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFIMF",
                    "DIGITADO = 'S' AND NUFIN = ?", new Object[] {nuFin})).intValue() > 0;

            Collection<BigDecimal> valoresTitulos = XMLUtils.getChild(parameters, "titulos") == null ? null : XMLUtils
                    .getChildrenContentAsBigDecimalCollection(XMLUtils.getChild(parameters, "titulos"), "titulo");

            BaixaHelper baixaHelper = new BaixaHelper(nuFin, authInfo.getUserID());

            Element vlrOutrosImpostosElement = new Element("outrosImpostos");
            vlrOutrosImpostosElement.setAttribute("temImpostoDigitado", temImpostoDigitado ? "true" : "false");
            if (!temImpostoDigitado) {
                if (primeiroRecalculo) {
                    // First recalculation with several titles: the sum of discount minus fine,
                    // negotiated fine, notary costs, interest and negotiated interest, plus admin
                    // fee, is spread over the titles by weight. Example: titles 300 and 100
                    // (weights 0.75 and 0.25), discount 20 and interest 4 give 16. The simulations
                    // then run on 312 and 104, and their split and tax values are summed.
                    if (valoresTitulos != null && !valoresTitulos.isEmpty()) {
                        BigDecimal newVlrBaixa = BigDecimal.ZERO;
                        BigDecimal newVlrOutImpBaixa = BigDecimal.ZERO;
                        BigDecimal valorTotalTitulos = BigDecimal.ZERO;
                        for (BigDecimal vlr : valoresTitulos) {
                            valorTotalTitulos = valorTotalTitulos.add(vlr);
                        }
                        BigDecimal vlrCompoemDesdobramento = valorDesconto.subtract(vlrMulta).subtract(vlrMultaNeg)
                                .subtract(vlrDespCartorio).subtract(vlrJuro).subtract(vlrJurosNeg).add(vlrTaxaAdm);
                        for (BigDecimal vlr : valoresTitulos) {
                            // Division uses 64 significant digits with HALF_UP, so a weight like
                            // 1/3 is exact enough before multiplying. A total of zero across the
                            // titles would fail here with an ArithmeticException.
                            BigDecimal indice = vlr.divide(valorTotalTitulos,
                                    new MathContext(64, RoundingMode.HALF_UP));
                            OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = baixaHelper
                                    .simularValorOutrosImpostosCalcPorDentro(vlr
                                            .add(vlrCompoemDesdobramento.multiply(indice)));
                            newVlrBaixa = newVlrBaixa.add(impostoCalculadoPorDentro.getValorDesdobramento());
                            newVlrOutImpBaixa = newVlrOutImpBaixa.add(impostoCalculadoPorDentro.getValorImposto());
                        }
                        // The pending amount is recomputed as the total minus the new settlement
                        // value, and the pending tax is then simulated on it.
                        valorPendencia = valorTotal.subtract(newVlrBaixa);
                        vlrOutrosImpostosElement.setAttribute("vlrBaixa", newVlrBaixa.toString());
                        vlrOutrosImpostosElement.setAttribute("vlrOutrosImpostosBaixa", newVlrOutImpBaixa.toString());
                    } else {
                        OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = baixaHelper
                                .simularValorOutrosImpostosCalcPorDentro(valorBaixa, valorTotal);
                        vlrOutrosImpostosElement.setAttribute("vlrBaixa", impostoCalculadoPorDentro
                                .getValorDesdobramento().toString());
                        vlrOutrosImpostosElement.setAttribute("vlrOutrosImpostosBaixa", impostoCalculadoPorDentro.getValorImposto()
                                .toString());
                        valorPendencia = valorTotal.subtract(impostoCalculadoPorDentro.getValorDesdobramento());
                    }
                    vlrOutrosImpostosElement.setAttribute("vlrOutrosImpostosPendencia", baixaHelper
                            .simularValorOutrosImpostos(valorPendencia, valorTotal, true).toString());
                } else {
                    vlrOutrosImpostosElement.setAttribute("vlrBaixa", valorBaixa.toString());
                    vlrOutrosImpostosElement.setAttribute("vlrOutrosImpostosBaixa", baixaHelper
                            .simularValorOutrosImpostos(valorBaixa, valorTotal).toString());
                    vlrOutrosImpostosElement.setAttribute("vlrOutrosImpostosPendencia",
                            baixaHelper.simularValorOutrosImpostos(valorPendencia, valorTotal, true).toString());
                }
            }
            ctx.getBodyElement().addContent(vlrOutrosImpostosElement);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Recomputes interest and fine for the pending amount at the settlement date, both rounded to
     * 2 places, through CalculoJuros on the stored title. vlrPendencia must be sent, because it is
     * unboxed through doubleValue.
     */
    public void recalcularJurosMultaDoValorPendente(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Element parameters = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(parameters, "nufin");
            BigDecimal valorPendencia = XMLUtils.getAttributeAsBigDecimal(parameters, "vlrPendencia");
            Timestamp dtBaixa = XMLUtils.getAttributeAsTimestamp(parameters, "dtBaixa");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO tituloEmBaixa = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);

            BigDecimal jurosRecalculado = BigDecimalUtil.getRounded(CalculoJuros.calculaJuros(tituloEmBaixa, valorPendencia.doubleValue(), dtBaixa), 2);
            BigDecimal multaRecalculada = BigDecimalUtil.getRounded(CalculoJuros.calculaMulta(tituloEmBaixa, valorPendencia.doubleValue(), dtBaixa), 2);

            Element valoresRecalculados = new Element("valoresRecalculados");
            valoresRecalculados.setAttribute("penVlrJuro", jurosRecalculado.toString());
            valoresRecalculados.setAttribute("penVlrMulta", multaRecalculada.toString());
            ctx.getBodyElement().addContent(valoresRecalculados);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * PIX settings of one bank account, copied from a ContaBancaria VO by getContaBancaria.
     */
    private static class ContaBancaria {
        String chavePix;
        String urlPix;

        String clientid;
        String clientsecret;
        String apikey;
        String descricao;

        int codbco;

        BigDecimal codConta;

        public String getChavePix() {
            return chavePix;
        }

        public void setChavePix(String chavePix) {
            this.chavePix = chavePix;
        }

        public String getUrlPix() {
            return urlPix;
        }

        public void setUrlPix(String urlPix) {
            this.urlPix = urlPix;
        }

        public int getCodbco() {
            return codbco;
        }

        public void setCodbco(int codbco) {
            this.codbco = codbco;
        }

        public String getClientid() {
            return clientid;
        }

        public void setClientid(String clientid) {
            this.clientid = clientid;
        }

        public String getClientsecret() {
            return clientsecret;
        }

        public void setClientsecret(String clientsecret) {
            this.clientsecret = clientsecret;
        }

        public String getApikey() {
            return apikey;
        }

        public void setApikey(String apikey) {
            this.apikey = apikey;
        }

        public String getDescricao() {
            return descricao;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public BigDecimal getCodConta() {
            return codConta;
        }

        public void setCodConta(BigDecimal codConta) {
            this.codConta = codConta;
        }

        /**
         * PIX is usable when the key, client id and client secret are all set. The URL and API key
         * are not checked here.
         */
        public boolean isPixValido(){
            return (getChavePix() != null && getClientid() != null && getClientsecret() != null);
        }
    }
    /**
     * In-memory copy of a stored TransacaoPIX row, built by getCobrancaExistente. The charge and
     * payment JSON are rebuilt as Transacao objects.
     */
    private static class CobrancaExistente {
        BigDecimal seqpix;
        BigDecimal nufin;
        String idtransacao;
        BigDecimal vlrtransacao;
        Timestamp dttransacao;
        String chaverecebedor;
        String nomepagador;
        String cpfcnpjpagador;

        Transacao dadoscobranca;
        Transacao dadospagamento;
        String status;
        public BigDecimal getSeqpix() {
            return seqpix;
        }
        public void setSeqpix(BigDecimal seqpix) {
            this.seqpix = seqpix;
        }
        public BigDecimal getNufin() {
            return nufin;
        }
        public void setNufin(BigDecimal nufin) {
            this.nufin = nufin;
        }
        public String getIdtransacao() {
            return idtransacao;
        }
        public void setIdtransacao(String idtransacao) {
            this.idtransacao = idtransacao;
        }
        public BigDecimal getVlrtransacao() {
            return vlrtransacao;
        }
        public void setVlrtransacao(BigDecimal vlrtransacao) {
            this.vlrtransacao = vlrtransacao;
        }
        public Timestamp getDttransacao() {
            return dttransacao;
        }
        public void setDttransacao(Timestamp dttransacao) {
            this.dttransacao = dttransacao;
        }
        public String getChaverecebedor() {
            return chaverecebedor;
        }
        public void setChaverecebedor(String chaverecebedor) {
            this.chaverecebedor = chaverecebedor;
        }
        public String getNomepagador() {
            return nomepagador;
        }
        public void setNomepagador(String nomepagador) {
            this.nomepagador = nomepagador;
        }
        public String getCpfcnpjpagador() {
            return cpfcnpjpagador;
        }
        public void setCpfcnpjpagador(String cpfcnpjpagador) {
            this.cpfcnpjpagador = cpfcnpjpagador;
        }
        public Transacao getDadoscobranca() {
            return dadoscobranca;
        }
        public void setDadoscobranca(Transacao dadoscobranca) {
            this.dadoscobranca = dadoscobranca;
        }
        public Transacao getDadospagamento() {
            return dadospagamento;
        }
        public void setDadospagamento(Transacao dadospagamento) {
            this.dadospagamento = dadospagamento;
        }
        public String getStatus() {
            return status;
        }
        public void setStatus(String status) {
            this.status = status;
        }
    }

    /**
     * Requests a bank certificate for an account's PIX setup, using the site, e-mail, country and
     * temporary token from the request and the city and state of the account's company. A 200
     * answer is parsed as JSON: the full body is stored in the HTTP session as "Arquivo" and
     * returned as the p12 attribute, and the "certificado" field is saved through
     * PixComVencimentoHelper. Any other status returns the body text as the message. Unlike the
     * other entry points, errors outside the service call propagate unchanged.
     */
    public void gerarCredenciaisItau(final ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String codConta = XMLUtils.getAttributeAsString(param, "CODCTABCOINT");
            String site = XMLUtils.getAttributeAsString(param, "SITE");
            String email = XMLUtils.getAttributeAsString(param, "EMAIL");
            String token = XMLUtils.getAttributeAsString(param, "TOKEN");
            DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codConta});
            String cidade = contaBancariaVO.asString("Empresa.Cidade.NOMECID");
            String estado = contaBancariaVO.asString("Empresa.Cidade.UnidadeFederativa.UF");
            String pais = XMLUtils.getAttributeAsString(param, "PAIS");
            ContaBancaria conta = getContaBancaria(contaBancariaVO);
            Banco banco = BancoUtil.getEnumBanco(conta.getCodbco());
            CSRDTO csrdto = new CSRDTO();
            csrdto.setSite(site);
            csrdto.setCidade(cidade);
            csrdto.setEstado(estado);
            csrdto.setPais(pais);
            csrdto.setChavePix(conta.getChavePix());
            csrdto.setClientId(conta.getClientid());
            csrdto.setClientSecret(conta.getClientsecret());
            csrdto.setTokenTemporario(token);

            PIXService.Response response;
            // Failures building or calling the PIX service are wrapped in CORE_E07101, with the
            // cause message appended when there is one.
            try{
                PIXService pix = new PIXService(PixComVencimentoHelper.getUrlValidada(conta.getUrlPix()), banco, conta.getChavePix(), conta.getClientid(), conta.getClientsecret(), conta.getApikey());
                response = pix.gerarCertificadoItau(csrdto);
            }catch(Exception e){
                e.printStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append("N\u00e3o foi poss\u00edvel gerar a credencial.");
                sb.append(e.getMessage() != null ? " Veja o erro: \n" + e.getMessage() : "");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07101", new Exception(sb.toString()));
            }

            Element msg = new Element("mensagem");
            if(response.statusCode == 200){
                String resposta = response.body;
                JsonParser parser = new JsonParser();
                JsonElement respostaJsonElement = parser.parse(resposta);
                msg.setText("Certificado gerado com sucesso. Salve-o sem alterar o nome do arquivo");
                ctx.getHttpRequest().getSession().setAttribute("Arquivo", response.body);
                Element retElem = new Element("result");
                retElem.setAttribute("success", "true");
                JsonObject respostaJson = respostaJsonElement.getAsJsonObject();
                respostaJson.get("secret").getAsString();
                String certificado = respostaJson.get("certificado").getAsString();
                retElem.setAttribute("p12", response.body);
                ctx.getBodyElement().addContent(retElem);
                PixComVencimentoHelper.salvarCertificado(csrdto, codConta, email, certificado);
            }else{
                msg.setText(response.body.toString());
            }
            ctx.getBodyElement().addContent(msg);
        }finally{
            JapeSession.close(hnd);
        }

    }

    /**
     * Prints the PIX for a receivable title. If the title has no stored EMV code yet, the charge
     * with due date is registered first. nufin is required, and any failure marks rollback.
     */
    public void imprimirPix(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");

            if(nufin == null){
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07263", new Exception("Para 'Imprimir Pix' \u00e9 necess\u00e1rio selecionar um t\u00edtulo de Receita."));
            }

            DynamicVO financeiroVO = PixComVencimentoHelper.getFinanceiroVO(dwfFacade, nufin);

            if(StringUtils.isEmpty(financeiroVO.asString("EMVPIX"))){
                PixComVencimentoHelper.registrarCobrancaComVencimento(nufin);
            }
            PixComVencimentoHelper.gerarImpressaoPix(nufin);

        }catch(Exception e){
            throwExceptionRollingBack(e);
        }finally{
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns a PIX charge for the title and account. It creates one, reuses the stored one, or
     * stops with a client event when the stored charge belongs to another account's PIX key. The
     * result is <cobranca txid imagem codigo nufin codConta [status valorPago]/>, where codigo is
     * the charge's EMV or, when that is empty, the QR code's EMV.
     */
    public void registrarCobrancaPix(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        retries = 0;

        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "codConta");
            BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
            BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");

            CobrancaExistente cobrancaExistente = getCobrancaExistente(dwfFacade, nufin);

            DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codConta});
            ContaBancaria conta = getContaBancaria(contaBancariaVO);

            Transacao transacao = null;
            Element cobranca = new Element("cobranca");
            // No stored charge: register a new one. A stored charge with a different value is
            // deleted and replaced. Values are compared with compareTo, so 150.00 and 150.0 count
            // as equal and the stored charge is kept.
            if(cobrancaExistente == null){
                transacao = novaCobrancaPix(codConta, valor, nufin);
            }else{
                if(!validaValores(cobrancaExistente, valor)){
                    excluirCobranca(cobrancaExistente.getSeqpix());
                    transacao = novaCobrancaPix(codConta, valor, nufin);
                }else{
                    if(!conta.isPixValido()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06641",new Exception("A conta informada para baixa n\u00e3o est\u00e1 preparada para recebimento com PIX. "));
                    }
                    // The stored charge was made under another PIX key. If an account still holds
                    // that key, its live status decides the outcome. An active, unexpired charge
                    // raises ALTERAR_CONTA_BANCARIA, and a concluded one raises
                    // CONCLUIR_COM_OUTRA_CONTA, each cancelling this request when the client
                    // listens for the event. In every other case, including no account holding the
                    // key, the stored charge is replaced by a new one.
                    if(!conta.getChavePix().equals(cobrancaExistente.getChaverecebedor())){
                        Collection<DynamicVO> contas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria","this.CHAVEPIX = ?", new Object[]{cobrancaExistente.getChaverecebedor()}));
                        if(!CollectionUtils.isEmpty(contas)){
                            conta = getContaBancaria((DynamicVO) contas.iterator().next());
                            Banco banco = BancoUtil.getEnumBanco(conta.getCodbco());
                            transacao = consultaTransacaoApi(conta, banco, cobrancaExistente.getIdtransacao());

                            if(TRANSACAO_ATIVA.equals(transacao.getCobranca().getStatus().toString()) && !isExpirado(transacao.getCobranca().getCalendario())
                                    && ctx.clientEventIsRegistered(ALTERAR_CONTA_BANCARIA)){
                                Element eventContent = new Element("alterarConta");
                                eventContent.setAttribute("seqpix", cobrancaExistente.getSeqpix().toString());
                                eventContent.setAttribute("codContaOld", conta.getCodConta().toString());
                                eventContent.setAttribute("codContaNova", codConta.toString());
                                eventContent.setAttribute("descrConta", conta.getDescricao());
                                eventContent.setAttribute("valor", valor.toString());
                                eventContent.setAttribute("nufin", nufin.toString());
                                ctx.addClientEvent(ALTERAR_CONTA_BANCARIA, eventContent);
                                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06642", new ServiceCanceledException());
                            }
                            if(TRANSACAO_CONCLUIDA.equals(transacao.getCobranca().getStatus().toString())
                                    && ctx.clientEventIsRegistered(CONCLUIR_COM_OUTRA_CONTA)){
                                Element eventContent = new Element("alterarConta");

                                eventContent.setAttribute("codContaOld", conta.getCodConta().toString());
                                eventContent.setAttribute("descrConta", conta.getDescricao());
                                ctx.addClientEvent(CONCLUIR_COM_OUTRA_CONTA, eventContent);
                                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06642", new ServiceCanceledException());
                            }

                            excluirCobranca(cobrancaExistente.getSeqpix());
                            transacao = novaCobrancaPix(codConta, valor, nufin);
                        }else{
                            excluirCobranca(cobrancaExistente.getSeqpix());
                            transacao = novaCobrancaPix(codConta, valor, nufin);
                        }
                    }else{
                        // Same PIX key: the stored charge is checked against the API and kept or
                        // replaced by getTransacaoValidada.
                        transacao = getTransacaoValidada(conta, valor, nufin, cobranca, cobrancaExistente);
                    }
                }
            }

            if(transacao != null){
                XMLUtils.setAttibuteValue(cobranca, "txid", transacao.getCobranca().getTxid());
                XMLUtils.setAttibuteValue(cobranca, "imagem", transacao.getQrCodePIX().getImagem_base64());

                if(!StringUtils.isEmpty(transacao.getCobranca().getEmv()))
                {
                    XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getCobranca().getEmv());
                }else{
                    XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getQrCodePIX().getEmv());
                }
            }
            XMLUtils.setAttibuteValue(cobranca, "nufin", nufin);
            XMLUtils.setAttibuteValue(cobranca, "codConta", conta.getCodConta());
            ctx.getBodyElement().addContent(cobranca);
        }catch(Exception e){
            throwExceptionRollingBack(e);
        }finally{
            JapeSession.close(hnd);
        }
    }

    /**
     * Shows the stored charge through the account that owns its PIX key, answering the
     * CONCLUIR_COM_OUTRA_CONTA event. With no stored charge nothing is added to the body. With no
     * account for the key, an empty cobranca element is added.
     */
    public void recuperarCobrancaComOutraConta(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
            BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");
            CobrancaExistente cobrancaExistente = getCobrancaExistente(dwfFacade, nufin);

            if(cobrancaExistente != null){
                Collection<DynamicVO> contas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria","this.CHAVEPIX = ?", new Object[]{cobrancaExistente.getChaverecebedor()}));
                Element cobranca = new Element("cobranca");
                Transacao transacao = null;
                if(!CollectionUtils.isEmpty(contas)){
                    ContaBancaria conta = getContaBancaria((DynamicVO) contas.iterator().next());
                    transacao = getTransacaoValidada(conta, valor, nufin, cobranca, cobrancaExistente);

                    if(transacao != null){
                        XMLUtils.setAttibuteValue(cobranca, "txid", transacao.getCobranca().getTxid());
                        XMLUtils.setAttibuteValue(cobranca, "imagem", transacao.getQrCodePIX().getImagem_base64());
                        XMLUtils.setAttibuteValue(cobranca, "nufin", nufin);
                        XMLUtils.setAttibuteValue(cobranca, "codConta", conta.getCodConta());
                        if(!StringUtils.isEmpty(transacao.getCobranca().getEmv()))
                        {
                            XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getCobranca().getEmv());
                        }else{
                            XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getQrCodePIX().getEmv());
                        }
                    }
                }
                ctx.getBodyElement().addContent(cobranca);
            }
        }catch(Exception e){
            MGEModelException.throwMe(e);
        }finally{
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers the ALTERAR_CONTA_BANCARIA event: deletes the stored charge by seqpix and registers
     * a new one on the chosen account.
     */
    public void gerarCobrancaComOutraConta(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        retries = 0;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "codConta");
            BigDecimal valor = XMLUtils.getAttributeAsBigDecimal(param, "valor");
            BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");
            BigDecimal seqpix = XMLUtils.getAttributeAsBigDecimal(param, "seqpix");
            DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codConta});
            ContaBancaria conta = getContaBancaria(contaBancariaVO);
            excluirCobranca(seqpix);
            Transacao transacao = novaCobrancaPix(conta.getCodConta(), valor, nufin);
            Element cobranca = new Element("cobranca");
            XMLUtils.setAttibuteValue(cobranca, "txid", transacao.getCobranca().getTxid());
            XMLUtils.setAttibuteValue(cobranca, "imagem", transacao.getQrCodePIX().getImagem_base64());
            XMLUtils.setAttibuteValue(cobranca, "nufin", nufin);
            XMLUtils.setAttibuteValue(cobranca, "codConta", conta.getCodConta());
            if(!StringUtils.isEmpty(transacao.getCobranca().getEmv()))
            {
                XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getCobranca().getEmv());
            }else{
                XMLUtils.setAttibuteValue(cobranca, "codigo", transacao.getQrCodePIX().getEmv());
            }
            ctx.getBodyElement().addContent(cobranca);
        }catch(Exception e){
            throwExceptionRollingBack(e);
        }finally{
            JapeSession.close(hnd);
        }
    }

    /**
     * Looks up the stored charge's live status. A status other than ATIVA or CONCLUIDA deletes it
     * and returns a newly registered charge. An active charge past its expiration is also deleted
     * and re-registered. For a concluded charge, status and paid value are written to the cobranca
     * element. In this branch the returned data is the stored DADOSCOBRANCA charge.
     */
    private Transacao getTransacaoValidada(ContaBancaria conta, BigDecimal valor, BigDecimal nufin, Element cobranca, CobrancaExistente cobrancaExistente) throws Exception{
        retries = 0;
        Transacao transacao;
        Banco banco = BancoUtil.getEnumBanco(conta.getCodbco());
        transacao = consultaTransacaoApi(conta, banco, cobrancaExistente.getIdtransacao());

        if (!TRANSACAO_ATIVA.equals(transacao.getCobranca().getStatus().toString()) && !TRANSACAO_CONCLUIDA.equals(transacao.getCobranca().getStatus().toString())) {
            excluirCobranca(cobrancaExistente.getSeqpix());
            transacao = novaCobrancaPix(conta.getCodConta(), valor, nufin);
        }else{
            if ("ATIVA".equals(transacao.getCobranca().getStatus().toString()) && isExpirado(transacao.getCobranca().getCalendario())) {
                excluirCobranca(cobrancaExistente.getSeqpix());
                transacao = novaCobrancaPix(conta.getCodConta(), valor, nufin);
            }else if("CONCLUIDA".equals(transacao.getCobranca().getStatus().toString())){
                XMLUtils.setAttibuteValue(cobranca, "status", "CONCLUIDA");
                XMLUtils.setAttibuteValue(cobranca, "valorPago", transacao.getCobranca().getPagamento().getValor());
            }
            transacao = cobrancaExistente.getDadoscobranca();
        }
        return transacao;
    }

    /**
     * Adds the charge's expiration amount to its RFC 3339 creation time through TimeUtils.add. The
     * charge counts as expired when that moment is before now.
     */
    private Boolean isExpirado(Calendario calendario) throws Exception {

        Timestamp dataCriacao = TimeUtils.buildTimestampRFC3339(calendario.getCriacao());
        Timestamp dataExpiracao = new Timestamp(TimeUtils.add(dataCriacao.getTime(),calendario.getExpiracao(), 13));
        if(dataExpiracao.compareTo(TimeUtils.getNow()) < 0){
            return true;
        }
        return false;
    }

    /**
     * Registers a new PIX charge for the title on the given account and stores it in TransacaoPIX
     * and in the title's EMV. The charge message carries the partner's document, name and net
     * value, each part left out when empty.
     */
    private Transacao novaCobrancaPix(BigDecimal codConta, BigDecimal valor, BigDecimal nufin) throws Exception {
        NativeSql sqlbase64 = null;
        JdbcWrapper jdbcWrapper = null;
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        jdbcWrapper = dwfFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        DynamicVO financeiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nufin});
        DynamicVO parceiroVO = financeiroVO.asDymamicVO("Parceiro");
        String nomeParc = parceiroVO.asString("NOMEPARC");
        String cgcCpfParc = parceiroVO.asString("CGC_CPF");
        StringBuffer mensagem = new StringBuffer();
        mensagem.append(StringUtils.isNotEmpty(cgcCpfParc) ? "Documento:" + cgcCpfParc : "");
        mensagem.append(StringUtils.isNotEmpty(nomeParc) ? " Parceiro:" + nomeParc : "");
        mensagem.append(valor != null ? " Valor liquido:" + valor : "");
        DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codConta});
        ContaBancaria conta = getContaBancaria(contaBancariaVO);

        Banco banco = BancoUtil.getEnumBanco(conta.getCodbco());

        sqlbase64 = new NativeSql(jdbcWrapper);

        // Picks the most recently activated certificate whose data contains the account's PIX key,
        // with Oracle ROWNUM or TOP 1 syntax. The certificate is passed to PIXService only when
        // one is found.
        if(jdbcWrapper.isOracle()) {
            sqlbase64.appendSql(
                    "SELECT CERTIFICADO FROM " +
                            "(SELECT CERTIFICADO FROM tgfcert " +
                            "WHERE DADOSCERTIFICADO LIKE CONCAT(CONCAT('%', :CHAVE), '%') ORDER BY DTATIVACAO DESC) CER" +
                            " WHERE ROWNUM = 1");
        }else{
            sqlbase64.appendSql("SELECT TOP 1 CERTIFICADO FROM tgfcert " +
                    "WHERE DADOSCERTIFICADO LIKE CONCAT('%', :CHAVE, '%') ORDER BY DTATIVACAO DESC");
        }

        sqlbase64.setNamedParameter("CHAVE", conta.getChavePix());

        ResultSet rset = sqlbase64.executeQuery();
        Transacao transacao = null;
        String base64Value = rset != null && rset.next() ? rset.getString("CERTIFICADO") : null;
        try{
            if(!conta.isPixValido()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06645",new Exception("A conta informada para baixa n\u00e3o est\u00e1 preparada para recebimento com PIX."));
            }
            try{
                PIXService pix;
                if(StringUtils.isNotEmpty(base64Value)){
                    pix = new PIXService(PixComVencimentoHelper.getUrlValidada(conta.getUrlPix()), banco, conta.getChavePix(), conta.getClientid(), conta.getClientsecret(), conta.getApikey(), base64Value);
                }else{
                    pix = new PIXService(PixComVencimentoHelper.getUrlValidada(conta.getUrlPix()), banco, conta.getChavePix(), conta.getClientid(), conta.getClientsecret(), conta.getApikey());
                }
                // Waits one second before each registration attempt, including the retries below.
                TimeUnit.SECONDS.sleep(1);
                // The registration call is chosen by document length: 11 characters is a CPF, 14 a
                // CNPJ, and any other length or null registers with no CPF or CNPJ.
                if(isValidCPF(cgcCpfParc)){
                    transacao = pix.registrarCobrancaCpf(nomeParc, cgcCpfParc, valor, mensagem.toString(), base64Value);
                }else if(isValidCNPJ(cgcCpfParc)){
                    transacao = pix.registrarCobrancaCnpj(nomeParc, cgcCpfParc, valor, mensagem.toString(), base64Value);
                }else{
                    transacao = pix.registrarCobrancaSemCpfCnpj(nomeParc, cgcCpfParc, valor, mensagem.toString(), base64Value);
                }
                salvarCobranca(transacao, nufin);

                PixComVencimentoHelper.salvarEmvPix(transacao, nufin);
            }catch(Exception e){

                while(retries < 3){
                    retries++;
                    novaCobrancaPix(codConta, valor, nufin);
                }
                e.printStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append("N\u00e3o foi poss\u00edvel gerar o QR Code para recebimento.");
                sb.append(e.getMessage() != null ? " Veja o erro: \n" + e.getMessage() : "");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06643", new Exception(sb.toString()));
            }
        }finally{
            if(rset != null){
                rset.close();
            }
            if(sqlbase64 != null){
                NativeSql.releaseResources(sqlbase64);
            }
        }

        return transacao;
    }

    /**
     * Checks a charge by txid on the account that matches both the stored receiver key and the
     * requested codConta. When the charge is concluded, the payment is saved and returned with
     * receipt, date, time, value, payer name and id. The payer's CNPJ is sent when present,
     * otherwise the CPF. An unpaid charge returns an empty pagamento element. Without a stored
     * charge or a matching account, nothing is added.
     */
    public void consultaTransacaoPix(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String txid = XMLUtils.getAttributeAsString(param, "txid");
            BigDecimal nufin = XMLUtils.getAttributeAsBigDecimal(param, "nufin");
            BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "codConta");
            CobrancaExistente cobrancaExistente = getCobrancaExistente(dwfFacade, nufin);

            if(cobrancaExistente != null){
                Collection<DynamicVO> contas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ContaBancaria","this.CHAVEPIX = ? AND CODCTABCOINT = ?", new Object[]{cobrancaExistente.getChaverecebedor(), codConta}));
                if(!CollectionUtils.isEmpty(contas)){
                    ContaBancaria conta = getContaBancaria((DynamicVO) contas.iterator().next());
                    Banco banco = BancoUtil.getEnumBanco(conta.getCodbco());
                    Transacao transacao = consultaTransacaoApi(conta, banco, txid);
                    Element pagamento = new Element("pagamento");
                    if(TRANSACAO_CONCLUIDA.equals(transacao.getCobranca().getStatus().toString())){
                        salvarPagamento(transacao, nufin);
                        Timestamp dhPagamento = tratarDataTransacao(transacao.getCobranca().getPagamento().getHorario());
                        XMLUtils.setAttibuteValue(pagamento, "comprovante", transacao.getComprovante());
                        XMLUtils.setAttibuteValue(pagamento, "data", TimeUtils.formataDDMMYYYY(dhPagamento));
                        XMLUtils.setAttibuteValue(pagamento, "hora", TimeUtils.formataHHMMSS(dhPagamento));
                        XMLUtils.setAttibuteValue(pagamento, "valor",transacao.getCobranca().getPagamento().getValor());
                        XMLUtils.setAttibuteValue(pagamento, "nomePagador",transacao.getCobranca().getPagamento().getPagador().getNome());
                        XMLUtils.setAttibuteValue(pagamento, "idTransacao",transacao.getCobranca().getPagamento().getTxId());
                        String cpfPagador = transacao.getCobranca().getPagamento().getPagador().getCpf();
                        String cnpjPagador = transacao.getCobranca().getPagamento().getPagador().getCnpj();
                        if (StringUtils.isNotEmpty(cnpjPagador)) {
                            XMLUtils.setAttibuteValue(pagamento, "cnpjPagador", cnpjPagador);
                        } else {
                            XMLUtils.setAttibuteValue(pagamento, "cpfPagador", cpfPagador);
                        }
                    }
                    ctx.getBodyElement().addContent(pagamento);
                }
            }
        }catch(Exception e){
            throwExceptionRollingBack(e);
        }finally{
            JapeSession.close(hnd);
        }

    }

    /**
     * Only the length is checked: any 11-character string counts as a CPF and any 14-character
     * string as a CNPJ.
     */
    private static boolean isValidCPF(String cpf) {
        return cpf != null && cpf.length() == 11;
    }

    private static boolean isValidCNPJ(String cnpj) {
        return cnpj != null && cnpj.length() == 14;
    }

    /**
     * Builds a PIXService with the account's settings and returns the charge status for the txid.
     * Failures are wrapped in CORE_E06646, naming the txid.
     */
    private Transacao consultaTransacaoApi(ContaBancaria conta, Banco banco, String txid) throws Exception {
        Transacao transacao = null;
        try{
            PIXService pix = new PIXService(PixComVencimentoHelper.getUrlValidada(conta.getUrlPix()), banco, conta.getChavePix(), conta.getClientid(), conta.getClientsecret(), conta.getApikey());
            transacao = pix.consultaStatusTransacao(txid);
            return transacao;
        }catch(Exception e){
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("N\u00e3o foi poss\u00edvel consultar a transa\u00e7\u00e3o PIX de chave: " + txid);
            sb.append(e.getMessage() != null ? " Veja o erro: \n" + e.getMessage() : "");
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06646", new Exception(sb.toString()));
        }
    }

    /**
     * Creates a TransacaoPIX row from the charge: txid, original value, creation time, receiver
     * key and status. The whole Transacao is stored as Gson JSON in DADOSCOBRANCA, which
     * getCobrancaExistente later reads back.
     */
    private void salvarCobranca(Transacao transacao, BigDecimal nufin) throws Exception {
        Timestamp dtTransacao = tratarDataTransacao(transacao);
        Gson gson = new Gson();
        String dadosCobranca = gson.toJson(transacao);
        char[] dadosCobranca_arr = dadosCobranca.toCharArray();
        JapeWrapper dao = JapeFactory.dao("TransacaoPIX");
        dao.create()
                .set("NUFIN", nufin)
                .set("IDTRANSACAO", transacao.getCobranca().getTxid())
                .set("VLRTRANSACAO", transacao.getCobranca().getValor().getOriginal())
                .set("DTTRANSACAO", dtTransacao)
                .set("CHAVERECEBEDOR", transacao.getCobranca().getChave())
                .set("DADOSCOBRANCA", dadosCobranca_arr)
                .set("STATUS", transacao.getCobranca().getStatus().toString())
                .save();
    }

    private void excluirCobranca(BigDecimal seqPix) throws Exception {
        JapeWrapper dao = JapeFactory.dao("TransacaoPIX");
        dao.delete(seqPix);
    }

    private Timestamp tratarDataTransacao(Transacao transacao) throws Exception {
        return tratarDataTransacao(transacao.getCobranca().getCalendario().getCriacao());
    }

    /**
     * Tries RFC 3339 first and falls back to TimeUtils.buildTimestamp. Only when both parsers fail
     * does it raise CORE_E06647.
     */
    private Timestamp tratarDataTransacao(String dhTransacao) throws Exception {
        Timestamp dtTransacao = null;
        try{
            dtTransacao = TimeUtils.buildTimestampRFC3339(dhTransacao);
        }catch(Exception e){
            e.printStackTrace();
            try {
                dtTransacao = TimeUtils.buildTimestamp(dhTransacao);
            }catch (Exception ex){
                e.printStackTrace();
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06647", new Exception(
                        "N\u00e3o foi poss\u00edvel converter a data de recebimento para gravar a transa\u00e7\u00e3o PIX."));
            }
        }
        return dtTransacao;
    }

    /**
     * Records the payer name, the CNPJ or else the CPF, the payment JSON and the new status on the
     * TransacaoPIX row for this title and txid. If several rows match, the first one returned is
     * updated. No match raises CORE_E06648.
     */
    private void salvarPagamento(Transacao transacao, BigDecimal nufin) throws Exception {
        String cpfPagador = transacao.getCobranca().getPagamento().getPagador().getCpf();
        String cnpjPagador = transacao.getCobranca().getPagamento().getPagador().getCnpj();
        String cpfCnpjPagador = StringUtils.isNotEmpty(cnpjPagador) ? cnpjPagador : cpfPagador;
        Gson gson = new Gson();
        String dadosPagamento = gson.toJson(transacao);
        char[] dadosPagamento_arr = dadosPagamento.toCharArray();
        String idTransacao = transacao.getCobranca().getTxid();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal seqPix = null;
        Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX","this.NUFIN = ? AND this.IDTRANSACAO = ?", new Object[]{nufin, idTransacao}));

        if(CollectionUtils.isEmpty(transacoes)){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06648", new Exception(String.format("Erro ao salvar pagamento. Transa\u00e7\u00e3o PIX n\u00e3o encontrada (NUFIN: %s, IDTRANSACAO: %s)", nufin, idTransacao)));
        }

        seqPix = transacoes.iterator().next().asBigDecimal("SEQPIX");
        JapeWrapper dao = JapeFactory.dao("TransacaoPIX");
        dao.prepareToUpdateByPK(seqPix)
                .set("NOMEPAGADOR", transacao.getCobranca().getPagamento().getPagador().getNome())
                .set("CPFCNPJPAGADOR", cpfCnpjPagador)
                .set("DADOSPAGAMENTO", dadosPagamento_arr)
                .set("STATUS", transacao.getCobranca().getStatus().toString())
                .update();
    }

    /**
     * Reads the first TransacaoPIX row for the title, in whatever order the finder returns, and
     * returns null when there is none. Both JSON columns are parsed back into Transacao, and an
     * empty payment column gives a null payment.
     */
    private CobrancaExistente getCobrancaExistente(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX","this.NUFIN = ? ", new Object[]{nufin}));
        CobrancaExistente cobranca = null;
        if(!CollectionUtils.isEmpty(transacoes)){
            DynamicVO transacaoVO = transacoes.iterator().next();
            Gson gson = new Gson();
            cobranca = new CobrancaExistente();
            cobranca.setSeqpix(transacaoVO.asBigDecimal("SEQPIX"));
            cobranca.setNufin(transacaoVO.asBigDecimal("NUFIN"));
            cobranca.setIdtransacao(transacaoVO.asString("IDTRANSACAO"));
            cobranca.setVlrtransacao(transacaoVO.asBigDecimal("VLRTRANSACAO"));
            cobranca.setDttransacao(transacaoVO.asTimestamp("DTTRANSACAO"));
            cobranca.setChaverecebedor(transacaoVO.asString("CHAVERECEBEDOR"));
            cobranca.setNomepagador(transacaoVO.asString("NOMEPAGADOR"));
            cobranca.setCpfcnpjpagador(transacaoVO.asString("CPFCNPJPAGADOR"));
            cobranca.setDadoscobranca(gson.fromJson(transacaoVO.asString("DADOSCOBRANCA"), Transacao.class));
            cobranca.setDadospagamento(gson.fromJson(transacaoVO.asString("DADOSPAGAMENTO"), Transacao.class));
            cobranca.setStatus(transacaoVO.asString("STATUS"));
        }
        return cobranca;
    }

    private ContaBancaria getContaBancaria(DynamicVO contaBancariaVO) {
        ContaBancaria conta = new ContaBancaria();
        conta.setChavePix(contaBancariaVO.asString("CHAVEPIX"));
        conta.setUrlPix(contaBancariaVO.asString("URLPIX"));
        conta.setCodbco(contaBancariaVO.asInt("CODBCO"));
        conta.setClientid(contaBancariaVO.asString("IDCLIPIX"));
        conta.setClientsecret(contaBancariaVO.asString("SENCLIPIX"));
        conta.setApikey(contaBancariaVO.asString("CHAVEAPIPIX"));
        conta.setCodConta(contaBancariaVO.asBigDecimal("CODCTABCOINT"));
        conta.setDescricao(contaBancariaVO.asString("DESCRICAO"));
        return conta;
    }

    /**
     * Compares with compareTo, so scale is ignored: 10.5 equals 10.50.
     */
    private boolean validaValores(CobrancaExistente cobranca, BigDecimal valor) {
        return cobranca.getVlrtransacao().compareTo(valor) == 0;
    }
}
