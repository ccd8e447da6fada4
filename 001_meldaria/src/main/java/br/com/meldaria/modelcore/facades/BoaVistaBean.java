/*
 * Answers credit-check queries from a database cache (TGFBOA) before calling the external service.
 * executaServicoBoaVista normalizes and validates the CPF/CNPJ, then finds the newest cached
 * answer for that document, the configured service and an optional cheque CMC7. Depending on the
 * discard flag, the user's permission and the minimum interval, it returns the cached answer,
 * calls the service through executa, or returns a status-3 response. executa writes a new cache
 * row only on success, and both public methods open and close their own Jape session.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.equifax.DiscardCacheException;
import br.com.meldaria.modelcore.util.BoaVistaCheque;
import br.com.meldaria.modelcore.util.BoaVistaConfig;
import br.com.meldaria.modelcore.util.BoaVistaServiceLoader;
import br.com.meldaria.modelcore.util.BoaVistaServiceRequest;
import br.com.meldaria.modelcore.util.BoaVistaServiceResponse;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BoaVistaBean implements SessionBean {
  private static final String SIGLA_ACESSO_ATUALIZACAO = "ATUALINFO";
  private static final String RESOURCE_ID_ACESSO_CONSULTA = "br.com.meldaria.equifax.consulta";
  private static final long serialVersionUID = 4665976557991246199L;
  /**
   * Container-supplied context, used to mark the transaction rollback-only when
   * executaServicoBoaVista fails.
   */
  private SessionContext ctx;

  public BoaVistaServiceResponse executaServicoBoaVista(BoaVistaServiceRequest serviceRequest) throws Exception
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    BoaVistaServiceResponse resposta = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      
      BigDecimal codUsuLogado = serviceRequest.getCodUsu();
      // Writing the digits-only document back into the request makes executa store the cache row
      // under the same key that this lookup uses.
      String cgcCpf = ajustaCgcCpf(serviceRequest.getCnpj());
      serviceRequest.setCnpj(cgcCpf);
      
      BoaVistaCheque cheque = (serviceRequest.getBoaVistaCheque() != null) ? serviceRequest.getBoaVistaCheque() : null;
      String cmc7 = null;
      if (cheque != null) {
        // The leading "" makes + join the three CMC7 fields as text.
        cmc7 = "" + cheque.getCmc7Campo1() + cheque.getCmc7Campo2() + cheque.getCmc7Campo3();
      }
      boolean descartarCache = serviceRequest.isDescartaCache();
      BoaVistaConfig conf = BoaVistaConfig.loadConfigBoaVista();
      
      String servico = conf.getServico();

      NativeSql query = new NativeSql(jdbc);
      query.appendSql(" SELECT * ");
      query.appendSql(" FROM ");
      query.appendSql("   TGFBOA ");
      query.appendSql(" WHERE ");
      query.appendSql("   CGC_CPF = :CGC_CPF ");
      query.appendSql("   AND TIPCONSULTA = :TIPCONSULTA ");
      query.setNamedParameter("CGC_CPF", cgcCpf);
      query.setNamedParameter("TIPCONSULTA", servico);
      // Without a cheque no CMC7 filter is added, so cached rows match whatever CMC7 they hold.
      if (cmc7 != null) {
        query.appendSql(" AND CMC7 = :CMC7 ");
        query.setNamedParameter("CMC7", cmc7);
      }
      // Newest first, so the single rs.next() below positions on the most recent cached answer.
      query.appendSql(" ORDER BY DHCONSULTA DESC ");
      ResultSet rs = query.executeQuery();
      boolean temCache = rs.next();
      if (temCache) {
        // The cache is discarded only when the user has the update permission and the minimum
        // interval since the last query has elapsed.
        if (descartarCache) {
          if (!podeAtualizar(codUsuLogado)) {
            DiscardCacheException exception = (DiscardCacheException)SKError.registry(TSLevel.ERROR, "CORE_E02452", new DiscardCacheException("Sem permissão para fazer uma nova consulta.", 2));

            throw exception;
          }
          // The interval is in hours; a value of zero or less disables the check.
          BigDecimal intervaloEntreConsultas = (BigDecimal)MGECoreParameter.getParameter("core.equifax.intervalo.minimo.consultas");
          if (intervaloEntreConsultas.intValue() > 0) {
            Timestamp validadeCache = rs.getTimestamp("DHCONSULTA");

            // intervalo mínimo entre consultas, em horas
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(validadeCache);
            // Field 10 is Calendar.HOUR. Example: cached at 08:00 with an interval of 4 gives
            // validity until 12:00, so a request at 10:00 fails with code 1 and carries 12:00 as
            // the cache validity.
            cal.add(10, intervaloEntreConsultas.intValue());
            validadeCache = new Timestamp(cal.getTime().getTime());
            if (validadeCache.getTime() > System.currentTimeMillis()) {
              DiscardCacheException exception = (DiscardCacheException)SKError.registry(TSLevel.ERROR, "CORE_E02453", new DiscardCacheException("Não é possível realizar uma nova consulta nesse momento.", 1));

              exception.setCacheValidity(validadeCache);
              throw exception;
            }
          }

          resposta = executa(dwfFacade, conf, serviceRequest, codUsuLogado);
        } else {
          // When the cache is served, conf's service is replaced by the row's TIPCONSULTA and the
          // response is built with status 1.
          conf.setServico(rs.getString("TIPCONSULTA"));
          resposta = new BoaVistaServiceResponse(conf, rs.getString("RESPOSTA"), rs.getTimestamp("DHCONSULTA"), 1);
        }
      }
      else if ((serviceRequest.isAtualizacaoAutomatica()) && (podeAtualizar(codUsuLogado))) {
        resposta = executa(dwfFacade, conf, serviceRequest, codUsuLogado);
      } else {
        resposta = new BoaVistaServiceResponse(conf, 3);
      }
    }
    catch (Exception e) {
      // The original exception is rethrown unchanged after the rollback is flagged.
      this.ctx.setRollbackOnly();
      throw e;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
    return resposta;
  }

  public boolean usuarioPodeAtualizar(BigDecimal codUsuLogado) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      // Opens its own session so remote callers can check the permission outside
      // executaServicoBoaVista.
      return podeAtualizar(codUsuLogado);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return false;
    }
    finally
    {
      JapeSession.close(hnd);
    }
  }

  private String ajustaCgcCpf(String strCgcCpf)
    throws Exception
  {
    // A null or empty document is rejected with error CORE_E02454 before any formatting.
    if (StringUtils.getEmptyAsNull(strCgcCpf) == null) {
      throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02454", new IllegalArgumentException("CNPJ/CPF não informado.")));
    }
    // Strips every non-digit character, e.g. "12.345.678/0001-90" becomes "12345678000190".
    strCgcCpf = strCgcCpf.replaceAll("[^0-9]", "");

    ValidadorCpfCnpj val = new ValidadorCpfCnpj(strCgcCpf);
    if (!val.isValid()) {
      throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02455", new IllegalArgumentException("Validação CNPJ/CPF: " + val.getMessage() + "\n" + "(" + strCgcCpf + ")")));
    }

    return strCgcCpf;
  }

  private BoaVistaServiceResponse executa(EntityFacade dwfFacade, BoaVistaConfig conf, BoaVistaServiceRequest requestParams, BigDecimal codUsu) throws Exception
  {
    BoaVistaServiceLoader loader = new BoaVistaServiceLoader();
    BoaVistaServiceResponse response = loader.load(requestParams, conf);
    // Status 1 is the only outcome that writes a cache row and returns; any other status raises
    // CORE_E02456 with the service's own message.
    if (response.getStatus() == 1)
    {
      DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CacheServicoEquifax");

      vo.setProperty("CGC_CPF", requestParams.getCnpj());
      vo.setProperty("TIPCONSULTA", conf.getServico());
      vo.setProperty("DHCONSULTA", response.getRequestTime());
      vo.setProperty("CODUSU", codUsu);
      // The answer text is stored as a char array.
      vo.setProperty("RESPOSTA", response.getResultado().toCharArray());
      BoaVistaCheque cheque = (requestParams.getBoaVistaCheque() != null) ? requestParams.getBoaVistaCheque() : null;
      String cmc7 = null;
      if (cheque != null) {
        cmc7 = "" + cheque.getCmc7Campo1() + cheque.getCmc7Campo2() + cheque.getCmc7Campo3();
      }
      if (cmc7 != null) {
        vo.setProperty("CMC7", cmc7);
      }
      dwfFacade.createEntity("CacheServicoBoaVista", (EntityVO)vo);

      return response;
    }
    throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E02456", new Exception(response.getMsgErroBoaVista())));
  }

  private boolean podeAtualizar(BigDecimal codUsuLogado)
    throws Exception
  {
    // Grants the update right when the user holds access code ATUALINFO on resource
    // br.com.meldaria.equifax.consulta.
    return MGEAuthorizationManager.getMGEResourceAuthorization("br.com.meldaria.equifax.consulta", codUsuLogado).hasAuthorization("ATUALINFO");
  }

  public void ejbCreate()
    throws CreateException
  {
  }

  public void ejbActivate() throws EJBException, RemoteException {
  }

  public void ejbPassivate() throws EJBException, RemoteException {
  }

  public void ejbRemove() throws EJBException, RemoteException {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.ctx = ctx;
  }
}
