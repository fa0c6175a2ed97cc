/*
 * Models Java source files in memory and writes them to disk: ClassObj holds one type's package,
 * name, supertypes, annotation, fields and abstract methods, FieldObj stands for both fields and
 * parameters, and MethodObj for signatures. Type names are shortened as they are attached through
 * setSuperclass, setInterfaces, addField and addMethod, and each qualified name met is recorded as
 * an import, so toString only prints what is stored. ToJava collects the ClassObjs, maps XML
 * namespaces to package names with host-suffix fallbacks cached in one map, and save writes every
 * class under a root directory.
 */
package net.galnenia.nest.ws;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.CollectionUtils;
import net.galnenia.commons.util.IOUtils;
import net.galnenia.commons.util.StringUtils;

public class ToJava {
    /**
     * Null until the first addClass, so getClassObjs can return null.
     */
    private List<ClassObj> classObjs;

    public static class ClassObj {
        private String packageName;
        private String name;
        private String superclass;
        private String[] interfaces;

        private String annotation;
        private SortedSet<String> imports;
        private List<FieldObj> fields;
        private List<MethodObj> methods;

        public ClassObj(String packageName, String name) {
            this.packageName = packageName;
            this.name = name;
        }

        /**
         * Joins package and simple name with a dot.
         */
        public String getFulleName() {
            return packageName + '.' + name;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getName() {
            return name;
        }

        public String getSuperclass() {
            return superclass;
        }

        /**
         * The name must not be null, because getSimpleTypeName trims it; any package it carries
         * becomes an import.
         */
        public void setSuperclass(String superclass) {
            superclass = getSimpleTypeName(superclass);
            this.superclass = superclass;
        }

        public String[] getInterfaces() {
            return interfaces;
        }

        /**
         * Shortens the caller's array in place and keeps that same array.
         */
        public void setInterfaces(String[] interfaces) {
            for (int i = 0; i < interfaces.length; i++) {
                interfaces[i] = getSimpleTypeName(interfaces[i]);
            }
            this.interfaces = interfaces;
        }

        public String getAnnotation() {
            return annotation;
        }

        public void setAnnotation(String annotation) {
            this.annotation = annotation;
        }

        public SortedSet<String> getImports() {
            return imports;
        }

        public List<FieldObj> getFields() {
            return fields;
        }

        public FieldObj getField(String name) {
            if (fields != null) {
                for (FieldObj field : fields) {
                    if (field.name.equals(name)) {
                        return field;
                    }
                }
            }

            return null;
        }

        /**
         * The package is the text before the last dot, so s must contain one; only
         * getSimpleTypeName calls this, and it does so only when a dot is past index 0. Example:
         * "java.util.List" is imported, while "java.lang.String" and names in this class's own
         * package are skipped. The TreeSet keeps imports sorted and drops duplicates.
         */
        public void addImport(String s) {
            int index = s.lastIndexOf('.');
            String packageName = s.substring(0, index);
            if ("java.lang".equals(packageName) || this.packageName.equals(packageName)) return;

            if (imports == null) {
                imports = new TreeSet<>();
            } else if (imports.contains(s)) {
                return;
            }
            imports.add(s);
        }

        /**
         * Replaces the field's type with its short form and records its import; fields with the
         * same name are not merged.
         */
        public void addField(FieldObj field) {
            field.type = getSimpleTypeName(field.type);
            if (fields == null) {
                fields = new ArrayList<>();
            }
            fields.add(field);
        }

        public List<MethodObj> getMethods() {
            return methods;
        }

        /**
         * The return type and every parameter added so far are shortened here, so parameters must
         * be added to the MethodObj before this call, or they stay qualified and get no import.
         */
        public void addMethod(MethodObj method) {
            if (methods == null) {
                methods = new ArrayList<>();
            }
            method.returnType = getSimpleTypeName(method.returnType);

            List<FieldObj> parameters = method.getParameters();
            if (parameters != null) {
                for (FieldObj parameter : parameters) {
                    parameter.type = getSimpleTypeName(parameter.type);
                }
            }

            methods.add(method);
        }

        /**
         * Example: root "out", package "a.b" and name "C" give "out/a/b/C.java", written as UTF-8.
         */
        public void save(String root) throws IOException {
            String path = root;
            if (!path.endsWith("/")) {
                path += "/";
            }

            path += packageName.replace('.', '/');
            path += "/";

            path += name + ".java";

            String s = toString();
            IOUtils.bytesToFile(s.getBytes(StandardCharsets.UTF_8), path);
        }

        public String toString() {
            StringBuilder builder = new StringBuilder();
            toString(builder);
            return builder.toString();
        }

        public void toString(StringBuilder buffer) {
            // Every line the generator emits ends in CRLF.
            buffer.append("package ").append(packageName).append("; ").append("\r\n\r\n");

            if (imports != null) {
                for (String s : imports) {
                    buffer.append("import ").append(s).append(";\r\n");
                }
                buffer.append("\r\n");
            }

            if (!StringUtils.isEmpty(annotation)) {

                buffer.append(annotation).append("\r\n");
            }

            buffer.append("public ");
            // A type is an interface only when it has no fields and no superclass; a class with
            // methods is made abstract, since methods are always emitted without bodies.
            boolean isInterface = fields == null && StringUtils.isEmpty(superclass);
            if (isInterface) {
                buffer.append("interface");
            } else {
                if (methods != null && !methods.isEmpty()) {
                    buffer.append("abstract ");
                }
                buffer.append("class");
            }

            buffer.append(" ").append(name);
            if (!StringUtils.isEmpty(superclass)) {
                buffer.append(" extends ").append(superclass);
            }

            if (interfaces != null && interfaces.length > 0) {
                // Interfaces list their supertypes after "extends", classes after "implements".
                if (isInterface) {
                    buffer.append(" extends ");
                } else {
                    buffer.append(" implements ");
                }

                for (int i = 0; i < interfaces.length; i++) {
                    if (i > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(interfaces[i]);
                }
            }

            buffer.append(" {\r\n");

            if (fields != null) {
                for (FieldObj field : fields) {
                    buffer.append("\r\n");
                    if (!StringUtils.isEmpty(field.getAnnotation())) {
                        buffer.append("    ").append(field.getAnnotation()).append("\r\n");
                    }
                    buffer.append("    private ").append(field.getType()).append(" ").append(field.getName()).append(";\r\n");
                }
            }

            // Classes always get a public no-argument constructor; interfaces get none.
            if (!isInterface) {
                buffer.append("\r\n    public ").append(name).append("() {\r\n    }\r\n");
            }

            if (fields != null) {
                for (FieldObj field : fields) {
                    // Each field gets a getter and a setter named by BeanUtils; the boolean flag
                    // is true only for the exact type "boolean", so "Boolean" is treated like any
                    // other type.
                    buffer.append("\r\n    public ").append(field.getType()).append(" ").append(BeanUtils.getGetterName(field.getName(), "boolean".equals(field.getType()))).append("() {\r\n");
                    buffer.append("        return ").append(field.getName()).append(";\r\n").append("    ").append("}\r\n");

                    buffer.append("\r\n    public ").append("void").append(" ").append(BeanUtils.getSetterName(field.getName())).append("(").append(field.getType()).append(" ").append(field.getName()).append(") {\r\n");
                    buffer.append("        this.").append(field.getName()).append(" = ").append(field.getName()).append(";\r\n").append("    ").append("}\r\n");
                }
            }

            if (methods != null) {
                for (MethodObj method : methods) {
                    buffer.append("\r\n");
                    if (!StringUtils.isEmpty(method.getAnnotation())) {
                        buffer.append("    ").append(method.getAnnotation()).append("\r\n");
                    }

                    buffer.append("    ");
                    // Interface methods carry no modifiers; class methods are public abstract.
                    if (!isInterface) {
                        buffer.append("public abstract ");
                    }
                    buffer
                            .append(method.getReturnType())
                            .append(" ")
                            .append(method.getName())
                            .append("(");

                    List<FieldObj> parameters = method.getParameters();
                    if (parameters != null) {
                        boolean first = true;
                        for (FieldObj parameter : parameters) {
                            if (first) {
                                first = false;
                            } else {
                                buffer.append(", ");
                            }
                            if (!StringUtils.isEmpty(parameter.getAnnotation())) {
                                buffer.append("    ").append(parameter.getAnnotation()).append(" ");
                            }
                            buffer.append(parameter.getType()).append(" ").append(parameter.getName());
                        }
                    }

                    buffer.append(");\r\n");
                }
            }

            buffer.append("}");
        }

        /**
         * Shortens a type name recursively and imports every qualified name inside it, trying
         * wildcard bounds, then arrays, then generics, then a plain dotted name. Example:
         * "java.util.Map<java.lang.String, java.util.List<com.x.Item>>" becomes "Map<String,
         * List<Item>>" and imports java.util.Map, java.util.List and com.x.Item.
         */
        public String getSimpleTypeName(String name) {
            name = name.trim();

            if ("?".equals(name)) {
                return "?";
            }

            // A "? " prefix with neither bound keyword falls through to the plain-name step below.
            if (name.startsWith("? ")) {
                String s = name.substring(2).trim();

                if (s.startsWith("extends ")) {
                    return "? extends " + getSimpleTypeName(s.substring(8));
                } else if (s.startsWith("super ")) {
                    return "? super " + getSimpleTypeName(s.substring(6));
                }
            } else if (name.endsWith("[]")) {
                return getSimpleTypeName(name.substring(0, name.length() - 2)) + "[]";
            } else if (name.endsWith(">")) {
                int index = name.indexOf("<");
                StringBuilder builder = new StringBuilder();

                builder.append(getSimpleTypeName(name.substring(0, index))).append("<");
                if (index > 0) {
                    boolean b = false;
                    String s = name.substring(index + 1, name.length()-1);
                    int n = s.length();
                    StringBuilder token = new StringBuilder();
                    int bracketCount = 0;
                    // Arguments split only on commas at depth zero; nested brackets are kept in
                    // the token, so "List<Item>" reaches the recursive call whole.
                    for(int i=0;i<n;i++){
                        char c = s.charAt(i);
                        if(c=='<'){
                            bracketCount++;
                        }else if(c=='>'){
                            bracketCount--;
                        }else if(bracketCount==0&&c==','){
                            // b records whether an argument was already written, so ", " goes only
                            // between arguments.
                            if(b)builder.append(", ");
                            else b = true;
                            builder.append(getSimpleTypeName(token.toString()));
                            token.setLength(0);
                            continue;
                        }
                        token.append(c);
                    }
                    if(b)builder.append(", ");
                    builder.append(getSimpleTypeName(token.toString())).append(">");
                }

                return builder.toString();
            }

            // Only a dot past index 0 counts as qualification; primitives and simple names come
            // back unchanged.
            int index = name.lastIndexOf(".");
            if (index > 0) {
                addImport(name);
                name = name.substring(index + 1);
            }

            return name;
        }
    }

    /**
     * Used both for class fields and method parameters; its type is rewritten in place when the
     * owning ClassObj or MethodObj is attached.
     */
    public static class FieldObj {
        private String name;
        private String type;
        private String annotation;

        public FieldObj(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getAnnotation() {
            return annotation;
        }

        public void setAnnotation(String annotation) {
            this.annotation = annotation;
        }
    }

    public static class MethodObj {
        private String name;
        private String returnType;
        /**
         * Null until the first addParameter; the renderer writes an empty parameter list in that
         * case.
         */
        private List<FieldObj> parameters;
        private String annotation;

        public MethodObj(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getReturnType() {
            return returnType;
        }

        public void setReturnType(String returnType) {
            this.returnType = returnType;
        }

        public List<FieldObj> getParameters() {
            return parameters;
        }

        public void addParameter(FieldObj field) {
            if (parameters == null) {
                parameters = new ArrayList<>();
            }
            parameters.add(field);
        }

        public String getAnnotation() {
            return annotation;
        }

        public void setAnnotation(String annotation) {
            this.annotation = annotation;
        }
    }

    /**
     * Holds explicit mappings from addPackageMap as well as host mappings derived and cached by
     * the host lookups.
     */
    private Map<String, String> namespaceToPackages = new HashMap<>();

    public List<ClassObj> getClassObjs() {
        return classObjs;
    }

    public void addClass(ClassObj classObj) {
        if (classObjs == null) {
            classObjs = new ArrayList<>();
        }
        classObjs.add(classObj);
    }

    /**
     * Matches on both package and simple name.
     */
    public ClassObj getClass(String packageName, String name) {
        return CollectionUtils.findFirst(classObjs, obj -> obj.getPackageName().equals(packageName) && obj.getName().equals(name));
    }

    public void addPackageMap(String namespace, String packageName) {
        namespaceToPackages.put(namespace, packageName);

        try {
            URL url = new URL(namespace);
            String path = url.getPath();
            if (StringUtils.isEmpty(path) || "/".equals(path)) {
                String host = url.getHost();
                if (StringUtils.isEmpty(namespaceToPackages.get(host))) {
                    namespaceToPackages.put(host, packageName);
                }
            }
        } catch (IOException ex) {
            // namespace is not a URL, only the direct mapping applies
        }
    }

    public String getPackageName(String namespace) {
        String packageName = namespaceToPackages.get(namespace);

        if (!StringUtils.isEmpty(packageName)) {
            return packageName;
        }

        try {
            URL url = new URL(namespace);
            String path = url.getPath();
            if (StringUtils.isEmpty(path) || "/".equals(path)) {
                String host = url.getHost();
                return getPackageNameForHost(host);
            }

            if (path.endsWith("/")) {
                path = path.substring(1, path.length() - 1);
            } else {
                path = path.substring(1);
            }
            return path.replace('/', '.');
        } catch (IOException ex) {
            // namespace is not a URL
        }

        return null;
    }

    private String getPackageNameForHost(String host) {
        String packageName = getPackageNameForHost0(host);
        if (StringUtils.isEmpty(packageName)) {
            packageName = Namespaces.namespaceToDefaultPackage(host);
            namespaceToPackages.put(host, packageName);
        }

        return packageName;
    }

    /**
     * Drops leading labels one at a time until a mapped suffix is found, then appends the dropped
     * labels back on. Example: with "example.com" mapped to "com.ex", "a.b.example.com" yields
     * "com.ex.b" for "b.example.com" and then "com.ex.b.a", caching both.
     */
    private String getPackageNameForHost0(String host) {
        String packageName = namespaceToPackages.get(host);

        if (!StringUtils.isEmpty(packageName)) {
            return packageName;
        }

        int index = host.indexOf('.');
        if (index > 0) {
            String s = host.substring(0, index);
            packageName = getPackageNameForHost0(host.substring(index + 1));
            if (!StringUtils.isEmpty(packageName)) {
                packageName = packageName + '.' + s;
                namespaceToPackages.put(host, packageName);
            }
        }

        return packageName;
    }

    /**
     * Writes nothing when no class was added.
     */
    public void save(String root) throws IOException {
        if (classObjs != null) {
            for (ClassObj classObj : classObjs) {
                classObj.save(root);
            }
        }
    }
}
