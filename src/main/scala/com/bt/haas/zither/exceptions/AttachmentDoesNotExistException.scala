/*
 * Exception carrying an optional message and cause, which default to empty and null.
 */
package com.bt.haas.zither.exceptions

final case class AttachmentDoesNotExistException(private val msg: String = "",
                                                 private val cause: Throwable = None.orNull)
  extends Exception(msg, cause)
