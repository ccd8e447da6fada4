/*
 * Imports semicolon-separated CSV files, alone or packed in a ZIP, into database tables, and
 * serves the surrounding screen: it lists importable templates, builds template ZIPs (a CSV header
 * plus an HTML guide), validates uploaded names and header columns against the data dictionary,
 * starts or reports the background import, and exports the import log as a CSV. Templates come
 * from bundled JSON resources (Tabelas, Entidades, SequenciaImportacao) and from other dictionary
 * tables found by SQL. Each row is mapped to a DynamicVO, and external IDs are resolved to codes.
 * The row is then inserted or updated either through the entity facade inside a transaction or
 * through native SQL. Counters, flags and the log key codlil are static fields shared by every
 * call. validaNomeArquivo must run before an import because it resets that state and creates the
 * log header whose key every later log row and importarArquivo reuse.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.bean.LegacyGenericoImportacaoBean;
import br.com.meldaria.modelcore.bean.LegacyGenericoImportacaoProcess;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils;
import br.com.meldaria.modelcore.model.legacygenerico.Entidade;
import br.com.meldaria.modelcore.model.legacygenerico.Pesquisa;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.model.legacygenerico.Coluna;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.CancelProcessException;
import com.meldaria.util.TimeUtils;
import java.io.FileNotFoundException;
import java.text.ParseException;
import javax.ejb.ObjectNotFoundException;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import br.com.meldaria.modelcore.model.legacygenerico.EntidadeJSON;
import br.com.meldaria.modelcore.model.legacygenerico.SequenciaImportacao;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.text.DateFormat;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import java.sql.SQLException;
import java.text.Normalizer;
import org.apache.commons.codec.binary.Base64;

/**
 * Holds no instance state of its own: every field below is static, so the request threads serving
 * the screen and the thread running the import all read and write the same counters, flags and log
 * key.
 */
public class LegacyGenericoImportacaoSPBean
				   extends BaseSPBean
				   implements SessionBean 
{
	private static final long serialVersionUID = 1L;
	
	private static final String AD_IDEXTERNO = "AD_IDEXTERNO";
	/**
	 * Rejected-line count for the whole import, summed across every CSV of a ZIP. It is raised by
	 * each failing branch of importaCSV and its persistence helpers, and also for rows skipped
	 * because the record already exists.
	 */
	private static int numLinhasErro = 0;
	/**
	 * Total records seen. Each importaCSV call adds the last record number it reached in its
	 * finally block, so a CSV aborted midway adds only the rows it got to.
	 */
	private static int qtdRegistros = 0;
	/**
	 * Snapshot of qtdRegistros taken after the previous CSV of a ZIP; verificaCsvVazioNoZip
	 * subtracts it to get the count for one CSV.
	 */
	private static int qtdRegistrosIteracaoAnterior = 0;
	/**
	 * Snapshot of numLinhasErro after the previous CSV, used the same way to get one CSV's
	 * rejected lines.
	 */
	private static int qtdLinhasErroIteracaoAnterior = 0;
	/**
	 * Set when a CSV, or the whole import, ended with no records and no errors. It makes the log
	 * event ERRO and changes the final message.
	 */
	private static Boolean isErroCsvVazio = false;
	/**
	 * Set by file-level failures: missing header columns, a missing table instance, a missing file
	 * or an unexpected exception. It forces the log event to ERRO.
	 */
	private static Boolean isErro = false;
	/**
	 * Set when the user cancels. resultadoImportacao checks it before every other case.
	 */
	private static Boolean isCanceled = false;
	/**
	 * Becomes false when a line fails while isLogFinal is false. The ZIP loops stop at the next
	 * CSV when it is false.
	 */
	private static Boolean resultado = true;
	/**
	 * Side channel from addIdExternoValidacao back to enriqueceMapsValidacao. It is true when a
	 * header has no missing columns but the table itself lacks AD_IDEXTERNO in the dictionary.
	 */
	private static Boolean msgIdExterno = false;
	/**
	 * Outcome of the last column validation, returned to the client as the validaColunas
	 * attribute.
	 */
	private static Boolean validaColunas = true;
	/**
	 * True while the current table is Produtos, so each row picks the Servico or Produto instance
	 * from its USOPROD value.
	 */
	private static Boolean verServico = false;
	/**
	 * Base name for the log download, set by geraLogCSV from the logged file name, e.g.
	 * TABELA_PARCEIROS.
	 */
	private static String nomeArquivoImportado = "";
	/**
	 * Event time of the logged import, set by geraLogCSV and formatted into the log ZIP name.
	 */
	private static Date dataArquivoImportado;
	/**
	 * Primary key of the LogImportacaoLegacy header row created by gravaLog. Every detail row and
	 * the final atualizaLog point to it, so it must be set before any of them run.
	 */
	private static BigDecimal codlil;
	/**
	 * Progress text that grows line by line during an import and is published whole on each
	 * change. inicializarVariaveisGlobais empties it.
	 */
	private static StringBuilder msgProgresso = new StringBuilder();
	/**
	 * Names of the non-JSON tables offered to the user, filled by buscarDemaisTabelas. Entries
	 * persist across requests, and validaNomeArquivo and dividirOrdenacao accept a non-JSON table
	 * only if its upper-case name is here.
	 */
	private static List<String> demaisTabelas = new ArrayList<>();

    public void getListaEntidades(ServiceContext ctx) throws MGEModelException, Exception 
    {
		// Expects a JSON body with a "filtro" string. The value is lower-cased once here, and
		// every match below is a case-insensitive substring test against it.
		JsonObject requestBody = ctx.getJsonRequestBody();
		String filtro = (JsonUtils.getString(requestBody, "filtro")).toLowerCase();
		List<Pesquisa> tabelasResult = new ArrayList<>();
        List<Pesquisa> entidadesResult = new ArrayList<>();
        List<Pesquisa> demaisTabelasResult = new ArrayList<>();
		// Entities come from Entidades.json, each one carrying the Tabela objects of its member
		// tables.
		List<Entidade> entidades = buscarEntidades();

		for (Entidade entidade : entidades)
		{
			// An entity matches when its name contains the filter text, e.g. filter "parc" matches
			// "Parceiros".
			if(entidade.getNome().toLowerCase().contains(filtro))
			{
				// The template id is built from the entity key, e.g. key "Parceiros" gives
				// "ENTIDADE_PARCEIROS.zip". downloadTemplate later relies on this "ENTIDADE_"
				// prefix to choose its branch.
				entidadesResult.add(new Pesquisa(entidade.getNome(), "Entidade", "Entidade de " + entidade.getNome().toLowerCase(), createNameZIPTemplate(entidade.getChave(), true), "Sim"));
			}
		}

		// Every entry of Tabelas.json is a candidate; only its description is matched against the
		// filter.
		List<Tabela> tabelas = buscarListaTabelasJSON();
		
		for(Tabela tabela : tabelas)
		{
			// contemElemento compares descriptions case-insensitively, so when several JSON
			// entries share a description only the first one is listed.
			if(tabela.getDescricao().toLowerCase().contains(filtro) && !contemElemento(tabelasResult, tabela.getDescricao())) {
				// The template id comes from the CSV name. For "parceiros.csv", upper-casing gives
				// "PARCEIROS.CSV", and stripping ".CSV" and adding the prefix gives
				// "TABELA_PARCEIROS.zip". Its "TABELA_" prefix routes downloadTemplate to the
				// single-table branch.
				tabelasResult.add(new Pesquisa(tabela.getDescricao(), "Tabela", "Tabela de " + tabela.getDescricao().toLowerCase(), createNameZIPTemplate(tabela.getCsv(), false), "Sim"));
			}
		}

		// Besides returning the dictionary tables, this call records their names in demaisTabelas.
		// Upload validation of non-JSON CSV names depends on that list, so a listing must happen
		// first.
		demaisTabelasResult = buscarDemaisTabelas(filtro);
		// Results are ordered JSON tables first, then entities, then the other dictionary tables.
		List<Pesquisa> resultList = new ArrayList<>();
		resultList.addAll(tabelasResult);
		resultList.addAll(entidadesResult);
		resultList.addAll(demaisTabelasResult);


     	// Gson turns each Pesquisa into a JSON object. HTML escaping is disabled so accented text
     	// and quotes stay literal in the response.
     	JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(resultList).getAsJsonArray();
        JsonObject result = new JsonObject();
        result.add("listaPesquisa", resultArray);
        
        ctx.setJsonResponse(result);
    }

	public void downloadTemplate(ServiceContext ctx) throws Exception
	{
		// The request carries the selected "pesquisa" row, with the fields produced by
		// getListaEntidades, plus an "obrigatorio" flag. The flag picks a template with only the
		// essential columns instead of all of them.
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject pesquisa = JsonUtils.getJsonObject(requestBody, "pesquisa");
		String padraoLegacy = JsonUtils.getString(pesquisa, "padraoLegacy");
		String template = JsonUtils.getString(pesquisa, "template");
		String nome = JsonUtils.getString(pesquisa, "nome");
		String detalhe = JsonUtils.getString(pesquisa, "detalhe");
		Boolean isObrigatorios = JsonUtils.getBoolean(requestBody, "obrigatorio");
		Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();
		
		// Any value other than "Sim" marks a dictionary table outside the JSON catalog. Its
		// template is the full column list of the physical table named in "nome".
		if(!"Sim".equalsIgnoreCase(padraoLegacy))
		{
			// A bare Tabela with only name and description is enough for montaHtml, because the
			// non-Legacy query filters by table name alone.
			Tabela tabela = new Tabela();
			tabela.setNome(nome);
			tabela.setDescricao(detalhe);
			// The CSV entry is named after the physical table, e.g. "TGFVEI.csv", which is the
			// name validaNomeArquivo later accepts through demaisTabelas.
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nome + ".csv"), geraCSVDemaisTabelas(nome, padraoLegacy)));
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtml(tabela, isObrigatorios, padraoLegacy)));
		}
		else if(template.startsWith("TABELA_"))
		{
			// Here "nome" is the table name or description from the listing. buscarTabelaJSON
			// matches either, because the value has no ".csv" suffix.
			Tabela tabela = buscarTabelaJSON(nome);
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(tabela.getCsv()), geraCSV(tabela, isObrigatorios, padraoLegacy)));
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtml(tabela, isObrigatorios, padraoLegacy)));
		}
		else
		{
			// Strips "ENTIDADE_" from the id and compares the rest with each entity's generated
			// ZIP name to find its tables.
			List<Tabela> tabelasDaEntidade = getListTabelaToJson(template);
			if(tabelasDaEntidade != null && !tabelasDaEntidade.isEmpty())
			{
				// Each table of the entity gets its own CSV, named with the table's catalog CSV
				// name.
				for(Tabela tabela : tabelasDaEntidade)
				{
					entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(tabela.getCsv()), geraCSV(tabela, isObrigatorios, padraoLegacy)));
				}
			}
			// A single guide covers all tables of the entity, one section per table.
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtmlEntidades(tabelasDaEntidade, isObrigatorios, padraoLegacy)));
		}

		// Cria o ZIP
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Entries go into an in-memory ZIP. Each entry is opened, written in full and closed
		// before the next one starts.
		ZipOutputStream zipOut = new ZipOutputStream(output);
		for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) 
		{
			zipOut.putNextEntry(zipEntryInfo.zipEntry);
			zipOut.write(zipEntryInfo.content);
			zipOut.closeEntry();
		}
		// Closing writes the ZIP central directory; toByteArray must come after it or the archive
		// would be truncated.
		zipOut.close();

		// The download name is the template id normalised to upper case with one ".zip", e.g.
		// "TABELA_PARCEIROS.zip" or "TGFVEI.zip".
		SessionFile sessionFile = SessionFile.createSessionFile(template.replace(".zip", "").toUpperCase() + ".zip", "application/zip", output.toByteArray());
		// The ZIP bytes stay in the HTTP session under a unique key. The response only returns
		// that key, and the client fetches the file with it.
		String sessionKey = "templateImp-" + UIDGenerator.getNextID();
		ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

		Element templateElement = new Element("template");
		XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
		ctx.getBodyElement().addContent(templateElement);
	}

	public void downloadLog(ServiceContext ctx) throws Exception 
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		// Expects the log key in "codlil", the primary key of a LogImportacaoLegacy row.
		BigDecimal codLog = JsonUtils.getBigDecimal(requestBody, "codlil");
		// geraLogCSV must run before the name is built: it sets nomeArquivoImportado and
		// dataArquivoImportado from the log rows it reads.
		byte[] conteudo = geraLogCSV(codLog);
		String arquivo = nomeArquivoImportado;
		// The user name is upper-cased with spaces replaced by underscores so it can be part of
		// the file name.
		String userName = AuthenticationInfo.getCurrent().getName().toUpperCase().replace(" ", "_");
		// "nomeArquivo" is not "log", so getData uses the yyyyMMddHHmm pattern.
		String data = getData(dataArquivoImportado, "nomeArquivo");
		// The underscore separator is added only when there is a file name, so the entry is named
		// FILE_USER_DATE.csv or USER_DATE.csv.
		if (!arquivo.isEmpty()) {
			arquivo = arquivo + "_";
		}

		Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();
		entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(arquivo + userName + "_" + data + ".csv"), conteudo));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Entry names are written as UTF-8, so accented user names keep their characters inside
		// the archive.
		ZipOutputStream zipOut = new ZipOutputStream(output, StandardCharsets.UTF_8);
		for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) 
		{
			zipOut.putNextEntry(zipEntryInfo.zipEntry);
			zipOut.write(zipEntryInfo.content);
			zipOut.closeEntry();
		}
		zipOut.close();

		// The ZIP carries the same base name as the CSV inside it.
		SessionFile sessionFile = SessionFile.createSessionFile(arquivo + userName + "_" + data + ".zip", "application/zip", output.toByteArray());
		String sessionKey = "logImp-" + UIDGenerator.getNextID();
		ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

		Element templateElement = new Element("log");
		XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
		ctx.getBodyElement().addContent(templateElement);
	}

	public void salvarArquivo(ServiceContext ctx) throws MGEModelException 
	{
		try 
		{
			// "chave" is the session attribute under which the upload layer stored the multipart
			// FileItem.
			String chave = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "chave");
			FileItem csvFile = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chave);
			if (csvFile == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00161", new IllegalArgumentException("Arquivo " + chave + "não existe na sessão do usuário."));

			// Copies the upload into the repository's "Importacao" folder under its base name.
			File file = getOnRepoCsvFolder(csvFile);
			// Removes the FileItem's temporary storage once the copy has been taken.
			csvFile.delete();

			Element arquivo = new Element("arquivo");
			// Only the stored base name is returned; verificarExistenciaArquivo and the client
			// refer to the file by it.
			arquivo.setText(file.getName());
			ctx.getBodyElement().addContent(arquivo);
		} 
		catch (Exception e) 
		{
			MGEModelException.throwMe(e);
		}
	}

	public void verificarExistenciaArquivo(ServiceContext ctx) throws MGEModelException, IOException 
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		// Only the base name of "fileName" is used, resolved inside the repository "Importacao"
		// folder.
		String fileName = JsonUtils.getString(requestBody, "fileName");
		boolean hasArquivo = getFileFolder(fileName).exists();

		Element status = new Element("arqExiste");
		// "S" when a file of that name already exists there, otherwise "N".
		status.setText(hasArquivo ? "S" : "N");
		ctx.getBodyElement().addContent(status);
	}

	public void validaNomeArquivo(ServiceContext ctx) throws Exception
	{
		// A non-empty id means an import of this screen is already running. In that case no state
		// is reset and no log is created, so the running import's counters and codlil stay intact.
		String runningId = this.verificaProgresso();
		// validaNome starts true and only a CSV with an unknown name sets it false. validaArquivo
		// starts false and only a ZIP holding a CSV, or a running import, sets it true.
		Boolean validaNome = true;
		Boolean validaArquivo = false;
		Boolean validaTabelasBloqueadas = false;
		if (StringUtils.isEmpty(runningId)) 
		{
			// Clears the counters and flags of any earlier import before a new log header is
			// created.
			inicializarVariaveisGlobais();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String chaveArquivo = JsonUtils.getString(requestBody, "chaveArquivo");
			String fileName = JsonUtils.getString(requestBody, "fileName");
			// The upload is read from the HTTP session under the key the client sends.
			FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);
			if (fileItem == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));
			
			// Creates the log header and stores its key in codlil. Every gravaDetalheLog call
			// below and during the import needs it.
			gravaLog(fileName);
			//se for Zip
			if(!fileName.endsWith(".csv"))
			{
				// A ZIP is unpacked into the same repository folder converteZipParaMap uses later.
				String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
				File destDir = new File(destPath);
				byte[] buffer = new byte[1024];
				// Entries are read in archive order. The loop stops at the first CSV, so entries
				// after it are not extracted here.
				ZipInputStream zis = new ZipInputStream(fileItem.getInputStream());
				ZipEntry zipEntry = zis.getNextEntry();
				while (zipEntry != null) 
				{
					// newFile throws when an entry would land outside the destination folder, e.g.
					// a name starting with "../".
					File newFile = newFile(destDir, zipEntry);
					if (zipEntry.isDirectory()) 
					{
						// A directory entry only needs the folder to exist; mkdirs is attempted
						// only when it is missing.
						if (!newFile.isDirectory() && !newFile.mkdirs()) 
						{
							throw new IOException("Falha ao criar diretório " + newFile);
						}
					} 
					else 
					{
						// Some archives list a file without a separate entry for its folder, so
						// the parent is created on demand.
						File parent = newFile.getParentFile();
						if (!parent.isDirectory() && !parent.mkdirs()) 
						{
							throw new IOException("Falha ao criar diretório " + parent);
						}

						// write file content
						FileOutputStream fos = new FileOutputStream(newFile);
						// zis.read returns bytes of the current entry only and reports the end of
						// that entry, so this loop copies exactly one file.
						int len;
						while ((len = zis.read(buffer)) > 0) 
						{
							fos.write(buffer, 0, len);
						}
						fos.close();
					}
					// Finding one CSV is enough to accept the ZIP. Its name and columns are
					// checked later by validaColunasArquivo.
					if(newFile.getName().endsWith(".csv"))
					{
						validaArquivo = true;
						break;
					}
					zipEntry = zis.getNextEntry();
				}
				zis.closeEntry();
				zis.close();
				// A ZIP with no CSV at all is logged as INFO, and validaArquivo stays false for
				// the client.
				if(!validaArquivo)
				{
					gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo ZIP selecionado não possui nenhum arquivo CSV esperado.");
				}
			}
			else
			{
				// For a single CSV, the catalog is searched by CSV file name, e.g.
				// "parceiros.csv".
				Tabela tabelaDeImportacao = buscarTabelaJSON(fileName);
				// Blocked tables are checked first, by the name without ".csv", e.g. "tgfvei.csv"
				// is checked as "tgfvei" case-insensitively.
				if(validaTabelasBloqueadas(fileName.replace(".csv", "")))
				{
					gravaDetalheLog(codlil, null, null, null, "INFO", "Importação não permitida para a tabela "+ fileName.replace(".csv", "").toUpperCase());
					validaTabelasBloqueadas = true;
				}
				else if (tabelaDeImportacao == null && !demaisTabelas.contains(fileName.replace(".csv", "").toUpperCase()))
				{
					gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo: '"+fileName+"' está com a nomenclatura incorreta.");
					validaNome = false;
				}
			}
		} 
		else 
		{
			// With an import running, the client is told the file is valid so it can move on to
			// following the existing progress.
			validaArquivo = true;
		}

		// The three flags go back as attributes of one "validador" element.
		Element validadorElement = new Element("validador");
		XMLUtils.setAttibuteValue(validadorElement, "validaNome", validaNome);
		XMLUtils.setAttibuteValue(validadorElement, "validaArquivo", validaArquivo);
		XMLUtils.setAttibuteValue(validadorElement, "validaTabelasBloqueadas", validaTabelasBloqueadas);
		ctx.getBodyElement().addContent(validadorElement);
	}

	public void validaColunasArquivo(ServiceContext ctx) throws Exception
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		String chaveArquivo = JsonUtils.getString(requestBody, "chaveArquivo");
		String fileName = JsonUtils.getString(requestBody, "fileName");
		// These three flags are the user's import options. Here they only feed atualizaLog when
		// the header check fails.
		Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
		Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
		Boolean isRegras = JsonUtils.getBoolean(requestBody, "regrasNegocio");
		FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);
		if (fileItem == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));

		HashMap<String, StringBuilder> mapColunasFaltantes = new HashMap<>();
		HashMap<String, Boolean> mapMsgIdExterno = new HashMap<>();
		HashMap<String, String> mapFileNames = new HashMap<>();
		// Accents are removed so names like "Preços.csv" become "Precos.csv" and match the catalog
		// CSV names.
		fileName = removeAccents(fileName);
		// Resolves the table whose dictionary columns the header is compared with, e.g.
		// "3-tgfvei.csv" resolves to "TGFVEI".
		String nomeTabela = getNomeTabelaNaValidacao(fileName);

		//se for CSV
		if(fileName.endsWith(".csv"))
		{
			// A single CSV is checked straight from the upload stream.
			enriqueceMapsValidacao(fileName, fileItem.getInputStream(), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
		}
		else //se for Zip
		{
			// A ZIP is fully extracted, keyed by lower-case file name, and every CSV in it is
			// checked.
			HashMap<String, File> mapFiles = converteZipParaMap(fileItem.getInputStream());
			for (Map.Entry<String, File> mapFile : mapFiles.entrySet()) 
			{
				// Each entry is keyed by its own resolved table name. Two CSVs for the same table
				// leave only the later one's results in the maps.
				fileName = mapFile.getKey();
				nomeTabela = getNomeTabelaNaValidacao(fileName);
				enriqueceMapsValidacao(fileName, new FileInputStream(mapFile.getValue()), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
			}
		}

		// Reset before the loop so the result reflects only this request's files.
		validaColunas = true;
		for (Map.Entry<String, StringBuilder> mapColunasFaltante : mapColunasFaltantes.entrySet()) {
			// A non-empty list means header columns were not found in the dictionary. One ERRO
			// detail row is written per table, naming the columns and the template file.
			if(mapColunasFaltante.getValue() != null && !mapColunasFaltante.getValue().toString().isEmpty())
			{
				gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A(s) coluna(s) \"" + mapColunasFaltante.getValue().toString() + "\" presente(s) no template \"" + mapFileNames.get(mapColunasFaltante.getKey()) + "\" não existe(m) na tabela \"" + mapColunasFaltante.getKey() + "\". Favor conferir o arquivo.");
				validaColunas = false;
			}
			else if(mapMsgIdExterno.get(mapColunasFaltante.getKey()))
			{
				gravaDetalheLog(codlil, mapFileNames.get(mapColunasFaltante.getKey()), null, null, "ERRO", "A coluna \"AD_IDEXTERNO\" não existe na tabela " + mapColunasFaltante.getKey() + ". Verifique a existência da coluna no dicionário de dados e submeta o template a uma nova importação.");
				validaColunas = false;
			}
		}
		if(!validaColunas)
		{
			// Marks the import as failed so atualizaLog records EVENTO ERRO.
			isErro = true;
			// Closes the log record with zero totals, because no row will be imported after a
			// failed column check.
			atualizaLog(codlil, "0s", 0, 0, 0, isAtualizar, isLogFinal, isRegras);
		}

		ctx.getBodyElement().setAttribute("validaColunas", validaColunas.toString());
	}

	public void iniciarProgresso(ServiceContext ctx) throws Exception
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		String chaveArquivo = JsonUtils.getString(requestBody, "chaveArquivo");
		String fileName = JsonUtils.getString(requestBody, "fileName");
		Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
		Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
		Boolean isRegras = JsonUtils.getBoolean(requestBody, "regrasNegocio");
		// A request without "chaveArquivo" only asks for the status of a running import, so no
		// upload is looked up.
		FileItem fileItem = (chaveArquivo != null ? (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo) : null);
		// Only a request that names a file must have its upload present in the session.
		if (fileItem == null && fileName != null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));

		// The authenticated request user becomes the owner of the import, stored in the bean.
		BigDecimal codUsuario = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		String runningId = verificaProgresso();
		LegacyGenericoImportacaoBean bean = null;

		// Either builds a new descriptor from the request, or, when an import is already running,
		// reports the running one.
		if (StringUtils.isEmpty(runningId)) 
		{
			String nomeUsu = ((AuthenticationInfo) ctx.getAutentication()).getName();
			// The bean carries the file, options, upload and user for the background job.
			bean = LegacyGenericoImportacaoBean.buildOf(fileName, isLogFinal, isAtualizar, isRegras, fileItem, codUsuario, nomeUsu);
			// A process is registered only when a file name was given. The registration uses
			// screen key "LegacyGenerico", the key verificaProgresso searches for.
			if(fileName != null && !fileName.isEmpty())
			{
				BackgroundProcess.getInstance().addProcess(new LegacyGenericoImportacaoProcess(bean), bean, bean.getType(), bean.getIdProc(), "LegacyGenerico");
			}
		} 
		else
		{		
			// With an import running, the response describes that import's bean instead of this
			// request's options.
			bean = LegacyGenericoImportacaoProcess.getBean();
			bean.setInProgress(true);
		}
		// The attributes give the client the process id and readable labels of the options the
		// running or new import uses.
		ctx.getBodyElement().setAttribute("idProc", bean.getIdProc());
		ctx.getBodyElement().setAttribute("inProgress", bean.getInProgress().toString());
		ctx.getBodyElement().setAttribute("fileNameInProgress", bean.getFileName());
		ctx.getBodyElement().setAttribute("nameAtualizar", bean.getIsAtualizar() ? "Atualizar registros existentes" : "Não atualizar registros existentes");
		ctx.getBodyElement().setAttribute("nameRegras", bean.getIsRegras() ? "Validar regras de negócio" : "Não validar regras de negócio");
		ctx.getBodyElement().setAttribute("nameLog", bean.getIsLogFinal() ? "Prosseguir com a importação até o fim" : "Interromper caso aconteça algum erro");
	}

	private void enriqueceMapsValidacao(String fileName, InputStream inputStream, String nomeTabela, HashMap<String, StringBuilder> mapColunasFaltantes, HashMap<String, Boolean> mapMsgIdExterno, HashMap<String, String> mapFileNames) throws Exception 
	{
		// Non-CSV ZIP entries such as folders or guides are ignored.
		if(fileName.endsWith(".csv"))
		{
			// Cleared first because comparaArquivoComDD may set it through addIdExternoValidacao,
			// and the value must belong to this file only.
			msgIdExterno = false;
			StringBuilder colunasFaltantes = comparaArquivoComDD(inputStream, nomeTabela);
			// All three maps are keyed by table name, so the column report, the AD_IDEXTERNO flag
			// and the template file name stay aligned per table.
			mapColunasFaltantes.put(nomeTabela, colunasFaltantes);
			mapMsgIdExterno.put(nomeTabela , msgIdExterno);
			mapFileNames.put(nomeTabela, fileName);
		}
	}

	private String verificaProgresso()
	{
		// Scans every running background process and returns the first one registered for this
		// screen, or null. Callers treat a non-null id as "an import is already running".
		for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo().values())
		{
			if ("LegacyGenerico".equals(runningProcess.pkTela))
			{
				return runningProcess.id;
			}
		}
		return null;
	}

	public void importarArquivo(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, FileItem fileItem, BigDecimal codUsu) throws Exception {
		// Clears counters and flags but keeps codlil. The log header created by validaNomeArquivo
		// is therefore the one this import fills.
		this.inicializarVariaveisGlobais();
		long tempoInicial = System.currentTimeMillis();
		// Accents are removed so the name matches catalog CSV names, the same way
		// validaColunasArquivo normalises it.
		fileName = removeAccents(fileName);
		// The extension alone picks the path; any name not ending in ".csv" is treated as a ZIP.
		if (fileName.endsWith(".csv")) {
			// isZIP false makes importaCSV run its own empty-file check and final message.
			importaCSV(fileName, fileItem.getInputStream(), codUsu, isLogFinal, false, isAtualizar, isRegras);
		} else {
			importaZIP(fileName, fileItem.getInputStream(), codUsu, isLogFinal, isAtualizar, isRegras);
		}
		long tempoFinal = System.currentTimeMillis();
		//atualiza o LOG de importação com o tempo total e a quantidade de dados processados e rejeitados
		this.atualizaLog(codlil, ((tempoFinal - tempoInicial) / 1000) + "s", qtdRegistros, qtdRegistros-numLinhasErro, numLinhasErro, isAtualizar, isLogFinal, isRegras);
		String titulo = "";
		String descricao = "";
		// Success requires no rejected lines, no empty CSV and no file-level error; anything else
		// sends the failure notice.
		if (numLinhasErro == 0 && !isErroCsvVazio && !isErro) {
			titulo = "Importação finalizada com sucesso";
			descricao = "A importação do arquivo \""+ fileName +"\" foi finalizada com sucesso, pelo Legacy Genérico. Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.legacyimpgenerico", "Acesse o sistema.");
		} else {
			titulo = "Importação finalizada com falhas";
			descricao = "A importação do arquivo \""+ fileName +"\" foi finalizada com falhas, pelo Legacy Genérico. Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.legacyimpgenerico", "Acesse o sistema.");
		}
		// The user who started the import receives a system notice whose text ends with a link to
		// the screen.
		enviarAviso(codUsu, titulo, descricao);
	}

	private byte[] geraCSV(Tabela tabela, Boolean isObrigatorios, String padraoLegacy) throws Exception {	
		// Builds the single header line of a catalog-table template. Names are joined with ";" and
		// duplicates are avoided by searching the line for ";NAME;" or a leading "NAME;".
		StringBuilder linha1 = new StringBuilder();
		// When the catalog lists AD_IDEXTERNO for this table, it is always the first column.
		Coluna adIdexterno = this.existeCampoJSON(tabela, "AD_IDEXTERNO");
		if(adIdexterno != null) {
			linha1.append(adIdexterno.getNome()+";");
		}		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		// One session serves both dictionary queries below and is closed before the method
		// returns.
		jdbcWrapper.openSession();
		// First pass: the essential columns from the dictionary, ordered by table, essential flag
		// and name.
		ResultSet result = this.buscarCamposTabela(tabela, true, jdbcWrapper, padraoLegacy);
		if(result != null) {
			while (result.next()) {
				String nomeCampo = result.getString("COLUNA");
				String nomeTabela = result.getString("TABLE_NAME");
				for (Coluna coluna : tabela.getColuna()) {
					// Suffix matching links a dictionary column to its catalog name, e.g.
					// dictionary "CODCID" matches catalog "ID_EXTERNO_CODCID", and the catalog
					// name is the one written.
					if (coluna.getNome().endsWith(nomeCampo)) {
						//Grava ID EXTERNO	
						if(!isObrigatorios && coluna.getNome().startsWith("ID_EXTERNO_")) {
							linha1.append(nomeCampo+";");
						} else if(!isObrigatorios && coluna.getNome().startsWith("CPL_ID_EXTERNO_")) {
							linha1.append("CPL_"+nomeCampo+";");
						}
						// TGFTAB's AD_IDEXTERNO is skipped, since only one AD_IDEXTERNO column can
						// appear and it maps to the main table. Names already on the line are
						// skipped too.
						if ((nomeCampo.equalsIgnoreCase("AD_IDEXTERNO") && nomeTabela.equalsIgnoreCase("TGFTAB")) 
								|| linha1.toString().contains(";"+coluna.getNome()+";") 
								|| linha1.toString().startsWith(coluna.getNome()+";")) {
							break;
						}
						linha1.append(coluna.getNome()+";");
						break;
					}
				}
			}
		}
		
		// Catalog columns the dictionary query did not return are appended afterwards, so every
		// catalog column appears at least once.
		for (Coluna coluna : tabela.getColuna()) {
			if(!linha1.toString().contains(";"+coluna.getNome()+";") && !linha1.toString().startsWith(coluna.getNome()+";")) {
				linha1.append(coluna.getNome()+";");
			}
		}
		
		//Grava campos auxiliares da CPL, NTA e TAB
		if(!isObrigatorios) {
			// Second pass, only for full templates: the dictionary columns outside the essential
			// list.
			result = this.buscarCamposTabela(tabela, isObrigatorios, jdbcWrapper, padraoLegacy);	
			if(result != null) {
				while (result.next()) {	
					String nomeCampo = result.getString("COLUNA");
					String nomeTabela = result.getString("TABLE_NAME");						
					// Prefixes show which table a column belongs to, e.g. TGFCPL column
					// "CEPENTREGA" becomes "CPL_CEPENTREGA". AD_IDEXTERNO keeps its plain name.
					if(nomeTabela.equalsIgnoreCase("TGFCPL")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "CPL_" + nomeCampo;
						}
					} else if(nomeTabela.equalsIgnoreCase("TGFNTA")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "NTA_" + nomeCampo;
						}
					} else if(nomeTabela.equalsIgnoreCase("TGFTAB")) {
						if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
							nomeCampo = "TAB_" + nomeCampo;
						}
					}		
					// The same duplicate test as above keeps a column already added in the first
					// pass from appearing twice.
					if(!linha1.toString().contains(";"+nomeCampo+";") && !linha1.toString().startsWith(nomeCampo+";")) {
						linha1.append(nomeCampo + ";");
					}								
				}
			}
		} 
		JdbcWrapper.closeSession(jdbcWrapper);
		
		//Tira o último ponto e vírgula
		linha1 = linha1.replace(linha1.length()-1, linha1.length(), "");		
		// Only a header line is produced, with the last separator removed, e.g.
		// "AD_IDEXTERNO;NOMEPARC;" becomes "AD_IDEXTERNO;NOMEPARC".
		return linha1.toString().getBytes();
	}

	private StringBuilder comparaArquivoComDD(InputStream inputStream, String nomeTabela) throws Exception {
		// Collects missing header columns as "NAME, " pieces. The trailing ", " is trimmed by the
		// branches at the end or by addIdExternoValidacao.
		StringBuilder colunasFaltantes = new StringBuilder();
		
		String line = "";
		String cvsSplitBy = "(;)";
		
		//Obtem o cabeçalho do arquivo CSV
		BufferedReader br1 = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
		if ((line = br1.readLine()) != null) {			
			// The pattern "(;)" splits on each semicolon. Limit -1 keeps trailing empty fields, so
			// "A;B;" gives three names, the last one empty.
			String[] columns = line.split(cvsSplitBy, -1);
			for (String column : columns) {
				String nomeColuna = column.trim().toUpperCase();
				// One prefix is removed, because complement columns are looked up in the main
				// table's dictionary entry, which existeCampoDD widens to TGFCPL or TGFTAB.
				if (nomeColuna.startsWith("CPL_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("TAB_")) {
					nomeColuna = nomeColuna.substring(4);
				} 
				// ID_EXTERNO_ columns are not physical columns; they are resolved to codes during
				// import and so are never reported missing. "CPL_ID_EXTERNO_X" reaches this test
				// as "ID_EXTERNO_X" once CPL_ is removed.
				if(!nomeColuna.startsWith("ID_EXTERNO_") && !existeCampoDD(nomeColuna, nomeTabela)) {
					colunasFaltantes.append(nomeColuna + ", ");
				}
			}
		}		
		
		//Verifica se o IDEXTERNO necessário existe no DD ou foi incluído no CSV
		if (!colunasFaltantes.toString().isEmpty()) { 
			if(colunasFaltantes.toString().contains("AD_IDEXTERNO")){				
				// E.g. "COLX, AD_IDEXTERNO, " becomes "COLX, AD_IDEXTERNO".
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length()-2, colunasFaltantes.length(), "");
			} else {
				this.addIdExternoValidacao(colunasFaltantes, nomeTabela, false);
			}			
		}  else {
			this.addIdExternoValidacao(colunasFaltantes, nomeTabela, true);
		}
		
		return colunasFaltantes;
	}

	private void addIdExternoValidacao(StringBuilder colunasFaltantes, String nomeTabela, Boolean isColunasFaltantesVazio) throws Exception{
		// The seven listed tables are exempt from the AD_IDEXTERNO requirement; for them the
		// builder is left untouched.
		if (!nomeTabela.equalsIgnoreCase("TGFVOL") && !nomeTabela.equalsIgnoreCase("TSIBCO") && !nomeTabela.equalsIgnoreCase("TSIAGE")
				&& !nomeTabela.equalsIgnoreCase("TGFTIT") && !nomeTabela.equalsIgnoreCase("TGFEMP") && !nomeTabela.equalsIgnoreCase("TSICTA")
				&& !nomeTabela.equalsIgnoreCase("TGFEXC")) {		
			// Runs one dictionary query for AD_IDEXTERNO against the table, widened as
			// existeCampoDD does for TGFPAR and TGFNTA.
			Boolean existe = existeCampoDD("AD_IDEXTERNO", nomeTabela);
			if(!existe){
				// With other columns missing, AD_IDEXTERNO joins the list after the existing ", ",
				// e.g. "COLX, " becomes "COLX, AD_IDEXTERNO". With none missing, the separate flag
				// is raised so the caller reports a different message.
				if(!isColunasFaltantesVazio) {
					colunasFaltantes.append("AD_IDEXTERNO");
				} else {
					msgIdExterno = true;
				}
			} else if(!isColunasFaltantesVazio) {
				// StringBuilder.replace changes the caller's builder in place, so the trimmed text
				// reaches comparaArquivoComDD even though only the local reference is reassigned.
				// E.g. "COLX, " becomes "COLX".
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length()-2, colunasFaltantes.length(), "");
			}		
		}
	}

	private Boolean existeCampoDD(String nomeColuna, String nomeTabela) throws Exception {
		Boolean retorno = false;
		// Opens and closes its own session per call, so header validation runs one dictionary
		// query per column.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
    	JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
    	jdbcWrapper.openSession();
		// The table list starts with the bound parameter. Partner templates also search TGFCPL and
		// price-table templates also search TGFTAB, because their CSVs carry prefixed columns of
		// those tables.
		String nomeTabs = ":NOMETAB";
		if("TGFPAR".equalsIgnoreCase(nomeTabela)) {
			nomeTabs +=", 'TGFCPL'";
		} else if("TGFNTA".equalsIgnoreCase(nomeTabela)) {
			nomeTabs +=", 'TGFTAB'";
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN("+nomeTabs+") ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeColuna);
		sql.setNamedParameter("NOMETAB", nomeTabela);
		ResultSet result = sql.executeQuery();
		// Any matching TDDCAM row means the column exists.
		if(result.next()){
			retorno = true;
		}
		JdbcWrapper.closeSession(jdbcWrapper);
		return retorno;
	}

	private String getNomeTabelaNaValidacao(String fileName) throws Exception {
		// A plain catalog CSV name resolves directly, e.g. "parceiros.csv".
		Tabela tabela = this.buscarTabelaJSON(fileName);
		// Numbered names are retried without the number, e.g. "3-parceiros.csv" is retried as
		// "parceiros.csv".
		if (tabela == null && fileName.contains("-")) {
			tabela = this.buscarTabelaJSON(fileName.split("-", 2)[1].trim());
		}
		
		// Without a catalog match, the name is derived from the file: "3-tgfvei.csv" and
		// "tgfvei.csv" both give "TGFVEI". Only the first "-" splits, so "1-a-b.csv" gives "A-B".
		return tabela != null ? tabela.getNome() : (fileName.contains("-") ? fileName.split("-", 2)[1].trim().replace(".csv", "").toUpperCase() : fileName.replace(".csv", "").toUpperCase());
	}

	private StringBuilder getCamposObrigatorios(List<Coluna> colunasObrigatorias) {
		// Produces the quoted list used in the SQL IN and NOT IN filters. A null or empty column
		// list gives an empty builder.
		StringBuilder result = new StringBuilder();
		if(colunasObrigatorias != null && !colunasObrigatorias.isEmpty()){
			for(Coluna coluna: colunasObrigatorias){
				String nomeColuna = coluna.getNome().trim();
				// Only the first matching prefix is removed, e.g. "CPL_CEPENTREGA" gives
				// "CEPENTREGA", "ID_EXTERNO_CODCID" gives "CODCID", and "CPL_ID_EXTERNO_CODCID"
				// gives "ID_EXTERNO_CODCID".
				if (nomeColuna.startsWith("CPL_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("TAB_")) {
					nomeColuna = nomeColuna.substring(4);
				} else if (nomeColuna.startsWith("ID_EXTERNO_")) {
					nomeColuna = nomeColuna.substring(11);
				}
				result.append("'" + nomeColuna +"'" + ",");
			}
			// Drops the trailing comma, e.g. "'CEPENTREGA','CODCID'," becomes
			// "'CEPENTREGA','CODCID'".
			result = result.replace(result.length()-1, result.length(), "");			
		}
		return result;
	}

	private String converteTipo(String tipo) {
		String result = "";
		if("F".equalsIgnoreCase(tipo) || "I".equalsIgnoreCase(tipo)) {
			result = "NUMERO";
		} else if("D".equalsIgnoreCase(tipo) || "H".equalsIgnoreCase(tipo) || "T".equalsIgnoreCase(tipo)) {
			result = "DATA";
		} else if("S".equalsIgnoreCase(tipo)) {
			result = "TEXTO";
		}
		return result;
	}

	private String getTipoCampo(JdbcWrapper jdbcWrapper, String nomeCampo, String tabela) throws Exception  {
		// Runs on the caller's open session. It returns null when the column is not in the
		// dictionary for that table, which leaves the CSV column without a type.
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT TIPCAMPO AS TIPCAMPO ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(:NOMETAB) ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeCampo);
		sql.setNamedParameter("NOMETAB", tabela);
		ResultSet result = sql.executeQuery();
		// Only the first row by ORDEM is used.
		if(result.next()){
			String tipoCampo = result.getString("TIPCAMPO");
			return this.converteTipo(tipoCampo);
		}
		return null;
	}

	/**
	 * Função para importar o CSV
	 */
	private void importaCSV(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isZIP, Boolean isAtualizar, Boolean isRegras) throws Exception {

		// A null result means the CSV is not in the catalog, and the table is then derived from
		// the file name below.
		Tabela tabelaDeImportacao = buscarTabelaJSON(nomeArquivo);
		setProgressMsg("Importando o template " + nomeArquivo);

		// hnd and jdbcWrapper are declared outside the try so the finally block can close them on
		// every exit path.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		String line = "";
		String cvsSplitBy = "(;)";

		Map<Integer, String> columnNames = new HashMap<>();
		Map<Integer, String> columnTypes = new HashMap<>();

		String[] HEADER = {};
		int rownumber = 0;

		try {
			BufferedReader br1 = new BufferedReader(
					new InputStreamReader(conteudoArquivo, "UTF8"));

			// One Jape session spans the whole file with no timeout. The transaction blocks of the
			// listener-based helpers run on it.
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// For a non-catalog CSV, the table name comes from the file, e.g. "tgfvei.csv" gives
			// "TGFVEI", and the entity instance is the table's lowest-numbered TDDINS instance.
			if (tabelaDeImportacao == null) {

				tabelaDeImportacao = new Tabela();
				tabelaDeImportacao.setNome(nomeArquivo.replace(".csv", "").toUpperCase());
				tabelaDeImportacao.setDynamicName(getInstancia(jdbcWrapper, tabelaDeImportacao.getNome()));
			}

			// The DAO is bound to the table's instance; for Produtos it is replaced per row below.
			JapeWrapper dao = JapeFactory.dao(tabelaDeImportacao.getDynamicName());

			// Header pass. Each column position is mapped to its upper-case name and a value
			// category, and HEADER is given the same names for the CSV parser.
			if ((line = br1.readLine()) != null) {
				// use semicolon as separator
				String[] columns = line.split(cvsSplitBy, -1);
				HEADER = new String[columns.length];

				Integer columnPos = 0;

				for (String column : columns) {
					String nomeColuna = column.trim().toUpperCase();

					columnNames.put(columnPos, nomeColuna);
					HEADER[columnPos] = nomeColuna;
					// Reference columns, UF and AD_IDEXTERNO are read as text. External IDs are
					// looked up as strings, and UF may hold an abbreviation that the Cidades
					// branch converts to a code.
					if (nomeColuna.startsWith("ID_EXTERNO_") || nomeColuna.startsWith("CPL_ID_EXTERNO_") || "UF".equalsIgnoreCase(nomeColuna) || "AD_IDEXTERNO".equalsIgnoreCase(nomeColuna)) {
						columnTypes.put(columnPos, "TEXTO");
					} else {
						String tabela = tabelaDeImportacao.getNome();
						// A prefix sends the type lookup to the complement table, e.g.
						// "CPL_CEPENTREGA" is typed as CEPENTREGA in TGFCPL, and "TAB_X" as X in
						// TGFTAB.
						if (nomeColuna.startsWith("CPL_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFCPL";
						} else if (nomeColuna.startsWith("NTA_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFNTA";
						} else if (nomeColuna.startsWith("TAB_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = "TGFTAB";
						}

						String tipoCampo = getTipoCampo(jdbcWrapper, nomeColuna, tabela);

						// A column missing from the dictionary gets no entry, so its values are
						// never copied to the VO.
						if (tipoCampo != null) {
							columnTypes.put(columnPos, tipoCampo);
						}
					}

					columnPos++;
				}

			}

			// The parser reads on from the same reader, after the header line, so the header is
			// not parsed as data. The explicit header lets each record be read by column name.
			// Empty fields and quoting follow the default CSV rules with ";" as delimiter.
			Iterable<CSVRecord> records = CSVFormat.DEFAULT
					.withDelimiter(';')
					.withHeader(HEADER)
					.parse(br1);

			for (CSVRecord record : records) {
				// Cancellation is polled before every record. A CancelProcessException that
				// reaches the outer catch logs the cancellation and ends this file.
				BackgroundProcess.getInstance().isCanceledProcess();

				// Progress is published every 1,000 records. The check uses the previous record's
				// number, since rownumber is updated only after it.
				if (rownumber % 1000 == 0 && rownumber > 0) {
					setProgressMsg(rownumber + " registros processados");
				}
				rownumber = (int) record.getRecordNumber();

				// With no instance for the table, nothing can be persisted. The file stops at its
				// first record with one ERRO row and isErro set.
				if (tabelaDeImportacao.getDynamicName() == null) {
					gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "instância do arquivo "+ nomeArquivo+" não existe no sistema");
					isErro = true;
					return;
				}

				// Fresh VOs are created for every record, so no value leaks from one row into the
				// next.
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(tabelaDeImportacao.getDynamicName());
				// Transient properties let the VO also hold template-only columns such as
				// ID_EXTERNO_ and CPL_ fields, which are not attributes of the entity.
				vo.setAceptTransientProperties(true);
				// The complement-partner and price-table VOs are always created, but only the
				// Parceiros and Tabela de preços branches fill them.
				DynamicVO voCPL = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ComplementoParc");
				voCPL.setAceptTransientProperties(true);
				DynamicVO voTAB = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TabelaPreco");
				voTAB.setAceptTransientProperties(true);

				verServico = false;
				// Product rows are split by USOPROD: "S" goes to the Servico instance, any other
				// value to Produto.
				if ("Produtos".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
					verServico = true;
				}

				// An inconsistent record has a different field count than the header and is
				// rejected in the else branch at the end.
				if (record.isConsistent()) {
					try {
						if (verServico) {
							if ("S".equalsIgnoreCase(record.get("USOPROD"))) {
								vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Servico");
								vo.setAceptTransientProperties(true);
								dao = JapeFactory.dao("Servico");
								// The dynamic name is changed as well, so the inserts and updates
								// of this row target the instance chosen here.
								tabelaDeImportacao.setDynamicName("Servico");
							} else {
								vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Produto");
								vo.setAceptTransientProperties(true);
								dao = JapeFactory.dao("Produto");
								tabelaDeImportacao.setDynamicName("Produto");
							}

						}
					} catch (Exception e) {
					}
					// The name and value of the date column in progress are kept outside the try,
					// so the ParseException handler can say which field was wrong.
					String nomeCampoData = null;
					String valorCampoData = null;
					try {
						// Each column is converted by its category. Numbers use comma or dot
						// decimals and become null when invalid. Text is trimmed. Dates are parsed
						// only when not empty. Columns without a category are skipped.
						for (Map.Entry<Integer, String> columnName : columnNames.entrySet()) {
							String column = record.get(columnName.getValue());

							column = column.trim();

							String columnType = StringUtils.getNullAsEmpty(columnTypes.get(columnName.getKey()));
							if ("NUMERO".equalsIgnoreCase(columnType)) {
								vo.setProperty(columnNames.get(columnName.getKey()), getValidNumber(StringUtils.getNullAsEmpty(column).trim()));
							} else if ("TEXTO".equalsIgnoreCase(columnType)) {
								vo.setProperty(columnNames.get(columnName.getKey()), StringUtils.getNullAsEmpty(column).trim());
							} else if ("DATA".equalsIgnoreCase(columnType)) {
								nomeCampoData = columnNames.get(columnName.getKey());
								valorCampoData = StringUtils.getNullAsEmpty(column).trim();
								if (!valorCampoData.isEmpty()) {
									vo.setProperty(nomeCampoData, getValidTimestamp(valorCampoData));
								}
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();

						Coluna coluna = existeCampoJSON(tabelaDeImportacao, nomeCampoData);
						if (coluna != null || valorCampoData != null && !valorCampoData.isEmpty()) {
							String nomeColuna = coluna != null ? coluna.getNome() : nomeCampoData;
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, pois o campo " + nomeColuna + " foi preenchido incorretamente. (Formato esperado: 31/12/2021 23:59:59)");
							numLinhasErro++;
							// With "stop on error" chosen, the first bad row ends the whole file
							// and clears resultado so a ZIP stops as well.
							if (!isLogFinal) {
								resultado = false;
								return;
							}
							continue;
						}
					}

					try {
						// Each table description has its own enrichment. ID_EXTERNO_ columns are
						// turned into codes through setIDMeldaria, and defaults are filled for
						// dates and keys missing from the file.
						if ("Cidades".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							// UF accepts either a numeric code or an abbreviation. "31" is kept as
							// the code; "MG" is looked up in UnidadeFederativa and replaced by its
							// CODUF. An unknown abbreviation stays as text.
							BigDecimal codUF = getValidNumber(vo.asString("UF"));
							if (codUF == null) {
								FinderWrapper finderUf = new FinderWrapper("UnidadeFederativa", "this.UF = ?", new Object[]{vo.asString("UF")});
								Collection<DynamicVO> ufs = dwfEntityFacade.findByDynamicFinderAsVO(finderUf);
								if (!ufs.isEmpty()) {
									DynamicVO ufVO = ufs.iterator().next();
									vo.setProperty("UF", ufVO.asBigDecimal("CODUF"));
								}
							} else {
								vo.setProperty("UF", codUF);
							}

						} else if ("Vendedores, representantes e compradores".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Empresas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);

							// For companies, a CODEMP missing from the file is taken from the
							// company with the same AD_IDEXTERNO. When there is none, the highest
							// CODEMP plus one is used, e.g. highest 53 gives 54. getInt returns 0
							// for SQL NULL, so an empty table gives 1.
							if (vo.asBigDecimal("CODEMP") == null) {
								//Sem CODEMP no arquivo: reaproveita o da empresa com o mesmo AD_IDEXTERNO ou gera um novo código
								DynamicVO empresa = dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
								if (empresa == null) {
									//Cria o maior codigo sequencial da tabela e soma 1
									NativeSql sql = new NativeSql(jdbcWrapper);
									sql.appendSql("SELECT MAX(CODEMP) AS ULTIMOCODEMP FROM TSIEMP");
									ResultSet result = sql.executeQuery();
									if (result.next()) {
										Integer ultimoCodEmp = result.getInt("ULTIMOCODEMP");
										vo.setProperty("CODEMP", new BigDecimal(ultimoCodEmp + 1));
									}
								} else {
									vo.setProperty("CODEMP", empresa.asBigDecimal("CODEMP"));
								}
							}

						} else if ("Empresas do financeiro".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Contatos de parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);

						} else if ("Parceiros".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Cidade", "CODCID", null);
							setIDMeldaria(vo, "Bairro", "CODBAI", null);
							setIDMeldaria(vo, "Endereco", "CODEND", null);

							// DTCAD and DTALTER default to the current time when the file leaves
							// them empty.
							if (vo.asTimestamp("DTCAD") == null) {
								vo.setProperty("DTCAD", TimeUtils.getNow());
							}
							if (vo.asTimestamp("DTALTER") == null) {
								vo.setProperty("DTALTER", TimeUtils.getNow());
							}

							// Copies every typed column into the complement VO, with "CPL_"
							// removed where present. This is how "CPL_ID_EXTERNO_CODCIDENTREGA"
							// arrives there as "ID_EXTERNO_CODCIDENTREGA" for the lookups below.
							buildVOTable("CPL_", vo, voCPL, columnNames, columnTypes);

							// The delivery city code comes from the referenced Cidade's CODCID,
							// because the target field CODCIDENTREGA has a different name.
							setIDMeldaria(voCPL, "Cidade", "CODCIDENTREGA", "CODCID");
							setIDMeldaria(voCPL, "Bairro", "CODBAIENTREGA", "CODBAI");
							setIDMeldaria(voCPL, "Endereco", "CODENDENTREGA", "CODEND");

						} else if ("Produtos".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "GrupoProduto", "CODGRUPOPROD", null);

						} else if ("Tabela de preços".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							// NTA_ columns are copied onto the same VO without the prefix, so the
							// price-table header gets its plain column names. TAB_ columns go to
							// the TabelaPreco VO.
							buildVOTable("NTA_", vo, vo, columnNames, columnTypes);
							buildVOTable("TAB_", vo, voTAB, columnNames, columnTypes);

							if (voTAB.asTimestamp("DTALTER") == null) {
								voTAB.setProperty("DTALTER", TimeUtils.getNow());
							}

							// The price table shares the header's AD_IDEXTERNO.
							// atualizarRegistroComListener finds the TabelaPreco row to update by
							// this value.
							if (vo.asString("AD_IDEXTERNO") != null) {
								voTAB.setProperty("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"));
							}

						} else if ("Preços por produto".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "TabelaPreco", "NUTAB", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Descontos promocionais".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

							// Empty discount groups get a fixed filler value so the row still has
							// both group fields.
							if (vo.asString("GRUPODESCPARC") == null || vo.asString("GRUPODESCPARC").isEmpty()) {
								vo.setProperty("GRUPODESCPARC", "***************");
							}

							if (vo.asString("GRUPODESCPROD") == null || vo.asString("GRUPODESCPROD").isEmpty()) {
								vo.setProperty("GRUPODESCPROD", "***************");
							}

						} else if ("Descontos por quantidade".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Desconto", "NUPROMOCAO", null);

						} else if ("Centros de resultados".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "NomeTabelasPreco", "CODTAB", null);
							setIDMeldaria(vo, "Usuario", "CODUSURESP", "CODUSU");

						} else if ("Tipos de negociação".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							if (vo.asTimestamp("DHALTER") == null) {
								vo.setProperty("DHALTER", TimeUtils.getNow());
							}

						} else if ("Unidades alternativas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
							setIDMeldaria(vo, "Produto", "CODPROD", null);

						} else if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "TipoNegociacao", "CODTIPVENDA", null);
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "CabecalhoNota", "NUNOTA", null);
							setIDMeldaria(vo, "ItemNota", "SEQUENCIA", null);

						} else if ("Movimentações financeiras".equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
							setIDMeldaria(vo, "Parceiro", "CODPARC", null);
							setIDMeldaria(vo, "Natureza", "CODNAT", null);
							setIDMeldaria(vo, "Empresa", "CODEMP", null);

						}
					} catch (Exception e) {
						// Enrichment failures are logged with the deepest message found up to two
						// causes down. Messages mentioning AD_IDEXTERNO are reported as an invalid
						// external-ID parameter.
						String mensagem = e.getMessage();
						if (mensagem != null && mensagem.contains("AD_IDEXTERNO")) {
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: Parametro \"AD_IDEXTERNO\" invalido na tabela importada ou na tabela ligação");
						} else if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
							gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: " + mensagem);
						}

						// The row counts as rejected whichever message was chosen. With "stop on
						// error", the file ends here.
						numLinhasErro++;
						if (!isLogFinal) {
							resultado = false;
							return;
						}
						e.printStackTrace();
						continue;
					}

					DynamicVO entitySearch = null;
					try {
						// Existing records are found by natural key for some descriptions, e.g.
						// Unidades by CODVOL or Preços por produto by CODPROD and NUTAB. Other
						// tables use AD_IDEXTERNO, and only when that column is in the header;
						// without it the result is null and the row is always inserted.
						entitySearch = "Unidades".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODVOL = ?", vo.asString("CODVOL"))
								: "Bancos".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODBCO = ?", vo.asBigDecimal("CODBCO"))
								: "Agências bancárias".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODBCO = ? AND CODAGE = ?", vo.asBigDecimal("CODBCO"), vo.asString("CODAGE"))
								: "Tipos de títulos".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODTIPTIT = ?", vo.asBigDecimal("CODTIPTIT"))
								: "Empresas do financeiro".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODEMP = ?", vo.asBigDecimal("CODEMP"))
								: "Contas bancárias".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODCTABCOINT = ?", vo.asBigDecimal("CODCTABCOINT"))
								: "Preços por produto".equalsIgnoreCase(tabelaDeImportacao.getDescricao()) ? dao.findOne("CODPROD = ? AND NUTAB = ?", vo.asBigDecimal("CODPROD"), vo.asBigDecimal("NUTAB"))
								: columnNames.containsValue("AD_IDEXTERNO") ? dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"))
								: null;
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, erro: " + mensagem);
						numLinhasErro++;
						if (!isLogFinal) {
							resultado = false;
							return;
						}
						e.printStackTrace();
						continue;
					}

					// Effectively final copies are needed because the anonymous transaction blocks
					// in the helpers capture them, while rownumber itself changes every iteration.
					Tabela tabelaPersistencia = tabelaDeImportacao;
					DynamicVO entity = entitySearch;
					final int rowNumberCache = rownumber;
					// The helpers report failure text through this builder; any text left in it is
					// logged as one ERRO row after the call.
					StringBuilder mensagemErroPersistencia = new StringBuilder();

					// Not found: the row is inserted. isRegras picks the entity facade inside a
					// transaction; otherwise a native INSERT is used.
					if (entity == null) {
						if (isRegras){
							inserirRegistroComListener(hnd, dwfEntityFacade, tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache, mensagemErroPersistencia, dao, isLogFinal, codUsu);
						} else {
							inserirRegistroSemListener(jdbcWrapper, vo, tabelaPersistencia, nomeArquivo, rowNumberCache, mensagemErroPersistencia, isLogFinal, dao);
						}

						if (!mensagemErroPersistencia.toString().isEmpty()) {
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
						}
					} else {
						// Found with "update existing" chosen: the record is updated through the
						// facade or with a native UPDATE, matching the insert choice.
						if (isAtualizar) {
							if (isRegras) {
								atualizarRegistroComListener(hnd, dwfEntityFacade, tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache, mensagemErroPersistencia, dao, isLogFinal, columnNames, columnTypes, entity, codUsu);

							} else {
								atualizarRegistroSemListener(jdbcWrapper, vo,tabelaPersistencia, nomeArquivo, rowNumberCache, mensagemErroPersistencia, isLogFinal);
							}
							if (!mensagemErroPersistencia.toString().isEmpty()) {
								gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
							}
						} else {
							// Found without updating: the row is reported as INFO but still
							// counted as rejected, so TOTREJEITADO includes skipped duplicates.
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO", "não foi inserida, pois registro já existe.");
							numLinhasErro++;
						}
					}

				} else {
					gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "ERRO", "não foi inserida, pois o registro não tem o mesmo número de campos que o mapeamento de cabeçalho.");
					numLinhasErro++;
					if (!isLogFinal) {
						resultado = false;
						return;
					}
				}
			}

		} catch (FileNotFoundException fe) {
			// File-level failures write one ERRO row and set isErro. The finally block still adds
			// the records reached and publishes the result.
			gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "O arquivo: '" + nomeArquivo + "', não foi encontrado - " + fe.getMessage());
			isErro = true;
			fe.printStackTrace();
			return;
		} catch (ObjectNotFoundException e) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "O arquivo: '" + nomeArquivo + "', não foi encontrado - " + e.getMessage());
			isErro = true;
			e.printStackTrace();
			return;
		} catch (CancelProcessException e) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "INFO", "Operação Cancelada pelo Usuário");
			// A cancelled single CSV just returns. Inside a ZIP the exception is rethrown so the
			// caller's loop stops importing further CSVs.
			isCanceled = true;
			e.printStackTrace();
			if (isZIP) {
				throw e;
			}
			return;
		} catch (Exception e) {
			String mensagem = e.getMessage();
			if (mensagem == null && e.getCause() != null) {
				mensagem = e.getCause().getMessage();
				if (mensagem == null && e.getCause().getCause() != null) {
					mensagem = e.getCause().getCause().getMessage();
				}
			}

			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "Erro interno - " + mensagem);
			isErro = true;
			e.printStackTrace();
			return;
		} finally {
			// Runs on every exit, including the early returns above. It closes the connection and
			// session, then adds this file's last record number to the running total.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
			JapeSession.close(hnd);

			qtdRegistros += rownumber;
			setProgressMsg(rownumber + (rownumber > 1 ? " registros processados" : " registro processado"));
			setProgressMsg("Importação do template " + nomeArquivo + " finalizada");
			// Only a standalone CSV finishes the import here. For a ZIP, importaZIP and
			// verificaCsvVazioNoZip do the empty checks and the final message once for all files.
			if (!isZIP) {
				// Zero records and zero errors means an empty file, e.g. a CSV with only its
				// header line.
				if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
					isErroCsvVazio = true;
					gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
				}
				resultadoImportacao(nomeArquivo, isLogFinal);
			}
		}
	}

	private void setProgressMsg(String msg) {
		// Progress lines accumulate, and each change republishes the whole text on the current
		// background process, so the client always sees the full history.
		msgProgresso.append(
				msg + "\r\n");
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(msgProgresso.toString());
	}

	private void resultadoImportacao(String nomeArquivo, Boolean isLogFinal) {
		// The first matching case wins, in this order: cancelled, file error, nothing imported, an
		// empty CSV inside a ZIP, partial success, full success. Each message is appended after
		// the progress text.
		if (isCanceled) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Operação Cancelada pelo Usuário");
		} else if (isErro) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Erro ao realizar importação");
		} else if ((qtdRegistros - numLinhasErro) == 0 && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		} else if (isErroCsvVazio) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Alguns registros foram importados, porém o arquivo " + nomeArquivo + " contém arquivo(s) vazio(s).");
		} else if (isLogFinal && numLinhasErro > 0) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(
					msgProgresso.toString()
							+ (qtdRegistros - numLinhasErro) + ((qtdRegistros - numLinhasErro) <= 1
							? " registro importado com sucesso" : " registros importados com sucesso")
							+ " e " + numLinhasErro +(numLinhasErro<=1 ? " registro não importado."
							: " registros não importados."));
		} else if ((isLogFinal) && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação concluída com sucesso.");
		} else {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Foi encontrado um erro durante a importação.");
		}
	}

	private void inserirRegistroSemListener(JdbcWrapper jdbcWrapper, DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
											int rowNumberCache, StringBuilder mensagemErroPersistencia, Boolean isLogFinal, JapeWrapper dao) {

		try {
			NativeSql sql = new NativeSql(jdbcWrapper);

			try {
				// The INSERT is assembled from the VO's non-empty properties and runs on the
				// import's shared connection, outside any Jape transaction.
				String insert = montaInsertNativo(vo, tabelaPersistencia.getNome());
				sql.appendSql(insert);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, (rowNumberCache + 1),
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"foi importada com sucesso.");
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null) {
						mensagem = e.getCause().getCause().getMessage();
					}
				}

				// The text is handed back to importaCSV, which writes the ERRO row.
				mensagemErroPersistencia.append("não foi inserida, erro: " + mensagem);

				numLinhasErro++;

				// A duplicate-key message is handled for four descriptions: the existing row is
				// found by its natural key and its AD_IDEXTERNO is filled when empty, so later
				// templates can still link to it.
				if(mensagem != null && mensagem.startsWith("Já existe")){
					DynamicVO entityVO = null;
					if ("Cidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("UF = ? AND NOMECID = ?", vo.asBigDecimal("UF"), vo.asString("NOMECID"));
					}else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("NOMEBAI = ?", vo.asString("NOMEBAI"));
					} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?", vo.asString("TIPO"), vo.asString("NOMEEND"));
					} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("CODGRUPOPROD = ?", vo.asString("CODGRUPOPROD"));
					}

					if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
						((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
					}

					if (!isLogFinal) {
						resultado = false;
					} else {
						e.printStackTrace();
					}
				} else if (mensagem != null) {
					// Other messages with "continue to the end" chosen are rethrown from the inner
					// block to the outer catch, which ends the method. The caller only sees the
					// text already in mensagemErroPersistencia.
					if (!isLogFinal) {
						resultado = false;
					} else {
						e.printStackTrace();
						throw e;
					}
				}

			} finally {
				// The statement's resources are released whether or not the INSERT succeeded.
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void atualizarRegistroComListener(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, Tabela tabelaPersistencia, DynamicVO vo, DynamicVO voCPL, DynamicVO voTAB,
											  String nomeArquivo, int rowNumberCache, StringBuilder mensagemErroPersistencia, JapeWrapper dao, Boolean isLogFinal, Map<Integer, String> columnNames,
											  Map<Integer, String> columnTypes, DynamicVO entity, BigDecimal codUsu) {
		try {
			// Work runs at low priority inside one transaction per row, so the main update and its
			// dependent updates form one unit.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					Boolean validaTGFPAR = false;
					Boolean validaTGFNTA = false;
					Boolean validaTGFSBC = false;
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						// The session is set up as the importing user, with the table-specific
						// properties, before any entity is touched.
						setPropertySession(tabelaPersistencia, codUsu);

						// The update starts from the record already found and takes the file's
						// values for each header column.
						FluidUpdateVO update = dao.prepareToUpdate(entity);
						buildVOtoUpdateVO(vo, update, columnNames, columnTypes);

						// Partners also update their complement row, found by the partner's
						// CODPARC, from the CPL_ columns.
						if ("Parceiros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoCPL = JapeFactory.dao("ComplementoParc");
								DynamicVO entityCPL = daoCPL.findOne("CODPARC = ?", entity.asBigDecimal("CODPARC"));
								FluidUpdateVO updateCPL = daoCPL.prepareToUpdate(entityCPL);
								buildVOtoUpdateVOPrefix("CPL_", voCPL, updateCPL, columnNames, columnTypes);
								updateCPL.update();
							} catch (Exception e) {
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFPAR = true;
							}
						}

						else if ("Tabela de preços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoTAB = JapeFactory.dao("TabelaPreco");
								// The price table row is found by the AD_IDEXTERNO copied from the
								// header, and it takes the TAB_ columns.
								DynamicVO entityTAB = daoTAB.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
								FluidUpdateVO updateTAB = daoTAB.prepareToUpdate(entityTAB);
								buildVOtoUpdateVOPrefix("TAB_", voTAB, updateTAB, columnNames, columnTypes);
								updateTAB.update();
							} catch (Exception e) {
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFNTA = true;
							}
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoSBC = JapeFactory.dao("SaldoBancario");
								// The bank balance row is the one at the fixed reference timestamp
								// used when inserterRegistroComListener creates it. It takes the
								// balances stored on the existing account record.
								DynamicVO entitySBC = daoSBC.findOne("CODCTABCOINT = ? AND REFERENCIA = ?", entity.asBigDecimal("CODCTABCOINT"), getValidTimestamp("01/01/1900 00:00:00"));
								FluidUpdateVO updateSBC = daoSBC.prepareToUpdate(entitySBC);

								updateSBC.set("SALDOREAL", (entity.asBigDecimal("SALDOREAL") != null ? entity.asBigDecimal("SALDOREAL") : new BigDecimal(0)));
								updateSBC.set("SALDOBCO", (entity.asBigDecimal("SALDOBCO") != null ? entity.asBigDecimal("SALDOBCO") : new BigDecimal(0)));
								updateSBC.update();
							}catch (Exception e){
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFSBC = true;
							}

						}

						// The main update runs only when its dependent update succeeded, so a
						// partner is not changed while its complement fails. A dependent failure
						// is logged directly inside the transaction.
						if (!validaTGFPAR && !validaTGFNTA && !validaTGFSBC) {
							update.update();
							salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
									vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
									"foi atualizada com informações do arquivo, pois registro já existe.");
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						// Failures are reported through the builder and counted. With "continue to
						// the end", a non-null message is rethrown out of the transaction block.
						mensagemErroPersistencia.append("não foi atualizada, erro: " + mensagem);

						numLinhasErro++;

						if (!isLogFinal) {
							resultado = false;
						} else {
							e.printStackTrace();
							if (mensagem != null) {
								throw e;
							}
						}
					} finally {
						// The connection opened for this block is closed on every path.
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	private void atualizarRegistroSemListener(JdbcWrapper jdbcWrapper, DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
											  int rowNumberCache, StringBuilder mensagemErroPersistencia, Boolean isLogFinal) {

		try {
			NativeSql sql = new NativeSql(jdbcWrapper);

			try {
				// The UPDATE targets the record by natural key or by AD_IDEXTERNO, as
				// montaUpdateNativo decides, and runs on the import's shared connection.
				String update = montaUpdateNativo(vo, tabelaPersistencia);
				sql.appendSql(update);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, (rowNumberCache + 1),
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"foi atualizada com informações do arquivo, pois registro já existe.");
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null) {
						mensagem = e.getCause().getCause().getMessage();
					}
				}

				mensagemErroPersistencia.append("não foi atualizada, erro: " + mensagem);

				numLinhasErro++;

				// With "stop on error", resultado is cleared and importaCSV's caller sees it.
				// Otherwise a non-null message is rethrown to the outer catch, which ends the
				// method.
				if (!isLogFinal) {
					resultado = false;
				} else {
					e.printStackTrace();
					if (mensagem != null) {
						throw e;
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void inserirRegistroComListener(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, Tabela tabelaPersistencia, DynamicVO vo, DynamicVO voCPL, DynamicVO voTAB,
											String nomeArquivo, int rowNumberCache, StringBuilder mensagemErroPersistencia, JapeWrapper dao, Boolean isLogFinal, BigDecimal codUsu) {
		try {
			// Inserts run at low priority in one transaction per row, so the main entity and its
			// dependent rows are created together.
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					Boolean validaTabelaDependente = false;
					PersistentLocalEntity persistent = null;
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);

						// The main record is created through the entity facade from the row's VO,
						// under the instance name chosen for the table.
						persistent = dwfEntityFacade.createEntity(tabelaPersistencia.getDynamicName(), (EntityVO) vo);

						// The flag is set only after createEntity returned, so whenever it is
						// true, persistent holds the created entity that the catch may remove.
						if ("Parceiros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO parceiroSalvo = (DynamicVO) persistent.getValueObject();

							// The complement takes the partner code just generated, which the file
							// itself cannot know.
							voCPL.setProperty("CODPARC", parceiroSalvo.asBigDecimal("CODPARC"));
							dwfEntityFacade.createEntity("ComplementoParc", (EntityVO) voCPL);
						}

						else if ("Empresas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO empresaSalvo = (DynamicVO) persistent.getValueObject();
							// Each new company also gets its financial company row, keyed by the
							// new CODEMP, with COMPLRESTITUICAOICMSST set to "N".
							DynamicVO voEmpresaFinanceiro = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpresaFinanceiro");
							voEmpresaFinanceiro.setProperty("CODEMP", empresaSalvo.asBigDecimal("CODEMP"));
							voEmpresaFinanceiro.setProperty("COMPLRESTITUICAOICMSST", "N");
							voEmpresaFinanceiro.setProperty("Empresa", empresaSalvo);
							dwfEntityFacade.createEntity("EmpresaFinanceiro", (EntityVO) voEmpresaFinanceiro);
						}

						else if ("Tabela de preços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							// A price table row without its own CODTAB takes the one of the header
							// just saved.
							if (voTAB.asBigDecimal("CODTAB") == null) {
								DynamicVO nomeTabelaPrecosSalvo = (DynamicVO) persistent.getValueObject();
								voTAB.setProperty("CODTAB", nomeTabelaPrecosSalvo.asBigDecimal("CODTAB"));
							}
							dwfEntityFacade.createEntity("TabelaPreco", (EntityVO) voTAB);
						} else if ("Tipos de negociação".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							JapeWrapper daoPPG = JapeFactory.dao("ParcelaPagamento");
							// For negotiation types, the ParcelaPagamento rows of the new
							// CODTIPVENDA are deleted right after creation.
							daoPPG.deleteByCriteria("CODTIPVENDA = ?", vo.asBigDecimal("CODTIPVENDA"));
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
							validaTabelaDependente = true;
							DynamicVO contaSalvo = (DynamicVO) persistent.getValueObject();
							// Each new bank account gets a balance row at the fixed reference
							// date, starting from the account's balances or zero when they are
							// empty.
							DynamicVO voSaldo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");

							voSaldo.setProperty("CODCTABCOINT", contaSalvo.asBigDecimal("CODCTABCOINT"));
							voSaldo.setProperty("SALDOREAL", (contaSalvo.asBigDecimal("SALDOREAL")!= null ? contaSalvo.asBigDecimal("SALDOREAL") : new BigDecimal(0)));
							voSaldo.setProperty("SALDOBCO", (contaSalvo.asBigDecimal("SALDOBCO")!= null ? contaSalvo.asBigDecimal("SALDOBCO") : new BigDecimal(0)));
							voSaldo.setProperty("REFERENCIA", getValidTimestamp("01/01/1900 00:00:00"));

							dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) voSaldo);
						}
						// The success row is written inside the same transaction as the data.
						salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
								vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
								"foi importada com sucesso.");
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						mensagemErroPersistencia.append("não foi inserida, erro: " + mensagem);

						numLinhasErro++;

						// When a dependent creation failed, the main record created before it is
						// removed, so no partner, company, price table or account is left without
						// its companion row.
						if (validaTabelaDependente) {
							dwfEntityFacade.removeEntity(tabelaPersistencia.getDynamicName(),
									(EntityPrimaryKey) persistent.getPrimaryKey());
						}

						// For note headers, any header already saved with this row's AD_IDEXTERNO
						// is removed as well.
						if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							DynamicVO notaVO = dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
							if (notaVO != null) {
								dwfEntityFacade.removeEntity(tabelaPersistencia.getDynamicName(),
										(EntityPrimaryKey) notaVO.getPrimaryKey());
							}
						}

						// Duplicate-key failures are handled as in the native insert: the existing
						// record's empty AD_IDEXTERNO is filled so that later links can resolve
						// it.
						if(mensagem != null && mensagem.startsWith("Já existe")){
							DynamicVO entityVO = null;
							if ("Cidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("UF = ? AND NOMECID = ?", vo.asBigDecimal("UF"), vo.asString("NOMECID"));
							}else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("NOMEBAI = ?", vo.asString("NOMEBAI"));
							} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?", vo.asString("TIPO"), vo.asString("NOMEEND"));
							} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("CODGRUPOPROD = ?", vo.asString("CODGRUPOPROD"));
							}

							if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
								((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
							}

							if (!isLogFinal) {
								resultado = false;
							} else {
								e.printStackTrace();
							}
						} else if (mensagem != null) {
							if (!isLogFinal) {
								resultado = false;
							} else {
								e.printStackTrace();
								throw e;
							}
						}

					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	private void setPropertySession(Tabela tabelaPersistencia, BigDecimal codUsu) throws Exception {

		// Pegando usuário
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });

		// Configurando sessão
		StringBuffer authID = new StringBuffer();

		// The authentication id combines the current time, the user code and this object's hash,
		// then is reduced to an int hash.
		authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.asBigDecimal("CODUSU")) // codigo do usuario logado
				.append(':').append(hashCode());
		AuthenticationInfo authInfo = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"), // nome do usuario logado
				usuarioVO.asBigDecimalOrZero("CODUSU"), usuarioVO.asBigDecimalOrZero("CODGRUPO"), new Integer(authID.toString().hashCode()));
		// Makes the user current for this thread, both as authentication and as a service context,
		// so entity operations here run on that user's behalf.
		authInfo.makeCurrent();
		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(authInfo);
		sctx.makeCurrent();
		SPBeanUtils.setupContext(sctx);

		// The logged-in user property is also put on the Jape session context.
		JapeSessionContext.putProperty("usuario_logado", codUsu);

		// Some tables need extra session properties for this transaction. Negotiation types get
		// installment properties of 0, 30 and 2; note item taxes and products get a flag each.
		if ("Tipos de negociação".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoEntrada", "0");
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoParcelas", "30");
			JapeSession.putProperty("TipoNegociacao.parcelas.qtdParcelas", "2");
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("validar.modificacao.nota.imposto.item", "true");
		} else if ("Produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("save.metro.cubibo.menor.calculado", "true");
		}

	}

	private String montaInsertNativo(DynamicVO modeloVO, String nomeTabela) throws Exception {

		// The placeholders are replaced below with the column list and the values list.
		String insert = new String("INSERT INTO " + nomeTabela + "(:NOME_COLUNA) VALUES(:VALORES)");
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();

		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			// Null or empty values are left out, as are ID_EXTERNO_ columns (including prefixed
			// ones), CPL_ columns and TAB_ columns. NTA_ columns are written without the prefix.
			if (property.getValue() != null && (!property.getValue().toString().isEmpty()) && (!property.getName().contains("ID_EXTERNO_"))
					&& !property.getName().startsWith("CPL_") && !property.getName().startsWith("TAB_")) {
				if (property.getName().startsWith("NTA_")) {
					columns.append(property.getName().substring(4) + ",");
				} else {
					columns.append(property.getName() + ",");
				}

				// Numbers are written with intValue, so fractions are dropped, e.g. 10.75 becomes
				// 10. Text is quoted with single quotes doubled, e.g. O'Neil becomes 'O''Neil'.
				if (property.getValue() instanceof BigDecimal) {
					values.append(((BigDecimal) property.getValue()).intValue() + ",");
				} else if (property.getValue() instanceof String) {
					values.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
				} else if (property.getValue() instanceof Timestamp) {
					// Only the date part is written, dd/MM/yyyy, through TO_DATE on Oracle or
					// CONVERT style 103 otherwise, so any time of day is lost.
					String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
					values.append((isOracleDb() ? ("TO_DATE('" + sData + "','DD/MM/YYYY')") : ("CONVERT(DATE,'" + sData + "', 103)")) + ",");
				}
			}
		}

		// E.g. CODVOL "UN" and DESCRVOL "Unidade" give "INSERT INTO TGFVOL(CODVOL,DESCRVOL)
		// VALUES('UN','Unidade')". Null is returned when no property qualified.
		if (!columns.toString().isEmpty() && !values.toString().isEmpty()) {
			insert = insert.replace(":NOME_COLUNA", columns.replace(columns.length() - 1, columns.length(), "")).replace(":VALORES",
					values.replace(values.length() - 1, values.length(), ""));
		} else {
			return null;
		}

		return insert;

	}

	private String montaUpdateNativo(DynamicVO modeloVO, Tabela tabelaPersistencia) throws Exception {

		String where = "";

		// The WHERE clause uses the same natural keys as the lookup in importaCSV, and
		// AD_IDEXTERNO for every other description. Text keys are quoted with single quotes
		// doubled.
		if ("Unidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODVOL = '" + String.valueOf(modeloVO.asString("CODVOL")).replace("'", "''") + "'";
		} else if ("Bancos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal("CODBCO");
		} else if ("Agências bancárias".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal("CODBCO") + " AND CODAGE = '"
					+ String.valueOf(modeloVO.asString("CODAGE")).replace("'", "''") + "'";
		} else if ("Tipos de títulos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODTIPTIT = " + modeloVO.asBigDecimal("CODTIPTIT");
		} else if ("Empresas do financeiro".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODEMP = " + modeloVO.asBigDecimal("CODEMP");
		} else if ("Contas bancárias".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODCTABCOINT = " + modeloVO.asBigDecimal("CODCTABCOINT");
		} else if ("Preços por produto".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODPROD = " + modeloVO.asBigDecimal("CODPROD") + " AND NUTAB = " + modeloVO.asBigDecimal("NUTAB");
		} else {
			where = "AD_IDEXTERNO = '" + String.valueOf(modeloVO.asString("AD_IDEXTERNO")).replace("'", "''") + "'";
		}

		// The SET list follows the same filtering and value formatting as montaInsertNativo, e.g.
		// "UPDATE TSIBCO SET NOMEBCO = 'X' WHERE CODBCO = 1".
		String update = new String("UPDATE " + tabelaPersistencia.getNome() + " SET :MUDANCA WHERE " + where);
		StringBuilder changes = new StringBuilder();

		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && (!property.getValue().toString().isEmpty()) && (!property.getName().contains("ID_EXTERNO_"))
					&& !property.getName().startsWith("CPL_") && !property.getName().startsWith("TAB_")) {
				if (property.getName().startsWith("NTA_")) {
					changes.append(property.getName().substring(4) + " = ");
				} else {
					changes.append(property.getName() + " = ");
				}

				if (property.getValue() instanceof BigDecimal) {
					changes.append(((BigDecimal) property.getValue()).intValue() + ",");
				} else if (property.getValue() instanceof String) {
					changes.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
				} else if (property.getValue() instanceof Timestamp) {
					String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
					changes.append((isOracleDb() ? ("TO_DATE('" + sData + "','DD/MM/YYYY')") : ("CONVERT(DATE,'" + sData + "', 103)")) + ",");
				}
			}
		}

		// Null is returned when no column qualified, leaving only the WHERE clause.
		if (!changes.toString().isEmpty()) {
			update = update.replace(":MUDANCA", changes.replace(changes.length() - 1, changes.length(), ""));
		} else {
			return null;
		}

		return update;

	}

	private String getInstancia(JdbcWrapper jdbcWrapper, String nomeTabela) throws Exception {

		String result = null;

		NativeSql sql = new NativeSql(jdbcWrapper);
		// Takes the table's instance with the smallest NUINSTANCIA. The table name is upper-cased
		// before being placed in the SQL text.
		sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS\r\n" + "	WHERE NOMETAB = '" + nomeTabela.toUpperCase() + "'\r\n"
				+ "	AND NUINSTANCIA = (SELECT MIN(NUINSTANCIA) FROM TDDINS\r\n" + "	WHERE NOMETAB = '" + nomeTabela.toUpperCase() + "')");
		ResultSet resultSet = sql.executeQuery();

		if (resultSet != null) {
			// The loop keeps the last row read, and the MIN subquery limits it to that one
			// instance. The result is null when the table has none, which makes importaCSV stop at
			// its first record.
			while (resultSet.next()) {
				result = resultSet.getString("NOMEINSTANCIA");
			}
		}

		return result;

	}

	private void buildVOTable(String prefixo, DynamicVO voAntigo, DynamicVO voNovo, Map<Integer, String> columnNames,
			Map<Integer, String> columnTypes) {
		// Every column is copied, typed by the header, under its name with the prefix removed
		// where present, e.g. "CPL_CEPENTREGA" becomes "CEPENTREGA" on voNovo. Columns without a
		// type are skipped.
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();

			if (column.getValue().startsWith(prefixo)) {
				nomeColuna = nomeColuna.substring(prefixo.length());
			}

			String tipo = columnTypes.get(column.getKey());

			// A column that fails to copy is skipped and the others are still copied.
			try {
				if ("NUMERO".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asBigDecimal(column.getValue()));
				} else if ("TEXTO".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asString(column.getValue()));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asTimestamp(column.getValue()));
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	private void buildVOtoUpdateVO(DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames, Map<Integer, String> columnTypes) {

		// Every header column is mapped onto the pending update from the VO that importaCSV filled
		// for this row.
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			String tipo = columnTypes.get(column.getKey());

			// "ID_EXTERNO_CODCID" becomes CODCID, read as a number, because setIDMeldaria has
			// already put the resolved code into CODCID.
			if (nomeColuna.startsWith("ID_EXTERNO_")) {
				nomeColuna = nomeColuna.substring(11);
				tipo = "NUMERO";
			}

			try {
				// CPL_ and TAB_ columns belong to the dependent updates, and "CPL_ID_EXTERNO_..."
				// names reach this test too.
				if (nomeColuna.startsWith("CPL_") || nomeColuna.startsWith("TAB_")) {
					continue;
				}

				// NTA_ columns are read without the prefix, because buildVOTable copied them onto
				// the same VO under plain names.
				if (nomeColuna.startsWith("NTA_")) {
					nomeColuna = nomeColuna.substring(4);
				}

				if ("NUMERO".equalsIgnoreCase(tipo)) {
					updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
				} else if ("TEXTO".equalsIgnoreCase(tipo)) {
					// UF is read as a number even though typed as text, because the Cidades branch
					// replaced the abbreviation with the numeric code.
					if ("UF".equalsIgnoreCase(nomeColuna)) {
						updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
						continue;
					}
					updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}
	}

	private void buildVOtoUpdateVOPrefix(String prefixo, DynamicVO voAntigo, FluidUpdateVO updateVO, Map<Integer, String> columnNames,
			Map<Integer, String> columnTypes) {

		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			String tipo = columnTypes.get(column.getKey());

			try {
				// Only columns with this prefix are applied. "CPL_ID_EXTERNO_CODCIDENTREGA"
				// becomes CODCIDENTREGA read as a number, and "CPL_CEPENTREGA" becomes CEPENTREGA
				// with its header type.
				if (nomeColuna.startsWith(prefixo)) {
					if (nomeColuna.startsWith(prefixo + "ID_EXTERNO_")) {
						nomeColuna = nomeColuna.substring(prefixo.length() + "ID_EXTERNO_".length());
						tipo = "NUMERO";
					} else if (nomeColuna.startsWith(prefixo)) {
						nomeColuna = nomeColuna.substring(prefixo.length());
					}

					if ("NUMERO".equalsIgnoreCase(tipo)) {
						updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
					} else if ("TEXTO".equalsIgnoreCase(tipo)) {
						if ("UF".equalsIgnoreCase(nomeColuna)) {
							updateVO.set(nomeColuna, voAntigo.asBigDecimal(nomeColuna));
							continue;
						}
						updateVO.set(nomeColuna, voAntigo.asString(nomeColuna));
					} else if ("DATA".equalsIgnoreCase(tipo)) {
						updateVO.set(nomeColuna, voAntigo.asTimestamp(nomeColuna));
					}

				}
			} catch (Exception e) {
				e.getStackTrace();
			}

		}

	}

	private void importaZIP(String nomeArquivo, InputStream conteudoArquivo, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar,
			Boolean isRegras) throws Exception {

		// Extracts every entry into the repository folder, keyed by lower-case file name.
		HashMap<String, File> mapFiles = converteZipParaMap(conteudoArquivo);
		// Executando tabelas com importação padrão da engine
		executaTabelasComPadraoLegacy(mapFiles, codUsu, isLogFinal, isAtualizar, isRegras);

		// Separando tabelas sem padrão de importação em duas listas para executar os CSVs na ordem correta
		List<String> sequenciaOrdenada = new ArrayList<String>();
		List<String> sequenciaFinal = new ArrayList<String>();
		// CSVs not handled by the catalog sequence are split into numbered known tables and
		// everything else.
		dividirOrdenacao(mapFiles, sequenciaOrdenada, sequenciaFinal);
		// Demais tabelas sem padrão de importação, na ordem do número do arquivo
		executaTabelasSemPadraoLegacy(mapFiles, sequenciaOrdenada, codUsu, isLogFinal, isAtualizar, isRegras, true);
		// Demais tabelas sem padrão de importação
		executaTabelasSemPadraoLegacy(mapFiles, sequenciaFinal, codUsu, isLogFinal, isAtualizar, isRegras, false);

		// After every CSV has run, zero records and zero errors overall mark the whole ZIP as
		// empty.
		if ((qtdRegistros - numLinhasErro) == 0 && numLinhasErro == 0) {
			isErroCsvVazio = true;
			gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		}

		// The result message covers the totals of all CSVs in the ZIP.
		resultadoImportacao(nomeArquivo, isLogFinal);
	}

	/*
	 * Separa os CSVs do ZIP sem padrão de importação: os numerados ("N-nome.csv") de tabelas conhecidas vão em ordem
	 * numérica para sequenciaOrdenada, os demais vão para sequenciaFinal
	 */
	private void dividirOrdenacao(HashMap<String, File> mapFiles, List<String> sequenciaOrdenada, List<String> sequenciaFinal) throws Exception {

		// Numbers sort ascending. A repeated number keeps only the later file, e.g. "2-tgfvei.csv"
		// and "1-tcbemp.csv" run as 1-tcbemp.csv, then 2-tgfvei.csv.
		SortedMap<Integer, String> mapOrdenacao = new TreeMap<Integer, String>();

		for (String nomeArquivo : mapFiles.keySet()) {

			if (nomeArquivo.endsWith(".csv")) {
				// CSVs matching a catalog table, with or without a number, are left out, since
				// executaTabelasComPadraoLegacy has already imported them.
				Tabela tabela = buscarTabelaJSON(nomeArquivo);

				if (nomeArquivo.contains("-")) {
					// Only the first "-" splits, so "10-tgfvei.csv" gives number "10" and name
					// "tgfvei.csv".
					String numeroEmTexto = nomeArquivo.split("-", 2)[0].trim();
					String nomeCSVSemNumero = nomeArquivo.split("-", 2)[1].trim();
					tabela = buscarTabelaJSON(nomeCSVSemNumero);

					if (tabela == null) {
						try {
							Integer numero = Integer.parseInt(numeroEmTexto);

							// Só entram na ordenação as tabelas conhecidas; as demais vão para o final
							if (demaisTabelas.contains(nomeCSVSemNumero.replace(".csv", "").toUpperCase()))
								mapOrdenacao.put(numero, nomeArquivo);
							else
								sequenciaFinal.add(nomeArquivo);
						} catch (Exception e) {
							// A part before "-" that is not a number, e.g. "x-tgfvei.csv", puts
							// the file at the end.
							sequenciaFinal.add(nomeArquivo);
						}
					}
				} else {
					if (tabela == null)
						sequenciaFinal.add(nomeArquivo);
				}
			}
		}

		// TreeMap iteration yields the files in ascending numeric order.
		if (!mapOrdenacao.isEmpty()) {
			for (Map.Entry<Integer, String> ordem : mapOrdenacao.entrySet())
				sequenciaOrdenada.add(ordem.getValue());
		}
	}

	/*
	 * Importa os CSVs do ZIP na sequência das tabelas que possuem importação padrão
	 */
	private void executaTabelasComPadraoLegacy(HashMap<String, File> mapFiles, BigDecimal codUsu, Boolean isLogFinal, Boolean isAtualizar,
			Boolean isRegras) throws Exception {

		// SequenciaImportacao.json fixes the order of catalog tables, so referenced tables are
		// imported before the ones that point to them.
		List<String> sequencia = buscarSequenciaImportacaoJSON();

		for (String nomeTabela : sequencia) {
			Tabela tabela = buscarTabelaJSON(nomeTabela);

			// The direct lookup uses the catalog CSV name as given. When it fails, any "N-"
			// numbered file whose remaining name matches case-insensitively is used, the first one
			// found.
			File arquivoCSV = mapFiles.get(tabela.getCsv());
			if (arquivoCSV == null) {
				for (String nomeArquivo : mapFiles.keySet()) {
					if ((nomeArquivo.contains("-") && tabela.getCsv().equalsIgnoreCase(nomeArquivo.split("-", 2)[1].trim()))) {
						arquivoCSV = mapFiles.get(nomeArquivo);
						break;
					}
				}
			}

			// Tables without a CSV in the ZIP are skipped.
			if (arquivoCSV == null)
				continue;

			try {
				// The catalog CSV name is passed instead of the numbered file name, so it drives
				// the catalog lookup and the log rows.
				importaCSV(tabela.getCsv(), new FileInputStream(arquivoCSV), codUsu, isLogFinal, true, isAtualizar, isRegras);
			} catch (CancelProcessException e) {
				// A cancelled CSV stops the remaining sequence; importaZIP still runs its totals
				// and final message.
				return;
			}

			// Checks whether this CSV alone added any record, then stops the sequence when a line
			// failed under "stop on error".
			verificaCsvVazioNoZip(tabela.getCsv());
			if (!resultado)
				break;
		}

	}

	/*
	 * Processa e insere os dados na tabela sem padrão de importação
	 */
	private void executaTabelasSemPadraoLegacy(HashMap<String, File> mapFiles, List<String> sequencia, BigDecimal codUsu, Boolean isLogFinal,
			Boolean isAtualizar, Boolean isRegras, Boolean isOrdenadas) throws Exception {

		// Runs the files of one list in order; names missing from the map are skipped.
		File arquivoCSV = null;

		for (String nomeTabela : sequencia) {
			if ((arquivoCSV = mapFiles.get(nomeTabela)) == null)
				continue;
			try {
				// Numbered names lose their "N-" part, so importaCSV and the logs see the plain
				// table file name, e.g. "2-tgfvei.csv" becomes "tgfvei.csv".
				if (isOrdenadas)
					nomeTabela = nomeTabela.split("-", 2)[1].trim();
				importaCSV(nomeTabela, new FileInputStream(arquivoCSV), codUsu, isLogFinal, true, isAtualizar, isRegras);
			} catch (CancelProcessException e) {
				return;
			}
			verificaCsvVazioNoZip(nomeTabela);
			if (!resultado)
				break;
		}

	}

	/*
	 * Extrai o zip na pasta de importação e mapeia os arquivos extraídos pelo nome em minúsculas.
	 */
	private HashMap<String, File> converteZipParaMap(InputStream conteudoArquivo) throws Exception {

		// The same folder is used by validaNomeArquivo and salvarArquivo.
		String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
		File destDir = new File(destPath);
		HashMap<String, File> mapFiles = new HashMap<String, File>();
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(conteudoArquivo);

		// The canonical destination is computed once and compared with the canonical path of every
		// entry.
		String destDirCanonico = destDir.getCanonicalPath();
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			File newFile = newFile(destDir, zipEntry);

			String newFileCanonico = newFile.getCanonicalPath();
			// An entry must resolve to the destination folder itself or to something inside it;
			// anything else aborts extraction with an IOException.
			if (!newFileCanonico.equals(destDirCanonico) && !newFileCanonico.startsWith(destDirCanonico + File.separator)) {
				throw new IOException("Entrada do zip fora do diretório de destino: " + zipEntry.getName());
			}

			if (zipEntry.isDirectory()) {
				if (!newFile.isDirectory() && !newFile.mkdirs()) {
					throw new IOException("Falha ao criar diretório " + newFile);
				}
			} else {
				// cria o diretório pai quando o zip não traz a entrada dele
				File parent = newFile.getParentFile();
				// Some archives list a file without a separate entry for its folder, so the parent
				// is created on demand.
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Falha ao criar diretório " + parent);
				}

				// write file content
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// zis.read stops at the end of the current entry, so exactly one file is copied
				// per loop.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}

			// Keys are lower-case base names, so "dir/Parceiros.CSV" is stored as "parceiros.csv".
			// Two entries with the same base name in different folders leave only the later one.
			mapFiles.put(newFile.getName().toLowerCase(), newFile);
			zipEntry = zis.getNextEntry();
		}

		zis.closeEntry();
		zis.close();

		return mapFiles;
	}

	/*
	 * Verifica se o CSV dentro do ZIP não importou nenhum registro, sendo assim marca o erro e gera log
	 */
	private void verificaCsvVazioNoZip(String nomeCSV) throws Exception {

		// Per-CSV figures are the change in the running totals since the previous CSV, and the
		// snapshots then move forward.
		int qtdRegistrosPorCsv = 0;
		int qtdLinhasErroPorCsv = 0;
		// A zero snapshot can only mean nothing had been counted yet, so the current total already
		// equals this CSV's share. E.g. totals of 0 and then 5 make the second CSV count 5.
		if (qtdRegistrosIteracaoAnterior == 0) {
			qtdRegistrosIteracaoAnterior = qtdRegistros;
			qtdRegistrosPorCsv = qtdRegistrosIteracaoAnterior;
		} else {
			qtdRegistrosPorCsv = qtdRegistros - qtdRegistrosIteracaoAnterior;
			qtdRegistrosIteracaoAnterior = qtdRegistros;
		}
		if (qtdLinhasErroIteracaoAnterior == 0) {
			qtdLinhasErroIteracaoAnterior = numLinhasErro;
			qtdLinhasErroPorCsv = qtdLinhasErroIteracaoAnterior;
		} else {
			qtdLinhasErroPorCsv = numLinhasErro - qtdLinhasErroIteracaoAnterior;
			qtdLinhasErroIteracaoAnterior = numLinhasErro;
		}

		// E.g. totals of 10 after the first CSV and still 10 after the second, with no new errors,
		// flag the second CSV as empty and log it.
		if ((qtdRegistrosPorCsv - qtdLinhasErroPorCsv) == 0 && qtdLinhasErroPorCsv == 0) {
			isErroCsvVazio = true;
			gravaDetalheLog(codlil, nomeCSV, null, null, "ERRO", "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		}

	}

	private void inicializarVariaveisGlobais() throws Exception {
		// Resets everything one import accumulates. codlil, the log download name, demaisTabelas
		// and validaColunas are left as they are.
		numLinhasErro = 0;
		qtdRegistros = 0;
		qtdRegistrosIteracaoAnterior = 0;
		qtdLinhasErroIteracaoAnterior = 0;
		isErroCsvVazio = false;
		isErro = false;
		isCanceled = false;
		resultado = true;
		msgProgresso.setLength(0);
	}

    /**
     * Substitui o valor do campo pelo código da entidade cujo AD_IDEXTERNO é o informado em ID_EXTERNO_<campo>.
     */
    private void setIDMeldaria(DynamicVO vo, String dynamicName, String campo, String campoAlvo) throws Exception {
        // The DAO targets the referenced entity, e.g. Cidade when resolving CODCID.
        JapeWrapper dao = JapeFactory.dao(dynamicName);
        // Only acts when the row has an ID_EXTERNO_ column for this field. Otherwise any code the
        // file gave directly in the field is kept.
        if (vo.containsProperty("ID_EXTERNO_" + campo)) {
            DynamicVO entityVO = vo.asString("ID_EXTERNO_" + campo) != null ?
                    dao.findOne("AD_IDEXTERNO = ?", vo.asString("ID_EXTERNO_" + campo)) : null;
            // When no entity has that AD_IDEXTERNO, the field keeps whatever it already held.
            if (entityVO != null) {
                // campoAlvo names the key on the referenced entity when it differs, e.g.
                // CODCIDENTREGA takes Cidade's CODCID.
                if (campoAlvo == null) {
                    vo.setProperty(campo, entityVO.asBigDecimal(campo));
                } else {
                    vo.setProperty(campo, entityVO.asBigDecimal(campoAlvo));
                }
            }
        }
    }

    private BigDecimal getValidNumber(String column) {
        try {
            // Comma decimals become dots and line breaks are removed, e.g. "12,5" gives 12.5.
            // Anything BigDecimal rejects, including "" and "1.234,5", gives null.
            column = column.replace(",", ".").replace("\n", "");
            return new BigDecimal(StringUtils.getNullAsEmpty(column));
        } catch (Exception e) {
            return null;
        }
    }

    private Timestamp getValidTimestamp(String column) throws ParseException {
        try {
            // A date without a time gets midnight, e.g. "31/12/2021" becomes "31/12/2021
            // 00:00:00", and is parsed with dd/MM/yyyy HH:mm:ss.
            column = column.replace("\n", "");
            if (!column.contains(":"))
                column = column + " 00:00:00";

            return TimeUtils.toTimestamp(column, "dd/MM/yyyy HH:mm:ss");
        } catch (ParseException e) {
            // ParseException is passed on so importaCSV can reject the row with the expected
            // format. Any other failure yields null.
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    private Boolean contemElemento(List<Pesquisa> tabelasResult, String nome) {
        // Case-insensitive match on the result's name; getListaEntidades uses it to list each
        // table description once.
        for (Pesquisa pesquisa : tabelasResult) {
            if (pesquisa.getNome().equalsIgnoreCase(nome))
                return true;
        }
        return false;
    }

    /**
     * A função abaixo é utilizada para salvar na pasta do repositório no arquivo enviado pelo usuário.
     */
    private static File getOnRepoCsvFolder(FileItem fileItem) throws IOException {
        // Creates the repository "Importacao" folder when it does not exist.
        File base = SWRepositoryUtils.getBaseFolder();
        File csvFolder = new File(base, "Importacao");
        csvFolder.mkdirs();
        // Only the base name is kept, so directory parts sent with the upload name are dropped.
        String fileName = new File(fileItem.getName()).getName();
        String filePath = csvFolder.getPath() + File.separator + fileName;
        File storeFile = new File(filePath);
        try {
            // Write errors are printed, and the target File is returned either way.
            fileItem.write(storeFile);
        } catch (Exception e) {
            System.err.println("Erro ao gravar arquivo: " + e.getMessage());
            e.printStackTrace();
        }
        return storeFile;
    }

    /**
     * A função abaixo é utilizada para retornar o arquivo enviado pelo usuário com base no nome do arquivo.
     */
    private static File getFileFolder(String nomeArquivo) throws IOException {
        File base = SWRepositoryUtils.getBaseFolder();
        File csvFolder = new File(base, "Importacao");
        // The same base-name rule as getOnRepoCsvFolder, so both resolve the same path for a given
        // name.
        String fileName = new File(nomeArquivo).getName();
        String filePath = csvFolder.getPath() + File.separator + fileName;
        File storeFile = new File(filePath);

        return storeFile;
    }

    /**
     * A função abaixo é utilizada para carregar as entidades do arquivo JSON e retornar a lista de entidades contendo
     * as tabelas desta entidade.
     */
    private List<Entidade> buscarEntidades() throws Exception {
        List<EntidadeJSON> entidadeJSONList;
        List<Entidade> entidadeList;
        // Entidades.json is read from the classpath and parsed with Gson into EntidadeJSON
        // objects.
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Entidades.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        Gson gson = new Gson();
        TypeToken<List<EntidadeJSON>> token = new TypeToken<List<EntidadeJSON>>() {
        };
        entidadeJSONList = gson.fromJson(br, token.getType());
        entidadeList = new ArrayList<>();
        if (entidadeJSONList != null && !entidadeJSONList.isEmpty()) {
            for (EntidadeJSON entidadeJSON : entidadeJSONList) {
                Entidade entidade = new Entidade();
                entidade.setChave(entidadeJSON.getChave());
                entidade.setNome(entidadeJSON.getNome());
                if (entidade.getTabela() == null)
                    entidade.setTabela(new ArrayList<>());
                // Member table names are resolved one by one against Tabelas.json; names with no
                // match are left out of the entity.
                for (String nomeTabela : entidadeJSON.getTabela()) {
                    Tabela tabela = buscarTabelaJSON(nomeTabela);
                    if (tabela != null)
                        entidade.getTabela().add(tabela);
                }
                entidadeList.add(entidade);
            }
        }

        return entidadeList;
    }

    /**
     * A função abaixo é utilizada para gerar a lista de sequências de importação dos arquivos CSV da tabela do arquivo
     * JSON que contém a sequência de importação.
     */
    private List<String> buscarSequenciaImportacaoJSON() throws Exception {
        SequenciaImportacao sequenciaImportacao;
        // The resource lists catalog table names in import order; executaTabelasComPadraoLegacy
        // walks it from first to last.
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/SequenciaImportacao.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<SequenciaImportacao> token = new TypeToken<SequenciaImportacao>() {
        };
        sequenciaImportacao = gson.fromJson(br, token.getType());

        return sequenciaImportacao.getTabela();
    }

    /**
     * A função abaixo é utilizada para retornar a tabela do arquivo JSON a partir do nome do CSV, do nome do zip
     * ou do nome/descrição da tabela.
     */
    private Tabela buscarTabelaJSON(String filtro) throws Exception {
        // ZIP names are turned into CSV names first, e.g. "TABELA_PARCEIROS.zip" becomes
        // "parceiros.csv".
        if (filtro.contains(".zip"))
            filtro = getNameCsvFromNameZip(filtro);
        // Tabelas.json is read and parsed again on every call.
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {
        };
        List<Tabela> tabelaList = gson.fromJson(br, token.getType());

        for (Tabela tabela : tabelaList) {
            // A ".csv" filter matches only the CSV field. Any other filter matches the table name
            // or the description, ignoring case, and the first match wins.
            if (filtro.endsWith(".csv")) {
                if (tabela.getCsv().equalsIgnoreCase(filtro))
                    return tabela;
            } else if (tabela.getNome().equalsIgnoreCase(filtro)
                    || tabela.getDescricao().equalsIgnoreCase(filtro)) {
                return tabela;
            }
        }

        return null;
    }

    /**
     * A função abaixo é utilizada para buscar apenas a lista de tabelas do arquivo JSON.
     */
    private List<Tabela> buscarListaTabelasJSON() throws Exception {
        InputStream inputStream = getClass().getResourceAsStream("/br/com/meldaria/json/Tabelas.json");
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
        Gson gson = new Gson();
        TypeToken<List<Tabela>> token = new TypeToken<List<Tabela>>() {
        };
        List<Tabela> tabelaList = gson.fromJson(br, token.getType());

        return tabelaList;
    }

    /**
     * A função abaixo é utilizada para retornar a lista de tabelas da entidade cujo nome de zip corresponde ao
     * informado.
     */
    private List<Tabela> getListTabelaToJson(String zipName) throws Exception {
        // Only "ENTIDADE_" is removed, so "ENTIDADE_PARCEIROS.zip" becomes "PARCEIROS.zip". It is
        // compared ignoring case with names like "parceiros.zip".
        zipName = zipName.replace("ENTIDADE_", "");
        List<Entidade> entidades = buscarEntidades();
        for (Entidade entidade : entidades) {
            if (createNameZIP(entidade.getChave()).equalsIgnoreCase(zipName))
                return entidade.getTabela();
        }

        return null;
    }

    private String createNameZIP(String nome) {
        // E.g. "Vendedores, representantes" becomes "vendedores_representantes.zip". It follows
        // the same rules as createNameZIPTemplate in lower case without a prefix, so the two names
        // match ignoring case.
        return nome.toLowerCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
    }

    /**
     * Resolve o arquivo de destino da entrada do zip, recusando entradas que saiam do diretório de destino.
     */
    private static File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        // The canonical paths resolve "..", so an entry like "../x.csv" lands outside the folder
        // and is refused.
        File destFile = new File(destinationDir, zipEntry.getName());

        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();

        // The trailing separator in the prefix stops a sibling folder with a longer name from
        // passing, e.g. "Importacao2" for destination "Importacao".
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("A entrada está fora do diretório de destino: " + zipEntry.getName());
        }

        return destFile;
    }

    /**
     * A função abaixo é utilizada para formatar a data informada no formato yyyyMMddHHmm, caso tenha o tipo "log"
     * será retornada apenas a hora.
     */
    private String getData(Date date, String tipo) {
        String formato = "";
        // "log" gives only the time of day. Any other type gives yyyyMMddHHmm, the compact form
        // downloadLog puts in file names.
        if ("log".equalsIgnoreCase(tipo))
            formato = "HH:mm:ss";
        else
            formato = "yyyyMMddHHmm";
        DateFormat dateFormat = new SimpleDateFormat(formato);

        return dateFormat.format(date);
    }

    /**
     * A função abaixo é utilizada para gerar o footer HTML no layout correto conforme o padrão Legacy.
     */
    private String geraHtmlFooter(String padraoLegacy) {
        StringBuilder s = new StringBuilder();
        // Legacy guides show filled examples of company, partner and product templates; other
        // guides show examples of three physical tables.
        if ("Sim".equalsIgnoreCase(padraoLegacy)) {
            s.append("  <div class=\"div002\">\r\n" +
                    "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
                    "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     " +
                    "preenchidos, sendo eles de empresas, parceiros e produtos.</p>\r\n\r\n" +
                    "    <p></p>\r\n" +
                    "    <p></p>\r\n" +
                    "    <p class=\"p002\"></p>\r\n\r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de empresas</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;CGC;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;NOMEFANTASIA;RAZAOABREV;RAZAOSOCIAL;EMAIL;\r\n" +
                    "            TELEFONE;INSCESTAD;ID_EXTERNO_CODEND;NUMEND;CEP;SIMPLES;CODREGTRIB\r\n" +
                    "            <br>\r\n" +
                    "            36;24753500000162;22;2;\r\n" +
                    "            Empresa Exemplo;Empresa Exemplo SA;Empresa Exemplo Comercial SA;contato@empresa.example;34999999999;44455566677;\r\n" +
                    "            31;121;38405000;N;3</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "           \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de parceiros</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODBAI;ID_EXTERNO_CODCID;ID_EXTERNO_CODEND;NOMEPARC;TIPPESSOA;\r\n" +
                    "            CEP;NUMEND;RAZAOSOCIAL;CGC_CPF;EMAIL;TELEFONE;IDENTINSCESTAD;ATIVO;FORNECEDOR;CLIENTE;OBSERVACOES;\r\n" +
                    "            CPL_ID_EXTERNO_CODBAIENTREGA;CPL_ID_EXTERNO_CODCIDENTREGA;CPL_ID_EXTERNO_CODENDENTREGA;CPL_CEPENTREGA;\r\n" +
                    "            CPL_NUMENTREGA\r\n" +
                    "            <br>\r\n" +
                    "            221292;24687;15555;23441;Beta Comercial;J;38400000;1678;Beta Comercial SA;40197471000156;\r\n" +
                    "            contato@beta.example;34999999999;00112233445;S;N;S;Importação teste;24687;15555;23441;38400000;1678</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "            \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> com colunas essenciais de produtos</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;ID_EXTERNO_CODGRUPOPROD;CODVOL;DESCRPROD;UNIDADE;USACODBARRASQTD;REFERENCIA;\r\n" +
                    "            TEMIPICOMPRA;TEMIPIVENDA;MARCA;REFFORN\r\n" +
                    "            <br>\r\n" +
                    "            19921222;7000000;UN;Batata Chips;M;N;912831028;20052000;N;N;Btt;9004502</p>\r\n\r\n" +
                    "    </div>\r\n\r\n");
        } else {
            s.append("  <div class=\"div002\">\r\n" +
                    "    <h2>Exemplos de <span class=\"italico\">templates</span> preenchidos</h2>\r\n" +
                    "    <p>A seguir estão apresentados três exemplos de <span class=\"italico\">templates</span>     " +
                    "preenchidos, sendo eles das tabelas TGFVEI, TCBEMP e TGFCTB.</p>\r\n\r\n" +
                    "    <p></p>\r\n" +
                    "    <p></p>\r\n" +
                    "    <p class=\"p002\"></p>\r\n\r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFVEI</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;AFERICAO;ATIVO;CODCID;CODMOTORISTA;CODPARC;CODQUEST;CODVEICULO;COMBUSTIVEL;EMITEEXPED;\r\n" +
                    "            EMPPARC;PESOMAX;PLACA;PROPRIO;RESTRICAO;TIPOAFERICAO;VIATRANSP;ANOFABRIC;ANOMOD;ANTT;CAPPOTCIL;\r\n" +
                    "            CATEGORIA;CHASSIS;CMKG;CODBEM;CODCENCUS;CODEMBARCACAO;CODEMPFOLHA;CODFORMFRETE;CODFUNC;\r\n" +
                    "            CODMARCAMOD;CODPARCPROPANTT;CODPROD;CONDVEI;CONDVIN;COR;CORDENATRAN;CORFAB;DISTEIXOS;ESPECIETIPO;\r\n" +
                    "            ESPVEI;MARCAMODELO;MAXLOTACAO;M3MAX;NOMEEMBARCACAO;NUMMOTOR;POTENCIA;RENAVAM;SERIAL;\r\n" +
                    "            TARA;TIPFORMFRETE;TIPINT;TIPO;TIPOCAR;TIPOCOMBUST;TIPOEMBARCACAO;TIPOPROP;TIPOROD;TIPOVEICULO;\r\n" +
                    "            TIPVEI;VLRDEPRECMENSAL;VLRSEGMENSAL;VOLTAGEM\r\n" +
                    "            <br>\r\n" +
                    "            2212;N;S;5357;0;0;0;3;F;S;P;0;HEX4714;S;0;K;R;2020;2020;TESTE;;;RTDIWHI123123;100;;0;2122;0;;;2150B;;;1;N;BRANCO;\r\n" +
                    "            120;BRANCO;1;CARRO;CARRO;FOX CONNECT;5;100;EMBARCAÇÃO;1245466469892;118;97795555451155;\r\n" +
                    "            AS5D46;10;;1;;;1;;0;;1;10;10;10;110</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "           \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TCBEMP</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;ACEITARHISTZERO;ACEITARVLRLANC;CODEMP;CODEMPPLACTA;CODINSTRESP;CONTADOR;CRC;DEREX;\r\n" +
                    "            DIFFCONT;DTABERTURA;DTFIMPERCTB;DTINICPERCTB;EMPCONSOLIDA;FORMATRIB;INDADMFUNCLU;INDALIQCSLL;INDAREACOM;INDATIVEXT;\r\n" +
                    "            INDATIVRURAL;INDCAPINF;INDCOMEXP;INDCOPADOMUNDO;INDDOAELEIT;INDECOMTI;INDFIN;INDINOVTEC;INDLUCEXP;INDOLIMPIADAS;\r\n" +
                    "            INDOPEXT;INDOPVINC;INDPADIS;INDPAISAPAIS;INDPARTCOLIG;INDPARTCONS;INDPARTEXT;INDPATVD;INDPGTOEXT;INDPGTOREM;\r\n" +
                    "            INDPJENQUAD;INDPJHAB;INDPOLOAM;INDRECAP;INDRECEXT;INDRECINE;INDRECOPA;INDRECRECEITA;INDREDISEN;INDREICOMP;INDREIDI;\r\n" +
                    "            INDREIF;INDRENDSERV;INDREPENEC;INDREPES;INDREPNBLREDES;INDRESIDUOSSOLID;INDRETAERO;INDRETID;INDROYPAG;INDROYREC;\r\n" +
                    "            INDVENDEXP;INDZONEXP;MASCCTA;NUMLOTESAUT;OPTEXTRTT;OPTPAES;OPTREFIS;PERCRATEIO;SIMBVLRNEG;TIPPERIODO;UTILCENCUS;\r\n" +
                    "            UTILPROJ;APURCSLL;ARQLOGOMARCA;CABDEM;CODCTACTBENCRES;CODEMPORIG;CTAREDAUT;DIGCTA;FORMAAPUR;FORMAAPURI;INDMUDANCPC;\r\n" +
                    "            NROLOTEMNUALFIM;NROLOTEMNUALINI;NROORDEM;NROORDEM_R;NUMDIARIO;PERALTQDCOM;PJSUJEITACSLL;REFERENCIA;TIPATUALSALDOS;\r\n" +
                    "            TIPENT;TIPESCPRE;TPOEMPRESA;UFCRCCONTADOR;ULTPAGDIARIO;USAEMPAUXCTBZ\r\n" +
                    "            <br>\r\n" +
                    "            TCBEMP 01;S;S;53;53;3;TESTE;0;S;N;07/07/2021 00:00:00;12/12/2021 00:00:00;07/07/2021 00:00:00;N;7;N;S;N;S;N;S;N;S;N;S;N;\r\n" +
                    "            S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;N;1;S;N;S;N;S;N;S;N;S;N;S;N;S;N;S;123456;R;S;N;S;0.5;2;B;S;N;D;TESTE;TESTE;0;53;0;\r\n" +
                    "            1;T;T;0;456;123;234;345;567;N;3;01/08/2021;L;03;L;1;MG;456;S</p>\r\n\r\n" +
                    "    </div>\r\n\r\n" +
                    "            \r\n" +
                    "    <h3>Exemplo de <span class=\"italico\">template</span> da tabela TGFCTB</h3>\r\n" +
                    "    <div class=\"scrollmenu\">\r\n\r\n" +
                    "        <p class=\"p001\">AD_IDEXTERNO;CENCUSCONST;CODTIPOPER;CTACTBCONST;CODCTACTB;DC;LANCAMENTO;PROJCONST;SEQUENCIA;SINTETIZA;\r\n" +
                    "            TIPDT;CODCENCUS;CODCTACTBTRANS;CODEMP;CODHISTCTB;CODPROJ;CTACTBCONSTTRANS;FORMULA;HISTORICO;TIPCTBZCOMPANY;\r\n" +
                    "            TIPEMPCOMPANY;TIPOEMPORIG\r\n" +
                    "            <br>\r\n" +
                    "            901;S;1000;S;0;C;123;N;4;S;B;010500;0;4;0;R;N;4000;TESTE;E;M;C</p>\r\n\r\n" +
                    "    </div>\r\n\r\n");
        }
        // The footer closes the body and html elements, so it must be appended after every table
        // section.
        s.append(" <br>" +
                "     <h2>Maiores informações</h2>\r\n" +
                "        <p>Para mais informações consulte o <span class=\"negrito-sublinhado\">Manual do Sistema</span> na <span class=\"negrito-sublinhado\">Central de Ajuda</span> e os links abaixo:</p>\r\n" +
                "    \t\t  <ul>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/1500005397701-Legacy-Gen%C3%A9rico-Importa%C3%A7%C3%A3o\">Central de Ajuda Legacy Genérico</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">Central de ajuda do dicionário de dados</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://ajuda.empresa.example/hc/pt-br/articles/360044603894-DBExplorer\">Central de ajuda do DBExplorer</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">[Vídeo] Criação da coluna AD_IDEXTERNO</a></li>\r\n" +
                "    \t\t    <li><a href=\"https://docs.google.com/document/d/1CaMV_ALUeHxXker2xe90iV4EC8Ifgdk0-cjNUQoMw6s/edit?usp=sharing\">Dúvidas frequentes</a></li>\r\n" +
                "    \t\t  </ul>" +
                "<img class=\"img-logo-meldaria\" src=\"https://www.empresa.example/wp-content/uploads/2021/02/logo-1.png\">  " +
                "</div>\r\n\r\n" +
                "</body>\r\n" +
                "</html>");

        return s.toString();
    }

    /**
     * Builds the HTML header and the introductory text of the Legacy Genérico import guide.
     * The relationship section differs depending on whether the template follows the Legacy standard.
     */
    private String geraHtmlHeader(String padraoLegacy){

        // The header opens the document, styles and body. Each table section and then
        // geraHtmlFooter must follow it.
        StringBuilder s = new StringBuilder();

        s.append(
                "<!DOCTYPE html> \r\n" +
                "<html>\r\n" +
                "<head>\r\n" +
                "    <link href='https://fonts.googleapis.com/css?family=Roboto' rel='stylesheet'>\r\n" +
                "<style>\r\n" +
                "\r\n" +
                "    .div001 {\r\n" +
                "        margin-left: 250px;\r\n" +
                "        margin-bottom: 30px;\r\n" +
                "        text-align: justify;\r\n" +
                "        width: 70%;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .div003 {\r\n" +
                "        margin-left: 100px;\r\n" +
                "        margin-bottom: 30px;\r\n" +
                "        text-align: justify;\r\n" +
                "        width: 80%;\r\n" +
                "        margin-top: 30px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .div002 {\r\n" +
                "        margin-left: auto;\r\n" +
                "        margin-right: auto;\r\n" +
                "        text-align: justify;\r\n" +
                "        width: 80%;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .img-logo {\r\n" +
                "        height: 300px;\r\n" +
                "        width: 80%;\r\n" +
                "        margin-left: 150px;\r\n" +
                "        margin-top: 5%;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .img-logo-meldaria {\r\n" +
                "        height: 50;\r\n" +
                "        width: 200px;\r\n" +
                "        margin-left: 150px;\r\n" +
                "        margin-top: 10%;\r\n" +
                "        float: right;\r\n" +
                "        margin-bottom: 10%;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .s001 {\r\n" +
                "        text-align: center;\r\n" +
                "        margin-bottom: 50px;\r\n" +
                "        color: #66cc66;\r\n" +
                "        font-family: 'Roboto';\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .s002 {\r\n" +
                "        text-align: left;\r\n" +
                "        margin-bottom: 20px;\r\n" +
                "        margin-left: auto;\r\n" +
                "        margin-right: auto;\r\n" +
                "        text-align: justify;\r\n" +
                "        line-height: 1.5;\r\n" +
                "        width: 80%;\r\n" +
                "        font-family: 'Roboto';" +
                "        font-size: 18px;" +
                "        color: #2e3c50;" +
                "    }\r\n" +
                "\r\n" +
                "    .center-table {\r\n" +
                "         margin-left: auto;\r\n" +
                "         margin-right: auto;\r\n" +
                "         margin-bottom: 50px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    h2,h1,h3,h4 {\r\n" +
                "        font-family: 'Roboto';\r\n" +
                "        color: #66cc66;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    p {\r\n" +
                "        font-family: arial, sans-serif;\r\n" +
                "        font-size: 18px;\r\n" +
                "        text-align: justify;\r\n" +
                "        text-indent: 50px;\r\n" +
                "        line-height: 1.5;\r\n" +
                "        color: #2e3c50;\r\n" +
                "        font-family: 'Roboto';" +
                "    }\r\n" +
                "\r\n" +
                "    li {\r\n" +
                "        font-family: arial, sans-serif;\r\n" +
                "        font-size: 18px;\r\n" +
                "        text-align: justify;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .p001 {\r\n" +
                "        font-family: arial, sans-serif;\r\n" +
                "        font-size: 18px;\r\n" +
                "        font-style: italic;  \r\n" +
                "        text-align: justify;\r\n" +
                "        text-indent: 0px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .p002 {\r\n" +
                "        margin-bottom: 50px;\r\n" +
                "        text-align: justify;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    table {\r\n" +
                "        font-family: arial, sans-serif;\r\n" +
                "        border-collapse: collapse;\r\n" +
                "        width: 80%;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    td, th {\r\n" +
                "        border: 1px solid #0c0c0c;\r\n" +
                "        text-align: left;\r\n" +
                "        padding: 8px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .th-center {\r\n" +
                "        border: 1px solid #0c0c0c;\r\n" +
                "        text-align: center;\r\n" +
                "        padding: 8px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    tr:nth-child(even) {\r\n" +
                "        background-color:#f2f0ef;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .tr-white{\r\n" +
                "        background-color: rgb(134, 45, 45);\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    div.scrollmenu {\r\n" +
                "        background-color:#f2f0ef;\r\n" +
                "        overflow: auto;\r\n" +
                "        white-space: nowrap;\r\n" +
                "    }\r\n" +
                "\r\n" +
                ".center-img {\r\n" +
                "  display: block;\r\n" +
                "  margin-left: auto;\r\n" +
                "  margin-right: auto;\r\n" +
                "  width: 95%;\r\n" +
                "}\r\n" +
                "    div.scrollmenu p {\r\n" +
                "        display: inline-block;\r\n" +
                "        color: #2b2727;\r\n" +
                "        text-align: left;\r\n" +
                "        padding: 14px;\r\n" +
                "        text-decoration: none;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    div.scrollmenu a:hover {\r\n" +
                "        background-color: #777;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .verde {\r\n" +
                "        color:#66cc66;\r\n" +
                "        font-weight: bold;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .negrito {\r\n" +
                "        font-weight: bold;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .italico {\r\n" +
                "        font-style: italic; \r\n" +
                "    }\r\n" +
                "    .negrito-sublinhado {\r\n" +
                "        font-weight: bold;\r\n" +
                "        text-decoration: underline;\r\n" +
                "    }\r\n" +
                "    .margem30 {\r\n" +
                "        margin-bottom: 30px;\r\n" +
                "    }\r\n" +
                "    .margem-left-150 {\r\n" +
                "        margin-left: 150px;\r\n" +
                "    }\r\n" +
                "    .margem-left-100 {\r\n" +
                "        margin-left: 100px;\r\n" +
                "    }\r\n" +
                "\r\n" +
                "    .justo {\r\n" +
                "        text-align: justify;\r\n" +
                "    }\r\n" +
                "    .centralizado {\r\n" +
                "        text-align: center;\r\n" +
                "    }\r\n" +
                "</style>\r\n" +
                "</head>\r\n" +
                "<body>\r\n" +
                "\r\n" +
                "    <img class=\"img-logo\" src=\"http://www.vendor.example/files-extras/lps/ind-manual/Topobanner.png\">\r\n" +
                "\r\n" +
                "    <div class=\"s001\">\r\n" +
                "        <h2>Legacy Genérico</h2>\r\n" +
                "    </div>"
        );

        s.append("<div class=\"s002\">\r\n\r\n" +
                "        <h2>Introdução</h2>\r\n\r\n" +
                "        " +
                "<p>Este documento tem por finalidade orientar quanto às regras e forma de preenchimento \r\n" +
                "        das colunas dos <span class=\"italico\">templates</span>, \r\n" +
                "        que estão disponíveis para <span class=\"italico\">download</span> e importação no Legacy Genérico.\r\n" +
                "</p>\r\n        \r\n" +
                "</div>");

        s.append("<div class=\"s002\">\r\n");

        s.append("\r\n        <h2>Padrão Legacy</h2>\r\n\r\n" +
                "        <p>Os <span class=\"italico\">templates</span> disponíveis no Legacy Genérico estão categorizados por dois padrões \r\n" +
                "           de importação: as importações que seguem o padrão Legacy e as que não seguem. \r\n" +
                "           Esta indicação está disponível na coluna \"Padrão Legacy\" da aba \"Baixar <span class=\"italico\">Templates</span>\" do \r\n" +
                "           Legacy Genérico.</p>\r\n\r\n " +
                "       <p>Desta forma, os templates que possuírem a informação \"Sim\", nesta coluna, seguem \r\n" +
                "           o padrão Legacy de importação; já os <span class=\"italico\">templates</span> que possuírem a informação \"Não\", não \r\n" +
                "           utilizam do padrão. Esta indicação deve ser observada, e seguida, para o correto \r\n" +
                "           preenchimento dos <span class=\"italico\">templates</span>, e para o bom comportamento da importação de \r\n" +
                "           dados em si.</p>\r\n\r\n " +
                "       <p>A seguir estão as diferenças entre os dois tipos de padrão.</p>\r\n\r\n        " +
                "<h3><span class=\"italico\">Templates</span> que seguem o padrão Legacy</h3>\r\n\r\n " +
                "       <p>Os <span class=\"italico\">templates</span> que seguem o padrão Legacy possuem tratativas específicas que \r\n" +
                "           possibilitam, ao usuário, escolher entre importar <span class=\"italico\">templates</span> contendo apenas as colunas \r\n" +
                "           essenciais, ou todas as colunas de um determinado cadastro ou movimentação.</p>\r\n\r\n" +
                "        <p>Além desta, existem tratativas específicas para otimizar o preenchimento dos \r\n" +
                "           <span class=\"italico\">templates</span> e a importação em si, no que tange o relacionamento de dados através das \r\n" +
                "           colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\".</p>\r\n\r\n        " +
                "<h3><span class=\"italico\">Templates</span> que NÃO seguem o padrão Legacy</h3>\r\n\r\n " +
                "       <p>Os <span class=\"italico\">templates</span> que NÃO seguem o padrão Legacy não possuem as tratativas \r\n" +
                "           específicas mencionadas para os <span class=\"italico\">templates</span> que seguem o padrão.</p>\r\n\r\n" +
                "        <p>Estes <span class=\"italico\">templates</span> possuem apenas o \".csv\" contendo todas as colunas presentes na \r\n" +
                "           respectiva tabela. Além disso, as tratativas para relacionamento de dados, que são as \r\n" +
                "           colunas iniciadas com o prefixo \"ID_EXTERNO_+[nome da coluna]\", não estão disponíveis \r\n" +
                "           para <span class=\"italico\">templates</span> que não possuem o padrão Legacy.</p>\r\n\r\n " +
                "       <p>Acesse o manual do Legacy Genérico " +
                "<a href=\"https://help.vendor.example/hc/pt-br/articles/1500005397701-Legacy-Gen%C3%A9rico-Importa%C3%A7%C3%A3o\">" +
                "clicando aqui</a> para consultar mais detalhes \r\n" +
                "           sobre o padrão Legacy.</p>\r\n\r\n");

        // The Legacy variant explains AD_IDEXTERNO and ID_EXTERNO_ linking. The other variant
        // explains AD_IDEXTERNO only as the key for updating existing records.
        if ("Sim".equalsIgnoreCase(padraoLegacy)){
            s.append("\r\n        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>" +
                    "\r\n        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras tabelas, a seguir estão apresentadas \r\n" +
                    "           as formas disponíveis para uma correta importação dos arquivos.</p>\r\n\r\n");

            s.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n\r\n" +
                    "        <p>Quando os registros do <span class=\"italico\">template</span> a ser importado \r\n" +
                    "        servirem de referência para relacionamento de dados \r\n" +
                    "        com registros de outros <span class=\"italico\">templates</span>, será necessário criar a coluna \"AD_IDEXTERNO\" \r\n" +
                    "        no dicionário de dados do sistema ERP, bem como o seu índice no banco de dados.</p>\r\n\r\n" +
                    "        <p>Além disso, será necessário adicionar a coluna \"AD_IDEXTERNO\" aos arquivos \".csv\" quando os registros \r\n" +
                    "        dos <span class=\"italico\">templates</span> a serem importados servirem de referência para relacionamento de dados \r\n" +
                    "        com registros de outros <span class=\"italico\">templates</span>. A coluna deve ser criada de acordo com a imagem a seguir:</p>" +
                    "\r\n\r\n        <img class=\"center-img\" style=\"border:2px solid black\" \r\n        src=\"https://help.vendor.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n\r\n" +
                    "        <p>Esta coluna deve ser utilizada para preenchimento dos <span class=\"italico\">ID's</span> de cada um dos registros que serão importados \r\n" +
                    "        de acordo com o sistema legado. Estes <span class=\"italico\">ID's</span> serão a referência para a realização dos vínculos existentes \r\n" +
                    "        entre os cadastros e movimentações a serem importados, por isso devem ser corretamente preenchidos \r\n" +
                    "        quando forem utilizados, caso contrário os vínculos não serão realizados e irão acarretar em \r\n" +
                    "        problemas durante a importação ou inconsistências nos dados importados.</p>\r\n\r\n" +
                    "        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n\r\n" +
                    "        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" +
                    "        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
                    "        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
                    "        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n\r\n" +
                    "        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
                    "        dados <a href=\"https://help.vendor.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
                    "        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do sistema ERP.</p>\r\n\r\n    </div>");

            s.append("<div class=\"s002\">\r\n\r\n" +
                    "        <h3>Colunas iniciadas com \"ID_EXTERNO\"</h3>\r\n\r\n" +
                    "        <p>Os <span class=\"italico\">templates</span> que possuírem colunas iniciadas com o prefixo  \"ID_EXTERNO_+[nome da coluna]\" \r\n" +
                    "        fazem referência a coluna \"AD_IDEXTERNO\" de outros <span class=\"italico\">templates</span> de tabela, por isso devem ser \r\n" +
                    "        preenchidos com o valor do \"AD_IDEXTERNO\" correspondente ao registro no qual deve ser realizado o vínculo.</p>\r\n\r\n" +
                    "        <p>Um exemplo para esta situação é o <span class=\"italico\">template</span> de empresas, que se relaciona \r\n" +
                    "        com os <span class=\"italico\">templates</span> de bairro,\r\n" +
                    "        cidade e endereço. Desta forma as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" +
                    "        do <span class=\"italico\">template</span> de empresas deve ser preenchido com os respectivos valores dos \r\n" +
                    "        registros na coluna \"AD_IDEXTERNO\" \r\n" +
                    "        dos <span class=\"italico\">templates</span> correspondentes.</p>\r\n\r\n" +
                    "        <p>Caso seja necessário, é possível referenciar registros em um <span class=\"italico\">template</span> utilizando, \r\n" +
                    "        como dado para o vínculo,\r\n" +
                    "        o código do sistema ERP. Para isso é necessário que a coluna iniciada com \"ID_EXTERNO_\", que não será \r\n" +
                    "        utilizada, seja removida do arquivo \".csv\"; em seu lugar deverá ser inserida a coluna (com o mesmo nome \r\n" +
                    "        no banco de dados) correspondente ao dado a ser vinculado, bastando preenchê-la com o código do sistema ERP \r\n" +
                    "        do registro em questão.</p>\r\n\r\n" +
                    "        <p>Utilizando novamente o <span class=\"italico\">template</span> de empresas para exemplificar essa situação, \r\n" +
                    "        caso seja necessário \r\n" +
                    "        utilizar o código de bairro, cidade e endereço do sistema ERP ao invés dos <span class=\"italico\">ID's</span> externos \r\n" +
                    "        nos <span class=\"italico\">templates</span> \r\n" +
                    "        correspondentes, basta remover as colunas \"ID_EXTERNO_CODBAI\", \"ID_EXTERNO_CODCID\" e \"ID_EXTERNO_CODEND\" \r\n" +
                    "        do arquivo \".csv\", adicionar as colunas \"CODBAI\", \"CODCID\" e \"CODEND\", e preencher as mesmas com os \r\n" +
                    "        respectivos códigos de registros que serão utilizados para realizar os vínculos.</p>\r\n\r\n" +
                    "    </div>\r\n");

            s.append("<div class=\"s002\">\r\n\r\n" +
                    "        <h2>Tipos de <span class=\"italico\">Templates</span></h2>\r\n" +
                    "        <p>Todos os arquivos baixados serão salvos com a extensão \".zip\" por contemplarem, \r\n" +
                    "        pelo menos, um arquivo \".csv\" separados por \";\" e um \"leia-me.html\". Vale destacar que dependendo \r\n" +
                    "        do tipo de <span class=\"italico\">template</span> selecionado haverá mais de um arquivo \".csv\", como veremos a seguir:</p>\r\n\r\n\r\n" +
                    "        <h3><span class=\"italico\">Templates</span> de tabelas</h3>\r\n" +
                    "        <p><span class=\"italico\">Templates</span> de tabelas são os arquivos \".zip\" compostos por um arquivo \".csv\" que \r\n" +
                    "        contém as colunas a serem preenchidas e um arquivo \".html\" com as \r\n" +
                    "        instruções para o preenchimento.</p>\r\n\r\n" +
                    "        <h3><span class=\"italico\">Templates</span> de entidades</h3>\r\n" +
                    "        <p><span class=\"italico\">Templates</span> de entidades são arquivos \".zip\" compostos  pelos arquivos \".csv\" \r\n" +
                    "        de um grupo de tabelas que compõem a entidade selecionada e o arquivo \".html\" \r\n" +
                    "        com as instruções para o preenchimento de cada um dos arquivos.</p>\r\n\r\n\r\n" +
                    "        <h3>Colunas dos <span class=\"italico\">templates</span></h3>\r\n" +
                    "        <p>No momento de baixar os <span class=\"italico\">templates</span>, o Legacy Genérico oferece \r\n" +
                    "        duas opções de <span class=\"italico\">download</span> tanto para \r\n" +
                    "        <span class=\"italico\">templates</span> de tabela, quanto \r\n" +
                    "        para os <span class=\"italico\">templates</span> de entidades. São elas:</p>\r\n" +
                    "         \r\n" +
                    "        <h4><span class=\"italico\">Template</span> apenas com as colunas essenciais</h4>\r\n" +
                    "        <p>O arquivo \".zip\" baixado irá conter um arquivo leia-me \".html\" e o(s) \r\n" +
                    "        <span class=\"italico\">template(s)</span> \".csv\" com as colunas essenciais da tabela ou entidade selecionada.</p>\r\n" +
                    "         \r\n" +
                    "        <h4><span class=\"italico\">Template</span> com todas as colunas</h4>\r\n" +
                    "        <p>O arquivo \".zip\" irá conter um arquivo leia-me \".html\" e o(s) \r\n" +
                    "        <span class=\"italico\">template(s)</span> \".csv\" com todas as colunas da tabela ou entidade selecionada.</p>\r\n\r\n");
        } else {
            s.append("\r\n        <h2 class=\"margem30\">Relacionamento entre tabelas</h2>\r\n" +
                    "        <p>Caso o arquivo \".csv\" possua colunas que fazem referência a dados de outras \r\n" +
                    "           tabelas, estes dados relacionados devem ser verificados e corretamente preenchidos no \r\n" +
                    "           arquivo para evitar erros na importação ou problemas no relacionamento de dados.</p>\r\n\r\n " +
                    "       <p>Para relacionar dados utilizando o código do sistema ERP, é necessário que as \r\n" +
                    "           colunas que requerem este código sejam preenchidas com o valor correspondente \r\n" +
                    "           ao registro em questão.</p>\r\n\r\n");
            s.append("        <h3>Coluna \"AD_IDEXTERNO\"</h3>\r\n\r\n        <p>Para que seja possível realizar a " +
                    "atualização de registros, será necessário criar a \r\n" +
                    "        coluna \"AD_IDEXTERNO\" no dicionário de dados do sistema ERP, bem como o seu índice \r\n" +
                    "        no banco de dados.</p>\r\n\r\n" +
                    "        <p>Esta coluna será utilizada como chave para verificar se um registro que será \r\n" +
                    "        importado para uma determinada tabela já existe na base. Os registros já existentes serão \r\n" +
                    "        atualizados de acordo com os dados informados no <span class=\"italico\">template</span> \".csv\", caso a opção \r\n" +
                    "        \"Atualizar os registros\" tenha sido selecionada para a pergunta \"Deseja atualizar os \r\n" +
                    "        registros existentes?\" na aba \"Importar Dados\" do Legacy Genérico.</p>\r\n\r\n" +
                    "        <p>Caso a opção \"Não atualizar\" tenha sido selecionada, os registros que possuírem o \r\n" +
                    "        valor da coluna \"AD_IDEXTERNO\", coincidente com algum valor na coluna de mesmo \r\n" +
                    "        nome no \".csv\", serão ignorados na importação e os dados já existentes na base serão " +
                    "mantidos. </p>\r\n\r\n        <p>A coluna \"AD_IDEXTERNO\" deve ser criada de acordo com a imagem a seguir:</p>\r\n\r\n" +
                    "        <img class=\"center-img\" style=\"border:2px solid black\" \r\n" +
                    "        src=\"https://help.vendor.example/hc/article_attachments/1500011197562/mceclip2.png\">\r\n\r\n" +
                    "        <p><a href=\"https://www.youtube.com/watch?v=ZEJWGODXRAw\">Clique aqui</a> para visualizar um vídeo com o procedimento de criação da coluna \"AD_IDEXTERNO\".</p>\r\n\r\n" +
                    "        <p>Conforme mencionado neste documento, é recomendável criar também um índice \r\n" +
                    "        para as colunas \"AD_IDEXTERNO\". Este índice, ao ser criado, irá contribuir, \r\n" +
                    "        consideravelmente para uma melhor performance da importação, reduzindo o tempo \r\n" +
                    "        necessário para consulta de dados relacionados aos registros que serão processados.</p>\r\n\r\n" +
                    "        <p>Para maiores informações sobre a criação de colunas no dicionário de \r\n" +
                    "        dados <a href=\"https://help.vendor.example/hc/pt-br/articles/360044597294-Dicion%C3%A1rio-de-Dados\">clique aqui</a> \r\n" +
                    "        para acessar a <span class=\"negrito-sublinhado\">Central de Ajuda</span> do sistema ERP.</p>\r\n\r\n");
        }

        s.append(
                "        <h2>Arquivo Leia-me</h2>\r\n" +
                "        <p> O arquivo leia-me fornece uma descrição completa de cada uma das colunas a serem preenchidas \r\n" +
                "        no arquivo \".csv\" da tabela. No caso dos <span class=\"italico\">templates</span> de entidade \r\n" +
                "        as informações abrangem cada \r\n" +
                "        um dos arquivos que a compõem. Essa descrição inclui:</p> \r\n\r\n" +
                "        <span class=\"negrito\">Coluna:</span>\r\n" +
                "        Representa o nome da coluna na tabela.\r\n\r\n" +
                " <br>        <span class=\"negrito\">Tipo:</span>\r\n" +
                "        Representa o tipo de dado que deve ser preenchido na coluna.\r\n\r\n" +
                " <br>        <span class=\"negrito\">Tamanho:</span>\r\n" +
                "        Representa o limite máximo de caracteres que é permitido na coluna.\r\n\r\n" +
                " <br>        <span class=\"negrito\">Descrição:</span>\r\n" +
                "        Apresenta uma breve descrição da coluna.\r\n\r\n" +
                " <br>        <span class=\"negrito\">Essencial:</span>\r\n" +
                "        Se marcada com um \"X\", o preenchimento da coluna no \".csv\" é essencial.\r\n\r\n" +
                " <br>        <span class=\"negrito\">Valor <span class=\"italico\">default</span>:</span>\r\n" +
                "        Informa se existe um valor <span class=\"italico\">default</span> para a coluna caso não seja informado nenhum dado.\r\n" +
                "        Para as colunas que não possuem um valor padrão a linha da coluna estará vazia. \r\n\r\n " +
                "<br> \t   <span class=\"negrito\">Valores permitidos / Descrição:</span>\r\n" +
                "        Quando existe uma lista de valores permitidos, o campo só poderá receber um dos valores listados.\t\t   " +
                        "Esta coluna apresenta os valores seguidos de suas respectivas descrições (separados por \"->\"). \t\t   " +
                        "Exemplo: N -> Não. Apenas o valor deve ser preenchido no <span class=\"italico\">template</span> \".csv\".\r\n\r\n " +
                "<br>        <h2>Informações do(s) <span class=\"italico\">template(s)</span></h2>\r\n" +
                "        <p>A seguir estão as informações das colunas que compõem \r\n" +
                "        a(s) tabela(s) do <span class=\"italico\">template</span> baixado.</p>\r\n" +
                "    </div>\r\n    \r\n");

        return s.toString();

    }

	/**
	 * Montar no formato HTML para exibição das tabelas na interface, 
	 * @param tabelas
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @throws Exception
	 */
	private byte[] montaHtmlEntidades(List<Tabela> tabelas, boolean isObrigatorios, String padraoLegacy) throws Exception {
		// The guide for an entity template has one header, one section per member table and one
		// footer, encoded as UTF-8.
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padraoLegacy));
		for(Tabela tab : tabelas)
			s.append(montaTabela(tab, isObrigatorios, padraoLegacy));
		s.append(geraHtmlFooter(padraoLegacy));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Montar no formato HTML para exibição das tabelas na interface, 
	 * @param tabela
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @throws Exception
	 */
	private byte[] montaHtml(Tabela tabela, boolean isObrigatorios, String padraoLegacy) throws Exception {
		// Same layout as montaHtmlEntidades, with a single table section.
		StringBuilder s = new StringBuilder();
		s.append(geraHtmlHeader(padraoLegacy));
		s.append(montaTabela(tabela, isObrigatorios, padraoLegacy));
		s.append(geraHtmlFooter(padraoLegacy));
		return s.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Método validador de DB.
	 * @return Caso o banco em questão seja Oracle, a execução validará esta condição.
	 * @throws MGEModelException
	 */
	public static boolean isOracleDb() throws MGEModelException {

		// Dialect code 0 is treated as Oracle. Every other dialect takes the SQL Server syntax
		// used throughout the class.
		boolean isOracleDb = false;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			// Any failure reaching the dialect is rethrown as MGEModelException.
			isOracleDb = 0 == dialectDB;
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return isOracleDb;
	}

	/**
	 * Monta a tabela html
	 * @param tabela
	 * @param isObrigatorios
	 * @param padraoLegacy
	 * @return String montada
	 * @throws Exception
	 */
	private String montaTabela(Tabela tabela, boolean isObrigatorios, String padraoLegacy) throws Exception {

		// Opens its own dictionary session for the queries of this section and closes it before
		// returning.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();

		String nomeCampo = "";
		String siglaTipoCampo = "";
		String tipoCampo = "";
		String descricaoCampo = "";
		String nomeTabela = "";
		String tamCampo = "";
		String strObrigatorio = "";
		String strValorDefault = "";
		String strValoresPermitidos = "";

		StringBuilder s = new StringBuilder();

		// The section title uses the lower-case description for Legacy templates and the physical
		// table name otherwise.
		s.append("    <div class=\"s002\">\r\n" + 
				"        <h2><span class=\"italico\">Template</span> de "+ ("Sim".equalsIgnoreCase(padraoLegacy) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) +"</h2>\r\n" + 
				"\t\t   <p>A tabela a seguir apresenta as descrições das colunas " + 
				"\t\t\t  existentes no <span class=\"italico\">template</span> da tabela de "+ ("Sim".equalsIgnoreCase(padraoLegacy) ? tabela.getDescricao().toLowerCase() : tabela.getNome()) +":</p>" + 
				"    </div>" + 
		"");

		// TGFEXC templates carry an extra note on which columns identify the record to update.
		if(tabela.getNome().equalsIgnoreCase("TGFEXC")) {
			s.append(" <div class=\"s002\"> <p> <span class=\"negrito\">Nota:</span> Em casos onde for necessário realizar a atualização de um registro de exceção de tabela de preço, \r\n" + 
					"deve ser utilizado como referência as colunas \"ID_EXTERNO_COD_PROD\" e \"ID_EXTERNO_CODTAB\", \r\n" + 
					"preenchendo-as com os respectivos \"AD_IDEXTERNO\" do produto e da tabela de preços que deve ter \r\n" + 
					"o seu registro de exceção atualizado. </p> </div>");
		}
		s.append(	   "<table class=\"center-table\">\r\n" + 
				"  <tr>\r\n" + 
				"        <th class=\"th-center\" colspan=\"7\">Tabela: "+ tabela.getNome() + " (" + tabela.getDescricao()+") </td>\r\n" + 
				"  </tr>\r\n" + 
				"  <tr class=\"tr-white\">\r\n" + 
				"    <th>Coluna</th>\r\n" + 
				"    <th class=\"centralizado\">Tipo</th>\r\n" + 
				"    <th>Tamanho</th>\r\n" + 
				"    <th>Descrição</th>\r\n" + 
				"    <th>Essencial</th>\r\n" + 
				"    <th>Valor <span class=\"italico\">default</span></th>\r\n" +
				"    <th>Valores permitidos / Descrição</th>\r\n" +
				"  </tr>\r\n");


		// First the essential columns. For non-Legacy templates the query has no essential filter,
		// so this already returns every column.
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padraoLegacy);
		List<String> camposAdicionados;

		camposAdicionados = new ArrayList<String>();

		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");

		//Adiciona o campo AD_IDEXTERNO na tabela genérica.
		if(adIdexterno != null || !("Sim".equalsIgnoreCase(padraoLegacy))) {
			s.append(montaLinhaTabela("AD_IDEXTERNO","", isOracleDb() ? "VARCHAR2" : "varchar", "256","Id do Sistema de Origem" , "x", "", ""));
			camposAdicionados.add("AD_IDEXTERNO");
		}

		// Every value printed is read from the result set rows; camposAdicionados collects the
		// names written so later steps skip them.
		montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padraoLegacy);

		//popula campos genéricos que não existem no sistema
		if(tabela.getColuna()!= null && !tabela.getColuna().isEmpty()) {
			for(Coluna coluna : tabela.getColuna()) {
				if(!camposAdicionados.contains(coluna.getNome())) {
					// TIPGRUPO and TIPGRUPOPROD are shown as one-character text.
					if(coluna.getNome().equalsIgnoreCase("TIPGRUPO") || coluna.getNome().equalsIgnoreCase("TIPGRUPOPROD")) {
						tipoCampo = isOracleDb() ? "VARCHAR2" : "varchar";
						tamCampo = "1";
					}
					s.append(montaLinhaTabela(coluna.getNome(),siglaTipoCampo, tipoCampo, tamCampo, coluna.getDescricao(), "x", "", ""));

				}
			}
		}

		// Only full Legacy templates list the non-essential dictionary columns after the essential
		// ones.
		if(!isObrigatorios && "Sim".equalsIgnoreCase(padraoLegacy)) {
			/* Realiza busca e montagem dos campos não obrigatórios */
			result = buscarCamposTabela(tabela, false, jdbcWrapper, padraoLegacy);
			montaTabelaResultSet(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos, nomeTabela, result, tabela, isObrigatorios, camposAdicionados, s, padraoLegacy);
		}

		JdbcWrapper.closeSession(jdbcWrapper);
		s.append("</table>\r\n");

		return s.toString();
	}

	/**
	 * Popular os atributos de cada linha da tabela no HTML
	 * @param nomeCampo
	 * @param siglaTipoCampo
	 * @param tipoCampo
	 * @param tamCampo
	 * @param descricaoCampo
	 * @param strObrigatorio
	 * @param strValorDefault
	 * @param strValoresPermitidos
	 * @return String com a montagem
	 */
	private String montaLinhaTabela(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo, String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos) {

		StringBuilder s = new StringBuilder();

		// Date columns get an example of the expected format in their description: date and time
		// for H, date only for D.
		if(tipoCampo.equalsIgnoreCase("DATE") || tipoCampo.equalsIgnoreCase("datetime")) {
			if(siglaTipoCampo.equalsIgnoreCase("H")) {
				descricaoCampo = descricaoCampo + "<br>" + "(Exemplo: 31/12/2021 23:59:59)";
			}else if(siglaTipoCampo.equalsIgnoreCase("D")) {
				descricaoCampo = descricaoCampo + "<br>" + "(Exemplo: 31/12/2021)";
			}
		}

		// One HTML table row, with the cells in the order of the headings written by montaTabela.
		s.append("  <tr>\r\n" + 
				"    <td>"+nomeCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+tipoCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+tamCampo+"</td>\r\n" + 
				"    <td>"+descricaoCampo+"</td>\r\n" + 
				"    <td class=\"centralizado\">"+strObrigatorio+"</td>\r\n" + 
				"    <td>"+strValorDefault+"</td>\r\n" + 
				"    <td>"+strValoresPermitidos+"</td>\r\n" + 
				"  </tr>\r\n");

		return s.toString();
	}

	/**
	 * Realiza a manipulação da tabela e montagem do resto da tabela
	 * @param nomeCampo;
	 * @param siglaTipoCampo;
	 * @param tipoCampo;
	 * @param tamCampo;
	 * @param descricaoCampo;
	 * @param strObrigatorio;
	 * @param strValorDefault;
	 * @param strValoresPermitidos;
	 * @param nomeTabela;
	 * @param result;
	 * @param tabela;
	 * @param isObrigatorios;
	 * @param camposAdicionados;
	 * @param table;
	 * @param padraoLegacy;
	 * @throws SQLException;
	 * @throws MGEModelException;
	 */
	private void montaTabelaResultSet(String nomeCampo, String siglaTipoCampo, String tipoCampo, String tamCampo,
			String descricaoCampo, String strObrigatorio, String strValorDefault, String strValoresPermitidos,
			String nomeTabela, ResultSet result, Tabela tabela, boolean isObrigatorios, List<String> camposAdicionados,
			StringBuilder table, String padraoLegacy) throws SQLException, MGEModelException {


		// Holds the catalog column linked to the current dictionary column, if any.
		Coluna coluna;

		if(result != null)
			while(result.next()) {
				nomeTabela = result.getString("TABLE_NAME");
				siglaTipoCampo = result.getString("TIPCAMPO");
				nomeCampo = result.getString("COLUNA");
				// TSICID's UF is shown as text of size 5 with its own description, since the
				// import accepts an abbreviation there. DATE and BLOB have no size, and FLOAT is
				// shown as "10,2".
				tipoCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "VARCHAR2" : result.getString("TIPO");
				descricaoCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "Sigla do Estado" : (nomeCampo.equals("AD_IDEXTERNO") ? "ID do sistema de origem" : result.getString("DESCRICAO"));
				tamCampo = (nomeTabela.equalsIgnoreCase("TSICID") && nomeCampo.equals("UF")) ? "5" : ((tipoCampo.equals("DATE") || tipoCampo.equals("BLOB")) ? "" : ((tipoCampo.equals("FLOAT")) ? "10,2" : result.getString("TAMANHO")));
				strValorDefault = result.getString("VALOR_DEFAULT");
				strValorDefault = (strValorDefault == null) ? "" :  strValorDefault;
				strValoresPermitidos = result.getString("Valores_Permitidos");
				strValoresPermitidos = (strValoresPermitidos == null) ? "" : strValoresPermitidos;

				// Looks for an ID_EXTERNO_ variant of the column in the catalog. For complement
				// tables the prefixed variant is looked up and the name gets the same prefix, e.g.
				// TGFCPL "CEPENTREGA" is shown as "CPL_CEPENTREGA".
				coluna = existeCampoJSON(tabela, "ID_EXTERNO_" + nomeCampo);

				if(nomeTabela.equalsIgnoreCase("TGFCPL")) {
					coluna = existeCampoJSON(tabela, "CPL_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "CPL_" + nomeCampo;
				}else if(nomeTabela.equalsIgnoreCase("TGFNTA")) {
					if(!(nomeCampo.equalsIgnoreCase("AD_IDEXTERNO"))) {
						coluna = existeCampoJSON(tabela, "NTA_ID_EXTERNO_" + nomeCampo);
						nomeCampo = "NTA_" + nomeCampo;
					}
				}else if(nomeTabela.equalsIgnoreCase("TGFTAB")) {
					coluna = existeCampoJSON(tabela, "TAB_ID_EXTERNO_" + nomeCampo);
					nomeCampo = "TAB_" + nomeCampo;
				}

				// Legacy templates mark a column essential by its presence in the catalog; others
				// use the query's own OBRIGATORIO value.
				strObrigatorio = "Sim".equalsIgnoreCase(padraoLegacy)? (existeCampoJSON(tabela, nomeCampo) != null ? "x" : "") : result.getString("OBRIGATORIO");
				// Allowed values separated by ";" are shown one per line.
				strValoresPermitidos = strValoresPermitidos.replace(";", "<br>");

				// AD_IDEXTERNO rows are skipped here, because montaTabela adds a single one at the
				// top of the table.
				if(!nomeCampo.equalsIgnoreCase("CPL_AD_IDEXTERNO") && !nomeCampo.equalsIgnoreCase("TAB_AD_IDEXTERNO") && !nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {

					// With an ID_EXTERNO_ variant, a full template lists the raw column first and
					// then the variant. An essential template lists only the variant, e.g.
					// "CODCID" then "ID_EXTERNO_CODCID", or just the latter.
					if(coluna != null) {

						if(!isObrigatorios) {
							table.append(montaLinhaTabela(nomeCampo, siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
							camposAdicionados.add(nomeCampo);
						}

						nomeCampo = coluna.getNome();
						descricaoCampo = coluna.getDescricao();
						// External-ID columns are always shown as essential text of size 256,
						// whatever the referenced code's type.
						tipoCampo = isOracleDb() ? "VARCHAR2" : "varchar";
						tamCampo = "256";
						strObrigatorio = "x";

					}

					// GRAU in TSICUS, TGFNAT and TGFGRU gets a fixed explanatory description.
					if(((nomeTabela.equalsIgnoreCase("TSICUS") || (nomeTabela.equalsIgnoreCase("TGFNAT")) || (nomeTabela.equalsIgnoreCase("TGFGRU"))) && nomeCampo.equalsIgnoreCase("GRAU")))
						descricaoCampo = "Grau Hierárquico (Valor referente ao nível hierárquico do registro)";

					table.append(montaLinhaTabela(nomeCampo,siglaTipoCampo, tipoCampo, tamCampo, descricaoCampo, strObrigatorio, strValorDefault, strValoresPermitidos));
					camposAdicionados.add(nomeCampo);
				}
			}
	}

	/**
	 * Busca a coluna pelo nome entre as colunas da tabela do JSON
	 * @param tabela;
	 * @param nomeCampo;
	 * @return Coluna encontrada no JSON ou null;
	 */
	private Coluna existeCampoJSON(Tabela tabela, String nomeCampo) {
		// Case-insensitive name match; the first matching column wins. Null when the table has no
		// columns or none matches.
		if(tabela.getColuna() != null && !tabela.getColuna().isEmpty())
			for(Coluna coluna : tabela.getColuna())
				if(coluna.getNome().equalsIgnoreCase(nomeCampo))
					return coluna;
		return null;
	}

	/**
	 * Criação do nome do template
	 * @param nome;
	 * @param isEntidade;
	 * @return String do nome criado;
	 */
	private String createNameZIPTemplate(String nome, boolean isEntidade) {
		// E.g. "Parceiros" gives "ENTIDADE_PARCEIROS.zip", and "parceiros.csv" gives
		// "TABELA_PARCEIROS.zip", because ".CSV" is removed after upper-casing.
		if(isEntidade)
			return "ENTIDADE_" + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_") + ".zip";
		return "TABELA_" + nome.toUpperCase().replace(" ", "_").replace(",", "").replace("/", "_").replace(".CSV", "") + ".zip";
	}

	/**
	 * Obtém o nome do CSV com base no nome do ZIP
	 * @param name;
	 * @return String do nome do CSV;
	 */
	private String getNameCsvFromNameZip(String name) {
		// The reverse of the table ZIP name: "TABELA_PARCEIROS.zip" gives "parceiros.csv". An
		// entity name is also stripped and given ".csv".
		return name.toLowerCase().replace("tabela_", "").replace("entidade_", "").replace(".zip", ".csv");
	}

	/**
	 * Consulta para verificar certos campos da tabela
	 * @param tabela;
	 * @param isObrigatorios;
	 * @param jdbcWrapper;
	 * @param padraoLegacy;
	 * @return ResultSet da consulta gerada;
	 * @throws Exception
	 */
	private ResultSet buscarCamposTabela(Tabela tabela, boolean isObrigatorios, JdbcWrapper jdbcWrapper, String padraoLegacy) throws Exception {
		ResultSet result;
		NativeSql sql = new NativeSql(jdbcWrapper);
		boolean isOracle = isOracleDb();
		// The catalog column list becomes the IN or NOT IN filter for Legacy templates, choosing
		// essential or remaining columns.
		StringBuilder camposObrigatorios = getCamposObrigatorios(tabela.getColuna());

		String nomeTab = "'" + tabela.getNome() + "'";

		// Partners also list TGFCPL columns and price tables also list TGFTAB columns, matching
		// the prefixed columns their templates carry.
		if("Parceiros".equalsIgnoreCase(tabela.getDescricao()))
			nomeTab = nomeTab + ", 'TGFCPL'";
		else if("Tabela de preços".equalsIgnoreCase(tabela.getDescricao()))
			nomeTab = nomeTab + ", 'TGFTAB'";

		// The base query is loaded from a resource file per database. The text appended below must
		// complete it: Oracle closes it with "))", SQL Server with ") T".
		if(isOracle) {
			sql.loadSql(this.getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaCamposOracle.sql");

			if("Sim".equalsIgnoreCase(padraoLegacy)) {
				if(isObrigatorios) {
					sql.appendSql(" AND TAB.COLUMN_NAME IN (" + camposObrigatorios + ") ");
				} else {
					sql.appendSql(" AND TAB.COLUMN_NAME NOT IN (" + camposObrigatorios + ") ");
				}
			}
			sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + "))");
		} else {
			sql.loadSql(this.getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaCamposSqlServer.sql");

			if("Sim".equalsIgnoreCase(padraoLegacy)) {
				if(isObrigatorios)
					sql.appendSql(" AND COL.NAME IN (" + camposObrigatorios + ") ");
				else
					sql.appendSql(" AND COL.NAME NOT IN (" + camposObrigatorios + ") ");
			}

			// On SQL Server each table in the list is tied to its own object id, so columns are
			// not mixed between the main and complement tables.
			if ("Parceiros".equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFPAR') AND TAB.TABLE_NAME = 'TGFPAR') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFCPL') AND TAB.TABLE_NAME = 'TGFCPL')) ) T  ");
			} else if ("Tabela de preços".equalsIgnoreCase(tabela.getDescricao())) {
				sql.appendSql(" AND ( (COL.OBJECT_ID = OBJECT_ID('TGFNTA') AND TAB.TABLE_NAME = 'TGFNTA') OR ");
				sql.appendSql("\t(COL.OBJECT_ID = OBJECT_ID('TGFTAB') AND TAB.TABLE_NAME = 'TGFTAB')) ) T  ");
			} else {
				sql.appendSql(" AND COL.OBJECT_ID = OBJECT_ID(" + nomeTab + ") ");
				sql.appendSql(" AND TAB.TABLE_NAME IN (" + nomeTab + ")) T ");
			}
		}

		// Rows come grouped by table in descending name order, e.g. TGFPAR before TGFCPL. Within a
		// table, essential columns come first, then columns by name.
		sql.appendSql(" ORDER BY TABLE_NAME DESC, OBRIGATORIO DESC, COLUNA ASC ");
		result = sql.executeQuery();

		return result;
	}

	/**
	 * Subistitui os caracteres acentuados por letras comuns
	 * @param str;
	 * @return String com os caracteres acentuados substituídos;
	 */
	private String removeAccents(String str) {
		// NFD splits an accented letter into its base letter and a combining mark, and the filter
		// then removes every non-ASCII character, e.g. "Preços" becomes "Precos".
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = str.replaceAll("[^\\p{ASCII}]", "");
		return str;
	}

	/**
	 * Grava uma nova linha no Log
	 * @param nomeArquivo
	 * @throws Exception
	 */
	private void gravaLog(String nomeArquivo) throws Exception {
		// Creates the log header in its own session and transaction, stamped with the current
		// request user.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");

					DynamicVO save = (DynamicVO) dao.create()
							.set("DHEVENTO", TimeUtils.getNow())
							.set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
							.set("NOMEARQUIVO", nomeArquivo)
							.save();
					// The generated key is kept in the static codlil for the rest of the flow:
					// validation details, import details and atualizaLog.
					codlil = save.asBigDecimal("CODLIL");
				}
			});
		}catch(Exception e) {
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Atualiza a linha do Log
	 * @param codlil
	 * @param tempoTotal
	 * @param totreg
	 * @param totregproc
	 * @param totrejeitado
	 * @param isAtualizar
	 * @param isLogFinal
	 * @param isRegras
	 * @throws Exception
	 */
	private void atualizaLog(BigDecimal codlil, String tempoTotal, int totreg, int totregproc, int totrejeitado, Boolean isAtualizar, Boolean isLogFinal, Boolean isRegras) throws Exception {
		// Fills in the totals and the user's option labels on the log header. EVENTO is SUCESSO
		// only with zero rejected rows and neither isErroCsvVazio nor isErro set.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JapeWrapper dao = JapeFactory.dao("LogImportacaoLegacy");
					dao.prepareToUpdateByPK(codlil)
					.set("EVENTO", ((totrejeitado == 0) && !(isErroCsvVazio) && !(isErro) ? "SUCESSO" : "ERRO"))
					.set("TEMPOTOTAL", tempoTotal)
					.set("TOTREG", new BigDecimal(totreg))
					.set("TOTREGPROC", new BigDecimal(totregproc))
					.set("TOTREJEITADO", new BigDecimal(totrejeitado))
					.set("ATUALIZAR", (isAtualizar ? "Atualizar os registros" : "Não atualizar"))
					.set("LOGFINAL", (isLogFinal ? "Prosseguir até o fim" : "Interromper em caso de erro"))
					.set("REGRAS", (isRegras ? "Validar regras de negócio" : "Não validar regras de negócio"))
					.update();
				}
			});
		}catch(Exception e) {
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grava uma nova linha no detalhe do LOG
	 * @param codlil
	 * @param nomeTabela
	 * @param numeroLinha
	 * @param idExterno
	 * @param tipoEvento
	 * @param mensagem
	 * @throws Exception
	 */
	private void gravaDetalheLog(BigDecimal codlil, String nomeTabela, Integer numeroLinha, String idExterno, String tipoEvento, String mensagem) throws Exception {
		// Each detail row gets its own session and transaction, opened per call. Inside an import
		// transaction, salvaLinhaLog is called directly instead.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					salvaLinhaLog(codlil, nomeTabela, numeroLinha, idExterno, tipoEvento, mensagem);
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			JapeSession.close(hnd);
		}
	}

    /**
     * File-level messages pass a null line number, which is stored as null.
     */
    private void salvaLinhaLog(BigDecimal codlil, String nomeTabela, Integer numeroLinha, String idExterno, String tipoEvento, String mensagem) throws Exception {
        try {
            JapeWrapper dao = JapeFactory.dao("ImportacaoLegacyDetalhe");
            dao.create()
                    .set("CODLIL", codlil)
                    .set("TABELA", nomeTabela)
                    .set("NROLINHA", numeroLinha == null ? null : new BigDecimal(numeroLinha))
                    .set("IDEXTERNO", idExterno)
                    .set("DHEVENTO", TimeUtils.getNow())
                    .set("EVENTO", tipoEvento)
                    .set("DESCRICAO", mensagem)
                    .save();
        } catch (Exception e) {
            throw e;
        }
    }

    private byte[] geraLogCSV(BigDecimal codLog) throws Exception {
        StringBuilder conteudo = new StringBuilder();

        // The header row of the exported log: one line per detail row, repeating the import's
        // summary columns on each.
        conteudo.append(
                "Data importação;" + "Arquivo processado;" + "Evento do log;" + "Total de registros;" + "Registros processados;" + "Registros rejeitados;" + "Tempo de execução;" + "Usuário;" + "Nome;"
                        + "Data evento;" + "Nome template;" + "Evento da linha;" + "Número da linha;" + "Id do sistema de origem;" + "Mensagem" + "\r\n");

        // The query behind the export is loaded from a resource file and filtered by the log key.
        JapeSession.SessionHandle hnd = JapeSession.open();
        hnd.setCanTimeout(false);
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();

        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaLog.sql");
        sql.setNamedParameter("CODLIL", codLog);

        ResultSet result = sql.executeQuery();
        if (result != null) {

            while (result.next()) {
                Timestamp dataEvento = result.getTimestamp("DATAEVENTO");
                Integer codUsu = result.getInt("CODUSU");
                String eventoPrincipal = result.getString("EVENTOPRINCIPAL");
                String tempoExecucao = result.getString("TEMPOTOTAL");
                String nomeArquivo = result.getString("NOMEARQUIVO");
                Integer total = result.getInt("TOTREG");
                Integer totalProcessado = result.getInt("TOTREGPROC");
                Integer totalRejeitado = result.getInt("TOTREJEITADO");
                String nomeTemplate = result.getString("NOMETEMPLATE");
                // getInt returns 0 for SQL NULL, so file-level messages appear with line number 0.
                Integer numeroLinha = result.getInt("NROLINHA");
                String idExterno = result.getString("IDEXTERNO");
                Timestamp dataEventoLinha = result.getTimestamp("DATAEVENTOLINHA");
                String eventoLinha = result.getString("EVENTOLINHA");
                String mensagem = result.getString("MENSAGEM");
                // Line breaks are removed so each message stays on one CSV line.
                mensagem = (mensagem != null && !mensagem.isEmpty()) ? mensagem.replace("\r", "").replace("\n", "") : mensagem;

                // The download name is derived from the logged file, e.g. "parceiros.csv" gives
                // "TABELA_PARCEIROS" and "cadastros.zip" gives "ENTIDADE_CADASTROS". Every row
                // overwrites it, so the last row sets the value.
                if (nomeArquivo.endsWith(".csv")) {
                    nomeArquivoImportado = "TABELA_" + nomeArquivo.replace(".csv", "").toUpperCase();
                } else {
                    nomeArquivoImportado = "ENTIDADE_" + nomeArquivo.replace(".zip", "").replace(".ZIP", "").toUpperCase();
                }

                dataArquivoImportado = new Date(dataEvento.getTime());

                JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                // Loads the user of each row to write its name next to the code.
                DynamicVO usuarioVO = usuarioDAO.findOne("CODUSU = ?", new BigDecimal(codUsu));

                conteudo.append(
                        dataEvento + ";" + nomeArquivo + ";" + eventoPrincipal + ";" + total + ";" + totalProcessado + ";" + totalRejeitado + ";" + tempoExecucao + ";" + codUsu + ";"
                                + usuarioVO.asString("NOMEUSU") + ";" + dataEventoLinha + ";" + nomeTemplate + ";" + eventoLinha + ";" + numeroLinha + ";" + idExterno + ";" + mensagem + "\r\n");

            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);
        JapeSession.close(hnd);

        // A byte order mark is put at the start so the UTF-8 text is recognised as such when
        // opened.
        if (conteudo.charAt(0) != '\ufeff') {
            conteudo.insert(0, '\ufeff');
        }

        return conteudo.toString().getBytes(StandardCharsets.UTF_8);
    }

    private List<Pesquisa> buscarDemaisTabelas(String filtro) throws Exception {
        List<Pesquisa> resultList = new ArrayList<>();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();


        NativeSql sql = new NativeSql(jdbcWrapper);

        // The base query comes from a resource file. The filter and existence conditions below are
        // appended to it.
        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaDemaisTabelas.sql");

        // An empty filter lists every table. Otherwise the table name is matched in upper case and
        // the description without regard to case.
        if (!filtro.isEmpty()) {
            // Aspas simples duplicadas para não quebrar o literal SQL
            String filtroSeguro = filtro.replace("'", "''");
            sql.appendSql(" AND (NOMETAB LIKE '%" + filtroSeguro.toUpperCase() + "%' OR lower(DESCRINSTANCIA) LIKE lower('%" + filtroSeguro + "%'))");
        }

        // Deve trazer somente tabelas existentes que não são views
        if (isOracleDb()) {
            sql.appendSql("    AND NOT EXISTS (\r\n" +
                    "\t\tSELECT 1\r\n" +
                    "\t\tFROM USER_OBJECTS  O\r\n" +
                    "\t\tWHERE O.OBJECT_TYPE = 'VIEW' AND NOMETAB = O.OBJECT_NAME \r\n" +
                    "\t) \r\n" +
                    "\tAND EXISTS (\r\n" +
                    "\t\tSELECT 1\r\n" +
                    "\t\tFROM USER_OBJECTS  O\r\n" +
                    "\t\tWHERE NOMETAB = O.OBJECT_NAME \r\n" +
                    "\t)");
        } else {
            sql.appendSql(
                    "    AND NOT EXISTS ( \r\n" +
                            "\t\tSELECT 1 FROM SYS.OBJECTS O\r\n" +
                            "\t\tWHERE  O.TYPE = 'V' \r\n" +
                            "\t\tAND O.NAME =  NOMETAB) \r\n" +
                            "\tAND EXISTS ( \r\n" +
                            "\t\tSELECT 1 FROM SYS.OBJECTS O\r\n" +
                            "\t\tWHERE  O.NAME =  NOMETAB)"
            );
        }

        sql.appendSql("\tORDER BY NOMETAB ASC");

        ResultSet result = sql.executeQuery();
        if (result != null) {

            while (result.next()) {
                String nomeTabela = result.getString("NOMETAB");
                String descricaoTabela = result.getString("DESCRINSTANCIA");

                // Each row becomes a non-Legacy listing whose template id is the table name plus
                // ".zip", e.g. "TGFVEI.zip".
                resultList.add(new Pesquisa(nomeTabela, "Tabela", descricaoTabela, nomeTabela + ".zip", "Não"));
                // The name is also recorded for upload validation. Repeated listings add it again,
                // which does not affect the contains checks.
                demaisTabelas.add(nomeTabela);
            }
        }
        JdbcWrapper.closeSession(jdbcWrapper);

        return resultList;
    }

    private byte[] geraCSVDemaisTabelas(String nomeTabela, String padraoLegacy) throws Exception {
        StringBuilder linha1 = new StringBuilder();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        Tabela tabela = new Tabela();
        // A bare Tabela with only the name: no description means no complement table, and no
        // catalog columns means no essential filter.
        tabela.setNome(nomeTabela);

        // Define labels de colunas na primeira linha
        ResultSet result = buscarCamposTabela(tabela, false, jdbcWrapper, padraoLegacy);
        if (result != null) {
            // AD_IDEXTERNO is always the first header column, so rows can be matched to existing
            // records on update.
            linha1.append("AD_IDEXTERNO;"); // Coluna do id externo
            while (result.next()) {
                String nomeCampo = result.getString("COLUNA");
                linha1.append(nomeCampo + ";");
            }
            if (!linha1.toString().isEmpty()) {
                // E.g. "AD_IDEXTERNO;PLACA;" becomes "AD_IDEXTERNO;PLACA".
                linha1 = linha1.replace(linha1.length() - 1, linha1.length(), "");
            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);

        return linha1.toString().getBytes();
    }

    private Boolean validaTabelasBloqueadas(String arquivo) throws Exception {
        Boolean result = false;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        jdbcWrapper.openSession();
        NativeSql sql = new NativeSql(jdbcWrapper);
        // The list of blocked tables comes from a resource query.
        sql.loadSql(getClass(), "sql/LegacyGenericoImportacaoSPBean_consultaTabelasBloqueadas.sql");

        ResultSet resultSet = sql.executeQuery();
        if (resultSet != null) {
            while (resultSet.next()) {
                String nomeTabela = resultSet.getString("NOMETAB");
                // The match ignores case, e.g. "tgfvei" matches "TGFVEI".
                if (nomeTabela.equalsIgnoreCase(arquivo)) {
                    result = true;
                    break;
                }
            }
        }

        JdbcWrapper.closeSession(jdbcWrapper);
        return result;
    }

    private static void enviarAviso(BigDecimal codUsu, String titulo, String descricao) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            // The notice is saved in its own transaction as a type "P" notice for the given user,
            // identified as "LEGACY GENERICO".
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    DynamicVO avisoSistema = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
                    avisoSistema.setProperty("IDENTIFICADOR", "LEGACY GENERICO");
                    avisoSistema.setProperty("TITULO", titulo);
                    avisoSistema.setProperty("DESCRICAO", descricao);
                    avisoSistema.setProperty("TIPO", "P");
                    avisoSistema.setProperty("DHCRIACAO", TimeUtils.getNow());
                    avisoSistema.setProperty("CODUSU", codUsu);
                    dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistema);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
        }
    }

    private static String buildLinkAviso(String resourceID, String text) {
        try {
            StringBuffer sBuffer = new StringBuffer("<a href=\"");
            // The link points to an in-app route with the Base64 of the resource id, e.g. "abc"
            // becomes "#app/YWJj", wrapped in an anchor with the given text.
            sBuffer.append("#app/");
            sBuffer.append(new String(Base64.encodeBase64(resourceID.getBytes())));
            sBuffer.append("\">");
            sBuffer.append(text);
            sBuffer.append("</a>");
            return sBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // An encoding failure is registered and rethrown as an IllegalStateException.
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05169", new IllegalStateException(e));
        }
    }
}
