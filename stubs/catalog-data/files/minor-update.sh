#!/bin/sh
# Sample normal (non-critical) update: leaves minor.marker next to itself and succeeds.
touch "$(dirname "$0")/minor.marker"
exit 0
