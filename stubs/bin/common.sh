# Stand-in support, sourced by the scripts in stubs/bin: the project's classpath (target/classpath.txt,
# written by the Maven build), the --add-opens flags Spark needs on Java 17, and the Hadoop client
# config of whichever cluster is running, taken from HADOOP_CONF_DIR (default: the local cluster's,
# .cluster/conf, written by stubs/local-cluster).
ZITHER_HOME="$(cd "$(dirname "${BASH_SOURCE[0]}")/../.." && pwd)"
export HADOOP_CONF_DIR="${HADOOP_CONF_DIR:-$ZITHER_HOME/.cluster/conf}"
if [ ! -f "$ZITHER_HOME/target/classpath.txt" ] || [ ! -d "$ZITHER_HOME/target/classes" ]; then
  (cd "$ZITHER_HOME" && mvn -q -B compile) >&2 || exit 1
fi
CLASSPATH_NO_CONF="$ZITHER_HOME/target/classes:$(cat "$ZITHER_HOME/target/classpath.txt")"
ADD_OPENS=""
for p in java.lang java.lang.invoke java.lang.reflect java.io java.net java.nio java.util java.util.concurrent \
         java.util.concurrent.atomic sun.nio.ch sun.nio.cs sun.security.action sun.util.calendar; do
  ADD_OPENS="$ADD_OPENS --add-opens=java.base/$p=ALL-UNNAMED"
done

# run_java HEAP MAIN_CLASS ARGS...: the real class, with the cluster config first on the classpath.
run_java() {
  local heap="$1"; shift
  exec java "-Xmx$heap" $ADD_OPENS -cp "$HADOOP_CONF_DIR:$CLASSPATH_NO_CONF" "$@"
}
