package br.com.meldaria.modelcore.servicos.listeners;

import br.com.meldaria.jape.core.TransactionListener;
import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Registered by class name in MgeWmsSPListener; before each commit it calls the configured
 * procedure and then, if enabled, checks pending entries and exits.
 */
public class MgeWmsSPTransactionListener implements TransactionListener {

	public MgeWmsSPTransactionListener() {
		super();
	}

	@Override
	public void beforeCommit() throws Exception {
		
		Context initialContext = new InitialContext();
		DataSource dataSource = (DataSource)initialContext.lookup("java:/MGEDS");

		Connection con = null;
		
		try {
			// Opens its own connection from java:/MGEDS; the finally block closes it even when the
			// procedure or a check throws.
			con = ConnectionProxy.wrapConnection(dataSource.getConnection());
			
			/* Executar a SP de listener informada no parâmetro WMSSTPNAMELIST */
			executeProcedureOnListener(con);

			/* Verificar as entradas/saídas pendentes (caso o parâmetro WMSVALENTSAIPEN esteja ativo) */
			validarEntradasSaidasPendentes(con);

		/* Sempre fechar a conexão */
		} finally {
			if ((con != null) && (!con.isClosed())) {
				con.close();
			}
		}
	}

	@Override
	public void onStartTx() throws Exception {}
	
	
	/**
	 * Product 10, address 5, volume "UN", control "A1", entry gives: Houve divergência entre a
	 * entrada pendente real e lógica para o produto 10, no endereço 5, com volume 'UN' e controle
	 * 'A1'.
	 */
	private String getErrorMsg(BigDecimal codProd, BigDecimal codEnd, String codVol, String controle, boolean ehEntrada) throws Exception {

		StringBuffer msg = new StringBuffer();
		
		msg.append("Houve divergência entre a " + ((ehEntrada) ? "entrada" : "saída") + " pendente real e lógica para o produto ");		
		msg.append(codProd);
		msg.append(", no endereço ");
		msg.append(codEnd);
		msg.append(", com volume '");
		msg.append(codVol);
		msg.append("' e controle '");
		msg.append(controle);
		msg.append("'.");
		

		return msg.toString();

	}
	
	
	/**
	 * Reads a SQL file stored beside this class on the classpath. Lines are rejoined with '\n', so
	 * the last line ends with one too. A missing file raises IllegalStateException.
	 */
	private String getResource(String fileName) throws Exception {
		
		/* Obter o stream para o recurso */
		InputStream in = this.getClass().getResourceAsStream(fileName);
		if (in == null) {
			throw new IllegalStateException("Resource não encontrado: " + fileName);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuffer buf = new StringBuffer(512);
		String line = null;
		
		/* Ler todo o conteúdo do arquivo */
		while ((line = reader.readLine()) != null) {
			buf.append(line);
			buf.append('\n');
		}
		
		/* Retornar */
		return buf.toString();
	}
	

	/**
	 * Runs only inside a service call. The procedure named in WMSSTPNAMELIST gets the current
	 * service name as its only argument. A missing row or blank text skips the call.
	 */
	private void executeProcedureOnListener(Connection con) throws Exception {
		
		/* Somente executar se estiver dentro de um serviço */
		ServiceContext serviceCtx = ServiceContext.getCurrent(); 
		if (serviceCtx == null) {
			return;
		}
		
	    /* Executar a SP de listener se estiver configurado o parâmetro */
		PreparedStatement pstmNameProcListener = con.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'WMSSTPNAMELIST'", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rsetParam = pstmNameProcListener.executeQuery();

		if (rsetParam.next()) {

			/* Obter o nome da SP de listener configurada (Case não tenha sido informada, ignorar) */
			String paramNameProcedureListener = StringUtils.getEmptyAsNull(rsetParam.getString(1));
			if (paramNameProcedureListener != null) {

				/* Executar o SP de listener configurada */
				CallableStatement callable = con.prepareCall("{call " + paramNameProcedureListener + "(?)}");
				callable.setString(1, serviceCtx.getServiceName());
				callable.execute();
				callable.close();
				
			}
		}
		
	    /* Fechar os recursos de banco de dados */
		rsetParam.close();
		pstmNameProcListener.close();
	    
	}
	
	/**
	 * Checks only when the thread map has entries and WMSVALENTSAIPEN is 'S'. Any row returned by
	 * either query counts as a divergence and stops with an exception.
	 */
	private void validarEntradasSaidasPendentes(Connection con) throws Exception {

		Map<BigDecimal, Collection<Map<String, Object>>> produtosAlteradosPorEndereco = MgeWmsSPListener.produtosAtualizadosPorEndereco.get();
		
		/* Somente executar se realmente houver algum dado alterado no controle de estoque do endereço */
		if ((produtosAlteradosPorEndereco != null) && (!produtosAlteradosPorEndereco.isEmpty())) {

			/* Obter o parâmetro indicando se devemos ou não validar as entradas e saídas pendentes x lógicas */
			PreparedStatement pstmWMSVALENTSAIPEN = con.prepareStatement("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'WMSVALENTSAIPEN'", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ResultSet rsetParam = pstmWMSVALENTSAIPEN.executeQuery();
			// A missing parameter row or any value other than 'S' turns the check off.
			boolean validarEntradasSaidasPendentes = rsetParam.next() && "S".equals(rsetParam.getString(1));

			/* Fechar os statements do parâmetro (não será mais utlizado neste método */
			rsetParam.close();
			pstmWMSVALENTSAIPEN.close();
			
			/* Se "validarEntradasSaidasPendentes" for TRUE, então efetuar a validação das entradas e saídas pendentes x lógicas */
			if (validarEntradasSaidasPendentes) {

				PreparedStatement pstmEntradasPend = null;
				PreparedStatement pstmSaidasPend = null;
				
				/* Percorrer cada endereço de cada produto */
				for (Map.Entry<BigDecimal, Collection<Map<String, Object>>> entry : produtosAlteradosPorEndereco.entrySet()) {

					BigDecimal codEnd = entry.getKey();
					Collection<Map<String, Object>> produtos = entry.getValue();

					for (Map<String, Object> produto : produtos) {
						
						BigDecimal codProd = (BigDecimal)produto.get("CODPROD");
						String codVol = (String)produto.get("CODVOL");
						String controle = ComercialUtils.trimControleEstoque((String)produto.get("CONTROLE"));

						/* Preparar o statement para validar as entradas pendentes (apenas na primeira ocasião) */
						if (pstmEntradasPend == null) {
							pstmEntradasPend = con.prepareStatement(getResource("queValidaEntradasPendentes.sql"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
						}
						
						/* Preparar o statement para validar as saídas pendentes (apenas na primeira ocasião) */
						if (pstmSaidasPend == null) {
							pstmSaidasPend = con.prepareStatement(getResource("queValidaSaidasPendentes.sql"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
						}

						/* Executar o statement para validação de entradas pendentes e lançar uma exceção caso um registro seja retornado */
						pstmEntradasPend.setBigDecimal(1, codEnd);
						pstmEntradasPend.setBigDecimal(2, codProd);
						pstmEntradasPend.setString(3, codVol);
						pstmEntradasPend.setString(4, controle);
						ResultSet rset = pstmEntradasPend.executeQuery();

						if (rset.next()) {
							throw new Exception(getErrorMsg(codProd, codEnd, codVol, controle, true));
						}
						rset.close();
						
						/* Executar o statement para validação de saídas pendentes e lançar uma exceção caso um registro seja retornado */
						pstmSaidasPend.setBigDecimal(1, codEnd);
						pstmSaidasPend.setBigDecimal(2, codProd);
						pstmSaidasPend.setString(3, codVol);
						pstmSaidasPend.setString(4, controle);
						rset = pstmSaidasPend.executeQuery();

						if (rset.next()) {
							throw new Exception(getErrorMsg(codProd, codEnd, codVol, controle, false));
						}
						rset.close();
						
					}
					
				}

				/* Fechar os statements (garantir que pelo menos um deles foi aberto) */
				if (pstmEntradasPend != null) {
					pstmEntradasPend.close();
				}
				if (pstmSaidasPend != null) {
					pstmSaidasPend.close();
				}
				
			}
			
		}

	}

}
