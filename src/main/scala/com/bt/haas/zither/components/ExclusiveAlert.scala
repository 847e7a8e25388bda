package com.bt.haas.zither.components

import org.apache.spark.sql.DataFrame

/**
 * Implementers must provide every abstract member of both Feed and Alert.
 */
trait ExclusiveAlert extends Feed with Alert {

  /** RUn the job mapper count and fetch the results as a dataframe.
   *
   * @return Dataframe containing  the job mapper count fetched by running
   *         mapreduce job.
   */
  def getJobMapperCount(): DataFrame

}
