/*
 * Static helpers for the Usuario entity: changing a password, copying one user's permissions,
 * report access, security fields, screen and filter personalizations and TOP
 * exceptions/restrictions to other users, plus reads for manager letters, pending service-order
 * items and a seller-hierarchy SQL filter. The copy path starts in copiarConfiguracoes, which
 * opens a JAPE session, widens the resource ID list with component and gadget grid keys, then
 * calls copiarConfiguracao once per resource ID. For each destination, copiarConfiguracao writes
 * history rows and backs up the destination's current data under one NUNICO before any copy runs.
 * Most copy helpers share one pattern: with manterConfig "N" they delete destination rows first,
 * then look up each destination row by primary key, updating it when found and creating it on
 * FinderException. The private UserProfile class gathers a user's ConfiguracaoRecurso entities for
 * a resource ID and its child keys, and backup, copy and removal all reuse it.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

/**
 * <p>
 * Classe utilit&aacute;ria para realizar opera&ccedil;&otilde;es com a entidade <i>Usuario</i>.
 * </p>
 * <p>
 * Para o sucesso da execu&ccedil;&atilde;o da maioria dos m&eacute;todos, &eacute; necess&aacute;rio que esteja
 * estabelecida uma sess&atilde;o no JAPE.
 * </p>
 * 
 * @see JapeSession
 * @see SessionHandle 
 */
public class UsuarioUtil {

	/**
	 * Manager letters that getTiposDeGerente searches for inside the user's CONTACESSO text; the
	 * same field is copied whole between users when the security tab is included in a copy.
	 */
	public static final String GERENTE_FINANCEIRO = "F";
	public static final String GERENTE_CENTRAL_ATENDIMENTO = "E";
	public static final String GERENTE_ARMAZEM = "G";
	public static final String GERENTE_CAIXA = "Y";

	/**
	 * Checks senhaAtual against the stored INTERNO value, rejects a new password equal to the
	 * stored one, then stores the new value and stamps DTULTIMASENHA with the current time. The
	 * comparison form depends on the declared size of the INTERNO column and on the stored value's
	 * length. Each failure is registered through SKError under its own code and rethrown.
	 */
	public static void alterarSenhaUsuario(BigDecimal codUsu, String senhaAtual, String novaSenha) throws Exception {		

		SessionHandle hnd = null;
		try {
			// The primary-key lookup and the final setValueObject need an open JAPE session; the
			// handle is released in the finally block even when one of the SKError exceptions is
			// thrown.
			hnd = JapeSession.open();
			PersistentLocalEntity persistent = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario", new Object[]{codUsu});
			DynamicVO usuarioVO = (DynamicVO)persistent.getValueObject();
			
			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
			SQLProvider provider = entityDAO.getSQLProvider();
			
			// Column metadata for INTERNO comes from the entity's SQL provider; its declared size,
			// not the stored value, picks the comparison branch below.
			EntityPropertyDescriptor propertyDescriptor = (EntityPropertyDescriptor)provider.getPersistentFieldsByName().get("INTERNO"); 
			// Passing the stored value through getEmptyAsNull lets the null checks in the else
			// branch below cover an empty stored password as well as a missing one.
			String interno = StringUtils.getEmptyAsNull((String)usuarioVO.getProperty("INTERNO"));
						
			// Column size 30: both typed passwords go through PasswordFormat.format and the
			// formatted text is what gets stored. A wrong current password here is reported with
			// code CORE_E02034.
			if(propertyDescriptor.getColumnMetadata().getColumnSize() == 30){				
				if(!PasswordFormat.format(senhaAtual).equals(interno)){
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02034", new Exception("Senha atual incorreta!")));
				}
				if(PasswordFormat.format(novaSenha).equals(interno)){
					throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")));
				}
				usuarioVO.setProperty("INTERNO", PasswordFormat.format(novaSenha));
			} else {
				
				// Other column sizes: a stored value whose trimmed length is not 10 is compared
				// with an MD5 hex string built from NOMEUSU and the typed password; a stored value
				// of length 10, or none at all, falls to the PasswordFormat.format comparison in
				// the else branch.
				if (interno != null && interno.trim().length()!= 10) {				
					// Both hashes are built from the user's NOMEUSU, so the same password under
					// another user name yields a different string. A mismatch here is raised as
					// IllegalArgumentException with code CORE_E02032, not CORE_E02034.
					String senhaHex = PasswordFormat.getSenhaHexMD5(((String)usuarioVO.getProperty("NOMEUSU")), senhaAtual);
					String novaSenhaHex = PasswordFormat.getSenhaHexMD5((String)usuarioVO.getProperty("NOMEUSU"), novaSenha);
					if (!senhaHex.equals(interno)){
						throw (IllegalArgumentException) (SKError.registry(TSLevel.ERROR, "CORE_E02032", new IllegalArgumentException("Senha atual incorreta!")));
					}
					if (novaSenhaHex.equals(interno)) {
						throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")));
					}
				} else {
					if(interno != null && !PasswordFormat.format(senhaAtual).equals(interno)){
						throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02034", new Exception("Senha atual incorreta!")));
					}					
					if(PasswordFormat.format(novaSenha).equals(interno)){
						throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02033", new Exception("Nova senha deve ser diferente da antiga!")));
					}
				}
				// In this branch the new password is stored as typed, whichever of the two
				// comparisons ran above.
				usuarioVO.setProperty("INTERNO", novaSenha);
			}

			// Set after the branch, so every successful path records when the password last
			// changed.
			usuarioVO.setProperty("DTULTIMASENHA", new Timestamp(System.currentTimeMillis()));
			// Writing the value object back to the entity found at the start is what persists
			// INTERNO and DTULTIMASENHA.
			persistent.setValueObject((EntityVO)usuarioVO);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * <p>
	 * M&eacute;todo utilizado para copiar as configura&ccedil;&otilde;es do usu&aacute;rio para os demais.
	 * </p>
	 * 
	 * @param codUsuOrigem C&oacute;digo do usu&aacute;rio origem.
	 * @param usuariosDestino Collection com os c&oacute;digos dos usu&aacute;rios destinos.
	 * @param tipoCopia Tipo de c&oacute;pia feita a partir do usu&aacute;rio origem. (<b>X</b> ou <b>TODAS</b>) Todas, (<b>A</b>) Acessos, (<b>P</b>) Personaliza&ccedil;&otilde;es, (<b>T</b>) Telas, (<b>F</b>) Filtros, (<b>C</b>) Telas e Filtros.
	 * @param resourceIDs C&oacute;digos identificadores das telas ou filtros.
	 * @param manterConfig Indica se a c&oacute;pia ser&aacute; elaborada mantendo as configura&ccedil;&otilde;es ja existentes nos formul&aacute;rios destinos.
	 * @param incluiAbaSeguranca Indica se a aba "Seguran&ccedil;a" ser&aacute; ou n&atilde;o copiada.
	 * @throws Exception
	 */
	public static void copiarConfiguracoes(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia, Collection<String> resourceIDs, String manterConfig, String incluiAbaSeguranca,
			String selecaoTelasIndividuais, String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {
		
		SessionHandle hnd = null;
		// Checked before any session opens: user code 0 cannot be the origin when access is part
		// of the copy (A, X or TODAS), while personalization-only types such as P, T, F and C may
		// still copy from it.
		if(BigDecimal.ZERO.equals(codUsuOrigem) && Arrays.asList("A", "X", "TODAS").contains(tipoCopia)){
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02035", new Exception("N\u00e3o \u00e9 poss\u00edvel copiar acessos do usu\u00e1rio SUP.")));
		}
		try {
			hnd = JapeSession.open();
			
			// Component IDs tied to the chosen screens are appended to the caller's own
			// resourceIDs collection, so the loop below copies them too and the caller sees the
			// enlarged collection afterwards.
			Collection<String> rsIDsComponent = getResourceIdComponente(resourceIDs);
			if(rsIDsComponent.size() > 0)
				resourceIDs.addAll(rsIDsComponent);
			
			// Runs after the component IDs were appended, so dashboards reached from those
			// components are searched for gadget grid keys as well.
			Collection<String> rsIDsGadgets = getResourceIdGadgets(resourceIDs);
			if(rsIDsGadgets.size() > 0)
				resourceIDs.addAll(rsIDsGadgets);
			
			// The logged-in user is read from the session context and recorded as CODUSU on each
			// copy history header.
			BigDecimal codUsuarioLogado = (BigDecimal)JapeSessionContext.getProperty("usuario_logado");
			
			// Unset options get defaults: keep existing destination data, leave out the security
			// tab, copy whole profiles rather than selected screens, and leave out TOP settings.
			// copiarExcecaoTop and copiarRestricaoTop get no default and are only ever compared
			// with "S".
			if (manterConfig == null)
				manterConfig = "S";
			
			if (incluiAbaSeguranca == null)
				incluiAbaSeguranca = "N";
			
			if (selecaoTelasIndividuais == null)
				selecaoTelasIndividuais = "N";
			
			if (incluiConfiguracoesTop == null)
				incluiConfiguracoesTop = "N";
			
			// A null list runs one pass with an empty resource ID; otherwise each resource ID,
			// including the appended ones, gets its own history header and its own pass over all
			// destinations.
			if (resourceIDs== null) {
				copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, "", incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);			
			} else {
				for (String resourceID : resourceIDs) {				
					copiarConfiguracao(codUsuOrigem, usuariosDestino, tipoCopia, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, codUsuarioLogado, resourceID, incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
				}
			}		
		} finally {
			JapeSession.close(hnd);
		}
	}
		

	/**
	 * Copies WMS permitted units (TGWUXU) and permitted tasks (TGWUSU) from one user to each
	 * destination through the caller's JdbcWrapper, without opening or closing its session. With
	 * substituirPermissoes the destination's rows in each selected table are deleted first; the
	 * inserts add only origin rows the destination lacks. Example: origin units {UN, CX},
	 * destination {CX}, no replacement: only UN is inserted.
	 */
	public static void copiarConfiguracoesWms(JdbcWrapper jdbc, BigDecimal codUsuSelecionado, Collection<BigDecimal> usuariosDestino, boolean substituirPermissoes, 
			boolean unidadesPermitidas, boolean tarefasPermitidas) throws Exception {
		
		// User code 0 cannot be the origin of a WMS copy, whatever the flags.
		if(BigDecimal.ZERO.equals(codUsuSelecionado)){
			throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E05730", new Exception("N\u00e3o \u00e9 poss\u00edvel copiar acessos do usu\u00e1rio SUP.")));
		}
		NativeSql delUnidadesPermitidas = null;
		NativeSql insUnidadePermitida = null;
		
		NativeSql deltarefasPermitidas = null;
		NativeSql instarefasPermitidas = null;
		try {
			
			delUnidadesPermitidas = new NativeSql(jdbc);
			// Each statement is built once and marked reusable because it runs again for every
			// destination with only its named parameters changed.
			delUnidadesPermitidas.setReuseStatements(true);
			delUnidadesPermitidas.appendSql(" DELETE TGWUXU WHERE CODUSU = :CODUSU");
			
			insUnidadePermitida = new NativeSql(jdbc);
			insUnidadePermitida.setReuseStatements(true);
			// INSERT ... SELECT writes the origin's CODVOL rows under the destination code; the
			// NOT EXISTS guard skips units the destination already has, so repeating the copy adds
			// no duplicates.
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
			// Same shape as the unit insert, over CODTAREFA in TGWUSU.
			instarefasPermitidas.appendSql(" INSERT INTO TGWUSU (CODUSU, CODTAREFA)  ");
			instarefasPermitidas.appendSql(" SELECT :CODUSUDESTINO AS CODUSU, CODTAREFA FROM TGWUSU USU WHERE CODUSU = :CODUSUORIGEM  ");
			instarefasPermitidas.appendSql(" AND NOT EXISTS ( ");
			instarefasPermitidas.appendSql(" \t\t\t\tSELECT 1 FROM TGWUSU USU2 ");
			instarefasPermitidas.appendSql(" \t\t\t\tWHERE USU2.CODUSU = :CODUSUDESTINO ");
			instarefasPermitidas.appendSql(" \t\t\t\tAND USU2.CODTAREFA = USU.CODTAREFA ) ");
			
			// Per destination, units are handled before tasks, and within each the delete runs
			// before the insert so the insert's NOT EXISTS sees the cleared rows and copies the
			// full origin set.
			for (BigDecimal codUsuDestino : usuariosDestino) {
				if(unidadesPermitidas) {
					
					if(substituirPermissoes) {
						delUnidadesPermitidas.setNamedParameter("CODUSU", codUsuDestino);
						delUnidadesPermitidas.executeUpdate();
					}
					insUnidadePermitida.setNamedParameter("CODUSUDESTINO", codUsuDestino);
					insUnidadePermitida.setNamedParameter("CODUSUORIGEM", codUsuSelecionado);
					insUnidadePermitida.executeUpdate();
				} 
					
				if(tarefasPermitidas) {
					
					if(substituirPermissoes) {
						deltarefasPermitidas.setNamedParameter("CODUSU", codUsuDestino);
						deltarefasPermitidas.executeUpdate();
					}
					instarefasPermitidas.setNamedParameter("CODUSUDESTINO", codUsuDestino);
					instarefasPermitidas.setNamedParameter("CODUSUORIGEM", codUsuSelecionado);
					instarefasPermitidas.executeUpdate();	
				}
				
			}
				
		} finally {
			// All four statements are released in finally, including when an update fails part-way
			// through the destinations.
			NativeSql.releaseResources(insUnidadePermitida);
			NativeSql.releaseResources(delUnidadesPermitidas);
			NativeSql.releaseResources(deltarefasPermitidas);
			NativeSql.releaseResources(instarefasPermitidas);
		}
	}
	
	/**
	 * For each resource ID, finds the TRDPCO control whose VALOR equals it, reads the property
	 * named resourceIDComponent of the same control, and returns that property's comma-separated
	 * values as separate IDs. Only the first matching row per ID is read. Any failure is rethrown
	 * through MGEModelException.throwMe, and the JDBC session opened here is closed in finally.
	 */
	private static Collection<String> getResourceIdComponente(Collection<String> resourceIDs) throws MGEModelException {
		
		JdbcWrapper jdbc = null;
		Collection<String> rsIDsComponent = new ArrayList<>();
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = new NativeSql(jdbc);
			// Self-join on NUCONTROLE: PCO locates the control by its value, PCO2 reads a
			// different property of that same control.
			sql.appendSql(" SELECT PCO2.* "); 
			sql.appendSql(" \tFROM TRDPCO PCO INNER JOIN TRDPCO PCO2 ON(PCO2.NUCONTROLE = PCO.NUCONTROLE ) ");
			sql.appendSql(" \tWHERE PCO.VALOR = :RESOURCEID ");
			sql.appendSql(" \tAND PCO2.NOME = 'resourceIDComponent' ");
			
			for(String resourceID : resourceIDs) {
				sql.setNamedParameter("RESOURCEID", resourceID);
				ResultSet rs = sql.executeQuery();
				
				if(rs.next()){
					// Split on commas with no trimming: VALOR "a,b" gives "a" and "b", while "a,
					// b" gives "a" and " b" with its leading space.
					String[] rsIDCompArr =  rs.getString("VALOR").split("[,]");
					
					for(String id : rsIDCompArr) {
						rsIDsComponent.add(id);
					}
					
				}
						
			}
		} catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return rsIDsComponent;
	} 	

	/**
	 * Runs one copy for one resource ID across all destinations. tipoCopia is first normalized:
	 * null with either TOP flag "S" becomes "O", which matches none of the branches below, so only
	 * the TOP step runs; "TODAS" becomes "X"; other values pass unchanged. Per destination a
	 * history row is written, then for each selected area a backup of the destination's current
	 * rows under the header's NUNICO, then the copy.
	 */
	private static void copiarConfiguracao(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia,
			String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, BigDecimal codUsuarioLogado,
			String resourceID, String incluiConfiguracoesTop, String copiarExcecaoTop, String copiarRestricaoTop) throws Exception {

		// Criando histórico de cópia
		String tipoCopiaNew = null;
		
		// acertar tipo copia e deixar compativel os if
		if(tipoCopia == null && ("S".equalsIgnoreCase(copiarRestricaoTop) || "S".equalsIgnoreCase(copiarExcecaoTop)))
			tipoCopiaNew = "O";
		else
			tipoCopiaNew = tipoCopia.equals("TODAS") ? "X" : tipoCopia;
		
		// The header's generated NUNICO ties together every per-user history row and backup
		// written below, so all data saved by one copy shares one key.
		DynamicVO historicoCopiaConfiguracao = criarHistoricoCopiaConfiguracao(codUsuarioLogado, resourceID, tipoCopiaNew,
				manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, incluiConfiguracoesTop);
		BigDecimal numeroUnicoCopia = historicoCopiaConfiguracao.asBigDecimal("NUNICO");

		for (BigDecimal codUsuDestino : usuariosDestino) {

			// The per-user history row is written before this destination's backup and copy.
			criarHistoricoCopiaConfiguracaoUsu(numeroUnicoCopia, codUsuDestino);
			// P copies personalizations only: per screen through UserProfile when
			// selecaoTelasIndividuais is "S", otherwise the destination's whole
			// ConfiguracaoRecurso set and its jv: form configurations.
			if ("P".equals(tipoCopiaNew)) {
				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
					// Copiando personalizações
					copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
				} else {
					criarBackupPersonalizacoes(numeroUnicoCopia, codUsuDestino);
					copiarPersonalizacoes(codUsuOrigem, codUsuDestino, manterConfig);
				}
			} else if ("T-F-C".indexOf(tipoCopiaNew) > -1) {
				criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
				// Copiando personalizações
				copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
			} else if ("A".equals(tipoCopiaNew )) {
				// A copies access only; each backup call precedes its copy call so the backup
				// holds the destination's state before it is overwritten.
				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupAcessosTela(numeroUnicoCopia, codUsuDestino, resourceID, incluiAbaSeguranca);

					// Copiando acessos
					copiarAcessosTela(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					copiarAcessos(codUsuOrigem, codUsuDestino, manterConfig, incluiAbaSeguranca);
				}
			} else if ("X".equals(tipoCopiaNew)) {
				// X is access plus personalizations: per screen, access is backed up and copied
				// before personalizations; for whole profiles both backups are taken before either
				// copy runs.
				if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
					criarBackupAcessosTela(numeroUnicoCopia, codUsuDestino, resourceID, incluiAbaSeguranca);

					// Copiando acessos
					copiarAcessosTela(codUsuOrigem, codUsuDestino, resourceID, manterConfig, incluiAbaSeguranca);

					criarBackupPersonalizacoesTela(numeroUnicoCopia, codUsuDestino, resourceID, tipoCopiaNew);
					// Copiando personalizações
					copiarPersonalizacoesTela(codUsuOrigem, codUsuDestino, resourceID, tipoCopiaNew, manterConfig);
				} else {
					criarBackupAcessos(numeroUnicoCopia, codUsuDestino, incluiAbaSeguranca);
					criarBackupPersonalizacoes(numeroUnicoCopia, codUsuDestino);

					copiarAcessos(codUsuOrigem, codUsuDestino, manterConfig, incluiAbaSeguranca);
					copiarPersonalizacoes(codUsuOrigem, codUsuDestino, manterConfig);
				}
			}
			
			// TOP exceptions and restrictions are handled after the type-specific work and for any
			// tipoCopia, whenever either flag is "S".
			if ("S".equalsIgnoreCase(copiarRestricaoTop) || "S".equalsIgnoreCase(copiarExcecaoTop)) {
				criarBackupExcecaoRestricaoTOP(numeroUnicoCopia, codUsuDestino);
				copiarExcecaoRestricaoTOP(codUsuOrigem, codUsuDestino, manterConfig, copiarExcecaoTop, copiarRestricaoTop);
			}

		}
	}
	
	/**
	 * Creates the HistoricoCopiaConfiguracao header from a default value object and returns the
	 * stored value object, from which the caller reads the generated NUNICO.
	 */
	private static DynamicVO criarHistoricoCopiaConfiguracao(BigDecimal codUsuLogado, String resourceID, String tipoCopia,
			String manterConfig, String incluiAbaSeguranca, String selecaoTelasIndividuais, String incluiConfiguracoesTop) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("HistoricoCopiaConfiguracao");
		historicoCopiaConfiguracaoVO.setProperty("CODUSU", codUsuLogado);
		historicoCopiaConfiguracaoVO.setProperty("TIPO", tipoCopia);
		historicoCopiaConfiguracaoVO.setProperty("ABASEG", incluiAbaSeguranca);
		// Stored as the inverse of manterConfig: "S" records REMOVEANT "N"; any other value, "N"
		// included, records "S".
		historicoCopiaConfiguracaoVO.setProperty("REMOVEANT", manterConfig.equals("S") ? "N" : "S");
		historicoCopiaConfiguracaoVO.setProperty("CHAVE", resourceID);
		historicoCopiaConfiguracaoVO.setProperty("SELECAOTELAS", selecaoTelasIndividuais);
		historicoCopiaConfiguracaoVO.setProperty("CONFTOP", incluiConfiguracoesTop);

		// The value object of the created entity is returned rather than the one built here, so
		// fields filled on creation such as NUNICO are present.
		return (DynamicVO) dwfEntityFacade
				.createEntity("HistoricoCopiaConfiguracao", (EntityVO) historicoCopiaConfiguracaoVO).getValueObject();
	}
	
	/**
	 * One HistoricoCopiaConfiguracaoUsu row per destination, linked to the header by NUNICO.
	 */
	private static void criarHistoricoCopiaConfiguracaoUsu(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO historicoCopiaConfiguracaoUsuVO = (DynamicVO) dwfEntityFacade
				.getDefaultValueObjectInstance("HistoricoCopiaConfiguracaoUsu");
		historicoCopiaConfiguracaoUsuVO.setProperty("NUNICO", nunicoCopia);
		historicoCopiaConfiguracaoUsuVO.setProperty("CODUSU", codUsuDestino);
		dwfEntityFacade.createEntity("HistoricoCopiaConfiguracaoUsu", (EntityVO) historicoCopiaConfiguracaoUsuVO);
	}
	
	/**
	 * Backs up all of the destination's ConfiguracaoRecurso rows and its ConfiguracaoUsuario rows
	 * whose FORM starts with jv: into the matching BK entities under nunicoCopia. The filters are
	 * the same ones copiarPersonalizacoes reads and writes, so the backup covers every row that
	 * copy may delete or overwrite.
	 */
	private static void criarBackupPersonalizacoes(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?",
				new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoRecursoBK");
			confUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			confUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			confUsuDestBKVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
			confUsuDestBKVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
			confUsuDestBKVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
			confUsuDestBKVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
			dwfEntityFacade.createEntity("ConfiguracaoRecursoBK", (EntityVO) confUsuDestBKVO);
		}

		// Second pass, same BK pattern for form configurations; LIKE 'jv:%' limits it to forms
		// whose key starts with jv:.
		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ",
				new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		personalsUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoUsuarioBK");
			confUsuDestBKVO.setProperty("NUNICO", nunicoCopia);
			confUsuDestBKVO.setProperty("CODUSU", codUsuDestino);
			confUsuDestBKVO.setProperty("FORM", personalUsuOrigem.getProperty("FORM"));
			confUsuDestBKVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));
			dwfEntityFacade.createEntity("ConfiguracaoUsuarioBK", (EntityVO) confUsuDestBKVO);
		}
	}
	
	/**
	 * Backs up the destination's own screen and/or filter entries for one resource ID, selected by
	 * UserProfile the same way copiarPersonalizacoesTela selects the origin's entries and
	 * removeUserProfile selects the destination's, so the backup covers the keys that copy may
	 * change.
	 */
	private static void criarBackupPersonalizacoesTela(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String resourceID,
			String tipoCopia) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		UserProfile personalsUsuOrigem = new UserProfile();
		// Same type mapping as copiarPersonalizacoesTela: T screens, F filters, any other value
		// (C, X) both.
		if ("T".equals(tipoCopia)) {
			personalsUsuOrigem.telas = true;
		} else if ("F".equals(tipoCopia)) {
			personalsUsuOrigem.filtros = true;
		} else {
			personalsUsuOrigem.telas = true;
			personalsUsuOrigem.filtros = true;
		}

		// UserProfile searches whichever user is placed in codUsuOrigem; here that is the
		// destination, whose current entries are being saved.
		personalsUsuOrigem.codUsuOrigem = codUsuDestino;
		personalsUsuOrigem.workUnit(resourceID);

		for (PersistentLocalEntity personalUsuOrigemLE : personalsUsuOrigem.toCopy) {
			DynamicVO personalUsuOrigem = (DynamicVO) personalUsuOrigemLE.getValueObject();
			DynamicVO confUsuDestBKVO = (DynamicVO) dwfEntityFacade
					.getDefaultValueObjectInstance("ConfiguracaoRecursoBK");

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
	 * Backs up the destination's group-0 dd.Permissao rows, its security-tab fields when
	 * requested, and its report access rows into the BK entities under nunicoCopia.
	 */
	private static void criarBackupAcessos(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String incluiAbaSeguranca)
			throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only the user's own rows (codGrupo 0) are backed up, the same group copiarAcessos writes
		// to.
		FinderWrapper finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0",
				new Object[] { codUsuDestino });
		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);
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

		// Security fields are backed up only when incluiAbaSeguranca is "S", the same condition
		// under which copiarAcessos overwrites them.
		if ("S".equals(incluiAbaSeguranca)) {
			criarBackupConfigSeguranca(nunicoCopia, codUsuDestino);
		}

		FinderWrapper finderWrapperRel = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?",
				new Object[] { codUsuDestino });
		finderWrapperRel.setMaxResults(-1);
		Collection<DynamicVO> acessosRelUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapperRel);

		for (DynamicVO acessoRelUsuOrigemVO : acessosRelUsuOrigem) {
			try {
				// Existence check on the report: a CODREL with no FormatadorRelatorio throws
				// FinderException and that access row is left out of the backup, just as
				// copiarAcessos leaves such reports out of the copy.
				dwfEntityFacade.findEntityByPrimaryKey("FormatadorRelatorio",
						new Object[] { acessoRelUsuOrigemVO.getProperty("CODREL") });

				DynamicVO acessoRelUsuDestBKVO = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("ControleAcessoRelatorioBK");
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
			} catch (FinderException ex) {

			}
		}
	}

	/**
	 * Saves the destination's security-tab fields into UsuarioBK under nunicoCopia; the field list
	 * matches the one incluirConfigSeguranca overwrites, so each field it changes has a saved
	 * value.
	 */
	private static void criarBackupConfigSeguranca(BigDecimal nunicoCopia, BigDecimal codUsuDestino) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuOrigVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
				new Object[] { codUsuDestino });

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
	 * Returns the manager letters the user holds, each followed by "-", in the fixed order E, F,
	 * Y, G. Example: CONTACESSO "GF" gives "F-G-"; user code 0 gets "E-F-Y-G-" whatever its
	 * CONTACESSO; a user with none of the letters gets an empty string.
	 */
	public static String getTiposDeGerente(BigDecimal codUsu) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Checked before the entity lookup, so a null code fails with CORE_E02036 instead of
		// inside the finder.
		if (codUsu == null){
			throw (IllegalArgumentException) (SKError.registry(TSLevel.ERROR, "CORE_E02036", new IllegalArgumentException("C\u00f3digo do usu\u00e1rio deve ser informado!")));
		}
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		// A null CONTACESSO becomes empty text, so the indexOf tests below simply find nothing.
		String contaAcesso = StringUtils.getNullAsEmpty(usuarioVO
				.asString("CONTACESSO"));
		StringBuffer result = new StringBuffer();
		String separador = "-";
		boolean isSup = codUsu.intValue() == 0;
		// Letters are searched anywhere in CONTACESSO, so their order and any other letters in the
		// field do not affect the result.
		if (isSup || contaAcesso.indexOf(GERENTE_CENTRAL_ATENDIMENTO) > -1) {
			result.append(GERENTE_CENTRAL_ATENDIMENTO)
					.append(separador);
		}
		if (isSup || contaAcesso.indexOf(GERENTE_FINANCEIRO) > -1) {
			result.append(GERENTE_FINANCEIRO)
					.append(separador);
		}
		if (isSup || contaAcesso.indexOf(GERENTE_CAIXA) > -1) {
			result.append(GERENTE_CAIXA)
					.append(separador);
		}
		if (isSup || contaAcesso.indexOf(GERENTE_ARMAZEM) > -1) {
			result.append(GERENTE_ARMAZEM)
					.append(separador);
		}
		// The trailing separator is kept; callers receive, for example, "F-" for a financial
		// manager only.
		return result.toString();
	}

	/**
	 * Copies the origin's group-0 dd.Permissao entries and its report access rows onto the
	 * destination, plus the security-tab fields when incluiAbaSeguranca is "S". With manterConfig
	 * "N" the destination's permissions and report access are deleted first, so the result mirrors
	 * the origin; otherwise destination entries the origin lacks are kept and matching ones are
	 * overwritten.
	 */
	private static void copiarAcessos(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig,
			String incluiAbaSeguranca) throws Exception {
		EntityFacade dwfEntityFacade;
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		// Compared ignoring case, so "n" also clears; copiarConfiguracoes replaces a null
		// manterConfig with "S" before calling here.
		if (manterConfig.equalsIgnoreCase("N")) {
			/*
			 * No caso de não manter configuração, devem ser apagados, primeiro, todos o acessos
			 * existentes, para depois serem inseridos os novos acessos.
			 */
			FinderWrapper finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ?",
					new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			coreFacade.removeByCriteria(finderForRemove);
		}

		// Origin rows are read only for codGrupo 0, so permissions the origin holds through a
		// group are not copied.
		FinderWrapper finderWrapper = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0",
				new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		Collection<PermissaoVO> acessosUsuOrigem = coreFacade.findByDynamicFinderAsVO(finderWrapper);

		for (PermissaoVO acessoUsuOrigemVO : acessosUsuOrigem) {
			try {
				// Key order is (idAcesso, codUsu, codGrupo). A found row has only ACESSO replaced;
				// a FinderException means the destination lacks that permission and the catch
				// below creates it.
				PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao",
						new Object[] { acessoUsuOrigemVO.getIdAcesso(), codUsuDestino, BigDecimal.ZERO });
				PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();
				acessoUsuDestVO.setAcesso(acessoUsuOrigemVO.getAcesso());
				acessoUsuDestEntity.setValueObject(acessoUsuDestVO);
			} catch (FinderException e) {
				// New row: same access id and value under the destination code and group 0.
				PermissaoVO acessoUsuDestVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				acessoUsuDestVO.setCodUsu(codUsuDestino);
				acessoUsuDestVO.setCodGrupo(BigDecimal.ZERO);
				acessoUsuDestVO.setIdAcesso(acessoUsuOrigemVO.getIdAcesso());
				acessoUsuDestVO.setAcesso(acessoUsuOrigemVO.getAcesso());
				coreFacade.createEntity("dd.Permissao", (EntityVO) acessoUsuDestVO);
			}
		}

		// Security fields are copied after the permissions and before the report access.
		if ("S".equals(incluiAbaSeguranca)) {
			incluirConfigSeguranca(codUsuOrigem, codUsuDestino);
		}

		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Report access is a separate entity on the DWF facade, so it is cleared by its own
		// removal rather than by the dd.Permissao one above.
		if (manterConfig.equalsIgnoreCase("N")) {
			FinderWrapper finderForRemove = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?",
					new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			dwfEntityFacade.removeByCriteria(finderForRemove);
		}

		FinderWrapper finderWrapperRel = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?",
				new Object[] { codUsuOrigem });
		finderWrapperRel.setMaxResults(-1);
		Collection<DynamicVO> acessosRelUsuOrigem = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapperRel);

		for (DynamicVO acessoRelUsuOrigemVO : acessosRelUsuOrigem) {
			try {
				// Reports with no FormatadorRelatorio throw FinderException and are skipped by the
				// outer catch, so the origin's access rows for them are not carried over.
				dwfEntityFacade.findEntityByPrimaryKey("FormatadorRelatorio",
						new Object[] { acessoRelUsuOrigemVO.getProperty("CODREL") });
				try {
					// Key order (CODUSU, CODGRUPO, CODREL); a found row has its five flags
					// overwritten and keeps its key.
					PersistentLocalEntity acessoRelUsuDestEntity = dwfEntityFacade.findEntityByPrimaryKey(
							"ControleAcessoRelatorio",
							new Object[] { codUsuDestino, BigDecimal.ZERO, acessoRelUsuOrigemVO.getProperty("CODREL") });
					DynamicVO acessoRelUsuDestVO = (DynamicVO) acessoRelUsuDestEntity.getValueObject();
					acessoRelUsuDestVO.setProperty("CONS", acessoRelUsuOrigemVO.getProperty("CONS"));
					acessoRelUsuDestVO.setProperty("ALTERA", acessoRelUsuOrigemVO.getProperty("ALTERA"));
					acessoRelUsuDestVO.setProperty("FILTRO", acessoRelUsuOrigemVO.getProperty("FILTRO"));
					acessoRelUsuDestVO.setProperty("RESUMO", acessoRelUsuOrigemVO.getProperty("RESUMO"));
					acessoRelUsuDestVO.setProperty("SEGURANCA", acessoRelUsuOrigemVO.getProperty("SEGURANCA"));
					acessoRelUsuDestEntity.setValueObject((EntityVO) acessoRelUsuDestVO);
				} catch (FinderException e) {
					// Missing row: created with the destination code, group 0, the origin's CODREL
					// and the same five flags.
					DynamicVO acessoRelUsuDestVO = (DynamicVO) dwfEntityFacade
							.getDefaultValueObjectInstance("ControleAcessoRelatorio");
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
			} catch (FinderException ex) {

			}
		}
	}
	
	/**
	 * Overwrites the destination's security-tab fields, CONTACESSO among them, with the origin's
	 * values; both users are fetched by primary key, the origin as a value object and the
	 * destination as an entity so it can be written back.
	 */
	private static void incluirConfigSeguranca(BigDecimal codUsuOrigem, BigDecimal codUsuDestino) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO usuOrigVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuOrigem });

		PersistentLocalEntity usuDestEntity = dwfFacade.findEntityByPrimaryKey("Usuario",
				new Object[] { codUsuDestino });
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
	 * Per-screen access backup: saves the destination's group-0 permission for this resource ID,
	 * when it exists, and then the security fields when requested.
	 */
	private static void criarBackupAcessosTela(BigDecimal nunicoCopia, BigDecimal codUsuDestino, String resourceID,
			String incluiAbaSeguranca) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// A FinderException means the destination has no permission for this screen, so
			// nothing is saved and the method carries on to the security step.
			PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao",
					new Object[] { resourceID, codUsuDestino, BigDecimal.ZERO });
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
	 * Per-screen access copy: with manterConfig "N" the destination's permission rows for this
	 * resource ID are deleted in any group, then the origin's group-0 row for the screen is copied
	 * as an update or insert. If the origin has no such row the outer catch skips the copy, so
	 * after a deletion the destination ends up without that permission.
	 */
	private static void copiarAcessosTela(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID,
			String manterConfig, String incluiAbaSeguranca) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		if (manterConfig.equalsIgnoreCase("N")) {
			/*
			 * No caso de não manter configuração, devem ser apagados, primeiro, todos o acessos
			 * existentes, para depois serem inseridos os novos acessos.
			 */
			FinderWrapper finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.idAcesso = ?",
					new Object[] { codUsuDestino, resourceID });
			finderForRemove.setMaxResults(-1);
			coreFacade.removeByCriteria(finderForRemove);
		}

		try {
			// The origin's row is looked up with the resource ID as access id, its own code and
			// group 0.
			PersistentLocalEntity acessoUsuOrigEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao",
					new Object[] { resourceID, codUsuOrigem, BigDecimal.ZERO });
			PermissaoVO acessoUsuOrigVO = (PermissaoVO) acessoUsuOrigEntity.getValueObject();

			try {
				// Same key with the destination code: a found row has only ACESSO replaced,
				// otherwise the catch creates a group-0 row.
				PersistentLocalEntity acessoUsuDestEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao",
						new Object[] { resourceID, codUsuDestino, BigDecimal.ZERO });
				PermissaoVO acessoUsuDestVO = (PermissaoVO) acessoUsuDestEntity.getValueObject();
				acessoUsuDestVO.setAcesso(acessoUsuOrigVO.getAcesso());
				acessoUsuDestEntity.setValueObject(acessoUsuDestVO);
			} catch (FinderException e) {
				PermissaoVO acessoUsuDestVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				acessoUsuDestVO.setCodUsu(codUsuDestino);
				acessoUsuDestVO.setCodGrupo(BigDecimal.ZERO);
				acessoUsuDestVO.setIdAcesso(acessoUsuOrigVO.getIdAcesso());
				acessoUsuDestVO.setAcesso(acessoUsuOrigVO.getAcesso());
				coreFacade.createEntity("dd.Permissao", (EntityVO) acessoUsuDestVO);
			}

		} catch (FinderException e) {

		}

		// Security fields are copied even when the origin had no permission for this screen.
		if ("S".equals(incluiAbaSeguranca)) {
			incluirConfigSeguranca(codUsuOrigem, codUsuDestino);
		}
	}
	
	/**
	 * Per-screen personalization copy: selects the origin's screen and/or filter entries for
	 * resourceID through UserProfile, child keys included, and upserts each one into the
	 * destination's ConfiguracaoRecurso under the key (CHAVE, TIPO, CODUSU).
	 */
	private static void copiarPersonalizacoesTela(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String resourceID,
			String tipoCopia, String manterConfig) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		boolean filtros = false;
		boolean telas = false;

		// T copies screens, F filters, and any other type (C, X) both.
		if ("T".equals(tipoCopia)) {
			telas = true;
		} else if ("F".equals(tipoCopia)) {
			filtros = true;
		} else {
			telas = true;
			filtros = true;
		}

		// Removal uses the same UserProfile selection, run over the destination's own entries for
		// this resource ID and the chosen types.
		if (manterConfig.equalsIgnoreCase("N")) {
			/*
			 * No caso de não manter configuração, devem ser apagados, primeiro, todos  as 
			 * personalizações existentes, para depois serem inseridas as novas personalizações.
			 */
			removeUserProfile(codUsuDestino, resourceID, telas, filtros);
		}

		UserProfile personalsUsuOrigem = new UserProfile();
		personalsUsuOrigem.telas = telas;
		personalsUsuOrigem.filtros = filtros;
		personalsUsuOrigem.codUsuOrigem = codUsuOrigem;
		personalsUsuOrigem.workUnit(resourceID);

		// An existing destination entry has only CONFIG replaced; CHAVEPAI is written only when
		// the entry is created in the catch below.
		for (PersistentLocalEntity personalUsuOrigemLE : personalsUsuOrigem.toCopy) {
			DynamicVO personalUsuOrigem = (DynamicVO) personalUsuOrigemLE.getValueObject();
			try {
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey(
						"ConfiguracaoRecurso", new Object[] { personalUsuOrigem.getProperty("CHAVE"),
								personalUsuOrigem.getProperty("TIPO"), codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("ConfiguracaoRecurso");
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
	 * Whole-profile personalization copy: every ConfiguracaoRecurso row of the origin, then every
	 * ConfiguracaoUsuario row whose FORM starts with jv:, is upserted onto the destination.
	 */
	private static void copiarPersonalizacoes(BigDecimal codUsuOrigem, BigDecimal codUsuDestino, String manterConfig)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// Only ConfiguracaoRecurso is cleared; the destination's jv: form configurations are
		// overwritten or added but not deleted.
		if (manterConfig.equalsIgnoreCase("N")) {
			/*
			 * No caso de não manter configuração, devem ser apagados, primeiro, todos  as 
			 * personalizações existentes, para depois serem inseridas as novas personalizações.
			 */
			FinderWrapper finderForRemove = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?",
					new Object[] { codUsuDestino });
			finderForRemove.setMaxResults(-1);
			dwfFacade.removeByCriteria(finderForRemove);

		}

		FinderWrapper finderWrapper = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?",
				new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		Collection<DynamicVO> personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				// Key order (CHAVE, TIPO, CODUSU): a found row gets only CONFIG replaced, and a
				// missing one is created from all of the origin's fields.
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoRecurso",
						new Object[] { personalUsuOrigem.getProperty("CHAVE"), personalUsuOrigem.getProperty("TIPO"),
								codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("ConfiguracaoRecurso");
				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("TIPO", personalUsuOrigem.getProperty("TIPO"));
				personalUsuDestVO.setProperty("CHAVE", personalUsuOrigem.getProperty("CHAVE"));
				personalUsuDestVO.setProperty("CHAVEPAI", personalUsuOrigem.getProperty("CHAVEPAI"));
				personalUsuDestVO.setProperty("CONFIG", personalUsuOrigem.getProperty("CONFIG"));
				dwfFacade.createEntity("ConfiguracaoRecurso", (EntityVO) personalUsuDestVO);
			}
		}

		// ConfiguracaoUsuario's key is (FORM, CODUSU); an existing row gets only CONF replaced,
		// and a missing one is created below.
		finderWrapper = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ",
				new Object[] { codUsuOrigem });
		finderWrapper.setMaxResults(-1);
		personalsUsuOrigem = dwfFacade.findByDynamicFinderAsVO(finderWrapper);
		for (DynamicVO personalUsuOrigem : personalsUsuOrigem) {
			try {
				PersistentLocalEntity personalUsuDestEntity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoUsuario",
						new Object[] { personalUsuOrigem.getProperty("FORM"), codUsuDestino });
				DynamicVO personalUsuDestVO = (DynamicVO) personalUsuDestEntity.getValueObject();
				personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));
				personalUsuDestEntity.setValueObject((EntityVO) personalUsuDestVO);
			} catch (FinderException e) {
				DynamicVO personalUsuDestVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("ConfiguracaoUsuario");
				personalUsuDestVO.setProperty("CODUSU", codUsuDestino);
				personalUsuDestVO.setProperty("FORM", personalUsuOrigem.getProperty("FORM"));
				personalUsuDestVO.setProperty("CONF", personalUsuOrigem.getProperty("CONF"));

				dwfFacade.createEntity("ConfiguracaoUsuario", (EntityVO) personalUsuDestVO);
			}
		}
	}

	/**
	 * Wraps one user's CONTACESSO letters and EXCLIBORC value, read once by loadAcessos. The
	 * exibir and permitir methods treat a listed letter as an inhibition, while permitirSigla
	 * treats a listed letter as a grant; user code 0 passes every check.
	 */
	public static class AcessosCadastroUsuario {

		/** Sigla para controle que inibe acesso à receitas */
		public static final String SIGLA_CONTROLE_INIBE_RECEITAS = "R";
		/** Sigla para controle que inibe acesso à despesas */
		public static final String SIGLA_CONTROLE_INIBE_DESPESAS = "D";
		/** Sigla para controle que inibe acesso à funcionalidade de Vendas */
		public static final String SIGLA_CONTROLE_INIBE_VENDAS = "V";
		/** Sigla para controle que inibe acesso à funcionalidade de Compras */
		public static final String SIGLA_CONTROLE_INIBE_COMPRAS = "O";
		/** Sigla para controle que inibe acesso à pesquisa de Clientes */
		public static final String SIGLA_CONTROLE_INIBE_CLIENTE = "L";
		/** Sigla para controle que inibe acesso à pesquisa de Fornecedores */
		public static final String SIGLA_CONTROLE_INIBE_FORNECEDOR = "N";
		/** Sigla para controle que ALTERA NF CONFIRMADA */
		public static final String SIGLA_CONTROLE_ALTERA_NF_CONFIRMADA = "A";
		/** Sigla para controle que inibe inutilização de notas */
		public static final String SIGLA_CONTROLE_INIBE_INUTILIZ_NOTAS = "C";

		/**
		 * Raw CONTACESSO text; null or empty means nothing is inhibited for the exibir and
		 * permitir methods.
		 */
		private String acessos;
		private BigDecimal codUsu;
		private String excliborc;

		/**
		 * Private, so instances are created only by loadAcessos.
		 */
		private AcessosCadastroUsuario(String strAcessos, BigDecimal codUsu, String excliborc) {
			this.acessos = strAcessos;
			this.codUsu = codUsu;
			this.excliborc = excliborc;
		}

		/**
		 * Loads the Usuario row through the facade passed in, so the caller decides which facade,
		 * and which session, is used.
		 */
		public static AcessosCadastroUsuario loadAcessos(BigDecimal codUsu, EntityFacade entityFacade) throws Exception {
			DynamicVO usuarioVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario",
					new Object[] { codUsu });
			AcessosCadastroUsuario instance = new AcessosCadastroUsuario(usuarioVO.asString("CONTACESSO"), codUsu,
					usuarioVO.asString("EXCLIBORC"));
			return instance;
		}

		/**
		 * @return Siglas dos acessos (ex: "RD")
		 */
		public String getAcessos() {
			return acessos;
		}

		/**
		 * @return Valor do campo EXCLIBORC do usuário.
		 */
		public String getExcliborc() {
			return excliborc;
		}

		/**
		 * User code 0 bypasses every letter check below.
		 */
		private boolean isSup() {
			return codUsu.intValue() == 0;
		}

		/**
		 * True unless the user is not 0, has letters, and R is among them. Example: acessos "RD"
		 * hides receitas and despesas but still shows clients and suppliers.
		 */
		public boolean exibirReceitas() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_RECEITAS) < 0;
		}

		public boolean exibirDespesas() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_DESPESAS) < 0;
		}

		public boolean exibirCliente() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_CLIENTE) < 0;
		}

		public boolean exibirFornecedor() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_FORNECEDOR) < 0;
		}

		/**
		 * Same rule with letter V: its presence blocks sales for non-zero users.
		 */
		public boolean permitirVendas() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_VENDAS) < 0;
		}

		public boolean permitirCompras() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_COMPRAS) < 0;
		}

		/**
		 * Same rule with letter C: its presence blocks note inutilization.
		 */
		public boolean permitirInutilizacaoNotas() {
			return isSup() || StringUtils.getEmptyAsNull(acessos) == null
					|| acessos.indexOf(SIGLA_CONTROLE_INIBE_INUTILIZ_NOTAS) < 0;
		}

		/**
		 * Verifica se o acesso à sigla do controle é permitido
		 * @param sigla Sigla do controle acesso
		 * @return true se o acesso é permitido
		 */
		public boolean permitirSigla(String sigla){
			// Passes true, so a user whose CONTACESSO is empty is granted every letter.
			return permitirSigla(sigla, true);
		}

		/**
		 * Verifica se o acesso à sigla do controle é permitido
		 * @param sigla Sigla do controle acesso
		 * @param nullIsFalse valor retornado quando não há acessos informados
		 * @return true se o acesso é permitido
		 */
		public boolean permitirSigla(String sigla, boolean nullIsFalse){
			if (isSup()) {
				return true;
			}
			// The second argument is returned as given when there are no letters, whatever its
			// name suggests.
			if (StringUtils.getEmptyAsNull(acessos) == null) {
				return nullIsFalse;
			}
			// Opposite of the exibir and permitir methods: the letter's presence grants. Example:
			// acessos "EF" with sigla "F" gives true and with "G" gives false; a two-letter sigla
			// matches only as a contiguous substring.
			return acessos.indexOf(sigla) > -1;
		}

		/**
		 * Verifica, na base de dados, se o acesso à sigla do controle é permitido
		 * @param sigla Sigla do controle acesso
		 * @param codUsu Código do usuário
		 * @param entityFacade entity facade
		 * @return true se o acesso é permitido
		 */
		public static boolean permitirSigla(String sigla, BigDecimal codUsu,
				EntityFacade entityFacade) throws Exception {
			// Reads the user from the database on every call; a caller checking several letters
			// can keep the instance returned by loadAcessos instead.
			AcessosCadastroUsuario instancia = loadAcessos(codUsu, entityFacade);
			return instancia.permitirSigla(sigla);
		}

	}

	/**
	 * remove todo user profile do usuário de um resourceId específico
	 * 
	 * @param codUsuario não nulo
	 * @param resourceId não nulo
	 * @param filtros true se deve remover filtros
	 * @param telas true se deve remover telas
	 * @throws Exception
	 */
	public static void removeUserProfile(BigDecimal codUsuario, String resourceId, boolean telas, boolean filtros)
			throws Exception {
		// Deletes the user's own screen and/or filter entries for resourceId, found by the same
		// UserProfile search used for copying, so child keys reached from the screens are removed
		// too.
		UserProfile userProfile = new UserProfile();
		userProfile.telas = telas;
		userProfile.filtros = filtros;
		userProfile.codUsuOrigem = codUsuario;
		userProfile.workUnit(resourceId);

		for (PersistentLocalEntity personalUsuDestLE : userProfile.toCopy) {
			// workUnit has already collected every entity before the first removal, so deleting
			// does not disturb the search.
			personalUsuDestLE.remove();
		}

	}
	
	/**
	 * Efetua a consulta dos itens de OS pendentes do executante
	 * 
	 * @param codExecutanteAtual - Código do usuário
	 * @return Retorna uma coleção de ItemOS
	 * @throws Exception
	 * @see ItemOS
	 */
	public static Collection<ItemOS> getItensOSPendentes(BigDecimal codExecutanteAtual) throws Exception {
		// Runs a SQL file kept beside this class with the executor code bound as CODEXECUTANTE and
		// turns every result row into an ItemOS from NUMOS and NUMITEM. The JDBC session is closed
		// in finally on success and on failure.
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queSubOsPendentes = new NativeSql(jdbc);

			// loadSql reads UsuarioUtil_queItensOSPendente.sql as a resource of this class, so the
			// file has to be packaged alongside it.
			queSubOsPendentes.loadSql(UsuarioUtil.class, "UsuarioUtil_queItensOSPendente.sql");
			queSubOsPendentes.setMaxRows(-1);
			queSubOsPendentes.setNamedParameter("CODEXECUTANTE", codExecutanteAtual);

			ResultSet rs = queSubOsPendentes.executeQuery();
			Collection<ItemOS> itensOS = new ArrayList<ItemOS>();

			// Rows are kept in the order the query returns them; no ordering is applied here.
			while (rs.next()) {
				itensOS.add(new ItemOS(rs.getBigDecimal("NUMOS"), rs.getBigDecimal("NUMITEM")));
			}

			return itensOS;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * <p>
	 * Classe para encapsular o número da OS e do item pendente
	 * </p>
	 */
	public static class ItemOS {

		/**
		 * Package-visible fields, assigned only by the constructor.
		 */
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
	
	 
	/**
	 * Collects one user's ConfiguracaoRecurso entities for a resource ID into toCopy. Callers set
	 * codUsuOrigem, telas and filtros before calling workUnit; toCopy keeps growing with each
	 * call, so one instance serves one search.
	 */
	private static class UserProfile {
		BigDecimal codUsuOrigem;
		/**
		 * Filled across workUnit's recursive calls: a screen entry is added before the entries
		 * reached from its children.
		 */
		Collection<PersistentLocalEntity> toCopy = new ArrayList<>();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		/**
		 * Both finders are built once with no arguments; workUnit sets the arguments immediately
		 * before each use, including inside recursion where the same objects are reused.
		 */
		FinderWrapper finderResourceID = new FinderWrapper("ConfiguracaoRecurso",
				"this.CODUSU = ? AND this.CHAVE LIKE ?", (Object[])null);
		FinderWrapper finderResourceIDPai = new FinderWrapper("ConfiguracaoRecurso",
				"this.CODUSU = ? AND this.CHAVEPAI = ?", (Object[])null);

		boolean filtros;
		boolean telas;

		UserProfile() {
		}

		/**
		 * Finds the user's entries matching resourceId and keeps screens (TIPO T) when telas is
		 * set and filters (TIPO F) when filtros is set. For each kept screen whose key does not
		 * start with GRDCFG: in any case, it reads entries whose CHAVEPAI equals resourceId and
		 * recurses with each child's CHAVE, so child screens and grids are gathered too.
		 */
		private void workUnit(String resourceId) throws Exception {
			FinderWrapper finderWrapper = null;

			// Resource IDs that ResourceIDUtil recognises get their finder from that class; any
			// other ID uses the substring finder.
			if (ResourceIDUtil.containsResourceId(resourceId)) {
				finderWrapper = ResourceIDUtil.getFinderWrapperWithResourceIDExtra(codUsuOrigem, resourceId);
			} else {
				// Substring match: resourceId "abc" matches keys "abc", "x:abc" and "abcd" alike,
				// so every key of the user containing the ID is examined.
				finderResourceID.setFinderArguments(new Object[] { codUsuOrigem, "%" + resourceId + "%" });

				finderWrapper = finderResourceID;
			}

			// findByDynamicFinder returns entities rather than value objects, which lets
			// removeUserProfile delete them directly.
			Collection c = dwfFacade.findByDynamicFinder(finderWrapper);

			Iterator ite = c.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity personalUsu = (PersistentLocalEntity) ite.next();
				DynamicVO vo = (DynamicVO) personalUsu.getValueObject();
				if (telas && "T".equals(vo.asString("TIPO"))) {
					toCopy.add(personalUsu);

					// Grid configuration keys get no child lookup, so the recursion stops at
					// grids.
					if (!vo.asString("CHAVE").toUpperCase().startsWith("GRDCFG:")) {

						// Children are found by CHAVEPAI equal to the resourceId given to this
						// call.
						finderResourceIDPai.setFinderArguments(new Object[] { codUsuOrigem, resourceId });
						Collection filhos = dwfFacade.findByDynamicFinderAsVO(finderResourceIDPai);
						Iterator ite2 = filhos.iterator();
						while (ite2.hasNext()) {
							DynamicVO filhoVO = (DynamicVO) ite2.next();
							workUnit(filhoVO.asString("CHAVE"));
						}
					}
				} else if (filtros && "F".equals(vo.asString("TIPO"))) {
					// Filters are kept without any child search.
					toCopy.add(personalUsu);
				}

			}

		}
	}
	
	/**
	 * <p>
	 * Constrói a regra para controle de filtro de Vendedores, de acordo com as regras de hierarquia de vendedores.
	 * </p>
	 * 
	 * @param codUsu Código do usuário logado.
	 * @param cabAlias Alias da tabela do cabeçalho da nota que faz join com a tabela de pedidos, ou apenas o seu nome.
	 * @return Condicional com a regra para filtro de vendedores nas notas e pedidos, baseado na hierarquia; ou
	 * 			null, caso não seja aplicável.
	 * @throws Exception Caso haja algum problema na busca das informações.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias) throws Exception {
		// Shortcut: ".CODVEND" is appended to cabAlias, the seller comes from the user, and T is
		// not treated as S.
		return UsuarioUtil.buildRegraNotasPedidos(codUsu, cabAlias, false, null, false);
	}

	/**
	 * <p>
	 * Constrói a regra para controle de filtro de Vendedores, de acordo com as regras de hierarquia de vendedores.
	 * Deve ser utilizado caso os dados do cabeçalho esteja sendo consultado não apenas da tabela TGFCAB
	 * </p>
	 * @param codUsu Código do usuário logado.
	 * @param cabAlias Alias da tabela do cabeçalho da nota que faz join com a tabela de pedidos, ou apenas o seu nome.
	 * @param hasLigacao Flag que indica se o alias já traz a ligação com a coluna: true acrescenta apenas CODVEND
	 * 			ao alias; false acrescenta .CODVEND, o que resulta em C.CODVEND, por exemplo.
	 * @return Condicional com a regra para filtro de vendedores nas notas e pedidos, baseado na hierarquia; ou
	 * 			null, caso não seja aplicável.
	 * @throws Exception Caso haja algum problema na busca das informações.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao) throws Exception {
		// Same as the two-argument form, but the caller chooses whether a dot is inserted between
		// cabAlias and the column.
		return UsuarioUtil.buildRegraNotasPedidos(codUsu, cabAlias, hasLigacao, null, false);
	}

	/**
	 * <p>
	 * Constrói a regra para controle de filtro de Vendedores, de acordo com as regras de hierarquia de vendedores.
	 * </p>
	 * @param codUsu Código do usuário logado.
	 * @param cabAlias Alias da tabela do cabeçalho da nota que faz join com a tabela de pedidos, ou apenas o seu nome.
	 * @param hasLigacao Flag que indica se o alias já traz a ligação com a coluna: true acrescenta apenas CODVEND
	 * 			ao alias; false acrescenta .CODVEND, o que resulta em C.CODVEND, por exemplo.
	 * @param codVend Vendedor que servirá de base para montagem da regra de hierarquia. Esse atributo deve ser 
	 * 			preenchido caso o código de usuário (codUsu) informado não tenha vínculo com vendedor. 
	 * @param tratarAcessoTcomoS Indica se o acesso visual "T" deve ser tratado como "S".
	 * @return Condicional com a regra para filtro de vendedores nas notas e pedidos, baseado na hierarquia; ou
	 * 			null, caso não seja aplicável.	
	 * @throws Exception Caso haja algum problema na busca das informações.
	 */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String cabAlias, boolean hasLigacao, BigDecimal codVend, Boolean tratarAcessoTcomoS) throws Exception {
		// Returns a parenthesised SQL condition or null. ACESSOVISUALCAB picks the rule: V limits
		// to the user's seller, or to notes the user created when there is no seller; S to the
		// seller plus subordinates; C to the seller's default cost center. Null or T gives null,
		// and so does any other value once a seller is found.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
		String acessoVisualCAB = usuarioVO.asString("ACESSOVISUALCAB");
		// With tratarAcessoTcomoS true, T is rewritten to S so the user gets the hierarchy filter
		// instead of none.
		acessoVisualCAB = (tratarAcessoTcomoS && "T".equals(acessoVisualCAB)) ? "S" : acessoVisualCAB;
		
		String filtroCab = null;
		// No value or T means unrestricted, so null is returned without looking up any seller.
		if (acessoVisualCAB != null && !"T".equals(acessoVisualCAB)) {
			// An explicit codVend takes the place of the seller linked to the user.
			final BigDecimal vendedor = (codVend == null) ? ComercialUtils.getVendedorUsuLogado(codUsu) : codVend;
			// Only V can do without a seller; S, C and any other value raise CORE_E02037 when no
			// seller is found.
			if (vendedor == null && !"V".equals(acessoVisualCAB)) {
				throw (Exception) (SKError.registry(TSLevel.ERROR, "CORE_E02037",
						new Exception("N\u00e3o existe v\u00ednculo de vendedor com o usu\u00e1rio logado.")));
			}
			
			StringBuffer where = new StringBuffer();
			// Values are concatenated into the SQL text. Example: cabAlias "CAB", hasLigacao
			// false, seller 15 gives "(CAB.CODVEND = 15)"; with no seller and user 7,
			// "(CAB.CODUSUINC = 7)"; hasLigacao true with alias "CAB." gives the same text.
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

				// This MGECoreParameter flag switches where subordinates come from: sellers under
				// the user as service manager, or the seller's own hierarchy.
				boolean usarGerenciaServicos = (Boolean)MGECoreParameter.getParameter("com.usar.gerenciaservico.filtro.pednota");
				Collection<BigDecimal> vendedorESubordinados = null;
				
				if(usarGerenciaServicos) {
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinadosGerenteServicos(codUsu);
				}else {
					vendedorESubordinados = ComercialUtils.getVendedoresSubordinados(vendedor);
				}
				
				// The seller itself is added to the collection, so the IN list is not empty.
				// Example: seller 15 with subordinates 20 and 21 gives "(CAB.CODVEND IN (20, 21,
				// 15))" when the collection keeps that order.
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
				// The seller's CODCENCUSPAD becomes the cost center the notes have to match.
				DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{vendedor});
				BigDecimal crVendedor = vendedorVO.asBigDecimal("CODCENCUSPAD");
				where.append(cabAlias);
				if (hasLigacao) {
					where.append("CODCENCUS = " + crVendedor);
				} else {
					where.append(".CODCENCUS = " + crVendedor);

				}
			}
			
			// Any value other than V, S or C leaves the buffer empty, so null is returned.
			if (where.length() > 0) {
				filtroCab = "(" + where.toString() + ")";
			}			
		 }
		
		return filtroCab;
	}
	
	/**
	 * <p>
	 *Monta uma lista separada por virgula 
	 * </p> 
	 */
	public static String buildJDBCParamListValues(Collection<BigDecimal> vendedorESubordinados) {
		// Joins the values with ", " in iteration order: [1, 2, 3] gives "1, 2, 3", and an empty
		// collection gives "".
		StringBuffer buff = new StringBuffer();
		int count = 0;
		for (BigDecimal codVend : vendedorESubordinados) {
			// The Object casts only give both arms of the conditional one type; the first value is
			// written without a leading separator.
			buff.append(count > 0 ? (Object) (", " + codVend) : (Object) codVend);
			count++;
		}		
		return buff.toString();
	}
	
	/**
	 * Copies user-type (TIPREST 'U') TOP rows from origin to destination for the chosen RESTRICAO
	 * values: "N" when exceptions are requested, "S" when restrictions are. With manterConfig "N"
	 * the destination's rows with those values are deleted first. Destination rows that already
	 * exist are left unchanged; only missing keys are inserted.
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

		if ("N".equalsIgnoreCase(manterConfig)) {
			// inCollection[1] binds the list at argument index 1, so the filter reads: TIPREST
			// 'U', CODCOLREST equal to the user, RESTRICAO among the chosen values.
			FinderWrapper finderForRemove = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ? AND this.RESTRICAO inCollection[1]", new Object[] { codUsuDestino, restricoes });
			finderForRemove.setMaxResults(-1);
			dwfFacade.removeByCriteria(finderForRemove);
		}

		// The same filter as the removal, run for the origin user, selects the rows to copy.
		FinderWrapper finderWrapper = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ? AND this.RESTRICAO inCollection[1]", new Object[] { codUsuOrigem, restricoes });
		finderWrapper.setMaxResults(-1);

		Collection<DynamicVO> restricoesUsuOrigemList = dwfFacade.findByDynamicFinderAsVO(finderWrapper);

		for (DynamicVO restricoesUsuOrigem : restricoesUsuOrigemList) {
			try {

				// Existence check only, on the key (CODTIPOPER, TIPREST, CODCOLREST, SERIE); a
				// found row keeps its own RESTRICAO, so an exception does not replace a
				// restriction on the same key or the reverse.
				dwfFacade.findEntityByPrimaryKey("RestricaoTop", new Object[] { 
						restricoesUsuOrigem.getProperty("CODTIPOPER"), 
						restricoesUsuOrigem.getProperty("TIPREST"), 
						codUsuDestino, 
						restricoesUsuOrigem.getProperty("SERIE") });
			} catch (FinderException e) {
				// Missing key: a copy of the origin row, RESTRICAO included, is created under the
				// destination code.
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
	 * Backs up every TIPREST 'U' row of the destination into RestricaoTopBK under nunicoCopia,
	 * whichever RESTRICAO values the copy that follows will touch.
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
	 * For each resource ID, reads the ONCLICK script of the event attached to the control whose
	 * resourceID property equals it, takes the dashboard number after nuDsb=, lists that
	 * dashboard's gadgets in TSIDSG and, per gadget, finds the first TSICFG key containing
	 * "GrdCfg:<dashboard>_<gadget>_grd". Those keys are returned so the gadgets' grid
	 * configurations are copied with the screen. Failures are rethrown through MGEModelException
	 * and the session is closed in finally.
	 */
	private static Collection<String> getResourceIdGadgets(Collection<String> resourceIDs) throws MGEModelException {
		
		JdbcWrapper jdbc = null;
		Collection<String> rsIDsGadgets = new ArrayList<>();
		// Captures the digits after the first nuDsb=: a script "open('x?nuDsb=12&a=1')" yields
		// "12"; nuDsb= followed by no digit yields "", which is skipped below.
		Pattern nuDsbRegex = Pattern.compile("nuDsb=([0-9]*)", Pattern.MULTILINE);
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sqlDash = new NativeSql(jdbc);
			sqlDash.appendSql(" SELECT EVE.ONCLICK "); 
			sqlDash.appendSql(" \tFROM TRDPCO PCO INNER JOIN TRDEVE EVE ON (PCO.NUCONTROLE = EVE.NUCONTROLE) ");
			sqlDash.appendSql(" \tWHERE PCO.VALOR = :RESOURCEID ");
			sqlDash.appendSql(" \tAND PCO.NOME = 'resourceID' ");
			
			for(String resourceID : resourceIDs) {
				sqlDash.setNamedParameter("RESOURCEID", resourceID);
				ResultSet rsDash = sqlDash.executeQuery();
				// Only the first event row per resource ID is examined.
				if(rsDash.next()) {
					String onClick = rsDash.getString("ONCLICK");
					
					// No script means no dashboard for this resource ID, so the loop moves on to
					// the next one.
					if(onClick == null)
						continue;
					
					Matcher matcher = nuDsbRegex.matcher(onClick); 
					String gadgetId = "";
					if (matcher.find()) {
						// This pattern has exactly one group, so this check holds whenever find
						// succeeds.
						if(matcher.groupCount() > 0) {
							gadgetId = matcher.group(1);
						}
					}
					
					if(StringUtils.isNotEmpty(gadgetId)) {
								
						// A new statement is built for each dashboard, and another below for each
						// gadget; DASHID is bound as the text captured from the script.
						NativeSql sqlGadget = new NativeSql(jdbc);
						sqlGadget.appendSql(" SELECT * FROM TSIDSG WHERE NUDSB = :DASHID ");
						sqlGadget.setNamedParameter("DASHID", gadgetId);
						ResultSet rsGadget = sqlGadget.executeQuery();
						while(rsGadget.next()) {
							String nuGdg = rsGadget.getString("NUGDG");
							if(StringUtils.isEmpty(nuGdg))
								continue;
							// Example: dashboard 12 and gadget 3 give "GrdCfg:12_3_grd", matched
							// anywhere inside CHAVE through the surrounding % wildcards.
							String partialResourceId = "GrdCfg:"+gadgetId+ "_" +nuGdg + "_grd";
							NativeSql sqlGetResourId = new NativeSql(jdbc);
							sqlGetResourId.appendSql("SELECT CHAVE FROM TSICFG WHERE chave LIKE ?");
							sqlGetResourId.addParameter("%"+partialResourceId+"%");
							ResultSet rsResourceId = sqlGetResourId.executeQuery();
							// Only the first matching key per gadget is taken, and an empty key is
							// ignored.
							if(rsResourceId.next() && StringUtils.isNotEmpty(rsResourceId.getString("CHAVE")))
								rsIDsGadgets.add(rsResourceId.getString("CHAVE"));
						}
					}
				}
			}
		} catch(Exception e) {
			// Any failure in the search is rethrown through MGEModelException.throwMe; the finally
			// block still closes the session.
			MGEModelException.throwMe(e);
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return rsIDsGadgets;
	}

}
