/*
 * Decides whether a note (a CabecalhoNota value object) should produce a remessa note, and checks
 * that the remessa's numbering can be resolved. An instance is primed by one of the two
 * inicializaNota overloads, which fill the shared notaVO field. deveGerarRemessa and
 * isParceiroRemessaValido then read that field, so an overload must run before either of them. The
 * static deveGerarRemessa runs the same check in one call. validaBaseNumeracao works on its own
 * and reports a failure as a message string instead of throwing.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class ValidadorNotaRemessa {
	/**
	 * Header of the note under check. It is null until an inicializaNota overload runs, and
	 * deveGerarRemessa answers false while it is null.
	 */
	private DynamicVO notaVO;

	public void inicializaNota(DynamicVO notaVO) {
		this.notaVO = notaVO;
	}

	/**
	 * Loads the header by primary key through the DWF facade; any exception from the lookup
	 * propagates to the caller.
	 */
	public void inicializaNota(BigDecimal nuNota) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		this.notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
	}
	
	/**
	 * The checks run in order and the first failing one returns false: a note must be present,
	 * have status L, be approved as NFE/NFSE if it is a TIPMOV V note of that kind, and have a
	 * non-zero CODTIPOPERREM on its operation type.
	 */
	public boolean deveGerarRemessa() {
		if (notaVO == null) {
			return false;
		}
		
		// somente nota liberada
		if (!"L".equals(notaVO.asString("STATUSNOTA"))) {
			return false;
		}

		// nota de venda somente se completamente aprovada
		if ("V".equals(notaVO.asString("TIPMOV"))) {

			// A sale note that is neither NFE nor NFSE passes both approval checks.
			if (ComercialUtils.ehNFE(notaVO) && !ComercialUtils.ehNFEAprovada(notaVO)) {
				return false; 
			} 
			
			if (ComercialUtils.ehNFSE(notaVO) && !ComercialUtils.ehNFSEAprovada(notaVO)) {
				return false;
			} 
			
		}

		// deve ter a tipoOperacao preenchida com o CODTIPOPERREM
		if (notaVO.asInt("TipoOperacao.CODTIPOPERREM") == 0) {
			return false;
		}

		return true;
	}
	
	/**
	 * Resolves the destination partner from the note's CODPARCDEST or, when that is zero, from the
	 * CODPARC of the model note named by the operation type's NUNOTAMODELO. Example: GERARPARCDEST
	 * S with CODPARCDEST 0 returns false at once, without looking at the model note.
	 */
	public boolean isParceiroRemessaValido() throws Exception {
		int parceiroDestino = notaVO.asInt("CODPARCDEST");
		boolean gerarSeParceiroDestinoPreenchido = "S".equals(notaVO.asString("TipoOperacao.GERARPARCDEST"));
		boolean parceiroDestinoPreenchido = parceiroDestino != 0;

		if (gerarSeParceiroDestinoPreenchido && !parceiroDestinoPreenchido) {
			return false;
		}

		if (parceiroDestino == 0) {
			BigDecimal numeroNotaModelo = notaVO.asBigDecimal("TipoOperacao.NUNOTAMODELO");
			DynamicVO notaModeloVO = null;
			
			// se não existe nota modelo, o parceiro não é válido
			if (numeroNotaModelo == null) {
				return false;
			}
			
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				notaModeloVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNotaModelo);
			} catch (FinderException ignored) {
				return false;
			}
			
			parceiroDestino = notaModeloVO.asInt("CODPARC");
		}

		// se não tem um parceiro destino preenchido, ela não é válida
		if (parceiroDestino == 0) {
			return false;
		}
		
		return true;
	}

	public static boolean deveGerarRemessa(DynamicVO notaVO) {
		ValidadorNotaRemessa instance = new ValidadorNotaRemessa();
		instance.inicializaNota(notaVO);
		return instance.deveGerarRemessa();
	}
	
	/**
	 * Builds numbering parameters from three sources: the remessa operation type (base, numbering
	 * type, document models), the billing configuration (operation code, series) and the note's
	 * company. It then asks NumeracaoNotaHelper to look up the numbering for the note's user. It
	 * returns null on success, otherwise the exception message.
	 */
	public static String validaBaseNumeracao(DynamicVO notaVO, DynamicVO topRemessaVO,
			CentralFaturamento.ConfiguracaoFaturamento faturamentoConfig) {
		
		JdbcWrapper jdbc = null;
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();
			NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
			paramNota.setBase(topRemessaVO.asString("BASENUMERACAO"));
			paramNota.setTipoNumeracao(topRemessaVO.asString("TIPONUMERACAO"));
			paramNota.setCodTop(faturamentoConfig.getCodTipOper());
			paramNota.setSerie(faturamentoConfig.getSerie());
			paramNota.setCodEmp(notaVO.asBigDecimal("CODEMP"));
			paramNota.setCodModNF(topRemessaVO.asBigDecimal("CODMODNF"));
			paramNota.setCodModDoc(topRemessaVO.asBigDecimal("CODMODDOC"));
			nnh.buscaTGFNUM(paramNota, notaVO.asBigDecimal("CODUSU"), jdbc, false);
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			// Closes the JDBC session on every path, including the error return.
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

}
