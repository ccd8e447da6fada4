package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.DBEncoder;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import org.jdom.Element;

public class WmsHelper implements IWmsHelper
{
	/**
	 * Shared by all instances and used by the instance methods; getEmpresaSeparacao uses its own
	 * local facade instead.
	 */
	private static EntityFacade dwfEntityFacade;
	
	@Override
	public boolean processarLiberacaoDoca(Collection<Element> docas) throws Exception 
	{
		// Starts true and turns false once any doca is actually released, so it returns true only
		// if every doca was already "L", or the collection was empty.
		boolean docaJaLiberada = true;
		DynamicVO docaVO;
		int docaIndefinida = MGECoreParameter.getParameterAsInt("wms.endereco.doca.indefinida");
		boolean separacaoPorAreaConferencia = MGECoreParameter.getParameterAsBoolean("wms.separacao.area.conferencia");
		
		for (Element doca : docas) 
		{
			BigDecimal codDoca = XMLUtils.getAttributeAsBigDecimal(doca, "codDoca");
			// The configured undefined doca is shared by several load orders and is rejected
			// before lookup; the throw ends the loop, leaving earlier docas already processed.
			if (codDoca.intValue() == docaIndefinida) 
			{
				throw SKError.registry(TSLevel.ERROR, "CORE_E05122", new Exception("Doca não pode ser liberada, pois, trata-se de uma doca para múltiplas Ordens de Cargas."));
			}
			docaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Doca", codDoca);
			BigDecimal codEndDoca  = docaVO.asBigDecimal("CODEND");
			String tipoDoca = docaVO.asString("TIPDOCA");
			String situacao = docaVO.asString("SITUACAO");
			// Docas already released are skipped without error.
			if (!"L".equals(situacao)) //Se a doca estiver liberada, ignoro a mesma
			{
				if ("S".equals(tipoDoca) || "A".equals(tipoDoca) || "P".equals(tipoDoca)) //Tipos de doca que podem ser liberados
				{
					// Order matters: pending separations throw before the address stock is
					// removed, and the open-task check runs only after that removal.
					liberarDocaSaida(codDoca, separacaoPorAreaConferencia); //Este método verifica se a mercadoria já foi conferida, ou seja, migrada de local
					limparEstoqueEndereco(codEndDoca);
					if (existeTarefaEmAbertoOrigemOuDestino(codEndDoca)) 
					{
						throw SKError.registry(TSLevel.ERROR, "CORE_E05124", new Exception("Doca não pode ser liberada, pois, existem tarefas pendentes nela."));
					}
					setaDocaLiberada(codDoca);
					docaJaLiberada = false;
				}
				else 
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E05123", new Exception("Doca não pode ser liberada, pois, seu tipo é inválido."));
				}
			}
		}
		
		return docaJaLiberada;
	}
	/**
	 * Processo para liberar uma doca de saída.
	 * Verificar se o pedido está com todos os seus itens atendidos,
	 * Se ficou pendente e colocar como não pendente.
	 * 
	 * @param codDoca
	 * @param separacaoPorAreaConferencia
	 * @throws Exception
	 */
	private void liberarDocaSaida(BigDecimal codDoca, boolean separacaoPorAreaConferencia) throws Exception 
	{		
		JdbcWrapper jdbc = null;
		ResultSet rsBuscaSeparacaoDoca = null;
		
		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			StringBuffer erroMsgBuff = new StringBuffer();
			NativeSql queBuscaSeparacaoPelaDoca = new NativeSql(jdbc);
			queBuscaSeparacaoPelaDoca.loadSql(WmsHelper.class,"queBuscaSeparacaoPelaDoca.sql");
			queBuscaSeparacaoPelaDoca.setNamedParameter("CODDOCA", codDoca);
			rsBuscaSeparacaoDoca = queBuscaSeparacaoPelaDoca.executeQuery();
			while (rsBuscaSeparacaoDoca.next()) 
			{
				BigDecimal nuSeparacao = rsBuscaSeparacaoDoca.getBigDecimal("NUSEPARACAO");
				BigDecimal codEmp = getEmpresaSeparacao(nuSeparacao);
				BigDecimal ordemCarga = rsBuscaSeparacaoDoca.getBigDecimal("ORDEMCARGA");

				// A null or zero company from the separation falls back to CODEMPOC from the doca
				// query row.
				if (BigDecimalUtil.getValueOrZero(codEmp).intValue()==0)
					codEmp = rsBuscaSeparacaoDoca.getBigDecimal("CODEMPOC");
				//Não libera se a ordem de carga ainda não foi totalmente enviada para Expedição
				if (separacaoPorAreaConferencia	&& ordemCarga.intValue() != 0 && !ordemCargaEnviadaWMS(codEmp, ordemCarga)) 
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E05125", new Exception("Doca não pode ser liberada, pois, a Ordem de Carga: " + ordemCarga + " não foi completamente enviada para expedição."));
				}
				int situacao = rsBuscaSeparacaoDoca.getInt("SITUACAO");
				String destinoFinal = rsBuscaSeparacaoDoca.getString("DESTFINAL");
				// Only situation 5 with final destination "S" advances to 6; situation 5 with any
				// other destination is reported as pending instead.
				if (situacao == 5 && "S".equals(destinoFinal)) // Só mandou para doca (checkout)
				{
					PersistentLocalEntity separacaoEntity = dwfEntityFacade.findEntityByPrimaryKey("Separacao", new Object[] { nuSeparacao });
					DynamicVO separacaoVO = (DynamicVO) separacaoEntity.getValueObject();
					separacaoVO.setProperty("SITUACAO", BigDecimal.valueOf(6));
					separacaoEntity.setValueObject((EntityVO) separacaoVO);
				} 
				else 
				{//Acumula mensagem para separação pendente
					// Messages are accumulated rather than thrown, so one exception lists every
					// pending separation; situation 6 and unlisted values add nothing.
					switch (situacao) 
					{
						case 0://- Aguardando separação;
							concatMsgErro(erroMsgBuff, "Aguardando separação.");
							break;
						case 1://- Processo de separação iniciado
							concatMsgErro(erroMsgBuff, "Processo de separação não foi finalizado.");
							break;
						case 2://- Aguardando conferência
							concatMsgErro(erroMsgBuff, "Aguardando conferência.");
							break;
						case 3://- Processo de conferência iniciado
							concatMsgErro(erroMsgBuff, "Em processo de conferência.");
							break;
						case 4://- Aguardando validação da conferência;
							concatMsgErro(erroMsgBuff, "Conferência não foi validada.");
							break;
						case 5:
							concatMsgErro(erroMsgBuff, "Conferência no checkout ainda não foi enviada para a Doca.");
							break;
						case 7://- Aguardando conferência de volumes;
							concatMsgErro(erroMsgBuff, "Aguardando conferência de volumes.");
							break;
						default:
							break;
					}
				}
				// Runs for every separation row, pending or not, so PENDENTE flags may already be
				// cleared when the accumulated error is thrown below.
				Collection<DynamicVO> notasSperacaoVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaSeparacao", "this.NUSEPARACAO = ? ", new Object[] { nuSeparacao }));
				for (DynamicVO notaSeparacaoVO : notasSperacaoVO)
				{
					// For a fully cut order, every item still pending is marked not pending.
					if (pedidoTotalmenteCortado(notaSeparacaoVO.asBigDecimal("NUNOTA")))
					{
						Collection<PersistentLocalEntity> itensNotaEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.PENDENTE = 'S' ", new Object[] { notaSeparacaoVO.asBigDecimal("NUNOTA") }));
						for (PersistentLocalEntity itemNotaEntity : itensNotaEntity)
						{
							DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
							itemNotaVO.setProperty("PENDENTE", "N");
							itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
						}
					}
				}
			}
			if (erroMsgBuff.length() > 0)
				throw SKError.registry(TSLevel.ERROR, "CORE_E05126", 	new Exception("Doca não pode ser liberada. " + erroMsgBuff));
		} 
		finally 
		{
			JdbcUtils.closeResultSet(rsBuscaSeparacaoDoca);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static BigDecimal getEmpresaSeparacao(BigDecimal nuSep) throws Exception
	{
		BigDecimal codEmpOrdemCargaSep = new BigDecimal(0);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCodEmpresaOCSep = new NativeSql(jdbc);
			queCodEmpresaOCSep.appendSql(" SELECT (NULLVALUE(EMPWMS.CODEMPOC, EMPWMS.CODEMP)) AS CODEMPOCWMS, ");
			queCodEmpresaOCSep.appendSql(" (NULLVALUE(EMP.CODEMPOC, EMP.CODEMP)) AS CODEMPOC ");
			queCodEmpresaOCSep.appendSql(" FROM\t\tTGWSXN SXN ");
			queCodEmpresaOCSep.appendSql(" INNER JOIN TGFCAB CAB ON CAB.NUNOTA = SXN.NUNOTA ");
			queCodEmpresaOCSep.appendSql(" INNER JOIN TGFEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
			queCodEmpresaOCSep.appendSql(" LEFT JOIN TGFEMP EMPWMS ON EMPWMS.CODEMP = EMP.EMPDESTINOWMS ");
			queCodEmpresaOCSep.appendSql(" WHERE \tSXN.NUSEPARACAO = :NUSEPARACAO ");
			queCodEmpresaOCSep.setNamedParameter("NUSEPARACAO", nuSep);
			rset = queCodEmpresaOCSep.executeQuery();
			if (rset.next()) 
			{
				BigDecimal empresaWMS = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODEMPOCWMS"));
				BigDecimal empresa = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODEMPOC"));
				// The WMS destination company wins when non-zero. Example: CODEMPOCWMS 0 (no
				// EMPDESTINOWMS) and CODEMPOC 3 give 3. Only the first row is read; with no row
				// the result stays 0.
				codEmpOrdemCargaSep = BigDecimal.ZERO.compareTo(empresaWMS) != 0 ?  empresaWMS: empresa;
			}
		} 
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return codEmpOrdemCargaSep;
	}
	
	private boolean pedidoTotalmenteCortado(BigDecimal nuNota) throws Exception 
	{
		JdbcWrapper jdbc = null;
		ResultSet rsItensNota = null;
		try 
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queBuscaItensNota = new NativeSql(jdbc);
			queBuscaItensNota.appendSql(" SELECT SUM(QTDWMS) AS QTDWMS, ");
			queBuscaItensNota.appendSql(" \t\t SUM(QTDNEG) AS QTDNEG, ");
			queBuscaItensNota.appendSql(" \t\t SUM(QTDCONFERIDA) AS QTDCONFERIDA ");
			queBuscaItensNota.appendSql("  FROM TGFITE ");
			queBuscaItensNota.appendSql(" WHERE NUNOTA = :NUNOTA ");
			queBuscaItensNota.setNamedParameter("NUNOTA", nuNota);
		
			rsItensNota = queBuscaItensNota.executeQuery();
			
			// True only when a row exists, the summed QTDWMS is 0 and summed QTDNEG equals summed
			// QTDCONFERIDA, compared as doubles. SUM over a note with no items yields one row of
			// NULLs, which getDouble reads as 0, so such a note counts as fully cut.
			if (!rsItensNota.next() || rsItensNota.getDouble("QTDWMS") != 0 || rsItensNota.getDouble("QTDNEG") != rsItensNota.getDouble("QTDCONFERIDA")) 
			{
				return false;
			}
		} 
		finally
		{
			JdbcUtils.closeResultSet(rsItensNota);
			JdbcWrapper.closeSession(jdbc);
		}
		return true;
	}

	/**
	 * Limpar estoque do endereço.
	 * 
	 * @param codEndDoca
	 * @throws Exception
	 */
	private void limparEstoqueEndereco(BigDecimal codEndDoca) throws Exception
	{
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoquePalete", " this.CODEND = ? ", new Object[] { codEndDoca }));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("EstoqueEndereco", " this.CODEND = ? ",	new Object[] { codEndDoca }));
	}

	private void concatMsgErro(StringBuffer erroMsgBuff, String msg) 
	{
		// The newline goes only between messages, never before the first.
		if (erroMsgBuff.length() > 0) 
		{
			erroMsgBuff.append("\n");
		}
		erroMsgBuff.append(msg);
	}
	
	/**
	 * Esse método verifica se existe tarefa para origem ou destino do endereço
	 * @param codEnd
	 * @return boolean
	 * @throws Exception
	 */
	private boolean existeTarefaEmAbertoOrigemOuDestino(BigDecimal codEnd) throws Exception 
	{
		// Items in 'C' or 'F' count as closed, and items whose origin equals destination are
		// ignored; any other item touching the address blocks release.
		StringBuffer where = new StringBuffer();
		where.append(" ((this.CODENDORIGEM = ?) OR (this.CODENDDESTINO = ?)) ");
		where.append(" AND this.SITUACAO <> 'C' ");
		where.append(" AND this.SITUACAO <> 'F' ");
		where.append(" AND this.CODENDORIGEM <> this.CODENDDESTINO ");
		return !dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemTarefa", where.toString(), new Object[] { codEnd, codEnd })).isEmpty();
	}

	@Override
	public boolean existeTarefaRecontagem(BigDecimal nuConferencia, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd, String controle) throws Exception 
	{
		JdbcWrapper jdbc = null;
		ResultSet rsExisteTarefaRecontagem = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql sqlExisteTarefaRecontagem = new NativeSql(jdbc);
			sqlExisteTarefaRecontagem.setReuseStatements(true);
			sqlExisteTarefaRecontagem.appendSql(" SELECT ITT.CODPROD ");
			sqlExisteTarefaRecontagem.appendSql( " FROM TGWITT ITT, TGWTAR TAR ");
			sqlExisteTarefaRecontagem.appendSql(" WHERE TAR.NUCONFERENCIA = :NUCONFERENCIA ");
			sqlExisteTarefaRecontagem.appendSql("   AND TAR.CODTAREFA = 1  ");//Recontagem;
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODEMP = :CODEMP ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODLOCAL = :CODLOCAL ");
			// Plain equality, so a null controle matches no row and yields false.
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CONTROLE = :CONTROLE ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.CODPROD = :CODPROD ");
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.SITUACAO IN( 'A' ,'E') ");//Aberta e em execução;
			sqlExisteTarefaRecontagem.appendSql("   AND ITT.NUTAREFA = TAR.NUTAREFA");
			sqlExisteTarefaRecontagem.setNamedParameter("NUCONFERENCIA", nuConferencia);
			sqlExisteTarefaRecontagem.setNamedParameter("CODEMP", codEmp);
			sqlExisteTarefaRecontagem.setNamedParameter("CODLOCAL", codLocal);
			sqlExisteTarefaRecontagem.setNamedParameter("CONTROLE", controle);
			sqlExisteTarefaRecontagem.setNamedParameter("CODPROD", codProd);
			rsExisteTarefaRecontagem = sqlExisteTarefaRecontagem.executeQuery();
			if (!rsExisteTarefaRecontagem.next()) 
			{
				return false;
			}
		} 
		finally 
		{
			JdbcUtils.closeResultSet(rsExisteTarefaRecontagem);
		}
		return true;
	}
	
	public static BigDecimal decodeCODUSU(Element idUsu)
	{
		try
		{
			// The value is Base64 of the decimal code, e.g. "MTIz" gives 123; a null element, bad
			// Base64 or non-numeric text all become CORE_E05127.
			return new BigDecimal(new String(Base64Impl.decode(idUsu.getValue())));
		}
		catch(Exception e)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E05127", new IllegalArgumentException("Erro interno: o idUsu informado é inválido."));
		}
	}
	
	public static String getEnderecoNormalizado(String endereco) throws Exception
	{
		// An address containing a dot is taken as already masked; otherwise the storage-address
		// mask parameter is applied.
		if (endereco.indexOf('.') < 0)
		{
			String mascara = (String) MGECoreParameter.getParameter("mge.mascara.enderecoarmazenagem");
			return MGEUtils.applyMaskEnderecoWMS(mascara, endereco);
		}
		else
			return endereco;
	}

	private static String encode(JdbcWrapper jdbc, String source) throws Exception
	{
		// Null becomes an empty string; encoding only happens with a non-null jdbc on dialect 1.
		if (source == null)
			return "";

		//Só codifica no dialeto 1 do banco
		if (jdbc != null && jdbc.getDialect() == 1)
		{
			DBEncoder encoder = DBEncoder.getInstance(jdbc.getConnection());
			source = encoder.encode(source);
		}
		return source;
	}

	private static class DadosMovimentacaoVertical
	{
		private BigDecimal codEndPrefOrig;
		private BigDecimal codEndSecOrig;
		private BigDecimal codEndPrefDest;
		private BigDecimal codEndSecDest;
		private boolean conexaoSaidaOrigem;
		private boolean conexaoEntradaDestino;
	}
	
	public enum OpcaoLancamentoSolicitacaoOcorrencia
	{
		NUNCA, SEMPRE, EM_CASO_DE_CORTE 
	}

	public static String permiteExecutarRecontagem(BigDecimal codEmp, BigDecimal codUsu) throws Exception
	{
		// A null or zero company skips the rule lookup and allows recount ("S"); a matching rule
		// returns its RECONTAR as stored.
		if (codEmp!=null && codEmp.intValue()!=0)
		{
			DynamicVO certificacaoRegraVO = (DynamicVO) JapeFactory.dao("CertificacaoRegra")
					.findOne("this.CHAVE = ? AND EXISTS (SELECT 1 FROM TGFITR WHERE CODREGRA = this.CODREGRA AND CODINSTPRINC = ?)", codUsu, codEmp);
			if (certificacaoRegraVO!=null) 
				return certificacaoRegraVO.asString("RECONTAR");
		}
		return "S";
	}

	public static String getComplemento(String complemento) throws Exception
	{
		// When the parameter is off the complement is hidden even if present; when on, null is
		// shown as empty.
		boolean apresentarComplemento = (Boolean) MGECoreParameter.getParameter("wms.apresenta.complemento.produto");
		return apresentarComplemento ? StringUtils.getNullAsEmpty(complemento) : "";
	}

	/**
	 * The caller owns jdbc and the facade; this method never closes the session.
	 */
	public static void fecharTarefasSemPendencia(BigDecimal nuTarefa, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception, SQLException, PersistenceException
	{
		NativeSql sqlTemTarefaPendente = new NativeSql(jdbc);
		sqlTemTarefaPendente.appendSql("SELECT COUNT(1) FROM TGWITT WHERE NUTAREFA = :NUTAREFA AND SITUACAO IN('A','E')");
		sqlTemTarefaPendente.setNamedParameter("NUTAREFA", nuTarefa);
		
		ResultSet rset = null;
		
		try
		{
			rset = sqlTemTarefaPendente.executeQuery();
			
			// The task is set to 'F' only when no item is 'A' or 'E'; a query returning no row
			// counts as no pending items. Any exception ends the method without propagating, and
			// the finally still frees the result set and statement.
			boolean temPendentes = rset.next() && rset.getInt(1) > 0;
			
			if (!temPendentes)
			{
				PersistentLocalEntity tarefaEntity = dwfEntityFacade.findEntityByPrimaryKey("Tarefa", new Object[]{nuTarefa});
				DynamicVO tarefaVO = (DynamicVO) tarefaEntity.getValueObject();
				tarefaVO.setProperty("SITUACAO", "F");
				tarefaEntity.setValueObject((EntityVO) tarefaVO);
			}
		}
		catch (Exception e) 
		{
			return;
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);		
			NativeSql.releaseResources(sqlTemTarefaPendente);
		}
	}

	public static boolean verificaLoteUnicoEstoque(BigDecimal codEnd, BigDecimal codProd, String lote) throws Exception
	{
		// With the parameter off, every lot is accepted without querying.
		Boolean parametroLoteUnico = MGECoreParameter.getParameterAsBoolean("wms.endereco.lote.unico");
		if (!parametroLoteUnico) //Não tem que verificar se o endereço contem lote único
			return true;
			
		ResultSet rsetLote = null;
		// Finds stock of the same product at the address whose lot differs from the given one
		// (trimmed, case-insensitive, NULL as blank), excluding the '#EXPLOTESEP' lot, with
		// positive stock or availability.
		NativeSql queTemLoteUnico = new NativeSql(CacheCenter.getJdbc());
		queTemLoteUnico.setReuseStatements(true);
		queTemLoteUnico.appendSql("SELECT 1 FROM VGWEST EST  ");
		queTemLoteUnico.appendSql(" WHERE EST.CODPROD = :CODPROD  ");
		queTemLoteUnico.appendSql("  AND (nullValue(UPPER(LTRIM(RTRIM(EST.CONTROLE))), ' ') <> nullValue(UPPER(LTRIM(RTRIM(:CONTROLE))), ' ') ");
		queTemLoteUnico.appendSql(" \t\tAND nullValue(UPPER(LTRIM(RTRIM(EST.CONTROLE))), ' ') <> UPPER(LTRIM(RTRIM('#EXPLOTESEP'))) ");
		queTemLoteUnico.appendSql("       ) ");
		queTemLoteUnico.appendSql("  AND EST.CODEND = :CODEND ");
		queTemLoteUnico.appendSql("  AND ( EST.ESTOQUE > 0 OR EST.ESTDISP > 0 ) ");

		try
		{	
			// Only unique-lot addresses are checked; there a null lot is rejected before the query
			// is bound.
			if (isLoteUnico(codEnd))
			{
				if (lote == null)
					return false;
				
				queTemLoteUnico.setNamedParameter("CODPROD", codProd);
				queTemLoteUnico.setNamedParameter("CONTROLE", lote);
				queTemLoteUnico.setNamedParameter("CODEND", codEnd);
				
				rsetLote = queTemLoteUnico.executeQuery();
				if (rsetLote.next())
					return false;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetLote);		
			NativeSql.releaseResources(queTemLoteUnico);
		}

		return true;
	}
	
	public static boolean isLoteUnico(String endereco) throws Exception
	{
		NativeSql queEndLoteUnico =  new NativeSql(CacheCenter.getJdbc());
		ResultSet rsetEnd = null;
		
		try 
		{
			queEndLoteUnico.setReuseStatements(true);
			queEndLoteUnico.appendSql("SELECT CODEND AS CODEND FROM TGWEND WHERE ENDERECO = :ENDERECO");
			
			queEndLoteUnico.setNamedParameter("ENDERECO", endereco);
			
			rsetEnd = queEndLoteUnico.executeQuery();
			
			// An unknown address is reported as not unique-lot.
			if (!rsetEnd.next())
				return false;
			
			BigDecimal codEnd = rsetEnd.getBigDecimal("CODEND");
			
			return isLoteUnico(codEnd);
		}
		finally
		{
			JdbcUtils.closeResultSet(rsetEnd);		
			NativeSql.releaseResources(queEndLoteUnico);
		}
	}
	
}
