package br.com.meldaria.modelcore.senders;

import com.meldaria.util.Base64Impl;

import net.sf.jml.Email;
import net.sf.jml.MsnContact;
import net.sf.jml.MsnMessenger;
import net.sf.jml.event.MsnContactListAdapter;
import net.sf.jml.event.MsnMessengerListener;
import net.sf.jml.exception.MsnProtocolException;
import net.sf.jml.impl.MsnMessengerFactory;

/**
 * Cliente para envio de mensagens através de Messenger (MSN) do Windows Live.
 * Utiliza o Java MSN Library (JML).
 * Caso o contato MSN não esteja na lista de contatos, o mesmo é adicionado
 * e a mensagem não é enviada.
 *
 */
public class MSNClient {

	private static final boolean ALLOW_OFFLINE_MSG = true;
	private static final int STATUS_DESCONECTADO = 0;
	private static final int STATUS_CONECTANDO = 1;
	private static final int STATUS_CONECTADO = 2;
	private static final int TIME_OUT_SECONDS = Integer.getInteger("msn.conn.timeout", 60).intValue();

	private static MSNClient instance;

	public static synchronized MSNClient getInstance() {
		if (instance == null) {
			instance = new MSNClient();
		}
		return instance;
	}

	private int status;
	private MsnMessenger messenger;

	private MSNClient() {
	}

	private void waitWhileThisStatus(int statusToWaitFor) throws Exception {
		long startWait = System.currentTimeMillis();
		long timeoutAsMilli = TIME_OUT_SECONDS * 1000;

		while ((status == statusToWaitFor) && (System.currentTimeMillis() - startWait <= timeoutAsMilli)) {
			this.wait(1000L);
		}
	}

	/**
	 * Envia mensagem para contato especificado.
	 *
	 * @param dest e-mail do Messenger a quem sera enviado a mensagem.
	 * @param msg mensagem a ser enviada.
	 * @return true, se o envio foi bem sucedido, false; caso contrario.
	 */
	public boolean send(String dest, String msg) {
		try {
			synchronized (this) {

				if (status == STATUS_CONECTANDO) {
					this.waitWhileThisStatus(STATUS_CONECTANDO);
					if (status != STATUS_CONECTADO) {
						return false;
					}
				} else if (status == STATUS_DESCONECTADO) {
					if (!(doLogin())) {
						return false;
					}
				}
				if (status == STATUS_CONECTADO) {
					Email email = Email.parseStr(dest);

					if (checkContact(email)) {
						messenger.sendText(email, msg);
						return true;
					}

				}

			}
			return false;
		} catch (Throwable e) {
			IllegalStateException erro = new IllegalStateException(e.getMessage());
			erro.initCause(e);
			throw erro;
		}
	}

	/**
	 * Checa se o contato esta presente na lista de usuarios.
	 * Caso o mesmo nao esteja, ele e adicionado a lista.
	 *
	 * @param email
	 * @return true, se o contato estiver na lista; false, caso contrario.
	 */
	private boolean checkContact(Email email) {

		MsnContact contact = messenger.getContactList().getContactByEmail(email);

		if (contact == null) {
			messenger.addFriend(email, email.getEmailAddress());
			return false;
		} else {
			return true;
		}

	}

	/**
	 * Realiza a conexao com o MSN
	 *
	 * @return true, em caso de sucesso, false, caso contrario.
	 * @throws Exception
	 */
	private boolean doLogin() throws Exception {

		ConfigEmailUtil.ConfigEMail cfgEmail = ConfigEmailUtil.getConfigEMail();
		messenger = MsnMessengerFactory.createMsnMessenger(cfgEmail.getRemetente(),
				new String(Base64Impl.decode(cfgEmail.getSenhaEMail())));

		messenger.setLogIncoming(false);
		messenger.setLogOutgoing(false);

		/* Configura um listener para conexoes MSN */
		MsnMessengerListener listener = new MsnMessengerListener() {
			public void exceptionCaught(MsnMessenger msnMessenger, Throwable exception) {
				synchronized (MSNClient.this) {
					if (MSNClient.this.status == STATUS_CONECTANDO) {
						System.out.println("Erro ao Conectar MSN: " + exception.getMessage());
						MSNClient.this.status = STATUS_DESCONECTADO;
					} else if (exception instanceof MsnProtocolException) {
						MsnProtocolException mpe = (MsnProtocolException) exception;
						System.out.println("Erro ao enviar MSN: " + mpe.getOutgoingMessage() + " "
								+ mpe.getIncomingMessage());
					}
					else {
						System.out.println("Erro MSN: " + exception.getMessage());
					}
					MSNClient.this.notifyAll();
				}
			}

			public void loginCompleted(MsnMessenger msnMessenger) {
				synchronized (MSNClient.this) {
					MSNClient.this.messenger.getContactList();
					// Nao setar status como online aqui!!! Setar somente com contactListInitCompleted.
					MSNClient.this.notifyAll();
				}
			}

			public void logout(MsnMessenger msnMessenger) {
				synchronized (MSNClient.this) {
					MSNClient.this.logoutMSN();
					MSNClient.this.notifyAll();
				}
			}
		};
		messenger.addMessengerListener(listener);

		messenger.addContactListListener(new MsnContactListAdapter() {
			@Override
			public void contactListInitCompleted(MsnMessenger messenger) {
				synchronized (MSNClient.this) {
					MSNClient.this.status = STATUS_CONECTADO;
					MSNClient.this.notifyAll();
				}
			}
		});
		status = STATUS_CONECTANDO;
		messenger.login();
		waitWhileThisStatus(STATUS_CONECTANDO);
		// Não setar status como online aqui!!! Setar somente com contactListInitCompleted.
		if (status == STATUS_CONECTADO) {
			return true;
		} else {
			return false;
		}
	}

	private void logoutMSN() {
		if ((messenger != null) && (status != STATUS_DESCONECTADO)) {
			status = STATUS_DESCONECTADO;
			messenger.logout();
		}
	}

}
