/*
 * Keeps the bank remittance scheduler records consistent and makes the embedded scheduled job
 * reload after every change. Before insert, it fills CODUSU and DHALTER only when they are empty.
 * Before update, it always overwrites them with the current user and time. Both paths check the
 * day and interval fields. Insert always strips line breaks from NOMEARQ, while update does so
 * only when that field is being modified. After any insert, update or delete, refreshJob asks
 * ScheduledActionsUtils to refresh the job for EmbeddedJobID.AGENDADOR_REMESSA, so the running
 * schedule follows the saved data.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class AgendadorRemessaBancariaListener extends PersistenceEventAdapter {

	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO agendadorVO = (DynamicVO) event.getVo();

        // The current user is only a default here, so a CODUSU supplied by the caller on insert is
        // kept.
        if (agendadorVO.getProperty("CODUSU") == null) {
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            agendadorVO.setProperty("CODUSU", codUsu);
        }

        if (agendadorVO.getProperty("DHALTER") == null) {
            agendadorVO.setProperty("DHALTER", TimeUtils.getNow());
        }

        // Validation runs before the name cleanup, so a record with a negative day count or a
        // non-positive interval is rejected before NOMEARQ is touched.
        validarAgendamento(agendadorVO);
        ajustarNomeArquivo(agendadorVO);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO agendadorVO = (DynamicVO) event.getVo();

        // On update, the user and timestamp are always replaced, unlike beforeInsert, so they hold
        // the last editor and edit time rather than the creator.
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

        agendadorVO.setProperty("CODUSU", codUsu);

        agendadorVO.setProperty("DHALTER", TimeUtils.getNow());

        validarAgendamento(agendadorVO);                
        
        ModifingFields modifingFields = event.getModifingFields();
        
        // NOMEARQ is cleaned and re-evaluation is requested only when that field is among the
        // modified ones, so an unchanged name is left as stored.
        if(modifingFields.isModifing("NOMEARQ")) {
        	modifingFields.setReavaliate(true);
        	ajustarNomeArquivo(agendadorVO);
        }                
        
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }

    @Override
    public void afterDelete(PersistenceEvent event) throws Exception {
        this.refreshJob();
    }
    
    private void ajustarNomeArquivo(DynamicVO agendadorVO) throws Exception {
		
		// Whatever getEmptyAsNull turns into null is written back as null. Otherwise every line
		// feed and carriage return is removed, so "rem\r\n.txt" is stored as "rem.txt".
		String nomeArq = StringUtils.getEmptyAsNull(agendadorVO.asString("NOMEARQ"));
		if(nomeArq != null) {
			nomeArq = StringUtils.replaceAll(nomeArq, "\n", "");
			nomeArq = StringUtils.replaceAll(nomeArq, "\r", "");
		}
		
		agendadorVO.setProperty("NOMEARQ", nomeArq);
		
	}

    private void validarAgendamento(DynamicVO vo) throws Exception {
        // Zero is accepted for both day fields and only negative values are rejected, while the
        // interval below must be at least 1.
        int perIni = vo.asInt("DIASPERINI");
        int perFim = vo.asInt("DIASPERFIM");

        if (perIni < 0 || perFim < 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05483", new Exception("Não é permitido informar valor negativo para os campos de filtro 'Data atual (-)' e 'Data atual (+)'."));
        }

        int intervalGeracao = vo.asInt("INTERVALGERARQ");
        if(intervalGeracao <= 0) {
        	throw SKError.registry(TSLevel.ERROR, "CORE_E05484", new Exception("Não é permitido informar valor menor ou igual a zero para o 'Intevalo de geração'"));
        }
    }

    private void refreshJob() throws Exception {
        ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.AGENDADOR_REMESSA.intValue()));
    }
}
