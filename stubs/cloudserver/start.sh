#!/usr/bin/env bash
# Starts the stand-in cloud services for tests, in the background, and waits until they answer:
#   cloudserver.py  127.0.0.2:80 (names in stubs/hosts) and 127.0.0.1:8481-8486 (see its header)
#   s3proxy         S3 on 127.0.0.1:8480 (org.gaul:s3proxy from Maven Central, filesystem-nio2 backend)
# Idempotent: a server that already answers is left alone.  "start.sh stop" stops what it started.
# Data: ${STANDIN_DATA:-/tmp/standin-data}/<bos|ks3|qiniu|upyun|cos|http|s3>/...
# Logs and pids: ${STANDIN_RUN:-/tmp/standin-run} (cloudserver.log has every request and its headers).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${STANDIN_DATA:-/tmp/standin-data}
RUN=${STANDIN_RUN:-/tmp/standin-run}
S3PROXY_VERSION=${S3PROXY_VERSION:-2.6.0}
mkdir -p "$RUN" "$DATA"/{bos,ks3,qiniu,upyun,cos,http,s3}

if [ "${1:-}" = stop ]; then
  for n in cloudserver s3proxy; do
    if [ -f "$RUN/$n.pid" ]; then kill "$(cat "$RUN/$n.pid")" 2>/dev/null || true; rm -f "$RUN/$n.pid"; fi
  done
  exit 0
fi

# answers URL: true when something answers HTTP there (any status)
answers() {
  python3 - "$1" <<'PY'
import sys, urllib.request, urllib.error
try:
    urllib.request.urlopen(sys.argv[1], timeout=2)
except urllib.error.HTTPError:
    pass
except Exception:
    sys.exit(1)
PY
}

wait_for() {  # name url log
  for _ in $(seq 1 120); do
    answers "$2" && { echo "$1 is up ($2)"; return 0; }
    sleep 0.5
  done
  echo "$1 did not come up; last lines of $3:" >&2
  tail -20 "$3" >&2
  exit 1
}

if answers http://127.0.0.1:8486/ && answers http://127.0.0.2:80/; then
  echo "cloudserver already answers"
else
  nohup python3 "$HERE/cloudserver.py" --data "$DATA" --log "$RUN/cloudserver.log" \
    ${QINIU_DOMAIN_BUCKET:+--qiniu-domain-bucket "$QINIU_DOMAIN_BUCKET"} \
    >"$RUN/cloudserver.out" 2>&1 </dev/null &
  echo $! >"$RUN/cloudserver.pid"
  wait_for cloudserver http://127.0.0.1:8486/ "$RUN/cloudserver.out"
fi

if answers http://127.0.0.1:8480/; then
  echo "s3proxy already answers"
else
  CP="$RUN/s3proxy-$S3PROXY_VERSION.classpath"
  if [ ! -s "$CP" ]; then
    mkdir -p "$RUN/s3proxy-pom"
    cat >"$RUN/s3proxy-pom/pom.xml" <<POM
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
  <groupId>standin</groupId><artifactId>s3proxy-classpath</artifactId><version>1</version><packaging>pom</packaging>
  <dependencies><dependency><groupId>org.gaul</groupId><artifactId>s3proxy</artifactId><version>$S3PROXY_VERSION</version></dependency></dependencies>
</project>
POM
    (cd "$RUN/s3proxy-pom" && { mvn -B -q -o dependency:build-classpath -Dmdep.outputFile="$CP" >/dev/null 2>&1 ||
      mvn -B -q dependency:build-classpath -Dmdep.outputFile="$CP"; })
  fi
  cat >"$RUN/s3proxy-logback.xml" <<'XML'
<configuration>
  <appender name="OUT" class="ch.qos.logback.core.ConsoleAppender">
    <encoder><pattern>%d{HH:mm:ss.SSS} %-5level %logger{36} - %msg%n</pattern></encoder>
  </appender>
  <logger name="org.gaul.s3proxy" level="${S3PROXY_LOG_LEVEL:-INFO}"/>
  <root level="WARN"><appender-ref ref="OUT"/></root>
</configuration>
XML
  nohup java -Dlogback.configurationFile="$RUN/s3proxy-logback.xml" \
    -Djclouds.filesystem.basedir="$DATA/s3" -cp "$(cat "$CP")" org.gaul.s3proxy.Main \
    --properties "$HERE/s3proxy.properties" >"$RUN/s3proxy.log" 2>&1 </dev/null &
  echo $! >"$RUN/s3proxy.pid"
  wait_for s3proxy http://127.0.0.1:8480/ "$RUN/s3proxy.log"
fi
