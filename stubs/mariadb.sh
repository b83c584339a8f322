#!/usr/bin/env bash
# Starts the local MariaDB (installed from Debian's packages) with the database and user that
# 001_fenlarex's MySQL test and runs use: database mcdc, user mcdc, password mcdc, on 127.0.0.1:3306.
set -euo pipefail
mysqladmin ping >/dev/null 2>&1 || service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS mcdc;
CREATE USER IF NOT EXISTS 'mcdc'@'localhost' IDENTIFIED BY 'mcdc';
CREATE USER IF NOT EXISTS 'mcdc'@'127.0.0.1' IDENTIFIED BY 'mcdc';
GRANT ALL ON mcdc.* TO 'mcdc'@'localhost';
GRANT ALL ON mcdc.* TO 'mcdc'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
