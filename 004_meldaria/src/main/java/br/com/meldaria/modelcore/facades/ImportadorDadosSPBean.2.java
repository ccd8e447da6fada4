package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.bean.ImportadorDadosBean;
import br.com.meldaria.modelcore.bean.ImportadorDadosProcess;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Coluna;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import javax.ejb.SessionBean;
import org.apache.commons.fileupload.FileItem;

@SuppressWarnings("rawtypes")
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {

	private int numLinhasErro = 0;
	private int numLinhasAtualizadas = 0;
	private int qtdRegistros = 0;
	private boolean isErroCsvVazio = false;
	private boolean isErro = false;
	private boolean isPararProcesso = false;
	private boolean msgIdExterno = false;
	private static BigDecimal codlil;
	private String msgArqNaoEncontrado = "Arquivo de importação não encontrado.";
	private String msgNaoInserida = "Não inserida. ERRO: ";
	private String IMP_LEGACY_ACESSOS = "ImportacaoLegacyAcessos";
	private String IMP_LEGACY_ACESSOS_TABELAS = "ImportacaoLegacyAcessosTabelas";
	private String CODGRUPO = "CODGRUPO";
	private String CODUSU = "CODUSU";
	private String COLUNA = "COLUNA";
	private String ID_EXTERNO_ = "ID_EXTERNO_";
	private String CPL_ID_EXTERNO_ = "CPL_ID_EXTERNO_";
	private String TABLE_NAME = "TABLE_NAME";
	private String CHAVE_ARQUIVO = "chaveArquivo";
	private String FILENAME = "fileName";
	private String TGFCPL = "TGFCPL";
	private String TGFNTA = "TGFNTA";
	private String TGFTAB = "TGFTAB";
	private String COD_ERRO = "COM_E00438";


	/**
	 * Metodo responsivel finalmente por iniciar o processo de importacao dos
	 * dados
	 *
	 * @param ctx Contexto da requisicao Ws
	 * @throws Exception
	 */
	public void iniciarProgresso(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();

		String chaveArquivo = JsonUtils.getString(requestBody, CHAVE_ARQUIVO);
		String fileName = JsonUtils.getString(requestBody, FILENAME);
		Boolean isLogFinal = JsonUtils.getBoolean(requestBody, "logFinal");
		Boolean isAtualizar = JsonUtils.getBoolean(requestBody, "atualizarRegistro");
		Boolean isRegras = JsonUtils.getBoolean(requestBody, "regrasNegocio");
		String regraEndereco = JsonUtils.getString(requestBody, "regraEndereco");

		// The upload is looked up in the HTTP session under the key sent by the client.
		FileItem fileItem = chaveArquivo != null ? ((FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveArquivo)) : null;
		// It is an error only when a file name was sent but no upload was found. With no file
		// name, no import is started.
		if (fileItem == null && fileName != null)
			throw (Exception) SKError.registry(TSLevel.ERROR, COD_ERRO, new Exception(msgArqNaoEncontrado));

		BigDecimal codUsuario = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		// Only one import with the screen key "ImportadorDadosLegacy" runs at a time. While one is
		// running, its state is reported instead of starting another.
		String runningId = verificaProgresso();
		ImportadorDadosBean bean = null;
		if (StringUtils.isEmpty(runningId)) {
			String nomeUsu = ((AuthenticationInfo) ctx.getAutentication()).getName();
			bean = ImportadorDadosBean.buildOf(fileName, isLogFinal, isAtualizar, isRegras, regraEndereco, fileItem, codUsuario, nomeUsu);

			// The background process is registered only for a non-empty file name. Otherwise the
			// response just echoes the settings of the new bean.
			if (fileName != null && !fileName.isEmpty())
				BackgroundProcess.getInstance().addProcess(new ImportadorDadosProcess(bean), bean, bean.getType(), bean.getIdProc(), "ImportadorDadosLegacy");
		} else {
			bean = ImportadorDadosProcess.getBean();
			bean.setInProgress(true);
		}

		ctx.getBodyElement().setAttribute("idProc", bean.getIdProc());
		ctx.getBodyElement().setAttribute("inProgress", bean.getInProgress().toString());
		ctx.getBodyElement().setAttribute("fileNameInProgress", bean.getFileName());
		ctx.getBodyElement().setAttribute("nameAtualizar", bean.getIsAtualizar() ? "Atualizar registros existentes" : "Não atualizar registros existentes");
		ctx.getBodyElement().setAttribute("nameRegras", bean.getIsRegras() ? "Validar regras de negócio" : "Não validar regras de negócio");
		ctx.getBodyElement().setAttribute("nameLog", bean.getIsLogFinal() ? "Prosseguir com a importação até o fim" : "Interromper caso aconteça algum erro");
		ctx.getBodyElement().setAttribute("nameRegraEndereco", bean.getRegraEndereco() != null ? bean.getRegraEndereco() : "");
	}

	/**
	 * Metodo responsivel por enriquecer o map de validacao de arquivos
	 * previamente
	 *
	 * @param fileName   Nome do arquivo
	 * @param inputStream Arquivo WS
	 * @param nomeTabela Nome da tabela do arquivo
	 * @param mapColunasFaltantes Map com as colunas faltantes
	 * @param mapMsgIdExterno Map com as mensagens
	 * @param mapFileNames Guarda a referencia do nome dos arquivos
	 * @throws Exception
	 */
	private void enriqueceMapsValidacao(String fileName, InputStream inputStream, String nomeTabela, HashMap<String, StringBuilder> mapColunasFaltantes, HashMap<String, Boolean> mapMsgIdExterno, HashMap<String, String> mapFileNames) throws Exception {
		// msgIdExterno is an instance field that addIdExternoValidacao may set during
		// comparaArquivoComDD, so it is cleared before the call and read right after.
		msgIdExterno = false;
		StringBuilder colunasFaltantes = comparaArquivoComDD(inputStream, nomeTabela);

		// All three maps are keyed by table name, so a later file for the same table replaces the
		// earlier entries.
		mapColunasFaltantes.put(nomeTabela, colunasFaltantes);
		mapMsgIdExterno.put(nomeTabela, msgIdExterno);
		mapFileNames.put(nomeTabela, fileName);

	}

	/**
	 * Metodo que verifica se existe algum processo de importacao em execucao
	 */
	private String verificaProgresso() {

		// Returns the id of the first running process with this screen key, or null when none is
		// running.
		for (BackgroundProcess.ProcessStatus runningProcess : BackgroundProcess.getInstance().getRunningInfo().values()) {
			if ("ImportadorDadosLegacy".equals(runningProcess.pkTela))
				return runningProcess.id;
		}

		return null;
	}

    /**
     * Metodo que interrompe o processo de importacao em execucao
     */
    private void pararProgresso() {
        String runningId = verificaProgresso();
        // Only sets the flag when an import is running. Nothing is stopped directly here.
        if (runningId != null) {
            isPararProcesso = true;
        }
    }

	/**
	 * Metodo responsável por importar arquivo CSV
	 *
	 * @param fileName     Nome do arquivo
	 * @param isLogFinal   Exibe o resultado da importacao apenas ao final de todo
	 *                     processamento
	 * @param isAtualizar  Atualiza os registros na base, quando o mesmo é
	 *                     encontrado na importacao atual
	 * @param isRegras     Valida as regras de negocio
	 * @param regraEndereco Valida/Informa o tipo de regra ao qual o meldaria deve
	 *                      seguir
	 * @param fileItem     Arquivo a ser importado
	 * @param codUsu       Usuario logado
	 * @throws Exception
	 */
	public void importarArquivo(String fileName, Boolean isLogFinal, Boolean isAtualizar, Boolean isRegras, String regraEndereco, FileItem fileItem, final BigDecimal codUsu)
			throws Exception {

		inicializarVariaveisGlobais();
		long tempoInicial = System.currentTimeMillis();
		fileName = removeAccents(fileName);
		// The extension test is case-sensitive and runs on the accent-stripped name; any other
		// name goes to the ZIP path.
		if (fileName.endsWith(".csv")) {
			// A user code of 0 skips the permission check.
			if (codUsu.intValue() != 0 && !pesquisarPermissaoAcesso(fileName, codUsu)) {
				isErro = true;
				BackgroundProcess.getInstance().getCurrent().info.setMsgResult("Importação interrompida: Divergência entre acesso x usuário.");
				gravaDetalheLog(codlil, fileName, null, null, "ERRO", msgNaoInserida + "Usuário não possui permissão para importar esta tabela.");
			} else {
				importaCSV(fileName, fileItem.getInputStream(), codUsu, isLogFinal, false, isAtualizar, isRegras, regraEndereco);
			}
		} else {
			importaZIP(fileName, fileItem.getInputStream(), codUsu, isLogFinal, isAtualizar, isRegras, regraEndereco);
		}
		long tempoFinal = System.currentTimeMillis();
		// Integer division gives whole seconds, e.g. 2500 ms is recorded as "2s".
		atualizaLog(codlil, ((tempoFinal - tempoInicial) / 1000) + "s", qtdRegistros, numLinhasAtualizadas, numLinhasErro, isAtualizar, isLogFinal, isRegras, regraEndereco);
		String titulo = "";
		String descricao = "";
		// Success requires no failed lines and neither error flag set during the run.
		if (numLinhasErro == 0 && !isErroCsvVazio && !isErro) {
			titulo = "Importação finalizada com sucesso";
			descricao = "A importação do arquivo \"" + fileName + "\" foi finalizada com sucesso, pelo Importador de Dados. "
					+ "Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.importadorDados", "Acesse o sistema.");
		} else {
			titulo = "Importação finalizada com falhas";
			descricao = "A importação do arquivo \"" + fileName + "\" foi finalizada com falhas, pelo Importador de Dados. "
					+ "Consulte o histórico de importações para visualizar os detalhes. " + buildLinkAviso("br.com.meldaria.importadorDados", "Acesse o sistema.");
		}
		enviarAviso(codUsu, titulo, descricao);
	}

	/**
	 * Metodo responsável por validar se o usuario logado possui permissao para
	 * Importar a tabela determinada
	 *
	 * @param fileName Nome do arquivo
	 * @param codUsu   Usuario logado
	 * @return true se possui acesso, false se nao possui
	 */
	@SuppressWarnings("unchecked")
	private boolean pesquisarPermissaoAcesso(String fileName, BigDecimal codUsu) throws Exception {

		boolean retorno = false;
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
			Tabela tabela = importadorDadosHelper.buscarTabelaJSON(fileName);

			String descricao = "";
			if (tabela != null) {
				descricao = tabela.getDescricao();
			} else {
				// Without a descriptor the access description is derived from the file name, e.g.
				// "clientes.csv" gives "CLIENTES".
				descricao = fileName.replace(".csv", "").toUpperCase();
			}

			FinderWrapper finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS_TABELAS, "DESCRICAO=?", new Object[] { descricao });
			Collection<DynamicVO> tabelaAcessoVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

			BigDecimal codIta = null;
			if ((tabelaAcessoVO != null) && (!tabelaAcessoVO.isEmpty())) {
				// When several rows match the description, only the last row's CODITA is kept.
				for (DynamicVO dynamicVO : tabelaAcessoVO) {
					codIta = dynamicVO.asBigDecimal("CODITA");
				}
			}

			// With no access entry for the table, access is denied.
			if (codIta != null) {
				// Verifica se o usuario logado possui permissao especifica
				finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, "CODITA=? AND CODUSU=?", new Object[] { codIta, codUsu });
				Collection<DynamicVO> acessosUsuarioVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

				// A grant for the user alone is enough; group grants are only checked without one.
				if (acessosUsuarioVO != null && !acessosUsuarioVO.isEmpty()) {
					retorno = true;
				} else {
					// Verifica o acesso pelos grupos do usuario
					finderAcesso = new FinderWrapper("Usuario", CODUSU + "=?", new Object[] { codUsu });
					Collection<DynamicVO> usuariosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					// The list starts with the user's main group, and extra groups follow after
					// commas. Example: main group 3 with extra groups 7 and 9 gives "3,7,9".
					StringBuilder codGrupo = new StringBuilder();
					for (DynamicVO usuarioVO : usuariosVO) {
						codGrupo.append(String.valueOf(usuarioVO.asBigDecimal(CODGRUPO)));
					}

					finderAcesso = new FinderWrapper("GruposPorUsuario", CODUSU + "=?", new Object[] { codUsu });
					Collection<DynamicVO> gruposVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
					if (gruposVO != null && !gruposVO.isEmpty()) {
						for (DynamicVO grupoVO : gruposVO) {
							codGrupo.append("," + grupoVO.asBigDecimal(CODGRUPO));
						}
					}

					finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS, "CODITA=" + codIta.intValue() + " AND CODGRUPO IN (" + codGrupo.toString() + ")");
					Collection<DynamicVO> acessosGrupoVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					if ((acessosGrupoVO != null) && (!acessosGrupoVO.isEmpty())) {
						retorno = true;
					} else {
						retorno = false;
					}
				}
			} else {
				retorno = false;
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The Jape session is closed on every path, including when the lookup throws.
			JapeSession.close(hnd);
		}
		return retorno;
	}

	/**
	 * Metodo responsável por montar a primeira linha base ao gerar o CSV; esta
	 * primeira linha e como um cabecalho
	 *
	 * @param tabela Objeto JSON
	 * @param isObrigatorios Verifica se sao obrigatorios os campos obter no body
	 */
	@SuppressWarnings("resource")
	private byte[] geraCSV(Tabela tabela, boolean isObrigatorios, String padrao) throws Exception {

		String nomeCampo = null;
		String nomeTabela = null;

		StringBuilder linha1 = new StringBuilder();
		// AD_IDEXTERNO, when the descriptor has it, always becomes the first header column.
		Coluna adIdexterno = existeCampoJSON(tabela, "AD_IDEXTERNO");
		if (adIdexterno != null) {
			linha1.append(adIdexterno.getNome() + ";");
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		ResultSet result = buscarCamposTabela(tabela, true, jdbcWrapper, padrao);

		if (result != null) {
			while (result.next()) {
				nomeCampo = result.getString(COLUNA);
				nomeTabela = result.getString(TABLE_NAME);

				for (Coluna coluna : tabela.getColuna()) {
					// Matching is by suffix, so a descriptor column "ID_EXTERNO_CODPARC" matches
					// the dictionary field CODPARC.
					if (coluna.getNome().endsWith(nomeCampo)) {
						// For a column such as ID_EXTERNO_CODPARC in non-mandatory mode, the bare
						// field is written first and the prefixed column follows, giving
						// "CODPARC;ID_EXTERNO_CODPARC;".
						if (!isObrigatorios && coluna.getNome().startsWith(ID_EXTERNO_)) {
							linha1.append(nomeCampo + ";");
						} else if (!isObrigatorios && (coluna.getNome().startsWith(CPL_ID_EXTERNO_))) {
							linha1.append("CPL_" + nomeCampo + ";");
						}
						// The duplicate test looks for the name both between separators and as the
						// leading entry, because the first entry has no ';' before it.
						if ((nomeCampo.equalsIgnoreCase("AD_IDEXTERNO") && nomeTabela.equalsIgnoreCase(TGFTAB)) || (linha1.toString().contains(";" + coluna.getNome() + ";") || (linha1.toString().startsWith(coluna.getNome() + ";")))) {
							break;
						} else {
							linha1.append(coluna.getNome() + ";");
							break;
						}
					}
				}
			}
		}

		// Descriptor columns not yet written are appended in descriptor order, so every descriptor
		// column appears once.
		for (Coluna coluna : tabela.getColuna()) {
			if ((!linha1.toString().contains(";" + coluna.getNome() + ";")) && (!linha1.toString().startsWith(coluna.getNome() + ";"))) {
				linha1.append(coluna.getNome() + ";");
			}
		}

		// Non-mandatory mode then adds every remaining field, prefixed by its source table: a
		// TGFCPL field X becomes "CPL_X". AD_IDEXTERNO keeps its name.
		if (!isObrigatorios) {
			result = buscarCamposTabela(tabela, isObrigatorios, jdbcWrapper, padrao);

			if (result != null) {
				while (result.next()) {
					nomeCampo = result.getString(COLUNA);
					nomeTabela = result.getString(TABLE_NAME);

					if (!nomeCampo.equalsIgnoreCase("AD_IDEXTERNO")) {
						if (nomeTabela.equalsIgnoreCase(TGFCPL))
							nomeCampo = "CPL_" + nomeCampo;
						else if (nomeTabela.equalsIgnoreCase(TGFNTA))
							nomeCampo = "NTA_" + nomeCampo;
						else if (nomeTabela.equalsIgnoreCase(TGFTAB))
							nomeCampo = "TAB_" + nomeCampo;
					}

					if ((!linha1.toString().contains(";" + nomeCampo + ";")) && (!linha1.toString().startsWith(nomeCampo + ";"))) {
						linha1.append(nomeCampo + ";");
					}
				}
			}
		}
		JdbcWrapper.closeSession(jdbcWrapper);
		// Drops the trailing ';' left by the last append.
		linha1 = linha1.replace(linha1.length() - 1, linha1.length(), "");

		return linha1.toString().getBytes();
	}

	/**
	 * Metodo responsavel por comparar o arquivo recebido com o dicionario de dados
	 *
	 * @param inputStream   Arquivo
	 * @param nomeTabela Nome da tabela do arquivo
	 * @return colunas faltantes
	 * @throws Exception
	 */
	private StringBuilder comparaArquivoComDD(InputStream inputStream, String nomeTabela) throws Exception {
		StringBuilder colunasFaltantes = new StringBuilder();
		String line = "";
		String cvsSplitBy = "(;)";
		BufferedReader br1 = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

		// lê a primeira linha do arquivo (cabecalho)
		if ((line = br1.readLine()) != null) {
			// The pattern splits on ';'. Limit -1 keeps empty trailing columns, so "A;B;" yields
			// three entries.
			String[] columns = line.split(cvsSplitBy, -1);

			for (String column : columns) {
				String nomeColuna = column.trim().toUpperCase();
				// The 4-character source prefix is removed, so "CPL_X" is checked in the
				// dictionary as X.
				if (nomeColuna.startsWith("CPL_") || nomeColuna.startsWith("NTA_") || (nomeColuna.startsWith("TAB_")))
					nomeColuna = nomeColuna.substring(4);
				// 'ID_EXTERNO_' não valida
				if (!nomeColuna.startsWith(ID_EXTERNO_)) {
					if (!existeCampoDD(nomeColuna, nomeTabela)) {
						colunasFaltantes.append(nomeColuna + ", ");
					}
				}
			}
		}
		// Each missing name was appended with ", ", so this branch or addIdExternoValidacao
		// removes that trailing separator.
		if (!colunasFaltantes.toString().isEmpty()) {
			if (colunasFaltantes.toString().contains("AD_IDEXTERNO")) {
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length() - 2, colunasFaltantes.length(), "");
			} else {
				addIdExternoValidacao(colunasFaltantes, nomeTabela, false);
			}
		} else {
			addIdExternoValidacao(colunasFaltantes, nomeTabela, true);
		}

		return colunasFaltantes;
	}

	/**
	 * Metodo resposavel por validar AD_IDEXTERNO
	 *
	 * @param colunasFaltantes      - colunas faltantes
	 * @param nomeTabela      - nome da tabela do arquivo
	 * @param isColunasFaltantesVazio    - validar se o StringBuilder colunas faltantes esta vazio
	 * @throws Exception
	 */
	private void addIdExternoValidacao(StringBuilder colunasFaltantes, String nomeTabela, boolean isColunasFaltantesVazio) throws Exception {
		// For these tables AD_IDEXTERNO is neither checked nor trimmed here.
		if (!nomeTabela.equalsIgnoreCase("TGFVOL") && !nomeTabela.equalsIgnoreCase("TSIBCO") && !nomeTabela.equalsIgnoreCase("TSIAGE") && !nomeTabela.equalsIgnoreCase("TGFTIT") && !nomeTabela.equalsIgnoreCase("TGFEMP") && !nomeTabela.equalsIgnoreCase("TSICTA") && !nomeTabela.equalsIgnoreCase("TGFEXC")) {
			boolean existe = existeCampoDD("AD_IDEXTERNO", nomeTabela);

			if (!existe) {
				// Only when other columns are already missing is AD_IDEXTERNO added to the list.
				// Example: "FOO, " becomes "FOO, AD_IDEXTERNO". Otherwise the absence is only
				// flagged through msgIdExterno.
				if (!isColunasFaltantesVazio) {
					colunasFaltantes.append("AD_IDEXTERNO");
				} else {
					msgIdExterno = true;
				}
			} else if (!isColunasFaltantesVazio) {
				// StringBuilder.replace changes the caller's builder in place, so the trailing ",
				// " is removed for the caller even though the parameter is reassigned.
				colunasFaltantes = colunasFaltantes.replace(colunasFaltantes.length() - 2, colunasFaltantes.length(), "");
			}
		}
	}

	/**
	 * Método responsavel por validar a coluna da tabela existe
	 *
	 * @param nomeColuna nome da coluna
	 * @param nomeTabela da tabela do arquivo
	 * @return true se existir ou false se nao existir
	 * @throws Exception
	 */
	private boolean existeCampoDD(String nomeColuna, String nomeTabela) throws Exception {

		Boolean retorno = false;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		String nomeTabs = ":NOMETAB";
		// Prefixed columns of TGFPAR and TGFNTA files come from TGFCPL and TGFTAB, so those tables
		// are searched as well.
		if("TGFPAR".equalsIgnoreCase(nomeTabela)){
			nomeTabs = nomeTabs + ", 'TGFCPL'";
		} else if (TGFNTA.equalsIgnoreCase(nomeTabela)){
			nomeTabs = nomeTabs + ", 'TGFTAB'";
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(" + nomeTabs+ ") ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeColuna);
		sql.setNamedParameter("NOMETAB", nomeTabela);
		ResultSet result = sql.executeQuery();

		try {
			// Only existence matters: one dictionary row is enough.
			if (result.next()) {
				retorno = true;
			}
		} finally {
			result.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);

		return retorno;
	}

	/**
	 * Metodo responsavel por validar se exite a tabela no banco de dados
	 *
	 * @param nomeTabela nome a ser validado
	 * @return true se existir || false se nao existir
	 */
	private boolean validaTabelaBancoDados(String nomeTabela) throws Exception {

		Boolean retorno = false;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		jdbcWrapper.openSession();
		NativeSql sql = new NativeSql(jdbcWrapper);

		sql.appendSql("SELECT 1 ");
		sql.appendSql("FROM TDDTAB ");
		sql.appendSql("WHERE NOMETAB = :NOMETAB");
		sql.setNamedParameter("NOMETAB", nomeTabela);

		ResultSet result = sql.executeQuery();

		try {
			if (result.next()) {
				retorno = true;
			}
		} finally {
			result.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbcWrapper);

		return retorno;

	}

	/**
	 * Metodo responsavel por localizar o nome da tabela do arquivo
	 *
	 * @param fileName - nome do arquivo
	 * @return nome da tabela
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private String getNomeTabelaNaValidacao(String fileName) throws Exception {
		ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
		Tabela tabela = importadorDadosHelper.buscarTabelaJSON(fileName);

		// Names like "01 - clientes.csv" are retried with the part after the first hyphen,
		// "clientes.csv". Without a descriptor the result is "CLIENTES".
		if (tabela == null && fileName.contains("-")) {
			tabela = importadorDadosHelper.buscarTabelaJSON(fileName.split("-", 2)[1].trim());
		}
		return tabela != null ? tabela.getNome() : (fileName.contains("-") ? fileName.split("-", 2)[1].trim().replace(".csv", "").toUpperCase() : fileName.replace(".csv", "").toUpperCase());
	}

	/**
	 * Metodo responsavel por criar o stringbuilder de campos obrigatorios;
	 * @param colunasObrigatorias - Coluna obrigatoria do descritor
	 * @return StringBuilder result
	 */
	private StringBuilder getCamposObrigatorios(List<Coluna> colunasObrigatorias) {
		StringBuilder result = new StringBuilder();
		if(colunasObrigatorias != null && !colunasObrigatorias.isEmpty()) {

			for (Coluna coluna : colunasObrigatorias) {
				String nomeColuna = coluna.getNome().trim();

				if (nomeColuna.startsWith("CPL_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith("NTA_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith("TAB_"))
					nomeColuna = nomeColuna.substring(4);
				else if (nomeColuna.startsWith(ID_EXTERNO_))
					nomeColuna = nomeColuna.substring(11);
				// Builds a quoted list for an SQL IN clause, e.g. "'CODPARC','NOMEPARC'".
				result.append("'" + nomeColuna + "'" + ",");
			}
			// Removes the last comma. An empty or null list returns an empty builder.
			result = result.replace(result.length() - 1, result.length(), "");
		}
		return result;
	}
}
