package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.modelcore.util.ReportPrinter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import com.meldaria.util.ObjectSerializer;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class BoletoHelper {

	private EntityFacade dwfEntityFacade;
	private ConfiguracaoBoleto configBoleto;

	private DynamicVO cabVO ;
	
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	private DynamicVO finVO = null;
	private DynamicVO naturezaCtaBancariaVO = null;

	public static class Boleto {
		private String nossoNumero;
		private String codBarra;
		private String linhaDigitavel;
		private BigDecimal codContaUtilizada;
		
		
		public String getNossoNumero() {
			return nossoNumero;
		}
		public void setNossoNumero(String nossoNumero) {
			this.nossoNumero = nossoNumero;
		}
		public String getCodBarra() {
			return codBarra;
		}
		public void setCodBarra(String codBarra) {
			this.codBarra = codBarra;
		}
		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}
		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}
		public BigDecimal getCodContaUtilizada() {
			return codContaUtilizada;
		}
		public void setCodContaUtilizada(BigDecimal codContaNossoNumero) {
			this.codContaUtilizada = codContaNossoNumero;
		}
		
		
	}

	/**
	 * Keeps contacts with a non-empty EMAIL that are flagged S in both ATIVO and
	 * RECEBEBOLETOEMAIL. Duplicate addresses are not removed.
	 */
	private Collection<String> getEmailsContatosRecebemBoleto(DynamicVO parceiroVO) {
		Collection contatos = parceiroVO.asCollection("Contato");
		Collection<String> emailsCotantosRecebemBoleto = new ArrayList();
		Iterator iteCtt = contatos.iterator();

		while (iteCtt.hasNext()) {
			DynamicVO contatoVO = (DynamicVO) iteCtt.next();
			if (StringUtils.getEmptyAsNull(contatoVO.asString("EMAIL")) != null && "S".equals(contatoVO.asString("ATIVO"))
					&& "S".equals(contatoVO.asString("RECEBEBOLETOEMAIL"))) {
				emailsCotantosRecebemBoleto.add(contatoVO.asString("EMAIL"));
			}
		}

		return emailsCotantosRecebemBoleto;
	}

	private Collection<String> buildEmailContatosUsaFiltro(BigDecimal codParc, JdbcWrapper jdbcWrapper)
			throws Exception {
		Collection<String> listaDestinatarios = new ArrayList<String>();

		EntityDAO.CompiledCriteria criteriaContato = buildFilterContato();
		String from = null;
		String where = null;

		if (criteriaContato != null) {
			from = StringUtils.getEmptyAsNull(criteriaContato.getFrom());
			where = StringUtils.getEmptyAsNull(criteriaContato.getWhere());
		}

		// A non-empty contact filter is required. Without one this throws rather than returning
		// every active contact of the partner.
		if (StringUtils.getEmptyAsNull(where) == null) {
			throw new Exception("Filtro para contatos vazio ou não informado.");
		}

		Collection<Object> params = new ArrayList<Object>();
		StringBuffer sql = new StringBuffer();
		sql.append(" SELECT EMAIL FROM TGFCTT  ");

		// The from text is appended right after the table name and before WHERE, so it must be
		// join-style SQL.
		if (from != null) {
			sql.append(from);
		}

		// codParc is bound first because its placeholder comes before the filter's. The filter's
		// params must follow in their own order.
		sql.append("WHERE CODPARC = ? ");
		params.add(codParc);
		sql.append("AND ATIVO = 'S'  ");
		sql.append("AND EMAIL IS NOT NULL ");
		
		if (where != null) {
			sql.append(new StringBuilder(" AND ").append(where).toString());
			params.addAll(criteriaContato.getParams());
		}

		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch(sql.toString());
		int index = 1;

		for (Object param : params) {
			pstm.setObject(index++, param);
		}

		ResultSet rs = pstm.executeQuery();

		while (rs.next()) {
			if (StringUtils.getNullAsEmpty(rs.getString("EMAIL")) != null) {
				listaDestinatarios.add(rs.getString("EMAIL"));
			}
		}
		return listaDestinatarios;
	}

	/**
	 * Uses the helper's own contaBancariaVO field.
	 */
	private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos) throws Exception {
		return gerarJasperPrint(boletos, contaBancariaVO);
	}

	private JasperPrint gerarJasperPrint(Collection<Map<String, Object>> boletos, DynamicVO contaBancariaVO) throws Exception {
		if (configBoleto == null) {
			throw new Exception("Erro Interno! Configuração Boleto nula!");
		}

		if (boletos == null) {
			throw new Exception("Erro Interno! Coleção boletos nulo!");
		}

		InfoImpressaoJRXML infoImpressao = null;
		if ((configBoleto.usaContaBcoFinanceiros) || (configBoleto.visualizaPDFBoleto)) {
			// Uses the bank account's boleto model when usaContaBcoFinanceiros or
			// visualizaPDFBoleto is set, and codigoRelatorio otherwise. Both results are cast to
			// InfoImpressaoJRXML, so any other InfoImpressao type fails here with
			// ClassCastException.
			infoImpressao = (InfoImpressaoJRXML) ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
		} else {
			infoImpressao = (InfoImpressaoJRXML) ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio,"PADRAO", "I");
		}

		if (infoImpressao == null) {
			throw new Exception("Informações do relatório de impressão não encontradas");
		}

		JdbcWrapper jdbcWrapper = null;
		JasperPrint jasperPrint = null;
		// The session stays open through buildJasperPrint because the listener queries with it
		// while the report pulls each row. Closing it earlier would leave buscaTitulosVencidos
		// without a connection.
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			JRDataSource boletoDS = new DSCollection(boletos);
			Map<String, Object> parameters = buildMapParameters(jdbcWrapper.getConnection());

			if (configBoleto.gerarVarTitVencidos) {
				final JdbcWrapper jdbc = jdbcWrapper;
				((DSCollection) boletoDS).setDatasourceIterationListener(new DatasourceIterationListener() {
					@Override
					public void onNext(Map<String, Object> row) throws Exception {
						buscaTitulosVencidos(row, jdbc);
					}
				});
			}
			Report modeloImpressao = ReportManager.getInstance().getReport(infoImpressao.getRelatorio(), dwfEntityFacade, "BL");
			jasperPrint = modeloImpressao.buildJasperPrint(parameters, boletoDS);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return jasperPrint;
	}

	private byte[] gerarPdf(Collection<Map<String, Object>> boletos) throws Exception {
		JasperPrint jasperPrint = gerarJasperPrint(boletos);

		return JasperExportManager.exportReportToPdf(jasperPrint);
	}

	/**
	 * Uses the helper's own contaBancariaVO field.
	 */
	private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp) throws Exception {
		imprimirBoleto(boletos, codEmp, contaBancariaVO);
	}

	private void imprimirBoleto(Collection<Map<String, Object>> boletos, BigDecimal codEmp, DynamicVO contaBancariaVO) throws Exception {
		// An empty collection is rejected because the first row supplies the title key.
		if (boletos.isEmpty()) {
			throw new Exception("Erro interno: Não existem boletos para imprimir!");
		}

		InfoImpressao infoImpressao = null;
		// This lookup checks only usaContaBcoFinanceiros and supplies description, printer and
		// copy count. gerarJasperPrint picks the layout itself and also considers
		// visualizaPDFBoleto.
		if (configBoleto.usaContaBcoFinanceiros) {
			infoImpressao = ImpressaoUtils.getInfoImpressaoModeloBoleto(dwfEntityFacade, contaBancariaVO, filaImpressaoVO, true);
		} else {
			infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(configBoleto.codigoRelatorio, "PADRAO", "I");
		}

		if (infoImpressao == null) {
			throw new Exception("Informações do relatório de impressão não encontradas");
		}
			// The first row's NUFIN keys the stored attachment, the job description and the print
			// document, so all rows are filed under that one title.
			Map<String, Object> currentRow = boletos.iterator().next();
			BigDecimal codAta = (BigDecimal) currentRow.get("NUFIN");
			// The previous attachment with the same key, type and description is removed first, so
			// one stored print is kept per title and template.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("Anexo",
					"this.CODATA = ? AND this.TIPO = ? AND this.DESCRICAO = ?",
					new Object[] { codAta, "I", infoImpressao.getDescricao() }));
			
			JasperPrint jasperPrint = gerarJasperPrint(boletos, contaBancariaVO);
			DynamicVO anexoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
			byte[] serializedObj = ObjectSerializer.getByteArray(jasperPrint);
			anexoVO.setProperty("TIPO", "I");
			anexoVO.setProperty("CODATA", codAta);
			anexoVO.setProperty("DESCRICAO", infoImpressao.getDescricao());
			anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
			anexoVO.setProperty("CONTEUDO", serializedObj);
			anexoVO.setProperty("ARQUIVO", infoImpressao.getImpressora());
			anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			dwfEntityFacade.createEntity("Anexo", (EntityVO) anexoVO);

			boolean imprimiu = false;
			byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
			String localPrinterName = infoImpressao.getImpressora();

			PrintManager printManager = PrintManager.getInstance();
			BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			int copies = infoImpressao.getNumeroCopias();
			String jobDescription = new StringBuilder("Boleto ").append(codAta.toString()).toString();

			PrintInfo printInfo = new PrintInfo(conteudo, DocTaste.JASPER, DocType.BOLETO, localPrinterName,
					jobDescription, copies, userId, userName, codEmp, codAta.toString());

			imprimiu = printManager.print(printInfo);

			// Server-side printing is tried only when the print manager reports failure and the
			// parameter allows it. Any exception there counts as not printed.
			if (!imprimiu) {
				boolean imprimirNoServidor = ((Boolean) MGECoreParameter.getParameter("fin.imprimir.boleta.servidor")).booleanValue();

				if (imprimirNoServidor) {
					try {
						ReportPrinter printer = new ReportPrinter(jasperPrint);
						imprimiu = printer.printPages(infoImpressao.getImpressora());
					} catch (Exception e) {
						imprimiu = false;
					}
				}
			}

			// The request is queued only when nothing printed and the print service is inactive. A
			// failed print with an active service is not queued. impressoesSolicitadas must be
			// non-null by this point.
			if (!(imprimiu) && !(PrintManager.getInstance().isPrintServiceActive())) {
				ImpressaoSolicitada impressao = new ImpressaoSolicitada(codAta, infoImpressao.getDescricao(), infoImpressao.getImpressora(), "I");
				
				if (cabVO != null ) {
					impressao.setChave(cabVO.asBigDecimal("NUNOTA"));
				}
				
				impressoesSolicitadas.add(impressao);
			}
	}

	private Collection<ImpressaoSolicitada> impressoesSolicitadas;

	/**
	 * Truncates to len characters, e.g. ("ABCDEF", 4) gives "ABCD". Shorter strings come back
	 * unchanged, and a null s throws.
	 */
	private static String substring(String s, int len) {
		String newStr = s;

		if (s.length() > len) {
			newStr = s.substring(0, len);
		}

		return newStr;
	}

	/**
	 * Hyphens are removed before measuring, e.g. "1234-5" with len 4 becomes "12345" and then
	 * "1234". Strings of len or fewer characters go to stringZero.
	 */
	private static String formatAgenciaConta(String agencia, int len) {
		agencia = StringUtils.replaceString(agencia, "-", "");

		if (agencia.length() <= len) {
			agencia = StringUtils.stringZero(agencia, len);
		} else {
			agencia = agencia.substring(0, len);
		}

		return agencia;
	}

	private interface DatasourceIterationListener {
		public void onNext(Map<String, Object> row) throws Exception;
	}

	/**
	 * Single-pass data source over the row maps. The iterator is taken once in the constructor, so
	 * it cannot be rewound.
	 */
	private class DSCollection implements JRDataSource {
		private Iterator<?> rowsIterator = null;

		private Map<String, Object> currentRow;

		private DatasourceIterationListener listener;

		public DSCollection(Collection<Map<String, Object>> rows) throws Exception {
			this.rowsIterator = rows.iterator();
		}

		public void setDatasourceIterationListener(DatasourceIterationListener listener) {
			this.listener = listener;
		}

		@Override
		public boolean next() throws JRException {
			try {
				boolean temProximo = rowsIterator.hasNext();

				if (temProximo) {
					currentRow = (Map<String, Object>) rowsIterator.next();

					// Runs before Jasper reads this row's fields, so values the listener puts into
					// the row are visible to the report.
					if (listener != null) {
						listener.onNext(currentRow);
					}
				}

				return temProximo;
			} catch (Exception e) {
				JRException error = new JRException(e);
				throw error;
			}
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// A missing field yields null. An exception, e.g. currentRow still null before next(),
			// is printed and also yields null.
			Object valor = null;
			try {
				valor = currentRow.get(jrField.getName());
			} catch (Exception e) {
				System.out.println(new StringBuilder("Erro interno getFieldValue() em ").append(jrField.getName())
						.append(" ").append(e.getMessage()).toString());
			}
			return valor;
		}
	}

	public static class InfoBoleto {

		private boolean calcularPelaNatureza = false;
		private boolean calcularVariaveisTitulosVencidos = false;
		private int codParc = 0;
		private int numRemessa = 0;

		private DynamicVO contaBancariaVO = null;
		private DynamicVO filaImpressaoVO = null;
		private DynamicVO finVO = null;
		private DynamicVO naturezaCtaBancariaVO = null;

		private BigDecimal vlrTotBoleto = null;
		private Boolean usarConvenioParceiro = null;

		private PersistentLocalEntity persistentConvenioConta = null;
		private PersistentLocalEntity persistentFinVO = null;
		private boolean contraApresentacao = false;		
		
		public boolean isContraApresentacao() {
			return contraApresentacao;
		}

		public void setContraApresentacao(boolean contraApresentacao) {
			this.contraApresentacao = contraApresentacao;
		}

		public PersistentLocalEntity getPersistentFinVO() {
			return persistentFinVO;
		}

		public void setPersistentFinVO(PersistentLocalEntity persistentFinVO) {
			this.persistentFinVO = persistentFinVO;
		}

		public BigDecimal getVlrTotBoleto() {
			return vlrTotBoleto;
		}

		public void setVlrTotBoleto(BigDecimal vlrTotBoleto) {
			this.vlrTotBoleto = vlrTotBoleto;
		}

		public DynamicVO getContaBancariaVO() {
			return contaBancariaVO;
		}

		public void setContaBancariaVO(DynamicVO contaBancariaVO) {
			this.contaBancariaVO = contaBancariaVO;
		}

		public DynamicVO getFilaImpressaoVO() {
			return filaImpressaoVO;
		}

		public void setFilaImpressaoVO(DynamicVO filaImpressaoVO) {
			this.filaImpressaoVO = filaImpressaoVO;
		}

		public DynamicVO getFinVO() {
			return finVO;
		}

		public void setFinVO(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getNaturezaCtaBancariaVO() {
			return naturezaCtaBancariaVO;
		}

		public void setNaturezaCtaBancariaVO(DynamicVO naturezaCtaBancariaVO) {
			this.naturezaCtaBancariaVO = naturezaCtaBancariaVO;
		}

		public int getCodParc() {
			return codParc;
		}

		public int getNumRemessa() {
			return numRemessa;
		}

		public boolean isCalcularPelaNatureza() {
			return calcularPelaNatureza;
		}

		public boolean isCalcularVariaveisTitulosVencidos() {
			return calcularVariaveisTitulosVencidos;
		}

		public void setCalcularPelaNatureza(boolean booCalcularPelaNatureza) {
			this.calcularPelaNatureza = booCalcularPelaNatureza;
		}

		public void setCalcularVariaveisTitulosVencidos(boolean calcularVariaveisTitulosVencidos) {
			this.calcularVariaveisTitulosVencidos = calcularVariaveisTitulosVencidos;
		}

		public void setCodParc(int codParc) {
			this.codParc = codParc;
		}

		public void setNumRemessa(int numRemessa) {
			this.numRemessa = numRemessa;
		}

		public PersistentLocalEntity getPersistentConvenioContaParceiro() {
			return persistentConvenioConta;
		}

		public long getConvenio(int nuFin) throws Exception {
			long convenio = 0;
			int carteira = contaBancariaVO.asInt("CARTEIRA");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			boolean isMSSQL = (dwfEntityFacade.getDSDescriptor().getDialect() == 1);

			// Branch order matters here. Carteira 175 on bank 341 under dialect 1 takes the
			// partner convenio even when calcularPelaNatureza is set. A nuFin of 0 skips both
			// carteira-specific branches.
			if ((nuFin != 0) && (carteira == 175) && (contaBancariaVO.asInt("CODBCO") == 341) && isMSSQL) {
				convenio = getConvenioContaParceiro();
			} else if (calcularPelaNatureza) {
				convenio = naturezaCtaBancariaVO.asLong("CONVENIO");
			} else if ((nuFin != 0) && ((carteira == 1621) || (carteira == 1821))
					&& contaBancariaVO.asInt("CODBCO") == 1) {
				// For carteira 1621 or 1821 on bank 1, the partner code itself is the convenio,
				// e.g. codParc 587 gives 587.
				convenio = codParc;
			} else {
				convenio = getConvenioContaParceiro();
			}

			return convenio;
		}

		/**
		 * Starts from the account's CONVENIO. It is replaced only when the parameter is on,
		 * codParc is nonzero and the partner record holds a nonzero CONVENIO.
		 */
		private long getConvenioContaParceiro() throws Exception {
			long convenio = contaBancariaVO.asLong("CONVENIO");
			// The parameter is read once per InfoBoleto and then reused.
			if (usarConvenioParceiro == null) {
				usarConvenioParceiro = (Boolean) MGECoreParameter.getParameter("fin.usar.varios.convenio.parceiro");
			}
			
			if ((usarConvenioParceiro.booleanValue() == true) && (codParc != 0)) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				try {
					DynamicVO convenioContaParceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
							"ConvenioContaParceiro",
							new Object[] { BigDecimal.valueOf(codParc), contaBancariaVO.asBigDecimal("CODCTABCOINT") });

					if (convenioContaParceiroVO.asInt("CONVENIO") != 0) {
						convenio = convenioContaParceiroVO.asLong("CONVENIO");
						// convenio is already replaced before this lookup. A missing ConvenioConta
						// row therefore still returns the partner convenio and leaves
						// persistentConvenioConta as it was.
						persistentConvenioConta = dwfEntityFacade.findEntityByPrimaryKey("ConvenioConta",
								new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT"), BigDecimal.valueOf(convenio) });
					}
				} catch (FinderException e) {
					// ignore
				}
			}

			return convenio;
		}

	}

	/**
	 * Returns REMBCO + 1 for the account row in the given table, e.g. REMBCO 41 gives 42. Returns
	 * 0 when vo is null, table is empty, or no row matches. With several rows, the last one read
	 * wins.
	 */
	private static int getProxCodRemessa(DynamicVO vo, String table) throws Exception {
		NativeSql queProxCod = null;
		JdbcWrapper jdbc = null;
		int proxCod = 0;
		if ((vo == null) || (StringUtils.getEmptyAsNull(table) == null)) {
			return proxCod;
		}

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queProxCod = new NativeSql(jdbc);
			queProxCod.appendSql("SELECT");
			queProxCod.appendSql("  (REMBCO + 1) AS REMBCO");
			queProxCod.appendSql(" FROM ").appendSql(table);
			boolean ehOracle = jdbc.getDialect() == 0;

			// locks the account row so concurrent callers get distinct numbers
			if (!ehOracle) {
				// The lock hint has to sit between the table name and WHERE. Every dialect other
				// than 0 gets it, so only dialect 0 uses the FOR UPDATE form below.
				queProxCod.appendSql(" WITH(UPDLOCK,HOLDLOCK) ");
			}

			queProxCod.appendSql(" WHERE CODCTABCOINT = :CODCTABCOINT");

			if (ehOracle) {
				// This clause has to follow WHERE, so it is appended last.
				queProxCod.appendSql(" FOR UPDATE OF REMBCO");
			}

			queProxCod.setNamedParameter("CODCTABCOINT", vo.getProperty("CODCTABCOINT"));
			ResultSet rs = queProxCod.executeQuery();

			while (rs.next()) {
				proxCod = rs.getInt("REMBCO");
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queProxCod);
		}
		return proxCod;
	}

}
