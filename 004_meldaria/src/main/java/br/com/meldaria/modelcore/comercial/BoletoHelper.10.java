package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class BoletoHelper {
	private Collection<ImpressaoSolicitada> impressoesSolicitadas;
	/**
	 * Static, so every instance shares the same facade.
	 */
	private static EntityFacade dwfEntityFacade;
	private ConfiguracaoBoleto configBoleto;
	private DynamicVO cabVO;
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	/**
	 * Filled only by the VendaMais and boleto rápido paths. The Jasper paths return their PDF
	 * without storing it here.
	 */
	private byte[] boletosPDF = null;
	private boolean isBoletoVendaMais = false;
	
	private interface DatasourceIterationListener {
		/**
		 * Chamado imediatamente ap\u00f3s o DSCollection avan\u00e7ar para a pr\u00f3xima linha
		 * 
		 * @param currentRow
		 *            linha retornada pelo iterator.next()
		 * @throws Exception
		 */
		void onNext(Map<String, Object> currentRow) throws Exception;
	}
	  
	  /**
	   * Recupera todos os contatos habilitados a receber boleto por e-mail
	   * 
	   * @param parceiroVO
	   * @return Lista de e-mails de contatos a receber boleto
	   */
	  private Collection<String> getEmailsContatosRecebemBoleto(DynamicVO parceiroVO)
	  {
	    Collection<DynamicVO> contatos = parceiroVO.asCollection("Contato");
	    Collection<String> emailsCotantosRecebemBoleto = new ArrayList<String>();
	    
	    Iterator<DynamicVO> iteCtt = contatos.iterator();
	    DynamicVO contatoVO;
	    while (iteCtt.hasNext())
	    {
	      contatoVO = iteCtt.next();
	      // A contact qualifies only with a non-empty EMAIL and both ATIVO and RECEBEBOLETOEMAIL
	      // equal to "S". Repeated emails are kept as they are.
	      if ((StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null) &&
	        ("S".equals(contatoVO.asString("ATIVO"))) && ("S".equals(contatoVO.asString("RECEBEBOLETOEMAIL")))) {
	        emailsCotantosRecebemBoleto.add(contatoVO.asString("EMAIL"));
	      }
	    }
	    return emailsCotantosRecebemBoleto;
	  }
	  
	  private Collection<String> buildEmailContatosUsaFiltro(BigDecimal codParc, JdbcWrapper jdbcWrapper)
	    throws Exception
	  {
	    Collection<String> listaDestinatarios = new ArrayList<String>();
	    
	    EntityDAO.CompiledCriteria criteriaContato = buildFilterContato();
	    
	    String from = null;
	    String where = null;
	    if (criteriaContato != null)
	    {
	      from = StringUtils.getEmptyAsNull(criteriaContato.getFrom());
	      where = StringUtils.getEmptyAsNull(criteriaContato.getWhere());
	    }
	    
	    // A missing or empty filter is rejected instead of sending to every active contact of the
	    // partner.
	    if (StringUtils.getEmptyAsNull(where) == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01404", new Exception("Filtro para contatos vazio ou n\u00e3o informado."));
	    }
	    Collection<Object> params = new ArrayList();
	    StringBuffer sql = new StringBuffer();
	    sql.append(" SELECT EMAIL FROM TGFCTT  ");
	    if (from != null) {
	      sql.append(from);
	    }
	    sql.append("WHERE CODPARC = ? ");
	    params.add(codParc);
	    sql.append("AND ATIVO = 'S'  ");
	    sql.append("AND EMAIL IS NOT NULL ");
	    if (where != null)
	    {
	      // Parameters are bound in list order, so CODPARC must stay first and the filter's
	      // parameters must follow it, matching the placeholder order in the SQL.
	      sql.append(" AND " + where);
	      params.addAll(criteriaContato.getParams());
	    }
	    PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
	    
	    int index = 1;
	    for (Iterator iteParams = params.iterator(); iteParams.hasNext();)
	    {
	      Object param = iteParams.next();
	      pstm.setObject(index++, param);
	    }
	    ResultSet rs = pstm.executeQuery();
	    while (rs.next()) {
	      // IS NOT NULL still lets blank emails through, so blank values are dropped here.
	      if (StringUtils.getEmptyAsNull(rs.getString("EMAIL")) != null) {
	        listaDestinatarios.add(rs.getString("EMAIL"));
	      }
	    }
	    return listaDestinatarios;
	  }
	  
	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos)
	    throws Exception
	  {
	    return gerarJasperPrint(boletos, contaBancariaVO);
	  }
	  
	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    return gerarJasperPrint(boletos, contaBancariaVO, null);
	  }
	  
	  private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO, String tipoBol)
	    throws Exception
	  {
	    if (configBoleto == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01405", new Exception("Erro Interno! Configura\u00e7\u00e3o Boleto nula!"));
	    }
	    if (boletos == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01406", new Exception("Erro Interno! Cole\u00e7\u00e3o boletos nulo!"));
	    }
	    InfoImpressaoJRXML infoImpressao = null;
	    // Type "I", or a config with none of the three account/PDF/reprint flags, uses the
	    // standard report from codigoRelatorio. Otherwise the bank account's boleto model is used.
	    if (("I".equals(tipoBol)) || ((!configBoleto.usaContaBcoFinanceiros) && (!configBoleto.visualizaPDFBoleto) && (!configBoleto.isReimpressaoPeloModeloDaConta()))) {
	      infoImpressao = (InfoImpressaoJRXML)ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
	    } else {
	      infoImpressao = (InfoImpressaoJRXML)ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
	    }
	    if (infoImpressao == null) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01407", new Exception("Informa\u00e7\u00f5es do relat\u00f3rio de impress\u00e3o n\u00e3o encontradas"));
	    }
	    JdbcWrapper jdbcWrapper = null;
	    JasperPrint jasperPrint = null;
	    try
	    {
	      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
	      jdbcWrapper.openSession();
	      
	      JRDataSource boletoDS = new DSCollection(boletos);
	      
	      Map<String, Object> parameters = buildMapParameters(jdbcWrapper.getConnection());
	      
	      // The overdue-titles lookup runs for each row while Jasper iterates, on this same open
	      // session. Because of this the report must be filled before the finally block closes it.
	      if (configBoleto.gerarVarTitVencidos) {
	        // A local copy is taken so the anonymous listener can capture the wrapper.
	        JdbcWrapper jdbc = jdbcWrapper;
	        ((DSCollection)boletoDS).setDatasourceIterationListener(new BoletoHelper.DatasourceIterationListener()
	        {
	          public void onNext(Map<String, Object> row)
	            throws Exception
	          {
	            buscaTitulosVencidos(row, jdbc);
	          }
	        });
	      }
	      Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(), dwfEntityFacade, "BL");
	      
	      // Filling consumes the datasource once. DSCollection cannot be rewound, so the same
	      // instance cannot fill a second report.
	      jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
	    }
	    finally
	    {
	      JdbcWrapper.closeSession(jdbcWrapper);
	    }
	    return jasperPrint;
	  }
	  
	  private byte[] gerarPdf(Collection<Map<String, Object>> boletos)
	    throws Exception
	  {
	    if (isBoletoVendaMais)
	    {
	      // VendaMais takes precedence over every other layout, and its PDF is cached in
	      // boletosPDF.
	      return boletosPDF = VendaMaisHelper.getPdfBoletoVendaMais(boletos);
	    }
	    // Boleto rápido skips Jasper entirely. Print format "C" asks for the "carne" layout, and
	    // anything else asks for "simples".
	    if ((contaBancariaVO != null) && ("R".equals(contaBancariaVO.asString("TIPOBOLETO"))) && ("R".equals(contaBancariaVO.asString("TIPOAPIBOLETO")))) {
	      if ("C".equals(this.configBoleto.getFormatoImpressao())) {
	        return boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "carne");
	      }
	      return boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "simples");
	    }
	    if ((this.configBoleto != null) && (this.configBoleto.isReimpressaoPeloModeloDaConta()))
	    {
	      // Reprinting by the account's model builds one report per account and appends its pages
	      // to the first report. Page order follows the map's key order.
	      Map<BigDecimal, Collection<Map<String, Object>>> agrupamento = getBoletosAgrupadosPorConta(boletos);
	      JasperPrint jasperPrint = null;
	      for (BigDecimal conta : agrupamento.keySet())
	      {
	        for (Map<String, Object> boleto : agrupamento.get(conta)) {
	          // Each row is stamped with its grouping account so the template sees the account it
	          // is printed under.
	          boleto.put("CODCTABCOINT", conta);
	        }
	        if (jasperPrint == null)
	        {
	          jasperPrint = gerarJasperPrint((Collection)agrupamento.get(conta), getContaVo(conta));
	        }
	        else
	        {
	          ArrayList<JRPrintPage> list = (ArrayList)gerarJasperPrint((Collection)agrupamento.get(conta), getContaVo(conta)).getPages();
	          for (int j = 0; j < list.size(); j++) {
	            jasperPrint.addPage((JRPrintPage)list.get(j));
	          }
	        }
	      }
	      return JasperExportManager.exportReportToPdf(jasperPrint);
	    }
	    JasperPrint jasperPrint = gerarJasperPrint(boletos);
	    return JasperExportManager.exportReportToPdf(jasperPrint);
	  }
	  
	  private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp)
	    throws Exception
	  {
	    imprimirBoleto(boletos, codEmp, contaBancariaVO);
	  }
	  
	  private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    if (boletos.isEmpty()) {
	      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01408", new Exception("Erro interno: N\u00e3o existem boletos para imprimir!"));
	    }
	    InfoImpressao infoImpressao = null;
	    

	    String tipoBol = "A";
	    // TIPOBOLETO "I" selects tipoBol "I". TIPOBOLETO and TIPOAPIBOLETO both "R" select the
	    // boleto rápido path. Anything else, including a null account, stays "A".
	    if ((contaBancariaVO != null) && (contaBancariaVO.getProperty("TIPOBOLETO") != null) && ("I".indexOf(contaBancariaVO.getProperty("TIPOBOLETO").toString()) > -1)) {
	      tipoBol = contaBancariaVO.getProperty("TIPOBOLETO").toString();
	    } else if ((contaBancariaVO != null) && ("R".equals(contaBancariaVO.asString("TIPOBOLETO"))) && ("R".equals(contaBancariaVO.asString("TIPOAPIBOLETO")))) {
	      tipoBol = "R";
	    }
	    // The report info is looked up only for "A". For "I" and "R" it stays null, so
	    // description, printer and file name fall back to the fixed text and copies to 1.
	    if ("A".equals(tipoBol)) {
	      if ((!configBoleto.usaContaBcoFinanceiros) && (!configBoleto.isReimpressaoPeloModeloDaConta())) {
	        infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
	      } else {
	        infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
	      }
	    }
	    // The attachment and the print job are keyed by the NUFIN of the first boleto only. The
	    // emptiness check above guarantees that this row exists.
	    Map<String, Object> currentRow = (Map)boletos.iterator().next();
	    
	    BigDecimal codAta = (BigDecimal)currentRow.get("NUFIN");
	    
	    // The old attachment with the same CODATA, TIPO "I" and description is removed first, so a
	    // reprint leaves one print attachment per title. The description fallback here must stay
	    // identical to the one stored at line 316, or old rows are never matched.
	    dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?", new Object[] { codAta, "I", infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido" }));
	    
	    JasperPrint jasperPrint = null;
	    byte[] serializedObj = null;
	    byte[] conteudo = null;
	    boolean isPjb = false;
	    if (isBoletoVendaMais)
	    {
	      serializedObj = VendaMaisHelper.getPdfBoletoVendaMais(boletos);
	      conteudo = serializedObj;
	      System.out.println(Arrays.toString(conteudo));
	    }
	    else if ("R".equals(tipoBol))
	    {
	      isPjb = true;
	      if ("C".equals(this.configBoleto.getFormatoImpressao())) {
	        serializedObj = boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "carne");
	      } else {
	        serializedObj = boletosPDF = BoletoRapidoHelper.getPdfBoletoRapido(boletos, contaBancariaVO, "simples");
	      }
	      conteudo = serializedObj;
	    }
	    else if ("I".equals(tipoBol))
	    {
	      jasperPrint = gerarJasperPrint(boletos, contaBancariaVO, tipoBol);
	      serializedObj = ObjectSerializer.getByteArray(jasperPrint);
	      conteudo = (byte[])PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
	    }
	    else
	    {
	      jasperPrint = gerarJasperPrint(boletos, contaBancariaVO);
	      serializedObj = ObjectSerializer.getByteArray(jasperPrint);
	      conteudo = (byte[])PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
	    }
	    DynamicVO anexoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
	    anexoVO.setProperty("TIPO", "I");
	    anexoVO.setProperty("CODATA", codAta);
	    anexoVO.setProperty("DESCRICAO", infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido");
	    anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
	    anexoVO.setProperty("CONTEUDO", serializedObj);
	    anexoVO.setProperty("ARQUIVO", infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido");
	    anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
	    dwfEntityFacade.createEntity("Anexo", (EntityVO)anexoVO);
	    
	    boolean imprimiu = false;
	    
	    String localPrinterName = infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido";
	    PrintManager printManager = PrintManager.getInstance();
	    BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
	    String userName = AuthenticationInfo.getCurrent().getName();
	    int copies = infoImpressao != null ? infoImpressao.getNumeroCopias() : 1;
	    String jobDescription = "Boleto " + codAta.toString();
	    
	    PrintInfo printInfo = null;
	    // Boleto rápido and VendaMais send ready PDF bytes. The Jasper paths send the converted
	    // JasperPrint, while the attachment keeps the serialized JasperPrint in serializedObj.
	    if ((isPjb) || (isBoletoVendaMais)) {
	      printInfo = new PrintInfo(conteudo, DocTaste.PDF, DocType.BOLETO, localPrinterName, jobDescription, copies, userId, userName, codEmp, codAta.toString());
	    } else {
	      printInfo = new PrintInfo(conteudo, DocTaste.JASPER, DocType.BOLETO, localPrinterName, jobDescription, copies, userId, userName, codEmp, codAta.toString());
	    }
	    imprimiu = printManager.print(printInfo);
	    // Server-side printing is only attempted off the boleto rápido path, because only the
	    // Jasper paths produce a JasperPrint. Any exception from the server printer counts as not
	    // printed.
	    if ((!imprimiu) && (!isPjb))
	    {
	      boolean imprimirNoServidor = ((Boolean)MGECoreParameter.getParameter("fin.imprimir.boleta.servidor")).booleanValue();
	      if (imprimirNoServidor) {
	        try
	        {
	          ReportPrinter printer = new ReportPrinter(jasperPrint);
	          imprimiu = printer.printPages(infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido");
	        }
	        catch (Exception e)
	        {
	          imprimiu = false;
	        }
	      }
	    }
	    // A failed print is queued in impressoesSolicitadas only when the print service is
	    // inactive. When the service is active, a failure is not recorded here.
	    if ((!imprimiu) && (!PrintManager.getInstance().isPrintServiceActive()))
	    {
	      ImpressaoSolicitada impressao = new ImpressaoSolicitada(codAta, infoImpressao != null ? infoImpressao.getDescricao() : "Impress\u00e3o boletoRapido", infoImpressao != null ? infoImpressao.getImpressora() : "Impress\u00e3o boletoRapido", "I");
	      if (cabVO != null) {
	        impressao.setChave(cabVO.asBigDecimal("NUNOTA"));
	      }
	      impressoesSolicitadas.add(impressao);
	    }
	  }
	  
	  /**
	   * Single-pass JRDataSource over the boleto rows. After each advance it calls the optional
	   * listener, which may add data to the current row before Jasper reads its fields.
	   */
	  private class DSCollection
	    implements JRDataSource
	  {
	    private Iterator<?> rowsIterator = null;
	    private Map<String, Object> currentRow;
	    private BoletoHelper.DatasourceIterationListener listener;
	    
	    public DSCollection(Collection<Map<String, Object>> rows)
	      throws Exception
	    {
	      this.rowsIterator = rows.iterator();
	    }
	    
	    public void setDatasourceIterationListener(BoletoHelper.DatasourceIterationListener listener)
	    {
	      this.listener = listener;
	    }
	    
	    public boolean next()
	      throws JRException
	    {
	      try
	      {
	        boolean temProximo = this.rowsIterator.hasNext();
	        if (temProximo)
	        {
	          this.currentRow = ((Map)this.rowsIterator.next());
	          if (this.listener != null) {
	            this.listener.onNext(this.currentRow);
	          }
	        }
	        return temProximo;
	      }
	      catch (Exception e)
	      {
	        // Any listener failure is wrapped in a JRException carrying the registered error code,
	        // which stops the report fill.
	        JRException error = (JRException)SKError.registry(TSLevel.ERROR, "CORE_E01409", new JRException(e));
	        throw error;
	      }
	    }
	    
	    public Object getFieldValue(JRField jrField)
	      throws JRException
	    {
	      Object valor = null;
	      try
	      {
	        // Unknown field names yield null. A failed lookup is only logged and also yields null.
	        valor = this.currentRow.get(jrField.getName());
	      }
	      catch (Exception e)
	      {
	        System.out.println("Erro interno getFieldValue() em " + jrField.getName() + " " + e.getMessage());
	      }
	      return valor;
	    }
	  }
	  
	  /**
	   * Counts the boletos matched by the EMV query. With an empty collection no IN clause is
	   * appended, so the query runs without a NUFIN filter.
	   */
	  public static BigDecimal getEmvBoletos(Collection<BigDecimal> nufins)
	    throws Exception
	  {
	    JdbcWrapper jdbc = null;
	    NativeSql queDisponibilidadeRepo = null;
	    
	    BigDecimal boletosCont = BigDecimalUtil.ZERO_VALUE;
	    try
	    {
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      jdbc = dwfFacade.getJdbcWrapper();
	      jdbc.openSession();
	      queDisponibilidadeRepo = new NativeSql(jdbc);
	      queDisponibilidadeRepo.setReuseStatements(true);
	      queDisponibilidadeRepo.loadSql(BoletoHelper.class, "BoletoHelper_queBoletosComEmv.sql");
	      if (nufins.size() > 0)
	      {
	        StringBuffer queryContas = new StringBuffer();
	        queryContas.append(" AND ").append(SQLUtils.buildINClauseByValues("FIN.NUFIN", nufins));
	        queDisponibilidadeRepo.appendSql(queryContas.toString());
	      }
	      ResultSet rs = queDisponibilidadeRepo.executeQuery();
	      // The result is zero when no row is returned. An IOException, such as from loading the
	      // SQL resource, is printed and also yields zero.
	      if (rs.next()) {
	        boletosCont = rs.getBigDecimal("TOTAL");
	      }
	    }
	    catch (IOException e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      NativeSql.releaseResources(queDisponibilidadeRepo);
	      JdbcWrapper.closeSession(jdbc);
	    }
	    return boletosCont;
	  }
	  
	  /**
	   * Returns true only for an API bank account with at least one NUFIN and a non-null, non-zero
	   * count. Every other case returns false without querying.
	   */
	  public static Boolean validaBoletosEmail(Collection<BigDecimal> nufins, DynamicVO contaBancariaVO)
	    throws Exception
	  {
	    BigDecimal totalBoletos = BigDecimalUtil.ZERO_VALUE;
	    if ((isApiBanco(contaBancariaVO)) && (nufins.size() > 0)) {
	      totalBoletos = getEmvBoletos(nufins);
	    }
	    return Boolean.valueOf(!BigDecimalUtil.isNullOrZero(totalBoletos));
	  }
}
