# memcached on 127.0.0.1:11211 and Redis on 127.0.0.1:6379 for the nest memcached/Redis tests
# (run as root; Debian/Ubuntu). Tests read MEMCACHED_SERVER ("host:port") and REDIS_HOST/REDIS_PORT
# from the environment when set, else use these.
if ! command -v memcached >/dev/null 2>&1 || ! command -v redis-server >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q memcached redis-server
fi
# Daemons of their own, not the packaged services (no systemd here); each start is skipped when
# the port already answers.
if ! (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null; then
    memcached -d -u memcache -l 127.0.0.1 -p 11211 -m 64 -P /tmp/ci-memcached.pid
fi
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
    redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save '' --appendonly no \
        --dir /tmp --pidfile /tmp/ci-redis.pid --logfile /tmp/ci-redis.log
fi
for i in $(seq 1 30); do
    redis-cli -h 127.0.0.1 -p 6379 ping 2>/dev/null | grep -q PONG \
        && (exec 3<>/dev/tcp/127.0.0.1/11211) 2>/dev/null && break
    sleep 1
done
