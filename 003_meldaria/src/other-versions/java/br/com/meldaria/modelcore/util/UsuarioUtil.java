/*
 * Manages per-user settings through the entity facades: changing a password, copying accesses,
 * report accesses, security fields, screen and filter customizations and operation-type
 * restrictions from one user to others, reading letters kept in CONTACESSO, and building a WHERE
 * fragment that limits which header rows a user sees. A copy starts at copiarConfiguracoes, which
 * opens a session and calls copiarConfiguracao once per resource ID. That method writes one
 * history header and then, for each destination user, a history detail row, backups of the rows
 * about to change (tagged with the header's NUNICO), and finally the copy itself. Screen-level
 * lookups go through the nested UserProfile, which gathers matching ConfiguracaoRecurso entities
 * recursively into toCopy so they can be backed up, copied or removed.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.sql.SQLProvider;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

public class UsuarioUtil {
	/**
	 * Letters searched for in CONTACESSO by getTiposDeGerente; each is a single character, so
	 * indexOf finds it anywhere in the string.
	 */
	public static final String GERENTE_FINANCEIRO = "F";
	public static final String GERENTE_CENTRAL_ATENDIMENTO = "E";
	public static final String GERENTE_ARMAZEM = "G";
	public static final String GERENTE_CAIXA = "Y";

	public UsuarioUtil() {
		super();
	}

	/**
	 * Checks senhaAtual against the stored INTERNO value and stores novaSenha, throwing when the
	 * current password does not match or when the new one matches the stored value; on success it
	 * also stamps DTULTIMASENHA. All work runs inside a Jape session opened here and closed in the
	 * finally block, so the handle is released even when a check throws.
	 */
	public static void alterarSenhaUsuario(BigDecimal codUsu, String senhaAtual, String novaSenha) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			// The persistent entity is fetched, not just its value object, because the changed
			// value object is written back through this same entity at the end.
			PersistentLocalEntity persistent = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario", new Object[] { codUsu });

			DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();
			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
			SQLProvider provider = entityDAO.getSQLProvider();
			// The column size of INTERNO, read from the DAO's persistent field map, picks the
			// branch below; the stored value itself does not.
			EntityPropertyDescriptor propertyDescriptor = (EntityPropertyDescriptor) provider.getPersistentFieldsByName().get("INTERNO");
			String interno = StringUtils.getEmptyAsNull((String) usuarioVO.getProperty("INTERNO"));
			// The size of the INTERNO column decides how the password is stored
			if (propertyDescriptor.getColumnMetadata().getColumnSize() == 30) {
				// In this branch both checks compare the stored value with PasswordFormat.format
				// of the typed password, and the new password is stored in that same formatted
				// form.
				if (!PasswordFormat.format(senhaAtual).equals(interno)) {
					throw new Exception("Senha atual incorreta!");
				}

				if (PasswordFormat.format(novaSenha).equals(interno)) {
					throw new Exception("Nova senha deve ser diferente da antiga!");
				}

				usuarioVO.setProperty("INTERNO", PasswordFormat.format(novaSenha));
			} else {
				// A stored value whose trimmed length is not 10 is compared through getSenhaHexMD5
				// combined with NOMEUSU; a null value or one of exactly 10 characters is compared
				// through PasswordFormat.format instead. Example: an 8-character stored value
				// takes the first branch, a 10-character one the second.
				if (interno != null && interno.trim().length() != 10) {
					String senhaHex = PasswordFormat.getSenhaHexMD5((String) usuarioVO.getProperty("NOMEUSU"), senhaAtual);
					String novaSenhaHex = PasswordFormat.getSenhaHexMD5((String) usuarioVO.getProperty("NOMEUSU"), novaSenha);
					if (!senhaHex.equals(interno)) {
						// This branch throws IllegalArgumentException, while the other mismatch
						// checks throw plain Exception, so callers that separate exception types
						// see different types for the same message.
						throw new IllegalArgumentException("Senha atual incorreta!");
					}

					if (novaSenhaHex.equals(interno)) {
						throw new Exception("Nova senha deve ser diferente da antiga!");
					}
				} else {
					// When no password is stored (interno is null) the current-password check is
					// skipped, so any senhaAtual is accepted.
					if (interno != null && !PasswordFormat.format(senhaAtual).equals(interno)) {
						throw new Exception("Senha atual incorreta!");
					}

					if (PasswordFormat.format(novaSenha).equals(interno)) {
						throw new Exception("Nova senha deve ser diferente da antiga!");
					}
				}

				// Unlike the 30-character branch, the new password is stored exactly as passed in,
				// without PasswordFormat.format or the hex function used for the comparison.
				usuarioVO.setProperty("INTERNO", novaSenha);
			}

			// Set in both branches, only after every check has passed.
			usuarioVO.setProperty("DTULTIMASENHA", new Timestamp(System.currentTimeMillis()));
			// Writing the value object back through the entity persists INTERNO and DTULTIMASENHA
			// in one update.
			persistent.setValueObject((EntityVO) usuarioVO);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies settings from codUsuOrigem to each user in usuariosDestino; tipoCopia selects what is
	 * copied and resourceIDs, when given, limits it to those screens. Null flags get defaults
	 * here: manterConfig S (keep existing destination rows), incluiAbaSeguranca,
	 * selecaoTelasIndividuais and incluiConfiguracoesTop N; copiarExcecaoTop and
	 * copiarRestricaoTop get no default.
	 */
	public static void copiarConfiguracoes(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia, Collection<String> resourceIDs, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais,
			String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {

		JapeSession.SessionHandle hnd = null;

		// User code zero may not be the source for A, X or TODAS, the types that copy accesses; P,
		// T, F and C are still allowed from it. This check runs before any session is opened.
		if (BigDecimal.ZERO.equals(codUsuOrigem) && Arrays.asList(new String[] { "A", "X", "TODAS" }).contains(tipoCopia)) {
			throw new Exception("Não é possível copiar acessos do usuário SUP.");
		}

		try {

			hnd = JapeSession.open();

			// The component IDs linked to the given resources are appended to the caller's own
			// collection, so it must accept addAll and is changed after the call; each component
			// is then copied as a resource of its own.
			if (resourceIDs != null) {
				Collection<String> rsIDsComponent = getResourceIdComponente(resourceIDs);
				if (rsIDsComponent.size() > 0) {
					resourceIDs.addAll(rsIDsComponent);
				}
			}

			// Logged-in user code from the session context; in this class it is only recorded as
			// CODUSU on the history header.
			BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

			// Downstream, destination rows are removed only when manterConfig equals N, so S keeps
			// whatever the destination already has.
			if (manterConfig == null) {
				manterConfig = "S";
			}

			if (incluiAbaSeguranca == null) {
				incluiAbaSeguranca = "N";
			}
			if (selecaoTelasIndividuais == null) {
				selecaoTelasIndividuais = "N";
			}

			if (incluiConfiguracoesTop == null) {
				incluiConfiguracoesTop = "N";
			}

			if (resourceIDs != null) {

				// Each resource ID produces its own history header and its own pass over every
				// destination user: 3 IDs and 2 users give 3 headers and 6 detail rows.
				for (String resourceID : resourceIDs)
					copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, resourceID, incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
			}

			else {
				// Without resourceIDs the copy runs once with an empty resource ID, which is also
				// stored as CHAVE on the history header.
				copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, "", incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
			}

		} finally {

			// Closed here whether the copy succeeds or throws part-way.
			JapeSession.close(hnd);
		}
	}

	// Collects the component resource IDs configured for the given resource IDs
	private static Collection<String> getResourceIdComponente(Collection<String> resourceIDs) throws MGEModelException {
		JdbcWrapper jdbc = null;
		Collection<String> rsIDsComponent = new ArrayList<String>();

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			// Self-join on TRDPCO: rows sharing NUCONTROLE with a row whose VALOR is the resource
			// ID, kept only when NOME is resourceIDComponent, whose VALOR holds a comma-separated
			// list.
			sql.appendSql(" SELECT PCO2.* ");
			sql.appendSql(" \tFROM TRDPCO PCO INNER JOIN TRDPCO PCO2 ON(PCO2.NUCONTROLE = PCO.NUCONTROLE ) ");
			sql.appendSql(" \tWHERE PCO.VALOR = :RESOURCEID ");
			sql.appendSql(" \tAND PCO2.NOME = 'resourceIDComponent' ");

			// The same NativeSql is reused and RESOURCEID rebound for each ID; only the first
			// matching row per ID is read, and its VALOR is split on commas without trimming, so a
			// value of a, b yields a and a string with a leading space before b.
			for (String resourceID : resourceIDs) {
				sql.setNamedParameter("RESOURCEID", resourceID);
				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					String[] rsIDCompArr = rs.getString("VALOR").split("[,]");
					for (String id : rsIDCompArr) {
						rsIDsComponent.add(id);
					}
				}
			}

		} catch (Exception e) {
			// Any failure is handed to MGEModelException.throwMe, and the JDBC session is closed
			// in finally on both paths.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return rsIDsComponent;

	}

	/**
	 * Performs the copy for one resource ID: normalizes the copy type, writes the history header,
	 * then for each destination user writes a detail row, backs up, and copies. For each user the
	 * backup calls run before the matching copy calls, so rows tagged with NUNICO hold the values
	 * from before the copy and can restore them.
	 */
	private static void copiarConfiguracao(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, BigDecimal codUsuarioLogado, String resourceID,
			String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {

		String tipoCopiaNew = null;

		// A null tipoCopia with either TOP flag set to S becomes O, which matches none of the
		// branches below, so only TOP exceptions and restrictions are copied. In every other case
		// tipoCopia must be non-null; TODAS is stored and handled as X.
		if (tipoCopia == null && ("S".equalsIgnoreCase(copiarRestricaoTop) || "S".equalsIgnoreCase(copiarExcecaoTop))) {
			tipoCopiaNew = "O";
		} else {
			tipoCopiaNew = tipoCopia.equals("TODAS") ? "X" : tipoCopia;
		}

		DynamicVO historicoCopiaConfiguracao = criarHistoricoCopiaConfiguracao(codUsuarioLogado, resourceID, tipoCopiaNew, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, incluiConfiguracoesTop);
		// Key generated when the header was created; it links every detail row and backup row of
		// this copy to the header.
		BigDecimal numeroUnicoCopia = historicoCopiaConfiguracao.asBigDecimal("NUNICO");

		for (BigDecimal codUsuDestino : usuariosDestino) {
			criarHistoricoCopiaConfiguracaoUsu(numeroUnicoCopia, codUsuDestino);

			// P copies customizations: only the given screen and its children when
			// selecaoTelasIndividuais is S, otherwise every ConfiguracaoRecurso row plus the jv:
			// ConfiguracaoUsuario rows.
			if ("P".equals(tipoCopiaNew)) {

				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
					copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
				} else {
					criarBackupPersonalizacoes(numeroUnicoCopia, codUsuDestino);
					copiarPersonalizacoes(codUsuOrigem, codUsuDestino, manterConfig);
				}

			} else if ("T-F-C".indexOf(tipoCopiaNew) > -1) {

				criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
				copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);

			} else if ("A".equals(tipoCopiaNew)) {

				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupAcessosTela(numeroUnicoCopia, codUsuDestino, resourceID, incluiAbaSeguranca);
					copiarAcessosTela(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					copiarAcessos(codUsuOrigem, codUsuDestino, manterConfig, incluiAbaSeguranca);
				}
			} else if ("X".equals(tipoCopiaNew)) {
				// X copies accesses and customizations together; in the all-screens case both
				// backups are taken before either copy starts.
				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupAcessosTela(numeroUnicoCopia, codUsuDestino, resourceID, incluiAbaSeguranca);
					copiarAcessosTela(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca);
					criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
					copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					criarBackupPersonalizacoes(numeroUnicoCopia, codUsuDestino);
					copiarAcessos(codUsuOrigem, codUsuDestino, manterConfig, incluiAbaSeguranca);
					copiarPersonalizacoes(codUsuOrigem, codUsuDestino, manterConfig);
				}
			}

			// Runs for every destination user whenever either TOP flag is S, independent of the
			// copy type chosen above.
			if ("S".equalsIgnoreCase(copiarRestricaoTop) || "S".equalsIgnoreCase(copiarExcecaoTop)) {

				criarBackupExcecaoRestricaoTOP(numeroUnicoCopia, codUsuDestino);
				copiarExcecaoRestricaoTOP(codUsuOrigem, codUsuDestino, manterConfig, copiarExcecaoTop, copiarRestricaoTop);
			}
		}
	}

	/**
	 * Creates the history header for one copy and returns the created row's value object, from
	 * which the caller reads the generated NUNICO. REMOVEANT is the inverse of manterConfig:
	 * manterConfig N gives REMOVEANT S, manterConfig S gives N.
	 */
	private static DynamicVO criarHistoricoCopiaConfiguracao(BigDecimal codUsuLogado, String resourceID, String tipoCopia, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, String incluiConfiguracoesTop) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCopiaConfiguracao");

		historicoCopiaConfiguracaoVO.setProperty("CODUSU", codUsuLogado);
		historicoCopiaConfiguracaoVO.setProperty("TIPO", tipoCopia);
		historicoCopiaConfiguracaoVO.setProperty("ABASEG", incluiAbaSeguranca);
		historicoCopiaConfiguracaoVO.setProperty("REMOVEANT", (manterConfig.equals("S") ? "N" : "S"));
		historicoCopiaConfiguracaoVO.setProperty("CHAVE", resourceID);
		historicoCopiaConfiguracaoVO.setProperty("SELECAOTELAS", selecaoTelasIndividuais);
		historicoCopiaConfiguracaoVO.setProperty("CONFTOP", incluiConfiguracoesTop);

		return (DynamicVO) dwfEntityFacade.createEntity("HistoricoCopiaConfiguracao", (EntityVO) historicoCopiaConfiguracaoVO).getValueObject();

	}

	/**
	 * One detail row per destination user, linked to the header through NUNICO.
	 */
	private static void criarHistoricoCopiaConfiguracaoUsu(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoUsuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCopiaConfiguracaoUsu");

		historicoCopiaConfiguracaoUsuVO.setProperty("NUNICO", nunicoCopia);
		historicoCopiaConfiguracaoUsuVO.setProperty("CODUSU", codUsuDestino);

		dwfEntityFacade.createEntity("HistoricoCopiaConfiguracaoUsu", (EntityVO) historicoCopiaConfiguracaoUsuVO);
	}

	/**
	 * Snapshots every ConfiguracaoRecurso row of the destination user and its ConfiguracaoUsuario
	 * rows whose FORM starts with jv: into the BK entities, tagged with NUNICO. These are the same
	 * filters copiarPersonalizacoes uses, so the backup covers every row that copy can overwrite
	 * or remove.
	 */
	private static void criarBackupPersonalizacoes(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

		// Despite the Origem names, the rows read here belong to codUsuDestino: the backup stores
		// the destination's current state.
		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecursoBK");
			confUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			confUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			confUsuDestBKVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
			confUsuDestBKVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
			confUsuDestBKVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
			confUsuDestBKVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
			dwfEntityFacade.createEntity("ConfiguracaoRecursoBK", (EntityVO) confUsuDestBKVO);
		}

		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		personalsUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuarioBK");
			confUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			confUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			confUsuDestBKVO.setProperty("FORM", personalUsuOrigem.getProperty("FORM"));
			confUsuDestBKVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));
			dwfEntityFacade.createEntity("ConfiguracaoUsuarioBK", (EntityVO) confUsuDestBKVO);
		}
	}

	/**
	 * Backs up only the destination's ConfiguracaoRecurso rows for one resource and its child
	 * screens into ConfiguracaoRecursoBK. The type-to-flags mapping is the one
	 * copiarPersonalizacoesTela uses: T selects screens, F filters, anything else (C or X) both,
	 * so the backup covers the rows the copy may overwrite.
	 */
	private static void criarBackupPersonalizacoesTela(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String resourceID, String tipoCopia) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		UserProfile personalsUsuOrigem = new UserProfile();
		if ("T".equals(tipoCopia))
			personalsUsuOrigem.telas = true;
		else if ("F".equals(tipoCopia))
			personalsUsuOrigem.filtros = true;
		else {
			personalsUsuOrigem.telas = true;
			personalsUsuOrigem.filtros = true;
		}

		// Pointed at the destination user although the field is named codUsuOrigem, so toCopy
		// holds the destination's rows.
		personalsUsuOrigem.codUsuOrigem = codUsuDestino;
		personalsUsuOrigem.workUnit(resourceID);

		for (PersistentLocalEntity personalUsuOrigemLE : personalsUsuOrigem.toCopy) {
			DynamicVO personalUsuOrigem = (DynamicVO) personalUsuOrigemLE.getValueObject();
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecursoBK");

			confUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			confUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			confUsuDestBKVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
			confUsuDestBKVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
			confUsuDestBKVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
			confUsuDestBKVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));

			dwfEntityFacade.createEntity("ConfiguracaoRecursoBK", (EntityVO) confUsuDestBKVO);
		}
	}

	private static void criarBackupAcessos(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String incluiAbaSeguranca) throws Exception {

		// dd.Permissao is read through the core facade, while every backup entity is written
		// through the DWF facade.
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Only the user's own permission rows, those with codGrupo 0, are backed up.
		FinderWrapper finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);

		for (PermissaoVO acessoUsuOrigemVO : acessosUsuOrigem) {
			DynamicVO acessoUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PermissaoBK");
			acessoUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			acessoUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			// Written as zero because the finder only returns rows with codGrupo 0.
			acessoUsuDestBKVO.setProperty("CODGRUPO", BigDecimal.ZERO);
			acessoUsuDestBKVO.setProperty("IDACESSO", acessoUsuOrigemVO.getIdAcesso());
			acessoUsuDestBKVO.setProperty("ACESSO", acessoUsuOrigemVO.getAcesso());
			acessoUsuDestBKVO.setProperty("VERSAO", acessoUsuOrigemVO.getVersao());
			dwfEntityFacade.createEntity("PermissaoBK", (EntityVO) acessoUsuDestBKVO);
		}

		// The security-field snapshot sits between the permission and report backups and runs only
		// for S.
		if ("S".equals(incluiAbaSeguranca))
			criarBackupConfigSeguranca(nunicoCopia, codUsuDestino);
		FinderWrapper finderWrapperRel = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?", new Object[] { codUsuDestino });
		finderWrapperRel.setMaxResults(-1);

		Collection<DynamicVO> acessosRelUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapperRel);

		for (DynamicVO acessoRelUsuOrigemVO : acessosRelUsuOrigem) {
			try {
				// Existence probe only; the result is discarded and a FinderException skips the
				// row, the same rule copiarAcessos applies before copying.
				dwfEntityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { acessoRelUsuOrigemVO.getProperty("CODREL") });
				DynamicVO acessoRelUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleAcessoRelatorioBK");
				acessoRelUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
				acessoRelUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
				acessoRelUsuDestBKVO.setProperty("CODGRUPO", BigDecimal.ZERO);
				acessoRelUsuDestBKVO.setProperty("CODREL", acessoRelUsuOrigemVO.getProperty("CODREL"));
				acessoRelUsuDestBKVO.setProperty("CONS", acessoRelUsuOrigemVO.getProperty("CONS"));
				acessoRelUsuDestBKVO.setProperty("ALTERA", acessoRelUsuOrigemVO.getProperty("ALTERA"));
				acessoRelUsuDestBKVO.setProperty("FILTRO", acessoRelUsuOrigemVO.getProperty("FILTRO"));
				acessoRelUsuDestBKVO.setProperty("RESUMO", acessoRelUsuOrigemVO.getProperty("RESUMO"));
				acessoRelUsuDestBKVO.setProperty("SEGURANCA", acessoRelUsuOrigemVO.getProperty("SEGURANCA"));
				dwfEntityFacade.createEntity("ControleAcessoRelatorioBK", (EntityVO) acessoRelUsuDestBKVO);
			} catch (FinderException ignored) {
				// Report no longer exists; skip it
			}
		}

	}

	/**
	 * Stores the destination user's current security fields from Usuario in a new UsuarioBK row;
	 * it is the field list incluirConfigSeguranca overwrites, so the backup holds the values from
	 * before that copy.
	 */
	private static void criarBackupConfigSeguranca(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuDestino });
		DynamicVO usuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UsuarioBK");
		usuDestBKVO.setProperty("NUNICO", nunicoCopia);
		usuDestBKVO.setProperty("CODUSU", codUsuDestino);
		usuDestBKVO.setProperty("BAIXAREC", usuOrigVO.getProperty("BAIXAREC"));
		usuDestBKVO.setProperty("BAIXADESP", usuOrigVO.getProperty("BAIXADESP"));
		usuDestBKVO.setProperty("VERCABPROPRIA", usuOrigVO.getProperty("VERCABPROPRIA"));
		usuDestBKVO.setProperty("SENHANUNCAEXPIRA", usuOrigVO.getProperty("SENHANUNCAEXPIRA"));
		usuDestBKVO.setProperty("ALTCTAFAT", usuOrigVO.getProperty("ALTCTAFAT"));
		usuDestBKVO.setProperty("ALTCTAIMPBOL", usuOrigVO.getProperty("ALTCTAIMPBOL"));
		usuDestBKVO.setProperty("ALTORDCFECH", usuOrigVO.getProperty("ALTORDCFECH"));
		usuDestBKVO.setProperty("EXIBIRVALANALRENT", usuOrigVO.getProperty("EXIBIRVALANALRENT"));
		usuDestBKVO.setProperty("IMPNFCENTRAL", usuOrigVO.getProperty("IMPNFCENTRAL"));
		usuDestBKVO.setProperty("MINUTOSFIN", usuOrigVO.getProperty("MINUTOSFIN"));
		usuDestBKVO.setProperty("APROVCOT", usuOrigVO.getProperty("APROVCOT"));
		usuDestBKVO.setProperty("ACESSOVISUALCAB", usuOrigVO.getProperty("ACESSOVISUALCAB"));
		usuDestBKVO.setProperty("RESTRINGECART", usuOrigVO.getProperty("RESTRINGECART"));
		usuDestBKVO.setProperty("CONTACESSO", usuOrigVO.getProperty("CONTACESSO"));
		usuDestBKVO.setProperty("EXIBIRVALANALRENT", usuOrigVO.getProperty("EXIBIRVALANALRENT"));
		usuDestBKVO.setProperty("CONTAGOL", usuOrigVO.getProperty("CONTAGOL"));

		dwfEntityFacade.createEntity("UsuarioBK", (EntityVO) usuDestBKVO);
	}

	/**
	 * Returns the manager letters held by the user, each followed by a dash, in the fixed order E,
	 * F, Y, G whatever their order in CONTACESSO. Example: CONTACESSO GxF gives F-G-; user code
	 * zero gives E-F-Y-G-; a user with none of the letters gets an empty string.
	 */
	public static String getTiposDeGerente(BigDecimal codUsu) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Checked before the lookup so a missing code fails with this message instead of inside
		// the facade.
		if (codUsu == null) {
			throw new IllegalArgumentException("Código do usuário deve ser informado!");
		}
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		String contaAcesso = StringUtils.getNullAsEmpty(usuarioVO.asString("CONTACESSO"));

		StringBuffer result = new StringBuffer();
		String separador = "-";

		// Decided by intValue, so both 0 and 0.00 count as user code zero, which gets every letter
		// without reading CONTACESSO.
		boolean isSup = (codUsu.intValue() == 0);
		if (isSup || contaAcesso.indexOf(GERENTE_CENTRAL_ATENDIMENTO) > -1) {
			result.append(GERENTE_CENTRAL_ATENDIMENTO).append(separador);
		}

		if (isSup || contaAcesso.indexOf(GERENTE_FINANCEIRO) > -1) {
			result.append(GERENTE_FINANCEIRO).append(separador);
		}

		if (isSup || contaAcesso.indexOf(GERENTE_CAIXA) > -1) {
			result.append(GERENTE_CAIXA).append(separador);
		}

		if (isSup || contaAcesso.indexOf(GERENTE_ARMAZEM) > -1) {
			result.append(GERENTE_ARMAZEM).append(separador);
		}

		return result.toString();
	}

	/**
	 * Copies the source's own dd.Permissao rows (codGrupo 0) to the destination, updating ACESSO
	 * on rows that exist and creating the rest, then the security fields when asked, then the
	 * report access rows. With manterConfig N the destination's rows are deleted first, so the
	 * result mirrors the source; with S rows the source lacks are kept.
	 */
	private static void copiarAcessos(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig, String incluiAbaSeguranca) throws Exception {

		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

		if (manterConfig.equalsIgnoreCase("N")) {
			// The removal filter has no codGrupo condition, so it deletes every dd.Permissao row
			// of the destination, not only those with codGrupo 0.
			FinderWrapper finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ?", new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			coreFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0", new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);

		for (PermissaoVO acessoUsuOrigemVO : acessosUsuOrigem) {
			try {
				// Key order is idAcesso, codUsu, codGrupo; a FinderException means the destination
				// has no such row and the catch creates it.
				PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { acessoUsuOrigemVO.getIdAcesso(), codUsuDestino, BigDecimal.ZERO });
				PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();
				// Only ACESSO is overwritten on an existing row; its other fields keep their
				// destination values.
				acessoUsuDestVO.setAcesso(acessoUsuOrigemVO.getAcesso());
				acessoUsuDestEntity.setValueObject(acessoUsuDestVO);
			} catch (FinderException e) {
				PermissaoVO acessoUsuDestVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				acessoUsuDestVO.setCodUsu(codUsuDestino);
				acessoUsuDestVO.setCodGrupo(BigDecimal.ZERO);
				acessoUsuDestVO.setIdAcesso(acessoUsuOrigemVO.getIdAcesso());
				acessoUsuDestVO.setAcesso(acessoUsuOrigemVO.getAcesso());

				coreFacade.createEntity("dd.Permissao", acessoUsuDestVO);
			}
		}

		if ("S".equals(incluiAbaSeguranca))
			incluirConfigSeguranca(codUsuOrigem, codUsuDestino);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Report accesses are cleared by the same N rule, in a separate step after the
		// permissions.
		if (manterConfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?", new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			dwfEntityFacade.removeByCriteria(finderForRemove);
		}
		FinderWrapper finderWrapperRel = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?", new Object[] { codUsuOrigem });
		finderWrapperRel.setMaxResults(-1);

		Collection<DynamicVO> acessosRelUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapperRel);

		for (DynamicVO acessoRelUsuOrigemVO : acessosRelUsuOrigem) {
			try {
				// Only reports that still exist are copied
				dwfEntityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { acessoRelUsuOrigemVO.getProperty("CODREL") });
				try {
					// Key order here is CODUSU, CODGRUPO, CODREL. This inner catch handles a
					// missing destination row by creating it, while the outer catch handles a
					// missing report by skipping it.
					PersistentLocalEntity acessoRelUsuDestEntity = dwfEntityFacade.findEntityByPrimaryKey("ControleAcessoRelatorio", new Object[] { codUsuDestino, BigDecimal.ZERO, acessoRelUsuOrigemVO.getProperty("CODREL") });
					DynamicVO acessoRelUsuDestVO = (DynamicVO) acessoRelUsuDestEntity.getValueObject();
					acessoRelUsuDestVO.setProperty("CONS", acessoRelUsuOrigemVO.getProperty("CONS"));
					acessoRelUsuDestVO.setProperty("ALTERA", acessoRelUsuOrigemVO.getProperty("ALTERA"));
					acessoRelUsuDestVO.setProperty("FILTRO", acessoRelUsuOrigemVO.getProperty("FILTRO"));
					acessoRelUsuDestVO.setProperty("RESUMO", acessoRelUsuOrigemVO.getProperty("RESUMO"));
					acessoRelUsuDestVO.setProperty("SEGURANCA", acessoRelUsuOrigemVO.getProperty("SEGURANCA"));
					acessoRelUsuDestEntity.setValueObject((EntityVO) acessoRelUsuDestVO);
				} catch (FinderException e) {
					DynamicVO acessoRelUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleAcessoRelatorio");
					acessoRelUsuDestVO.setProperty("CODUSU", codUsuDestino);
					acessoRelUsuDestVO.setProperty("CODGRUPO", BigDecimal.ZERO);
					acessoRelUsuDestVO.setProperty("CODREL", acessoRelUsuOrigemVO.getProperty("CODREL"));
					acessoRelUsuDestVO.setProperty("CONS", acessoRelUsuOrigemVO.getProperty("CONS"));
					acessoRelUsuDestVO.setProperty("ALTERA", acessoRelUsuOrigemVO.getProperty("ALTERA"));
					acessoRelUsuDestVO.setProperty("FILTRO", acessoRelUsuOrigemVO.getProperty("FILTRO"));
					acessoRelUsuDestVO.setProperty("RESUMO", acessoRelUsuOrigemVO.getProperty("RESUMO"));
					acessoRelUsuDestVO.setProperty("SEGURANCA", acessoRelUsuOrigemVO.getProperty("SEGURANCA"));
					dwfEntityFacade.createEntity("ControleAcessoRelatorio", (EntityVO) acessoRelUsuDestVO);
				}
			} catch (FinderException ignored) {
				// Report no longer exists; skip it
			}
		}
	}

	/**
	 * Overwrites the destination Usuario's security fields with the source's values, including
	 * CONTACESSO, which holds the letters read by getTiposDeGerente and AcessosCadastroUsuario.
	 * The source is read as a value object, the destination as an entity so the changes can be
	 * written back.
	 */
	private static void incluirConfigSeguranca(BigDecimal codUsuOrigem, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuOrigVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuOrigem });
		PersistentLocalEntity usuDestEntity = dwfFacade.findEntityByPrimaryKey("Usuario", new Object[] { codUsuDestino });
		DynamicVO usuDestVO = (DynamicVO) usuDestEntity.getValueObject();

		usuDestVO.setProperty("BAIXAREC", usuOrigVO.getProperty("BAIXAREC"));
		usuDestVO.setProperty("BAIXADESP", usuOrigVO.getProperty("BAIXADESP"));
		usuDestVO.setProperty("VERCABPROPRIA", usuOrigVO.getProperty("VERCABPROPRIA"));
		usuDestVO.setProperty("SENHANUNCAEXPIRA", usuOrigVO.getProperty("SENHANUNCAEXPIRA"));
		usuDestVO.setProperty("ALTCTAFAT", usuOrigVO.getProperty("ALTCTAFAT"));
		usuDestVO.setProperty("ALTCTAIMPBOL", usuOrigVO.getProperty("ALTCTAIMPBOL"));
		usuDestVO.setProperty("ALTORDCFECH", usuOrigVO.getProperty("ALTORDCFECH"));
		usuDestVO.setProperty("EXIBIRVALANALRENT", usuOrigVO.getProperty("EXIBIRVALANALRENT"));
		usuDestVO.setProperty("IMPNFCENTRAL", usuOrigVO.getProperty("IMPNFCENTRAL"));
		usuDestVO.setProperty("MINUTOSFIN", usuOrigVO.getProperty("MINUTOSFIN"));
		usuDestVO.setProperty("APROVCOT", usuOrigVO.getProperty("APROVCOT"));
		usuDestVO.setProperty("ACESSOVISUALCAB", usuOrigVO.getProperty("ACESSOVISUALCAB"));
		usuDestVO.setProperty("RESTRINGECART", usuOrigVO.getProperty("RESTRINGECART"));
		usuDestVO.setProperty("CONTACESSO", usuOrigVO.getProperty("CONTACESSO"));
		usuDestVO.setProperty("EXIBIRVALANALRENT", usuOrigVO.getProperty("EXIBIRVALANALRENT"));
		usuDestVO.setProperty("CONTAGOL", usuOrigVO.getProperty("CONTAGOL"));

		usuDestEntity.setValueObject((EntityVO) usuDestVO);
	}

	/**
	 * Backs up the destination's single dd.Permissao row for resourceID with codGrupo 0, when one
	 * exists, then the security fields when asked. Report accesses are not backed up here,
	 * matching copiarAcessosTela, which does not copy them.
	 */
	private static void criarBackupAcessosTela(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String resourceID, String incluiAbaSeguranca) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsuDestino, BigDecimal.ZERO });
			PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();
			DynamicVO acessoUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PermissaoBK");

			acessoUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			acessoUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			acessoUsuDestBKVO.setProperty("CODGRUPO", BigDecimal.ZERO);
			acessoUsuDestBKVO.setProperty("IDACESSO", acessoUsuDestVO.getIdAcesso());
			acessoUsuDestBKVO.setProperty("ACESSO", acessoUsuDestVO.getAcesso());
			acessoUsuDestBKVO.setProperty("VERSAO", acessoUsuDestVO.getVersao());

			dwfEntityFacade.createEntity("PermissaoBK", (EntityVO) acessoUsuDestBKVO);
		} catch (FinderException ignored) {
			// No access configured for this screen; nothing to back up
		}

		if ("S".equals(incluiAbaSeguranca))
			criarBackupConfigSeguranca(nunicoCopia, codUsuDestino);
	}

	/**
	 * Per-screen form of copiarAcessos: with manterConfig N it removes the destination's rows for
	 * this idAcesso in any group, then copies the source's codGrupo 0 row by update or create. If
	 * the source has no row the copy is skipped, so under N the destination ends with no row for
	 * that screen. Security fields are copied whenever incluiAbaSeguranca is S, even when the
	 * access row was skipped.
	 */
	private static void copiarAcessosTela(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID, String manterConfig, String incluiAbaSeguranca) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		if (manterConfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.idAcesso = ?", new Object[] { codUsuDestino, resourceID });
			finderForRemove.setMaxResults(-1);
			coreFacade.removeByCriteria(finderForRemove);
		}
		try {
			PersistentLocalEntity acessoUsuOrigEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsuOrigem, BigDecimal.ZERO });
			PermissaoVO acessoUsuOrigVO = (PermissaoVO) acessoUsuOrigEntity.getValueObject();
			try {
				PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsuDestino, BigDecimal.ZERO });
				PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();
				acessoUsuDestVO.setAcesso(acessoUsuOrigVO.getAcesso());
				acessoUsuDestEntity.setValueObject(acessoUsuDestVO);
			} catch (FinderException e) {
				PermissaoVO acessoUsuDestVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				acessoUsuDestVO.setCodUsu(codUsuDestino);
				acessoUsuDestVO.setCodGrupo(BigDecimal.ZERO);
				acessoUsuDestVO.setIdAcesso(acessoUsuOrigVO.getIdAcesso());
				acessoUsuDestVO.setAcesso(acessoUsuOrigVO.getAcesso());

				coreFacade.createEntity("dd.Permissao", acessoUsuDestVO);
			}
		} catch (FinderException ignored) {
			// Source user has no access configured for this screen
		}

		if ("S".equals(incluiAbaSeguranca))
			incluirConfigSeguranca(codUsuOrigem, codUsuDestino);
	}

	/**
	 * Copies screen (TIPO T) and/or filter (TIPO F) customizations of one resource and its child
	 * screens. Under manterConfig N the destination's matching rows are first removed through
	 * removeUserProfile with the same flags; the source's rows gathered by UserProfile are then
	 * upserted on the key CHAVE, TIPO, CODUSU.
	 */
	private static void copiarPersonalizacoesTela(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID, String tipoCopia, String manterConfig) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		boolean filtros = false;
		boolean telas = false;
		// Same mapping as the backup: T selects screens, F filters, and C, X or any other type
		// both.
		if ("T".equals(tipoCopia))
			telas = true;
		else if ("F".equals(tipoCopia))
			filtros = true;
		else {
			telas = true;
			filtros = true;
		}

		if (manterConfig.equalsIgnoreCase("N")) {
			removeUserProfile(codUsuDestino, resourceID, telas, filtros);
		}
		UserProfile personalsUsuOrigem = new UserProfile();
		personalsUsuOrigem.telas = telas;
		personalsUsuOrigem.filtros = filtros;
		personalsUsuOrigem.codUsuOrigem = codUsuOrigem;
		personalsUsuOrigem.workUnit(resourceID);

		for (PersistentLocalEntity personalUsuOrigemLE : personalsUsuOrigem.toCopy) {
			DynamicVO personalUsuOrigem = (DynamicVO) personalUsuOrigemLE.getValueObject();

			try {
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { personalUsuOrigem.getProperty("CHAVE"), personalUsuOrigem.getProperty("TIPO"), codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				// Only CONFIG changes on an existing row, so the destination's CHAVEPAI is kept.
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
				personalUsuDestVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
				personalUsuDestVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO) personalUsuDestVO);
			}
		}

	}

	/**
	 * Upserts every ConfiguracaoRecurso row of the source, then the source's ConfiguracaoUsuario
	 * rows whose FORM starts with jv:, onto the destination. Only ConfiguracaoRecurso is cleared
	 * first under manterConfig N; destination ConfiguracaoUsuario rows are not removed by this
	 * method, only overwritten when the source has the same FORM.
	 */
	private static void copiarPersonalizacoes(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		if (manterConfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			dwfFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				// Key order is CHAVE, TIPO, CODUSU; only CONFIG is replaced on an existing row.
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { personalUsuOrigem.getProperty("CHAVE"), personalUsuOrigem.getProperty("TIPO"), codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
				personalUsuDestVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
				personalUsuDestVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));

				dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO) personalUsuDestVO);
			}
		}

		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ", new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				// ConfiguracaoUsuario is keyed by FORM and CODUSU; only CONF is replaced on an
				// existing row.
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoUsuario", new Object[] { personalUsuOrigem.getProperty("FORM"), codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario");

				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("FORM", personalUsuOrigem.getProperty("FORM"));
				personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));

				dwfFacade.createEntity("ConfiguracaoUsuario", (EntityVO) personalUsuDestVO);
			}
		}
	}

	/**
	 * Holds CONTACESSO and EXCLIBORC as read when loadAcessos ran; answers come from that string
	 * and do not follow later changes to the Usuario row. The private constructor leaves
	 * loadAcessos as the way to build an instance.
	 */
	public static class AcessosCadastroUsuario {
		/**
		 * Letters looked for in CONTACESSO: for the exibir and permitir methods a present letter
		 * hides or blocks the feature, while permitirSigla reads a present letter as granting it.
		 */
		public static final String SIGLA_CONTROLE_INIBE_RECEITAS = "R";
		public static final String SIGLA_CONTROLE_INIBE_DESPESAS = "D";
		public static final String SIGLA_CONTROLE_INIBE_VENDAS = "V";
		public static final String SIGLA_CONTROLE_INIBE_COMPRAS = "O";
		public static final String SIGLA_CONTROLE_INIBE_CLIENTE = "L";
		public static final String SIGLA_CONTROLE_INIBE_FORNECEDOR = "N";
		public static final String SIGLA_CONTROLE_ALTERA_NF_CONFIRMADA = "A";

		private String excliborc;
		private String acessos;
		private BigDecimal codUsu;

		private AcessosCadastroUsuario(String strAcessos, BigDecimal codUsu, String excliborc) {
			super();
			this.acessos = strAcessos;
			this.codUsu = codUsu;
			this.excliborc = excliborc;
		}

		public static AcessosCadastroUsuario loadAcessos(BigDecimal codUsu, EntityFacade entityFacade) throws Exception {
			DynamicVO usuarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
			AcessosCadastroUsuario instance = new AcessosCadastroUsuario(usuarioVO.asString("CONTACESSO"), codUsu, usuarioVO.asString("EXCLIBORC"));
			return instance;
		}

		public String getAcessos() {
			return acessos;
		}

		public String getExcliborc() {
			return excliborc;
		}

		private boolean isSup() {
			// Decided by intValue, as in getTiposDeGerente, so 0 and 0.00 both count as user code
			// zero.
			if (codUsu.intValue() == 0) {
				return true;
			}
			return false;
		}

		/**
		 * Shown unless the user is not code zero, acessos is non-empty and contains R. Example:
		 * acessos RV for user 5 hides receitas; the same string for user 0 shows them.
		 */
		public boolean exibirReceitas() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_RECEITAS) >= 0) {
				return false;
			}

			return true;
		}

		/**
		 * Same rule as exibirReceitas with letter D.
		 */
		public boolean exibirDespesas() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_DESPESAS) >= 0) {
				return false;
			}

			return true;
		}

		public boolean exibirCliente() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_CLIENTE) >= 0) {
				return false;
			}
			return true;
		}

		public boolean exibirFornecedor() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_FORNECEDOR) >= 0) {
				return false;
			}
			return true;
		}

		/**
		 * Same rule with letter V; acessos RV for user 5 gives false, while permitirCompras stays
		 * true because O is absent.
		 */
		public boolean permitirVendas() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_VENDAS) >= 0) {
				return false;
			}

			return true;
		}

		public boolean permitirCompras() {
			if (!isSup() && StringUtils.getEmptyAsNull(acessos) != null && acessos.indexOf(SIGLA_CONTROLE_INIBE_COMPRAS) >= 0) {
				return false;
			}

			return true;
		}

		public boolean permitirSigla(String sigla) {
			return permitirSigla(sigla, true);
		}

		/**
		 * Opposite sense to the methods above: a present letter grants. User zero always passes;
		 * with empty acessos the result is nullIsFalse itself, so the one-argument overload, which
		 * passes true, answers true. Example: acessos AB and sigla A gives true, sigla C false; a
		 * multi-letter sigla must appear as a contiguous substring.
		 */
		public boolean permitirSigla(String sigla, boolean nullIsFalse) {
			if (isSup()) {
				return true;
			}

			if (StringUtils.getEmptyAsNull(acessos) == null) {
				return nullIsFalse;
			}
			if (acessos.indexOf(sigla) > -1) {
				return true;
			}

			return false;
		}

		/**
		 * Loads the Usuario row on every call; callers checking several letters can reuse one
		 * instance from loadAcessos instead.
		 */
		public static boolean permitirSigla(String sigla, BigDecimal codUsu, EntityFacade entityFacade) throws Exception {
			AcessosCadastroUsuario instancia = AcessosCadastroUsuario.loadAcessos(codUsu, entityFacade);
			return instancia.permitirSigla(sigla);
		}
	}

	/**
	 * Deletes the user's customizations for the resource and its child screens; the UserProfile
	 * walk used for copying supplies the entities, so telas and filtros decide whether TIPO T
	 * rows, TIPO F rows or both go.
	 */
	public static void removeUserProfile(BigDecimal codUsuario, String resourceId, boolean telas, boolean filtros) throws Exception {
		UserProfile userProfile = new UserProfile();
		userProfile.telas = telas;
		userProfile.filtros = filtros;
		userProfile.codUsuOrigem = codUsuario;

		userProfile.workUnit(resourceId);
		for (PersistentLocalEntity personalUsuDestLE : userProfile.toCopy) {
			personalUsuDestLE.remove();
		}
	}

	/**
	 * Runs UsuarioUtil_queItensOSPendente.sql, loaded next to this class, with CODEXECUTANTE
	 * bound, turning NUMOS and NUMITEM of each row into an ItemOS; no rows give an empty
	 * collection. The wrapper is closed in finally.
	 */
	public static Collection<ItemOS> getItensOSPendentes(BigDecimal codExecutanteAtual) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queSubOsPendentes = new NativeSql(jdbc);
			queSubOsPendentes.loadSql(UsuarioUtil.class, "UsuarioUtil_queItensOSPendente.sql");
			queSubOsPendentes.setMaxRows(-1);
			queSubOsPendentes.setNamedParameter("CODEXECUTANTE", codExecutanteAtual);
			ResultSet rs = queSubOsPendentes.executeQuery();
			Collection<ItemOS> itensOS = new ArrayList<ItemOS>();

			while (rs.next()) {
				itensOS.add(new ItemOS(rs.getBigDecimal("NUMOS"), rs.getBigDecimal("NUMITEM")));
			}
			return itensOS;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Service-order number and item number from one query row; the fields are package-private and
	 * set only by the constructor.
	 */
	public static class ItemOS {
		BigDecimal numOS;
		BigDecimal numItem;

		public ItemOS(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}

		public BigDecimal getNumOS() {
			return numOS;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

	}

	// Collects the screen and filter customizations of a user for a resource, including child screens
	private static class UserProfile {
		/**
		 * User whose rows are gathered; callers set it to the destination user for backups and
		 * removal despite the name.
		 */
		BigDecimal codUsuOrigem;
		/**
		 * Grows across the recursive workUnit calls and is not cleared, so each UserProfile serves
		 * a single walk.
		 */
		Collection<PersistentLocalEntity> toCopy;
		EntityFacade dwfFacade;
		FinderWrapper finderResourceID;
		FinderWrapper finderResourceIDPai;
		boolean filtros;
		boolean telas;

		UserProfile() {
			toCopy = new ArrayList<PersistentLocalEntity>();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Reusable finders whose arguments are bound in workUnit just before each query: the
			// first matches CHAVE with LIKE, the second finds rows whose CHAVEPAI equals a given
			// key.
			finderResourceID = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ? AND this.CHAVE LIKE ?", (Object[]) null);
			finderResourceIDPai = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ? AND this.CHAVEPAI = ?", (Object[]) null);
		}

		/**
		 * Adds TIPO T rows to toCopy when telas is set and TIPO F rows when filtros is set. For
		 * each screen row whose CHAVE does not start with GRDCFG:, it queries rows whose CHAVEPAI
		 * equals resourceId and recurses on each child's CHAVE. Example: resourceId br.x gathers
		 * the screen br.x and any CHAVE containing br.x, then walks every row whose CHAVEPAI is
		 * br.x.
		 */
		private void workUnit(String resourceId) throws Exception {
			FinderWrapper finderWrapper = null;

			// When ResourceIDUtil reports an extra part in the ID, the finder comes from there
			// instead of the plain LIKE.
			if (ResourceIDUtil.containsResourceId(resourceId)) {
				finderWrapper = ResourceIDUtil.getFinderWrapperWithResourceIDExtra(codUsuOrigem, resourceId);
			} else {
				// Wildcards on both sides, so any CHAVE containing the ID is matched, not only an
				// exact key.
				finderResourceID.setFinderArguments(new Object[] { codUsuOrigem, new StringBuilder("%").append(resourceId).append("%").toString() });
				finderWrapper = finderResourceID;
			}

			Collection personais = dwfFacade.findByDynamicFinder(finderWrapper);
			Iterator iterator = personais.iterator();

			while (iterator.hasNext()) {
				PersistentLocalEntity personalUsu = (PersistentLocalEntity) iterator.next();
				DynamicVO vo = (DynamicVO) personalUsu.getValueObject();

				if (telas && "T".equals(vo.asString("TIPO"))) {
					toCopy.add(personalUsu);
					// Grid configurations have no child screens
					if (!vo.asString("CHAVE").toUpperCase().startsWith("GRDCFG:")) {

						// The child query uses this call's resourceId argument rather than the
						// matched row's CHAVE, and the shared finder's arguments are reset before
						// each use.
						finderResourceIDPai.setFinderArguments(new Object[] { codUsuOrigem, resourceId });
						Collection<DynamicVO> filhos = dwfFacade.findByDynamicFinderAsVO(finderResourceIDPai);
						Iterator iteratorFilhos = filhos.iterator();
						while (iteratorFilhos.hasNext()) {
							DynamicVO filhoVO = (DynamicVO) iteratorFilhos.next();
							workUnit(filhoVO.asString("CHAVE"));
						}
					}
				} else if (filtros && "F".equals(vo.asString("TIPO"))) {
					toCopy.add(personalUsu);
				}
			}
		}

	}

	/**
	 * Shorthand with no link flag, no explicit seller and T kept as T.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias) throws Exception {
		return buildRegraNotasPedidos(codUsu, cabAlias, false, null, false);
	}

	/**
	 * Same defaults, with the link flag chosen by the caller.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao) throws Exception {
		return buildRegraNotasPedidos(codUsu, cabAlias, hasLigacao, null, false);
	}

	/**
	 * Returns a parenthesized WHERE fragment limiting header rows to what ACESSOVISUALCAB allows,
	 * or null when the value is null or T. V restricts to the user's seller, or to CODUSUINC equal
	 * to codUsu when no seller is linked; S to the seller and subordinates; C to the seller's
	 * CODCENCUSPAD. hasLigacao true appends the column right after cabAlias, false inserts a dot.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao, BigDecimal codVend, Boolean tratarAcessoTcomoS) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		String acessoVisualCAB = usuarioVO.asString("ACESSOVISUALCAB");
		// tratarAcessoTcomoS is unboxed here, so it must not be null; when true a T value is
		// handled as S and gets a filter instead of none.
		acessoVisualCAB = tratarAcessoTcomoS && "T".equals(acessoVisualCAB) ? "S" : acessoVisualCAB;

		String filtroCab = null;
		if ((acessoVisualCAB != null) && !"T".equals(acessoVisualCAB)) {

			BigDecimal vendedor = null;
			// An explicit codVend replaces the seller lookup for the user.
			vendedor = codVend == null ? ComercialUtils.getVendedorUsuLogado(codUsu) : codVend;

			// Only V tolerates a missing seller; S, C and any other value throw when no seller is
			// found.
			if ((vendedor == null) && !"V".equals(acessoVisualCAB)) {
				throw new Exception("Não existe vínculo de vendedor com o usuário logado.");
			}

			StringBuffer where = new StringBuffer();
			// Example: cabAlias CAB, hasLigacao false, V with seller 12 gives (CAB.CODVEND = 12);
			// with hasLigacao true it gives CAB joined directly to CODVEND, so the alias must
			// already carry whatever separator precedes the column.
			if ("V".equals(acessoVisualCAB)) {
				where.append(cabAlias);
				if (vendedor == null) {
					if (hasLigacao) {
						where.append("CODUSUINC = " + codUsu);
					} else {
						where.append(".CODUSUINC = " + codUsu);
					}
				} else {
					if (hasLigacao) {
						where.append("CODVEND = " + vendedor);
					} else {
						where.append(".CODVEND = " + vendedor);
					}
				}
			} else if ("S".equals(acessoVisualCAB)) {

				// A system parameter picks where subordinates come from: the services-management
				// list for codUsu, or the seller's subordinates; the cast unboxes it.
				boolean usarGerenciaServicos = (Boolean) MGECoreParameter.getParameter("com.usar.gerenciaservico.filtro.pednota");

				Collection<BigDecimal> vendedorESubordinados = null;
				if (usarGerenciaServicos) {
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinadosGerenteServicos(codUsu);
				} else {
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinados(vendedor);
				}
				// The seller itself joins the list in both cases, so the returned collection must
				// accept add. Example: seller 7 with subordinates 3 and 9 gives (CAB.CODVEND IN
				// (3, 9, 7)) when the collection keeps insertion order.
				vendedorESubordinados.add(vendedor);

				where.append(cabAlias);
				if (hasLigacao) {
					where.append("CODVEND IN (");
				} else {
					where.append(".CODVEND IN (");
				}
				where.append(buildJDBCParamListValues(vendedorESubordinados)).append(")");
			} else if ("C".equals(acessoVisualCAB)) {
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { vendedor });
				BigDecimal crVendedor = vendedorVO.asBigDecimal("CODCENCUSPAD");
				where.append(cabAlias);
				if (hasLigacao) {
					where.append(new StringBuilder("CODCENCUS = ").append(crVendedor).toString());
				} else {
					where.append(".CODCENCUS = ").append(crVendedor);
				}
			}
			// An unrecognized ACESSOVISUALCAB leaves the buffer empty, so the method returns null
			// just as for T.
			if (where.length() > 0)
				filtroCab = new StringBuilder("(").append(where.toString()).append(")").toString();
		}
		return filtroCab;
	}

	/**
	 * Joins the codes with a comma and a space in iteration order, as literal text rather than
	 * bind parameters. Example: 3, 9 and 7 give 3, 9, 7; an empty collection gives an empty
	 * string.
	 */
	public static String buildJDBCParamListValues(Collection<BigDecimal> vendedorESubordinados) {
		StringBuffer buff = new StringBuffer();
		int count = 0;
		for (BigDecimal codVend : vendedorESubordinados) {
			buff.append((count > 0) ? new StringBuilder(", ").append(codVend).toString() : codVend);
			count++;
		}
		return buff.toString();
	}

	/**
	 * Copies the source's RestricaoTop rows with TIPREST U to the destination: RESTRICAO N rows
	 * when copiarExcecoesTop is S and RESTRICAO S rows when copiarRestricoesTop is S. Rows already
	 * present under the key CODTIPOPER, TIPREST, CODCOLREST, SERIE are left as they are, so only
	 * missing rows are added.
	 */
	public static void copiarExcecaoRestricaoTOP(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig, String copiarExcecoesTop, String copiarRestricoesTop) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		List<String> restricoes = new ArrayList<>();
		if ("S".equals(copiarExcecoesTop)) {
			restricoes.add("N");
		}
		if ("S".equals(copiarRestricoesTop)) {
			restricoes.add("S");
		}

		// Under N only destination rows with the selected RESTRICAO values are removed; rows of
		// the kind not being copied stay.
		if ("N".equalsIgnoreCase(manterConfig)) {
			FinderWrapper finderForRemove = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ? AND this.RESTRICAO inCollection[1]", new Object[] { codUsuDestino, restricoes });
			finderForRemove.setMaxResults(-1);
			dwfFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapper = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ? AND this.RESTRICAO inCollection[1]", new Object[] { codUsuOrigem, restricoes });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> restricoesUsuOrigemList = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO restricoesUsuOrigem : restricoesUsuOrigemList) {
			try {
				// Existence probe only; a FinderException means the destination lacks the row and
				// it is created below.
				dwfFacade.findEntityByPrimaryKey("RestricaoTop", new Object[] { restricoesUsuOrigem.getProperty("CODTIPOPER"), restricoesUsuOrigem.getProperty("TIPREST"), codUsuDestino, restricoesUsuOrigem.getProperty("SERIE") });
			} catch (FinderException e) {
				DynamicVO restricoesUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RestricaoTop");
				restricoesUsuDestVO.setProperty("CODTIPOPER", restricoesUsuOrigem.getProperty("CODTIPOPER"));
				restricoesUsuDestVO.setProperty("TIPREST", restricoesUsuOrigem.getProperty("TIPREST"));
				restricoesUsuDestVO.setProperty("CODCOLREST", codUsuDestino);
				restricoesUsuDestVO.setProperty("SERIE", restricoesUsuOrigem.getProperty("SERIE"));
				restricoesUsuDestVO.setProperty("RESTRICAO", restricoesUsuOrigem.getProperty("RESTRICAO"));

				dwfFacade.createEntity("RestricaoTop", (EntityVO) restricoesUsuDestVO);
			}
		}

	}

	/**
	 * Backs up every TIPREST U row of the destination into RestricaoTopBK, whichever of the two
	 * flags the copy uses, tagged with NUNICO; with no rows it returns before creating anything.
	 */
	public static void criarBackupExcecaoRestricaoTOP(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderWrapper = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ?", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> restricoesUsuOrigemList = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		if (restricoesUsuOrigemList.isEmpty()) {
			return;
		}

		for (DynamicVO restricoesUsuOrigem : restricoesUsuOrigemList) {
			DynamicVO restricoesUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RestricaoTopBK");

			restricoesUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			restricoesUsuDestBKVO.setProperty("CODCOLREST", codUsuDestino);
			restricoesUsuDestBKVO.setProperty("CODTIPOPER", restricoesUsuOrigem.getProperty("CODTIPOPER"));
			restricoesUsuDestBKVO.setProperty("TIPREST", restricoesUsuOrigem.getProperty("TIPREST"));
			restricoesUsuDestBKVO.setProperty("SERIE", restricoesUsuOrigem.getProperty("SERIE"));
			restricoesUsuDestBKVO.setProperty("RESTRICAO", restricoesUsuOrigem.getProperty("RESTRICAO"));

			dwfEntityFacade.createEntity("RestricaoTopBK", (EntityVO) restricoesUsuDestBKVO);
		}

	}

}
