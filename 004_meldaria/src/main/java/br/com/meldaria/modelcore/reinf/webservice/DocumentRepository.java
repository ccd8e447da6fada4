/*
 * Captures XML documents produced inside a wrapped call and writes them to disk on a separate
 * worker. A caller binds a metadata object to its thread with wrapCall, and any saveDocument made
 * during that call attaches the XML to that metadata and puts it on a shared queue. The writer
 * takes items one at a time, drops those failing an optional regex, and stores the rest under a
 * folder tree built from cnpj, integracao, environment, result type and date, plus an optional
 * sent copy. The queue and the active flag are the state shared between callers and the writer.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.ReinfService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentRepository {

	public static final SimpleDateFormat FORMAT_DH_RECEPCAO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static File baseFolder = new File(System.getProperty("user.home"), ".reinf_internal_xml_storage");

	/**
	 * Set only while wrapCall runs, and read by saveDocument to decide whether a document is kept.
	 */
	private static ThreadLocal<DocumentToSaveMetadata> current = new ThreadLocal<>();
	/**
	 * Unbounded, so put never waits for room; the writer drains it with take.
	 */
	private static BlockingQueue<DocumentToSaveMetadata> queue = new LinkedBlockingQueue<>();

	private static Thread tWritter, tReposScanner, tRecuperaLotes;

	/**
	 * Checked once per loop pass, so clearing it stops the writer only after its current take
	 * returns.
	 */
	private static AtomicBoolean active = new AtomicBoolean(true);

	private static final Lock fileLock = new ReentrantLock();

	/**
	 * The finally clears the binding even if r throws, so a reused thread does not carry old
	 * metadata into a later call.
	 */
	public static void wrapCall(DocumentToSaveMetadata rmd, Runnable r) {
		try {
			current.set(rmd);
			r.run();
		} finally {
			current.remove();
		}
	}

	/**
	 * Outside wrapCall there is no metadata and the document is silently discarded.
	 */
	public static void saveDocument(String xmlData) throws Exception {
		DocumentToSaveMetadata dmd = current.get();
		if (dmd != null) {
			dmd.setDocument(xmlData);
			queue.put(dmd);
		}
	}

	public static class DocumentToSaveMetadata {
		private int tipoAmb;
		private String tipoResultado;
		private String documentData;
		private String cnpj;
		private String integracao;
		private String conditionRegex;
		private String sentXml;

		public int getTipoAmb() {
			return tipoAmb;
		}

		public void setTipoAmb(int tipoAmb) {
			this.tipoAmb = tipoAmb;
		}

		public String getTipoResultado() {
			return tipoResultado;
		}

		public void setTipoResultado(String tipoResultado) {
			this.tipoResultado = tipoResultado;
		}

		public void setDocument(String data) {
			this.documentData = data;
		}

		public String getCnpj() {
			return cnpj;
		}

		public void setCnpj(String cnpj) {
			this.cnpj = cnpj;
		}

		public String getIntegracao() {
			return integracao;
		}

		public void setIntegracao(String integracao) {
			this.integracao = integracao;
		}

		public String getConditionRegex() {
			return conditionRegex;
		}

		public void setConditionRegex(String conditionRegex) {
			this.conditionRegex = conditionRegex;
		}

		public String getSentXml() {
			return sentXml;
		}

		public void setSentXml(String sentXml) {
			this.sentXml = sentXml;
		}
	}

	private static class RepositoryWritter implements Runnable {

		@Override
		public void run() {
			ReinfService.getInstance().printFromDebug(
					"RepositoryWritter vai salvar os documentos XML em '" + baseFolder.getAbsolutePath() + "'");
			// Date formats are created here, so each writer thread has its own instances.
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat hrFrm = new SimpleDateFormat("HH-mm-ss-SSS");
			// Alternating suffix plus millisecond time and a random int keep file names distinct
			// within a folder.
			String[] suffix = { "_a", "_b" };

			int iSuffix = 0;
			Random rand = new Random();

			while (active.get() && !Thread.currentThread().isInterrupted()) {
				BufferedWriter bw = null;

				try {
					DocumentToSaveMetadata dmd = queue.take();
					// documents not matching the configured condition are skipped
					if (dmd.getConditionRegex() != null) {
						// Case-insensitive, with dot matching newlines, and find accepts a match
						// anywhere in the document.
						Pattern p = Pattern.compile(dmd.getConditionRegex(),
								Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(dmd.documentData);
						if (!m.find()) {
							continue;
						}
					}

					try {
						fileLock.lock();
						Date now = new Date();

						String fileName = hrFrm.format(now) + suffix[iSuffix] + "_" + rand.nextInt(Integer.MAX_VALUE)
								+ ".xml";

						// XOR flips the index between 0 and 1, so successive files get _a, _b, _a.
						iSuffix ^= 1;

						// For example, tipoAmb 1 gives
						// cnpj/integracao/prod/tipoResultado/yyyy-MM-dd, and any other value uses
						// homologa instead of prod.
						File storageFolder = new File(baseFolder,
								dmd.cnpj + "/" + dmd.getIntegracao() + "/"
										+ (dmd.getTipoAmb() == 1 ? "prod" : "homologa") + "/" + dmd.getTipoResultado()
										+ "/" + sdf.format(now));

						storageFolder.mkdirs();

						File xml = new File(storageFolder, fileName);

						xml.createNewFile();
						bw = new BufferedWriter(new FileWriter(xml));
						bw.write(dmd.documentData);
						bw.flush();
						bw.close();

						if (dmd.getSentXml() != null) {
							File sentStorageFolder = new File(storageFolder, "sent");
							sentStorageFolder.mkdirs();

							// Reuses the main file name so each sent copy pairs with its stored
							// document.
							File sentXml = new File(sentStorageFolder, fileName);
							sentXml.createNewFile();
							bw = new BufferedWriter(new FileWriter(sentXml));
							bw.write(dmd.getSentXml());
							bw.flush();
							bw.close();
						}

						ReinfService.getInstance().printFromDebug("Documento salvo em disco: '" + xml.getAbsolutePath() + "'");

					} finally {
						fileLock.unlock();
					}

					// Only saved documents reach this pause; skipped ones continue straight to the
					// next take.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				} catch (Exception e) {
					ReinfService.getInstance().printFromDebug(e.getMessage(), e);
				} finally {
					// Closes a writer left open when a write failed partway.
					if (bw != null) {
						try {
							bw.close();
						} catch (Exception ignored) {}
					}
				}
			}

			ReinfService.getInstance().printFromDebug("RepositoryWritter finalizado");
		}
	}

	private static class EmpresaInfo {
		String cnpj;
		BigDecimal codEmp;
	}

	private static class DataInfo {
		String tpAmb;
		TipoArquivo tipoArquivo;

		@Override
		public String toString() {
			return String.format("tipo: %s Amb: %s", tipoArquivo, tpAmb);
		}
	}

	private enum TipoArquivo {
		/**
		 * Each constant carries a two-letter code that getTipo returns.
		 */
		Envio("EL"), Retorno_Envio("RE"), Retorno_Lote("RL");
		String tipo;

		TipoArquivo(String t) {
			this.tipo = t;
		}

		String getTipo() {
			return tipo;
		}
	}

}
