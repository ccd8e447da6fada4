/*
 * Enforces tree rules for hierarchical entities whose key encodes its level through a mask, acting
 * before delete, insert and update. On insert it builds the mask from the entity name and checks
 * the key against it. It then derives the parent code from the key, loads the parent and sets the
 * parent column and GRAU: the parent's GRAU plus one, or 1 with the root code as parent at the top
 * level. A delete, a switch to analytic, or a TIPO change is refused when rows point at the record
 * through the parent column that MGEUtils.getNomeCampoPai returns. Extra checks run for
 * OrigemAtendimento, CategoriaRecurso, ComponenteManufatura and table TGFLST, and personalization
 * records are created or updated for matching instances.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.gerenciapersonalizacao.PersonalizationManagementHelper;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObjectTypeEnum;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.FinderException;

public class HierarquiaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = -2120382183383825267L;

	/**
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeDelete(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		
		// Runs outside the try, so a failure here reaches the caller as thrown instead of passing
		// through PersistenceException.throwMe.
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		
		try {
			JdbcWrapper jdbc = event.getJdbcWrapper();
			EntityMetaData entity = event.getEntity();
			String mainObject = entity.getMainObject();
			// The physical table name is concatenated into the child-lookup SQL in
			// verificaSePossuiFilhos.
			String tabela = entity.getEntityObject(mainObject).getTable();
			DynamicVO vo = (DynamicVO) event.getVo();

			// A single row whose parent column equals this record's primary key is enough to block
			// the delete.
			if (verificaSePossuiFilhos(tabela, jdbc, getKeyValue(entity, vo))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04991",
						new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro."));
			}

			String entityName = entity.getName();

			// ComponenteManufatura also cannot be deleted while any ComponenteManufaturaPA row
			// references its CODCPM.
			if ("ComponenteManufatura".equals(entityName)) {
				validarExclusaoComponenteManufatura(vo);
			}

		} catch (Exception e) {
			// Every exception from the block, including the registered SKError ones, leaves
			// through throwMe.
			PersistenceException.throwMe(e);
		}
	}

	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		
		EntityMetaData entity = event.getEntity();
		String mainObject = entity.getMainObject();
		String tabela = entity.getEntityObject(mainObject).getTable();

		String campoPai;
		String campoGrau;
		BigDecimal codPai = null;

		// Resolved outside the try, so a failed lookup of the parent column escapes without the
		// throwMe wrapping.
		campoPai = MGEUtils.getNomeCampoPai(tabela, event.getJdbcWrapper());

		campoGrau = "GRAU";

		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			String entityName = entity.getName();

			// The mask, key value and parent code each come from a protected method, so an
			// overriding listener can change how the hierarchy is read.
			int[] mascara = buildHierarchyMask(event);

			// A null key is mapped to zero by getValueOrZero, so a missing code is caught by the
			// zero test below.
			BigDecimal codigo = getHierarchyValue(entity, vo, mascara);

			// intValue truncates, so a fractional code such as 0.5 also counts as zero and is
			// rejected.
			if (codigo.intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04992",
						new Exception("O código deve ser informado."));
			}

			// The code is checked against the mask before any property is written to the VO.
			MGEUtils.validaCodigo(codigo, mascara);

			// Stamps CODUSU, DHALTER and DTALTER on the insert when the entity has them.
			setProperties(event.getTargetDAO(), vo, event.getJdbcWrapper());

			String campoAnalitico = getNomeCampoAnalitico(tabela, event.getJdbcWrapper());

			// The flag is only derived when the table has an analytic column and the caller left
			// it empty; an explicit value is kept.
			if ((campoAnalitico != null) && (vo.asString(campoAnalitico) == null)) {
				int mascarapk[] = MGEUtils.getMaskedValue(mascara, codigo);
				// The record is marked analytic ("S") when the last element of the masked code is
				// non-zero, and synthetic ("N") otherwise.
				vo.setProperty(campoAnalitico, (mascarapk[mascarapk.length - 1] != 0) ? "S" : "N");
			}

			codPai = getParentCode( mascara, codigo, event);

			// A null or zero parent code means the record sits at the top of the tree and takes
			// the else branch.
			if (codPai != null && codPai.intValue() != 0) {
				DynamicVO voPai = null;
				
				voPai = getVoPai(codPai, entityName);

				// Only synthetic records may have children, so an analytic parent rejects the
				// insert.
				if (campoAnalitico != null && "S".equals(voPai.asString(campoAnalitico))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04993",
							new Exception("O registro pai não pode ser analítico."));
				}

				vo.setProperty(campoPai, codPai);
				// Depth grows by one per level: a parent with GRAU 2 gives the new child GRAU 3.
				vo.setProperty(campoGrau, voPai.asBigDecimal(campoGrau).add(BigDecimal.ONE));

				if ("OrigemAtendimento".equals(entityName)) {
					verificaIgualdadeTipoPaiTipoFilho(voPai, vo);
				} else if ("CategoriaRecurso".equals(entityName)) {
					validarTipoCategoriaRecurso(vo, event.getJdbcWrapper());
				}

			} else {
				// Top-level records point at the root code from getCodigoraiz instead of a real
				// parent and start at GRAU 1.
				vo.setProperty(campoPai, getCodigoraiz(event.getTargetDAO()));
				vo.setProperty(campoGrau, BigDecimal.ONE);
			}

			// On TGFLST, INFORMACODOBRA = "S" is allowed only on records whose analytic flag is
			// "S".
			if (("TGFLST".equals(tabela)) && ("S".equals(vo.asString("INFORMACODOBRA")))
					&& (!"S".equals(vo.asString(campoAnalitico)))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04994",
						new Exception("Registro sintético não pode informar Cód. da Obra."));
			}
			
			// Personalization runs only for entities accepted by verificarInstancia and only for
			// an authenticated non-SUP user.
			if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
				
				try {
					AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
					
					if (authInfo != null && !authInfo.isSUP()) {
						// A non-SUP user must be logged in with an account ID or have a partner
						// code in context; otherwise the "meldaria ID" error is raised.
						if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07248",
									new Exception("É necessário logar com meldaria ID"));
						}
						
						// The personalization entry is keyed by the record's CODIGO and TITULO,
						// typed as EDI_RETORNO and stamped with the current time.
						PersonalizationManagementHelper.createPersonalization(vo.asBigDecimal("CODIGO").toString(),
								vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription(),
								TimeUtils.getNow());
					}

				} catch (Exception e) {
					// Only errors whose message contains "meldaria ID" are turned into an
					// exception. Any other failure in the personalization step is discarded, and
					// the insert proceeds.
					if (e.getMessage().contains("meldaria ID")) {
						PersonalizationManagementHelper.generateException();
					}
				}
			}

		} catch (Exception e) {
			PersistenceException.throwMe(e);
		}
	}

	/**
	 * Retorna o código pai com base no nível da entidade
	 * 
	 * @param mascara
	 * @param codigo
	 * @param event
	 * @return
	 * @throws MGEModelException
	 */
	protected BigDecimal getParentCode(int[] mascara, final BigDecimal codigo, final PersistenceEvent event) throws MGEModelException {
		// The default uses only the mask and the code; the event is passed so an overriding class
		// can use it.
		return MGEUtils.getNivelAnterior(mascara, codigo);
	}

	/**
	 * Returns the primary key with null turned into zero; the mask is passed so an overriding
	 * class can derive the value from it.
	 */
	protected BigDecimal getHierarchyValue(final EntityMetaData entity, final DynamicVO vo, int[] mascara) throws Exception {
		return BigDecimalUtil.getValueOrZero(getKeyValue(entity, vo));
	}

	protected int[] buildHierarchyMask(final PersistenceEvent event) throws MGEModelException {
		final EntityMetaData entity = event.getEntity();
		final String entityName = entity.getName();
		// Each entity name gets its own mask from BuilderHierarqUtil, which beforeInsert uses to
		// validate the code, mark it analytic and find its parent.
		final int[] mascara = BuilderHierarqUtil.buildMascaraEntidade(entityName);
		return mascara;
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		PersonalizationManagementHelper.checkisIsSupAndCheckParam();
		
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityDAO dao = event.getTargetDAO();

		final EntityMetaData emd = dao.getEntity();
		String tableName = emd.getEntityObject(emd.getMainObject()).getTable();

		JdbcWrapper jdbc = event.getJdbcWrapper();

		String nomeCampoAnalitico = getNomeCampoAnalitico(tableName, jdbc);

		// Without an analytic column in the data dictionary, every structural check below is
		// skipped and only the personalization step runs.
		if (nomeCampoAnalitico != null) {
			ModifingFields mod = event.getModifingFields();
			setProperties((EntityDAO) event.getTargetDAO(), (DynamicVO) event.getVo(), event.getJdbcWrapper());

			// Flags the modified-field set for reevaluation after the audit fields were stamped on
			// the VO.
			mod.setReavaliate(true);

			BigDecimal keyValue = getKeyValue(emd, vo);
			
			// Changing the analytic flag from a value other than "S" is refused while any child
			// row points at the record; a record whose old value was "S" is not rechecked.
			if ((mod.isModifing(nomeCampoAnalitico)) && (!"S".equals(mod.getOldValue(nomeCampoAnalitico)))
					&& (verificaSePossuiFilhos(tableName, jdbc, keyValue))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04995", new PersistenceException(
						"Registro não pode ser analítico, existem registros filhos."));
			}

			// The TGFLST rule fires only when INFORMACODOBRA or the analytic flag is among the
			// fields changed in this update.
			if (("TGFLST".equals(tableName)) && ((mod.isModifing("INFORMACODOBRA")) || (mod.isModifing(nomeCampoAnalitico)))
					&& ("S".equals(vo.asString("INFORMACODOBRA"))) && (!"S".equals(vo.asString(nomeCampoAnalitico)))) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04996", new PersistenceException(
						"Registro sintético não pode informar Cód. da Obra."));
			}

			// OrigemAtendimento locks TIPO while children exist and, below the root, checks that
			// the TIPO agrees with the parent's.
			if ("OrigemAtendimento".equals(emd.getName())) {
				validarTipoRegistroPai(jdbc, mod, tableName, keyValue);
				BigDecimal codPai = (BigDecimal) vo.asBigDecimal(MGEUtils.getNomeCampoPai(tableName, jdbc));
				// Compared by intValue against the root code, for example -9999 for a key column
				// of size 5.
				if (codPai.intValue() != getCodigoraiz((EntityDAO) event.getTargetDAO()).intValue()) {
					DynamicVO voPai = getVoPai(codPai, "OrigemAtendimento");
					verificaIgualdadeTipoPaiTipoFilho(voPai, vo);
				}
			} else if ("CategoriaRecurso".equals(emd.getName())) {
				// CategoriaRecurso applies the same TIPO lock and then requires the TIPO to match
				// a positive parent.
				validarTipoRegistroPai(jdbc, mod, tableName, keyValue);
				validarTipoCategoriaRecurso(vo, jdbc);
			}
		}
		
		// Runs whether or not the table has an analytic column.
		if (PersonalizationManagementHelper.verificarInstancia(event.getEntity().getName().toString())) {
			
			try {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				
				if (authInfo != null && !authInfo.isSUP()) {
					if(!PersonalizationManagementHelper.isUserLoggedAccountId(authInfo) && PersonalizationManagementHelper.userCodParCtx(authInfo) == null) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07249",
								new Exception("É necessário logar com meldaria ID"));
					}
					
					PersonalizationManagementHelper.updatePersonalization(vo.asBigDecimal("CODIGO").toString(),
							vo.asString("TITULO"), PersonalizationObjectTypeEnum.EDI_RETORNO.getDescription());
				}

			} catch (Exception e) {
				// Same rule as on insert: only "meldaria ID" errors propagate, and other failures
				// here are discarded.
				if (e.getMessage().contains("meldaria ID")) {
					PersonalizationManagementHelper.generateException();
				}
			}
		}
	}

	/**
	 * Only the first key member is read, so a composite key yields just its first field.
	 */
	protected BigDecimal getKeyValue(final EntityMetaData entity, final DynamicVO vo) throws Exception {

		//busca a chave primária da entidade
		EntityKeyMember member = (EntityKeyMember) entity.getEntityKey().getMembers().iterator().next();
		String campo = member.getFieldName();
		return vo.asBigDecimal(campo);
	}

	/**
	 * The root code is the most negative value the key column holds: a minus sign followed by size
	 * - 1 nines.
	 */
	protected BigDecimal getCodigoraiz(EntityDAO dao) throws Exception {
		EntityKeyMember member = (EntityKeyMember) dao.getEntity().getEntityKey().getMembers().iterator().next();

		EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName()
				.get(member.getFieldName());

		int size = epd.getColumnMetadata().getColumnSize();

		// For a column size of 5 this gives "-" + "9999", that is -9999.
		return new BigDecimal("-" + StringUtils.replicate("9", size - 1));
	}

	/**
	 * Reads the data dictionary table TDDCAM for a column named ANALITICO or ANALITICA on the
	 * given table, matching case-insensitively, and returns the stored name from the first row or
	 * null.
	 */
	private String getNomeCampoAnalitico(String tabela, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();
		PreparedStatement pstm = jdbc.getPreparedStatement(
				"SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = UPPER(?) AND UPPER(NOMECAMPO) IN('ANALITICO','ANALITICA')");
		pstm.setString(1, tabela);
		ResultSet rset = pstm.executeQuery();

		return rset.next() ? rset.getString(1) : null;
	}

	private DynamicVO getVoPai(BigDecimal codPai, String entityName) throws Exception {
		DynamicVO voPai = null;
		try {
			// The parent is looked up by primary key through the DWF facade; a FinderException
			// becomes CORE_E04997 carrying the missing code.
			voPai = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName,
					new Object[] { codPai });
		} catch (FinderException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04997",
					new Exception("Registro pai não encontrado: " + codPai));
		}
		return voPai;
	}

	/**
	 * Each audit field is written only when the DAO lists it as persistent; CODUSU comes from the
	 * session property "usuario_logado".
	 */
	private void setProperties(EntityDAO dao, DynamicVO vo, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();

		if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("CODUSU")) {
			vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
		}

		if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("DHALTER")) {
			// DHALTER and DTALTER each get their own Timestamp, so the two may differ by a few
			// milliseconds.
			vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		}

		if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("DTALTER")) {
			vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		}
	}

	/**
	 * Verifica se o Tipo do registro pai é diferente de B. E se o Tipo do registro pai é diferente do Tipo do filho.
	 * Isso não pode ocorrer.
	 * 
	 * @param voPai
	 * @param voFilho
	 * @throws Exception
	 */
	private void verificaIgualdadeTipoPaiTipoFilho(DynamicVO voPai, DynamicVO voFilho) throws Exception {
		// A parent whose TIPO is "B" accepts children of any TIPO; any other parent requires the
		// child's TIPO to be equal.
		if (!"B".equals(voPai.asString("TIPO")) && !voFilho.getProperty("TIPO").equals(voPai.getProperty("TIPO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04998",
					new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai."));
		}
	}

	/**
	 * Verificar se o item possui filhos, enviando o valor da chave primaria
	 * 
	 * @param tableName
	 *            tabela da hierarquia
	 * @param jdbc
	 * @param keyValue
	 *            valor da chave primaria
	 * @return true possui filhos, false nao possui
	 * @throws Exception
	 */
	private Boolean verificaSePossuiFilhos(String tableName, JdbcWrapper jdbc, BigDecimal keyValue) throws Exception {
		// Builds "SELECT 1 FROM <table> WHERE <parent column> = ?" with the key bound as a
		// parameter, and reads only whether a first row exists.
		Boolean possuiFilhos = false;
		String nomeColunaPai = MGEUtils.getNomeCampoPai(tableName, jdbc);

		jdbc.openSession();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT 1 FROM ");
		sql.appendSql(tableName);
		sql.appendSql(" WHERE ");
		sql.appendSql(nomeColunaPai);
		sql.appendSql(" = ?");
		sql.addParameter(keyValue);

		ResultSet rset = sql.executeQuery();

		if (rset.next()) {
			possuiFilhos = true;
		}
		return possuiFilhos;
	}

	private void validarTipoRegistroPai(JdbcWrapper jdbc, ModifingFields modifiedFields, String tableName,
			BigDecimal keyValue) throws Exception, PersistenceException {
		// TIPO stays editable on records without children, and on any record when the update
		// leaves TIPO untouched.
		if ((modifiedFields.isModifing("TIPO")) && (verificaSePossuiFilhos(tableName, jdbc, keyValue))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04999",
					new PersistenceException("O Tipo do registro pai não pode ser alterado."));
		}
	}

	private void validarTipoCategoriaRecurso(DynamicVO voFilho, JdbcWrapper jdbc) throws Exception {
		// The parent column is looked up for table TPRCRE whatever table raised the event.
		BigDecimal codPai = ((BigDecimal) voFilho.asBigDecimal(MGEUtils.getNomeCampoPai("TPRCRE", jdbc)));
		// Only a positive parent code is checked, so the negative root code and zero skip the TIPO
		// comparison.
		if (codPai.doubleValue() > 0.0D) { // o CATEGORIARECURSO pai é válido
			DynamicVO voPai = null;
			voPai = getVoPai(codPai, "CategoriaRecurso");
			if (!voPai.asString("TIPO").equals(voFilho.asString("TIPO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05000",
						new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai."));
			}
		}
	}
	
	/**
	 * Valida a exclusão do ComponenteManufatura.
	 * Um ComponenteManufatura só pode ser excluído se não está sendo usado em nenhum Produto
	 * 
	 * @param vo
	 * @throws Exception
	 */
	private void validarExclusaoComponenteManufatura(DynamicVO vo) throws Exception {
		// Lists every ComponenteManufaturaPA row that references this component's CODCPM.
		Collection<DynamicVO> componenteManufaturaPAVOList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ComponenteManufaturaPA", "this.CODCPM = ?", new Object[] { vo.asBigDecimal("CODCPM") }));

		if (!componenteManufaturaPAVOList.isEmpty()) {
			// Only the first product found is named in the error, even when several use the
			// component.
			DynamicVO componenteManufaturaPAVO = componenteManufaturaPAVOList.iterator().next();

			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { componenteManufaturaPAVO.asBigDecimal("CODPROD") });

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05001",
					new Exception("Componente de Manufatura está sendo usado no Produto" +"\n"+produtoVO.asBigDecimal("CODPROD") +" - "+produtoVO.asString("DESCRPROD") +"."+ "\nNão pode ser excluído."));
		}
	}
}
