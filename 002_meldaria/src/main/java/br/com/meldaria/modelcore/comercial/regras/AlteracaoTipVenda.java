package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;

/**
 * Applies a change of negotiation type (CODTIPVENDA) to a note header through
 * CentralCabecalhoNota, on both insert and update. It forwards the releases the central requested
 * and its messages to the rule bus. On update, it also marks devolution notes, computes the
 * flexible discount or surcharge, and checks release event 44.
 */
public class AlteracaoTipVenda extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		
		ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
		if (modFields.containsKey("CODTIPVENDA")) {
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			
			centralCabecalhoNota.inicializaNota(ctx.getPrePersistEntityState().getNewVO());
			// The last argument is true on insert and false on update; the old header is passed as
			// received.
			centralCabecalhoNota.alteraTipoNegociacao(ctx.getPrePersistEntityState().getNewVO(), ctx.getPrePersistEntityState().getOldVO(), true);
			
			ctx.getBarramentoRegra().addLiberacaoSolicitada(centralCabecalhoNota.getLiberacoesSolicitadas());
			ctx.getBarramentoRegra().addMensagem(centralCabecalhoNota.getMensagens());
		}
	
	}
		
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();
		if (modFields.containsKey("CODTIPVENDA")) {
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.alteraTipoNegociacao(cabVO, ctx.getPrePersistEntityState().getOldVO(), false);
			
			// The transient marker is true only when TIPMOV is D, and it is set before the
			// flexible discount calculation runs.
			cabVO.setAceptTransientProperties(true); // Atribui true para poder colocar a propriedade "Transient".
			cabVO.setProperty("#ALTERANDO#CODTIPVENDA#DEVOLUCAO#", "D".equals(cabVO.asString("TIPMOV")));
			
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
			
			// Releases and messages are forwarded only after both the negotiation change and the
			// discount calculation have run.
			ctx.getBarramentoRegra().addLiberacaoSolicitada(centralCabecalhoNota.getLiberacoesSolicitadas());
			ctx.getBarramentoRegra().addMensagem(centralCabecalhoNota.getMensagens());

			LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
		}
	}

}
