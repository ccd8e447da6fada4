package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Removes TSIOBCLOG log rows older than the retention period in days from the parameter
 * mgefin.periodo.para.manter.log.processamento.retorno. A missing or zero period disables every
 * cleanup here.
 */
public class LogOcorrenciaBancariaUtils {

	/**
	 * Chave da preferência de processamento do arquivo de retorno
	 */

	private static final String PREF_PROCESSAMENTO_ARQUIVO_RETORNO = "br.com.meldaria.processamento.arquivo.retorno";

	/**
	 * Query
	 */

	private static final String QUERY_PREFERENCIAS =
		"SELECT CODUSU, CONFIG FROM TSICFG WHERE TIPO = 'T' AND CHAVE = :CHAVE AND (:CODUSU = -1 OR CODUSU = :CODUSU)";

	/**
	 * Client event de limpeza do log de processamento de retorno
	 */

	private static final String LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT = "br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno";


	/**
	 * Apaga os registros de log de um usuário
	 *
	 * @param jdbc
	 * @param codUsu
	 * @throws Exception
	 */

	public static void limparLogPorUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		// A null user does nothing.
		if (codUsu != null) {
			Collection 	usuarios = new ArrayList();
			usuarios.add(codUsu);

			limparLog(jdbc, usuarios);
		}
	}


	/**
	 * Executa o processo de limpeza do log se este foi configurado para isso
	 *
	 * @param jdbc
	 * @throws Exception
	 */

	public static void limparLogPorConfiguracaoUsuario(JdbcWrapper jdbc) throws Exception {
		// Only users whose preference has tipoLimpezaLog "M" are cleaned here.
		limparLog(jdbc, getUsuarios(jdbc));
	}

	/*
	 * Apaga os registros de log mais antigos que o período de armazenagem dos usuários informados
	 */

	private static void limparLog(JdbcWrapper jdbc, Collection<BigDecimal> usuarios) throws Exception {
		// An empty user list deletes nothing, so the DELETE is never run without a CODUSU filter.
		if (!usuarios.isEmpty()) {
			BigDecimal	periodoArmazenagemLog = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno")
			);

			// Zero, negative or missing period means records are kept forever.
			if (periodoArmazenagemLog.intValue() > 0) {
				NativeSql	sql = null;

				try {
					sql = new NativeSql(jdbc);

					sql.appendSql(" DELETE FROM TSIOBCLOG");
					sql.appendSql(" WHERE");
					// Keeps only rows newer than the period. With 30, a row whose DATOCORRENCIA is
					// 30 or more days before the database date is deleted.
					sql.appendSql("    DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
					// User codes go into the text of an IN clause, built with a limit of 1000
					// values per group, instead of a bound parameter.
					sql.appendSql("    AND ").appendSql(SQLUtils.buildINClauseByValues("CODUSU", usuarios, 1000, false));	
							
					sql.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);

					sql.executeUpdate();
				} finally {
					NativeSql.releaseResources(sql);
				}
			}
		}
	}


	/**
	 * Cria o client event de verificação da limpeza de dados da tela de processamento de retorno, se o usuário
	 * não estiver configurado para manter automaticamente os registros mais recentes
     *
	 * @param jdbc
	 * @param codUsu
	 * @throws Exception
	 */

	public static void verificarLimpezaLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {

		// Without a service context that registered the event, the user cannot be asked, so the
		// method does nothing.
		boolean	clientEventIsRegistered = (ServiceContext.getCurrent() != null)
				&& (ServiceContext.getCurrent().clientEventIsRegistered(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT));

		if ((codUsu != null) && (JapeSession.hasCurrentSession()) && (clientEventIsRegistered)) {
			/**
			 * Obter o periodo de armazenagem do log, se zero não realiza a limpeza
			 */

			BigDecimal	periodoArmazenagemLog = BigDecimalUtil.getValueOrZero(
				(BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno")
			);

			/**
			 * Deve limpar agora (S)im, (N)ão ou (?) perguntar depois
			 */

			String 	limparAgora = JapeSession.getPropertyAsString("br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno.limpar.agora");

			// "N" skips cleanup for this call. "S" clears now. Any other value, null included,
			// goes on to decide whether to ask.
			if ((periodoArmazenagemLog.intValue() > 0) && (!"N".equals(limparAgora))) {

				if ("S".equals(limparAgora)) {
					/**
					 * Limpa automaticamente o registro de log
					 */

					limparLogPorUsuario(jdbc, codUsu);
				} else {
					/**
					 * Obtém se o usuário está configurado para manter automaticamente os registros mais recentes
					 */

					boolean	perguntarUsuario = !manterRegMaisRecentesAutomaticamente(jdbc, codUsu);

					// Users set to "M" are never asked; their rows are removed by
					// limparLogPorConfiguracaoUsuario.
					if (perguntarUsuario) {
						/**
						 * O usuário não está usando, então verifica se a limpeza do log é necessária
						 */

						perguntarUsuario = isNecessitaLimparLog(jdbc, codUsu);
					}

					if ((perguntarUsuario) && (periodoArmazenagemLog.intValue() > 0)) {
						/**
						 * Caso contrário lança o client event para perguntar o que fazer.
						 */

						Element eventElement = new Element("event");

						// Sends the period so the client can show how many days are kept.
						XMLUtils.addContentElement(eventElement, "PERMANTPROCRET", periodoArmazenagemLog);

						ServiceContext.getCurrent().addClientEvent(LIMPEZA_LOG_PROCESSAMENTO_CLIENT_EVENT, eventElement);

						// Aborts the current service call after queuing the event; no cleanup or
						// further work happens in this call.
						throw new ServiceCanceledException();
					}
				}
			}
		}
	}


	/**
	 * Retorna TRUE se o usuário possui registros de log mais antigos que o período de armazenagem configurado
	 *
	 * @param jdbc
	 * @param codUsu
	 * @return boolean
	 * @throws Exception
	 */

	private static boolean isNecessitaLimparLog(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		BigDecimal	periodoArmazenagemLog = BigDecimalUtil.getValueOrZero(
			(BigDecimal) MGECoreParameter.getParameter("mgefin.periodo.para.manter.log.processamento.retorno")
		);

		NativeSql	sql = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT 1 FROM TSIOBCLOG");
			sql.appendSql(" WHERE");
			sql.appendSql("    DATOCORRENCIA <= (dbDate() - :PERMANTPROCRET)");
			sql.appendSql("    AND CODUSU = :CODUSU");
			sql.setNamedParameter("PERMANTPROCRET", periodoArmazenagemLog);
			sql.setNamedParameter("CODUSU", codUsu);

			ResultSet rs = null;

			try {
				rs = sql.executeQuery();

				// True as soon as one old row exists; the rows are not counted.
				return rs.next();
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}


	/**
	 * Obtém se o usuário deseja manter automaticamente os registros mais recentes
	 *
	 * @param jdbc
	 * @param codUsu
	 * @return boolean
	 * @throws Exception
	 */

	private static boolean manterRegMaisRecentesAutomaticamente(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		NativeSql	sql = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(QUERY_PREFERENCIAS);
			sql.setNamedParameter("CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO);
			// A real user code limits the query to that user's preference; -1 would return every
			// user's.
			sql.setNamedParameter("CODUSU", codUsu);

			ResultSet rs = null;

			try {
				rs = sql.executeQuery();

				// Only the first row is read. A missing CONFIG or an empty tipoLimpezaLog yields
				// false.
				if (rs.next()) {
					Element config = getClobToElemt(rs, "CONFIG");

					if (config != null) {
						String tipoLimpezaLog = XMLUtils.getContentChildAsString(config, "tipoLimpezaLog");

						if (StringUtils.getEmptyAsNull(tipoLimpezaLog) != null) {
							return ("M".equals(tipoLimpezaLog));
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

		return false;
	}


	/**
	 * Obtém os usuários configurados para manter automaticamente os registros mais recentes
	 *
	 * @param jdbc
	 * @return collection
	 * @throws Exception
	 */

	private static Collection<BigDecimal> getUsuarios(JdbcWrapper jdbc) throws Exception {
		Collection<BigDecimal> usuarios = new ArrayList<BigDecimal>();
		NativeSql	           sql = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(QUERY_PREFERENCIAS);
			sql.setNamedParameter("CHAVE", PREF_PROCESSAMENTO_ARQUIVO_RETORNO);
			// -1 satisfies ":CODUSU = -1" in the query, so every user's preference row is
			// returned.
			sql.setNamedParameter("CODUSU", BigDecimal.ONE.negate());

			ResultSet rs = null;

			try {
				rs = sql.executeQuery();

				while (rs.next()) {
					Element config = getClobToElemt(rs, "CONFIG");

					if (config != null) {
						boolean manterAutRegMaisRecentes = "M".equals(XMLUtils.getContentChildAsString(config, "tipoLimpezaLog"));

						if (manterAutRegMaisRecentes) {
							usuarios.add(rs.getBigDecimal("CODUSU"));
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}

		return usuarios;
	}

	/**
	 * Lê valor de um registro ResultSet e o interpreta como XML
	 *
	 * @param rs
	 * @param fieldName
	 * @return Element
	 * @throws Exception
	 */

	private static Element getClobToElemt(ResultSet rs, String fieldName) throws Exception {
		// A null CONFIG gives null, and callers then treat the user as not set to "M".
		Clob clob = rs.getClob(fieldName);

		if (clob != null) {
			char[] value = null;
			if (clob != null) {
				Reader reader = clob.getCharacterStream();
				value = new char[(int)clob.length()];
				int charsReaden = reader.read(value);

				// A single read must deliver the whole CLOB; a shorter positive count throws with
				// the length and the count read.
				if ((charsReaden > 0) && (charsReaden != (int)clob.length())) {
					throw new Exception(new StringBuilder("Erro ao ler coluna CLOB (larg: ").append(clob.length()).append(", lidos:").append(charsReaden).append(").").toString());
				}

				Document doc = XMLUtils.buildDocumentFromString( new String( value ) );

				// Detached so the element can be used apart from its Document.
				return doc.detachRootElement();
			}
		}

		return null;
	}

}
