/*
 * Loads an e-mail template, expands it with TextPlainProcessor against the given environment, and
 * splits the result into a Message with subject, body, optional HTML mime type and embedded
 * images. The template comes either from findFile, which fills templateFile and baseDirName, or
 * from a caller-supplied stream. baseDirName is also where image tokens in the body are resolved.
 * The instance keeps templateFile, inputStream, baseDirName and images between calls, so each
 * process call reads and overwrites this shared state.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

public class EMailProcessor {
	private EnvironmentProcessor environment;

	private Collection<TextPlainProcessor.MacroIterateEventListener> eventListeners;

	/**
	 * Directory of the located template, used as the root for image paths; stays null when only
	 * process(InputStream) was used.
	 */
	private String baseDirName;

	/**
	 * Rebuilt on every processImages call and keyed by the generated content id that replaces each
	 * image token in the body.
	 */
	private Map<String, Attachment> images;

	private static final String ERRO_ARQUIVO_MODELO = "Não foi possível encontrar o arquivo de modelo";
	private File templateFile = null;
	/**
	 * Once set by process(InputStream), this field is read before templateFile, so it takes
	 * precedence on every later process call of the same instance.
	 */
	private InputStream inputStream = null;

	public EMailProcessor(EnvironmentProcessor environment) {
		this.environment = environment;
	}

	public void setEventListener(Collection<TextPlainProcessor.MacroIterateEventListener> eventListeners) {
		this.eventListeners = eventListeners;
	}

	/**
	 * Repository names resolve through SWRepositoryUtils; any other name is looked up in the
	 * directory from the "os.diretorio.modelos" parameter. Blank names are rejected before either
	 * lookup.
	 */
	public void findFile(String templateFileName) throws Exception {

		if (StringUtils.getEmptyAsNull(templateFileName) == null) {
			throw new IllegalArgumentException("Nome do arquivo modelo não encontrado");
		}

		if (templateFileName.startsWith("Repo://")) {
			try {
				templateFile = SWRepositoryUtils.getFile(templateFileName.substring(5));
				baseDirName = templateFile.getParent();
			} catch (FileNotFoundException ex) {
				throw new Exception(ERRO_ARQUIVO_MODELO + " " + templateFileName);
			}
		} else {

			baseDirName = StringUtils
					.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

			if (baseDirName == null) {
				throw new Exception("Parâmetro 'SERVDIRMOD' não informado.");
			}

			// Only the last path component of the name is kept, so "a/b/mail.txt" is looked up as
			// baseDirName/mail.txt.
			templateFile = new File(baseDirName, new File(templateFileName).getName());

			if (!templateFile.exists()) {
				throw new Exception(ERRO_ARQUIVO_MODELO + " " + templateFile.getCanonicalPath());
			}
		}
	}

	public Message process(InputStream inputStream) throws Exception {
		if (inputStream == null) {
			throw new IllegalArgumentException("Erro Interno: Informe o arquivo para processar o e-mail!");
		}
		this.inputStream = inputStream;
		return process();
	}

	public Message process(String templateFileName) throws Exception {
		findFile(templateFileName);
		return process();
	}

	/**
	 * The first line of the expanded text becomes the subject and all later lines form the body,
	 * each line ending in '\n'. The stream read here is closed in the finally block, including a
	 * stream passed in by the caller.
	 */
	private Message process() throws Exception {
		InputStream in = null;

		try {

			if (inputStream != null) {
				in = inputStream;
			} else {
				in = new FileInputStream(templateFile);
			}

			TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

			if (eventListeners != null)
				txtProcessor.addAllMacroIterateEventListener(eventListeners);

			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(environment);
			String processedText = txtResult.getDocument();
			BufferedReader reader = new BufferedReader(new StringReader(processedText));
			String subject = null;
			String line = null;
			String mimeType = null;

			StringBuffer bodyBuff = new StringBuffer();

			while ((line = reader.readLine()) != null) {
				// First line is the subject, optionally prefixed with "mime-type:<type>@"
				if (subject == null) {
					subject = line.trim();

					// The prefix check is case-insensitive: "Mime-Type:text/html@Welcome" gives
					// mType "text/html", subject "Welcome" and mimeType "text/html". With any
					// other type the prefix stays in the subject and mimeType remains null.
					if (subject.toLowerCase().startsWith("mime-type:")) {
						int posFinal = subject.indexOf("@");
						String mType = subject.toLowerCase().substring("mime-type:".length(), posFinal);
						if ("text/html".equals(mType)) {
							mimeType = mType;
							subject = subject.replace(subject.substring(0, posFinal + 1), "");
						}
					}

				} else {
					bodyBuff.append(line);
					bodyBuff.append('\n');
				}
			}

			// Image tokens are replaced only in the body, never in the subject line.
			String body = processImages(bodyBuff);

			Message msg = new Message(subject, body, mimeType);

			// Message.images stays null when the body had no image tokens.
			if (images != null && !images.isEmpty()) {
				msg.images = images;
			}

			return msg;
		} finally {
			if (in != null)
				in.close();
		}
	}

	/**
	 * Each "&img-embutida:<path>.<jpg|jpeg|gif|png>" match, in any letter case, is loaded into an
	 * Attachment under a new random UUID, and the token in the text becomes "cid:<uuid>". A
	 * missing file, or a path outside baseDirName, aborts with an exception.
	 */
	private String processImages(CharSequence text) throws IOException, Exception {

		Pattern pattern = Pattern.compile("&img-embutida:(.+)\\.(jpe?g|gif|png)", Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(text);

		images = new HashMap<String, EMailProcessor.Attachment>();

		StringBuffer processedText = new StringBuffer();

		String imgToken = null;

		File imgFile = null;

		String cid = null;

		while (matcher.find()) {
			imgToken = matcher.group();

			// The path after the first ':' of the token is resolved against baseDirName, or taken
			// as given when baseDirName is null.
			imgFile = new File(baseDirName, imgToken.substring(imgToken.indexOf(':') + 1));

			if (!isInsideBaseDir(imgFile) || !imgFile.exists()) {
				throw new Exception(
						"Não foi possível encontrar o arquivo de imagem " + imgFile.getCanonicalPath());
			}

			cid = UUID.randomUUID().toString();

			Attachment attachment = new Attachment(imgFile.getName(),
					MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(imgFile),
					getBytesFromFile(imgFile));

			images.put(cid, attachment);

			// quoteReplacement keeps appendReplacement from reading '$' or '\' in the replacement
			// as group references.
			matcher.appendReplacement(processedText, Matcher.quoteReplacement("cid:" + cid));
		}

		matcher.appendTail(processedText);

		return processedText.toString();
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the prefix test. A
	 * null baseDirName accepts every file.
	 */
	private boolean isInsideBaseDir(File file) throws IOException {
		if (baseDirName == null) {
			return true;
		}
		String base = new File(baseDirName).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The trailing separator stops a sibling such as "/base2/x.png" from passing as inside
		// "/base".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Reads the whole file into one array. Files longer than Integer.MAX_VALUE are refused, and a
	 * file that ends before length bytes are read raises IOException.
	 */
	private byte[] getBytesFromFile(File file) throws Exception {
		InputStream is = null;

		try {
			is = new FileInputStream(file);
			long length = file.length();

			if (length > Integer.MAX_VALUE) {
				throw new Exception("Arquivo muito grande para ser lido: " + file.getCanonicalFile());
			}

			byte[] bytes = new byte[(int) length];
			int offset = 0;
			int numRead = 0;

			// read may return fewer bytes than asked, so the loop continues until the array is
			// full or read returns -1.
			while ((offset < bytes.length) && ((numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)) {
				offset += numRead;
			}

			if (offset < bytes.length) {
				throw new IOException("Não foi possível ler completamente o arquivo " + file.getCanonicalPath());
			}

			return bytes;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Inner, non-static class, so a Message can only be created through an EMailProcessor
	 * instance.
	 */
	public class Message {
		private String subject;

		private String body;

		private String mimeType;

		private Map<String, Attachment> images;

		public Message(String subject, String body, String mimeType) {
			this.subject = subject;
			this.mimeType = mimeType;
			this.body = body;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public Map<String, Attachment> getImages() {
			return images;
		}

		public void setImages(Map<String, Attachment> images) {
			this.images = images;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}
	}

	/**
	 * One embedded image: its file name, the content type from the default MimetypesFileTypeMap,
	 * and the raw bytes.
	 */
	public class Attachment {
		private String fileName;

		private String mimeType;

		private byte[] data;

		public Attachment(String fileName, String mimeType, byte[] data) {
			this.fileName = fileName;
			this.mimeType = mimeType;
			this.data = data;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public String getMimeType() {
			return mimeType;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public byte[] getData() {
			return data;
		}

		public void setData(byte[] data) {
			this.data = data;
		}
	}
}
