#!/bin/sh
# Stand-in for the host's NTP server script (args: ntp1 ntp2): records its arguments in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') ntp_config.sh $*" >> data/log/host_commands.log
