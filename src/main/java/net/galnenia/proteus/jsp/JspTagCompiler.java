/*
 * Emits the Java source that runs one JSP tag element through the classic handler life cycle into
 * the context's body. The generated block asks the element to create the handler and runs
 * doStartTag. It can then start a buffered body, and it repeats the compiled inner element while
 * an iteration handler asks for another pass. Last it calls doEndTag and always lets the element
 * release the handler. Local names come from newName, so nested tags in one method do not clash.
 */
package net.galnenia.proteus.jsp;

import net.galnenia.proteus.compile.CompileContext;
import net.galnenia.proteus.compile.ElementCompiler;

/**
 * Compiles a JSP tag to the classic tag handler life cycle: doStartTag, the body (again while
 * doAfterBody asks for it, into a body content when buffered), doEndTag (SKIP_PAGE ends the
 * template method), release.
 */
public class JspTagCompiler implements ElementCompiler<JspTagElement> {
    private static final String TAG = "javax.servlet.jsp.tagext.Tag";
    private static final String ITERATION = "javax.servlet.jsp.tagext.IterationTag";

    @Override
    public void compile(JspTagElement element, CompileContext context) throws Exception {
        StringBuilder body = context.getBody();
        // e is the source expression for this element at run time, and every runtime step goes
        // through its methods.
        String e = context.getElement(element, JspTagElement.class);
        String tag = context.newName("jsptag");
        String result = context.newName("result");
        String buffered = context.newName("buffered");
        body.append("{\n").append(TAG).append(' ').append(tag).append(" = ").append(e).append(".createTag(context);\n");
        body.append("try {\nint ").append(result).append(" = ").append(tag).append(".doStartTag();\n");
        body.append("if (").append(result).append(" != ").append(TAG).append(".SKIP_BODY) {\n");
        body.append("boolean ").append(buffered).append(" = ").append(e).append(".startBody(").append(tag).append(", ")
                .append(result).append(", context);\n");
        // The do-while runs the body at least once, and it repeats only for IterationTag handlers
        // whose doAfterBody returns EVAL_BODY_AGAIN.
        body.append("try {\ndo {\n");
        if (element.getInnerElement() != null) {
            context.compile(element.getInnerElement());
        }
        body.append("} while (").append(tag).append(" instanceof ").append(ITERATION).append(" && ((").append(ITERATION)
                .append(")").append(tag).append(").doAfterBody() == ").append(ITERATION).append(".EVAL_BODY_AGAIN);\n");
        // This finally pops the body content even when the body throws, which keeps the page
        // context's writer stack balanced.
        body.append("} finally {\nif (").append(buffered).append(") {\n").append(e).append(".endBody(context);\n}\n}\n}\n");
        // Returning from the generated method skips the rest of the template on SKIP_PAGE, and the
        // outer finally still releases the handler.
        body.append("if (").append(tag).append(".doEndTag() == ").append(TAG).append(".SKIP_PAGE) {\nreturn;\n}\n");
        body.append("} finally {\n").append(e).append(".release(").append(tag).append(", context);\n}\n}\n");
    }
}
