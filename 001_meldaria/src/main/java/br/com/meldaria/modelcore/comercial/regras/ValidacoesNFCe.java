/*
 * Rejects saving an NFC-e header whose buyer fields or item CFOPs break the rules below, and runs
 * after each insert and update. Both checks read the new header state. Each returns early unless
 * the operation type's CODMODDOC is 65. The buyer check runs first, so its error is the one
 * reported when both would fail. Each failure is raised through SKError.registry with its own
 * error code.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.sql.ResultSet;

public class ValidacoesNFCe extends RegraAdapter {

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		validaAdquirente(ctx);
		validaCfopItens(ctx);
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		validaAdquirente(ctx);
		validaCfopItens(ctx);
	}

	private void validaCfopItens(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (topVO.asInt("CODMODDOC") != 65) {
			// Não é Nota NFC-e, ignorar validação
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		/**
		 * Válidos: - 5101 - 5102 - 5103 - 5104 - 5115 - 5405 - 5656 - 5667 - 5933
		 */
		String cfopsValidos = "5101, 5102, 5103, 5104, 5115, 5405, 5656, 5667, 5933";

		StringBuffer query = new StringBuffer();
		query.append(" SELECT 1 ");
		query.append(" FROM TGFITE I ");
		query.append(" WHERE I.NUNOTA = :NUNOTA ");
		// Items with USOPROD 'D' are left out of the check, whatever their CFOP.
		query.append(" AND I.USOPROD <> 'D' ");
		query.append(" AND I.CODCFO NOT IN (" + cfopsValidos + ") ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql queValidaCfopItens = new NativeSql(jdbcWrapper);
			queValidaCfopItens.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			ResultSet rset = queValidaCfopItens.executeQuery(query);
			// One row is enough: a single remaining item with a CFOP outside the list, e.g. 6102,
			// fails the whole note. With no stored items for this NUNOTA, the check passes.
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02536", new Exception(
						"Nota NFC-e possui CFOPs inválidos. Os CFOPs válidos são (" + cfopsValidos + ")."));
			}

		} finally {
			// This also runs when the query or the error throw fails, so the session opened above
			// is closed on every path.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private void validaAdquirente(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		if (topVO.asInt("CODMODDOC") != 65) {
			// Não é Nota NFC-e, ignorar validação
			return;
		}

		DynamicVO empresaFinanceiroVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
		// The buyer counts as the company's default NFC-e partner only when CODPARC is positive
		// and equals CODPARCNFCE on the company's financial record. A CODPARC of 0 never matches.
		boolean parceiroNFCePadrao = cabVO.asInt("CODPARC") > 0
				&& cabVO.asInt("CODPARC") == empresaFinanceiroVO.asInt("CODPARCNFCE");

		if (parceiroNFCePadrao) {
			// Branches are tried in order. VLRNOTA 12000 with no CPF/CNPJ fails here. VLRNOTA 500
			// with an empty CPF/CNPJ but a name fails at the next branch. Any note with a
			// CPF/CNPJ, whatever its value, goes on to the digit check.
			if ((cabVO.asDouble("VLRNOTA") > 10000D) && (StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02538", new Exception(
						"Para NFC-e com Parceiro padrão e com nota com valor acima de R$ 10.000,00 é obrigatório informar o campo 'CPF/CNPJ Adquirente' e opcional 'Nome Adquirente'."));
			} else if ((StringUtils.isEmpty(cabVO.asString("CPFCNPJADQUIRENTE")))
					&& (StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02539", new Exception(
						"Para NFC-e com Parceiro padrão ao ser informado o campo 'Nome Adquirente' é obrigatório informar o campo 'CPF/CNPJ Adquirente'."));
			} else if (StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE"))) {
				validaCgcCpf(cabVO.asString("CPFCNPJADQUIRENTE"));
			}

		} else {
			// For any other partner, filling either buyer field is rejected, whatever the note's
			// value.
			if ((StringUtils.isNotEmpty(cabVO.asString("CPFCNPJADQUIRENTE")))
					|| (StringUtils.isNotEmpty(cabVO.asString("NOMEADQUIRENTE")))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02537", new Exception(
						"Para NFC-e os campos 'CPF/CNPJ Adquirente' e 'Nome Adquirente' só devem ser informados para o Parceiro padrão e com nota com valor acima de R$ 10.000,00."));
			}
		}
	}

	private void validaCgcCpf(String cgcCpf) throws Exception {
		// A null value skips the check. The caller only passes a non-empty value.
		if (cgcCpf != null) {
			int tipoPessoa = 0;

			// The type follows the character count: 11 gives 1 and 14 gives 2. Any other length
			// keeps 0 and is handed to the validator as it is.
			if (cgcCpf.length() == 11) {
				tipoPessoa = 1;
			} else if (cgcCpf.length() == 14) {
				tipoPessoa = 2;
			}

			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setNumber(cgcCpf);
			validador.setTypenumber(tipoPessoa);

			if (!validador.isValid()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02540",
						new Exception("CPF/CNPJ Adquirente inválido."));
			}
		}
	}
}
