#!/bin/sh
# Stand-in for the host's DNS server script (args: dns1 dns2 dnsAutoFlag): records its arguments in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') dns_config.sh $*" >> data/log/host_commands.log
