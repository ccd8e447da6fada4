/*
 * Keeps note layouts consistent with the operation types that use them. A layout cannot be flagged
 * default when another layout is already default for the same movement type and module; this is
 * checked on insert and on updates touching TIPMOV or PADRAO. The movement type cannot change
 * while any TipoOperacao points at the layout. Deleting a layout first detaches it from every
 * TipoOperacao that references it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class LayoutNotaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaLayoutPadraoMovimento(vo, event.getJdbcWrapper());
	}
	
	/**
	 * Runs only when PADRAO is "S". Looks for another default layout with the same TIPMOV and
	 * MODULO. When NULAYOUT is known the row itself is excluded, so re-saving the current default
	 * does not clash with itself.
	 */
	private void validaLayoutPadraoMovimento(DynamicVO vo, JdbcWrapper jdbc) throws java.lang.Exception {
		if ("S".equals(vo.getProperty("PADRAO"))) {
			BigDecimal nuLayout = (BigDecimal) vo.getProperty("NULAYOUT");
			String tipMov = (String) vo.getProperty("TIPMOV");
			BigDecimal modulo = (BigDecimal) vo.getProperty("MODULO");
			NativeSql nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql("SELECT 1 FROM TGFLAY WHERE TIPMOV = ? AND PADRAO = 'S' AND MODULO = ?");
			nativeSql.addParameter(tipMov);
			nativeSql.addParameter(modulo);
			// If NULAYOUT is null, any existing default for the pair counts as a conflict.
			if (nuLayout != null) {
				nativeSql.appendSql(" AND NULAYOUT <> ?");
				nativeSql.addParameter(nuLayout);
			}
			
			ResultSet rs = nativeSql.executeQuery();
			if (rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05155", new PersistenceException("Já existe padrão para este tipo de movimento."));
			}
		}
	}

	@SuppressWarnings("unchecked")
    @Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO layoutNotaVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields= event.getModifingFields();
		
		// A TIPMOV change is tested first and also runs the default check, so a change to both
		// fields runs that check once.
		if (modifingFields.isModifing("TIPMOV")) {
			BigDecimal nuLayout = (BigDecimal) layoutNotaVO.getProperty("NULAYOUT");
			String tipMov = (String) layoutNotaVO.getProperty("TIPMOV");
			Collection<PersistentLocalEntity> tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.NULAYOUT = ?", new Object[]{nuLayout}));
			// Any linked TipoOperacao blocks the change; the default check runs only when none is
			// found.
			if (!tops.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05156", new IllegalStateException("Existem TOPs vinculadas ao layout " + '\"' + nuLayout + '\"' + " com o tipo de movimento " + '\"' + tipMov + '\"' + ". É necessário remover as TOPs para alterar o tipo de movimento."));
			}
			validaLayoutPadraoMovimento(layoutNotaVO, event.getJdbcWrapper());
		} else if(modifingFields.isModifing("PADRAO")) {
			validaLayoutPadraoMovimento(layoutNotaVO, event.getJdbcWrapper());
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO layoutNotaVO = (DynamicVO) event.getVo();
		Collection<PersistentLocalEntity> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.NULAYOUT = ?", new Object[]{layoutNotaVO.getProperty("NULAYOUT")}));
		// Each referencing TipoOperacao has NULAYOUT set to null and written back before the
		// layout row is removed, so none is left pointing at a deleted layout.
		for (PersistentLocalEntity topEntity : topsEntity) {
			DynamicVO topVO = (DynamicVO) topEntity.getValueObject();
			topVO.setProperty("NULAYOUT", null);
			topEntity.setValueObject((EntityVO) topVO);
		}
	}
}
