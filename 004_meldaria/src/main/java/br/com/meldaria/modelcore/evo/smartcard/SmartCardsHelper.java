/*
 * Decides which cards a user sees and keeps per-user card permissions in step with each card's
 * access rules. getCards starts from the static card list filled in the static block, adds
 * gadget-based cards under one application profile, filters them by license, permission and
 * per-user hidden settings, may add a builder tip card and then sets each card's refresh interval.
 * authorizeCards walks the static cards and, for each one, runs a template query to find users to
 * grant and another to find users to revoke. Both queries get SQL filters built from the card's
 * profiles, required processes and restrictAccess entries. Grants and revocations write a
 * permission row and a history row inside a transaction, and cascade to fixed sub-resources for
 * two cards; the filtroCentralCertificacao methods separately append certification-center
 * restrictions to a caller's query.
 */
package br.com.meldaria.modelcore.evo.smartcard;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.evo.ProcessType;
import br.com.meldaria.modelcore.evo.ProfileType;
import br.com.meldaria.modelcore.evo.trial.InfoTrial;
import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.profile.ApplicationProfile;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.FinderException;

public class SmartCardsHelper {
  /**
   * Used as a JapeSession property key; authorizeCards sets it to TRUE on the session it opens,
   * before any grant or revoke runs.
   */
  public static final String SUGESTAO_CARDS_EVO_JOB = "br.com.meldaria.mge.evo.SugestaoCardsEvoJob";
  /**
   * Core parameter read by getDebugModeEvoProfile; when it is true, log prints its messages.
   */
  private static final String EVO_DEBUG_PARAM = "mge.debug.job.evouserprofile";
  /**
   * Resource id of the builder tip card; it is also the prefix of the per-user TSICFG key, the id
   * plus ".ativo", whose value 'false' hides the tip.
   */
  private static final String CARD_CONSTRUCTOR_TIP_RESOURCEID = "br.com.meldaria.evo.cards.novoWidget";

  //RESOURCE ID DE ACESSO USADO PARA AS CONFIGURACOES DOS CARDS
  private static final String AUTHORIZED_ACCESS_KEY = "EvoAccess:{0}";

  /**
   * BITAND template: parses PERM.ACESSO as a hexadecimal number of up to 32 digits and ANDs it
   * with {0}, which callers replace by the :NIVEL_ACESSO parameter or by a decimal mask; the
   * caller appends the comparison.
   */
  private static final String ACCESS_TEST_BIT_ORACLE = "BITAND(TO_NUMBER(PERM.ACESSO,'xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx'), {0})";
  /**
   * Template for dialect 1: CHARINDEX('1', ...) is above zero when the ANDed value contains any
   * '1', so "> 0" means some bit of {0} is set in PERM.ACESSO and "= 0" means none is.
   */
  private static final String ACCESS_TEST_BIT_SQLSERVER = "(CHARINDEX('1', ${user.name}.SNK_BITWISE_AND(PERM.ACESSO, {0})))";

  /**
   * Fallback refresh interval for cards that get no value from the parameter or from their own
   * definition.
   */
  private static final int DEFAULT_REFRESH_INTERVAL = 15;

  // 585 -> ACESSO DE CRUD
  private static final String ACESSO_DE_CRUD = "585";

  // lista de cards estaticos
  private static final List<CardGadget> staticCards = new ArrayList<>();
  /**
   * Resource ids checked by isCardGerenteOnlineDependence; final and filled in the static block,
   * so it is never null once the class is loaded.
   */
  private static final Set<String> gerenteOnlineConfigDependences;

  private SmartCardsHelper() {
  }

  /**
   * Looks the id up in the raw static list, not in the profile-filtered getStaticCards, so
   * profile-restricted cards still count; the match relies on CardGadget equality for an instance
   * that carries only the resource id.
   */
  public static boolean isCard(String resourceId) {
    CardGadget c = new CardGadget(resourceId);
    if (staticCards.contains(c))
      return true;
    return false;
  }

  /**
   * Exact, case-sensitive match against the fixed set; gadget-based card ids never match.
   */
  public static boolean isCardGerenteOnlineDependence(String resourceID) {
    return gerenteOnlineConfigDependences.contains(resourceID);
  }

  /**
   * Appends certification-center rules for company, result center, nature, partner and operation
   * type, plus bank account when alias is "FIN", and returns the same query object it was given.
   */
  public static NativeSql filtroCentralCertificacao(BigDecimal codUsu, NativeSql query, String alias)
      throws Exception {
    Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<>();

    // Each rule is built for the alias and column given here; buildRegraCentral decides the SQL
    // text and the parameters for this user.
    CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Empresa", alias, "CODEMP");
    filtros.add(filtroEmpresa);

    CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS");
    filtros.add(filtroCentroResultado);

    CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Natureza", alias, "CODNAT");
    filtros.add(filtroNatureza);

    CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC");
    filtros.add(filtroParceiro);

    CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER");
    filtros.add(filtroTipoOperacao);

    // Financeiro
    if ("FIN".equals(alias)) {
      CentralCertificacaoUtils.FiltroCentral filtroConta = CentralCertificacaoUtils.buildRegraCentral(codUsu,
          "Conta Bancária", alias, "CODCTABCOINT");
      filtros.add(filtroConta);
    }

    for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {

      // A rule with null or empty SQL adds no " AND " fragment, yet any parameters it has are
      // still added; fragments and parameters go in the order the rules were listed.
      if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
        query.appendSql(" AND ").appendSql(filtroCentral.getWhere());
      }

      if (filtroCentral.getParametros() != null) {
        query.addParameter(filtroCentral.getParametros());
      }
    }

    return query;
  }

  /**
   * Same mechanism limited to company, partner and bank account, whatever the alias, so the
   * aliased table must carry all three columns.
   */
  public static NativeSql filtroCentralCertificacaoBanco(BigDecimal codUsu, NativeSql query, String alias)
      throws Exception {
    Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<>();

    CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Empresa", alias, "CODEMP");
    filtros.add(filtroEmpresa);

    CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC");
    filtros.add(filtroParceiro);

    CentralCertificacaoUtils.FiltroCentral filtroConta = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Conta Bancária", alias, "CODCTABCOINT");
    filtros.add(filtroConta);

    for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {

      if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
        query.appendSql(" AND ").appendSql(filtroCentral.getWhere());
      }

      if (filtroCentral.getParametros() != null) {
        query.addParameter(filtroCentral.getParametros());
      }
    }

    return query;
  }

  /**
   * Same mechanism limited to company and partner.
   */
  public static NativeSql filtroCentralCertificacaoEmpresa(BigDecimal codUsu, NativeSql query, String alias)
      throws Exception {
    Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<>();

    CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Empresa", alias, "CODEMP");
    filtros.add(filtroEmpresa);

    CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils
        .buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC");
    filtros.add(filtroParceiro);

    for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {

      if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
        query.appendSql(" AND ").appendSql(filtroCentral.getWhere());
      }

      if (filtroCentral.getParametros() != null) {
        query.addParameter(filtroCentral.getParametros());
      }
    }

    return query;
  }

  /**
   * Moves the current moment to the last day of its month and keeps the time of day: in a 30-day
   * month the day becomes 30, and in February of a leap year it becomes 29.
   */
  public static Date getLastDayOfMonth() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    return calendar.getTime();
  }

  /**
   * Runs the grant pass and then the revoke pass for each card from getStaticCards, sharing one
   * low-priority session and one JDBC session; each pass catches its own errors, so a failure on
   * one card does not stop the others.
   */
  public static void authorizeCards() throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql query = null;

    try {
      hnd = JapeSession.open();
      hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
      JapeSession.putProperty(SUGESTAO_CARDS_EVO_JOB, Boolean.TRUE);

      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();

      log("[SmartCardsHelper] Iniciando autorização dos cards...");

      // Shadows the static field with the profile-filtered copy.
      List<CardGadget> staticCards = SmartCardsHelper.getStaticCards();

      // For each card, grant runs before revoke, and cards are handled in static-list order.
      for(CardGadget card : staticCards) {
        analyzeToAuthorizeCard(card, hnd, jdbc);
        analyzeToRemoveAuthorizationCard(card, hnd, jdbc);
      }

      log("[SmartCardsHelper] Autorização dos cards finalizada!");
    } finally {
      NativeSql.releaseResources(query);
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Finds the users who should receive the card through SmartCardsHelper_queUsuariosAliberar.sql
   * and grants it to each one through doAuthorizeResourceId; any exception is printed and
   * swallowed, so authorizeCards goes on with the next card.
   */
  private static void analyzeToAuthorizeCard(final CardGadget card, JapeSession.SessionHandle hnd, JdbcWrapper jdbc)
      throws Exception {
    NativeSql query = null;

    try {
      query = new NativeSql(jdbc);

      query.loadSql(SmartCardsHelper.class, "SmartCardsHelper_queUsuariosAliberar.sql");

      // Null when the card has no GESTOR profile, no payment or receipt process and no
      // restrictAccess entries; the FILTRO_ACESSO marker is then not replaced.
      String sqlAccessFilter = buildAccessFilterForAddAuthorization(card, jdbc);

      // The filter may carry its own --ACESSO_STATEMENT marker from buildResourceIdAccessFilter,
      // so it is inserted first, and the ACESSO_STATEMENT replacement below then fills that marker
      // in as well.
      if (sqlAccessFilter != null) {
        query.replaceSQLComment("FILTRO_ACESSO", sqlAccessFilter);
      }

      // Dialect 1 takes the CHARINDEX template with the CRUD level as a hexadecimal string, so 585
      // becomes "249"; other dialects take the BITAND template with 585 as an integer.
      // ACESSO_STATEMENT tests PERM, and CARD_ACESSO_STATEMENT tests the template's PERM2 alias.
      if (jdbc.getDialect() == 1) {
        query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER.replace("{0}", ":NIVEL_ACESSO"));
        query.replaceSQLComment("CARD_ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER.replace("{0}", ":NIVEL_ACESSO").replaceAll("PERM", "PERM2"));
        query.setNamedParameter("NIVEL_ACESSO", new BigInteger(ACESSO_DE_CRUD).toString(16));
      } else {
        query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE.replace("{0}", ":NIVEL_ACESSO"));
        query.replaceSQLComment("CARD_ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE.replace("{0}", ":NIVEL_ACESSO").replaceAll("PERM", "PERM2"));
        query.setNamedParameter("NIVEL_ACESSO", Integer.parseInt(ACESSO_DE_CRUD));
      }

      query.setNamedParameter("RESOURCEID_CARD", card.getResourceId());
      // The config key is AUTHORIZED_ACCESS_KEY with {0} replaced literally, giving "EvoAccess:"
      // followed by the card's resource id.
      query.setNamedParameter("RESOURCEID_CARD_CFG", AUTHORIZED_ACCESS_KEY.replace("{0}", card.getResourceId()));
      // Number of restrictAccess entries, counting each composite "id:special" entry once; it is 0
      // when the card has none, and 4 for saldoBancario.
      query.setNamedParameter("QTD_RESOURCEIDS_ALLOW", card.getRestrictAccess() != null ? card.getRestrictAccess().size() : 0);

      ResultSet resultSet = query.executeQuery();
      // Each row is one CODUSU to grant; a failure for one user is caught inside
      // doAuthorizeResourceId, so the loop goes on.
      while(resultSet.next()) {
        log("[SmartCardsHelper] Autorizando card [" + card.getResourceId() + "]" + " para usuário [" + resultSet
            .getBigDecimal("CODUSU") + "] query " + query);

        doAuthorizeResourceId(card.getResourceId(), resultSet.getBigDecimal("CODUSU"), hnd, jdbc);
      }
    } catch(Exception ex) {
      System.out.println("[SmartCardsHelper] Não foi possível autorizar o card [" + card.getResourceId() + "]" + " para os usuários candidados a visualizá-lo");

      ex.printStackTrace();
    } finally {
      NativeSql.releaseResources(query);
    }
  }

  /**
   * Builds the AND-chained SQL that narrows the grant candidates; each fragment starts with " AND
   * ", so the template must place FILTRO_ACESSO after an existing predicate. Returns null when
   * nothing was appended.
   */
  private static String buildAccessFilterForAddAuthorization(CardGadget card, JdbcWrapper jdbc) throws Exception {
    StringBuilder sqlAccessFilterWithAnd = new StringBuilder();

    // A GESTOR entry among the authorized profiles adds an EXISTS that requires the user to have
    // the GESTOR profile in TSIPUE; other profiles add nothing here.
    if(card.getAuthorizedProfiles() != null) {
      boolean hasProfileGestor = false;
      for(ProfileType profile : card.getAuthorizedProfiles()) {
        if(profile.equals(ProfileType.GESTOR)) {
          hasProfileGestor = true;
          break;
        }
      }

      if(hasProfileGestor) {
        sqlAccessFilterWithAnd.append(" AND EXISTS( ");
        sqlAccessFilterWithAnd.append(" \t\tSELECT 1 ");
        sqlAccessFilterWithAnd.append(" \t\tFROM TSIPUE PUE ");
        sqlAccessFilterWithAnd.append(" \t\tWHERE ");
        sqlAccessFilterWithAnd.append(" \t\t\tPUE.CODUSU = PERM.CODUSU ");
        sqlAccessFilterWithAnd.append(" \t\t\tAND PUE.PERFIL = 'GESTOR') ");
      }
    }

    List<ProcessType> requiredProcess = card.getRequiredProcesses();
    if(requiredProcess != null) {
      // RECEBIMENTOS and PAGAMENTOS require CONTACESSO to be null or stringIndex of 'R' or 'D'
      // respectively to be 0; any other process, such as CAIXAS_E_BANCOS or VENDAS, adds no
      // clause. For fluxoDeCaixa both clauses are added.
      for(ProcessType processType : requiredProcess) {
        switch(processType) {
          case RECEBIMENTOS:
            sqlAccessFilterWithAnd.append(" AND (USU.CONTACESSO IS NULL OR stringIndex(USU.CONTACESSO, 'R') = 0) ");
            break;
          case PAGAMENTOS:
            sqlAccessFilterWithAnd.append(" AND (USU.CONTACESSO IS NULL OR stringIndex(USU.CONTACESSO, 'D') = 0) ");
            break;
        }
      }
    }

    // With hasAccess true, this requires the user to already hold the restrictAccess resources,
    // joined to the other fragments by AND.
    String sqlResourceIdAccessFilter = buildResourceIdAccessFilterForAddAuthorization(card, jdbc);

    if(sqlResourceIdAccessFilter != null) {
      sqlAccessFilterWithAnd.append(" AND ");
      sqlAccessFilterWithAnd.append(sqlResourceIdAccessFilter);
    }

    return sqlAccessFilterWithAnd.length() > 0 ? sqlAccessFilterWithAnd.toString() : null;
  }

  /**
   * Grant side: the filter requires the access bits to be present.
   */
  private static String buildResourceIdAccessFilterForAddAuthorization(CardGadget card, JdbcWrapper jdbc) throws Exception {
    return buildResourceIdAccessFilter(card, true, jdbc);
  }

  /**
   * Revoke side: takes the filter with hasAccess false and wraps it in an EXISTS over the same
   * user's TDDPER rows under alias PERM2, so it holds when some listed resource row lacks the
   * needed bits.
   */
  private static String buildResourceIdAccessFilterForRemoveAuthorization(CardGadget card, JdbcWrapper jdbc) throws Exception {
    String sqlResourceIdAccessFilter = buildResourceIdAccessFilter(card, false, jdbc);

    if (sqlResourceIdAccessFilter != null) {
      StringBuilder sql = new StringBuilder();

      sql.append(" EXISTS( ");
      sql.append(" \tSELECT 1 ");
      sql.append(" \tFROM TDDPER PERM2 ");
      sql.append("\tWHERE ");
      sql.append("\t\tPERM2.CODUSU = PERM.CODUSU AND ");
      // replaceAll rewrites each PERM reference to PERM2 so the inner test reads the subquery's
      // row; the --ACESSO_STATEMENT marker contains no PERM and survives for the caller, which
      // replaces it with a PERM2 test.
      sql.append(sqlResourceIdAccessFilter.replaceAll("PERM", "PERM2"));
      sql.append(" ) ");

      return sql.toString();
    }

    return null;
  }

  /**
   * Turns card.getRestrictAccess() into one OR of tests in parentheses. An entry "id:A,B" becomes
   * a special-access bitmask test on id, while plain entries are gathered into one test that their
   * CRUD bits are above zero (hasAccess) or zero (not hasAccess). Returns null for a null or empty
   * list.
   */
  private static String buildResourceIdAccessFilter(CardGadget card, boolean hasAccess, JdbcWrapper jdbc)
      throws Exception {
    List<String> requiredAccessResourceIDs = card.getRestrictAccess();

    if (requiredAccessResourceIDs == null || requiredAccessResourceIDs.isEmpty())
      return null;

    StringBuilder sqlResourceIdAccessFilterWithOr = new StringBuilder();

    List<String> requiredCrudAccessResourceIDs = new ArrayList<>();
    for (String composedResourceID : requiredAccessResourceIDs) {
      // The part before the first ':' is the resource id; the part after it, up to any second ':',
      // is the comma-separated list of special accesses.
      String[] splitedResourceID = composedResourceID.split(":");
      String resourceID = splitedResourceID[0];

      if (splitedResourceID.length > 1) {
        String commaSeparatedSpecialAccess = splitedResourceID[1];

        // OR separators go only between tests, never before the first.
        sqlResourceIdAccessFilterWithOr.append(sqlResourceIdAccessFilterWithOr.length() > 0 ? " OR " : "");
        sqlResourceIdAccessFilterWithOr.append(buildSpecialAccessFilter(resourceID, commaSeparatedSpecialAccess,
                hasAccess, jdbc));
      } else {
        requiredCrudAccessResourceIDs.add(resourceID);
      }
    }

    if (!requiredCrudAccessResourceIDs.isEmpty()) {
      sqlResourceIdAccessFilterWithOr.append(sqlResourceIdAccessFilterWithOr.length() > 0 ? " OR " : "");
      // --ACESSO_STATEMENT is a marker the caller replaces with the bit test against
      // :NIVEL_ACESSO. For pagamentosDoDia this clause covers only agendaFinanceira, because
      // movimentacaoFinanceira:BaixaDesp went to the special-access branch.
      sqlResourceIdAccessFilterWithOr.append(" ( --ACESSO_STATEMENT ").append(hasAccess ? " > " : " = ").append(" 0 AND ");
      sqlResourceIdAccessFilterWithOr.append(SQLUtils.buildINClauseByValuesWithQuotes("PERM.IDACESSO",
              requiredCrudAccessResourceIDs));
      sqlResourceIdAccessFilterWithOr.append(" ) ");
    }

    if (sqlResourceIdAccessFilterWithOr.length() > 0) {
      // The outer parentheses keep the OR chain from mixing with the AND fragments around it.
      sqlResourceIdAccessFilterWithOr.insert(0, " ( ");
      sqlResourceIdAccessFilterWithOr.append(" ) ");

      return sqlResourceIdAccessFilterWithOr.toString();
    }

    return null;
  }

  /**
   * Builds a test that PERM.IDACESSO is resourceID and that every mask bit is set (hasAccess) or
   * at least one is missing (not hasAccess); the mask comes from generateBitMapMask for the listed
   * special accesses.
   */
  private static String buildSpecialAccessFilter(String resourceID, String commaSeparatedSpecialAccess,
      boolean hasAccess, JdbcWrapper jdbc) throws Exception {

    String[] splitedSpecialAccess = commaSeparatedSpecialAccess.split(",");

    BigInteger bitMaskToTest = MGEAuthorizationManager.generateBitMapMask(resourceID, Arrays.asList(splitedSpecialAccess));

    StringBuilder sqlSpecialAccessFilter = new StringBuilder();
    sqlSpecialAccessFilter.append(" ( PERM.IDACESSO = '").append(resourceID).append("' AND ");

    // Dialect 1 passes the mask as hexadecimal and compares the function's result with the mask
    // written as 128 binary digits, zero-padded on the left: a mask of 5 is passed as '5' and
    // compared with 125 zeros followed by '101'.
    if (jdbc.getDialect() == 1) {
      sqlSpecialAccessFilter.append("${user.name}.SNK_BITWISE_AND(PERM.ACESSO, '").append(bitMaskToTest.toString(16)).append("')");
      String binarybitMask = StringUtils.padl(bitMaskToTest.toString(2), 128, '0');

      sqlSpecialAccessFilter.append(hasAccess ? " = '" : " != '").append(binarybitMask).append("' ) ");
    } else {
      // Other dialects reuse the BITAND template with the decimal mask and compare the result with
      // that same mask, so equality means every mask bit is set.
      sqlSpecialAccessFilter.append(ACCESS_TEST_BIT_ORACLE.replace("{0}", bitMaskToTest.toString()));
      sqlSpecialAccessFilter.append(hasAccess ? " = " : " != ").append(bitMaskToTest).append(" ) ");
    }

    return sqlSpecialAccessFilter.toString();
  }

  /**
   * Finds the users who should lose the card through
   * SmartCardsHelper_queUsuariosAremoverAcesso.sql and revokes it from each one; a card with no
   * profile, process or restrictAccess rule is skipped entirely. Exceptions are printed and
   * swallowed.
   */
  private static void analyzeToRemoveAuthorizationCard(final CardGadget card, JapeSession.SessionHandle hnd, JdbcWrapper jdbc)
      throws Exception {
    NativeSql query = null;

    try {
      String sqlAccessFilter = buildAccessFilterForRemoveAuthorization(card, jdbc);
      if (sqlAccessFilter == null) {
        return;
      }

      query = new NativeSql(jdbc);

      query.loadSql(SmartCardsHelper.class, "SmartCardsHelper_queUsuariosAremoverAcesso.sql");

      // The OR chain is wrapped in AND ( ... ) so it narrows the template's query as a single
      // condition.
      if (sqlAccessFilter.length() > 0) {
        StringBuilder sqlAccessFilterRemove = new StringBuilder();
        sqlAccessFilterRemove.append(" AND ( ");
        sqlAccessFilterRemove.append(sqlAccessFilter.toString());
        sqlAccessFilterRemove.append(" ) ");

        query.replaceSQLComment("FILTRO_ACESSO", sqlAccessFilterRemove.toString());
      }

      // Aliases are swapped relative to the grant query: here the ACESSO_STATEMENT marker sits
      // inside the PERM2 EXISTS built by buildResourceIdAccessFilterForRemoveAuthorization, so its
      // test is rewritten to PERM2, while CARD_ACESSO_STATEMENT tests the template's PERM.
      if (jdbc.getDialect() == 1) {
        query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER.replace("{0}", ":NIVEL_ACESSO").replaceAll("PERM", "PERM2"));
        query.replaceSQLComment("CARD_ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER.replace("{0}", ":NIVEL_ACESSO"));
        query.setNamedParameter("NIVEL_ACESSO", new BigInteger(ACESSO_DE_CRUD).toString(16));
      } else {
        query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE.replace("{0}", ":NIVEL_ACESSO").replaceAll("PERM", "PERM2"));
        query.replaceSQLComment("CARD_ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE.replace("{0}", ":NIVEL_ACESSO"));
        query.setNamedParameter("NIVEL_ACESSO", Integer.parseInt(ACESSO_DE_CRUD));
      }

      // Only the card id is bound; unlike the grant query, this template takes no config key and
      // no entry count.
      query.setNamedParameter("RESOURCEID_CARD", card.getResourceId());

      ResultSet resultSet = query.executeQuery();
      while(resultSet.next()) {
        log("[SmartCardsHelper] REMOVENDO autorizacao card [" + card.getResourceId() + "]" + " para usuário [" + resultSet.getBigDecimal("CODUSU") + "]");

        doRemoveAuthorizationResourceId(card.getResourceId(), resultSet.getBigDecimal("CODUSU"), hnd, jdbc);
      }
    } catch(Exception ex) {
      System.out.println("[SmartCardsHelper] Não foi possível REMOVER a autorização do card [" + card.getResourceId() + "]");

      ex.printStackTrace();
    } finally {
      NativeSql.releaseResources(query);
    }
  }

  /**
   * Builds the OR-chained reasons to revoke: the card needs GESTOR and the user lacks it, the
   * user's CONTACESSO holds a blocked process letter, the user's rows for the required ids do not
   * match their count, or some required id lacks its access bits. Returns null when the card has
   * none of these rules.
   */
  private static String buildAccessFilterForRemoveAuthorization(CardGadget card, JdbcWrapper jdbc) throws Exception {
    StringBuilder sqlAccessFilterWithOr = new StringBuilder();

    if(card.getAuthorizedProfiles() != null) {
      boolean hasProfileGestor = false;
      for(ProfileType profile : card.getAuthorizedProfiles()) {
        if(profile.equals(ProfileType.GESTOR)) {
          hasProfileGestor = true;
          break;
        }
      }

      if(hasProfileGestor) {
        sqlAccessFilterWithOr.append(" (NOT EXISTS( ");
        sqlAccessFilterWithOr.append(" \t\t SELECT 1 ");
        sqlAccessFilterWithOr.append(" \t\t FROM TSIPUE PUE ");
        sqlAccessFilterWithOr.append(" \t\t WHERE ");
        sqlAccessFilterWithOr.append(" \t\t \t PUE.CODUSU = PERM.CODUSU ");
        sqlAccessFilterWithOr.append(" \t\t \t AND PUE.PERFIL = 'GESTOR')) ");
      }
    }

    List<ProcessType> requiredProcess = card.getRequiredProcesses();
    if(requiredProcess != null) {
      for(ProcessType processType : requiredProcess) {
        switch(processType) {
          case RECEBIMENTOS:
            // This is the inverse of the grant filter: stringIndex above zero for 'R' or 'D' in
            // CONTACESSO is a reason to revoke.
            sqlAccessFilterWithOr.append(sqlAccessFilterWithOr.length() > 0 ? " OR " : "");
            sqlAccessFilterWithOr.append(" (stringIndex(USU.CONTACESSO, 'R') > 0) ");
            break;
          case PAGAMENTOS:
            sqlAccessFilterWithOr.append(sqlAccessFilterWithOr.length() > 0 ? " OR " : "");
            sqlAccessFilterWithOr.append(" (stringIndex(USU.CONTACESSO, 'D') > 0) ");
            break;
        }
      }
    }

    // Null when the card has no restrictAccess entries, and then no count test is added.
    String sqlResourceIdAccessCount = buildResourceIdAccessCountForRemoveAuthorization(card);
    if(sqlResourceIdAccessCount != null) {
      sqlAccessFilterWithOr.append(sqlAccessFilterWithOr.length() > 0 ? " OR " : "");
      sqlAccessFilterWithOr.append(sqlResourceIdAccessCount);
    }

    String sqlResourceIdAccessFilter = buildResourceIdAccessFilterForRemoveAuthorization(card, jdbc);
    if(sqlResourceIdAccessFilter != null) {
      sqlAccessFilterWithOr.append(sqlAccessFilterWithOr.length() > 0 ? " OR " : "");
      sqlAccessFilterWithOr.append(sqlResourceIdAccessFilter);
    }

    return sqlAccessFilterWithOr.length() > 0 ? sqlAccessFilterWithOr.toString() : null;
  }

  /**
   * Produces a test that the number of the user's TDDPER rows among the distinct base resource ids
   * differs from the number of those ids. For saldoBancario the four entries give four base ids,
   * so a user with rows for only three of them matches.
   */
  private static String buildResourceIdAccessCountForRemoveAuthorization(CardGadget card) {
    Set<String> requiredCrudAccessResourceIDs = new HashSet<String>();

    if (card.getRestrictAccess() == null || card.getRestrictAccess().isEmpty())
      return null;

    // The Set drops duplicate base ids, so an "id:BaixaDesp" entry and a plain "id" entry count
    // once.
    for (String composedResourceID : card.getRestrictAccess()) {
      String[] splitedResourceID = composedResourceID.split(":");
      String resourceID = splitedResourceID[0];
      requiredCrudAccessResourceIDs.add(resourceID);
    }

    StringBuilder sql = new StringBuilder();

    sql.append(" ( ");
    sql.append(" \tSELECT COUNT(1) ");
    sql.append(" \tFROM TDDPER PERM3 ");
    sql.append("\tWHERE ");
    sql.append("\t\tPERM3.CODUSU = PERM.CODUSU AND ");
    sql.append(SQLUtils.buildINClauseByValuesWithQuotes("PERM3.IDACESSO", requiredCrudAccessResourceIDs));
    sql.append(" ) != ").append(requiredCrudAccessResourceIDs.size());

    return sql.toString();
  }

  /**
   * Grants the resource to each user returned by AuthorizationHelper.getUsuariosParaAcesso for the
   * current user, each in its own transaction; errors are printed, not thrown.
   */
  public static void doAuthorizeResourceId(final String resourceId) {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    // The current user's id is read before any session opens and is passed to the lookup; it is
    // granted only if the lookup returns it.
    BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();

      Collection<BigDecimal> users = AuthorizationHelper.getUsuariosParaAcesso(jdbc, resourceId, codUsu);

      for (BigDecimal user : users)
        doAuthorizeResourceId(resourceId, user, hnd, jdbc);
    }
    catch (Exception e) {
      e.printStackTrace();
    } finally {
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Runs the permission grant, the history grant and the sub-resource grants in one transaction
   * per user. Exceptions are printed and swallowed, so callers that loop over users continue.
   */
  private static void doAuthorizeResourceId(final String resourceId, final BigDecimal codUsu, JapeSession.SessionHandle hnd, final JdbcWrapper jdbc)
      throws Exception {
    try {
      hnd.execWithTX(new JapeSession.TXBlock() {
        @Override
        public void doWithTx() throws Exception {
          // History records LIBERADO 'S' for this resource and user after the permission is
          // written.
          createAccessAuthorization(resourceId, codUsu);
          createHistoryAccessAuthorization(resourceId, codUsu, true);

          authorizeSubResourceIds(resourceId, codUsu, jdbc);
        }
      });
    } catch(Exception e) {
      System.out.println("[SmartCardsHelper] Erro ao tentar autorizar o resourceId [" + resourceId + "] para usuário [" + codUsu + "]");

      e.printStackTrace();
    }
  }

  /**
   * Grants each sub-resource of the card that the user does not already reach according to
   * getResourceIdsWithAccess, and writes history only for those. Sub-resources the user already
   * had get no history row from here. Errors are caught here, so they never reach the surrounding
   * transaction block.
   */
  private static void authorizeSubResourceIds(String resourceId, BigDecimal codUsu, JdbcWrapper jdbc) {
    try {
      List<String> subResourceIds = getSubResourceIds(resourceId);

      if (subResourceIds.isEmpty()) {
        return;
      }

      List<String> resourceIdsWithAccess = getResourceIdsWithAccess(subResourceIds, codUsu, jdbc);

      for (String subResourceId : subResourceIds) {
        if (!resourceIdsWithAccess.contains(subResourceId)) {
          log("Liberando acesso ao resourceId [" + subResourceId + "] para o usuário [" + codUsu + "]");

          createAccessAuthorization(subResourceId, codUsu);
          createHistoryAccessAuthorization(subResourceId, codUsu, true);
        }
      }
    } catch(Exception e) {
      System.out.println("[SmartCardsHelper] Não foi possível autorizar as telas que o card [" + resourceId + "] abre via interação do usuário");

      e.printStackTrace();
    }
  }

  /**
   * Deletes the user's permission row for the card with group 0, records LIBERADO 'N' and revokes
   * the sub-resources, all in one transaction. Only FinderException is caught here; other
   * exceptions go up to the catch in analyzeToRemoveAuthorizationCard.
   */
  private static void doRemoveAuthorizationResourceId(final String resourceId, final BigDecimal codUsu, JapeSession.SessionHandle hnd, final JdbcWrapper jdbc)
      throws Exception {
    try {
      hnd.execWithTX(new JapeSession.TXBlock() {
        @Override
        public void doWithTx() throws Exception {
          EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

          // The key order is resource id, user code, then group code, matching
          // createAccessAuthorization.
          coreFacade.removeEntity("dd.Permissao", new Object[] { resourceId, codUsu, BigDecimal.ZERO });

          createHistoryAccessAuthorization(resourceId, codUsu, false);

          removeAuthorizationSubResourceIds(resourceId, codUsu, jdbc);
        }
      });
    } catch(FinderException ignored) {
      System.out.println("[SmartCardsHelper] Erro ao tentar DESAUTORIZAR o resourceId [" + resourceId + "] para usuário [" + codUsu + "]");

      ignored.printStackTrace();
    }
  }

  /**
   * Revokes only the sub-resources that getResourceIdsWithAccessByHistory finds in TSIACE with
   * LIBERADO 'S' for this user; a sub-resource missing from that list keeps its permission. Errors
   * are caught and printed.
   */
  private static void removeAuthorizationSubResourceIds(String resourceId, BigDecimal codUsu, JdbcWrapper jdbc) {
    try {
      List<String> subResourceIds = getSubResourceIds(resourceId);

      if (subResourceIds.isEmpty()) {
        return;
      }

      List<String> resourceIdsWithAccess = getResourceIdsWithAccessByHistory(subResourceIds, codUsu, jdbc);

      for (String subResourceId : resourceIdsWithAccess) {
        log("REMOVENDO acesso ao resourceId [" + subResourceId + "] para o usuário [" + codUsu + "]");

        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

        coreFacade.removeEntity("dd.Permissao", new Object[] { subResourceId, codUsu, BigDecimal.ZERO });

        createHistoryAccessAuthorization(subResourceId, codUsu, false);
      }
    } catch(Exception e) {
      System.out.println("[SmartCardsHelper] Não foi possível autorizar as telas que o card [" + resourceId + "] abre via interação do usuário");

      e.printStackTrace();
    }
  }

  /**
   * Upserts the user's permission row, keyed by resource id, user code and group 0, with level
   * ACESSO_CONSULTA: a found row has its ACESSO replaced, and a FinderException leads to creating
   * a new row.
   */
  public static void createAccessAuthorization(String resourceId, BigDecimal codUsu) throws Exception {
    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

    try {
      PersistentLocalEntity permissaoEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceId, codUsu, BigDecimal.ZERO });

      PermissaoVO permissaoVO = (PermissaoVO)permissaoEntity.getValueObject();
      permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);

      permissaoEntity.setValueObject(permissaoVO);
    } catch (FinderException ignored) {
      PermissaoVO permissaoVO = (PermissaoVO)coreFacade.getDefaultValueObjectInstance("dd.Permissao");
      permissaoVO.setCodUsu(codUsu);
      permissaoVO.setCodGrupo(BigDecimal.ZERO);
      permissaoVO.setIdAcesso(resourceId);
      permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);

      coreFacade.createEntity("dd.Permissao", permissaoVO);
    }
  }

  /**
   * Upserts the row keyed by resource id and user code in SugestaoAcessoCartaoEvo, setting
   * LIBERADO to 'S' for a grant or 'N' for a revocation; repeated calls overwrite the flag rather
   * than add rows.
   */
  private static void createHistoryAccessAuthorization(String resourceId, BigDecimal codUsu, boolean autorizado)
      throws Exception {
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    try {
      PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("SugestaoAcessoCartaoEvo", new Object[] { resourceId, codUsu });

      DynamicVO vo = (DynamicVO)entity.getValueObject();
      vo.setProperty("LIBERADO", (autorizado ? "S" : "N"));

      entity.setValueObject((EntityVO)vo);
    } catch(FinderException ignored) {
      DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("SugestaoAcessoCartaoEvo");

      vo.setProperty("RESOURCEID", resourceId);
      vo.setProperty("CODUSU", codUsu);
      vo.setProperty("LIBERADO", (autorizado ? "S" : "N"));

      dwfEntityFacade.createEntity("SugestaoAcessoCartaoEvo", (EntityVO)vo);
    }
  }

  /**
   * Turns numbered gadgets the user can reach into cards. For each gadget resource id from
   * getResourceIdsFromGadgets, it takes the number after the gadget prefix and reads that gadget's
   * active row with a non-null EVOCARD. Errors are printed, and the cards collected so far are
   * returned.
   */
  private static List<CardGadget> getDynamicCards() {
    JdbcWrapper jdbc = null;
    NativeSql query = null;

    List<CardGadget> cards = new ArrayList<CardGadget>();

    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      query = new NativeSql(jdbc);

      // The statement is reused across loop iterations, and only NUGDG is bound again each time.
      query.setReuseStatements(true);
      query.appendSql(" SELECT ");
      query.appendSql("    TITULO, DESCRICAO, EVOCARD ");
      query.appendSql(" FROM ");
      query.appendSql("    TSIGDG ");
      query.appendSql(" WHERE ");
      query.appendSql("    NUGDG = :NUGDG ");
      query.appendSql("    AND ATIVO = 'S' ");
      query.appendSql("    AND EVOCARD IS NOT NULL ");

      List<String> resourceIds = getResourceIdsFromGadgets(jdbc);
      for (String resourceId : resourceIds) {
        BigDecimal nugdg = getNugdgFromResourceId(resourceId);
        // Ids whose suffix is not a number yield null and are skipped.
        if (nugdg == null)
          continue;
        query.setNamedParameter("NUGDG", nugdg);

        ResultSet result = query.executeQuery();
        while(result.next()) {
          // EVOCARD holds "width;height", so "col4;row1" gives width col4 and height row1; the
          // query leaves out null EVOCARD, so the size helpers' defaults are not reached here.
          String size = result.getString("EVOCARD");

          cards.add(CardGadget.builder().resouceId(resourceId).nuDgd(nugdg.toString()).titulo(result.getString("TITULO"))
                  .descricao(result.getString("DESCRICAO")).width(getWidthOfCard(size)).height(getHeightOfCard(size)).build());
        }
      }
    } catch(Exception e){
      System.out.println("[SmartCardsHelper] Erro ao tentar processar os Gadgets em Cards ");
      e.printStackTrace();
    } finally {
      NativeSql.releaseResources(query);
      JdbcWrapper.closeSession(jdbc);
    }
    return cards;
  }

  /**
   * Copies the static list, skipping cards whose only-profile flag is set when the application
   * profile check here is true; the shared list is not modified here.
   */
  private static List<CardGadget> getStaticCards() {
    List<CardGadget> staticCardsList = new ArrayList<>();
    boolean isJiva = ApplicationProfileManager.getInstance().isJivaW();

    for (CardGadget card : staticCards) {
      if (isJiva && card.isOnlyMeldaria()) {
        continue;
      }
      staticCardsList.add(card);
    }

    return staticCardsList;
  }

  /**
   * Verifica se houve consolidacao (nao importada) nos ultimos 15 dias, pela configuracao
   * do usuario logado ou pela configuracao geral (CODUSU 0).
   */
  private static boolean checkConsolidacao() {
    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      NativeSql query = new NativeSql(jdbc);
      query.setMaxRows(1);

      query.appendSql(" SELECT 1 ");
      query.appendSql(" FROM ");
      query.appendSql("     TGFCMV CMV ");
      query.appendSql("     INNER JOIN TGFMGC MGC ON (MGC.CODCONFIG = CMV.CODCONFIG) ");
      query.appendSql(" WHERE ");
      query.appendSql("     CMV.AUTOMATICO != 'I' ");
      query.appendSql(" AND CMV.CODUSU = ( ");
      // The subquery returns the largest code present among the current user's code and 0, so rows
      // for a positive user code win over the general rows with code 0.
      query.appendSql("         SELECT MAX(CMV2.CODUSU) FROM TGFCMV CMV2 WHERE CMV2.CODUSU IN (:CODUSU, 0) ");
      query.appendSql("     ) ");
      // The days between the database date and the last run must be under 15; with setMaxRows(1),
      // any single row makes the result true.
      query.appendSql(" AND diffdays([dbDate()], [CMV.DHULTEXEC]) < " + 15);

      query.setNamedParameter("CODUSU",  AuthenticationInfo.getCurrent().getUserID());

      ResultSet rset = query.executeQuery();

      if (rset.next()){
        return true;
      }

    } catch(Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Appends the builder tip card unless the profile check is true, licensing is present without
   * product 30616, the user has no authorization on the GadgetBuilder resource, or the user hid
   * the tip. It runs after the license, permission and hidden filters in getCards, so those
   * filters do not apply to it. Errors are printed, and the list is left as it was.
   */
  private static void addCardConstructorTip(List<CardGadget> cards) {
    try {
      BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

      //only meldariaW with the gadget builder license
      ApplicationProfile appProfile = ApplicationProfileManager.getInstance();
      if (appProfile.isJivaW() || (MGEUtils.isSasPresent() && !appProfile.isSasLicensedProduct("30616"))) {
        return;
      }

      //only users with permission
      MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.core.cfg.GadgetBuilder",
              codUsuLogado);

      if (resourceAuth == null || !resourceAuth.hasAnyAuthorization()) {
        return;
      }

      if (isCardConstructorTipHidden(codUsuLogado)) {
        return;
      }

      cards.add(new CardGadget(CARD_CONSTRUCTOR_TIP_RESOURCEID));
    } catch(Exception e){
      System.out.println("[SmartCardHelper] Erro ao processar os cards ");
      e.printStackTrace();
    }
  }

  /**
   * True only when TSICFG holds, for this user, the tip id plus ".ativo" as key with CONFIG
   * 'false'; any other value, a missing row or an error gives false.
   */
  private static boolean isCardConstructorTipHidden(BigDecimal codUsuLogado) {
    JdbcWrapper jdbc = null;
    NativeSql query = null;

    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      query = new NativeSql(jdbc);

      query.appendSql(" SELECT CHAVE, CONFIG ");
      query.appendSql(" FROM TSICFG ");
      query.appendSql(" WHERE CHAVE LIKE '").appendSql(CARD_CONSTRUCTOR_TIP_RESOURCEID).appendSql(".ativo' ");
      query.appendSql(" AND CODUSU = :CODUSU ");
      query.appendSql(" AND CONFIG LIKE 'false' ");
      query.setNamedParameter("CODUSU", codUsuLogado);

      ResultSet result = query.executeQuery();
      if (result.next()) {
        return true;
      }
    } catch(Exception e){
      System.out.println("[SmartCardHelper] Erro ao processar os cards ");
      e.printStackTrace();
    } finally {
      NativeSql.releaseResources(query);
      JdbcWrapper.closeSession(jdbc);
    }
    return false;
  }

  /**
   * Builds the current user's card list: empty for user 0 or a contact login; otherwise the static
   * cards, plus gadget cards under one application profile, filtered by license, permission and
   * hidden settings in that order, then the tip card, then the refresh intervals. List order
   * follows the static list, then the gadget cards.
   */
  public static List<CardGadget> getCards() throws Exception{
    List<CardGadget> cardsList = new ArrayList<>();

    final AuthenticationInfo auth = AuthenticationInfo.getCurrent();
    // A non-null contact code marks a contact login, which sees no cards.
    boolean isB2B = (auth.getCodContato() != null);
    boolean isSUP = (auth.getUserID().intValue() == 0);

    if(isSUP || isB2B)
      return cardsList;

    cardsList.addAll(getStaticCards());

    if(ApplicationProfileManager.getInstance().isMeldariaW()) {
      cardsList.addAll(getDynamicCards());
    }

    // Each filter returns a new list, except removeCardsWithHiddenCfg, which returns its input
    // unchanged when the user hid nothing.
    cardsList = removeCardsWithoutLicense(cardsList);
    cardsList = removeCardsWithoutPermission(cardsList);
    cardsList = removeCardsWithHiddenCfg(cardsList);

    addCardConstructorTip(cardsList);

    // Runs last so the tip card also gets an interval.
    configRefreshInterval(cardsList);

    return cardsList;
  }

  /**
   * Drops the cards the user turned off: each TSICFG row for the user whose key matches the cards
   * ".ativo" pattern and whose CONFIG is not "true" hides the resource id left after ".ativo" is
   * removed.
   */
  private static List<CardGadget> removeCardsWithHiddenCfg(List<CardGadget> cardsList) {
    JdbcWrapper jdbc = null;
    NativeSql query = null;

    List<CardGadget> cardsAllowed = new ArrayList<>();
    BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      query = new NativeSql(jdbc);

      query.appendSql(" SELECT CHAVE, CONFIG ");
      query.appendSql(" FROM TSICFG ");
      query.appendSql(" WHERE CHAVE LIKE 'br.com.meldaria.evo.cards.%.ativo' ");
      query.appendSql(" AND CODUSU = :CODUSU ");
      query.setNamedParameter("CODUSU", codUsuLogado);

      ResultSet result = query.executeQuery();
      List<String> hiddenCards = new ArrayList<>();

      while(result.next()){
        // parseBoolean gives false for null and for anything but "true" in any letter case, so
        // such values also hide the card.
        boolean ativo = Boolean.parseBoolean(result.getString(2));

        if (!ativo){
          // A key ending in "cards.saldoBancario.ativo" with CONFIG "false" hides the card whose
          // id ends in "cards.saldoBancario".
          hiddenCards.add(result.getString(1).replace(".ativo", ""));
        }
      }

      if (hiddenCards.isEmpty()) {
        return cardsList;
      }

      for (CardGadget card : cardsList){
        if (!hiddenCards.contains(card.getResourceId())){
          cardsAllowed.add(card);
        }
      }
    } catch(Exception e){
      System.out.println("[SmartCardHelper] Erro ao processar os cards ");
      e.printStackTrace();
    } finally {
      NativeSql.releaseResources(query);
      JdbcWrapper.closeSession(jdbc);
    }

    return cardsAllowed;
  }

  /**
   * Keeps a card only when MGEAuthorizationManager returns a non-null authorization with at least
   * one access for the current user.
   */
  private static List<CardGadget> removeCardsWithoutPermission(List<CardGadget> cardsList) {
    List<CardGadget> cardsAllowed = new ArrayList<>();
    BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();

    try{
      for (CardGadget card : cardsList) {
        MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = MGEAuthorizationManager.getMGEResourceAuthorization(card.getResourceId(), usuarioLogado);

        if((resourceAuth != null) && resourceAuth.hasAnyAuthorization()) {
          cardsAllowed.add(card);
        }
      }
    } catch(Exception e){
      System.out.println("[SmartCardHelper] Erro ao processar os cards ");
      e.printStackTrace();
    }
    return cardsAllowed;
  }

  /**
   * When licensing is not present every card is kept; otherwise validateLicenseCards decides for
   * each card.
   */
  private static List<CardGadget> removeCardsWithoutLicense(List<CardGadget> cardsList) {
    List<CardGadget> cardsAllowed = new ArrayList<>();

    for (CardGadget card : cardsList) {
      if (!MGEUtils.isSasPresent() || validateLicenseCards(card)) {
        cardsAllowed.add(card);
      }
    }

    return cardsAllowed;
  }

  /**
   * Sets each card's refresh interval. If parameter mge.refresh.interval.card parses as an
   * integer, that value applies to every card; otherwise it is read as "id@n" pairs and only the
   * listed ids get a value, the rest getting 15 even if they define their own. With no usable
   * parameter, each card keeps its own non-zero interval, or else gets 15.
   */
  private static void configRefreshInterval(List<CardGadget> cardsList) throws Exception {
    Integer refreshInterval = null;
    Integer refreshIntervalGeral = null;
    HashMap<String, Integer> refreshIntervalosById = null;

    String paramRefreshInterval = MGECoreParameter.getParameterAsString("mge.refresh.interval.card");

    if (paramRefreshInterval != null) {
      try {
        refreshIntervalGeral = Integer.parseInt(paramRefreshInterval);
      } catch (NumberFormatException ignored) {
        // A malformed number inside the pairs throws NumberFormatException from here, and it
        // leaves getCards as well.
        refreshIntervalosById = getRefreshIntervalsById(paramRefreshInterval);
      }
    }

    // Parameter "30" gives every card 30; "cards.x@60" gives that id 60 and 15 to all others,
    // including faturamentoMensal with its own 120; no parameter gives faturamentoMensal 120.
    for(CardGadget card : cardsList){
      refreshInterval = null;

      if (refreshIntervalGeral != null) {
        refreshInterval = refreshIntervalGeral;
      } else if (refreshIntervalosById != null) {
        refreshInterval = refreshIntervalosById.get(card.getResourceId());
      } else if (card.getRefreshInterval() != 0) {
        refreshInterval = card.getRefreshInterval();
      }

      if (refreshInterval == null) {
        refreshInterval = DEFAULT_REFRESH_INTERVAL;
      }

      card.setRefreshInterval(refreshInterval);
    }
  }

  /**
   * Parses "id@n;id@n" or a single "id@n" into a map, and each ';' segment must contain '@'. Text
   * with neither ';' nor '@' yields null, so the caller falls back to the cards' own intervals;
   * "a@30;b@60" maps a to 30 and b to 60.
   */
  private static HashMap<String, Integer> getRefreshIntervalsById(String paramRefreshIntervals)
      throws NumberFormatException, ParseException {
    HashMap<String, Integer> refreshIntervalosById = new HashMap<>();

    String key = null;
    String value = null;

    if (paramRefreshIntervals.indexOf(";") > -1) {
      String[] refreshIntervals = paramRefreshIntervals.split(";");
      for (String interval : refreshIntervals) {
        // The key is the text before the first '@', and the value is everything after it.
        key = interval.substring(0, interval.indexOf("@"));
        value = interval.substring(interval.indexOf("@") + 1, interval.length());
        refreshIntervalosById.put(key, Integer.parseInt(value));
      }
    } else if (paramRefreshIntervals.indexOf("@") > -1) {
      key = paramRefreshIntervals.substring(0, paramRefreshIntervals.indexOf("@"));
      value = paramRefreshIntervals.substring(paramRefreshIntervals.indexOf("@") + 1, paramRefreshIntervals.length());
      refreshIntervalosById.put(key, Integer.parseInt(value));
    }

    return (!refreshIntervalosById.isEmpty()) ? refreshIntervalosById : null;
  }

  /**
   * Removes the gadget prefix and parses the rest: an id ending in ".gadget.42" gives 42, and
   * anything not numeric gives null.
   */
  private static BigDecimal getNugdgFromResourceId(String resourceId) {
    try {
      return new BigDecimal(resourceId.replace("br.com.meldaria.evo.cards.gadget.", ""));
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Width is the part before the first ';' of EVOCARD, or col2 when size is null.
   */
  private static String getWidthOfCard(String size) {
    if (size != null)
      return size.split(";")[0];
    return "col2";
  }

  /**
   * Height is the second ';' part, or row2 when size is null, so a non-null size must contain a
   * ';'.
   */
  private static String getHeightOfCard(String size) {
    if (size != null)
      return size.split(";")[1];
    return "row2";
  }

  /**
   * Runs the permission query below for the current user's code and group and returns each
   * IDACESSO once, in first-seen order; it uses the caller's JDBC session and releases only its
   * own statement.
   */
  private static List<String> getResourceIdsFromGadgets(JdbcWrapper jdbc) throws Exception {
    List<String> resourceIds = new ArrayList<>();
    NativeSql query = null;

    try {
      BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
      BigDecimal codGrupUsuLog = AuthenticationInfo.getCurrent().getGroupID();

      query = new NativeSql(jdbc);

      query.appendSql(" SELECT IDACESSO ");
      query.appendSql(" FROM TDDPER ");
      query.appendSql(" WHERE IDACESSO LIKE 'br.com.meldaria.evo.cards.gadget%' ");
      query.appendSql(" AND (CODUSU = :CODUSU OR CODGRUPO = :CODGRUPO) ");
      query.appendSql(" OR CODGRUPO IN (SELECT CODGRUPO FROM TSIGPU ");
      query.appendSql(" WHERE CODUSU = :CODUSU AND DATAINICIO <= dbDate() ");
      query.appendSql(" AND nullValue(DATAFIM, dbDate()) >= dbDate())");

      query.setNamedParameter("CODUSU", codUsuLogado);
      query.setNamedParameter("CODGRUPO", codGrupUsuLog);

      ResultSet result = query.executeQuery();

      while(result.next()) {
        String resourceId = result.getString("IDACESSO");
        if (!resourceIds.contains(resourceId))
          resourceIds.add(resourceId);
      }
    } finally {
      NativeSql.releaseResources(query);
    }

    return resourceIds;
  }

  /**
   * A card passes when it lists no products, when licensing reports it as licensed, or when it is
   * trial-controlled and a trial record exists for one of its products.
   */
  public static boolean validateLicenseCards(CardGadget card) {
    List<String> produtos = card.getProdutosLicenca();

    if (produtos == null || produtos.isEmpty()) {
      return true;
    }

    if (hasSasLicense(card.getResourceId(), produtos)) {
      return true;
    }

    if (card.isControlledByTrial()) {
      InfoTrial infoTrial = aggregateTrialInfo(card, produtos);
      if (infoTrial != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Takes the first non-null trial info over the products in list order and stores it on the card,
   * overwriting any earlier value, even with null.
   */
  private static InfoTrial aggregateTrialInfo(CardGadget card, List<String> produtos) {
    InfoTrial infoTrial = null;
    for (String produto : produtos) {
      infoTrial = ProductTrialManager.get().getProductTrialInfo(produto);
      if (infoTrial != null) {
        break;
      }
    }

    card.setInfoTrial(infoTrial);
    return infoTrial;
  }

  /**
   * When licensing is controlled by procedures, only the resource id is checked and the products
   * are ignored; otherwise any single licensed product is enough.
   */
  private static boolean hasSasLicense(String resourceID, List<String> produtos) {
    if (SASComm.isControlledByProcedures()) {
      if (ApplicationProfileManager.getInstance().isSasLicensedResource(resourceID)) {
        return true;
      }
    } else {
      for (String produto : produtos) {
        if (ApplicationProfileManager.getInstance().isSasLicensedProduct(produto)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Prints only in debug mode, which is checked again on each call.
   */
  private static void log(String msg) {
    if (getDebugModeEvoProfile()) {
      System.out.println("[SmartCardsHelper] " + msg);
    }
  }

  /**
   * Fixed map from a card id to the screens it opens: twelve for nivelDeGestao, one for
   * fluxoDeCaixa, and an empty list for any other id, which makes the sub-resource grant and
   * revoke steps return at once.
   */
  public static List<String> getSubResourceIds(String resourceId) {
    List<String> subResourceIds = new ArrayList<>();

    if ("br.com.meldaria.evo.cards.nivelDeGestao".equals(resourceId)) {
      subResourceIds.add("br.com.meldaria.core.graf.VisaoCaixasEBancos");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoComissionamento");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoCompras");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoDistribuicao");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoEstocagem");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoFiscalEContabil");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoPagamento");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoPrecificacao");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoPrestacaoDeServicos");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoProducao");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoRecebimento");
      subResourceIds.add("br.com.meldaria.core.graf.VisaoVendas");
    } else if ("br.com.meldaria.evo.cards.fluxoDeCaixa".equals(resourceId)) {
      subResourceIds.add("br.com.meldaria.mgefin.nuDsb.FluxoCaixa");
    }

    return subResourceIds;
  }

  /**
   * Returns the given ids that SmartCardsHelper_queUsuarioAcessoResourceId.sql reports for the
   * user; the IN list on PERM.IDACESSO is placed at the IN_RESOURCEIDS marker.
   */
  public static List<String> getResourceIdsWithAccess(List<String> resourceIds, BigDecimal codUsu, JdbcWrapper jdbc)
      throws Exception {
    NativeSql query = null;
    List<String> resourceIdsWithAccess = new ArrayList<>();

    try {
      query = new NativeSql(jdbc);

      query.loadSql(SmartCardsHelper.class, "SmartCardsHelper_queUsuarioAcessoResourceId.sql");

      query.setNamedParameter("CODUSU", codUsu);
      query.replaceSQLComment("IN_RESOURCEIDS", SQLUtils.buildINClauseByValuesWithQuotes("PERM.IDACESSO", resourceIds));

      ResultSet resultSet = query.executeQuery();
      while (resultSet.next()) {
        resourceIdsWithAccess.add(resultSet.getString("IDACESSO"));
      }
    } finally {
      NativeSql.releaseResources(query);
    }

    return resourceIdsWithAccess;
  }

  /**
   * Reads from TSIACE those of the given ids the user has with LIBERADO 'S'; the --IN_RESOURCEIDS
   * marker in the inline SQL is replaced by the IN list on RESOURCEID.
   */
  private static List<String> getResourceIdsWithAccessByHistory(List<String> resourceIds, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception {
    NativeSql query = null;
    List<String> resourceIdsWithAccess = new ArrayList<>();

    try {
      query = new NativeSql(jdbc);

      query.appendSql("SELECT RESOURCEID FROM TSIACE WHERE --IN_RESOURCEIDS AND CODUSU = :CODUSU AND LIBERADO = 'S'");

      query.setNamedParameter("CODUSU", codUsu);
      query.replaceSQLComment("IN_RESOURCEIDS", SQLUtils.buildINClauseByValuesWithQuotes("RESOURCEID", resourceIds));

      ResultSet resultSet = query.executeQuery();

      while (resultSet.next()) {
        resourceIdsWithAccess.add(resultSet.getString("RESOURCEID"));
      }
    } finally {
      NativeSql.releaseResources(query);
    }

    return resourceIdsWithAccess;
  }

  /**
   * True if the core parameter is true or the system property om.card.debug is exactly "true"; a
   * failure reading the parameter gives false without the property being checked.
   */
  private static boolean getDebugModeEvoProfile() {
    try {
      return MGECoreParameter.getParameterAsBoolean(EVO_DEBUG_PARAM) || "true".equals(System.getProperty("om.card.debug"));
    } catch (Exception ex) {
      return false;
    }
  }

  static {
    // Static cards in display order. A restrictAccess entry is either a plain resource id, which
    // needs CRUD bits, or "id:Access1,Access2", which needs the named special-access bits;
    // produtos lists the product codes checked by validateLicenseCards, and refreshInterval
    // overrides the default for that card.
    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.nivelDeGestao")
            .authorizedProfiles(new ProfileType[] { ProfileType.PROPRIETARIO, ProfileType.GESTOR }).build());

    // fluxoDeCaixa requires GESTOR, blocks users whose CONTACESSO holds 'D' or 'R' and needs CRUD
    // access on four financial screens; CAIXAS_E_BANCOS adds no SQL clause.
    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.fluxoDeCaixa").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.PROPRIETARIO, ProfileType.GESTOR })
            .requiredProcesses(new ProcessType[] { ProcessType.PAGAMENTOS, ProcessType.RECEBIMENTOS, ProcessType.CAIXAS_E_BANCOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira", "br.com.meldaria.fin.con.agendaFinanceira", "br.com.meldaria.fin.con.saldoBancario", "br.com.meldaria.fin.cad.conciliacaoBancaria"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.servico.financeiro").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.PROPRIETARIO, ProfileType.GESTOR })
            .requiredProcesses(new ProcessType[] { ProcessType.PAGAMENTOS, ProcessType.RECEBIMENTOS, ProcessType.CAIXAS_E_BANCOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira", "br.com.meldaria.fin.con.agendaFinanceira", "br.com.meldaria.fin.con.saldoBancario", "br.com.meldaria.fin.cad.conciliacaoBancaria"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.tarefasMaha")
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.MeldariaStoreBanner")
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).build());

    // BaixaDesp after ':' asks for a special-access bit on movimentacaoFinanceira instead of its
    // CRUD bits.
    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.pagamentosDoDia").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.PAGAMENTOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira:BaixaDesp", "br.com.meldaria.fin.con.agendaFinanceira"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.pagamentosEmAtraso").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.PAGAMENTOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira:BaixaDesp", "br.com.meldaria.fin.con.agendaFinanceira"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.recebimentosDoDia").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.RECEBIMENTOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira:BaixaRec", "br.com.meldaria.fin.con.agendaFinanceira"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.recebimentosEmAtraso").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.RECEBIMENTOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira:BaixaRec", "br.com.meldaria.fin.con.agendaFinanceira"})
            .build());

    // One entry can name several special accesses, and then both the BaixaDesp and BaixaRec bits
    // must be set.
    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.saldoBancario").produtos(new String[] { "30601", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.CAIXAS_E_BANCOS })
            .restrictAccess(new String[]{"br.com.meldaria.fin.cad.movimentacaoFinanceira:BaixaDesp,BaixaRec", "br.com.meldaria.fin.con.agendaFinanceira", "br.com.meldaria.fin.con.saldoBancario", "br.com.meldaria.fin.cad.conciliacaoBancaria"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.notasPendenteConfirmacao").produtos(new String[] { "30602", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.VENDAS })
            .restrictAccess(new String[]{"br.com.meldaria.com.cac.Pedidos:Faturar"})
            .build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.pedidosPendenteFaturamento").produtos(new String[] { "30602", "20459" })
            .authorizedProfiles(new ProfileType[] { ProfileType.OPERACIONAL }).requiredProcesses(new ProcessType[] { ProcessType.VENDAS })
            .restrictAccess(new String[]{"br.com.meldaria.com.cac.Pedidos:Faturar"})
            .build());

    // Cards with no profiles or processes are granted and revoked on restrictAccess alone; 120
    // overrides the default refresh interval.
    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.faturamentoMensal").produtos(new String[] { "30602", "20459" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:vendven"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.lucratividade").produtos(new String[] { "30602", "20456" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:margcont"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.pontoDeEquilibrio").produtos(new String[] { "30602", "20456" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:margcont"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.statusOP").produtos(new String[] { "30635" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:manufatura"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.topMPMaiorEstoque").produtos(new String[] { "30635" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:manufatura"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.topMPMenorEstoque").produtos(new String[] { "30635" })
            .restrictAccess(new String[]{"br.com.meldaria.comercial.analise.con.gerente.online:manufatura"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.contratosVencer").produtos(new String[] { "30661" })
            .restrictAccess(new String[]{"br.com.meldaria.os.cad.contratos"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.contratosReajustar").produtos(new String[] { "30661" })
            .restrictAccess(new String[]{"br.com.meldaria.mgeos.reajuste.contrato", "br.com.meldaria.os.cad.contratos"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.inadimpContratosReceita").produtos(new String[] { "30661" })
            .restrictAccess(new String[]{"br.com.meldaria.os.cad.contratos", "br.com.meldaria.fin.cad.movimentacaoFinanceira"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.inadimpContratosDespesa").produtos(new String[] { "30661" })
            .restrictAccess(new String[]{"br.com.meldaria.os.cad.contratos", "br.com.meldaria.fin.cad.movimentacaoFinanceira"}).refreshInterval(120).build());

    staticCards.add(CardGadget.builder().resouceId("br.com.meldaria.evo.cards.indicesServico").produtos(new String[] { "30661" })
            .restrictAccess(new String[]{"br.com.meldaria.os.cad.contratos", "br.com.meldaria.os.cad.valoresMoedas"}).refreshInterval(120).build());

    // Assigned here because the field is final and has no initializer.
    gerenteOnlineConfigDependences = new HashSet<>();

    gerenteOnlineConfigDependences.add("br.com.meldaria.evo.cards.faturamentoMensal");
    gerenteOnlineConfigDependences.add("br.com.meldaria.evo.cards.faturamentoDiario");
    gerenteOnlineConfigDependences.add("br.com.meldaria.evo.cards.lucratividade");
    gerenteOnlineConfigDependences.add("br.com.meldaria.evo.cards.pontoDeEquilibrio");
  }


  /**
   * Mutable holder of four text settings and two flags with plain accessors; as a non-static inner
   * class, it needs an enclosing SmartCardsHelper instance to be created.
   */
  public class Config {
    private String banco;
    private String empresa;
    private String data;
    private String periodo;
    private boolean orcamento;
    private boolean bonificacao;

    public String getBanco() {
      return this.banco;
    }

    public void setBanco(String banco) {
      this.banco = banco;
    }

    public String getEmpresa() {
      return this.empresa;
    }

    public void setEmpresa(String empresa) {
      this.empresa = empresa;
    }

    public String getData() {
      return this.data;
    }

    public void setData(String data) {
      this.data = data;
    }

    public String getPeriodo() {
      return this.periodo;
    }

    /**
     * Writes the field that getPeriodo reads, even though the names differ.
     */
    public void setPeriodoDias(String periodo) {
      this.periodo = periodo;
    }

    public boolean getOrcamento() {
      return this.orcamento;
    }

    public void setOrcamento(boolean orcamento) {
      this.orcamento = orcamento;
    }

    public boolean getBonificacao() {
      return this.bonificacao;
    }

    public void setBonificacao(boolean bonificacao) {
      this.bonificacao = bonificacao;
    }
  }
}
