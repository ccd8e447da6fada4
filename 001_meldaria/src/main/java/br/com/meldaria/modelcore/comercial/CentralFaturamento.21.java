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
import java.util.Collection;

public class CentralFaturamento {
	/**
	 * Sixty-four digits with HALF_UP, used for the intermediate divisions, where a quotient such
	 * as 100 / 1.1 does not terminate and a plain BigDecimal.divide would throw
	 * ArithmeticException.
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
	 * These counters start at 1 and are never reset, so repeated copies through the same instance
	 * keep numbering upward instead of restarting.
	 */
	private int sequenciaMot = 1;
    private int sequenciaST = 1;
    private int sequenciaUM = 1;
    private int sequenciaDA = 1;
    private int sequenciaNT = 1;
    private int sequenciaVP = 1;
    private int sequenciaCM = 1;
    private int sequenciaCEN = 1;
	
	private void desembutirSTdasDespesasAcessorias(PersistentLocalEntity cabEntity) throws Exception {
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
		ImpostosHelpper impostosHelpper = new ImpostosHelpper();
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
			
			// SUM over no matching rows still returns one row with NULL totals, and getDouble
			// reads NULL as 0, so a note without ST or IPI on accessory expenses skips the
			// adjustment.
			if (rset.next() && rset.getDouble("TOTAL_IMP") > 0) {
				//Ajustar campos de despesas acessórias na nota destino.
				if (cabVO.asDouble("VLRFRETE") > 0) {
					// Each expense is adjusted only when it is positive, which also keeps zero out
					// of the divisor in ajustaVlrDespAcessoriaSTEmbutido.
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
				
				// The adjusted expenses go back to the entity before the helper reloads the note,
				// so the ICMS recalculation starts from the reduced values.
				cabEntity.setValueObject((EntityVO) cabVO);
				
				//Atualiza impostos gravados na nota após atualizar as despesas acessórias.
				impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.recalculaICMSCab();
				
				//Atualiza o valor total da nota, já que a ST foi desmembrada
				ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimalOrZero("NUNOTA"), true);
				cabVO.setProperty("VLRNOTA", impostosHelpper.calcularTotalNota(cabVO.asBigDecimalOrZero("NUNOTA"), resultadoTotalItens));
				cabEntity.setValueObject((EntityVO) cabVO);
				
				//Atualiza financeiro
				CentralFinanceiro financeiro = new CentralFinanceiro();
				financeiro.inicializaNota(cabVO.asBigDecimalOrZero("NUNOTA"));
				// The installments are rebuilt last, after VLRNOTA holds the new total.
				financeiro.refazerFinanceiro();
			}
			
			//Remove o histórico de cálculo de impostos não digitado desta nota.
			FinderWrapper delFinder = null;
			// This runs whether or not any value was adjusted, and it covers a wider set of taxes
			// and incidences than the query above reads.
			delFinder = new FinderWrapper("ImpostoItemNota", "this.NUNOTA = ? and this.DIGITADO <> 'S' and this.CODIMP IN (1,2,3,6,7) and this.CODINC IN (3,4,5,6,7,8)", new Object[] {cabVO.asBigDecimalOrZero("NUNOTA")});
			dwfEntityFacade.removeByCriteria(delFinder);
		} finally {
			// Both resources are released even when the adjustment or the removal throws.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTotaisDespAcessorias);
		}
	}

	//Retira do valor a ST (e o IPI, se configurado) embutida nele.
	private BigDecimal ajustaVlrDespAcessoriaSTEmbutido(boolean desembutirIPI, BigDecimal valor, BigDecimal vlrST, BigDecimal vlrIPI) {
		// With no positive tax total the value is returned unchanged. The caller must pass a
		// nonzero valor, because it is the divisor.
		BigDecimal novoValor = valor;
		BigDecimal vlrTotalImpostos = BigDecimalUtil.getValueOrZero(vlrST);
		if (desembutirIPI) {
			vlrTotalImpostos = vlrTotalImpostos.add(BigDecimalUtil.getValueOrZero(vlrIPI));
		}
				
		if (vlrTotalImpostos.doubleValue() > 0.0) {
			BigDecimal valorComImpostos = valor.add(vlrTotalImpostos);
			novoValor = BigDecimalUtil.getRounded(valor.divide(valorComImpostos.divide(valor, mathCtx), mathCtx), 2);
		}
		
		return novoValor;
	}

	/**
	 * The origin header is read again on every call, and each related row is recreated under
	 * nuNotaDest, taking the next value of the counter that matches its entity.
	 */
	private void duplicaRelacionamentoCab(String entityName, BigDecimal nuNotaOrig, BigDecimal nuNotaDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] {nuNotaOrig});
		Collection<DynamicVO> destino = cabVO.asCollection(entityName);
		for (DynamicVO destinoVO : destino) {
			destinoVO.clearReferences();
			destinoVO.setProperty("NUNOTA", nuNotaDest);
			if ("MotoristaCTe".equals(entityName)) {
				destinoVO.setProperty("SEQMOT", BigDecimal.valueOf(sequenciaMot++));
			}
			if ("SeguroTransporte".equals(entityName)) {
				destinoVO.setProperty("SEQSEG", BigDecimal.valueOf(sequenciaST++));
			}
			if ("UnidadeMedida".equals(entityName)) {
				destinoVO.setProperty("SEQMED", BigDecimal.valueOf(sequenciaUM++));
			}
			if ("DocumentoAnterior".equals(entityName)) {
				destinoVO.setProperty("SEQDANT", BigDecimal.valueOf(sequenciaDA++));
			}
			if ("NotaConhecimentoTransporte".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaNT++));
			}
			if ("ValePedagio".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaVP++));
			}
			if ("ComissaoMultipla".equals(entityName)) {
				destinoVO.setProperty("CODVEND", BigDecimal.valueOf(sequenciaCM++));
			}
			if ("ColetaEntregaPorNota".equals(entityName)) {
				destinoVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaCEN++));
			}
			dwfFacade.createEntity(entityName, (EntityVO) destinoVO);
		}
	}

	private boolean podeConfirmar() {
		boolean result = true;
		DynamicVO configConferenciaVO = topFaturaVO.asDymamicVO("ConfiguracaoConferencia");
		// Confirmation is blocked only when a conference configuration exists and its moment is
		// "C". Without a configuration the answer is true.
		if ((configConferenciaVO != null) && ("C".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA")))) {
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
		// Matching DHALTER with DHTIPOPER takes the version of the operation type that the note
		// was recorded with.
		queValidaDAV.appendSql("AND TPO.DHALTER = CAB.DHTIPOPER ");
		queValidaDAV.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = queValidaDAV.executeQuery();
		// When no row is found the base is empty, so the check below rejects it whenever the
		// target type is a fiscal coupon.
		String baseNumeracao = rset.next() ? rset.getString("BASENUMERACAO") : "";
		rset.close();
		if (!"A".equals(baseNumeracao) && "S".equals(topFaturaVO.asString("CUPOMFISCAL"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04679",
					new Exception("Só é permitido faturar para cupom fiscal pedido 'DAV'."));
		}
	}
	
	public BigDecimal gerarNotaComplementoCupomFiscal(Collection<BigDecimal> notasSelecao, String nuCupons, JdbcWrapper jdbc) throws Exception {
		jdbcWrapper = jdbc;
		// The first selected note serves as the origin header. An empty selection makes next()
		// throw NoSuchElementException.
		abreCabecalhoNotaOrigem(notasSelecao.iterator().next(), true, true);
		topFaturaVO = ComercialUtils.getTopImpFiscal(cabOrigemVO.asBigDecimal("CODEMP"));
		cfg.setSerie(ComercialUtils.getSerieImpFiscal(cabOrigemVO.asBigDecimal("CODEMP")));
		cfg.setTipMov(cabOrigemVO.asString("TIPMOV"));
		cfg.setDtEntSai(TimeUtils.getNow());
		NativeSql queSomaIte = new NativeSql(jdbcWrapper);
		queSomaIte.appendSql(" SELECT * FROM TGFITE WHERE (SEQUENCIA > 0) AND ")
			.appendSql(SQLUtils.buildINClauseByValues("NUNOTA", notasSelecao));
		if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
			queSomaIte.appendSql(" AND (USOPROD <> 'M') ");
		}
		ResultSet rset = queSomaIte.executeQuery();
		// The cursor stays on the first item row, and it is handed to inclui in that position.
		if (!rset.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04680",
					new Exception("Não encontramos produtos. Cancelando a operação."));
		}
		DynamicVO cabVO = (DynamicVO) incluiCab(true).getValueObject();
		// Discounts are summed across the headers only when more than one note is selected.
		if (notasSelecao.size() > 1) {
			NativeSql queSumDescCab = new NativeSql(jdbcWrapper);
			queSumDescCab.appendSql(" SELECT SUM(CAB.VLRDESCTOTITEM) AS VLRDESCTOTITEM ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCTOT) AS VLRDESCTOT ");
			queSumDescCab.appendSql(" , SUM(CAB.VLRDESCSERV) AS VLRDESCSERV ");
			queSumDescCab.appendSql(" FROM TGFCAB CAB ");
			queSumDescCab.appendSql(" WHERE CAB.NUNOTA <> 0 ");
			queSumDescCab.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", notasSelecao));

			ResultSet rsetQueSumDescCab = queSumDescCab.executeQuery();
			if (rsetQueSumDescCab.next()) {
				cabVO.setProperty("VLRDESCTOTITEM",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOTITEM")));
				cabVO.setProperty("VLRDESCTOT",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCTOT")));
				cabVO.setProperty("VLRDESCSERV",
						BigDecimalUtil.getValueOrZero(rsetQueSumDescCab.getBigDecimal("VLRDESCSERV")));
			}
		}
		cabVO.setProperty("NUMCOTACAO", null);
		cabVO.setProperty("CODFUNC", null);
		if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabOrigemVO)) {
			cabVO.setProperty("OBSERVACAO", "Baseado em NFC-e: " + cabOrigemVO.asBigDecimal("NUMNOTA"));
		} else if (StringUtils.getEmptyAsNull(nuCupons) != null) {
			cabVO.setProperty("OBSERVACAO", "CUPOM FISCAL: " + nuCupons);
		}
		BigDecimal result = inclui(cabVO, rset, null, true, true, notasSelecao);
		// CFOP is refreshed only when the new note number is nonzero.
		if (result.intValue() != 0) {
			ImpostosHelpper impostosHelpper = new ImpostosHelpper();
			impostosHelpper.carregarNota(cabVO);
			impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		}
		BigDecimal nuNotaOrig = cabOrigemVO.asBigDecimal("NUNOTA");
		duplicarLancComissao(nuNotaOrig, result);
		duplicarColetaEntrega(nuNotaOrig, result);
		// The new header is reloaded by its number so that duplicaLib receives its operation type.
		cabVO = (DynamicVO) (this.dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { result }));
		duplicaLib(nuNotaOrig, result, cabVO.asDymamicVO("TipoOperacao"));
		if (paramCopiaRatCen) {
			ComercialUtils.duplicarRateio(nuNotaOrig, result, this.dwfEntityFacade);
		}
		
		return result;
	}
	
	private void proporcional(DynamicVO itemVO, BigDecimal qtdOri, BigDecimal qtdEnt) {
		// The loop is skipped when either quantity is zero or null, since their product is then 0.
		// Example: a field of 50 with qtdOri 10 and qtdEnt 4 becomes 20.00.
		if (BigDecimalUtil.getValueOrZero(qtdOri).doubleValue() * BigDecimalUtil.getValueOrZero(qtdEnt).doubleValue() != 0) {			
			for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
				double valor = itemVO.asDouble(CAMPOS_TOTAL_ITEM[i]);
				// When paramDescIndenizacao is on, zero and negative fields are left as they are.
				if (valor > 0 || !paramDescIndenizacao) {
					itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
						BigDecimalUtil.getRounded(valor / qtdOri.doubleValue() * qtdEnt.doubleValue(), 2));
				}
			}
		}
	}
}
