/*
 * Fetches a report from a remote HTTP service and wraps the reply for callers. load builds the
 * request URL with getUrl from a ConfigEquifax and the request, reads the body as ISO-8859-1,
 * writes it to a timestamped log file, and hands it to EquifaxServiceResponse. That constructor
 * normalizes the text by service code, adding an XML declaration or turning '@'-delimited check
 * replies into XML through the ConsultaCheque classes. It then parses the result into a DOM
 * Document and sets the status from error elements found in it. ConfigEquifax is read from a
 * Base64 parameter of ';'/'=' pairs with nested ','/':' maps, and the same service-code constants
 * steer both URL choice and response handling.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.equifax.EquifaxServiceRequest;
import br.com.meldaria.modelcore.equifax.GoldResponseTransformer;
import br.com.meldaria.modelcore.equifax.URLParser;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class EquifaxServiceLoader {
	
	/**
	 * Holds one service reply: the normalized text, its parsed Document, one of the three status
	 * constants, and any error text found in it.
	 */
	public static class EquifaxServiceResponse {
		public static final int STATUS_OK = 1;
		public static final int STATUS_ERRO = 2;
		public static final int NO_CACHE_INFO = 3;
		
		private Document document;
		private String strResponse;
		private int status;
		private Timestamp requestTime;
		/**
		 * Only written through setValidity; nothing in this class derives it.
		 */
		private Timestamp validity;
		/**
		 * Assigned only in the two error branches of the parsing constructor, always together with
		 * STATUS_ERRO, so it stays null for any other status.
		 */
		private String msgErroEquifax;
		private ConfigEquifax conf;
		private String service;
		
		/**
		 * Builds a reply without content: document, response text, request time and error text all
		 * stay null, so only status, service and conf carry meaning.
		 */
		public EquifaxServiceResponse(int status, String service, ConfigEquifax conf) throws Exception{
			super();
			this.conf = conf;
			this.status = status;
			this.service = service;
		}
		
		/**
		 * Parses rawText and classifies it, storing requestTime as given. The order matters: text
		 * is normalized by interceptResponse before parsing, and the error checks need the parsed
		 * root.
		 */
		public EquifaxServiceResponse(String service, Timestamp requestTime, String rawText, ConfigEquifax conf) throws Exception {
			super();
			this.conf = conf;
			this.service = service;
			this.requestTime = requestTime;
			
			strResponse = interceptResponse(service, rawText);
						
			ByteArrayInputStream bin = null;
			try {
				// ISO-8859-1 matches the declaration interceptResponse prepends and the charset
				// load used to decode the body, so each char turns back into the single byte it
				// came from.
				bin = new ByteArrayInputStream(strResponse.getBytes("ISO-8859-1"));
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(bin);
			} catch(SAXParseException saxException){
				StringBuffer msg = new StringBuffer("Resposta do servi\u00e7o Equifax diferente do formato esperado.");
				if (rawText != null){
					msg.append("\nVeja a mensagem recebida...\n\n\"").append(rawText).append("\"");
				}
				Exception friendlyException = new Exception(msg.toString());
				friendlyException.initCause(saxException);
				throw friendlyException;
			} finally{
				if (bin != null){
					try {
						bin.close();
					} catch (Exception e) {}
				}
			}
			
			Element root = document.getDocumentElement();

			// Mensagem de Erro convencional
			Element msgErro = getElement(root, "msg_erro");
			// Mensagem de Erro no formato alternativo
			if (msgErro == null){
				// The default factory is not namespace aware, so this prefixed name is matched
				// literally against each tag name, prefix included.
				msgErro = getElement(root, "said:mensagem_erro");
			}
			if (msgErro == null){
				NodeList lst = root.getChildNodes();
				for (int i=0; i<lst.getLength(); i++){
					Node currentNode = lst.item(i);
				}
			}
			
			// An error element anywhere under the root takes precedence over the check-message
			// path below; with a code element found too, code 12 and message X give '12 - X'.
			if (msgErro != null){
				
				// Codigo de Erro na mensagem
				Element codigoErro = getElement(root, "codigo_erro");
				if (codigoErro == null){
					codigoErro = getElement(root, "said:codigo_erro");
				}
				if (codigoErro==null){
					msgErroEquifax = msgErro.getTextContent().toString();
				} else{
					msgErroEquifax = codigoErro.getTextContent().toString() + " - " + msgErro.getTextContent().toString();
				}
				status = STATUS_ERRO;
			} else{
	
				// Obtem erros da consulta de cheques
				XPath xpath = XPathFactory.newInstance().newXPath();
				// Text nodes under chequemais/mensagens/mensagem count as errors wherever that
				// path sits; messages A and B are joined as '- A', a newline, then '- B'. With
				// none, the reply is STATUS_OK.
				XPathExpression expr = xpath.compile("//chequemais/mensagens/mensagem/text()");
				NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);
				if (nodes.getLength()>0){
					StringBuffer msgBuf = new StringBuffer();
					for (int i=0; i<nodes.getLength(); i++){
						if (msgBuf.length()>0){
							msgBuf.append("\n");
						}
						msgBuf.append("- ").append(nodes.item(i).getNodeValue());
					}				
					msgErroEquifax = msgBuf.toString();
					status = STATUS_ERRO;
				} else{
					status = STATUS_OK;
				}
			}
		}

		public ConfigEquifax getConf() {
			return conf;
		}

		/**
		 * Quando o status == STATUS_OK sera fornecido o Document com os dados retornados pela Equifax.<BR>
		 * Para sabe mais sobre o Document veja a JavaDoc do pacote org.w3c.dom
		 */
		public Document getDocument() {
			return document;
		}

		public String getMsgErroEquifax() {
			// Meaningful only for STATUS_ERRO, the only status under which msgErroEquifax is
			// assigned; the label is prepended in every case.
			return "Mensagem de erro Equifax: " + msgErroEquifax;
		}
		
		public Timestamp getRequestTime() {
			return requestTime;
		}

		public String getResponseAsText() {
			return strResponse;
		}
		
		public String getService() {
			return service;
		}
		
		public int getStatus() {
			return status;
		}

		/**
		 * 'AABBCCCC' gives 'AA/BB/CCCC', and with hour 'HHMMSS' it gives 'AA/BB/CCCC HH:MM:SS'. A
		 * null date gives an empty string even when hour is set, and inputs shorter than four
		 * characters throw StringIndexOutOfBoundsException.
		 */
		private static String buildFormatedDate(String date, String hour){
			StringBuffer dt = new StringBuffer();
			if (date != null){
				dt.append(date.substring(0,2)).append("/");
				dt.append(date.substring(2,4)).append("/");
				dt.append(date.substring(4));
				if (hour != null){
					dt.append(" ");
					dt.append(hour.substring(0,2)).append(":");
					dt.append(hour.substring(2,4)).append(":");
					dt.append(hour.substring(4));
				}
			}
			return dt.toString();
		}
		
		/**
		 * Only text starting with OMNISTR, in any case, is converted; anything else returns
		 * unchanged. Each field is '@', a two-character id, then a value running to the next '@',
		 * so 'OMNISTR@00AB@01CD' feeds ('00','AB') then ('01','CD') to a fresh consultaClazz
		 * instance. Text before the first '@' is ignored, and a field with an empty value never
		 * matches.
		 */
		private static String convertStringResponse(String rawText, Class consultaClazz) throws Exception{
			if (rawText.toUpperCase().startsWith("OMNISTR")){
				Pattern CAMPOS_PATTERN = Pattern.compile("@(.{2})([^@]+)",  Pattern.DOTALL);
				Matcher m = CAMPOS_PATTERN .matcher(rawText);
				// consultaClazz must implement ConsultaCheque and have an accessible no-argument
				// constructor, or newInstance or the cast throws.
				ConsultaCheque consulta = (ConsultaCheque)consultaClazz.newInstance();
				while(m.find()){
					String idCampo = m.group(1);
					String valorCampo = m.group(2);
					consulta.setValorCampo(idCampo, valorCampo);
				}
				return consulta.toString();
			}
			return rawText;
		}
		
		/**
		 * The three XML services get an ISO-8859-1 declaration unless the text already begins with
		 * '<?xml', compared case-insensitively. The two check services are converted from field
		 * text, and every other code passes through unchanged.
		 */
		private static String interceptResponse(String service, String rawText) throws Exception{
			String resp = rawText;
			if (ConfigEquifax.CONSULTE_PF.equals(service) || ConfigEquifax.SCORE_EMPRESARIAL_COMPLETO.equals(service) || ConfigEquifax.CONSULTE_PJ.equals(service)){
				if (!resp.toLowerCase().startsWith("<?xml")){
					resp = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + rawText;
				}
			}
			else if (ConfigEquifax.CHEQUE_PESSOAL.equals(service)){
				resp = convertStringResponse(rawText, ConsultaChequePessoal.class);
			}
			else if (ConfigEquifax.CHEQUE_EMPRESARIAL.equals(service)){
				resp = convertStringResponse(rawText, ConsultaChequeEmpresarial.class);
			}
			
			return resp;
		}
		
		/**
		 * Returns the first element with that tag name among all descendants of parent, in
		 * document order, or null when none exists.
		 */
		private Element getElement(Element parent, String name){
			NodeList lst = parent.getElementsByTagName(name);
			for (int i=0; i<lst.getLength(); i++){
				Node currentNode = lst.item(i);
				if (currentNode instanceof Element){
					return (Element) currentNode;
				}
			}
			return null;
		}

		public Timestamp getValidity() {
			return validity;
		}

		public void setValidity(Timestamp validity) {
			this.validity = validity;
		}
		
		/**
		 * One returned check rendered as a self-closing XML element, filled by the ConsultaCheque
		 * setters as fields arrive.
		 */
		static class ChequeInfo{
			String data;
			String banco;
			String agencia;
			String qtdDevolucoes;
			String alinea;
			
			@Override
			public String toString() {
				// Data 'AABBCCCC', bank X and agency Y give '<cheque data="AA/BB/CCCC" banco="X"
				// agencia="Y" />'. The alinea and return-count attributes are left out when null,
				// while bank and agency print 'null' when unset.
				StringBuffer buf = new StringBuffer();
				buf.append("<cheque data=\"").append(buildFormatedDate(data, null)).append("\" ");
				buf.append("banco=\"").append(banco).append("\" ");
				buf.append("agencia=\"").append(agencia).append("\" ");
				if (alinea!=null){
					buf.append("alinea=\"").append(alinea).append("\" ");
				}
				if (qtdDevolucoes!=null){
					buf.append("qtdDevolucoes=\"").append(qtdDevolucoes).append("\" ");
				}
				buf.append("/>");
				
				return buf.toString();
			}
		}
		
		/**
		 * Receives one parsed field per call, in the order the fields appear in the text.
		 * Implementations ignore unknown ids, and their toString is the XML that gets parsed.
		 */
		private static interface ConsultaCheque{
			public void setValorCampo(String idCampo, String valorCampo);
		}
		
		/**
		 * Keeps a single check: each CAMPO_DATA_CHEQUE field replaces ultimoCheque, so only the
		 * last check started survives.
		 */
		static class ConsultaChequeEmpresarial implements ConsultaCheque{
			private static final String CAMPO_ID_RELATORIO  = "00";
			private static final String CAMPO_CNPJ = "01";
			private static final String CAMPO_DATA_CONSULTA = "02";
			private static final String CAMPO_HORA_CONSULTA = "03";
			private static final String CAMPO_RAZAO_SOCIAL = "04";
			private static final String CAMPO_ULTIMA_ATUALIZACAO = "N0";
			private static final String CAMPO_QTD_CHEQUES = "N1";
			private static final String CAMPO_DATA_CHEQUE = "N2";
			private static final String CAMPO_BANCO_CHEQUE = "N3";
			private static final String CAMPO_AGENCIA_CHEQUE = "N4";
			
			String idRelatorio;
			String dataConsulta;
			String horaConsulta;
			String dataAtualizacao;
			String cnpj;
			String razao;
			String qtdCheques;
			ChequeInfo ultimoCheque;
			
			@Override
			public void setValorCampo(String idCampo, String valorCampo) {
				if (CAMPO_ID_RELATORIO.equals(idCampo)){
					idRelatorio = valorCampo;
				} else if (CAMPO_CNPJ.equals(idCampo)){
					cnpj = valorCampo;
				} else if (CAMPO_RAZAO_SOCIAL.equals(idCampo)){
					razao = valorCampo.trim();
				} else if (CAMPO_DATA_CONSULTA.equals(idCampo)){
					dataConsulta = valorCampo;
				} else if (CAMPO_HORA_CONSULTA.equals(idCampo)){
					horaConsulta = valorCampo;
				} else if (CAMPO_ULTIMA_ATUALIZACAO.equals(idCampo)){
					dataAtualizacao = valorCampo;
				} else if (CAMPO_QTD_CHEQUES.equals(idCampo)){
					qtdCheques = valorCampo;
				} else if (CAMPO_DATA_CHEQUE.equals(idCampo)){
					ultimoCheque = new ChequeInfo();
					ultimoCheque.data = valorCampo;
				} else if (CAMPO_BANCO_CHEQUE.equals(idCampo)){
					// Bank and agency fill the current check, so they must follow a
					// CAMPO_DATA_CHEQUE field; before one, ultimoCheque is null and this throws
					// NullPointerException.
					ultimoCheque.banco = valorCampo.trim();
				} else if (CAMPO_AGENCIA_CHEQUE.equals(idCampo)){
					ultimoCheque.agencia = valorCampo;
				}
			}
			
			@Override
			public String toString() {
				// Fields never received print as 'null'. The chequesSemFundo block appears only
				// once a check has been started, with qtdCheques copied as text from the
				// CAMPO_QTD_CHEQUES field.
				StringBuffer buf = new StringBuffer();
				String nl = System.getProperty("line.separator");
				
				buf.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(nl);
				buf.append("<chequeEmpresarial>").append(nl);
				buf.append("\t<consulta>").append(nl);
				buf.append("\t\t<idRelatorio>").append(idRelatorio).append("</idRelatorio>").append(nl);
				buf.append("\t\t<dataConsulta>").append(buildFormatedDate(dataConsulta, horaConsulta)).append("</dataConsulta>").append(nl);
				buf.append("\t\t<dataAtualizacao>").append(buildFormatedDate(dataAtualizacao, null)).append("</dataAtualizacao>").append(nl);
				buf.append("\t\t<cnpjConsultado>").append(cnpj).append("</cnpjConsultado>").append(nl);
				buf.append("\t\t<razaoSocial>").append(razao).append("</razaoSocial>").append(nl);
				buf.append("\t</consulta>").append(nl);
				if (ultimoCheque!=null){
					buf.append("\t<chequesSemFundo qtdCheques=\"").append(qtdCheques).append("\">").append(nl);
					buf.append("\t\t").append(ultimoCheque.toString()).append(nl);
					buf.append("\t</chequesSemFundo>").append(nl);
				}
				buf.append("</chequeEmpresarial>").append(nl);
				
				return buf.toString();
			}
		}
		
		/**
		 * Collects every check: each CAMPO_DATA_CHEQUE field appends a new ChequeInfo and makes it
		 * current, and the bank, alinea, return-count and agency fields that follow fill that
		 * current one.
		 */
		static class ConsultaChequePessoal implements ConsultaCheque{
			private static final String CAMPO_ID_RELATORIO  = "00";
			private static final String CAMPO_CPF  = "01";
			private static final String CAMPO_DATA_CONSULTA  = "02";
			private static final String CAMPO_HORA_CONSULTA = "03";
			private static final String CAMPO_ULTIMA_ATUALIZACAO = "N0";
			private static final String CAMPO_QTD_CHEQUES = "N1";
			private static final String CAMPO_DATA_CHEQUE = "N2";
			private static final String CAMPO_BANCO_CHEQUE = "N3";
			private static final String CAMPO_ALINEA_CHEQUE = "N5";
			private static final String CAMPO_QTDDEV_CHEQUE = "N6";
			private static final String CAMPO_AGENCIA_CHEQUE = "NB";
			
			String idRelatorio;
			String cpf;
			String dataConsulta;
			String horaConsulta;
			String dataAtualizacao;
			String qtdCheques;
			ChequeInfo chequeEmProcessamento;
			
			Collection<ChequeInfo> ultimosCheques = new ArrayList<ChequeInfo>();
			
			@Override
			public void setValorCampo(String idCampo, String valorCampo) {
				if (CAMPO_ID_RELATORIO.equals(idCampo)){
					idRelatorio = valorCampo;
				} else if (CAMPO_CPF.equals(idCampo)){
					cpf = valorCampo;
				} else if (CAMPO_DATA_CONSULTA.equals(idCampo)){
					dataConsulta = valorCampo;
				} else if (CAMPO_HORA_CONSULTA.equals(idCampo)){
					horaConsulta = valorCampo;
				} else if (CAMPO_ULTIMA_ATUALIZACAO.equals(idCampo)){
					dataAtualizacao = valorCampo;
				} else if (CAMPO_QTD_CHEQUES.equals(idCampo)){
					qtdCheques = valorCampo;
				} else if (CAMPO_DATA_CHEQUE.equals(idCampo)){
					chequeEmProcessamento = new ChequeInfo();
					chequeEmProcessamento.data = valorCampo;
					ultimosCheques.add(chequeEmProcessamento);
				} else if (CAMPO_BANCO_CHEQUE.equals(idCampo)){
					// Like the other per-check fields, this needs a preceding CAMPO_DATA_CHEQUE
					// field; without one, chequeEmProcessamento is null and the call throws
					// NullPointerException.
					chequeEmProcessamento.banco = valorCampo.trim();
				} else if (CAMPO_ALINEA_CHEQUE.equals(idCampo)){
					chequeEmProcessamento.alinea = valorCampo;
				} else if (CAMPO_QTDDEV_CHEQUE.equals(idCampo)){
					chequeEmProcessamento.qtdDevolucoes = valorCampo;
				} else if (CAMPO_AGENCIA_CHEQUE.equals(idCampo)){
					chequeEmProcessamento.agencia = valorCampo;
				}
			}
			
			@Override
			public String toString() {
				StringBuffer buf = new StringBuffer();
				String nl = System.getProperty("line.separator");
				
				buf.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>").append(nl);
				buf.append("<chequePessoal>").append(nl);
				buf.append("\t<consulta>").append(nl);
				buf.append("\t\t<idRelatorio>").append(idRelatorio).append("</idRelatorio>").append(nl);
				buf.append("\t\t<dataConsulta>").append(buildFormatedDate(dataConsulta, horaConsulta)).append("</dataConsulta>").append(nl);
				buf.append("\t\t<dataAtualizacao>").append(buildFormatedDate(dataAtualizacao, null)).append("</dataAtualizacao>").append(nl);
				buf.append("\t\t<cpfConsultado>").append(cpf).append("</cpfConsultado>").append(nl);
				buf.append("\t</consulta>").append(nl);
				// Checks are written in arrival order because ultimosCheques is an ArrayList; with
				// none, the chequesSemFundo block is left out.
				if (!ultimosCheques.isEmpty()){
					buf.append("\t<chequesSemFundo qtdCheques=\"").append(qtdCheques).append("\">").append(nl);
					for (ChequeInfo c:ultimosCheques){
						buf.append("\t\t").append(c.toString()).append(nl);
					}
					buf.append("\t</chequesSemFundo>").append(nl);
				}
				buf.append("</chequePessoal>").append(nl);

				return buf.toString();
			}
		}
	}

	/**
	 * These codes are compared with the request's getTipoServico() by the loader and the response.
	 * Being private, they are reachable only from the enclosing class and its nested classes.
	 */
	public static class ConfigEquifax {
		private static final String PESSOAL_COMPLETO = "00";
		private static final String SCORE_EMPRESARIAL_COMPLETO = "01";
		private static final String EMPRESARIAL_COMPLETO = "02";
		private static final String CONSULTE_PJ  = "04";
		private static final String CHEQUE_MAIS = "95";
		private static final String CHEQUE_EMPRESARIAL = "96";
		private static final String CHEQUE_PESSOAL = "97";
		private static final String CONSULTE_PF = "98";
		private static final String EMPRESARIAL_GOLD = "99";
		
		private static final String CONFIG_PARAM_NAME = "EQUIFAXCONFIG";


		/**
		 * properties holds the top-level entries left after the three nested configurations are
		 * removed, and the other three maps hold those nested entries.
		 */
		private Map<String, String> pessoalCompleto;
		private Map<String, String> consultePFProperties;
		private Map<String, String> goldProperties;
		private Map<String, String> properties;

		public static ConfigEquifax loadConfigEquifax() throws Exception {
			// The parameter is Base64-decoded, and each byte is mapped to one char as ISO-8859-1
			// before parsing. An absent parameter reaches buildConfigEquifax as null and ends in
			// its IllegalStateException.
			String strParam = (String) MGECoreParameter.getParameter(CONFIG_PARAM_NAME, 0);
			if (strParam != null) {
				strParam = new String(Base64Impl.decode(strParam), "ISO-8859-1");
			}
			return buildConfigEquifax(strParam);
		}
		
		public String getCodUsuServico() {
			// The null check covers instances built without a parameter; any instance that
			// buildConfigEquifax returns has properties set.
			return properties == null ? null : properties.get("codusu");
		}

		public String getSenhaServico() {
			return properties == null ? null : properties.get("senha");
		}
		
		public String getTipoServicoPadraoPF(){
			return properties == null ? null : properties.get("servicopadraoPF");
		}

		public String getTipoServicoPadraoPJ(){
			return properties == null ? null : properties.get("servicopadrao");
		}

		public boolean isIgnoreConfirmUpdate(){
			// True only for the exact value 'S'. For instances from buildConfigEquifax, properties
			// is never null here.
			return "S".equals(properties.get("ignoreconfirmupdate"));
		}
		
		private static ConfigEquifax buildConfigEquifax(String strParam)
				throws Exception {
			// 'codusu=u;senha=s;configGold=a:1,b:2' gives properties {codusu=u, senha=s} and
			// goldProperties {a=1, b=2}, and absent nested keys give empty maps. Nested entries
			// are removed so that getUrl, which copies properties into the URL parameters, does
			// not pass their raw text on. Without both codusu and senha, no instance is returned.
			ConfigEquifax inst = new ConfigEquifax();
			if (strParam != null) {
				inst.properties = parseProperties(strParam, ";", "=");
				inst.goldProperties = parseProperties(inst.properties.remove("configGold"), ",", ":");
				inst.consultePFProperties = parseProperties(inst.properties.remove("configConsultePF"), ",", ":");
				inst.pessoalCompleto = parseProperties(inst.properties.remove("configPessoalCompleto"), ",", ":");
			}
			if (inst.getCodUsuServico()==null || inst.getSenhaServico()==null){
				throw new IllegalStateException("Servi\u00e7o equifax n\u00e3o configurado adequadamente.");
			}
			return inst;
		}

		private static Map<String, String> parseProperties(String strInnerProperties, String delimiter, String attribSignal){
			// delimiter and attribSignal are regular expressions for String.split, and the four
			// used here have no special meaning. Each entry needs the separator, or pair[1] throws
			// ArrayIndexOutOfBoundsException; text after a second separator is dropped, a repeated
			// key keeps its last value, and null input gives an empty map.
			Map<String, String> prop = new HashMap<String, String>();

			if (strInnerProperties != null){
				String[] parameters = strInnerProperties.split(delimiter);
				for (String parameter: parameters) {
					String[] pair = parameter.split(attribSignal);
					String key = pair[0];
					String value = pair[1];
					prop.put(key, value);
				}
			}
			return prop;
		}
	}


	private static final String LOG_PATH = "log/Equifax";
	
	public EquifaxServiceResponse load(EquifaxServiceRequest reqParams, ConfigEquifax conf) throws Exception {
		// getUrl runs outside the try, so its exceptions reach the caller unwrapped; only an
		// IOException during the exchange becomes the long message below.
		if (reqParams.getTipoServico()==null){
			throw new IllegalArgumentException("Erro Interno: O tipo de consulta n\u00e3o foi definido");
		}
		
		InputStream inputStream = null;
		HttpURLConnection conn =  null;

		URL url = getUrl(reqParams, conf);
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();
			int statusHttp =  conn.getResponseCode();
			// A 500 is reported with the server's reason phrase and, not being an IOException,
			// skips the wrapping below. Other error codes make getInputStream throw an
			// IOException, which is wrapped.
			if (statusHttp==500){
				throw new Exception("Houve um erro de execu\u00e7\u00e3o no servi\u00e7o. Mensagem obtida: " + conn.getResponseMessage());
			}
			inputStream = conn.getInputStream();
			StringBuffer contentBuf = new StringBuffer();
			byte[] buf = new byte[1024];
			int length;
			// Each chunk is decoded on its own; ISO-8859-1 maps every byte to one char, so a chunk
			// boundary never splits a character. read returns -1 at end of stream, which ends the
			// loop.
			while((length = inputStream.read(buf)) > 0){
				contentBuf.append(new String(buf, 0, length, "ISO-8859-1"));
			}
			
			// Logged before the EMPRESARIAL_GOLD handling, so the file holds the body as received.
			logRequest(url.toString(), contentBuf.toString());
			
			// Tratamento exclusivo para resposta do Gold
			if (ConfigEquifax.EMPRESARIAL_GOLD.equals(reqParams.getTipoServico())){
				// The buffer itself is passed, and its content afterwards is what the response
				// parses, so any change made there takes effect.
				GoldResponseTransformer.interceptHTTPResponse(contentBuf);
			}
			// The request time is taken only after the body has been fully read.
			return new EquifaxServiceResponse(reqParams.getTipoServico(), new Timestamp(System.currentTimeMillis()), contentBuf.toString(), conf);
		}catch(IOException ioException){
			// The query string, which is built from the configuration map, is cut off so its
			// parameters stay out of the message: 'base?x=1' becomes 'base'.
			String strUrl = url.toString();
			if (strUrl!=null && strUrl.indexOf("?") >-1){
				strUrl = strUrl.substring(0, strUrl.indexOf("?"));
			}
			StringBuffer buf = new StringBuffer();
			
			buf.append("N\u00e3o foi poss\u00edvel realizar a consulta Equifax.");
			buf.append("\nProv\u00e1veis causas:");
			buf.append("\n - O Servidor da Equifax est\u00e1 indispon\u00edvel");
			buf.append("\n - O Servidor MeldariaW n\u00e3o tem acesso \u00e0 internet");
			buf.append("\n - A configura\u00e7\u00e3o do servi\u00e7o est\u00e1 incorreta");
			buf.append("\n\nA URL desta tentativa foi: ").append(strUrl);
			
			Exception friendlyException = new Exception(buf.toString());
			friendlyException.initCause(ioException);
			throw friendlyException;
		}finally {
			if(inputStream != null){
				inputStream.close();
			}
		}
	}
	
	/**
	 * Failures are printed to standard output along with the URL and content and are never
	 * rethrown, so logging cannot make load fail.
	 */
	private void logRequest(String url, String content){
		FileWriter writer = null;
		try{
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), "log/Equifax");
			if (logFolder.exists()){
				
				// Remove arquivos antigos
				GregorianCalendar cal = new GregorianCalendar();
				// Files last modified more than ten days before now are deleted. The cleanup runs
				// only when the folder already exists; otherwise the folder is created.
				cal.add(Calendar.DAY_OF_MONTH, -10);
				for(File f:logFolder.listFiles()){
					if (f.lastModified() < cal.getTime().getTime()){
						f.delete();
					}
				}
			} else{
				logFolder.mkdirs();
			}
			
			// Names have one-second resolution, so two requests within the same second share a
			// file name, and FileWriter replaces the earlier file.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH mm ss");
			String fileName = sdf.format(TimeUtils.getNow()) + ".txt";
			writer = new FileWriter(new File(logFolder, fileName));
			writer.append("\r\nURL: ").append(url);
			writer.append("\r\n------------------------------------------------------------------------\r\n");
			writer.append("\r\nResposta: ").append(content);
		} catch (Exception e) {
			System.out.println("Imposs\u00edvel guardar log da consulta Equifax. Veja o erro: ");
			e.printStackTrace();
			System.out.println("URL: " + url);
			System.out.println("Resposta: " + content);
		} finally{
			if (writer != null){
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Obtem a URL do servico Equifax de acordo com o tipo de servico da requisicao.
	 *
	 * @param reqParams
	 * @param conf
	 * @return URL formatada e pronta para invocar o servico desejado.
	 */
	public static URL getUrl(EquifaxServiceRequest reqParams, ConfigEquifax conf) throws Exception {
		URLParser p = null;

		// Ajusta mapa com parametros da consulta
		Map<String, String> properties = new HashMap<String, String>();
		// Copying into a new map leaves conf.properties unchanged across calls. Service maps
		// merged below override keys of the same name because they are added later.
		properties.putAll(conf.properties);
		properties.put("CGC_CPF", reqParams.getStrCgcCpf());
		properties.put("tipo_relatorio", reqParams.getTipoServico());

		if (ConfigEquifax.EMPRESARIAL_GOLD.equals(reqParams.getTipoServico())){
			properties.putAll(conf.goldProperties);
			p = new URLParser("URL_GOLD.txt");
		} else if (ConfigEquifax.CONSULTE_PF.equals(reqParams.getTipoServico())){
			properties.putAll(conf.consultePFProperties);
			p = new URLParser("URL_CONSULTE_PF.txt");
		}  else if (ConfigEquifax.PESSOAL_COMPLETO.equals(reqParams.getTipoServico())) {
			properties.putAll(conf.pessoalCompleto);
			p = new URLParser("URL_PESSOAL_COMPLETO.txt");
		} else if (ConfigEquifax.CONSULTE_PJ.equals(reqParams.getTipoServico())) {
			// This service and the ones below use only the base map with the two request entries.
			p = new URLParser("URL_CONSULTE_PJ.txt");
		} else if (ConfigEquifax.SCORE_EMPRESARIAL_COMPLETO.equals(reqParams.getTipoServico())) {
			p = new URLParser("URL_SCORE_EMPRESARIAL_COMPLETO.txt");
		} else if (ConfigEquifax.EMPRESARIAL_COMPLETO.equals(reqParams.getTipoServico())) {
			p = new URLParser("URL_EMPRESARIAL_COMPLETO.txt");
		} else if (ConfigEquifax.CHEQUE_PESSOAL.equals(reqParams.getTipoServico())) {
			p = new URLParser("URL_CHEQUE_PESSOAL.txt");
		} else if (ConfigEquifax.CHEQUE_EMPRESARIAL.equals(reqParams.getTipoServico())) {
			p = new URLParser("URL_CHEQUE_EMPRESARIAL.txt");
		} else if (ConfigEquifax.CHEQUE_MAIS.equals(reqParams.getTipoServico())) {
			String cmc7 = (String) reqParams.getParam("CMC7");
			if (cmc7!=null){
				StringBuffer buf = new StringBuffer(cmc7);
				// Dashes go in at index 8 and then 19 of the growing buffer, so 8 A's, 10 B's and
				// 12 C's become 'AAAAAAAA-BBBBBBBBBB-CCCCCCCCCCCC', and a value already dashed
				// there stays as is. Input too short for either index throws
				// StringIndexOutOfBoundsException.
				if (buf.charAt(8)!='-'){
					buf.insert(8, '-');
				}
				if (buf.charAt(19)!='-'){
					buf.insert(19, '-');
				}				
				properties.put("cmc7", buf.toString());
				p =new URLParser("URL_CMAIS_CMC7.txt");
			} else{
				// Without a CMC7 parameter, the document-based template is used instead.
				p = new URLParser("URL_CMAIS_DOCUMENTO.txt");
			}
		}

		// Any code not matched above ends here, a null code included.
		if (p==null){
			throw new IllegalStateException("Erro interno: EquifaxServiceLoader n\u00e3o preparado para o servico '" + reqParams.getTipoServico()+"'");
		}
	    // URLParser.getURL renders the chosen template with the merged map, and a malformed result
	    // throws MalformedURLException.
	    return new URL(p.getURL(properties));		
	}
}
