/*
 * Builds menu items for the notes center resource IDs and for additional-note menu IDs. For the
 * first pattern, it works out the note type from the suffix or from NUNOTA, CODTIPOPER or TIPMOV
 * in the key. That type sets the title and control resource ID, and the control number is then
 * looked up in TRDPCO. For the second pattern, it looks up a control marked with launcher type NT
 * and passes the layout number in the click URL. Any exception yields null, and the JDBC session
 * is closed in finally.
 */
package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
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

/**
 * <p>
 * DXItemMenu da Central de Notas
 * </p>
 */
public class CentralNotasItemMenu implements DynamicMenuManager.DynamicItemMenu {

	/**
	 * Group 1 captures the optional "PW" marker. Group 4 captures the optional suffix, either a
	 * type word or digits. Because find is used, the match may occur anywhere in the ID.
	 */
	private static final Pattern regexResourceID = Pattern.compile(
			"br.com.sankhya.com.mov.CentralNotas(PW)?((_)?(VENDA|COMPRA|MOVINTERNA|ARMAZEM|([0-9]+)))?",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Group 1 captures the layout number appended to the click URL.
	 */
	private static final Pattern regexMenuAdicionalNota = Pattern
			.compile("br.com.meldaria.menu.adicional.nulayout.(\\d+).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final String ONCLICK = "/mgecom/CentralNotasStack.xhtml5?resourceID=${resourceID}&mgeSession=${mge.session.id}&hasEmbeddedSWF=true";
	private static final String CENTRAL_RESOURCEID = "br.com.meldaria.com.mov.CentralNotas";
	
	public CentralNotasItemMenu() {
	}

	@Override
	public WorkspaceHelper.ItemMenu getItemMenu(String resourceID, Map<String, String> pk) {
		WorkspaceHelper.ItemMenu retorno = null;

		// regex dos resourceIDs da Central de Notas, com ou sem sufixo
		Matcher m = regexResourceID.matcher(resourceID);
		boolean ehPedidoWeb = false;

		JdbcWrapper jdbc = null;
		try {
			if (m.find()) {
				// The check is case-sensitive, so the web-order flag is set only for an uppercase
				// "PW" even though the pattern ignores case.
				ehPedidoWeb = "PW".equals(m.group(1));
				String suffix = m.group(4);
				BigDecimal nunota = null;
				BigDecimal codTipOper = null;
				String tipMov = null;

				// Only one source is used, in this precedence: suffix, then NUNOTA, then
				// CODTIPOPER, then TIPMOV. A suffix that fails numeric parsing leaves nunota null
				// but keeps the suffix for TipoNota.
				if (suffix != null) {
					try {
						nunota = BigDecimalUtil.valueOf(suffix);
					} catch (NumberFormatException ignored) {
					}

				} else if ((pk != null) && (pk.get("NUNOTA") != null)) {
					try {
						nunota = BigDecimalUtil.valueOf(pk.get("NUNOTA"));
					} catch (NumberFormatException ignored) {
					}
				} else if ((pk != null) && (pk.get("CODTIPOPER") != null)) {
					try {
						codTipOper = BigDecimalUtil.valueOf(pk.get("CODTIPOPER"));
					} catch (NumberFormatException ignored) {
					}
				} else if ((pk != null) && (pk.get("TIPMOV") != null)) {
					tipMov = StringUtils.getEmptyAsNull(pk.get("TIPMOV"));
				}

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				WorkspaceHelper.ItemMenu itemMenu = new WorkspaceHelper.ItemMenu();
				// An id of -1 remains only when the TRDPCO lookup below finds no control.
				itemMenu.id = new BigDecimal(-1);
				itemMenu.controlResourceID = resourceID;
				itemMenu.resourceID = resourceID;
				itemMenu.onclick = ONCLICK;
				itemMenu.contexto = "mgecom";

				// With no hint at all, the item gets the generic title and keeps the requested
				// resource ID.
				if ((suffix == null) && (nunota == null) && (codTipOper == null) && (tipMov == null)) {
					itemMenu.descricao = I18nManager.getInstance().getDescricao(jdbc, "titleCentralNotas",
							"Central de Notas");
				} else {
					TipoNota tipoNota = TipoNota.buildFromSuffix(jdbc, suffix, nunota, codTipOper, tipMov);
					itemMenu.descricao = I18nManager.getInstance().getDescricao(jdbc, tipoNota.i18nKey,
							tipoNota.defaultI18nLabel);
					String newResourceID = CENTRAL_RESOURCEID + (ehPedidoWeb ? "PW" : "");
					itemMenu.resourceID = newResourceID;
					// The enum name becomes the control suffix. For example, a note whose TIPMOV
					// is "C" gives the base ID plus "_COMPRA".
					itemMenu.controlResourceID = newResourceID + "_" + tipoNota;
					itemMenu.overrideControlResourceID = true;
				}

				NativeSql queNucontrole = new NativeSql(jdbc);
				queNucontrole.appendSql("SELECT NUCONTROLE FROM TRDPCO WHERE NOME = 'resourceID' AND VALOR = :RESOURCEID");
				// The lookup uses the possibly rewritten resource ID, so typed variants resolve to
				// the base center's control.
				queNucontrole.setNamedParameter("RESOURCEID", itemMenu.resourceID);
				ResultSet rsQueNucontrole = queNucontrole.executeQuery();
				if (rsQueNucontrole.next()) {
					itemMenu.id = rsQueNucontrole.getBigDecimal(1);
				}

				retorno = itemMenu;
			} else {
				m = regexMenuAdicionalNota.matcher(resourceID);
				if (m.find()) {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();

					NativeSql queNucontrole = new NativeSql(jdbc);
					queNucontrole.appendSql("SELECT CON.NUCONTROLE, CON.DESCRCONTROLE ");
					queNucontrole.appendSql("FROM TRDPCO PCO INNER JOIN TRDCON CON ON PCO.NUCONTROLE = CON.NUCONTROLE ");
					queNucontrole.appendSql("WHERE PCO.NOME = 'resourceID' AND PCO.VALOR = :RESOURCEID ");
					// Only controls whose launcher type parameter is NT qualify, and the first one
					// found supplies the id and description.
					queNucontrole.appendSql(
							"AND EXISTS (SELECT 1 FROM TRDPCO WHERE NUCONTROLE = PCO.NUCONTROLE AND NOME = 'tipoLancador' AND valor = 'NT')");
					queNucontrole.setNamedParameter("RESOURCEID", resourceID);
					ResultSet rsQueNucontrole = queNucontrole.executeQuery();
					if (rsQueNucontrole.next()) {
						WorkspaceHelper.ItemMenu itemMenu = new WorkspaceHelper.ItemMenu();
						itemMenu.id = rsQueNucontrole.getBigDecimal(1);
						itemMenu.controlResourceID = resourceID;
						itemMenu.resourceID = resourceID;
						itemMenu.onclick = ONCLICK
								+ "&isAdicional=true&telaInicial=CatalogoProdutos&nuLayout=" + m.group(1);
						itemMenu.contexto = "mgecom";
						itemMenu.descricao = rsQueNucontrole.getString(2);

						retorno = itemMenu;
					}
				}
			}
		} catch (Exception ignore) {
			// Any failure, whether from parsing, a query or an enum lookup, turns the whole result
			// into null.
			retorno = null;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return retorno;
	}

	/**
	 * Groups TIPMOV codes into centers. Each constant carries its i18n key, its default label and
	 * the codes it covers.
	 */
	private enum TipoNota {
		VENDA("titleCentralVendas", "Central de Vendas", "P", "V", "D", "A"), COMPRA("titleCentralCompras",
				"Central de Compras", "O", "C", "E"), MOVINTERNA("titleCentralMovInternas", "Central de Mov. Internas",
						"T", "J", "Q", "L", "I", "R", "G", "B"), PRODUCAO("titleCentralProducao", "Central de Produção",
								"F"), ARMAZEM("titleCentralArmazem", "Central de Armazéns", "N", "8", "1", "2", "3",
										"4");

		public String i18nKey;
		public String defaultI18nLabel;
		public String[] tipMovs;

		private TipoNota(String i18nKey, String defaultI18nLabel, String... tipMovs) {
			this.i18nKey = i18nKey;
			this.defaultI18nLabel = defaultI18nLabel;
			this.tipMovs = tipMovs;
		}

		/**
		 * Compares codes case-insensitively and returns the first match in declaration order.
		 * Unknown codes fall back to VENDA, so the method never returns null.
		 */
		public static TipoNota getByTipMov(String tipMov) {
			for (TipoNota tipNota : TipoNota.values()) {
				for (String tipNotaTipMov : tipNota.tipMovs) {
					if (tipNotaTipMov.equalsIgnoreCase(tipMov)) {
						return tipNota;
					}
				}
			}

			return VENDA;
		}

		/**
		 * When nunota is given, TIPMOV comes from TGFCAB. Otherwise, when codTipOper is given, it
		 * comes from the TGFTOP row with the latest DHALTER for that operation. Query errors are
		 * swallowed, and the method falls through to the TIPMOV and suffix rules.
		 */
		public static TipoNota buildFromSuffix(JdbcWrapper jdbc, String suffix, BigDecimal nunota,
				BigDecimal codTipOper, String tipMov) {
			TipoNota tipNota = null;

			if ((nunota != null) || (codTipOper != null)) {
				NativeSql queTipCentral = new NativeSql(jdbc);
				if (nunota != null) {
					queTipCentral.appendSql("SELECT TIPMOV FROM TGFCAB WHERE NUNOTA = :NUNOTA");
					queTipCentral.setNamedParameter("NUNOTA", nunota);
				} else {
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
				} catch (Exception ignored) {
				} finally {
					JdbcUtils.closeResultSet(rsTipCentral);
				}

				if (notaTipMov != null) {
					return TipoNota.getByTipMov(notaTipMov);
				}
			}

			if (tipMov != null) {
				tipNota = TipoNota.getByTipMov(tipMov);
			}

			// Reached only when no TIPMOV was available, since getByTipMov never returns null. The
			// suffix is then read as a constant name, so "COMPRA" maps to COMPRA.
			if (tipNota == null) {
				tipNota = TipoNota.valueOf(suffix);
			}

			if (tipNota == null) {
				tipNota = TipoNota.VENDA;
			}

			return tipNota;
		}
	}

}
