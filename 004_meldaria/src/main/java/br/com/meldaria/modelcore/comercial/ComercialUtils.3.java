package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class ComercialUtils {

    private static MathContext mathCtx;

    /**
     * Classe que cont√©m as vari√°veis disponibilizadas para a f√≥rmula de
     * pre√ßo parceiro / empresa.
     */
    @SuppressWarnings("unused")
    private static class VariaveisPrecoParceiroEmpresa {

        public String REPICMS;

        public String REPREDBASE;

        public String REPREDIMPOSTO;

        public double ALIQ;

        public double REDBASE;

    }

    /**
     * Este m√©todo aplica a f√≥rmula de c√°lculo contida no campo
     * TGFPAEM.FORMULA.
     *
     * @param cabVO
     * @param seqNota
     * @return
     * @throws Exception
     */
    public static BigDecimal aplicaFormulaPrecoParceiroEmpresa(DynamicVO cabVO, BigDecimal seqNota, PrecoUnitarioInfo pui) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            /* Obt√©m o item pela pk. Se n„o for informada uma seq., o item √© montado a partir do pui. */
            DynamicVO itemVO = null;
            // Without a sequence the item exists only in memory. Company and product are therefore
            // taken from the header or looked up by product code instead of through item
            // relations.
            if (seqNota != null) {
                itemVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), seqNota });
            } else {
                /* Monta o DSetSingle------------------------------------------------- */
                itemVO = buildTransientItemVOFromPUI(pui);
            }
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
            
            DynamicVO empresaVO = null;
            if (seqNota != null) {
            	empresaVO = itemVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
            } else {
            	empresaVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
            }
            
            BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");
            
            DynamicVO produtoVO = null;
            if (seqNota != null) {
            	produtoVO = itemVO.asDymamicVO("Produto");
            } else {
            	produtoVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { pui.getCodProd() });
            }

            // Obtem a f√≥rmula de c√°lculo de pre√ßo relacionado ao parceiro /
            // empresa.
            jdbc = dwfFacade.getJdbcWrapper();
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(codParc);
            nativeSql.addParameter(codEmp);
            nativeSql.appendSql(" SELECT FORMULA");
            nativeSql.appendSql(" FROM TGFPAEM");
            nativeSql.appendSql(" WHERE");
            nativeSql.appendSql(" 	CODPARC = ? AND");
            nativeSql.appendSql(" 	CODEMP = ?");

            rs = nativeSql.executeQuery();

            // With no TGFPAEM row for the partner and company, or an empty formula, null is
            // returned, meaning there is no formula price.
            if (!rs.next()) {
                return null;
            }

            String formulaPreco = StringUtils.getEmptyAsNull(rs.getString(1));
            if (formulaPreco == null) {
                return null;

            }

            // Upper case makes the QUEITENS. replacement below match however the formula was
            // typed.
            formulaPreco = formulaPreco.trim().toUpperCase();

            // Caso tenha regra de IPI para o produto em tela, aplica esses
            // dados
            if (itemVO.asInt("ALIQIPI") == 0 && "S".equals(topVO.asString("TEMIPI"))
                    && "S".equals(empresaVO.asString("TRABCOMIPI"))) {
                if ("S".equals(parceiroVO.asString("TEMIPI"))) {

                    // For a one-letter TIPMOV, only C, O or E count as a purchase.
                    boolean ehCompra = "C-O-E".indexOf((String) cabVO.asString("TIPMOV")) != -1;

                    if ((ehCompra && "S".equals(produtoVO.asString("TEMIPICOMPRA")))
                            || (!ehCompra && "S".equals(produtoVO.asString("TEMIPIVENDA")))) {
                    	DynamicVO aliquotaIpiVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { produtoVO.asBigDecimal("CODIPI") });

                        // The rate is written to both the pui and the item so that the formula
                        // sees it through DSETSINGLE.
                        pui.setAliqIPI((BigDecimal) aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                        itemVO.setProperty("ALIQIPI", aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                    }
                }
            }

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);

            // Somente abre a al√≠quota de ICMS se a TOP n√£o possuir o "Calc ICMS
            // => N√£o"
            // E a empresa definir expl√≠citamente para calcular ICMS.
            
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

            // The ICMS rate is opened only when the TOP's CALCICMS is neither A nor B.
            if (("A-B".indexOf((String) topVO.asString("CALCICMS")) == -1)
                    && temICMS(codEmp, codProd)
                    && "S".equals(empresaVO.asString("CALCICMS"))) {
            	ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
            	ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
            	ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
            	ctxAliq.setCodGrupoProd(produtoVO.asBigDecimal("CODGRUPOPROD"));
            	ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
            	ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
            	ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
            	ctxAliq.setCodProd(codProd);
            	ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
            	ctxAliq.setCodFinalidadeOperacao((BigDecimal) itemVO.asBigDecimal("NUFOP"));
            	ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
            	ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
            	
            	impostosHelpper.abreAliquota(ctxAliq);
            } 
            
            ImpostosHelpper.InfoAliquota infoAliquota = impostosHelpper.getInfoAliquota();

            // Faz a substitui√ß√£o dos nomes n√£o codificados da f√≥rmula pelo
            // nome corrigido.
            formulaPreco = StringUtils.replaceString(formulaPreco, "QUEITENS.", "DSETSINGLE.");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#10", "");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#13", "");

            // These fields are handed to the evaluator as plain formula variables, so their names
            // are what formulas refer to.
            VariaveisPrecoParceiroEmpresa variaveis = new VariaveisPrecoParceiroEmpresa();
            // The rate is read even when the ICMS rate was not opened above, so it holds whatever
            // carregarNota left.
            variaveis.ALIQ = infoAliquota.aliquota.doubleValue();
            variaveis.REDBASE = infoAliquota.reducaoBase.doubleValue();
            // The variable names do not follow the source fields: REPREDIMPOSTO takes
            // repassarReducaoBase and REPREDBASE takes repassarReducaoBase2. Formulas depend on
            // this mapping.
            variaveis.REPREDIMPOSTO = infoAliquota.repassarReducaoBase;
            variaveis.REPICMS = infoAliquota.repassarICMS;
            variaveis.REPREDBASE = infoAliquota.repassarReducaoBase2;

            // Only entities that have AD_PRECO receive the current unit price. The pui keeps the
            // same value.
            if (itemVO.containsProperty("AD_PRECO")) {
                itemVO.setProperty("AD_PRECO", pui.getVlrUnit());
                pui.setAd_Preco(pui.getVlrUnit());
            }

            AvaliadorFormula avaliador = new AvaliadorFormula();
            avaliador.setPlainFields(variaveis, VariaveisPrecoParceiroEmpresa.class);
            EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

            // The type must be registered before it is instantiated with the item.
            avaliador.registryType("DSETSINGLE", itemDAO);
            avaliador.instantiateType("DSETSINGLE", itemDAO, itemVO);

            return BigDecimalUtil.valueOf(avaliador.avalia(formulaPreco).toString());
        } finally {
            if (rs != null) {
                rs.close();
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Gera um ItemNotaVO n√£o persistido a partir de um pui
     *
     * @param pui
     * @return
     * @throws Exception
     */
    public static DynamicVO buildTransientItemVOFromPUI(PrecoUnitarioInfo pui) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        // The pui is turned into XML so each item field can be filled from the child with exactly
        // the same name.
        Element puiElem = XMLUtils.buildXMLElementFromObject(pui, "pui");

        EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");
        DynamicVO itemVO = (DynamicVO)itemDAO.getDefaultValueObjectInstance();

        Map<String, EntityPropertyDescriptor> fieldsByName = itemDAO.getSQLProvider().getAllFieldsByName();

        for (EntityPropertyDescriptor epd : fieldsByName.values()) {
            EntityField field = epd.getField();
            String fieldName = field.getName();

            String puiValue = null;
            if (puiElem.getChild(fieldName) != null) {
                puiValue = puiElem.getChild(fieldName).getText();
            }

            Object typedValue = null;

            // Type 0 is a timestamp with 30/12/1899 when empty. Type 1 is a string with an empty
            // string instead of null. Type 2 is a decimal with zero when empty. Any other type
            // gets null.
            switch (field.getType()) {
                case 0:
                    typedValue = StringUtils.isNotEmpty(puiValue) ? TimeUtils.buildTimestamp(puiValue) : TimeUtils.buildTimestamp("30/12/1899");
                    break;
                case 1:
                    typedValue = StringUtils.getNullAsEmpty(puiValue);
                    break;
                case 2:
                    typedValue = StringUtils.isNotEmpty(puiValue) ? BigDecimalUtil.valueOf(puiValue) : BigDecimal.ZERO;
                    break;
            }

            // Every field is set, which overwrites the entity defaults.
            itemVO.setProperty(fieldName, typedValue);
        }

        return itemVO;
    }

    public static void aplicaJuroDescontoTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO tipoNegociacaoVO) throws Exception {

        BigDecimal taxa = (BigDecimal) JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
        
        Object oldTipNeg = JapeSession.getProperty("CabecalhoNota.old.tipneg", null);

        // Runs before the new rate is applied, because the discount branch below can add to the
        // current discount. A discount equal to the old discount-type rate (TIPTAXA E) counts as
        // inherited and is cleared. This does not happen when old and new are both embedded
        // (TIPJURO I) and the new one is also of type E.
        if (oldTipNeg != null) {
		    DynamicVO oldTipNegVO = (DynamicVO)oldTipNeg;
            if ("E".equals(oldTipNegVO.asString("TIPTAXA"))) {
                boolean ehIdenticoTPVDesc = "I".equals(oldTipNegVO.asString("TIPJURO")) && "I".equals(tipoNegociacaoVO.asString("TIPJURO")) && "E".equals(tipoNegociacaoVO.asString("TIPTAXA"));
                if (!ehIdenticoTPVDesc && pui.getPercDesc().compareTo(oldTipNegVO.asBigDecimalOrZero("TAXAJURO")) == 0) {
                    pui.setPercDesc(BigDecimal.ZERO);
                }
            }
        }

        // Without the session rate, the product's special rate for this payment type is used. If
        // that is zero, the type's own TAXAJURO is used. Both the session rate and TAXAJURO are
        // percentages: 2 becomes 0.02.
        if (taxa == null) {
            taxa = getTaxaEspecialTipoNegociacao(pui.getCodProd(), tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
            if (taxa.doubleValue() == 0) {
            	taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
            }
        } else {
            taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
        }

        if (taxa.doubleValue() != 0) {
            if ("E".equals(tipoNegociacaoVO.asString("TIPTAXA"))) {
                boolean aceitaDescontoProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");

                if ("I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                    // The discount is embedded in the price: 100 at rate 0.05 becomes 95.
                    pui.setVlrUnit(pui.getVlrUnit().multiply((BigDecimal.ONE.subtract(taxa))));
                } else if ("O".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                    if (aceitaDescontoProduto) {
                        boolean aplicarTxJurosAposDescontoPromocional =
                                MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");

                        if (aplicarTxJurosAposDescontoPromocional && "O".equals(tipoNegociacaoVO.asString("DESCPROM"))) {
                            // Adds the rate in percentage points to the promotional discount
                            // already present: 10 plus rate 0.03 gives 13.
                            pui.setPercDesc(pui.getPercDesc().add(taxa.multiply(BigDecimalUtil.valueOf(100L))));
                            pui.setPercDescTGFDES(pui.getPercDesc());
                        } else {
                            // Replaces any earlier discount with the rate as a percentage.
                            pui.setPercDesc(taxa.multiply(BigDecimalUtil.valueOf(100L)));
                            pui.setPercDescTGFDES(taxa.multiply(BigDecimalUtil.valueOf(100L)));
                        }
                    }
                }
            } else if ("U".equals(tipoNegociacaoVO.asString("TIPTAXA")) && "I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
                // Interest is embedded in the price: 100 at rate 0.05 becomes 105.
                pui.setVlrUnit(pui.getVlrUnit().multiply((BigDecimal.ONE.add(taxa))));
            }
        }

    }

    /**
     * Retorna a taxa da simulaÁ„o
     *
     * @param nuNota
     * @param codTipVenda
     * @return
     * @throws Exception
     */
    public static BigDecimal getTaxaSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO simVO;
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento",
                "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

        // With no simulations the rate is zero.
        if (simulacoes.isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal totalSemJuros = BigDecimal.ZERO;
        BigDecimal totalComJuros = BigDecimal.ZERO;
        Iterator<?> ite = simulacoes.iterator();

        // Soma os valores sem e com juros das simula√ß√µes
        while (ite.hasNext()) {
            simVO = (DynamicVO) ite.next();
            totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
            totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
        }

        BigDecimal txJuro = BigDecimal.ZERO;
        try {
            // Rate in percent from the summed simulations: VALOR 1000 and VALORLIQUIDO 1050 give
            // 1050/1000 - 1 = 0.05, times 100 = 5. A zero VALOR total makes the division throw,
            // and the rate then falls back to zero.
            txJuro = totalComJuros.divide(totalSemJuros, new MathContext(64, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L));
        } catch (Exception e) {
            txJuro = BigDecimal.ZERO;
        }

        return txJuro;
    }

    /**
     * Retorna o indice
     *
     * @param nuNota
     * @param codTipVenda
     * @return
     * @throws Exception
     */
    public static BigDecimal getIndiceSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO simVO;
        Collection<?> simulacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento",
                "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[] { nuNota, codTipVenda }));

        BigDecimal indice = BigDecimal.ONE;
        // With no simulations the index is one, so multiplying by it changes nothing.
        if (simulacoes.isEmpty()) {
            return indice;
        }

        BigDecimal totalSemJuros = BigDecimal.ZERO;
        BigDecimal totalComJuros = BigDecimal.ZERO;
        Iterator<?> ite = simulacoes.iterator();

        // Soma os valores sem e com juros das simula√ß√µes
        while (ite.hasNext()) {
            simVO = (DynamicVO) ite.next();
            totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
            totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
        }

        try {
            // Inverse ratio of the rate above: 1000/1050 is about 0.952. A zero VALORLIQUIDO total
            // makes the division throw, and the index stays at one.
            indice = totalSemJuros.divide(totalComJuros, new MathContext(128, RoundingMode.HALF_UP));
        } catch (Exception e) {
        }

        return indice;
    }

    /**
     * Avalia se deve atualizar estoque de MP
     *
     * @param usoProd
     * @param reserva
     * @return
     * @throws Exception
     */
    public static boolean usaAutalestMP(String usoProd, String reserva) throws Exception {
        // Raw-material items that do not reserve always update raw-material stock. USOPROD D does
        // so only when either parameter is on.
        if ("M".equals(usoProd) && "N".equals(reserva)) {
            return true;
        }

        if ("D".equals(usoProd) && (MGECoreParameter.getParameterAsBoolean("com.calcular.desconto.indenizacao") || MGECoreParameter.getParameterAsBoolean("com.considerar.atualestmp.produto.kit"))) {
            return true;
        }

        return false;
    }

    public static void validaConfTopNotaOrigParaTopDest(DynamicVO cabOrigemVO, DynamicVO topFaturaVO) throws Exception {

        boolean validarReservaTopOrigem = MGECoreParameter.getParameterAsBoolean("com.validar.reserva.top.origem.transferencia");

        // Se o parametro estiver definido como true e
        // se estiver sendo feito uma transferencia...
        if (validarReservaTopOrigem && cabOrigemVO != null && topFaturaVO != null && "T".equals(topFaturaVO.asString("TIPMOV"))) {

            DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

            if (topOrigemVO != null) {
                // Se a TOP origem estiver reservando no atual estoque e
                // validando estoque, e a TOP destino baixar com atualiza√ß√£o adiada
                if ("R".equals(topOrigemVO.asString("ATUALEST")) && "S".equals(topOrigemVO.asString("VALEST")) && "B".equals(topFaturaVO.asString("ATUALEST"))
                        && "S".equals(topFaturaVO.asString("ADIARATUALEST"))) {

                    StringBuilder sb = new StringBuilder();
                    sb.append(I18nServerSideBundle.getString("qdoTopBxEst", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("qdoTopAtuEstConf", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("qdoTopValEstRes", ComercialUtils.class));
                    sb.append(I18nServerSideBundle.getString("nroUnico", ComercialUtils.class)).append(cabOrigemVO.asBigDecimal("NUNOTA").toString());

                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02653", new Exception(sb.toString()));
                }
            }
        }
    }

    public static void atualizarAtualEstoque(DynamicVO iteVO, DynamicVO cabVO) throws Exception {
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
        // RESERVA must be set first because the stock rules below read it.
        if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("RESERVA", "S");
        } else {
            iteVO.setProperty("RESERVA", "N");
        }

        // A deferred update on an unreleased, non-reserving item does not move stock yet.
        if (tipoOperacaoVO.asBoolean("ADIARATUALEST") && !"L".equals(iteVO.getProperty("STATUSNOTA")) && "N".equals(iteVO.getProperty("RESERVA"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
        } else if (usaAutalestMP(iteVO.asString("USOPROD"), iteVO.asString("RESERVA"))) {
            // An ATUALESTMP of 2 is stored as 1. Other values are copied as they are, with zero
            // when empty.
            iteVO.setProperty("ATUALESTOQUE", tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP").compareTo(BigDecimal.valueOf(2L)) == 0 ? BigDecimal.ONE : tipoOperacaoVO.asBigDecimalOrZero("ATUALESTMP"));
        } else if ("B".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            // ATUALEST B lowers stock (-1), N leaves it (0), and E and R raise it (1). Any other
            // value keeps ATUALESTOQUE unchanged.
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
        } else if ("N".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimalUtil.ZERO_VALUE);
        } else if ("E".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
        } else if ("R".equals(tipoOperacaoVO.asString("ATUALEST"))) {
            iteVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
        }

        // Third-party stock is off when the TOP disables it or USOPROD is S.
        if ("N".equals(tipoOperacaoVO.asString("ATUALESTTERC")) || "S".equals(iteVO.getProperty("USOPROD"))) {
            iteVO.setProperty("TERCEIROS", "N");
            iteVO.setProperty("ATUALESTTERC", "N");
        } else if ("P".equals(tipoOperacaoVO.asString("ATUALESTTERC"))
                || "T".equals(tipoOperacaoVO.asString("ATUALESTTERC"))) {

            // A pending deferral turns third-party stock off until the update happens.
            if (adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)) {
                iteVO.setProperty("TERCEIROS", "N");
                iteVO.setProperty("ATUALESTTERC", "N");
            } else {
                iteVO.setProperty("TERCEIROS", "S");

                iteVO.setProperty("ATUALESTTERC", tipoOperacaoVO.asString("ATUALESTTERC"));
            }

        } else {

            if (adiarAtualizacaoEstoque(iteVO, tipoOperacaoVO)) {
                iteVO.setProperty("TERCEIROS", "N");
                iteVO.setProperty("ATUALESTTERC", "N");
            } else {
                preparaAtualizaoEstoqueTerceirosItemNota(iteVO, cabVO.asBigDecimal("CODPARC"), tipoOperacaoVO.asString("ATUALESTTERC"),
                        EntityFacadeFactory.getDWFFacade());
            }

        }

    }

    /**
     * Deferral applies only to pending items (STATUSNOTA P) that do not reserve.
     */
    private static boolean adiarAtualizacaoEstoque(DynamicVO itemVO, DynamicVO topVO) {
        return "S".equals(topVO.asString("ADIARATUALEST")) && "P".equals(itemVO.asString("STATUSNOTA")) && "N".equals(itemVO.asString("RESERVA"));
    }
    
}
