package br.com.meldaria.modelcore.servicos.listeners;

import br.com.meldaria.jape.core.TransactionListener;
import br.com.meldaria.jape.dao.ConnectionProxy;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Before commit, calls the procedure named in NOMESTPVALFAT with the current service name; it runs
 * no other check.
 */
public class SelecaoDocumentoSPTransactionListener implements TransactionListener {

	public SelecaoDocumentoSPTransactionListener() {
		super();
	}

	@Override
	public void beforeCommit() throws Exception {
		
		Context initialContext = new InitialContext();
		DataSource dataSource = (DataSource)initialContext.lookup("java:/MGEDS");

		Connection con = null;
		
		try {
			con = ConnectionProxy.wrapConnection(dataSource.getConnection());
			
			/* Executar a SP de listener informada no parâmetro NOMESTPVALFAT */
			executeProcedureOnListener(con);

		/* Sempre fechar a conexão */
		} finally {
			if ((con != null) && (!con.isClosed())) {
				con.close();
			}
		}
	}

	@Override
	public void onStartTx() throws Exception {}
	
	
	private void executeProcedureOnListener(Connection con) throws Exception {
		
	    /* Executar a SP de listener se estiver configurado o parâmetro */
		PreparedStatement pstmNameProcListener = con.prepareStatement("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'NOMESTPVALFAT'", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ResultSet rsetParam = pstmNameProcListener.executeQuery();

		if (rsetParam.next()) {

			/* Obter o nome da SP de listener configurada (Case não tenha sido informada, ignorar) */
			String paramNameProcedureListener = StringUtils.getEmptyAsNull(rsetParam.getString(1));
			// A missing parameter row or blank text means no procedure is called.
			if (paramNameProcedureListener != null) {

				/* Executar o SP de listener configurada */
				CallableStatement callable = con.prepareCall("{call " + paramNameProcedureListener + "(?)}");
				// Expects a current ServiceContext; unlike MgeWmsSPTransactionListener there is no
				// early return when none exists.
				callable.setString(1, ServiceContext.getCurrent().getServiceName());
				callable.execute();
				callable.close();
				
			}
		}
		
	    /* Fechar os recursos de banco de dados */
		rsetParam.close();
		pstmNameProcListener.close();
	    
	}
	
}
