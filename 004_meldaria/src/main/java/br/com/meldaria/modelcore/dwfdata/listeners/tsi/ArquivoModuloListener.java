/*
 * Keeps derived state in step with module-file records keyed by CODMODULO. Inserts, updates and
 * deletes invalidate the module in CustomModuleLoader at once, and after commit they clear
 * ScheduledActionsUtils' cache for it. Updates and deletes also refresh the scheduled actions that
 * use the module. While ASDXFev.isOn(), revogateAuthorization runs before insert, before update
 * and after delete. It revokes every id found in the four CONFIG/CODMODULO queries plus matching
 * TSIPAR parameter keys. Deletion is refused while active scheduled actions are linked to the
 * module.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.cranberry.project.ASDXFev;

public class ArquivoModuloListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 2020711247782530304L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		final BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");
		// Loader invalidation happens inside the transaction, whereas the scheduled-actions cache
		// is cleared only once the transaction succeeds.
		CustomModuleLoader.invalidateModule(codModulo);
		TXManagerUtil.addOnSucessListener(new Runnable() {
			public void run() {
				ScheduledActionsUtils.clearCache(codModulo);
			}
		});
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Revoga a autorização automaticamente
		revogateAuthorization(vo, event);

		// Null descriptions pass unchanged. Otherwise accents are replaced, º and ª become o and
		// a, spaces become underscores and percent signs are dropped, e.g. "Mod nº 5%" becomes
		// "Mod_no_5".
		String descriptionValue = vo.asString("DESCRICAO");
		if (descriptionValue != null) {
			StringBuffer buf = new StringBuffer(descriptionValue);
			StringUtils.replaceAccentuatedChars(buf);
			StringUtils.replaceString("º", "o", buf, true);
			StringUtils.replaceString("ª", "a", buf, true);
			StringUtils.replaceString(" ", "_", buf, true);
			StringUtils.replaceString("%", "", buf, true);

			vo.setProperty("DESCRICAO", buf.toString());
		}
		
		log((DynamicVO) event.getVo(), "beforeInsert");
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		final BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");
		CustomModuleLoader.invalidateModule(codModulo);
		updateScheduledActionsIfNeeded(codModulo);
		TXManagerUtil.addOnSucessListener(new Runnable() {
			public void run() {
				ScheduledActionsUtils.clearCache(codModulo);
			}
		});
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		final BigDecimal codModulo = vo.asBigDecimal("CODMODULO");
		
		// impede a exclusão do módulo enquanto houver ações agendadas ativas vinculadas a ele.
		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo, "S");
		if (actions != null && !actions.isEmpty()) {
			// Each blocking action adds a line "NUAAG - NOME", and the message is registered under
			// CORE_E04515 and thrown, aborting the delete.
			StringBuilder mensagem = new StringBuilder("Não é possível excluir pois as seguintes ações agendadas estão ativas e vinculadas a esse módulo:");
			Iterator<DynamicVO> iterator = (Iterator<DynamicVO>) actions.iterator();
			while (iterator.hasNext()) {
				DynamicVO action = iterator.next();
				BigDecimal pk = action.asBigDecimal("NUAAG");
				String nome = action.asString("NOME");
				mensagem.append("\n").append(pk.toString()).append(" - ").append(nome);
			}
			
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04515", new Exception(mensagem.toString()));			
		}
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		final BigDecimal codModulo = ((DynamicVO) event.getVo()).asBigDecimal("CODMODULO");
		CustomModuleLoader.invalidateModule(codModulo);
		updateScheduledActionsIfNeeded(codModulo);
		revogateAuthorization((DynamicVO) event.getVo(), event);
		
		log((DynamicVO) event.getVo(), "afterDelete");
		
		TXManagerUtil.addOnSucessListener(new Runnable() {
			public void run() {
				ScheduledActionsUtils.clearCache(codModulo);
			}
		});
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Revoga a autorização automaticamente
		revogateAuthorization(vo, event);
		
		log((DynamicVO) event.getVo(), "beforeUpdate");
	}
	
	/**
	 * Without the "S" argument all of the module's actions are fetched, and nothing happens when
	 * the result is null or empty.
	 */
	private void updateScheduledActionsIfNeeded(BigDecimal codModulo) throws Exception {
		Collection<?> actions = ScheduledActionsUtils.moduleHasActions(codModulo);
		if (actions != null && !actions.isEmpty()) {
			ScheduledActionsUtils.updateScheduledActionsByModule(codModulo, actions);
		}
	}
	
	private void revogateAuthorization(DynamicVO vo, PersistenceEvent event) throws Exception {
		// verifica se a extensão de segurança está ligada
		if (!ASDXFev.isOn()) { 
			return;
		}
		
		JdbcWrapper jdbc = null;
		String domain = null;
		NativeSql queEventoJava = null;
		ResultSet rs = null;
		
		final BigDecimal codModulo = vo.asBigDecimal("CODMODULO");
		
		try {
			jdbc = event.getJdbcWrapper();
			// A session is opened on the event's wrapper before the domain is built and the
			// queries run.
			jdbc.openSession();
			domain = jdbc.buildScriptDomain();
			queEventoJava = new NativeSql(jdbc);
			// Each branch tags its ids with a TIPO letter. Three branches match the text
			// codModulo="<n>" inside CONFIG, e.g. codModulo="12". The TSIAAG branch compares
			// CODMODULO through the named parameter instead.
			queEventoJava.appendSql("SELECT IDBTNACAO AS ID, 'A' AS TIPO FROM TSIBTA WHERE CONFIG LIKE '%codModulo=\"" + codModulo +"\"%' ");
			queEventoJava.appendSql(" UNION ALL ");
			queEventoJava.appendSql("SELECT NUEVENTO AS ID, 'P' AS TIPO FROM TSIEVP WHERE CONFIG LIKE '%codModulo=\"" + codModulo +"\"%' ");
			queEventoJava.appendSql(" UNION ALL ");
			queEventoJava.appendSql("SELECT NUAAG AS ID, 'J' AS TIPO FROM TSIAAG WHERE CODMODULO = :CODMODULO ");
			queEventoJava.appendSql(" UNION ALL ");
			queEventoJava.appendSql("SELECT NURNG AS ID, 'R' AS TIPO FROM TGFRNG WHERE CONFIG LIKE '%codModulo=\"" + codModulo +"\"%' ");
			queEventoJava.setNamedParameter("CODMODULO", codModulo);
			rs = queEventoJava.executeQuery();
			while (rs.next()) {
				// getType maps A, P, J and R to action, event, job and rule. Any other tag yields
				// null, which is passed to ASDXFev.get as is.
				ASDXFev.TYPE type = getType(rs.getString("TIPO"));
				ASDXFev auth = ASDXFev.get(type, domain);
				
				BigDecimal id = rs.getBigDecimal("ID");
				auth.not(id.toString());
			}
			
			// Centrais ; Chamadas de servidor
			Collection<String> ruleParams = getRegrasCentrais(event.getJdbcWrapper(), codModulo);
			for (String param : ruleParams) {
				ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.rule, domain);
				auth.not(param);
			}
			
		} finally {
			NativeSql.releaseResources(queEventoJava);
		}
	}

	private ASDXFev.TYPE getType(String tipo) {
		if ("A".equals(tipo)) { return ASDXFev.TYPE.action; }
		if ("P".equals(tipo)) { return ASDXFev.TYPE.event; }
		if ("J".equals(tipo)) { return ASDXFev.TYPE.job; }
		if ("R".equals(tipo)) { return ASDXFev.TYPE.rule; }
		
		return null;
	}
	
	/**
	 * Reads TSIPAR rows keyed MODREGCENTRAL or PRECALLSERV, or any key starting with CBACK. TEXTO
	 * is split on ';', and each entry containing '@' has its part before '@' parsed as a module
	 * number. If that parse fails, the text after '=' is used instead. So "3@a;7@b" and "k=7@b"
	 * both match module 7. An entry in neither form throws and aborts the whole scan.
	 */
	private Collection<String> getRegrasCentrais(JdbcWrapper jdbc, final BigDecimal id) throws Exception {
		Collection<String> params = new ArrayList<>();
		
		try (final NativeSql sql = new NativeSql(jdbc, "CHAVE, TEXTO", "TSIPAR", "CHAVE in ('MODREGCENTRAL', 'PRECALLSERV') OR CHAVE LIKE 'CBACK%' ", new Object[0])) {			
			try (ResultSet rs = sql.executeQuery()) {
				while (rs.next()) {
					String param = StringUtils.trim(rs.getString("TEXTO"));
					for (String moduleConfig : param.split(";")) {
						if (StringUtils.isNotEmpty(moduleConfig) && moduleConfig.indexOf("@") > -1) {
							String[] vItem = moduleConfig.split("@");
							BigDecimal modulo;
							try {
								modulo = new BigDecimal(vItem[0]);
							} catch (NumberFormatException e) {
								// formato antigo: chave=modulo
								modulo = new BigDecimal(vItem[0].split("=")[1]);
							}
							// compareTo ignores scale, so 7 and 7.0 count as the same module. The
							// first match adds the row's CHAVE once and stops scanning that row.
							if (modulo.compareTo(id) == 0) {
								params.add(StringUtils.trim(rs.getString("CHAVE")));
								break;
							}
						}
					}
				}
			}
			
		}
		return params;
	}
	
	private void log(DynamicVO jarVO, String metodo) {
		BigDecimal codModulo = jarVO.asBigDecimal("CODMODULO");
		// Entries are tagged [CB-JAR] with the hook name and the module code.
		ACHelper.log("[CB-JAR]", metodo, codModulo);
	}
}
