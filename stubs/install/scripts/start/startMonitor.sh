#!/bin/sh
# Stand-in install folder (see README): starts the host monitor stand-in of host $1 in the
# background, from the project root, its output in $INSTALL_DIR/var/log/monitor-HOST.log.
mkdir -p "$INSTALL_DIR/var/log"
nohup java -cp "target/classes:target/lib/*" com.caltarex.mgmt.monitor.HostMonitor "$1" >> "$INSTALL_DIR/var/log/monitor-$1.log" 2>&1 < /dev/null &
