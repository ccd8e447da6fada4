package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.enuns.RegraWMS;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.jdom.Element;

/**
 * Static helpers for WMS stock rules: stock-update flags, receipt-date rounding and the FIFO check
 * that keeps one receipt date per product, control and address.
 */
public class WmsHelper implements IWmsHelper
{
    private static NativeSql nativeSql;
    private static EntityFacade dwfEntityFacade;    
    
    /**
     * Returns one "linha" element per distinct product row palletised under the given UMA; an
     * unknown UMA gives an empty list, not an error.
     */
    public static List<Element> buscarItensNaUMA(String uma) throws Exception {
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	NativeSql queBuscaItensUMAEst = null;
	ResultSet rset = null;
	List<Element> linhas = new ArrayList<Element>();
	try {
	  hnd = JapeSession.open();
	  hnd.setFindersMaxRows(-1);
	  // This local facade shadows the static field of the same name and supplies the connection
	  // for this query only.
	  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	  jdbc = dwfEntityFacade.getJdbcWrapper();
	  jdbc.openSession();
	  CacheCenter.registryInstance(dwfEntityFacade);
	  CacheCenter.getInstance().putJdbcOnCache(jdbc);
	  queBuscaItensUMAEst = new NativeSql(jdbc);
	  // DISTINCT collapses identical rows that the joins may repeat, so each stock line appears
	  // once.
	  queBuscaItensUMAEst.appendSql(" SELECT DISTINCT EPL.CODEMP AS CODEMP, ");
	  queBuscaItensUMAEst.appendSql(" \t    EPL.CODPROD AS CODPROD, ");
	  
	  queBuscaItensUMAEst.appendSql("\t    EPL.CONTROLE AS CONTROLE, ");
	  queBuscaItensUMAEst.appendSql("\t    EPL.CODVOL AS CODVOL, ");
	  queBuscaItensUMAEst.appendSql("\t    EPL.QTD AS QUANTIDADE, ");
	  queBuscaItensUMAEst.appendSql("\t    RUMA.UMA AS UMA, ");
	  queBuscaItensUMAEst.appendSql("\t    PRO.DESCRPROD AS DESCRPROD, ");
	  queBuscaItensUMAEst.appendSql("\t    PRO.REFERENCIA AS CODBARRAS ");
	  queBuscaItensUMAEst.appendSql(" FROM TGWEPL EPL ");
	  queBuscaItensUMAEst.appendSql(" INNER JOIN TGWRUMA RUMA ON RUMA.IDPALETE = EPL.IDPALETE  ");
	  queBuscaItensUMAEst.appendSql(" INNER JOIN TGFPRO PRO ON EPL.CODPROD = PRO.CODPROD  ");
	  queBuscaItensUMAEst.appendSql(" WHERE UPPER(RUMA.UMA) = :UMA ");
	  
	  // A null UMA is treated as empty. The value is trimmed and uppercased to match
	  // UPPER(RUMA.UMA), so the lookup ignores case and surrounding spaces.
	  queBuscaItensUMAEst.setNamedParameter("UMA", StringUtils.getNullAsEmpty(uma).trim().toUpperCase());
	  rset = queBuscaItensUMAEst.executeQuery();
	  while (rset.next()) {
		  BigDecimal quant = rset.getBigDecimal("QUANTIDADE");
		  Element linhaElement = new Element("linha");
		  XMLUtils.setAttibuteValue(linhaElement, "CODEMP", rset.getInt("CODEMP"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODPROD", rset.getInt("CODPROD"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODVOL", rset.getString("CODVOL"));
		  XMLUtils.setAttibuteValue(linhaElement, "CONTROLE", rset.getString("CONTROLE"));
		  XMLUtils.setAttibuteValue(linhaElement, "QUANTIDADE", rset.getBigDecimal("QUANTIDADE"));
		  XMLUtils.setAttibuteValue(linhaElement, "CODBARRAS", rset.getString("CODBARRAS"));
		  // QTDORIGINAL starts equal to QUANTIDADE; both hold the quantity as read from stock.
		  XMLUtils.setAttibuteValue(linhaElement, "QTDORIGINAL", quant);
		  XMLUtils.setAttibuteValue(linhaElement, "DESCRPROD", rset.getString("DESCRPROD"));
		  
		  linhas.add(linhaElement);
	  } 
	} finally {
	  // Resources are released in reverse order of opening, and also when the query throws.
	  JdbcUtils.closeResultSet(rset);
	  NativeSql.releaseResources(queBuscaItensUMAEst);
	  JdbcWrapper.closeSession(jdbc);
	  JapeSession.close(hnd);
	} 
	return linhas;
  }
  
  public static boolean atalizaEstoqueWMS(DynamicVO topVO) throws Exception
  {
    return atalizaEstoqueWMS(topVO.asString("ATUALESTWMSTERC"));
  }
  
  public static boolean atalizaEstoqueWMS(String atualEstWmsTerc) throws Exception {
    // Only an exact "S" enables it; null or any other value gives false.
    return "S".equals(atualEstWmsTerc);
  }
  
  
  
  public static boolean atalizaEstoqueComercial(String atualEstTerc) throws Exception
  {
    // The default is the opposite of atalizaEstoqueWMS: only an exact "N" disables it, and null or
    // any other value gives true.
    if ("N".equals(atualEstTerc))
    {
      return false;
    }
    
    return true;
  }
  
  
  
  
  
  public static CabecalhoNotaVO getCabecalhoNotaByRecebimento(DynamicVO recVO) throws Exception
  {
    // Notes are linked to the receipt through TGWRXN. If several notes match, the first one the
    // collection yields is returned, and the finder sets no order.
    Collection<CabecalhoNotaVO> notas = getDwfEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "EXISTS (SELECT 1 FROM TGWRXN RXN WHERE RXN.NURECEBIMENTO = ? AND this.NUNOTA = RXN.NUNOTA)", new Object[] { recVO.asBigDecimal("NURECEBIMENTO") }), CabecalhoNotaVO.class);
    if (notas.isEmpty())
    {
      throw (Exception)SKError.registry(TSLevel.ERROR, "WMS_E00730", new Exception("No foi possvel encontrar qualquer nota vinculada ao recebimento " + recVO.asBigDecimal("NURECEBIMENTO") + "."));
    }

    
    return notas.iterator().next();
  }
  
  public static java.sql.Timestamp calculaDataRecebimento(BigDecimal codProd, java.sql.Timestamp data, String atualizacaoDtRecebimento) throws Exception
  {
    DynamicVO produtoVO = getProdutoByPK(codProd);
    return calculaDataRecebimento(produtoVO, data, atualizacaoDtRecebimento);
  }
  
  public static java.sql.Timestamp calculaDataRecebimento(DynamicVO produtoVO, java.sql.Timestamp data, String atualizacaoDtRecebimento) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(produtoVO.asString("REGRAWMS"));
      // For FIFO products a missing date becomes now, so that a receipt date can still be derived
      // unless the mode is "N".
      if ((regraWMS.isFIFO()) && (data == null)) {
        data = TimeUtils.getNow();
      }
    }    
    return processaDataRecebimento(data, atualizacaoDtRecebimento);
  }
  
  public static java.sql.Timestamp processaDataRecebimento(java.sql.Timestamp data, String atualizacaoDtRecebimento) {
    // Mode "N" or a null date always yields null, whatever the product rule.
    if (("N".equals(atualizacaoDtRecebimento)) || (data == null)) {
      return null;
    }    
    // "D" discards the given date and uses the current one. "S" goes back to the first day of the
    // week, "M" to the first of the month, and any other mode keeps the date. Every result has its
    // time cleared.
    if ("D".equals(atualizacaoDtRecebimento)) {
      data = TimeUtils.getNow();
    } else if ("S".equals(atualizacaoDtRecebimento)) {
      data = getPrimeiroDiaDaSemana(data);
    } else if ("M".equals(atualizacaoDtRecebimento)) {
      data = new java.sql.Timestamp(TimeUtils.getMonthStart(data.getTime()));
    }    
    return data != null ? TimeUtils.clearTime(data) : null;
  }  
  
  // Steps back one day at a time until dayOfWeek reports the first day of the week.
  public static java.sql.Timestamp getPrimeiroDiaDaSemana(java.sql.Timestamp data) {
    while (TimeUtils.dayOfWeek(data).intValue() != 1) {
      data = new java.sql.Timestamp(TimeUtils.add(data.getTime(), Integer.valueOf(-1), Integer.valueOf(7)));
    }    
    return data;
  }  
  
  public static boolean isPicking(DynamicVO enderecoVO) throws Exception {
    if (enderecoVO == null)
    {
      return false;
    }
    
    return "S".equals(enderecoVO.asString("PICKING"));
  }
  
  public static boolean isDoca(BigDecimal codEnd) throws Exception
  {
    Collection<DynamicVO> docasVO = getDwfEntityFacade().findByDynamicFinder(new FinderWrapper("Doca", "this.CODEND = ?", new Object[] { codEnd }));

    
    return isDoca(docasVO);
  }
  
  public static boolean isDoca(Collection<DynamicVO> docasVO) {
    return !docasVO.isEmpty();
  }
  
  public static boolean isCheckoutIndefinido(DynamicVO enderecoVO) throws Exception {
    if (enderecoVO == null)
    {
      return false;
    }
    
    // compareTo needs a non-null CODEND on the address. An address counts as "checkout indefinido"
    // only when its code equals the one configured for its company.
    return getEnderecoCheckoutIndefinido(enderecoVO.asBigDecimal("CODEMP"))
      .compareTo(enderecoVO.asBigDecimal("CODEND")) == 0;
  }
  
  public static boolean isCheckout(BigDecimal codEnd) throws Exception
  {
    DynamicVO enderecoVO = getEnderecoByPK(codEnd);
    
    return isCheckout(enderecoVO);
  }
  
  public static boolean isCheckout(DynamicVO enderecoVO) throws Exception
  {
    if (enderecoVO == null)
      return false; 
    return "S".equals(enderecoVO.asString("EXCLCONF"));
  }

  
  public static DynamicVO getEnderecoByPK(BigDecimal codEnd) throws Exception
  {
    if (codEnd == null)
    {
      return null;
    }
    
    return (DynamicVO)getDwfEntityFacade().findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[] { codEnd });
  }
  
  public static DynamicVO getProdutoByPK(BigDecimal codProd) throws Exception
  {
    return (DynamicVO)getDwfEntityFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
  }
  
  public static void validaFIFO(DynamicVO ittVO) throws Exception {
    // The product and both addresses are taken from the item's related entities, not looked up by
    // code.
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto"))
      validaFIFO(ittVO.asDymamicVO("Produto"), ittVO.asString("CONTROLE"), ittVO.asDymamicVO("EnderecoOrigem"), ittVO.asDymamicVO("EnderecoDestino")); 
  }
  
  public static void validaFIFO(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO endOrigVO = getEnderecoByPK(codEndOrig);
      DynamicVO endDestVO = getEnderecoByPK(codEndDest);
      DynamicVO prodVO = getProdutoByPK(codProd);

      
      validaFIFO(prodVO, controle, endOrigVO, endDestVO);
    } 
  }

  
  public static void validaFIFO(DynamicVO prodVO, String controle, DynamicVO endOrigVO, DynamicVO endDestVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      // Picking and checkout destinations are exempt, so mixed receipt dates are allowed there.
      if ((regraWMS.isFIFO()) && 
        (!isPicking(endDestVO)) && 
        (!isCheckout(endDestVO)) && 
        (!isCheckoutIndefinido(endDestVO))) {
        // The origin address must not be null here, because its CODEND is read directly.
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endOrigVO.asBigDecimal("CODEND"));
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endDestVO.asBigDecimal("CODEND"));
        
        validaFIFO(prodVO, dtRecOrig, dtRecDest, endDestVO.asString("ENDERECO"));
      } 
    } 
  }
  
  public static void validaFIFO(DynamicVO prodVO, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRecDest, String enderecoDestino) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));

      
      // The check fails only when both addresses already hold stock with different receipt dates.
      // Example: origin received on the 5th and destination on the 8th throws; if either has no
      // stock row, the move passes.
      if ((regraWMS.isFIFO()) && 
        dtRecOrig != null && dtRecDest != null && !dtRecOrig.equals(dtRecDest)) {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07477", new Exception(String.format("O produto '%s' no pode ser movimentado para o endereo '%s' pois neste endereo j existe produtos recebidos em outra data.", new Object[] { prodVO.asBigDecimal("CODPROD"), enderecoDestino })));
      }
    } 
  }
  
  public static java.sql.Timestamp getMinDtRec(DynamicVO ittVO) throws Exception
  {
    return getMinDtRec(ittVO.asDymamicVO("Produto"), ittVO.asString("CONTROLE"), ittVO.asDymamicVO("EnderecoOrigem"), ittVO.asDymamicVO("EnderecoDestino"));
  }
  
  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, DynamicVO endOrigVO, DynamicVO endDestVO) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if ((regraWMS.isFIFO()) && 
        (!isPicking(endDestVO)) && 
        (!isCheckout(endDestVO)) && 
        (!isCheckoutIndefinido(endDestVO))) {
        // The DynamicVO overload is used so that a null origin or destination simply yields a null
        // date.
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endOrigVO);
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, endDestVO);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }
  
  public static java.sql.Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest) throws Exception
  {
    return getMinDtRec(codProd, controle, codEndOrig, codEndDest, false);
  }
  
  public static java.sql.Timestamp getMinDtRec(BigDecimal codProd, String controle, BigDecimal codEndOrig, BigDecimal codEndDest, boolean testPegaPicking) throws Exception
  {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        // With testPegaPicking set, a missing or picking origin gives no date at all.
        if (testPegaPicking) {
          DynamicVO endOrigVO = getEnderecoByPK(codEndOrig);
          if (endOrigVO == null) {
            return null;
          }
          if (isPicking(endOrigVO)) {
            return null;
          }
        } 
        DynamicVO endDestVO = getEnderecoByPK(codEndDest);
        // getEnderecoByPK already returns null for a null code, so this only cuts the work short
        // before the address tests.
        if (codEndDest == null) {
          return null;
        }



        
        if ((isPicking(endDestVO)) || (isCheckout(endDestVO)) || (isCheckoutIndefinido(endDestVO))) {
          return null;
        }
        java.sql.Timestamp dtRecOrig = getDtRecByEnderecoEstoque(codProd, controle, codEndOrig);
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(codProd, controle, codEndDest);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }
  
  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, BigDecimal codEndDest) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        DynamicVO endDestVO = getEnderecoByPK(codEndDest);
        if (codEndDest == null) {
          return null;
        }
        
        if ((isPicking(endDestVO)) || (isCheckout(endDestVO)) || (isCheckoutIndefinido(endDestVO))) {
          return null;
        }
        java.sql.Timestamp dtRecDest = getDtRecByEnderecoEstoque(prodVO.asBigDecimal("CODPROD"), controle, codEndDest);
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRecDest);
      } 
    } 
    return null;
  }
  
  public static java.sql.Timestamp getMinDtRec(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRegDest) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if (regraWMS.isFIFO()) {
        return getMinDtRecBetweenDates(prodVO, controle, dtRecOrig, dtRegDest);
      }
    } 
    return null;
  }
  
  /**
   * Precedence: with both dates, the earlier one; with one date, that one; with neither, the
   * product/control minimum across all addresses, and failing that today. Example: origin on the
   * 3rd and destination on the 10th gives the 3rd.
   */
  private static java.sql.Timestamp getMinDtRecBetweenDates(DynamicVO prodVO, String controle, java.sql.Timestamp dtRecOrig, java.sql.Timestamp dtRecDest) throws Exception {
    java.sql.Timestamp hoje = new java.sql.Timestamp(TimeUtils.getToday());
    
    if ((dtRecOrig != null) && (dtRecDest != null))
      return TimeUtils.getSmallest(dtRecOrig, dtRecDest); 
    if ((dtRecOrig != null) && (dtRecDest == null))
      return dtRecOrig; 
    if ((dtRecOrig == null) && (dtRecDest != null)) {
      return dtRecDest;
    } 
    java.sql.Timestamp minDtRec = getMinDtRecByProdutoControle(prodVO.asBigDecimal("CODPROD"), controle);
    return (minDtRec != null) ? minDtRec : hoje;
  }
  
  public static java.sql.Timestamp getMinDtRecIventario(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      return getMinDtRecIventario(prodVO, controle, enderecoVO);
    } 
    return null;
  }
  
  public static java.sql.Timestamp getMinDtRecIventario(DynamicVO prodVO, String controle, DynamicVO enderecoVO) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      if ((regraWMS.isFIFO()) && 
        (!isPicking(enderecoVO))) {
        java.sql.Timestamp minDtRec = getMinDtRecByProdutoControle(prodVO.asBigDecimal("CODPROD"), controle);
        // Inventory at a non-picking address takes the oldest receipt date of the product and
        // control, or today when nothing is stocked.
        return (minDtRec != null) ? minDtRec : new java.sql.Timestamp(TimeUtils.getToday());
      } 
    } 
    return null;
  }
  
  public static java.sql.Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, DynamicVO enderecoVO) throws Exception
  {
    if (enderecoVO == null) {
      return null;
    }    
    return getDtRecByEnderecoEstoque(codProd, controle, enderecoVO.asBigDecimal("CODEND"));
  }

  
  public static java.sql.Timestamp getDtRecByEnderecoEstoque(BigDecimal codProd, String controle, BigDecimal codEnd) throws Exception
  {
    // A null address returns before any connection is opened.
    if (codEnd == null) {
      return null;
    }    
    ResultSet resultSet = null;
    JdbcWrapper jdbc = null;
    
    try {
      EntityFacade dwfEntityFacade = getDwfEntityFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      nativeSql = new NativeSql(jdbc);
      nativeSql.resetSqlBuf();
      nativeSql.appendSql("SELECT DTREC");
      nativeSql.appendSql(" FROM TGWEST ");
      nativeSql.appendSql(" WHERE CODPROD  = :CODPROD");
      nativeSql.appendSql("   AND CONTROLE = :CONTROLE");
      nativeSql.appendSql("   AND CODEND = :CODEND");
      nativeSql.setNamedParameter("CODPROD", codProd);
      // Control is passed through getControle, the same as in getMinDtRecByProdutoControle, so
      // both queries match CONTROLE the same way.
      nativeSql.setNamedParameter("CONTROLE", getControle(controle));
      nativeSql.setNamedParameter("CODEND", codEnd);
      
      resultSet = nativeSql.executeQuery();
      
      // No stock row gives null. If several rows match, only the first is read.
      if (!resultSet.next()) {
        return null;
      }      
      return resultSet.getTimestamp("DTREC");
    }
    finally {
      
      JdbcUtils.closeResultSet(resultSet);
      JdbcWrapper.closeSession(jdbc);
    } 
  }
  
  public static java.sql.Timestamp getMinDtRecByProdutoControle(BigDecimal codProd, String controle) throws Exception
  {
    ResultSet resultSet = null;
    JdbcWrapper jdbc = null;
    
    try {
      jdbc = getDwfEntityFacade().getJdbcWrapper();
      jdbc.openSession();
      
      nativeSql = new NativeSql(jdbc);
      nativeSql.resetSqlBuf();
      nativeSql.appendSql("SELECT MIN(DTREC) AS DTREC");
      nativeSql.appendSql(" FROM TGWEST ");
      nativeSql.appendSql(" WHERE CODPROD  = :CODPROD");
      nativeSql.appendSql("   AND CONTROLE = :CONTROLE");
      nativeSql.setNamedParameter("CODPROD", codProd);
      nativeSql.setNamedParameter("CONTROLE", getControle(controle));
      
      resultSet = nativeSql.executeQuery();
      
      // MIN always returns one row. When there is no stock, DTREC is SQL NULL and getTimestamp
      // returns null, so the caller falls back to today.
      if (!resultSet.next()) {
        return null;
      }      
      return resultSet.getTimestamp("DTREC");
    } finally {
      
      JdbcUtils.closeResultSet(resultSet);
      JdbcWrapper.closeSession(jdbc);
    } 
  }
  
  /**
   * With the parameter off, this returns false without reading the product.
   */
  public static boolean isValidationFIFO(BigDecimal codProd) throws Exception {
    if (MGECoreParameter.getParameterAsBoolean("wms.validar.regrawms.produto")) {
      DynamicVO prodVO = getProdutoByPK(codProd);
      
      RegraWMS regraWMS = RegraWMS.findByOption(prodVO.asString("REGRAWMS"));
      
      return regraWMS.isFIFO();
    } 
    
    return false;
  }
}
