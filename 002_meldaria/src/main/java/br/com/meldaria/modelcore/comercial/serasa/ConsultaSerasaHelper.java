package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.jdom.Element;

import meldaria.crypt.Base64;

public class ConsultaSerasaHelper {
	private static final String RESOURCEID_CONFIG = "configuracao.serasa";
	private static final String RESOURCEID_CONFIG_GLOBAL = "configuracao.serasa.sup";
	private static final String RESOURCEID_CONFIG_JOB = "configuracao.serasa.job";
	private boolean homologacao;
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final String RELATO_ANALITICO = "1";
	private static final String RELATO_SINTETICO = "2";
	private boolean usaConfJob;
	private static String tipoRelato = "";
	private String paramUrlHomologacao = "";
	private String paramUrlproducao = "";
    
    /**
     * Host overrides are read once, so parameter changes made later are not seen by this instance.
     */
    public ConsultaSerasaHelper() throws Exception{
    	paramUrlHomologacao = MGECoreParameter.getParameterAsString("mge.url.request.serasa.homologacao");
		paramUrlproducao = MGECoreParameter.getParameterAsString("mge.url.request.serasa.producao");
	}

	public BigDecimal novaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, String cpfCnpj, String produtoSerasa, BigDecimal codParc, BigDecimal codPap, BigDecimal codUsuLogado) throws MGEModelException, Exception, IOException {
		boolean salvarArquivo = MGECoreParameter.getParameterAsBoolean("mge.salvar.arquivo.serasa");
		BigDecimal nuConsulta;
		Map<String, String> retornoSerasa;
		String queryUrl = buildParametersUrl(dwfEntityFacade, codUsuLogado,cpfCnpj, produtoSerasa);
		retornoSerasa = consultaUrlSerasa(queryUrl);
		ProcessadorSerasa processor = new ProcessadorSerasa();
		// This runs only after the call returned, so a failed request is never saved.
		if (salvarArquivo) {
			processor.gravarArquivo(queryUrl,  false);
		}
		nuConsulta = processor.processar(jdbc, dwfEntityFacade, retornoSerasa, produtoSerasa, cpfCnpj, codParc, codPap);
		return nuConsulta;
	}
	
	public BigDecimal getUltConsulta(JdbcWrapper jdbc, String cpfCnpj, BigDecimal codParc, BigDecimal codProspect) throws Exception {
		BigDecimal nuConsulta = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
		sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUCONSULTA");
		sql.appendSql("  FROM TSERACS");
		sql.appendSql(" WHERE ");
		
		// The filter priority is partner code, then prospect code, then document. Only the first
		// non-null key is used.
		if (codParc != null) {
			sql.appendSql("CODPARC =:CODPARC");
		} else if (codProspect != null) {
			sql.appendSql("CODPAP =:CODPAP");
		} else {
			sql.appendSql("DOCUMENTO =:CPFCNPJ");
		}

		sql.appendSql(" AND NUCONSULTA = ");
		sql.appendSql("(SELECT MAX (NUCONSULTA) AS CONSULTA ");
		sql.appendSql("   FROM TSERACS ");
		sql.appendSql(" WHERE ");
		
		// This must take the same branch as the outer clause. One setNamedParameter covers both
		// occurrences of the name, so the parameter is set only here.
		if (codParc != null) {
			sql.appendSql("CODPARC =:CODPARC");
			sql.setNamedParameter("CODPARC", codParc);
		} else if (codProspect != null) {
			sql.appendSql("CODPAP =:CODPAP");
			sql.setNamedParameter("CODPAP", codProspect);
		} else {
			sql.appendSql("DOCUMENTO =:CPFCNPJ");
			sql.setNamedParameter("CPFCNPJ", cpfCnpj);
		}
		
		sql.appendSql(" )");
		// If the latest consultation for the key is past its DTLIMITE, the result is null. Older
		// rows cannot match, because NUCONSULTA must equal the maximum.
		sql.appendSql(" AND DTLIMITE >= onlydate(dbDate())");
		rs = sql.executeQuery();
			if (rs.next()) {
				nuConsulta = rs.getBigDecimal("NUCONSULTA");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03520", new Exception(e));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return nuConsulta;
	}
	
	private Map<String, String> consultaUrlSerasa(String queryUrl) throws Exception {
		StringBuffer body = null;
		BufferedReader reader = null;
		int statusHttp;
		String strURL = null;
		InputStream inputStream;
		HttpsURLConnection conn = null;

		Map<String, String> resposta = new HashMap<String, String>();
		if (homologacao) {

			// The parameter is a bare host. The scheme and the environment path are added here,
			// and surrounding spaces are trimmed.
			if (StringUtils.isNotEmpty(paramUrlHomologacao)) {
				strURL = "https://"+ StringUtils.trim(paramUrlHomologacao) + "/Homologa/consultahttps";
			} else {
				strURL = "https://mqlinuxext.serasa.com.br/Homologa/consultahttps";
			}
		} else {
			if (StringUtils.isNotEmpty(paramUrlproducao)) {
				strURL = "https://"+ StringUtils.trim(paramUrlproducao) + "/Prod/consultahttps";
			} else {
				strURL = "https://sitenet43.serasa.com.br/Prod/consultahttps";
			}
		}
		
		// Forces TLS 1.2 with the default trust managers (certificates are validated)
		try {
		    SSLContext sc = SSLContext.getInstance("TLSv1.2");
		    sc.init(null, null, new SecureRandom());
		    // Replaces the JVM-wide default socket factory, so every HttpsURLConnection opened
		    // afterwards uses it, not just this one. It must run before openConnection. If it
		    // fails, the previous default stays in place.
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e1) {}

		DataOutputStream dos = null;
		// The whole query is encoded once and sent as the single form field "p".
		String encodedParamUrl = URLEncoder.encode(queryUrl, "UTF-8");
		String parametros = "p=" + encodedParamUrl;
		URL url = new URL(strURL);

		try {
			conn = (HttpsURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(parametros);
			dos.flush();
			statusHttp = conn.getResponseCode();
			// Other error statuses reach getInputStream, which throws for 400 and above. The catch
			// below then reports them under CORE_E06548.
			if (statusHttp == 500) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03522",
						new Exception("Houve um erro de execu\u00e7\u00e3o no servi\u00e7o. Mensagem obtida: " + conn.getResponseMessage()));
			}
			body = new StringBuffer();
			try {
				inputStream = conn.getInputStream();
				byte[] buf = new byte[1024];
				int length;
				while ((length = inputStream.read(buf)) > 0) {
					// Decoding each 1024-byte chunk on its own is fine because ISO-8859-1 is one
					// byte per character, so a chunk boundary never splits a character.
					body.append(new String(buf, 0, length, "ISO-8859-1"));
				}
			} catch (Exception e1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06548",
						new Exception("Falha ao ler resposta do servi\u00e7o do Serasa. \nURL: " + strURL + "\nErro: " + e1.getMessage()));
			}
			
			String urlEnvio = strURL + "|" + parametros;
			// The map always holds exactly one entry. Its key is the Base64 of "url|p=...", so the
			// exact request can be recovered together with the body.
			resposta.put(Base64.encodeString(urlEnvio), body != null ? body.toString() : null);
			return resposta;
		} catch (IOException ioException) {
			String strUrl = url.toString();
			// Keeps only the part before "?" so the message shows the endpoint without parameters.
			if ((strUrl != null) && (strUrl.indexOf("?") > -1)) {
				strUrl = strUrl.substring(0, strUrl.indexOf("?"));
			}
			StringBuffer msgBuf = new StringBuffer();
			msgBuf.append("N\u00e3o foi poss\u00edvel realizar a consulta no Serasa.");
			msgBuf.append("\nProv\u00e1veis causas:");
			msgBuf.append("\n - O Servidor do Serasa est\u00e1 indispon\u00edvel");
			msgBuf.append("\n - O Servidor MeldariaW n\u00e3o tem acesso \u00e0 internet");
			msgBuf.append("\n - A configura\u00e7\u00e3o do servi\u00e7o est\u00e1 incorreta");
			msgBuf.append("\n\nA URL desta tentativa foi: ").append(strUrl);
			Exception friendlyException = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03521", new Exception(msgBuf.toString()));
			friendlyException.initCause(ioException);
			throw friendlyException;
		} finally {
			if (reader != null) {
				reader.close();
			}
			if (dos != null) {
				dos.close();
			}
		}
	}
	private JsonObject getConfig(BigDecimal codUsu, String resouceID) throws Exception {
		Element configElem = ConfigUtils.getConfigAsXML(codUsu, resouceID);
		if (configElem != null) {
			// The stored configuration is Base64-encoded JSON. The method returns null when no
			// configuration exists for the user and resource.
			String conteudo = Base64.decodeToString(XMLUtils.getContentAsString(configElem));
			JsonObject json = JsonUtils.convertStringToJsonObject(conteudo);
			return json;
		}
		return null;
	}
	
}
