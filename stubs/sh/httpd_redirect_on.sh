#!/bin/sh
# Stand-in for the host's script turning the web server's HTTP-to-HTTPS redirect on: records the call in data/log/host_commands.log, exits 0.
mkdir -p data/log
echo "$(date '+%Y/%m/%d %H:%M:%S') httpd_redirect_on.sh $*" >> data/log/host_commands.log
