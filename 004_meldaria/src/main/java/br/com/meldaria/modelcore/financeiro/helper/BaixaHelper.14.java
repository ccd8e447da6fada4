package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaixaHelper implements Serializable {

	private EntityFacade dwfFacade;

	private static class DadosOriginais {
		FinanceiroVO tituloBase;
		List<OutrosImpostos> outrosImpostos = new ArrayList<>();

		public DadosOriginais() {}
	}

	private static class OutrosImpostos {
		BigDecimal codImp;
		BigDecimal tipImp;
		String digitado;
		BigDecimal aliquota;
		BigDecimal base;
		BigDecimal valor;
		BigDecimal valorCalculado;
		BigDecimal baseCalculada;

		/**
		 * valorCalculado and baseCalculada are left null here.
		 */
		public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
			OutrosImpostos outrosImpostos = new OutrosImpostos();
			outrosImpostos.codImp  = impVO.getCODIMP();
			outrosImpostos.tipImp = impVO.getTIPIMP();
			outrosImpostos.digitado = impVO.getDIGITADO();
			outrosImpostos.aliquota = impVO.getALIQUOTA();
			outrosImpostos.base = impVO.getBASE();
			outrosImpostos.valor = impVO.getVALOR();
			return outrosImpostos;
		}
	}

	private class MontantesBaixa implements Serializable {
		TipoJurosMulta  tipoJuro, tipoMulta;
		boolean inssRetido, irrfRetido, issRetido;
		double outrosImpostos, outrosImpostosMensais;
		double vlrDesconto, vlrDespCartorio, vlrInss, vlrIrrf, vlrIss, vlrJuros, vlrJurosLib, vlrJurosNeg, vlrMulta, vlrMultaLib, vlrMultaNeg, vlrTaxAdm, vlrVendor, vlrVarCambial;
		/**
		 * The map keys match the field names, and numeric values are boxed as Double.
		 */
		public HashMap<String, Object> buildMap() {
			HashMap<String, Object> m = new HashMap<>();
			m.put("tipoJuro", tipoJuro);
			m.put("tipoMulta", tipoMulta);
			m.put("inssRetido", inssRetido);
			m.put("irrfRetido", irrfRetido);
			m.put("issRetido", issRetido);
			m.put("outrosImpostos", outrosImpostos);
			m.put("outrosImpostosMensais", outrosImpostosMensais);
			m.put("vlrDesconto", vlrDesconto);
			m.put("vlrDespCartorio", vlrDespCartorio);
			m.put("vlrInss", vlrInss);
			m.put("vlrIrrf", vlrIrrf);
			m.put("vlrIss", vlrIss);
			m.put("vlrJuros", vlrJuros);
			m.put("vlrJurosLib", vlrJurosLib);
			m.put("vlrJurosNeg", vlrJurosNeg);
			m.put("vlrMulta", vlrMulta);
			m.put("vlrMultaLib", vlrMultaLib);
			m.put("vlrMultaNeg", vlrMultaNeg);
			m.put("vlrTaxAdm", vlrTaxAdm);
			m.put("vlrVendor", vlrVendor);
			m.put("vlrVarCambial", vlrVarCambial);
			return m;
		}
	}

	private boolean paramUsaRecebimentoComCartao;

	/**
	 * Card receipts are printed unless a caller turns this off.
	 */
	private boolean imprimirComprovanteCartao = true;

	/**
	 * An unknown TOP raises an error. When several rows match, the first one is used.
	 */
	private DynamicVO buscaTipoOperacao(BigDecimal codTipoOper) throws Exception {
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTipoOper});
		Collection<DynamicVO> tops = this.dwfFacade.findByDynamicFinderAsVO(finderTOP);
		if (tops.isEmpty()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01736", new IllegalStateException("Preferências da antecipação de baixa. Não foi possível localizar a TOP: " + codTipoOper));
		} else {
			return tops.iterator().next();
		}
	}

	private Collection liberacoesSolicitadas;
	private Collection<BigDecimal> lstTitulosEmBaixa;
	private Collection lstVariosTipTitulos;
	private Collection mensagens;

	private BigDecimal usuarioLogado;
	private boolean paramUsaLiberacaoLimites;

	private boolean baixaAgrupada;
	private boolean baixandoPeloEDI;
	private boolean baixandoBoletoRapido;
	private boolean baixandoPelaBaixaAutomatica;

	private Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto;

	private DadosBaixa dadosBaixa;

	private FinanceiroVO tituloEmBaixaVO;

	private MontantesBaixa montantesBaixa;

	private double valorInformadoBaixa;

	public void validarLiberacaoBxAutomatica(DadosBaixa dadosBaixa, FinanceiroVO tituloEmBaixaVO, BigDecimal usuarioLogado) throws Exception {
		// Nothing is checked unless limit release is enabled. The amount is rounded to 2 decimals
		// before the payment authorization check.
		if (this.paramUsaLiberacaoLimites) {
			double valorInformadoBaixa = BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).doubleValue();
			this.validarAutorizacaoPagamento(valorInformadoBaixa, tituloEmBaixaVO);
			this.validarDesconto(tituloEmBaixaVO, usuarioLogado);
			this.validarPerdaoMulta(tituloEmBaixaVO, usuarioLogado);
			this.validarPerdaoJuro(tituloEmBaixaVO, usuarioLogado);
		}

	}

	/**
	 * A null Liberacao means there is nothing to record. The message and the release request are
	 * each added only when present, and both collections must already exist.
	 */
	private void validarPerdaoJuro(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao juroLib = FinanceiroUtils.validarPerdaoJuro(finVO, codUsu);
		if (juroLib != null) {
			if (juroLib.getMsg() != null) {
				this.mensagens.add(juroLib.getMsg());
			}

			if (juroLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(juroLib.getLiberacaoSolicitada());
			}
		}

	}

	private void validarPerdaoMulta() throws Exception {
		this.validarPerdaoMulta(this.tituloEmBaixaVO, this.usuarioLogado);
	}

	private void validarPerdaoMulta(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		FinanceiroUtils.Liberacao multaLib = FinanceiroUtils.validarPerdaoMulta(finVO, codUsu);
		if (multaLib != null) {
			if (multaLib.getMsg() != null) {
				this.mensagens.add(multaLib.getMsg());
			}

			if (multaLib.getLiberacaoSolicitada() != null) {
				this.liberacoesSolicitadas.add(multaLib.getLiberacaoSolicitada());
			}
		}

	}

	private double valorTroco;

	/**
	 * The whole VO is written back onto the entity. A missing NUFIN is looked up as zero.
	 */
	private void atualizarFinanceiro(DynamicVO finVO) throws Exception {
		PersistentLocalEntity finEntity = this.dwfFacade.findEntityByPrimaryKey("Financeiro", finVO.asBigDecimalOrZero("NUFIN"));
		finEntity.setValueObject((EntityVO) finVO);
	}


	public void setBaixandoPeloEDI(boolean value) {
		this.baixandoPeloEDI = value;
	}

	public void setBaixandoBoletoRapido(boolean value) {
		this.baixandoBoletoRapido = value;
	}

	public void setBaixandoPelaBaixaAutomatica(boolean baixandoPelaBaixaAutomatica) {
		this.baixandoPelaBaixaAutomatica = baixandoPelaBaixaAutomatica;
	}

	public void setDadosBaixa( DadosBaixa dadosBaixa) {
		this.dadosBaixa = dadosBaixa;
	}

	public void setBaixaAgrupada(boolean baixaAgrupada) {
		this.baixaAgrupada = baixaAgrupada;
	}

	public void setImprimirComprovanteCartao(boolean imprimir) {
		this.imprimirComprovanteCartao = imprimir;
	}

	/**
	 * Only null is rejected. The message shows the field's dictionary description, not the raw
	 * column name.
	 */
	private void validarCampoObrigatorioBaixa(String valor, String campo) throws Exception {
		if (valor == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01737", new Exception(String.format("Para realizar a baixa, o campo '%s' deve ser informado.", DataDictionaryUtils.getFieldMetadata("Financeiro", campo).getDescription())));
		}
	}

	public void setResumoOutrosImpostosBaixaAuto(Map<String, OutrosImpostosInfo> resumoOutrosImpostosBaixaAuto) {
		this.resumoOutrosImpostosBaixaAuto = resumoOutrosImpostosBaixaAuto;
	}

	/**
	 * Processa as informacoes do recebimento com cartao de credito
	 */
	private void aplicarInformacoesCartao(FinanceiroVO voDest, FinanceiroVO voSource) throws Exception {
		// RECEBCARTAO defaults to "N" so a reused destination never keeps an old card flag. It is
		// set to "S" before isBaixaTitulo runs, because that check reads the flag.
		voDest.setProperty("RECEBCARTAO", "N");
		if(paramUsaRecebimentoComCartao && voSource.containsProperty("DADOS_RECEBIMENTO")) {
			RecebimentoComCartaoHelper.DadosRecebimento recebimento = (RecebimentoComCartaoHelper.DadosRecebimento)voSource.getProperty("DADOS_RECEBIMENTO");
			// DADOS_RECEBIMENTO is not a column, so the VO must accept transient properties before
			// it is stored.
			voDest.setAceptTransientProperties(true);
			voDest.setProperty("DADOS_RECEBIMENTO", recebimento);
			voDest.setProperty("RECEBCARTAO", "S");
			voDest.setProperty("DTVENC", recebimento.getDtVencimento());
			voDest.setProperty("CODTIPTIT", recebimento.getCodTipTit());
			// CARTAODESC is filled only when no admin fee was computed and the record is not
			// settled here.
			if (this.montantesBaixa.vlrTaxAdm == 0 && !this.isBaixaTitulo(voDest)) {
				voDest.setProperty("CARTAODESC", recebimento.getVlrTaxa());
			}
		}
	}

	private void configurarCamposBaixa(FinanceiroVO vo) throws Exception {
		// A record that is not settled now has its settlement fields cleared, so it stays open.
		if(!this.isBaixaTitulo(vo)){
			vo.setDTALTER(TimeUtils.getNow());
			vo.setVLRBAIXA(null);
			vo.setCODTIPOPERBAIXA(null);
			vo.setDHTIPOPERBAIXA(null);
			vo.setDHBAIXA(null);
		}
	}

	/**
	 * Identifica se o titulo passado ira criar uma baixa dos titulos ou apenas transferi-los
	 * para baixa automatica.
	 */
	private boolean isBaixaTitulo(FinanceiroVO finVO) throws Exception {
		// This returns false only when card receipt is enabled, the record is flagged RECEBCARTAO
		// and its title type is not settled automatically. In every other case the record is
		// settled.
		boolean ehCartao = finVO.asBoolean("RECEBCARTAO");
		if(paramUsaRecebimentoComCartao && ehCartao) {
			boolean ehBaixaAutomatica = RecebimentoComCartaoHelper.isBaixaAutomatica(this.dwfFacade, finVO.asBigDecimal("CODTIPTIT"));
			return ehCartao && ehBaixaAutomatica;
		} else {
			return true;
		}
	}

	private void ordernarListaVariosTipTitulos() throws Exception {
		if(paramUsaRecebimentoComCartao || this.valorTroco > 0){
			boolean permiteTrocoCartao = MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cartao");
			// Entries without card receipt sort first, because "N" orders before "S". The sort is
			// stable, so entries with the same flag keep their relative order.
			Collections.sort((List)this.lstVariosTipTitulos, new Comparator() {

				public int compare(Object o1, Object o2) {
					FinanceiroVO vo1 = (FinanceiroVO)o1;
					FinanceiroVO vo2 = (FinanceiroVO)o2;

					// When change on card titles is not allowed, the comparator also moves a
					// positive NUFIN from a card entry onto a non-card entry. Sorting therefore
					// changes the elements, not just their order.
					if(!permiteTrocoCartao) {
						if(vo1.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0) {
							trocarTituloOrigal(vo1, vo2);
						} else if(vo2.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0) {
							trocarTituloOrigal(vo2, vo1);
						}
					}

					String rec1 = vo1.asBoolean("RECEBCARTAO") ? "S" : "N";
					String rec2 = vo2.asBoolean("RECEBCARTAO") ? "S" : "N";
					return rec1.compareTo(rec2);
				}
			});
		}
	}

	/**
	 * The NUFIN moves only from a card entry with a positive NUFIN to a non-card entry. Afterwards
	 * the source entry has a null NUFIN, so at most one of the pair keeps it.
	 */
	private void trocarTituloOrigal(DynamicVO orig, DynamicVO dest) {
		if(orig.asBigDecimalOrZero("NUFIN").compareTo(BigDecimal.ZERO) > 0
				&& this.ehCartao(orig)
				&& !this.ehCartao(dest)) {
			dest.setProperty("NUFIN", orig.getProperty("NUFIN"));
			orig.setProperty("NUFIN", null);
		}
	}

	/**
	 * The RECEBCARTAO flag alone is enough. Otherwise the title type's SUBTIPOVENDA decides, with
	 * 7, 8 or 9 counting as card. A failed lookup is swallowed and the answer stays false.
	 */
	private boolean ehCartao(DynamicVO vo) {
		boolean ehCartao = vo.asBoolean("RECEBCARTAO");
		BigDecimal codTipTit = vo.asBigDecimalOrZero("CODTIPTIT");
		if(!ehCartao && codTipTit.compareTo(BigDecimal.ZERO) != 0) {

			try {
				DynamicVO tipTitVO = ((DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit}));
				ehCartao = "7-8-9".indexOf(tipTitVO.asString("SUBTIPOVENDA")) > -1;
			} catch (Exception e) {}

		}
		return ehCartao;
	}

	/**
	 * Only SUBTIPOVENDA 4 counts as cheque. A zero CODTIPTIT or a failed lookup returns false.
	 */
	private boolean ehCheque(DynamicVO vo) {
		boolean ehCheque = false;
		BigDecimal codTipTit = vo.asBigDecimalOrZero("CODTIPTIT");
		if(codTipTit.compareTo(BigDecimal.ZERO) != 0) {

			try {
				DynamicVO tipTitVO = ((DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[]{codTipTit}));
				ehCheque = "4".indexOf(tipTitVO.asString("SUBTIPOVENDA")) > -1;
			} catch (Exception e) {}

		}
		return ehCheque;
	}

	private void validarTipoTituloCartao(DynamicVO vo) throws Exception {
		// The check applies only when there is change to give and the parameter does not allow
		// change on card titles.
		if(this.valorTroco > 0){
			if(!MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cartao")){
				if(this.ehCartao(vo)) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05586", new Exception("Não é possível gerar troco em títulos de cartão de crédito, débito ou voucher."));
				}
			}
		}
	}



	private void validarTipoTituloCheque(DynamicVO vo) throws Exception {
		// This uses the same error code as the card check, with a cheque-specific message.
		if(this.valorTroco > 0){
			if(!MGECoreParameter.getParameterAsBoolean("mgefin.permite.troco.tipo.titulo.cheque")){
				if(this.ehCheque(vo)) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05586", new Exception("Não é possível gerar troco em títulos de cheque."));
				}
			}
		}
	}

	private void gravarTEF(BigDecimal nuFin, RecebimentoComCartaoHelper.DadosRecebimento dadosRecebimento) throws Exception {
		// This does nothing unless both the title number and the card data are present.
		if(nuFin != null && dadosRecebimento != null){
			RecebimentoComCartaoHelper.gravarTGFTEF(this.dwfFacade, nuFin, dadosRecebimento);
		}
	}

	/**
	 * Troca o NUFIN gerado automaticamente pelo NUFIN do PIX que será baixado
	 */
	private void ajustarPix() throws Exception {
		BigDecimal codCtaBcoInt = BigDecimalUtil.getValueOrZero(this.dadosBaixa.getDadosBancarios().getCodConta());
		boolean ajustarPix = false;

		// A null account becomes zero and skips the adjustment. The adjustment needs CHAVEPIX,
		// IDCLIPIX and SENCLIPIX all filled on the account.
		if(!BigDecimalUtil.isEmpty(codCtaBcoInt)) {
			DynamicVO contaVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCtaBcoInt});
			ajustarPix = StringUtils.isNotEmpty(contaVO.asString("CHAVEPIX")) && StringUtils.isNotEmpty(contaVO.asString("IDCLIPIX")) && StringUtils.isNotEmpty(contaVO.asString("SENCLIPIX"));
		}

		if(ajustarPix) {
			JdbcWrapper jdbc = null;
			NativeSql queVerificaAjuste = null;
			NativeSql queUpdatePix = null;

			try{
				jdbc = this.dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				queVerificaAjuste = new NativeSql(jdbc);
				queVerificaAjuste.loadSql(BaixaHelper.class, "BaixaHelper_queAjustePix.sql");
				queVerificaAjuste.setNamedParameter("NUFIN", this.tituloEmBaixaVO.asBigDecimal("NUFIN"));

				ResultSet rs = queVerificaAjuste.executeQuery();
				// Only the first row returned is used. It repoints TGFPIX rows from the TROCA
				// NUFIN to the PIX NUFIN.
				if(rs.next()){

					BigDecimal pix = rs.getBigDecimal("PIX");
					BigDecimal troca = rs.getBigDecimal("TROCA");
					queUpdatePix = new NativeSql(jdbc);
					queUpdatePix.appendSql(" UPDATE TGFPIX");
					queUpdatePix.appendSql(" SET NUFIN = :PIX");
					queUpdatePix.appendSql(" WHERE NUFIN = :TROCA");
					queUpdatePix.setNamedParameter("PIX", pix);
					queUpdatePix.setNamedParameter("TROCA", troca);
					queUpdatePix.executeUpdate();
				}
			}finally {
				NativeSql.releaseResources(queVerificaAjuste);
				NativeSql.releaseResources(queUpdatePix);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		// Reconciliation runs whether or not the NUFIN swap happened.
		this.conciliarPix();
	}

	private void conciliarPix() throws Exception {

		// With no titles in settlement, nothing is reconciled.
		if(CollectionUtils.isNotEmpty(lstTitulosEmBaixa)) {

			boolean conciliarPix = "S".equals(NativeSql.getString("CONCAUTRECEBPIX", "TSICTA", "CODCTABCOINT = ? AND CHAVEPIX IS NOT NULL AND IDCLIPIX IS NOT NULL AND SENCLIPIX IS NOT NULL", new Object[]{dadosBaixa.getDadosBancarios().getCodConta()}));

			// Only unreconciled bank movements tied to titles in settlement that have a concluded
			// PIX get a reconciliation time and CONCILIADO = "S".
			if(conciliarPix) {

				StringBuffer where = new StringBuffer();
				where.append(" this.DHCONCILIACAO IS NULL ");
				where.append(" AND this.NUBCO IN(SELECT F.NUBCO FROM TGFFIN F ")
								.append(" \t\t\t\t  WHERE ")
								.append(" \t\t\t\t    F.NUBCO IS NOT NULL ")
								.append(" \t\t\t\t    AND EXISTS(SELECT 1 FROM TGFPIX P WHERE P.NUFIN = F.NUFIN AND P.STATUS = 'CONCLUIDA')")
								.append("\t\t\t\t    AND ").append(SQLUtils.buildINClauseByValues("F.NUFIN", this.lstTitulosEmBaixa))
								.append(" )");
				FinderWrapper finder = new FinderWrapper("MovimentoBancario", where.toString(), this.lstTitulosEmBaixa);
				Collection<PersistentLocalEntity> movimentosBancarios = this.dwfFacade.findByDynamicFinder(finder);
				for(PersistentLocalEntity entity: movimentosBancarios){
					DynamicVO vo = (DynamicVO)entity.getValueObject();
					vo.setProperty("DHCONCILIACAO", TimeUtils.getNow());
					vo.setProperty("CONCILIADO", "S");
					entity.setValueObject((EntityVO)vo);
				}
			}
		}
	}

	/**
	 * Recupera os outros impostos dos titulos e simula o valor total desses impostos baseado no valor
	 * digitado na pagina de baixa.
	 *
	 * @return Valor total dos outros impostos do titulo
	 */
	public BigDecimal simularValorOutrosImpostos(BigDecimal valor) throws Exception {
		// This delegates with no total and isPendencia false.
		return this.simularValorOutrosImpostos(valor, null);
	}

	public BigDecimal simularValorOutrosImpostos(BigDecimal valor, BigDecimal vlrTotal) throws Exception {
		return this.simularValorOutrosImpostos(valor, vlrTotal, false);
	}

	public BigDecimal simularValorOutrosImpostos(BigDecimal valor, BigDecimal vlrTotal, boolean isPendencia) throws Exception {
		BigDecimal vlrOutrosImpostos = BigDecimal.ZERO;
		// This overwrites VLRDESDOB on the title being settled before the helper reads it, and the
		// value stays changed after return. Any later read of VLRDESDOB sees the simulated amount.
		this.tituloEmBaixaVO.setProperty("VLRDESDOB", valor);
		OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(this.tituloEmBaixaVO, vlrTotal, isPendencia);
		Collection outrosImpostos = impHelpper.calcularOutrosImpostos();

		for (Object impostoFinanceiro : outrosImpostos) {
			DynamicVO impostoFinanceiroVO = (DynamicVO)impostoFinanceiro;
			// O TIPIMP define o sinal com que o valor do imposto entra na soma
			vlrOutrosImpostos = vlrOutrosImpostos.add(impostoFinanceiroVO.asBigDecimalOrZero("VALOR").multiply(impostoFinanceiroVO.asBigDecimalOrZero("TIPIMP")));
		}
		return vlrOutrosImpostos;
	}

}
