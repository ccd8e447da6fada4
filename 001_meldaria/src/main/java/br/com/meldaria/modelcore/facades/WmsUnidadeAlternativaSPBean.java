/*
 * Changes the quantity and, on request, the barcode of a product's alternative unit, and answers
 * two read queries about that unit: how many open tasks use it and how many TGWEST rows still hold
 * it. The change path reads the XML request and refuses to run while any task is open. For each
 * origin address it checks that the address is blocked and its stock unchanged, rewrites that
 * stock into the product's default volume and queues transfers to destination addresses. After the
 * loop it creates those transfers, confirms no rows remain in the old volume, updates
 * VolumeAlternativo and records history. Each public method opens a JapeSession and registers the
 * facade and its JDBC wrapper in WmsHelper.CacheCenter, which the private helpers read, then
 * releases them in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class WmsUnidadeAlternativaSPBean implements SessionBean
{
	/**
	 * Stored by setSessionContext; used only to mark the transaction rollback-only when the change
	 * path fails.
	 */
	private SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * Reads a required UNIDADEALTERNATIVA element with CODPROD, CODVOL, CONTROLE, QUANTIDADE,
	 * QUANTIDADEANTERIOR and CODIGOBARRAS, plus optional TRANSFERENCIAS and ALTERARCODBARRAS. It
	 * adds nothing to the response and throws on any failed check.
	 */
	public void alteraUnidadeAlternativa(ServiceContext ctx) throws MGEModelException
	{
		// Both start as null so the finally block can release whatever was opened before a
		// failure.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This must run before any private helper, because the helpers take the facade and
			// JDBC wrapper from CacheCenter rather than from parameters.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);
			// A fresh map for this call; the finally block removes it.
			MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
			JapeSession.putProperty("br.com.meldaria.cadastro.produtos.alterar.unidade.padrao", Boolean.TRUE);

			Element unidadeAlternativaElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "UNIDADEALTERNATIVA");
			BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(unidadeAlternativaElement, "CODPROD");
			String codVol = XMLUtils.getRequiredContentChildAsString(unidadeAlternativaElement, "CODVOL");
			String controle = ComercialUtils.trimControleEstoque(XMLUtils.getRequiredContentChildAsString(unidadeAlternativaElement, "CONTROLE"));
			BigDecimal quantidade = XMLUtils.getRequiredContentChildAsBigDecimal(unidadeAlternativaElement, "QUANTIDADE");
			// Used only for the history record, never for the new quantity.
			BigDecimal quantidadeAnterior = XMLUtils.getRequiredContentChildAsBigDecimal(unidadeAlternativaElement, "QUANTIDADEANTERIOR");
			String codigoBarras = XMLUtils.getRequiredContentChildAsString(unidadeAlternativaElement, "CODIGOBARRAS");
			// Optional; when it is absent, no address stock is rewritten or transferred and the
			// method goes straight to the remaining-stock check.
			Element transferencias = unidadeAlternativaElement.getChild("TRANSFERENCIAS");
			String tipoAlteracao = XMLUtils.getContentChildAsString(unidadeAlternativaElement, "ALTERARCODBARRAS");
			// Only "S" or "Q" enable the barcode change; an absent or other value leaves CODBARRA
			// untouched.
			boolean alterarBarras = "S".equals(tipoAlteracao) || "Q".equals(tipoAlteracao);

			// Any open task for this product, control and volume aborts the call before anything
			// is written.
			if (getNumTarefasAberto(codProd, codVol, controle) > 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04580",
					new Exception("Não é permitida a alteração de unidade alternativa com tarefas em andamento."));

			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			ProdutoVO prodVO = (ProdutoVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd, ProdutoVO.class);
			if (transferencias != null) 
			{
				Collection<DadosTransferencia> dadosTranferencias = new ArrayList<>();

				List<?> origens = transferencias.getChildren("ENDERECOORIGEM");
				// A single statement is reused for every origin. It moves the origin row to the
				// product's default volume and copies ESTOQUEVOLPAD into ESTOQUE.
				NativeSql updAtualizaEstoqueVolPad = new NativeSql(WmsHelper.CacheCenter.getJdbc());
				updAtualizaEstoqueVolPad.appendSql("UPDATE TGWEST SET CODVOL = :CODVOLPAD, ESTOQUE = ESTOQUEVOLPAD ");
				updAtualizaEstoqueVolPad.appendSql("WHERE CODEND = :CODEND AND CODPROD = :CODPROD AND CODVOL = :CODVOL AND CONTROLE = :CONTROLE");
				updAtualizaEstoqueVolPad.setReuseStatements(true);
				WmsHelper wmsHelper = new WmsHelper(codUsu);

				Iterator<?> ite = origens.iterator();
				while (ite.hasNext())
				{
					Element origemElement = (Element) ite.next();
					String enderecoOrigem = XMLUtils.getRequiredAttributeAsString(origemElement, "endereco");
					BigDecimal estoqueVolPad = XMLUtils.getRequiredAttributeAsBigDecimal(origemElement, "estoqueVolPad");

					DynamicVO estoqueOrigVO = getEstoqueEndereco(enderecoOrigem, codProd, codVol, controle);

					// Checked origin by origin, so when a later origin fails, earlier origins have
					// already been rewritten. The catch block's rollback-only mark undoes them.
					// The second branch compares the stored ESTOQUEVOLPAD with the estoqueVolPad
					// attribute from the request as doubles.
					if (!estoqueOrigVO.asBoolean("EnderecoArmazenagem.BLOQUEADO"))
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04581", 
							new Exception("Todos os endereços para o produto " + codProd + " com volume '" + codVol +
								"' devem ser bloqueados antes de iniciar a operação."));
					else if (estoqueOrigVO.asDouble("ESTOQUEVOLPAD") != estoqueVolPad.doubleValue())
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04582",
							new Exception("O endereço '" + estoqueOrigVO.asString("EnderecoArmazenagem.ENDERECO") + " - " +
								estoqueOrigVO.asString("EnderecoArmazenagem.DESCREND") +
								"' sofreu alteração de estoque e não pode ser alterado. Por favor, inicie novamente o processo de alteração da unidade alternativa."));

					WmsHelper.EstoqueEnderecoPK estOrigemPK = WmsHelper.EstoqueEnderecoPK.montaPorEstoque(estoqueOrigVO);
					// The origin key's volume is replaced with the product's default so that it
					// matches the row after the UPDATE below.
					estOrigemPK.setCodVol(prodVO.getCODVOL());

					List<?> destinos = origemElement.getChildren("ENDERECODESTINO");
					Iterator<?> ite2 = destinos.iterator();
					while (ite2.hasNext())
					{
						Element destinoElement = (Element) ite2.next();
						String enderecoDestino = XMLUtils.getRequiredAttributeAsString(destinoElement, "endereco");
						BigDecimal qtdATransferirVolPad = XMLUtils.getRequiredAttributeAsBigDecimal(destinoElement, "qtdATransferir");

						// Throws when no storage address has this name.
						DynamicVO endDestinoVO = getEnderecoArmazenagem(enderecoDestino);
						// The destination key reuses the origin's company, the request's control
						// and the product's default volume, with the destination address's CODEND.
						WmsHelper.EstoqueEnderecoPK estDestinoPK = new WmsHelper.EstoqueEnderecoPK(
							estoqueOrigVO.asBigDecimal("CODEMP"),
							BigDecimal.ZERO,
							controle,
							endDestinoVO.asBigDecimal("CODEND"),
							codProd,
							prodVO.asString("CODVOL"),
							BigDecimal.ZERO
						);

						// Transfers are only queued here, so none runs until every origin has been
						// rewritten.
						DadosTransferencia dt = new DadosTransferencia();
						dt.estOrigemPK = estOrigemPK;
						dt.estDestinoPK = estDestinoPK;
						dt.qtdVolPadOrigem = qtdATransferirVolPad;
						dadosTranferencias.add(dt);
					}

					// Parameters are bound again for each origin; only CODEND changes between
					// iterations.
					updAtualizaEstoqueVolPad.setNamedParameter("CODVOLPAD", prodVO.getCODVOL());
					updAtualizaEstoqueVolPad.setNamedParameter("CODPROD", prodVO.getCODPROD());
					updAtualizaEstoqueVolPad.setNamedParameter("CODEND", estOrigemPK.getCodEnd());
					updAtualizaEstoqueVolPad.setNamedParameter("CODVOL", codVol);
					updAtualizaEstoqueVolPad.setNamedParameter("CONTROLE", controle);
					updAtualizaEstoqueVolPad.executeUpdate();
					// Clears cached EstoqueEndereco data so later reads see the rewritten row
					// instead of the old volume.
					dwfEntityFacade.clearSessionCache("EstoqueEndereco");
				}

				// Runs after all origins are converted, so each transfer reads origin stock
				// already in the default volume.
				ite = dadosTranferencias.iterator();
				while (ite.hasNext())
				{
					DadosTransferencia dt = (DadosTransferencia) ite.next();
					wmsHelper.geraTransferenciaEntreEstoques(prodVO, dt.estOrigemPK, dt.estDestinoPK, dt.qtdVolPadOrigem, codUsu);
				}
			}

			// Any row still left in the old volume after the transfers means new stock has
			// arrived, and the change is refused.
			double estoque = getEstoqueUnidadeAlternativa(codProd, codVol, controle);
			if (estoque > 0)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04583",
					new Exception("Há novas entradas de estoque no banco de dados para a unidade alternativa sendo alterada. Será necessário fechar o wizard e iniciá-lo novamente."));

			// The composite key is product, volume and control. Writing the value object back on
			// the entity stores the new quantity and barcode.
			PersistentLocalEntity voaEntity = dwfEntityFacade.findEntityByPrimaryKey("VolumeAlternativo", new Object[] { codProd, codVol, controle });
			DynamicVO voaVO = (DynamicVO) voaEntity.getValueObject();
			String codigoBarrasAnterior = voaVO.asString("CODBARRA");
			voaVO.setProperty("QUANTIDADE", quantidade);
			if (alterarBarras)
				voaVO.setProperty("CODBARRA", codigoBarras);
			voaEntity.setValueObject((EntityVO) voaVO);

			// With ALTERARCODBARRAS "S", old barcode "A" and requested "B", the unit gets "B" and
			// the history keeps "A". Without the flag, the barcode stays "A" and the history
			// records "B". In both cases QUANTIDADEANTERIOR is the quantity kept, and no history
			// is written when the chosen barcode is empty.
			String codBarrasHistorico = alterarBarras ? codigoBarrasAnterior : codigoBarras; 
			if (StringUtils.isNotEmpty(codBarrasHistorico))
			{
				DynamicVO voaHVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoUnidadeAlternativa");
				voaHVO.setProperty("CODPROD", codProd);
				voaHVO.setProperty("CODVOL", codVol);
				voaHVO.setProperty("CONTROLE", controle);
				voaHVO.setProperty("CODBARRA", alterarBarras ? codigoBarrasAnterior : codigoBarras);
				voaHVO.setProperty("QUANTIDADE", quantidadeAnterior);
				voaHVO.setProperty("CODUSU", codUsu);
				voaHVO.setProperty("DHALTER", TimeUtils.getNow());

				dwfEntityFacade.createEntity("HistoricoUnidadeAlternativa", (EntityVO) voaHVO);
			}
		}
		catch (Exception e)
		{
			// Only this method marks rollback-only, which undoes the address rewrites and
			// transfers already made.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally
		{
			// Releases the cache registration, the JDBC session, the Jape session and the per-call
			// map, in that order, whether or not the call failed.
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
		}
	}

	/**
	 * Answers with a TarefasAberto element whose valor attribute holds the count from
	 * getNumTarefasAberto. Its fields are read as optional, so a missing one is passed to the
	 * query as whatever XMLUtils returns for an absent child.
	 */
	public void getNumeroTarefasAbertoUnidade(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			Element volumeAlternativo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "UNIDADEALTERNATIVA");
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(volumeAlternativo, "CODPROD");
			String codVol = XMLUtils.getContentChildAsString(volumeAlternativo, "CODVOL");
			String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(volumeAlternativo, "CONTROLE"));

			int numTarefasAberto = getNumTarefasAberto(codProd, codVol, controle);
			ctx.getBodyElement().addContent(new Element("TarefasAberto").setAttribute("valor", String.valueOf(numTarefasAberto)));
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Answers with an EstoqueUnidadeAlternativa element whose valor attribute holds
	 * getEstoqueUnidadeAlternativa's result as a decimal string, for example "3.0".
	 */
	public void getEstoqueProdutoUnidadeAlternativa(ServiceContext ctx) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			Element volumeAlternativo = XMLUtils.getRequiredChild(ctx.getRequestBody(), "UNIDADEALTERNATIVA");
			BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(volumeAlternativo, "CODPROD");
			String codVol = XMLUtils.getContentChildAsString(volumeAlternativo, "CODVOL");
			String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(volumeAlternativo, "CONTROLE"));

			double estoque = getEstoqueUnidadeAlternativa(codProd, codVol, controle);
			ctx.getBodyElement().addContent(new Element("EstoqueUnidadeAlternativa").setAttribute("valor", String.valueOf(estoque)));
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
		finally
		{
			WmsHelper.CacheCenter.unregistry();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}

	/**
	 * Returns the first EnderecoArmazenagem whose ENDERECO equals the given text; an empty result
	 * throws CORE_E04584.
	 */
	private DynamicVO getEnderecoArmazenagem(String endereco) throws Exception
	{
		Collection<?> enderecos = WmsHelper.CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("EnderecoArmazenagem", "this.ENDERECO = ?", new Object[] { endereco }));
		if (enderecos.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04584", 
					new Exception("Nenhum endereço cadastrado como '" + endereco + "'."));

		return (DynamicVO) enderecos.iterator().next();
	}

	/**
	 * Returns the COUNT(1) of TGWEST rows for this product, volume and control, read as a double.
	 * It is 0 when the result set has no row.
	 */
	private double getEstoqueUnidadeAlternativa(BigDecimal codProd, String codVol, String controle) throws Exception
	{
		NativeSql queContaEstoque = new NativeSql(WmsHelper.CacheCenter.getJdbc());
		queContaEstoque.appendSql("SELECT COUNT(1) FROM TGWEST WHERE CODPROD = :CODPROD AND CODVOL = :CODVOL AND CONTROLE = :CONTROLE");
		queContaEstoque.setNamedParameter("CODPROD", codProd);
		queContaEstoque.setNamedParameter("CODVOL", codVol);
		queContaEstoque.setNamedParameter("CONTROLE", controle);

		ResultSet rset = queContaEstoque.executeQuery();
		double estoque = 0;
		if (rset.next())
			estoque = rset.getDouble(1);
		rset.close();

		return estoque;
	}

	/**
	 * Counts TGWITT rows for the product and control whose purchase, origin or destination volume
	 * equals codVol and whose SITUACAO is 'A' or 'E'.
	 */
	private int getNumTarefasAberto(BigDecimal codProd, String codVol, String controle) throws Exception
	{
		NativeSql sqlTemTarefaPendente = new NativeSql(WmsHelper.CacheCenter.getJdbc());

		sqlTemTarefaPendente.appendSql("SELECT COUNT(1) FROM TGWITT WHERE CODPROD = :CODPROD AND CONTROLE = :CONTROLE AND :CODVOL IN (CODVOLCOMPRA, CODVOLORIG, CODVOLDEST) AND SITUACAO IN('A','E')");
		sqlTemTarefaPendente.setNamedParameter("CODPROD", codProd);
		sqlTemTarefaPendente.setNamedParameter("CODVOL", codVol);
		sqlTemTarefaPendente.setNamedParameter("CONTROLE", controle);

		int numTarefasAberto = 0;
		ResultSet rset = sqlTemTarefaPendente.executeQuery();
		if (rset.next())
			numTarefasAberto = rset.getInt(1);
		rset.close();
		return numTarefasAberto;
	}

	/**
	 * Joins through EnderecoArmazenagem to match the address by name and returns the first stock
	 * row found. It throws CORE_E04585 when none exists, which also happens when an earlier step
	 * already moved that row to another volume.
	 */
	private DynamicVO getEstoqueEndereco(String endereco, BigDecimal codProd, String codVol, String controle) throws Exception
	{
		Collection<?> estoques = WmsHelper.CacheCenter.getInstance().getEntityFacade().findByDynamicFinderAsVO(new FinderWrapper("EstoqueEndereco",
			"this.CODPROD = ? and this.CODVOL = ? and this.CONTROLE = ? and EnderecoArmazenagem->ENDERECO = ?",
			new Object[] { codProd, codVol, controle, endereco }));
		if (estoques.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04585", 
					new Exception("Não há estoque para o endereço '" + endereco + "', produto " + codProd + 
							", volume '" + codVol + "' e controle '" + controle + "'. Ele pode já ter sido modificado."));
		return (DynamicVO) estoques.iterator().next();
	}

	/**
	 * One queued transfer: the origin stock key, the destination stock key and the quantity in the
	 * default volume to move between them.
	 */
	private static class DadosTransferencia
	{
		private WmsHelper.EstoqueEnderecoPK estOrigemPK;
		private WmsHelper.EstoqueEnderecoPK estDestinoPK;
		private BigDecimal qtdVolPadOrigem;
	}
}
