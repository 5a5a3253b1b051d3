/*
 * Holds one search history record as PrpSampleDatabaseHelper stores it: the photo URI, operation
 * id, result text, date as epoch milliseconds, status and type. A new record starts with id -1,
 * status UPLOADING_IMAGE and type PRODUCT_SAMPLE. Each is* method compares the status with exactly
 * one SearchStatus constant.
 */
package br.com.lordeto.xcommerce.efacil.data;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SearchHistory {

  /**
   * SQLite AUTOINCREMENT ids start at 1, so -1 matches no stored row until the helper sets the id
   * from a cursor.
   */
  private int id = -1;
  /**
   * Boxed, so it can be null; it must be set before the helper converts the record, since the
   * helper calls toString on it.
   */
  private Long date;
  private SearchStatus status = SearchStatus.UPLOADING_IMAGE;
  private String photoUri;
  private String resultText;
  private String operationId;
  private SearchType type = SearchType.PRODUCT_SAMPLE;

  /**
   * Used by the helper's cursor reader in the same package, which then sets every field.
   */
  protected SearchHistory() {
  }

  public SearchHistory(final String photoUri, final String operationId, final Long date) {
    this.photoUri = photoUri;
    this.operationId = operationId;
    this.date = date;
  }

  public int getId() {
    return id;
  }

  public void setId(final int id) {
    this.id = id;
  }

  public String getPhotoUri() {
    return photoUri;
  }

  public SearchType getType() {
    return type;
  }

  public void setType(final SearchType type) {
    this.type = type;
  }

  public void setPhotoUri(final String photoUri) {
    this.photoUri = photoUri;
  }

  public String getOperationId() {
    return operationId;
  }

  public void setOperationId(final String operationId) {
    this.operationId = operationId;
  }

  public String getResultText() {
    return resultText;
  }

  public void setResultText(final String resultText) {
    this.resultText = resultText;
  }

  public Long getDate() {
    return date;
  }

  public void setDate(final Long date) {
    this.date = date;
  }

  public SearchStatus getStatus() {
    return status;
  }

  public void setStatus(final SearchStatus status) {
    this.status = status;
  }

  @SuppressLint("SimpleDateFormat")
  public String getFormattedHourDate() {
    // Gives the day only: a two-digit day, the month abbreviation from the default locale and a
    // four-digit year. A null date throws NullPointerException when the Long is unboxed.
    final SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
    return df.format(new Date(date));
  }

  public boolean isRecognized() {
    return this.status == SearchStatus.IMAGE_RECOGNIZED;
  }

  public boolean isNotRecognized() {
    return this.status == SearchStatus.IMAGE_NOT_RECOGNIZED;
  }

  public boolean isFailed() {
    return this.status == SearchStatus.RECOGNITION_FAILED;
  }

  public boolean isCanceled() {
    return this.status == SearchStatus.IMAGE_CANCELED;
  }

  public boolean isProcessing() {
    return this.status == SearchStatus.PROCESSING_IMAGE;
  }

  public boolean isUploading() {
    return this.status == SearchStatus.UPLOADING_IMAGE;
  }

}
