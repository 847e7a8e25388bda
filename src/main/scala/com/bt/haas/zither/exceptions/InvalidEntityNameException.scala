/*
 * Exception for an invalid entity name; msg and cause are private, so callers read them through
 * getMessage and getCause.
 */
package com.bt.haas.zither.exceptions

final case class InvalidEntityNameException
(
  private val msg: String = "",
  private val cause: Throwable = None.orNull
) extends Exception(msg, cause)
