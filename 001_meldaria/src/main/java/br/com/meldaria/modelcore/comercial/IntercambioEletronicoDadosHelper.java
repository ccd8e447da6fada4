/*
 * Generates outgoing EDI files for a layout and returns them as bytes or sends them by e-mail. The
 * layout's formatter record decides the mode. With a batch query (CONSULTASQLLOTE), that query
 * runs once and each row yields one file, which GeracaoEDIHelper builds from that row's columns;
 * the files are then zipped together. Without one, a single file is generated and e-mailed by the
 * helper. In both modes, parameters are grouped by query code, and code -1 is kept for the batch
 * query and its row values.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.util.ArquivoVazioException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class IntercambioEletronicoDadosHelper {

	/**
	 * Passes a null SMTP account to the full overload.
	 */
	public ArquivoRemessaInfo gerarArquivoRemessa(Collection<Parametro> params, BigDecimal codLayout, String strEmails)
			throws Exception {
		return gerarArquivoRemessa(params, codLayout, strEmails, null);
	}

	/**
	 * The result carries either the file name and bytes, or only the e-mail flag. The finally
	 * block closes the result set, statement, session and JDBC connection in both modes.
	 */
	public ArquivoRemessaInfo gerarArquivoRemessa(Collection<Parametro> params, BigDecimal codLayout, String strEmails,
			BigDecimal contaSMTP) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		ArquivoRemessaInfo arquivoRemessaInfo = null;

		try {
			hnd = JapeSession.open();
			// Montagem dos parâmetros por código de query
			Map<BigDecimal, List<Object>> parametros = new HashMap<BigDecimal, List<Object>>();
			// Montagem dos parâmetros por código de query e nome
			Map<BigDecimal, Map<String, Object>> parametrosPorNome = new HashMap<BigDecimal, Map<String, Object>>();

			GeracaoEDIHelper helper = new GeracaoEDIHelper();

			Map<String, byte[]> mapArquivos = null;
			// Buscando o formatador de remessa do layout.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO remessaOrigemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("FormatadorRemessa",
					new Object[] { "C", codLayout });
			// A blank CONSULTASQLLOTE becomes null here and selects the single-file branch.
			String queryGeracaoEmLote = StringUtils.getEmptyAsNull(remessaOrigemVO.asString("CONSULTASQLLOTE"));

			if (queryGeracaoEmLote != null) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				String nomeArquivoRemessa = null;
				nomeArquivoRemessa = remessaOrigemVO.asString("NOMEARQ");
				sql = new NativeSql(jdbc);
				addParametrosQuery(sql, queryGeracaoEmLote, params);
				rs = sql.executeQuery();
				// Only result-set metadata is needed, so this runs before the cursor moves. The
				// list is empty unless NOMEARQ has a bracketed variable.
				List<String> listCampos = getListaCamposQueryLote(nomeArquivoRemessa, rs);
				int sequenciaArquivo = 1;

				// This call checks for an empty result and also places the cursor on the first
				// row, so the do-while below handles that row rather than skipping it.
				if (!rs.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04036",
							new Exception("Não é possivel gerar o arquivo de remessa, a query utlizada na geração em lote não retornou resultados."));
				}

				mapArquivos = new HashMap<>();

				// Built once for all rows. Parameters with code -1 are excluded here; each row's
				// values are added under -1 by populaParametrosPorNome.
				montaParametros(params, parametros, parametrosPorNome);

				do {
					// Replaces the -1 entry on every row, so the layout queries only ever see the
					// current row's columns.
					populaParametrosPorNome(parametrosPorNome, rs);

					try {
						helper.setSequenciaArquivo(sequenciaArquivo);
						// E-mail is null here so the individual files are not sent. Sending, if
						// requested, happens once for the zip.
						File arquivoGerado = helper.gerarArquivo(codLayout, null, parametros, parametrosPorNome);
						File arqRemessa = new File(arquivoGerado.getParent(),
								montaNomeArquivo(helper.getNomeArquivo(), rs, sequenciaArquivo, listCampos));
						// Removes any file already holding the target name before the generated
						// file is renamed onto it.
						if (arqRemessa.isFile())
							arqRemessa.delete();
						arquivoGerado.renameTo(arqRemessa);
						// Entries are keyed by file name, so two rows that produce the same name
						// leave only the later file's bytes.
						mapArquivos.put(arqRemessa.getName(), FileUtils.readFileToByteArray(arqRemessa));
						sequenciaArquivo++;
					} catch (ArquivoVazioException e) {

					}

				} while (rs.next());

				// Runs only after every row is processed, passing the e-mail addresses and SMTP
				// account that were withheld per file.
				arquivoRemessaInfo = geraArquivoZipado(helper, mapArquivos, remessaOrigemVO, strEmails, contaSMTP);
			} else {
				montaParametros(params, parametros, parametrosPorNome);
				// In this mode the helper receives the addresses and SMTP account directly and
				// reports through getEmailEnviado whether it sent.
				File arquivoGerado = helper.gerarArquivo(codLayout, strEmails, parametros, parametrosPorNome, contaSMTP);
				arquivoRemessaInfo = new ArquivoRemessaInfo();

				byte[] arquivoBytes = new byte[(int) arquivoGerado.length()];
				FileInputStream fileInputStream = new FileInputStream(arquivoGerado);
				fileInputStream.read(arquivoBytes);
				fileInputStream.close();

				arquivoRemessaInfo.setEnviadoEmail(helper.getEmailEnviado());
				arquivoRemessaInfo.setBytes(arquivoBytes);
				arquivoRemessaInfo.setNome(helper.getNomeArquivo());
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

		return arquivoRemessaInfo;
	}

	/**
	 * Binds only parameters with code -1. It rewrites the query into the statement buffer,
	 * replacing each placeholder with "?" and adding one bound value per placeholder in
	 * left-to-right order.
	 */
	private void addParametrosQuery(NativeSql sql, String query, Collection<Parametro> parametros) throws Exception {
		List<Timestamp> parametrosDatas = new ArrayList<>();
		Map<String, Object> parametrosQuery = new HashMap<>();
		if (parametros != null) {
			for (Parametro param : parametros) {
				if (param.getCodigo().equals(BigDecimalUtil.valueOf(-1L))) {
					parametrosQuery.put(param.getNome(), param.getValor());
				}
			}
		}
		// Parâmetros podem ser '?', datas (__DATn) ou parâmetros nomeados ([NOME]).
		Pattern paramPattern = Pattern.compile("\\?|__DAT(\\d+)|\\[([^]]+)\\]");
		Matcher paramMatcher = paramPattern.matcher(query);
		while (paramMatcher.find()) {
			Object paramValue = null;
			if (StringUtils.isNotEmpty(paramMatcher.group(1))) {
				// Parametro de data (__DATn), podendo ser null.
				Integer dataIndex = Integer.valueOf(paramMatcher.group(1));
				// n is 1-based and counts Timestamp values from named parameters that appear
				// earlier in the query. A reference beyond those collected so far throws
				// IndexOutOfBoundsException.
				paramValue = parametrosDatas.get(dataIndex.intValue() - 1);
			} else if (StringUtils.isNotEmpty(paramMatcher.group(2))) {
				// Parâmetro nomeado.
				String paramName = paramMatcher.group(2);
				paramValue = parametrosQuery.get(paramName);
				if (paramValue instanceof Timestamp) {
					parametrosDatas.add((Timestamp) paramValue);
				}
			}
			// A bare "?" matches neither group, so it binds null.
			sql.addParameter(paramValue);

			// Copies the text since the previous match, plus "?", into the buffer. appendTail
			// below then adds the text after the last match.
			paramMatcher.appendReplacement(sql.getSqlBuf(), "?");
		}

		paramMatcher.appendTail(sql.getSqlBuf());
	}

    /**
     * Returns every column name only when the file name contains at least one [WORD] variable.
     * Otherwise the list is empty, and montaNomeArquivo can then substitute only SEQ_ARQ.
     */
    private List<String> getListaCamposQueryLote(String nomeArquivo, ResultSet rs) throws Exception {

		Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
		ResultSetMetaData rsMetaData = rs.getMetaData();
		Matcher matcher = entreColchetesPattern.matcher(nomeArquivo);
		List<String> listCampos = new ArrayList<>();

		if (matcher.find()) {
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				listCampos.add(rsMetaData.getColumnName(i));
			}
		}

		return listCampos;
	}

	/**
	 * Groups the non-batch parameters by query code. The list keeps their positional order; the
	 * map is keyed by name, so a repeated name in one code keeps both values in the list but only
	 * the last in the map.
	 */
	private void montaParametros(Collection<Parametro> parameters, Map<BigDecimal, List<Object>> parametros,
			Map<BigDecimal, Map<String, Object>> parametrosPorNome) throws Exception {
		// Preparando parâmetros para a execução das queries.
		if (parameters != null) {
			for (Parametro param : parameters) {
				BigDecimal codigo = param.getCodigo();
				// Parâmetros da query de lote (código -1) não entram nas queries do layout.
				if (!codigo.equals(BigDecimalUtil.valueOf(-1L))) {
					List<Object> params = parametros.get(codigo);
					if (params == null) {
						params = new ArrayList<>();
						parametros.put(codigo, params);
					}

					Object paramValue = param.getValor();
					String nome = param.getNome();

					params.add(paramValue);

					Map<String, Object> paramsPorNome = parametrosPorNome.get(codigo);
					if (paramsPorNome == null) {
						paramsPorNome = new HashMap<>();
						parametrosPorNome.put(codigo, paramsPorNome);
					}
					paramsPorNome.put(nome, paramValue);
				}
			}
		}
	}

	private void populaParametrosPorNome(Map<BigDecimal, Map<String, Object>> parametrosPorNome, ResultSet rs)
			throws Exception {
		ResultSetMetaData rsmd = rs.getMetaData();
		Map<String, Object> values = new HashMap<String, Object>();
		// A new map is stored under -1 on every call, replacing the previous row's values.
		parametrosPorNome.put(BigDecimal.valueOf(-1L), values);
		for (int c = 1; c <= rsmd.getColumnCount(); c++) {
			String name = rsmd.getColumnName(c);
			int type = rsmd.getColumnType(c);
			// The cases are java.sql.Types codes. Character types are read as String, numeric
			// types as BigDecimal, and DATE and TIMESTAMP as Timestamp; anything else goes through
			// getObject.
			switch (type) {
			case -15:
			case -9:
			case 1:
			case 12:
				values.put(name, rs.getString(c));
				break;
			case -6:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				values.put(name, rs.getBigDecimal(c));
				break;
			case 91:
			case 93:
				values.put(name, rs.getTimestamp(c));
				break;
			default:
				values.put(name, rs.getObject(c));
				break;
			}
		}
	}

	/**
	 * Metodo para montar o nome do arquivo.
	 * 
	 * @param nomeArquivo      nome do arquivo vindo do formatador
	 * @param rs               ResultSet da query de lote, posicionado na linha atual
	 * @param sequenciaArquivo numero sequencial do arquivo gerado
	 * @param camposQuery      nomes das colunas retornadas pela query de lote
	 * @return nome do arquivo com as variaveis substituidas
	 * @throws Exception
	 */
	private String montaNomeArquivo(String nomeArquivo, ResultSet rs, int sequenciaArquivo, List<String> camposQuery)
			throws Exception {
		// Substituindo as variaveis entre colchetes do nome
		Pattern entreColchetesPattern = Pattern.compile("\\[(\\w+)\\]");
		// The matcher scans the original name while nomeArquivo is reassigned. Example:
		// "REM_[CODPARC]_[SEQ_ARQ].TXT" with CODPARC 15 and sequence 2 gives "REM_15_2.TXT". A
		// variable that is neither SEQ_ARQ nor a column stays as written.
		Matcher matcher = entreColchetesPattern.matcher(nomeArquivo);
		if (matcher.find()) {
			do {
				String variavel = matcher.group(); // [TIPJUP]
				String coluna = matcher.group(1);  // TIPJUP
				if ("SEQ_ARQ".equals(coluna)) {
					nomeArquivo = StringUtils.replaceString(nomeArquivo, variavel, String.valueOf(sequenciaArquivo));
				} else if (camposQuery.contains(coluna)) {
					nomeArquivo = StringUtils.replaceString(nomeArquivo, variavel, String.valueOf(rs.getObject(coluna)));
				}
			} while (matcher.find());
		}
		// Strips every single and double quote from the final name.
		return nomeArquivo.replaceAll("'|\"", "");
	}

	/**
	 * Metodo zipar o conteudo do mapa
	 */
	private ArquivoRemessaInfo geraArquivoZipado(GeracaoEDIHelper helper, Map<String, byte[]> map,
			DynamicVO remessaOrigemVO, String strEmails, BigDecimal contaSMTP) throws Exception {

		// The temporary zip is created in FileUtil's temp directory, removed when the JVM exits,
		// and passed as the e-mail attachment.
		File arquivo = File.createTempFile("\\remessa", ".zip", FileUtil.getTempFileDir());
		arquivo.deleteOnExit();
		byte[] arquivoBytes = ZipUtils.zip(map);
		FileInputStream fileInputStream = new FileInputStream(arquivo);
		fileInputStream.read(arquivoBytes);
		fileInputStream.close();

		ArquivoRemessaInfo arquivoRemessaInfo = new ArquivoRemessaInfo();
		// When addresses are given, the zip is sent and the returned info has only the sent flag.
		// Otherwise the bytes come back under the fixed name "remessa.zip".
		if (StringUtils.getEmptyAsNull(strEmails) != null) {
			helper.enviarArquivoPorEmail(strEmails, arquivo, remessaOrigemVO, arquivoBytes, contaSMTP);
			arquivoRemessaInfo.setEnviadoEmail(true);
		} else {
			arquivoRemessaInfo.setBytes(arquivoBytes);
			arquivoRemessaInfo.setNome("remessa.zip");
		}

		return arquivoRemessaInfo;

	}

	/**
	 * A code of -1 marks a batch-query parameter; any other code groups the parameter under that
	 * layout query.
	 */
	public static class Parametro {
		private BigDecimal codigo;
		private String nome;
		private Object valor;

		public BigDecimal getCodigo() {
			return codigo;
		}

		public void setCodigo(BigDecimal codigo) {
			this.codigo = codigo;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public Object getValor() {
			return valor;
		}

		public void setValor(Object valor) {
			this.valor = valor;
		}
	}

	public static class ArquivoRemessaInfo {

		private String nome;
		private byte[] bytes;
		private boolean enviadoEmail;

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public void setBytes(byte[] bytes) {
			this.bytes = bytes;
		}

		public boolean isEnviadoEmail() {
			return enviadoEmail;
		}

		public void setEnviadoEmail(boolean enviadoEmail) {
			this.enviadoEmail = enviadoEmail;
		}

	}

}
