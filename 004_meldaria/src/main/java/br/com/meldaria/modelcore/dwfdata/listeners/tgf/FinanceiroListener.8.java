package br.com.meldaria.modelcore.dwfdata.listeners.tgf;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class FinanceiroListener extends PersistenceEventAdapter {

    private void validaSolicitaLiberacaoNovaAutorizacao(DynamicVO finVO, ModifingFields modifingFields) throws Exception {
        // On an authorized expense, a change to the due date or to any net-value field revokes the
        // authorization. Every EVENTO 24 release row for this NUFIN is reset and AUTORIZADO goes
        // back to 'N'.
        if ("S".equals(finVO.asString("AUTORIZADO")) && finVO.asInt("RECDESP") == -1 && (modifingFields.isModifing("DTVENC") || isValorLiquidoModified(modifingFields))) {
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = 'TGFFIN' AND EVENTO = 24", new Object[]{finVO.asBigDecimal("NUFIN")});
            Collection<PersistentLocalEntity> liberacoesEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

            for (PersistentLocalEntity entity : liberacoesEntity) {
                DynamicVO liberacaoVO = (DynamicVO) entity.getValueObject();
                liberacaoVO.setProperty("DHLIB", null);
                liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
                entity.setValueObject((EntityVO) liberacaoVO);
            }

            finVO.setProperty("AUTORIZADO", "N");
        }
    }

    private boolean isValorLiquidoModified(ModifingFields modifingFields) {
        // Values are compared with nulls read as zero and with scale ignored, so null to 0 or 1.0
        // to 1.00 does not count as a change. VLRVARCAMBIAL is not in the list below.
        if (modifingFields.isModifing("VLRVARCAMBIAL") && BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getNewValue("VLRVARCAMBIAL")).compareTo(BigDecimalUtil.getValueOrZero((BigDecimal) modifingFields.getOldValue("VLRVARCAMBIAL"))) != 0) {
            return true;
        } else {
            return modifingFields.isModifingAny("VLRDESDOB,VLRMULTA,VLRJURO,VLRVENDOR,VLRDESC,DESPCART,VLRIRF,VLRISS,VLRINSS,CARTAODESC,VLRMULTANEGOC,VLRJURONEGOC,VLRMULTALIB,VLRJUROLIB");
        }
    }


    private boolean precisaValidarGrupoLimiteCredito(DynamicVO finVO, ModifingFields modifingFields) {
        // The element-name marker works as a one-shot switch. It is cleared at the first check, so
        // later calls validate again.
        if(finVO.getElementName() != null && finVO.getElementName().contains("PARCELAMENTO_JUROS_MULTA_NAO_EMBUTIDOS")){
            finVO.setElementName(null);
            return false;
        }

        // Without a change set, validation is always required.
        return modifingFields == null || modifingFields.isModifingAny("VLRDESDOB,CODTIPTIT");
    }

    private void tratarAbatimento(PersistenceEvent event) throws Exception {
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields == null || modifingFields.isModifingAny("VLRDESDOB,VLRDESC")) {
            DynamicVO finVO = (DynamicVO) event.getVo();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Counts the bank-account configuration rows that watch the VLRDESC field. A watched
            // discount is not folded into the net value below.
            boolean monitorandoDesconto = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF C, TGFOAF O", "C.NUCRAF = O.NUCRAF AND C.CODCTABCOINT = ? AND NOMECAMPO='VLRDESC'", new Object[]{finVO.asBigDecimal("CODCTABCOINT")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            BigDecimal oldVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getOldValue("VLRDESDOB") : finVO.asBigDecimal("VLRDESDOB");
            BigDecimal newVlrDesdob = modifingFields.isModifing("VLRDESDOB") ? (BigDecimal) modifingFields.getNewValue("VLRDESDOB") : finVO.asBigDecimal("VLRDESDOB");
            if (!monitorandoDesconto) {
                // Here the discount counts as a reduction of the title. For example, VLRDESDOB 100
                // with VLRDESC going from 0 to 10 gives old 100 and new 90, so oldMinusNew is 10.
                oldVlrDesdob = oldVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getOldValue("VLRDESC") : finVO.asBigDecimal("VLRDESC"));
                newVlrDesdob = newVlrDesdob.subtract(modifingFields.isModifing("VLRDESC") ? (BigDecimal) modifingFields.getNewValue("VLRDESC") : finVO.asBigDecimal("VLRDESC"));
            } else if (modifingFields.isModifing("VLRDESC") && !modifingFields.isModifing("VLRDESDOB")) {
                return;
            }

            // A positive value means the title was reduced. A zero or negative value means it
            // stayed the same or grew.
            BigDecimal oldMinusNew = oldVlrDesdob.subtract(newVlrDesdob);
            boolean limparRAFAbatimento = false;
            boolean limparRAFAbatimentoCan = false;
            // True when an ABATIMENTOCAN row already in a remittance has a higher SEQUENCIA than
            // the last ABATIMENTO row already in a remittance. If no ABATIMENTO row has been sent,
            // the subquery yields NULL, the comparison never matches and this is false.
            boolean ultimoEnvioFoiDeAbatimentoCan = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NOT NULL AND SEQUENCIA > (SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE NUREMESSA IS NOT NULL AND CAMPO='ABATIMENTO' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            // True only when the latest ABATIMENTOCAN row by SEQUENCIA has not yet been put in a
            // remittance.
            boolean temAbatimentoCanPendente = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTOCAN' AND NUREMESSA IS NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTOCAN' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            // True only when the latest ABATIMENTO row by SEQUENCIA is already in a remittance.
            boolean enviouAbatimento = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUFIN=?)", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
            if (oldMinusNew.compareTo(BigDecimal.ZERO) > 0) {
                // A reduction only becomes an abatement after an entry remittance (TIPO 'E') has
                // been sent. Otherwise ABATIMENTO is left as it is.
                boolean remessaEntradaEnviada = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFRAF", "NUFIN=? AND TIPO='E' AND NUREMESSA IS NOT NULL", new Object[]{finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper())).intValue() > 0;
                if (remessaEntradaEnviada) {
                    if (ultimoEnvioFoiDeAbatimentoCan && !enviouAbatimento) {
                        finVO.setProperty("ABATIMENTO", finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
                    } else if (enviouAbatimento && finVO.getProperty("ABATIMENTO") != null) {
                        finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimal("ABATIMENTO"));
                        finVO.setProperty("ABATIMENTO", finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2)));
                    } else {
                        BigDecimal novoAbatimento = finVO.asBigDecimalOrZero("ABATIMENTO").add(BigDecimalUtil.getRounded(oldMinusNew, 2));
                        // The new total equals the cancellation still waiting to be sent, so the
                        // two cancel out. ABATIMENTO goes back to the last value sent,
                        // ABATIMENTOCAN is cleared, and both kinds of pending rows are flagged for
                        // removal.
                        if (temAbatimentoCanPendente && novoAbatimento.compareTo(finVO.asBigDecimalOrZero("ABATIMENTOCAN")) == 0) {
                            limparRAFAbatimentoCan = true;
                            limparRAFAbatimento = true;
                            // VALORENVIADO is read as text and parsed. When no sent row exists,
                            // ABATIMENTO keeps its current value, not novoAbatimento.
                            String strVlrUltimoAbatimentoEnviado = (String) NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper());
                            if (strVlrUltimoAbatimentoEnviado != null) {
                                BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
                                finVO.setProperty("ABATIMENTO", vlrUltimoAbatimentoEnviado);
                            }

                            finVO.setProperty("ABATIMENTOCAN", null);
                        } else {
                            finVO.setProperty("ABATIMENTO", novoAbatimento);
                        }
                    }
                }
            } else if (finVO.getProperty("ABATIMENTO") != null && finVO.asBigDecimal("ABATIMENTO").compareTo(BigDecimal.ZERO) != 0) {
                // The increase is taken back out of the abatement. For example, ABATIMENTO 10 and
                // an increase of 4 give 6. An increase of 12 gives -2.
                BigDecimal abatimentoMenosEstorno = BigDecimalUtil.getRounded(finVO.asBigDecimalOrZero("ABATIMENTO").subtract(oldMinusNew.abs()), 2);
                if (enviouAbatimento) {
                    finVO.setProperty("ABATIMENTOCAN", finVO.asBigDecimalOrZero("ABATIMENTO"));
                    if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0) {
                        finVO.setProperty("ABATIMENTO", (Object) null);
                        limparRAFAbatimento = true;
                    } else {
                        finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);
                    }
                } else if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) < 0) {
                    // An increase larger than an abatement that has not been sent is rejected.
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02427", new Exception("Não é possível aumentar o valor do título"));
                } else if (abatimentoMenosEstorno.compareTo(BigDecimal.ZERO) == 0) {
                    finVO.setProperty("ABATIMENTO", (Object) null);
                    limparRAFAbatimento = true;
                } else {
                    finVO.setProperty("ABATIMENTO", abatimentoMenosEstorno);
                    String strVlrUltimoAbatimentoEnviado = (String) NativeSql.getColumnValue("VALORENVIADO", "TGFRAF", "NUFIN=? AND CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND SEQUENCIA=(SELECT MAX(SEQUENCIA) FROM TGFRAF WHERE CAMPO='ABATIMENTO' AND NUREMESSA IS NOT NULL AND NUFIN=? )", new Object[]{finVO.asBigDecimal("NUFIN"), finVO.asBigDecimal("NUFIN")}, dwfEntityFacade.getJdbcWrapper());
                    if (strVlrUltimoAbatimentoEnviado != null) {
                        BigDecimal vlrUltimoAbatimentoEnviado = new BigDecimal(strVlrUltimoAbatimentoEnviado);
                        // The remaining abatement equals what was last sent, so there is nothing
                        // new to send.
                        if (vlrUltimoAbatimentoEnviado.compareTo(abatimentoMenosEstorno) == 0) {
                            limparRAFAbatimento = true;
                            if (temAbatimentoCanPendente) {
                                limparRAFAbatimentoCan = true;
                                finVO.setProperty("ABATIMENTOCAN", null);
                            }
                        }
                    }
                }
            }

            // Both flags are written on every pass through this block, so a false value replaces
            // whatever an earlier call left in the session.
            JapeSession.putProperty("limpar.tgfraf.abatimento", limparRAFAbatimento);
            JapeSession.putProperty("limpar.tgfraf.abatimento.cancelado", limparRAFAbatimentoCan);
            // ABATIMENTO and ABATIMENTOCAN may have been set above, so the changed fields are
            // evaluated again.
            modifingFields.setReavaliate(true);
        }
    }

    private boolean isFinanceiroCte(DynamicVO financeiroVO, DynamicVO topVO, JdbcWrapper jdbc) throws Exception {
        boolean isFinCte = false;
        String chaveCTE = financeiroVO.asString("CHAVECTE");
        boolean finDesp = financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == -1;
        // Only an expense title with a CHAVECTE, a TOP with CODMODDOC 57, and a record in the XML
        // import portal qualifies.
        if (StringUtils.isNotEmpty(chaveCTE) && finDesp && topVO != null) {

            boolean modDocCte = topVO.asBigDecimalOrZero("CODMODDOC").intValue() == 57;
            boolean existeNoPortal = FinanceiroUtils.existeRegistroPortalImportacaoXML(jdbc, financeiroVO.asBigDecimal("NUFIN"));
            return modDocCte && existeNoPortal;
        }

        return isFinCte;
    }

    private Collection<LiberacaoSolicitada> validarMetas(ModifingFields modifingFields, DynamicVO finVO, JdbcWrapper jdbcWrapper) throws Exception {
        Collection<LiberacaoSolicitada> liberacoes = new ArrayList();
        // Goal validation is skipped when the session turns off reevaluation or while a
        // compensation settlement is running.
        boolean reavaliarMetas = JapeSession.getPropertyAsBoolean("mov.financeiro.reavaliar.liberacao.metas", Boolean.TRUE);
        boolean compensacaoFinanceira = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.baixando.financeiro.compensacao", Boolean.FALSE);
        if (reavaliarMetas && !compensacaoFinanceira) {
            if ("F".equals(finVO.asString("ORIGEM")) && finVO.asInt("RECDESP") == -1 && Metas.temMetas()) {
                // When no change set is given, or none of these fields change, validation runs
                // only if the query finds a row for the operation type. Otherwise an approved,
                // rejected or pending request blocks the change.
                if (modifingFields == null || !modifingFields.isModifingAny("CODTIPOPER,CODEMP,CODCENCUS,CODNAT,CODPROJ,CODPARC,CODVEND,DTNEG,DTVENC,DHMOV,RECDESP,VLRDESDOB,VLRVENDOR")) {
                    NativeSql sql = new NativeSql(jdbcWrapper);
                    sql.loadSql(Metas.class, "Metas_queTGMTME.sql");
                    sql.setNamedParameter("CODTIPOPER", finVO.asBigDecimal("CODTIPOPER"));
                    ResultSet rset = sql.executeQuery();
                    if (!rset.next()) {
                        return liberacoes;
                    }
                } else {
                    Metas.StatusAprovacao resultAprovacao = Metas.getStatusAprovacao(finVO.asBigDecimal("NUFIN"), "F");
                    String status = resultAprovacao.statusAprovacao;
                    String nomeLiberador = resultAprovacao.nomeLiberador;
                    if ("A".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02428", new IllegalStateException("Solicitação de liberação de Orçamento já foi aprovada.título não pode ser alterado."));
                    }

                    if ("R".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02429", new IllegalStateException(String.format("Solicitação de liberação de Orçamento foi reprovada por %s.", nomeLiberador)));
                    }

                    if ("E".equals(status)) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02430", new IllegalStateException(String.format("Solicitação de liberação de Orçamento está em andamento, financeiro não pode ser alterado.Aguardando: %s", nomeLiberador)));
                    }
                }

                // An amount held in VLRALIBERAR is moved back to VLRDESDOB before validating, so
                // the goals see the full value.
                if (finVO.asDouble("VLRALIBERAR") != 0.0 && finVO.asDouble("VLRDESDOB") == 0.0) {
                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRALIBERAR"));
                    finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
                }

                FinanceiroUtils.ResultadoValidacaoMetas validacaoMetas = FinanceiroUtils.validarMetas(finVO, true);
                liberacoes.addAll(validacaoMetas.getLiberacoes());
                if (!liberacoes.isEmpty()) {
                    if (modifingFields != null) {
                        modifingFields.setReavaliate(true);
                    }
                } else if (finVO.asDouble("VLRALIBERAR") != 0.0 && finVO.asDouble("VLRDESDOB") != 0.0) {
                    finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
                }
            }

            return liberacoes;
        } else {
            return liberacoes;
        }
    }

    private boolean existeLigacaoImportacao(BigDecimal nuFin) throws Exception {
        Collection<DynamicVO> finanComercioExtVOs = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("FinanComercioExterior", "this.NUFIN = ?", nuFin));
        if (!finanComercioExtVOs.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private void validarContaExclusivaEmpresa(DynamicVO financeiroVO) throws Exception {
        // Titles without a bank account are not checked.
        if (financeiroVO.asInt("CODCTABCOINT") == 0) {
            return;
        }
        DynamicVO contaBancariaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO("ContaBancaria", financeiroVO.asBigDecimal("CODCTABCOINT"));
        if (contaBancariaVO.asBigDecimal("CODEMP") != null) {
            boolean baixando = (Boolean)JapeSessionContext.getProperty("mov.financeiro.baixando", Boolean.FALSE);
            boolean paramSubstContaBaixa = (Boolean) MGECoreParameter.getParameter("fin.substitui.conta.bancaria");

            if (contaBancariaVO.asBoolean("EXCLUSIVA")) {
                // While settling, and with fin.substitui.conta.bancaria on, the settlement company
                // is compared instead of the title company. A null company skips the check.
                String nameProperty = baixando && paramSubstContaBaixa ? "CODEMPBAIXA" : "CODEMP";
                if (financeiroVO.getProperty(nameProperty) != null &&
                        financeiroVO.asInt(nameProperty) != contaBancariaVO.asInt("CODEMP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02431", new Exception("Conta Bancária '" + contaBancariaVO.asInt("CODCTABCOINT") + "' exclusiva da empresa " + contaBancariaVO.asBigDecimal("CODEMP")));
                }
            }
        }
    }

}
