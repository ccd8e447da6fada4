/*
 * Issues new employee codes (CODFUNC) and registration numbers (MATRICULA) for a company. Each
 * number comes from a per-company counter read and written through FuncionariosRepository.
 * Candidates that are already in use in TFPFUN are skipped. How a MATRICULA is produced depends on
 * the company's configuration value, which matches a TipoGeracaoMatriculaEmpresa code. A fixed
 * list of eSocial categories marks the workers that need no registration number.
 */
package br.com.meldaria.modelcore.folha.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.folha.repository.FuncionariosRepository;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

public class FuncionariosHelper {

	FuncionariosRepository repository = new FuncionariosRepository();
	/**
	 * TFPFUN and TFPFUN_MAT name the counters, while CODFUNC and MATRICULA name the TFPFUN columns
	 * checked for collisions.
	 */
	private static final String TFPFUN_MAT = "TFPFUN_MAT";
	private static final String TFPFUN = "TFPFUN";
	private static final String MATRICULA = "MATRICULA";
	private static final String CODFUNC = "CODFUNC";
	/**
	 * contains uses BigDecimal.equals, which also compares scale, so "201" matches and "201.0"
	 * does not.
	 */
	private static final List<BigDecimal> CATESOCIAL_SEM_MATRICULA = Arrays.asList(
			new BigDecimal("201"), new BigDecimal("202"), new BigDecimal("304"), new BigDecimal("305"),
			new BigDecimal("308"), new BigDecimal("401"), new BigDecimal("410"), new BigDecimal("721"),
			new BigDecimal("189"), new BigDecimal("722"), new BigDecimal("723"), new BigDecimal("731"),
			new BigDecimal("734"), new BigDecimal("738"), new BigDecimal("761"), new BigDecimal("771"),
			new BigDecimal("901"), new BigDecimal("902"));

	public BigDecimal gerarCodFunc(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		return getCodigoValidoTGFNUM(jdbc, codEmp, TFPFUN, CODFUNC);
	}
	
	public BigDecimal gerarMatriculaFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal catEsocial) throws Exception {

		String tipoGeracaoMatricula = repository.getConfigGeraMatricula(jdbc, codEmp);

		// "S" reuses the given codFunc and "A" draws from the counter. "N", any other value and
		// null all return null; calling equals on the constant keeps a null config from throwing.
		if (FuncionariosHelper.TipoGeracaoMatriculaEmpresa.GERACAO_AUTO_COD_FUNC.toValue().equals(tipoGeracaoMatricula)) {
			return codFunc;
		} else if (FuncionariosHelper.TipoGeracaoMatriculaEmpresa.GERACAO_AUTO.toValue().equals(tipoGeracaoMatricula)) {
			// The counter and the in-use check are keyed by the company from getCodEmpMatriz, not
			// by codEmp.
			BigDecimal codEmpMatriz = repository.getCodEmpMatriz(jdbc, codEmp);

			return getCodigoValidoTGFNUM(jdbc, codEmpMatriz, TFPFUN_MAT, MATRICULA);
		}

		return null;
	}

	/**
	 * Proposes the last stored value plus one, or 1 when none is stored, writes it, then steps up
	 * past every value already in use. For example, with a last value of 41 and 42 and 43 taken,
	 * it writes 42 and then returns and stores 44.
	 */
	private BigDecimal getCodigoValidoTGFNUM(JdbcWrapper jdbc, BigDecimal codEmp, String arquivo, String colunm) throws Exception {
		BigDecimal codigoValido = null;
		Boolean isUpdatePedente = false;

		BigDecimal ultCod = repository.getUltCodTGFNUM(jdbc, arquivo, codEmp);
		
		if (ultCod == null) {
			codigoValido = BigDecimal.ONE;

			repository.insertUltCodTGFNUM(jdbc, arquivo, codEmp, codigoValido);

			while (repository.isCodigoEmUsoTFPFUN(jdbc, codEmp, codigoValido, colunm)) {
				codigoValido = codigoValido.add(BigDecimal.ONE);
				isUpdatePedente = true;
			}

		} else {
			codigoValido = ultCod.add(BigDecimal.ONE);

			repository.updateUltCodTGFNUM(jdbc, arquivo, codEmp, codigoValido);

			while (repository.isCodigoEmUsoTFPFUN(jdbc, codEmp, codigoValido, colunm)) {
				codigoValido = codigoValido.add(BigDecimal.ONE);
				isUpdatePedente = true;
			}
		}

		// The second write happens only when probing moved past the first candidate, so the stored
		// counter always ends equal to the returned code.
		if (isUpdatePedente) {
			repository.updateUltCodTGFNUM(jdbc, arquivo, codEmp, codigoValido);
		}

		return codigoValido;
	}
	
	public boolean catEsocialNaoExigeMatricula(BigDecimal catESocial) {
		
		return CATESOCIAL_SEM_MATRICULA.contains(catESocial);
	}
	
	
	/**
	 * Maps each matriculation mode to the code stored in the company's configuration.
	 * gerarMatriculaFunc tests only the two automatic modes.
	 */
	public static enum TipoGeracaoMatriculaEmpresa {
	    GERACAO_MANUAL("N"),
	    GERACAO_AUTO("A"),
		GERACAO_AUTO_COD_FUNC("S");

	    private final String value;

	    TipoGeracaoMatriculaEmpresa(final String value) {
	        this.value = value;
	    }

	    public String toValue() {
	        return value;
	    }
	}

}
