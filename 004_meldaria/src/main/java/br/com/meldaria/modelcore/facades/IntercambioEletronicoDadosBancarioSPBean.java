/*
 * Serves the bank EDI screens through methods that each take a ServiceContext, read their input
 * from the request XML and write results to the response body or the HTTP session. Return-file
 * import and remessa generation hand the real work to ProcessamentoRetornoHelper and
 * GeracaoRemessaHelper. Scheduled generation goes to GeracaoRemessaAgendada. The other methods
 * read layout, user and configuration data with finders or NativeSql. Each public method opens its
 * JapeSession and/or JdbcWrapper inside a try and closes it in finally. Manual and scheduled
 * remessa generation take the same distributed lock, so they cannot overlap. When no filter is
 * sent, gerarArquivoRemessa calls getFinanceirosRemessa and then validarGeracaoRemessa before
 * generating.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaAgendada;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.financeiro.helper.LogOcorrenciaBancariaUtils;
import br.com.meldaria.modelcore.financeiro.helper.ProcessamentoRetornoHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Procedimentos relacionados a integrações entre o sistema e os demais sistemas, por intercâmbio eletrônico de informações (EDI = Electronic Data Interchange)
 */
public class IntercambioEletronicoDadosBancarioSPBean
    extends BaseSPBean
    implements SessionBean
{
  public IntercambioEletronicoDadosBancarioSPBean()
  {
    super();
  }

  /**
   * Importa informações de arquivos de retorno de bancos para dar baixa automática de movimentações financeiras
   * <ul>
   * <li>chave: Chave do arquivo de retorno na sessão</li>
   * <li>layout: Define qual layout será utilizado para interpretar o arquivo de retorno. Ex: CNAB 240</li>
   * <li>previa: Define se o arquivo será processado previamente para validar se todos os títulos encontrados estão aptos a receberem baixa automática</li>
   * </ul>
   * @param ctx Contexto SP
   */
  public void processarArquivoRetorno(ServiceContext ctx)
      throws MGEModelException
  {
    // Both handles are declared outside the try so the finally block can close whatever was opened
    // before an exception.
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      hnd = JapeSession.open();
      hnd.setReuseJDBCConnection(false); //fecha a conexao com o banco de dados.
      hnd.setCanTimeout(false);
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      // marca para não incorporar o valor do usuário logado no VO
      // que não será persistido
      JapeSession.putProperty("skip_usuario_logado", true);
      //obtem parametros
      Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      //set a propriedade para saber se o usuario solicitou a limpeza do LOG
      JapeSession.putProperty("br.com.meldaria.mgefin.event.limpeza.log.processamento.retorno.limpar.agora", XMLUtils.getAttributeAsString(param, "limparLogProcessamentoRetorno"));
      // The logged user id goes to the log-cleanup check below and to the helper. The check runs
      // only after the cleanup flag from the request has been put in the session properties, so it
      // can see that flag.
      BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
      //verificar se a limpeza do log precisa ser executada
      LogOcorrenciaBancariaUtils.verificarLimpezaLog(jdbc, codUsuarioLogado);

      // chave names the session attribute that holds the uploaded return file. The other values
      // are passed unchanged to the helper setters further down.
      String chaveSessao = XMLUtils.getAttributeAsString(param, "chave");
      BigDecimal codLayout = XMLUtils.getAttributeAsBigDecimal(param, "layout");
      boolean isPrevia = XMLUtils.getAttributeAsBoolean(param, "previa");
      boolean obterValorDoTitulo = XMLUtils.getAttributeAsBoolean(param, "obterValorDoTitulo");
      boolean considerarJuroMultaNegoc = XMLUtils.getAttributeAsBoolean(param, "considerarJuroMultaNegoc");
      boolean usarBancoComNossoNumero = XMLUtils.getAttributeAsBoolean(param, "usarBancoComNossoNumero");
      boolean utilizaCorrespondenteBancario = XMLUtils.getAttributeAsBoolean(param, "utilizaCorrespondenteBancario");
      boolean ehConciliacaoExtratoBancario = XMLUtils.getAttributeAsBoolean(param, "ehConciliacaoExtratoBancario");
      BigDecimal codConta = XMLUtils.getAttributeAsBigDecimal(param, "codConta"); // usado pela conciliação bancária

      // The upload is looked up on the current ServiceContext, not on ctx. A missing attribute or
      // one that is not a commons-fileupload FileItem raises a registered error before any
      // processing starts.
      Object file = ServiceContext.getCurrent().getAttribute(chaveSessao);
      if (file == null)
      {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02278", new Exception("Arquivo de retorno n\u00e3o encontrado."));
      }
      if (!(file instanceof FileItem))
      {
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02279", new Exception("Erro interno: Arquivo na sess\u00e3o n\u00e3o \u00e9 um FileItem."));
      }

      // Users flagged as caixa operators are rejected after the file checks and before the helper
      // is built.
      if (AuthenticationInfo.getCurrent().userIsCaixa())
        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02280", new Exception("Este procedimento n\u00e3o pode ser realizada por Operador de Caixa."));

      // All helper flags must be set before processarArquivo runs, because processing reads them.
      // isPrevia is passed per call, not as a setter.
      ProcessamentoRetornoHelper processamentoHelper = new ProcessamentoRetornoHelper(codLayout, jdbc);
      processamentoHelper.setCodUsuarioLogado(codUsuarioLogado);
      processamentoHelper.setUsarBancoJuntoComNossoNumero(usarBancoComNossoNumero);
      processamentoHelper.setObterValorTituloDoProprioTitulo(obterValorDoTitulo);
      processamentoHelper.setUtilizaCorrespondenteBancario(utilizaCorrespondenteBancario);
      processamentoHelper.setEhConciliacaoExtratoBancario(ehConciliacaoExtratoBancario);
      processamentoHelper.setConsiderarJuroMultaNegociado(considerarJuroMultaNegoc);
      processamentoHelper.setCodConta(codConta);
      // An empty result string is turned into null, so no empty mensagem element is added to the
      // response.
      String resultadoProcessamento = StringUtils.getEmptyAsNull(processamentoHelper.processarArquivo((FileItem) file, isPrevia));

      if (resultadoProcessamento != null)
      {
        // The message is wrapped in CDATA, so markup characters in the helper's text reach the
        // client unchanged.
        ctx.getBodyElement().addContent(XMLUtils.buildCDATAElement("mensagem", resultadoProcessamento));
      }

      // The log number is added only when the helper produced one.
      BigDecimal nuobclog = processamentoHelper.getNuobclog();
      if (nuobclog!=null)
      {
        XMLUtils.addContentElement(ctx.getBodyElement(), "nuobclog", nuobclog);
      }
      // The extrato import number is returned only in conciliation mode, and only when the helper
      // set it.
      if (ehConciliacaoExtratoBancario)
      {
        BigDecimal numeroImportacaoExtratoBancario = processamentoHelper.getNumeroImportacaoExtratoBancario();
        if (numeroImportacaoExtratoBancario!=null)
        {
          XMLUtils.addContentElement(ctx.getBodyElement(), "numeroImportacaoExtrato", numeroImportacaoExtratoBancario);
        }
      }
    }
    catch (Exception e)
    {
      // Both the registered errors thrown above and any other failure leave through throwMe as
      // MGEModelException.
      MGEModelException.throwMe(e);
    }
    finally
    {
      // The Jape session is closed before the JDBC session it was opened alongside.
      JapeSession.close(hnd);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Obtem arquivos ja processados de historicos de remessas 
   */
    public void getFileHistoricoRemessa(ServiceContext ctx) throws MGEModelException
    {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
      try
      {
              hnd = JapeSession.open();
              hnd.setReuseJDBCConnection(false); //fecha a conexao com o banco de dados.
              hnd.setCanTimeout(false);
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              jdbc = dwfEntityFacade.getJdbcWrapper();
              jdbc.openSession();       
                  
              // Each child of the NUTGFHGR request element carries one history key as its text
              // value.
              Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "NUTGFHGR");
              List<Element> codLayoutList =  param.getChildren();
              ArrayList<String> pkHistRem =  new ArrayList<String>();
        
              for (Element codLayoutCurrent : codLayoutList)
              {
                  pkHistRem.add(codLayoutCurrent.getValue());
              }
              
              /*monta (?,?,?) com um parametro por chave*/
              StringBuilder strBuilder =  new StringBuilder();
              // Builds one placeholder per key. For three keys the loop gives "(?,?,?)": a "?"
              // each time, a "," between them, and ")" after the last.
              strBuilder.append("(");
              for (int i=0;i<pkHistRem.size();i++){                   
                   strBuilder.append("?");
                   
                   if (pkHistRem.size()-1 == i){
                       strBuilder.append(")");
                   }else{
                       strBuilder.append(",");   
                   }                 
              }                    
                   
              // The keys are bound as strings, in list order, to the IN placeholders of the
              // HistoricoGerRemBanc finder.
              FinderWrapper finder = new FinderWrapper("HistoricoGerRemBanc", "this.NUTGFHGR IN "+strBuilder.toString(), pkHistRem.toArray());
              Collection<DynamicVO> historicoVo = dwfEntityFacade.findByDynamicFinderAsVO(finder);          
              // The SessionFile starts with no bytes. Its content is written through its output
              // stream by the zip below.
              SessionFile sessionFile = SessionFile.createSessionFile("arquivosRemessa.zip","application/zip",(byte[])null);
              ZipOutputStream zipOutput = new ZipOutputStream(sessionFile.getOutputStream());
                   
              for (DynamicVO historicoVoCurrent : historicoVo)
              {                        
                       // Each history row becomes one zip entry named NOMEARQ, holding the ARQUIVO
                       // text as UTF-8. A repeated NOMEARQ makes ZipOutputStream throw
                       // ZipException, which reaches throwMe.
                       zipOutput.putNextEntry(new ZipEntry(historicoVoCurrent.asString("NOMEARQ")));
                       zipOutput.write(historicoVoCurrent.asString("ARQUIVO").getBytes("UTF-8"));                       
              }
   
              // Closing the zip writes its central directory. It must come before the file is
              // placed in the session and served.
              zipOutput.close();                
              // The UID gives each download a fresh key. The client gets only this key in the
              // result element and uses it to fetch the zip.
              String key = "arquivoremessa-" + UIDGenerator.getNextID();               
              ctx.getHttpRequest().getSession().setAttribute(key, sessionFile);
              Element retElem = new Element("result");
              retElem.setAttribute("key", key);
              ctx.getBodyElement().addContent(retElem);
              
      }
      catch (Exception e)
      {
        MGEModelException.throwMe(e);
      }
      finally
      {
        JapeSession.close(hnd);
        JdbcWrapper.closeSession(jdbc);
      }
    }

  /**
   * Retorna os campos de uma query
   * @param ctx Contexto SP
   */
  public void getCamposFiltro(ServiceContext ctx)
      throws MGEModelException
  {
    // Only a JDBC session is opened here. No JapeSession is used, since the work is a metadata
    // read.
    JdbcWrapper jdbc = null;
    try
    {
      Element criteria = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criteria");

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();

      try
      {
        NativeSql sql = new NativeSql(jdbc);
        // The query text comes from the criteria attribute and is appended unchanged.
        sql.appendSql(XMLUtils.getRequiredAttributeAsString(criteria, "query"));
        // A false condition is added so the query returns no rows while its metadata still lists
        // the columns. "SELECT A FROM T" becomes "SELECT A FROM T WHERE 1 = 0". If "WHERE" appears
        // anywhere in the text, in any case, " AND 1 = 0 " is added instead.
        if (sql.getSqlBuf().toString().toUpperCase().indexOf("WHERE") == -1)
          sql.appendSql(" WHERE 1 = 0 ");
        else
          sql.appendSql(" AND 1 = 0 ");

        // The grouping text goes after the false condition. "CODEMP" becomes " GROUP BY CODEMP",
        // while text that already contains "GROUP BY" is appended as is.
        String agrupamento = XMLUtils.getAttributeAsString(criteria, "agrupamento");
        if(StringUtils.getEmptyAsNull(agrupamento)!=null)
        {
          if (agrupamento.toUpperCase().indexOf("GROUP BY") == -1)
          {
            sql.appendSql(" GROUP BY ");
          }
          sql.appendSql(agrupamento);
        }

        // Columns are numbered from 1. Each one yields a campo element with its name and the type
        // text from GeracaoEDIHelper.getType.
        ResultSetMetaData rsetMetadata = sql.executeQuery().getMetaData();
        for (int i = 1; i <= rsetMetadata.getColumnCount(); i++)
        {
          Element campo = new Element("campo");
          campo.setAttribute("descricao", rsetMetadata.getColumnName(i));
          campo.setAttribute("tipo", GeracaoEDIHelper.getType(rsetMetadata.getColumnType(i), i, rsetMetadata));
          ctx.getBodyElement().addContent(campo);
        }
      }
      catch (Exception e)
      {
        // Any failure while building or running the query is replaced by one registered
        // IllegalArgumentException, and the original cause is not attached.
        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02281", new IllegalArgumentException("Existe um erro na sele\u00e7\u00e3o/agrupamento dos campos"));
      }
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * Obtém os filtros de acessos permitidos pelo usuário logado.
   * @param ctx Contexto SP
   */
  public void getFiltroAcessoUsuarioLogado(ServiceContext ctx)
      throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;    
    try
    {
    	hnd = JapeSession.open();    	    	
    	// The logged user's row is loaded by primary key, and its CONTACESSO field decides the
    	// filter.
    	DynamicVO usuarioVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{((AuthenticationInfo)ctx.getAutentication()).getUserID()});    	    	
    	// A null CONTACESSO becomes an empty string, so the indexOf checks below simply find
    	// nothing.
    	String contaAcesso = StringUtils.getNullAsEmpty(usuarioVO.asString("CONTACESSO"));		
    	Element filtroAcessos = new Element("acessos");    	
    	String filtro = "";    	
	    // Each letter adds one exclusion on RECDESP. "R" gives " AND this.RECDESP <> 1 ", "RD"
	    // gives that plus " AND this.RECDESP <> -1 ", and no letters leaves the acessos element
	    // with empty text.
	    if (contaAcesso.indexOf("R") > -1)
	    {
	    	filtro = " AND this.RECDESP <> 1 ";	    	
	    }
	    if (contaAcesso.indexOf("D") > -1)
	    {	        	
	    	filtro += " AND this.RECDESP <> -1 ";	    	
	    }
	    filtroAcessos.addContent(filtro);		
		ctx.getBodyElement().addContent(filtroAcessos);
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JapeSession.close(hnd);
    }
  }
  
 /**
  * Informa se a tabela POLICB existe no banco de dados.
  * @param ctx
  * @throws MGEModelException
  */
  public void getUtilizaCorrespondenteBancario(ServiceContext ctx)
		  throws MGEModelException
  {
	  JapeSession.SessionHandle hnd = null;
	  boolean possuiPoliCB = false;
	  try
	  {
		  hnd = JapeSession.open();
		  EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		  // The Financeiro DAO is used only to ask whether the POLICB table exists in the
		  // database.
		  EntityDAO daoFinanceiro = dwfEntityFacade.getDAOInstance("Financeiro");
		  possuiPoliCB = daoFinanceiro.tableExistsAtDatabase("POLICB");		    	  		    	  
		    	  
		  // The answer goes back as the boolean attribute possuiCorrespBanc on the response body.
		  XMLUtils.setAttibuteValue(ctx.getBodyElement(), "possuiCorrespBanc", possuiPoliCB);		    	  
	  }	      	      
	  catch (Exception e)
	  {
		  MGEModelException.throwMe(e);
	  }
	  finally
	  {
		  JapeSession.close(hnd);
	  }  
  }

  /**
   * gera um arquivo texto com o anexo de remessa para remessa para o banco dentro de uma sessao como um arquivo, esse e mandado como resposta
   * para o navegador do cliente abrir uma janela de update para salvar em seu diretorio escolhido durante o processo feito no navegador
   * @param ctx Contexto SP
   */
  public void gerarArquivoRemessa(ServiceContext ctx)
      throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    ResourceLock.LockHandle lhnd = null;
    try
    {
      // executarAgendamentoRemessa asks for the same lock name with the same argument, so manual
      // and scheduled generation exclude each other. A null handle means the lock was not
      // obtained. The lock is released in finally.
      lhnd = ResourceLock.getDistributedLock("br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa", 30000L);
      if (lhnd == null)
        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02282", new IllegalStateException("Existe uma gera\u00e7\u00e3o de remessa em andamento. Tente novamente em alguns instantes."));
      
      hnd = JapeSession.open();
      hnd.setCanTimeout(false);

      // The filtro child is optional. Its presence decides whether the explicit titulo list below
      // is read.
      final Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
      final String chaveSessaoArquivo = XMLUtils.getAttributeAsString(element, "chaveSessaoArquivo");
      final Element filtro = element.getChild("filtro");

      final GeracaoRemessaHelper.RemessaParam param = new GeracaoRemessaHelper.RemessaParam();
      param.setCodUsuLogado(((AuthenticationInfo)ctx.getAutentication()).getUserID());
      param.setContaBancaria(XMLUtils.getAttributeAsBigDecimal(element, "contaBancaria"));
      param.setCodLayout(XMLUtils.getAttributeAsBigDecimal(element, "layout"));
      param.setNomeArquivo(XMLUtils.getAttributeAsString(element, "nomeArquivo"));
      param.setAgruparPagamentos(XMLUtils.getAttributeAsBoolean(element, "agruparPagamentos"));
      param.setGerarNossoNum(XMLUtils.getAttributeAsBoolean(element, "gerarNossoNum"));
      param.setTipoTitulo(XMLUtils.getAttributeAsBigDecimal(element, "tipoTitulo"));
      param.setGerarLinhaDigitavel(XMLUtils.getAttributeAsBoolean(element, "gerarLinhaDigitavel"));
      param.setRegistrarBancoConta(XMLUtils.getAttributeAsBoolean(element, "registrarBancoConta"));
      param.setVerTotais(XMLUtils.getAttributeAsBoolean(element, "verTotais"));
      param.setStrRecDesp(XMLUtils.getAttributeAsString(element, "strRecDesp"));
      param.setFiltro(filtro);
      param.setUtilizarContaTitulo(XMLUtils.getAttributeAsBoolean(element, "utilizarContaTitulo"));
      
      // Without a filter, the selected títulos come as titulo children: the text is NUFIN and
      // numRemessa is the remessa the client saw. Validation and addAllTitulo run only when at
      // least one titulo was sent.
      if (filtro==null)
      {
    	  // Obter a lista de títulos selecionados.
          @SuppressWarnings("unchecked")
          final List<Element> titulosSelecionados = (List<Element>) element.getChildren("titulo");
          Map<Long, Long> titulos = getFinanceirosRemessa(titulosSelecionados);
          if (!titulos.isEmpty()) {
        	  validarGeracaoRemessa(titulos);
              param.addAllTitulo(titulos.keySet());
          }
      }
      
      // The anonymous TXBlock can only capture final locals, so the helper's result is carried out
      // through this wrapper.
      final FinalWrapper<GeracaoRemessaHelper.RemessaResult> remessaWrapper = new FinalWrapper();
      
      // Validation and generation share one transaction, with a JDBC session opened and closed
      // inside the block.
      hnd.execWithTX(new JapeSession.TXBlock()
      {
        public void doWithTx()
            throws Exception
        {
          JdbcWrapper jdbc = null;
          try
          {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Anticipated títulos are validated before generation, so a failure here stops the
            // file from being generated.
            GeracaoRemessaHelper.validarTitulosAntecipados(jdbc, param);
            
            remessaWrapper.setWrapperReference(GeracaoRemessaHelper.gerarArquivoRemessa(jdbc, param));
          }
          finally
          {
            JdbcWrapper.closeSession(jdbc);
          }
        }
      });
      
      // A null result leaves the response without strNumRemessa and stores no file in the session.
      final GeracaoRemessaHelper.RemessaResult remessa = (GeracaoRemessaHelper.RemessaResult) remessaWrapper.getWrapperReference();
      if( remessa != null )
      {
	      final File arquivoGerado = remessa.getArquivoGerado();
	      final BigDecimal numeroRemessa = remessa.getNumeroRemessa();
	      final String nomeArquivo = remessa.getNomeArquivo();
	      
          byte[] arquivoBytes = null;
          FileInputStream fileInputStream = null;
          try
          {
            // The buffer is sized from the file length cast to int and filled by a single read.
            // The stream is closed in finally even if the read throws.
            arquivoBytes = new byte[(int)arquivoGerado.length()];
            fileInputStream = new FileInputStream(arquivoGerado);
            fileInputStream.read(arquivoBytes);
          }
          finally
          {
            if (fileInputStream != null)
            {
              fileInputStream.close();
            }
          }
	  
          // An empty generated file raises a registered error with a localized message instead of
          // returning an empty download.
          if (arquivoBytes == null || arquivoBytes.length == 0)
          {
            //Essa mensagem deve ser tratada pra imprimir o log e mostrar para o usuario que o arquivo gerado foi vazio.
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02283", new Exception(I18nServerSideBundle.getString("labelArquivoGeradoVazio", IntercambioEletronicoDadosBancarioSPBean.class)));
          }

          // The remessa number returns as text in strNumRemessa. The file is stored in the HTTP
          // session under the key chosen by the client, with no content type.
          XMLUtils.setAttibuteValue(ctx.getBodyElement(), "strNumRemessa", numeroRemessa.toString());
          ctx.getHttpRequest().getSession().setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(nomeArquivo, null, arquivoBytes));
      }
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      // The lock is released before the session is closed, including when generation failed.
      ResourceLock.release(lhnd);
      JapeSession.close(hnd);
    }
  }



  /**
   * Copies the item rows of one layout into another by reading them from layoutOrigem and creating
   * each again with CODIGO set to layoutDestino.
   */
  public void copiarItensLayout(ServiceContext ctx)
      throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try
    {
      hnd = JapeSession.open();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

      BigDecimal layoutOrigem = XMLUtils.getAttributeAsBigDecimal(element, "layoutOrigem");
      BigDecimal layoutDestino = XMLUtils.getAttributeAsBigDecimal(element, "layoutDestino");
      String modulo = XMLUtils.getAttributeAsString(element,"modulo");      
      String instancia = XMLUtils.getAttributeAsString(element,"instancia");
      String entityName =null;
      String where = null;
      Object[] values = null;
      // instancia picks the entity. "DetalheRetornoMovimentoBco" filters by CODIGO only. Any other
      // value, null included, uses ItemRemessa filtered by MODULO and CODIGO.
      if ("DetalheRetornoMovimentoBco".equals(instancia))
      {
    	  entityName = "DetalheRetornoMovimentoBco";
          where = " this.CODIGO = ? ";
          values = new Object[]{layoutOrigem};
      }else
      {
          entityName = "ItemRemessa";
          where = "this.MODULO = ? AND this.CODIGO = ?";
          values = new Object[]{modulo,layoutOrigem};
      }

      FinderWrapper finderOrigem = new FinderWrapper(entityName, where,values);
      Collection itens = dwfEntityFacade.findByDynamicFinderAsVO(finderOrigem);

      Iterator ite = itens.iterator();
      while (ite.hasNext())
      {
        DynamicVO itemVO = (DynamicVO) ite.next();
        // Only CODIGO is replaced on each loaded VO. Every other field is copied unchanged into
        // the new entity.
        itemVO.setProperty("CODIGO", layoutDestino);

        dwfEntityFacade.createEntity(entityName, (EntityVO) itemVO);
      }
    }
    catch (Exception e)
    {
          // Unlike the other methods, failures here go through
          // SPBeanUtils.throwExceptionRollingBack with the bean's context.
          SPBeanUtils.throwExceptionRollingBack(e,context);
    }
    finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }

  /**
   * Informa se a aba configurações deve ser exibida na tela de geração de remessas; se a flag "usa parametros da tela" não estiver marcada no layout, as configurações são montadas no servidor com as contas, empresas e tipos de título do layout.
   * @param ctx
   * @throws MGEModelException
   */
  public void getConfiguracoesDoLayoutRemessa(ServiceContext ctx) throws MGEModelException {
      JdbcWrapper jdbc = null;

      try {
          EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          jdbc = dwfEntityFacade.getJdbcWrapper();
          jdbc.openSession();

          Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
          BigDecimal codLayout = XMLUtils.getRequiredAttributeAsBigDecimal(paramElem, "codLayout");

          NativeSql queConfigLayout = new NativeSql(jdbc);
          // The layout's configuration is an XML string stored in the CONF column of TSIREM.
          queConfigLayout.appendSql("SELECT CONF FROM TSIREM WHERE CODIGO = :CODLAYOUT");
          queConfigLayout.setNamedParameter("CODLAYOUT", codLayout);
          ResultSet rsQueConfigLayout = queConfigLayout.executeQuery();

          // If no layout has this code, the method returns with an empty response.
          if(!rsQueConfigLayout.next()) return;

          Element confLayoutElem = null;
          boolean usaParametrosNaTelaGeracao = true;

          try {
              String strConf = rsQueConfigLayout.getString(1);

              if (strConf != null) {
                  // The root is cloned because a JDOM element that still belongs to its document
                  // cannot be added to the response body. Only the text "true", in any case, keeps
                  // usaParametrosNaTelaGeracao true. A missing child or invalid XML becomes a
                  // registered error that names the layout.
                  confLayoutElem = (Element) XMLUtils.buildDocumentFromString(strConf).getRootElement().clone();
                   usaParametrosNaTelaGeracao = "true".equals(
                    XMLUtils.getRequiredContentChildAsString(confLayoutElem, "usaParametrosNaTelaGeracao").toLowerCase()
                  );
              } else {
                  // A null CONF also ends the method with nothing added.
                  return;
              }
          } catch (Exception e) {
              throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02284", new IllegalStateException("Erro ao carregar configura\u00e7\u00f5es do layout " + codLayout.toString(), e));
          }

          // When the screen parameters are used, the stored configuration is returned unchanged
          // and none of the lists below are queried.
          if (usaParametrosNaTelaGeracao) {
              if (confLayoutElem != null) {
                  ctx.getBodyElement().addContent(confLayoutElem);
              }

              return;
          }

          // Otherwise the configuration is extended with the accounts, companies and título types
          // linked to the layout through CODFORMREM, as the contas, empresas and tipoTitulos
          // elements.
          NativeSql queContaLayout = new NativeSql(jdbc);
          queContaLayout.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE CODFORMREM = :CODLAYOUT");
          queContaLayout.setNamedParameter("CODLAYOUT", codLayout);
          ResultSet rsContaLayout = queContaLayout.executeQuery();

          Element contasElem = new Element("contas");

          while(rsContaLayout.next()) {
              String confStr = rsContaLayout.getString(1);

              // Null account codes are skipped. Company and título-type values are added without
              // this check.
              if (confStr != null) {
                  XMLUtils.addContentElement(contasElem, "conta", rsContaLayout.getString(1));
              }
          }

          confLayoutElem.addContent(contasElem);

          NativeSql queEmpresasLayout = new NativeSql(jdbc);
          queEmpresasLayout.appendSql("SELECT CODEMP FROM TGFFEM WHERE CODFORMREM = :CODLAYOUT");
          queEmpresasLayout.setNamedParameter("CODLAYOUT", codLayout);
          ResultSet rsEmpresasLayout = queEmpresasLayout.executeQuery();

          Element empresasElem = new Element("empresas");

          while(rsEmpresasLayout.next()) {
              XMLUtils.addContentElement(empresasElem, "empresa", rsEmpresasLayout.getString(1));
          }

          confLayoutElem.addContent(empresasElem);

          NativeSql queTipTitLayout = new NativeSql(jdbc);
          queTipTitLayout.appendSql("SELECT CODTIPTIT FROM TGFFTT WHERE CODFORMREM = :CODLAYOUT");
          queTipTitLayout.setNamedParameter("CODLAYOUT", codLayout);
          ResultSet rsTipoTit = queTipTitLayout.executeQuery();
          Element tipoTitulosElem = new Element("tipoTitulos");

          while(rsTipoTit.next()) {
              XMLUtils.addContentElement(tipoTitulosElem, "tipoTitulo", rsTipoTit.getString(1));
          }

          confLayoutElem.addContent(tipoTitulosElem);
          // The extended configuration is added only after all three lists are built, so a failure
          // in any query adds nothing.
          ctx.getBodyElement().addContent(confLayoutElem);
      } catch (Exception e) {
          MGEModelException.throwMe(e);
      } finally {
          JdbcWrapper.closeSession(jdbc);
      }

  }

  /**
   * @param ctx Contexto SP
   */
   public void getConfig(ServiceContext ctx)
      throws MGEModelException
    {
      JapeSession.SessionHandle hnd = null;
      DynamicVO usuario            = null;
      try {
              hnd = JapeSession.open();
              EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
              // The chave attribute is required and is the first part of the ConfiguracaoRecurso
              // key.
              Element configXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
              String chave = XMLUtils.getRequiredAttributeAsString(configXML, "chave");

              // Primeiramente, verifica se existem preferencias do usuario.
              BigDecimal userID = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

              try{

                    // A FinderException here means this user has no row for (chave, "T", userID).
                    // Control then jumps to the catch below, which tries the base row under user
                    // id zero.
                    usuario = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, "T", userID});
                    // CONFIG holds a char array. It is turned into a String and parsed, and the
                    // root is detached so it can be moved into the response.
                    Document doc =XMLUtils.buildDocumentFromString(new String((char[])(char[]) usuario.getProperty("CONFIG")));
                    Element config = doc.detachRootElement();

                    if ( config != null ) {
                        // Preparo o config para que seja mostrado o LABEL dos usuarios.

                        Element usuarios_ = config.getChild("usuarios");
                        // Each child of usuarios gets a label attribute with NOMEUSU, looked up by
                        // its value attribute.
                        if ( usuarios_ != null ) {
                                for( Iterator ite = usuarios_.getChildren().iterator(); ite.hasNext() ; ) {
                                        Element usuario_ = (Element) ite.next();
                                        // This FinderException is caught per user, so a user
                                        // missing from TSIUSU leaves only that entry without a
                                        // label and does not trigger the base-config fallback.
                                        try {
                                                DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", XMLUtils.getAttributeAsBigDecimal(usuario_, "value"));
                                                usuario_.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
                                        } catch (FinderException fe) {
                                                // NO-OP. Este usuario não se encontra mais na tabela TSIUSU.
                                        }
                                }
                        }
                    }
                    ctx.getBodyElement().addContent(config);
              }catch (FinderException e){
                  // não existem configurações para o usuário,
                                    // então pesquisa a configuração base
                                    userID = BigDecimal.ZERO;
                    try{
                                  // The same lookup and labelling run with user id zero. If that
                                  // row is also missing, the response gets no config at all.
                                  usuario = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{chave, "T", userID});
                                  Document doc =XMLUtils.buildDocumentFromString(new String((char[])(char[]) usuario.getProperty("CONFIG")));
                                  Element config = doc.detachRootElement();

                                  if ( config != null ) {
                                                  // Preparo o config para que seja mostrado o LABEL dos usuarios.

                                                  Element usuarios_ = config.getChild("usuarios");
                                                  if ( usuarios_ != null ) {
                                                                  for( Iterator ite = usuarios_.getChildren().iterator(); ite.hasNext() ; ) {
                                                                                  Element usuario_ = (Element) ite.next();
                                                                                  try {
                                                                                                  DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", XMLUtils.getAttributeAsBigDecimal(usuario_, "value"));
                                                                                                  usuario_.setAttribute("label", StringUtils.getNullAsEmpty(vo.asString("NOMEUSU")));
                                                                                  } catch (FinderException fe) {
                                                                                                  // NO-OP. Este usuario não se encontra mais na tabela TSIUSU.
                                                                                  }
                                                                  }
                                                  }
                                  }
                                  ctx.getBodyElement().addContent(config);

                    }catch (FinderException f){
                                    // não existem configurações base.
                    }
              }
      } catch (Exception e) {
              MGEModelException.throwMe(e);
      } finally {
              JapeSession.close(hnd);
      }
    }


  /**
   * Executa o agendamento qual o id foi passado.
   * @param ctx
   * @throws MGEModelException
   */
  public void executarAgendamentoRemessa(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    ResourceLock.LockHandle lhnd = null;
    try
    {
      // Same lock name and argument as gerarArquivoRemessa, so a schedule cannot run during a
      // manual generation or another scheduled one.
      lhnd = ResourceLock.getDistributedLock("br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper.gerarArquivoRemessa", 30000L);
      if (lhnd == null)
        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02285", new IllegalStateException("Existe uma gera\u00e7\u00e3o de remessa em andamento. Tente novamente em alguns instantes."));
      
      hnd = JapeSession.open();
      hnd.setCanTimeout(false);

      final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

      // The schedule id is read from the agendamento attribute of the params element.
      final BigDecimal agendamento = XMLUtils.getAttributeAsBigDecimal(params,"agendamento");

      hnd.execWithTX(new JapeSession.TXBlock()
      {
        public void doWithTx() throws Exception
        {
          JdbcWrapper jdbc = null;

          try
          {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // A missing schedule throws FinderException inside the transaction, and throwMe
            // reports it.
            PersistentLocalEntity agendamentoEntity = dwfFacade.findEntityByPrimaryKey("AgendadorRemessaBancaria",new Object[]{agendamento});

            GeracaoRemessaAgendada gerador = new GeracaoRemessaAgendada();
            // DHULTGERARQ is stamped only after executarAgendamento returns. If execution throws,
            // the stamp lines are skipped along with the rest of the block.
            gerador.executarAgendamento(dwfFacade, jdbc, agendamentoEntity);
            DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();
            agendamentoVO.setProperty("DHULTGERARQ",TimeUtils.getNow());
            // The changed VO is written back through the entity, inside the same transaction as
            // the generation.
            agendamentoEntity.setValueObject((EntityVO)agendamentoVO);
          }
          finally
          {
            JdbcWrapper.closeSession(jdbc);
          }
        }
      });
    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      ResourceLock.release(lhnd);
      JapeSession.close(hnd);
    }

  }

  /**
   * Obtém as variáveis que podem ser aplicadas sobre o nome do arquivo
   * @param ctx
   * @throws MGEModelException
   */
  public void getVariaveisNomeArquivo(ServiceContext ctx) throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;

    try
    {
      hnd = JapeSession.open();
      // param is optional. Without it, the variables are sent as attributes. With it, only
      // usaAtributo="S" keeps attributes, and any other value, null included, sends child
      // elements.
      Element param = XMLUtils.getChild(ctx.getRequestBody(), "param");

      boolean usaAtributo = true;
      if (param != null) {
        String valor = XMLUtils.getAttributeAsString(param, "usaAtributo");
        usaAtributo = "S".equals(valor);
      }

      Element variaveisElem = new Element("variaveis");

      // Each variable from GeracaoRemessaHelper becomes one variavel element with nome, expressao
      // and descricao, in the form chosen above.
      for (GeracaoRemessaHelper.Variavel v : GeracaoRemessaHelper.getVariaveisNomeArquivo()) {
        Element variavelElem = new Element("variavel");
        if (usaAtributo) {
          variavelElem.setAttribute("nome", v.getNome());
          variavelElem.setAttribute("expressao", v.getExpressao());
          variavelElem.setAttribute("descricao", v.getDescricao());
        } else {
          XMLUtils.addContentElement(variavelElem, "nome", v.getNome());
          XMLUtils.addContentElement(variavelElem, "expressao", v.getExpressao());
          XMLUtils.addContentElement(variavelElem, "descricao", v.getDescricao());
        }

        variaveisElem.addContent(variavelElem);
      }

      ctx.getBodyElement().addContent(variaveisElem);

    }
    catch (Exception e)
    {
      MGEModelException.throwMe(e);
    }
    finally
    {
      JapeSession.close(hnd);
    }

  }

  /**
   * Validar nao houve alteracao na presenca dos financeiros na remessa que serao incluidos manualmente.
   * @param		financeiros
   * @throws 	Exception
   */
  private void validarGeracaoRemessa( Map<Long, Long> financeiros ) throws Exception
  {
      // A separate JDBC session is opened here, outside the generation transaction, and closed in
      // finally.
      JdbcWrapper jdbc = null;
      
      try
      {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      jdbc.openSession();
      
	      boolean executaValidacao = false;
	      NativeSql queExisteGerAuto = null;
	      
	      // Verificar se existe geracao automatica de remessa.
	      try {
		      queExisteGerAuto = new NativeSql( jdbc );
		      // Any active TGFREM row turns the check on. With none, the method returns without
		      // looking at the títulos.
		      queExisteGerAuto.appendSql("SELECT 1 FROM TGFREM WHERE ATIVA = 'S'");
		      ResultSet rs = null;
		      try {
		    	  rs = queExisteGerAuto.executeQuery();
		    	  executaValidacao = rs.next();
		      }
		      finally {
		    	  JdbcUtils.closeResultSet(rs);
		      }
	      }
	      finally {
	    	  NativeSql.releaseResources(queExisteGerAuto);
	      }
	      
	      // Se existir, entao rodar a validacao.
	      if( executaValidacao ) {
	    	  NativeSql queFin = null;
	    	  try {
	    		  queFin = new NativeSql( jdbc );
	    		  // The IN clause is built by SQLUtils from the NUFIN keys the client sent.
	    		  queFin.appendSql("SELECT NUFIN, NUMREMESSA FROM TGFFIN WHERE ");
	    		  queFin.appendSql( SQLUtils.buildINClauseByValues( "NUFIN" , financeiros.keySet() ));
		    	  ResultSet rs = null;
		    	  try {
		    		  rs = queFin.executeQuery();
		    		  while( rs.next() ) {
		    			  Long nuFin = rs.getLong("NUFIN");
		    			  // A null NUMREMESSA counts as 0, matching the client default from
		    			  // getFinanceirosRemessa. For example, a título sent with 0 that now
		    			  // shows 15 in TGFFIN fails the check, because it was put into another
		    			  // remessa since the screen was filtered.
		    			  Long numRemessa = BigDecimalUtil.getValueOrZero( rs.getBigDecimal("NUMREMESSA") ).longValue();
		    			  if( financeiros.get( nuFin ).compareTo( numRemessa ) != 0 ) {
		    				  StringBuffer msg = new StringBuffer();
		    				  msg.append("O mecanismo autom\u00e1tico para Gera\u00e7\u00e3o do arquivo de remessa foi executado e alguns dos t\u00edtulos filtrados foi inclu\u00eddo em outra remessa.");
		    				  msg.append("\nAplique o filtro novamente e tente gerar o arquivo.");
		    				  throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02286", new Exception(msg.toString()));
		    			  }
		    		  }    		  
		    	  }
		    	  finally {
		    		  // The result set is closed before its NativeSql resources are released, and
		    		  // both are closed even when the error is thrown.
		    		  JdbcUtils.closeResultSet(rs);
		    	  }
	    	  }
	    	  finally {
	    		  NativeSql.releaseResources(queFin);
	    	  }
	      }
      }
      finally {
    	  JdbcWrapper.closeSession( jdbc );
      }
  }
  
  /**
   * Obter numero financeiro e o numero da remessa.
   * @param		titulosSelecionados
   * @return	    Map
   */
  private Map<Long, Long> getFinanceirosRemessa( List<Element> titulosSelecionados ) throws Exception
  {
	  // Keys are NUFIN parsed from the trimmed text and values are numRemessa or 0. A repeated
	  // NUFIN keeps the last value, and non-numeric text makes Long.valueOf throw
	  // NumberFormatException.
	  Map<Long, Long> titulos = new HashMap<Long, Long>();
      for (Element titulo : titulosSelecionados)
      {
    	  titulos.put(
    		Long.valueOf(titulo.getTextTrim()),
    		XMLUtils.getAttributeAsBigDecimalOrZero(titulo, "numRemessa").longValue()
    	  );
      }
      return titulos;
  }
  
}
