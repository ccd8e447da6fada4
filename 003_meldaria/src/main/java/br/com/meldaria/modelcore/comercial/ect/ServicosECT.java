/*
 * Calls two Correios (ECT) web services and turns their XML replies into plain Java objects: a
 * form-encoded POST that prices shipping services, and a SOAP request that tracks objects. The
 * constructor reads the partner list and the two timeouts from MGECoreParameter once.
 * calcularPreco builds the URL and body from a PrecoPrazoECTParam, posts them, and parses the
 * Servicos element into a PrecoPrazoECTResponse. getRastreamento fills a bundled SOAP template
 * from a RastreamentoParam and parses each objeto and evento into a RastreamentoResponse. Both
 * paths gather per-item errors as MsgErroECT entries and write them to timestamped text files
 * under the repository log folder, where files older than ten days are pruned.
 */
package br.com.meldaria.modelcore.comercial.ect;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Classe com métodos facilitadores para uso dos serviços disponíveis pela ECT (Correios).
 */
public class ServicosECT {
	
	/**
	 * Folder, relative to SWRepositoryUtils.getBaseFolder(), where log writes one text file per
	 * logged batch; each write first deletes files in it that are older than ten days.
	 */
	private static final String LOG_PATH = "log/PrecoPrazoECT";

	/**
	 * Service type compared with PrecoPrazoECTParam.getTipoServico by getUrl and getPostParams; it
	 * is the only price type they accept, and any other value throws.
	 */
	public static final String CALC_PRECO = "CalcPreco";
	/**
	 * Key accepted by getSoapRequest; getRastreamento always passes this value.
	 */
	public static final String RASTREAMENTO_OBJETOS = "Rastreamento";

	private static final String URL_CALC_PRECO = "http://ws.correios.com.br/calculador/CalcPrecoPrazo.asmx/CalcPreco";
	
	/**
	 * Form body template for the price call. getPostParams replaces each ${name} placeholder with
	 * the matching PrecoPrazoECTParam value; for example, ${nCdServico} becomes the comma-joined
	 * service code list. Values are inserted as they are, with no URL encoding in this class.
	 */
	private static final String PARAMETROS_CALC_PRECO = "nCdEmpresa=${nCdEmpresa}&sDsSenha=${sDsSenha}&nCdServico=${nCdServico}&sCepOrigem=${sCepOrigem}&sCepDestino=${sCepDestino}&nVlPeso=${nVlPeso}&nCdFormato=${nCdFormato}&nVlComprimento=${nVlComprimento}&nVlAltura=${nVlAltura}&nVlLargura=${nVlLargura}&nVlDiametro=${nVlDiametro}&sCdMaoPropria=${sCdMaoPropria}&nVlValorDeclarado=${nVlValorDeclarado}&sCdAvisoRecebimento=${sCdAvisoRecebimento}";
	
	/**
	 * Partner codes parsed from the mgecom.lista.parceiros.ect parameter at construction; an
	 * existing instance does not see later changes to the parameter.
	 */
	private Collection<BigDecimal> listaParceirosECT;
	/**
	 * Both timeouts are milliseconds passed to HttpURLConnection.setConnectTimeout and
	 * setReadTimeout in calcularPreco; under that API, 0 means wait without limit.
	 */
	private int paramConnectionTimeout;
	private int paramReadTimeout;
	
	/**
	 * Parameters are read eagerly, so construction fails with the lookup's exception if a
	 * parameter can't be obtained.
	 */
	public ServicosECT() throws Exception {
		inicializarParametros();
	}
	
	/**
	 * Verifica se um determinado CODPARC é um parceiro da ECT.
	 * 
	 * @param codParc
	 * 		O CODPARC a ser consultado.
	 * 
	 * @return indicador verdadeiro caso o CODPARC informado seja um parceiro da ECT, falso caso contrário.
	 */
	public boolean isParceiroECT(BigDecimal codParc) throws Exception {
		// contains relies on BigDecimal.equals, which also compares scale, so 10 and 10.0 count as
		// different codes.
		return listaParceirosECT.contains(codParc);
	}
	
	/**
	 * Verifica se foi definida alguma lista de parceiros como da ECT.
	 * 
	 * @return <code>true</code> se houver algum parceiro da ECT.
	 */
	public boolean temParceirosECT() throws Exception {
		// True when the parameter yielded at least one code; a missing or empty parameter gives
		// false.
		return !listaParceirosECT.isEmpty();
	}

	/**
	 * Posts the price request and returns the parsed reply. Connection, write and read failures
	 * are rethrown as IllegalStateException carrying the URL and the cause message. Service-level
	 * errors are not thrown: they are collected in the response's erros and logged. getUrl runs
	 * first, so an unsupported tipoServico fails before any connection is opened.
	 */
	public PrecoPrazoECTResponse calcularPreco(PrecoPrazoECTParam param) throws Exception {
		URL url = getUrl(param);
		String postParams = getPostParams(param);
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// setDoOutput(true) is required before getOutputStream can be used for the form body.
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("charset", "utf-8");
		conn.setConnectTimeout(paramConnectionTimeout);
		conn.setReadTimeout(paramReadTimeout);
		try {
			// Each stage has its own catch, so the message tells whether connecting, sending or
			// reading failed.
			conn.connect();
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao conectar no serviço de fretes dos Correios. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e);
		}
		try {
			OutputStream os = conn.getOutputStream();
			// getBytes without an argument encodes the form body with the platform default
			// charset.
			os.write(postParams.getBytes());
			os.flush();
			os.close();
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao enviar requisição ao serviço de fretes dos Correios. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e);
		}
		
		int statusHttp = 0;
		StringBuffer response = new StringBuffer();
		try {
			statusHttp = conn.getResponseCode();
			InputStream inputStream = conn.getInputStream();
			byte[] buf = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop. Each chunk is decoded as
			// ISO-8859-1, which uses one byte per character, so splitting the stream at 1024-byte
			// boundaries can't cut a character in two.
			while ((length = inputStream.read(buf)) > 0) {
				response.append(new String(buf, 0, length, "ISO-8859-1"));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Falha ao ler resposta do serviço de fretes dos Correios. \nURL: " + url.toString() + "\nErro: " + e.getMessage(), e);
		}
		//////// Processa o retorno do serviço.
		PrecoPrazoECTResponse responseECT = null;
		// Any status other than 500 is treated as a reply to parse; per-service errors found in
		// the XML are then logged.
		if (statusHttp != 500) {
			// Não houve erro no serviço.
			responseECT = processarResponse(param, response);
			processarErros(responseECT);
		} else {
			// For status 500 the response has no root element and no services. One MsgErroECT is
			// added with the joined service codes and the status message, and the raw body, not
			// the error list, is what gets logged.
			responseECT = new PrecoPrazoECTResponse(param.getTipoServico(), null);
			MsgErroECT msg = new MsgErroECT(param.buildListCodServico(), String.valueOf(statusHttp), "Houve um erro de execução no serviço. Mensagem obtida: " + conn.getResponseMessage());
			responseECT.erros.add(msg);
			processarErros(response.toString());
		}
		
		return responseECT;
	}
	
	/**
	 * Sends a SOAP tracking request built from the bundled RastreamentoObjetoRequest.xml template.
	 * Unlike calcularPreco, transport exceptions from HttpClient propagate unchanged. A non-200
	 * status yields a response with one error and no tracked objects, while a 200 reply is parsed
	 * and its per-object errors are logged.
	 */
	public RastreamentoResponse getRastreamento(RastreamentoParam param) throws Exception {
		SoapRequest req = getSoapRequest(RASTREAMENTO_OBJETOS);
		
		HttpClient hc = new HttpClient();

		PostMethod post = new PostMethod(req.uri);
		// These headers ask intermediaries not to serve a cached reply; SOAPAction carries the
		// action value expected by a SOAP 1.1 endpoint.
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", req.action);

		// The template is loaded afresh on every call, and its placeholders are replaced in this
		// buffer.
		StringBuffer content = new StringBuffer(req.content);
		StringUtils.replaceString("${usuario}", param.usuarioECT, content);
		StringUtils.replaceString("${senha}", param.senhaECT, content);
		StringUtils.replaceString("${tipo}", param.tipo, content);
		StringUtils.replaceString("${resultado}", param.resultado, content);
		StringUtils.replaceString("${lingua}", param.lingua, content);
		StringBuffer objetos = new StringBuffer();
		// Each identifier gets its own element: identifiers A and B produce two objetos elements,
		// one wrapping A and one wrapping B. With no identifiers, the placeholder receives an
		// empty string.
		for (String identificador : param.identificadores) {
			objetos.append("<objetos>").append(identificador).append("</objetos>");
		}
		StringUtils.replaceString("${objetos}", objetos.toString(), content);

		RequestEntity requestEntity = new StringRequestEntity(content.toString(), "text/xml", "utf-8");
		post.setRequestEntity(requestEntity);
		
		// executeMethod returns the HTTP status; the body is read as a string whatever that status
		// is.
		int statusHttp = hc.executeMethod(post);
		String responseSoap = post.getResponseBodyAsString();

		RastreamentoResponse response = null;
		if (statusHttp != 200) {
			// Houve algum problema de conexão.
			response = new RastreamentoResponse();
			// The service code is empty because the failure belongs to the whole request, not to
			// one object.
			MsgErroECT msg = new MsgErroECT("", String.valueOf(statusHttp), "Houve um erro de execução no serviço.");
			response.erros.add(msg);
			processarErros(response);
		} else {
			response = processarResponse(responseSoap);
			processarErros(response);
		}
		
		return response;
	}
	
	/**
	 * Parses the price reply into a PrecoPrazoECTResponse that keeps the root element for callers.
	 * Each cServico child of the first Servicos element found at any depth becomes a ServicoECT
	 * keyed by its Codigo. A reply without Servicos gives a response with no services and no
	 * errors. Any parsing or number-conversion failure prints the raw body and is rethrown as
	 * RuntimeException.
	 */
	private PrecoPrazoECTResponse processarResponse(final PrecoPrazoECTParam param, StringBuffer response) throws Exception {
		// The result is stored inside the try and read after it; the anonymous iterator below uses
		// the final local responseECT instead.
		FinalWrapper<PrecoPrazoECTResponse> responseWrapper = new FinalWrapper<PrecoPrazoECTResponse>();
		try {
			Document doc = XMLUtils.buildDocumentFromString(response.toString());
			final PrecoPrazoECTResponse responseECT = new PrecoPrazoECTResponse(param.getTipoServico(), doc.getRootElement());
			Element servicosElem = XMLUtils.SimpleXPath.selectSingleNode(responseECT.getResponse(), ".//Servicos");
			if (servicosElem != null) {
				XMLUtils.iterateOnChildren("cServico", servicosElem, new XMLUtils.ChildIterator() {
					@Override
					public void nextChild(Element servicoElem) throws Exception {
						String codServico = XMLUtils.SimpleXPath.getNodeText(servicoElem, "Codigo");
						String valor = XMLUtils.SimpleXPath.getNodeText(servicoElem, "Valor");
						String valorMaoPropria = XMLUtils.SimpleXPath.getNodeText(servicoElem, "ValorMaoPropria");
						String valorAvisoRecebimento = XMLUtils.SimpleXPath.getNodeText(servicoElem, "ValorAvisoRecebimento");
						String valorValorDeclarado = XMLUtils.SimpleXPath.getNodeText(servicoElem, "ValorValorDeclarado");
						String valorSemAdicionais = XMLUtils.SimpleXPath.getNodeText(servicoElem, "ValorSemAdicionais");
						String codErro = XMLUtils.SimpleXPath.getNodeText(servicoElem, "Erro");
						String msgErro = XMLUtils.SimpleXPath.getNodeText(servicoElem, "MsgErro");
						ServicoECT servico = new ServicoECT();
						servico.setCodServico(codServico);
						// Amounts go through asBigDecimal, so empty values become zero and a comma
						// decimal separator is accepted.
						servico.setValor(asBigDecimal(valor));
						servico.setValorAvisoRecebimento(asBigDecimal(valorAvisoRecebimento));
						servico.setValorDeclarado(asBigDecimal(valorValorDeclarado));
						servico.setValorMaoPropria(asBigDecimal(valorMaoPropria));
						servico.setValorSemAdicionais(asBigDecimal(valorSemAdicionais));
						responseECT.addServico(codServico, servico);
						// An error is recorded when either Erro or MsgErro has text. The same
						// MsgErroECT is attached to the service and added to the response list, so
						// the service still appears in getServicos with its amounts.
						if (StringUtils.getEmptyAsNull(codErro) != null || StringUtils.getEmptyAsNull(msgErro) != null) {
							MsgErroECT msg = new MsgErroECT(codServico, codErro, msgErro);
							servico.msgErro = msg;
							responseECT.erros.add(msg);
						}
					}
				});
			}
			responseWrapper.setWrapperReference(responseECT);
		} catch (Exception e) {
			System.out.println("[" + response + "]");
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
		}
		return responseWrapper.getWrapperReference();
	}
	
	/**
	 * Parses the SOAP tracking reply. Every objeto under the first return element becomes an
	 * ObjetoRastreamento, with its evento children as EventoRastreamento entries, all added in
	 * document order. A reply with no return element yields an empty result. Failures print the
	 * raw body and are rethrown as RuntimeException.
	 */
	private RastreamentoResponse processarResponse(String response) throws Exception {
		FinalWrapper<RastreamentoResponse> responseWrapper = new FinalWrapper<RastreamentoResponse>();
		try {
			Document doc = XMLUtils.buildDocumentFromString(response);
			final RastreamentoResponse responseECT = new RastreamentoResponse();
			responseECT.response = doc.getRootElement();
			Element returnElem = XMLUtils.SimpleXPath.selectSingleNode(responseECT.getResponse(), ".//return");
			if (returnElem != null) {
				XMLUtils.iterateOnChildren("objeto", returnElem, new XMLUtils.ChildIterator() {
					@Override
					public void nextChild(Element objetoElem) throws Exception {
						ObjetoRastreamento objeto = new ObjetoRastreamento();
						objeto.numero = XMLUtils.SimpleXPath.getNodeText(objetoElem, "numero");
						objeto.sigla = XMLUtils.SimpleXPath.getNodeText(objetoElem, "sigla");
						objeto.nome = XMLUtils.SimpleXPath.getNodeText(objetoElem, "nome");
						objeto.categoria = XMLUtils.SimpleXPath.getNodeText(objetoElem, "categoria");
						String erro = XMLUtils.SimpleXPath.getNodeText(objetoElem, "erro");
						if (StringUtils.getEmptyAsNull(erro) != null) {
							// For tracking errors the object number fills both the service-code
							// and error-code slots, so a logged line reads "...serviço: N. Erro
							// (N): message".
							MsgErroECT msg = new MsgErroECT(objeto.numero, objeto.numero, erro);
							objeto.erro = msg;
							responseECT.erros.add(msg);
						}
						// Events are nested in their objeto, so each iteration reads only this
						// object's evento children.
						XMLUtils.iterateOnChildren("evento", objetoElem, new XMLUtils.ChildIterator() {
							@Override
							public void nextChild(Element eventoElem) throws Exception {
								EventoRastreamento evento = new EventoRastreamento();
								String hora = StringUtils.getEmptyAsNull(XMLUtils.SimpleXPath.getNodeText(eventoElem, "hora"));
								String data = StringUtils.getEmptyAsNull(XMLUtils.SimpleXPath.getNodeText(eventoElem, "data"));
								// The timestamp is built only when data has text. hora is appended
								// after a space when present, and the combined text goes to
								// TimeUtils.buildTimestamp. Without data the event keeps a null
								// data, which buildData renders as an empty string.
								if (data != null) {
									String dataHora = data;
									if (hora != null) {
										dataHora += " " + hora;
									}
									evento.data = TimeUtils.buildTimestamp(dataHora);
								}
								evento.tipo = XMLUtils.SimpleXPath.getNodeText(eventoElem, "tipo");
								evento.status = XMLUtils.SimpleXPath.getNodeText(eventoElem, "status");
								evento.descricao = XMLUtils.SimpleXPath.getNodeText(eventoElem, "descricao");
								String localEvento = XMLUtils.SimpleXPath.getNodeText(eventoElem, "local");
								String ufEvento = XMLUtils.SimpleXPath.getNodeText(eventoElem, "uf");

								// Declared final so that the destino iterator below can append to
								// it.
								final StringBuilder strDetalhe = new StringBuilder();

								evento.codigo = XMLUtils.SimpleXPath.getNodeText(eventoElem, "codigo");
								evento.cidade = XMLUtils.SimpleXPath.getNodeText(eventoElem, "cidade");
								evento.local = localEvento;
								evento.uf = ufEvento;
								// A non-null detalhe text takes precedence; otherwise the detail
								// is composed from the destino children.
								if (XMLUtils.SimpleXPath.getNodeText(eventoElem, "detalhe") != null) {
									evento.detalhe = XMLUtils.SimpleXPath.getNodeText(eventoElem, "detalhe");
								} else {
									XMLUtils.iterateOnChildren("destino", eventoElem, new XMLUtils.ChildIterator() {
										@Override
										public void nextChild(Element destinoElem) throws Exception {
											String localDestino = XMLUtils.SimpleXPath.getNodeText(destinoElem, "local");
											String ufDestino = XMLUtils.SimpleXPath.getNodeText(destinoElem, "uf");
											// Each destino adds "de LOCAL - UF para LOCAL2 - UF2",
											// using the event's own local and uf as the origin;
											// origin A - SP with destination B - RJ gives "de A -
											// SP para B - RJ". Several destinos are concatenated
											// with no separator.
											strDetalhe.append("de ");
											strDetalhe.append(localEvento).append(" - ").append(ufEvento);
											strDetalhe.append(" para ");
											strDetalhe.append(localDestino).append(" - ").append(ufDestino);
										}
									});
									// Without destinos the detail stays null.
									if (strDetalhe.length() > 0) {
										evento.detalhe =strDetalhe.toString();
									}
								}
								objeto.eventos.add(evento);
							}
						});
						// The object is added whether or not it carried an error, so each objeto
						// in the reply has one entry.
						responseECT.rastreamentos.add(objeto);
					}
				});
			}
			responseWrapper.setWrapperReference(responseECT);
		} catch (Exception e) {
			System.out.println("[" + response + "]");
			e.printStackTrace();
			throw new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e);
		}
		return responseWrapper.getWrapperReference();
	}
	
	/**
	 * Logs the raw reply body when it has text; this overload serves the status 500 path.
	 */
	private void processarErros(String content) throws Exception {
		if (StringUtils.getEmptyAsNull(content) != null) {
			log(content);
		}
	}
	
	/**
	 * Joins every error into one newline-separated text and writes it as a single log file; does
	 * nothing when the response is null or has no errors.
	 */
	private void processarErros(RastreamentoResponse response) throws Exception {
		StringBuffer content = new StringBuffer();
		if (response != null && response.temErro()) {
			// Houve algum erro no serviço, vamos logar.
			Iterator<MsgErroECT> it = response.getErros().iterator();
			while (it.hasNext()) {
				MsgErroECT msg = it.next();
				content.append("Problema encontrado na consulta do serviço: " + msg.getCodServico() + ". Erro (" + msg.getCodErro() + "): " + msg.getMsgErro());
				if (it.hasNext()) {
					content.append("\n");
				}
			}
			if (StringUtils.getEmptyAsNull(content.toString()) != null) {
				log(content.toString());
			}
		}
	}

	/**
	 * Same formatting as the tracking overload, applied to price replies. For example, one error
	 * with service X, code 1 and message M logs "Problema encontrado na consulta do serviço: X.
	 * Erro (1): M".
	 */
	private void processarErros(PrecoPrazoECTResponse response) throws Exception {
		StringBuffer content = new StringBuffer();
		if (response != null && response.temErro()) {
			// Houve algum erro no serviço, vamos logar.
			Iterator<MsgErroECT> it = response.getErros().iterator();
			while (it.hasNext()) {
				MsgErroECT msg = it.next();
				content.append("Problema encontrado na consulta do serviço: " + msg.getCodServico() + ". Erro (" + msg.getCodErro() + "): " + msg.getMsgErro());
				if (it.hasNext()) {
					content.append("\n");
				}
			}
			if (StringUtils.getEmptyAsNull(content.toString()) != null) {
				log(content.toString());
			}
		}
	}
	
	/**
	 * Writes content to a new file named after the current time to the second. It first deletes
	 * files in the folder that have not been modified for ten days, or creates the folder when it
	 * is missing. Any failure is printed to standard output together with the content, so logging
	 * never makes a service call fail.
	 */
	private void log(String content) {
		FileWriter writer = null;
		try {
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			if (logFolder.exists()) {
				GregorianCalendar cal = new GregorianCalendar();
				// The cutoff is now minus ten days: a file last modified eleven days ago is
				// removed, while one from nine days ago is kept.
				cal.add(GregorianCalendar.DAY_OF_MONTH, -10);
				for (File f : logFolder.listFiles()) {
					if (f.lastModified() < cal.getTime().getTime()) {
						f.delete();
					}
				}
			} else {
				logFolder.mkdirs();
			}
			
			// Names resolve to the second, so two logs within the same second target the same
			// file, and FileWriter(File) replaces that file's contents.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH mm ss");
			String fileName = sdf.format(TimeUtils.getNow()) + ".txt";
			writer = new FileWriter(new File(logFolder, fileName));

			// A separator line is written first, then the content.
			writer.append("\r\n------------------------------------------------------------------------\r\n\r\n");
			writer.append("Resposta: " + content);
		} catch (Exception e) {
			System.out.println("Impossível guardar log do serviço dos Correios. Veja o erro: ");
			e.printStackTrace();
			System.out.println("Resposta: " + content);
		} finally {
			if (writer != null) {
				try {
					// A failure while closing is ignored.
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Only CALC_PRECO maps to a URL; any other type, including null, throws IllegalStateException.
	 */
	private URL getUrl(PrecoPrazoECTParam param) throws Exception {
		URL url = null;
		String strUrl = null;
		if (CALC_PRECO.equals(param.getTipoServico())) {
			strUrl = URL_CALC_PRECO;
		}
		if (strUrl == null) {
			throw new IllegalStateException("Erro interno: ServicosECT não preparado para o servico '" + param.getTipoServico() + "'");
		}
		url = new URL(strUrl);
		return url;
	}
	
	/**
	 * Fills every placeholder of the CALC_PRECO template; other types throw. BigDecimal fields are
	 * written with String.valueOf, so a null peso or valorDeclarado is sent as the text null, and
	 * a value such as 1.5 keeps its dot.
	 */
	private String getPostParams(PrecoPrazoECTParam param) throws Exception {
		StringBuffer postParams = null;
		if (CALC_PRECO.equals(param.getTipoServico())) {
			postParams = new StringBuffer(PARAMETROS_CALC_PRECO);
			StringUtils.replaceString("${nCdEmpresa}", param.codigoEmpresa, postParams);
			StringUtils.replaceString("${sDsSenha}", param.senha, postParams);
			StringUtils.replaceString("${nCdServico}", param.buildListCodServico(), postParams);
			StringUtils.replaceString("${sCepOrigem}", param.cepOrigem, postParams);
			StringUtils.replaceString("${sCepDestino}", param.cepDestino, postParams);
			StringUtils.replaceString("${nVlPeso}", String.valueOf(param.peso), postParams);
			StringUtils.replaceString("${nCdFormato}", String.valueOf(param.formato), postParams);
			StringUtils.replaceString("${nVlComprimento}", String.valueOf(param.comprimento), postParams);
			StringUtils.replaceString("${nVlAltura}", String.valueOf(param.altura), postParams);
			StringUtils.replaceString("${nVlLargura}", String.valueOf(param.largura), postParams);
			StringUtils.replaceString("${nVlDiametro}", String.valueOf(param.diametro), postParams);
			StringUtils.replaceString("${sCdMaoPropria}", param.maoPropria, postParams);
			StringUtils.replaceString("${nVlValorDeclarado}", String.valueOf(param.valorDeclarado), postParams);
			StringUtils.replaceString("${sCdAvisoRecebimento}", param.avisoRecebimento, postParams);
		}
		if (postParams == null) {
			throw new Exception("Erro interno: ServicosECT não preparado para o serviço '" + param.getTipoServico() + "'");
		}
		return postParams.toString();
	}
	
	/**<p>
	 * Consulta os CODPARCs dos parceiros que fazem parte da ECT.
	 * </p>
	 * <p>
	 * O CODPARC dos parceiros são definidos no parâmetro
	 * <code>mgecom.lista.parceiros.ect</code>
	 * </p>
	 * 
	 * @return Uma coleção contendo os CODPARCs dos parceiros da ECT.
	 * @throws Exception
	 */
	public static Collection getListaParceirosECT() throws Exception {
		// The parameter is comma-separated: "10,20" gives codes 10 and 20. Empty tokens are
		// skipped, and a missing or empty parameter gives an empty list. Each token is converted
		// by BigDecimalUtil.valueOf.
		Collection<BigDecimal> listaParceirosECT = new ArrayList<BigDecimal>();
		String paramParceirosECT = (String) MGECoreParameter.getParameter("mgecom.lista.parceiros.ect");
		if (StringUtils.getEmptyAsNull(paramParceirosECT) != null) {
			StringTokenizer tokenizer = new StringTokenizer(paramParceirosECT, ",");
			while (tokenizer.hasMoreTokens()) {
				String value = StringUtils.getEmptyAsNull(tokenizer.nextToken());
				if (value != null) {
					listaParceirosECT.add(BigDecimalUtil.valueOf(value));
				}
			}
		}
		return listaParceirosECT;
	}
	
	/**
	 * Null or empty text becomes BigDecimal.ZERO. A comma is turned into a dot before parsing, so
	 * "12,50" gives 12.50. Text such as "1.234,50" becomes "1.234.50", which makes the BigDecimal
	 * constructor throw NumberFormatException; processarResponse turns that into a
	 * RuntimeException.
	 */
	private BigDecimal asBigDecimal(String value) {
		if (StringUtils.getEmptyAsNull(value) == null) {
			return BigDecimal.ZERO;
		}
		value = value.replace(",", ".");
		return new BigDecimal(value);
	}
	
	/**
	 * Only RASTREAMENTO_OBJETOS is mapped; it pairs the bundled template with its SOAPAction value
	 * and endpoint address. Any other key throws.
	 */
	private SoapRequest getSoapRequest(String tipoServico) throws Exception {
		SoapRequest request = null;
		if (RASTREAMENTO_OBJETOS.equals(tipoServico)) {
			request = new SoapRequest();
			request.content = loadResource(ServicosECT.class, "RastreamentoObjetoRequest.xml");
			request.action = "http://webservice.correios.com.br/service/rastro/Rastro.wsdl";
			request.uri = "http://webservice.correios.com.br:80/service/rastro";
		}
		if (request == null) {
			throw new Exception("Erro interno: ServicosECT não preparado para a requisição do servico '" + tipoServico + "'");
		}
		return request;
	}
	
	/**
	 * Reads a classpath resource, relative to baseClass's package, into a string decoded as
	 * ISO-8859-1. A missing resource throws IllegalArgumentException naming both the class and the
	 * path.
	 */
	private static String loadResource(Class baseClass, String resourcePath) throws Exception {
		StringBuffer sqlBuf = new StringBuffer();
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		if (inStream == null) {
			throw new IllegalArgumentException("Arquivo não encontrado: " + baseClass.getName() + " -> " + resourcePath);
		}
		byte[] buf = new byte[1024];
		int readen;
		while ((readen = inStream.read(buf)) > 0) {
			sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		return sqlBuf.toString();
	}
	
	/**
	 * Consulta os parâmetros necessários para calcular os preços dos serviços da ECT.
	 * 
	 * @throws Exception
	 * 		problemas ao consultar algum parâmetro.
	 */
	private void inicializarParametros() throws Exception {
		listaParceirosECT = ServicosECT.getListaParceirosECT();
		// These timeouts are applied only in calcularPreco; getRastreamento does not set them on
		// its HttpClient.
		paramConnectionTimeout = MGECoreParameter.getParameterAsInt("mgecom.ect.calcular.preco.connection.timeout");
		paramReadTimeout = MGECoreParameter.getParameterAsInt("mgecom.ect.calcular.preco.read.timeout");
	}
	
	/**
	 * Result of calcularPreco: services keyed by code, the collected errors, and the parsed root
	 * element, which is null on the status 500 path.
	 */
	public static class PrecoPrazoECTResponse {
		private String tipoServico;
		private Element response;
		/**
		 * A HashMap keyed by Codigo, so iteration order isn't the reply order, and a repeated code
		 * keeps only the last service.
		 */
		private Map<String, ServicoECT> servicos;
		private Collection<MsgErroECT> erros;
		
		public PrecoPrazoECTResponse(String tipoServico, Element response) {
			this.tipoServico = tipoServico;
			this.response = response;
			this.servicos = new HashMap<String, ServicosECT.ServicoECT>();
			this.erros = new ArrayList<ServicosECT.MsgErroECT>();
		}
		
		public String getTipoServico() {
			return tipoServico;
		}
		
		public Element getResponse() {
			return response;
		}
		
		public void addServico(String codServico, ServicoECT servico) {
			servicos.put(codServico, servico);
		}
		
		public Map<String, ServicoECT> getServicos() {
			return servicos;
		}
		
		public ServicoECT getServico(String codServico) {
			return servicos.get(codServico);
		}
		
		public Collection<MsgErroECT> getErros() {
			return erros;
		}
		
		/**
		 * True when the parser or the status check added any error; services may still be present
		 * alongside errors.
		 */
		public boolean temErro() {
			return !erros.isEmpty();
		}
		
	}

	/**
	 * Amounts of one priced service. When built by processarResponse, absent amounts are zero
	 * rather than null. msgErro has no setter and is filled only by the outer class.
	 */
	public static class ServicoECT {
		private String codServico;
		private BigDecimal valor;
		private BigDecimal valorMaoPropria;
		private BigDecimal valorAvisoRecebimento;
		private BigDecimal valorDeclarado;
		private BigDecimal valorSemAdicionais;
		private MsgErroECT msgErro;
		
		public String getCodServico() {
			return codServico;
		}
		
		public void setCodServico(String codServico) {
			this.codServico = codServico;
		}
		
		public BigDecimal getValor() {
			return valor;
		}
		
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}
		
		public BigDecimal getValorMaoPropria() {
			return valorMaoPropria;
		}
		
		public void setValorMaoPropria(BigDecimal valorMaoPropria) {
			this.valorMaoPropria = valorMaoPropria;
		}
		
		public BigDecimal getValorAvisoRecebimento() {
			return valorAvisoRecebimento;
		}
		
		public void setValorAvisoRecebimento(BigDecimal valorAvisoRecebimento) {
			this.valorAvisoRecebimento = valorAvisoRecebimento;
		}
		
		public BigDecimal getValorDeclarado() {
			return valorDeclarado;
		}
		
		public void setValorDeclarado(BigDecimal valorDeclarado) {
			this.valorDeclarado = valorDeclarado;
		}
		
		public BigDecimal getValorSemAdicionais() {
			return valorSemAdicionais;
		}
		
		public void setValorSemAdicionais(BigDecimal valorSemAdicionais) {
			this.valorSemAdicionais = valorSemAdicionais;
		}
		
		public MsgErroECT getMsgErro() {
			return msgErro;
		}
		
	}

	/**
	 * Input of calcularPreco. The constructor presets formato 1, dimensions of 30 by 30 by 30,
	 * diametro 0, maoPropria N and avisoRecebimento S. tipoServico, the CEPs, the credentials,
	 * peso, valorDeclarado and the service codes are left to the caller.
	 */
	public static class PrecoPrazoECTParam {
		private String tipoServico;
		/**
		 * Keeps insertion order, which buildListCodServico preserves; duplicates are kept.
		 */
		private Collection<String> codServicoList = new ArrayList();
		private String cepOrigem;
		private String cepDestino;
		private String codigoEmpresa;
		private String senha;
		private BigDecimal peso;
		private BigDecimal formato;
		private BigDecimal comprimento;
		private BigDecimal altura;
		private BigDecimal largura;
		private BigDecimal diametro;
		private String maoPropria;
		private BigDecimal valorDeclarado;
		private String avisoRecebimento;
		
		public PrecoPrazoECTParam() {
			setFormato(BigDecimal.ONE);
			setComprimento(BigDecimal.valueOf(30));
			setAltura(BigDecimal.valueOf(30));
			setLargura(BigDecimal.valueOf(30));
			setDiametro(BigDecimal.ZERO);
			setMaoPropria("N");
			setAvisoRecebimento("S");
		}
		
		public String getTipoServico() {
			return tipoServico;
		}
		
		public void setTipoServico(String tipoServico) {
			this.tipoServico = tipoServico;
		}
		
		public String getCepOrigem() {
			return cepOrigem;
		}
		
		public void setCepOrigem(String cepOrigem) {
			this.cepOrigem = cepOrigem;
		}
		
		public String getCepDestino() {
			return cepDestino;
		}
		
		public void setCepDestino(String cepDestino) {
			this.cepDestino = cepDestino;
		}
		
		public String getCodigoEmpresa() {
			return codigoEmpresa;
		}
		
		public void setCodigoEmpresa(String codigoEmpresa) {
			this.codigoEmpresa = codigoEmpresa;
		}
		
		public String getSenha() {
			return senha;
		}
		
		public void setSenha(String senha) {
			this.senha = senha;
		}
		
		public BigDecimal getPeso() {
			return peso;
		}
		
		public void setPeso(BigDecimal peso) {
			this.peso = peso;
		}
		
		public BigDecimal getFormato() {
			return formato;
		}
		
		public void setFormato(BigDecimal formato) {
			this.formato = formato;
		}
		
		public BigDecimal getComprimento() {
			return comprimento;
		}
		
		public void setComprimento(BigDecimal comprimento) {
			this.comprimento = comprimento;
		}
		
		public BigDecimal getAltura() {
			return altura;
		}
		
		public void setAltura(BigDecimal altura) {
			this.altura = altura;
		}
		
		public BigDecimal getLargura() {
			return largura;
		}
		
		public void setLargura(BigDecimal largura) {
			this.largura = largura;
		}
		
		public BigDecimal getDiametro() {
			return diametro;
		}
		
		public void setDiametro(BigDecimal diametro) {
			this.diametro = diametro;
		}
		
		public String getMaoPropria() {
			return maoPropria;
		}
		
		public void setMaoPropria(String maoPropria) {
			this.maoPropria = maoPropria;
		}
		
		public BigDecimal getValorDeclarado() {
			return valorDeclarado;
		}
		
		public void setValorDeclarado(BigDecimal valorDeclarado) {
			this.valorDeclarado = valorDeclarado;
		}
		
		public String getAvisoRecebimento() {
			return avisoRecebimento;
		}
		
		public void setAvisoRecebimento(String avisoRecebimento) {
			this.avisoRecebimento = avisoRecebimento;
		}
		
		public void addCodServico(String codServico) {
			codServicoList.add(codServico);
		}
		public void addCodServico(Collection<String> codServico) {
			codServicoList.addAll(codServico);
		}
		
		/**
		 * Monta a lista de códigos de serviço separados por vírgula.
		 */
		public String buildListCodServico() {
			// For example, codes A, B and C give "A,B,C", and an empty list gives an empty string.
			StringBuffer strCod = new StringBuffer();
			Iterator<String> it = codServicoList.iterator();
			while (it.hasNext()) {
				strCod.append(it.next());
				if (it.hasNext()) {
					strCod.append(",");
				}
			}
			return strCod.toString();
		}
		
	}

	/**
	 * One error entry. The codServico slot holds a service code for prices, the object number for
	 * tracking, and an empty string for a tracking HTTP failure.
	 */
	public static class MsgErroECT {
		private String codServico;
		private String codErro;
		private String msgErro;
		
		public MsgErroECT(String codServico, String codErro, String msgErro) {
			this.codServico = codServico;
			this.codErro = codErro;
			this.msgErro = msgErro;
		}
		
		public String getCodServico() {
			return codServico;
		}
		
		public String getCodErro() {
			return codErro;
		}
		
		public String getMsgErro() {
			return msgErro;
		}
		
	}

	/**
	 * Input of getRastreamento. tipo, resultado and lingua default to L, T and 101 and are
	 * substituted into the template as they are; usuarioECT and senhaECT have no default.
	 */
	public static class RastreamentoParam {
		private String usuarioECT;
		private String senhaECT;
		private String tipo = "L";
		private String resultado = "T";
		private String lingua = "101";
		private Collection<String> identificadores = new ArrayList<String>();
		
		public String getUsuarioECT() {
			return usuarioECT;
		}
		
		public void setUsuarioECT(String usuarioECT) {
			this.usuarioECT = usuarioECT;
		}
		
		public String getSenhaECT() {
			return senhaECT;
		}
		
		public void setSenhaECT(String senhaECT) {
			this.senhaECT = senhaECT;
		}
		
		public String getTipo() {
			return tipo;
		}
		
		public void setTipo(String tipo) {
			this.tipo = tipo;
		}
		
		public String getResultado() {
			return resultado;
		}
		
		public void setResultado(String resultado) {
			this.resultado = resultado;
		}

		public String getLingua() {
			return lingua;
		}
		
		public void setLingua(String lingua) {
			this.lingua = lingua;
		}
		
		/**
		 * @return the identificadores
		 */
		public Collection<String> getIdentificadores() {
			return identificadores;
		}
		
		/**
		 * Identifiers keep insertion order, which becomes the order of the objetos elements in the
		 * request.
		 */
		public void addIndentificador(String identificador) {
			identificadores.add(identificador);
		}
		
	}

	/**
	 * Result of getRastreamento; response is null when the status was not 200.
	 */
	public static class RastreamentoResponse {
		private Element response;
		private Collection<ObjetoRastreamento> rastreamentos;
		private Collection<MsgErroECT> erros;
		
		public RastreamentoResponse() {
			rastreamentos = new ArrayList<ServicosECT.ObjetoRastreamento>();
			erros = new ArrayList<ServicosECT.MsgErroECT>();
		}
		
		public Element getResponse() {
			return response;
		}
		
		public Collection<ObjetoRastreamento> getRastreamentos() {
			return rastreamentos;
		}
		
		public Collection<MsgErroECT> getErros() {
			return erros;
		}
		
		public boolean temErro() {
			return !erros.isEmpty();
		}
		
		/**
		 * Constrói o elemento contendo a lista dos eventos.
		 * @return
		 */
		public Element buildElement() throws Exception {
			// Builds one objeto per tracked item, holding numero, the date-sorted events under
			// eventos, and an erro element with msg when the item had an error. Sorting happens in
			// place, so the item's own event list is reordered as well.
			Element objetosElem = new Element("objetos");
			for (ObjetoRastreamento rastreamento : rastreamentos) {
				Element objetoElem = new Element("objeto");
				XMLUtils.addContentElement(objetoElem, "numero", rastreamento.numero);
				if (rastreamento.eventos != null && !rastreamento.eventos.isEmpty()) {
					Element eventosElem = new Element("eventos");
					
					// The cast works because ObjetoRastreamento always creates eventos as an
					// ArrayList. An event lacking a date compares equal to every other event, so
					// where it ends up depends on the sort's merge order rather than on time.
					Collections.sort((List)rastreamento.eventos, new Comparator<EventoRastreamento>() {
						@Override
						public int compare(EventoRastreamento o1, EventoRastreamento o2) {
							if (o1.data != null && o2.data != null) {
								return o1.data.compareTo(o2.data);
							}
							return 0;
						}
					});
					
					for (EventoRastreamento evento : rastreamento.eventos) {
						Element eventoElem = new Element("evento");
						// Null description and detail become empty strings, so every evento
						// carries all four child elements.
						String situacao = StringUtils.getNullAsEmpty(evento.getDescricao());
						String detalhe = StringUtils.getNullAsEmpty(evento.getDetalhe());
						XMLUtils.addContentElement(eventoElem, "data", buildData(evento));
						XMLUtils.addContentElement(eventoElem, "local", buildLocal(evento));
						XMLUtils.addContentElement(eventoElem, "situacao", situacao);
						XMLUtils.addContentElement(eventoElem, "detalhe", detalhe);
						eventosElem.addContent(eventoElem);
					}
					objetoElem.addContent(eventosElem);
				}
				if (rastreamento.erro != null) {
					Element erro = new Element("erro");
					XMLUtils.addContentElement(erro, "msg", rastreamento.erro.getMsgErro());
					objetoElem.addContent(erro);
				}
				objetosElem.addContent(objetoElem);
			}
			return objetosElem;
		}
		
		/**
		 * Renders the date as day/month/year hour:minute:second, or as an empty string when the
		 * event has no date.
		 */
		private String buildData(EventoRastreamento evento) {
			SimpleDateFormat sdFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String data = (evento.getData() != null) ? sdFormat.format(evento.getData()) : "";
			return data;
		}
		
		/**
		 * Joins local, cidade and uf while skipping empty parts: AGF, X and SP give "AGF X/SP";
		 * only cidade and uf give "X/SP"; only uf gives "SP".
		 */
		private String buildLocal(EventoRastreamento evento) {
			StringBuffer local = new StringBuffer();
			if (StringUtils.getEmptyAsNull(evento.getLocal()) != null) {
				local.append(evento.getLocal());
			}
			if (StringUtils.getEmptyAsNull(evento.getCidade()) != null) {
				if (local.length() > 0) {
					local.append(" ");
				}
				local.append(evento.getCidade());
			}
			if (StringUtils.getEmptyAsNull(evento.getUf()) != null) {
				if (local.length() > 0) {
					local.append("/");
				}
				local.append(evento.getUf());
			}
			return local.toString();
		}
		
	}

	/**
	 * One tracked item. eventos is never null because the constructor creates it, and erro is set
	 * only when the reply carried erro text for the item.
	 */
	public static class ObjetoRastreamento {
		private String numero;
		private String sigla;
		private String nome;
		private String categoria;
		private Collection<EventoRastreamento> eventos;
		private MsgErroECT erro;
		
		public ObjetoRastreamento() {
			eventos = new ArrayList<ServicosECT.EventoRastreamento>();
		}
		
		public String getNumero() {
			return numero;
		}
		
		public String getSigla() {
			return sigla;
		}
		
		public String getNome() {
			return nome;
		}
		
		public String getCategoria() {
			return categoria;
		}
		
		public Collection<EventoRastreamento> getEventos() {
			return eventos;
		}
		
		public MsgErroECT getErro() {
			return erro;
		}
		
	}

	/**
	 * One tracking event. data is null when the reply had no date text, and detalhe is null when
	 * neither a detalhe text nor any destino was present.
	 */
	public static class EventoRastreamento {
		private String tipo;
		private String status;
		Timestamp data;
		private String descricao;
		private String detalhe;
		private String local;
		private String codigo;
		private String cidade;
		private String uf;
		
		public String getTipo() {
			return tipo;
		}
		
		public String getStatus() {
			return status;
		}
		
		public Timestamp getData() {
			return data;
		}
		
		public String getDescricao() {
			return descricao;
		}
		
		public String getDetalhe() {
			return detalhe;
		}
		
		public String getLocal() {
			return local;
		}
		
		public String getCodigo() {
			return codigo;
		}
		
		public String getCidade() {
			return cidade;
		}
		
		public String getUf() {
			return uf;
		}
		
	}
	
	/**
	 * Endpoint address, filled template and SOAPAction value for one SOAP call, as produced by
	 * getSoapRequest.
	 */
	private static class SoapRequest {
		String uri;
		String content;
		String action;
	}
	
}
