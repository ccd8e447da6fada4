/*
 * Finds wallpaper images for a web session by searching three places: a folder built from the
 * "os.diretorio.modelos" parameter, an image folder inside the web application, and a folder under
 * the repository base. The web application folder is the plain one, or the evo one when isJiva or
 * isEvo holds. Each lookup by ID and extension first passes the file name through isInsideFolder,
 * so a name that resolves outside the folder being searched is skipped there. If no named file is
 * found, getDefaultWallpaper picks one by name pattern or by profile prefix. Listing and random
 * selection gather JPEG files from all three folders.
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

	private static final String JIVAW_DEFAULT_WALLPAPER = "PADRAO_JIVAW_";
	private static final String SANKHYAW_DEFAULT_WALLPAPER = "PADRAO_SNKW_";
	private static final Pattern regexDefaultWallpaper = Pattern.compile("padrao|default|principal", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Matches only the four spellings tested, so "photo.jpg" and "photo.JPEG" pass but "photo.Jpg"
	 * and "photo.png" are left out of listings, random picks and default searches.
	 */
	private static FileFilter extensionFilter = new FileFilter() {
		public boolean accept(File file) {
			return file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".JPG") || file.getName().endsWith(".JPEG");
		}
	};

	public static String RANDOM_WALLPAPER_ID = "random__.jpg";
	public static String DEFAULT_WALLPAPER_ID = "default__.jpg";
	public static final String WALLPAPER_FOLDER = "img/wallpaper";
	/**
	 * The templates are filled with String.replace, not MessageFormat: "{0}" takes the ID and
	 * "{1}" the extension, so ID "mar" with "jpg" gives "img/wallpaper/mar.jpg".
	 */
	public static final String WALLPAPER_PATH = WALLPAPER_FOLDER + "/{0}.{1}";
	public static final String WALLPAPER_FOLDER_JIVAW = "img/wallpaper-jiva";
	public static final String WALLPAPER_FOLDER_EVO = WALLPAPER_FOLDER_JIVAW + "/evo";
	public static final String WALLPAPER_PATH_JIVAW = WALLPAPER_FOLDER_JIVAW + "/{0}.{1}";
	public static final String WALLPAPER_PATH_EVO = WALLPAPER_FOLDER_EVO + "/{0}.{1}";

	public static final String SYSTEM_IMAGE_FOLDER = "System/Imagens";
	public static final String SYSTEM_WALLPAPER_FOLDER = "Papeis de Parede";

	/**
	 * Checks the same places in the same order as getWallpaperAsFile, then tries the default
	 * wallpaper. If nothing exists it returns the current time, so the caller always gets a
	 * timestamp and never an exception for a missing image.
	 */
	public static long getWallpaperLastModified(String imageID, String extension, HttpSession session) throws Exception {
		ServletContext ctx = session.getServletContext();

		String wallpapperModelos = getWallpaperModelosPath();
		String fileName = imageID + "." + extension;

		if (wallpapperModelos != null && isInsideFolder(wallpapperModelos, fileName)) {
			File wallpaper = new File(wallpapperModelos + "/" + fileName);
			if (wallpaper.exists()) {
				return wallpaper.lastModified();
			}
		}

		File wallpaper = null;
		if (!isJiva() && !isEvo()) {
			if (isInsideFolder(WALLPAPER_FOLDER, fileName)) {
				wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));
			}
		} else {
			if (isInsideFolder(WALLPAPER_FOLDER_EVO, fileName)) {
				wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH_EVO.replace("{0}", imageID).replace("{1}", extension)));
			}
		}

		if (wallpaper != null && wallpaper.exists()) {
			return wallpaper.lastModified();
		}

		String repoPath = getWallpaperRepoPath();
		if (isInsideFolder(repoPath, fileName)) {
			wallpaper = new File(repoPath, fileName);
			if (wallpaper.exists()) {
				return wallpaper.lastModified();
			}
		}

		// Unlike getWallpaperAsFile, this falls back to the default wallpaper, so the timestamp
		// may belong to a different file than the one asked for.
		File defaultWallpaper = getDefaultWallpaper(ctx);
		if (defaultWallpaper != null && defaultWallpaper.exists()) {
			return defaultWallpaper.lastModified();
		}

		return System.currentTimeMillis();
	}

	private static boolean isJiva() {
		return ApplicationProfileManager.getInstance().isJivaW();
	}

	private static boolean isEvo() throws Exception {
		return false;
	}

	/**
	 * Compares canonical paths, so "." and ".." segments and links are resolved before the test.
	 * For folder "img/wallpaper", "../x.jpg" resolves to the parent and fails. The separator is
	 * appended so that a sibling such as "img/wallpaper2/x.jpg" does not pass on a plain prefix
	 * match. Relative folders resolve against the process working directory, but both paths
	 * resolve the same way. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String fileName) {
		try {
			String base = new File(folder).getCanonicalPath();
			String path = new File(folder, fileName).getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Unlike the byte and timestamp lookups, this never falls back to a default. When the models
	 * and web application copies are missing it returns the repository file even if that file does
	 * not exist, and throws FileNotFoundException only when the name escapes the repository
	 * folder.
	 */
	public static File getWallpaperAsFile(String imageID, String extension, HttpSession session) throws Exception {
		File wallpaper = null;
		
		String wallpaperModelos = getWallpaperModelosPath();
		String fileName = imageID + "." + extension;

		if (wallpaperModelos != null && isInsideFolder(wallpaperModelos, fileName)) {
			wallpaper = new File(wallpaperModelos, fileName);
		} 
		
		if(wallpaper == null || !wallpaper.exists()){
			if(!isJiva() && !isEvo()){
				if (isInsideFolder(WALLPAPER_FOLDER, fileName))
				wallpaper = new File(
						session
							.getServletContext()
							.getRealPath(
									WALLPAPER_PATH
										.replace("{0}", imageID)
										.replace("{1}", extension)));
			} else {
				if (isInsideFolder(WALLPAPER_FOLDER_EVO, fileName))
				wallpaper = new File(
						session
							.getServletContext()
							.getRealPath(
									WALLPAPER_PATH_EVO
										.replace("{0}", imageID)
										.replace("{1}", extension)));
			}		
		} 
		
		if(wallpaper == null || !wallpaper.exists()){
			String repoPath = getWallpaperRepoPath();
			if (!isInsideFolder(repoPath, fileName)) {
				throw new FileNotFoundException(fileName);
			}
			wallpaper = new File(repoPath, fileName);
		} 
				
		return wallpaper;
	}

	/**
	 * Searches in a different order from the file lookup: repository, then models folder, then web
	 * application resource, then default wallpaper. The same ID can therefore resolve to different
	 * images here and in getWallpaperAsFile. Returns null when every step finds nothing.
	 */
	public static byte[] getWallpaperAsByte(String imageID, String extension, HttpSession session) throws Exception {
		byte[] wallpaper = null;

		ServletContext ctx = session.getServletContext();

		wallpaper = getWallpaperBytes(getWallpaperRepoPath(), imageID, extension);
		if (wallpaper == null)
			wallpaper = getWallpaperBytes(getWallpaperModelosPath(), imageID, extension);

		if (wallpaper == null) {
			String fileName = imageID + "." + extension;
			if (!isJiva() && !isEvo()) {
				if (isInsideFolder(WALLPAPER_FOLDER, fileName))
					wallpaper = getBytes(ctx.getResourceAsStream(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));
			} else {
				if (isInsideFolder(WALLPAPER_FOLDER_EVO, fileName))
					wallpaper = getBytes(ctx.getResourceAsStream(WALLPAPER_PATH_EVO.replace("{0}", imageID).replace("{1}", extension)));
			}
		}

		if (wallpaper == null) {
			File defaultWallpaper = getDefaultWallpaper(ctx);
			if (defaultWallpaper != null)
				wallpaper = getBytes(defaultWallpaper);
		}

		return wallpaper;
	}

	/**
	 * Returns null both when the folder is null and when the file is absent, which lets
	 * getWallpaperAsByte chain its fallbacks on null.
	 */
	private static byte[] getWallpaperBytes(String folder, String imageID, String extension) {
		if (folder != null && isInsideFolder(folder, imageID + "." + extension)) {
			File fWallpaper = new File(folder, imageID + "." + extension);
			if (fWallpaper.exists()) {
				return getBytes(fWallpaper);
			}
		}
		return null;
	}

	/**
	 * Pools JPEG files from the models, web application and repository folders, shuffles them and
	 * returns the first. With an empty pool it returns null.
	 */
	public static File getRandomWallpaper(ServletContext ctx) throws Exception {
		List<File> wallpaperList = new ArrayList<File>();

		String wallpaperModelos = getWallpaperModelosPath();
		if (wallpaperModelos != null) {
			File wallpaperModelosFolder = new File(wallpaperModelos);
			if (wallpaperModelosFolder != null && wallpaperModelosFolder.exists())
				wallpaperList.addAll(Arrays.asList(wallpaperModelosFolder.listFiles(extensionFilter)));
		}

		File SystemWallpaperFolder = null;
		if (!isJiva() && !isEvo()) {
			SystemWallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
		} else {
			SystemWallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_EVO));
		}
		if (SystemWallpaperFolder != null && SystemWallpaperFolder.exists()) {
			wallpaperList.addAll(Arrays.asList(SystemWallpaperFolder.listFiles(extensionFilter)));
		}

		File repoWallpaperFolder = new File(getWallpaperRepoPath());
		if (repoWallpaperFolder != null && repoWallpaperFolder.exists())
			wallpaperList.addAll(Arrays.asList(repoWallpaperFolder.listFiles(extensionFilter)));

		if (!wallpaperList.isEmpty()) {
			Collections.shuffle(wallpaperList);
			return wallpaperList.iterator().next();
		}

		return null;
	}

	/**
	 * Steps run in a fixed order: repository, then models folder, then web application folder. In
	 * the first two, any file whose name contains "padrao", "default" or "principal" in any case
	 * wins. The first match in listing order is returned.
	 */
	private static File getDefaultWallpaper(ServletContext ctx) throws Exception {

		// 1. Padrao Sistema dentro Diretorio base
		File wallpaperRepoFolder = new File(getWallpaperRepoPath());
		if (wallpaperRepoFolder != null && wallpaperRepoFolder.exists()) {
			for (File wallpaper : wallpaperRepoFolder.listFiles(extensionFilter)) {
				if (regexDefaultWallpaper.matcher(wallpaper.getName()).find()) {
					return wallpaper;
				}
			}
		}

		// 2. Padrao Personalizado dentro wallpaper diretorio de modelos
		String wallpaperModelosFolder = getWallpaperModelosPath();
		if (wallpaperModelosFolder != null) {

			File wallpaperPersonalFolder = new File(wallpaperModelosFolder);

			if (wallpaperPersonalFolder != null && wallpaperPersonalFolder.exists()) {
				for (File wallpaper : wallpaperPersonalFolder.listFiles(extensionFilter)) {
					String fileName = wallpaper.getName();
					if (regexDefaultWallpaper.matcher(fileName).find()) {
						return wallpaper;
					}
				}
			}
		}

		// 3. Padrao no recurso da aplicacao
		File wallpaperFolder = null;
		if (!isJiva() && !isEvo()) {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
		} else {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_EVO));
		}

		if (wallpaperFolder != null && wallpaperFolder.exists()) {
			for (File wallpaper : wallpaperFolder.listFiles(extensionFilter)) {
				String fileName = wallpaper.getName();
				// In the web application folder, only the profile-specific prefix counts; the
				// Meldaria check comes first, so a file is returned under whichever profile flag
				// is true.
				if (ApplicationProfileManager.getInstance().isMeldariaW() && fileName.startsWith(SANKHYAW_DEFAULT_WALLPAPER)) {
					return wallpaper;
				} else if (ApplicationProfileManager.getInstance().isJivaW() && fileName.startsWith(JIVAW_DEFAULT_WALLPAPER)) {
					return wallpaper;
				}
			}
		}

		return null;
	}

	/**
	 * A missing or unopenable file gives null rather than an exception.
	 */
	private static byte[] getBytes(File file) {
		try {
			return getBytes(new FileInputStream(file));
		} catch (FileNotFoundException e) {
		}
		return null;
	}

	/**
	 * A null stream or a read failure gives null; the stream is closed in either case.
	 */
	private static byte[] getBytes(InputStream in) {
		try {
			if (in != null)
				return IOUtils.toByteArray(in);
		} catch (IOException e) {
		} finally {
			IOUtils.closeQuietly(in);
		}
		return null;
	}

	/**
	 * Normalizes backslashes and appends the subfolder, so "C:\modelos" becomes
	 * "C:/modelos/wallpaper". An empty or missing parameter gives null, and callers skip the
	 * models folder.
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

	private static String getWallpaperRepoPath() throws Exception {
		File imagens = new File(SWRepositoryUtils.getBaseFolder(), SYSTEM_IMAGE_FOLDER);
		File wallpapers = new File(imagens, SYSTEM_WALLPAPER_FOLDER);

		return wallpapers.getPath();
	}

	/**
	 * Collects names in the order models, web application, repository, with no de-duplication. A
	 * name found in two folders appears twice.
	 */
	public static List<String> getWallpaperNames(ServletContext ctx) throws Exception {
		List<String> wallpapersList = new ArrayList<String>();

		String personalFolder = getWallpaperModelosPath();

		if (personalFolder != null) {
			File wallpaperPersonalFolder = new File(personalFolder);

			if (wallpaperPersonalFolder != null && wallpaperPersonalFolder.exists()) {
				for (File wallpaper : wallpaperPersonalFolder.listFiles(extensionFilter)) {
					wallpapersList.add(wallpaper.getName());
				}
			}
		}

		File wallpaperFolder = null;
		if (!isJiva() && !isEvo()) {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
		} else {
			wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_EVO));
		}

		if (wallpaperFolder != null && wallpaperFolder.exists()) {
			for (File wallpaper : wallpaperFolder.listFiles(extensionFilter)) {
				wallpapersList.add(wallpaper.getName());
			}
		}

		File repoFolder = new File(getWallpaperRepoPath());
		if (repoFolder.exists()) {
			File[] wallpapers = repoFolder.listFiles(extensionFilter);
			for (File wallpaper : wallpapers) {
				wallpapersList.add(wallpaper.getName());
			}
		}

		return wallpapersList;
	}

}
