#!/bin/sh
# Sample update: leaves installed.marker next to itself and succeeds.
touch "$(dirname "$0")/installed.marker"
exit 0
