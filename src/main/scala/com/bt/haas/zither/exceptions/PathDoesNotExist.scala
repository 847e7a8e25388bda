/*
 * Exception type whose cause defaults to null through None.orNull when omitted.
 */
package com.bt.haas.zither.exceptions

final case class PathDoesNotExist(private val msg: String = "",
                                  private val cause: Throwable = None.orNull) extends Exception(msg, cause) {}
