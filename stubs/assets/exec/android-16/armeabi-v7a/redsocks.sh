#!/bin/sh
# Stand-in for redsocks.sh, which RedsocksLauncher runs from the app's files dir. Usage:
#   redsocks.sh start TYPE PROXYHOST PROXYPORT AUTH USER PASSWORD | redsocks.sh stop
# start writes redsocks.conf beside itself (ports 8123 and 8124, where IptablesManager redirects
# web traffic) and starts redsocks, which goes to the background; stop kills it by its pid file.
dir=$(dirname "$0")
case "$1" in
start)
  for port in 8123 8124; do
    echo "redsocks { local_ip = 127.0.0.1; local_port = $port; ip = $3; port = $4; type = $2; login = \"$6\"; password = \"$7\"; }"
  done > "$dir/redsocks.conf"
  echo "base { daemon = on; redirector = iptables; }" >> "$dir/redsocks.conf"
  exec "$dir/redsocks" -p "$dir/redsocks.pid" -c "$dir/redsocks.conf"
  ;;
stop)
  [ -f "$dir/redsocks.pid" ] && kill -9 "$(cat "$dir/redsocks.pid")"
  rm -f "$dir/redsocks.pid"
  ;;
esac
