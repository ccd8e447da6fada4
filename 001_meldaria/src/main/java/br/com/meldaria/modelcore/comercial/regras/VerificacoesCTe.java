/*
 * Validates transport-document notes (those ComercialUtils.ehCTE or ehCTeTerceiro accepts) in the
 * RegraAdapter lifecycle hooks and rejects bad data by throwing exceptions registered through
 * SKError. Before insert and before update, validacoes loads the full value object and checks the
 * parties and city fields. Only while the session flag for confirming a note is set does it open
 * one JdbcWrapper, run a fixed chain of SQL checks that share it, and close it. After an update
 * that changes a party or city field, taxes are recalculated. Before a delete, the origin notes
 * linked to the deleted note get their CT-e status reset.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.TipoCTe;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.CTeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Each check throws on its first failure, so the order in which validacoes calls them decides
 * which error the user sees when several rules are broken at once.
 */
public class VerificacoesCTe extends RegraAdapter {

	/**
	 * validarConhecimentoDeTransporte compares TipoOperacao.CODMODDOC against these model codes;
	 * only six of the eight constants appear in its condition.
	 */
	public interface ModeloDocumentoDesativado {
		int DOC_NOTA_FISCAL_SERVICO_TRANSPORTE = 7;
		int DOC_CONHECIMENTO_TRANSPORTE_RODOVIARIO_CARGAS = 8;
		int DOC_CONHECIMENTO_TRANSPORTE_AQUAVIARIO_CARGAS = 9;
		int DOC_CONHECIMENTO_AEREO = 10;
		int DOC_CONHECIMENTO_TRANSPORTE_FERROVIARIO_CARGAS = 11;
		int DOC_CONHECIMENTO_TRANSPORTE_MULTIMODAL_CARGAS = 26;
		int DOC_NOTA_FISCAL_TRANSPORTE_FERROVIARIO_CARGAS = 27;
		int DOC_CONHECIMENTO_TRANSPORTE_CARGAS_AVULSO = 902;
	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		// false marks an insert; validacoes applies the same checks either way.
		validacoes(false, ctx);
	}

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        // Uses the new VO because the rule reacts to the values just saved.
        DynamicVO cteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

        if (ComercialUtils.ehCTE(cteVO)) {
            ModifingFields modFields = ctx.getPrePersistEntityState().getModifingFields();

            // Only changes to the four party fields or the two CT-e city fields trigger the tax
            // recalculation; edits to any other field leave taxes as they are.
            if (modFields.isModifingAny("CODPARCDEST,CODPARCREMETENTE,CODPARCCONSIGNATARIO,CODPARCREDESPACHO,CODCIDINICTE,CODCIDFIMCTE")) {
                // The helper steps run in this order: load the note, update the CFO for its
                // NUNOTA, set the force flag, then calculate ICMS.
                ImpostosHelpper impostosHelper = new ImpostosHelpper();
                impostosHelper.carregarNota(cteVO);
                impostosHelper.atualizaCFO(cteVO.asBigDecimal("NUNOTA"));
                impostosHelper.setForcarRecalculo(true);
                impostosHelper.calculaICMS(true);
            }
        }
    }

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
	}

    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        // The restore must happen before the delete because the finder below depends on TGFVAR
        // rows that point at the note being deleted.
        restauraCTesEmAnulacaoESubstituicao(ctx);
    }

    /**
     * Reads the old VO because on delete it is the only state that describes the note being
     * removed.
     */
    private void restauraCTesEmAnulacaoESubstituicao(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cteDeletarVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

        // Selects notes with SITUACAOCTE 'L' or 'B' that a TGFVAR row lists as NUNOTAORIG for the
        // deleted note's NUNOTA; when nothing matches, the loop does nothing.
        Collection<?> ctesOrigem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota",
                "this.SITUACAOCTE IN ('L','B') AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ?)",
                new Object[]{cteDeletarVO.asBigDecimal("NUNOTA")}));

        Iterator<?> ite = ctesOrigem.iterator();

        while (ite.hasNext()) {
            PersistentLocalEntity cteOrigemEntity = (PersistentLocalEntity) ite.next();
            DynamicVO cteOrigemVO = (DynamicVO) cteOrigemEntity.getValueObject();
            // Resets each origin note to 'N'; writing the VO back through setValueObject is the
            // step that applies the change to the entity.
            cteOrigemVO.setProperty("SITUACAOCTE", "N");
            cteOrigemEntity.setValueObject((EntityVO) cteOrigemVO);
        }
    }

	/**
	 * editando only tells update from insert; nothing in this method reads it. The party check
	 * runs for every CT-e, the SQL checks run only while confirming, and the city-field and model
	 * checks at the end run for every note.
	 */
	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {

		// Defaults to false when the property is not set, so an ordinary save skips the whole
		// block of SQL checks.
		boolean confirmando = JapeSession.getPropertyAsBoolean(
				"CabecalhoNota.confirmando.nota", Boolean.FALSE);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		DynamicVO cteVO = (DynamicVO) ctx.getPrePersistEntityState()
				.getNewVO();

		// Runs before any field is read, so the later reads of paths such as TipoOperacao.* and
		// Empresa.* work on the populated VO.
		dao.populateDeattachedValueObject(cteVO, null, true);
		
		if (ComercialUtils.ehCTE(cteVO)) {
			// A party counts as missing when asInt gives 0; the error fires only when all four are
			// missing, so any one of them is enough.
			if (cteVO.asInt("CODPARCDEST") == 0
					&& cteVO.asInt("CODPARCREMETENTE") == 0
					&& cteVO.asInt("CODPARCREDESPACHO") == 0
					&& cteVO.asInt("CODPARCCONSIGNATARIO") == 0) {

				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04416",
								new Exception(
										"Selecionar ao menos um parceiro remetente, destinat\u00e1rio, consignat\u00e1rio (expedidor) ou redespacho (recebedor)."));
			}
			
			if (confirmando) {

				JdbcWrapper jdbc = null;

				try {

					// One wrapper is shared by every check below, and each check closes only its
					// own result set.
					jdbc = dwfEntityFacade.getJdbcWrapper();

					// Each of these calls throws on failure, so a note that fails an earlier check
					// never reaches the later ones.
					validaCteLotacao(cteVO, jdbc);
					validaUnidadesMedida(cteVO.asBigDecimal("NUNOTA"), jdbc);
					
					int tipServCTe = cteVO.asInt("TipoOperacao.TIPSERVCTE");
					String tipModalCTe = cteVO.asString("TipoOperacao.TIPMODALCTE");
					
					// For service types 3 and 4, the check on the documents carried in TGFNCT is
					// skipped.
					if (tipServCTe != 3
							&& tipServCTe != 4) { // 3 e 4 não precisa preencher
						validaNotasConhecimentoTransporte(cteVO.asBigDecimal("NUNOTA"), jdbc);
					}
					
					validaDocumentosAnteriores(cteVO, jdbc);
					validaTributacaoCTe(cteVO, jdbc);
					validaColetaEntrega(cteVO, jdbc);
					validaPartilhaDifal(cteVO, jdbc);
					validaTipoServico(cteVO, jdbc);
					validaCTeGlobalizado(cteVO, jdbc);

					// The aquaviário modal needs layout version 3 or above before containers are
					// checked; an older layout throws CORE_E04417 and skips validaContainers.
					if ("3".equals(tipModalCTe)) { // Aquaviário
						
						if (!CTeUtils.ehCTeVersao3OuSuperior(cteVO.asInt("Empresa.EmpresaFinanceiro.VERSAOCTE"))) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04417",
									new Exception("CT-e de modal aquavi\u00e1rio somente poder\u00e1 ser gerado na vers\u00e3o de layout do CT-e 3.00."));
						} else {
							validaContainers(cteVO, jdbc);
						}

					}
					
				} finally {
					// Runs in finally so the wrapper is released even when a check throws.
					JdbcWrapper.closeSession(jdbc);
				}

			}

		} else if (ComercialUtils.ehCTeTerceiro(cteVO)) {
			// Third-party CT-e checks run on every save, not only while confirming, and need no
			// JDBC access.
			int tipServCTe = cteVO.asInt("TipoOperacao.TIPSERVCTE");
			// Each service type requires a different pair of parties; a type outside 0 to 4
			// matches no case and passes without a party check.
			switch (tipServCTe) {
			case 0: // Normal
			case 1: // Subcontratação
				if (cteVO.asInt("CODPARCREMETENTE") == 0
						|| cteVO.asInt("CODPARCDEST") == 0) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04413",
									new Exception(
											"Para CT-e de Terceiros e Tipo de servi\u00e7o CT-e Normal ou Subcontrata\u00e7\u00e3o, os parceiros remetente e destinat\u00e1rio s\u00e3o obrigat\u00f3rios."));
				}
				break;
			case 2: // Redespacho
				if (cteVO.asInt("CODPARCCONSIGNATARIO") == 0
						|| cteVO.asInt("CODPARCDEST") == 0) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04415",
									new Exception(
											"Para CT-e de Terceiros e Tipo de servi\u00e7o CT-e Redespacho, os parceiros consignat\u00e1rio (expedidor) e destinat\u00e1rio s\u00e3o obrigat\u00f3rios."));
				}
				break;
			case 3: // Redespacho intermediário
			case 4: // Serviço vinculado a multimodal
				if (cteVO.asInt("CODPARCCONSIGNATARIO") == 0
						|| cteVO.asInt("CODPARCREDESPACHO") == 0) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04414",
									new Exception(
											"Para CT-e de Terceiros e Tipo de servi\u00e7o CT-e Redespacho Intermedi\u00e1rio ou Servi\u00e7o vinculado a multimodal, os parceiros consignat\u00e1rio (expedidor) e redespacho (recebedor) s\u00e3o obrigat\u00f3rios."));
				}
				break;
			}
		}

		// From here on the checks apply to every note, CT-e or not.
		int codModDocCte = cteVO.asInt("TipoOperacao.CODMODDOC");
		BigDecimal codCidInicioCTe = cteVO.asBigDecimal("CODCIDINICTE");
		BigDecimal codCidFimCTe = cteVO.asBigDecimal("CODCIDFIMCTE");
		String atualizaLivroFiscal = cteVO
				.asString("TipoOperacao.ATUALLIVFIS");
		// A non-null value for this session property means the note is being duplicated, which
		// switches off the city-field check below.
		boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;

		// The city rule applies only when all of these hold: not duplicating, ATUALLIVFIS is 'E',
		// TIPMOV is 'C', the operation's CTE flag is not 'T' and the model code is not 8.
		if (!duplicandoNota && "E".equals(atualizaLivroFiscal)
				&& "C".equals(cteVO.asString("TIPMOV"))
				&& !"T".equals(cteVO.asString("TipoOperacao.CTE"))
				&& codModDocCte != 8) {

			// Models 57 and 67 require both start and end cities. For any other model the opposite
			// holds: filling either city throws CORE_E04418.
			if (codModDocCte == 57
					|| codModDocCte == 67) {

				if (BigDecimalUtil.isEmpty(codCidInicioCTe)
						|| BigDecimalUtil.isEmpty(codCidFimCTe)) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E04419",
									new Exception(
											"Nota de CT-e precisa que os campos 'C\u00f3d.Cid.In\u00edcio CT-e' e 'C\u00f3d.Cid.Fim CT-e' na aba Impostos sejam informados por causa do SPED."));
				}

			} else if (!BigDecimalUtil.isEmpty(codCidInicioCTe)
					|| !BigDecimalUtil.isEmpty(codCidFimCTe)) {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E04418",
								new Exception(
										"Esta nota n\u00e3o \u00e9 de CT-e e os campos 'C\u00f3d.Cid.Ini CT-e' e 'C\u00f3d.Cid.Fim CT-e' na aba Impostos n\u00e3o devem ser informados."));
			}

		}
		
		// The model check runs last, after all the other checks have passed.
		validarConhecimentoDeTransporte(cteVO);

	}

	/**
	 * Groups the TGFNCE rows of the note by TIPO and keeps only the types that appear more than
	 * once. For example, two rows with the same TIPO return a row and throw, while one row per
	 * TIPO returns nothing.
	 */
	private void validaColetaEntrega(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {

		NativeSql queColetaEntregaRepetida = new NativeSql(jdbc);
		queColetaEntregaRepetida.appendSql(" SELECT COUNT(1), TIPO FROM TGFNCE WHERE NUNOTA = :NUNOTA ");
		queColetaEntregaRepetida.appendSql(" GROUP BY TIPO HAVING COUNT(1) > 1 ");
		queColetaEntregaRepetida.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

		ResultSet rset = null;

		try {
			rset = queColetaEntregaRepetida.executeQuery();

			// Any returned row is a violation; the count itself is not read.
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04420", new Exception(
						"O CT-e n\u00e3o pode possuir mais de um parceiro para coleta ou mais de um parceiro para entrega. Fa\u00e7a os ajustes necess\u00e1rios na aba \"Coleta/Entrega\" da Central de Notas."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Builds every distinct combination of item CODTRIB and CODCFO with the note's TGFDIN ALIQUOTA
	 * and PERCREDBASE for CODIMP 1, and counts the combinations.
	 */
	private void validaTributacaoCTe(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {

		NativeSql queTributacao = new NativeSql(jdbc);
		queTributacao.appendSql(" SELECT COUNT(1) ");
		queTributacao.appendSql(" FROM ( ");
		queTributacao.appendSql("     SELECT ITE.CODTRIB, ITE.CODCFO, DIN.ALIQUOTA, DIN.PERCREDBASE ");
		queTributacao.appendSql("     FROM TGFITE ITE ");
		// The join is on NUNOTA alone, so each item pairs with every CODIMP 1 row of the note, and
		// a difference in either table adds a combination.
		queTributacao.appendSql("     INNER JOIN TGFDIN DIN ON (ITE.NUNOTA = DIN.NUNOTA) ");
		queTributacao.appendSql("     WHERE ITE.NUNOTA = :NUNOTA ");
		queTributacao.appendSql("     AND DIN.CODIMP = 1 ");
		queTributacao.appendSql("     GROUP BY ITE.CODTRIB, ITE.CODCFO, DIN.ALIQUOTA, DIN.PERCREDBASE ");
		queTributacao.appendSql(" ) X ");
		// With HAVING and no GROUP BY, the outer query returns one row only when there are at
		// least two distinct combinations. For example, two items that differ only in CODCFO give
		// a count of 2 and throw.
		queTributacao.appendSql(" HAVING COUNT(1) > 1 ");
		queTributacao.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

		ResultSet rset = null;

		try {
			rset = queTributacao.executeQuery();

			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04421",
						new Exception(I18nServerSideBundle.getString("tribCompDiferentes", VerificacoesCTe.class)));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

	}

	/**
	 * Only notes with CTELOTACAO 'S' are checked, and only when the company's CT-e layout is older
	 * than version 3. On version 3 or above, lotação needs neither vehicle nor driver here.
	 */
	private void validaCteLotacao(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {

		if ("S".equals(cteVO.asString("CTELOTACAO"))) {

			if (!CTeUtils.ehCTeVersao3OuSuperior(cteVO.asInt("Empresa.EmpresaFinanceiro.VERSAOCTE"))) {
				// A vehicle counts as missing when CODVEICULO reads as 0.
				boolean temVeiculo = cteVO.asInt("CODVEICULO") != 0;
				boolean temMotorista = temMotorista(cteVO.asBigDecimal("NUNOTA"), jdbc);
				
				// Both a vehicle and at least one driver are required; missing either one throws
				// CORE_E04422.
				if (!temVeiculo || !temMotorista) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04422",
							new Exception("Para CT-e de lota\u00e7\u00e3o ao menos um motorista e o ve\u00edculo e seus reboques (caso haja) devem ser informados."));
				}
			}
		}
		
	}
	
	/**
	 * Counts the TGFMOT rows for the note and returns false only when a row comes back with a
	 * count of 0; in every other case it returns true.
	 */
	private boolean temMotorista(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		
		NativeSql queTGFMOT = new NativeSql(jdbc);

		queTGFMOT.appendSql("SELECT COUNT(1) FROM TGFMOT WHERE NUNOTA = :NUNOTA");
		queTGFMOT.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;

		try {
			rset = queTGFMOT.executeQuery();
			if (rset.next() && rset.getInt(1) == 0) {
				return false;
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		
		return true;
		
		
	}
	
/**
 * Mirrors temMotorista with the opposite default: it returns true only when the TGFCONT count is
 * above 0 and false otherwise.
 */
private boolean temContainer(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		
		NativeSql queTGFCONT = new NativeSql(jdbc);

		queTGFCONT.appendSql("SELECT COUNT(1) FROM TGFCONT WHERE NUNOTA = :NUNOTA");
	    queTGFCONT.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;

		try {
			rset = queTGFCONT.executeQuery();
			if (rset.next() && rset.getInt(1) > 0) {
				return true;
			}

		} finally {
			JdbcUtils.closeResultSet(rset);
			// Unlike temMotorista, this also releases the NativeSql after closing the result set.
			NativeSql.releaseResources(queTGFCONT);
		}
		
		return false;
		
		
	}
	
	/**
	 * Service types 1 to 4 must have at least one TGFDANT row. Type 4 must also pass
	 * documentoAnteriorReferenciado. Every other type passes through the switch without a check.
	 */
	private void validaDocumentosAnteriores(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {

		int tipServCTe = cteVO.asInt("TipoOperacao.TIPSERVCTE");

		switch (tipServCTe) {
		case 1: // Subcontratação
		case 2: // Redespacho
		case 3: // Redespacho intermediário
		case 4: // Serviço vinculado a multimodal

			if (!temDocumentoAnterior(cteVO.asBigDecimal("NUNOTA"), jdbc)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04423", new Exception(
						"Para CT-e de Redespacho, Redespacho Intermedi\u00e1rio, Subcontrata\u00e7\u00e3o ou  Servi\u00e7o vinculado a multimodal, o(s) documento(s) anterior(es) deve(m) ser informado(s)."));
			} else if (tipServCTe == 4) {
				if (!documentoAnteriorReferenciado(cteVO.asBigDecimal("NUNOTA"), jdbc)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04424",
							new Exception(I18nServerSideBundle.getString("servMultmodalSemCTRef", VerificacoesCTe.class)));
				}
			}

			break;

		}

	}

	/**
	 * Turns each TGFNCT model code into its government code and collects the distinct values. The
	 * note passes only when exactly one distinct value results.
	 */
	private void validaNotasConhecimentoTransporte(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		NativeSql queTGFNCT = new NativeSql(jdbc);
		queTGFNCT.appendSql(" SELECT CODMODDOC FROM TGFNCT WHERE NUNOTA = :NUNOTA ");
		queTGFNCT.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;
		Set<String> modelosDoc = new HashSet<>();

		try {
			rset = queTGFNCT.executeQuery();
			while (rset.next()) {
				String codModDoc = ComercialNFEUtils.getCodModDocGov(rset.getInt("CODMODDOC"));

				// A government code that appears inside the string "01-1B-04" is stored as "01",
				// so notes of those models count as one type. For example, rows mapping to "01"
				// and "04" leave a set of size 1 and pass, while "01" together with a code outside
				// that string gives size 2 and throws CORE_E04426.
				if ("01-1B-04".indexOf(codModDoc) > -1) {
					modelosDoc.add("01");
				} else {
					modelosDoc.add(codModDoc);
				}

			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		// An empty set means the note has no TGFNCT rows at all.
		if (modelosDoc.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04425", new Exception(
					"\u00c9 necess\u00e1rio informar ao menos um tipo de documento a ser transportado na aba Notas do Conhecimento de Transporte."));
		} else if (modelosDoc.size() > 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04426",
					new Exception("N\u00e3o \u00e9 poss\u00edvel transportar tipos de documento diferentes (NF-e e NF) no mesmo CT-e."));
		}

	}

	/**
	 * At least one TGFUNM row must exist for the note; the query only checks for existence.
	 */
	private void validaUnidadesMedida(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		NativeSql queTGFUNM = new NativeSql(jdbc);
		queTGFUNM.appendSql("SELECT 1 FROM TGFUNM WHERE NUNOTA = :NUNOTA");
		queTGFUNM.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;

		try {
			rset = queTGFUNM.executeQuery();
			if (!rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04427",
						new Exception("\u00c9 necess\u00e1rio informar a(s) unidade(s) de carga na aba Unidades de Medida."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Returns true as soon as any TGFDANT row exists for the note.
	 */
	private boolean temDocumentoAnterior(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		NativeSql queTGFDANT = new NativeSql(jdbc);
		queTGFDANT.appendSql("SELECT 1 FROM TGFDANT WHERE NUNOTA = :NUNOTA");
		queTGFDANT.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;

		try {
			rset = queTGFDANT.executeQuery();
			if (!rset.next()) {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}

		return true;

	}

	/**
	 * Groups the note's TGFDANT rows by CTEREF. A row comes back when the 'S' group has more than
	 * one row, or when any group has exactly one row.
	 */
	private boolean documentoAnteriorReferenciado(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		NativeSql queTGFDANT = new NativeSql(jdbc);
		queTGFDANT.appendSql("SELECT COUNT(*) QTD, CTEREF \t\t\t ");
		queTGFDANT.appendSql(" FROM TGFDANT WHERE NUNOTA = :NUNOTA   ");
		queTGFDANT.appendSql(" GROUP BY CTEREF\t\t\t\t\t\t ");
		// Traced examples: two rows both 'S' form one group of 2 and return true; two rows both
		// 'N' form a group of 2 that is not 'S' and return false; a single row of either value
		// returns true.
		queTGFDANT.appendSql(" HAVING (CTEREF = 'S' AND COUNT(*) > 1)");
		queTGFDANT.appendSql(" \t  OR COUNT(*) = 1 \t\t\t\t\t ");
		queTGFDANT.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = null;

		try {
			rset = queTGFDANT.executeQuery();
			if (!rset.next()) {
				return false;
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFDANT);
		}

		return true;

	}

	private void validaPartilhaDifal(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
		// Runs only when TIPMOV is 'V' or 'P', the operation has CALCDIFALPART 'S' and the service
		// type is 0. Any other note skips the DIFAL check.
		if (Arrays.asList(new String[] { "V", "P" }).contains(cteVO.asString("TIPMOV")) && "S".equals(cteVO.asString("TipoOperacao.CALCDIFALPART")) && cteVO.asInt("TipoOperacao.TIPSERVCTE") == 0) {
			NativeSql sqlPartilhaDifal = null;
			ResultSet rsetPartilhaDifal = null;

			try {
				sqlPartilhaDifal = new NativeSql(jdbc);

				sqlPartilhaDifal.appendSql(" SELECT COUNT(1) ");
				sqlPartilhaDifal.appendSql(" \tFROM ( ");
				// NULLVALUE maps nulls to -1 so that a null rate forms its own group. For example,
				// one row with PERCFCP null and another with PERCFCP 2 give two distinct pairs and
				// throw CORE_E04428.
				sqlPartilhaDifal.appendSql("     \t  SELECT NULLVALUE(DIN.ALIQINTDEST, -1) AS ALIQINTDEST, NULLVALUE(DIN.PERCFCP, -1) AS PERCFCP ");
				sqlPartilhaDifal.appendSql("     \t  \tFROM TGFDIN DIN ");
				sqlPartilhaDifal.appendSql("     \t  \tWHERE NUNOTA = :NUNOTA ");
				sqlPartilhaDifal.appendSql("     \t  \t\tAND DIN.CODIMP = 1 ");
				sqlPartilhaDifal.appendSql("     \t  \tGROUP BY NULLVALUE(DIN.ALIQINTDEST, -1), NULLVALUE(DIN.PERCFCP, -1) ");
				sqlPartilhaDifal.appendSql(" \t\t  ) X ");
				sqlPartilhaDifal.appendSql(" HAVING COUNT(1) > 1 ");
				sqlPartilhaDifal.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

				rsetPartilhaDifal = sqlPartilhaDifal.executeQuery();

				if (rsetPartilhaDifal.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04428",
							new Exception(I18nServerSideBundle.getString("tribCompDiferentes", VerificacoesCTe.class)));
				}

			} finally {
				// The statement is released before the result set is closed, the reverse of the
				// order used in the other checks.
				NativeSql.releaseResources(sqlPartilhaDifal);
				JdbcUtils.closeResultSet(rsetPartilhaDifal);
			}
		}

	}

	/**
	 * Service type 0 must have no previous documents, the counterpart of
	 * validaDocumentosAnteriores, which requires them for types 1 to 4.
	 */
	private void validaTipoServico(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
		if (cteVO.asInt("TipoOperacao.TIPSERVCTE") == 0) {

			NativeSql sqlDocAnteriores = null;
			ResultSet rsetDocAnteriores = null;

			try {
				sqlDocAnteriores = new NativeSql(jdbc);

				sqlDocAnteriores.appendSql(" SELECT COUNT(1) ");
				sqlDocAnteriores.appendSql(" \tFROM TGFDANT ");
				sqlDocAnteriores.appendSql("    WHERE NUNOTA = :NUNOTA ");
				// Without GROUP BY, this HAVING returns a single row only when at least one
				// TGFDANT row exists, so reading any row is enough to fail.
				sqlDocAnteriores.appendSql("    HAVING COUNT(1) > 0 ");
				sqlDocAnteriores.setNamedParameter("NUNOTA", cteVO.asBigDecimal("NUNOTA"));

				rsetDocAnteriores = sqlDocAnteriores.executeQuery();

				if (rsetDocAnteriores.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04429",
							new Exception(I18nServerSideBundle.getString("semDocumentoAnterior", VerificacoesCTe.class)));
				}

			} finally {
				NativeSql.releaseResources(sqlDocAnteriores);
				JdbcUtils.closeResultSet(rsetDocAnteriores);
			}

		}
	}
	
	private void validaCTeGlobalizado(DynamicVO cabVO, JdbcWrapper jdbcWrapper) throws Exception {
        EntityFacade dwfFacadeEntity = EntityFacadeFactory.getDWFFacade();

        // Only CT-es with CTEGLOBAL set are checked here.
        if (ComercialUtils.ehCTE(cabVO) && cabVO.asBoolean("CTEGLOBAL")) {

            DynamicVO cidadeOrigemVO = ComercialUtils.getCidadeInicioCTe(cabVO.asBigDecimal("NUNOTA"), dwfFacadeEntity);
            DynamicVO cidadeDestinoVO = ComercialUtils.getCidadeFimCTe(cabVO.asBigDecimal("NUNOTA"), dwfFacadeEntity);

            // Origin and destination cities are looked up by NUNOTA, and their
            // UnidadeFederativa.UF values must be the same.
            if (!cidadeOrigemVO.asString("UnidadeFederativa.UF").equals(cidadeDestinoVO.asString("UnidadeFederativa.UF"))) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04430",
                        new Exception("CT-e globalizado deve ter a origem e destino na mesma UF."));
            }
            
            // The tomador must be the remetente or the destinatário; the two checks below then
            // apply the rule for each role that holds.
            if(!CTeUtils.ehTomadorRemetente(cabVO) && !CTeUtils.ehTomadorDestinatario(cabVO)) {
            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04431",
                        new Exception("Para emitir um CT-e globalizado o tomador deve ser o remetente ou o destinat\u00e1rio"));
            }
            
          // The model 55 rule runs before the emitter rules, so a note with a document of another
          // model fails with CORE_E04436 first.
          validaCTeComNotasDiferenteDeModelo55(cabVO, jdbcWrapper);
            
            //Validar CTe globalizado quando remetente(verificar 05 notas do mesmo emitente)
            if (CTeUtils.ehTomadorRemetente(cabVO)) {
            	validaEmitenteNotas(cabVO, jdbcWrapper, true, false);
			}
            //Validar CTe globalizado quando destinatario(verificar ao menos 05 emitentes diferentes)
			if (CTeUtils.ehTomadorDestinatario(cabVO)) {
				validaEmitenteNotas(cabVO, jdbcWrapper, false, true);
			}
        }
    }
	
	/**
	 * Both booleans are passed by the caller, which sets exactly one of them to true per call. The
	 * first query counts the distinct emitter values taken from CHAVENFE.
	 */
	private void validaEmitenteNotas(DynamicVO cabVO, JdbcWrapper jdbcWrapper, boolean ehTomadorRemetente,
			boolean ehTomadorDestinatario) throws Exception {
		NativeSql queTGFNCT = new NativeSql(jdbcWrapper);
		// COUNT over the grouped emitter values skips a null emitter, so rows without CHAVENFE do
		// not add an emitter.
		queTGFNCT.appendSql("SELECT COUNT(CNPJ_EMITENTE) AS QTD_EMITENTE");
		queTGFNCT.appendSql("\tFROM");
		queTGFNCT.appendSql("\t\t(SELECT * FROM");
		queTGFNCT.appendSql("\t\t\t(SELECT SUBSTRING(CHAVENFE, 7, 14) AS CNPJ_EMITENTE"); // Extrai o CNPJ do emitente da chavenfe e compara o mesmo com os demais dessa lista
		queTGFNCT.appendSql("\t\t\t\t\tFROM TGFNCT");
		queTGFNCT.appendSql("                      WHERE NUNOTA = :NUNOTA) T");
		queTGFNCT.appendSql("                        GROUP BY CNPJ_EMITENTE) T");

		queTGFNCT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
		ResultSet rset = null;

		try {
			rset = queTGFNCT.executeQuery();
			if (rset.next()) {
				// Remetente with a single emitter: the distinct CHAVENFE values are counted, and
				// fewer than 5 throws CORE_E04434. For example, 4 distinct keys throw and 5 pass.
				if (ehTomadorRemetente && rset.getInt("QTD_EMITENTE") == 1) {
					NativeSql queTGFNCTQTD = new NativeSql(jdbcWrapper);
					queTGFNCTQTD.appendSql("SELECT COUNT(CHAVENFE) AS QTDNOTAS");
					queTGFNCTQTD.appendSql("       FROM  (SELECT * FROM");
					queTGFNCTQTD.appendSql("                          (SELECT CHAVENFE");
					queTGFNCTQTD.appendSql("                                  FROM TGFNCT");
					queTGFNCTQTD.appendSql("                                        WHERE NUNOTA = :NUNOTA");
					queTGFNCTQTD.appendSql("                                                 GROUP BY CHAVENFE) T) T");
					queTGFNCTQTD.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
					ResultSet rsetQTD = null;
					rsetQTD = queTGFNCTQTD.executeQuery();

					if (rsetQTD.next() && rsetQTD.getInt("QTDNOTAS") < 5) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04434",
								new Exception(
										"No CT-e globalizado quando o tomador \u00e9 o remetente, deve haver ao menos 5 notas do mesmo emitente."));
					}
				} else if(ehTomadorRemetente && rset.getInt("QTD_EMITENTE") > 1){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04433",
							new Exception(
									"No CT-e globalizado quando o tomador \u00e9 o remetente, todas as notas precisam ser do mesmo emitente."));
				} else if(ehTomadorDestinatario && rset.getInt("QTD_EMITENTE") < 5){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04432",
							new Exception(
									"No CT-e globalizado quando o tomador \u00e9 o destinat\u00e1rio, deve haver ao menos 5 emitentes diferentes."));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Containers are required only for TIPOCTE normal or substituição combined with service type 3
	 * or 4. validacoes calls this only for the aquaviário modal on layout version 3 or above.
	 */
	private void validaContainers(DynamicVO cteVO, JdbcWrapper jdbc) throws Exception {
		if ((TipoCTe.NORMAL.getTipo().equals(cteVO.asString("TipoOperacao.TIPOCTE")))
				|| TipoCTe.SUBSTITUICAO.getTipo().equals(cteVO.asString("TipoOperacao.TIPOCTE"))) {
			if (cteVO.asInt("TipoOperacao.TIPSERVCTE") == 3
					|| cteVO.asInt("TipoOperacao.TIPSERVCTE") == 4) {

				boolean temContainer = temContainer(cteVO.asBigDecimal("NUNOTA"), jdbc);
				if (!temContainer) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04435",
							new Exception(
									"CT-e de modal aquavi\u00e1rio com o tipo de servi\u00e7o de redespacho interm. ou servi\u00e7o vinculado ao multimodal, a informa\u00e7\u00e3o do detalhamento do(s) container(s) \u00e9 obrigat\u00f3ria."));
				}
			}

		}
	}
	
	/**
	 * Any TGFNCT row of the note whose CODMODDOC is not 55, including rows where CODMODDOC is
	 * null, fails the globalized CT-e.
	 */
	private void validaCTeComNotasDiferenteDeModelo55(DynamicVO cabVO, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queTGFNCT = new NativeSql(jdbcWrapper);
		queTGFNCT.appendSql("SELECT NUNOTA");
		queTGFNCT.appendSql("       , CODMODDOC");
		queTGFNCT.appendSql("          FROM TGFNCT");
		queTGFNCT.appendSql("            WHERE NUNOTA = :NUNOTA");
		// The IS NULL test is needed because a plain <> comparison would not match rows with a
		// null CODMODDOC.
		queTGFNCT.appendSql("                  AND (CODMODDOC <> 55 OR CODMODDOC IS NULL)");

		queTGFNCT.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

		ResultSet rset = null;

		try {
			rset = queTGFNCT.executeQuery();
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04436",
						new Exception(
								"Somente documentos de NF-e (modelo 55) podem fazer parte do CT-e globalizado."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	/**
	 * Rejects the model codes in the condition below when the date part of DTNEG is on or after
	 * the cutoff built by TimeUtils.buildData. Notes dated before the cutoff pass.
	 */
	private void validarConhecimentoDeTransporte(DynamicVO cteVO) throws Exception {

		int codModDoc = cteVO.asInt("TipoOperacao.CODMODDOC");

		if ((codModDoc == ModeloDocumentoDesativado.DOC_NOTA_FISCAL_SERVICO_TRANSPORTE ||
             codModDoc == ModeloDocumentoDesativado.DOC_CONHECIMENTO_TRANSPORTE_AQUAVIARIO_CARGAS ||
             codModDoc == ModeloDocumentoDesativado.DOC_CONHECIMENTO_AEREO ||
             codModDoc == ModeloDocumentoDesativado.DOC_CONHECIMENTO_TRANSPORTE_FERROVIARIO_CARGAS ||
             codModDoc == ModeloDocumentoDesativado.DOC_CONHECIMENTO_TRANSPORTE_MULTIMODAL_CARGAS ||
             codModDoc == ModeloDocumentoDesativado.DOC_NOTA_FISCAL_TRANSPORTE_FERROVIARIO_CARGAS) &&
             TimeUtils.compareOnlyDates(cteVO.asTimestamp("DTNEG"), TimeUtils.buildData(1, 0, 2019)) >= 0) {

			// Single-digit codes such as 7 go through StringUtils.stringZero with width 2, while
			// 10, 11, 26 and 27 are used as written.
			String codModDocConvertido = String.valueOf(codModDoc).length() == 1 ?
                    StringUtils.stringZero(BigDecimal.valueOf(codModDoc), 2) : String.valueOf(codModDoc);

			String message = String.format("O modelo de documento %s foi desativado pela Sefaz a partir de 01/01/2019, " +
                    "ou seja, para este modelo o EFD ICMS/IPI n\u00e3o aceita o registro D100 com o campo 11 - DT_DOC maior ou " +
                    "igual a 01/01/2019.", codModDocConvertido);

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04437",
					new Exception(message));
		}
	}
}
