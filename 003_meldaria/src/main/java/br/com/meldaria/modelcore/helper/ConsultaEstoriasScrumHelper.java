/*
 * Reads Scrum sprint data from the database and returns it as JDOM XML trees: stories for a sprint
 * and team, counts and points of delivered stories, burndown rows, the sprint covering today and
 * one sprint's details. Each public method gets a JdbcWrapper from the DWF facade and opens a
 * session on it. It then runs one query, mostly through a private helper that loads a SQL resource
 * and binds named parameters, and turns every row into a child element under a fixed root. The
 * session is closed in a finally block. No state is shared between calls, so the methods can be
 * called in any order.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jdom.Element;

public class ConsultaEstoriasScrumHelper {

    /**
     * Builds one Estoria child per row, copying eleven columns as sub-elements; an empty result
     * still returns the bare Estorias root. The column names read here must match the aliases in
     * the loaded SQL, or the ResultSet getters throw at run time.
     */
    public static Element getEstorias(BigDecimal numSprint, String Time) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Estorias");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            // The session is opened before the query helper builds a NativeSql on this wrapper;
            // the finally block closes it even if the query or the mapping throws.
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetEstorias(jdbcWrapper, numSprint, Time);
            while (resultSet.next()) {
                Element itemElement = new Element("Estoria");
                XMLUtils.addContentElement(itemElement, "NUMOS", resultSet.getString("NUMOS"));
                XMLUtils.addContentElement(itemElement, "TITULO", resultSet.getString("TITULO"));
                XMLUtils.addContentElement(itemElement, "CLIENTE", resultSet.getString("CLIENTE"));
                XMLUtils.addContentElement(itemElement, "EXECUTANTE", resultSet.getString("EXECUTANTE"));
                // The point columns are read as BigDecimal, keeping their numeric form when passed
                // to XMLUtils, while every other column is read as text.
                XMLUtils.addContentElement(itemElement, "PTOSCORRENTE", resultSet.getBigDecimal("PTOSCORRENTE"));
                XMLUtils.addContentElement(itemElement, "PTOSORCADOS", resultSet.getBigDecimal("PTOSORCADOS"));
                XMLUtils.addContentElement(itemElement, "FGCOLOR", resultSet.getString("FGCOLOR"));
                XMLUtils.addContentElement(itemElement, "DEFDONE", resultSet.getString("DEFDONE"));
                XMLUtils.addContentElement(itemElement, "STATUS", resultSet.getString("STATUS"));
                XMLUtils.addContentElement(itemElement, "NUMVRS", resultSet.getString("NUMVRS"));
                XMLUtils.addContentElement(itemElement, "NUMSPRINT", resultSet.getString("NUMSPRINT"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Loads the story query from a resource beside this class and binds sprint and team under
     * NUMEROSPRINT and TIMESCRUM. These names differ from the NUMSPRINT and TIME used by the other
     * queries, so each must match its own SQL file.
     */
    private static ResultSet executeQueryGetEstorias(JdbcWrapper jdbcWrapper, BigDecimal numSprint, String Time) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaEstoriasScrumHelper.class, "ConsultaEstoriasScrumHelper_queEstoriasPorTime.sql");
        estorias.setNamedParameter("NUMEROSPRINT", numSprint);
        estorias.setNamedParameter("TIMESCRUM", Time);
        return estorias.executeQuery();
    }

    /**
     * Every row of the count query becomes an Estoria element holding only its COUNT value as
     * text.
     */
    public static Element getQtdeEstoriasEntregues(BigDecimal numSprint, String Time) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Estorias");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetQtdeEstoriasEntregues(jdbcWrapper, numSprint, Time);
            while (resultSet.next()) {
                Element itemElement = new Element("Estoria");
                XMLUtils.addContentElement(itemElement, "COUNT", resultSet.getString("COUNT"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static ResultSet executeQueryGetQtdeEstoriasEntregues(JdbcWrapper jdbcWrapper, BigDecimal numSprint, String Time) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaEstoriasScrumHelper.class, "ConsultaEstoriasScrumHelper_queQuantidadeEstorias.sql");
        estorias.setNamedParameter("NUMSPRINT", numSprint);
        estorias.setNamedParameter("TIME", Time);
        return estorias.executeQuery();
    }

    /**
     * Mapped like the count query: the points value is read from a column aliased COUNT, so the
     * points SQL has to keep that alias.
     */
    public static Element getPontosEstoriasEntregues(BigDecimal numSprint, String Time) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Estorias");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetPontosEstoriasEntregues(jdbcWrapper, numSprint, Time);
            while (resultSet.next()) {
                Element itemElement = new Element("Estoria");
                XMLUtils.addContentElement(itemElement, "COUNT", resultSet.getString("COUNT"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Binds the sprint as SPRINT and the team as TIME, and always binds SOUTEIS to the literal
     * "S", so callers cannot change that last value.
     */
    private static ResultSet executeQueryGetBurndown(JdbcWrapper jdbcWrapper, BigDecimal numSprint, String Time) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaEstoriasScrumHelper.class, "ConsultaEstoriasScrumHelper_queBurndown.sql");
        estorias.setNamedParameter("SPRINT", numSprint);
        estorias.setNamedParameter("TIME", Time);
        estorias.setNamedParameter("SOUTEIS", "S");
        return estorias.executeQuery();
    }

    /**
     * Produces one Burndown child per query row under a Burndown root, each with COEF, QTDREST and
     * DT_FO.
     */
    public static Element getBurndown(BigDecimal numSprint, String Time) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Burndown");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetBurndown(jdbcWrapper, numSprint, Time);
            while (resultSet.next()) {
                Element itemElement = new Element("Burndown");
                // String.format uses the JVM default locale, which may write a comma as the
                // decimal separator. Replacing commas with dots turns 3.46 into "3.5" rather than
                // "3,5". A SQL NULL reads as 0.0 through getDouble and becomes "0.0".
                XMLUtils.addContentElement(itemElement, "COEF", String.format("%.1f", resultSet.getDouble("COEF")).replaceAll("," ,"."));
                XMLUtils.addContentElement(itemElement, "QTDREST", resultSet.getString("QTDREST"));
                XMLUtils.addContentElement(itemElement, "DT_FO", resultSet.getString("DT_FO"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static ResultSet executeQueryGetPontosEstoriasEntregues(JdbcWrapper jdbcWrapper, BigDecimal numSprint, String Time) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaEstoriasScrumHelper.class, "ConsultaEstoriasScrumHelper_quePontosEstorias.sql");
        estorias.setNamedParameter("NUMSPRINT", numSprint);
        estorias.setNamedParameter("TIME", Time);
        return estorias.executeQuery();
    }

    /**
     * Returns every sprint whose DATAINI to DATAFIM range contains today. If no sprint matches,
     * the Estorias root comes back empty; overlapping sprints give several children.
     */
    public static Element getSprintAtual() throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Estorias");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            Date data = new Date();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            // Today's date is passed as dd/MM/yyyy text, and the single DATE parameter fills both
            // bounds of the range test.
            String date = formatador.format(data);

            // Unlike the other queries, this one is built inline with appendSql instead of being
            // loaded from a resource.
            NativeSql sql 	= new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT NUMSPRINT ");
			sql.appendSql("FROM AD_TCSSPR ");
			sql.appendSql("WHERE :DATE >= DATAINI ");
			sql.appendSql("AND :DATE <= DATAFIM ");
            sql.setNamedParameter("DATE", date);

            ResultSet resultSet = sql.executeQuery();
            while (resultSet.next()) {
                Element itemElement = new Element("Estoria");
                XMLUtils.addContentElement(itemElement, "NUMSPRINT", resultSet.getString("NUMSPRINT"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Returns an Info root with one Info child per row, carrying dates, duration, version and the
     * ENCERRADA value as text. A query that returns no rows yields an empty root.
     */
    public static Element getInfoSprint(BigDecimal numSprint) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Info");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetInfoSprint(jdbcWrapper, numSprint);
            while (resultSet.next()) {
                Element itemElement = new Element("Info");
                XMLUtils.addContentElement(itemElement, "NUMSPRINT", resultSet.getString("NUMSPRINT"));
                XMLUtils.addContentElement(itemElement, "DATAINI", resultSet.getString("DATAINI"));
                XMLUtils.addContentElement(itemElement, "DATAFIM", resultSet.getString("DATAFIM"));
                XMLUtils.addContentElement(itemElement, "DURACAO", resultSet.getString("DURACAO"));
                XMLUtils.addContentElement(itemElement, "NUMVRS", resultSet.getString("NUMVRS"));
                XMLUtils.addContentElement(itemElement, "ENCERRADA", resultSet.getString("ENCERRADA"));

                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Binds only the sprint number, under NUMSPRINT; no team parameter is passed to this query.
     */
    private static ResultSet executeQueryGetInfoSprint(JdbcWrapper jdbcWrapper, BigDecimal numSprint) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaEstoriasScrumHelper.class, "ConsultaEstoriasScrumHelper_queInformacoesDaSprint.sql");
        estorias.setNamedParameter("NUMSPRINT", numSprint);
        return estorias.executeQuery();
    }
}
