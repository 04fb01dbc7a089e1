#!/bin/sh
# Builds the project and runs every test on a clean checkout, installing what it needs from Debian.
set -e
cd "$(dirname "$0")"
PACKAGES="xvfb xauth libgtk-3-0 libwebkit2gtk-4.1-0 gcc libsqlite3-dev maven xdg-utils ffmpeg"
if ! dpkg -s $PACKAGES >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $PACKAGES >/dev/null
fi
xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B verify
