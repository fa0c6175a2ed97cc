# RabbitMQ for the AMQP tests (nest.mq): rabbitmq-server on 127.0.0.1:5672, user guest/guest
# (allowed from localhost), virtual host "/". Idempotent; run as root before `mvn test`.
# The tests read amqp.host/amqp.port/amqp.user/amqp.password (system properties) or
# AMQP_HOST/AMQP_PORT/AMQP_USER/AMQP_PASSWORD (env); the defaults are these values.
if ! command -v rabbitmq-server >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi
# Loopback only: AMQP listener, Erlang distribution and epmd.
cat > /etc/rabbitmq/rabbitmq-env.conf <<'CONF'
NODE_IP_ADDRESS=127.0.0.1
NODE_PORT=5672
SERVER_ADDITIONAL_ERL_ARGS="-kernel inet_dist_use_interface {127,0,0,1}"
CONF
export ERL_EPMD_ADDRESS=127.0.0.1
if ! (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; then
    rabbitmq-server -detached
    for i in $(seq 1 120); do
        (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null && break
        sleep 0.5
    done
    rabbitmqctl -q await_startup >/dev/null 2>&1 || true
fi
