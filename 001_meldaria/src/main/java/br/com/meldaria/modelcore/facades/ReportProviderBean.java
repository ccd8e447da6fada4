/*
 * Session bean logic that lists, loads and saves report definitions in the data dictionary. Each
 * call opens a JapeSession and closes it when done. The report list is read with raw JDBC on
 * TDDREL, and a single report is read by entity lookup. Saving turns DesignMetadata into SQL
 * through SQLBuilder, then rebuilds the report's field and parameter children from the statement's
 * field bags and parameters, creating instance path rows when they are missing. Failures are
 * rethrown as DataDictionaryException. A failed save first marks the container transaction
 * rollback-only, using the context kept by setSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.data.vo.CaminhoInstanciaVO;
import br.com.meldaria.modelcore.data.vo.CampoRelatorioVO;
import br.com.meldaria.modelcore.data.vo.ParametroRelatorioVO;
import br.com.meldaria.modelcore.data.vo.RelatorioVO;
import br.com.meldaria.modelcore.data.vo.ReportDescriptor;
import br.com.meldaria.modelcore.report.DesignMetadata;
import br.com.meldaria.modelcore.report.InstanceField;
import br.com.meldaria.modelcore.report.InstanceFieldBag;
import br.com.meldaria.modelcore.report.SQLBuilder;
import br.com.meldaria.modelcore.report.SQLStatement;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PathUtil;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Left abstract so that the container-facing subclass supplies the remaining SessionBean lifecycle
 * callbacks.
 */
public abstract class ReportProviderBean implements SessionBean {

    /**
     * Set by setSessionContext and needed by throwExceptionWithRollBack, so it is null until the
     * container calls that method.
     */
    private EJBContext ejbContext;

    public ReportProviderBean() {
    }

    public void pingModule() {
    }

    /**
     * Returns one ReportDescriptor per TDDREL row, sorted by report name, and an empty table gives
     * an empty collection. The JapeSession and the JDBC session are opened here and released in
     * finally, even when the query fails.
     */
    public Collection getListaRelatorio() throws DataDictionaryException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        Collection result = new ArrayList();

        try {
            hnd = JapeSession.open();

            jdbcWrapper = EntityFacadeFactory.getCoreFacade().getJdbcWrapper("dd.Relatorio");
            jdbcWrapper.openSession();

            // The column positions 1 to 3 read below must match the order of this select list.
            PreparedStatement pstm = jdbcWrapper.getPreparedStatement("SELECT NUREL,NOMEREL,DESCRREL FROM TDDREL ORDER BY NOMEREL");
            ResultSet rset = pstm.executeQuery();

            final Class reportDesciptorClass = ReportDescriptor.class;
            ValueObjectManager voManager = ValueObjectManager.getSingleton();
            while (rset.next()) {
                ReportDescriptor descriptor = (ReportDescriptor) voManager.getValueObjectProxy(reportDesciptorClass);
                descriptor.setNumero(rset.getBigDecimal(1));
                descriptor.setNome(rset.getString(2));
                descriptor.setDescricao(rset.getString(3));

                result.add(descriptor);
            }

            return result;

        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
            // The wrapper is null when the failure happened before it was obtained, so only an
            // opened wrapper is closed.
            if (jdbcWrapper != null)
                jdbcWrapper.closeSession();
        }
    }

    /**
     * Finds the dd.Relatorio entity by its number inside its own JapeSession and returns its value
     * object cast to RelatorioVO.
     */
    public RelatorioVO getRelatorio(BigDecimal numeroRelatorio) throws DataDictionaryException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            PersistentLocalEntity relatorioAtual = EntityFacadeFactory.getCoreFacade().findEntityByPrimaryKey("dd.Relatorio", new Object[]{numeroRelatorio});
            return (RelatorioVO) relatorioAtual.getValueObject();

        } catch (Exception e) {
            DataDictionaryException.throwMe(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * The context is kept so that a failed save can mark the transaction rollback-only.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        ejbContext = ctx;
    }

    public void ejbCreate() throws CreateException {
    }

    /**
     * Creates the report when md has no report id, and otherwise updates the report found by that
     * id. In both cases the SQL, fields and parameters are regenerated from md. Any exception
     * marks the transaction for rollback before it is rethrown, so partial path, field or deletion
     * writes are undone by the container.
     */
    public RelatorioVO incluirAlterarRelatorio(DesignMetadata md) throws DataDictionaryException {

        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            PersistentLocalEntity relatorio = null;
            RelatorioVO relatorioVO = null;
            boolean ehInclusao = false;
            EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
            ValueObjectManager valueObjectManager = ValueObjectManager.getSingleton();
            PathUtil pathUtil = PathUtil.getSingleton();

            // Only a new report takes its properties from md.getReportProperties, and an existing
            // report keeps its stored properties.
            if (md.getReportId() == null) {
                //Inclusão do relatório por ser novo
                relatorioVO = (RelatorioVO) valueObjectManager.getValueObjectProxy(RelatorioVO.class);
                valueObjectManager.updateValueObject((DynamicVO) relatorioVO, md.getReportProperties());

                relatorio = entityFacade.createEntity("dd.Relatorio", relatorioVO);
                // The value object is read again from the created entity so that later changes
                // apply to the persisted instance.
                relatorioVO = (RelatorioVO) relatorio.getValueObject();
                ehInclusao = true;
            } else {
                //Alteração do relatório existente
                relatorio = entityFacade.findEntityByPrimaryKey("dd.Relatorio", new Object[]{md.getReportId()});
                relatorioVO = (RelatorioVO) relatorio.getValueObject();
            }

            SQLBuilder sqlBuilder = new SQLBuilder(md);
            SQLStatement statement = sqlBuilder.buildSQLStatement();

            Iterator ite;

            // The old children are marked deleted and saved first, so the new collections assigned
            // below replace them instead of being added to them.
            if (!ehInclusao) {
                Collection camposRel = relatorioVO.getCampos();
                Collection paramsRel = relatorioVO.getParametros();

                //Marca TODOS os campos e params para serem excluídos
                ite = camposRel.iterator();
                while (ite.hasNext()) {
                    ((DynamicVO) ite.next()).setDeleted(true);
                }

                ite = paramsRel.iterator();
                while (ite.hasNext()) {
                    ((DynamicVO) ite.next()).setDeleted(true);
                }

                //Salva TODOS os campos e params como excluídos
                relatorio.setValueObject(relatorioVO);
            }

            Collection fieldBags = statement.getFieldBags();
            Collection campos = new ArrayList();
            Collection params = new ArrayList();

            final Class caminhoVOClass = CaminhoInstanciaVO.class;
            final Class campoRelClass = CampoRelatorioVO.class;
            final Class paramRelClass = ParametroRelatorioVO.class;

            // One finder is reused for every field bag, and only its argument changes per lookup.
            FinderWrapper pathFinder = new FinderWrapper("dd.CaminhoInstancia", null, "caminhoInstancia.codigo = ?", null);

            ite = fieldBags.iterator();
            while (ite.hasNext()) {
                InstanceFieldBag fieldBag = (InstanceFieldBag) ite.next();

                List path = fieldBag.getPath();
                // Path rows are keyed by this id, and an id already present in dd.CaminhoInstancia
                // is reused as it is.
                String pathId = pathUtil.generatePathID(path);

                pathFinder.setFinderArguments(new Object[]{pathId});
                // Creates one CaminhoInstancia row per path node only when no row with this code
                // exists, numbering levels from 1. For a path [10, 20, 30] this gives rows at
                // levels 1, 2 and 3 under the same code, holding instance numbers 10, 20 and 30.
                if (entityFacade.findByDynamicFinder(pathFinder).isEmpty()) {
                    int nivel = 1;
                    Iterator nodeIte = path.iterator();
                    while (nodeIte.hasNext()) {
                        CaminhoInstanciaVO caminhoVO = (CaminhoInstanciaVO) valueObjectManager.getValueObjectProxy(caminhoVOClass);

                        caminhoVO.setCodigo(pathId);
                        caminhoVO.setNivel(BigDecimalUtil.valueOf(nivel++));
                        // Path elements must be BigDecimal instance numbers; any other type fails
                        // this cast, and the save is rolled back.
                        caminhoVO.setNumeroInstancia((BigDecimal) nodeIte.next());

                        entityFacade.createEntity("dd.CaminhoInstancia", caminhoVO);
                    }
                }

                Iterator camIte = fieldBag.getFields().iterator();
                while (camIte.hasNext()) {
                    InstanceField field = (InstanceField) camIte.next();

                    CampoRelatorioVO campoVO = (CampoRelatorioVO) valueObjectManager.getValueObjectProxy(campoRelClass);

                    campoVO.setCodPath(pathId);
                    // Every field of the bag stores the depth of the bag's path, which is 3 for
                    // the three-node example.
                    campoVO.setNivelPath(BigDecimalUtil.valueOf(path.size()));
                    campoVO.setNumeroCampo(field.getFieldID());
                    campoVO.setNome(field.getFieldName());
                    campoVO.setSequencia(field.getSequence());

                    campos.add(campoVO);
                }

            }

            // Each statement parameter becomes one ParametroRelatorioVO that copies its label,
            // name and type.
            ite = statement.getParameters().iterator();
            while (ite.hasNext()) {
                SQLStatement.Parameter param = (SQLStatement.Parameter) ite.next();

                ParametroRelatorioVO paramVO = (ParametroRelatorioVO) valueObjectManager.getValueObjectProxy(paramRelClass);

                paramVO.setLabel(param.getLabel());
                paramVO.setNome(param.getName());
                paramVO.setTipo(param.getType());

                params.add(paramVO);
            }

            relatorioVO.setCampos(campos);
            relatorioVO.setParametros(params);
            relatorioVO.setSql(statement.getSqlCommand());

            // Saves the new children and the generated SQL in one update on the entity.
            relatorio.setValueObject(relatorioVO);

            relatorio.getValueObject();

            return null;

        } catch (Exception e) {
            throwExceptionWithRollBack(e);
            return null;
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * The rollback flag is set before rethrowing so that the container undoes this transaction's
     * writes, and ejbContext must already be set.
     */
    private void throwExceptionWithRollBack(Exception e) throws DataDictionaryException {
        ejbContext.setRollbackOnly();
        DataDictionaryException.throwMe(e);
    }


}
