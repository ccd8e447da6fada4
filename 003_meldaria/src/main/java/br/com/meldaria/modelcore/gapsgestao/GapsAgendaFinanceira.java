/*
 * Measures how many days have passed since anyone opened the financial agenda resource and, when
 * that exceeds the configured frequency, posts in-app notices to its users through GapGestaoUtil.
 * When the gap also reaches the manager threshold, it e-mails the finance managers listed in a
 * parameter. A zero parameter disables the matching notification.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class GapsAgendaFinanceira implements VerificadorGAP {

	public static final String AGENDA_FINANCEIRA_RESOURCEID = "br.com.meldaria.fin.con.agendaFinanceira";
	public static final String AGENDA_FINANCEIRA = "AGENDA_FINANCEIRA";
	
	@Override
	public void verificaFrequencia(JdbcWrapper jdbc) throws Exception {
		int freqNotifColaborador = MGECoreParameter.getParameterAsInt("gaps.gestao.freq.esperado.agenda.finaceira");
		int diasParaNotificao = MGECoreParameter.getParameterAsInt("gaps.dias.notif.gestor.agenda.financeira");
		// -1 stands for "never accessed" and makes the check below fire.
		int diasDesdeUltimoAcesso = -1;
		
		Timestamp ultimoAcesso = GapGestaoUtil.getUltimaExecucaoFromTSIAVI(jdbc, AGENDA_FINANCEIRA_RESOURCEID);
		if (ultimoAcesso != null) {
			diasDesdeUltimoAcesso = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), ultimoAcesso);
		}
		
		// Example: frequency 7, last access 10 days ago gives 10 > 7, so notices are posted; with
		// diasParaNotificao 15 no e-mail goes out because 10 < 15. Never accessed (-1) posts
		// notices but never e-mails, since -1 is below any positive threshold.
		if (diasDesdeUltimoAcesso > freqNotifColaborador || diasDesdeUltimoAcesso < 0) {
			if (freqNotifColaborador > 0) {
				String tituloMsg = "AGENDA FINANCEIRA";
				GapGestaoUtil.addMsgInicializacao(AGENDA_FINANCEIRA, AGENDA_FINANCEIRA_RESOURCEID, tituloMsg, getMsgUsuarios(diasDesdeUltimoAcesso, ultimoAcesso), freqNotifColaborador, jdbc);
			}
			if (diasParaNotificao > 0 && diasDesdeUltimoAcesso >= diasParaNotificao) {
				GapGestaoUtil.enviaEmail(GapGestaoUtil.getEmailGestores("gaps.gestao.email.gestor.financeiro"), AGENDA_FINANCEIRA, getMsgEmail(diasDesdeUltimoAcesso), diasParaNotificao, jdbc);
			}
		}
	}

	/**
	 * Plain text with the day count embedded; the menu name depends on the application profile.
	 */
	private String getMsgEmail(int diasDesdeUltimoAcesso) {
		StringBuffer buf = new StringBuffer();
		buf.append("Olá, notamos que já faz algum tempo que a agenda financeira da empresa não é consultada.");
		buf.append("O último acesso a ela foi há ");
		buf.append(diasDesdeUltimoAcesso);
		buf.append(" dia(s).");
		buf.append("Que tal incentivar a sua equipe a usar essa rotina com mais frequência? Com ela será fácil ");
		buf.append("acompanhar as suas receitas e despesas por dia ou qualquer período. ");
		buf.append("Acesse agora e evite surpresas!");
		buf.append("Menu do ");
		buf.append(ApplicationProfileManager.getInstance().isJivaW() ? "JivaW": "MeldariaW");
		buf.append(": Financeiro >> Consultas >> Agenda Financeira");
		return buf.toString();
	}
	
	private String getMsgUsuarios(int diasDesdeUltimoAcesso, Timestamp ultimoAcesso) {
		StringBuffer buf = new StringBuffer();
		// ${NOMEUSU} is left in place here and filled per user by GapGestaoUtil.replaceVars.
		buf.append("<div class=\"mensagem\">Olá ${NOMEUSU}, esqueceu da \"Agenda financeira\"? ");
		buf.append("Com ela fica fácil acompanhar suas receitas e ");
		buf.append("despesas por dia ou qualquer período. Afinal, cuidar direitinho ");
		buf.append("da grana da empresa faz toda a diferença. ");
		buf.append("<p>Acesse pelo caminho: Financeiro >> Consultas >> Agenda Financeira</p></div> ");
		return buf.toString();
	}


}
