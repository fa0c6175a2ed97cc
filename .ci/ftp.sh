# FTP server for FtpClientTest: vsftpd on 127.0.0.1:2121, local user ftptest/ftptest with a
# writable home, passive ports 30000-30100. Idempotent; run as root before `mvn test`.
# The test reads ftp.host/ftp.port/ftp.user/ftp.password (system properties) or
# FTP_HOST/FTP_PORT/FTP_USER/FTP_PASSWORD (env); the defaults are these values.
if ! command -v vsftpd >/dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq vsftpd >/dev/null
fi
if ! id ftptest >/dev/null 2>&1; then
    useradd -m -d /srv/ftptest -s /bin/bash ftptest
fi
echo 'ftptest:ftptest' | chpasswd
mkdir -p /srv/ftptest /var/run/vsftpd/empty
chown ftptest:ftptest /srv/ftptest
cat > /etc/vsftpd-ci.conf <<'CONF'
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
listen_port=2121
background=YES
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
check_shell=NO
pam_service_name=vsftpd
secure_chroot_dir=/var/run/vsftpd/empty
seccomp_sandbox=NO
pasv_enable=YES
pasv_address=127.0.0.1
pasv_min_port=30000
pasv_max_port=30100
port_enable=YES
connect_from_port_20=NO
xferlog_enable=NO
CONF
if ! (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null; then
    vsftpd /etc/vsftpd-ci.conf
    for i in $(seq 1 50); do
        (exec 3<>/dev/tcp/127.0.0.1/2121) 2>/dev/null && break
        sleep 0.1
    done
fi
