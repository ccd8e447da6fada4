package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.DBEncoder;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import org.jdom.Element;

public class WmsHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	public enum TipoTarefa {
		CONFERENCIA(1),
		ARMAZENAGEM(2),
		SEPARACAO(3),
		REABASTECIMENTO(4),
		TRANSFERENCIA(5),
		INVENTARIO(6),
		CONFERENCIA_PEDIDO(13),
		REABASTECIMENTO_CORRETIVO(15);

		private final int codTarefa;

		TipoTarefa(int codTarefa) {
			this.codTarefa = codTarefa;
		}

		public int getCodTarefa() {
			return codTarefa;
		}
	}

	private boolean isDevolucaoCompra(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsCabecalhoNota = null ;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queCabecalhoNota = new NativeSql(jdbc);
			queCabecalhoNota.appendSql(" SELECT DISTINCT TOPER.TIPMOV ");
			queCabecalhoNota.appendSql("  FROM TGWENP ENP,  ");
			queCabecalhoNota.appendSql(" 	   TGFCAB CAB,  ");
			queCabecalhoNota.appendSql("       TGFTOP TOPER ");
			queCabecalhoNota.appendSql(" WHERE ENP.NUNOTA = :NUNOTA ");
			queCabecalhoNota.appendSql("   AND CAB.NUNOTA = :NUNOTA ");
			queCabecalhoNota.appendSql("   AND CAB.CODTIPOPER = TOPER.CODTIPOPER ");
			queCabecalhoNota.appendSql("   AND CAB.DHTIPOPER = TOPER.DHALTER ");

			queCabecalhoNota.setNamedParameter("NUNOTA", nuNota);

			rsCabecalhoNota = queCabecalhoNota.executeQuery();
			// Only the first row is read, so with several distinct TIPMOV values the result
			// depends on which comes first. No row, for example a note with no TGWENP record,
			// gives false.
			if (rsCabecalhoNota.next() && "E".equals(rsCabecalhoNota.getString("TIPMOV"))) {
				return true;
			}
		} finally {
			JdbcUtils.closeResultSet(rsCabecalhoNota);
		}

		return false;
	}

	public void geraRecontagemDaConferencia(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codEndDoca, BigDecimal ordemCarga, Collection<Element> listaRecontagem) throws Exception {

		boolean paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");

		// One CONFERENCIA task holds every recount item of this call. It is created before the
		// loop, so an empty list still yields a task with no items.
		PersistentLocalEntity tarefaEntity = insereTarefa(TipoTarefa.CONFERENCIA, codEmp, ordemCarga, nuConferencia);
		DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();

		int sequencia = 1;

		for (Element itemRecontagem : listaRecontagem) {
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(itemRecontagem, "CODPROD");
			String controle = ComercialUtils.trimControleEstoque (XMLUtils.getAttributeAsString(itemRecontagem, "CONTROLE"));

			/**
			 * Rotina utilizada para gerar contagem quando há a divergência em um item
			 */

			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});

			// If the parameter is off, or the product has TIPCONTESTWMS "N" or TIPCONTEST "V", the
			// search below ignores CONTROLE and matches every non-recounted item of the product.
			boolean ignoraControleProduto = (!paramUtilizaControle) || "N".equals(produtoVO.asString("TIPCONTESTWMS")) || "V".equals(produtoVO.asString("TIPCONTEST"));

			//utiliza * quando o produto não utliza controle de estoque
			StringBuffer where = new StringBuffer();
			where.append(" this.NUCONFERENCIA = ? ");
			where.append(" AND this.CODPROD = ? ");
			where.append(" AND this.RECONTAGEM = 'N' ");
			where.append(" AND ((? = '*') OR (CONTROLE = ?)) ");

			String controleParaBusca = controle;
			if (ignoraControleProduto) {
				controleParaBusca = "*";
			}

			// The same value fills both placeholders. "*" makes the first test true, so the
			// CONTROLE comparison is skipped.
			Object[] params = { nuConferencia, codProd, controleParaBusca, controleParaBusca };
			Collection<PersistentLocalEntity> itensConferenciaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemConferencia", where.toString(), params));
			for (PersistentLocalEntity itemConferenciaEntity : itensConferenciaEntity) {
				DynamicVO itemConferenciaVO = (DynamicVO) itemConferenciaEntity.getValueObject();
				// Marked items drop out of the RECONTAGEM = 'N' filter, so a repeated call for the
				// same product and control does not mark them again.
				itemConferenciaVO.setProperty("RECONTAGEM", "S");
				itemConferenciaVO.setProperty("CODUSUDIV", AuthenticationInfo.getCurrent().getUserID());
				itemConferenciaEntity.setValueObject((EntityVO) itemConferenciaVO);
			}

			DynamicVO itemTarefaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemTarefa");
			itemTarefaVO.setProperty("NUTAREFA", tarefaVO.asBigDecimal("NUTAREFA"));
			itemTarefaVO.setProperty("CODEMP", codEmp);
			itemTarefaVO.setProperty("CODLOCAL", BigDecimal.ZERO);
			itemTarefaVO.setProperty("CODPROD", codProd);
			itemTarefaVO.setProperty("CONTROLE", controle);
			// Sequence numbers follow the list order starting at 1; three elements give 1, 2 and
			// 3.
			itemTarefaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequencia++));
			// Origin and destination are both the dock address, and quantities start at zero for
			// the recount.
			itemTarefaVO.setProperty("CODENDORIGEM", codEndDoca);
			itemTarefaVO.setProperty("CODENDDESTINO", codEndDoca);
			itemTarefaVO.setProperty("QTDORIG", BigDecimal.ZERO);
			itemTarefaVO.setProperty("QTDDEST", BigDecimal.ZERO);
			itemTarefaVO.setProperty("SITUACAO", "A");
			itemTarefaVO.setProperty("TIPTAREFA", "A");
			dwfEntityFacade.createEntity("ItemTarefa", (EntityVO) itemTarefaVO);
		}
	}

	public void processarLiberacaoDoca(Collection<Element> docas) throws Exception {

		int docaIndefinida = MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida");
		boolean separacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");

		for (Element doca : docas) {

			BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "codDoca");

			// The undefined dock serves several load orders, so it is rejected before any lookup.
			// Docks earlier in the collection have already been processed when this throws.
			if (codDoca.intValue() == docaIndefinida) {
				throw new Exception("Doca não pode ser liberada, pois, trata-se de uma doca para múltiplas Ordens de Cargas.");
			}

			DynamicVO docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
			BigDecimal codEndDoca = docaVO.asBigDecimal("CODEND");
			String tipoDoca = docaVO.asString("TIPDOCA");

			if ("A".equals(tipoDoca) || "P".equals(tipoDoca)) {
				// nada a fazer para este tipo de doca
			} else if ("S".equals(tipoDoca) || "P".equals(tipoDoca)) {
				liberarDocaSaida(codDoca, separacaoPorAreaConferencia);
				limparEstoqueEndereco(codEndDoca);
			} else if ("E".equals(tipoDoca)) {
				// nada a fazer para este tipo de doca
			}

			// This check runs after the output-dock handling, so for those docks the separation
			// updates and stock removal have already been issued when it throws.
			if (existeTarefaEmAbertoOrigemOuDestino(codEndDoca)){
				throw new Exception("Doca não pode ser liberada, pois, existem tarefas pendentes nela.");
			}

			setaDocaLiberada(codDoca); //Seta a situação para Liberada
		}
	}

	private void liberarDocaSaida(BigDecimal codDoca, boolean separacaoPorAreaConferencia) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsBuscaSeparacaoDoca = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			StringBuffer erroMsgBuff = new StringBuffer();

			NativeSql queBuscaSeparacaoPelaDoca = new NativeSql(jdbc);
			queBuscaSeparacaoPelaDoca.loadSql(WmsHelper.class, "queBuscaSeparacaoPelaDoca.sql");

			queBuscaSeparacaoPelaDoca.setNamedParameter("CODDOCA", codDoca);

			rsBuscaSeparacaoDoca = queBuscaSeparacaoPelaDoca.executeQuery();

			while (rsBuscaSeparacaoDoca.next()) {

				BigDecimal codEmp = rsBuscaSeparacaoDoca.getBigDecimal("CODEMPOC");
				BigDecimal ordemCarga = rsBuscaSeparacaoDoca.getBigDecimal("ORDEMCARGA");
				BigDecimal nuSeparacao = rsBuscaSeparacaoDoca.getBigDecimal("NUSEPARACAO");

				// Quando a separação for por áreas de conferência poderá existir mais de uma Ordem de carga numa doca
				// Verificar se todas foram enviadas para expedição
				if (separacaoPorAreaConferencia && ordemCarga.intValue() != 0) {
					if (!ordemCargaEnviadaWMS(codEmp, ordemCarga)) {
						throw new Exception("Doca não pode ser liberada, pois, a Ordem de Carga: " + ordemCarga + " não foi completamente enviada para expedição.");
					}
				}

				int situacao = rsBuscaSeparacaoDoca.getInt("SITUACAO");
				String destinoFinal = rsBuscaSeparacaoDoca.getString("DESTFINAL");

				// nos casos de separação e conferência no saco e a separação já está concluída e
				// enviada para montagem de volume para liberar tem que setar a separação para situação 6.
				if (situacao == 5 && "S".equals(destinoFinal)) {

					PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] { nuSeparacao });
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(6));
					separacaoEntity.setValueObject((EntityVO) separacaoVO);

				} else {
					// Situation 6 and any code not listed add no message and do not block the
					// release.
					switch (situacao) {
						case 0:
							concatMsgErro(erroMsgBuff, "Aguardando separação.");
							break;
						case 1:
							concatMsgErro(erroMsgBuff, "Processo de separação não foi finalizado.");
							break;
						case 2:
							concatMsgErro(erroMsgBuff, "Aguardando conferência.");
							break;
						case 3:
							concatMsgErro(erroMsgBuff, "Em processo de conferência.");
							break;
						case 4:
							concatMsgErro(erroMsgBuff, "Conferência não foi validada.");
							break;
						case 5:
							concatMsgErro(erroMsgBuff, "Conferência no checkout ainda não foi enviada para a Doca.");
							break;
						case 7:
							concatMsgErro(erroMsgBuff, "Aguardando conferência de volumes.");
							break;
						default:
							break;
					}
				}

				// Verifica se o pedido foi totalmente cortado para retirar somente os pendentes do ItemNota
				Collection<DynamicVO> notasSperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));

				for (DynamicVO notaSeparacaoVO : notasSperacaoVO) {

					if (pedidoTotalmenteCortado(notaSeparacaoVO.asBigDecimal("NUNOTA"))) {

						Collection<PersistentLocalEntity> itensNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S' ", new Object[] { notaSeparacaoVO.asBigDecimal("NUNOTA") }));
						for (PersistentLocalEntity itemNotaEntity : itensNotaEntity) {
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
							itemNotaVO.setProperty("PENDENTE", "N");
							itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
						}
					}
				}

			}

			// Messages from all separations are gathered and thrown once, so the user sees every
			// pending reason together.
			if (erroMsgBuff.length() > 0) {
				throw new Exception("Doca não pode ser liberada. " + erroMsgBuff);
			}

		} finally {
			JdbcUtils.closeResultSet(rsBuscaSeparacaoDoca);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private boolean pedidoTotalmenteCortado(BigDecimal nuNota) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsItensNota = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql queBuscaItensNota = new NativeSql(jdbc);
			queBuscaItensNota.appendSql(" SELECT SUM(QTDWMS) AS QTDWMS, ");
			queBuscaItensNota.appendSql(" 		 SUM(QTDNEG) AS QTDNEG, ");
			queBuscaItensNota.appendSql(" 		 SUM(QTDCONFERIDA) AS QTDCONFERIDA ");
			queBuscaItensNota.appendSql("  FROM TGFITE ");
			queBuscaItensNota.appendSql(" WHERE NUNOTA = :NUNOTA ");

			queBuscaItensNota.setNamedParameter("NUNOTA", nuNota);

			rsItensNota = queBuscaItensNota.executeQuery();

			// True only when the summed QTDWMS is 0 and QTDNEG equals QTDCONFERIDA; for example 0,
			// 10 and 10 gives true. A note with no items yields NULL sums, which getDouble reads
			// as 0, so it also gives true.
			if (rsItensNota.next() && rsItensNota.getDouble("QTDWMS") == 0D && rsItensNota.getDouble("QTDNEG") == rsItensNota.getDouble("QTDCONFERIDA")) {
				return true;
			}

		} finally {
			JdbcUtils.closeResultSet(rsItensNota);
			JdbcWrapper.closeSession(jdbc);
		}
		return false;

	}

	/**
	 * Pallet stock is removed before address stock for the same dock address.
	 */
	private void limparEstoqueEndereco(BigDecimal codEndDoca) throws Exception {

		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoquePalete", " this.CODEND = ? ", new Object[] { codEndDoca }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ", new Object[] { codEndDoca }));

	}

	private void concatMsgErro(StringBuffer erroMsgBuff, String msg) {

		// The first message has no leading newline; each later one is placed on its own line.
		if (erroMsgBuff.length() > 0) {
			erroMsgBuff.append("\n");
		}
		erroMsgBuff.append(msg);
	}

	private boolean existeTarefaEmAbertoOrigemOuDestino(BigDecimal codEnd) throws Exception {

		StringBuffer where = new StringBuffer();
		where.append(" ((this.CODENDORIGEM = ?) OR (this.CODENDDESTINO = ?)) ");
		where.append(" AND this.SITUACAO <> 'C' ");
		where.append(" AND this.SITUACAO <> 'F' ");

		// A task counts as open while its situation is neither C nor F, whether the address is its
		// origin or its destination.
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] { codEnd, codEnd })).isEmpty();

	}

	public boolean existeTarefaRecontagem(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rsExisteTarefaRecontagem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sqlExisteTarefaRecontagem = new NativeSql(jdbc);
			sqlExisteTarefaRecontagem.setReuseStatements(true);

			sqlExisteTarefaRecontagem.appendSql(" SELECT ITT.CODPROD ");
			sqlExisteTarefaRecontagem.appendSql(" FROM TGWITT ITT, TGWTAR TAR ");
			sqlExisteTarefaRecontagem.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			// The task code is inlined from the enum, so only CONFERENCIA tasks are matched.
			sqlExisteTarefaRecontagem.appendSql("   AND TAR.CODTAREFA = " + TipoTarefa.CONFERENCIA.getCodTarefa() + "  ");// Recontagem
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODEMP = :CODEMP ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODLOCAL = :CODLOCAL ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODPROD = :CODPROD ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.SITUACAO IN( 'A' ,'E') ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.NUTAREFA = TAR.NUTAREFA");

			sqlExisteTarefaRecontagem.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sqlExisteTarefaRecontagem.setNamedParameter("CODEMP", codEmp);
			sqlExisteTarefaRecontagem.setNamedParameter("CODLOCAL", codLocal);
			sqlExisteTarefaRecontagem.setNamedParameter("CONTROLE", controle);
			sqlExisteTarefaRecontagem.setNamedParameter("CODPROD", codProd);

			rsExisteTarefaRecontagem = sqlExisteTarefaRecontagem.executeQuery();

			// True when at least one matching item is still in situation A or E.
			return rsExisteTarefaRecontagem.next();

		} finally {
			JdbcUtils.closeResultSet(rsExisteTarefaRecontagem);
		}
	}

	private static String encode(JdbcWrapper jdbc, String source) throws Exception {
		// Null becomes an empty string. Encoding is applied only when a wrapper is given and its
		// dialect is 1; otherwise the text is returned unchanged.
		if (source == null) {
			return "";
		}
		if (jdbc != null) {
			// codifica apenas no dialeto 1
			if (jdbc.getDialect() == 1) {
				DBEncoder encoder = DBEncoder.getInstance(jdbc.getConnection());
				source = encoder.encode(source);
			}
		}
		return source;
	}

	private static class DadosMovimentacaoVertical {
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;

		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;

		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;

	}
}
