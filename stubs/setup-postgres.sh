#!/usr/bin/env bash
# Prepares the real PostgreSQL that the tests and the example use: installs Debian's PostgreSQL when
# missing, starts it, installs the cstore_fdw stand-in extension, sets up the role and database that
# stubs/home/conf/database_params.conf names and loads stubs/schema.sql. Run as root; safe to run twice.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
pg_lsclusters -h | grep -q "^$ver main " || pg_createcluster "$ver" main
pg_ctlcluster "$ver" main status >/dev/null || pg_ctlcluster "$ver" main start
install -m 644 "$here"/cstore_fdw/cstore_fdw.control "$here"/cstore_fdw/cstore_fdw--1.0.sql "/usr/share/postgresql/$ver/extension/"

conf="$here/home/conf/database_params.conf"
param() { awk -v k="$1" '$1 == k { print $2 }' "$conf"; }
url=$(param url)
db=${url##*/}
port=${url##*:}
port=${port%%/*}
psql() { runuser -u postgres -- env PGOPTIONS=--client-min-messages=warning psql -X -q -v ON_ERROR_STOP=1 -p "$port" "$@"; }
psql -d postgres -v user="$(param username)" -v pw="$(param password)" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN SUPERUSER', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('ALTER ROLE %I PASSWORD %L', :'user', :'pw') \gexec
SQL
psql -d postgres -v db="$db" -v user="$(param username)" <<'SQL'
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
psql -d "$db" -c 'CREATE EXTENSION IF NOT EXISTS cstore_fdw' -c 'CREATE SERVER IF NOT EXISTS cstore_server FOREIGN DATA WRAPPER cstore_fdw' -f "$here/schema.sql"
echo "PostgreSQL $ver on port $port: database $db ready"
