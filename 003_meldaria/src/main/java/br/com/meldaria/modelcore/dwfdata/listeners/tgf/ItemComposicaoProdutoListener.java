/*
 * Reacts to persistence events on product composition items, the TGFICP rows queried below, and
 * their workflow activities. After an insert, when the session property "duplicar.atividade" is
 * set, it copies the executors and outgoing transitions of a source activity onto the new row.
 * Before an insert, session flags choose among three paths: production validation,
 * workflow-activity numbering, or plain composition numbering that creates any missing formula and
 * stage rows. Updates and deletes repeat the order-of-service and pending-production-order checks,
 * and a delete also clears dependent rows. Errors from each hook except afterInsert and
 * afterDelete are rethrown through PersistenceException.throwMe.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FluxoOSHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Only afterInsert, beforeInsert, beforeUpdate, beforeDelete and afterDelete are overridden here;
 * any other event falls to PersistenceEventAdapter.
 */
public class ItemComposicaoProdutoListener extends PersistenceEventAdapter {

    /**
     * The inserted row is the copy: its CODMATPRIMA and SEQUENCIA become the new keys for the
     * duplicated children, and the session property names the source activity.
     */
    public void afterInsert(PersistenceEvent event) throws Exception {
        // Expected form is "codProd,variacao,codMatPrima,sequencia" in that order, for example
        // "10,1,55,2"; a value with fewer than four comma parts makes the indexing below throw.
        String pksDuplicar = (String) JapeSession.getProperty("duplicar.atividade");
        if (pksDuplicar != null) {
            String[] pks = pksDuplicar.split(",");
            DynamicVO atividadeVO = (DynamicVO) event.getVo();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal codProd = BigDecimalUtil.valueOf(pks[0]);
            BigDecimal variacao = BigDecimalUtil.valueOf(pks[1]);
            BigDecimal codMatPrima = BigDecimalUtil.valueOf(pks[2]);
            BigDecimal sequencia = BigDecimalUtil.valueOf(pks[3]);
            BigDecimal newCodMatPrima = atividadeVO.asBigDecimal("CODMATPRIMA");
            BigDecimal newSequecia = atividadeVO.asBigDecimal("SEQUENCIA");

            // Executors are keyed by CODSERV and SEQUENCIA, so the source activity's material code
            // is matched against CODSERV here.
            Collection<DynamicVO> executantesVOs = entityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper(
                            "ExecutantePorFluxoProcesso",
                            "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?",
                            new Object[]{codProd, variacao, codMatPrima, sequencia})
            );
            Iterator<DynamicVO> iteratorExec = executantesVOs.iterator();
            while (iteratorExec.hasNext()) {
                DynamicVO itemExec = iteratorExec.next();
                // Each found executor is re-keyed to the new activity before createEntity, so a
                // new executor row is written under the new CODSERV and SEQUENCIA.
                itemExec.setProperty("CODSERV", newCodMatPrima);
                itemExec.setProperty("SEQUENCIA", newSequecia);
                entityFacade.createEntity(
                        "ExecutantePorFluxoProcesso",
                        (EntityVO) itemExec
                );
            }

            // Only transitions that start at the source activity are copied; their destination
            // fields are left as found, so each copy points to the same destination activity.
            Collection<DynamicVO> transicoesVOs = entityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper(
                            "TransicaoPorFluxoProcesso",
                            "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?",
                            new Object[]{codProd, variacao, codMatPrima, sequencia})
            );
            Iterator<DynamicVO> iterator2 = transicoesVOs.iterator();
            while (iterator2.hasNext()) {
                DynamicVO itemTrans = iterator2.next();
                itemTrans.setProperty("CODSERVORIG", newCodMatPrima);
                itemTrans.setProperty("SEQUENCIAORIG", newSequecia);
                entityFacade.createEntity(
                        "TransicaoPorFluxoProcesso",
                        (EntityVO) itemTrans
                );
            }
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            // Session flags are stored as strings; Boolean.valueOf returns true only for "true" in
            // any letter case, so an absent flag, which defaults to "false", disables its branch.
            boolean workflowOS = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.os.Workflow", "false"));
            boolean usaParaProducao = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.producao", "false"));
            boolean usadoNoProduto = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.produto", "false"));
            DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();
            BigDecimal codProd = itemComposicaoProdutoVO.asBigDecimal("CODPROD");
            BigDecimal variacao = itemComposicaoProdutoVO.asBigDecimal("VARIACAO");
            BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");
            String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
            BigDecimal codEtapa = itemComposicaoProdutoVO.asBigDecimal("CODETAPA");
            BigDecimal codMP = itemComposicaoProdutoVO.asBigDecimal("CODMATPRIMA");
            // A missing SEQUENCIA reads as zero, which triggers automatic numbering in the plain
            // composition path.
            BigDecimal sequencia = itemComposicaoProdutoVO.asBigDecimalOrZero("SEQUENCIA");
            String controleMP = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLEMP"));
            ResultSet rs;
            NativeSql nativeSql;
            StringBuffer sql;

            // When the stock-control parameter is on and CONTROLEMP is empty, the value is passed
            // through trimControleEstoque and written back to the row before any other step.
            boolean usaControle = MGECoreParameter.getParameterAsBoolean("com.utiliza.controle");
            if (usaControle && StringUtils.isEmpty(controleMP)) {
                controleMP = ComercialUtils.trimControleEstoque(controleMP);
                itemComposicaoProdutoVO.setProperty("CONTROLEMP", controleMP);
            }

            // Production items only get validation; otherwise the workflow flag decides between
            // numbering a workflow activity and numbering a plain composition line.
            if (!usaParaProducao) {
                if (workflowOS) {
                    // A workflow activity must name the product, variation and local of its
                    // process, since every query below filters on all three.
                    if (codProd == null || variacao == null || codLocal == null) {
                        throw new IllegalStateException("É necessário informar o processo que esta atividade pertence.");
                    }
                    nativeSql = new NativeSql(event.getJdbcWrapper());
                    // Statement reuse suits the two queries below, which share this NativeSql;
                    // parameters are cleared before each one.
                    nativeSql.setReuseStatements(true);
                    FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
                    sql = new StringBuffer();

                    // The next CONTROLEMP is the highest existing value plus one among activities
                    // of the same process and material with blank CONTROLE: a maximum of "4" gives
                    // "5", and no rows gives a null MAX, so "1".
                    sql.append(" SELECT ");
                    sql.append(" 	MAX(CONTROLEMP)");
                    sql.append(" FROM TGFICP");
                    sql.append(" WHERE");
                    sql.append(" 	CODPROD = ? AND");
                    sql.append(" 	VARIACAO = ? AND");
                    sql.append(" 	CODLOCAL = ? AND");
                    sql.append(" 	CONTROLE = ' ' AND");
                    sql.append(" 	CODMATPRIMA = ?");

                    nativeSql.cleanParameters();
                    nativeSql.addParameter(codProd);
                    nativeSql.addParameter(variacao);
                    nativeSql.addParameter(codLocal);
                    nativeSql.addParameter(codMP);
                    rs = nativeSql.executeQuery(sql);

                    // An aggregate query returns one row even when nothing matches, so the result
                    // of next() is not checked.
                    rs.next();
                    if (StringUtils.getEmptyAsNull(rs.getString(1)) != null) {
                        // The stored value is parsed as an integer, so a non-numeric CONTROLEMP in
                        // an existing row makes this step throw NumberFormatException.
                        int novoControleMp = (new Integer(rs.getString(1))).intValue() + 1;
                        itemComposicaoProdutoVO.setProperty("CONTROLEMP", String.valueOf(novoControleMp));
                    } else {
                        itemComposicaoProdutoVO.setProperty("CONTROLEMP", "1");
                    }

                    // Makes sure the process has a stage 0 row with blank CONTROLE, because the
                    // activity is stored under stage 0 below.
                    sql = new StringBuffer();
                    sql.append(" SELECT 1");
                    sql.append(" FROM TGFEPR");
                    sql.append(" WHERE");
                    sql.append(" 	CODPROD = ? AND");
                    sql.append(" 	VARIACAO = ? AND");
                    sql.append(" 	CODLOCAL = ? AND");
                    sql.append(" 	CONTROLE = ' ' AND");
                    sql.append(" 	CODETAPA = ?");

                    nativeSql.cleanParameters();
                    nativeSql.addParameter(codProd);
                    nativeSql.addParameter(variacao);
                    nativeSql.addParameter(codLocal);
                    nativeSql.addParameter(BigDecimal.ZERO);

                    rs = nativeSql.executeQuery(sql);

                    // A stage row is created only when the lookup returns nothing, so repeated
                    // inserts for the same process do not duplicate it.
                    if (!rs.next()) {
                        DynamicVO etapaProdutoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EtapaProduto");
                        etapaProdutoVO.setProperty("CODPROD", codProd);
                        etapaProdutoVO.setProperty("VARIACAO", variacao);
                        etapaProdutoVO.setProperty("CODLOCAL", codLocal);
                        etapaProdutoVO.setProperty("CONTROLE", " ");
                        etapaProdutoVO.setProperty("CODETAPA", BigDecimal.ZERO);
                        entityFacade.createEntity("EtapaProduto", (EntityVO) etapaProdutoVO);
                    }
                    // Workflow activities are stored with stage 0, blank CONTROLE and zero
                    // CODLOCALMP and QTDMISTURA, matching the stage row ensured above.
                    itemComposicaoProdutoVO.setProperty("CODETAPA", BigDecimal.ZERO);
                    itemComposicaoProdutoVO.setProperty("CODLOCALMP", BigDecimal.ZERO);
                    itemComposicaoProdutoVO.setProperty("QTDMISTURA", BigDecimal.ZERO);
                    itemComposicaoProdutoVO.setProperty("CONTROLE", " ");
                } else {
                    // Sequence zero means "append": the new line takes the highest SEQUENCIA for
                    // the same product, local, control and variation plus one, so a maximum of 3
                    // gives 4; with no rows MAX is null, getInt returns 0 and the result is 1.
                    if (sequencia.intValue() == 0) {
                        NativeSql sql2 = new NativeSql(event.getJdbcWrapper());
                        sql2.appendSql(" SELECT");
                        sql2.appendSql(" MAX(SEQUENCIA) AS SEQUENCIA");
                        sql2.appendSql(" FROM");
                        sql2.appendSql(" TGFICP");
                        sql2.appendSql(" WHERE CODPROD = :CODPROD");
                        sql2.appendSql(" AND CODLOCAL = :CODLOCAL");
                        sql2.appendSql(" AND CONTROLE = :CONTROLE");
                        sql2.appendSql(" AND VARIACAO = :VARIACAO");

                        sql2.setNamedParameter("CODPROD", codProd);
                        sql2.setNamedParameter("CODLOCAL", codLocal);
                        sql2.setNamedParameter("CONTROLE", controle);
                        sql2.setNamedParameter("VARIACAO", variacao);

                        ResultSet rset = sql2.executeQuery();
                        if (rset.next()) {
                            sequencia = BigDecimalUtil.valueOf(rset.getInt("SEQUENCIA"));
                        }

                        sequencia = sequencia.add(BigDecimal.ONE);
                        itemComposicaoProdutoVO.setProperty("SEQUENCIA", sequencia);
                    }

                    // The flag moves the parent lookups to the fixed key of variation 30000, local
                    // 0, blank control and stage 0, the same key
                    // delFormulaComposicaoSemComponentes removes; only these locals change, and
                    // the item row keeps its own values.
                    if (usadoNoProduto) {
                        variacao = BigDecimalUtil.valueOf(30000L);
                        codLocal = BigDecimal.ZERO;
                        controle = " ";
                        codEtapa = BigDecimal.ZERO;
                    }
                    // A FinderException is taken to mean the formula is missing, and a default one
                    // is created with hourly cycle and a minimum and ideal multiple of one.
                    try {
                        entityFacade.findEntityByPrimaryKey("FormulaComposicaoProduto", new Object[]{codProd, variacao, codLocal, controle});
                    } catch (FinderException e) {
                        DynamicVO formulaComposicaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("FormulaComposicaoProduto");
                        formulaComposicaoVO.setProperty("CODPROD", codProd);
                        formulaComposicaoVO.setProperty("CODLOCAL", codLocal);
                        formulaComposicaoVO.setProperty("CONTROLE", controle);
                        formulaComposicaoVO.setProperty("VARIACAO", variacao);
                        formulaComposicaoVO.setProperty("UNIDCICLO", "H");
                        formulaComposicaoVO.setProperty("MULTIPLOIDEAL", BigDecimal.ONE);
                        formulaComposicaoVO.setProperty("PRODUCAOMIN", BigDecimal.ONE);
                        // The flag is set before createEntity and is not cleared here, so it stays
                        // in the session after this insert.
                        JapeSession.putProperty("ignora.validacao.formula.composicao.produto", true);
                        entityFacade.createEntity("FormulaComposicaoProduto", (EntityVO) formulaComposicaoVO);
                    }

                    // The stage must exist under the same key as the formula plus CODETAPA; a
                    // missing one is created as mandatory, not final, with sequence and cycle
                    // zero.
                    try {
                        entityFacade.findEntityByPrimaryKey("EtapaProduto", new Object[]{codProd, variacao, codLocal, controle, codEtapa});
                    } catch (FinderException e) {
                        DynamicVO etapaProdutoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EtapaProduto");
                        etapaProdutoVO.setProperty("CODPROD", codProd);
                        etapaProdutoVO.setProperty("CODLOCAL", codLocal);
                        etapaProdutoVO.setProperty("CONTROLE", controle);
                        etapaProdutoVO.setProperty("VARIACAO", variacao);
                        etapaProdutoVO.setProperty("CODETAPA", codEtapa);
                        etapaProdutoVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
                        etapaProdutoVO.setProperty("UNIDCICLO", "H");
                        etapaProdutoVO.setProperty("CICLOPRODUCAO", BigDecimal.ZERO);
                        etapaProdutoVO.setProperty("OBRIGATORIA", "S");
                        etapaProdutoVO.setProperty("FINAL", "N");
                        entityFacade.createEntity("EtapaProduto", (EntityVO) etapaProdutoVO);
                    }
                }
            } else {
                if (usaControle) {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    // The product looked up is the component (CODMATPRIMA), not the item's parent
                    // product, because the control list belongs to the material.
                    DynamicVO produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", codMP);
                    // The list check runs only for products whose TIPCONTEST is "S"; if
                    // getLisContEst returns null, no value is rejected.
                    if ("S".equals(produtoVO.asString("TIPCONTEST"))) {
                        String tituloControle = produtoVO.asString("TITCONTEST");
                        Collection controlesExistentes = ComercialUtils.getLisContEst(produtoVO.asString("LISCONTEST"));
                        if ((controlesExistentes != null) && (!controlesExistentes.contains(controleMP))) {
                            throw new Exception(tituloControle + " não existe na lista.");
                        }
                    }

                }
                // O local dos componentes precisa ser analítico
                BigDecimal codLocalMP = itemComposicaoProdutoVO.asBigDecimal("CODLOCALMP");
                // The check is skipped when CODLOCALMP is null or the local is not found, and only
                // a found local that is not analytic is rejected.
                if ( codLocalMP != null) {
                    DynamicVO localFinanVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("LocalFinanceiro", codLocalMP);
                    if (localFinanVO != null) {
                        if (!localFinanVO.asBoolean("ANALITICO")) {
                            throw new Exception("Local(Componentes) deve ser do tipo 'analítico'.");
                        }
                    }
                }

                // Validation order is volume first, then pending production orders, so a bad unit
                // is reported before an order conflict.
                validarVolumeAlternativo(itemComposicaoProdutoVO, event.getJdbcWrapper());
                validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);
            }
        } catch (Exception e) {
            // Every failure, including the plain Exception messages above, leaves through
            // PersistenceException.throwMe, which aborts the insert.
            PersistenceException.throwMe(e);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        try {
            // Updates follow the same session flag as inserts: non-production items only get the
            // order-of-service check, and production items get the production checks.
            boolean usadoParaProducao = Boolean.valueOf((String) JapeSession.getProperty("br.com.meldaria.com.usado.producao", "false"));
            DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();
            BigDecimal codProd = itemComposicaoProdutoVO.asBigDecimal("CODPROD");
            BigDecimal variacao = itemComposicaoProdutoVO.asBigDecimal("VARIACAO");
            String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
            BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");

            if (!usadoParaProducao) {
                NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
                FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);
            } else {
                ModifingFields modFields = event.getModifingFields();

                // The unit is revalidated only when CODVOL is among the modified fields, while the
                // pending-order check runs on every production update.
                if (modFields.isModifing("CODVOL")) {
                    validarVolumeAlternativo(itemComposicaoProdutoVO, event.getJdbcWrapper());
                }

                validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

    }

    /**
     * Order matters: the order-of-service check, the refusal when the activity is a transition
     * target, and the pending-order check all run before any dependent row is removed, so a failed
     * check leaves executors and transitions untouched.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        try {
            DynamicVO itemComposicaoProdutoVO = (DynamicVO) event.getVo();


            BigDecimal codProd = (BigDecimal) itemComposicaoProdutoVO.getProperty("CODPROD");
            BigDecimal variacao = (BigDecimal) itemComposicaoProdutoVO.getProperty("VARIACAO");
            BigDecimal codMatPrima = (BigDecimal) itemComposicaoProdutoVO.getProperty("CODMATPRIMA");
            BigDecimal sequencia = (BigDecimal) itemComposicaoProdutoVO.getProperty("SEQUENCIA");
            String controle = StringUtils.getNullAsEmpty(itemComposicaoProdutoVO.asString("CONTROLE"));
            BigDecimal codLocal = itemComposicaoProdutoVO.asBigDecimal("CODLOCAL");

            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            NativeSql nativeSql = new NativeSql(event.getJdbcWrapper());
            FluxoOSHelper.validarOSEmAndamento(codProd, variacao, nativeSql);

            // Looks for transitions that end at this activity; deleting it would leave them
            // pointing at nothing, so the delete is refused and their origins are listed.
            Collection<PersistentLocalEntity> transicoesDestEntitys = entityFacade.findByDynamicFinder(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVDEST = ? AND this.SEQUENCIADEST = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
            if (!transicoesDestEntitys.isEmpty()) {
                StringBuffer msg = new StringBuffer();
                msg.append("Não é possível excluir esta atividade pois ela está sendo usada como transição de destino em ");
                // The wording switches between singular and plural by the number of blocking
                // transitions; each listed entry shows the origin service code, its product
                // description and its sequence level.
                if (transicoesDestEntitys.size() > 1) {
                    msg.append("outras atividades. Remova as transições nas seguintes atividades:\n");
                } else {
                    msg.append("outra atividade. Remova a transição na seguinte atividade:\n");
                }

                for (PersistentLocalEntity transicaoDestEntity : transicoesDestEntitys) {
                    DynamicVO transicaoDestVO = (DynamicVO) transicaoDestEntity.getValueObject();
                    msg.append("\n  * ");
                    msg.append(transicaoDestVO.getProperty("CODSERVORIG"));
                    msg.append(" - ");
                    msg.append(transicaoDestVO.getProperty("Produto.DESCRPROD"));
                    msg.append(" no nível ");
                    msg.append(transicaoDestVO.getProperty("SEQUENCIAORIG"));
                }

                throw new IllegalStateException(msg.toString());
            }


            validaExistenciaEmOrdemProducao(codProd, codLocal, controle, variacao);

            // Executors and outgoing transitions of this activity are removed here; incoming
            // transitions cannot remain, because the check above already refused that case.
            entityFacade.removeByCriteria(new FinderWrapper("ExecutantePorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
            entityFacade.removeByCriteria(new FinderWrapper("TransicaoPorFluxoProcesso", "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?", new Object[]{codProd, variacao, codMatPrima, sequencia}));
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }

    }


    public void afterDelete(PersistenceEvent event) throws Exception {
        // Uses CODPROD from the event entity; cleanup is decided per product, after the row is
        // gone, so the last component's deletion is seen as "no components left".
        ItemComposicaoProdutoListener.this.delFormulaComposicaoSemComponentes(event.getJdbcWrapper(), (BigDecimal) event.getEntityProperty("CODPROD"));
    }

    /**
     * Does nothing while the product still has a component, according to the SQL resource loaded
     * for SuporteKitHelper; otherwise it deletes the stage rows, then the formula rows, at
     * variation 30000, local 0 and blank control.
     */
    private void delFormulaComposicaoSemComponentes(JdbcWrapper jdbc, BigDecimal codProd) throws Exception {
        try {
            NativeSql queTemComponentes = new NativeSql(jdbc, SuporteKitHelper.class, "SuporteKitHelper_queTemComponente.sql");
            queTemComponentes.setNamedParameter("CODPROD", codProd);
            boolean temComponentes = queTemComponentes.executeQuery().next();
            if (temComponentes) {
                return;
            }
            StringBuffer whereBuff = new StringBuffer();
            // The product code is written into the criteria text itself, and the other key parts
            // are fixed to the same values beforeInsert uses when the usado.produto flag is on.
            whereBuff.append(" CODPROD = ").append(codProd);
            whereBuff.append(" AND CODLOCAL = 0");
            whereBuff.append(" AND CONTROLE = ' '");
            whereBuff.append(" AND VARIACAO = 30000");
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("EtapaProduto", whereBuff.toString());
            // Stage rows are removed before the formula that shares their key.
            dwfFacade.removeByCriteria(finder);
            finder = new FinderWrapper("FormulaComposicaoProduto", whereBuff.toString());
            dwfFacade.removeByCriteria(finder);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        }
    }

    // Impede alterar a composição enquanto houver ordem de produção não liberada para o produto
    private void validaExistenciaEmOrdemProducao(BigDecimal codProd, BigDecimal codLocal, String controle, BigDecimal variacao) throws Exception {

        // Walks production plans for this product key, then each plan's load lists, then the
        // production order note of each list; the first order whose STATUSNOTA is not "L" stops
        // the change.
        EntityFacade dwfEntityFadade = EntityFacadeFactory.getDWFFacade();

        Collection planejamentos = dwfEntityFadade.findByDynamicFinderAsVO(new FinderWrapper("PlanejamentoProducao",
                "this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.VARIACAO = ? ",
                new Object[]{codProd, codLocal, controle, variacao}));

        Iterator ite = planejamentos.iterator();
        while (ite.hasNext()) {
            DynamicVO planejamentoVO = (DynamicVO) ite.next();

            Collection romaneios = dwfEntityFadade.findByDynamicFinderAsVO(new FinderWrapper("RomaneioCarga", "this.NUPLAN = ? ",
                    new Object[]{planejamentoVO.asBigDecimal("NUPLAN")}));

            Iterator iteRom = romaneios.iterator();
            while (iteRom.hasNext()) {
                DynamicVO romaneioVO = (DynamicVO) iteRom.next();

                // Each load list points to its production order through NUNOTAOP, the primary key
                // of CabecalhoNota.
                DynamicVO notaOP = (DynamicVO) dwfEntityFadade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{romaneioVO.asBigDecimal("NUNOTAOP")});

                // A null status also blocks, since "L".equals(null) is false.
                if (!"L".equals(notaOP.asString("STATUSNOTA"))) {
                    throw new Exception(String.format("Não é possível alterar ou excluir a composição deste produto.\nA Ordem de Produção: %s ainda está pendente", notaOP.asBigDecimal("NUNOTA").toString()));
                }

            }
        }
    }

    private void validarVolumeAlternativo(DynamicVO vo, JdbcWrapper jdbc) throws Exception {

        // A unit is valid when it is the component's main unit in TGFPRO or an active ("S")
        // alternate unit in TGFVOA; both subqueries use CODMATPRIMA, so the component's units are
        // checked, not the parent product's.
        NativeSql nativeSQL = new NativeSql(jdbc);
        nativeSQL.appendSql("SELECT 1 FROM ");
        nativeSQL.appendSql("	TGFVOL VOL ");
        nativeSQL.appendSql("	WHERE ");
        nativeSQL.appendSql("		VOL.CODVOL = ? AND (");
        nativeSQL.appendSql("			EXISTS( ");
        nativeSQL.appendSql("				SELECT 1 FROM TGFPRO PRO ");
        nativeSQL.appendSql("				WHERE ");
        nativeSQL.appendSql("					PRO.CODPROD = ? AND ");
        nativeSQL.appendSql("					PRO.CODVOL = VOL.CODVOL ");
        nativeSQL.appendSql("			) OR ");
        nativeSQL.appendSql("			EXISTS( ");
        nativeSQL.appendSql("	   			SELECT 1 FROM TGFVOA VOA ");
        nativeSQL.appendSql("				WHERE ");
        nativeSQL.appendSql("	   				VOA.CODVOL = VOL.CODVOL AND ");
        nativeSQL.appendSql("	   				VOA.CODPROD = ? AND ");
        nativeSQL.appendSql("	   				VOA.ATIVO = 'S' ");
        nativeSQL.appendSql("			) ");
        nativeSQL.appendSql("		)");

        // Positional parameters follow the placeholder order: the unit, then CODMATPRIMA once for
        // each EXISTS subquery.
        nativeSQL.addParameter(vo.asString("CODVOL"));
        nativeSQL.addParameter(vo.asBigDecimal("CODMATPRIMA"));
        nativeSQL.addParameter(vo.asBigDecimal("CODMATPRIMA"));

        // No returned row means neither rule matched, so the unit is rejected.
        if (!nativeSQL.executeQuery().next()) {
            throw new PersistenceException("O volume informado não é valido para este produto.");
        }

    }

}
