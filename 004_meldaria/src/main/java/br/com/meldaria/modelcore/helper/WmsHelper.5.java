package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EnderecoArmazenagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EquipamentoWMSVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.EstoqueEnderecoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.ItemTarefaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.TipoEquipamentoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import javax.ejb.FinderException;

/**
 * Static helpers for WMS queries. The query methods each take a JDBC session from the DWF facade
 * and close it in finally.
 */
public class WmsHelper implements IWmsHelper
{
	private static EntityFacade dwfEntityFacade;

	/**
	 * @param estPK estoque endereço (empresa, endereço, produto, local, controle, parceiro e volume) do produto que foi recebido
	 *
	 * @return O total de produtos disponíveis em outros endereços na mesma empresa, não sendo considerados os endereços de avaria, perda, sobra, divergência e garantia
	 * @throws Exception
	 */
	public static BigDecimal getQtdDisponivelOutrosEnderecos(EstoqueEnderecoPK estPK) throws Exception
	{
		// Inicia a obtenção de EntityFacade
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Obtem endereços da empresa
		DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", estPK.getCodEmp());
		BigDecimal codEndAvaria = empVO.asBigDecimal("CODENDAVARIA");
		BigDecimal codEndPerda = empVO.asBigDecimal("CODENDPERDA");
		BigDecimal codEndSobra = empVO.asBigDecimal("CODENDSOBRA");
		BigDecimal codEndDivergencia = empVO.asBigDecimal("CODENDDIVERG");
		// Monta finder para EstoqueEndereco
		Collection<Object> params = new ArrayList<>();
		// Each appended clause ends in " AND ", and only the last CODPARC clause leaves it off, so
		// new clauses go before that one. Every "?" must get its param added right then, because
		// the values bind in the order they were added.
		StringBuffer where = new StringBuffer();
		where.append("this.CODEND <> ? AND ");
		params.add(estPK.getCodEnd()); // não pode ser o mesmo endereço
		where.append("NOT EXISTS(SELECT 1 FROM TGWDCA WHERE CODEND = this.CODEND) AND ");
		where.append("NOT EXISTS(SELECT 1 FROM TGWEND WHERE CODEND = this.CODEND AND BLOQUEADO = 'S') AND "); // não bloqueado
		where.append("EnderecoArmazenagem->EXCLCONF = 'N' AND ");
		where.append("EnderecoArmazenagem->EXPEDICAO = 'S' AND ");
		// picking intermediário: apenas estoque controlado
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", estPK.getCodEnd());
		// When the receiving address is intermediate picking, only rows passing the
		// controlled-stock filter count.
		if ("S".equals(endVO.asString("PICKINGINTERMEDIARIO")))
			where.append(getFiltroEstoqueControlado()).append(" AND ");
		// Company special addresses that are null add no exclusion and no param.
		if (codEndAvaria != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndAvaria); // não pode ser o endereço de avaria
		}
		if (codEndPerda != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndPerda); // não pode ser o endereço de perda
		}
		if (codEndSobra != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndSobra); // não pode ser o endereço de sobra
		}
		if (codEndDivergencia != null)
		{
			where.append("this.CODEND <> ? AND ");
			params.add(codEndDivergencia); // não pode ser o de divergência
		}


		// Verifica endereço configurado para garantia
		BigDecimal codEndGarantia = getWmsEnderecoGarantia(endVO.asBigDecimal("CODEMP"), dwfEntityFacade);
		// se existir
		if (codEndGarantia.intValue() != 0)
		{
			where.append("this.CODEND <> ? AND ");
			// A guarantee address of zero means none is configured, so nothing is excluded.
			params.add(codEndGarantia);
		}

		where.append("this.CODPROD = ? AND ");
		params.add(estPK.getCodProd()); // mesmo produto
		where.append("this.CODLOCAL = ? AND ");
		params.add(estPK.getCodLocal()); // mesmo local
		where.append("this.CONTROLE = ? AND ");
		params.add(estPK.getControle());
		where.append("this.CODEMP = ? AND ");
		params.add(estPK.getCodEmp()); // mesmo emp
		where.append("this.CODPARC = ? ");
		params.add(estPK.getCodParc()); // mesmo parceiro

		// The params array is bound by position against the "?" marks in where, in the order they
		// were appended.
		Collection<?> enderecos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco", where.toString(), params.toArray()), EstoqueEnderecoVO.class); // Cria finder e retorna como VO

		// No matching rows gives zero. A row whose SAIDASPEND is above its ESTOQUE (for example 4
		// - 6 = -2) lowers the total.
		BigDecimal qtd = BigDecimal.ZERO; // zera quantidade
		// Faz loop para popular quantidade
		Iterator<?> ite = enderecos.iterator();
		while (ite.hasNext())
		{
			EstoqueEnderecoVO outroEstVO = (EstoqueEnderecoVO) ite.next();
			// Soma o valor das quantidades dos outros endereços
			BigDecimal qtdDispo = outroEstVO.getESTOQUE().subtract(outroEstVO.getSAIDASPEND()); // Quantidade disponível = estoque - saídas pendentes
			// Rows whose CODVOL equals the receiving volume are added as they are. Every other row
			// does its own Produto lookup.
			if (!estPK.getCodVol().equals(outroEstVO.getCODVOL())) // caso a configuração de volume do outro endereço seja diferente da configuração do endereço que está recebendo o produto
			{
				// converte o volume
				ProdutoVO produto = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]
				{ estPK.getCodProd() }, ProdutoVO.class);

				// Converts the row's available quantity into the receiving address's volume. A
				// null result counts as zero, and the result is cut to a whole number: 7 units
				// that convert to 3.5 add 3.
				qtdDispo = BigDecimal.valueOf(BigDecimalUtil.getValueOrZero(WmsHelper.converteQuantidadePorUnidadeVolume(produto, qtdDispo, outroEstVO.getCODVOL(), estPK.getCodVol())).intValue()); // obtem a quantidade correspondente à do outro endereço, porém utilizando a unidade de medida do endereço que está dando entrada do produto
			}
			qtd = qtd.add(qtdDispo); // soma a quantidade
		}
		return qtd; // retorna a quantidade total

	}

	/**
	 * @param nuNota Nota a ser pesquisada
	 * @return String com a situação WMS da nota
	 * @throws Exception
	 */
	public static String getSituacaoWMS(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoWMS.sql");
			queSituacaoWMS.setNamedParameter("NUNOTA", nuNota);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			// Only the first row is read. With no row the result is an empty string.
			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			// The result set is closed before the session it came from.
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getSituacaoRecebimentoWMS(BigDecimal nuRecebimento) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoRecebimentoWMS.sql");
			queSituacaoWMS.setNamedParameter("NURECEBIMENTO", nuRecebimento);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getNomeConferente(BigDecimal nuConferencia) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queNomeConferente = new NativeSql(jdbc);

			queNomeConferente.appendSql(" SELECT NOMEUSU ");
			queNomeConferente.appendSql(" FROM TSIUSU USU ");
			queNomeConferente.appendSql(" WHERE USU.CODUSU = ( ");
			// MAX picks the highest CODUSU among the conference items, so only one name comes back
			// even when several users took part. No items gives no row and an empty string.
			queNomeConferente.appendSql("\t\t\t\t\t\tSELECT MAX(COI.CODUSU) AS CODUSUCONF ");
			queNomeConferente.appendSql("\t\t\t\t\t\tFROM TGWCOI COI ");
			queNomeConferente.appendSql("\t\t\t\t\t\tWHERE COI.NUCONFERENCIA = :NUCONFERENCIA ");
			queNomeConferente.appendSql("\t\t\t\t\t\t)");
			queNomeConferente.setNamedParameter("NUCONFERENCIA", nuConferencia);

			rset = queNomeConferente.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getStatusWMS(BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queStatusWMS = new NativeSql(jdbc);

			queStatusWMS.loadSql(WmsHelper.class, "queStatusWMS.sql");
			queStatusWMS.setNamedParameter("NUNOTA", nuNota);
			rset = queStatusWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getSituacaoSeparacaoWMS(BigDecimal nuSeparacao) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSituacaoWMS = new NativeSql(jdbc);

			queSituacaoWMS.loadSql(WmsHelper.class, "queSituacaoSeparacaoWMS.sql");
			queSituacaoWMS.setNamedParameter("NUSEPARACAO", nuSeparacao);
			rset = queSituacaoWMS.executeQuery();

			String result = "";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getQtdEmpenhoVendaRestante(BigDecimal codProd, BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queQtdRestanteEmpenhoVenda = new NativeSql(jdbc);

			queQtdRestanteEmpenhoVenda.loadSql(WmsHelper.class, "queQtdRestanteEmpenhoVenda.sql");
			queQtdRestanteEmpenhoVenda.setNamedParameter("CODPROD", codProd);
			queQtdRestanteEmpenhoVenda.setNamedParameter("NUNOTA", nuNota);
			rset = queQtdRestanteEmpenhoVenda.executeQuery();

			// Unlike the situation getters, a missing row returns "0" here, so callers can read
			// the result as a number.
			String result = "0";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static String getQtdEmpenhoCompraRestante(BigDecimal codProd, BigDecimal nuNota) throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queQtdRestanteEmpenhoCompra = new NativeSql(jdbc);

			queQtdRestanteEmpenhoCompra.loadSql(WmsHelper.class, "queQtdRestanteEmpenhoCompra.sql");
			queQtdRestanteEmpenhoCompra.setNamedParameter("CODPROD", codProd);
			queQtdRestanteEmpenhoCompra.setNamedParameter("NUNOTA", nuNota);
			rset = queQtdRestanteEmpenhoCompra.executeQuery();

			String result = "0";

			if (rset.next())
				result = encode(jdbc, rset.getString(1));

			return result;

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}



	/**
	 * Obtem as tarefas que estão vinculadas ao endereço especificado, possuem transferência e que não foram finalizadas/canceladas.
	 *
	 * @param estPK - Estoque endereço de origem (endereço, produto, empresa, volume e controle)
	 * @return Collection<ItemTarefaVO>
	 * @throws Exception
	 */
	public static Collection<ItemTarefaVO> getTarefasEmTransito(EstoqueEnderecoPK estPK) throws Exception
	{
		// Only items that are neither finished (F) nor cancelled (C) and that have a TGWTRAN row
		// for the same NUTAREFA and SEQUENCIA are returned.
		Collection<ItemTarefaVO> itensTarefa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ItemTarefa", "this.CODENDORIGEM = ? and " + "this.CODPROD = ? and " + "this.CODEMP = ? and "
		        + "this.CODVOLORIG = ? and " + "this.CONTROLE = ? and " + "this.SITUACAO NOT IN('F','C') and "
		        + "exists (select 1 from TGWTRAN trn " + "where trn.NUTAREFA = this.NUTAREFA and " + "trn.SEQUENCIA = this.SEQUENCIA)", new Object[]
			{ estPK.getCodEnd(), estPK.getCodProd(), estPK.getCodEmp(), estPK.getCodVol(), estPK.getControle() }), ItemTarefaVO.class);
		return itensTarefa;

	}

	/**
	 * Obtem a quantidade total vinculada em tarefas em trânsito para o estoque endereço informado.
	 *
	 * @param estPK - Estoque endereço de origem
	 * @return BigDecimal
	 * @throws Exception
	 */
	public static BigDecimal getQtdEmTransito(EstoqueEnderecoPK estPK) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;

		Iterator<ItemTarefaVO> ite = getTarefasEmTransito(estPK).iterator();
		while (ite.hasNext())
		{
			// Sums QTDORIG, the quantity in the origin volume given by estPK. No tasks gives zero.
			result = result.add(ite.next().getQTDORIG());
		}

		return result;
	}

	/**
	 * Subtrai a quantidade em trânsito da quantidade atual do endereço de origem da tarefa informada no parâmetro
	 *
	 * @param nuTarefa - NUTAREFA da tarefa
	 * @param sequencia - SEQUENCIA do item
	 * @return BigDecimal
	 */

	public static BigDecimal getQtdAtualEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia)
	{
		DynamicVO estVO = null;
		EstoqueEnderecoPK estPK = null;
		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]
			{ nuTarefa, sequencia });

			estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);

			estVO = estPK.find(dwfEntityFacade);

			// A null ESTOQUE counts as zero. With 50 in stock and 12 in open transfer tasks, the
			// result is 38.
			return estVO.asBigDecimalOrZero("ESTOQUE").subtract(getQtdEmTransito(estPK));

		}
		catch (FinderException e)
		{
			// Every failure is printed to stderr and ends in zero, so callers cannot tell a
			// failure from an empty address.
			System.err.println("[LiberacaoOcorrencia - QTDENDATUAL:] " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("[LiberacaoOcorrencia - QTDENDATUAL:] " + e.getMessage());
			e.printStackTrace();
		}

		return BigDecimal.ZERO;

	}

	/**
	 * @param nuTarefa - NUTAREFA da tarefa
	 * @param sequencia - SEQUENCIA do item
	 * @return BigDecimal
	 */

	public static BigDecimal getTotalSaidasPendentesEnderecoOrigemTarefa(BigDecimal nuTarefa, BigDecimal sequencia)
	{
		DynamicVO estVO = null;
		EstoqueEnderecoPK estPK = null;
		try
		{

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO ittVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemTarefa", new Object[]
			{ nuTarefa, sequencia });

			estPK = EstoqueEnderecoPK.montaPorEndOrigem(ittVO);

			estVO = estPK.find(dwfEntityFacade);

			return estVO.asBigDecimalOrZero("SAIDASPEND");

		}
		catch (FinderException e)
		{
			// As above, lookup errors turn into a zero SAIDASPEND.
			System.err.println("[LiberacaoOcorrencia - QTDSAIDASPEND:] " + e.getMessage());
			e.printStackTrace();
		}
		catch (Exception e)
		{
			System.err.println("[LiberacaoOcorrencia - QTDSAIDASPEND:] " + e.getMessage());
			e.printStackTrace();
		}

		return BigDecimal.ZERO;
	}

	/**
	 * Task code 6 returns null without looking up or checking the equipment, so callers must
	 * accept null. For other codes the equipment must exist and must not be registered as stopped.
	 */
	public static TipoEquipamentoVO getTipoEquipamento(BigDecimal codEquipamento, BigDecimal codTarefa, JdbcWrapper jdbc) throws Exception
	{
		// tarefa 6 não exige equipamento
		if (codTarefa.intValue() != 6)
		{
			EquipamentoWMSVO equipamentoVO = null;

			try
			{
				// The lookup goes through the CacheCenter facade, not through a facade passed in.
				// A missing equipment becomes an IllegalStateException registered as CORE_E05073.
				equipamentoVO = (EquipamentoWMSVO) CacheCenter.getInstance().getEntityFacade().findEntityByPrimaryKeyAsVO("EquipamentoWMS", codEquipamento, EquipamentoWMSVO.class);
			}
			catch (FinderException e)
			{
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05073", new IllegalStateException("Não foi possível encontrar o equipamento " + codEquipamento));
			}

			/* Validações */
			{
				NativeSql queValidaTipoEquipamento = new NativeSql(jdbc);
				// The equipment counts as stopped while it has a TGWRPR record with no end time or
				// with an end time later than now.
				queValidaTipoEquipamento.appendSql("SELECT COUNT(1) FROM TGWRPR WHERE CODEQUIP = :CODEQUIP AND (DHFIM IS NULL OR :DTNOW < DHFIM)");
				queValidaTipoEquipamento.setNamedParameter("CODEQUIP", codEquipamento);
				queValidaTipoEquipamento.setNamedParameter("DTNOW", TimeUtils.getNow());

				ResultSet rset = queValidaTipoEquipamento.executeQuery();

				boolean equipamentoParado = rset.next() && rset.getInt(1) > 0;

				rset.close();

				if (equipamentoParado)
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05074", new IllegalArgumentException("O equipamento selecionado está registrado como parado."));
			}

			// equipamentoVO is non-null here, because a failed lookup has already thrown.
			return (TipoEquipamentoVO) ((DynamicVO) equipamentoVO.getTipoEquipamento()).wrapInterface(TipoEquipamentoVO.class);
		}
		else
		{
			return null;
		}
	}

	public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade) throws Exception
	{
		return insereTransferenciaWmsEmAberto(nuTarefa, codUsu, tarefaAtomica, dwfEntityFacade, null);
	}

	public static PersistentLocalEntity insereTransferenciaWmsEmAberto(BigDecimal nuTarefa, BigDecimal codUsu, boolean tarefaAtomica, EntityFacade dwfEntityFacade, BigDecimal nuRecebimento) throws Exception
	{
		DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("TransferenciaWMS");

		// Tarefa atômica já é classificada como finalizada.
		transferenciaVO.setProperty("SITUACAO", tarefaAtomica ? "F" : "A");

		// SITUACAO is already set: "F" for an atomic task and "A" otherwise.
		transferenciaVO.setProperty("NUTAREFA", nuTarefa);

		transferenciaVO.setProperty("CODUSU", codUsu);

		transferenciaVO.setProperty("DTALTER", TimeUtils.getNow());

		// The four-argument overload passes null here, so the transfer is created with no receipt
		// link.
		transferenciaVO.setProperty("NURECEBIMENTO", nuRecebimento);

		return dwfEntityFacade.createEntity("TransferenciaWMS", (EntityVO) transferenciaVO);
	}

	public static boolean isEnderecoValido(EnderecoArmazenagemVO endVO, BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception
	{
		// Verifica se existe estoque positivo para outra empresa nesse endereço.

		{
			// Any other company with ESTOQUE + ENTRADASPEND above zero at this address makes it
			// invalid. Stock 0 with 5 pending entries is enough. This check runs before the
			// company settings are read.
			Collection estoqueOutrasEmpresas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstoqueEndereco", "this.CODEND = ? and this.CODEMP <> ? and this.ESTOQUE + this.ENTRADASPEND > 0", new Object[]
			{ endVO.getCODEND(), codEmp }));

			if (!estoqueOutrasEmpresas.isEmpty())
				return false;
		}

		try
		{
			// A company that cannot be found ends in the catch below and returns false.
			EmpresaFinanceiroVO empresaVO = (EmpresaFinanceiroVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]
			{ codEmp }, EmpresaFinanceiroVO.class);

			/* Se o CODENDWMS estiver 0 ou nulo, não há restrições. Qualquer endereço é válido. */
			if (empresaVO.getCODENDWMS() == null || empresaVO.getCODENDWMS().intValue() == 0)
			{
				return true;
			}

			/* Pega o endereço pai raiz */
			EnderecoArmazenagemVO enderecoPaiVO = (EnderecoArmazenagemVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]
			{ empresaVO.getCODENDWMS() }, EnderecoArmazenagemVO.class);

			/* Se o endereço não começar com o nome do endereço pai, então não é válido */
			if (!endVO.getENDERECO().startsWith(enderecoPaiVO.getENDERECO()))
				return false;

			// Reached only when the address text starts with the text of the company's root WMS
			// address.
			return true;
		}
		catch (FinderException e)
		{
			return false;
		}
	}

	public static boolean notaPossuiItensWMS(DynamicVO cabVO) throws Exception
	{
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queItensWMS = new NativeSql(jdbc);
			queItensWMS.loadSql(WmsHelper.class, "queItensWMS.sql");

			// Type-T notes whose operation has TRANSFWMS = 'D' are checked against items with
			// negative SEQUENCIA. All other notes are checked against positive ones.
			if ("T".equals(cabVO.asString("TIPMOV")) && "D".equals(cabVO.asString("TipoOperacao.TRANSFWMS")))
			{
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA < 0 ", queItensWMS.getSqlBuf(), true);
			}
			else
			{
				StringUtils.replaceString("/*SEQUENCIA*/", " AND ITE.SEQUENCIA > 0 ", queItensWMS.getSqlBuf(), true);
			}

			queItensWMS.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rset = queItensWMS.executeQuery();

			// A single returned row is enough to report that the note has WMS items.
			if (!rset.next())
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
