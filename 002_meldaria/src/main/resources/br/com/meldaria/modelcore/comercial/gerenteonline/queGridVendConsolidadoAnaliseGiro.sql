SELECT yearMonth(TGFMGC.REFERENCIA) ANOMES, /* ${campos} */
  FROM TGFMGC /* ${tabelas} */
 WHERE TGFMGC.GOLSINAL = -1 /* ${where} */
