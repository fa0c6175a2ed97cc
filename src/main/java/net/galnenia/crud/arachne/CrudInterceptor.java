/*
 * Page interceptor that forwards each request phase to CrudAdvice when the request's form is a
 * Crud. A single shared instance is reached through getInstance, since the constructor is private.
 * accept returns true, so the interceptor applies to every request. Non-Crud forms get null from
 * before and after, and nothing from catchHandle.
 */
package net.galnenia.crud.arachne;

import net.galnenia.arachne.PageInterceptor;
import net.galnenia.arachne.RequestContext;
import net.galnenia.crud.Crud;
import net.galnenia.crud.CrudAdvice;

public class CrudInterceptor implements PageInterceptor
{
    private static final CrudInterceptor INSTANCE = new CrudInterceptor();

    public static CrudInterceptor getInstance()
    {
        return INSTANCE;
    }

    private CrudInterceptor()
    {
    }

    public boolean accept(RequestContext context)
    {
        return true;
    }

    public Object before(RequestContext context)
            throws Exception
    {
        if (context.getForm() instanceof Crud)
            return CrudAdvice.before((Crud) context.getForm());
        else
            return null;
    }

    public Object after(RequestContext context, Object result)
            throws Exception
    {
        if (context.getForm() instanceof Crud)
            return CrudAdvice.after((Crud) context.getForm(), result);
        else
            return null;
    }

    public Object catchHandle(RequestContext context, Throwable ex)
    {
        // The exception is only handed to CrudAdvice; the method returns null whether or not the
        // form is a Crud.
        if (context.getForm() instanceof Crud)
            CrudAdvice.catchHandle((Crud) context.getForm(), ex);
        return null;
    }

    public void finallyHandle(RequestContext context)
    {
        // Unlike the other phases, CrudAdvice.finallyHandle runs for every request, receiving null
        // when the form is not a Crud.
        if (context.getForm() instanceof Crud)
            CrudAdvice.finallyHandle((Crud) context.getForm());
        else
            CrudAdvice.finallyHandle(null);
    }

    /**
     * Logs nothing.
     */
    public void logResult(RequestContext context, Object result)
    {
    }
}
