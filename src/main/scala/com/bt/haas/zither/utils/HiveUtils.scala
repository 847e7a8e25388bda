/*
 * Runs SQL on the shared Spark session and builds the year_month label used for partition
 * directories.
 */
package com.bt.haas.zither.utils

import java.util.Calendar

import com.bt.haas.zither.config.ApplicationConfig.spark
import org.apache.spark.sql.DataFrame

object HiveUtils {

  def getQueryOutput(query: String): DataFrame = {
    spark.sql(query)
  }

  def getMonthOfYearForPartition(): String = {
    val cal = Calendar.getInstance()
    cal.setTime(Calendar.getInstance.getTime)
    // Calendar months start at zero, hence the +1.
    cal.get(Calendar.YEAR).toString + "_" + (cal.get(Calendar.MONTH) + 1).toString
  }
}
