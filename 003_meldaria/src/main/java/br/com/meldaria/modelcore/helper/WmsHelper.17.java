package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemConferenciaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import org.jdom.Element;

public class WmsHelper {

	/**
	 * Sends the given notes to the WMS as one receipt on one dock. The result has qtdProc,
	 * qtdProcErro and one "nota" element per skipped note with its reason.
	 */
	public static Element processaEnvioRecebimentoWms(
												JdbcWrapper jdbc
												, EntityFacade dwfEntityFacade
												, List<BigDecimal> listNuNota
												, Date dataRecebimento
												, BigDecimal docaRecebimento
												, BigDecimal veiculoRecebimento
												, BigDecimal transportadoraRecebimento
	) throws Exception {
		// Evita dois recebimentos simultâneos na mesma doca
		try {
			// Lock key per dock, e.g. dock 7 gives "recebimento.doca:7". A failed lock is turned
			// into a message asking for another dock.
			TXLock.getSingleton().lockResource(new StringBuilder("recebimento.doca:").append(docaRecebimento).toString(), false);
		} catch (TXLock.LockNotAcquiredException e) {
			throw new IllegalStateException("Já existe recebimento em andamento para a doca " + docaRecebimento + ". Selecione outra.");
		}

		// A single note cannot mix companies, so the query is skipped.
		if (listNuNota.size() > 1) {
			if (temMultiplasEmpresas(listNuNota, dwfEntityFacade)) {
				throw new Exception("Não permitido envio de Notas de empresas diferentes no mesmo Recebimento no WMS.");
			}
		}

		PersistentLocalEntity entityDoca = dwfEntityFacade.findEntityByPrimaryKey("Doca", new Object[]{docaRecebimento});
		DynamicVO docaVO = (DynamicVO) entityDoca.getValueObject();
		// A dock in situation "O" or "R" is refused. "R" is the value this method writes once a
		// receipt is sent, so a dock cannot take a second receipt while it is still marked that
		// way.
		if ("O-R".indexOf(docaVO.asString("SITUACAO")) > -1) {
			throw new Exception("A Doca " + docaRecebimento + " não está disponível.");
		}

		if (transportadoraRecebimento.intValue() > 0) {
			NativeSql queLocalizaAgendamento = new NativeSql(jdbc);
			queLocalizaAgendamento.loadSql(WmsHelper.class, "WmsHelper_queLocalizaAgendamentoDescarga.sql");
			queLocalizaAgendamento.setNamedParameter("CODTRANSP", transportadoraRecebimento);
			ResultSet rsQueLocalizaAgendamento = queLocalizaAgendamento.executeQuery();
			if (rsQueLocalizaAgendamento.next() && rsQueLocalizaAgendamento.getInt("QTDPENDENTE") == 0) {
				throw new Exception("Agenda de descarga pendente para o Veículo/Transportador informados não foi localizada.");
			}
		}

		AuthenticationInfo authInfo = (AuthenticationInfo)ServiceContext.getCurrent().getAutentication();
		BigDecimal codUsuLogado = authInfo.getUserID();

		BigDecimal nuRecebimento = BigDecimal.ZERO;
		NativeSql queBuscaProdSemCodBarras = new NativeSql(jdbc);
		queBuscaProdSemCodBarras.setReuseStatements(true);
		queBuscaProdSemCodBarras.loadSql(WmsHelper.class, "WmsHelper_queBuscaProdSemCodBarras.sql");
		NativeSql queItensNotaRecebimento = new NativeSql(jdbc);
		queItensNotaRecebimento.setReuseStatements(true);
		queItensNotaRecebimento.loadSql(WmsHelper.class, "WmsHelper_queItensNotaRecebimento.sql");

		Element notas = new Element("notas");

		// Busca as informações dos pedidos solicitados
		for (BigDecimal nuNota : listNuNota) {
			PersistentLocalEntity entityCabNota = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
			DynamicVO cabVO = (DynamicVO) entityCabNota.getValueObject();
            String tipMov = cabVO.asString("TIPMOV");
            BigDecimal numNota = cabVO.asBigDecimal("NUMNOTA");

			// Failures that throw, as here, abort the whole batch. Failures sent through
			// buildBlacklistRecebimentoWms only skip the current note and are reported back.
			if ("O".equals(tipMov) && !cabVO.asBoolean("PENDENTE")) {
				throw new Exception("O pedido (" + nuNota + ") não está pendente.");
			}

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			// A zero NUMNOTA is refused only when the TOP's BASENUMERACAO is "S".
			if (cabVO.asInt("NUMNOTA") == 0) {
				if ("S".equals(topVO.asString("BASENUMERACAO"))) {
					throw new Exception("O número da nota deve ser diferente de zero. Nota número único: " + nuNota + ".");
				}
			}

        	if ("B".equals(topVO.asString("TIPATUALWMS"))) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP " + topVO.asInt("CODTIPOPER") + " não está configurada para dar entrada de estoque no WMS."));
				continue;
        	}

			if ("N".equals(topVO.asString("UTILIZAWMS"))) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "A TOP não está configurada para utilizar o WMS."));
				continue;
        	}

			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{cabVO.asBigDecimal("CODEMP")});
			if (!empresaVO.asBoolean("UTILIZAWMS")) {
				throw new Exception("A Empresa " + empresaVO.asInt("CODEMP") + " não está configurada para utilizar o WMS.");
			}

			// Verifica se existem itens para envio
			queItensNotaRecebimento.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsQueItensNotaRecebimento = queItensNotaRecebimento.executeQuery();
			// This next() consumes the first item row, so the do-while further down has to write
			// that row before advancing. A plain while loop would drop the first item.
			boolean temItensNotaRecebimento = rsQueItensNotaRecebimento.next();
			if (!temItensNotaRecebimento) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Não existem itens controlados pelo WMS pendentes de envio nesta nota."));
				continue;
			}

	       if ("C-D".indexOf(tipMov) > -1) {
                if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                    // Purchase and return notes that are not yet confirmed are confirmed here. If
                    // confirmation asks for releases, the note is skipped instead of sent.
                    JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.TRUE);
                    BarramentoRegra bRegras = BarramentoRegra.build(CACHelper.class, "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
                    ConfirmacaoNotaHelper.confirmarNota(nuNota, bRegras, false, true);
                    if (bRegras.getLiberacoesSolicitadas() != null && !bRegras.getLiberacoesSolicitadas().isEmpty()) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Liberações pendentes"));
                        continue;
                    }
				} else {
					int tpEmisNfe = cabVO.asInt("TPEMISNFE");

					// An unapproved NFe is accepted only with TPEMISNFE 2 or 9, or with 4 plus a
					// NUMREGDPEC filled in.
					if (ComercialUtils.ehNFE(cabVO) && !"A".equals(cabVO.asString("STATUSNFE")) && (tpEmisNfe != 2 && tpEmisNfe != 9 && (tpEmisNfe != 4 || cabVO.asString("NUMREGDPEC").isEmpty()))) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Para enviar para o WMS a NFe deve estar aprovada ou em contingência."));
	                    continue;
					}
				}
			}

			// Freight charged on the note must already have a freight financial entry (RECDESP -1,
			// DESDOBDUPL 'F') or be linked through FreteNotaFinanceiro.
			if (!cabVO.asBoolean("TIPFRETE") && cabVO.asDouble("VLRFRETE") > 0.0) {
				Collection<?> financeiroFrete = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.RECDESP = -1 AND this.DESDOBDUPL = 'F'", new Object[]{nuNota}));
				if (financeiroFrete.isEmpty()) {
					if (!possuiFreteMultiplasNotas(dwfEntityFacade, nuNota)) {
						notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Financeiro do frete deve ser lançado primeiro"));
						continue;
					}
				}
			}

			// Verifica se existem itens sem código de barras cadastrado
			Collection<PersistentLocalEntity> itensEntityVO = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? and EXISTS(SELECT 1 FROM TGFPRO P WHERE P.CODPROD = this.CODPROD AND P.UTILIZAWMS = 'S')", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			boolean existeProdutoSemCodBarras = false;
			for (PersistentLocalEntity itemNotaEntity : itensEntityVO) {
				DynamicVO itemVO = (DynamicVO) itemNotaEntity.getValueObject();
				queBuscaProdSemCodBarras.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
				queBuscaProdSemCodBarras.setNamedParameter("CODVOL", itemVO.asString("CODVOL"));
				queBuscaProdSemCodBarras.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
				ResultSet rsQueBuscaProdSemCodBarras = null;
				try	{
					 rsQueBuscaProdSemCodBarras = queBuscaProdSemCodBarras.executeQuery();

					 // The loop keeps going while products have a barcode. At the first product
					 // without one, it sets the flag and breaks, and the finally block closes the
					 // result set before the break takes effect.
					 if (!rsQueBuscaProdSemCodBarras.next() || rsQueBuscaProdSemCodBarras.getInt("QTDSEMCODBARRA") <= 0 || existeProdutoSemCodBarras) {
						 continue;
					 }
					 existeProdutoSemCodBarras = true;
				} finally {
					JdbcUtils.closeResultSet(rsQueBuscaProdSemCodBarras);
				}
				break;
			}
			if (existeProdutoSemCodBarras) {
				notas.addContent(buildBlacklistRecebimentoWms(numNota.toString(), "Um ou mais produtos da nota não possuem código de barras cadastrado."));
				continue;
			}

			// Only the first accepted note creates the Recebimento header. Later notes attach to
			// the same NURECEBIMENTO, so CONFFINAL and USACONFPARCIAL follow the first accepted
			// note's TOP.
			if (nuRecebimento.intValue() == 0) {
				DynamicVO recebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Recebimento");
				recebimentoVO.setProperty("NUNOTA", nuNota);
				recebimentoVO.setProperty("CODDOCA", docaRecebimento);
				recebimentoVO.setProperty("CODENDDOCA", docaVO.asBigDecimal("CODEND"));
				// Without a date, today's date with the time cleared is used.
				recebimentoVO.setProperty("DTRECEBIMENTO", dataRecebimento == null ? TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())) : dataRecebimento);
				recebimentoVO.setProperty("SITUACAO", BigDecimal.ZERO );
				recebimentoVO.setProperty("CODUSU", codUsuLogado);
				recebimentoVO.setProperty("DTALTER", TimeUtils.getNow());
				String permConfParcialWMS = topVO.asString("PERMCONFPARCIALWMS");
				// When the TOP allows partial conference, the receipt starts with CONFFINAL "N".
				recebimentoVO.setProperty("CONFFINAL", "S".equals(permConfParcialWMS) ? "N" : "S");
				recebimentoVO.setProperty("USACONFPARCIAL", permConfParcialWMS);

				PersistentLocalEntity entityRecebimento = dwfEntityFacade.createEntity("Recebimento", (EntityVO) recebimentoVO);
				nuRecebimento = ((DynamicVO)entityRecebimento.getValueObject()).asBigDecimal("NURECEBIMENTO");
			}

			DynamicVO notasRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotasRecebimento");
			notasRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
			notasRecebimentoVO.setProperty("NUNOTA", nuNota);
			dwfEntityFacade.createEntity("NotasRecebimento", (EntityVO) notasRecebimentoVO);
			// The cursor already sits on the first item from the emptiness check, so every pending
			// item of the note becomes an ItemNotaRecebimento under the shared receipt.
			do {
				gerarItemNotaRecebimento(dwfEntityFacade, nuRecebimento, nuNota, rsQueItensNotaRecebimento);
			} while (rsQueItensNotaRecebimento.next());

			// The transporter is written to the note header only when positive. The vehicle is
			// written only alongside a transporter.
			if (transportadoraRecebimento.intValue() > 0) {
				cabVO.setProperty("CODPARCTRANSP", transportadoraRecebimento);
				if (veiculoRecebimento.intValue() > 0) {
					cabVO.setProperty("CODVEICULO", veiculoRecebimento);
				}
				entityCabNota.setValueObject((EntityVO) cabVO);
			}
		}

		// Each rejected note adds exactly one "nota" element, and any other failure throws
		// instead. The difference is therefore the accepted count. For example, 5 notes with 2
		// rejected gives qtdProc 3 and qtdProcErro 2.
		int qtdProcessadaErro = notas.getContentSize();
		int qtdProcessada = listNuNota.size() - qtdProcessadaErro;
		// The dock is marked "R" only if at least one note was accepted. If every note is
		// rejected, the dock keeps its situation.
		if (qtdProcessada > 0) {
			docaVO.setProperty("SITUACAO", "R");
			entityDoca.setValueObject((EntityVO) docaVO);
		}

		Element retorno = new Element("retorno");
		XMLUtils.addAttributeElement(retorno, "qtdProc", qtdProcessada);
		XMLUtils.addAttributeElement(retorno, "qtdProcErro", qtdProcessadaErro);
		retorno.addContent(notas);
		return retorno;
	}

	private static boolean possuiFreteMultiplasNotas(EntityFacade dwfEntityFacade, BigDecimal nuNota) throws Exception {
		if (dwfEntityFacade.findByDynamicFinder(new FinderWrapper("FreteNotaFinanceiro", "this.NUNOTA = ? ", new Object[]{nuNota})).size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts distinct companies among the notes, ignoring companies with UTILIZAWMS = 'N'. Notes
	 * from those companies are rejected later by the company check in the loop.
	 */
	private static boolean temMultiplasEmpresas(Collection<BigDecimal> nuNotas, EntityFacade dwfEntityFacade) throws Exception {
		boolean temMultiplasEmpresas = false;

		NativeSql nativeSql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
		nativeSql.appendSql(" SELECT COUNT (DISTINCT EMP.CODEMP) AS CONTADOR ");
		nativeSql.appendSql("   FROM TGFCAB CAB, TGFEMP EMP ");
		nativeSql.appendSql("  WHERE CAB.NUNOTA IN (" + StringUtils.joinArray(nuNotas.toArray(), ",") + ") ");
		nativeSql.appendSql("    AND CAB.CODEMP = EMP.CODEMP ");
		nativeSql.appendSql("    AND EMP.UTILIZAWMS <> 'N' ");

		ResultSet rs = nativeSql.executeQuery();
		while (rs.next()) {
			temMultiplasEmpresas = rs.getInt("CONTADOR") > 1;
		}
		JdbcUtils.closeResultSet(rs);
		return temMultiplasEmpresas;
	}

	private static void gerarItemNotaRecebimento(EntityFacade dwfEntityFacade, BigDecimal nuRecebimento, BigDecimal nuNota, ResultSet rsQueItensNotaRecebimento) throws SQLException, Exception {
		DynamicVO itemNotaRecebimentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNotaRecebimento");
		itemNotaRecebimentoVO.setProperty("NUNOTA", nuNota);
		itemNotaRecebimentoVO.setProperty("NURECEBIMENTO", nuRecebimento);
		itemNotaRecebimentoVO.setProperty("SEQNOTA", rsQueItensNotaRecebimento.getBigDecimal("SEQUENCIA"));
		itemNotaRecebimentoVO.setProperty("QTDWMS", rsQueItensNotaRecebimento.getBigDecimal("QTDENVIAR"));
		dwfEntityFacade.createEntity("ItemNotaRecebimento", (EntityVO) itemNotaRecebimentoVO);
	}

	/**
	 * numNota here is the note's NUMNOTA, not its NUNOTA.
	 */
	private static Element buildBlacklistRecebimentoWms(String numNota, String motivo) {
		Element nota = new Element("nota");
		nota.setAttribute("numNota", numNota);
		nota.setAttribute("motivo", motivo);
		return nota;
	}

	/**
	 * Writes one ItemConferencia clone per lot child. Each quantity is converted from
	 * codVolExplosaoLote to the product's own CODVOL.
	 */
	public static void explodirLoteRecontagem(ItemConferenciaVO itemConfVO, Element quantidadesLoteElement, String codVolExplosaoLote) throws Exception {
		List<Element> itensRecontagem = quantidadesLoteElement.getChildren();
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		NativeSql sqlProxCoi = null;
		ResultSet rset = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlProxCoi = new NativeSql(jdbc);
			sqlProxCoi.setReuseStatements(true);
			sqlProxCoi.appendSql(" SELECT MAX(SEQUENCIA) + 1 AS SEQ ");
			sqlProxCoi.appendSql(" FROM TGWCOI ");
			sqlProxCoi.appendSql(" WHERE NUCONFERENCIA = :NUCONFERENCIA ");
			sqlProxCoi.appendSql("   AND CODPROD = :CODPROD ");
			sqlProxCoi.appendSql("   AND TIPOVOLUME = :TIPOVOLUME ");
			sqlProxCoi.appendSql("   AND CODVOLUME = :CODVOLUME ");
			sqlProxCoi.appendSql("   AND CONTROLE = :CONTROLE ");
			sqlProxCoi.setNamedParameter("NUCONFERENCIA", itemConfVO.getNUCONFERENCIA());
			sqlProxCoi.setNamedParameter("CODPROD", itemConfVO.getCODPROD());
			sqlProxCoi.setNamedParameter("TIPOVOLUME", itemConfVO.getTIPOVOLUME());
			sqlProxCoi.setNamedParameter("CODVOLUME", itemConfVO.getCODVOLUME());

			ProdutoVO prodVO = (ProdutoVO)((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemConfVO.getCODPROD()})).wrapInterface(ProdutoVO.class);

			for (Element itemRecontagem : itensRecontagem) {
				int seqCoi = 1;
				String lote = XMLUtils.getAttributeAsString(itemRecontagem, "nroLote");
				BigDecimal qtd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "qtd");
				qtd = converteQuantidadePorUnidadeVolume(prodVO, qtd, codVolExplosaoLote, prodVO.asString("CODVOL"));

				// The statement is reused across lots, and only CONTROLE changes between
				// iterations.
				sqlProxCoi.setNamedParameter("CONTROLE", lote);
				rset = sqlProxCoi.executeQuery();
				// MAX(SEQUENCIA) + 1 is taken per conference, product, volume and lot, so an
				// existing maximum of 3 gives 4. With no rows the result is null, which reads as 0
				// here, so the sequence stays at 1.
				if (rset.next() && rset.getInt("SEQ") > 0) {
					seqCoi = rset.getInt("SEQ");
				}

				DynamicVO novoItemConferenciaLote = itemConfVO.buildClone();
				novoItemConferenciaLote.setProperty("SEQUENCIA", BigDecimal.valueOf(seqCoi));
				novoItemConferenciaLote.setProperty("CONTROLE", lote);
				novoItemConferenciaLote.setProperty("QTDECONF", qtd);
				dwfEntityFacade.createEntity("ItemConferencia", (EntityVO) novoItemConferenciaLote);
			}
		} finally {
			NativeSql.releaseResources(sqlProxCoi);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
