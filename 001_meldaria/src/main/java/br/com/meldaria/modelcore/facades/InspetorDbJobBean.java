package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.labs.homologacao.emailhelper.EmailLogHelper;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class InspetorDbJobBean implements SessionBean {
	//variavel para compor a execucao.
	private static StringBuilder execLog;
	private static final long serialVersionUID = 1L;
	public final static DateFormat dateFormat = new SimpleDateFormat(AgentToReceive.decodeString(""));

	//variavel para guardar a configuracao agendada que e apresentada
	//como pre-configuracao.
	private String scheduleConfig = "";
	protected SessionContext context;

	@Override
	public void ejbActivate() throws EJBException, RemoteException { /* noop */ }

	public String getScheduleConfig() throws Exception {
		try {
			scheduleConfig = (String) MGECoreParameter.getParameter(AgentResultSetProxy.decodeString(""));

		} catch (Exception e) { /* noop */ }

		if (scheduleConfig == null || "".equals(scheduleConfig.trim())) {
			//vai ser usado caso esteja preparando para configurar
			//um job pela primeira vez.
			setScheduleConfig(generateSchedule());
		}
		return scheduleConfig.trim();
	}

	private void setScheduleConfig(String string) {
		this.scheduleConfig = string;
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException { /* noop */ }

	/**
	 * Add logs no detalhe execucao.
	 *
	 * @param profundidade
	 * @param stringBuilder
	 */
	public static void addLogExec(int profundidade, String stringBuilder) {
		if (execLog == null) {
			execLog = new StringBuilder();
		}

		execLog.append(AgentResultSetProxy.decodeString("")).append(profundidade).append(AgentToReceive.decodeString(""));
		execLog.append(dateFormat.format(new Date()));
		execLog.append(AgentResultSetProxy.decodeString(""));
		execLog.append(stringBuilder);
		execLog.append(AgentToReceive.decodeString(""));
	}

	@Override
	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
		this.context = context;
	}

	/**
	 * Gerando um schedule baseado em cron expression:
	 * minuto, hora, dia do mes, mes, dia da semana
	 *
	 * @return Cron Expression
	 */
	private String generateSchedule() {

		Random random = new Random();
		final int min = random.nextInt(60);
		int hour = random.nextInt(24);
		final int dayOfMonth = random.nextInt(2) + 1; //dias juntos
		final int month = random.nextInt(3) + 3; //meses variados 3-5
		final int dayOfWeek = random.nextInt(2) + 6;

		//fora do limite.
		if (hour <= 18 && hour >= 8)
			hour = (hour + 12) % 24;

		final StringBuilder sb = new StringBuilder();
		sb.append(min);
		sb.append(AgentResultSetProxy.decodeString(""));
		sb.append(hour);
		sb.append(AgentToReceive.decodeString(""));
		sb.append(dayOfMonth);
		sb.append(AgentResultSetProxy.decodeString(""));
		sb.append(month);
		sb.append(AgentToReceive.decodeString(""));
		sb.append(dayOfWeek);

		final String cronPar = sb.toString();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					MGECoreParameter.saveParameter(AgentToReceive.decodeString(""), LicenseAppTasksStore.decryptString(""), cronPar, AgentToReceive.decodeString(""),
							LicenseAppTasksStore.decryptString(""));

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}

		return sb.toString();
	}

	/**
	 * Executando baseado no schedule.
	 *
	 * @throws Exception
	 * @throws MGEModelException
	 */
	public void onSchedule() throws Exception, MGEModelException {

		//abre log de execucao
		execLog = new StringBuilder();

		Thread.sleep(60000);
		addLogExec(1, AgentResultSetProxy.decodeString(""));

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			jdbc = dwf.getJdbcWrapper();
			jdbc.openSession();

			//verifica conexão no SASComm e se os patterns estao corretos para impedir a
			//execucao de servidores de demonstracao
			if (!SASComm.isConnectionOK() || SASComm.getPatternInfo() == null) {
				addLogExec(2, AgentResultSetProxy.decodeString(""));
				System.out.println(AgentToReceive.decodeString(""));
				addLogExec(10, AgentResultSetProxy.decodeString(""));
				return;
			} else {
				DatabaseMetaData metaData = jdbc.getConnection().getMetaData();
				String urlConnection = metaData.getURL().trim().toUpperCase();
				String codParc = SASComm.getPatternInfo().getClientId();

				if ((!AgentToReceive.decodeString("").equals(urlConnection))
						&& (InspetorUtils.CODPARC_MELDARIA_DEMO.contains(codParc))) {
					addLogExec(2, AgentResultSetProxy.decodeString(""));
					System.out.println(AgentToReceive.decodeString(""));
					addLogExec(10, AgentResultSetProxy.decodeString(""));

					return;
				}
			}

			addLogExec(3, AgentResultSetProxy.decodeString(""));

			//montando e enviando o bean base.
			Base base = InspetorHelper.buildAndSendBase();

			//checando erros que podem ocorrer ao enviar a base!
			if (base == null || "".equals(StringUtils.getNullAsEmpty(base.getCodParc()))) {
				String codParc = base != null ? base.getCodParc() : AgentToReceive.decodeString("");

				addLogExec(3, AgentResultSetProxy.decodeString("") + base + AgentToReceive.decodeString("") + codParc);

				return;
			}

			//montando e enviando a assinatura cliente.
			try { addLogExec(4, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendAssinaturaCliente(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os dashboards.
			try { addLogExec(5, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendDashboardsGadgets(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os relatorios.
			try { addLogExec(6, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendRelatorios(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os parceiros e o formatador do remessa.
			try { addLogExec(7, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendFormatadorRemessa(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os parceiros e os campos adicionais calculados.
			try { addLogExec(8, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendCamposAdicCalc(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os parceiros e as telas adicionais.
			try { addLogExec(9, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendTelasAdicionais(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando as rotinas.
			try { addLogExec(10, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendRotinas(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//montando e enviando os parceiros e os campos adicionais.
			try { addLogExec(11, AgentResultSetProxy.decodeString("")); InspetorHelper.buildAndSendCamposAdicionais(base);
			} catch (Exception e) { System.out.println(e.getMessage() + AgentToReceive.decodeString("")); }

			//fim da execucao
			addLogExec(10, AgentResultSetProxy.decodeString(""));
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			e.printStackTrace(pw);

			addLogExec(10, AgentToReceive.decodeString("") + sw.toString());
			System.out.println(e.getMessage() + AgentResultSetProxy.decodeString(""));

		} finally {
			try {
				hnd.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception {
						HashMap<String, String> parametros = new HashMap<String, String>();
						parametros.put(PermissaoAgenteInfo.decryptLiteral(""), execLog.toString());

						//enviando para quem carrega a lista de e-mail
						EmailLogHelper.enviarEmail(LicenseAppTasksStore.decryptString("") + dateFormat.format(new Date()),
								EmailLogHelper.parseMailAndModel(EmailLogHelper.class, PermissaoAgenteInfo.decryptLiteral(""), parametros),
								LicenseAppTasksStore.decryptString(""));
					}
				});
			} catch (Exception ig) { /* noop */ }

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException { /* noop */ }
}
