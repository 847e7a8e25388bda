/*
 * Exception carrying an optional message and cause, which default to empty and null.
 */
package com.bt.haas.zither.exceptions

final case class ConfigEntryNotFoundException(private val msg: String = "",
                                              private val cause: Throwable = None.orNull)
  extends Exception(msg, cause)
