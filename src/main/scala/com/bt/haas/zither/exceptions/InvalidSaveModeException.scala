/*
 * Exception whose private message and cause are passed to Exception, so callers read them through
 * getMessage and getCause.
 */
package com.bt.haas.zither.exceptions

final case class InvalidSaveModeException(private val msg: String = "", private val cause: Throwable = None.orNull) extends Exception(msg, cause)
