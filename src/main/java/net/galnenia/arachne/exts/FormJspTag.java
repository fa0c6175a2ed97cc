/*
 * JSP tag that writes a script block built by PageClass for the class named in type, under the
 * name given by id. The three shared scripts are written only while the page-scope arachneImported
 * attribute is unset, and that attribute is set after the first tag's output. The tag body is
 * evaluated and the page continues. Parent tags are ignored.
 */
package net.galnenia.arachne.exts;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import net.galnenia.arachne.PageClass;
import net.galnenia.arachne.PageConfig;

public class FormJspTag implements Tag {

	private PageContext pageContext;
	private String id;
	private String type;

	@Override
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}

	@Override
	public void setParent(Tag t) {

	}

	@Override
	public Tag getParent() {
		return null;
	}

	@Override
	public int doStartTag() throws JspException {
		try {
			JspWriter out = pageContext.getOut();

			// Because arachneImported lives in page scope, a page with several of these tags
			// includes the shared scripts once.
			if (pageContext.getAttribute("arachneImported") == null) {
				out.write("<script src=\"");
				out.write(PageConfig.getContextPath("/cyan/base.js"));
				out.write("\"></script>\n");
				out.write("<script src=\"");
				out.write(PageConfig.getContextPath("/cyan/arachne.js"));
				out.write("\"></script>\n");
				out.write("<script src=\"");
				out.write(PageConfig.getContextPath("/cyan/validate.js"));
				out.write("\"></script>\n");
			}

			// An unknown type name throws ClassNotFoundException, which the handler below wraps in
			// a JspException.
			Class c = Class.forName(type);

			PageClass pageClass = PageClass.getClassInfo(c);

			out.println("<script>");
			out.println(pageClass.getObjectScript(id));
			out.println("</script>");

			pageContext.setAttribute("arachneImported", true);
			return EVAL_BODY_INCLUDE;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new JspException(e);
		}
	}

	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	@Override
	public void release() {

	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
