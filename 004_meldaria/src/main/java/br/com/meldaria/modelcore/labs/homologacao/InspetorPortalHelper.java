/*
 * Loads portal definitions (reports, remittance formatters, dashboards with their gadgets, and
 * database objects) with native SQL, either as one mapped model object or as key/value rows for
 * lookup lists. Each public method opens its own session on the JDBC wrapper of the DWF facade,
 * builds and runs one query, and always closes the result set, the NativeSql resources and the
 * session in its finally block, so calls share no state. The single-object getters throw an
 * SKError-registered exception when no row matches. The list methods return whatever list they
 * have built. Typed search text is spliced into the SQL through escapaLiteral, while keys are
 * mostly bound as named parameters. getDashboard relies on listGadgets for its gadgets, and
 * hashcodes come from InspetorUtils over the content read.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.homologacao.model.Gadget;
import br.com.meldaria.modelcore.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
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
	 * Doubles every single quote so the text can sit inside a quoted SQL literal, for example
	 * O'Brien becomes O''Brien. A null argument would throw NullPointerException, so each caller
	 * first checks the text with StringUtils.isEmpty.
	 */
	private static String escapaLiteral(String valor) {
		return valor.replace("'", "''");
	}
	
	/**
	 * Reads exactly one report row for nuRfe and maps it into a Relatorio. It also attaches the
	 * report's files and a hashcode built from the description, the config text, two more columns
	 * and those files. If no row matches or any step fails, it throws an SKError-registered
	 * Exception.
	 */
	public static Relatorio getRelatorio(BigDecimal nuRfe) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		// Starts as an empty string but is overwritten by getString, which yields null when the
		// column is null.
		String descricaoRLG = "";
		String configHTM = null;

		Timestamp dhAlterRLG = null;
		

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// The session must be open before NativeSql is built on this wrapper, and the finally
			// block closes it on every path.
			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.decodeString(""), nuRfe);
			rsQuery = nativeSql.executeQuery();
			// A missing row raises the registered error here, but the catch below receives it and
			// registers it again, so callers see a second wrapping that carries the same message.
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new Exception(
						AgentResultSetProxy.decodeString("")));
			}
			Relatorio relatorio = new Relatorio();
			// The key read back from the row, not the argument, is what the file lookups below
			// use.
			BigDecimal nuRfeLido = rsQuery.getBigDecimal(AgentResultSetProxy.decodeString("")); //$NON-NLS-1$

			descricaoRLG = rsQuery.getString(LicenseAppTasksStore.decodeString("")); //$NON-NLS-1$

			// The CLOB is read only when present because getCharacterStream on a null CLOB would
			// throw, so configHTM stays null for an empty column and the hash is then built with
			// null.
			if (rsQuery.getClob(AgentResultSetProxy.decodeString("")) != null) { //$NON-NLS-1$
				configHTM = IOUtils.toString(rsQuery.getClob(LicenseAppTasksStore.decodeString("")).getCharacterStream());
			}

			dhAlterRLG = rsQuery.getTimestamp(AgentResultSetProxy.decodeString("")); //$NON-NLS-1$

			// The hash is computed before any setter runs, using the file list fetched through the
			// still-open facade, so it reflects the row exactly as read here.
			String hashcode = InspetorUtils.buildHashcodeRelatorio(descricaoRLG, configHTM,
					rsQuery.getString(LicenseAppTasksStore.decodeString("")),
					rsQuery.getString(AgentResultSetProxy.decodeString("")),
					InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfeLido));
			relatorio.setNuRfe(nuRfeLido);
			relatorio.setDescricao(descricaoRLG);
			relatorio.setDhAlter(dhAlterRLG);
			relatorio.setCodUsu(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			relatorio.setNuInstancia(rsQuery.getBigDecimal(AgentResultSetProxy.decodeString("")));
			relatorio.setTipo(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			relatorio.setConfig(configHTM);
			relatorio.setFormato(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			relatorio.setNuRfeDependente(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			relatorio.setExpFiltroInstancia(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			relatorio.setIdTela(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			relatorio.setCategoria(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			relatorio.setDsName(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			relatorio.setPrefixoAnexo(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			relatorio.setArquivosRelatorio(InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfeLido));
			relatorio.setHashcode(hashcode);
			return relatorio;
		} catch (Exception e) {
			// Every failure, including the not-found case, leaves as a new Exception holding only
			// the original message, registered at ERROR level.
			throw (Exception) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.decodeString(""), new Exception(e.getMessage()));
		} finally {
			// Cleanup runs in reverse order of acquisition (result set, statement resources, then
			// session) and also runs after a failure, when any of these may still be null.
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads one remittance formatter by codigo, copies its columns into a FormatadorRemessa, then
	 * adds its package and item list. It throws a registered error when nothing matches or any
	 * read fails.
	 */
	public static FormatadorRemessa getFormatadorRemessa(BigDecimal codigo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.decodeString(""), codigo);

			rsQuery = nativeSql.executeQuery();

			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.decodeString(""), new Exception(
								LicenseAppTasksStore.decodeString("")));
			}

			FormatadorRemessa fr = new FormatadorRemessa();
			// Code, module and title are kept in locals because the package and item lookups below
			// need them after the column copies.
			BigDecimal codigoRemLido = rsQuery.getBigDecimal(AgentResultSetProxy.decodeString(""));
			String modulo = rsQuery.getString(LicenseAppTasksStore.decodeString(""));
			String tituloRemLido = rsQuery.getString(AgentResultSetProxy.decodeString(""));

			fr.setCodigo(codigoRemLido);
			fr.setTitulo(tituloRemLido);
			fr.setTamRegistro(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			fr.setCodPai(rsQuery.getBigDecimal(AgentResultSetProxy.decodeString("")));
			fr.setAtivo(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setAnalitico(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setGrau(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			fr.setFiltro(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setComOrderBy(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setComSelect(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setNomeArq(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setComHaving(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setComGroupBy(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setModulo(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setUtilizaSeqAlt(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setUtilizaSeqInfo(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setSeqInfo(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			fr.setOrdenar(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setFicha(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setArqPorLinha(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setInicArqRem(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			fr.setConf(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			fr.setConsultaSqlLote(rsQuery.getString(LicenseAppTasksStore.decodeString("")));

			// The package lookup reuses this open jdbc session, while the item lookup goes through
			// the facade. Both run before finally closes the session.
			fr.setPkgRemessa(InspetorHelper.getPkgRemessa(jdbc, tituloRemLido, codigoRemLido, modulo));
			fr.setItensRemessa(InspetorHelper.getItensRemessaByCodigoAndModulo(dwfFacade, codigoRemLido, modulo));
			return fr;
		} catch (Exception e) {
			// Any failure is rethrown as a fresh Exception with only the original message, so the
			// cause chain is not carried on.
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Lists dashboards as key/value rows. A given nuDsb filters by number through a named
	 * parameter and the search text is then ignored. Only when nuDsb is null does a non-empty
	 * pesquisa add an escaped text filter. A closing fragment is always appended last. For
	 * example, pesquisa "a'b" with nuDsb null appends the filter with a''b, while pesquisa "x"
	 * with nuDsb 5 adds only the number filter.
	 */
	public static ArrayList<KeyValueObject> listDashboards(String pesquisa, BigDecimal nuDsb) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));

			// The text filter is written as three pieces (prefix, escaped text, suffix), so the
			// suffix must follow the text directly.
			if (!StringUtils.isEmpty(pesquisa) && (nuDsb == null)) {
				nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
				nativeSql.appendSql(escapaLiteral(pesquisa));
				nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
			}
			if (nuDsb != null) {
				nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
				nativeSql.setNamedParameter(LicenseAppTasksStore.decodeString(""), nuDsb);
			}
			nativeSql.appendSql(AgentResultSetProxy.decodeString(""));

			result = nativeSql.executeQuery();

			while (result.next()) {
				// Each KeyValueObject is built from the result set positioned on the current row,
				// with null as its second argument.
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		// Reached only when the try block throws, and it returns the rows gathered before the
		// failure, possibly none.
		return resultList;
	}
	
	/**
	 * Loads one database object and maps name, type, table, dates, script and two flags into an
	 * ObjetoBanco. The query text differs between Oracle and other databases, and no row makes it
	 * throw a registered error.
	 */
	public static ObjetoBanco getObjetoBanco(BigDecimal objetoId) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;


		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			StringBuilder query = new StringBuilder();

			if (InspetorUtils.isOracleDb()) {
				// On Oracle, a function is checked and created first through the same NativeSql,
				// and its buffer is reset afterwards so nothing that call left behind precedes the
				// query.
				InspetorHelper.checkAndCreateFunction(nativeSql);
				nativeSql.resetSqlBuf();
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
			} else {
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
				query.append(AgentResultSetProxy.decodeString(""));
				query.append(LicenseAppTasksStore.decodeString(""));
			}

			// The query runs as a plain string built in the StringBuilder, not from the NativeSql
			// buffer, and no named parameters are bound for it.
			rsQuery = nativeSql.executeQuery(query.toString());
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.decodeString(""), new Exception(
								LicenseAppTasksStore.decodeString("")));
			}
			ObjetoBanco ob = new ObjetoBanco();
			// A null column becomes an empty string before replaceAll, so the regex removal never
			// sees null. The type is also upper-cased, so stored casing does not matter to later
			// comparisons.
			String nomeObj = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.decodeString(""))).replaceAll(LicenseAppTasksStore.decodeString(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
			String tipoObj = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.decodeString(""))).replaceAll(LicenseAppTasksStore.decodeString(""), "").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
			String script = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			String tabela = StringUtils.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.decodeString("")));

			ob.setObjetoId(StringUtils.getNullAsEmpty(rsQuery.getBigDecimal(AgentResultSetProxy.decodeString(""))));
			ob.setNome((nomeObj));
			ob.setTipo((tipoObj));
			ob.setTabela((tabela));
			ob.setDhCriacao(rsQuery.getTimestamp(LicenseAppTasksStore.decodeString("")));
			ob.setDhModificacao(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			ob.setScript((script));

			StringUtils.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			// objValid is true only when the column, with null read as empty, equals the decoded
			// constant exactly, so a null column always gives false.
			if ((AgentResultSetProxy.decodeString("")).equals(StringUtils
					.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.decodeString(""))))) {
				ob.setObjValid(true);
			} else {
				ob.setObjValid(false);
			}
			// trgEnable follows the same rule, with exact equality against a decoded constant and
			// null counting as empty.
			if (((AgentResultSetProxy.decodeString("")).equals(StringUtils
					.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.decodeString("")))))) {
				ob.setTrgEnable(true);
			} else {
				ob.setTrgEnable(false);
			}
			return ob;
		} catch (Exception e) {
			// Failures are rewrapped as a new registered Exception that keeps only the message.
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads one dashboard by nuDsb, reads its layout CLOB, hashes the layout alone, and fills the
	 * remaining columns and the gadget list. It throws a registered error when no row matches.
	 */
	public static Dashboard getDashboard(BigDecimal nuDsb) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		String layoutHTM = null;

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
			nativeSql.setNamedParameter(AgentResultSetProxy.decodeString(""), nuDsb);
			rsQuery = nativeSql.executeQuery();
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.decodeString(""), new Exception(
								LicenseAppTasksStore.decodeString("")));
			}
			Dashboard dsb = new Dashboard();
			BigDecimal nuDsbLido = rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString(""));

			// The layout is read only when the CLOB exists, so layoutHTM and the input to the hash
			// stay null for an empty column.
			if (rsQuery.getClob(AgentResultSetProxy.decodeString("")) != null) {
				layoutHTM = IOUtils.toString(rsQuery.getClob(LicenseAppTasksStore.decodeString("")).getCharacterStream());
			}

			// The dashboard hash depends only on the layout text, so changes to title, group or
			// gadgets do not alter it.
			String hashcode = InspetorUtils.buildHashcodeDashboard(layoutHTM);

			dsb.setNuDsb(nuDsbLido);
			dsb.setGadgets(InspetorHelper.getGadgetsByNuDsb(dwfFacade, nuDsbLido));
			dsb.setTitulo(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			dsb.setDescricao(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
			dsb.setLayout(layoutHTM);
			dsb.setGrupo(rsQuery.getString(AgentResultSetProxy.decodeString("")));
			dsb.setCodUsuInc(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
			dsb.setCodUsu(rsQuery.getBigDecimal(AgentResultSetProxy.decodeString("")));
			dsb.setDhAlter(rsQuery.getTimestamp(LicenseAppTasksStore.decodeString("")));
			dsb.setHashcode(hashcode);
			// listGadgets opens its own separate session and runs while this one is still open.
			// Its list replaces the gadgets set earlier in this method.
			dsb.setGadgets(listGadgets(dsb.getNuDsb()));
			return dsb;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.decodeString(""), new Exception(
					e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Lists database objects as key/value rows. On Oracle, objetoId takes priority: when it is
	 * given, its plain decimal text is appended to the SQL, so 42 becomes the characters 42. A
	 * non-empty pesquisa is escaped and used only when objetoId is null. On other databases a
	 * fixed query runs and both arguments are ignored.
	 */
	public static ArrayList<KeyValueObject> listObjetoBanco(String pesquisa, BigDecimal objetoId) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			StringBuilder query = new StringBuilder();

			if (InspetorUtils.isOracleDb()) {
				query.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""));
				if (!StringUtils.isEmpty(pesquisa) && (objetoId == null)) {
					query.append(LicenseAppTasksStore.decodeString(""))
							.append(escapaLiteral(pesquisa)).append(AgentResultSetProxy.decodeString(""));
				}
				if (objetoId != null) {
					query.append(LicenseAppTasksStore.decodeString("")).append(objetoId);
				}
			} else {
				query.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""))
						.append(AgentResultSetProxy.decodeString(""))
						.append(LicenseAppTasksStore.decodeString(""));
			}

			// executeQuery receives the assembled string directly, so nothing is bound by name.
			result = nativeSql.executeQuery(query.toString());

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}

			result.close();
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		// Reached after a failure in the try block, and it returns the rows read before the
		// exception, possibly none.
		return resultList;
	}

	/**
	 * Maps every gadget row of dashboard nuDsb into a Gadget with its config hash. If anything
	 * throws mid-loop, the gadgets built so far are returned instead of an error, so a partial or
	 * empty list is possible.
	 */
	private static List<Gadget> listGadgets(BigDecimal nuDsb) throws MGEModelException {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rsQuery = null;
		List<Gadget> gadgets = new ArrayList<Gadget>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.decodeString(""), nuDsb);
			rsQuery = nativeSql.executeQuery();

			while (rsQuery.next()) {
				Gadget gdg = new Gadget();
				BigDecimal nuGdg = rsQuery.getBigDecimal(AgentResultSetProxy.decodeString(""));

				String configHTM = null;
				// The config CLOB is read only when present, and a null config is still passed to
				// buildHashcodeGadget.
				if (rsQuery.getClob(LicenseAppTasksStore.decodeString("")) != null) {
					configHTM = IOUtils
							.toString(rsQuery.getClob(AgentResultSetProxy.decodeString("")).getCharacterStream());
				}
				String hashcode = InspetorUtils.buildHashcodeGadget(configHTM);

				gdg.setNuGdg(nuGdg);
				gdg.setTitulo(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
				gdg.setDescricao(rsQuery.getString(AgentResultSetProxy.decodeString("")));
				gdg.setConfig(configHTM);
				// Thumbnail bytes are copied from the BLOB stream only when the BLOB exists, and
				// otherwise the thumbnail is null.
				gdg.setThumbnail(rsQuery.getBlob(LicenseAppTasksStore.decodeString("")) == null ? null
						: IOUtils.toByteArray(rsQuery.getBlob(AgentResultSetProxy.decodeString("")).getBinaryStream()));
				gdg.setCategoria(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
				// A null or empty column takes a decoded default value, and any other value is
				// stored exactly as read.
				gdg.setAtivo(StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.decodeString(""))).isEmpty()
						? LicenseAppTasksStore.decodeString("")
						: rsQuery.getString(AgentResultSetProxy.decodeString("")));
				gdg.setCodUsuInc(rsQuery.getBigDecimal(LicenseAppTasksStore.decodeString("")));
				gdg.setCodUsu(rsQuery.getBigDecimal(AgentResultSetProxy.decodeString("")));
				gdg.setDhAlter(rsQuery.getTimestamp(LicenseAppTasksStore.decodeString("")));
				gdg.setUrlComponente(rsQuery.getString(AgentResultSetProxy.decodeString("")));
				// The same null check as the thumbnail applies, so html5 is either the full BLOB
				// content as bytes or null.
				gdg.setHtml5(rsQuery.getBlob(LicenseAppTasksStore.decodeString("")) == null ? null
						: IOUtils.toByteArray(rsQuery.getBlob(AgentResultSetProxy.decodeString("")).getBinaryStream()));
				gdg.setLayout(rsQuery.getString(LicenseAppTasksStore.decodeString("")));
				gdg.setHashcode(hashcode);
				gadgets.add(gdg);
			}
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return gadgets;
	}
	
	/**
	 * Lists remittance formatters as key/value rows. A given codigo adds a filter bound by name,
	 * and pesquisa is then ignored. With codigo null, a non-empty pesquisa adds a filter with
	 * quotes doubled. With both absent, the base query runs unfiltered.
	 */
	public static ArrayList<KeyValueObject> listaFormatadorRemessa(String pesquisa, BigDecimal codigo) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
			if (codigo != null) {
				nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
				nativeSql.setNamedParameter(AgentResultSetProxy.decodeString(""), codigo);
			}
			if (codigo == null) {
				if (!StringUtils.isEmpty(pesquisa)) {
					nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
					nativeSql.appendSql(escapaLiteral(pesquisa));
					nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
				}
			}

			result = nativeSql.executeQuery();

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			result.close();
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		// Reached only after an exception, and it returns any rows added before the failure.
		return resultList;
	}
	
	/**
	 * Lists reports as key/value rows with the same rule: codigo, when given, is bound by name and
	 * overrides pesquisa. Otherwise, non-empty text is escaped and spliced between two fragments.
	 * With neither, the base query runs alone.
	 */
	public static ArrayList<KeyValueObject> listaRelatorios(String pesquisa, BigDecimal codigo) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
			if (codigo != null) {
				nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
				nativeSql.setNamedParameter(LicenseAppTasksStore.decodeString(""), codigo);
			}
			if (codigo == null) {
				if (!StringUtils.isEmpty(pesquisa)) {
					nativeSql.appendSql(AgentResultSetProxy.decodeString(""));
					nativeSql.appendSql(escapaLiteral(pesquisa));
					nativeSql.appendSql(LicenseAppTasksStore.decodeString(""));
				}
			}

			result = nativeSql.executeQuery();

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		// Returned only when the try block threw, possibly holding a partial list.
		return resultList;
	}
}
