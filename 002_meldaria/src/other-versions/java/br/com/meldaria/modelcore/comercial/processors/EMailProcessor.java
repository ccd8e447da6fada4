/*
 * Turns a template into an e-mail message. The template is located on disk or in the repository,
 * or given as a stream, and run through TextPlainProcessor with the shared EnvironmentProcessor;
 * the output is then split into subject and body. The first output line is the subject and may
 * carry a mime-type prefix. The remaining lines form the body, where embedded-image tokens are
 * replaced by cid references and the image files are loaded as attachments. findFile sets
 * templateFile and baseDirName, which process() and processImages then read, so image paths
 * resolve against the template's directory.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

public class EMailProcessor {

	private EnvironmentProcessor environment;
	private Collection<TextPlainProcessor.MacroIterateEventListener> eventListeners;
	private String baseDirName;
	private Map<String, Attachment> images;
	private static final String ERRO_ARQUIVO_MODELO = "Não foi possível encontrar o arquivo de modelo";
	/**
	 * Set by findFile; read only while inputStream is null.
	 */
	private File templateFile = null;
	/**
	 * Once set by process(InputStream), it takes precedence over templateFile for every later
	 * process call on this instance.
	 */
	private InputStream inputStream = null;

	public EMailProcessor(EnvironmentProcessor environment) {		
		this.environment = environment;
	}

	public void setEventListener(Collection<TextPlainProcessor.MacroIterateEventListener> eventListeners) {
		this.eventListeners = eventListeners;
	}
	
	public void findFile(String templateFileName) throws Exception {

		if (StringUtils.getEmptyAsNull(templateFileName) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02889", new IllegalArgumentException("Nome do arquivo modelo não encontrado"));
		}
		
		if (templateFileName.startsWith("Repo://")) {
			try {
				templateFile = SWRepositoryUtils.getFile(templateFileName.substring(5));
				baseDirName = templateFile.getParent();
			} catch (FileNotFoundException ex) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02892", new Exception(ERRO_ARQUIVO_MODELO + " " + templateFileName) );
			}
		} else {
			baseDirName = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
			if (baseDirName == null)
				throw SKError.registry(TSLevel.ERROR, "CORE_E02890", new Exception("Parâmetro 'SERVDIRMOD' não informado."));
			// Directories in the given name are discarded, e.g. "a/b/pedido.txt" resolves to
			// <base>/pedido.txt.
			templateFile = new File(baseDirName, new File(templateFileName).getName());
			if (!templateFile.exists())
				throw SKError.registry(TSLevel.ERROR, "CORE_E02891", new Exception(ERRO_ARQUIVO_MODELO + " " + templateFile.getCanonicalPath() ) );
		}
	}

	
	/**
	 * A null stream is rejected up front; the stream is closed by process() when it finishes.
	 */
	public Message process(InputStream inputStream) throws Exception {
		if (inputStream == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02893", new IllegalArgumentException("Erro Interno: Informe o arquivo para processar o e-mail!"));
		}
		this.inputStream = inputStream;
		return process();			
	}

	
	public Message process(String templateFileName) throws Exception {	
		findFile(templateFileName);
		return process();			
		
	}
	

	/**
	 * Whichever stream is read is closed in the finally block, including one supplied by the
	 * caller.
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

			if (eventListeners != null) {
				txtProcessor.addAllMacroIterateEventListener(eventListeners);
			}

			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(environment);
			String processedText = txtResult.getDocument();
			BufferedReader reader = new BufferedReader(new StringReader(processedText));
			String subject = null;
			String mimeType = null;
			StringBuffer bodyBuff = new StringBuffer();
			String line;
			// Only the first line is taken as the subject, trimmed; an empty output leaves the
			// subject null and the body empty.
			while ((line = reader.readLine()) != null) {
				if (subject == null) {
					subject = line.trim();
					// Example: "Mime-Type:text/html@Pedido 10" gives mType "text/html" (the text
					// from index 10 up to the first @) and subject "Pedido 10". Any other type
					// leaves the whole line as the subject and mimeType null.
					if (subject.toLowerCase().startsWith("mime-type:")) {
						int posFinal = subject.indexOf("@");
						String mType = subject.toLowerCase().substring(10, posFinal);
						if ("text/html".equals(mType)) {
							mimeType = mType;
							subject = subject.replace(subject.substring(0,posFinal+1),"");
						}
					}	         
					continue;
				}
				// Each body line gets its newline back, since readLine strips line endings.
				bodyBuff.append(line);
				bodyBuff.append('\n');
			}

			String body = processImages(bodyBuff);
			Message msg = new Message(subject, body, mimeType);

			// Message.images stays null when the template has no embedded images.
			if (images != null && !images.isEmpty()) {
				msg.images = images;
			}

			return msg;

		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Each token such as &img-embutida:logo.png names a file relative to baseDirName. The file is
	 * loaded and stored under a fresh UIDGenerator id, and the token is replaced by "cid:<id>".
	 * The images map is recreated on every call.
	 */
	private String processImages(CharSequence text) throws IOException, Exception {
		Pattern pattern = Pattern.compile("&img-embutida:(.+)\\.(jpe?g|gif|png)", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		images = new HashMap<String, EMailProcessor.Attachment>();
		StringBuffer processedText = new StringBuffer();

		while (matcher.find()) {
			
			String imgToken = matcher.group();
			// Everything after the token's first ':' is the path, so subdirectories below the base
			// directory are kept.
			File imgFile = new File(baseDirName, imgToken.substring(imgToken.indexOf(':') + 1));

			if (!imgFile.exists()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02894", new Exception("Não foi possível encontrar o arquivo de imagem " + imgFile.getCanonicalPath()) );
			}

			String cid = UIDGenerator.getNextID();
			// The content type comes from the JavaBeans Activation default file-type map, which
			// decides by file extension.
			Attachment attachment = new Attachment(imgFile.getName(), MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(imgFile), getBytesFromFile(imgFile));
			images.put(cid, attachment);
			// quoteReplacement stops appendReplacement from reading any $ or \ in the replacement
			// as group references.
			matcher.appendReplacement(processedText, Matcher.quoteReplacement("cid:" + cid));
		}

		// Copies the text after the last token, or all of it when nothing matched.
		matcher.appendTail(processedText);

		return processedText.toString();
	}

	/**
	 * Reads the whole file into one array, looping because read may return fewer bytes than
	 * requested.
	 */
	private byte[] getBytesFromFile(File file) throws Exception {
		InputStream is = null;
		try {
			is = new FileInputStream(file);

		    // Get the size of the file
		    long length = file.length();

		    // Array sizes are ints, so a file longer than Integer.MAX_VALUE bytes cannot fit.
		    if (length > Integer.MAX_VALUE) {
		    	throw SKError.registry(TSLevel.ERROR, "CORE_E02895", new Exception("Arquivo muito grande para ser lido: " + file.getCanonicalFile()) );
		    }

		    // Create the byte array to hold the data
		    byte[] bytes = new byte[(int) length];

		    // Read in the bytes
		    int offset = 0;
		    int numRead = 0;
		    // Stops when the array is full or read returns -1 at end of stream; a file that shrank
		    // after length() was taken ends short and is caught below.
		    while (offset < bytes.length
		           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
		        offset += numRead;
		    }

		    // Ensure all the bytes have been read in
		    if (offset < bytes.length) {
		        throw SKError.registry(TSLevel.ERROR, "CORE_E02896", new IOException("Não foi possível ler completamente o arquivo " + file.getCanonicalPath()));
		    }
		    
		    return bytes;
		    
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Inner non-static class, so outside code needs an EMailProcessor instance to create one;
	 * images maps cid ids to the attachments referenced from the body.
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
	 * Holds one embedded image: its bare file name, detected content type and full bytes.
	 */
	public class Attachment {
		private String fileName;
		private String mimeType;
		private byte[] data;

		public Attachment(String fileName, String mimeType, byte[] data) {
			super();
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
