package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ProcessadorSerasa {

	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");

	private static SimpleDateFormat DDMMYY = new SimpleDateFormat("dd/MM/yy");

	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private static InformacoesConsultaRelato info;

	private FileParser fp = new FileParser();

	private static String socioTemp;
	private static boolean isSocio;
	
	private static List<Map<String, Object>> totalRecheque = new ArrayList<Map<String, Object>>();
	
	private boolean geraArquivoFormatado = true;

	private void init() {
		info = new InformacoesConsultaRelato();
		socioTemp = null;
		isSocio = false;
	}

	/**
	 * Repassando Row.value[IDENTIFICADOR] de um bloco de informacoes do relatorio sem
	 * espacos para a chamada do algoritmo correspondente Ex: FUN, SCR, MCP
	 * 
	 * 
	 * @param jdbc
	 * @param dwfEntityFacade
	 * @param retornoSerasa
	 *            retorno do serasa; o valor da primeira entrada contem os dados em uma unica String
	 * @param produtoSerasa
	 * @param cpfCnpj
	 * @param codParc
	 * @param codPap
	 * @return
	 * @throws Exception
	 */
	public BigDecimal processar(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, Map<String, String> retornoSerasa, String produtoSerasa, String cpfCnpj, BigDecimal codParc, BigDecimal codPap)
			throws Exception {
		LayoutSerasaParser.registryAll(fp, produtoSerasa);

		BigDecimal nuConsulta = null;
		// info, socioTemp and isSocio are static and shared by every instance, so they are reset
		// before each run.
		init();
		boolean salvarArquivo = MGECoreParameter.getParameterAsBoolean("mge.salvar.arquivo.serasa");
		try {
			String source = null;

			// Only the first entry's value is read; with an empty map nothing is parsed, but
			// salvarRegistros still runs.
			if (retornoSerasa.entrySet().iterator().hasNext()) {
				source = retornoSerasa.entrySet().iterator().next().getValue();
			}

			if (source != null) {
				String[] linhas = LayoutSerasaParser.quebraLinhas(source, produtoSerasa);
				String repositorio = "";
				String fileName = "";
				
				if (salvarArquivo) {
					gravarArquivo(source, true);
					
					if(geraArquivoFormatado ) {
						SimpleDateFormat formatoData = new SimpleDateFormat("ddMMyyyy_HHmm");
						repositorio = MGECoreParameter.getParameterAsString("mge.repositorio.arq.serasa");
						fileName = "StringRetornoFormatado" + formatoData.format(Calendar.getInstance().getTime()) + ".txt";
					}
				}
				
				for (String line : linhas) {
					processaLinha(line);
					
					// Both names stay empty unless mge.salvar.arquivo.serasa is on, so lines are
					// appended only then.
					if(geraArquivoFormatado && StringUtils.isNotEmpty(repositorio) && StringUtils.isNotEmpty(fileName) ) {
						FileUtils.writeStringToFile(new File(repositorio,fileName), line+"\r\n", "UTF-8", true);
					}
				}

				// Runs after every line is parsed and the files are written, so a rejected return
				// is still saved to disk; the exception then skips salvarRegistros.
				trataAvisoRetornado(source);
			}

			nuConsulta = salvarRegistros(jdbc, retornoSerasa, dwfEntityFacade, info, cpfCnpj, codParc, codPap);

		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02092", new Exception("Erro ao processar arquivo.", e));
		}

		return nuConsulta;
	}

	private void trataAvisoRetornado(String source) throws Exception {
		String msg = source;
		try {
			// Expects "IP20" at offset 8 and anything but "RTOK" at offset 12; a source shorter
			// than 8 characters throws here and is reported as CORE_E02093 with the whole text.
			if (source.substring(8).startsWith("IP20") && !source.substring(12).startsWith("RTOK")) {
				// Sources of 79 characters or fewer are reported whole.
				if (msg.length() > 79) {
					msg = msg.substring(12, 79);
				}
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05759", new IllegalStateException(msg.trim()));
			}
		} catch (IllegalStateException ie) {
			throw ie;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02093", new Exception(source.trim()));
		}

	}

	// Calls the extract<IDENTIFICADOR> method of InformacoesConsultaRelato for the parsed line, if one exists.
	private void processaLinha(String line) throws Exception, IllegalAccessException, InvocationTargetException {
		Row r = fp.parse(line);
		Class[] param = new Class[1];
		param[0] = Row.class;
		if (r != null) {
			Method method = null;
			try {
				// "FUN " becomes extractFUN; only methods declared in InformacoesConsultaRelato
				// are found.
				method = InformacoesConsultaRelato.class.getDeclaredMethod("extract" + StringUtils.trim(r.getFieldValue("IDENTIFICADOR")), param);
			} catch (NoSuchMethodException e) {
				// ignore
			}
			if (method != null) {
				method.invoke(info, new Object[] { r });
			}
		}
	}
}
