package br.com.lordeto.xcommerce.efacil.camera;

import java.util.Date;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Photo entry read from EXIF data; natural ordering is newest first.
 */
public class PhotoHistoryModel implements Comparable {

  // status enumerated type
  public static final String RECONHECENDO_IMAGEM = "RECONHECENDO_IMAGEM";
  public static final String RECONHECIDO_SUCESSO = "RECONHECIDO_SUCESSO";
  public static final String NAO_RECONHECIDO = "NAO_RECONHECIDO";

  public final String absFilePath;
  public Date taken;
  public final String recognitionStatus;

  public PhotoHistoryModel(final String recognitionStatus,
                           final String absFilePath,
                           final String taken) {
    this.recognitionStatus = recognitionStatus;
    this.absFilePath = absFilePath;
    try {
      // EXIF writes DateTime as "yyyy:MM:dd HH:mm:ss"; a missing or unparseable date falls back
      // to the current time, so the photo sorts as the newest.
      this.taken = DateUtils.parseDate(taken, new String[] {"yyyy:MM:dd HH:mm:ss"});
    } catch (DateParseException | IllegalArgumentException e) {
      this.taken = new Date();
      e.printStackTrace();
    }
  }


  @Override
  public int compareTo(Object another) {
    // Negated so that later dates sort first; both dates are never null because the constructor
    // always assigns one.
    return -this.taken.compareTo(((PhotoHistoryModel)another).taken);
  }
}
