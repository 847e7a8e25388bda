/*
 * Exception type whose message defaults to empty and whose cause defaults to null.
 */
package com.bt.haas.zither.exceptions

final case class EntityNameMismatchException(private val msg: String = "", private val cause: Throwable = None.orNull)
    extends Exception(msg, cause)
