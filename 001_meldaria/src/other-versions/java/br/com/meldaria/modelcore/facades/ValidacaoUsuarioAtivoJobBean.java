/*
 * Runs as a scheduled job that e-mails a configured address the list of users who have not logged
 * in for a set number of days. onSchedule reads the day threshold, selects matching users and
 * calls enviaEmailUsuariosInativos. That method builds the plain-text body and reads the SMTP
 * settings from one TSIPAR row. getScheduleConfig supplies the job's schedule from a system
 * parameter. The lifecycle callbacks do nothing.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDProximaResolucaoMensagensVO;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ValidacaoUsuarioAtivoJobBean implements SessionBean {

	/**
	 * Returns the parameter's value cast to String, with no parsing or defaulting.
	 */
	public String getScheduleConfig() throws Exception {
		return (String) MGECoreParameter.getParameter("os.agendamento.coleta.anexo");
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}

	public void ValValidacaoUsuarioAtivoJobBean() {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void onSchedule() throws Exception, MGEModelException {
		BigDecimal diasInativos = (BigDecimal) MGECoreParameter.getParameter("mge.dias.notifica.inatividade");

		JapeSession.SessionHandle hnd = null;
		// A threshold of zero or less disables the job; no session is opened and nothing is sent.
		if (diasInativos.intValue() > 0) {
			try {
				hnd = JapeSession.open();

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new Date());
				// Field 5 is DAY_OF_MONTH, so a threshold of 30 moves the cutoff back 30 days from
				// now.
				calendar.add(5, diasInativos.intValue() * (-1));

				// A user is selected when its access limit is unset or not yet passed and its last
				// access is older than the cutoff. Users whose access has already expired are not
				// reported.
				FinderWrapper finder = new FinderWrapper("Usuario", " ( this.DTLIMACESSO IS NULL OR this.DTLIMACESSO >= ? ) and this.DTULTACESSO < ?",
						new Object[] { new Timestamp(System.currentTimeMillis()), new Timestamp(calendar.getTimeInMillis()) });

				Collection collectionVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDProximaResolucaoMensagensVO.class);

				if (!collectionVO.isEmpty()) {
					enviaEmailUsuariosInativos(collectionVO, diasInativos);
				}

			} catch (Exception e) {
				// Failures pass through MGEModelException.throwMe, and the session is closed in
				// the finally block either way.
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	private void enviaEmailUsuariosInativos(Collection collectionVO, BigDecimal diasInativos) throws Exception {
		String to = (String) MGECoreParameter.getParameter("mge.email.notifica.inatividade");

		// With no recipient configured the method returns before building the message or touching
		// the database.
		if (StringUtils.getEmptyAsNull(to) == null) {
			return;
		}

		StringBuffer msgBuf = new StringBuffer();

		// The body is a header line followed by one "CODUSU - NOMEUSU" line per selected user.
		msgBuf.append("Os usuários a seguir estão inativos a mais de " + diasInativos.toString() + " dia(s) :");
		Iterator iter = collectionVO.iterator();
		while (iter.hasNext()) {
			DynamicVO vo = (DynamicVO) iter.next();
			msgBuf.append("\n");
			msgBuf.append(vo.getProperty("CODUSU") + " - " + vo.getProperty("NOMEUSU"));
		}

		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// The SMTP settings come from a single parameter row. If the row is missing, no mail
			// is sent and no error is raised.
			PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
			ResultSet rset = pstm.executeQuery();

			if (rset.next()) {
				String smtpProp = rset.getString(1);

				// The value is split on ";" and read by position: server, connection type, sender,
				// login user and login password. Fewer than five tokens leaves the later entries
				// null.
				StringTokenizer st = new StringTokenizer(smtpProp, ";");
				String[] smtpConfig = new String[5];
				int tokenAtual = 0;

				while (st.hasMoreTokens()) {
					smtpConfig[(tokenAtual++)] = st.nextToken();
				}
				String servSMTP = smtpConfig[0];
				String typeConnection = smtpConfig[1];
				String remetente = smtpConfig[2];
				String userEMail = smtpConfig[3];
				String passwordEMail = smtpConfig[4];

				EMailSender.MailParam mailParam = new EMailSender.MailParam(remetente, to, servSMTP, userEMail, passwordEMail, msgBuf.toString(),
						"WGE - Notificação de Usuários inativos", typeConnection, "text/plain");

				EMailSender.sendMail(mailParam);

			}
		} catch (Exception e) {
			// A failure while reading the settings or sending the mail is printed and not
			// rethrown, so onSchedule still completes normally.
			e.printStackTrace();
		} finally {

			// The JDBC session is closed only if the wrapper was obtained.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
}
