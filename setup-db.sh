#!/usr/bin/env bash
# Creates the databases intravue and dashboard anew with their schema, and the user netvue (password netvue)
# with the rights to create and drop databases; then loads the SQL files given as arguments (rows) into intravue.
# Needs MariaDB on 127.0.0.1:3306 with root and no password.
set -euo pipefail
cd "$(dirname "$0")"
mysql -uroot -h127.0.0.1 <<'SQL'
DROP DATABASE IF EXISTS intravue;
DROP DATABASE IF EXISTS dashboard;
CREATE DATABASE intravue;
CREATE USER IF NOT EXISTS 'netvue'@'localhost' IDENTIFIED BY 'netvue';
CREATE USER IF NOT EXISTS 'netvue'@'127.0.0.1' IDENTIFIED BY 'netvue';
GRANT ALL PRIVILEGES ON *.* TO 'netvue'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'netvue'@'127.0.0.1';
SQL
mysql -uroot -h127.0.0.1 intravue < src/main/resources/sql/intravue.sql
mysql -uroot -h127.0.0.1 < src/main/resources/sql/dashboard.sql
for f in "$@"; do mysql -uroot -h127.0.0.1 intravue < "$f"; done
