/*
 * Exception with an empty default message, where None.orNull supplies a null cause when none is
 * given.
 */
package com.bt.haas.zither.exceptions

final case class InvalidRestResponseException(private val msg: String = "", private val cause: Throwable = None.orNull) extends Exception(msg, cause)
