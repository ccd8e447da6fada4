/*
 * Enforces the credit-limit check on a note header before insert and before update, using session
 * flags, the old and new header values and core parameters to decide whether it runs. When it
 * runs, LimiteCreditoHelpper does the check, and its release requests and messages go to the
 * context's rule bus.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class LimiteCredito extends RegraAdapter {

    public static final int LIMITE_GERAL = 0;
    public static final int LIMITE_MENSAL = 1;

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validarLimiteCredito(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarLimiteCredito(ctx);
    }

    /**
     * If any of these three session flags is set, the check is skipped and nothing is added to the
     * bus; each flag is false when absent.
     */
    private void validarLimiteCredito(ContextoRegra ctx) throws Exception {
    	
    	/**WMS, se vier de um ajuste de recebimento, ignora esta rotina*/
    	if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgewms.nota.ajuste.recebimento", false)) {
    		return;
    	}
    	
    	//se for uma nota de subproduto ignora esta rotina
    	if(JapeSession.getPropertyAsBoolean("br.com.meldaria.mgeprod.nota.operacao.subprodutos", false)) {
    		return;
    	}

    	//se este recurso estiver true, esta incluindo uma nota de ressuprimento entre filiais em um job.
    	if(JapeSession.getPropertyAsBoolean("incluindo.nota.ressuprimento.filiais.job", false)) {
    		return;
    	}
    	DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
    	DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
    	LimiteCreditoHelpper limiteCreditoHelpper = new LimiteCreditoHelpper();

    	String tipMov = cabVO.asString("TIPMOV");
    	boolean trocandoParceiro = false;
    	boolean jaConfirmado = "L".equals(cabVO.asString("STATUSNOTA"));
    	// On insert oldCabVO is null, so confirmando and trocandoParceiro both stay false and an
    	// insert never reaches the helper.
    	boolean confirmando = (oldCabVO != null) && JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);

    	// When the parameter and both flags are true, the check runs only while confirming a
    	// TIPMOV P note, through the overload that also takes NUNOTA.
    	if ((MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais")) && (cabVO.asBoolean("TipoNegociacao.EXVENDAMAIS")) && (cabVO.asBoolean("TipoOperacao.USAVENDAMAIS"))) {
    		if (!confirmando) {
    			return;
    		}

    		if ("P".equals(tipMov)) {
    			limiteCreditoHelpper.validarLimiteCredito(cabVO.asBigDecimal("NUNOTA"), cabVO);
    			ctx.getBarramentoRegra().addLiberacaoSolicitada(limiteCreditoHelpper.getLiberacoesSolicitadas());
    			ctx.getBarramentoRegra().addMensagem(limiteCreditoHelpper.getMensagens());
    		}
    	} else {
    		if (oldCabVO != null) {
    			// asBigDecimalOrZero makes a null partner code compare equal to zero.
    			trocandoParceiro = cabVO.asBigDecimalOrZero("CODPARC").compareTo(oldCabVO.asBigDecimalOrZero("CODPARC")) != 0;
    		}

    		if (trocandoParceiro) {
    			// A partner change deletes this note's release requests for event 3.
    			LiberacaoAlcadaHelper.apagaSolicitacoEvento(3, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
    		}

    		// The check runs on confirmation, or when an already confirmed note (STATUSNOTA L)
    		// changes partner.
    		if ((confirmando) || (trocandoParceiro && jaConfirmado)) {
    			limiteCreditoHelpper.validarLimiteCredito(cabVO);
    			ctx.getBarramentoRegra().addLiberacaoSolicitada(limiteCreditoHelpper.getLiberacoesSolicitadas());
    			ctx.getBarramentoRegra().addMensagem(limiteCreditoHelpper.getMensagens());
    		}
    	}
    }
}
