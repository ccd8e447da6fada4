/*
 * Handles user maintenance on the Usuario entity: changing a password, reporting manager letters
 * and access restrictions, and building SQL filters that limit note and order headers to what the
 * user may see. Its largest part copies access rights, screen personalizations and TOP exceptions
 * or restrictions from one origin user to several destinations. Each copy first records a history
 * header and one history row per destination, then snapshots the destination's current rows into
 * the matching BK entities under the header's NUNICO, and only then overwrites. Permission strings
 * are merged bit by bit through gerarNovoAcesso. UserProfile gathers the ConfiguracaoRecurso rows
 * that the backup, copy and removal steps share.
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
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class UsuarioUtil {
	/**
	 * The same letters are tested as literals against CONTACESSO in getTiposDeGerente.
	 */
	public static final String GERENTE_FINANCEIRO = "F";
	public static final String GERENTE_CENTRAL_ATENDIMENTO = "E";
	public static final String GERENTE_ARMAZEM = "G";
	public static final String GERENTE_CAIXA = "Y";
	

	/**
	 * Runs in its own Jape session: it loads the user, checks the current password against
	 * INTERNO, refuses a new password equal to the stored value, writes it and stamps
	 * DTULTIMASENHA. The stored format is chosen by the declared width of the INTERNO column, not
	 * by a flag on the user.
	 */
	public static void alterarSenhaUsuario(BigDecimal codUsu, String senhaAtual, String novaSenha) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// The entity handle is kept so the edited value object can be written back through it
			// at the end.
			PersistentLocalEntity persistent = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario", new Object[] { codUsu });
			DynamicVO usuarioVO = (DynamicVO) persistent.getValueObject();

			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");

			SQLProvider provider = entityDAO.getSQLProvider();

			// The descriptor is read only for the column width of INTERNO, which picks the
			// comparison branch below.
			EntityPropertyDescriptor propertyDescriptor = (EntityPropertyDescriptor) provider.getPersistentFieldsByName().get("INTERNO");

			// A blank stored password becomes null, so "no password" is one case; in the width-30
			// branch a null value never equals the formatted input, so the current-password check
			// fails.
			String interno = StringUtils.getEmptyAsNull((String) usuarioVO.getProperty("INTERNO"));

			// Width 30: stored and typed passwords are compared after PasswordFormat.format, and
			// the formatted new password is stored.
			if (propertyDescriptor.getColumnMetadata().getColumnSize() == 30) {
				if (!PasswordFormat.format(senhaAtual).equals(interno)) throw SKError.registry(TSLevel.ERROR, "CORE_E02034", new Exception("Senha atual incorreta!"));

				if (PasswordFormat.format(novaSenha).equals(interno)) { throw SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")); }
				usuarioVO.setProperty("INTERNO", PasswordFormat.format(novaSenha));
			} else {
				// Other widths: a stored value whose trimmed length is not 10 is compared with
				// getSenhaHexMD5 over NOMEUSU and the typed password. A length of exactly 10, or
				// no stored value, falls to the format comparison in the else branch.
				if ((interno != null) && (interno.trim().length() != 10)) {
					String senhaHex = PasswordFormat.getSenhaHexMD5((String) usuarioVO.getProperty("NOMEUSU"), senhaAtual);
					String novaSenhaHex = PasswordFormat.getSenhaHexMD5((String) usuarioVO.getProperty("NOMEUSU"), novaSenha);
					if (!senhaHex.equals(interno)) throw SKError.registry(TSLevel.ERROR, "CORE_E02032", new IllegalArgumentException("Senha atual incorreta!"));

					if (novaSenhaHex.equals(interno)) { throw SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")); }
				} else {
					// With no stored password the current-password check is skipped, so a user
					// without a password can set one; the equality check that follows then
					// compares against null and passes.
					if ((interno != null) && !PasswordFormat.format(senhaAtual).equals(interno)) throw SKError.registry(TSLevel.ERROR, "CORE_E02034", new Exception("Senha atual incorreta!"));

					if (PasswordFormat.format(novaSenha).equals(interno)) { throw SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")); }
				}
				// In this branch the new password is stored as the caller passed it, whichever
				// inner branch ran.
				usuarioVO.setProperty("INTERNO", novaSenha);
			}
			usuarioVO.setProperty("DTULTIMASENHA", new Timestamp(System.currentTimeMillis()));

			// Writing the value object back persists both INTERNO and DTULTIMASENHA together, so
			// it must follow both setProperty calls.
			persistent.setValueObject((EntityVO) usuarioVO);
		} finally {
			// The session is closed even when a validation error is thrown.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Public entry for copying settings from one user to many. It opens a session, widens the
	 * resource list with component and gadget keys, fills defaults for the optional flags and runs
	 * copiarConfiguracao once per resource, so each resource gets its own history header and
	 * backups.
	 */
	public static void copiarConfiguracoes(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia, Collection<String> resourceIDs, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {
		JapeSession.SessionHandle hnd = null;
		// User 0 may not be the source of an access copy (types A, X or TODAS);
		// personalization-only types pass this guard.
		if (BigDecimal.ZERO.equals(codUsuOrigem) && Arrays.asList(new String[] { "A", "X", "TODAS" }).contains(tipoCopia)) throw SKError.registry(TSLevel.ERROR, "CORE_E02035", new Exception("N\u00e3o \u00e9 poss\u00edvel copiar acessos do usu\u00e1rio SUP."));
		try {
			hnd = JapeSession.open();

			// Component IDs are appended to the caller's collection itself, so it must be mutable
			// and the loop below also visits them.
			Collection<String> rsIDsComponent = getResourceIdComponente(resourceIDs);
			if (rsIDsComponent.size() > 0) resourceIDs.addAll(rsIDsComponent);

			// The gadget search runs over the already widened collection, so component IDs are
			// also checked for dashboards.
			Collection<String> rsIDsGadgets = getResourceIdGadgets(resourceIDs, codUsuOrigem);
			if (rsIDsGadgets.size() > 0) resourceIDs.addAll(rsIDsGadgets);

			// The logged user is stored in the history header and, inside copiarAcessos, user 0
			// bypasses the forwarding rule of gerarNovoAcesso.
			BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

			// Defaults: keep existing destination settings, and leave the security tab, per-screen
			// selection and TOP configuration off.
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
			if (resourceIDs == null) {
				copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, "", incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
			} else {
				// With selecaoTelasIndividuais "N" the copy body ignores the resource key, so a
				// whole-user copy is repeated once per resource.
				for (String resourceID : resourceIDs) {
					copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, resourceID, incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the WMS permitted units (TGWUXU) and tasks (TGWUSU) of one user to each destination
	 * on a connection the caller owns and keeps open. Each list is copied only when its flag is
	 * set, and substituirPermissoes empties the destination's list first.
	 */
	public static void copiarConfiguracoesWms(JdbcWrapper jdbc, BigDecimal codUsuSelecionado, Collection<BigDecimal> usuariosDestino, boolean substituirPermissoes, boolean unidadesPermitidas, boolean tarefasPermitidas) throws Exception {
		if (BigDecimal.ZERO.equals(codUsuSelecionado)) throw SKError.registry(TSLevel.ERROR, "CORE_E05730", new Exception("N\u00e3o \u00e9 poss\u00edvel copiar acessos do usu\u00e1rio SUP."));

		NativeSql delUnidadesPermitidas = null;
		NativeSql insUnidadePermitida = null;
		NativeSql deltarefasPermitidas = null;
		NativeSql instarefasPermitidas = null;

		try {

			delUnidadesPermitidas = new NativeSql(jdbc);
			// Statement reuse lets each of the four statements be prepared once and re-executed
			// with new parameters for every destination.
			delUnidadesPermitidas.setReuseStatements(true);
			delUnidadesPermitidas.appendSql(" DELETE TGWUXU WHERE CODUSU = :CODUSU");
			insUnidadePermitida = new NativeSql(jdbc);
			insUnidadePermitida.setReuseStatements(true);
			// Insert-select from the origin's rows; the NOT EXISTS skips codes the destination
			// already holds, so a merge adds no duplicates. Example: origin {UN, CX}, destination
			// {CX}: only UN is inserted.
			insUnidadePermitida.appendSql(" INSERT INTO TGWUXU (CODUSU, CODVOL)  ");
			insUnidadePermitida.appendSql(" SELECT :CODUSUDESTINO AS CODUSU, CODVOL FROM TGWUXU UXU WHERE CODUSU = :CODUSUORIGEM  ");
			insUnidadePermitida.appendSql(" AND NOT EXISTS ( ");
			insUnidadePermitida.appendSql(" \t\t\t\tSELECT 1 FROM TGWUXU UXU2 ");
			insUnidadePermitida.appendSql(" \t\t\t\tWHERE UXU2.CODUSU = :CODUSUDESTINO ");
			insUnidadePermitida.appendSql(" \t\t\t\tAND UXU2.CODVOL = UXU.CODVOL ) ");

			deltarefasPermitidas = new NativeSql(jdbc);
			deltarefasPermitidas.setReuseStatements(true);
			deltarefasPermitidas.appendSql(" DELETE TGWUSU WHERE CODUSU = :CODUSU");

			instarefasPermitidas = new NativeSql(jdbc);
			instarefasPermitidas.setReuseStatements(true);
			// Same insert-select pattern for tasks, keyed by CODTAREFA.
			instarefasPermitidas.appendSql(" INSERT INTO TGWUSU (CODUSU, CODTAREFA)  ");
			instarefasPermitidas.appendSql(" SELECT :CODUSUDESTINO AS CODUSU, CODTAREFA FROM TGWUSU USU WHERE CODUSU = :CODUSUORIGEM  ");
			instarefasPermitidas.appendSql(" AND NOT EXISTS ( ");
			instarefasPermitidas.appendSql(" \t\t\t\tSELECT 1 FROM TGWUSU USU2 ");
			instarefasPermitidas.appendSql(" \t\t\t\tWHERE USU2.CODUSU = :CODUSUDESTINO ");
			instarefasPermitidas.appendSql(" \t\t\t\tAND USU2.CODTAREFA = USU.CODTAREFA ) ");

			for (BigDecimal codUsuDestino : usuariosDestino) {
				if (unidadesPermitidas) {

					// The delete runs before the insert, so replacing means clearing the
					// destination's list and then copying the origin's.
					if (substituirPermissoes) {
						delUnidadesPermitidas.setNamedParameter("CODUSU", codUsuDestino);
						delUnidadesPermitidas.executeUpdate();
					}

					insUnidadePermitida.setNamedParameter("CODUSUDESTINO", codUsuDestino);
					insUnidadePermitida.setNamedParameter("CODUSUORIGEM", codUsuSelecionado);
					insUnidadePermitida.executeUpdate();
				}

				if (tarefasPermitidas) {
					if (substituirPermissoes) {
						deltarefasPermitidas.setNamedParameter("CODUSU", codUsuDestino);
						deltarefasPermitidas.executeUpdate();
					}

					instarefasPermitidas.setNamedParameter("CODUSUDESTINO", codUsuDestino);
					instarefasPermitidas.setNamedParameter("CODUSUORIGEM", codUsuSelecionado);
					instarefasPermitidas.executeUpdate();
				}
			}

		} finally {
			// All four statements are released in the finally block, whether the loop finished or
			// failed.
			NativeSql.releaseResources(insUnidadePermitida);
			NativeSql.releaseResources(delUnidadesPermitidas);
			NativeSql.releaseResources(deltarefasPermitidas);
			NativeSql.releaseResources(instarefasPermitidas);
		}

	}

	/**
	 * Finds component resource IDs tied to the given ones: a TRDPCO row whose VALOR is the
	 * resource ID shares NUCONTROLE with a property named resourceIDComponent, whose
	 * comma-separated value is split into IDs. Only the first row per resource is read, and
	 * duplicates are kept. It opens its own JDBC session and closes it in finally.
	 */
	private static Collection<String> getResourceIdComponente(Collection<String> resourceIDs) throws MGEModelException {
		JdbcWrapper jdbc = null;

		Collection<String> rsIDsComponent = new ArrayList();
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT PCO2.* ");
			sql.appendSql(" \tFROM TRDPCO PCO INNER JOIN TRDPCO PCO2 ON(PCO2.NUCONTROLE = PCO.NUCONTROLE ) ");
			sql.appendSql(" \tWHERE PCO.VALOR = :RESOURCEID ");
			sql.appendSql(" \tAND PCO2.NOME = 'resourceIDComponent' ");

			// One statement is re-bound for every resource ID.
			for (String resourceID : resourceIDs) {
				sql.setNamedParameter("RESOURCEID", resourceID);
				ResultSet rs = sql.executeQuery();

				if (rs.next()) {
					// Splitting does not trim, so a value "a, b" yields "a" and " b".
					String[] rsIDCompArr = rs.getString("VALOR").split("[,]");
					for (String id : rsIDCompArr) {
						rsIDsComponent.add(id);
					}
				}
			}

		} catch (Exception e) {
			// Any failure, SQL or otherwise, is passed to MGEModelException.throwMe.
			MGEModelException.throwMe(e);
			return rsIDsComponent;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return rsIDsComponent;
	}

	/**
	 * Copies one resource (or the whole user) from the origin to each destination. It fixes the
	 * effective type, records one history header, and per destination records a history row, backs
	 * up the parts about to change and then copies them; TOP exceptions and restrictions are
	 * handled after the type-specific part.
	 */
	private static void copiarConfiguracao(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, BigDecimal codUsuarioLogado, String resourceID, String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {
		String tipoCopiaNew = null;

		// tipoCopia may be null only when a TOP flag is "S", giving type "O"; otherwise equals is
		// called on it. "TODAS" is treated as "X".
		if ((tipoCopia == null) && (("S".equalsIgnoreCase(copiarRestricaoTop)) || ("S".equalsIgnoreCase(copiarExcecaoTop)))) {
			tipoCopiaNew = "O";
		} else {
			tipoCopiaNew = tipoCopia.equals("TODAS") ? "X" : tipoCopia;
		}

		DynamicVO historicoCopiaConfiguracao = criarHistoricoCopiaConfiguracao(codUsuarioLogado, resourceID, tipoCopiaNew, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, incluiConfiguracoesTop);
		// The NUNICO of the header links every history and backup row created below for this call.
		BigDecimal numeroUnicoCopia = historicoCopiaConfiguracao.asBigDecimal("NUNICO");

		// Per destination the backup is always taken before the matching copy, so the BK rows hold
		// the destination's state before it was overwritten.
		for (BigDecimal codUsuDestino : usuariosDestino) {
			criarHistoricoCopiaConfiguracaoUsu(numeroUnicoCopia, codUsuDestino);

			// "P": personalizations only, either of one screen (per-screen selection) or of the
			// whole user.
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
					copiarAcessos(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca, codUsuarioLogado);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					copiarAcessos(codUsuOrigem, codUsuDestino, null, manterConfig, incluiAbaSeguranca, codUsuarioLogado);
				}
			} else if ("X".equals(tipoCopiaNew)) {
				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupAcessosTela(numeroUnicoCopia, codUsuDestino, resourceID, incluiAbaSeguranca);
					copiarAcessos(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca, codUsuarioLogado);
					criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
					copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					criarBackupPersonalizacoes(numeroUnicoCopia, codUsuDestino);

					copiarAcessos(codUsuOrigem, codUsuDestino, null, manterConfig, incluiAbaSeguranca, codUsuarioLogado);
					copiarPersonalizacoes(codUsuOrigem, codUsuDestino, manterConfig);
				}
			}

			// TOP exceptions and restrictions are backed up and copied independently of the copy
			// type, each time either flag is "S".
			if (("S".equalsIgnoreCase(copiarRestricaoTop)) || ("S".equalsIgnoreCase(copiarExcecaoTop))) {
				criarBackupExcecaoRestricaoTOP(numeroUnicoCopia, codUsuDestino);

				copiarExcecaoRestricaoTOP(codUsuOrigem, codUsuDestino, manterConfig, copiarExcecaoTop, copiarRestricaoTop);
			}
		}
	}

	/**
	 * Creates the history header for one copy run and returns the value object read from the
	 * created entity, so the caller can take its NUNICO.
	 */
	private static DynamicVO criarHistoricoCopiaConfiguracao(BigDecimal codUsuLogado, String resourceID, String tipoCopia, String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, String incluiConfiguracoesTop) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCopiaConfiguracao");

		historicoCopiaConfiguracaoVO.setProperty("CODUSU", codUsuLogado);
		historicoCopiaConfiguracaoVO.setProperty("TIPO", tipoCopia);
		historicoCopiaConfiguracaoVO.setProperty("ABASEG", incluiAbaSeguranca);
		// REMOVEANT is the inverse of manterConfig: "S" gives "N", any other value gives "S";
		// manterConfig must be non-null, which copiarConfiguracoes ensures.
		historicoCopiaConfiguracaoVO.setProperty("REMOVEANT", manterConfig.equals("S") ? "N" : "S");
		historicoCopiaConfiguracaoVO.setProperty("CHAVE", resourceID);
		historicoCopiaConfiguracaoVO.setProperty("SELECAOTELAS", selecaoTelasIndividuais);
		historicoCopiaConfiguracaoVO.setProperty("CONFTOP", incluiConfiguracoesTop);

		return (DynamicVO) dwfEntityFacade.createEntity("HistoricoCopiaConfiguracao", (EntityVO) historicoCopiaConfiguracaoVO).getValueObject();
	}

	/**
	 * Links one destination user to the history header of the copy run.
	 */
	private static void criarHistoricoCopiaConfiguracaoUsu(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoUsuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoCopiaConfiguracaoUsu");

		historicoCopiaConfiguracaoUsuVO.setProperty("NUNICO", nunicoCopia);
		historicoCopiaConfiguracaoUsuVO.setProperty("CODUSU", codUsuDestino);

		dwfEntityFacade.createEntity("HistoricoCopiaConfiguracaoUsu", (EntityVO) historicoCopiaConfiguracaoUsuVO);
	}

	/**
	 * Backs up all of the destination's ConfiguracaoRecurso rows and its ConfiguracaoUsuario rows
	 * whose FORM starts with "jv:", the two sets copiarPersonalizacoes writes. The variables named
	 * for the origin hold the destination's data here.
	 */
	private static void criarBackupPersonalizacoes(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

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

		// The "jv:" filter matches the one copiarPersonalizacoes uses, so backup and copy cover
		// the same forms.
		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ",
				new Object[] { codUsuDestino });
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
	 * Backs up the destination's ConfiguracaoRecurso rows for one resource, collected by
	 * UserProfile with the same type flags copiarPersonalizacoesTela uses: T means screens only, F
	 * filters only, any other type both.
	 */
	private static void criarBackupPersonalizacoesTela(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String resourceID, String tipoCopia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		UserProfile personalsUsuOrigem = new UserProfile();

		if ("T".equals(tipoCopia)) {
			personalsUsuOrigem.telas = true;
		} else if ("F".equals(tipoCopia)) {
			personalsUsuOrigem.filtros = true;
		} else {
			personalsUsuOrigem.telas = true;
			personalsUsuOrigem.filtros = true;
		}
		// The UserProfile field named for the origin is given the destination user, so it collects
		// the rows that are about to be replaced.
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

	/**
	 * Backs up the destination's own permissions (group 0), its security fields when the security
	 * tab is included, and its report access rows, all under the copy's NUNICO.
	 */
	private static void criarBackupAcessos(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String incluiAbaSeguranca) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);

		// Each PermissaoBK row keeps the access string and version as they were before the copy.
		for (PermissaoVO acessoUsuOrigemVO : acessosUsuOrigem) {
			DynamicVO acessoUsuDestBKVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PermissaoBK");
			acessoUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			acessoUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			acessoUsuDestBKVO.setProperty("CODGRUPO", BigDecimal.ZERO);
			acessoUsuDestBKVO.setProperty("IDACESSO", acessoUsuOrigemVO.getIdAcesso());
			acessoUsuDestBKVO.setProperty("ACESSO", acessoUsuOrigemVO.getAcesso());
			acessoUsuDestBKVO.setProperty("VERSAO", acessoUsuOrigemVO.getVersao());

			dwfEntityFacade.createEntity("PermissaoBK", (EntityVO) acessoUsuDestBKVO);
		}

		if ("S".equals(incluiAbaSeguranca)) {
			criarBackupConfigSeguranca(nunicoCopia, codUsuDestino);
		}

		FinderWrapper finderWrapperRel = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?", new Object[] { codUsuDestino });
		finderWrapperRel.setMaxResults(-1);
		Collection<DynamicVO> acessosRelUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapperRel);

		// Report rows whose CODREL no longer exists in FormatadorRelatorio throw FinderException
		// and are skipped; copiarAcessos skips the same reports.
		for (DynamicVO acessoRelUsuOrigemVO : acessosRelUsuOrigem) {
			try {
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
			} catch (FinderException e) {
			}
		}
	}

	/**
	 * Snapshots the destination's security-related Usuario fields into UsuarioBK; they are the
	 * fields incluirConfigSeguranca overwrites.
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
	 * Returns the manager letters found in the user's CONTACESSO, each followed by "-", in the
	 * fixed order E, F, Y, G whatever their order in the field. Example: CONTACESSO "GXF" gives
	 * "F-G-"; no match gives an empty string; user 0 gets "E-F-Y-G-".
	 */
	public static String getTiposDeGerente(BigDecimal codUsu) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		if (codUsu == null) throw SKError.registry(TSLevel.ERROR, "CORE_E02036", new IllegalArgumentException("C\u00f3digo do usu\u00e1rio deve ser informado!"));

		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		// A null CONTACESSO is read as empty, so it yields no letters.
		String contaAcesso = StringUtils.getNullAsEmpty(usuarioVO.asString("CONTACESSO"));
		StringBuffer result = new StringBuffer();
		String separador = "-";
		boolean isSup = codUsu.intValue() == 0;

		if (isSup || contaAcesso.indexOf("E") > -1) result.append("E").append(separador);
		if (isSup || contaAcesso.indexOf("F") > -1) result.append("F").append(separador);
		if (isSup || contaAcesso.indexOf("Y") > -1) result.append("Y").append(separador);
		if (isSup || contaAcesso.indexOf("G") > -1) result.append("G").append(separador);
		return result.toString();
	}

	/**
	 * Copies group-0 permissions from origin to destination, for all resources or only IDs
	 * starting with resourceID. A destination row with a different access string is merged through
	 * gerarNovoAcesso, a missing one is created, and equal strings are left alone. Whole-user
	 * copies also carry report access rows.
	 */
	private static void copiarAcessos(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID, String manterConfig, String incluiAbaSeguranca, BigDecimal codUsuarioLogado) throws Exception {
		boolean isSup = codUsuarioLogado.intValue() == 0;
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		// With manterConfig "N" the destination's matching permissions are removed first, so every
		// later lookup misses and rows are created from the origin's bits alone.
		if (manterConfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = null;
			if (resourceID == null) {
				finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ?", new Object[] { codUsuDestino });
			} else {
				// The LIKE prefix also catches variant IDs: resource "X" matches "X__2" and any
				// other ID that starts with "X".
				finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.idAcesso like ?", new Object[] { codUsuDestino, resourceID + "%" });
			}
			finderForRemove.setMaxResults(-1);
			coreFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapper = null;
		if (resourceID == null) {
			finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0", new Object[] { codUsuOrigem });
		} else {
			finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0 and this.idAcesso like ?", new Object[] { codUsuOrigem, resourceID + "%" });
		}

		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);

		for (PermissaoVO acessoUsuOrigemVO : acessosUsuOrigem) {
			try {
				// The permission key is ordered idAcesso, codUsu, codGrupo; a FinderException
				// means the destination has no row for this resource.
				PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { acessoUsuOrigemVO.getIdAcesso(), codUsuDestino, BigDecimal.ZERO });
				PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();

				if (!acessoUsuOrigemVO.getAcesso().equals(acessoUsuDestVO.getAcesso())) {
					acessoUsuDestVO.setAcesso(gerarNovoAcesso(acessoUsuOrigemVO, acessoUsuDestVO, isSup));
					acessoUsuDestEntity.setValueObject(acessoUsuDestVO);
				}
			} catch (FinderException e) {
				PermissaoVO acessoUsuDestVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				acessoUsuDestVO.setCodUsu(codUsuDestino);
				acessoUsuDestVO.setCodGrupo(BigDecimal.ZERO);
				// codUsu and idAcesso must be set before gerarNovoAcesso, which reads them to load
				// the destination's authorization; the new row has no access string, so merging
				// starts from zero bits.
				acessoUsuDestVO.setIdAcesso(acessoUsuOrigemVO.getIdAcesso());
				acessoUsuDestVO.setAcesso(gerarNovoAcesso(acessoUsuOrigemVO, acessoUsuDestVO, isSup));

				coreFacade.createEntity("dd.Permissao", acessoUsuDestVO);
			}

		}

		if ("S".equals(incluiAbaSeguranca)) {
			incluirConfigSeguranca(codUsuOrigem, codUsuDestino);
		}

		// Report access rows are copied only on a whole-user copy, never for a single resource.
		if (resourceID == null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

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
					// The outer catch skips reports that no longer exist; the inner catch creates
					// the destination row when it is missing, otherwise its five flags are
					// overwritten with the origin's.
					dwfEntityFacade.findEntityByPrimaryKey("FormatadorRelatorio", new Object[] { acessoRelUsuOrigemVO.getProperty("CODREL") });
					try {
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
				} catch (FinderException e) {
				}
			}
		}
	}

	/**
	 * Merges the origin's access for one resource into the destination's hex bit string. For each
	 * access letter the origin holds, when forwarding is allowed, the new domain is the OR of both
	 * users' permission, forward and group flags, written as three bits. Letters in neither bit
	 * map leave the string unchanged. Example: letter E (index 3) with permission and forward but
	 * no group sets bits 6 and 7 and clears 8, so "0" becomes "c0".
	 */
	private static String gerarNovoAcesso(PermissaoVO origemVO, PermissaoVO destinoVO, boolean ignorarPermissaoDeRepasse) throws Exception {
		MGEAuthorizationManager.MGEResourceAuthorization origemAuth = MGEAuthorizationManager.getMGEResourceAuthorization(origemVO.getIdAcesso(), origemVO.getCodUsu());

		MGEAuthorizationManager.MGEResourceAuthorization destinoAuth = MGEAuthorizationManager.getMGEResourceAuthorization(destinoVO.getIdAcesso(), destinoVO.getCodUsu());

		Map<String, BigDecimal> bitsAcessosEspeciais = getBitsAcessosEspeciais(origemVO.getIdAcesso());
		boolean repassar;
		boolean dominioGrupo;
		// Standard letters map to indices 1 to 7; gerarNovoBitsAcesso turns index i into bits
		// (i-1)*3 to (i-1)*3+2.
		Map<String, Integer> CONTROLE_POR_SINGLA = new HashMap();
		CONTROLE_POR_SINGLA.put("I", Integer.valueOf(1));
		CONTROLE_POR_SINGLA.put("A", Integer.valueOf(2));
		CONTROLE_POR_SINGLA.put("E", Integer.valueOf(3));
		CONTROLE_POR_SINGLA.put("C", Integer.valueOf(4));
		CONTROLE_POR_SINGLA.put("F", Integer.valueOf(5));
		CONTROLE_POR_SINGLA.put("N", Integer.valueOf(6));
		CONTROLE_POR_SINGLA.put("D", Integer.valueOf(7));

		// A null destination string starts from zero; otherwise the trimmed text is parsed as
		// hexadecimal, and non-hex text throws NumberFormatException.
		BigInteger bitsAcessoAtual = new BigInteger(destinoVO.getAcesso() != null ? destinoVO.getAcesso().trim() : "0", 16);

		for (Iterator ite = origemAuth.itensAcesso.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			String siglaAcesso = (String) entry.getKey();

			MGEAuthorizationManager.Dominio dominioOrigem = origemAuth.getDominio(siglaAcesso);
			MGEAuthorizationManager.Dominio dominioDestino = destinoAuth.getDominio(siglaAcesso);

			// Forwarding is allowed when the caller passed the bypass flag (logged user 0), when
			// the origin may forward, or when the origin's right comes from a group whose domain
			// may forward.
			boolean podeRepassar = (ignorarPermissaoDeRepasse) || (dominioOrigem.repassar) || ((dominioOrigem.grupo) && (dominioOrigem.dominioGrupo.repassar));
			if (podeRepassar) {

				boolean permissao = (dominioOrigem.permissao) || (dominioDestino.permissao);
				// Because each flag is an OR, a flag already true for the destination stays true;
				// the copy only adds rights.
				repassar = (dominioOrigem.repassar) || (dominioDestino.repassar);

				dominioGrupo = (dominioOrigem.grupo) || (dominioDestino.grupo);

				MGEAuthorizationManager.Dominio novoDominio = new MGEAuthorizationManager.Dominio(permissao, repassar, dominioGrupo);

				// The standard map is checked first, so a letter found in both maps is written at
				// its standard position.
				Object bitsDominioPadrao = (Integer) CONTROLE_POR_SINGLA.get(siglaAcesso);
				if (bitsDominioPadrao != null) {
					bitsAcessoAtual = gerarNovoBitsAcesso(bitsAcessoAtual, ((Integer) bitsDominioPadrao).intValue(), novoDominio, true);
				} else if (bitsAcessosEspeciais.containsKey(siglaAcesso)) {
					bitsAcessoAtual = gerarNovoBitsAcesso(bitsAcessoAtual, ((BigDecimal) bitsAcessosEspeciais.get(siglaAcesso)).intValue(), novoDominio, false);
				}
			}
		}
		// BigInteger.toString(16) gives lowercase hex without leading zeros.
		return bitsAcessoAtual.toString(16);
	}

	/**
	 * Maps each access letter of a resource's ItemAcesso rows to its sequencia, used as the index
	 * for non-standard letters. For a variant ID with "__" and digits, the base ID's items are
	 * added for letters the variant lacks. Example: "tela__3" also loads "tela".
	 */
	private static Map<String, BigDecimal> getBitsAcessosEspeciais(String resourceID) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		FinderWrapper finder = new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ? ", new Object[] { resourceID });
		finder.setOrderBy("this.sequencia");

		Collection<DynamicVO> itemAcessoList = coreFacade.findByDynamicFinderAsVO(finder);
		Map<String, BigDecimal> bitsAcessoPorSigla = new HashMap();
		for (DynamicVO itemAcessoVO : itemAcessoList) {
			// Rows come ordered by sequencia, so when a letter repeats the highest sequence wins.
			bitsAcessoPorSigla.put(itemAcessoVO.asString("sigla").trim(), itemAcessoVO.asBigDecimal("sequencia"));
		}
		Pattern regexVariacaoTela = Pattern.compile("__[0-9]+", 34);
		Matcher mVariacaoTela = regexVariacaoTela.matcher(resourceID);
		if (mVariacaoTela.find()) {
			// The base ID is the text before the first "__digits" match.
			String origResourceID = resourceID.substring(0, mVariacaoTela.start());
			finder = new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ? ", new Object[] { origResourceID });
			finder.setOrderBy("this.sequencia");

			Collection<DynamicVO> origItemAcessoList = coreFacade.findByDynamicFinderAsVO(finder);
			for (DynamicVO itemAcessoVO : origItemAcessoList) {
				String sigla = itemAcessoVO.asString("sigla").trim();
				if (!bitsAcessoPorSigla.containsKey(sigla)) {
					bitsAcessoPorSigla.put(sigla, itemAcessoVO.asBigDecimal("sequencia"));
				}
			}
		}
		return bitsAcessoPorSigla;
	}

	/**
	 * Writes one domain as three consecutive bits from its start: +0 permission, +1 forward, +2
	 * group, each set or cleared to match dom. BigInteger is immutable, so every setBit or
	 * clearBit result is reassigned.
	 */
	private static BigInteger gerarNovoBitsAcesso(BigInteger bits, int indice, MGEAuthorizationManager.Dominio dom, boolean padrao) {
		int inicioDominio = padrao ? getInicioDominioPadrao(indice) : getInicioDominioNaoPadrao(indice);

		if (dom.permissao) {
			bits = bits.setBit(inicioDominio + 0);
		} else {
			bits = bits.clearBit(inicioDominio + 0);
		}
		if (dom.repassar) {
			bits = bits.setBit(inicioDominio + 1);
		} else {
			bits = bits.clearBit(inicioDominio + 1);
		}
		if (dom.grupo) {
			bits = bits.setBit(inicioDominio + 2);
		} else {
			bits = bits.clearBit(inicioDominio + 2);
		}

		return bits;
	}

	/**
	 * Standard domains: index 1 starts at bit 0, index 7 at bit 18, so they fill bits 0 to 20.
	 */
	private static int getInicioDominioPadrao(int indiceDominio) {
		return (indiceDominio - 1) * 3;
	}

	/**
	 * Non-standard domains start at bit 30: index 1 uses bits 30 to 32, index 3 uses 36 to 38,
	 * clear of the standard block.
	 */
	private static int getInicioDominioNaoPadrao(int indiceDominio) {
		int inicioDominiosNaoPadroes = 30;
		int inicioDominio = inicioDominiosNaoPadroes + (indiceDominio - 1) * 3;

		return inicioDominio;
	}

	/**
	 * Overwrites the destination's security-related Usuario fields with the origin's, including
	 * CONTACESSO, the letter string read by getTiposDeGerente and AcessosCadastroUsuario.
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

		// Writing through the entity handle persists all copied fields at once.
		usuDestEntity.setValueObject((EntityVO) usuDestVO);
	}

	/**
	 * Backs up only the destination's group-0 permission whose ID equals resourceID exactly; when
	 * no such row exists the FinderException is swallowed and nothing is backed up. Security
	 * fields are backed up when the tab is included.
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
		} catch (FinderException e) {
		}

		if ("S".equals(incluiAbaSeguranca)) {
			criarBackupConfigSeguranca(nunicoCopia, codUsuDestino);
		}
	}

	/**
	 * Copies the origin's ConfiguracaoRecurso rows for one resource to the destination. With
	 * manterConfig "N" the destination's matching rows are removed first through
	 * removeUserProfile. Each origin row is then looked up by key (CHAVE, TIPO, CODUSU): an
	 * existing row gets CONFIG overwritten even when manterConfig is "S", a missing one is
	 * created.
	 */
	private static void copiarPersonalizacoesTela(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID, String tipoCopia, String manterConfig) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		boolean filtros = false;
		boolean telas = false;
		// Same type-to-flag mapping as criarBackupPersonalizacoesTela, so the backup and the copy
		// cover the same rows.
		if ("T".equals(tipoCopia)) {
			telas = true;
		} else if ("F".equals(tipoCopia)) {
			filtros = true;
		} else {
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

				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));

				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException fex) {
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
	 * Whole-user copy of ConfiguracaoRecurso rows and of ConfiguracaoUsuario rows whose FORM
	 * starts with "jv:". With manterconfig "S" the destination keeps its own value for every key
	 * it already has and only gains missing keys; any other value makes origin values overwrite
	 * existing ones.
	 */
	private static void copiarPersonalizacoes(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterconfig) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Only ConfiguracaoRecurso rows are deleted in "N" mode; existing ConfiguracaoUsuario rows
		// are overwritten in place below.
		if (manterconfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			dwfFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { personalUsuOrigem.getProperty("CHAVE"), personalUsuOrigem.getProperty("TIPO"), codUsuDestino });

				if (!"S".equalsIgnoreCase(manterconfig)) {
					DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
					personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
					personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
				}
			} catch (FinderException fex) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
				personalUsuDestVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
				personalUsuDestVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));

				dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO) personalUsuDestVO);
			}

		}

		// ConfiguracaoUsuario is keyed by FORM and CODUSU; the same keep-or-overwrite rule applies
		// to CONF.
		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ",
				new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoUsuario",
						new Object[] { personalUsuOrigem.getProperty("FORM"), codUsuDestino });

				if (!"S".equalsIgnoreCase(manterconfig)) {
					DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
					personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));
					personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
				}
			} catch (FinderException fex) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario");
				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("FORM", personalUsuOrigem.getProperty("FORM"));
				personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));

				dwfFacade.createEntity("ConfiguracaoUsuario", (EntityVO) personalUsuDestVO);
			}
		}
	}

	/**
	 * Read-only view of a user's CONTACESSO letters and EXCLIBORC, built only through loadAcessos.
	 * The exibir and permitir methods treat a letter as an inhibition: present means denied. User
	 * 0, and an empty or null string, allow everything.
	 */
	public static class AcessosCadastroUsuario {
		public static final String SIGLA_CONTROLE_INIBE_RECEITAS = "R";
		public static final String SIGLA_CONTROLE_INIBE_DESPESAS = "D";
		public static final String SIGLA_CONTROLE_INIBE_VENDAS = "V";
		public static final String SIGLA_CONTROLE_INIBE_COMPRAS = "O";
		public static final String SIGLA_CONTROLE_INIBE_CLIENTE = "L";
		public static final String SIGLA_CONTROLE_INIBE_FORNECEDOR = "N";
		public static final String SIGLA_CONTROLE_ALTERA_NF_CONFIRMADA = "A";
		public static final String SIGLA_CONTROLE_INIBE_INUTILIZ_NOTAS = "C";
		private String acessos;
		private BigDecimal codUsu;
		private String excliborc;

		/**
		 * Private, so instances come from loadAcessos with values read from Usuario.
		 */
		private AcessosCadastroUsuario(String strAcessos, BigDecimal codUsu, String excliborc) {
			this.acessos = strAcessos;
			this.codUsu = codUsu;
			this.excliborc = excliborc;
		}

		/**
		 * Uses the facade the caller passes instead of the DWF facade used elsewhere in this
		 * class.
		 */
		public static AcessosCadastroUsuario loadAcessos(BigDecimal codUsu, EntityFacade entityFacade) throws Exception {
			DynamicVO usuarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
			AcessosCadastroUsuario instance = new AcessosCadastroUsuario(usuarioVO.asString("CONTACESSO"), codUsu, usuarioVO.asString("EXCLIBORC"));
			return instance;
		}

		public String getAcessos() {
			return this.acessos;
		}

		public String getExcliborc() {
			return this.excliborc;
		}

		private boolean isSup() {
			return this.codUsu.intValue() == 0;
		}

		/**
		 * Example: CONTACESSO "RV" hides receitas and blocks vendas, while despesas, clientes and
		 * compras stay allowed.
		 */
		public boolean exibirReceitas() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("R") < 0);
		}

		public boolean exibirDespesas() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("D") < 0);
		}

		public boolean exibirCliente() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("L") < 0);
		}

		public boolean exibirFornecedor() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("N") < 0);
		}

		public boolean permitirVendas() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("V") < 0);
		}

		public boolean permitirCompras() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("O") < 0);
		}

		public boolean permitirInutilizacaoNotas() {
			return (isSup()) || (StringUtils.getEmptyAsNull(this.acessos) == null) || (this.acessos.indexOf("C") < 0);
		}

		/**
		 * Unlike the exibir and permitir methods, a letter here grants access; with an empty
		 * string this overload returns true.
		 */
		public boolean permitirSigla(String sigla) {
			return permitirSigla(sigla, true);
		}

		/**
		 * Order of checks: user 0 first, then an empty string returns nullIsFalse as is, then a
		 * substring test, so a multi-letter sigla must appear contiguously.
		 */
		public boolean permitirSigla(String sigla, boolean nullIsFalse) {
			if (isSup()) return true;
			if (StringUtils.getEmptyAsNull(this.acessos) == null) return nullIsFalse;
			return this.acessos.indexOf(sigla) > -1;
		}

		/**
		 * Loads a fresh instance on each call, so repeated checks each read the database.
		 */
		public static boolean permitirSigla(String sigla, BigDecimal codUsu, EntityFacade entityFacade) throws Exception {
			AcessosCadastroUsuario instancia = loadAcessos(codUsu, entityFacade);
			return instancia.permitirSigla(sigla);
		}
	}

	/**
	 * 
	 * @param codUsuario
	 *            -CODUSU
	 * @param resourceId
	 *            -CHAVE
	 * @param telas
	 *            -Flag de Telas
	 * @param filtros
	 *            -Flag de Filtros
	 * @throws Exception
	 */
	public static void removeUserProfile(BigDecimal codUsuario, String resourceId, boolean telas, boolean filtros) throws Exception {
		// Deletes the rows UserProfile collects for this user and resource. Because workUnit
		// follows child keys of screen rows, children's configurations are deleted as well.
		UserProfile userProfile = new UserProfile();
		userProfile.telas = telas;
		userProfile.filtros = filtros;
		userProfile.codUsuOrigem = codUsuario;
		userProfile.workUnit(resourceId);
		for (PersistentLocalEntity personalUsuDestLE : userProfile.toCopy)
			personalUsuDestLE.remove();
	}

	/**
	 * Returns the (NUMOS, NUMITEM) pairs read by the SQL loaded from
	 * UsuarioUtil_queItensOSPendente.sql next to this class, for the given executant; the JDBC
	 * session is closed in finally.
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
			Collection<ItemOS> itensOS = new ArrayList();
			while (rs.next())
				itensOS.add(new ItemOS(rs.getBigDecimal("NUMOS"), rs.getBigDecimal("NUMITEM")));
			return itensOS;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Immutable pair of order-of-service number and item number returned by getItensOSPendentes.
	 */
	public static class ItemOS {
		BigDecimal numOS;
		BigDecimal numItem;

		public ItemOS(BigDecimal numOS, BigDecimal numItem) {
			this.numOS = numOS;
			this.numItem = numItem;
		}

		public BigDecimal getNumOS() {
			return this.numOS;
		}

		public BigDecimal getNumItem() {
			return this.numItem;
		}
	}

	/**
	 * Collects into toCopy the ConfiguracaoRecurso entities of codUsuOrigem for a resource,
	 * keeping screen rows (T) when telas is set and filter rows (F) when filtros is set.
	 * codUsuOrigem and both flags must be set before workUnit, and toCopy keeps growing across
	 * calls, so one instance serves one operation.
	 */
	private static class UserProfile {
		BigDecimal codUsuOrigem;
		Collection<PersistentLocalEntity> toCopy = new ArrayList<PersistentLocalEntity>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		/**
		 * Both finders are built without arguments and get them set right before each use.
		 */
		FinderWrapper finderResourceID = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ? AND this.CHAVE LIKE ?", (Object[]) null);
		FinderWrapper finderResourceIDPai = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ? AND this.CHAVEPAI = ?", (Object[]) null);
		boolean filtros;
		boolean telas;

		/**
		 * Chooses a finder: one from ResourceIDUtil when it recognizes the ID, otherwise CHAVE
		 * LIKE "%id%", which also matches keys merely containing the ID. Matching screen rows
		 * trigger a recursive walk over rows whose CHAVEPAI equals the ID; other types are
		 * ignored.
		 */
		private void workUnit(String resourceId) throws Exception {

			FinderWrapper finderWrapper = null;
			if (ResourceIDUtil.containsResourceId(resourceId)) {
				finderWrapper = ResourceIDUtil.getFinderWrapperWithResourceIDExtra(codUsuOrigem, resourceId);
			} else {
				finderResourceID.setFinderArguments(new Object[] { codUsuOrigem, "%" + resourceId + "%" });
				finderWrapper = finderResourceID;
			}

			// The results are fetched before the loop, so recursion resetting the shared finder
			// arguments does not disturb this iteration.
			Collection<PersistentLocalEntity> c = dwfFacade.findByDynamicFinder(finderWrapper);
			for (Iterator<PersistentLocalEntity> ite = c.iterator(); ite.hasNext();) {
				PersistentLocalEntity personalUsu = ite.next();
				DynamicVO vo = (DynamicVO) personalUsu.getValueObject();
				if (telas && "T".equals(vo.asString("TIPO"))) {
					toCopy.add(personalUsu);
					if (vo.asString("CHAVE").toUpperCase().startsWith("GRDCFG:")) {
						// Se for uma grid de configuração não deve pegar
						// registros com a propriedade CHAVEPAI preenchida.
						continue;
					}
					// Children are found by CHAVEPAI equal to the ID passed in, and each child's
					// CHAVE is walked in turn; recursion stops at keys with no children.
					finderResourceIDPai.setFinderArguments(new Object[] { codUsuOrigem, resourceId });
					Collection<DynamicVO> filhos = dwfFacade.findByDynamicFinderAsVO(finderResourceIDPai);
					for (Iterator<DynamicVO> ite2 = filhos.iterator(); ite2.hasNext();) {
						DynamicVO filhoVO = (DynamicVO) ite2.next();
						workUnit(filhoVO.asString("CHAVE"));
					}
				} else if (filtros && "F".equals(vo.asString("TIPO"))) {
					toCopy.add(personalUsu);
				}
			}
		}
	}

	/**
	 * Defaults: header alias followed by a dot, the vendor linked to the user, and "T" kept as no
	 * restriction.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias) throws Exception {
		return buildRegraNotasPedidos(codUsu, cabAlias, false, null, Boolean.valueOf(false));
	}

	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao) throws Exception {
		return buildRegraNotasPedidos(codUsu, cabAlias, hasLigacao, null, Boolean.valueOf(false));
	}

	/**
	 * Returns a parenthesized SQL condition on the header alias from the user's ACESSOVISUALCAB,
	 * or null when it is null, "T" or unknown. V filters by the user's vendor, or CODUSUINC when
	 * there is none; S by vendor plus subordinates; C by the vendor's default cost center. With
	 * hasLigacao the alias is joined directly. Example: alias "CAB", V, vendor 15 gives
	 * "(CAB.CODVEND = 15)".
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao, BigDecimal codVend, Boolean tratarAcessoTcomoS) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		String acessoVisualCAB = usuarioVO.asString("ACESSOVISUALCAB");
		// tratarAcessoTcomoS must be non-null; when true, "T" becomes "S", replacing no filter
		// with the subordinate filter.
		acessoVisualCAB = (tratarAcessoTcomoS.booleanValue()) && ("T".equals(acessoVisualCAB)) ? "S" : acessoVisualCAB;
		String filtroCab = null;

		if ((acessoVisualCAB != null) && (!"T".equals(acessoVisualCAB))) {
			// A vendor passed in overrides the lookup from the user.
			BigDecimal vendedor = codVend == null ? ComercialUtils.getVendedorUsuLogado(codUsu) : codVend;
			// Every mode except V needs a vendor; V falls back to the creating user.
			if ((vendedor == null) && (!"V".equals(acessoVisualCAB))) { throw SKError.registry(TSLevel.ERROR, "CORE_E02037", new Exception("N\u00e3o existe v\u00ednculo de vendedor com o usu\u00e1rio logado.")); }
			StringBuffer where = new StringBuffer();
			if ("V".equals(acessoVisualCAB)) {
				where.append(cabAlias);
				if (vendedor == null) {
					if (hasLigacao)
						where.append("CODUSUINC = " + codUsu);
					else
						where.append(".CODUSUINC = " + codUsu);
				} else if (hasLigacao)
					where.append("CODVEND = " + vendedor);
				else
					where.append(".CODVEND = " + vendedor);
			} else if ("S".equals(acessoVisualCAB)) {
				// The parameter selects whether subordinates come from the service-management
				// hierarchy of the user or from the vendor's own subordinates.
				boolean usarGerenciaServicos = ((Boolean) MGECoreParameter.getParameter("com.usar.gerenciaservico.filtro.pednota")).booleanValue();
				Collection<BigDecimal> vendedorESubordinados = null;

				if (usarGerenciaServicos)
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinadosGerenteServicos(codUsu);
				else
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinados(vendedor);
				// The user's vendor is added to the returned collection, which must accept
				// additions.
				vendedorESubordinados.add(vendedor);
				where.append(cabAlias);
				if (hasLigacao) {
					where.append("CODVEND IN (");
				} else {
					where.append(".CODVEND IN (");
				}
				where.append(buildJDBCParamListValues(vendedorESubordinados));
				where.append(")");
			} else if ("C".equals(acessoVisualCAB)) {
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] { vendedor });
				BigDecimal crVendedor = vendedorVO.asBigDecimal("CODCENCUSPAD");
				where.append(cabAlias);
				if (hasLigacao)
					where.append("CODCENCUS = " + crVendedor);
				else {
					where.append(".CODCENCUS = " + crVendedor);
				}
			}

			// An unrecognized code leaves the buffer empty, so the method returns null.
			if (where.length() > 0) filtroCab = "(" + where.toString() + ")";
		}
		return filtroCab;
	}

	/**
	 * Joins the values with ", " as literal text for an IN list. Example: [10, 20, 30] gives "10,
	 * 20, 30"; an empty collection gives an empty string.
	 */
	public static String buildJDBCParamListValues(Collection<BigDecimal> vendedorESubordinados) {
		StringBuffer buff = new StringBuffer();
		int count = 0;
		for (BigDecimal codVend : vendedorESubordinados) {
			buff.append(count > 0 ? ", " + codVend : codVend);
			count++;
		}
		return buff.toString();
	}

	/**
	 * Copies user-type (TIPREST 'U') TOP rows from origin to destination, limited to the kinds
	 * selected: RESTRICAO "N" when exceptions are copied, "S" when restrictions are. With
	 * manterConfig "N" the destination's rows of those kinds are deleted first.
	 */
	public static void copiarExcecaoRestricaoTOP(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig, String copiarExcecoesTop, String copiarRestricoesTop) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		List<String> restricoes = new ArrayList();
		if ("S".equals(copiarExcecoesTop)) {
			restricoes.add("N");
		}
		if ("S".equals(copiarRestricoesTop)) {
			restricoes.add("S");
		}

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
				// Keyed by CODTIPOPER, TIPREST, CODCOLREST and SERIE; an existing destination row
				// is left unchanged even when its RESTRICAO differs, and only missing rows are
				// created.
				dwfFacade.findEntityByPrimaryKey("RestricaoTop", new Object[] { restricoesUsuOrigem.getProperty("CODTIPOPER"), restricoesUsuOrigem.getProperty("TIPREST"), codUsuDestino, restricoesUsuOrigem.getProperty("SERIE") });
			} catch (FinderException fex) {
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
	 * Backs up all of the destination's user-type TOP rows under the copy's NUNICO, whichever
	 * kinds are about to be copied.
	 */
	public static void criarBackupExcecaoRestricaoTOP(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderWrapper = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ?", new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> restricoesUsuOrigemList = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

		if (!restricoesUsuOrigemList.isEmpty()) {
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

	/**
	 * Finds grid configuration keys of the origin user for gadgets on dashboards reached from the
	 * given resources. A TRDPCO resourceID property leads to a TRDEVE ONCLICK, the number after
	 * "nuDsb=" picks the dashboard, TSIDSG lists its gadgets, and TSICFG keys containing the built
	 * grid names are returned. Example: dashboard 12, gadget 3 searches "%GrdCfg:12_3_grd%" and
	 * "%GrdCfgHtml5:12_3_grd%".
	 */
	private static Collection<String> getResourceIdGadgets(Collection<String> resourceIDs, BigDecimal codUsuOrigem) throws MGEModelException {
		JdbcWrapper jdbc = null;

		Collection<String> rsIDsGadgets = new ArrayList();
		Pattern nuDsbRegex = Pattern.compile("nuDsb=([0-9]*)", 8);
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlDash = new NativeSql(jdbc);
			sqlDash.appendSql(" SELECT EVE.ONCLICK ");
			sqlDash.appendSql(" \tFROM TRDPCO PCO INNER JOIN TRDEVE EVE ON (PCO.NUCONTROLE = EVE.NUCONTROLE) ");
			sqlDash.appendSql(" \tWHERE PCO.VALOR = :RESOURCEID ");
			sqlDash.appendSql(" \tAND PCO.NOME = 'resourceID' ");

			for (String resourceID : resourceIDs) {
				sqlDash.setNamedParameter("RESOURCEID", resourceID);
				ResultSet rsDash = sqlDash.executeQuery();
				// Despite its name the variable holds the number taken after "nuDsb=".
				String gadgetId;
				if (rsDash.next()) {
					String onClick = rsDash.getString("ONCLICK");
					// A null ONCLICK skips the resource; only the first event row per resource is
					// read.
					if (onClick == null) {
						continue;
					}
					// Identificar o ID do dashboard.
					Matcher matcher = nuDsbRegex.matcher(onClick);
					gadgetId = "";
					// The digit group may match nothing, as in "nuDsb=" with no digits; the empty
					// result is skipped by the isNotEmpty check.
					if ((matcher.find()) && (matcher.groupCount() > 0)) {
						gadgetId = matcher.group(1);
					}

					// Se identificou o ID do dashboard
					if (StringUtils.isNotEmpty(gadgetId)) {
						// Recuperar os IDs dos gadgets
						// contidos no dashboard
						NativeSql sqlGadget = new NativeSql(jdbc);
						sqlGadget.appendSql(" SELECT * FROM TSIDSG WHERE NUDSB = :DASHID ");
						sqlGadget.setNamedParameter("DASHID", gadgetId);
						ResultSet rsGadget = sqlGadget.executeQuery();
						while (rsGadget.next()) {
							String nuGdg = rsGadget.getString("NUGDG");
							if (StringUtils.isEmpty(nuGdg)) {
								continue;
							}

							// Both the classic and the HTML5 grid key forms are searched, so
							// either kind of saved grid is copied.
							String partialResourceId = "GrdCfg:" + gadgetId + "_" + nuGdg + "_grd";
							String partialHTML5ResourceId = "GrdCfgHtml5:" + gadgetId + "_" + nuGdg + "_grd";

							NativeSql sqlGetResourId = new NativeSql(jdbc);
							// Positional parameters are bound in order: user, classic pattern,
							// HTML5 pattern.
							sqlGetResourId.appendSql("SELECT CHAVE FROM TSICFG WHERE codusu = ? and (chave LIKE ? or chave LIKE ?)");
							sqlGetResourId.addParameter(codUsuOrigem);
							sqlGetResourId.addParameter("%" + partialResourceId + "%");
							sqlGetResourId.addParameter("%" + partialHTML5ResourceId + "%");

							ResultSet rsResourceId = sqlGetResourId.executeQuery();

							while (rsResourceId.next()) {
								if (StringUtils.isNotEmpty(rsResourceId.getString("CHAVE"))) {
									rsIDsGadgets.add(rsResourceId.getString("CHAVE"));
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, is passed to MGEModelException.throwMe, and the
			// session is closed in finally.
			MGEModelException.throwMe(e);
			return rsIDsGadgets;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return rsIDsGadgets;
	}
}
