package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.DocReferencialPortalImpXml;
import br.com.meldaria.modelcore.comercial.nfcom.SituacaoNFCom;
import br.com.meldaria.modelcore.helper.QuebraApuracaoContratoHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {
	private void execDeleteTGFCVRQTD(JdbcWrapper jdbc, DynamicVO cabVRVO) {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			// Runs on the caller's connection and opens no session. Rows are matched on the VO's
			// NUCVR, and any failure is rethrown as CORE_E07943.
			sql.appendSql("DELETE FROM TGFCVRQTD WHERE NUNOTACVR = :NUNOTACVR");
			sql.setNamedParameter("NUNOTACVR", cabVRVO.asBigDecimal("NUCVR"));
			sql.executeUpdate();
		} catch (Exception e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07943", new RuntimeException(e));
		} finally {
			NativeSql.releaseResources(sql);
		}

	}


	private void atualizaStatus(DynamicVO cabVO) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// Frees every weighing item tied to this note and contract so that it can be linked again.
		Collection<PersistentLocalEntity> itensPesagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUNOTA = ? AND NUMCONTRATO = ?", new Object[] {cabVO.asBigDecimal("NUNOTA"), cabVO.getProperty("NUMCONTRATO")} ));
		
		for (PersistentLocalEntity itemPesagemEntity : itensPesagem) {
			
			DynamicVO itemPesagemVO = (DynamicVO) itemPesagemEntity.getValueObject();
			
			Collection<PersistentLocalEntity> checkItensPesagem = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ? AND this.NUNOTA is not null", new Object[] {itemPesagemVO.asBigDecimal("NUMPESAGEM")} ));
			
			// The count is taken before this item's NUNOTA is cleared below, so a size of 1 means
			// no other item of the weighing is still tied to a note, and only then does the
			// weighing return to status "A".
			if (checkItensPesagem.size() == 1) {
				PersistentLocalEntity pesagemEntity = dwfEntityFacade.findEntityByPrimaryKey("PesagemMultipla", new Object[] { itemPesagemVO.asBigDecimal("NUMPESAGEM")});
				DynamicVO pesagemVO = (DynamicVO) pesagemEntity.getValueObject();
				
				pesagemVO.setProperty("STATUS", "A");
				pesagemEntity.setValueObject((EntityVO) pesagemVO);
			}
			itemPesagemVO.setProperty("NUNOTA", null);
			itemPesagemEntity.setValueObject((EntityVO) itemPesagemVO);
		}
	}
	
	private static Boolean temPos(BigDecimal nuNota)
	  throws Exception
	{
	  JdbcWrapper jdbc = null;
	  NativeSql query = null;
	  ResultSet rs = null;

	  try
	  {
	    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	    jdbc.openSession();
	    query = new NativeSql(jdbc);
	    // True if any title type used by the note's financial entries has UTILIZAPOS = 'S'. It
	    // opens and closes its own session.
	    query.appendSql("SELECT 1 FROM TGFTIT  WHERE UTILIZAPOS = 'S' AND CODTIPTIT IN (SELECT F.CODTIPTIT FROM TGFFIN F WHERE F.NUNOTA = :NUNOTA)");
	    query.setNamedParameter("NUNOTA", nuNota);
	    try
	    {
	      rs = query.executeQuery();
	      if (rs.next()) {
	        return Boolean.valueOf(true);
	      }  
	    } finally
	    {
	      JdbcUtils.closeResultSet(rs);
	    }

	  }
	  finally
	  {
	    NativeSql.releaseResources(query);
	    JdbcWrapper.closeSession(jdbc);
	  }

	  return Boolean.valueOf(false);
	}
	
	private void validaRecebimentoPix(BigDecimal nuNota) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sqlContaFinanceiroComPixCancelado = new NativeSql(jdbc);
			// Counts PIX records of types T, A or P that are not in status X for the note's
			// financial entries; any count above zero blocks the delete.
			sqlContaFinanceiroComPixCancelado.appendSql("SELECT COUNT(1) AS QTD FROM TGFPIX P, TGFFIN F");
			sqlContaFinanceiroComPixCancelado.appendSql(" WHERE F.NUFIN = P.NUFIN");
			sqlContaFinanceiroComPixCancelado.appendSql(" AND F.NUNOTA = ?");
			sqlContaFinanceiroComPixCancelado.appendSql(" AND TIPOPIX IN ( 'T', 'A', 'P' ) "
													   + " AND STATUS <> 'X' ");
			sqlContaFinanceiroComPixCancelado.addParameter(nuNota);
			rs = sqlContaFinanceiroComPixCancelado.executeQuery();
			
			if (rs.next()) {
				result = rs.getBigDecimal(1);
				
				if (result.compareTo(BigDecimal.ZERO) > 0) {
					// This exception is thrown inside the try, so the catch below wraps it as a
					// RuntimeException under CORE_E07491.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, null, new MGEModelException("Não é possível a exclusão de TEF por essa rotina. \nProceda com a devolução da venda."));
				}
			}
			
		} catch (SQLException e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07491", new RuntimeException(e));
		} catch (Exception e) {
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E07491", new RuntimeException(e));
		}  finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		
		
		DynamicVO notaVO = (DynamicVO) event.getVo();
		
		BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		
		try {
			
			int serieInt = 0;
			String serieNota = StringUtils.getNullAsEmpty((String) notaVO.asString("SERIENOTA"));
			
			if (StringUtils.isNotEmpty(serieNota)) {
				try {
					serieInt = Integer.parseInt(serieNota);
					// Keeps the series only if it is a plain integer that prints back the same.
					// "1" stays, but "01" parses to 1, "1" differs from "01", and the series is
					// cleared, which blocks the invalidation task.
					if (serieNota.compareTo(String.valueOf(serieInt)) != 0) {
						serieNota = "";
					}
				} catch (Exception e) {
					serieNota = "";
				}
			}
			String envInutNotaExc = ((String) notaVO.asString("Empresa.EmpresaFinanceiro.ENVINUTNOTAEXC"));
			String justificativa = ((String)notaVO.asString("Empresa.EmpresaFinanceiro.JUSINUTNOTAEXC"));
			// These checks apply to every model: the company sends invalidation on delete, a
			// justification is set, the series is numeric, STATUSNOTA is "L", and NUMNOTA is above
			// zero.
			boolean camposComunsAptos = "S".equals(envInutNotaExc) &&
					StringUtils.isNotEmpty(justificativa) && StringUtils.isNotEmpty(serieNota) &&
					"L".equals(notaVO.asString("STATUSNOTA")) && notaVO.asBigDecimalOrZero("NUMNOTA").compareTo(BigDecimal.ZERO) > 0;
			if (camposComunsAptos) {
				boolean inserirInutilizacaoNfeNfce = false;
				boolean inserirInutilizacaoCte = false;
				int codModDoc = notaVO.asInt("TipoOperacao.CODMODDOC");
				if (codModDoc == 55 || codModDoc == 65) {
					// The note qualifies only if ATUALLIVFIS is one of E, S or A, STATUSNFE is R
					// or V, and the emission type is 0, 1, 6 or 7. A null STATUSNFE counts as "R".
					inserirInutilizacaoNfeNfce = (("E-S-A").indexOf(notaVO.asString("TipoOperacao.ATUALLIVFIS").toString()) > -1 &&
							("R-V").indexOf(notaVO.asString("STATUSNFE") == null ? "R" : notaVO.asString("STATUSNFE").toString()) > -1 &&
							(notaVO.asInt("TPEMISNFE") == 0 || notaVO.asInt("TPEMISNFE") == 1
							|| notaVO.asInt("TPEMISNFE") == 6 || notaVO.asInt("TPEMISNFE") == 7) && ComercialUtils.ehNFE(notaVO));
				} else if (codModDoc == 57) {
					// For CT-e, ATUALLIVFIS must be E or S, a null STATUSCTE counts as "R", and
					// the emission type must be 0, 1, 7 or 8.
					inserirInutilizacaoCte = (("E-S").indexOf(notaVO.asString("TipoOperacao.ATUALLIVFIS").toString()) > -1 &&
							("R-V").indexOf(notaVO.asString("STATUSCTE") == null ? "R" : notaVO.asString("STATUSCTE").toString()) > -1 &&
							(notaVO.asInt("TPEMISCTE") == 0 || notaVO.asInt("TPEMISCTE") == 1
							|| notaVO.asInt("TPEMISCTE") == 7 || notaVO.asInt("TPEMISCTE") == 8) && ComercialUtils.ehCTE(notaVO));
				}

				if (inserirInutilizacaoNfeNfce || inserirInutilizacaoCte) {
					//inclui tarefa de inutilização da nota.
					DynamicVO inuVO = (DynamicVO) dwf.getDefaultValueObjectInstance("TarefaInutilizacaoDocumento");
					inuVO.setProperty("NUNOTA", notaVO.getProperty("NUNOTA"));
					inuVO.setProperty("NUMNOTA", notaVO.getProperty("NUMNOTA"));
					inuVO.setProperty("DTNEG", notaVO.getProperty("DTNEG"));
					inuVO.setProperty("SERIENOTA", notaVO.getProperty("SERIENOTA"));
					
					
					inuVO.setProperty("CODMODDOC", notaVO.getProperty("TipoOperacao.CODMODDOC"));
					inuVO.setProperty("CODEMP", notaVO.getProperty("CODEMP"));
					// ENTSAI is always "S", whatever the direction of the deleted note.
					inuVO.setProperty("ENTSAI", "S");
					inuVO.setProperty("JUSTIFICATIVA", null);
					inuVO.setProperty("STATUSPROC", "A");
					inuVO.setProperty("OCORRENCIA", null);
					inuVO.setProperty("CODUSU", codUsuLogado);

					dwf.createEntity("TarefaInutilizacaoDocumento", (EntityVO) inuVO);
				}
			}
		} catch (Exception e) {
			// Any failure while building the invalidation task is only printed, so the delete
			// still goes on.
			e.printStackTrace();
		}

		DynamicVO topVO = (DynamicVO) notaVO.getProperty("TipoOperacao");

		// Only for TIPMOV N, 1 or 3 with ATUALEST B or E are the contract breaks reprocessed, with
		// zeros passed for the other two values.
		if (("N-1-3").indexOf(topVO.asString("TIPMOV")) != -1 && ("B".equals(topVO.asString("ATUALEST")) || "E".equals(topVO.asString("ATUALEST")))) {
			QuebraApuracaoContratoHelper.processaQuebrasByContrato(notaVO.asBigDecimalOrZero("NUMCONTRATO"), BigDecimal.ZERO, BigDecimal.ZERO);
		}
		
		try {
			// Deleting a substituting NFCom puts the replaced note back from EM_SUBSTITUICAO to
			// NORMAL. Any error here is ignored.
			if((ComercialUtils.ehNFCom(notaVO)) && ("S".equals(topVO.asString("TIPOEMISSAONFCOM")))) { 		
				PersistentLocalEntity notaSubstituida = dwf.findEntityByPrimaryKey("CabecalhoNota", new Object[] { notaVO.asBigDecimal("NUNOTASUB") });
				if(notaSubstituida != null) {
					DynamicVO notaSubstituidaVO = (DynamicVO) notaSubstituida.getValueObject();
					if (SituacaoNFCom.EM_SUBSTITUICAO.getCodigo().equals(notaSubstituidaVO.asString("SITUACAONFCOM"))) {
						notaSubstituidaVO.setProperty("SITUACAONFCOM", SituacaoNFCom.NORMAL.getCodigo());
						notaSubstituida.setValueObject((EntityVO) notaSubstituidaVO);			
					}
				}
			}
		} catch (Exception e) {}
		
		// The CT-e key is used when present; otherwise the NF-e key is used.
		String chaveAcesso = notaVO.asString("CHAVECTE") != null ? notaVO.asString("CHAVECTE") : notaVO.asString("CHAVENFE");
		
		new DocReferencialPortalImpXml(chaveAcesso, notaVO.asBigDecimal("NUNOTA")).desvincularDocReferencial();
		
		JdbcWrapper jdbc = event.getJdbcWrapper();
        
        // Loyalty points are cancelled only when a checkout is installed and the note carries a
        // non-zero IDPONTUACAOPARCERIA.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
        	DynamicVO vo = (DynamicVO)event.getVo();
          	
            if(!BigDecimalUtil.isNullOrZero(vo.asBigDecimal("IDPONTUACAOPARCERIA"))) {
            		
                BigDecimal nunota = vo.asBigDecimal("NUNOTA");
                BigDecimal codEmp = vo.asBigDecimal("CODEMP");
                
                BigDecimal codpdv = getCodPdv(jdbc, nunota);                
                                
                requestCancelPonts(codpdv, codEmp, vo.asBigDecimal("IDPONTUACAOPARCERIA"));
            }
		}
	}
	
	/**
	 *
	 * Executa a requisição para o checkout realizar o cancelamento dos pontos.
	 *
	 */
	public static void requestCancelPonts(BigDecimal codPdv, BigDecimal codEmp, BigDecimal idPontuacaoParceria) throws Exception {
        JsonObject js = new com.google.gson.JsonObject();
        JsonObject dados = new com.google.gson.JsonObject();
        
        dados.addProperty("ID", idPontuacaoParceria);
        dados.addProperty("CODEMPRESA", codEmp);
	
        js.addProperty("NOME", "CANCELALITY");
        js.add("DADOS", dados);
        // longValue drops any fraction. codPdv must be non-null, and incluir reads this key
        // because no "PDV" key is set.
        js.addProperty("CODPDV", Long.valueOf(codPdv.longValue()));
        
        incluir(js);		
	}
	public static void incluir(JsonObject objeto) throws Exception {
		JapeWrapper integracaoDAO = JapeFactory.dao("IntegracaoPdv");
		FluidCreateVO integracaoFco = integracaoDAO.create();
		String tabela = objeto.get("NOME").getAsString();
		
		integracaoFco.set("TABELA", tabela);
		// DADOS stores the whole JSON, including NOME and CODPDV, as a char array.
		integracaoFco.set("DADOS", objeto.toString().toCharArray());
		
		// "PDV" takes priority over "CODPDV". If neither is present, CHK_E00015 is raised and
		// nothing is saved.
		if(!CheckoutUtil.isNull(objeto.get("PDV"))) {			
			integracaoFco.set("PDV", objeto.get("PDV").getAsBigDecimal());
		} else {
			if (!CheckoutUtil.isNull(objeto.get("CODPDV"))) {				
				integracaoFco.set("PDV", objeto.get("CODPDV").getAsBigDecimal());
			} else {
				throw (javax.resource.spi.IllegalStateException) SKError.registry(TSLevel.ERROR, "CHK_E00015", new javax.resource.spi.IllegalStateException("O código do PDV não foi informado. Deve ser passado como parâmetro no formato 'PDV' ou 'CODPDV'."));
			}
		}
		
		integracaoFco.set("STATUS", "Não Processado");
		integracaoFco.set("CODSTATUS", BigDecimal.ZERO);
		integracaoFco.set("DTINCLUSAO", TimeUtils.getNow());
		integracaoFco.set("DTALTER", TimeUtils.getNow());
		// The processing order is looked up from the NOME value, so NOME must match a known
		// ProcessOrder.
		integracaoFco.set("PROCESSORDER", getIntegracaoProcessOrder(tabela));
		
		integracaoFco.save();
	}
	private static BigDecimal getIntegracaoProcessOrder(String tabela) {
		ProcessOrder po = ProcessOrder.toEnum(tabela);
		
		return new BigDecimal(po.getOrdem().intValue());
	}
}
