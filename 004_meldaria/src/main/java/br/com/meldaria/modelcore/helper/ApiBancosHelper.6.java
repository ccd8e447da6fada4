package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.financeiro.util.ListUtil;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiBancosHelper {

    /**
     * The numeric codes are compared with the API's "tipobase" integer. The names must match what
     * RegistroBaseHelper.getRegistroBase returns, or valueOf fails.
     */
    public enum TIPO_BASE {

        NAO_REGISTRADA(0),
        TESTE(1),
        TREINAMENTO(2),
        PRODUCAO(3);

        private Integer tipoBase;

        TIPO_BASE(Integer tipoBase) {
            this.tipoBase = tipoBase;
        }

        public Integer getTipoBase() {
            return tipoBase;
        }
    }

    /**
     * Retorna o histórico de envio do boleto consultado na API de bancos
     */
    public static List<HistoricoBoletosResponse> getHistoricoBoletos(String nossoNumero, BigDecimal codBanco, BigDecimal boletoId) throws Exception {
        InspetorResponse response = null;
        JsonArray listHistoricosBoleto = new JsonArray();
        List<HistoricoBoletosResponse> historicosBoletoResponse = new ArrayList<HistoricoBoletosResponse>();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            Map<String, String> params = new HashMap<>();
            if (codBanco != null) {
                params.put("bancoId", codBanco.toString());
            }
            if (boletoId != null) {
                params.put("boletoId", boletoId.toString());
            }

            // nossoNumero becomes part of the path. bancoId and boletoId are sent only when they
            // are given.
            response = apiBancosConnection.doGet("logEnvio/" + nossoNumero, params);
            try {
                // Boolean.TRUE.equals treats a null isOk as not OK. A response that is not OK
                // yields an empty list.
                if (Boolean.TRUE.equals(response.isOk())) {
                    listHistoricosBoleto = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
                    if (listHistoricosBoleto.size() > 0) {
                        for (JsonElement item : listHistoricosBoleto) {
                            HistoricoBoletosResponse historicoBoletoResp = new HistoricoBoletosResponse();
                            // Each array item must hold a "logEnvio" object with every field read
                            // below. A missing or JSON-null field aborts the whole call as
                            // CORE_E07283, with no partial list returned.
                            JsonObject historicoBoleto = item.getAsJsonObject().get("logEnvio").getAsJsonObject();
                            historicoBoletoResp.setDthEvento(historicoBoleto.get("dhocorrencia").getAsString());
                            historicoBoletoResp.setDescricaoEvento(historicoBoleto.get("mensagem").getAsString());
                            historicoBoletoResp.setRetornoBanco(historicoBoleto.get("stacktrace").getAsString());
                            historicoBoletoResp.setSituacao(historicoBoleto.get("descricaoSituacao").getAsString());
                            // The two fields are joined as "status - descricaoStatus", so 3 and
                            // "X" become "3 - X".
                            historicoBoletoResp.setStatus(historicoBoleto.get("status").getAsString() + " - " + historicoBoleto.get("descricaoStatus").getAsString());
                            historicoBoletoResp.setTipoEvento(historicoBoleto.get("tipoEvento").getAsString());
                            historicosBoletoResponse.add(historicoBoletoResp);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07283", new IllegalStateException(e.getMessage()));
            }
        } catch (IOException e) {
            // An IOException from the GET is only printed, so the caller again gets an empty list.
            e.printStackTrace();
        }

        return historicosBoletoResponse;
    }

    public static byte[] buscaConteudoFile() throws Exception {
        InspetorResponse response = null;
        byte[] bytes = null;
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        // The GET sits outside the try, so its IOException reaches the caller unwrapped.
        response = apiBancosConnection.doGet("contas/file");
        try {
            if (Boolean.TRUE.equals(response.isOk())) {
                String body = response.getResponseBody();
                if (body != null) {
                    // The bytes use the platform default charset. The method returns null when the
                    // response is not OK or has no body.
                    bytes = body.getBytes();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07283", new IllegalStateException(e.getMessage()));
        }
        return bytes;
    }

    /**
     * Checks each account listed by ApiBancosHelper_queContas.sql against the base type the API
     * stores for it, and reconciles the two with the local registry base.
     */
    public static String verificarRegistroBase(JdbcWrapper jdbcWrapper) throws Exception {
        ResultSet rsContas = getSaldoDiasReal(jdbcWrapper, "ApiBancosHelper_queContas.sql");
        ArrayList<BigDecimal> contas = new ArrayList<>();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            while (rsContas.next()) {
                // getInt returns 0 for a SQL NULL, so such a row still adds account 0.
                Integer idApiBanco = rsContas.getInt("IDAPIBANCO");
                contas.add(BigDecimal.valueOf(idApiBanco));
            }
        } catch (Exception e) {
            // A failure while reading rows is only printed. Accounts already read are still
            // checked.
            e.printStackTrace();
        }
        if (!contas.isEmpty()) {
            for (BigDecimal idApiBanco : contas) {
                JsonObject jsonObject = null;
                try {
                    // An unknown registry name makes valueOf throw IllegalArgumentException. The
                    // IOException catch below does not take it, so it leaves the method.
                    Integer tipoBaseSK = TIPO_BASE.valueOf(RegistroBaseHelper.getRegistroBase()).getTipoBase();
                    Integer tipoBaseNaoRegistrada = TIPO_BASE.NAO_REGISTRADA.getTipoBase();
                    // With an unregistered local base, every account is skipped and no request is
                    // sent.
                    if (tipoBaseNaoRegistrada.equals(tipoBaseSK)) {
                        continue;
                    }
                    InspetorResponse response = apiBancosConnection.doGet("contas/" + idApiBanco);
                    try {
                        if (Boolean.TRUE.equals(response.isOk())) {
                            jsonObject = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();

                            if (Boolean.FALSE.equals(isVazio(jsonObject, "id"))
                                && Boolean.FALSE.equals(isVazio(jsonObject, "tipobase"))) {
                                Integer tipoBaseApi = jsonObject.get("tipobase").getAsInt();

                                // Type 0 means the remote account is not tied to a base yet. It is
                                // posted back with its fields copied and tipobase set to the local
                                // type. If any copied field is absent, get(...) fails, and the
                                // error surfaces as CORE_E07489.
                                if (tipoBaseNaoRegistrada.equals(tipoBaseApi)) {
                                    JsonObject contaBaseVazia = new JsonObject();
                                    contaBaseVazia.addProperty("codbco", jsonObject.get("codbco").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codage", jsonObject.get("codage").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codcta", jsonObject.get("codcta").getAsBigDecimal());
                                    contaBaseVazia.addProperty("codctabco", jsonObject.get("codctabco").getAsBigDecimal());
                                    contaBaseVazia.addProperty("convenio", jsonObject.get("convenio").getAsBigDecimal());
                                    contaBaseVazia.addProperty("carteira", jsonObject.get("carteira").getAsBigDecimal());
                                    contaBaseVazia.addProperty("variacao", jsonObject.get("variacao").getAsBigDecimal());
                                    contaBaseVazia.addProperty("modalidade", jsonObject.get("modalidade").getAsBigDecimal());
                                    contaBaseVazia.addProperty("ultnumbol", jsonObject.get("ultnumbol").getAsBigDecimal());
                                    contaBaseVazia.addProperty("statusapi", jsonObject.get("statusapi").getAsString());
                                    contaBaseVazia.addProperty("tipobase", tipoBaseSK);
                                    contaBaseVazia.addProperty("descredenciar", false);
                                    contaBaseVazia.addProperty("clientid", jsonObject.get("clientid").getAsString());
                                    contaBaseVazia.addProperty("clientsecret", jsonObject.get("clientsecret").getAsString());
                                    contaBaseVazia.addProperty("idparceiro", jsonObject.get("idparceiro").getAsBigDecimal());
                                    contaBaseVazia.addProperty("nomeparc", jsonObject.get("nomeparc").getAsString());
                                    apiBancosConnection.doPost(contaBaseVazia.toString(), "contas");

                                } else {
                                    // Reached only when the remote type is neither the local type
                                    // nor 0. The local account then loses its link: IDAPIBANCO is
                                    // cleared and STATUSAPI is set to "N". When the types are
                                    // equal, nothing changes.
                                    if (!tipoBaseSK.equals(tipoBaseApi)) {
                                        JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
                                        ((FluidUpdateVO) ((FluidUpdateVO) contaDAO.prepareToUpdateByPK(jsonObject.get("codcta").getAsBigDecimal())
                                            .set("IDAPIBANCO", null)).set("STATUSAPI", "N")).update();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07489", new IllegalStateException(e.getMessage()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The registry is read again here, so the caller gets its current name rather than a value
        // computed in the loop.
        return RegistroBaseHelper.getRegistroBase();
    }

    public static Collection converteStringToArraylist(String input) {
        Collection<Integer> list = new ArrayList<>();
        if (input != null) {
            // Parts are not trimmed. "1,2,3" gives [1, 2, 3], but "1, 2" or "" throws
            // NumberFormatException. A null input gives an empty list.
            String[] strArray = input.split(",");
            for (int i = 0; i < strArray.length; i++) {
                list.add(Integer.parseInt(strArray[i]));
            }
        }
        return list;
    }

    /**
     * Sends the boletos to the API in pages and writes each returned EMV back into the given maps
     * under EMVPIX.
     */
    public static void registraBoletoHibridoApi(Collection<Map<String, Object>> boletosPix) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            List<Map<String, Object>> boletosImprimir = new ArrayList<>(boletosPix);
            // Pages hold 25 boletos each, so 60 boletos go out as 25, 25 and 10, one request per
            // page.
            List<List<Map<String, Object>>> list = ListUtil.splitAnyList(boletosImprimir, 25);
            for (List<Map<String, Object>> boletosPaginados : list) {
                Collection<BigDecimal> nufins = new ArrayList<>();
                Map<BigDecimal, String> configBoletoMap = new HashMap<>();
                List<ApiBoleto> boletosEnviar = new ArrayList<>();
                for (Map<String, Object> boleto : boletosPaginados) {
                    nufins.add((BigDecimal) boleto.get("NUFIN"));
                    // If a NUFIN repeats within a page, nufins keeps both entries while the map
                    // keeps only the last NOSSONUM.
                    configBoletoMap.put((BigDecimal) boleto.get("NUFIN"), (String) boleto.get("NOSSONUM"));
                }
                boletosEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbc, EntityFacadeFactory.getDWFFacade(), nufins, configBoletoMap, false);
                if (!boletosEnviar.isEmpty()) {
                    registroBoletoHibridoMS(jdbc, boletosEnviar, boletosPix);
                }
            }
        } catch (Exception e) {
            // Any failure stops the remaining pages and is only printed. The finally block still
            // closes the JDBC session and then the Jape session.
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private static void registroBoletoHibridoMS(JdbcWrapper jdbc, List<ApiBoleto> boletosEnviar, Collection<Map<String, Object>> boletosPix) throws Exception {
        InspetorResponse response = null;
        String jsonStr;
        ObjectMapper Obj = new ObjectMapper();
        ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
        try {
            jsonStr = Obj.writeValueAsString(boletosEnviar);
            printFromDebug(String.format("Enviando os boletos hibridos para o MS"));
            printFromDebug(String.format("Request: %s ", jsonStr));
            String pathApi = "boleto/registraBoletoFullConfig";

            response = apiBancosConnection.doPost(jsonStr, pathApi);
            printFromDebug(String.format("Response: %s ", response.getResponseBody()));

            if (response.isOk()) {
                JsonArray listBoletos = new JsonParser().parse(response.getResponseBody().toString()).getAsJsonArray();
                if (listBoletos.size() > 0) {
                    for (JsonElement item : listBoletos) {
                        String emv = null;
                        String nufin = null;
                        try {
                            JsonObject itemObj = JsonUtils.parseJsonObject(item);
                            JsonObject boleto = JsonUtils.getJsonObject(itemObj, "boleto");
                            String mensagem = JsonUtils.getString(itemObj, "message");
                            // An item without a boleto object has nothing to match and is skipped.
                            if (StringUtils.isEmpty(boleto)) {
                                continue;
                            }
                            nufin = JsonUtils.getString(boleto, "numeroTituloBeneficiario");
                            emv = JsonUtils.getString(boleto, "emv");

                            // This runs before the EMV check, so TGFHBA records the bank status
                            // even for items returned without an EMV.
                            atualizarRetorno(jdbc, boletosEnviar, boleto, mensagem);

                            if (StringUtils.isEmpty(nufin) || StringUtils.isEmpty(emv)) {
                                continue;
                            }

                            // This loop covers the whole of boletosPix, not just the current page,
                            // so the caller's maps receive EMVPIX here.
                            for (Map<String, Object> boletoImprimir : boletosPix) {
                                // Matching is by text, so NUFIN must print exactly as
                                // numeroTituloBeneficiario does: a BigDecimal 10 matches "10", but
                                // 10.0 does not.
                                if (nufin.equals(boletoImprimir.get("NUFIN").toString())) {
                                    boletoImprimir.put("EMVPIX", emv);
                                }
                            }
                        } catch (Exception e) {
                            // A failure on one item is logged, and the rest of the response is
                            // still processed.
                            System.out.println("[Boleto Hibrido] Não foi possível atualizar o boleto com NUFIN = ".concat(StringUtils.isNotEmpty(nufin) ? nufin : ""));
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[Boleto Hibrido] Não foi possível enviar os boletos para o MS");
            e.printStackTrace();
        }
    }

    private static void atualizarRetorno(JdbcWrapper jdbcWrapper, List<ApiBoleto> boletosEnviar, JsonObject boleto, String msg) throws Exception {
        NativeSql queUpdateHba = null;
        try {
            for (ApiBoleto item : boletosEnviar) {
                // Every ApiBoleto with the same title number gets its TGFHBA row updated, each row
                // by its own ID.
                if (boleto.get("numeroTituloBeneficiario").getAsString().equals(item.getNumeroTituloBeneficiario().toString())) {
                    queUpdateHba = new NativeSql(jdbcWrapper);
                    queUpdateHba.appendSql("UPDATE TGFHBA SET STATUS=:STATUS, STATUSENVIO=:STATUSENVIO, STATUSBANCO=:STATUSBANCO, DHENVIOAPI=:DHENVIOAPI, MSGERRO=:MSGERRO WHERE ID=:ID");
                    queUpdateHba.setNamedParameter("STATUS", "E");
                    queUpdateHba.setNamedParameter("STATUSENVIO", "P");
                    queUpdateHba.setNamedParameter("MSGERRO", msg);
                    // A missing "status" field throws here. The caller catches it for that item
                    // only.
                    queUpdateHba.setNamedParameter("STATUSBANCO", boleto.get("status").getAsInt());
                    queUpdateHba.setNamedParameter("DHENVIOAPI", TimeUtils.getNow());
                    queUpdateHba.setNamedParameter("ID", item.getIdHba().intValue());
                    queUpdateHba.executeUpdate();
                }
            }
        } finally {
            NativeSql.releaseResources(queUpdateHba);
        }
    }

    private static void printFromDebug(String mensagem) throws Exception {
        // Nothing is logged unless api.bancos.modo.debug is on, and empty messages are dropped.
        if (MGECoreParameter.getParameterAsBoolean("api.bancos.modo.debug")) {
            if (StringUtils.getEmptyAsNull(mensagem) != null) {
                // Long payloads are cut to their first 3900 characters, so a 5000-character
                // request logs only 3900.
                if (mensagem.length() > 3900) {
                    mensagem = mensagem.substring(0, 3900);
                }
                LogIdUtils.addLog("ApiBancosHelper", mensagem);
            }
        }
    }

    /**
     * Copies each BoletosResponse into a JSON object keyed by upper-case column names.
     */
    private static JsonArray converteListaBoletoResponseEmJsonArray(List<ApiBancosHelper.BoletosResponse> boletosResponse) {
        JsonArray boletos = new JsonArray();
        for (ApiBancosHelper.BoletosResponse boleto : boletosResponse) {
            JsonObject itemlist = new JsonObject();
            itemlist.addProperty("BOLETOID", boleto.getBoletoId());
            itemlist.addProperty("NUMUNICO", boleto.getNumUnico());
            itemlist.addProperty("NUMNOTA", boleto.getNumNota());
            itemlist.addProperty("NOSSONUMERO", boleto.getNossoNumero());
            itemlist.addProperty("DTHVENC", boleto.getDthVenc());
            itemlist.addProperty("DTHEMISSAO", boleto.getDthEmissao());
            itemlist.addProperty("DTHREGISTRO", boleto.getDthRegistro());
            itemlist.addProperty("VLRDESD", boleto.getVlrDesd());
            itemlist.addProperty("VLRLIQUIDO", boleto.getVlrLiquido());
            itemlist.addProperty("STATUS", boleto.getStatus());
            itemlist.addProperty("PARCEIRO", boleto.getParceiro());
            itemlist.addProperty("NOMEPARC", boleto.getNomeParceiro());
            itemlist.addProperty("DTHBAIXA", boleto.getDthBaixa());
            itemlist.addProperty("EMPRESA", boleto.getEmpresa());
            itemlist.addProperty("NOMEEMPRESA", boleto.getNomeEmpresa());
            itemlist.addProperty("ISFIN", boleto.getIsFin());
            itemlist.addProperty("CONVENIO", boleto.getConvenio());
            itemlist.addProperty("IDAPIBANCO", boleto.getIdapibanco());
            itemlist.addProperty("DESCRICAOBCO", boleto.getDescricaoBco());
            itemlist.addProperty("CODBCO", boleto.getCodBco());
            itemlist.addProperty("NOSSONUMEROCOMPLETO", boleto.getNossoNumeroCompleto());
            boletos.add(itemlist);
        }
        return boletos;
    }

    public static List<Map<String, Object>> getListaPagina(List<Map<String, Object>> todosBoletos, int pageSize, int pageNumber) {
        // Pages are 1-based: with 53 items and a pageSize of 25, page 3 covers indexes 50 to 52
        // and page 4 is empty. A pageNumber below 1 gives a negative start, which subList rejects.
        int startIndex = (pageNumber - 1) * pageSize;
        int endIndex = Math.min(startIndex + pageSize, todosBoletos.size());

        if (startIndex >= todosBoletos.size()) {
            return new ArrayList<>(); // Retorna uma lista vazia se a página estiver fora dos limites
        }

        return todosBoletos.subList(startIndex, endIndex);
    }

    public static int calcularQuantPaginas(int totalItems, int pageSize) {
        // 53 items in pages of 25 give 3 pages. With a pageSize of 0, the double division yields
        // Infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        return (int) Math.ceil((double) totalItems / pageSize);
    }

    /**
     * Holds one log entry, with strings taken as-is from the API response.
     */
    public static class HistoricoBoletosResponse {
        private String dthEvento;
        private String descricaoEvento;
        private String retornoBanco;
        private String status;
        private String tipoEvento;
        private String situacao;

        public String getDthEvento() {
            return dthEvento;
        }

        public void setDthEvento(String dthEvento) {
            this.dthEvento = dthEvento;
        }

        public String getDescricaoEvento() {
            return descricaoEvento;
        }

        public void setDescricaoEvento(String descricaoEvento) {
            this.descricaoEvento = descricaoEvento;
        }

        public String getRetornoBanco() {
            return retornoBanco;
        }

        public void setRetornoBanco(String retornoBanco) {
            this.retornoBanco = retornoBanco;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getTipoEvento() {
            return tipoEvento;
        }

        public void setTipoEvento(String tipoEvento) {
            this.tipoEvento = tipoEvento;
        }

        public String getSituacao() {
            return situacao;
        }

        public void setSituacao(String situacao) {
            this.situacao = situacao;
        }
    }

}
