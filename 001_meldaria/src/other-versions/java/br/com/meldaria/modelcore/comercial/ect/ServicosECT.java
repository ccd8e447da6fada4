/*
 * Calls two postal web services and turns their XML replies into plain Java objects: a
 * form-encoded POST to a price calculator (calcularPreco) and a SOAP tracking query built from a
 * bundled XML template (getRastreamento). Each call fills a text template with values from a
 * parameter object (PrecoPrazoECTParam or RastreamentoParam), sends it, and then parses the reply
 * with JDOM into a response object that holds per-item results and a list of MsgErroECT errors.
 * Any error found, plus the raw body of an HTTP 500 reply, is written through log() to timestamped
 * text files that are purged after ten days. The constructor reads the partner-code list and the
 * connection timeouts from system parameters once, so every later call on an instance uses that
 * snapshot. RastreamentoResponse.buildElement turns parsed tracking data back into a simpler XML
 * tree for callers.
 */
package br.com.meldaria.modelcore.comercial.ect;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.Calendar;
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

public class ServicosECT {
	
	/**
	 * Folder under SWRepositoryUtils.getBaseFolder() where log() creates and purges its text
	 * files.
	 */
	private static final String LOG_PATH = "log/PrecoPrazoECT";
	
	/**
	 * Selector values: CALC_PRECO is the only type getUrl and getPostParams accept, and
	 * RASTREAMENTO_OBJETOS is the only one getSoapRequest accepts; any other value makes them
	 * throw a registered exception.
	 */
	public final static String CALC_PRECO = "CalcPreco";
	public final static String RASTREAMENTO_OBJETOS = "Rastreamento"; 


	/**
	 * Calcular Preço dos Serviços Correios
	 */
	private static final String URL_CALC_PRECO = "http://ws.correios.com.br/calculador/CalcPrecoPrazo.asmx/CalcPreco";
	/**
	 * Form body template for the price call; getPostParams swaps each ${name} placeholder for the
	 * matching PrecoPrazoECTParam value as plain text, with no encoding applied.
	 */
	private static final String PARAMETROS_CALC_PRECO = "nCdEmpresa=${nCdEmpresa}&sDsSenha=${sDsSenha}&nCdServico=${nCdServico}&sCepOrigem=${sCepOrigem}&sCepDestino=${sCepDestino}&nVlPeso=${nVlPeso}&nCdFormato=${nCdFormato}&nVlComprimento=${nVlComprimento}&nVlAltura=${nVlAltura}&nVlLargura=${nVlLargura}&nVlDiametro=${nVlDiametro}&sCdMaoPropria=${sCdMaoPropria}&nVlValorDeclarado=${nVlValorDeclarado}&sCdAvisoRecebimento=${sCdAvisoRecebimento}";
	
	/**
	 * Partner codes parsed from the parameter mgecom.lista.parceiros.ect when the instance is
	 * built; empty when the parameter is blank.
	 */
	private Collection<BigDecimal> listaParceirosECT;
	
	/**
	 * Connect and read timeouts in milliseconds, applied only to the HttpURLConnection in
	 * calcularPreco; under HttpURLConnection rules a value of 0 means wait without limit.
	 */
	private int paramConnectionTimeout;
	private int paramReadTimeout;

	/**
	 * Reads all configuration at construction, so a parameter change only takes effect for
	 * instances created afterwards.
	 */
	public ServicosECT() throws Exception {
		inicializarParametros();
	}

	/**
	 * Valida se o parceiro é dos Correios
	 * @param codParc
	 * @return
	 * @throws Exception
	 */
	public boolean isParceiroECT(BigDecimal codParc) throws Exception {
		// Matching uses BigDecimal.equals, which compares scale as well as value: a stored 10 does
		// not match a code of 10.0.
		return listaParceirosECT.contains(codParc);
	}

	/**
	 * Retorna indicando se existem parceiros Correios
	 * @return
	 * @throws Exception
	 */
	public boolean temParceirosECT() throws Exception {
		return !listaParceirosECT.isEmpty();
	}
	
	/**
	 * Obtem preço dos serviços informados no parâmetro
	 * @return
	 * @throws Exception
	 */
	public PrecoPrazoECTResponse calcularPreco(PrecoPrazoECTParam param) throws Exception {
		
		// Both helpers throw before any connection is opened if the service type is not
		// CALC_PRECO; the steps that follow are connect, write the body, read the reply, then
		// parse or build an error response.
		URL url = getUrl(param);
		String postParams = getPostParams(param);
	    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    conn.setUseCaches(false);
	    conn.setDoOutput(true);
	    conn.setRequestMethod("POST");
	    conn.setRequestProperty("charset", "utf-8");
	    // Without these, a slow or unreachable server could block the calling thread with no time
	    // limit.
	    conn.setConnectTimeout(paramConnectionTimeout);
	    conn.setReadTimeout(paramReadTimeout);
	    
	    // Each stage (connect, send, read) wraps its failure in an IllegalStateException with its
	    // own registered code and the URL, so the log shows which stage failed.
	    try {
	    	conn.connect();
	    } catch(Exception e) {
	    	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02744", new IllegalStateException("Falha ao conectar no serviço de fretes dos Correios. \nURL: "+url.toString()+"\nErro: "+e.getMessage(), e));
	    }	    

	    try {
	    	OutputStream os = conn.getOutputStream();
	    	// getBytes() with no argument encodes the form body in the platform default charset.
	    	os.write(postParams.getBytes());
	    	os.flush();
	    	os.close();
	    } catch(Exception e) {
	    	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02745", new IllegalStateException("Falha ao enviar requisição ao serviço de fretes dos Correios. \nURL: "+url.toString()+"\nErro: "+e.getMessage(), e));
	    }	    
	    
	    // Stays 0 only if getResponseCode throws, and that case leaves through the catch below, so
	    // later code always sees a real HTTP status.
	    int statusHttp = 0;
	    StringBuffer response = new StringBuffer();
	    InputStream inputStream = null;
	    try {
		    statusHttp = conn.getResponseCode();
		    // em erro HTTP 500 o corpo da resposta vem no stream de erro
		    inputStream = statusHttp == 500 ? conn.getErrorStream() : conn.getInputStream();
		    // getErrorStream can return null when the 500 reply has no body; the response buffer
		    // then stays empty.
		    if (inputStream != null) {
			    byte[] buf = new byte[1024];
			    int length;
			    // Each 1024-byte chunk is decoded separately; ISO-8859-1 maps every byte to one
			    // character, so a chunk boundary can never split a character.
			    while ((length = inputStream.read(buf)) > 0) {
			    	response.append(new String(buf, 0, length, "ISO-8859-1"));
			    }
		    }
	    } catch(Exception e) {
	    	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02746", new IllegalStateException("Falha ao ler resposta do serviço de fretes dos Correios. \nURL: "+url.toString()+"\nErro: "+e.getMessage(), e));
	    }	    
		
		PrecoPrazoECTResponse responseECT = null;
		// A non-500 reply, including other error codes, goes to the XML parser, which throws a
		// registered RuntimeException if the body is not valid XML.
		if(statusHttp != 500) {
			responseECT = processarResponse(param, response);
			processarErros(responseECT);
		} else {
			// se a resposta é 500, houve algum erro na execucao do servico dos correis
			responseECT = new PrecoPrazoECTResponse(param.getTipoServico(), null);
			// The error is keyed by the comma-joined list of requested service codes, because a
			// 500 reply gives no per-service detail.
			MsgErroECT msg = new MsgErroECT(param.buildListCodServico(), String.valueOf(500), 
					"Houve um erro de execução no serviço. Mensagem obtida: "+conn.getResponseMessage());
			responseECT.erros.add(msg);
			// Logs the raw reply body rather than the synthetic error; nothing is logged when the
			// body is empty.
			processarErros(response.toString());
		}
		
		return responseECT;
	}

	
	/**
	 * Consulta Rastreamento: consulta o satatus do envio dos objetos fornecidos
	 * @param param
	 * @return
	 * @throws Exception
	 */
	public RastreamentoResponse getRastreamento(RastreamentoParam param) throws Exception {
		
		// Loads the SOAP envelope template, endpoint and SOAPAction for tracking; it throws if the
		// bundled template resource is missing.
		SoapRequest req = getSoapRequest(RASTREAMENTO_OBJETOS);
		
		HttpClient hc = new HttpClient();
		PostMethod post = new PostMethod(req.uri);
		post.addRequestHeader("Cache-Control", "no-cache");
		post.addRequestHeader("Pragma", "no-cache");
		post.addRequestHeader("SOAPAction", req.action);
		
		// Each ${...} placeholder in the template is replaced in place with the RastreamentoParam
		// value; the defaults set in RastreamentoParam's constructor fill tipo, resultado and
		// lingua when the caller does not change them.
		StringBuffer content = new StringBuffer(req.content);
		StringUtils.replaceString("${usuario}", param.usuarioECT, content);
		StringUtils.replaceString("${senha}", param.senhaECT, content);
		StringUtils.replaceString("${tipo}", param.tipo, content);
		StringUtils.replaceString("${resultado}", param.resultado, content);
		StringUtils.replaceString("${lingua}", param.lingua, content);
		
		// Each identifier becomes its own element; for example "A" and "B" give
		// "<objetos>A</objetos><objetos>B</objetos>". An empty list leaves the placeholder
		// replaced by an empty string.
		StringBuffer objetos = new StringBuffer();
		for(String identificador : param.identificadores) {
			objetos.append("<objetos>").append(identificador).append("</objetos>");
		}
		StringUtils.replaceString("${objetos}", objetos.toString(), content);
		
		RequestEntity requestEntity = new StringRequestEntity(content.toString(), "text/xml", "utf-8");
		post.setRequestEntity(requestEntity);
		
		// Network exceptions from HttpClient are not caught here and reach the caller unchanged;
		// the timeout parameters of this class are not applied to this client.
		int statusHttp = hc.executeMethod(post);
		String responseSoap = post.getResponseBodyAsString();
		
		RastreamentoResponse response = null;
		// On any status other than 200 the body is not parsed; the response carries one error
		// whose code is the HTTP status, and that error is logged.
		if(statusHttp != 200) {
			// houve erro na execução
			response = new RastreamentoResponse();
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
	 * Parses the price reply: every cServico child of the first Servicos element becomes a
	 * ServicoECT in the response map, and each one with an error code or message also adds a
	 * MsgErroECT to the error list.
	 */
	private PrecoPrazoECTResponse processarResponse(PrecoPrazoECTParam param, StringBuffer response) throws Exception {
		
		// The anonymous iterator needs a final reference, and the holder lets the result be
		// assigned inside the try block and returned after it.
		final FinalWrapper<PrecoPrazoECTResponse> responseWrapper = new FinalWrapper<PrecoPrazoECTResponse>();
		try {
			
			Document doc = XMLUtils.buildDocumentFromString(response.toString());
			final PrecoPrazoECTResponse responseECT = new PrecoPrazoECTResponse(param.getTipoServico(), doc.getRootElement());
			
			// The .// search finds Servicos at any depth under the root; when it is absent the
			// response has no services and no errors, so processarErros logs nothing.
			Element servicosElem = XMLUtils.SimpleXPath.selectSingleNode(responseECT.getResponse(), ".//Servicos");
			if(servicosElem != null) {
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
						// Empty or missing money fields become BigDecimal.ZERO through
						// asBigDecimal rather than null.
						servico.setValor(asBigDecimal(valor));
						servico.setValorAvisoRecebimento(asBigDecimal(valorAvisoRecebimento));
						servico.setValorDeclarado(asBigDecimal(valorValorDeclarado));
						servico.setValorMaoPropria(asBigDecimal(valorMaoPropria));
						servico.setValorSemAdicionais(asBigDecimal(valorSemAdicionais));
						
						// The service is stored even when it carries an error. A repeated Codigo
						// replaces the earlier map entry, but the errors of both entries stay in
						// the error list.
						responseECT.addServico(codServico, servico);
						
						// verifica se houve erro
						if(StringUtils.getEmptyAsNull(codErro) != null || StringUtils.getEmptyAsNull(msgErro) != null) {
							MsgErroECT msg = new MsgErroECT(codServico, codErro, msgErro);
							servico.msgErro = msg;
							responseECT.erros.add(msg);
						}
					}
				});
			}
			
			responseWrapper.setWrapperReference(responseECT);
		} catch(Exception e) {
			System.out.println("["+response+"]");
			e.printStackTrace();
			throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E02747", 
					new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e));
		}

		return responseWrapper.getWrapperReference();
	}
	

	
	/**
	 * Parses the tracking reply into a RastreamentoResponse, with one ObjetoRastreamento for each
	 * objeto child of the first return element and one EventoRastreamento for each of its evento
	 * children.
	 */
	private RastreamentoResponse processarResponse(String response) throws Exception {
		
		final FinalWrapper<RastreamentoResponse> responseWrapper = new FinalWrapper<RastreamentoResponse>();
		try {
			
			Document doc = XMLUtils.buildDocumentFromString(response);
			final RastreamentoResponse responseECT = new RastreamentoResponse();
			responseECT.response = doc.getRootElement();
			
			// A reply with no return element yields a response with no tracked objects and no
			// errors.
			Element returnElem = XMLUtils.SimpleXPath.selectSingleNode(responseECT.getResponse(), ".//return");
			if(returnElem != null) {
				
				XMLUtils.iterateOnChildren("objeto", returnElem, new XMLUtils.ChildIterator() {
					@Override
					public void nextChild(Element objetoElem) throws Exception {
						
						final ObjetoRastreamento objeto = new ObjetoRastreamento();
						objeto.numero = XMLUtils.SimpleXPath.getNodeText(objetoElem, "numero");
						objeto.sigla = XMLUtils.SimpleXPath.getNodeText(objetoElem, "sigla");
						objeto.nome = XMLUtils.SimpleXPath.getNodeText(objetoElem, "nome");
						objeto.categoria = XMLUtils.SimpleXPath.getNodeText(objetoElem, "categoria");

						// verifica se houve erro importante no objeto
						String erro = XMLUtils.SimpleXPath.getNodeText(objetoElem, "erro");
						if(StringUtils.getEmptyAsNull(erro) != null) {
							// The object number is used both as the service code and as the error
							// code of the message, so the log line reads "serviço: N. Erro (N):
							// text".
							MsgErroECT msg = new MsgErroECT(objeto.numero, objeto.numero, erro);
							objeto.erro = msg;
							responseECT.erros.add(msg);
						}
						
						// processando as avisos/ocorrências no objeto
						XMLUtils.iterateOnChildren("evento", objetoElem, new XMLUtils.ChildIterator() {
							@Override
							public void nextChild(Element eventoElem) throws Exception {
								
								EventoRastreamento evento = new EventoRastreamento();
								
								// The date and time are joined with a space before conversion; for
								// example data "D" and hora "H" become "D H". A missing time
								// passes the date alone, and a missing date leaves evento.data
								// null.
								String hora = StringUtils.getEmptyAsNull(XMLUtils.SimpleXPath.getNodeText(eventoElem, "hora"));
								String data = StringUtils.getEmptyAsNull(XMLUtils.SimpleXPath.getNodeText(eventoElem, "data"));
								if(data != null) {
									String dataHora = data;
									if(hora != null) {
										dataHora += " "+hora;
									}
									evento.data = TimeUtils.buildTimestamp(dataHora);
								}
								
								evento.tipo = XMLUtils.SimpleXPath.getNodeText(eventoElem, "tipo");
								evento.status = XMLUtils.SimpleXPath.getNodeText(eventoElem, "status");
								evento.descricao = XMLUtils.SimpleXPath.getNodeText(eventoElem, "descricao");
								final String localEvento = XMLUtils.SimpleXPath.getNodeText(eventoElem, "local");
								final String ufEvento = XMLUtils.SimpleXPath.getNodeText(eventoElem, "uf");
								final StringBuilder strDetalhe = new StringBuilder();
								
								evento.codigo = XMLUtils.SimpleXPath.getNodeText(eventoElem, "codigo");
								evento.cidade = XMLUtils.SimpleXPath.getNodeText(eventoElem, "cidade");
								evento.local = localEvento;
								evento.uf = ufEvento;
								
								// An explicit detalhe node wins; only when getNodeText returns
								// null is the text built from the destino children.
								if(XMLUtils.SimpleXPath.getNodeText(eventoElem, "detalhe") != null) {
									evento.detalhe = XMLUtils.SimpleXPath.getNodeText(eventoElem, "detalhe");
								} else {
									// Each destino appends "de <event local> - <event uf> para
									// <dest local> - <dest uf>"; for local A, uf SP and one
									// destination B, RJ this gives "de A - SP para B - RJ".
									// Several destinos are joined with no separator.
									XMLUtils.iterateOnChildren("destino", eventoElem, new XMLUtils.ChildIterator() {
										@Override
										public void nextChild(Element destinoElem) throws Exception {
											final String localDestino = XMLUtils.SimpleXPath.getNodeText(destinoElem, "local");
											final String ufDestino = XMLUtils.SimpleXPath.getNodeText(destinoElem, "uf");
											strDetalhe.append("de ");
											strDetalhe.append(localEvento).append(" - ").append(ufEvento);
											strDetalhe.append(" para ");
											strDetalhe.append(localDestino).append(" - ").append(ufDestino);
										}
									});
									// With no destino children the buffer stays empty and detalhe
									// stays null.
									if(strDetalhe.length() > 0) {
										evento.detalhe = strDetalhe.toString();
									}
								}
								
								objeto.eventos.add(evento);
							}
						});
						
						// The object is added after all its events are parsed, so an exception
						// partway through leaves the whole parse to the catch below.
						responseECT.rastreamentos.add(objeto);
					}
				});
			}
			
			responseWrapper.setWrapperReference(responseECT);
		} catch(Exception e) {
			System.out.println("["+response+"]");
			e.printStackTrace();
			throw (RuntimeException)SKError.registry(TSLevel.ERROR, "CORE_E02747", 
					new RuntimeException("Erro no retorno do serviço. Não voi retornado um xml válido.", e));
		}

		return responseWrapper.getWrapperReference();
	}
	
	/**
	 * Logs raw text as it is; null or empty content is ignored.
	 */
	private void processarErros(String content) throws Exception {
		if(StringUtils.getEmptyAsNull(content) != null) {
			log(content);
		}
	}
	
	/**
	 * Builds one line per error, joined by newlines with no trailing newline, and writes the lines
	 * through log(); a null response or one with no errors writes nothing.
	 */
	private void processarErros(RastreamentoResponse response) throws Exception {
		
		StringBuffer content = new StringBuffer();
		if(response != null && response.temErro()) {
			Iterator<MsgErroECT> it = response.getErros().iterator();
			while(it.hasNext()) {
				MsgErroECT msg = it.next();
				// Example: errors (c1,e1,m1) and (c2,e2,m2) give "Problema encontrado na consulta
				// do serviço: c1. Erro (e1): m1" then a newline and the same text for c2.
				content.append("Problema encontrado na consulta do serviço: "+msg.getCodServico()+". Erro ("+msg.getCodErro()+"): "+msg.getMsgErro());
				if(it.hasNext()) {
					content.append("\n");
				}
			}
		
			if(StringUtils.getEmptyAsNull(content.toString()) != null) {
				log(content.toString());
			}
		}
		
	}
	
	/**
	 * Same line format and joining rule as the tracking overload, applied to the price call's
	 * error list.
	 */
	private void processarErros(PrecoPrazoECTResponse response) throws Exception {
		
		StringBuffer content = new StringBuffer();
		if(response != null && response.temErro()) {
			Iterator<MsgErroECT> it = response.getErros().iterator();
			while(it.hasNext()) {
				MsgErroECT msg = it.next();
				content.append("Problema encontrado na consulta do serviço: "+msg.getCodServico()+". Erro ("+msg.getCodErro()+"): "+msg.getMsgErro());
				if(it.hasNext()) {
					content.append("\n");
				}
			}
		
			if(StringUtils.getEmptyAsNull(content.toString()) != null) {
				log(content.toString());
			}
		}
		
	}
	
	/**
	 * Writes one file per call and never throws: any failure is printed to standard output
	 * together with the content, so logging cannot break a service call.
	 */
	private void log(String content) {
		FileWriter writer = null;
		try {
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			// Before writing, files in the folder whose last modification is older than ten days
			// from now are deleted; when the folder is missing it is created instead and nothing
			// is purged.
			if(logFolder.exists()) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.add(Calendar.DATE, -10); // remove arquivos de log modificados há mais de 10 dias
				for(File f : logFolder.listFiles()) {
					if(f.lastModified() < cal.getTime().getTime()) {
						f.delete();
					}
				}
			} else {
				logFolder.mkdirs();
			}
			// The name has a resolution of one second, for example "05-03-2020 14 07 09.txt";
			// FileWriter opens the file without append, so it starts empty.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH mm ss");
			String fileName = sdf.format(TimeUtils.getNow())+".txt";
			writer = new FileWriter(new File(logFolder, fileName));
			writer.append("\r\n------------------------------------------------------------------------\r\n");
			writer.append("\r\n");
			writer.append("Resposta: "+content);
			
		} catch(Exception e) {
			// Falls back to standard output so the reply content is not lost when the file cannot
			// be written.
			System.out.println("Impossível guardar log do serviço dos Correios. Veja o erro: ");
			e.printStackTrace();
			System.out.println("Resposta: "+content);
		} finally {
			// Closing is what flushes the FileWriter; a failure while closing is ignored.
			if(writer != null) { try { writer.close(); } catch(IOException e) {} }
		}
	}
	
	/**
	 * Maps the service type to its endpoint; only CALC_PRECO is mapped, and any other type gets a
	 * registered IllegalStateException.
	 */
	private URL getUrl(PrecoPrazoECTParam param) throws Exception {
		String url = null;
		if(CALC_PRECO.equals(param.getTipoServico())) {
			url = URL_CALC_PRECO;
		}
		
		if(url == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02748", new IllegalStateException("Erro interno: ServicosECT não preparado para o servico '"+param.getTipoServico()+"'"));
		}
		
		return new URL(url);
	}
	
	/**
	 * Fills the form template for CALC_PRECO; BigDecimal fields are inserted through
	 * String.valueOf, so 1.5 becomes "1.5" and a field never set becomes "null".
	 */
	private String getPostParams(PrecoPrazoECTParam param) throws Exception {
		StringBuffer postParams = null;
		if(CALC_PRECO.equals(param.getTipoServico())) {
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
		
		if(postParams == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02749", new Exception("Erro interno: ServicosECT não preparado para o serviço '"+param.getTipoServico()+"'"));
		}
		return postParams.toString();
	}
	
	/**
	 * Obtem lista de parceiros - Correios cadastrados no parâmetro mgecom.lista.parceiros.ect
	 * @return
	 * @throws Exception
	 */
	public static Collection getListaParceirosECT() throws Exception {
		
		// Returns a new list on every call; StringTokenizer skips empty fields between adjacent
		// commas, so "10,20,,30" gives 10, 20 and 30.
		Collection<BigDecimal> listaParceirosECT = new ArrayList<BigDecimal>();
		String paramParceirosECT = (String)MGECoreParameter.getParameter("mgecom.lista.parceiros.ect");
		if(StringUtils.getEmptyAsNull(paramParceirosECT) != null) {
			StringTokenizer tokenizer = new StringTokenizer(paramParceirosECT, ",");
			while(tokenizer.hasMoreTokens()) {
				String value = StringUtils.getEmptyAsNull(tokenizer.nextToken());
				if(value != null) {
					listaParceirosECT.add(BigDecimalUtil.valueOf(value));
				}
			}
		}
		return listaParceirosECT;
	}
	
	/**
	 * Converts a decimal with a comma separator: "12,50" becomes "12.50" and then 12.50. Null or
	 * empty input gives ZERO; any other text that is not a number makes the BigDecimal constructor
	 * throw.
	 */
	private BigDecimal asBigDecimal(String value) {
		if(StringUtils.getEmptyAsNull(value) == null) {
			return BigDecimal.ZERO;
		}
		value = value.replace(",", ".");
		return new BigDecimal(value);
	}

	
	/**
	 * Obtem o soap request
	 * @return
	 * @throws Exception
	 */
	private SoapRequest getSoapRequest(String tipoServico) throws Exception {
		// Builds the SOAP call data for a service type; RASTREAMENTO_OBJETOS is the only supported
		// type, and any other makes it throw a registered Exception.
		SoapRequest request = null;
		if(RASTREAMENTO_OBJETOS.equals(tipoServico)) {
			request = new SoapRequest();
			request.content = loadResource(ServicosECT.class, "RastreamentoObjetoRequest.xml");
			request.action = "http://webservice.correios.com.br/service/rastro/Rastro.wsdl";
			request.uri = "http://webservice.correios.com.br:80/service/rastro";
		}
		
		if(request == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02750", new Exception("Erro interno: ServicosECT não preparado para a requisição do servico '"+tipoServico+"'"));
		}
		return request;
	}

	/**
	 * Reads a resource resolved relative to baseClass's package as ISO-8859-1 text; a missing
	 * resource throws a registered IllegalArgumentException.
	 */
	private static String loadResource(Class baseClass, String resourcePath) throws Exception {
		StringBuffer sqlBuf = new StringBuffer();
		InputStream inStream = baseClass.getResourceAsStream(resourcePath);
		if (inStream == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02751", new IllegalArgumentException("Arquivo não encontrado: " + baseClass.getName() + " -> " + resourcePath));
		}
		
		byte[] buf = new byte[1024];
		int readen;
		while ((readen = inStream.read(buf)) > 0) {
			sqlBuf.append(new String(buf, 0, readen, "ISO-8859-1"));
		}
		
		return sqlBuf.toString();
		}	
	
	/**
	 * Order matters only in that all three values must be loaded before any public method runs,
	 * which the constructor guarantees.
	 */
	private void inicializarParametros() throws Exception {
		
		this.listaParceirosECT = getListaParceirosECT();
		this.paramConnectionTimeout = MGECoreParameter.getParameterAsInt("mgecom.ect.calcular.preco.connection.timeout");
		this.paramReadTimeout = MGECoreParameter.getParameterAsInt("mgecom.ect.calcular.preco.read.timeout");
	}
	
	/**
	 * One priced service from the calculator reply; the amounts are never null when built by
	 * processarResponse because empty fields become zero.
	 */
	public static class ServicoECT {
		private String codServico;
		private BigDecimal valor;
		private BigDecimal valorMaoPropria;
		private BigDecimal valorAvisoRecebimento;
		private BigDecimal valorDeclarado; 
		private BigDecimal valorSemAdicionais;
		
		/**
		 * Set only by processarResponse when the service reported an error; it is the same
		 * instance added to the response's error list.
		 */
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
	 * Result of a price call: services keyed by their code plus the errors found. On an HTTP 500
	 * reply the raw element is null and the service map is empty.
	 */
	public static class PrecoPrazoECTResponse {
		private String tipoServico;
		private Element response;
		private Map<String, ServicoECT> servicos;
		private Collection<MsgErroECT> erros;
		/**
		 * Starts with an empty map and an empty list, so temErro and getServico work even when
		 * nothing was parsed.
		 */
		public PrecoPrazoECTResponse(String tipoServico, Element response) {
			this.tipoServico = tipoServico;
			this.response = response;
			this.servicos = new HashMap<String, ServicoECT>();
			this.erros = new ArrayList<MsgErroECT>();
		}
		public String getTipoServico() {
			return tipoServico;
		}
		public Element getResponse() {
			return response;
		}
		public void addServico(String codServico, ServicoECT servico) {
			this.servicos.put(codServico, servico);
		}
		public Map<String, ServicoECT> getServicos() {
			return servicos;
		}
		public ServicoECT getServico(String codServico) {
			return this.servicos.get(codServico);
		}
		public Collection<MsgErroECT> getErros() {
			return erros;
		}
		public boolean temErro() {
			return !erros.isEmpty();
		}
	}
	
	/**
	 * Input for the price call; tipoServico must be CALC_PRECO for calcularPreco to proceed, and
	 * peso and valorDeclarado stay null until set.
	 */
	public static class PrecoPrazoECTParam {
		
		private String tipoServico;
		
		private Collection<String> codServicoList;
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
		
		/**
		 * Defaults filled in for every new parameter object: formato 1, length, height and width
		 * 30, diameter 0, maoPropria "N" and avisoRecebimento "S".
		 */
		public PrecoPrazoECTParam() {
			this.codServicoList = new ArrayList<String>();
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
			this.codServicoList.add(codServico);
		}
		public void addCodServico(Collection<String> codServico) {
			this.codServicoList.addAll(codServico);
		}
		
		/**
		 * Joins the service codes in insertion order with commas: ["a","b","c"] gives "a,b,c", one
		 * code gives it alone, and an empty list gives "".
		 */
		public String buildListCodServico() {
			StringBuffer strCod = new StringBuffer();
			Iterator<String> it = codServicoList.iterator();
			while(it.hasNext()) {
				strCod.append(it.next());
				if(it.hasNext()) {
					strCod.append(",");
				}
			}
			
			return strCod.toString();
		}
	}

	/**
	 * An error entry: a service code (or object number, or the joined code list), an error code
	 * (or HTTP status) and a text message.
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
	
	public static class RastreamentoParam {
		private String usuarioECT;
		private String senhaECT;
		private String tipo;
		private String resultado;
		private String lingua;
		
		private Collection<String> identificadores;
		
		/**
		 * Defaults for the tracking template placeholders; user and password stay null until set
		 * and are then inserted as given.
		 */
		public RastreamentoParam() {
			this.tipo = "L";
			this.resultado = "T";
			this.lingua = "101";
			this.identificadores = new ArrayList<String>();
		}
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
		public Collection<String> getIdentificadores() {
			return identificadores;
		}
		public void addIndentificador(String identificador) {
			this.identificadores.add(identificador);
		}
		
	}
	
	/**
	 * Result of a tracking call: the parsed root element, one entry per tracked object, and the
	 * errors. On a non-200 reply the root element is null and only the error list is filled.
	 */
	public static class RastreamentoResponse {
		private Element response;
		private Collection<ObjetoRastreamento> rastreamentos;
		private Collection<MsgErroECT> erros;
		
		public RastreamentoResponse() {
			this.rastreamentos = new ArrayList<ObjetoRastreamento>();
			this.erros = new ArrayList<MsgErroECT>();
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
		 * Builds an objetos tree with one objeto per tracked item holding numero, an eventos list
		 * with data, local, situacao and detalhe, and an erro/msg child when the item had an
		 * error.
		 */
		public Element buildElement() throws Exception {
			
			Element objetosElem = new Element("objetos");
			for(ObjetoRastreamento rastreamento : rastreamentos) {
				Element objetoElem = new Element("objeto");
				XMLUtils.addContentElement(objetoElem, "numero", rastreamento.numero);
				if(rastreamento.eventos != null && !rastreamento.eventos.isEmpty()) {
					Element eventosElem = new Element("eventos");
					// Sorts the stored event list in place, so a later getEventos also sees the
					// new order; the cast is valid because ObjetoRastreamento always holds an
					// ArrayList.
					Collections.sort((List) rastreamento.eventos, new Comparator<EventoRastreamento>(){
						@Override
						public int compare(EventoRastreamento o1, EventoRastreamento o2) {
							// Events are ordered by ascending timestamp; an event with no date
							// compares equal to any other event.
							if(o1.data != null && o2.data != null) {
								return o1.data.compareTo(o2.data);
							}
							return 0;
						}
					});
					for(EventoRastreamento evento : rastreamento.eventos) {
						Element eventoElem = new Element("evento");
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
				// Objects with an error still get an element, with their number and any events, so
				// callers can see which item failed.
				if(rastreamento.erro != null) {
					Element erro = new Element("erro");
					XMLUtils.addContentElement(erro, "msg", rastreamento.erro.getMsgErro());
					objetoElem.addContent(erro);
				}
				objetosElem.addContent(objetoElem);
			}
			
			return objetosElem;
		}

		/**
		 * Formats the event timestamp as dd/MM/yyyy HH:mm:ss, or returns "" when the event has no
		 * date.
		 */
		private String buildData(EventoRastreamento evento) {
			SimpleDateFormat sdFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			String data = evento.getData() != null? 
					sdFormat.format(evento.getData()) 
					: "";
			return data;
		}
		
		/**
		 * ex: 
		 * SÃO PAULO/SP
		 * LOGÍSTICA REVERSA/SP
		 * @param evento
		 * @return
		 */
		private String buildLocal(EventoRastreamento evento) {
			// Joins local, city and state; a space goes before the city and a slash before the
			// state only when text is already there, so "AGENCIA", "X" and "SP" give "AGENCIA
			// X/SP".
			StringBuffer local = new StringBuffer();
			if(StringUtils.getNullAsEmpty(evento.getLocal()) != null) {
				local.append(evento.getLocal());
			}
			if(StringUtils.getNullAsEmpty(evento.getCidade()) != null) {
				if(local.length() > 0) {
					local.append(" ");
				}
				local.append(evento.getCidade());
			}
			if(StringUtils.getNullAsEmpty(evento.getUf()) != null) {
				if(local.length() > 0) {
					local.append("/");
				}
				local.append(evento.getUf());
			}
			return local.toString();
		}
	}
	
	/**
	 * One tracked item. Its fields are set directly by the tracking parser, and eventos starts as
	 * an empty ArrayList that the parser fills.
	 */
	public static class ObjetoRastreamento {
		private String numero;
		private String sigla;
		private String nome;
		private String categoria;
		private Collection<EventoRastreamento> eventos;
		private MsgErroECT erro;
		
		
		public ObjetoRastreamento() {
			this.eventos = new ArrayList<EventoRastreamento>();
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
	 * One tracking event; data is null when the reply had no date, and detalhe is null when there
	 * is neither a detalhe node nor any destino.
	 */
	public static class EventoRastreamento {
		private String tipo;
		private String status;
		private Timestamp data;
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
	 * Endpoint, SOAPAction header value and envelope template text for one SOAP call, filled by
	 * getSoapRequest.
	 */
	private static class SoapRequest {
		String uri;
		String content;
		String action;
	}
	
}
