/*
 * Maintains a database warning that lists invalid views, enabled triggers and procedures of the
 * current Oracle schema, rechecking no more often than every INTERVALO_MINUTOS. executar first
 * calls OracleObjectValidator.validate, then queries USER_OBJECTS for what is still INVALID. If
 * nothing is found it deletes the SYS_ORCLOBJ warning; otherwise it creates one with an HTML list
 * when none exists. A JapeSession and a JDBC session are opened together and closed in finally,
 * and ultimaExecucao drives shouldBeRun.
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
	 * Null until the first completed run. A non-Oracle dialect returns before this is set, so on
	 * such databases every call repeats the check.
	 */
	private Timestamp ultimaExecucao;
	@Override
	public void executar() throws Exception {

		if (!shouldBeRun())
			return;

		JapeSession.SessionHandle hndl = null;
		JdbcWrapper jdbc = null;
		try {
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			//Dialeto 0 = Oracle
			if (jdbc.getDialect() != 0)
				return;
			try {
				// Exceptions are swallowed so the query below still runs and reports whatever
				// remains invalid.
				OracleObjectValidator.validate(jdbc.getConnection(), new DefaultMsgHandler());
			} catch (Exception e) {
			}

			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?",
					new Object[] { ID_AVISO });

			NativeSql sqlBbEncod = new NativeSql(jdbc);
			sqlBbEncod.appendSql("\n SELECT ");
			sqlBbEncod.appendSql("\n\tOBJECT_NAME,");
			sqlBbEncod.appendSql("\n\tOBJECT_TYPE");
			sqlBbEncod.appendSql("\n FROM");
			sqlBbEncod.appendSql("\n \tUSER_OBJECTS");
			sqlBbEncod.appendSql("\n WHERE ");
			sqlBbEncod.appendSql("\n\tOBJECT_TYPE IN ('VIEW','TRIGGER','PROCEDURE')");
			sqlBbEncod.appendSql("\n \tAND STATUS = 'INVALID' ");
			// A trigger is listed only when USER_TRIGGERS shows it ENABLED; views and procedures
			// are listed whenever they are invalid.
			sqlBbEncod.appendSql("\n \tAND (OBJECT_TYPE <> 'TRIGGER'");
			sqlBbEncod.appendSql("\n \t\t OR EXISTS (SELECT 1 FROM USER_TRIGGERS T WHERE OBJECT_NAME = T.TRIGGER_NAME AND STATUS = 'ENABLED') )   ");

			sqlBbEncod.appendSql("\n\tORDER BY OBJECT_TYPE, OBJECT_NAME");

			boolean hasInvalidObjs = false;
			ResultSet rsDbObj = sqlBbEncod.executeQuery();

			StringBuilder descricaoHtml = new StringBuilder();
			descricaoHtml
					.append("A alteração na estrututra da base de dados, por exemplo, em tabelas, pode fazer com que triggers, views e procedures ligadas a estes objetos sejam invalidadas.<br/>");
			descricaoHtml
					.append("O fato destas triggers, views e procedures estarem inválidas pode afetar a gravação de informações e a execução de algumas rotinas do sistema.<br/><br/>");
			descricaoHtml.append("Os seguintes objetos da base de dados estão inválidos:<br/><br/>");
			// Each row adds an item such as 'MY_VIEW (VIEW)'. The header text built above is used
			// only when at least one row arrives.
			while (rsDbObj.next()) {
				hasInvalidObjs = true;
				descricaoHtml.append("<li>");
				descricaoHtml.append(rsDbObj.getString(1));
				descricaoHtml.append(" (");
				descricaoHtml.append(rsDbObj.getString(2));
				descricaoHtml.append(")");
				descricaoHtml.append("</li>");
			}

			if (!hasInvalidObjs) {
				dwfFacade.removeByCriteria(finderAviso);
			} else {
				// A failed lookup counts as no existing warning. An existing warning keeps its old
				// object list and is not rewritten.
				DynamicVO avisoVO = null;
				try {
					Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
					if (avisos.size() > 0) {
						avisoVO = avisos.iterator().next();
					}
				} catch (Exception e) {
				}
				if (avisoVO == null) {
					avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					avisoVO.setProperty("TITULO", "Triggers, Views ou procedures inválidas");
					avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
					avisoVO.setProperty("SOLUCAO", "Estes objetos devem ser recompilados pelo DBA.");
					avisoVO.setProperty("TIPO", "S");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					avisoVO.setProperty("IMPORTANCIA",Importancia.ALTA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
			// Only reached when the run completes; an exception leaves the previous timestamp
			// unchanged.
			ultimaExecucao = new Timestamp(System.currentTimeMillis());
		} finally {
			JapeSession.close(hndl);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * True on the first call, or when TimeUtils reports more than 60 minutes since ultimaExecucao.
	 * A difference of exactly 60 still skips the run.
	 */
	private boolean shouldBeRun() {
		if (ultimaExecucao == null)
			return true;

		if (TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) 
			return true;
		
		return false;
	}

}
