#!/usr/bin/env bash
# Starts Prosody, the XMPP server the app's chat uses, for this checkout: writes
# target/prosody/prosody.cfg.lua from stubs/prosody/prosody.cfg.lua (absolute paths, data, pidfile
# and log under target/prosody/data), and starts it on 127.0.0.1:5222 unless something already
# listens there. Waits until the port answers. Safe to run again.
set -eu
cd "$(dirname "$0")/../.."
dir="$(pwd)/target/prosody"
cfg="$dir/prosody.cfg.lua"

port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null
}

mkdir -p "$dir/data" "$dir/certs"
sed "s#@PROSODY_DIR@#$dir#g" stubs/prosody/prosody.cfg.lua > "$cfg"
if [ "$(id -u)" = 0 ]; then
    # prosodyctl drops from root to the prosody user, which must own its data folder.
    chown -R prosody:prosody "$dir/data"
fi

if port_open; then
    echo "prosody: already listening on 127.0.0.1:5222"
    exit 0
fi

prosodyctl --config "$cfg" start >/dev/null 2>&1 || true

for _ in $(seq 1 50); do
    if port_open; then
        echo "prosody: listening on 127.0.0.1:5222 (config $cfg)"
        exit 0
    fi
    sleep 0.2
done
echo "prosody: did not start; see $dir/data/prosody.err" >&2
exit 1
