/*
 * Holds data from a return NF-e issued by a third party: the access keys of the notes it
 * references and whether it also references notes without an electronic key. buildFromXML is the
 * only way to create an instance, and it fills the keys from refNFe elements. loadNotasRefs turns
 * those keys into sales headers in CabecalhoNota when first needed. The two validarTopDevolucao
 * overloads use the first referenced sale to choose the return operation type and check that its
 * TIPMOV is "D". validarNotasRefs checks each key against both purchases and sales of a company.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DadosDevEmitPorTerceiro {
	/**
	 * Filled by buildFromXML in document order. A key that the XML repeats is kept twice.
	 */
	private Collection<String> chaveAcessoNotasRefs;
	/**
	 * Stays null until loadNotasRefs or setNotasRefs runs, and once set it is never reloaded.
	 */
	private Collection<DynamicVO> notasRefs;
	private boolean possuiNotasSemChaveEletronica;

	private DadosDevEmitPorTerceiro() {
	}

	public boolean getPossuiNotasSemChaveEletronica() {
		return possuiNotasSemChaveEletronica;
	}

	public void setPossuiNotasSemChaveEletronica(boolean possuiNotasSemChaveEletronica) {
		this.possuiNotasSemChaveEletronica = possuiNotasSemChaveEletronica;
	}

	public Collection<String> getChaveAcessoNotasRefs() {
		return chaveAcessoNotasRefs;
	}

	public void setChaveAcessoNotasRefs(Collection<String> chaveAcessoNotasRefs) {
		this.chaveAcessoNotasRefs = chaveAcessoNotasRefs;
	}

	public Collection<DynamicVO> getNotasRefs() throws Exception {
		this.loadNotasRefs();
		return this.notasRefs;
	}

	public void setNotasRefs(Collection<DynamicVO> notasRefs) {
		this.notasRefs = notasRefs;
	}

	public void loadNotasRefs() throws Exception {
		if (this.notasRefs != null)
			return;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<String> chavesRefs = getChaveAcessoNotasRefs();
		StringBuilder where = new StringBuilder();
		// Adds one "this.CHAVENFE = ?" term per key, joined by OR. For two keys the result is "(
		// term OR term ) AND this.TIPMOV = 'V'", with the keys bound in order.
		for (int i = 0; i < chavesRefs.size(); i++) {
			where.append(" this.CHAVENFE = ? ");
			if ((i + 1) < chavesRefs.size()) {
				where.append(" OR ");
			}
		}
		// With no keys the filter becomes 1=0, so the query runs and returns an empty collection.
		if (where.length() > 0) {
			where.replace(0, where.length(),
					" ( " + where.toString()
					+ " )  AND this.TIPMOV = 'V' ");
		} else {
			where.append("1=0");
		}
		FinderWrapper finderNotasRef = new FinderWrapper("CabecalhoNota",
				where.toString(), chavesRefs.toArray());
		this.notasRefs = dwfEntityFacade.findByDynamicFinderAsVO(finderNotasRef);
	}

	/**
	 * Valida as notas referenciadas no XML de devolução, rejeitando:
	 *      -- Notas que não existem na base do sistema;
	 *      -- Notas ref. que são compras;
	 *      -- Notas ref. encontradas em mais de um documento.
	 */
	public void validarNotasRefs(BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// SQL para localiza nota por chave, tanto de compra como de venda.
		FinderWrapper finderNota = new FinderWrapper("CabecalhoNota", 
				" this.CHAVENFE = ? AND this.TIPMOV IN ('V','C') AND this.CODEMP = ?");
		for (String chaveRef : getChaveAcessoNotasRefs()) {
			finderNota.setFinderArguments(chaveRef, codEmp);
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(finderNota);
			// No match raises E02899, one match that is a purchase raises E02898, and several
			// matches raise E02897. A key that matches exactly one sale passes.
			if (notas.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02899", new MGEModelException(String.format("Nota %s referenciada no XML da devolução não foi encontrada no sistema.", chaveRef)));
			} else if (notas.size() == 1) {
				if ("C".equals(notas.iterator().next().asString("TIPMOV"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02898", new MGEModelException(String.format("Nota %s referenciada no XML da devolução é de compra. Importação não suporta devolução de compra.", chaveRef)));
				}
			} else if (notas.size() > 1) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02897", new MGEModelException(String.format("Nota %s referenciada no XML da devolução encontrada em mais de um documento no sistema.", chaveRef)));
			}
		}
	}

	/**
	 * Localiza a TIPOPEROPER de devolução que está vinculada a TIPOPER da nota
	 * de Venda que está sendo referenciado na nota de entrada emitida pelo
	 * cliente
	 * 
	 * @throws Exception
	 */
	public void validarTopDevolucao(Map<String, Object> result) throws Exception {
		this.loadNotasRefs();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		/*
		 * Localiza a TIPOPEROPER de devolução que está vinculada a TIPOPER da
		 * nota de Venda que está sendo referenciado na nota de entrada emitida
		 * pelo cliente.
		 */
		Collection<DynamicVO> notasVendaColl = this.getNotasRefs();
		Set<BigDecimal> topDevSet = new HashSet<BigDecimal>();
		FinderWrapper finderTopVenda = new FinderWrapper("TipoOperacao",
				"CODTIPOPER=? AND CODTIPOPERDESTINO IS NOT NULL");
		// Only the newest row by DHALTER is taken. Because of the filter, operation types without
		// a destination return nothing.
		finderTopVenda.setOrderBy("DHALTER DESC");
		finderTopVenda.setMaxResults(1);
		for (DynamicVO notaVendaVO : notasVendaColl) {
			// Notes whose CODTIPOPER reads as 0 are skipped and add no return operation type.
			if (notaVendaVO.asInt("CODTIPOPER") != 0) {
				finderTopVenda
				.setFinderArguments(notaVendaVO.getProperty("CODTIPOPER"));
				Collection<DynamicVO> topsDestino = dwfEntityFacade
						.findByDynamicFinderAsVO(finderTopVenda);
				if (!topsDestino.isEmpty()) {
					topDevSet
					.add(topsDestino
							.iterator().next()
							.asBigDecimalOrZero("CODTIPOPERDESTINO"));
				}
			}
		}

		// Sales whose operation types lead to different return types, such as 1200 and 1300,
		// cannot be returned together and raise E02900.
		if (topDevSet.size() > 1) {
			throw SKError
			.registry(
					TSLevel.ERROR,
					"CORE_E02900",
					new MGEModelException(
							"Notas de venda referenciadas no XML, possuem TOPs diferentes, com TOPs de devolução diferentes."));
		}

		// Only the first referenced sale decides the result: its seller is copied into result
		// before its operation type is checked.
		if (!notasVendaColl.isEmpty()) {
			DynamicVO notaVendaVO = notasVendaColl.iterator().next();
			result.put("CODVEND", notaVendaVO.getProperty("CODVEND")); // Pegando o código do vendedor da nota referenciada e atribuindo no CAB.
			if (notaVendaVO.asInt("CODTIPOPER") != 0) {
				BigDecimal topVenda = notaVendaVO
						.asBigDecimalOrZero("CODTIPOPER");
				finderTopVenda.setFinderArguments(topVenda);
				Collection<DynamicVO> topVendaColl = dwfEntityFacade
						.findByDynamicFinderAsVO(finderTopVenda);
				if (topVendaColl.size() > 0) {
					BigDecimal topDev = topVendaColl.iterator().next()
							.asBigDecimalOrZero("CODTIPOPERDESTINO");
					this.validarTopDevolucao(topDev);
					result.put("CODTIPOPER", topDev);
					// This is the only successful exit. When there are no referenced sales at all,
					// the method falls through to E02901.
					return;
				} else {
					throw SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E02903",
							new MGEModelException(
									"TOP da primeira Nota referênciada no XML não possui TOP definida para devolução."));
				}
			} else {
				throw SKError
				.registry(
						TSLevel.ERROR,
						"CORE_E02902",
						new MGEModelException(
								"Primeira Nota referênciada no XML não possui TOP definida."));
			}
		}

		throw SKError.registry(TSLevel.ERROR, "CORE_E02901",
				new MGEModelException("TOP não localizada no sistema."));
	}

	/**
	 * Valida uma TOP Devolução, verificando se ela é diferente de zero e se é
	 * uma TOP de devolução.
	 */
	public void validarTopDevolucao(BigDecimal topDev) throws Exception {
		// Uses compareTo, so 0 and 0.00 both count as zero.
		if (BigDecimal.ZERO.compareTo(topDev) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02904",
					new MGEModelException(
							"TOP de devolução não pode ser ZERO."));
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderTopDev = new FinderWrapper("TipoOperacao",
				"CODTIPOPER=?", topDev);
		finderTopDev.setOrderBy("DHALTER DESC");
		finderTopDev.setMaxResults(1);
		// Takes the newest row by DHALTER for the given code. Its TIPMOV must be "D", and the
		// error message shows the data-dictionary description of that option.
		DynamicVO topDevVO = dwfEntityFacade
				.findByDynamicFinderAsVO(finderTopDev).iterator().next();
		if (!"D".equals(topDevVO.getProperty("TIPMOV"))) {
			String msg = String.format("TOP %s não é de %s.",
					topDevVO.getProperty("CODTIPOPER"), DataDictionaryUtils
							.getFieldOptionPorValor("TGFTOP", "TIPMOV", "D")
							.getDescription());
			throw SKError.registry(TSLevel.ERROR, "CORE_E02905",
					new MGEModelException(msg));
		}
	}

	public static DadosDevEmitPorTerceiro buildFromXML(Element infNFe) {
		DadosDevEmitPorTerceiro dados = new DadosDevEmitPorTerceiro();
		dados.setChaveAcessoNotasRefs(new ArrayList<String>());
		Collection<Element> refNFeColl = XMLUtils.SimpleXPath.selectNodes(infNFe,
				"/ide/NFref/refNFe");
		if (refNFeColl != null && !refNFeColl.isEmpty()) {
			// The text of each refNFe becomes one key, in document order.
			for (Element refNFe : refNFeColl) {
				dados.getChaveAcessoNotasRefs().add(XMLUtils.getContentAsString(refNFe));
			}
		}
		Collection<Element> notasSemChave = XMLUtils.SimpleXPath.selectNodes(infNFe,
				"/ide/NFref/refNF/nNF");
		if (notasSemChave != null && !notasSemChave.isEmpty()) {
			// Notes referenced without an electronic key only set this flag and add no keys.
			dados.setPossuiNotasSemChaveEletronica(true);
		}
		return dados;
	}
}
