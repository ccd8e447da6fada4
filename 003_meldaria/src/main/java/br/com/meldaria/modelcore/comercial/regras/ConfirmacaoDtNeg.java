/*
 * Before a note header is updated, this rule sets the negotiation date (DTNEG) to the current
 * server day with the time cleared, either because a parameter requires it or because the user
 * accepted the change during a confirmation from the notes central. beforeUpdate decides whether
 * the dates change. atualizarDatas writes DTNEG, moves DTENTSAI and DTFATUR up to that day when
 * they are earlier, and then re-checks the financial entries through a CentralFinanceiro shared on
 * the rule bus. Third-party NFe headers are never touched.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class ConfirmacaoDtNeg extends RegraAdapter {
	public static final String CONFIRMACAO_CENTRAL_NOTAS = "br.com.meldaria.mgecomercial.confirma.nota.central";
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) ctx.getPrePersistEntityState().getNewVO().wrapInterface(CabecalhoNotaVO.class);
		// The current moment is reduced to the start of its day, so any DTNEG that carries a time
		// of day or another day differs from it.
		Timestamp dtServidor = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		
		if (NFeUtils.ehNFeDeTerceiro(cabVO)) {
			return;
		}
		
		boolean obrigaDataServidor;
		// Purchase movements read their own parameter, and every other movement reads the general
		// one.
		if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			obrigaDataServidor = (Boolean) MGECoreParameter.getParameter("com.utiliza.dtneg.servidor.compras");
		} else {
			obrigaDataServidor = (Boolean) MGECoreParameter.getParameter("com.utiliza.dtneg.servidor");
		}
		// Non-purchase notes always enter this block, while purchases enter only when their
		// parameter forces the server date. A purchase with the parameter off keeps whatever DTNEG
		// it has.
		if (obrigaDataServidor || !ComercialUtils.ehCompra(cabVO.getTIPMOV())) {
			if (dtServidor.getTime() != cabVO.getDTNEG().getTime()) {
				if (obrigaDataServidor) {
					atualizarDatas(ctx, cabVO, dtServidor);
				} else {
					// When the date is not forced, the rule acts only inside a central
					// confirmation. If the session has no answer yet, a client event is raised and
					// the service is cancelled, so the client can ask the user and resubmit. An
					// answer of "true" replaces the dates, and any other answer keeps the user's
					// date.
					String authSubstData = (String) JapeSession.getProperty("br.com.utiliza.dtneg.servidor");
					Boolean isConfirmacaoCentral = JapeSession.getPropertyAsBoolean(CONFIRMACAO_CENTRAL_NOTAS, false);
					if (!isConfirmacaoCentral) {
						return;
					}
					if (authSubstData == null) {
						ServiceContext.getCurrent().addClientEvent("br.com.utiliza.dtneg.servidor", null);
						throw new ServiceCanceledException();
					} else if ("true".equals(authSubstData)) {
						atualizarDatas(ctx, cabVO, dtServidor);
					}
				}
			}
		}
	}

	private void atualizarDatas(ContextoRegra ctx, CabecalhoNotaVO cabVO, Timestamp dtServidor) throws Exception {
		boolean refazerFinanceiro = false;

		if (cabVO.asTimestamp("DTNEG").getTime() != dtServidor.getTime()) {
		  refazerFinanceiro = true;
		}
		
		cabVO.setDTNEG(dtServidor);
		
		if (cabVO.getDTENTSAI() != null) {
			// Dates are only moved forward. For example, a DTENTSAI of yesterday becomes today,
			// while a DTENTSAI of tomorrow is kept.
			if (cabVO.getDTENTSAI().before(dtServidor)) {
				cabVO.setDTENTSAI(dtServidor);
			}
		}
		
		if (cabVO.getDTFATUR() != null) {
			if (cabVO.getDTFATUR().before(dtServidor)) {
				cabVO.setDTFATUR(dtServidor);
			}
		}
		
		if (refazerFinanceiro) {
			CentralFinanceiro centralFinanceiro = null;
			// The CentralFinanceiro on the bus is reused so that other rules in the same operation
			// share one instance. It is initialised with the new and old header only when it is
			// created here.
			if (ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro") == null) {
			  centralFinanceiro = new CentralFinanceiro();
	        
              centralFinanceiro.inicializaNota(cabVO, ctx.getPrePersistEntityState().getOldVO());
              ctx.getBarramentoRegra().setAttribute("objeto.CentralFinanceiro", centralFinanceiro);
  		    } else {
  			  centralFinanceiro = (CentralFinanceiro) ctx.getBarramentoRegra().getAttribute("objeto.CentralFinanceiro");
  		    }
		    
 		    centralFinanceiro.checarFinanceiro();
		}
	}
}
