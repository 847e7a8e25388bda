/*
 * Exception for an invalid application argument; the message defaults to empty and None.orNull
 * makes the default cause null.
 */
package com.bt.haas.zither.exceptions

final case class InvalidApplicationArgumentException
(
  private val msg: String = "",
  private val cause: Throwable = None.orNull
) extends Exception(msg, cause)
