/*
 * Manages system attachments, each a row in AnexoSistema plus, unless it is a link, a file in the
 * repository folder named by nomeInstancia, with a hex MD5 key as the file name. A helper is built
 * from request attributes (an XML element or a map), and then one action is called. salvarAnexo
 * inserts or updates the row and writes the file when one was selected. excluirAnexo removes the
 * file and then the row. colocarArquivoSessao and colocarZipSessao put file bytes into the HTTP
 * session and return the key. Every file path is checked to stay inside its instance folder.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.jdom.Element;

public class AnexoSistemaHelper {

	/**
	 * Value of fileSelect meaning the request brought new file content; only then do the save
	 * methods write a file.
	 */
	private static final int SELECAO_ARQUIVO = 1;
	private static final String PATH_ANEXO = "/Sistema/Anexos/";

	private EntityFacade entityFacade;

	/**
	 * Holds "<pk values>_<entity name>", the PKREGISTRO value that ties attachment rows to one
	 * record, the same form that buildChaveArquivo(String, EntityPrimaryKey) returns.
	 */
	private String pkRegistroEntidade;
	private String nomeInstancia;
	private String chaveSessaoArquivo;
	private BigDecimal numeroAnexo;
	private String descricao;
	private String resourceID;
	private String tipoAcesso;
	private String tipoApres;
	private String nomeArquivo;
	private ServiceContext ctx;
	/**
	 * Set by buscarArquivoSessao and read right after it by salvarArquivo.
	 */
	private FileItem arquivoSessao;
	/**
	 * File name inside the instance folder; it comes from keyAttach for existing attachments and
	 * is generated once a new row has its number.
	 */
	private String chaveMD5;
	/**
	 * Shared by all key generation of this instance; digest() resets it after each use, and
	 * MessageDigest is not meant for concurrent use. getInstance throws a checked exception, which
	 * the constructors' throws clauses cover.
	 */
	private MessageDigest md5 = MessageDigest.getInstance("MD5");
	private String arquivoAntigo;
	private int arquivoSelecionado;
	private String link;

	public AnexoSistemaHelper(Element anexoElement, ServiceContext ctx) throws Exception {
		this.ctx = ctx;

		entityFacade = EntityFacadeFactory.getDWFFacade();
		String valorPkEntidade = XMLUtils.getAttributeAsString(anexoElement, "pkEntity");
		String nomeEntidade = XMLUtils.getAttributeAsString(anexoElement, "nameEntity");
		pkRegistroEntidade = valorPkEntidade + "_" + nomeEntidade;
		nomeInstancia = nomeEntidade;
		chaveSessaoArquivo = XMLUtils.getAttributeAsString(anexoElement, "keySession");
		resourceID = XMLUtils.getAttributeAsString(anexoElement, "resourceID");
		descricao = XMLUtils.getAttributeAsString(anexoElement, "description");
		tipoAcesso = XMLUtils.getAttributeAsString(anexoElement, "typeAcess");
		tipoApres = XMLUtils.getAttributeAsString(anexoElement, "typeApres");
		numeroAnexo = XMLUtils.getAttributeAsBigDecimal(anexoElement, "nuAttach");
		nomeArquivo = XMLUtils.getAttributeAsString(anexoElement, "nameAttach");
		arquivoAntigo = XMLUtils.getAttributeAsString(anexoElement, "oldFile");
		// An absent fileSelect gives 0, so no file content is written.
		arquivoSelecionado = XMLUtils.getAttributeAsBigDecimalOrZero(anexoElement, "fileSelect").intValue();
		chaveMD5 = XMLUtils.getAttributeAsString(anexoElement, "keyAttach");
        link = XMLUtils.getAttributeAsString(anexoElement, "link");
	}

	/**
	 * Same attributes as the element form, by the same names, for callers without a service
	 * request (the record files of an entity).
	 */
	public AnexoSistemaHelper(Map<String, Object> props) throws Exception {
		// ctx stays null in this form, so colocarArquivoSessao, colocarZipSessao and salvarAnexo()
		// with a selected file need the element constructor.
		entityFacade = EntityFacadeFactory.getDWFFacade();
		String valorPkEntidade = asString(props.get("pkEntity"));
		String nomeEntidade = asString(props.get("nameEntity"));
		pkRegistroEntidade = valorPkEntidade + "_" + nomeEntidade;
		nomeInstancia = nomeEntidade;
		chaveSessaoArquivo = asString(props.get("keySession"));
		resourceID = asString(props.get("resourceID"));
		descricao = asString(props.get("description"));
		tipoAcesso = asString(props.get("typeAcess"));
		tipoApres = asString(props.get("typeApres"));
		numeroAnexo = asBigDecimal(props.get("nuAttach"));
		nomeArquivo = asString(props.get("nameAttach"));
		arquivoAntigo = asString(props.get("oldFile"));
		BigDecimal fileSelect = asBigDecimal(props.get("fileSelect"));
		arquivoSelecionado = fileSelect == null ? 0 : fileSelect.intValue();
		chaveMD5 = asString(props.get("keyAttach"));
		link = asString(props.get("link"));
	}

	private static String asString(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Passes null and BigDecimal through; other values are parsed from trimmed text, so " 12 "
	 * gives 12, blank text gives null and non-numeric text throws NumberFormatException.
	 */
	private static BigDecimal asBigDecimal(Object value) {
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		String str = value.toString().trim();
		return str.isEmpty() ? null : new BigDecimal(str);
	}

	public static String buildChaveArquivo(String entityName, EntityPrimaryKey pk) throws Exception {
		// Example: entity "Parceiro" with key values 10 and 3 gives "10_3_Parceiro", the
		// pkRegistroEntidade of a helper built with pkEntity "10_3" and nameEntity "Parceiro".
		return buildPkEntity(entityName, pk.getValues()) + "_" + entityName;
	}

	/**
	 * The key values of a record joined by "_" (dates as dd/MM/yyyy H:mm:ss): the part of
	 * PKREGISTRO before the entity name.
	 */
	public static String buildPkEntity(String entityName, Object[] pkValues) {
		StringBuffer buf = new StringBuffer();

		// Values are joined in key order; a null value throws NullPointerException at toString.
		for (Object value : pkValues) {
			String strValue;
			if (value instanceof Timestamp) {
				// Formatted in the default time zone, so the same instant gives different text
				// under another zone.
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:mm:ss");
				strValue = sdf.format(value);
			} else {
				strValue = value.toString();
			}

			if (buf.length() > 0) {
				buf.append("_");
			}
			buf.append(strValue);
		}

		return buf.toString();

	}

	/**
	 * Attachments of a record that the current user may see: those open to all users and those the
	 * user saved.
	 */
	public static void addUserAuthorizationAtFinder(FinderWrapper finder) throws Exception {
		// Adds one placeholder and binds the current user's ID right after, so it lines up only if
		// the arguments of earlier clauses were added before this call.
		finder.and("(this.TIPOACESSO = 'ALL' OR this.CODUSUALT = ?)");
		finder.addFinderArgument(AuthenticationInfo.getCurrent().getUserID());
	}

	public void salvarAnexo() throws Exception {
		// A null number means a new attachment: the row is inserted first to get its generated
		// NUATTACH, which the file key is derived from, e.g. number 15 and PKREGISTRO
		// "10_Parceiro" hash the text "15_10_Parceiro".
		if (numeroAnexo == null) {
			DynamicVO anexoSistemaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AnexoSistema");
			this.setAnexoSistemaVO(anexoSistemaVO);
			entityFacade.createEntity("AnexoSistema", (EntityVO) anexoSistemaVO);
			numeroAnexo = anexoSistemaVO.asBigDecimal("NUATTACH");
			chaveMD5 = this.gerarMD5ChaveArquivo(buildChaveArquivo(numeroAnexo));
		}
		// Runs after key generation so the new CHAVEARQUIVO reaches the row; the insert above
		// stored the key the request carried.
		this.alterarVO();
		if (arquivoSelecionado == SELECAO_ARQUIVO) {
			this.salvarArquivo();
		}
	}

	/**
	 * As salvarAnexo, with the file content read from the stream instead of the session file.
	 */
	public void salvarAnexo(InputStream in) throws Exception {
		// Same creation and key steps as salvarAnexo(); only the source of the file content
		// differs.
		if (numeroAnexo == null) {
			DynamicVO anexoSistemaVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("AnexoSistema");
			this.setAnexoSistemaVO(anexoSistemaVO);
			entityFacade.createEntity("AnexoSistema", (EntityVO) anexoSistemaVO);
			numeroAnexo = anexoSistemaVO.asBigDecimal("NUATTACH");
			chaveMD5 = this.gerarMD5ChaveArquivo(buildChaveArquivo(numeroAnexo));
		}
		this.alterarVO();
		if (arquivoSelecionado == SELECAO_ARQUIVO) {
			// The old content is removed before the stream is copied to the location given by
			// chaveMD5.
			if (!StringUtils.isEmpty(arquivoAntigo)) {
				excluirArquivo(arquivoAntigo);
			}
			FileUtils.copyInputStreamToFile(in, anexoLocation());
		}
	}

	public void excluirAnexo() throws Exception {
		// The file goes first; if it can't be deleted, the exception stops the row removal and the
		// row is kept.
		this.excluirArquivo(nomeArquivo);
		PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("AnexoSistema", numeroAnexo);
		entity.remove();
	}

	public String colocarArquivoSessao() throws Exception {
		// Needs ctx. The whole file is read into memory and stored under a new "ARQUIVOANEXO" key,
		// which the caller gets back to fetch it.
		File arquivo = anexoLocation();
		if (!arquivo.exists())
			throw new Exception("Arquivo n\u00e3o encontrado");

		String chaveArqSessao = new StringBuilder("ARQUIVOANEXO").append(UIDGenerator.getNextID()).toString();
		SessionFile sessionFile = SessionFile.createSessionFile(nomeArquivo, "", FileUtils.readFileToByteArray(arquivo));
		ctx.putHttpSessionAttribute(chaveArqSessao, sessionFile);

		return chaveArqSessao;
	}

	public String colocarZipSessao() throws Exception {
		// All rows of the record are found by PKREGISTRO; if there are none, the user gets an
		// error.
		Collection<DynamicVO> anexos = entityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("AnexoSistema", "this.PKREGISTRO = ?", new Object[] { pkRegistroEntidade }));
		if (anexos.isEmpty()) {
			throw new MGEModelException("N\u00e3o existem arquivos anexados.");
		}
		File zipFile = null;
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		try {
			zipFile = SessionFile.buildTempFile("zip");
			FileOutputStream fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			// Each file is found by the CHAVEARQUIVO of its row and stored under its NOMEARQUIVO;
			// ZipOutputStream throws ZipException when two rows share a name.
			for (DynamicVO anexoVO : anexos) {
				File arquivo = anexoLocation(anexoVO.asString("CHAVEARQUIVO"));
				zos.putNextEntry(new ZipEntry(anexoVO.asString("NOMEARQUIVO")));

				bis = new BufferedInputStream(new FileInputStream(arquivo));
				while (bis.available() > 0) {
					zos.write(bis.read());
				}
				zos.closeEntry();
				bis.close();
			}
		} finally {
			if (bis != null)
				bis.close();
			// Closing zos also closes the FileOutputStream, so the zip is complete before it is
			// read below.
			if (zos != null)
				zos.close();
		}

		String chaveArqSessao = new StringBuilder("ZIPANEXO").append(UIDGenerator.getNextID()).toString();
		// The zip is named after pkRegistroEntidade, e.g. "10_Parceiro.zip".
		SessionFile sessionFile = SessionFile.createSessionFile(pkRegistroEntidade + ".zip", "application/zip",
				FileUtils.readFileToByteArray(zipFile));
		ctx.putHttpSessionAttribute(chaveArqSessao, sessionFile);
		return chaveArqSessao;
	}

	private String gerarMD5ChaveArquivo(String chaveArquivo) throws Exception {
		// Example: the key "15_10_Parceiro" gives the 32-character hex form of its MD5, hashed
		// from bytes in the platform default charset.
		return StringUtils.toHexString(md5.digest(chaveArquivo.toString().getBytes()));
	}

	private String buscarArquivoSessao() throws Exception {
		// A missing session attribute is null, fails the instanceof test and raises the upload
		// error.
		arquivoSessao = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessaoArquivo);
		if (!(arquivoSessao instanceof FileItem))
			throw new Exception("Arquivo n\u00e3o encontrado ao tentar fazer upload");

		return arquivoSessao.getName();
	}

	/**
	 * Copies every helper field into the VO; it runs for the insert and again on each update.
	 */
	private void setAnexoSistemaVO(DynamicVO anexoSistemaVO) throws Exception {

		anexoSistemaVO.setProperty("PKREGISTRO", pkRegistroEntidade);
		anexoSistemaVO.setProperty("CODUSUALT", AuthenticationInfo.getCurrent().getUserID());
		anexoSistemaVO.setProperty("DESCRICAO", descricao);
		anexoSistemaVO.setProperty("DHALTER", new Timestamp(TimeUtils.getToday()));
		anexoSistemaVO.setProperty("NOMEARQUIVO", nomeArquivo);
		anexoSistemaVO.setProperty("NOMEINSTANCIA", nomeInstancia);
		anexoSistemaVO.setProperty("RESOURCEID", resourceID);
		anexoSistemaVO.setProperty("TIPOACESSO", tipoAcesso);
		anexoSistemaVO.setProperty("TIPOAPRES", tipoApres);
		anexoSistemaVO.setProperty("CHAVEARQUIVO", chaveMD5);
        anexoSistemaVO.setProperty("LINK", link);

        // A linked attachment has no file, so its file name is set to a single space.
        if(StringUtils.isNotEmpty(link)) {
            anexoSistemaVO.setProperty("NOMEARQUIVO", " ");
        }

	}

	private void alterarVO() throws Exception {
		PersistentLocalEntity persistent = entityFacade.findEntityByPrimaryKey("AnexoSistema", numeroAnexo);
		DynamicVO anexoSistemaVO = (DynamicVO) persistent.getValueObject();

        // The check reads LINK from the stored row, before this helper's values are copied in.
        if (MGECoreParameter.getParameterAsBoolean("mge.com.valida.formato.link.anexo")) {
            if(StringUtils.isNotEmpty(anexoSistemaVO.getProperty("LINK"))) {
                try{
                    new URL(anexoSistemaVO.asString("LINK"));
                } catch (MalformedURLException e) {
                    // Any malformed URL is rethrown with a user-facing message.
                    throw new MalformedURLException("Formato do link incorreto.");
                }
            }
        }

		this.setAnexoSistemaVO(anexoSistemaVO);
		persistent.setValueObject((EntityVO) anexoSistemaVO);
	}

	private void salvarArquivo() throws Exception {
		// Loads arquivoSessao, whose bytes the get() below reads.
		nomeArquivo = this.buscarArquivoSessao();

		// excluirArquivo removes the file at the current chaveMD5, the same place the new bytes
		// are written.
		if (!StringUtils.isEmpty(arquivoAntigo)) {
			excluirArquivo(arquivoAntigo);
		}
		byte data[] = arquivoSessao.get();
		FileUtils.writeByteArrayToFile(anexoLocation(), data);
	}

	private File anexoLocation() {
		return anexoLocation(chaveMD5);
	}
	/**
	 * A key that leaves the instance folder, such as "../x", is rejected with
	 * IllegalArgumentException.
	 */
	private File anexoLocation(String chave) {
		File diretorio = buildPathRepo(nomeInstancia);
		File arquivo = new File(diretorio, chave);
		if (!estaDentroDe(diretorio, arquivo)) {
			throw new IllegalArgumentException("Chave de arquivo inv\u00e1lida: " + chave);
		}
		return arquivo;
	}

	/**
	 * Both paths are made absolute and normalized first; Path.startsWith compares whole name
	 * elements, so ".../Anexos2" is not inside ".../Anexos".
	 */
	private static boolean estaDentroDe(File base, File arquivo) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path arquivoPath = arquivo.toPath().toAbsolutePath().normalize();
		return arquivoPath.startsWith(basePath);
	}

	private void excluirArquivo(String nomeArquivoDel) throws Exception {
		// The path comes from chaveMD5, not from the argument, which only names the file in the
		// error; a missing file is not an error.
		File arquivo = anexoLocation();
		if (arquivo.exists()) {
			boolean arquivoDeletado = arquivo.delete();
			if (!arquivoDeletado)
				throw new Exception(new StringBuilder("N\u00e3o foi poss\u00edvel deletar o arquivo").append(nomeArquivoDel)
						.toString());
		}
	}

	private String buildChaveArquivo(BigDecimal numeroAnexo) {
		return numeroAnexo + "_" + pkRegistroEntidade;
	}

	public static File buildPathRepo(String nomeInstancia) {
		// Both paths share the base folder, so any nomeInstancia that normalizes outside
		// /Sistema/Anexos/, such as "../x", is rejected before a folder is made.
		File diretorioAnexos = new File(SWRepositoryUtils.getBaseFolder() + PATH_ANEXO);
		File diretorioDestino = new File(SWRepositoryUtils.getBaseFolder() + PATH_ANEXO + nomeInstancia);
		if (!estaDentroDe(diretorioAnexos, diretorioDestino)) {
			throw new IllegalArgumentException("Nome de inst\u00e2ncia inv\u00e1lido: " + nomeInstancia);
		}
		if (!diretorioDestino.exists()) {
			// mkdir creates only the last directory level.
			diretorioDestino.mkdir();
		}

		return diretorioDestino;
	}

	public BigDecimal getNumeroAnexo() {
		return numeroAnexo;
	}

}
