package net.galnenia.thunwind.dao;

import java.lang.reflect.Method;

import net.galnenia.commons.aop.proxy.AbstractMethodProxy;
import net.galnenia.commons.aop.proxy.ClassGenerateContext;

/**
 * Writes the bodies of DAO methods: each calls its DaoMethod with the DaoContext that the
 * contextString expression gives. Methods the parser does not know get no body here.
 */
class DaoMethodProxy extends AbstractMethodProxy {

    private final DaoParser parser;
    private final String contextString;

    DaoMethodProxy(DaoParser parser, String contextString) {
        this.parser = parser;
        this.contextString = contextString;
    }

    @Override
    public String generate(Method method, Class c, ClassGenerateContext context) throws Exception {
        // generateBody asks the parser again and registers what it gets; this null test is what
        // lets it count on a DaoMethod.
        return parser.getMethod(method) == null ? null : super.generate(method, c, context);
    }

    @Override
    protected void generateBody(StringBuilder buffer, Method method, String[] parameterNames, Class c, ClassGenerateContext context) throws Exception {
        // The DaoMethod is registered while the class is generated, and the generated source
        // reaches it only through this index.
        int index = DaoMethod.register(parser.getMethod(method));
        // contextString is pasted in as a Java expression, so it has to name something visible in
        // the generated class, such as the context$ field DaoProxy adds.
        buffer.append("Object $result=").append(DaoMethod.class.getName()).append(".get(").append(index).append(").invoke(")
                .append(contextString).append(",");
        generateParameterArgs(buffer, method, parameterNames);
        buffer.append(");\n");
        generateReturnStatement(buffer, "$result", method, false);
    }
}
