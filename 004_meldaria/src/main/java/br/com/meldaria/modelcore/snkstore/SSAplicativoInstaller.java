/*
 * Installs an application package received as zip bytes. Each file entry is read, given a type
 * from its name, encrypted and stored as an APPDTO row through ArmazenamentoAPP. EDI and
 * extra-screen entries are also handed to their own installers, and dashboard and report rows get
 * a menu item through createLauncher. Entries whose name contains ".zip" are spooled to a
 * temporary file so their inner entries can be opened as a ZipFile. Names are matched with
 * contains, so the order of checks in install decides the type when a name holds more than one
 * folder word.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.CipherUtils;
import br.com.meldaria.modelcore.snkstore.app.ArmazenamentoAPP;
import br.com.meldaria.modelcore.snkstore.model.APPDTO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SSAplicativoInstaller extends SSTemplateInstaller {

	/**
	 * Copies of the constructor arguments, kept to build the nested EDI and screen installers;
	 * nuPac is set on every row saved here.
	 */
	private EntityFacade dwfFacade;
	private BigDecimal codUsu;
	private String chaveMeldariaStore;
	private String sequenciaMeldariaStore;
	private String codHis;
	private BigDecimal nuPac;

	/**
	 * Type codes stored in APPDTO tipo; createLauncher acts only on DS and IR.
	 */
	private static final String TIPO_EDI = "ED";
	private static final String TIPO_TELA = "TL";
	private static final String TIPO_DASHBOARD = "DS";
	private static final String TIPO_RELATORIO = "IR";
	private static final String TIPO_DESC_PACOTE = "PA";
	private static final String EXT_ZIP = ".zip";
	private static final String EXT_XML = ".xml";
	private static final String FOLDER_TELA_ADICIONAL = "tela";
	private static final String FOLDER_EDI = "edi";
	private static final String FOLDER_DASH = "dash";
	private static final String FOLDER_IREPORT = "irepo";
	private static final String FILE_METADATA_XML = "metadata.xml";

	public SSAplicativoInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis, BigDecimal nuPac) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
		this.codUsu = codUsu;
		this.chaveMeldariaStore = chaveMeldariaStore;
		this.sequenciaMeldariaStore = sequenciaMeldariaStore;
		this.codHis = codHis;
		this.nuPac = nuPac;
	}

	@Override
	public int install(final byte[] templateContent) throws Exception {


		ByteArrayInputStream bais = new ByteArrayInputStream(templateContent);
		ZipInputStream zip = new ZipInputStream(bais);
		ByteArrayOutputStream baos = null;

		APPDTO appDTO = null;
		ZipEntry zipEntry;
		while ((zipEntry = zip.getNextEntry()) != null) {
			String zipName = zipEntry.getName();

			if (zipEntry.isDirectory()) {
				continue;
			}

			ZipFile innerZipFile = null;
			Enumeration<? extends ZipEntry> entries = null;
			// readInnerZipFile copies the rest of this entry from the stream into a temp file, so
			// for these entries the copy below into baos gets no bytes.
			if (zipName.contains(SSAplicativoInstaller.EXT_ZIP)) {
				innerZipFile = this.readInnerZipFile(zip, zipName);
				entries = innerZipFile.entries();
			}


			// getSize returns -1 when the header carries no size, as when a data descriptor
			// follows the data; 8192 is then only the starting buffer capacity.
			int reserved = (zipEntry.getSize() == -1L ? 8192 : (int) zipEntry.getSize());
			baos = new ByteArrayOutputStream(reserved);
			IOUtils.copy(zip, baos);
			zip.closeEntry();

			byte[] metadata = baos.toByteArray();
			String toEncript = new String(metadata, "UTF-8");

			// A new id is drawn for every file entry; report rows share this one id and are told
			// apart by seq, which starts at 1.
			BigDecimal nextId = this.getNextID();
			BigDecimal seq = BigDecimal.ONE;

			Boolean needSave = true;

			long size = zipEntry.getSize();

			// Runs after the entry has been copied; an unknown size of -1 passes the test.
			if (size > Integer.MAX_VALUE) {

				throw (IOException) SKError.registry(TSLevel.ERROR, "CORE_E02167", new IOException("File too large: " + zipName));
			}

			// Report entries skip this shared APPDTO; they build one per inner entry in the report
			// branch.
			if (!zipName.contains(FOLDER_IREPORT)) {

				appDTO = new APPDTO();
				appDTO.setId(nextId);
				appDTO.setNuPac(nuPac);
				appDTO.setNomeArq(ZipUtils.getFileNameFromZip(zipEntry));
				appDTO.setSequencia(seq);

			}

			// Only a top-level metadata.xml matches exactly. The other tests match anywhere in the
			// name, so a name holding both "dash" and "edi" is typed DS.
			if (SSAplicativoInstaller.FILE_METADATA_XML.equals(zipName)) {
				appDTO.setTipo(SSAplicativoInstaller.TIPO_DESC_PACOTE);

			} else if (zipName.contains(SSAplicativoInstaller.FOLDER_DASH)) {
				appDTO.setTipo(SSAplicativoInstaller.TIPO_DASHBOARD);

				// A missing or empty titulo attribute on the root gives the fixed placeholder
				// title.
				Document doc = this.createSAXBuilder().build(new StringReader(toEncript));
				Element docRoot = doc.getRootElement();
				String titulo = StringUtils.getEmptyAsNull(docRoot.getAttributeValue("titulo"));
				appDTO.setTitulo(titulo == null ? "<SEM TÍTULO>" : titulo);

			} else if (zipName.contains(SSAplicativoInstaller.FOLDER_EDI)) {
				appDTO.setTipo(SSAplicativoInstaller.TIPO_EDI);

				Document doc = this.createSAXBuilder().build(new StringReader(toEncript));
				Element docRoot = doc.getRootElement();
				// The title comes from the entidade/TITULO text, and the raw entry bytes go to the
				// EDI installer.
				appDTO.setTitulo(docRoot.getChild("entidade").getChildText("TITULO"));

				SSTemplateInstaller installer = new SSEDIRemessaInstaller(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, appDTO.getTitulo(), codHis);
				installer.install(metadata);
			} else if (zipName.contains(SSAplicativoInstaller.FOLDER_TELA_ADICIONAL)) {
				appDTO.setTipo(SSAplicativoInstaller.TIPO_TELA);
				// Only the first entry of the inner zip is read. Its XML names the screen through
				// instances/instance@name, and the parsed root goes to SSTelaAdicionalInstaller.
				ZipEntry entryTA = entries.nextElement();
				int reservedTA = (entryTA.getSize() == -1L ? 8192 : (int) entryTA.getSize());
				ByteArrayOutputStream baosTA = new ByteArrayOutputStream(reservedTA);
				IOUtils.copy(innerZipFile.getInputStream(entryTA), baosTA);
				byte[] metadataTA = baosTA.toByteArray();
				String toEncriptTA = new String(metadataTA, "UTF-8");

				Document doc = this.createSAXBuilder().build(new StringReader(toEncriptTA));
				Element docRoot = doc.getRootElement();
				appDTO.setTitulo(docRoot.getChild("instances").getChild("instance").getAttributeValue("name"));

				SSTemplateInstaller installer = new SSTelaAdicionalInstaller(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, appDTO.getTitulo(), codHis);
				installer.install(docRoot);
			} else if (zipName.contains(SSAplicativoInstaller.FOLDER_IREPORT)) {
				// Report rows are saved inside the loop, so the shared save below is skipped.
				needSave = false;

				// With an inner zip of three files this saves (nextId, 1), (nextId, 2) and
				// (nextId, 3).
				while (entries.hasMoreElements()) {
					ZipEntry entryIR = entries.nextElement();
					appDTO = new APPDTO();
					appDTO.setId(nextId);
					appDTO.setSequencia(seq);
					appDTO.setTipo(SSAplicativoInstaller.TIPO_RELATORIO);
					appDTO.setNuPac(nuPac);
					appDTO.setNomeArq(ZipUtils.getFileNameFromZip(entryIR));

					int reservedIR = (entryIR.getSize() == -1L ? 8192 : (int) entryIR.getSize());
					ByteArrayOutputStream baosIR = new ByteArrayOutputStream(reservedIR);
					IOUtils.copy(innerZipFile.getInputStream(entryIR), baosIR);
					byte[] metadataIR = baosIR.toByteArray();
					baosIR.close();
					String toEncriptIR = null;
					// XML entries are decoded with the platform charset and titled from
					// entidade/DESCRICAO. Other entries are decoded as UTF-8, stored with no title
					// and get no menu item.
					if (entryIR.getName().contains(SSAplicativoInstaller.EXT_XML)) {
						toEncriptIR = new String(metadataIR);
						appDTO.setTitulo(this.getTitulo(toEncriptIR));
					} else {
						toEncriptIR = new String(metadataIR, "UTF-8");
					}

					appDTO.setConfig(this.encript(toEncriptIR));
					this.saveAPP(appDTO);

					if (entryIR.getName().contains(SSAplicativoInstaller.EXT_XML)) {
						this.createLauncher(appDTO.getId(), appDTO.getTitulo(), appDTO.getTipo());
					}
					seq = seq.add(BigDecimal.ONE);
				}
			}

			// Stores the outer entry's encrypted text; createLauncher then adds a menu item only
			// when the type is DS.
			if (needSave) {
				baos.close();
				appDTO.setConfig(this.encript(toEncript));
				this.saveAPP(appDTO);
				this.createLauncher(appDTO.getId(), appDTO.getTitulo(), appDTO.getTipo());
			}

			try {
				if (innerZipFile != null)
					innerZipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Logged once per package, with nuPac from the last row built.
		this.logTemplateItem("Aplicativo", appDTO.getNuPac().toString());

		try {
			if (zip != null)
				zip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	// Parser que não resolve entidades externas dos XMLs do pacote
	private SAXBuilder createSAXBuilder() {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	private void createLauncher(final BigDecimal id, final String titulo, final String tipo) throws Exception {
		// DS maps to template type DAP and IR to RAP; the resource id returned by incluirItemMenu
		// is logged.
		if (SSAplicativoInstaller.TIPO_DASHBOARD.equals(tipo) || SSAplicativoInstaller.TIPO_RELATORIO.equals(tipo)) {
			String tipoTemplate = tipo.equals(SSAplicativoInstaller.TIPO_DASHBOARD) ? "DAP" : "RAP";
			String resourceId = this.incluirItemMenu(titulo, id.toString(), tipoTemplate);
			this.logTemplateItem("ItemMenu", resourceId);
		}

	}

	private void saveAPP(APPDTO appDTO) throws Exception {
		ArmazenamentoAPP.insertAPP(appDTO);
	}

	/**
	 * Copies what is left of the outer stream's current entry into a temp .zip, because ZipFile
	 * needs a file for random access. On any IOException it prints the trace and returns null. The
	 * name argument is not read.
	 */
	public ZipFile readInnerZipFile(ZipInputStream outerZipFile, String innerZipFileEntryName) {
		File tempFile = null;
		FileOutputStream tempOut = null;
		ZipFile innerZipFile = null;

		try {
			tempFile = File.createTempFile("tempFile", ".zip");
			tempOut = new FileOutputStream(tempFile);

			IOUtils.copy(outerZipFile, tempOut);
			innerZipFile = new ZipFile(tempFile);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(tempOut);
		}
		return innerZipFile;
	}

	private BigDecimal getNextID() throws Exception {
		return ArmazenamentoAPP.getNextID();
	}

	/**
	 * The text from CipherUtils.encript is stored as its UTF-8 bytes in APPDTO config.
	 */
	private byte[] encript(String toEncript) throws Exception {
		String encript = CipherUtils.encript(toEncript);
		byte[] arquivoBytes = encript.getBytes("UTF-8");
		return arquivoBytes;
	}

	/**
	 * Expects a root whose entidade child holds a DESCRICAO element, and returns that element's
	 * text.
	 */
	private String getTitulo(String metadata) throws Exception {
		String titulo = null;
		Document doc = XMLUtils.buildDocumentFromString(metadata);
		Element entidades = doc.getRootElement();
		Element entidade = entidades.getChild("entidade");
		titulo = entidade.getChildText("DESCRICAO");
		return titulo;
	}
}
