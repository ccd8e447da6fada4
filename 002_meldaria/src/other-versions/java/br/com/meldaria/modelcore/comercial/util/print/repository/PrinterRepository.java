/*
 * Reads and writes the printer tables behind a print service: printers, local printer names,
 * printer pools, per-user substitute printers and printers defined in system parameters. Each
 * query method takes its own JDBC session from the facade and closes the result set and session in
 * a finally block, so no connection state is shared between calls. Row-to-object mapping goes
 * through PrintConversionService, and printer paths stored as text go through PrintMappingParser.
 * Failures are handled in two ways. Some methods register an error through SKError and throw
 * IllegalStateException, while the lookup methods log the failure and return null or an empty
 * list.
 */
package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintMappingParser;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

public class PrinterRepository {
	
	/**
	 * Creates or updates the substitute printer row for one user, original printer name and
	 * document type. The lookup uses a three-part key, with the type stored as its string form. If
	 * the row exists, only PRINTERURI changes. A FinderException means there is no row yet, so a
	 * new one is built from the entity's default value object. Any other exception from the lookup
	 * or update leaves through the declared throws clause unwrapped.
	 */
	public void saveSubstitutePrinter (BigDecimal codUsuLogado, String printerName, String printerUri, DocType docType) throws Exception {
	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	 
	    try {
	      PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("ImpressoraSubstituta", new Object[] {codUsuLogado, printerName, docType.toString()});
	      DynamicVO vo = (DynamicVO)entity.getValueObject();
	      vo.setProperty("PRINTERURI", printerUri);
	      entity.setValueObject((EntityVO)vo);
	    } catch (FinderException f) {
	      try {
	        // Starting from the default instance keeps any defaults the entity defines for the
	        // columns not set here.
	        DynamicVO substitutePrinterVO = (DynamicVO)entityFacade.getDefaultValueObjectInstance("ImpressoraSubstituta");
	        substitutePrinterVO.setProperty("CODUSU", codUsuLogado);
	        substitutePrinterVO.setProperty("ORIGINALPRINTERNAME", printerName);
	        substitutePrinterVO.setProperty("PRINTERURI", printerUri);
	        substitutePrinterVO.setProperty("TIPODOC", docType.toString());
	 
	        entityFacade.createEntity("ImpressoraSubstituta", (EntityVO)substitutePrinterVO);
	      } catch (Exception e) {
	        // Only a failure while creating the row is wrapped and registered; the update path
	        // never reaches this handler.
	        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04772", new IllegalStateException(e));
	      }
	    }
	  }
	
	  /*
	   * Atualiza o status de uma impressora
	   */
	  public void updatePrinterStatus (Printer printer) {
	    try {
	      EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	      // The primary key is the printer's number. A printer that is not found raises inside the
	      // try and ends up wrapped like any other failure.
	      PersistentLocalEntity entity = entityFacade.findEntityByPrimaryKey("Impressora", printer.getNuPrinter());
	      DynamicVO jobVO = (DynamicVO)entity.getValueObject();
	 
	      Map<String, Object> map = new HashMap<String, Object>();
	      map.put("STATUS", printer.getStatus());
	      // getDhStatus must not be null. Its millisecond value is copied into a SQL Timestamp,
	      // and a null would fail here and be wrapped.
	      map.put("DHSTATUS", new Timestamp(printer.getDhStatus().getTime()));
	 
	      // Only STATUS and DHSTATUS are merged into the loaded value object, so the other columns
	      // keep their stored values when it is written back.
	      ValueObjectManager.getSingleton().updateValueObject((DynamicVO)jobVO, map);
	      entity.setValueObject((EntityVO)jobVO);
	    } catch (Exception e) {
	      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04773", new IllegalStateException(e));
	    }
	  }
	  
	  /*
	   * Verifica se um usuario pode acessar uma determinada impressora
	   */
	  public boolean userCanAccessPrinter(BigDecimal codUsu, PrinterLocation printerLocation) {
		    // The cheap checks run before any session is opened. An empty user code or a null
		    // location denies access, and user code 0 is granted access without a query. intValue
		    // drops any fraction, so a value whose integer part is zero also takes the admin
		    // branch.
		    JdbcWrapper jdbc = null;
		    ResultSet rs = null;
		    try {
		      // verifica o codigo do usuario
		      if (StringUtils.isEmpty(codUsu))
		        return false;
		 
		      // verifica o local da impressora
		      if (printerLocation == null)
		        return false;
		 
		      // se o usuario for o admin, retorna True
		      if (codUsu.intValue() == 0) return true;
		 
		      // CALCULA O SQL PARA INSPEÇÃO
		      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		      NativeSql sql = new NativeSql(jdbc);
		 
		      // The query is loaded as a resource next to this class and bound to user, host, port
		      // and printer URI. Access is granted only when a first row exists and its first
		      // column is greater than zero, so an empty result or a count of 0 both mean false.
		      sql.loadSql(getClass(), "queUserCanAccessPrinter.sql");
		      sql.setNamedParameter("CODUSU", codUsu);
		      sql.setNamedParameter("HOST", printerLocation.getHost());
		      sql.setNamedParameter("PORT", printerLocation.getPort());
		      sql.setNamedParameter("PRINTERURI", printerLocation.getPrinterUri());
		 
		      // executa o SQL
		      rs = sql.executeQuery();
		 
		      // se a consulta retornar alguma contagem maior que zero, retorna True
		      boolean userCanAccess = rs.next() && (rs.getLong(1) > 0);
		      return userCanAccess;
		    } catch (Exception e) {
		      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04774", new IllegalStateException(e));
		    } finally {
		      // Closing happens in finally so the session is released on the early-free paths, the
		      // success path and the failure path alike.
		      JdbcUtils.closeResultSet(rs);
		      JdbcWrapper.closeSession(jdbc);
		    }
		  }
	  
	  /*
	   * Verifica se existe algum nome de impressora associada
	   */
	  public boolean existsPrinterLocationInDatabase () {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // Counts every row of TSIPRP. Any count above zero makes the result true, and a result
	      // with no rows leaves it false.
	      sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSIPRP");
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      boolean existsPrinterLocationInDatabase = false;
	      if (rs.next())
	        existsPrinterLocationInDatabase = (rs.getLong(1) > 0);
	 
	      return existsPrinterLocationInDatabase;
	    } catch (Exception e) {
	      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04775", new IllegalStateException(e));
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Pesquisa na tabela de impressoras (TSIPRN) uma impressora cujo nome bata com o que foi passado
	   */
	  public Printer findPrinterByRoutedName (String routedName) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // Returns at most one printer, converted from the first row only. Any later rows are
	      // ignored.
	      sql.loadSql(getClass(), "queFindPrintersByRoutedName.sql");
	      sql.setNamedParameter("NOMEENTRADA", routedName);
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      // An empty result gives null. A query or conversion failure is logged and also gives
	      // null, so callers cannot tell a missing printer from an error.
	      if (rs.next() != true)
	        return null;
	 
	      Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);
	      return printer;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
	      return null;
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Pesquisa na tabela de impressoras (TSIPRN) uma impressora cujo nome da impressora bata com o que foi passado
	   */
	  public Printer findPrinterByRoutedPrinterName (String routedName) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // Works exactly like findPrinterByRoutedName except for the query resource it loads;
	      // same parameter name, first row only, and null on no row or on failure.
	      sql.loadSql(getClass(), "queFindPrintersByRoutedPrinterName.sql");
	      sql.setNamedParameter("NOMEENTRADA", routedName);
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      if (rs.next() != true)
	        return null;
	 
	      Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);
	      return printer;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
	      return null;
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Pesquisa na tabela de nomes de impressoras (TSIPRP) uma impressora cujo nome bata com o que foi passado
	   */
	  public PrinterLocation findPrinterLocationByRoutedName (String routedName) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	 
	    try {
	      // pesquisa a tabela de nome de impressora (TSIPRP) por uma impressora com o nome que foi passado
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	 
	      // CARREGA O SQL
	      NativeSql sql = new NativeSql(jdbc);
	      // The name match ignores case on both sides, so "lpt1" finds a row stored as "LPT1". If
	      // several rows match, the first one returned is used.
	      sql.appendSql("SELECT CAMINHOSPS FROM TSIPRP WHERE UPPER(NOMEIMPLOCAL) = UPPER(:NOMEENTRADA)");
	      sql.setNamedParameter("NOMEENTRADA", routedName);
	 
	      // EXECUTA SQL
	      rs = sql.executeQuery();
	      if (rs.next() != true)
	        return null;
	 
	      // The stored CAMINHOSPS text is turned into a PrinterLocation by the parser. A parse
	      // failure is caught below, logged, and gives null.
	      String printerPath = rs.getString("CAMINHOSPS");
	      PrintMappingParser parser = new PrintMappingParser();
	      PrinterLocation printerLocation = parser.parsePrinterLocation(printerPath);
	      return printerLocation;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa de impressoras na tabela de Nomes de impressora (TSIPRP)", e);
	      return null;
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Pesquisa na tabela de impressoras (TSIPRN) uma impressora cujo local bata com o que foi passado
	   */
	  public Printer findPrinterByPrinterLocation (PrinterLocation printerLocation) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      sql.loadSql(getClass(), "queFindPrinterByPrinterLocation.sql");
	      // Only the location's printer URI is used for the match. A null location fails here and
	      // is rethrown as a registered IllegalStateException.
	      sql.setNamedParameter("PRINTERURI", printerLocation.getPrinterUri());
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      if (rs.next() != true)
	        return null;
	 
	      Printer printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);
	      return printer;
	    } catch (Exception e) {
	      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04776", new IllegalStateException(e));
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Procura pela impressora substituta para impressora de saida
	   */
	  public PrinterLocation findSubstitutePrinter (String routedName, BigDecimal codusu, DocType docType) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	 
	    PrinterLocation printerLocation = null;
	    String printerUri = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // Reads the row kept by saveSubstitutePrinter, matching the same user, original name and
	      // document type string.
	      sql.loadSql(getClass(), "queFindSubstitutePrinter.sql");
	      sql.setNamedParameter("CODUSU", codusu);
	      sql.setNamedParameter("ORIGINALPRINTERNAME", routedName);
	      sql.setNamedParameter("TIPODOC", docType.toString());
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      if (rs.next() != true)
	        return null;
	 
	      printerUri = rs.getString("PRINTERURI");
	      // The stored URI string is converted into a PrinterLocation, with the entity name passed
	      // as the conversion context. No row, or any failure, gives null.
	      printerLocation = PrintConversionService.getInstance().convert(printerUri, PrinterLocation.class, "ImpressoraSubstituta");
	      return printerLocation;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa de impressoras na tabela de impressoras subestitutas (TSIPRP)", e);
	      return null;
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Procura todas as impressoras reconhecidas pelo server de impressão
	   */
	  public List<Printer> findAllActivePrinters (PrintServerLocation printServerLocation) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      sql.loadSql(getClass(), "queFindAllActivePrinters.sql");
	      // A null server location returns printers from every server. Otherwise the filter is
	      // appended to the loaded query, which must end in a condition an AND can follow and must
	      // alias the server table as SERVIDOR.
	      if (printServerLocation != null) {
	        sql.appendSql(" AND SERVIDOR.URL = :URL AND SERVIDOR.PORTA = :PORTA ");
	        sql.setNamedParameter("URL", printServerLocation.getHost());
	        sql.setNamedParameter("PORTA", printServerLocation.getPort());
	      }
	 
	      // executa o SQL
	      rs = sql.executeQuery();
	      // Every row is converted. A single conversion failure aborts the whole call through the
	      // registered exception instead of skipping that row.
	      List<Printer> printers = new ArrayList<Printer>();
	      Printer printer = null;
	      while (rs.next()) {
	        printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);
	        printers.add(printer);
	      }
	 
	      return printers;
	    } catch (Exception e) {
	      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04777", new IllegalStateException(e));
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  
	  /*
	   * Procura todas as impressoras disponiveis para o usuário
	   */
	  public Collection<PrinterLocation> findPrinterLocationsAccessibleToTheUser (BigDecimal codUsu) {
	    // procura na tabela de impressoras (TSIPRN)
	    List<PrinterLocation> printersFromPrinterTable = findPrintersFromPrinterTable(codUsu);
	 
	    // procura na tabela de pool de impressoras
	    List<PrinterLocation> printersFromPrinterPool = findPrintersFromPrinterPool();
	 
	    // procura nos parametros do sistema
	    List<PrinterLocation> printersFromParameters = findPrintersFromParameters();
	 
	    // Merges three sources keyed by printer URI, with keys compared without regard to case.
	    // The printer table goes in first and may overwrite its own duplicates. Pool and parameter
	    // entries are added only when their URI is absent, so with "LPT1" from the table and
	    // "lpt1" from a pool, the table entry is kept.
	    Map<String, PrinterLocation> printers = new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);
	 
	    // carrega as informações em um Map
	    for (PrinterLocation printerLocation : printersFromPrinterTable)
	      printers.put(printerLocation.getPrinterUri(), printerLocation);
	 
	    // Pool entries rank second: they never replace a table entry, but they do block a
	    // parameter entry with the same URI.
	    for (PrinterLocation printerLocation : printersFromPrinterPool) {
	      if (!printers.containsKey(printerLocation.getPrinterUri()))
	        printers.put(printerLocation.getPrinterUri(), printerLocation);
	    }
	 
	    for (PrinterLocation printerLocation : printersFromParameters) {
	      if (!printers.containsKey(printerLocation.getPrinterUri()))
	        printers.put(printerLocation.getPrinterUri(), printerLocation);
	    }
	 
	    Collection<PrinterLocation> values = printers.values();
	    List<PrinterLocation> printerLocationList = null;
	 
	    // The values are copied and then re-sorted with a case-sensitive comparison, so the order
	    // can differ from the map's order. For example, "Zeta" sorts before "alpha" because
	    // uppercase letters compare lower.
	    if (printers.size() > 0) {
	      printerLocationList = new ArrayList<PrinterLocation>(values);
	      // carrega a ordenação definida para os itens da lista
	      Comparator<PrinterLocation> printerUriOrder = new Comparator<PrinterLocation>() {
	        @Override
	        public int compare(PrinterLocation o1, PrinterLocation o2) {
	          // A location with a null URI would fail here with a NullPointerException, which this
	          // method does not catch.
	          return o1.getPrinterUri().compareTo(o2.getPrinterUri());
	        }
	      };
	      Collections.sort(printerLocationList, printerUriOrder);
	    } else
	      printerLocationList = new ArrayList<PrinterLocation>();
	 
	    return printerLocationList;
	  }
	  
	  /*
	   * Procura nas tabelas de impressoras
	   */
	  public List<PrinterLocation> findPrintersFromPrinterTable (BigDecimal codUsu) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // verifica se a consulta tem que retornar todas as impressoras
	      if (codUsu.equals(BigDecimal.ZERO)) {
	        // User code zero loads the all-active-printers query with no user parameter. equals on
	        // BigDecimal also compares scale, so 0.0 does not take this branch.
	        sql.loadSql(getClass(), "queFindAllActivePrinters.sql"); // CARREGA SQL
	      } else {
	        // Any other user code restricts the query to that user through the CODUSU parameter.
	        sql.loadSql(getClass(), "queFindPrintersFromPrinterTable.sql"); //CARREGA SQL
	        sql.setNamedParameter("CODUSU", codUsu);
	      }
	 
	      rs = sql.executeQuery();
	 
	      List<PrinterLocation> printers = new ArrayList<PrinterLocation>();
	      Printer printer = null;
	      while (rs.next()) {
	        try {
	          // Each converted Printer is stored as a PrinterLocation, which the list's element
	          // type requires Printer to be assignable to.
	          printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class); //CONVERTE PARA IMPRESSORA
	          printers.add(printer);
	        } catch (Exception e) {
	          // A row that fails to convert is logged with its PRINTERURI and skipped, so the loop
	          // goes on with the remaining rows.
	          PrintServiceLogger.getInstance().log("Não foi possível converter os resultados da pesquisa em um Printer: " + rs.getString("PRINTERURI"), e);
	        }
	      }
	      return printers;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Ocorreu um erro durante a pesquisa de impressoras na tabela de impressoras (TSIPRN)", e);
	      // If the query itself fails, the failure is logged and an empty list is returned, so
	      // findPrinterLocationsAccessibleToTheUser still merges the other sources.
	      return new ArrayList<PrinterLocation>();
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * Procura as impressoras nas tabelas de pool de impressoras, carregando em uma coleção de PrinterLocations
	   */
	  public List<PrinterLocation> findPrintersFromPrinterPool () {
	    // CARREGA CAMPOS
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    List<PrinterLocation> printerLocations = new ArrayList<PrinterLocation>();
	    PrinterLocation printerLocation = null;
	    // printerUri is declared outside the loop so that the per-entry handler can log the path
	    // that failed to parse.
	    String printerUri = null;
	    try {
	      // CABREGA SQL
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	 
	      // pesquisa pela tabela de pool de impressoras
	      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	      // The pool entity is read through a dynamic finder with no criteria given, and each
	      // value object's CAMINHOSPS text is parsed into a location.
	      FinderWrapper finder = new FinderWrapper("PoolImpressoras", null);
	      Collection<DynamicVO> printers = dwfFacade.findByDynamicFinderAsVO(finder);
	 
	      PrintMappingParser parser = new PrintMappingParser();
	      for (DynamicVO dynamicVO : printers) {
	        try {
	          printerUri = dynamicVO.asString("CAMINHOSPS");
	          printerLocation = parser.parsePrinterLocation(printerUri);
	          printerLocations.add(printerLocation);
	        } catch (Exception e) {
	          // An entry that cannot be read or parsed is logged and left out; the remaining
	          // entries are still added.
	          PrintServiceLogger.getInstance().log("Não foi possível adicionar o servidor da impressora: " + printerUri, e);
	        }
	      }
	 
	      return printerLocations;
	    } catch (Exception e) {
	      PrintServiceLogger.getInstance().log("Ocorreu um erro durante a pesquisa de impressoras na tabela de nomes de impressoras (TSIPRP)", e);
	      return new ArrayList<PrinterLocation>();
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
	  /*
	   * DEFINE IMPRESSORAS - PASSANDO PROPRIEDADES NO FORMATO URI
	   */
	  public List<PrinterLocation> findPrintersFromParameters () {
	    try {
	      PrintServerParametersRepository parametersRepository = new PrintServerParametersRepository();
	 
	      // Only the mapping's values are kept; its keys are dropped. Any failure is logged and
	      // gives an empty list.
	      Map<String, PrinterLocation> printerMap = parametersRepository.getPrinterMapping();
	      List<PrinterLocation> printerLocations = new ArrayList<PrinterLocation>(printerMap.values());
	 
	      return printerLocations;
	    } catch (Exception e) {
	    	PrintServiceLogger.getInstance().log("Ocorreu um erro durante a pesquisa de impressoras nos parâmetros dos sistema. ", e);
	      return new ArrayList<PrinterLocation>();
	    }
	  }
	  
	  /*
	   * Procura as impressoras cadastradas passando o host e port
	   */
	  public List<PrinterLocation> findPrintersByHostAndPort (String host, int port) {
	    JdbcWrapper jdbc = null;
	    ResultSet rs = null;
	    try {
	      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	      NativeSql sql = new NativeSql(jdbc);
	 
	      // Each row is converted to a Printer and returned as a PrinterLocation. Port is bound as
	      // an int.
	      sql.loadSql(getClass(), "queFindPrintersByHostAndPort.sql");
	      sql.setNamedParameter("HOST", host);
	      sql.setNamedParameter("PORT", port);
	 
	      rs = sql.executeQuery();
	      List<PrinterLocation> printers = new ArrayList<PrinterLocation>();
	      Printer printer = null;
	      while (rs.next()) {
	        printer = PrintConversionService.getInstance().convert(rs, ResultSet.class, Printer.class);
	        printers.add(printer);
	      }
	 
	      return printers;
	    } catch (Exception e) {
	      // Unlike the other list lookups used when merging sources, this one rethrows any failure
	      // as a registered IllegalStateException rather than returning an empty list.
	      throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04778", new IllegalStateException(e));
	    } finally {
	      JdbcUtils.closeResultSet(rs);
	      JdbcWrapper.closeSession(jdbc);
	    }
	  }
	  
}
