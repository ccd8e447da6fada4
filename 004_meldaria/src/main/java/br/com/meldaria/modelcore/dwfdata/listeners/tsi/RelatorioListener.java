/*
 * Validates and stamps report records around persistence. Insert and update both require a logged
 * user in the Jape session context. Both reject a row that has both NUINSTANCIA and IDTELA set,
 * write CODUSU and DHALTER, and record personalization for non-SUP users on instances that
 * verificarInstancia accepts. Update also forbids a report depending on itself. Delete of a TIPO
 * "CH" record is blocked while any ContaBancaria row references it through NURFEMODCHEQG.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectPKEnum;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

public class RelatorioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO relatorioVO = (DynamicVO) event.getVo();
		// The logged user id comes from the Jape session property "usuario_logado". Without it the
		// insert fails before any field is changed.
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuLog == null) {
			throw (IllegalArgumentException) SKError
					.registry(
							TSLevel.ERROR, "CORE_E01109",
					(new IllegalArgumentException("Usuário logado não definido!")));
		}

		// A null NUINSTANCIA counts as 0 and an empty IDTELA counts as absent. So NUINSTANCIA 5
		// with IDTELA "" passes, while 5 with "TELA1" is rejected.
		if ((relatorioVO.asBigDecimalOrZero("NUINSTANCIA").intValue() != 0) && StringUtils.getEmptyAsNull(relatorioVO
				.asString("IDTELA")) != null) {
			throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E01110",
            (new Exception("\"Tela/Instância\" e "
			+ "\"Id da tela\" não podem ser utilizados em "
			+ "conjunto.\"")));
		}

		// Any CODUSU or DHALTER sent by the caller is overwritten with the logged user and the
		// current time.
		relatorioVO.setProperty("CODUSU", codUsuLog);
		relatorioVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())){
			// SUP users and calls without authentication skip personalization. Non-SUP users need
			// a meldaria ID login or a partner code in context.
			try {//usuario administrador do sistema pode manipular dados sem gerar personalidade
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if(authInfo != null && !authInfo.isSUP()){
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07252", new Exception("É necessário logar com meldaria ID"));
					}

					// The object id comes from the key field named by IREPORT and the name from
					// DESCRICAO. Creation also records the current time, which the update call
					// does not pass.
					PersonalizationManagementHelper.createPersonalization(relatorioVO.asBigDecimal(PersonalizationObjectPKEnum.IREPORT.getDescription()).toString(), relatorioVO.asString("DESCRICAO"), PersonalizationObjectTypeEnum.IREPORT.getDescription(), TimeUtils.getNow());
				}
			} catch (Exception e) {
				// Only the meldaria ID error is turned into generateException. Any other failure
				// in personalization is swallowed and the insert continues.
				if(e.getMessage().contains("meldaria ID"))
					PersonalizationManagementHelper.generateException();
			}
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		DynamicVO relatorioVO = (DynamicVO) event.getVo();
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

		if (codUsuLog == null) {
			throw (IllegalArgumentException) SKError
					.registry(
							TSLevel.ERROR, "CORE_E01111",
					(new IllegalArgumentException("Usuário logado não definido!")));
		}
		// Checked on every update, whether or not these fields changed. For example, NURFE 7 with
		// NURFEDEPENDENTE 7 is refused.
		if (relatorioVO.asInt("NURFE") == relatorioVO
				   .asInt("NURFEDEPENDENTE")) {
			throw (IllegalStateException) SKError
					.registry(
							TSLevel.ERROR, "CORE_E01112",
					(new IllegalStateException("Nâo é permitido auto-dependência de relatórios.")));
		}

		ModifingFields modFields = event.getModifingFields();
		// The empty branch means the combination check runs only when NUINSTANCIA or IDTELA is
		// being modified. A row that already holds both can still be edited in its other fields.
		if ((!modFields.isModifing("NUINSTANCIA")) &&
				(!modFields.isModifing("IDTELA"))) {
			;
		} else if ((relatorioVO.asBigDecimalOrZero("NUINSTANCIA").intValue() != 0) && StringUtils.getEmptyAsNull(relatorioVO
				.asString("IDTELA")) != null) {
			throw (Exception)
            SKError.registry(
					TSLevel.ERROR, "CORE_E01113",
            (new Exception("\"Tela/Instância\" e "
			+ "\"Id da tela\" não podem ser utilizados em "
			+ "conjunto.\"")));
		}

		relatorioVO.setProperty("CODUSU", codUsuLog);
		relatorioVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		event.getModifingFields().setReavaliate(true);

		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())){
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if(authInfo != null && !authInfo.isSUP()){
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null){
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07253", new Exception("É necessário logar com meldaria ID"));
					}

					PersonalizationManagementHelper.updatePersonalization(relatorioVO.asBigDecimal(PersonalizationObjectPKEnum.IREPORT.getDescription()).toString(), relatorioVO.asString("DESCRICAO"), PersonalizationObjectTypeEnum.IREPORT.getDescription());
				}
			} catch (Exception e) {
				// As on insert, personalization failures other than the meldaria ID error do not
				// stop the update.
				if(e.getMessage().contains("meldaria ID"))
					PersonalizationManagementHelper.generateException();
			}
		}


	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO relatorioVO = (DynamicVO) event.getVo();
		// Records of any other TIPO are deleted without this check.
		if ("CH".equals(relatorioVO.asString("TIPO"))) {
			String where = "this.NURFEMODCHEQG = ?";
			Object[] params = new Object[1];
			params[0] = relatorioVO.asBigDecimal("NURFE");
			FinderWrapper finder = new FinderWrapper("ContaBancaria", where, params);
			// Any linked ContaBancaria row, found by this record's NURFE, blocks the delete until
			// the link is removed.
			Collection<EntityVO> contaBcriaVOCol = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!contaBcriaVOCol.isEmpty()) {
				String msg = "Existem conta vinculadas a este modelo.\nRemova as contas vinculadas e tente novamente";
				throw (PersistenceException)
               SKError.registry(
					TSLevel.ERROR,"CORE_E01114",
               (new PersistenceException(msg)));
			}
		}
	}
}
