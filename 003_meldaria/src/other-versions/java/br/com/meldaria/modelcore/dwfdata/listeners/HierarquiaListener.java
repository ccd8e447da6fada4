/*
 * Enforces tree rules for coded hierarchical entities through persistence hooks that subclasses
 * extend. Before insert, it reads the entity's code mask, validates the code, derives the parent
 * code and level (GRAU), links top-level records to a computed root code, and fills audit fields
 * and the analytic flag. Before update and delete, it rejects changes that would orphan children
 * or break parent/child consistency. Table structure is resolved at run time: the parent column
 * through MGEUtils.getNomeCampoPai and the analytic column through the TDDCAM dictionary.
 * OrigemAtendimento, CategoriaRecurso, ComponenteManufatura and TGFLST get extra checks.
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
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class HierarquiaListener extends PersistenceEventAdapter {

    private static final long serialVersionUID = -2120382183383825267L;

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Any failure here, including the checks' own messages, is rethrown through
        // PersistenceException.throwMe.
        try {
        	JdbcWrapper jdbc = event.getJdbcWrapper();
        	EntityMetaData entity = event.getEntity();
        	String mainObject = entity.getMainObject();
            String tabela = entity.getEntityObject(mainObject).getTable();

            DynamicVO vo = (DynamicVO) event.getVo();

            // Children are the rows whose parent column equals this record's key, so a node can
            // only be deleted after its whole subtree is gone.
            if (verificaSePossuiFilhos(tabela, jdbc, getKeyValue(entity, vo))){
            	throw new Exception("Esse registro possui filhos, eles devem ser excluídos primeiro.");
            }
            
            String entityName = entity.getName();
			if("ComponenteManufatura".equals(entityName)) {
				validarExclusaoComponenteManufatura(vo);
			}

        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } 
    }
    
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
    	EntityMetaData entity = event.getEntity();
    	String mainObject = entity.getMainObject();
        String tabela = entity.getEntityObject(mainObject).getTable();
        // The parent column is resolved outside the try block, so a failure here propagates
        // directly instead of going through PersistenceException.throwMe.
        String campoPai = MGEUtils.getNomeCampoPai(tabela, event.getJdbcWrapper());
        String campoGrau = "GRAU";
        BigDecimal codPai = null;
        
        try {
        	DynamicVO vo = (DynamicVO) event.getVo();
        	String entityName = entity.getName();
        	
        	int[] hierarchyMask = buildHierarchyMask(event);
        	BigDecimal hierarchyValue = getHierarchyValue(entity, vo, hierarchyMask);
        	
        	// A code whose integer value is zero is rejected before the mask validation runs.
        	if(hierarchyValue.intValue() == 0) {
				throw new Exception("O código deve ser informado.");
			}
        	
        	MGEUtils.validaCodigo(hierarchyValue, hierarchyMask);
        	
        	setProperties(event.getTargetDAO(), vo, event.getJdbcWrapper());
        	// A null result means the table has no analytic column, and the analytic derivation
        	// and the parent-analytic check are both skipped.
        	String campoAnalitico = getNomeCampoAnalitico(tabela, event.getJdbcWrapper());
        	
        	if (campoAnalitico != null){
        		if (vo.asString(campoAnalitico) == null){
		            int[] maskedPK = MGEUtils.getMaskedValue(hierarchyMask, hierarchyValue);
		            
		            // Only an empty analytic field is derived: when the last segment of the masked
		            // code is nonzero, the record becomes 'S', otherwise 'N'.
		            vo.setProperty(campoAnalitico, maskedPK[maskedPK.length-1] != 0 ? "S" : "N");
        		}
            }
            
            // The default getParentCode derives the parent from the mask and the code through
            // MGEUtils.getNivelAnterior; subclasses can override it.
            codPai = getParentCode(hierarchyMask, hierarchyValue, event);
            
            if (codPai != null && codPai.intValue() != 0 ) {
            	DynamicVO voPai = null;
            	voPai = getVoPai(codPai, entityName);
            	
            	// Children may only sit under synthetic records, so an analytic parent causes the
            	// insert to be rejected.
            	if (campoAnalitico != null && "S".equals(voPai.asString(campoAnalitico))) {
    				throw new Exception("O registro pai não pode ser analítico.");
    			}
            	
            	vo.setProperty(campoPai, codPai);
                // The level is one more than the parent's: a parent at GRAU 2 gives a child GRAU
                // 3.
                vo.setProperty(campoGrau, ((BigDecimal) voPai.asBigDecimal(campoGrau)).add(BigDecimal.ONE));
                
                if ("OrigemAtendimento".equals(entityName)) {
        			verificaIgualdadeTipoPaiTipoFilho(voPai, vo);
        		} else if ("CategoriaRecurso".equals(entityName)) {
        			validarTipoCategoriaRecurso(vo, event.getJdbcWrapper());
        		}
            } else {
            	// Top-level records point at the computed root code and start at GRAU 1.
            	vo.setProperty(campoPai, getCodigoraiz(event.getTargetDAO()));
                vo.setProperty(campoGrau, BigDecimal.ONE);
            }

            if("TGFLST".equals(tabela)) {
            	// In TGFLST, INFORMACODOBRA 'S' is allowed only on analytic rows.
            	if("S".equals(vo.asString("INFORMACODOBRA")) && !"S".equals(vo.asString(campoAnalitico))){
    				throw new Exception("Registro sintético não pode informar Cód. da Obra.");
				}
            }
        } catch (Exception e) {
            PersistenceException.throwMe(e);
            
        }
    }
    
    
    /**
     * This is an overridable hook; the default ignores the event and uses only the mask and the
     * code.
     */
    protected BigDecimal getParentCode(int[] hierarchyMask, BigDecimal hierarchyValue, PersistenceEvent event) throws MGEModelException {
    	return MGEUtils.getNivelAnterior(hierarchyMask, hierarchyValue);
    }

    /**
     * The default returns the single key value passed through BigDecimalUtil.getValueOrZero;
     * subclasses may compute the code differently.
     */
    protected BigDecimal getHierarchyValue(EntityMetaData entity, DynamicVO vo, int[] hierarchyMask) throws Exception {
    	return BigDecimalUtil.getValueOrZero(getKeyValue(entity, vo));    	
    }

    protected int[] buildHierarchyMask(PersistenceEvent event) throws MGEModelException {
    	EntityMetaData entity = event.getEntity();
        String entityName = entity.getName();
        return BuilderHierarqUtil.buildMascaraEntidade(entityName);
    }
    
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        EntityDAO dao = event.getTargetDAO();
        EntityMetaData emd = dao.getEntity();
        String tableName = emd.getEntityObject(emd.getMainObject()).getTable();
        JdbcWrapper jdbc = event.getJdbcWrapper();
        String nomeCampoAnalitico = getNomeCampoAnalitico(tableName, jdbc);
        
        // Tables without an analytic column get no update checks and no audit fields.
        if (nomeCampoAnalitico != null) {            
            ModifingFields mod = event.getModifingFields();
            DynamicVO vo = (DynamicVO) event.getVo();
            
            setProperties(dao, (DynamicVO) event.getVo(), jdbc);
            
            mod.setReavaliate(true);
            
            BigDecimal keyValue = getKeyValue(emd, vo);
            
            // When the analytic field changes and its old value was not 'S', the update is refused
            // if the record still has children.
            if(mod.isModifing(nomeCampoAnalitico) && !"S".equals(mod.getOldValue(nomeCampoAnalitico))) {
            	if (verificaSePossuiFilhos(tableName, jdbc, keyValue)) {
            		throw new PersistenceException("Registro não pode ser analítico, existem registros filhos.");
				}
			}
            
            if ("TGFLST".equals(tableName) && (mod.isModifing("INFORMACODOBRA") || mod.isModifing(nomeCampoAnalitico))) {
            	if ("S".equals(vo.asString("INFORMACODOBRA")) && !"S".equals(vo.asString(nomeCampoAnalitico))) {
            		throw new PersistenceException("Registro sintético não pode informar Cód. da Obra.");
            	}
			}
		
            if("OrigemAtendimento".equals(emd.getName())){
            	validarTipoRegistroPai(jdbc, mod, tableName,keyValue);
            	
            	// The parent code is re-read from the VO and compared with the negative root code,
            	// so top-level records skip the parent type check.
            	BigDecimal codPai = vo.asBigDecimal(MGEUtils.getNomeCampoPai(tableName, jdbc));

        		if(codPai.intValue() != getCodigoraiz(event.getTargetDAO()).intValue()){
        			verificaIgualdadeTipoPaiTipoFilho(getVoPai(codPai, "OrigemAtendimento"), vo);
        		}
        	} else if("CategoriaRecurso".equals(emd.getName())){
        		// CategoriaRecurso applies the same TIPO lock for records with children, then
        		// checks the child's TIPO against its parent found through TPRCRE's parent column.
        		validarTipoRegistroPai(jdbc, mod, tableName,keyValue);
        		validarTipoCategoriaRecurso(vo, jdbc);
        	}
    	}
    }
    
    @SuppressWarnings("unchecked")
    protected BigDecimal getKeyValue(EntityMetaData entity, DynamicVO vo) throws Exception {
		// Only the first key member is used, so these hierarchies rely on a single numeric key
		// column.
		EntityKeyMember member = (EntityKeyMember) entity.getEntityKey().getMembers().iterator().next();
		String campo = member.getFieldName();
		return (BigDecimal) vo.asBigDecimal(campo);
    }
    
    protected BigDecimal getCodigoraiz (EntityDAO dao) throws Exception {
		EntityKeyMember member = (EntityKeyMember) dao.getEntity().getEntityKey().getMembers().iterator().next();
		@SuppressWarnings("rawtypes")
		Map allFields = dao.getSQLProvider().getAllFieldsByName();
		EntityPropertyDescriptor epd = (EntityPropertyDescriptor) allFields.get(member.getFieldName());
		// The root code is '-' followed by replicate("9", size - 1), so its width follows the key
		// column's size in the DAO metadata.
		int size = epd.getColumnMetadata().getColumnSize();
		BigDecimal raiz = new BigDecimal("-"+StringUtils.replicate("9", size-1));
		return raiz;
	}
    
    	
	private String getNomeCampoAnalitico(String tabela, JdbcWrapper jdbc) throws Exception {
		jdbc.openSession();
		// Looks in TDDCAM, case-insensitively, for a column of the table named ANALITICO or
		// ANALITICA. The first match is returned as stored, or null when there is none.
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NOMECAMPO FROM TDDCAM WHERE UPPER(NOMETAB) = UPPER(?) AND UPPER(NOMECAMPO) IN('ANALITICO','ANALITICA')");
		pstm.setString(1, tabela);
		ResultSet rset = pstm.executeQuery();
		if(rset.next()) {
			return rset.getString(1);
		}
		return null;
	}
	
	private DynamicVO getVoPai(BigDecimal codPai, String entityName) throws Exception {
		DynamicVO voPai = null;
		try {
        	voPai = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, new Object[] {codPai});
        } catch (FinderException e) {
        	throw new Exception("Registro pai não encontrado: " + codPai);
        }
		return voPai;
	}

    private void setProperties(EntityDAO dao, DynamicVO vo, JdbcWrapper jdbc) throws Exception {
    	jdbc.openSession();
    	// Audit fields are set only when the entity maps them: CODUSU from the session's logged-in
    	// user, which is required, and DHALTER from the current clock.
    	if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("CODUSU")) {
            vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
        }
    	if (dao.getSQLProvider().getPersistentFieldsByName().containsKey("DHALTER")) {
    		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        }
     }

    private void verificaIgualdadeTipoPaiTipoFilho(DynamicVO voPai, DynamicVO voFilho) throws Exception {
    	// A parent whose TIPO is 'B' accepts children of any type; any other parent requires the
    	// child's TIPO to be equal to its own.
    	if(!"B".equals(voPai.asString("TIPO"))){	
    		if(!voFilho.getProperty("TIPO").equals(voPai.getProperty("TIPO"))){
            	throw new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai.");	
            }
    	}
	}
    
    private Boolean verificaSePossuiFilhos (String tableName, JdbcWrapper jdbc, BigDecimal keyValue) throws Exception {
    	Boolean possuiFilhos = false;
    	String nomeColunaPai = MGEUtils.getNomeCampoPai(tableName,jdbc);
    	jdbc.openSession();
    	NativeSql sql = new NativeSql(jdbc);
        // The table and parent column names are appended into the statement text, while the key is
        // bound as a parameter; the first row found is enough to answer.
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

	private void validarTipoRegistroPai(JdbcWrapper jdbc, ModifingFields modifiedFields, String tableName, BigDecimal keyValue)
			throws Exception, PersistenceException {
		// TIPO is locked only while the record has children; a leaf may change it freely.
		if(modifiedFields.isModifing("TIPO") && verificaSePossuiFilhos(tableName, jdbc,keyValue)){
			throw new PersistenceException("O Tipo do registro pai não pode ser alterado.");
		}
	}

	private void validarTipoCategoriaRecurso(DynamicVO voFilho, JdbcWrapper jdbc) throws Exception{
		BigDecimal codPai = voFilho.asBigDecimal(MGEUtils.getNomeCampoPai("TPRCRE", jdbc));
		// A zero or negative parent code, such as the negative root code, skips the check.
		if (codPai.doubleValue() > 0){
			DynamicVO voPai = null;
        	voPai = getVoPai(codPai, "CategoriaRecurso");
        	if(!voPai.asString("TIPO").equals(voFilho.asString("TIPO"))){
        		throw new Exception("O Tipo do registro filho não pode ser diferente do Tipo do registro pai.");	
        	}
		}
	}

	private void validarExclusaoComponenteManufatura(DynamicVO vo) throws Exception {
		Collection<DynamicVO> componenteManufaturaPAVOList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ComponenteManufaturaPA", "this.CODCPM = ?", new Object[]{ vo.asBigDecimal("CODCPM")}));
		// Only the first referencing ComponenteManufaturaPA row is reported, with its product's
		// code and description.
		if (!componenteManufaturaPAVOList.isEmpty()) {
			DynamicVO componenteManufaturaPAVO = componenteManufaturaPAVOList.iterator().next();
			DynamicVO produtoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[]{componenteManufaturaPAVO.asBigDecimal("CODPROD")});
			throw new Exception("Componente de Manufatura está sendo usado no Produto\n" + produtoVO.asBigDecimal("CODPROD") + " - " + produtoVO.asString("DESCRPROD") + ".\nNão pode ser excluído.");
		}
	}  

}
