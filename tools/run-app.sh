#!/usr/bin/env bash
# The start: builds if needed, starts the hosts (tools/hosts.sh: the opencode server, the LLM and cloud
# stand-ins), then runs the app under Robolectric (AppLauncher, src/test) with plain java + JUnit.
#   tools/run-app.sh                                   # start, print the screen
#   tools/run-app.sh "click Sign in; wait 2000; shot after"
#   tools/run-app.sh -i                                # commands from stdin, one a line
# Commands: screen | click TEXT | hold TEXT | pull | type LABEL TEXT | back | wait MS | shot NAME | share TEXT
#           | open SESSIONID DIR | notes | action TITLE LABEL | leave | say WORDS | quit
set -euo pipefail
cd "$(dirname "$0")/.."
stamp=target/run-app.built  # written only once a build has finished
if [ ! -f "$stamp" ] || [ -n "$(find pom.xml android-deps.txt src stubs tools -newer "$stamp" -print -quit)" ]; then
  mvn -q -B test-compile < /dev/null  # stdin stays for -i
  touch "$stamp"
fi
tools/hosts.sh start < /dev/null
props=()
if [ "${1:-}" = "-i" ]; then props+=(-Dapp.interactive=true); elif [ -n "${1:-}" ]; then props+=("-Dapp.actions=$1"); fi
gfx=NATIVE; [ "$(uname -s)-$(uname -m)" = Linux-aarch64 ] && gfx=LEGACY  # no native graphics for Linux arm64: no screenshots there
exec java -Xmx3g --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=$gfx \
  -Dapp.screenshots=target/screenshots -Docremote.cloud.url=http://127.0.0.1:${CLOUD_PORT:-4020} -Docremote.relay.url=http://127.0.0.1:${RELAY_PORT:-4031} \
  -Docremote.openrouter.url=http://127.0.0.1:${LLM_PORT:-4010}/v1 \
  -Doc.url=http://127.0.0.1:${OC_PORT:-4096} -Doc.dir=${OC_WORKDIR:-/tmp/opencode-work} "${props[@]}" \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  org.junit.runner.JUnitCore com.lormedor.ocremote.AppLauncher
