package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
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
import java.util.Map;

/**
 * <p>
 * Validação da senha do usuário
 * <ul>
 * <li>Tamanho mínimo</li>
 * <li>Quantidade de dígitos repetidos</li>
 * <li>Sequência de dígitos em ordem crescente ou decrescente</li>
 * <li>Pedaço do nome do usuário</li>
 * </ul>
 * <p>
 * Verificação de bloqueio
 * <ul>
 * <li>Usuário bloqueado por tentativa de senha</li>
 * <li>Usuário bloqueado por último acesso</li>
 * </ul>
 */
public class ValidadorSenha {

	/**
	 * Carrega as regras definidas para a criação de uma senha lendo os parâmetros:
	 * 
	 * <ul>
	 * <li>qtddigseqnome - Qtd max. de digitos sequenc. do nome.completo na senha</li>
	 * <li>tipdig1 - Obriga conter pelo menos esta qtd. de caracteres em maiúscula</li>
	 * <li>tipdig2 - Obriga conter pelo menos esta qtd. de caracteres em minúscula</li>
	 * <li>tipdig3 - Obriga conter pelo menos esta qtd. de caracteres numéricos</li>
	 * <li>tipdig4 - Obriga conter pelo menos esta qtd. de caracteres especiais (!@#$%¨&()*<>?/)</li>
	 * <li>qtdmaxrepseq - Qtd máxima permitida de sequências de caracteres</li>
	 * 
	 * </ul>
	 */
	public static Map<String, BigDecimal> getRegrasSenha() throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);
			// Keys missing from TSIPAR are simply absent from the map. A NULL INTEIRO is stored as
			// a null value.
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT CHAVE, INTEIRO FROM TSIPAR WHERE CHAVE IN ('QTDDIGSEQNOME','TIPDIG1','TIPDIG2','TIPDIG3','TIPDIG4','QTDMAXREPSEQ')");
			ResultSet rs = ps.executeQuery();
			Map<String, BigDecimal> regras = new HashMap<String, BigDecimal>();
			while(rs.next()){
				regras.put(rs.getString(1),rs.getBigDecimal(2));
			}

			return regras;
		} finally {
			if( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}

		}
	}

	/**
	 * Registra log de acesso referente a logons bem/mal sucedidos
	 * 
	 * @param nomeUsu   Nome do usuário
	 * @param hostName  Host
	 * @param ip        IP
	 * @param sucesso   Se logon foi bem ou mal sucedido
	 * @throws Exception Caso algo tenha dado errado ao persistir no banco.
	 */
	public static void registraLog(String nomeUsu, String hostName, String ip, String modulo, boolean sucesso) throws Exception {
		// Every log write waits one second before stamping DHACESSO. This keeps consecutive rows
		// for the same user in strict time order.
		Thread.sleep(1000);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogAcesso");
		vo.setProperty("USUARIO", nomeUsu);
		vo.setProperty("HOSTNAME", hostName);
		vo.setProperty("TERMINAL", hostName);
		vo.setProperty("IP", ip);
		vo.setProperty("MODULO", modulo);
		// SID and CODPROD are fixed at zero for these records.
		vo.setProperty("SID", BigDecimalUtil.ZERO_VALUE);
		vo.setProperty("CODPROD", BigDecimalUtil.ZERO_VALUE);
		vo.setProperty("DHACESSO", new Timestamp(System.currentTimeMillis()));
		vo.setProperty("SUCESSO", sucesso ? "S" : "N");
		dwfEntityFacade.createEntity("LogAcesso", (EntityVO) vo);
	}

	/**
	 * (Veja os detalhes em {@link #registraLog(String, String, String, String, boolean)})
	 * <p>
	 * Registra log de acesso do módulo MeldariaW.
	 * 
	 * @param nomeUsu  Nome do usuário
	 * @param hostName Host
	 * @param ip       IP
	 * @param sucesso  Se logon foi bem ou mal sucedido
	 * @throws Exception Caso algo tenha dado errado ao persistir no banco.
	 */
	public static void registraLog(String nomeUsu, String hostName, String ip, boolean sucesso) throws Exception  {
		registraLog(nomeUsu, hostName, ip, "MeldariaW", sucesso);
	}

	/**
	 * <p>Registra em log de acesso a senha errada e bloqueia o usuário em caso de
	 * excedência de tentativas de senha incorretas.
	 * <p>Controle controlado pelos parâmetros:
	 * <ul>
	 * <li>{@code tmp.min.cont.tentativa.acesso}: janela de tempo (em minutos) para contagem de tentativas de acesso</li> 
	 * <li>{@code num.max.tentativa.acesso}: quantidade de tentativas de acesso dentro da janela de tempo. Se 0, essa funcionalidade nunca será acionada.</li>
	 * </ul>
	 * @param nomeUsu  Nome do usuário
	 * @param hostName Host
	 * @param ip       IP
	 * @return {@code true} se o usuário tiver sido bloqueado 
	 * @throws Exception 
	 */
	public static boolean registraSenhaErrada(String nomeUsu, String hostName, String ip) throws Exception {
		// A zero or negative limit turns the whole feature off, so the failed attempt is not even
		// written to TSILAC.
		int numMaxTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("num.max.tentativa.acesso")).intValue();
		if (numMaxTentativaAcesso <= 0) { // não é necessário registra o erro
			return false;
			
		}
		registraLog(nomeUsu, hostName, ip, false);
		int tmpContTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.min.cont.tentativa.acesso")).intValue();
		Timestamp dtInicio = null;
		Calendar cal = new GregorianCalendar();
		// A zero window starts the count at the current instant instead of reaching back in time.
		if (tmpContTentativaAcesso == 0) {
			dtInicio = new Timestamp(cal.getTimeInMillis());
		} else {
			// For example, a 15 minute window at 10:30 counts failures stamped from 10:15 on.
			cal.add(Calendar.MINUTE, -tmpContTentativaAcesso);
			dtInicio = new Timestamp(cal.getTimeInMillis());
		}
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer sqlBuf = new StringBuffer(256);
			sqlBuf.append(" SELECT COUNT(*)");
			sqlBuf.append(" FROM TSILAC");
			sqlBuf.append(" WHERE DHACESSO >= ? AND");
			sqlBuf.append(" \tSUCESSO = 'N' AND");
			sqlBuf.append(" \tUSUARIO = ? AND");
			// Any row with SUCESSO 'S' since the window start zeroes the count. This includes a
			// successful logon and the BLOQUEADO row written by bloquear. So once a block is
			// recorded, later failures in the same window do not block again.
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
				// The count includes the failure logged just above. For example, with a limit of
				// 3, the fourth failure inside the window blocks the user.
				if (numTentativas > numMaxTentativaAcesso) {
					// The extra pause keeps the BLOQUEADO row's DHACESSO later than the failure
					// just logged. validaBloqueio compares with a strict "greater than", so equal
					// stamps would hide the block.
					Thread.sleep(1000);
					bloquear(nomeUsu, hostName, ip,  false,  dwfEntityFacade);
					return true;
				}
			}
			return false;
		} finally {
			if( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}

		}

	}

	/**
	 * Valida o bloqueio do usuário propriamente.
	 * 
	 * <p>Busca em {@code TSILAC} o registro de bloqueio mais antigo do usuário
	 * posterior ao seu último acesso que não seja um registro de bloqueio.
	 * <p>
	 * O bloqueio do usuário pode ser controlado através do parâmetro:
	 * <ul>
	 * <li>{@code tmp.bloqueio.acesso}: dias bloqueado. Usuário é desbloqueado ao final da quantidade de dias definido neste parâmetro ({@code 0} indica bloqueio permanente).</li>
	 * </ul>
	 * 
	 * @param nomeUsu O usuário alvo
	 */
	public static void validaBloqueio(String nomeUsu, String ip, String hostName) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			int tempBloqAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.acesso")).intValue();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuilder buf = new StringBuilder();
			// This finds the earliest block row after the user's latest non-block row. Any logon
			// or failed attempt after a block closes it for this check. A user with only block
			// rows, or no rows, gets a NULL maximum, matches nothing, and is let through.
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
					calFinalBloq.add(Calendar.DATE, tempBloqAcesso);
					// A zero or negative duration means the block never expires. For example, a
					// block at 10/03 14:00 with 2 days lasts until 12/03 14:00.
					if (tempBloqAcesso <= 0 || calFinalBloq.getTimeInMillis() > System.currentTimeMillis()) {
						SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
						int tempoDiasSemAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();
						StringBuffer msg = new StringBuffer();
						msg.append("Usuário está bloqueado desde " + df.format(dtInicialDoBloqueioCorrente) + ", pois ficou mais de " + tempoDiasSemAcesso + " dia(s) sem acessar o sistema.");
						msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
						if (tempBloqAcesso <= 0) {
							msg.append(".");
						} else {
							msg.append("\nou aguarde o desbloqueio automático programado para " + df.format(calFinalBloq.getTime()) + ".");
						}
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04816", new IllegalArgumentException(msg.toString()));
					}
				}
			}
		} finally {
			if( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}

		}
	}

	/**
	 * Não permite que o usuário fique mais de {@code tmp.bloqueio.dias.sem.acesso}
	 * dias sem acessar o sistema. No primeiro acesso após esse período, o usuário
	 * é bloqueado.
	 * 
	 * @param nomeUsu Nome do usuário
	 * @return {@code true} caso o usuário não tenha excedido a quantidade de dias
	 *         sem acesso e {@code false} caso contrário. Retorna {@code true} caso
	 *         o valor do parâmetro {@code tmp.bloqueio.dias.sem.acesso} seja menor
	 *         ou igual a {@code 0}.
	 */
	public static boolean validaUltimoAcesso(String nomeUsu, String hostName, String ip) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		int tempoDiasSemAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();
		try {
			if (tempoDiasSemAcesso <= 0) {
				return true;
			}
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);
			// Every TSILAC row for the user counts as an access here, including failed attempts
			// and block rows. MAX always yields one row, so a user with no history arrives as a
			// NULL date.
			PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT MAX (onlydate(DHACESSO)) AS ULTIMOACESSO FROM TSILAC WHERE USUARIO = ?");
			ps.setQueryTimeout(0);
			ps.setString(1, nomeUsu);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return true;
			}
			// Both sides have their time cleared, so the comparison is between calendar dates, not
			// elapsed hours.
			Timestamp now = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
			Timestamp dtUltimoAcesso = rs.getTimestamp(1);
			if (dtUltimoAcesso == null) {
				return true;
			}
			if (TimeUtils.getDifference(now, dtUltimoAcesso) > tempoDiasSemAcesso) {
				bloquear(nomeUsu, hostName, ip, true, dwfEntityFacade);
				return false;
			}
			return true;
		} finally {
			if( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}

		}
	}

	/**
	 * <p>Efetua o bloqueia em si de um usuário.
	 * <p>Controle controlado pelo parâmetro {@code email.aviso.restricao.acesso} que define se o email deve ser mandado e para quem.
	 * @param nomeUsu Usuário alvo
	 * @param hostName Host
	 * @param ip       IP
	 * @param diasSemAcesso identificador do caso de uso:<ul>
	 * <li>{@code true} bloqueio por último acesso</li>
	 * <li>{@code false} bloqueio por tentativa de login</li>
	 * </ul>
	 * 
	 * @throws Exception
	 */
	private static void bloquear(String nomeUsu, String hostName, String ip, boolean diasSemAcesso,EntityFacade dwfEntityFacade) throws Exception {
		// MODULO "BLOQUEADO" with SUCESSO "S" is the exact pair that validaBloqueio and
		// registraSenhaErrada look for. Changing either literal here breaks both.
		registraLog(nomeUsu, hostName, ip, "BLOQUEADO", true); //Registra que o usuário foi bloqueado
		String email = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("email.aviso.restricao.acesso"));
		// Mail is queued only when the parameter holds a non-empty value. Otherwise the block is
		// only logged.
		if (email != null) {
			StringBuilder msg = new StringBuilder();
			if (diasSemAcesso) {
				BigDecimal tmpBlqDiasSemAcesso = (BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso");
				msg.append("Usuário Bloqueado - Mais de  ").append(tmpBlqDiasSemAcesso).append(" dias sem acessar o Sistema.");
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
	 * @param mensagem Conteúdo do email
	 * @param email    Destinatário
	 * @throws Exception Caso contrário no salvamento da entidade
	 */
	private static void enviarEmail(String mensagem, String email,EntityFacade dwfEntityFacade) throws Exception {

		MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
		filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
		filaVO.setCODMSG(null);
		filaVO.setSTATUS("Pendente");
		filaVO.setTIPOENVIO("E");
		// The message is queued as pending with up to 3 send attempts; it is not sent here.
		filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
		filaVO.setMENSAGEM(mensagem.toCharArray());
		filaVO.setEMAIL(email);
		filaVO.setASSUNTO("Usuário Bloqueado");
		dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);

	}

	/**
	 * Valida a senha quanto ao tamanho, às regras de formação, aos dígitos
	 * repetidos ou em sequência e em relação ao nome do usuário.
	 * 
	 * @param senha     Senha fornecida
	 * @param nomeUsu   Nome do usuário
	 * @param nomeUsuCompleto Nome completo do usuário
	 * @throws Exception Caso o validado não seja atendido
	 */
	public static void validaSenha(String senha, String nomeUsu, String nomeUsuCompleto) throws Exception {
		if (senha == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04817", new IllegalArgumentException("A senha deve ser informada"));
		}
		// Length limits apply to the trimmed text, so surrounding spaces are neither counted nor
		// stored in the check.
		senha = senha.trim();
		final int MAX_TAMANHO_SENHA = 10;
		if (senha.length() > MAX_TAMANHO_SENHA) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04818", new IllegalArgumentException("Senha não pode ter mais que " + MAX_TAMANHO_SENHA + " dígitos!"));
		}

		final int MIN_TAMANHO_SENHA = 3;
		int tamMinSenha = ((BigDecimal) MGECoreParameter.getParameter("tam.minimo.senha")).intValue();
		// The configured minimum is clamped to the range 3 to 10. For example, 1 becomes 3 and 12
		// becomes 10.
		if (tamMinSenha < MIN_TAMANHO_SENHA) {
			tamMinSenha = MIN_TAMANHO_SENHA;
		} else if (tamMinSenha > MAX_TAMANHO_SENHA) {
			tamMinSenha = MAX_TAMANHO_SENHA;
		}
		if (senha.length() < tamMinSenha) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04819", new IllegalArgumentException(String.format("A Senha deve ser composta de no mínimo %d dígitos.", tamMinSenha)));
		}

		/* Parametros */
		int contMaiusculo = ((BigDecimal) MGECoreParameter.getParameter("qtd.letra.maiuscula.senha")).intValue();
		int paramContMaiusculo = contMaiusculo;
		int contMinusculo = ((BigDecimal) MGECoreParameter.getParameter("qtd.letra.minuscula.senha")).intValue();
		int paramcontMinusculo = contMinusculo;
		int contNumeros = ((BigDecimal) MGECoreParameter.getParameter("qtd.numeros.senha")).intValue();
		int paramContNumeros = contNumeros;

		int contCharEspec = ((BigDecimal) MGECoreParameter.getParameter("qtd.caracteres.especiais.senha")).intValue();
		int paramContCharEspec = contCharEspec;
		int totalCont = contMaiusculo + contMinusculo + contNumeros + contCharEspec;
		if (totalCont > 0) {
			// The required counts must fit in the password. For example, 2 upper, 2 lower, 2
			// digits and 1 special need at least 7 characters.
			if (senha.length() < (totalCont)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04820", new IllegalArgumentException("Senha menor que o permitido!"));
			}
			char ch;
			// Each character lowers at most one counter. Characters outside the four classes, such
			// as '-' or an inner space, count for nothing.
			for (char c : senha.toCharArray()) {
				ch = c;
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
			// The counters were decremented, so the messages print the original parameter values
			// kept above.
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

		// Uppercasing first makes 'a' and 'A' equal for the repetition check. It also gives
		// letters the same numeric values for the sequence checks.
		senha = senha.toUpperCase();
		int tamSenha = senha.length();

		int maxDigitosRepSeq = ((BigDecimal) MGECoreParameter.getParameter("qtd.max.digitos.repetidos.seq.senha")).intValue();

		// A limit of 0 or 1 disables both the repetition and the sequence checks.
		if (maxDigitosRepSeq > 1) {

			//Impede digitos iguais em sequencia
			for (int i = 0; i <= tamSenha - maxDigitosRepSeq; i++) {
				char ch = senha.charAt(i);
				int cont = 0;
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					if (j < tamSenha && ch == senha.charAt(j)) {
						cont++;
					}
				}
				// cont reaches the limit only when all of the next maxDigitosRepSeq characters
				// equal the one at i. That is a run of limit+1. For example, with 2, "AA" passes
				// and "AAA" fails.
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04822", new IllegalArgumentException("Senha está repetindo dígitos mais que o permitido. Quantidade máxima = " + maxDigitosRepSeq));
				}
			}
			//Impede sequências  crescentes
			for (int i = 0; i <= tamSenha - maxDigitosRepSeq; i++) {
				// Character.getNumericValue gives 0-9 for digits and 10-35 for A-Z. So "ABC" is an
				// ascending run, and so is "9AB".
				int ch = Character.getNumericValue(senha.charAt(i));
				int cont = 0;
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					// Position i+k must hold value ch+k. For example, with 2, "12" passes and
					// "123" fails.
					if (j < tamSenha && ch + cont + 1 == Character.getNumericValue(senha.charAt(j))) {
						cont++;
					}
				}
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04823", new IllegalArgumentException("Senha contém seqüências maiores que o permitido. Quantidade máxima = " + maxDigitosRepSeq));
				}
				cont = 0;
				//Impede sequências decrescentes
				for (int j = i + 1; j <= i + maxDigitosRepSeq; j++) {
					// This mirrors the ascending check. For example, with 2, "321" fails.
					if (j < tamSenha && ch - (cont + 1) == Character.getNumericValue(senha.charAt(j))) {
						cont++;
					}
				}
				if (cont >= maxDigitosRepSeq) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04824", new IllegalArgumentException("Senha contém seqüências decrescentes maiores que o permitido. Quantidade máxima = " + maxDigitosRepSeq));
				}

			}

		}

		/* Verifica se a senha contém o nome do usuário. Se contém, deve-se verificar a quantidade máx de dígitos sequenciais permitida. */
		validarPedacoNome(nomeUsu, senha);
		// An empty full name is skipped, while nomeUsu is always checked.
		if (StringUtils.getEmptyAsNull(nomeUsuCompleto) != null) {
			validarPedacoNome(nomeUsuCompleto, senha);
		}

	}

	private static boolean isCaracterEspecial(char ch) {
		// Only these fourteen characters count as special. Any other symbol is ignored by the
		// formation rules.
		for (char c : new char[] { '!', '@', '#', '$', '%', '¨', '&', '*', '(', ')', '>', '<', '?', '/' }) {
			if (c == ch) {
				return true;
			}
		}
		return false;
	}

	private static void validarPedacoNome(String nome, String senha) throws Exception {
		String nomeUpper = nome.toUpperCase();
		char ch;
		String nomeAux = "";

		// Only uppercase letters of the name are kept, so spaces, digits and punctuation do not
		// break a match.
		for (int i = 0; i < nomeUpper.length(); i++) {
			ch = nomeUpper.charAt(i);
			if (Character.getType(ch) == Character.UPPERCASE_LETTER) {
				nomeAux += ch;
			}
		}

		String senhaUpper = senha.toUpperCase();
		String senhaAux = "";

		// Digits and symbols are stripped from the password too. For example, "MA1R" is compared
		// as "MAR".
		for (int i = 0; i < senhaUpper.length(); i++) {
			ch = senhaUpper.charAt(i);
			if (Character.getType(ch) == Character.UPPERCASE_LETTER) {
				senhaAux += ch;
			}
		}

		int tamSeqNome = ((BigDecimal) MGECoreParameter.getParameter("qtd.digitos.seq.nome.completo.senha")).intValue();
		if (tamSeqNome > 0) {
			// A name shorter than tamSeqNome yields no pieces and never fails. For example, with
			// 3, "Ana Maria" gives ANA, NAM, AMA, MAR, ARI and RIA.
			for (int i = 0; i <= nomeAux.length() - tamSeqNome; i++) {
				String pedacoNome = nomeAux.substring(i, tamSeqNome + i);
				if (senhaAux.indexOf(pedacoNome) > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04825", new IllegalArgumentException("Senha contém pedaço do nome do usuário. Quantidade máxima de caracteres iguais permitidas = " + tamSeqNome));
				}
				// The reversed piece is also refused. For example, "RAM" matches the piece "MAR".
				String inverso = new StringBuilder(pedacoNome).reverse().toString();
				if (senhaAux.indexOf(inverso) > -1) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04826", new IllegalArgumentException("Senha contém pedaço do nome do usuário invertido. Quantidade máxima de caracteres iguais permitidas = " + tamSeqNome));
				}
			}
		}

	}
}
