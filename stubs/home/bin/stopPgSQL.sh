#!/bin/sh
# Stand-in for the server's bundled PostgreSQL stop script: stops the cluster of <pgsql home>/data.
# Usage: stopPgSQL.sh <pgsql home>
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
cd "$1" || exit 1
if [ "$(id -u)" = 0 ]; then
	runuser -u postgres -- "$BIN/pg_ctl" -D "$1/data" -m fast -w stop
else
	"$BIN/pg_ctl" -D "$1/data" -m fast -w stop
fi
