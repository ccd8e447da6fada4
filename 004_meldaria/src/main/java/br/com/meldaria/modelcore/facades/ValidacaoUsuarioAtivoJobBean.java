package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDProximaResolucaoMensagensVO;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;
import br.com.meldaria.modelcore.senders.EMailSender;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.MptsYcrUtil;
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

/**
 * Job que notifica por e-mail os usuários inativos
 */
public class ValidacaoUsuarioAtivoJobBean implements SessionBean {

	public ValidacaoUsuarioAtivoJobBean() {
	}

	/**
	 * Recupera a configuração de agendamento do job
	 * 
	 * @throws Exception
	 */
	public String getScheduleConfig() throws Exception {
		return (String) MGECoreParameter.getParameter("os.agendamento.coleta.anexo");
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {

	}

	public void ValValidacaoUsuarioAtivoJobBean() {
	}

	/**
	 * Método de callback chamado para informar que uma instância desta classe foi ativada e, portanto, está no estado pronto do método. Este
	 * método deve conter a lógica necessária para restaurar qualquer estado salvo por ejbPassivate() e para readquirir quaisquer recursos
	 * que tenham sido liberados por ejbPassivate().
	 * 
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	/**
	 * Método de callback chamado para informar que uma instância desta classe não está mais associada a um contexto de EJBObject . Este
	 * método deve liberar quaisquer recursos alocados em ejbActivate.
	 * 
	 * @throws javax.ejb.EJBException
	 * @throws java.rmi.RemoteException
	 */
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * Método de callback chamado para informar que o bean está sendo removido. Implemente esse método para liberar recursos que
	 * estavam sendo usados durante a vida do bean (como um novo contexto, um logger, etc.)
	 */
	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Notifica por e-mail os usuários sem acesso há mais dias que o configurado no parâmetro
	 * 
	 * @throws MGEModelException
	 */
	public void onSchedule() throws Exception, MGEModelException {

		// A missing parameter makes intValue throw. A value of zero or less disables the job
		// entirely, and no session is opened.
		BigDecimal diasInativos = (BigDecimal) MGECoreParameter.getParameter("mge.dias.notifica.inatividade");
		JapeSession.SessionHandle hnd = null;
		if (diasInativos.intValue() > 0) {
			try {
				hnd = JapeSession.open();

				Calendar calendar = new GregorianCalendar();
				calendar.setTime(new Date());
				// The cutoff keeps the current time of day. For example, with 30 days and a run on
				// 31 March at 10:00, the cutoff is 1 March at 10:00.
				calendar.add(Calendar.DAY_OF_MONTH, (diasInativos.intValue() * -1));

				// Matches users whose access limit is unset or not yet reached, and whose last
				// access is before the cutoff. Users with a null last access do not match the "<"
				// test.
				FinderWrapper finder = new FinderWrapper("Usuario",
								" ( this.DTLIMACESSO IS NULL OR this.DTLIMACESSO >= ? ) and this.DTULTACESSO < ?",
								new Object[] { new Timestamp(System.currentTimeMillis()), new Timestamp(calendar.getTimeInMillis()) });

				Collection collectionVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, MSDProximaResolucaoMensagensVO.class);
				if (!collectionVO.isEmpty()) {
					enviaEmailUsuariosInativos(collectionVO, diasInativos);
				}

			} catch (Exception e) {
				// Any failure is rethrown through MGEModelException.
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Monta e envia o e-mail com a lista de usuários inativos
	 * 
	 * @param collectionVO
	 * @param diasInativos
	 * @throws Exception
	 */
	private void enviaEmailUsuariosInativos(Collection collectionVO, BigDecimal diasInativos) throws Exception {
		String to = (String) MGECoreParameter.getParameter("mge.email.notifica.inatividade");
		// A blank recipient parameter silently skips the notification.
		if (StringUtils.getEmptyAsNull(to) != null) {
			StringBuffer msgBuf = new StringBuffer();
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
				// SMTP settings come from the MSDSMTPPROP row. If that row is absent, no mail is
				// sent.
				PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
				ResultSet rset = pstm.executeQuery();
				if (rset.next()) {
					String smtpProp = rset.getString(1);
					StringTokenizer st = new StringTokenizer(smtpProp, ";");
					// Exactly five ';'-separated tokens are expected: server, connection type,
					// sender, user and encoded password. Fewer leave the later entries null. More
					// throw, and the catch below suppresses the exception, so no mail is sent.
					String[] smtpConfig = new String[5];
					int tokenAtual = 0;
					while (st.hasMoreTokens()) {
						smtpConfig[tokenAtual] = st.nextToken();
						tokenAtual++;
					}

					String servSMTP = smtpConfig[0];
					String typeConnection = smtpConfig[1];
					String remetente = smtpConfig[2];
					String userEMail = smtpConfig[3];

					String passwordEMail = null;
					try {
						passwordEMail = MptsYcrUtil.z(smtpConfig[4]);
					} catch (Exception e) {
						new Exception("Não foi possível carregar a senha do E-mail.", e);
					}
					ConfigEmailUtilDAO.TokensOAuth tokensOAuth = ConfigEmailUtilDAO.getTokensOAuth();
					EMailSender.MailParam mailParam = null;

					// Without OAuth tokens, plain credentials are used, with "false", zeros and
					// empty strings in the OAuth slots.
					if (tokensOAuth == null) {
						mailParam = new EMailSender.MailParam(remetente, to, servSMTP, userEMail, passwordEMail, msgBuf.toString(),
										"WGE - Notificação de Usuários inativos", typeConnection, "text/plain", null, null, "false",
										BigDecimal.ZERO, BigDecimal.ZERO, "", "", "");
					} else {
						mailParam = new EMailSender.MailParam(remetente, to, servSMTP, userEMail, passwordEMail, msgBuf.toString(),
								"WGE - Notificação de Usuários inativos", typeConnection, "text/plain", null, null, tokensOAuth.useOAuth,
										tokensOAuth.codSMTP, tokensOAuth.codConfigsOAuth, tokensOAuth.accessToken, tokensOAuth.refreshToken,
												tokensOAuth.expiresIn);
					}

					EMailSender.sendMail(mailParam);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (jdbcWrapper != null) {
					jdbcWrapper.closeSession();
				}
			}

		}
	}

}
