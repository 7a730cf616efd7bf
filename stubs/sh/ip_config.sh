#!/bin/sh
# Stand-in for the host's IP address script (args: ipAddress netmask gateway ipAutoFlag): records its arguments in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') ip_config.sh $*" >> data/log/host_commands.log
