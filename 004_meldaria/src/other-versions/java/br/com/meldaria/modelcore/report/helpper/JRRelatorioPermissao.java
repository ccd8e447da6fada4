/*
 * Lazily builds and caches two JasperFacade report setups, one in each static field. Both getters
 * are synchronized, so only one thread can build a setup at a time. Each build follows the same
 * steps: it creates the facade on the temp folder path plus the file separator, and sets
 * PDIR_MODELO from the model directory parameter when one is present. It then copies five PNG
 * images into the temp folder and registers the main and subreport jrxml files found beside this
 * class on the classpath. Any failure during a build goes to MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.report.JasperFacade;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JRRelatorioPermissao {

    private static JasperFacade permissaoUsuario;
    private static JasperFacade permissaoItemMenu;

    private JRRelatorioPermissao() { }

    public static synchronized JasperFacade getPermissaoItemMenu() throws Exception {
        // The path is recomputed on every call, but it is used only on the first call, when the
        // facade is built.
        StringBuffer tempdirPath = new StringBuffer(ServiceContext.getCurrent().getTempFolder().getPath());
        tempdirPath.append(System.getProperty("file.separator"));
        
        try {
            if (permissaoItemMenu == null) {
            	permissaoItemMenu = new JasperFacade(tempdirPath.toString(), null);
                // getEmptyAsNull makes an empty parameter behave like a missing one, so
                // PDIR_MODELO is left unset in both cases.
                String modelDir = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
                if (modelDir != null) {
                    // The regex matches one backslash. For example, C:\modelos becomes C:/modelos,
                    // and the next step turns it into C:/modelos/.
                    modelDir = modelDir.replaceAll("\\\\", "/");
                    if (!modelDir.endsWith("/")) {
                        modelDir += "/";
                    }
                    permissaoItemMenu.setStaticParameter("PDIR_MODELO", modelDir);
                }

                copyResourcesToTmpDir();

                // Resources are resolved relative to this class's package. This facade gets one
                // main report and two subreports.
                permissaoItemMenu.setMainReportUrl(JRRelatorioPermissao.class.getResource("permissoes_itemMenu.jrxml"));
                permissaoItemMenu.addSubReportUrl(JRRelatorioPermissao.class.getResource("itensMenu.jrxml"));
                permissaoItemMenu.addSubReportUrl(JRRelatorioPermissao.class.getResource("itensBotaoAcao.jrxml"));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
        return permissaoItemMenu;
    }

    public static synchronized JasperFacade getPermissaoUsuario() throws Exception {

        StringBuffer tempdirPath = new StringBuffer(ServiceContext.getCurrent().getTempFolder().getPath());
        tempdirPath.append(System.getProperty("file.separator"));

        try {
            if (permissaoUsuario == null) {
            	permissaoUsuario = new JasperFacade(tempdirPath.toString(), null);
                String modelDir = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
                if (modelDir != null) {
                    modelDir = modelDir.replaceAll("\\\\", "/");
                    if (!modelDir.endsWith("/")) {
                        modelDir += "/";
                    }
                    permissaoUsuario.setStaticParameter("PDIR_MODELO", modelDir);
                }

                copyResourcesToTmpDir();

                // This facade has a single subreport for the access item rows.
                permissaoUsuario.setMainReportUrl(JRRelatorioPermissao.class.getResource("permissoes_usuario.jrxml"));
                permissaoUsuario.addSubReportUrl(JRRelatorioPermissao.class.getResource("itensAcesso.jrxml"));
            }
        } catch (Exception e) {
        	MGEModelException.throwMe(e);
        }
        return permissaoUsuario;

    }

    /**
     * Each of the five images is copied from the classpath into the temp folder in 4096-byte
     * chunks, overwriting any existing file. Each getter calls this on its first build, so the
     * files are written twice when both reports are used. The finally block closes both streams
     * even when the copy fails and ignores errors from close.
     */
    private static void copyResourcesToTmpDir() throws IOException {
        for (String file : new String[] { "pu.png", "pg.png", "ru.png", "rg.png", "none.png" }) {
            InputStream from = null;
            FileOutputStream to = null;
            try {
                from = JRRelatorioPermissao.class.getResourceAsStream(file);
                to = new FileOutputStream(new File(ServiceContext.getCurrent().getTempFolder().getPath(), file));
                byte[] buffer = new byte[4096];
                int bytesRead;

                // read returns -1 at end of stream. Only bytesRead bytes are written, because the
                // last chunk is usually shorter than the buffer.
                while ((bytesRead = from.read(buffer)) != -1) {
                    to.write(buffer, 0, bytesRead); // write
                }
                to.flush();
            } finally {
                if (from != null) {
                    try {
                        from.close();
                    } catch (IOException e) {
                    }
                }
                if (to != null) {
                    try {
                        to.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
