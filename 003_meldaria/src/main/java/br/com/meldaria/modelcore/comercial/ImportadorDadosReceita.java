/*
 * Looks up a CNPJ on the ReceitaWS service and turns the answer into an unsaved partner (Parceiro)
 * or prospect (ParceiroProspect) record, returned either as a JSON save response or as a JDOM
 * dataSet element. Each public entry point calls getInfoReceitaFederal, which validates the
 * number, does the HTTP GET, parses the JSON with Gson and fills an InfoReceitaFederal map keyed
 * by entity field names. For partners the street, district and city are resolved to existing codes
 * with fuzzy LIKE queries, and missing ones are created. The build*VO methods then copy the map
 * into a default value object, and build*Element or buildSaveResponse wraps it as a one-record
 * result, with an optional alert attached at the end.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DatasetUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/** 
 * 
 * Serviço para importar parceiro ou prospect com alguns dados da receita federal
 */
public class ImportadorDadosReceita {

    /**
     * Selects the branch in getInfoReceitaFederal: PARCEIRO resolves street, district and city
     * codes, while PROSPECT keeps those as text and resolves only the state code.
     */
    private static final int PARCEIRO = 1;
    private static final int PROSPECT = 2;

    /**
     * The [cnpj] placeholder is replaced by the requested number in getInfoReceitaFederal before
     * the connection is opened.
     */
    private static final String URL_RECEITA = "https://www.receitaws.com.br/v1/cnpj/[cnpj]";

    /**
     * Importa dados do parceiro.
     * 
     * @param dwfEntityFacade
     * @param jdbc
     * @param ctx
     * @throws Exception
     */
    public void importarDadosParceiroToJson(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, ServiceContext ctx) throws Exception {     

        JsonObject requestBody = ctx.getJsonRequestBody();
        // The request body carries both the dataset request to echo back and a separate
        // fieldsFilter array that holds the number to look up.
        JsonObject request = (JsonObject) JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");
        JsonElement fieldsFilter = JsonUtils.getJsonElement(requestBody, "fieldsFilter");
        DatasetUtils.LoadRecordsRequest loadRecordsRequest = (DatasetUtils.LoadRecordsRequest) DatasetUtils.Request.fromJson(DatasetUtils.LoadRecordsRequest.class, request);

        // The flag is set before buildSaveResponse receives this request, so it applies to the
        // response built below.
        loadRecordsRequest.standAlone = false;

        String cnpj = null;

        // When fieldsFilter is not an array, cnpj stays null and is passed that way to
        // getInfoReceitaFederal.
        if (fieldsFilter.isJsonArray()) {
            JsonArray fields = fieldsFilter.getAsJsonArray();
            if (fields.getAsJsonArray().size() == 0) {
                throw new Exception("CNPJ/CPF não informado no filtro.");
            }
            // Only the first filter entry is read; any further entries are ignored.
            JsonObject field = fields.iterator().next().getAsJsonObject();
            cnpj = JsonUtils.getString(field, "CGC_CPF");
        }


        InfoReceitaFederal info = getInfoReceitaFederal(dwfEntityFacade, cnpj, jdbc, PARCEIRO);

        // On a lookup error the response holds only an "erro" property, not a dataset.
        if(info.temErro){
            JsonObject response = new JsonObject();
            response.addProperty("erro", info.msgErro);            
            ctx.setJsonResponse(response);
        }else{            
            DynamicVO parcVO = buildParceiroVO(dwfEntityFacade, info);

            Collection<DynamicVO> registros = buildListDynamicVO(dwfEntityFacade, parcVO, "Parceiro");

            // buildSaveResponse writes the response into ctx, so it is read back from ctx to
            // append the alert.
            DatasetUtils.buildSaveResponse(ctx, loadRecordsRequest, registros);
            JsonObject response = ctx.getJsonResponse();
            buildMsgAlertaJson(response, info);
        }
    }

    /**
     * Importa dados do parceiro.
     * 
     * @param dwfEntityFacade
     * @param jdbc
     * @param cnpj
     * @return
     * @throws Exception
     */
    public Element importarDadosParceiroToElement(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String cnpj) throws Exception {
        InfoReceitaFederal info = getInfoReceitaFederal(dwfEntityFacade, cnpj, jdbc, PARCEIRO);
        Element resultElement = null;
        if(info.temErro){
            resultElement = new Element("erro");
            resultElement.setText(info.msgErro);
        }else{
            DynamicVO parcVO = buildParceiroVO(dwfEntityFacade, info);
            // The fieldset lists exactly the keys getInfoReceitaFederal put into the map, so the
            // element exposes only fields that were filled or resolved; HashMap gives them no
            // fixed order.
            resultElement = buildParceiroVOToElement(dwfEntityFacade, parcVO, info.dadosReceita.keySet().toArray());
            buildMsgAlertaElement(resultElement, info);            
        }

        return resultElement;

    }

    /**
     * Importa dados do prospect.
     * 
     * @param dwfEntityFacade
     * @param jdbc
     * @param cnpj
     * @return
     * @throws Exception
     */
    public Element importarDadosProspectToElement(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, String cnpj) throws Exception {
        // Same flow as the partner variant, but the prospect branch keeps address names as text
        // and may create a state (UF) record.
        InfoReceitaFederal info = getInfoReceitaFederal(dwfEntityFacade, cnpj, jdbc, PROSPECT);

        Element resultElement = null;
        if(info.temErro){
            resultElement = new Element("erro");
            resultElement.setText(info.msgErro);
        }else{
            DynamicVO parcVO = buildProspectVO(dwfEntityFacade, info);
            resultElement = buildProspectVOToElement(dwfEntityFacade, parcVO, info.dadosReceita.keySet().toArray());
            buildMsgAlertaElement(resultElement, info);       
        }

        return resultElement;
    }

    /**
     * Thin wrappers that fix the root entity name passed to buildDynamicVOToElement.
     */
    private Element buildProspectVOToElement(EntityFacade dwfEntityFacade, DynamicVO vo, Object[] fields) throws Exception {      
        return buildDynamicVOToElement(dwfEntityFacade, vo, "ParceiroProspect", fields);
    }
    private Element buildParceiroVOToElement(EntityFacade dwfEntityFacade, DynamicVO vo, Object[] fields) throws Exception {      
        return buildDynamicVOToElement(dwfEntityFacade, vo, "Parceiro", fields);
    }

    /**
     * Monta o elemento dataSet com o registro da entidade
     * @throws Exception 
     */
    private Element buildDynamicVOToElement(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName, Object[] fields) throws Exception { 

        // The record is prepared through the entity DAO first, then described by a
        // dataSet/entity/fieldset skeleton that CRUDUtils fills from it.
        Collection<DynamicVO> registros = buildListDynamicVO(dwfEntityFacade, vo, entityName);

        Element dsElem = new Element("dataSet");
        XMLUtils.addAttributeElement(dsElem, "rootEntity", entityName);
        XMLUtils.addAttributeElement(dsElem, "includePresentationFields", "S");

        Element entityElem = new Element("entity");
        XMLUtils.addAttributeElement(entityElem, "path", "");
        dsElem.addContent(entityElem);

        Element fieldSetElem = new Element("fieldset");
        // Field names are joined with commas, e.g. {"CEP","NUMEND"} becomes "CEP,NUMEND".
        XMLUtils.addAttributeElement(fieldSetElem, "list", StringUtils.joinArray(fields, ","));
        entityElem.addContent(fieldSetElem);

        return CRUDUtils.buildDataSetResult(registros, dsElem);
    }

    /**
     * Monta a coleção com um único registro.
     * 
     * @param dwfEntityFacade
     * @param vo
     * @param entityName
     * @return
     * @throws Exception
     */
    private Collection<DynamicVO> buildListDynamicVO(EntityFacade dwfEntityFacade, DynamicVO vo, String entityName) throws Exception {
        // The VO here comes from getDefaultValueObjectInstance and is never passed to
        // createEntity, so the DAO only fills it in memory before it goes into a one-element
        // collection.
        EntityDAO entityDAO = dwfEntityFacade.getDAOInstance(entityName);
        entityDAO.populateDeattachedValueObject(vo, null, true, false, false, false);
        Collection<DynamicVO> registros = new ArrayList<DynamicVO>();
        registros.add(vo);
        return registros;
    }

    /**
     * Monta o VO do Prospect com os dados que poderão ser preenchidos.
     * @param dwfEntityFacade
     * @param info
     * @return
     * @throws Exception
     */
    private DynamicVO buildProspectVO(EntityFacade dwfEntityFacade, InfoReceitaFederal info) throws Exception {
        // Starts from the entity defaults and overwrites only the listed fields; keys absent from
        // the map yield null, which is set as is.
        DynamicVO prospectVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParceiroProspect");
        prospectVO.setProperty("RAZAOSOCIAL", info.get("RAZAOSOCIAL"));
        prospectVO.setProperty("NOMEPAP", info.get("NOMEPAP"));
        prospectVO.setProperty("CGC_CPF", info.get("CGC_CPF"));
        prospectVO.setProperty("NOMEBAI", info.get("NOMEBAI"));
        prospectVO.setProperty("NOMECID", info.get("NOMECID"));
        prospectVO.setProperty("ENDERECO", info.get("ENDERECO"));
        prospectVO.setProperty("CEP", info.get("CEP"));
        prospectVO.setProperty("NUMEND", info.get("NUMEND"));
        prospectVO.setProperty("COMPLEMENTO", info.get("COMPLEMENTO"));
        prospectVO.setProperty("TELEFONE", info.get("TELEFONE"));
        prospectVO.setProperty("CODUF", info.get("CODUF"));
        return prospectVO;
    }

    /**
     * Monta o VO do Parceiro com os dados que poderão ser preenchidos.
     * 
     * @param dwfEntityFacade
     * @param info
     * @return
     * @throws Exception
     */
    private DynamicVO buildParceiroVO(EntityFacade dwfEntityFacade, InfoReceitaFederal info) throws Exception {
        // Unlike the prospect, the partner gets codes (CODBAI, CODCID, CODEND) resolved or created
        // in getInfoReceitaFederal instead of names.
        DynamicVO parcVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Parceiro");
        parcVO.setProperty("RAZAOSOCIAL", info.get("RAZAOSOCIAL"));
        parcVO.setProperty("NOMEPARC", info.get("NOMEPARC"));
        parcVO.setProperty("CGC_CPF", info.get("CGC_CPF"));
        parcVO.setProperty("CODBAI", info.get("CODBAI"));
        parcVO.setProperty("CODCID", info.get("CODCID"));
        parcVO.setProperty("CODEND", info.get("CODEND"));
        parcVO.setProperty("CEP", info.get("CEP"));
        parcVO.setProperty("NUMEND", info.get("NUMEND"));
        parcVO.setProperty("COMPLEMENTO", info.get("COMPLEMENTO"));
        parcVO.setProperty("TELEFONE", info.get("TELEFONE"));
        return parcVO;
    }

    /**
     * Retorna as informações da receita federal
     * @param dwfEntityFacade
     * @param cnpj
     * @param jdbc
     * @param tipo PARCEIRO ou PROSPECT
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private InfoReceitaFederal getInfoReceitaFederal(EntityFacade dwfEntityFacade, String cnpj, JdbcWrapper jdbc, int tipo) throws Exception {

        // An invalid number throws before any network call, unlike the HTTP and service errors
        // below, which are returned in info.
        ValidadorCpfCnpj validador = new ValidadorCpfCnpj(cnpj);
        if (!validador.isValid()) {
            throw new Exception("CNPJ inválido.");
        }

        StringBuffer uriBuf = new StringBuffer(URL_RECEITA);

        // Replaces the placeholder in place in uriBuf, which is reused later in the generic error
        // message.
        StringUtils.replaceString("[cnpj]", cnpj, uriBuf);

        URL url = new URL(uriBuf.toString());
        // Caching is disabled and the GET carries no body.
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setUseCaches(false);
        conn.setDoOutput(false);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("charset", "utf-8");

        // getResponseCode sends the request and decides whether the body is read at all.
        int statusHttp = conn.getResponseCode();

        // O corpo só é lido em caso de sucesso; nos demais casos getInputStream lançaria exceção
        InputStream inputStream = statusHttp == HttpURLConnection.HTTP_OK ? conn.getInputStream() : null;
        StringBuffer response = new StringBuffer();
        int length;

        byte[] buf = new byte[1024];

        // Reads in 1024-byte chunks until read returns no more data; with a null stream the loop
        // does not run and response stays empty.
        while (inputStream != null && (length = inputStream.read(buf)) > 0) {
            response.append(new String(buf, 0, length, "utf-8"));
        }

        InfoReceitaFederal info = new InfoReceitaFederal();

        if (statusHttp == HttpURLConnection.HTTP_OK) {
            // Gson fills ReceitaWsResult by matching JSON keys to field names; keys missing from
            // the answer leave the field null.
            ReceitaWsResult json = new Gson().fromJson(response.toString(), ReceitaWsResult.class);

            // An HTTP 200 can still carry a service-level failure: any status other than "OK" (any
            // case), including a null status, turns the service message into the error.
            if (!"OK".equalsIgnoreCase(json.status)) {
                info.temErro = true;
                info.msgErro = json.message;
            } else {
                info.add("RAZAOSOCIAL", json.nome);
                // \D strips every non-digit, so "12.345.678/0001-90" is stored as
                // "12345678000190"; the CEP gets the same treatment.
                info.add("CGC_CPF", json.cnpj != null ?json.cnpj.replaceAll("\\D", "") : null);
                info.add("CEP", json.cep != null ? json.cep.replaceAll("\\D", "") : null);
                info.add("COMPLEMENTO", json.complemento);
                info.add("NUMEND", json.numero); 


                String telefone = null; 
                if(json.telefone != null){
                    // When several numbers are separated by "/", only the first is kept.
                    if(json.telefone.indexOf("/") > -1){
                        String[] telefones = json.telefone.split("/");
                        telefone = telefones[0].replaceAll("\\D", "");
                    }else{
                        telefone = json.telefone.replaceAll("\\D", "");
                    }

                    // Nine or ten digit numbers get a 55 prefix: "(11) 1234-5678 / (11) 8765-4321"
                    // keeps "1112345678" (10 digits) and becomes "551112345678", while an 11-digit
                    // result or one already starting with 55 is left unchanged.
                    if( !StringUtils.isEmpty(telefone) && StringUtils.trim(telefone).length() > 8 && StringUtils.trim(telefone).length() < 11 && !telefone.startsWith("55") ){
                        telefone = new StringBuilder("55").append(telefone).toString();
                    }                
                }
                info.add("TELEFONE", telefone);                       


                // Partner branch: each address part is looked up by name and created when no match
                // exists, so this call can insert Endereco, Bairro and Cidade records.
                if(tipo == PARCEIRO){
                    BigDecimal codEnd = null;
                    if(StringUtils.isNotEmpty(json.logradouro)){
                        // The first word of the street is treated as a possible street type, e.g.
                        // "Rua das Flores" gives "Rua" as the candidate type and "das Flores" as
                        // the name.
                        String[] partesLogradouro = json.logradouro.split(" ");
                        String tipoEnd = null;
                        String nomeEnd = null;
                        if (partesLogradouro.length > 1) {
                            // The candidate is first matched exactly, ignoring case, against TIPO;
                            // only when nothing matches is it tried against DESCRICAO, and in both
                            // cases the stored TIPO is used.
                            Collection tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.TIPO) = ignorecase(?)", new Object[] { partesLogradouro[0] }));
                            if (!tiposEnd.isEmpty()) {
                                PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
                                DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
                                tipoEnd = tipoEndVO.asString("TIPO");
                            }else{
                                tiposEnd = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TipoEndereco", "ignorecase(this.DESCRICAO) = ignorecase(?)", new Object[] { partesLogradouro[0] }));
                                if (!tiposEnd.isEmpty()) {
                                    PersistentLocalEntity tipoEndEntity = (PersistentLocalEntity) tiposEnd.iterator().next();
                                    DynamicVO tipoEndVO = (DynamicVO) tipoEndEntity.getValueObject();
                                    tipoEnd = tipoEndVO.asString("TIPO");
                                }
                            }
                            // The name is whatever follows the first word, trimmed, whether or not
                            // a type was found.
                            nomeEnd = StringUtils.trim(json.logradouro.substring(partesLogradouro[0].length(), json.logradouro.length()));
                        } else {
                            // A single-word street has no type and uses the whole text as its
                            // name.
                            nomeEnd = StringUtils.trim(json.logradouro);
                        }


                        // With a known type the LIKE search is narrowed by type as well; otherwise
                        // it matches on the name alone.
                        if (tipoEnd == null) {
                            codEnd = findCodeByQuery(jdbc, "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?)", nomeEnd);
                        } else {
                            codEnd = findCodeByQuery(jdbc, "SELECT CODEND, NOMEEND FROM TSIEND WHERE ignorecase(NOMEEND) LIKE ignorecase(?) AND ignorecase(TIPO) LIKE ignorecase(?)", nomeEnd, tipoEnd);
                        }

                        // incluirEndereco returns null if creation fails, in which case CODEND
                        // stays null.
                        if (codEnd == null) {
                            codEnd = incluirEndereco(dwfEntityFacade, nomeEnd, tipoEnd);
                        }
                    }
                    BigDecimal codBai = findCodeByQuery(jdbc, "SELECT CODBAI, NOMEBAI FROM TSIBAI WHERE ignorecase(NOMEBAI) LIKE ignorecase(?)", json.bairro);
                    // A district is created only when the API returned a non-empty name.
                    if (codBai == null && StringUtils.getEmptyAsNull(json.bairro) != null) {
                        codBai = incluirBairro(dwfEntityFacade, json.bairro);
                    }

                    // A city matches only when its name matches and its state's UF abbreviation
                    // also matches, through the EXISTS subquery.
                    BigDecimal codCid = findCodeByQuery(jdbc, "SELECT CID.CODCID, CID.NOMECID FROM TSICID CID WHERE ignorecase(CID.NOMECID) LIKE ignorecase(?) AND EXISTS(SELECT 1 FROM TSIUFS UFS WHERE UFS.CODUF = CID.UF AND ignorecase(UFS.UF) LIKE ignorecase(?))", json.municipio, json.uf);
                    if (codCid == null && StringUtils.getEmptyAsNull(json.municipio) != null && StringUtils.getEmptyAsNull(json.uf) != null) {
                        // A missing city can be created only when the state already exists; this
                        // branch never creates a state, so an unknown UF leaves CODCID null.
                        BigDecimal codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", json.uf);
                        if (codUF != null) {
                            codCid = incluirCidade(dwfEntityFacade, json.municipio, codUF, info);
                        }
                    }

                    info.add("NOMEPARC", json.fantasia);
                    info.add("CODEND", codEnd);
                    info.add("CODBAI", codBai);
                    info.add("CODCID", codCid);           
                }else{
                    info.add("NOMEPAP", json.fantasia);
                    info.add("ENDERECO", json.logradouro);
                    info.add("NOMEBAI", json.bairro);
                    info.add("NOMECID", json.municipio); 

                    // Prospect branch: only the state is resolved to a code, and it is created
                    // when the API returned a non-empty UF that has no match.
                    BigDecimal codUF = findCodeByQuery(jdbc, "SELECT CODUF, UF FROM TSIUFS WHERE ignorecase(UF) LIKE ignorecase(?)", json.uf);
                    if (codUF == null && StringUtils.getEmptyAsNull(json.uf) != null) {
                        codUF = incluirUF(dwfEntityFacade, json.uf);                    
                    }
                    info.add("CODUF", codUF);
                }
            }
        }else if(statusHttp == HttpURLConnection.HTTP_INTERNAL_ERROR){
            info.temErro = true;
            info.msgErro = new StringBuilder("Houve um erro de execução no serviço. Mensagem obtida: ").append(conn.getResponseMessage()).toString();
        }else {
            StringBuffer bufErro = new StringBuffer();
            bufErro.append("Não foi possível realizar a consulta (ReceitaWS).");
            bufErro.append("\nProváveis causas:");
            bufErro.append("\n - O Servidor da ReceitaWS está indisponível");
            bufErro.append("\n - O Servidor do MeldariaW não tem acesso à internet");
            bufErro.append("\n - A configuração do serviço está incorreta");
            bufErro.append("\n\nA URL desta tentativa foi: ").append(uriBuf.toString());
            info.temErro = true;
            info.msgErro = bufErro.toString();
        }

        return info;

    }

    /**
     * Retorna o código com base num nome "parcial" obtido pela API da ReceitaWS.
     * Esse é um recurso mais "elástico", do que ficar consultando a descrição completa.
     * 
     * @param jdbc
     * @param query
     * @param params
     * @return
     * @throws Exception
     */
    private BigDecimal findCodeByQuery(JdbcWrapper jdbc, String query, String... params) throws Exception {

        // Keys are ordered by trimmed length, so two names of equal length count as the same key
        // and the later row replaces the earlier one.
        Map<String, BigDecimal> treeMap = new TreeMap<String, BigDecimal>(new Comparator<String>() {
            @Override
            public int compare(String nome1, String nome2) {
                return nome1.trim().length() - nome2.trim().length();
            }
        });
        // Each parameter is wrapped as "%value%", so "Centro" also matches "Centro Histórico"; the
        // number of params must match the placeholders in the query.
        if (params != null) {
            NativeSql sql = null;
            ResultSet rs = null;
            try {
                sql = new NativeSql(jdbc);
                sql.appendSql(query);
                for (int i = 0; i < params.length; i++) {
                    sql.addParameter(new StringBuilder("%").append(params[i]).append("%").toString());
                }
                rs = sql.executeQuery();

                while (rs.next()) {
                    // Every query here returns the code in column 1 and the name in column 2.
                    treeMap.put(rs.getString(2), rs.getBigDecimal(1));
                }
            } finally {
                // The result set and statement are released in finally, so they are freed even
                // when the query throws.
                JdbcUtils.closeResultSet(rs);
                NativeSql.releaseResources(sql);
            }
        }
        BigDecimal codigo = null;

        //Mostrar menor resultado (provavelmente será o mais assertivo dependendo do restante do nome passado)
        if (treeMap.entrySet().iterator().hasNext()) {
            // The first entry is the shortest name: for rows "Centro" and "Centro Histórico", the
            // code of "Centro" is returned; no rows yields null.
            codigo = treeMap.entrySet().iterator().next().getValue();
        }

        return codigo;
    }

    /**
     * Inclui um endereço através do DWFFacade
     * @param dwfEntityFacade
     * @param nomeEndereco
     * @param tipoEndereco
     * @return
     * @throws Exception
     */
    private BigDecimal incluirEndereco(EntityFacade dwfEntityFacade, String nomeEndereco, String tipoEndereco) throws Exception {
        // Any exception while creating is swallowed and null is returned, so callers treat a
        // failed insert like a missing code.
        BigDecimal codEnd = null;
        try {
            DynamicVO enderecoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Endereco");
            enderecoVO.setProperty("NOMEEND", nomeEndereco);
            enderecoVO.setProperty("TIPO", tipoEndereco);
            dwfEntityFacade.createEntity("Endereco", (EntityVO) enderecoVO);
            // The generated code is read from the same VO after createEntity.
            codEnd = enderecoVO.asBigDecimal("CODEND");
        } catch (Exception e) {//ignora
        }
        return codEnd;
    }

    /**
     * Inclui uma cidade através do DWFFacade
     * @param dwfEntityFacade
     * @param nomeCidade
     * @param codUf
     * @param info
     * @return
     * @throws Exception
     */
    private BigDecimal incluirCidade(EntityFacade dwfEntityFacade, String nomeCidade, BigDecimal codUf, InfoReceitaFederal info ) throws Exception {
        BigDecimal codCid = null;
        try {
            DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Cidade");
            cidadeVO.setProperty("NOMECID", nomeCidade);
            cidadeVO.setProperty("UF", codUf);
            // When this parameter is on, a session property is set before the insert and the alert
            // flag is raised; setTemAlerta also starts a new, empty message buffer.
            if(MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")){
                JapeSession.putProperty("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", true);
                info.setTemAlerta(true);
            }

            dwfEntityFacade.createEntity("Cidade", (EntityVO) cidadeVO);
            // The alert text is appended only after createEntity succeeds; if it throws, the flag
            // stays set with an empty message.
            if(info.getTemAlerta()){
                info.setMsgAlerta("Cidade foi inserida, porém será necessário informar o 'Código Mun. Domicílio Fiscal', no cadastro de cidades.");
            }

            codCid = cidadeVO.asBigDecimal("CODCID");
        } catch (Exception e) {//ignora
        }
        return codCid;
    }

    /**
     * Inclui um bairro através do DWFFacade
     * @param dwfEntityFacade
     * @param nomeBairro
     * @return
     * @throws Exception
     */
    private BigDecimal incluirBairro( EntityFacade dwfEntityFacade ,String nomeBairro) throws Exception {
        // Same create-and-read-code pattern as incluirEndereco, returning null on any failure.
        BigDecimal codBai = null;
        try {
            DynamicVO bairroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Bairro");
            bairroVO.setProperty("NOMEBAI", nomeBairro);
            dwfEntityFacade.createEntity("Bairro", (EntityVO) bairroVO);
            codBai = bairroVO.asBigDecimal("CODBAI");
        } catch (Exception e) {//ignora
        }
        return codBai;
    }

    /**
     * Inclui uma UF através do DWFFacade
     * @param dwfEntityFacade
     * @param uf
     * @return
     * @throws Exception
     */
    private BigDecimal incluirUF(EntityFacade dwfEntityFacade ,String uf) throws Exception {
        // Same pattern for a state; used only by the prospect branch.
        BigDecimal codUF = null;
        try {
            DynamicVO ufVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
            ufVO.setProperty("UF", uf);
            dwfEntityFacade.createEntity("UnidadeFederativa", (EntityVO) ufVO);
            codUF = ufVO.asBigDecimal("CODUF");
        } catch (Exception e) {//ignora
        }
        return codUF;
    }


    /**
     * Constroi Mensagem de Alerta
     * @param result
     * @param info
     */
    private void buildMsgAlertaElement(Element result, InfoReceitaFederal info) {
        // Adds an "alerta" child next to the dataSet content only when a city insert raised the
        // alert.
        if(info.getTemAlerta()){
            Element alerta = new Element("alerta");
            alerta.setText(info.getMsgAlerta());
            result.addContent(alerta);
        }
    }

    /**
     * Constroi Mensagem de Alerta para o Json
     * @param response
     * @param info
     */
    private void buildMsgAlertaJson(JsonObject response, InfoReceitaFederal info) {
        // The alert goes into the same JSON object that buildSaveResponse placed in the context.
        if(!response.isJsonNull() && info.getTemAlerta()){
            response.addProperty("alerta", info.getMsgAlerta());    
        }
    }

    /**
     * Carries the lookup result between getInfoReceitaFederal and the VO builders: a map of entity
     * field names to values, plus error and alert state.
     */
    private static class InfoReceitaFederal {

        /**
         * Keys are entity field names such as "CEP" or "CODCID"; the VO builders read them with
         * get, which yields null for keys never added.
         */
        private Map<String, Object> dadosReceita;
        private boolean temErro;
        private boolean temAlerta;
        private String msgErro;
        /**
         * Stays null until setTemAlerta runs, and getMsgAlerta returns "" in that case.
         */
        private StringBuilder msgAlerta;

        public InfoReceitaFederal(){
            this.dadosReceita = new HashMap<String, Object>();
        }

        public void add(String nome, Object value){
            dadosReceita.put(nome, value);
        }

        public Object get(String nomeCampo){
            return dadosReceita.get(nomeCampo);
        }

        public void setTemAlerta(boolean alerta){
            // Setting the flag also replaces the buffer, so any text appended earlier is
            // discarded.
            this.temAlerta = alerta;
            this.msgAlerta = new StringBuilder();
        }
        public boolean getTemAlerta(){
            return this.temAlerta;
        }

        public void setMsgAlerta(String msg){
            // Appends to the buffer created by setTemAlerta, so setTemAlerta must be called first.
            this.msgAlerta.append(msg);
        }

        public String getMsgAlerta(){
            return this.msgAlerta != null ? this.msgAlerta.toString() : "";
        }

    }

    /**
     * Gson target for the service's JSON answer; the field names must match the JSON keys exactly,
     * and status and message are used only to detect failures.
     */
    private static class ReceitaWsResult {
        String nome;
        String fantasia;
        String cnpj;
        String bairro;
        String logradouro;
        String numero;
        String complemento;
        String cep;
        String municipio;
        String uf;
        String telefone;
        String status;
        String message;
    }

}
