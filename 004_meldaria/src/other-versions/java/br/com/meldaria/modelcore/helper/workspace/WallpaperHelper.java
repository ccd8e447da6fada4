/*
 * Finds wallpaper images by id and extension in three places, in this order: a models folder taken
 * from a parameter, the system repository folder, and the folder bundled with the web application.
 * If none of these has the image, it falls back to a default wallpaper. getWallpaperFile holds
 * that chain and serves the public lookups by file, bytes and modification time. getWallpaperFiles
 * merges the three folders for random picks and name listings. Each lookup by id checks with
 * isWithin that the resolved path stays inside its folder, and isEvo and isJiva choose the bundled
 * folder.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

public class WallpaperHelper {

	// File names containing one of these words are taken as the default wallpaper
	private static final Pattern regexDefaultWallpaper = Pattern.compile("padrao|default|principal", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * The suffix test is case sensitive: .jpg, .jpeg, .JPG and .JPEG pass, but .Jpg does not.
	 */
	private static FileFilter extensionFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			return file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".JPG") || file.getName().endsWith(".JPEG");
		}

	};

	public static String RANDOM_WALLPAPER_ID = "random__.jpg";
	public static String DEFAULT_WALLPAPER_ID = "default__.jpg";

	public static final String WALLPAPER_FOLDER = "img/wallpaper";
	/**
	 * {0} and {1} are replaced with String.replace, e.g. id sunset and extension jpg give
	 * "img/wallpaper/sunset.jpg". The result is then resolved through getRealPath.
	 */
	public static final String WALLPAPER_PATH = WALLPAPER_FOLDER + "/" + "{0}" + "." + "{1}";

	public static final String WALLPAPER_FOLDER_JIVAW = "img/wallpaper-jiva";
	public static final String WALLPAPER_PATH_JIVAW = WALLPAPER_FOLDER_JIVAW + "/" + "{0}" + "." + "{1}";

	public static final String WALLPAPER_PATH_EVO = WALLPAPER_FOLDER + "/evo/" + "{0}" + "." + "{1}";
	public static final String WALLPAPER_FOLDER_EVO = WALLPAPER_FOLDER + "/evo";

	public static final String SYSTEM_IMAGE_FOLDER = "System/Imagens";
	public static final String SYSTEM_WALLPAPER_FOLDER = "Papeis de Parede";

	/**
	 * When no file is found, this falls back to the current time, so the value changes on every
	 * such call.
	 */
	public static long getWallpaperLastModified(String imageID, String extension, HttpSession session) throws Exception {
		ServletContext ctx = session.getServletContext();

		File wallpaper = getWallpaperFile(imageID, extension, ctx);

		if (wallpaper != null) {
			return wallpaper.lastModified();
		}

		return System.currentTimeMillis();
	}

	/**
	 * Each step runs only when the previous one gave null or a missing file. The result is still
	 * null if no default exists.
	 */
	private static File getWallpaperFile(String imageID, String extension, ServletContext ctx) throws Exception {

		File wallpaper = getPersonalizedWallpaper(imageID, extension);

		if (wallpaper == null || !wallpaper.exists()) {
			wallpaper = getNativeWallpaper(imageID, extension, ctx);
		}

		if (wallpaper == null || !wallpaper.exists()) {
			wallpaper = getDefaultWallpaper(ctx);
		}

		return wallpaper;

	}

	/**
	 * Customized folders are searched first. After that, the bundled folder is scanned, and the
	 * first name matching the default pattern in listing order is returned.
	 */
	private static File getDefaultWallpaper(ServletContext ctx) throws Exception {
		File wallpaper = getPersonalizedDefaultWallpaper();

		if (wallpaper == null || !wallpaper.exists()) {
			File nativeWallpaperFolder = getNativeWallpaperFolder(ctx);

			for (File file : nativeWallpaperFolder.listFiles(extensionFilter)) {
				if (regexDefaultWallpaper.matcher(file.getName()).find()) {
					wallpaper = file;
					break;
				}
			}

		}
		return wallpaper;
	}

	/**
	 * The models folder is tried before the repository. isWithin rejects an id such as "../x"
	 * whose canonical path leaves the folder.
	 */
	private static File getPersonalizedWallpaper(String imageID, String extension) throws Exception {
		File wallpaper = null;

		String wallpapperModelos = getWallpaperModelosPath();

		if (wallpapperModelos != null) {
			wallpaper = new File(wallpapperModelos + "/" + imageID + "." + extension);

			if (isWithin(new File(wallpapperModelos), wallpaper) && wallpaper.exists()) {
				return wallpaper;
			}
		}

		File wallpaperRepoFolder = new File(getWallpaperRepoPath());
		wallpaper = new File(wallpaperRepoFolder, imageID + "." + extension);

		if (isWithin(wallpaperRepoFolder, wallpaper) && wallpaper.exists()) {
			return wallpaper;
		}

		return null;
	}

	/**
	 * Searches the repository, then the models folder, and the first matching file in listing
	 * order wins.
	 */
	private static File getPersonalizedDefaultWallpaper() throws Exception {
		File wallpaperRepoFolder = new File(getWallpaperRepoPath());

		if (wallpaperRepoFolder != null && wallpaperRepoFolder.exists()) {
			for (File wallpaper : wallpaperRepoFolder.listFiles(extensionFilter)) {
				if (regexDefaultWallpaper.matcher(wallpaper.getName()).find()) {
					return wallpaper;
				}
			}
		}

		String wallpaperModelosFolder = getWallpaperModelosPath();

		if (wallpaperModelosFolder != null) {
			File wallpaperPersonalFolder = new File(wallpaperModelosFolder);

			if (wallpaperPersonalFolder != null && wallpaperPersonalFolder.exists()) {
				for (File wallpaper : wallpaperPersonalFolder.listFiles(extensionFilter)) {
					if (regexDefaultWallpaper.matcher(wallpaper.getName()).find()) {
						return wallpaper;
					}
				}
			}
		}

		return null;
	}

	/**
	 * isEvo is tested before isJiva, so the evo folder wins whenever isEvo is true.
	 */
	private static File getNativeWallpaper(String imageID, String extension, ServletContext ctx) throws Exception {
		File wallpaper = null;

		if (isEvo()) {
			wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH_EVO.replace("{0}", imageID).replace("{1}", extension)));
		} else if (isJiva()) {
			wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH_JIVAW.replace("{0}", imageID).replace("{1}", extension)));
		} else {
			wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));
		}

		if (isWithin(getNativeWallpaperFolder(ctx), wallpaper) && wallpaper.exists()) {
			return wallpaper;
		}

		return null;
	}

	private static File getNativeWallpaperFolder(ServletContext ctx) throws Exception {
		File wallpaperFolder = null;

		if (isEvo()) {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_EVO));
		} else if (isJiva()) {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_JIVAW));
		} else {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
		}

		return wallpaperFolder;
	}

	/**
	 * Compares canonical paths, which resolve "..". The appended separator keeps a sibling folder
	 * such as wallpaper2 from counting as inside wallpaper.
	 */
	private static boolean isWithin(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	private static boolean isJiva() {
		return ApplicationProfileManager.getInstance().isJivaW();
	}

	/**
	 * Always true when isJiva is true; otherwise the boolean parameter decides.
	 */
	private static boolean isEvo() throws Exception {
		return isJiva()
			? true
			: (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.evo");
	}

	public static File getWallpaperAsFile(String imageID, String extension, HttpSession session) throws Exception {
		ServletContext ctx = session.getServletContext();

		File wallpaper = getWallpaperFile(imageID, extension, ctx);

		return wallpaper;
	}

	/**
	 * Returns null both when no wallpaper resolves and when reading the file fails.
	 */
	public static byte[] getWallpaperAsByte(String imageID, String extension, HttpSession session) throws Exception {
		ServletContext ctx = session.getServletContext();

		File wallpaper = getWallpaperFile(imageID, extension, ctx);

		if (wallpaper != null) {
			return getBytes(wallpaper);
		}

		return null;

	}

	/**
	 * Shuffles the merged list and returns its first entry, or null when the list is empty.
	 */
	public static File getRandomWallpaper(ServletContext ctx) throws Exception {
		List<File> wallpaperFiles = getWallpaperFiles(ctx);

		if (!wallpaperFiles.isEmpty()) {
			Collections.shuffle(wallpaperFiles);
			return wallpaperFiles.iterator().next();
		}

		return null;

	}

	/**
	 * Lists the models folder, then the repository, then the bundled folder, with no removal of
	 * repeated names.
	 */
	private static List<File> getWallpaperFiles(ServletContext ctx) throws Exception {

		List<File> wallpaperFiles = new ArrayList<File>();

		String wallpaperModelos = getWallpaperModelosPath();

		if (wallpaperModelos != null) {

			File wallpaperModelosFolder = new File(wallpaperModelos);

			if (wallpaperModelosFolder != null && wallpaperModelosFolder.exists()) {
				wallpaperFiles.addAll(Arrays.asList(wallpaperModelosFolder.listFiles(extensionFilter)));
			}
		}

		File repoWallpaperFolder = new File(getWallpaperRepoPath());

		if (repoWallpaperFolder != null && repoWallpaperFolder.exists()) {
			wallpaperFiles.addAll(Arrays.asList(repoWallpaperFolder.listFiles(extensionFilter)));
		}

		File nativeWallpaperFolder = getNativeWallpaperFolder(ctx);
		wallpaperFiles.addAll(Arrays.asList(nativeWallpaperFolder.listFiles(extensionFilter)));

		return wallpaperFiles;

	}

	private static byte[] getBytes(File file) {
		try {
			return getBytes(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			return null;
		}

	}

	/**
	 * The stream is closed in the finally block on every path, and a read error gives null.
	 */
	private static byte[] getBytes(InputStream in) {
		try {
			if (in != null) {
				return IOUtils.toByteArray(in);
			} else {
				return null;
			}
		} catch (IOException e) {
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Backslashes become slashes and "wallpaper" is appended after a trailing slash, e.g.
	 * C:\modelos gives C:/modelos/wallpaper. Returns null when getEmptyAsNull yields null.
	 */
	private static String getWallpaperModelosPath() throws Exception {

		String diretorioModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));

		if (diretorioModelos != null) {
			diretorioModelos = diretorioModelos.replaceAll("\\\\", "/");
			if (!diretorioModelos.endsWith("/")) {
				diretorioModelos += "/";
			}

			diretorioModelos += "wallpaper";

			return diretorioModelos;
		}

		return null;
	}

	/**
	 * Builds the path System/Imagens/Papeis de Parede under the repository base folder.
	 */
	private static String getWallpaperRepoPath() throws Exception {
		File imagens = new File(SWRepositoryUtils.getBaseFolder(), SYSTEM_IMAGE_FOLDER);
		File wallpapers = new File(imagens, SYSTEM_WALLPAPER_FOLDER);
		return wallpapers.getPath();
	}

	/**
	 * Only bare names are returned, so a name found in two folders appears twice.
	 */
	public static List<String> getWallpaperNames(ServletContext ctx) throws Exception {
		List<File> wallpaperFiles = getWallpaperFiles(ctx);

		List<String> wallpaperFileNames = new ArrayList<String>();

		for (File file : wallpaperFiles) {
			wallpaperFileNames.add(file.getName());
		}

		return wallpaperFileNames;

	}

}
