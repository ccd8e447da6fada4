/*
 * Applies project rules to rows of additional tables whose instance extends the instance named
 * 'Projeto', and does nothing for other tables. Before a delete, it removes the row's Amostra
 * records, refuses the delete when an appointment item points at the row, and otherwise deletes
 * the row's children. Before insert and update, validateData checks the parent link. It then runs
 * the table's validation formula in its ONSAVE form through DynamicEntityScriptRunner, copying the
 * values the script sets back into the saved VO and the parent row. Every check first takes the
 * table name from the event's main entity object.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.DynamicEntityScriptRunner;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FormulaUtil;

import com.meldaria.util.ExceptionNavigator;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TabelasAdicionaisDefaultListener extends PersistenceEventAdapter {
    private static final String CAMPOS_NAO_PERSISTIDOS = "IDLINHA-IDLINHAPAI-CODPROJ";

    public TabelasAdicionaisDefaultListener() {
    }

    /**
     * The row is identified by CODPROJ plus IDLINHA, matched against IDOBJETO and NOMETAB in
     * TAPIAP. Amostra records are removed before the appointment query runs, and children are
     * removed only when that query returns no row.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        EntityMetaData md = event.getEntity();
        String nomeTabela = md.getEntityObject(md.getMainObject()).getTable();
        if (this.ehInstanciaExtensaoProjeto(event, nomeTabela)) {
            DynamicVO objetoVo = (DynamicVO)event.getVo();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper criteriosAmostra = new FinderWrapper("Amostra", "this.CODPROJ = ? AND this.IDOBJETO = ? AND this.NOMETAB = ?", new Object[]{objetoVo.getProperty("CODPROJ"), objetoVo.getProperty("IDLINHA"), nomeTabela});
            dwfEntityFacade.removeByCriteria(criteriosAmostra);
            JdbcWrapper jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TAPIAP IAP INNER JOIN TAPMAP MAP ON (MAP.NUAPONTA = IAP.NUAPONTA) WHERE MAP.CODPROJ = ? AND IAP.NOMETAB = ? AND IAP.IDOBJETO = ?");
            pstm.setBigDecimal(1, (BigDecimal)objetoVo.getProperty("CODPROJ"));
            pstm.setString(2, nomeTabela);
            pstm.setString(3, (String)objetoVo.getProperty("IDLINHA"));
            ResultSet rs = pstm.executeQuery();
            if (rs.next()) {
                throw new PersistenceException("Impossível remover objeto, já existe apontamento lançado.");
            } else {
                // Children are the INS_<table> rows in the same project whose IDLINHAPAI is this
                // row's IDLINHA.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("INS_" + nomeTabela, "this.CODPROJ = ? AND this.IDLINHAPAI = ?", new Object[]{objetoVo.getProperty("CODPROJ"), objetoVo.getProperty("IDLINHA")}));
            }
        }
    }

    public void beforeInsert(PersistenceEvent event) throws Exception {
        this.validateData(event);
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        this.validateData(event);
    }

    /**
     * Returns true when at least one TDDINS row for the table has NUINSTANCIAEXT pointing at an
     * instance named 'Projeto'. Only the existence of a row matters, so the single selected column
     * is ignored.
     */
    public boolean ehInstanciaExtensaoProjeto(PersistenceEvent event, String nomeTabela) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        StringBuffer buf = new StringBuffer();
        buf.append(" SELECT 1 FROM");
        buf.append(" TDDINS INS");
        buf.append(" INNER JOIN TDDINS INS2 ON (INS2.NUINSTANCIA = INS.NUINSTANCIAEXT)");
        buf.append(" WHERE");
        buf.append(" INS.NOMETAB = ? AND");
        buf.append(" INS2.NOMEINSTANCIA = 'Projeto'");
        PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
        pstm.setString(1, nomeTabela);
        ResultSet rs = pstm.executeQuery();
        return rs.next();
    }

    /**
     * Looks up the validation formula (TIPFORM 'V') linked to the table through TAPMDO.CODFORMVAL.
     * It returns null when there is none; when several match, only the first row read is used,
     * returned as a map holding CODFORM and FORMULA.
     */
    private Map getFormula(PersistenceEvent event, String nomeTabela) throws Exception {
        JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        StringBuffer buf = new StringBuffer();
        buf.append(" SELECT FRM.CODFORM, FRM.FORMULA");
        buf.append(" FROM");
        buf.append(" TAPMDO MDO");
        buf.append(" INNER JOIN TSIFOR FRM ON (FRM.CODFORM = MDO.CODFORMVAL)");
        buf.append(" WHERE");
        buf.append(" FRM.TIPFORM = 'V' AND");
        buf.append(" MDO.NOMETAB = ?");
        PreparedStatement pstm = jdbc.getPreparedStatement(buf.toString());
        pstm.setString(1, nomeTabela);
        ResultSet rs = pstm.executeQuery();
        Map result = null;
        if (rs.next()) {
            result = new HashMap();
            result.put("CODFORM", rs.getBigDecimal("CODFORM"));
            result.put("FORMULA", rs.getString("FORMULA"));
        }

        return result;
    }

    /**
     * Copies each script-produced field into the VO except key fields. Matching is a substring
     * search in the hyphen-joined list, so IDLINHA, IDLINHAPAI and CODPROJ, and any name contained
     * in that text, keep their current values.
     */
    private void sincronizaValoresFormula(Map valores, DynamicVO objetoProjetoVO) {
        Iterator ite = valores.entrySet().iterator();

        while(ite.hasNext()) {
            Map.Entry entry = (Map.Entry)ite.next();
            String nomeCampo = (String)entry.getKey();
            if ("IDLINHA-IDLINHAPAI-CODPROJ".indexOf(nomeCampo) == -1) {
                objetoProjetoVO.setProperty(nomeCampo, entry.getValue());
            }
        }

    }

    /**
     * Shared by beforeInsert and beforeUpdate. Locals used by the anonymous Runnable are final
     * because it captures them. Any exception, including those from the checks, is rethrown as a
     * PersistenceException that carries the last non-empty message in the cause chain and keeps
     * the original as its cause.
     */
    private void validateData(PersistenceEvent event) throws Exception {
        EntityMetaData md = event.getEntity();
        final String nomeTabela = md.getEntityObject(md.getMainObject()).getTable();

        try {
            if (!this.ehInstanciaExtensaoProjeto(event, nomeTabela)) {
                return;
            }

            DynamicVO vo = (DynamicVO)event.getVo();
            final String idLinha = (String)vo.getProperty("IDLINHA");
            final String idLinhaPai = (String)vo.getProperty("IDLINHAPAI");
            final BigDecimal codProj = vo.asBigDecimal("CODPROJ");
            // Parent checks run only for rows that have a parent. For example, IDLINHA "A" with
            // IDLINHAPAI "A" is rejected at once.
            if (idLinhaPai != null) {
                if (idLinhaPai.equals(idLinha)) {
                    throw new PersistenceException("Um objeto não pode referenciar a si mesmo como pai.");
                }

                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                // A parent already referenced by an appointment item in the same project cannot
                // gain children; the message reports the NUAPONTA of the first item found.
                FinderWrapper criteriosApontamento = new FinderWrapper("ItemApontamento", "IDOBJETO = ? and MovimentoApontamento->CODPROJ = ?", new Object[]{idLinhaPai, codProj});
                Collection itemApontamento = dwfEntityFacade.findByDynamicFinderAsVO(criteriosApontamento);
                if (itemApontamento.size() > 0) {
                    DynamicVO iap = (DynamicVO)itemApontamento.iterator().next();
                    throw new PersistenceException("O objeto '" + idLinhaPai + "'" + " já foi utilizado no apontamento '" + iap.asBigDecimal("NUAPONTA") + "' do MGE. Não é possível adicionar filhos a um objeto utilizado em um apontamento.");
                }

                // Creation is likewise blocked when planned services exist for the parent in this
                // project and table.
                FinderWrapper criteriosServicoObjeto = new FinderWrapper("ServicoObjeto", "CODPROJ = ? AND IDOBJETO = ? AND NOMETAB = ?", new Object[]{codProj, idLinhaPai, nomeTabela});
                Collection servicosObjeto = dwfEntityFacade.findByDynamicFinder(criteriosServicoObjeto);
                if (servicosObjeto.size() > 0) {
                    throw new PersistenceException("Existem serviços previstos para o objeto '" + idLinhaPai + "'." + " Antes de criar um filho, remova os serviços previstos para este objeto.");
                }
            }

            Map formulaInfo = this.getFormula(event, nomeTabela);
            // Tables without a validation formula, or whose formula yields nothing for ONSAVE, are
            // saved without running a script.
            if (formulaInfo == null) {
                return;
            }

            String preparedFormula = FormulaUtil.prepareFormula((String)formulaInfo.get("FORMULA"), "ONSAVE");
            if (preparedFormula == null) {
                return;
            }

            // The prepared text replaces the raw formula, so the Runnable evaluates only the
            // ONSAVE form.
            formulaInfo.put("FORMULA", preparedFormula);
            final DynamicVO objetoVo = (DynamicVO)event.getVo();
            // The whole script run goes through executeSynchronized, and prepareObjectScriptSet is
            // called before any scripted instance of the table is built.
            DynamicEntityScriptRunner.executeSynchronized(new Runnable() {
                public void run() {
                    try {
                        DynamicEntityScriptRunner.prepareObjectScriptSet(nomeTabela);
                        Map formulaParameters = new HashMap();
                        EntradaFormulaValidacao entradaFormula = new EntradaFormulaValidacao();
                        formulaParameters.put("entrada", entradaFormula);
                        entradaFormula.objeto = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, (DynamicVO)objetoVo);
                        BigDecimal codProj = (BigDecimal)objetoVo.getProperty("CODPROJ");
                        String nomeInstancia = "INS_" + nomeTabela;
                        PersistentLocalEntity paiEntity = null;
                        DynamicVO objetoPaiVo = null;
                        // When there is a parent, the script also sees the parent, loaded by the
                        // key CODPROJ plus IDLINHAPAI, and all of the parent's children as
                        // siblings.
                        if (idLinhaPai != null) {
                            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                            paiEntity = dwfFacade.findEntityByPrimaryKey(nomeInstancia, new Object[]{codProj, idLinhaPai});
                            objetoPaiVo = (DynamicVO)paiEntity.getValueObject();
                            entradaFormula.objetoPai = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, objetoPaiVo);
                            Collection irmaos = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper(nomeInstancia, "this.CODPROJ = ? AND this.IDLINHAPAI = ?", new Object[]{codProj, idLinhaPai}));
                            entradaFormula.irmaos = new Object[irmaos.size()];
                            int vIndex = 0;
                            Iterator ite = irmaos.iterator();

                            while(ite.hasNext()) {
                                DynamicVO irmaoVO = (DynamicVO)ite.next();
                                // The stored sibling with the saved row's IDLINHA is swapped for
                                // the in-memory VO, so the formula sees the pending values rather
                                // than the stored ones.
                                if (((String)irmaoVO.getProperty("IDLINHA")).equals(idLinha)) {
                                    irmaoVO = (DynamicVO)objetoVo;
                                }

                                entradaFormula.irmaos[vIndex++] = DynamicEntityScriptRunner.buildScriptedInstance(nomeTabela, irmaoVO);
                            }
                        }

                        // Formula ids take the form "V:" plus CODFORM; for example, CODFORM 12
                        // gives "V:12".
                        String idFormula = "V:" + formulaInfo.get("CODFORM");
                        DynamicEntityScriptRunner.evalFormula(idFormula, (String)formulaInfo.get("FORMULA"), formulaParameters);
                        // After evaluation, the fields held by the scripted object are read back
                        // through getCamposInst and applied to the VO being saved.
                        Map novosValores = (Map)DynamicEntityScriptRunner.executePlainScript("return entrada.objeto.getCamposInst();", formulaParameters);
                        TabelasAdicionaisDefaultListener.this.sincronizaValoresFormula(novosValores, objetoVo);
                        if (paiEntity != null) {
                            Map novosValoresPai = (Map)DynamicEntityScriptRunner.executePlainScript("return entrada.objetoPai.getCamposInst();", formulaParameters);
                            TabelasAdicionaisDefaultListener.this.sincronizaValoresFormula(novosValoresPai, objetoPaiVo);
                            // Parent changes made by the script are written through the parent
                            // entity, not only into its VO.
                            paiEntity.setValueObject((EntityVO)objetoPaiVo);
                        }
                    } catch (Exception e) {
                        // run() cannot throw checked exceptions, so failures are wrapped in an
                        // unchecked IllegalStateException with the original as its cause.
                        IllegalStateException error = new IllegalStateException();
                        error.initCause(e);
                        throw error;
                    }

                }
            });
            // The modified fields are marked for re-evaluation only for event type 4.
            if (event.getType() == 4) {
                ModifingFields modifingFields = event.getModifingFields();
                modifingFields.setReavaliate(true);
            }
        } catch (Exception e) {
            PersistenceException error = new PersistenceException(ExceptionNavigator.getLastNotEmptyMessage(e));
            error.initCause(e);
            throw error;
        }

    }

    /**
     * Bound as the script parameter "entrada": objeto is the saved row, objetoPai is the parent or
     * null, and irmaos holds the parent's children, or null when the row has no parent.
     */
    public static class EntradaFormulaValidacao {
        public Object objeto;
        public Object objetoPai;
        public Object[] irmaos;

        public EntradaFormulaValidacao() {
        }
    }
}
