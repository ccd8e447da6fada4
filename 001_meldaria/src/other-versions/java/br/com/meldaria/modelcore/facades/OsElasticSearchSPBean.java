/*
 * Session bean that answers three JSON requests about service orders. getOsToSync and
 * getOsToSyncBatch take a date range and return only the distinct order numbers that have items
 * with one of a fixed set of service codes. getOSs takes a list of those numbers and returns full
 * orders with their items. Every method opens a JapeSession, takes a JdbcWrapper, runs native SQL,
 * builds the response with Gson, and closes the wrapper and then the session in finally. The inner
 * classes OSList, OS and ItemOS exist only as Gson serialization shapes for the responses.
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

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

public class OsElasticSearchSPBean extends BaseSPBean implements SessionBean {

  private static final long serialVersionUID = -1103602642424441202L;

  /*
   * Método para buscar apenas os id's das OSs que possuem algum item com um determinado serviço na
	 * data informada pelo dtIni e dtFim
	 */
  public void getOsToSync(ServiceContext ctx) throws Exception {

    // Declared null outside the try so the finally block can reach them even when reading the
    // request fails before they are opened.
    JdbcWrapper jdbc = null;
    JapeSession.SessionHandle hnd = null;
    try {
			// A missing "dtIni" or "dtFim" key makes get return null, and getAsString then throws;
			// the catch block passes that to throwMe like any SQL error.
			String dtIni = ctx.getJsonRequestBody().get("dtIni").getAsString();
			String dtFim = ctx.getJsonRequestBody().get("dtFim").getAsString();

      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      NativeSql query = new NativeSql(jdbc);

			query.appendSql("SELECT ");
			query.appendSql("    DISTINCT NUMOS ");
			query.appendSql("FROM ");
			query.appendSql("    TCSITE ");
			query.appendSql("WHERE ");
			// This fixed service-code list is repeated word for word in getOsToSyncBatch, so a
			// change to the set of codes must be made in both queries.
			query.appendSql(
				"    CODSERV IN (50336, 50331, 50334, 50219, 50123, 50208, 50333,50210, 50201, 50200, 50206, 50342, 50214, 50215, 50209, 50327, 50128) ");
			// The filter is on the item's DTALTER, and BETWEEN includes both bounds, so an item
			// whose onlydate(DTALTER) equals dtIni or dtFim is selected.
			query.appendSql("    AND onlydate(DTALTER) BETWEEN :DTINI AND :DTFIM");
			query.setNamedParameter("DTINI", dtIni);
			query.setNamedParameter("DTFIM", dtFim);

			ResultSet result = query.executeQuery();

			List<Integer> ordensDeServicos = new ArrayList<>();

			// DISTINCT yields each NUMOS once, and with no ORDER BY the list keeps whatever order
			// the database returns. No rows give an empty list, not an error.
			while (result.next()) {
				ordensDeServicos.add(result.getInt(1));
			}

			// Gson serializes OSList by its field name, so rows 101 and 205 become
			// {"ordensDeServicos":[101,205]}.
			ctx.setJsonResponse(new Gson().toJsonTree(new OSList(ordensDeServicos)).getAsJsonObject());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Released in the reverse of the opening order: the JDBC wrapper first, then the Jape
			// session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

  /*
   * Método para buscar apenas os id's das OSs que possuem algum item com um determinado serviço na
   * data informada pelo dtIni e dtFim usando o TCSOSE.DHCHAMADA
   */
  public void getOsToSyncBatch(ServiceContext ctx) throws Exception {

    JdbcWrapper jdbc = null;
    JapeSession.SessionHandle hnd = null;
    try {
       String dtIni = ctx.getJsonRequestBody().get("dtIni").getAsString();
			String dtFim = ctx.getJsonRequestBody().get("dtFim").getAsString();

      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      NativeSql query = new NativeSql(jdbc);

      query.appendSql("SELECT ");
      query.appendSql("  DISTINCT OSE.NUMOS ");
      query.appendSql("FROM ");
      // Joining the order header lets the date filter use OSE.DHCHAMADA instead of the item's
      // DTALTER. The service-code condition still applies to the items.
      query.appendSql("    TCSOSE OSE ");
      query.appendSql("    INNER JOIN TCSITE ITE ON ITE.NUMOS = OSE.NUMOS ");
      query.appendSql("WHERE ");
      query.appendSql(
          "    ITE.CODSERV IN (50336, 50331, 50334, 50219, 50123, 50208, 50333,50210, 50201, 50200, 50206, 50342, 50214, 50215, 50209, 50327, 50128) ");
      query.appendSql("    AND onlydate(OSE.DHCHAMADA) BETWEEN :DTINI AND :DTFIM");
      query.setNamedParameter("DTINI", dtIni);
      query.setNamedParameter("DTFIM", dtFim);

      ResultSet result = query.executeQuery();

      List<Integer> ordensDeServicos = new ArrayList<>();

      // Same response shape as getOsToSync, so a caller can use either method's output as the
      // "ordensDeServico" input of getOSs.
      while(result.next()) {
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

  /*
   * Método para buscar informações completas acerca da Ordem de Serviço
   */
  public void getOSs(ServiceContext ctx) throws Exception {

    JdbcWrapper jdbc = null;
    JapeSession.SessionHandle hnd = null;

    try {
      // The request array is turned into a comma-separated number list before any session is
      // opened, so a malformed request fails without touching the database.
      String ordensDeServico = this.getOrdensDeServicoFromCtx(ctx);

      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

      NativeSql queryOS = new NativeSql(jdbc);

			queryOS.appendSql("SELECT ");
      queryOS.appendSql("     OSE.NUMOS ");
			queryOS.appendSql("    ,OSE.DHCHAMADA AS DATA_OS ");
      queryOS.appendSql("    ,PAR.NOMEPARC ");
			queryOS.appendSql("    ,PRO.DESCRPROD as PRODUTO ");
			// Each SUBSTR start skips the label found by REGEXP_SUBSTR: "Tela: " is 6 characters,
			// so position 7 is the first character of the value. For example, "Tela: Cadastro"
			// yields "Cadastro", cut to at most 40 characters. MENSAGEM and PROBLEMA use the same
			// scheme with starts 23 and 43 and a 100-character cap.
			queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Tela:+.+'),7,40) AS TELA ");
			queryOS.appendSql("    ,OSE.DESCRICAO ");
			queryOS.appendSql(
				"    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Mensagem apresentada:+.+'),23,100) AS MENSAGEM ");
			queryOS.appendSql(
				"    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Descrição objetiva da dúvida ou incidente:+.+[:alpha:]'),43,100) AS PROBLEMA ");
      queryOS.appendSql("FROM ");
      queryOS.appendSql("    TCSOSE OSE ");
      // Inner joins drop any order that lacks items, a partner or a product. An order whose items
      // have several products returns one row per product.
      queryOS.appendSql("    INNER JOIN TCSITE ITE ON ITE.NUMOS=OSE.NUMOS ");
      queryOS.appendSql("    INNER JOIN TGFPAR PAR ON PAR.CODPARC=OSE.CODPARC ");
			queryOS.appendSql("    INNER JOIN TGFPRO PRO ON PRO.CODPROD=ITE.CODPROD ");
      queryOS.appendSql("WHERE ");
      // The numbers are joined into the SQL text rather than bound. An empty request array
      // produces "IN ()", which makes the query fail, and the failure goes through throwMe.
      queryOS.appendSql("    OSE.NUMOS IN (" + ordensDeServico + ") ");
      // The GROUP BY repeats every selected expression, so it removes duplicate rows the way
      // DISTINCT would.
      queryOS.appendSql("GROUP BY ");
      queryOS.appendSql("     OSE.NUMOS ");
			queryOS.appendSql("    ,OSE.DHCHAMADA ");
			queryOS.appendSql("    ,PAR.NOMEPARC ");
			queryOS.appendSql("    ,PRO.DESCRPROD ");
			queryOS.appendSql("    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Tela:+.+'),7,40) ");
			queryOS.appendSql("    ,OSE.DESCRICAO ");
			queryOS.appendSql(
				"    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Mensagem apresentada:+.+'),23,100) ");
			queryOS.appendSql(
				"    ,SUBSTR(REGEXP_SUBSTR (OSE.DESCRICAO,'Descrição objetiva da dúvida ou incidente:+.+[:alpha:]'),43,100) ");
      queryOS.appendSql("ORDER BY 1 ");

      ResultSet resultOS = queryOS.executeQuery();

			HashMap<String, OS> ordensDeServicosMap = new HashMap<>();

			while (resultOS.next()) {
				OS os = new OS();

				os.setNumOS(resultOS.getString(1));
				os.setDataAbertura(resultOS.getString(2));
				os.setNomeParc(resultOS.getString(3));
				os.setProduto(resultOS.getString(4));
				os.setTela(resultOS.getString(5));
				os.setDescricao(resultOS.getString(6));
				os.setMensagem(resultOS.getString(7));
				os.setProblema(resultOS.getString(8));

				// The map is keyed by NUMOS, and put replaces the earlier entry. When an order has
				// several product rows, only the last one read remains.
				ordensDeServicosMap.put(os.getNumOS(), os);
			}

      // The second query loads every item of the same orders. Its inner join to TSIUSU leaves out
      // items with no matching user.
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
			queryItens.appendSql("    INNER JOIN TSIUSU USU ON USU.CODUSU= ITE.CODUSU ");
			queryItens.appendSql("WHERE ");
			queryItens.appendSql("    OSE.NUMOS IN (" + ordensDeServico + ") ");
			queryItens.appendSql("ORDER BY 1,2 ");

      ResultSet resultItens = queryItens.executeQuery();


			while (resultItens.next()) {
				// NUMOS is read as a String so it matches the keys stored from getString(1) in the
				// first query.
				String currentOS = resultItens.getString(1);
				ItemOS item = new ItemOS();

				item.setNumItem(resultItens.getString(2));
				item.setDataInicio(resultItens.getString(3));
				// getInt returns 0 for a SQL NULL, so an item with no start or end hour is sent as
				// 0, not null.
				item.setHoraInicio(resultItens.getInt(4));
				item.setHoraFim(resultItens.getInt(5));
				item.setNomeUsu(resultItens.getString(6));
				item.setSolucao(resultItens.getString(7));

				OS os = ordensDeServicosMap.get(currentOS);
				os.addItem(item);

				ordensDeServicosMap.put(os.getNumOS(), os);
			}

			// HashMap keeps no order, so the order of the response list need not follow the ORDER
			// BY of either query.
			List<OS> ordensDeServicos = new ArrayList<>(ordensDeServicosMap.values());

			// The TypeToken gives Gson the element type of the list. An OS whose items list was
			// never created has a null field, which Gson leaves out of the JSON by default.
			JsonElement jsonElement =
				new Gson().toJsonTree(ordensDeServicos, new TypeToken<List<OS>>() {}.getType());

			JsonObject ossJson = new JsonObject();
			// The array is wrapped under "ordensDeServicos", the same key the sync methods use for
			// plain numbers. Here it holds full order objects.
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
   * Reads the "ordensDeServico" array and joins its numbers with commas. toPlainString avoids
   * exponent notation, so [101, 1.5E3] becomes "101,1500". A missing key gives a null array and
   * the loop throws. A non-numeric element throws when it is read as a BigDecimal.
   */
  private String getOrdensDeServicoFromCtx(ServiceContext ctx) {
    JsonArray ordens = ctx.getJsonRequestBody().getAsJsonArray("ordensDeServico");
    StringBuilder sb = new StringBuilder();
    for (JsonElement ordem : ordens) {
      // The comma is written before each element except the first, so the result has no leading or
      // trailing separator.
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(ordem.getAsBigDecimal().toPlainString());
    }
    return sb.toString();
  }

  /**
   * Response shape for the sync methods. Gson writes the single field under its own name, so
   * renaming it changes the JSON key callers read.
   */
  class OSList {
    List<Integer> ordensDeServicos;

    public OSList(List<Integer> ordensDeServicos) {
      this.ordensDeServicos = ordensDeServicos;
    }

  }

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
     * Stays null until the first addItem call, so an order without items has no "items" key in the
     * JSON.
     */
    private List<ItemOS> items;

    public String getNumOS() {
      return this.numOS;
    }

    public void setNumOS(String numOS) {
      this.numOS = numOS;
    }

    public String getDataAbertura() {
      return this.dataAbertura;
    }

    public void setDataAbertura(String dataAbertura) {
      this.dataAbertura = dataAbertura;
    }

    public String getNomeParc() {
      return this.nomeParc;
    }

    public void setNomeParc(String nomeParc) {
      this.nomeParc = nomeParc;
    }

    public String getProduto() {
      return this.produto;
    }

    public void setProduto(String produto) {
      this.produto = produto;
    }

    public String getTela() {
      return this.tela;
    }

    public void setTela(String tela) {
      this.tela = tela;
    }

    public String getDescricao() {
      return this.descricao;
    }

    public void setDescricao(String descricao) {
      this.descricao = descricao;
    }

    public String getMensagem() {
      return this.mensagem;
    }

    public void setMensagem(String mensagem) {
      this.mensagem = mensagem;
    }

    public String getProblema() {
      return this.problema;
    }

    public void setProblema(String problema) {
      this.problema = problema;
    }

    public List<ItemOS> getItems() {
      return this.items;
    }

    /**
     * Creates the list on the first call, then appends items in the order the item query returns
     * them (sorted by order and item number).
     */
    public void addItem(ItemOS item) {
      if (this.items == null) {
        this.items = new ArrayList<>();
      }
      this.items.add(item);
    }
  }

  class ItemOS {
    private String numItem;
    private String dataInicio;
    /**
     * Boxed types hold the values getInt returned, which are 0 rather than null for missing hours.
     */
    private Integer horaInicio;
    private Integer horaFim;
    private String nomeUsu;
    private String solucao;

    public String getNumItem() {
      return this.numItem;
    }

    public void setNumItem(String numItem) {
      this.numItem = numItem;
    }

    public String getDataInicio() {
      return this.dataInicio;
    }

    public void setDataInicio(String dataInicio) {
      this.dataInicio = dataInicio;
    }

    public Integer getHoraInicio() {
      return this.horaInicio;
    }

    public void setHoraInicio(Integer horaInicio) {
      this.horaInicio = horaInicio;
    }

    public Integer getHoraFim() {
      return this.horaFim;
    }

    public void setHoraFim(Integer horaFim) {
      this.horaFim = horaFim;
    }

    public String getNomeUsu() {
      return this.nomeUsu;
    }

    public void setNomeUsu(String nomeUsu) {
      this.nomeUsu = nomeUsu;
    }

    public String getSolucao() {
      return this.solucao;
    }

    public void setSolucao(String solucao) {
      this.solucao = solucao;
    }
  }
}
