/*
 * Parses a block of "name = value" lines into report attributes and answers logo questions from
 * them. The main one is the logo file path, found in the repository or in the server directory,
 * with a default logo file as fallback. printLogo and isClipImage interpret the ImprimirLogomarca
 * and AmpliadoLogomarca flags.
 */
package br.com.meldaria.modelcore.report;

import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.meldaria.util.StringUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportExtraParams
{
  public static final String PATH_LOGOMARCA_SW = "PathLogomarcaSW";
  public static final String PATH_LOGOMARCA = "PathLogomarca";
  public static final String AMPLIADO_LOGOMARCA = "AmpliadoLogomarca";
  public static final String IMPRIMIR_LOGOMARCA = "ImprimirLogomarca";
  public static final String DEFAULT_LOGO_FILE_NAME = "logo-sk.gif";
  public static final String ALTURA_LOGOMARCA = "AlturaLogomarca";
  public static final String LARGURA_LOGOMARCA = "LarguraLogomarca";
  public static final String DISTANCIA_LOGOMARCA = "DistanciaLogomarca";
  private String serverDir;
  private Map<String, String> attributes;

  /**
   * A null attribute block leaves the map empty, so every lookup returns null.
   */
  public ReportExtraParams(String rawAttributes, String serverDir)
  {
    this.serverDir = serverDir;

    this.attributes = new HashMap();

    if (rawAttributes != null)
    {
      // One "name = value" pair per line (MULTILINE)
      Matcher matcher = Pattern.compile("^(.+)\\s*=\\s*(.+)$", 8).matcher(rawAttributes);
      while (matcher.find())
      {
        // The greedy first group stops at the last '=' in the line, so "a=b=c" gives key "a=b" and
        // value "c". A key repeated on a later line overwrites the earlier one.
        this.attributes.put(matcher.group(1), matcher.group(2));
      }
    }
  }

  public String getAttribute(String attribName)
  {
    return (String)this.attributes.get(attribName);
  }

  /**
   * PathLogomarcaSW wins when it is non-empty; otherwise PathLogomarca is used. The result is a
   * canonical path with forward slashes, or null when neither attribute exists.
   */
  public String getLogoFilePath() throws Exception
  {
    String path = StringUtils.getEmptyAsNull((String)this.attributes.get("PathLogomarcaSW"));

    if (path == null)
    {
      path = getAttribute("PathLogomarca");
    }

    if (path != null)
    {
      File arquivo;
      // The prefix test ignores case, and the seven prefix characters are removed before the
      // repository lookup.
      if (path.toUpperCase().startsWith("REPO://"))
      {
        path = path.substring(7);
        arquivo = SWRepositoryUtils.getFile(path);
      }
      else
      {
        // Keep only the file name, resolved against the server directory
        Matcher matcher = Pattern.compile("^(?:.*[\\/\\\\])?(.*)$").matcher(path);
        // For example, "C:\imgs\logo.png" or "/imgs/logo.png" both reduce to "logo.png".
        if (matcher.matches())
        {
          path = matcher.group(1);
        }
        arquivo = new File(this.serverDir, StringUtils.getNullAsEmpty(path));
      }

      // A missing file falls back to the default logo in the server directory, which is not itself
      // checked for existence.
      if (!arquivo.exists())
      {
        arquivo = new File(this.serverDir, "logo-sk.gif");
      }

      path = arquivo.getCanonicalPath().replaceAll("\\\\", "/");
    }

    return path;
  }

  /**
   * Only the exact value "S" turns printing on; a missing attribute means no logo.
   */
  public boolean printLogo()
  {
    return "S".equals(getAttribute("ImprimirLogomarca"));
  }

  /**
   * Clipping is the default; only an AmpliadoLogomarca value of "S" turns it off.
   */
  public boolean isClipImage()
  {
    return !"S".equals(getAttribute("AmpliadoLogomarca"));
  }
}
