/*
 * Reads and writes the credential records kept per business process, and finds which processes
 * still need a credential created or republished. Most methods take the caller's JdbcWrapper,
 * build one NativeSql statement, map rows into ViewCredencial, ProcessoNegocio or
 * FormularioProcesso objects, and release the statement in a finally block, leaving the connection
 * to the caller. ehUtilizadoViewFlow instead opens and closes its own JDBC session from the shared
 * facade. saveProcessCredential opens its own JapeSession and writes through the entity facade
 * inside a transaction block. A credential saved here is stamped with version "01", the same value
 * the republish query compares against.
 */
package br.com.meldaria.modelcore.flow.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository;
import br.com.meldaria.modelcore.flow.model.FormularioProcesso;
import br.com.meldaria.modelcore.flow.model.ProcessoNegocio;
import br.com.meldaria.modelcore.flow.model.ViewCredencial;
import br.com.meldaria.modelcore.flow.utils.CredenciaisProcessoI18n;
import br.com.meldaria.modelcore.flow.utils.CredenciaisProcessoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Extending CredenciaisProcessoI18n supplies the i18n lookup used to build the error messages
 * thrown by ehUtilizadoViewFlow.
 */
public class CredenciaisProcessoRepositoryImpl extends CredenciaisProcessoI18n implements CredenciaisProcessoRepository{

    /**
     * One facade per repository instance, used both to open sessions in ehUtilizadoViewFlow and to
     * create and save the credential entity in saveProcessCredential.
     */
    private final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        /**
     * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#getViewsCredencial(JdbcWrapper, BigDecimal)
     */
    @Override
    public Collection<ViewCredencial> getViewsCredencial(JdbcWrapper jdbc, BigDecimal codprn) throws Exception {
        // Returns an empty list, never null, when the process has no credential rows.
        Collection<ViewCredencial> viewCredencials = new ArrayList<ViewCredencial>();
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql(" SELECT ");
            query.appendSql(" 	NOMEVIEW, CONFIG, TIPO, DHALTER, DHPUBLICACAO, VERSAOCREDENCIAL ");
            query.appendSql(" FROM ");
            query.appendSql(" 	TWFCRD ");
            query.appendSql(" WHERE ");
            query.appendSql(" 	CODPRN = :CODPRN ");
            query.setNamedParameter("CODPRN", codprn);
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                ViewCredencial cred = new ViewCredencial();
                cred.setNomeView(rs.getString("NOMEVIEW"));
                cred.setTipo(rs.getString("TIPO"));
                // CONFIG is read through the CLOB helper rather than getString, so long JSON
                // configurations are read in full.
                cred.setConfig(StringUtils.getClobFromStream(rs, "CONFIG"));
                cred.setDhAlter(rs.getTimestamp("DHALTER"));
                cred.setDhPublicacao(rs.getTimestamp("DHPUBLICACAO"));
                cred.setVersaoCredencial(rs.getString("VERSAOCREDENCIAL"));
                viewCredencials.add(cred);
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
        return viewCredencials;
    }
    
    /**
     * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#ehUtilizadoViewFlow(String, String, BigDecimal, boolean)
     */
    @Override
    public boolean ehUtilizadoViewFlow(String nomeCampo, String nomeTabela, BigDecimal codprn, boolean lancarErro) throws Exception {
		// Stays false unless some matching column is found and lancarErro is false; when
		// lancarErro is true, a match throws instead of returning.
		boolean ehUtilizado = false;
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		try {
			// Unlike the other readers, this method owns its connection, so it opens the session
			// here and closes it in the finally block below.
			jdbc = this.dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			query = new NativeSql(jdbc);
			query.appendSql("	SELECT ");
			query.appendSql("		CRD.CODPRN, ");
			query.appendSql("		CRD.NOMEVIEW, ");
			query.appendSql("		CRD.STATUS, ");
			query.appendSql("		CRD.CONFIG, ");
			query.appendSql("		PRN.NOME ");
			query.appendSql("	FROM ");
			query.appendSql("		TWFCRD CRD ");
			query.appendSql("		INNER JOIN TWFPRN PRN ON PRN.CODPRN = CRD.CODPRN ");
			query.appendSql(" WHERE ");
			// Only active processes whose credential STATUS is 'D' are checked, so credentials in
			// other states never block a removal.
			query.appendSql("   PRN.ATIVO = 'S' ");
			query.appendSql("   AND CRD.STATUS = 'D' ");
			// A null codprn drops the process filter and scans every qualifying credential of
			// every active process.
			if (codprn != null) {
				query.appendSql(" AND ");
				query.appendSql("   CRD.CODPRN = :CODPRN ");
				query.setNamedParameter("CODPRN", codprn);
			}
			ResultSet rs = query.executeQuery();
			while (rs.next()) {
			    // Blank CONFIG is turned into null first, so rows without configuration skip the
			    // column scan instead of failing to parse.
			    JsonObject configuracao = JsonUtils.convertStringToJsonObject(StringUtils.getEmptyAsNull(StringUtils.getClobFromStream(rs, "CONFIG")));
			    if (configuracao != null) {
			        JsonArray selectedcolumns = JsonUtils.getJsonArray(configuracao, "selectedcolumns");
    			    for (Iterator<JsonElement> iterator = selectedcolumns.iterator(); iterator.hasNext();) {
    			        JsonObject columnJson = (JsonObject)iterator.next();
    			        // Missing fieldNameOriginal or tableName become empty strings, so the
    			        // equals checks below cannot hit a null.
    			        String fieldName = StringUtils.getNullAsEmpty(JsonUtils.getString(columnJson, "fieldNameOriginal"));
    			        String tableName = StringUtils.getNullAsEmpty(JsonUtils.getString(columnJson, "tableName"));
    			        // An empty nomeCampo means the check is table-wide: any selected column of
    			        // nomeTabela counts as use, and the record-removal message is raised
    			        // rather than the field-removal one.
    			        if (StringUtils.isEmpty(nomeCampo)) {
    			            if (tableName.equals(nomeTabela)) {
    			                if (lancarErro) {
    			                    // The message is built from this row's CODPRN and NOME, so the
    			                    // error names the first process found using the table.
    			                    throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E07135", new BusinessException(i18n("naoPossivelRemoverRegistro", rs.getString("CODPRN"), rs.getString("NOME"))));
    			                }
    			                ehUtilizado = true;
    			                // break leaves only the column loop; later credential rows are
    			                // still scanned, but ehUtilizado stays true.
    			                break;
    			            }
    			        }else if (fieldName.equals(nomeCampo) && tableName.equals(nomeTabela)) {
    			            if (lancarErro) {
        			            throw (BusinessException)SKError.registry(TSLevel.ERROR, "CORE_E07134", new BusinessException(i18n("naoPossivelRemoverCampo", rs.getString("CODPRN"), rs.getString("NOME"))));
    			            }
    			            ehUtilizado = true;
                            break;
    			        }
    			    }
			    }
			}
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		return ehUtilizado;
	}
    
    /**
     * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#getExpressaoLigacao(JdbcWrapper, String, String)
     */
	@Override
	public String getExpressaoLigacao(JdbcWrapper jdbc, String entityName, String toEntity) throws Exception {
		String expressaoLigacao = null;
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql(" 	LIG.EXPRESSAO  ");
			query.appendSql(" FROM  ");
			query.appendSql(" 	TDDLIG LIG ");
			// The destination instance is matched by name in the join, and the origin instance by
			// name in the subquery, so the result is the link expression from entityName to
			// toEntity.
			query.appendSql(" 	INNER JOIN TDDINS INS ON INS.NUINSTANCIA = LIG .NUINSTDEST AND INS.NOMEINSTANCIA = :TOENTITY ");
			query.appendSql(" WHERE ");
			query.appendSql(" 	NUINSTORIG = ( SELECT NS.NUINSTANCIA FROM TDDINS NS WHERE NS.NOMEINSTANCIA = :ENTITYNAME ) ");
			query.setNamedParameter("TOENTITY", toEntity);
			query.setNamedParameter("ENTITYNAME", entityName);
			ResultSet rs = query.executeQuery();
			// Only the first matching row is read; with no link the method returns null.
			if(rs.next()) {
			    expressaoLigacao = StringUtils.getClobFromStream(rs, "EXPRESSAO");
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return expressaoLigacao;
	}
	
	/**
     * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#updateStatusCredencial(JdbcWrapper, BigDecimal, String, Timestamp, String, BigDecimal, boolean)
     */
	@Override
	public void updateStatusCredencial(JdbcWrapper jdbc, BigDecimal codprn, String tipoCredencial, Timestamp dhPublicacao, String status, BigDecimal codusu, boolean isPublicAuto)
			throws Exception {
		NativeSql queryUpdate = null;
		try {
			queryUpdate = new NativeSql(jdbc);
			queryUpdate.appendSql(" UPDATE TWFCRD ");
			// Publication date, status, auto-publish flag and publishing user are all overwritten
			// together, so every argument must carry its intended value, including null for a
			// cleared date.
			queryUpdate.appendSql(" 	SET DHPUBLICACAO = :DHPUBLICACAO, STATUS = :STATUS, PUBLICACAOAUTO = :PUBLICACAOAUTO, CODUSUPUBLICACAO = :CODUSUPUBLICACAO ");
			queryUpdate.appendSql(" WHERE ");
			// Every row with this process and type is updated; if none match, the update changes
			// nothing and raises no error.
			queryUpdate.appendSql(" 	CODPRN = :CODPRN AND TIPO = :TIPO");
			queryUpdate.setNamedParameter("DHPUBLICACAO", dhPublicacao);
			queryUpdate.setNamedParameter("STATUS", status);
			// The boolean is stored as 'S' or 'N', the same encoding saveProcessCredential writes
			// for PUBLICACAOAUTO.
			queryUpdate.setNamedParameter("PUBLICACAOAUTO", isPublicAuto ?"S" :"N");
			queryUpdate.setNamedParameter("CODPRN", codprn);
			queryUpdate.setNamedParameter("TIPO", tipoCredencial);
			queryUpdate.setNamedParameter("CODUSUPUBLICACAO", codusu);
			queryUpdate.executeUpdate();
		} finally {
			NativeSql.releaseResources(queryUpdate);
		}
	}
	
	/**
	 * Consulta as propriedades Variáveis e tarefas iniciais para formar a lista
	 * de processo a ter as credenciais geradas.
	 */
	@Override
	public Collection<ProcessoNegocio> getProcessListNeedCredential(JdbcWrapper jdbc) throws Exception {
	    Collection<ProcessoNegocio> processList = new ArrayList<ProcessoNegocio>();
	    NativeSql query = null;
	    try {
	        query = new NativeSql(jdbc);
            query.appendSql("  SELECT  ");
            query.appendSql("  	 PRN.CODPRN, PRN.VERSAO ");
            query.appendSql("  FROM  ");
            query.appendSql("	 TWFPRN PRN ");
            // Each process row is joined to its elements of TIPO 'P' in the same version, and the
            // result has no DISTINCT, so a process with two qualifying 'P' elements is listed
            // twice.
            query.appendSql("  	 INNER JOIN TWFELE ELE ON (ELE.CODPRN = PRN.CODPRN AND ELE.VERSAO= PRN.VERSAO AND ELE.TIPO = 'P') ");
            query.appendSql("  WHERE ");
            // Processes that already have any credential row are skipped;
            // getProcessListNeedRepublishCredential covers those.
            query.appendSql("  	 NOT EXISTS(SELECT 1 FROM TWFCRD WHERE CODPRN = PRN.CODPRN) ");
            // A null ATIVO is treated as 'N', so only processes explicitly marked 'S' are listed.
            query.appendSql("    AND nullvalue(PRN.ATIVO, 'N') = 'S' ");
            // Only the highest VERSAO of each process is considered.
            query.appendSql("  	 AND PRN.VERSAO = (SELECT MAX(N.VERSAO) FROM TWFPRN N WHERE N.CODPRN = PRN.CODPRN) ");
            query.appendSql("    AND ( ");
            query.appendSql("   		EXISTS (SELECT 1 FROM TWFFORM ORM WHERE ORM.NUELE = ELE.NUELE AND ORM.CONFIGCAMPOS IS NOT NULL) ");
            query.appendSql("   		OR EXISTS (SELECT 1 FROM TWFVAR VAR WHERE VAR.NUELE = ELE.NUELE) ");
            query.appendSql("    ) ");
            ResultSet rs = query.executeQuery();
            while(rs.next()) {
                processList.add(new ProcessoNegocio(rs.getBigDecimal("CODPRN"), rs.getBigDecimal("VERSAO")));
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
	    return processList;
	}
	
	/**
     * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#getFormsVisibleFieldsByProcess(JdbcWrapper, BigDecimal, BigDecimal)
     */
	@Override
	public Collection<FormularioProcesso> getFormsVisibleFieldsByProcess(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao) throws Exception {
	    // Forms are keyed by NOMEINSTANCIA so that several form rows for the same entity merge
	    // into one FormularioProcesso.
	    Map<String, FormularioProcesso> forms = new HashMap<String, FormularioProcesso>();
	    NativeSql query = null;
	    try {
	        query = new NativeSql(jdbc);
            query.appendSql("  SELECT ");
            query.appendSql("  	 ORM.NOMEINSTANCIA, ORM.CONFIGCAMPOS, ORM.TIPO ");
            query.appendSql("  FROM  ");
            query.appendSql("  	 TWFELE ELE ");
            query.appendSql("  	 INNER JOIN TWFFORM ORM ON (ORM.NUELE = ELE.NUELE AND ORM.CONFIGCAMPOS IS NOT NULL AND ORM.ESCOPO = 'P') ");
            query.appendSql("  WHERE  ");
            query.appendSql("  	 ELE.CODPRN = :CODPRN ");
            query.appendSql("    AND ELE.VERSAO = :VERSAO ");
            query.setNamedParameter("CODPRN", codprn);
            query.setNamedParameter("VERSAO", versao);
            ResultSet rs = query.executeQuery();
            while(rs.next()) {
                // Rows whose CONFIGCAMPOS does not convert to a JSON object are skipped and add no
                // form.
                JsonObject jsonObject = JsonUtils.convertStringToJsonObject(rs.getString("CONFIGCAMPOS"));
                if (jsonObject != null) {
                    String entityName = rs.getString("NOMEINSTANCIA");
                    FormularioProcesso form = forms.get(entityName);
                    if (form == null) {
                        // For a merged entity the TIPO comes from the first row read; later rows
                        // only add fields.
                        form = new FormularioProcesso(entityName, rs.getString("TIPO"));
                    }
                    for (Iterator<JsonElement> iterator = jsonObject.getAsJsonArray("properties").iterator(); iterator.hasNext();) {
                        JsonObject json = (JsonObject) iterator.next();
                        // A field is kept only when its "visivel" value converts to true; e.g. two
                        // rows for entity A, one with visible "X" and one with visible "Y", yield
                        // one form A with fields X and Y.
                        if (StringUtils.toBoolean(JsonUtils.getString(json, "visivel"))) {
                            form.addCampo(JsonUtils.getString(json, "nome"));
                        }
                    }
                    // Putting the form back on every row also registers a newly created form the
                    // first time its entity is seen.
                    forms.put(entityName, form);
                }
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
	    // The map's values are returned, so their order follows HashMap ordering, not query order.
	    return forms.values();
	}
	
	/**
	 * @see br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository#getEmbeddedVisibleFieldsForm(JdbcWrapper, BigDecimal, BigDecimal)
	 */
	@Override
	public FormularioProcesso getEmbeddedVisibleFieldsForm(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao) throws Exception {
	    NativeSql query = null;
	    try {
	        query = new NativeSql(jdbc);
            query.appendSql("  SELECT ");
            query.appendSql("  	  DISTINCT VAR.NOME, VAR.TIPO ");
            query.appendSql("  FROM  ");
            query.appendSql("  	  TWFELE ELE ");
            query.appendSql("  	  INNER JOIN TWFVAR VAR ON (VAR.NUELE = ELE.NUELE) ");
            query.appendSql("  	  INNER JOIN TWFPRV PRV ON (PRV.NUVAR = VAR.NUVAR) ");
            query.appendSql("  WHERE  ");
            query.appendSql("  	  ELE.CODPRN = :CODPRN ");
            query.appendSql("     AND ELE.VERSAO = :VERSAO ");
            // A variable qualifies when its element is of TIPO 'T' or when it has an
            // 'initialization' property whose value is 'S'; PRV.VALOR is converted to text before
            // the comparison.
            query.appendSql("     AND ( ELE.TIPO = 'T' OR ( PRV.NOME = 'initialization' AND convertToChar(PRV.VALOR) = 'S' )) ");
            query.setNamedParameter("CODPRN", codprn);
            query.setNamedParameter("VERSAO", versao);
            ResultSet rs = query.executeQuery();
            // A Set removes repeated variable names across elements, on top of the DISTINCT in the
            // query.
            Set<String> arrayCampos = new HashSet<String>();
            while(rs.next()) {
                arrayCampos.add(rs.getString("NOME"));
            }
            rs.close();
            // With no qualifying variables the method returns null rather than an empty form, so
            // callers must check for null.
            if (arrayCampos.size() > 0) {
                // The embedded form gets a name derived from process code and version, and type
                // "E", distinct from the "P"-scoped forms read by getFormsVisibleFieldsByProcess.
                FormularioProcesso form = new FormularioProcesso(CredenciaisProcessoUtils.getEmbeddedEntityName(codprn, versao), "E");
                form.setCampos(arrayCampos);
                return form;
            }
        } finally {
            NativeSql.releaseResources(query);
        }
	    return null;
	}
	
	/**
     * Salva credencial no fluxo
     */
	@Override
	public void saveProcessCredential(final BigDecimal codprn, final String tipo, final JsonObject config, final boolean isPublicAuto, final BigDecimal codUsuAlter) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            // The session is opened here and closed in the finally block even when the save
            // throws, so callers need not hold a session of their own.
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // The property is set inside the transaction block, before the entity is
                    // saved, so it is already in place when the save runs.
                    JapeSession.putProperty("IGNORE_LISTERNER", true);//ignorar handler
                    DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CredenciaisProcesso");
                    vo.setProperty("CODPRN", codprn);
                    // The view name is built from type and process code; e.g. tipo "X" and codprn
                    // 12 give "VIEW_FLOW_X_12".
                    vo.setProperty("NOMEVIEW", "VIEW_FLOW_" + tipo + "_" + codprn);
                    vo.setProperty("TIPO", tipo);
                    // CONFIG is stored as a char array of the JSON text, the form this facade save
                    // uses for the large text column.
                    vo.setProperty("CONFIG", config.toString().toCharArray());
                    vo.setProperty("PUBLICACAOAUTO", isPublicAuto ? "S" : "N");
                    vo.setProperty("DHALTER", TimeUtils.getNow());
                    vo.setProperty("CODUSUALTER", codUsuAlter);
                    // New credentials start at "01", so the republish query, which looks for
                    // versions below "01", does not pick them up.
                    vo.setProperty("VERSAOCREDENCIAL", "01");
                    dwfFacade.saveEntity("CredenciaisProcesso", (EntityVO)vo);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
	}
	
	/**
	 * Consulta processos com credenciais mas que ainda precisam ser republicadas
	 */
	@Override
	public Collection<ProcessoNegocio> getProcessListNeedRepublishCredential(JdbcWrapper jdbc) throws Exception {
	    Collection<ProcessoNegocio> processList = new ArrayList<ProcessoNegocio>();
	    NativeSql query = null;
	    try {
	        query = new NativeSql(jdbc);
            query.appendSql("  SELECT  ");
            query.appendSql("  	 PRN.CODPRN, PRN.VERSAO ");
            query.appendSql("  FROM  ");
            query.appendSql("	 TWFPRN PRN ");
            // Versions are compared as strings, and a null VERSAOCREDENCIAL counts as '00', so
            // only credentials with no version or a version below "01" are listed, e.g. '00'
            // qualifies while '01' does not.
            query.appendSql(" 	 INNER JOIN TWFCRD CRD ON (CRD.CODPRN = PRN.CODPRN AND nullvalue(VERSAOCREDENCIAL,'00')  < :VERSAOCREDENCIAL) ");
            // As in the first-creation query, only the latest process version is returned.
            query.appendSql("	 WHERE PRN.VERSAO = (SELECT MAX(VERSAO) FROM TWFPRN WHERE CODPRN = PRN.CODPRN ) ");
            // Results come out in ascending CODPRN order, but a process with several old
            // credential rows appears once per row.
            query.appendSql(" 	 ORDER BY PRN.CODPRN ASC ");
            query.setNamedParameter("VERSAOCREDENCIAL", "01");//mandar essa versao para o banco
            ResultSet rs = query.executeQuery();
            while(rs.next()) {
                processList.add(new ProcessoNegocio(rs.getBigDecimal("CODPRN"), rs.getBigDecimal("VERSAO")));
            }
            rs.close();
        } finally {
            NativeSql.releaseResources(query);
        }
	    return processList;
	}

}
