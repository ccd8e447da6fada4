/*
 * Builds solution packages and uploads them to a remote store, and offers helpers for downloads,
 * transactions and per-user store settings. To publish, it reads a package row and its item rows
 * through an entity facade. It turns them into a metadata XML tree plus zip entries, builds the
 * whole zip in memory, and posts it in one request whose JSON reply becomes the returned model.
 * The public publish methods create the zip stream, its byte buffer and the metadata root, then
 * pass them through private helpers in a fixed order: header data and attachments first, items
 * next, metadata entry last, because closing that entry finishes the archive. The other static
 * methods read settings from the environment, database or license service, write downloaded files
 * under a base folder, and post JSON to store endpoints, turning failures into registered error
 * codes.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.framework.exception.AddonSolutionTypeOnlyViaDevportalException;
import br.com.meldaria.modelcore.framework.exception.PlaceRequestException;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObject;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.UserPersonalization;
import br.com.meldaria.modelcore.place.dto.PacoteModel;
import br.com.meldaria.modelcore.snkstore.SSConnectionStream;
import br.com.meldaria.modelcore.snkstore.SSTemplateExporter;
import br.com.meldaria.modelcore.snkstore.model.PublicacaoDTO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import console.ServerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import license.LicenseResumeInfo;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.io.IOUtils;
import org.jdom.CDATA;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Holder of static helpers only; calls share nothing but the constants below and whatever session
 * each method opens for itself.
 */
public class MeldariaStoreHelper {

	private static final Logger logger = Logger.getLogger( MeldariaStoreHelper.class.getName() );
	/**
	 * Name parts that publicarAplicativo joins into entry paths, e.g. app/ + dashboard + 0 +
	 * /metadata.xml gives app/dashboard0/metadata.xml.
	 */
	private static final String EXTENSION_ZIP = ".zip";
	private static final String METADATA_FILE = "/metadata.xml";
	private static final String METADATA_ZIP = "/metadata.zip";
	private static final String IREPORT_ZIPFILE = "ireport";
	private static final String EDI_RETORNO_FOLDER = "ediRetorno";
	private static final String EDI_REMESSA_FOLDER = "ediRemessa";
	private static final String TELA_ADICIONAL_FOLDER = "telaAdicional";
	private static final String DASHBOARD_FOLDER = "dashboard";
	private static final String APP_FOLDER = "app/";
	/**
	 * One-letter codes compared with an item's TIPO column to choose its folder under app/ in
	 * publicarAplicativo.
	 */
	private static final String DASHBOARD_TYPE = "D";
	private static final String EDI_RETORNO_TYPE = "O";
	private static final String EDI_REMESSA_TYPE = "E";
	private static final String IREPORT_TYPE = "I";
	private static final String TELA_ADICIONAL_TYPE = "T";
	/**
	 * Generic retry text used when reading or saving the store-view setting fails.
	 */
	private static final String MSG_ERRO = "Tente novamente em alguns instantes. Caso o problema persista, abra um acionamento para o time de atendimento.";
	/**
	 * Logged with the stack trace whenever a publish attempt fails.
	 */
	private static final String LOG_MSG = "Houve um erro ao publicar um pacote.";
	/**
	 * Fragments of store error messages; tratarErrosComuns maps any failure whose message contains
	 * one of them to CORE_E07494, keeping the original text.
	 */
	private static final String[] execoesComportamentoComum = {"AppKey foi recusada",
			"Ja existe uma solucao com estes metadados publicada na loja de solucoes",
			"A extensao e invalidada",
			"Informe um codigo de extensao que nao possua uma licenca mestre",
			"CodParc da publicacao diferente do codParc na licenca",
			"Erro ao consultar o Meldaria OM para recuperar o CodLic",
			"O CNPJ ou CPF informado no campo"};

	/**
	 * Publishes a package as flat templateN entries plus metadata.xml and returns the store's
	 * parsed reply. Failures are classified in catch order: a PlaceRequestException is logged with
	 * the store's response body and rethrown as is; an AddonSolutionTypeOnlyViaDevportalException
	 * passes through untouched; anything else is logged and mapped by its message text to a
	 * registered error code.
	 */
	public static PacoteModel publicarPacote(PublicacaoDTO publicacao, String token) throws Exception {
		Element metadataElement = new Element("metadata");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			// Timeout is turned off on this session for the whole build and upload.
			hnd.setCanTimeout(false);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);

			// Writes the empinfo, login and pkginfo sections and any image or doc entry, then
			// returns the items ordered by SEQITP.
			Collection<DynamicVO> itensPacoteVO = getItensPacoteVO(jdbc, publicacao, metadataElement, out, zip);
			// Runs after the header step so item templates follow the attachment entries; throws
			// for an empty item list or for any item of type X.
			executePackageValidations(itensPacoteVO, metadataElement, out, zip);
			// Appends metadata.xml and closes the zip, writing its directory into out; out is only
			// read after this.
			closePackageData(metadataElement, out, zip);

			// Sends the finished bytes together with the caller's token.
			return callServicePkgUpload(out, token);
		} catch (PlaceRequestException e) {
			tratarPlaceRequestException(e);
			throw e;
		} catch (AddonSolutionTypeOnlyViaDevportalException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.WARNING, LOG_MSG, e);

			// Invalid credentials become CORE_E07100 with a fixed message.
			if (e.getMessage() != null && e.getMessage().contains("Username or Password is invalid")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07100", new Exception("Username or Password is invalid"));
			}

			// A package-creation failure becomes CORE_E07495, wrapping the cause rather than the
			// exception itself.
			if (e.getMessage() != null && e.getMessage().contains("Pacote no pode ser criado")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07495", new Exception(e.getCause()));
			}

			// Throws CORE_E07494 if the message contains a known store fragment, otherwise returns
			// and falls through.
			tratarErrosComuns(e);

			// Reached when no rule matched; the original exception survives only in the log.
			throw SKError.registry(TSLevel.ERROR, "CORE_E07099", new Exception("Ocorreu um erro desconhecido"));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			// The session opened at the start is closed on every path, including the rethrows
			// above.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds one templateN metadata element per item, with N counting from 0 in item order. For
	 * items whose TIPO has a registered exporter, it also adds a zip entry of the same name
	 * holding the exported bytes, so an entry matches its metadata element by name. Example: three
	 * items where only the first and third have exporters give entries template0 and template2,
	 * but all three metadata elements.
	 */
	private static void executePackageValidations(Collection<DynamicVO> itensPacoteVO, Element metadataElement, ByteArrayOutputStream out,
	                                              ZipOutputStream zip) throws Exception {
		// An empty item list falls to the else branch and is rejected with CORE_E00830.
		if (itensPacoteVO.size() > 0) {
			int fileCounter = 0;

			for (DynamicVO itenPacoteVO : itensPacoteVO) {

				// tipo de publicacao de pacote nao pode ser de solucao de complemento
				if ("X".equalsIgnoreCase(itenPacoteVO.asString("TIPO"))) {
					// Stops the whole publish at the first such item; entries already written stay
					// in the buffer but the upload is never reached.
					throw SKError.registry(TSLevel.ERROR, "CORE_E07985", new AddonSolutionTypeOnlyViaDevportalException());
				}

				// The counter advances for every item, with or without an exporter, so names
				// follow item order.
				String templateName = "template" + fileCounter;
				fileCounter++;

				// Item columns copied into the metadata, each as a child element; null values
				// become empty text.
				String[] ITEPKG_METADATA_COLUMNS = {"SEQUENCIA", "TIPO", "NOMEITEM", "TIPO_BD", "NOMEARQUIVO", "CODLIC"};
				Element fileMetadata = new Element(templateName);

				for (int i = 0; i < ITEPKG_METADATA_COLUMNS.length; i++) {
					String columnValue = StringUtils.getNullAsEmpty(itenPacoteVO.getProperty(ITEPKG_METADATA_COLUMNS[i]));

					Element itemMetadataElem = new Element(ITEPKG_METADATA_COLUMNS[i]);
					itemMetadataElem.setText(columnValue);
					fileMetadata.addContent(itemMetadataElem);

				}

				// Lookup is by exact TIPO value; a type with no exporter gets metadata only.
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

		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00830", new Exception("Pacote sem itens no pode ser publicado."));
		}
	}

	/**
	 * Throws CORE_E07494 carrying the original message when it contains any listed fragment, and
	 * returns normally otherwise so the caller picks a fallback. A null message never matches.
	 */
	private static void tratarErrosComuns(Exception e) throws Exception {
		for (String msg : execoesComportamentoComum) {
			if (e.getMessage() != null && e.getMessage().contains(msg)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07494", new Exception(e.getMessage()));
			}
		}
	}

	/**
	 * Publishes an application: items go into type-specific folders under app/ instead of flat
	 * templateN entries, and only four item columns reach the metadata. Validation is inline here.
	 * Errors are mapped more narrowly: invalid credentials give CORE_E07497, and anything else
	 * gives CORE_E07496 with the original message, or a generic one when that is empty.
	 */
	public static PacoteModel publicarAplicativo(PublicacaoDTO publicacao, String token) throws Exception {
		Element metadataElement = new Element("metadata");

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);

			Collection<DynamicVO> itensPacoteVO = getItensPacoteVO(jdbc, publicacao, metadataElement, out, zip);

			if (itensPacoteVO.size() > 0) {
				String appFolder = APP_FOLDER;
				// Each type has its own counter, so every folder index starts at 0; e.g. two
				// dashboards followed by one EDI send item give dashboard0, dashboard1 and
				// ediRemessa0.
				int fileCounter = 0;
				int fileDashCounter = 0;
				int fileIReportCounter = 0;
				int fileTelaAdicionalCounter = 0;
				int fileEDIRemessaCounter = 0;
				int fileEDIRetornoCounter = 0;
				for (DynamicVO itenPacoteVO : itensPacoteVO) {

					// tipo de publicacao de pacote Ã© de solucao de complemento
					if ("X".equalsIgnoreCase(itenPacoteVO.asString("TIPO"))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E07986", new AddonSolutionTypeOnlyViaDevportalException());
					}

					// The metadata element name uses the global counter, so it need not equal the
					// folder index of the same item.
					String templateName = "template" + fileCounter;
					fileCounter++;

					String[] ITEPKG_METADATA_COLUMNS = {"SEQUENCIA", "TIPO", "NOMEITEM", "TIPO_BD"};
					Element fileMetadata = new Element(templateName);

					for (int i = 0; i < ITEPKG_METADATA_COLUMNS.length; i++) {
						String columnValue = StringUtils.getNullAsEmpty(itenPacoteVO.getProperty(ITEPKG_METADATA_COLUMNS[i]));

						Element itemMetadataElem = new Element(ITEPKG_METADATA_COLUMNS[i]);
						itemMetadataElem.setText(columnValue);
						fileMetadata.addContent(itemMetadataElem);
					}

					SSTemplateExporter exporter = SSTemplateExporter.EXPORTERS.get(itenPacoteVO.asString("TIPO"));
					if (exporter != null) {

						// Each recognised type opens its entry under app/ here; the copy and
						// closeEntry below are shared by all of them.
						if (DASHBOARD_TYPE.equals(itenPacoteVO.getProperty("TIPO"))) {
							ZipEntry dashboard = new ZipEntry(appFolder + DASHBOARD_FOLDER + fileDashCounter + METADATA_FILE);
							zip.putNextEntry(dashboard);
							// Transient properties must be enabled before isPublicacaoPacote,
							// which is not an entity column, can be set on the VO handed to the
							// exporter.
							itenPacoteVO.setAceptTransientProperties(true);
							itenPacoteVO.setProperty("isPublicacaoPacote", true);
							fileDashCounter++;

						} else if (IREPORT_TYPE.equals(itenPacoteVO.getProperty("TIPO"))) {
							ZipEntry iReport = new ZipEntry(appFolder + IREPORT_ZIPFILE + fileIReportCounter++ + EXTENSION_ZIP);
							zip.putNextEntry(iReport);
							fileIReportCounter++;

						} else if (TELA_ADICIONAL_TYPE.equals(itenPacoteVO.getProperty("TIPO"))) {
							// Additional screens are stored as metadata.zip rather than
							// metadata.xml.
							ZipEntry telaAdicional = new ZipEntry(
									appFolder + TELA_ADICIONAL_FOLDER + fileTelaAdicionalCounter + METADATA_ZIP);
							zip.putNextEntry(telaAdicional);
							fileTelaAdicionalCounter++;
						} else if (EDI_REMESSA_TYPE.equals(itenPacoteVO.getProperty("TIPO"))) {
							ZipEntry ediRemessa = new ZipEntry(
									appFolder + EDI_REMESSA_FOLDER + fileEDIRemessaCounter + METADATA_FILE);
							zip.putNextEntry(ediRemessa);
							fileEDIRemessaCounter++;
						} else if (EDI_RETORNO_TYPE.equals(itenPacoteVO.getProperty("TIPO"))) {
							ZipEntry ediRetorno = new ZipEntry(
									appFolder + EDI_RETORNO_FOLDER + fileEDIRetornoCounter + METADATA_FILE);
							zip.putNextEntry(ediRetorno);
							fileEDIRetornoCounter++;
						}

						// Copies the exported bytes into whichever entry the branch above opened,
						// then closes it.
						InputStream templateStream = new ByteArrayInputStream(exporter.export(itenPacoteVO));
						IOUtils.copy(templateStream, zip);
						zip.closeEntry();

						out.flush();
					}

					metadataElement.addContent(fileMetadata);
				}

			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00830", new Exception("Pacote sem itens no pode ser publicado."));
			}

			// Metadata goes last here too, because closing it finishes the archive before upload.
			closePackageData(metadataElement, out, zip);

			return callServicePkgUpload(out, token);
		} catch (PlaceRequestException e) {
			// Same handling as in publarPacote: log the store's response body, then rethrow
			// unchanged.
			tratarPlaceRequestException(e);
			throw e;
		} catch (Exception e) {
			logger.log(Level.WARNING, LOG_MSG, e);

			if (e.getMessage() != null && e.getMessage().contains("Username or Password is invalid")) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07497", new Exception("Username or Password is invalid"));
			}

			// A null or empty message falls back to a generic text; otherwise the store's own
			// message is kept.
			throw SKError.registry(TSLevel.ERROR, "CORE_E07496",
					new Exception(StringUtils.isEmpty(e.getMessage()) ? "Ocorreu um erro desconhecido" : e.getMessage()));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Logs twice: first the store's error body as a parameter, then the exception with its trace.
	 * The caller rethrows the original.
	 */
	private static void tratarPlaceRequestException(PlaceRequestException e) {
		logger.log(Level.WARNING, "Houve um erro ao publicar um pacote - Response Body: {0}", e.getPlaceError());
		logger.log(Level.WARNING, LOG_MSG, e);
	}

	/**
	 * Fills the header metadata and attachment entries first, then returns the package's
	 * ItensPacote rows ordered by SEQITP; that order fixes the templateN numbering. The result is
	 * a raw Collection that callers iterate as DynamicVO.
	 */
	private static Collection getItensPacoteVO(JdbcWrapper jdbc, PublicacaoDTO publicacao, Element metadataElement,
	                                           ByteArrayOutputStream out, ZipOutputStream zip) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		fillPackageData(jdbc, publicacao, metadataElement, out, zip, dwfFacade);

		FinderWrapper finder = new FinderWrapper("ItensPacote", "this.NUPAC = ?", new Object[]{publicacao.getNuPac()});
		finder.setOrderBy("SEQITP");

		return dwfFacade.findByDynamicFinderAsVO(finder);

	}

	/**
	 * Writes the metadata root as pretty-printed UTF-8 XML into a top-level metadata.xml entry,
	 * then closes the zip and its buffer. No entry can be added afterwards, and toByteArray on out
	 * still works once it is closed.
	 */
	private static void closePackageData(Element metadataElement, ByteArrayOutputStream out, ZipOutputStream zip) throws IOException {

		ZipEntry metadata = new ZipEntry("metadata.xml");
		zip.putNextEntry(metadata);

		Format format = Format.getPrettyFormat().setEncoding("UTF-8");
		XMLOutputter metadataOutputter = new XMLOutputter(format);

		metadataOutputter.output(metadataElement, zip);
		out.flush();
		zip.closeEntry();

		zip.close();
		out.close();
	}

	/**
	 * Posts the zip bytes to /rest/PkgUpload with the token. throwErrosIfAny turns an error
	 * response into an exception before parsing, and the UTF-8 JSON body is then mapped onto
	 * PacoteModel.
	 */
	private static PacoteModel callServicePkgUpload(ByteArrayOutputStream out, String token) throws Exception {

		SSConnectionStream conn = new SSConnectionStream("/rest/PkgUpload", 2, token);

		ByteArrayRequestEntity req = new ByteArrayRequestEntity(out.toByteArray());
		conn.setRequestEntity(req);

		conn.executeMethod();
		conn.throwErrosIfAny();

		Gson gson = new Gson();
		PacoteModel pacoteModel = gson.fromJson(new String(conn.getResponseBody(), StandardCharsets.UTF_8), PacoteModel.class);

		conn.releaseConnection();

		return pacoteModel;
	}

	/**
	 * Builds the empinfo, login and pkginfo sections, appended to the metadata root in that order,
	 * and adds image and doc entries. It reads the package row, the package's latest
	 * personalization record and the company with the lowest nonzero code. Statement resources are
	 * released in finally whether or not building succeeds.
	 */
	private static void fillPackageData(JdbcWrapper jdbc, PublicacaoDTO publicacao, Element metadataElement,
	                                    ByteArrayOutputStream out, ZipOutputStream zip, EntityFacade dwfFacade) throws Exception {

		ResultSet rset = null;
		NativeSql queEmp = null;

		try {

			DynamicVO pacoteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PacotesMeldariaStore", publicacao.getNuPac());
			jdbc = dwfFacade.getJdbcWrapper();
			// Loaded up front but used only when the personalization parameter check is on.
			PersonalizationObject personalizationHs = getPersonalizationHistory(publicacao.getNuPac(), jdbc);

			queEmp = new NativeSql(jdbc);
			// Selects the company whose code is the smallest nonzero CODEMP in TGFEMP and reads
			// its CGC and a name built by nested nullValue over NOMEFANTASIA, RAZAOSOCIAL and
			// RAZAOABREV.
			queEmp.appendSql(" SELECT CGC CNPJ, ");
			queEmp.appendSql(" nullValue(nullValue(NOMEFANTASIA, RAZAOSOCIAL), RAZAOABREV) NOMEEMPRESA ");
			queEmp.appendSql(" FROM TSIEMP");
			queEmp.appendSql(" WHERE CODEMP = (SELECT MIN(CODEMP)");
			queEmp.appendSql(" FROM TGFEMP");
			queEmp.appendSql(" WHERE CODEMP<>0)");

			rset = queEmp.executeQuery();

			Element empInfoElem = new Element("empinfo");
			Element loginElem = new Element("login");
			// With no matching row, empinfo stays empty but is still added.
			if (rset.next()) {
				empInfoElem.addContent(new Element("CNPJ").setText(rset.getString("CNPJ")));
				empInfoElem.addContent(new Element("NOMEEMPRESA").setText(rset.getString("NOMEEMPRESA")));
			}

			AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
			AccountInfo accountInfo = authInfo.getAccountInfo();

			// Uses the linked account when it has a token and the request carries no password, so
			// senha passed there is null. Otherwise it uses the request's email and password,
			// leaving name and accountId null.
			if (accountInfo != null && StringUtils.isNotEmpty(accountInfo.getAccountTokenAsString())
					&& publicacao.getSenha() == null) {

				createLoginElements(
						loginElem, accountInfo.getAccountEmail(),
						AccountHelper.getNameByAccountToken(accountInfo.getAccountTokenAsString()),
						publicacao.getSenha(),
						accountInfo.getAccountId()
				);

			} else {
				createLoginElements(loginElem, publicacao.getEmail(), null,
						publicacao.getSenha(), null);
			}

			metadataElement.addContent(empInfoElem);
			metadataElement.addContent(loginElem);

			Element pkgInfoElem = new Element("pkginfo");
			// A missing package row stops publication with CORE_E00829 after empinfo and login are
			// already attached.
			if (pacoteVO == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00829", new Exception("Pacote no encontrado."));
			}

			// Package columns copied under pkginfo. DESCRICAO and DESCRTECNICA are wrapped in
			// CDATA with line breaks turned into <br>, and left without content when empty; all
			// others are plain text.
			String[] PKG_METADATA_COLUMNS = {"NUPAC", "NOMEPAC", "DESCRICAO", "DESCRTECNICA", "CATEGORIA", "NOMEARQUIVO",
					"TIPOPAC", "TIPOBD", "CRIPTOGRAFADO", "GRATIS", "VLRPACOTE", "MODSPT", "VLRMENSAL", "VLRTRANSACAO"};

			for (int i = 0; i < PKG_METADATA_COLUMNS.length; i++) {
				String columnValue = StringUtils.getNullAsEmpty(pacoteVO.getProperty(PKG_METADATA_COLUMNS[i]));

				Element pkgMetadataElem = new Element(PKG_METADATA_COLUMNS[i]);

				if ("DESCRICAO".equals(PKG_METADATA_COLUMNS[i]) || "DESCRTECNICA".equals(PKG_METADATA_COLUMNS[i])) {
					if (!columnValue.isEmpty()) {
						pkgMetadataElem.addContent(stringtoCDATA(columnValue));
					}
				} else {
					pkgMetadataElem.setText(columnValue);
				}

				pkgInfoElem.addContent(pkgMetadataElem);
			}

			Element pkgMetadataElem = new Element("DB");
			// A dialect of 0 is written as O, and any other value as S.
			pkgMetadataElem.setText(jdbc.getDialect() == 0 ? "O" : "S");
			pkgInfoElem.addContent(pkgMetadataElem);

			pkgMetadataElem = new Element("VERPUBLICPACOTE");
			// Empty when the versao system property is unset.
			pkgMetadataElem.setText(getVersionID());
			pkgInfoElem.addContent(pkgMetadataElem);

			// Optional request fields are added only when set and after the column copy, so
			// CRIPTOGRAFADO can appear twice: once from the row and once from isProtected.
			if (publicacao.getVersao() != null) {
				pkgMetadataElem = new Element("VERSAO");
				pkgMetadataElem.setText(publicacao.getVersao());
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (publicacao.getIsProtected() != null) {
				pkgMetadataElem = new Element("CRIPTOGRAFADO");
				pkgMetadataElem.setText(publicacao.getIsProtected() ? "S" : "N");
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (publicacao.getNuPacSS() != null) {
				pkgMetadataElem = new Element("NUPACSS");
				pkgMetadataElem.setText(publicacao.getNuPacSS());
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (publicacao.getExclusiva() != null) {
				pkgMetadataElem = new Element("EXCLUSIVA");
				pkgMetadataElem.setText(publicacao.getExclusiva());
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (publicacao.getCnpjCpf() != null) {
				pkgMetadataElem = new Element("CNPJCPF");
				pkgMetadataElem.setText(publicacao.getCnpjCpf());
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			if (pkgMetadataElem != null) {
				pkgMetadataElem = new Element("DESCRALTERACAO");
				// A null change description becomes an empty CDATA section.
				pkgMetadataElem.addContent(stringtoCDATA(StringUtils.getNullAsEmpty(publicacao.getDescrAlteracao())));
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			// With the parameter check on, ids come from the latest personalization record, or,
			// when there is none, from the logged user's ACCOUNTPARTNER as COMPANYID. With the
			// check off, COMPANYID comes from the request's partner id when one is given.
			if (PersonalizationManagementHelper.isCheckParameters()) {

				// Null exactly when getPersonalizationHistory found no row for this package.
				if (personalizationHs.getUserPersonalization() != null) {

					if (personalizationHs.getUserPersonalization().getAccountId() != null) {
						pkgMetadataElem = new Element("CODSANKHYAID");
						pkgMetadataElem.setText(
								String.valueOf(personalizationHs.getUserPersonalization().getAccountId())
						);
						pkgInfoElem.addContent(pkgMetadataElem);
					}

					if (personalizationHs.getUserPersonalization().getCompanyId() != null) {
						pkgMetadataElem = new Element("COMPANYID");
						pkgMetadataElem.setText(
								String.valueOf(personalizationHs.getUserPersonalization().getCompanyId())
						);
						pkgInfoElem.addContent(pkgMetadataElem);
					}

				} else {
					DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", accountInfo.getCodusu());

					if (usuarioVO.asBigDecimal("ACCOUNTPARTNER") != null) {
						pkgMetadataElem = new Element("COMPANYID");
						pkgMetadataElem.setText(String.valueOf(usuarioVO.asBigDecimal("ACCOUNTPARTNER")));
						pkgInfoElem.addContent(pkgMetadataElem);
					}
				}
			} else if (publicacao.getIdParceiro() != null) {

				pkgMetadataElem = new Element("COMPANYID");
				pkgMetadataElem.setText(publicacao.getIdParceiro());
				pkgInfoElem.addContent(pkgMetadataElem);
			}

			// TERMOUSO is written as true on every publish.
			pkgMetadataElem = new Element("TERMOUSO");
			pkgMetadataElem.setText(Boolean.TRUE.toString());
			pkgInfoElem.addContent(pkgMetadataElem);

			metadataElement.addContent(pkgInfoElem);

			// Attachments use the fixed names imagePkg and docPkg and are added only when their
			// blob is present; they always precede the item templates.
			if (pacoteVO.asBlob("IMAGEM") != null) {
				ZipEntry imagePkgEntry = new ZipEntry("imagePkg");
				zip.putNextEntry(imagePkgEntry);

				InputStream imagePkgStream = new ByteArrayInputStream(pacoteVO.asBlob("IMAGEM"));
				IOUtils.copy(imagePkgStream, zip);
				zip.closeEntry();

				out.flush();
			}

			if (pacoteVO.asBlob("ARQUIVODOC") != null) {
				ZipEntry docPkgEntry = new ZipEntry("docPkg");
				zip.putNextEntry(docPkgEntry);

				InputStream docPkgStream = new ByteArrayInputStream(pacoteVO.asBlob("ARQUIVODOC"));
				IOUtils.copy(docPkgStream, zip);
				zip.closeEntry();

				out.flush();
			}

		} finally {
			// Releases the query and closes its result set even when building fails.
			NativeSql.releaseResources(queEmp);

			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Adds email, accountId, name and internoss under login in that order; a null argument leaves
	 * its element empty.
	 */
	private static void createLoginElements(Element loginElem, String email, String name, String senha,
											String accountId) throws UnsupportedEncodingException {
		loginElem.addContent(new Element("email").setText(email));
		loginElem.addContent(new Element("accountId").setText(accountId));
		loginElem.addContent(new Element("name").setText(name));
		loginElem.addContent(new Element("internoss").setText(senha));
	}

	/**
	 * Converts line breaks to <br>, then replaces any remaining control character below 32 with a
	 * space. Example: a\r\nb\tc gives a<br>b c; CRLF is replaced first so it yields one <br>
	 * rather than two, and the tab (code 9) becomes a space. Returns null for null input.
	 */
	private static CDATA stringtoCDATA(String valor) {
		if (valor != null) {
			StringBuffer buf = new StringBuffer(valor);
			StringUtils.replaceString("\r\n", "<br>", buf, true);
			StringUtils.replaceString("\n", "<br>", buf, true);
			StringUtils.replaceString("\r", "<br>", buf, true);

			for (int i = 0; i < buf.length(); i++) {
				int c = buf.charAt(i);
				if (c < 32) {
					buf.setCharAt(i, ' ');
				}
			}
			return new CDATA(buf.toString());
		} else {
			return null;
		}
	}

	/**
	 * Returns the versao system property, or an empty string when unset, so callers can use it
	 * directly as element text.
	 */
	public static String getVersionID() {
		String versionId = SystemProperties.asString("versao");

		if (versionId == null) {
			return "";
		}

		return versionId;
	}

	/**
	 * Reads a random UUID's 32 hex digits as an unsigned 128-bit number and left-pads its decimal
	 * form with zeros to 40 digits. The largest 128-bit value has 39 digits, so the result is
	 * always exactly 40 characters.
	 */
	public static String generateOrderNumber() {
		return String.format("%040d", new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16));
	}

	/**
	 * Looks up TSIPNZ rows whose personalization id is the package number and keeps the one with
	 * the latest DTALTERACAO, reading only the first if several share that date. The returned
	 * object always exists, but its user personalization is set only when a row matched. The
	 * caller supplies and owns jdbc.
	 */
	public static PersonalizationObject getPersonalizationHistory(BigDecimal nuPac, JdbcWrapper jdbc) throws Exception {
		PersonalizationObject personalizationHs = new PersonalizationObject();
		UserPersonalization userPersonalization = new UserPersonalization();
		// The id is matched as text; e.g. package 15 becomes "15".
		String personalizationId = String.valueOf(nuPac);

		NativeSql query = new NativeSql(jdbc);
		query.appendSql("  SELECT *   ");
		query.appendSql(" \t FROM TSIPNZ PNZ");
		query.appendSql("   WHERE PNZ.IDPERSONALIZACAO = :IDPERSONALIZACAO ");
		query.appendSql("     AND PNZ.DTALTERACAO = (SELECT MAX(DTALTERACAO) FROM TSIPNZ PNZ2 WHERE PNZ.IDPERSONALIZACAO = PNZ2.IDPERSONALIZACAO)");
		query.setNamedParameter("IDPERSONALIZACAO", personalizationId);
		ResultSet rs = query.executeQuery();

		if (rs.next()) {
			userPersonalization.setAccountId(rs.getBigDecimal("CODSANKHYAID"));
			userPersonalization.setCompanyId(rs.getBigDecimal("COMPANYID"));

			personalizationHs.setUserPersonalization(userPersonalization);
		}

		return personalizationHs;
	}

	/**
	 * Returns the NOME of the TSSPCT row with the given PACOTEID, or null when no row exists.
	 * idPacote must be a numeric string, since it is parsed into a BigDecimal and a malformed
	 * value throws NumberFormatException.
	 */
	public static String getNomePacoteByIdPacote(String idPacote) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOME ");
			sql.appendSql("FROM TSSPCT ");
			sql.appendSql("WHERE TSSPCT.PACOTEID = :pacoteId");

			sql.setNamedParameter("pacoteId", new BigDecimal(idPacote));
			ResultSet rset = sql.executeQuery();

			if (rset == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07727", new Exception("Nem um registro encontrado!"));
			}

			if (!rset.next()) {
				return null;
			}

			return rset.getString(1);
		} catch (Exception e) {
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Tries the pattern info client id first, then the server license's client id, treating null
	 * and empty alike. Throws CORE_E07498 when both yield nothing.
	 */
	public static String getCodParcFromSas() throws Exception {
		String codParc = "";

		SASComm.PatternInfo patternInfo = SASComm.getPatternInfo();
		if (patternInfo != null) {
			codParc = patternInfo.getClientId();
		}

		if (StringUtils.getNullAsEmpty(codParc).isEmpty()) {
			ServerInfo serverInfo = SASComm.getServerInfo();

			if (serverInfo != null) {
				LicenseResumeInfo licenseResume = serverInfo.getLicenses();
				codParc = licenseResume.getClientID();
			}
		}

		if (StringUtils.getNullAsEmpty(codParc).isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07498", new Exception("No foi possvel recuperar o cdigo do parceiro atravs do sas."));
		}

		return codParc;
	}

	/**
	 * Returns the server-name token found in the first JVM argument containing
	 * -Dlogging.configuration, or null when there is no such argument or no token in it.
	 */
	public static String getNameServidor() {
		// the logging.configuration argument contains the path of the JBoss or WildFly server

		List<String> inputArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();

		for (String arg : inputArgs) {
			if (arg.contains("-Dlogging.configuration")) {
				return findWildFlyOrJboss(arg);
			}
		}

		return null;
	}

	/**
	 * Finds, case-insensitively, the first whole word containing wildfly or jboss, with word
	 * characters around it and one optional dash-joined part before and after. Example:
	 * /opt/my-wildfly_10-final/standalone yields my-wildfly_10-final, since underscores count as
	 * word characters and the slash ends the word.
	 */
	private static String findWildFlyOrJboss(String input) {
		String regex = "\\b(?:\\w*-?wildfly\\w*(-\\w+)?|\\w*-?jboss\\w*(-\\w+)?)\\b";

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(input);

		if (matcher.find()) {
			return matcher.group();
		}

		return null;
	}

	// resolves the server folder name, which may use either a dash or an underscore;
	// creates the folder when neither form exists
	public static String checkServerName(String path, String nameServidor) {
		// Example: for app_server it checks path/app_server, then path/app-server, and creates
		// path/app_server when neither is a directory. A name containing both characters only has
		// its underscores swapped.
		File realNameServerDirectory = new File(path + File.separator + nameServidor);
		String nameServidorChanged = null;

		if (realNameServerDirectory.exists() && realNameServerDirectory.isDirectory()) {
			return nameServidor;
		}
		if (nameServidor.contains("_")) {
			nameServidorChanged = nameServidor.replace("_", "-");
		} else if (nameServidor.contains("-")) {
			nameServidorChanged = nameServidor.replace("-", "_");
		}

		if (nameServidorChanged != null) {
			File changedNameServerDirectory = new File(path + File.separator + nameServidorChanged);

			if (changedNameServerDirectory.exists() && changedNameServerDirectory.isDirectory()) {
				return nameServidorChanged;
			}
		}

		new File(path + File.separator + nameServidor).mkdirs();
		return nameServidor;
	}

	/**
	 * Writes data to nameFile under path after replacing every ext in the name with exts; e.g.
	 * a.ext becomes a.exts, and next.ext becomes nexts.exts. The canonical target must lie inside
	 * the canonical base folder and differ from it, so a name such as ../x is refused. Any failure
	 * is passed to MGEModelException.throwMe.
	 */
	public static void saveFile(String path, byte[] data, String nameFile) throws MGEModelException {
		try {
			File destino = new File(path, nameFile.replace("ext", "exts"));
			File baseDir = new File(path, ".").getCanonicalFile();
			File destinoCanonico = destino.getCanonicalFile();
			// Path.startsWith compares whole name elements, so a sibling folder like base2 does
			// not count as inside base.
			if (!destinoCanonico.toPath().startsWith(baseDir.toPath()) || destinoCanonico.equals(baseDir)) {
				throw new IOException("Nome de arquivo invalido: " + nameFile);
			}
			writeFile(new ByteArrayInputStream(data), destinoCanonico);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * True when TSSLOG holds at least one private row (PRIVADO = 'S') for this key and install
	 * name.
	 */
	public static boolean verificarHistoricoInstalacao(String pkReg, String nomeInsReg) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// The wrapper's session is opened before querying, and it is closed in finally after
			// the result set.
			jdbc.openSession();
			NativeSql query = new NativeSql(jdbc);
			query.appendSql("SELECT 1 FROM TSSLOG WHERE PKREG = :PKREG AND NOMEINSREG = :NOMEINSREG AND PRIVADO = 'S'");
			query.setNamedParameter("PKREG", pkReg);
			query.setNamedParameter("NOMEINSREG", nomeInsReg);
			rs = query.executeQuery();
			return rs.next();
		} finally {
			if (rs != null) {
				rs.close();
			}

			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies in to destFile in 2048-byte chunks, creating or truncating the file. Both streams are
	 * closed on exit, including the input, so callers must not reuse it.
	 */
	public static void writeFile(InputStream in, File destFile) throws Exception {
		OutputStream out = null;
		byte[] BUFFER = new byte[2048];
		try {
			out = new FileOutputStream(destFile);
			int len;
			while ((len = in.read(BUFFER)) > 0) {
				out.write(BUFFER, 0, len);
			}
			out.flush();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Posts pacoteId, the partner code from the license service, and the user's email and name as
	 * UTF-8 JSON to /rest/transaction/open, and returns the transaction id the connection reports.
	 * The partner code is fetched before the try, so its failure propagates directly rather than
	 * through throwMe.
	 */
	public static String openTransaction(ServiceContext serviceContext, String nameUser, String emailUser, String pacoteId) throws Exception {
		String transactionId = "";

		JsonObject requestBody = new JsonObject();
		requestBody.addProperty("pacoteId", pacoteId);
		requestBody.addProperty("codigoParceiro", getCodParcFromSas());
		requestBody.addProperty("emailUser", emailUser);
		requestBody.addProperty("nameUser", nameUser);

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			SSConnectionStream conn = new SSConnectionStream("/rest/transaction/open", 4);

			// The writer is flushed, not closed, before out is read; it buffers internally, so
			// without the flush the byte array could be empty.
			OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
			wout.write( StringUtils.getNullAsEmpty(requestBody.toString()) );
			wout.flush();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			conn.throwErrosIfAny();

			transactionId = conn.getResponseTransaction();

			conn.releaseConnection();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return transactionId;
	}

	/**
	 * Loads the Usuario row for the given code inside its own Jape session; a VO without a primary
	 * key is reported as CORE_E07499. Every failure is passed to throwMe.
	 */
	public static DynamicVO getLoggedUser(BigDecimal codUserLogged) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUserLogged});
			if (usuarioVO.getPrimaryKey() == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07499", new MGEModelException("Usurio no encontrado."));
			}
			return usuarioVO;

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return null;
	}

	/**
	 * Checks the six fields in this order and reports only the first empty one, each with its own
	 * code from CORE_E07500 to CORE_E07505; returns normally when all are filled.
	 */
	public static void validateRequestDownloadExt(String nomeArquivo, String pacoteId, String chave, String emailUser,
												  String nomeUser, String tipoExtensao) throws MGEModelException {
		try {
			if (StringUtils.isEmpty(nomeArquivo)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07500", new MGEModelException("Nome arquivo e um campo obrigatrio."));
			} else if (StringUtils.isEmpty(pacoteId)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07501", new MGEModelException("Cdigo do pacote e um campo obrigatrio."));
			} else if (StringUtils.isEmpty(chave)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07502", new MGEModelException("Chave e um campo obrigatrio."));
			} else if (StringUtils.isEmpty(emailUser)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07503", new MGEModelException("Email do usurio e um campo obrigatrio."));
			} else if (StringUtils.isEmpty(nomeUser)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07504", new MGEModelException("Nome do usurio e um campo obrigatrio."));
			} else if (StringUtils.isEmpty(tipoExtensao)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07505", new MGEModelException("Tipo de extenso e um campo obrigatrio."));
			}
		} catch (MGEModelException e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * A null value is turned into an empty string before reaching CipherUtils.
	 */
	public static String decrypt(String valueToDecrypt) throws Exception {
		return CipherUtils.checkIsEncryptAndDecrypt(StringUtils.getNullAsEmpty(valueToDecrypt));
	}

	/**
	 * Reads the logged user's CONFIG in PersolznternalizacaoStore. No row or a null CONFIG means
	 * true; otherwise the result is true unless CONFIG is zero. compareTo is used so that 0 and
	 * 0.00 both count as zero. Any failure becomes CORE_E00831 with the generic retry message.
	 */
	public static boolean wantToSeePackagePlace() throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			// The user code comes from the session context and is read before the Jape session is
			// opened.
			BigDecimal codUsu = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			hnd = JapeSession.open();

			JapeWrapper dao = JapeFactory.dao("PersolznternalizacaoStore");

			DynamicVO vo = dao.findOne("CODUSU = ?", new Object[]{codUsu});

			if (vo == null || vo.asBigDecimal("CONFIG") == null) {
				return true;
			}

			return vo.asBigDecimal("CONFIG").compareTo(BigDecimal.ZERO) != 0;

		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00831", new MGEModelException(MSG_ERRO));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves the logged user's CONFIG, updating the existing row or creating one with CODUSU and
	 * CONFIG. A null config fails when unboxed and, like any other error, is reported as
	 * CORE_E00832.
	 */
	public static void seePackagePlace(Integer config) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		try {
			BigDecimal codUsu = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			hnd = JapeSession.open();

			JapeWrapper dao = JapeFactory.dao("PersolznternalizacaoStore");

			DynamicVO vo = dao.findOne("CODUSU = ?", new Object[]{codUsu});

			if (vo != null) {
				updateConfigPlace(config, vo, dao);
			} else {
				insertConfigPlace(config, codUsu, dao);
			}

		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00832", new MGEModelException(MSG_ERRO));
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates the row with only CODUSU and CONFIG set; save persists it.
	 */
	private static void insertConfigPlace(Integer config, BigDecimal codUsu, JapeWrapper dao) throws Exception {
		((FluidCreateVO) ((FluidCreateVO) dao.create().set("CODUSU", codUsu))
				.set("CONFIG", new BigDecimal(config))).save();
	}

	/**
	 * Changes only CONFIG on the already loaded row.
	 */
	private static void updateConfigPlace(Integer config, DynamicVO userVO, JapeWrapper dao) throws Exception {
		FluidUpdateVO updateConfig = dao.prepareToUpdate(userVO);
		updateConfig.set("CONFIG", new BigDecimal(config));

		updateConfig.update();
	}

	/**
	 * Posts the JSON body to /rest/PkgDownload/extensao/ and returns the raw response bytes. Any
	 * failure, including an error response, is replaced by CORE_E00233 and the original cause is
	 * dropped.
	 */
	public static byte[] getExtsPlace(JsonObject requestBody) throws Exception {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			SSConnectionStream conn = new SSConnectionStream("/rest/PkgDownload/extensao/", 4);

			OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
			wout.write( StringUtils.getNullAsEmpty(requestBody.toString()) );
			wout.flush();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			conn.throwErrosIfAny();

			byte[] exts = conn.getResponseBody();

			conn.releaseConnection();

			return exts;

		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00233", new Exception("Erro ao recuperar exts do place."));
		}
	}

	/**
	 * Same flow as getExtsPlace but against /rest/PkgDownload/extensao/ext, reporting CORE_E00234
	 * on any failure.
	 */
	public static byte[] getExtUnprotectedPlace(JsonObject requestBody) throws Exception {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			SSConnectionStream conn = new SSConnectionStream("/rest/PkgDownload/extensao/ext", 4);

			OutputStreamWriter wout = new OutputStreamWriter(out, "UTF-8");
			wout.write( StringUtils.getNullAsEmpty(requestBody.toString()) );
			wout.flush();

			conn.setRequestEntity(new ByteArrayRequestEntity(out.toByteArray()));

			conn.executeMethod();

			conn.throwErrosIfAny();

			byte[] exts = conn.getResponseBody();

			conn.releaseConnection();

			return exts;

		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E00234", new Exception("Erro ao recuperar ext do place."));
		}
	}
}
