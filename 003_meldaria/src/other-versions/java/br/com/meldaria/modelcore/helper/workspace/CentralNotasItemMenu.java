/*
 * Resolves menu items for the notes center screens and for additional note menus tied to a layout
 * number. For a central ID, it works out the note number, operation type or movement type from the
 * ID suffix or the pk map, then opens a JDBC session. It picks the description and control ID
 * through TipoNota, which may query the note header or operation tables, and finally looks up the
 * control number by resource ID. For an additional-menu ID it requires a control launched as a
 * note type. Any exception yields null, and the session is closed in finally.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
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

public class CentralNotasItemMenu implements DynamicMenuManager.DynamicItemMenu {

	/**
	 * Each type lists the TIPMOV letters that belong to it, plus the i18n key and default label
	 * used for the menu description.
	 */
	private static enum TipoNota {
		VENDA ("titleCentralVendas", "Central de Vendas", "P", "V", "D", "A"),
		COMPRA ("titleCentralCompras", "Central de Compras", "O", "C", "E"),
		MOVINTERNA ("titleCentralMovInternas", "Central de Mov. Internas", "T", "J", "Q", "L", "I", "R", "G", "B"),
		PRODUCAO ("titleCentralProducao", "Central de Produção", "F");
		
		public String i18nKey;
		public String defaultI18nLabel;
		public String [] tipMovs;
		
		TipoNota(String i18nKey, String defaultI18nLabel, String... tipMovs) {
			this.i18nKey = i18nKey;
			this.defaultI18nLabel = defaultI18nLabel;
			this.tipMovs = tipMovs;
		}
		
		/**
		 * Case-insensitive search over every type's letters; an unknown or null value falls back
		 * to VENDA, so it never returns null. Example: "c" gives COMPRA.
		 */
		public static TipoNota getByTipMov(String tipMov) {
			TipoNota[] notas;
			int length = (notas = values()).length; for (int i = 0; i < length; i++) { TipoNota tipNota = notas[i];
		    String[] tipNotaTipMovs; int tipMovsLength = (tipNotaTipMovs = tipNota.tipMovs).length; for (int j = 0; j < tipMovsLength; j++) { String tipNotaTipMov = tipNotaTipMovs[j];
		        if (tipNotaTipMov.equalsIgnoreCase(tipMov)) return tipNota;
		      }
		    }
		    return VENDA;
		}
		
		/**
		 * Lookup order: the note's TIPMOV, then the TIPMOV of the operation type, then the given
		 * tipMov, then the suffix as an enum name, then VENDA. Because getByTipMov never returns
		 * null, the suffix is only tried when tipMov is null. valueOf is case-sensitive, so
		 * "compra" falls through to VENDA.
		 */
		public static TipoNota buildFromSuffix(JdbcWrapper jdbc, String suffix, BigDecimal nunota, BigDecimal codTipOper, String tipMov) {
			if ((nunota != null) || (codTipOper != null)) {
				NativeSql queTipCentral = new NativeSql(jdbc);
				if (nunota != null) {
					queTipCentral.appendSql("SELECT TIPMOV FROM TGFCAB WHERE NUNOTA = :NUNOTA");
					queTipCentral.setNamedParameter("NUNOTA", nunota);
				} else {
				queTipCentral.appendSql("SELECT T1.TIPMOV FROM TGFTOP T1 WHERE T1.CODTIPOPER = :CODTIPOPER");
				// An operation type can have several rows; the subquery keeps the one with the
				// latest DHALTER.
				queTipCentral.appendSql(" AND T1.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = :CODTIPOPER)");
				queTipCentral.setNamedParameter("CODTIPOPER", codTipOper);
				}
				
				String notaTipMov = null;
				ResultSet rsTipCentral = null;
				try {
					rsTipCentral = queTipCentral.executeQuery();
					if (rsTipCentral.next()) {
						notaTipMov = rsTipCentral.getString(1);
					}
				} catch (Exception ignored) {}
				finally {
					JdbcUtils.closeResultSet(rsTipCentral);
				}
				
				if (notaTipMov != null) return getByTipMov(notaTipMov);
			}
			
			TipoNota tipNota = null;
			if (tipMov != null) tipNota = getByTipMov(tipMov);
			if (tipNota == null && suffix != null) {
				try {
					tipNota = TipoNota.valueOf(suffix);
				} catch (IllegalArgumentException ignored) {}
			}
			if (tipNota == null) tipNota = VENDA;
			
			return tipNota;
		}
	}

	/**
	 * Group 1 is the optional PW marker, and group 4 is a type name or a number; the underscore is
	 * optional, and find() can match inside a longer ID.
	 */
	private static final Pattern regexResourceID = Pattern .compile(
			"br.com.sankhya.com.mov.CentralNotas(PW)?((_)?(VENDA|COMPRA|MOVINTERNA|([0-9]+)))?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Group 1 captures the layout number that is passed on in the click URL.
	 */
	private static final Pattern regexMenuAdicionalNota = Pattern .compile(
			"br.com.meldaria.menu.adicional.nulayout.(\\d+).*",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL
	);

	private static final String ONCLICK = "/mgecom/CentralNotasStack.xhtml5?resourceID=${resourceID}&mgeSession=${mge.session.id}&hasEmbeddedSWF=true";
	private static final String CENTRAL_RESOURCEID = "br.com.meldaria.com.mov.CentralNotas";

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		Matcher m = regexResourceID.matcher(resourceID);
		boolean ehPedidoWeb = false;
		
		JdbcWrapper jdbc = null;
		
		try {
			if (m.find()) {
				// Compared case-sensitively even though the pattern is not, so a lower-case "pw"
				// is not treated as PW.
				ehPedidoWeb = "PW".equals(m.group(1));
				String suffix = m.group(4);

				BigDecimal nunota = null;
				BigDecimal codTipOper = null;
				String tipMov = null;

				// Only the first available source is read: the suffix, else the NUNOTA, CODTIPOPER
				// or TIPMOV key of pk. A suffix that fails to parse as a number leaves nunota
				// null.
				if (suffix != null) {
					try {
						nunota = BigDecimalUtil.valueOf(suffix);
					} catch (NumberFormatException e) {
					}
				} else if ((pk != null) && (pk.get("NUNOTA") != null)) {
					try {
						nunota = BigDecimalUtil.valueOf(pk.get("NUNOTA"));
					} catch (NumberFormatException e) {
					}
				} else if ((pk != null) && (pk.get("CODTIPOPER") != null)) {
					try {
						codTipOper = BigDecimalUtil.valueOf(pk.get("CODTIPOPER"));
					} catch (NumberFormatException ignored) {
					}
				}

				else if ((pk != null) && (pk.get("TIPMOV") != null)) {
					// An empty TIPMOV counts as absent.
					tipMov = StringUtils.getEmptyAsNull(pk.get("TIPMOV"));
				}
				
				
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				
				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				menu.id = new BigDecimal(-1);
				menu.controlResourceID = resourceID;
				menu.resourceID = resourceID;
				menu.onclick = ONCLICK;
				menu.contexto = "mgecom";

				// With nothing to identify the note type, the item keeps the original IDs and a
				// generic description.
				if ((suffix == null) && (nunota == null) && (codTipOper == null) && (tipMov == null)) {
					menu.descricao = I18nManager.getInstance().getDescricao(jdbc, "titleCentralNotas", "Central de Notas");
				} 
				else {
					TipoNota tipoNota = TipoNota.buildFromSuffix(jdbc, suffix, nunota, codTipOper, tipMov);
					menu.descricao = I18nManager.getInstance().getDescricao(jdbc, tipoNota.i18nKey, tipoNota.defaultI18nLabel);
					// The resource ID is reduced to the central ID plus PW when present, while the
					// control ID also carries the resolved type name.
					String newResourceID = CENTRAL_RESOURCEID + (ehPedidoWeb ? "PW" : "");
					menu.resourceID = newResourceID;
					// Example: "br.com.meldaria.com.mov.CentralNotasPW_COMPRA".
					menu.controlResourceID = (newResourceID + "_" + tipoNota);
					menu.overrideControlResourceID = true;
				}
				
				NativeSql queNucontrole = new NativeSql(jdbc);
				
				queNucontrole.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID");
				queNucontrole.setNamedParameter("RESOURCEID", menu.resourceID);
				
				
				ResultSet rsQueNucontrole = queNucontrole.executeQuery();
				// menu.id stays -1 when no control row is registered for the resource ID.
				if (rsQueNucontrole.next()) menu.id = rsQueNucontrole.getBigDecimal(1);
				
				return menu;
			}
			
			
			// Tried only when the central pattern did not match.
			m = regexMenuAdicionalNota.matcher(resourceID);
			if (m.find()) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				NativeSql queNucontrole = new NativeSql(jdbc);
				
				queNucontrole.appendSql("SELECT CON.NUCONTROLE, CON.DESCRCONTROLE ");
				queNucontrole.appendSql("FROM TRDPCO PCO INNER JOIN TRDCON CON ON PCO.NUCONTROLE = CON.NUCONTROLE ");
				queNucontrole.appendSql("WHERE PCO.NOME = 'resourceID' AND PCO.VALOR = :RESOURCEID ");
				// The control must also carry a tipoLancador parameter with value NT; otherwise
				// the query returns nothing and the item is null.
				queNucontrole.appendSql("AND EXISTS (SELECT 1 FROM TRDPCO WHERE NUCONTROLE = PCO.NUCONTROLE AND NOME = 'tipoLancador' AND valor = 'NT')");
				
				queNucontrole.setNamedParameter("RESOURCEID", resourceID);
				
				ResultSet rsQueNucontrole = queNucontrole.executeQuery();
				if (!rsQueNucontrole.next()) {
					return null;
				}
				
				WorkspaceHelper.ItemMenu menu = new WorkspaceHelper.ItemMenu();
				menu.id = rsQueNucontrole.getBigDecimal(1);
				menu.controlResourceID = resourceID;
				menu.resourceID = resourceID;
				// Example: an ID ending in nulayout.7 adds nuLayout=7 to the central URL, with the
				// product catalog as the start screen.
				menu.onclick = ONCLICK + "&isAdicional=true&telaInicial=CatalogoProdutos&nuLayout=" + m.group(1);
				menu.contexto = "mgecom";
				menu.descricao = rsQueNucontrole.getString(2);
				
				return menu;
			}		
			
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including the case where neither pattern matched and jdbc was
			// never assigned.
			JdbcWrapper.closeSession(jdbc);
		}
		
		return null;
	}

	
}
