/*
 * Checks a feed name, then passes it with its entry map to a new FeedFactory and calls apply; a
 * rejected name is caught locally and printed, so the caller returns normally.
 */
package com.bt.haas.zither.controller

import com.bt.haas.zither.config.ApplicationConfig
import com.bt.haas.zither.constants.ApplicationConstants
import com.bt.haas.zither.exceptions.InvalidEntityNameException
import com.bt.haas.zither.factory.FeedFactory

class FeedController() {
  @throws(classOf[InvalidEntityNameException])
  def controlFeedProcess(feedName: String, feedEntry: Map[String, String]) {
    // Logging runs before the check, so a null name is logged as "null".
    ApplicationConfig.logger.info(ApplicationConstants.FORMATTER + "PROCESSING FEED: " + feedName)
    try {
      if (feedName == null || feedName.isEmpty() || feedName.equals(" ")) {
        throw new InvalidEntityNameException("Name of the feed " + feedName + " is invalid (either null/empty/spaced).");
      }
      new FeedFactory(feedName, feedEntry).apply()
    }
    catch {
      case e: InvalidEntityNameException => {
        e.printStackTrace()
      }
    }
  }
}
