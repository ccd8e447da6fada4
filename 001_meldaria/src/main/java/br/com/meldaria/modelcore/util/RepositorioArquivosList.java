/*
 * Builds JDOM "arquivo" elements describing repository files and counts files, total bytes and
 * subfolders along the way. In listing mode it lists the folder named by criterio and does not
 * descend into subfolders. In find mode it walks every subfolder of the repository base folder
 * recursively and keeps files whose names contain criterio, ignoring case. Entries at each level
 * are sorted by name ignoring case. The counters are only filled by getElmentFileList and are
 * never reset, so read them after one call.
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

public class RepositorioArquivosList
{
	/**
	 * Formats the last-modified time as day/month/year with a 24-hour clock.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Keys are lower-case extensions; an extension missing here is shown as "Tipo desconhecido".
	 */
	private static final HashMap<String, String> tipos;
	
	/**
	 * A folder path in listing mode, and a file-name substring in find mode.
	 */
	private String criterio;
	private boolean isFind;
	/**
	 * An int, so adding long file lengths with += narrows silently and wraps past
	 * Integer.MAX_VALUE bytes.
	 */
	private int tamTotal;
	private int qtdArquivos;
	private int numSubPastas;
	
	static
	{
		tipos = new HashMap<String, String>();
		
		tipos.put("txt", "Documento Texto");
		tipos.put("pdf", "Documento PDF");
		tipos.put("doc", "Documento do Word");
		tipos.put("jpg", "Imagem JPG");
		tipos.put("png", "Imagem PNG");
		tipos.put("gif", "Imagem GIF");
		tipos.put("bmp", "Imagem BMP");
		tipos.put("jpeg", "Imagem JPEG");
		tipos.put("exe", "Executável");
		tipos.put("zip", "Arquivo ZIP");
		tipos.put("rar", "Arquivo RAR");
		tipos.put("mp3", "Áudio MP3");
		tipos.put("mpg", "Vídeo MPEG");
		tipos.put("mpeg", "Vídeo MPEG");
		tipos.put("avi", "Vídeo AVI");
		tipos.put("xml", "Documento XML");
	}

	public RepositorioArquivosList(String path, boolean find) 
	{
		this.criterio = path;
		this.isFind = find;
		this.qtdArquivos = 0;
		this.numSubPastas=0;
		this.tamTotal = 0;
	}

	public int getTamTotal() 
	{
		return tamTotal;
	}

	public int getQtdArquivos() 
	{
		return qtdArquivos;
	}
	
	public int getNumSubPastas()
	{
		return numSubPastas;
	}

	public Collection<Element> getElmentFileList() throws Exception 
	{
		Collection<Element> elemFileList = new ArrayList<Element>();

		File[] listFiles;
		if (this.isFind)
		{
			// Find mode keeps only the base folder's directories, so files lying directly in the
			// base folder never appear.
			listFiles = SWRepositoryUtils.getBaseFolder().listFiles(new FileFilter()
			{
				public boolean accept(File file) 
				{
					return file.isDirectory();
				}
			});
		}
		else
		{
			// listFiles returns null when the path is not a readable directory, which yields an
			// empty list.
			listFiles = SWRepositoryUtils.getFile(this.criterio).listFiles();
		}

		if (listFiles != null)
		{
			// Ordena o vetor de arquivos em ordem alfabetica IgnoreCase, assim não importa se as letras estão maiusculas ou minusculas.
			Arrays.sort(listFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
			for (File file : listFiles)
			{
				if (file.isFile())
				{
					this.qtdArquivos++;
					this.tamTotal += file.length(); 
					// The path attribute is criterio plus the name with no separator added, so
					// criterio must end in "/": "/docs/" and "a.pdf" give "/docs/a.pdf".
					elemFileList.add(this.getFileElem(file, this.criterio));
				}
				else
				{
					this.numSubPastas++;
					
					// Somente se a busca for global
					if (this.isFind)
					{
						// Starting from "/", a base subfolder "fotos" holding "Logo.png", searched
						// with "logo", gives the path "/fotos/Logo.png".
						elemFileList.addAll(this.recursiveFind("/", file));
					}
				}
			}
		}
		return elemFileList;
	}
	
	private Element getFileElem(File file, String path) 
	{
		Element arquivoElem = new Element("arquivo");
		arquivoElem.setAttribute("nome", file.getName());
		arquivoElem.setAttribute("tipo", tipoArquivo(file.getName()));
		arquivoElem.setAttribute("path", path + file.getName());
		// Integer division truncates, so a 1500-byte file shows "1 KB" and anything under 1024
		// bytes shows "0 KB".
		arquivoElem.setAttribute("tamanho", Long.toString(file.length()/1024) + " KB");
		arquivoElem.setAttribute("ultimaModificacao", DATE_FORMAT.format(new Date(file.lastModified())));
		return arquivoElem;
	}

	private String tipoArquivo(String name) 
	{
		// The last dot decides the type, so "a.tar.zip" maps to "zip", and a name ending in a dot
		// gives an empty extension, which is unknown.
		int extIndex = name.lastIndexOf('.');
		if (extIndex > -1)
		{
			String ext = name.substring(extIndex + 1).toLowerCase();
			String tipo = tipos.get(ext);
			if (tipo != null)
			{
				return tipo;
			}
		}
		return "Tipo desconhecido";
	}

	private Collection<Element> recursiveFind(String basePath, File dir)
	{
		Collection<Element> arquivos = new ArrayList<Element>();
		File[] childFiles = dir.listFiles();
		if (childFiles == null)
		{
			return arquivos;
		}
		Arrays.sort(childFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
		
		for (File file : childFiles)
		{
			String currentPath = basePath + dir.getName() + "/";
			if (file.isDirectory())
			{
				// Every subfolder is counted, whether or not it holds a matching file.
				this.numSubPastas++;
				arquivos.addAll(recursiveFind(currentPath, file));
			}
			else if (file.getName().toUpperCase().contains(this.criterio.toUpperCase()))
			{
				this.qtdArquivos++;
				this.tamTotal += file.length(); 
				arquivos.add(getFileElem(file, currentPath));
			}
		}
		
		return arquivos;
	}
}
