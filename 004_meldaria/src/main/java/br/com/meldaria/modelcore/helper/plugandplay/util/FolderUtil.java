/*
 * Filesystem helpers for the add-on install: creating files and folders, reading classpath
 * templates as UTF-8 text, finding the first file of a given type in a folder, copying folder
 * trees and deleting them recursively. getModulesList reads jboss-deployment-structure.xml from
 * the system EAR, given either as an archive or as an exploded folder, and turns each module alias
 * not in MODULOS_FIXOS into a module line for the add-on descriptor. Several methods wrap failures
 * in MGEModelException registered through SKError, with a code for each method.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.jdom.Element;

/**
 * Utilitário para gerenciar o sistema de arquivos.
 *
 */
public class FolderUtil {

    /**
     * Aliases of the base deployments that getModulesList leaves out of its output; this static
     * list is filled once by the block below.
     */
    private static List<String> MODULOS_FIXOS = new ArrayList<String>();

    static {
        MODULOS_FIXOS.add("deployment.sankhyaw");
        MODULOS_FIXOS.add("deployment.mgecontab-model");
        MODULOS_FIXOS.add("deployment.mge-modelcore");
        MODULOS_FIXOS.add("deployment.mge-modulemgr");
        MODULOS_FIXOS.add("deployment.mgewms-model");
        MODULOS_FIXOS.add("deployment.mgepesq-model");
        MODULOS_FIXOS.add("deployment.mgearmazem-model");
        MODULOS_FIXOS.add("deployment.mge-schedule");
        MODULOS_FIXOS.add("deployment.mgecheckout-model");
        MODULOS_FIXOS.add("deployment.mgefgv-model");
        MODULOS_FIXOS.add("deployment.mgecot-model");
        MODULOS_FIXOS.add("deployment.mge-param");
        MODULOS_FIXOS.add("deployment.mgefin-model");
        MODULOS_FIXOS.add("deployment.mgeserv-model");
        MODULOS_FIXOS.add("deployment.mgeinv-model");
        MODULOS_FIXOS.add("deployment.mge-table");
        MODULOS_FIXOS.add("deployment.mgeimobilizado-model");
        MODULOS_FIXOS.add("deployment.mgegi-model");
        MODULOS_FIXOS.add("deployment.mgecom-model");
        MODULOS_FIXOS.add("deployment.mgeworkflow-model");
        MODULOS_FIXOS.add("deployment.mgeliv-model");
        MODULOS_FIXOS.add("deployment.mgeprod-model");
        MODULOS_FIXOS.add("deployment.mgepes-model");
        MODULOS_FIXOS.add("deployment.mgectbz-model");

    }

    /**
     * Children are removed before the parent because File.delete only deletes empty directories.
     * Every delete result is ignored, so anything that cannot be removed is left silently, and a
     * null from listFiles is skipped.
     */
    public static void delete(final File file) {
        if (file.isDirectory()) {
            final File[] files = file.listFiles();
            if (files != null) {
                for (final File subFile : files) {
                    delete(subFile);
                }
            }
        }
        file.delete();
    }

    /**
     * Cria um arquivo no sistema de arquivos com o conteúdo fornecido.
     * 
     * @param filePath   Caminho completo para o arquivo.
     * @param content    Conteúdo a ser escrito no arquivo.
     * @throws IOException Se ocorrer algum erro durante a criação do arquivo.
     */
    public static void createFile(String filePath, String content) throws IOException {
        Path path = Paths.get(filePath);
        // Creates any missing parent folders first, so callers can write into META-INF before it
        // exists.
        Files.createDirectories(path.getParent());
        // getBytes uses the platform default charset. Files.write with no options creates the file
        // or truncates an existing one.
        Files.write(path, content.getBytes());
    }

    /**
     * Cria um diretório no sistema de arquivos.
     * 
     * @param path Caminho completo para o diretório a ser criado.
     * @throws MGEModelException Caso ocorra um erro ao criar o diretório.
     */
    public static void createDirectoryRandom(String path) throws MGEModelException {
        // Creates exactly the given path plus any missing parents; an existing directory is not an
        // error.
        Path folderPath = Paths.get(path);
        try {
            Files.createDirectories(folderPath);
        } catch (IOException e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07701",
                    new MGEModelException("Não foi possível criar o diretório " + path, e));
        }
    }

    /**
     * Cria um diretório temporário e retorna o caminho como uma String.
     * 
     * @return Caminho do diretório temporário criado.
     * @throws MGEModelException Caso ocorra um erro ao criar o diretório temporário.
     */
    public static String createTempDirectory(String extName) throws MGEModelException {
        try {
            // extName is only the prefix. Files.createTempDirectory adds a generated suffix under
            // the default temp directory, so each call returns a different path.
            Path tempDirectory = Files.createTempDirectory(extName);
            return tempDirectory.toString();
        } catch (IOException e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07702",
                    new MGEModelException("Não foi possível criar o diretório de arquivos temporários", e));
        }
    }

    public static String getStaticFile(Class<?> clazz, String fileName, String defaultPathStaticFiles)
            throws MGEModelException {
        // The resource path is plain concatenation, so defaultPathStaticFiles must end with '/':
        // '/templates/' plus 'jboss-app.xml' gives '/templates/jboss-app.xml'. A leading '/' makes
        // the path absolute; otherwise Class.getResourceAsStream resolves it relative to clazz's
        // package.
        try (InputStream inputStream = clazz.getResourceAsStream(defaultPathStaticFiles.concat(fileName))) {
            if (inputStream == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07704",
                        new MGEModelException("Arquivo não encontrado: " + fileName));
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            // Bytes are decoded only after the full read, so multi-byte UTF-8 characters split
            // across 1024-byte chunks stay intact.
            return result.toString(StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            // Catches everything, so the CORE_E07704 not-found error above is registered again as
            // CORE_E07703 with only the file name.
            throw SKError.registry(TSLevel.ERROR, "CORE_E07703",
                    new MGEModelException("Ocorreu um erro na busca do arquivo: " + fileName));
        }
    }

    /**
     * Returns one line per module-alias element found anywhere in the document whose name is not
     * in the fixed list. For example, alias 'deployment.x' yields a tab-indented module element
     * with export TRUE, optional true and services import. The result is empty when every alias is
     * fixed.
     */
    public static String getModulesList(File systemEar) throws Exception {

        InputStream fileSkw = getFileFromMeldariaW("jboss-deployment-structure.xml", systemEar);
        if (fileSkw == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07705",
                    new MGEModelException("Arquivo 'jboss-deployment-structure.xml' não encontrado."));
        }

        Element element = XmlUtil.getElementFromInput(fileSkw);

        Collection<Element> modules = XMLUtils.SimpleXPath.selectNodes(element, "//module-alias");

        StringBuilder modulesStr = new StringBuilder();

        for (Element ele : modules) {
            // Matching is exact string equality against the fixed list.
            if (!MODULOS_FIXOS.contains(ele.getAttribute("name").getValue())) {
                modulesStr.append("\t\t\t<module export=\"TRUE\" name=\"").append(ele.getAttribute("name").getValue())
                        .append("\" optional=\"true\" services=\"import\"/>\n");
            }
        }
        return modulesStr.toString();
    }

    /**
     * A regular file is opened as a zip archive and the entry is read from its META-INF. Anything
     * else is treated as an exploded EAR folder, and the file is read from its META-INF subfolder.
     */
    private static InputStream getFileFromMeldariaW(String file, File systemEar) throws Exception {
        Path skwFolderPath = systemEar.toPath();
        if (systemEar.isFile()) {
            try {
                ZipFile zipFile = new ZipFile(skwFolderPath.toFile());
                ZipEntry zipEntry = zipFile.getEntry("META-INF/" + file);
                return zipFile.getInputStream(zipEntry);
            } catch (IOException e) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E07706",
                        new MGEModelException("Erro ao recuperar " + file + " ara o .ear: " + e.getMessage()));
            }
        }
        File jboss = new File(systemEar, "META-INF/" + file);
        return Files.newInputStream(jboss.toPath());
    }

    /**
     * Returns the name of the first entry in pathExt/folder that ends in '.' plus typeFile ('jar'
     * matches 'addon.jar'), or null when the folder is missing or nothing matches. Directories are
     * not excluded, and listFiles order is unspecified, so with several matches the chosen name
     * can vary.
     */
    public static String getFileNameInTempFile(final String typeFile, final String pathExt, final String folder)
            throws MGEModelException {
        final File file = new File(pathExt + File.separator + folder);
        String name = null;
        if (file.exists() && file.isDirectory()) {
            for (final File f : file.listFiles()) {
                if (f.getName().endsWith("." + typeFile)) {
                    name = f.getName();
                    break;
                }
            }
        }
        return name;
    }

    /**
     * The destination comes first and the source second, the reverse of the File overload this
     * delegates to. An MGEModelException from that overload is wrapped again as CORE_E07707.
     */
    public static void transferFiles(String directoryDest, String folder) throws MGEModelException {
        try {
            File destinationDir = new File(directoryDest);
            File sourceDir = new File(folder);
            FolderUtil.transferFiles(sourceDir, destinationDir);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07707",
                    new MGEModelException("Erro de transferência na pasta " + folder, e));
        }
    }

    /**
     * Copies the whole source tree with commons-io FileUtils.copyDirectory, creating the
     * destination if needed and merging into any existing content.
     */
    public static void transferFiles(final File sourceDir, final File destinationDir) throws MGEModelException {
        try {
            if (!sourceDir.exists()) {
                // A missing source is not an error; nothing is copied.
                return;
            }
            //copia da pasta origem para pasta destino
            FileUtils.copyDirectory(sourceDir, destinationDir);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07708",
                    new MGEModelException("Erro de transferência na pasta " + sourceDir.getName(), e));

        }
    }
}
