/*
 * Lists the tasks of one story in a sprint as XML. getTarefas opens a session on a DWF JdbcWrapper
 * and runs the task query, which a private helper loads from a resource. It wraps each row as a
 * Tarefa element under a Tarefas root and closes the session in a finally block.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.jdom.Element;

public class ConsultaTarefasScrumHelper {
    public static Element getTarefas(BigDecimal numSprint, BigDecimal numOs) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        Element contentXML = new Element("Tarefas");
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();
            ResultSet resultSet = executeQueryGetEstorias(jdbcWrapper, numSprint, numOs);
            while (resultSet.next()) {
                Element itemElement = new Element("Tarefa");
                // The DESCRICAO column is published under the TITULO tag, so consumers see the
                // task description as its title.
                XMLUtils.addContentElement(itemElement, "TITULO", resultSet.getString("DESCRICAO"));
                XMLUtils.addContentElement(itemElement, "ESFORCO", resultSet.getString("ESFORCO"));
                XMLUtils.addContentElement(itemElement, "NOMEUSU", resultSet.getString("NOMEUSU"));
                XMLUtils.addContentElement(itemElement, "DTPREV", resultSet.getString("DTPREV"));
                XMLUtils.addContentElement(itemElement, "STATUS", resultSet.getString("STATUS"));
                contentXML.addContent(itemElement);
            }
            return contentXML;
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static ResultSet executeQueryGetEstorias(JdbcWrapper jdbcWrapper, BigDecimal numSprint, BigDecimal numOs) throws Exception {
        NativeSql estorias = new NativeSql(jdbcWrapper);
        estorias.loadSql(ConsultaTarefasScrumHelper.class, "ConsultaTarefasScrumHelper_queTarefasScrum.sql");
        // Binds the story number as NUMOS and the sprint as NUMSPRINT; these names must match the
        // placeholders in the task SQL.
        estorias.setNamedParameter("NUMOS", numOs);
        estorias.setNamedParameter("NUMSPRINT", numSprint);
        return estorias.executeQuery();
    }
}
