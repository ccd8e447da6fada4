/*
 * Sends one Boa Vista query over HTTPS and wraps the reply in a BoaVistaServiceResponse. load
 * takes the service name from the configuration and builds the endpoint URL from it. getPayload
 * renders the XML body from the configuration and the request. The raw reply is read fully and
 * checked for an error element. logRequest then prunes the log folder. Failures during the call
 * become an error response rather than an exception.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.jdom.Element;

public class BoaVistaServiceLoader {

	/**
	 * Folder relative to SWRepositoryUtils.getBaseFolder() where query logs live and where files
	 * older than ten days are deleted.
	 */
	private static final String LOG_PATH = "log/BoaVista";

	/**
	 * A missing service name throws before the try block, so that error reaches the caller. Any
	 * later exception yields status 2 with a generic unavailability message. A service "score"
	 * targets .../servicos/defineScore.
	 */
	public BoaVistaServiceResponse load(BoaVistaServiceRequest request, BoaVistaConfig config) throws Exception {
		BoaVistaServiceResponse response = null;

		if (config.getServico() == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E00227",
					new IllegalArgumentException("Erro Interno: O tipo de consulta não foi definido"));

		try {

			URL url = new URL("https://define.bvsnet.com.br/DefineXml/servicos/define" + this.initCap(config.getServico()));

			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			// Output must be enabled before getOutputStream so the XML can be sent as the POST
			// body.
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/xml");
			OutputStream os = httpCon.getOutputStream();
			// The body is encoded as ISO-8859-1 and sent in full before the reply is read.
			OutputStreamWriter osw = new OutputStreamWriter(os, "ISO-8859-1");
			String payload = this.getPayload(request, config);
			osw.write(payload);
			osw.flush();
			osw.close();
			os.close();
			httpCon.connect();

			BufferedInputStream bis = new BufferedInputStream(httpCon.getInputStream());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// All bytes are collected first and decoded as UTF-8 only once, so multibyte
			// characters are never split across reads.
			int result = bis.read();
			while (result != -1) {
				byte b = (byte) result;
				buf.write(b);
				result = bis.read();
			}
			String resultado = buf.toString("UTF-8");

			// An error reply is detected by the "error:codigo" text. The root's first content node
			// is taken as the error element, and its codigo and erro children are read in that
			// element's namespace. Errors get status 2, normal replies status 1 plus a timestamp.
			if (resultado != null && resultado.contains("error:codigo")) {
				Element xml = XMLUtils.buildDocumentFromString(resultado).getRootElement();
				Element error = (Element) xml.getContent(0);
				Element codigoErro = error.getChild("codigo", error.getNamespace());
				Element mensagemErro = error.getChild("erro", error.getNamespace());
				String msgErroBoaVista = "Mensagem de erro Boa Vista: " + codigoErro.getText() + " - " + mensagemErro.getText();
				response = new BoaVistaServiceResponse(config, 2, msgErroBoaVista);
			} else {
				response = new BoaVistaServiceResponse(config, resultado, new Timestamp(System.currentTimeMillis()), 1);
			}

			// Runs only when the call and response handling finished without an exception.
			logRequest(url, payload, resultado);

		} catch (Exception ex) {
			ex.printStackTrace();
			response = new BoaVistaServiceResponse(config, 2, "O serviço Boa Vista não está disponível no momento");
		}

		return response;
	}

	/**
	 * Root element and namespace come from the service name: "score" gives
	 * defineScoreContratoEntradaXml in namespace .../define/entrada/score. Only usuario, senha and
	 * cnpj pass through escapeXml. Cheque fields, opcionais and extras are appended as they are.
	 */
	private String getPayload(BoaVistaServiceRequest request, BoaVistaConfig config) {
		StringBuilder payload = new StringBuilder();

		payload.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		payload.append("<define").append(this.initCap(config.getServico())).append("ContratoEntradaXml")
				.append(" xmlns=\"http://boavistaservicos.com.br/define/entrada/").append(config.getServico()).append("\">\n");

		payload.append("<usuario>").append(escapeXml(config.getUsuario())).append("</usuario>\n");
		payload.append("<senha>").append(escapeXml(config.getSenha())).append("</senha>\n");
		payload.append("<cnpj>").append(escapeXml(request.getCnpj())).append("</cnpj>\n");

		if (request.getBoaVistaCheque() != null) {

			// Clears and refills the caller's own config sets, so a cheque request leaves only
			// folhaCheque and no extras in that object afterwards.
			config.getOpcionais().clear();
			config.getExtras().clear();
			
			config.getOpcionais().add("folhaCheque");

			BoaVistaCheque cheque = request.getBoaVistaCheque();

			payload.append("<chequeBlocoInferior>\n");
			payload.append("<CMC7Campo1>").append(cheque.getCmc7Campo1()).append("</CMC7Campo1>\n");
			payload.append("<CMC7Campo2>").append(cheque.getCmc7Campo2()).append("</CMC7Campo2>\n");
			payload.append("<CMC7Campo3>").append(cheque.getCmc7Campo3()).append("</CMC7Campo3>\n");
			// BigDecimal values are written with toString. A null value is written as the text
			// "null".
			payload.append("<CMC7TotalCheque>").append(cheque.getCmc7TotalCheque()).append("</CMC7TotalCheque>\n");
			payload.append("<CMC7Valor>").append(cheque.getCmc7Valor()).append("</CMC7Valor>\n");
			payload.append("</chequeBlocoInferior>\n");
		}

		payload.append("<opcionais>\n");
		for (String opcional : config.getOpcionais()) {
			payload.append("<opcional>").append(opcional).append("</opcional>\n");
		}
		payload.append("</opcionais>\n");

		payload.append("<extras>\n");
		for (String extra : config.getExtras()) {
			payload.append("<extra>").append(extra).append("</extra>\n");
		}
		payload.append("</extras>\n");

		// The closing tag is built the same way as the opening tag so the two names match.
		payload.append("</define").append(this.initCap(config.getServico())).append("ContratoEntradaXml>");

		return payload.toString();
	}

	// Escapes XML special characters in text content
	private static String escapeXml(String value) {
		// Ampersand is replaced first so the entities added afterwards are not escaped again.
		// "a<b&c" becomes "a&lt;b&amp;c".
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/**
	 * The try block only creates the folder or deletes old files in it. The URL, the payload with
	 * senha masked, and the reply are printed to standard output only when that step throws.
	 */
	private void logRequest(URL url, String payload, String response) {
		FileWriter writer = null;
		try {
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			if (logFolder.exists()) {
				GregorianCalendar cal = new GregorianCalendar();
				// The cutoff is the current time minus ten days. Any file last modified before it
				// is deleted.
				cal.add(Calendar.DAY_OF_MONTH, -10);
				for (File f : logFolder.listFiles()) {
					if (f.lastModified() < cal.getTime().getTime())
						f.delete();
				}
			} else
				logFolder.mkdirs();
		} catch (Exception ex) {
			System.out.println("Impossível guardar log da consulta Boa Vista. Veja o erro:");
			ex.printStackTrace();
			System.out.println("URL: " + url.toString());
			// (?s) lets .*? span line breaks, and the reluctant match stops at the first closing
			// tag, so only the password text is masked.
			System.out.println("Payload: " + payload.replaceAll("(?s)<senha>.*?</senha>", "<senha>***</senha>"));
			System.out.println("Resposta: " + response);
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (IOException ex) {
			}
		}
	}

	/**
	 * Uppercases only the first character: "score" becomes "Score". An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private String initCap(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

}
