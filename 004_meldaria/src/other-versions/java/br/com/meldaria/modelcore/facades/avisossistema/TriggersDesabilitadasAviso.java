/*
 * Keeps a SYS_TRIGGERS_DES database warning in step with the row count of table TSIDES_TRG,
 * rechecking at most once every INTERVALO_MINUTOS. executar loads existing warnings with that
 * identifier, then counts the rows. If the count is positive and no warning exists, it creates a
 * MEDIA-importance one; if the count is zero, it deletes the existing ones. A JapeSession and a
 * JDBC session are closed in finally, and ultimaExecucao, set after a completed run, feeds
 * shouldBeRun.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class TriggersDesabilitadasAviso implements IAvisoSistema {
    private final String ID_AVISO = "SYS_TRIGGERS_DES";
    private static final long INTERVALO_MINUTOS = 60;
    private Timestamp ultimaExecucao;
    
    @Override
    public void executar() throws Exception {
        if(!shouldBeRun()) return;
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            
            FinderWrapper finder = new FinderWrapper("AvisoSistema",
                    "this.IDENTIFICADOR = ?", new Object[]{ID_AVISO});
            
            // Fetched before counting so both branches below can test whether a warning already
            // exists.
            Collection avisos = dwfFacade.findByDynamicFinder(finder);
            
            StringBuilder buf = new StringBuilder();
            buf.append("SELECT COUNT(*) FROM TSIDES_TRG");
            PreparedStatement stmt = jdbc
                    .getPreparedStatementForSearch(buf.toString());
            ResultSet rs = stmt.executeQuery();
            // Stays 0 if no row comes back, which leads to the removal branch.
            Integer triggersDesabilitadas = 0;
            if (rs.next()) {
                triggersDesabilitadas = rs.getInt(1);
            }
            
            // The stored message is fixed text that does not include the count. An existing
            // warning is left untouched.
            if (triggersDesabilitadas > 0) {
                if(avisos.size() == 0) {
                    DynamicVO avisoVO = (DynamicVO) dwfFacade
                            .getDefaultValueObjectInstance("AvisoSistema");
                    avisoVO.setProperty("TITULO", "Triggers Desabilitadas");
                    avisoVO.setProperty("DESCRICAO", msgTriggers());
                    avisoVO.setProperty("TIPO", "S");
                    avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
                    avisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
                    dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
                }
            } else if(avisos.size() > 0){
                dwfFacade.removeByCriteria(finder);
            }
            ultimaExecucao = new Timestamp(System.currentTimeMillis());
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();
        }
    }

    /**
     * Builds the DESCRICAO value; its <br /> and <b> tags expect the text to be shown as HTML.
     */
    private String msgTriggers() {
        StringBuilder buf = new StringBuilder();
        buf
                .append("Foram encontradas <b>triggers desabilitadas</b> na base de dados durante a atualização dos scripts e que não conseguiram ser reabilitadas!<br /><br />");
        buf
                .append("Isto poder fazer com que partes importantes de funcionalidades do sistema não funcionem corretamente!<br /><br />");
        buf.append("Contate o administrador do sistema para habilitá-las!");
        return buf.toString();
    }
    
    /**
     * True on the first call, or when TimeUtils reports more than 60 minutes since ultimaExecucao.
     * For example, a difference of exactly 60 returns false.
     */
    private boolean shouldBeRun() {
		if (ultimaExecucao == null)
			return true;
		
	    if (TimeUtils.getDifferenceInMinutes(ultimaExecucao,
				new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) 
        	return true;
	    return false;			
	}

}
