/*
 * Configures a dynamic form for partner records. It chooses which dictionary fields are dropped,
 * which are hidden, which child relations are hidden, and which toolbar features are switched off.
 * Dropped fields come from the TDDCAM dictionary: TGFPAR and TGFCPL fields whose names are not in
 * the kept-field constants. Hidden fields are fixed lists chosen by two system parameters. Hidden
 * relations are every TDDLIG link from TGFPAR except Contato.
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
	 * A value of the os.tipo.tabela.preco parameter. Together with the F2 parameter, it keeps
	 * TGFPAR.CODTAB visible.
	 */
	private static final int PARCEIRO = 4;

	/**
	 * A quoted, comma-separated SQL list spliced into NOT IN. A missing comma between the
	 * concatenated pieces would merge two names and drop both fields. TGFPAR fields with ADICIONAL
	 * = 'S' are kept whether or not they are listed.
	 */
	private static final String includedFieldsTGFPAR = "'CODTAB','CODPARC','NOMEPARC','CGC_CPF'," + "'IDENTINSCESTAD','CODEND','NUMEND'," + "'COMPLEMENTO','CODBAI','CODCID','CEP','TELEFONE'," + "'RAMAL','FAX','CODVEND'," + "'CODTIPPARC','CLASSIFICMS','TRANSPORTADORA','FORNECEDOR','CLIENTE','MEDICO'," + " 'MOTORISTA','DTNASC','CODUNIMED','EMAIL','SELECIONADO','DTCAD',"
			+ "'TIPPESSOA', 'BLOQUEAR', 'MOTBLOQ','EMAILDANFE','EMAILNFE','TIPANEXONFE','MEIRJ'," + " 'RAZAOSOCIAL', 'SITCADRF', 'CALCINSS', 'RETEMISS','SITCADSEFAZ','DHCADSEFAZ','CNAE','INDCREDNFE','INDCREDCTE','DTINIATIV','DTULTSIT','DTBAIXA','REGAPUR'";

	/**
	 * Kept TGFCPL fields. Unlike TGFPAR, this table has no ADICIONAL test, so every unlisted field
	 * is dropped.
	 */
	private static final String includedFieldsTGFCPL = "'CODENDENTREGA','NUMENTREGA','COMPLENTREGA','CODBAIENTREGA'," + "'CODCIDENTREGA','CEPENTREGA', 'NROCNH', 'CATEGORIACNH', 'VENCIMENTOCNH'";

	/**
	 * Each call opens its own session and closes it in finally, even if the query throws.
	 */
	@Override 
	public Collection<String> getIgnoredFields() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			// concatstr builds names like TGFPAR.CEP, the same TABLE.FIELD form used by
			// getInvisibleFields.
			sql.appendSql(" SELECT concatstr(concatstr(NOMETAB, '.'), NOMECAMPO) AS NOMECAMPO_COMPLETO");
			sql.appendSql(" FROM TDDCAM");
			// A NULL ADICIONAL counts as not additional, so such a field is dropped unless listed.
			sql.appendSql(" WHERE (NOMETAB='TGFPAR' AND (ADICIONAL <> 'S' OR ADICIONAL IS NULL ) AND NOMECAMPO NOT IN (" + includedFieldsTGFPAR + ")  ) OR");
			sql.appendSql("\t  (NOMETAB='TGFCPL' AND NOMECAMPO NOT IN (" + includedFieldsTGFCPL + "))");
			
			ResultSet rset = sql.executeQuery();
			Collection<String> ignoredFields = new ArrayList<>();
			while (rset.next()) {
				ignoredFields.add(rset.getString(1));
			}
			return ignoredFields;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {

		// The casts require a BigDecimal and a Boolean. A null parameter value throws
		// NullPointerException here.
		int tipTabPrecos = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
		boolean apresTabF2 = (boolean) MGECoreParameter.getParameter("com.central.apresenta.tab.f2");

		// The two lists differ only in TGFPAR.CODTAB, which stays visible only when both
		// conditions hold.
		if (apresTabF2 && tipTabPrecos == PARCEIRO) {
			return Arrays.asList("TGFPAR.DTCAD", "TGFPAR.BLOQUEAR", "TGFPAR.MOTBLOQ", "TGFPAR.SITCADSEFAZ", "TGFPAR.DHCADSEFAZ",
				"TGFPAR.CNAE", "TGFPAR.INDCREDNFE", "TGFPAR.INDCREDCTE", "TGFPAR.DTINIATIV", "TGFPAR.DTULTSIT", "TGFPAR.DTBAIXA",
				"TGFPAR.REGAPUR");
		} else {
			return Arrays.asList("TGFPAR.DTCAD", "TGFPAR.BLOQUEAR", "TGFPAR.MOTBLOQ", "TGFPAR.CODTAB", "TGFPAR.SITCADSEFAZ", "TGFPAR.DHCADSEFAZ",
				"TGFPAR.CNAE", "TGFPAR.INDCREDNFE", "TGFPAR.INDCREDCTE", "TGFPAR.DTINIATIV", "TGFPAR.DTULTSIT", "TGFPAR.DTBAIXA",
				"TGFPAR.REGAPUR");
		}
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT INS_DEST.NOMEINSTANCIA");
			sql.appendSql(" FROM TDDLIG LIG");
			sql.appendSql(" INNER JOIN TDDINS INS_ORIG ON (LIG.NUINSTORIG = INS_ORIG.NUINSTANCIA)");
			sql.appendSql(" INNER JOIN TDDINS INS_DEST ON (LIG.NUINSTDEST = INS_DEST.NUINSTANCIA)");
			sql.appendSql(" WHERE INS_ORIG.NOMETAB = 'TGFPAR'");
			// Every other relation from TGFPAR is returned, and so hidden.
			sql.appendSql(" AND INS_DEST.NOMEINSTANCIA <> 'Contato'");
			ResultSet rset = sql.executeQuery();
			Collection<String> invisibleRelations = new ArrayList<>();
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
		// Turns off navigation and remove buttons, grid printing, personalized filters and grid
		// configuration.
		DynaformToolBarManager toolBarManager = new DynaformToolBarManager();
		toolBarManager.setUseDBNavNavigationButtons(false);
		toolBarManager.setUseDBNavRemoveButton(false);
		toolBarManager.setUseGridPrinter(false);
		toolBarManager.setUsePersonalizedFilter(false);
		toolBarManager.setUseGridConfigger(false);
		return toolBarManager;
	}
}
