# LibreOffice for the office conversions (activex.OfficeUtils: Word and HTML exports); run as root.
if ! command -v soffice >/dev/null 2>&1; then
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q libreoffice-writer-nogui
fi
