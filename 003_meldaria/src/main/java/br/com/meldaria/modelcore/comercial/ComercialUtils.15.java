package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ComercialUtils {

	/**
	 * Supplies NUTAB lazily for getCodTab, and is consulted only when no nutab was set directly.
	 */
	public interface RecuperaCodTab {
		BigDecimal getNuTab() throws Exception;
	}

	private static int getCodTab(EntityFacade dwfEntityFacade, ParametrosPercentualPromocao params) throws Exception {
		// -1 is returned when neither source is set or when no TabelaPreco matches; only
		// FinderException is swallowed, so other errors still propagate.
		int codTab = -1;
		// nutab takes precedence, and recuperaCodTab is only called when nutab is null.
		if (params.getNutab() != null || params.recuperaCodTab != null) {
			DynamicVO tabVo = null;
			try {
				tabVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"TabelaPreco",
						params.getNutab() != null ? params.getNutab() : params.recuperaCodTab.getNuTab());
				codTab = tabVo.asInt("CODTAB");
			} catch (FinderException e) {
			}
		}
		return codTab;
	}

	private static String getControle(String controle) throws Exception {
		// The parameter is unboxed to a primitive boolean, so it must be set; a null value fails
		// here.
		boolean paramUsaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		if (paramUsaControleCusto && StringUtils.getEmptyAsNull(controle) != null) {
			return controle;
		} else {
			// A single space, never null or empty, stands for "no control" when the parameter is
			// off or controle is blank.
			return " ";
		}
	}

	/**
	 * Counts each run of '9' in the mask into vetGraus, one slot per level. A run is stored only
	 * when a non-'9' character ends it, so "99.999.9" gives {2, 3} and the last run is not stored.
	 */
	private static void qtdDigitosPorGrau(String mascara, long[] vetGraus) {
		int vez = 0;
		long noves = 0;
		for (int i = 0; i < mascara.length(); i++) {
			if (mascara.charAt(i) == '9') {
				noves++;
			} else if (noves > 0) {
				// Runs beyond the array length are still counted in vez but are dropped.
				if (vez < vetGraus.length) {
					vetGraus[vez] = noves;
				}
				vez++;
				noves = 0;
			}
		}
	}

	private static void reservarEstoquePorOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTGFCAB = new NativeSql(jdbc);
			queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
			queTGFCAB.setNamedParameter("CODEMP", codEmp);
			queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

			NativeSql queTGFTOP = new NativeSql(jdbc);
			queTGFTOP.loadSql(ComercialUtils.class, "queTGFTOP_OC.sql");

			ResultSet rsetCab = queTGFCAB.executeQuery();
			while (rsetCab.next()) {
				if (ehTopDeAmostra(rsetCab.getBigDecimal("CODTIPOPER"))) {
					continue;
				}

				// The same statement is reused for every row, so the previous CODTIPOPER must be
				// cleared before the next one is bound.
				queTGFTOP.cleanParameters();
				queTGFTOP.setNamedParameter("CODTIPOPER", rsetCab.getBigDecimal("CODTIPOPER"));

				ResultSet rsetTop = queTGFTOP.executeQuery();
				// Any row from the operation-type query for a non-sample order aborts the whole
				// load order.
				if (rsetTop.next()) {
					throw new Exception("A funcionalidade de reserva de estoque por ordem de carga ainda não foi implementada.");
				}
			}
		} finally {
			// Closing the session in finally releases the connection even when the exception above
			// is thrown.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static boolean temPedidosPendentesOrdemCarga(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queTGFCAB = new NativeSql(jdbc);
			queTGFCAB.loadSql(ComercialUtils.class, "queTGFCAB_OC.sql");
			queTGFCAB.setNamedParameter("CODEMP", codEmp);
			queTGFCAB.setNamedParameter("ORDEMCARGA", ordemCarga);

			ResultSet rset = queTGFCAB.executeQuery();
			while (rset.next()) {
				// Sample orders are ignored, and the first other order is enough to return true.
				if (!ehTopDeAmostra(rset.getBigDecimal("CODTIPOPER"))) {
					return true;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return false;
	}

	public static String trimControleEstoque(String controle) {
		// Null, empty or all-blank input becomes a single space, matching the placeholder used by
		// getControle; "  A1 " becomes "A1".
		String result = controle == null ? " " : controle.trim();
		return result.length() > 0 ? result : " ";
	}

	public static Collection<String> getLisContEst(String lisContEst) {
		if (StringUtils.getEmptyAsNull(lisContEst) == null) {
			return null;
		} else {
			// CRLF is normalised first so the split on "\n" leaves no trailing '\r' in the items;
			// "A\r\nB\n" gives [A, B], since split drops trailing empty strings.
			lisContEst = lisContEst.replaceAll("\r\n", "\n");
			// Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
			return Arrays.asList(lisContEst.split("\n"));
		}
	}

	/**
	 * Lança exceção se o caixa de algum movimento estiver fechado ou pertencer a outro usuário.
	 */
	private static void validarExclusaoDoCaixa(FinderWrapper critMovCaixa, BigDecimal codUsuLogado, EntityFacade entityFacade) throws Exception {
		// An empty result passes without error, and the first offending movement stops the check.
		Collection<PersistentLocalEntity> movCaixaEntities = entityFacade.findByDynamicFinder(critMovCaixa);

		for (PersistentLocalEntity movCaixa : movCaixaEntities) {
			DynamicVO movCaixaVO = (DynamicVO) movCaixa.getValueObject();
			DynamicVO controleCaixaVO = movCaixaVO.asDymamicVO("ControleCaixa");
			if (controleCaixaVO.getProperty("DTFECHAMENTO") != null) {
				throw new IllegalStateException("O caixa deste cupom já está fechado.");
			}

			// Owners are compared by intValue, so codUsuLogado must not be null.
			if (codUsuLogado.intValue() != movCaixaVO.asBigDecimal("CODUSU").intValue()) {
				throw new IllegalStateException("Este cupom pertence a outro usuário. CODUSU: " + movCaixaVO.asBigDecimal("CODUSU").toString());
			}
		}
	}

	/**
	 * Ajusta o vencimento caso o mesmo caia em um fim de semana (ou feriado) e trate a flexibilidade do calculo de vencimento
	 */
	private static Timestamp vctAjustado(Timestamp dtVenc, int maximoMinimo) throws Exception {
		if (maximoMinimo == 0) {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtVenc.getTime());
			// Dia util anterior
			cal.add(GregorianCalendar.DAY_OF_MONTH, -1);

			// Verificar se não é domingo, se sim volta para sexta.
			if (cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY) {
				// Going back two more days from Sunday skips the whole weekend and lands on
				// Friday.
				cal.add(GregorianCalendar.DAY_OF_MONTH, -2);
			}

			Timestamp dtAtual = new Timestamp(cal.getTimeInMillis());
			// Verificar se é feriado, se sim, volta mais um dia e verifica de novo.
			if (FeriadoUtil.isFeriado(dtAtual)) {
				// The recursion steps back one more day from the holiday, so it repeats until it
				// reaches a day that is not a holiday.
				return vctAjustado(dtAtual, maximoMinimo);
			}
			// Se o dia é util, volta para frente e ajusta o vencimento.
			cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
			return new Timestamp(cal.getTimeInMillis());
		} else {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(dtVenc.getTime());
			// Verificar se é fim de semana, se sim, avança para o próximo dia útil.
			if (cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SUNDAY || cal.get(GregorianCalendar.DAY_OF_WEEK) == GregorianCalendar.SATURDAY) {
				// The holiday check below runs on the date after this weekend move, not on the
				// original date.
				cal.setTimeInMillis(TimeUtils.weekendFoward(cal.getTimeInMillis()));
			}

			// Verificar se é feriado, se sim, avança mais um dia e verifica de novo.
			if (FeriadoUtil.isFeriado(new Timestamp(cal.getTimeInMillis()))) {
				cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
				// Recursing re-runs the weekend check, so a holiday that falls on a Friday is
				// pushed on through the weekend before it is checked again.
				return vctAjustado(new Timestamp(cal.getTimeInMillis()), maximoMinimo);
			}

			return new Timestamp(cal.getTimeInMillis());
		}
	}

	public static DynamicVO getTopImpFiscal(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codTopImpFiscal = BigDecimal.ZERO;
		try {
			DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			// Any failure reading the company record is swallowed and leaves zero, which moves on
			// to the global parameter below.
			codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
		} catch(Exception e) {}

		// BigDecimal.equals is scale-sensitive, so only a zero with scale 0 counts as unset here.
		if(codTopImpFiscal.equals(BigDecimal.ZERO)) {
			codTopImpFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"));
		}

		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			throw new Exception("O parâmetro \"TOPIMPFISCAL\" ou as preferências da empresa não foram definidos com a TOP para NF.");
		}

		Collection<DynamicVO> topsImpFiscalVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTopImpFiscal));
		if (topsImpFiscalVO.isEmpty()) {
			throw new Exception("TOP definida no parâmetro \"TOPIMPFISCAL\" não existe");
		}

		// Only the first matching operation type is returned.
		return topsImpFiscalVO.iterator().next();
	}

	public static String getSerieImpFiscal(BigDecimal codEmp) throws Exception {
		String serieImpFiscal = (String) MGECoreParameter.getParameter("com.serie.impressao.cupomfiscal");
		// The global parameter wins; the company's SERIEACOMPCF is read only when the parameter is
		// null or empty.
		if (StringUtils.getEmptyAsNull(serieImpFiscal) == null) {
			try {
				DynamicVO empresaFinanceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
						codEmp);
				// If the company lookup fails, the method returns the parameter's own null or
				// empty value.
				serieImpFiscal = StringUtils.getNullAsEmpty(empresaFinanceiroVO.asString("SERIEACOMPCF"));
			} catch (Exception e) {
			}
		}
		return serieImpFiscal;
	}

	public static class IpiPorEmpresa {
		public boolean temIpi;
		public BigDecimal cstIpi;
		public BigDecimal enqIpi;
	}

	public static class DadosParcela {
		public BigDecimal valor;
		public Timestamp dtVenc;
		public Timestamp dtPrazo;
	}

	/**
	 * The fields are package-private with no setters, so only code in this package fills them;
	 * tipo takes the DESCONTO_* values.
	 */
	public static class DescontoPromocao {
		public static final int DESCONTO_EM_VALOR = 0;
		public static final int DESCONTO_EM_PERCENTUAL = 1;
		public static final int DESCONTO_VALOR_VENDA = 2;

		public static final int FINALIDADE_VALIDACAO = 0;
		public static final int FINALIDADE_ATUALIZACAO = 1;
		public static final int FINALIDADE_CONSULTA = 2;

		BigDecimal codLocal;
		BigDecimal nuPromocao;
		BigDecimal valor;
		BigDecimal valorVenda;
		boolean descontoPorQuantidade;
		int tipo;
		boolean liquidacao;

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}

		public int getTipo() {
			return tipo;
		}

		public BigDecimal getValor() {
			return valor;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}

		public boolean isDescontoPorQuantidade() {
			return descontoPorQuantidade;
		}

		public boolean isLiquidacao() {
			return liquidacao;
		}
	}

	public static class MontantesVolumeAlternativo {
		BigDecimal qtdVolAlternativo;
		BigDecimal vlrVolAlternativo;

		public MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo, BigDecimal vlrVolAlternativo) {
			this.qtdVolAlternativo = qtdVolAlternativo;
			this.vlrVolAlternativo = vlrVolAlternativo;
		}

		public BigDecimal getQtdVolAlternativo() {
			return qtdVolAlternativo;
		}

		public BigDecimal getVlrVolAlternativo() {
			return vlrVolAlternativo;
		}
	}

	/**
	 * Input and output holder for EPI checks: callers read back msgs and liberacoesSolicitadas,
	 * which the getters return as the live lists.
	 */
	public static class ParametrosEPI {
		private BigDecimal codCenCus;
		private BigDecimal codTipOper;
		private BigDecimal codEmp;
		private BigDecimal codFunc;
		private BigDecimal codProd;
		private BigDecimal diasValidade;
		private BigDecimal nuNota;
		private BigDecimal numItem;
		private BigDecimal qtdNeg;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
		private Collection<String> msgs = new ArrayList<String>();
		private String atualEst;
		private String tipMov;
		private Timestamp dtNeg;
		private boolean confirmando;
		private boolean epiDevolvido;
		private boolean epiVencido;
		private boolean exigeDevolucao;
		/**
		 * Validation of releases is on unless a caller turns it off.
		 */
		private boolean validarLiberacao = true;

		public void addLiberacaoSolicitada(LiberacaoSolicitada lib) {
			liberacoesSolicitadas.add(lib);
		}

		public void addMsg(String msg) {
			msgs.add(msg);
		}

		public String getAtualEst() {
			return atualEst;
		}

		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodFunc() {
			return codFunc;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public BigDecimal getDiasValidade() {
			return diasValidade;
		}

		public Timestamp getDtNeg() {
			return dtNeg;
		}

		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			return liberacoesSolicitadas;
		}

		public Collection<String> getMsgs() {
			return msgs;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public String getTipMov() {
			return tipMov;
		}

		public boolean isConfirmando() {
			return confirmando;
		}

		public boolean isEpiDevolvido() {
			return epiDevolvido;
		}

		public boolean isEpiVencido() {
			return epiVencido;
		}

		public boolean isExigeDevolucao() {
			return exigeDevolucao;
		}

		public boolean isValidarLiberacao() {
			return validarLiberacao;
		}

		public void setAtualEst(String atualEst) {
			this.atualEst = atualEst;
		}

		public void setCodCenCus(BigDecimal codCenCus) {
			// The setters for cost centre, operation type, company and employee map null to zero;
			// the other fields keep null as given.
			this.codCenCus = BigDecimalUtil.getValueOrZero(codCenCus);
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = BigDecimalUtil.getValueOrZero(codTipOper);
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = BigDecimalUtil.getValueOrZero(codEmp);
		}

		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = BigDecimalUtil.getValueOrZero(codFunc);
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setConfirmando(boolean confirmando) {
			this.confirmando = confirmando;
		}

		public void setDiasValidade(BigDecimal diasValidade) {
			this.diasValidade = diasValidade;
		}

		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		public void setEpiDevolvido(boolean epiDevolvido) {
			this.epiDevolvido = epiDevolvido;
		}

		public void setEpiVencido(boolean epiVencido) {
			this.epiVencido = epiVencido;
		}

		public void setExigeDevolucao(boolean exigeDevolucao) {
			this.exigeDevolucao = exigeDevolucao;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public void setValidarLiberacao(boolean validarLiberacao) {
			this.validarLiberacao = validarLiberacao;
		}
	}

	public static class ParametrosPercentualPromocao {
		BigDecimal codEmp;
		BigDecimal codLocal;
		BigDecimal codParc;
		BigDecimal codProd;
		BigDecimal codTab;
		BigDecimal codVend;
		BigDecimal nuNota;
		/**
		 * nutab and recuperaCodTab are the two ways getCodTab finds the price table; codTab is a
		 * separate value.
		 */
		BigDecimal nutab;
		BigDecimal qtdNeg;
		DynamicVO itemVO;
		DynamicVO tpvVO;
		RecuperaCodTab recuperaCodTab;
		Timestamp data;
		int finalidade;

		boolean consultaProdutos;
		boolean permiteEmpresaDoUsuario;
		boolean tipNegComCodTab;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTab() {
			return codTab;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public Timestamp getData() {
			return data;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public int getFinalidade() {
			return finalidade;
		}

		public BigDecimal getNutab() {
			return nutab;
		}

		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		public DynamicVO getTpvVO() {
			return tpvVO;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public void setNutab(BigDecimal nutab) {
			this.nutab = nutab;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setItemVO(DynamicVO itemVO) {
			this.itemVO = itemVO;
		}

		public void setTpvVO(DynamicVO tpvVO) {
			this.tpvVO = tpvVO;
		}

		public void setRecuperaCodTab(RecuperaCodTab recuperaCodTab) {
			this.recuperaCodTab = recuperaCodTab;
		}

		public void setData(Timestamp data) {
			this.data = data;
		}

		public void setFinalidade(int finalidade) {
			this.finalidade = finalidade;
		}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public boolean isConsultaProdutos() {
			return consultaProdutos;
		}

		public void setConsultaProdutos(boolean consultaProdutos) {
			this.consultaProdutos = consultaProdutos;
		}

		public boolean isTipNegComCodTab() {
			return tipNegComCodTab;
		}

		public void setTipNegComCodTab(boolean tipNegComCodTab) {
			this.tipNegComCodTab = tipNegComCodTab;
		}

		public void setPermiteEmpresaDoUsuario(boolean permite) {
			permiteEmpresaDoUsuario = permite;
		}
	}

	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}
}
