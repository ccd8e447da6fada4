package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class ComercialUtils {

	/**
	 * Parâmetro para EPI
	 * 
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
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
		private Collection<String> msgs;
		private String atualEst;
		private String tipMov;
		private Timestamp dtNeg;
		private boolean confirmando;
		private boolean epiDevolvido;
		private boolean epiVencido;
		private boolean exigeDevolucao;
		private boolean validarLiberacao;

		/**
		 * Both collections start empty and non-null, so the add methods and getters work without
		 * setup. Liberation validation is on unless turned off.
		 */
		public ParametrosEPI() {
			this.liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
			this.msgs = new ArrayList<String>();
			this.validarLiberacao = true;
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada lib) {
			this.liberacoesSolicitadas.add(lib);
		}

		public void addMsg(String msg) {
			this.msgs.add(msg);
		}

		/**
		 * @return the atualEst
		 */
		public String getAtualEst() {
			return atualEst;
		}

		/**
		 * @return the codCenCus
		 */
		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		/**
		 * @return the codTipOper
		 */
		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		/**
		 * @return the codEmp
		 */
		public BigDecimal getCodEmp() {
			return codEmp;
		}

		/**
		 * @return the codFunc
		 */
		public BigDecimal getCodFunc() {
			return codFunc;
		}

		/**
		 * @return the codProd
		 */
		public BigDecimal getCodProd() {
			return codProd;
		}

		/**
		 * @return the diasValidade
		 */
		public BigDecimal getDiasValidade() {
			return diasValidade;
		}

		/**
		 * @return the dtNeg
		 */
		public Timestamp getDtNeg() {
			return dtNeg;
		}

		/**
		 * @return the liberacoesSolicitadas
		 */
		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			// Returns the live collection rather than a copy. Callers that add to it change this
			// object's state.
			return liberacoesSolicitadas;
		}

		/**
		 * @return the msgs
		 */
		public Collection<String> getMsgs() {
			return msgs;
		}

		/**
		 * @return the nuNota
		 */
		public BigDecimal getNuNota() {
			return nuNota;
		}

		/**
		 * @return the numItem
		 */
		public BigDecimal getNumItem() {
			return numItem;
		}

		/**
		 * @return the qtdNeg
		 */
		public BigDecimal getQtdNeg() {
			return qtdNeg;
		}

		/**
		 * @return the tipMov
		 */
		public String getTipMov() {
			return tipMov;
		}

		/**
		 * @return the confirmando
		 */
		public boolean isConfirmando() {
			return confirmando;
		}

		/**
		 * @return the epiDevolvido
		 */
		public boolean isEpiDevolvido() {
			return epiDevolvido;
		}

		/**
		 * @return the epiVencido
		 */
		public boolean isEpiVencido() {
			return epiVencido;
		}

		/**
		 * @return the exigeDevolucao
		 */
		public boolean isExigeDevolucao() {
			return exigeDevolucao;
		}

		/**
		 * @return the validarLiberacao
		 */
		public boolean isValidarLiberacao() {
			return validarLiberacao;
		}

		/**
		 * @param atualEst
		 *            the atualEst to set
		 */
		public void setAtualEst(String atualEst) {
			this.atualEst = atualEst;
		}

		/**
		 * @param codCenCus
		 *            the codCenCus to set
		 */
		public void setCodCenCus(BigDecimal codCenCus) {
			// Cost center, operation type, company and employee go through getValueOrZero. The
			// product, note, item, quantity and validity setters store the value exactly as given.
			this.codCenCus = BigDecimalUtil.getValueOrZero(codCenCus);
		}

		/**
		 * @param codTipOper
		 *            the codTipOper to set
		 */
		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = BigDecimalUtil.getValueOrZero(codTipOper);
		}

		/**
		 * @param codEmp
		 *            the codEmp to set
		 */
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = BigDecimalUtil.getValueOrZero(codEmp);
		}

		/**
		 * @param codFunc
		 *            the codFunc to set
		 */
		public void setCodFunc(BigDecimal codFunc) {
			this.codFunc = BigDecimalUtil.getValueOrZero(codFunc);
		}

		/**
		 * @param codProd
		 *            the codProd to set
		 */
		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/**
		 * @param confirmando
		 *            the confirmando to set
		 */
		public void setConfirmando(boolean confirmando) {
			this.confirmando = confirmando;
		}

		/**
		 * @param diasValidade
		 *            the diasValidade to set
		 */
		public void setDiasValidade(BigDecimal diasValidade) {
			this.diasValidade = diasValidade;
		}

		/**
		 * @param dtNeg
		 *            the dtNeg to set
		 */
		public void setDtNeg(Timestamp dtNeg) {
			this.dtNeg = dtNeg;
		}

		/**
		 * @param epiDevolvido
		 *            the epiDevolvido to set
		 */
		public void setEpiDevolvido(boolean epiDevolvido) {
			this.epiDevolvido = epiDevolvido;
		}

		/**
		 * @param epiVencido
		 *            the epiVencido to set
		 */
		public void setEpiVencido(boolean epiVencido) {
			this.epiVencido = epiVencido;
		}

		/**
		 * @param exigeDevolucao
		 *            the exigeDevolucao to set
		 */
		public void setExigeDevolucao(boolean exigeDevolucao) {
			this.exigeDevolucao = exigeDevolucao;
		}

		/**
		 * @param nuNota
		 *            the nuNota to set
		 */
		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		/**
		 * @param numItem
		 *            the numItem to set
		 */
		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		/**
		 * @param qtdNeg
		 *            the qtdNeg to set
		 */
		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		/**
		 * @param tipMov
		 *            the tipMov to set
		 */
		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		/**
		 * @param validarLiberacao
		 *            the validarLiberacao to set
		 */
		public void setValidarLiberacao(boolean validarLiberacao) {
			this.validarLiberacao = validarLiberacao;
		}
	}

	/**
	 * Parâmetros para cálculo do percentual de promoção
	 * 
	 */
	public static class ParametrosPercentualPromocao {
		/**
		 * The fields are package-private, so same-package code can read or write them directly.
		 * Some, such as itemVO, recuperaCodTab and controle, have only a setter.
		 */
		BigDecimal codTab;
		BigDecimal codProd;
		String codVol;
		String codVolPadrao;
		BigDecimal codLocal;
		BigDecimal codVend;
		BigDecimal nutab;
		BigDecimal codEmp;
		BigDecimal qtdNeg;
		BigDecimal codParc;
		BigDecimal nuNota;
		DynamicVO itemVO;
		DynamicVO tpvVO;
		Timestamp data;
		int finalidade;
		RecuperaCodTab recuperaCodTab;
		boolean consultaProdutos;
		/**
		 * This field is public and has a setter but no getter. Outside the package it is read
		 * through the field itself.
		 */
		public boolean permiteEmpresaDoUsuario;
		boolean tipNegComCodTab;
		BigDecimal precoTab;
		String controle;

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

		public String getCodVol() {
			return codVol;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public String getCodVolPadrao() {
			return codVolPadrao;
		}

		public void setCodVolPadrao(String codVolPadrao) {
			this.codVolPadrao = codVolPadrao;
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

		public void setPermiteEmpresaDoUsuario(boolean permiteEmpresaDoUsuario) {
			this.permiteEmpresaDoUsuario = permiteEmpresaDoUsuario;
		}

		/**
		 * This getter never returns null. A missing price is replaced by zero, and that zero is
		 * stored in the field for later calls.
		 */
		public BigDecimal getPrecoTab() {
			if (precoTab == null) {
				this.precoTab = BigDecimal.ZERO;
			}
			return precoTab;
		}

		public void setPrecoTab(BigDecimal precoTab) {
			this.precoTab = precoTab;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

	public static class PrecoTabela {
		private BigDecimal nuTab;
		private BigDecimal valorVenda;

		/**
		 * Both values stay null until set. Callers must check for null before doing arithmetic
		 * with them.
		 */
		public PrecoTabela() {
			this.nuTab = null;
			this.valorVenda = null;
		}

		public PrecoTabela(BigDecimal nuTab, BigDecimal valorVenda) {
			this.nuTab = nuTab;
			this.valorVenda = valorVenda;
		}

		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/**
	 * Desconto por Promoção
	 * 
	 */
	public static class DescontoPromocao {
		/**
		 * These are the values for tipo, which has no setter and is assigned only through package
		 * access.
		 */
		public static final int DESCONTO_EM_VALOR = 0;
		public static final int DESCONTO_EM_PERCENTUAL = 1;
		public static final int DESCONTO_VALOR_VENDA = 2;

		/**
		 * These purpose codes reuse the numbers 0 to 2 that the discount-type codes also use. A
		 * value means nothing without knowing which group it belongs to.
		 */
		public static final int FINALIDADE_VALIDACAO = 0;
		public static final int FINALIDADE_ATUALIZACAO = 1;
		public static final int FINALIDADE_CONSULTA = 2;

		BigDecimal valor;
		BigDecimal percentual;
		BigDecimal valorVenda;
		BigDecimal nuPromocao;
		BigDecimal codLocal;
		boolean descontoPorQuantidade;
		int tipo;
		boolean liquidacao;
		boolean aplicaDescontoPorLocal;
		BigDecimal codTab;
		String codVol;

		/**
		 * @return the codLocal
		 */
		public BigDecimal getCodLocal() {
			return codLocal;
		}

		/**
		 * @return the nuPromocao
		 */
		public BigDecimal getNuPromocao() {
			return nuPromocao;
		}

		/**
		 * @return the tipo
		 */
		public int getTipo() {
			return tipo;
		}

		/**
		 * @return the valor
		 */
		public BigDecimal getValor() {
			return valor;
		}

		/**
		 * @return the codVol
		 */
		public String getCodVol() {
			return codVol;
		}

		/**
		 * @param codVol
		 *            the codVol to set
		 */
		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		/**
		 * @return the valorVenda
		 */
		public BigDecimal getValorVenda() {
			return valorVenda;
		}

		/**
		 * @return the descontoPorQuantidade
		 */
		public boolean isDescontoPorQuantidade() {
			return descontoPorQuantidade;
		}

		/**
		 * @return the liquidacao
		 */
		public boolean isLiquidacao() {
			return liquidacao;
		}

		/**
		 * @return the aplicaDescontoPorLocal
		 */
		public boolean isAplicaDescontoPorLocal() {
			return aplicaDescontoPorLocal;
		}

		/**
		 * @return the codTab
		 */
		public BigDecimal getCodTab() {
			return codTab;
		}

		/**
		 * @param codTab
		 *            the codTab to set
		 */
		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		/**
		 * @param codLocal
		 *            the codLocal to set
		 */
		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		/**
		 * @param nuPromocao
		 *            the nuPromocao to set
		 */
		public void setNuPromocao(BigDecimal nuPromocao) {
			this.nuPromocao = nuPromocao;
		}

		/**
		 * @param valor
		 *            the valor to set
		 */
		public void setValor(BigDecimal valor) {
			this.valor = valor;
		}

		/**
		 * @param valorVenda
		 *            the valorVenda to set
		 */
		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		/**
		 * @param liquidacao
		 *            the liquidacao to set
		 */
		public void setLiquidacao(boolean liquidacao) {
			this.liquidacao = liquidacao;
		}

		/**
		 * @param aplicaDescontoPorLocal
		 *            the aplicaDescontoPorLocal to set
		 */
		public void setAplicaDescontoPorLocal(boolean aplicaDescontoPorLocal) {
			this.aplicaDescontoPorLocal = aplicaDescontoPorLocal;
		}

		/**
		 * The percentage is never returned as null. An unset value becomes zero and stays stored
		 * as zero.
		 */
		public BigDecimal getPercentual() {
			if (this.percentual == null) {
				this.percentual = BigDecimal.ZERO;
			}

			return this.percentual;
		}

		public void setPercentual(BigDecimal percentual) {
			this.percentual = percentual;
		}

	}

	/**
	 * This gives the caller a deferred way to resolve the table number. Implementations may throw,
	 * and the exception is passed on to whoever calls getNuTab.
	 */
	public static interface RecuperaCodTab {
		public BigDecimal getNuTab() throws Exception;
	}

	/***
	 * Recuperar os Dados necessários para Inserção de Parcelas
	 * 
	 * 
	 */
	public static class DadosParcela {
		public BigDecimal valor;
		public Timestamp dtVenc;
		public Timestamp dtPrazo;
	}

	/**
	 * The fields default to false and null until filled in by the code that creates the object.
	 */
	public static class IpiPorEmpresa {
		public boolean temIpi;
		public BigDecimal cstIpi;
		public BigDecimal enqIpi;
	}

	/**
	 * Recupera o TOP usado na impressão fiscal automática
	 * 
	 * @param codEmp,
	 *            empresa da qual deve ser obtido o TOP
	 * @return TOP encontrado
	 * @throws Exception
	 *             caso o TOP não esteja configurado, ou caso não exista na
	 *             tabela de TOPs
	 */
	@SuppressWarnings("unchecked")
	public static DynamicVO getTopImpFiscal(BigDecimal codEmp) throws Exception {
		// Looks up the operation type in a fixed order: the company's financial record first, then
		// the global parameter. The result is the first match, or an error if neither yields a
		// nonzero code.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal codTopImpFiscal = BigDecimal.ZERO;

		// Any failure here is swallowed, including a missing company record, so the lookup falls
		// through to the global parameter instead of aborting.
		try {
			DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
			codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
		} catch (Exception ignored) {
		}

		// BigDecimal.equals compares scale as well as value. A zero held as 0.00 would not match
		// here and would go on to the database lookup as a code.
		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			codTopImpFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter
					.getParameter("com.top.impressao.cupomfiscal"));
		}

		// Both sources gave zero or nothing, so no operation type is configured. This is reported
		// under CORE_E02713, separately from the case of a configured code that does not exist.
		if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02713", new Exception(
					I18nServerSideBundle.getString("paramOuPrefNaoDefTop", ComercialUtils.class)));
		}

		Collection<DynamicVO> topsImpFiscalVO = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", codTopImpFiscal));

		// A code is configured, but no TipoOperacao row has it. This is reported under
		// CORE_E02714.
		if (topsImpFiscalVO.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02714", new Exception(
					I18nServerSideBundle.getString("topParamNaoExiste", ComercialUtils.class)));
		}

		// The finder asks for no ordering. If several rows share the code, whichever comes first
		// in the collection is returned.
		return topsImpFiscalVO.iterator().next();
	}

	/**
	 * Recupera a série a ser utilizada na impressão fiscal automática.
	 * 
	 * @param codEmp,
	 *            empresa usada quando a série não está parametrizada
	 * @return série a ser utilizada
	 * @throws Exception
	 */
	public static String getSerieImpFiscal(BigDecimal codEmp) throws Exception {
		// The global parameter takes priority. The company's own series is read only when the
		// parameter is null or empty.
		String serieImpFiscal = (String) MGECoreParameter.getParameter("com.serie.impressao.cupomfiscal");

		if ((StringUtils.getEmptyAsNull(serieImpFiscal) == null)) {
			// Failures here are swallowed, leaving the parameter's value, so the method can return
			// null. If the company record exists but its series is null, an empty string is
			// returned instead.
			try {
				DynamicVO empresaFinanceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);

				serieImpFiscal = StringUtils.getNullAsEmpty(empresaFinanceiroVO.asString("SERIEACOMPCF"));
			} catch (Exception ignored) {
			}
		}

		return serieImpFiscal;
	}

	/**
	 * Montantes resultantes para item de nota em volume alternativo
	 * 
	 * @param qtdVolAlternativo
	 * @param vlrVolAlternativo
	 */
	public static class MontantesVolumeAlternativo {
		BigDecimal qtdVolAlternativo;
		BigDecimal vlrVolAlternativo;

		/**
		 * No setters are provided. The values are fixed at construction, except for direct writes
		 * to the package-private fields.
		 */
		public MontantesVolumeAlternativo(BigDecimal qtdVolAlternativo, BigDecimal vlrVolAlternativo) {
			this.qtdVolAlternativo = qtdVolAlternativo;
			this.vlrVolAlternativo = vlrVolAlternativo;
		}

		/**
		 * @return the qtdVolAlternativo
		 */
		public BigDecimal getQtdVolAlternativo() {
			return qtdVolAlternativo;
		}

		/**
		 * @return the vlrVolAlternativo
		 */
		public BigDecimal getVlrVolAlternativo() {
			return vlrVolAlternativo;
		}
	}
}
