/*
 * Exchanges packages and user data between this system and a remote store server, using
 * SSConnectionStream requests whose bodies are in-memory zips or XML. publicarPacote reads a
 * package row, its items and the first company's data, and builds a zip holding the package image
 * and documentation, one exported template per item and a metadata.xml written last, then uploads
 * it. instalarPacote does the reverse: it downloads a zip, loads every entry into memory, records
 * a history row, runs the installers in two passes, and reports success or failure through
 * alteraStatusTransacao. The other public methods post the user's data and photo, read user info,
 * list instances, relay a named service request and list a field's options. Every public method
 * hands exceptions to MGEModelException.throwMe, and the ones that open sessions or JDBC resources
 * release them in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.snkstore.SSConnectionStream;
import br.com.meldaria.modelcore.snkstore.SSScriptBDInstaller;
import br.com.meldaria.modelcore.snkstore.SSTemplateExporter;
import br.com.meldaria.modelcore.snkstore.SSTemplateInstaller;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.CDATA;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Classe que contem as ações do Meldaria Store
 */

public class MeldariaStoreSPBean extends BaseSPBean implements SessionBean {// NOSONAR

	private static final long serialVersionUID = 1L;

	/**
	 * Value of the TIPOUSUARIO attribute that sends verificaCriaUsuarioMeldariaStore down the
	 * developer branch, which only resolves a photo.
	 */
	private static final String USU_TIPO_DESEN = "D";
	private static final String USU_TIPO_COMUM = "C";
	/**
	 * Fallback for both CLIENTID and CLIENTNAME when SASComm pattern info is missing or lacks the
	 * value.
	 */
	private static final String DEFAULT_CLIENTID = "2271";
	/**
	 * Its bytes are the DES key in toBase64; DESKeySpec reads the first 8 bytes and throws
	 * InvalidKeyException if fewer than 8 are available.
	 */
	private static String BASE64PWTOKEN = "DES_KEY_PLACEHOLDER";
	protected SessionContext context;

	/**
	 * Métodos utilizado para publicar o pacote (pacote e itens) no servidor do MeldariaStore
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void publicarPacote(ServiceContext ctx) throws MGEModelException {// NOSONAR
		// Held as null so the finally block can release whichever of these were actually opened.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		NativeSql queEmp = null;

		try {
			hnd = JapeSession.open();
			// Timeout is switched off because the export, zipping and upload all run inside this
			// one session.
			hnd.setCanTimeout(false);

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			// nuPac must be numeric; a missing or malformed attribute makes new BigDecimal throw,
			// and throwMe wraps the exception.
			BigDecimal nuPac = new BigDecimal(params.getAttributeValue("nuPac"));
			String email = params.getAttributeValue("email");
			String senha = params.getAttributeValue("senha");
			String versao = params.getAttributeValue("versao");
			String nuPacSS = params.getAttributeValue("nuPacSS");

			String descrAlteracao = params.getChildText("descrAlteracao");
			// May be null; the null check comes after the company query, at the point where the
			// zip is started.
			DynamicVO pacoteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PacotesMeldariaStore", nuPac);
			jdbc = dwfFacade.getJdbcWrapper();
			queEmp = new NativeSql(jdbc);
			// Reads the company with the lowest nonzero CODEMP in TGFEMP; the nested nullValue
			// calls take NOMEFANTASIA first, then RAZAOSOCIAL, then RAZAOABREV.
			queEmp.appendSql(" SELECT CGC CNPJ, ");
			queEmp.appendSql(" nullValue(nullValue(NOMEFANTASIA, RAZAOSOCIAL), RAZAOABREV) NOMEEMPRESA ");
			queEmp.appendSql(" FROM TSIEMP");
			queEmp.appendSql(" WHERE CODEMP = (SELECT MIN(CODEMP)");
			queEmp.appendSql(" FROM TGFEMP");
			queEmp.appendSql(" WHERE CODEMP<>0)");

			rset = queEmp.executeQuery();

			Element metadataElement = new Element("metadata");

			Element empInfoElem = new Element("empinfo");
			Element loginElem = new Element("login");

			// With no company row, empinfo is still added to the metadata, but empty.
			if (rset.next()) {
				empInfoElem.addContent(new Element("CNPJ").setText(rset.getString("CNPJ")));
				empInfoElem.addContent(new Element("NOMEEMPRESA").setText(rset.getString("NOMEEMPRESA")));
			}

			// The email and password from the request go into the login block of metadata.xml, so
			// the server receives them inside the zip.
			loginElem.addContent(new Element("email").setText(email));
			loginElem.addContent(new Element("internoss").setText(senha));

			metadataElement.addContent(empInfoElem);
			metadataElement.addContent(loginElem);

			Element pkgInfoElem = new Element("pkginfo");

			// The endpoint is set up here; the request body is attached only after the zip is
			// closed.
			SSConnectionStream conn = new SSConnectionStream("/rest/PkgUpload", 2);

			/* Preparando o stream de saida */

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Entry order is imagePkg, docPkg, template0..N and then metadata.xml; the metadata
			// must come last because the loop adds one element per item.
			ZipOutputStream zip = new ZipOutputStream(out);

			if (pacoteVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00829", new Exception("Pacote não encontrado."));
			}

			String[] PKG_METADATA_COLUMNS = new String[] { "NUPAC", "NOMEPAC", "DESCRICAO", "DESCRTECNICA",
					"CATEGORIA", "NOMEARQUIVO" };

			// Each column value becomes a child of pkginfo, and a null value becomes an empty
			// string.
			for (int i = 0; i < PKG_METADATA_COLUMNS.length; i++) {
				String columnValue = StringUtils.getNullAsEmpty((Object) pacoteVO.getProperty(PKG_METADATA_COLUMNS[i]));
				Element pkgMetadataElem = new Element(PKG_METADATA_COLUMNS[i]);
				// Only the two description columns are wrapped in CDATA, with line breaks turned
				// into <br>; an empty value leaves the element with no content.
				if(("DESCRICAO".equals(PKG_METADATA_COLUMNS[i]) || "DESCRTECNICA".equals(PKG_METADATA_COLUMNS[i]))) {
					if  (!columnValue.isEmpty()) pkgMetadataElem.addContent(stringtoCDATA(columnValue));	
				}else {
					pkgMetadataElem.setText(columnValue);			
				}			
					pkgInfoElem.addContent(pkgMetadataElem);
				}
			

			Element pkgMetadataElem = new Element("DB");
			// A dialect of 0 is written as "O" and any other dialect as "S".
			pkgMetadataElem.setText(jdbc.getDialect() == 0 ? "O" : "S");
			pkgInfoElem.addContent(pkgMetadataElem);

			pkgMetadataElem = new Element("VERPUBLICPACOTE");
			// Value of the system property "versao", or an empty string when it is unset.
			pkgMetadataElem.setText(getVersionID());
			pkgInfoElem.addContent(pkgMetadataElem);

			if (versao != null) {
				pkgMetadataElem = new Element("VERSAO");
				pkgMetadataElem.setText(versao);
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (nuPacSS != null) {
				pkgMetadataElem = new Element("NUPACSS");
				pkgMetadataElem.setText(nuPacSS);
				pkgInfoElem.addContent(pkgMetadataElem);
			}
			if(pkgMetadataElem != null) {
				pkgMetadataElem = new Element("DESCRALTERACAO");
				// A missing descrAlteracao child becomes an empty CDATA, because getNullAsEmpty
				// runs before stringtoCDATA, which returns null only for null input.
				pkgMetadataElem.addContent(stringtoCDATA(StringUtils.getNullAsEmpty(descrAlteracao)));
				pkgInfoElem.addContent(pkgMetadataElem);			
			}
			metadataElement.addContent(pkgInfoElem);

			// Inclui Imagem do Pacote
			if (pacoteVO.asBlob("IMAGEM") != null) {

				// Written only when the IMAGEM blob is present; the docPkg entry below follows the
				// same rule for ARQUIVODOC.
				ZipEntry imagePkgEntry = new ZipEntry("imagePkg");
				zip.putNextEntry(imagePkgEntry);
				InputStream imagePkgStream = new ByteArrayInputStream(pacoteVO.asBlob("IMAGEM"));
				IOUtils.copy(imagePkgStream, zip);

				zip.closeEntry();
				out.flush();
			}

			// Inclui Documentação do Pacote
			if (pacoteVO.asBlob("ARQUIVODOC") != null) {

				ZipEntry docPkgEntry = new ZipEntry("docPkg");
				zip.putNextEntry(docPkgEntry);
				InputStream docPkgStream = new ByteArrayInputStream(pacoteVO.asBlob("ARQUIVODOC"));
				IOUtils.copy(docPkgStream, zip);

				zip.closeEntry();
				out.flush();
			}

			// Pegando os itens do pacote

			FinderWrapper finder = new FinderWrapper("ItensPacote", "this.NUPAC = ?", new Object[] { nuPac });
			// Sorting by SEQITP makes the templateN index follow the item sequence.
			finder.setOrderBy("SEQITP");
			Collection<DynamicVO> itensPacoteVO = (Collection<DynamicVO>) dwfFacade.findByDynamicFinderAsVO(finder);

			// inclui os templates no stream de saida
			if (itensPacoteVO.size() <= 0) {
				// A package with no items fails here, before any request is sent.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00830",
						new Exception("Pacote sem itens não pode ser publicado."));
			}
			// Gives the names template0, template1, ...; each name is both the zip entry name and
			// the metadata element name. instalarPacote relies on this pairing when it looks up
			// content by element name. For example, three items produce template0 to template2.
			int fileCounter = 0;
			// Percorre todos os itens do pacote e seta os metadados do item e cria o
			// binário do template
			for (DynamicVO itenPacoteVO : itensPacoteVO) {

				String templateName = "template" + fileCounter;
				fileCounter++;

				String[] ITEPKG_METADATA_COLUMNS = new String[] { "SEQUENCIA", "TIPO", "NOMEITEM" };
				Element fileMetadata = new Element(templateName);

				for (int i = 0; i < ITEPKG_METADATA_COLUMNS.length; i++) {
					String columnValue = StringUtils.getNullAsEmpty((Object) itenPacoteVO.getProperty(ITEPKG_METADATA_COLUMNS[i]));
					Element itemMetadataElem = new Element(ITEPKG_METADATA_COLUMNS[i]);
					itemMetadataElem.setText(columnValue);
					fileMetadata.addContent(itemMetadataElem);
				}

				// The exporter is chosen by the item's TIPO; when no exporter is registered, the
				// metadata element is still written but no zip entry is.
				SSTemplateExporter exporter = SSTemplateExporter.EXPORTERS.get(itenPacoteVO.asString("TIPO"));

				if (exporter != null) {
					ZipEntry templateEntry = new ZipEntry(templateName);
					zip.putNextEntry(templateEntry);
					InputStream templateStream = new ByteArrayInputStream(exporter.export(itenPacoteVO));
					IOUtils.copy(templateStream, zip);
					zip.closeEntry();
					out.flush();
				}

				metadataElement.addContent(fileMetadata);

			}

			// metadata.xml is written directly into the zip stream as UTF-8 pretty-printed XML.
			ZipEntry metadata = new ZipEntry("metadata.xml");
			zip.putNextEntry(metadata);
			Format format = Format.getPrettyFormat().setEncoding("UTF-8");
			XMLOutputter metadataOutputter = new XMLOutputter(format);
			metadataOutputter.output(metadataElement, zip);

			out.flush();
			zip.closeEntry();
			// The zip must be closed before toByteArray, because closing writes the central
			// directory; without it the bytes would not form a readable archive.
			zip.close();

			out.close();

			ByteArrayRequestEntity req = new ByteArrayRequestEntity(out.toByteArray());

			conn.setRequestEntity(req);

			conn.executeMethod();

			// Turns an error reply from the server into an exception, which the catch block passes
			// to throwMe.
			conn.throwErrosIfAny();

			conn.releaseConnection();

		} catch (Exception e) {// NOSONAR
			MGEModelException.throwMe(e);
		} finally {
			// Releases the query, result set, JDBC session and Jape session even when the build or
			// upload failed.
			NativeSql.releaseResources(queEmp);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Método utilizado pela funcionalidade instalação de pacotes .
	 * 
	 * @param serviceContext
	 *            -
	 * @param pkgKey
	 *            - código do pacote
	 * @param nuTra
	 *            - número da transação
	 * @throws MGEModelException
	 */
	public void instalarPacote(ServiceContext serviceContext, String pkgKey, String nuTra) throws MGEModelException {// NOSONAR
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			// Binds the service context as current before the facade and the installers run.
			setupContext(serviceContext);
			serviceContext.makeCurrent();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			AuthenticationInfo auth = (AuthenticationInfo)serviceContext.getAutentication();
			// Makes this request's authentication current for code that reads it during
			// installation.
			auth.makeCurrent();
			DynamicVO userVo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", auth.getUserID());
			// Only users whose INSTALAPACOTESS is "S" may install, except user id zero, which is
			// always allowed.
			if ((!"S".equals(userVo.asString("INSTALAPACOTESS"))) && (!auth.getUserID().equals(BigDecimalUtil.ZERO_VALUE))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00831",new MGEModelException("Usuário não pode instalar pacotes"));
			}
			
			// Monta string para download
			String path = new StringBuffer("/rest/PkgDownload/").append(pkgKey).toString();
			SSConnectionStream conn = new SSConnectionStream(path, 1);
			conn.executeMethod();

			// The body is read before throwErrosIfAny, so the bytes are already in hand when the
			// error check runs.
			byte[] response = conn.getResponseBody();

			conn.throwErrosIfAny();

			conn.releaseConnection();

			// The whole downloaded archive is loaded into memory: metadata.xml as text and every
			// other file entry as bytes, keyed by name.
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response));

			String metadata = null;

			HashMap<String, byte[]> zipContent = new HashMap<String, byte[]>();

			ZipEntry zipEntry;

			// Carregando os dados do pacote na memoria
			while ((zipEntry = zip.getNextEntry()) != null) {
				if (zipEntry.getName().equals("metadata.xml")) {
					// An entry whose declared size is over Integer.MAX_VALUE is rejected. An
					// unknown size (-1) starts the buffer at 8192 bytes; a declared 5000 starts it
					// at 5000. The buffer still grows as needed.
					long size = zipEntry.getSize();
					if (size > Integer.MAX_VALUE) {
						throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E00832", new IOException("File too large: " + zipEntry.getName()));
					}
					int reserved = (size == -1) ? 8192 : (int) size;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(reserved);
					IOUtils.copy(zip, baos);
					zip.closeEntry();
					// Decoded as ISO-8859-1; if the archive has no metadata.xml the value stays
					// null and the StringReader below throws a NullPointerException.
					metadata = new String(baos.toByteArray(), "ISO-8859-1");
					baos.close();
				} else if(!zipEntry.isDirectory()){
					long size = zipEntry.getSize();
					if (size > Integer.MAX_VALUE) {
						throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E00832", new IOException("File too large: " + zipEntry.getName()));
					}
					int reserved = (size == -1) ? 8192 : (int) size;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(reserved);
					IOUtils.copy(zip, baos);
					zip.closeEntry();
					// Keyed by entry name, for example template0, which must match the metadata
					// element names.
					zipContent.put(zipEntry.getName(), baos.toByteArray());
					baos.flush();
					baos.close();
				} else {
					// Directory entries are skipped.
					zip.closeEntry();
				}
			}

			zip.close();

			// Carregando o documento a partir do metadata.xml para saber qual a ação deve
			// ser tomada pro cada template
			SAXBuilder builder = new SAXBuilder();
			// External general entities, external parameter entities and external DTD loading are
			// turned off before the downloaded metadata is parsed.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(new StringReader(metadata));
			Element docRoot = doc.getRootElement();
			Element pkgInfo = docRoot.getChild("pkginfo");

			DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoMeldariaStore");

			// CHAVE and NOMEPAC are read with getRequiredChild and copied into the history row.
			String chavePacoteSS = XMLUtils.getRequiredChild(pkgInfo, "CHAVE").getValue();

			historicoVO.setProperty("CHAVESS", chavePacoteSS);
			historicoVO.setProperty("NOMEPAC", XMLUtils.getRequiredChild(pkgInfo, "NOMEPAC").getValue());

			// Final copies so the anonymous TXBlock classes can use them.
			final DynamicVO finalHistoricoVO = historicoVO;
			final EntityFacade finalDwfFacade = dwfFacade;

			JapeSession.SessionHandle hnd2 = null;
			try {
				// The history row is committed in its own session and transaction before any
				// template is installed; its CODHIS is then passed to every installer.
				hnd2 = JapeSession.open();
				hnd2.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception { // NOSONAR
						finalDwfFacade.createEntity("HistoricoMeldariaStore", (EntityVO) finalHistoricoVO);
					}
				});
			} finally {
				JapeSession.close(hnd2);
			}

			// Os filhos restantes, sem o pkginfo, sao os metadados dos templates
			docRoot.removeChild("pkginfo");

			// This list is shared by both passes: the first pass installs types T, A, S and C, and
			// the second installs every other type.
			final List<Element> templatesMetadata = docRoot.getChildren();

			// Primeiro instala somente os templates dos tipos T, A, S e C
			for (Element template : templatesMetadata) {

				// Any other type, including a missing TIPO (null), is left for the second pass.
				String templateType = template.getChildText("TIPO");

				if (!"T".equals(templateType) && !"A".equals(templateType) && !"S".equals(templateType)
						&& !"C".equals(templateType)) {
					continue;
				}

				// Setando que essa chave e elemento sao relacionados a instalacao de um pacote do SS
				JapeSession.putProperty("eh.instalacao.ss", true);
				// These JapeSession properties describe the template being installed and are
				// overwritten on each iteration, before its installer runs.
				JapeSession.putProperty("chave.pacote.ss", chavePacoteSS);
				JapeSession.putProperty("sequencia.ss",
						template.getChildText("SEQUENCIA"));
				JapeSession.putProperty("nomeitem.ss", template.getChildText("NOMEITEM"));
				JapeSession.putProperty("codhis.ss",
						historicoVO.getProperty("CODHIS").toString());

				// The installer class is looked up by type and must have a constructor taking
				// (EntityFacade, BigDecimal, String, String, String, String). The arguments are
				// the user id, package key, sequence, item name and CODHIS.
				@SuppressWarnings("unchecked")
				Constructor<SSTemplateInstaller> cons = (Constructor<SSTemplateInstaller>) SSTemplateInstaller.INSTALLERS
						.get(templateType).getConstructor(EntityFacade.class, BigDecimal.class, String.class,
								String.class, String.class, String.class);

				SSTemplateInstaller installer = cons.newInstance(dwfFacade, auth.getUserID(),
						chavePacoteSS, template.getChildText("SEQUENCIA"), template.getChildText("NOMEITEM"),
						historicoVO.getProperty("CODHIS").toString());

				byte[] templateContent; // Conteudo do template vindo do pacote

				// When CRIPTOGRAFADO is "S", the installer is put into encrypted mode and
				// eh.protegido.ss is set.
				if ("S".equals(template.getChildText("CRIPTOGRAFADO"))) {
					installer.setIsCript(true);
					JapeSession.putProperty("eh.protegido.ss", true);
				}
				
				// Looked up by element name; a template with no matching zip entry passes null to
				// install.
				templateContent = zipContent.get(template.getName());

				// Script templates also receive the database type and the stop-on-error flag from
				// their metadata.
				if ("S".equals(templateType)) {
					((SSScriptBDInstaller) installer).setTipoBD(template.getChildText("TIPO_BD"));
					((SSScriptBDInstaller) installer).setStopOnError(template.getChildText("STOPONERROR"));
				}

				installer.install(templateContent);
			}

			// The remaining template types are installed together inside a single execWithTX
			// block, in a new session without timeout.
			try {
				hnd2 = JapeSession.open();
				hnd2.setCanTimeout(false);
				final ServiceContext finalServiceContext = serviceContext;
				hnd2.execWithTX(new JapeSession.TXBlock() {
					@Override
					public void doWithTx() throws Exception { // NOSONAR

						for (Element template : templatesMetadata) {
							XMLUtils.elementToString(template, "UTF-8");

							String templateType = template.getChildText("TIPO");

							// Skips the types already installed in the first pass.
							if ("T".equals(templateType) || "A".equals(templateType) || "S".equals(templateType)
									|| "C".equals(templateType)) {
								continue;
							}

							@SuppressWarnings("unchecked")
							Constructor<SSTemplateInstaller> cons = (Constructor<SSTemplateInstaller>) SSTemplateInstaller.INSTALLERS
									.get(templateType).getConstructor(EntityFacade.class, BigDecimal.class,
											String.class, String.class, String.class, String.class);

							SSTemplateInstaller installer = cons.newInstance(finalDwfFacade,
									((AuthenticationInfo) finalServiceContext.getAutentication())
											.getUserID(),
									chavePacoteSS, template.getChildText("SEQUENCIA"),
									template.getChildText("NOMEITEM"),
									finalHistoricoVO.getProperty("CODHIS").toString());

							byte[] templateContent = zipContent.get(template.getName());

							if ("S".equals(template.getChildText("CRIPTOGRAFADO"))) {
								installer.setIsCript(true);
							}
							installer.install(templateContent);
						}

					}
				});
			} finally {
				JapeSession.close(hnd2);
			}

			// Reports success to the server; the error argument is null.
			alteraStatusTransacao(nuTra, null);

			// The metadata is parsed again and its root is moved into the response body, so the
			// caller sees the installed package's description.
			Document requestMetadata = XMLUtils.buildDocumentFromString(metadata);

			serviceContext.getBodyElement().addContent(requestMetadata.getRootElement().detach());

		} catch (Exception e) { //NOSONAR
			// On any failure, the error message is sent to the server as this transaction's status
			// before the exception is rethrown.
			alteraStatusTransacao(nuTra, e.getMessage());

			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Envia ao servidor do Meldaria Store o status da transação
	 * 
	 * @param nuTra     -
	 * @param errorMsg  -
	 * @throws MGEModelException
	 */
	private void alteraStatusTransacao(String nuTra, String errorMsg) throws MGEModelException {
		SSConnectionStream conn = null;

		try {
			conn = new SSConnectionStream("/restxml/services/LogDownloadService", 3);

			// Builds a single XML element. For example, nuTra "15" with error "a<b" gives
			// <transacao nuTra='15' errorMsg =" a&lt;b"  />; with no error the errorMsg attribute
			// is left out.
			StringBuffer infosTransacaoAsXml = new StringBuffer("<transacao nuTra='").append(nuTra).append("' ");

			if (errorMsg != null) {
				// & is replaced first so the entities added by the later replacements are not
				// escaped twice; double quotes become single quotes so they cannot end the
				// attribute.
				errorMsg = errorMsg.replaceAll("&", "&amp;");
				errorMsg = errorMsg.replaceAll("\"", "'");
				errorMsg = errorMsg.replaceAll(">", "&gt;");
				errorMsg = errorMsg.replaceAll("<", "&lt;");
				
				infosTransacaoAsXml.append( "errorMsg =\" ");
				infosTransacaoAsXml.append( errorMsg);
				infosTransacaoAsXml.append("\" ");
			}
			
			infosTransacaoAsXml.append(" />");
			
			// Posted as application/xml in UTF-8.
			conn.setRequestEntity(new StringRequestEntity(infosTransacaoAsXml.toString() , "application/xml", "UTF-8"));

			conn.executeMethod();

			conn.throwErrosIfAny();

			conn.releaseConnection();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Metodo para validar o usuario do meldaria e atualizar/criar com a foto
	 * 
	 * @param ctx
	 *            - Contexto de servico
	 * @throws MGEModelException
	 */
	public void verificaCriaUsuarioMeldariaStore(ServiceContext ctx) throws MGEModelException {// NOSONAR
		JapeSession.SessionHandle hnd = null;
		ResultSet rset = null;
		NativeSql queUsuInfos = null;
		JdbcWrapper jdbc = null;
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// Base query loaded from a resource file; the WHERE clause appended here filters on
			// the numeric user id.
			queUsuInfos = new NativeSql(jdbc, getClass(), "MeldariaStoreSPBean_queUsuInfos.sql");
			queUsuInfos.appendSql(" WHERE USU.CODUSU = ");
			queUsuInfos.appendSql(codUsu.toString());
			byte[] fotoUsu = null;
			rset = queUsuInfos.executeQuery();

			Element usuarioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "usuario");
			// The TIPOUSUARIO attribute of the incoming usuario element picks the branch.
			boolean isUsuDesenv = USU_TIPO_DESEN.equals(usuarioElem.getAttributeValue("TIPOUSUARIO"));

			// With no row, fotoUsu stays null and usuario.xml is sent exactly as received.
			if (rset.next()) {
				if(isUsuDesenv) {
					// A developer's photo comes from an uploaded FileItem kept in the request
					// session. The attribute is removed whether or not it held a file, and the
					// stored FOTO is used when nothing was uploaded.
					Object file = ctx.getRequestSessionAttribute("ssCadastroUsuario_ssFotoUsuario");
					if(file instanceof FileItem)
						fotoUsu = ((FileItem) file).get();
					
					ctx.removeRequestSessionAttribute("ssCadastroUsuario_ssFotoUsuario");
					
					if (fotoUsu == null)
						fotoUsu = rset.getBytes("FOTO");
				
				}else {
					// For other users, the stored photo and profile fields are added to the
					// usuario element, and some of them are also set as attributes on the response
					// body.
					fotoUsu = rset.getBytes("FOTO");
					
					Element usuarioInfo = new Element("CODUSUSKW");
					usuarioInfo.setText(rset.getString("CODUSU"));
					usuarioElem.addContent(usuarioInfo);
					
					ctx.getBodyElement().setAttribute("CODUSU", rset.getString("CODUSU"));
					// Adiciona o nome
					usuarioInfo = new Element("NOME");
					usuarioInfo.setText(rset.getString("NOME"));
					usuarioElem.addContent(usuarioInfo);
	
					// Adiciona o Email
					usuarioInfo = new Element("EMAIL");
					usuarioInfo.setText(rset.getString("EMAIL"));
					usuarioElem.addContent(usuarioInfo);
	
					usuarioInfo = new Element("INSTALAPACOTESS");
					// User id zero is always reported with "S", which matches the permission check
					// in instalarPacote.
					if (BigDecimalUtil.ZERO_VALUE.equals(codUsu)) {
						usuarioInfo.setText("S");
						ctx.getBodyElement().setAttribute("INSTALAPACOTESS", "S");
					} else {
						usuarioInfo.setText(rset.getString("INSTALAPACOTESS"));
						ctx.getBodyElement().setAttribute("INSTALAPACOTESS", rset.getString("INSTALAPACOTESS"));
					}
					usuarioElem.addContent(usuarioInfo);
	
					// Adiciona o timestamp da altercao
					usuarioInfo = new Element("DHALTER");
					usuarioInfo.setText(rset.getString("DTALTER"));
					usuarioElem.addContent(usuarioInfo);
	
					// Adicionando o setor do usuario
					usuarioInfo = new Element("SETOR");
					usuarioInfo.setText(rset.getString("SETOR"));
					usuarioElem.addContent(usuarioInfo);
	
					// Adicionando o cargo do usuario
					usuarioInfo = new Element("CARGO");
					usuarioInfo.setText(rset.getString("CARGO"));
					usuarioElem.addContent(usuarioInfo);
	
					String cnpj = rset.getString("CNPJ");
	
					// Adicionando o cnpj
					usuarioInfo = new Element("CHAVESKW");
					usuarioInfo.setText(cnpj);
					usuarioElem.addContent(usuarioInfo);
	
					usuarioInfo = new Element("NOMEEMPRESA");
					usuarioInfo.setText(rset.getString("NOMEEMPRESA"));
					usuarioElem.addContent(usuarioInfo);
	
					// Client id and name come from SASComm pattern info, falling back to
					// DEFAULT_CLIENTID when they are absent.
					SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
	
					usuarioInfo = new Element("CLIENTID");
					String clientId = patternInfo == null ? null : patternInfo.getClientId();
					clientId = clientId != null ? clientId : DEFAULT_CLIENTID;
					usuarioInfo.setText(clientId);
					usuarioElem.addContent(usuarioInfo);
	
					usuarioInfo = new Element("CLIENTNAME");
					String clientName = patternInfo == null ? null : patternInfo.getClientName();
					clientName = clientName != null ? clientName : DEFAULT_CLIENTID;
					usuarioInfo.setText(clientName);
					usuarioElem.addContent(usuarioInfo);
	
					String versionId = getVersionID();
	
					usuarioInfo = new Element("ULTIMAVERSAOSKW");
					usuarioInfo.setText(versionId);
					usuarioElem.addContent(usuarioInfo);
	
					// Joins cnpj, client id and version with underscores; for example, cnpj "123",
					// client "2271" and an empty version give "123_2271_". The result is encrypted
					// and encoded by toBase64 and prefixed with "_".
					String chaveSkw = (new StringBuffer(cnpj)).append("_").append(clientId).append("_").append(versionId)
							.toString();
	
					ctx.getBodyElement().setAttribute("CHAVESKW", "_" + toBase64(chaveSkw));
	
					// The single-login token is added only when there is a current authentication
					// and it holds a token.
					AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
	
					if (authInfo != null) {
						String token = authInfo.getLoginUnicoToken();
						if (token != null)
							ctx.getBodyElement().setAttribute("TOKENLOGINUNICO", token);
					}
				}
			}

			// The body is a zip with an optional fotoUsu entry followed by usuario.xml; it is
			// closed before toByteArray so the archive is complete.
			SSConnectionStream conn = new SSConnectionStream("/rest/CriaContaUsuario", 2);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);

			if (fotoUsu != null) {
				ZipEntry fotoUsuEntry = new ZipEntry("fotoUsu");
				zip.putNextEntry(fotoUsuEntry);
				InputStream fotoUsuStream = new ByteArrayInputStream(fotoUsu);
				IOUtils.copy(fotoUsuStream, zip);
				zip.closeEntry();
				out.flush();
			}

			ZipEntry metadata = new ZipEntry("usuario.xml");
			zip.putNextEntry(metadata);
			Format format = Format.getPrettyFormat().setEncoding("UTF-8");
			XMLOutputter metadataOutputter = new XMLOutputter(format);
			metadataOutputter.output(usuarioElem, zip);

			out.flush();
			zip.closeEntry();
			zip.close();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			conn.throwErrosIfAny();

			conn.releaseConnection();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the result set before the query's resources, and both before the sessions.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queUsuInfos);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método que executa a consulta e adiciona o retorno no body do xml na resposta
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getInfosUsuario(ServiceContext ctx) throws MGEModelException {// NOSONAR
		ResultSet rset = null;
		 JdbcWrapper jdbc = null;
		 try {
			 EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			 jdbc = dwfFacade.getJdbcWrapper();
			 // Opens only a JDBC session; no JapeSession is used here.
			 jdbc.openSession(); 

			String emailUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getEmail();
			String codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID().toString();
			 
			NativeSql queSSUsuInfo = new  NativeSql(jdbc, getClass(), "MeldariaStoreSPBean_queUsuInfos.sql");
		
			queSSUsuInfo.appendSql(" WHERE ");
			queSSUsuInfo.appendSql(" USU.CODUSU =  ");
			queSSUsuInfo.appendSql(codUsuLogado);
			rset = queSSUsuInfo.executeQuery();

			Element usuInfoElem = new Element("usuinfo");
			
			if (rset.next()) {
				
				// Each column is copied with null turned into an empty string; with no row,
				// usuinfo is added empty.
				String[] columns = new String[] { "CODUSU", "NOME", "EMAIL", "SETOR", "CARGO", "CNPJ", "NOMEEMPRESA" };

				for (int i = 0; i < columns.length; i++) {
					String columnValue = StringUtils.getNullAsEmpty(rset.getString(columns[i]));
					Element usuElem = new Element(columns[i]);
					usuElem.setText(columnValue);
					usuInfoElem.addContent(usuElem);
				}
				
			}

			// Adicionando a parte do emailUsuLogado no xml
			XMLUtils.addContentElement(ctx.getBodyElement(), "email", emailUsuLogado);
			// Adiciona o xml como conteúdo
			ctx.getBodyElement().addContent(usuInfoElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método para conectar ao Servidor do MeldariaStore e trazer as instâncias e
	 * exibir para o usuário selecionar
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getInstancias(ServiceContext ctx) throws MGEModelException {// NOSONAR
		SSConnectionStream conn = null;

		try {
			// The request body is empty, and the reply's root must have an instancias child, whose
			// text replaces the response body's text.
			conn = new SSConnectionStream("/restxml/services/ListaInstanciasService", 3);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");

			wout.write(StringUtils.getNullAsEmpty(null));
			wout.flush();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			byte[] response = conn.getResponseBody();

			conn.throwErrosIfAny();

			conn.releaseConnection();

			Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
			Element rootElement = doc.detachRootElement();

			ctx.getBodyElement().setText(rootElement.getChild("instancias").getText());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Método para conectar ao Servidor do e realizar uma operação (consulta)
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void pipeSS(ServiceContext ctx) throws MGEModelException {// NOSONAR
		SSConnectionStream conn = null;
		try {
			Element pipeRequest = XMLUtils.getRequiredChild(ctx.getRequestBody(), "pipeRequest");
			String serviceName = pipeRequest.getAttributeValue("serviceName");
			// serviceName becomes a URL path segment, so it must pass isNomeServicoValido first.
			if (!isNomeServicoValido(serviceName)) {
				throw new MGEModelException("Nome de serviço inválido: " + serviceName);
			}
			conn = new SSConnectionStream("/restxml/services/" + serviceName, 3);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			OutputStreamWriter wout = new OutputStreamWriter(out, "ISO-8859-1");

			// Only the first child of pipeRequest is forwarded, serialized as ISO-8859-1; a
			// pipeRequest with no children makes get(0) throw.
			wout.write(StringUtils.getNullAsEmpty(XMLUtils.getXMLString((Element) pipeRequest.getChildren().get(0), "ISO-8859-1")));
			wout.flush();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			byte[] response = conn.getResponseBody();

			conn.throwErrosIfAny();

			conn.releaseConnection();
			Document doc = XMLUtils.buildDocumentFromStream(new ByteArrayInputStream(response));
			// A reply whose root has success="false" is raised as an error carrying the server's
			// mensagem attribute.
			if ("false".equals(doc.getRootElement().getAttributeValue("success"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00833",new MGEModelException(doc.getRootElement().getAttributeValue("mensagem")));
			} 

			// Only the first child of the reply root is moved into the response; a reply with no
			// children adds nothing.
			if (doc.getRootElement().getChildren().size() > 0) {
				Element reponseElement = (Element) ((Element) doc.getRootElement().getChildren().get(0)).detach();
				ctx.getBodyElement().addContent(reponseElement);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Método para pegar as opções de um campo, a partir do nome da tabela e do nome
	 * do campo
	 * 
	 * @param ctx     - Contexto de servico. XML de entrada: <params nomeTab="TAREFASTM"
	 *                nomeCampo="IMPACTO"/>
	 * @throws MGEModelException
	 */
	public void getOpcoesCampo(ServiceContext ctx) throws MGEModelException {// NOSONAR
		JapeSession.SessionHandle hnd = null;
		try { // NOSONAR
			hnd = JapeSession.open();

			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String nomeTab = params.getAttributeValue("nomeTab");
			String nomeCampo = params.getAttributeValue("nomeCampo");

			Collection<FieldOption> options = DataDictionaryUtils.getFieldOptions(nomeTab, nomeCampo);
			Element opcoesItensPacote = new Element("opcoesItensPacote");
			Element opcaoElem;
			for (FieldOption opcao : options) {
				// Each option value is used as an element name, so a value that is not a valid XML
				// name makes the Element constructor throw.
				opcaoElem = new Element(opcao.getValue());
				opcaoElem.setText(opcao.getDescription());
				opcoesItensPacote.addContent(opcaoElem);
			}
			ctx.getBodyElement().addContent(opcoesItensPacote);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Rejects null, empty, "." and "..", and any name containing '/', '\\', '?', '#', '%' or a
	 * control character below 0x20. For example, "ListaService" passes and "a/../b" fails at the
	 * first '/'.
	 */
	private static boolean isNomeServicoValido(String nome) {
		if (nome == null || nome.isEmpty() || ".".equals(nome) || "..".equals(nome)) {
			return false;
		}
		for (int i = 0; i < nome.length(); i++) {
			char c = nome.charAt(i);
			if (c == '/' || c == '\\' || c == '?' || c == '#' || c == '%' || c < 0x20) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null for null input; otherwise returns CDATA, so the <br> tags it inserts stay
	 * literal text.
	 */
	private static CDATA stringtoCDATA(String valor) {
		if (valor != null) {
			StringBuffer buf = new StringBuffer(valor);
			// CRLF is replaced first so a pair becomes one <br> rather than two; for example,
			// "a\r\nb" becomes "a<br>b".
			StringUtils.replaceString("\r\n", "<br>", buf, true);
			StringUtils.replaceString("\n", "<br>", buf, true);
			StringUtils.replaceString("\r", "<br>", buf, true);
			
			// Any control character left after the line-break replacement, such as a tab, becomes
			// a space.
			for (int i = 0; i < buf.length(); i++) {
				int c = buf.charAt(i);
				if (c < 0x20) {
					buf.setCharAt(i, ' ');
				}
			}

			return new CDATA(buf.toString());
		} else {
			return null;
		}
	}
	
	/**
	 * Método para a criptografia DES de um texto, retornado em Base64.
	 * 
	 * @param str - texto a ser criptografado
	 * @return String - texto criptografado
	 * @throws Exception
	 */
	private static String toBase64(String str) throws Exception {
		// "DES" with no mode or padding uses the provider's default transformation; the result is
		// encrypted, not just encoded.
		Cipher cip = Cipher.getInstance("DES");
		SecretKeyFactory fac = SecretKeyFactory.getInstance("DES");
		// The key bytes come from getBytes() in the platform default charset, while the input text
		// is encoded as UTF-8.
		DESKeySpec keySpec = new DESKeySpec(BASE64PWTOKEN.getBytes());
		cip.init(Cipher.ENCRYPT_MODE, fac.generateSecret(keySpec));
		byte[] bytesBase64 = str.getBytes("UTF8");
		byte[] bytesBase64Enc = cip.doFinal(bytesBase64);
		String finalStr = Base64Impl.encode(bytesBase64Enc);
		return finalStr.trim();
	}
	
	/**
	 * Método que pega o versionID do Mge
	 * 
	 * @return String - versionID
	 */
	private static String getVersionID() {
		// Returns the "versao" system property, or an empty string when it is unset, so callers
		// never receive null.
		String versionId = SystemProperties.asString("versao");
		if (versionId == null)
			return "";
		else
			return versionId;
	}
	
}
