/*
 * Resolves free-text neighborhood, city and street names, and optionally a CEP, to the numeric
 * codes CODBAI, CODCID and CODEND by querying the Bairro, Cidade, Endereco and CEP entities
 * through EntityFacade dynamic finders. Each lookup first runs a case-insensitive LIKE with the
 * given text, then retries with a trailing % as a prefix search, and returns the code from the
 * first row, or null when nothing matches. The overloads that take a CEP run the prefix retry and
 * a CEP fallback only while the parameter mge.utiliza.identicos.cadastro.sefaz is false. Street
 * lookups first drop a leading street-type word, which is checked against a static set filled once
 * at class load.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EnderecoUtils {

	/**
	 * Holds upper-case street-type words and abbreviations, filled once by the static block and
	 * only read afterwards; matching is exact, so callers must upper-case the word and strip
	 * punctuation first, as the street lookups do.
	 */
	private static final Set<String> logradouroSet = new HashSet<String>();
	
	static {
		// Separa os itens por blocos (primeiro os nomes completos e depois as abreviações)
		String[] tiposLogradouro = new String[] { "AEROPORTO", "ALAMEDA", "APARTAMENTO", "AVENIDA", "BECO", "BLOCO", "CAMINHO", "CHACARA", "ESCADINHA", "ESTAÇÃO", "ESTACAO", "ESTRADA", "FAZENDA", "FORTALEZA", "GALERIA", "LADEIRA", "LARGO", "PRAÇA", "PRACA", "PARQUE", "PRAIA", "QUADRA", "QUILÔMETRO", "QUILOMETRO", "QUINTA", "RODOVIA", "RUA", "SUPER QUADRA", "TRAVESSA", "VIADUTO", "VILA", 
				"AER", "AL", "AP", "AR", "AV", "BC", "BL", "DIS", "CAM", "CHA", "CX", "ESCD", "EST", "ETR", "FAZ", "FORT", "GL", "LD", "LGO", "OUT", "PC", "PÇA", "PCA", "PRQ", "PR", "QD", "KM", "QTA", "ROD", "R", "RUA", "SQD", "ST", "TRV", "TV", "VD", "VL", "VIA" };

		// Repeated entries such as RUA collapse into one set element, and accented and unaccented
		// spellings are both listed because lookups compare exact strings.
		for (int i = 0; i < tiposLogradouro.length; i++) {
			logradouroSet.add(tiposLogradouro[i]);
		}
	}

	/**
	 * Returns the CODBAI of the first Bairro row whose name matches, ordered by name then code, or
	 * null when nomeBairro is null or nothing matches. The exact search uses the trimmed name;
	 * with no hit it retries with name + "%", e.g. "Centro" then "Centro%", which can also match
	 * "Centro Histórico".
	 */
	public static BigDecimal findCodigoBairroByDescription(String nomeBairro, EntityFacade dwfFacade) throws Exception {
		if (nomeBairro == null) {
			return null;
		}
		
		FinderWrapper finder = new FinderWrapper("Bairro", "ignorecase(this.NOMEBAI) LIKE ignorecase(?)", nomeBairro.trim());
		finder.setOrderBy("this.NOMEBAI,this.CODBAI");
		Collection<EntityVO> resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if (resultCollection.isEmpty()) {
			// The finder is reused, so the ordering set above also applies to the prefix search.
			finder.setFinderArguments(new Object[] { nomeBairro+"%" });
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		
		if (resultCollection.isEmpty()) {
			return null;
		}

		// Only the first row is used; because of the ordering, ties on the name resolve to the
		// lowest CODBAI.
		DynamicVO bairroVO = (DynamicVO) resultCollection.toArray()[0];
		return bairroVO.asBigDecimal("CODBAI");
	}

	/**
	 * Searches without a UF filter, so same-named cities in different states all compete and the
	 * first by name then code wins.
	 */
	public static BigDecimal findCodigoCidadeByDescription(String nomeCidade, EntityFacade dwfFacade) throws Exception {
		return findCodigoCidadeByDescriptionAndUF(nomeCidade, null, dwfFacade);
	}

	/**
	 * Builds the where clause and its argument list together so placeholders and values stay in
	 * step: the name is always argument 0 and codUf, when given, argument 1. Returns the CODCID of
	 * the first match, ordered by name then code, or null.
	 */
	public static BigDecimal findCodigoCidadeByDescriptionAndUF(String nomeCidade, BigDecimal codUf, EntityFacade dwfFacade) throws Exception {
		if (nomeCidade == null) {
			return null;
		}
		String where = "ignorecase(this.NOMECID) LIKE ignorecase(?)";
		ArrayList params = new ArrayList();
		params.add(nomeCidade);

		if (codUf != null) {
			where += " AND this.UF=?";
			params.add(codUf);
		}

		FinderWrapper finder = new FinderWrapper("Cidade", where, params.toArray());
		finder.setOrderBy("this.NOMECID,this.CODCID");
		Collection<EntityVO> resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if (resultCollection.isEmpty()) {
			// Only argument 0 becomes a prefix while the UF filter stays, e.g. ("Santa", uf) is
			// retried as ("Santa%", uf).
			params.set(0, nomeCidade+"%");
			finder.setFinderArguments(params.toArray());
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		
		if (resultCollection.isEmpty()) {
			return null;
		}

		DynamicVO cidadeVO = (DynamicVO) resultCollection.toArray()[0];
		return cidadeVO.asBigDecimal("CODCID");
	}

	/**
	 * Returns the CODEND of a street matching the description, or null. A leading street-type word
	 * is removed before searching: "Rua das Flores" splits into Rua, das and Flores; RUA is in the
	 * set, so the search text becomes "das Flores".
	 */
	public static BigDecimal findCodigoEnderecoByDescription(String descricaoEndereco, EntityFacade dwfFacade) throws Exception {
		if (descricaoEndereco == null) {
			return null;
		}
		// Splitting on single spaces means a leading space yields an empty first token, which is
		// never in the set, so nothing is stripped.
		String enderecoTokens[] = descricaoEndereco.split(" ");
		String primeiroToken = enderecoTokens[0].toUpperCase();
		primeiroToken = StringUtils.removePontuacao(primeiroToken);
		if (isLogradouroToken(primeiroToken)) {
			StringBuffer enderecoBuf = new StringBuffer(descricaoEndereco.length());
			// Rebuilds the text from the second token on, each token followed by a space that the
			// trim calls below remove.
			for (int i = 1; i < enderecoTokens.length; i++) {
				enderecoBuf.append(enderecoTokens[i]+" ");
			}
			descricaoEndereco = enderecoBuf.toString();
		}
		
		// No ordering is set here, so which row comes first among several matches is left to the
		// finder.
		FinderWrapper finder = new FinderWrapper("Endereco", "ignorecase(this.NOMEEND) LIKE ignorecase(?)", descricaoEndereco.trim());
		Collection<EntityVO> resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		
		if (resultCollection.isEmpty()) {
			finder.setFinderArguments(new Object[] { descricaoEndereco.trim()+"%" });
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}
		
		if (resultCollection.isEmpty()) {
			return null;
		}

		DynamicVO enderecoVO = (DynamicVO) resultCollection.toArray()[0];
		return enderecoVO.asBigDecimal("CODEND");
	}

	/**
	 * Exact, case-sensitive membership test against the upper-case set; a null argument gives
	 * false.
	 */
	public static boolean isLogradouroToken(String string) {
		return logradouroSet.contains(string);
	}

	/**
	 * Runs the same street search, but the prefix retry and the CEP fallback happen only while
	 * mge.utiliza.identicos.cadastro.sefaz is false. A null description skips the name search and
	 * goes straight to the CEP fallback. While the parameter is true, only an exact name match can
	 * give a result.
	 */
	public static BigDecimal findCodigoEnderecoByDescription(String descricaoEndereco, EntityFacade dwfFacade, String cep) throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		if (descricaoEndereco != null) {
			String enderecoTokens[] = descricaoEndereco.split(" ");
			String primeiroToken = enderecoTokens[0].toUpperCase();
			primeiroToken = StringUtils.removePontuacao(primeiroToken);
			if (isLogradouroToken(primeiroToken)) {
				StringBuffer enderecoBuf = new StringBuffer(descricaoEndereco.length());
				for (int i = 1; i < enderecoTokens.length; i++) {
					enderecoBuf.append(enderecoTokens[i]+" ");
				}
				descricaoEndereco = enderecoBuf.toString();
			}
			
			finder = new FinderWrapper("Endereco", "ignorecase(this.NOMEEND) LIKE ignorecase(?)", descricaoEndereco.trim());
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			
			if (resultCollection.isEmpty() && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz")) {
				finder.setFinderArguments(new Object[] { descricaoEndereco.trim()+"%" });
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}

			// An empty result is turned into null so that the single null check below decides
			// whether the CEP fallback runs.
			if (resultCollection.isEmpty()) {
				resultCollection = null;		
			}
		}

		if (resultCollection == null && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz") && cep != null) {
			// Looks up the CEP entity by exact code and later reads CODEND from its first row, the
			// same field used for a name match.
			finder = new FinderWrapper("CEP", "CEP = ?", cep);
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		// Covers both a skipped fallback (null) and a CEP query that returned no rows (empty).
		if (resultCollection == null || resultCollection.isEmpty()) {
			return null;
		}

		DynamicVO enderecoVO = (DynamicVO) resultCollection.toArray()[0];
		return enderecoVO.asBigDecimal("CODEND");
	}

	/**
	 * Bairro counterpart with the same flow: an ordered name search, then the prefix retry and CEP
	 * fallback while the parameter is false, then the CODBAI of the first row.
	 */
	public static BigDecimal findCodigoBairroByDescription(String nomeBairro, EntityFacade dwfFacade, String cep) throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		if (nomeBairro != null) {
			finder = new FinderWrapper("Bairro", "ignorecase(this.NOMEBAI) LIKE ignorecase(?)", nomeBairro.trim());
			finder.setOrderBy("this.NOMEBAI,this.CODBAI");
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			
			if (resultCollection.isEmpty() && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz")) {
				finder.setFinderArguments(new Object[] { nomeBairro+"%" });
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			
			if (resultCollection.isEmpty()) {
				resultCollection = null;
			}
		}

		if (resultCollection == null && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz") && cep != null) {
			finder = new FinderWrapper("CEP", "CEP = ?", cep);
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		if (resultCollection == null || resultCollection.isEmpty()) {
			return null;
		}

		DynamicVO bairroVO = (DynamicVO) resultCollection.toArray()[0];
		return bairroVO.asBigDecimal("CODBAI");
	}

	/**
	 * City counterpart with an optional UF filter; the CEP fallback ignores codUf and reads CODCID
	 * from the first CEP row.
	 */
	public static BigDecimal findCodigoCidadeByDescriptionAndUF(String nomeCidade, BigDecimal codUf, EntityFacade dwfFacade, String cep) throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		if (nomeCidade != null) {
			String where = "ignorecase(this.NOMECID) LIKE ignorecase(?)";
			ArrayList params = new ArrayList();
			params.add(nomeCidade);
	
			if (codUf != null) {
				where += " AND this.UF=?";
				params.add(codUf);
			}
	
			finder = new FinderWrapper("Cidade", where, params.toArray());
			finder.setOrderBy("this.NOMECID,this.CODCID");
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			
			if (resultCollection.isEmpty() && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz")) {
				params.set(0, nomeCidade+"%");
				finder.setFinderArguments(params.toArray());
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			
			if (resultCollection.isEmpty()) {
				resultCollection = null;
			}
		}

		if (resultCollection == null && !MGECoreParameter.getParameterAsBoolean("mge.utiliza.identicos.cadastro.sefaz") && cep != null) {
			finder = new FinderWrapper("CEP", "CEP = ?", cep);
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
		}

		if (resultCollection == null || resultCollection.isEmpty()) {
			return null;
		}

		DynamicVO cidadeVO = (DynamicVO) resultCollection.toArray()[0];
		return cidadeVO.asBigDecimal("CODCID");
	}

}
