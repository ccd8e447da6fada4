/*
 * Reads portal artifacts (dashboards, database objects, remittance formatters and reports) from
 * the database through native SQL and maps them into model objects or key/description lists. Each
 * list method returns the rows that match either an id or a substring of the title, and each get
 * method loads one full record, fills its model, computes a hash through InspetorUtils and pulls
 * related rows through InspetorHelper. Every method opens its own JDBC session from the DWF facade
 * and releases the result set, NativeSql and session in its finally block, so no state is shared
 * between calls. List methods swallow errors and return what they gathered, while get methods
 * rethrow through SKError with a registered code. The database-object methods choose between
 * Oracle dictionary views and SQL Server catalog views through InspetorUtils.isOracleDb.
 */
package br.com.meldaria.modelcore.homologacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class InspetorPortalHelper {

	/**
	 * Returns dashboards as key/description pairs: a non-null id selects that single dashboard,
	 * otherwise a non-empty descricao filters titles by substring, otherwise every row of TSIDSB
	 * is listed, ordered by NUDSB.
	 */
	public static ArrayList<KeyValueObject> listDashboards(String descricao, BigDecimal id) {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ArrayList<KeyValueObject> dbDashboards = new ArrayList<>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The session must be open before NativeSql runs anything on this wrapper; the finally
			// block closes it on every exit path.
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT NUDSB AS CHAVE, TITULO AS DESCRICAO FROM TSIDSB");

			// The two filters exclude each other through the id null test, so the query never gets
			// two WHERE clauses; for example descricao "Vendas" with id null binds DESCRICAO as
			// "%Vendas%".
			if (!StringUtils.isEmpty(descricao) && id == null) {
				nSql.appendSql(" WHERE TITULO LIKE :DESCRICAO");
				nSql.setNamedParameter("DESCRICAO", "%" + descricao + "%");
			}
			if (id != null) {
				nSql.appendSql(" WHERE NUDSB = :ID");
				nSql.setNamedParameter("ID", id);
			}
			nSql.appendSql(" ORDER BY NUDSB");
			rs = nSql.executeQuery();
			while (rs.next()) {
				// The query aliases the key and title as CHAVE and DESCRICAO before each row is
				// handed to KeyValueObject, as the other listing queries here also do.
				dbDashboards.add(new KeyValueObject(rs, null));
			}
		} catch (Exception e) {
			// Any failure ends the listing quietly and returns the rows added so far, which may be
			// none; the finally block still runs before this return.
			return dbDashboards;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return dbDashboards;
	}

	/**
	 * Loads one dashboard by NUDSB, reading its layout CLOB, hashing it and attaching its gadgets;
	 * throws a registered SKError if the row is missing or any step fails.
	 */
	public static Dashboard getDashboard(BigDecimal id) throws Exception {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT * FROM TSIDSB WHERE NUDSB = :ID");
			nSql.setNamedParameter("ID", id);
			rs = nSql.executeQuery();
			if (rs.next()) {
				Dashboard dashboard = new Dashboard();
				BigDecimal nuDsb = rs.getBigDecimal("NUDSB");
				// A null LAYOUT CLOB yields a null layout string rather than an exception; the
				// CLOB stream is read fully into memory.
				String layout = rs.getClob("LAYOUT") == null ? null
						: IOUtils.toString(rs.getClob("LAYOUT").getCharacterStream());
				// The dashboard hash is derived from the layout text alone, so two dashboards with
				// the same layout get the same hash.
				String hashcode = InspetorUtils.buildHashcodeDashboard(layout);
				
				dashboard.setNuDsb(nuDsb);
				dashboard.setGadgets(InspetorHelper.getGadgetsByNuDsb(dwfFacade, nuDsb));
				dashboard.setTitulo(rs.getString("TITULO"));
				dashboard.setDescricao(rs.getString("DESCRICAO"));
				dashboard.setLayout(layout);
				dashboard.setGrupo(rs.getString("GRUPO"));
				dashboard.setCodUsuInc(rs.getBigDecimal("CODUSUINC"));
				dashboard.setCodUsu(rs.getBigDecimal("CODUSU"));
				dashboard.setDhAlter(rs.getTimestamp("DHALTER"));
				dashboard.setHashcode(hashcode);
				// The dashboard returned carries this list, because this call replaces the gadgets
				// set a few lines above.
				dashboard.setGadgets(getGadgetsByDash(dashboard.getNuDsb()));
				
				return dashboard;
			} else {
				// This not-found exception is caught by the catch below and registered again as
				// CORE_E01990 with the same message, so callers see that code.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01991", new Exception("Dashaboard não encontrado!"));
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01990", new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// Método apenas para popular o objeto dashboard.
	// Utilizar método getGadgetsByNuDsb da classe InspetorHelper
	private static List<Gadget> getGadgetsByDash(BigDecimal id) throws MGEModelException {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		// Returns an empty or partial list instead of throwing, since the catch below returns
		// whatever was collected.
		List<Gadget> dbGadgets = new ArrayList<>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			// TSIDSG links gadgets to dashboards, so the inner join yields one row per gadget
			// attached to the dashboard whose NUDSB is bound as ID.
			nSql.appendSql(
					"SELECT GDG.* FROM TSIGDG GDG INNER JOIN TSIDSG DSG ON GDG.NUGDG = DSG.NUGDG AND DSG.NUDSB = :ID");
			nSql.setNamedParameter("ID", id);
			rs = nSql.executeQuery();
			while (rs.next()) {
				Gadget gadget = new Gadget();
				BigDecimal nuGdg = rs.getBigDecimal("NUGDG");
				String config = rs.getClob("CONFIG") == null ? null
						: IOUtils.toString(rs.getClob("CONFIG").getCharacterStream());
				// Each gadget hash comes from its CONFIG text only; a null CONFIG is passed to the
				// hash as null.
				String hashcode = InspetorUtils.buildHashcodeGadget(config);

				gadget.setNuGdg(nuGdg);
				gadget.setTitulo(rs.getString("TITULO"));
				gadget.setDescricao(rs.getString("DESCRICAO"));
				gadget.setConfig(config);
				// THUMBNAIL and HTML5 BLOBs are read fully into byte arrays, with null columns
				// left as null.
				gadget.setThumbnail(rs.getBlob("THUMBNAIL") == null ? null
						: IOUtils.toByteArray(rs.getBlob("THUMBNAIL").getBinaryStream()));
				gadget.setCategoria(rs.getString("CATEGORIA"));
				// ATIVO defaults to "N" when null or empty; any other value, such as "S", is
				// copied unchanged.
				gadget.setAtivo(StringUtils.getNullAsEmpty(rs.getString("ATIVO")).isEmpty() ? "N" : rs.getString("ATIVO"));
				gadget.setCodUsuInc(rs.getBigDecimal("CODUSUINC"));
				gadget.setCodUsu(rs.getBigDecimal("CODUSU"));
				gadget.setDhAlter(rs.getTimestamp("DHALTER"));
				gadget.setUrlComponente(rs.getString("URLCOMPONENTE"));
				gadget.setHtml5(rs.getBlob("HTML5") == null ? null
						: IOUtils.toByteArray(rs.getBlob("HTML5").getBinaryStream()));
				gadget.setLayout(rs.getString("LAYOUT"));
				gadget.setHashcode(hashcode);

				dbGadgets.add(gadget);
			}
		} catch (Exception e) {
			return dbGadgets;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return dbGadgets;
	}

	/**
	 * Lists database objects as key/description pairs, using Oracle dictionary views or SQL Server
	 * catalog views depending on the connected database.
	 */
	public static ArrayList<KeyValueObject> listObjetoBanco(String descricao, BigDecimal id) {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ArrayList<KeyValueObject> dbObjetosBanco = new ArrayList<>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			StringBuilder sql = new StringBuilder();

			// The Oracle query lists procedures, packages, triggers, functions, views and types,
			// leaving out names registered in TSISNK and the fixed list of MD_*_TRG triggers
			// below.
			if (InspetorUtils.isOracleDb()) {
				sql.append("SELECT UO.OBJECT_ID AS CHAVE, ").append(" UO.OBJECT_NAME AS DESCRICAO ")
						.append("FROM USER_OBJECTS UO ")
						.append(" LEFT JOIN USER_TRIGGERS UT ON UT.TRIGGER_NAME = UO.OBJECT_NAME AND UO.OBJECT_TYPE = 'TRIGGER' ")
						.append("WHERE OBJECT_TYPE IN " + "('PROCEDURE', 'PACKAGE', 'TRIGGER', 'FUNCTION', 'VIEW', 'TYPE') ")
						.append(" AND OBJECT_NAME NOT IN (SELECT OBJETO FROM TSISNK) ")
						
						// não retornar as triggers que estão diretamente atreladas ás metatables
						.append(" AND OBJECT_NAME NOT IN ")
						.append("  ('MD_ADDITIONAL_PROPERTY_TRG', 'MD_CATALOGS_TRG', 'MD_COLUMNS_TRG', 'MD_CONNECTIONS_TRG', ")
						.append("   'MD_CONSTRAINTS_TRG', 'MD_CONSTRAINT_DETAILS_TRG', 'MD_DERIVATIVES_TRG', 'MD_GROUPS_TRG', ")
						.append("   'MD_GROUP_MEMBERS_TRG', 'MD_GROUP_PRIVILEGES_TRG', 'MD_INDEXES_TRG', 'MD_INDEX_DETAILS_TRG', ")
						.append("   'MD_MIGR_DEPENDENCY_TRG', 'MD_MIGR_PARAMETER_TRG', 'MD_MIGR_WEAKDEP_TRG', 'MD_OTHER_OBJECTS_TRG', ")
						.append("   'MD_PACKAGES_TRG', 'MD_PRIVILEGES_TRG', 'MD_PROJECTS_TRG', 'MD_SCHEMAS_TRG', 'MD_SEQUENCES_TRG', ")
						.append("   'MD_VIEWS_TRG', 'MD_STORED_PROGRAMS_TRG', 'MD_SYNONYMS_TRG', 'MD_TABLESPACES_TRG', 'MD_TABLES_TRG', ")
						.append("   'MD_TRIGGERS_TRG', 'MD_USERS_TRG', 'MD_PARTITIONS_TRG', 'MD_USER_DEFINED_DATA_TYPES_TRG', 'MD_USER_PRIVILEGES_TRG')");

				// descricao is concatenated into the SQL text with each single quote doubled, so
				// O'X becomes O''X inside the LIKE pattern; as in the other listings, id takes
				// precedence over descricao.
				if (!StringUtils.isEmpty(descricao) && id == null) {
					sql.append(" AND UO.OBJECT_NAME LIKE ('%").append(descricao.replace("'", "''")).append("%')");
				}
				if (id != null) {
					// The id is appended as its numeric text, so id 1234 produces " AND
					// UO.OBJECT_ID =1234" with no bind parameter.
					sql.append(" AND UO.OBJECT_ID =").append(id);
				}
			} else {
				// This branch applies neither descricao nor id, so it always lists every
				// non-shipped FN, P, TF, TR and V object in the MELDARIA or JIVA schemas. DISTINCT
				// is needed because syscomments holds one row per text chunk (colid), so one
				// object joins to several rows.
				sql.append("SELECT DISTINCT C.id AS CHAVE, ").append(" O.NAME AS DESCRICAO, ")
						.append(" Object_name(O.parent_object_id) AS TABELA, ")
						.append(" Stuff((SELECT '' + text ").append("        FROM syscomments ")
						.append("        WHERE  id = C.id ")
						.append("        ORDER  BY colid FOR xml path (''), type).value('.', 'nvarchar(max)'), 1, 0, '') AS SCRIPT, ")
						.append(" '' AS STATUS, ").append(" O.type_desc AS TIPO, ")
						.append(" O.create_date AS DHCRIACAO, ").append(" O.modify_date AS DHMODIFICACAO ")
						.append("FROM   sys.objects O ")
						.append(" INNER JOIN syscomments C ON O.object_id = C.id ")
						.append("WHERE  O.type IN ( 'FN', 'P', 'TF', 'TR', 'V' ) ")
						.append(" AND O.is_ms_shipped = 0 ")
						.append(" AND O.schema_id IN (SELECT schema_id FROM sys.schemas WHERE  Upper (NAME) = 'MELDARIA' OR Upper (NAME) = 'JIVA') ");
			}
			// This query is passed as a finished string to executeQuery rather than built through
			// appendSql, so no named parameters are involved.
			rs = nSql.executeQuery(sql.toString());
			while (rs.next()) {
				dbObjetosBanco.add(new KeyValueObject(rs, null));
			}
			rs.close();
		} catch (Exception e) {
			// Errors are swallowed here too, returning the rows read before the failure.
			return dbObjetosBanco;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return dbObjetosBanco;
	}

	/**
	 * Loads one database object's name, type, script, parent table, dates and status flags,
	 * building the SQL per database vendor; throws a registered SKError when no row is found or a
	 * step fails.
	 */
	public static ObjetoBanco getObjetoBanco(BigDecimal id) throws Exception {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			StringBuilder sql = new StringBuilder();

			if (InspetorUtils.isOracleDb()) {
				// Garante que a função usada na montagem do SCRIPT exista
				InspetorHelper.checkAndCreateFunction(nSql);
				// checkAndCreateFunction runs on the same nSql, so its buffer is cleared before
				// that object is reused for the query below.
				nSql.resetSqlBuf();
				
				sql.append(" SELECT ");
				sql.append(" 	T1.NOME, T1.TIPO, T1.SCRIPT, ");
				sql.append(" 	UT.TABLE_NAME AS TABELA, ");
				sql.append(" 	UO.OBJECT_ID AS OBJETOID, ");
				sql.append(" 	UO.CREATED AS DHCRIACAO, ");
				sql.append(" 	UO.TIMESTAMP AS DHMODIFICACAO, ");
				sql.append(" 	UO.STATUS AS STATUSOBJ, ");
				sql.append(" 	UT.STATUS AS STATUSTRG ");
				// The inner query groups USER_SOURCE by NAME and TYPE so each object gives one
				// row, and FC_ROWS_TO_CLOB receives the pieces of a per-object query; for NAME X
				// and TYPE PROCEDURE the third argument becomes " WHERE NAME ='X'  AND TYPE =
				// 'PROCEDURE' ".
				sql.append(" FROM ( SELECT ");
				sql.append(" 			NAME AS NOME, ");
				sql.append(" 			TYPE AS TIPO, ");
				sql.append(" 			FC_ROWS_TO_CLOB( ");
				sql.append(" 				' TEXT ', ");
				sql.append(" 				' FROM USER_SOURCE ', ");
				sql.append(" 				' WHERE NAME =''' || NAME || ''' ' || ' AND TYPE = ''' || TYPE || ''' ' ");
				sql.append(" 			) AS SCRIPT ");
				sql.append(" 		FROM USER_SOURCE US ");
				sql.append(" 		GROUP BY NAME, TYPE ");
				// USER_TRIGGERS matches only rows of type TRIGGER and supplies STATUSTRG, while
				// USER_OBJECTS supplies the id, dates and STATUSOBJ; both are left joins, so
				// sources without a match still appear with nulls.
				sql.append(" 	) T1 LEFT JOIN USER_TRIGGERS UT ON ");
				sql.append(" 	UT.TRIGGER_NAME = T1.NOME ");
				sql.append(" 	AND T1.TIPO = 'TRIGGER' ");
				sql.append(" LEFT JOIN USER_OBJECTS UO ON ");
				sql.append(" 	UO.OBJECT_NAME = T1.NOME ");
				sql.append(" 	AND T1.TIPO = UO.OBJECT_TYPE");
				// With a null id there is no WHERE clause at all, and only the first row returned
				// is read by rs.next() below.
				if (id != null) {
					sql.append(" WHERE UO.OBJECT_ID = ").append(id);
				}

			} else {
				// The SQL Server query takes the script from SYS.SQL_MODULES.DEFINITION, returns
				// STATUSOBJ as an empty string and maps TRG.IS_DISABLED to the same
				// ENABLED/DISABLED text that Oracle uses, so the status checks below serve both
				// vendors.
				sql.append("SELECT ");
				sql.append("  O.OBJECT_ID AS OBJETOID, ");
				sql.append("  O.NAME AS NOME, ");
				sql.append("  O.TYPE_DESC AS TIPO, ");
				sql.append("  MO.DEFINITION AS SCRIPT, ");
				sql.append("  OBJECT_NAME(O.PARENT_OBJECT_ID) AS TABELA, ");
				sql.append("  O.CREATE_DATE AS DHCRIACAO, ");
				sql.append("  O.MODIFY_DATE AS DHMODIFICACAO, ");
				sql.append("  '' AS STATUSOBJ, ");
				sql.append("  CASE TRG.IS_DISABLED ");
				sql.append("    WHEN 'false' THEN 'ENABLED' ");
				sql.append("    WHEN 'true' THEN 'DISABLED' ");
				sql.append("    ELSE '' ");
				sql.append("  END AS STATUSTRG ");
				sql.append("FROM SYS.SQL_MODULES MO ");
				sql.append("INNER JOIN SYS.OBJECTS O ");
				sql.append("  ON O.OBJECT_ID = MO.OBJECT_ID ");
				sql.append("LEFT JOIN SYS.TRIGGERS TRG ");
				sql.append("  ON O.OBJECT_ID = TRG.OBJECT_ID ");
				sql.append("  WHERE  O.TYPE IN ( 'FN', 'P', 'TF', 'TR', 'V' ) ");
				sql.append("       AND O.IS_MS_SHIPPED = 0 ");
				sql.append("       AND O.SCHEMA_ID IN (SELECT SCHEMA_ID ");
				sql.append("                           FROM   SYS.SCHEMAS ");
				sql.append("                           WHERE  UPPER (NAME) = 'MELDARIA' OR UPPER (NAME) = 'JIVA') ");
				if (id != null) {
					sql.append("       AND O.OBJECT_ID = ").append(id).append(" ");
				}
				// Ordering by NOME and TIPO fixes which row comes first when no id restricts the
				// result.
				sql.append("ORDER  BY NOME, TIPO ");
			}
			rs = nSql.executeQuery(sql.toString());
			if (rs.next()) {
				ObjetoBanco objetoBanco = new ObjetoBanco();
				// Whitespace is removed from the name and type, and the type is uppercased, so an
				// Oracle type "PACKAGE BODY" becomes "PACKAGEBODY".
				String nome = StringUtils.getNullAsEmpty(rs.getString("NOME")).replaceAll("\\s", "");
				String tipo = StringUtils.getNullAsEmpty(rs.getString("TIPO")).replaceAll("\\s", "").toUpperCase();
				String script = StringUtils.getNullAsEmpty(rs.getString("SCRIPT"));
				String tabela = StringUtils.getNullAsEmpty(rs.getString("TABELA"));
				
				objetoBanco.setObjetoId(StringUtils.getNullAsEmpty(rs.getBigDecimal("OBJETOID")));
				objetoBanco.setNome(nome);
				objetoBanco.setTipo(tipo);
				objetoBanco.setTabela(tabela);
				objetoBanco.setDhCriacao(rs.getTimestamp("DHCRIACAO"));
				objetoBanco.setDhModificacao(rs.getString("DHMODIFICACAO"));
				objetoBanco.setScript(script);
				StringUtils.getNullAsEmpty(rs.getString("STATUS"));
				// objValid is true only when STATUSOBJ is exactly "VALID"; the SQL Server branch
				// always returns an empty STATUSOBJ, so objValid ends up false there.
				if ("VALID".equals(StringUtils.getNullAsEmpty(rs.getString("STATUSOBJ")))) {
					objetoBanco.setObjValid(true);
				} else {
					objetoBanco.setObjValid(false);
				}
				// trgEnable is true only for "ENABLED"; non-trigger objects have a null status and
				// get false.
				if ("ENABLED".equals(StringUtils.getNullAsEmpty(rs.getString("STATUSTRG")))) {
					objetoBanco.setTrgEnable(true);
				} else {
					objetoBanco.setTrgEnable(false);
				}
				return objetoBanco;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01993", new Exception("Objeto de banco não encontrado!"));
			}
		} catch (Exception e) {
			// Every failure, including the not-found error above, reaches the caller registered as
			// CORE_E01992 with the original message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01992", new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lists remittance formatters of modules B and C as key/description pairs, with id taking
	 * precedence over the title substring filter; errors return the partial list.
	 */
	public static ArrayList<KeyValueObject> listaFormatadorRemessa(String descricao, BigDecimal id) {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ArrayList<KeyValueObject> dbFormatadorRemessa = new ArrayList<>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			// The MODULO filter is already in the base query, so each optional filter is joined
			// with AND rather than WHERE.
			nSql.appendSql("SELECT CODIGO AS CHAVE, TITULO AS DESCRICAO FROM TSIREM WHERE MODULO IN ('B', 'C')");
			if (id != null) {
				nSql.appendSql(" AND CODIGO = :ID");
				nSql.setNamedParameter("ID", id);
			}
			if (id == null && !StringUtils.isEmpty(descricao)) {
				nSql.appendSql(" AND TITULO LIKE :DESCRICAO");
				nSql.setNamedParameter("DESCRICAO", "%" + descricao + "%");
			}
			nSql.appendSql(" ORDER BY CODIGO");
			rs = nSql.executeQuery();
			while (rs.next()) {
				dbFormatadorRemessa.add(new KeyValueObject(rs, null));
			}
			rs.close();
		} catch (Exception e) {
			return dbFormatadorRemessa;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return dbFormatadorRemessa;
	}

	/**
	 * Loads one remittance formatter of module B or C by CODIGO and attaches its package and
	 * items; throws a registered SKError when it is missing or a step fails.
	 */
	public static FormatadorRemessa getFormatadorRemessa(BigDecimal id) throws Exception {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT * FROM TSIREM WHERE MODULO IN ('B', 'C') AND CODIGO = :ID");
			nSql.setNamedParameter("ID", id);
			rs = nSql.executeQuery();
			if (rs.next()) {
				FormatadorRemessa formatadorRemessa = new FormatadorRemessa();
				BigDecimal codigo = rs.getBigDecimal("CODIGO");
				String modulo = rs.getString("MODULO");
				String titulo = rs.getString("TITULO");

				formatadorRemessa.setCodigo(codigo);
				formatadorRemessa.setTitulo(titulo);
				formatadorRemessa.setTamRegistro(rs.getBigDecimal("TAMREGISTRO"));
				formatadorRemessa.setCodPai(rs.getBigDecimal("CODPAI"));
				formatadorRemessa.setAtivo(rs.getString("ATIVO"));
				formatadorRemessa.setAnalitico(rs.getString("ANALITICO"));
				formatadorRemessa.setGrau(rs.getBigDecimal("GRAU"));
				formatadorRemessa.setFiltro(rs.getString("FILTRO"));
				formatadorRemessa.setComOrderBy(rs.getString("COMORDERBY"));
				formatadorRemessa.setComSelect(rs.getString("COMSELECT"));
				formatadorRemessa.setNomeArq(rs.getString("NOMEARQ"));
				formatadorRemessa.setComHaving(rs.getString("COMHAVING"));
				formatadorRemessa.setComGroupBy(rs.getString("COMGROUPBY"));
				formatadorRemessa.setModulo(rs.getString("MODULO"));
				formatadorRemessa.setUtilizaSeqAlt(rs.getString("UTILIZASEQALT"));
				formatadorRemessa.setUtilizaSeqInfo(rs.getString("UTILIZASEQINFO"));
				formatadorRemessa.setSeqInfo(rs.getBigDecimal("SEQINFO"));
				formatadorRemessa.setOrdenar(rs.getString("ORDENAR"));
				formatadorRemessa.setFicha(rs.getString("FICHA"));
				formatadorRemessa.setArqPorLinha(rs.getString("ARQPORLINHA"));
				formatadorRemessa.setInicArqRem(rs.getString("INICARQREM"));
				formatadorRemessa.setConf(rs.getString("CONF"));
				formatadorRemessa.setConsultaSqlLote(rs.getString("CONSULTASQLLOTE"));
				// getPkgRemessa receives this method's open JdbcWrapper, so it has to run before
				// the finally block closes the session.
				formatadorRemessa.setPkgRemessa(InspetorHelper.getPkgRemessa(jdbc, titulo, codigo, modulo));
				// The items are fetched by code and module through the facade rather than through
				// the session opened here.
				formatadorRemessa.setItensRemessa(InspetorHelper.getItensRemessaByCodigoAndModulo(dwfFacade, codigo, modulo));

				return formatadorRemessa;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01995", new Exception("Formatador Remessa não encontrado!"));
			}
		} catch (Exception e) {
			// A missing formatter, registered above as CORE_E01995, reaches the caller as
			// CORE_E01994 with the same message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01994", new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lists reports from TSIRFE as key/description pairs: a non-null id selects one report,
	 * otherwise a non-empty descricao filters by substring, ordered by NURFE; errors return the
	 * partial list.
	 */
	public static ArrayList<KeyValueObject> listaRelatorios(String descricao, BigDecimal id) {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		ArrayList<KeyValueObject> dbRelatorios = new ArrayList<>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT NURFE AS CHAVE, DESCRICAO FROM TSIRFE");
			if (id != null) {
				nSql.appendSql(" WHERE NURFE = :ID");
				nSql.setNamedParameter("ID", id);
			}
			if (id == null && !StringUtils.isEmpty(descricao)) {
				nSql.appendSql(" WHERE DESCRICAO LIKE :DESCRICAO");
				nSql.setNamedParameter("DESCRICAO", "%" + descricao + "%");
			}
			nSql.appendSql(" ORDER BY NURFE");
			rs = nSql.executeQuery();
			while (rs.next()) {
				dbRelatorios.add(new KeyValueObject(rs, null));
			}
		} catch (Exception e) {
			return dbRelatorios;
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return dbRelatorios;
	}

	/**
	 * Loads one report by NURFE with its config, attached files and a computed hash; throws a
	 * registered SKError when it is missing or a step fails.
	 */
	public static Relatorio getRelatorio(BigDecimal id) throws Exception {
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		NativeSql nSql = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			nSql = new NativeSql(jdbc);
			nSql.appendSql("SELECT * FROM TSIRFE WHERE NURFE = :ID");
			nSql.setNamedParameter("ID", id);
			rs = nSql.executeQuery();
			if (rs.next()) {
				Relatorio relatorio = new Relatorio();
				BigDecimal nuRfe = rs.getBigDecimal("NURFE");
				String descricao = rs.getString("DESCRICAO");
				// A null CONFIG CLOB yields a null config, and that null is passed on to the hash
				// as well.
				String config = rs.getClob("CONFIG") == null ? null
						: IOUtils.toString(rs.getClob("CONFIG").getCharacterStream());
				Timestamp dhAlter = rs.getTimestamp("DHALTER");
				// The report hash combines description, config, TIPO, CATEGORIA and the report's
				// files, so a change in any of them changes the hash.
				String hashcode = InspetorUtils.buildHashcodeRelatorio(descricao,
																	   config,
																	   rs.getString("TIPO"),
																	   rs.getString("CATEGORIA"),
																	   InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfe));

				relatorio.setNuRfe(nuRfe);
				relatorio.setDescricao(descricao);
				relatorio.setDhAlter(dhAlter);
				relatorio.setCodUsu(rs.getBigDecimal("CODUSU"));
				relatorio.setNuInstancia(rs.getBigDecimal("NUINSTANCIA"));
				relatorio.setTipo(rs.getString("TIPO"));
				relatorio.setConfig(config);
				relatorio.setFormato(rs.getString("FORMATO"));
				relatorio.setNuRfeDependente(rs.getBigDecimal("NURFEDEPENDENTE"));
				relatorio.setExpFiltroInstancia(rs.getString("EXPFILTROINSTANCIA"));
				relatorio.setIdTela(rs.getString("IDTELA"));
				relatorio.setCategoria(rs.getString("CATEGORIA"));
				relatorio.setDsName(rs.getString("DSNAME"));
				relatorio.setPrefixoAnexo(rs.getString("PREFIXOANEXO"));
				relatorio.setArquivosRelatorio(InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfe));
				relatorio.setHashcode(hashcode);

				return relatorio;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01997", new Exception("Objeto de banco não encontrado!"));
			}
		} catch (Exception e) {
			// Every failure, including the not-found case above, is registered again as
			// CORE_E01996 carrying the original message.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01996", new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
