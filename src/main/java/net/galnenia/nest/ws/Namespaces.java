package net.galnenia.nest.ws;

import net.galnenia.commons.util.StringUtils;

public interface Namespaces {
	static final String XSD = "http://www.w3.org/2001/XMLSchema";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String WSDL = "http://schemas.xmlsoap.org/wsdl/";
	static final String WSDLHTTP = "http://schemas.xmlsoap.org/wsdl/http/";
	static final String WSDLMINE = "http://schemas.xmlsoap.org/wsdl/mime/";
	static final String WSDLSOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
	static final String WSDLSOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
	static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String SOAPENC = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String SOAPHTTP = "http://schemas.xmlsoap.org/soap/http";

    /**
     * Returns null as soon as any segment fails StringUtils.isIdentifier.
     */
    public static String namespaceToDefaultPackage(String namespaceUri) {
        int index = namespaceUri.indexOf("://");
        if (index > 0) {
            namespaceUri = namespaceUri.substring(index + 3);
        } else if ((index = namespaceUri.indexOf(":")) > 0) {

            namespaceUri = namespaceUri.substring(index + 1);
        }

        StringBuilder buffer = new StringBuilder();
        while (true) {
            if ("www".equals(namespaceUri)) {
                return buffer.toString();
            }

            if (buffer.length() > 0) {
                buffer.append(".");
            }
            // Peels the last label on each pass; "example.com" appends "com", then "example" is
            // left over and appended after the loop, giving "com.example".
            index = namespaceUri.lastIndexOf('.');
            if (index <= 0) {
                break;
            }

            String s = namespaceUri.substring(index + 1);
            if (!StringUtils.isIdentifier(s)) {
                return null;
            }
            buffer.append(s);
            namespaceUri = namespaceUri.substring(0, index);
        }

        if (!StringUtils.isIdentifier(namespaceUri)) {
            return null;
        }
        return buffer.append(namespaceUri).toString();
    }

    public static String packageToDefaultNamespace(String packageName) {
        StringBuilder buffer = new StringBuilder("http://");

        while (true) {
            int index = packageName.lastIndexOf('.');
            if (index <= 0) {
                return buffer.append(packageName).toString();
            }
            buffer.append(packageName.substring(index + 1)).append(".");
            packageName = packageName.substring(0, index);
        }
    }

    public static String getDefaultNamespace(Class<?> c) {
        return getDefaultNamespace(c.getPackage());
    }

    /**
     * A null package yields an empty string instead of a namespace.
     */
    public static String getDefaultNamespace(Package pack) {
        return pack == null ? "" : packageToDefaultNamespace(pack.getName());
    }
}
