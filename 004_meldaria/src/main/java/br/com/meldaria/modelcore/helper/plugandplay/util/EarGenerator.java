/*
 * Builds an exploded add-on EAR on disk in two phases: generateEARStructure creates the root and
 * one subfolder per EARStructureEnum value, then generateConfigurationFilesEAR writes the
 * deployment descriptors into META-INF. Templates come from classpath resources read by
 * FolderUtil.getStaticFile, and their '{$...}' or '{idExt}' placeholders are filled by plain text
 * replacement. The application.xml step lists the jar and war files already present in the EJB,
 * web and lib folders, so those folders must exist and be populated before the configuration phase
 * runs. Failures are raised as MGEModelException registered through SKError, with a separate code
 * for each step.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.plugandplay.AddonInstallPlugAndPlayHelper;
import br.com.meldaria.modelcore.helper.plugandplay.enumerate.EARStructureEnum;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Gera a estrutura de pastas e os arquivos de configuração de um EAR de add-on.
 */
public class EarGenerator {

	/**
	 * Entry point for the folder phase. The root and any missing parents are created first, so the
	 * mkdirs calls below only add the enum subfolders.
	 */
	public static void generateEARStructure(String earDirectory) throws MGEModelException {
		FolderUtil.createDirectoryRandom(earDirectory);
		generateEarFolders(earDirectory);
	}

	private static void generateEarFolders(String earDirectory) throws MGEModelException {
		try {
			EARStructureEnum[] values = EARStructureEnum.values();
			for (EARStructureEnum era : values) {
				String folderPath = earDirectory + File.separator + era.getValue();
				File folder = new File(folderPath);

				// Folders that already exist are left as they are, so calling this again on the
				// same root does not fail.
				if (!folder.isDirectory()) {
					// mkdirs returns false when the folder could not be created, for example when
					// a regular file already occupies that path.
					if (!folder.mkdirs()) {
						throw SKError.registry(
								TSLevel.ERROR,
								"CORE_E07746",
								new MGEModelException("Erro ao criar pasta do EAR - " + era.getValue()));

					}
				}

			}

		} catch (MGEModelException e) {
			// Rethrown unchanged so the specific CORE_E07746 error is not wrapped again by the
			// generic CORE_E07745 handler below.
			throw e;

		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07745", new MGEModelException("Erro ao gerar pastas do ear.", e));
		}

	}

	/**
	 * Order matters here. The earlier steps write through FolderUtil.createFile, which creates
	 * META-INF if it is still missing, before generateManifestFile opens a FileOutputStream there,
	 * and FileOutputStream creates no parent folders. application.xml is written last, from the
	 * current contents of the module folders.
	 */
	public static void generateConfigurationFilesEAR(String idAddon, String earDirectory, String extPath,
			String defaultPathStaticFiles, File systemEar) throws MGEModelException {
		generateJbossDeploymentSctructureFile(earDirectory, idAddon, extPath, defaultPathStaticFiles, systemEar);
		generateJbossAppFile(earDirectory, idAddon, defaultPathStaticFiles);
		generateMetaInfStaticFile(earDirectory, "jboss-all.xml", defaultPathStaticFiles);
		generateManifestFile(earDirectory);
		generateAplicationXmlMetaInf(idAddon, earDirectory);
	}

	/**
	 * Fills the jboss-deployment-structure.xml template with the first jar and war found under
	 * extPath's EJB and web folders, their aliases and the module list derived from systemEar,
	 * then writes the result into META-INF. Every exception inside, including the CORE_E07748 and
	 * CORE_E07749 ones raised here, ends up wrapped as CORE_E07747 with the add-on id in the
	 * message.
	 */
	private static void generateJbossDeploymentSctructureFile(String earRouter, String id, String extPath,
			String defaultPathStaticFiles, File systemEar) throws MGEModelException {
		String folderMetaInf = earRouter + File.separator + EARStructureEnum.META_INF.getValue();
		try {
			String file = FolderUtil.getStaticFile(AddonInstallPlugAndPlayHelper.class,
					"jboss-deployment-structure.xml", defaultPathStaticFiles);
			if (file == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07748",
						new MGEModelException("Arquivo 'jboss-deployment-structure.xml' não encontrado."));
			}
			String modulesStr = FolderUtil.getModulesList(systemEar);
			String jar = FolderUtil.getFileNameInTempFile("jar", extPath, EARStructureEnum.EJB.getValue());
			String war = FolderUtil.getFileNameInTempFile("war", extPath, EARStructureEnum.WEB.getValue());
			if (jar == null || war == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07749",
						new MGEModelException("Nomes de arquivo não puderam ser obtidos corretamente."));
			}
			String replacedContent = replaceParameter(file, "{$jar}", jar);
			// The alias is the file name without its extension: jar 'addon-ejb.jar' gives
			// 'addon-ejb'. replace removes every '.jar' occurrence in the name, not only a
			// trailing one.
			replacedContent = replaceParameter(replacedContent, "{$alias-jar}", jar.replace(".jar", ""));
			// modulesStr is empty when every alias in systemEar is in FolderUtil's fixed list, so
			// the placeholder is replaced by nothing.
			replacedContent = replaceParameter(replacedContent, "{$modules}", modulesStr);
			replacedContent = replaceParameter(replacedContent, "{$war}", war);
			replacedContent = replaceParameter(replacedContent, "{$alias-war}",war.replace(".war", ""));
			String newFileName = "jboss-deployment-structure.xml";
			String newFilePath = folderMetaInf + File.separator + newFileName;
			FolderUtil.createFile(newFilePath, replacedContent);
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07747",
					new MGEModelException("Ocorreu um erro durante o processo da criação do arquivo " + id, e));
		}
	}

	/**
	 * String.replace is literal, not a regex, so '{' and '$' need no escaping and every occurrence
	 * of the placeholder is substituted. A null value throws NullPointerException.
	 */
	private static String replaceParameter(String content, String input, String parameterValue) {
		return content.replace(input, parameterValue);
	}

	/**
	 * Writes META-INF/jboss-app.xml from its template, putting the add-on id wherever '{idExt}'
	 * appears.
	 */
	private static void generateJbossAppFile(String earRouter, String id, String defaultPathStaticFiles)
			throws MGEModelException {
		String folderMetaInf = earRouter + File.separator + EARStructureEnum.META_INF.getValue();
		try {
			String content = FolderUtil.getStaticFile(AddonInstallPlugAndPlayHelper.class, "jboss-app.xml",
					defaultPathStaticFiles);
			String replacedContent = replaceParameter(content, "{idExt}", id);
			String fileName = "jboss-app.xml";
			String newFilePath = folderMetaInf + File.separator + fileName;
			FolderUtil.createFile(newFilePath, replacedContent);
		} catch (IOException e) {
			// Maps I/O failures, such as createFile being unable to write, to CORE_E07750.
			throw SKError.registry(TSLevel.ERROR, "CORE_E07750",
					new MGEModelException("Ocorreu um erro ao gerar o arquivo."));
		}
	}

	/**
	 * Copies a classpath template into META-INF verbatim, with no placeholder substitution; used
	 * here for jboss-all.xml.
	 */
	private static void generateMetaInfStaticFile(String earRouter, String fileName, String defaultPathStaticFiles)
			throws MGEModelException {
		String folderMetaInf = earRouter + File.separator + EARStructureEnum.META_INF.getValue();
		try {
			String content = FolderUtil.getStaticFile(AddonInstallPlugAndPlayHelper.class, fileName,
					defaultPathStaticFiles);
			String newFilePath = folderMetaInf + File.separator + fileName;
			FolderUtil.createFile(newFilePath, content);
		} catch (IOException e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07751",
					new MGEModelException("Ocorreu um erro ao gerar o arquivo " + fileName));
		}
	}

	/**
	 * Writes META-INF/MANIFEST.MF with a dependencies header that names the main platform
	 * deployment. The folder name is spelled out here rather than taken from EARStructureEnum.
	 */
	private static void generateManifestFile(String earRouter) throws MGEModelException {
		final String manifestFile = "MANIFEST.MF";
		try (OutputStream outputStream = new FileOutputStream(
				earRouter + File.separator + "META-INF" + File.separator + manifestFile)) {
			Manifest manifest = new Manifest();
			Attributes attributes = manifest.getMainAttributes();
			// Manifest.write expects Manifest-Version among the main attributes, so it has to be
			// put before writing.
			attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// putValue with a plain string key creates the attribute name, which appears as
			// 'dependencies' in the written manifest.
			attributes.putValue("dependencies", "deployment.sankhyaw");
			manifest.write(outputStream);
		} catch (IOException e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07752",
					new MGEModelException("Ocorreu um erro ao gerar o arquivo " + manifestFile + ": " + e.getMessage()));
		}
	}

	/**
	 * Builds application.xml in memory as text: the display name, then one module entry per jar in
	 * the EJB folder, per war in the web folder and per jar in the lib folder, in that order, then
	 * an empty library-directory element. Each populate step throws if its folder is missing, so
	 * nothing is written unless all three exist.
	 */
	private static void generateAplicationXmlMetaInf(String idAddon, String earDirectory) throws MGEModelException {
		StringBuilder aplicationXmlString = new StringBuilder(
				("<application>\n<display-name>" + idAddon + "</display-name>\n"));
		populateAplicationXmlMetaInfByEjb(aplicationXmlString, earDirectory);
		populateAplicationXmlMetaInfByWeb(aplicationXmlString, earDirectory);
		populateAplicationXmlMetaInfByLib(aplicationXmlString, earDirectory);
		aplicationXmlString.append("<library-directory/>\n</application>");
		String filePath = earDirectory + File.separator + EARStructureEnum.META_INF.getValue() + File.separator
				+ "application.xml";
		// FileWriter uses the platform default charset and replaces any existing application.xml.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath))) {
			writer.write(aplicationXmlString.toString());
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07753",
					new MGEModelException("Erro ao gerar aplication.xml" + e.getMessage()));
		}
	}

	/**
	 * Appends a java module for each regular .jar file directly inside the EJB folder; for
	 * example, 'foo.jar' becomes '<java>ejb/foo.jar</java>'. Subfolders are not searched, and
	 * listFiles gives no guaranteed order, so module order can vary between systems.
	 */
	private static void populateAplicationXmlMetaInfByEjb(StringBuilder aplicationXmlString, String earRouter) throws MGEModelException {
		File directory = new File(earRouter + File.separator + EARStructureEnum.EJB.getValue());
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					aplicationXmlString.append("<module>\n");
					aplicationXmlString.append("<java>ejb/").append(file.getName()).append("</java>\n");
					aplicationXmlString.append("</module>\n");
				}
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07754",
					new MGEModelException("O diretório Ejb não existe ou não é uma pasta."));
		}
	}

	/**
	 * Same scan for .war files in the web folder. Each one is written as a web module whose
	 * web-uri is 'web/' plus the file name.
	 */
	private static void populateAplicationXmlMetaInfByWeb(StringBuilder aplicationXmlString, String earRouter) throws MGEModelException {
		File directory = new File(earRouter + File.separator + EARStructureEnum.WEB.getValue());
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".war")) {
					aplicationXmlString.append("<module>\n<web>\n");
					aplicationXmlString.append("<web-uri>web/").append(file.getName()).append("</web-uri>\n");
					aplicationXmlString.append("</web>\n</module>\n");
				}
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07755",
					new MGEModelException("O diretório Web não existe ou não é uma pasta."));
		}
	}

	/**
	 * Same scan for .jar files in the lib folder, listed as java modules with the 'lib/' prefix.
	 */
	private static void populateAplicationXmlMetaInfByLib(StringBuilder aplicationXmlString, String earRouter) throws MGEModelException  {
		File directory = new File(earRouter + File.separator + EARStructureEnum.LIB.getValue());
		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".jar")) {
					aplicationXmlString.append("<module>\n");
					aplicationXmlString.append("<java>lib/").append(file.getName()).append("</java>\n");
					aplicationXmlString.append("</module>\n");
				}
			}
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07756",
					new MGEModelException("O diretório Lib não existe ou não é uma pasta."));
		}
	}
}
