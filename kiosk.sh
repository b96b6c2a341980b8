#!/usr/bin/env bash
# Starts the kiosk: MainActivity hosted by Robolectric, with a price server of its own on 127.0.0.1.
# Each line you type is scanned into it (as key events and Enter) and the screen is printed;
# "shot FILE.png" saves a picture of it. End with Ctrl-D. (Maven's test JVM cannot read this
# terminal, so the lines go to it through a FIFO.)
set -euo pipefail
cd "$(dirname "$0")"
fifo=$(mktemp -u /tmp/kiosk-input.XXXXXX)
mkfifo "$fifo"
trap 'rm -f "$fifo"' EXIT
mvn -q test -Dtest=KioskStart -Dsurefire.failIfNoSpecifiedTests=false -Dkiosk.input="$fifo" &
cat > "$fifo"
wait
