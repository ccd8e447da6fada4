package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.ejb.FinderException;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

	@Override
	/*
	 * Atualiza os compromissos das metas das notas incluídas ou alteradas na transação,
	 * quando existe nível de aprovação e não há alteração de rateio em andamento.
	 */
	public void beforeCommit(TransactionContext t) throws Exception {

		// The flag is a global transaction property. When it is absent, no rateio change is
		// assumed.
		Boolean temRateio = (Boolean) t.getGlobalTxProperty(RateioRecDespListener.ALTERANDO_RATEIO_SESSION_KEY);

		if (temRateio == null)
			temRateio = Boolean.FALSE;

		if (!temRateio) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();

				Boolean proprietario = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);

				// Durante a confirmação da nota as metas não são atualizadas aqui.
				if (proprietario) {
					return;
				}

				// Sem nível de aprovação cadastrado, não há o que atualizar aqui.
				if (!Metas.temNivAprov()) {
					return;
				}

				HashSet<EntityPrimaryKey> pksAlteradas = new HashSet<EntityPrimaryKey>();
				pksAlteradas.addAll(t.getUpdated());
				pksAlteradas.addAll(t.getInserted());
				// A HashSet keeps a note that is both inserted and updated from being processed
				// twice. Removing deleted keys skips notes deleted in this same transaction before
				// any lookup.
				pksAlteradas.removeAll(t.getDeleted());

				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

				for (EntityPrimaryKey pk : pksAlteradas) {
					DynamicVO notaVO = null;
					try {
						notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", pk);
					} catch (FinderException e) {
						// Nota excluída, não devemos processá-la
						continue;
					}

					DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
					// Only notes whose TOP has TIPMOV "J" go on, or pending notes (PENDENTE "S")
					// whose TOP has TIPATUALFIN "P" and ATUALFIN -1. Every other note is skipped.
					if (!"J".equals(topVO.asString("TIPMOV")) && !(("S".equals(notaVO.asString("PENDENTE")) && "P".equals(topVO.asString("TIPATUALFIN")) && topVO.asInt("ATUALFIN") == -1))) {
						continue;
					}

					new Metas().atualizarCompromisso(notaVO);
				}
			} finally {
				// Closes the session on every path, including the early returns for confirmation
				// and for a missing approval level.
				JapeSession.close(hnd);
			}
		}
	}

	/**
	 * Sets SITUACAOCTE from "S" to "N" on each origin note linked through CompraVendavariosPedido.
	 * Origin notes in any other situation are left unchanged.
	 */
	private void tratarExclusaoCteSubstit(DynamicVO cabVO) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// This is a substring test on "A-I". Status "A" gives index 0 and is skipped, while status
		// "C" gives -1 and goes on. Empty or null status never reaches it.
		if (StringUtils.isNotEmpty(cabVO.asString("STATUSCTE")) &&
				"A-I".indexOf(cabVO.asString("STATUSCTE")) == -1 && "S".equals(cabVO.asString("TipoOperacao.TIPOCTE"))) {
			Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
			Iterator<DynamicVO> ite = vos.iterator();
			while (ite.hasNext()) {
				DynamicVO varVO = ite.next();
				PersistentLocalEntity cteOrigem = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", varVO.asBigDecimal("NUNOTAORIG"));
				DynamicVO cteOrigemVO = (DynamicVO) cteOrigem.getValueObject();
				if ("S".equals(cteOrigemVO.asString("SITUACAOCTE"))) {
					cteOrigemVO.setProperty("SITUACAOCTE", "N");
					cteOrigem.setValueObject((EntityVO) cteOrigemVO);
				}
			}
		}
	}

	/**
	 * Returns before any change unless the TOP is a communication or telecom output model. On
	 * insert, listFieldName stays null, so the MD5 is triggered only by confirmation or STATUSNOTA
	 * "L".
	 */
	private void preencherDadosComunicTelecom(Boolean update, PersistenceEvent event, DynamicVO oldNotaVO, DynamicVO topVO) throws Exception {
		DynamicVO notaVO = (DynamicVO) event.getVo();

		boolean UTILTERMTELAUTO = MGECoreParameter.getParameterAsBoolean("utiliza.terminal.telefonico.automatizado");

		String listFieldName = null;
		ModifingFields modFields = null;
		if (update) {
			modFields = event.getModifingFields();
			listFieldName = "CODPARC, NUMNOTA, VLRNOTA, BASEICMS, VLRICMS, DTNEG, CODEMP";
		}

		//Verifica se modelo de documento fiscal é Compra/Venda de Comunicação/Telecomunicação
		if (!ComercialUtils.ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(topVO))
			return;

		// QTDUSU and NUMCSTC are filled only when null. They become zero when the contract has no
		// rows.
		if (notaVO.asBigDecimalOrZero("NUMCONTRATO").compareTo(BigDecimal.ZERO) > 0) {
			//Somar QTDUSU para este número de contrato em TCSPSC e atualizar QTDUSU no TGFCAB
			if (notaVO.asBigDecimal("QTDUSU") == null)
				notaVO.setProperty("QTDUSU", BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDUSU)", "TCSPSC", "NUMCONTRATO = ? ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")})));

			if (notaVO.asBigDecimal("NUMCSTC") == null)
				notaVO.setProperty("NUMCSTC", BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("NUMCSTC", "TCSCON", "NUMCONTRATO = ? ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")})));

			// With the automatic terminal parameter on, the partner phone with spaces removed is
			// used when the contract has no principal terminal. With it off, only the contract
			// terminal is used. DDD 11 and number 987654321 give "11987654321".
			if (StringUtils.isEmpty(notaVO.asString("NUMTERMTEL"))) {
				if (UTILTERMTELAUTO) {
					BigDecimal ddd = NativeSql.getBigDecimal("CODAREADDD", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					BigDecimal telefone = NativeSql.getBigDecimal("NUMTERMTEL", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					if (telefone == null) {
						NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", "");
						notaVO.setProperty("NUMTERMTEL", NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", ""));
					} else {
						String numTermTel = ddd.toString();
						numTermTel += telefone.toString();
						notaVO.setProperty("NUMTERMTEL", numTermTel.replace(" ", ""));
					}
				} else {
					BigDecimal ddd = NativeSql.getBigDecimal("CODAREADDD", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					BigDecimal telefone = NativeSql.getBigDecimal("NUMTERMTEL", "TCSNTE", "NUMCONTRATO = ? AND PRINCIPAL = 'S' ", new Object[]{notaVO.asBigDecimal("NUMCONTRATO")});
					if (telefone != null) {
						String numTermTel = ddd.toString();
						numTermTel += telefone.toString();
						notaVO.setProperty("NUMTERMTEL", numTermTel.replace(" ", ""));
					}
				}
			}
		} else if (StringUtils.isEmpty(notaVO.asString("NUMTERMTEL")) && UTILTERMTELAUTO) {
			notaVO.setProperty("NUMTERMTEL", NativeSql.getString("TELEFONE", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}).replace(" ", ""));
		}

		if (notaVO.asBigDecimalOrZero("CODEMP").compareTo(BigDecimal.ZERO) > 0) {
			// FISTEL is copied from the company only while it is still null.
			if (notaVO.asString("FISTEL") == null)
				notaVO.setProperty("FISTEL", NativeSql.getColumnValue("FISTEL", "TGFEMP", "CODEMP = ?", new Object[]{notaVO.asBigDecimal("CODEMP")}));
		}

		// TIPCLIENTESERVCOM is copied from the partner. A zero or missing value there aborts the
		// save with CORE_E06761.
		if (notaVO.asBigDecimalOrZero("CODPARC").compareTo(BigDecimal.ZERO) > 0 && notaVO.asBigDecimal("TIPCLIENTESERVCOM") == null) {
			BigDecimal tipclienteservcom = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("TIPCLIENTESERVCOM", "TGFPAR", "CODPARC = ?", new Object[]{notaVO.asBigDecimal("CODPARC")}));
			if (BigDecimalUtil.isNullOrZero(tipclienteservcom)) {
				String msg = "O campo Tipo Cliente de Serviços de Comunicação, no cadastro do parceiro, está vazio.";
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06761", new IllegalArgumentException(msg));
			} else
				notaVO.setProperty("TIPCLIENTESERVCOM", tipclienteservcom);
		}

		//Gera MD5MODCOMTEL
		if (JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE) ||
				"L".equals(notaVO.getProperty("STATUSNOTA")) ||
				(update && listFieldName != null && modFields.isModifingAny(listFieldName))) {

			// Short-circuit matters here: oldNotaVO is read only when MD5MODCOMTEL is already
			// filled, and then it must be non-null.
			if (StringUtils.isEmpty(notaVO.asString("MD5MODCOMTEL")) ||
					notaVO.asBigDecimal("VLRNOTA").compareTo(oldNotaVO.asBigDecimal("VLRNOTA")) != 0 ||
					notaVO.asBigDecimal("BASEICMS").compareTo(oldNotaVO.asBigDecimal("BASEICMS")) != 0 ||
					notaVO.asBigDecimal("VLRICMS").compareTo(oldNotaVO.asBigDecimal("VLRICMS")) != 0) {

				// Fixed-width layout of 81 characters: CGC/CPF 14, NUMNOTA 9, three values of 12
				// in cents, date 8, company CGC 14. VLRNOTA 1234.5 becomes "1234.50", then
				// "000000123450".
				StringBuffer bufMD5 = new StringBuffer();
				bufMD5.append(StringUtils.padl(notaVO.asString("Parceiro.CGC_CPF"), 14, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asInt("NUMNOTA")), 9, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("VLRNOTA").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("BASEICMS").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(String.valueOf(notaVO.asBigDecimal("VLRICMS").setScale(2)).replace(".", ""), 12, '0'));
				bufMD5.append(StringUtils.padl(TimeUtils.formataYYYYMMDD(notaVO.asTimestamp("DTNEG")), 8, '0'));
				bufMD5.append(StringUtils.padl(notaVO.asString("Empresa.CGC"), 14, '0'));

				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset. The hash is stored as uppercase hex.
				String bufMD5Calculado = StringUtils.toHexString(md5.digest(bufMD5.toString().getBytes())).toUpperCase().trim();

				notaVO.setProperty("MD5MODCOMTEL", bufMD5Calculado);
			}
		}
	}

	/**
	 * For each origin item this note links in TGFVAR, QTDENTREGUE is compared with the QTDATENDIDA
	 * summed from other notes. On a mismatch the item takes the sum: stored 10 against a sum of 7
	 * becomes 7. Missing values count as zero.
	 */
	private void validaQtdEntregueIteVar(DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		ResultSet rset = null;
		BigDecimal nunota = cabVO.asBigDecimal("NUNOTA");
						
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NUNOTAORIG, SEQUENCIAORIG ");
		sql.appendSql("FROM TGFVAR ");
		sql.appendSql("WHERE NUNOTA=:NUNOTA ");
		sql.setNamedParameter("NUNOTA", nunota);
		
		try {
			rset = sql.executeQuery();
			
			while (rset.next()) {
				BigDecimal qtdEntregue = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("QTDENTREGUE", "TGFITE", 
							"NUNOTA = ? AND SEQUENCIA = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
				
				BigDecimal totalQtdEntregueVar = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDATENDIDA)", "TGFVAR", 
						"NUNOTA <> NUNOTAORIG AND NUNOTAORIG = ? AND SEQUENCIAORIG = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
					
				if (qtdEntregue.compareTo(totalQtdEntregueVar) != 0) {
					String log = "[LOG VALQTDENTVAR CabecalhoNotaListener: QTDENTREGUE_ITE: " + qtdEntregue.toString() + " | QTDENTREGUE_VAR: " + totalQtdEntregueVar.toString() + 
							" | NUNOTAORIG: " + rset.getBigDecimal("NUNOTAORIG").toString() + " | SEQUENCIAORIG: " + rset.getBigDecimal("SEQUENCIAORIG").toString() + "]";
					ComercialUtils.printStackTraceLog(log);
					
		 	    	PersistentLocalEntity itemNotaEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});
		 	    	DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
	    		    itemNotaVO.setProperty("QTDENTREGUE", totalQtdEntregueVar);
	    		    itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}
			}			
		} finally {
			// Releases the statement and result set even when the query or an update fails.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	/**
	 * Applies only to notes with a TGWREC row and STATUSNOTA "L". It rejects them with CORE_E07492
	 * when their TOP equals the TOP of the company's model note. If no model is configured,
	 * nothing happens.
	 */
	private void verificarRetornoGerencial(DynamicVO cabecalhoNota, JdbcWrapper jdbc) throws Exception {
		BigDecimal topNotaOriginal = cabecalhoNota.asBigDecimal("CODTIPOPER");
		// Selecting the constant 1 only tests whether a row exists.
		BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWREC", "NUNOTA = ?", cabecalhoNota.asBigDecimal("NUNOTA"));
		
		if (BigDecimalUtil.isNullOrZero(qtd) || !"L".equals(cabecalhoNota.asString("STATUSNOTA")))
			return;
			
		DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabecalhoNota.asBigDecimal("CODEMP"));	
		BigDecimal nuNotaModelo = empresaVO.asBigDecimal("CODMODRETESTWMS");
		
		if ( !BigDecimalUtil.isNullOrZero(nuNotaModelo)) {	
			DynamicVO cabNotaModeloVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaModelo);
			BigDecimal topNotaModelo = cabNotaModeloVO.asBigDecimal("CODTIPOPER");	
			if (topNotaOriginal.compareTo(topNotaModelo) == 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07492", new Exception("Nota gerada automtica para Retorno Gerencial no WMS, no pode ter os dados alterados."));
		}
	}
}
