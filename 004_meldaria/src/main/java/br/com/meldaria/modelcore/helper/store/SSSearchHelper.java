/*
 * Reads store packages back from TSSPCT and looks up installed menu resources. buscarPacotes
 * filters rows by type and approval, maps each row to a PacoteDTO and collects them into a set.
 * When the account parameter is off, it also keeps only free packages. getResourceID reads the
 * install log entry of type ItemMenu for a package key and returns its PKREG. Both methods print
 * exceptions and swallow them, so on failure they return the rows gathered so far, or null.
 */
package br.com.meldaria.modelcore.helper.store;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.snkstore.model.PacoteDTO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class SSSearchHelper {
	public Set<PacoteDTO> buscarPacotes(String tipo) {
		JapeSession.SessionHandle hnd = JapeSession.open();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		ResultSet rs = null;
		NativeSql nSql = new NativeSql(jdbc);
		// A HashSet keeps no row order, and whether two DTOs count as duplicates depends on
		// PacoteDTO's equals and hashCode.
		Set<PacoteDTO> pacotes = new HashSet<PacoteDTO>();
		try {
			// This parameter controls paid packages. When true, every approved package of the type
			// is returned; when false, only approved packages with IS_GRATIS true are returned.
			boolean meldariaIdConnected = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.habilitar.account");

			if(meldariaIdConnected) {
				nSql.appendSql("SELECT * FROM TSSPCT WHERE TIPO = :tipo AND HOMOLOGADO = :homologado");
				nSql.setNamedParameter("tipo", tipo);
				nSql.setNamedParameter("homologado", true);
			} else {
				nSql.appendSql("SELECT * FROM TSSPCT WHERE TIPO = :tipo AND HOMOLOGADO = :homologado AND IS_GRATIS = :isGratis");
				nSql.setNamedParameter("tipo", tipo);
				nSql.setNamedParameter("homologado", true);
				nSql.setNamedParameter("isGratis", true);
			}
			rs = nSql.executeQuery();

			while (rs.next()) {
				PacoteDTO pacote = new PacoteDTO();
				pacote.setId(rs.getString("PACOTEID"));
				pacote.setChave(rs.getString("CHAVE"));
				pacote.setNome(rs.getString("NOME"));
				pacote.setBanco(rs.getString("BANCO"));
				// Per JDBC, getInt, getDouble and getBoolean return 0, 0.0 and false for SQL NULL,
				// so missing numbers come back as zero rather than null.
				pacote.setNumDownloads(rs.getInt("NUMDOWNLOADS"));
				pacote.setTipo(rs.getString("TIPO"));
				pacote.setCategoria(rs.getString("CATEGORIA"));
				pacote.setAutor(rs.getString("AUTOR"));
				pacote.setIsGratis(rs.getBoolean("IS_GRATIS"));
				pacote.setHomologado(rs.getBoolean("HOMOLOGADO"));
				pacote.setNomeParceiro(rs.getString("NOMEPARCEIRO"));
				pacote.setValor(rs.getDouble("VALOR"));
				pacotes.add(pacote);

			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}

		return pacotes;

	}

	public static String getResourceID(String chave) {
		JapeSession.SessionHandle hnd = null;
		String resourceID = null;
		try {
			// Any exception raised here or in the lookup below is printed, and the method then
			// returns null.
			hnd = JapeSession.open();
			JapeWrapper historicoDAO = JapeFactory.dao("LogInstalacoesMeldariaStore");
			DynamicVO tssVO = historicoDAO
					.findOne("CHAVESS = ? AND NOMEINSREG = ? ", new Object[] { chave, "ItemMenu" });
			resourceID = tssVO.asString("PKREG");

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
		return resourceID;
	}
}
