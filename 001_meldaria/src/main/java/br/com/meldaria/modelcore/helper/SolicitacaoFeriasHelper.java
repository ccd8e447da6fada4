/*
 * Handles vacation requests kept in TFPSFE and matches them to vacation schedule rows in TFPFER.
 * Several methods work on the employee's earliest acquisition period in TFPFER that has no
 * DTSAIDA, which getPrimeiroPeriodoAquiNaoGozado finds. The available balance starts at 30 days.
 * It subtracts a discount for absences, the TFPFER days that have a DTSAIDA, and the days of
 * requests whose status is not N. The create and update methods check that balance against split
 * rules that depend on how many non-N requests already exist. Approval sets status A, then creates
 * or updates a ProgramacaoFerias row and links it back through SEQFER. Other methods build JSON
 * for a timeline view and a user filter from TCSRUS.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.spi.IllegalStateException;

import org.jdom.Element;

/**
 * Holds no state of its own besides the two collaborators given to the constructor, so one
 * instance can serve several calls in a row. Each query opens its own NativeSql on the shared jdbc
 * and releases it before returning.
 */
public class SolicitacaoFeriasHelper {
	
	/**
	 * Connection wrapper handed to every NativeSql built in this class; all raw SELECTs go through
	 * it.
	 */
	private JdbcWrapper jdbc;
	/**
	 * Used to build default value objects, create SolicitacaoFerias and ProgramacaoFerias
	 * entities, and find entities by primary key. Updates and deletes go through JapeFactory.dao
	 * instead.
	 */
	private EntityFacade entityFacade;
	
	public SolicitacaoFeriasHelper(EntityFacade entityFacade, JdbcWrapper jdbc) {
		this.entityFacade = entityFacade;
		this.jdbc = jdbc;
	}
	
 /**
  * Returns the highest NUSOLICIT among requests of one employee in one acquisition period, or zero
  * when there are none. Callers add one to get the next request number: with requests 1 and 2
  * stored, this returns 2 and the new request gets 3.
  */
 public BigDecimal getMaxNuSolicit(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui)
    throws Exception
  {
    NativeSql sqlMax = new NativeSql(this.jdbc);
    ResultSet rsMax = null;
    
    BigDecimal max = BigDecimal.ZERO;
    
    sqlMax.appendSql("SELECT									");
    sqlMax.appendSql("		MAX(NUSOLICIT) AS MAXSOLICIT		");
    sqlMax.appendSql("FROM									");
    sqlMax.appendSql("		TFPSFE								");
    sqlMax.appendSql("WHERE 									");
    sqlMax.appendSql("		CODEMP = :CODEMP					");
    sqlMax.appendSql("		AND CODFUNC = :CODFUNC				");
    sqlMax.appendSql("		AND DTINIAQUI = :DTINIAQUI			");
    
    sqlMax.setNamedParameter("CODEMP", codEmp);
    sqlMax.setNamedParameter("CODFUNC", codFunc);
    sqlMax.setNamedParameter("DTINIAQUI", dtIniAqui);
    
    rsMax = sqlMax.executeQuery();
    if (rsMax.next())
    {
      max = rsMax.getBigDecimal("MAXSOLICIT");
      // MAX over no matching rows still yields one row with a NULL value, so the null check is
      // what turns an empty period into zero.
      if (max == null) {
        max = BigDecimal.ZERO;
      }
    }
    NativeSql.releaseResources(sqlMax);
    rsMax.close();
    return max;
  }
 
 /**
  * Finds the earliest DTINIAQUI among TFPFER rows of the employee with DTSAIDA still empty, and
  * returns null when there is none. Callers bind this value as the DTINIAQUI parameter. A null
  * makes their equality or less-than filters match no rows, so they see an empty period.
  */
 public Timestamp getPrimeiroPeriodoAquiNaoGozado(BigDecimal codEmp, BigDecimal codFunc)
    throws Exception
  {
    Timestamp primeiro = null;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsPrimeiro = null;
    
    sql.appendSql("SELECT						");
    sql.appendSql("		MIN(DTINIAQUI) AS PRIMEIRO	");
    sql.appendSql("FROM							");
    sql.appendSql("		TFPFER					");
    sql.appendSql("WHERE 						");
    sql.appendSql("		CODEMP = :CODEMP		");
    sql.appendSql("		AND CODFUNC = :CODFUNC	");
    sql.appendSql("		AND DTSAIDA IS NULL		");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    
    rsPrimeiro = sql.executeQuery();
    if (rsPrimeiro.next()) {
      primeiro = rsPrimeiro.getTimestamp("PRIMEIRO");
    }
    NativeSql.releaseResources(sql);
    rsPrimeiro.close();
    return primeiro;
  }
 
 /**
  * Deletes one SolicitacaoFerias row by its four-part key, in the order codEmp, codFunc,
  * nuSolicit, dtIniAqui. Every prepareToUpdateByPK on SolicitacaoFerias in this class uses the
  * same order.
  */
 public void removerSolicitacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)throws Exception
  {
    JapeWrapper solicitacaoDAO = JapeFactory.dao("SolicitacaoFerias");
    
    solicitacaoDAO.delete(new Object[] { solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getNuSolicit(), solicitacao.getDtIniAqui() });
  }
 
 
 /**
  * Deletes requests that belong to acquisition periods starting before the first unused period. It
  * deletes them only once the deadline, computed as period start plus two years, has passed the
  * current time.
  */
 public void removerSolicitacoesPassadas(BigDecimal codEmp, BigDecimal codFunc)throws Exception
  {
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsBuscar = null;
    
    sql.appendSql("SELECT                   					");
    sql.appendSql("  		*				 					");
    sql.appendSql("FROM  										");
    sql.appendSql("  		TFPSFE								");
    sql.appendSql("WHERE										");
    sql.appendSql("  	 	CODEMP = :CODEMP					");
    sql.appendSql("  	 	AND CODFUNC = :CODFUNC				");
    sql.appendSql("			AND DTINIAQUI < :DTINIAQUI			");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    // The cutoff comes from getPrimeiroPeriodoAquiNaoGozado. When the employee has no unused
    // period, the parameter is null and the query returns nothing, so nothing is removed.
    sql.setNamedParameter("DTINIAQUI", getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
    
    rsBuscar = sql.executeQuery();
    if (rsBuscar.next())
    {
      // The deadline is computed once, from the DTINIAQUI of the first row returned, and then
      // reused for every row in the loop below.
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTime(rsBuscar.getTimestamp("DTINIAQUI"));
      // Field 1 is Calendar.YEAR, so a period starting on day D gets the deadline D plus two
      // years.
      cal.add(1, 2);
      Timestamp limiteFerias = new Timestamp(cal.getTimeInMillis());
      do
      {
        // TimeUtils.getNow() is evaluated on each pass, but the deadline itself does not change
        // inside the loop.
        if (limiteFerias.before(TimeUtils.getNow()))
        {
          SolicitacaoFeriasHelper.InfoSolicitacao solicitacao = new SolicitacaoFeriasHelper.InfoSolicitacao();
          solicitacao.setCodEmp(rsBuscar.getBigDecimal("CODEMP"));
          solicitacao.setCodFunc(rsBuscar.getBigDecimal("CODFUNC"));
          solicitacao.setNuSolicit(rsBuscar.getBigDecimal("NUSOLICIT"));
          solicitacao.setDtIniAqui(rsBuscar.getTimestamp("DTINIAQUI"));
          
          // Each deletion goes through the DAO by primary key while this result set is still open.
          // The rows read from it are copied into an InfoSolicitacao first.
          removerSolicitacao(solicitacao);
        }
      } while (rsBuscar.next());
    }
    NativeSql.releaseResources(sql);
    rsBuscar.close();
  }
 
 /**
  * Creates one TFPSFE request for each TFPFER row of the first unused period that no request
  * references through SEQFER. It does this only when that period has no requests yet, meaning
  * getMaxNuSolicit returns zero. The new requests get numbers 1, 2, 3 and so on in the order the
  * rows come back.
  */
 public void criarRegistroDaFerNaSfe(BigDecimal codEmp, BigDecimal codFunc)throws Exception
  {
    NativeSql sql = new NativeSql(this.jdbc);
    
    sql.appendSql("SELECT                   								");
    sql.appendSql("  		FER.CODEMP,										");
    sql.appendSql("  		FER.CODFUNC, 									");
    sql.appendSql("  		FER.DTINIAQUI, 									");
    sql.appendSql("  		FER.DTFINAQUI, 									");
    sql.appendSql("  		FER.SEQUENCIA, 									");
    sql.appendSql("  		FER.DTPREVISTA, 								");
    sql.appendSql("  		FER.DTSAIDA, 									");
    sql.appendSql("  		FER.ABONOINICIO,								");
    sql.appendSql("  		FER.NUMDIASFER, 								");
    sql.appendSql("  		FER.ADIANTA13SAL, 								");
    sql.appendSql("  		FER.ATUALFERGOZ, 								");
    sql.appendSql("  		FER.APROVADO, 									");
    sql.appendSql("			FER.QTDDIASSOLFERIAS							");
    sql.appendSql("FROM  													");
    sql.appendSql("  		TFPFER FER										");
    sql.appendSql("WHERE													");
    sql.appendSql("  	 	FER.CODEMP = :CODEMP							");
    sql.appendSql("  	 	AND FER.CODFUNC = :CODFUNC						");
    sql.appendSql("			AND FER.DTINIAQUI = :DTINIAQUI					");
    // The NOT IN subquery skips schedule rows already linked to a request. Repeated calls
    // therefore do not mirror the same TFPFER row twice.
    sql.appendSql("  		AND FER.SEQUENCIA NOT IN (						");
    sql.appendSql("				SELECT 				                  	 	");
    sql.appendSql("					SFE.SEQFER								");
    sql.appendSql("				FROM										");
    sql.appendSql("					TFPSFE SFE 								");
    sql.appendSql("				WHERE										");
    sql.appendSql("					SFE.CODEMP = :CODEMP					");
    sql.appendSql("				AND SFE.CODFUNC = :CODFUNC					");
    sql.appendSql("				AND SFE.DTINIAQUI = :DTINIAQUI				");
    sql.appendSql("				AND SFE.SEQFER IS NOT NULL )				");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    sql.setNamedParameter("DTINIAQUI", getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
    
    ResultSet rs = sql.executeQuery();
    if (rs.next())
    {
      Timestamp dtIniAqui = rs.getTimestamp("DTINIAQUI");
      // The maximum is read once, before the loop. Each created row then increments the local
      // counter instead of querying again.
      BigDecimal max = getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
      if (max.equals(BigDecimal.ZERO)) {
        do
        {
          Timestamp dtPrevista = rs.getTimestamp("DTPREVISTA");
          // When TFPFER has no planned date, a default start is derived. Field 1 is Calendar.YEAR
          // and field 5 is Calendar.DAY_OF_MONTH, so a period ending on day F gives F plus one
          // year minus 40 days.
          if (dtPrevista == null)
          {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(rs.getTimestamp("DTFINAQUI"));
            cal.add(1, 1);
            cal.add(5, -40);
            
            dtPrevista = new Timestamp(cal.getTimeInMillis());
          }
          DynamicVO newSoliFerias = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("SolicitacaoFerias");
          
          dtIniAqui = rs.getTimestamp("DTINIAQUI");
          max = max.add(BigDecimal.ONE);
          
          // APROVADO is mapped to a request status: S becomes A, N becomes N, and null or any
          // other value becomes P.
          String status;
          if (rs.getString("APROVADO") == null) {
        	status = "P";  
         }else if (rs.getString("APROVADO").equals("S")){
        	 status = "A";
         }else if (rs.getString("APROVADO").equals("N")){
        	 status = "N";
         }else {
        	 status = "P";
         }
          
          // Prefers QTDDIASSOLFERIAS and falls back to NUMDIASFER when that column is null.
          BigDecimal diasSolicitados = rs.getBigDecimal("QTDDIASSOLFERIAS") == null ? rs.getBigDecimal("NUMDIASFER") : rs.getBigDecimal("QTDDIASSOLFERIAS");

          newSoliFerias.setProperty("CODEMP", codEmp);
          newSoliFerias.setProperty("CODFUNC", codFunc);
          newSoliFerias.setProperty("DHSOLICIT", TimeUtils.getNow());
          newSoliFerias.setProperty("STATUS", status);
          newSoliFerias.setProperty("PREVINICIO", dtPrevista);
          newSoliFerias.setProperty("DIASSOLICITADOS", diasSolicitados);
          newSoliFerias.setProperty("ADIANTADECTERC", rs.getString("ADIANTA13SAL"));
          newSoliFerias.setProperty("ABONOPECUNIARIO", rs.getString("ABONOINICIO"));
          newSoliFerias.setProperty("DTINIAQUI", dtIniAqui);
          // Stores the TFPFER SEQUENCIA in SEQFER. That link excludes the row from the NOT IN
          // subquery above on later calls, and from getDiasSolicitadosTFPSFE's counterpart in
          // getDiasSolicitadosTFPFER.
          newSoliFerias.setProperty("SEQFER", rs.getBigDecimal("SEQUENCIA"));
          newSoliFerias.setProperty("OBSERVACAO", "Criado automaticamente pelo SISTEMA.");
          newSoliFerias.setProperty("NUSOLICIT", max);
          
          this.entityFacade.createEntity("SolicitacaoFerias", (EntityVO)newSoliFerias);
        } while (rs.next());
      }
    }
    NativeSql.releaseResources(sql);
    rs.close();
  }
 
 /**
  * Loads every request of the first unused period, whatever its status, ordered by NUSOLICIT. The
  * list is empty when the employee has no unused period. The outer class fills the inner class's
  * private fields directly, which Java allows between a class and its nested class.
  */
 public ArrayList<SolicitacaoFeriasHelper.InfoSolicitacao> buscarSolicitacoesPorFuncionario(BigDecimal codEmp, BigDecimal codFunc)throws Exception
  {
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsBuscar = null;
    
    ArrayList<SolicitacaoFeriasHelper.InfoSolicitacao> solicitacoes = new ArrayList<>();
    
    sql.appendSql("SELECT                   					");
    sql.appendSql("  		*				 					");
    sql.appendSql("FROM  										");
    sql.appendSql("  		TFPSFE								");
    sql.appendSql("WHERE										");
    sql.appendSql("  	 	CODEMP = :CODEMP					");
    sql.appendSql("  	 	AND CODFUNC = :CODFUNC				");
    sql.appendSql("			AND DTINIAQUI = :DTINIAQUI			");
    // All rows share one DTINIAQUI because of the filter, so in practice the ordering is by
    // NUSOLICIT alone.
    sql.appendSql("			ORDER BY DTINIAQUI, NUSOLICIT ASC	");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    sql.setNamedParameter("DTINIAQUI", getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
    
    rsBuscar = sql.executeQuery();
    while (rsBuscar.next())
    {
      SolicitacaoFeriasHelper.InfoSolicitacao infoSolicitacao = new SolicitacaoFeriasHelper.InfoSolicitacao();
      
      infoSolicitacao.codEmp = rsBuscar.getBigDecimal("CODEMP");
      infoSolicitacao.codFunc = rsBuscar.getBigDecimal("CODFUNC");
      infoSolicitacao.nuSolicit = rsBuscar.getBigDecimal("NUSOLICIT");
      infoSolicitacao.dhSolicit = rsBuscar.getTimestamp("DHSOLICIT");
      infoSolicitacao.status = rsBuscar.getString("STATUS");
      infoSolicitacao.prevInicio = rsBuscar.getTimestamp("PREVINICIO");
      infoSolicitacao.diasSolicitados = rsBuscar.getBigDecimal("DIASSOLICITADOS");
      infoSolicitacao.adiantaDecTerc = rsBuscar.getString("ADIANTADECTERC");
      infoSolicitacao.abonoPecuniario = rsBuscar.getString("ABONOPECUNIARIO");
      infoSolicitacao.observacao = rsBuscar.getString("OBSERVACAO");
      infoSolicitacao.dtIniAqui = rsBuscar.getTimestamp("DTINIAQUI");
      infoSolicitacao.seqFer = rsBuscar.getBigDecimal("SEQFER");
      
      solicitacoes.add(infoSolicitacao);
    }
    NativeSql.releaseResources(sql);
    rsBuscar.close();
    
    return solicitacoes;
  }
 
 /**
  * Builds a one-task JSON object for a timeline view of a single request. It contains the employee
  * name, a color chosen by the status argument, and a from/to range. The range starts at
  * PREVINICIO and extends by DIASSOLICITADOS.
  */
 public JsonObject gerarProgramacaoInicial(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal nuSolicit, String status) throws Exception
  {
    // Maps each status letter to a color string. A status outside A, P and N finds no entry, so
    // the color property gets a null value.
    HashMap<String, String> cor = new HashMap<>();
    cor.put("A", "#3CB371");
    cor.put("P", "#FFBF00");
    cor.put("N", "#CD3700");
    
    // The employee name comes from the Funcionario entity by (codEmp, codFunc) and is upper-cased
    // both for the result and for the task.
    DynamicVO funcionarioVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Funcionario", new Object[] { codEmp, codFunc });
    
    // buscarSolicitacaoPorPK returns an object with null fields when no row matches. The from/to
    // lines below read prevInicio and diasSolicitados from it, so the request must exist.
    InfoSolicitacao solicitacao = buscarSolicitacaoPorPK(codEmp, codFunc, nuSolicit, dtIniAqui);
    
    JsonObject result = new JsonObject();
    JsonObject task = new JsonObject();
    
    JsonArray funcionarioJsonLst = new JsonArray();
    
    result.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());
    
    task.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());
    task.addProperty("color", cor.get(status));
    task.addProperty("from", toJsonFromTimestamp(solicitacao.getPrevInicio()));
    // The end is PREVINICIO plus the requested days through TimeUtils.add with field code 5.
    // intValue drops any fractional part of the day count.
    task.addProperty("to", toJsonFromTimestamp(new Timestamp(
      TimeUtils.add(solicitacao.getPrevInicio().getTime(), solicitacao.getDiasSolicitados().intValue(), 5))));
    task.addProperty("id", solicitacao.getCodFunc());
    task.addProperty("codEmp", solicitacao.getCodEmp());
    task.addProperty("status", status);
    task.addProperty("diasSolicitados", solicitacao.getDiasSolicitados());
    
    funcionarioJsonLst.add(task);
    
    result.add("tasks", funcionarioJsonLst);
    
    // msg is set to true unconditionally; failures surface as exceptions thrown earlier rather
    // than as a false flag.
    result.addProperty("msg", Boolean.valueOf(true));
    
    return result;
  }
 
 /**
  * Returns only the from/to/id triple for one request, read through entityFacade by the four-part
  * key. It uses the same end-date computation as gerarProgramacaoInicial.
  */
 public JsonObject retornarTaskGrupo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal nuSolicit) throws Exception{
	    DynamicVO solicitacaoFeriasVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("SolicitacaoFerias", new Object[] { codEmp, codFunc, nuSolicit, dtIniAqui });
	  
	    JsonObject result = new JsonObject();

	    result.addProperty("from", toJsonFromTimestamp(solicitacaoFeriasVO.asTimestamp("PREVINICIO")));
	    // asInt reads DIASSOLICITADOS as an int, and the result goes through TimeUtils.add with
	    // field code 5 like the other end-date calculations in this class.
	    result.addProperty("to", toJsonFromTimestamp(new Timestamp(
	      TimeUtils.add(solicitacaoFeriasVO.asTimestamp("PREVINICIO").getTime(), solicitacaoFeriasVO.asInt("DIASSOLICITADOS"), 5))));
	    result.addProperty("id", solicitacaoFeriasVO.asBigDecimal("CODFUNC"));
	    
	    return result;
  }
	
 
  /**
   * Formats with pattern yyyy-MM-dd'T'HH:mm:ssZ in the JVM default time zone. Z writes a numeric
   * offset without a colon. A new formatter is created on each call, so no formatter instance is
   * shared between calls.
   */
  private String toJsonFromTimestamp(Timestamp date)throws Exception
  {
    SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    return formatDhTimeZoneToJson.format(date);
  }
  
  /**
   * Reads one request by its full key into an InfoSolicitacao. When no row matches, the returned
   * object still exists but every field is null.
   */
  public InfoSolicitacao buscarSolicitacaoPorPK(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp dtIniAqui)throws Exception
  {
    SolicitacaoFeriasHelper.InfoSolicitacao infoSolicitacao = new SolicitacaoFeriasHelper.InfoSolicitacao();
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsPK = null;
    
    sql.appendSql("SELECT                   					");
    sql.appendSql("  		*				 					");
    sql.appendSql("FROM  										");
    sql.appendSql("  		TFPSFE								");
    sql.appendSql("WHERE										");
    sql.appendSql("  	 	CODEMP = :CODEMP					");
    sql.appendSql("  	 	AND CODFUNC = :CODFUNC				");
    sql.appendSql("  	 	AND NUSOLICIT = :NUSOLICIT			");
    sql.appendSql("			AND DTINIAQUI = :DTINIAQUI			");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    sql.setNamedParameter("NUSOLICIT", nuSolicit);
    sql.setNamedParameter("DTINIAQUI", dtIniAqui);
    
    rsPK = sql.executeQuery();
    // The key covers all four primary-key columns, so at most one row is expected and only the
    // first is read.
    if (rsPK.next())
    {
      infoSolicitacao.codEmp = rsPK.getBigDecimal("CODEMP");
      infoSolicitacao.codFunc = rsPK.getBigDecimal("CODFUNC");
      infoSolicitacao.nuSolicit = rsPK.getBigDecimal("NUSOLICIT");
      infoSolicitacao.dhSolicit = rsPK.getTimestamp("DHSOLICIT");
      infoSolicitacao.status = rsPK.getString("STATUS");
      infoSolicitacao.prevInicio = rsPK.getTimestamp("PREVINICIO");
      infoSolicitacao.diasSolicitados = rsPK.getBigDecimal("DIASSOLICITADOS");
      infoSolicitacao.adiantaDecTerc = rsPK.getString("ADIANTADECTERC");
      infoSolicitacao.abonoPecuniario = rsPK.getString("ABONOPECUNIARIO");
      infoSolicitacao.observacao = rsPK.getString("OBSERVACAO");
      infoSolicitacao.dtIniAqui = rsPK.getTimestamp("DTINIAQUI");
      infoSolicitacao.seqFer = rsPK.getBigDecimal("SEQFER");
    }
    NativeSql.releaseResources(sql);
    rsPK.close();
    
    return infoSolicitacao;
  }
  
  
  /**
   * Rewrites every column of an existing request by primary key. The key columns are set to their
   * current values, so this cannot move a request to another key. STATUS goes back to P, DHSOLICIT
   * becomes now, and OBSERVACAO gets a fixed text.
   */
  public void update(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)throws Exception
  {
    // intValue truncates, so 4.9 requested days counts as 4 and is rejected. Exactly 5 passes.
    if (solicitacao.getDiasSolicitados().intValue() >= 5)
    {
      JapeWrapper solicitacaoDAO = JapeFactory.dao("SolicitacaoFerias");
      ((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)solicitacaoDAO.prepareToUpdateByPK(new Object[] { solicitacao
        .getCodEmp(), solicitacao
        .getCodFunc(), solicitacao
        .getNuSolicit(), solicitacao.getDtIniAqui() }).set("CODEMP", solicitacao
        .getCodEmp())).set("CODFUNC", solicitacao
        .getCodFunc())).set("NUSOLICIT", solicitacao
        .getNuSolicit())).set("DHSOLICIT", new Timestamp(System.currentTimeMillis()))).set("STATUS", "P")).set("PREVINICIO", solicitacao
        .getPrevInicio())).set("DIASSOLICITADOS", solicitacao
        .getDiasSolicitados())).set("ADIANTADECTERC", solicitacao
        .getAdiantaDecTerc())).set("ABONOPECUNIARIO", solicitacao
        .getAbonoPecuniario())).set("DTINIAQUI", solicitacao
        
        .getDtIniAqui())).set("OBSERVACAO", "Solicitação modificada pelo USUÁRIO.")).set("SEQFER", solicitacao
        .getSeqFer())).update();
    }
    else
    {
      throw SKError.registry(TSLevel.ERROR, "CORE_E00855", new IllegalStateException("Não é permitido solicitar menos que 5 dias de férias."));
    }
  }
  
  /**
   * Validates an edit to an existing request against the split rules, then persists it through
   * update. The balance from getSaldoDiasDisponivel already includes this request's old day count,
   * because it sums all non-N requests. The old count is therefore added back before the new one
   * is subtracted.
   */
  public void atualizarSolicitacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao, BigDecimal diasSolicitadosAnteriormente)throws Exception
  {
    int saldoAnterior = getSaldoDiasDisponivel(solicitacao);
    // Example: balance 10, old request 10, new request 15 gives 10 + 10 - 15 = 5, which is
    // allowed. A new request of 17 would give 3 and fail below.
    int saldoPosterior = saldoAnterior + diasSolicitadosAnteriormente.intValue() - solicitacao.getDiasSolicitados().intValue();
    // The remainder must be either exactly zero or at least 5. A negative value raises the
    // insufficient-balance error, and a value from 1 to 4 raises the split-rule error.
    if ((saldoPosterior != 0) && (saldoPosterior < 5))
    {
      if (saldoPosterior < 0) {
        throw SKError.registry(TSLevel.ERROR, "CORE_E00856", new IllegalStateException("Saldo de férias insuficiente."));
      }
      throw SKError.registry(TSLevel.ERROR, "CORE_E05602", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
    }
    // Counts non-N requests in the first unused period, the edited one included. It also tracks
    // the largest day count among the other non-N requests.
    ArrayList<SolicitacaoFeriasHelper.InfoSolicitacao> solicitacoes = buscarSolicitacoesPorFuncionario(solicitacao.getCodEmp(), solicitacao.getCodFunc());
    
    int maxDiasSolicitados = 0;
    int pendencias = 0;
    for (SolicitacaoFeriasHelper.InfoSolicitacao sol : solicitacoes) {
      if (!sol.getStatus().equals("N"))
      {
        pendencias++;
        if ((!sol.getNuSolicit().equals(solicitacao.getNuSolicit())) && 
          (sol.getDiasSolicitados().intValue() > maxDiasSolicitados)) {
          maxDiasSolicitados = sol.getDiasSolicitados().intValue();
        }
      }
    }
    // The count selects the rule. Zero means the edited request was not found among the non-N
    // requests. One allows any valid update. Two requires a 14-day portion somewhere. Three
    // requires the balance to be used up. More than three is refused.
    switch (pendencias)
    {
    case 0: 
      throw SKError.registry(TSLevel.ERROR, "CORE_E05603", new IllegalStateException("Erro ao atualizar."));
    case 1: 
      update(solicitacao);
      break;
    case 2: 
      // If the other request already has 14 or more days, the remainder rule from the start of the
      // method applies. That rule has already passed at this point.
      if (maxDiasSolicitados >= 14)
      {
        if ((saldoPosterior != 0) && (saldoPosterior < 5)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E05602", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
        }
        update(solicitacao);
      }
      else
      {
        // Otherwise the 14-day portion must be either this request or what is left. Example: other
        // 10, new 6, remainder 14 is accepted. Other 10, new 10, remainder 10 is refused.
        if (solicitacao.getDiasSolicitados().intValue() >= 14)
        {
          if ((saldoPosterior != 0) && (saldoPosterior < 5)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E05602", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
          }
          update(solicitacao);
        }
        else if (saldoPosterior >= 14)
        {
          update(solicitacao);
        }
        else
        {
          throw SKError.registry(TSLevel.ERROR, "CORE_E05602", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
        }
      }
      break;
    case 3: 
      // With three requests the edit must leave exactly zero days. The message echoes the previous
      // day count of this request.
      if (saldoPosterior == 0) {
        update(solicitacao);
      } else {
        throw SKError.registry(TSLevel.ERROR, "CORE_E05604", new IllegalStateException("Só é possível solicitar " + diasSolicitadosAnteriormente + " dias."));
      }
      break;
    default: 
      throw SKError.registry(TSLevel.ERROR, "CORE_E05605", new IllegalStateException("Erro: existem mais solicitações que o permitido. Contate o suporte."));
    }
  }
  
  /**
   * Checks a proposed range against the period window and the current date, and throws when either
   * check fails. It then returns false when the range overlaps another non-N request of the same
   * period. With no requests in the first unused period it returns true without any checks.
   */
  public boolean validarPeriodoSolicitado(BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp prevInicio, BigDecimal diasSolicitados)throws Exception
  {
    ArrayList<SolicitacaoFeriasHelper.InfoSolicitacao> solicitacoes = buscarSolicitacoesPorFuncionario(codEmp, codFunc);
    if (solicitacoes.size() > 0)
    {
      GregorianCalendar cal = new GregorianCalendar();
      
      // The first request's DTINIAQUI stands for the whole period, since
      // buscarSolicitacoesPorFuncionario returns a single period.
      cal.setTime(solicitacoes.get(0).getDtIniAqui());
      cal.add(1, 1);
      // Field 1 is Calendar.YEAR and field 5 is Calendar.DAY_OF_MONTH. For a period starting on
      // day D, the earliest start bound is D plus one year minus one day, and the end limit is one
      // more year after that.
      cal.add(5, -1);
      
      Timestamp comeco = new Timestamp(cal.getTimeInMillis());
      
      cal.add(1, 1);
      Timestamp limite = new Timestamp(cal.getTimeInMillis());
      
      // The proposed end is prevInicio plus the requested days. A 10-day request starting on day S
      // ends on day S+10, which is the same rule used for the existing requests below.
      cal.setTime(prevInicio);
      cal.add(5, diasSolicitados.intValue());
      
      Timestamp prevFim = new Timestamp(cal.getTimeInMillis());
      
      // The start must be later than now plus 2 as computed by TimeUtils.add with field code 5.
      // The comparison is strict.
      Timestamp inicio3Dias = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), 2, 5));
      
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      // The three conditions are tested together and then one by one, so only the first failure
      // found is reported. The order is end limit, then advance notice, then earliest start.
      if ((prevFim.after(limite)) || (!prevInicio.after(inicio3Dias)) || (!prevInicio.after(comeco)))
      {
        if (prevFim.after(limite)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E00857", new IllegalStateException("Data final da solicitação excede o limite para o período: " + sdf.format(limite)));
        }
        if (!prevInicio.after(inicio3Dias)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E00858", new IllegalStateException("Não é possível solicitar início das férias com menos de três dias de antecedência."));
        }
        if (!prevInicio.after(comeco)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E05554", new IllegalStateException("Data de início deve ser após o dia " + sdf.format(comeco)));
        }
      }
      else
      {
        // The request being edited is skipped by its nuSolicit, and rejected (N) requests are
        // ignored. A new request should pass a number not already used in the period.
        for (SolicitacaoFeriasHelper.InfoSolicitacao sol : solicitacoes) {
          if ((!nuSolicit.equals(sol.getNuSolicit())) && 
            (!sol.status.equals("N")))
          {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(sol.getPrevInicio());
            calendar.add(5, sol.getDiasSolicitados().intValue());
            Timestamp solDataFim = new Timestamp(calendar.getTimeInMillis());
            // Flags the new end falling strictly inside another request's range. Strict
            // comparisons mean a range that only touches another at an endpoint is accepted.
            if ((prevFim.before(solDataFim)) && (prevFim.after(sol.getPrevInicio()))) {
              return false;
            }
            // Flags the new start falling strictly inside another request's range.
            if ((prevInicio.before(solDataFim)) && (prevInicio.after(sol.getPrevInicio()))) {
              return false;
            }
            // Flags the new range strictly enclosing another request on both sides.
            if ((prevInicio.before(sol.getPrevInicio())) && (prevFim.after(solDataFim))) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }
  
  /**
   * Computes the balance the same way as getSaldoDiasDisponivel: 30 minus the absence discount,
   * minus the TFPFER days, minus the non-N request days. It does not apply the 10-day deduction
   * for abonoPecuniario.
   */
  public int getSaldoDisponivel(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)throws Exception
  {
    int saldoDiasFerias = 30;
    
    int faltPer = 0;
    
    faltPer = getFaltasPeriodo(solicitacao);
    
    saldoDiasFerias -= solicitacao.getDescontoPorFalta(faltPer);
    
    saldoDiasFerias -= getDiasSolicitadosTFPFER(solicitacao);
    
    saldoDiasFerias -= getDiasSolicitadosTFPSFE(solicitacao);
    
    return saldoDiasFerias;
  }
  
  /**
   * Prepares default form values for a new request in the first unused period. It returns the
   * InfoSolicitacao map plus derived balances and dates, all formatted as text.
   */
  public Map<String, String> gerarDadosIniciais(BigDecimal codEmp, BigDecimal codFunc) throws Exception{
    Map<String, String> solicitacaoInicial = new HashMap<>();
    
    SolicitacaoFeriasHelper.InfoSolicitacao solicitacao = new SolicitacaoFeriasHelper.InfoSolicitacao();
    
    Timestamp dtIniAqui = getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc);
    
    BigDecimal nuSolicit = getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
    nuSolicit.add(BigDecimal.ONE);
    
    GregorianCalendar cal = new GregorianCalendar();
    
    // The default start is period start plus one year plus 40 days. If that is already in the
    // past, it becomes today plus 40 days instead.
    cal.setTime(dtIniAqui);
    cal.add(1, 1);
    cal.add(5, 40);
    
    Timestamp prevInicio = new Timestamp(cal.getTimeInMillis());
    
    cal.setTime(TimeUtils.getNow());
    cal.add(5, 40);
    
    Timestamp prevInicioAux = new Timestamp(cal.getTimeInMillis());
    
    prevInicio = prevInicio.before(TimeUtils.getNow()) ? prevInicioAux : prevInicio;
    
    solicitacao.setCodEmp(codEmp);
    solicitacao.setCodFunc(codFunc);
    solicitacao.setNuSolicit(nuSolicit);
    solicitacao.setDhSolicit(new Timestamp(System.currentTimeMillis()));
    // Every field that gerarMap formats or compares (dhSolicit, prevInicio, dtIniAqui,
    // abonoPecuniario, adiantaDecTerc) is set before the map is built.
    solicitacao.setDtIniAqui(dtIniAqui);
    solicitacao.setStatus("P");
    solicitacao.setPrevInicio(prevInicio);
    solicitacao.setAbonoPecuniario("N");
    solicitacao.setAdiantaDecTerc("N");
    solicitacao.setObservacao("");
    solicitacao.setSeqFer(BigDecimal.ZERO);
    
    // With abonoPecuniario set to N, no 10-day deduction applies, so the default day count is the
    // full remaining balance.
    int saldo = getSaldoDiasDisponivel(solicitacao);
    solicitacao.setDiasSolicitados(new BigDecimal(saldo));
    int faltaPer = getFaltasPeriodo(solicitacao);
    
    
    // numDiasFer repeats the balance steps without the abono term. Because abonoPecuniario is N
    // here, it ends up equal to saldo.
    int numDiasFer = 30;
    
    int faltPer = 0;
    
    faltPer = getFaltasPeriodo(solicitacao);
    numDiasFer -= solicitacao.getDescontoPorFalta(faltPer);
    numDiasFer -= getDiasSolicitadosTFPFER(solicitacao);
    numDiasFer -= getDiasSolicitadosTFPSFE(solicitacao);
   
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    
    cal = new GregorianCalendar();
    // dtFinAqui is period start plus one year, and dtLimiteFer is plus two years. dtFinAquiDiaUtil
    // is the day after dtFinAqui and is not adjusted for holidays.
    cal.setTime(solicitacao.getDtIniAqui());
    cal.add(1, 1);
    Date dtFin = cal.getTime();
    
    cal.add(1, 1);
    Date dtLimite = cal.getTime();
    
    String strDtFinAqui = sdf.format(dtFin);
    String strDtLimiteFerias = sdf.format(dtLimite);
    
    cal.setTime(solicitacao.getDtIniAqui());
    cal.add(5, 1);
    // The latest allowed start is period start plus two years minus the remaining days, adjusted
    // through FeriadoUtil with the company's city from TSIEMP.
    Date dtLimiteInicio = solicitacao.getLimiteInicioFerias(true , numDiasFer, getCodCid(solicitacao));
    
    cal.setTime(dtFin);
    cal.add(5, 1);
    Date dtFinAquiDiaUtil = cal.getTime();
    
    
    solicitacaoInicial = solicitacao.gerarMap();
    solicitacaoInicial.put("diasDescansados", String.valueOf(getDiasDescansados(solicitacao)));
    solicitacaoInicial.put("numDiasDescFalta", String.valueOf(solicitacao.getDescontoPorFalta(faltaPer)));
    solicitacaoInicial.put("numDiasFer", String.valueOf(numDiasFer));
    solicitacaoInicial.put("numFaltaPer", String.valueOf(faltaPer));
    // Both keys, numFaltaPer and numfaltPer, carry the same absence count.
    solicitacaoInicial.put("numfaltPer", String.valueOf(faltaPer));
    solicitacaoInicial.put("dtFinAqui", strDtFinAqui);
    solicitacaoInicial.put("dtLimiteFer", strDtLimiteFerias);
    solicitacaoInicial.put("dtMaxInicioFer", sdf.format(dtLimiteInicio));
    solicitacaoInicial.put("dtFinAquiDiaUtil", sdf.format(dtFinAquiDiaUtil));
    
    
    DynamicVO empVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaPessoal", new Object[] { codEmp });
      
    // Copies PERMABONOPEC from the EmpresaPessoal entity and defaults to N when the value is null
    // or empty.
    if (StringUtils.isEmpty(empVO.asString("PERMABONOPEC"))) {
      solicitacaoInicial.put("permiteAbonoPec", "N");
    } else {
      solicitacaoInicial.put("permiteAbonoPec", empVO.asString("PERMABONOPEC"));
    }
    return solicitacaoInicial;
  }
  
  /**
   * Counts non-N requests in the first unused period. COUNT always returns one row, and the result
   * is zero when the period is null.
   */
  public int getPendencias(BigDecimal codEmp, BigDecimal codFunc)
    throws Exception
  {
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsPendencia = null;
    
    int pendencias = 0;
    
    sql.appendSql("SELECT						");
    sql.appendSql("		COUNT(1) AS PENDENCIAS	");
    sql.appendSql("FROM							");
    sql.appendSql("		TFPSFE					");
    sql.appendSql("WHERE 						");
    sql.appendSql("		CODEMP = :CODEMP		");
    sql.appendSql("		AND CODFUNC = :CODFUNC	");
    sql.appendSql("		AND DTINIAQUI = :DTINIAQUI	");
    sql.appendSql("		AND STATUS <> 'N'		");
    
    sql.setNamedParameter("CODEMP", codEmp);
    sql.setNamedParameter("CODFUNC", codFunc);
    sql.setNamedParameter("DTINIAQUI", getPrimeiroPeriodoAquiNaoGozado(codEmp, codFunc));
    
    rsPendencia = sql.executeQuery();
    if (rsPendencia.next()) {
      pendencias = rsPendencia.getInt("PENDENCIAS");
    }
    NativeSql.releaseResources(sql);
    rsPendencia.close();
    return pendencias;
  }
  
  /**
   * Returns the largest day count among non-N requests in the request's own acquisition period.
   * The CASE turns an empty set into 0.
   */
  public int getMaxDiasSolicitados(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int max = 0;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsMaxDias = null;
    
    sql.appendSql("SELECT (CASE							");
    sql.appendSql("		WHEN MAX(DIASSOLICITADOS) IS NULL THEN 0	");
    sql.appendSql("		ELSE MAX(DIASSOLICITADOS)					");
    sql.appendSql("		END) AS MAXIMO								");
    sql.appendSql("FROM													");
    sql.appendSql("		TFPSFE											");
    sql.appendSql("WHERE 												");
    sql.appendSql("		CODEMP = :CODEMP								");
    sql.appendSql("		AND CODFUNC = :CODFUNC							");
    sql.appendSql("		AND DTINIAQUI = :DTINIAQUI						");
    sql.appendSql("		AND STATUS <> 'N'								");
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
    sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
    
    rsMaxDias = sql.executeQuery();
    if (rsMaxDias.next()) {
      max = rsMaxDias.getInt("MAXIMO");
    }
    NativeSql.releaseResources(sql);
    rsMaxDias.close();
    return max;
  }
  
  /**
   * Builds a new pending request and applies the split rules based on how many non-N requests
   * exist. It then persists through salvarSolicitacao, which also enforces the 5-day minimum and
   * the balance limit. The count comes from the first unused period, while the balance uses the
   * dtIniAqui argument.
   */
  public void criarSolicitacao(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, Timestamp prevInicio, BigDecimal diasSolicitados, String adiantaDecTerc, String abonoPecuniario)
    throws Exception
  {
    // This number is stored on the object, but salvarSolicitacao computes the next NUSOLICIT again
    // when it inserts.
    BigDecimal max = getMaxNuSolicit(codEmp, codFunc, dtIniAqui);
    
    max = max.add(BigDecimal.ONE);
    
    SolicitacaoFeriasHelper.InfoSolicitacao solicitacao = new SolicitacaoFeriasHelper.InfoSolicitacao();
    solicitacao.setCodEmp(codEmp);
    solicitacao.setCodFunc(codFunc);
    solicitacao.setDtIniAqui(dtIniAqui);
    solicitacao.setNuSolicit(max);
    solicitacao.setDhSolicit(TimeUtils.getNow());
    solicitacao.setStatus("P");
    solicitacao.setPrevInicio(prevInicio);
    solicitacao.setDiasSolicitados(diasSolicitados);
    solicitacao.setAdiantaDecTerc(adiantaDecTerc);
    solicitacao.setAbonoPecuniario(abonoPecuniario);
    solicitacao.setObservacao("Solicitação criada pelo USUÁRIO.");
    solicitacao.setSeqFer(BigDecimal.ZERO);
    
    int saldoAnterior = 0;
    
    int pendencias = getPendencias(codEmp, codFunc);
    switch (pendencias)
    {
    case 0: 
      salvarSolicitacao(solicitacao);
      break;
    case 1: 
      // The balance includes the 10-day deduction when this request asks for abonoPecuniario S.
      saldoAnterior = getSaldoDiasDisponivel(solicitacao);
      
      int maxDiasSolicitados = getMaxDiasSolicitados(solicitacao);
      // Remainder after the new request. Example: balance 20 and 15 requested leaves 5.
      int saldoAposSolicitacao = saldoAnterior - diasSolicitados.intValue();
      // If the existing request has 14 or more days, the remainder must be 0 or at least 5.
      // Otherwise the request is accepted when the remainder is at least 14, or when the new
      // request has 14 or more days and leaves exactly 0 or 5. Example: existing 10, balance 20.
      // Asking 15 leaves 5 and is accepted. Asking 14 leaves 6 and is refused.
      if (maxDiasSolicitados >= 14)
      {
        if ((saldoAposSolicitacao != 0) && (saldoAposSolicitacao < 5)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E05606", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
        }
        salvarSolicitacao(solicitacao);
      }
      else if ((saldoAposSolicitacao >= 14) || ((diasSolicitados.intValue() >= 14) && 
        ((saldoAposSolicitacao == 0) || (saldoAposSolicitacao == 5))))
      {
        salvarSolicitacao(solicitacao);
      }
      else
      {
        throw SKError.registry(TSLevel.ERROR, "CORE_E05606", new IllegalStateException("Período solicitado não obece a regra de férias parceladas."));
      }
      break;
    case 2: 
      saldoAnterior = getSaldoDiasDisponivel(solicitacao);
      // With two requests already present, the third must take exactly the remaining balance.
      if (diasSolicitados.intValue() == saldoAnterior)
      {
        salvarSolicitacao(solicitacao);
      }
      else
      {
        // The message names the exact day count while a positive balance exists. When the balance
        // is zero or negative, the insufficient-balance error is raised instead.
        if (saldoAnterior > 0) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E00859", new IllegalStateException("Devem ser solicitados " + saldoAnterior + " dias."));
        }
        throw SKError.registry(TSLevel.ERROR, "CORE_E05607", new IllegalStateException("Saldo insuficiente para novo agendamento."));
      }
      break;
    // Three or more non-N requests block any further request in the period.
    default: 
      throw SKError.registry(TSLevel.ERROR, "CORE_E05608", new IllegalStateException("Não é possível parcelar as férias mais de 3 vezes."));
    }
  }
  
  /**
   * Inserts a request as a new SolicitacaoFerias row after two checks: at least 5 days, and no
   * more than the balance. The balance is read before the insert, so it does not count this new
   * row.
   */
  public void salvarSolicitacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int saldo = getSaldoDiasDisponivel(solicitacao);
    // The minimum check runs first. Example: asking 4 days fails with the minimum-days error even
    // if the balance is 30. With balance 12, asking 12 passes and asking 13 fails.
    if (solicitacao.getDiasSolicitados().intValue() >= 5)
    {
      if (solicitacao.getDiasSolicitados().intValue() <= saldo)
      {
        // The request number is always recomputed here as the current maximum plus one. Any
        // NUSOLICIT already set on the argument is ignored.
        BigDecimal max = getMaxNuSolicit(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui());
        
        max = max.add(BigDecimal.ONE);
        
        DynamicVO newSoliFerias = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("SolicitacaoFerias");
        newSoliFerias.setProperty("CODEMP", solicitacao.getCodEmp());
        newSoliFerias.setProperty("CODFUNC", solicitacao.getCodFunc());
        newSoliFerias.setProperty("NUSOLICIT", max);
        newSoliFerias.setProperty("DTINIAQUI", solicitacao.getDtIniAqui());
        newSoliFerias.setProperty("DHSOLICIT", solicitacao.getDhSolicit());
        newSoliFerias.setProperty("STATUS", "P");
        newSoliFerias.setProperty("PREVINICIO", solicitacao.getPrevInicio());
        newSoliFerias.setProperty("DIASSOLICITADOS", solicitacao.getDiasSolicitados());
        newSoliFerias.setProperty("ADIANTADECTERC", solicitacao.getAdiantaDecTerc());
        newSoliFerias.setProperty("ABONOPECUNIARIO", solicitacao.getAbonoPecuniario());
        newSoliFerias.setProperty("OBSERVACAO", "Solicitação criada pelo USUÁRIO.");
        // SEQFER 0 marks the request as not yet linked to a TFPFER row. aprovarSolicitacao checks
        // for a value of 0 or less to decide whether to create or link one.
        newSoliFerias.setProperty("SEQFER", BigDecimal.ZERO);
        
        this.entityFacade.createEntity("SolicitacaoFerias", (EntityVO)newSoliFerias);
      }
      else
      {
        throw SKError.registry(TSLevel.ERROR, "CORE_E00861", new IllegalStateException("Saldo insuficiente no período atual."));
      }
    }
    else {
      throw SKError.registry(TSLevel.ERROR, "CORE_E00860", new IllegalStateException("Não é possível solicitar menos que 5 dias de férias."));
    }
  }
  
  
  /**
   * Returns the lowest TFPFER SEQUENCIA in the period that no non-N request references through
   * SEQFER, or 0 when every row is taken or none exist.
   */
  private BigDecimal getRegistroParaAtualizarNaTFPFER(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui)
    throws Exception
  {
    NativeSql sqlReg = new NativeSql(this.jdbc);
    ResultSet rsReg = null;
    BigDecimal sequencia = BigDecimal.ZERO;
    
    sqlReg.appendSql("SELECT (CASE								");
    sqlReg.appendSql("		WHEN MIN(SEQUENCIA) IS NULL THEN 0	");
    sqlReg.appendSql("		ELSE MIN(SEQUENCIA)					");
    sqlReg.appendSql("		END) AS MIN							");
    sqlReg.appendSql("FROM										");
    sqlReg.appendSql("		TFPFER								");
    sqlReg.appendSql("WHERE										");
    sqlReg.appendSql("		CODEMP = :CODEMP					");
    sqlReg.appendSql("		AND CODFUNC = :CODFUNC				");
    sqlReg.appendSql("		AND DTINIAQUI = :DTINIAQUI			");
    // Requests with status N do not hold a sequence, so a row linked only to rejected requests
    // counts as free.
    sqlReg.appendSql("		AND SEQUENCIA NOT IN (				");
    sqlReg.appendSql("			SELECT SEQFER FROM TFPSFE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC	AND DTINIAQUI = :DTINIAQUI AND STATUS <> 'N')");
    

    sqlReg.setNamedParameter("CODEMP", codEmp);
    sqlReg.setNamedParameter("CODFUNC", codFunc);
    sqlReg.setNamedParameter("DTINIAQUI", dtIniAqui);
    
    rsReg = sqlReg.executeQuery();
    if (rsReg.next())
    {
      sequencia = rsReg.getBigDecimal("MIN");
    }
    return sequencia;
  }
  
  //valida se ja existe uma solicitacao aprovada e ainda nao gozada
  
  public boolean validaAprovacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)throws Exception{
	  // Returns false when the period already has a TFPFER row with APROVADO S and no DTSAIDA.
	  // Otherwise it returns true.
	  boolean validacao = true;
	  NativeSql sql = new NativeSql(this.jdbc);
	  ResultSet rs = null;
	  // Rows with APROVADO null are already excluded by the SQL, because a comparison with NULL is
	  // not true. The Java check then keeps only S among the remaining values.
	  sql.appendSql("SELECT APROVADO, DTSAIDA FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND APROVADO <> 'N' AND DTSAIDA IS NULL");
	  
	  sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
	  sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
	  sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
	  
	  rs = sql.executeQuery();
	  while (rs.next()) {
        String aprovado = rs.getString("APROVADO") == null ? "" : rs.getString("APROVADO");
        Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
        if (aprovado.equals("S") && dtSaida == null) { 
        	return false;
        }
	}
	NativeSql.releaseResources(sql);
	rs.close();
	  
	  
  return validacao;
  }
  
  /**
   * Approves a request, but only when validaAprovacao finds no approved, unused schedule row. It
   * sets status A and the new observation first. Then it connects the request to a
   * ProgramacaoFerias row, creating one or updating an existing one.
   */
  public void aprovarSolicitacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
	if(validaAprovacao(solicitacao)){
		JapeWrapper solicitacaoDAO = JapeFactory.dao("SolicitacaoFerias");
		((FluidUpdateVO)((FluidUpdateVO)solicitacaoDAO.prepareToUpdateByPK(new Object[] { solicitacao.getCodEmp(), solicitacao
		.getCodFunc(), solicitacao.getNuSolicit(), solicitacao.getDtIniAqui() })
		.set("STATUS", "A")).set("OBSERVACAO", solicitacao.getObservacao())).update();
		
		
		// Looks for a TFPFER sequence in this period not held by another non-N request. The
		// branches below depend on this value and on the request's own SEQFER.
		BigDecimal seqFer = getRegistroParaAtualizarNaTFPFER(solicitacao.getCodEmp(), solicitacao.getCodFunc(), solicitacao.getDtIniAqui());
		// New schedule row path: the request carries no link (SEQFER 0 or less) and no free
		// sequence exists.
		if ((solicitacao.getSeqFer().intValue() <= 0) && (seqFer.equals(BigDecimal.ZERO)))
		{
		  NativeSql sql = new NativeSql(this.jdbc);
		  ResultSet rsAprovar = null;
		  
		  BigDecimal sequencia = BigDecimal.ONE;
		  
		  sql.appendSql("SELECT	");
		  sql.appendSql("		MAX(SEQUENCIA) AS MAX		");
		  sql.appendSql("FROM								");
		  sql.appendSql("		TFPFER						");
		  sql.appendSql("WHERE								");
		  sql.appendSql("		CODEMP = :CODEMP			");
		  sql.appendSql("		AND CODFUNC = :CODFUNC		");
		  sql.appendSql("		AND DTINIAQUI = :DTINIAQUI	");
		  
		  sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
		  sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
		  sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
		  
		  rsAprovar = sql.executeQuery();
		  if (rsAprovar.next())
		  {
		    // The new sequence is MAX + 1, or 1 when the period has no TFPFER rows. Example:
		    // sequences 1 and 2 exist, so the new one is 3.
		    sequencia = rsAprovar.getBigDecimal("MAX");
		    sequencia = sequencia == null ? BigDecimal.ONE : sequencia.add(BigDecimal.ONE);
		  }
		  GregorianCalendar cal = new GregorianCalendar();
		  
		  // DTFINAQUI is period start plus one year (field 1 is Calendar.YEAR).
		  cal.setTime(solicitacao.getDtIniAqui());
		  cal.add(1, 1);
		  
		  Timestamp dtFin = new Timestamp(cal.getTimeInMillis());
		  
		  // ABONOPEC is 10 when abonoPecuniario is S and 0 otherwise. The same rule is repeated in
		  // the two update branches below.
		  BigDecimal abono = null;
		  if (solicitacao.getAbonoPecuniario().equals("S")) {
		    abono = new BigDecimal(10);
		  } else {
		    abono = BigDecimal.ZERO;
		  }
		  DynamicVO newFerias = (DynamicVO)this.entityFacade.getDefaultValueObjectInstance("ProgramacaoFerias");
		  newFerias.setProperty("CODEMP", solicitacao.getCodEmp());
		  newFerias.setProperty("CODFUNC", solicitacao.getCodFunc());
		  newFerias.setProperty("DTINIAQUI", solicitacao.getDtIniAqui());
		  newFerias.setProperty("SEQUENCIA", sequencia);
		  newFerias.setProperty("DTFINAQUI", dtFin);
		  newFerias.setProperty("DTPREVISTA", solicitacao.getPrevInicio());
		  newFerias.setProperty("ABONOPEC", abono);
		  // NUMDIASFER is taken from getSaldoTFPFER, computed at the moment of approval.
		  newFerias.setProperty("NUMDIASFER", new BigDecimal(getSaldoTFPFER(solicitacao)));
		  newFerias.setProperty("ADIANTA13SAL", solicitacao.getAdiantaDecTerc());
		  newFerias.setProperty("DTALTER", TimeUtils.getNow());
		  newFerias.setProperty("DIGITADO", "S");
		  newFerias.setProperty("APROVADO", "S");
		  newFerias.setProperty("QTDDIASSOLFERIAS", solicitacao.getDiasSolicitados());
		  
		  this.entityFacade.createEntity("ProgramacaoFerias", (EntityVO)newFerias);
		  
		  ((FluidUpdateVO)solicitacaoDAO.prepareToUpdateByPK(new Object[] { solicitacao.getCodEmp(), solicitacao
		    .getCodFunc(), solicitacao.getNuSolicit(), solicitacao.getDtIniAqui() }).set("SEQFER", sequencia)).update();
		  // The query statement is released only after the new entity and the SEQFER link are
		  // written.
		  NativeSql.releaseResources(sql);
		  rsAprovar.close();
		}
		else
		{
		  // ProgramacaoFerias is keyed by codEmp, codFunc, dtIniAqui and sequence. That order
		  // differs from the SolicitacaoFerias key.
		  JapeWrapper progFeriasDAO = JapeFactory.dao("ProgramacaoFerias");
		  // When a free sequence exists, the request is first linked to it. That TFPFER row then
		  // receives the request's date, abono, advance flag and day counts.
		  if (!seqFer.equals(BigDecimal.ZERO))
		  {
		    ((FluidUpdateVO)solicitacaoDAO.prepareToUpdateByPK(new Object[] { solicitacao.getCodEmp(), solicitacao
		      .getCodFunc(), solicitacao.getNuSolicit(), solicitacao.getDtIniAqui() }).set("SEQFER", seqFer)).update();
		    BigDecimal abono = null;
		    if (solicitacao.getAbonoPecuniario().equals("S")) {
		      abono = new BigDecimal(10);
		    } else {
		      abono = BigDecimal.ZERO;
		    }
		    ((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)progFeriasDAO.prepareToUpdateByPK(new Object[] { solicitacao
		      .getCodEmp(), solicitacao
		      .getCodFunc(), solicitacao.getDtIniAqui(), seqFer })
		      .set("DTPREVISTA", solicitacao.getPrevInicio())).set("ABONOPEC", abono))
		      .set("ADIANTA13SAL", solicitacao.getAdiantaDecTerc())).set("DIGITADO", "S"))
		      .set("QTDDIASSOLFERIAS", solicitacao.getDiasSolicitados())).set("APROVADO", "S"))
		      .set("DTALTER", TimeUtils.getNow()))
		      .set("NUMDIASFER", new BigDecimal(getSaldoTFPFER(solicitacao)))).update();
		  }
		  else
		  {
		    // Otherwise the request already carries a positive SEQFER, and the TFPFER row it
		    // points to is updated in place.
		    BigDecimal abono = null;
		    if (solicitacao.getAbonoPecuniario().equals("S")) {
		      abono = new BigDecimal(10);
		    } else {
		      abono = BigDecimal.ZERO;
		    }
		    ((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)progFeriasDAO.prepareToUpdateByPK(new Object[] { solicitacao
		      .getCodEmp(), solicitacao
		      .getCodFunc(), solicitacao.getDtIniAqui(), solicitacao.getSeqFer() })
		      .set("DTPREVISTA", solicitacao.getPrevInicio())).set("ABONOPEC", abono))
		      .set("ADIANTA13SAL", solicitacao.getAdiantaDecTerc())).set("DIGITADO", "S"))
		      .set("QTDDIASSOLFERIAS", solicitacao.getDiasSolicitados())).set("APROVADO", "S"))
		      .set("DTALTER", TimeUtils.getNow()))
		      .set("NUMDIASFER", new BigDecimal(getSaldoTFPFER(solicitacao)))).update();
		  }
		}
	
	}else throw SKError.registry(TSLevel.ERROR, "CORE_E05609", new IllegalStateException("Não é permitido existir mais de uma solicitação aprovada e ainda não gozada"));
   	
  }
  
  
  /**
   * Sets the request to status N, stores the observation and clears SEQFER to 0. N requests are
   * left out of the pending count and of getDiasSolicitadosTFPSFE, so their days go back into the
   * balance.
   */
  public void reprovarSolicitacao(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)throws Exception
  {
    JapeWrapper solicitacaoDAO = JapeFactory.dao("SolicitacaoFerias");
    ((FluidUpdateVO)((FluidUpdateVO)((FluidUpdateVO)solicitacaoDAO.prepareToUpdateByPK(new Object[] { solicitacao
      .getCodEmp(), solicitacao
      .getCodFunc(), solicitacao
      .getNuSolicit(), solicitacao.getDtIniAqui() })
      .set("STATUS", "N")).set("OBSERVACAO", solicitacao.getObservacao())).set("SEQFER", BigDecimal.ZERO)).update();
  }
  
  /**
   * Reads FALTPER only from the period's TFPFER row with SEQUENCIA 1. It returns 0 when that row
   * is missing, and also when FALTPER is NULL, since getInt returns 0 for SQL NULL.
   */
  public int getFaltasPeriodo(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int faltas = 0;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsFaltas = null;
    
    sql.appendSql("SELECT						");
    sql.appendSql("		 FALTPER				");
    sql.appendSql("FROM							");
    sql.appendSql("		TFPFER					");
    sql.appendSql("WHERE 						");
    sql.appendSql("		CODEMP = :CODEMP		");
    sql.appendSql("		AND CODFUNC = :CODFUNC	");
    sql.appendSql("		AND DTINIAQUI = :DTINIAQUI");
    sql.appendSql("		AND SEQUENCIA = 1		");
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
    sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
    
    rsFaltas = sql.executeQuery();
    if (rsFaltas.next()) {
      faltas = rsFaltas.getInt("FALTPER");
    }
    NativeSql.releaseResources(sql);
    rsFaltas.close();
    return faltas;
  }
  
  /**
   * Sums NUMDIASFER over schedule rows that have a DTSAIDA or are marked ATUALFERGOZ S. The CASE
   * makes an empty set give 0.
   */
  public int getDiasDescansados(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int diasDescansados = 0;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsDescanso = null;
    
    sql.appendSql("SELECT (CASE									");
    sql.appendSql("			WHEN SUM(NUMDIASFER) IS NULL THEN 0	");
    sql.appendSql("			ELSE SUM(NUMDIASFER)				");
    sql.appendSql("		END) AS DIASGOZADOS						");
    sql.appendSql(" FROM											");
    sql.appendSql("		TFPFER										");
    sql.appendSql(" WHERE											");
    sql.appendSql(" CODEMP = :CODEMP								");
    sql.appendSql(" AND CODFUNC = :CODFUNC							");
    sql.appendSql(" AND DTINIAQUI = :DTINIAQUI						");
    sql.appendSql(" AND (DTSAIDA IS NOT NULL OR ATUALFERGOZ = 'S')	");
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
    sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
    
    rsDescanso = sql.executeQuery();
    if (rsDescanso.next()) {
      diasDescansados = rsDescanso.getInt("DIASGOZADOS");
    }
    rsDescanso.close();
    NativeSql.releaseResources(sql);
    return diasDescansados;
  }
  
 /**
  * Sums NUMDIASFER plus ABONOPEC over TFPFER rows with a DTSAIDA that no request references
  * through SEQFER. getSaldoDiasDisponivel subtracts the request days separately through
  * getDiasSolicitadosTFPSFE.
  */
 public int getDiasSolicitadosTFPFER(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int diasSolicitados = 0;
    int diasAbonados = 0;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsFER = null;
    
    sql.appendSql("SELECT (CASE									");
    sql.appendSql("			WHEN SUM(FER.NUMDIASFER) IS NULL THEN 0	");
    sql.appendSql("			ELSE SUM(FER.NUMDIASFER)				");
    sql.appendSql("		END) AS DIASSOLICITADOS,					");
    sql.appendSql("		 (CASE										");
    sql.appendSql("			WHEN SUM(FER.ABONOPEC) IS NULL THEN 0	");
    sql.appendSql("			ELSE SUM(FER.ABONOPEC)					");
    sql.appendSql("		END) AS DIASABONO							");
    sql.appendSql("FROM 											");
    sql.appendSql("		TFPFER FER									");
    sql.appendSql("WHERE											");
    sql.appendSql("		FER.CODEMP = :CODEMP					");
    sql.appendSql("		AND FER.CODFUNC = :CODFUNC				");
    sql.appendSql("		AND FER.DTINIAQUI = :DTINIAQUI			");
    sql.appendSql(" 	AND FER.DTSAIDA IS NOT NULL				");
    sql.appendSql("		AND FER.SEQUENCIA NOT IN (				");
    sql.appendSql("			SELECT								");
    sql.appendSql("				SFE.SEQFER						");
    sql.appendSql("			FROM 								");
    sql.appendSql("				TFPSFE SFE 						");
    sql.appendSql("			WHERE								");
    sql.appendSql("				SFE.CODEMP = :CODEMP			");
    sql.appendSql("				AND SFE.CODFUNC = :CODFUNC		");
    sql.appendSql("				AND SFE.DTINIAQUI = :DTINIAQUI	");
    sql.appendSql("				AND SFE.SEQFER IS NOT NULL)		");
    
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
    sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
    
    rsFER = sql.executeQuery();
    if (rsFER.next())
    {
      diasSolicitados = rsFER.getInt("DIASSOLICITADOS");
      diasAbonados = rsFER.getInt("DIASABONO");
    }
    NativeSql.releaseResources(sql);
    rsFER.close();
    
    // Example: one unlinked row with NUMDIASFER 20 and ABONOPEC 10 returns 30.
    return diasSolicitados + diasAbonados;
  }
 
 /**
  * Computes the days left for TFPFER: 30 minus the absence discount, minus the QTDDIASSOLFERIAS of
  * rows that have a DTSAIDA. Linked rows are not excluded here, unlike getDiasSolicitadosTFPFER.
  */
 public int getSaldoTFPFER(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
	    throws Exception
	  {
	 int saldo = 30;
		    
	 NativeSql sql = new NativeSql(this.jdbc);
	 ResultSet rsFER = null;
		    
	 int faltas = getFaltasPeriodo(solicitacao);
	 // Example: 20 absences fall in the 15 to 23 bracket, so 12 days are taken off first.
	 saldo -= solicitacao.getDescontoPorFalta(faltas);
	 
	 sql.appendSql("SELECT (CASE									");
	 sql.appendSql("			WHEN SUM(QTDDIASSOLFERIAS) IS NULL THEN 0	");
	 sql.appendSql("			ELSE SUM(QTDDIASSOLFERIAS)				");
	 sql.appendSql("		END) AS DIASSOLICITADOS						");
	 sql.appendSql("FROM 											");
	 sql.appendSql("		TFPFER										");
	 sql.appendSql("WHERE											");
	 sql.appendSql("		CODEMP = :CODEMP							");
	 sql.appendSql("		AND CODFUNC = :CODFUNC						");
	 sql.appendSql("		AND DTINIAQUI = :DTINIAQUI					");
	 sql.appendSql("		AND DTSAIDA IS NOT NULL						");
	 
	 sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
	 sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
	 sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
	 
	 rsFER = sql.executeQuery();
	 if (rsFER.next()){
		 saldo -= rsFER.getInt("DIASSOLICITADOS");
	 }
	 
	 NativeSql.releaseResources(sql);
	 rsFER.close();
	  
	 return saldo;
 }
	
  /**
   * Sums DIASSOLICITADOS over the period's requests that are not N. This includes the caller's own
   * request when it is already stored.
   */
  public int getDiasSolicitadosTFPSFE(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int diasSolicitados = 0;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsSFE = null;
    
    sql.appendSql("SELECT (CASE									");
    sql.appendSql("			WHEN SUM(DIASSOLICITADOS) IS NULL THEN 0	");
    sql.appendSql("			ELSE SUM(DIASSOLICITADOS)				");
    sql.appendSql("		END) AS DIASSOLICITADOS						");
    sql.appendSql("FROM 											");
    sql.appendSql("		TFPSFE										");
    sql.appendSql("WHERE											");
    sql.appendSql("		CODEMP = :CODEMP							");
    sql.appendSql("		AND CODFUNC = :CODFUNC						");
    sql.appendSql("		AND DTINIAQUI = :DTINIAQUI					");
    sql.appendSql("		AND STATUS <> 'N'							");
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    sql.setNamedParameter("CODFUNC", solicitacao.getCodFunc());
    sql.setNamedParameter("DTINIAQUI", solicitacao.getDtIniAqui());
    
    rsSFE = sql.executeQuery();
    if (rsSFE.next()) {
      diasSolicitados = rsSFE.getInt("DIASSOLICITADOS");
    }
    NativeSql.releaseResources(sql);
    rsSFE.close();
    return diasSolicitados;
  }
  
  /**
   * Example: 8 absences take off 6, TFPFER days are 0, stored requests total 10, and abono S takes
   * off 10. That gives 30 - 6 - 0 - 10 - 10 = 4. The result can go negative, and callers treat
   * values below zero as insufficient.
   */
  public int getSaldoDiasDisponivel(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    int saldo = 30;
    
    int faltPer = getFaltasPeriodo(solicitacao);
    saldo -= solicitacao.getDescontoPorFalta(faltPer);
    
    saldo -= getDiasSolicitadosTFPFER(solicitacao);
    
    saldo -= getDiasSolicitadosTFPSFE(solicitacao);
    
    
    // The 10-day deduction depends on the flag of the InfoSolicitacao passed in, so the same
    // period yields different balances for S and N.
    saldo = solicitacao.getAbonoPecuniario().equals("S") ? saldo - 10 : saldo;
    
    return saldo;
  }

  /**
   * Reads CODCID from TSIEMP for the request's company and returns null when there is no row.
   * gerarDadosIniciais passes it to getLimiteInicioFerias for the working-day adjustment.
   */
  public BigDecimal getCodCid(SolicitacaoFeriasHelper.InfoSolicitacao solicitacao)
    throws Exception
  {
    BigDecimal codCid = null;
    
    NativeSql sql = new NativeSql(this.jdbc);
    ResultSet rsCodCid = null;
    
    sql.appendSql("SELECT			");
    sql.appendSql("		CODCID		");
    sql.appendSql("FROM				");
    sql.appendSql("		TSIEMP		");
    sql.appendSql("WHERE			");
    sql.appendSql("		CODEMP = :CODEMP");
    
    sql.setNamedParameter("CODEMP", solicitacao.getCodEmp());
    
    rsCodCid = sql.executeQuery();
    if (rsCodCid.next()) {
      codCid = rsCodCid.getBigDecimal("CODCID");
    }
    NativeSql.releaseResources(sql);
    rsCodCid.close();
    return codCid;
  }
  
  /**
   * Walks the map depth first. It appends a user's direct entries, then recurses into each of
   * them. No set of visited users is kept, so the walk relies on the G relations having no cycle.
   * A user reachable by two paths is added once per path.
   */
  private ArrayList<BigDecimal> getListaUsuariosLiderados(BigDecimal lider, Map<BigDecimal, List<BigDecimal>> tcsrus, ArrayList<BigDecimal> lista)
  {
    if (tcsrus.get(lider) != null)
    {
      lista.addAll(tcsrus.get(lider));
      for (BigDecimal i : tcsrus.get(lider)) {
        getListaUsuariosLiderados(i, tcsrus, lista);
      }
    }
    return lista;
  }
  
  
  /**
   * Builds a JSON filter of user codes. For a user whose employee record has PERTENCEDP S, filtro
   * is left empty and pertenceDP is true. For anyone else, filtro is a parenthesized list of every
   * user below them in TCSRUS, followed by the user.
   */
  public JsonObject getFiltroLiderados(BigDecimal usuario)
    throws Exception
  {
    JsonObject result = new JsonObject();
    
    StringBuilder lista = new StringBuilder();
    boolean pertenceDP = getFiltroPorEmpresaParaDP(usuario);
    if (!pertenceDP)
    {
      NativeSql sql = new NativeSql(this.jdbc);
      ResultSet rsLiderados = null;
      
      ArrayList<BigDecimal> usuariosLiderados = new ArrayList<>();
      Map<BigDecimal, List<BigDecimal>> tcsrus = new HashMap<>();
      // Loads all of TCSRUS and keeps only TIPO G rows, as a map from CODUSU to its CODUSUREL
      // values.
      String query = "SELECT * FROM TCSRUS ORDER BY CODUSU ASC";
      sql.appendSql(query);
      rsLiderados = sql.executeQuery();
      while (rsLiderados.next()) {
        if (rsLiderados.getString("TIPO").equals("G"))
        {
          BigDecimal lider = rsLiderados.getBigDecimal("CODUSU");
          BigDecimal liderado = rsLiderados.getBigDecimal("CODUSUREL");
          if (tcsrus.get(lider) == null) {
            tcsrus.put(lider, new ArrayList<>());
          }
          tcsrus.get(lider).add(liderado);
        }
      }
      NativeSql.releaseResources(sql);
      rsLiderados.close();
      
      lista.append("(");
      getListaUsuariosLiderados(usuario, tcsrus, usuariosLiderados);
      if (usuariosLiderados.size() > 0)
      {
        // The user is appended only when they lead someone. Example: 7 leads 8 and 8 leads 9,
        // which produces (8,9,7). A user leading nobody gets ().
        usuariosLiderados.add(usuario);
        lista.append(usuariosLiderados.get(0));
        for (int i = 1; i < usuariosLiderados.size(); i++)
        {
          lista.append(",");
          lista.append(usuariosLiderados.get(i));
        }
      }
      lista.append(")");
    }
    result.addProperty("filtro", lista.toString());
    result.addProperty("pertenceDP", Boolean.valueOf(pertenceDP));
    
    return result;
  }
  
  /**
   * Looks up the CODEMP and CODFUNC linked to a user in TSIUSU and asks isFuncDP. Returns false
   * when the user is missing or when any exception occurs.
   */
  public boolean getFiltroPorEmpresaParaDP(BigDecimal codUsu)
  {
    NativeSql sql = null;
    ResultSet rs = null;
    boolean pertenceDP = false;
    
    String query = "SELECT CODEMP, CODFUNC FROM TSIUSU USU WHERE CODUSU = :CODUSU";
    try
    {
      sql = new NativeSql(this.jdbc);
      sql.appendSql(query);
      sql.setNamedParameter("CODUSU", codUsu);
      
      rs = sql.executeQuery();
      if (rs.next())
      {
        BigDecimal codEmp = null;
        // The error raised here for a null CODEMP is caught by the catch block below, so callers
        // receive false rather than an exception.
        if (rs.getBigDecimal("CODEMP") == null) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E05725", new IllegalStateException("O código da empresa do usuário não pode estar vazio para membros do DP."));
        }
        codEmp = rs.getBigDecimal("CODEMP");
        BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
        
        pertenceDP = isFuncDP(codEmp, codFunc);
      }
      return pertenceDP;
    }
    catch (Exception e)
    {
      e.printStackTrace(); return pertenceDP;
    }
    finally
    {
      // The finally block closes the result set and releases the statement whether or not an
      // exception occurred. A failure while closing is printed and not rethrown.
      try
      {
        if (rs != null) {
          rs.close();
        }
      }
      catch (Exception e2)
      {
        e2.printStackTrace();
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
      }
      sql = null;
      rs = null;
    }
  }
  
  /**
   * Returns true when any TFPFUN row for the employee has PERTENCEDP S. No row, or any exception,
   * gives false.
   */
  private boolean isFuncDP(BigDecimal codEmp, BigDecimal codFunc)
  {
    NativeSql sqlDP = null;
    ResultSet rsDP = null;
    boolean pertenceDP = false;
    
    String query = "SELECT PERTENCEDP FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";
    try
    {
      sqlDP = new NativeSql(this.jdbc);
      sqlDP.appendSql(query);
      sqlDP.setNamedParameter("CODEMP", codEmp);
      sqlDP.setNamedParameter("CODFUNC", codFunc);
      
      rsDP = sqlDP.executeQuery();
      while (rsDP.next()) {
        if (rsDP.getString("PERTENCEDP").equals("S")) {
          pertenceDP = true;
        }
      }
      return pertenceDP;
    }
    catch (Exception e)
    {
      e.printStackTrace(); return pertenceDP;
    }
    finally
    {
      try
      {
        if (rsDP != null) {
          rsDP.close();
        }
      }
      catch (Exception e2)
      {
        e2.printStackTrace();
      }
      if (sqlDP != null) {
        NativeSql.releaseResources(sqlDP);
      }
      sqlDP = null;
      rsDP = null;
    }
  }

  /**
   * Carries one request's columns between the helper and callers. The four key fields are codEmp,
   * codFunc, nuSolicit and dtIniAqui. As a non-static inner class it can only be created through a
   * helper instance, which the outer methods do with new InfoSolicitacao().
   */
  public class InfoSolicitacao
  {
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    private BigDecimal nuSolicit;
    private Timestamp dhSolicit;
    private String status;
    private Timestamp prevInicio;
    private BigDecimal diasSolicitados;
    private String adiantaDecTerc;
    private String abonoPecuniario;
    private String observacao;
    private Timestamp dtIniAqui;
    private BigDecimal seqFer;
    
    /**
     * Maps an absence count to days removed from the 30-day base. More than 32 removes 30. From 24
     * to 32 removes 18. From 15 to 23 removes 12. From 6 to 14 removes 6. Up to 5 removes 0.
     * Example: 14 absences remove 6 and 15 remove 12. It uses none of the instance fields.
     */
    public int getDescontoPorFalta(int qtdFaltasPeriodo)
    {
      if (qtdFaltasPeriodo > 32) {
        return 30;
      } else if (qtdFaltasPeriodo > 23) {
        return 18;
      } else if (qtdFaltasPeriodo > 14) {
        return 12;
      } else if (qtdFaltasPeriodo > 5) {
        return 6;
      } else {
        return 0;
      }
    }
    
    /**
     * Period end is dtIniAqui plus one year (field 1 is Calendar.YEAR).
     */
    public Timestamp getDtFinAqui(){
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(getDtIniAqui());
        cal.add(1, 1);
        Timestamp dtFinAqui = new Timestamp(cal.getTimeInMillis());
        return dtFinAqui;
    }
    
    /**
     * One year after getDtFinAqui, which is two years after dtIniAqui.
     */
    public Timestamp getLimiteFeriasEmDobro() {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(getDtFinAqui());
        cal.add(1, 1);
        Timestamp dtLimite = new Timestamp(cal.getTimeInMillis());
        return dtLimite;
      }
    
    /**
     * Latest start date is dtIniAqui plus two years minus saldoFerias days. Example: a balance of
     * 20 gives two years minus 20 days.
     */
    public Timestamp getLimiteInicioFerias(boolean diaUtil, int saldoFerias, BigDecimal codCid) throws Exception{
      GregorianCalendar cal = new GregorianCalendar();
      cal.setTimeInMillis(this.dtIniAqui.getTime());
      cal.add(1, 2);
      cal.add(5, saldoFerias * -1);
      if (diaUtil) {
    	  // The Timestamp is built from cal afterwards, so only changes that
    	  // FeriadoUtil.getProximoDiaUtil makes to cal itself take effect.
    	  FeriadoUtil.getProximoDiaUtil(cal, codCid, -1);
      }
      return new Timestamp(cal.getTimeInMillis());
    }
    
    /**
     * Builds an infoSolicitacao XML element with one attribute per field. The three dates are
     * formatted as dd/MM/yyyy and lose their time part, so those date fields must be set.
     */
    public Element gerarXML() throws Exception
    {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      
      Element elem = new Element("infoSolicitacao");
      XMLUtils.addAttributeElement(elem, "codEmp", getCodEmp());
      XMLUtils.addAttributeElement(elem, "codFunc", getCodFunc());
      XMLUtils.addAttributeElement(elem, "nuSolicit", getNuSolicit());
      XMLUtils.addAttributeElement(elem, "dtIniAqui", sdf.format(getDtIniAqui()));
      XMLUtils.addAttributeElement(elem, "dhSolicit", sdf.format(getDhSolicit()));
      XMLUtils.addAttributeElement(elem, "status", getStatus());
      XMLUtils.addAttributeElement(elem, "prevInicio", sdf.format(getPrevInicio()));
      XMLUtils.addAttributeElement(elem, "diasSolicitados", getDiasSolicitados());
      XMLUtils.addAttributeElement(elem, "adiantaDecTerc", getAdiantaDecTerc());
      XMLUtils.addAttributeElement(elem, "abonoPecuniario", getAbonoPecuniario());
      XMLUtils.addAttributeElement(elem, "observacao", getObservacao());
      XMLUtils.addAttributeElement(elem, "seqFer", getSeqFer());
      
      return elem;
    }
    
    /**
     * Same fields as gerarXML, as strings. A null BigDecimal becomes the text null through
     * String.valueOf. abonoPecuniario and adiantaDecTerc must be non-null because equals is called
     * on them.
     */
    public Map<String, String> gerarMap()
    {
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
      Map<String, String> mapSolicitacoes = new HashMap<>();
      
      mapSolicitacoes.put("codEmp", String.valueOf(getCodEmp()));
      mapSolicitacoes.put("codFunc", String.valueOf(getCodFunc()));
      mapSolicitacoes.put("nuSolicit", String.valueOf(getNuSolicit()));
      mapSolicitacoes.put("dtIniAqui", sdf.format(getDtIniAqui()));
      mapSolicitacoes.put("dhSolicit", sdf.format(getDhSolicit()));
      mapSolicitacoes.put("status", getStatus());
      mapSolicitacoes.put("prevInicio", sdf.format(getPrevInicio()));
      mapSolicitacoes.put("diasSolicitados", String.valueOf(getDiasSolicitados()));
      // Only S maps to Sim, and every other value maps to Não. The key name adiantamento13 differs
      // from the field name.
      mapSolicitacoes.put("adiantamento13", getAdiantaDecTerc().equals("S") ? "Sim" : "Não");
      mapSolicitacoes.put("abonoPecuniario", getAbonoPecuniario().equals("S") ? "Sim" : "Não");
      // Mirrors the 10-day deduction that getSaldoDiasDisponivel applies when abonoPecuniario is
      // S.
      mapSolicitacoes.put("abonoPecuniarioDias", getAbonoPecuniario().equals("S") ? "10" : "0");
      mapSolicitacoes.put("observacao", getObservacao());
      mapSolicitacoes.put("seqFer", String.valueOf(getSeqFer()));
      
      return mapSolicitacoes;
    }
    
    public BigDecimal getCodEmp()
    {
      return this.codEmp;
    }
    
    public void setCodEmp(BigDecimal codEmp)
    {
      this.codEmp = codEmp;
    }
    
    public BigDecimal getCodFunc()
    {
      return this.codFunc;
    }
    
    public void setCodFunc(BigDecimal codFunc)
    {
      this.codFunc = codFunc;
    }
    
    public BigDecimal getNuSolicit()
    {
      return this.nuSolicit;
    }
    
    public void setNuSolicit(BigDecimal nuSolicit)
    {
      this.nuSolicit = nuSolicit;
    }
    
    public Timestamp getDhSolicit()
    {
      return this.dhSolicit;
    }
    
    public void setDhSolicit(Timestamp dhSolicit)
    {
      this.dhSolicit = dhSolicit;
    }
    
    public String getStatus()
    {
      return this.status;
    }
    
    public void setStatus(String status)
    {
      this.status = status;
    }
    
    public Timestamp getPrevInicio()
    {
      return this.prevInicio;
    }
    
    public void setPrevInicio(Timestamp prevInicio)
    {
      this.prevInicio = prevInicio;
    }
    
    public BigDecimal getDiasSolicitados()
    {
      return this.diasSolicitados;
    }
    
    public void setDiasSolicitados(BigDecimal diasSolicitados)
    {
      this.diasSolicitados = diasSolicitados;
    }
    
    public String getAdiantaDecTerc()
    {
      return this.adiantaDecTerc;
    }
    
    public void setAdiantaDecTerc(String adiantaDecTerc)
    {
      this.adiantaDecTerc = adiantaDecTerc;
    }
    
    public String getAbonoPecuniario()
    {
      return this.abonoPecuniario;
    }
    
    public void setAbonoPecuniario(String abonoPecuniario)
    {
      this.abonoPecuniario = abonoPecuniario;
    }
    
    public String getObservacao()
    {
      return this.observacao;
    }
    
    public void setObservacao(String observacao)
    {
      this.observacao = observacao;
    }
    
    public Timestamp getDtIniAqui()
    {
      return this.dtIniAqui;
    }
    
    public void setDtIniAqui(Timestamp dtIniAqui)
    {
      this.dtIniAqui = dtIniAqui;
    }
    
    public BigDecimal getSeqFer()
    {
      return this.seqFer;
    }
    
    public void setSeqFer(BigDecimal seqFer)
    {
      this.seqFer = seqFer;
    }
  }
}
