/*
 * Copies configuration from a source budget goal (codMetaCopiar) to a target goal (codMeta), both
 * taken from the request's "param" element. Each method opens a JapeSession and a JDBC session and
 * runs a native SELECT over the source rows. It creates one entity per row under the target goal
 * and writes the number created to the response as "quantidade". On error, BaseSPBean's
 * throwExceptionRollingBack takes over. The finally blocks release the query, then close the
 * JapeSession, then close the JDBC session.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class ConfiguracaoMetasOrcamentosSPBean extends BaseSPBean
  implements SessionBean
{
  private static final long serialVersionUID = 1L;

  /**
   * Copies operation types (TGMTME rows, created as TipoMeta entities) from the source goal to the
   * target. Example: the source has CODTIPOPER 100, 200 and 300, and the target already has 200.
   * Only 100 and 300 are created, and quantidade is 2.
   */
  public void copiarTOP(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;

    JdbcWrapper jdbc = null;

    NativeSql query = null;
    try
    {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      // getChild, unlike getRequiredChild, does not reject a missing "param" element.
      Element param = XMLUtils.getChild(ctx.getRequestBody(), "param");

      BigDecimal codMeta = XMLUtils.getAttributeAsBigDecimal(param, "codMeta");
      BigDecimal codMetaCopiar = XMLUtils.getAttributeAsBigDecimal(param, "codMetaCopiar");

      query = new NativeSql(jdbc);
      query.appendSql(" SELECT ");
      query.appendSql(" \t  T1.CODTIPOPER, T1.RECDESP, T1.COMPROMISSO ");
      query.appendSql(" FROM ");
      query.appendSql("\t  TGMTME T1 ");
      query.appendSql(" WHERE ");
      query.appendSql(" \t  T1.CODMETA = :COPIA ");
      // The NOT EXISTS filter skips operation types the target goal already has. Running the copy
      // again therefore adds only the types still missing.
      query.appendSql(" \t  AND NOT EXISTS (SELECT 1 FROM TGMTME T2 ");
      query.appendSql(" \t  WHERE T2.CODMETA = :CODMETA AND T2.CODTIPOPER = T1.CODTIPOPER) ");
      query.setNamedParameter("COPIA", codMetaCopiar);
      query.setNamedParameter("CODMETA", codMeta);

      int count = 0;
      ResultSet rs = query.executeQuery();
      while (rs.next()) {
        DynamicVO tipoMetaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TipoMeta");

        tipoMetaVO.setProperty("CODMETA", codMeta);
        tipoMetaVO.setProperty("RECDESP", rs.getBigDecimal("RECDESP"));
        tipoMetaVO.setProperty("COMPROMISSO", rs.getString("COMPROMISSO"));
        tipoMetaVO.setProperty("CODTIPOPER", rs.getBigDecimal("CODTIPOPER"));

        dwfEntityFacade.createEntity("TipoMeta", tipoMetaVO);

        // Counts created entities, not rows read; the two match because every row read is created.
        ++count;
      }
      rs.close();

      XMLUtils.setAttibuteValue(ctx.getBodyElement(), "quantidade", count);
    } catch (Exception e) {
      throwExceptionRollingBack(e);
      return;
    } finally {
      NativeSql.releaseResources(query);
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Copies every TGMMSG row of the source goal as a new Mensagem entity under the target goal.
   * Each column is copied as read, including DTALTER and DTREF. Only CODMETA is replaced.
   */
  public void copiarRestricoesNatureza(ServiceContext ctx)
    throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;

    JdbcWrapper jdbc = null;

    NativeSql query = null;
    try
    {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      Element param = XMLUtils.getChild(ctx.getRequestBody(), "param");

      BigDecimal codMeta = XMLUtils.getAttributeAsBigDecimal(param, "codMeta");
      BigDecimal codMetaCopiar = XMLUtils.getAttributeAsBigDecimal(param, "codMetaCopiar");

      query = new NativeSql(jdbc);
      // Unlike copiarTOP, this query does not exclude rows the target goal already holds, so every
      // source row is inserted again.
      query.appendSql(" SELECT * FROM TGMMSG WHERE CODMETA = :CODMETA");
      query.setNamedParameter("CODMETA", codMetaCopiar);

      int count = 0;
      ResultSet rs = query.executeQuery();
      while (rs.next()) {
        DynamicVO restricoesNaturezaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Mensagem");
        restricoesNaturezaVO.setProperty("CODMETA", codMeta);
        restricoesNaturezaVO.setProperty("CODCENCUS", rs.getBigDecimal("CODCENCUS"));
        restricoesNaturezaVO.setProperty("CODEMP", rs.getBigDecimal("CODEMP"));
        restricoesNaturezaVO.setProperty("CODGER", rs.getBigDecimal("CODGER"));
        restricoesNaturezaVO.setProperty("CODGRUPOPROD", rs.getBigDecimal("CODGRUPOPROD"));
        restricoesNaturezaVO.setProperty("CODLOCAL", rs.getBigDecimal("CODLOCAL"));
        restricoesNaturezaVO.setProperty("CODNAT", rs.getBigDecimal("CODNAT"));
        restricoesNaturezaVO.setProperty("CODPROD", rs.getBigDecimal("CODPROD"));
        restricoesNaturezaVO.setProperty("CODPROJ", rs.getBigDecimal("CODPROJ"));
        restricoesNaturezaVO.setProperty("CODREG", rs.getBigDecimal("CODREG"));
        restricoesNaturezaVO.setProperty("CODUSU", rs.getBigDecimal("CODUSU"));
        restricoesNaturezaVO.setProperty("CODVEND", rs.getBigDecimal("CODVEND"));
        restricoesNaturezaVO.setProperty("CONTROLE", rs.getString("CONTROLE"));
        restricoesNaturezaVO.setProperty("DTALTER", rs.getTimestamp("DTALTER"));
        restricoesNaturezaVO.setProperty("DTREF", rs.getTimestamp("DTREF"));
        restricoesNaturezaVO.setProperty("MARCA", rs.getString("MARCA"));
        restricoesNaturezaVO.setProperty("MSG", rs.getString("MSG"));
        restricoesNaturezaVO.setProperty("MSGAVISO", rs.getString("MSGAVISO"));
        restricoesNaturezaVO.setProperty("PERCAVISO", rs.getBigDecimal("PERCAVISO"));
        restricoesNaturezaVO.setProperty("PODEANTECIPAR", rs.getString("PODEANTECIPAR"));
        restricoesNaturezaVO.setProperty("PODESUPLEMENTAR", rs.getString("PODESUPLEMENTAR"));
        restricoesNaturezaVO.setProperty("PODETRANSFSALDO", rs.getString("PODETRANSFSALDO"));
        restricoesNaturezaVO.setProperty("TIPOMSG", rs.getString("TIPOMSG"));
        dwfEntityFacade.createEntity("Mensagem", restricoesNaturezaVO);

        ++count;
      }
      rs.close();

      // Reports how many restriction rows were created, as the attribute "quantidade" on the
      // response body.
      XMLUtils.setAttibuteValue(ctx.getBodyElement(), "quantidade", count);
    } catch (Exception e) {
      throwExceptionRollingBack(e);
      return;
    } finally {
      NativeSql.releaseResources(query);
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
}
