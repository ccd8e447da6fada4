package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;

public class CentralFaturamento {
	/**
	 * Intermediate divisions keep 64 digits, HALF_UP, and only the final result is rounded to 2
	 * places.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private ConfiguracaoFaturamento cfg;
    private DynamicVO cabOrigemVO;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean paramCopiaRatCen;
    private boolean paramDescIndenizacao;
    private int paramTopFechaLote;
    /**
     * These counters belong to the instance and are never reset. Copying the same entity again
     * continues the numbering instead of restarting at 1.
     */
    private int sequenciaMot = 1;
    private int sequenciaST = 1;
    private int sequenciaUM = 1;
    private int sequenciaDA = 1;
    private int sequenciaNT = 1;
    private int sequenciaVP = 1;
    private int sequenciaCM = 1;
    private int sequenciaCEN = 1;
    private boolean paramForcarBaseVlrISSNuloFaturQuandoZerado;

    //Retirar o ST de fretes, seguros, despesas acessorias et caetera
    private void desembutirSTdasDespesasAcessorias(PersistentLocalEntity cabEntity) throws Exception {
    	DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
    	
    	// Precisamos atualizar os valores de despesas acessórias e frete
    	ImpostosHelpper impostosHelpper = new ImpostosHelpper();
    	// The proportional calculation runs before the TGFDIN sums are read below.
    	impostosHelpper.carregarNota(cabVO);
    	impostosHelpper.calcularImpostosProporcional();
    	
        boolean desembutirIPI = cabVO.asBoolean("TipoOperacao.IPIEMBUT");
        
    	ResultSet rset = null;
        NativeSql queTotaisDespAcessorias = null;

        try {

        	queTotaisDespAcessorias = new NativeSql(jdbcWrapper);
            queTotaisDespAcessorias.appendSql("SELECT RESUMO.*");
            queTotaisDespAcessorias.appendSql("		, (ST_FRETE + IPI_FRETE + ST_SEGURO + IPI_SEGURO + ST_DESTAQUE + IPI_DESTAQUE + ST_EMBALAGEM + IPI_EMBALAGEM + ST_JURO + IPI_JURO) AS TOTAL_IMP");
            queTotaisDespAcessorias.appendSql("			FROM (SELECT");
            queTotaisDespAcessorias.appendSql("        			SUM (CASE WHEN CODINC = 3 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_FRETE");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 3 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_FRETE");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 4 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_SEGURO");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 4 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_SEGURO");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 5 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_DESTAQUE");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 5 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_DESTAQUE");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 6 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_EMBALAGEM");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 6 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_EMBALAGEM");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 7 AND CODIMP = 2 THEN VALOR ELSE 0 END) AS ST_JURO");
            queTotaisDespAcessorias.appendSql("        			, SUM (CASE WHEN CODINC = 7 AND CODIMP = 3 THEN VALOR ELSE 0 END) AS IPI_JURO");
            queTotaisDespAcessorias.appendSql("						FROM TGFDIN");
            queTotaisDespAcessorias.appendSql("            				WHERE CODINC IN (3, 4, 5, 6, 7)");
            queTotaisDespAcessorias.appendSql("                 			AND CODIMP IN (2, 3)");
            queTotaisDespAcessorias.appendSql("                 			AND NUNOTA = :NUNOTA) RESUMO");
            queTotaisDespAcessorias.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            
            rset = queTotaisDespAcessorias.executeQuery();
            
            // The aggregate query always returns one row. When the note has no matching TGFDIN
            // rows the SUMs are NULL, getDouble reads 0, and nothing is adjusted.
            if (rset.next() && rset.getDouble("TOTAL_IMP") > 0) {
            	
            	// Each expense is adjusted only when it is positive. This also keeps the divisor
            	// in ajustaVlrDespAcessoriaSTEmbutido non-zero.
            	if (cabVO.asDouble("VLRFRETE") > 0) {
	            	cabVO.setProperty("VLRFRETE", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRFRETE"), rset.getBigDecimal("ST_FRETE"), rset.getBigDecimal("IPI_FRETE")));
            	}
            	
            	if (cabVO.asDouble("VLRSEG") > 0) {
	            	cabVO.setProperty("VLRSEG", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRSEG"), rset.getBigDecimal("ST_SEGURO"), rset.getBigDecimal("IPI_SEGURO")));
            	}
            	
            	if (cabVO.asDouble("VLRDESTAQUE") > 0) {
	            	cabVO.setProperty("VLRDESTAQUE", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRDESTAQUE"), rset.getBigDecimal("ST_DESTAQUE"), rset.getBigDecimal("IPI_DESTAQUE")));
            	}
            	
            	if (cabVO.asDouble("VLREMB") > 0) {
	            	cabVO.setProperty("VLREMB", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLREMB"), rset.getBigDecimal("ST_EMBALAGEM"), rset.getBigDecimal("IPI_EMBALAGEM")));
            	}
            	
            	if (cabVO.asDouble("VLRJURO") > 0) {
            		cabVO.setProperty("VLRJURO", ajustaVlrDespAcessoriaSTEmbutido(desembutirIPI, cabVO.asBigDecimalOrZero("VLRJURO"), rset.getBigDecimal("ST_JURO"), rset.getBigDecimal("IPI_JURO")));
            	}
            		            	
            	// The adjusted expenses are stored before a fresh ImpostosHelpper loads the
            	// header. The first helper was loaded with the old values.
            	cabEntity.setValueObject((EntityVO) cabVO);
            	
            	// Atualizar as alíquotas como base nos novos valores do cabeçalho 
            	impostosHelpper = new ImpostosHelpper();
            	impostosHelpper.carregarNota(cabVO);
            	impostosHelpper.recalculaICMSCab();
            	
            	ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimalOrZero("NUNOTA"), true);
            	
            	cabVO.setProperty("VLRNOTA", impostosHelpper.calcularTotalNota(cabVO.asBigDecimalOrZero("NUNOTA"), resultadoTotalItens));
            	
            	cabEntity.setValueObject((EntityVO) cabVO);
            	
            	//Refazer o financeiro obrigatoriamente;
        		CentralFinanceiro financeiro = new CentralFinanceiro();
        		// The financial is rebuilt after VLRNOTA is recalculated and stored.
        		financeiro.inicializaNota(cabVO.asBigDecimalOrZero("NUNOTA"));
        		financeiro.refazerFinanceiro();
            }
            
            // apagamos os impostos e as bases calculadas (não digitados) das despesas acessórias
    		FinderWrapper delFinder = null;
    		
    		// This runs whether or not any expense was adjusted. It keeps typed rows (DIGITADO =
    		// 'S') and covers more codes than the query above: CODIMP 1, 6, 7 and CODINC 8 as
    		// well.
    		delFinder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.DIGITADO <> 'S' and this.CODIMP IN (1,2,3,6,7) and this.CODINC IN (3,4,5,6,7,8)", new Object[] {cabVO.asBigDecimalOrZero("NUNOTA")});
    		dwfEntityFacade.removeByCriteria(delFinder);
            
        } finally {
        	JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTotaisDespAcessorias);
        }
    }
    
    private BigDecimal ajustaVlrDespAcessoriaSTEmbutido(boolean desembutirIPI, BigDecimal valor, BigDecimal vlrST, BigDecimal vlrIPI) {
    	BigDecimal novoValor = valor;
    	BigDecimal vlrTotalImpostos = BigDecimalUtil.getValueOrZero(vlrST);
    	
    	if (desembutirIPI) {
    		vlrTotalImpostos = vlrTotalImpostos.add(BigDecimalUtil.getValueOrZero(vlrIPI));
    	}
    	
    	// With no positive tax total the value comes back unchanged. IPI only counts when the TOP
    	// embeds it (IPIEMBUT).
    	if (vlrTotalImpostos.doubleValue() > 0) {
    		// Antes de alterar o valor do frete removemos os impostos que foram cobrados se há ST ou IPIEMBUT na TOP de faturamento
    		BigDecimal valorComImpostos = valor.add(vlrTotalImpostos);
    		
    		// Treats valor as already holding the taxes and takes them out proportionally: valor /
    		// ((valor + taxes) / valor). With a freight of 100.00 and 10.00 of ST it gives 100 /
    		// 1.1 = 90.909..., rounded to 90.91. It divides by valor, so callers must pass a
    		// non-zero value.
    		novoValor = BigDecimalUtil.getRounded(valor.divide(valorComImpostos.divide(valor, mathCtx), mathCtx), 2);
    	}
    	
    	return novoValor;
    }

    private void duplicaRelacionamentoCab(String entityName,
    		BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
    	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    	DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaOrig});
    	// The rows come from the original header's relation and are re-created under nuNotaDest.
    	Collection<DynamicVO> destino = cabVO.asCollection(entityName);
    	for (DynamicVO destinoVO : destino) {
    		// References are cleared so the copy is created as a new row under the new NUNOTA.
    		destinoVO.clearReferences();
    		destinoVO.setProperty("NUNOTA", nuNotaDest);

    		// Atribui nova sequência às entidades que a têm na chave
    		if ("MotoristaCTe".equals(entityName)) {
    			destinoVO.setProperty("SEQMOT", BigDecimal.valueOf(this.sequenciaMot++));
    		}

    		if ("SeguroTransporte".equals(entityName)) {
    			destinoVO.setProperty("SEQSEG", BigDecimal.valueOf(this.sequenciaST++));
    		}

    		if ("UnidadeMedida".equals(entityName)) {
    			destinoVO.setProperty("SEQMED", BigDecimal.valueOf(this.sequenciaUM++));
    		}
    		if ("DocumentoAnterior".equals(entityName)) {
    			destinoVO.setProperty("SEQDANT", BigDecimal.valueOf(this.sequenciaDA++));
    		}
    		if ("NotaConhecimentoTransporte".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaNT++));
    		}
    		if ("ValePedagio".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaVP++));
    		}
    		if ("ComissaoMultipla".equals(entityName)) {
    			destinoVO.setProperty("CODVEND", BigDecimal.valueOf(this.sequenciaCM++));
    		}
    		if ("ColetaEntregaPorNota".equals(entityName)) {
    			destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(this.sequenciaCEN++));
    		}

    		dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
    	}
    }

    /**
     * Returns false only when the TOP has a conferencia configuration whose MOMENTOCONFERENCIA is
     * "C". Without a configuration it returns true.
     */
    private boolean podeConfirmar() {
        boolean result = true;
        DynamicVO configConferenciaVO = topFaturaVO
                .asDymamicVO("ConfiguracaoConferencia");
        if ((configConferenciaVO != null)
                && ("C".equals(configConferenciaVO
                .asString("MOMENTOCONFERENCIA")))) {
            result = false;
        }
        return result;
    }

    private void validaDAV(BigDecimal nuNota) throws Exception {
        NativeSql queValidaDAV = new NativeSql(jdbcWrapper);
        queValidaDAV.appendSql("SELECT TPO.BASENUMERACAO ");

        queValidaDAV.appendSql("FROM TGFCAB CAB ");
        queValidaDAV.appendSql(" , TGFTOP TPO ");

        queValidaDAV.appendSql("WHERE CAB.NUNOTA = :NUNOTA ");
        queValidaDAV.appendSql("AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
        // Joining on DHALTER = DHTIPOPER picks the TOP version recorded on the note.
        queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");

        queValidaDAV.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = queValidaDAV.executeQuery();
        // With no row, baseNumeracao is "", so a cupom fiscal TOP rejects the note.
        String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO")
                : "";
        rset.close();

        if ((!"A".equals(baseNumeracao))
                && ("S".equals(topFaturaVO.asString("CUPOMFISCAL"))))
            throw (Exception) SKError.registry(
                    TSLevel.ERROR,
                    "CORE_E04679",
                    new Exception(
                            "Só é permitido faturar para cupom fiscal pedido 'DAV'."));
    }

    public BigDecimal gerarNotaComplementoCupomFiscal(
            Collection<BigDecimal> notasSelecao, String nuCupons,
            JdbcWrapper jdbc) throws Exception {
        this.jdbcWrapper = jdbc;
        // The first note of the selection is the origin. An empty selection fails here, because
        // iterator().next() throws.
        abreCabecalhoNotaOrigem((BigDecimal) notasSelecao.iterator().next(),
                true, true);

        this.topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO
                .asBigDecimal("CODEMP"));
        this.cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO
                .asBigDecimal("CODEMP")));
        this.cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
        this.cfg.setDtEntSai(TimeUtils.getNow());

        NativeSql queSomaIte = new NativeSql(this.jdbcWrapper);
        queSomaIte
                .appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ")
                .appendSql(
                        SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
        // For the lot-closing TOP, items with USOPROD 'M' are left out.
        if (this.cabOrigemVO.asInt("CODTIPOPER") == this.paramTopFechaLote) {
            queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
        }

        ResultSet rset = queSomaIte.executeQuery();
        // The cursor stays on the first item row when it is handed to inclui below.
        if (!rset.next()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04680",
                    new Exception("Não encontramos produtos. Cancelando a operação."));
        }

        DynamicVO cabVO = (DynamicVO) incluiCab(true, null).getValueObject();

        // Discounts are summed only when several notes are merged. With one note, the values
        // incluiCab set are kept. Null sums become zero.
        if (notasSelecao.size() > 1) {
            NativeSql queSumDescCab = new NativeSql(this.jdbcWrapper);
            queSumDescCab
                    .appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
            queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
            queSumDescCab
                    .appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");

            queSumDescCab.appendSql(" FROM TGFCAB CAB ");
            queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
            queSumDescCab
                    .appendSql(" AND ")
                    .appendSql(
                            SQLUtils.buildINClauseByValues("CAB.NUNOTA",
                                    notasSelecao));

            ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();

            if (rsetQueSumDescCab.next()) {
                cabVO.setProperty("VLRDESCTOTITEM", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCTOTITEM")));
                cabVO.setProperty("VLRDESCTOT", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCTOT")));
                cabVO.setProperty("VLRDESCSERV", BigDecimalUtil
                        .getValueOrZero(rsetQueSumDescCab
                                .getBigDecimal("VLRDESCSERV")));
            }
        }

        cabVO.setProperty("NUMCOTACAO", null);
        cabVO.setProperty("CODFUNC", null);
        
        // For NFC-e the observation is always written. Otherwise it is written only when nuCupons
        // is non-empty.
        if (ComercialUtils.ehModeloDocumentoFiscalNFCE(this.cabOrigemVO)) {
        	cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e(s): " + nuCupons);
        } else if(StringUtils.getEmptyAsNull(nuCupons) != null) {
        	cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
        }

        BigDecimal result = inclui(cabVO, rset, null, true, true, notasSelecao);
        // The CFO is updated only when inclui returned a non-zero note number.
        if (result.intValue() != 0) {
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);

            impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
        }
        BigDecimal nuNotaOrig = this.cabOrigemVO.asBigDecimal("NUNOTA");
        duplicarLancComissao(nuNotaOrig, result);
        duplicarColetaEntrega(nuNotaOrig, result);

        // The header is re-read so the liberação copy sees the persisted TipoOperacao.
        cabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota", new Object[]{result});
        LiberacaoAlcadaHelper
                .duplicaLib(this.jdbcWrapper, nuNotaOrig, result, cabVO
                        .asDymamicVO("TipoOperacao"));
        if (this.paramCopiaRatCen) {
            ComercialUtils.duplicarRateio(nuNotaOrig, result,
                    this.dwfEntityFacade);
        }

        return result;
    }

    private void proporcional(DynamicVO itemVO, BigDecimal qtdOri,
                              BigDecimal qtdEnt) {
        // If either quantity is null or zero, the product is 0 and no field is rescaled. This also
        // keeps qtdOri from being a zero divisor.
        if ((BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil
                .getValueOrZero(qtdEnt).doubleValue()) != 0.0) {
            for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
                double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
                // This reads as valor > 0 || (!paramDescIndenizacao && !isSetNull...). With
                // paramDescIndenizacao on, only positive values are rescaled. With it off, zero
                // BASEISS/VLRISS under the ISS parameter are left untouched.
                if ((valor > 0.0)
                        || (!this.paramDescIndenizacao)
                        && (!isSetNullBaseVlrISSQuandoZerado(CAMPOS_TOTAL_ITEM[i],
                        valor)))
                    itemVO.setProperty(
                            CAMPOS_TOTAL_ITEM[i],
                            BigDecimalUtil.getRounded(valor
                                    / qtdOri.doubleValue()
                                    * qtdEnt.doubleValue(), 2));
            }
        }
    }

    /**
     * True only when the parameter is on, the field is BASEISS or VLRISS, and the value is exactly
     * zero.
     */
    public boolean isSetNullBaseVlrISSQuandoZerado(String fieldName, double valor) {
        return (this.paramForcarBaseVlrISSNuloFaturQuandoZerado)
                && (Arrays.asList(new String[]{"BASEISS", "VLRISS"})
                .contains(fieldName)) && (valor == 0.0D);
    }
}
