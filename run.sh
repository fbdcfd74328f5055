#!/bin/bash
# Starts the agent in Apache Felix with its bundles, all taken from the local Maven repository
# (run `mvn -B verify` first). The agent's settings come from the provisioning file
# (default stubs/provisioning.properties). Extra arguments go to the JVM, e.g. -Dprovisioning.file=...
cd "$(dirname "$0")"
M=${M2_REPO:-$HOME/.m2/repository}
F=$M/org/apache/felix
B="$F/org.apache.felix.configadmin/1.9.26/org.apache.felix.configadmin-1.9.26.jar
$F/org.apache.felix.eventadmin/1.6.4/org.apache.felix.eventadmin-1.6.4.jar
$F/org.apache.felix.metatype/1.2.4/org.apache.felix.metatype-1.2.4.jar
$F/org.apache.felix.log/1.3.0/org.apache.felix.log-1.3.0.jar
$F/org.apache.felix.gogo.runtime/1.1.6/org.apache.felix.gogo.runtime-1.1.6.jar
$F/org.apache.felix.gogo.command/1.1.2/org.apache.felix.gogo.command-1.1.2.jar
stubs/target/mprm-stubs-1.0.0.jar
agent/target/mprm-agent-1.0.0.jar"
mkdir -p target
CONF=target/felix.properties
{
  echo "org.osgi.framework.storage=target/felix-cache"
  echo "org.osgi.framework.storage.clean=${CLEAN:-onFirstInit}"
  echo "org.osgi.framework.security=osgi"
  echo "felix.auto.install.1=file:$F/org.apache.felix.framework.security/2.8.4/org.apache.felix.framework.security-2.8.4.jar"
  echo -n "felix.auto.start.1="
  for b in $B; do echo -n "file:$(realpath $b) "; done; echo
} > $CONF
echo 'grant { permission java.security.AllPermission; };' > target/all.policy
exec java -Djava.security.manager=allow -Djava.security.policy=target/all.policy \
  -Dfelix.config.properties=file:$CONF -Dprovisioning.file=${PROVISIONING_FILE:-stubs/provisioning.properties} "$@" \
  -jar $F/org.apache.felix.main/7.0.5/org.apache.felix.main-7.0.5.jar
