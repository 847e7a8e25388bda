/*
 * Builds a Hive-enabled Spark session and its Hadoop FileSystem, then stores both in
 * ApplicationConfig's shared spark and fs, which HdfsUtils and HiveUtils read.
 * initializeSparkSessionAndFileSystem must run before those utilities are used. The
 * Kerberos-related Hive settings are set as JVM system properties before the builder runs.
 */
package com.bt.haas.zither.utils

import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.ApplicationConstants.SPARK_APP_NAME
import org.apache.hadoop.fs.FileSystem
import org.apache.spark.sql.SparkSession

class SparkUtils {

  private def getSparkSessionAndFileSystem: (SparkSession, FileSystem) = {

    // These are JVM-wide system properties and stay set for the rest of the process.
    System.setProperty("hive.metastore.sasl.enabled", "true")
    System.setProperty("hive.security.authorization.enabled", "false")
    System.setProperty("hive.metastore.kerberos.principal", "hive/_HOST@CORP.EXAMPLE")
    System.setProperty("hive.metastore.execute.setugi", "true")

    // getOrCreate returns any existing session, so these builder settings may not apply to it.
    // The metastore URI comes from -Dzither.hive.metastore.uris; an empty value gives Spark's
    // embedded metastore.
    val spark = SparkSession
      .builder()
      .appName(SPARK_APP_NAME)
      .config("hive.metastore.uris", System.getProperty("zither.hive.metastore.uris", "thrift://metastore.corp.example:9083"))
      .config("hcat.metastore.principal", "hive/_HOST@CORP.EXAMPLE")
      .config("hive2.jdbc.url","jdbc:hive2://metastore.corp.example:10000/HAASDAP6035_12672")
      .config("hive2.server.principal","hive/_HOST@CORP.EXAMPLE")
      .config("spark.sql.warehouse.dir", "/user/hive/warehouse")
      .enableHiveSupport()
      .getOrCreate()

    // The FileSystem is the default one named in the session's Hadoop configuration.
    val fs = FileSystem.get(spark.sparkContext.hadoopConfiguration)

    (spark, fs)

  }
}

object SparkUtils extends SparkUtils {
  def initializeSparkSessionAndFileSystem(): Unit = {
    // Each call runs the builder again. getOrCreate then returns the session that already exists.
    val (sparkSessionObj, fsObj) = new SparkUtils().getSparkSessionAndFileSystem
    // Reassigning the shared values affects every later caller of HdfsUtils and HiveUtils.
    spark = sparkSessionObj
    fs = fsObj
  }
}
