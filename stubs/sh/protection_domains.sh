#!/bin/sh
# Stand-in for the async DR (protection domain) control script (args: ip sshPort user password mode 1=start 0=stop): records them (password masked) in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') protection_domains.sh $1 $2 $3 *** $5" >> data/log/host_commands.log
