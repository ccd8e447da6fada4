package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Files of the server: the temporary folder, copies, and the copy of the attachments of a record
 * (file columns of its table) to another record of the same table.
 */
public class FileUtil {

	private FileUtil() {
	}

	/** The temporary folder of the server (java.io.tmpdir), created when missing. */
	public static File getTempFileDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Copies the file, replacing the destination; missing folders of the destination are made. */
	public static void copyFile(File origem, File destino) throws IOException {
		File pasta = destino.getAbsoluteFile().getParentFile();
		if (pasta != null && !pasta.exists()) {
			pasta.mkdirs();
		}
		Files.copy(origem.toPath(), destino.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** Closes quietly (a null stream is ignored). */
	public static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// nothing to do: the stream is no longer used
		}
	}

	/**
	 * Copies the file (blob) columns of the record with key pkOrigem to the record with key
	 * pkDestino, both of the dao's table, in the session of the caller.
	 */
	public static void copyAttachedFileInTable(JdbcWrapper jdbc, EntityDAO dao, Collection<String> colunas, Map<String, Object> pkDestino,
			Map<String, Object> pkOrigem) throws Exception {
		if (colunas == null || colunas.isEmpty()) {
			return;
		}
		List<Object> parametros = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("UPDATE ").append(dao.getTableName()).append(" SET ");
		boolean primeira = true;
		for (String coluna : colunas) {
			if (!primeira) {
				sql.append(", ");
			}
			primeira = false;
			sql.append(coluna).append(" = (SELECT O.").append(coluna).append(" FROM ").append(dao.getTableName()).append(" O WHERE ");
			appendChave(sql, "O.", pkOrigem, parametros);
			sql.append(")");
		}
		sql.append(" WHERE ");
		appendChave(sql, "", pkDestino, parametros);

		PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
		try {
			for (int i = 0; i < parametros.size(); i++) {
				pstm.setObject(i + 1, parametros.get(i));
			}
			pstm.executeUpdate();
		} finally {
			pstm.close();
		}
	}

	/** Same copy in a session of its own. */
	public static void copyAttachedFileInTable(EntityDAO dao, Collection<String> colunas, Map<String, Object> pkDestino, Map<String, Object> pkOrigem)
			throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			copyAttachedFileInTable(jdbc, dao, colunas, pkDestino, pkOrigem);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Multi-file columns hold the list of the files of the record; how the listed files are kept is
	 * not visible here, so the list itself is copied, and both records then name the same files.
	 */
	public static void copyAttachedMultiFilesInTable(JdbcWrapper jdbc, EntityDAO dao, Collection<String> colunas, Map<String, Object> pkDestino,
			Map<String, Object> pkOrigem) throws Exception {
		copyAttachedFileInTable(jdbc, dao, colunas, pkDestino, pkOrigem);
	}

	private static void appendChave(StringBuilder sql, String prefixo, Map<String, Object> pk, List<Object> parametros) {
		boolean primeira = true;
		for (Map.Entry<String, Object> membro : pk.entrySet()) {
			if (!primeira) {
				sql.append(" AND ");
			}
			primeira = false;
			sql.append(prefixo).append(membro.getKey()).append(" = ?");
			parametros.add(membro.getValue());
		}
	}
}
