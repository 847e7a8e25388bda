/*
 * Exception type passing msg and cause to Exception; both default, so it can be built with no
 * arguments.
 */
package com.bt.haas.zither.exceptions

final case class HiveTableDoesNotExistException(
  private val msg: String = "",
  private val cause: Throwable = None.orNull
) extends Exception(msg, cause)
