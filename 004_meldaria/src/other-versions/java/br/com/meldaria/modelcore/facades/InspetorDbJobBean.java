/*
 * Scheduled job bean. getScheduleConfig reads a stored schedule parameter and regenerates it when
 * the parameter is blank, unreadable or has a marker value in its third field. generateSchedule
 * picks random minute, hour and day values, saves them in a transaction and returns them.
 * onSchedule waits a minute and opens Jape and JDBC sessions. If the SASComm connection, pattern
 * info and the database URL or client id checks pass, it builds and sends a Base through
 * InspetorHelper and then its routines. Outcomes are printed, not thrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.agent.AgentContext;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.homologacao.model.Base;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Random;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class InspetorDbJobBean implements SessionBean {
	/**
	 * Overwritten by each getScheduleConfig call, either from the stored parameter or from a newly
	 * generated schedule.
	 */
	private String scheduleConfig = "";

	public static final DateFormat dateFormat = new SimpleDateFormat(PermissaoAgenteInfo.decode(""));

	private static final long ONE = 1L;

	protected SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;

	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public String getScheduleConfig() throws Exception {
		try {
			// A failed read is ignored, so the field keeps its previous value and the checks below
			// decide whether to regenerate.
			this.scheduleConfig = (String) MGECoreParameter.getParameter(AgentContext.unscramble(""));
		} catch (Exception e) {
			// parameter unavailable: a new schedule is generated below
		}
		if ((this.scheduleConfig != null) && (!"".equals(this.scheduleConfig.trim()))) {
			String[] conf = scheduleConfig.split(PermissaoAgenteInfo.decode(""));
			// A value with fewer than three fields makes conf[2] throw
			// ArrayIndexOutOfBoundsException to the caller.
			if (conf[2].equals(AgentContext.unscramble(""))) {
				setScheduleConfig(generateSchedule());
			}
		} else {
			setScheduleConfig(generateSchedule());
		}
		return this.scheduleConfig.trim();
	}

	public void onSchedule() throws Exception, MGEModelException {
		// Every run waits 60 seconds before opening any session.
		Thread.sleep(60000L);
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			// The run may be long: finders are uncapped (-1) and the session is kept from timing
			// out.
			hnd.setCanTimeout(false);

			jdbc = dwf.getJdbcWrapper();
			jdbc.openSession();
			if ((SASComm.isConnectionOK()) && (SASComm.getPatternInfo() != null)) {
				String url = jdbc.getConnection().getMetaData().getURL().trim().toUpperCase();
				String clientId = SASComm.getPatternInfo().getClientId();
				// Sending goes ahead when the upper-cased URL equals the decoded value or when the
				// client id is outside the demo partner list.
				if ((PermissaoAgenteInfo.decode("").equals(url)) || (!InspetorUtils.CODPARC_MELDARIA_DEMO.contains(clientId))) {
					Base base = InspetorHelper.buildAndSendBase();
					// Routines are sent only for a Base that has a partner code.
					if ((base == null) || ("".equals(StringUtils.getNullAsEmpty(base.getCodParc())))) {
						return;
					}
					// A failure here is only printed; the Base has already been sent.
					try {
						InspetorHelper.buildAndSendRotinas(base);
					} catch (Exception e) {
						System.out.println(e.getMessage() + AgentContext.unscramble(""));
					}
				} else {
					System.out.println(PermissaoAgenteInfo.decode(""));
				}
			} else {
				System.out.println(AgentContext.unscramble(""));
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + PermissaoAgenteInfo.decode(""));
		} finally {
			// The JDBC session is closed before the Jape session that opened it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	private void setScheduleConfig(String schedConf) {
		this.scheduleConfig = schedConf;
	}

	/**
	 * Day values fall in 1–2, 3–5 and 6–7. Hours 8 to 18 are shifted by 12 modulo 24, so 10
	 * becomes 22 and 18 becomes 6; the result is always 0–7 or 19–23.
	 */
	private String generateSchedule() {
		Random r = new Random();
		int minute = r.nextInt(60);
		int hour = r.nextInt(24);
		int day01 = 1 + r.nextInt(2);
		int day02 = 3 + r.nextInt(3);
		int day03 = 6 + r.nextInt(2);
		// keep the job out of business hours
		if ((hour >= 8) && (hour <= 18)) {
			hour = (hour + 12) % 24;
		}
		StringBuilder modConf = new StringBuilder();
		modConf.append(minute);
		modConf.append(AgentContext.unscramble(""));
		modConf.append(hour);
		modConf.append(PermissaoAgenteInfo.decode(""));
		modConf.append(day01);
		modConf.append(AgentContext.unscramble(""));
		modConf.append(day02);
		modConf.append(PermissaoAgenteInfo.decode(""));
		modConf.append(day03);

		final String cronPar = modConf.toString();
		JapeSession.SessionHandle hnd = null;
		// A failed save is only printed and the schedule is still returned. The parameter then
		// stays unset, so the next getScheduleConfig generates a new schedule.
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					MGECoreParameter.saveParameter(AgentContext.unscramble(""), OEMBean.decryptString(""), cronPar, AgentContext.unscramble(""), OEMBean.decryptString(""));
				}
			});
		} catch (Exception e) {
			System.out.println(AgentContext.unscramble(""));
		} finally {
			JapeSession.close(hnd);
		}
		return modConf.toString();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}
}
