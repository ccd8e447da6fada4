/*
 * Keeps a system notice in step with the row count of TSIDES_TRG. It creates the notice once while
 * the count is positive and removes stored ones when the count is zero. Each instance checks at
 * most once every 60 minutes, through ultimaExecucao, which is stamped in finally after any pass
 * that got past the guard, failures included. A JapeSession and the facade's JDBC session are
 * opened for each pass, and both are closed in finally.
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

/**
 * Classe emissora de aviso deste evento
 * 
 */
public class TriggersDesabilitadasAviso implements IAvisoSistema {
	/**
	 * Identificador do aviso.
	 */
	private final String ID_AVISO = "SYS_TRIGGERS_DES";	
	
	/**
	 * Intervalo mínimo em minutos antes do próximo aviso
	 */
	private static final long INTERVALO_MINUTOS = 60;

	/**
	 * Timestamp da última execução
	 */
	private Timestamp ultimaExecucao;

	@Override
	public void executar() throws Exception {	
		// The guard returns before the try block, so a skipped call neither opens sessions nor
		// restamps ultimaExecucao.
		if (!shouldBeRun()) return;		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			FinderWrapper finder = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[]{ID_AVISO});
			// Existing notices are fetched before counting, and both branches below decide from
			// this one lookup.
			Collection avisos = dwfFacade.findByDynamicFinder(finder);		
			
			StringBuilder buf = new StringBuilder();
			buf.append("SELECT COUNT(*) FROM TSIDES_TRG");
			PreparedStatement stmt = jdbc.getPreparedStatement(buf.toString());
			ResultSet rs = stmt.executeQuery();
			Integer triggersDesabilitadas = 0;
			
			// COUNT(*) yields one row; the count stays 0 if none is returned.
			if (rs.next()) {
				triggersDesabilitadas = rs.getInt(1);
			}
			// A count of 3 with a notice already stored does nothing, and a count of 0 with no
			// notice also does nothing.
			if (triggersDesabilitadas > 0) {				
				if (avisos.size() == 0) {
					DynamicVO avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Triggers Desabilitadas");					
					avisoVO.setProperty("DESCRICAO", msgTriggers());
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			} else if (avisos.size() > 0){
				dwfFacade.removeByCriteria(finder);
			}
			
		} finally {
			// Stamping here means a failing query still waits the full interval before it is
			// retried.
			ultimaExecucao = new Timestamp(System.currentTimeMillis());
			JapeSession.close(hnd);
			// jdbc is null when the failure happened before the wrapper was obtained, so only an
			// opened session is closed.
			if (jdbc != null) jdbc.closeSession();
		}
	}
	
	/**
	 * Retorna a mensagem de triggers.
	 * @return mensagem do aviso em HTML
	 */
	private String msgTriggers() {
		// Fixed HTML text used as DESCRICAO when the notice is created.
		StringBuilder buf = new StringBuilder();
		buf.append("Foram encontradas <b>triggers desabilitadas</b> na base de dados durante a atualização dos " +
				"scripts e que não conseguiram ser reabilitadas!<br /><br />");
		buf.append("Isto poder fazer com que partes importantes de funcionalidades do sistema não funcionem corretamente!<br /><br />");
		buf.append("Contate o administrador do sistema para habilitá-las!");
		
		return buf.toString();
	}

	/**
	 * Verifica a necessidade de execução com base no intervalo definido
	 * @return true se puder executar novamente
	 */
	private boolean shouldBeRun() {
		if (ultimaExecucao == null) return true;
		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
			return true;
		} else {
			return false;
		}
	}
}
