/*
 * Lists the current schema's invalid views, procedures and enabled triggers, and keeps one
 * high-importance system notice that matches the list. executar is throttled by shouldBeRun, which
 * allows the first call and then only calls made more than INTERVALO_MINUTOS after the last
 * completed run. It opens a Jape session and a JDBC session, runs OracleObjectValidator.validate,
 * then queries USER_OBJECTS. It deletes the notice when nothing is invalid, or creates it if
 * absent, and closes both sessions in finally.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.upd.db.OracleObjectValidator;
import br.com.meldaria.skw.environment.utils.DefaultMsgHandler;

import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class OracleObjInvalidosAviso implements IAvisoSistema {
	private final String ID_AVISO = "SYS_ORCLOBJ";
	
	private static final long INTERVALO_MINUTOS = 60;

	
	/**
	 * Held per instance, not static; null until a run completes, and set only at the end of
	 * executar, so runs that return early or throw do not start the interval.
	 */
	private Timestamp ultimaExecucao;

	@Override
	public void executar() throws Exception {
		if(!shouldBeRun()) {
			return;
		}
		
		JapeSession.SessionHandle hndl = null;
		JdbcWrapper jdbc = null;
		try {
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// apenas para o dialeto Oracle (0)
			if(jdbc.getDialect() != 0){
				return;
			}
			
			// Validation failures are swallowed so the query below still runs and reports whatever
			// remains invalid.
			try {
				// executando validação de objetos Oracle
				OracleObjectValidator.validate(jdbc.getConnection(), new DefaultMsgHandler());
			} catch(Exception e) {}
			
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });
			
			NativeSql sqlBbEncod = new NativeSql(jdbc);
			sqlBbEncod.appendSql("\n SELECT ");
			sqlBbEncod.appendSql("\n\tOBJECT_NAME,");
			sqlBbEncod.appendSql("\n\tOBJECT_TYPE");
			sqlBbEncod.appendSql("\n FROM");
			sqlBbEncod.appendSql("\n \tUSER_OBJECTS");
			sqlBbEncod.appendSql("\n WHERE ");
			sqlBbEncod.appendSql("\n\tOBJECT_TYPE IN ('VIEW','TRIGGER','PROCEDURE')");
			sqlBbEncod.appendSql("\n \tAND STATUS = 'INVALID' ");
			// A trigger is listed only when USER_TRIGGERS shows it enabled; invalid views and
			// procedures are always listed.
			sqlBbEncod.appendSql("\n \tAND (OBJECT_TYPE <> 'TRIGGER'"); 
			sqlBbEncod.appendSql("\n \t\t OR EXISTS (SELECT 1 FROM USER_TRIGGERS T WHERE OBJECT_NAME = T.TRIGGER_NAME AND STATUS = 'ENABLED') )   ");

			sqlBbEncod.appendSql("\n\tORDER BY OBJECT_TYPE, OBJECT_NAME");
			
			boolean hasInvalidObjs = false;
			ResultSet rsDbObj = sqlBbEncod.executeQuery();
			StringBuilder descricaoHtml = new StringBuilder();
			descricaoHtml.append("A altera\u00e7\u00e3o na estrututra da base de dados, por exemplo, em tabelas, pode fazer com que triggers, views e procedures ligadas a estes objetos sejam invalidadas.<br/>");
			descricaoHtml.append("O fato destas triggers, views e procedures estarem inv\u00e1lidas pode afetar a grava\u00e7\u00e3o de informa\u00e7\u00f5es e a execu\u00e7\u00e3o de algumas rotinas do sistema.<br/><br/>");
			descricaoHtml.append("Os seguintes objetos da base de dados est\u00e3o inv\u00e1lidos:<br/><br/>");
			

			// Each row, ordered by type then name, adds an item such as "NAME (VIEW)" and marks
			// that an invalid object exists.
			while(rsDbObj.next()) {
				hasInvalidObjs = true;
				descricaoHtml.append("<li>");
				descricaoHtml.append(rsDbObj.getString(1));
				descricaoHtml.append(" (");
				descricaoHtml.append(rsDbObj.getString(2));
				descricaoHtml.append(")</li>");
			}
			
			
			if(!hasInvalidObjs) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				DynamicVO avisoVO = null;
				
				try {
					Collection<DynamicVO> avisos = ((Collection<DynamicVO>)dwfFacade.findByDynamicFinderAsVO(finderAviso)); 
					if(avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				}catch(Exception e) {}
				
				
				
				// Created only when no notice with ID_AVISO exists; an existing notice keeps the
				// object list it was created with.
				if(avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Triggers, Views ou procedures inv\u00e1lidas");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", "Estes objetos devem ser recompilados pelo DBA.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA", Importancia.ALTA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			
			ultimaExecucao = new Timestamp(System.currentTimeMillis());
			
		} finally {
			JapeSession.close(hndl);
			JdbcWrapper.closeSession(jdbc);
		}
				
	}
	
	private boolean shouldBeRun() {
		if(ultimaExecucao == null) {
			return true;
		}
		// Strictly greater: a difference of exactly 60 minutes skips the run, and 61 allows it.
		if(TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
			return true;
		}
		return false;
	}

}
