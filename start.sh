#!/bin/sh
# Builds the MIDlet jar if needed and starts the game in MicroEmulator; with no display, under Xvfb.
cd "$(dirname "$0")" || exit 1
if [ -z "$DISPLAY" ]; then
    exec xvfb-run -a "$0" "$@"
fi
exec mvn -q -DskipTests package exec:exec
