/*
 * Resolves wallpaper images by ID and extension across three folders. One is a "wallpaper"
 * subfolder of the os.diretorio.modelos parameter, one is a folder inside the web application
 * chosen by the JivaW profile, and one is System/Imagens/Papeis de Parede under the repository
 * base folder. The public methods return one wallpaper's timestamp, File or bytes, list all names,
 * or pick one at random. The timestamp and byte lookups fall back to a default wallpaper found by
 * file name. The folders are searched in different orders: bytes come from the repository, then
 * modelos, then the web app, while File and timestamp lookups try modelos, then the web app, then
 * the repository.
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

    /**
     * Matched with find(), so any name containing one of the words in any case counts, e.g.
     * "Praia_Default.jpg" or "PRINCIPAL2.jpeg". DOTALL changes nothing here because the pattern
     * has no dot.
     */
    private static final Pattern regexDefaultWallpaper = Pattern.compile("padrao|default|principal", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private static FileFilter extensionFilter = new FileFilter() {

        public boolean accept(File file) {
            // Only all-lowercase or all-uppercase suffixes pass, so "mar.Jpg" and "mar.png" are
            // left out of every listing, random pick and default search.
            if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg") || file.getName().endsWith(".JPG") || file.getName().endsWith(".JPEG"))
                return true;
            else
                return false;
        }

    };

    public static String RANDOM_WALLPAPER_ID = "random__.jpg";
    public static String DEFAULT_WALLPAPER_ID = "default__.jpg";
    public static final String WALLPAPER_FOLDER = "img/wallpaper";
    /**
     * The placeholders are filled with String.replace, not MessageFormat, e.g. ID "mar" and
     * extension "jpg" give "img/wallpaper/mar.jpg".
     */
    public static final String WALLPAPER_PATH = "img/wallpaper/{0}.{1}";
    public static final String WALLPAPER_FOLDER_JIVAW = "img/wallpaper-jiva";
    public static final String WALLPAPER_PATH_JIVAW = "img/wallpaper-jiva/{0}.{1}";
    public static final String SYSTEM_IMAGE_FOLDER = "System/Imagens";
    public static final String SYSTEM_WALLPAPER_FOLDER = "Papeis de Parede";

    /**
     * Always yields a number: the modification time of the first existing candidate, else that of
     * the default wallpaper, else the current time.
     */
    public static long getWallpaperLastModified(String imageID, String extension, HttpSession session) throws Exception {
        ServletContext ctx = session.getServletContext();

        // A name with a path separator or NUL is not looked up at all and is answered with the
        // default wallpaper's timestamp.
        if (!isWallpaperFileName(imageID, extension)) {
            File defaultWallpaper = getDefaultWallpaper(ctx);
            if (defaultWallpaper != null && defaultWallpaper.exists()) {
                return defaultWallpaper.lastModified();
            }
            return System.currentTimeMillis();
        }

        String wallpapperModelos = getWallpaperModelosPath();

        if (wallpapperModelos != null) {
            // The modelos path already ends in "wallpaper" with forward slashes, so joining with
            // "/" gives e.g. "C:/modelos/wallpaper/mar.jpg".
            File wallpaper = new File(wallpapperModelos + "/" + imageID + "." + extension);
            if (wallpaper.exists()) {
                return wallpaper.lastModified();
            }
        }

        File wallpaper = null;

        // The JivaW profile reads img/wallpaper-jiva; every other profile reads img/wallpaper.
        if (ApplicationProfileManager.getInstance().isJivaW()) {
            wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH_JIVAW.replace("{0}", imageID).replace("{1}", extension)));
        } else {
            wallpaper = new File(ctx.getRealPath(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));
        }

        if (wallpaper.exists()) {
            return wallpaper.lastModified();
        }

        // The repository folder is the last place searched before falling back to the default.
        wallpaper = new File(getWallpaperRepoPath(), imageID + "." + extension);
        if (wallpaper.exists()) {
            return wallpaper.lastModified();
        }

        File defaultWallpaper = getDefaultWallpaper(ctx);
        if (defaultWallpaper != null && defaultWallpaper.exists()) {
            return defaultWallpaper.lastModified();
        }
        // Reached only when no candidate and no default wallpaper exist.
        return System.currentTimeMillis();
    }

    /**
     * Unlike the other lookups, an invalid name throws instead of falling back to the default.
     */
    public static File getWallpaperAsFile(String imageID, String extension, HttpSession session) throws Exception {

        if (!isWallpaperFileName(imageID, extension)) {
            throw new IllegalArgumentException("Invalid wallpaper name: " + imageID + "." + extension);
        }

        File wallpaper = null;

        String wallpaperModelos = getWallpaperModelosPath();

        if (wallpaperModelos != null) {
            wallpaper = new File(wallpaperModelos, imageID + "." + extension);
        }

        if (wallpaper == null || !wallpaper.exists()) {
            if (ApplicationProfileManager.getInstance().isJivaW()) {
                wallpaper = new File(session.getServletContext().getRealPath(WALLPAPER_PATH_JIVAW.replace("{0}", imageID).replace("{1}", extension)));
            } else {
                wallpaper = new File(session.getServletContext().getRealPath(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));

            }
        }

        // The repository file is returned even when it does not exist, so callers must check
        // exists() before reading it.
        if (!wallpaper.exists()) {
            wallpaper = new File(getWallpaperRepoPath(), imageID + "." + extension);
        }

        return wallpaper;
    }

    /**
     * Returns the bytes of the first readable source, the default wallpaper's bytes, or null when
     * nothing is found.
     */
    public static byte[] getWallpaperAsByte(String imageID, String extension, HttpSession session) throws Exception {

        byte[] wallpaper = null;

        ServletContext ctx = session.getServletContext();

        if (!isWallpaperFileName(imageID, extension)) {
            File defaultWallpaper = getDefaultWallpaper(ctx);
            return defaultWallpaper != null ? getBytes(defaultWallpaper) : null;
        }

        // The repository is tried before modelos here, the reverse of getWallpaperAsFile, so a
        // name present in both folders can resolve to different images.
        wallpaper = getWallpaperBytes(getWallpaperRepoPath(), imageID, extension);
        if (wallpaper == null)
            wallpaper = getWallpaperBytes(getWallpaperModelosPath(), imageID, extension);

        if (wallpaper == null) {
            if (ApplicationProfileManager.getInstance().isJivaW()) {
                // getResourceAsStream gives null for a missing resource, and getBytes turns that
                // into null so the chain moves on to the default.
                wallpaper = getBytes(ctx.getResourceAsStream(WALLPAPER_PATH_JIVAW.replace("{0}", imageID).replace("{1}", extension)));
            } else {
                wallpaper = getBytes(ctx.getResourceAsStream(WALLPAPER_PATH.replace("{0}", imageID).replace("{1}", extension)));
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
     * The extension is checked too, e.g. ("mar", "jpg") passes but ("../x", "jpg") and ("mar",
     * "jpg/x") fail because they contain '/'.
     */
    private static boolean isWallpaperFileName(String imageID, String extension) {
        String name = imageID + "." + extension;
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

    /**
     * A null folder, as when the modelos parameter is unset, yields null so the caller tries the
     * next source.
     */
    private static byte[] getWallpaperBytes(String folder, String imageID, String extension) {
        if (folder != null) {
            File fWallpaper = new File(folder, imageID + "." + extension);
            if (fWallpaper.exists()) {
                return getBytes(fWallpaper);
            }
        }
        return null;
    }

    /**
     * Collects files from all three folders, shuffles them and takes the first, so each listed
     * file is equally likely; a name present in two folders has two chances. Returns null when
     * every folder is empty or absent.
     */
    public static File getRandomWallpaper(ServletContext ctx) throws Exception {
        List<File> wallpaperList = new ArrayList<File>();

        String wallpaperModelos = getWallpaperModelosPath();

        if (wallpaperModelos != null) {
            File wallpaperModelosFolder = new File(wallpaperModelos);
            if (wallpaperModelosFolder != null && wallpaperModelosFolder.exists()) {
                wallpaperList.addAll(Arrays.asList(wallpaperModelosFolder.listFiles(extensionFilter)));
            }
        }

        File SystemWallpaperFolder = null;

        if (ApplicationProfileManager.getInstance().isJivaW()) {
            SystemWallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_JIVAW));
        } else {
            SystemWallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
        }

        if (SystemWallpaperFolder != null && SystemWallpaperFolder.exists()) {
            wallpaperList.addAll(Arrays.asList(SystemWallpaperFolder.listFiles(extensionFilter)));
        }

        File repoWallpaperFolder = new File(getWallpaperRepoPath());
        if (repoWallpaperFolder != null && repoWallpaperFolder.exists()) {
            wallpaperList.addAll(Arrays.asList(repoWallpaperFolder.listFiles(extensionFilter)));
        }
        if (!wallpaperList.isEmpty()) {
            Collections.shuffle(wallpaperList);
            return wallpaperList.iterator().next();
        } else
            return null;
    }

    /**
     * Default search order: the first name-matching file in the repository, then in modelos, then
     * a profile-prefixed file in the web app folder; null if none matches.
     */
    private static File getDefaultWallpaper(ServletContext ctx) throws Exception {
        File wallpaperRepoFolder = new File(getWallpaperRepoPath());

        if (wallpaperRepoFolder != null && wallpaperRepoFolder.exists()) {
            for (File wallpaper : wallpaperRepoFolder.listFiles(extensionFilter)) {
                // The first match in listFiles order wins, and that order is not sorted, so with
                // several matching files the choice is not fixed.
                if (regexDefaultWallpaper.matcher(wallpaper.getName()).find())
                    return wallpaper;
            }
        }

        String wallpaperModelosFolder = getWallpaperModelosPath();
        if (wallpaperModelosFolder != null) {
            File wallpaperPersonalFolder = new File(wallpaperModelosFolder);
            if (wallpaperPersonalFolder != null && wallpaperPersonalFolder.exists()) {
                for (File wallpaper : wallpaperPersonalFolder.listFiles(extensionFilter)) {
                    String fileName = wallpaper.getName();
                    if (regexDefaultWallpaper.matcher(fileName).find())
                        return wallpaper;
                }
            }
        }

        File wallpaperFolder = null;

        if (ApplicationProfileManager.getInstance().isJivaW()) {
            wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_JIVAW));
        } else {
            wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
        }

        if (wallpaperFolder == null || !wallpaperFolder.exists())
            return null;

        for (File wallpaper : wallpaperFolder.listFiles(extensionFilter)) {
            String fileName = wallpaper.getName();

            // The prefixes are case-sensitive. A profile that is neither MeldariaW nor JivaW never
            // gets a default from this folder.
            if (ApplicationProfileManager.getInstance().isMeldariaW() && (fileName.startsWith(SANKHYAW_DEFAULT_WALLPAPER))) {
                return wallpaper;
            }

            if (ApplicationProfileManager.getInstance().isJivaW() && (fileName.startsWith(JIVAW_DEFAULT_WALLPAPER))) {
                return wallpaper;
            }
        }
        return null;
    }

    /**
     * A missing or unopenable file yields null rather than an exception.
     */
    private static byte[] getBytes(File file) {
        try {
            return getBytes(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * The stream is closed in finally whether or not reading succeeded. A read error returns null,
     * so callers treat it like a missing file.
     */
    private static byte[] getBytes(InputStream in) {
        try {

            if (in != null)
                return IOUtils.toByteArray(in);
            else
                return null;
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static String getWallpaperModelosPath() throws Exception {
        // The parameter value is cast to String, so a non-String value there would raise
        // ClassCastException.
        String diretorioModelos = StringUtils.getEmptyAsNull((String) (MGECoreParameter.getParameter("os.diretorio.modelos")));

        if (diretorioModelos != null) {
            // Backslashes become forward slashes and "wallpaper" is appended, e.g. "C:\modelos"
            // gives "C:/modelos/wallpaper" and "/srv/modelos/" gives "/srv/modelos/wallpaper".
            diretorioModelos = diretorioModelos.replaceAll("\\\\", "/");
            if (!diretorioModelos.endsWith("/"))
                diretorioModelos += "/";
            diretorioModelos += "wallpaper";

            return diretorioModelos;
        }
        return null;
    }

    private static String getWallpaperRepoPath() throws Exception {
        // Builds base/System/Imagens/Papeis de Parede with the platform separator; the folder need
        // not exist.
        File imagens = new File(SWRepositoryUtils.getBaseFolder(), SYSTEM_IMAGE_FOLDER);
        File wallpapers = new File(imagens, SYSTEM_WALLPAPER_FOLDER);
        return wallpapers.getPath();
    }

    /**
     * Returns bare file names in the order modelos, web app, repository. Duplicates across folders
     * are kept, and the list is empty when no folder has a matching file.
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

        if (ApplicationProfileManager.getInstance().isJivaW()) {
            wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER_JIVAW));
        } else {
            wallpaperFolder = new File(ctx.getRealPath(WALLPAPER_FOLDER));
        }
        if (wallpaperFolder != null && wallpaperFolder.exists()) {
            for (File wallpaper : wallpaperFolder.listFiles(extensionFilter)) {
                wallpapersList.add(wallpaper.getName());
            }
        }

        File repoFolder = new File(getWallpaperRepoPath());

        // Both branches return the same list; a missing repository folder only skips adding its
        // names.
        if (repoFolder.exists()) {
            for (File wallpaper : repoFolder.listFiles(extensionFilter)) {
                wallpapersList.add(wallpaper.getName());
            }
        } else {
            return wallpapersList;
        }

        return wallpapersList;
    }

}
