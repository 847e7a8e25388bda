/*
 * Chooses a feed class by its name, builds it from the name and its config entry, and runs it at
 * once through its own apply. Nothing is stored between calls. An unknown name raises
 * EntityNameMismatchException, whose message quotes the whole entry map and the feed config file
 * path.
 */
package com.bt.haas.zither.factory

import com.bt.haas.zither.config.FeedConfig
import com.bt.haas.zither.constants.FeedConstants
import com.bt.haas.zither.exceptions.EntityNameMismatchException
import com.bt.haas.zither.feeds._

class FeedFactory(feedName: String, feedEntry: Map[String, String]) {

  /**
   * apply uses procedure syntax, so it returns Unit and whatever the chosen feed's apply yields is
   * dropped.
   */
  @throws(classOf[EntityNameMismatchException])
    def apply() {
    // An unmatched feed name is printed to stderr here and passed on to the caller.
    try {
      (feedName) match {
        case FeedConstants.F_YARN_ALL_APPS => (new YarnAllApplications(feedName, feedEntry))()
        case FeedConstants.F_CM_IMPALA_JOBS => (new CmImpalaJobs(feedName, feedEntry))()
        case FeedConstants.F_CM_QUEUE_USAGE => (new CmQueueUsageRawData(feedName, feedEntry))()
        case FeedConstants.F_HDFS_FS_DATA => (new HdfsFileSystemData(feedName, feedEntry))()
        case FeedConstants.F_YARN_CLUSTER => (new YarnClusterMetrics(feedName, feedEntry))()
        case FeedConstants.F_YARN_JOB_HISTORY => (new YarnJobHistory(feedName, feedEntry))()
        case _ => throw new EntityNameMismatchException(s"Feed name $feedName does not match with name " +
          s"of the feed in entry $feedEntry in feed config file: ${FeedConfig.feed_config_file_path}.")
      }
    } catch {
      case ex: EntityNameMismatchException => ex.printStackTrace(); throw ex
    }
  }
}
