#!/usr/bin/env bash
# The hosts the app talks to, all on 127.0.0.1: the real OpenCode server (npm package opencode-ai,
# installed into HOSTS_DIR) with Basic auth, its model being the LLM stand-in
# in stubs/llm; the cloud stand-in in stubs/cloud, whose test account lists one linked computer: the
# computer stand-in in stubs/computer (key PC_KEY, folder PC_DIR); and the relay stand-in in stubs/relay.
#   tools/hosts.sh install | start | stop
# Ports and password come from the environment: OC_PORT (4096), LLM_PORT (4010), CLOUD_PORT (4020),
# OC_PASSWORD (test-pass), COMPUTER_PORT (4030), RELAY_PORT (4031); OC_WORKDIR is the folder opencode
# serves (/tmp/opencode-work); PC_DIR the computer's folder (/tmp/pc-work-COMPUTER_PORT); HOSTS_DIR
# (/tmp/ocremote-hosts) holds the package, the server's home, logs and the cloud's data: outside the
# checkout and any git repo, so no folder of the checkout becomes a project of the server.
set -euo pipefail
cd "$(dirname "$0")/.."
host=${HOSTS_DIR:-/tmp/ocremote-hosts}
OC_PORT=${OC_PORT:-4096}; LLM_PORT=${LLM_PORT:-4010}; OC_PASSWORD=${OC_PASSWORD:-test-pass}; CLOUD_PORT=${CLOUD_PORT:-4020}
COMPUTER_PORT=${COMPUTER_PORT:-4030}; RELAY_PORT=${RELAY_PORT:-4031}; PC_KEY=${PC_KEY:-pc-test-key}; PC_DIR=${PC_DIR:-/tmp/pc-work-$COMPUTER_PORT}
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
  "disabled_providers": ["opencode"],
  "permission": { "bash": "ask", "edit": "allow" },
  "provider": {
    "standin": {
      "npm": "@ai-sdk/openai-compatible",
      "name": "Stand-in",
      "options": { "baseURL": "http://127.0.0.1:$LLM_PORT/v1", "apiKey": "none" },
      "models": { "echo": { "name": "Echo" }, "echo2": { "name": "Echo Two" } }
    }
  }
}
JSON
  if ! curl -sf "http://127.0.0.1:$LLM_PORT/v1/models" >/dev/null; then
    nohup node stubs/llm/server.js "$LLM_PORT" > "$host/llm.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$OC_PORT/"; then
    # no chats or provider keys from an earlier run: the stand-in model stays the default
    rm -rf "$host/home/.local/share/opencode"
    (cd "$work" && HOME=$host/home XDG_CONFIG_HOME=$host/config OPENCODE_SERVER_PASSWORD=$OC_PASSWORD \
      exec nohup "$host/node_modules/.bin/opencode" serve --port "$OC_PORT" --hostname 127.0.0.1) > "$host/opencode.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$CLOUD_PORT/"; then
    # A fresh data file: the test account (as the cloud makes it) with the computer stand-in linked.
    node -e '
      const [f, email, pw, url, key] = process.argv.slice(1), c = require("crypto"), salt = c.randomBytes(8).toString("hex");
      const devices = [{ id: "pc1", name: "Desk", platform: "windows", online: true, url, username: "pocketcrew", key }];
      require("fs").writeFileSync(f, JSON.stringify({ tokens: {}, accounts: { [email]: { email, salt, hash: c.scryptSync(pw, salt, 32).toString("hex"),
        created: Date.now(), sessions: {}, devices, keyring: {}, vault: {}, connectors: {}, memory: { items: [], off: [], enabled: true }, diag: [], push: [] } } }));
    ' "$host/cloud-$CLOUD_PORT.json" "${CLOUD_USER:-test@example.com}" "${CLOUD_PASSWORD:-test1234}" "http://127.0.0.1:$COMPUTER_PORT" "$PC_KEY"
    nohup node stubs/cloud/server.js "$CLOUD_PORT" "$host/cloud-$CLOUD_PORT.json" > "$host/cloud.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$COMPUTER_PORT/"; then
    rm -rf "$PC_DIR"
    OC_URL=http://127.0.0.1:$OC_PORT OC_PASSWORD=$OC_PASSWORD PC_KEY=$PC_KEY \
      nohup node stubs/computer/server.js "$COMPUTER_PORT" "$PC_DIR" > "$host/computer.log" 2>&1 < /dev/null &
  fi
  if ! curl -s -o /dev/null "http://127.0.0.1:$RELAY_PORT/"; then
    nohup node stubs/relay/server.js "$RELAY_PORT" > "$host/relay.log" 2>&1 < /dev/null &
  fi
  for _ in $(seq 1 120); do
    curl -s -m 5 -o /dev/null -u "opencode:$OC_PASSWORD" "http://127.0.0.1:$OC_PORT/config" && curl -sf "http://127.0.0.1:$LLM_PORT/v1/models" >/dev/null && exit 0
    sleep 1
  done
  echo "hosts did not start: see $host/opencode.log" >&2; exit 1
  ;;
stop)
  pkill -f "opencode serve --port $OC_PORT" || true
  pkill -f "stubs/llm/server.js $LLM_PORT" || true
  pkill -f "stubs/cloud/server.js $CLOUD_PORT" || true
  pkill -f "stubs/computer/server.js $COMPUTER_PORT" || true
  pkill -f "stubs/relay/server.js $RELAY_PORT" || true
  ;;
esac
