/*
 * Configures a simplified dynamic form for partner records. Dropped fields are read from TDDCAM:
 * TGFPAR non-additional fields and TGFCPL fields whose names are not in the kept-field constants.
 * TGFPAR.ENTREGAENDCONTATO is also dropped when delivery-to-contact address is disabled. Hidden
 * fields are a fixed list. Hidden relations are the TGFPAR links whose destination is not in
 * includedRelations.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ParceiroWebSimplesDynaformHelper extends DynaformHelperAdapter {

	/**
	 * Includes ENTREGAENDCONTATO so the query keeps it; whether it is dropped is decided
	 * afterwards by a parameter.
	 */
	private static final String includedFieldsTGFPAR = "'CODPARC','NOMEPARC','CGC_CPF'," + "'IDENTINSCESTAD','CODEND','NUMEND'," + "'COMPLEMENTO','CODBAI','CODCID','CEP','TELEFONE'," + "'RAMAL','FAX','CODVEND','CODTIPPARC', " + "'TRANSPORTADORA','FORNECEDOR','CLIENTE','MEDICO'," + "'DTNASC','CODUNIMED','EMAIL','SELECIONADO','DTCAD',"
			+ "'TIPPESSOA', 'BLOQUEAR', 'MOTBLOQ', 'ENTREGAENDCONTATO', 'CLASSIFICMS', 'EMAILDANFE', 'EMAILNFE', 'TIPANEXONFE', 'MEIRJ', 'REGAPUR', "
			+ "'DTULTSIT', 'DTINIATIV', 'INDCREDCTE', 'INDCREDNFE', 'CNAE', 'DHCADSEFAZ', 'SITCADSEFAZ', 'RAZAOSOCIAL', 'DTBAIXA'";

	private static final String includedFieldsTGFCPL = "'CODENDENTREGA','NUMENTREGA','COMPLENTREGA','CODBAIENTREGA'," + "'CODCIDENTREGA','CEPENTREGA'";

	/**
	 * A quoted SQL list of relations left visible. Adding a name needs quotes and a separating
	 * comma.
	 */
	private static final String includedRelations = "'Contato'";

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT concatstr(concatstr(NOMETAB, '.'), NOMECAMPO) AS NOMECAMPO_COMPLETO");
			sql.appendSql(" FROM TDDCAM");
			sql.appendSql(" WHERE (NOMETAB='TGFPAR' AND (ADICIONAL <> 'S' OR ADICIONAL IS NULL ) AND NOMECAMPO NOT IN (" + includedFieldsTGFPAR + ")  ) OR");
			sql.appendSql("\t  (NOMETAB='TGFCPL' AND NOMECAMPO NOT IN (" + includedFieldsTGFCPL + "))");
			ResultSet rset = sql.executeQuery();
			Collection<String> ignoredFields = new ArrayList<>();
			while (rset.next()) {
				ignoredFields.add(rset.getString(1));
			}
			// Checked after the query, so the field is appended even though the whitelist kept it
			// out of the result.
			if (!MGECoreParameter.getParameterAsBoolean("mge.com.usa.endereco.entrega.contato")) {
				ignoredFields.add("TGFPAR.ENTREGAENDCONTATO");
			}
			return ignoredFields;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		// Several of these fields are in the kept-field list, so they are not dropped but are
		// returned here as invisible.
		return Arrays.asList("TGFPAR.DTCAD", "TGFPAR.BLOQUEAR", "TGFPAR.MOTBLOQ", "TGFPAR.REGAPUR", "TGFPAR.DTULTSIT", "TGFPAR.DTINIATIV",
			"TGFPAR.INDCREDCTE", "TGFPAR.INDCREDNFE", "TGFPAR.CNAE", "TGFPAR.DHCADSEFAZ", "TGFPAR.SITCADSEFAZ", "TGFPAR.RAZAOSOCIAL","TGFPAR.DTBAIXA");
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
			// Relations not named in includedRelations are hidden. The session is closed in
			// finally.
			sql.appendSql(" AND INS_DEST.NOMEINSTANCIA NOT IN (" + includedRelations + ")");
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
}
