/*
 * Collects the access keys that a return invoice's XML references and checks them against invoice
 * headers stored in the system. buildFromXML is the only way to create an instance inside this
 * class: it reads the refNFe keys and flags references that carry a number but no key.
 * loadNotasRefs runs the sale-header query once and caches its result, and getNotasRefs and
 * validarTopDevolucao(Map) read that cache. getNotasRefExistentes and validarNotasRefs query the
 * database on every call. validarTopDevolucao(Map) takes the return TOP from the first referenced
 * sale, checks it with validarTopDevolucao(BigDecimal) and writes CODVEND and CODTIPOPER into the
 * caller's map.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class DadosDevEmitPorTerceiro {

	/**
	 * Private, so instances come from buildFromXML, which also sets the key list to an empty
	 * mutable list.
	 */
	@SuppressWarnings("unused")
	private DadosDevEmitPorTerceiro() {}

	/**
	 * The methods that query iterate this collection without a null check, so it must be set
	 * before any of them runs.
	 */
	private Collection<String> chaveAcessoNotasRefs;
	/**
	 * Holds the cached sale headers; null means not loaded yet. Passing a non-null value to
	 * setNotasRefs skips the query, and passing null forces a reload.
	 */
	private Collection<DynamicVO> notasRefs;
	/**
	 * True when the XML has at least one refNF/nNF entry, that is, a reference by invoice number
	 * without an access key.
	 */
	private boolean possuiNotasSemChaveEletronica;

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

	/**
	 * Loads on first access, so the first call can hit the database.
	 */
	public Collection<DynamicVO> getNotasRefs() throws Exception {
		loadNotasRefs();
		return notasRefs;
	}

	public void setNotasRefs(Collection<DynamicVO> notasRefs) {
		this.notasRefs = notasRefs;
	}

	public void loadNotasRefs() throws Exception {
		// Once a result has been stored it is reused, even when it is empty.
		if (this.notasRefs != null) {
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<String> chavesRefs = this.getChaveAcessoNotasRefs();
		StringBuilder where = new StringBuilder();
		// Adds one placeholder per key, joined with OR. With two keys this gives " ( this.CHAVENFE
		// = ?  OR  this.CHAVENFE = ? )  AND this.TIPMOV = 'V' ", and toArray supplies the
		// arguments in the same order.
		for (int i = 0; i < chavesRefs.size(); i++) {
			where.append(" this.CHAVENFE = ? ");
			if (i + 1 < chavesRefs.size()) {
				where.append(" OR ");
			}
		}
		// With no keys the clause becomes "1=0", so the finder matches nothing instead of getting
		// empty parentheses, and the argument array is empty.
		if (where.length() > 0) {
			where.replace(0, where.length(), " ( " + where.toString() + " )  AND this.TIPMOV = 'V' ");
		} else {
			where.append("1=0"); // sem chave, sem informações
		}

		FinderWrapper finderNotasRef = new FinderWrapper("CabecalhoNota", where.toString(), chavesRefs.toArray());

		this.notasRefs = dwfEntityFacade.findByDynamicFinderAsVO(finderNotasRef);
	}

	/**
	 * Uses the same OR-of-keys filter but accepts sales ('V') and purchases ('C'). Nothing is
	 * cached.
	 */
	public Collection<DynamicVO> getNotasRefExistentes() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<String> chavesRefs = this.getChaveAcessoNotasRefs();
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < chavesRefs.size(); i++) {
			where.append(" this.CHAVENFE = ? ");
			if (i + 1 < chavesRefs.size()) {
				where.append(" OR ");
			}
		}
		if (where.length() > 0) {
			where.replace(0, where.length(), " ( " + where.toString() + " )  AND this.TIPMOV IN ('V','C') ");
		} else {
			where.append("1=0"); // sem chave, sem informações
		}
		FinderWrapper finderNotasRef = new FinderWrapper("CabecalhoNota", where.toString(), chavesRefs.toArray());
		return dwfEntityFacade.findByDynamicFinderAsVO(finderNotasRef);
	}

	/**
	 * Checks each key on its own, limited to company codEmp. One sale match passes. One purchase
	 * match throws E02898. More than one match throws E02897 and lists every NUNOTA. A missing key
	 * throws E02899 unless desconsidNfeOrigem is set. Returns true only when a key was missing and
	 * was tolerated. An empty key list returns false.
	 */
	public boolean validarNotasRefs(BigDecimal codEmp, boolean desconsidNfeOrigem) throws Exception {
		boolean result = false;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The finder is built once, and its arguments are replaced for each key.
		FinderWrapper finderNota = new FinderWrapper("CabecalhoNota",
				" this.CHAVENFE = ? AND this.TIPMOV IN ('V','C') AND this.CODEMP = ?");
		for (String chaveRef : getChaveAcessoNotasRefs()) {
			finderNota.setFinderArguments(new Object[] { chaveRef, codEmp });
			Collection<DynamicVO> notas = dwfEntityFacade.findByDynamicFinderAsVO(finderNota);
			if (notas.isEmpty()) {
				if (!desconsidNfeOrigem) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02899", new MGEModelException(
							String.format("Nota %s referenciada no XML da devolução não foi encontrada no sistema.", chaveRef)));
				}
				// The loop keeps going, so the remaining keys still go through the purchase and
				// duplicate checks.
				result = true;
			} else if (notas.size() == 1) {
				if ("C".equals(notas.iterator().next().asString("TIPMOV"))) {
					String nuNota = notas.iterator().next().asBigDecimalOrZero("NUNOTA").toString();
					throw SKError.registry(TSLevel.ERROR, "CORE_E02898", new MGEModelException(String.format(
							"Chave %s referenciada no XML é de uma compra Nro. Único: %s. A importação não suporta devolução de compra.",
							chaveRef, nuNota)));
				}
			} else if (notas.size() > 1) {
				List<String> notaList = new ArrayList<>();
				for (DynamicVO nota : notas) {
					notaList.add(nota.asBigDecimalOrZero("NUNOTA").toString());
				}
				throw SKError.registry(TSLevel.ERROR, "CORE_E02897", new MGEModelException(String.format(
						"Chave %s referenciada no XML da devolução foi encontrada em mais de um documento. Nro(s). Único(s): %s",
						chaveRef, String.join(", ", notaList))));
			}
		}
		return result;
	}

	public void validarTopDevolucao(Map<String, Object> result) throws Exception {
		loadNotasRefs();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> notasVendaColl = getNotasRefs();
		// verifica se as TOPs que se destinam a devolução são diferentes
		Set<BigDecimal> topDevSet = new HashSet<>();
		FinderWrapper finderTopVenda = finderTopVendaDevEmitPorTerceiro();
		List<String> notaList = new ArrayList<>();
		for (DynamicVO notaVendaVO : notasVendaColl) {
			if (notaVendaVO.asInt("CODTIPOPER") != 0) {
				notaList.add(notaVendaVO.asBigDecimalOrZero("NUNOTA").toString());
				finderTopVenda.setFinderArguments(new Object[] { notaVendaVO.getProperty("CODTIPOPER") });
				topDevSet.add(((Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finderTopVenda)).iterator().next()
						.asBigDecimalOrZero("CODTIPOPERDESTINO"));
			}
		}
		// Two sales whose TOPs lead to different return TOPs, for example 10 and 20, give a set of
		// size 2 and throw E02900 with the sale numbers.
		if (topDevSet.size() > 1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02900", new MGEModelException(String.format(
					"As notas de venda Nro(s). Único(s): %s referenciadas no XML possuem diferentes TOPs, incluindo TOPs de devolução distintas.",
					String.join(", ", notaList))));
		} else if (!notasVendaColl.isEmpty()) {
			// verifica nota de venda:
			DynamicVO notaVendaVO = notasVendaColl.iterator().next();
			// CODVEND is written before the TOP checks, so the map can hold it even when a later
			// step throws.
			result.put("CODVEND", notaVendaVO.getProperty("CODVEND"));
			if (notaVendaVO.asInt("CODTIPOPER") != 0) {
				// verifica a TOP configurada na nota:
				finderTopVenda = finderTopVendaDevEmitPorTerceiro();
				BigDecimal topVenda = notaVendaVO.asBigDecimalOrZero("CODTIPOPER");
				finderTopVenda.setFinderArguments(new Object[] { topVenda });
				Collection<DynamicVO> topVendaColl = dwfEntityFacade.findByDynamicFinderAsVO(finderTopVenda);
				if (topVendaColl.size() > 0) {
					// verifica a TOP de devolução configurada na nota de
					// venda:
					BigDecimal topDev = topVendaColl.iterator().next().asBigDecimalOrZero("CODTIPOPERDESTINO");
					// Validated before it is put, so a failed check leaves CODTIPOPER out of the
					// map.
					validarTopDevolucao(topDev);
					result.put("CODTIPOPER", topDev);
				} else {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02903", new MGEModelException(
							"TOP da primeira Nota referênciada no XML não possui TOP definida para devolução."));
				}
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02902",
						new MGEModelException("Primeira Nota referênciada no XML não possui TOP definida."));
			}
		} else {
			// Reached when none of the keys matched a sale.
			throw SKError.registry(TSLevel.ERROR, "CORE_E02901", new MGEModelException("TOP não localizada no sistema."));
		}
	}

	/**
	 * Finds the newest version (highest DHALTER) of a TOP that has a return destination, limited
	 * to one row. The caller supplies CODTIPOPER through setFinderArguments.
	 */
	private FinderWrapper finderTopVendaDevEmitPorTerceiro() {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "CODTIPOPER=? AND CODTIPOPERDESTINO IS NOT NULL");
		finder.setOrderBy("DHALTER DESC");
		finder.setMaxResults(1);
		return finder;
	}

	/**
	 * Rejects zero, then requires the newest version of the TOP to have TIPMOV 'D'. The error text
	 * uses the data dictionary's description of option D of TGFTOP.TIPMOV.
	 */
	public void validarTopDevolucao(BigDecimal topDev) throws Exception {
		if (BigDecimal.ZERO.compareTo(topDev) == 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02904",
					new MGEModelException("TOP de devolução não pode ser ZERO."));
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderTopDev = new FinderWrapper("TipoOperacao", "CODTIPOPER=?", topDev);
		finderTopDev.setOrderBy("DHALTER DESC");
		finderTopDev.setMaxResults(1);
		DynamicVO topDevVO = ((Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finderTopDev)).iterator().next();
		if (!"D".equals(topDevVO.getProperty("TIPMOV"))) {
			String msg = String.format("TOP %s não é de %s.", topDevVO.getProperty("CODTIPOPER"),
					DataDictionaryUtils.getFieldOptionPorValor("TGFTOP", "TIPMOV", "D").getDescription());
			throw SKError.registry(TSLevel.ERROR, "CORE_E02905", new MGEModelException(msg));
		}
	}

	public static DadosDevEmitPorTerceiro buildFromXML(Element infNFe) {
		DadosDevEmitPorTerceiro dados = new DadosDevEmitPorTerceiro();
		dados.setChaveAcessoNotasRefs(new ArrayList<String>());

		// Each refNFe element's text is added as one access key. Repeated keys are kept as they
		// are.
		Collection<Element> refNFeColl = XMLUtils.SimpleXPath.selectNodes(infNFe, "/ide/NFref/refNFe");
		if (refNFeColl != null && !refNFeColl.isEmpty()) {
			for (Element refNFe : refNFeColl) {
				dados.getChaveAcessoNotasRefs().add(XMLUtils.getContentAsString(refNFe));
			}
		}
		// Only the presence of these nNF elements matters; their values are not stored.
		Collection<Element> notasSemChave = XMLUtils.SimpleXPath.selectNodes(infNFe, "/ide/NFref/refNF/nNF");
		if (notasSemChave != null && !notasSemChave.isEmpty()) {
			dados.setPossuiNotasSemChaveEletronica(true);
		}

		return dados;
	}
}
