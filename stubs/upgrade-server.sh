#!/usr/bin/env bash
# Stand-in for the app's upgrade server, no part of the app: serves the files of stubs/upgrade/ on
# 127.0.0.1:8090, the AppUpgradeAddress of cfg.info: upgrade.info, the newest version as ApkUpdate
# reads it, and app.apk, a placeholder for that version's package.
cd "$(dirname "$0")/upgrade" && exec python3 -m http.server 8090 --bind 127.0.0.1
