/*
 * Replacement for the persistence layer class br.com.meldaria.jape.keygen.SequenceKeyGen.
 * Gives the next value of a sequence field: MAX + 1 among the rows with the same other key members.
 */
package br.com.meldaria.jape.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class SequenceKeyGen implements KeyGenerator {
	private final PersistentObjectUID objectUID;
	private final EntityPropertyDescriptor field;
	private final EntityDAO dao;

	public SequenceKeyGen(PersistentObjectUID objectUID, EntityPropertyDescriptor field, EntityDAO dao) {
		this.objectUID = objectUID;
		this.field = field;
		this.dao = dao;
	}

	public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
		DynamicVO vo = event.getVo();
		NativeSql sql = new NativeSql(event.getJdbcWrapper() != null ? event.getJdbcWrapper() : dao.buildJdbcWrapper());
		try {
			sql.appendSql("SELECT MAX(").appendSql(field.getColumnMetadata().getName()).appendSql(") FROM ").appendSql(objectUID.getTableName());
			boolean first = true;
			for (String key : dao.getPrimaryKeyByName()) {
				if (key.equalsIgnoreCase(field.getName()) || vo == null || vo.getProperty(key) == null) {
					continue;
				}
				sql.appendSql(first ? " WHERE " : " AND ").appendSql(dao.col(key)).appendSql(" = ?");
				sql.addParameter(dao.getFieldTypedValue(vo.getProperty(key), key));
				first = false;
			}
			ResultSet rs = sql.executeQuery();
			BigDecimal max = rs.next() ? rs.getBigDecimal(1) : null;
			rs.close();
			return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
		} catch (Exception e) {
			throw new PersistenceException("Erro ao gerar " + field.getName() + " de " + objectUID.getTableName() + ": " + e.getMessage(), e);
		} finally {
			sql.releaseResources();
		}
	}
}
