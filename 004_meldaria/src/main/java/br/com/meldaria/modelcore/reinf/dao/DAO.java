package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.SQLException;

/**
 * Base of the EFD-Reinf data access classes: the entity facade and the JDBC wrapper they work with.
 * The no-argument form takes the DWF facade and its wrapper.
 */
public class DAO {

	private EntityFacade dwf;
	private JdbcWrapper jdbc;

	public DAO() throws SQLException, Exception {
		this(EntityFacadeFactory.getDWFFacade(), EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	}

	public DAO(EntityFacade dwf, JdbcWrapper jdbc) throws SQLException, Exception {
		this.dwf = dwf;
		this.jdbc = jdbc;
	}

	protected EntityFacade getDwf() {
		return dwf;
	}

	protected JdbcWrapper getJdbc() {
		return jdbc;
	}

}
