/*
 * Guards changes to records of a tax statement file whose parent row lives in TGFDRCST, with each
 * record type kept in its own table named from the parent plus "R" and the record code.
 * preencherRegistroDemonsApurRessarcimentoST is the entry point. It refuses any change once the
 * parent file is confirmed and marks the record as typed by hand. It then defaults REG and, for
 * single-occurrence record types, rejects a second row for the same company and period. All checks
 * key on CODEMP, DTINICIAL and DTFINAL taken from the record.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Arrays;

public class DemonsApurRessarcimentoSTUtil {

	public static final String TABELA_PAI = "TGFDRCST";

	/**
	 * Record codes as stored in REG; each code also names a child table, so R0200 maps to
	 * TGFDRCSTR0200.
	 */
	public interface DemonsApurRessarcimentoSTRegistro {
		String R0000 = "0000";

		String R0001 = "0001";
		String R0005 = "0005";
		String R0100 = "0100";
		String R0190 = "0190";
		String R0200 = "0200";
		String R0206 = "0206";
		String R0220 = "0220";
		String R0990 = "0990";

		String RH001 = "H001";
		String RH005 = "H005";
		String RH010 = "H010";
		String RH990 = "H990";

		String R2001 = "2001";
		String R2100 = "2100";
		String R2110 = "2110";
		String R2111 = "2111";
		String R2112 = "2112";
		String R2113 = "2113";
		String R2114 = "2114";
		String R2120 = "2120";
		String R2130 = "2130";
		String R2131 = "2131";
		String R2132 = "2132";
		String R2990 = "2990";
		String R9001 = "9001";
		String R9900 = "9900";
		String R9990 = "9990";
		String R9999 = "9999";
	}

	public static void preencherRegistroDemonsApurRessarcimentoST(DynamicVO demonsApurRessarcimentoSTRegistroVO,
			String registro, JdbcWrapper jdbc) throws Exception {
		// Runs before REG is defaulted, so a confirmed file stops the call before any child table
		// is queried.
		resolverEdicaoRegistroDemonsApurRessarcimentoST(demonsApurRessarcimentoSTRegistroVO);
		if (StringUtils.isEmpty(demonsApurRessarcimentoSTRegistroVO.asString("REG"))) {
			demonsApurRessarcimentoSTRegistroVO.setProperty("REG", registro);
		}

		// Thirteen record types may occur only once per file; all other codes may repeat and skip
		// the check.
		if (Arrays.asList(new String[]{DemonsApurRessarcimentoSTRegistro.R0000, DemonsApurRessarcimentoSTRegistro.R0001,
						DemonsApurRessarcimentoSTRegistro.R0005, DemonsApurRessarcimentoSTRegistro.R0100,
						DemonsApurRessarcimentoSTRegistro.R0990, DemonsApurRessarcimentoSTRegistro.RH001,
						DemonsApurRessarcimentoSTRegistro.RH005, DemonsApurRessarcimentoSTRegistro.RH990,
						DemonsApurRessarcimentoSTRegistro.R2001, DemonsApurRessarcimentoSTRegistro.R2100,
						DemonsApurRessarcimentoSTRegistro.R9001, DemonsApurRessarcimentoSTRegistro.R9990,
						DemonsApurRessarcimentoSTRegistro.R9999}).contains(registro)) {
			validarRegistroUnico(demonsApurRessarcimentoSTRegistroVO, registro, jdbc);
		}
	}

	public static void resolverEdicaoRegistroDemonsApurRessarcimentoST(DynamicVO demonsApurRessarcimentoSTRegistroVO) throws Exception {
		validarArquivoConfirmado(demonsApurRessarcimentoSTRegistroVO);
		// Rows already marked DIGITADO "S" or carrying a PROCESSADO property are left as they are;
		// any other row is flagged as hand-entered.
		if ("S".equals(demonsApurRessarcimentoSTRegistroVO.asString("DIGITADO")) || demonsApurRessarcimentoSTRegistroVO
				.containsProperty("PROCESSADO")) {
			return;
		}

		demonsApurRessarcimentoSTRegistroVO.setProperty("DIGITADO", "S");
	}

	private static void validarRegistroUnico(DynamicVO demonsApurRessarcimentoSTRegistroVO, String registro,
			JdbcWrapper jdbc) throws Exception {
		NativeSql sqlExisteRegistro = null;
		ResultSet rsetExisteRegistro = null;

		try {
			sqlExisteRegistro = new NativeSql(jdbc);
			sqlExisteRegistro.appendSql("SELECT 1 ");
			// For example, registro "H005" queries TGFDRCSTRH005.
			sqlExisteRegistro.appendSql("FROM " + TABELA_PAI + "R" + registro + " ");
			sqlExisteRegistro.appendSql("WHERE CODEMP = :CODEMP ");
			sqlExisteRegistro.appendSql("    AND DTINICIAL = :DTINICIAL ");
			sqlExisteRegistro.appendSql("	 AND DTFINAL = :DTFINAL ");
			// A missing CODEMP is sent as zero rather than null.
			sqlExisteRegistro.setNamedParameter("CODEMP", demonsApurRessarcimentoSTRegistroVO.asBigDecimalOrZero("CODEMP"));
			sqlExisteRegistro.setNamedParameter("DTINICIAL", demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTINICIAL"));
			sqlExisteRegistro.setNamedParameter("DTFINAL", demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTFINAL"));
			rsetExisteRegistro = sqlExisteRegistro.executeQuery();
			// Any existing row for the same company and period is enough to reject, raised under
			// error code CORE_E04781.
			if (rsetExisteRegistro.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04781",
						new Exception("O registro \"" + registro
								+ "\" é único no arquivo. Não é possível adicionar outro registro na tabela."));
			}
		} finally {
			NativeSql.releaseResources(sqlExisteRegistro);
			JdbcUtils.closeResultSet(rsetExisteRegistro);
		}
	}

	public static void validarArquivoConfirmado(DynamicVO demonsApurRessarcimentoSTRegistroVO) throws Exception {
		// The parent is looked up by its three-part key, in the order CODEMP, DTINICIAL, DTFINAL.
		DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("DemonsApurRessarcimentoST",
						new Object[]{demonsApurRessarcimentoSTRegistroVO.asBigDecimal("CODEMP"),
								demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTINICIAL"),
								demonsApurRessarcimentoSTRegistroVO.asTimestamp("DTFINAL")});
		// Only ARQCONFIRMADO "S" blocks; any other value, null included, lets the change through.
		if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04782",
					new Exception(
							"O arquivo do registro já foi marcado como confirmado. Não é possível inserir, editar ou deletar registros. Para isso desmarque o arquivo como confirmado em Outras Opções"));
		}
	}
}
