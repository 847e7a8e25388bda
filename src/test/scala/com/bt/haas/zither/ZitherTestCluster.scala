package com.bt.haas.zither

import java.io.{File, FileOutputStream}
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8

import com.bt.haas.zither.config.ApplicationConfig
import com.bt.haas.zither.driver.Initialize
import com.bt.haas.zither.utils.{HiveUtils, SparkUtils}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.hadoop.mapreduce.v2.MiniMRYarnCluster
import org.apache.hadoop.security.alias.CredentialProviderFactory
import org.apache.spark.sql.{Row, SparkSession}

import scala.collection.concurrent.TrieMap
import scala.io.Source

/**
 * One in-process Hadoop mini cluster (HDFS, YARN, JobHistory) and one SparkSession with Spark's
 * embedded Hive metastore per test JVM. Its client config goes to target/test-classes, which is
 * on the test classpath and is HADOOP_CONF_DIR for the stubs/bin scripts the program runs.
 * The shipped schema and sample configs are put in place as the README does; REST responses are
 * served from memory on a local HTTP server whose port replaces the configs' localhost:8000.
 */
object ZitherTestCluster {
  val Base = "/data/haas/zither/prod"
  val FeedConfig = s"$Base/config/feed.config"
  val AlertConfig = s"$Base/config/alert.config"
  val Properties = s"$Base/config/zither.properties"
  val ControlFile = s"$Base/control/zither_control.txt"
  val KeytabArg = s"$Base/keytab,svcuser01.keytab,svcuser01@corp.example"
  val Database = "HAASDAP6035_12672"

  private val home = new File(System.getProperty("zither.home", ".")).getAbsoluteFile
  private val responses = TrieMap.empty[String, Array[Byte]]

  /** The statements of the shipped schema file. */
  lazy val schema: Seq[String] = Source.fromInputStream(getClass.getResourceAsStream("/zither_schema.hql"), "UTF-8")
    .getLines.filterNot(_.trim.startsWith("--")).mkString("\n").split(";").map(_.trim).filter(_.nonEmpty).toSeq

  lazy val conf: Configuration = start()
  lazy val fs: FileSystem = { conf; ApplicationConfig.fs }
  lazy val spark: SparkSession = { conf; ApplicationConfig.spark }
  lazy val jceks: String = s"jceks://hdfs@${fs.getUri.getAuthority}$Base/keytab/zither.jceks"

  private def start(): Configuration = {
    val confDir = new File(home, "target/test-classes")
    val siteFiles = Seq("core-site.xml", "hdfs-site.xml", "mapred-site.xml", "yarn-site.xml")
    siteFiles.foreach(name => new File(confDir, name).delete())
    deleteLocal(new File("metastore_db"))
    deleteLocal(new File("zither"))
    val c = new Configuration()
    c.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(home, "target/test-data/dfs").getPath)
    c.set("dfs.replication", "1")
    c.set("yarn.app.mapreduce.am.staging-dir", "/tmp/zither-staging")
    c.set("yarn.nodemanager.disk-health-checker.max-disk-utilization-per-disk-percentage", "99.9")
    val opens = "-Xmx512m --add-opens=java.base/java.lang=ALL-UNNAMED"
    Seq("yarn.app.mapreduce.am.command-opts", "mapreduce.map.java.opts", "mapreduce.reduce.java.opts").foreach(c.set(_, opens))
    val dfs = new MiniDFSCluster.Builder(c).numDataNodes(1).format(true).build()
    c.set("fs.defaultFS", dfs.getFileSystem.getUri.toString)
    val yarn = new MiniMRYarnCluster("zither", 1)
    yarn.init(c)
    yarn.start()
    for (name <- siteFiles) {
      val out = new FileOutputStream(new File(confDir, name))
      yarn.getConfig.writeXml(out)
      out.close()
    }

    System.setProperty("spark.master", "local[2]")
    System.setProperty("zither.hive.metastore.uris", "")
    Initialize.thisLogger
    SparkUtils.initializeSparkSessionAndFileSystem()
    schema.foreach(ApplicationConfig.spark.sql)

    val server = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val body = responses.getOrElse(exchange.getRequestURI.getPath, Array.emptyByteArray)
      exchange.sendResponseHeaders(if (body.isEmpty) 404 else 200, if (body.isEmpty) -1 else body.length)
      if (body.nonEmpty) exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()

    val hdfs = ApplicationConfig.fs
    def resource(name: String) = Source.fromInputStream(getClass.getResourceAsStream("/" + name), "UTF-8").mkString
    writeFile(hdfs, FeedConfig, resource("feed.config").replace("localhost:8000", s"localhost:${server.getAddress.getPort}"))
    writeFile(hdfs, AlertConfig, resource("alert.config"))
    writeFile(hdfs, Properties, resource("zither.properties"))
    writeFile(hdfs, s"$Base/keytab/svcuser01.keytab", "keytab")
    writeFile(hdfs, ControlFile, "")
    val credentials = new Configuration(yarn.getConfig)
    credentials.set(CredentialProviderFactory.CREDENTIAL_PROVIDER_PATH,
      s"jceks://hdfs@${hdfs.getUri.getAuthority}$Base/keytab/zither.jceks")
    val provider = CredentialProviderFactory.getProviders(credentials).get(0)
    provider.createCredentialEntry("zither_user", "zither-secret".toCharArray)
    provider.flush()
    yarn.getConfig
  }

  private def deleteLocal(f: File): Unit = {
    if (f.isDirectory) f.listFiles().foreach(deleteLocal)
    f.delete()
  }

  private def writeFile(hdfs: FileSystem, path: String, text: String): Unit = {
    val out = hdfs.create(new Path(path), true)
    out.write(text.getBytes(UTF_8))
    out.close()
  }

  def write(path: String, text: String): Unit = writeFile(fs, path, text)

  def read(path: String): String = {
    val in = fs.open(new Path(path))
    try Source.fromInputStream(in, "UTF-8").mkString finally in.close()
  }

  /** Runs the program as spark-submit does and returns the record it appended to the control file. */
  def run(args: String*): String = {
    conf
    val before = read(ControlFile).length
    Initialize.main(args.toArray)
    read(ControlFile).substring(before)
  }

  def runFeed(feed: String): String =
    run(FeedConfig, feed, jceks, "1D,1E", "t_feed", ControlFile, KeytabArg, Properties)

  def runAlert(alert: String): String =
    run(AlertConfig, alert, Properties, KeytabArg, "t_alert", ControlFile)

  def serve(path: String, body: String): Unit = responses.put(path, body.getBytes(UTF_8))

  def partitionMonth: String = HiveUtils.getMonthOfYearForPartition()

  def partition(stage: String, feed: String, cluster: String = "1D"): String =
    s"$Base/feeds/$stage/$feed/$cluster/$partitionMonth"

  /** Empties a feed's temp, parsed and enriched data and recreates its tables from the schema file. */
  def resetFeed(feed: String, tables: String*): Unit = {
    conf
    for (stage <- Seq("temp", "parsed", "enriched")) fs.delete(new Path(s"$Base/feeds/$stage/$feed"), true)
    fs.mkdirs(new Path(s"$Base/feeds/temp/$feed/1D"))
    for (table <- tables) {
      spark.sql(s"DROP TABLE IF EXISTS $Database.$table")
      spark.sql(schema.find(_.contains(s".$table (")).get)
    }
  }

  /** Appends rows, given as column -> value (others null), to a table's partition of cluster 1D. */
  def seed(table: String, rows: Map[String, Any]*): Unit = {
    val schema = spark.table(s"$Database.$table").schema
    val partition = Map("cluster_id" -> "1D", "p_month" -> partitionMonth)
    val data = rows.map(r => Row.fromSeq(schema.fieldNames.toSeq.map(c => (r ++ partition).getOrElse(c, null))))
    spark.conf.set("hive.exec.dynamic.partition.mode", "nonstrict")
    spark.createDataFrame(spark.sparkContext.parallelize(data), schema).write.insertInto(s"$Database.$table")
  }

  /** Empties an alert's history and attachment directories, leaving the history dir in place. */
  def resetAlert(alert: String): Unit = {
    conf
    for (dir <- Seq("history", "attachment")) fs.delete(new Path(s"$Base/alerts/$dir/$alert"), true)
    fs.mkdirs(new Path(s"$Base/alerts/history/$alert"))
  }

  /** Runs a real MapReduce job (the sleep job of Hadoop's test jar) on the cluster's YARN; returns its id. */
  def runMapReduceJob(maps: Int): String = {
    val sleep = new org.apache.hadoop.mapreduce.SleepJob()
    sleep.setConf(new Configuration(conf))
    val job = sleep.createJob(maps, 0, 1, 1, 1, 1)
    if (!job.waitForCompletion(false)) throw new IllegalStateException(s"job ${job.getJobID} failed")
    job.getJobID.toString
  }
}
