/*
 * Keeps conference item details in line with their product identifiers, volume items and the
 * invoice's conference configuration. After insert and update, validarQtdMaior asks
 * ConferenciaHelper to check excess quantity when QTDAMAIOR is "C". Before update, a change to
 * QTDCONF does three things: a decrease is checked against identifier groups, QTDCONFVOLPAD is
 * recomputed, and under volume formation "D" the matching volume item is adjusted or a warning
 * status is set. Before delete, the item's identifiers and matching volume items are removed.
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
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class DetalhesConferenciaListener extends PersistenceEventAdapter {

	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarQtdMaior(vo);
	}

	public void afterUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarQtdMaior(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		DynamicVO oldVo = (DynamicVO) event.getOldVO();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// All of the update handling happens only when QTDCONF is among the fields being modified.
		if (modFields.isModifing("QTDCONF")) {

			BigDecimal qtdAnterior = oldVo.asBigDecimalOrZero("QTDCONF");
			BigDecimal qtdAtual = vo.asBigDecimalOrZero("QTDCONF");

			// Only a decrease in QTDCONF is checked against the identifier groups.
			if (qtdAtual.compareTo(qtdAnterior) < 0) {
				validarQtdIdentificadores(vo, event.getJdbcWrapper());
			}

			// Without CODVOL the standard-volume quantity equals QTDCONF. Otherwise
			// ConferenciaHelper converts it from the given volume. Both branches call
			// setReavaliate(true) after changing QTDCONFVOLPAD.
			if (vo.asString("CODVOL") == null) {
				vo.setProperty("QTDCONFVOLPAD", vo.asBigDecimal("QTDCONF"));
				modFields.setReavaliate(true);
			} else {
				vo.setProperty("QTDCONFVOLPAD", ConferenciaHelper.getVolumePadrao(vo.asBigDecimal("CODPROD"),
						vo.asString("CONTROLE"), vo.asString("CODVOL"), vo.asBigDecimal("QTDCONF")));
				modFields.setReavaliate(true);
			}

			// Finds the invoice header whose NUCONFATUAL points at this conference. When several
			// match, only the first is used.
			Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
					"this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));

			if (!notas.isEmpty()) {
				DynamicVO cabVO = (DynamicVO) notas.iterator().next();
		
				DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

				// The volume adjustments below apply only when the operation type's conference
				// configuration has FORMACAOVOLUMES "D". The session flag returns early and skips
				// them, but QTDCONFVOLPAD has already been updated.
				if ((configConfVO != null) && ("D"
						.equals(configConfVO.asString("FORMACAOVOLUMES")))) {

					if( ((Boolean)JapeSessionContext.getProperty("br.com.meldaria.ignorar.validacao.formacao.volumes", Boolean.FALSE)).booleanValue() == true) {
						return;
					}
					
					// On an increase the update still goes through; the service context only gets
					// status 2 and a message asking for the difference to be placed in a volume.
					if (oldVo.asDouble("QTDCONF") < vo.asDouble("QTDCONF")) {

						ServiceContext currentCx = ServiceContext.getCurrent();
						if (currentCx != null) {
							currentCx.setStatus(2);
							currentCx.setStatusMessage(
									"É necessário incluir a diferença acrescentada em um volume antes de finalizar a conferência.");
						}
					} else if (oldVo.asDouble("QTDCONF") > vo.asDouble("QTDCONF")) {

						// A decrease to zero or below throws. Removing the item is the way to
						// clear it.
						if (vo.asDouble("QTDCONF") <= 0) {
							throw new Exception(
									"Não é possível alterar a quantidade conferida para um valor menor ou igual a zero, caso deseje, remova o item conferido.");
						}
						// Decrescimo da quatindade conferida
						FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia",
								"this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
								new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"),
										vo.asString("CONTROLE"), vo.asString("CODVOL") });

						Collection itensVolume = dwfEntityFacade.findByDynamicFinder(finderItens);
						// With exactly one matching volume item, its QTD and QTDVOLPAD take the
						// new values, e.g. old 5 and new 3 sets QTD to 3. With several, only a
						// warning status is set. With none, nothing happens.
						if (!itensVolume.isEmpty()) {
							if (itensVolume.size() == 1) {
								PersistentLocalEntity persistentItemVolume = (PersistentLocalEntity) itensVolume
										.iterator().next();
								DynamicVO itemVolumeVO = (DynamicVO) persistentItemVolume.getValueObject();

								itemVolumeVO.setProperty("QTD", vo.asBigDecimal("QTDCONF"));
								itemVolumeVO.setProperty("QTDVOLPAD", vo.asBigDecimal("QTDCONFVOLPAD"));
								persistentItemVolume.setValueObject((EntityVO) itemVolumeVO);
							} else {
								ServiceContext currentCx = ServiceContext.getCurrent();
								if (currentCx != null) {
									currentCx.setStatus(2);
									currentCx.setStatusMessage(
											"É necessário remover a diferença subtraida em um dos volume que possui este produto antes de finalizar a conferência.");
								}
							}
						}

					}

				}
			}
		}
	}

	/**
	 * The inner query groups TGFIDPC rows of this NUCONF and SEQCONF by AGRUPAMENTO, and the outer
	 * COUNT gives the number of distinct groups. The method throws when the new QTDCONF is
	 * smaller. Example: 4 groups and QTDCONF lowered to 3 fails, while lowering to 4 passes.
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
					throw new Exception(String.format(
							"Qtd. identificadores (%s) maior que a qtd. conferida (%s).\n"
									+ "Remova os identificadores antes de alterar a qtd. conferida",
							qtdIdentificadores, qtdConf));
				}
			}

		} finally {
			// Runs on both success and the thrown exception, so the result set is closed either
			// way.
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Identifiers are removed by NUCONF and SEQCONF. Volume items are removed by NUCONF, CODPROD,
	 * CONTROLE and CODVOL without SEQCONF, so every volume item of that product, control and
	 * volume in the conference goes.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderIds = new FinderWrapper("IdentificadorProduto", "this.NUCONF = ? AND this.SEQCONF = ?",
				new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("SEQCONF") });
		dwfEntityFacade.removeByCriteria(finderIds);

		FinderWrapper finderItens = new FinderWrapper("ItemVolumeConferencia",
				"this.NUCONF = ? AND this.CODPROD = ? AND this.CONTROLE = ? AND this.CODVOL = ? ",
				new Object[] { vo.asBigDecimal("NUCONF"), vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"),
						vo.asString("CODVOL") });

		dwfEntityFacade.removeByCriteria(finderItens);
	}

	/**
	 * Uses the first invoice header of the conference. Nothing is checked unless the
	 * configuration's QTDAMAIOR is "C".
	 */
	private void validarQtdMaior(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection notas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
				"this.NUCONFATUAL = ? ", new Object[] { vo.asBigDecimal("NUCONF") }));
		if (!notas.isEmpty()) {
			DynamicVO cabVO = (DynamicVO) notas.iterator().next();
			
			DynamicVO configConfVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

			boolean ignorarControleLote;

			if ("C".equals(configConfVO.asString("QTDAMAIOR"))) {
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						vo.asBigDecimal("CODPROD"));
				Boolean permiteIgnorarLote = MGECoreParameter
						.getParameterAsBoolean("conferencia.permite.ignorar.controle.lote");
				Boolean conferenciaIgnoraControlePorLote = configConfVO.asBoolean("IGNORACONTROLELOTE");
				// Lot control is ignored only when all three hold: the product's TIPCONTEST is
				// "L", the system parameter allows it, and the conference configuration's
				// IGNORACONTROLELOTE is true.
				ignorarControleLote = (("L".equals(produtoVO.asString("TIPCONTEST")))
						&& (permiteIgnorarLote.booleanValue()) && conferenciaIgnoraControlePorLote.booleanValue());

				ConferenciaHelper conferenHelper = new ConferenciaHelper(cabVO);
				conferenHelper.validarQtdMaior(vo.asBigDecimal("CODPROD"), vo.asString("CONTROLE"), ignorarControleLote);
			}
		}
	}
}
