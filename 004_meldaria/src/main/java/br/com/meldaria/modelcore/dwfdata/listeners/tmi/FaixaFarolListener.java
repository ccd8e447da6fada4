/*
 * Keeps FaixaFarol records (table TMIFME) of a base meta in step with the metas created as its
 * breaks. Insert numbers the new record in ORDEMAVAL and copies it to every break meta listed in
 * QuebraMetaLigacoes. Update copies the changed fields into the break metas' FaixaFarol that have
 * the same FAROL, and delete removes those records. Each hook first loads the owning
 * MetaGestaoIndicadores row and touches break metas only when its CODINSTQUEBRA is set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class FaixaFarolListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO fmeVO = (DynamicVO) event.getVo();

		JdbcWrapper jdbc = null;

		try {
			// A separate JDBC session is opened just for the count and is closed in the outer
			// finally, even when the query throws.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queNumFarol = new NativeSql(jdbc);
			// COUNT(FAROL) counts rows of the same NUMET whose FAROL is not null. ORDEMAVAL
			// becomes that count plus one, so with 3 existing records the new one gets 4.
			queNumFarol.appendSql("SELECT COUNT(FAROL) FROM TMIFME WHERE NUMET = :NUMET");
			queNumFarol.setNamedParameter("NUMET", fmeVO.asBigDecimal("NUMET"));
			ResultSet rset = null;
			try {
				rset = queNumFarol.executeQuery();
				if (rset.next()) {
					fmeVO.setProperty("ORDEMAVAL", BigDecimal.valueOf(rset.getInt(1) + 1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The owning meta must exist, since its CODINSTQUEBRA is read directly from the result.
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { fmeVO.asBigDecimal("NUMET") });
		
		/* Sera criado a faixa farol para todas as quebras de meta */
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			Collection<DynamicVO> quebraMetaLigacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("QuebraMetaLigacoes",
					"this.NUMETBASE = ?", new Object[] { fmeVO.asBigDecimal("NUMET") }));
			for (DynamicVO quebraLigacoesVO : quebraMetaLigacoes) {
				// Each clone is built after ORDEMAVAL was set above, so it carries the same order
				// value; only NUMET is switched to the break meta's NUMETQUEBRA.
				DynamicVO fmeCloneVO = fmeVO.buildClone();
				fmeCloneVO.setProperty("NUMET", quebraLigacoesVO.asBigDecimal("NUMETQUEBRA"));
				dwfEntityFacade.createEntity("FaixaFarol", (EntityVO) fmeCloneVO);
			}
		}
		
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO fmeVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { fmeVO.asBigDecimal("NUMET") });
		
		/* Sera atualizada a faixa farol para todas as quebras de meta caso seja alterado a faixa farol base */
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			// Targets are the FaixaFarol records of every meta linked as a break of this one
			// through TMIQUEL.NUMETBASE that share this record's current FAROL value.
			Collection<PersistentLocalEntity> faixasFarois = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FaixaFarol",
					"EXISTS(SELECT 1 FROM TMIQUEL quel WHERE quel.NUMETQUEBRA = this.NUMET AND quel.NUMETBASE = ?) "
					+ "AND this.FAROL = ?", new Object[] { fmeVO.asBigDecimal("NUMET"), fmeVO.asBigDecimal("FAROL") }));
			for (PersistentLocalEntity faixaEntity: faixasFarois) {
				DynamicVO faixaVO = (DynamicVO) faixaEntity.getValueObject();
				// Only the fields changed in this update are copied, each taking its value from
				// the updated record. Other fields of the break record keep their own values.
				for (String modField : event.getModifingFields().keySet()) {
					faixaVO.setProperty(modField, fmeVO.getProperty(modField));
				}
				faixaEntity.setValueObject((EntityVO) faixaVO);
			}
		}
		
	}
	
	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		DynamicVO fmeVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO metaBaseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { fmeVO.asBigDecimal("NUMET") });
		
		/* Sera excluida a faixa farol para todas as quebras de meta */
		if (metaBaseVO.asBigDecimal("CODINSTQUEBRA") != null) {
			// A single criteria call deletes the records with the same FAROL in all break metas of
			// this base meta.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("FaixaFarol",
					"EXISTS(SELECT 1 FROM TMIQUEL quel WHERE quel.NUMETQUEBRA = this.NUMET AND quel.NUMETBASE = ?) "
					+ "AND this.FAROL = ?", new Object[] { fmeVO.asBigDecimal("NUMET"), fmeVO.asBigDecimal("FAROL") }));
		}
	}
	
}
