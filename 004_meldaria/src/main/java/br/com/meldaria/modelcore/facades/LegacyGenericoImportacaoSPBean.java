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

public class LegacyGenericoImportacaoSPBean
				   extends BaseSPBean
				   implements SessionBean 
{
	private static final long serialVersionUID = 1L;
	
	private static final String AD_IDEXTERNO = "AD_IDEXTERNO";
	/**
	 * These counters and flags are static, so they are shared by every bean instance and request.
	 * They describe the single import that verificaProgresso allows to run at a time.
	 * validaNomeArquivo resets them only when no LegacyGenerico process is running.
	 */
	private static int numLinhasErro = 0;
	private static int qtdRegistros = 0;
	private static int qtdRegistrosIteracaoAnterior = 0;
	private static int qtdLinhasErroIteracaoAnterior = 0;
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static Boolean isCanceled = false;
	private static Boolean resultado = true;
	private static Boolean msgIdExterno = false;
	private static Boolean validaColunas = true;
	private static Boolean verServico = false;
	private static String nomeArquivoImportado = "";
	private static Date dataArquivoImportado;
	private static BigDecimal codlil;
	private static StringBuilder msgProgresso = new StringBuilder();
	private static List<String> demaisTabelas = new ArrayList<>();

    public void getListaEntidades(ServiceContext ctx) throws MGEModelException, Exception 
    {
		JsonObject requestBody = ctx.getJsonRequestBody();
		// Matching is a case-insensitive substring test; an empty filter matches every name.
		String filtro = (JsonUtils.getString(requestBody, "filtro")).toLowerCase();
		List<Pesquisa> tabelasResult = new ArrayList<>();
        List<Pesquisa> entidadesResult = new ArrayList<>();
        List<Pesquisa> demaisTabelasResult = new ArrayList<>();
		List<Entidade> entidades = buscarEntidades();

		for (Entidade entidade : entidades)
		{
			if(entidade.getNome().toLowerCase().contains(filtro))
			{
				entidadesResult.add(new Pesquisa(entidade.getNome(), "Entidade", "Entidade de " + entidade.getNome().toLowerCase(), createNameZIPTemplate(entidade.getChave(), true), "Sim"));
			}
		}

		List<Tabela> tabelas = buscarListaTabelasJSON();
		
		for(Tabela tabela : tabelas)
		{
			// Only tables are deduplicated by description; entities are added as found.
			if(tabela.getDescricao().toLowerCase().contains(filtro) && !contemElemento(tabelasResult, tabela.getDescricao())) {
				tabelasResult.add(new Pesquisa(tabela.getDescricao(), "Tabela", "Tabela de " + tabela.getDescricao().toLowerCase(), createNameZIPTemplate(tabela.getCsv(), false), "Sim"));
			}
		}

		demaisTabelasResult = buscarDemaisTabelas(filtro);
		// Results are ordered as tables, then entities, then the remaining tables.
		List<Pesquisa> resultList = new ArrayList<>();
		resultList.addAll(tabelasResult);
		resultList.addAll(entidadesResult);
		resultList.addAll(demaisTabelasResult);


     	// HTML escaping is disabled so characters such as '<' and '&' in names and descriptions
     	// stay literal in the JSON.
     	JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(resultList).getAsJsonArray();
        JsonObject result = new JsonObject();
        result.add("listaPesquisa", resultArray);
        
        ctx.setJsonResponse(result);
    }

	public void downloadTemplate(ServiceContext ctx) throws Exception
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject pesquisa = JsonUtils.getJsonObject(requestBody, "pesquisa");
		String padraoLegacy = JsonUtils.getString(pesquisa, "padraoLegacy");
		String template = JsonUtils.getString(pesquisa, "template");
		String nome = JsonUtils.getString(pesquisa, "nome");
		String detalhe = JsonUtils.getString(pesquisa, "detalhe");
		Boolean isObrigatorios = JsonUtils.getBoolean(requestBody, "obrigatorio");
		Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();
		
		// "Sim" is the padraoLegacy value getListaEntidades gives to tables and entities. Any
		// other value builds the CSV from the bare table name.
		if(!"Sim".equalsIgnoreCase(padraoLegacy))
		{
			Tabela tabela = new Tabela();
			tabela.setNome(nome);
			tabela.setDescricao(detalhe);
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(nome + ".csv"), geraCSVDemaisTabelas(nome, padraoLegacy)));
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtml(tabela, isObrigatorios, padraoLegacy)));
		}
		else if(template.startsWith("TABELA_"))
		{
			Tabela tabela = buscarTabelaJSON(nome);
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(tabela.getCsv()), geraCSV(tabela, isObrigatorios, padraoLegacy)));
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtml(tabela, isObrigatorios, padraoLegacy)));
		}
		else
		{
			List<Tabela> tabelasDaEntidade = getListTabelaToJson(template);
			if(tabelasDaEntidade != null && !tabelasDaEntidade.isEmpty())
			{
				for(Tabela tabela : tabelasDaEntidade)
				{
					entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(tabela.getCsv()), geraCSV(tabela, isObrigatorios, padraoLegacy)));
				}
			}
			// An entity with no tables still yields a ZIP holding only LEIA-ME.html.
			entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry("LEIA-ME.html"), montaHtmlEntidades(tabelasDaEntidade, isObrigatorios, padraoLegacy)));
		}

		// Cria o ZIP
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(output);
		for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) 
		{
			zipOut.putNextEntry(zipEntryInfo.zipEntry);
			zipOut.write(zipEntryInfo.content);
			zipOut.closeEntry();
		}
		// The stream must be closed before toByteArray so the ZIP central directory is written.
		zipOut.close();

		// For example, "tabela_x.zip" becomes "TABELA_X.zip". Only a lowercase ".zip" is stripped
		// before the name is uppercased.
		SessionFile sessionFile = SessionFile.createSessionFile(template.replace(".zip", "").toUpperCase() + ".zip", "application/zip", output.toByteArray());
		// The file stays in the HTTP session; the client receives only this key inside the XML
		// element.
		String sessionKey = "templateImp-" + UIDGenerator.getNextID();
		ctx.getHttpRequest().getSession().setAttribute(sessionKey, sessionFile);

		Element templateElement = new Element("template");
		XMLUtils.setAttibuteValue(templateElement, "key", sessionKey);
		ctx.getBodyElement().addContent(templateElement);
	}

	public void downloadLog(ServiceContext ctx) throws Exception 
	{
		JsonObject requestBody = ctx.getJsonRequestBody();
		BigDecimal codLog = JsonUtils.getBigDecimal(requestBody, "codlil");
		byte[] conteudo = geraLogCSV(codLog);
		// The file name and date come from the static state of the last import, while the content
		// comes from the codlil in the request.
		String arquivo = nomeArquivoImportado;
		// Spaces become underscores, e.g. "admin user" gives "ADMIN_USER".
		String userName = AuthenticationInfo.getCurrent().getName().toUpperCase().replace(" ", "_");
		String data = getData(dataArquivoImportado, "nomeArquivo");
		// The separator is added only when there is a file name, so the entry never starts with
		// "_".
		if (!arquivo.isEmpty()) {
			arquivo = arquivo + "_";
		}

		Collection<MDFeUtils.ZipEntryInfo> entryList = new ArrayList<>();
		entryList.add(new MDFeUtils.ZipEntryInfo(new ZipEntry(arquivo + userName + "_" + data + ".csv"), conteudo));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// UTF-8 is set explicitly for the entry names.
		ZipOutputStream zipOut = new ZipOutputStream(output, StandardCharsets.UTF_8);
		for (MDFeUtils.ZipEntryInfo zipEntryInfo : entryList) 
		{
			zipOut.putNextEntry(zipEntryInfo.zipEntry);
			zipOut.write(zipEntryInfo.content);
			zipOut.closeEntry();
		}
		zipOut.close();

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
			String chave = XMLUtils.getRequiredContentChildAsString(ctx.getRequestBody(), "chave");
			FileItem csvFile = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chave);
			if (csvFile == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00161", new IllegalArgumentException("Arquivo " + chave + "não existe na sessão do usuário."));

			// The upload is copied into the repository before the session FileItem's storage is
			// deleted.
			File file = getOnRepoCsvFolder(csvFile);
			csvFile.delete();

			Element arquivo = new Element("arquivo");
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
		String fileName = JsonUtils.getString(requestBody, "fileName");
		boolean hasArquivo = getFileFolder(fileName).exists();

		Element status = new Element("arqExiste");
		// Answers "S" or "N".
		status.setText(hasArquivo ? "S" : "N");
		ctx.getBodyElement().addContent(status);
	}

	public void validaNomeArquivo(ServiceContext ctx) throws Exception
	{
		// If an import is already running, every check is skipped and validaArquivo is reported as
		// true, so the client attaches to the running import instead of starting another.
		String runningId = this.verificaProgresso();
		Boolean validaNome = true;
		Boolean validaArquivo = false;
		Boolean validaTabelasBloqueadas = false;
		if (StringUtils.isEmpty(runningId)) 
		{
			// The reset happens only on this branch, so the counters of an import that is still
			// running are never cleared.
			inicializarVariaveisGlobais();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String chaveArquivo = JsonUtils.getString(requestBody, "chaveArquivo");
			String fileName = JsonUtils.getString(requestBody, "fileName");
			FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);
			if (fileItem == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));
			
			gravaLog(fileName);
			//se for Zip
			if(!fileName.endsWith(".csv"))
			{
				String destPath = SWRepositoryUtils.getBaseFolder().getAbsolutePath() + File.separator + "Importacao";
				File destDir = new File(destPath);
				byte[] buffer = new byte[1024];
				ZipInputStream zis = new ZipInputStream(fileItem.getInputStream());
				ZipEntry zipEntry = zis.getNextEntry();
				while (zipEntry != null) 
				{
					File newFile = newFile(destDir, zipEntry);
					if (zipEntry.isDirectory()) 
					{
						if (!newFile.isDirectory() && !newFile.mkdirs()) 
						{
							throw new IOException("Falha ao criar diretório " + newFile);
						}
					} 
					else 
					{
						File parent = newFile.getParentFile();
						if (!parent.isDirectory() && !parent.mkdirs()) 
						{
							throw new IOException("Falha ao criar diretório " + parent);
						}

						// write file content
						FileOutputStream fos = new FileOutputStream(newFile);
						int len;
						while ((len = zis.read(buffer)) > 0) 
						{
							fos.write(buffer, 0, len);
						}
						fos.close();
					}
					// Extraction stops at the first CSV entry. Later entries are neither written
					// nor checked, and validaArquivo only means that one CSV was found.
					if(newFile.getName().endsWith(".csv"))
					{
						validaArquivo = true;
						break;
					}
					zipEntry = zis.getNextEntry();
				}
				zis.closeEntry();
				zis.close();
				if(!validaArquivo)
				{
					gravaDetalheLog(codlil, null, null, null, "INFO", "O arquivo ZIP selecionado não possui nenhum arquivo CSV esperado.");
				}
			}
			else
			{
				Tabela tabelaDeImportacao = buscarTabelaJSON(fileName);
				// The blocked-table check runs before the name check, so a blocked table is
				// reported as blocked even when its name is also unknown.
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
			validaArquivo = true;
		}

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
		Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
		Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
		Boolean isRegras = JsonUtils.getBoolean(requestBody, "regrasNegocio");
		FileItem fileItem = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo);
		if (fileItem == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));

		HashMap<String, StringBuilder> mapColunasFaltantes = new HashMap<>();
		HashMap<String, Boolean> mapMsgIdExterno = new HashMap<>();
		HashMap<String, String> mapFileNames = new HashMap<>();
		// Accents are stripped before the table name is derived, so that name is taken from the
		// unaccented file name.
		fileName = removeAccents(fileName);
		String nomeTabela = getNomeTabelaNaValidacao(fileName);

		//se for CSV
		if(fileName.endsWith(".csv"))
		{
			// All maps are keyed by table name. If a ZIP holds two CSVs for the same table, the
			// later one overwrites the earlier one. HashMap iteration gives no fixed order for
			// files or logged errors.
			enriqueceMapsValidacao(fileName, fileItem.getInputStream(), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
		}
		else //se for Zip
		{
			HashMap<String, File> mapFiles = converteZipParaMap(fileItem.getInputStream());
			for (Map.Entry<String, File> mapFile : mapFiles.entrySet()) 
			{
				fileName = mapFile.getKey();
				nomeTabela = getNomeTabelaNaValidacao(fileName);
				enriqueceMapsValidacao(fileName, new FileInputStream(mapFile.getValue()), nomeTabela, mapColunasFaltantes, mapMsgIdExterno, mapFileNames);
			}
		}

		// Reset on each call because the flag is static and would otherwise keep the previous
		// validation's result.
		validaColunas = true;
		for (Map.Entry<String, StringBuilder> mapColunasFaltante : mapColunasFaltantes.entrySet()) {
			// Missing columns take precedence: each table logs at most one error, and the
			// AD_IDEXTERNO message is logged only when no columns are missing.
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
			isErro = true;
			// A failed column check closes the log with zero counts and "0s", because nothing was
			// imported.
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
		// A null fileName means the client is only polling. No session file is required, and no
		// process is added below; the response just reports the bean's state.
		FileItem fileItem = (chaveArquivo != null ? (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo) : null);
		if (fileItem == null && fileName != null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));

		BigDecimal codUsuario = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		String runningId = verificaProgresso();
		LegacyGenericoImportacaoBean bean = null;

		if (StringUtils.isEmpty(runningId)) 
		{
			String nomeUsu = ((AuthenticationInfo) ctx.getAutentication()).getName();
			bean = LegacyGenericoImportacaoBean.buildOf(fileName, isLogFinal, isAtualizar, isRegras, fileItem, codUsuario, nomeUsu);
			if(fileName != null && !fileName.isEmpty())
			{
				BackgroundProcess.getInstance().addProcess(new LegacyGenericoImportacaoProcess(bean), bean, bean.getType(), bean.getIdProc(), "LegacyGenerico");
			}
		} 
		else
		{		
			// While an import runs, the running bean is returned with inProgress forced to true,
			// so the response describes that import rather than the request's options.
			bean = LegacyGenericoImportacaoProcess.getBean();
			bean.setInProgress(true);
		}
		ctx.getBodyElement().setAttribute("idProc", bean.getIdProc());
		ctx.getBodyElement().setAttribute("inProgress", bean.getInProgress().toString());
		ctx.getBodyElement().setAttribute("fileNameInProgress", bean.getFileName());
		ctx.getBodyElement().setAttribute("nameAtualizar", bean.getIsAtualizar() ? "Atualizar registros existentes" : "Não atualizar registros existentes");
		ctx.getBodyElement().setAttribute("nameRegras", bean.getIsRegras() ? "Validar regras de negócio" : "Não validar regras de negócio");
		ctx.getBodyElement().setAttribute("nameLog", bean.getIsLogFinal() ? "Prosseguir com a importação até o fim" : "Interromper caso aconteça algum erro");
	}

	private void enriqueceMapsValidacao(String fileName, InputStream inputStream, String nomeTabela, HashMap<String, StringBuilder> mapColunasFaltantes, HashMap<String, Boolean> mapMsgIdExterno, HashMap<String, String> mapFileNames) throws Exception 
	{
		// Non-CSV ZIP entries leave the maps untouched.
		if(fileName.endsWith(".csv"))
		{
			// Cleared before comparaArquivoComDD and read right after it, so the recorded value
			// belongs to this file and not to the one before.
			msgIdExterno = false;
			StringBuilder colunasFaltantes = comparaArquivoComDD(inputStream, nomeTabela);
			mapColunasFaltantes.put(nomeTabela, colunasFaltantes);
			mapMsgIdExterno.put(nomeTabela , msgIdExterno);
			mapFileNames.put(nomeTabela, fileName);
		}
	}

	/**
	 * Returns the id of the first running background process registered under pkTela
	 * "LegacyGenerico", or null when there is none. iniciarProgresso starts a new process only
	 * when this returns empty, which keeps imports from this screen to one at a time.
	 */
	private String verificaProgresso()
	{
		for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo().values())
		{
			if ("LegacyGenerico".equals(runningProcess.pkTela))
			{
				return runningProcess.id;
			}
		}
		return null;
	}
}
