#!/usr/bin/env bash
# Installs MariaDB and Redis (Debian packages) and starts both on 127.0.0.1 in the background,
# then creates the test database and user the tests use (hawktest / hawk / hawkpw).
# Runs as root on a machine without systemd; safe to run again.
set -euo pipefail
if [ ! -x /usr/sbin/mariadbd ] || ! command -v redis-server >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends mariadb-server redis-server
fi
if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	nohup /usr/sbin/mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &
fi
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
	nohup redis-server --port 6379 --bind 127.0.0.1 --save "" >/tmp/redis.log 2>&1 &
fi
for i in $(seq 1 60); do
	mariadb-admin -uroot ping >/dev/null 2>&1 && redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 && break
	sleep 1
done
mariadb-admin -uroot ping
redis-cli -h 127.0.0.1 -p 6379 ping
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS hawktest;
CREATE USER IF NOT EXISTS 'hawk'@'localhost' IDENTIFIED BY 'hawkpw';
CREATE USER IF NOT EXISTS 'hawk'@'127.0.0.1' IDENTIFIED BY 'hawkpw';
GRANT ALL ON hawktest.* TO 'hawk'@'localhost';
GRANT ALL ON hawktest.* TO 'hawk'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
