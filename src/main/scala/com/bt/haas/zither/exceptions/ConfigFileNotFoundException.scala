/*
 * Exception type with an optional message, defaulting to empty; its cause defaults to null via
 * None.orNull.
 */
package com.bt.haas.zither.exceptions

final case class ConfigFileNotFoundException(private val msg: String = "", private val cause: Throwable = None.orNull)
    extends Exception(msg, cause)
