package br.com.meldaria.modelcore.comercial.util.mdfe;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Rotinas do manifesto eletr&ocirc;nico (MDF-e).
 */
public class ManifestoEletronicoUtils {

	/**
	 * Pr&oacute;xima ORDEM das UFs de percurso do manifesto (viagem e sequ&ecirc;ncia): a maior ORDEM
	 * j&aacute; gravada mais um, ou 1 para a primeira UF.
	 */
	public static BigDecimal getOrdemPercurso(BigDecimal nuViag, BigDecimal seqMdfe) throws Exception {
		Collection<DynamicVO> ufsPercurso = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("UFsPercurso", "this.NUVIAG = ? AND this.SEQMDFE = ?", new Object[] { nuViag, seqMdfe }));

		BigDecimal maiorOrdem = BigDecimal.ZERO;
		for (DynamicVO ufPercursoVO : ufsPercurso) {
			BigDecimal ordem = ufPercursoVO.asBigDecimal("ORDEM");
			if (ordem != null && ordem.compareTo(maiorOrdem) > 0) {
				maiorOrdem = ordem;
			}
		}
		return maiorOrdem.add(BigDecimal.ONE);
	}
}
