/*
 * Validates XML byte arrays against an XSD schema. Each schema is compiled once per URL file path
 * into a static cache that all instances share, while each instance keeps its own Validator. The
 * constructor wires an ErrorHandlerImpl into that validator. validar clears the handler, runs
 * validation, and turns a stack overflow or an invalid-UTF-8 parse failure into registered
 * exceptions with user-facing messages. Schema errors reported to the handler do not stop
 * validation, so callers read the handler after validar returns, and subclasses decide where
 * printFromDebug output goes.
 */
package br.com.meldaria.modelcore.fiscal.validations;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
	private ErrorHandlerImpl errorHandler;
	private Schema schema;
	/**
	 * Keyed by xsdFile.getFile(), so two URLs with the same file part share one compiled Schema;
	 * nothing in this class ever removes an entry.
	 */
	private static Map<String, Schema> schemaCache = new HashMap<String, Schema>(); 
	
	/**
	 * Null until validar first runs, since the field is only assigned there from the validator's
	 * handler.
	 */
	public ErrorHandlerImpl getErrorHandler() {
		return errorHandler;
	}
	
	/**
	 * A schema is built only on a cache miss; if building fails the error is logged through
	 * printFromDebug and rethrown, and nothing is cached for that path.
	 */
	public XMLValidator(URL xsdFile) throws Exception {
		
		String schemaPath = xsdFile.getFile();
		schema =  schemaCache.get(schemaPath);
		if (schema == null) {
			try
			{	
				String xsdSchemaFactory = "http://www.w3.org/2001/XMLSchema";
			    SchemaFactory factory = SchemaFactory.newInstance( xsdSchemaFactory );
			    
			    SAXBuilder saxBuilder = new SAXBuilder(true);
			    schema = factory.newSchema( xsdFile );
			    
			    String SCHEMA_LOCATION = "http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation";
			    saxBuilder.setProperty(SCHEMA_LOCATION, schema);
			    
			    schemaCache.put(schemaPath, schema);
			}
			catch (Exception e)
			{
				printFromDebug("Erro ao iniciar validador. XSD file: '" + xsdFile.getFile() + "': " + e.getMessage(), e);
				
				throw e;
			}
		}
		
		// Every instance gets its own Validator even when the Schema is shared, and validar later
		// casts this installed handler back.
		validator = schema.newValidator(); 
		validator.setErrorHandler(new ErrorHandlerImpl());
	}
	
	/**
	 * Synchronized so that concurrent calls on one instance do not share the single validator and
	 * handler. The handler is cleared first so messages from a previous document do not carry
	 * over, and schema errors end up in the handler rather than being thrown.
	 */
	public synchronized void validar(byte[] bytesXml) throws Exception
	{	
		StreamSource streamSource = new StreamSource(new ByteArrayInputStream(bytesXml));
		
		errorHandler = (ErrorHandlerImpl)validator.getErrorHandler();
		try {
			errorHandler.clear();
			validator.validate(streamSource);
		} catch (StackOverflowError e){
			printFromDebug("--> ERRO AO INVOCAR validator.validate(streamSource): " + e.getMessage(), e);
			if (bytesXml != null){
				printFromDebug("******* XML *******");
				printFromDebug(new String(bytesXml));
				printFromDebug("******* XML *******");
			}
	        e.printStackTrace();
			
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07613", new Exception("Ocorreu um erro interno na validação do XML. Esse erro pode ser causado por algum campo (como: 'infCpl' ou 'infAdProd') de tamanho superior 400 bytes no XML.\nVerifique a real necessidade de um campo com esse tamanho !"));
		} catch (Exception e) {
			if (bytesXml != null){
				printFromDebug("******* XML *******");
				printFromDebug(new String(bytesXml));
				printFromDebug("******* XML *******");
			}
			String msg =  e.getMessage();
			// Only this exact parser message triggers the element search; any other exception is
			// logged and rethrown unchanged.
			if ((msg != null) && (msg.indexOf("Invalid byte 3 of 3-byte UTF-8 sequence") > -1)){
				String elementName = findInvalidByteElementError(bytesXml);
				String msgErro = null;
				if (elementName != null){
					msgErro = "O XML gerado possui caracteres invalidos no elemento: "+elementName+". Verifique o campo referente ao elemento informado e envie a nota novamente.";
				}else{
					msgErro = "Existem caracteres invalidos no XML gerado. \nGeralmente esses caracteres s\u00c3\u00a3o informados em campos de descri\u00c3\u00a7\u00c3\u00a3o.\nVerifique os campos de descri\u00c3\u00a7\u00c3\u00a3o e envie a nota novamente.";
				}
				
				msgErro += "\nMensagem original: "+msg;
				
				printFromDebug("*** ERRO DE VALIDACAO. Classe: " + XMLValidator.class.getName()  + ". Erro: " + msgErro, e);
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07614", new Exception(msgErro));
			}
			
			printFromDebug("*** ERRO DE VALIDACAO. Classe: " + XMLValidator.class.getName() + ". Erro: " + e.getMessage(), e);
			
			throw e;
		}
		
	}
	
	/**
	 * Decodes the bytes with the platform charset and walks them one character at a time,
	 * re-encoding each character as UTF-8 and testing only its first byte with
	 * Character.isDefined. At the first failure it keeps the last opening tag before that index;
	 * closing tags start with '/' and do not match. For '<a><b>x' failing at index 6, the prefix
	 * '<a><b>' yields '<b>', which is returned as '&lt;b&gt;'. Returns null when no character
	 * fails or no tag comes before it.
	 */
	public static String findInvalidByteElementError(byte[] bytesXml) throws Exception{
		
		String xml = new String(bytesXml);
		String elementName = null;
		int i = 0;
		while (i < xml.length()){
			byte bUtf8 = xml.substring(i, i+1).getBytes("UTF-8")[0];
			if (!Character.isDefined(bUtf8)){
				// last opening tag before the first invalid character
				String part = xml.substring(0, i);
				Pattern p = Pattern.compile("<[a-z|A-Z].*?>");
				Matcher m = p.matcher(part);
				while (m.find()){
					elementName = m.group();
				}
				break;
			}
			i++;
		}
		
		if (elementName != null){
			elementName = elementName.replaceAll("<", "&lt;");
			elementName = elementName.replaceAll(">", "&gt;");
		}
		
		return elementName;
	}
	
	/**
	 * Inner class so it can reach the outer printFromDebug. Errors and fatal errors are recorded
	 * one message per line without throwing, so validation continues past a schema error and the
	 * messages accumulate.
	 */
	public class ErrorHandlerImpl extends DefaultHandler {
		
		/**
		 * Set by error and fatalError and reset by clear; callers check it after validar.
		 */
		public boolean validationError = false;
		
		private SAXParseException saxParseException = null;
		
		private StringBuilder errorBuilder = new StringBuilder();
		
		/**
		 * Called by validar before each document.
		 */
		public void clear()
		{	
			validationError = false;
			
			errorBuilder = new StringBuilder();
		}
		
		/**
	     * Recebe notificação de um erro de validação.
	     */
		@Override
		public void error(SAXParseException exception) throws SAXException {
			 validationError = true;
			 saxParseException = exception;
			
			 exception.printStackTrace();
			 String msgErro = exception.getMessage();
			 errorBuilder.append(msgErro).append(getFimLinha());
			 
			 printFromDebug(msgErro);
		}
		
		@Override
		public void fatalError( SAXParseException exception ) throws SAXException
		{
			validationError = true;
			saxParseException = exception;
			String msgErro = exception.getMessage();
			errorBuilder.append(msgErro).append(getFimLinha());
			
			printFromDebug("fatal" + exception.getMessage(), exception);
		}
		
		public String getErros()
		{	
			return errorBuilder.toString();
		}
		
		@Override
		public void warning(SAXParseException exception) throws SAXException {
			// warnings are ignored
		}
		
		public String getFimLinha(){
			return "\n";
		}

	}

	/**
	 * Plain-message form; passes no throwable.
	 */
	public void printFromDebug(String arg)
	{
		printFromDebug(arg, null);
	}
		
	
	/**
	 * Subclasses choose where diagnostics go; the throwable is null for plain messages.
	 */
	public abstract void printFromDebug(String arg, Throwable t);
}
