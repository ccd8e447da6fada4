/*
 * Decides whether a file system path or a file extension may be used, by testing it against deny
 * lists filled once in the static block. A path is trimmed and tested as given, then resolved and
 * tested again whenever the resolved text differs. Resolution gives the canonical form for
 * absolute paths and a syntactic normalization otherwise, so a path that reaches a blocked place
 * only through ".." or links is still refused. Callers choose between a boolean answer and a
 * registered error, and extensions go through a separate lowercase lookup.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepositorioArquivosAuthorization {
	
	/**
	 * Entries here reject any path that contains them anywhere, compared in upper case.
	 */
	private static final LinkedList<String> pathBlackListContendo = new LinkedList<>();
	/**
	 * Entries here reject a path that begins with them, compared in upper case; the match is plain
	 * text with no separator boundary, so "/binarios" is refused by "/bin" as well.
	 */
	private static final LinkedList<String> pathBlackListIniciandoCom = new LinkedList<>();
	/**
	 * Entries here reject only a path equal to them ignoring case, so "C:\" is refused while
	 * "C:\dados" passes this list.
	 */
	private static final LinkedList<String> pathBlackListIgual = new LinkedList<>();
	/**
	 * Held in lower case without a dot, since checkExtAuthorization lowercases its input and tests
	 * exact membership.
	 */
	private static final LinkedList<String> extBlackList = new LinkedList<>();

	private static final String FILE_SEPARATOR = System.getProperty("file.separator");
	/**
	 * If jboss.home.dir is not set, concatenation yields the text "null" followed by the
	 * separator, so the server-relative prefixes below then only match paths starting with that
	 * text.
	 */
	private static final String jbossHome = System.getProperty("jboss.home.dir") + FILE_SEPARATOR;
	
	static {
		pathBlackListIgual.add("C:" + FILE_SEPARATOR);
		pathBlackListIgual.add("D:" + FILE_SEPARATOR);
		pathBlackListIgual.add("E:" + FILE_SEPARATOR);
		pathBlackListIgual.add(FILE_SEPARATOR);
		
		pathBlackListIniciandoCom.add(jbossHome + "appclient");
		pathBlackListIniciandoCom.add(jbossHome + "bin");
		pathBlackListIniciandoCom.add(jbossHome + "domain");
		pathBlackListIniciandoCom.add(jbossHome + "modules");
		pathBlackListIniciandoCom.add(jbossHome + "standalone" + FILE_SEPARATOR + "deployments");
		pathBlackListIniciandoCom.add(jbossHome + "standalone" + FILE_SEPARATOR + "configuration");
		pathBlackListIniciandoCom.add(jbossHome + "standalone" + FILE_SEPARATOR + "tmp");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "dev");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "lib");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "mnt");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "proc");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "run");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "srv");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "var");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "bin");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "etc");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "opt");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "root");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "sys");
		pathBlackListIniciandoCom.add(FILE_SEPARATOR + "usr");
		
		pathBlackListContendo.add("Windows");
		pathBlackListContendo.add("Gerenciador de Pacotes");
		pathBlackListContendo.add("Gerenciador_de_Pacotes");
		pathBlackListContendo.add("GerenciadordePacotes");
		pathBlackListContendo.add("sankhyaconf");
		
		extBlackList.add("war");
		extBlackList.add("ear");
		extBlackList.add("jar");
		extBlackList.add("exe");
		extBlackList.add("bat");
		extBlackList.add("ps1");
	}

	/**
	 * Example on a "/" system: "/home/app/../../etc/passwd" starts with none of the prefixes and
	 * passes the first test, but it normalizes to "/etc/passwd", which the "/etc" prefix rejects.
	 */
	private static boolean checkAuthorization(String path) {
		
		String pathTrimmed = StringUtils.trim(path);
		
		if (!isPathAllowed(pathTrimmed)) {
			return false;
		}
		
		String pathNormalized = normalizePath(pathTrimmed);
		// When normalization changes nothing the second test would repeat the first, so it is
		// skipped.
		return pathNormalized.equals(pathTrimmed) || isPathAllowed(pathNormalized);
	}
	
	/**
	 * Absolute paths are canonicalized, which resolves ".." and links against the disk. If that
	 * throws IOException, or the path is relative, only the text is normalized. If the text is not
	 * a valid path at all, it is returned unchanged, and the caller then accepts it on the first
	 * test alone.
	 */
	private static String normalizePath(String path) {
		File file = new File(path);
		if (file.isAbsolute()) {
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				// segue com a normalização sintática
			}
		}
		try {
			return file.toPath().normalize().toString();
		} catch (InvalidPathException e) {
			return path;
		}
	}
	
	private static boolean isPathAllowed(String pathTrimmed) {
		
		for (String prohibited : pathBlackListIgual) {
			if (pathTrimmed.equalsIgnoreCase(prohibited)) {
				return false;
			}
		}

		for (String prohibited : pathBlackListIniciandoCom) {
			if (pathTrimmed.toUpperCase().startsWith(prohibited.toUpperCase())) {
				return false;
			}
		}

		for (String prohibited : pathBlackListContendo) {
			if (pathTrimmed.toUpperCase().contains(prohibited.toUpperCase())) {
				return false;
			}
		}
		
		// Placed last because it is the only test that touches the disk.
		if (isWpmExtensionsPath(pathTrimmed)) {
			return false;
		}

		return true;
	}
	
	public static boolean checkAuthorizationNoError(String path) {
		return checkAuthorization(path);
	}
	
	public static void checkAuthorizationWithError(String path) {
		if (!checkAuthorization(path)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07855", new SafeException(
				"Caminho '" + path + "' inválido devido a regras de segurança! Favor procure o administrador do sistema.")
			);
		}
	}
	
	/**
	 * Throws when the lowercased extension is on the list; a value with a leading dot such as
	 * ".jar" is not matched, and a null value fails on toLowerCase.
	 */
	public static void checkExtAuthorization(String ext) {
		if (extBlackList.contains(ext.toLowerCase())) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07856", new SafeException(
				"Extensão '" + ext + "' inválida devido a regras de segurança! Favor procure o administrador do sistema.")
			);
		}
	}
	
	/**
	 * True only when the path contains EXTENSIONS as a whole word in any case, exists on disk, and
	 * the path itself or some ancestor holds the package-manager jar under bin as a regular file.
	 * The walk follows getParentFile until null, so a relative path checks only its own named
	 * ancestors, not the working directory.
	 */
	private static boolean isWpmExtensionsPath(String path) {
		Pattern p = Pattern.compile("\\bEXTENSIONS\\b", Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(path);
        
        File fileToFind = new File(path);
        if (m.find() && fileToFind.exists()) {
        	while (fileToFind != null) {
        		File jar = new File(fileToFind, "bin/sankhyaw-package-manager.jar");
        		if (jar.exists() && jar.isFile()) {
                	return true;
                }
        		
        		fileToFind = fileToFind.getParentFile();
        	}
        }
        
        return false;
	}
	
}
