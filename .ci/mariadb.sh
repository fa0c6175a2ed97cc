# MariaDB on 127.0.0.1:3306 for the thunwind mysql-dialect tests (run as root; Debian/Ubuntu).
# Database galnenia, user galnenia, password galnenia; tests read MYSQL_HOST/MYSQL_PORT/
# MYSQL_DATABASE/MYSQL_USER/MYSQL_PASSWORD from the environment when set, else use these.
if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
# A daemon of its own, not the packaged service (no systemd here); skipped when the port answers.
if ! (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d /var/lib/mysql/mysql ]; then
        mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    fi
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
    for i in $(seq 1 60); do
        mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
mariadb --protocol=socket -e "CREATE DATABASE IF NOT EXISTS galnenia;
CREATE USER IF NOT EXISTS 'galnenia'@'127.0.0.1' IDENTIFIED BY 'galnenia';
CREATE USER IF NOT EXISTS 'galnenia'@'localhost' IDENTIFIED BY 'galnenia';
GRANT ALL ON galnenia.* TO 'galnenia'@'127.0.0.1';
GRANT ALL ON galnenia.* TO 'galnenia'@'localhost';"
