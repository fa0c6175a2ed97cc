/*
 * Holds portlet layout settings and an ordered list of columns. The setters and
 * addColumn(PortletColumn) return the model, so calls can be chained.
 */
package net.galnenia.arachne.components;

import java.util.ArrayList;
import java.util.List;

public class PagePortletModel {
	private String							spacing;
	private Float							defaultWidth;
	private Float							defaultHeight;
	private List<PortletColumn>	columns	=new ArrayList<PortletColumn>();

	public String getSpacing() {
		return spacing;
	}

	public PagePortletModel setSpacing(String spacing) {
		this.spacing=spacing;
		return this;
	}

	public Float getDefaultWidth() {
		return defaultWidth;
	}

	public PagePortletModel setDefaultWidth(Float defaultWidth) {
		this.defaultWidth=defaultWidth;
		return this;
	}

	public Float getDefaultHeight() {
		return defaultHeight;
	}

	public PagePortletModel setDefaultHeight(Float defaultHeight) {
		this.defaultHeight=defaultHeight;
		return this;
	}

	public List<PortletColumn> getColumns() {
		return columns;
	}

	public PagePortletModel addColumn(PortletColumn column) {
		columns.add(column);
		return this;
	}

	/**
	 * Wraps the given modules, in argument order, in a new column and appends it. It returns the
	 * column rather than the model. With no arguments, an empty column is added.
	 */
	public PortletColumn addColumn(PortletModule... modules) {
		PortletColumn column=new PortletColumn();
		for(PortletModule module:modules){
			column.addModule(module);
		}
		addColumn(column);
		return column;
	}
}
