/*
 * CRUD listener for a conference queue of note headers. beforeFind narrows the query to notes
 * whose separation waits at the address in the session property checkout.fila.conferencia, and
 * adds no filter when that property is empty. beforeLoadRecord computes STATUSCONFERENCIA inside
 * its own Jape session. afterResult opens one JDBC session for the whole result list and sets
 * PEDIDOIMPRESSO on every record.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FilaConferenciaCrudListener
  extends CRUDServiceListenerAdapter
{
  private static final String FIELD_NAME_STATUS = "STATUSCONFERENCIA";
  private static final String AGUARDANDO_CONFERENCIA = "AC";
  
  /**
   * Lists STATUSCONFERENCIA in standAloneColumns because its value is not read from the table:
   * beforeLoadRecord computes it.
   */
  public FilaConferenciaCrudListener()
  {
    this.standAloneColumns = new ArrayList();
    this.standAloneColumns.add("STATUSCONFERENCIA");
  }
  
  public void beforeLoadRecord(DynamicVO cabVO)
    throws Exception
  {
    // hnd stays null if open throws, and in that case the finally block passes null to close.
    JapeSession.SessionHandle hnd = null;
    try
    {
      hnd = JapeSession.open();
      // The helper receives the target field name and "AC", the status code held by
      // AGUARDANDO_CONFERENCIA.
      ConferenciaHelper.calcularStatusConferencia(cabVO, "STATUSCONFERENCIA", "AC");
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
      return;
    }
    finally
    {
      JapeSession.close(hnd);
    }
  }
  
  public void afterResult(Collection result)
    throws Exception
  {
    JdbcWrapper jdbc = null;
    try
    {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      jdbc.openSession();
      // The raw collection is treated as DynamicVO elements, so any other element type fails with
      // ClassCastException inside the loop.
      Collection<DynamicVO> cabVOCollection = result;
      for (DynamicVO cabVO : cabVOCollection)
      {
        // This is enabled first so the VO accepts PEDIDOIMPRESSO, a value set here rather than
        // loaded.
        cabVO.setAceptTransientProperties(true);
        // There is one lookup per row, and all of them share the single JDBC session opened above.
        cabVO.setProperty("PEDIDOIMPRESSO", CACHelper.getPedidoImpresso(cabVO.asBigDecimal("NUNOTA"), jdbc));
      }
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  public void beforeFind(FinderWrapper finder)
    throws Exception
  {
    String strEndereco = JapeSession.getPropertyAsString("checkout.fila.conferencia");
    if (StringUtils.isNotEmpty(strEndereco))
    {
      // The configured address is normalized by WmsHelper before it is compared with EDN.ENDERECO.
      String enderecoEspecifico = WmsHelper.getEnderecoNormalizado(strEndereco);
      // The existing where text and arguments are copied so the new condition goes after them. Its
      // single ? placeholder comes last, which matches the address being added last to params.
      StringBuffer where = finder.getWhere() != null ? new StringBuffer(finder.getWhere()) : new StringBuffer();
      Collection<Object> params = finder.getValues() != null ? new ArrayList(Arrays.asList(finder.getValues())) : new ArrayList();
      
      where.append(" AND EXISTS(SELECT 1 ");
      where.append("            FROM TGWSXN SXN, TGWSEP SEP, TGWITT ITT, TGWEND EDN, TGFEMP EMP");
      where.append("            WHERE SXN.NUNOTA = this.NUNOTA ");
      where.append("              AND SXN.NUSEPARACAO = SEP.NUSEPARACAO");
      where.append("              AND SXN.STATUSNOTA = 'N'");
      where.append("\t            AND SEP.SITUACAO IN (2, 3)");
      where.append("\t            AND SEP.NUCONFERENCIA IS NULL");
      where.append("\t            AND nullValue(SEP.NUNOTA, 0) <> 0");
      where.append("\t            AND ITT.NUTAREFA = SEP.NUTAREFA");
      where.append("\t            AND EDN.CODEND = ITT.CODENDDESTINO");
      where.append("\t            AND EDN.ENDMOVVERTICAL = 'N'");
      where.append("\t            AND EDN.ENDERECO = ?");
      where.append("\t            AND EMP.CODEMP = this.CODEMP");
      where.append("              AND EMP.WMSDOCAREP = 'S')");
      
      params.add(enderecoEspecifico);
      finder.setWhere(where.toString());
      finder.setFinderArguments(params.toArray());
    }
  }
}
