/*
 * Listens to CRUD events on the XML note import grid. After a result is loaded, it computes a WMS
 * status code for each row with one reusable native query. Before insert or update, it runs
 * validators whose SQL conditions come from JapeSession properties set by the grid; each validator
 * rejects the edit when no row matches. The two partner validators then ask
 * validaUsuarioParceiroRegraCertificacao whether the current user's central certification rule
 * allows the partner. Updates also compare the incoming values against the stored record loaded by
 * NUARQUIVO.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ImportacaoXmlNotasCrudListener extends CRUDServiceListenerAdapter {

  //Método retorna o status de utilização do WMS para cada linha do view da importação do xml de notas.
  public void afterResult(Collection result) throws Exception {

    // Status enrichment runs only when the profile check passes and at least one of the two
    // product codes is licensed; otherwise rows come back without STATUSWMS.
    if(ApplicationProfileManager.getInstance().isMeldariaW() && (SASComm.getLicensedProducts().containsKey("80084") || SASComm.getLicensedProducts().containsKey("30336")))
    {
      JapeSession.SessionHandle hnd = null;
      JdbcWrapper jdbc = null;
      ResultSet rsStatusWMS = null;


      try
      {

        // The Jape session and JDBC session stay open for the whole loop and are both closed in
        // finally, so they are released even when one row's query throws.
        hnd = JapeSession.open();

        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();

        //#region busca status do WMS (kitada, confirmada, pendete, não utilizado)
        NativeSql queStatusWMS = new NativeSql(jdbc);

        queStatusWMS.appendSql(" SELECT ");
        queStatusWMS.appendSql(" \t(nullValue( ");
        // CASE branches are tried in order: a movement type outside the listed set, or an
        // operation type with UTILIZAWMS 'N', yields 4 before any item sums are taken.
        queStatusWMS.appendSql(" \t\t   CASE WHEN (CAB.TIPMOV NOT IN ('C','O','P','V','D','E','J','Q','L','T')) OR (TPO.UTILIZAWMS ='N') THEN 4 ");
        // A company with no TGFEMP row flagged UTILIZAWMS 'S' also yields 4.
        queStatusWMS.appendSql(" \t\t\t\tWHEN (SELECT COUNT(*) FROM TGFEMP E WHERE E.CODEMP = CAB.CODEMP AND (E.UTILIZAWMS ='S')) = 0 THEN 4 ");
        queStatusWMS.appendSql(" \t\t\t\tWHEN (TPO.TIPATUALWMS ='E') THEN ");
        // For TIPATUALWMS 'E' only the existence of a receipt link for the note matters: none
        // gives 3, any gives 1.
        queStatusWMS.appendSql(" \t\t\t\t\tCASE WHEN (SELECT DISTINCT 1 FROM TGWREC REC, TGWRXN RXN WHERE RXN.NUNOTA = CAB.NUNOTA) IS NULL THEN 3 ELSE 1 END ");
        queStatusWMS.appendSql(" \t\t\tELSE ");
        queStatusWMS.appendSql(" \t\t\t\t(SELECT ");
        // Otherwise the item sums decide. Example: two items with QTDNEG 10 and 5, where only the
        // first product uses WMS, give a WMS total of 10, so 4 is skipped. A QTDWMS sum of 10 then
        // matches 1, while a sum of 4 falls to ELSE 2.
        queStatusWMS.appendSql(" \t\t\t\t\tCASE WHEN SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END) = 0 THEN 4 ");
        // With no WMS quantity recorded, a full conference (QTDNEG total equal to QTDCONFERIDA
        // total) gives 5, a nonzero partial conference gives 0, and nothing conferred falls
        // through to 3.
        queStatusWMS.appendSql(" \t\t\t\t\t\t WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDNEG) = SUM(I.QTDCONFERIDA)) THEN 5 ");
        queStatusWMS.appendSql(" \t\t\t\t\t\t WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0) AND (SUM(I.QTDCONFERIDA) <> 0) AND (SUM(I.QTDNEG) <> SUM(I.QTDCONFERIDA)) THEN 0 ");
                                          // kitada
        queStatusWMS.appendSql("  \t\t\t\t\t\t WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = 0)  THEN 3 ");
                                          // pendente
        queStatusWMS.appendSql("     \t\t\t\t\t WHEN (nullValue(SUM(nullValue(I.QTDWMS,0)),0) = SUM(CASE WHEN (P.UTILIZAWMS ='S') THEN I.QTDNEG ELSE 0 END)) THEN 1 ");
                                          // confirmada
        queStatusWMS.appendSql("    \t\t\t\tELSE 2 END ");
                                          // em aberto parcial
        queStatusWMS.appendSql("     \t\t\t  FROM TGFITE I, TGFPRO P, TGFEMP E ");
        queStatusWMS.appendSql("   \t\t\t\t WHERE I.NUNOTA = CAB.NUNOTA ");
        // SEQUENCIA > 0 keeps the sums to items with a positive sequence; the whole CASE is
        // wrapped in nullValue before being aliased STATUSWMS.
        queStatusWMS.appendSql("  \t\t\t\t   AND I.CODEMP = E.CODEMP AND I.CODPROD = P.CODPROD AND I.SEQUENCIA > 0) END , '')) AS STATUSWMS ");
        queStatusWMS.appendSql(" FROM TGFCAB CAB ");
        // Matching DHTIPOPER to DHALTER ties the note to the single TGFTOP version it was recorded
        // with, not just to the operation code.
        queStatusWMS.appendSql(" INNER JOIN TGFTOP TPO ON (CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER) ");
        queStatusWMS.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");

        // Statement reuse lets the same query run once per row, with only the NUNOTA parameter
        // changing.
        queStatusWMS.setReuseStatements(true);
        //#endregion

        DynamicVO itemVO;

        Iterator ite = result.iterator();
        while (ite.hasNext())
        {
          itemVO = (DynamicVO) ite.next();

          //STATUS WMS - Começo
          queStatusWMS.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
          rsStatusWMS = queStatusWMS.executeQuery();

          if(rsStatusWMS.next())
          {
            itemVO.setProperty("STATUSWMS", rsStatusWMS.getBigDecimal("STATUSWMS") );
          }
          else
          {
            // A NUNOTA with no TGFCAB row defaults to status 3.
            itemVO.setProperty("STATUSWMS", BigDecimal.valueOf(3L) );
          }

          // Each row's result set is closed before the reused statement runs again in the next
          // iteration.
          JdbcUtils.closeResultSet(rsStatusWMS);
          //STATUS WMS - Fim

        }

      }
      catch(Exception e)
      {
        // Any failure, including a SQL error on a single row, is rethrown through
        // MGEModelException and aborts the enrichment of every remaining row.
        MGEModelException.throwMe(e);
      }
      finally
      {
        JdbcWrapper.closeSession(jdbc);
        JapeSession.close(hnd);
      }
    }
  }

  @Override
  public void beforeUpdate(DynamicVO vo) throws Exception {
    // Accepting transient properties first lets the WINDOWCHANGE flag be set on the VO.
    vo.setAceptTransientProperties(true);
    vo.setProperty("WINDOWCHANGE", true);

    // The stored record supplies the previous STATUS, CODPARC and CODEMP that the incoming values
    // are compared with; STATUS 0 leaves both partner and company free to change.
    DynamicVO voAnterior = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ImportacaoXMLNotas", vo.asBigDecimal("NUARQUIVO"));

    // Só bloqueia a troca do parceiro quando o documento já tiver sido processado.
    if ( voAnterior.asInt("STATUS") != 0 && voAnterior.asInt("CODPARC") != vo.asInt("CODPARC") )
    {
      throw (Exception) SKError.registry(TSLevel.ERROR,
                      "CORE_E06773",
                      new Exception("Não foi possível alterar o parceiro de importação já processada. Se necessário, remova o arquivo e importe-o novamente.")
              );
    }
    // Impedir alterar a Empresa quando ja tiver sido processada.

    if ( voAnterior.asInt("STATUS") != 0 && voAnterior.asInt("CODEMP") != vo.asInt("CODEMP") )
    {
      throw (Exception) SKError.registry(TSLevel.ERROR,
              "CORE_E06774",
              new Exception("Não foi possível alterar a Empresa, pois o documento ja foi processado. Se necessário, remova o arquivo e importe-o novamente.")
      );
    }
    // Efetua a validação para identificar se o usuário foi configurado a certificação central.
    this.validarParc();

    // The company check runs only when this parameter is on and CODEMP actually changed.
    if(MGECoreParameter.getParameterAsBoolean("mgecom.considera.cnpj.cpf.ie.importacao.xml"))
    {
      if ( voAnterior.asInt("CODEMP") != vo.asInt("CODEMP"))
        validarEmp();
    }
    // Validators run in order: partner, optional company, transport, operation type. The first
    // failure throws, so the later checks are skipped.
    this.validarTransp();
    this.validarTop();
  }


  /**
   * On insert the order is operation type, partner, transport. There is no comparison with a
   * previous record and no company check.
   */
  public void beforeInsert() throws Exception {

    this.validarTop();
    this.validarParc();
    this.validarTransp();
  }

  /**
   * Checks the transport partner chosen in the grid. The criteria must match a TGFPAR row, and
   * that row's CODPARC must not be blocked for the user by the central certification rule. An
   * empty or absent property skips every check.
   */
  private void validarTransp() throws Exception {

    JdbcWrapper jdbc = null;
    ResultSet rsFinderParc = null;
    NativeSql queFinderParc = null;

    String expression = JapeSession.getPropertyAsString("importacao.xml.notas.criteria.modified.transp.grid");
    if (StringUtils.isNotEmpty(expression)) {
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        queFinderParc = new NativeSql(jdbc);
        queFinderParc.appendSql("SELECT CODPARC,NOMEPARC FROM TGFPAR this WHERE ");
        queFinderParc.appendSql(expression);
        rsFinderParc = queFinderParc.executeQuery();

        if (!rsFinderParc.next()) {

          throw (Exception) SKError.registry(TSLevel.ERROR,
                  "CORE_E06776",
                  new Exception("O Parceiro selecionado n\u00c3\u00a3o \u00c3\u00a9 uma transportadora ou seu CNPJ \u00c3\u00a9 diferente do XML.")
          );
        }

        BigDecimal codParc = rsFinderParc.getBigDecimal("CODPARC");
        String nomeParc = rsFinderParc.getString("NOMEPARC");

        // A null CODPARC skips the certification check; true from the helper means the user may
        // not use this partner.
        boolean temRegraParc = codParc == null ? false : this.validaUsuarioParceiroRegraCertificacao(
                jdbc,
                codParc,
                EntityFacadeFactory.getDWFFacade()
        ).booleanValue();

        if (temRegraParc) {

          throw (Exception) SKError.registry(TSLevel.ERROR,
                  "CORE_E06775",
                  new Exception("Existe notas que n\u00c3\u00a3o foram importadas porque o usu\u00c3\u00a1rio n\u00c3\u00a3o tem acesso para utilizar o parceiro: " + nomeParc)
          );

        }

      } finally {
        JdbcUtils.closeResultSet(rsFinderParc);
        NativeSql.releaseResources(queFinderParc);
        JdbcWrapper.closeSession(jdbc);
      }
    }

  }

  /**
   * Validates the operation type against the grid's TOP criteria. Only the existence of a matching
   * TGFTOP row matters, so the query selects a constant; an empty property skips the check.
   */
  private void validarTop() throws Exception
  {

    JdbcWrapper jdbc = null;
    ResultSet rsFinderTop = null;
    NativeSql queFinderTop = null;

    String expression = JapeSession.getPropertyAsString("importacao.xml.notas.criteria.modified.top.grid");

    if (StringUtils.isNotEmpty(expression)) {
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        queFinderTop= new NativeSql(jdbc);
        queFinderTop.appendSql("SELECT 1 FROM TGFTOP this WHERE ");
        queFinderTop.appendSql(expression);
        rsFinderTop = queFinderTop.executeQuery();
        if (!rsFinderTop.next()) {
          throw (Exception) SKError.registry(TSLevel.ERROR,
                  "CORE_E00865",
                  new Exception("A TOP n\u00ef\u00bf\u00bdo est\u00ef\u00bf\u00bd ativa ou n\u00ef\u00bf\u00bdo pode ser utilizada aqui.")
          );
        }
      }

      finally {
        JdbcUtils.closeResultSet(rsFinderTop);
        NativeSql.releaseResources(queFinderTop);
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  /**
   * Counts TSIEMP rows that meet the company criteria and rejects when the count is zero. This
   * failure is thrown as a plain Exception with no registry code.
   */
  private void validarEmp() throws Exception
  {
    String expression = JapeSession.getPropertyAsString("importacao.xml.notas.criteria.modified.empresa.grid");
    if (StringUtils.isNotEmpty(expression)) {

      BigDecimal countEmp = NativeSql.getBigDecimal("COUNT(1)","TSIEMP", expression);
      if (countEmp.compareTo(BigDecimal.ZERO) == 0) {
        throw new Exception("A Empresa selecionada possui CPF/CNPJ diferente do XML.");
      }

    }
  }

  /**
   * Follows the same flow as validarTransp but reads the supplier partner criteria property. The
   * access-denied case here throws a plain Exception instead of a registered error.
   */
  private void validarParc() throws Exception {
    JdbcWrapper jdbc = null;
    ResultSet rsFinderParc = null;
    NativeSql queFinderParc = null;

    String expression = JapeSession.getPropertyAsString("importacao.xml.notas.criteria.modified.parceiro.grid");
    if (StringUtils.isNotEmpty(expression)) {
      try {
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        queFinderParc = new NativeSql(jdbc);
        queFinderParc.appendSql("SELECT CODPARC,NOMEPARC FROM TGFPAR this WHERE ");
        queFinderParc.appendSql(expression);
        rsFinderParc = queFinderParc.executeQuery();
        if (!rsFinderParc.next())
        {
          throw (Exception) SKError.registry(TSLevel.ERROR,
                  "CORE_E00865",
                  new Exception("O Parceiro selecionado n\u00c3\u00a3o \u00c3\u00a9 um fornecedor ou seu CNPJ \u00c3\u00a9 diferente do XML.")
          );
        }

        BigDecimal codParc = rsFinderParc.getBigDecimal("CODPARC");
        String nomeParc = rsFinderParc.getString("NOMEPARC");

        boolean temRegraParc = codParc == null ? false: this.validaUsuarioParceiroRegraCertificacao(
                jdbc,
                codParc,
                EntityFacadeFactory.getDWFFacade()
        ).booleanValue();

        if (temRegraParc)
        {
          throw new Exception("Existe notas que n\u00c3\u00a3o foram importadas porque o usu\u00c3\u00a1rio n\u00c3\u00a3o tem acesso para utilizar o parceiro: " + nomeParc);
        }
      } finally {
        JdbcUtils.closeResultSet(rsFinderParc);
        NativeSql.releaseResources(queFinderParc);
        JdbcWrapper.closeSession(jdbc);
      }

    }
  }


  /**
   * Returns true when the user's central certification filter excludes the partner: the partner
   * row with the rule's WHERE appended comes back empty. Returns false when there is no rule (null
   * WHERE) or the row passes the filter. Example: CODPARC 10 under a rule that excludes it returns
   * no row, so the result is true.
   */
  private Boolean validaUsuarioParceiroRegraCertificacao(JdbcWrapper jdbc,
                                                         BigDecimal codParc,
                                                         EntityFacade dwfEntityFacade) throws Exception {
    ResultSet rs = null;
    NativeSql sqlParceiro = null;

    try {
      sqlParceiro = new NativeSql(jdbc);
      sqlParceiro.appendSql("SELECT DISTINCT CODPARC, NOMEPARC");
      sqlParceiro.appendSql(" FROM TGFPAR");
      sqlParceiro.appendSql(" WHERE ");
      sqlParceiro.appendSql(" CODPARC = " + codParc);
      CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(AuthenticationInfo.getCurrent().getUserID(), "Parceiro", "TGFPAR", "CODPARC");
      if (filtroParceiro.getWhere() == null) {
        return false;
      } else {
        sqlParceiro.appendSql(" AND ");
        sqlParceiro.appendSql(filtroParceiro.getWhere());
      }

      rs = sqlParceiro.executeQuery();

      if (!rs.next()) {
        return true;
      }


    } finally {
      JdbcWrapper.closeSession(jdbc);
      JdbcUtils.closeResultSet(rs);
      NativeSql.releaseResources(sqlParceiro);
    }

    return false;

  }

}
