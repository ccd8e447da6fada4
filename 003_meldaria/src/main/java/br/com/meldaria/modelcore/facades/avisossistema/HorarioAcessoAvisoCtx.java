/*
 * Raises a session warning when the logged-in user is outside allowed working hours, checking at
 * most once every five minutes per HTTP session. executar first asks canRun, which reads the
 * last-check timestamp stored in the session, and returns without doing anything when that check
 * is too recent. Otherwise it resolves the user's workload and tests the allowed schedule. It then
 * ends by stamping the session with the current time through updateUltimaExecucao.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.servlet.http.HttpSession;

public class HorarioAcessoAvisoCtx implements IAvisoSistemaCtx {
	private static final String ID_AVISO = "SYS_OUT_OF_WORK_TIME";
	private static final String ID_DATA_EXECECUCAO_AVISO = "DTEXEC_OUT_OF_WORK_TIME";
	private static final long INTERVALO_MINUTOS = 5;
	
	/**
	 * Static, so it is shared by every instance and session; canRun overwrites it on each call
	 * with the value read from the current session.
	 */
	private static Timestamp ultimaExecucao;
	
	public void executar(ServiceContext ctx) throws Exception {
		if (!canRun(ctx.getHttpRequest().getSession())) {
			return;
		}
		
		AuthenticationInfo autentication = (AuthenticationInfo)ctx.getAutentication();
		BigDecimal codUsuLogado = autentication.getUserID();
		BigDecimal cargaHoraria = autentication.getCargaHoraria();
		
		//Se a carga horária do usuário não estiver definida, a carga horária padrão deve ser usada
		if (cargaHoraria == null) {
			cargaHoraria = (BigDecimal)AvisoSistemaService.getParameter("global.acesso.carga.horaria.padrao");
		}
		
		// With neither a user workload nor a default workload the schedule test is skipped, but
		// the session is still stamped below.
		if (cargaHoraria != null) {
			//Se o usuário estiver fora do horário, o aviso deve ser exibido e a sessão expirará em 30s...
			if (!AuthorizationHelper.horarioPermitido(((AuthenticationInfo)ctx.getAutentication()).getUsuVO())) {
				AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
				aviso.setTitulo("Sua sessão irá expirar");
				aviso.setDescricao("Você está fora do seu horário de trabalho, sua sessão será finalizada em <b>30 segundos</b>.");
				aviso.setIdentificador(ID_AVISO);
				aviso.setCodUsuario(codUsuLogado);
				aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());
				AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());
			}
		}
		updateUltimaExecucao(ctx.getHttpRequest().getSession());
	}
	
	private synchronized void updateUltimaExecucao(HttpSession session) {
		session.setAttribute(ID_DATA_EXECECUCAO_AVISO, new Timestamp(System.currentTimeMillis()));
	}
	
	private boolean canRun(HttpSession session) {
		ultimaExecucao = (Timestamp)session.getAttribute(ID_DATA_EXECECUCAO_AVISO);
		if (ultimaExecucao == null) {
			return true;
		}
		
		// A gap of five minutes or more allows a new check, so a session stamped at 10:00 is
		// checked again at 10:05.
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) >= INTERVALO_MINUTOS) {
			return true;
		}
		return false;
	}
}
