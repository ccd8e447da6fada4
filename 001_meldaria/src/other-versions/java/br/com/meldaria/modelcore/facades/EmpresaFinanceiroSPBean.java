/*
 * Implements five company operations, each reading its arguments from XML attributes of the
 * request body. They build a combo list of accounting accounts, read and save the last number of a
 * per-company lot sequence, copy periodic events between companies, and test a connection using
 * the company's stored e-mail settings. Each operation turns any exception into MGEModelException
 * through MGEModelException.throwMe and releases what it opened in finally. The lot sequence is
 * one ControleNumeracao record built from the values "SeqNumLote", the company, "." and zero.
 * Reading and saving use that same key, and saving creates the record when it is absent.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.recivers.EmailJobHelpper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class EmpresaFinanceiroSPBean extends BaseSPBean // NOSONAR
    implements SessionBean // NOSONAR
{

    private static final long serialVersionUID = 1L;

    /**
     * Answers with a rowsCombo element: five fixed entries, then one entry per non-null CTACTB
     * that queContaEFD.sql returns for the company, in query order. For example, accounts A and B
     * give seven rows: "", CONTAPRODUTO1 to CONTAPRODUTO4, A, B.
     */
    public void resolveCombosH010(ServiceContext ctx)
        throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rsetContaEFD = null;

        try
        {

            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            Element params = XMLUtils.getChild(ctx.getRequestBody(), "param");
            BigDecimal codEmp = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(params, "CODEMP"));

            NativeSql sqlContaEFD = new NativeSql(jdbc);
            sqlContaEFD.loadSql(getClass(), "queContaEFD.sql");
            sqlContaEFD.setNamedParameter("CODEMP", codEmp);
            rsetContaEFD = sqlContaEFD.executeQuery();
            Element rowsComboElem = new Element("rowsCombo");

            // The defaults are added before reading the query, so they always come first and in
            // the same order.
            preencheValoresDefault(rowsComboElem);
            while (rsetContaEFD.next())
            {
                String conta = rsetContaEFD.getString("CTACTB");
                // Only null values are skipped; an empty string from the query would add a second
                // blank entry.
                if (conta != null)
                {
                    populaCombo(rowsComboElem, conta);
                }
            }

            // Reached only after every row is read; if an exception occurs, the response gets no
            // rowsCombo at all.
            ctx.getBodyElement().addContent(rowsComboElem);

        }
        catch (Exception e)// NOSONAR
        {
            MGEModelException.throwMe(e);

        }
        finally
        {
            JdbcUtils.closeResultSet(rsetContaEFD);
            JapeSession.close(hnd);

        }
    }

    /**
     * Adds an empty value, then CONTAPRODUTO1 to CONTAPRODUTO4 as the loop runs i from 1 to 4.
     */
    private void preencheValoresDefault(Element rowsComboElem)
        throws Exception
    {// NOSONAR
        populaCombo(rowsComboElem, "");
        for (int i = 1; i <= 4; i++)
        {
            populaCombo(rowsComboElem, "CONTAPRODUTO" + i);
        }
    }

    /**
     * Each entry carries its value twice, as the contaEFD attribute and as element text; value X
     * yields a rowCombo with contaEFD="X" and text X.
     */
    private void populaCombo(Element rowsComboElem, String value)
        throws Exception
    {// NOSONAR
        Element rowComboElem = new Element("rowCombo");
        rowComboElem.setAttribute("contaEFD", value);
        rowComboElem.addContent(value);
        rowsComboElem.addContent(rowComboElem);

    }

    /**
     * Replies with a param element whose numLote attribute holds the record's ULTCOD. When no
     * record exists, the FinderException is swallowed and an empty param is returned, so a missing
     * attribute means no sequence has been saved yet.
     */
    public void getSequenciaNumeroLote(ServiceContext ctx)
        throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            Element responseBody = ctx.getBodyElement();
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramXML, "codEmpresa");
            Element param = new Element("param");
            try
            {
                // These key values match those written by criaSequenciadorLoteTgfNum to ARQUIVO,
                // CODEMP, SERIE and CODMODDOC and those used in buscarSequenciadoLoteTGFNUM. Any
                // change here must be made in all three places.
                PersistentLocalEntity ret = entity.findEntityByPrimaryKey("ControleNumeracao", new Object[] { "SeqNumLote", codEmp, ".", BigDecimal.ZERO });
                DynamicVO paramsVO = (DynamicVO) ret.getValueObject();
                // A null ULTCOD makes toString throw. That exception is not a FinderException, so
                // it ends in MGEModelException instead of an empty reply.
                param.setAttribute("numLote", paramsVO.asBigDecimal("ULTCOD").toString());

            }
            catch (FinderException e)
            {
                // Nao Existe Registro
            }

            // Added whether or not the record was found.
            responseBody.addContent(param);

        }
        catch (Exception e)// NOSONAR
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

    /**
     * Upserts the lot sequence: an existing record gets ULTCOD set to nuLote, otherwise a new
     * record is created with that value. For example, codEmpresa=1 and nuLote=50 leave ULTCOD at
     * 50 either way. Nothing is written to the response.
     */
    public void salvarSequenciaNumeroLote(ServiceContext ctx)
        throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try
        {
            hnd = JapeSession.open();

            EntityFacade entity = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = entity.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramXML, "codEmpresa");

            BigDecimal nuLote = XMLUtils.getAttributeAsBigDecimal(paramXML, "nuLote");

            try
            {
                // Existe remeda um registro no TGFNUM para este Sequenciador
                PersistentLocalEntity ret = buscarSequenciadoLoteTGFNUM(codEmp, entity);
                DynamicVO retVO = (DynamicVO) ret.getValueObject();
                // The value replaces ULTCOD outright rather than incrementing it, so saving a
                // lower number moves the sequence back.
                retVO.setProperty("ULTCOD", nuLote);
                ret.setValueObject((EntityVO) retVO);

            }
            catch (FinderException e)
            {
                // Cria o Registro No TGFNUM para o Sequenciador
                criaSequenciadorLoteTgfNum(codEmp, nuLote);
            }

        }
        catch (Exception e)// NOSONAR
        {
            MGEModelException.throwMe(e);

        }
        finally
        {

            JapeSession.close(hnd);
        }
    }

    /**
     * salvarSequenciaNumeroLote treats a FinderException from this lookup as meaning that no
     * record exists, and creates one.
     */
    private PersistentLocalEntity buscarSequenciadoLoteTGFNUM(BigDecimal codEmp, EntityFacade entity)
    // NOSONAR
        throws Exception
    {
        // NOSONAR
        PersistentLocalEntity ret = entity.findEntityByPrimaryKey("ControleNumeracao", new Object[] { "SeqNumLote", codEmp, ".", BigDecimal.ZERO });
        return ret;
    }

    /**
     * Writes the same key values used for lookup, so a later getSequenciaNumeroLote finds this
     * record with ultimoCodigo as ULTCOD.
     */
    private void criaSequenciadorLoteTgfNum(BigDecimal codEmp, BigDecimal ultimoCodigo)
        throws Exception
    {// NOSONAR
        EntityFacade entity = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) entity.getDefaultValueObjectInstance("ControleNumeracao");
        vo.setProperty("ARQUIVO", "SeqNumLote");
        vo.setProperty("CODEMP", codEmp);
        vo.setProperty("SERIE", ".");
        vo.setProperty("CODMODDOC", BigDecimal.ZERO);
        vo.setProperty("ULTCOD", ultimoCodigo);
        // BigDecimal.ONE.toString() gives "1", so this column receives text rather than a number.
        vo.setProperty("TIPOIMPRESSORA", BigDecimal.ONE.toString());
        entity.createEntity("ControleNumeracao", (EntityVO) vo);
    }

    /**
     * Copies EventoPeriodico rows of codEmpOrigem to codEmpDest. With sobreporConfig true, the
     * destination's events are deleted first and every source event is copied. Otherwise, a source
     * event is copied only if TGFEPS has no row for the destination with the same EVENTO. Example:
     * the source has A and B and TGFEPS holds A for the destination; without overwrite only B is
     * copied.
     */
    public void copiarEventosReinf(ServiceContext ctx)
        throws MGEModelException
    {

        JapeSession.SessionHandle hnd = null;
        try
        {

            hnd = JapeSession.open();
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codEmpOrigem = XMLUtils.getAttributeAsBigDecimal(param, "codEmpOrigem");
            BigDecimal codEmpDest = XMLUtils.getAttributeAsBigDecimal(param, "codEmpDest");
            boolean sobreporConfig = XMLUtils.getAttributeAsBoolean(param, "sobreporConfig");

            StringBuilder whereEventos = new StringBuilder(" this.CODEMP = ? ");

            if (sobreporConfig)
            {
                // Uses the base clause, whose single placeholder is bound to the destination
                // company.
                entity.removeByCriteria(new FinderWrapper("EventoPeriodico", whereEventos.toString(), new Object[] { codEmpDest }));
            }
            else
            {
                // The subquery adds a second placeholder, which takes codEmpDest while the first
                // keeps codEmpOrigem.
                whereEventos.append(" AND NOT EXISTS(SELECT 1 ");
                whereEventos.append("\t\t\t\tFROM TGFEPS EPS");
                whereEventos.append("\t\t\t\tWHERE EPS.CODEMP = ? ");
                whereEventos.append("\t\t\t\t\tAND EPS.EVENTO = this.EVENTO) ");
            }

            // In both branches the first placeholder receives codEmpOrigem, so only source events
            // are read.
            Collection eventos = entity.findByDynamicFinder(new FinderWrapper("EventoPeriodico", whereEventos.toString(), new Object[] { codEmpOrigem, codEmpDest }));

            Iterator ite = eventos.iterator();

            while (ite.hasNext())
            {
                PersistentLocalEntity per = (PersistentLocalEntity) ite.next();

                DynamicVO vo = (DynamicVO) per.getValueObject();

                // Only CODEMP is changed before insertion; EVENTO and every other column carry
                // over as read.
                vo.setProperty("CODEMP", codEmpDest);

                entity.createEntity("EventoPeriodico", (EntityVO) vo);
            }

        }
        catch (Exception e)
        {

            // Marks the transaction for rollback before rethrowing, so it is not committed.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);

        }
        finally
        {

            JapeSession.close(hnd);
        }

    }

    /**
     * Loads the company's mail settings and gives the row to EmailJobHelpper, whose connectionTest
     * performs the check. The query requires server, user, password and connection type; if any is
     * null, no row matches and error CORE_E04102 is raised.
     */
    public void testarImap(ServiceContext ctx)
        throws MGEModelException
    {
        JdbcWrapper jdbc = null;

        try
        {
            Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(config, "codemp");
            EmailJobHelpper emailHelpper = new EmailJobHelpper();
            ResultSet rs = null;
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sqlConfEmp = new NativeSql(jdbc);

            try
            {

                StringBuffer sql = new StringBuffer();
                sql.append("SELECT SERVIDORSMTPXML,PORTASMTPXML,USUARIOSMTPXML,SENHASMTPXML,TIPCONEXSMTPXML,IGCERTIFSMTPXML");
                // A constant 0 column added to the row passed to setConfiguracao.
                sql.append(", 0 AS QTDDIAS");
                sql.append(" FROM TGFEMP ");
                sql.append(" WHERE CODEMP = :CODEMP");
                sql.append(" AND SERVIDORSMTPXML IS NOT NULL ");
                sql.append(" AND USUARIOSMTPXML IS NOT NULL ");
                sql.append(" AND SENHASMTPXML IS NOT NULL ");
                sql.append(" AND TIPCONEXSMTPXML IS NOT NULL ");

                // The company code is bound as a named parameter, not concatenated into the SQL.
                sqlConfEmp.appendSql(sql.toString());
                sqlConfEmp.setNamedParameter("CODEMP", codEmp);
                rs = sqlConfEmp.executeQuery();

                if (!rs.next())
                {
                    // Thrown inside the inner try, so the finally still releases the resources
                    // before the outer catch converts the exception.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04102", new Exception("Faltam informações para testar a conexão verifique:" + "/nServidor/Usuário/Senha/tipo conexão/Ignorar validação de certificado!"));
                }

                // Reached only after rs.next() succeeded, so the helper is positioned on the first
                // matching row.
                emailHelpper.setConfiguracao(rs);
                emailHelpper.connectionTest();

            }
            finally
            {
                // Runs on success and on failure, releasing the result set, the wrapper session
                // and the NativeSql resources in that order.
                JdbcUtils.closeResultSet(rs);
                JdbcWrapper.closeSession(jdbc);
                NativeSql.releaseResources(sqlConfEmp);
            }

        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }

    }

}
