/*
 * Builds workspace menu entries for the notes centre screen from a resource ID, acting as one of
 * the providers that DynamicMenuManager polls. An ID matching the first pattern yields a menu
 * whose title and control ID depend on the note type. TipoNota resolves that type from a numeric
 * or named suffix, or from the NUNOTA, CODTIPOPER or TIPMOV keys of pk. An ID matching the second
 * pattern yields an additional-layout entry read from TRDPCO and TRDCON. A path that reaches the
 * database opens one JDBC session, and the finally block closes the session. Any exception or miss
 * returns null, so the manager moves on to its next provider.
 */
package br.com.meldaria.modelcore.helper.workspace;

import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.DOTALL;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.workspace.DynamicMenuManager.DynamicItemMenu;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper.ItemMenu;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CentralNotasItemMenu implements DynamicItemMenu {

  /**
   * Matched with find(), so the ID may carry text around it. Group 1 holds PW, group 2 holds PDV,
   * and group 5 holds the suffix after an optional underscore. That suffix is either a type name
   * such as VENDA or digits, and getItemMenu treats digits as a NUNOTA.
   */
  private static final Pattern regexResourceID =
      Pattern.compile("br.com.sankhya.com.mov.CentralNotas(PW)?(PDV)?((_)?(VENDA|COMPRA|MOVINTERNA|ARMAZEM|([0-9]+)))?", CASE_INSENSITIVE | DOTALL);
  /**
   * Group 1 captures the layout number that is passed as nuLayout and used to look up TGFLAY; for
   * example, an ID ending in nulayout.7 gives layout 7.
   */
  private static final Pattern regexMenuAdicionalNota = Pattern.compile(
      "br.com.meldaria.menu.adicional.nulayout.(\\d+).*", CASE_INSENSITIVE | DOTALL);
  /**
   * The ${...} placeholders are left in place here; only fixed query parameters are appended to
   * this string below.
   */
  private static final String ONCLICK = "/mgecom/CentralNotasStack.xhtml5?resourceID=${resourceID}&mgeSession=${mge.session.id}&hasEmbeddedSWF=true";
  /**
   * Base ID that typed menus are rewritten to, so all note types share one resourceID and differ
   * only in controlResourceID.
   */
  private static final String CENTRAL_RESOURCEID = "br.com.meldaria.com.mov.CentralNotas";

  @Override
  public ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
    Matcher m = regexResourceID.matcher(resourceID);

    JdbcWrapper jdbc = null;
    try {
      if (m.find()) {
        boolean ehPedidoWeb = "PW".equals(m.group(1));
        boolean ehPdv = "PDV".equals(m.group(2));
        String suffix = m.group(5);
        BigDecimal nunota = null, codTipOper = null;
        String tipMov = null;
        // Only one source is used, in this priority: suffix, then pk NUNOTA, then CODTIPOPER, then
        // TIPMOV. A suffix that does not parse as a number, such as COMPRA, leaves nunota null and
        // is resolved later by name.
        if (suffix != null) {
          try {
            nunota = BigDecimalUtil.valueOf(suffix);
          } catch (NumberFormatException e) {
          }
        } else if (pk != null && pk.get("NUNOTA") != null) {
          try {
            nunota = BigDecimalUtil.valueOf(pk.get("NUNOTA"));
          } catch (NumberFormatException e) {
          }
        } else if (pk != null && pk.get("CODTIPOPER") != null) {
          try {
            codTipOper = BigDecimalUtil.valueOf(pk.get("CODTIPOPER"));
          } catch (NumberFormatException e) {
          }
        } else if (pk != null && pk.get("TIPMOV") != null) {
          tipMov = StringUtils.getEmptyAsNull(pk.get("TIPMOV"));
        }
        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();

        ItemMenu menu = new ItemMenu();
        // The -1 stays as the id when the TRDPCO lookup below finds no row.
        menu.id = new BigDecimal(-1);
        menu.controlResourceID = resourceID;
        menu.resourceID = resourceID;
        menu.onclick = ONCLICK;
        if (ehPdv) {
          menu.onclick += "&ehPdv=true&changeLayout=N&telaInicial=CheckoutProdutos";
        }
        menu.contexto = "mgecom";
        menu.contemVazamentoDeDados = true;

        // When nothing identifies a note type, the entry keeps the incoming IDs and gets a generic
        // title.
        if ((suffix == null && nunota == null && codTipOper == null && tipMov == null)) {
          menu.descricao = I18nManager.getInstance().getDescricao(jdbc, "titleCentralNotas", "Central de Notas");
        } else {
          TipoNota tipoNota = TipoNota.buildFromSuffix(jdbc, suffix, nunota, codTipOper, tipMov);
          // A PDV menu always gets the PDV title, but its control ID still carries the resolved
          // type.
          if (ehPdv) {
            menu.descricao = I18nManager.getInstance().getDescricao(jdbc, "titleCentralVendasPDV", "PDV Web");
          } else {
            menu.descricao = I18nManager.getInstance().getDescricao(jdbc, tipoNota.i18nKey, tipoNota.defaultI18nLabel);
          }
          // Example: CentralNotasPDV_123, where note 123 has TIPMOV V, gives resourceID
          // ...CentralNotasPDV and controlResourceID ...CentralNotasPDV_VENDA, using the enum
          // name.
          String newResourceID = CENTRAL_RESOURCEID + (ehPedidoWeb ? "PW" : "") + (ehPdv ? "PDV" : "");
          menu.resourceID = newResourceID;
          menu.controlResourceID = newResourceID + "_" + tipoNota;
          menu.overrideControlResourceID = true;
        }

        // Looks up the control number registered for the final resourceID, so this must run after
        // the rewrite above.
        NativeSql queNucontrole = new NativeSql(jdbc);
        queNucontrole.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID");
        queNucontrole.setNamedParameter("RESOURCEID", menu.resourceID);
        ResultSet rsQueNucontrole = queNucontrole.executeQuery();
        if (rsQueNucontrole.next()) {
          menu.id = rsQueNucontrole.getBigDecimal(1);
        }

        return menu;
      } else {
        // Reached only when the first pattern fails; if this one also fails or the query finds no
        // row, the method falls through to return null.
        m = regexMenuAdicionalNota.matcher(resourceID);
        if (m.find()) {
          jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
          jdbc.openSession();

          NativeSql queNucontrole = new NativeSql(jdbc);
          queNucontrole.appendSql("SELECT CON.NUCONTROLE, CON.DESCRCONTROLE ");
          queNucontrole.appendSql(
              "FROM TRDPCO PCO INNER JOIN TRDCON CON ON PCO.NUCONTROLE = CON.NUCONTROLE ");
          queNucontrole.appendSql("WHERE PCO.NOME = 'resourceID' AND PCO.VALOR = :RESOURCEID ");
          // The EXISTS clause keeps only controls that also have tipoLancador set to NT on the
          // same NUCONTROLE.
          queNucontrole.appendSql("AND EXISTS (");
          queNucontrole.appendSql("SELECT 1 FROM TRDPCO ");
          queNucontrole.appendSql(
              "WHERE NUCONTROLE = PCO.NUCONTROLE AND NOME = 'tipoLancador' AND valor = 'NT'");
          queNucontrole.appendSql(")");
          queNucontrole.setNamedParameter("RESOURCEID", resourceID);

          ResultSet rsQueNucontrole = queNucontrole.executeQuery();
          if (rsQueNucontrole.next()) {

            String telaInicial = "CatalogoProdutos";
            // The layout opens on the checkout screen only when TGFLAY.USARCHECKOUTPROD is exactly
            // S for the layout number captured above.
            boolean isCheckout = "S"
                .equals(NativeSql.getString("USARCHECKOUTPROD", "TGFLAY", "NULAYOUT=?", m.group(1)));
            if(isCheckout) {
              telaInicial = "CheckoutProdutos";
            }

            ItemMenu menu = new ItemMenu();
            menu.id = rsQueNucontrole.getBigDecimal(1);
            menu.controlResourceID = resourceID;
            menu.resourceID = resourceID;
            menu.onclick = ONCLICK + "&isAdicional=true&telaInicial=" + telaInicial + "&nuLayout=" + m.group(1);
            menu.contexto = "mgecom";
            menu.descricao = rsQueNucontrole.getString(2);

            return menu;
          }
        }
      }
    } catch (Exception e) {
    } finally {
      // Runs on every path, including the returns above; jdbc is still null here when neither
      // pattern matched.
      JdbcWrapper.closeSession(jdbc);
    }
    return null;
  }

  /**
   * Maps TIPMOV codes to the title key and default label of each note central; each code appears
   * in one constant only, so the lookup order does not change the result.
   */
  private enum TipoNota {
    VENDA("titleCentralVendas", "Central de Vendas", "P", "V", "D", "A"),
    COMPRA("titleCentralCompras", "Central de Compras", "O", "C", "E"),
    MOVINTERNA("titleCentralMovInternas", "Central de Mov. Internas", "T", "J", "Q", "L", "I", "R", "G", "B"),
    PRODUCAO("titleCentralProducao", "Central de Produção", "F"),
    ARMAZEM("titleCentralArmazem", "Central de Armazéns", "N", "8", "1", "2", "3", "4");

    public String i18nKey, defaultI18nLabel;
    public String[] tipMovs;

    TipoNota(String i18nKey, String defaultI18nLabel, String... tipMovs) {
      this.i18nKey = i18nKey;
      this.defaultI18nLabel = defaultI18nLabel;
      this.tipMovs = tipMovs;
    }

    /**
     * Compares codes ignoring case and falls back to VENDA for an unknown or null code, so it
     * never returns null.
     */
    public static TipoNota getByTipMov(String tipMov) {
      for (TipoNota tipNota : values()) {
        for (String tipNotaTipMov : tipNota.tipMovs) {
          if (tipNotaTipMov.equalsIgnoreCase(tipMov)) {
            return tipNota;
          }
        }
      }
      return VENDA;
    }

    /**
     * Resolves the type in this order: the TIPMOV of note nunota, else the TIPMOV of operation
     * type codTipOper, then tipMov, then suffix as an enum name, then VENDA. A failed or empty
     * query falls through to the later sources instead of failing.
     */
    public static TipoNota buildFromSuffix(JdbcWrapper jdbc, String suffix, BigDecimal nunota,
        BigDecimal codTipOper, String tipMov) {
      if (nunota != null || codTipOper != null) {
        NativeSql queTipCentral = new NativeSql(jdbc);
        if (nunota != null) {
          queTipCentral.appendSql("SELECT TIPMOV FROM TGFCAB WHERE NUNOTA = :NUNOTA");
          queTipCentral.setNamedParameter("NUNOTA", nunota);
        } else {
          // Takes the TIPMOV of the most recent DHALTER row, since TGFTOP may hold several rows
          // for one CODTIPOPER.
          queTipCentral.appendSql("SELECT T1.TIPMOV FROM TGFTOP T1 WHERE T1.CODTIPOPER = :CODTIPOPER");
          queTipCentral.appendSql(
              " AND T1.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = :CODTIPOPER)");
          queTipCentral.setNamedParameter("CODTIPOPER", codTipOper);
        }
        String notaTipMov = null;
        ResultSet rsTipCentral = null;
        try {
          rsTipCentral = queTipCentral.executeQuery();
          if (rsTipCentral.next()) {
            notaTipMov = rsTipCentral.getString(1);
          }
        } catch (Exception e) {
        } finally {
          JdbcUtils.closeResultSet(rsTipCentral);
        }
        if (notaTipMov != null) {
          return TipoNota.getByTipMov(notaTipMov);
        }
      }

      TipoNota tipNota = null;
      // Because getByTipMov never returns null, the suffix is tried only when tipMov is null.
      if (tipMov != null) {
        tipNota = TipoNota.getByTipMov(tipMov);
      }
      if (tipNota == null && suffix != null) {
        try {
          // valueOf is case-sensitive, so only an upper-case name matches. The pattern admits no
          // PRODUCAO suffix, so PRODUCAO is reached only through TIPMOV F.
          tipNota = TipoNota.valueOf(suffix);
        } catch (IllegalArgumentException e) {
          // sufixo numerico ou desconhecido: usa o padrao abaixo
        }
      }
      if (tipNota == null) {
        tipNota = VENDA;
      }
      return tipNota;
    }
  }
}
