/*
 * Keeps a per-host list of allowed e-mail recipients and answers whether a given recipient list
 * may be sent from this machine. A single instance starts a background thread that every two
 * minutes fetches a text list over HTTP, checks it against an MD5 token sent in a response header,
 * parses it into a map from IP address to addresses, and swaps it into the shared map under a
 * lock. isSendMail copies that map, collects this machine's own IP addresses and checks the
 * recipients against the entry of the first address found in the map.
 */
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.mbean.SankhyawMBeanImpl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EmailController {
	private static final String MBEAN_LOG_PROPERTY_NAME = "emailcontroller.log";
	private static final int TIME_OUT_CONNECTION = 10000;
	private static EmailController instance = null;
	private boolean internal = false;
	private boolean initialized = false;
	private static final String URL = "http://files.vendor.example/interno";
	/**
	 * Shared between the refresh thread and callers; every read and write happens inside
	 * synchronized on this map, and it is emptied whenever a fetch fails.
	 */
	private final Map<String, List<String>> mapEmails = new HashMap<String, List<String>>();
	private Thread thread;
	private MessageDigest md;

	public static EmailController getInstance() {
		if (instance == null) {
			instance = new EmailController();
		}
		return instance;
	}

	private EmailController() {
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			md = null;
		}
		// The refresh thread starts as soon as the singleton is created, so the map is empty until
		// the first fetch completes.
		thread = new Thread(new EMailControllerTask(), "EmailControllerTask");
		thread.start();
	}

	private class EMailControllerTask implements Runnable {

		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					requestData();
					// 120000 ms is two minutes between fetches; an interrupt during the sleep ends
					// the loop and the thread.
					Thread.sleep(120000);
				} catch (InterruptedException ei) {
					break;
				} catch (Exception e) {
					if (isLog()) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	private void requestData() {
		String data = null;
		try {
			data = getInternalDataFilter();
			Map<String, List<String>> m = buildHosts(data);
			// Clearing and refilling inside one lock means callers copying the map see either the
			// whole old list or the whole new one.
			synchronized (mapEmails) {
				internal = true;
				mapEmails.clear();
				mapEmails.putAll(m);
				mapEmails.notify();
			}
		} catch (Exception ex) {
			if (isLog()) {
				ex.printStackTrace();
			}
			// Any failure in fetching, verifying or parsing empties the list and clears internal,
			// so no recipient passes until a later fetch succeeds.
			resetMapEmails();
		}
	}

	public boolean isInternal() {
		int vezes = 0;
		for (int i = 0; i < vezes; i++) {
			if (initialized) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				if (isLog()) {
					e.printStackTrace();
				}
			}
		}

		return internal;
	}

	public boolean isSendMail(final String emailsDestinatario) {
		final String[] arrayEmailsConsulta = emailsDestinatario.split(",");
		Map<String, List<String>> mailByHost = null;
		synchronized (mapEmails) {
			mailByHost = new HashMap<String, List<String>>(mapEmails);
			mapEmails.notify();
		}
		Collection<String> hostAddresses;
		try {
			hostAddresses = getHostAddresses();
		} catch (SocketException e) {
			return false;
		}

		Set<String> validHosts = mailByHost.keySet();
		for (String localHost : hostAddresses) {
			if (validHosts.contains(localHost)) {
				List<String> emailsValidos = mailByHost.get(localHost);
				return listContaining(arrayEmailsConsulta, emailsValidos);
			}
		}

		return false;
	}

	private boolean listContaining(final String[] arrayEmailsConsulta, final List<String> emailsValidos) {
		// A "*" entry allows any recipient; otherwise every requested address must appear exactly
		// in the host's list.
		return emailsValidos.contains("*") || emailsValidos.containsAll(Arrays.asList(arrayEmailsConsulta));
	}

	private void resetMapEmails() {
		synchronized (mapEmails) {
			mapEmails.clear();
			internal = false;
			mapEmails.notify();
		}
	}

	private String getInternalDataFilter() throws MalformedURLException, IOException {
		HttpURLConnection c = null;
		try {
			URL u = new URL(URL);
			c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setRequestProperty("Content-length", "0");
			c.setUseCaches(false);
			c.setAllowUserInteraction(false);
			c.setConnectTimeout(TIME_OUT_CONNECTION);
			c.setReadTimeout(TIME_OUT_CONNECTION);
			c.connect();
			int status = c.getResponseCode();
			String content = null;
			switch (status) {
			case 200:
			case 201:
				// The body is accepted only if this header holds the hex MD5 of the body wrapped
				// in a fixed prefix and suffix, compared without regard to case.
				String xtoken = c.getHeaderField("X-tokenSnk");
				if (xtoken == null) {
					throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E04276", new RuntimeException("Não autorizado."));
				}
				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buf = new byte[128];
				int bRead = -1;
				while ((bRead = in.read(buf)) != -1) {
					sb.append(new String(buf, 0, bRead));
				}
				in.close();
				
				if (md == null) {
					throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E04277", new RuntimeException("Não autorizado (1)."));
				}
				// Autorização
				content = sb.toString();
				String md5Check = "<SALT_PREFIX>" + content + "<SALT_SUFFIX>";
				byte[] textoMD5 = md.digest(md5Check.getBytes());
				String compare = StringUtils.toHexString(textoMD5);
				if (compare == null) {
					throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E04278", new RuntimeException("Não autorizado (2)."));
				}
				if (!compare.equalsIgnoreCase(xtoken)) {
					throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E04279", new RuntimeException("Não autorizado (3)."));
				}
				break;
			default:
				// Any status other than 200 or 201 is reported as a MalformedURLException, which
				// the catch below logs and rethrows.
				throw  (MalformedURLException)SKError.registry(TSLevel.ERROR, "CORE_E05665", new MalformedURLException("Endereço não encontrado"));
			}
			return content;
		} catch (MalformedURLException ex) {
			if (isLog()) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
			}
			throw ex;
		} catch (IOException ex) {
			if (isLog()) {
				Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
			}
			throw ex;
		} finally {
			// Marks that at least one fetch attempt has finished, whether it succeeded or failed.
			initialized = true;
			if (c != null) {
				try {
					c.disconnect();
				} catch (Exception ex) {
					if (isLog()) {
						Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
					}
				}
			}

		}
	}

	private Map<String, List<String>> buildHosts(final String data) {
		final Map<String, List<String>> retorno = new HashMap<String, List<String>>();
		String[] ips = data.split("\n");
		for (String linha : ips) {
			String[] ip = linha.split(":");
			if (ip.length == 2) {
				String ipNumber = ip[0];
				List<String> emailList = new ArrayList<String>();
				String[] emails = ip[1].trim().split(",");
				for (String email : emails) {
					emailList.add(email.trim());
				}
				if (emailList.size() > 0) {
					// Keys are upper-cased to match the upper-cased local addresses from
					// getHostAddresses.
					retorno.put(ipNumber.toUpperCase(), emailList);
				}
			}
		}
		return retorno;
	}

	private Collection<String> getHostAddresses() throws SocketException {
		Collection<String> addresses = new ArrayList<String>();
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface elem = en.nextElement();

			Enumeration<InetAddress> eIn = elem.getInetAddresses();
			while (eIn.hasMoreElements()) {
				InetAddress in = eIn.nextElement();
				if (in.getHostAddress() != null) {
					// Addresses of every interface are gathered, including loopback and ones that
					// are down, and upper-cased to match the map keys.
					addresses.add(in.getHostAddress().toUpperCase());
				}
			}
		}
		return addresses;
	}

	public static boolean isLog() {
		// Logging is on only when the MBean property is exactly the string "true"; null or any
		// other value turns it off.
		return "true".equals(SankhyawMBeanImpl.getMBeanProperty(MBEAN_LOG_PROPERTY_NAME));
	}

	public static class EmailFilterException extends RuntimeException {

		public EmailFilterException(final String string) {
			super(string);
		}
	}
}
