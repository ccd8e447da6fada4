/*
 * Keeps audit fields on attachment rows and removes the stored file once an attachment row is
 * deleted. Insert and update stamp CODUSU with the session's logged-in user and DTALTER with the
 * current time, and update also rewrites the type "WRel" as "W". After a delete, the file named by
 * IDENTIFICACAOARQUIVO is resolved inside the directory chosen by getAnexosDir. It is removed only
 * when it exists and lies within that directory.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;

public class AnexoListener extends PersistenceEventAdapter {

    public static final String ANEXOS_DIR = "/MeldariaW/Anexos/";

    public AnexoListener() {
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
	DynamicVO anexoVO = (DynamicVO) event.getVo();
	String tipoAnexo = anexoVO.asString("TIPO");
	if ("WRel".equals(tipoAnexo)) {
	    anexoVO.setProperty("TIPO", "W");
	}

	anexoVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
	anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	event.getModifingFields().setReavaliate(true);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

	DynamicVO anexoVO = (DynamicVO) event.getVo();
	anexoVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

	anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
	DynamicVO anexoVO = (DynamicVO) event.getVo();

	// An empty identifier is treated like null, so rows without a stored file delete nothing on
	// disk.
	String identificacao = StringUtils.getEmptyAsNull(anexoVO.asString("IDENTIFICACAOARQUIVO"));

	if (identificacao != null) {
	    File directory = getAnexosDir();
	    // When the chosen directory does not exist, the delete of the row still completes and no
	    // file is touched.
	    if (directory.exists()) {
		File file = new File((new StringBuilder(String.valueOf(directory.getAbsolutePath()))).append(File.separator).append(identificacao).toString());

		// Canonical paths resolve ".." segments and symbolic links, so an identifier such as
		// "../x" lands outside the directory, fails isInsideDir and leaves the file in place. For
		// example, identifier "a/b.pdf" under "/MeldariaW/Anexos" gives
		// "/MeldariaW/Anexos/a/b.pdf", which passes.
		if (isInsideDir(directory, file) && file.exists()) {
		    FileUtils.forceDelete(file);
		}
	    }
	}
	
    }

    private boolean isInsideDir(File directory, File file) throws IOException {
	String base = directory.getCanonicalPath();
	String target = file.getCanonicalPath();
	// The trailing separator stops a sibling such as "/MeldariaW/AnexosOld" from matching
	// "/MeldariaW/Anexos".
	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	return target.startsWith(prefix);
    }

    private File getAnexosDir() throws Exception {
	File file = new File("/MeldariaW/Anexos/");

	// On Linux, when the absolute directory is absent, user.home/MeldariaW/Anexos is used instead.
	if (isLinux() && !file.exists()) {
	    file = new File(getUserHome());
	}
	return file;
    }

    /**
     * Matches any os.name whose upper-case form contains "LINUX".
     */
    private boolean isLinux() {
	if (System.getProperty("os.name").toUpperCase().contains("LINUX")) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * On Linux this builds user.home plus "/MeldariaW/Anexos", so "/home/app" gives
     * "/home/app/MeldariaW/Anexos". Other systems get the same absolute path that getAnexosDir
     * tries first.
     */
    private String getUserHome() {
	if (isLinux()) {
	    String userHome = System.getProperty("user.home");
	    String anexosDir = (new StringBuilder("MeldariaW")).append(File.separator).append("Anexos").toString();
	    return (new StringBuilder(String.valueOf(userHome))).append(File.separator).append(anexosDir).toString();
	} else {
	    return "/MeldariaW/Anexos/";
	}
    }
}
