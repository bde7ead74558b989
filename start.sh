#!/usr/bin/env bash
# The start: brings up the stand-in servers and launches the app's launcher screen (CountryScreen) under
# Robolectric, the app's host here, as a phone, or as a tablet with the argument "tablet". It prints what
# the screen shows and saves it as target/screens/phone.png or tablet.png.
cd "$(dirname "$0")"
exec mvn -B -q -ntp test -Dtest="LauncherTest#${1:-phone}" -Dsurefire.failIfNoSpecifiedTests=false
