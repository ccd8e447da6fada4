/*
 * Resolves a resource name to a URL for report class-loader lookups.
 */
package br.com.meldaria.modelcore.dataunit.dataexporter.jasper;

import java.net.MalformedURLException;
import java.net.URL;

public interface JasperResource
{
  public URL getResource(String str) throws MalformedURLException;
}
