/*
 * Moves a commercial document's negotiation date (DTNEG) to the server's current date when
 * parameters and session settings call for it, and rebuilds the document's financial records when
 * that date actually changes. atualizaDtNeg decides whether the move applies, and atualizarDatas
 * performs it. The decision uses the movement type, two system parameters, the note and NF-e
 * statuses, and two JapeSession properties. A client-side confirmation round trip is needed when
 * the server date may be substituted but the user has not yet answered. The CentralFinanceiro held
 * here is reused across calls, or created on first need.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AtualizaDtNegDocumentoHelper {

	private static final String CONFIRMACAO_CENTRAL_NOTAS = "br.com.meldaria.mgecomercial.confirma.nota.central";
 	/**
 	 * Optional financial engine; it may be injected through the setter, and atualizarDatas creates
 	 * one only when a financial rebuild is needed and none was set.
 	 */
 	private CentralFinanceiro centralFinanceiro;

 	
	public CentralFinanceiro getCentralFinanceiro() {
		return centralFinanceiro;
	}
	
	public void setCentralFinanceiro(CentralFinanceiro centralFinanceiro) {
		this.centralFinanceiro = centralFinanceiro;
	}
 	
 	/**
 	 * Skips third-party NF-e and confirmed ("L") notes unless their NF-e status is "R". Forcing
 	 * comes from the purchase parameter or the general one. Without forcing, purchases and notes
 	 * already dated today are left alone; other notes change only after client confirmation.
 	 */
 	public void atualizaDtNeg(DynamicVO cabVO) throws Exception {
 		// Today's date at midnight, so a DTNEG from earlier today at any time of day still differs
 		// from a DTNEG of yesterday.
 		Timestamp dtServidor = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
 		if(!NFeUtils.ehNFeDeTerceiro(cabVO) && (!"L".equals(cabVO.asString("STATUSNOTA")) || "R".equals(cabVO.asString("STATUSNFE")))) {
	 		boolean obrigaDataServidor;
	 		if(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))){
	 			obrigaDataServidor = (Boolean) MGECoreParameter.getParameter("com.utiliza.dtneg.servidor.compras");
	 		} else{
	 			obrigaDataServidor = (Boolean) MGECoreParameter.getParameter("com.utiliza.dtneg.servidor");
	 		}
	 		if(!obrigaDataServidor && (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) || (dtServidor.getTime() == cabVO.asTimestamp("DTNEG").getTime()))) {
	 			return;
	 		} else if(obrigaDataServidor) {
	 			atualizarDatas(cabVO, dtServidor);
	 		} else{
		 		String authSubstData = (String) JapeSession.getProperty("br.com.utiliza.dtneg.servidor");
		 		Boolean isConfirmacaoCentral = JapeSession.getPropertyAsBoolean(CONFIRMACAO_CENTRAL_NOTAS, false);
		 		
		 		Boolean ocultarDataServidor = (Boolean) MGECoreParameter.getParameter("com.ocultar.dtneg.servidor");
		 		
		 		if (isConfirmacaoCentral || ("L".equals(cabVO.asString("STATUSNOTA")) && "R".equals(cabVO.asString("STATUSNFE")))) {
		 			if ( ! ocultarDataServidor ) {
		 				// No answer from the client yet, so a client event is queued and the
		 				// service is cancelled with CORE_E01099. The client is expected to retry
		 				// with the session property set, and only "true" leads to an update.
		 				if(authSubstData == null) {
		 					ServiceContext.getCurrent().addClientEvent("br.com.utiliza.dtneg.servidor", null);
		 					
		 					ServiceCanceledException e = new ServiceCanceledException();
		 					throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E01099", e);
		 				} else if ("true".equals(authSubstData)) {
		 					atualizarDatas(cabVO, dtServidor);
		 				}
		 			}
		 		}
	 		}
 		}
 	}
 	
 	private void atualizarDatas(DynamicVO cabVO, Timestamp dtServidor) throws Exception {
 		boolean refazerFinanceiro = false;
 		// The clone keeps the pre-change values so CentralFinanceiro can compare old and new
 		// headers.
 		DynamicVO oldCabVO = cabVO.buildClone();
 		if(cabVO.asTimestamp("DTNEG").getTime() != dtServidor.getTime()) {
 			refazerFinanceiro = true;
 		}
 		
 		// A confirmed note whose NF-e is in status "R" gets its dates moved, but its financial
 		// records are not rebuilt.
 		if( "L".equals(cabVO.asString("STATUSNOTA")) && "R".equals(cabVO.asString("STATUSNFE")) ) {
 			refazerFinanceiro = false;
 		}
 		
 		cabVO.setProperty("DTNEG", dtServidor);
 		// Entry/exit and billing dates are never left earlier than the new negotiation date. For
 		// example, a DTFATUR of yesterday becomes today's date with the current wall-clock time.
 		if(cabVO.asTimestamp("DTENTSAI") != null && cabVO.asTimestamp("DTENTSAI").before(dtServidor)) {
 			cabVO.setProperty("DTENTSAI", dtServidor);
 		}
 		if(cabVO.asTimestamp("DTFATUR") != null && cabVO.asTimestamp("DTFATUR").before(dtServidor)) {
 			cabVO.setProperty("DTFATUR", TimeUtils.concatDateAndTime(dtServidor, new Timestamp(System.currentTimeMillis())));
 		}
 		if(refazerFinanceiro) {
 			if(centralFinanceiro == null) {
 				centralFinanceiro = new CentralFinanceiro();
 			}
 			// inicializaNota must run before checarFinanceiro so the checks see both the old and
 			// the updated header.
 			centralFinanceiro.inicializaNota(cabVO, oldCabVO);
 			centralFinanceiro.checarFinanceiro();
 		}
 	}
 	
}
