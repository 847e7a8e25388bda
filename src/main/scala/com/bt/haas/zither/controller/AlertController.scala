/*
 * Checks an alert name, then passes it with its entry map to a new AlertFactory and calls apply; a
 * rejected name ends as a printed stack trace, not a thrown error.
 */
package com.bt.haas.zither.controller

import com.bt.haas.zither.config.ApplicationConfig
import com.bt.haas.zither.constants.ApplicationConstants
import com.bt.haas.zither.exceptions.InvalidEntityNameException
import com.bt.haas.zither.factory.AlertFactory

class AlertController() {
  @throws(classOf[InvalidEntityNameException])
  def controlAlertProcess(alertName: String, alertEntry: Map[String, String]) {
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "PROCESSING ALERT: " + alertName)
    try {
      // Only null, "" or exactly one space fail; a name like "  " reaches the factory.
      if (alertName == null || alertName.isEmpty() || alertName.equals(" ")) {
        throw new InvalidEntityNameException("Name of the feed " + alertName + " is invalid (either null/empty/spaced).");
      }
      new AlertFactory(alertName, alertEntry).apply()
    }
    catch {
      case e: InvalidEntityNameException => {
        e.printStackTrace()
      }
    }
  }
}
