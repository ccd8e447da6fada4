/*
 * Adds a per-session warning when the time since the session's last recorded action reaches the
 * timeout. The throttle is kept per HTTP session: canRun reads the last-run timestamp from a
 * session attribute, and updateUltimaExecucao writes it at the end of executar. The timeout comes
 * from the user's own setting when positive, otherwise from the global parameter. The warning is
 * stored in the session through AvisoSistemaHelper, not in the database.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.AvisoSistemaService;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.servlet.http.HttpSession;

/**
 * Classe emissora de avisos específicos da sessão do usuário
 * 
 */
public class SessionTimeoutAvisoCtx implements IAvisoSistemaCtx {
	/**
	 * Identificador do aviso
	 */
	private static final String ID_AVISO = "SYS_QUIT_SESSION";

	/**
	 * Identificador da data da execução do aviso
	 */
	private static final String ID_DATA_EXECECUCAO_AVISO = "DTEXEC_QUIT_SESSION";
	
	/**
	 * Atributo da sessão.
	 */
	private static final String LAST_ACTION_ATTRIBUTE = "__lastActionTime__";
	
	/**
	 * Intervalo mínimo em minutos antes do próximo aviso
	 */
	private static final long INTERVALO_MINUTOS = 1;
	
	/**
	 * Timestamp da última execução
	 */
	private static Timestamp ultimaExecucao;

	@Override
	public void executar(ServiceContext ctx) throws Exception {
		if (!canRun(ctx.getHttpRequest().getSession())) return;
		
		AuthenticationInfo auth = (AuthenticationInfo)ctx.getAutentication();
		// A timeout of 0 turns the warning off; if the lookup throws after printing its trace, the
		// value stays as assigned so far.
		Integer timeOutParam = 0;
		try {
			if(auth.getUserSessionTimeout() > 0) {
				timeOutParam = auth.getUserSessionTimeout();
			} else {
				BigDecimal maxTimeInactive = (BigDecimal) AvisoSistemaService.getParameter("global.tempo.maximo.sessao.inativa");
				timeOutParam = maxTimeInactive != null ? maxTimeInactive.intValue() : 0;
			}
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		
		if (timeOutParam > 0) {
			HttpSession s = ctx.getHttpRequest().getSession();
			// An absent attribute means no recorded action, so no warning is raised.
			Long lastActionTime = (Long) s.getAttribute(LAST_ACTION_ATTRIBUTE);

			if (lastActionTime != null) {		
	
				// The division is done on longs, so fractions are dropped before the result
				// becomes a double; 150000 ms gives 2.0.
				double interval = (System.currentTimeMillis() - lastActionTime) / 60000L;
				// With a timeout of 15, the warning appears once 15 whole minutes of inactivity
				// have passed.
				if (interval >= timeOutParam) {
					
					IAvisoSistema.Importancia importancia = IAvisoSistema.Importancia.ALTISSIMA;
					
					AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
					aviso.setTitulo("Sua sessão irá expirar");
					aviso.setDescricao("Por inatividade, sua sessão irá expirar em <b>10 segundos</b>.<br /><br />Voce ainda está aí?");
					aviso.setIdentificador(ID_AVISO);
					aviso.setImportancia(importancia.intValue());
					AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());
				}
			}
		}
		// This is reached whether or not a warning was added, so the next check waits the
		// interval; an exception earlier skips the stamp.
		updateUltimaExecucao(ctx.getHttpRequest().getSession());
	}

	/**
	 * Atualiza o timestamp da última execução
	 */
	private synchronized void updateUltimaExecucao(HttpSession session) {
		session.setAttribute(ID_DATA_EXECECUCAO_AVISO, new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Verifica a necessidade de execução com base no intervalo definido
	 * @return true se puder executar novamente
	 */
	private boolean canRun(HttpSession session) {
		// The comparison is inclusive, so a reported difference of exactly one minute already
		// allows a new check.
		ultimaExecucao = (Timestamp) session.getAttribute(ID_DATA_EXECECUCAO_AVISO);
		if (ultimaExecucao == null) return true;
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) >= INTERVALO_MINUTOS) {
			return true;
		} else {
			return false;
		}
	}
}
