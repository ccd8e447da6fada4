/*
 * Decides whether the help-centre package for the installed system's major.minor version should be
 * installed, then downloads and deploys it on background threads. reload reads the system binary
 * info over a JDBC session, fetches the repository's centralajuda/ JSON list, picks the matching
 * entry and sets status by comparing publish dates. startUpdate reruns reload and, when an update
 * is offered, starts a FileDownloader. Its finish handler runs a SystemUpd installer and then a
 * thread that waits for the deployed flag. These threads write status, the downloader and the
 * installer as shared fields, and getStatus refreshes the progress message.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.skw.environment.SystemBinaryInfo;
import br.com.meldaria.skw.environment.servers.Server;
import br.com.meldaria.skw.environment.upd.SystemUpd;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileDownloader;
import br.com.meldaria.skw.environment.utils.VersionPattern;

import com.google.gson.Gson;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SkwCentralAjudaUpdater {
	public static final String SYSPROP_SKWAJUDA_DTPUBLISH	= "skwajuda.dtpublish";
	public static final String SKWAJUDA_DEPLOYEDKEY			= "skwajuda.deployed";
	public static final String SYSPROP_SKWAJUDA_VERSION		= "skwajuda.version";
	
	/**
	 * Appended to the repository URL after reload makes sure that URL ends with a slash.
	 */
	private static final String JSON_SERVICE = "centralajuda/"; 
	
	/**
	 * These are reload's thresholds. A document gap above UM_MES gives recommended instead of
	 * avaliable. A build gap at or below DELAY_DOCUMENTACAO_SISTEMA counts as already updated.
	 */
	private static final int UM_MES					= 30;
	private static final int DELAY_DOCUMENTACAO_SISTEMA	= -15;
	
	private SystemBinaryInfo skwBinInfo;
	
	/**
	 * Created lazily by getInstance; the constructor runs reload immediately.
	 */
	private static SkwCentralAjudaUpdater instance;

	/**
	 * Gson fills these fields from the JSON array by name. dhpublish must follow dd/MM/yyyy HH:mm.
	 */
	private class AvaliableUpdate {
		private String versao;
		private String dhpublish;
		private String url;
	}
	private StatusUpd status;
	private SimpleDateFormat dtFormatDoc =  new SimpleDateFormat("dd/MM/yyyy HH:mm");
	private FileDownloader pkgDownloader;
	private AvaliableUpdate avaliableUpdate;
	private SystemUpd pkgInstaller;

	public enum StatusUpd {
		downloading, installing, recommended, avaliable, updated, error;

		/**
		 * The message and the flag live on the enum constant itself, so each assignment replaces
		 * them for every holder of that constant.
		 */
		private String message;
		private boolean currentlyInstalled;

		public String getMessage() {
			return message;
		}
		
		public boolean isCurrentlyInstalled() {
			return currentlyInstalled;
		}
	}

	private SkwCentralAjudaUpdater() {
		reload();
	}
	
	public void reload() {
		// status is not reset here, so an exception caught at the end leaves the previous status
		// in place.
		avaliableUpdate = null;
		pkgDownloader = null;
		
		JdbcWrapper		jdbc			= null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			skwBinInfo = null;
		
			// Any failure while reading the binary info is swallowed and handled as null below.
			try {
				skwBinInfo = EnvironmentUtil.getSystemBinaryInfo(jdbc.getConnection());
			} catch (Exception e) {
			}

			if (skwBinInfo == null) {
				status = StatusUpd.error;
				status.message = "Não foi possível identificar a versão do sistema que está instalada." +
						"\nPode ter acontecido erros durante o processo de instalação/atualização do sistema." +
						"\nÉ necessário efetuar atualização do sistema novamente.";
				return;
			}
	
			String skwVersion = null;
			
			// Versions starting with des use the numeric version instead. Both forms are reduced
			// to major.minor for matching.
			if (skwBinInfo.getSkwVersion().startsWith("des")) {
				if (skwBinInfo.getSkwNumericVersion() == null) {
					status = StatusUpd.error;
					status.message = "Você está utilizando uma versão em desenvolvimento que não possui " +
									 "informação de versão (tag)." +
									 "\nÉ necessário atualizar o sistema antes de instalar a Central de Ajuda.";
					return;
				}
				skwVersion = VersionPattern.MAJOR_MINOR.parse(skwBinInfo.getSkwNumericVersion());
			} else {
				skwVersion = VersionPattern.MAJOR_MINOR.parse(skwBinInfo.getSkwVersion());
			}
			
			if (skwVersion == null) {
				status = StatusUpd.error;
				status.message = "A Central de Ajuda não está disponível para esta versão do sistema.";
				return;				
			}
			String repoUrl = getSkwUpdRepositoryUrl(jdbc.getConnection());
			if (!repoUrl.endsWith("/")) {
				repoUrl += "/";
			}
			
			URL url = new URL(repoUrl + JSON_SERVICE);
			InputStream in = null;
			try {
				in = url.openStream();
				
				String json = br.com.meldaria.skw.environment.utils.FileUtil.readStream(in);

				// Keeps the text from the first '[' to the last ']', so anything around the array
				// is ignored. A response without '[' throws and ends in the outer catch.
				json = json.substring(json.indexOf("["));
				json = json.substring(0, json.lastIndexOf("]") + 1);

				AvaliableUpdate[] updates = new Gson().fromJson(json, AvaliableUpdate[].class);
				
				for (AvaliableUpdate upd: updates) {
					// The first entry whose versao equals the major.minor string wins.
					if (skwVersion.equals(upd.versao)) {
						avaliableUpdate = upd;
						break;
					}
				}
				
				if (avaliableUpdate == null) {
					status = StatusUpd.error;
					status.message = "A Central de Ajuda não está disponível para esta versão do sistema.";
					return;									
				}
				
				Date dtDisponivel = dtFormatDoc.parse(avaliableUpdate.dhpublish);
				Timestamp tAvaliableDoc	= new Timestamp(dtDisponivel.getTime());
				
				Date dtCurrentDoc = getCentralAjudaDatePublish();
				
				// The dates are compared only when the deployed property is true and the installed
				// publish date parses. Otherwise control falls through to recommended with
				// currentlyInstalled false.
				if (Boolean.getBoolean(SKWAJUDA_DEPLOYEDKEY) && dtCurrentDoc != null) {
					Timestamp tCurrentDoc = new Timestamp(dtCurrentDoc.getTime());
					
					int difDiasDoc = TimeUtils.getDifference(tAvaliableDoc, tCurrentDoc, false);
					
					Timestamp tSkw = new Timestamp(skwBinInfo.getBuildDate().getTime());
					
					int difSkw = TimeUtils.getDifference(tSkw, tCurrentDoc, false);
					
					// Example: difDiasDoc 40 with difSkw 0 gives recommended, and difDiasDoc 10
					// gives avaliable. A difDiasDoc of 0, or a difSkw of -15, gives updated.
					if (difDiasDoc <= 0 || difSkw <= DELAY_DOCUMENTACAO_SISTEMA) {
						status = StatusUpd.updated;
					} else {
						if (difDiasDoc > UM_MES) {
							status = StatusUpd.recommended;
						} else {
							status = StatusUpd.avaliable;
						}
					}
					status.currentlyInstalled = true;
					return;
				}
			} finally {
				EnvironmentUtil.close(in);
			}
			
			status = StatusUpd.recommended;
			status.currentlyInstalled = false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public static SkwCentralAjudaUpdater getInstance() {
		if (instance == null) {
			instance = new SkwCentralAjudaUpdater();
		}
		return instance;
	}
	
	/**
	 * Parses the dtpublish system property. A missing or malformed value makes parse throw, and
	 * null is returned.
	 */
	public static Date getCentralAjudaDatePublish() {
		Date cal = null;
		try {
			String sysProperty = System.getProperty(SYSPROP_SKWAJUDA_DTPUBLISH);
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			cal = dtFormat.parse(sysProperty);
		} catch (Exception e) {
		}
		return cal;		
	}

	public static String getCentralAjudaVersion() {
		return System.getProperty(SYSPROP_SKWAJUDA_VERSION);
	}
	
	public static void main(String[] args) throws Exception {
	}

	public StatusUpd getStatus() {
		// The first call runs reload if nothing has set a status yet.
		if (status == null) {
			reload();
		}
		
		// While downloading, the message is rebuilt from the downloader on every poll.
		if (status == StatusUpd.downloading) {
			StringBuilder progress = new StringBuilder();
			progress.append("Download da Central de Ajuda: ");
			progress.append(pkgDownloader.getPercentDownload());
			progress.append("%");
			progress.append("\n\nTempo decorrido: ");
			progress.append(pkgDownloader.getFormattedElapsedTime());
			progress.append("\nTempo Estimado: ");
			progress.append(pkgDownloader.getFormattedEstimatedTime());
			status.message = progress.toString();
		} else if (status == StatusUpd.installing) {
			// A failed or aborted installer turns status to error and drops the installer
			// reference.
			if (pkgInstaller.getStatus() == SystemUpd.UpdaterStatus.Fail ||
				pkgInstaller.getStatus() == SystemUpd.UpdaterStatus.Abort) {
				status = StatusUpd.error;
				status.message = "Erro ao processar pacote de instalação da Central de Ajuda";
				pkgInstaller = null;
			}
		}
		return status;
	}
	
	public void startUpdate() {
		
		reload();
		
		// Goes on only when reload found a matching entry and rated it recommended or avaliable.
		// The updated and error statuses leave everything as it is.
		if (avaliableUpdate != null && (status == StatusUpd.recommended || status == StatusUpd.avaliable)) {
			status = StatusUpd.downloading;
			
			if (skwBinInfo == null) {
				status = StatusUpd.error;
				status.message = "Identificamos problemas na última instalação do sistema, "
						+ "será necessário atualizar o sistema novamente antes de atualizar a documentação.";
				return;
			}
			
			Server server = Server.instanceCurrent();
			
			if (server == null) {
				status = StatusUpd.error;
				status.message = "Erro ao carregar informações do servidor de aplicações (JBoss)";
				return;
			}
			
			// The package file goes in java.io.tmpdir, named central_ajuda_<system
			// version>_<current date>.pkg.
			StringBuilder pkgName = new StringBuilder();
			pkgName.append("central_ajuda_");
			pkgName.append(skwBinInfo.getSkwVersion());
			pkgName.append("_");
			pkgName.append(EnvironmentUtil.getHudsonDateFormat().format(new Date()));
			pkgName.append(".pkg");
			
			File pkgFile = new File(System.getProperty("java.io.tmpdir"), pkgName.toString());
			
			pkgDownloader = new FileDownloader(avaliableUpdate.url, pkgFile,
					new DefaultMsgHandler());

			// Deployment is chained to the end of the download, and start returns before the
			// download finishes.
			pkgDownloader.setFinishHandler(new CentralAjudaDeployer(server));

			pkgDownloader.start();
		}
	}
	
	public void cancelUpdate() {
		if (pkgDownloader != null) {
			pkgDownloader.cancel();
		}
		// reload clears pkgDownloader and recomputes status from the repository.
		reload();
	}

	private class CentralAjudaDeployer implements FileDownloader.FinishDownloadHandler {
		private Server server;

		public CentralAjudaDeployer(Server server) {
			this.server = server;
		}

		/**
		 * On success it installs the package on its own thread and sets installing. Any other
		 * download status copies the downloader's message into error.
		 */
		public void onFinish(final File destFile, FileDownloader.StatusDl statusDl) {
			if (statusDl == FileDownloader.StatusDl.sucess) {
				try {
					pkgInstaller = new SystemUpd(server, destFile,
							new DefaultMsgHandler(), null);
					
					status = StatusUpd.installing;
					
					pkgInstaller.setOnFinish(new Runnable() {
						public void run() {
							// After installation the package file is deleted, and a verifier
							// thread waits for the deployed flag.
							destFile.delete();
							System.out.println("Aguardando inicialização da Central de Ajuda...");
							new DeployingVerifier().start();
						}
					});
					
					Thread t = new Thread(pkgInstaller);
					t.start();
					
				} catch (Exception e) {
					System.out.println("Erro ao instalar pkg da Central de Ajuda");
					e.printStackTrace();
				}
			} else {
				status = StatusUpd.error;
				status.message = statusDl.getMessage();
			}
		}
	}
	
	private class DeployingVerifier extends Thread {
		
		private int tentativas;

		@Override
		public void run() {
			// Polls every 3000 ms. The count is checked after each sleep, so the 101st pass, about
			// 303 seconds in, gives up with error.
			while (!Boolean.getBoolean(SKWAJUDA_DEPLOYEDKEY)) {
				tentativas++;
				try {
					sleep(3000);
				} catch (Exception e) {}
				
				if (tentativas > 100) {
					System.out.println("A inicialização da Central de Ajuda excedeu o tempo esperado!");
					status = StatusUpd.error;
					status.message = "A inicialização da Central de Ajuda excedeu o tempo esperado!";
					return;
				}
			}
			status = StatusUpd.updated;
		}
	}
	
	/**
	 * Uses the TSIPAR parameter WPMURLALTERNA when it has text. No row, empty text or a query
	 * failure falls back to the profile's default repository URL.
	 */
	public String getSkwUpdRepositoryUrl(Connection connection) {
		try {
			Statement st = connection.createStatement();
			StringBuilder sqlUrl = new StringBuilder();
			sqlUrl.append(" SELECT ");
			sqlUrl.append(" 	TEXTO ");
			sqlUrl.append(" FROM ");
			sqlUrl.append("		TSIPAR ");
			sqlUrl.append(" WHERE ");
			sqlUrl.append("		CHAVE = 'WPMURLALTERNA' ");
			
			ResultSet rs = st.executeQuery(sqlUrl.toString());
			if (rs.next()) {
				String urlAlterantiva = StringUtils.getEmptyAsNull(rs.getString(1));
				if (urlAlterantiva != null) {
					return urlAlterantiva;
				}
			}
		} catch (Exception e) {
			System.out.println("Erro ao buscar URL alternativa do repositório de atualizações!");
			e.printStackTrace();
		}
		return ApplicationProfileManager.getInstance().getPkgRepositoryDefaultUrl();
	}
}
