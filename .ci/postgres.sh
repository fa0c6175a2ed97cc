# PostgreSQL on 127.0.0.1:5432 for the tests (run as root; Debian/Ubuntu).
# Database galnenia, user galnenia, password galnenia; tests read them from the
# environment PGHOST/PGPORT/PGDATABASE/PGUSER/PGPASSWORD when set, else use these.
if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
PG_VERSION=$(ls /usr/lib/postgresql | sort -V | tail -1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$PG_VERSION main"; then
    pg_createcluster "$PG_VERSION" main
fi
pg_ctlcluster "$PG_VERSION" main start || pg_lsclusters -h | grep -q "^$PG_VERSION main .* online"
for i in $(seq 1 30); do
    pg_isready -h 127.0.0.1 -p 5432 -q && break
    sleep 1
done
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_roles WHERE rolname='galnenia'\"" | grep -q 1 \
    || su postgres -c "psql -q -c \"CREATE ROLE galnenia LOGIN PASSWORD 'galnenia'\""
su postgres -c "psql -q -tAc \"SELECT 1 FROM pg_database WHERE datname='galnenia'\"" | grep -q 1 \
    || su postgres -c "createdb -O galnenia galnenia"
