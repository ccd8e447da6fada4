/*
 * Builds and caches two JasperFacade report definitions for permission listings, one per user and
 * one per menu item. Each getter is synchronized and builds its facade once. It points the facade
 * at the temp folder, passes the models directory as PDIR_MODELO and copies the icon images into
 * the temp folder. It then sets the main report and one subreport from classpath resources beside
 * this class. Later calls return the same cached instance, so all callers share the static fields.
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

	/**
	 * Built lazily and cached; read and written only inside the synchronized getters.
	 */
	private static JasperFacade permissaoUsuario;
	private static JasperFacade permissaoItemMenu;

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private JRRelatorioPermissao() {
		super();
	}

	/**
	 * Both getters synchronize on the class object, so they also block each other.
	 */
	public static synchronized JasperFacade getPermissaoItemMenu() throws Exception {
		// The temp path is built on every call but used only when the facade is first created.
		StringBuffer tempdirPath = new StringBuffer();
		tempdirPath.append(ServiceContext.getCurrent().getTempFolder().getPath());
		tempdirPath.append(System.getProperty("file.separator"));

		try {
			if (permissaoItemMenu == null) {
				// Instancia o relatorio
				permissaoItemMenu = new JasperFacade(tempdirPath.toString(), null);

				// ----------------------------------------------------------------------
				// Indica para o relatório qual o diretório para os arquivos de imagem.
				// ----------------------------------------------------------------------
				String modelDir = StringUtils
						.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
				// Normalizes the path; for example "C:\modelos" becomes "C:/modelos/". The regex
				// "\\\\" matches a single backslash.
				if (modelDir != null) {
					modelDir = modelDir.replaceAll("\\\\", "/");
					if (!modelDir.endsWith("/")) {
						modelDir += "/";
					}
					// When the parameter comes back null after getEmptyAsNull, PDIR_MODELO is left
					// unset.
					permissaoItemMenu.setStaticParameter("PDIR_MODELO", modelDir);
				}

				// ----------------------------------------------------------------------
				// Copia os icones para a pasta temporária
				// ----------------------------------------------------------------------
				copyResourcesToTmpDir();

				// ----------------------------------------------------------------------
				// Indica qual o modelo do relatorio
				// ----------------------------------------------------------------------
				permissaoItemMenu.setMainReportUrl(JRRelatorioPermissao.class.getResource("permissoes_itemMenu.jrxml"));

				// ----------------------------------------------------------------------
				// Indica quais os subrelatorios deste relatorio
				// ----------------------------------------------------------------------
				permissaoItemMenu.addSubReportUrl(JRRelatorioPermissao.class.getResource("itensMenu.jrxml"));

			}
		} catch (Exception e) {
			// Any failure during construction is rethrown through MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		}
		return permissaoItemMenu;
	}

	/**
	 * Follows the same build steps as getPermissaoItemMenu, but uses the per-user main report and
	 * the itensAcesso subreport.
	 */
	public static synchronized JasperFacade getPermissaoUsuario() throws Exception {
		StringBuffer tempdirPath = new StringBuffer();
		tempdirPath.append(ServiceContext.getCurrent().getTempFolder().getPath());
		tempdirPath.append(System.getProperty("file.separator"));

		try {
			if (permissaoUsuario == null) {
				// Instancia o relatorio
				permissaoUsuario = new JasperFacade(tempdirPath.toString(), null);

				// ----------------------------------------------------------------------
				// Indica para o relatório qual o diretório para os arquivos de imagem.
				// ----------------------------------------------------------------------
				String modelDir = StringUtils
						.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
				if (modelDir != null) {
					modelDir = modelDir.replaceAll("\\\\", "/");
					if (!modelDir.endsWith("/")) {
						modelDir += "/";
					}
					permissaoUsuario.setStaticParameter("PDIR_MODELO", modelDir);
				}

				// ----------------------------------------------------------------------
				// Copia os icones para a pasta temporária
				// ----------------------------------------------------------------------
				copyResourcesToTmpDir();

				// ----------------------------------------------------------------------
				// Indica qual o modelo do relatorio
				// ----------------------------------------------------------------------
				permissaoUsuario.setMainReportUrl(JRRelatorioPermissao.class.getResource("permissoes_usuario.jrxml"));

				// ----------------------------------------------------------------------
				// Indica quais os subrelatorios deste relatorio
				// ----------------------------------------------------------------------
				permissaoUsuario.addSubReportUrl(JRRelatorioPermissao.class.getResource("itensAcesso.jrxml"));

			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return permissaoUsuario;
	}

	/**
	 * Copies the five icons from the classpath into the current service context's temp folder,
	 * overwriting any existing files of the same name; this runs each time a facade is first
	 * built.
	 */
	private static void copyResourcesToTmpDir() throws IOException {
		String[] files = { "pu.png", "pg.png", "ru.png", "rg.png", "none.png" };
		for (String file : files) {
			InputStream from = null;
			FileOutputStream to = null;

			try {
				// getResourceAsStream resolves each bare name relative to this class's package.
				from = JRRelatorioPermissao.class.getResourceAsStream(file);
				// The target file keeps the resource's file name.
				to = new FileOutputStream(new File(ServiceContext.getCurrent().getTempFolder().getPath(), file));

				int bytesRead;
				byte[] buffer = new byte[4096];
				// Copies in 4 KB chunks until read returns -1 at the end of the stream.
				while ((bytesRead = from.read(buffer)) != -1)
					to.write(buffer, 0, bytesRead);

				to.flush();
			} finally {
				if (from != null)
					try {
						from.close();
					} catch (IOException e) {
					}

				if (to != null)
					try {
						to.close();
					} catch (IOException e) {
					}
			}
		}
	}
}
