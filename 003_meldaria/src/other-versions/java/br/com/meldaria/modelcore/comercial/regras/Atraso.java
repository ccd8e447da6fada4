/*
 * Checks a note header against its partner's overdue debt and blocking flags before insert and
 * before update. validarAtraso first loads the related negotiation type, operation type and
 * partner. It rejects a consumer ICMS classification that the negotiation type does not allow.
 * Where the operation validates overdue debt, it either adds a warning or files an event-8
 * approval request through LiberacaoAlcadaHelper. It then clears the note's event-8 request,
 * except on the limit-approval path. Finally it stops the save when a confirming edit finds a
 * rejected request, or when the partner or, by parameter, its ParceiroMatriz is blocked.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.comercial.AtrasoHelpper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Atraso extends RegraAdapter
{
  @Override
  public void beforeInsert(ContextoRegra ctx)
    throws Exception
  {
    validarAtraso(ctx, false);
  }

  @Override
  public void beforeUpdate(ContextoRegra ctx) throws Exception
  {
    validarAtraso(ctx, true);
  }

  /**
   * editando is false from beforeInsert and true from beforeUpdate. On insert the overdue check
   * always runs, and it can only produce a warning, never an approval request.
   */
  private void validarAtraso(ContextoRegra ctx, boolean editando)
    throws Exception
  {
    boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
    boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

    // Confirming a complement note, as flagged in the JapeSession, skips every check, including
    // the cleanup of event-8 requests.
    if ((confirmando) && (ehNotaComplemento)) {
      return;
    }
    PrePersistEntityState cabState = ctx.getPrePersistEntityState();
    DynamicVO cabVO = cabState.getNewVO();
    boolean trocandoTipNeg = cabState.getModifingFields().isModifing("CODTIPVENDA");
    boolean jaConfirmado = "L".equals(cabVO.asString("STATUSNOTA"));
    boolean ehPedido = "P".equals(cabVO.asString("TIPMOV"));

    if (confirmando)
    {
      int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();

      // When confirming with an operation type equal to the cupom-fiscal parameter, all checks are
      // skipped. A zero CODTIPOPER never matches, even when the parameter is unset and reads as 0.
      if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
        return;
      }
    }
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
    // Fills the header's related objects so that the TipoNegociacao, TipoOperacao and Parceiro
    // lookups below can be read from cabVO.
    dao.populateDeattachedValueObject(cabVO, null, true);
    DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
    DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
    DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

    // Only a TIPMOV of V, P or L with both a negotiation type and a partner goes on. Anything else
    // just clears the note's event-8 request and returns.
    if (("V-P-L".indexOf(cabVO.asString("TIPMOV")) == -1) || (cabVO.asInt("CODTIPVENDA") == 0) || (cabVO.asInt("CODPARC") == 0))
    {
      LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
      return;
    }
    if ((!tipoNegociacaoVO.asBoolean("PODECONSUMIDOR")) && ("C".equals(ImpostosHelpper.getClassifICMSEmp(cabVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))))
    {
      LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
      throw new IllegalStateException("Tipo de Negociação não pode ser usado para Parceiro com 'Classificação ICMS' igual a Consumidor.");
    }

    boolean apagarSolicitacaoEvento = true;
    // The overdue check runs on insert, on confirmation, or when an already confirmed order
    // (TIPMOV P, STATUSNOTA L) changes CODTIPVENDA. A plain edit skips it. A VALIDAATRASO of N on
    // the operation turns it off.
    if ((confirmando) || (!editando) || ((trocandoTipNeg) && (ehPedido) && (jaConfirmado)))
    {
      if ((cabVO.asInt("CODTIPOPER") != 0) && (!"N".equals(tipoOperacaoVO.asString("VALIDAATRASO"))))
      {
        // Today's date with the time cleared is the base for the overdue lookup and for the
        // difference stored as total.
        Timestamp dtBase = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
        AtrasoHelpper.DadosAtraso atraso = AtrasoHelpper.getAtrasoParceiro(parceiroVO, dtBase);
        if (atraso.getDebito() > 0.0D)
        {
          SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
          DecimalFormat fmtVlr = (DecimalFormat)NumberFormat.getInstance(new Locale("pt", "BR"));
          // With this localized pt-BR pattern, a debt of 1234.5 prints as 1.234,50 and a debt of
          // 0.5 prints as 0,50.
          fmtVlr.applyLocalizedPattern("###.##0,00");
          String mensagem = new StringBuilder().append("Cliente em atraso desde o dia ").append(fmtData.format(atraso.getDtVenc())).append(".\nTotal atrasado: ").append(fmtVlr.format(atraso.getDebito())).append(".").toString();
          // Only a warning is added, with no approval request, when VALIDAATRASO is A, on insert,
          // or when ComercialUtils.consumidorOuAVista accepts the header.
          if (("A".equals(tipoOperacaoVO.asString("VALIDAATRASO"))) || (!editando) || (ComercialUtils.consumidorOuAVista(cabVO)))
          {
            ctx.getBarramentoRegra().addMensagem(mensagem);
          }
          else {
            double limite = 0.0D;
            double total = 0.0D;
            // With com.usa.liberacao.limite on, the request carries the date difference as total
            // and blank text, and it survives the cleanup below. Otherwise total is 0, the text is
            // Atraso, and the cleanup at the end still runs.
            boolean usaLiberacaoLimite = ((Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
            if (usaLiberacaoLimite)
            {
              total = TimeUtils.getDifference(dtBase, atraso.getDtVenc());
              apagarSolicitacaoEvento = false;
              BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
              // When the AD_REQUISIT column exists on TGFCAB and is filled on the header, it
              // replaces the authenticated user as requester.
              if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) codRequisit = cabVO.asBigDecimal("AD_REQUISIT");


              LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);

              liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
              liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
              LiberacaoAlcadaHelper.processarLiberacao(liberacao);

              // A request that is not pending after processarLiberacao adds neither the request
              // nor a message.
              if (liberacao.isPendente())
              {
                ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                ctx.getBarramentoRegra().addMensagem(new StringBuilder().append(mensagem).append(" Há liberação pendente.").toString());
              }
            }
            else {
              total = 0.0D;

              BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
              if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")) && (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) codRequisit = cabVO.asBigDecimal("AD_REQUISIT");


              LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE, "Atraso", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);

              liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
              liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
              LiberacaoAlcadaHelper.processarLiberacao(liberacao);

              if (liberacao.isPendente())
              {
                ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                ctx.getBarramentoRegra().addMensagem("Liberação de atraso pendente.");
              }
            }
          }
        }
      }
    }
    // This is reached on every path except the limit-approval branch, so an earlier request is
    // cleared when no overdue debt is found.
    if (apagarSolicitacaoEvento) {
      LiberacaoAlcadaHelper.apagaSolicitacoEvento(8, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
    }

    // Only an edit that confirms looks up the stored event-8 request, and a REPROVADO of S rejects
    // the confirmation.
    if ((editando) && (confirmando)) {
      LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 8, BigDecimalUtil.ZERO_VALUE);

      if ((liberacaoVO != null) && ("S".equals(liberacaoVO.getREPROVADO())))
        throw new IllegalStateException("Solicitação de Liberação de Atraso reprovada.");
    }
    DynamicVO tipNegVO = cabVO.asDymamicVO("TipoNegociacao");
    // A blocking reason is shown as a message even when the partner is not blocked.
    if (StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) != null)
      ctx.getBarramentoRegra().addMensagem(parceiroVO.asString("MOTBLOQ"));
    if (parceiroVO.asBoolean("BLOQUEAR"))
    {
      // Blocking stops the save only when a negotiation type is present whose SUBTIPOVENDA is not
      // 1, 7 or 8, and the partner's name is not CONSUMIDOR in any letter case. The ParceiroMatriz
      // branch repeats the same test.
      if ((tipNegVO != null) && ("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) == -1) && (!("CONSUMIDOR".equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase()))))
      {
        String motivoBloqueio = StringUtils.getEmptyAsNull(parceiroVO.asString("MOTBLOQ")) == null ? "Motivo não informado" : new StringBuilder().append("Motivo: ").append(parceiroVO.asString("MOTBLOQ")).toString();
        throw new Exception(new StringBuilder().append("Venda à prazo bloqueada.\n").append(motivoBloqueio).toString());
      }

    }
    else if (((Boolean)MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz")).booleanValue())
    {
      // This is checked only when the partner itself is not blocked and names a ParceiroMatriz
      // other than itself. The reason shown then comes from the ParceiroMatriz's MOTBLOQ.
      if ((parceiroVO.asInt("CODPARCMATRIZ") != 0) && (parceiroVO.asInt("CODPARCMATRIZ") != parceiroVO.asInt("CODPARC")))
      {
        DynamicVO parcMatriz = parceiroVO.asDymamicVO("ParceiroMatriz");
        if (parcMatriz.asBoolean("BLOQUEAR"))
        {
          if ((tipNegVO != null) && ("1-7-8".indexOf(tipNegVO.asString("SUBTIPOVENDA")) == -1) && (!("CONSUMIDOR".equals(StringUtils.getNullAsEmpty(parceiroVO.asString("NOMEPARC")).toUpperCase()))))
          {
            String motivoBloqueio = StringUtils.getEmptyAsNull(parcMatriz.asString("MOTBLOQ")) == null ? "Motivo não informado" : new StringBuilder().append("Motivo: ").append(parcMatriz.asString("MOTBLOQ")).toString();
            throw new Exception(new StringBuilder().append("Venda à prazo bloqueada pela Matriz.\n").append(motivoBloqueio).toString());
          }
        }
      }
    }
  }
}
