/*
 * Handles budget-limit release requests held as "Transferencia" rows: approving, rejecting or
 * splitting them, and reporting the budget position of a goal key. Each public service method
 * follows the same steps. It opens a JapeSession and a JDBC session, reads the JSON request, does
 * its work, writes a JSON or XML response, and closes both sessions in reverse order. The private
 * liberar is shared by the liberar and confirmar services. exibirAcumulado combines three SQL
 * files, getRealizado and the Acumulado holder. On failure, most services call
 * throwExceptionRollingBack, which depends on setSessionContext having stored the container's
 * context first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/*
* Classe que implementa o bean LiberacaoLimitesOrcamentariosSP
*/
public class LiberacaoLimitesOrcamentariosSPBean implements SessionBean {
    
    private static final String RESOURCEID = "br.com.meldaria.LiberacaoLimitesOrcamentario.preferencia";
    /**
     * Codes for the TIPO column of a transfer. The private liberar accepts only these three, and
     * validarLimite maps each one to its own limit event. "A" is also the STATUS that liberar
     * writes on approval, so the same constant serves the already-approved check.
     */
    private static final String ANTECIPACAO = "A";
    private static final String SUPLEMENTACAO = "S";
    private static final String TRANSFERENCIA = "T";
    /**
     * Used in confirmar to compare two timestamps at day precision, so a difference only in the
     * time of day still counts as the same date.
     */
    private static final SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
    
    /**
     * Supplied by the container through setSessionContext and read only by
     * throwExceptionRollingBack.
     */
    private SessionContext sessionContext;

    /**
     * Returns the detail lines of one financial record. When apportionment rows exist (TGFRAT with
     * ORIGEM 'F'), there is one line per row. Otherwise there is a single line built from the
     * record's own codes. DatasetUtils shapes the output using the nested loadRecordsRequest.
     * Every failure is wrapped under CORE_E02171, and this method never marks the transaction for
     * rollback.
     */
    public void getDetalhesFinanceiro(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;        
        try {        	
        	// The JapeSession is opened before the JDBC session, and the finally block closes them
        	// in the opposite order.
        	hnd = JapeSession.open();
        	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        	jdbc.openSession();
        	
        	NativeSql query = null;
        	ResultSet rset = null;
        	
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	
        	try {
        		
        		// nuFin is read from the root of the body, while the dataset request comes from
        		// the nested "loadRecordsRequest" object.
        		BigDecimal nuFin = JsonUtils.getBigDecimal(requestBody, "nuFin");        		        		
        		
        		JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
        		DatasetUtils.LoadRecordsRequest loadRecordsRequest= (DatasetUtils.LoadRecordsRequest)DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);
        		        		
        		query = new NativeSql(jdbc);
        		
        		// @formatter:off
        		query.appendSql("SELECT FIN.NUMNOTA ");
        		query.appendSql(" , FIN.DTVENC ");
        		query.appendSql(" , FIN.CODPARC ");
        		query.appendSql(" , PAR.NOMEPARC ");
        		// For the code columns, nullValue takes the apportionment value when a TGFRAT row
        		// matched and falls back to the financial record's own value otherwise.
        		query.appendSql(" , nullValue(RAT.CODNAT, FIN.CODNAT) as CODNAT ");
        	    query.appendSql(" , nullValue(RAT.CODCENCUS, FIN.CODCENCUS) as CODCENCUS ");
        	    query.appendSql(" , nullValue(RAT.CODPROJ, FIN.CODPROJ) as CODPROJ ");
        		// Splits the value by percentage. For example, PERCRATEIO 40 on a VLRDESDOB of
        		// 1000 gives 400. Without apportionment it becomes 100/100 × 1000 = 1000.
        		query.appendSql(" , (nullValue(RAT.PERCRATEIO, 100)/100) * FIN.VLRDESDOB AS VLRDESDOB ");
        		query.appendSql(" , nullValue(FIN.VLRALIBERAR, 0) AS VLRALIBERAR ");
        		query.appendSql(" , NAT.DESCRNAT ");
        		query.appendSql(" , CUS.DESCRCENCUS ");
        		query.appendSql(" , PRJ.IDENTIFICACAO ");
        		// The LEFT JOIN keeps financial rows that have no apportionment. Partner, nature,
        		// cost center and project are joined in the WHERE clause, so a line whose resolved
        		// code has no match in one of those tables is dropped.
        		query.appendSql(" FROM TGFFIN FIN LEFT JOIN TGFRAT RAT ON RAT.ORIGEM = 'F' AND RAT.NUFIN = FIN.NUFIN ");
        		query.appendSql(" , TGFPAR PAR ");
        		query.appendSql(" , TGFNAT NAT ");
        		query.appendSql(" , TSICUS CUS ");
        		query.appendSql(" , TCSPRJ PRJ ");
        		query.appendSql(" WHERE FIN.NUFIN = :NUFIN ");
        		query.appendSql(" AND FIN.CODPARC = PAR.CODPARC ");
        		// These joins repeat the nullValue expressions from the SELECT, so each
        		// description matches the code actually returned.
        		query.appendSql(" AND nullValue(RAT.CODNAT, FIN.CODNAT) = NAT.CODNAT ");
        		query.appendSql(" AND nullValue(RAT.CODCENCUS, FIN.CODCENCUS) = CUS.CODCENCUS ");
        		query.appendSql(" AND nullValue(RAT.CODPROJ, FIN.CODPROJ) = PRJ.CODPROJ ");
        		
        		query.setNamedParameter("NUFIN", nuFin);
        		
        		rset = query.executeQuery();
        		
        		// @formatter:on
        		
        		DatasetUtils.buildRefreshResponseFromResultSet(ctx, loadRecordsRequest, rset);
        		
        	} finally {        		
        		JdbcUtils.closeResultSet(rset);
        		NativeSql.releaseResources(query);
        	}        	
        } catch (Exception e) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02171", new Exception(e));
        } finally {
        	JdbcWrapper.closeSession(jdbc);            
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Service entry for approval. It copies the request parameters into a LiberacaoParam, runs the
     * shared private liberar and returns the resulting note number as the "nuNota" attribute of
     * the XML body.
     */
    public void liberar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            
            LiberacaoParam liberacao = new LiberacaoParam();
            liberacao.numTransf = JsonUtils.getBigDecimal(params, "nuTransf");
            liberacao.sequencia = JsonUtils.getBigDecimal(params, "sequencia");
            liberacao.seqIte = JsonUtils.getBigDecimal(params, "seqItem");
            liberacao.usuario = JsonUtils.getString(params, "usuario");
            liberacao.senha = JsonUtils.getString(params, "senha");
            // Only the exact value "S" makes the logged-in user the releaser. Any other value
            // sends usuario and senha to AuthorizationHelper instead.
            liberacao.isLiberador = "S".equals(JsonUtils.getString(params, "souLiberador"));
            // Kept as the raw string because the private liberar branches on "S", on empty or
            // null, and on any other value.
            liberacao.alterouUsuLiberador = JsonUtils.getString(params, "alterou");

            BigDecimal nuNota = liberar(dwfEntityFacade, jdbc, liberacao);
            
            XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuNota", nuNota);
            
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Rejects one transfer row. It sets STATUS to "R" and CODUSULIB to the releasing user, then
     * deletes every row of the same transfer number and item that has SINAL -1.
     */
    public void negar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            
    		BigDecimal numTransf = JsonUtils.getBigDecimal(params, "nuTransf");
    		BigDecimal sequencia = JsonUtils.getBigDecimal(params, "sequencia");
    		BigDecimal seqIte = JsonUtils.getBigDecimal(params, "seqItem");
    		String usuario = JsonUtils.getString(params, "usuario");
    		String senha = JsonUtils.getString(params, "senha");
    		boolean isLiberador = "S".equals(JsonUtils.getString(params, "souLiberador"));
    		
    		UsuarioVO usuVO = null;

    		// The releasing user is resolved the same way as in the private liberar: either the
    		// session user or the credentials sent in the request.
    		if (isLiberador) {
    			usuVO = AuthenticationInfo.getCurrent().getUsuVO();

    		} else {
    			usuVO = AuthorizationHelper.getUserAuthenticate(usuario, senha);
    		}

    		BigDecimal codUsuLiberador = usuVO.getCODUSU();

    		PersistentLocalEntity transferenciaEntity = dwfEntityFacade
    				.findEntityByPrimaryKey("Transferencia", new Object[] { numTransf, sequencia, seqIte });
    		DynamicVO transfVO = ((DynamicVO) transferenciaEntity.getValueObject());
    		
    		// Only a row already in status "R" is refused, with CORE_E02172. A row in any other
    		// status goes on to be rejected.
    		if ("R".equals(transfVO.asString("STATUS"))) {
    			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02172", 
    					new Exception("Libera\u00e7\u00e3o j\u00e1 est\u00e1 negada!"));
    		}

    		transfVO.setProperty("STATUS", "R");
    		transfVO.setProperty("CODUSULIB", codUsuLiberador);
    		transferenciaEntity.setValueObject((EntityVO) transfVO);
    		
    		// The criteria match NUMTRANSF and SEQUENCIAITE but not SEQUENCIA, so negative-sign
    		// rows of every sequence under that item are removed.
    		dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia",
					"this.NUMTRANSF = ? AND this.SEQUENCIAITE = ? AND this.SINAL = -1",
					new Object[] { numTransf, seqIte }));
    		
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Computes realized values for a goal. It reads the goal's configuration row from
     * Metas_queTGMCFG.sql with CODTIPOPER 0. If a row exists, Metas computes the realized value
     * for the period and for the year. If no row exists, the returned holder keeps null values and
     * zero updated lines, which exibirAcumulado turns into zeros.
     */
    private ValoresRealizado getRealizado(JdbcWrapper jdbc, final BigDecimal codigoMeta, Metas.ParametrosTGFMET parTGFMET,
			Timestamp dtIniAno, Timestamp dtFimAno, boolean isAtualizaRealizado) throws Exception, SQLException {
    	
    	NativeSql sqlTGMCFG = null;
    	
    	try{
    	
	    	sqlTGMCFG = new NativeSql(jdbc);
		    sqlTGMCFG.loadSql(Metas.class, "Metas_queTGMCFG.sql");
		    sqlTGMCFG.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
		    sqlTGMCFG.setNamedParameter("CODMETA", codigoMeta);
		    
		    ValoresRealizado valores = new ValoresRealizado();
	
		    ResultSet rsTGFMCFG = null;
		    
		    try {
		      rsTGFMCFG = sqlTGMCFG.executeQuery();
	
		      if (rsTGFMCFG.next()) {
		        final BigDecimal codMeta = rsTGFMCFG.getBigDecimal("CODMETA");
		        Metas metas = new Metas();
		        
		        // The refresh runs before the computation, so the values read afterwards include
		        // it. Its row count travels back in linhasAtualizadas.
		        if (isAtualizaRealizado) {
		        	valores.linhasAtualizadas = metas.atualizarRealizadoMetas(codMeta);
		        }
	
		        // Metas must have its queries initialized on this JDBC session before vlrRealizado
		        // is called.
		        metas.inicializaQueries(jdbc);
		        metas.vlrRealizado(parTGFMET, rsTGFMCFG, BigDecimal.ZERO, BigDecimal.ZERO,
		            metas.carregaCamposSubstitutos(codigoMeta, parTGFMET), true, dtIniAno,
		            dtFimAno, true);
		        // Both getters are read only after vlrRealizado has run with the year bounds
		        // passed in.
		        valores.realizado = metas.getVlrRealizado();
		        valores.realizadoAno = metas.getVlrRealizadoAno();
		      }
		    } finally {
		      JdbcUtils.closeResultSet(rsTGFMCFG);
		    }
		    
		    return valores;
	    } finally{
	    	NativeSql.releaseResources(sqlTGMCFG);
	    }
	  }
    public void confirmar(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            
    		BigDecimal numTransf = JsonUtils.getBigDecimal(requestBody, "numTransf");
    		// This int is first part of the original row's key. It is then overwritten with the
    		// next free sequence and incremented once for each created row.
    		int sequencia = JsonUtils.getInt(requestBody, "sequencia");
    		BigDecimal seqIte = JsonUtils.getBigDecimal(requestBody, "seqItem");
    		Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
    		BigDecimal saldo = JsonUtils.getBigDecimalOrZero(requestBody, "saldo");
    		BigDecimal nuNota = BigDecimal.ZERO;
    		BigDecimal nuFin = BigDecimal.ZERO;
    		
            final DynamicVO transfVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Transferencia", new Object[]{numTransf,BigDecimal.valueOf(sequencia),seqIte});
            nuNota = transfVO.asBigDecimal("NUNOTA");
            nuFin = transfVO.asBigDecimal("NUFIN");
            
            //Calcula a nova sequencia
    		{
    			NativeSql queMaxSeq = null;

    			try {
    				queMaxSeq = new NativeSql(jdbc);

    				// Finds the next free sequence across the whole transfer number, not only the
    				// item. For example, a highest SEQUENCIA of 3 gives 4, and no rows gives 0 + 1
    				// = 1.
    				queMaxSeq.appendSql(" SELECT nullValue(MAX(SEQUENCIA),0) + 1 AS PROXSEQ FROM TGMTRA WHERE NUMTRANSF = :NUMTRANSF");
    				queMaxSeq.setNamedParameter("NUMTRANSF", numTransf);
    				ResultSet rset = null;

    				try {
    					rset = queMaxSeq.executeQuery();

    					if (rset.next()) {
    						sequencia = rset.getInt("PROXSEQ");
    					}
    				} finally {
    					JdbcUtils.closeResultSet(rset);
    				}
    			} finally {
    				NativeSql.releaseResources(queMaxSeq);
    			}
    		}
    		
            JsonArray params = (JsonArray)JsonUtils.getJsonElement(requestBody, "records");
            List<JsonObject> records = JsonUtils.getJsonObjectList(params);
            
            BigDecimal codMeta = null;
            BigDecimal codEmp = null;
            BigDecimal codProd = null;
            BigDecimal codGrupoProd = null;
            BigDecimal codLocal = null;
            BigDecimal codProj = null;
            BigDecimal codCenCus = null;
            BigDecimal codNat = null;
            BigDecimal codReg = null;
            BigDecimal codGer = null;
            BigDecimal codVend = null;
            BigDecimal codParc = null;
            BigDecimal codUF = null;
            BigDecimal codCid = null;
            BigDecimal codPais = null;
            BigDecimal codTipParc = null;
            String controle = null;
            String marca = null;
            
            //Verifica se chave de fonte do novo registro é igual a da necessidade do registro que esta sendo atendido.
    		for (JsonObject record : records) {
    			// The flag starts true, and any differing field clears it. A record is refused
    			// only when the date (day precision), all sixteen numeric codes, CONTROLE and
    			// MARCA all match the need, because a source may not be the need itself.
    			boolean transfIguais = true;

    			// dtRef comes from the request root and is the same for every record. If it
    			// differs from the need's DTREF, no record can be refused.
    			if (!DDMMYYYY.format(dtRef).equals(DDMMYYYY.format(transfVO.asTimestamp("DTREF")))) {
    				transfIguais = false;
    			}

    			// Missing numeric keys read as zero, so an absent field compares equal to a zero
    			// column on the need.
    			codMeta = JsonUtils.getBigDecimalOrZero(record, "CODMETA");

    			if (!(codMeta.compareTo(transfVO.asBigDecimal("CODMETA")) == 0)) {
    				transfIguais = false;
    			}

    			codEmp = JsonUtils.getBigDecimalOrZero(record, "CODEMP");

    			if (!(codEmp.compareTo(transfVO.asBigDecimal("CODEMP")) == 0)) {
    				transfIguais = false;
    			}

    			codProd = JsonUtils.getBigDecimalOrZero(record, "CODPROD");

    			if (!(codProd.compareTo(transfVO.asBigDecimal("CODPROD")) == 0)) {
    				transfIguais = false;
    			}

    			codGrupoProd = JsonUtils.getBigDecimalOrZero(record, "CODGRUPOPROD");

    			if (!(codGrupoProd.compareTo(transfVO.asBigDecimal("CODGRUPOPROD")) == 0)) {
    				transfIguais = false;
    			}

    			codLocal = JsonUtils.getBigDecimalOrZero(record, "CODLOCAL");

    			if (!(codLocal.compareTo(transfVO.asBigDecimal("CODLOCAL")) == 0)) {
    				transfIguais = false;
    			}

    			codProj = JsonUtils.getBigDecimalOrZero(record, "CODPROJ");

    			if (!(codProj.compareTo(transfVO.asBigDecimal("CODPROJ")) == 0)) {
    				transfIguais = false;
    			}

    			codCenCus = JsonUtils.getBigDecimalOrZero(record, "CODCENCUS");

    			if (!(codCenCus.compareTo(transfVO.asBigDecimal("CODCENCUS")) == 0)) {
    				transfIguais = false;
    			}

    			codNat = JsonUtils.getBigDecimalOrZero(record, "CODNAT");

    			if (!(codNat.compareTo(transfVO.asBigDecimal("CODNAT")) == 0)) {
    				transfIguais = false;
    			}

    			codReg = JsonUtils.getBigDecimalOrZero(record, "CODREG");

    			if (!(codReg.compareTo(transfVO.asBigDecimal("CODREG")) == 0)) {
    				transfIguais = false;
    			}

    			codGer = JsonUtils.getBigDecimalOrZero(record, "CODGER");

    			if (!(codGer.compareTo(transfVO.asBigDecimal("CODGER")) == 0)) {
    				transfIguais = false;
    			}

    			codVend = JsonUtils.getBigDecimalOrZero(record, "CODVEND");

    			if (!(codVend.compareTo(transfVO.asBigDecimal("CODVEND")) == 0)) {
    				transfIguais = false;
    			}

    			codParc = JsonUtils.getBigDecimalOrZero(record, "CODPARC");

    			if (!(codParc.compareTo(transfVO.asBigDecimal("CODPARC")) == 0)) {
    				transfIguais = false;
    			}

    			codUF = JsonUtils.getBigDecimalOrZero(record, "CODUF");

    			if (!(codUF.compareTo(transfVO.asBigDecimal("CODUF")) == 0)) {
    				transfIguais = false;
    			}

    			codCid = JsonUtils.getBigDecimalOrZero(record, "CODCID");

    			if (!(codCid.compareTo(transfVO.asBigDecimal("CODCID")) == 0)) {
    				transfIguais = false;
    			}

    			codPais = JsonUtils.getBigDecimalOrZero(record, "CODPAIS");

    			if (!(codPais.compareTo(transfVO.asBigDecimal("CODPAIS")) == 0)) {
    				transfIguais = false;
    			}

    			codTipParc = JsonUtils.getBigDecimalOrZero(record, "CODTIPPARC");

    			if (!(codTipParc.compareTo(transfVO.asBigDecimal("CODTIPPARC")) == 0)) {
    				transfIguais = false;
    			}

    			controle = JsonUtils.getString(record, "CONTROLE");

    			if (!controle.equals(transfVO.asString("CONTROLE"))) {
    				transfIguais = false;
    			}

    			marca = JsonUtils.getString(record, "MARCA");

    			if (!marca.equals(transfVO.asString("MARCA"))) {
    				transfIguais = false;
    			}

    			if (transfIguais) {
    				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02173",
    						new Exception("Chave da fonte de recurso deve ser diferente da chave da necessidade."));
    			}

    			BigDecimal vlrTransf = JsonUtils.getBigDecimalOrZero(record, "VLRTRANSF");
    			// The balance falls by each record's value. For example, saldo 1000 with records
    			// of 300 and 500 leaves 200.
    			saldo = saldo.subtract(vlrTransf, BigDecimalUtil.MATH_CTX);
    			
    			// Built from the default instance rather than copied from the need, so only the
    			// properties set below are carried over from it.
    			final DynamicVO newTransfVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

    			newTransfVO.setProperty("NUMTRANSF", numTransf);
    			newTransfVO.setProperty("SEQUENCIA", new BigDecimal(sequencia));
    			newTransfVO.setProperty("SEQUENCIAITE", seqIte);
    			newTransfVO.setProperty("CODMETA", codMeta);
    			newTransfVO.setProperty("DTREF", dtRef);
    			newTransfVO.setProperty("CODEMP", codEmp);
    			newTransfVO.setProperty("CODPROD", codProd);
    			newTransfVO.setProperty("CODGRUPOPROD", codGrupoProd);
    			newTransfVO.setProperty("CODLOCAL", codLocal);
    			newTransfVO.setProperty("CODPROJ", codProj);
    			newTransfVO.setProperty("CODCENCUS", codCenCus);
    			newTransfVO.setProperty("CODNAT", codNat);
    			newTransfVO.setProperty("CODREG", codReg);
    			newTransfVO.setProperty("CODGER", codGer);
    			newTransfVO.setProperty("CODVEND", codVend);
    			newTransfVO.setProperty("CODPARC", codParc);
    			newTransfVO.setProperty("CODUF", codUF);
    			newTransfVO.setProperty("CODCID", codCid);
    			newTransfVO.setProperty("CODPAIS", codPais);
    			newTransfVO.setProperty("CODTIPPARC", codTipParc);
    			newTransfVO.setProperty("CONTROLE", controle);
    			newTransfVO.setProperty("MARCA", marca);
    			newTransfVO.setProperty("VALOR", vlrTransf);
    			// Every source row gets SINAL -1, TIPO T and GRAU 0, along with the need's STATUS,
    			// NUNOTA and NUFIN. The current user is stamped as both CODUSU and CODUSULIB.
    			newTransfVO.setProperty("SINAL", BigDecimal.ONE.negate());
    			newTransfVO.setProperty("TIPO", TRANSFERENCIA);
    			newTransfVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
    			newTransfVO.setProperty("STATUS", transfVO.asString("STATUS"));
    			newTransfVO.setProperty("DTALTER", TimeUtils.getNow());
    			newTransfVO.setProperty("CODUSULIB", AuthenticationInfo.getCurrent().getUserID());
    			newTransfVO.setProperty("NUNOTA", nuNota);
    			newTransfVO.setProperty("NUFIN", nuFin);
    			newTransfVO.setProperty("GRAU", BigDecimal.ZERO);
    			dwfEntityFacade.createEntity("Transferencia", (EntityVO) newTransfVO);

    			// Each record takes one sequence number, so after the loop sequencia points at the
    			// next free one, ready for the remainder row.
    			sequencia++;
    		}
    		
    		if ((saldo.compareTo(BigDecimal.ZERO) > 0) && (!records.isEmpty())) {
				DynamicVO residuoTransfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

				// Copies every property of the need, then overrides the value, sequence, status
				// and type. The remainder therefore keeps the need's transfer number, item and key
				// fields.
				ValueObjectManager.getSingleton().copyValueObject(transfVO, residuoTransfVO);

				residuoTransfVO.setProperty("VALOR", saldo);
				residuoTransfVO.setProperty("SEQUENCIA", new BigDecimal(sequencia));
				residuoTransfVO.setProperty("STATUS", "P");
				residuoTransfVO.setProperty("TIPO", "I");

				dwfEntityFacade.createEntity("Transferencia", (EntityVO) residuoTransfVO);
			}
    		
    		
    		// Parameters are read again from the request root, so "sequencia" here is the original
    		// value from the request, not the local counter. The approval therefore targets the
    		// original need row.
    		LiberacaoParam liberacao = new LiberacaoParam();
    		liberacao.numTransf = JsonUtils.getBigDecimal(requestBody, "numTransf");
    		liberacao.sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
    		liberacao.seqIte = JsonUtils.getBigDecimal(requestBody, "seqItem");
    		liberacao.usuario = JsonUtils.getString(requestBody, "usuario");
    		liberacao.senha = JsonUtils.getString(requestBody, "senha");
    		liberacao.isLiberador = "S".equals(JsonUtils.getString(requestBody, "souLiberador"));
    		liberacao.alterouUsuLiberador = JsonUtils.getString(requestBody, "alterou");
    		
    		XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuNota", liberar(dwfEntityFacade, jdbc, liberacao));
        
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Reports the budget position of one goal key. It covers two ranges: the period starting at
     * dtRef, whose length comes from the goal configuration's PERIODO, and the range built from
     * dtRef's year. quePrev, queComprom and quePend each run once per range. getRealizado supplies
     * realized values, and the response carries the serialized Acumulado plus the refreshed line
     * count.
     */
    public void exibirAcumulado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        // Declared outside the try so it can be written inside and read when building the
        // response. It stays 0 unless isAtualizaRealizado is "S" and a configuration row exists.
        int qtdLinhas = 0;
        
        try {
            hnd = JapeSession.open();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            
            BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
            Timestamp dtIni = JsonUtils.getTimestamp(params, "dtRef");
            BigDecimal codEmp = JsonUtils.getBigDecimal(params, "codEmp");
            BigDecimal codCenCus = JsonUtils.getBigDecimal(params, "codCenCus");
            BigDecimal codNat = JsonUtils.getBigDecimal(params, "codNat");
            BigDecimal codProj = JsonUtils.getBigDecimal(params, "codProj");
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codReg = JsonUtils.getBigDecimal(params, "codReg");
            BigDecimal codGer = JsonUtils.getBigDecimal(params, "codGer");
            BigDecimal codVend = JsonUtils.getBigDecimal(params, "codVend");
            BigDecimal codCid = JsonUtils.getBigDecimal(params, "codCid");
            BigDecimal codUF = JsonUtils.getBigDecimal(params, "codUF");
            BigDecimal codPais = JsonUtils.getBigDecimal(params, "codPais");
            BigDecimal codTipParc = JsonUtils.getBigDecimal(params, "codTipParc");
            BigDecimal codProd = JsonUtils.getBigDecimal(params, "codProd");
            BigDecimal codGrupoProd = JsonUtils.getBigDecimal(params, "codGrupoProd");
            BigDecimal codLocal = JsonUtils.getBigDecimal(params, "codLocal");
            String marca = JsonUtils.getString(params, "marca");
            String controle = JsonUtils.getString(params, "controle");
            
            boolean isAtualizaRealizado = "S".equals(JsonUtils.getString(params, "isAtualizaRealizado"));
            
            DynamicVO configMetaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{codMeta});
            
            Timestamp dtFim = TimeUtils.getFinalPeriodo(dtIni, configMetaVO.asInt("PERIODO"));
                    
            // Holds the key filters. setParametersByName binds them onto each query before its
            // date range is set.
            Metas.ParametrosTGFMET parTGFMET = new Metas.ParametrosTGFMET();
            parTGFMET.parCodMeta = codMeta;
            parTGFMET.parDtRef = dtIni;
            parTGFMET.parCodEmp = codEmp;
            parTGFMET.parCodCenCus = codCenCus;
            parTGFMET.parCodNat = codNat;
            parTGFMET.parCodProj = codProj;
            parTGFMET.parCodParc = codParc;
            parTGFMET.parCodReg = codReg;
            parTGFMET.parCodGer = codGer;
            parTGFMET.parCodVend = codVend;
            parTGFMET.parCodCid = codCid;
            parTGFMET.parCodUf = codUF;
            parTGFMET.parCodPais = codPais;
            parTGFMET.parCodTipParc = codTipParc;
            parTGFMET.parCodProd = codProd;
            parTGFMET.parCodGrupoProd = codGrupoProd;
            parTGFMET.parCodLocal = codLocal;
            parTGFMET.parMarca = marca;
            parTGFMET.parControle = controle;
            
            Acumulado acumulado = new Acumulado();

            NativeSql quePrev = null;
            NativeSql queComprom = null;
            NativeSql quePend = null;
            
            ResultSet rsPend = null;
            ResultSet rsPrev = null;
            ResultSet rsComprom = null;
            
            try {
            	quePrev = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "quePrev.sql");
            	// Statement reuse is enabled because each of the three queries runs twice with
            	// different dates.
            	quePrev.setReuseStatements(true);
                
                queComprom = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "queComprom.sql");
                queComprom.setReuseStatements(true);
                
                quePend = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "quePend.sql");
                quePend.setReuseStatements(true);
                
                parTGFMET.setParametersByName(quePrev);
                quePrev.setNamedParameter("DATINI", dtIni);
                quePrev.setNamedParameter("DATFIM", dtFim);
            
                try {
                	rsPrev = quePrev.executeQuery();
                	
                	// Only the first row is read. With no row, the Acumulado defaults of zero
                	// remain.
                	if (rsPrev.next()) {
                		acumulado.setVlrPrev(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("PREVDESP")));
                		acumulado.setVlrSuplem(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("SUPLEMENTODESP")));
                		acumulado.setVlrAntecip(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("ANTECIPDESP")));
                		acumulado.setVlrTransf(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("TRANSFDESP")));
                		acumulado.setVlrTransfSaldo(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("TRANSFSALDODESP")));
                		// DHALTER is taken from the period query only. The year query does not
                		// update it.
                		acumulado.setDhAlteracao(rsPrev.getTimestamp("DHALTER"));
                	}
                } finally {
                	JdbcUtils.closeResultSet(rsPrev);
                }
                
                parTGFMET.setParametersByName(queComprom);
                queComprom.setNamedParameter("DATINI", dtIni);
                queComprom.setNamedParameter("DATFIM", dtFim);
                
                try {
                	rsComprom = queComprom.executeQuery();
                
	                if (rsComprom.next()) {
	                	acumulado.setVlrComprom(BigDecimalUtil.getValueOrZero(rsComprom.getBigDecimal("VALOR")));
	                }
                } finally {
                	JdbcUtils.closeResultSet(rsComprom);
                }
                
                parTGFMET.setParametersByName(quePend);
                quePend.setNamedParameter("DATINI", dtIni);
                quePend.setNamedParameter("DATFIM", dtFim);
                
                try {
                	rsPend = quePend.executeQuery();
                
	                if (rsPend.next()) {
	                	acumulado.setVlrPend(BigDecimalUtil.getValueOrZero(rsPend.getBigDecimal("VALOR")));
	                }
                } finally {
                	JdbcUtils.closeResultSet(rsPend);
                }
                
                SimpleDateFormat ano = new SimpleDateFormat("yyyy");
                
                // The year bounds are built from dtRef's four-digit year with the day and month
                // arguments (1, 0) and (31, 11). These two dates serve as the year range for
                // getRealizado and for the second run of every query.
                Timestamp dtIniAno = TimeUtils.buildData(1, 0, Integer.parseInt(ano.format(dtIni)));
                Timestamp dtFimAno = TimeUtils.buildData(31, 11, Integer.parseInt(ano.format(dtIni)));
                
                // Runs after the period queries and before the year queries. When a refresh is
                // requested, only the year queries see its effect.
                ValoresRealizado valores = getRealizado(jdbc, codMeta, parTGFMET, dtIniAno, dtFimAno, isAtualizaRealizado);
                
                acumulado.setVlrRealizado(BigDecimalUtil.getValueOrZero(valores.realizado));
				acumulado.setVlrRealizadoAno(BigDecimalUtil.getValueOrZero(valores.realizadoAno));
				
				qtdLinhas = valores.linhasAtualizadas;
                
			    parTGFMET.setParametersByName(quePrev);
			    quePrev.setNamedParameter("DATINI", dtIniAno);
			    quePrev.setNamedParameter("DATFIM", dtFimAno);
		    
			   	try {
				    rsPrev = quePrev.executeQuery();
				    
					if (rsPrev.next()) {
						acumulado.setVlrPrevAno(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("PREVDESP")));
						acumulado.setVlrSuplemAno(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("SUPLEMENTODESP")));
						acumulado.setVlrAntecipAno(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("ANTECIPDESP")));
						acumulado.setVlrTransfAno(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("TRANSFDESP")));
						acumulado.setVlrTransfSaldoAno(BigDecimalUtil.getValueOrZero(rsPrev.getBigDecimal("TRANSFSALDODESP")));
					}
			   	} finally {
			   		JdbcUtils.closeResultSet(rsPrev);
			   	}
                
                parTGFMET.setParametersByName(queComprom);
                queComprom.setNamedParameter("DATINI", dtIniAno);
                queComprom.setNamedParameter("DATFIM", dtFimAno);
                
                try {
	                rsComprom = queComprom.executeQuery();
	                
	                if (rsComprom.next()) {
	                	acumulado.setVlrCompromAno(BigDecimalUtil.getValueOrZero(rsComprom.getBigDecimal("VALOR")));
	                }
                } finally {
                	JdbcUtils.closeResultSet(rsComprom);
                }
                
                parTGFMET.setParametersByName(quePend);
                quePend.setNamedParameter("DATINI", dtIniAno);
                quePend.setNamedParameter("DATFIM", dtFimAno);
                
                try {
	                rsPend = quePend.executeQuery();
	                
	                if (rsPend.next()) {
	                	acumulado.setVlrPendAno(BigDecimalUtil.getValueOrZero(rsPend.getBigDecimal("VALOR")));
	                }
                } finally {
                	JdbcUtils.closeResultSet(rsPend);
                }
            } finally {
            	NativeSql.releaseResources(quePrev);
            	NativeSql.releaseResources(queComprom);
            	NativeSql.releaseResources(quePend);
            }
            
			// Both balances are derived only after every input is set. The pending amounts are not
			// part of either balance.
			acumulado.calcularSaldo();
			acumulado.calcularSaldoAno();
            
            JsonObject jsonObject = new JsonObject();
            // Gson serializes Acumulado's private fields under their own names, so renaming a
            // field changes the JSON keys the client receives.
            jsonObject.add("ACUMULADO", (JsonObject) new Gson().toJsonTree(acumulado));
            jsonObject.addProperty("LINHASATUALIZADAS", qtdLinhas);
            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Refreshes realized data for one goal with Metas.atualizarRealizadoMetas(codMeta, true) and
     * returns the updated row count as LINHASATUALIZADAS. Unlike the other services, it opens no
     * JDBC session of its own.
     */
    public void atualizarRealizado(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");
            
            BigDecimal codMeta = JsonUtils.getBigDecimal(params, "codMeta");
            
            Metas metas = new Metas();
            
            JsonObject jsonObject = new JsonObject();
            
            jsonObject.addProperty("LINHASATUALIZADAS",
				metas.atualizarRealizadoMetas(codMeta, true));
            
            ctx.setJsonResponse(jsonObject);
            
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Shared approval logic. It resolves the releaser and loads the row, refuses an already
     * approved row or an unknown type, and then checks the releaser's limit. Within the limit, the
     * row is approved and its side effects are applied. Over the limit, it escalates to the
     * cost-center responsible found by climbing the hierarchy. Either way it returns the note
     * number tied to the row, or zero.
     */
    private BigDecimal liberar(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, LiberacaoParam liberacao) throws Exception {
		UsuarioVO usuVO = null;

		if (liberacao.isLiberador) {
			usuVO = AuthenticationInfo.getCurrent().getUsuVO();

		} else {
			usuVO = AuthorizationHelper.getUserAuthenticate(liberacao.usuario, liberacao.senha);
		}

		BigDecimal codUsuLiberador = usuVO.getCODUSU();
		// The user's group is passed to the limit query alongside the user code.
		BigDecimal codGrupoUsu = usuVO.getCODGRUPO();

		PersistentLocalEntity transferenciaEntity = dwfEntityFacade
				.findEntityByPrimaryKey("Transferencia", new Object[] {liberacao.numTransf, liberacao.sequencia, liberacao.seqIte });
		DynamicVO transfVO = ((DynamicVO) transferenciaEntity.getValueObject());

		// STATUS "A" is the value written below on approval, so a second approval fails with
		// CORE_E02174.
		if (ANTECIPACAO.equals(transfVO.asString("STATUS"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02174",
					new Exception("Libera\u00e7\u00e3o j\u00e1 est\u00e1 aprovada!"));
		}
		
		String tipo = transfVO.asString("TIPO");

		if (!TRANSFERENCIA.equals(tipo) && !ANTECIPACAO.equals(tipo) && !SUPLEMENTACAO.equals(tipo)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02175",
					new Exception("Tipo de libera\u00e7\u00e3o inv\u00e1lido. Deve ser Antecipa\u00e7\u00e3o, Suplementa\u00e7\u00e3o ou Transfer\u00eancia."));
		}

		// validarLimite throws when no limit is set for this user and event. It returns false only
		// when the value exceeds the limit.
		if (validarLimite(jdbc, codUsuLiberador, tipo, transfVO.asBigDecimal("VALOR"), codGrupoUsu)) {
			transfVO.setProperty("STATUS", "A");
			transfVO.setProperty("CODUSULIB", codUsuLiberador);
			transferenciaEntity.setValueObject((EntityVO) transfVO);

			//Exclui todas as necessidades que ainda estão pendentes, excluindo a linha efetivada.
			tipo = transfVO.asString("TIPO");
			
			// Deletes the item's other negative-sign rows whose TIPO differs from the approved
			// one. Rows of the same type are kept for the status update below.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Transferencia",
					"this.NUMTRANSF = ? AND this.SEQUENCIAITE = ? AND this.TIPO <> ? AND this.SINAL = -1",
					new Object[] {liberacao.numTransf, liberacao.seqIte, tipo }));
			
			//Se for antecipação, gera uma nova necessidade.
			if (ANTECIPACAO.equals(tipo)) {
				// gerarAntecipacao creates negative-sign rows drawn from the balances that
				// queTGMMET.sql returns, and throws if those balances cannot cover VALOR.
				gerarAntecipacao(jdbc, transfVO, dwfEntityFacade);
			}
			
			//Atualiza todas as Originais para aprovadas.
			if (ANTECIPACAO.equals(tipo) || TRANSFERENCIA.equals(tipo)) {
				NativeSql updAprovTransf = null;
				
				try {
					updAprovTransf = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "updAprovTransf.sql");
					updAprovTransf.setNamedParameter("CODUSULIB", codUsuLiberador);
					updAprovTransf.setNamedParameter("DTALTER", transfVO.asTimestamp("DTALTER"));
					updAprovTransf.setNamedParameter("STATUS", "A");
					updAprovTransf.setNamedParameter("NUMTRANSF", transfVO.asBigDecimal("NUMTRANSF"));
					updAprovTransf.setNamedParameter("SEQUENCIAITE", transfVO.asBigDecimal("SEQUENCIAITE"));
					updAprovTransf.setNamedParameter("TIPO", transfVO.asString("TIPO"));
					updAprovTransf.executeUpdate();
				} finally {
					NativeSql.releaseResources(updAprovTransf);					
				}
			}

			// Verifica se o pedido está relacionado a um financeiro e
			// se o mesmo deve ser aprovado, pois o processamento estava represado por conta da liberação de limite orçamentario.
			if (!BigDecimalUtil.isEmpty(transfVO.asBigDecimal("NUFIN"))
					&& BigDecimalUtil.isEmpty(transfVO.asBigDecimal("NUNOTA"))) {
				BigDecimal qtdPendencia = temPendencia(jdbc, transfVO.asBigDecimal("NUFIN"));

				// Runs only when temPendencia counts no open rows for that financial record. The
				// update touches only a VLRDESDOB of 0, so running it again changes nothing.
				if (BigDecimalUtil.isEmpty(qtdPendencia)) {
					NativeSql updTGFFIN = null;
					try {
						updTGFFIN = new NativeSql(jdbc);
						
						updTGFFIN.appendSql(" UPDATE TGFFIN SET VLRDESDOB = VLRALIBERAR ");
						updTGFFIN.appendSql(" WHERE NUFIN = :NUFIN ");
						updTGFFIN.appendSql("   AND VLRDESDOB = 0 ");
						updTGFFIN.setNamedParameter("NUFIN", transfVO.asBigDecimal("NUFIN"));
						
						updTGFFIN.executeUpdate();
					} finally {
						NativeSql.releaseResources(updTGFFIN);
					}
				}
			}
			
			// Verifica se a nota possui pendências nos limites orçamentários e
			// se deve processar o EVENTO 44.
			processaEvento44(jdbc, transfVO.asBigDecimal("NUNOTA"), dwfEntityFacade);
		} else {

			// This branch runs when the value is over the releaser's limit. A row at GRAU 1 or
			// lower cannot be escalated and fails with CORE_E02176.
			if (transfVO.asInt("GRAU") <= 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02176",
						new Exception("N\u00e3o existe al\u00e7ada para liberar esta solicita\u00e7\u00e3o."));
			}

			NativeSql queUsuResp = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class,
					"queUsuResp.sql");
			BigDecimal intCRPai;
			
			// When temTSICEU returns true, removing these two markers uncomments the block between
			// them in queUsuResp.sql. CODEMP is then bound from the financial record, the note, or
			// zero, in that order of preference.
			if (temTSICEU(jdbc)) {
				queUsuResp.removeSQLComment("/* alterado no fonte");
				queUsuResp.removeSQLComment("alterado no fonte */");
				
				if (!BigDecimalUtil.isEmpty(transfVO.asBigDecimal("NUFIN"))) {
					DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
							new Object[] { transfVO.asBigDecimal("NUFIN") });
					queUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
				} else if (!BigDecimalUtil.isEmpty(transfVO.asBigDecimal("NUNOTA"))) {
					DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { transfVO.asBigDecimal("NUNOTA") });
					queUsuResp.setNamedParameter("CODEMP", cabVO.asBigDecimal("CODEMP"));
				} else {
					queUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
				}
			}

			queUsuResp.setNamedParameter("CODCENCUS", transfVO.asBigDecimal("CODCENCUS"));

			ResultSet rsUsuResp = queUsuResp.executeQuery();

			// Climbs the cost-center hierarchy through CODCENCUSPAI. It keeps climbing while the
			// current responsible has a GRAU at least the row's, is the releaser, or has the
			// releaser as an active substitute. For example, with a row at GRAU 3, a responsible
			// at GRAU 3 moves the search to the parent, where a different user at GRAU 2 stops it.
			while ((rsUsuResp.next())
					&& ((rsUsuResp.getInt("GRAU") >= transfVO.asInt("GRAU"))
							|| ((rsUsuResp.getBigDecimal("CODUSURESP").compareTo(codUsuLiberador) == 0)
									|| ((usuarioSuplente(jdbc, rsUsuResp.getBigDecimal("CODUSURESP"), codUsuLiberador)))))) {

				intCRPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");

				rsUsuResp.close();

				queUsuResp.setNamedParameter("CODCENCUS", intCRPai);

				rsUsuResp = queUsuResp.executeQuery();
			}

			if (BigDecimalUtil.isEmpty(rsUsuResp.getBigDecimal("CODUSURESP"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02177",
						new Exception("N\u00e3o existe al\u00e7ada para liberar essa solicita\u00e7\u00e3o."));
			}

			// With "S", the row is handed to the found responsible. STATUS "P" becomes "1", and a
			// numeric status n becomes n + 1 (for example "2" becomes "3"). Any other non-numeric
			// status makes Integer.parseInt throw.
			if ("S".equals(liberacao.alterouUsuLiberador)) {
				transfVO.setProperty("CODUSULIB", rsUsuResp.getBigDecimal("CODUSURESP"));
				transfVO.setProperty("GRAU", rsUsuResp.getBigDecimal("GRAU"));

				if ("P".equals(transfVO.asString("STATUS"))) {
					transfVO.setProperty("STATUS", String.valueOf(1));
				} else {
					transfVO.setProperty("STATUS", String.valueOf(Integer.parseInt(transfVO.asString("STATUS")) + 1));
				}
				
				transfVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				
				transferenciaEntity.setValueObject((EntityVO) transfVO);

			} else if (StringUtils.getEmptyAsNull(liberacao.alterouUsuLiberador) == null) {
				Element result = new Element("alteraLiberador");

				result.setAttribute("nomeUsu", String.valueOf(rsUsuResp.getString("NOMEUSU")));

				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.alterar.usuario.liberador", result);

				throw new ServiceCanceledException();
			}
		}
		
		BigDecimal nuNota = null;
		
		// For a row with no note but a positive NUFIN, the note comes from the financial record
		// with ORIGEM 'E' and that NUFIN, or is zero when that note is null. Otherwise the row's
		// own NUNOTA is used, and a null result becomes zero on return.
		if (BigDecimalUtil.isEmpty(transfVO.asBigDecimal("NUNOTA")) && 
			transfVO.asBigDecimal("NUFIN").compareTo(BigDecimal.ZERO) > 0) {
			Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"Financeiro", "this.ORIGEM = 'E' AND this.NUFIN = ?", 
					new Object[] { transfVO.asBigDecimal("NUFIN") }));
			
			if (!financeiros.isEmpty()) {
				DynamicVO finVO = (DynamicVO)financeiros.iterator().next();
				
				nuNota = finVO.asBigDecimalOrZero("NUNOTA");
			} else {
				nuNota = transfVO.asBigDecimalOrZero("NUNOTA");
			}
		} else {
			nuNota = transfVO.asBigDecimal("NUNOTA");
		}
		
		return BigDecimalUtil.getValueOrZero(nuNota);
	}
    
    /**
     * Returns true when TSISUPL holds a row naming codUsu as the substitute of codUsuResp, with
     * the database's current date between DTINICIO and DTFIM inclusive. Failures are wrapped under
     * CORE_E02179.
     */
    private boolean usuarioSuplente(JdbcWrapper jdbc, BigDecimal codUsuResp, BigDecimal codUsu) throws Exception {
		NativeSql queTSISUPL = null;
		ResultSet rsTSISUPL = null;
		
		try {
			queTSISUPL = new NativeSql(jdbc);
			
			queTSISUPL.appendSql("SELECT CODUSU");
			queTSISUPL.appendSql(" FROM TSISUPL ");
			queTSISUPL.appendSql(" WHERE CODUSU = :CODLIBERADOR ");
			queTSISUPL.appendSql(" AND CODUSUSUPL = :CODUSUARIO ");
			queTSISUPL.appendSql(" AND DTINICIO <= dbDate() ");
			queTSISUPL.appendSql(" AND DTFIM >= dbDate() ");
			
			queTSISUPL.setNamedParameter("CODLIBERADOR", codUsuResp);
			queTSISUPL.setNamedParameter("CODUSUARIO", codUsu);
			
			rsTSISUPL = queTSISUPL.executeQuery();
			
			if (rsTSISUPL.next()) {
				return true;
			}
			
			JdbcUtils.closeResultSet(rsTSISUPL);
			
		} catch (Exception e) {			
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02179", new Exception(e));
		} finally {
			NativeSql.releaseResources(queTSISUPL);
		}
		
		return false;
	}
	
	/**
	 * Returns true whenever the count query yields a row. The QTD value itself is never read.
	 */
	private boolean temTSICEU(JdbcWrapper jdbc) throws Exception {
		NativeSql queTSICEU = null;
		ResultSet rsTSICEU = null;
		
		try {
			queTSICEU = new NativeSql(jdbc);
			
			queTSICEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD");
			queTSICEU.appendSql(" FROM TSICEU ");
			
			rsTSICEU = queTSICEU.executeQuery();
			
			if (rsTSICEU.next()) {
				return true;
			}
			
			JdbcUtils.closeResultSet(rsTSICEU);
			
		} catch (Exception e) {			
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02180", new Exception(e));
		} finally {
			NativeSql.releaseResources(queTSICEU);
		}
		
		return false;
	}
	
	/**
	 * Requests a liberation for event 44 on a note, but only under three conditions. The note must
	 * exist, its operation type must have EXIGELIBSEMPRE "S", and TSILIB must have no event-44 row
	 * yet for it under TGFCAB or TGFITE. The last condition keeps a second approval from filing a
	 * duplicate request. The request carries VLRNOTA as both values and the current user.
	 */
	private void processaEvento44(JdbcWrapper jdbc, BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception, MGEModelException {
		if (!BigDecimalUtil.isEmpty(nuNota)) {
			final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",new Object[] { nuNota });
			final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			
			if ("S".equals(topVO.asString("EXIGELIBSEMPRE"))) {
				NativeSql queEvento44 = null;
				ResultSet rsEvento44 = null;
				
				try {
					queEvento44 = new NativeSql(jdbc);
					
					queEvento44.appendSql("SELECT COUNT(*) AS QTDLIB");
					queEvento44.appendSql(" FROM TSILIB ");
					queEvento44.appendSql(" WHERE NUCHAVE = :NUNOTA ");
					queEvento44.appendSql(" AND TABELA IN ('TGFCAB', 'TGFITE') ");
					queEvento44.appendSql(" AND EVENTO = 44 ");
					queEvento44.setNamedParameter("NUNOTA", nuNota);
					
					rsEvento44 = queEvento44.executeQuery();
					
					if (rsEvento44.next()) {
						if (BigDecimal.ZERO.compareTo(rsEvento44.getBigDecimal("QTDLIB")) == 0) {
							final LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(
									nuNota, "TGFCAB", 44, BigDecimalUtil.ZERO_VALUE,"", BigDecimal.ZERO, 
									cabVO.asBigDecimal("VLRNOTA"), cabVO.asBigDecimal("VLRNOTA"),
									BigDecimalUtil.ZERO_VALUE, AuthenticationInfo.getCurrent().getUserID());
							
							LiberacaoAlcadaHelper.processarLiberacao(solicitacao);
						}
					}
					
					JdbcUtils.closeResultSet(rsEvento44);
					
				} catch (Exception e) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02181", new Exception(e));
				} finally {
					NativeSql.releaseResources(queEvento44);
				}
			}
		}
	}
	
	/**
	 * Counts the TGMTRA rows for this financial record that have NUNOTA 0, a STATUS other than A
	 * and a TIPO other than M. The caller treats a zero or empty count as nothing pending.
	 * Failures are wrapped under CORE_E02182.
	 */
	private BigDecimal temPendencia(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
		NativeSql queTemPendencia = null;
		ResultSet rsTemPendencia = null;
		BigDecimal qtdPendencias = BigDecimal.ZERO;
		
		try {
			queTemPendencia = new NativeSql(jdbc);
			
			queTemPendencia.appendSql("SELECT COUNT(*) AS QTDPENDENCIA ");
			queTemPendencia.appendSql(" FROM TGMTRA ");
			queTemPendencia.appendSql(" WHERE NUNOTA = 0 ");
			queTemPendencia.appendSql(" AND NUFIN = :NUFIN ");
			queTemPendencia.appendSql(" AND STATUS <> 'A' ");
			queTemPendencia.appendSql(" AND TIPO <> 'M' ");
			
			queTemPendencia.setNamedParameter("NUFIN", nuFin);
			
			rsTemPendencia = queTemPendencia.executeQuery();
			
			if (rsTemPendencia.next()) {
				qtdPendencias = rsTemPendencia.getBigDecimal("QTDPENDENCIA");
			}
			
			JdbcUtils.closeResultSet(rsTemPendencia);
			
		} catch (Exception e) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02182", new Exception(e));
		} finally {
			NativeSql.releaseResources(queTemPendencia);
		}
		
		return qtdPendencias;
	}
	
	/**
	 * Checks the releaser's limit. Type A maps to event 33, S to 34 and T to 35. The first limit
	 * row found decides the outcome: a "P" TIPOEVENTO is refused, "M" compares the value plus this
	 * month's total released by the user for the same type, and any other TIPOEVENTO compares the
	 * value alone. For example, with "M", a limit of 10000 and 7000 already released, a value of
	 * 2500 gives 9500 and passes, while 3500 gives 10500 and fails. A value equal to the limit
	 * passes.
	 */
	private boolean validarLimite(JdbcWrapper jdbc, BigDecimal codUsuLiberador, String tipo, BigDecimal valor, BigDecimal codGrupoUsu) throws Exception {
		NativeSql queTSILIM = null;
		ResultSet rsTSILIM = null;
		boolean limiteValido = true;
		
		try {
			queTSILIM = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "queTSILIMOrcamento.sql");
			queTSILIM.setNamedParameter("CODUSU", codUsuLiberador);
			queTSILIM.setNamedParameter("CODGRUPO", codGrupoUsu);
			
			int evento = 0;
			
			if (ANTECIPACAO.equals(tipo)) {
				evento = 33;
			} else if (SUPLEMENTACAO.equals(tipo)) {
				evento = 34;
			} else if (TRANSFERENCIA.equals(tipo)) {
				evento = 35;
			} else {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02184", new Exception("Tipo de solicita\u00e7\u00e3o inv\u00e1lida"));
			}
			
			queTSILIM.setNamedParameter("EVENTO", evento);
			
			rsTSILIM = queTSILIM.executeQuery();
			
			if (rsTSILIM.next()) {
				if ("P".equals(rsTSILIM.getString("TIPOEVENTO"))) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02186", new Exception("Sistema n\u00e3o est\u00e1 preparado para libera\u00e7\u00e3o or\u00e7ament\u00e1ria por percentual."));					
				} else if ("M".equals(rsTSILIM.getString("TIPOEVENTO"))) {
					NativeSql queTotLiberado = null;					
					
					try {
						queTotLiberado = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "queTotLiberado.sql");
						queTotLiberado.setNamedParameter("CODUSULIB", codUsuLiberador);
						// The month window is taken from the current server time, not from the
						// transfer's reference date.
						queTotLiberado.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(TimeUtils.getNow().getTime())));
						queTotLiberado.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getNow().getTime())));
						queTotLiberado.setNamedParameter("TIPO", tipo);
						
						ResultSet rsTotLiberado = queTotLiberado.executeQuery();
						
						if (rsTotLiberado.next()) {
							BigDecimal totLiberado = valor.add(rsTotLiberado.getBigDecimal("TOTALLIB"));
							
							if (totLiberado.compareTo(rsTSILIM.getBigDecimal("LIMITE")) > 0) {
								limiteValido = false;
							}
						} else {
							limiteValido = false;
						}
						
						JdbcUtils.closeResultSet(rsTotLiberado);
						
					} finally {
						NativeSql.releaseResources(queTotLiberado);
					}
				} else {
					if (valor.compareTo(rsTSILIM.getBigDecimal("LIMITE")) > 0) {
						limiteValido = false;
					}
				}
			} else {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02185", new Exception("Liberador n\u00e3o previsto para este tipo de libera\u00e7\u00e3o."));
			}
			
			JdbcUtils.closeResultSet(rsTSILIM);
			
		} catch (Exception e) {
			// Every failure, including the specific ones raised above, is wrapped again under
			// CORE_E02183.
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02183", new Exception(e));
		} finally {
			NativeSql.releaseResources(queTSILIM);
		}
		
		return limiteValido;
	}
	
	/**
	 * Covers an anticipation with balances returned by queTGMMET.sql for the same goal key. It
	 * creates one clone of the approved row per balance row, with that row's DTREF, SINAL -1 and
	 * VALOR equal to the smaller of the remaining amount and SALDO. For example, VALOR 500 over
	 * balances of 200 and 400 gives rows of 200 and 300.
	 */
	private void gerarAntecipacao(JdbcWrapper jdbc, DynamicVO transfVO, EntityFacade dwfEntityFacade) throws Exception {
		NativeSql queTGMMET = null;
		ResultSet rsTGMMET = null;
		
		try {
			
			BigDecimal valor = transfVO.asBigDecimal("VALOR");
			
			queTGMMET = new NativeSql(jdbc, LiberacaoLimitesOrcamentariosSPBean.class, "queTGMMET.sql");
			queTGMMET.setNamedParameter("CODMETA", transfVO.asBigDecimal("CODMETA"));
			queTGMMET.setNamedParameter("DTREF", transfVO.asTimestamp("DTREF"));
			queTGMMET.setNamedParameter("CODEMP", transfVO.asBigDecimal("CODEMP"));
			queTGMMET.setNamedParameter("CODCENCUS", transfVO.asBigDecimal("CODCENCUS"));
			queTGMMET.setNamedParameter("CODNAT", transfVO.asBigDecimal("CODNAT"));
			queTGMMET.setNamedParameter("CODPROJ", transfVO.asBigDecimal("CODPROJ"));
			queTGMMET.setNamedParameter("CODPARC", transfVO.asBigDecimal("CODPARC"));
			queTGMMET.setNamedParameter("CODREG", transfVO.asBigDecimal("CODREG"));
			queTGMMET.setNamedParameter("CODGER", transfVO.asBigDecimal("CODGER"));
			queTGMMET.setNamedParameter("CODVEND", transfVO.asBigDecimal("CODVEND"));
			queTGMMET.setNamedParameter("CODPROD", transfVO.asBigDecimal("CODPROD"));
			queTGMMET.setNamedParameter("CODGRUPOPROD", transfVO.asBigDecimal("CODGRUPOPROD"));
			queTGMMET.setNamedParameter("CODLOCAL", transfVO.asBigDecimal("CODLOCAL"));
			queTGMMET.setNamedParameter("MARCA", transfVO.asString("MARCA"));
			queTGMMET.setNamedParameter("CONTROLE", transfVO.asString("CONTROLE"));
			queTGMMET.setNamedParameter("CODCID", transfVO.asBigDecimal("CODCID"));
			queTGMMET.setNamedParameter("CODUF", transfVO.asBigDecimal("CODUF"));
			queTGMMET.setNamedParameter("CODPAIS", transfVO.asBigDecimal("CODPAIS"));
			queTGMMET.setNamedParameter("CODTIPPARC", transfVO.asBigDecimal("CODTIPPARC"));
			
			// New rows continue numbering after the approved row's SEQUENCIA. For example, 4
			// yields 5, then 6.
			int sequencia = transfVO.asInt("SEQUENCIA");
			
			rsTGMMET = queTGMMET.executeQuery();
			
			while (rsTGMMET.next() && BigDecimal.ZERO.compareTo(valor) < 0) {
				sequencia++;
				
				// The clone keeps every other property of the approved row, including its TIPO and
				// STATUS.
				DynamicVO transfOrigVO = transfVO.buildClone();
				
				transfOrigVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia));
				transfOrigVO.setProperty("DTREF", rsTGMMET.getTimestamp("DTREF"));
				transfOrigVO.setProperty("SINAL", BigDecimal.ONE.negate());
				
				if (valor.compareTo(rsTGMMET.getBigDecimal("SALDO")) > 0) {
					transfOrigVO.setProperty("VALOR", rsTGMMET.getBigDecimal("SALDO"));
					valor = valor.subtract(rsTGMMET.getBigDecimal("SALDO"));
				} else {
					transfOrigVO.setProperty("VALOR", valor);
					valor = BigDecimal.ZERO;
				}
				
				final PersistentLocalEntity persistentTransferencia = EntityFacadeFactory.getDWFFacade().
						createEntity("Transferencia", (EntityVO) transfOrigVO);
				persistentTransferencia.getValueObject();
			}
			
			// A positive remainder means the balances ran out. The CORE_E02188 raised here is then
			// wrapped under CORE_E02187 by the catch below.
			if (BigDecimal.ZERO.compareTo(valor) < 0) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02188", 
						new Exception("N\u00e3o encontramos saldo suficiente para completar sua antecipa\u00e7\u00e3o. Opera\u00e7\u00e3o cancelada."));
			}
			
		} catch (Exception e) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02187", new Exception(e));
		} finally {
			JdbcUtils.closeResultSet(rsTGMMET);
			NativeSql.releaseResources(queTGMMET);
		}
	}
    
    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbPassivate() throws EJBException, RemoteException {}

    public void ejbRemove() throws EJBException, RemoteException {}

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.sessionContext = ctx;
    }
    
    /**
     * Marks the container transaction rollback-only before rethrowing, so any work already done in
     * the failing request is not committed. This requires the sessionContext to have been set.
     */
    private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        this.sessionContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
    
    /**
     * Result of getRealizado. Both values stay null and the count stays 0 when no goal
     * configuration row is found.
     */
    private static class ValoresRealizado{
		private BigDecimal realizado;
		private BigDecimal realizadoAno;
		private int linhasAtualizadas;
	}
    
    /**
     * Figures returned by exibirAcumulado, serialized field by field by Gson. Every amount starts
     * at zero, so a query with no row shows 0. dhAlteracao stays null unless the period query
     * returns a row.
     */
    private static class Acumulado{
    	private BigDecimal vlrPrev = BigDecimal.ZERO;
    	private BigDecimal vlrSuplem = BigDecimal.ZERO;
    	private BigDecimal vlrAntecip = BigDecimal.ZERO;
    	private BigDecimal vlrTransf = BigDecimal.ZERO;
    	private BigDecimal vlrTransfSaldo = BigDecimal.ZERO;
    	private BigDecimal vlrComprom = BigDecimal.ZERO;
    	private BigDecimal vlrSaldo = BigDecimal.ZERO;    	
    	private BigDecimal vlrPend = BigDecimal.ZERO;
    	private BigDecimal vlrRealizado = BigDecimal.ZERO;
    	private BigDecimal vlrPrevAno = BigDecimal.ZERO;
    	private BigDecimal vlrSuplemAno = BigDecimal.ZERO;
    	private BigDecimal vlrAntecipAno = BigDecimal.ZERO;
    	private BigDecimal vlrTransfAno = BigDecimal.ZERO;
    	private BigDecimal vlrTransfSaldoAno = BigDecimal.ZERO;
    	private BigDecimal vlrCompromAno = BigDecimal.ZERO;
    	private BigDecimal vlrSaldoAno = BigDecimal.ZERO;
    	private BigDecimal vlrPendAno = BigDecimal.ZERO;
    	private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;
    	private Timestamp dhAlteracao;
    	
    	/**
    	 * Computes the period balance as prev + suplem + antecip + transf + transfSaldo −
    	 * realizado − comprom. For example, 1000 + 200 + 0 + 100 + 0 − 600 − 300 = 400. The
    	 * pending amount is not included.
    	 */
    	public void calcularSaldo() {
    		vlrSaldo = vlrPrev.
        			add(vlrSuplem).
        			add(vlrAntecip).
        			add(vlrTransf).
        			add(vlrTransfSaldo).
        			subtract(vlrRealizado).
        			subtract(vlrComprom);
    	}
    	
    	/**
    	 * Applies the same formula as calcularSaldo to the year amounts.
    	 */
    	public void calcularSaldoAno() {
    		vlrSaldoAno = vlrPrevAno.
    				add(vlrSuplemAno).
    				add(vlrAntecipAno).
    				add(vlrTransfAno).
    				add(vlrTransfSaldoAno).
    				subtract(vlrRealizadoAno).
    				subtract(vlrCompromAno);
    	}
		
		public BigDecimal getVlrPrev() {
			return vlrPrev;
		}
		public void setVlrPrev(BigDecimal vlrPrev) {
			this.vlrPrev = vlrPrev;
		}
		public BigDecimal getVlrSuplem() {
			return vlrSuplem;
		}
		public void setVlrSuplem(BigDecimal vlrSuplem) {
			this.vlrSuplem = vlrSuplem;
		}
		public BigDecimal getVlrAntecip() {
			return vlrAntecip;
		}
		public void setVlrAntecip(BigDecimal vlrAntecip) {
			this.vlrAntecip = vlrAntecip;
		}
		public BigDecimal getVlrTransf() {
			return vlrTransf;
		}
		public void setVlrTransf(BigDecimal vlrTransf) {
			this.vlrTransf = vlrTransf;
		}
		public BigDecimal getVlrTransfSaldo() {
			return vlrTransfSaldo;
		}
		public void setVlrTransfSaldo(BigDecimal vlrTransfSaldo) {
			this.vlrTransfSaldo = vlrTransfSaldo;
		}
		public BigDecimal getVlrComprom() {
			return vlrComprom;
		}
		public void setVlrComprom(BigDecimal vlrComprom) {
			this.vlrComprom = vlrComprom;
		}
		public BigDecimal getVlrSaldo() {
			return vlrSaldo;
		}
		public void setVlrSaldo(BigDecimal vlrSaldo) {
			this.vlrSaldo = vlrSaldo;
		}
		public BigDecimal getVlrPend() {
			return vlrPend;
		}
		public void setVlrPend(BigDecimal vlrPend) {
			this.vlrPend = vlrPend;
		}
		public BigDecimal getVlrRealizado() {
			return vlrRealizado;
		}
		public void setVlrRealizado(BigDecimal vlrRealizado) {
			this.vlrRealizado = vlrRealizado;
		}
		public BigDecimal getVlrPrevAno() {
			return vlrPrevAno;
		}
		public void setVlrPrevAno(BigDecimal vlrPrevAno) {
			this.vlrPrevAno = vlrPrevAno;
		}
		public BigDecimal getVlrSuplemAno() {
			return vlrSuplemAno;
		}
		public void setVlrSuplemAno(BigDecimal vlrSuplemAno) {
			this.vlrSuplemAno = vlrSuplemAno;
		}
		public BigDecimal getVlrAntecipAno() {
			return vlrAntecipAno;
		}
		public void setVlrAntecipAno(BigDecimal vlrAntecipAno) {
			this.vlrAntecipAno = vlrAntecipAno;
		}
		public BigDecimal getVlrTransfAno() {
			return vlrTransfAno;
		}
		public void setVlrTransfAno(BigDecimal vlrTransfAno) {
			this.vlrTransfAno = vlrTransfAno;
		}
		public BigDecimal getVlrTransfSaldoAno() {
			return vlrTransfSaldoAno;
		}
		public void setVlrTransfSaldoAno(BigDecimal vlrTransfSaldoAno) {
			this.vlrTransfSaldoAno = vlrTransfSaldoAno;
		}
		public BigDecimal getVlrCompromAno() {
			return vlrCompromAno;
		}
		public void setVlrCompromAno(BigDecimal vlrCompromAno) {
			this.vlrCompromAno = vlrCompromAno;
		}
		public BigDecimal getVlrSaldoAno() {
			return vlrSaldoAno;
		}
		public void setVlrSaldoAno(BigDecimal vlrSaldoAno) {
			this.vlrSaldoAno = vlrSaldoAno;
		}
		public BigDecimal getVlrPendAno() {
			return vlrPendAno;
		}
		public void setVlrPendAno(BigDecimal vlrPendAno) {
			this.vlrPendAno = vlrPendAno;
		}
		public BigDecimal getVlrRealizadoAno() {
			return vlrRealizadoAno;
		}
		public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
			this.vlrRealizadoAno = vlrRealizadoAno;
		}
		public Timestamp getDhAlteracao() {
			return dhAlteracao;
		}
		public void setDhAlteracao(Timestamp dhAlteracao) {
			this.dhAlteracao = dhAlteracao;
		}
		
    }
    
    /**
     * Input to the private liberar. The three BigDecimal fields together form the Transferencia
     * primary key that the method loads.
     */
    private static class LiberacaoParam{
    	private BigDecimal numTransf;
		private BigDecimal sequencia;
		private BigDecimal seqIte;
		private String usuario;
		private String senha;
		private boolean isLiberador;
		private String alterouUsuLiberador;
    }
}
