/*
 * Lists files of a repository folder as JDOM "arquivo" elements, either the contents of one folder
 * or a name search through the subfolders of the base folder. Files, bytes and subfolders are
 * counted along the way. The constructor only stores the criterion and mode, and getElmentFileList
 * does the work and updates the counters. The getters therefore mean something only after that
 * call, and a second call adds to the same totals. getFileElem builds each element, and
 * tipoArquivo turns the extension into a label.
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
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Keys are lowercase extensions without the dot, matching what tipoArquivo looks up.
	 */
	private static final HashMap<String, String> tipos = new HashMap<>();  
	
	/**
	 * Holds a folder path in listing mode and the text searched for in file names in find mode.
	 */
	private String criterio;
	private boolean isFind;
	private int tamTotal;
	private int qtdArquivos;
	private int numSubPastas;

	static {
		tipos.put("txt", "Documento Texto");
		tipos.put("pdf", "Documento PDF");
		tipos.put("ppt", "Apresentação PPT");
		tipos.put("pptx", "Apresentação PPTX");
		tipos.put("doc", "Documento do Word");
		tipos.put("docx", "Documento do Word");
		tipos.put("xls", "Planilha XLS");
		tipos.put("xlsm", "Planilha XLSM");
		tipos.put("csv", "Planilha CSV");
		tipos.put("jpg", "Imagem JPG");
		tipos.put("png", "Imagem PNG");
		tipos.put("gif", "Imagem GIF");
		tipos.put("bmp", "Imagem BMP");
		tipos.put("jpeg", "Imagem JPEG");
		tipos.put("mp3", "Áudio MP3");
		tipos.put("mpg", "Vídeo MPEG");
		tipos.put("mp4", "Vídeo MP4");
		tipos.put("mpeg", "Vídeo MPEG");
		tipos.put("avi", "Vídeo AVI");
		tipos.put("xml", "Documento XML");
		tipos.put("html", "Documento HTML");
		tipos.put("exe", "Arquivo Executável");
		tipos.put("tmp", "Arquivo Temporário");
		tipos.put("zip", "Arquivo Compactado ZIP");
		tipos.put("rar", "Arquivo Compactado RAR");
		tipos.put("7z", "Arquivo Compactado 7Z");
		tipos.put("bin", "Arquivo Compactado Binário");
		tipos.put("jar", "Arquivo Java Executavel");
		tipos.put("log", "Arquivo de LOG");
	}
	
	public RepositorioArquivosList(String path, boolean find) {
		this.criterio = path;
		this.isFind = find;
		this.qtdArquivos = 0;
		this.numSubPastas = 0;
		this.tamTotal = 0;
	}
	
	public int getTamTotal() {
		return tamTotal;
	}
	
	public int getQtdArquivos() {
		return qtdArquivos;
	}
	
	public int getNumSubPastas() {
		return numSubPastas;
	}

	/**
	 * In find mode, only directories directly under the base folder are listed, and each
	 * authorized one is searched recursively; files lying at the base itself are filtered out. In
	 * listing mode, the folder named by criterio is read, authorized files are added, and
	 * subfolders are counted but not entered. listFiles yields null when the target is not a
	 * readable directory, which leaves the result empty.
	 */
	public Collection<Element> getElmentFileList() throws Exception {
		Collection<Element> elemFileList = new ArrayList<Element>();
		File[] listFiles;

		if (isFind) {
			listFiles = SWRepositoryUtils.getBaseFolder().listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}				
			});
		} else {
			listFiles = SWRepositoryUtils.getFile(this.criterio).listFiles();
		}
		
		if (listFiles != null) {
			Arrays.sort(listFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
			
			for (File file : listFiles) {
				if (RepositorioArquivosAuthorization.checkAuthorizationNoError(file.getPath())) {
					if (file.isFile()) {
						qtdArquivos += 1;
						tamTotal += file.length();
	
						// The element path is criterio plus the name, so criterio must end with a
						// separator: "/docs/" and "a.txt" give "/docs/a.txt".
						elemFileList.add(getFileElem(file, criterio));
					} else {
						numSubPastas += 1;
						if (isFind) {
							// Starting from "/" makes element paths relative to the base: a match
							// x.pdf inside the top folder Notas gets "/Notas/x.pdf".
							elemFileList.addAll(recursiveFind("/", file));
						}
					}
				}
			}
		}

		return elemFileList;
	}

	private Element getFileElem(File file, final String path) {
		Element arquivoElem = new Element("arquivo");
		arquivoElem.setAttribute("nome", file.getName());
		arquivoElem.setAttribute("tipo", tipoArquivo(file.getName()));
		arquivoElem.setAttribute("path", path + file.getName());
		// Integer division, so anything under 1024 bytes shows as "0 KB".
		arquivoElem.setAttribute("tamanho", Long.toString(file.length() / 1024) + " KB");
		arquivoElem.setAttribute("ultimaModificacao", DATE_FORMAT.format(new Date(file.lastModified())));
		return arquivoElem;
	}

	/**
	 * Takes the text after the last dot: "relatorio.final.PDF" gives "pdf" and so "Documento PDF",
	 * an unknown "abc" gives "Arquivo ABC", and a name with no dot gives "Tipo desconhecido".
	 */
	private String tipoArquivo(String name) {
		String tipo;
		int extIndex = name.lastIndexOf('.');
		if (extIndex > -1) {
			String ext = name.substring(extIndex + 1).toLowerCase();
			tipo = tipos.get(ext);
			if (tipo != null) {
				return tipo;
			} else {
				return "Arquivo " + ext.toUpperCase();
			}		
		} else {
			return "Tipo desconhecido";
		}	
	}
	
	private Collection<Element> recursiveFind(String basePath, File dir) {
		Collection<Element> arquivos = new ArrayList<Element>();

		File[] childFiles = dir.listFiles();
		if (childFiles == null) {
			return arquivos;
		}
		Arrays.sort(childFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);

		for (File file : childFiles) {
			// Each nested level appends the directory name, so "/Notas/" passed into subfolder Sub
			// becomes "/Notas/Sub/".
			final String currentPath = basePath + dir.getName() + "/";

			if (file.isDirectory()) {
				this.numSubPastas += 1;
				arquivos.addAll(recursiveFind(currentPath, file));
			} else if (file.getName().toUpperCase().contains(criterio.toUpperCase())){
				qtdArquivos += 1;
				tamTotal += file.length();

				arquivos.add(getFileElem(file, currentPath));
			}
		}

		return arquivos;
	}
}
