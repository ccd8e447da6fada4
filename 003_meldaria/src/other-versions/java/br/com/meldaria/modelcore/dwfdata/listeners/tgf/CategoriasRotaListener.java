/*
 * Keeps a history of route categories (CategoriasRota) by never editing a row in place. An insert
 * first checks CATEGORIA against TGFVEI, then deactivates other active rows with the same CODROTA
 * and CATEGORIA. An update becomes an insert of a copy that holds the new values, while the
 * original row gets its old values back with ATIVO = 'N'. Both handlers share the session flag
 * IGNORE, so the updates they issue themselves are not cloned again.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("serial")
public class CategoriasRotaListener extends PersistenceEventAdapter {
	/**
	 * Session property key; while it holds TRUE, beforeUpdate returns at once.
	 */
	public static final String IGNORE = CategoriasRotaListener.class.getName() + ".ignore.clone";
	
	// Para cada categoria cadastrada, validar se a categoria existe na tabela TGFVEI
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo   = (DynamicVO) event.getVo();

		NativeSql nativeSQL = new NativeSql(event.getJdbcWrapper());
		StringBuffer sql = new StringBuffer("");
		sql.append("SELECT DISTINCT CATEGORIA ");
		sql.append("FROM TGFVEI ");
		sql.append("WHERE CATEGORIA = ? ");
		sql.append("ORDER BY 1 ");

		nativeSQL.addParameter(vo.getProperty("CATEGORIA"));
		nativeSQL.appendSql(sql.toString());
		
		// Any row at all proves the category exists, so DISTINCT and ORDER BY do not change the
		// result of this test.
		ResultSet rs = nativeSQL.executeQuery();
		if (rs.next() == false) {
			throw new PersistenceException("Categoria de veículo inválida");
		}

		// Encontrar categorias com mesma rota e categoria de veículo, definindo-os como inativo
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			// Set so that the ATIVO = 'N' writes below reach beforeUpdate as plain updates rather
			// than producing clones. The finally block resets it to FALSE even when a write fails.
			JapeSession.putProperty(IGNORE, Boolean.TRUE);
			FinderWrapper finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? AND this.CATEGORIA = ? AND this.ATIVO = 'S' ", new Object[]{vo.getProperty("CODROTA"), vo.getProperty("CATEGORIA")});
			Collection<PersistentLocalEntity> entityCollection = dwfEntityFacade.findByDynamicFinder(finder);
			for (PersistentLocalEntity entity : entityCollection) {
				DynamicVO categoriaVO = (DynamicVO) entity.getValueObject();
				categoriaVO.setProperty("ATIVO", "N");
				entity.setValueObject(categoriaVO);
			}
		} finally {
			JapeSession.putProperty(IGNORE, Boolean.FALSE);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Updates made while the flag is on, such as the deactivations in beforeInsert, are saved
		// exactly as sent.
		if ((Boolean)JapeSession.getProperty(IGNORE, Boolean.FALSE)) return;
		
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		// Cria novo registro e remove primary key
		DynamicVO cloneVO = (DynamicVO) vo.buildClone();
		// Clearing DTALTER keeps the old row's value off the copy.
		cloneVO.setProperty("DTALTER", null);
		cloneVO.setPrimaryKey(null);
		
		// Adiciona nova categoria de rota com os dados alterados
		Boolean oldIgnoreProperty = (Boolean)JapeSession.getProperty(IGNORE);
		try {
			JapeSession.putProperty(IGNORE, Boolean.TRUE);
			PersistentLocalEntity catRatEntity = entityFacade.createEntity("CategoriasRota", (EntityVO) cloneVO);
			// The new row's key is published in the session under CategoriasRota.NEW_KEY, which is
			// the only way this handler hands it out.
			JapeSession.putProperty("CategoriasRota.NEW_KEY", catRatEntity.getPrimaryKey());
		} finally {
			// The previous flag value is put back rather than forced to FALSE, so a caller that
			// had already set it keeps its setting.
			JapeSession.putProperty(IGNORE, oldIgnoreProperty);
		}
		
		// muda o registro que foi alterado para inativo (voltanto todas as alterações do cliente) 
		for (Iterator iterator = ((DynamicVO)event.getOldVO()).iterator(); iterator.hasNext();) {
			VOProperty voProperty = (VOProperty)iterator.next();
			// Copying each old property over the incoming VO undoes every user change on this row,
			// so the changes survive only in the copy.
			vo.setProperty(voProperty.getName(), voProperty.getValue());
		}

		vo.setProperty("ATIVO", "N");
		// The handler changed fields the caller did not send, namely ATIVO and the reverted
		// values, so the framework is told to reevaluate the modified fields.
		modifingFields.setReavaliate(true);
	}

}
