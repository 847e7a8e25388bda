/*
 * Checks each application argument in order, throwing InvalidApplicationArgumentException at the
 * first null, empty or single-space value.
 */
package com.bt.haas.zither.validations

import com.bt.haas.zither.exceptions._

object ValidateAllAppArguments {

  def validateAllApplicationArgs(args: Array[String]): Boolean ={

    var flag = true

    // An empty array skips the loop and returns true.
    for(argValue <- args){
      if(argValue == null) {
        flag = false
        throw new InvalidApplicationArgumentException("Application argument value " + argValue + " is null.")
      }
      if(argValue == "") {
        flag = false
        throw new InvalidApplicationArgumentException("Application argument value " + argValue + " is empty.")
      }
      // Only the exact one-space string matches, so "  " or " a" passes.
      if(argValue == " "){
        flag = false
        throw new InvalidApplicationArgumentException("Application argument value " + argValue + " is empty with space.")
      }
      if(argValue.isEmpty) {
        flag = false
        throw new InvalidApplicationArgumentException("Application argument value " + argValue + " is empty.")
      }
    }
    // Reached only when nothing threw, so the result is always true.
    flag
  }
}
