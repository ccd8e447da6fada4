/*
 * Sends an XML query to a remote HTTPS service and wraps the reply in a BoaVistaServiceResponse
 * carrying a status code. The reply is code 1 with the raw XML and a timestamp, or code 2 with a
 * message. getPayload builds the request body from the config credentials, the CNPJ, an optional
 * cheque block and the option lists. load posts that body, reads the reply and then calls
 * logRequest, which prunes the log folder. Any failure after the service check is turned into a
 * code 2 "unavailable" response instead of an exception.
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

	private static final String LOG_PATH = "log/BoaVista";

	/**
	 * A null service name is the only case that throws. Everything after that, including network
	 * and parse errors, becomes a response object.
	 */
	public BoaVistaServiceResponse load(BoaVistaServiceRequest request, BoaVistaConfig config) throws Exception {

		if (config.getServico() == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E00227",
					new IllegalArgumentException("Erro Interno: O tipo de consulta não foi definido"));

		BoaVistaServiceResponse response = null;

		try {

			// The service name, with its first letter uppercased by initCap, is appended to the
			// endpoint path. An empty name fails here and ends up in the catch block.
			URL url = new URL("https://define.bvsnet.com.br/DefineXml/servicos/define" + initCap(config.getServico()));
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setDoOutput(true);
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/xml");

			OutputStream os = httpCon.getOutputStream();
			// The body is written as ISO-8859-1, while the reply is decoded as UTF-8 further down.
			OutputStreamWriter osw = new OutputStreamWriter(os, "ISO-8859-1");

			String payload = getPayload(request, config);

			osw.write(payload);
			osw.flush();
			osw.close();
			os.close(); // don't forget to close the OutputStream

			httpCon.connect();

			// read the inputstream
			BufferedInputStream bis = new BufferedInputStream(httpCon.getInputStream());
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			// Reads the reply one byte at a time into memory until the stream ends.
			int result = bis.read();
			while (result != -1) {
				buf.write((byte) result);
				result = bis.read();
			}
			// convert the bytearrayoutputstream to string
			String resultado = buf.toString("UTF-8");

			// checa se é erro
			if (resultado != null && resultado.contains("error:codigo")) {
				Element xml = XMLUtils.buildDocumentFromString(resultado).getRootElement();
				// The first content node of the root element is taken as the error element. Its
				// "codigo" and "erro" children are looked up in that element's namespace.
				Element error = (Element) xml.getContent(0);

				Element codigoErro = error.getChild("codigo", error.getNamespace());
				Element mensagemErro = error.getChild("erro", error.getNamespace());

				String msgErroBoaVista = "Mensagem de erro Boa Vista: " + codigoErro.getText() + " - " + mensagemErro.getText();
				response = new BoaVistaServiceResponse(config, 2, msgErroBoaVista);
			} else {
				response = new BoaVistaServiceResponse(config, resultado, new Timestamp(System.currentTimeMillis()), 
						1);
			}
			logRequest(url, payload, resultado);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Network, I/O and XML failures all end here and give the same generic code 2 message.
			response = new BoaVistaServiceResponse(config, 2, "O serviço Boa Vista não está disponível no momento");
		}

		return response;
	}

	/**
	 * Elements are appended in a fixed order: the root named after the service, then usuario,
	 * senha, cnpj, the optional chequeBlocoInferior, opcionais and extras.
	 */
	private String getPayload(BoaVistaServiceRequest request, BoaVistaConfig config) {
		StringBuilder payload = new StringBuilder();

		payload.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		payload.append("<define").append(initCap(config.getServico())).append("ContratoEntradaXml").append(" xmlns=\"http://boavistaservicos.com.br/define/entrada/")
				.append(config.getServico()).append("\">\n");
		payload.append("<usuario>").append(config.getUsuario()).append("</usuario>\n");
		payload.append("<senha>").append(config.getSenha()).append("</senha>\n");
		payload.append("<cnpj>").append(request.getCnpj()).append("</cnpj>\n");

		// When a cheque is present, the caller's config lists are cleared and reduced to the
		// single option "folhaCheque". The change remains visible in config after the call.
		if (request.getBoaVistaCheque() != null) {
			config.getOpcionais().clear();
			config.getExtras().clear();

			config.getOpcionais().add("folhaCheque");

			BoaVistaCheque cheque = request.getBoaVistaCheque();

			payload.append("<chequeBlocoInferior>\n");
			payload.append("<CMC7Campo1>").append(cheque.getCmc7Campo1()).append("</CMC7Campo1>\n");
			payload.append("<CMC7Campo2>").append(cheque.getCmc7Campo2()).append("</CMC7Campo2>\n");
			payload.append("<CMC7Campo3>").append(cheque.getCmc7Campo3()).append("</CMC7Campo3>\n");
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

		payload.append("</define").append(initCap(config.getServico())).append("ContratoEntradaXml>");

		return payload.toString();
	}

	/**
	 * Ensures the log folder exists under the repository base folder and deletes files in it older
	 * than ten days. If that fails, it prints the URL, the payload with senha masked, and the
	 * reply to standard output.
	 */
	private void logRequest(URL url, String payload, String response) {
		FileWriter writer = null;
		try {
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			if (logFolder.exists()) {
				// limpa os arquivos
				GregorianCalendar cal = new GregorianCalendar();
				// The cut-off is the current time minus ten days. A file is deleted when its
				// lastModified is earlier than that instant.
				cal.add(Calendar.DAY_OF_MONTH, -10);
				for (File f : logFolder.listFiles()) {
					if (f.lastModified() < cal.getTime().getTime()) {
						f.delete();
					}
				}
			} else {
				logFolder.mkdirs();
			}
		} catch (Exception ex) {
			System.out.println("Impossível guardar log da consulta Boa Vista. Veja o erro:");
			ex.printStackTrace();
			System.out.println("URL: " + url.toString());
			// a senha do serviço não vai para o log
			System.out.println("Payload: " + payload.replaceAll("(?s)<senha>.*?</senha>", "<senha>***</senha>"));
			System.out.println("Resposta: " + response);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * "abc" becomes "Abc". An empty string throws StringIndexOutOfBoundsException and null throws
	 * NullPointerException.
	 */
	private String initCap(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
