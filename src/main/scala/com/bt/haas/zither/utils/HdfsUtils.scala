/*
 * Wraps operations on the Hadoop FileSystem `fs` shared through ApplicationConfig, with `spark`
 * supplying the Hadoop configuration for copies and credential lookups. Both must be set by
 * SparkUtils.initializeSparkSessionAndFileSystem before any method here runs. Partition paths take
 * their last part from HiveUtils' year_month label.
 */
package com.bt.haas.zither.utils

import java.io.IOException

import com.bt.haas.zither.config.ApplicationConfig._
import com.bt.haas.zither.constants.ApplicationConstants._
import org.apache.hadoop.fs.{FSDataInputStream, FileUtil, Path}
import org.apache.hadoop.fs.permission.FsPermission

import scala.collection.mutable.ListBuffer
import scala.io.Source

object HdfsUtils {

  def getHivePartitionDirectory(baseDir: String, clusterId: String): Path = {
    // The month is not zero-padded, so March gives a path ending in _3 and other months sort as
    // text, not by date.
    new Path(s"$baseDir/$clusterId/${HiveUtils.getMonthOfYearForPartition()}")
  }

  def createDir(path: Path): Unit = {
    // mkdirs also creates any missing parent directories.
    fs.mkdirs(path, FsPermission.getDefault())
  }

  def checkIfDirectoryExsists(path: Path): Boolean = {
    fs.exists(path)
  }

  def copyFilesWithinHdfs(src: Path, dest: Path): Unit = {
    // The constants fill FileUtil.copy's deleteSource and overwrite slots, so the source stays and
    // an existing destination is replaced.
    FileUtil.copy(fs, src, fs, dest, DO_NOT_DELETE_SOURCE, OVERWRITE_DESTINATION, spark.sparkContext.hadoopConfiguration)
  }

  def copyFilesWithinHdfsDeleteSrcFiles(src: Path, dest: Path): Unit = {
    // Same copy, but DELETE_SOURCE fills the deleteSource slot, so the source is removed after
    // copying.
    FileUtil.copy(fs, src, fs, dest, DELETE_SOURCE, OVERWRITE_DESTINATION, spark.sparkContext.hadoopConfiguration)
  }

  def copyFilesFromHdfsToLocal(src: Path, dest: Path): Unit = {
    fs.copyToLocalFile(src, dest)
  }

  def copyFilesFromLocalToHdfs(src: Path, dest: Path): Unit = {
    fs.copyFromLocalFile(src, dest)
  }

  def moveFileToDirectoryWithinHdfs(src: Path, dest: Path): Unit = {
    // rename signals failure by returning false rather than throwing, so the false becomes an
    // IOException here.
    if (!fs.rename(src, dest)) throw new IOException(s"Could not move $src to $dest")
  }

  def getCredentialFromAlias(credentialPath: String, alias: String): String = {
    val conf = spark.sparkContext.hadoopConfiguration
    // This changes the shared Hadoop configuration, so the provider path stays set for any later
    // user of it.
    conf.set("hadoop.security.credential.provider.path", credentialPath)

    logger.info(FORMATTER + s"$credentialPath & $alias")
    // getPassword returns a char array, and mkString joins it into a String.
    conf.getPassword(alias).mkString
  }

  def getCsvFromFsImageFile(): Unit = {

  }
  
  /**
   * Keeps only the matching lines, in file order. The finally closes the source even when reading
   * throws.
   */
  def getRecordsFromFile(feedConfigFilePath: Path, searchString: String): ListBuffer[String] = {
    val buffer = ListBuffer.empty[String]
    val stream = fs.open(feedConfigFilePath)
    val source = Source.fromInputStream(stream)
    try {
      for (line <- source.getLines) {
        if (line.contains(searchString)) {
          buffer += line
        }
      }
    } finally source.close()
    buffer
  }

  def getPropertiesFromFile(thresholdPropertiesFilePath: Path): FSDataInputStream = {
    // The caller owns the returned stream and must close it.
    fs.open(thresholdPropertiesFilePath)
  }

  def createFile(filePath: Path): Boolean = {
    // Returns false when the file already exists.
    fs.createNewFile(filePath)
  }

  def deleteFile(filePath: Path): Boolean = {
    // The delete is not recursive, and it returns false when nothing was deleted.
    fs.delete(filePath, false)
  }
}
