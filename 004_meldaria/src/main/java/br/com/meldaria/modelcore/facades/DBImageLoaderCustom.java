/*
 * Pluggable loader returning image bytes from two strings and a string map.
 */
package br.com.meldaria.modelcore.facades;

import java.util.Map;

 public interface DBImageLoaderCustom
 {
   byte[] loadImage(String paramString1, String paramString2, Map<String, String> paramMap)
     throws Exception;
 }
