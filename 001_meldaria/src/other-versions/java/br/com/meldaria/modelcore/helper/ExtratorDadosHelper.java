/*
 * Runs an extraction setup's SQL query, writes the result to a file as xml, json, csv or xlsx, and
 * can zip it. When the destination is REPOSITORY, the file is moved into a folder named after the
 * extraction under the repository base, and access rows for that folder are created. The
 * constructor builds the file name, process drives buildFile and executeQuery, and
 * updateLastProcessing stores the run time and error text in TSIEXT. InfoExtracao is a single
 * in-memory registry of extraction runs keyed by extraction code; updateLastProcessing reads a
 * run's start time from it, so that run must be registered before it is called.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ExtratorDadosUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;

public class ExtratorDadosHelper {
	private JdbcWrapper jdbc;
	private DynamicVO extractor;
	private String fileName;

	/**
	 * The file name is NOMEARQUIVO plus an optional "_yyyyMMdd" suffix and then an optional
	 * "_HHmmss" suffix, each taken from its own current-time read.
	 */
	public ExtratorDadosHelper(final DynamicVO extraction, final JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;
		this.extractor = extraction;
		this.fileName = extraction.asString("NOMEARQUIVO");

		if (extraction.asBoolean("INCLUIRDATA")) {
			SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd");
			this.fileName += sdf.format(System.currentTimeMillis());
		}

		if (extraction.asBoolean("INCLUIRHORA")) {
			SimpleDateFormat sdf = new SimpleDateFormat("_HHmmss");
			this.fileName += sdf.format(System.currentTimeMillis());
		}
	}

	public void process() throws Exception {
		File file = buildFile();

		// For any other destination the file stays wherever buildFile produced it.
		if ("REPOSITORY".equalsIgnoreCase(extractor.asString("DESTINOARQUIVO"))) {
			File repository = buildRepository(this.extractor.asString("DESCRICAO"));
			File fileInRepository = new File(repository, file.getName());
			// An older file with the same name is deleted first, because commons-io refuses to
			// move onto an existing file.
			if (fileInRepository.exists()) {
				fileInRepository.delete();
			}
			// false means the directory is not created here; buildRepository has already made it.
			FileUtils.moveFileToDirectory(file, repository, false);
		}
	}

	public File buildFile() throws Exception {
		ResultSet rset = executeQuery();
		File file = null;
		if (rset == null) {
			throw new Exception("Não há registros para serem exibidos!");
		}

		String fileType = extractor.asString("FORMATO").toLowerCase();
		String charSet = null;

		// A CODIFICACAO of "default" leaves charSet null, and so does a blank one after trimming;
		// xlsx output never receives the charset.
		if (!"default".equalsIgnoreCase(extractor.asString("CODIFICACAO"))) {
			charSet = StringUtils.getEmptyAsNull(extractor.asString("CODIFICACAO").trim());
		}

		if ("xml".equals(fileType)) {
			file = ExtratorDadosUtils.resultsetToXml(rset, fileName, charSet);
		} else if ("json".equals(fileType)) {
			file = ExtratorDadosUtils.resultsetToJson(rset, fileName, charSet);
		} else if ("csv".equals(fileType)) {
			file = ExtratorDadosUtils.resultsetToCsv(rset, fileName, charSet);
		} else if ("xlsx".equals(fileType)) {
			file = ExtratorDadosUtils.resultsetToXlsx(rset, fileName);
		} else {
			throw new Exception("Formato não suportado!");
		}

		// Once compressed, the zip replaces the formatted file as the result.
		if (extractor.asBoolean("COMPACTAR")) {
			fileType = "zip";
			file = ExtratorDadosUtils.compressFile(file, fileType, true);
		}
		return file;
	}

	public ResultSet executeQuery() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rset = null;

		String query = new String(extractor.asClob("CONSULTA"));

		sql.appendSql(query);
		// Named parameters in the query that are given no value are filled with null.
		sql.setFillNamedParametersWithNull(true);
		rset = sql.executeQuery();

		return rset;
	}

	private File buildRepository(String name) throws Exception {
		BigDecimal codUser = extractor.asBigDecimal("CODUSU");
		// Removes the characters < > : ? and double quote, so "Vendas: mês?" becomes "Vendas mês".
		name = name.replaceAll("[<>:?\"]", "");

		File root = new File(SWRepositoryUtils.getBaseFolder(), "Extrator de Dados");
		if (!root.exists()) {
			if (!root.mkdir()) {
				throw new Exception(
						"Não foi possível criar o diretório raiz. Verifique as permissões de acesso do diretório de destino.");
			}
		}
		File repository = new File(root, name);
		// A name such as "../x" resolves outside root and is rejected before any folder is
		// created.
		if (!isInsideFolder(root, repository)) {
			throw new Exception("Nome de diretório inválido: '" + name + "'.");
		}
		if (!repository.exists()) {
			if (!repository.mkdir()) {
				throw new Exception("Não foi possível criar o diretório '" + name
						+ "'. Verifique as permissões de acesso do diretório de destino.");
			}
		}

		// A CODUSU of 0 skips creating any access rows.
		if (codUser.intValue() != 0) {
			DynamicVO ownerVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.getDefaultValueObjectInstance("RepositorioArquivo");

			ownerVO.setProperty("PATH", "/" + name + "/");
			ownerVO.setProperty("CODUSU", codUser);
			ownerVO.setProperty("CODGRU", BigDecimal.ZERO);
			ownerVO.setProperty("ACESSO", new BigDecimal(7));

			EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) ownerVO);

			FinderWrapper finderAccess = new FinderWrapper("RepositorioArquivo",
					"this.PATH = ? AND ACESSO = 7 AND CODUSU <> 0 AND CODUSU <> ?",
					new Object[] { repository.getPath(), codUser });

			finderAccess.setMaxResults(-1);
			Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAccess);
			// Each matching row from another user is copied with the new PATH; clearing CODPATH
			// and the primary key makes createEntity insert a new row rather than update the found
			// one.
			for (DynamicVO heirVO : acessosVO) {
				heirVO.setProperty("PATH", "/" + name + "/");
				heirVO.setProperty("CODPATH", null);
				heirVO.setPrimaryKey(null);

				EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) heirVO);
			}
		}
		return repository;
	}

	private static boolean isInsideFolder(File base, File target) throws IOException {
		// The trailing separator stops a sibling such as "Extrator de Dados2" from passing as
		// inside root just because it shares the prefix.
		String basePath = base.getCanonicalPath() + File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	public void updateLastProcessing(String logErro) throws Exception {
		Long codExtractor = extractor.asLong("CODEXTRACAO");

		// Seconds are truncated and then 1 is added, so 2500 ms becomes 2 + 1 = 3 and any run
		// under a second counts as 1.
		Long processTimeInSeconds = TimeUnit.SECONDS.convert(System.currentTimeMillis()
				- ExtratorDadosHelper.InfoExtracao.getInstance().getConfig(codExtractor).startTime, TimeUnit.MILLISECONDS)
				+ 1;

		NativeSql updateSql = null;
		try {
			updateSql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());

			updateSql.appendSql(
					"UPDATE TSIEXT SET DHULTEXEC = dbDate(), TEMPOPROCESSAMENTO = :TEMPOPROCESSAMENTO, LOGERRO = :LOGERRO WHERE CODEXTRACAO = :CODEXTRACAO ");

			updateSql.setNamedParameter("CODEXTRACAO", codExtractor);
			updateSql.setNamedParameter("TEMPOPROCESSAMENTO", processTimeInSeconds);
			updateSql.setNamedParameter("LOGERRO", logErro);

			updateSql.executeUpdate();
		} finally {
			// Resources are released even when the update fails.
			NativeSql.releaseResources(updateSql);
		}
	}

	/**
	 * One registry for the whole class, created on first use; each running extraction is stored
	 * under its CODEXTRACAO code.
	 */
	public static class InfoExtracao {
		private static ExtratorDadosHelper.InfoExtracao instance;
		private Map<Long, ExtratorDadosHelper.InfoExecucaoExtracao> info = new HashMap<>();

		public static ExtratorDadosHelper.InfoExtracao getInstance() {
			if (instance == null) {
				instance = new ExtratorDadosHelper.InfoExtracao();
			}
			return instance;
		}

		public void putConfig(long codConfig, ExtratorDadosHelper.InfoExecucaoExtracao config) {
			info.put(Long.valueOf(codConfig), config);
		}

		public void setInvalid(long codConfig) {
			// Unknown codes are ignored, and isInvalid reports false for them.
			if (info.get(Long.valueOf(codConfig)) != null) {
				info.get(Long.valueOf(codConfig)).isInvalid.set(true);
			}
		}

		public boolean isInvalid(long codConfig) {
			ExtratorDadosHelper.InfoExecucaoExtracao i = info.get(Long.valueOf(codConfig));
			return i != null && i.isInvalid.get();
		}

		public ExtratorDadosHelper.InfoExecucaoExtracao getConfig(long codConfig) {
			return info.get(codConfig);
		}

		public void removeConfig(long codConfig) {
			info.remove(Long.valueOf(codConfig));
		}

		public List<ExtratorDadosHelper.InfoExecucaoExtracao> getInfoExtracoes() {
			List<ExtratorDadosHelper.InfoExecucaoExtracao> infoList = new ArrayList<>();
			for (Long infoKey : info.keySet()) {
				// Elapsed time is refreshed with the same truncate-and-add-1 rule before listing;
				// the list holds the registry's own entry objects.
				info.get(infoKey).tempoExecucao = TimeUnit.SECONDS.convert(
						System.currentTimeMillis() - info.get(infoKey).startTime,
						TimeUnit.MILLISECONDS) + 1;
				infoList.add(info.get(infoKey));
			}
			return infoList;
		}

		public void putError(long codConfig, String logErro) {
			// Sets status to 1 together with the error text; an entry for the code must already be
			// registered.
			info.get(Long.valueOf(codConfig)).erro = logErro;
			info.get(Long.valueOf(codConfig)).status = 1;
		}
	}

	public static class InfoExecucaoExtracao {
		long codConfig;
		String descricao;

		public InfoExecucaoExtracao(DynamicVO extracaoVO) {
			this.codConfig = extracaoVO.asLong("CODEXTRACAO");
			this.descricao = extracaoVO.asString("DESCRICAO");
		}

		/**
		 * startTime is set when the entry is built; it and isInvalid are transient, so they are
		 * left out of Java serialization.
		 */
		public transient long startTime = System.currentTimeMillis();
		long tempoExecucao;
		public int status;
		public String erro;
		transient AtomicBoolean isInvalid = new AtomicBoolean(false);
	}
}
