#!/usr/bin/env bash
# Starts a fresh OpenLDAP server (Debian packages slapd, ldap-utils) for security-ldap's tests on
# ldap://localhost:10389: suffix ou=demo, with the entries of demo.ldif, in a data folder under
# $TMPDIR (else /tmp), emptied first. Stops the server it started before.
# "slapd.sh stop" only stops it.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${TMPDIR:-/tmp}/security-test-slapd
url=ldap://localhost:10389
PATH=$PATH:/usr/sbin

if [ -f "$dir/slapd.pid" ]; then
  pid=$(cat "$dir/slapd.pid")
  kill "$pid" 2>/dev/null || true
  for i in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
fi
rm -rf "$dir"
[ "${1:-start}" = stop ] && exit 0

mkdir -p "$dir/data"
sed "s|@DIR@|$dir|g" "$here/slapd.conf" > "$dir/slapd.conf"
slapadd -q -f "$dir/slapd.conf" -l "$here/demo.ldif"
slapd -f "$dir/slapd.conf" -h "$url"
for i in $(seq 50); do
  ldapsearch -x -H "$url" -b ou=demo -s base >/dev/null 2>&1 && exit 0
  sleep 0.2
done
echo "slapd did not answer on $url" >&2
exit 1
