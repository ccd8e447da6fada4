package br.com.meldaria.modelcore.fileparser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * <p>Classe FileParser</p>
 * <p>Analisa linhas usando os RowParser registrados, na ordem em que foram adicionados.</p>
 *
 */

public class FileParser
{
   /**
    * Insertion order is the priority order: the first parser added is tried first.
    */
   Collection<RowParser> parsers;
   
   public FileParser()
   {
       parsers = new ArrayList<RowParser>();
   }
   
    /**
     * Analisa uma linha com o primeiro parser que retornar um resultado não nulo.
     * @param source O texto a ser analisado
     * @return A linha analisada, ou null se nenhum parser a reconhecer
      */
  public Row parse(String source) throws Exception
  {
    Row r = null;
    Iterator<RowParser> ite = parsers.iterator();
    // Stops at the first non-null result. Returns null when no parser is registered or none
    // recognizes the line.
    while (ite.hasNext() && r == null)
    {
        RowParser p = ite.next();
        r = p.parse(source);
    
    }
    return r;
      
  }
  
  public void addParser(RowParser parser)
  {
      parsers.add(parser);
  }
}
