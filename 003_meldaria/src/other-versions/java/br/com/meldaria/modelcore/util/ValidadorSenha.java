/*
 * Enforces login and password rules using access-log entries. registraLog writes LogAcesso
 * entities. registraSenhaErrada counts recent failures in TSILAC, and validaUltimoAcesso measures
 * days since the last access. When either exceeds its configured limit, bloquear writes an entry
 * with module BLOQUEADO and success flag 'S' and may queue a notice e-mail. validaBloqueio reads
 * those BLOQUEADO/'S' entries from TSILAC to decide whether a login is still blocked, and reports
 * a block by throwing. validaSenha checks a new password against length, character-class,
 * repetition, sequence and name-fragment rules, each read from MGECoreParameter on every call and
 * each failure raised as an IllegalArgumentException.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;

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
 * Classe de utilidade para validação de senha.
 */
public class ValidadorSenha { 
	
	/**
	 * Método que obtem os parâmetros de verificação de regras da senha Especificamente as linhas QTDDIGSEQNOME,
	 * TIPDIG1, TIPDIG2, TIPDIG3, TIPDIG4, QTDMAXREPSEQ.
	 * @return Map<String, BigDecimal>
	 */
	public static Map<String, BigDecimal> getRegrasSenha() throws Exception {
		// The wrapper is declared outside the try so the finally block can close the session even
		// when opening or querying fails; it stays null if getting the facade throws.
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			jdbcWrapper.setTranslateMacros(true);
			PreparedStatement ps = jdbcWrapper.getPreparedStatement( "SELECT CHAVE, INTEIRO FROM TSIPAR WHERE CHAVE IN ('QTDDIGSEQNOME','TIPDIG1','TIPDIG2','TIPDIG3','TIPDIG4','QTDMAXREPSEQ')" );
			ResultSet rs = ps.executeQuery();
			// Only keys present in TSIPAR end up in the map, so a missing key gives null on lookup
			// rather than zero.
			Map<String, BigDecimal> regras = new HashMap<String, BigDecimal>();
			while ( rs.next() ) {
				regras.put(rs.getString(1), rs.getBigDecimal(2));
			}
			return regras;
		}
		finally {
			if ( jdbcWrapper != null ) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Método utilizado para registrar o Log de Sessão
	 * @param nomeUsu String - Nome do Usuário
	 * @param hostName String - Nome da estacao do usuario
	 * @param ip String - IP
	 * @param modulo String - Módulo
	 * @param sucesso boolean - se foi sucesso ou não
	 */
  public static void registraLog(String nomeUsu, String hostName, String ip, String modulo, boolean sucesso) throws Exception {
  	
  	// Blocks the calling thread for one second before every log insert, so registraSenhaErrada and
  	// bloquear each take at least that long per entry they write.
  	Thread.sleep(1000);
  	
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogAcesso");
    vo.setProperty("USUARIO", nomeUsu);
    vo.setProperty("HOSTNAME", hostName);
    vo.setProperty("TERMINAL", hostName);
    vo.setProperty("IP", ip);
    vo.setProperty("MODULO", modulo);
    vo.setProperty("SID", BigDecimalUtil.ZERO_VALUE);
    vo.setProperty("CODPROD", BigDecimalUtil.ZERO_VALUE);
    vo.setProperty("DHACESSO", new Timestamp(System.currentTimeMillis()));
    // The flag is stored as 'S' or 'N', the same values the TSILAC queries below filter on.
    vo.setProperty("SUCESSO", sucesso ? "S" : "N");
    dwfEntityFacade.createEntity("LogAcesso", (EntityVO) vo);
  }

  /**
   * Uses the module name "MeldariaW" for plain login entries.
   */
  public static void registraLog(String nomeUsu, String hostName, String ip, boolean sucesso) throws Exception {
  	registraLog(nomeUsu, hostName, ip, "MeldariaW", sucesso);
  }

  /**
   * Método utilizado para registrar o tentativa de login com erro.
   * @param nomeUsu String - Nome do Usuario
   * @param hostName String - Nome do estacao de trabalho
   * @param ip String - IP
   * @return boolean - Retorna se o usuário atingiu o numero maximo de tentativas.
   */
  public static boolean registraSenhaErrada(String nomeUsu, String hostName, String ip) throws Exception {
    // A limit of zero or less turns the feature off: nothing is logged and the user is never
    // blocked.
    int numMaxTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("num.max.tentativa.acesso")).intValue();
    if (numMaxTentativaAcesso <= 0) {
      return false;
    }

    // The failure is logged before counting, so the count below can include this attempt.
    registraLog(nomeUsu, hostName, ip, false);

    // The window starts tmpContTentativaAcesso minutes before now, and with 0 it starts at the
    // current instant; for example a value of 15 at 10:30 counts entries from 10:15 on.
    int tmpContTentativaAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.min.cont.tentativa.acesso")).intValue();
    Timestamp dtInicio = null;
    Calendar cal = new GregorianCalendar();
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
  	  sqlBuf.append(" SELECT COUNT(*)");
  	  sqlBuf.append(" FROM TSILAC");
  	  sqlBuf.append(" WHERE DHACESSO >= ? AND");
  	  sqlBuf.append(" \tSUCESSO = 'N' AND");
  	  sqlBuf.append(" \tUSUARIO = ? AND");
  	  // The NOT EXISTS subquery is not tied to the outer row, so any successful entry of the user
  	  // inside the window makes the whole count zero, including the BLOQUEADO entry that bloquear
  	  // writes with 'S'.
  	  sqlBuf.append(" \tNOT EXISTS (SELECT 1");
  	  sqlBuf.append(" \t\t\t\tFROM TSILAC LAC2");
  	  sqlBuf.append(" \t\t\t\tWHERE DHACESSO >= ? AND");
  	  sqlBuf.append(" \t\t\t\tSUCESSO = 'S' AND");
  	  sqlBuf.append(" \t\t\t\tUSUARIO = ?)");
  	  
  	  PreparedStatement ps = jdbcWrapper.getPreparedStatement(sqlBuf.toString());
  	  // Zero disables the JDBC query timeout, so the statement waits as long as the database
  	  // takes.
  	  ps.setQueryTimeout(0);
      ps.setTimestamp(1, dtInicio);
      ps.setString(2, nomeUsu);
      ps.setTimestamp(3, dtInicio);
      ps.setString(4, nomeUsu);

      ResultSet rs = ps.executeQuery();
      // A COUNT without GROUP BY returns one row, so this branch only guards against an empty
      // result set.
      if (!rs.next()) {
        return false;
      }
      int numTentativas = rs.getInt(1);

      // Blocking needs strictly more failures than the limit: with a limit of 3, three failures in
      // the window return false and the fourth triggers bloquear.
      if (numTentativas <= numMaxTentativaAcesso) {
        return false;
      }

      // Together with the pause inside registraLog this adds about two seconds, and the BLOQUEADO
      // entry gets a later timestamp than the failure just logged.
      Thread.sleep(1000);
      bloquear(nomeUsu, hostName, ip, false, dwfEntityFacade);
    }
    finally {
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
    }

    // True is reached only after bloquear ran; every other path returns false earlier.
    return true;
  }

  /**
   * Método responsável por validar o bloqueio do usuário.
   * @param nomeUsu String - nome do usuario
   * @param ip String - IP
   * @param hostName String - Nome da estação de trabalho
   * @throws Exception - Lança uma exceção quando o usuário está bloqueado.
   */
  public static void validaBloqueio(String nomeUsu, String ip, String hostName) throws Exception {
    JdbcWrapper jdbcWrapper = null;
    try {
      /* Pegando o tempo corrente de bloqueio
       */
      int tempBloqAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.acesso")).intValue();
      
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      StringBuilder buf = new StringBuilder();
      buf.append("SELECT MIN(DHACESSO)");
      buf.append("  FROM TSILAC LAC ");
      // The subquery finds the latest entry of the user that is not a BLOQUEADO/'S' marker, and
      // the outer query takes the earliest marker after it, which is when the current block began.
      // Any newer non-marker entry, such as a failure logged by registraSenhaErrada, moves that
      // reference past the markers and MIN then yields null.
      buf.append("  WHERE  LAC.DHACESSO >  ( SELECT MAX(LAC2.DHACESSO) ");
      buf.append("                            FROM TSILAC LAC2 WHERE LAC2.USUARIO = ? ");
      buf.append("                            AND NOT (LAC2.MODULO = 'BLOQUEADO' AND LAC2.SUCESSO = 'S') )");
      buf.append("  AND LAC.USUARIO = ? AND LAC.MODULO = 'BLOQUEADO' AND LAC.SUCESSO = 'S' ");

      PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
      ps.setString(1, nomeUsu);
      ps.setString(2, nomeUsu);
      ps.setQueryTimeout(0);

      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        return;
      }
      // MIN over no rows still returns one row holding null, so this null test, not rs.next(), is
      // what detects a user with no current block.
      Timestamp dtInicialDoBloqueioCorrente = rs.getTimestamp(1);
      if (dtInicialDoBloqueioCorrente == null) {
        return;
      }
      
      Calendar calFinalBloq = new GregorianCalendar();
      calFinalBloq.setTimeInMillis(dtInicialDoBloqueioCorrente.getTime());
      // The block lasts tempBloqAcesso days from its start: a block begun on day D at 14:00 with a
      // value of 2 ends on day D+2 at 14:00.
      calFinalBloq.add(Calendar.DATE, tempBloqAcesso);

      // A value of zero or less means the block never expires by time, so the user is rejected
      // until a non-marker entry appears; otherwise only until the end date passes.
      if (tempBloqAcesso <= 0 ||
          calFinalBloq.getTimeInMillis() > System.currentTimeMillis()) {
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        int tempoDiasSemAcesso = ((BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();

        StringBuffer msg = new StringBuffer();
        msg.append("Usu\u00E1rio est\u00E1 bloqueado desde " + df.format(dtInicialDoBloqueioCorrente) + ", pois ficou mais de " + tempoDiasSemAcesso + " dia(s) sem acessar o sistema.");
        msg.append("\nFavor solicitar o desbloqueio ao administrador do sistema");
        if (tempBloqAcesso <= 0) {
          msg.append(".");
        }
        else {
          msg.append("\nou aguarde o desbloqueio autom\u00E1tico programado para " + df.format(calFinalBloq.getTime()) + ".");
        }
        // The block is reported by throwing; a normal return means the user may proceed.
        throw new java.lang.IllegalArgumentException(msg.toString());
      }
    }
    finally {
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
    }
  }

  /**
   * Método responsável por realizar a validação da senha do usuário
   * @param senha - Senha
   * @param nomeUsu - Nome do Usuário
   * @param nomeUsuCompleto - Nome completo do usuário
   * @throws Exception - Quando a senha não estiver corresponde ao critérios estabelecidados.
   */
  public static void validaSenha(String senha, String nomeUsu, String nomeUsuCompleto) throws Exception {
  	
  	if(senha==null) {
  		throw new IllegalArgumentException("A senha deve ser informada");
  	}
  	
  	// Surrounding spaces are removed first, so every rule below sees the trimmed value.
  	senha = senha.trim();
  	
  	// The 10-character maximum is fixed in code and checked before the configured minimum is read.
  	if(senha.length()>10) {
  		throw new IllegalArgumentException("Senha n\u00e3o pode ter mais que 10 d\u00edgitos!");
  	}
  	
  	int tamMinSenha =  ((BigDecimal) MGECoreParameter.getParameter("tam.minimo.senha")).intValue();
  	
  	// O tamanho mínimo é limitado ao intervalo de 3 a 10 dígitos.
  	if(tamMinSenha<3) {
  		// For example a configured 2 becomes 3 and a configured 12 becomes 10.
  		tamMinSenha = 3;
  	} else if(tamMinSenha>10) {
  		tamMinSenha = 10;
  	}
  	
    if (senha.length() < tamMinSenha) {
      throw new IllegalArgumentException(String.format("A Senha deve ser composta de no m\u00ednimo %d d\u00edgitos.", tamMinSenha));
    }
    
    int contMaiusculo = ((BigDecimal) MGECoreParameter.getParameter("qtd.letra.maiuscula.senha")).intValue();
    // The param* copies keep the configured numbers for the error text, because the cont* counters
    // are decremented in the loop below.
    int paramContMaiusculo = contMaiusculo;
    int contMinusculo = ((BigDecimal) MGECoreParameter.getParameter("qtd.letra.minuscula.senha")).intValue();
    int paramcontMinusculo = contMinusculo;
    int contNumeros = ((BigDecimal) MGECoreParameter.getParameter("qtd.numeros.senha")).intValue();
    int paramContNumeros = contNumeros;
    int contCharEspec = ((BigDecimal) MGECoreParameter.getParameter("qtd.caracteres.especiais.senha")).intValue();
    int paramContCharEspec= contCharEspec;

    // When all four requirements are zero the character-class check is skipped; otherwise a
    // password shorter than their sum fails at once, e.g. 2+2+2+2 needs at least 8 characters.
    int totalCont = contMaiusculo + contMinusculo + contNumeros + contCharEspec;
    if (totalCont > 0) {
      if (senha.length() < totalCont) {
        throw new java.lang.IllegalArgumentException("Senha menor que o permitido!");
      }

      // Each character lowers at most one counter, tested in the order upper, lower, digit,
      // special. A counter still above zero afterwards means that class is short: with two
      // capitals required, "Abc123!" leaves contMaiusculo at 1.
      for (char ch : senha.toCharArray()) {
        if (Character.getType(ch) == (byte)Character.UPPERCASE_LETTER) {
          --contMaiusculo;
        }
        else if (Character.getType(ch) == (byte)Character.LOWERCASE_LETTER) {
          --contMinusculo;
        }
        else if (Character.isDigit(ch)) {
          --contNumeros;
        }
        else if (isCaracterEspecial(ch)) {
          --contCharEspec;
        }
      }

      if (contMaiusculo > 0 ||
        contMinusculo > 0 ||
        contNumeros > 0 ||
        contCharEspec > 0) {

        // Every short class is listed in one message instead of stopping at the first.
        StringBuffer msg = new StringBuffer();

        msg.append("Senha n\u00e3o est\u00e1 respeitando as regras de forma\u00e7\u00e3o.");
        msg.append(" Veja:\n\n");

        if (contMaiusculo > 0) {
          msg.append( "- ");
          msg.append("Senha deve conter pelo menos " + paramContMaiusculo + " d\u00edgitos em mai\u00fasculo");
          msg.append("\n ");
        }

        if (contMinusculo > 0) {
          msg.append( "- ");
          msg.append("Senha deve conter pelo menos " + paramcontMinusculo + " d\u00edgitos em min\u00fasculo");
          msg.append("\n ");
        }

        if (contNumeros > 0) {
          msg.append( "- ");
          msg.append("Senha deve conter pelo menos " + paramContNumeros + " n\u00fameros.");
          msg.append("\n ");
        }

        if (contCharEspec > 0) {
          msg.append( "- ");
          msg.append("Senha deve conter pelo menos " + paramContCharEspec + " caracteres especiais.");
          msg.append("\n ");
        }

        throw new java.lang.IllegalArgumentException(msg.toString());
      }
    }

    // Uppercasing makes the repetition and sequence checks ignore case, so "aA" counts as two
    // equal characters; the name check also receives this uppercased value.
    senha = senha.toUpperCase();
    
    int tamSenha = senha.length();

    int i;
    int j;
    int maxDigitosRepSeq = ((BigDecimal) MGECoreParameter.getParameter("qtd.max.digitos.repetidos.seq.senha")).intValue();
    // Values of 0 or 1 disable both the repetition and the sequence checks.
    if (maxDigitosRepSeq > 1) {
      /*Validar digitos repetidos*/
      char ch;
      int cont;
      // For each start position the inner loop looks at the next maxDigitosRepSeq characters and
      // counts those equal to the first, failing when the count reaches the limit. With a limit of
      // 2, "AAA" fails, while "AAXA" passes because no window holds three equal characters.
      for (i = 0; i <= tamSenha - maxDigitosRepSeq; ++i) {
        ch = senha.charAt(i);
        cont = 0;
        for (j = i + 1; j <= i + maxDigitosRepSeq; ++j) {
          if (j < tamSenha && ch == senha.charAt(j)) {
            ++cont;
          }
        }
        if (cont >= maxDigitosRepSeq) {
          throw new java.lang.IllegalArgumentException("Senha est\u00e1 repetindo d\u00edgitos mais que o permitido. Quantidade m\u00e1xima = " + maxDigitosRepSeq);
        }
      }

      /*Validar digitos em sequencia*/
      int ch2;
      for (i = 0; i <= tamSenha - maxDigitosRepSeq; ++i) {
        // Character.getNumericValue maps digits to 0-9 and letters A-Z to 10-35, so letters form
        // sequences too, and characters without a value give -1. With a limit of 2, "123" or "ABC"
        // fails because from 1 the next values are 2 and then 3.
        ch2 = Character.getNumericValue(senha.charAt(i));
        cont = 0;
        for (j = i + 1; j <= i + maxDigitosRepSeq; ++j) {
          if (j < tamSenha && ch2 + cont + 1 == Character.getNumericValue(senha.charAt(j))) {
            ++cont;
          }
        }
        if (cont >= maxDigitosRepSeq) {
          throw new java.lang.IllegalArgumentException("Senha cont\u00e9m seq\u00fc\u00eancias maiores que o permitido. Quantidade m\u00e1xima = " + maxDigitosRepSeq);
        }
        // The counter is reset before the descending check, which mirrors the ascending one: with
        // a limit of 2, "321" or "CBA" fails.
        cont = 0;
        for (j = i + 1; j <= i + maxDigitosRepSeq; ++j) {
          if (j < tamSenha && ch2 - (cont + 1) == Character.getNumericValue(senha.charAt(j))) {
            ++cont;
          }
        }
        if (cont >= maxDigitosRepSeq) {
          throw new java.lang.IllegalArgumentException("Senha cont\u00e9m seq\u00fc\u00eancias decrescentes maiores que o permitido. Quantidade m\u00e1xima = " + maxDigitosRepSeq);
        }
      }
    }

    // The login name is always checked; the full name only when it is neither null nor empty.
    validarPedacoNome(nomeUsu, senha);

    if (StringUtils.getEmptyAsNull(nomeUsuCompleto) != null) {
      validarPedacoNome(nomeUsuCompleto, senha);
    }
  }

  /**
   * Verifica há quantos dias o usuário não acessa o sistema e o bloqueia se exceder o limite configurado.
   * @param nomeUsu String - Nome do usuario
   * @param hostName String - Nome da estação de trabalho
   * @param ip String - IP
   * @return boolean - false quando o usuário foi bloqueado.
   * @throws Exception
   */
  public static boolean validaUltimoAcesso(String nomeUsu, String hostName, String ip) throws Exception {
    JdbcWrapper jdbcWrapper = null;
    // Read before the try; a value of zero or less turns the check off and every user passes.
    int tempoDiasSemAcesso = ((BigDecimal)MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso")).intValue();
    try {
      if (tempoDiasSemAcesso <= 0) {
        return true;
      }

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbcWrapper = dwfFacade.getJdbcWrapper();
      jdbcWrapper.openSession();
      // Macro translation is turned on for the onlydate call in the query below.
      jdbcWrapper.setTranslateMacros(true);

      PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT MAX (onlydate(DHACESSO)) AS ULTIMOACESSO FROM TSILAC WHERE USUARIO = ?");
      ps.setQueryTimeout(0);
      ps.setString(1, nomeUsu);
      ResultSet rs = ps.executeQuery();
      // MAX over no rows gives one row holding null, so a user with no log entries passes through
      // the null test below.
      if (!rs.next()) {
        return true;
      }

      Timestamp now = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
      Timestamp dtUltimoAcesso = rs.getTimestamp(1);
      // The user passes while the difference from today stays within the limit: with 30, a
      // difference of 30 passes and 31 blocks.
      if (dtUltimoAcesso == null ||
          TimeUtils.getDifference(now, dtUltimoAcesso) <= (long)tempoDiasSemAcesso) {
        return true;
      }

      // bloquear logs a new entry, so later calls here find a recent last access and return true;
      // from then on the block shows only through the marker that validaBloqueio reads.
      bloquear(nomeUsu, hostName, ip, true, dwfFacade);
    }
    finally {
      if (jdbcWrapper != null) {
        jdbcWrapper.closeSession();
      }
    }
    // False is returned only after the user was blocked.
    return false;
  }

  /**
   * Bloqueia o usuário e registra LOG de acesso
   * @param nomeUsu String - Nome do usuario
   * @param hostName String - Nome da estação de trabalho
   * @param ip String - IP
   * @param diasSemAcesso boolean - se o bloqueio ocorre por dias sem acesso ao sistema
   * @param dwfEntityFacade EntityFacade DWF
   */
  private static void bloquear(String nomeUsu, String hostName, String ip, boolean diasSemAcesso, EntityFacade dwfEntityFacade) throws Exception {
    // The entry is written with module BLOQUEADO and success true, the exact pair validaBloqueio
    // searches for to find when the block began.
    registraLog(nomeUsu, hostName, ip, "BLOQUEADO", true);

    // When the address parameter is empty the e-mail is skipped; the block is already recorded by
    // this point.
    String email = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("email.aviso.restricao.acesso"));
    if (email != null) {
      StringBuilder msg = new StringBuilder();
      // The text depends on the cause: days without access, or too many failed attempts within the
      // counting window.
      if (diasSemAcesso) {
        BigDecimal tmpBlqDiasSemAcesso = (BigDecimal) MGECoreParameter.getParameter("tmp.bloqueio.dias.sem.acesso");
        msg.append("Usuário Bloqueado - Mais de  ").append(tmpBlqDiasSemAcesso).append(" dias sem acessar o Sistema.");
        msg.append("\nUsuário: ").append(nomeUsu);
      }
      else {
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
   * Sends nothing itself: it creates an MSDFilaMensagem row with status Pendente, send type E,
   * subject "Usuário Bloqueado", CODMSG left null and a limit of 3 send attempts.
   */
  private static void enviarEmail(String mensagem, String email, EntityFacade dwfEntityFacade) throws Exception {
    MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
    filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
    filaVO.setCODMSG(null);
    filaVO.setSTATUS("Pendente");
    filaVO.setTIPOENVIO("E");
    filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
    filaVO.setMENSAGEM(mensagem.toCharArray());
    filaVO.setEMAIL(email);
    filaVO.setASSUNTO("Usuário Bloqueado");

    dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
  }

  /**
   * Only these 14 symbols count as special; characters such as '-', '_' or a space match no class
   * in validaSenha. The array is rebuilt on every call.
   */
  private static boolean isCaracterEspecial(char ch) {
    char[] symbols = new char[] {'!', '@', '#', '$', '%', '¨', '&', '*', '(', ')', '>', '<', '?', '/'};
    for (char c : symbols) {
      if (c == ch) {
        return true;
      }
    }

    return false;
  }

  private static void validarPedacoNome(String nome, String senha) throws Exception {
    String nomeAux;
    // Both name and password are reduced to their uppercase letters only, so digits, spaces and
    // punctuation are ignored on both sides.
    String nomeUpper = nome.toUpperCase();
    nomeAux = "";
    for (int i = 0; i < nomeUpper.length(); ++i) {
      char ch = nomeUpper.charAt(i);
      if (Character.getType(ch) == (byte)Character.UPPERCASE_LETTER) {
        nomeAux += ch;
      }
    }

    String senhaAux;
    String senhaUpper = senha.toUpperCase();
    senhaAux = "";
    for (int i = 0; i < senhaUpper.length(); ++i) {
      char ch = senhaUpper.charAt(i);
      if (Character.getType(ch) == (byte)Character.UPPERCASE_LETTER) {
        senhaAux += ch;
      }
    }

    // Every run of tamSeqNome consecutive name letters is searched in the password letters,
    // forward and reversed; zero or less disables the check. With 3 and the name "ANA MARIA"
    // (ANAMARIA), "XMA1R" reduces to XMAR and fails on MAR, and "RAMX" fails on the reversed MAR.
    int tamSeqNome = ((BigDecimal) MGECoreParameter.getParameter("qtd.digitos.seq.nome.completo.senha")).intValue();
    if (tamSeqNome > 0) {
      for (int i = 0; i <= nomeAux.length() - tamSeqNome; ++i) {
        String pedacoNome = nomeAux.substring(i, tamSeqNome + i);

        if (senhaAux.indexOf(pedacoNome) > -1) {
          throw new java.lang.IllegalArgumentException("Senha cont\u00e9m peda\u00e7o do nome do usu\u00e1rio. Quantidade m\u00e1xima de caracteres iguais permitidas = " + tamSeqNome);
        }

        String inverso = (new StringBuilder(pedacoNome)).reverse().toString();
        if (senhaAux.indexOf(inverso) > -1) {
          throw new java.lang.IllegalArgumentException("Senha cont\u00e9m peda\u00e7o do nome do usu\u00e1rio invertido. Quantidade m\u00e1xima de caracteres iguais permitidas = " + tamSeqNome);
        }
      }
    }
  }
}
