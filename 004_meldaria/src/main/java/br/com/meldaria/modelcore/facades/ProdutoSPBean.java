/*
 * Service methods for product screens, each reading its request from the ServiceContext request
 * body and writing its result into the response body element. They cover building product grade
 * XML, listing PIS/COFINS/CSSL tax groups, generating EAN-13 numbers from the EAN13 system
 * parameter, checking GTIN check digits and flagging failing products in SELECIONADO, batch
 * updates of discount groups and brands, and saving or reading the product token configuration.
 * Methods that use Jape open a JapeSession and close it in finally. Methods that use JDBC close
 * their JdbcWrapper session in finally as well. Failures reach the caller through
 * MGEModelException.throwMe or the inherited throwExceptionRollingBack.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.CampoToken;
import br.com.meldaria.modelcore.helper.TokenProdutoHelper.TokenProduto;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider;
import br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.Grade;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.RowBuilder;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import net.sourceforge.barbecue.linear.ean.EAN13Barcode;

import org.jdom.Element;

public class ProdutoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * TIPGTINNFE values that validaCodigoBarraGTIN acts on: 4 reads alternate-unit barcodes with
	 * REFERENCIA as fallback, 3 reads stock barcodes, 2 reads REFERENCIA; any other value is not
	 * checked.
	 */
	private final static int CB_UNID_ALT_OU_REF = 4;
	private final static int CB_ESTOQUE = 3;
	private final static int CB_REFERENCIA = 2;
	/**
	 * One-letter codes that validaCodigoBarraGTIN writes into the product's SELECIONADO field to
	 * say which source failed.
	 */
	private final static String ERRO_CB_REFERENCIA = "R";
	private final static String ERRO_CB_UNID_ALT = "U";
	private final static String ERRO_CB_ESTOQUE = "E";
	/**
	 * Used with find(), so the match may lie anywhere in the string: "12345678901" matches on
	 * "12345678", and only the later check-digit comparison rejects it.
	 */
	private static Pattern COD_BARRA_GTIN_PATTERN = Pattern.compile("([0-9]{12,14}|[0-9]{8})", Pattern.DOTALL);

	/**
	 * Only a non-zero CODEMP is stored as a JapeSession property, and it is stored before the
	 * grade is built; a missing or zero CODEMP leaves that property untouched.
	 */
	public void getGradeProduto(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getChild(ctx.getRequestBody(), "criterio");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
			
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(criterio, "CODEMP");
			if (codEmp.compareTo(BigDecimal.ZERO) != 0) {
				JapeSession.putProperty("mgecom.central.notas.codEmp", codEmp);
			}
			
			Grade grade = ProdutoRowMetadataProvider.getGradeProduto(codProd);
			ctx.getBodyElement().addContent(grade.asXML());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike getGradeProduto, the grade here comes from a ConfiguracaoGradeProduto record found by
	 * IDGRADE, not from a product code.
	 */
	public void getGradePreVisualizacao(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element criterio = XMLUtils.getChild(ctx.getRequestBody(),"criterio");
			BigDecimal idGrade = XMLUtils.getAttributeAsBigDecimal(criterio,"IDGRADE");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO configuracaoVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoGradeProduto", new Object[]{idGrade});
			Grade grade = ProdutoRowMetadataProvider.getGradeProduto(configuracaoVo);
			
			ctx.getBodyElement().addContent(grade.asXML());
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs one statement three times with NOMEIMP set to PIS, COFINS and CSSL, and appends every
	 * row to a single grupos element. Rows arrive in that tax order, each block sorted by
	 * GRUPOIMP. No JapeSession is opened here; only the JDBC session is closed.
	 */
	public void getGruposPisCofinsCssl(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql sqlGrupos = new NativeSql(jdbcWrapper);
			// Statement reuse lets the three executions below share one prepared statement,
			// changing only the named parameter.
			sqlGrupos.setReuseStatements(true);
			sqlGrupos.appendSql("SELECT DISTINCT GRUPOIMP ");
			sqlGrupos.appendSql("FROM TGFIFE ");
			sqlGrupos.appendSql("WHERE NOMEIMP = :NOMEIMP ");
			sqlGrupos.appendSql("ORDER BY GRUPOIMP ");

			sqlGrupos.setNamedParameter("NOMEIMP", "PIS");
			ResultSet rset = sqlGrupos.executeQuery();
			Element grupos = new Element("grupos");
			Element grupo = null;
			while(rset.next()){
				grupo = new Element("grupo");
				grupo.setAttribute("tipoGrupo", "PIS");
				grupo.setAttribute("nome", StringUtils.trim(rset.getString("GRUPOIMP")));
				grupos.addContent(grupo);
			}
			
			sqlGrupos.setNamedParameter("NOMEIMP", "COFINS");
			rset = sqlGrupos.executeQuery();
			while(rset.next()){
				grupo = new Element("grupo");
				grupo.setAttribute("tipoGrupo", "COFINS");
				grupo.setAttribute("nome", StringUtils.trim(rset.getString("GRUPOIMP")));
				grupos.addContent(grupo);
			}
			
			sqlGrupos.setNamedParameter("NOMEIMP", "CSSL");
			rset = sqlGrupos.executeQuery();
			while(rset.next()){
				grupo = new Element("grupo");
				grupo.setAttribute("tipoGrupo", "CSSL");
				grupo.setAttribute("nome", StringUtils.trim(rset.getString("GRUPOIMP")));
				grupos.addContent(grupo);
			}
			ctx.getBodyElement().addContent(grupos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			if(jdbcWrapper != null){
				jdbcWrapper.closeSession();
			}
		}
	}
	
	/**
	 * For each param element, loads the product and overwrites REFERENCIA with a number from
	 * generateBarCodNumber in product mode. A failure on any product stops the loop and goes
	 * through throwExceptionRollingBack.
	 */
	public void calculaEAN13Prod(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd=null;
		try {
			hnd=JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			@SuppressWarnings("unchecked")
			Collection<Element> produtos = params.getChildren("param");

			for (Element produto : produtos) {
				BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(produto, "codProd");
				PersistentLocalEntity persistentProduto = entityFacade.findEntityByPrimaryKey("Produto", codProd);
				DynamicVO produtoVO = (DynamicVO) persistentProduto.getValueObject();
				produtoVO.setProperty("REFERENCIA", generateBarCodNumber(codProd.longValue(), true, entityFacade));
				persistentProduto.setValueObject(produtoVO);

			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * With somenteSem "N", every stock row of the product gets a new CODBARRA; with any other
	 * value, only rows whose CODBARRA is null or empty are filled. Stock mode always advances the
	 * EAN13 counter, so each row updated gets a distinct number.
	 */
	public void calculaEAN13Est(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd=null;
		try {
			hnd=JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String somenteSem = XMLUtils.getRequiredAttributeAsString(param, "somenteSem");
			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codProd");
			
			FinderWrapper finder = new FinderWrapper("Estoque", "this.CODPROD = ?", new Object[]{codProd});
			finder.setMaxResults(-1);
			@SuppressWarnings("unchecked")
			Collection<PersistentLocalEntity> persistetEstoques = entityFacade.findByDynamicFinder(finder);

			for (PersistentLocalEntity persistentEstoque : persistetEstoques) {
				DynamicVO estoqueVO = (DynamicVO) persistentEstoque.getValueObject();
				// getEmptyAsNull folds empty text into null, so a blank barcode counts as missing.
				if(("N".equals(somenteSem)) || (StringUtils.getEmptyAsNull(estoqueVO.asString("CODBARRA")) == null)){
					estoqueVO.setProperty("CODBARRA", generateBarCodNumber(codProd.longValue(), false, entityFacade));
					persistentEstoque.setValueObject(estoqueVO);
				}
			}
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Runs the SQL resource with CODBEMATUAL and CODPROD taken from the BEM element and returns
	 * its rows as data/row XML. The RowBuilder passes values through unchanged, declares no sum
	 * columns, adds no calculated columns and accepts every column.
	 */
	public void montaEquipamentoBem(ServiceContext ctx) throws Exception{
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			Element bemElem = (Element) ctx.getRequestBody().getChild("BEM");
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.setReuseStatements(true);
			sql.loadSql(this.getClass(), "sql/produtoSPBean_queEquipamentoBem.sql");
			sql.setNamedParameter("CODBEMATUAL", XMLUtils.getAttributeAsString(bemElem, "codBem"));
			sql.setNamedParameter("CODPROD", XMLUtils.getAttributeAsBigDecimal(bemElem, "codProd"));
			ResultSet rs = sql.executeQuery();
            RowBuilder rowBuilder = new RowBuilder(){
                public Object formatColumn(Object value, String column){
                    return value;
                }
                public String[] getSumColumns(){
                    return null;
                }
                public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception
                {
                }
                public boolean acceptColumn(String columnName) {
                    return true;
                }
            };
            Element data = XMLUtils.buildXMLFromResultSet("data", "row", rs, rowBuilder);
            ctx.getBodyElement().addContent(data);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		
	}
	
	/**
	 * For each product, TIPGTINNFE picks which barcodes to check, and the first one failing
	 * validaCBGTIN sets the error code. That code is written into SELECIONADO and the count is
	 * returned in the QTDERRO attribute. If SELECIONADO already holds a different non-empty code,
	 * the method throws instead. Example: SELECIONADO "R" with a new error "E" aborts, while "E"
	 * with "E" is counted again.
	 */
	public void validaCodigoBarraGTIN(ServiceContext ctx) throws MGEModelException {
	  	SessionHandle hnd=null;
	  	JdbcWrapper jdbc =null;
	  	try {
	  		hnd=JapeSession.open();
	  		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	  		jdbc = entityFacade.getJdbcWrapper();
	  		
	  		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			@SuppressWarnings("unchecked")
			Collection<Element> produtos = params.getChildren("param");
			
			int qtdErro = 0;
			
			// Both queries are built once, outside the product loop, and re-executed per product
			// with a new CODPROD.
			NativeSql queryEst = new NativeSql(jdbc);
			queryEst.appendSql("SELECT CODBARRA FROM TGFEST WHERE CODPROD = :CODPROD");
			queryEst.setReuseStatements(true);
			
			NativeSql queryUnidAlt = new NativeSql(jdbc);
			queryUnidAlt.appendSql("SELECT CODBARRA FROM TGFVOA WHERE CODPROD = :CODPROD");
			queryUnidAlt.setReuseStatements(true);
	  		for (Element produto : produtos) {
	  			BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(produto, "codProd");
	  			PersistentLocalEntity persistentProduto = entityFacade.findEntityByPrimaryKey("Produto", codProd);
				DynamicVO produtoVO = (DynamicVO) persistentProduto.getValueObject();
				
				int tipGTINnfe = produtoVO.asInt("TIPGTINNFE");
				String erro = null;
				if (tipGTINnfe == CB_ESTOQUE) {
					queryEst.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
					ResultSet rset = queryEst.executeQuery();
					// The erro test ends the scan at the first invalid barcode; empty barcodes are
					// skipped, not treated as errors.
					while(rset.next() && erro == null){
						String codBarra = rset.getString("CODBARRA");
						if ((StringUtils.getEmptyAsNull(codBarra) != null) && !validaCBGTIN(codBarra.trim())) {
							erro = ERRO_CB_ESTOQUE;
						}
					}
					rset.close();
				} else if(tipGTINnfe == CB_REFERENCIA) {
					String referencia = produtoVO.asString("REFERENCIA");
					if ((StringUtils.getEmptyAsNull(referencia) != null) && !validaCBGTIN(referencia.trim())) {
						erro = ERRO_CB_REFERENCIA;
					}
				} else if(tipGTINnfe == CB_UNID_ALT_OU_REF) {
					queryUnidAlt.setNamedParameter("CODPROD", produtoVO.asBigDecimal("CODPROD"));
					ResultSet rset = queryUnidAlt.executeQuery();
					// Ensures REFERENCIA is checked at most once per product, and only when some
					// TGFVOA row has an empty barcode. A product with no TGFVOA rows has
					// REFERENCIA left unchecked in this branch.
					boolean validouRef = false;
					while(rset.next() && erro == null){
						String codBarra = rset.getString("CODBARRA");
						if (StringUtils.getEmptyAsNull(codBarra) != null) {
							if (!validaCBGTIN(codBarra.trim())) {
								erro = ERRO_CB_UNID_ALT;
							}
						} else if (!validouRef){
							String referencia = produtoVO.asString("REFERENCIA");
							if ((StringUtils.getEmptyAsNull(referencia) != null) && !validaCBGTIN(referencia.trim())) {
								erro = ERRO_CB_REFERENCIA;
							} else {
								validouRef = true;
							}
						}
					}
					rset.close();
				}
				
	  			// Products with no error are not written, so an existing SELECIONADO on a valid
	  			// product is left as it was.
	  			if(erro != null){
	  				String selecionado = produtoVO.asString("SELECIONADO");
	  				if ((StringUtils.getEmptyAsNull(selecionado) != null) && !erro.equals(selecionado)) {
	  					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01818", new IllegalArgumentException(String.format("Produto \"%s - %s\" com campo SELEÇÃO preenchido. Interrompendo validação.", codProd, produtoVO.asString("DESCRPROD"))));
	  				}
	  				qtdErro++;
	  				produtoVO.setProperty("SELECIONADO", erro);
	  				persistentProduto.setValueObject(produtoVO);
	  			}
			}
	  		ctx.getBodyElement().setAttribute("QTDERRO",  String.valueOf(qtdErro));
	  	} catch (Exception e) {
	  		throwExceptionRollingBack(e);
	  	} finally {
	  		JapeSession.close(hnd);
	  		JdbcWrapper.closeSession(jdbc);
	  	}		
	}
			
		/**
		 * Builds a 13-digit number: the NUMDEC digits, then a value left-padded with zeros to fill
		 * 12 digits, then a check digit. The value is the product code itself only in product mode
		 * with INTEIRO at -1 and the code within the cap. Otherwise INTEIRO from the EAN13
		 * parameter is incremented, saved and used. Example: a 7-digit NUMDEC 1234567 with value
		 * 42 gives "123456700042" plus its check digit.
		 */
		private String generateBarCodNumber(long codProd, boolean ehProduto, EntityFacade entityFacade) throws Exception{
			@SuppressWarnings("unchecked")
			Collection<PersistentLocalEntity> ean13PersistentColl = entityFacade.findByDynamicFinder(new FinderWrapper("ParametroSistema", "this.CHAVE = ?", new Object[]{"EAN13"}));
			// Only the first EAN13 row returned is used; with none, generation cannot proceed.
			if (ean13PersistentColl.isEmpty()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01819", new Exception("Parâmetro 'EAN13' não encontrado!"));
			}
			PersistentLocalEntity ean13Persistent = ean13PersistentColl.iterator().next();
			DynamicVO ean13 = (DynamicVO) ean13Persistent.getValueObject();
			
			BigDecimal numDec = ean13.asBigDecimalOrZero("NUMDEC");
			long inteiro = ean13.asBigDecimalOrZero("INTEIRO").longValue();
			// Length of the integer part of NUMDEC; it fixes the pad width as 12 minus this
			// length, so 7 to 10 digits leave 5 down to 2 digits for the value.
			int numDecLength = String.valueOf(numDec.longValue()).length();

			if(numDec.floatValue() < 0){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01820", new Exception("Parâmetro 'EAN13' com código de cadastro na EAN inválido!"));
			} 
			if(inteiro < -1){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01821", new Exception("Parâmetro 'EAN13' com valor inteiro inválido, valor minimo permitido \"-1\"!"));
			}
			if(numDecLength < 7 || numDecLength > 10){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01822", new Exception("Parâmetro 'EAN13' deve ter entre 7 e 10 dígitos!"));
			}
			
			// INTEIRO at -1 is accepted only in product mode; stock mode always increments and
			// needs a starting value of zero or more.
			if(!ehProduto && inteiro < 0){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01823", new Exception("Parâmetro 'EAN13', valor do campo 'inteiro' deve ser maior ou igual a zero!"));
			}
			
			String str12 = null;
			// The cap floor(99.99 × 10^(10 − length)) keeps the value inside the pad width. For a
			// 10-digit NUMDEC the width is 2 and the cap is floor(99.99) = 99, so product code 100
			// falls through to the counter branch.
			if(ehProduto && inteiro < 0 && codProd <= Math.floor(99.99 * Math.pow(10, 10 - numDecLength))){
				str12 = numDec.longValue() + StringUtils.padl(Long.valueOf(codProd), 12 - numDecLength, '0');
			} else {
				// The incremented counter is stored on the parameter entity before the cap check.
				// When INTEIRO was -1, the first counter value used is 0.
				inteiro++;
				ean13.setProperty("INTEIRO", new BigDecimal(inteiro));
				ean13Persistent.setValueObject(ean13);
				
				if(inteiro > Math.floor(99.99 * Math.pow(10, 10 - numDecLength))){
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01824", new Exception("Limite de produtos do EAN atingido!"));
				}
				
				str12 = numDec.longValue() + StringUtils.padl(Long.valueOf(inteiro), 12 - numDecLength, '0');
			}

			int checkSum = EAN13Barcode.getMod10CheckDigit(str12);
			
			// A checksum above 9 is mapped to 0 so the result stays a single digit and the number
			// stays 13 characters long.
			if(checkSum > 9) {
				checkSum = 0;
			}
			return str12 + checkSum;
		}
		
		/**
		 * Accepts only bodies whose full code would be 8, 12, 13 or 14 digits; any other length
		 * returns null. Left-padding to 18 zeros gives every length the same alignment before the
		 * mod-10 digit is computed. Example: "1234567" has 7 characters, tamanho 8, so a digit is
		 * returned.
		 */
		private String getDigGTIN(String codigoBarraSemDV){
			int tamanho = codigoBarraSemDV.length() + 1;
			if (tamanho == 8 || tamanho == 12 || tamanho == 13 || tamanho == 14) {
				codigoBarraSemDV = StringUtils.padl(codigoBarraSemDV, 18, '0');
				int digito = EAN13Barcode.getMod10CheckDigit(codigoBarraSemDV);
				if(digito > 9) {
					digito = 0;
				}
				return String.valueOf(digito);
			} else {
				return null;
			}
		}
		
		/**
		 * Drops the last character, recomputes the check digit from the rest and compares the
		 * rebuilt code with the input. Example: an 11-digit code passes the pattern through an
		 * inner 8-digit run, but its 10-character body gives tamanho 11, getDigGTIN returns null
		 * and the result is false.
		 */
		private boolean validaCBGTIN(String codigoBarra) {
			Matcher matcher = COD_BARRA_GTIN_PATTERN.matcher(codigoBarra);
			if (matcher.find()) {
				String codigoBarraSemDV = codigoBarra.substring(0, codigoBarra.length() - 1);
				String digito = getDigGTIN(codigoBarraSemDV);
				return (digito != null && (codigoBarraSemDV+digito).equals(codigoBarra));
			}
			return false;
		}

		/**
		 * Metodo setSessionContext.
		 * @param ctx SessionContext
		 * @throws EJBException 
		 * @throws RemoteException 
		 */
		@Override
		public void setSessionContext(SessionContext ctx) throws EJBException,
				RemoteException {
			// Stores the container context in the field inherited from BaseSPBean.
			this.context = ctx;

		}
		
		/**
		 * Assigns the single grupodesconto attribute to every child of produtos, reading each
		 * child's codprod attribute whatever the element name. When a checkout is installed, the
		 * same UPDATE also sets ATUNUVERSAO to 'S'.
		 */
		public void atualizaDescontoProduto(ServiceContext ctx) throws MGEModelException {
		  	SessionHandle hnd=null;
		  	JdbcWrapper jdbc = null;
		  	try {
		  		hnd=JapeSession.open();
		  		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		  		jdbc.openSession();
		  		
		  		Element produtos = XMLUtils.getRequiredChild(ctx.getRequestBody(), "produtos");
		  		String grupoDesconto = XMLUtils.getAttributeAsString(produtos,"grupodesconto");
			  		
		  		NativeSql queryUpd=new NativeSql(jdbc);
		  		// The SQL text is chosen once, before batching, so every row in the batch uses the
		  		// same statement.
		  		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
		  			queryUpd.appendSql("UPDATE TGFPRO SET GRUPODESCPROD = :GRUPODESCONTO, ATUNUVERSAO = 'S' WHERE CODPROD = :CODPROD");
		  		} else {
		  			queryUpd.appendSql("UPDATE TGFPRO SET GRUPODESCPROD = :GRUPODESCONTO WHERE CODPROD = :CODPROD");
		  		}
				queryUpd.setReuseStatements(true);
				// Rows are sent in groups of 500; flushBatchTail below sends the rest. Example:
				// 1,201 products go out as two batches of 500 plus a tail of 201.
				queryUpd.setBatchUpdateSize(500);
		  		
		  		for (Object produto : produtos.getChildren()) {
		  			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal((Element)produto, "codprod");
					
					queryUpd.setNamedParameter("CODPROD", codProd);
					queryUpd.setNamedParameter("GRUPODESCONTO", grupoDesconto);
					queryUpd.addBatch();
					// Clearing after addBatch ensures the next row starts with no parameter values
					// left from the previous one.
					queryUpd.cleanParameters();
				}
				queryUpd.flushBatchTail();
				NativeSql.releaseResources(queryUpd);
			} catch (Exception e) {
				throwExceptionRollingBack(e);
			} finally {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}	
		
		/**
		 * Takes the highest TGFMAR.CODIGO, or 0 when the table is empty, and walks the distinct
		 * MARCA texts of products without CODMARCA. Each text with no TGFMAR row of the same
		 * DESCRICAO gets the next code, an insert into TGFMAR and an update of its products.
		 * Example: max 12 with new brands "A" and "B" gives codes 13 and 14. Brands already in
		 * TGFMAR are skipped, so their products keep CODMARCA empty.
		 */
		public void atualizaCadastroMarcas(ServiceContext ctx) throws MGEModelException{
			SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			
			try{
				hnd = JapeSession.open();
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				
				BigDecimal codigo = BigDecimal.ZERO;
				
				NativeSql sqlCodigo = null;
				try{
					sqlCodigo = new NativeSql(jdbc);
					sqlCodigo.appendSql(" SELECT nullValue(MAX(CODIGO), 0) AS CODIGO FROM TGFMAR ");
					ResultSet rsetCodigo = sqlCodigo.executeQuery();
					
					if(rsetCodigo.next()){
						codigo =  rsetCodigo.getBigDecimal("CODIGO");
					}
				}finally{
					NativeSql.releaseResources(sqlCodigo);
				}
				
				NativeSql sqlMarca = null, sqlExisteMarca = null, sqlInsMarca = null, sqlUpdMarca = null;
				try{
					sqlMarca = new NativeSql(jdbc);
					sqlMarca.appendSql(" SELECT DISTINCT MARCA FROM TGFPRO WHERE MARCA IS NOT NULL AND CODMARCA IS NULL ");
					ResultSet rsetMarca = sqlMarca.executeQuery();
					ResultSet rsetExisteMarca;
					
					sqlExisteMarca = new NativeSql(jdbc);
					sqlExisteMarca.setReuseStatements(true);
					sqlExisteMarca.appendSql(" SELECT 1 FROM TGFMAR WHERE DESCRICAO = :MARCA ");
					
					sqlInsMarca = new NativeSql(jdbc);
					sqlInsMarca.setReuseStatements(true);
					sqlInsMarca.setBatchUpdateSize(200);
					sqlInsMarca.appendSql(" INSERT INTO TGFMAR (CODIGO, DESCRICAO) VALUES (:CODIGO,:MARCA) ");
					
					sqlUpdMarca = new NativeSql(jdbc);
					sqlUpdMarca.setReuseStatements(true);
					sqlUpdMarca.setBatchUpdateSize(200);
					sqlUpdMarca.appendSql(" UPDATE TGFPRO SET CODMARCA = :CODIGO WHERE MARCA = :MARCA ");
					
					// Codes are assigned in the order the SELECT returns rows, and each code is
					// added to both batches for the same brand, so each new brand gets its own
					// code.
					while (rsetMarca.next()) {
						sqlExisteMarca.cleanParameters();
						sqlExisteMarca.setNamedParameter("MARCA", rsetMarca.getString("MARCA"));
						rsetExisteMarca = sqlExisteMarca.executeQuery();
						
						if(!rsetExisteMarca.next()){
							codigo = codigo.add(BigDecimal.ONE);
							
							sqlInsMarca.setNamedParameter("CODIGO", codigo);
							sqlInsMarca.setNamedParameter("MARCA", rsetMarca.getString("MARCA"));
							sqlInsMarca.addBatch();
							sqlInsMarca.cleanParameters();
							
							sqlUpdMarca.setNamedParameter("CODIGO", codigo);
							sqlUpdMarca.setNamedParameter("MARCA", rsetMarca.getString("MARCA"));
							sqlUpdMarca.addBatch();
							sqlUpdMarca.cleanParameters();
						}
					}
					
					// Inserts are flushed before updates, so TGFMAR rows exist before products
					// point to them.
					sqlInsMarca.flushBatchTail();
					sqlUpdMarca.flushBatchTail();
					
				}finally{
					NativeSql.releaseResources(sqlMarca);
					NativeSql.releaseResources(sqlExisteMarca);
					NativeSql.releaseResources(sqlInsMarca);
					NativeSql.releaseResources(sqlUpdMarca);
				}
				
			}catch(Exception e){
				throwExceptionRollingBack(e);
			}finally{
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * The last run time held by TokenProdutoScheduledAction takes priority, with the helper's
		 * value used only when that is null. A missing time is sent as an empty string; status is
		 * "S" while the job is running, else "N".
		 */
		public void getStatusTokenJob(ServiceContext ctx) throws MGEModelException {
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				
				Timestamp dtUltExec = (TokenProdutoScheduledAction.getUltimaExecucao() != null) ? TokenProdutoScheduledAction.getUltimaExecucao() : TokenProdutoHelper.getUltimaExecucao();
				
				Element statusElem = new Element("status");
				XMLUtils.addContentElement(statusElem, "ultimaExecucaoJob", (dtUltExec != null) ? TimeUtils.formataDDMMYYYYHHMMSS(dtUltExec) : "");
				XMLUtils.addContentElement(statusElem, "status", (TokenProdutoScheduledAction.isExecutando()) ? "S" : "N");
				
				ctx.getBodyElement().addContent(statusElem);
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * Saves the token configuration under the fixed key 0 by updating its row or creating it
		 * when the finder fails. All its CamposTokenProduto rows are deleted and rebuilt from the
		 * request. It then decides whether every product must be queued for tokenization again,
		 * and finally refreshes internal job -10009.
		 */
		public void saveConfigToken(ServiceContext ctx) throws MGEModelException {
			SessionHandle hnd = null;
			JdbcWrapper jdbcWrapper = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				Element configNewElm = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
				boolean reprocessarTermos = XMLUtils.getContentChildAsBoolean(configNewElm, "reprocessarTermos");
				BigDecimal codCfg = BigDecimal.ZERO;

				// The previous configuration is taken before any row is changed, so it can be
				// compared with the new one further down.
				TokenProduto tpOld = TokenProdutoHelper.getConfigToken();
				TokenProduto tpNew = TokenProdutoHelper.buildTokenProduto(configNewElm);

				PersistentLocalEntity configEntity = null;
				DynamicVO configVO = null;
				
				try {
					configEntity = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoTokenProduto", new Object[]{codCfg});
					configVO = (DynamicVO) configEntity.getValueObject();
				} catch (FinderException e) {
					configVO = ((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoTokenProduto"));
					configVO.setProperty("CODCFG", codCfg);
				}
				configVO.setProperty("ATIVO", (tpNew.isAtivo()) ? "S" : "N");
				if (configEntity != null) {
					configEntity.setValueObject(configVO);
				} else {
					dwfEntityFacade.createEntity("ConfiguracaoTokenProduto", configVO);
				}
				
				try {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("CamposTokenProduto", "this.CODCFG = ?",  new Object[]{codCfg}));
				} catch (FinderException e) {}
				
				Iterator<Entry<String, Collection<CampoToken>>> it = tpNew.getCampos().entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, Collection<CampoToken>> entry = it.next();
					String entidade = (String) entry.getKey();
					Collection<CampoToken> campos = (Collection<CampoToken>) entry.getValue();
					Iterator<CampoToken> it2 = campos.iterator();
					while (it2.hasNext()) {
						CampoToken campo = (CampoToken) it2.next();
						DynamicVO camposVO = ((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CamposTokenProduto"));
						camposVO.setProperty("CODCFG", codCfg);
						camposVO.setProperty("ENTIDADE", entidade);
						camposVO.setProperty("TABELA", campo.getTabela());
						camposVO.setProperty("CAMPO", campo.getNome());
						camposVO.setProperty("RELEVANCIA", BigDecimal.valueOf(campo.getRelevancia()));
						dwfEntityFacade.createEntity("CamposTokenProduto", camposVO);
					}
				}
				
				// Without a previous configuration, or when reprocessarTermos is set, every
				// product is queued. Otherwise the new keys are added into the old set, and a
				// larger set means the new configuration has a key the old one lacked. Example:
				// old {Produto:DESCRPROD:1} and new {Produto:DESCRPROD:2} grow the set to 2 and
				// trigger queuing. A change that only removes fields leaves the size unchanged and
				// triggers nothing.
				if (tpOld != null && !reprocessarTermos) {
					int totalColunasSelecionadasAnt = 0;
					Set<String> campos = new HashSet<String>();
					buildCampos(tpOld, campos);
					totalColunasSelecionadasAnt = campos.size();
					
					buildCampos(tpNew, campos);

					if (totalColunasSelecionadasAnt != campos.size()) {
						incluirProdutosParaTokenizacao(jdbcWrapper);
						// Clears the in-memory last run time so getStatusTokenJob falls back to
						// TokenProdutoHelper for it.
						TokenProdutoScheduledAction.setUltimaExecucao(null);
					}				
				} else {
					incluirProdutosParaTokenizacao(jdbcWrapper);
					TokenProdutoScheduledAction.setUltimaExecucao(null);
				}
				ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(-10009));
			} catch (Exception e) {
				throwExceptionRollingBack(e);
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
				JapeSession.close(hnd);
			}
		}

		/**
		 * Queues every TGFPRO product by inserting its CODPROD with the database's current date
		 * into TGFATUTOK in one INSERT…SELECT, with no filter.
		 */
		private void incluirProdutosParaTokenizacao(JdbcWrapper jdbc) throws Exception {
			NativeSql incAtualTok = null;
			try {
				incAtualTok = new NativeSql(jdbc);

				incAtualTok.appendSql("INSERT INTO TGFATUTOK (CODPROD, DHALTER)");
				incAtualTok.appendSql("\tSELECT CODPROD, dbDate() FROM TGFPRO");
				incAtualTok.executeUpdate();
			} finally {
				NativeSql.releaseResources(incAtualTok);
			}
		}
		
		/**
		 * Lists the available columns of Produto, ModeloVeiculo and ClassificacaoProduto, and the
		 * saved configuration with its selected columns ordered by relevance descending. When
		 * configuration 0 is not found, the XML from ConfigUtils is used, or an empty config
		 * element if that is null. colunasDisponiveis is appended in both cases.
		 */
		public void getMetadadosConfigToken(ServiceContext ctx) throws MGEModelException {
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

				String[] entities = new String[]{"Produto", "ModeloVeiculo", "ClassificacaoProduto"};

				Element colunasDisponiveis = new Element("colunasDisponiveis");
				for (String entityName : entities) {
					EntityDAO dao = dwfFacade.getDAOInstance(entityName);
					// Additional fields go in first, so a field with the same key from
					// getAllFields replaces them. HashMap gives no fixed output order.
					Map<String, EntityPropertyDescriptor> fields = new HashMap<String, EntityPropertyDescriptor>();
					if (dao.getSQLProvider().getAllFieldsAdditional() != null) {
						fields.putAll(dao.getSQLProvider().getAllFieldsAdditional());
					}
					fields.putAll(dao.getSQLProvider().getAllFields(getColunasPadroesTokenizacao()));
					String entityDescription = dao.getEntity().getDescription();

					Iterator<Entry<String, EntityPropertyDescriptor>> it = fields.entrySet().iterator();
					while (it.hasNext()) {
						Entry<String, EntityPropertyDescriptor> entry = it.next();
						EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
						EntityField ef = epd.getField();
						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, ef.getName());
						// Only fields with data-dictionary metadata, no option list and not
						// transient are offered. Fields of entities other than Produto get the
						// entity description appended in parentheses, so they can be told apart.
						if ((ef != null) && (fm != null) && (CollectionUtils.isEmpty(fm.getOptions())) && (!ef.isTransient())) {
							String description = (entityName.equals("Produto")) ? ef.getDescription() : ef.getDescription() + " (" + entityDescription + ")";
							Element coluna = new Element("coluna");
							XMLUtils.addAttributeElement(coluna, "name", ef.getName());
							XMLUtils.addAttributeElement(coluna, "description", description);
							XMLUtils.addAttributeElement(coluna, "entityPath", entityName);
							colunasDisponiveis.addContent(coluna);
						}
					}
				}
				
				Element configToken = null;
				try {
					DynamicVO configVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoTokenProduto", new Object[]{BigDecimal.ZERO});
					configToken = new Element("config");
					Element ligado = new Element("ligado");
					ligado.setText((configVO.asBoolean("ATIVO")) ? "true" : "false");
					configToken.addContent(ligado);
					
					FinderWrapper finder = new FinderWrapper("CamposTokenProduto", "this.CODCFG = ?", new Object[]{configVO.asBigDecimal("CODCFG")});
					finder.setOrderBy("this.RELEVANCIA DESC");
					Collection<DynamicVO> fields = dwfFacade.findByDynamicFinderAsVO(finder);
					Element colunasSelecionadas = new Element("colunasSelecionadas");
					for (DynamicVO vo : fields) {
						String entidade = vo.asString("ENTIDADE");
						// Rows with an empty CAMPO are left out of colunasSelecionadas.
						String field = StringUtils.getEmptyAsNull(vo.asString("CAMPO"));
						if (field != null) {
							FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, field);
							Element coluna = new Element("coluna");
							XMLUtils.addAttributeElement(coluna, "name", field);
							XMLUtils.addAttributeElement(coluna, "description", fm.getDescription());
							XMLUtils.addAttributeElement(coluna, "entityPath", entidade);
							colunasSelecionadas.addContent(coluna);
						}
					}
					configToken.addContent(colunasSelecionadas);
				} catch (FinderException e) {
					configToken = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, "br.com.meldaria.core.cad.produtos.token_produtos");
					if (configToken == null) {
						configToken = new Element("config");
					}
				}
				configToken.addContent(colunasDisponiveis);
				ctx.getBodyElement().addContent(configToken);
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
		
		/**
		 * The fixed column names passed to getAllFields when the available columns are listed.
		 */
		private String[] getColunasPadroesTokenizacao() {
			String[] colunasPadrao = {"DESCRMODVEI", "DESCRICAO", "DESCRPROD", "CARACTERISTICAS", "COMPLDESC", "DESCRPRODNFE", "MARCA", "MODOAPLIC", "OBSETIQUETA", "REFFORN", "REFERENCIA"};
			return colunasPadrao;
		}
		
		/**
		 * Adds one "entity:field:relevance" key per field, so the same field with a different
		 * relevance counts as a different key in saveConfigToken's comparison.
		 */
		private void buildCampos(TokenProduto tp, Set<String> campos) {
			Iterator<Entry<String, Collection<CampoToken>>> ite = tp.getCampos().entrySet().iterator();
			while (ite.hasNext()) {
				Entry<String, Collection<CampoToken>> entry = (Entry<String, Collection<CampoToken>>) ite.next();
				String entidade = (String) entry.getKey();
				Collection<CampoToken> camposEntidade = (Collection<CampoToken>) entry.getValue();
				for (CampoToken campo : camposEntidade) {
					campos.add(entidade + ":" + campo.getNome() + ":" + campo.getRelevancia());
				}
			}
		}
		
		/**
		 * Returns TGFRASTEMP.TIPORASTR for the product in tipoRastreamento, sending the literal
		 * text "null" when no value is found.
		 */
		public void validaSeProdutoEhRastreado(ServiceContext ctx) throws MGEModelException {
			SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
				BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "CODPROD");
								
				EntityFacadeFactory.getDWFFacade();
				String tipoRastreio = NativeSql.getString("TIPORASTR", "TGFRASTEMP", "CODPROD = ?", codProd);
				Element rastreioElem = new Element("rastreio");
				
				if (tipoRastreio!=null) {
					XMLUtils.addContentElement(rastreioElem, "tipoRastreamento", tipoRastreio);
				} else {
					XMLUtils.addContentElement(rastreioElem, "tipoRastreamento", "null");
				}
				
				ctx.getBodyElement().addContent(rastreioElem);
				
			} catch (Exception e) {
				MGEModelException.throwMe(e);
			} finally {
				JapeSession.close(hnd);
			}
		}
}
