# S3 server for AwsRestFileClientTest: s3rver 3.7.1 from the npm registry, on
command -v npm >/dev/null 2>&1 || DEBIAN_FRONTEND=noninteractive apt-get install -y -q nodejs npm
# loopback port 4568 with the bucket files-test; the test's defaults are URL
# http://127.0.0.1:4568/files-test and the keys S3RVER/S3RVER (override: S3_URL,
# S3_ACCESS_KEY_ID, S3_SECRET_ACCESS_KEY).
S3RVER_DIR="${TMPDIR:-/tmp}/galnenia-s3rver"
mkdir -p "$S3RVER_DIR/data"
if [ ! -x "$S3RVER_DIR/node_modules/.bin/s3rver" ]; then
    (cd "$S3RVER_DIR" && npm install --no-audit --no-fund s3rver@3.7.1 >"$S3RVER_DIR/npm.log" 2>&1) || { cat "$S3RVER_DIR/npm.log"; exit 1; }
fi
"$S3RVER_DIR/node_modules/.bin/s3rver" -d "$S3RVER_DIR/data" -a 127.0.0.1 -p 4568 -s \
    --configure-bucket files-test >"$S3RVER_DIR/s3rver.log" 2>&1 &
for i in $(seq 1 100); do
    (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null && break
    sleep 0.2
done
