package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.facades.DWFCRUDFacade;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Attachment helpers for service orders (type W) and projects (type G), stored in TSIATA.
 */
public class AnexoUtil {

	public static final String TIPO_ANEXO_OS = "W";
	public static final String TIPO_ANEXO_PROJETO = "G";
	public static final String ANEXOS_DIR = "/MeldariaW/Anexos/";

	/**
	 * Counts attachments by CODATA and TIPO. For an OS, it also counts the public attachments of
	 * the project linked through TCSOSE.NUFAP. Returns 0 when the select yields no rows.
	 */
	public static int getNumeroAnexos(DWFCRUDFacade facade, BigDecimal codAta, String tipo) throws Exception {
		int nroAnexos = 0;
		StringBuffer sql = new StringBuffer();

		sql.append("SELECT COUNT(1)");
		sql.append(" FROM TSIATA");
		sql.append(" WHERE");
		sql.append(" (CODATA = ? AND TIPO = ?)");

		if (TIPO_ANEXO_OS.equals(tipo)) { // Contabiliza anexos da OS...
			// ... e também do projeto.
			sql.append(" OR (CODATA = (SELECT NUFAP FROM TCSOSE WHERE NUMOS = ?) AND TIPO = ? AND PUBLICO = ?)");
		}

		Collection params = new ArrayList();
		params.add(codAta);
		params.add(tipo);

		// These values must follow the order of the '?' marks: CODATA, TIPO, NUMOS, project type,
		// PUBLICO.
		if (TIPO_ANEXO_OS.equals(tipo)) {
			params.add(codAta);
			params.add(TIPO_ANEXO_PROJETO);
			params.add("S"); // Somente anexos públicos do projeto.
		}

		Collection result = facade.runNativeSelect(sql.toString(), params, 0);

		if (!result.isEmpty()) {
			nroAnexos = ((BigDecimal) ((Object[]) ((Object[]) result.iterator().next()))[0]).intValue();
		}

		return nroAnexos;
	}

	/**
	 * Resolve se o JAVA está sendo executado em um ambiente LINUX utilizando propriedade do sistema.
	 */
	private static boolean isLinux() {

		String OS = System.getProperty("os.name").toUpperCase();
		if (OS.contains("LINUX")) {
			return true;
		} else {
			return false;}

	}
	
	/**
	 * Resolve o diretorio padrao dos anexos da OS/Projetos conforme o Sistema Operacional em uso.
	 */
	public static File getAnexosDir(Timestamp dtInclusao) throws Exception {
		// On Linux, when this folder does not exist, it falls back to MeldariaW/Anexos under
		// user.home. Other systems keep the fixed path even when it is missing.
		File dir = new File("/MeldariaW/Anexos/");
		if (isLinux() && (!dir.exists())) {
			dir = new File(getUserHome());
		}
		// A timestamp adds date subfolders, e.g. day 5 of month 3 gives <year>/03/05 under the
		// base folder.
		if (dtInclusao != null) {
			SimpleDateFormat dirFormat = new SimpleDateFormat("yyyy/MM/dd");
			dir = new File(dir, dirFormat.format(dtInclusao));
		}
		return dir;
	}

	/**
	 * Retorna o diretorio principal dos anexos dentro da Home do usuario LINUX.
	 */
	private static String getUserHome() {
		String userHome = null;
		if (isLinux()) {
			userHome = System.getProperty ("user.home");

			String anexosDir = "MeldariaW" + File.separator + "Anexos";
			return userHome + File.separator + anexosDir;
		} else {
			return ANEXOS_DIR;
		}
	}

}
