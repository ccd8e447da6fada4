/*
 * Builds JDOM "arquivo" elements that describe repository files. There are two modes. In list mode
 * the constructor's path names one folder, and its files are returned. In find mode the same
 * string is search text, matched against file names anywhere below the top-level folders of the
 * repository base folder. While building the list, the instance adds to its file count, total size
 * and subfolder count. The getters report those totals after getElmentFileList runs, and calling
 * it again keeps adding to them.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.comparator.NameFileComparator;
import org.jdom.Element;

public class RepositorioArquivosList {

    /**
     * Last-modified times are shown as day/month/year with a 24-hour clock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Keys are lowercase extensions, matching the lowercasing in tipoArquivo.
     */
    private static final HashMap<String, String> tipos = new HashMap<String, String>();

    static {
        tipos.put("txt",  "Documento Texto");
        tipos.put("pdf",  "Documento PDF");
        tipos.put("doc",  "Documento do Word");
        tipos.put("jpg",  "Imagem JPG");
        tipos.put("png",  "Imagem PNG");
        tipos.put("gif",  "Imagem GIF");
        tipos.put("bmp",  "Imagem BMP");
        tipos.put("jpeg", "Imagem JPEG");
        tipos.put("exe",  "Executável");
        tipos.put("zip",  "Arquivo ZIP");
        tipos.put("rar",  "Arquivo RAR");
        tipos.put("mp3",  "Áudio MP3");
        tipos.put("mpg",  "Vídeo MPEG");
        tipos.put("mpeg", "Vídeo MPEG");
        tipos.put("avi",  "Vídeo AVI");
        tipos.put("xml",  "Documento XML");
    }

    /**
     * In list mode this is a folder path, also used as the prefix of each element's path. In find
     * mode it is the substring searched for in file names.
     */
    private String criterio;
    private boolean isFind;
    /**
     * Sum of the byte lengths of the files returned so far.
     */
    private int tamTotal;
    private int qtdArquivos;
    private int numSubPastas;

    public RepositorioArquivosList(String path, boolean find) {
        this.criterio = path;
        this.isFind = find;
        this.qtdArquivos = 0;
        this.numSubPastas = 0;
        this.tamTotal = 0;
    }

    public int getTamTotal() {
        return this.tamTotal;
    }

    public int getQtdArquivos() {
        return this.qtdArquivos;
    }

    public int getNumSubPastas() {
        return this.numSubPastas;
    }

    public Collection<Element> getElmentFileList() throws Exception {
        Collection<Element> elemFileList = new ArrayList<Element>();

        FileFilter fileFilter;
        File[] listFiles;

        // The filter keeps only directories, so files lying directly in the base folder are never
        // returned in find mode, and the isFile branch below runs only in list mode.
        if (isFind) {
            fileFilter = new FileFilter() {
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            };
            listFiles = SWRepositoryUtils.getBaseFolder().listFiles(fileFilter);
        } else {
            // Fazendo list()
            listFiles = SWRepositoryUtils.getFile(criterio).listFiles();
        }

        // listFiles returns null when the target is not a directory or cannot be read, and the
        // result is then an empty collection.
        if (listFiles != null) {
            // Classifica os arquivos pelo nome, sem diferenciar maiúsculas.
            Arrays.sort(listFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
            for (File file : listFiles) {
                if (file.isFile()) {
                    qtdArquivos++;
                    tamTotal += file.length();
                    // The path is the raw concatenation criterio + name, so criterio needs a
                    // trailing "/": "/docs/" plus "a.txt" gives "/docs/a.txt".
                    elemFileList.add(getFileElem(file, criterio));
                } else {
                    // Se o objeto for uma pasta, e for um find,
                    // busca recursivamente dentro dela.
                    numSubPastas++;
                    // In list mode subfolders are counted but not entered. In find mode each
                    // top-level folder is searched with paths rooted at "/".
                    if (isFind) {
                        elemFileList.addAll(recursiveFind("/", file));
                    }
                }
            }
        }
        return elemFileList;
    }

    private Element getFileElem(File file, String path) {
        Element arquivoElem = new Element("arquivo");
        arquivoElem.setAttribute("nome", file.getName());
        arquivoElem.setAttribute("tipo", tipoArquivo(file.getName()));
        arquivoElem.setAttribute("path", path + file.getName());
        // Integer division rounds down: 2500 bytes shows "2 KB", and anything under 1024 bytes
        // shows "0 KB".
        arquivoElem.setAttribute("tamanho", Long.toString(file.length() / 1024) + " KB");
        arquivoElem.setAttribute("ultimaModificacao", DATE_FORMAT.format(new Date(file.lastModified())));

        return arquivoElem;
    }

    private String tipoArquivo(String name) {
        // Only the text after the last dot counts: "a.tar.gz" yields "gz", and "nota." yields an
        // empty extension, giving "Tipo desconhecido".
        int extIndex = name.lastIndexOf('.');
        if (extIndex > -1) {
            String ext = name.substring(extIndex + 1).toLowerCase();
            String tipo = tipos.get(ext);
            if (tipo != null) {
                return tipo;
            }
        }
        return "Tipo desconhecido";
    }

    private Collection<Element> recursiveFind(String basePath, File dir) {
        Collection<Element> arquivos = new ArrayList<Element>();
        File[] childFiles = dir.listFiles();
        if (childFiles == null) {
            return arquivos;
        }

        Arrays.sort(childFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        for (File file : childFiles) {
            // The path grows by one folder per level. Folder "fotos" under the base gives
            // "/fotos/", and its child "viagem" gives "/fotos/viagem/".
            String currentPath = basePath + dir.getName() + "/";
            if (file.isDirectory()) {
                // Every nested folder is counted, whether or not it holds a match.
                numSubPastas++;
                arquivos.addAll(recursiveFind(currentPath, file));
            } else {
                // Only the file name is compared, as a case-insensitive substring, so "NOTA"
                // matches "nota_01.pdf". An empty criterio matches every file.
                if (file.getName().toUpperCase().contains(criterio.toUpperCase())) {
                    qtdArquivos++;
                    tamTotal += file.length();
                    arquivos.add(getFileElem(file, currentPath));
                }
            }
        }
        return arquivos;
    }
}
