/*
 * Reads Relatorio, Dashboard, Gadget, ObjetoBanco and FormatadorRemessa records from the database.
 * It returns them either as lists of KeyValueObject, one per row, or as filled model objects.
 * Every method takes a JdbcWrapper from EntityFacadeFactory.getDWFFacade, opens a session, builds
 * SQL in a NativeSql from decoded text plus optional filters, runs it, and in finally closes the
 * result set, releases the NativeSql and closes the session. The list methods swallow failures and
 * return whatever they read. The single-record methods throw an exception registered through
 * SKError when no row comes back or anything fails. getDashboard relies on the private gadget
 * reader, and the two ObjetoBanco queries pick their SQL text with InspetorUtils.isOracleDb.
 */
package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Holds no state: every method is static and opens and closes its own session, so the methods can
 * be called in any order and no connection outlives a single call.
 */
public class InspetorPortalHelper {

    /**
     * Lists dashboards, one KeyValueObject per result row, with no column mapping of its own.
     * nuDsb takes precedence over the free-text query. For example, listDashboards("abc", 5)
     * applies only the number filter, as a named parameter. listDashboards("abc", null) splices
     * "abc" between two decoded fragments. listDashboards(null, null) runs just the base and
     * closing fragments.
     */
    public static ArrayList<KeyValueObject> listDashboards(String query, BigDecimal nuDsb) {
        ArrayList<KeyValueObject> retorno = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            // An empty or null query adds no text filter, and the filter is also skipped whenever
            // a dashboard number is given, so the two filters are never combined.
            if (!StringUtils.isEmpty(query) && nuDsb == null) {
                sql.appendSql(Agent.decryptString(""));
                sql.appendSql(query);
                sql.appendSql(Agent.decryptString(""));
            }
            if (nuDsb != null) {
                sql.appendSql(Agent.decryptString(""));
                // The number is bound as a named parameter rather than concatenated, so its
                // fragment must contain the matching parameter name.
                sql.setNamedParameter(Agent.decryptString(""), nuDsb);
            }
            // The closing fragment is appended after both optional filters on every path, so any
            // new filter has to be inserted before this line to land inside the statement.
            sql.appendSql(Agent.decryptString(""));

            rset = sql.executeQuery();
            while (rset.next()) {
                retorno.add(new KeyValueObject(rset, null));
            }
        } catch (Exception e) {
            // on failure, return whatever was read so far
        } finally {
            // finally runs whether the query succeeded, threw, or the session never opened, and it
            // releases in reverse order of acquisition: result set, then statement resources, then
            // the session.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return retorno;
    }

    /**
     * Loads a single ObjetoBanco from the first row of a query whose text differs between Oracle
     * and other databases. Only that first row is mapped; later rows are ignored. Any failure,
     * including the no-row case, surfaces as an exception registered with SKError at ERROR level.
     */
    public static ObjetoBanco getObjetoBanco(BigDecimal nuObj) throws Exception {
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            StringBuilder sqlBuf = new StringBuilder();
            if (InspetorUtils.isOracleDb()) {
                // On Oracle, InspetorHelper.checkAndCreateFunction runs first with the same
                // NativeSql. resetSqlBuf then clears whatever that call left in the statement
                // buffer before the NativeSql is reused for the main query.
                InspetorHelper.checkAndCreateFunction(sql);
                sql.resetSqlBuf();
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                // The query text is passed whole to executeQuery, so this path binds no named
                // parameters.
                rset = sql.executeQuery(sqlBuf.toString());
            } else {
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                rset = sql.executeQuery(sqlBuf.toString());
            }

            // A query returning no rows is turned into a registered error here. That error is
            // caught again by the catch below and re-wrapped, so callers receive a new Exception
            // that carries only its message.
            if (!rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(Agent.decryptString("")));
            } else {
                ObjetoBanco obj = new ObjetoBanco();
                // getNullAsEmpty turns a null column into empty text, so replaceAll never sees
                // null. replaceAll treats its first argument as a regular expression and removes
                // every match. The type is then upper-cased, so the stored type never depends on
                // the column's letter case.
                String nome = StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString(""))).replaceAll(Agent.decryptString(""), "");
                String tipo = StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString(""))).replaceAll(Agent.decryptString(""), "").toUpperCase();
                String script = StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString("")));
                String tabela = StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString("")));
                obj.setObjetoId(StringUtils.getNullAsEmpty(rset.getBigDecimal(Agent.decryptString(""))));
                obj.setNome(nome);
                obj.setTipo(tipo);
                obj.setTabela(tabela);
                // The creation time is kept as a Timestamp while the modification time is stored
                // as the column's string form, so the two are not directly comparable on the
                // model.
                obj.setDhCriacao(rset.getTimestamp(Agent.decryptString("")));
                obj.setDhModificacao(rset.getString(Agent.decryptString("")));
                obj.setScript(script);

                StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString("")));
                // The flag is true only when the column text equals the decoded constant exactly,
                // with case counting. A null column is compared as empty text.
                if (Agent.decryptString("").equals(StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString(""))))) {
                    obj.setObjValid(true);
                } else {
                    obj.setObjValid(false);
                }

                // Same exact-match rule as the validity flag, applied to a different column, to
                // set the trigger-enabled flag.
                if (Agent.decryptString("").equals(StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString(""))))) {
                    obj.setTrgEnable(true);
                } else {
                    obj.setTrgEnable(false);
                }

                return obj;
            }
        } catch (Exception e) {
            // Every exception raised in the try, including the registered no-row error, is
            // replaced by a new Exception holding only the message. The original type and stack
            // trace do not reach the caller.
            throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(e.getMessage()));
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Lists Relatorio rows as KeyValueObjects. The filter order differs from listDashboards: the
     * number filter is appended first and the text filter second, and no closing fragment follows.
     * nuRfe still takes precedence; for example, ("abc", 7) filters only by 7.
     */
    public static ArrayList<KeyValueObject> listaRelatorios(String query, BigDecimal nuRfe) {
        ArrayList<KeyValueObject> retorno = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            if (nuRfe != null) {
                sql.appendSql(Agent.decryptString(""));
                sql.setNamedParameter(Agent.decryptString(""), nuRfe);
            }

            // The text filter applies only when no number was given, so a caller that passes both
            // gets the single-record filter alone.
            if ((nuRfe == null) && (!StringUtils.isEmpty(query))) {
                sql.appendSql(Agent.decryptString(""));
                sql.appendSql(query);
                sql.appendSql(Agent.decryptString(""));
            }

            rset = sql.executeQuery();
            while (rset.next()) {
                retorno.add(new KeyValueObject(rset, null));
            }
        } catch (Exception e) {
            // on failure, return whatever was read so far
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return retorno;
    }

    /**
     * Loads one Relatorio by nuRfe, bound as a named parameter. It reads the first row, turns its
     * configuration CLOB into text, and builds a hashcode from row values and the report's files.
     * A missing row or any read failure becomes a registered exception.
     */
    public static Relatorio getRelatorio(BigDecimal nuRfe) throws Exception {
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            sql.setNamedParameter(Agent.decryptString(""), nuRfe);
            rset = sql.executeQuery();
            if (!rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(Agent.decryptString("")));
            } else {
                Relatorio r = new Relatorio();
                BigDecimal nRfe = rset.getBigDecimal(Agent.decryptString(""));
                String descricao = rset.getString(Agent.decryptString(""));
                Clob clobConfig = rset.getClob(Agent.decryptString(""));
                // A null CLOB yields a null config. Otherwise the CLOB is fetched again and its
                // character stream is read fully into a String with Commons IO.
                String config = clobConfig == null ? null : IOUtils.toString(rset.getClob(Agent.decryptString("")).getCharacterStream());
                Timestamp dhAlt = rset.getTimestamp(Agent.decryptString(""));
                // The hashcode is built before the setters from the description, the config text,
                // two further columns and the file list. The file list is fetched through
                // InspetorHelper with the number read from the row, not the argument. Any change
                // to those inputs changes the hashcode.
                String identificadorUnicoRFE = InspetorUtils.buildHashcodeRelatorio(descricao,
                        config,
                        rset.getString(Agent.decryptString("")),
                        rset.getString(Agent.decryptString("")),
                        InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nRfe));

                r.setNuRfe(nRfe);
                r.setDescricao(descricao);
                r.setDhAlter(dhAlt);
                r.setCodUsu(rset.getBigDecimal(Agent.decryptString("")));
                r.setNuInstancia(rset.getBigDecimal(Agent.decryptString("")));
                r.setTipo(rset.getString(Agent.decryptString("")));
                r.setConfig(config);
                r.setFormato(rset.getString(Agent.decryptString("")));
                r.setNuRfeDependente(rset.getBigDecimal(Agent.decryptString("")));
                r.setExpFiltroInstancia(rset.getString(Agent.decryptString("")));
                r.setIdTela(rset.getString(Agent.decryptString("")));
                r.setCategoria(rset.getString(Agent.decryptString("")));
                r.setDsName(rset.getString(Agent.decryptString("")));
                r.setPrefixoAnexo(rset.getString(Agent.decryptString("")));
                // The files are looked up again here with the same facade and row number, so the
                // stored list comes from a second call, separate from the list used for the
                // hashcode.
                r.setArquivosRelatorio(InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nRfe));
                r.setHashcode(identificadorUnicoRFE);
                return r;
            }
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(e.getMessage()));
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Loads one Dashboard by nuDsb, bound as a named parameter. Its layout CLOB becomes text, and
     * the hashcode comes from the layout alone, so title or description do not take part in it.
     * The gadget list is then read through listGadgetsByNuDsb.
     */
    public static Dashboard getDashboard(BigDecimal nuDsb) throws Exception {
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            sql.setNamedParameter(Agent.decryptString(""), nuDsb);
            rset = sql.executeQuery();
            if (!rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(Agent.decryptString("")));
            } else {
                BigDecimal codigo = rset.getBigDecimal(Agent.decryptString(""));
                Clob clob = rset.getClob(Agent.decryptString(""));
                // A null CLOB gives a null layout, which is also what buildHashcodeDashboard
                // receives in that case.
                String layout = clob == null ? null : IOUtils.toString(rset.getClob(Agent.decryptString("")).getCharacterStream());
                String identificadorUnicoDSB = InspetorUtils.buildHashcodeDashboard(layout);
                Dashboard d = new Dashboard();
                d.setNuDsb(codigo);
                d.setGadgets(InspetorHelper.getGadgetsByNuDsb(dwfFacade, codigo));
                d.setTitulo(rset.getString(Agent.decryptString("")));
                d.setDescricao(rset.getString(Agent.decryptString("")));
                d.setLayout(layout);
                d.setGrupo(rset.getString(Agent.decryptString("")));
                d.setCodUsuInc(rset.getBigDecimal(Agent.decryptString("")));
                d.setCodUsu(rset.getBigDecimal(Agent.decryptString("")));
                d.setDhAlter(rset.getTimestamp(Agent.decryptString("")));
                d.setHashcode(identificadorUnicoDSB);
                // This replaces the list stored earlier from InspetorHelper.getGadgetsByNuDsb, so
                // the model keeps the result of listGadgetsByNuDsb. That method opens its own
                // session while this one is still open. It returns an empty or partial list
                // instead of throwing when its reads fail.
                d.setGadgets(listGadgetsByNuDsb(d.getNuDsb()));
                return d;
            }
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(e.getMessage()));
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Lists ObjetoBanco rows as KeyValueObjects, choosing the SQL text by database type. Only the
     * Oracle path adds filters. As in listDashboards, a given nuObj suppresses the text filter, so
     * the two filters are never combined. Failures are swallowed and the rows read so far are
     * returned.
     */
    public static ArrayList<KeyValueObject> listObjetoBanco(String query, BigDecimal nuObj) {
        ArrayList<KeyValueObject> retorno = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            StringBuilder sqlBuf = new StringBuilder();
            if (InspetorUtils.isOracleDb()) {
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                if (!StringUtils.isEmpty(query) && nuObj == null) {
                    sqlBuf.append(Agent.decryptString(""));
                    sqlBuf.append(query);
                    sqlBuf.append(Agent.decryptString(""));
                }

                if (nuObj != null) {
                    // The number is written into the SQL text with BigDecimal.toString rather than
                    // bound as a parameter. For example, 42 becomes the characters 42 after the
                    // decoded fragment, and a value such as 1E+3 would be written in that exponent
                    // form.
                    sqlBuf.append(Agent.decryptString("")).append(nuObj);
                }
                rset = sql.executeQuery(sqlBuf.toString());
            } else {
                // this variant applies neither the text filter nor the object number
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                sqlBuf.append(Agent.decryptString(""));
                rset = sql.executeQuery(sqlBuf.toString());
            }

            while (rset.next()) {
                retorno.add(new KeyValueObject(rset, null));
            }

            // Closing here on success is harmless because finally closes the result set again, and
            // JDBC makes closing an already closed ResultSet a no-op.
            rset.close();
        } catch (Exception e) {
            // on failure, return whatever was read so far
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return retorno;
    }

    /**
     * Loads one FormatadorRemessa by nuRem, bound as a named parameter, and copies about two dozen
     * columns of the first row onto it. Two further lookups fill its package and items. A missing
     * row or any failure becomes a registered exception.
     */
    public static FormatadorRemessa getFormatadorRemessa(BigDecimal nuRem) throws Exception {
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            sql.setNamedParameter(Agent.decryptString(""), nuRem);
            rset = sql.executeQuery();
            if (!rset.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(Agent.decryptString("")));
            } else {
                FormatadorRemessa f = new FormatadorRemessa();
                BigDecimal codigo = rset.getBigDecimal(Agent.decryptString(""));
                String modulo = rset.getString(Agent.decryptString(""));
                String titulo = rset.getString(Agent.decryptString(""));
                f.setCodigo(codigo);
                f.setTitulo(titulo);
                f.setTamRegistro(rset.getBigDecimal(Agent.decryptString("")));
                f.setCodPai(rset.getBigDecimal(Agent.decryptString("")));
                f.setAtivo(rset.getString(Agent.decryptString("")));
                f.setAnalitico(rset.getString(Agent.decryptString("")));
                f.setGrau(rset.getBigDecimal(Agent.decryptString("")));
                f.setFiltro(rset.getString(Agent.decryptString("")));
                f.setComOrderBy(rset.getString(Agent.decryptString("")));
                f.setComSelect(rset.getString(Agent.decryptString("")));
                f.setNomeArq(rset.getString(Agent.decryptString("")));
                f.setComHaving(rset.getString(Agent.decryptString("")));
                f.setComGroupBy(rset.getString(Agent.decryptString("")));
                f.setModulo(rset.getString(Agent.decryptString("")));
                f.setUtilizaSeqAlt(rset.getString(Agent.decryptString("")));
                f.setUtilizaSeqInfo(rset.getString(Agent.decryptString("")));
                f.setSeqInfo(rset.getBigDecimal(Agent.decryptString("")));
                f.setOrdenar(rset.getString(Agent.decryptString("")));
                f.setFicha(rset.getString(Agent.decryptString("")));
                f.setArqPorLinha(rset.getString(Agent.decryptString("")));
                f.setInicArqRem(rset.getString(Agent.decryptString("")));
                f.setConf(rset.getString(Agent.decryptString("")));
                f.setConsultaSqlLote(rset.getString(Agent.decryptString("")));
                // The package lookup receives the still-open JdbcWrapper of this method. It is
                // keyed by the title, code and module read from the row, so it runs before finally
                // closes the session.
                f.setPkgRemessa(InspetorHelper.getPkgRemessa(jdbc, titulo, codigo, modulo));
                // The items are fetched through the facade using the code and module from the row,
                // not the argument passed in.
                f.setItensRemessa(InspetorHelper.getItensRemessaByCodigoAndModulo(dwfFacade, codigo, modulo));
                return f;
            }
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, Agent.decryptString(""), new Exception(e.getMessage()));
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Reads every gadget row for one dashboard number, bound as a named parameter, into Gadget
     * objects, turning CLOB columns into text and BLOB columns into byte arrays. Every exception
     * inside the try is swallowed, so getDashboard gets a possibly partial list rather than an
     * error.
     */
    private static List<Gadget> listGadgetsByNuDsb(BigDecimal nuDsb) throws MGEModelException {
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        List<Gadget> gadgets = new ArrayList<>();

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            sql.setNamedParameter(Agent.decryptString(""), nuDsb);
            rset = sql.executeQuery();

            while (rset.next()) {
                Gadget g = new Gadget();
                BigDecimal nuGdg = rset.getBigDecimal(Agent.decryptString(""));
                // A single getClob call tests for null and a second call reads the value. A null
                // CLOB gives a null config, which is also the input to buildHashcodeGadget.
                String config = null != rset.getClob(Agent.decryptString(""))
                        ? IOUtils.toString(rset.getClob(Agent.decryptString("")).getCharacterStream()) : null;
                // The gadget hashcode depends only on the config text, so gadgets whose other
                // columns differ but whose config matches get the same input.
                String hashcode = InspetorUtils.buildHashcodeGadget(config);
                g.setNuGdg(nuGdg);
                g.setTitulo(rset.getString(Agent.decryptString("")));
                g.setDescricao(rset.getString(Agent.decryptString("")));
                g.setConfig(config);
                // A null BLOB gives a null thumbnail. Otherwise the whole binary stream is read
                // into memory with Commons IO, so very large thumbnails cost their full size per
                // gadget.
                g.setThumbnail(null != rset.getBlob(Agent.decryptString(""))
                        ? IOUtils.toByteArray(rset.getBlob(Agent.decryptString("")).getBinaryStream()) : null);
                g.setCategoria(rset.getString(Agent.decryptString("")));
                String ativo = StringUtils.getNullAsEmpty(rset.getString(Agent.decryptString("")));
                // A null or empty column is replaced by a decoded default. Any other value is
                // re-read from the column and stored unchanged. For example, null and empty both
                // become the default, while a non-empty value is kept as is.
                ativo = ativo.isEmpty() ? Agent.decryptString("") : rset.getString(Agent.decryptString(""));
                g.setAtivo(ativo);
                g.setCodUsuInc(rset.getBigDecimal(Agent.decryptString("")));
                g.setCodUsu(rset.getBigDecimal(Agent.decryptString("")));
                g.setDhAlter(rset.getTimestamp(Agent.decryptString("")));
                g.setUrlComponente(rset.getString(Agent.decryptString("")));
                // Same null-or-bytes rule as the thumbnail, applied to the HTML5 BLOB column.
                g.setHtml5(null != rset.getBlob(Agent.decryptString(""))
                        ? IOUtils.toByteArray(rset.getBlob(Agent.decryptString("")).getBinaryStream()) : null);
                g.setLayout(rset.getString(Agent.decryptString("")));
                g.setHashcode(hashcode);
                gadgets.add(g);
            }
        } catch (Exception e) {
            // on failure, return the gadgets read so far
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return gadgets;
    }

    /**
     * Lists FormatadorRemessa rows as KeyValueObjects with the same ordering as listaRelatorios:
     * the number filter first, bound as a named parameter, and the text filter only when no number
     * is given. An empty or null query with no number runs the base fragment alone.
     */
    public static ArrayList<KeyValueObject> listaFormatadorRemessa(String query, BigDecimal nuRem) {
        ArrayList<KeyValueObject> retorno = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(Agent.decryptString(""));
            if (nuRem != null) {
                sql.appendSql(Agent.decryptString(""));
                sql.setNamedParameter(Agent.decryptString(""), nuRem);
            }

            if ((nuRem == null) && (!StringUtils.isEmpty(query))) {
                sql.appendSql(Agent.decryptString(""));
                sql.appendSql(query);
                sql.appendSql(Agent.decryptString(""));
            }

            rset = sql.executeQuery();
            while (rset.next()) {
                retorno.add(new KeyValueObject(rset, null));
            }

            // As in listObjetoBanco, the result set is closed here on success and again in
            // finally, which JDBC treats as a no-op.
            rset.close();
        } catch (Exception e) {
            // on failure, return whatever was read so far
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return retorno;
    }
}
