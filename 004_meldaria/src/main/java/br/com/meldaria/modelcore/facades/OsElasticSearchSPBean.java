/*
 * Three service endpoints read a JSON request from the ServiceContext, run native SQL over
 * service-order tables and write a JSON response back to the context. getOsToSync and
 * getOsToSyncBatch return the distinct order numbers for an inclusive date range and a set of
 * service codes, taken from the request or from a fixed set, and differ only in which date column
 * they filter on. getOSs takes explicit order numbers, loads one header per order into a map, then
 * attaches that order's item rows to it before serializing the list with Gson. Each endpoint opens
 * a JapeSession and a JdbcWrapper, closes both in finally, and hands any exception to
 * MGEModelException.throwMe. The inner classes OSList, OS and ItemOS only hold data shaped for the
 * Gson output.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

public class OsElasticSearchSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = -1103602642424441202L;

    /**
     * Filters on the item change date DTALTER. dtIni and dtFim are required: a missing key makes
     * get return null, the getAsString call throws before any session is opened, and the exception
     * goes through throwMe.
     */
    public void getOsToSync(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            String dtIni = ctx.getJsonRequestBody().get("dtIni").getAsString();
            String dtFim = ctx.getJsonRequestBody().get("dtFim").getAsString();
            List<BigDecimal> servicoList = new ArrayList<BigDecimal>();
            // servicos is optional. Leaving it out, or sending an empty array, leaves servicoList
            // empty, and the fixed code set below is then used.
            if(ctx.getJsonRequestBody().get("servicos") != null) {
                JsonArray servicoArray = ctx.getJsonRequestBody().get("servicos").getAsJsonArray();

                for(JsonElement codServicoElem : servicoArray) {
                    servicoList.add(codServicoElem.getAsBigDecimal());
                }
            }

            // The session is opened before the JDBC wrapper is taken from the facade. The finally
            // block closes both, even when a later step throws.
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);
            query.appendSql("SELECT ");
            query.appendSql("    DISTINCT NUMOS ");
            query.appendSql("FROM ");
            query.appendSql("    TCSITE ");
            query.appendSql("WHERE ");
            // The two branches are exclusive: codes from the request replace the fixed set and are
            // never merged with it.
            if (servicoList.isEmpty()) {
                query.appendSql("    CODSERV IN (50336, 50331, 50334, 50219, 50123, 50208, 50333, 50210, 50201, 50200, 50206, 50342, 50214, 50215, 50209, 50327, 50128) ");
            } else {
                query.appendSql(SQLUtils.buildINClauseByValues("CODSERV", servicoList));
            }
            // The dates are bound as the raw request strings, so their format must be one the
            // database accepts when comparing with onlydate(DTALTER). BETWEEN includes both ends,
            // so dtIni equal to dtFim selects that single day.
            query.appendSql("    AND onlydate(DTALTER) BETWEEN :DTINI AND :DTFIM");
            query.setNamedParameter("DTINI", dtIni);
            query.setNamedParameter("DTFIM", dtFim);

            ResultSet result = query.executeQuery();

            // DISTINCT keeps each NUMOS once. Without ORDER BY the order of the list is whatever
            // the database returns.
            List<Integer> ordensDeServicos = new ArrayList<Integer>();
            while(result.next()) {
                ordensDeServicos.add(result.getInt(1));
            }

            // Gson names the JSON key after the OSList field, giving a response like
            // {"ordensDeServicos":[101,102]}.
            ctx.setJsonResponse(new Gson().toJsonTree(new OSList(ordensDeServicos)).getAsJsonObject());
        } catch(Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same request and response as getOsToSync, but it filters on the order's DHCHAMADA. It
     * returns orders opened in the range that have at least one item with a matching service code,
     * rather than orders whose items changed in the range.
     */
    public void getOsToSyncBatch(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            String dtIni = ctx.getJsonRequestBody().get("dtIni").getAsString();
            String dtFim = ctx.getJsonRequestBody().get("dtFim").getAsString();
            List<BigDecimal> servicoList = new ArrayList<BigDecimal>();
            if (ctx.getJsonRequestBody().get("servicos") != null) {
                JsonArray servicoArray = ctx.getJsonRequestBody().get("servicos").getAsJsonArray();

                for (JsonElement codServicoElem : servicoArray) {
                    servicoList.add(codServicoElem.getAsBigDecimal());
                }
            }

            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql query = new NativeSql(jdbc);
            query.appendSql("SELECT ");
            query.appendSql("  DISTINCT OSE.NUMOS ");
            query.appendSql("FROM ");
            query.appendSql("    TCSOSE OSE ");
            // An order with several matching items produces several joined rows; DISTINCT on
            // OSE.NUMOS collapses them to one.
            query.appendSql("    INNER JOIN TCSITE ITE ON ITE.NUMOS = OSE.NUMOS ");
            query.appendSql("WHERE ");
            if (servicoList.isEmpty()) {
                query.appendSql("    ITE.CODSERV IN (50336, 50331, 50334, 50219, 50123, 50208, 50333, 50210, 50201, 50200, 50206, 50342, 50214, 50215, 50209, 50327, 50128) ");
            } else {
                query.appendSql(SQLUtils.buildINClauseByValues("ITE.CODSERV", servicoList));
            }
            query.appendSql("    AND onlydate(OSE.DHCHAMADA) BETWEEN :DTINI AND :DTFIM");
            query.setNamedParameter("DTINI", dtIni);
            query.setNamedParameter("DTFIM", dtFim);

            ResultSet result = query.executeQuery();

            List<Integer> ordensDeServicos = new ArrayList<Integer>();
            while (result.next()) {
                ordensDeServicos.add(result.getInt(1));
            }

            ctx.setJsonResponse(new Gson().toJsonTree(new OSList(ordensDeServicos)).getAsJsonObject());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void getOSs(ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            // The number list is built before the session opens, so a non-numeric element fails
            // without touching the database.
            String ordensDeServico = getOrdensDeServicoFromCtx(ctx);
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            NativeSql queryOS = new NativeSql(jdbc);
            queryOS.appendSql("SELECT ");
            queryOS.appendSql("     OSE.NUMOS ");
            queryOS.appendSql("    ,OSE.DHCHAMADA AS DATA_OS ");
            queryOS.appendSql("    ,PAR.NOMEPARC ");
            queryOS.appendSql("    ,PRO.DESCRPROD as PRODUTO ");
            // The SUBSTR offsets drop the label that REGEXP_SUBSTR matched. Offset 7 skips the six
            // characters of "Tela: ", 23 skips the 21-character "Mensagem apresentada:" plus one
            // more, and 43 skips the 42-character incident label. Oracle's dot stops at a line
            // break, so each value runs to the end of its line, capped at 40 or 100 characters. It
            // is null when the label is absent.
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Tela:+.+'),7,40) AS TELA ");
            queryOS.appendSql("    ,OSE.DESCRICAO ");
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Mensagem apresentada:+.+'),23,100) AS MENSAGEM ");
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Descrição objetiva da dúvida ou incidente:+.+[:alpha:]'),43,100) AS PROBLEMA ");
            queryOS.appendSql("FROM ");
            queryOS.appendSql("    TCSOSE OSE ");
            queryOS.appendSql("    INNER JOIN TCSITE ITE ON ITE.NUMOS=OSE.NUMOS ");
            queryOS.appendSql("    INNER JOIN TGFPAR PAR ON PAR.CODPARC=OSE.CODPARC ");
            queryOS.appendSql("    INNER JOIN TGFPRO PRO ON PRO.CODPROD=ITE.CODPROD ");
            queryOS.appendSql("WHERE ");
            queryOS.appendSql("    OSE.NUMOS IN (" + ordensDeServico + ") ");
            // GROUP BY repeats every selected expression, so rows that differ only by item
            // collapse. An order whose items carry different products still yields one row per
            // product.
            queryOS.appendSql("GROUP BY ");
            queryOS.appendSql("     OSE.NUMOS ");
            queryOS.appendSql("    ,OSE.DHCHAMADA ");
            queryOS.appendSql("    ,PAR.NOMEPARC ");
            queryOS.appendSql("    ,PRO.DESCRPROD ");
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Tela:+.+'),7,40) ");
            queryOS.appendSql("    ,OSE.DESCRICAO ");
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Mensagem apresentada:+.+'),23,100) ");
            queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Descrição objetiva da dúvida ou incidente:+.+[:alpha:]'),43,100) ");
            queryOS.appendSql("ORDER BY 1 ");

            ResultSet resultOS = queryOS.executeQuery();

            // Keyed by NUMOS as a string, so the item loop below can find the header of each item
            // row.
            HashMap<String, OS> ordensDeServicosMap = new HashMap<String, OS>();
            while(resultOS.next()) {
                OS os = new OS();
                os.setNumOS(resultOS.getString(1));
                os.setDataAbertura(resultOS.getString(2));
                os.setNomeParc(resultOS.getString(3));
                os.setProduto(resultOS.getString(4));
                os.setTela(resultOS.getString(5));
                os.setDescricao(resultOS.getString(6));
                os.setMensagem(resultOS.getString(7));
                os.setProblema(resultOS.getString(8));

                // put replaces any earlier entry, so when an order returns several rows only the
                // last one read is kept.
                ordensDeServicosMap.put(os.getNumOS(), os);
            }

            // The second query reuses the same wrapper and IN list. ORDER BY 1,2 sorts the items
            // by order and then by item number, so each OS receives its items in that order.
            NativeSql queryItens = new NativeSql(jdbc);
            queryItens.appendSql("SELECT ");
            queryItens.appendSql("    OSE.NUMOS,");
            queryItens.appendSql("    ITE.NUMITEM, ");
            queryItens.appendSql("    ITE.INICEXEC, ");
            queryItens.appendSql("    ITE.HRINICIAL, ");
            queryItens.appendSql("    ITE.HRFINAL, ");
            queryItens.appendSql("    USU.NOMEUSU, ");
            queryItens.appendSql("    ITE.SOLUCAO ");
            queryItens.appendSql("FROM ");
            queryItens.appendSql("    TCSITE ITE ");
            queryItens.appendSql("    INNER JOIN TCSOSE OSE ON ITE.NUMOS=OSE.NUMOS ");
            // The inner join to TSIUSU drops any item whose CODUSU has no user row.
            queryItens.appendSql("    INNER JOIN TSIUSU USU ON USU.CODUSU= ITE.CODUSU ");
            queryItens.appendSql("WHERE ");
            queryItens.appendSql("    OSE.NUMOS IN (" + ordensDeServico + ") ");
            queryItens.appendSql("ORDER BY 1,2 ");

            ResultSet resultItens = queryItens.executeQuery();
            while(resultItens.next()) {
                String currentOS = resultItens.getString(1);
                ItemOS item = new ItemOS();
                item.setNumItem(resultItens.getString(2));
                item.setDataInicio(resultItens.getString(3));
                // getInt returns 0 for SQL NULL, so a missing start or end hour reaches the JSON
                // as 0, not null.
                item.setHoraInicio(resultItens.getInt(4));
                item.setHoraFim(resultItens.getInt(5));
                item.setNomeUsu(resultItens.getString(6));
                item.setSolucao(resultItens.getString(7));

                OS os = ordensDeServicosMap.get(currentOS);
                os.addItem(item);
                ordensDeServicosMap.put(os.getNumOS(), os);
            }

            // HashMap iteration order is unspecified, so the ORDER BY of the header query is not
            // kept in the response.
            List<OS> ordensDeServicos = new ArrayList<OS>(ordensDeServicosMap.values());

            // The TypeToken gives Gson the generic List<OS> type. An OS that received no items
            // keeps items null, and Gson's default settings leave that field out of its JSON.
            JsonElement jsonElement = new Gson().toJsonTree(ordensDeServicos, new TypeToken<List<OS>>(){}.getType());

            JsonObject ossJson = new JsonObject();
            ossJson.add("ordensDeServicos", jsonElement);
            ctx.setJsonResponse(ossJson);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the text placed inside the IN clause. Each element passes through BigDecimal, so
     * anything non-numeric throws instead of reaching the SQL, and a JSON null becomes the literal
     * null. For example, [101, 2.50, null] gives "101,2.50,null", and 1E+3 gives "1000". A missing
     * ordensDeServico key makes getAsJsonArray return null, and the loop then throws.
     */
    private String getOrdensDeServicoFromCtx(ServiceContext ctx) {
        // Only numeric values go into the IN clause
        List<String> numerosOS = new ArrayList<String>();
        for (JsonElement numOSElem : ctx.getJsonRequestBody().getAsJsonArray("ordensDeServico")) {
            numerosOS.add(numOSElem.isJsonNull() ? "null" : numOSElem.getAsBigDecimal().toPlainString());
        }
        return String.join(",", numerosOS);
    }

/**
 * Wraps the number list only so that Gson emits it under the key ordensDeServicos.
 */
class OSList {
    List<Integer> ordensDeServicos;

    public OSList(List<Integer> ordensDeServicos) {
        this.ordensDeServicos = ordensDeServicos;
    }
}

/**
 * Header of one service order as returned by getOSs. Every value is kept as the string the
 * ResultSet gave, including the opening date.
 */
class OS {
    private String numOS;
    private String dataAbertura;
    private String nomeParc;
    private String produto;
    private String tela;
    private String descricao;
    private String mensagem;
    private String problema;

    /**
     * Stays null until the first addItem call.
     */
    private List<ItemOS> items;

    public String getNumOS() {
        return numOS;
    }

    public void setNumOS(String numOS) {
        this.numOS = numOS;
    }

    public String getDataAbertura() {
        return dataAbertura;
    }

    public void setDataAbertura(String dataAbertura) {
        this.dataAbertura = dataAbertura;
    }

    public String getNomeParc() {
        return nomeParc;
    }

    public void setNomeParc(String nomeParc) {
        this.nomeParc = nomeParc;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public String getTela() {
        return tela;
    }

    public void setTela(String tela) {
        this.tela = tela;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public String getProblema() {
        return problema;
    }

    public void setProblema(String problema) {
        this.problema = problema;
    }

    public List<ItemOS> getItems() {
        return items;
    }

    /**
     * Creates the list lazily on the first item, so orders without item rows keep a null list.
     */
    public void addItem(ItemOS item) {
        if(items == null) {
            items = new ArrayList<ItemOS>();
        }
        items.add(item);
    }
}

/**
 * One item row of an order. Its hours come from getInt in getOSs, so they are never null there.
 */
class ItemOS {
    private String numItem;
    private String dataInicio;
    private Integer horaInicio;
    private Integer horaFim;
    private String nomeUsu;
    private String solucao;

    public String getNumItem() {
        return numItem;
    }

    public void setNumItem(String numItem) {
        this.numItem = numItem;
    }

    public String getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(String dataInicio) {
        this.dataInicio = dataInicio;
    }

    public Integer getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(Integer horaInicio) {
        this.horaInicio = horaInicio;
    }

    public Integer getHoraFim() {
        return horaFim;
    }

    public void setHoraFim(Integer horaFim) {
        this.horaFim = horaFim;
    }

    public String getNomeUsu() {
        return nomeUsu;
    }

    public void setNomeUsu(String nomeUsu) {
        this.nomeUsu = nomeUsu;
    }

    public String getSolucao() {
        return solucao;
    }

    public void setSolucao(String solucao) {
        this.solucao = solucao;
    }
}

}
