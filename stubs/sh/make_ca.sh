#!/bin/sh
# Stand-in for the host's certificate script: records the call in data/log/host_commands.log and makes the self-signed certificate data/cert/server.crt (certificate.path + certificate.name) the program then checks for.
mkdir -p data/log data/cert
echo "$(date '+%Y/%m/%d %H:%M:%S') make_ca.sh $*" >> data/log/host_commands.log
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost -keyout data/cert/server.key -out data/cert/server.crt 2>/dev/null || touch data/cert/server.crt
