package br.com.meldaria.agent;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serviço de execução de queries para serem usados nos agentes.
 */
public class RuntimeServices {

	private String idAgente = null;
	private String idCliente = null;
	private List<Statement> statements;
	private List<JdbcWrapper> sessions;
	private List<ResultSet> resultSets;

	/**
	 * Construtor das RuntimeServices
	 * 
	 * @param idAgente
	 *            - Id do agente que está solicitando o serviço
	 * @param idCliente
	 *            - Id do cliente usado no envio de dados
	 */
	public RuntimeServices(String idAgente, String idCliente) {
		super();
		this.idAgente = idAgente;
		this.idCliente = idCliente;
		statements = new ArrayList<>();
		sessions = new ArrayList<>();
		resultSets = new ArrayList<>();
	}

	/**
	 * Retorna o ID Agente que a instancia dessa classe pertence
	 *
	 * @return ID do agente
	 */
	public String getIdAgente() {
		return idAgente;
	}

	/**
	 * Método para montar um select e executá-lo no banco, deve ser usado para
	 * fazer leituras no banco, dados um ResultSet com o resultado da execução
	 * será devolvido.<br>
	 *
	 * Ao fim de toda leitura realizada no banco através do ResultSet retornado,
	 * é IMPERATIVO se chamar o método closeResources() desta mesma classe.
	 * 
	 * @param select
	 *            - Sentença SQL a ser executada
	 * @return ResultSet com o resultado da consulta ou null em caso de erro
	 */
	public ResultSet buildSelect(String select) {
		ResultSet result = null;
		JdbcWrapper jdbc = null;
		try {
			String validSelect = legitimatizeQuery(select);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			sessions.add(jdbc);
			Statement st = jdbc.getConnection().createStatement();

			statements.add(st);
			result = AgentResultSetProxy.wrapResultSet(st.executeQuery(validSelect));
			resultSets.add(result);
		} catch (IllegalArgumentException e) {
			System.err.println("Problema com a query realizada pelo plugin");
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println("Erro ao acessar banco pelo plugin");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Método para montar um insert e executá-lo no banco, tendo o retorno se o
	 * insert foi executado com sucesso ou não.
	 * 
	 * @param insert
	 *            - Sentença SQL a ser executada
	 * @param parametros
	 *            - Parâmetros para atualização
	 * @return - True se inseriu com sucesso ou False em caso contrário
	 */
	public boolean buildInsert(String insert, List<Object> parametros) {
		String validInsert = legitimatizeInsert(insert);
		Object retorno = doInsertOrUpdate(validInsert, 0, parametros);
		return retorno != null && (Boolean) retorno;
	}

	/**
	 * Método para montar um update e executá-lo no banco, tendo o retorno a
	 * quantidade de registros modificados.
	 * 
	 * @param update
	 *            - Sentença SQL a ser executada
	 * @param parametros
	 *            - Parâmetros para atualização
	 * @return - Quantidades de registros que foram atualizados ou 0 (zero) em
	 *         caso de erro
	 */
	public int buildUpdate(String update, List<Object> parametros) {
		String validUpdate = legitimatizeUpdate(update);
		Object retorno = doInsertOrUpdate(validUpdate, 1, parametros);
		return retorno != null ? (Integer) retorno : 0;
	}

	/**
	 * Privado para atender tanto o insert quanto o update
	 * 
	 * @param query
	 * @param operacao
	 *            - se será uma operação de insert ou de atualização
	 * @param parametros
	 * @return resultado da operação ou null em caso de erro
	 */
	private Object doInsertOrUpdate(String query, int operacao, List<Object> parametros) {
		Object retorno = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			PreparedStatement st = jdbc.getConnection().prepareStatement(query);
			statements.add(st);

			if (parametros != null) {
				for (int i = 0; i < parametros.size(); i++) {
					if (parametros.get(i).getClass() == BigDecimal.class) {
						st.setBigDecimal(i + 1, (BigDecimal) parametros.get(i));
					} else if (parametros.get(i).getClass() == Long.class) {
						st.setLong(i + 1, (Long) parametros.get(i));
					} else if (parametros.get(i).getClass() == String.class) {
						st.setString(i + 1, (String) parametros.get(i));
					} else if (parametros.get(i).getClass() == Timestamp.class) {
						st.setTimestamp(i + 1, (Timestamp) parametros.get(i));
					} else {
						st.setObject(i + 1, parametros.get(i));
					}
				}
			}

			if (operacao == 0) {
				retorno = st.executeUpdate() > 0;
			} else if (operacao == 1) {
				retorno = st.executeUpdate();
			} else {
				throw new IllegalArgumentException("Operação inválida");
			}

		} catch (IllegalArgumentException e) {
			System.err.println("Problema com a query realizada pelo plugin");
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println("Erro ao acessar banco pelo plugin");
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return retorno;
	}

	/**
	 * Método para montar um delete e executá-lo no banco, tendo o retorno a
	 * quantidade de registros deletados.
	 * 
	 * @param delete
	 *            - Sentença SQL a ser executada
	 * @return - Quantidades de registros que foram atualizados ou 0 (zero) em
	 *         caso de erro
	 */
	public int buildDelete(String delete) {
		int deletados = 0;
		JdbcWrapper jdbc = null;
		try {
			String validDelete = legitimatizeDelete(delete);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			Statement st = jdbc.getConnection().createStatement();
			statements.add(st);
			deletados = st.executeUpdate(validDelete);
		} catch (IllegalArgumentException e) {
			System.err.println("Problema com a query realizada pelo plugin");
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println("Erro ao acessar banco pelo plugin");
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return deletados;
	}

	/**
	 * Metódo para montar uma chamada a uma procedure no banco de dados,
	 * precisa-se dos parâmetros de entrada e de saída.<br>
	 * <br>
	 * Ao final da utilização do CallableStatement retornado, é IMPERATIVO que
	 * se chame o método closeResources().<br>
	 * <br>
	 * Para ver como sera que será executado no banco, basta dar um olhado no
	 * método legitimatizeCall().
	 * 
	 * @param call
	 *            a procedure a ser executada
	 * @param paramsIn
	 *            lista de objetos de entrada para a procedure, na ordem
	 *            correta.
	 * @param paramsOut
	 *            lista de objetos de saída para a procedure. Serve apenas para
	 *            indicar os tipos de saída, registrados após os de entrada.
	 * @return CallableStatement com o resultado da chamada ou null em
	 *         caso de erro
	 */
	public CallableStatement buildCall(String call, List<Object> paramsIn, List<Object> paramsOut) {
		CallableStatement stProxy = null;
		JdbcWrapper jdbc = null;
		try {
			String validCall = legitimatizeCall(call);
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			jdbc.openSession();
			sessions.add(jdbc);
			CallableStatement st = jdbc.getConnection().prepareCall(validCall);
			statements.add(st);
			int inSize = paramsIn.size();

			for (int i = 0; i < inSize; i++) {
				if (paramsIn.get(i).getClass() == BigDecimal.class) {
					st.setBigDecimal(i + 1, (BigDecimal) paramsIn.get(i));
				} else if (paramsIn.get(i).getClass() == String.class) {
					st.setString(i + 1, (String) paramsIn.get(i));
				} else if (paramsIn.get(i).getClass() == Timestamp.class) {
					st.setTimestamp(i + 1, (Timestamp) paramsIn.get(i));
				} else {
					st.setObject(i + 1, paramsIn.get(i));
				}
			}

			for (Object param : paramsOut) {
				inSize++;
				if (param.getClass() == BigDecimal.class) {
					st.registerOutParameter(inSize, Types.DECIMAL);
				} else if (param.getClass() == String.class) {
					st.registerOutParameter(inSize, Types.VARCHAR);
				} else if (param.getClass() == Timestamp.class) {
					st.registerOutParameter(inSize, Types.TIMESTAMP);
				} else {
					st.registerOutParameter(inSize, Types.OTHER);
				}
			}

			st.execute();
			stProxy = AgentCallableStatementProxy.wrapStatement(st);
		} catch (IllegalArgumentException e) {
			System.err.println("Problema com a query realizada pelo plugin");
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println("Erro ao acessar banco pelo plugin");
			e.printStackTrace();
		}
		return stProxy;
	}

	/**
	 * Método para recuperar as informações de meta-dados do banco.
	 * 
	 * @return o meta-dados do banco ou null em caso de erro
	 */
	public DatabaseMetaData getDatabaseMetaData() {
		DatabaseMetaData metadata = null;

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sessions.add(jdbc);
			metadata = AgentDataBaseMetadataProxy.wrapDatabaseMetaData(jdbc.getConnection().getMetaData());
		} catch (IllegalArgumentException e) {
			System.err.println("Problema com a query realizada pelo plugin");
			e.printStackTrace();
		} catch (SQLException e) {
			System.err.println("Erro ao acessar banco pelo plugin");
			e.printStackTrace();
		}

		return metadata;
	}

	/**
	 * Permite realizar o envio de dados ao hub, apenas quando há um cliente
	 * definido.
	 * 
	 * @param alias
	 *            - Identificação dos dados enviados
	 * @param data
	 *            - Dados em byte
	 * @return True se enviado com sucesso, False em caso contrário
	 */
	public boolean sendDataToHub(String alias, byte[] data) {
		if (!StringUtils.isEmpty(idCliente)) {
			AgentRuntime.log(" send.. " + alias);
			AgentHubClient hubClient = new AgentHubClient();
			InputStream is = new ByteArrayInputStream(data);
			return hubClient.requestSendData(alias, idAgente, idCliente, is);
		}
		AgentRuntime.log(" !send.. " + alias);
		return false;
	}

	/**
	 * Fecha os recursos utilizados pela classe RuntimeServices, todos os
	 * recursos abertos por esta classe devem ser fechados antes de sair do
	 * agente.<br>
	 * <br>
	 * Não fechar os recursos utilizados implicará na não liberação das conexões
	 * com o banco e também os resultSets não poderão ser fechados.
	 */
	public void closeResources() {
		try {
			for (Statement statement : statements) {
				statement.close();
			}
			for (ResultSet result : resultSets) {
				result.close();
			}
			for (JdbcWrapper jdbc : sessions) {
				JdbcWrapper.closeSession(jdbc);
			}
		} catch (SQLException e) {
			System.err.println("Erro ao fechar statements do plugin");
			e.printStackTrace();
		}
	}

	/**
	 * Função para limpar uma query de possíveis maldades (o que vai no banco). 
     * <br><br>
	 * Deve ser passada uma código somente de SELECT, declarações de UPDATE,
	 * INSERT, DELETE, EXEC ou CALL não são permitidas.
	 * 
	 * @param sql - Sql original
	 * 
	 * @return SQL processada e validada.
	 */
	private String legitimatizeQuery(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		} else {
			Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", PATTERN_FLAGS);
			sql = comentRegex.matcher(sql).replaceAll("").trim();
			Pattern hasUpdInstPatt = Pattern.compile("\\bupdate\\b|\\binsert\\b|\\bdelete\\b|\\bexec\\b|\\bcall\\b", PATTERN_FLAGS);
			Matcher matcher = hasUpdInstPatt.matcher(sql);
			if (matcher.find()) {
				throw new IllegalArgumentException("Permitido apenas a execução de consultas, a instrução possui 'UPDATE', 'INSERT', 'DELETE', 'EXEC' ou 'CALL' e tais comandos não são permitidos.");
			}
		}
		return sql;
	}

	/**
	 * Função para limpar uma instrução de INSERT de possíveis maldades.
	 * 
	 * Deve ser passada uma código somente de INSERT, declarações de SELECT,
	 * UPDATE, DELETE, EXEC ou CALL estão passíveis de exceção.
	 * 
	 * @param sql - Sql original
	 * 
	 * @return SQL processada e validada.
	 */
	private String legitimatizeInsert(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		} else {
			Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", PATTERN_FLAGS);
			sql = comentRegex.matcher(sql).replaceAll("").trim();
			Pattern hasUpdInstPatt = Pattern.compile("\\bupdate\\b|\\bselect\\b|\\bdelete\\b|\\bexec\\b|\\bcall\\b", PATTERN_FLAGS);
			Matcher matcher = hasUpdInstPatt.matcher(sql);
			if (matcher.find()) {
				throw new IllegalArgumentException("Permitido apenas a execução de inserções, a instrução possui 'SELECT', 'UPDATE', 'DELETE', 'EXEC' ou 'CALL' e tais comandos não são permitidos.");
			}
		}
		return sql;
	}

	/**
	 * Função para limpar uma instrução de UPDATE de possíveis maldades.
	 * 
	 * Deve ser passada uma código somente de UPDATE, declarações de SELECT,
	 * INSERT, DELETE, EXEC ou CALL estão passíveis de exceção.
	 * 
	 * @param sql - Sql original
	 * 
	 * @return SQL processada e validada.
	 */
	private String legitimatizeUpdate(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		} else {
			Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", PATTERN_FLAGS);
			sql = comentRegex.matcher(sql).replaceAll("").trim();
			Pattern hasUpdInstPatt = Pattern.compile("\\binsert\\b|\\bselect\\b|\\bdelete\\b|\\bexec\\b|\\bcall\\b", PATTERN_FLAGS);
			Matcher matcher = hasUpdInstPatt.matcher(sql);
			if (matcher.find()) {
				throw new IllegalArgumentException("Permitido apenas a execução de atualizações, a instrução possui 'SELECT', 'INSERT', 'DELETE', 'EXEC' ou 'CALL' e tais comandos não são permitidos.");
			}
		}
		return sql;
	}

	/**
	 * Função para limpar uma instrução de DELETE de possíveis maldades.
	 * 
	 * Deve ser passada uma código somente de DELETE, declarações de SELECT,
	 * INSERT, UPDATE, EXEC ou CALL estão passíveis de exceção.
	 * 
	 * @param sql - Sql original
	 * 
	 * @return SQL processada e validada.
	 */
	private String legitimatizeDelete(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		} else {
			Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", PATTERN_FLAGS);
			sql = comentRegex.matcher(sql).replaceAll("").trim();
			Pattern hasUpdInstPatt = Pattern.compile("\\binsert\\b|\\bselect\\b|\\bupdate\\b|\\bexec\\b|\\bcall\\b", PATTERN_FLAGS);
			Matcher matcher = hasUpdInstPatt.matcher(sql);
			if (matcher.find()) {
				throw new IllegalArgumentException("Permitido apenas a execução de atualizações, a instrução possui 'SELECT', 'INSERT', 'UPDATE', 'EXEC' ou 'CALL' e tais comandos não são permitidos.");
			}
		}
		return sql;
	}

	/**
	 * Função para validar uma instrução CALL.
	 * 
	 * Deve ser passada uma código somente de CALL, declarações de SELECT, UPDATE,
	 * INSERT, DELETE estão passíveis de exceção e não serão executadas.
	 * 
	 * @param sql - Sql original
	 * 
	 * @return SQL processada e validada.
	 */
	private String legitimatizeCall(String sql) {
		if (sql == null || "".equals(sql.trim())) {
			throw new IllegalArgumentException("Instrução inválida ou vazia!");
		} else {
			Pattern comentRegex = Pattern.compile("/\\*.*?\\*/|--.*?$", PATTERN_FLAGS);
			sql = comentRegex.matcher(sql).replaceAll("").trim();
			Pattern hasUpdInstPatt = Pattern.compile("\\binsert\\b|\\bselect\\b|\\bupdate\\b|\\bdelete\\b", PATTERN_FLAGS);
			Matcher matcher = hasUpdInstPatt.matcher(sql);
			if (matcher.find()) {
				throw new IllegalArgumentException("Permitido apenas a execução de atualizações, a instrução possui 'SELECT', 'INSERT', 'UPDATE' ou 'DELETE' e tais comandos não são permitidos.");
			}
		}

		return sql;
	}

	/**
	 * PATTERN_FLAGS utilizados nos patterns de verificação da instrução SQL:
	 * trata instruções com várias linhas (MULTILINE e DOTALL), ignora a
	 * diferença de caixas (maiúsculo ou minúsculo) também em unicode.
	 */
	private static final int PATTERN_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL
			| Pattern.UNICODE_CASE;

}
