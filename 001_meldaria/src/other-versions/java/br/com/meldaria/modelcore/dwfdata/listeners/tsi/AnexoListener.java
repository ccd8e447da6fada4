/*
 * Stamps attachment records with the logged-in user in CODUSU and the current time in DTALTER on
 * both insert and update. After a delete, it removes the attachment's stored file from disk.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.AnexoUtil;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;

import org.apache.commons.io.FileUtils;

public class AnexoListener extends PersistenceEventAdapter {

    public static final String ANEXOS_DIR = "/MeldariaW/Anexos/";

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO anexoVO = (DynamicVO) event.getVo();
        String tipoAnexo = anexoVO.asString("TIPO");
        
        // Only updates rewrite a TIPO of WRel to W; beforeInsert stores TIPO unchanged.
        if("WRel".equals(tipoAnexo)) {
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
        // File removal is skipped when IDENTIFICACAOARQUIVO is null or comes back null from
        // getEmptyAsNull.
        String identificacao = StringUtils.getEmptyAsNull(anexoVO.asString("IDENTIFICACAOARQUIVO"));
        if (identificacao != null) {
            // The folder is chosen by AnexoUtil from the record's DTINCLUSAO, not from the current
            // time.
            File directory = AnexoUtil.getAnexosDir(anexoVO.asTimestamp("DTINCLUSAO"));
            
            if(directory.exists()) {
                File file = new File(directory.getAbsolutePath() + File.separator + identificacao);
                // The existence check matters because Commons IO FileUtils.forceDelete throws
                // FileNotFoundException for a missing file. With the check, a file that is already
                // gone leaves the delete complete, while failing to remove an existing file still
                // throws IOException.
                if(file.exists()) {
                    FileUtils.forceDelete(file);
                }
            }
            
        }
    }
    private File getAnexosDir() throws Exception {
        File file = new File(ANEXOS_DIR);
        if (isLinux()){
            if (!file.exists()) {
                file = new File(getUserHome());
            }
        }
        return file;
    }
    private boolean isLinux(){
        if(System.getProperty("os.name").toUpperCase().contains("LINUX")) {
            return true;
        }
        return false;
    }
    private String getUserHome() {
        if(isLinux()) {
            String userHome = System.getProperty("user.home");
            String anexosDir = "MeldariaW" + File.separator + "Anexos";
            return userHome + File.separator + anexosDir;
        }
        return ANEXOS_DIR;
    }
}
