SELECT I.* ${campos.novos.selecao} ${campos.ordem.selecao}
  FROM TGFITE I
 WHERE I.NUNOTA = :NUNOTA
   AND I.SEQUENCIA > 0
   AND I.USOPROD = 'S'
 ${campos.ordem}
