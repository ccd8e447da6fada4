/*
 * Unpacks an add-on package in three passes through the helper's p method. The given bytes, after
 * FileUtil.toByteWise, are written to a new temporary folder and extracted there by p. Next, p is
 * applied to the resulting 'dat1' entry with the helper's constant. Finally, p processes the file
 * whose name swaps 'exts' for 'ext'. The folder is kept in extractedFolder so that deleteTemp can
 * act on it later.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.skw.environment.helper.SKZ7Pp35BdjMrZJL1d4kMkky97AHelper;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

public class ExtUtil {
    String extractedFolder;

    public File getExtFromExts(final byte[] exts, final String nomeExts)
        throws MGEModelException {
        try {
            this.extractedFolder = FolderUtil.createTempDirectory(nomeExts.replace(".ext", ""));
            final byte[] extBytes = FileUtil.toByteWise(exts);
            final File newExtsFile = fileInFolder(this.extractedFolder, nomeExts);

            FileUtil.writeFile(new ByteArrayInputStream(extBytes), newExtsFile);

            SKZ7Pp35BdjMrZJL1d4kMkky97AHelper.p(newExtsFile, this.extractedFolder, null);

            newExtsFile.delete();

            final File fileDat1 = new File(this.extractedFolder, "dat1");
            SKZ7Pp35BdjMrZJL1d4kMkky97AHelper.p(fileDat1, this.extractedFolder, SKZ7Pp35BdjMrZJL1d4kMkky97AHelper.Ltx9FshF6mo4AkoMn0QRew);

            // For example, 'pacote.exts' gives 'pacote.ext'; that File is processed in its own
            // folder and returned.
            final File file = fileInFolder(this.extractedFolder, nomeExts.replace("exts", "ext"));
            SKZ7Pp35BdjMrZJL1d4kMkky97AHelper.p(file, file.getParent(), null);

            return file;
        } catch (final Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07728",
                new MGEModelException("Ocorreu um erro durante a descompactação do add-on", e));
        }
    }

    /**
     * Rejects names that resolve to the folder itself or to a path outside it, such as '../x', by
     * comparing canonical paths. The returned File keeps the non-canonical form.
     */
    private static File fileInFolder(final String folder, final String name) throws IOException {
        final File base = new File(folder).getCanonicalFile();
        final File target = new File(base, name).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Nome de arquivo inválido: " + name);
        }
        return new File(folder, name);
    }

    /**
     * Works on the folder from the last getExtFromExts call, so that call must come first.
     */
    public void deleteTemp() {
        final File f = new File(this.extractedFolder);
        f.delete();
    }

}
