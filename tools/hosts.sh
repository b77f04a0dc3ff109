#!/usr/bin/env bash
# The hosts the app talks to, all on 127.0.0.1: the real OpenCode server (npm package opencode-ai,
# installed into .opencode-host/, which git ignores) with Basic auth, its model being the LLM stand-in
# in stubs/llm; and the cloud stand-in in stubs/cloud.
#   tools/hosts.sh install | start | stop
# Ports and password come from the environment: OC_PORT (4096), LLM_PORT (4010), CLOUD_PORT (4020),
# OC_PASSWORD (test-pass); OC_WORKDIR is the folder opencode serves (/tmp/opencode-work).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
host=$root/.opencode-host
OC_PORT=${OC_PORT:-4096}; LLM_PORT=${LLM_PORT:-4010}; OC_PASSWORD=${OC_PASSWORD:-test-pass}; CLOUD_PORT=${CLOUD_PORT:-4020}
case ${1:-start} in
install)
  [ -x "$host/node_modules/.bin/opencode" ] || npm install --no-audit --no-fund --prefix "$host" opencode-ai@1.18.33 >/dev/null
  ;;
start)
  "$0" install
  work=${OC_WORKDIR:-/tmp/opencode-work}
  mkdir -p "$work" "$host/home" "$host/config/opencode"
  cat > "$host/config/opencode/opencode.json" <<JSON
{
  "\$schema": "https://opencode.ai/config.json",
  "model": "standin/echo",
  "autoupdate": false,
  "share": "disabled",
  "permission": { "bash": "ask", "edit": "allow" },
  "provider": {
    "standin": {
      "npm": "@ai-sdk/openai-compatible",
      "name": "Stand-in",
      "options": { "baseURL": "http://127.0.0.1:$LLM_PORT/v1", "apiKey": "none" },
      "models": { "echo": { "name": "Echo" } }
    }
  }
}
JSON
  if ! curl -sf "http://127.0.0.1:$LLM_PORT/v1/models" >/dev/null; then
    nohup node stubs/llm/server.js "$LLM_PORT" > "$host/llm.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$OC_PORT/"; then
    (cd "$work" && HOME=$host/home XDG_CONFIG_HOME=$host/config OPENCODE_SERVER_PASSWORD=$OC_PASSWORD \
      exec nohup "$host/node_modules/.bin/opencode" serve --port "$OC_PORT" --hostname 127.0.0.1) > "$host/opencode.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$CLOUD_PORT/"; then
    nohup node stubs/cloud/server.js "$CLOUD_PORT" > "$host/cloud.log" 2>&1 < /dev/null &
  fi
  for _ in $(seq 1 120); do
    curl -s -o /dev/null -u "opencode:$OC_PASSWORD" "http://127.0.0.1:$OC_PORT/config" && curl -sf "http://127.0.0.1:$LLM_PORT/v1/models" >/dev/null && exit 0
    sleep 1
  done
  echo "hosts did not start: see $host/opencode.log" >&2; exit 1
  ;;
stop)
  pkill -f "opencode serve --port $OC_PORT" || true
  pkill -f "stubs/llm/server.js $LLM_PORT" || true
  pkill -f "stubs/cloud/server.js $CLOUD_PORT" || true
  ;;
esac
