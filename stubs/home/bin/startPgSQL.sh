#!/bin/sh
# Stand-in for the server's bundled PostgreSQL start script: starts the cluster of <pgsql home>/data
# on <port> with Debian's binaries, making it first when missing. PostgreSQL refuses root, so as root
# it runs it as user postgres. Usage: startPgSQL.sh <pgsql home> <port>
PGHOME=$1
PORT=$2
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
mkdir -p "$PGHOME" && cd "$PGHOME" || exit 1
run() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if [ "$(id -u)" = 0 ]; then
	chown postgres "$PGHOME"
	# User postgres must be able to reach the data folder.
	d=$PGHOME
	while [ "$d" != / ]; do d=$(dirname "$d"); chmod o+x "$d"; done
fi
# One start at a time: a second one finds the server running. The server is not handed the lock.
exec 9>>"$PGHOME/start.lock"
flock 9
[ -f data/PG_VERSION ] || run "$BIN/initdb" -D "$PGHOME/data" -U postgres --auth=trust >/dev/null || exit 1
run "$BIN/pg_ctl" -D "$PGHOME/data" status >/dev/null && exit 0
run "$BIN/pg_ctl" -D "$PGHOME/data" -l "$PGHOME/data/server.log" -w -t 60 -o "-p $PORT -k /tmp" start 9>&-
