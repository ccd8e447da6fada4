/*
 * Runs one configured extraction: the SQL stored in the DynamicVO is executed on the given
 * JdbcWrapper, the rows are written to an XML, JSON, CSV or XLSX file (zipped if asked), and for a
 * "REPOSITORY" destination the file is moved into a folder named after DESCRICAO under the
 * repository base. The constructor fixes the output name once, so its date and time suffixes
 * reflect construction time. The call path is process → buildFile → executeQuery.
 * updateLastProcessing reads the start time that an InfoExecucaoExtracao registered under
 * CODEXTRACAO holds in the shared, lazily created InfoExtracao registry, so that entry must be put
 * there beforehand.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.iitext.addons.ITxCharsetProc;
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
     * The output name is NOMEARQUIVO plus optional suffixes. With both INCLUIRDATA and INCLUIRHORA
     * set, "rel" becomes "rel_" + eight date digits + "_" + six time digits. Each suffix reads the
     * clock separately.
     */
    public ExtratorDadosHelper(DynamicVO extraction, JdbcWrapper jdbc) throws Exception {
	this.jdbc = jdbc;
	this.extractor = extraction;

	this.fileName = extraction.asString("NOMEARQUIVO");

	if (extraction.asBoolean("INCLUIRDATA")) {
	    SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd");
	    fileName += sdf.format(System.currentTimeMillis());
	}

	if (extraction.asBoolean("INCLUIRHORA")) {
	    SimpleDateFormat sdf = new SimpleDateFormat("_HHmmss");
	    fileName += sdf.format(System.currentTimeMillis());
	}

    }

    /**
     * The file is always built. It is moved only when DESTINOARQUIVO equals "REPOSITORY" in any
     * case. Otherwise it stays where ExtratorDadosUtils created it, and this method does not
     * return it.
     */
    public void process() throws Exception {

	File file = buildFile();

	if ("REPOSITORY".equalsIgnoreCase(extractor.asString("DESTINOARQUIVO"))) {
	    File repository = this.buildRepository(extractor.asString("DESCRICAO"));

	    File fileInRepository = new File(repository, file.getName());

	    // A same-named file already in the folder is deleted first, because commons-io
	    // moveFileToDirectory refuses to overwrite an existing destination.
	    if(fileInRepository.exists()){
		fileInRepository.delete();
	    }

	    // false means the move does not create the directory; buildRepository has already made
	    // sure it exists.
	    FileUtils.moveFileToDirectory(file, repository, false);
	}

    }

    /**
     * A null result set is reported as "no records" (CORE_E06491). FORMATO is lowercased, so "XML"
     * matches too. CODIFICACAO "default" in any case leaves the charset null. Any other value is
     * trimmed, and a blank one becomes null. XLSX takes no charset. Any other format raises
     * CORE_E06490. When COMPACTAR is set, the returned file is the zip output instead of the plain
     * one.
     */
    public File buildFile() throws Exception {

	ResultSet rset = executeQuery();
	File file = null;

	if (rset == null)
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06491", new Exception("Não há registros para serem exibidos!"));

	String fileType = extractor.asString("FORMATO").toLowerCase();
	String charSet = null;

	if (!"default".equalsIgnoreCase(extractor.asString("CODIFICACAO"))) {
	    charSet = StringUtils.getEmptyAsNull(extractor.asString("CODIFICACAO").trim());
	}

	if ("xml".equals(fileType)) {
	    file = ExtratorDadosUtils.resultsetToXml(rset, this.fileName, charSet);
	} else if ("json".equals(fileType)) {
	    file = ExtratorDadosUtils.resultsetToJson(rset, this.fileName, charSet);
	} else if ("csv".equals(fileType)) {
	    file = ExtratorDadosUtils.resultsetToCsv(rset, this.fileName, charSet);
	} else if ("xlsx".equals(fileType)) {
	    file = ExtratorDadosUtils.resultsetToXlsx(rset, this.fileName);
	} else {
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06490", new Exception("Formato não suportado!"));
	}

	if (this.extractor.asBoolean("COMPACTAR")) {
	    fileType = "zip";
	    file = ExtratorDadosUtils.compressFile(file, fileType, true);
	}

	return file;
    }

    /**
     * CONSULTA is read from the CLOB as text. Setting fill-named-parameters-with-null means every
     * named parameter in the stored query is bound to null, since none is set here. The result set
     * is returned open for buildFile to consume.
     */
    public ResultSet executeQuery() throws Exception {
	NativeSql sql = new NativeSql(this.jdbc);
	ResultSet rset = null;

	String query = new String(this.extractor.asClob("CONSULTA"));
	ITxCharsetProc.cv(query);
	sql.appendSql(query);
	sql.setFillNamedParametersWithNull(true);
	rset = sql.executeQuery();
	ITxCharsetProc.cr(query, rset);

	return rset;
    }

    /**
     * Characters < > : ? and " are removed from the name, so "Vendas: Q1?" becomes "Vendas Q1".
     * The "Extrator de Dados" root and the subfolder are created with mkdir, so their parents must
     * already exist. An existing subfolder is reused.
     */
    private File buildRepository(String name) throws Exception {
	BigDecimal codUser = this.extractor.asBigDecimal("CODUSU");

	name = name.replaceAll("[<>:?\"]", "");

	File root = new File(SWRepositoryUtils.getBaseFolder(), "Extrator de Dados");

	if (!root.exists() && ! root.mkdir()) {
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06492", new Exception("Não foi possível criar o diretório raiz. Verifique as permissões de acesso do diretório de destino."));
	}

	File repository = new File(root, name);

	// Rejects names such as "../x" that resolve outside the root.
	if (!isInsideFolder(root, repository)) {
	    throw new Exception("Diretório '" + name + "' inválido: deve estar contido no diretório raiz.");
	}

	if (!repository.exists() && !repository.mkdir()) {
	    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06493", new Exception("Não foi possível criar o diretório '" + name + "'. Verifique as permissões de acesso do diretório de destino."));
	}

	// When CODUSU is non-zero, the target user gets an ACESSO 7 record on "/name/". This runs
	// whether or not the folder already existed.
	if (codUser.intValue() != 0) {
	    DynamicVO ownerVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("RepositorioArquivo");
	    ownerVO.setProperty("PATH", "/" + name + "/");
	    ownerVO.setProperty("CODUSU", codUser);
	    ownerVO.setProperty("CODGRU", BigDecimal.ZERO);
	    ownerVO.setProperty("ACESSO", new BigDecimal(7));

	    //Add o acesso total para o usuário de destino
	    EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) ownerVO);

	    //Replica na pasta os acessos totais de outros usuários
	    FinderWrapper finderAccess = new FinderWrapper("RepositorioArquivo", "this.PATH = ? AND ACESSO = 7 AND CODUSU <> 0 AND CODUSU <> ?", new Object[] { repository.getPath(), codUser });
	    finderAccess.setMaxResults(-1);
	    Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAccess);

	    // Each other user's ACESSO 7 record returned by the finder is copied onto the new path as
	    // a new row.
	    for(DynamicVO heirVO : acessosVO){
		heirVO.setProperty("PATH","/" + name + "/");
		heirVO.setProperty("CODPATH", null);
		heirVO.setPrimaryKey(null); //Gerar uma nova pk

		EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) heirVO);
	    }
	}

	return repository;
    }

    /**
     * Canonical paths resolve ".." and links. The separator is appended so that a sibling such as
     * "Extrator de Dados2" is not taken as inside "Extrator de Dados". A path equal to the base
     * counts as inside.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
	String basePath = base.getCanonicalPath();
	String filePath = file.getCanonicalPath();
	return filePath.equals(basePath) || filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Elapsed seconds are truncated, then 1 is added, so the result is never below 1. For example,
     * 2500 ms gives 2 + 1 = 3. The update runs on the facade's own JdbcWrapper, not the one passed
     * to the constructor. Resources are released even if the update throws.
     */
    public void updateLastProcessing(String logErro) throws Exception{

	Long codExtractor = this.extractor.asLong("CODEXTRACAO");
	Long processTimeInSeconds= TimeUnit.SECONDS.convert(System.currentTimeMillis() - InfoExtracao.getInstance().getConfig(codExtractor).startTime ,TimeUnit.MILLISECONDS) + 1;

	NativeSql updateSql = null;
	try {
	    updateSql = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	    updateSql.appendSql("UPDATE TSIEXT SET DHULTEXEC = dbDate(), TEMPOPROCESSAMENTO = :TEMPOPROCESSAMENTO, LOGERRO = :LOGERRO WHERE CODEXTRACAO = :CODEXTRACAO ");
	    updateSql.setNamedParameter("CODEXTRACAO", codExtractor);
	    updateSql.setNamedParameter("TEMPOPROCESSAMENTO", processTimeInSeconds);
	    updateSql.setNamedParameter("LOGERRO", logErro);
	    updateSql.executeUpdate();
	} finally {
	    NativeSql.releaseResources(updateSql);
	}
    }


    /**
     * Registry of running extractions keyed by CODEXTRACAO. getInstance creates the single
     * instance on first use.
     */
    public static class InfoExtracao{

	private static InfoExtracao instance;

	private Map<Long, InfoExecucaoExtracao> info = new HashMap<Long, InfoExecucaoExtracao>();

	public static InfoExtracao getInstance(){
	    if(instance == null){
		instance = new InfoExtracao();
	    }

	    return instance;
	}

	public void putConfig(long codConfig, InfoExecucaoExtracao config){
	    info.put(codConfig, config);
	}

	/**
	 * An unknown code is ignored here, and isInvalid returns false for it.
	 */
	public void setInvalid(long codConfig){
	    if(info.get(codConfig) != null){
		info.get(codConfig).isInvalid.set(true);
	    }
	}

	public boolean isInvalid(long codConfig){
	    InfoExecucaoExtracao i = info.get(codConfig);
	    return  i != null && i.isInvalid.get();
	}

	public InfoExecucaoExtracao getConfig(long codConfig){
	    return info.get(codConfig);
	}

	public void removeConfig(long codConfig){
	    info.remove(codConfig);
	}

	/**
	 * tempoExecucao is refreshed on every entry, using the same truncate-plus-one rule, before the
	 * list is returned. Order follows the HashMap's key set.
	 */
	public List<InfoExecucaoExtracao> getInfoExtracoes(){

	    List<InfoExecucaoExtracao> infoList = new ArrayList<InfoExecucaoExtracao>();

	    for(Long infoKey : info.keySet()) {
		info.get(infoKey).tempoExecucao = TimeUnit.SECONDS.convert(System.currentTimeMillis() - info.get(infoKey).startTime ,TimeUnit.MILLISECONDS) + 1;
		infoList.add(info.get(infoKey));
	    }

	    return infoList;
	}

	/**
	 * Marks the entry as failed with status 1. The code must already be registered.
	 */
	public void putError(long codConfig, String logErro) {
	    info.get(codConfig).erro = logErro;
	    info.get(codConfig).status = 1;
	}
    }

    /**
     * Per-run snapshot of code and description. startTime is taken when the object is created.
     * status stays 0 until putError sets it to 1. The transient fields are excluded from Java
     * serialization.
     */
    public static class InfoExecucaoExtracao{

	long codConfig;
	String descricao;

	public InfoExecucaoExtracao(DynamicVO extracaoVO){
	    this.codConfig = extracaoVO.asLong("CODEXTRACAO");
	    this.descricao = extracaoVO.asString("DESCRICAO");
	}


	public transient long startTime = System.currentTimeMillis();
	long tempoExecucao;
	public int status;
	public String erro;
	transient AtomicBoolean isInvalid = new AtomicBoolean(false);
    }
}
