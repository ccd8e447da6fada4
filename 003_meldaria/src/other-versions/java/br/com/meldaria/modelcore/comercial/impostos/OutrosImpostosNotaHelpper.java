/*
 * Computes and stores the "other taxes" of an invoice as ImpostoNota records, per item and per
 * tax, and separately computes monthly withheld taxes for the whole invoice. calcular first
 * deletes the invoice's non-typed records through apagarImpostos, then walks the active
 * non-monthly taxes, resolves a header rate for each one and hands it to calcularImposto.
 * calcularImposto checks the tax's minimum value and then writes records through
 * calculaGravaImpostoNota and gravarImpostoNota. Records of taxes that belong to a minimum-value
 * group are held in mapGrupoVlrMin and created at the end of calcular only when the group total
 * reaches the group minimum. notaVO and itemNotaVO are shared state, set by calcular or
 * inicializaVariaveis, and most private methods read them.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AliquotaImpostoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidationMessages;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Calcula outros impostos da nota
 *
 */
public class OutrosImpostosNotaHelpper {
    /**
     * Session key for the list of active non-monthly taxes. The list lives in JapeSession, so
     * every helper instance in the same session reuses it, and nothing here refreshes it.
     */
    private final static String IMPOSTOS_ITEM_SESSION_PROPERTY_ID = "OutrosImpostosNotaHelper.impostos.item";

    /**
     * Collects warnings for the caller, such as the one reterImpostoMensalNota adds when retention
     * is capped by the note balance.
     */
    public ValidationMessages mensagens;
    /**
     * Invoice header under calculation, set by calcular and inicializaVariaveis. apagarImpostos,
     * validarConfiguracao and the monthly queries dereference it, so one of those setters must run
     * first.
     */
    private CabecalhoNotaVO notaVO;
    private EntityFacade dwfEntityFacade;
    /**
     * Item being edited. When null, calcular covers every item of the invoice; when set, deletion
     * and recalculation focus on its SEQUENCIA.
     */
    private ItemNotaVO itemNotaVO;
    /**
     * True for purchase-like movements, and assigned only in inicializaVariaveis. While false, the
     * monthly queries use the negotiation-date variant.
     */
    private boolean ehCompra;
    /**
     * When false, calcularImposto leaves out items whose USOPROD is 'D' or 'M'.
     */
    private boolean paramCalculaImpostosMP;
    private boolean paramCalculaImpostosMensaisNota;
    /**
     * The three cost flags choose the keys of the cost query in getCusto: per control, per
     * company, per location.
     */
    private boolean paramCustoPorControle;
    private boolean paramCustoPorEmpresa;
    private boolean paramCustoPorLocal;
    /**
     * Enables the ISSRETIDO update at the end of calcular.
     */
    private boolean paramIssRetidoPorOutrosImpostos;

    /**
     * Maps a minimum-value group code to the ImpostoNota VOs pending for that group. It is created
     * fresh in calcular only when TGFIMA has rows, and gravarImpostoNota dereferences it when a
     * tax has a group, so it must already exist by then.
     */
    private Map<String, Collection<ImpostoNotaVO>> mapGrupoVlrMin = null;

    /**
     * Reads every parameter once. The casts unbox to boolean, so a parameter that returns null
     * throws NullPointerException here.
     */
    public OutrosImpostosNotaHelpper() throws Exception {
        paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
        paramCalculaImpostosMensaisNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
        paramCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
        paramCustoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
        paramCalculaImpostosMP = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp");
        paramIssRetidoPorOutrosImpostos = (Boolean) MGECoreParameter.getParameter("com.iss.retido.outros.impostos");

        mensagens = new ValidationMessages();
        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    }

    public void setItemNota(ItemNotaVO itemNotaVO) {
        this.itemNotaVO = itemNotaVO;
    }

    /**
     * Deletes the invoice's ImpostoNota rows with DIGITADO = 'N', so typed rows survive every
     * recalculation. If the configured guaranteed-integral tax code is positive, that tax is also
     * spared. An item that has no SEQUENCIA yet makes the method return without deleting anything.
     */
    public void apagarImpostos(boolean apenasCodTrib60) throws Exception {
        if (itemNotaVO != null && itemNotaVO.getSEQUENCIA() == null) {
            return;
        }

        Collection params = new ArrayList();
        StringBuffer buf = new StringBuffer();
        buf.append("this.NUNOTA = ? ");

        // A missing parameter becomes zero, which leaves out both the CODIMP clause and its bind
        // value below.
        BigDecimal codImpGarantidoIntegral = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));

        if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
            buf.append("AND this.CODIMP <> ? ");
        }
        // With an item of SEQUENCIA 3 the binds are 3 and 3: "3 = 0" is false, so only rows with
        // SEQUENCIA 3 or 0 go. With no item both binds are 0, the first test is true, and every
        // row of the invoice matches.
        buf.append("AND ( ? = 0 OR this.SEQUENCIA = ? OR this.SEQUENCIA = 0) ");
        buf.append("AND this.DIGITADO = 'N' ");


        // Bind order must follow the placeholders: NUNOTA, then the optional CODIMP, then the two
        // sequence values.
        params.add(notaVO.getNUNOTA());

        if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
            params.add((BigDecimal) MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));
        }

        // The sequence value is bound twice because the criterion uses it in two places.
        if (itemNotaVO == null) {
            params.add(BigDecimal.ZERO);
            params.add(BigDecimal.ZERO);
        } else {
            params.add(itemNotaVO.getSEQUENCIA());
            params.add(itemNotaVO.getSEQUENCIA());
        }

        // In cost-based mode, deletion is limited to taxes whose TGFIMC.USARPRECOCUSTO is set and
        // differs from 'P', the same taxes the calculation then rebuilds.
        if (apenasCodTrib60) {
            buf.append(" AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = this.CODIMP AND IMC.USARPRECOCUSTO IS NOT NULL AND IMC.USARPRECOCUSTO <> 'P')");
        }

        FinderWrapper delFinder = new FinderWrapper("ImpostoNota", buf.toString(), params.toArray());
        dwfEntityFacade.removeByCriteria(delFinder);
    }

    public void calcular(CabecalhoNotaVO notaVO) throws Exception {
        calcular(notaVO, null, false);
    }

    public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO) throws Exception {
        calcular(notaVO, itemNotaVO, false);
    }

    /**
     * Order matters: the old non-typed records are deleted before any check, so even when TGFIMA
     * is empty and nothing is recalculated, the deletion stays done. A NUNOTA of zero or null is
     * rejected before any state changes.
     */
    public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO, boolean apenasCodTrib60) throws Exception {
        if (notaVO.asInt("NUNOTA") == 0) {
            throw new IllegalArgumentException("NUNOTA não pode ser NULO ou ZERO.");
        }

        this.notaVO = notaVO;
        this.itemNotaVO = itemNotaVO;

        apagarImpostos(apenasCodTrib60);

        // Only whether TGFIMA has at least one row matters here; the rows themselves are never
        // read.
        boolean hasTGFIMA = false;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql(" SELECT 1 FROM TGFIMA ");
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                hasTGFIMA = true;
            }
            rset.close();
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        if (hasTGFIMA) {
            // The first call in a session loads the tax list and stores it; later calls reuse that
            // list, whatever invoice they process.
            Collection impostosCachedValue = (Collection) JapeSession.getProperty(IMPOSTOS_ITEM_SESSION_PROPERTY_ID);
            Collection impostos = null;
            // Recreated on each run so groups queued by an earlier invoice are never created for
            // this one.
            mapGrupoVlrMin = new HashMap<String, Collection<ImpostoNotaVO>>();

            if (impostosCachedValue == null) {
                FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
                finder.setOrderBy("this.CODIMP");
                impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);
                JapeSession.putProperty(IMPOSTOS_ITEM_SESSION_PROPERTY_ID, impostos);
            } else {
                impostos = impostosCachedValue;
            }

            Iterator impostosIte = impostos.iterator();
            while (impostosIte.hasNext()) {
                ImpostoVO impostoVO = (ImpostoVO) impostosIte.next();

                String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());

                // Membership is tested with indexOf on "N-P-T", so any substring of it counts. In
                // cost-based mode, taxes without USARPRECOCUSTO or with N, P or T are skipped.
                if (apenasCodTrib60 && (usaPrecoCusto == null || "N-P-T".indexOf(usaPrecoCusto) > -1)) {
                    continue;
                }

                // Header-level rate, resolved by partner, company and operation type. A null
                // result means the tax does not apply to this invoice.
                AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), dwfEntityFacade);
                if (aliquotaVO != null) {
                    //Imposto naturalmente retido na fonte não gera lançamento de ImpostoNota.
                    if (2 == aliquotaVO.asInt("IMPNOTA")) {
                        continue;
                    }
                    // A nonzero header rate is used for every item. A zero rate passes null, so
                    // calcularImposto looks up a rate per item by product or product group.
                    if (aliquotaVO.asDouble("ALIQUOTA") != 0) {
                        calcularImposto(impostoVO, aliquotaVO);
                    } else {
                        calcularImposto(impostoVO, null);
                    }
                }
            }

            // Second phase, for grouped minimums. For each group, the VLRMIN of all TGFIMC rows in
            // the group is summed and compared with the VALOR total of its pending records.
            // Example: minimums 10 and 5 give 15; pending values 8 and 6 sum to 14, so nothing is
            // created, while 9 and 6 would create both.
            Iterator mapIte = mapGrupoVlrMin.entrySet().iterator();
            while (mapIte.hasNext()) {
                Map.Entry entry = (Map.Entry) mapIte.next();

                String grupoVlrMin = (String) entry.getKey();
                Collection colImpostoGrupoVlrMin = (Collection) entry.getValue();

                jdbcWrapper = null;
                try {
                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    NativeSql sqlSomaVlrMin = new NativeSql(jdbcWrapper);
                    sqlSomaVlrMin.appendSql("SELECT SUM(VLRMIN) as TOTVLRMIN FROM TGFIMC WHERE GRUPOVLRMIN = :GRUPOVLRMIN");
                    sqlSomaVlrMin.setNamedParameter("GRUPOVLRMIN", grupoVlrMin);
                    double vlrGrupoMinimo = 0;

                    ResultSet rs = sqlSomaVlrMin.executeQuery();
                    if (rs.next()) {
                        // When the group has no VLRMIN values, SUM yields SQL NULL and getDouble
                        // returns 0, so any total passes.
                        vlrGrupoMinimo = rs.getDouble("TOTVLRMIN");
                    }
                    rs.close();

                    double vlrTotalImposto = 0;
                    Iterator grupoIte = colImpostoGrupoVlrMin.iterator();
                    while (grupoIte.hasNext()) {
                        ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) grupoIte.next();
                        vlrTotalImposto += impostoNotaVO.getVALOR().doubleValue();
                    }

                    if (vlrTotalImposto >= vlrGrupoMinimo) {
                        PersistentLocalEntity entity = null;
                        Iterator impostoNotaIte = colImpostoGrupoVlrMin.iterator();
                        while (impostoNotaIte.hasNext()) {
                            ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) impostoNotaIte.next();
                            entity = null;
                            try {
                                // A missing key raises FinderException, which is swallowed, so
                                // only records that do not exist yet are created; existing rows
                                // are left as they are.
                                entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota", new Object[]{impostoNotaVO.getNUNOTA(), impostoNotaVO.getSEQUENCIA(), impostoNotaVO.getCODIMP()});
                            } catch (FinderException e) {
                                ;
                            }

                            if (entity == null) {
                                dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
                            }
                        }
                    }
                } finally {
                    JdbcWrapper.closeSession(jdbcWrapper);
                }
            }

            // ISSRETIDO is derived from the TGFIMN row with TIPOIMPOSTO 4: TIPIMP -1 sets 'S', any
            // other value sets 'N'. Without such a row the header stays unchanged. This runs only
            // when TGFIMA has rows.
            if (paramIssRetidoPorOutrosImpostos) {
                // The header entity is fetched before the query, because setValueObject later
                // saves the caller's notaVO, changed in place, into it.
                PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));

                jdbcWrapper = null;
                try {
                    jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                    NativeSql sql = new NativeSql(jdbcWrapper);
                    sql.appendSql(" SELECT TIPIMP FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO");
                    sql.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                    sql.setNamedParameter("TIPOIMPOSTO", 4);

                    ResultSet rset = sql.executeQuery();
                    if (rset.next()) {
                        if (rset.getInt(1) == -1) {
                            notaVO.setProperty("ISSRETIDO", "S");
                        } else {
                            notaVO.setProperty("ISSRETIDO", "N");
                        }
                        notaEntity.setValueObject(notaVO);
                    }
                } finally {
                    JdbcWrapper.closeSession(jdbcWrapper);
                }
            }
        }
    }

    //Vê se tem algum calculo para determinada empresa, tipoper e parceiro, de acordo com a validação Calcula impostos da nota
    public boolean temAlgumCalculo(DynamicVO cabVO, ItemNotaVO itemVO) throws Exception {
        FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
        finder.setOrderBy("this.CODIMP");
        Collection<ImpostoVO> impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);
        if (impostos.isEmpty()) {
            return false;
        } else {
            for (ImpostoVO impVO : impostos) {
                // teste rapido: existe calculo pra empresa? Tipo Oper? Parceiro?
                if (temCalculo("E", cabVO.asBigDecimal("CODEMP"), impVO) || temCalculo("T", cabVO.asBigDecimal("CODTIPOPER"), impVO) || temCalculo("P", cabVO.asBigDecimal("CODPARC"), impVO)) {
                    // The company rate is tried first, and the operation-type rate only when the
                    // company rate is missing or zero. Example: company 0 and type 2.5 give 2.5,
                    // so the method returns true.
                    double aliquota = 0;
                    AliquotaImpostoVO aliqEmpVO = buscaAliquotaPorTipo("E", impVO, cabVO.asBigDecimal("CODEMP"));
                    if (aliqEmpVO != null) {
                        aliquota = aliqEmpVO.asDouble("ALIQUOTA");
                    }
                    if (aliquota == 0) {
                        AliquotaImpostoVO aliqTopVO = buscaAliquotaPorTipo("T", impVO, cabVO.asBigDecimal("CODTIPOPER"));
                        if (aliqTopVO != null) {
                            aliquota = aliqTopVO.asDouble("ALIQUOTA");
                        }
                    }
                    if (aliquota != 0) {
                        return true;
                    }
                    // With no usable header rate, a rate for the item's product or product group
                    // is enough. itemVO is dereferenced here, so it must not be null once a tax
                    // reaches this point.
                    AliquotaImpostoVO aliqVO = buscaAliquotaItem(impVO, itemVO);
                    if (aliqVO != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Looks up the rate record of the given type ('E', 'T' or 'P') and code. When the tax's REGRA
     * is 'S', calculation is on unless CALCULAR is 'N', so a null CALCULAR counts as on. Otherwise
     * calculation is on only when CALCULAR is exactly 'S'. A missing record returns false.
     */
    private boolean temCalculo(String tipo, BigDecimal codigo, ImpostoVO impVO) throws Exception {
        AliquotaImpostoVO aliqImpostoVO = buscaAliquotaPorTipo(tipo, impVO, codigo);
        if (aliqImpostoVO != null) {
            if ("S".equals(impVO.asString("REGRA"))) {
                return ("N".equals(aliqImpostoVO.getCALCULAR()) ? false : true);
            } else {
                return ("S".equals(aliqImpostoVO.getCALCULAR()) ? true : false);
            }
        } else {
            return false;
        }
    }

    /**
     * Checks with both IPI and ICMS treated as present.
     */
    public void validarConfiguracao(String tipCalcIcms) throws Exception {
        validarConfiguracao(tipCalcIcms, true, true);
    }

    /**
     * Throws when an active tax that accumulates into the ICMS or IPI base applies to this invoice
     * while tipCalcIcms is neither 'C' nor 'G'. A tax applies only if company, operation type and
     * partner all allow it (all three must hold, unlike the OR in temAlgumCalculo) and a header
     * rate exists. With notaVO still null, nothing is checked.
     */
    public void validarConfiguracao(String tipCalcIcms, boolean temIpi, boolean temIcms) throws Exception {
        if (!temIpi && !temIcms) {
            return;
        }

        //Verifica se existe algum imposto configurado para acumular na base do ICMS ou do IPI
        FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
        finder.setOrderBy("this.CODIMP");
        Collection<ImpostoVO> impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);

        // An empty tax list, or a 'C' or 'G' calculation type, needs no further checks.
        if (!impostos.isEmpty() && !"C".equals(tipCalcIcms) && !"G".equals(tipCalcIcms)) {
            for (ImpostoVO impostoVO : impostos) {
                // A tax matters only for the taxes the caller says are present: ICMS-base
                // accumulation when temIcms, IPI-base accumulation when temIpi.
                if ((temIcms && "S".equals(impostoVO.getACUMBASEICMS())) || (temIpi && "S".equals(impostoVO.getACUMBASEIPI()))) {
                    if (notaVO != null) {
                        BigDecimal codEmp = notaVO.getCODEMP();
                        BigDecimal codParc = notaVO.getCODPARC();
                        BigDecimal codTipOper = notaVO.getCODTIPOPER();

                        boolean impostoTemCalculo = temCalculo("E", codEmp, impostoVO) && temCalculo("T", codTipOper, impostoVO) && temCalculo("P", codParc, impostoVO);
                        if (impostoTemCalculo) {
                            AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, codParc, codEmp, codTipOper, dwfEntityFacade);
                            if (aliquotaVO != null) {
                                throw new Exception("Os impostos que acumulam na base do ICMS ou IPI só podem ser usados com TOP configurada para calcular ICMS e IPI como \"Calcula e não digita\" ou \"Calcula na confirmação\".");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the header's own VLRNOTA as the amount available for retention.
     */
    public double reterImpostoMensalNota(CabecalhoNotaVO notaVO) throws Exception {
        return reterImpostoMensalNota(notaVO, notaVO.asDouble("VLRNOTA"));
    }

    /**
     * Computes the monthly withheld taxes, writes one ImpostoNota per tax, and returns the total
     * withheld, or 0 when nothing runs. Calculation runs only when the monthly parameter is on,
     * monthly taxes exist and the invoice has no typed monthly record. Earlier non-typed monthly
     * records are removed and their value is added back to the note before recalculating. Each tax
     * withholds on the month's accumulated base minus the base already withheld, capped by the
     * remaining note balance.
     */
    public double reterImpostoMensalNota(CabecalhoNotaVO notaVO, double vlrNota) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        // Sets notaVO and ehCompra, which the date choice and both monthly queries below depend
        // on.
        inicializaVariaveis(notaVO);

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderImpostosMensais = new FinderWrapper("Imposto", "this.ATIVO = 'S' and this.CODIMP >= 0 and CALCBASEMENSAL = 'S'");
        Collection impostos = dwfEntityFacade.findByDynamicFinderAsVO(finderImpostosMensais);

        FinderWrapper finderImpostosMensaisNotaDig = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'S' and Imposto->CALCBASEMENSAL = 'S'", new Object[]{notaVO.getNUNOTA()});

        // A typed monthly record blocks the whole recalculation, so manual values are never
        // replaced.
        if (paramCalculaImpostosMensaisNota && !impostos.isEmpty() && !(dwfEntityFacade.findByDynamicFinder(finderImpostosMensaisNotaDig).size() > 0)) {
            Timestamp datNegoc = null;

            // Purchases use the entry/exit date and everything else uses the negotiation date; the
            // same choice drives the SQL variant in the month queries.
            if (ehCompra) {
                datNegoc = notaVO.getDTENTSAI();
            } else {
                datNegoc = notaVO.getDTNEG();
            }

            // Without a reference date nothing is removed or created.
            if (datNegoc == null) {
                return 0;
            }

            // Ensures the capping warning is added at most once per call, even if several taxes
            // get capped.
            boolean mostraMensagem = true;

            String tipMov = notaVO.getTIPMOV();

            // Only non-typed monthly records at SEQUENCIA 0, the header level, are reversed.
            FinderWrapper finderImn = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'N' and Imposto->CALCBASEMENSAL = 'S' and this.SEQUENCIA = 0", new Object[]{notaVO.getNUNOTA()});
            Collection<?> outrosImpostos = dwfEntityFacade.findByDynamicFinder(finderImn);

            for (Iterator<?> ite = outrosImpostos.iterator(); ite.hasNext(); ) {
                PersistentLocalEntity outroImp = (PersistentLocalEntity) ite.next();

                DynamicVO outroImpVO = (DynamicVO) outroImp.getValueObject();

                //Devolve ao valor da nota os impostos mensais já lançados e remove o lançamento para recalculá-lo
                notaVO.setVLRNOTA(notaVO.getVLRNOTA().add(outroImpVO.asBigDecimal("VALOR")));
                // Both the header VO and the local amount grow by the old value. Example: a
                // vlrNota of 980 with an earlier retention of 20 becomes 1000 before the balance
                // is computed.
                vlrNota += outroImpVO.asDouble("VALOR");

                // Removing the old record keeps it out of the already-withheld amount read below,
                // so it is not discounted twice.
                outroImp.remove();
            }

            //Desconta um centavo do valor da nota.
            BigDecimal saldo = BigDecimal.valueOf(vlrNota).subtract(BigDecimal.valueOf(0.01));

            // The balance is the note value minus 0.01, so a value of 1000 allows at most 999.99
            // of retention in total.
            double vlrBaseAReter = 0;
            BigDecimal vlrAReter = null;
            double vlrAcum = 0;
            String raizCnpjParc = null;
            String raizCnpjEmp = null;

            //Faz os 8 primeiros digitos do CPF ou CNPJ do parceiro da nota
            raizCnpjParc = StringUtils.buildRaizCnpj(notaVO.asString("Parceiro.CGC_CPF"));

            //Faz os 8 primeiros digitos do CNPJ da empresa da nota
            raizCnpjEmp = StringUtils.buildRaizCnpj(notaVO.asString("Empresa.CGC"));

            for (Iterator impostosMensaisIte = impostos.iterator(); impostosMensaisIte.hasNext(); ) {
                ImpostoVO impostoVO = (ImpostoVO) ((DynamicVO) impostosMensaisIte.next()).wrapInterface(ImpostoVO.class);

                // The tax's monthly minimum, compared with the month's accumulated value, not with
                // this invoice alone.
                double vlrMinimo = impostoVO.asDouble("VLRMIN");

                AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), dwfEntityFacade);

                if (aliquotaVO != null) {
                    // Month total for the same company and partner CNPJ roots, movement type and
                    // tax, read from queValorNotasAcumuladasNoMes.sql.
                    vlrAcum = getVlrNotasAcumuladasNoMes(datNegoc, tipMov, raizCnpjEmp, raizCnpjParc, impostoVO.getCODIMP());

                    //Desconta o valor já retido no mês para que não retenha um valor maior do que deveria.
                    ImpostoInfo impostoRetido = getVlrRetidoImposto(impostoVO.getCODIMP(), datNegoc, tipMov);
                    // Only the base already withheld this month is used; it is subtracted from the
                    // accumulated value below.
                    BigDecimal vlrBaseRetido = BigDecimalUtil.valueOf(impostoRetido.base);

                    //Esse bloco garante que não serão gerados impostos mensais negativos nem com base zero.
                    if (vlrAcum < vlrMinimo //Não atendeu o valor mínimo
                            || (vlrAcum - vlrBaseRetido.doubleValue()) <= 0) { //Base a reter seria zero ou negativa.
                        // Skips the tax when the month's total is below its minimum or nothing
                        // would be left to withhold after the earlier retentions.
                        continue;
                    }

                    //Arredonda a base para duas casas decimais.
                    vlrBaseAReter = BigDecimalUtil.getRounded((vlrAcum - vlrBaseRetido.doubleValue()), 2).doubleValue();

                    // Example: base 5000.00 at rate 1.5 gives 75.00.
                    vlrAReter = BigDecimalUtil.getRounded(vlrBaseAReter * aliquotaVO.asDouble("ALIQUOTA") / 100, 2);

                    //Limita a retenção ao saldo da nota
                    if (vlrAReter.doubleValue() > saldo.doubleValue()) {
                        // When the computed value exceeds the balance, retention is cut down to
                        // the balance, and the base is derived back from it.
                        if (mostraMensagem) {
                            DecimalFormat fmtSaldo = new DecimalFormat("###,###,##0.00");
                            mensagens.add(ValidationMessages.WARNING, new StringBuilder().append("Valor da nota é menor ou igual ao valor dos impostos a reter. Será retido somente o valor possível:").append(fmtSaldo.format(saldo)).toString());
                            mostraMensagem = false;
                        }

                        // Example: balance 50.00 at rate 1.5 gives base 50 / 1.5 * 100 = 3333.33
                        // and value 50.00.
                        vlrBaseAReter = BigDecimalUtil.getRounded(((saldo.doubleValue() / aliquotaVO.asDouble("ALIQUOTA")) * 100), 2).doubleValue();
                        vlrAReter = BigDecimalUtil.getRounded(saldo, 2);
                    }

                    // A value of zero, which happens when the balance is already used up, creates
                    // no record.
                    if (vlrAReter.doubleValue() > 0) {
                        // The record starts from the entity's default instance; SEQUENCIA is not
                        // set here, and TIPIMP -1 is fixed for monthly retentions.
                        ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota")).wrapInterface(ImpostoNotaVO.class);

                        impostoNotaVO.setNUNOTA(notaVO.getNUNOTA());
                        impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
                        impostoNotaVO.setBASE(BigDecimalUtil.valueOf(vlrBaseAReter));
                        impostoNotaVO.setVALOR(vlrAReter);
                        impostoNotaVO.setALIQUOTA(aliquotaVO.getALIQUOTA());
                        impostoNotaVO.setTIPIMP(BigDecimalUtil.valueOf(-1L));

                        dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);

                        // Each tax retained lowers the balance, so later taxes in the loop can
                        // only use what is left.
                        saldo = saldo.subtract(vlrAReter);

                        result = result.add(vlrAReter);
                    }
                }
            }
        }

        return result.doubleValue();
    }

    /**
     * Tries the rate by product with type 'R', then by product with type 'S', then by product
     * group with type 'G'. The first record found wins, and null means no item-level rate exists.
     */
    private AliquotaImpostoVO buscaAliquotaItem(ImpostoVO impostoVO, ItemNotaVO itemVO) throws Exception {
        AliquotaImpostoVO result = null;
        result = buscaAliquotaPorTipo("R", impostoVO, itemVO.getCODPROD());
        if (result == null) {
            result = buscaAliquotaPorTipo("S", impostoVO, itemVO.getCODPROD());
        }
        if (result == null) {
            result = buscaAliquotaPorTipo("G", impostoVO, itemVO.asBigDecimal("Produto.CODGRUPOPROD"));
        }
        return result;
    }

    /**
     * The rate key is (CODIMP, tipo, codigo). A missing record comes back as null instead of
     * FinderException, so callers test for null.
     */
    private AliquotaImpostoVO buscaAliquotaPorTipo(String tipo, ImpostoVO impostoVO, BigDecimal codigo) throws Exception {
        try {
            return (AliquotaImpostoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaImposto", new Object[]{impostoVO.getCODIMP(), tipo, codigo}, AliquotaImpostoVO.class);
        } catch (FinderException e) {
            return null;
        }
    }

    /**
     * Writes one tax's records for the invoice. When VLRMIN > 0, it first adds up the tax over all
     * eligible items to test the minimum, and returns at once if that total is zero. When VLRMIN
     * is 0 or less, the total stays 0, the minimum test passes, and records are written directly.
     * Taxes with a GRUPOVLRMIN always proceed, because calcular decides their minimum per group.
     */
    private void calcularImposto(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO) throws Exception {
        double vlrBase = 0;
        double vlrCusto = 0;
        double vlrImposto = 0;
        double vlrTotalImposto = 0;
        StringBuffer itensFilter = new StringBuffer();
        String camposIte = null;
        NativeSql nsqlItes = null;

        itensFilter.append("NUNOTA = ?");

        // Left out unless the MP parameter is on.
        if (!paramCalculaImpostosMP) {
            itensFilter.append(" and USOPROD NOT IN ('D','M')");
        }

        camposIte = "NUNOTA,SEQUENCIA,CODPROD,CODEMP,VLRTOT,VLRDESC,CODTRIB,QTDNEG,CODLOCALORIG,CONTROLE";
        nsqlItes = new NativeSql(dwfEntityFacade.getJdbcWrapper());

        nsqlItes.appendSql(" SELECT ");
        nsqlItes.appendSql(camposIte);
        nsqlItes.appendSql(" FROM TGFITE ");
        nsqlItes.appendSql(" WHERE ");
        nsqlItes.appendSql(itensFilter.toString());
        nsqlItes.addParameter(notaVO.getNUNOTA());
        // The statement is reused, and releaseResources at each exit point frees it.
        nsqlItes.setReuseStatements(true);

        // When the invoice uses a single service product, only items with that product count for
        // the tax.
        BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(notaVO);

        Collection<DynamicVO> itens = null;
        // Example: VLRMIN 10 with item taxes 4 and 5 gives a total of 9, which is not written
        // unless the tax belongs to a group.
        double vlrMinimo = impostoVO.asDouble("VLRMIN");

        if (vlrMinimo > 0) {
            itens = new ArrayList<DynamicVO>();
            itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));


            Iterator ite = itens.iterator();
            while (ite.hasNext()) {
                DynamicVO item = (DynamicVO) ite.next();
                ItemNotaVO itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);

                if (codServicoUnicoNaNota != null && codServicoUnicoNaNota.longValue() > 0 && itemVO.asLong("CODPROD") != codServicoUnicoNaNota.longValue()) {
                    continue;
                }

                vlrImposto = 0;

                //Tenta resgatar do cache o imposto já calculado para o item
                Double cachedValue = CacheValorImpostoItem.getFromCache(itemVO, impostoVO);

                // The session cache is keyed by NUNOTA, SEQUENCIA and CODIMP, so a value computed
                // earlier in the same session is reused even if the item changed since.
                if (cachedValue == null) {
                    AliquotaImpostoVO aliquotaVO = null;
                    if (aliquotaImpostoTotalVO == null) {
                        aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
                    } else {
                        aliquotaVO = aliquotaImpostoTotalVO;
                    }

                    if (aliquotaVO != null) {
                        //Obtém se deve usar preço de custo
                        String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());

                        vlrBase = 0;
                        // Same substring test as elsewhere: no USARPRECOCUSTO, or a value found in
                        // "N-P", means the base comes from the item's net value.
                        if (usaPrecoCusto == null || "N-P".indexOf(usaPrecoCusto) > -1) {
                            // For the item being edited, its in-memory VLRTOT minus VLRDESC is
                            // used instead of the TGFITE row. The itemNotaVO dereference in the
                            // next test runs only when this value is nonzero, and it is 0 whenever
                            // there is no item.
                            double vlrTotalAlterado = itemNotaVO != null ? itemNotaVO.asDouble("VLRTOT") - itemNotaVO.asDouble("VLRDESC") : 0;
                            if ((vlrTotalAlterado != 0) && (itemVO.asInt("SEQUENCIA") == itemNotaVO.asInt("SEQUENCIA"))) {
                                vlrBase = getBase(vlrTotalAlterado, aliquotaVO.asDouble("REDBASE"));
                            } else {
                                vlrBase = getBase((itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC")), aliquotaVO.asDouble("REDBASE"));
                            }
                        } else {
                            // Cost-based taxes take a base only from items with CODTRIB 60; other
                            // items get base 0 and so tax 0.
                            if (itemVO.asInt("CODTRIB") == 60) {
                                vlrCusto = getCusto(itemVO, impostoVO) * itemVO.asDouble("QTDNEG");
                                vlrBase = getBase(vlrCusto, aliquotaVO.asDouble("REDBASE"));
                            }
                        }
                        vlrImposto = getValorImposto(vlrBase, aliquotaVO.asDouble("ALIQUOTA"));
                    }
                    // Stores the item's value, 0 when no rate was found, so later passes in the
                    // session skip the rate lookup.
                    CacheValorImpostoItem.putOnCache(itemVO, impostoVO, vlrImposto);
                } else {
                    vlrImposto = cachedValue.doubleValue();
                }

                vlrTotalImposto += vlrImposto;
            }

            // When every item yields zero, no record is written.
            if (vlrTotalImposto == 0) {
                NativeSql.releaseResources(nsqlItes);
                return;
            }
        }

        if (vlrTotalImposto >= vlrMinimo || !StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN())) {
            // With a header rate, every item is written with that rate. The row matching the
            // edited item's SEQUENCIA is replaced by the in-memory item, so its current values are
            // used.
            if (aliquotaImpostoTotalVO != null) {
                if (itens == null) {
                    itens = new ArrayList<DynamicVO>();
                    itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
                }
                Iterator ite = itens.iterator();
                while (ite.hasNext()) {
                    DynamicVO item = (DynamicVO) ite.next();
                    ItemNotaVO itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);

                    if (itemNotaVO != null && itemVO.asInt("SEQUENCIA") == itemNotaVO.asInt("SEQUENCIA")) {
                        itemVO = itemNotaVO;
                    }

                    calculaGravaImpostoNota(itemVO, impostoVO, aliquotaImpostoTotalVO);
                }
            } else if (itemNotaVO == null) {
                if (itens == null) {
                    itens = new ArrayList<DynamicVO>();
                    itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
                }
                Iterator ite = itens.iterator();
                while (ite.hasNext()) {
                    DynamicVO item = (DynamicVO) ite.next();
                    ItemNotaVO itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);

                    calculaGravaImpostoNota(itemVO, impostoVO, null);
                }
            } else {
                // Only the edited item is written in this case, because apagarImpostos removed
                // only its records.
                calculaGravaImpostoNota(itemNotaVO, impostoVO, null);
            }
        }

        NativeSql.releaseResources(nsqlItes);
    }

    /**
     * Computes base and tax for one item and hands them to gravarImpostoNota. Unlike
     * calcularImposto, it uses no cache and no in-memory override, but the item passed may itself
     * be the in-memory item. It returns without writing when the item is not the invoice's single
     * service or when no rate is found.
     */
    private void calculaGravaImpostoNota(ItemNotaVO itemVO, ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO) throws Exception {
        double vlrBase;
        double vlrCusto;
        AliquotaImpostoVO aliquotaVO;
        // Re-evaluated for every item, one extra query per item.
        BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(notaVO);

        if (codServicoUnicoNaNota != null && codServicoUnicoNaNota.longValue() > 0 && itemVO.asLong("CODPROD") != codServicoUnicoNaNota.longValue()) {
            return;
        }

        aliquotaVO = null;
        if (aliquotaImpostoTotalVO == null) {
            aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
        } else {
            aliquotaVO = aliquotaImpostoTotalVO;
        }

        if (aliquotaVO != null) {
            vlrBase = 0;
            String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());
            if (usaPrecoCusto == null || "N-P".indexOf(usaPrecoCusto) > -1) {
                vlrBase = getBase((itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC")), aliquotaVO.asDouble("REDBASE"));
            } else {
                if (itemVO.asInt("CODTRIB") == 60) {
                    vlrCusto = getCusto(itemVO, impostoVO) * itemVO.asDouble("QTDNEG");
                    vlrBase = getBase(vlrCusto, aliquotaVO.asDouble("REDBASE"));
                }
            }
        } else {
            return;
        }
        double vlrImposto = getValorImposto(vlrBase, aliquotaVO.asDouble("ALIQUOTA"));
        gravarImpostoNota(impostoVO, aliquotaVO, itemVO, vlrBase, vlrImposto);
    }

    /**
     * Applies the base reduction percentage and rounds to two decimals. Example: 200.00 with
     * REDBASE 10 gives 180.00.
     */
    private double getBase(double valor, double percentual) throws Exception {
        return BigDecimalUtil.getRounded(valor * (1 - (percentual / 100)), 2).doubleValue();
    }

    /**
     * Reads the product's cost row from queTGFCUS.sql and multiplies nothing here; callers
     * multiply by QTDNEG. The company key is 1 unless costs are kept per company, the location is
     * 0 unless kept per location, and the control is a single space unless kept per control and
     * filled in. Only the first row is read, and no row gives 0.
     */
    private double getCusto(ItemNotaVO itemNotaVO, ImpostoVO impostoVO) throws Exception {
        NativeSql queTGFCUS = null;
        ResultSet queTGFCUSRset = null;
        double result = 0;
        BigDecimal local;
        String controle;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            local = ((paramCustoPorLocal) ? (itemNotaVO.asBigDecimalOrZero("CODLOCALORIG")) : (BigDecimal.ZERO));
            controle = (((paramCustoPorControle) && (StringUtils.getEmptyAsNull(itemNotaVO.getCONTROLE()) != null)) ? (itemNotaVO.getCONTROLE()) : (" "));
            queTGFCUS = new NativeSql(jdbcWrapper);
            queTGFCUS.loadSql(getClass(), "queTGFCUS.sql");
            queTGFCUS.setNamedParameter("CODPROD", itemNotaVO.getCODPROD());
            queTGFCUS.setNamedParameter("CODEMP", ((paramCustoPorEmpresa) ? (itemNotaVO.getCODEMP()) : (BigDecimal.ONE)));
            queTGFCUS.setNamedParameter("CODLOCAL", local);
            queTGFCUS.setNamedParameter("CONTROLE", controle);
            queTGFCUSRset = queTGFCUS.executeQuery();
            if (queTGFCUSRset.next()) {
                // The column is chosen by the first character of USARPRECOCUSTO; a character not
                // listed leaves the result at 0.
                switch (impostoVO.getUSARPRECOCUSTO().charAt(0)) {
                    case 'E':
                        result = queTGFCUSRset.getDouble("ENTRADACOMICMS");
                        break;
                    case 'G':
                        result = queTGFCUSRset.getDouble("CUSMED");
                        break;
                    case 'L':
                        result = queTGFCUSRset.getDouble("CUSGER");
                        break;
                    case 'M':
                        result = queTGFCUSRset.getDouble("CUSMEDICM");
                        break;
                    case 'R':
                        result = queTGFCUSRset.getDouble("CUSREP");
                        break;
                    case 'S':
                        result = queTGFCUSRset.getDouble("ENTRADASEMICMS");
                        break;
                    case 'V':
                        result = queTGFCUSRset.getDouble("CUSVARIAVEL");
                        break;
                    case 'Z':
                        result = queTGFCUSRset.getDouble("CUSSEMICM");
                        break;
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return result;
    }

    /**
     * Example: base 180.00 at rate 5 gives 9.00, rounded to two decimals.
     */
    private double getValorImposto(double vlrBase, double aliquota) throws Exception {
        return BigDecimalUtil.getRounded((vlrBase * aliquota) / 100, 2).doubleValue();
    }

    /**
     * Sums the month's invoices for the monthly tax, from the first to the last instant of the
     * month of datNegoc, and returns the first column of the first row, or 0 when there is none.
     */
    private double getVlrNotasAcumuladasNoMes(Timestamp datNegoc, String tipMov, String raizCnpjEmp, String raizCnpjParc, BigDecimal codImp) throws Exception {
        double result = 0;

        Timestamp dataInicioMes = new Timestamp(TimeUtils.getMonthStart(datNegoc.getTime()));
        Timestamp dataFimMes = new Timestamp(TimeUtils.getMonthEnd(datNegoc.getTime()));

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(OutrosImpostosNotaHelpper.class, "queValorNotasAcumuladasNoMes.sql");

            // The marker removed follows ehCompra, so the query filters on the same date field
            // chosen in reterImpostoMensalNota.
            if (ehCompra) {
                sql.removeSQLComment("USA_DTENTSAI");
            } else {
                sql.removeSQLComment("USA_DTNEG");
            }

            // A second marker pair switches the query between the two settings of the law-10833
            // receipt parameter.
            if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
                sql.removeSQLComment("LEI10833RECEB_LIGADO");
            } else {
                sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
            }

            sql.setNamedParameter("CODEMP", notaVO.getCODEMP());
            sql.setNamedParameter("CODPARC", notaVO.getCODPARC());
            sql.setNamedParameter("TIPMOV", tipMov);
            sql.setNamedParameter("DATAINI", dataInicioMes);
            sql.setNamedParameter("DATAFIM", dataFimMes);
            sql.setNamedParameter("NUNOTA", notaVO.getNUNOTA());
            sql.setNamedParameter("CODIMP", codImp);
            sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
            sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return result;
    }

    /**
     * Reads the base and value already withheld for this tax in the month of dtNegoc. It uses the
     * same company, partner CNPJ roots, movement type and marker choices as the accumulated-value
     * query, so both figures cover the same invoices.
     */
    private ImpostoInfo getVlrRetidoImposto(BigDecimal codImposto, Timestamp dtNegoc, String tipMov) throws Exception {
        ImpostoInfo result = new ImpostoInfo();
        String raizCnpjParc = null;
        String raizCnpjEmp = null;

        //Faz os 8 primeiros digitos do CPF ou CNPJ do parceiro da nota
        raizCnpjParc = StringUtils.buildRaizCnpj(notaVO.asString("Parceiro.CGC_CPF"));

        //Faz os 8 primeiros digitos do CNPJ da empresa da nota
        raizCnpjEmp = StringUtils.buildRaizCnpj(notaVO.asString("Empresa.CGC"));

        Timestamp dataInicioMes = new Timestamp(TimeUtils.getMonthStart(dtNegoc.getTime()));
        Timestamp dataFimMes = new Timestamp(TimeUtils.getMonthEnd(dtNegoc.getTime()));

        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(OutrosImpostosNotaHelpper.class, "queValorRetidoImposto.sql");

            if (ehCompra) {
                sql.removeSQLComment("USA_DTENTSAI");
            } else {
                sql.removeSQLComment("USA_DTNEG");
            }

            if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
                sql.removeSQLComment("LEI10833RECEB_LIGADO");
            } else {
                sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
            }

            sql.setNamedParameter("CODEMP", notaVO.getCODEMP());
            sql.setNamedParameter("CODPARC", notaVO.getCODPARC());
            sql.setNamedParameter("TIPMOV", tipMov);
            sql.setNamedParameter("DTINI", dataInicioMes);
            sql.setNamedParameter("DTFIM", dataFimMes);
            sql.setNamedParameter("NUNOTA", notaVO.getNUNOTA());
            sql.setNamedParameter("CODIMP", codImposto);
            sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
            sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                result.base = rs.getDouble("BASERETIDO");
                result.valor = rs.getDouble("VALORRETIDO");
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return result;
    }

    /**
     * Creates or updates the record keyed by (NUNOTA, SEQUENCIA, CODIMP). A record typed by the
     * user (DIGITADO 'S') is never overwritten. For a tax with a minimum-value group, the VO is
     * queued in mapGrupoVlrMin instead of saved; calcular later creates it only if no record with
     * that key exists.
     */
    private void gravarImpostoNota(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaVO, ItemNotaVO itemVO, double vlrBase, double vlrImposto) throws Exception {
        PersistentLocalEntity entity = null;
        ImpostoNotaVO impostoNotaVO = null;

        try {
            // A missing record raises FinderException, which is swallowed and leaves entity null,
            // so a new VO is built below.
            entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota", new Object[]{itemVO.getNUNOTA(), itemVO.getSEQUENCIA(), impostoVO.getCODIMP()});
        } catch (FinderException e) {
            ;
        }

        if (entity == null) {
            impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota")).wrapInterface(ImpostoNotaVO.class);
            impostoNotaVO.setNUNOTA(itemVO.getNUNOTA());
            impostoNotaVO.setSEQUENCIA(itemVO.getSEQUENCIA());
            impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
        } else {
            impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(ImpostoNotaVO.class);
        }

        // Computed values always overwrite CODCID with zero, take TIPIMP from the rate's IMPNOTA
        // and mark the record as not typed.
        if (!"S".equals(impostoNotaVO.getDIGITADO())) {
            impostoNotaVO.setCODCID(BigDecimalUtil.ZERO_VALUE);
            impostoNotaVO.setBASE(BigDecimalUtil.valueOf(vlrBase));
            impostoNotaVO.setVALOR(BigDecimalUtil.valueOf(vlrImposto));
            impostoNotaVO.setALIQUOTA(aliquotaVO.getALIQUOTA());
            impostoNotaVO.setTIPIMP(aliquotaVO.getIMPNOTA());
            impostoNotaVO.setDIGITADO("N");
            // Several items of the same grouped tax gather in one list per group code.
            if (StringUtils.getEmptyAsNull(impostoVO.getGRUPOVLRMIN()) != null) {
                Collection<ImpostoNotaVO> colImpostoNotaVO = (Collection<ImpostoNotaVO>) mapGrupoVlrMin.get(impostoVO.getGRUPOVLRMIN());
                if (colImpostoNotaVO == null) {
                    colImpostoNotaVO = new ArrayList<ImpostoNotaVO>();
                }
                colImpostoNotaVO.add(impostoNotaVO);

                mapGrupoVlrMin.put(impostoVO.getGRUPOVLRMIN(), colImpostoNotaVO);
            } else {
                if (entity == null) {
                    dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
                } else {
                    entity.setValueObject(impostoNotaVO);
                }
            }
        }
    }

    /**
     * Returns the service product of the invoice's nature when ImpostosHelpper reports
     * single-service use and at least one item has that product; otherwise returns null, which
     * callers treat as no filter.
     */
    private BigDecimal getServicoUnicoNota(DynamicVO cabVO) throws Exception {
        BigDecimal codServ = null;

        if (ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade)) {
            BigDecimal codServicoUnico = cabVO.asBigDecimal("Natureza.Servico.CODPROD");
            Collection<?> itensServidoUnico = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[]{cabVO.asBigDecimal("NUNOTA"), codServicoUnico}));

            if (!itensServidoUnico.isEmpty()) {
                codServ = codServicoUnico;
            }
        }

        return codServ;
    }

    /**
     * Must run before the monthly methods because it sets both notaVO and ehCompra. Purchase is
     * decided by indexOf on "C-O-E", so TIPMOV 'C', 'O' or 'E' counts as a purchase.
     */
    public void inicializaVariaveis(CabecalhoNotaVO cabVO) throws Exception {
        notaVO = cabVO;

        ehCompra = ("C-O-E".indexOf(notaVO.getTIPMOV()) != -1);
    }

    //Cache na sessão do valor do imposto calculado por item da nota
    private static class CacheValorImpostoItem {
        /**
         * Prefix of every item-value key, which keeps these entries apart from other JapeSession
         * properties.
         */
        private static final String KEY = "OutrosImpostosNotaHelper.valor.por.item";

        /**
         * Returns null when the session has no value for the key, which makes calcularImposto
         * compute the value.
         */
        private static Double getFromCache(DynamicVO itemVO, ImpostoVO impostoVO) {
            return (Double) JapeSession.getProperty(buildCacheKey(itemVO, impostoVO));
        }

        /**
         * Example: NUNOTA 100, SEQUENCIA 2 and CODIMP 7 give the key
         * "OutrosImpostosNotaHelper.valor.por.item:100:2:7".
         */
        private static String buildCacheKey(DynamicVO itemVO, ImpostoVO impostoVO) {
            StringBuilder str = new StringBuilder();
            str.append(KEY);
            str.append(":");
            str.append(itemVO.asInt("NUNOTA"));
            str.append(":");
            str.append(itemVO.asInt("SEQUENCIA"));
            str.append(":");
            str.append(impostoVO.getCODIMP());

            return str.toString();
        }

        /**
         * Overwrites any earlier value for the same invoice, item and tax within the session.
         */
        private static void putOnCache(DynamicVO itemVO, ImpostoVO impostoVO, Double valor) {
            JapeSession.putProperty(buildCacheKey(itemVO, impostoVO), valor);
        }
    }
}
