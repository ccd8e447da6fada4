/*
 * Joins two path segments with a slash at the join, treating null as empty.
 */
package br.com.meldaria.modelcore.dashboard;

import com.meldaria.util.StringUtils;

class EmbeddedDashboardUtils {

	public static String mergePaths(String path1, String path2) {
		path1 = StringUtils.getNullAsEmpty(path1);
		path2 = StringUtils.getNullAsEmpty(path2);

		// For example, ("/a/", "b.xml") becomes "/a" plus "/b.xml", giving "/a/b.xml"; only one
		// trailing slash is removed.
		String normalizedPath1 = path1.endsWith("/") ? path1.substring(0, path1.length() - 1) : path1;
		String normalizedPath2 = path2.startsWith("/") ? path2 : "/".concat(path2);

		return normalizedPath1.concat(normalizedPath2);
	}

}
