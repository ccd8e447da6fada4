/*
 * Imports a KIA parts spreadsheet as products. The request names a stored file and the product
 * group comes from a system parameter. importarPlanilhaKIA opens a Jape session, reads the first
 * sheet into one map per row, and checks that rows exist and that the group is not marked
 * non-analytic. It then hands the rows to processarProdutosKIA. That method looks up each
 * reference and calls incluirProduto only when no product with that reference exists yet. Result
 * messages are collected through ImportacaoPlanilhaHelper and written to the response by
 * montaResultado.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ImportacaoPlanilhaHelper;
import br.com.meldaria.modelcore.helper.ImportacaoPlanilhaHelper.Coluna;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.jdom.Element;

public class ImportacaoProdutoKIASPBean implements SessionBean {
	private static final int COL_TYPE_STRING = 0;
	private static final int COL_TYPE_NUMERIC = 1;
	private static final String PRODUTO_REFERENCIA = "REFERENCIA";
	private static final String PRODUTO_DESCRICAO = "DESCRPROD";


	/**
	 * The whole spreadsheet is read before the group's ANALITICO flag is tested. An empty sheet
	 * therefore fails with CORE_E01216 before a non-analytic group can fail with CORE_E01217.
	 */
	public void importarPlanilhaKIA(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			ImportacaoPlanilhaHelper helper = new ImportacaoPlanilhaHelper();

			Element parametrosElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String chaveArquivo = XMLUtils.getRequiredAttributeAsString(parametrosElem, "chave");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoProd = (BigDecimal) MGECoreParameter.getParameter("grupo.produto.importacao.kia");

			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", new Object[] { codGrupoProd });

			InputStream inputStreamArquivoPlanilha = helper.getInputStreamArquivoPlanilha(ctx, chaveArquivo);

			Workbook workBook = helper.carregarPlanilha(inputStreamArquivoPlanilha);


			List<Map<String, Object>> produtosKIA = null;

			// Row 0 and column 0 are passed as the starting positions, so the header is expected
			// in the sheet's top-left cell.
			produtosKIA = getProdutosPlanilhaKIA(helper, workBook, 0, 0);

			if (produtosKIA == null || produtosKIA.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01216", new Exception("Não foram encontrados produtos no Arquivo de Origem."));
			}

			if ("N".equalsIgnoreCase(cabVO.asString("ANALITICO"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01217", new Exception("Grupo de Produto informado deve ser Analítico. \nImportação cancelada."));
			}


			processarProdutosKIA(produtosKIA, codGrupoProd, codUsuLogado);

			helper.montaResultado(ctx);
		} catch (Exception e) {
			// Any failure, including the registered SKError exceptions above, leaves through
			// MGEModelException.throwMe. The finally block still closes the session.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}


	/**
	 * Rows without a reference are skipped silently. Rows whose cleaned reference already matches
	 * a product only produce a "não importado" message, so re-running the same file creates no
	 * duplicates.
	 */
	private void processarProdutosKIA(List<Map<String, Object>> produtosKIA, BigDecimal codGrupoProd, BigDecimal codUsuLogado) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		ImportacaoPlanilhaHelper helper = new ImportacaoPlanilhaHelper();

		String ref = null;
		for (Map<String, Object> produtosReferencia : produtosKIA) {
			String referencia = StringUtils.getEmptyAsNull(helper.getStringValue(produtosReferencia.get("REFERENCIA")));
			
			// a leading non-alphanumeric character is stripped from the reference
			if( referencia != null && Character.getNumericValue(referencia.charAt(0)) == -1 ){
				// For example, a reference of "-58101" becomes "58101", and that stripped value is
				// used for both the lookup and the insert.
				ref = referencia.substring(1, referencia.length());
			}else{
				 ref = referencia;
			}
			
			if (referencia != null) {
				String descricao = helper.getStringValue(produtosReferencia.get("DESCRPROD"));
				
				

				// The duplicate check uses the stripped reference, so "-58101" and "58101" count
				// as the same product.
				Collection<PersistentLocalEntity> produtos = findProdutosByRef(dwfFacade, ref);

				if (produtos.isEmpty()) {
					BigDecimal codProd = incluirProduto(dwfFacade, ref, descricao, codGrupoProd, codUsuLogado);
					helper.addMensagem("Importado! Produto '" + codProd + " - " + descricao + "' cadastrado com sucesso.");
				} else {
					helper.addMensagem("Não importado! Produto com referência '" + ref + " - " + descricao + "' já havia sido importado.");
				}
			}
		}
	}

	/**
	 * Returns null without creating anything when the description is empty or blank. Otherwise it
	 * fills a default Produto VO with fixed values: brand KIA, unit UN, USOPROD R and inactive. It
	 * then creates the entity and returns the generated CODPROD.
	 */
	private BigDecimal incluirProduto(EntityFacade dwfFacade, String referencia, String descricao, BigDecimal codGrupoProd, BigDecimal codUsuLogado) throws Exception {
		DynamicVO produto = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Produto");
		ImportacaoPlanilhaHelper helper = new ImportacaoPlanilhaHelper();

		if (StringUtils.getEmptyAsNull(descricao) == null) {
			helper.addMensagem("Descrição do produto de Referência '" + referencia.trim() + "' deve ser informada corretamente. Produto não será importado.");
			return null;
		}

		produto.setProperty(PRODUTO_DESCRICAO, descricao.trim());
		produto.setProperty("MARCA", "KIA");
		produto.setProperty("CODGRUPOPROD", codGrupoProd);
		produto.setProperty("CODVOL", "UN");
		produto.setProperty(PRODUTO_REFERENCIA, referencia.trim());
		produto.setProperty("USOPROD", "R");
		produto.setProperty("ATIVO", "N");
		produto.setProperty("CODUSU", codUsuLogado);
		// DTALTER receives the current time as epoch milliseconds.
		produto.setProperty("DTALTER", System.currentTimeMillis());

		dwfFacade.createEntity("Produto", (EntityVO) produto);

		// The code is read back from the same VO after createEntity.
		return produto.asBigDecimal("CODPROD");
	}

	/**
	 * Column indexes are assigned in declaration order starting at numeroColunaInicial. With 0,
	 * PART NAME lands at index 3 as DESCRPROD and PART NO at index 6 as REFERENCIA. Only these two
	 * entries carry a map key; the others have an empty key. Adding or reordering entries shifts
	 * every following index.
	 */
	private List<Map<String, Object>> getProdutosPlanilhaKIA(ImportacaoPlanilhaHelper helper, Workbook workBook, int numeroLinhaInicial, int numeroColunaInicial) throws Exception {
		List<Coluna> colunas = new ArrayList<Coluna>();
		colunas.add(new Coluna(numeroColunaInicial++, "BPNO", "", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "GROUP NO", "", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "PNC", "", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "PART NAME", PRODUTO_DESCRICAO, COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "FROM", "", COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "TO", "", COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "PART NO", "REFERENCIA", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "QTY", "", COL_TYPE_NUMERIC));
		colunas.add(new Coluna(numeroColunaInicial++, "UCC DESCRIPTION", "", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "REMARK", "", COL_TYPE_STRING));
		colunas.add(new Coluna(numeroColunaInicial++, "IRL", "", COL_TYPE_STRING));

		// Only the first sheet of the workbook is read.
		Sheet planilha = workBook.getSheetAt(0);
		helper.validarPosicaoColunas(planilha, numeroLinhaInicial, colunas, true);
		return helper.getLinhasPlanilha(planilha, numeroLinhaInicial, colunas);
	}


	private Collection<PersistentLocalEntity> findProdutosByRef(EntityFacade dwfFacade, String referencia) throws Exception {
		// Matches REFERENCIA by exact equality with the already stripped value.
		FinderWrapper finder = new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] { referencia });
		return dwfFacade.findByDynamicFinder(finder);
	}

	/**
	 * The lifecycle callbacks are empty because the bean keeps no state between calls.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
	}

}
