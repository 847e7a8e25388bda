/*
 * Chooses an alert class by its name, builds it from the name and its config entry, and runs it
 * straight away through its own apply. Each call to apply creates a fresh alert instance and keeps
 * nothing afterwards. A name matching none of the AlertConstants values ends in
 * EntityNameMismatchException, which points to the alert config file.
 */
package com.bt.haas.zither.factory

import com.bt.haas.zither.alerts._
import com.bt.haas.zither.config.AlertConfig
import com.bt.haas.zither.constants.AlertConstants
import com.bt.haas.zither.exceptions.EntityNameMismatchException
import com.bt.haas.zither.exclusiveAlerts.MapperCountThreshold

class AlertFactory(alertName: String, alertEntry: Map[String, String]) {

  @throws(classOf[EntityNameMismatchException])
    def apply() {
    // Any EntityNameMismatchException raised here, including one thrown while an alert runs, is
    // printed below and passed on to the caller.
    try {
      (alertName) match {
        // Each case is a qualified constant, so Scala compares it with alertName using equals
        // instead of binding a new variable, and the first equal case wins.
        case AlertConstants.A_YARN_EXECUTION_THRESHOLD => (new RunningApplicationExecutionThreshold(alertName, alertEntry))()
        case AlertConstants.A_CM_IMPALA_EXEC_THRESHOLD => (new ImpalaExecutionThreshold(alertName, alertEntry))()
        case AlertConstants.A_CM_QUEUE_HIGH_USAGE => (new QueueHighUsage(alertName, alertEntry))()
        case AlertConstants.A_FS_SMALL_FILES_THRESHOLD => (new SmallFileCount(alertName, alertEntry))()
        case AlertConstants.A_YARN_APP_FILE_COUNT_THRESHOLD => (new AppFilesGeneratedThreshold(alertName, alertEntry))()
        case AlertConstants.A_YARN_CLUSTER_HIGH_USAGE => (new ClusterHighUsage(alertName, alertEntry))()
        case AlertConstants.A_YARN_PCT_APPS_FAILED => (new PercentFailedApps(alertName, alertEntry))()
        case AlertConstants.EX_MAPPER_THRESHOLD => (new MapperCountThreshold(alertName, alertEntry))()
        case _ => throw new EntityNameMismatchException(s"Alert name $alertName does not match with name of the alert in entry " +
          s"$alertEntry in alert config file: ${AlertConfig.alert_config_file_path}.")
      }
    } catch {
      case ex: EntityNameMismatchException => ex.printStackTrace(); throw ex
    }
  }
}
