/*
 * Validates XML bytes against an XSD schema and reports failures as readable messages. The
 * constructor loads each schema once per path into a static cache. Each instance gets its own
 * Validator, with an ErrorHandlerImpl that collects messages instead of stopping. validar clears
 * that handler, validates, and then throws with the collected text, also appending it to the queue
 * event when one is given. Subclasses supply the abstract printFromDebug, which receives all
 * diagnostics, including the handler's.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.input.SAXBuilder;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class XMLValidator {

	private Validator validator;
	private Schema schema;

	/**
	 * Shared by every instance and keyed by URL.getFile(), the path part of the XSD URL.
	 */
	private static Map<String, Schema> schemaCache = new HashMap<String, Schema>();

	/**
	 * Parser inicializado com o schema do xsd da paramentro
	 * 
	 * @param xsdFile
	 * @throws Exception
	 */
	public XMLValidator(URL xsdFile) throws Exception {

		String schemaPath = xsdFile.getFile();

		schema = schemaCache.get(schemaPath);

		if (schema == null) {
			try {
				SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");

				SAXBuilder saxBuilder = new SAXBuilder(true);

				schema = factory.newSchema(xsdFile);

				saxBuilder.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schema);

				schemaCache.put(schemaPath, schema);

			} catch (Exception e) {
				printFromDebug(String.format("Erro ao iniciar validador. XSD file: '" + xsdFile.getFile() + "': " + e.getMessage()), e);
				throw e;
			}
		}
		// Each instance builds its own Validator from the possibly shared Schema, because JAXP
		// validators hold state and are not thread-safe.
		validator = schema.newValidator();
		validator.setErrorHandler(new ErrorHandlerImpl());

	}

	/**
	 * Synchronized because the validator and its error handler are per-instance mutable state used
	 * throughout a validation.
	 */
	public synchronized void validar(byte[] bytesXml, EventoFilaReinf evento) throws Exception {
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(bytesXml));

		ErrorHandlerImpl errorHandler = (ErrorHandlerImpl) validator.getErrorHandler();
		try {
			// Clears earlier messages so that only this document's errors are reported.
			errorHandler.clear();
			validator.validate(streamSource);
		} catch (java.lang.StackOverflowError e) {
			printFromDebug("--> ERRO AO INVOCAR validator.validate(streamSource): " + e.getMessage(), e);

			if (bytesXml != null) {
				printFromDebug("******* XML *******");
				printFromDebug(new String(bytesXml));
				printFromDebug("******* XML *******");
			}

			e.printStackTrace();

			throw new Exception(
					"Ocorreu um erro interno na validação do XML. Esse erro pode ser causado por algum campo (como: 'infCpl' ou 'infAdProd') de tamanho superior 400 bytes no XML.\nVerifique a real necessidade de um campo com esse tamanho !");
		} catch (Exception e) {
			if (bytesXml != null) {
				printFromDebug("******* XML *******");
				printFromDebug(new String(bytesXml));
				printFromDebug("******* XML *******");
			}

			String msg = e.getMessage();

			// This parser message about a broken 3-byte UTF-8 sequence triggers a search for the
			// enclosing element, so the message can name the field to correct.
			if (msg != null && msg.indexOf("Invalid byte 3 of 3-byte UTF-8 sequence") > -1) {
				String elementName = findInvalidByteElementError(bytesXml);

				String msgErro = null;

				if (elementName != null) {
					msgErro = "O XML gerado possui caracteres invalidos no elemento: " + elementName + ". Verifique o campo referente ao elemento informado e envie a nota novamente.";
				} else {
					msgErro = "Existem caracteres invalidos no XML gerado. \nGeralmente esses caracteres sÃ£o informados em campos de descriÃ§Ã£o.\nVerifique os campos de descriÃ§Ã£o e envie a nota novamente.";
				}

				msgErro += "\nMensagem original: " + msg;

				printFromDebug("*** ERRO DE VALIDACAO. Classe: " + XMLValidator.class.getName() + ". Erro: " + msgErro, e);

				throw new Exception(msgErro);
			} else {
				printFromDebug("*** ERRO DE VALIDACAO. Classe: " + XMLValidator.class.getName() + ". Erro: " + e.getMessage(), e);

				throw e;
			}
		}
		// Errors sent to the handler do not stop validate, so failures are detected here through
		// the flag after it returns.
		if (errorHandler.validationError) {
			String msgErros = errorHandler.getErros();

			errorHandler.clear();

			// The errors are appended to any message the event already has, after a newline.
			if (evento != null) {
				String mensagem = "";

				if (evento.getMsg() != null) {
					mensagem = evento.getMsg() + "\n";
				}

				evento.setMsg(mensagem + msgErros);
			}

			printFromDebug(String.format("*** ERRO DE VALIDACAO. Classe: [%s]. \nErro: [%s]", XMLValidator.class.getName(), msgErros));

			throw new Exception(msgErros);
		}
	}

	/**
	 * Decodes the bytes with the platform default charset and tests the first UTF-8 byte of each
	 * character as a signed value. For example, 'é' encodes to C3 A9, and C3 as a byte is -61,
	 * which Character.isDefined rejects. The scan therefore stops at the first non-ASCII
	 * character. Returns the last opening tag before it with the brackets escaped, such as
	 * "&lt;descricao&gt;", or null.
	 */
	public static String findInvalidByteElementError(byte[] bytesXml) throws Exception {
		/*
		 * Procura o primeiro caractere invalido e retorna o ultimo elemento
		 * aberto antes dele.
		 */

		String xml = new String(bytesXml);

		String elementName = null;

		for (int i = 0; i < xml.length();) {
			byte bUtf8 = xml.substring(i, i + 1).getBytes("UTF-8")[0];

			if (!Character.isDefined(bUtf8)) {
				String part = xml.substring(0, i);

				// Closing tags start with '/' and do not match. The loop keeps the last match,
				// which is the nearest tag before the rejected character.
				Pattern p = Pattern.compile("<[a-z|A-Z].*?>");
				Matcher m = p.matcher(part);

				while (m.find()) {
					elementName = m.group();
				}

				break;
			} else {
				i++;
			}
		}

		if (elementName != null) {
			elementName = elementName.replaceAll("<", "&lt;");
			elementName = elementName.replaceAll(">", "&gt;");
		}

		return elementName;
	}

	/**
	 * Subclasses decide where the diagnostics go; the error handler's messages arrive here too.
	 */
	public abstract void printFromDebug(String msg, Throwable error);

	public void printFromDebug(String arg) {
		printFromDebug(arg, null);
	}

	/**
	 * Appends each error to errorBuilder, one per line, and sets validationError. It never throws,
	 * so validation continues past the first error.
	 */
	private class ErrorHandlerImpl extends DefaultHandler {
		public boolean validationError = false;
		private SAXParseException saxParseException = null;

		private StringBuilder errorBuilder;

		public ErrorHandlerImpl() {
			errorBuilder = new StringBuilder();
		}

		public void clear() {
			validationError = false;

			errorBuilder = new StringBuilder();
		}

		public void error(SAXParseException exception) throws SAXException {
			validationError = true;
			saxParseException = exception;

			exception.printStackTrace();

			String msgErro = exception.getMessage();

			errorBuilder.append(msgErro).append(getFimLinha());

			printFromDebug(msgErro);
		}

		public void fatalError(SAXParseException exception) throws SAXException {

			validationError = true;
			saxParseException = exception;

			String msgErro = exception.getMessage();

			errorBuilder.append(msgErro).append(getFimLinha());

			printFromDebug("fatal" + exception.getMessage(), exception);

		}

		public String getErros() {
			return errorBuilder.toString();
		}

		/**
		 * Warnings are ignored and do not count as failures.
		 */
		public void warning(SAXParseException exception) throws SAXException {

		}

		public String getFimLinha() {
			return "\n";
		}

	}

}
