/*
 * Exception for an invalid config entry; unlike the final siblings, it can be subclassed.
 */
package com.bt.haas.zither.exceptions

case class InvalidConfigEntryException
(
  private val msg: String = "",
  private val cause: Throwable = None.orNull
) extends Exception(msg, cause)
