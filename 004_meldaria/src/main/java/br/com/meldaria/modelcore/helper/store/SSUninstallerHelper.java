/*
 * Uninstalls a store package by undoing what its install log recorded. deletarPacote reads every
 * log entry for the key, newest CODLOG first. percorreItensPacote sends each entry, by its
 * NOMEINSREG type, to a deletar method that only queues SQL text into deletes, usually the
 * object's rows plus its TSSLOG entry. transacaoDelete then runs the queued statements in order
 * inside one transaction and finally removes the key's TSSHIS history. The session, statement, key
 * and result live in instance fields set up by deletarPacote, which must run before the other
 * steps.
 */
package br.com.meldaria.modelcore.helper.store;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.store.enumerate.TipoItem;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SSUninstallerHelper {

	private JapeSession.SessionHandle hnd = null;
	private EntityFacade dwfFacade = null;
	private JdbcWrapper jdbc = null;
	private NativeSql nSql = null;
	private ResultSet rs = null;
	private String chaves = null;
	/**
	 * Receives "true" only after the history delete succeeds. deletarPacote turns its text into
	 * the Boolean it returns.
	 */
	private final StringBuffer deletado = new StringBuffer();
	/**
	 * Statements are queued in the order the handlers add them, and transacaoDelete executes them
	 * in that order.
	 */
	ArrayList<String> deletes = new ArrayList<>();

	/**
	 * Maps the database dialect to a one-letter code: "O" when getDialect is 0, and "S" for any
	 * other value.
	 */
	public static String retornaTipoBanco() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return jdbc.getDialect() == 0 ? "O" : "S";

	}

	/**
	 * Returns true only when the whole transaction, including the history delete, has run. Any
	 * exception is printed and leaves deletado empty, and new Boolean("") is false.
	 */
	public Boolean deletarPacote(String chave) {
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The NativeSql built on this wrapper is kept in a field and reused by the
			// SQL-building handlers and by the transaction.
			jdbc.openSession();
			nSql = new NativeSql(jdbc);

			chaves = chave;
			FinderWrapper finder= new FinderWrapper("LogInstalacoesMeldariaStore",null, "this.CHAVESS = ?",chaves);
			// Newest first, so deletes are queued in reverse install order. For example, CODLOG 12
			// is handled before 11, and 11 before 10.
			finder.setOrderBy("CODLOG DESC");
			Collection<DynamicVO> itensVO = dwfFacade.findByDynamicFinderAsVO(finder);
			percorreItensPacote(itensVO);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}

		return new Boolean(deletado.toString());
	}

	/**
	 * The loop only queues statements. Execution happens once afterwards, even when the log has no
	 * entries.
	 */
	private void percorreItensPacote(Collection<DynamicVO> itens) throws Exception {
		for (DynamicVO item : itens) {
			String tipoItem = item.asString("NOMEINSREG");
			String identificador = item.asString("PKREG");
			String codLog = item.asBigDecimal("CODLOG").toString();
			defineTipoDoItem(tipoItem,identificador,codLog);
		}
		transacaoDelete();
	}

	private void defineTipoDoItem(String tipoItem, String identificador, String codLog) throws Exception {
		// valueOf throws IllegalArgumentException when NOMEINSREG names no TipoItem constant. That
		// ends the loop before anything executes, and deletarPacote then returns false.
		switch (TipoItem.valueOf(tipoItem)) {
		case ArquivoRelatorio:
			deletarArquivoRelatorio(identificador,codLog);
		case ItemMenu:
			deletarItemMenu(identificador, codLog);
			break;
		case Relatorio:
			deletarRelatorio(identificador, codLog);
			break;
		case Dashboard:
			deletarDashboard(identificador, codLog);
			break;
		case FormatadorRemessa:
			deletarFormatadorRemessa(identificador, codLog);
			break;
		case ItemRemessa:
			deletarItemRemessa(identificador, codLog);
			break;
		case Instancia:
			deletarInstancia(identificador, codLog);
			break;
		case ScriptBD:
			deletarScriptBD(identificador, codLog);
			break;
		case Gadget:
			deletarGadget(identificador, codLog);
			break;
		case TipoTitulo:
			deletarTipoTitulo(identificador, codLog);
			break;
		case GruposTipoTitulo:
			deletarGrupoTipoTitulo(identificador, codLog);
			break;
		case DetalheRetornoMovimentoBco:
			deletarRetornoMovimentoBco(identificador, codLog);
			break;
		case RetornoMovimentoBancario:
			deletarRetornoMovimentoBancario(identificador, codLog);
			break;
		default:
			break;
		}
	}

	
	/**
	 * The only handler that queries while queuing. It finds each NUCONTROLE whose TRDPCO VALOR
	 * equals the identifier and, for each one, queues deletes on TRDPCO, TRDFCO, TRDEVE and
	 * TRDCON. The TSSLOG delete is queued once, whatever the number of matches. The local rs hides
	 * the field of the same name.
	 */
	private void deletarItemMenu(String identificador, String codLog) throws Exception {
		ResultSet rs = null;
		nSql.resetSqlBuf();
		nSql.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE VALOR ='" + identificador + "'");
		rs = nSql.executeQuery();

		while (rs.next()) {
			String nuControle = rs.getString("NUCONTROLE");
			deletes.add("DELETE FROM TRDPCO WHERE VALOR = '" + identificador + "'");
			deletes.add("DELETE FROM TRDPCO WHERE NUCONTROLE = '" + nuControle + "'");
			deletes.add("DELETE FROM TRDFCO WHERE NUCONTROLEFILHO = '" + nuControle + "'");
			deletes.add("DELETE FROM TRDEVE WHERE NUCONTROLE = '" + nuControle + "'");
			deletes.add("DELETE FROM TRDCON WHERE NUCONTROLE = '" + nuControle + "'");
		}

		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = " + codLog);
		nSql.resetSqlBuf();
		JdbcUtils.closeResultSet(rs);
	}

	private void deletarDashboard(String identificador, String codLog) throws Exception {
		// The identifier is concatenated as a numeric literal, without quotes.
		deletes.add("DELETE FROM TSIDSG  WHERE NUDSB = "+ identificador);
		deletes.add("DELETE FROM TSIDSB WHERE NUDSB = " + identificador);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = " + codLog);
	}

	private void deletarGadget(String identificador, String codLog) throws Exception {
		deletes.add("DELETE FROM TSIGDG WHERE NUGDG = "+ identificador);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = " + codLog);
	}
	
	private void deletarRelatorio(String identificador, String codLog) throws Exception {
		deletes.add("DELETE FROM TSIRFE WHERE NURFE ="+ identificador);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = " + codLog);
	}

	private void deletarRetornoMovimentoBco(String identificador, String codLog) throws Exception {
		// The greedy group takes everything between the first "[" and the last "]". For example,
		// "[5,2]" gives pks {"5","2"}. If there are no brackets, nothing is queued, not even the
		// TSSLOG delete.
		Pattern pattern = Pattern.compile("\\[(.*)\\]");
		Matcher matcher = pattern.matcher(identificador);
		String[] pks = null;
		if (matcher.find()) {
			pks = matcher.group(1).split(",");
			deletes.add("DELETE FROM TSIIRT WHERE CODIGO="+pks[0]+ " AND SEQUENCIA="+pks[1]);
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+ codLog);
		}
		
	}
	
	private void deletarRetornoMovimentoBancario(String identificador, String codLog) throws Exception {
		// Strips brackets and the text "PK" to leave the bare key, so "PK[37]" becomes "37".
		String pk = identificador.replace("[", "").replace("]", "").replace("PK", "");
		deletes.add("DELETE FROM TSIRET WHERE CODIGO = "+pk);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+ codLog);
	}
	
	private void deletarArquivoRelatorio(String identificador, String codLog) throws Exception {
		Pattern pattern = Pattern.compile("\\[(.*)\\]");
		Matcher matcher = pattern.matcher(identificador);
		String[] pks = null;
		if (matcher.find()) {
			pks = matcher.group(1).split(",");
			deletes.add("DELETE FROM TSIRFA WHERE NURFE="+pks[0]+ " AND SEQUENCIA="+pks[1]);
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+ codLog);
		}
	}

	private void deletarInstancia(String identificador, String codLog) throws Exception {
		String pk = identificador.replace("[", "").replace("]", "").replace("PK", "");
		deletes.add("DELETE FROM TDDLGC WHERE NUINSTORIG ="+pk);
		deletes.add("DELETE FROM TDDLIG WHERE NUINSTORIG =" +pk);
		deletes.add("DELETE FROM TDDINS WHERE NUINSTANCIA ="+ pk);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = "+codLog);
	}
	


	/**
	 * Here the identifier holds script text. Only scripts containing CREATE are examined, and the
	 * keyword checks run in order, so a later matching keyword overwrites the result of an earlier
	 * one.
	 */
	private void deletarScriptBD(String identificador, String codLog) throws Exception {
		String droped  = null;
		if(identificador.toUpperCase().contains("CREATE") ) {
			if(identificador.toUpperCase().contains("PROCEDURE") ) {
				droped  = retornaTipoScriptParaDrop(identificador, "PROCEDURE");
			}
			if(identificador.toUpperCase().contains("TRIGGER") ) {
				droped = retornaTipoScriptParaDrop(identificador, "TRIGGER");	
			}
			if(identificador.toUpperCase().contains("FUNCTION") ) {
				droped = retornaTipoScriptParaDrop(identificador, "FUNCTION");
			}
			if(identificador.toUpperCase().contains("VIEW") ) {
				droped = retornaTipoScriptParaDrop(identificador, "VIEW");
			}
			if(identificador.toUpperCase().contains("TABLE") ) {
				droped = retornaTipoScriptParaDrop(identificador, "TABLE");
			}
		}
		// The TSSLOG delete is queued either way; only the DROP depends on finding an object name.
		if(droped != null) {
			deletes.add("DROP " +droped);
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+codLog);
		} else {
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+codLog);
		}
	}
	
	/**
	 * Matches the keyword, whitespace, then the shortest run up to the next whitespace, ignoring
	 * case. For example, "CREATE VIEW V_X AS ..." with "VIEW" returns "VIEW V_X". Returns null
	 * when the name has no whitespace after it.
	 */
	public String retornaTipoScriptParaDrop(String identificador, String tipo) {
		Pattern pattern = Pattern.compile("("+tipo.toUpperCase()+"\\s.*?)\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher matcher = pattern.matcher(identificador);
		if(matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	
	private void deletarItemRemessa(String identificador, String codLog) throws Exception {
		Pattern pattern = Pattern.compile("\\[(.*)\\]");
		Matcher matcher = pattern.matcher(identificador);
		String[] pks = null;
		if (matcher.find()) { 
			pks = matcher.group(1).split(",");
			// Three keys: the module is quoted as text, while code and sequence are numeric. For
			// example, "[X,10,1]" gives MODULO='X' AND CODIGO=10 AND SEQUENCIA=1.
			deletes.add("DELETE FROM TSIIRE WHERE MODULO='"+pks[0]+"' AND CODIGO="+pks[1]+ " AND SEQUENCIA="+pks[2]);
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+ codLog);
		}
		
	}

	private void deletarFormatadorRemessa(String identificador, String codLog) throws Exception {
		Pattern pattern = Pattern.compile("\\[(.*)\\]");
		Matcher matcher = pattern.matcher(identificador);
		String[] pks = null;
		if (matcher.find()) { 
			pks = matcher.group(1).split(",");
			deletes.add("DELETE FROM TSIREM WHERE MODULO='"+pks[0]+"' AND CODIGO="+pks[1]);
			deletes.add("DELETE FROM TSSLOG WHERE CODLOG= "+ codLog);
		}
	}

	private void deletarTipoTitulo(String identificador, String codLog) throws Exception {
		String pk = identificador.replace("[", "").replace("]", "").replace("PK", "");
		deletes.add("DELETE FROM TGFTIT WHERE CODTIPTIT ="+pk);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = "+codLog);
	}
	
	
	private void deletarGrupoTipoTitulo(String identificador, String codLog) throws Exception {
		String pk = identificador.replace("[", "").replace("]", "").replace("PK", "");
		deletes.add("DELETE FROM TGFGTT WHERE CODGRUPOTIPTIT ="+pk);
		deletes.add("DELETE FROM TSSLOG WHERE CODLOG = "+codLog);
	}
	
	/**
	 * Runs inside hnd's transaction. Each queued statement executes in list order, and the first
	 * failure is printed and rethrown, ending the block. The history delete runs last, only after
	 * every queued statement has succeeded.
	 */
	public void transacaoDelete() throws Exception  {
		hnd.execWithTX(new JapeSession.TXBlock() {		
			@Override
			public void doWithTx() throws Exception {
				for (String delete : deletes) {
					try {
						nSql.resetSqlBuf();
						nSql.appendSql(delete);
						nSql.executeUpdate();
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
				deletarDoHistorico();			
			}
		});

	}

	/**
	 * Needs chaves set by deletarPacote. If executeUpdate reports false, it throws the registered
	 * error CORE_E05790 instead of marking success.
	 */
	private void deletarDoHistorico() throws Exception {
		nSql.resetSqlBuf();
		nSql.appendSql("DELETE FROM TSSHIS WHERE CHAVESS = :chaves");
		nSql.setNamedParameter("chaves", chaves);
		Boolean sucesso = nSql.executeUpdate();
		if (sucesso) {
			deletado.append("true");
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05790", new Exception("Erro ao deletar do historico"));
		}
	}

}
