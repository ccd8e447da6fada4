/*
 * Checks, before a service invoice (NFSe) is replaced, that the replacement is allowed. The
 * invoice header is loaded by NUNOTA, and a fixed sequence of checks is run against it. Each check
 * either returns normally or throws an IllegalStateException built from a message key, so the
 * first failing rule stops the rest. City-specific limits come from a CidadeComSubstituicaoNfse
 * wrapped around the issuing company's city. The replacement count follows NUNOTASUB links back
 * through cancelled notes and headers.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public class ValidadorSubstituicaoNFSe {
	
	/**
	 * The order matters: type, city support and prior replacement are checked before the deadline
	 * and count, so the city-dependent checks normally see a city that supports replacement.
	 */
	public void validarSubstituicao(BigDecimal nunota) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota });
		
		validaSeEhNFSe(notaVO);
		validaSeCidadePossuiSubstituicao(notaVO);
		validaSeNotaNaoFoiSubstituida(notaVO);
		validaSeNotaFoiAprovada(notaVO);
		validaSePrazoDeSubstituicaoNaoFoiAtingido(notaVO);
		validNumeroMaximoDeSubstituicoesNaoFoiAtingido(notaVO);
		
	}
	
	public void validaSeEhNFSe(DynamicVO cabVO) throws IllegalStateException {
		boolean ehNFSE = ComercialUtils.ehNFSE(cabVO);
		if (!ehNFSE) {
			throw I18nServerSideBundle.buildIllegalStateException("notaInformadaNaoENfse", ValidadorSubstituicaoNFSe.class);
		}
	}
	
	/**
	 * A note counts as already replaced when at least one header points to it through NUNOTASUB; a
	 * single match is enough to reject.
	 */
	public void validaSeNotaNaoFoiSubstituida(DynamicVO notaVO) throws Exception {
		BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
	    FinderWrapper finder = new FinderWrapper( "CabecalhoNota", "this.NUNOTASUB = ?",
	            new Object[] {nunota});
	    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	    Collection<PersistentLocalEntity> cabEntities = dwfEntityFacade.findByDynamicFinder(finder);

	    boolean temNotaSubstituta = !cabEntities.isEmpty();
	    if (temNotaSubstituta) {
	    	throw I18nServerSideBundle.buildIllegalStateException("notaJaFoiSubstituida", ValidadorSubstituicaoNFSe.class);
	    }
	}
	
	public void validaSeNotaFoiAprovada(DynamicVO notaVO) {
		String statusnfse = notaVO.asString("STATUSNFSE");
		// Only status "A" passes; a null status also fails, because "A".equals(null) is false.
		boolean notaNaoAprovada = !"A".equals(statusnfse);
		if (notaNaoAprovada) {
			throw I18nServerSideBundle.buildIllegalStateException("naoEhPossivelSubstituirUmaNfseNaoAprovada", ValidadorSubstituicaoNFSe.class);
		}
	}
	
	/**
	 * The city is reached through the Empresa relation of the note, not through the customer;
	 * three checks share this path.
	 */
	public DynamicVO getCidadeVO(DynamicVO notaVO) {
		DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
		DynamicVO cidadeVo = empresaVO.asDymamicVO("Cidade");
		return cidadeVo;
	}
	
	public void validaSeCidadePossuiSubstituicao(DynamicVO notaVO) {
		DynamicVO cidadeVo = getCidadeVO(notaVO);
		String nomeCidade = cidadeVo.asString("NOMECID");
		CidadeComSubstituicaoNfse cidadeComSubstituicaoNfse = new CidadeComSubstituicaoNfse(cidadeVo);
		boolean temSubstituicaoNfse = cidadeComSubstituicaoNfse.isSubstituicaoNfse();
		if (!temSubstituicaoNfse) {
			throw I18nServerSideBundle.buildIllegalStateException("substituicaoNaoDisponivelParaEstaCidade", ValidadorSubstituicaoNFSe.class, new Object[] { nomeCidade });
		}
	}
	
	public void validaSePrazoDeSubstituicaoNaoFoiAtingido(DynamicVO notaVO) throws Exception {
		DynamicVO cidadeVo = getCidadeVO(notaVO);
		String nomeCidade = cidadeVo.asString("NOMECID");
		CidadeComSubstituicaoNfse cidadeComSubstituicao = new CidadeComSubstituicaoNfse(cidadeVo);
		if (cidadeComSubstituicao.isSubstituicaoNfse()) {
			
			// The deadline is DTNEG plus the city's day limit, keeping the time of day: DTNEG on
			// day 10 at 09:00 with a limit of 5 gives day 15 at 09:00.
			Timestamp dataEmissao = notaVO.asTimestamp("DTNEG");
			int prazoMaximoParaSubstituicao = cidadeComSubstituicao.getPrazoMaximoParaSubstituicao();
			long dataMaxima = DateUtils.addDays(dataEmissao, prazoMaximoParaSubstituicao).getTime();
			Timestamp dataMaximaTimestamp = new Timestamp(dataMaxima);

			Timestamp agora = new Timestamp(new Date().getTime());
			
			// after() is strict, so a request made at exactly the deadline is still accepted; day
			// 15 at 09:01 in the example is rejected.
			if (agora.after(dataMaximaTimestamp)) {
				throw I18nServerSideBundle.buildIllegalStateException("prazoDeSubstituicaoAtindigido", ValidadorSubstituicaoNFSe.class, new Object[] { nomeCidade });
			}
		} else {
			// Only reached when this check is called on its own, since validarSubstituicao has
			// already rejected such cities.
			throw I18nServerSideBundle.buildIllegalStateException("prazoDeSubstituicaoNaoDefinidoParaEstaCidade", ValidadorSubstituicaoNFSe.class, new Object[] { nomeCidade });
		}
	}
	
	public void validNumeroMaximoDeSubstituicoesNaoFoiAtingido(DynamicVO notaVO) throws Exception {
		DynamicVO cidadeVo = getCidadeVO(notaVO);
		String nomeCidade = cidadeVo.asString("NOMECID");
		CidadeComSubstituicaoNfse cidadeComSubstituicao = new CidadeComSubstituicaoNfse(cidadeVo);
		
		if (cidadeComSubstituicao.isSubstituicaoNfse()) {
			
			// A note that replaces nothing yields zero here, so the chain walk starts by looking
			// up NUNOTA 0.
			BigDecimal nunotasubOriginal = notaVO.asBigDecimalOrZero("NUNOTASUB");
			int contador = procuraNotasSubstituidas(nunotasubOriginal);
			
			int quantidadeMaximaDeSubstituicoes = cidadeComSubstituicao.getQuantidadeMaximaDeSubstituicoes();
			
			// With a limit of 2, a note whose chain already holds two earlier notes gets contador
			// 2 and is rejected.
			if (contador >= quantidadeMaximaDeSubstituicoes) {
				throw I18nServerSideBundle.buildIllegalStateException("numeroDeSubstituicoesAtingido", ValidadorSubstituicaoNFSe.class, new Object[] { nomeCidade });
			}
			
		} else {
			throw I18nServerSideBundle.buildIllegalStateException("numeroDeSubstituicoesNaoDefinidoParaEstaCidade", ValidadorSubstituicaoNFSe.class, new Object[] { nomeCidade });
		}
	}

	/**
	 * Counts the notes reachable from the given NUNOTASUB, without counting the note itself. For
	 * example, if note C has NUNOTASUB B, B is cancelled with NUNOTASUB A, and A has none, the
	 * result is 2. The walk ends when a lookup finds nothing or the found note has no NUNOTASUB.
	 */
	private int procuraNotasSubstituidas(BigDecimal nunotasubOriginal) throws Exception {
		int contador = 0;
		BigDecimal nunotasub = nunotasubOriginal;
		DynamicVO notaSubstituidaVO = null;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = null;
		Collection<DynamicVO> notas = null;
		
		// Percorre a cadeia de substituições, buscando primeiro nas notas canceladas e depois nos cabeçalhos
		do {
			
			finder = new FinderWrapper( "NotaCancelada", "this.NUNOTA = ?", new Object[] {nunotasub});
			notas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			// A replaced note may have been moved to NotaCancelada, so that entity is searched
			// first and the live header only when nothing is found there.
			if (notas == null || notas.isEmpty()) {
				finder = new FinderWrapper( "CabecalhoNota", "this.NUNOTA = ?", new Object[] {nunotasub});
				notas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			}
			if (notas != null && !notas.isEmpty()) {
				contador++;
				notaSubstituidaVO = notas.iterator().next();
				nunotasub = notaSubstituidaVO.asBigDecimal("NUNOTASUB");
			}
		} while (notas != null && !notas.isEmpty() && nunotasub != null);
		return contador;
	}
	

}
