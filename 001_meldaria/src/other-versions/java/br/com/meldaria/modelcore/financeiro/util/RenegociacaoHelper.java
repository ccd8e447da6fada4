/*
 * Renegotiates financial titles by replacing a set of original titles with generated installment
 * titles that share one renegotiation number, and can later undo that. renegociar works on the
 * DadosRenegociacao and user set beforehand. It runs contract, interest, commission and
 * installment-limit checks, then either creates new generated titles plus one Renegociacao record
 * per original, or reconciles the generated titles of an existing number. Originals are marked
 * with a signed NURENEG and RECDESP 0, generated titles with a nonzero RECDESP, and finders on
 * ABS(NURENEG) tell the two apart. agruparTitulos groups titles by partner or title type plus due
 * date and renegotiates each group. desfazer reverses a renegotiation once
 * validaTituloParaDesfazer passes, and the static helpers build the data from XML, list titles for
 * boleto printing and fill the session context.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.helper.CivilHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.FinderException;

import org.jdom.Element;

public class RenegociacaoHelper {
    /**
     * Field names picked by the fin.renegociacao.titulos.campo.taxa.boleto parameter. Slot 0 is
     * empty and only values above zero are used, so a parameter of 4 makes calcularTaxaBoleto add
     * the fee to DESPCART. Valid indices run from 1 to 7.
     */
    private static final String[] CAMPOS_FIN_BOLETO = {"",
            "VLRDESDOB",        //  1
            "VLRMULTA",         //  2
            "VLRJURO",          //  3
            "DESPCART",         //  4
            "VLRVENDOR",        //  5
            "VLRMULTANEGOC",    //  6
            "VLRJURONEGOC"      //  7
    };

    /**
     * User stamped on generated titles and Renegociacao records and used to read per-user
     * parameters. renegociar calls intValue on it, so it must be set first; agruparTitulos sets it
     * from the session.
     */
    private BigDecimal codigoUsuario;
    /**
     * Input of renegociar: the originals keyed by NUFIN with their interest and fine, the
     * installments to create or keep, and the option flags. buildRenegociacao replaces it for
     * every group in agruparTitulos.
     */
    private DadosRenegociacao dadosRenegociacao;
    /**
     * Created lazily by validaLiberacaoParcelas and only ever added to. When it is not empty,
     * renegociar returns before writing anything. getLiberacoesSolicitadas returns null if no
     * release was ever pending.
     */
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    /**
     * Original NUFIN keys in chunks of at most 1000. renegociar builds it before the validations
     * that bind one chunk at a time to an IN clause, and those validations read it.
     */
    private Collection<Collection<BigDecimal>> titulosOriginaisSplitted;
    /**
     * When true, agruparTitulos sets the transient TRANS_TEMIMPBOLETO to S on each generated title
     * that passes temImpressaoBoleto.
     */
    private boolean verificaImpressao;

    public void setCodigoUsuario(BigDecimal codigoUsuario) {
        this.codigoUsuario = codigoUsuario;
    }

    public void setDadosRenegociacao(DadosRenegociacao dadosRenegociacao) {
        this.dadosRenegociacao = dadosRenegociacao;
    }

    public void setVerificaImpressao(boolean verificaNecessidadeImpressao) {
        this.verificaImpressao = verificaNecessidadeImpressao;
    }

    /**
     * Same as the two-argument form with renegPelaTela false, so the NUCCR, NUFTC and VLRFATCARTAO
     * values of new installments are kept as given.
     */
    public void renegociar(Collection<PersistentLocalEntity> titulosOrigem) throws Exception {
        renegociar(titulosOrigem, false);
    }

    /**
     * Requires codigoUsuario and dadosRenegociacao to be set. It throws on the first failed rule
     * and returns silently without writing if any release is still pending.
     */
    public void renegociar(Collection<PersistentLocalEntity> titulosOrigem, boolean renegPelaTela)
            throws Exception {
        // Marks the session as renegotiating and exposes the originals by NUFIN to code that runs
        // during the entity writes below. The flag is put back to false only when this method
        // reaches its last line.
        JapeSession.putProperty("mov.financeiro.renegociacao", true);
        JapeSession.putProperty("mov.financeiro.renegociacao.titulos.originais", dadosRenegociacao.getTitOriginaisByNuFin());

        boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
        // Index into CAMPOS_FIN_BOLETO. Zero turns the boleto fee off in both branches below.
        int indiceCampoTaxaBoleto = ((BigDecimal) MGECoreParameter.getParameter("fin.renegociacao.titulos.campo.taxa.boleto")).intValue();

        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // Signed sum of the originals. Its sign later decides RECDESP of every installment, and a
        // zero sum is rejected.
        double valorBase = 0.0;

        DynamicVO tituloOriginalVO = null;
        // After this loop tituloOriginalVO holds the last original. It supplies the next movement
        // number, NOSSONUM and, in the edit branch, CODPARC.
        for (PersistentLocalEntity tituloOrig : titulosOrigem) {
            tituloOriginalVO = (DynamicVO) tituloOrig.getValueObject();

            if (CalculoValorPresente.temAjusteValorPresente(tituloOriginalVO)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04859",
                        new Exception("O título [" + tituloOriginalVO.asBigDecimal("NUFIN") + "] tem Ajuste de Valor Presente.\n" +
                                "Não pode ser  renegociado!"));
            }

            // Each original adds VLRDESDOB times the sign from RecDespHelper. For example, 300
            // with sign 1 and 100 with sign -1 give 200.
            valorBase += tituloOriginalVO.asDouble("VLRDESDOB") *
                    RecDespHelper.getRecDespTitulo(tituloOriginalVO);
        }

        boolean fatCartaoCredACompensar = JapeSession.getPropertyAsBoolean("processa.fatura.cartao.credito", Boolean.FALSE);

        // The sum is rounded to 2 places before the test, so 0.004 counts as zero. The check is
        // skipped while a credit card invoice is being processed.
        if (!fatCartaoCredACompensar && BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valorBase), 2).doubleValue() == 0.00) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04860",
                    new MGEModelException("Soma dos desdobramentos não pode ser zero!"));
        }

        // Chunks of 1000 keep each IN list in the finders below at that size or less. For example,
        // 2500 originals become three chunks of 1000, 1000 and 500.
        titulosOriginaisSplitted = FormacaoDuplicataHelper.splitList(new ArrayList<>(dadosRenegociacao.getTitOriginais().keySet()), 1000);

        // The first three checks throw on failure. validaLiberacaoParcelas only collects pending
        // releases, and those are tested right after it.
        validaEmissaoContrato(codigoUsuario.intValue());

        validaJuros(codigoUsuario.intValue());

        validaComissao();

        validaLiberacaoParcelas(titulosOrigem, dwfFacade);


        if (liberacoesSolicitadas != null && liberacoesSolicitadas.size() > 0) {
            // Havendo liberações pendentes, a renegociação é interrompida
            return;
        }

        FinanceiroUtils.validaReceitaDespesasOrig(dadosRenegociacao.getTitParcelados());

        // A positive sum makes every installment RECDESP 1. Any other sum makes it -1, including
        // the zero allowed during card invoice processing.
        BigDecimal recDespParc = (valorBase > 0) ? BigDecimal.ONE : BigDecimal.ONE.negate();

        // A zero NURENEG means a new renegotiation. Any other value edits the installments of an
        // existing one, and the originals are left untouched.
        if (dadosRenegociacao.getNureneg().intValue() == 0) {
            // Set before the installments are created. The other taxes of the whole renegotiation
            // are then calculated in one call after all titles and records exist.
            JapeSessionContext.putProperty("calcular.outros.impostos", "false");

            // The new number comes from the last original read in the loop above.
            dadosRenegociacao.setNureneg(FinanceiroUtils.getProximoNumeroMovimentoFinanceiro(tituloOriginalVO));

            for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
                // The NSU is captured before the entity is created because gravarTGFTEF needs it
                // together with the NUFIN that creation yields.
                String numNsu = parceladoVO.containsProperty("NUMNSU_TEF")
                        ? parceladoVO.asString("NUMNSU_TEF")
                        : null;

                // DTVENCINIC keeps the first due date. If this installment is later renegotiated
                // and that is undone, desfazer restores DTVENC from it.
                parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
                parceladoVO.setProperty("CODPARC", parceladoVO.asBigDecimal("CODPARC"));
                parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
                parceladoVO.setProperty("RECDESP", recDespParc);
                parceladoVO.setProperty("CODUSU", codigoUsuario);
                // The installment starts unlinked from any note, bank movement and cheque. The
                // barcode fields are also cleared so that no boleto line from the input carries
                // over.
                parceladoVO.setProperty("NUNOTA", null);
                parceladoVO.setProperty("NUBCO", null);
                parceladoVO.setProperty("NUCHQ", null);

                // montaDadosRenegociacao enables this only with exactly one original and one
                // installment, so the single title's NOSSONUM moves to the single installment.
                if (dadosRenegociacao.isManterNossoNumero()) {
                    parceladoVO.setProperty("NOSSONUM", tituloOriginalVO.asString("NOSSONUM"));
                }

                parceladoVO.setProperty("LINHADIGITAVEL", null);
                parceladoVO.setProperty("CODIGOBARRA", null);
                // Records position and count, e.g. DESDOBRAMENTO 2 of three installments gives
                // 2/3.
                parceladoVO.setProperty("PARCRENEG", parceladoVO.asString("DESDOBRAMENTO") + "/" + dadosRenegociacao.getTitParcelados().size());

                if (renegPelaTela) {
                    parceladoVO.setProperty("NUCCR", null);
                    parceladoVO.setProperty("NUFTC", null);
                    parceladoVO.setProperty("VLRFATCARTAO", null);
                }

                // Adds the account fee to the configured field when the installment is below the
                // account minimum. See calcularTaxaBoleto.
                if (indiceCampoTaxaBoleto > 0) {
                    calcularTaxaBoleto(parceladoVO, CAMPOS_FIN_BOLETO[indiceCampoTaxaBoleto]);
                }

                PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);

                // Apportionment is copied from the originals only when requested and the sum is
                // nonzero.
                if (dadosRenegociacao.isCopiarRateio() && valorBase != 0.00d) {
                    CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                    ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
                    // atualizar o peristentlocalEntity com o valueObject modificado
                    parceladoEntity.setValueObject((EntityVO) parceladoVO);
                }

                // Runs after creation so that the NUFIN read from the value object belongs to the
                // new title.
                gravarTGFTEF(dwfFacade, parceladoVO.asBigDecimal("NUFIN"), numNsu);
            }

            // Each original is marked as renegotiated and gets a Renegociacao record. desfazer
            // uses that record to restore the original.
            for (PersistentLocalEntity entity : titulosOrigem) {
                DynamicVO tituloVO = (DynamicVO) entity.getValueObject();

                BigDecimal nuFin = tituloVO.asBigDecimal("NUFIN");
                // Earlier renegotiation number of the original, or 0. It is stored as NURENEGORIG
                // so an undo can put it back.
                BigDecimal renegAnterior = tituloVO.asBigDecimalOrZero("NURENEG");
                // The number takes the original's sign. With renegotiation 500, a title of RECDESP
                // -1 gets -500 and one of RECDESP 1 gets 500.
                BigDecimal renegAtual = BigDecimalUtil.valueOf(dadosRenegociacao.getNureneg().intValue() * tituloVO.asBigDecimal("RECDESP").intValue());

                tituloVO.setProperty("NURENEG", renegAtual);
                // RECDESP 0 marks the original as renegotiated. That is how the RECDESP = 0 and
                // RECDESP <> 0 finders in desfazer separate originals from generated titles.
                tituloVO.setProperty("RECDESP", BigDecimal.ZERO);
                // Interest and fine come from the per-title entries; buildRenegociacao passes zero
                // for both.
                tituloVO.setProperty("VLRJURO", dadosRenegociacao.getTitOriginal(nuFin).getVlrJuro());
                tituloVO.setProperty("VLRMULTA", dadosRenegociacao.getTitOriginal(nuFin).getVlrMulta());

                entity.setValueObject((EntityVO) tituloVO);

                // Keyed by the signed NURENEG plus NUFIN, which is the key desfazer looks up from
                // the original's fields.
                DynamicVO renegVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Renegociacao");
                renegVO.setProperty("CODUSU", codigoUsuario);
                renegVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
                renegVO.setProperty("NUFIN", nuFin);
                renegVO.setProperty("NURENEG", renegAtual);
                renegVO.setProperty("NURENEGORIG", renegAnterior);

                dwfFacade.createEntity("Renegociacao", (EntityVO) renegVO);
            }

            // Registers the new renegotiation in cheque traceability when that feature is in use.
            if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
                RastreabilidadeChequeUtil.registrarRenegociacao(dadosRenegociacao.getNureneg());
            }

            OutrosImpostosHelpper.calcularOutrosImpostosRenegociacao(dadosRenegociacao.getNureneg(), dadosRenegociacao.getTitParcelados());
        } else {
            // Generated titles of the existing renegotiation keyed by NUFIN. Any stored generated
            // title missing from this map is deleted below.
            Map parceladosPorNuFin = new HashMap();

            for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
                // Installments that already have a NUFIN are updated in place, and only RECDESP is
                // recomputed from the current sum.
                if (parceladoVO.asBigDecimal("NUFIN") != null) {
                    EntityPrimaryKey key = new EntityPrimaryKey(new Object[]{parceladoVO.asBigDecimal("NUFIN")});

                    parceladoVO.setPrimaryKey(key);

                    PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("Financeiro", key);

                    parceladoVO.setProperty("RECDESP", recDespParc);

                    entity.setValueObject((EntityVO) parceladoVO);

                    parceladosPorNuFin.put(parceladoVO.asBigDecimal("NUFIN"), parceladoVO);
                }
            }

            // Matches both signs of the number and only generated titles, since the originals
            // carry RECDESP 0.
            FinderWrapper findData = new FinderWrapper("Financeiro", (String) null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[]{dadosRenegociacao.getNureneg()});
            Collection entities = dwfFacade.findByDynamicFinder(findData);

            for (PersistentLocalEntity entity : (Collection<PersistentLocalEntity>) entities) {
                // The first and only primary key value of Financeiro is NUFIN.
                BigDecimal nuFin = (BigDecimal) ((EntityPrimaryKey) entity.getPrimaryKey()).getValues()[0];

                if (!parceladosPorNuFin.containsKey(nuFin)) {
                    entity.remove();
                }
            }

            // Installments without NUFIN are new rows. Unlike the first branch, they take CODPARC
            // from the last original and get a fresh DHMOV, and no TEF data is written for them.
            for (DynamicVO parceladoVO : dadosRenegociacao.getTitParcelados()) {
                if (parceladoVO.asBigDecimal("NUFIN") == null) {
                    parceladoVO.setPrimaryKey(null);
                    parceladoVO.setProperty("DTVENCINIC", parceladoVO.asTimestamp("DTVENC"));
                    parceladoVO.setProperty("CODPARC", tituloOriginalVO.asBigDecimal("CODPARC"));
                    parceladoVO.setProperty("DHMOV", new Timestamp(System.currentTimeMillis()));
                    parceladoVO.setProperty("NURENEG", dadosRenegociacao.getNureneg());
                    parceladoVO.setProperty("RECDESP", recDespParc);
                    parceladoVO.setProperty("CODUSU", codigoUsuario);
                    parceladoVO.setProperty("PARCRENEG", parceladoVO.asString("DESDOBRAMENTO") + "/" + dadosRenegociacao.getTitParcelados().size());

                    if (renegPelaTela) {
                        parceladoVO.setProperty("NUCCR", null);
                        parceladoVO.setProperty("NUFTC", null);
                        parceladoVO.setProperty("VLRFATCARTAO", null);
                    }

                    if (indiceCampoTaxaBoleto > 0) {
                        calcularTaxaBoleto(parceladoVO, CAMPOS_FIN_BOLETO[indiceCampoTaxaBoleto]);
                    }

                    PersistentLocalEntity parceladoEntity = dwfFacade.createEntity("Financeiro", (EntityVO) parceladoVO);

                    if (dadosRenegociacao.isCopiarRateio() && valorBase != 0.00d) {
                        CentralCabecalhoNota ccn = new CentralCabecalhoNota();
                        ccn.criarRateioParaRenegociacao(dadosRenegociacao.getTitOriginais().keySet(), parceladoVO);
                        // atualizar o peristentlocalEntity com o valueObject modificado
                        parceladoEntity.setValueObject((EntityVO) parceladoVO);
                    }
                }
            }
        }

        // Provisions are renegotiated when the fin.utiliza.sankhyacivil parameter is on.
        if (usaMeldariaCivil) {
            CivilHelper.renegProvisao(dadosRenegociacao);
        }

        JapeSession.putProperty("mov.financeiro.renegociacao", false);
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    /**
     * Rejects a mix in which some originals have commissions that originate in the financial
     * module (a TGFCOM row with NUFINORIG set and NUNOTAORIG 0) and others have commissions that
     * originate in a note (a TGFCOM row with NUNOTAORIG set and NUFIN 0).
     */
    private void validaComissao() throws Exception {
        Collection titulosComFin = new ArrayList();
        StringBuffer sqlComFinan = new StringBuffer();

        sqlComFinan.append("$IN{this.NUFIN}IN$ inCollection[0] and ");
        sqlComFinan.append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUFINORIG = this.NUFIN AND COM.NUNOTAORIG = 0)");

        // Empty chunks are skipped, so no finder runs with an empty IN list.
        for (Collection params : titulosOriginaisSplitted) {
            if (params.size() == 0) {
                continue;
            }

            FinderWrapper finderComFin = new FinderWrapper("Financeiro", null, sqlComFinan.toString(), new Object[]{params});

            finderComFin.setMaxResults(-1);
            // RECDESP descending then DTVENC, so the title named in the error is the first one in
            // that order.
            finderComFin.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");

            titulosComFin.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderComFin));
        }

        // The second query runs only when at least one title of the first kind exists.
        if (!titulosComFin.isEmpty()) {
            StringBuffer sqlComNota = new StringBuffer();

            sqlComNota.append("$IN{this.NUFIN}IN$ inCollection[0] and this.NUNOTA != 0 and ");
            sqlComNota.append("EXISTS(SELECT 1 FROM TGFCOM COM WHERE COM.NUNOTAORIG = this.NUNOTA AND COM.NUFIN = 0)");

            Collection titulosComNota = new ArrayList();

            for (Collection params : titulosOriginaisSplitted) {
                if (params.size() == 0) {
                    continue;
                }

                FinderWrapper finderComNota = new FinderWrapper("Financeiro", null, sqlComNota.toString(), new Object[]{params});

                finderComNota.setMaxResults(-1);
                finderComNota.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");

                titulosComNota.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderComNota));
            }

            if (!titulosComNota.isEmpty()) {
                // Only the first title of each kind is named, even when several conflict.
                DynamicVO finVOFin = (DynamicVO) titulosComFin.iterator().next();
                DynamicVO finVONota = (DynamicVO) titulosComNota.iterator().next();

                StringBuffer erro = new StringBuffer("O título ");

                erro.append(finVOFin.asInt("NUFIN")).append(" tem sua comissão com origem no financeiro,\n");
                erro.append("e não pode ser renegociado junto com o título ");
                erro.append(finVONota.asInt("NUFIN")).append(" porque este possui comissão a ser paga com origem nas notas fiscais.");

                throw SKError.registry(TSLevel.ERROR, "CORE_E04861",
                        new Exception(erro.toString()));
            }
        }
    }

    /**
     * Checks that the originals can be renegotiated together. All must share a contact when
     * isRenegContatoDif is set, and all note rules apply when renegNota is on.
     */
    private void validaEmissaoContrato(int codigoUsuario) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
        boolean comNota = false;
        boolean semNota = false;
        Collection titulosOriginais = new ArrayList();

        for (Collection params : titulosOriginaisSplitted) {
            if (params.size() == 0) {
                continue;
            }

            FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{params});

            find.setMaxResults(-1);
            find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");

            // The originals are reloaded from the database in chunks rather than taken from the
            // entities passed to renegociar.
            titulosOriginais.addAll(dwfFacade.findByDynamicFinderAsVO(find));
        }

        if (dadosRenegociacao.isRenegContatoDif()) {
            BigDecimal codContato = null;

            for (Iterator itT = titulosOriginais.iterator(); itT.hasNext(); ) {
                DynamicVO vo = (DynamicVO) itT.next();

                // Contacts are compared pairwise in order. With 7, 7, 9 the third throws. A
                // leading null is skipped, while a null after 7 fails the equals test and throws.
                if ((codContato != null) && (!codContato.equals(vo.asBigDecimal("CODCONTATO")))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E04862",
                            new Exception("Não é possível a renegociação dos títulos selecionados.\n" +
                                    "Existem títulos com contatos diferentes!"));
                }

                codContato = vo.asBigDecimal("CODCONTATO");
            }
        }

        // Note rules apply only when the per-user parameter is on and the profile is MeldariaW.
        boolean renegNota = ((Boolean) MGECoreParameter.getParameter("mge.fin", "reneg.dupl.ped.not.pend", codigoUsuario))
                && ApplicationProfileManager.getInstance().isMeldariaW();

        // One statement is built and run again per title with a new NUNOTA bound.
        if (renegNota) {
            String pendente = null;
            NativeSql nativeSql = new NativeSql(jdbc);

            nativeSql.appendSql(" SELECT PENDENTE, TIPMOV");
            nativeSql.appendSql(" FROM TGFCAB");
            nativeSql.appendSql(" WHERE NUNOTA = :NUNOTA");

            for (Iterator iterator = titulosOriginais.iterator();
                 iterator.hasNext(); ) {
                DynamicVO vo = (DynamicVO) iterator.next();

                // Under this rule any title with RECDESP -1 stops the renegotiation.
                if (vo.asInt("RECDESP") == -1) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E04863",
                            new Exception("Não é possível a renegociação de despesas com o parâmetro RENEGNOTA ligado!"));
                }

                int nunota = vo.asInt("NUNOTA");

                // NUNOTA 0 counts as a direct entry and anything else as a note title. A NUNOTA
                // without a TGFCAB row still counts as a note.
                if (nunota != 0) {
                    nativeSql.setNamedParameter("NUNOTA", nunota);

                    ResultSet rset = nativeSql.executeQuery();

                    if (rset.next()) {
                        String novoPendente = rset.getString(1);

                        // Every note found must have the same PENDENTE as the first. For example,
                        // S followed by N throws.
                        if ((pendente != null) && (!pendente.equals(novoPendente))) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E04864",
                                    new Exception("Não é possível a renegociação dos títulos selecionados.\n" +
                                            "Existe título de nota emitida junto com título de nota a emitir!"));
                        }

                        pendente = novoPendente;
                    }

                    comNota = true;
                } else {
                    semNota = true;
                }
            }
        }

        // Note titles and direct entries may not be mixed, even when each group is consistent.
        if ((renegNota) && (comNota) && (semNota)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04865",
                    new Exception("Não é possível a renegociação dos títulos selecionados. Existe título de nota e de lançamento direto!"));
        }
    }

    /**
     * Compares the value-weighted average due day of the originals with that of the installments.
     * If the installments move it past the days forgiven, they must total at least the originals
     * compounded monthly at the minimum rate.
     */
    private void validaJuros(int codigoUsuario) throws Exception {
        Collection titulosOriginais = new ArrayList();

        for (Collection params : titulosOriginaisSplitted) {
            if (params.size() == 0) {
                continue;
            }
            FinderWrapper find = new FinderWrapper("Financeiro", null, "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{params});

            find.setMaxResults(-1);
            find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");

            titulosOriginais.addAll(EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(find));
        }

        double diasXValorOrig = 0.0;
        double totalOrig = 0.0;
        double vctMedioOrig = 0.0;

        for (Iterator itT = titulosOriginais.iterator();
             itT.hasNext(); ) {
            DynamicVO vo = (DynamicVO) itT.next();

            // The due date's minute count divided by 60 and 24 gives a whole day count. Only
            // differences between these counts matter.
            long dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC").getTime())) / 60L / 24L;

            diasXValorOrig += dias * vo.asDouble("VLRDESDOB");

            totalOrig += vo.asDouble("VLRDESDOB");
        }

        // Example: 100 due on day 10 and 300 due on day 20 give (1000 + 6000) / 400 = 17.5.
        vctMedioOrig = diasXValorOrig / totalOrig;

        double diasXValorReneg = 0.0;
        double totalReneg = 0.0;
        double vctMedioReneg = 0.0;

        for (Iterator itT = dadosRenegociacao.getTitParcelados().iterator();
             itT.hasNext(); ) {
            DynamicVO vo = (DynamicVO) itT.next();

            long dias = TimeUtils.timestamp2Minutes(TimeUtils.clearTime(vo.asTimestamp("DTVENC").getTime())) / 60L / 24L;

            diasXValorReneg += dias * vo.asDouble("VLRDESDOB");

            totalReneg += vo.asDouble("VLRDESDOB");
        }

        // With no installment value the average stays 0 instead of dividing by zero.
        if (totalReneg > 0.0) {
            vctMedioReneg = diasXValorReneg / totalReneg;
        }

        // Example: an installment average of 77.5 against 17.5 gives a difference of 60 days.
        int vctMedioDif = BigDecimalUtil.valueOf(vctMedioReneg - vctMedioOrig).intValue();

        // The per-user RENDIASVALJUR column in TSIUSU takes priority. The reneg.dias.perdoar
        // parameter is used only when that column is null.
        BigDecimal diasPerdoar = (BigDecimal) NativeSql.getColumnValue("RENDIASVALJUR", "TSIUSU",
                "CODUSU=?", new Object[]{codigoUsuario}, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());

        if (diasPerdoar == null) {
            diasPerdoar = (BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.dias.perdoar", codigoUsuario);
        }

        // Example: 60 days is 2 months, and at 2% per month 400 × 1.02² = 416.16. Installments
        // totalling 410 would throw.
        if (vctMedioDif > diasPerdoar.intValue()) {
            double meses = vctMedioDif / 30.0D;

            double taxJuroMin = ((BigDecimal) MGECoreParameter.getParameter("mge.fin", "reneg.tx.juro.min", codigoUsuario)).doubleValue();

            double totComJuro = BigDecimalUtil.getRounded(BigDecimal.valueOf(Math.pow(1.0D + taxJuroMin / 100.0D, meses) * totalOrig), 2).doubleValue();

            if (totalReneg < totComJuro) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04866",
                        new Exception("A taxa de Juros está inferior ao permitido.\n" +
                                "Isto não é válido porque ultrapassou os dias toleráveis para perdoar juros na renegociação!"));
            }
        }
    }

    /**
     * Runs only with the com.usa.liberacao.limite parameter on and the renegotiation asking for
     * it. Each original whose company limit is exceeded adds a pending release instead of
     * throwing.
     */
    private void validaLiberacaoParcelas(Collection<PersistentLocalEntity> titulos, EntityFacade dwfEntityFacade) throws Exception {
        if (((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite"))
                && dadosRenegociacao.isValidarLiberacaoParcelas()) {

            Iterator<PersistentLocalEntity> iterator = titulos.iterator();
            while (iterator.hasNext()) {
                DynamicVO financeiroVO = (DynamicVO) iterator.next().getValueObject();
                try {
                    // The limit is looked up per user and per company of the original title.
                    DynamicVO qtdParcUsuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("QuantidadeParceiroUsuario", new Object[]{codigoUsuario, financeiroVO.asBigDecimal("CODEMP")});

                    // A record without QTDPARC gives a limit of 0, so any installment count above
                    // 0 asks for a release.
                    BigDecimal quantidadeLimite = qtdParcUsuVO.asBigDecimalOrZero("QTDPARC");

                    BigDecimal quantidadeParcelas = BigDecimal.valueOf(dadosRenegociacao.getTitParcelados().size());

                    if (quantidadeParcelas.intValue() > quantidadeLimite.intValue()) {
                        // Event 39 on TGFFIN for this NUFIN, carrying the limit as the reference
                        // value and the installment count as the requested value.
                        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(financeiroVO.asBigDecimal("NUFIN"),
                                "TGFFIN", /*Quantidade de parcelas*/ 39, BigDecimal.ZERO, "",
                                quantidadeLimite, quantidadeParcelas, quantidadeParcelas, BigDecimal.ZERO, codigoUsuario);

                        liberacao.setCodTipOper(financeiroVO.asBigDecimal("CODTIPOPER"));
                        liberacao.setCodCenCus(financeiroVO.asBigDecimal("CODCENCUS"));

                        LiberacaoAlcadaHelper.processarLiberacao(liberacao);

                        // Only releases that LiberacaoAlcadaHelper leaves pending are kept;
                        // settled ones do not block the renegotiation.
                        if (liberacao.isPendente()) {
                            if (liberacoesSolicitadas == null) {
                                liberacoesSolicitadas = new ArrayList<>();
                            }
                            liberacoesSolicitadas.add(liberacao);
                        }
                    }
                } catch (javax.ejb.FinderException ignore) {

                }
            }
        }
    }

    /**
     * Groups the given titles and renegotiates each group of two or more into one generated title.
     * It returns those titles in the group key order of the TreeMap.
     */
    public Collection<DynamicVO> agruparTitulos(BigDecimal nroPedido, Collection<BigDecimal> financeiros, TipoAgrupamentoRenegociacao tipoAgrupamento) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The user comes from the session property that setupContext fills.
        setCodigoUsuario((BigDecimal) JapeSessionContext.getProperty("usuario_logado"));

        FinderWrapper titulosFinder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]");
        titulosFinder.setFinderArguments(new Object[]{financeiros});

        Collection<DynamicVO> financeirosParaAgrupar = dwfFacade.findByDynamicFinderAsVO(titulosFinder);

        Map<String, List<DynamicVO>> financeirosAgrupados = null;

        // Title type plus due date, or partner plus due date for any other type.
        if (tipoAgrupamento == TipoAgrupamentoRenegociacao.TIPO_TITULO_VENCIMENTO) {
            financeirosAgrupados = buildAgrupamentoParaRenegociacao(financeirosParaAgrupar, Arrays.asList("CODTIPTIT", "DTVENC"));
        } else {
            financeirosAgrupados = buildAgrupamentoParaRenegociacao(financeirosParaAgrupar, Arrays.asList("CODPARC", "DTVENC"));
        }

        Collection<DynamicVO> renegociacoes = new ArrayList<>();

        Collection<List<DynamicVO>> listaTodosFinanceirosAgrupados = financeirosAgrupados.values();
        for (List<DynamicVO> listaGrupoFin : listaTodosFinanceirosAgrupados) {
            Collection<PersistentLocalEntity> grupoFinOrigem = new ArrayList<>();

            if (listaGrupoFin.size() < 2) {
                // Um grupo com um único título não gera renegociação.
                continue;
            }

            for (DynamicVO financeiroVO : listaGrupoFin) {
                // Each title is reloaded as an entity because renegociar writes through entities.
                PersistentLocalEntity financeiroEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", financeiroVO.asBigDecimal("NUFIN"));
                grupoFinOrigem.add(financeiroEntity);
            }

            // Must come before renegociar: it builds the generated title and replaces
            // dadosRenegociacao for this group.
            DynamicVO renegociacaoVO = buildRenegociacao(grupoFinOrigem, nroPedido, dwfFacade);

            renegociar(grupoFinOrigem);

            // The boleto check reads the originals' value objects after renegociar has run.
            if (verificaImpressao && temImpressaoBoleto(dwfFacade, renegociacaoVO, grupoFinOrigem)) {
                renegociacaoVO.setAceptTransientProperties(true);
                renegociacaoVO.setProperty("TRANS_TEMIMPBOLETO", "S");
            }

            renegociacoes.add(renegociacaoVO);
        }

        return renegociacoes;
    }

    /**
     * Groups by partner and due date and describes each generated title in a renegociacoes element
     * with a totalDesdob attribute. Returns null when no group had two titles.
     */
    public Element agruparTitulosPorVencimento(BigDecimal nroPedido, Collection<BigDecimal> financeiros) throws Exception {
        Collection<DynamicVO> renegociacoes = agruparTitulos(nroPedido, financeiros, TipoAgrupamentoRenegociacao.PARCEIRO_VENCIMENTO);

        if (!renegociacoes.isEmpty()) {
            Element renegociacoesElem = new Element("renegociacoes");

            BigDecimal totalizaReneg = BigDecimal.ZERO;

            for (DynamicVO renegociacaoVO : renegociacoes) {
                Element renegociacaoElem = buildRenegociacaoElem(renegociacaoVO);

                if (renegociacaoVO.containsProperty("TRANS_TEMIMPBOLETO")) {
                    XMLUtils.setAttibuteValue(renegociacaoElem, "temImpressaoBoleto", renegociacaoVO.getProperty("TRANS_TEMIMPBOLETO"));
                }

                renegociacoesElem.addContent(renegociacaoElem);

                // Adds VLRDESDOB of each generated title; formatCurrency renders the sum with 2
                // decimals.
                totalizaReneg = totalizaReneg.add(renegociacaoVO.asBigDecimal("VLRDESDOB"));
            }

            renegociacoesElem.setAttribute("totalDesdob", BigDecimalUtil.formatCurrency(totalizaReneg, 2));

            return renegociacoesElem;
        } else {
            return null;
        }
    }

    /**
     * True only when the generated title's bank account issues boletos with a nonzero model and
     * every original is a confirmed note title. Such a title needs no DESDOBDUPL and a nonzero
     * NUMNOTA, and neither its operation type nor its negotiation type may have EMITEBOLETA P.
     */
    private boolean temImpressaoBoleto(EntityFacade dwfFacade, DynamicVO finRenegociadoVO, Collection<PersistentLocalEntity> grupoFinOrigem) throws Exception {
        DynamicVO contaVO = null;
        DynamicVO finVO = null;
        boolean temImpressao = true;

        // A zero or missing account skips the lookup, and an account that is not found is treated
        // like no account.
        if (finRenegociadoVO.asBigDecimalOrZero("CODCTABCOINT").compareTo(BigDecimal.ZERO) != 0) {
            try {
                contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{finRenegociadoVO.asBigDecimalOrZero("CODCTABCOINT")});
            } catch (FinderException ignored) {
            }
        }

        if (contaVO == null) {
            temImpressao = false;
        } else if (!"S".equals(contaVO.asString("EMITEBOLETA"))) {
            temImpressao = false;
        } else if (contaVO.asBigDecimalOrZero("MODBOLETA").compareTo(BigDecimal.ZERO) == 0) {
            temImpressao = false;
        }

        if (temImpressao) {
            for (PersistentLocalEntity finEntity : grupoFinOrigem) {
                finVO = (DynamicVO) finEntity.getValueObject();

                // The loop stops at the first original that fails, because later titles cannot
                // turn the result back to true.
                if (finVO.asString("DESDOBDUPL") != null) {
                    temImpressao = false;
                } else if (finVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) == 0) {
                    temImpressao = false;
                } else {
                    // The note header and its operation and negotiation types are reached through
                    // the title's relations.
                    DynamicVO cabVO = finVO.asDymamicVO("CabecalhoNota");
                    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                    DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

                    // Only notes with STATUSNOTA L keep the result true.
                    if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                        temImpressao = false;
                    } else if ("P".equals(topVO.asString("EMITEBOLETA"))) {
                        temImpressao = false;
                    } else if ("P".equals(tpvVO.asString("EMITEBOLETA"))) {
                        temImpressao = false;
                    }
                }

                if (!temImpressao) {
                    break;
                }
            }
        }

        return temImpressao;
    }

    /**
     * Builds a key per title from the given fields joined by a colon and collects titles with
     * equal keys. For example, partner 15 with a due date gives "15:" followed by the date in
     * dd/MM/yyyy.
     */
    private Map<String, List<DynamicVO>> buildAgrupamentoParaRenegociacao(Collection<DynamicVO> financeirosParaAgrupar, Collection<String> camposAgrupamento) {
        Map<String, List<DynamicVO>> financeirosAgrupados = new TreeMap<>();

        // Timestamps are reduced to day, month and year, so titles due on the same day at
        // different times share a group.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        for (DynamicVO financeiroVO : financeirosParaAgrupar) {
            StringBuffer quebra = new StringBuffer();

            Iterator<String> it = camposAgrupamento.iterator();
            while (it.hasNext()) {
                String campo = it.next();
                if (financeiroVO.getProperty(campo) instanceof Timestamp) {
                    quebra.append(sdf.format(financeiroVO.asTimestamp(campo)));
                } else {
                    // Non-timestamp values are appended as text, and a null field becomes the text
                    // null.
                    quebra.append(financeiroVO.getProperty(campo));
                }

                if (it.hasNext()) {
                    quebra.append(":");
                }
            }

            // TreeMap orders keys as strings, so "15:…" comes before "9:…".
            List<DynamicVO> titulosDaQuebra = financeirosAgrupados.get(quebra.toString());
            if (titulosDaQuebra == null) {
                titulosDaQuebra = new ArrayList<>();
                financeirosAgrupados.put(quebra.toString(), titulosDaQuebra);
            }

            titulosDaQuebra.add(financeiroVO);
        }
        return financeirosAgrupados;
    }

    private Element buildRenegociacaoElem(DynamicVO renegociacaoVO) {
        Element renegociacaoElem = new Element("renegociacao");

        XMLUtils.setAttibuteValue(renegociacaoElem, "codparc", renegociacaoVO.asBigDecimal("CODPARC"));
        XMLUtils.setAttibuteValue(renegociacaoElem, "nufin", renegociacaoVO.asBigDecimal("NUFIN"));
        XMLUtils.setAttibuteValue(renegociacaoElem, "nureneg", renegociacaoVO.asBigDecimal("NURENEG"));
        XMLUtils.setAttibuteValue(renegociacaoElem, "dtvenc", TimeUtils.formataDDMMYYYY(renegociacaoVO.asTimestamp("DTVENC")));
        XMLUtils.setAttibuteValue(renegociacaoElem, "vlrdesdob", BigDecimalUtil.formatCurrency(renegociacaoVO.asBigDecimal("VLRDESDOB"), 2));

        return renegociacaoElem;
    }

    /**
     * Builds the single generated title of a group and the DadosRenegociacao for it, and stores
     * that data in the field. The caller then passes the same originals to renegociar.
     */
    private DynamicVO buildRenegociacao(Collection<PersistentLocalEntity> titulosOrigem, BigDecimal nroPedido, EntityFacade dwfFacade) throws Exception {
        DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
        // Zero makes renegociar take the new-renegotiation branch. Both the contact check and the
        // NOSSONUM copy are turned off.
        dadosRenegociacao.setNureneg(BigDecimal.ZERO);
        dadosRenegociacao.setDescontoMultasJuros(2);
        dadosRenegociacao.setManterNossoNumero(false);
        dadosRenegociacao.setRenegContatoDif(false);
        dadosRenegociacao.setAtualizaMetas(false);
        dadosRenegociacao.setCopiarRateio(true);

        // The first title of the group is the template, so fields not summed below come from it.
        DynamicVO tituloOrigemVO = (DynamicVO) titulosOrigem.iterator().next().getValueObject();

        DynamicVO tituloGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

        ValueObjectManager.getSingleton().copyValueObject(tituloOrigemVO, tituloGeradoVO);

        // Clearing NUFIN, the key and NUNOTA makes renegociar create a new row not tied to the
        // template's note.
        tituloGeradoVO.setProperty("NUFIN", null);
        tituloGeradoVO.setPrimaryKey(null);
        tituloGeradoVO.setProperty("NUNOTA", null);
        tituloGeradoVO.setProperty("DHMOV", TimeUtils.getNow());
        tituloGeradoVO.setProperty("NUPED", nroPedido);

        // A missing DESDOBRAMENTO becomes 1, so PARCRENEG turns out as 1/1.
        if (tituloGeradoVO.getProperty("DESDOBRAMENTO") == null) {
            tituloGeradoVO.setProperty("DESDOBRAMENTO", "1");
        }

        // Soma os valores de todos os títulos do grupo
        DadosRenegociacao.ValorRenegociacao valor = new DadosRenegociacao.ValorRenegociacao();

        // The group's own order number wins when all nonzero NUPED values agree and none follows a
        // different one. For example, 7,7 gives 7 and 0,7 gives 7, while 7,8 or 7,0 give -1 and
        // keep nroPedido.
        int nroPedOrigem = 0;

        for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();

            valor.addValoresFromVO(financeiroVO);

            if (nroPedOrigem == 0) {
                nroPedOrigem = financeiroVO.asInt("NUPED");
            } else if (nroPedOrigem != financeiroVO.asInt("NUPED")) {
                nroPedOrigem = -1;
            }
        }

        if (nroPedOrigem > 0) {
            tituloGeradoVO.setProperty("NUPED", BigDecimal.valueOf(nroPedOrigem));
        }

        // Writes the summed values into the generated title.
        valor.setValoresToVO(tituloGeradoVO);

        dadosRenegociacao.addTitParcelado(tituloGeradoVO);

        for (PersistentLocalEntity financeiroEntity : titulosOrigem) {
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
            BigDecimal nufin = financeiroVO.asBigDecimal("NUFIN");

            // Interest and fine are zero, so renegociar stores zero VLRJURO and VLRMULTA on every
            // original.
            dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nufin, BigDecimal.ZERO, BigDecimal.ZERO));
        }

        setDadosRenegociacao(dadosRenegociacao);

        return tituloGeradoVO;
    }

    /**
     * Removes the generated titles and restores each original from its Renegociacao record.
     * codigoUsuario is written into CODUSU of each restored title.
     */
    public void desfazer(BigDecimal nureneg, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        final I18nManager i18n = I18nManager.getInstance();

        validaTituloParaDesfazer(jdbc, nureneg);

        // Reads the module parameter directly, not the per-user value that validaEmissaoContrato
        // uses.
        boolean renegnota = ((Boolean) MGEFinParameter.getParameter("reneg.dupl.ped.not.pend"))
                && ApplicationProfileManager.getInstance().isMeldariaW();

        // Matches both signs of the number and only generated titles.
        FinderWrapper findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[]{nureneg});
        findData.setMaxResults(-1);
        Collection titulosGerados = dwfEntityFacade.findByDynamicFinder(findData);

        Collection<DynamicVO> copyTitGerados = new ArrayList<>();

        for (PersistentLocalEntity tituloGeradoEntity : (Collection<PersistentLocalEntity>) titulosGerados) {
            DynamicVO tituloGeradoVO = (DynamicVO) tituloGeradoEntity.getValueObject();

            // Clones are kept because the entities are removed before the cheque trail receives
            // them.
            copyTitGerados.add(tituloGeradoVO.buildClone());

            if (renegnota) {
                // Only receivable generated titles linked to a note are affected, and only when
                // the renegotiation-of-notes rule is on.
                if ((BigDecimalUtil.getValueOrZero(tituloGeradoVO.asBigDecimal("NUNOTA")).intValue() != 0)
                        && (tituloGeradoVO.asBigDecimal("RECDESP").intValue() == 1)) {

                    findData = new FinderWrapper("ItemNota", "NUNOTA = ? AND PENDENTE = ?", new Object[]{
                            tituloGeradoVO.asBigDecimal("NUNOTA"), "N"});

                    // The first item still not pending is set back to pending before the note
                    // header is removed.
                    PersistentLocalEntity itemNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findByDynamicFinder(findData).iterator().next();
                    DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

                    itemNotaVO.setProperty("PENDENTE", "S");

                    itemNotaEntity.setValueObject((EntityVO) itemNotaVO);

                    dwfEntityFacade.removeEntity("CabecalhoNota", new Object[]{tituloGeradoVO.asBigDecimal("NUNOTA")});

                    // Invoiced notes created from this note raise an error after the header
                    // removal; other calls in this method also raise.
                    findData = new FinderWrapper("CompraVendavariosPedido", "NUNOTAORIG <> NUNOTA AND NUNOTAORIG = ?", new Object[]{
                            tituloGeradoVO.asBigDecimal("NUNOTA")});

                    findData.setMaxResults(-1);

                    Collection notasFaturadas = dwfEntityFacade.findByDynamicFinder(findData);

                    if (!notasFaturadas.isEmpty()) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E04867",
                                new Exception(i18n.getDescricao(jdbc, "exceptionTemnotaFaturada", "Não pode ser desfeito. Tem nota faturada!")));
                    }
                }
            }

            tituloGeradoEntity.remove();
        }

        // Originals carry RECDESP 0 and either sign of the number.
        findData = new FinderWrapper("Financeiro", null, "ABS(this.NURENEG) = ? AND this.RECDESP = 0", new Object[]{nureneg});
        findData.setMaxResults(-1);
        Collection titulosRenegociados = dwfEntityFacade.findByDynamicFinder(findData);
        Collection<DynamicVO> copyTitRenegociados = new ArrayList<>();

        for (PersistentLocalEntity tituloRenegociadoEntity : (Collection<PersistentLocalEntity>) titulosRenegociados) {
            DynamicVO tituloRenegociadoVO = (DynamicVO) tituloRenegociadoEntity.getValueObject();

            copyTitRenegociados.add(tituloRenegociadoVO.buildClone());

            // Same key that renegociar used: the signed NURENEG plus NUFIN.
            PersistentLocalEntity renegociacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Renegociacao", new Object[]{
                    tituloRenegociadoVO.asBigDecimal("NURENEG"),
                    tituloRenegociadoVO.asBigDecimal("NUFIN")});

            DynamicVO renegociacaoVO = (DynamicVO) renegociacaoEntity.getValueObject();

            BigDecimal nurenegOrig = renegociacaoVO.asBigDecimal("NURENEGORIG");

            // A previous number of 0 or null clears NURENEG. Any other value makes the title part
            // of its earlier renegotiation again.
            if (BigDecimalUtil.getValueOrZero(nurenegOrig).intValue() == 0) {
                tituloRenegociadoVO.setProperty("NURENEG", null);
            } else {
                tituloRenegociadoVO.setProperty("NURENEG", nurenegOrig);
            }

            // The sign of the stored number gives back the original RECDESP: -500 gives -1, and
            // 500 gives 1.
            tituloRenegociadoVO.setProperty("RECDESP", renegociacaoVO.asBigDecimal("NURENEG").intValue() < 0 ? BigDecimalUtil.valueOf(-1L) : BigDecimalUtil.valueOf(1L));
            tituloRenegociadoVO.setProperty("CODUSU", codigoUsuario);
            tituloRenegociadoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));

            // The first due date is restored only for titles with a duplicate number and a stored
            // DTVENCINIC.
            if ((tituloRenegociadoVO.asBigDecimalOrZero("NUMDUPL").compareTo(BigDecimal.ZERO) != 0)
                    && tituloRenegociadoVO.asTimestamp("DTVENCINIC") != null) {
                tituloRenegociadoVO.setProperty("DTVENC", tituloRenegociadoVO.asTimestamp("DTVENCINIC"));
            }

            boolean contaMonitorada = ((BigDecimal) NativeSql.getColumnValue("COUNT(1)", "TGFCRAF", "CODCTABCOINT=?",
                    new Object[]{tituloRenegociadoVO.asBigDecimal("CODCTABCOINT")}, jdbc)).intValue() > 0;

            // S when the account has any TGFCRAF row. Otherwise a null MONIOCOREM stays null and
            // any other value becomes N.
            tituloRenegociadoVO.setProperty("MONIOCOREM", contaMonitorada ? "S" : tituloRenegociadoVO.getProperty("MONIOCOREM") == null ? null : "N");

            tituloRenegociadoEntity.setValueObject((EntityVO) tituloRenegociadoVO);

            renegociacaoEntity.remove();

            // For monitored titles, pending B occurrences without a remittance are deleted.
            // Returned E occurrences with a remittance go back to status A.
            if ("S".equals(tituloRenegociadoVO.asString("MONIOCOREM"))) {
                Collection ocorrenciaDeEntrada = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro",
                        "this.NUFIN = ? AND this.TIPO = 'E' AND STATUS='R' AND this.NUREMESSA IS NOT NULL", new Object[]{tituloRenegociadoVO.asBigDecimal("NUFIN")}));

                dwfEntityFacade.removeByCriteria(new FinderWrapper("RegistroAlteracaoFinanceiro",
                        "this.NUFIN = ? AND this.TIPO = 'B' AND STATUS='A' AND this.NUREMESSA IS NULL", new Object[]{tituloRenegociadoVO.asBigDecimal("NUFIN")}));

                for (PersistentLocalEntity persistOcorrenciaEntradaRAF : (Collection<PersistentLocalEntity>) ocorrenciaDeEntrada) {
                    DynamicVO registroEntradaVO = (DynamicVO) persistOcorrenciaEntradaRAF.getValueObject();

                    registroEntradaVO.setProperty("STATUS", "A");
                    persistOcorrenciaEntradaRAF.setValueObject((EntityVO) registroEntradaVO);
                }
            }
        }

        // Clones of both sides go to the cheque trail when traceability is on.
        if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
            RastreabilidadeChequeUtil.registrarEstornoRenegociacao(nureneg, copyTitRenegociados, copyTitGerados);
        }
    }

    /**
     * Throws if any generated title was written off, or if the renegotiation is the earlier number
     * of a later one. It also throws if a commission has already been paid on an original or any
     * title is in TGFNDA.
     */
    private void validaTituloParaDesfazer(JdbcWrapper jdbcWrapper, BigDecimal nureneg) throws Exception {
        ResultSet rset = null;
        NativeSql nativeSql = null;

        StringBuffer titulos = new StringBuffer();

        final I18nManager i18n = I18nManager.getInstance();
        try {
            nativeSql = new NativeSql(jdbcWrapper);

            nativeSql.appendSql("SELECT NUFIN FROM TGFFIN WHERE ABS(NURENEG) = :NURENEG AND RECDESP <> 0 AND DHBAIXA IS NOT NULL");

            nativeSql.setNamedParameter("NURENEG", nureneg);

            rset = nativeSql.executeQuery();

            // Collects every written-off NUFIN, so the message lists them all, e.g. 101, 102.
            while (rset.next()) {
                if (titulos.length() > 0) {
                    titulos.append(", ");
                }

                titulos.append(rset.getBigDecimal("NUFIN"));
            }

            if (titulos.length() > 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04868",
                        new Exception(i18n.getDescricao(jdbcWrapper, "exceptionExisteBaixaRenegoc",
                                "Existe baixa para esta renegociação. Estorne-a primeiro! \n \n Títulos baixados : " + titulos)));
            }

            // The statement is reset and its parameters cleared before each new query.
            nativeSql.resetSqlBuf();
            nativeSql.cleanParameters();

            // Searches TGFREN for records whose earlier number is this renegotiation, in either
            // sign.
            nativeSql.appendSql("SELECT 1 FROM TGFREN WHERE (ABS(NURENEGORIG) = :NURENEG)");

            nativeSql.setNamedParameter("NURENEG", nureneg);

            rset = nativeSql.executeQuery();

            if (rset.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04869",
                        new Exception(i18n.getDescricao(jdbcWrapper, "exceptionAlgumTitFoiRenegocdo", "Algum título desta renegociação já foi renegociado novamente!")));
            }

            nativeSql.resetSqlBuf();
            nativeSql.cleanParameters();

            // A commission with a nonzero NUFIN means it was already paid.
            nativeSql.appendSql("SELECT 1 FROM TGFCOM COM, TGFFIN FIN WHERE COM.NUFINORIG = FIN.NUFIN AND ABS(FIN.NURENEG) = :NURENEG AND COM.NUFIN <> 0");

            nativeSql.setNamedParameter("NURENEG", nureneg);

            rset = nativeSql.executeQuery();

            if (rset.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04870",
                        new Exception(i18n.getDescricao(jdbcWrapper, "exceptionImpossivelDesfazer", "Impossível desfazer! Existe comissão paga para esta renegociação.")));
            }

            nativeSql.resetSqlBuf();
            nativeSql.cleanParameters();

            nativeSql.appendSql("SELECT 1 FROM TGFNDA NDA, TGFFIN FIN WHERE NDA.NUFIN = FIN.NUFIN AND ABS(FIN.NURENEG) = :NURENEG");

            nativeSql.setNamedParameter("NURENEG", nureneg);

            rset = nativeSql.executeQuery();

            if (rset.next()) {
                throw new Exception("Título já associado DAE e GNRE ! Necessário excluir associação!");
            }
        } finally {
            // The result set and statement are released on both the normal and the error path.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(nativeSql);
        }
    }

    /**
     * Builds the renegotiation from a request element. The element must have prefs, titOrigs and
     * parcels children, and each parcels child fills one Financeiro value object.
     */
    public static DadosRenegociacao montaDadosRenegociacao(Element renegElem) throws Exception {
        Element prefsElem = XMLUtils.getRequiredChild(renegElem, "prefs");
        Element titOrigsElem = XMLUtils.getRequiredChild(renegElem, "titOrigs");
        Element parcelsElem = XMLUtils.getRequiredChild(renegElem, "parcels");

        DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();

        // A missing nureneg attribute becomes zero, which means a new renegotiation.
        dadosRenegociacao.setNureneg(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(renegElem, "nureneg")));

        for (Object o : titOrigsElem.getChildren()) {
            Element titOrigElem = (Element) o;

            BigDecimal nuFin = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "NUFIN");
            BigDecimal vlrJuro = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRJURO");
            BigDecimal vlrMulta = XMLUtils.getAttributeAsBigDecimal(titOrigElem, "VLRMULTA");

            dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, vlrJuro, vlrMulta));
        }

        // Keeping NOSSONUM needs the S flag with exactly one original and one installment; with
        // two of either the flag is ignored.
        boolean manterNossoNumero = ("S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "manNossoNro"))
                && (titOrigsElem.getChildren().size() == 1)
                && (parcelsElem.getChildren().size() == 1));

        // calcDesc, renegConDif and atuMetas are required, so a missing attribute makes this call
        // fail.
        dadosRenegociacao.setDescontoMultasJuros(XMLUtils.getRequiredAttributeAsBigDecimal(prefsElem, "calcDesc").intValue());
        dadosRenegociacao.setRenegContatoDif("S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "renegConDif")));
        dadosRenegociacao.setAtualizaMetas("S".equals(XMLUtils.getRequiredAttributeAsString(prefsElem, "atuMetas")));
        dadosRenegociacao.setManterNossoNumero(manterNossoNumero);
        dadosRenegociacao.setCopiarRateio(true);

        EntityDAO finDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");

        for (Object o : parcelsElem.getChildren()) {
            Element recordElem = (Element) o;

            DynamicVO finVO = (DynamicVO) finDAO.getDefaultValueObjectInstance();

            // Copies the record's attributes into a default Financeiro value object through the
            // DAO.
            ValueObjectManager.getSingleton().updateValueObject(finVO, recordElem, finDAO);

            // With one installment this lookup runs once and copies the original's NOSSONUM.
            if (dadosRenegociacao.isManterNossoNumero()) {
                Object[] pkNuFin = {XMLUtils.getAttributeAsBigDecimal((Element) titOrigsElem.getChildren().get(0), "NUFIN")};
                DynamicVO finOrigVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeiro", pkNuFin);

                finVO.setProperty("NOSSONUM", finOrigVO.asString("NOSSONUM"));
            }

            // Every installment built here gets ORIGEM F.
            finVO.setProperty("ORIGEM", "F");

            boolean permiteInformacoesCTe = false;

            // The operation type is read with its code and date. Any failure leaves
            // permiteInformacoesCTe false, so the CT-e cities are cleared.
            try {
                DynamicVO topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
                        new Object[]{finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER")});

                permiteInformacoesCTe = ("E".equals(topVO.asString("ATUALLIVFIS")))
                        && ("I".equals(topVO.asString("TIPMOV")))
                        && ((topVO.asInt("CODMODDOC") == 57) || (topVO.asInt("CODMODDOC") == 67));
            } catch (Exception ignored) {
            }

            // NUCHQ is always cleared. The CT-e start and end cities are cleared unless the
            // operation type allows them.
            List<String> fieldsToClear = new ArrayList<>();
            fieldsToClear.add("NUCHQ");

            if (!permiteInformacoesCTe) {
                fieldsToClear.add("CODCIDINICTE");
                fieldsToClear.add("CODCIDFIMCTE");
            }

            for (String field : fieldsToClear) {
                finVO.setProperty(field, null);
            }

            dadosRenegociacao.addTitParcelado(finVO);
        }

        return dadosRenegociacao;
    }

    /**
     * Returns NUFINs with a bank account whose account issues boletos and whose title type has
     * IMPBOLRENEG S.
     */
    public static Collection<BigDecimal> getFinanceirosParaGerarBoleto(BigDecimal nroReneg) throws Exception {
        Collection<BigDecimal> finsGerarBoleto = new ArrayList<>();

        // Matches NURENEG exactly, so rows stored with the negated number are not returned.
        Collection<DynamicVO> finsList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
                new FinderWrapper("Financeiro", "this.NURENEG = ?", new Object[]{nroReneg}));

        for (DynamicVO finVO : finsList) {
            int codCtabCoint = finVO.asInt("CODCTABCOINT");

            if (codCtabCoint != 0) {
                boolean emiteBoleta = "S".equals(finVO.asString("ContaBancaria.EMITEBOLETA"));
                boolean impBolReneg = "S".equals(finVO.asString("TipoTitulo.IMPBOLRENEG"));

                if (emiteBoleta && impBolReneg) {
                    finsGerarBoleto.add(finVO.asBigDecimal("NUFIN"));
                }
            }
        }

        return finsGerarBoleto;
    }

    /**
     * Fills the session properties read later, among them usuario_logado, which agruparTitulos
     * uses as the user.
     */
    public static void setupContext(ServiceContext ctx) throws Exception {
        AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();

        // The user's record supplies the company stored as emp_usu_logado.
        UsuarioVO usuVO = (UsuarioVO) ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                new Object[]{authInfo.getUserID()})).wrapInterface(UsuarioVO.class);

        JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
        JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
        JapeSessionContext.putProperty("usuarioVO", usuVO);
        JapeSessionContext.putProperty("authInfo", authInfo);
        JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
    }

    /**
     * Writes TEF data only when requested, when receipt data exists, and when both the new NUFIN
     * and the NSU are known. The receipt is looked up by NSU.
     */
    private void gravarTGFTEF(EntityFacade dwfFacade, BigDecimal nuFin, String numNsu) throws Exception {
        if (dadosRenegociacao.isGravarTGFTEF() && (dadosRenegociacao.getDadosRecebimento() != null)
                && (nuFin != null) && (numNsu != null)) {
            RecebimentoComCartaoHelper.DadosRecebimento tef = (RecebimentoComCartaoHelper.DadosRecebimento) dadosRenegociacao.getDadosRecebimento().get(numNsu);

            RecebimentoComCartaoHelper.gravarTGFTEF(dwfFacade, nuFin, tef);
        }
    }

    /**
     * Adds the account's fee to the given field when a receivable installment is below the account
     * minimum, the fee is positive and the partner is not exempt.
     */
    private void calcularTaxaBoleto(DynamicVO financeiroVO, String campoTaxaBoleto) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        BigDecimal valorMinimoBoleto = null;
        BigDecimal taxaEmissaoBoleto = null;

        // Without an account both values are zero, so the positive-fee test below fails and
        // nothing is added.
        if (financeiroVO.asBigDecimal("CODCTABCOINT") != null) {
            DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
                    new Object[]{financeiroVO.asBigDecimal("CODCTABCOINT")});

            valorMinimoBoleto = contaVO.asBigDecimalOrZero("VLRMINBOLETA");
            taxaEmissaoBoleto = contaVO.asBigDecimalOrZero("TAXA");
        } else {
            valorMinimoBoleto = BigDecimal.ZERO;
            taxaEmissaoBoleto = BigDecimal.ZERO;
        }

        boolean parceiroIsentoTaxaBoleto = false;
        if (financeiroVO.asBigDecimal("CODPARC") != null) {
            DynamicVO parceiroVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                    new Object[]{financeiroVO.asBigDecimal("CODPARC")});

            // Exemption is read from the partner's complement, and a title without partner is
            // never exempt.
            parceiroIsentoTaxaBoleto = "S".equals(parceiroVO.asString("ComplementoParc.ISENTOTAXAMINBOLETA"));
        }

        // Example: VLRDESDOB 50, minimum 100, fee 3.5, RECDESP 1, not exempt, so the field goes
        // from 0 to 3.5.
        if (financeiroVO.asBigDecimal("VLRDESDOB").compareTo(valorMinimoBoleto) < 0
                && taxaEmissaoBoleto.compareTo(BigDecimal.ZERO) > 0
                && financeiroVO.asInt("RECDESP") == 1
                && !parceiroIsentoTaxaBoleto) {
            financeiroVO.setProperty(campoTaxaBoleto, financeiroVO.asBigDecimalOrZero(campoTaxaBoleto).add(taxaEmissaoBoleto));
        }
    }

    /**
     * Grouping key used by agruparTitulos: partner or title type, each combined with the due date.
     */
    public static enum TipoAgrupamentoRenegociacao {PARCEIRO_VENCIMENTO, TIPO_TITULO_VENCIMENTO}
}
