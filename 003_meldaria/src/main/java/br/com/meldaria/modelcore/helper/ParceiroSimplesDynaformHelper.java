/*
 * Tailors a dynamic form over the TGFPAR and TGFCPL tables. It reads the data dictionary table
 * TDDCAM to hide every column not on a fixed whitelist. It also always hides a few TGFPAR fields,
 * and hides CODTAB unless two parameters allow it. Every one-to-many relation from TGFPAR is
 * hidden except 'Contato', and several toolbar buttons are turned off. Each query method opens its
 * own JdbcWrapper and closes the session in finally, so no connection state is shared between
 * calls.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ParceiroSimplesDynaformHelper extends DynaformHelperAdapter {
	/**
	 * Compared with the parameter os.tipo.tabela.preco in getInvisibleFields; only this value,
	 * together with the F2 flag, keeps CODTAB visible.
	 */
	private static final int PARCEIRO = 4;

	/**
	 * TGFPAR columns that stay on the form, already quoted and comma-separated so the text can be
	 * pasted inside the SQL NOT IN list; to show another column, add its quoted name here.
	 */
	private static final String includedFieldsTGFPAR = "'CODTAB','CODPARC','NOMEPARC','CGC_CPF','IDENTINSCESTAD','CODEND','NUMEND','COMPLEMENTO','CODBAI','CODCID','CEP','TELEFONE','RAMAL','FAX','CODVEND','CODTIPPARC','CLASSIFICMS','TRANSPORTADORA','FORNECEDOR','CLIENTE','MEDICO','DTNASC','CODUNIMED','EMAIL','SELECIONADO','DTCAD','TIPPESSOA', 'BLOQUEAR', 'MOTBLOQ','EMAILDANFE','EMAILNFE','TIPANEXONFE','MEIRJ', 'RAZAOSOCIAL'";
	/**
	 * Same kind of whitelist for TGFCPL; unlike TGFPAR, no ADICIONAL test applies to this table.
	 */
	private static final String includedFieldsTGFCPL = "'CODENDENTREGA','NUMENTREGA','COMPLENTREGA','CODBAIENTREGA','CODCIDENTREGA','CEPENTREGA'";

	@Override
	public Collection<String> getIgnoredFields() throws Exception {

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			// Builds names in the form TABLE.COLUMN, the same format used by getInvisibleFields,
			// so both lists name fields the same way.
			sql.appendSql(" SELECT concatstr(concatstr(NOMETAB, '.'), NOMECAMPO) AS NOMECAMPO_COMPLETO");
			sql.appendSql(" FROM TDDCAM");
			// Columns flagged ADICIONAL = 'S' are left out of the ignore list and stay on the
			// form; the IS NULL test is needed because NULL <> 'S' is not true in SQL, so
			// unflagged rows would otherwise be dropped.
			sql.appendSql(" WHERE (NOMETAB='TGFPAR' AND (ADICIONAL <> 'S' OR ADICIONAL IS NULL ) " +
							"AND NOMECAMPO NOT IN (" + includedFieldsTGFPAR + ")  ) OR");
			sql.appendSql("\t  (NOMETAB='TGFCPL' AND NOMECAMPO NOT IN ("
							+ includedFieldsTGFCPL + "))");

			ResultSet rset = sql.executeQuery();
			Collection<String> ignoredFields = new ArrayList<String>();
			while (rset.next())
				ignoredFields.add(rset.getString(1));

			return ignoredFields;
		} finally {
			// Runs even when the query throws, so the session is released on every path.
			JdbcWrapper.closeSession(jdbc);
		}

	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		// The casts require a BigDecimal and a Boolean; a missing parameter makes the cast yield
		// null and intValue or booleanValue throw NullPointerException.
		int tipTabPrecos = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		boolean apresTabF2 = ((Boolean) MGECoreParameter.getParameter("com.central.apresenta.tab.f2")).booleanValue();

		// Example: F2 flag true and price table type 4 keep CODTAB visible; with type 1 or the
		// flag false, the else list also hides TGFPAR.CODTAB.
		if (apresTabF2 && (tipTabPrecos == PARCEIRO)) {
			// Arrays.asList gives a fixed-size list, so callers cannot add entries to the result.
			return Arrays.asList(new String[] { "TGFPAR.DTCAD", "TGFPAR.BLOQUEAR", "TGFPAR.MOTBLOQ" });
		}

		return Arrays.asList(new String[] { "TGFPAR.DTCAD", "TGFPAR.BLOQUEAR", "TGFPAR.MOTBLOQ", "TGFPAR.CODTAB" });
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			// Returns the destination instance name of every link whose origin instance is on
			// TGFPAR, except 'Contato', so that is the only such relation left visible.
			sql.appendSql(" SELECT INS_DEST.NOMEINSTANCIA");
			sql.appendSql(" FROM TDDLIG LIG");
			sql.appendSql(" INNER JOIN TDDINS INS_ORIG ON (LIG.NUINSTORIG = INS_ORIG.NUINSTANCIA)");
			sql.appendSql(" INNER JOIN TDDINS INS_DEST ON (LIG.NUINSTDEST = INS_DEST.NUINSTANCIA)");
			sql.appendSql(" WHERE INS_ORIG.NOMETAB = 'TGFPAR'");
			sql.appendSql(" AND INS_DEST.NOMEINSTANCIA <> 'Contato'");

			ResultSet rset = sql.executeQuery();
			Collection<String> invisibleRelations = new ArrayList<String>();
			while (rset.next()) {
				invisibleRelations.add(rset.getString(1));
			}

			return invisibleRelations;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		// Turns off navigation, remove, grid printer, personalized filter and grid configuration;
		// other options keep the DynaformToolBarManager defaults.
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUseDBNavNavigationButtons(false);
		toolBarManager.setUseDBNavRemoveButton(false);
		toolBarManager.setUseGridPrinter(false);
		toolBarManager.setUsePersonalizedFilter(false);
		toolBarManager.setUseGridConfigger(false);
		return toolBarManager;
	}

}
