/*
 * Serializable holder for a client-side forward: the page path without its extension, the page
 * class info and the form. ClientForwardProcessor fills it and sends it to the client as JSON.
 */
package net.galnenia.arachne.result;

import java.io.Serializable;

import net.galnenia.arachne.PageClassInfo;

/**
 * 客户端跳转参数信息
 */
public class ClientPage implements Serializable {

    private static final long serialVersionUID = 6;

    private String page;
    private PageClassInfo classInfo;
    private Object form;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public PageClassInfo getClassInfo() {
        return classInfo;
    }

    public void setClassInfo(PageClassInfo classInfo) {
        this.classInfo = classInfo;
    }

    public Object getForm() {
        return form;
    }

    public void setForm(Object form) {
        this.form = form;
    }
}
