/*
 * Turns free-text neighbourhood, city and street descriptions into numeric codes through entity
 * facade queries. Each lookup first runs a case-insensitive LIKE on the trimmed text. If that
 * finds nothing, it retries with "%" appended, which makes it a prefix match. It then returns the
 * code of the first row, or null. Street lookups first strip a leading street-type word found in a
 * fixed set of full names and abbreviations. The overloads taking a cep fall back to a CEP query
 * when the description is null or both tries come back empty.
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
	 * Holds upper-case entries, with accented and plain spellings both listed. Matching is exact,
	 * so tokens are upper-cased and passed through removePontuacao before the lookup. "RUA" is
	 * listed twice, but the set keeps a single copy.
	 */
	private static final Set<String> logradouroSet = new HashSet();

	static {
		String[] tiposLogradouro = { "AEROPORTO", "ALAMEDA", "APARTAMENTO",
				"AVENIDA", "BECO", "BLOCO", "CAMINHO", "CHACARA", "ESCADINHA",
				"ESTAÇÃO", "ESTACAO", "ESTRADA", "FAZENDA", "FORTALEZA",
				"GALERIA", "LADEIRA", "LARGO", "PRAÇA", "PRACA", "PARQUE",
				"PRAIA", "QUADRA", "QUILÔMETRO", "QUILOMETRO", "QUINTA",
				"RODOVIA", "RUA", "SUPER QUADRA", "TRAVESSA", "VIADUTO", "VILA",

				"AER", "AL", "AP", "AR", "AV", "BC", "BL", "DIS", "CAM",
				"CHA", "CX", "ESCD", "EST", "ETR", "FAZ", "FORT", "GL",
				"LD", "LGO", "OUT", "PC", "PÇA", "PCA", "PRQ", "PR", "QD",
				"KM", "QTA", "ROD", "R", "RUA", "SQD", "ST", "TRV", "TV",
				"VD", "VL", "VIA" };

		for (int i = 0; i < tiposLogradouro.length; i++){
			logradouroSet.add(tiposLogradouro[i]);
		}
	}

	public static BigDecimal findCodigoBairroByDescription(String nomeBairro,
			EntityFacade dwfFacade) throws Exception {
		if (nomeBairro == null) {
			return null;
		}

		// The first query uses the trimmed name, while the retry appends "%" to the untrimmed
		// name. For example, "Centro" with no exact row retries as "Centro%", which can match
		// "Centro Historico".
		FinderWrapper finder = new FinderWrapper("Bairro",
				"ignorecase(this.NOMEBAI) LIKE ignorecase(?)",
				nomeBairro.trim());
		finder.setOrderBy("this.NOMEBAI,this.CODBAI");
		Collection<EntityVO> resultCollection = dwfFacade
				.findByDynamicFinderAsVO(finder);
		if (resultCollection.isEmpty()) {
			finder.setFinderArguments(new Object[] { new StringBuilder().append(
					nomeBairro).append("%").toString() });

			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);

			if (resultCollection.isEmpty()) {
				return null;
			}
		}

		// The ordering by name and then code makes the pick repeatable: among equal names, the
		// lowest CODBAI wins.
		DynamicVO bairroVO = (DynamicVO) resultCollection.toArray()[0];
		return bairroVO.asBigDecimal("CODBAI");
	}

	public static BigDecimal findCodigoCidadeByDescription(String nomeCidade,
			EntityFacade dwfFacade) throws Exception {
		return findCodigoCidadeByDescriptionAndUF(nomeCidade, null, dwfFacade);
	}

	public static BigDecimal findCodigoCidadeByDescriptionAndUF(
			String nomeCidade, BigDecimal codUf, EntityFacade dwfFacade)
			throws Exception {
		if (nomeCidade == null) {
			return null;
		}

		String where = "ignorecase(this.NOMECID) LIKE ignorecase(?)";
		ArrayList params = new ArrayList();
		params.add(nomeCidade);

		// Placeholders and params are kept in the same order, so the UF value binds to the second
		// "?". A null codUf searches by name alone.
		if (codUf != null) {
			where = new StringBuilder().append(where)
					.append(" AND this.UF=?").toString();
			params.add(codUf);
		}

		FinderWrapper finder = new FinderWrapper("Cidade", where,
				params.toArray());
		finder.setOrderBy("this.NOMECID,this.CODCID");

		Collection<EntityVO> resultCollection = dwfFacade
				.findByDynamicFinderAsVO(finder);
		if (resultCollection.isEmpty()) {
			// Only the name argument is replaced, so the UF filter, when present, still applies on
			// the retry.
			params.set(0, new StringBuilder().append(nomeCidade).append('%')
					.toString());
			finder.setFinderArguments(params.toArray());
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			if (resultCollection.isEmpty()) {
				return null;
			}
		}

		DynamicVO cidadeVO = (DynamicVO) resultCollection.toArray()[0];
		return cidadeVO.asBigDecimal("CODCID");
	}

	public static BigDecimal findCodigoEnderecoByDescription(
			String descricaoEndereco, EntityFacade dwfFacade) throws Exception {
		if (descricaoEndereco == null) {
			return null;
		}

		// Splits on single spaces, so runs of spaces yield empty tokens, which are later rebuilt
		// as extra spaces.
		String[] enderecoTokens = descricaoEndereco.split(" ");

		String primeiroToken = enderecoTokens[0].toUpperCase();
		primeiroToken = StringUtils.removePontuacao(primeiroToken);
		// When the first token normalizes to RUA, "Rua das Flores" becomes "das Flores " and is
		// trimmed before querying.
		if (isLogradouroToken(primeiroToken)) {
			StringBuffer enderecoBuf = new StringBuffer(
					descricaoEndereco.length());
			// Each kept token gets a trailing space; the trim() at the query drops the last one.
			for (int i = 1; i < enderecoTokens.length; i++) {
				enderecoBuf.append(new StringBuilder().append(enderecoTokens[i])
						.append(" ").toString());
			}
			descricaoEndereco = enderecoBuf.toString();
		}

		// No order is set here, unlike the neighbourhood and city lookups.
		FinderWrapper finder = new FinderWrapper("Endereco",
				"ignorecase(this.NOMEEND) LIKE ignorecase(?)",
				descricaoEndereco.trim());

		Collection<EntityVO> resultCollection = dwfFacade
				.findByDynamicFinderAsVO(finder);
		if (resultCollection.isEmpty()) {
			finder.setFinderArguments(new Object[] { new StringBuilder().append(
					descricaoEndereco.trim()).append("%").toString() });

			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);

			if (resultCollection.isEmpty()) {
				return null;
			}
		}

		DynamicVO enderecoVO = (DynamicVO) resultCollection.toArray()[0];
		return enderecoVO.asBigDecimal("CODEND");
	}

	/**
	 * The test is case-sensitive and exact: "Rua" is not found, "RUA" is.
	 */
	public static boolean isLogradouroToken(String string) {
		return logradouroSet.contains(string);
	}

	/**
	 * If descricaoEndereco is null, the name queries are skipped and only the CEP query can
	 * produce a result.
	 */
	public static BigDecimal findCodigoEnderecoByDescription(
			String descricaoEndereco, EntityFacade dwfFacade, String cep)
			throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		if (descricaoEndereco != null) {
			String[] enderecoTokens = descricaoEndereco.split(" ");

			String primeiroToken = enderecoTokens[0].toUpperCase();
			primeiroToken = StringUtils.removePontuacao(primeiroToken);
			if (isLogradouroToken(primeiroToken)) {
				StringBuffer enderecoBuf = new StringBuffer(
						descricaoEndereco.length());
				for (int i = 1; i < enderecoTokens.length; i++) {
					enderecoBuf.append(new StringBuilder().append(
							enderecoTokens[i]).append(" ").toString());
				}
				descricaoEndereco = enderecoBuf.toString();
			}

			finder = new FinderWrapper("Endereco",
					"ignorecase(this.NOMEEND) LIKE ignorecase(?)",
					descricaoEndereco.trim());

			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			if (resultCollection.isEmpty()) {
				finder.setFinderArguments(new Object[] { new StringBuilder()
						.append(descricaoEndereco.trim()).append("%")
						.toString() });

				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			// An empty result is turned into null so that the single check below handles both the
			// null input and the no-match case.
			if (resultCollection.isEmpty()) {
				resultCollection = null;
			}

		}

		if (resultCollection == null) {
			if (cep != null) {
				// The first CEP row's CODEND is read at the end, the same column read when the
				// street name matched.
				finder = new FinderWrapper("CEP", "CEP = ?", cep);
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			// Returns null when cep is null, leaving resultCollection null, or when the CEP query
			// finds no rows.
			if ((resultCollection == null) || (resultCollection.isEmpty())) {
				return null;
			}
		}

		DynamicVO enderecoVO = (DynamicVO) resultCollection.toArray()[0];
		return enderecoVO.asBigDecimal("CODEND");
	}

	/**
	 * Same two-step name search as the two-argument version, with the CEP query as a last resort.
	 */
	public static BigDecimal findCodigoBairroByDescription(String nomeBairro,
			EntityFacade dwfFacade, String cep) throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		if (nomeBairro != null) {
			finder = new FinderWrapper("Bairro",
					"ignorecase(this.NOMEBAI) LIKE ignorecase(?)",
					nomeBairro.trim());
			finder.setOrderBy("this.NOMEBAI,this.CODBAI");
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			if (resultCollection.isEmpty()) {
				finder.setFinderArguments(new Object[] { new StringBuilder()
						.append(nomeBairro).append("%").toString() });

				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			if (resultCollection.isEmpty()) {
				resultCollection = null;
			}

		}

		if (resultCollection == null) {
			if (cep != null) {
				finder = new FinderWrapper("CEP", "CEP = ?", cep);
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			if ((resultCollection == null) || (resultCollection.isEmpty())) {
				return null;
			}
		}

		// When the match came from the CEP query, CODBAI is read from the CEP row.
		DynamicVO bairroVO = (DynamicVO) resultCollection.toArray()[0];
		return bairroVO.asBigDecimal("CODBAI");
	}

	public static BigDecimal findCodigoCidadeByDescriptionAndUF(
			String nomeCidade, BigDecimal codUf, EntityFacade dwfFacade,
			String cep) throws Exception {
		FinderWrapper finder = null;
		Collection<EntityVO> resultCollection = null;
		// A null city name goes straight to the CEP fallback.
		if (nomeCidade != null) {
			String where = "ignorecase(this.NOMECID) LIKE ignorecase(?)";
			ArrayList params = new ArrayList();
			params.add(nomeCidade);

			if (codUf != null) {
				where = new StringBuilder().append(where).append(
						" AND this.UF=?").toString();
				params.add(codUf);
			}

			finder = new FinderWrapper("Cidade", where, params.toArray());
			finder.setOrderBy("this.NOMECID,this.CODCID");
			resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			if (resultCollection.isEmpty()) {
				// Only the name parameter gets the "%" suffix, so any UF filter stays in force on
				// the retry.
				params.set(0, new StringBuilder().append(nomeCidade)
						.append("%").toString());
				finder.setFinderArguments(params.toArray());
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			if (resultCollection.isEmpty()) {
				resultCollection = null;
			}

		}

		if (resultCollection == null) {
			if (cep != null) {
				finder = new FinderWrapper("CEP", "CEP = ?", cep);
				resultCollection = dwfFacade.findByDynamicFinderAsVO(finder);
			}
			if ((resultCollection == null) || (resultCollection.isEmpty())) {
				return null;
			}
		}

		// When the match came from the CEP query, CODCID is read from the CEP row.
		DynamicVO cidadeVO = (DynamicVO) resultCollection.toArray()[0];
		return cidadeVO.asBigDecimal("CODCID");
	}
}
