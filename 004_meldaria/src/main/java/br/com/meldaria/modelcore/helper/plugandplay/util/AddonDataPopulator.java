package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.helper.plugandplay.enumerate.EARStructureEnum;
import br.com.meldaria.modelcore.helper.plugandplay.enumerate.WARStructureEnum;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.jdom.Element;

/**
 * Classe utilitário responsável por popular a estrutura do ear.
 */
public class AddonDataPopulator {  
	 
	private static final String CHAVE = "<LICENSE_CHECKSUM_KEY>";
	
	
	private AddonDataPopulator() {
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07878", new IllegalStateException("Utility class"));		
	}
	
	/**
	 * Energiza as dados do ear com a estrutura do ear e do war.
	 *
	 * @param earDirectory Caminho do ear
	 * @param extPath      Caminho da extensão.
	 */
	public static String populateEarStructure(String earDirectory, String extPath,String idAplicacao,String idPacote,File systemEar)
			throws MGEModelException {
		String earDirectoryLib = earDirectory + File.separator + EARStructureEnum.LIB.getValue();
		String earDirectoryEjb = earDirectory + File.separator + EARStructureEnum.EJB.getValue();
		String earDirectoryWeb = earDirectory + File.separator + EARStructureEnum.WEB.getValue();

		try {
			transferFileFromExtToEar(earDirectoryLib, earDirectoryEjb, earDirectoryWeb, extPath);
			String tempDirectory = FolderUtil.createTempDirectory("war");
			String idAddon = configWarFileInEar(tempDirectory, extPath, earDirectory,idAplicacao,idPacote);
			addSanmoduleLibToEar(earDirectoryLib, systemEar);
			renameMetaInfJar(earDirectoryEjb, extPath, idAddon);
			return idAddon;
		} catch (MGEModelException e) {
			throw e;
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07733", new MGEModelException("Erro ao popular ear.", e));
		}

	}

	/**
	 * Transfere os arquivos da extensão para a estrutura do ear.
	 * 
	 * @param earDirectoryLib diretório das libs do ear.
	 * @param earDirectoryEjb diretório do ejb no ear.
	 * @param earDirectoryWeb diretório do web no ear.
	 * @param extPath         diretório da extensão.
	 */
	private static void transferFileFromExtToEar(String earDirectoryLib, String earDirectoryEjb, String earDirectoryWeb,
			String extPath) throws MGEModelException {
		String dirExt = extPath + File.separator;
		FolderUtil.transferFiles(earDirectoryLib, dirExt + EARStructureEnum.LIB.getValue());
		FolderUtil.transferFiles(earDirectoryEjb, dirExt + EARStructureEnum.EJB.getValue());
		FolderUtil.transferFiles(earDirectoryWeb, dirExt + EARStructureEnum.WEB.getValue());
	}

	/**
	 * Processa o arquivo .war que está contido dentro do .ear, porque necessitamos alterar algumas propriedades no mesmo.
	 *  
	 * @param tempWarFolder pasta temporária onde estará os arquivos necessários para subscrever o war dentro do ear
	 * 
	 * @param extPath diretório da extensão
	 *  
	 * @param earPath path do ear.
	 */
	private static String configWarFileInEar(String tempWarFolder, String extPath, String earPath,String idAplicacao,String idPacote)
			throws IOException, MGEModelException {
		try {
			String earWarDir = earPath + File.separator + EARStructureEnum.WEB.getValue();
			// Passing true returns just the file name. The same name is used for the war in the
			// ear and for its extracted folder under tempWarFolder.
			String warName = findWarFilePathInEar(earPath, true);
			String earWebWarDir = earWarDir + File.separator + warName;
			String webInfoDir = tempWarFolder + File.separator + warName + File.separator
					+ WARStructureEnum.WEB_INF.getValue();
			
			// The dictionary and scripts are copied into the temp WEB-INF before the war is
			// extracted into the same folder.
			populateScriptsAndDataDic(extPath, webInfoDir);  // Transferimos o dicionário de dados e os scripts para a pasta.
			ZipUtil.extractWarFile(earWebWarDir,tempWarFolder);  // Extraimos um war existente dentro do ear para dentro da pasta temporária
			// The id attribute of web-app is the prefix for the copied extension.xml and for the
			// renamed EJB META-INF entries.
			String ctxFilter = XmlUtil.getAtrributeXpath(XmlUtil.getElementFromInput(Files.newInputStream(new File(webInfoDir, "web.xml").toPath())),"web-app", "id");
			String routerPkg=tempWarFolder + File.separator + warName;
			
			copyExtensionXmlToMetaInfWar(routerPkg,extPath,ctxFilter,idPacote,idAplicacao );
			
			
			// web.xml must be updated before hashing, so the webHash covers the added filter,
			// listeners and params.
			updateWebXml(webInfoDir);  // adicionamos alguns parâmetros no web.xml
			
			Map<String, String>  hashes = generateHashes(webInfoDir); // Criaremos os hashes para validar esse addon.  
			// license.properties has to be written inside the temp war folder before zipping, or
			// it is left out of the war.
			generateLicensePropertiesMetaInf(hashes, routerPkg); // Criamos o arquivo license.properties e colocamos os hashes. 
			
			// The war in the ear is deleted and then rebuilt from the temp folder under the same
			// name.
			FolderUtil.delete(new File(Paths.get(earPath, EARStructureEnum.WEB.getValue(), warName).toString()));
			FileUtil.zipDirectory(new File(Paths.get(tempWarFolder, warName).toString()),
					Paths.get(earWarDir, warName).toString(), false);
			FolderUtil.delete(new File(tempWarFolder));
		 
			
			return ctxFilter;
		} catch (MGEModelException e) {
			throw e;
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07734", new MGEModelException("Erro ao criar .war no ear.", e));
		}
	}  
	
	
	private static void populateScriptsAndDataDic(String extPath,String earWarDataDir) throws  MGEModelException {
		try { 		
			String dirDataDictExt = extPath + File.separator + WARStructureEnum.DATA_DICTIONARY.getValue();
			String dirEarWarDataDict = earWarDataDir + File.separator + WARStructureEnum.DICTIONARY.getValue();
			FolderUtil.transferFiles(dirEarWarDataDict, dirDataDictExt);
			
			String dirExtScript = extPath + File.separator + WARStructureEnum.DB_SCRIPTS.getValue();
			String dirEarWarScript = earWarDataDir + File.separator + WARStructureEnum.SCRIPT.getValue();
			FolderUtil.transferFiles(dirEarWarScript, dirExtScript);
		} catch (Exception e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07735", new MGEModelException("Erro ao popular scripts do Addon", e));
		}
	}
	
	/**
	 * creationRoute is the extracted war folder and extXml is the extension folder. The output is
	 * META-INF/<id>-extension.xml. A missing extension.xml fails with CORE_E07736 instead of being
	 * skipped.
	 */
	private static void copyExtensionXmlToMetaInfWar(String creationRoute, String extXml, String id,String pacoteId,String idAplicacao) throws Exception {
		Path extensionXmlFile = Paths.get(extXml, "extension.xml");
		String destinationFile = creationRoute + File.separator + EARStructureEnum.META_INF.getValue() + File.separator + id + "-extension.xml";
	    if (Files.exists(extensionXmlFile)) {
	        try {
	        	InputStream extXmlIn = null;
	        	try {
		            extXmlIn = Files.newInputStream(extensionXmlFile);			        				
		            Element extElem =XmlUtil.addPropertiesExtensionXml(extXmlIn,pacoteId,idAplicacao);
		            XmlUtil.writeExtensionXml(Paths.get(destinationFile), extElem);
	        	} finally {
	        		// Runs even when parsing or writing fails, so the input stream is closed on
	        		// every path.
	        		EnvironmentUtil.close(extXmlIn);
	        	}
	        } catch (IOException | ParserConfigurationException | TransformerException e) {
	            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07737", new MGEModelException("Erro ao copiar o arquivo extension.xml", e));			          		    				
	        }
	    } else {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07736", new MGEModelException("O arquivo extension.xml não existe."));			    				
	    }
	}
	
	/**
	 * renomeia os arquivos do META-INF dentro do jar do ejb, prefixando-os com o id.
	 * @param jarPath diretório onde está o jar.
	 * @param extPath diretório da extensão.
	 * @param id      prefixo dos arquivos renomeados.
	 */
	private static void renameMetaInfJar(String jarPath, String extPath, String id)
			throws MGEModelException, IOException {

        // The jar name comes from the extension's EJB folder, but the jar is opened in the ear's
        // EJB folder where transferFileFromExtToEar copied it.
        String jarName =
        		FolderUtil.getFileNameInTempFile("jar", extPath, EARStructureEnum.EJB.getValue());
		
		
        if(jarName==null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07738", new MGEModelException("Nomes de arquivo não puderam ser obtidos corretamente."));			    
        }     

		// These keep their names. Every other file under META-INF gets the id prefix, so with id
		// "abc", META-INF/persistence.xml becomes META-INF/abc-persistence.xml and
		// META-INF/sub/a.xml becomes META-INF/abc-sub/a.xml.
		Set<String> unchangedFiles = new HashSet<>(Arrays.asList("MANIFEST.MF", "jboss.xml", "ejb-jar.xml"));  // Lista de arquivos que não devem ser alterados

		File jarFile = new File(jarPath, jarName);
		File tempFile = null;
		try {
			File tempDir = new File(System.getProperty("java.io.tmpdir")); // obtém o diretório temporário do sistema
			tempFile = File.createTempFile("temp", ".jar", tempDir); // cria o arquivo temporário dentro do diretório temporário
		} catch (IOException io) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07739", new MGEModelException("Erro ao criar pasta temp"));			    
						
		}

		// A new jar is written to a temp file because the open JarFile is still being read.
		try (JarFile jar = new JarFile(jarFile.getPath()); JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempFile))) {
		    Enumeration<JarEntry> entries = jar.entries();

		    while (entries.hasMoreElements()) {
		        JarEntry entry = entries.nextElement();
		        String entryName = entry.getName();

		        // Directory entries and everything outside META-INF are copied under their
		        // original names.
		        if (entryName.startsWith("META-INF/") && !entry.isDirectory()) {
		            String fileName = entryName.substring("META-INF/".length());

		            if (unchangedFiles.contains(fileName)) {
		                // Arquivo que não deve ser alterado, copia sem alteração
		                jos.putNextEntry(new JarEntry(entryName));
		            } else {
		                // Altera o nome do arquivo dentro do Jar
		                String newEntryName = "META-INF/" + id.concat("-") + fileName;
		                jos.putNextEntry(new JarEntry(newEntryName));
		            }
		        } else {
		            jos.putNextEntry(new JarEntry(entryName));
		        }

		        try (InputStream is = jar.getInputStream(entry)) {
		            byte[] buffer = new byte[1024];
		            int bytesRead;
		            while ((bytesRead = is.read(buffer)) != -1) {
		                jos.write(buffer, 0, bytesRead);
		            }
		        }
		        jos.closeEntry();
		    }
		} catch (Exception e) {
			  throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07740", new MGEModelException("Erro no processo de renomear arquivos do jar"));			    			
		}

		// Reached only after the temp jar was fully written, because any failure above throws, so
		// the original jar is deleted only after a complete copy exists.
		Files.delete(jarFile.toPath()); // Substitui o arquivo Jar original pelo arquivo temporário criado em uma pasta temp local .
		tempFile.renameTo(jarFile);
	}

	/**
	 * formata o web.xml da extensão colocado no war que está dentro o ear
	 * @param webInfPath caminho da pasta webinf
	 *
	 */
	private static void updateWebXml(String webInfPath) throws MGEModelException {
		if (webInfPath == null) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07741", new MGEModelException("Não foi possivel encontrar o diretório do WAR dentro do .EAR "));
			   
		}
		String caminhoPadrao = "web.xml";
		try {
			File webXml = new File(webInfPath, caminhoPadrao);

			String conteudoXMLOriginal = FileUtil.readFile(webXml);
			String informacoesAdicionais = getInformacoesAdicionais();

			// Inserir as informações adicionais antes da tag de fechamento no conteúdo do XML
			int posicaoInsercao = conteudoXMLOriginal.indexOf("</web-app>");
			String novoConteudoXML = conteudoXMLOriginal.substring(0, posicaoInsercao) + informacoesAdicionais
					+ conteudoXMLOriginal.substring(posicaoInsercao);


			try (FileWriter fileWriter = new FileWriter(webXml)) {
				fileWriter.write(novoConteudoXML);
			}
		} catch (IOException e) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07742", new MGEModelException("Não foi possivel manipular o arquivo web.xml dentro da pasta web do .ear"));			
			    
		}


	}

	/**
	 * Insere filtros HTTP e ativa boot
	 * @return  String com os dados.
	 */
	private static String getInformacoesAdicionais() {
		String sb = " \t<filter>\r\n" + "\t\t<filter-name>addonfilter</filter-name>\r\n"
				+ "\t\t<filter-class>br.com.meldaria.modelcore.helper.plugandplay.filter.HttpAddonServletFilter</filter-class>\r\n"
				+ "\t</filter>\r\n" + "\r\n" + "\t<filter-mapping>\r\n" + "\t\t<filter-name>addonfilter</filter-name>\r\n"
				+ "\t\t<url-pattern>/*</url-pattern>\r\n" + "\t</filter-mapping>\r\n" + "\n"
				+ "\t<listener>\n" + "\t\t<listener-class>org.tinyejb.web.TinyEJBModuleLoader</listener-class>\n"
				+ "\t</listener>\n" + "\n" + "\t<listener>\n"
				+ "\t\t<listener-class>br.com.meldaria.module.AddonModuleServletContextListener</listener-class>\n"
				+ "\t</listener>\n" + "\n" + "\t<context-param>\n" + "\t\t<param-name>context-scan</param-name>\n"
				+ "\t\t<param-value>true</param-value>\n" + "\t</context-param>\n" + "\n"
				+ "\t<context-param>\n" + "\t\t<param-name>defaultModuleCallback</param-name>\n"
				+ "\t\t<param-value>br.com.meldaria.dwf.controller.servlet.module.AddonBootModuleCallbackImpl</param-value>\n"
				+ "\t</context-param>\n";
		return sb;
	}
	
	/**
	 * Gera os hashes do addon, para posteriormente ele ser subscrito por esse hash.
	 * @return  retorna um map contendo o chave : webHash.
	 * @param webInfoDir web-inf do war contido no ear.
	 */
	private static Map<String, String> generateHashes(String webInfoDir) throws Exception {
		// The web.xml checksum depends on the partner code from SAS and on this key, so a change
		// to either produces a different webHash.
		String chave = CHAVE;
		String codParc = MeldariaStoreHelper.getCodParcFromSas();

		Path webXmlFolder = Paths.get(webInfoDir, "web.xml");
		String webHash = FileUtil.getFileChecksum(Files.newBufferedReader(webXmlFolder), codParc, chave);
		Map<String,String> hashes = new HashMap<>();
		hashes.put("webHash", webHash);
		
		return hashes;

	}
	
	private static void generateLicensePropertiesMetaInf(Map<String, String> hashs,String filePath) throws MGEModelException {
		// A null map writes no license.properties at all.
		if(hashs!=null) {
			String pkgProperties = "license.properties";
			Properties properties = new Properties();
			for (Map.Entry<String, String> hash : hashs.entrySet()) {
				properties.setProperty(hash.getKey(), hash.getValue());
			}
			// The file goes into META-INF of the extracted war, and each map entry becomes one
			// property.
			Path path = Paths.get(filePath, WARStructureEnum.META_INF.getValue(), pkgProperties);
			
			
			try(FileOutputStream fileOutputStream = new FileOutputStream(path.toString())){
				properties.store(fileOutputStream, pkgProperties);
			} catch (IOException e) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07743", new MGEModelException("Erro ao criar license.properties."));					    
			}
			
		}
	}

	/**
	 * Procura dentro do ear não desempacotado um war.
	 *
	 * @param routerEar diretório do ear.
	 * @param returnOnlyWarName se verdadeiro, retorna apenas o nome do war.
	 * @return retorna o path do war ou null caso contrário.
	 * @throws IOException em caso de erro.
	 */
	public static String findWarFilePathInEar(String routerEar, boolean returnOnlyWarName) throws IOException, MGEModelException {
		// Only the web folder itself is searched, one level deep.
		Path earPath = Paths.get(routerEar, EARStructureEnum.WEB.getValue());
		Optional<Path> warFile;
		try (Stream<Path> stream = Files.find(earPath, 1, (path, attr) -> path.toString().endsWith(".war"))) {
			warFile = stream.findFirst();
		}
		// In name-only mode, only regular files ending in .war count. If none is found, the full
		// path from the search above is returned instead.
		if (returnOnlyWarName) {
			File[] files = earPath.toFile().listFiles();
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(".war") ) {
					return file.getName();
				}
			}
		}
		return warFile != null && warFile.isPresent() ? warFile.get().toString() : null;
	}

	/**
	 * systemEar may be a packed archive or an exploded folder. In both cases the first match
	 * containing "sanmodule" is copied as sanmodule.jar. When nothing matches, nothing is copied
	 * and no error is raised.
	 */
	private static void addSanmoduleLibToEar(String folder, File systemEar) throws MGEModelException, IOException {
		Path sanModuleDestination = Paths.get(folder, "sanmodule.jar");
		if (systemEar.isFile()) {
			try (ZipInputStream zipInputStream = new ZipInputStream(Files.newInputStream(systemEar.toPath()))) {
				ZipEntry entry;
				while ((entry = zipInputStream.getNextEntry()) != null) {
					String entryName = entry.getName();
					// Matches anywhere in the entry path, for example lib/sanmodule-core.jar.
					if (entryName.contains("sanmodule")) {
						copySanModule(sanModuleDestination, zipInputStream);
						break;
					}
				}
			} catch (IOException e) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E07744", new MGEModelException("Erro ao recuperar e transferir a lib sanmodule para o .ear: " + e.getMessage()));			    
						
			}
		} else {
			File libFolder = new File(systemEar, "lib");
			File[] sanmodules = libFolder.listFiles((name) -> name.isFile() && name.getName().contains("sanmodule"));
			if (sanmodules != null && sanmodules.length > 0) {
				Path renamedModuleFile = sanModuleDestination;
				FileUtil.copy(sanmodules[0], renamedModuleFile.toFile());
			}
		}
	}

	/**
	 * Reads only the current zip entry, since read stops at the entry's end. The caller owns and
	 * closes the zip stream.
	 */
	private static void copySanModule(Path sanModuleDestination, ZipInputStream zipInputStream) throws IOException {
		Path renamedModuleFile = sanModuleDestination;
		try (FileOutputStream fileOutputStream = new FileOutputStream(renamedModuleFile.toFile())) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = zipInputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, length);
			}
		}
	}


}
