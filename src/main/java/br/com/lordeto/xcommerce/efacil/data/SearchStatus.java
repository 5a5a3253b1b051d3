package br.com.lordeto.xcommerce.efacil.data;

/**
 * Stored in the database by name, so renaming a constant makes older rows unreadable.
 */
public enum SearchStatus {
  /**
   * Recognition of the image failed
   */
  RECOGNITION_FAILED,
  /**
   * Image is being uploaded
   */
  UPLOADING_IMAGE,
  /**
   * Image search was canceled
   */
  IMAGE_CANCELED,
  /**
   * Image is being processed
   */
  PROCESSING_IMAGE,
  /**
   * Image was recognized
   */
  IMAGE_RECOGNIZED,
  /**
   * Image was not recognized
   */
  IMAGE_NOT_RECOGNIZED
}
