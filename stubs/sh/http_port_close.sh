#!/bin/sh
# Stand-in for the host's script closing the HTTP port: records the call in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') http_port_close.sh $*" >> data/log/host_commands.log
