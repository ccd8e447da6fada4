/*
 * Serves a folder on the loopback interface over a small FTP control protocol. The constructor
 * binds a listening socket on a free port and starts a daemon thread that hands each accepted
 * connection to its own daemon session thread running atender. Each session keeps its own current
 * folder, login state, pending rename and data-connection choice. Commands turn client paths into
 * folder paths with caminho and files with arquivo, and every transfer opens its data socket
 * through dados. close only stops new connections; open sessions run until their client leaves.
 */
package br.com.meldaria.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for an FTP server, for the tests of the jobs that reach one: a folder on this machine served to one user,
 * with the commands the program's FTP client sends (login, folders, listing, download, upload, rename; active and
 * passive data connections).
 */
public final class LocalFtp implements AutoCloseable {

	/**
	 * Canonical once here, so every later arquivo call resolves against the same absolute folder.
	 */
	private final File raiz;
	private final String usuario;
	private final String senha;
	private final ServerSocket servidor;

	public LocalFtp(File raiz, String usuario, String senha) throws IOException {
		this.raiz = raiz.getCanonicalFile();
		this.usuario = usuario;
		this.senha = senha;
		this.servidor = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread aceitador = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket controle = servidor.accept();
					Thread sessao = new Thread(() -> atender(controle), "LocalFtp session");
					sessao.setDaemon(true);
					sessao.start();
				} catch (IOException fechado) {
					return;
				}
			}
		}, "LocalFtp");
		// Daemon threads let the JVM exit even if a test never calls close.
		aceitador.setDaemon(true);
		aceitador.start();
	}

	public int getPort() {
		return servidor.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		servidor.close();
	}

	/**
	 * Until PASS matches, every command but USER, PASS and QUIT is answered 530; the loop ends
	 * when the client closes the control connection.
	 */
	private void atender(Socket controle) {
		try (Socket s = controle) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			String atual = "/";
			String nomeUsuario = null;
			boolean logado = false;
			InetSocketAddress ativo = null;
			ServerSocket passivo = null;
			String renomear = null;
			responder(out, "220 LocalFtp ready");
			String linha;
			while ((linha = in.readLine()) != null) {
				// The command word is upper-cased and the argument is everything after the first
				// space, or empty: "cwd my dir" gives CWD and "my dir".
				String comando = linha.split(" ", 2)[0].toUpperCase(Locale.ROOT);
				String arg = linha.indexOf(' ') > 0 ? linha.substring(linha.indexOf(' ') + 1) : "";
				if ("USER".equals(comando)) {
					nomeUsuario = arg;
					responder(out, "331 Password required");
				} else if ("PASS".equals(comando)) {
					// The name comes from the last USER; a PASS with no USER fails, because equals
					// against null is false.
					logado = usuario.equals(nomeUsuario) && senha.equals(arg);
					responder(out, logado ? "230 Logged in" : "530 Login incorrect");
				} else if ("QUIT".equals(comando)) {
					responder(out, "221 Bye");
					return;
				} else if (!logado) {
					responder(out, "530 Not logged in");
				} else if ("SYST".equals(comando)) {
					responder(out, "215 UNIX Type: L8");
				} else if ("PWD".equals(comando)) {
					responder(out, "257 \"" + atual + "\"");
				} else if ("CWD".equals(comando) || "CDUP".equals(comando)) {
					// CDUP is CWD ".."; at the root caminho keeps "/".
					String destino = "CDUP".equals(comando) ? caminho(atual, "..") : caminho(atual, arg);
					if (arquivo(destino).isDirectory()) {
						atual = destino;
						responder(out, "250 Directory changed");
					} else {
						responder(out, "550 No such directory");
					}
				} else if ("TYPE".equals(comando) || "MODE".equals(comando) || "STRU".equals(comando) || "NOOP".equals(comando)) {
					responder(out, "200 OK");
				} else if ("PORT".equals(comando)) {
					String[] n = arg.split(",");
					ativo = new InetSocketAddress(n[0] + "." + n[1] + "." + n[2] + "." + n[3], Integer.parseInt(n[4]) * 256 + Integer.parseInt(n[5]));
					responder(out, "200 PORT OK");
				} else if ("EPRT".equals(comando)) {
					String[] n = arg.split(java.util.regex.Pattern.quote(arg.substring(0, 1)));
					ativo = new InetSocketAddress(n[2], Integer.parseInt(n[3]));
					responder(out, "200 EPRT OK");
				} else if ("PASV".equals(comando)) {
					// A one-shot listener; the reply splits its port into high and low bytes, so
					// 50000 is sent as 195,80.
					passivo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
					responder(out, "227 Entering Passive Mode (127,0,0,1," + passivo.getLocalPort() / 256 + "," + passivo.getLocalPort() % 256 + ")");
					ativo = null;
				} else if ("LIST".equals(comando) || "NLST".equals(comando)) {
					StringBuilder lista = new StringBuilder();
					File[] itens = arquivo(atual).listFiles();
					SimpleDateFormat data = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
					// listFiles gives null for a missing folder, which lists as empty.
					for (File f : itens == null ? new File[0] : itens) {
						lista.append("NLST".equals(comando) ? f.getName()
								: (f.isDirectory() ? "d" : "-") + "rw-r--r-- 1 ftp ftp " + f.length() + " " + data.format(new Date(f.lastModified())) + " " + f.getName())
								.append("\r\n");
					}
					// The 150 goes out before dados, whose passive accept blocks until the client
					// connects.
					responder(out, "150 Opening data connection");
					try (Socket dados = dados(ativo, passivo)) {
						dados.getOutputStream().write(lista.toString().getBytes(StandardCharsets.UTF_8));
					}
					// dados closed the passive listener, so the next transfer needs a new PASV or
					// uses the last PORT address.
					passivo = null;
					responder(out, "226 Transfer complete");
				} else if ("RETR".equals(comando)) {
					File f = arquivo(caminho(atual, arg));
					if (!f.isFile()) {
						responder(out, "550 No such file");
						continue;
					}
					responder(out, "150 Opening data connection");
					try (Socket dados = dados(ativo, passivo)) {
						dados.getOutputStream().write(Files.readAllBytes(f.toPath()));
					}
					passivo = null;
					responder(out, "226 Transfer complete");
				} else if ("STOR".equals(comando)) {
					File f = arquivo(caminho(atual, arg));
					responder(out, "150 Opening data connection");
					// Copies until the client closes the data connection, replacing any existing
					// file.
					try (Socket dados = dados(ativo, passivo); InputStream recebido = dados.getInputStream(); OutputStream gravado = Files.newOutputStream(f.toPath())) {
						recebido.transferTo(gravado);
					}
					passivo = null;
					responder(out, "226 Transfer complete");
				} else if ("RNFR".equals(comando)) {
					// The path is held for the next RNTO, which consumes it; an RNTO without it
					// answers 553.
					renomear = caminho(atual, arg);
					responder(out, arquivo(renomear).exists() ? "350 Ready for RNTO" : "550 No such file");
				} else if ("RNTO".equals(comando)) {
					boolean ok = renomear != null && arquivo(renomear).renameTo(arquivo(caminho(atual, arg)));
					renomear = null;
					responder(out, ok ? "250 Renamed" : "553 Rename failed");
				} else if ("MKD".equals(comando)) {
					// mkdirs also creates missing parents and returns false when the folder
					// already exists.
					responder(out, arquivo(caminho(atual, arg)).mkdirs() ? "257 Created" : "550 Cannot create");
				} else if ("DELE".equals(comando)) {
					responder(out, arquivo(caminho(atual, arg)).delete() ? "250 Deleted" : "550 Cannot delete");
				} else {
					responder(out, "502 Command not implemented");
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/**
	 * Flushing each reply lets the client read it before sending the next command.
	 */
	private static void responder(Writer out, String resposta) throws IOException {
		out.write(resposta + "\r\n");
		out.flush();
	}

	private static Socket dados(InetSocketAddress ativo, ServerSocket passivo) throws IOException {
		// Passive mode wins when a listener is pending; closing it after one accept makes each
		// PASV serve one transfer.
		if (passivo != null) {
			try (ServerSocket p = passivo) {
				return p.accept();
			}
		}
		return new Socket(ativo.getAddress(), ativo.getPort());
	}

	/** The absolute path, within the served folder, of a name given from the current folder. */
	private static String caminho(String atual, String nome) {
		// An absolute name restarts from the root; ".." above the root is dropped, since pollLast
		// on an empty deque returns null. From "/a/b", "../c" gives "/a/c".
		String base = nome.startsWith("/") ? "" : atual;
		StringBuilder resultado = new StringBuilder();
		java.util.Deque<String> partes = new java.util.ArrayDeque<>();
		for (String p : (base + "/" + nome).split("/")) {
			if ("..".equals(p)) {
				partes.pollLast();
			} else if (!p.isEmpty() && !".".equals(p)) {
				partes.addLast(p);
			}
		}
		for (String p : partes) {
			resultado.append('/').append(p);
		}
		return resultado.length() == 0 ? "/" : resultado.toString();
	}

	private File arquivo(String caminho) {
		// Folder paths always start with "/", and File(parent, child) still resolves them under
		// raiz.
		return new File(raiz, caminho);
	}
}
