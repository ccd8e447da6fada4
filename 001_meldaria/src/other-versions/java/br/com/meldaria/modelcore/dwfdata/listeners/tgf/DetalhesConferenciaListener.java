/*
 * Keeps conference detail rows in step with their identifiers, volume items and the note's
 * conference settings. After insert and update it finds the CabecalhoNota whose NUCONFATUAL equals
 * NUCONF and, when the configuration's QTDAMAIOR is C, hands an over-quantity check to
 * ConferenciaHelper. Before update, a changed QTDCONF is checked against identifier groups when
 * lowered and QTDCONFVOLPAD is recomputed. Under volume formation mode D, it then either sets a
 * status message or syncs a single matching volume item. Before delete it removes the row's
 * identifiers and matching volume items.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class DetalhesConferenciaListener extends PersistenceEventAdapter {

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarQtdMaior(vo);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarQtdMaior(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final ModifingFields modFields = event.getModifingFields();
		final DynamicVO vo = (DynamicVO) event.getVo();
		final DynamicVO oldVo = (DynamicVO) event.getOldVO();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		if (modFields.isModifing("QTDCONF")) {
			BigDecimal qtdAnterior = oldVo.asBigDecimalOrZero("QTDCONF");
			BigDecimal qtdAtual = vo.asBigDecimalOrZero("QTDCONF");
			
			// Only a decrease can leave more identifier groups than conferred units, so only then
			// is the identifier count queried.
			if (qtdAtual.compareTo(qtdAnterior) < 0) {
				validarQtdIdentificadores(vo, event.getJdbcWrapper());
			}

			// Without a volume unit the conferred quantity is stored as the standard-unit
			// quantity; otherwise ConferenciaHelper converts it. Both branches flag reevaluation
			// because QTDCONFVOLPAD was changed inside the listener.
			if (vo.asString("CODVOL") == null) {
				vo.setProperty("QTDCONFVOLPAD", vo.asBigDecimal("QTDCONF"));
				modFields.setReavaliate(true);
			} else {
				vo.setProperty("QTDCONFVOLPAD", ConferenciaHelper.getVolumePadrao(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), vo.asString("CODVOL"), vo.asBigDecimal("QTDCONF")));
				modFields.setReavaliate(true);
			}

			final Collection<DynamicVO> notas = dwfEntityFacade
					.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));
			// When several notes share the conference number, only the first one returned is used.
			if (!notas.isEmpty()) {
				final DynamicVO cabVO = (DynamicVO) notas.iterator().next();
				final DynamicVO configConfVO = 	cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
			
				if( (configConfVO != null) && ("D".equals(configConfVO.asString("FORMACAOVOLUMES"))) ) {
					// This session flag skips all of the volume-formation handling below.
					if ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.ignorar.validacao.formacao.volumes", Boolean.FALSE)) {
						return;
					}
					// An increase is not rejected. It sets service status 2 with a message asking
					// for the difference to be put into a volume, then returns without error.
					if (oldVo.asDouble("QTDCONF") < vo.asDouble("QTDCONF")) {
						ServiceContext currentCx = ServiceContext.getCurrent();
						if (currentCx != null) {
							currentCx.setStatus(2);
							currentCx.setStatusMessage("É necessário incluir a diferença acrescentada em um volume antes de finalizar a conferência.");
						}
						return;
					} else if (oldVo.asDouble("QTDCONF") > vo.asDouble("QTDCONF")) {
						// A decrease down to zero or below is rejected. For example, lowering 5 to
						// 0 throws CORE_E02450, while 5 to 3 goes on to the volume items.
						if (vo.asDouble("QTDCONF") <= 0) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02450",
									new Exception("Não é possível alterar a quantidade conferida para um valor menor ou igual a zero, caso deseje, remova o item conferido."));
						} else {
							// Volume items are matched by conference, product, control and volume
							// unit, the same criteria beforeDelete uses.
							FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
									new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), vo.asString("CODVOL") });

							Collection<PersistentLocalEntity> itensVolume = dwfEntityFacade.findByDynamicFinder(finderItens);
							// With no volume item there is nothing to sync. With exactly one, it
							// takes the new QTDCONF and QTDCONFVOLPAD, saved through
							// setValueObject. With more than one, the listener cannot choose which
							// to reduce, so it only sets a status message.
							if (itensVolume.isEmpty()) {
								return;
							} else if (itensVolume.size() == 1) {
								PersistentLocalEntity persistentItemVolume = itensVolume.iterator().next();
								DynamicVO itemVolumeVO = (DynamicVO) persistentItemVolume.getValueObject();
								itemVolumeVO.setProperty("QTD", vo.asBigDecimal("QTDCONF"));
								itemVolumeVO.setProperty("QTDVOLPAD", vo.asBigDecimal("QTDCONFVOLPAD"));
								persistentItemVolume.setValueObject((EntityVO) itemVolumeVO);
							} else {
								ServiceContext currentCx = ServiceContext.getCurrent();
								if (currentCx != null) {
									currentCx.setStatus(2);
									currentCx.setStatusMessage("É necessário remover a diferença subtraida em um dos volume que possui este produto antes de finalizar a conferência.");
								}
								return;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Counts the distinct AGRUPAMENTO values in TGFIDPC for this NUCONF and SEQCONF, and throws
	 * when the new QTDCONF is below that count. For example, with 3 groups, lowering QTDCONF to 2
	 * fails and lowering it to 3 passes.
	 */
	private void validarQtdIdentificadores(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
		NativeSql queIds = new NativeSql(jdbcWrapper);
		queIds.appendSql(" SELECT ");
		queIds.appendSql("    COUNT (1) ");
		queIds.appendSql(" FROM ( ");
		queIds.appendSql("    SELECT ");
		queIds.appendSql("       AGRUPAMENTO ");
		queIds.appendSql("    FROM ");
		queIds.appendSql("       TGFIDPC ");
		queIds.appendSql("    WHERE ");
		queIds.appendSql("       NUCONF = :NUCONF ");
		queIds.appendSql("       AND SEQCONF = :SEQCONF ");
		queIds.appendSql("    GROUP BY AGRUPAMENTO ");
		queIds.appendSql(" ) ");
		queIds.setNamedParameter("NUCONF", vo.asBigDecimal("NUCONF"));
		queIds.setNamedParameter("SEQCONF", vo.asBigDecimal("SEQCONF"));
		ResultSet rset = null;
		try {
			rset = queIds.executeQuery();
			if (rset.next()) {
				BigDecimal qtdConf = vo.asBigDecimalOrZero("QTDCONF");
				BigDecimal qtdIdentificadores = rset.getBigDecimal(1);
				if (qtdConf.compareTo(qtdIdentificadores) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02451",
							new Exception(String.format("Qtd. identificadores (%s) maior que a qtd. conferida (%s).\nRemova os identificadores antes de alterar a qtd. conferida", qtdIdentificadores, qtdConf)));
				}								
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Clears dependent rows before the detail is removed. It deletes every identifier for this
	 * NUCONF and SEQCONF, then the volume items matching NUCONF, CODPROD, CONTROLE and CODVOL.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO vo = (DynamicVO) event.getVo();
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper finderIds = new FinderWrapper("IdentificadorProduto", "this.NUCONF = ? AND this.SEQCONF = ?", new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("SEQCONF") });
		dwfEntityFacade.removeByCriteria(finderIds);

		FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
				new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), vo.asString("CODVOL") });
		dwfEntityFacade.removeByCriteria(finderItens);
	}

	/**
	 * Looks up the note whose current conference is this row's NUCONF. With no such note nothing
	 * is checked, and only a QTDAMAIOR setting of C triggers the helper.
	 */
	private void validarQtdMaior(DynamicVO vo) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final Collection<DynamicVO> notas = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));
		if (!notas.isEmpty()) {
			DynamicVO cabVO = (DynamicVO) notas.iterator().next();
			DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
			if ("C".equals(configConfVO.asString("QTDAMAIOR"))) {

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", vo.asBigDecimal("CODPROD"));

				Boolean permiteIgnorarLote = MGECoreParameter.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
				Boolean conferenciaIgnoraControlePorLote = configConfVO.asBoolean("IGNORACONTROLELOTE");
				// Lot control is ignored only when all three hold: the product's TIPCONTEST is L,
				// the conferencia.permite.ignorar.controle.lote parameter is true, and the
				// configuration's IGNORACONTROLELOTE is true.
				Boolean ignorarControleLote = "L".equals(produtoVO.asString("TIPCONTEST")) && permiteIgnorarLote && conferenciaIgnoraControlePorLote;
				
				ConferenciaHelper conferenHelper = new ConferenciaHelper(cabVO);
				conferenHelper.validarQtdMaior(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), ignorarControleLote);
			}
		}
	}
}
