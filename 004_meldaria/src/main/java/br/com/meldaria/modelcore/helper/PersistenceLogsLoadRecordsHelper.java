/*
 * Narrows a finder's query to the records of one entity that have logged changes, optionally only
 * those at or after a given time. modifiedSince first checks that the request came through the
 * gateway, then counts the matching entries in the change log. If there are any, it appends an
 * EXISTS subquery on TGLATS and adds that subquery's bind values after the finder's existing ones.
 * If there are none, it appends an always-false clause. Each clause is ANDed onto a non-empty
 * where, or becomes the whole where.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gateway.exception.EnablePersistenceLogsParamException;
import br.com.meldaria.modelcore.gateway.exception.RequestMustBeThroughGatewayException;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersistenceLogsLoadRecordsHelper {

	/**
	 * Always-false predicate, so the finder returns an empty list when the log holds no matching
	 * change.
	 */
	private static final String NOT_EQUALS_SQL_CLAUSE = " 1=0 ";

	/**
	 * A null date leaves the finder untouched. An empty date means no lower time bound, so
	 * findSince stays null and the DTALTER condition is left out. Any other value must follow the
	 * yyyy-MM-dd'T'HH:mm:ss pattern.
	 */
	public static void modifiedSince(String date, String entity, FinderWrapper finderWrapper) throws Exception {
		if (date == null) {
			return;
		}

		try {
			// Validation exceptions are passed through MGEModelException.throwMe; the gateway one
			// first gets a message naming the modifiedSince parameter.
			PersistenceLogsHelper.validateRequest();
		} catch (RequestMustBeThroughGatewayException e) {
			e.setMessage("O Parametro 'modifiedSince' e de uso exclusivo do Gateway Meldaria.");
			MGEModelException.throwMe(e);
		} catch (EnablePersistenceLogsParamException e) {
			MGEModelException.throwMe(e);
		}

		Timestamp findSince = null;
		if (!date.isEmpty()) {
			findSince = TimeUtils.toTimestamp(date, "yyyy-MM-dd'T'HH:mm:ss");
		}

		int totalItems = PersistenceLogsHelper.countTotalItemsByEntityAndDate(entity, findSince);

		if (totalItems > 0) { // verifica se existem registros alterados para esta entidade e filtro
			putSqlClauseOnFinderWrapper(finderWrapper, entity, findSince);
		} else {
			putNegativeSqlClauseOnFinderWrapper(finderWrapper); // retorna lista vazia, pois não houve alteração de nenhuma entidade com este filtro
		}
	}

	private static void putSqlClauseOnFinderWrapper(FinderWrapper finderWrapper, String entity, Timestamp dtAlter) throws MGEModelException {
		// The PK format is concatenated into the subquery as raw SQL text, not bound as a
		// parameter.
		String existsClause = buildExistsClause(entity, dtAlter, PersistenceLogsHelper.getPkFormatForExistsSqlClause(entity), finderWrapper);

		if (finderWrapper.getWhere() != null && !finderWrapper.getWhere().isEmpty()) {
			finderWrapper.and(existsClause);
		} else {
			finderWrapper.setWhere(existsClause);
		}
	}

	/**
	 * Also replaces the finder's arguments, as a side effect: existing values first, then entity,
	 * then dtAlter if present. For example, values [10], entity "Produto" and a timestamp give
	 * [10, "Produto", ts].
	 */
	private static String buildExistsClause(String entity, Timestamp dtAlter, String pkFormatted, FinderWrapper wrapper) {
		StringBuilder query = new StringBuilder(" ( EXISTS " + " (SELECT 1 FROM TGLATS WHERE ENTIDADE = ? AND PK = " + pkFormatted + "   ");

		List<Object> result = new ArrayList<>(Arrays.asList(wrapper.getValues()));
		result.add(entity);

		if (dtAlter != null) {
			query.append("AND DTALTER >= ?");
			result.add(dtAlter);
		}
		// The two new placeholders line up with these arguments only because the clause is
		// appended after any existing where text.
		wrapper.setFinderArguments(result.toArray());

		query.append(" )) ");

		return query.toString();
	}

	/**
	 * Uses the same AND-or-set rule as putSqlClauseOnFinderWrapper, so an existing filter is kept
	 * rather than overwritten.
	 */
	private static void putNegativeSqlClauseOnFinderWrapper(FinderWrapper finderWrapper) {
		if (finderWrapper.getWhere() != null && !finderWrapper.getWhere().isEmpty()) {
			finderWrapper.and(NOT_EQUALS_SQL_CLAUSE);
		} else {
			finderWrapper.setWhere(NOT_EQUALS_SQL_CLAUSE);
		}
	}
}
