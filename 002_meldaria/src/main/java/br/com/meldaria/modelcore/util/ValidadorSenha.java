/*
 * Validates passwords and tracks login attempts for user accounts, using access-log rows and
 * system parameters read through MGECoreParameter. registraLog writes one row through the
 * LogAcesso entity. registraSenhaErrada and validaUltimoAcesso read rows from TSILAC and, past
 * their limits, call bloquear, which logs a BLOQUEADO row and may queue a notice e-mail through
 * enviarEmail. validaBloqueio reads those BLOQUEADO rows back to decide whether a block is still
 * in force. validaSenha checks a candidate password against length, character-class, repetition,
 * sequence and name-fragment rules taken from a ConfigSenha or from parameters, and
 * ehSenhaFracaSup matches a stored hash against a set built once at class load.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ValidadorSenha {

	/**
	 * Upper-case hex hashes for the user "SUP" combined with weak passwords; the static block
	 * fills it once and only ehSenhaFracaSup reads it.
	 */
	private static final Set<String> senhasSupFracas;
	/**
	 * Numeric sequences treated as weak passwords, both on their own and with "SUP" added before
	 * or after them.
	 */
	private static final String[] senhasFracas = { "123", "321", "1234", "4321", "12345", "54321", "123456", "654321" };

	static {
		senhasSupFracas = new HashSet<>();
		try {
			String supName = "SUP";
			// Entries are upper-cased so ehSenhaFracaSup can match hashes whatever the case of
			// their hex letters; "SUP" itself plus three variants of each of the eight values
			// gives at most 25 hashes.
			senhasSupFracas.add(PasswordFormat.getSenhaHexMD5(supName, supName).toUpperCase());
			for (String senha : senhasFracas) {
				senhasSupFracas.add(PasswordFormat.getSenhaHexMD5(supName, senha).toUpperCase());
				senhasSupFracas.add(PasswordFormat.getSenhaHexMD5(supName, supName + senha).toUpperCase());
				senhasSupFracas.add(PasswordFormat.getSenhaHexMD5(supName, senha + supName).toUpperCase());
			}
		} catch (Exception e) {
			// A failure is only printed, so the set keeps the hashes added before the failure and
			// the class still loads.
			e.printStackTrace();
		}
	}

	/**
	 * Método para pegar as regras de formação necessárias para validar a senha
	 * do usuário
	 */
	public static Map<String, BigDecimal> getRegrasSenha() throws Exception {
		// Reads the password-rule keys from TSIPAR into a key-to-integer map; a key with no row is
		// simply absent from the returned map.
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);

			PreparedStatement ps = jdbcWrapper
					.getPreparedStatement("SELECT CHAVE, INTEIRO FROM TSIPAR WHERE CHAVE IN ('QTDDIGSEQNOME','TIPDIG1','TIPDIG2','TIPDIG3','TIPDIG4','QTDMAXREPSEQ','TAMMINSENHA')");
			
			ResultSet rs = ps.executeQuery();
			Map<String, BigDecimal> regras = new HashMap<String, BigDecimal>();
			while (rs.next()) {
				regras.put(rs.getString(1), rs.getBigDecimal(2));
			}
			return regras;
		} finally {
			// Closing in finally releases the session even when the query throws.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Método para logar tentativas de acessar o sistema
	 */
	public static void registraLog(String nomeUsu, String hostName, String ip, String modulo, boolean sucesso)
			throws Exception {
	    // Every log write waits one second first, so each logged failure, and each block, costs
	    // that pause.
	    Thread.sleep(1000);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Builds a LogAcesso value with defaults and then sets its columns: HOSTNAME and TERMINAL
		// both get the host name, SID and CODPROD are zero, and SUCESSO is stored as S or N.
		DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogAcesso");
		vo.setProperty("USUARIO", nomeUsu);
		vo.setProperty("HOSTNAME", hostName);
		vo.setProperty("TERMINAL", hostName);
		vo.setProperty("IP", ip);
		vo.setProperty("MODULO", modulo);
		vo.setProperty("SID", BigDecimalUtil.ZERO_VALUE);
		vo.setProperty("CODPROD", BigDecimalUtil.ZERO_VALUE);
		vo.setProperty("DHACESSO", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("SUCESSO", sucesso ? "S" : "N");
		dwfEntityFacade.createEntity("LogAcesso", (EntityVO) vo);
	}

	/**
	 * Método para logar tentativas de acessar o sistema
	 */
	public static void registraLog(String nomeUsu, String hostName, String ip, boolean sucesso) throws Exception {
		// Uses module MeldariaW, so ordinary login rows differ from the BLOQUEADO rows that
		// bloquear writes.
		registraLog(nomeUsu, hostName, ip, "MeldariaW", sucesso);
	}

	/**
	 * Método para registrar uma tentativa de acesso com senha errada e,
	 * caso o número de tentativas exceda o configurado, registrar o bloqueio da conta
	 */
	public static boolean registraSenhaErrada(String nomeUsu, String hostName, String ip) throws Exception {
		int numMaxTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("num.max.tentativa.acesso")).intValue();
		// A limit of zero or less turns lockout off: no failure is logged and false is returned.
		if (numMaxTentativaAcesso <= 0) {
			return false;
		}

		// The failure is logged before counting, so the query below can include this attempt.
		registraLog(nomeUsu, hostName, ip, false);

		int tmpContTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.min.cont.tentativa.acesso")).intValue();
		Timestamp dtInicio = null;
		Calendar cal = new GregorianCalendar();
		// A window of zero minutes starts the count at the current instant; otherwise it starts
		// that many minutes back, e.g. 10 gives now minus 10 minutes.
		if (tmpContTentativaAcesso == 0) {
			dtInicio = new Timestamp(cal.getTimeInMillis());
		} else {
			cal.add(Calendar.MINUTE, -tmpContTentativaAcesso);
			dtInicio = new Timestamp(cal.getTimeInMillis());
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer sqlBuf = new StringBuffer(256);
			// Counts failures since dtInicio, but the NOT EXISTS makes the count zero whenever any
			// successful access by the user falls in the same window.
			sqlBuf.append(" SELECT COUNT(*)");
			sqlBuf.append(" FROM TSILAC");
			sqlBuf.append(" WHERE DHACESSO >= ? AND");
			sqlBuf.append(" \tSUCESSO = 'N' AND");
			sqlBuf.append(" \tUSUARIO = ? AND");
			sqlBuf.append(" \tNOT EXISTS (SELECT 1");
			sqlBuf.append(" \t\t\t\tFROM TSILAC LAC2");
			sqlBuf.append(" \t\t\t\tWHERE DHACESSO >= ? AND");
			sqlBuf.append(" \t\t\t\tSUCESSO = 'S' AND");
			sqlBuf.append(" \t\t\t\tUSUARIO = ?)");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(sqlBuf.toString());
			ps.setQueryTimeout(0);
			ps.setTimestamp(1, dtInicio);
			ps.setString(2, nomeUsu);
			ps.setTimestamp(3, dtInicio);
			ps.setString(4, nomeUsu);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				int numTentativas = rs.getInt(1);
				// Lockout needs strictly more failures than the limit: with a limit of 3 the count
				// must reach 4, and true is returned only after bloquear has logged the block.
				if (numTentativas > numMaxTentativaAcesso) {
					Thread.sleep(1000);
					bloquear(nomeUsu, hostName, ip, false, dwfEntityFacade);
					return true;
				}
			}

			return false;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Método para validar o status da conta do usuário (se está bloqueado ou não)
	 */
	public static void validaBloqueio(String nomeUsu, String ip, String hostName) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			// Block length in days; zero or less means the block never ends on its own.
			int tempBloqAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.acesso")).intValue();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuilder buf = new StringBuilder();

			// The subquery finds the user's latest row that is not a successful BLOQUEADO marker,
			// and the outer query takes the earliest marker after it, which is the start of the
			// block still in force. With no marker after that row the result is NULL and the user
			// passes.
			buf.append("SELECT MIN(DHACESSO)");
			buf.append("  FROM TSILAC LAC ");
			buf.append("  WHERE  LAC.DHACESSO >  ( SELECT MAX(LAC2.DHACESSO) ");
			buf.append("                            FROM TSILAC LAC2 WHERE LAC2.USUARIO = ? ");
			buf.append("                            AND NOT (LAC2.MODULO = 'BLOQUEADO' AND LAC2.SUCESSO = 'S') )");
			buf.append("  AND LAC.USUARIO = ? AND LAC.MODULO = 'BLOQUEADO' AND LAC.SUCESSO = 'S' ");

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setString(1, nomeUsu);
			ps.setString(2, nomeUsu);
			ps.setQueryTimeout(0);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				Timestamp dtInicialDoBloqueioCorrente = rs.getTimestamp(1);
				if (dtInicialDoBloqueioCorrente != null) {
					Calendar calFinalBloq = new GregorianCalendar();
					calFinalBloq.setTimeInMillis(dtInicialDoBloqueioCorrente.getTime());
					// Example: with a length of 2, a block that started on day D at 08:00 ends on
					// day D+2 at 08:00; the error below is thrown before that instant, or always
					// when the length is not positive.
					calFinalBloq.add(Calendar.DATE, tempBloqAcesso);
					if (tempBloqAcesso <= 0 || calFinalBloq.getTimeInMillis() > System.currentTimeMillis()) {
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						int tempoDiasSemAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();
						StringBuffer msg = new StringBuffer();
						msg.append("Usuário está bloqueado desde " + df.format(dtInicialDoBloqueioCorrente)
								+ ", pois ficou mais de " + tempoDiasSemAcesso + " dia(s) sem acessar o sistema.");
						msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
						if (tempBloqAcesso <= 0) {
							msg.append(".");
						} else {
							msg.append("\nou aguarde o desbloqueio automático programado para "
								+ df.format(calFinalBloq.getTime()) + ".");
						}
						// The exception is registered through SKError under CORE_E04816 and the
						// returned object is thrown, so callers receive the message built above.
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04816", new IllegalArgumentException(msg.toString()));
					}
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}
	
	
	/**
	 * Explicit rules that replace the parameter lookups when passed to validaSenha; validaSenha
	 * and validarPedacoNome read the fields directly, and a field left unset stays 0, which turns
	 * its rule off (for maxDigitosRepSeq, any value up to 1 does).
	 */
	public static final class ConfigSenha {
		int tamMinSenha; 
		int tamSeqNome;
		int contMaiusculo; 
		int contMinusculo; 
		int contNumeros; 
		int contCharEspec;
		int maxDigitosRepSeq;
		
		public void setTamMinSenha(int tamMinSenha) {
			this.tamMinSenha = tamMinSenha;
		}
		
		public void setTamSeqNome(int tamSeqNome) {
			this.tamSeqNome = tamSeqNome;
		}
		
		public void setContMaiusculo(int contMaiusculo) {
			this.contMaiusculo = contMaiusculo;
		}
		
		public void setContMinusculo(int contMinusculo) {
			this.contMinusculo = contMinusculo;
		}
		
		public void setContNumeros(int contNumeros) {
			this.contNumeros = contNumeros;
		}
		
		public void setContCharEspec(int contCharEspec) {
			this.contCharEspec = contCharEspec;
		}
		
		public void setMaxDigitosRepSeq(int maxDigitosRepSeq) {
			this.maxDigitosRepSeq = maxDigitosRepSeq;
		}
	}
	

	/**
	 * Método para validar a senha do usuário de acordo com a configuração parametrizada
	 */
	public static void validaSenha(String senha, String nomeUsu, String nomeUsuCompleto) throws Exception {
		// Passing null makes every rule come from MGECoreParameter.
		validaSenha(senha, nomeUsu, nomeUsuCompleto, null);
	}

	/**
	 * Método para validar a senha do usuário de acordo com a configuração parametrizada
	 */
	public static void validaSenha(String senha, String nomeUsu, String nomeUsuCompleto, ConfigSenha cfg) throws Exception {
		if (senha == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04817", new IllegalArgumentException("A senha deve ser informada"));
		}

		// Trimming comes before every check, so leading and trailing spaces never count toward
		// length or character classes.
		senha = senha.trim();

		// Each rule takes the ConfigSenha field when cfg is given and otherwise the named
		// parameter.
		int tamMinSenha = cfg == null ? MGECoreParameter.getParameterAsInt("tam.minimo.senha") : cfg.tamMinSenha;
		if (senha.length() < tamMinSenha) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04819", new IllegalArgumentException(String.format(
					"A Senha deve ser composta de no mínimo %d dígitos.", tamMinSenha)));
			}

		int contMaiusculo = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.letra.maiuscula.senha") : cfg.contMaiusculo;
		// The param copies keep the required counts for the error message, because the loop below
		// decrements the working counters.
		int paramContMaiusculo = contMaiusculo;
		int contMinusculo = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.letra.minuscula.senha") : cfg.contMinusculo;
		int paramcontMinusculo = contMinusculo;
		int contNumeros = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.numeros.senha") : cfg.contNumeros;
		int paramContNumeros = contNumeros;
		int contCharEspec = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.caracteres.especiais.senha") : cfg.contCharEspec;
		int paramContCharEspec = contCharEspec;

		int totalCont = contMaiusculo + contMinusculo + contNumeros + contCharEspec;
		// When no class counts are required, the class checks are skipped; otherwise the password
		// must be at least as long as their sum, e.g. 1+1+2+1 requires five characters.
		if (totalCont > 0) {
			if (senha.length() < totalCont) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04820", new IllegalArgumentException("Senha menor que o permitido!"));
			}

			// Conta as letras ou dígitos
			for (char ch : senha.toCharArray()) {
				// Each character lowers at most one counter, tested in the order upper, lower,
				// digit, special; characters in none of these, such as '-' or an inner space,
				// count toward nothing.
				if (Character.getType(ch) == Character.UPPERCASE_LETTER) {
					contMaiusculo--;
				} else if (Character.getType(ch) == Character.LOWERCASE_LETTER) {
					contMinusculo--;
				} else if (Character.isDigit(ch)) {
					contNumeros--;
				} else if (isCaracterEspecial(ch)) {
					contCharEspec--;
				}
			}

			// Verifica se a senha atende a regra
			if (contMaiusculo > 0 || contMinusculo > 0 || contNumeros > 0 || contCharEspec > 0) {
				StringBuffer msg = new StringBuffer();
				msg.append("Senha não está respeitando as regras de formação.");
				msg.append(" Veja:\n\n");
				if (contMaiusculo > 0) {
					msg.append("- ");
					msg.append("Senha deve conter pelo menos " + paramContMaiusculo + " dígitos em maiúsculo");
					msg.append("\n ");
				}
				if (contMinusculo > 0) {
					msg.append("- ");
					msg.append("Senha deve conter pelo menos " + paramcontMinusculo + " dígitos em minúsculo");
					msg.append("\n ");
				}
				if (contNumeros > 0) {
					msg.append("- ");
					msg.append("Senha deve conter pelo menos " + paramContNumeros + " números.");
					msg.append("\n ");
				}
				if (contCharEspec > 0) {
					msg.append("- ");
					msg.append("Senha deve conter pelo menos " + paramContCharEspec + " caracteres especiais.");
					msg.append("\n ");
				}

				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04821", new IllegalArgumentException(msg.toString()));
			}
		}

		// Upper-casing makes the repetition check ignore case, so "aA" counts as two equal
		// characters.
		senha = senha.toUpperCase();
		int tamSenha = senha.length();

		int maxDigitosRepSeq = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.max.digitos.repetidos.seq.senha") : cfg.maxDigitosRepSeq;

		// A limit of 0 or 1 skips both the repetition and the sequence checks.
		if (maxDigitosRepSeq > 1) {
			// Qtd máxima de caracteres repetidos
			for (int i = 0; i <= tamSenha - maxDigitosRepSeq; i++) {
				char ch = senha.charAt(i);
				int cont = 0;
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					if (j < tamSenha && ch == senha.charAt(j)) {
						cont++;
					}
				}
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04822", new IllegalArgumentException(
							"Senha está repetindo dígitos mais que o permitido. Quantidade máxima = "
									+ maxDigitosRepSeq));
				}
			}

			// Qtd máxima de sequência de números
			for (int i = 0; i <= tamSenha - maxDigitosRepSeq; i++) {
				// Character.getNumericValue gives 0-9 for digits and 10-35 for the letters A-Z, so
				// letters also form sequences: with a limit of 2, both "123" and "ABC" (10, 11,
				// 12) are rejected as ascending.
				int ch = Character.getNumericValue(senha.charAt(i));
				int cont = 0;
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					// A match must continue from the previous one, so the limit is reached only by
					// a contiguous run of maxDigitosRepSeq + 1 rising values.
					if (j < tamSenha && ch + cont + 1 == Character.getNumericValue(senha.charAt(j))) {
						cont++;
					}
				}
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04823", new IllegalArgumentException(
							"Senha contém seqüências maiores que o permitido. Quantidade máxima = "
									+ maxDigitosRepSeq));
				}

				cont = 0;
				// The same window is tested again for falling values, e.g. "321" or "CBA" with a
				// limit of 2.
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					if (j < tamSenha && ch - (cont + 1) == Character.getNumericValue(senha.charAt(j))) {
						cont++;
					}
				}
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04824", new IllegalArgumentException(
							"Senha contém seqüências decrescentes maiores que o permitido. Quantidade máxima = "
									+ maxDigitosRepSeq));
				}
			}
		}

		// Validar pedaço do nome com a senha
		validarPedacoNome(nomeUsu, senha, cfg);
		// The login name is always checked; the full name is checked only when
		// StringUtils.getEmptyAsNull does not turn it into null.
		if (StringUtils.getEmptyAsNull(nomeUsuCompleto) != null) {
			validarPedacoNome(nomeUsuCompleto, senha, cfg);
		}

	}

	/**
	 * Método para validar o último acesso do usuário de acordo com a
	 * quantidade de dias parametrizada
	 */
	public static boolean validaUltimoAcesso(String nomeUsu, String hostName, String ip) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		int tempoDiasSemAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();

		try {
			// A limit of zero or less turns the inactivity check off and returns true without
			// querying.
			if (tempoDiasSemAcesso <= 0) {
				return true;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);

			// Takes the latest access date among all of the user's rows, whatever their module or
			// result.
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(
					"SELECT MAX (onlydate(DHACESSO)) AS ULTIMOACESSO FROM TSILAC WHERE USUARIO = ?");
			ps.setQueryTimeout(0);
			ps.setString(1, nomeUsu);
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				// Today's time is cleared so the comparison runs on dates only; the result of
				// TimeUtils.getDifference must exceed the limit, e.g. with a limit of 30 a gap of
				// 31 blocks the user and returns false, while 30 does not.
				Timestamp now = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
				Timestamp dtUltimoAcesso = rs.getTimestamp(1);

				// A user with no rows gets a NULL maximum and is accepted.
				if (dtUltimoAcesso != null) {
					long days = TimeUtils.getDifference(now, dtUltimoAcesso);

					if (days > tempoDiasSemAcesso) {
						bloquear(nomeUsu, hostName, ip, true, dwfEntityFacade);
						return false;
					}
				}

			}

			return true;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	public static boolean ehSenhaFracaSup(String hash) {
		// A null hash, or one equal to StringUtils.replicate("-", 10), is treated as weak.
		if (hash == null || hash.equals(StringUtils.replicate("-", 10))) {
			return true;
		}
		
		// Upper-casing lets the hash match the entries stored by the static block.
		return senhasSupFracas.contains(hash.toUpperCase());
	}

	/**
	 * <p>
	 * Bloquear o uso do sistema ao usuário informado e enviar e-mail caso
	 * esteja configurado.
	 * <p>
	 * 
	 * @param nomeUsu
	 *            <p>
	 *            usuário que será bloqueado
	 *            <p>
	 * @param dwfEntityFacade
	 *            <p>
	 *            fachada para envio do e-mail
	 *            <p>
	 */
	private static void bloquear(String nomeUsu, String hostName, String ip, boolean diasSemAcesso,
			EntityFacade dwfEntityFacade) throws Exception {
		// Registra o bloqueio
		registraLog(nomeUsu, hostName, ip, "BLOQUEADO", true);

		// The successful BLOQUEADO row logged just above is the marker validaBloqueio looks for;
		// the e-mail below is optional.
		String email = (String)MGECoreParameter.getParameter("email.aviso.restricao.acesso");
		// An empty or missing address skips the e-mail; the block is logged either way.
		email = StringUtils.getEmptyAsNull(email);

		if (email != null) {
			// Montar a mensagem
			StringBuilder msg = new StringBuilder();
			// The message repeats the parameter values behind the block: the inactivity day limit,
			// or the attempt limit, counting window and block length for repeated failures.
			if (diasSemAcesso) {
				BigDecimal tmpBlqDiasSemAcesso = (BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso");
				msg.append("Usuário Bloqueado - Mais de  ").append(tmpBlqDiasSemAcesso)
						.append(" dias sem acessar o Sistema.");
				msg.append("\nUsuário: ").append(nomeUsu);
			} else {
				BigDecimal numMaxTentativaAcesso = (BigDecimal) MGECoreParameter.getParameter("num.max.tentativa.acesso");
				msg.append("Usuário Bloqueado - Número Máximo de Tentativas de Acesso\n");
				msg.append("Usuário ").append(nomeUsu).append(" excedeu o limite de ").append(numMaxTentativaAcesso);
				BigDecimal tmpTentAcesso = (BigDecimal) MGECoreParameter.getParameter("tmp.min.cont.tentativa.acesso");
				msg.append(" tentativa(s) num período de ").append(tmpTentAcesso).append(" minuto(s)");
				BigDecimal tmpBlqAcesso = (BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.acesso");
				msg.append(" e seu acesso ao Sistema está bloqueado por ").append(tmpBlqAcesso).append(" dia(s).");
			}

			enviarEmail(msg.toString(), email, dwfEntityFacade);
		}
	}

	/**
	 * <p>
	 * Enfileirar e-mail no MSD para avisar ao adm que o usuário foi bloqueado.
	 * <p>
	 * 
	 * @param mensagem
	 *            <p>
	 *            mensagem que será enviada
	 *            <p>
	 * @param email
	 *            <p>
	 *            e-mail do destinatário
	 *            <p>
	 * @param dwfEntityFacade
	 *            <p>
	 *            fachada de acesso
	 *            <p>
	 */
	private static void enviarEmail(String mensagem, String email, EntityFacade dwfEntityFacade) throws Exception {
		// Enfileirar e-mail
		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem",
				MSDFilaMensagemVO.class);
		// Only enqueues a MSDFilaMensagem row with status Pendente, send type E and at most three
		// send attempts; no message is sent here.
		filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		// The body is stored as a char array, the type that MSDFilaMensagemVO.setMENSAGEM takes.
		filaVO.setMENSAGEM(mensagem.toCharArray());
		filaVO.setEMAIL(email);
		filaVO.setASSUNTO("Usuário Bloqueado");
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
	}

	private static boolean isCaracterEspecial(char ch) {
		char[] caracEspec = new char[] { '!', '@', '#', '$', '%', '\u00a8', '&', '*', '(', ')', '>', '<', '?', '/' };
		for (char c : caracEspec) {
			if (c == ch) {
				return true;
			}
		}
		return false;
	}

	private static void validarPedacoNome(String nome, String senha, ConfigSenha cfg) throws Exception {
		// Validar pedaço do nome com a senha
		String nomeUpper = nome.toUpperCase();
		String nomeAux = "";
		// Both strings are reduced to upper-case letters only, dropping spaces, digits and
		// symbols: "Ana Souza" becomes "ANASOUZA" and "xSouza1" becomes "XSOUZA".
		for (int i = 0; i < nomeUpper.length(); i++) {
			char ch = nomeUpper.charAt(i);
			if (Character.getType(ch) == Character.UPPERCASE_LETTER) {
				nomeAux += ch;
			}
		}

		String senhaUpper = senha.toUpperCase();
		String senhaAux = "";
		for (int i = 0; i < senhaUpper.length(); i++) {
			char ch = senhaUpper.charAt(i);
			if (Character.getType(ch) == Character.UPPERCASE_LETTER) {
				senhaAux += ch;
			}
		}
		
		int tamSeqNome = cfg == null ? MGECoreParameter.getParameterAsInt("qtd.digitos.seq.nome.completo.senha") : cfg.tamSeqNome;
		if (tamSeqNome > 0) {
			// Every tamSeqNome-letter slice of the name is searched in the password, first
			// forward, then reversed. With 3 and the name "Ana Souza", the password "azuos9"
			// (reduced to "AZUOS") contains no forward slice, but the slice "SOU" reversed is
			// "UOS", which it does contain, so CORE_E04826 is thrown. A name shorter than
			// tamSeqNome yields no slices.
			for (int i = 0; i <= nomeAux.length() - tamSeqNome; i++) {
				String pedacoNome = nomeAux.substring(i, tamSeqNome + i);
				if (senhaAux.indexOf(pedacoNome) > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04825", new IllegalArgumentException(
							"Senha contém pedaço do nome do usuário. Quantidade máxima de caracteres iguais permitidas = "
									+ tamSeqNome));
				}
				String inverso = new StringBuilder(pedacoNome).reverse().toString();
				if (senhaAux.indexOf(inverso) > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04826", new IllegalArgumentException(
							"Senha contém pedaço do nome do usuário invertido. Quantidade máxima de caracteres iguais permitidas = "
									+ tamSeqNome));
				}
			}
		}
	}
}
